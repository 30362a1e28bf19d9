/*
 * Reads the player type stored under "player_type", defaulting to STREAM; a stored name that is no
 * PlayerType makes valueOf throw.
 */
package com.lorvonix.martin;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		String type = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		return PlayerType.valueOf(type);
	}
}
