/*
 * Copies fetched track details for one item into the player's track fields, then refreshes the
 * pager, marks the info ready and shows the notification and a dialog.
 */
package com.Dordatra.dirchihaja;

final class Audioplayer_1590826313_9322fc0c17$17 implements DetailCallback {
    final AudioPlayer player;
    
    final AudioItem item;
    
    Audioplayer_1590826313_9322fc0c17$17(AudioPlayer player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.statusBarNotificationCancel();
        this.player.trackTitle = this.item.title;
        // A null result still completes the update, with empty artist, album and genre.
        if (trackInfo != null) {
            this.player.trackArtist = trackInfo.artist;
            this.player.trackAlbum = trackInfo.album;
            this.player.trackGenre = trackInfo.genre;
        } else {
            this.player.trackArtist = "";
            this.player.trackAlbum = "";
            this.player.trackGenre = "";
        }
        this.player.trackComment = "";
        this.player.trackPath = this.item.path;
        this.player.refreshPlaylistPager();
        // Set before statusBarNotificationShow runs, so the notification is shown only after every
        // track field is filled.
        this.player.trackInfoReady = true;
        this.player.statusBarNotificationShow();
        this.player.showDialog(2);
    }
}
