// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();
    Logger getLogger();
    File getDataFolder();
    boolean isEnabled();
    PluginDescriptionFile getDescription();
}
