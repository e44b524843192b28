package com.Dordatra.dirchihaja;

final class Audioplayer_1590833961_3aca25bd7b$18 implements Runnable {

	Audioplayer_1590833961_3aca25bd7b$18(Audioplayer_1590833961_3aca25bd7b paramAudioPlayer, AudioItem paramAudioItem) {
		owner = paramAudioPlayer;
		item = paramAudioItem;
	}
	
	/**
	 * Fallback used when no track info is available; it fills only the item title and uri and
	 * clears the rest.
	 */
	@Override
	public final void run() {
		
		owner.removeDialog(3);
		Audioplayer_1590833961_3aca25bd7b.lockOrientation(owner);
		// Unlike the track-info path, the details dialog is requested here before the fields are
		// filled in.
		Audioplayer_1590833961_3aca25bd7b.showAudioDetailsDialog(owner);
		
		owner.itemTitle = item.title;		
		owner.albumTitle = "";
		owner.albumArtist = "";
		owner.trackArtist = "";
		owner.comment = "";
		owner.uri = item.uri;		
		Audioplayer_1590833961_3aca25bd7b.setAudio(owner);
		
		owner.pendingAudioDetails = true;
		owner.showDialog(2);		
						
	}

	private final Audioplayer_1590833961_3aca25bd7b owner;
	private final AudioItem item;

}
