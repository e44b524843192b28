package com.Dordatra.dirchihaja;

final class Audioplayer_1590833961_3aca25bd7b$18 implements Runnable {

	Audioplayer_1590833961_3aca25bd7b$18(AudioPlayer owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Fallback used when no track info is available; it fills only the item title and uri and
	 * clears the rest.
	 */
	@Override
	public final void run() {
		
		owner.removeDialog(3);
		owner.statusBarNotificationCancel();
		// Unlike the track-info path, the notification is shown here before the fields are
		// filled in.
		owner.statusBarNotificationShow();
		
		owner.trackTitle = item.title;		
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackPath = item.path;		
		owner.refreshPlaylistPager();
		
		owner.trackInfoReady = true;
		owner.showDialog(2);		
						
	}

	private final AudioPlayer owner;
	private final AudioItem item;

}
