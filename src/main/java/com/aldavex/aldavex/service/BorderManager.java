/*
 * Keeps each configured world's border size in step between saved progress and the server.
 * initializeRule either seeds a new WorldProgress from config or restores the saved one, then
 * applies it. expand, setSize and reset change the size, write the result into the WorldProgress
 * shared through StateManager and save it, and expand then runs history, announcements, webhook
 * and command hooks in a fixed order. Sizes are full edge widths in blocks, compared with a small
 * tolerance. legacyAccessReport works out how wide the border must be to reach recorded player and
 * named locations, and startup uses it to raise the size.
 */
package com.aldavex.aldavex.service;

import com.aldavex.aldavex.AldaVexPlugin;
import com.aldavex.aldavex.config.ConfigManager;
import com.aldavex.aldavex.config.MessageManager;
import com.aldavex.aldavex.model.BorderMode;
import com.aldavex.aldavex.model.ExpansionReason;
import com.aldavex.aldavex.model.ExpansionResult;
import com.aldavex.aldavex.model.GrowthMode;
import com.aldavex.aldavex.model.LegacyAccessReport;
import com.aldavex.aldavex.model.PhaseDefinition;
import com.aldavex.aldavex.model.WorldRule;
import com.aldavex.aldavex.state.PlayerStatsManager;
import com.aldavex.aldavex.state.StateManager;
import com.aldavex.aldavex.state.WorldProgress;

import java.util.OptionalDouble;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Player;

public final class BorderManager {
    /**
     * Tolerance for size comparisons, so that rounding noise in doubles is not treated as growth
     * or shrinkage.
     */
    private static final double EPSILON = 0.0001;

    private final AldaVexPlugin plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final StateManager stateManager;
    private final PlayerStatsManager playerStatsManager;
    private final CommandHookManager commandHookManager;
    private final WebhookNotifier webhookNotifier;
    private final HistoryLogger historyLogger;

    public BorderManager(
            AldaVexPlugin plugin,
            ConfigManager configManager,
            MessageManager messageManager,
            StateManager stateManager,
            PlayerStatsManager playerStatsManager,
            CommandHookManager commandHookManager,
            WebhookNotifier webhookNotifier,
            HistoryLogger historyLogger
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.stateManager = stateManager;
        this.playerStatsManager = playerStatsManager;
        this.commandHookManager = commandHookManager;
        this.webhookNotifier = webhookNotifier;
        this.historyLogger = historyLogger;
    }

    /**
     * Saves once after all enabled worlds are initialized rather than once per world, and does
     * nothing when startup application is off.
     */
    public void applyStartupRules() {
        if (!configManager.applyBordersOnStartup()) {
            return;
        }
        for (WorldRule rule : configManager.worlds().values()) {
            if (rule.enabled()) {
                initializeRule(rule);
            }
        }
        stateManager.saveQuietly();
    }

