package com.aldavex.aldavex.model;

public enum CatchUpMode {
    NONE,
    ONE,
    ALL;

    /**
     * Case is ignored and '-' or spaces read as '_'; a blank or unknown value gives ONE.
     */
    public static CatchUpMode from(String value) {
        return ModeNames.from(CatchUpMode.class, value, ONE);
    }
}
