/*
 * Load callback that holds the player and the item being loaded: a successful load hands both to
 * the player's loaded, and an error stores the filename only for status -3 or -1.
 */
package com.Dordatra.dirchihaja;

final class Audioplayer_1590837355_40d10466f9$16 implements AudioLoader.LoadCallback
{
    @Override
    public final void onLoaded(final LoadedPlaylist playlist)
    {
        outer.loaded(item, playlist);
    }


    @Override
    public final void onError(final String filename, final int status)
    {

        if (status == -3 || status == -1)
        {
            outer.loadErrorMessage = filename;
        }
    }

    final AudioPlayer outer;
    final AudioItem item;


    Audioplayer_1590837355_40d10466f9$16(AudioPlayer outer,
              AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
