/*
 * On track info, dismisses dialog 3, cancels the notification, fills the player's track fields
 * from the item and the info (empty strings when info is null), refreshes the pager, marks the
 * info ready, then re-shows the notification and opens dialog 2.
 */
package com.Dordatra.dirchihaja;

final class Audioplayer_1590833961_3aca25bd7b$17 implements DetailCallback {

	Audioplayer_1590833961_3aca25bd7b$17(AudioPlayer owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
		
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		owner.removeDialog(3);
		owner.statusBarNotificationCancel();
		
		owner.trackTitle = item.title;
		
		if (info != null) {
		
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackGenre = info.genre;
		
		} else {		
			
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
			
		}
		
		owner.trackComment = "";
		owner.trackPath = item.path;		
		owner.refreshPlaylistPager();
		
		// Set only after every track field is assigned and the pager refreshed.
		owner.trackInfoReady = true;
		owner.statusBarNotificationShow();
		owner.showDialog(2);
		
	}
	
	private final AudioPlayer owner;
	private final AudioItem item;
	
}
