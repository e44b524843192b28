package com.Dordatra.dirchihaja;

/**
 * Load callback that hands the loaded playlist to the outer player together with the item captured
 * when the callback was created.
 */
final class Audioplayer_1590942725_49a672af73$16 implements AudioLoader.LoadCallback
{
    final AudioItem val$item;

    @Override
    public final void onLoaded(LoadedPlaylist llightrecordingobject)
    {
        this$0.loaded(val$item, llightrecordingobject);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 record the message as the load error; every other code is
        // ignored.
        if (i == -3 || i == -1)
            this$0.loadErrorMessage = s;
    }


    Audioplayer_1590942725_49a672af73$16(AudioPlayer audioplayer_1590942725_49a672af73, AudioItem audioitem)
    {
        this$0 = audioplayer_1590942725_49a672af73;
        val$item = audioitem;
    }

    final AudioPlayer this$0;
}
