/*
 * Saves the in-memory cache map for one file name to app-private storage and reports the result.
 * The map is looked up in AudioCacheService's registry, so a save finds nothing unless a loader or
 * updater put the map there first. The service runs in the foreground while it works.
 */
package com.Dordatra.dirchihaja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app file of that name, reporting SAVED
 * or ERROR by local broadcast.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String fileName = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FILENAME");
        // Null when no map is registered under this name; then nothing is written and ERROR is
        // broadcast.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        boolean saved = false;
        if (map != null) {
            try {
                // MODE_PRIVATE replaces any earlier content of the file, and writeTo closes the
                // stream when it is done.
                map.writeTo(openFileOutput(fileName, MODE_PRIVATE));
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only the file name is echoed, while the updater copies every request extra.
        Intent result = new Intent(saved ? "com.Dordatra.dirchihaja.AudioCacheSaver.broadcast.SAVED"
                : "com.Dordatra.dirchihaja.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.Dordatra.dirchihaja.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
