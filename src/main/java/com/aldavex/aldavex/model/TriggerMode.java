package com.aldavex.aldavex.model;

public enum TriggerMode {
    MANUAL,
    TIME,
    UNIQUE_PLAYERS,
    ONLINE_PLAYERS,
    ACTIVE_PLAYERS,
    TIME_OR_UNIQUE_PLAYERS,
    TIME_AND_UNIQUE_PLAYERS,
    TIME_OR_ONLINE_PLAYERS,
    TIME_AND_ONLINE_PLAYERS,
    TIME_OR_ACTIVE_PLAYERS,
    TIME_AND_ACTIVE_PLAYERS;

    /**
     * Case is ignored and '-' or spaces read as '_'; a blank or unknown value gives MANUAL.
     */
    public static TriggerMode from(String value) {
        return ModeNames.from(TriggerMode.class, value, MANUAL);
    }

    /**
     * TIME and every TIME_ pair have a timed part.
     */
    public boolean usesTime() {
        return name().startsWith("TIME");
    }
}
