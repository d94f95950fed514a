// Stand-in Paper server (stubs/): what the server keeps of a player, online or not.
package stubserver;

import java.util.*;
import org.bukkit.*;

final class Profile implements OfflinePlayer {
    final UUID id;
    final String name;
    boolean played, op;
    Location last, respawn;
    final Map<Statistic, Integer> stats = new EnumMap<>(Statistic.class);
    StubPlayer online;

    Profile(UUID id, String name) { this.id = id; this.name = name; }

    OfflinePlayer current() { return online != null ? online : this; }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean hasPlayedBefore() { return played; }
    @Override public int getStatistic(Statistic s) { return stats.getOrDefault(s, 0); }
    @Override public Location getLocation() { return last == null ? null : last.clone(); }
    @Override public Location getRespawnLocation() { return respawn == null ? null : respawn.clone(); }
}
