package com.Dordatra.dirchihaja;

/**
 * One track of a playlist: its title, the path or URL it is played from, its description and its
 * track type.
 */
final class AudioItem {

	final String title;

	final String path;

	final String description;

	final String type;

	/**
	 * type is compared with AudioLoader.PLAYLIST_TYPE to choose how the track is loaded.
	 */
	AudioItem(String title, String path, String description, String type) {
		this.title = title;
		this.path = path;
		this.description = description;
		this.type = type;
	}
}
