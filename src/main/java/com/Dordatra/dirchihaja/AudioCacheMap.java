package com.Dordatra.dirchihaja;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The items of one cache file, by key (the source they are downloaded from). Every state change
 * is told to the status listener; over maxFiles downloaded files, the oldest is deleted and told
 * to the delete listener.
 */
public class AudioCacheMap {

    /** A map that stands for none */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of each eviction of the oldest downloaded file, with whether its file was deleted.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxFiles;
    private HashMap<String, CacheItem> items = new HashMap<>();

    /**
     * maxFiles is the most downloaded files kept; with 0, as in EMPTY, any download evicts one. A
     * null deleteListener leaves evictions unreported.
     */
    public AudioCacheMap(int maxFiles, DeleteListener deleteListener) {
        this.maxFiles = maxFiles;
        this.deleteListener = deleteListener;
    }

    /** The folder of the downloaded files, in the app's cache folder */
    String getDirectory() {
        // Needs NetworkChecker.context set before the first call.
        return new File(NetworkChecker.context.getCacheDir(), "audio").getPath();
    }

    /** A file name for the key: its hash, then the last part of its path */
    String generateLocalName(String key) {
        String name = key.replaceFirst("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format("%08x_%s", key.hashCode(), name);
    }

    /**
     * Callers hold the lock. A new item takes the key as its source.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.source = key;
            items.put(key, item);
        }
        return item;
    }

    synchronized void setLocalName(String key, String localName) {
        itemFor(key).localName = localName;
    }

    /** @return the local file's path, or "" for no item */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An item with no local name yet gives the folder's own path.
        return (item != null) ? new File(getDirectory(), item.localName).getPath() : "";
    }

    synchronized String getSource(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.source : "";
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key gives a fresh item, so changes to it never reach the map.
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    void setState(String key, CacheItem.State state) {
        synchronized (this) {
            itemFor(key).state = state;
        }
        // The listener runs after the lock is released, so it never holds this map while it works.
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    void setState(String key, int position, CacheItem.State state) {
        synchronized (this) {
            itemFor(key).position = position;
        }
        setState(key, state);
    }

    synchronized void setInt(String key, int value) {
        itemFor(key).value = value;
    }

    /**
     * Marking not-downloaded also resets the time. At most one file is evicted per call, and the
     * delete runs outside the lock.
     */
    void setDownloaded(String key, boolean downloaded) {
        CacheItem oldest = null;
        int count = 0;
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.downloaded = downloaded;
            item.downloadedTime = System.currentTimeMillis();
            for (CacheItem each : items.values()) {
                if (each.downloaded) {
                    count++;
                    if (oldest == null || each.downloadedTime < oldest.downloadedTime)
                        oldest = each;
                }
            }
        }
        if (count > maxFiles) {
            String path = getPath(oldest.source);
            boolean success = new File(path).delete();
            // Only a deleted file clears the flag. A failed one stays the oldest and is tried
            // again on the next call.
            if (success) oldest.downloaded = false;
            if (deleteListener != null)
                deleteListener.onDeleteResult(oldest.source, path, success);
        }
    }

    /** Adds the other map's items that this one lacks or hasn't downloaded */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // Copied under the other map's lock alone, so the two locks are never held together.
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // Items downloaded here are kept. The CacheItem objects are shared with the other
                // map, not copied.
                if (item == null || (!item.downloaded && entry.getValue().downloaded))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the items to the stream, and closes it */
    synchronized void writeTo(OutputStream stream) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(stream)) {
            out.writeObject(items);
        }
    }

    /** Reads the items from the stream, and closes it */
    @SuppressWarnings("unchecked")
    synchronized void readFrom(InputStream stream) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(stream)) {
            // On any failure the old items stay.
            items = (HashMap<String, CacheItem>) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            // Wrapped so callers handle one exception type.
            throw new IOException(e);
        }
    }
}
