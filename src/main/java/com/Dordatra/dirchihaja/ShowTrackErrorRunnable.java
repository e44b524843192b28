/*
 * Dismisses one of the player's dialogs and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.Dordatra.dirchihaja;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable {

	final AudioPlayer player;

	ShowTrackErrorRunnable(AudioPlayer player) {
		super();
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info,
		        Toast.LENGTH_LONG).show();
	}
}
