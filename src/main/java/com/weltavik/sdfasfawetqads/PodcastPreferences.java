package com.weltavik.sdfasfawetqads;

import android.content.Context;

/**
 * The player settings of the audio screens. There is one player, so there is nothing to choose.
 */
public class PodcastPreferences {

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
