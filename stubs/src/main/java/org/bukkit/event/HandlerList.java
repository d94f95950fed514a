// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import stubserver.StubServer;

public final class HandlerList {
    private HandlerList() {}

    public static void unregisterAll(Plugin plugin) {
        if (Bukkit.getServer() instanceof StubServer s) s.unregisterAll(plugin);
    }
}