    /**
     * Takes one of two paths: first-time setup picks a size and resets all counters, while later
     * starts re-apply the saved size after no-shrink and legacy checks. Neither path saves state;
     * callers do.
     */
    public ExpansionResult initializeRule(WorldRule rule) {
        World world = Bukkit.getWorld(rule.worldName());
        if (world == null) {
            plugin.getLogger().warning("Configured world '" + rule.worldName() + "' for key '" + rule.key() + "' is not loaded. Skipping border initialization.");
            return ExpansionResult.failure("missing world");
        }

        WorldProgress progress = stateManager.progress(rule.key());
        WorldBorder border = world.getWorldBorder();
        if (rule.borderMode() == BorderMode.WORLD_BORDER) {
            border.setCenter(rule.centerX(), rule.centerZ());
        } else if (rule.softBorder().releaseVanillaBorder()) {
            releaseVanillaBorder(world, rule);
        }

        if (!progress.initialized()) {
            double size = rule.importCurrentBorder() ? border.getSize() : rule.initialSize();
            LegacyAccessReport legacyReport = legacyAccessReport(rule);
            // Legacy access can only raise the starting size. Example: a start of 1000 and a
            // required 1600 give 1600.
            if (legacyReport.requiredSize() > size + EPSILON) {
                plugin.getLogger().warning("Legacy access increased initial border for '" + rule.key() + "' from "
                        + TimeUtil.formatSize(size) + " to " + TimeUtil.formatSize(legacyReport.requiredSize())
                        + " blocks to include " + legacyReport.includedLocations() + " known beta location(s). Farthest: "
                        + legacyReport.farthestLocationName() + ".");
                size = legacyReport.requiredSize();
            }
            // The max cap comes after the legacy raise. enforceInitialMax may keep the raised size
            // above max, and the warning below fires only when the cap cut into what legacy access
            // needed.
            size = enforceInitialMax(rule, size, legacyReport);
            if (legacyReport.requiredSize() > size + EPSILON) {
                plugin.getLogger().warning("Legacy access for '" + rule.key() + "' needs "
                        + TimeUtil.formatSize(legacyReport.requiredSize()) + " blocks, but max-size enforcement capped startup at "
                        + TimeUtil.formatSize(size) + ". Increase max-size or set legacy-access.allow-start-above-max-size: true.");
            }
            progress.initialized(true);
            progress.currentSize(size);
            progress.currentPhaseIndex(rule.phaseIndexForSize(size));
            progress.expansionCount(0);
            // Records the current time and unique player count as the baseline that later
            // expansions are measured from.
            progress.lastExpansionAt(System.currentTimeMillis());
            progress.uniquePlayersAtLastExpansion(playerStatsManager.uniquePlayerCount());
            progress.clearReminders();
            applyBorder(world, rule, size, 0L);
            plugin.getLogger().info("Initialized '" + rule.key() + "' border at " + TimeUtil.formatSize(size) + " blocks.");
            return ExpansionResult.success(border.getSize(), size, currentPhase(rule, progress));
        }

        // A saved size of 0 or less counts as unset and falls back to the configured initial size,
        // capped by max-size. A saved size is kept, even above max-size.
        double target = progress.currentSize() > 0 ? progress.currentSize() : enforceMax(rule, rule.initialSize());
        // Only in world-border mode, the server border is adopted instead of being shrunk to the
        // saved size. Example: saved 2000 and server 2500 give a target of 2500, with the phase
        // index recomputed to match.
        if (rule.borderMode() == BorderMode.WORLD_BORDER && rule.noShrinkProtection() && border.getSize() > target + EPSILON) {
            plugin.getLogger().warning("No-shrink protection kept '" + rule.key() + "' at current server border size "
                    + TimeUtil.formatSize(border.getSize()) + " instead of saved size " + TimeUtil.formatSize(target) + ".");
            target = border.getSize();
            progress.currentSize(target);
            progress.currentPhaseIndex(rule.phaseIndexForSize(target));
        }
        // On later starts legacy reconciliation can only grow the target. A required size still
        // above the target after capping is applied, and any smaller result is ignored.
        if (rule.legacyAccess().enabled() && rule.legacyAccess().reconcileOnStartup()) {
            LegacyAccessReport legacyReport = legacyAccessReport(rule);
            if (legacyReport.requiredSize() > target + EPSILON) {
                double adjusted = enforceInitialMax(rule, legacyReport.requiredSize(), legacyReport);
                if (adjusted > target + EPSILON) {
                    plugin.getLogger().warning("Legacy access reconciled saved border for '" + rule.key() + "' from "
                            + TimeUtil.formatSize(target) + " to " + TimeUtil.formatSize(adjusted) + " blocks to include known beta locations. Farthest: "
                            + legacyReport.farthestLocationName() + ".");
                    target = adjusted;
                    progress.currentSize(target);
                    progress.currentPhaseIndex(rule.phaseIndexForSize(target));
                }
            }
        }
        // A transition of 0 restores the size instantly instead of animating it at startup.
        applyBorder(world, rule, target, 0L);
        return ExpansionResult.success(border.getSize(), target, currentPhase(rule, progress));
    }

