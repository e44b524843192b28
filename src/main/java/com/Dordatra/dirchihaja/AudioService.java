/*
 * Plays one stream at a time as a started service that cannot be bound. PLAY releases any current
 * player, then prepares a new one asynchronously and starts it from the prepared callback. STOP
 * releases the player and stops the service. The static playlist is set by both PlaylistManager
 * hooks.
 */
package com.Dordatra.dirchihaja;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the data URI of an ACTION_PLAY intent with MediaPlayer; ACTION_STOP stops it. Keeps the
 * playlist that PlaylistManager last loaded or expanded.
 */
public class AudioService extends Service {

	static final String ACTION_PLAY = "com.Dordatra.dirchihaja.AudioService.action.PLAY";

	static final String ACTION_STOP = "com.Dordatra.dirchihaja.AudioService.action.STOP";

	/**
	 * Volatile, because the hooks may be called from threads other than the one that reads it.
	 */
	private static volatile Playlist playlist;

	private MediaPlayer mediaPlayer;

	static void onPlaylistLoaded(Playlist p) {
		playlist = p;
	}

	// an expanded playlist replaces the one it was expanded from
	static void onPlaylistExpanded(Playlist p) {
		playlist = p;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			// Releasing first keeps a single MediaPlayer, so an earlier track is cut off rather
			// than mixed in.
			stopPlayback();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			try {
				mediaPlayer.setDataSource(intent.getDataString());
				// Returns at once, so the main thread isn't blocked; playback begins in
				// onPrepared.
				mediaPlayer.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
				// Drops the player whose data source failed.
				stopPlayback();
			}
		} else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
			stopPlayback();
			stopSelf();
		}
		// The service is not recreated after its process is killed, though the null checks above
		// still handle a null intent.
		return START_NOT_STICKY;
	}

	private void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onDestroy() {
		stopPlayback();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
