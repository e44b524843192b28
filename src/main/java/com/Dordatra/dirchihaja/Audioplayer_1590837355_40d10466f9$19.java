/*
 * Failure path for a track-info request: removes dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.Dordatra.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1590837355_40d10466f9$19 implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }


    Audioplayer_1590837355_40d10466f9$19(AudioPlayer outer)
    {
        this.outer = outer;
    }

    final AudioPlayer outer;
}
