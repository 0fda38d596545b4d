/*
 * Gives static access to one stored setting, the podcast player type, under the key
 * PREF_PLAYER_TYPE, and cannot be instantiated.
 */
package com.norvovex.kumpulanlaguultraman;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    static final String PREF_PLAYER_TYPE = "podcast_player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, by its name; STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant, for example after a constant is renamed.
        return PlayerType.valueOf(name);
    }
}
