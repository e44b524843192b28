package com.Dordatra.dirchihaja;

/**
 * Fills the detail fields from the track info and opens dialog 2 after closing dialog 3.
 */
final class Audioplayer_1590826313_9322fc0c17$17 implements DetailCallback {
    final /* synthetic */ AudioPlayer this$0;
    
    final AudioItem val$item;
    
    Audioplayer_1590826313_9322fc0c17$17(AudioPlayer outer, AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.statusBarNotificationCancel();
        this.this$0.trackTitle = this.val$item.title;
        // With null track info the fields are set to empty strings rather than left holding a
        // previous track's values.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        // The comment is always cleared, since TrackInfo supplies none here.
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$item.path;
        this.this$0.refreshPlaylistPager();
        this.this$0.trackInfoReady = true;
        this.this$0.statusBarNotificationShow();
        this.this$0.showDialog(2);
    }
}