    /**
     * Checks run in a fixed order: disabled world, missing world, then pause and manual-only
     * (automatic reasons only), then dry-run, and all of them before any size is computed. The
     * before hooks run ahead of the border change, and progress is saved before history,
     * announcements, webhook and the after and milestone hooks run.
     */
    public ExpansionResult expand(WorldRule rule, ExpansionReason reason, String actor, boolean force) {
        if (!rule.enabled()) {
            return ExpansionResult.failure("world disabled");
        }
        World world = Bukkit.getWorld(rule.worldName());
        if (world == null) {
            return ExpansionResult.failure(configManager.messages().getString("expansion.missing-world", "missing world"));
        }

        WorldProgress progress = stateManager.progress(rule.key());
        // Lazily initializes a world that has never been set up, so expansion starts from a known
        // size.
        if (!progress.initialized()) {
            initializeRule(rule);
        }
        if (reason.automatic() && progress.paused()) {
            return ExpansionResult.failure(configManager.messages().getString("expansion.paused", "paused"));
        }
        if (reason.automatic() && (rule.manualOnly() || rule.triggers().manualOnly())) {
            return ExpansionResult.failure(configManager.messages().getString("expansion.manual-only", "manual only"));
        }
        if (configManager.dryRun()) {
            return ExpansionResult.failure(configManager.messages().getString("expansion.dry-run", "dry-run"));
        }

        // Uses the server border as the old size when no size is saved.
        double oldSize = progress.currentSize() > 0 ? progress.currentSize() : world.getWorldBorder().getSize();
        OptionalDouble next = nextSize(rule, progress);
        if (next.isEmpty()) {
            return ExpansionResult.failure(configManager.messages().getString("expansion.max-reached", "max reached"));
        }
        // Example: max 5000, current 4900, growth 250 gives 5000. Once the current size is already
        // 5000, the result equals the old size and fails unless forced. A size already above max
        // (legacy access) is kept, not lowered.
        double newSize = Math.max(oldSize, enforceMax(rule, next.getAsDouble()));
        // force lets a zero-growth expansion through, and it still counts as an expansion and runs
        // every hook.
        if (newSize <= oldSize + EPSILON && !force) {
            return ExpansionResult.failure(configManager.messages().getString("expansion.max-reached", "max reached"));
        }

        // The phase must be computed before progress is updated, because phaseAfterExpansion reads
        // the current phase index before it changes.
        PhaseDefinition phase = phaseAfterExpansion(rule, progress, newSize);
        commandHookManager.runBefore(rule, oldSize, newSize, reason, actor, phase);
        applyBorder(world, rule, newSize, rule.transitionSeconds());
        updateProgressAfterSizeChange(rule, progress, newSize, reason);
        stateManager.saveQuietly();
        historyLogger.record(rule, oldSize, newSize, reason, actor, phase);
        messageManager.announceExpansion(rule, oldSize, newSize, reason, actor, phase);
        webhookNotifier.notifyExpansion(rule, oldSize, newSize, reason, actor, phase);
        commandHookManager.runAfter(rule, oldSize, newSize, reason, actor, phase);
        // Receives the count already incremented by updateProgressAfterSizeChange, so the first
        // expansion after initialization reports 1.
        commandHookManager.runMilestoneRewards(rule, oldSize, newSize, reason, actor, phase, progress.expansionCount());
        return ExpansionResult.success(oldSize, newSize, phase);
    }

