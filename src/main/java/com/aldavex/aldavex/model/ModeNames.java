package com.aldavex.aldavex.model;

import java.util.Locale;

/**
 * Reads a config value as a mode constant: "time-or-unique players" gives TIME_OR_UNIQUE_PLAYERS.
 */
final class ModeNames {
    private ModeNames() {
    }

    static <E extends Enum<E>> E from(Class<E> type, String value, E fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_'));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }
}
