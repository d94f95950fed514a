/*
 * Bukkit listener that records player visits for unique-player statistics and reapplies border
 * rules when worlds load after startup.
 */
package com.aldavex.aldavex.listener;

import com.aldavex.aldavex.AldaVexPlugin;
import com.aldavex.aldavex.config.ConfigManager;
import com.aldavex.aldavex.model.WorldRule;
import com.aldavex.aldavex.service.BorderManager;
import com.aldavex.aldavex.state.PlayerStatsManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;

public final class PlayerListener implements Listener {
    private final AldaVexPlugin plugin;
    private final PlayerStatsManager playerStatsManager;
    private final BorderManager borderManager;
    private final ConfigManager configManager;

    public PlayerListener(
            AldaVexPlugin plugin,
            PlayerStatsManager playerStatsManager,
            BorderManager borderManager,
            ConfigManager configManager
    ) {
        this.plugin = plugin;
        this.playerStatsManager = playerStatsManager;
        this.borderManager = borderManager;
        this.configManager = configManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Marking on join lets the stats manager count the player toward unique-player totals.
        playerStatsManager.markSeen(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        playerStatsManager.markSeen(event.getPlayer());
        // The player is marked again at quit, then stats are saved immediately.
        playerStatsManager.saveQuietly();
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        for (WorldRule rule : configManager.worlds().values()) {
            // Disabled rules are skipped, and the name comparison is exact and case-sensitive.
            // Every enabled rule naming this world is initialized, not just the first.
            if (!rule.enabled() || !rule.worldName().equals(event.getWorld().getName())) {
                continue;
            }

            plugin.getLogger().info("Applying AldaVex border settings to newly loaded world '" + rule.worldName() + "'.");
            borderManager.initializeRule(rule);
        }
    }
}
