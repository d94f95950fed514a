// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.configuration;

import java.util.*;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String name;

    protected MemorySection() { this(null, ""); }

    protected MemorySection(MemorySection parent, String name) { this.parent = parent; this.name = name; }

    @Override public String getName() { return name; }
    @Override public ConfigurationSection getParent() { return parent; }
    @Override public String getCurrentPath() { return parent == null ? "" : parent.parent == null ? name : parent.getCurrentPath() + "." + name; }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof MemorySection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    @Override public boolean contains(String path) { return get(path) != null; }

    /** The section holding the last part of the path (created when create is set), or null. */
    private MemorySection holder(String[] parts, boolean create) {
        MemorySection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (s.map.get(parts[i]) instanceof MemorySection next) s = next;
            else if (create) s.map.put(parts[i], s = new MemorySection(s, parts[i]));
            else return null;
        }
        return s;
    }

    @Override public Object get(String path) {
        if (path.isEmpty()) return this;
        String[] parts = path.split("\\.", -1);
        MemorySection s = holder(parts, false);
        return s == null ? null : s.map.get(parts[parts.length - 1]);
    }

    @Override public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        MemorySection s = holder(parts, value != null);
        String key = parts[parts.length - 1];
        if (s != null && value == null) s.map.remove(key);
        else if (s != null) s.map.put(key, convert(s, key, value));
    }

    /** Maps become sections; their keys become strings (YAML may read `1:` as a number). */
    protected static Object convert(MemorySection parent, String key, Object value) {
        if (value instanceof MemorySection m) value = m.toMap();
        if (!(value instanceof Map<?, ?> m)) return value;
        MemorySection s = new MemorySection(parent, key);
        m.forEach((k, v) -> { if (v != null) s.map.put(String.valueOf(k), convert(s, String.valueOf(k), v)); });
        return s;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }

    /**
     * There are no defaults in this stub, so the one-argument getters fall back to null, false, 0
     * or 0.0; Bukkit first tries the value at that path in the root's defaults.
     */
    @Override public String getString(String path) { return getString(path, null); }

    @Override public String getString(String path, String def) {
        Object o = get(path);
        // Sections, lists and maps give def here; Bukkit returns the toString() of any non-null
        // value.
        return o == null || o instanceof ConfigurationSection || o instanceof Collection || o instanceof Map ? def : o.toString();
    }

    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    @Override public long getLong(String path) { return getLong(path, 0L); }
    @Override public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    @Override public double getDouble(String path) { return getDouble(path, 0.0D); }
    @Override public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Character elements are skipped here; Bukkit also turns them into strings.
        if (get(path) instanceof List<?> l) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(o.toString());
        return out;
    }

    @Override public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    @Override public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }
}
