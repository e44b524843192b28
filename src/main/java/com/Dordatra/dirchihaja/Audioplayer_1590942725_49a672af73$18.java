/*
 * Runnable that sets the player's track fields to the item's title and path, with empty artist,
 * album, genre and comment, then refreshes the playlist pager, marks track info ready and replaces
 * dialog 3 with dialog 2.
 */
package com.Dordatra.dirchihaja;

final class Audioplayer_1590942725_49a672af73$18 implements Runnable
{

    @Override
    public final void run()
    {
        // The order matches the callback in $17, except statusBarNotificationShow runs before
        // the fields are set.
        player.removeDialog(3);
        player.statusBarNotificationCancel();
        player.statusBarNotificationShow();
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackPath = item.path;
        player.refreshPlaylistPager();
        // trackInfoReady is set only after every field and the pager have been updated.
        player.trackInfoReady = true;
        player.showDialog(2);
    }

    Audioplayer_1590942725_49a672af73$18(AudioPlayer player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    final AudioPlayer player;
    final AudioItem item;
}
