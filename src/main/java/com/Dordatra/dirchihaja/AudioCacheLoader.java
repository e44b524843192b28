/*
 * Builds a fresh AudioCacheMap for each request, fills it from the app-private file, and hands it
 * to AudioCacheService only when the read succeeds. The map gets no delete listener, and its size
 * limit comes from AudioCacheService.getCacheSize().
 */
package com.Dordatra.dirchihaja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new cache map and registers it under that name, reporting
 * LOADED, FILE_NOT_FOUND or ERROR by local broadcast, with MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FILENAME");
        // Starts as LOADED and changes only in a catch block.
        String result = "LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            map.readFrom(openFileInput(fileName));
            // Runs only after readFrom returns, so a failed read never replaces the map already
            // held under this name.
            AudioCacheService.registerMap(fileName, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.Dordatra.dirchihaja.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Dordatra.dirchihaja.extra.FILENAME", fileName);
        broadcast.putExtra("com.Dordatra.dirchihaja.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.Dordatra.dirchihaja.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
