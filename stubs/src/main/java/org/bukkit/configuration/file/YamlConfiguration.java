// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends FileConfiguration {
    @Override public String saveToString() {
        if (map.isEmpty()) return "";
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        o.setWidth(4096);
        o.setSplitLines(false);
        return new Yaml(o).dump(toMap());
    }

    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            // Comments in the file are dropped on load and never written, so a save writes the
            // data without them; Paper keeps them by default.
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (RuntimeException ex) {
            throw new InvalidConfigurationException("Invalid YAML: " + ex.getMessage(), ex);
        }
        if (root != null && !(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a map", null);
        map.clear();
        if (root != null) ((Map<?, ?>) root).forEach((k, v) -> { if (v != null) map.put(String.valueOf(k), convert(this, String.valueOf(k), v)); });
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.isFile()) return c;
        try {
            c.load(file);
        } catch (Exception ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file + ": " + ex.getMessage());
        }
        return c;
    }
}
