// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import stubserver.StubServer;

public abstract class JavaPlugin implements Plugin {
    private StubServer server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    protected JavaPlugin() {}

    /** Called by the stand-in server right after construction. */
    public final void init(StubServer server, PluginDescriptionFile description, File dataFolder, ClassLoader loader, Logger logger) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.loader = loader; this.logger = logger;
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    /** Called by the stand-in server; runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    public final Server getServer() { return server; }
    public PluginCommand getCommand(String name) { return server.pluginCommand(this, name); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike Bukkit, no defaults are attached from the bundled config.yml, so keys missing from
     * the file read as the getter's own fallback.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public InputStream getResource(String name) {
        URL url = loader instanceof URLClassLoader u ? u.findResource(name) : null;
        if (url == null) url = (loader != null ? loader : getClass().getClassLoader()).getResource(name);
        if (url == null) return null;
        try {
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    public void saveResource(String path, boolean replace) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("resource path cannot be empty");
        path = path.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Not saving " + path + ": " + out + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(java.util.logging.Level.SEVERE, "Could not save " + out.getName() + " to " + out, ex);
        }
    }
}
