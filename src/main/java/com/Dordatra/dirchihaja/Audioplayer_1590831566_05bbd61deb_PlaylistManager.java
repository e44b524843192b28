/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by action string, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static status helpers
 * can answer without a reference to the running service. The loaded or expanded playlist is held
 * in a static field that other components read and set directly, and expand and save work on
 * whatever it holds at that moment. Cancel intents skip the queue through onStartCommand and flag
 * the in-flight file or expander.
 */
package com.Dordatra.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audioplayer_1590831566_05bbd61deb_PlaylistManager extends IntentService {

	/**
	 * Shared across the process: load and expand replace it before broadcasting, so receivers can
	 * fetch it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread but read and cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel intent on the main thread and checked by the worker after a load and before
	 * an expansion; nothing in this class clears it.
	 */
	private volatile boolean cancelled;

	private static final String prefsName = "com.Dordatra.dirchihaja.Audioplayer_1590831566_05bbd61deb.PlaylistManager";

	private static final String prefStatus = "STATUS";

	private static final String extraFilename = "com.Dordatra.dirchihaja.PlaylistManager.extra.FILENAME";
	private static final String extraPlaylistId = "com.Dordatra.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";
	private static final String extraStatus = "com.Dordatra.dirchihaja.PlaylistManager.extra.STATUS";
	private static final String extraMaxAgeMilliSecs = "com.Dordatra.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String extraFilesResId = "com.Dordatra.dirchihaja.PlaylistManager.extra.FILES_RES_ID";
	private static final String extraTitlesResId = "com.Dordatra.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extraDescriptionsResId = "com.Dordatra.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesResId = "com.Dordatra.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extraSaveAfterExpanding = "com.Dordatra.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default staleness limit of one day, used when a load intent carries no max-age extra.
	 */
	private static final long playlistMaxAgeMillis = TimeUnit.DAYS.toMillis( 1 );
	
	/**
	 * Last status passed to setStatus; broadcasts copy its name into the status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String actionPrefix = "com.Dordatra.dirchihaja.Audioplayer_1590831566_05bbd61deb.PlaylistManager.";
	
	static final String actionSave = actionPrefix + "action.SAVE";
	static final String actionLoad = actionPrefix + "action.LOAD";
	static final String actionExpand = actionPrefix + "action.EXPAND";
	static final String actionCancel = actionPrefix + "action.CANCEL";
	
	private static final String broadcastError = actionPrefix + "broadcast.ERROR";
	private static final String broadcastPlaylistLoaded= actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String broadcastPlaylistSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String broadcastPlaylistNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcastPlaylistExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

	public static String getActionPrefix() {
		
		return actionPrefix;
		
	}
	
	static Intent createLoadIntent( Context context, String filename ) {
		
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist saved at any
		// time is accepted.
		Intent loadIntent = new Intent( actionLoad, null, context, Audioplayer_1590831566_05bbd61deb_PlaylistManager.class );
		loadIntent.putExtra( extraFilename, filename );
		loadIntent.putExtra( extraMaxAgeMilliSecs, 0L );
		
		return loadIntent;
		
	} 

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus getStatus( ContextWrapper ctx ) {
	
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		
		if ( pref != null ) {
			
			if ( pref.contains( prefStatus ) ) {
				
				status = PlaylistStatus.valueOf( pref.getString( prefStatus, PlaylistStatus.UNKNOWN.name() ) );
				
			} 
			
		} 	
		
		return status;
		
	}	

	static boolean isSavingOrExpanding( ContextWrapper ctx ){
		
		PlaylistStatus playlistStatus = getStatus( ctx );
		return ( ( playlistStatus == PlaylistStatus.SAVING ) || ( playlistStatus == PlaylistStatus.EXPANDING ) );
		
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper ctx ) {
		
		PlaylistStatus playlistStatus = getStatus( ctx );
		return ( ( playlistStatus == PlaylistStatus.LOADING ) || ( playlistStatus == PlaylistStatus.EXPANDING ) );
		
	}
	
	static boolean isExpanding( ContextWrapper ctx ) {
		
		return ( getStatus( ctx ) == PlaylistStatus.EXPANDING );
	
	}
		
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}
	
	static void setCurrentPlaylist( Playlist playlist ) {
		
		Audioplayer_1590831566_05bbd61deb_PlaylistManager.currentPlaylist = playlist;
		
	}
	
	public Audioplayer_1590831566_05bbd61deb_PlaylistManager() {
		
		super( "Audioplayer_1590831566_05bbd61deb_PlaylistManager" );

	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance( this );		
		
	}

	
	@Override
	public void onDestroy() {
		
		// A save in progress is left unmarked so the file can finish, while a pending or running
		// load is marked CANCELLED.
		if ( ( status != PlaylistStatus.SAVING ) && ( playlistFile != null ) &&
				( playlistFile.isPending() || playlistFile.isRunning() ) ) {
			
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			
		} 

		if ( ( expander != null ) &&
				( expander.isPending() || expander.isRunning() ) ) {
			
			expander.cancelExpansion();
			
		}
		
		super.onDestroy();
		
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {

		// IntentService handles intents one by one on its worker, so a queued cancel would wait
		// behind the job it should stop; handling it here on the main thread flags the running
		// file or expander at once.
		if ( ( intent != null ) && ( actionCancel.equals( intent.getAction() ) ) ) {
			
			cancelled = true;

			if ( playlistFile != null ) {
				
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED; 
				
			} 
		
			if ( expander != null ) {
				
				expander.cancelExpansion();
				
			}
			
			stopSelf();
			
		}		
		
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand( intent, flags, startId );
		
	}

	@Override
	protected void onHandleIntent( Intent intent ) {

		if ( intent != null ) {

			String action = intent.getAction();

			if ( actionLoad.equals( action ) ) {

				setStatus( PlaylistStatus.LOADING );

				String filename = intent.getStringExtra( extraFilename );
				
				// Falls back to one day only when the extra is absent; createLoadIntent always
				// sets 0.
				long playlistMaxAgeMillis = intent.getLongExtra( extraMaxAgeMilliSecs, Audioplayer_1590831566_05bbd61deb_PlaylistManager.playlistMaxAgeMillis );

				if ( ( filename != null ) && ( !"".equals( filename ) ) ) {

					Playlist playlist = loadPlaylist( filename, playlistMaxAgeMillis );
					
					// Cancellation is checked after loading finishes, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if ( ( cancelled ) || 
							( ( playlistFile != null ) && ( playlistFile.isCancelled() ) ) || 
							( ( expander != null ) && ( expander.isCancelled() ) ) ) {
					
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
						
					} else {
					
						if ( playlist == null ) {
		
							// Here status holds the reason loadPlaylist returned null, such as
							// STALE, NOT_FOUND or ERROR_LOADING, and is sent to receivers.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction( broadcastPlaylistNotLoaded );
							notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							notLoadedIntent.putExtra( extraStatus, status.name() );
							notLoadedIntent.putExtra( extraFilename, filename );
							broadcastManager.sendBroadcast( notLoadedIntent );			
							
						} else {
						
							if ( playlist != null ) {
									
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction( broadcastPlaylistLoaded );
								playlistLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra( extraFilename, filename );
								playlistLoadedIntent.putExtra( extraPlaylistId, playlist.id );
								broadcastManager.sendBroadcast( playlistLoadedIntent );
								
							} 
							
						}
						
					} 
					
				} else {

					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );

				}

			} else if ( actionExpand.equals( action ) ) {

				setStatus( PlaylistStatus.EXPANDING );					

				Playlist expandedPlaylist = null;
				// Expansion starts from the current static playlist; with none set, the request
				// fails with ERROR_EXPANDING and no ids.
				Playlist playlist = currentPlaylist;
				
				if ( playlist != null ) {
					
					String playlistId = playlist.id;
					// Each missing resource id extra defaults to 0.
					int filesResId = intent.getIntExtra( Audioplayer_1590831566_05bbd61deb_PlaylistManager.extraFilesResId, 0 );
					int titlesResId = intent.getIntExtra( Audioplayer_1590831566_05bbd61deb_PlaylistManager.extraTitlesResId, 0 );
					int descsResId = intent.getIntExtra( Audioplayer_1590831566_05bbd61deb_PlaylistManager.extraDescriptionsResId, 0 );
					int trackTypesResId = intent.getIntExtra( Audioplayer_1590831566_05bbd61deb_PlaylistManager.extraTrackTypesResId, 0 );
					String expandedFilename = intent.getStringExtra( extraFilename );
					// Saving is requested only by the flag with a filename that is not empty; a
					// null filename passes the empty test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpand = ( ( !"".equals( expandedFilename ) ) && ( intent.getBooleanExtra( Audioplayer_1590831566_05bbd61deb_PlaylistManager.extraSaveAfterExpanding, false ) ) );
					
					// A cancel received before the expander is created ends the request here with
					// CANCELLED_EXPANDING.
					if ( cancelled ) {
						
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
						
					} else if ( playlist != null ) {
						
						Resources res = getResources();
						
						if ( res != null ) {
	
							expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
	
							if ( expander != null ) {
							
								String[] files = res.getStringArray( filesResId );
								String[] titles = res.getStringArray( titlesResId );
								String[] descriptions = res.getStringArray( descsResId );
								String[] trackTypes = res.getStringArray( trackTypesResId );
								
								// The expander takes over the source playlist's location, album,
								// artist and cover art.
								expander.location = playlist.location;
								expander.album = playlist.album;				
								expander.artist = playlist.artist;
								expander.coverArt = playlist.coverArt;
								
								expandedPlaylist = expander.initOrClear( files, titles, descriptions, trackTypes ).expand();
								
							} 
							
						} 	
						
					}
					
					// A cancel that reaches the expander while it runs is seen after expand
					// returns and overrides any result.
					if ( ( expander != null ) && ( expander.isCancelled() ) ) {
						
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						
					} else {
					
						if ( expandedPlaylist != null ) {
							
							setStatus( PlaylistStatus.EXPANDED );
							// AudioService is told first, then currentPlaylist is replaced and the
							// expanded broadcast sent; saving, when asked, comes last and sends
							// its own saved or error broadcast.
							AudioService.onPlaylistExpanded( expandedPlaylist );
							
							if ( expandedPlaylist != null ) {
								
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction( Audioplayer_1590831566_05bbd61deb_PlaylistManager.broadcastPlaylistExpanded );
								playlistExpandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
								currentPlaylist = expandedPlaylist;
								playlistExpandedIntent.putExtra( extraPlaylistId, expandedPlaylist.id );
								broadcastManager.sendBroadcast( playlistExpandedIntent );
								
							} 
							
							if ( saveAfterExpand ) {
								
								savePlaylist( expandedPlaylist, expandedFilename );
								
							} 
								
						} else {
		
							setStatus( PlaylistStatus.ERROR_EXPANDING );	
							broadcastError( null, playlistId );
							
						} 
						
					} 
						
				} else {
					
					setStatus( PlaylistStatus.ERROR_EXPANDING );	
					broadcastError( null, null );
					
				} 
					
			} else if ( actionSave.equals( action ) ) {
				
				setStatus( PlaylistStatus.SAVING );
				// Saves whatever currentPlaylist holds now; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist( currentPlaylist, intent.getStringExtra( extraFilename ) );

			} else if ( actionCancel.equals( action ) ) {

				// cancellation is handled in onStartCommand()
				
			}

		} 

	}
	
	/**
	 * Sets SAVED, broadcasts and returns early on success; a rejected argument or an IOException
	 * falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		
		if ( ( playlist != null ) && ( filename != null ) &&  
				( !"".equals( filename ) ) ) {
			
			setStatus( PlaylistStatus.SAVING );
			playlistFile = new Playlist.PlaylistFile( playlist );
			
			if ( playlistFile != null ) {
				
				try {
					
					playlistFile.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filename );
					
					return;
					
				} catch ( IOException ioe ) {
					
					ioe.printStackTrace();
					
				}				
				
			} 
				
		} 

		setStatus( PlaylistStatus.ERROR_SAVING );	
		broadcastError( filename, null );
		
	}
	
	
	/**
	 * Returns the playlist only when the file opens and is fresh; otherwise returns null with
	 * status set to STALE, NOT_FOUND or ERROR_LOADING, or leaves status unchanged when the open
	 * was cancelled.
	 */
	private Playlist loadPlaylist( String filename, long maxAge ) {
		
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();		
		
		if ( playlistFile != null ) {
			
			try {
				
				// The time is taken before opening, so the age is measured from the start of the
				// load.
				final long now = System.currentTimeMillis();
				playlistFile.open( this, filename );				
				
				if ( ( !playlistFile.isCancelled() ) && ( !playlistFile.hasFailed() ) ) {

					// Example: a file saved 30 hours ago under the one-day default has an age of
					// 108,000,000 ms, above 86,400,000, so it is STALE and not read; a max age of
					// 0 skips the check.
					long playlistAge = now - playlistFile.savedTimeMillis;
					
					// a playlist older than maxAge, or dated in the future, is stale
					if ( ( maxAge > 0 ) && 
							( ( playlistAge < 0 ) || ( playlistAge > maxAge ) ) ) {
	
						setStatus( PlaylistStatus.STALE );
						
					} else {
						
						playlist = playlistFile.readPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						
						// AudioService receives the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded( playlist );
						
					}
									
				} else if ( playlistFile.hasFailed() ) {
					
					setStatus( PlaylistStatus.ERROR_LOADING );
					
				}
				
			} catch ( FileNotFoundException fnfe ) {
				
				setStatus( PlaylistStatus.NOT_FOUND );
				
			} catch ( IOException ioe ) {
				
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );	
				
			}

		} 
		
		return playlist;
		
	}

	private void broadcastPlaylistSaved( String filename ) {
		
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction( broadcastPlaylistSaved );
		playlistSavedIntent.addCategory( Intent.CATEGORY_DEFAULT );
		playlistSavedIntent.putExtra( extraFilename, filename );
		broadcastManager.sendBroadcast( playlistSavedIntent );
		
	}
	
	/**
	 * Filename and playlist id extras are added only when non-null; the status extra always
	 * carries the status set just before the call.
	 */
	private void broadcastError( String filename, String playlistId ) {
		
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction( broadcastError );
		playlistErrorIntent.addCategory( Intent.CATEGORY_DEFAULT );
		playlistErrorIntent.putExtra( extraStatus, status.name() );
		
		if ( filename != null ) {
			
			playlistErrorIntent.putExtra( extraFilename, filename );
			
		} 
		
		if ( playlistId != null ) {
			
			playlistErrorIntent.putExtra( extraPlaylistId, playlistId );
			
		} 
		
		broadcastManager.sendBroadcast( playlistErrorIntent );
		
	}
	
	private void putStatusPref( String pref, PlaylistStatus status ) {
		
		SharedPreferences prefs = getSharedPreferences( prefsName, Context.MODE_PRIVATE );

		if ( prefs != null ) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if ( editor != null ) {
			
				editor.putString( pref, status.name() );
				// commit writes synchronously, so the stored status is current once setStatus
				// returns.
				editor.commit();
				
			}
									
		} 
											
	}
	
	/**
	 * Keeps the in-memory status and the persisted copy in step; every status change in this class
	 * goes through here.
	 */
	private void setStatus( PlaylistStatus status ) {

		this.status = status;
		putStatusPref( prefStatus, status );
		
	}
	
}
