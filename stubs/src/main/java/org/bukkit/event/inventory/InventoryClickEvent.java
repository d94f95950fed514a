// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.*;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int slot;

    public InventoryClickEvent(InventoryView view, int slot) { super(view); this.slot = slot; }

    public int getSlot() { return slot; }

    public ItemStack getCurrentItem() {
        Inventory top = getView().getTopInventory();
        return slot >= 0 && slot < top.getSize() ? top.getItem(slot) : null;
    }
}
