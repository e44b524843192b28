package com.Dordatra.dirchihaja;

/**
 * Fills the detail fields from the track info and opens dialog 2 after closing dialog 3.
 */
final class Audioplayer_1590826313_9322fc0c17$17 implements DetailCallback {
    final /* synthetic */ Audioplayer_1590826313_9322fc0c17 this$0;
    
    final AudioItem val$item;
    
    Audioplayer_1590826313_9322fc0c17$17(Audioplayer_1590826313_9322fc0c17 outer, AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }
    
    @Override
    public final void onDetails(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1590826313_9322fc0c17.access$5300(this.this$0);
        this.this$0.detailTitle = this.val$item.title;
        // With null track info the fields are set to empty strings rather than left holding a
        // previous track's values.
        if (trackInfo != null) {
            this.this$0.detailArtist = trackInfo.artist;
            this.this$0.detailAlbum = trackInfo.album;
            this.this$0.detailGenre = trackInfo.genre;
        } else {
            this.this$0.detailArtist = "";
            this.this$0.detailAlbum = "";
            this.this$0.detailGenre = "";
        }
        // The comment is always cleared, since TrackInfo supplies none here.
        this.this$0.detailComment = "";
        this.this$0.detailPath = this.val$item.path;
        Audioplayer_1590826313_9322fc0c17.access$5100(this.this$0);
        this.this$0.detailsRequested = true;
        Audioplayer_1590826313_9322fc0c17.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
