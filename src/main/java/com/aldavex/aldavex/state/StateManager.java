/*
 * Loads and saves per-world progress and legacy users as YAML in the state file named by the
 * config. progress creates an entry on first request, and the returned maps and WorldProgress
 * objects are live, so changes made through them are written on the next save. Before each save,
 * the previous file can be copied into a backups folder, with older copies pruned down to a
 * configured count.
 */
package com.aldavex.aldavex.state;

import com.aldavex.aldavex.AldaVexPlugin;
import com.aldavex.aldavex.config.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds per-world progress, keyed by lowercased world key, and legacy users, persisted in the
 * state file named by the config.
 */
public final class StateManager {
    /**
     * Resolves to the second, so two saves within the same second write to the same backup name
     * and the later copy replaces the earlier one.
     */
    private static final DateTimeFormatter BACKUP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final AldaVexPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Keys are lowercased both on load and in progress, so world lookups ignore case.
     */
    private final Map<String, WorldProgress> progressByWorld = new HashMap<>();
    /**
     * Keeps insertion order, so saves write legacy users in the order they were loaded or first
     * added.
     */
    private final Map<UUID, LegacyUserRecord> legacyUsers = new LinkedHashMap<>();
    private File stateFile;

    public StateManager(AldaVexPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    /**
     * Clears both maps before reading, so state that exists only in memory is discarded. World
     * entries that are not sections are skipped, and absent fields default to false, 0 or an empty
     * set.
     */
    public void load() {
        stateFile = new File(plugin.getDataFolder(), configManager.stateFileName());
        if (!stateFile.exists()) {
            try {
                stateFile.createNewFile();
            } catch (IOException exception) {
                plugin.getLogger().log(Level.WARNING, "Could not create state file " + stateFile.getName(), exception);
            }
        }

        progressByWorld.clear();
        legacyUsers.clear();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(stateFile);
        ConfigurationSection worlds = config.getConfigurationSection("worlds");
        if (worlds != null) {
            for (String worldKey : worlds.getKeys(false)) {
                ConfigurationSection section = worlds.getConfigurationSection(worldKey);
                if (section == null) {
                    continue;
                }

                WorldProgress progress = new WorldProgress();
                progress.initialized(section.getBoolean("initialized", false));
                progress.currentSize(section.getDouble("current-size", 0.0D));
                progress.expansionCount(section.getInt("expansion-count", 0));
                progress.currentPhaseIndex(section.getInt("current-phase-index", 0));
                progress.paused(section.getBoolean("paused", false));
                progress.lastExpansionAt(section.getLong("last-expansion-at", 0L));
                progress.uniquePlayersAtLastExpansion(section.getInt("unique-players-at-last-expansion", 0));
                // Copied into a mutable set so reminders can later be added and cleared.
                progress.sentReminders(new HashSet<>(section.getStringList("sent-reminders")));
                // A key such as "World_Nether" is stored as "world_nether"; if two keys differ
                // only by case, one entry replaces the other.
                progressByWorld.put(worldKey.toLowerCase(), progress);
            }
        }

        ConfigurationSection legacySection = config.getConfigurationSection("legacy-users");
        if (legacySection != null) {
            for (String uuidText : legacySection.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidText);
                    String path = "legacy-users." + uuidText + ".";
                    legacyUsers.put(uuid, new LegacyUserRecord(
                            config.getString(path + "name", "unknown"),
                            config.getLong(path + "playtime-ticks", 0L),
                            config.getLong(path + "added-at", 0L),
                            config.getString(path + "source", "unknown")
                    ));
                } catch (IllegalArgumentException exception) {
                    plugin.getLogger().warning("Ignoring invalid legacy user UUID in state.yml: " + uuidText);
                }
            }
        }
    }

    /**
     * The first request for a world stores a fresh, uninitialized WorldProgress with zero values,
     * so that world is included in the next save.
     */
    public WorldProgress progress(String worldKey) {
        return progressByWorld.computeIfAbsent(worldKey.toLowerCase(), ignored -> new WorldProgress());
    }

    /**
     * Returns the live map, so entries added or removed through it change what save writes.
     */
    public Map<String, WorldProgress> allProgress() {
        return progressByWorld;
    }

    public boolean isLegacyUser(UUID uuid) {
        return legacyUsers.containsKey(uuid);
    }

    public Map<UUID, LegacyUserRecord> legacyUsers() {
        return legacyUsers;
    }

    /**
     * Returns true only when the UUID was not already listed, but an existing entry is still
     * overwritten with the new values and a new addedAt. A blank or null name becomes the UUID
     * text, negative playtime becomes 0, and a blank or null source becomes "manual".
     */
    public boolean addLegacyUser(UUID uuid, String name, long playtimeTicks, String source) {
        boolean added = !legacyUsers.containsKey(uuid);
        legacyUsers.put(uuid, new LegacyUserRecord(
                name == null || name.isBlank() ? uuid.toString() : name,
                Math.max(0L, playtimeTicks),
                System.currentTimeMillis(),
                source == null || source.isBlank() ? "manual" : source
        ));
        return added;
    }

    public boolean removeLegacyUser(UUID uuid) {
        return legacyUsers.remove(uuid) != null;
    }

    public void saveQuietly() {
        try {
            save();
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not save AldaVex state.", exception);
        }
    }

    /**
     * The backup is taken before the file is overwritten, so it holds the previous contents; a
     * missing or empty file is not backed up. The file is rebuilt from scratch, so worlds and
     * users removed from the maps disappear from it.
     */
    public void save() throws IOException {
        if (stateFile == null) {
            stateFile = new File(plugin.getDataFolder(), configManager.stateFileName());
        }

        if (configManager.backupStateOnSave() && stateFile.exists() && stateFile.length() > 0L) {
            backupState();
        }

        YamlConfiguration config = new YamlConfiguration();
        for (var entry : progressByWorld.entrySet()) {
            String path = "worlds." + entry.getKey() + ".";
            WorldProgress progress = entry.getValue();
            config.set(path + "initialized", progress.initialized());
            config.set(path + "current-size", progress.currentSize());
            config.set(path + "expansion-count", progress.expansionCount());
            config.set(path + "current-phase-index", progress.currentPhaseIndex());
            config.set(path + "paused", progress.paused());
            config.set(path + "last-expansion-at", progress.lastExpansionAt());
            config.set(path + "unique-players-at-last-expansion", progress.uniquePlayersAtLastExpansion());
            // Sorted so that the same set of reminders always produces the same file output.
            config.set(path + "sent-reminders", progress.sentReminders().stream().sorted().toList());
        }
        for (var entry : legacyUsers.entrySet()) {
            String path = "legacy-users." + entry.getKey() + ".";
            LegacyUserRecord record = entry.getValue();
            config.set(path + "name", record.name());
            config.set(path + "playtime-ticks", record.playtimeTicks());
            config.set(path + "added-at", record.addedAt());
            config.set(path + "source", record.source());
        }
        config.save(stateFile);
    }

    /**
     * A keep value of zero or less turns backups off entirely. A failure to create the folder or
     * copy the file is logged, and the save still goes ahead.
     */
    private void backupState() {
        int keep = configManager.backupKeep();
        if (keep <= 0) {
            return;
        }

        File backupDirectory = new File(plugin.getDataFolder(), "backups");
        if (!backupDirectory.exists() && !backupDirectory.mkdirs()) {
            plugin.getLogger().warning("Could not create backups directory for state file backups.");
            return;
        }

        // Named state-<yyyyMMdd-HHmmss>.yml, which matches the prefix and suffix filter that
        // pruneBackups uses.
        File backup = new File(backupDirectory, "state-" + LocalDateTime.now().format(BACKUP_FORMAT) + ".yml");
        try {
            Files.copy(stateFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            pruneBackups(backupDirectory, keep);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not back up state file.", exception);
        }
    }

    /**
     * Sorts backups newest first by modification time, skips the first keep, and deletes the rest:
     * with keep 3 and 5 backups, the 2 oldest are removed. A null listing, which happens when the
     * folder cannot be read, leaves everything in place.
     */
    private void pruneBackups(File backupDirectory, int keep) throws IOException {
        File[] backups = backupDirectory.listFiles((dir, name) -> name.startsWith("state-") && name.endsWith(".yml"));
        if (backups == null || backups.length <= keep) {
            return;
        }

        List<File> oldest = Arrays.stream(backups)
                .sorted(Comparator.comparingLong(File::lastModified).reversed())
                .skip(keep)
                .toList();
        for (File backup : oldest) {
            Files.deleteIfExists(backup.toPath());
        }
    }

    /**
     * Empties both maps without touching the file.
     */
    public void clearRuntimeState() {
        progressByWorld.clear();
        legacyUsers.clear();
    }

    /**
     * addedAt is epoch milliseconds, set by addLegacyUser or read from the file; playtimeTicks is
     * never negative when it comes from addLegacyUser.
     */
    public record LegacyUserRecord(String name, long playtimeTicks, long addedAt, String source) {
    }
}
