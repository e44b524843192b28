package com.Dordatra.dirchihaja;

/**
 * Shows the info dialog with only the item's own title and description, leaving the detail fields
 * blank.
 */
final class Audioplayer_1590837355_40d10466f9$18 implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1590837355_40d10466f9.access$5300(outer);
        Audioplayer_1590837355_40d10466f9.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1590837355_40d10466f9.access$5100(outer);
        outer.infoDialogShown = true;
        outer.showDialog(2);
    }


    Audioplayer_1590837355_40d10466f9$18(Audioplayer_1590837355_40d10466f9 outer,
              AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }

    final Audioplayer_1590837355_40d10466f9 outer;
    final AudioItem item;

}
