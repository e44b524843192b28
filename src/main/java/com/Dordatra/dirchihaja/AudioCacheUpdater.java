package com.Dordatra.dirchihaja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file named AUDIO_CACHE_FILENAME and
 * saves that file, reporting SAVED (with the request's extras) or ERROR by local broadcast.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored, with no broadcast.
        if (!"com.Dordatra.dirchihaja.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
                intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.Dordatra.dirchihaja.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Dordatra.dirchihaja.extra.KEY");
        String path = intent.getStringExtra("com.Dordatra.dirchihaja.extra.PATH");
        boolean saved = false;
        try {
            // The file's map when it is in memory, so that a later save of it keeps this change
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                // This map is read just for this change and is not registered afterwards. It has
                // no delete listener, so an eviction here deletes the file unreported.
                map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                try {
                    map.readFrom(openFileInput(fileName));
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            // Only the file name is kept; getPath rebuilds the path under the cache's audio
            // folder.
            map.setLocalName(key, new File(path).getName());
            // May evict the oldest downloaded file.
            map.setDownloaded(key, true);
            map.writeTo(openFileOutput(fileName, MODE_PRIVATE));
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(saved ? "com.Dordatra.dirchihaja.AudioCacheUpdater.broadcast.SAVED"
                : "com.Dordatra.dirchihaja.AudioCacheUpdater.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras come back, so receivers get KEY and PATH.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
