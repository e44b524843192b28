package com.Dordatra.dirchihaja;

import java.util.ArrayList;
import java.util.List;

/**
 * What AudioLoader loaded for a track: the sources to play, in order.
 */
final class LoadedPlaylist {

	/**
	 * Starts empty; entries.get(0) is the source played first.
	 */
	final List<String> entries = new ArrayList<>();
}
