package com.Dordatra.dirchihaja;

/**
 * Opens the detail dialog with only the title and path, all other fields empty.
 */
final class Audioplayer_1590826313_9322fc0c17$18 implements Runnable {
    final /* synthetic */ Audioplayer_1590826313_9322fc0c17 this$0;
    
    final AudioItem val$item;
    
    Audioplayer_1590826313_9322fc0c17$18(Audioplayer_1590826313_9322fc0c17 outer, AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1590826313_9322fc0c17.access$5300(this.this$0);
        // Called here before the fields are filled, whereas the callback with track info calls it
        // after detailsRequested is set.
        Audioplayer_1590826313_9322fc0c17.access$5500(this.this$0);
        this.this$0.detailTitle = this.val$item.title;
        String format;
        this.this$0.detailArtist = format = "";
        this.this$0.detailAlbum = format;
        this.this$0.detailGenre = format;
        this.this$0.detailComment = format;
        this.this$0.detailPath = this.val$item.path;
        Audioplayer_1590826313_9322fc0c17.access$5100(this.this$0);
        this.this$0.detailsRequested = true;
        this.this$0.showDialog(2);
    }
}
