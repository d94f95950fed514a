/*
 * Names the cause of a border size change.
 */
package com.aldavex.aldavex.model;

public enum ExpansionReason {
    TIME,
    UNIQUE_PLAYERS,
    ONLINE_PLAYERS,
    ACTIVE_PLAYERS,
    HYBRID,
    CATCH_UP,
    MANUAL,
    SET_SIZE,
    RESET;

    /**
     * TIME, UNIQUE_PLAYERS, ONLINE_PLAYERS, ACTIVE_PLAYERS, HYBRID and CATCH_UP count as
     * automatic; MANUAL, SET_SIZE and RESET do not.
     */
    public boolean automatic() {
        return this == TIME
                || this == UNIQUE_PLAYERS
                || this == ONLINE_PLAYERS
                || this == ACTIVE_PLAYERS
                || this == HYBRID
                || this == CATCH_UP;
    }
}
