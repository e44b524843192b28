/*
 * Android service that keeps the audio download cache. It holds one current AudioCacheMap, plus a
 * static registry of maps keyed by cache-file name. It starts helper services by intent:
 * FileDownloader for downloads, AudioCacheLoader and AudioCacheSaver for cache metadata, and
 * AudioCacheUpdater for downloads that belong to another cache file. Four inner receivers listen
 * for the helpers' local broadcasts, update the current map and shared counters, and pass the
 * results on as AudioCache broadcasts. The fields currentFileName, loadingFileName,
 * savingFileName, pendingDownloads and activeDownloads tie the requests to their answers, and
 * lastUpdateTime against lastSaveTime decides whether a save is due. onCreate must run first,
 * because it obtains the broadcast manager and registers the receivers; onDestroy unregisters them
 * and then starts a final save.
 */
package com.Dordatra.dirchihaja;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio download cache. It keeps a cache map for each
 * cache file, starts downloads, and loads and saves the cache metadata through
 * helper services, reporting the results through local broadcasts.
 */

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheCallbacks {

    /**
     * Created lazily by getNotificationBuilder and reused, so progress updates change the same
     * notification instead of building a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate; used to create the notification channel and to post progress updates
     * under the foreground notification id.
     */
    private NotificationManager notificationManager;

    /**
     * Assigned only in onCreate, so every broadcast method and every receiver registration depends
     * on onCreate having run first.
     */
    LocalBroadcastManager
            broadcastManager;
    /**
     * Each of the four receivers is created and registered once in onCreate and unregistered and
     * set to null in onDestroy; the null checks keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Time of the last status change or load, from System.currentTimeMillis; hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastUpdateTime;
    /**
     * Set from saveStartTime only when the saver reports SAVED for the file being saved.
     */
    private long lastSaveTime;
    /**
     * Taken when a saver is started, before the service runs, so any change made during the save
     * is later than it.
     */
    private long saveStartTime;
    /**
     * Name of the file the non-merging loader is working on; startLoader skips a second request
     * for the same name, and the loader receiver ignores CANCELLED, FILE_NOT_FOUND and ERROR for
     * other names. Reset to "" in onCreate, onDestroy and on each handled result.
     */
    private String loadingFileName;
    /**
     * Name of the file being saved; startSaver skips the same name while it is set, and the saver
     * receiver drops results whose name does not match, so a stale result cannot change the save
     * time.
     */
    private String savingFileName;
    /**
     * "" means no cache file has been selected yet; selectFile treats that case by merging the
     * unnamed map into the selected one.
     */
    private String currentFileName = "";
    /**
     * File to load once the running save ends; the saver receiver starts it on SAVED, CANCELLED or
     * ERROR, and startLoader clears it when it loads the same name.
     */
    private String pendingFileName = "";

    /**
     * Number of downloads that hold the foreground notification; each call to
     * startForegroundNotification raises it, and each finished, cancelled or failed download
     * lowers it. At zero the service saves if needed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Keys that are queued or downloading. The set is null rather than empty when nothing is
     * pending, so every reader goes through isPendingDownload or checks for null.
     */
    private Set<String> pendingDownloads;

    // Cache maps registered by the name of the cache file they belong to
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Map that all item queries, state changes and downloads use; it is replaced when a file is
     * selected or loaded and set to null in onDestroy.
     */
    private AudioCacheMap currentMap;
    /**
     * Shared by every map made current, so delete results from any of them become DELETED or ERROR
     * broadcasts.
     */
    private AudioCacheMap.DeleteListener mapListener;

    /**
     * Attached to each map made current; it turns the map's status changes into STATUS_CHANGE
     * broadcasts.
     */
    private StatusListener broadcastListener;
    /**
     * Optional extra listener that broadcastListener calls after broadcasting; when it is null,
     * only the broadcast is sent.
     */
    private StatusListener statusListener;

    /** Constructor */
    public AudioCacheService()  {
        // The listeners are built in the constructor, so they exist before any map is created or
        // registered.
        mapListener = new AudioCacheMap.DeleteListener() {
            @Override public void onDeleteResult(String key, String path,
                                     boolean success) {
                // On success the key and path go out as DELETED; otherwise the path is put into
                // the unable_to_delete_file string and sent as an error for that key.
                if (success)
                    broadcastDeleted(key, path);
                else broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        };
        // The first map is made before onCreate and has no status listener yet; onCreate attaches
        // broadcastListener to it.
        currentMap = new AudioCacheMap(getCacheSize(), mapListener);
        // For each status change reported by a map, this listener stamps lastUpdateTime first, so
        // hasUnsavedChanges reports true. It then broadcasts the key and state, and last calls the
        // optional statusListener.
        broadcastListener = new StatusListener() {
            @Override public void onStatusChanged(String key,
                                     CacheItem.State status) {
                lastUpdateTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.Dordatra.dirchihaja.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The state goes out as the enum constant's name, so receivers must compare it
                // with CacheItem.State names, not ordinals.
                intent.putExtra("com.Dordatra.dirchihaja.extra.STATUS", status.name());
                intent.putExtra("com.Dordatra.dirchihaja.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
                if (statusListener != null)
                    statusListener.onStatusChanged(key, status);
            }
        };
    }

    /**
     * Lazily creates the builder of the download progress notification
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" must match the channel created in onCreate on Android O
            // and later. The notification is marked ongoing, and setOnlyAlertOnce keeps each
            // progress update from alerting again.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(
                            getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Return the cache size to be implemented, in terms of number of files
     */
    static int getCacheSize() {
        // Fixed capacity of 1024 files, passed to every AudioCacheMap this service creates.
        return 1024;
    }

    /**
     * @return whether any of the current items in the map have changed
     *          since the last save operation
     */
    private boolean hasUnsavedChanges() {
        // Both times come from the system clock; every status change updates the first and every
        // completed save sets the second to the time that save started.
        return (lastUpdateTime > lastSaveTime);
    }

    /**
     * Add an item to the pending downloads
     */
    private void addPendingDownload(String key) {
        // The set is created on first use; adding a key that is already present leaves it
        // unchanged.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Determine if the specified key is on the pending downloads set
     */
    final boolean isPendingDownload(String key) {
        // Returns false for a null key or while no set exists, so callers need no null checks of
        // their own.
        return (pendingDownloads != null &&
                key != null &&
                pendingDownloads.contains(key));
    }

    /**
     * The count is raised before startForeground, and every later progress notification uses the
     * same id and so replaces this one. Each call must be matched by exactly one decrement in a
     * receiver, or the service stays in the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /** Registers the map to be used for the specified file name */
    public static void registerMap(String fileName, AudioCacheMap map) {
        // Null or empty names are ignored. A null map removes the name instead of storing it,
        // which is needed because ConcurrentHashMap rejects null values.
        if (fileName != null && fileName.length() > 0) {
            // The registry is static, so maps registered here are shared by every instance of the
            // service in the process and outlive any single one.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(fileName, map);
                else cacheMaps.remove(fileName);
            }
        }
    }

    /** Retrieves the registered cache map associated with the file name */
    public static AudioCacheMap getMap(String fileName) {
        // Returns null for a null or empty name, or while nothing has been registered yet.
        return (fileName != null && fileName.length() > 0 &&
                cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    /**
     * Marks the specified cache file as not found, so that it isn't loaded
     * again for merging.
     */
    private static void markNotFound(Context context, String fileName) {
        // Writes the boolean "notfound_" + fileName into the private "AudioCacheService"
        // preferences; loadCacheFile reads the same key and skips that file. apply() writes the
        // change in the background. The method is static and takes a context so the inner
        // receivers can call it with AudioCacheService.this.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /** Start the saver service */
    private void startSaver(String fileName, AudioCacheMap map) {
        // Does nothing without a name or a map. A request for the name already being saved is
        // skipped; a different name starts another save and replaces savingFileName, so the
        // earlier save's result is then ignored.
        if (fileName == null || fileName.length() <= 0 || map == null) return;
        if (!fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is registered under that name
            // before the saver starts.
            registerMap(fileName, map);
            intent.putExtra("com.Dordatra.dirchihaja.extra.FILENAME", fileName);
            savingFileName = fileName;
            // The start time is stored so that the saver receiver can later set lastSaveTime from
            // it, not from the time the save finished.
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service through ContextCompat, so it can be started while
            // the app is in the background on Android O and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Save the current map to the specified cache file
     */
    private void saveCache(String fileName) {
        // Pairs the given name with whatever map is current, so callers must make sure that name
        // belongs to currentMap.
        startSaver(fileName, currentMap);
    }

    /** Sets the current file data */
    private void setCurrentFile(String fileName, boolean merge) {
        // If no map is registered for the name, a fresh map is created, given the broadcast
        // listener, registered, and filled later by the loader's LOADED result. If a map exists,
        // it is reused and the listeners are attached again.
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            currentMap = new AudioCacheMap(getCacheSize(), mapListener);
            currentMap.statusListener = broadcastListener;
            registerMap(fileName, currentMap);
            startLoader(fileName);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = broadcastListener;
            // Merging happens only when asked and when the registered map is a different object.
            // For example, selecting "b" while the current map has no file name hands the unnamed
            // map to b's merge, so items gathered before any file was chosen are kept.
            if (merge && currentMap != null && map != currentMap)
                map.merge(currentMap);
            currentMap = map;
        }
        // The name is set even when the map is still loading, because the loader receiver applies
        // a non-merging LOADED result only when its name equals currentFileName.
        currentFileName = fileName;
    }

    /** Save changes if needed to persistent storage */
    private void saveIfChanged() {
        // If there are unsaved changes, save them
        if (hasUnsavedChanges()) {
            // With no current file name, startSaver returns at once, so nothing is saved.
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Loads a cache file to replace the current map's contents. The loader runs through
     * startService, not as a foreground service.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        // A load already running for the same name is not started again.
        if (!fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Dordatra.dirchihaja.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Clears the pending name so the saver receiver does not start the same load a second
            // time.
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /** Loads a cache metadata file to be merged into the current map */
    public final void loadCacheFile(String fileName) {
        // Starts a load whose result is merged into the current map and whose file is then
        // removed, as opposed to startLoader, which replaces the contents.
        if (fileName.length() <= 0) return;
        boolean markedNotFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null)
                markedNotFound = prefs.getBoolean(
                        "notfound_" + fileName,
                        false);
        }
        // Files marked as not found by an earlier merge load are skipped without starting the
        // loader.
        if (markedNotFound) return;
        // The current file is not merged into itself. This path does not set loadingFileName; the
        // loader receiver recognises the result by the MERGE_AND_DELETE extra instead.
        if (!fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Dordatra.dirchihaja.extra.FILENAME",
                    fileName);
            intent.putExtra("com.Dordatra.dirchihaja.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Makes the map of the specified cache file the current one. The current
     * file's map is saved first, if there is a current file.
     */
    public final void selectFile(String fileName) {
        // Selecting the current name does nothing. If a named file is current, its map is
        // registered and saved before switching, with no merge. If the current map has no name
        // yet, its items are merged into the selected file's map. Without a current map the file
        // is simply set.
        if (fileName.length() <= 0) return;
        if (currentMap != null) {
            if (fileName.equals(currentFileName))
                return; // no-op, requesting the exact same one
            if (currentFileName != null && currentFileName.length() > 0) {
                registerMap(currentFileName, currentMap);
                saveCache(currentFileName);
            } else {
                setCurrentFile(fileName, true);
                return;
            }
        }
        setCurrentFile(fileName, false);
    }

    /**
     * @return the directory of the current cache map, or "" if there is no
     *          current map
     */
    public final String getCacheDirectory() {
        // Returns "" when there is no current map, for example after onDestroy.
        return (currentMap != null) ? currentMap.getDirectory() : "";

    }

    /**
     * Perform a background download of the file from the given source
     */
    public final boolean download(String key) {
        // Downloads without overwriting and without autoplay.
        return download(key, false, false, null);
    }

    /**
     * Perform a background download of the file from the given source
     *
     * @return true if the item is already queued or cached, or if the
     *          download was started
     */
    public final boolean download(String key,
                            boolean overwrite,
                            boolean autoplay,
                            PendingIntent autoplayIntent) {
        // A key that is already queued or downloading reports success without a second download or
        // another increase of the download count.
        if (isPendingDownload(key)) // Already queued
            return true;
        if (currentMap == null ||
                key == null ||
                key.length() <= 0)
            return false;
        // If the file is cached and still exists, the item is set to READY and ALREADY_IN_CACHE is
        // broadcast, with no network check and no notification. A cached entry whose file is
        // missing falls through and is downloaded again.
        if (!overwrite && currentMap.isCached(key)) {
            String path = currentMap.getPath(key);
            File file = new File(path);
            if (file.exists()) {
                currentMap.setState(key, CacheItem.State.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }
        // Without a network the call fails before the foreground notification is started, so
        // activeDownloads is not raised for a download that never begins.
        if (!NetworkChecker.isNetworkAvailable()) {
            return false;
        }
        // The foreground notification is started only for a download that is queued, since only
        // its end lowers the active download count again.
        startForegroundNotification(
                getNotificationBuilder()
                .setContentText("")
                .build());
        // Setting QUEUED makes the map report a STATUS_CHANGE through broadcastListener, once that
        // listener is attached.
        currentMap.setState(key, CacheItem.State.QUEUED);
        // Makes sure the cache directory exists before the downloader writes into it; the result
        // of mkdirs is not checked.
        new File(currentMap.getDirectory()).mkdirs();
        // The local name is stored in the map before TO_PATH is read from it, so the target path
        // uses the newly generated name.
        String localName = currentMap.generateLocalName(key);
        currentMap.setLocalName(key, localName);

        Intent service = new Intent(this, FileDownloader.class);
        service.putExtra("com.Dordatra.dirchihaja.extra.FROM_URI", key);
        service.putExtra("com.Dordatra.dirchihaja.extra.TO_PATH", currentMap.getPath(key));
        service.putExtra("com.Dordatra.dirchihaja.extra.ACCEPT_HEADER", "audio/*");
        service.putExtra("com.Dordatra.dirchihaja.extra.AUTOPLAY", autoplay);
        // The current file name travels with the download, so the receiver can tell whether the
        // result still belongs to the current map or must go to AudioCacheUpdater for another
        // cache file.
        service.putExtra("com.Dordatra.dirchihaja.extra.AUDIO_CACHE_FILENAME", currentFileName);
        service.putExtra("com.Dordatra.dirchihaja.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            service.putExtra("com.Dordatra.dirchihaja.extra.AUTOPLAY_INTENT", autoplayIntent);
        service.putExtra("com.Dordatra.dirchihaja.extra.OVERWRITE", overwrite);
        // text/html is passed to the downloader as an unacceptable MIME type for the audio
        // download.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        service.putStringArrayListExtra("com.Dordatra.dirchihaja.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);

        AudioCacheService.this.startService(service);
        // The key is marked pending only after the downloader has been started; from here on,
        // further calls for this key return true at once.
        addPendingDownload(key);
        return true;
    }

    /**
     * Cancels a queued or running download of the item with the given key
     */
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items get a cancel request. The map state and the download
        // count change later, when FileDownloader broadcasts CANCELLED.
        if (currentMap == null || key == null || key.length() <= 0)
            return;
        CacheItem.State status = currentMap.getState(key);
        if (status == CacheItem.State.QUEUED ||
                status == CacheItem.State.DOWNLOADING) {
            // The cancel request is matched to the running download by FROM_URI and carries the
            // current file name, as the download request did.
            Intent service = new Intent(
                    "com.Dordatra.dirchihaja.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            service.putExtra("com.Dordatra.dirchihaja.extra.FROM_URI", key);
            service.putExtra("com.Dordatra.dirchihaja.extra.TIMESTAMP", System.currentTimeMillis());
            service.putExtra("com.Dordatra.dirchihaja.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(service);
        }
    }

    /**
     * Deletes the cached file of the item with the specified key and resets
     * the item's state.
     */
    public final boolean deleteCacheFile(final String key) {
        // Returns true once the request is accepted, even though an existing file is handled later
        // and may fail. It returns false only when there is no map, no key, or the item is not
        // cached. An empty path also returns true with nothing changed.
        if (currentMap == null ||
                key == null || key.length() <= 0) return false;
        if (!currentMap.isCached(key)) return false;
        final String path = currentMap.getPath(key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // The path is handed to a FileCheckTask; its callback decides whether the item is
                // reset and DELETED is broadcast, or an error with the path is sent.
                FileCheckTask task = new FileCheckTask(
                        new FileCheckTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    currentMap.setDownloaded(key, false);
                                    currentMap.setState(key,
                                            CacheItem.State.READY);
                                    broadcastDeleted(
                                            key, path);
                                } else {
                                    broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                task.execute(path);
            } else {
                // If the file is already gone, the item is reset at once and no broadcast is sent.
                currentMap.setDownloaded(key, false);
                currentMap.setState(key,
                        CacheItem.State.READY);
            }
        }
        return true;
    }

    /**
     * Obtain the cache item for the file with the given key from the
     * service's cache
     */
    public final CacheItem getCacheItem(String key) {
        // Without a current map, CacheItem.empty() is returned instead of null.
        return (currentMap != null) ? currentMap.getItem(key) : CacheItem.empty();
    }

    /**
     * @return whether the index has an item for the given key
     */
    public final boolean hasItem(String key) {
        // false when there is no current map.
        return (currentMap != null) && currentMap.hasItem(key);
    }

    /**
     * @return whether the item for the given key is cached
     */
    public final boolean isItemCached(String key) {
        return (currentMap != null) && currentMap.isCached(key);
    }

    /**
     * @return the local pathname of the file with the specified key on
     *          this service, or "" if there is no current map
     */
    public final String getItemPath(String key) {
        // The returned path is built by the map from the item's stored local name.
        return (currentMap != null) ? currentMap.getPath(key) : "";
    }

    /**
     * @return the source of the item with the specified key,
     *          or "" if there is no current map
     */
    public final String getItemSource(String key) {
        return (currentMap != null) ? currentMap.getSource(key) : "";
    }

    /**
     * Sets whether the item with the specified key has been downloaded
     */
    public final void setItemFlag(String key, boolean flagged) {
        // Marks the item as downloaded or not in the current map; without a map the call does
        // nothing.
        if (currentMap != null)
            currentMap.setDownloaded(key, flagged);
    }

    /**
     * Sets the status of the item with the specified key to the value provided.
     */
    public final void setItemStateAt(String key, int position,
                                 CacheItem.State state) {
        // Sets the state together with a position, through the map's three-argument setState.
        if (currentMap != null)
            currentMap.setState(key, position, state);
    }

    /**
     * Sets the status of the item with the specified key to the value provided.
     */
    public final void setItemState(String key, CacheItem.State state) {
        if (currentMap != null)
            currentMap.setState(key, state);
    }

    /**
     * Sets the integer value of the item with the specified key
     */
    public final void setItemInt(String key, int value) {
        if (currentMap != null)
            currentMap.setInt(key, value);
    }

    /**
     * Broadcast a message that an error occurred, without a message
     */
    final void broadcastError() {
        // Sends ERROR with an empty FILE extra and no message, so receivers cannot tie it to a
        // key.
        Intent intent = new Intent();
        intent.setAction("com.Dordatra.dirchihaja.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dordatra.dirchihaja.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error message for the item with the specified key
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Dordatra.dirchihaja.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dordatra.dirchihaja.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Dordatra.dirchihaja.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads of the current file and after AudioCacheUpdater has recorded a
     * download in another cache file.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Dordatra.dirchihaja.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dordatra.dirchihaja.extra.FROM_URI", key);
        intent.putExtra("com.Dordatra.dirchihaja.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the requested file is already in the cache, with its existing path.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Dordatra.dirchihaja.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dordatra.dirchihaja.extra.FROM_URI", key);
        intent.putExtra("com.Dordatra.dirchihaja.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by both delete paths, the map's delete listener and the FileCheckTask callback in
     * deleteCacheFile.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Dordatra.dirchihaja.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dordatra.dirchihaja.extra.FROM_URI", key);
        intent.putExtra("com.Dordatra.dirchihaja.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Dordatra.dirchihaja.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dordatra.dirchihaja.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves as well as cancelled loads; the FILENAME extra is the only way to
     * tell them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Dordatra.dirchihaja.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dordatra.dirchihaja.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new CacheBinder that wraps this service.
        return new CacheBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The broadcast manager is obtained first, because the receiver registrations below need
        // it. NetworkChecker is set up before download can call isNetworkAvailable.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration; its id matches the one
        // in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map, then attaches broadcastListener, which the map made in
        // the constructor does not have.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(getCacheSize(), mapListener);
        currentMap.statusListener = broadcastListener;

        // Each filter adds CATEGORY_DEFAULT. Every sender adds that category, and an intent
        // matches a filter only if the filter lists all of the intent's categories.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Dordatra.dirchihaja.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Dordatra.dirchihaja.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Dordatra.dirchihaja.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Dordatra.dirchihaja.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Dordatra.dirchihaja.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver,
                        intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Dordatra.dirchihaja.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Dordatra.dirchihaja.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Dordatra.dirchihaja.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared so the first save request for any name is accepted.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Dordatra.dirchihaja.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Dordatra.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Dordatra.dirchihaja.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Dordatra.dirchihaja.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Cleared so the first load request for any name is accepted.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Dordatra.dirchihaja.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Dordatra.dirchihaja.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Dordatra.dirchihaja.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save starts, so the result of that save
        // is not received by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // At teardown, start saving unsaved changes
        saveIfChanged();
        // The map may still be held in the static registry, so its listeners are detached to keep
        // it from calling back into a destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action decides the work. The service is started with an intent that has an action,
        // because the string comparisons call equals on it directly.
        final String action = intent.getAction();
        if (action.equals("com.Dordatra.dirchihaja.AudioCache.action.START")) {
            // Nothing to do besides starting the service
        } else if (action.equals("com.Dordatra.dirchihaja.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if both are empty,
            // saveCache gets no usable name and does nothing.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when a
            // status change is newer than the last successful save.
            if (!intent.getBooleanExtra("com.Dordatra.dirchihaja.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges())
                saveCache(fileName);
        } else if (action.equals("com.Dordatra.dirchihaja.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // LOAD_CACHE replaces the contents through startLoader rather than merging through
            // loadCacheFile.
            startLoader(fileName);
        } else if (action.equals("com.Dordatra.dirchihaja.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.Dordatra.dirchihaja.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Dordatra.dirchihaja.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Dordatra.dirchihaja.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Dordatra.dirchihaja.extra.AUTOPLAY_INTENT");
            // The result of download is not reported to the caller of this intent; success or
            // failure reaches listeners only through the broadcasts.
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.Dordatra.dirchihaja.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FROM_URI");
            deleteCacheFile(key);
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are still waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    /**
     * Receiver for the download broadcasts of the file downloader, updating
     * the notification and the service's cache map
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // currentFile is true when the broadcast's cache file is the current one. Every branch
            // also accepts keys the current map already holds, so downloads started under an
            // earlier file name still update the map.
            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.Dordatra.dirchihaja.extra.AUDIO_CACHE_FILENAME");
            boolean currentFile = (fileName != null && fileName.equals(currentFileName));
            // A download has started. The key is added to the pending set here too, covering
            // downloads that began without a call to download, and the event is passed on as
            // AudioCache DOWNLOADING.
            if ("com.Dordatra.dirchihaja.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentFile ||
                        currentMap.hasItem(key))) {
                    String path = intent.getStringExtra("com.Dordatra.dirchihaja.extra.TO_PATH");
                    currentMap.setState(key, CacheItem.State.DOWNLOADING);
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.Dordatra.dirchihaja.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.Dordatra.dirchihaja.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.Dordatra.dirchihaja.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.Dordatra.dirchihaja.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || currentMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.Dordatra.dirchihaja.extra.TO_PATH");
                        // The item is flagged as downloaded before its state changes, so a
                        // listener reacting to DOWNLOADED sees the flag already set.
                        currentMap.setDownloaded(key, true);
                        currentMap.setState(key, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.Dordatra.dirchihaja.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Dordatra.dirchihaja.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is skipped silently, so a failed
                                    // autoplay does not stop the rest of the cleanup.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // active must be read before the key leaves the pending set; otherwise
                        // isPendingDownload would be false and the count would not go down.
                        boolean active = currentFile || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (active) {
                            // The count is clamped at zero. When the last download ends, pending
                            // changes are saved and stopForeground(true) removes the notification.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is also recorded in that file through
                    // AudioCacheUpdater. All extras of the original broadcast are copied, so
                    // AUTOPLAY and AUTOPLAY_INTENT reach the updater's SAVED result.
                    if (!currentFile) {
                        // Update the cache file the download belongs to
                        String path = intent.getStringExtra("com.Dordatra.dirchihaja.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent remoteIntent = new Intent(
                                    "com.Dordatra.dirchihaja.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                                remoteIntent.putExtras(intent.getExtras());
                            remoteIntent.putExtra(
                                    "com.Dordatra.dirchihaja.extra.AUDIO_CACHE_FILENAME", fileName);
                            remoteIntent.putExtra("com.Dordatra.dirchihaja.extra.KEY", key);
                            remoteIntent.putExtra("com.Dordatra.dirchihaja.extra.PATH", path);
                            // Started as a foreground service through ContextCompat, like the
                            // saver.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, remoteIntent);
                        }
                    }
                }
            }
            else if ("com.Dordatra.dirchihaja.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentFile ||
                        currentMap.hasItem(key))) {
                    long progressBytes =
                            intent.getLongExtra("com.Dordatra.dirchihaja.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.Dordatra.dirchihaja.extra.TOTAL_BYTES", 0L);
                    String shortName = intent.getStringExtra("com.Dordatra.dirchihaja.extra.TO_PATH");
                    // Only the last path segment is shown, found after '/' or else after '\\'. For
                    // example, "/x/cache/a1.mp3" shows "a1.mp3"; a path with neither separator is
                    // shown whole.
                    if (shortName != null) {
                        int lastPos = shortName.lastIndexOf('/');
                        if (lastPos < 0)
                            lastPos = shortName.lastIndexOf('\\');
                        if (lastPos >= 0)
                            shortName = shortName.substring(lastPos + 1);
                    } else shortName = "";
                    // Byte counts are cast to int for setProgress. Passing false gives a bar with
                    // a known total, and notify with the foreground id replaces the current
                    // notification.
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress(
                                    (int)totalBytes,
                                    (int)progressBytes,
                                    false)
                            .build();
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification);
                }
            }
            else if ("com.Dordatra.dirchihaja.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentFile ||
                        currentMap.hasItem(key))) {
                    // The state is set for any accepted key; the counter is lowered only for the
                    // current file or a pending key, which matches the downloads that raised it.
                    currentMap.setState(key, CacheItem.State.CANCELLED);
                    if (currentFile || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.Dordatra.dirchihaja.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentFile ||
                        currentMap.hasItem(key))) {
                    // The downloader's message is forwarded with the key when there is one;
                    // otherwise broadcastError sends a general error with an empty FILE.
                    currentMap.setState(key, CacheItem.State.ERROR);
                    String message = intent.getStringExtra("com.Dordatra.dirchihaja.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Dordatra.dirchihaja.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Dordatra.dirchihaja.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.Dordatra.dirchihaja.extra.FILE", key);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    // Same cleanup as for a cancel: the key leaves the pending set, and the last
                    // ended download saves and leaves the foreground.
                    if (currentFile || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for the results of the saver, starting a pending load when the
     * save operation completes
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Results are taken only for the file in savingFileName, so results of earlier,
            // replaced saves change nothing.
            if ("com.Dordatra.dirchihaja.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The time the save started is recorded, so a status change made while it ran
                    // still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    // After lastSaveTime is updated, the save is passed on as AudioCache SAVED for
                    // that file name.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Dordatra.dirchihaja.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Dordatra.dirchihaja.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // savingFileName is cleared before the pending load starts. The pending name
                    // is cleared here as well as inside startLoader.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.Dordatra.dirchihaja.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so hasUnsavedChanges stays true
                // and the next saveIfChanged tries again.
                String fileName = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.Dordatra.dirchihaja.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save leaves lastSaveTime unchanged as well, and reports only a general
                // error without the file name.
                String fileName = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for the results of the loader, making the loaded map current or
     * merging it into the current map
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Dordatra.dirchihaja.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A merge load looks up the map registered under the loaded name, hands the
                    // current map to its merge, makes it current, and registers it under
                    // currentFileName. The current file name then points at the merged map.
                    if (intent.getBooleanExtra("com.Dordatra.dirchihaja.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        if (fileName.length() > 0 &&
                                !fileName.equals(currentFileName)) {
                            AudioCacheMap map = getMap(fileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = broadcastListener;
                                    if (map != currentMap && currentMap != null)
                                        map.merge(currentMap);
                                    currentMap = map;
                                    registerMap(currentFileName, currentMap);
                                }
                                // The merged cache file is no longer needed
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileCheckTask task = new FileCheckTask(
                                            new FileCheckTask.DeleteCallback() {
                                                @Override
                                                public void onComplete(boolean success) {
                                                }
                                            });
                                    task.execute(path);
                                }
                                // The name is marked as not found and removed from the registry,
                                // so loadCacheFile will not load it again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                success = true;
                            }
                        }
                        // The stamped update time makes the merged contents count as unsaved; if
                        // no map was registered under the name, nothing is broadcast.
                        if (success) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // setCurrentFile finds the map registered under this name and hands it the
                        // previous map to merge, so items changed while loading are kept.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFileName))
                            pendingFileName = "";
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.Dordatra.dirchihaja.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FILENAME");
                // A cancelled load is reported only when it is the load in progress.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.Dordatra.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FILENAME");
                // A merge load that finds no file marks the name so loadCacheFile skips it from
                // then on; a normal load reports an error instead.
                if (intent.getBooleanExtra("com.Dordatra.dirchihaja.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, fileName);
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.Dordatra.dirchihaja.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors of merge loads are dropped silently; only the load in progress reports an
                // error.
                if (!intent.getBooleanExtra("com.Dordatra.dirchihaja.extra.MERGE_AND_DELETE", false)) {
                    String fileName = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FILENAME");
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for the results of the updater, passing them on to the users
     * of this service
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The updater has recorded a download in another cache file. Autoplay is triggered
            // from the extras copied in FileDownloaderReceiver, and DOWNLOADED is broadcast with
            // the updater's PATH whether or not the key was pending.
            if ("com.Dordatra.dirchihaja.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Dordatra.dirchihaja.extra.KEY");
                if (key != null && key.length() > 0) {
                    String localName = intent.getStringExtra("com.Dordatra.dirchihaja.extra.PATH");
                    if (intent.getBooleanExtra("com.Dordatra.dirchihaja.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.Dordatra.dirchihaja.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {
                            }
                    }
                    // Only a pending key lowers the count, matching the increase made when its
                    // download was queued.
                    boolean active = isPendingDownload(key);
                    if (active) { // Cleanup
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, localName);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, localName);
                    }
                }
            }
            else if ("com.Dordatra.dirchihaja.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only clears the pending key and, for the last download, saves
                // and leaves the foreground; no broadcast is sent.
                String key = intent.getStringExtra("com.Dordatra.dirchihaja.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean active = isPendingDownload(key);
                    if (active) { // Cleanup
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.Dordatra.dirchihaja.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update does the same cleanup as a cancelled one and sends no error
                // broadcast.
                String key = intent.getStringExtra("com.Dordatra.dirchihaja.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean active = isPendingDownload(key);
                    if (active) { // Cleanup
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
