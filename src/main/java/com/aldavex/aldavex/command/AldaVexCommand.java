/*
 * Handles the plugin's root command and its tab completion. The first argument is routed to a
 * handler that checks a permission node, resolves a configured world rule by key, calls into the
 * plugin's state, border, config and message managers, and reports back through message keys with
 * placeholder maps. Legacy-user handlers read each offline player's play-time statistic and record
 * or remove entries in the state manager, saving right after each change. Border handlers work
 * from the rule's center and the current size, which falls back to the rule's initial size when no
 * positive size is stored.
 */
package com.aldavex.aldavex.command;

import com.aldavex.aldavex.AldaVexPlugin;
import com.aldavex.aldavex.model.ExpansionReason;
import com.aldavex.aldavex.model.ExpansionResult;
import com.aldavex.aldavex.model.LegacyAccessReport;
import com.aldavex.aldavex.model.PhaseDefinition;
import com.aldavex.aldavex.model.WorldRule;
import com.aldavex.aldavex.service.TimeUtil;
import com.aldavex.aldavex.state.WorldProgress;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AldaVexCommand implements CommandExecutor, TabCompleter {
    /**
     * Used only to complete the first argument; dispatch in onCommand matches its own literals, so
     * a new subcommand must be added in both places.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "help",
            "reload",
            "status",
            "next",
            "legacy",
            "legacycheck",
            "tpborder",
            "tpborderside",
            "add",
            "expand",
            "setsize",
            "pause",
            "resume",
            "reset",
            "gui",
            "save"
    );

    /**
     * Serves both as tab-completion choices and as the whitelist teleportBorder checks the side
     * argument against.
     */
    private static final List<String> BORDER_SIDES = List.of("north", "south", "east", "west");

    private final AldaVexPlugin plugin;

    public AldaVexCommand(AldaVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // No arguments, or an explicit help, shows the configured help list instead of running
        // anything.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            plugin.messageManager().sendList(sender, "commands.help", Map.of());
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> reload(sender);
            case "status" -> status(sender, args);
            case "next" -> next(sender, args);
            case "legacy" -> legacy(sender, args);
            case "legacycheck" -> legacyCheck(sender, args);
            case "tpborder", "tpborderside" -> teleportBorder(sender, args);
            case "add" -> add(sender, args);
            case "expand" -> expand(sender, args);
            case "setsize" -> setSize(sender, args);
            case "pause" -> pause(sender, args);
            case "resume" -> resume(sender, args);
            case "reset" -> reset(sender, args);
            case "gui" -> gui(sender);
            case "save" -> save(sender);
            default -> plugin.messageManager().sendList(sender, "commands.help", Map.of());
        }
        // Always returns true, so Bukkit never prints the usage text from the plugin descriptor;
        // unknown subcommands get the help list from the default branch instead.
        return true;
    }

    /**
     * Accepts the longer form "add legacy users scan [duration]", also with "user", as a synonym
     * for "legacy scan [duration]"; any other shape falls through to help.
     */
    private void add(CommandSender sender, String[] args) {
        if (args.length >= 4 && args[1].equalsIgnoreCase("legacy")
                && (args[2].equalsIgnoreCase("users") || args[2].equalsIgnoreCase("user"))
                && args[3].equalsIgnoreCase("scan")) {
            scanLegacyUsers(sender, args.length >= 5 ? args[4] : null);
            return;
        }
        plugin.messageManager().sendList(sender, "commands.help", Map.of());
    }

    private void legacy(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.messageManager().sendList(sender, "commands.help", Map.of());
            return;
        }

        // The action word is lowercased with Locale.ROOT, so matching does not depend on the
        // server's default locale.
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "scan" -> scanLegacyUsers(sender, args.length >= 3 ? args[2] : null);
            case "list" -> listLegacyUsers(sender);
            case "add" -> addLegacyUser(sender, args);
            case "remove" -> removeLegacyUser(sender, args);
            default -> plugin.messageManager().sendList(sender, "commands.help", Map.of());
        }
    }

    /**
     * Scans every offline player who has joined before and records those whose play time reaches
     * the minimum, then saves once after the loop rather than per player.
     */
    private void scanLegacyUsers(CommandSender sender, String rawMinimum) {
        if (!has(sender, "aldavex.legacy")) {
            plugin.messageManager().send(sender, "commands.no-permission");
            return;
        }

        // A missing or blank argument uses the configured minimum directly; otherwise the
        // configured minimum is passed to the parser alongside the raw text.
        long minimumMillis = rawMinimum == null || rawMinimum.isBlank()
                ? plugin.configManager().legacyUsersMinimumPlaytimeMillis()
                : TimeUtil.parseDurationMillis(rawMinimum, plugin.configManager().legacyUsersMinimumPlaytimeMillis());
        // Converts milliseconds to game ticks at 50 ms per tick, e.g. 1h = 3,600,000 ms gives
        // 72,000 ticks; the floor of 1 keeps a zero or tiny minimum from matching players with no
        // recorded play time.
        long minimumTicks = Math.max(1L, minimumMillis / 50L);
        int scanned = 0;
        int matched = 0;
        int added = 0;

        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (!player.hasPlayedBefore()) continue;
            // Counts every player who has played before, including those below the minimum, so
            // scanned is always at least matched.
            scanned++;
            long playtimeTicks = playtimeTicks(player);
            if (playtimeTicks < minimumTicks) continue;

            matched++;
            // Players already listed still count as matched, but added only grows when
            // addLegacyUser returns true; the source tag records the minimum used for this scan.
            if (plugin.stateManager().addLegacyUser(
                    player.getUniqueId(),
                    player.getName(),
                    playtimeTicks,
                    "scan:" + TimeUtil.formatDuration(minimumMillis)
            )) {
                added++;
            }
        }

        plugin.stateManager().saveQuietly();
        plugin.messageManager().send(sender, "commands.legacy-scan", Map.of(
                "scanned", String.valueOf(scanned),
                "matched", String.valueOf(matched),
                "added", String.valueOf(added),
                "total", String.valueOf(plugin.stateManager().legacyUsers().size()),
                "minimum", TimeUtil.formatDuration(minimumMillis)
        ));
    }

    private void listLegacyUsers(CommandSender sender) {
        if (!has(sender, "aldavex.legacy")) {
            plugin.messageManager().send(sender, "commands.no-permission");
            return;
        }

        // The header reports the full count even though at most 20 lines follow.
        plugin.messageManager().send(sender, "commands.legacy-list-header", Map.of(
                "count", String.valueOf(plugin.stateManager().legacyUsers().size())
        ));
        // Sorted by lowercased name, so the 20 shown are the alphabetically first and the output
        // is stable between calls.
        plugin.stateManager().legacyUsers().entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getValue().name().toLowerCase(Locale.ROOT)))
                .limit(20)
                .forEach(entry -> plugin.messageManager().send(sender, "commands.legacy-list-line", Map.of(
                        "name", entry.getValue().name(),
                        "uuid", entry.getKey().toString(),
                        "playtime", TimeUtil.formatDuration(entry.getValue().playtimeTicks() * 50L),
                        "source", entry.getValue().source()
                )));
    }

    private void addLegacyUser(CommandSender sender, String[] args) {
        if (!has(sender, "aldavex.legacy")) {
            plugin.messageManager().send(sender, "commands.no-permission");
            return;
        }
        if (args.length < 3) {
            plugin.messageManager().sendList(sender, "commands.help", Map.of());
            return;
        }

        // Looked up by name, so this works for players who are offline; the name shown falls back
        // to the typed argument when the player has no known name.
        OfflinePlayer player = Bukkit.getOfflinePlayer(args[2]);
        long playtimeTicks = playtimeTicks(player);
        // The same call serves add and update: a false return is reported as "updated", and the
        // play time and manual source are passed again either way.
        boolean added = plugin.stateManager().addLegacyUser(player.getUniqueId(), player.getName(), playtimeTicks, "manual:" + sender.getName());
        plugin.stateManager().saveQuietly();
        plugin.messageManager().send(sender, "commands.legacy-add", Map.of(
                "name", player.getName() == null ? args[2] : player.getName(),
                "status", added ? "added" : "updated"
        ));
    }

    private void removeLegacyUser(CommandSender sender, String[] args) {
        if (!has(sender, "aldavex.legacy")) {
            plugin.messageManager().send(sender, "commands.no-permission");
            return;
        }
        if (args.length < 3) {
            plugin.messageManager().sendList(sender, "commands.help", Map.of());
            return;
        }

        // A valid UUID string is looked up by UUID; anything else is treated as a player name.
        UUID uuid = parseUuid(args[2]);
        OfflinePlayer player = uuid == null ? Bukkit.getOfflinePlayer(args[2]) : Bukkit.getOfflinePlayer(uuid);
        boolean removed = plugin.stateManager().removeLegacyUser(player.getUniqueId());
        plugin.stateManager().saveQuietly();
        plugin.messageManager().send(sender, "commands.legacy-remove", Map.of(
                "name", player.getName() == null ? args[2] : player.getName(),
                "status", removed ? "removed" : "not listed"
        ));
    }

    /**
     * Statistic.PLAY_ONE_MINUTE counts ticks despite its name. Any runtime failure reading it is
     * treated as no play time, and negative values are floored to 0, so the scan and add paths
     * never see a negative duration.
     */
    private long playtimeTicks(OfflinePlayer player) {
        try {
            return Math.max(0L, player.getStatistic(Statistic.PLAY_ONE_MINUTE));
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    /**
     * Returns null rather than throwing, letting removeLegacyUser choose name lookup for non-UUID
     * input.
     */
    private UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private void reload(CommandSender sender) {
        if (!has(sender, "aldavex.reload")) {
            plugin.messageManager().send(sender, "commands.no-permission");
            return;
        }
        plugin.reloadAldaVex();
        plugin.messageManager().send(sender, "commands.reload");
    }

    private void save(CommandSender sender) {
        if (!has(sender, "aldavex.admin")) {
            plugin.messageManager().send(sender, "commands.no-permission");
            return;
        }
        plugin.saveAll();
        plugin.messageManager().send(sender, "commands.saved");
    }

    private void status(CommandSender sender, String[] args) {
        if (!has(sender, "aldavex.status")) {
            plugin.messageManager().send(sender, "commands.no-permission");
            return;
        }
        // With a world key only that rule's line is sent; without one the header is followed by a
        // line for every configured world.
        if (args.length >= 2) {
            WorldRule rule = rule(sender, args[1]);
            if (rule == null) return;
            plugin.messageManager().send(sender, "commands.status-line", placeholders(rule));
            return;
        }

        plugin.messageManager().send(sender, "commands.status-header", Map.of("count", String.valueOf(plugin.configManager().worlds().size())));
        for (WorldRule rule : plugin.configManager().worlds().values()) {
            plugin.messageManager().send(sender, "commands.status-line", placeholders(rule));
        }
    }

    private void next(CommandSender sender, String[] args) {
        if (!has(sender, "aldavex.status")) {
            plugin.messageManager().send(sender, "commands.no-permission");
            return;
        }
        if (args.length >= 2) {
            WorldRule rule = rule(sender, args[1]);
            if (rule == null) return;
            plugin.messageManager().send(sender, "commands.next-line", placeholders(rule));
            return;
        }

        // Unlike status, the all-worlds form sends no header.
        for (WorldRule rule : plugin.configManager().worlds().values()) {
            plugin.messageManager().send(sender, "commands.next-line", placeholders(rule));
        }
    }

    private void legacyCheck(CommandSender sender, String[] args) {
        if (!has(sender, "aldavex.status")) {
            plugin.messageManager().send(sender, "commands.no-permission");
            return;
        }
        if (args.length < 2) {
            plugin.messageManager().sendList(sender, "commands.help", Map.of());
            return;
        }

        WorldRule rule = rule(sender, args[1]);
        if (rule == null) return;

        // Recommends the larger of the initial size and the size the report needs, e.g. initial
        // 1000 and required 1400 gives 1400, so the recommendation never drops below the
        // configured start.
        LegacyAccessReport report = plugin.borderManager().legacyAccessReport(rule);
        double recommended = Math.max(rule.initialSize(), report.requiredSize());
        plugin.messageManager().send(sender, "commands.legacy-check", Map.of(
                "world", rule.worldName(),
                "locations", String.valueOf(report.includedLocations()),
                "required_size", TimeUtil.formatSize(report.requiredSize()),
                "recommended_size", TimeUtil.formatSize(recommended),
                "initial_size", TimeUtil.formatSize(rule.initialSize()),
                "farthest", report.farthestLocationName()
        ));
    }

    private void teleportBorder(CommandSender sender, String[] args) {
        if (!has(sender, "aldavex.tpborder")) {
            plugin.messageManager().send(sender, "commands.no-permission");
            return;
        }
        // Only players can teleport, so console senders stop here after the permission check.
        if (!(sender instanceof Player player)) {
            plugin.messageManager().send(sender, "commands.player-only");
            return;
        }
        if (args.length < 2) {
            plugin.messageManager().sendList(sender, "commands.help", Map.of());
            return;
        }

        WorldRule rule = rule(sender, args[1]);
        if (rule == null) return;

        World world = Bukkit.getWorld(rule.worldName());
        if (world == null) {
            plugin.messageManager().send(sender, "commands.tp-border-failed", Map.of(
                    "world", rule.worldName(),
                    "reason", "world is not loaded"
            ));
            return;
        }

        // An explicit side is lowercased before the check; when omitted, nearestSide picks one,
        // and that result is always in BORDER_SIDES.
        String side = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : nearestSide(player, rule);
        if (!BORDER_SIDES.contains(side)) {
            plugin.messageManager().send(sender, "commands.tp-border-failed", Map.of(
                    "world", rule.worldName(),
                    "reason", "side must be north, south, east, or west"
            ));
            return;
        }

        // Y is replaced after x and z are fixed because safeY reads the block column at the
        // destination.
        Location destination = borderPreviewLocation(player, world, rule, side);
        destination.setY(safeY(world, destination));
        player.teleport(destination);
        plugin.messageManager().send(player, "commands.tp-border", Map.of(
                "world", rule.worldName(),
                "side", side,
                "size", TimeUtil.formatSize(currentSize(rule))
        ));
    }

    private void expand(CommandSender sender, String[] args) {
        if (!has(sender, "aldavex.expand")) {
            plugin.messageManager().send(sender, "commands.no-permission");
            return;
        }
        if (args.length < 2) {
            plugin.messageManager().sendList(sender, "commands.help", Map.of());
            return;
        }

        WorldRule rule = rule(sender, args[1]);
        if (rule == null) return;

        // The manual reason and sender name are passed through to the border manager, which
        // decides success and supplies the failure reason shown to the sender.
        ExpansionResult result = plugin.borderManager().expand(rule, ExpansionReason.MANUAL, sender.getName(), true);
        if (result.success()) {
            plugin.messageManager().send(sender, "commands.expanded", Map.of(
                    "world", rule.worldName(),
                    "old_size", TimeUtil.formatSize(result.oldSize()),
                    "new_size", TimeUtil.formatSize(result.newSize())
            ));
        } else {
            plugin.messageManager().send(sender, "commands.expand-failed", Map.of(
                    "world", rule.worldName(),
                    "reason", result.reason()
            ));
        }
    }

    private void setSize(CommandSender sender, String[] args) {
        if (!has(sender, "aldavex.setsize")) {
            plugin.messageManager().send(sender, "commands.no-permission");
            return;
        }
        if (args.length < 3) {
            plugin.messageManager().sendList(sender, "commands.help", Map.of());
            return;
        }

        WorldRule rule = rule(sender, args[1]);
        if (rule == null) return;

        double size;
        try {
            // Commas are stripped first so "10,000" parses as 10000.
            size = Double.parseDouble(args[2].replace(",", ""));
        } catch (NumberFormatException ex) {
            plugin.messageManager().send(sender, "commands.invalid-number");
            return;
        }

        // Force is only set by the literal word "force" as the fourth argument; anything else
        // there is ignored.
        boolean force = args.length >= 4 && args[3].equalsIgnoreCase("force");
        ExpansionResult result = plugin.borderManager().setSize(rule, size, sender.getName(), force);
        if (result.success()) {
            plugin.messageManager().send(sender, "commands.set-size", Map.of(
                    "world", rule.worldName(),
                    "new_size", TimeUtil.formatSize(result.newSize())
            ));
        } else {
            plugin.messageManager().send(sender, "commands.set-size-failed", Map.of(
                    "world", rule.worldName(),
                    "reason", result.reason()
            ));
        }
    }

    private void pause(CommandSender sender, String[] args) {
        if (!has(sender, "aldavex.pause")) {
            plugin.messageManager().send(sender, "commands.no-permission");
            return;
        }
        // With no world argument, or an unknown one, rule is null and the method returns; only the
        // unknown-world case sends a message.
        WorldRule rule = args.length >= 2 ? rule(sender, args[1]) : null;
        if (rule == null) return;
        plugin.borderManager().pause(rule);
        plugin.messageManager().send(sender, "commands.paused", Map.of("world", rule.worldName()));
    }

    private void resume(CommandSender sender, String[] args) {
        if (!has(sender, "aldavex.resume")) {
            plugin.messageManager().send(sender, "commands.no-permission");
            return;
        }
        WorldRule rule = args.length >= 2 ? rule(sender, args[1]) : null;
        if (rule == null) return;
        plugin.borderManager().resume(rule);
        plugin.messageManager().send(sender, "commands.resumed", Map.of("world", rule.worldName()));
    }

    private void reset(CommandSender sender, String[] args) {
        if (!has(sender, "aldavex.reset")) {
            plugin.messageManager().send(sender, "commands.no-permission");
            return;
        }
        WorldRule rule = args.length >= 2 ? rule(sender, args[1]) : null;
        if (rule == null) return;

        // Here force is the third argument, since reset takes no size.
        boolean force = args.length >= 3 && args[2].equalsIgnoreCase("force");
        ExpansionResult result = plugin.borderManager().reset(rule, sender.getName(), force);
        if (result.success()) {
            plugin.messageManager().send(sender, "commands.reset", Map.of("world", rule.worldName()));
        } else {
            plugin.messageManager().send(sender, "commands.set-size-failed", Map.of(
                    "world", rule.worldName(),
                    "reason", result.reason()
            ));
        }
    }

    private void gui(CommandSender sender) {
        if (!has(sender, "aldavex.gui")) {
            plugin.messageManager().send(sender, "commands.no-permission");
            return;
        }
        if (!(sender instanceof Player player)) {
            plugin.messageManager().send(sender, "commands.player-only");
            return;
        }
        // The config switch is checked after the player check, so console senders get player-only
        // even when the GUI is disabled.
        if (!plugin.configManager().guiEnabled()) {
            plugin.messageManager().send(sender, "commands.gui-disabled");
            return;
        }
        plugin.adminGuiManager().open(player);
    }

    /**
     * Sends the unknown-world message itself and returns null, so callers only need to return on
     * null without messaging again.
     */
    private WorldRule rule(CommandSender sender, String key) {
        WorldRule rule = plugin.configManager().world(key);
        if (rule == null) {
            plugin.messageManager().send(sender, "commands.unknown-world", Map.of("world", key));
        }
        return rule;
    }

    /**
     * Builds the placeholder map used by status and next lines. Map.ofEntries is needed because
     * there are twelve entries, more than Map.of accepts, and it rejects null values, which is why
     * phase and next size get text fallbacks.
     */
    private Map<String, String> placeholders(WorldRule rule) {
        WorldProgress progress = plugin.stateManager().progress(rule.key());
        OptionalDouble nextSize = plugin.borderManager().nextSize(rule, progress);
        PhaseDefinition phase = plugin.borderManager().currentPhase(rule, progress);
        // Stays "manual" unless the trigger mode uses time and an expansion has happened; e.g.
        // last expansion at t with a one-hour interval, checked at t plus 1,000,000 ms, leaves
        // 2,600,000 ms to format, and a past target shows "due".
        String nextTime = "manual";
        if (rule.triggers().mode().usesTime() && progress.lastExpansionAt() > 0L) {
            long next = progress.lastExpansionAt() + rule.triggers().timeIntervalMillis();
            nextTime = next <= System.currentTimeMillis() ? "due" : TimeUtil.formatDuration(next - System.currentTimeMillis());
        }
        return Map.ofEntries(
                Map.entry("key", rule.key()),
                Map.entry("world", rule.worldName()),
                Map.entry("enabled", String.valueOf(rule.enabled())),
                Map.entry("size", TimeUtil.formatSize(plugin.borderManager().displaySize(rule, progress))),
                Map.entry("next_size", nextSize.isPresent() ? TimeUtil.formatSize(nextSize.getAsDouble()) : "max"),
                Map.entry("border_mode", rule.borderMode().name()),
                Map.entry("phase", phase == null ? "none" : phase.name()),
                Map.entry("paused", String.valueOf(progress.paused())),
                Map.entry("trigger", plugin.triggerEvaluator().describeTrigger(rule, progress)),
                Map.entry("next_time", nextTime),
                Map.entry("expansion_count", String.valueOf(progress.expansionCount())),
                Map.entry("unique_progress",
                        plugin.playerStatsManager().uniquePlayerCount()
                                + "/"
                                + (progress.uniquePlayersAtLastExpansion() + rule.triggers().uniquePlayersEvery()))
        );
    }

    /**
     * Keeps the player's position along the wall but pins the chosen side's coordinate just inside
     * the border. With center 0, size 1000 and inside buffer 5: half 500, inset 6, so north puts z
     * at -494, and a player at x 800 is clamped to x 494.
     */
    private Location borderPreviewLocation(Player player, World world, WorldRule rule, String side) {
        double half = currentSize(rule) / 2.0;
        // The inset is at least 3 blocks and always one more than the soft border's inside buffer.
        double inset = Math.max(3.0, rule.softBorder().insideBuffer() + 1.0);
        double x = clamp(player.getLocation().getX(), rule.centerX() - half + inset, rule.centerX() + half - inset);
        double z = clamp(player.getLocation().getZ(), rule.centerZ() - half + inset, rule.centerZ() + half - inset);

        switch (side) {
            case "north" -> z = rule.centerZ() - half + inset;
            case "south" -> z = rule.centerZ() + half - inset;
            case "east" -> x = rule.centerX() + half - inset;
            case "west" -> x = rule.centerX() - half + inset;
            default -> {
            }
        }
        // Y, yaw and pitch are copied from the player; the caller then replaces Y with a surface
        // height.
        return new Location(world, x, player.getLocation().getY(), z, player.getLocation().getYaw(), player.getLocation().getPitch());
    }

    /**
     * Measures the distance from the player to each border line. With center 0 and size 200, a
     * player at x 90, z 0 is 100 from north and south, 10 from east and 190 from west, so east
     * wins. Ties resolve in the order north, south, east, west.
     */
    private String nearestSide(Player player, WorldRule rule) {
        double half = currentSize(rule) / 2.0;
        double north = Math.abs(player.getLocation().getZ() - (rule.centerZ() - half));
        double south = Math.abs(player.getLocation().getZ() - (rule.centerZ() + half));
        double east = Math.abs(player.getLocation().getX() - (rule.centerX() + half));
        double west = Math.abs(player.getLocation().getX() - (rule.centerX() - half));
        double min = Math.min(Math.min(north, south), Math.min(east, west));
        if (min == north) return "north";
        if (min == south) return "south";
        return min == east ? "east" : "west";
    }

    private double currentSize(WorldRule rule) {
        WorldProgress progress = plugin.stateManager().progress(rule.key());
        // A stored size of zero or less counts as not yet set, so the rule's initial size is used
        // instead.
        return progress.currentSize() > 0.0D ? progress.currentSize() : rule.initialSize();
    }

    /**
     * Places the player one block above the highest block in the column, kept between one above
     * the minimum height and two below the maximum; e.g. minimum -64, maximum 320 and highest
     * block 70 gives 71.
     */
    private double safeY(World world, Location location) {
        int x = location.getBlockX();
        int z = location.getBlockZ();
        int highest = world.getHighestBlockYAt(x, z);
        return Math.max(world.getMinHeight() + 1.0D, Math.min(world.getMaxHeight() - 2.0D, highest + 1.0D));
    }

    /**
     * If min exceeds max, min wins, e.g. size 4 gives half 2 and inset 3, so the range around the
     * center is +1 to -1 and the result is center + 1.
     */
    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * aldavex.admin grants every subcommand in addition to its own specific node.
     */
    private boolean has(CommandSender sender, String permission) {
        return sender.hasPermission("aldavex.admin") || sender.hasPermission(permission);
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Completes by argument position: first the subcommand, then world keys, sides, legacy
        // actions, durations or the word force, matching what each handler reads.
        if (args.length == 1) {
            return filter(SUBCOMMANDS, args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // World keys come from the configured rules, not loaded worlds, since handlers resolve
        // worlds through configManager().world(key).
        if (args.length == 2 && List.of("status", "next", "legacycheck", "tpborder", "tpborderside", "expand", "setsize", "pause", "resume", "reset").contains(sub)) {
            return filter(new ArrayList<>(plugin.configManager().worlds().keySet()), args[1]);
        }
        if (args.length == 3 && List.of("tpborder", "tpborderside").contains(sub)) {
            return filter(BORDER_SIDES, args[2]);
        }
        if (sub.equals("legacy")) {
            if (args.length == 2) return filter(List.of("scan", "list", "add", "remove"), args[1]);
            // These durations are only suggestions; scanLegacyUsers accepts whatever the time
            // parser accepts.
            if (args.length == 3 && args[1].equalsIgnoreCase("scan")) return filter(List.of("1h", "30m", "2h"), args[2]);
            if (args.length == 3 && List.of("add", "remove").contains(args[1].toLowerCase(Locale.ROOT))) {
                // Only online names are offered, although add and remove also accept offline names
                // and, for remove, UUIDs.
                return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[2]);
            }
        }
        if (sub.equals("add")) {
            if (args.length == 2) return filter(List.of("legacy"), args[1]);
            if (args.length == 3 && args[1].equalsIgnoreCase("legacy")) return filter(List.of("users"), args[2]);
            if (args.length == 4 && args[1].equalsIgnoreCase("legacy") && args[2].equalsIgnoreCase("users")) return filter(List.of("scan"), args[3]);
            if (args.length == 5 && args[1].equalsIgnoreCase("legacy") && args[2].equalsIgnoreCase("users") && args[3].equalsIgnoreCase("scan")) {
                return filter(List.of("1h", "30m", "2h"), args[4]);
            }
        }
        if (args.length == 4 && sub.equals("setsize")) {
            return filter(List.of("force"), args[3]);
        }
        if (args.length == 3 && sub.equals("reset")) {
            return filter(List.of("force"), args[2]);
        }
        // Returns an empty list rather than null, since a null return makes Bukkit fall back to
        // suggesting online player names.
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps the input order; an empty prefix returns every
     * value.
     */
    private List<String> filter(List<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower))
                .toList();
    }
}
