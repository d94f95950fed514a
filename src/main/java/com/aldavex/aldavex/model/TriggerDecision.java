/*
 * Whether an expansion trigger has fired, with its reason and description.
 */
package com.aldavex.aldavex.model;

public record TriggerDecision(boolean due, ExpansionReason reason, String description) {
    public static TriggerDecision none(String description) {
        // A non-firing decision always carries reason MANUAL.
        return new TriggerDecision(false, ExpansionReason.MANUAL, description);
    }
}
