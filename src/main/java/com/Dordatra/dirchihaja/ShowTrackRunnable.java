/*
 * Fills the player's track fields from an item's title and path alone and blanks artist, album,
 * genre and comment. It then refreshes the playlist pager, marks track info ready and swaps one
 * dialog for another. Unlike AudioPlayerDetailCallback, it re-posts the notification before the
 * fields are set.
 */
package com.Dordatra.dirchihaja;

final class ShowTrackRunnable implements Runnable {

	final AudioPlayer player;

	final AudioItem item;

	ShowTrackRunnable(AudioPlayer player, AudioItem item) {
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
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
		player.trackInfoReady = true;
		player.showDialog(2);
	}
}
