// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
