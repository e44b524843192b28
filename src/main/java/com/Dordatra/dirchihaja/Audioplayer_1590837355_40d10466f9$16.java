package com.Dordatra.dirchihaja;

/**
 * Passes a loaded playlist and its item back to the outer activity, and records which file failed.
 */
final class Audioplayer_1590837355_40d10466f9$16 implements PlaylistLoader.LoadCallback
{
    @Override
    public final void onLoaded(final LoadedPlaylist playlist)
    {
        Audioplayer_1590837355_40d10466f9.access$3300(outer, item, playlist);
    }


    @Override
    public final void onStatus(final String filename, final int status)
    {

        // These two codes mark the filename as failed; any other status code is ignored.
        if (status == -3 || status == -1)
        {
            outer.failedFilename = filename;
        }
    }

    final Audioplayer_1590837355_40d10466f9 outer;
    final AudioItem item;


    Audioplayer_1590837355_40d10466f9$16(Audioplayer_1590837355_40d10466f9 outer,
              AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }
}
