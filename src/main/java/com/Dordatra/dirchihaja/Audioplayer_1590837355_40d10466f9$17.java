/*
 * Track-details callback: fills the player's track fields from the result, or with empty strings
 * when the result is null, then refreshes the pager, marks the info ready and shows dialog 2 after
 * removing dialog 3.
 */
package com.Dordatra.dirchihaja;

final class Audioplayer_1590837355_40d10466f9$17 implements DetailCallback
{
    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        outer.removeDialog(3);
        outer.statusBarNotificationCancel();
        outer.trackTitle = item.title;

        if (info != null)
        {   // got details
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackGenre = info.genre;
        }
        else
        {   // unable to get details
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }

        outer.trackComment = "";
        outer.trackPath = item.path;
        outer.refreshPlaylistPager();
        // Set only after every field holds the new item's values, and before the notification and
        // dialog read them.
        outer.trackInfoReady = true;
        outer.statusBarNotificationShow();
        outer.showDialog(2);
    }


    Audioplayer_1590837355_40d10466f9$17(AudioPlayer outer,
              AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final AudioPlayer outer;
    final AudioItem item;

}
