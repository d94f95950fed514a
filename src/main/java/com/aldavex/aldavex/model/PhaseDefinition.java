/*
 * One configured growth phase: its position, name, target size and announcement texts.
 */
package com.aldavex.aldavex.model;

public record PhaseDefinition(int index, String name, double size, String message, String title, String subtitle) {
}
