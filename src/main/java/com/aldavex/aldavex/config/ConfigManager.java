/*
 * Turns the plugin's config.yml and messages.yml into typed settings objects and exposes global
 * settings through small accessors. load() first makes sure the data folder and both files exist
 * on disk, then reloads the config. It parses the top-level milestone rewards, then every entry
 * under "worlds" into a WorldRule keyed by its lowercased key. The per-world readers replace a
 * missing section with defaults, and they clamp or drop bad values with a logged warning instead
 * of failing. The global accessors read the cached FileConfiguration on each call, so load() must
 * run before any of them.
 */
package com.aldavex.aldavex.config;

import com.aldavex.aldavex.AldaVexPlugin;
import com.aldavex.aldavex.model.BorderMode;
import com.aldavex.aldavex.model.CatchUpMode;
import com.aldavex.aldavex.model.GrowthMode;
import com.aldavex.aldavex.model.PhaseDefinition;
import com.aldavex.aldavex.model.TriggerMode;
import com.aldavex.aldavex.model.TriggerSettings;
import com.aldavex.aldavex.model.WorldRule;
import com.aldavex.aldavex.service.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigManager {
    private final AldaVexPlugin plugin;
    /**
     * Holds the plugin's config as of the last load(); most accessors below query it on every call
     * rather than caching their values.
     */
    private FileConfiguration config;
    private YamlConfiguration messages;
    /**
     * Keyed by the lowercased world key from config.yml, and rebuilt as a new map on each load().
     * After a load that finds a worlds section it is unmodifiable and keeps config order.
     */
    private Map<String, WorldRule> worlds = new LinkedHashMap<>();
    /**
     * Comes from the top-level milestone-rewards section; it stays empty until load() runs.
     */
    private WorldRule.MilestoneRewardSettings globalMilestoneRewards = WorldRule.MilestoneRewardSettings.empty();

    public ConfigManager(AldaVexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The defaults are copied before reloadConfig so a fresh install parses the copied file rather
     * than an empty one. Global rewards are read before worlds, and calling load() again rebuilds
     * every cached value.
     */
    public void load() {
        plugin.getDataFolder().mkdirs();
        plugin.saveDefaultConfig();
        // messages.yml is read straight from the data folder below, so it has to be copied out
        // first when it is missing.
        saveBundledResource("messages.yml");
        plugin.reloadConfig();
        this.config = plugin.getConfig();
        this.messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
        this.globalMilestoneRewards = readMilestoneRewards(config.getConfigurationSection("milestone-rewards"));
        this.worlds = loadWorldRules();
    }

    private void saveBundledResource(String name) {
        File file = new File(plugin.getDataFolder(), name);
        // Checking existence first keeps a user's edited copy and avoids the warning saveResource
        // logs when the file already exists.
        if (!file.exists()) {
            plugin.saveResource(name, false);
        }
    }

    /**
     * Returns an empty map, and logs a warning, when there is no worlds section. Entries under
     * worlds that are plain values rather than sections are skipped.
     */
    private Map<String, WorldRule> loadWorldRules() {
        ConfigurationSection section = config.getConfigurationSection("worlds");
        if (section == null) {
            plugin.getLogger().warning("No worlds section found in config.yml. AldaVex will not manage any borders.");
            return Collections.emptyMap();
        }
        Map<String, WorldRule> loaded = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            ConfigurationSection worldSection = section.getConfigurationSection(key);
            if (worldSection == null) {
                continue;
            }
            WorldRule rule = readWorldRule(key, worldSection);
            // Keys are lowercased so lookups ignore case, and two keys differing only by case
            // collide; the later one in the file wins.
            loaded.put(key.toLowerCase(Locale.ROOT), rule);
        }
        return Collections.unmodifiableMap(loaded);
    }

    private WorldRule readWorldRule(String key, ConfigurationSection section) {
        boolean enabled = section.getBoolean("enabled", true);
        // A missing or blank "world" falls back to the key, so a section keyed "nether" with no
        // world entry manages the world named "nether".
        String worldName = nonBlank(section.getString("world"), key);
        double centerX = section.getDouble("center-x", 0.0D);
        double centerZ = section.getDouble("center-z", 0.0D);
        double startingSize = positiveDouble(section, "starting-size", 1000.0D);
        BorderMode borderMode = BorderMode.from(section.getString("border-mode", "WORLD_BORDER"));
        GrowthMode growthMode = GrowthMode.from(section.getString("growth-mode", "INCREMENTAL"));
        double growthAmount = positiveDouble(section, "growth-amount", 1000.0D);
        double maxSize = positiveDouble(section, "max-size", 59_999_968.0D);
        // A negative transition is clamped to 0, while size values go through positiveDouble and
        // revert to their fallback instead.
        long transitionSeconds = Math.max(0L, section.getLong("transition-seconds", 60L));
        boolean manualOnly = section.getBoolean("manual-only", false);
        boolean importCurrentBorder = section.getBoolean("import-current-border", false);
        boolean noShrinkProtection = section.getBoolean("no-shrink-protection", true);
        boolean enforceMaxSize = section.getBoolean("enforce-max-size", true);

        WorldRule.AnnouncementSettings announcements = readAnnouncements(section.getConfigurationSection("broadcasts"));
        WorldRule.ReminderSettings reminders = readReminders(section.getConfigurationSection("reminders"));
        TriggerSettings triggers = readTriggers(section.getConfigurationSection("triggers"));
        List<PhaseDefinition> phases = readPhases(section);
        WorldRule.MilestoneRewardSettings milestoneRewards = readMilestoneRewards(section.getConfigurationSection("milestone-rewards"));
        WorldRule.LegacyAccessSettings legacyAccess = readLegacyAccess(section.getConfigurationSection("legacy-access"));
        WorldRule.SoftBorderSettings softBorder = readSoftBorder(section.getConfigurationSection("soft-border"));

        // This only warns: a PHASE world with zero or one usable phase is still loaded and
        // returned.
        if (growthMode == GrowthMode.PHASE && phases.size() < 2) {
            plugin.getLogger().warning("World '" + key + "' is in PHASE mode but has fewer than two phases. It can initialize, but it has no scripted expansion path.");
        }

        // The rule carries the lowercased key to match its map key, and the per-world hook lists
        // come from this section's own command-hooks paths.
        return new WorldRule(
                key.toLowerCase(Locale.ROOT),
                enabled,
                worldName,
                centerX,
                centerZ,
                startingSize,
                borderMode,
                growthMode,
                growthAmount,
                maxSize,
                transitionSeconds,
                manualOnly,
                importCurrentBorder,
                noShrinkProtection,
                enforceMaxSize,
                announcements,
                reminders,
                triggers,
                phases,
                milestoneRewards,
                legacyAccess,
                softBorder,
                stringList(section, "command-hooks.before-expansion"),
                stringList(section, "command-hooks.after-expansion")
        );
    }

    /**
     * With no broadcasts section, announcements default to enabled, not world-only, with empty
     * texts and a volume and pitch of 1.
     */
    private WorldRule.AnnouncementSettings readAnnouncements(ConfigurationSection section) {
        if (section == null) {
            return new WorldRule.AnnouncementSettings(true, false, "", "", "", "", "", 1.0F, 1.0F);
        }
        return new WorldRule.AnnouncementSettings(
                section.getBoolean("enabled", true),
                section.getBoolean("world-only", false),
                section.getString("message", ""),
                section.getString("title", ""),
                section.getString("subtitle", ""),
                section.getString("action-bar", ""),
                section.getString("sound", ""),
                (float) section.getDouble("volume", 1.0D),
                (float) section.getDouble("pitch", 1.0D)
        );
    }

    /**
     * Each "before" entry is parsed as a duration, and entries that fail or are not positive are
     * dropped with a warning. The rest are sorted longest first, so entries for 5 minutes, 1 hour
     * and 30 seconds end up ordered 1 hour, 5 minutes, 30 seconds.
     */
    private WorldRule.ReminderSettings readReminders(ConfigurationSection section) {
        if (section == null) {
            return new WorldRule.ReminderSettings(false, List.of(), "", "", "", 1.0F, 1.0F);
        }
        List<Long> reminders = new ArrayList<>();
        for (String raw : section.getStringList("before")) {
            // The -1 fallback routes unparseable text into the warning branch, because only values
            // above zero are kept.
            long millis = TimeUtil.parseDurationMillis(raw, -1L);
            if (millis > 0L) {
                reminders.add(millis);
            } else {
                plugin.getLogger().warning("Ignoring invalid reminder duration '" + raw + "'.");
            }
        }
        reminders.sort(Collections.reverseOrder());
        return new WorldRule.ReminderSettings(
                section.getBoolean("enabled", false),
                List.copyOf(reminders),
                section.getString("message", ""),
                section.getString("action-bar", ""),
                section.getString("sound", ""),
                (float) section.getDouble("volume", 1.0D),
                (float) section.getDouble("pitch", 1.0D)
        );
    }

    private TriggerSettings readTriggers(ConfigurationSection section) {
        if (section == null) {
            // With no triggers section the mode is MANUAL and catch-up is NONE, whereas a present
            // section with no catch-up key gets ONE.
            return new TriggerSettings(TriggerMode.MANUAL, 0L, 0, 0, 0, 0L, true, 0L, CatchUpMode.NONE);
        }
        TriggerMode mode = TriggerMode.from(section.getString("mode", "MANUAL"));
        // The numeric fallbacks equal the default strings: 604800000 ms is 7 × 86,400,000, that is
        // 7 days, and 43200000 ms below is 12 hours. They apply when the configured text fails to
        // parse.
        long interval = TimeUtil.parseDurationMillis(section.getString("time-interval", "7d"), 604800000L);
        long activeWindow = TimeUtil.parseDurationMillis(section.getString("active-window", "7d"), 604800000L);
        long cooldown = TimeUtil.parseDurationMillis(section.getString("player-trigger-cooldown", "12h"), 43200000L);
        return new TriggerSettings(
                mode,
                interval,
                Math.max(0, section.getInt("unique-players-every", 0)),
                Math.max(0, section.getInt("online-players-threshold", 0)),
                Math.max(0, section.getInt("active-players-threshold", 0)),
                activeWindow,
                section.getBoolean("exclude-vanished", true),
                cooldown,
                CatchUpMode.from(section.getString("catch-up", "ONE"))
        );
    }

    /**
     * Phases are taken in list order, and entries whose size is missing, non-numeric or not
     * positive are skipped. The index counts only accepted entries, so indices run 0..n-1 without
     * gaps. For example, sizes [500, "x", 2000] give index 0 at 500 and index 1 at 2000, named
     * "Phase 1" unless the entry names it.
     */
    private List<PhaseDefinition> readPhases(ConfigurationSection section) {
        List<PhaseDefinition> phases = new ArrayList<>();
        int index = 0;
        for (Map<?, ?> phaseMap : section.getMapList("phases")) {
            double size = parseDouble(phaseMap.get("size"), -1.0D);
            if (size <= 0.0D) {
                // Here section is the world section itself, so getName() is the world key.
                plugin.getLogger().warning("Ignoring phase with invalid size under world '" + section.getName() + "'.");
                continue;
            }
            phases.add(new PhaseDefinition(
                    index,
                    mapString(phaseMap, "name", "Phase " + index),
                    size,
                    mapString(phaseMap, "message", ""),
                    mapString(phaseMap, "title", ""),
                    mapString(phaseMap, "subtitle", "")
            ));
            index++;
        }
        phases.sort(Comparator.comparingInt(PhaseDefinition::index));
        return List.copyOf(phases);
    }

    /**
     * The same reader serves the top-level section and each world's section; a missing section
     * gives the empty settings.
     */
    private WorldRule.MilestoneRewardSettings readMilestoneRewards(ConfigurationSection section) {
        if (section == null) {
            return WorldRule.MilestoneRewardSettings.empty();
        }
        return new WorldRule.MilestoneRewardSettings(
                section.getBoolean("enabled", false),
                stringList(section, "every-expansion"),
                integerCommandMap(section.getConfigurationSection("by-expansion-count")),
                integerCommandMap(section.getConfigurationSection("by-phase-index")),
                stringCommandMap(section.getConfigurationSection("by-phase-name"))
        );
    }

    /**
     * A location needs both x and z readable as numbers. NaN is the fallback that marks a missing
     * or unreadable coordinate, and such entries are skipped with a warning naming the parent
     * world section.
     */
    private WorldRule.LegacyAccessSettings readLegacyAccess(ConfigurationSection section) {
        if (section == null) {
            return WorldRule.LegacyAccessSettings.disabled();
        }
        List<WorldRule.LegacyLocation> locations = new ArrayList<>();
        for (Map<?, ?> locationMap : section.getMapList("locations")) {
            double x = parseDouble(locationMap.get("x"), Double.NaN);
            double z = parseDouble(locationMap.get("z"), Double.NaN);
            if (Double.isNaN(x) || Double.isNaN(z)) {
                plugin.getLogger().warning("Ignoring legacy-access location with invalid x/z under world '" + section.getParent().getName() + "'.");
                continue;
            }
            locations.add(new WorldRule.LegacyLocation(mapString(locationMap, "name", "legacy location"), x, z));
        }
        return new WorldRule.LegacyAccessSettings(
                section.getBoolean("enabled", false),
                section.getBoolean("include-current-border", false),
                section.getBoolean("include-online-players", true),
                section.getBoolean("include-offline-last-locations", true),
                section.getBoolean("include-respawn-locations", true),
                section.getBoolean("player-locations-require-legacy-user", false),
                section.getBoolean("reconcile-on-startup", true),
                section.getBoolean("allow-start-above-max-size", true),
                Math.max(0.0D, section.getDouble("padding", 1024.0D)),
                List.copyOf(locations)
        );
    }

    /**
     * Each value falls back to the matching field of the defaults record. Several floors apply:
     * inside-buffer at least 0.1, particle interval at least 1 tick, view distance at least 8 and
     * spacing at least 1.
     */
    private WorldRule.SoftBorderSettings readSoftBorder(ConfigurationSection section) {
        WorldRule.SoftBorderSettings defaults = WorldRule.SoftBorderSettings.defaults();
        if (section == null) {
            return defaults;
        }
        return new WorldRule.SoftBorderSettings(
                section.getBoolean("release-vanilla-border", defaults.releaseVanillaBorder()),
                positiveDouble(section, "vanilla-border-size", defaults.vanillaBorderSize()),
                section.getBoolean("ignore-creative", defaults.ignoreCreative()),
                section.getBoolean("ignore-spectator", defaults.ignoreSpectator()),
                nonBlank(section.getString("bypass-permission"), defaults.bypassPermission()),
                Math.max(0.1D, section.getDouble("inside-buffer", defaults.insideBuffer())),
                Math.max(0.0D, section.getDouble("bounce-strength", defaults.bounceStrength())),
                Math.max(0.0D, section.getDouble("vertical-boost", defaults.verticalBoost())),
                section.getBoolean("protect-mounted-entities", defaults.protectMountedEntities()),
                Math.max(0.0D, section.getDouble("mounted-bounce-strength", defaults.mountedBounceStrength())),
                Math.max(0.0D, section.getDouble("mounted-vertical-boost", defaults.mountedVerticalBoost())),
                Math.max(0.0D, section.getDouble("max-outside-distance-before-teleport", defaults.maxOutsideDistanceBeforeTeleport())),
                Math.max(0L, TimeUtil.parseDurationMillis(section.getString("cooldown", "900ms"), defaults.cooldownMillis())),
                section.getString("message", defaults.message()),
                section.getString("action-bar", defaults.actionBar()),
                section.getString("sound", defaults.sound()),
                (float) section.getDouble("volume", defaults.volume()),
                (float) section.getDouble("pitch", defaults.pitch()),
                section.getBoolean("particles.enabled", defaults.particlesEnabled()),
                section.getString("particles.particle", defaults.particle()),
                Math.max(0, section.getInt("particles.count", defaults.particleCount())),
                Math.max(0.0D, section.getDouble("particles.offset", defaults.particleOffset())),
                Math.max(0.0D, section.getDouble("particles.speed", defaults.particleSpeed())),
                Math.max(1L, section.getLong("particles.interval-ticks", defaults.particleIntervalTicks())),
                Math.max(8.0D, section.getDouble("particles.view-distance", defaults.particleViewDistance())),
                Math.max(1.0D, section.getDouble("particles.spacing", defaults.particleSpacing()))
        );
    }

    /**
     * Keys must parse as base-10 integers; other keys are logged and dropped. Keys such as "01"
     * and "1" both become 1, and the later one replaces the earlier.
     */
    private Map<Integer, List<String>> integerCommandMap(ConfigurationSection section) {
        if (section == null) {
            return Map.of();
        }
        Map<Integer, List<String>> commands = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            try {
                int milestone = Integer.parseInt(key);
                commands.put(milestone, List.copyOf(section.getStringList(key)));
            } catch (NumberFormatException ex) {
                plugin.getLogger().warning("Ignoring non-numeric milestone key '" + key + "' at " + section.getCurrentPath() + ".");
            }
        }
        return Collections.unmodifiableMap(commands);
    }

    /**
     * Phase names are lowercased for case-insensitive matching, so keys differing only by case
     * collide and the later one wins.
     */
    private Map<String, List<String>> stringCommandMap(ConfigurationSection section) {
        if (section == null) {
            return Map.of();
        }
        Map<String, List<String>> commands = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            commands.put(key.toLowerCase(Locale.ROOT), List.copyOf(section.getStringList(key)));
        }
        return Collections.unmodifiableMap(commands);
    }

    /**
     * Returns the fallback, with a warning, for zero or negative values; a missing key yields the
     * fallback without a warning when the fallback is positive.
     */
    private double positiveDouble(ConfigurationSection section, String path, double fallback) {
        double value = section.getDouble(path, fallback);
        if (value <= 0.0D) {
            plugin.getLogger().warning("Invalid non-positive value at " + section.getCurrentPath() + "." + path + "; using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    private double parseDouble(Object value, double fallback) {
        // YAML numbers arrive as Number instances such as Integer or Double, so they convert
        // directly. Text such as "1500" goes through Double.parseDouble, and anything unparseable
        // returns the fallback.
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * A value of any type is turned into text, so a phase name written as 3 becomes "3"; only a
     * missing or null entry uses the fallback.
     */
    private String mapString(Map<?, ?> values, String key, String fallback) {
        Object value = values.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    private String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Returns an empty list for a null section; otherwise it copies whatever getStringList yields
     * for the path.
     */
    private List<String> stringList(ConfigurationSection section, String path) {
        if (section == null) {
            return List.of();
        }
        return List.copyOf(section.getStringList(path));
    }

    public FileConfiguration config() {
        return config;
    }

    public YamlConfiguration messages() {
        return messages;
    }

    public Map<String, WorldRule> worlds() {
        return worlds;
    }

    /**
     * The lookup ignores case because map keys were lowercased at load. It returns null for a null
     * key or an unknown world.
     */
    public WorldRule world(String key) {
        if (key == null) {
            return null;
        }
        return worlds.get(key.toLowerCase(Locale.ROOT));
    }

    public boolean dryRun() {
        return config.getBoolean("settings.dry-run", false);
    }

    public boolean debug() {
        return config.getBoolean("settings.debug", false);
    }

    public boolean applyBordersOnStartup() {
        return config.getBoolean("settings.apply-borders-on-startup", true);
    }

    /**
     * Converts seconds to ticks at 20 per second, so 30 gives 600. Zero or negative values become
     * 1 second, which is 20 ticks.
     */
    public long pollIntervalTicks() {
        return Math.max(1L, config.getLong("settings.poll-interval-seconds", 30L)) * 20L;
    }

    /**
     * Values below 1 are raised to 1.
     */
    public int maxCatchupExpansionsPerWorld() {
        return Math.max(1, config.getInt("settings.max-catchup-expansions-per-world", 20));
    }

    public String stateFileName() {
        return config.getString("state.file-name", "state.yml");
    }

    public long saveIntervalTicks() {
        // The floor is applied after converting to ticks, so anything under 1 second, including
        // negatives, becomes 20 ticks; 300 seconds gives 6000.
        return Math.max(20L, config.getLong("state.save-interval-seconds", 300L) * 20L);
    }

    public long legacyUsersMinimumPlaytimeMillis() {
        // The fallback 3600000 ms is 1 hour, matching the default "1h", and is used when the
        // configured text fails to parse.
        return TimeUtil.parseDurationMillis(config.getString("legacy-users.minimum-playtime", "1h"), 3600000L);
    }

    public boolean backupStateOnSave() {
        return config.getBoolean("state.backup-on-save", true);
    }

    public int backupKeep() {
        // A negative count is treated as 0.
        return Math.max(0, config.getInt("state.backup-keep", 10));
    }

    public boolean historyEnabled() {
        return config.getBoolean("history.enabled", true);
    }

    public String historyFileName() {
        return config.getString("history.file-name", "history.log");
    }

    public boolean guiEnabled() {
        return config.getBoolean("gui.enabled", true);
    }

    public String guiTitle() {
        return config.getString("gui.title", "&#3A2416&l\u1d05&#4A2D1B&l\u026a&#5A351F&l\u0280&#6A3F24&l\u1d1b&#7A4A2A&l\u0299&#8B6B35&l\u1d00&#A8873F&l\u0262&#D4AF37&l\u1d0d&#B9C63F&l\u1d04 &8| &#D4AF37&lBorders");
    }

    public boolean hooksEnabled() {
        return config.getBoolean("command-hooks.enabled", true);
    }

    public WorldRule.MilestoneRewardSettings globalMilestoneRewards() {
        return globalMilestoneRewards;
    }

    /**
     * The global hooks are read from the live config on each call, unlike the per-world hook lists
     * fixed into each WorldRule at load.
     */
    public List<String> globalBeforeCommands() {
        return config.getStringList("command-hooks.before-expansion");
    }

    public List<String> globalAfterCommands() {
        return config.getStringList("command-hooks.after-expansion");
    }

    public boolean webhookEnabled() {
        return config.getBoolean("webhook.enabled", false);
    }

    public String webhookUrl() {
        return config.getString("webhook.url", "");
    }

    public String webhookContent() {
        return config.getString("webhook.content", "");
    }

    public int webhookTimeoutSeconds() {
        // Values below 1 second are raised to 1.
        return Math.max(1, config.getInt("webhook.timeout-seconds", 8));
    }

    /**
     * Re-checks settings.debug on each call and logs at INFO with a "[debug] " prefix only when it
     * is true.
     */
    public void debug(String message) {
        if (debug()) {
            plugin.getLogger().log(Level.INFO, "[debug] " + message);
        }
    }
}
