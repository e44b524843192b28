/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records its status both in a volatile field and in private
 * SharedPreferences, so the static helpers can read progress from any context without a service
 * instance. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * The static currentPlaylist links the jobs: EXPAND and SAVE read it, so LOAD, EXPAND or
 * setCurrentPlaylist must have set it first. CANCEL is caught in onStartCommand on the main thread
 * and flags the running tasks while the worker is still busy.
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

/**
 * Background service that loads, expands and saves playlists and reports
 * the results by local broadcast.
 */
public class Audioplayer_1590837355_40d10466f9_PlaylistManager extends IntentService {
    // Volatile tasks to manage asynchronous loading and expanding
    private volatile Playlist.PlaylistFile fileTask;
     /**
      * Volatile because onStartCommand and onDestroy read these tasks on the main thread while
      * onHandleIntent replaces them on the worker thread.
      */
     private volatile Playlist.PlaylistExpander expandTask;
     
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once set, every later LOAD
     * or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast send this value's name, so it must be
     * set before those broadcasts go out.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it is shared by every instance in the process and outlives a single run of the
     * service.
     */
    private static Playlist currentPlaylist;

      public Audioplayer_1590837355_40d10466f9_PlaylistManager() {
        super("Audioplayer_1590837355_40d10466f9_PlaylistManager");
    }
    
     /**
      * The max age of 0 turns off the staleness test in loadPlaylist, whereas a LOAD intent
      * without that extra gets a default of one day (86400000 ms).
      */
     static Intent createLoadIntent(Context context, String playlistFileUri) {
        Intent intent = new Intent("com.Dordatra.dirchihaja.Audioplayer_1590837355_40d10466f9.PlaylistManager.action.LOAD", null, context,
                Audioplayer_1590837355_40d10466f9_PlaylistManager.class);
        intent.putExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.FILENAME", playlistFileUri);
        intent.putExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only on the fresh path, after passing it to
     * AudioService.onPlaylistLoaded; every other outcome returns null, leaving STALE, NOT_FOUND or
     * ERROR_LOADING behind, or leaving LOADING in place when cancelled.
     */
    private Playlist loadPlaylist(String playlistFileUri, long maxAge) {
    	Playlist playlist = null;
    	// Given a filename of a playlist, load its contents into a Playlist.
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
	        try {
				// The clock is read before open, so age is measured from the start of the request.
				// Example: maxAge 86400000 and a file saved 90000000 ms before now gives diff
				// 90000000, which exceeds maxAge and yields STALE; a save time later than now
				// gives a negative diff, also STALE.
				long now = System.currentTimeMillis();
				long diff;
	        	fileTask.open(this, playlistFileUri);
		        diff = now - fileTask.savedTimeMillis;
		        // Cancellation is tested first so a cancelled open is not reported as a load
		        // error; onHandleIntent then sets CANCELLED_LOADING.
		        if (fileTask.isCancelled()) {
		        	// Operation cancelled or cancelling
		        } else if (fileTask.hasFailed()) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        } else if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
		        	setStatus(PlaylistStatus.STALE);
		        } else {
		        	playlist = fileTask.readPlaylist(this);
			        setStatus(PlaylistStatus.FRESH);
	        		// Store it for subsequent use.
		        	AudioService.onPlaylistLoaded(playlist);
		        }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
    	return playlist;
    }
    
     /**
      * Returns UNKNOWN when no status has been written yet. A stored string that is not a
      * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
      */
     static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences("com.Dordatra.dirchihaja.Audioplayer_1590837355_40d10466f9.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * Every action and broadcast string in this class begins with this prefix; the extra keys use
     * a different one.
     */
    public static String getActionPrefix() {
        return "com.Dordatra.dirchihaja.Audioplayer_1590837355_40d10466f9.PlaylistManager.";
    }
    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Success sets SAVED and sends PLAYLIST_SAVED. A null playlist, a null or empty filename, or
     * an IOException from save falls through to ERROR_SAVING and an ERROR broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFileUri) {
        if (playlist != null && playlistFileUri != null &&
        		!"".equals(playlistFileUri)) {
        	setStatus(PlaylistStatus.SAVING);
	        fileTask = new Playlist.PlaylistFile(playlist);
	        
	        if (fileTask == null) {
	        	return;
	        }
	        try {
				fileTask.save(this, playlistFileUri);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFileUri);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileUri, null);
    }
    