    /**
     * Unlike expand, this records history only: no announcement, webhook or command hooks, and the
     * expansion count does not change. force skips both the max cap and the no-shrink check.
     */
    public ExpansionResult setSize(WorldRule rule, double size, String actor, boolean force) {
        if (size <= 0) {
            return ExpansionResult.failure("invalid size");
        }
        World world = Bukkit.getWorld(rule.worldName());
        if (world == null) {
            return ExpansionResult.failure(configManager.messages().getString("expansion.missing-world", "missing world"));
        }
        if (configManager.dryRun()) {
            return ExpansionResult.failure(configManager.messages().getString("expansion.dry-run", "dry-run"));
        }

        WorldProgress progress = stateManager.progress(rule.key());
        // Initialization happens before the old size is read, so a first set is compared against
        // the initialized size.
        if (!progress.initialized()) {
            initializeRule(rule);
        }
        double oldSize = progress.currentSize() > 0 ? progress.currentSize() : world.getWorldBorder().getSize();
        double newSize = force ? size : enforceMax(rule, size);
        // Example: with an old size of 3000 and a request for 2000, this fails unless forced.
        // Growth is always allowed.
        if (rule.noShrinkProtection() && newSize + EPSILON < oldSize && !force) {
            return ExpansionResult.failure(configManager.messages().getString("expansion.no-shrink", "no shrink"));
        }

        PhaseDefinition phase = phaseForSize(rule, newSize);
        applyBorder(world, rule, newSize, rule.transitionSeconds());
        updateProgressAfterSizeChange(rule, progress, newSize, ExpansionReason.SET_SIZE);
        stateManager.saveQuietly();
        historyLogger.record(rule, oldSize, newSize, ExpansionReason.SET_SIZE, actor, phase);
        return ExpansionResult.success(oldSize, newSize, phase);
    }

    /**
     * The no-shrink check is done here against the configured initial size, and setSize is then
     * forced so the initial size is applied without the max cap. A successful reset writes two
     * history entries, SET_SIZE and then RESET, and clears pause and the expansion count.
     */
    public ExpansionResult reset(WorldRule rule, String actor, boolean force) {
        WorldProgress progress = stateManager.progress(rule.key());
        // Read straight from progress with no fallback, so it is 0 for a world that was never
        // initialized.
        double oldSize = progress.currentSize();
        double target = rule.initialSize();
        if (rule.noShrinkProtection() && target + EPSILON < oldSize && !force) {
            return ExpansionResult.failure(configManager.messages().getString("expansion.no-shrink", "no shrink"));
        }
        ExpansionResult result = setSize(rule, target, actor, true);
        if (!result.success()) {
            return result;
        }
        progress.initialized(true);
        progress.currentSize(target);
        progress.currentPhaseIndex(rule.phaseIndexForSize(target));
        progress.expansionCount(0);
        progress.paused(false);
        progress.lastExpansionAt(System.currentTimeMillis());
        progress.uniquePlayersAtLastExpansion(playerStatsManager.uniquePlayerCount());
        progress.clearReminders();
        stateManager.saveQuietly();
        historyLogger.record(rule, oldSize, target, ExpansionReason.RESET, actor, currentPhase(rule, progress));
        return ExpansionResult.success(oldSize, target, currentPhase(rule, progress));
    }

    /**
     * Pause only blocks automatic expansions in expand, and it is saved at once so it survives a
     * restart.
     */
    public void pause(WorldRule rule) {
        WorldProgress progress = stateManager.progress(rule.key());
        progress.paused(true);
        stateManager.saveQuietly();
    }

    public void resume(WorldRule rule) {
        WorldProgress progress = stateManager.progress(rule.key());
        progress.paused(false);
        stateManager.saveQuietly();
    }

    /**
     * In PHASE mode this gives the size of the phase after the current index, or empty when none
     * is left. Otherwise it gives the current size plus the growth amount and is never empty. The
     * result is not capped here. Example: linear growth, current 1000, growth 250 gives 1250.
     */
    public OptionalDouble nextSize(WorldRule rule, WorldProgress progress) {
        double currentSize = progress.currentSize() > 0 ? progress.currentSize() : rule.initialSize();
        if (rule.growthMode() == GrowthMode.PHASE) {
            return rule.nextPhase(progress.currentPhaseIndex()).map(PhaseDefinition::size).map(OptionalDouble::of).orElseGet(OptionalDouble::empty);
        }
        return OptionalDouble.of(currentSize + rule.growthAmount());
    }

    /**
     * Same fallback as nextSize: an unset saved size shows the configured initial size.
     */
    public double displaySize(WorldRule rule, WorldProgress progress) {
        return progress.currentSize() > 0 ? progress.currentSize() : rule.initialSize();
    }

