/*
 * Relays an audio load result to the player: a playlist goes to loaded with the item, and some
 * errors store their source as loadErrorMessage.
 */
package com.Dordatra.dirchihaja;

final class Audioplayer_1590826313_9322fc0c17$16 implements AudioLoader.LoadCallback {
    final AudioPlayer player;
    
    final AudioItem item;
    
    Audioplayer_1590826313_9322fc0c17$16(AudioPlayer player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(LoadedPlaylist playlist) {
        this.player.loaded(this.item, playlist);
    }
    
    @Override
    public final void onError(String source, int errCode) {
        // Any other error code leaves the player unchanged.
        if (errCode == -3 || errCode == -1) {
            this.player.loadErrorMessage = source;
        }
    }
}
