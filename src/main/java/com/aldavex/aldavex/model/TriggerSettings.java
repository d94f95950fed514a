/*
 * Per-world trigger configuration, read through mode and thresholds; the placeholder expansion
 * reads mode, timeIntervalMillis and uniquePlayersEvery.
 */
package com.aldavex.aldavex.model;

public record TriggerSettings(
        TriggerMode mode,
        long timeIntervalMillis,
        int uniquePlayersEvery,
        int onlinePlayersThreshold,
        int activePlayersThreshold,
        long activeWindowMillis,
        boolean excludeVanished,
        long playerTriggerCooldownMillis,
        CatchUpMode catchUpMode
) {
    /**
     * True only for MANUAL mode; WorldRule keeps its own separate manualOnly flag.
     */
    public boolean manualOnly() {
        return mode == TriggerMode.MANUAL;
    }
}
