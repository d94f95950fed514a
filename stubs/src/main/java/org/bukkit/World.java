// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit;

public interface World {
    String getName();
    WorldBorder getWorldBorder();
    int getHighestBlockYAt(int x, int z);
    int getMinHeight();
    int getMaxHeight();
}
