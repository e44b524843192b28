/*
 * Runs HTTP downloads as a started service, each request on its own pooled thread, tracked by
 * source URI. A worker streams the body to the target file and broadcasts progress after each
 * read. A main-thread step then drops its entry and stops the service once no download is left.
 * CANCEL sets the entry's flag and disconnects off the main thread, so a waiting read fails, and
 * the worker deletes the partial file. A new request for a URI that is already running replaces
 * the map entry, and the older worker's remove leaves the newer entry in place.
 */
package com.Dordatra.dirchihaja;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP on worker threads, refusing the
 * UNACCEPTABLE_MIME_TYPES. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR by
 * local broadcast, each with the request's extras. Action CANCEL stops the download of FROM_URI
 * at once.
 */
public class FileDownloader extends Service {

    /** A running download; a cancel sets its flag and drops its connection. */
    private static final class Download {
        /**
         * Written by the main thread on cancel, read by the worker after each buffer.
         */
        volatile boolean cancelled;
        /**
         * Stays null until the worker has opened the connection; a cancel before that relies on
         * the flag alone.
         */
        volatile HttpURLConnection connection;
    }

    /**
     * Cached pool: each download gets a thread, and the disconnect tasks share it.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by source URI and holds the newest Download for each; changed only on the main thread.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String uri = intent.getStringExtra("com.Dordatra.dirchihaja.extra.FROM_URI");
        if ("com.Dordatra.dirchihaja.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = (uri != null) ? downloads.get(uri) : null;
            if (download != null) {
                download.cancelled = true;
                // Dropping the connection ends a read that waits for data; off the main thread,
                // as that can block.
                final HttpURLConnection connection = download.connection;
                if (connection != null)
                    executor.execute(new Runnable() {
                        @Override public void run() {
                            connection.disconnect();
                        }
                    });
            }
        } else if (uri != null) {
            final Download download = new Download();
            // Replaces any earlier entry for the same URI.
            downloads.put(uri, download);
            executor.execute(new Runnable() {
                @Override public void run() {
                    download(intent, uri, download);
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            // The two-argument remove deletes only this Download, so a newer
                            // request for the same URI stays listed.
                            downloads.remove(uri, download);
                            if (downloads.isEmpty())
                                stopSelf();
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    private void download(Intent request, String uri, Download download) {
        String path = request.getStringExtra("com.Dordatra.dirchihaja.extra.TO_PATH");
        broadcast("DOWNLOADING", request);
        try {
            download.connection = (HttpURLConnection) new URL(uri).openConnection();
            // Catches a cancel that arrived while connection was still null.
            if (download.cancelled) throw new IOException("cancelled");
            String accept = request.getStringExtra("com.Dordatra.dirchihaja.extra.ACCEPT_HEADER");
            if (accept != null)
                download.connection.setRequestProperty("Accept", accept);
            // This call sends the request, so the Accept header has to be set before it.
            int code = download.connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, "HTTP " + code + " from " + uri);
                return;
            }
            String type = download.connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    "com.Dordatra.dirchihaja.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String refused : unacceptable) {
                    // Prefix match, so a refused "text/" also rejects "text/html; charset=utf-8".
                    if (type.startsWith(refused)) {
                        broadcastError(request, "Refused " + type + " from " + uri);
                        return;
                    }
                }
            }
            // -1 when the server sends no length, and it is passed on as TOTAL_BYTES unchanged.
            long total = download.connection.getContentLength();
            long done = 0;
            try (InputStream in = download.connection.getInputStream();
                 OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[8192];
                // Stops at end of stream or when the flag is seen after a read.
                for (int n; (n = in.read(buffer)) > 0 && !download.cancelled; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // One broadcast per read; a 20000-byte body read in full 8192-byte chunks
                    // reports 8192, 16384 and then 20000.
                    Intent progress = resultIntent("PROGRESS", request);
                    progress.putExtra("com.Dordatra.dirchihaja.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.Dordatra.dirchihaja.extra.TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            // A cancel that ended the loop between reads goes to the catch too, so it is reported
            // as CANCELLED, not DOWNLOADED.
            if (download.cancelled) throw new IOException("cancelled");
            broadcast("DOWNLOADED", request);
        } catch (IOException e) {
            // A disconnect from CANCEL makes the read throw with the flag set, so the partial file
            // is deleted and CANCELLED sent in place of ERROR.
            if (download.cancelled) {
                new File(path).delete();
                broadcast("CANCELLED", request);
            } else broadcastError(request, e.toString());
        } finally {
            if (download.connection != null)
                download.connection.disconnect();
        }
    }

    private Intent resultIntent(String name, Intent request) {
        Intent intent = new Intent("com.Dordatra.dirchihaja.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so listeners can match a result by FROM_URI or TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String name, Intent request) {
        broadcastManager.sendBroadcast(resultIntent(name, request));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = resultIntent("ERROR", request);
        intent.putExtra("com.Dordatra.dirchihaja.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding; clients drive the service only through startService intents.
        return null;
    }
}
