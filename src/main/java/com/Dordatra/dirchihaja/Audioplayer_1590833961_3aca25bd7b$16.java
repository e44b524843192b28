package com.Dordatra.dirchihaja;

/**
 * Load callback for one item; a successful result is passed to the player, and some failures
 * record the uri on it.
 */
final class Audioplayer_1590833961_3aca25bd7b$16 implements TrackLoader.LoadListener {
	Audioplayer_1590833961_3aca25bd7b$16(Audioplayer_1590833961_3aca25bd7b paramAudioPlayer, AudioItem paramAudioItem) {
		owner = paramAudioPlayer;
		item = paramAudioItem;
	}
	
	@Override
	public final void onLoadFailed(String uri, int reason) {
		// only these two codes record the uri on the player
		if ((reason == -3) || (reason == -1)) {
			owner.failedUri = uri;
		}
	}

	@Override
	public final void onLoaded(LoadResult result) {		
		Audioplayer_1590833961_3aca25bd7b.setAudioStream(owner, item, result);
	}
	
	private final Audioplayer_1590833961_3aca25bd7b owner;
	private final AudioItem item;
}
