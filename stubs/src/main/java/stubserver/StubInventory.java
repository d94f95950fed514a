// Stand-in Paper server (stubs/): a chest-like inventory and its view.
package stubserver;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.*;

final class StubInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final Component title;

    StubInventory(InventoryHolder holder, int size, Component title) { this.holder = holder; this.items = new ItemStack[size]; this.title = title; }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    /**
     * Stores the caller's ItemStack object itself, whereas Paper keeps a copy of it in the
     * inventory.
     */
    @Override public void setItem(int index, ItemStack item) { items[index] = item; }
    @Override public InventoryHolder getHolder() { return holder; }

    record View(Inventory top, HumanEntity player) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }
        @Override public HumanEntity getPlayer() { return player; }
    }
}