    /**
     * The field is updated before the preference write, so broadcasts that read it see the new
     * value even while the write is in progress.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        writeStatus("STATUS", value);
    }
    private void broadcastPlaylistSaved(String playlistFileUri) {
	 	Intent result = new Intent();
        result.setAction("com.Dordatra.dirchihaja.Audioplayer_1590837355_40d10466f9.PlaylistManager.broadcast.PLAYLIST_SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.FILENAME", playlistFileUri);
        broadcaster.sendBroadcast(result); 	
    }
    private void writeStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.Dordatra.dirchihaja.Audioplayer_1590837355_40d10466f9.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before setStatus returns and readStatus sees it at once.
                editor.commit();
            }
        }
    }
    /**
     * The status name tells receivers which stage failed; filename and playlist id are added only
     * when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String playlistFileUri, String playlistId) {
        Intent result = new Intent();
        result.setAction("com.Dordatra.dirchihaja.Audioplayer_1590837355_40d10466f9.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileUri != null) {
            result.putExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.FILENAME", playlistFileUri);
        }
        if (playlistId != null) {
        	result.putExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(result);
    }
    
     static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the stored value, not a live task, so a status left behind when the
     * service stopped mid-job still counts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running file task is marked cancelled only when status is not SAVING; an
        // active expansion is asked to cancel in every case.
        if (status != PlaylistStatus.SAVING && fileTask != null) {
        	if (fileTask.isPending() || fileTask.isRunning()) {
        		fileTask.state = Playlist.PlaylistFile.State.CANCELLED;
        	}
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
        	expandTask.cancelExpansion();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Dordatra.dirchihaja.Audioplayer_1590837355_40d10466f9.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename check, so a missing or empty filename moves
                // straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileUri =
                			intent.getStringExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.FILENAME");
                final long maxAgeMilliSecs = intent.getLongExtra(
                        "com.Dordatra.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (playlistFileUri == null || "".equals(playlistFileUri)) {
	       			setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileUri, null);
                	return;
                }
                Playlist playlist = loadPlaylist(playlistFileUri, maxAgeMilliSecs);
                // Checked after loading so a CANCEL that arrived during open or read overrides any
                // result.
                if (cancelled || (fileTask != null && fileTask.isCancelled()) || 
                		(expandTask != null && expandTask.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileUri, null);
            	} else if (playlist != null) {
	       			// Playlist loaded: broadcast it.
            		if (playlist != null) {
	   					Intent result = new Intent();
	     	        	result.setAction("com.Dordatra.dirchihaja.Audioplayer_1590837355_40d10466f9.PlaylistManager.broadcast.PLAYLIST_LOADED");
	     	        	result.addCategory(Intent.CATEGORY_DEFAULT);
	     		        // The current playlist is set before the broadcast, so a receiver that
	     		        // reacts by sending EXPAND or SAVE finds it in place.
	     		        Audioplayer_1590837355_40d10466f9_PlaylistManager.setCurrentPlaylist(playlist);
	     		        result.putExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.FILENAME", playlistFileUri);
	     	        	result.putExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
     					broadcaster.sendBroadcast(result);
       				}
	       			return;
	       		} else {
       				// Reached for STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra says which
       				// one.
       				Intent result = new Intent();
	 	        	result.setAction("com.Dordatra.dirchihaja.Audioplayer_1590837355_40d10466f9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	 	        	result.addCategory(Intent.CATEGORY_DEFAULT);
	 	        	result.putExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.STATUS", status.name());
	 		        result.putExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.FILENAME", playlistFileUri);
	 	        	broadcaster.sendBroadcast(result);
                }
                return;
	       	} else if ("com.Dordatra.dirchihaja.Audioplayer_1590837355_40d10466f9.PlaylistManager.action.EXPAND".equals(action)) {
	       		setStatus(PlaylistStatus.EXPANDING);
	    		// Get the current Playlist and expand it.
           		Playlist playlist = null;
	       		Playlist expanded = null;
	    		
	    		playlist = currentPlaylist;
	    		// Without a current playlist there is nothing to expand; this error broadcast
	    		// carries neither filename nor id.
	    		if (playlist == null) {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    			return;
	    		}
	       		String playlistId = playlist.id;
	       		int filesResId = 0;
	       		int titlesResId = 0;
	       		int descriptionsResId = 0;
	       		int trackTypesResId = 0;
	       		String playlistFileUri = null;
        		boolean save = false;
        		
           		// Each resource id defaults to 0, which getStringArray cannot resolve (it throws
           		// Resources.NotFoundException), so an EXPAND intent must carry all four ids.
           		filesResId = intent.getIntExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.FILES_RES_ID", 0);
         		titlesResId = intent.getIntExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.TITLES_RES_ID", 0);
         		descriptionsResId =
         				intent.getIntExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
         		trackTypesResId =
         				intent.getIntExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    		playlistFileUri =
	    				intent.getStringExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.FILENAME");
	    		if (!"".equals(playlistFileUri)) {
	    			// Save the expanded playlist afterwards if asked to.
	    			save = intent.getBooleanExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	           			false);
	    		}
	    		// Checked before building the expander, so a CANCEL that came in earlier skips the
	    		// expansion entirely.
	    		if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
           			broadcastError(null, playlist.id);
           			return;
	    		} else if (playlist != null) {
	    			Resources res = getResources();
	    			if (res != null) {
	 		    		expandTask = new Playlist.PlaylistExpander(playlist
	 		       				.id, playlist.name);
	 		    		if (expandTask != null) {
		 		    		String[] playlistItemFiles =
						        		res.getStringArray(filesResId);
		 		    		String[] playlistItemTitles =
			    					res.getStringArray(titlesResId);
			    		   	String[] playlistItemDescriptions =
			    		   			res.getStringArray(descriptionsResId);
					    	String[] playlistItemTrackTypes =
						          	res.getStringArray(trackTypesResId);
			    		   	// Album, location, artist and cover art come from the current
			    		   	// playlist; only the item arrays come from resources.
			    		   	expandTask.album = playlist.album;
			    		   	expandTask.location = playlist.location;
				           	expandTask.artist =
				           			playlist.artist;
				            expandTask.coverArt = playlist.coverArt;
				        	// initOrClear returns the expander so expand can be chained; a null
				        	// result is treated as an expansion failure below.
				        	expanded = expandTask
			         			.initOrClear(playlistItemFiles, playlistItemTitles,
			         			playlistItemDescriptions, playlistItemTrackTypes)
			         			.expand();
	 		    		}
	    			}
	    		}
				// Checked after expansion so a CANCEL that arrived while expanding discards the
				// result even when one was built.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
	    		if (expanded != null) {
	       			// Playlist expanded: broadcast it and save it if asked to.
	    			setStatus(PlaylistStatus.EXPANDED);
	    			
		          	// Inform AudioService of the expansion.
		        	AudioService.onPlaylistExpanded(expanded);

	    			if (expanded != null) {
	       				Intent result = new Intent();
	   		        	result.setAction("com.Dordatra.dirchihaja.Audioplayer_1590837355_40d10466f9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	   		        	result.addCategory(Intent.CATEGORY_DEFAULT);
	   	     	        // The expanded playlist replaces the current one before the broadcast, so
	   	     	        // a later SAVE writes the expanded form.
	   	     	        Audioplayer_1590837355_40d10466f9_PlaylistManager.setCurrentPlaylist(expanded);
	   					result.putExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.PLAYLIST_ID",
	   						expanded.id);
	   					broadcaster.sendBroadcast(result);
	       			}
	       			// Saving runs on this same worker thread after the EXPANDED broadcast, using
	       			// the FILENAME extra from the EXPAND intent; savePlaylist then sends its own
	       			// SAVED or ERROR broadcast.
	       			if (save) {
	       				savePlaylist(expanded, playlistFileUri);
	       			}
	    		} else { 
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	               	broadcastError(null, playlistId);
	    		}
	       		return;
	       	} else if ("com.Dordatra.dirchihaja.Audioplayer_1590837355_40d10466f9.PlaylistManager.action.SAVE".equals(action)) {
	      		// With no current playlist or no filename, savePlaylist moves this status on to
	      		// ERROR_SAVING.
	      		setStatus(PlaylistStatus.SAVING);
	      		Playlist playlist = currentPlaylist;
	      		final String playlistFileUri =
	      				intent.getStringExtra("com.Dordatra.dirchihaja.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, playlistFileUri);
       			return;
	       	} else if ("com.Dordatra.dirchihaja.Audioplayer_1590837355_40d10466f9.PlaylistManager.action.CANCEL".equals(action)) {
	       		// Cancellation is handled in onStartCommand.
	       	}
	        return;
        }
    }
    

     @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        // onStartCommand runs on the main thread before the intent is queued, so CANCEL
	        // reaches the running tasks at once instead of waiting behind the job it is meant to
	        // stop.
	        boolean isCancelAction = "com.Dordatra.dirchihaja.Audioplayer_1590837355_40d10466f9.PlaylistManager.action.CANCEL".equals(action);
	        if (isCancelAction) {
	        	cancelled = true;
	        	if (fileTask != null) {
	        		fileTask.state = Playlist.PlaylistFile.State.CANCELLED;
	  			}
	        	if (expandTask != null) {
	        		expandTask.cancelExpansion();
	  			}
	        	stopSelf();
	        }
       } 
        // The CANCEL intent is still queued here, and onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
