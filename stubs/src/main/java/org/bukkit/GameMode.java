// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
