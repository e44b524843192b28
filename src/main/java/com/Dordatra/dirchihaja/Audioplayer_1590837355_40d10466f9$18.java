package com.Dordatra.dirchihaja;

/**
 * Shows the info dialog with only the item's own title and path, leaving the detail fields
 * blank.
 */
final class Audioplayer_1590837355_40d10466f9$18 implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.statusBarNotificationCancel();
        outer.statusBarNotificationShow();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        outer.refreshPlaylistPager();
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }


    Audioplayer_1590837355_40d10466f9$18(AudioPlayer outer,
              AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final AudioPlayer outer;
    final AudioItem item;

}
