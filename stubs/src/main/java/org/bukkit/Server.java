// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Logger getLogger();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    World getWorld(String name);
    Collection<? extends Player> getOnlinePlayers();
    OfflinePlayer[] getOfflinePlayers();
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    boolean dispatchCommand(CommandSender sender, String line);
    ConsoleCommandSender getConsoleSender();
    Inventory createInventory(InventoryHolder holder, int size, Component title);
}
