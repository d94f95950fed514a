// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
