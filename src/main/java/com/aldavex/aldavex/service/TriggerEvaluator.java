/*
 * Decides whether a world is due for an expansion and builds a matching status text, from its
 * rule's trigger settings and its stored progress. evaluate first applies the disabled, paused and
 * manual gates, then computes the time, unique-player, online-player and active-player conditions
 * and combines them according to the trigger mode. Time conditions compare the current clock with
 * progress.lastExpansionAt, and player conditions read live counts from PlayerStatsManager, so the
 * same inputs can give a different result on each call.
 */
package com.aldavex.aldavex.service;

import com.aldavex.aldavex.model.ExpansionReason;
import com.aldavex.aldavex.model.TriggerDecision;
import com.aldavex.aldavex.model.TriggerSettings;
import com.aldavex.aldavex.model.WorldRule;
import com.aldavex.aldavex.state.PlayerStatsManager;
import com.aldavex.aldavex.state.WorldProgress;

public final class TriggerEvaluator {
    /**
     * Queried live on every due check and description, so results follow players joining, leaving
     * and being recorded.
     */
    private final PlayerStatsManager playerStatsManager;

    public TriggerEvaluator(PlayerStatsManager playerStatsManager) {
        this.playerStatsManager = playerStatsManager;
    }

    /**
     * The gates run in a fixed order and return a decision without a reason, so a paused world
     * reports "paused" even when it is also manual-only. Only when all gates pass is the
     * mode-specific decision made, and that decision carries the description whether or not it is
     * due.
     */
    public TriggerDecision evaluate(WorldRule rule, WorldProgress progress) {
        TriggerSettings triggers = rule.triggers();
        if (!rule.enabled()) {
            return TriggerDecision.none("world disabled");
        }
        if (progress.paused()) {
            return TriggerDecision.none("paused");
        }
        // Either the rule-level flag or the trigger-level flag is enough to block automatic
        // expansion.
        if (rule.manualOnly() || triggers.manualOnly()) {
            return TriggerDecision.none("manual only");
        }

        // All four conditions are computed whatever the mode, and each is false when its setting
        // is zero or negative, so an OR mode with an unset half depends only on the other half.
        boolean time = timeDue(triggers, progress);
        boolean unique = uniqueDue(triggers, progress);
        boolean online = onlineDue(triggers, progress);
        boolean active = activeDue(triggers, progress);
        String description = describeTrigger(rule, progress);
        // OR modes report HYBRID only when both conditions hold and otherwise the one that held;
        // for example, TIME_OR_UNIQUE_PLAYERS with time due and unique not due gives TIME. AND
        // modes always report HYBRID, because both conditions must hold.
        return switch (triggers.mode()) {
            case TIME -> decision(time, ExpansionReason.TIME, description);
            case UNIQUE_PLAYERS -> decision(unique, ExpansionReason.UNIQUE_PLAYERS, description);
            case ONLINE_PLAYERS -> decision(online, ExpansionReason.ONLINE_PLAYERS, description);
            case ACTIVE_PLAYERS -> decision(active, ExpansionReason.ACTIVE_PLAYERS, description);
            case TIME_OR_UNIQUE_PLAYERS -> decision(time || unique,
                    time && unique ? ExpansionReason.HYBRID : time ? ExpansionReason.TIME : ExpansionReason.UNIQUE_PLAYERS,
                    description);
            case TIME_AND_UNIQUE_PLAYERS -> decision(time && unique, ExpansionReason.HYBRID, description);
            case TIME_OR_ONLINE_PLAYERS -> decision(time || online,
                    time && online ? ExpansionReason.HYBRID : time ? ExpansionReason.TIME : ExpansionReason.ONLINE_PLAYERS,
                    description);
            case TIME_AND_ONLINE_PLAYERS -> decision(time && online, ExpansionReason.HYBRID, description);
            case TIME_OR_ACTIVE_PLAYERS -> decision(time || active,
                    time && active ? ExpansionReason.HYBRID : time ? ExpansionReason.TIME : ExpansionReason.ACTIVE_PLAYERS,
                    description);
            case TIME_AND_ACTIVE_PLAYERS -> decision(time && active, ExpansionReason.HYBRID, description);
            case MANUAL -> TriggerDecision.none("manual only");
        };
    }

    /**
     * Uses the same mode split as evaluate and joins the parts with "or" or "and". Time and unique
     * parts read progress; online and active parts need only the settings.
     */
    public String describeTrigger(WorldRule rule, WorldProgress progress) {
        TriggerSettings triggers = rule.triggers();
        return switch (triggers.mode()) {
            case TIME -> describeTime(triggers, progress);
            case UNIQUE_PLAYERS -> describeUnique(triggers, progress);
            case ONLINE_PLAYERS -> describeOnline(triggers);
            case ACTIVE_PLAYERS -> describeActive(triggers);
            case TIME_OR_UNIQUE_PLAYERS -> describeTime(triggers, progress) + " or " + describeUnique(triggers, progress);
            case TIME_AND_UNIQUE_PLAYERS -> describeTime(triggers, progress) + " and " + describeUnique(triggers, progress);
            case TIME_OR_ONLINE_PLAYERS -> describeTime(triggers, progress) + " or " + describeOnline(triggers);
            case TIME_AND_ONLINE_PLAYERS -> describeTime(triggers, progress) + " and " + describeOnline(triggers);
            case TIME_OR_ACTIVE_PLAYERS -> describeTime(triggers, progress) + " or " + describeActive(triggers);
            case TIME_AND_ACTIVE_PLAYERS -> describeTime(triggers, progress) + " and " + describeActive(triggers);
            case MANUAL -> "manual only";
        };
    }

