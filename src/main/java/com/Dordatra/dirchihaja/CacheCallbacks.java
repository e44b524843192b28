package com.Dordatra.dirchihaja;

/**
 * What the player calls on the bound AudioCacheService.
 */
public interface CacheCallbacks {
    /**
     * Names the cache file that later calls work on; keys are track paths.
     */
    void selectFile(String fileName);

    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteCacheFile(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);
}
