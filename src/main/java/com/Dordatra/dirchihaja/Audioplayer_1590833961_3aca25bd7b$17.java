package com.Dordatra.dirchihaja;

final class Audioplayer_1590833961_3aca25bd7b$17 implements TrackInfoCallback {

	Audioplayer_1590833961_3aca25bd7b$17(Audioplayer_1590833961_3aca25bd7b paramAudioPlayer, AudioItem paramAudioItem) {
		owner = paramAudioPlayer;
		item = paramAudioItem;
	}
		
	/**
	 * Removes dialog 3, fills the player's audio fields from the item and from the track info,
	 * then shows the audio details.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		owner.removeDialog(3);
		Audioplayer_1590833961_3aca25bd7b.lockOrientation(owner);
		
		owner.itemTitle = item.title;
		
		// A null info still lets the details dialog open, with the album and artist fields set to
		// empty strings instead of null.
		if (info != null) {
		
			owner.albumTitle = info.albumTitle;
			owner.albumArtist = info.albumArtist;
			owner.trackArtist = info.trackArtist;
		
		} else {		
			
			owner.albumTitle = "";
			owner.albumArtist = "";
			owner.trackArtist = "";
			
		}
		
		owner.comment = "";
		owner.uri = item.uri;		
		Audioplayer_1590833961_3aca25bd7b.setAudio(owner);
		
		// The flag is set before the dialogs are shown, so the details they display come from the
		// fields filled in above.
		owner.pendingAudioDetails = true;
		Audioplayer_1590833961_3aca25bd7b.showAudioDetailsDialog(owner);
		owner.showDialog(2);
		
	}
	
	private final Audioplayer_1590833961_3aca25bd7b owner;
	private final AudioItem item;
	
}
