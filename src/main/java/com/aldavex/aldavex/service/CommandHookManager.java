/*
 * Runs console commands set up for border changes: before and after commands, and milestone
 * rewards picked by expansion count or phase. Global commands run before world-specific ones. Each
 * command gets placeholders from MessageManager filled in, loses one leading slash, and is
 * dispatched as the console. Nothing runs when hooks are disabled.
 */
package com.aldavex.aldavex.service;

import com.aldavex.aldavex.config.ConfigManager;
import com.aldavex.aldavex.config.MessageManager;
import com.aldavex.aldavex.model.ExpansionReason;
import com.aldavex.aldavex.model.PhaseDefinition;
import com.aldavex.aldavex.model.WorldRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;

public final class CommandHookManager {
    private final ConfigManager configManager;
    private final MessageManager messageManager;

    public CommandHookManager(ConfigManager configManager, MessageManager messageManager) {
        this.configManager = configManager;
        this.messageManager = messageManager;
    }

    public void runBefore(WorldRule rule, double oldSize, double newSize, ExpansionReason reason, String actor, PhaseDefinition phase) {
        runCommands(commands(configManager.globalBeforeCommands(), rule.beforeCommands()), rule, oldSize, newSize, reason, actor, phase,
                Map.of());
    }

    public void runAfter(WorldRule rule, double oldSize, double newSize, ExpansionReason reason, String actor, PhaseDefinition phase) {
        runCommands(commands(configManager.globalAfterCommands(), rule.afterCommands()), rule, oldSize, newSize, reason, actor, phase,
                Map.of());
    }

    /**
     * Global rewards come before world rewards, and each command also gets an expansion_count
     * placeholder alongside the base ones.
     */
    public void runMilestoneRewards(WorldRule rule, double oldSize, double newSize, ExpansionReason reason, String actor,
            PhaseDefinition phase, int expansionCount) {
        List<String> commands = new ArrayList<>();
        commands.addAll(rewardCommands(configManager.globalMilestoneRewards(), expansionCount, phase));
        commands.addAll(rewardCommands(rule.milestoneRewards(), expansionCount, phase));
        runCommands(commands, rule, oldSize, newSize, reason, actor, phase, Map.of("expansion_count", String.valueOf(expansionCount)));
    }

    private List<String> commands(List<String> global, List<String> worldSpecific) {
        List<String> commands = new ArrayList<>();
        commands.addAll(global);
        commands.addAll(worldSpecific);
        return commands;
    }

    /**
     * The order is every-expansion commands, then those for this exact count, then those for the
     * phase index and the phase name. Example: count 5 adds the list keyed 5. A null phase skips
     * the phase lookups.
     */
    private List<String> rewardCommands(WorldRule.MilestoneRewardSettings settings, int expansionCount, PhaseDefinition phase) {
        if (!settings.enabled()) {
            return List.of();
        }
        List<String> commands = new ArrayList<>();
        commands.addAll(settings.everyExpansionCommands());
        commands.addAll(settings.expansionCountCommands().getOrDefault(expansionCount, List.of()));
        if (phase != null) {
            commands.addAll(settings.phaseIndexCommands().getOrDefault(phase.index(), List.of()));
            // The phase name is lowercased with a fixed locale, so name keys in the map have to be
            // lowercase to match.
            commands.addAll(settings.phaseNameCommands().getOrDefault(phase.name().toLowerCase(Locale.ROOT), List.of()));
        }
        return commands;
    }

    private void runCommands(List<String> commands, WorldRule rule, double oldSize, double newSize, ExpansionReason reason, String actor,
            PhaseDefinition phase, Map<String, String> extraPlaceholders) {
        // Exits before building placeholders, so disabled hooks or empty lists cost nothing.
        if (!configManager.hooksEnabled() || commands.isEmpty()) {
            return;
        }
        Map<String, String> placeholders = messageManager.withBasePlaceholders(rule, oldSize, newSize, reason, actor, phase, extraPlaceholders);
        for (String command : commands) {
            // Null and blank entries are skipped instead of being dispatched as empty commands.
            if (command == null || command.isBlank()) {
                continue;
            }
            String rendered = messageManager.applyPlaceholders(command, placeholders);
            // Example: "/say hi" is dispatched as "say hi", and only one leading slash is removed.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), rendered.startsWith("/") ? rendered.substring(1) : rendered);
        }
    }
}
