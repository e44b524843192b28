/*
 * On track-info failure, dismisses dialog 3 and shows a long toast; none of the player's track
 * fields change.
 */
package com.Dordatra.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1590833961_3aca25bd7b$19 implements Runnable {

	Audioplayer_1590833961_3aca25bd7b$19(AudioPlayer owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {

		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}

	private final AudioPlayer owner;

}
