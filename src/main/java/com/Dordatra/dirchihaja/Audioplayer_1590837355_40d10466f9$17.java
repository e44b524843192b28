package com.Dordatra.dirchihaja;

final class Audioplayer_1590837355_40d10466f9$17 implements DetailCallback
{
    /**
     * Replaces dialog 3 with info dialog 2, filling the fields from the item and from track
     * details when they exist.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        outer.removeDialog(3);
        Audioplayer_1590837355_40d10466f9.access$5300(outer);
        outer.infoTitle = item.title;

        if (info != null)
        {   // got details
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        }
        else
        {   // unable to get details
            // Empty strings rather than null, so the dialog shows blank fields for missing
            // details.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }

        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1590837355_40d10466f9.access$5100(outer);
        // Set before the dialog is shown so the info dialog is marked as open before it appears.
        outer.infoDialogShown = true;
        Audioplayer_1590837355_40d10466f9.access$5500(outer);
        outer.showDialog(2);
    }


    Audioplayer_1590837355_40d10466f9$17(Audioplayer_1590837355_40d10466f9 outer,
              AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }

    final Audioplayer_1590837355_40d10466f9 outer;
    final AudioItem item;

}
