package com.Dordatra.dirchihaja;

/**
 * Shows the same details dialog with only the title and URL, for when no track info is available.
 */
final class Audioplayer_1590942725_49a672af73$18 implements Runnable
{

    @Override
    public final void run()
    {
        // The order matches the callback in $17, except access$5500 runs before the fields are
        // set.
        this$0.removeDialog(3);
        Audioplayer_1590942725_49a672af73.access$5300(this$0);
        Audioplayer_1590942725_49a672af73.access$5500(this$0);
        this$0.detailTitle = val$item.title;
        this$0.detailArtist = "";
        this$0.detailAlbum = "";
        this$0.detailYear = "";
        this$0.detailComment = "";
        this$0.detailUrl = val$item.url;
        Audioplayer_1590942725_49a672af73.access$5100(this$0);
        this$0.detailsReady = true;
        this$0.showDialog(2);
    }

    Audioplayer_1590942725_49a672af73$18(Audioplayer_1590942725_49a672af73 audioplayer_1590942725_49a672af73, AudioItem audioitem)
    {
        this$0 = audioplayer_1590942725_49a672af73;
        val$item = audioitem;
    }

    final Audioplayer_1590942725_49a672af73 this$0;
    final AudioItem val$item;
}
