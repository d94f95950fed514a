// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.inventory;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private Meta meta = new Meta();

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }
    /**
     * Returns meta even for air, where Bukkit returns null.
     */
    public ItemMeta getItemMeta() { return meta.clone(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Always true; Bukkit returns false when the meta cannot apply to the item.
        meta = itemMeta == null ? new Meta() : ((Meta) itemMeta).clone();
        return true;
    }

    private static final class Meta implements ItemMeta {
        private Component name;
        private List<Component> lore;

        @Override public Component displayName() { return name; }
        @Override public void displayName(Component name) { this.name = name; }
        @Override public List<Component> lore() { return lore == null ? null : List.copyOf(lore); }
        @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

        @Override public Meta clone() {
            Meta m = new Meta();
            m.name = name;
            m.lore = lore;
            return m;
        }
    }
}
