/*
 * Outcome of an expansion attempt, built through the success or failure factories.
 */
package com.aldavex.aldavex.model;

public record ExpansionResult(boolean success, String reason, double oldSize, double newSize, PhaseDefinition phase) {
    public static ExpansionResult success(double oldSize, double newSize, PhaseDefinition phase) {
        return new ExpansionResult(true, "", oldSize, newSize, phase);
    }

    /**
     * Failures carry zero sizes and a null phase, so success must be checked before reading them.
     */
    public static ExpansionResult failure(String reason) {
        return new ExpansionResult(false, reason, 0.0, 0.0, null);
    }
}
