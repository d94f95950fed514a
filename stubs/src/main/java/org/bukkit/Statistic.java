// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit;

public enum Statistic { PLAY_ONE_MINUTE }
