/*
 * Removes a player dialog and shows a long toast with the unable_to_get_track_info string.
 */
package com.Dordatra.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1590826313_9322fc0c17$19 implements Runnable {
    final AudioPlayer player;
    
    Audioplayer_1590826313_9322fc0c17$19(AudioPlayer player) {
        this.player = player;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
