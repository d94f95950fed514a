/*
 * Builds an inventory view with one filled-map item per configured world. Each item's name and
 * lore come from messages.yml, filled with the world's current size, next size, phase, pause flag,
 * trigger text and expansion count. open makes a new Holder on every call, and the click, drag and
 * close code identifies these views only by that holder type. Item text is worked out once when
 * the view opens and is not refreshed while it stays open.
 */
package com.aldavex.aldavex.gui;

import com.aldavex.aldavex.AldaVexPlugin;
import com.aldavex.aldavex.config.ConfigManager;
import com.aldavex.aldavex.config.MessageManager;
import com.aldavex.aldavex.model.PhaseDefinition;
import com.aldavex.aldavex.model.WorldRule;
import com.aldavex.aldavex.service.BorderManager;
import com.aldavex.aldavex.service.TimeUtil;
import com.aldavex.aldavex.service.TriggerEvaluator;
import com.aldavex.aldavex.state.StateManager;
import com.aldavex.aldavex.state.WorldProgress;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A read-only chest view with one item per configured world. Its inventories are recognised by
 * their holder, so clicks and drags in them are cancelled and nothing can be taken out.
 */
public final class AdminGuiManager implements Listener {
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final StateManager stateManager;
    private final BorderManager borderManager;
    private final TriggerEvaluator triggerEvaluator;

    public AdminGuiManager(
            AldaVexPlugin plugin,
            ConfigManager configManager,
            MessageManager messageManager,
            StateManager stateManager,
            BorderManager borderManager,
            TriggerEvaluator triggerEvaluator
    ) {
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.stateManager = stateManager;
        this.borderManager = borderManager;
        this.triggerEvaluator = triggerEvaluator;
    }

    /**
     * Rows of nine, enough for every world and at most six rows.
     */
    public void open(Player player) {
        Map<String, WorldRule> worlds = configManager.worlds();
        // (n + 8) / 9 * 9 rounds the world count up to a whole number of rows, and the result is
        // clamped to 9..54. Zero worlds give 9 slots, ten worlds give 18, and sixty worlds give
        // 63, which is cut to 54.
        int size = Math.min(54, Math.max(9, (worlds.size() + 8) / 9 * 9));
        // The holder must exist before createInventory so it can be passed in as the owner. Its
        // inventory field is set right afterwards, and getInventory returns null until then.
        Holder holder = new Holder();
        holder.inventory = Bukkit.createInventory(holder, size, messageManager.component(configManager.guiTitle(), Map.of()));
        int slot = 0;
        for (WorldRule rule : worlds.values()) {
            // Slots fill in the iteration order of configManager.worlds(), and any world past the
            // last slot is left out of the view.
            if (slot >= size) break;
            holder.inventory.setItem(slot++, item(rule));
        }
        player.openInventory(holder.inventory);
    }

    /**
     * The tests expect this to run on shutdown. It closes only players whose top inventory belongs
     * to this view, so other open inventories are kept.
     */
    public void closeOpenInventories() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof Holder) {
                player.closeInventory();
            }
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // getInventory is the view's top inventory, so a click in the player's own lower inventory
        // is cancelled too while this view is open, shift-clicks included.
        if (event.getInventory().getHolder() instanceof Holder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Drags raise InventoryDragEvent instead of a click event, so they need their own cancel
        // to keep items from being spread into the view.
        if (event.getInventory().getHolder() instanceof Holder) {
            event.setCancelled(true);
        }
    }

    private ItemStack item(WorldRule rule) {
        // Progress is looked up by rule key, not by world name, and the current phase may be null.
        WorldProgress progress = stateManager.progress(rule.key());
        PhaseDefinition phase = borderManager.currentPhase(rule, progress);
        // Map.of rejects null values, so every call below must return a non-null string.
        Map<String, String> placeholders = Map.of(
                "world", rule.worldName(),
                "key", rule.key(),
                "size", TimeUtil.formatSize(borderManager.displaySize(rule, progress)),
                "next_size", borderManager.nextSizeDisplay(rule, progress),
                "phase", phase == null ? "none" : phase.name(),
                "paused", String.valueOf(progress.paused()),
                "trigger", triggerEvaluator.describeTrigger(rule, progress),
                "expansion_count", String.valueOf(progress.expansionCount())
        );
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        ItemMeta meta = item.getItemMeta();
        // The name falls back to "{world}" when gui.item-name is missing, and a missing
        // gui.item-lore gives an item with empty lore.
        meta.displayName(messageManager.component(configManager.messages().getString("gui.item-name", "{world}"), placeholders));
        meta.lore(configManager.messages().getStringList("gui.item-lore").stream()
                .map(line -> messageManager.component(line, placeholders))
                .toList());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Carries no state beyond the inventory it owns, and serves as the type marker that the
     * listeners test with instanceof.
     */
    private static final class Holder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
