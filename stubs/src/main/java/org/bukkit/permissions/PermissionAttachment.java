// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.permissions;

import java.util.*;
import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Plugin plugin, Permissible permissible) {}

    public Map<String, Boolean> getPermissions() { return new LinkedHashMap<>(permissions); }
    public void setPermission(String name, boolean value) { permissions.put(name.toLowerCase(Locale.ROOT), value); }
}
