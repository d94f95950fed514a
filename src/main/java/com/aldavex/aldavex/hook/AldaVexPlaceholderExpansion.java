/*
 * Answers PlaceholderAPI requests for per-world border data. onRequest lowercases the parameter
 * and tests it against a fixed sequence of prefixes. ruleFor turns whatever follows the matched
 * prefix into a world rule, and progress loads that rule's saved state. The value then comes from
 * the border manager, the rule itself or the player stats manager. A prefix with no resolvable
 * world yields an empty string, and an unmatched parameter yields null.
 */
package com.aldavex.aldavex.hook;

import com.aldavex.aldavex.AldaVexPlugin;
import com.aldavex.aldavex.model.PhaseDefinition;
import com.aldavex.aldavex.model.WorldRule;
import com.aldavex.aldavex.service.TimeUtil;
import com.aldavex.aldavex.state.WorldProgress;

import java.util.Locale;
import java.util.OptionalDouble;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AldaVexPlaceholderExpansion extends PlaceholderExpansion {
    private final AldaVexPlugin plugin;

    public AldaVexPlaceholderExpansion(AldaVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "aldavex";
    }

    @Override
    public @NotNull String getAuthor() {
        return "AldaVex";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // Root-locale lowercasing makes prefix matching case-insensitive on any server locale; the
        // world key handed to ruleFor is lowercased as well.
        String lower = params.toLowerCase(Locale.ROOT);
        if (lower.startsWith("current_size")) {
            WorldRule rule = ruleFor(lower, "current_size");
            if (rule == null) return "";
            return TimeUtil.formatSize(plugin.borderManager().displaySize(rule, progress(rule)));
        }
        if (lower.startsWith("next_size")) {
            WorldRule rule = ruleFor(lower, "next_size");
            if (rule == null) return "";
            OptionalDouble next = plugin.borderManager().nextSize(rule, progress(rule));
            // An empty OptionalDouble from nextSize is rendered as the literal "max".
            return next.isPresent() ? TimeUtil.formatSize(next.getAsDouble()) : "max";
        }
        if (lower.startsWith("next_expansion_time") || lower.startsWith("next_time")) {
            String prefix = lower.startsWith("next_expansion_time") ? "next_expansion_time" : "next_time";
            WorldRule rule = ruleFor(lower, prefix);
            if (rule == null) return "";
            WorldProgress progress = progress(rule);
            // Modes that do not use time, or a progress with no recorded expansion timestamp (zero
            // or negative), report "manual" instead of a countdown.
            if (!rule.triggers().mode().usesTime() || progress.lastExpansionAt() <= 0L) return "manual";
            // Example: last expansion at 1,000,000 ms with a 600,000 ms interval gives 1,600,000;
            // at 1,300,000 this shows a 300,000 ms duration, and from 1,600,000 on it shows "due".
            long next = progress.lastExpansionAt() + rule.triggers().timeIntervalMillis();
            return next <= System.currentTimeMillis()
                    ? "due"
                    : TimeUtil.formatDuration(next - System.currentTimeMillis());
        }
        if (lower.startsWith("phase")) {
            WorldRule rule = ruleFor(lower, "phase");
            if (rule == null) return "";
            PhaseDefinition phase = plugin.borderManager().currentPhase(rule, progress(rule));
            return phase == null ? "none" : phase.name();
        }
        if (lower.startsWith("expansion_count")) {
            WorldRule rule = ruleFor(lower, "expansion_count");
            return rule == null ? "" : String.valueOf(progress(rule).expansionCount());
        }
        if (lower.startsWith("unique_progress")) {
            WorldRule rule = ruleFor(lower, "unique_progress");
            if (rule == null) return "";
            WorldProgress progress = progress(rule);
            // Example: 40 unique players counted at the last expansion and an interval of 10 gives
            // a target of 50, so a current count of 43 renders "43/50"; the current count comes
            // from the player stats manager and is not looked up per world.
            int needed = progress.uniquePlayersAtLastExpansion() + rule.triggers().uniquePlayersEvery();
            return plugin.playerStatsManager().uniquePlayerCount() + "/" + needed;
        }
        if (lower.startsWith("paused")) {
            WorldRule rule = ruleFor(lower, "paused");
            return rule == null ? "" : String.valueOf(progress(rule).paused());
        }
        if (lower.startsWith("border_mode")) {
            WorldRule rule = ruleFor(lower, "border_mode");
            return rule == null ? "" : rule.borderMode().name();
        }
        // Null tells PlaceholderAPI this expansion does not handle the parameter.
        return null;
    }

    /**
     * Resolves the world rule named after the prefix. For example, "current_size_overworld" and
     * "current_sizeoverworld" both give key "overworld", because a single leading underscore is
     * stripped if present.
     */
    private WorldRule ruleFor(String params, String prefix) {
        if (params.equals(prefix)) {
            // A bare prefix with no world key falls back to the first rule the worlds map yields,
            // or null when none are configured.
            return plugin.configManager().worlds().values().stream().findFirst().orElse(null);
        }
        String key = params.substring(prefix.length());
        if (key.startsWith("_")) key = key.substring(1);
        return plugin.configManager().world(key);
    }

    private WorldProgress progress(WorldRule rule) {
        return plugin.stateManager().progress(rule.key());
    }
}
