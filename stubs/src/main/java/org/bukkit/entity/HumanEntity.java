// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends Entity {
    InventoryView openInventory(Inventory inventory);
    InventoryView getOpenInventory();
    void closeInventory();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
}
