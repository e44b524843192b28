package com.Dordatra.dirchihaja;

/**
 * Opens the detail dialog with only the title and path, all other fields empty.
 */
final class Audioplayer_1590826313_9322fc0c17$18 implements Runnable {
    final /* synthetic */ AudioPlayer this$0;
    
    final AudioItem val$item;
    
    Audioplayer_1590826313_9322fc0c17$18(AudioPlayer outer, AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.statusBarNotificationCancel();
        // Called here before the fields are filled, whereas the callback with track info calls it
        // after detailsRequested is set.
        this.this$0.statusBarNotificationShow();
        this.this$0.trackTitle = this.val$item.title;
        String format;
        this.this$0.trackArtist = format = "";
        this.this$0.trackAlbum = format;
        this.this$0.trackGenre = format;
        this.this$0.trackComment = format;
        this.this$0.trackPath = this.val$item.path;
        this.this$0.refreshPlaylistPager();
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
