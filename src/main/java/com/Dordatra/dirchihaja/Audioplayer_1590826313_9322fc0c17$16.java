package com.Dordatra.dirchihaja;

/**
 * Load callback for one item; a successful load is passed to the outer activity together with that
 * item.
 */
final class Audioplayer_1590826313_9322fc0c17$16 implements AudioLoader.LoadCallback {
    final /* synthetic */ AudioPlayer this$0;
    
    final AudioItem val$item;
    
    Audioplayer_1590826313_9322fc0c17$16(AudioPlayer outer, AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }
    
    @Override
    public final void onLoaded(LoadedPlaylist playlist) {
        this.this$0.loaded(this.val$item, playlist);
    }
    
    @Override
    public final void onError(String format, int errCode) {
        // Only error codes -3 and -1 keep the message; every other code is dropped silently.
        if (errCode == -3 || errCode == -1) {
            this.this$0.loadErrorMessage = format;
        }
    }
}
