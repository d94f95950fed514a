// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public interface Permissible {
    boolean isOp();
    void setOp(boolean op);
    boolean hasPermission(String name);
    PermissionAttachment addAttachment(Plugin plugin, String name, boolean value);
}
