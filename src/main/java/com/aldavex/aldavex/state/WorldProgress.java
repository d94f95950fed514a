/*
 * Holds the mutable expansion state of one world as plain getter and setter pairs. StateManager
 * fills it from the state file and writes it back, and TriggerEvaluator reads it to decide and
 * describe triggers.
 */
package com.aldavex.aldavex.state;

import java.util.HashSet;
import java.util.Set;

public final class WorldProgress {
    private boolean initialized;
    private double currentSize;
    private int expansionCount;
    private int currentPhaseIndex;
    private boolean paused;
    /**
     * Epoch milliseconds; 0 means no expansion has been recorded, which keeps time triggers from
     * firing and lets player triggers skip their cooldown.
     */
    private long lastExpansionAt;
    /**
     * The unique-player total at the last expansion, used as the baseline for the next
     * unique-player target.
     */
    private int uniquePlayersAtLastExpansion;
    private Set<String> sentReminders = new HashSet<>();

    public boolean initialized() {
        return initialized;
    }

    public void initialized(boolean initialized) {
        this.initialized = initialized;
    }

    public double currentSize() {
        return currentSize;
    }

    public void currentSize(double currentSize) {
        this.currentSize = currentSize;
    }

    public int expansionCount() {
        return expansionCount;
    }

    public void expansionCount(int expansionCount) {
        this.expansionCount = expansionCount;
    }

    public int currentPhaseIndex() {
        return currentPhaseIndex;
    }

    public void currentPhaseIndex(int currentPhaseIndex) {
        this.currentPhaseIndex = currentPhaseIndex;
    }

    public boolean paused() {
        return paused;
    }

    public void paused(boolean paused) {
        this.paused = paused;
    }

    public long lastExpansionAt() {
        return lastExpansionAt;
    }

    public void lastExpansionAt(long lastExpansionAt) {
        this.lastExpansionAt = lastExpansionAt;
    }

    public int uniquePlayersAtLastExpansion() {
        return uniquePlayersAtLastExpansion;
    }

    public void uniquePlayersAtLastExpansion(int uniquePlayersAtLastExpansion) {
        this.uniquePlayersAtLastExpansion = uniquePlayersAtLastExpansion;
    }

    public Set<String> sentReminders() {
        return sentReminders;
    }

    /**
     * Stores a copy, so later changes to the passed set do not affect this progress.
     */
    public void sentReminders(Set<String> sentReminders) {
        this.sentReminders = new HashSet<>(sentReminders);
    }

    /**
     * Returns false when the key was already recorded, which lets callers send each reminder only
     * once.
     */
    public boolean markReminderSent(String reminderKey) {
        return sentReminders.add(reminderKey);
    }

    public void clearReminders() {
        sentReminders.clear();
    }
}
