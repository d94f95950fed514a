package com.aldavex.aldavex.model;

public enum GrowthMode {
    INCREMENTAL,
    PHASE;

    /**
     * Case is ignored and '-' or spaces read as '_'; a blank or unknown value gives INCREMENTAL.
     */
    public static GrowthMode from(String value) {
        return ModeNames.from(GrowthMode.class, value, INCREMENTAL);
    }
}
