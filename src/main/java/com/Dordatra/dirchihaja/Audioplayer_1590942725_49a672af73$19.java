/*
 * Runnable that closes dialog 3 on the player and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.Dordatra.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1590942725_49a672af73$19 implements Runnable
{

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1590942725_49a672af73$19(AudioPlayer player)
    {
        this.player = player;
    }

    final AudioPlayer player;
}
