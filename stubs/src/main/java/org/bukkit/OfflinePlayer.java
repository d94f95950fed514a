// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean hasPlayedBefore();
    int getStatistic(Statistic statistic);
    Location getLocation();
    Location getRespawnLocation();
}
