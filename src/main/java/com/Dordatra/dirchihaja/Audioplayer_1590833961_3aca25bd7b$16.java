/*
 * Load callback bound to one player and item: success hands the item and loaded playlist to the
 * player's loaded method, while errors only record the failing uri for two codes.
 */
package com.Dordatra.dirchihaja;

final class Audioplayer_1590833961_3aca25bd7b$16 implements AudioLoader.LoadCallback {
	Audioplayer_1590833961_3aca25bd7b$16(AudioPlayer owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError(String uri, int reason) {
		// only these two codes record the uri on the player
		if ((reason == -3) || (reason == -1)) {
			owner.loadErrorMessage = uri;
		}
	}

	@Override
	public final void onLoaded(LoadedPlaylist result) {		
		owner.loaded(item, result);
	}
	
	private final AudioPlayer owner;
	private final AudioItem item;
}
