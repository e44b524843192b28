package com.Dordatra.dirchihaja;

/**
 * The step a PlaylistManager request has reached; stored by name in shared preferences.
 */
enum PlaylistStatus {
	/**
	 * Saved by name, so renaming or removing a constant breaks reading stored values.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
