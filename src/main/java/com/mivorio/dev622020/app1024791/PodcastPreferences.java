/*
 * Reads the chosen player from the default shared preferences under "player_preference", and uses
 * STREAM when nothing is stored.
 */
package com.mivorio.dev622020.app1024791;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerPreference getPlayerPreference(Context context) {
        return PlayerPreference.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_preference", PlayerPreference.STREAM.name()));
    }
}
