package com.Dordatra.dirchihaja;

/**
 * Fills the detail fields for the captured item and shows dialog 2 once dialog 3 has been removed.
 */
final class Audioplayer_1590942725_49a672af73$17 implements DetailCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        player.removeDialog(3);
        player.statusBarNotificationCancel();
        player.trackTitle = item.title;
        // Without track info, artist, album and genre are set to empty strings so the dialog never
        // shows values left from an earlier item.
        if (trackInfo != null)
        {
            player.trackArtist = trackInfo.artist;
            player.trackAlbum = trackInfo.album;
            player.trackGenre = trackInfo.genre;
        } else
        {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }
        player.trackComment = "";
        player.trackPath = item.path;
        player.refreshPlaylistPager();
        // Set before showDialog, so dialog setup sees the details as ready.
        player.trackInfoReady = true;
        player.statusBarNotificationShow();
        player.showDialog(2);
    }

    Audioplayer_1590942725_49a672af73$17(AudioPlayer player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    final AudioPlayer player;
    final AudioItem item;
}
