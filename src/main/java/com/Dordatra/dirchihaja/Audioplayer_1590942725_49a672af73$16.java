/*
 * Callback for one AudioLoader load that passes the loaded playlist, with the item it was
 * requested for, to player.loaded.
 */
package com.Dordatra.dirchihaja;

final class Audioplayer_1590942725_49a672af73$16 implements AudioLoader.LoadCallback
{
    final AudioItem item;

    @Override
    public final void onLoaded(LoadedPlaylist playlist)
    {
        player.loaded(item, playlist);
    }

    @Override
    public final void onError(String source, int errorCode)
    {
        // Only codes -3 and -1 record the source in loadErrorMessage; any other code is ignored.
        if (errorCode == -3 || errorCode == -1)
            player.loadErrorMessage = source;
    }


    Audioplayer_1590942725_49a672af73$16(AudioPlayer player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    final AudioPlayer player;
}
