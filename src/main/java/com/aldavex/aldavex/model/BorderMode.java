package com.aldavex.aldavex.model;

public enum BorderMode {
    WORLD_BORDER,
    SOFT_BORDER;

    /**
     * Case is ignored and '-' or spaces read as '_'; a blank or unknown value gives WORLD_BORDER.
     */
    public static BorderMode from(String value) {
        return ModeNames.from(BorderMode.class, value, WORLD_BORDER);
    }
}
