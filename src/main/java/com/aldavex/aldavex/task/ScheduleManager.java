/*
 * Drives the timed work for per-world border rules on the server's main thread. start cancels any
 * running timers, runs a one-time catch-up pass, then schedules a poll timer and a save timer at
 * configured tick intervals. Each poll marks online players as seen, sends reminders ahead of the
 * next time-based expansion, then asks the trigger evaluator whether each world rule is due and
 * expands its border if so. Per-world progress comes from the state manager, which reminders and
 * catch-up both read.
 */
package com.aldavex.aldavex.task;

import com.aldavex.aldavex.AldaVexPlugin;
import com.aldavex.aldavex.config.ConfigManager;
import com.aldavex.aldavex.config.MessageManager;
import com.aldavex.aldavex.model.CatchUpMode;
import com.aldavex.aldavex.model.ExpansionReason;
import com.aldavex.aldavex.model.TriggerDecision;
import com.aldavex.aldavex.model.TriggerMode;
import com.aldavex.aldavex.model.WorldRule;
import com.aldavex.aldavex.service.BorderManager;
import com.aldavex.aldavex.service.TriggerEvaluator;
import com.aldavex.aldavex.state.PlayerStatsManager;
import com.aldavex.aldavex.state.StateManager;
import com.aldavex.aldavex.state.WorldProgress;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

public final class ScheduleManager {
    private final AldaVexPlugin plugin;
    private final ConfigManager configManager;
    private final StateManager stateManager;
    private final PlayerStatsManager playerStatsManager;
    private final BorderManager borderManager;
    private final TriggerEvaluator triggerEvaluator;
    private final MessageManager messageManager;
    /**
     * Kept so stop can cancel the timer; null while nothing is scheduled.
     */
    private BukkitTask pollTask;
    private BukkitTask saveTask;

    public ScheduleManager(
            AldaVexPlugin plugin,
            ConfigManager configManager,
            StateManager stateManager,
            PlayerStatsManager playerStatsManager,
            BorderManager borderManager,
            TriggerEvaluator triggerEvaluator,
            MessageManager messageManager
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.stateManager = stateManager;
        this.playerStatsManager = playerStatsManager;
        this.borderManager = borderManager;
        this.triggerEvaluator = triggerEvaluator;
        this.messageManager = messageManager;
    }

    public void start() {
        // Cancelling first means calling start again replaces the timers instead of adding a
        // second pair.
        stop();
        // Runs synchronously before the poll timer exists, so missed intervals are expanded under
        // the startup source before any regular tick sees the rule.
        applyCatchUp();
        // The same value is both the initial delay and the period, so the first poll comes one
        // full interval after start.
        pollTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::tick,
                configManager.pollIntervalTicks(),
                configManager.pollIntervalTicks()
        );
        saveTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                () -> {
                    stateManager.saveQuietly();
                    playerStatsManager.saveQuietly();
                },
                configManager.saveIntervalTicks(),
                configManager.saveIntervalTicks()
        );
    }

    public void stop() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    public void tick() {
        Bukkit.getOnlinePlayers().forEach(playerStatsManager::markSeen);
        handleReminders();
        handleTriggers();
    }

    private void handleTriggers() {
        for (WorldRule rule : configManager.worlds().values()) {
            WorldProgress progress = stateManager.progress(rule.key());
            TriggerDecision decision = triggerEvaluator.evaluate(rule, progress);
            if (decision.due()) {
                borderManager.expand(rule, decision.reason(), "automatic", false);
            }
        }
    }

    private void handleReminders() {
        long now = System.currentTimeMillis();
        for (WorldRule rule : configManager.worlds().values()) {
            // Reminders only make sense for trigger modes that count time.
            if (!rule.enabled() || !rule.reminders().enabled() || !rule.triggers().mode().usesTime()) {
                continue;
            }
            WorldProgress progress = stateManager.progress(rule.key());
            // A non-positive lastExpansionAt gives no baseline to count from, and a non-positive
            // interval gives no next expansion time.
            if (progress.paused() || progress.lastExpansionAt() <= 0L || rule.triggers().timeIntervalMillis() <= 0L) {
                continue;
            }

            long next = progress.lastExpansionAt() + rule.triggers().timeIntervalMillis();
            // Once the due time has passed, no reminder is sent; the trigger check handles the
            // expansion itself.
            if (now >= next) {
                continue;
            }

            for (long reminderMillis : rule.reminders().beforeMillis()) {
                long reminderAt = next - reminderMillis;
                // Tying the key to the due time lets each offset fire once per interval; a new
                // expansion moves next and yields fresh keys. Example: next 1000000 with offset
                // 60000 gives key "1000000:60000", eligible from now 940000.
                String key = next + ":" + reminderMillis;
                // The announcement happens only when markReminderSent returns true for this key.
                if (now >= reminderAt && progress.markReminderSent(key)) {
                    messageManager.announceReminder(rule, next - now);
                    // Saved at once so the recorded key persists across a restart.
                    stateManager.saveQuietly();
                }
            }
        }
    }

    private void applyCatchUp() {
        for (WorldRule rule : configManager.worlds().values()) {
            WorldProgress progress = stateManager.progress(rule.key());
            if (!rule.enabled() || progress.paused() || rule.manualOnly()
                    || rule.triggers().mode() == TriggerMode.MANUAL
                    || rule.triggers().catchUpMode() == CatchUpMode.NONE) {
                continue;
            }

            TriggerDecision decision = triggerEvaluator.evaluate(rule, progress);
            // Catch-up only applies to trigger modes that count time.
            if (!decision.due() || !rule.triggers().mode().usesTime()) {
                continue;
            }

            int missed = triggerEvaluator.missedTimeExpansions(rule, progress);
            if (missed <= 0) {
                continue;
            }

            // One expansion by default; only ALL with plain TIME replays several. Example: 5
            // missed with a cap of 3 gives 3.
            int amount = 1;
            if (rule.triggers().catchUpMode() == CatchUpMode.ALL && rule.triggers().mode() == TriggerMode.TIME) {
                amount = Math.min(missed, configManager.maxCatchupExpansionsPerWorld());
            }

            for (int index = 0; index < amount; index++) {
                // The loop stops at the first expansion that does not succeed.
                if (!borderManager.expand(rule, ExpansionReason.CATCH_UP, "startup", false).success()) {
                    break;
                }
            }
        }
    }
}
