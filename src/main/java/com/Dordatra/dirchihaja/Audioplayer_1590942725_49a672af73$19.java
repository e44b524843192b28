package com.Dordatra.dirchihaja;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audioplayer_1590942725_49a672af73$19 implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1590942725_49a672af73$19(AudioPlayer audioplayer_1590942725_49a672af73)
    {
        this$0 = audioplayer_1590942725_49a672af73;
    }

    final AudioPlayer this$0;
}
