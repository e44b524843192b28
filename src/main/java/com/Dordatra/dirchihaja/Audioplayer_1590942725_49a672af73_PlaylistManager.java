/*
 * Runs playlist jobs one at a time on a worker thread: loading a saved playlist file, expanding
 * the current playlist from string-array resources, and saving it. Callers start it with
 * ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents (buildLoadIntent builds the first) and learn
 * the outcome from local broadcasts. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so other components can poll it through readStatus and the
 * is... helpers. The playlist being worked on is shared through the static currentPlaylist, which
 * successful loads and expansions replace. ACTION_CANCEL is acted on at once in onStartCommand,
 * which flags the running loader or expander.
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

public class Audioplayer_1590942725_49a672af73_PlaylistManager extends IntentService {

    private static final String PREFS_FILE =
            "com.Dordatra.dirchihaja.Audioplayer_1590942725_49a672af73.PlaylistManager";

    static final String ACTION_LOAD =
            "com.Dordatra.dirchihaja.Audioplayer_1590942725_49a672af73.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
            "com.Dordatra.dirchihaja.Audioplayer_1590942725_49a672af73.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "com.Dordatra.dirchihaja.Audioplayer_1590942725_49a672af73.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
            "com.Dordatra.dirchihaja.Audioplayer_1590942725_49a672af73.PlaylistManager.action.CANCEL";

    static final String ACTION_PLAYLIST_LOADED =
            "com.Dordatra.dirchihaja.Audioplayer_1590942725_49a672af73.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_SAVED =
            "com.Dordatra.dirchihaja.Audioplayer_1590942725_49a672af73.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.Dordatra.dirchihaja.Audioplayer_1590942725_49a672af73.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED =
            "com.Dordatra.dirchihaja.Audioplayer_1590942725_49a672af73.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String EXTRA_FILENAME =
            "com.Dordatra.dirchihaja.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.Dordatra.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String STATUS = "STATUS";
    static final String EXTRA_STATUS =
            "com.Dordatra.dirchihaja.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
            "com.Dordatra.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID =
            "com.Dordatra.dirchihaja.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.Dordatra.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Dordatra.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.Dordatra.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Dordatra.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_ERROR =
            "com.Dordatra.dirchihaja.Audioplayer_1590942725_49a672af73.PlaylistManager.broadcast.ERROR";

    public static String getPrefix() {
        return PREFS_FILE + ".";
    }

    /**
     * Static, so it outlives each service instance and is the playlist that ACTION_EXPAND and
     * ACTION_SAVE work on; it is set by broadcastPlaylistLoaded and broadcastPlaylistExpanded, or
     * from outside through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; it holds the file object of the latest load or save.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and never cleared, so once set it makes every later load or
     * expansion in this service instance report as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1590942725_49a672af73_PlaylistManager() {
        super("Audioplayer_1590942725_49a672af73_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1590942725_49a672af73_PlaylistManager.class);
        intent.putExtra(Audioplayer_1590942725_49a672af73_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is; without this
        // extra the one-day default in onHandleIntent would apply.
        intent.putExtra(Audioplayer_1590942725_49a672af73_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values are always enum names
     * written by saveStatus, which valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(STATUS))
            playlistStatus = PlaylistStatus.valueOf(
                    sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return playlistStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a job that the
     * worker thread is still running; the cancel intent is still passed on and reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                if (expander != null)
                    expander.cancelExpansion();

                stopSelf();
            }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the file being written, so it is left running and a save in
        // progress is not marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING)
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistFile.State.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancelExpansion();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxPlaylistAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);

                    // The expander checked here may remain from an earlier expansion in the same
                    // service instance.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        // A null playlist means loadPlaylist has already stored why (STALE,
                        // NOT_FOUND or ERROR_LOADING), and broadcastPlaylistNotLoaded sends that
                        // status along.
                        if (playlist != null)
                            broadcastPlaylistLoaded(filename, playlist);
                        else
                            broadcastPlaylistNotLoaded(filename);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String id = playlist.id;
                    // Resource ids default to 0 when missing; getStringArray throws
                    // Resources.NotFoundException for an id that names no array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    Playlist targetPlaylist = null;

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // A null filename also passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING after the expansion has been broadcast.
                    if (!"".equals(filename))
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled) {
                        if (playlist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The expander gets the source playlist's id, name, location,
                                    // artist, album and cover art, so the expanded playlist keeps
                                    // those while its tracks come from the four resource arrays.
                                    expander.location = playlist.location;
                                    expander.artist = playlist.artist;
                                    expander.album = playlist.album;
                                    expander.coverArt = playlist.coverArt;

                                    targetPlaylist =
                                            expander.initOrClear(files, titles, descriptions, trackTypes).
                                                    expand();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    // Cancellation during expand() takes priority over a non-null result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (targetPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out, and
                        // broadcastPlaylistExpanded makes the expanded playlist the current one
                        // before receivers are notified.
                        AudioService.onPlaylistExpanded(targetPlaylist);
                        broadcastPlaylistExpanded(targetPlaylist);

                        if (saveAfterExpanding) {
                            // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(targetPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file opened, was neither cancelled nor failed, and is
     * young enough; every other outcome returns null with the reason left in status. If the loader
     * is cancelled without failing, status stays LOADING here and the caller reports
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The time is taken before opening, so the time spent reading the file does not
                // count towards the playlist's age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.savedTimeMillis;

                    // With maxPlaylistAge 86400000 (one day), a file saved two hours earlier has
                    // age 7200000 and is read; one saved 25 hours earlier, or stamped in the
                    // future so that its age is negative, is STALE.
                    if (maxPlaylistAge <= 0 || playlistAge >= 0 && playlistAge <= maxPlaylistAge) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before the caller checks for
                        // cancellation and before any broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file is reported as NOT_FOUND rather than as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every failure path, whether a null playlist, a null or empty filename or an IOException,
     * falls through to ERROR_SAVING and an error broadcast; only success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The saving file replaces loader, which is why onDestroy does not cancel loader while
            // the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

        return;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit writes synchronously, so the stored status is updated before the broadcast that
        // usually follows and readStatus callers see the same state as the receivers.
        saveStatus(STATUS, status);
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the time of the call, so setStatus must run before broadcastError
        // for receivers to learn why the job ended.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The playlist becomes current before sending, so receivers can fetch it with
        // getCurrentPlaylist instead of finding it in the intent, which carries only its id.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }
}
