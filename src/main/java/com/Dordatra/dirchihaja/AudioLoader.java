package com.Dordatra.dirchihaja;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

/**
 * Loads a track on a worker thread: a playlist-type (M3U) track becomes the entries it lists, any
 * other track a one-entry LoadedPlaylist. The result reaches the callback on the UI thread.
 */
final class AudioLoader {

	/**
	 * The track type of an M3U playlist.
	 */
	static final String PLAYLIST_TYPE = "audio/x-mpegurl";

	/**
	 * Both run on the UI thread. onError comes first, and onLoaded always follows, even after an
	 * error, with whatever entries were read.
	 */
	interface LoadCallback {

		void onLoaded(LoadedPlaylist p);

		// -1: the source could not be read; -3: the playlist has no entries
		void onError(String source, int errorCode);
	}

	/**
	 * Results are posted to the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	void load(final String source, final String type, final LoadCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final LoadedPlaylist p = new LoadedPlaylist();
				int error = 0;
				if (PLAYLIST_TYPE.equals(type)) {
					try {
						readPlaylist(source, p.entries);
						if (p.entries.isEmpty()) {
							error = -3;
						}
					} catch (IOException e) {
						error = -1;
					}
				} else {
					// Any other type is passed on as its only entry.
					p.entries.add(source);
				}
				final int errorCode = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (errorCode != 0) {
							callback.onError(source, errorCode);
						}
						callback.onLoaded(p);
					}
				});
			}
		}).start();
	}

	// adds each entry of the M3U file at source, resolved against it
	private static void readPlaylist(String source, List<String> entries) throws IOException {
		// A source without "://" is a file path: "/music/a.m3u" becomes file:/music/a.m3u, and its
		// entry "b.mp3" resolves to file:/music/b.mp3.
		URL base = source.contains("://") ? new URL(source) : new File(source).toURI().toURL();
		BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(),
		        "UTF-8"));
		try {
			for (String line; (line = reader.readLine()) != null;) {
				line = line.trim();
				// Blank lines, comments and M3U directives are skipped.
				if (line.length() > 0 && !line.startsWith("#")) {
					entries.add(new URL(base, line).toString());
				}
			}
		} finally {
			reader.close();
		}
	}
}
