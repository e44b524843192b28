package com.Dordatra.dirchihaja;

/**
 * Shows the same details dialog with only the title and URL, for when no track info is available.
 */
final class Audioplayer_1590942725_49a672af73$18 implements Runnable
{

    @Override
    public final void run()
    {
        // The order matches the callback in $17, except access$5500 runs before the fields are
        // set.
        this$0.removeDialog(3);
        this$0.statusBarNotificationCancel();
        this$0.statusBarNotificationShow();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackPath = val$item.path;
        this$0.refreshPlaylistPager();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    Audioplayer_1590942725_49a672af73$18(AudioPlayer audioplayer_1590942725_49a672af73, AudioItem audioitem)
    {
        this$0 = audioplayer_1590942725_49a672af73;
        val$item = audioitem;
    }

    final AudioPlayer this$0;
    final AudioItem val$item;
}
