// Stand-in for PlaceholderAPI (stubs/): only what AldaVex calls.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import stubserver.StubServer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }
    public String onRequest(OfflinePlayer player, String params) { return null; }

    public boolean register() {
        // Returns false without a StubServer, unlike PlaceholderAPI, which registers on any
        // server.
        return Bukkit.getServer() instanceof StubServer s && s.expansions().putIfAbsent(getIdentifier().toLowerCase(Locale.ROOT), this) == null;
    }

    public void unregister() {
        if (Bukkit.getServer() instanceof StubServer s) s.expansions().remove(getIdentifier().toLowerCase(Locale.ROOT), this);
    }
}
