package com.Dordatra.dirchihaja;

/**
 * Receives the result of a track-info lookup on the UI thread; null when nothing was found.
 */
interface DetailCallback {

	/**
	 * Runs on the UI thread, so it may touch views.
	 */
	void onTrackInfo(TrackInfo info);
}
