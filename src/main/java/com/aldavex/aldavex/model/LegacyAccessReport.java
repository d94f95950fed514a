/*
 * Required border size to cover legacy locations, with how many were counted.
 */
package com.aldavex.aldavex.model;

public record LegacyAccessReport(double requiredSize, int includedLocations, String farthestLocationName) {
    public boolean hasLocations() {
        return includedLocations > 0;
    }
}
