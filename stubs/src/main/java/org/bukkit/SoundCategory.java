// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit;

public enum SoundCategory { MASTER }
