// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface ItemMeta {
    Component displayName();
    void displayName(Component name);
    List<Component> lore();
    void lore(List<? extends Component> lore);
    ItemMeta clone();
}