    /**
     * "max" appears only when no next phase exists. In linear mode at max size the capped value is
     * shown instead, as the max size itself.
     */
    public String nextSizeDisplay(WorldRule rule, WorldProgress progress) {
        OptionalDouble next = nextSize(rule, progress);
        if (next.isEmpty()) {
            return "max";
        }
        return TimeUtil.formatSize(enforceMax(rule, next.getAsDouble()));
    }

    /**
     * Returns null when the rule has no phase at the saved index.
     */
    public PhaseDefinition currentPhase(WorldRule rule, WorldProgress progress) {
        return rule.phase(progress.currentPhaseIndex()).orElse(null);
    }

    public PhaseDefinition phaseForSize(WorldRule rule, double size) {
        return rule.phase(rule.phaseIndexForSize(size)).orElse(null);
    }

    /**
     * Finds the smallest square border width, centered on the rule's center, that covers every
     * collected location plus padding. The current border size counts as-is, and locations in
     * other worlds are skipped. It returns a zero report when the world is unloaded or the feature
     * is off.
     */
    public LegacyAccessReport legacyAccessReport(WorldRule rule) {
        World world = Bukkit.getWorld(rule.worldName());
        if (world == null || !rule.legacyAccess().enabled()) {
            return new LegacyAccessReport(0, 0, "none");
        }
        LegacyAccumulator accumulator = new LegacyAccumulator();
        WorldRule.LegacyAccessSettings access = rule.legacyAccess();
        if (access.includeCurrentBorder()) {
            accumulator.include(world.getWorldBorder().getSize(), "current world border");
        }
        if (access.includeOnlinePlayers()) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (includePlayerLocation(rule, player)) {
                    includeLocation(rule, accumulator, player.getName() + " online location", player.getLocation());
                }
            }
        }
        if (access.includeOfflineLastLocations() || access.includeRespawnLocations()) {
            for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
                if (!includePlayerLocation(rule, player)) {
                    continue;
                }
                // Offline players may have no stored name, so the UUID string labels them instead.
                String name = player.getName() == null ? player.getUniqueId().toString() : player.getName();
                if (access.includeOfflineLastLocations()) {
                    includeLocation(rule, accumulator, name + " last location", player.getLocation());
                }
                if (access.includeRespawnLocations()) {
                    includeLocation(rule, accumulator, name + " respawn location", player.getRespawnLocation());
                }
            }
        }
        for (WorldRule.LegacyLocation location : access.locations()) {
            includeCoordinate(rule, accumulator, location.name(), location.x(), location.z());
        }
        return new LegacyAccessReport(accumulator.requiredSize, accumulator.includedLocations, accumulator.farthestLocationName);
    }

    /**
     * In PHASE mode the reported phase is the next configured phase, falling back to the phase
     * that matches the new size.
     */
    private PhaseDefinition phaseAfterExpansion(WorldRule rule, WorldProgress progress, double newSize) {
        if (rule.growthMode() == GrowthMode.PHASE) {
            return rule.nextPhase(progress.currentPhaseIndex()).orElse(phaseForSize(rule, newSize));
        }
        return phaseForSize(rule, newSize);
    }

    /**
     * SET_SIZE changes do not count toward the expansion count. Every other reason does, forced
     * ones included.
     */
    private void updateProgressAfterSizeChange(WorldRule rule, WorldProgress progress, double newSize, ExpansionReason reason) {
        progress.initialized(true);
        progress.currentSize(newSize);
        progress.currentPhaseIndex(rule.phaseIndexForSize(newSize));
        if (reason != ExpansionReason.SET_SIZE) {
            progress.expansionCount(progress.expansionCount() + 1);
        }
        progress.lastExpansionAt(System.currentTimeMillis());
        progress.uniquePlayersAtLastExpansion(playerStatsManager.uniquePlayerCount());
        progress.clearReminders();
    }

    /**
     * Clamps only from above. Example: max 5000 turns 5250 into 5000 and leaves 4000 unchanged.
     */
    private double enforceMax(WorldRule rule, double size) {
        if (!rule.enforceMaxSize()) {
            return size;
        }
        return Math.min(size, rule.maxSize());
    }

    /**
     * Above-max is kept only when legacy access allows it, the report needs more than max, and the
     * size already covers that need. Example: max 4000, required 4600: a size of 4600 stays, while
     * 4200 is capped to 4000.
     */
    private double enforceInitialMax(WorldRule rule, double size, LegacyAccessReport legacyReport) {
        if (!rule.enforceMaxSize()) {
            return size;
        }
        if (rule.legacyAccess().enabled() && rule.legacyAccess().allowStartAboveMaxSize()
                && legacyReport.requiredSize() > rule.maxSize() && size >= legacyReport.requiredSize() - EPSILON) {
            return size;
        }
        return Math.min(size, rule.maxSize());
    }

    private void includeLocation(WorldRule rule, LegacyAccumulator accumulator, String name, Location location) {
        // Null locations and locations in other worlds, matched by world name, are ignored.
        if (location == null || location.getWorld() == null || !location.getWorld().getName().equals(rule.worldName())) {
            return;
        }
        includeCoordinate(rule, accumulator, name, location.getX(), location.getZ());
    }

    /**
     * When the setting requires it, only players that StateManager marks as legacy users count.
     */
    private boolean includePlayerLocation(WorldRule rule, OfflinePlayer player) {
        return !rule.legacyAccess().playerLocationsRequireLegacyUser() || stateManager.isLegacyUser(player.getUniqueId());
    }

    private void includeCoordinate(WorldRule rule, LegacyAccumulator accumulator, String name, double x, double z) {
        // Uses the larger axis distance because the border is square. Example: center (0,0), point
        // (300,-700) and padding 50 give a half width of 750, so the width is 1500.
        double halfSize = Math.max(Math.abs(x - rule.centerX()), Math.abs(z - rule.centerZ())) + rule.legacyAccess().padding();
        accumulator.include(halfSize * 2, name);
    }

    /**
     * In dry-run mode this only logs. In soft-border mode the vanilla size is never set to the
     * target. In world-border mode a positive transition animates over that many seconds.
     */
    private void applyBorder(World world, WorldRule rule, double size, long transitionSeconds) {
        if (configManager.dryRun()) {
            plugin.getLogger().info("[dry-run] Would set '" + rule.key() + "' border to " + TimeUtil.formatSize(size) + " blocks.");
            return;
        }
        if (rule.borderMode() == BorderMode.SOFT_BORDER) {
            if (rule.softBorder().releaseVanillaBorder()) {
                releaseVanillaBorder(world, rule);
            }
            plugin.getLogger().info("Set soft border state for '" + rule.key() + "' to " + TimeUtil.formatSize(size)
                    + " blocks. Vanilla world border was not used for enforcement.");
            return;
        }
        WorldBorder border = world.getWorldBorder();
        border.setCenter(rule.centerX(), rule.centerZ());
        if (transitionSeconds > 0) {
            border.setSize(size, transitionSeconds);
        } else {
            border.setSize(size);
        }
    }

    /**
     * Only widens the vanilla border up to the configured size and never shrinks it, while always
     * re-centering it.
     */
    private void releaseVanillaBorder(World world, WorldRule rule) {
        WorldBorder border = world.getWorldBorder();
        border.setCenter(rule.centerX(), rule.centerZ());
        if (border.getSize() < rule.softBorder().vanillaBorderSize() - EPSILON) {
            border.setSize(rule.softBorder().vanillaBorderSize());
        }
    }

    /**
     * Keeps the largest required width and the name of the entry that produced it, counting every
     * entry even when it does not raise the maximum. It starts from 0 and "none".
     */
    private static final class LegacyAccumulator {
        private double requiredSize;
        private int includedLocations;
        private String farthestLocationName = "none";

        private void include(double requiredSize, String name) {
            includedLocations++;
            // The strict comparison means that on a tie the first name seen is kept.
            if (requiredSize > this.requiredSize) {
                this.requiredSize = requiredSize;
                this.farthestLocationName = name;
            }
        }
    }
}
