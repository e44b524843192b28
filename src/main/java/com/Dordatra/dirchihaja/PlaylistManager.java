/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static getStatus helpers. Cancel requests are handled in onStartCommand on the main thread,
 * which flags the service and cancels any live PlaylistFile or PlaylistExpander. The worker's
 * checks after each step then report a cancelled status. A static current playlist is shared:
 * expand reads it, and a successful load or expand replaces it.
 */
package com.Dordatra.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

	/**
	 * Serves as the shared preferences file name and as the base of the action and broadcast
	 * names.
	 */
	private static final String PREFIX = "com.Dordatra.dirchihaja.Audioplayer_1590826313_9322fc0c17.PlaylistManager";

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	public PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1590826313_9322fc0c17_PlaylistManager");
	}

	// BEGIN ----- playlist manager action constants
	private static final String ACTION_PREFIX = PREFIX + ".";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// save the contents of the playlist, if any
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// END ----- playlist manager action constants

	// BEGIN ----- playlist manager extra constants
	private static final String EXTRA_PREFIX = "com.Dordatra.dirchihaja.PlaylistManager.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Read as a long. createLoadIntent puts 0, which loadPlaylist treats as no age limit; when the
	 * extra is absent, DEFAULT_MAX_AGE_MILLISECS applies.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
	        + "extra.MAX_AGE_MILLISECS";

	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
	        + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Public so broadcast receivers can read the playlist id from loaded, expanded and error
	 * broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
	        + "extra.PLAYLIST_ID";

	// string-array resource id from which an array of
	// file titles will be obtained
	// used during media file expansion
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
	        + "extra.TITLES_RES_ID";

	// string-array resource id from which an array of
	// media file descriptions will be obtained
	// used during media file expansion
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
	        + "extra.DESCRIPTIONS_RES_ID";

	// string-array resource id from which an array of
	// track types will be obtained
	// used during media file expansion
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
	        + "extra.TRACK_TYPES_RES_ID";

	// string-array resource id from which an array of
	// media file names will be obtained
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
	        + "extra.FILES_RES_ID";

	/**
	 * Carries the status enum name in not-loaded and error broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86400000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// END ----- playlist manager extra constants

	// BEGIN ----- playlist manager broadcast constants
	private static final String BROADCAST_PREFIX = PREFIX + ".broadcast.";

	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
	        + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
	        + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
	        + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
	        + "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// END ----- playlist manager broadcast constants

	// BEGIN ----- playlist manager action creators for client use

	static Intent createLoadIntent(Context ctx, String fname) {
		// A max age of 0 means a saved playlist is accepted however old it is.
		Intent ret = new Intent(ACTION_LOAD, null, ctx, PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, fname);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	// expands the current playlist from four string-array resources, then saves it to fname
	// (an empty fname saves nothing)
	static Intent createExpandIntent(Context ctx, int filesResId, int titlesResId,
	        int descriptionsResId, int trackTypesResId, String fname) {
		// All four ids must name string-array resources, because onHandleIntent passes each one to
		// getStringArray.
		Intent ret = new Intent(ACTION_EXPAND, null, ctx, PlaylistManager.class);
		ret.putExtra(EXTRA_FILES_RES_ID, filesResId);
		ret.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		ret.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		ret.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		ret.putExtra(EXTRA_FILENAME, fname);
		ret.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		return ret;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// END ----- playlist manager action creators for client use

	// BEGIN ----- playlist manager status info

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// read the last saved status from the shared preferences
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// Falls back to UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
			        PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		// The field is updated first because the broadcast helpers read it rather than the
		// preferences.
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	// save the status of loading, etc. of playlist to a shared preferences name
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a status polled right after this call already
				// sees the new value.
				editor.commit();
			}
		}
	}

	// END ----- playlist manager status info

	private static Playlist currentPlaylist;

	/**
	 * Static, so the playlist outlives any one service instance and is visible to callers without
	 * a service reference.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a running
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = PlaylistManager.getStatus(cw);
		return status == PlaylistStatus.LOADING
		        || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = PlaylistManager.getStatus(cw);
		return status == PlaylistStatus.SAVING
		        || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reused for both loading and saving, and replaced by each load or save; volatile so
	 * cancellation on the main thread reaches the current one.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only a cancel request sets this, and nothing in this class clears it, so later requests
	 * handled by the same instance also see it.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any onHandleIntent call, because every broadcast helper uses it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is not marked cancelled here, while a pending or running load is.
		if (status != PlaylistStatus.SAVING) {
			// playlistFile can be alive
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED; // set to cancelled
				}
			}
		}

		// playlistExpander can be alive
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancelExpansion();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fname = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved playlist older than one day is treated as stale.
				final long maxAgeMillis = intent.getLongExtra(
				        EXTRA_MAX_AGE_MILLISECS, PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty name skips loading and reports ERROR_LOADING.
				if (fname != null && !"".equals(fname)) {
					Playlist p = loadPlaylist(fname, maxAgeMillis);
					// Even after loadPlaylist returns, a cancel that arrived during the load wins.
					// The status becomes CANCELLED_LOADING, overwriting FRESH or STALE. The
					// expander check also covers an expander left from an earlier expand request.
					if (!cancelled
					        && (playlistFile == null || !playlistFile.isCancelled())
					        && (playlistExpander == null || !playlistExpander
					                .isCancelled())) {
						if (p != null) {
							broadcastLoaded(p, fname);
						} else {
							// The broadcast carries the status loadPlaylist left, for example
							// STALE or NOT_FOUND.
							broadcastNotLoaded(fname);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fname, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fname, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is persisted before the current playlist is checked, so pollers see it
				// even when the request then fails.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = currentPlaylist;
				if (p != null) {
					// Captured so error broadcasts still carry the id.
					final String playlistId = p.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
					        EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fname = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name disables saving. A null name still reads the flag, so
					// createExpandIntent's true leads to savePlaylist, which reports ERROR_SAVING
					// for a null name.
					final boolean saveOnCompletion = ( // save after expanding
					"".equals(fname) ? false : intent.getBooleanExtra(
					        EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expanded = null;
					// A cancel received earlier stops the request before any expander is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						// expand the playlist
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before expanding so a cancel from onStartCommand
							// can stop it midway.
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
							if (playlistExpander != null) {
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res
								        .getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist inherits location, album, artist and cover
								// art from the current playlist.
								playlistExpander.location = p.location;
								playlistExpander.album = p.album;
								playlistExpander.artist = p.artist;
								playlistExpander.coverArt = p.coverArt;
								// Expansion runs synchronously on this worker thread; a null
								// result is reported below as ERROR_EXPANDING.
								expanded = playlistExpander
								        .initOrClear(filenames, titles, descriptions,
								                trackTypes).expand();
							}
						}
					}
					// Cancellation takes precedence over any result the expander returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first. broadcastExpanded then makes the
							// expanded list current, and only after that is it saved, which moves
							// the status from EXPANDED to SAVING and SAVED.
							AudioService.onPlaylistExpanded(expanded);
							broadcastExpanded(expanded);
							if (saveOnCompletion) {
								savePlaylist(expanded, fname);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. A null current playlist or an empty name ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = currentPlaylist;
				final String fname = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, fname);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, so a cancel takes effect
			// while the worker is still busy with an earlier request. The intent is still queued
			// by super, and onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				// do the cancel here
				this.cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancelExpansion();
				}
				// Once the service stops, onDestroy cancels whatever load or expansion is still
				// live.
				stopSelf(); // destroy if there is nothing to do here because of the
				            // cancellation
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// load a playlist from the device
	// unless it is older than maxAgeMillis (no limit if maxAgeMillis <= 0)
	private Playlist loadPlaylist(String fname, long maxAgeMillis) {
		Playlist p = null;
		// Replaced before opening so a cancel reaches this load.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before opening the file, so age is measured from when the request started.
				long checkTime = System.currentTimeMillis();
				playlistFile.open(this, fname);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = checkTime - playlistFile.savedTimeMillis;
					// Parsed as maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis). For
					// example, with a maximum of 86400000 and a file saved 90000000 ms earlier,
					// the file is STALE and nothing is read. A saved time in the future gives a
					// negative age, which is also stale unless there is no limit.
					if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
						p = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before broadcastLoaded makes p the current
						// playlist.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	// save the playlist to the given file
	private void savePlaylist(Playlist list, String fname) {
		// Starts true so a null list, or a null or empty name, falls through to ERROR_SAVING.
		boolean errorSaving = true;
		if (list != null) {
			if (fname != null && !"".equals(fname)) {
				setStatus(PlaylistStatus.SAVING);
				// Wraps the list to be written. While the status is SAVING, onDestroy leaves this
				// file alone.
				playlistFile = new Playlist.PlaylistFile(list);
				if (playlistFile != null) {
					// save it
					try {
						playlistFile.save(this, fname);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(fname);
						errorSaving = false;
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					errorSaving = false; // no error
					// nothing to save
				}
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
		}
	}

	private void broadcastLoaded(Playlist p, String fname) {
		if (p != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
			currentPlaylist = p;
			i.putExtra(EXTRA_FILENAME, fname);
			i.putExtra(EXTRA_PLAYLIST_ID, p.id);
			localBroadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastNotLoaded(String fname) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, fname);
		localBroadcastManager.sendBroadcast(i);
	}

	private void broadcastExpanded(Playlist p) {
		if (p != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			i.putExtra(EXTRA_PLAYLIST_ID, p.id);
			localBroadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastSaved(String fname) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fname);
		localBroadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String fname, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a cancellation from a failure; the filename and id
		// are added only when non-null.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fname != null) {
			i.putExtra(EXTRA_FILENAME, fname);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(i);
	}

}
