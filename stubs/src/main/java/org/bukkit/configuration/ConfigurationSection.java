// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.configuration;

import java.util.*;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    Object get(String path);
    void set(String path, Object value);
    String getString(String path);
    String getString(String path, String def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    int getInt(String path);
    int getInt(String path, int def);
    long getLong(String path);
    long getLong(String path, long def);
    double getDouble(String path);
    double getDouble(String path, double def);
    List<String> getStringList(String path);
    List<Map<?, ?>> getMapList(String path);
    ConfigurationSection getConfigurationSection(String path);
    String getName();
    ConfigurationSection getParent();
    String getCurrentPath();
}
