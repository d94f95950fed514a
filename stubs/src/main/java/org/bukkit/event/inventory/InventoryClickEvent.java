// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int slot;

    public InventoryClickEvent(InventoryView view, int slot) { super(view); this.slot = slot; }

    public int getSlot() { return slot; }
}
