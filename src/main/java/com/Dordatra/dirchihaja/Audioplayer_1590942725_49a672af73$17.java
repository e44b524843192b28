package com.Dordatra.dirchihaja;

/**
 * Fills the detail fields for the captured item and shows dialog 2 once dialog 3 has been removed.
 */
final class Audioplayer_1590942725_49a672af73$17 implements DetailCallback
{

    @Override
    public final void onDetails(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1590942725_49a672af73.access$5300(this$0);
        this$0.detailTitle = val$item.title;
        // Without track info, artist, album and year are set to empty strings so the dialog never
        // shows values left from an earlier item.
        if (trackinfo != null)
        {
            this$0.detailArtist = trackinfo.artist;
            this$0.detailAlbum = trackinfo.album;
            this$0.detailYear = trackinfo.year;
        } else
        {
            this$0.detailArtist = "";
            this$0.detailAlbum = "";
            this$0.detailYear = "";
        }
        this$0.detailComment = "";
        this$0.detailUrl = val$item.url;
        Audioplayer_1590942725_49a672af73.access$5100(this$0);
        // Set before showDialog, so dialog setup sees the details as ready.
        this$0.detailsReady = true;
        Audioplayer_1590942725_49a672af73.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1590942725_49a672af73$17(Audioplayer_1590942725_49a672af73 audioplayer_1590942725_49a672af73, AudioItem audioitem)
    {
        this$0 = audioplayer_1590942725_49a672af73;
        val$item = audioitem;
    }

    final Audioplayer_1590942725_49a672af73 this$0;
    final AudioItem val$item;
}
