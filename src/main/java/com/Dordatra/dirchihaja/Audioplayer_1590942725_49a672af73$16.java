package com.Dordatra.dirchihaja;

/**
 * Load callback that hands the loaded playlist to the outer player together with the item captured
 * when the callback was created.
 */
final class Audioplayer_1590942725_49a672af73$16 implements PlaylistLoader.LoadCallback
{
    final AudioItem val$item;

    @Override
    public final void onLoaded(LoadedPlaylist llightrecordingobject)
    {
        Audioplayer_1590942725_49a672af73.access$3300(this$0, val$item, llightrecordingobject);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 record the message as the load error; every other code is
        // ignored.
        if (i == -3 || i == -1)
            this$0.loadErrorMessage = s;
    }


    Audioplayer_1590942725_49a672af73$16(Audioplayer_1590942725_49a672af73 audioplayer_1590942725_49a672af73, AudioItem audioitem)
    {
        this$0 = audioplayer_1590942725_49a672af73;
        val$item = audioitem;
    }

    final Audioplayer_1590942725_49a672af73 this$0;
}
