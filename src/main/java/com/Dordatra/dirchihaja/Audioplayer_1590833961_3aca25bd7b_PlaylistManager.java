/*
 * Runs playlist loads, expansions and saves as an IntentService, so each request is handled on a
 * background worker thread, one intent at a time, and every outcome is reported through a local
 * in-process broadcast. Each step records its progress as a PlaylistStatus, both in the volatile
 * status field and in a private SharedPreferences entry, so the static readStatus helpers can
 * answer for any ContextWrapper without a reference to the service. A successful load or expand
 * stores its playlist in the static lastPlaylist, and the expand and save actions then work from
 * that playlist, so a load has to come before them. A cancel request is acted on in onStartCommand
 * on the main thread, through the volatile loader, expander and cancelled fields that the worker
 * thread also reads.
 */
package com.Dordatra.dirchihaja;

import static com.Dordatra.dirchihaja.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590833961_3aca25bd7b_PlaylistManager extends IntentService
{
    /**
     * Ends with a dot so actions and broadcasts can be appended to it; the same text with that dot
     * removed also names the SharedPreferences file that holds the status. Extras use a different,
     * shorter prefix.
     */
    private static final String PACKAGE_PREFIX = "com.Dordatra.dirchihaja.Audioplayer_1590833961_3aca25bd7b.PlaylistManager.";

    public static final String ACTION_LOAD
                               = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND
                               = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE
                               = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL
                               = PACKAGE_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME
                               = "com.Dordatra.dirchihaja.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID
                               = "com.Dordatra.dirchihaja.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
                               = "com.Dordatra.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
                               = "com.Dordatra.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
                               = "com.Dordatra.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS
                               = "com.Dordatra.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
                               = "com.Dordatra.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID
                               = "com.Dordatra.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS
                               = "com.Dordatra.dirchihaja.PlaylistManager.extra.STATUS";

    /**
     * Key of the single preference entry; its value is the name() of a PlaylistStatus constant.
     */
    private static final String STATUS_PREF = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED
                               = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
                               = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
                               = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED
                               = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR
                               = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * Freshness limit used when a load intent has no max-age extra: 86400000 ms = 24 × 60 × 60 ×
     * 1000, which is 24 hours.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * Static, so it outlives the service instance, which is created and destroyed per batch of
     * intents; it is written by the loaded and expanded broadcasts and by setLastPlaylist, and
     * read by expand and save.
     */
    private static Playlist lastPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. status mirrors the last value written to
     * preferences and is read by the broadcasts to fill EXTRA_STATUS.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1590833961_3aca25bd7b_PlaylistManager()
    {
        super("Audioplayer_1590833961_3aca25bd7b_PlaylistManager");
    }


    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }


    static void setLastPlaylist(final Playlist playlist)
    {
        lastPlaylist = playlist;
    }


    /**
     * Answers from SharedPreferences, not from a running instance, so it reports whatever status
     * was last committed.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw)
    {
        final PlaylistStatus status = readStatus(cw);
        return status == LOADING || status == EXPANDING;
    }


    static boolean isExpanding(final ContextWrapper cw)
    {
        return readStatus(cw) == EXPANDING;
    }


    static boolean isSavingOrExpanding(final ContextWrapper cw)
    {
        final PlaylistStatus status = readStatus(cw);
        return status == SAVING || status == EXPANDING;
    }


    public static String getPackagePrefix()
    {
        return PACKAGE_PREFIX;
    }


    /**
     * Sets max age to 0, which turns off the freshness check in loadPlaylist, so any readable file
     * loads whatever its saved time.
     */
    static Intent buildLoadIntent(
            final Context context, final String filename)
    {
        final Intent intent
            = new Intent(ACTION_LOAD, null, context,
                    Audioplayer_1590833961_3aca25bd7b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    static PlaylistStatus readStatus(final ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name is PACKAGE_PREFIX without its trailing dot; saveStatusPref builds the same
        // name, and the two must stay in step or status reads will find nothing. A missing key
        // yields UNKNOWN.
        final SharedPreferences prefs
            = cw.getSharedPreferences(PACKAGE_PREFIX.substring(0,
                    PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_PREF))
        {
            status = PlaylistStatus.valueOf(prefs.getString(
                        STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }


    @Override
    public void onDestroy()
    {

        // loader is used for both loading and saving; the SAVING check keeps a running save from
        // being flagged, while an unfinished load is marked cancelled.
        if (status != SAVING && loader != null &&
                (loader.isPending() || loader.isRunning()))
        {   // save can't be cancelled
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning()))
        {   // stop a running expand
            expander.cancelExpansion();
        }

        super.onDestroy();
    }


    /**
     * Called on the worker thread with queued intents one after another, so two actions never run
     * at the same time in one instance.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {

        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {   // load a playlist and broadcast its id
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                updateStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the 24-hour default; intents from buildLoadIntent always
                // carry 0.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // With a null filename the error broadcast carries no filename extra, only the
                // ERROR_LOADING status.
                if (filename == null || "".equals(filename))
                {
                    updateStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {   // valid filename
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any of three signals counts as cancelled: the cancelled flag, the loader's
                    // own state, or the expander field, which may still hold one from an earlier
                    // expand in this instance. Any of these makes the result CANCELLED_LOADING,
                    // even when a playlist was read and FRESH was recorded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {   // file loaded, broadcast it
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        else
                        {   // file not loaded
                            // The status that loadPlaylist recorded, such as STALE or NOT_FOUND,
                            // goes out as EXTRA_STATUS.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else
                    {   // cancelled
                        updateStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {   // expand track ids and broadcast the result
                Playlist playlist = null;
                updateStatus(EXPANDING);
                // The static is read once into a local, so the whole expand works on one playlist
                // even if lastPlaylist changes meanwhile.
                final Playlist current = lastPlaylist;

                if (current != null)
                {   // internal playlist exists
                    final String lpId = current.id;
                    // The four resource-id extras are required: their default, 0, names no
                    // resource, and getStringArray throws Resources.NotFoundException for it.
                    final int idsResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than "". A null filename passes
                    // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag is checked only once, before expanding; a cancel that arrives
                    // during expand reaches the expander through cancelExpansion instead.
                    if (cancelled)
                    {
                        updateStatus(CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null)
                    {
                        final Resources res = getResources();

                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(current.id,
                                    current.name);

                            if (expander != null)
                            {
                                final String[] ids = res.getStringArray(
                                        idsResId);
                                final String[] titles = res.getStringArray(
                                        titlesResId);
                                final String[] descriptions = res.getStringArray(
                                        descsResId);
                                final String[] types = res.getStringArray(
                                        typesResId);
                                // Location, album, artist and cover art are copied from the loaded
                                // playlist onto the expander before expand runs.
                                expander.location = current.location;
                                expander.album = current.album;
                                expander.artist = current.artist;
                                expander.coverArt = current.coverArt;
                                // initOrClear returns the expander for chaining; a null result
                                // from expand is reported below as ERROR_EXPANDING.
                                playlist
                                    = expander.initOrClear(ids, titles, descriptions, types)
                                        .expand();
                            }
                        }
                    }

                    // Cancellation wins over the result: even a non-null expanded playlist is
                    // dropped and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled())
                    {   // expander was instantiated and is now cancelled
                        updateStatus(CANCELLED_EXPANDING);
                        broadcastError(null, lpId);
                    }
                    else
                    {   // expander either was not instantiated or
                        // is not cancelled
                        if (playlist != null)
                        {   // expanded playlist exists
                            updateStatus(EXPANDED);

                            // The expanded playlist replaces the cached one before it is
                            // announced, so listeners do not read the old one from the cache.
                            AudioService.onPlaylistExpanded(playlist);

                            // Also stores the expanded playlist in lastPlaylist, so a later
                            // ACTION_SAVE or getLastPlaylist call sees the expanded version.
                            broadcastPlaylistExpanded(playlist);

                            // savePlaylist moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING, replacing EXPANDED in preferences.
                            if (save)
                            {   // save the expanded playlist file and
                                // broadcast the result
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            updateStatus(ERROR_EXPANDING);
                            broadcastError(null, lpId);
                        }
                    }
                }
                else
                {
                    // There is no loaded playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    updateStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {   // save the current playlist file and broadcast the result
                // Recorded even when the save is rejected at once, so isSavingOrExpanding is
                // briefly true before ERROR_SAVING.
                updateStatus(SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds, which stays null until a load or expand has
                // been broadcast in this process; a null playlist gives ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {   // cancelled
            }
        }
    }


    /**
     * Returns null for cancelled, invalid, stale, missing or unreadable files; for all but
     * cancelled it records the reason as the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();

        if (loader != null)
        {
            try
            {
                final long now = System.currentTimeMillis();
                loader.open(this, filename);

                // A cancel during open leaves playlist null and the status at LOADING;
                // onHandleIntent then sees the cancelled loader and reports CANCELLED_LOADING.
                if (!loader.isCancelled())
                {   // not cancelled
                    if (!loader.hasFailed())
                    {   // not invalid, create it
                        // Example: with maxAge 86400000, a file saved 3 hours ago has age 10800000
                        // and is FRESH, while one saved 25 hours ago has age 90000000 and is
                        // STALE. A negative age, meaning a saved time later than now, is STALE
                        // unless maxAge is 0 or less.
                        final long age = now - loader.savedTimeMillis;

                        if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                        {   // fresh file or checking freshness not required,
                            // create playlist
                            playlist = loader.readPlaylist(this);
                            updateStatus(FRESH);

                            // AudioService gets the playlist here, before onHandleIntent
                            // broadcasts the load.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                        {   // stale file
                            updateStatus(STALE);
                        }
                    }
                    else
                    {   // invalid file
                        updateStatus(ERROR_LOADING);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                updateStatus(NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                updateStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }


    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {   // playlist and filename are valid
            updateStatus(SAVING);
            // Replaces the load-mode loader. While the save runs, a cancel from onStartCommand
            // still sets its state, but onDestroy skips it because status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null)
            {
                try
                {   // save file
                    loader.save(this, filename);
                    // Set only after save returns, so an IOException leaves it false and the
                    // shared branch below reports the failure.
                    saved = true;
                    updateStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // One path covers a null playlist, a null or empty filename, and a failed write.
        if (!saved)
        {
            updateStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Every change is written with commit, which is synchronous, so a readStatus call made right
     * after sees the new value; the blocking happens on the worker thread.
     */
    private void updateStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatusPref(STATUS_PREF, status);
    }


    private void saveStatusPref(final String pref, final PlaylistStatus value)
    {
        final SharedPreferences prefs
            = getSharedPreferences(PACKAGE_PREFIX.substring(0,
                        PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(pref, value.name());
                editor.commit();
            }
        }
    }


    /**
     * lastPlaylist is set just before the id is broadcast, so a receiver can fetch the playlist
     * through getLastPlaylist.
     */
    private void broadcastPlaylistLoaded(
            final String filename, final Playlist playlist)
    {

        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * Sent when no playlist came back; EXTRA_STATUS carries the reason that loadPlaylist recorded.
     */
    private void broadcastPlaylistNotLoaded(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistExpanded(final Playlist playlist)
    {

        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * The status name is always included; the filename and playlist id are included only when they
     * are non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running action. The cancel intent is still queued by super,
     * and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId)
    {

        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {   // cancel current operation and stop service
                // The flag is never reset, so it stays true for the rest of this instance's life;
                // a new instance starts with false.
                cancelled = true;

                if (loader != null)
                {   // cancels current load or save
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                if (expander != null)
                {   // cancels current expand
                    expander.cancelExpansion();
                }

                // Stopping leads to onDestroy, which repeats the loader and expander checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
