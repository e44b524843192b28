package com.Dordatra.dirchihaja;

/**
 * What the track-info lookup found for a track.
 */
final class TrackInfo {

	final String artist;

	final String album;

	final String genre;

	/**
	 * Fields are final; a result is not changed once built.
	 */
	TrackInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
