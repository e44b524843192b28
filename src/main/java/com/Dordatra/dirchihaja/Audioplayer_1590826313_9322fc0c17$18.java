package com.Dordatra.dirchihaja;

/**
 * Opens the detail dialog with only the title and path, all other fields empty.
 */
final class Audioplayer_1590826313_9322fc0c17$18 implements Runnable {
    final AudioPlayer player;
    
    final AudioItem item;
    
    Audioplayer_1590826313_9322fc0c17$18(AudioPlayer player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.statusBarNotificationCancel();
        // Called here before the fields are filled, whereas the callback with track info calls it
        // after trackInfoReady is set.
        this.player.statusBarNotificationShow();
        this.player.trackTitle = this.item.title;
        this.player.trackArtist = "";
        this.player.trackAlbum = "";
        this.player.trackGenre = "";
        this.player.trackComment = "";
        this.player.trackPath = this.item.path;
        this.player.refreshPlaylistPager();
        this.player.trackInfoReady = true;
        this.player.showDialog(2);
    }
}
