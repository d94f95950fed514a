/*
 * Records every player ever seen by UUID, with last known name and first-seen and last-seen times,
 * and persists them to players.yml in the plugin data folder. load replaces the in-memory map with
 * the file's contents and then marks everyone currently online. markSeen keeps records current,
 * save writes the whole map back, and the unique and active counts are derived from the map, while
 * the online count is read from the server.
 */
package com.aldavex.aldavex.state;

import com.aldavex.aldavex.AldaVexPlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

public final class PlayerStatsManager {
    private final AldaVexPlugin plugin;
    /**
     * The map size is the unique player count, so every record ever added counts toward
     * unique-player triggers.
     */
    private final Map<UUID, PlayerRecord> players = new HashMap<>();
    /**
     * Set by load; save falls back to the same path if load has not run.
     */
    private File file;

    public PlayerStatsManager(AldaVexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A missing file is created empty, and a failure to create it is only logged. Entries whose
     * key is not a UUID are skipped with a warning, and missing fields default to "unknown" and 0.
     */
    public void load() {
        file = new File(plugin.getDataFolder(), "players.yml");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException exception) {
                plugin.getLogger().log(Level.WARNING, "Could not create players.yml.", exception);
            }
        }

        players.clear();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = config.getConfigurationSection("players");
        if (section != null) {
            for (String uuidText : section.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidText);
                    String path = "players." + uuidText + ".";
                    players.put(uuid, new PlayerRecord(
                            config.getString(path + "name", "unknown"),
                            config.getLong(path + "first-seen", 0L),
                            config.getLong(path + "last-seen", 0L)
                    ));
                } catch (IllegalArgumentException ignored) {
                    plugin.getLogger().warning("Ignoring invalid UUID in players.yml: " + uuidText);
                }
            }
        }
        // Players already online when loading runs are recorded or refreshed immediately, so
        // counts include them without waiting for a rejoin.
        Bukkit.getOnlinePlayers().forEach(this::markSeen);
    }

    /**
     * A new player gets equal first-seen and last-seen times. An existing record gets its name and
     * last-seen time updated, and its first-seen time is filled in only when it was loaded as 0.
     */
    public void markSeen(Player player) {
        long now = System.currentTimeMillis();
        players.compute(player.getUniqueId(), (uuid, existing) -> {
            if (existing == null) {
                return new PlayerRecord(player.getName(), now, now);
            }
            existing.name = player.getName();
            existing.lastSeen = now;
            if (existing.firstSeen <= 0L) {
                existing.firstSeen = now;
            }
            return existing;
        });
    }

    public int uniquePlayerCount() {
        return players.size();
    }

    public int onlinePlayerCount(boolean excludeVanished) {
        int count = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (excludeVanished && isVanished(player)) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * A negative window is treated as 0, which puts the cutoff at the current time. Example: a
     * window of 600000 at time 1000000 gives a cutoff of 400000, and only records last seen at or
     * after that count.
     */
    public int activePlayerCount(long windowMillis) {
        long cutoff = System.currentTimeMillis() - Math.max(0L, windowMillis);
        int count = 0;
        for (PlayerRecord record : players.values()) {
            if (record.lastSeen >= cutoff) {
                count++;
            }
        }
        return count;
    }

    /**
     * True if any "vanished" metadata value reads as true; a player with no such metadata counts
     * as visible.
     */
    private boolean isVanished(Player player) {
        for (MetadataValue value : player.getMetadata("vanished")) {
            if (value.asBoolean()) {
                return true;
            }
        }
        return false;
    }

    public void saveQuietly() {
        try {
            save();
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not save player stats.", exception);
        }
    }

    /**
     * Writes a fresh configuration built only from the map, so the file ends up holding exactly
     * the in-memory records.
     */
    public void save() throws IOException {
        if (file == null) {
            file = new File(plugin.getDataFolder(), "players.yml");
        }

        YamlConfiguration config = new YamlConfiguration();
        for (var entry : players.entrySet()) {
            String path = "players." + entry.getKey() + ".";
            PlayerRecord record = entry.getValue();
            config.set(path + "name", record.name);
            config.set(path + "first-seen", record.firstSeen);
            config.set(path + "last-seen", record.lastSeen);
        }
        config.save(file);
    }

    /**
     * Only the in-memory map is emptied; the file stays unchanged until the next save.
     */
    public void clearRuntimeState() {
        players.clear();
    }

    /**
     * Mutable, so markSeen can update a record in place inside compute.
     */
    private static final class PlayerRecord {
        private String name;
        private long firstSeen;
        private long lastSeen;

        private PlayerRecord(String name, long firstSeen, long lastSeen) {
            this.name = name;
            this.firstSeen = firstSeen;
            this.lastSeen = lastSeen;
        }
    }
}
