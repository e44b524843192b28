/*
 * Runs playlist load, expand and save jobs as a queued background service and reports each outcome
 * through local broadcasts. Requests arrive as intents carrying the action constants;
 * onHandleIntent handles them one at a time on the worker thread, while onStartCommand catches
 * cancel requests on the main thread so a running job can be flagged at once. Each step records a
 * PlaylistStatus both in the volatile field and in private shared preferences, which lets the
 * static is...() helpers answer from any context. The static loadedPlaylist hands results between
 * jobs: load and expand store their result there, and expand and save read it.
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

public class Audioplayer_1590416448_423952b565_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for the action and broadcast names; receivers filter on the full names built
	 * from it.
	 */
	private final static String ACTION_PREFIX = "com.Dordatra.dirchihaja.Audioplayer_1590416448_423952b565.PlaylistManager.";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private final static String EXTRA_FILENAME = "com.Dordatra.dirchihaja.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_STATUS = "com.Dordatra.dirchihaja.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.Dordatra.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = "com.Dordatra.dirchihaja.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.Dordatra.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.Dordatra.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.Dordatra.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.Dordatra.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * When this extra is absent the 24-hour MAX_AGE_MILLISECS is used; zero or less turns the age
	 * check off in loadPlaylist.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.Dordatra.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private final static String PREF_NAME = "com.Dordatra.dirchihaja.Audioplayer_1590416448_423952b565.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name and readStatus reads it back.
	 */
	private final static String PREF_STATUS = "STATUS";

	private final static long MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 24 hours in milliseconds
	/**
	 * Written on the worker thread and read from onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it survives between requests and service instances; set through setLoadedPlaylist
	 * after a load or expand.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * The file job in progress; onStartCommand and onDestroy mark it CANCELLED from the main
	 * thread, and loadPlaylist checks that after open returns.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled; // set once a cancel request has arrived

	public Audioplayer_1590416448_423952b565_PlaylistManager() {
		super("Audioplayer_1590416448_423952b565_PlaylistManager");
	}

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590416448_423952b565_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // do not check age
        return intent;
    }

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed; the status
	 * field records which, except for cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// Taken before opening, so time spent reading the file does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (playlistFile.isCancelled() == true || playlistFile.hasFailed() == true) {
					if (playlistFile.hasFailed() == true) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				long age = now - playlistFile.savedTimeMillis;
				// Example: with the 24-hour default, a file saved 25 hours ago gives age
				// 90,000,000 ms, above 86,400,000, so the status becomes STALE and null is
				// returned; a negative age, a save time later than now, is also stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else { // within the allowed age
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
					// broadcast.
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

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// The default passed to getString is not reached after the contains check; the stored
			// text is an enum name written by saveStatus.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}



	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist loadlist) {
		loadedPlaylist = loadlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist or a null or empty name skips straight to the ERROR_SAVING branch below.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlistToSave);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace(); // fall through
			}
		}

		// problem
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries ERROR_SAVING, because broadcastError reads the status field
		// just set.
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Persisting on every change keeps the stored value in step with the field, so other
		// components see LOADING, EXPANDING or SAVING while a job runs.
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String preferenceName, PlaylistStatus statusValue) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(preferenceName, statusValue.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers set the failure status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);	
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so callers need no reference to a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ( status == PlaylistStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a reference to the LocalBroadcastManager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING the file job is left alone so the write is not marked cancelled; in any
		// other state a pending or running file job is flagged CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() == true || playlistFile.isRunning() == true )) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}

		// A pending or running expansion is cancelled whatever the status.
		if (playlistBuilder != null && (playlistBuilder.isPending() == true || playlistBuilder.isRunning() == true )) {
			playlistBuilder.cancelExpansion();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename is checked, so isLoadingOrExpanding reports true from
				// the start of the request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					// load existing playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins over a result: a playlist returned just before the cancel
					// arrived is dropped and reported as CANCELLED_LOADING.
					if (cancelled || 
							( playlistFile != null && playlistFile.isCancelled() == true ) ||
							(playlistBuilder != null && playlistBuilder.isCancelled() == true) ) 
					{
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// successfully loaded playlist
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so a receiver calling
							// getLoadedPlaylist gets this playlist.
							setLoadedPlaylist(playlist);
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(localIntent);
						}
					}
					else {
						// not loaded; the status extra tells why
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);

						localBroadcastManager.sendBroadcast(localIntent);
					}
				}
				else { 
					// no filename given
					setStatus(PlaylistStatus.ERROR_LOADING);
					// The filename is null or empty here; when null, broadcastError adds no
					// filename extra.
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the list
				Playlist theLoadedPlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				// The static field was copied into a local above, so this whole job works on one
				// playlist even if setLoadedPlaylist replaces it meanwhile.
				if (theLoadedPlaylist != null) {
					final String loadedPlaylistId = theLoadedPlaylist.id;
					// Each array resource id falls back to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one does not, since
					// "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename)) ? (false) : (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, theLoadedPlaylist.id);
						expandedPlaylist = null;
						// Leaves before any expansion starts, with CANCELLED_EXPANDING as the
						// final status.
						return;
					}
					else if (theLoadedPlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							// A new expander per request, kept in the field so a cancel from the
							// main thread can reach it.
							playlistBuilder = new Playlist.PlaylistExpander(theLoadedPlaylist.id, theLoadedPlaylist.name);
							String [] files, titles, descriptions, trackTypes;

							if (playlistBuilder != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);

								// Metadata comes from the loaded playlist; only the track list
								// comes from the resource arrays.
								playlistBuilder.location = theLoadedPlaylist.location;
								playlistBuilder.album = theLoadedPlaylist.album;
								playlistBuilder.artist = theLoadedPlaylist.artist;
								playlistBuilder.coverArt = theLoadedPlaylist.coverArt;

								// A null result from expand leads to ERROR_EXPANDING below.
								expandedPlaylist = playlistBuilder.initOrClear(files, titles, descriptions, trackTypes).expand();
							}
						}
					}

					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if expand returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled() == true) {
						// Cancelled. Leave!
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else if (expandedPlaylist != null) {
						// broadcast success
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// broadcast
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the loaded playlist, so a later SAVE request writes the
							// expanded version.
							setLoadedPlaylist(expandedPlaylist);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							localBroadcastManager.sendBroadcast(localIntent);
						}

						// The save runs in this same request after the expanded broadcast and ends
						// with its own SAVED or ERROR_SAVING status and broadcast.
						if (saveAfterExpanding == true) {
							// start the save
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else {
					// no playlist loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No filename or id is known, so the error broadcast carries only the status.
					broadcastError(null, null);
				}

			}
			else if (ACTION_SAVE.equals(action)) {
				// save the loaded playlist
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; with nothing loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would see the cancel only
			// after the running job had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancelExpansion();
				}

				stopSelf();
			}
		}

		// The cancel intent still reaches super, which queues it for onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
