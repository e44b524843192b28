/*
 * Hands a finished playlist load for one item to the player's loaded method. On error codes -3 and
 * -1 it stores the error source as the player's load error message and ignores every other code.
 */
package com.Dordatra.dirchihaja;

final class AudioPlayerLoadListener implements AudioLoader.LoadCallback {

	final AudioPlayer player;

	final AudioItem item;

	AudioPlayerLoadListener(AudioPlayer player, AudioItem item) {
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedPlaylist p) {
		player.loaded(item, p);
	}

	@Override
	public final void onError(String source, int errorCode) {
		if (errorCode == -3) {
			player.loadErrorMessage = source;
		} else if (errorCode == -1) {
			player.loadErrorMessage = source;
		}
	}

}
