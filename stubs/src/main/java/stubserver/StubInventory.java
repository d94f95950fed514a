// Stand-in Paper server (stubs/): a chest-like inventory and its view.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.*;

final class StubInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final Component title;
    final List<HumanEntity> viewers = new ArrayList<>();

    StubInventory(InventoryHolder holder, int size, Component title) { this.holder = holder; this.items = new ItemStack[size]; this.title = title; }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, ItemStack item) { items[index] = item; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }

    record View(Inventory top, HumanEntity player) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }
        @Override public HumanEntity getPlayer() { return player; }
    }
}
