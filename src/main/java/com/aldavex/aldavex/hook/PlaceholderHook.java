/*
 * Holds the single PlaceholderAPI expansion instance so it can be registered and later
 * unregistered; unregister clears the reference, so calling it again does nothing.
 */
package com.aldavex.aldavex.hook;

import com.aldavex.aldavex.AldaVexPlugin;

public final class PlaceholderHook {
    private final AldaVexPlugin plugin;
    private AldaVexPlaceholderExpansion expansion;

    public PlaceholderHook(AldaVexPlugin plugin) {
        this.plugin = plugin;
    }

    public void register() {
        expansion = new AldaVexPlaceholderExpansion(plugin);
        if (expansion.register()) {
            // The log line appears only when PlaceholderAPI accepts the registration.
            plugin.getLogger().info("Registered PlaceholderAPI expansion.");
        }
    }

    public void unregister() {
        if (expansion != null) {
            expansion.unregister();
            expansion = null;
        }
    }
}
