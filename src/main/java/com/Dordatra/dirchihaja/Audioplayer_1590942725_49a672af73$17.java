package com.Dordatra.dirchihaja;

/**
 * Fills the detail fields for the captured item and shows dialog 2 once dialog 3 has been removed.
 */
final class Audioplayer_1590942725_49a672af73$17 implements DetailCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.statusBarNotificationCancel();
        this$0.trackTitle = val$item.title;
        // Without track info, artist, album and year are set to empty strings so the dialog never
        // shows values left from an earlier item.
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackPath = val$item.path;
        this$0.refreshPlaylistPager();
        // Set before showDialog, so dialog setup sees the details as ready.
        this$0.trackInfoReady = true;
        this$0.statusBarNotificationShow();
        this$0.showDialog(2);
    }

    Audioplayer_1590942725_49a672af73$17(AudioPlayer audioplayer_1590942725_49a672af73, AudioItem audioitem)
    {
        this$0 = audioplayer_1590942725_49a672af73;
        val$item = audioitem;
    }

    final AudioPlayer this$0;
    final AudioItem val$item;
}
