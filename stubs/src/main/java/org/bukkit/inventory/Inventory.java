// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.entity.HumanEntity;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    InventoryHolder getHolder();
    List<HumanEntity> getViewers();
}
