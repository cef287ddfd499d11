package com.mivorio.dev898491.app1027826;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player preferences the screens read. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type saved under "player_type", STREAM when none (or an unknown one) is saved. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
