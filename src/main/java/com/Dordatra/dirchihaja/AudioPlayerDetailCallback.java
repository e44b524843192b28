/*
 * Copies an item's title and path, plus the artist, album and genre from the received track
 * details, into the player's track fields. When no details arrive, those three fields are blanked.
 * It then refreshes the playlist pager, marks track info ready, re-posts the status bar
 * notification and swaps one dialog for another.
 */
package com.Dordatra.dirchihaja;

final class AudioPlayerDetailCallback implements DetailCallback {

	final AudioPlayer player;

	final AudioItem item;

	AudioPlayerDetailCallback(AudioPlayer player, AudioItem item) {
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		player.removeDialog(3);
		player.statusBarNotificationCancel();
		player.trackTitle = item.title;
		if (info != null) {
			player.trackArtist = info.artist;
			player.trackAlbum = info.album;
			player.trackGenre = info.genre;

		} else {
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackGenre = "";
		}
		player.trackComment = "";
		player.trackPath = item.path;

		player.refreshPlaylistPager();
		player.trackInfoReady = true;
		player.statusBarNotificationShow();
		player.showDialog(2);
	}
}