    /**
     * Counts whole intervals elapsed since the last expansion, flooring any partial interval: with
     * an interval of 60000 and 150000 ms elapsed it returns 2, and with 59000 ms elapsed it
     * returns 0. It also returns 0 when the mode does not use time, the interval is not positive,
     * or no expansion has been recorded.
     */
    public int missedTimeExpansions(WorldRule rule, WorldProgress progress) {
        TriggerSettings triggers = rule.triggers();
        if (!triggers.mode().usesTime() || triggers.timeIntervalMillis() <= 0L || progress.lastExpansionAt() <= 0L) {
            return 0;
        }
        long elapsed = System.currentTimeMillis() - progress.lastExpansionAt();
        if (elapsed < triggers.timeIntervalMillis()) {
            return 0;
        }
        return (int) Math.max(1L, elapsed / triggers.timeIntervalMillis());
    }

    /**
     * Never due until an expansion has been recorded, because a lastExpansionAt of zero fails the
     * second check. It becomes due exactly at lastExpansionAt plus the interval.
     */
    private boolean timeDue(TriggerSettings triggers, WorldProgress progress) {
        return triggers.timeIntervalMillis() > 0L
                && progress.lastExpansionAt() > 0L
                && System.currentTimeMillis() >= progress.lastExpansionAt() + triggers.timeIntervalMillis();
    }

    /**
     * Measures growth since the snapshot taken at the last expansion: with a snapshot of 10 and an
     * uniquePlayersEvery of 5, it is due once 15 players are known.
     */
    private boolean uniqueDue(TriggerSettings triggers, WorldProgress progress) {
        if (triggers.uniquePlayersEvery() <= 0) {
            return false;
        }
        return playerStatsManager.uniquePlayerCount()
                >= progress.uniquePlayersAtLastExpansion() + triggers.uniquePlayersEvery();
    }

    /**
     * Compares the absolute online count with the threshold, not growth since the last expansion,
     * so the cooldown check is what keeps a busy server from expanding on every evaluation.
     */
    private boolean onlineDue(TriggerSettings triggers, WorldProgress progress) {
        if (triggers.onlinePlayersThreshold() <= 0) {
            return false;
        }
        return playerStatsManager.onlinePlayerCount(triggers.excludeVanished()) >= triggers.onlinePlayersThreshold()
                && playerCooldownPassed(triggers, progress);
    }

    /**
     * Counts recorded players whose last-seen time falls inside the active window and applies the
     * same cooldown as the online trigger.
     */
    private boolean activeDue(TriggerSettings triggers, WorldProgress progress) {
        if (triggers.activePlayersThreshold() <= 0) {
            return false;
        }
        return playerStatsManager.activePlayerCount(triggers.activeWindowMillis()) >= triggers.activePlayersThreshold()
                && playerCooldownPassed(triggers, progress);
    }

    /**
     * Passes when no cooldown is set or no expansion has been recorded yet. Otherwise, with
     * lastExpansionAt 1000 and a cooldown of 30000, it passes from 31000 on.
     */
    private boolean playerCooldownPassed(TriggerSettings triggers, WorldProgress progress) {
        return triggers.playerTriggerCooldownMillis() <= 0L
                || progress.lastExpansionAt() <= 0L
                || System.currentTimeMillis() >= progress.lastExpansionAt() + triggers.playerTriggerCooldownMillis();
    }

    /**
     * A decision that is not due is built with TriggerDecision.none, so it keeps the description
     * but not the candidate reason.
     */
    private TriggerDecision decision(boolean due, ExpansionReason reason, String description) {
        return due ? new TriggerDecision(true, reason, description) : TriggerDecision.none(description);
    }

    private String describeTime(TriggerSettings triggers, WorldProgress progress) {
        // Same guards as timeDue, which never fires without an interval or a recorded expansion.
        if (triggers.timeIntervalMillis() <= 0L || progress.lastExpansionAt() <= 0L) {
            return "time not scheduled";
        }
        // Example: lastExpansionAt 1000 with an interval of 60000 gives nextRun 61000; at a clock
        // of 31000 the remaining 30000 ms is formatted by TimeUtil.
        long nextRun = progress.lastExpansionAt() + triggers.timeIntervalMillis();
        long remaining = nextRun - System.currentTimeMillis();
        return remaining <= 0L ? "time due" : "time in " + TimeUtil.formatDuration(remaining);
    }

    /**
     * The target uses the same sum as uniqueDue, so the text reads like "unique players 12/15"
     * against the threshold that would fire.
     */
    private String describeUnique(TriggerSettings triggers, WorldProgress progress) {
        int current = playerStatsManager.uniquePlayerCount();
        int target = progress.uniquePlayersAtLastExpansion() + triggers.uniquePlayersEvery();
        return "unique players " + current + "/" + target;
    }

    /**
     * Counts online players with the same vanish setting that onlineDue uses, so the shown count
     * matches the checked one.
     */
    private String describeOnline(TriggerSettings triggers) {
        int current = playerStatsManager.onlinePlayerCount(triggers.excludeVanished());
        return "online players " + current + "/" + triggers.onlinePlayersThreshold();
    }

    /**
     * Uses the same active window as activeDue.
     */
    private String describeActive(TriggerSettings triggers) {
        int current = playerStatsManager.activePlayerCount(triggers.activeWindowMillis());
        return "active players " + current + "/" + triggers.activePlayersThreshold();
    }
}
