// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Object value;

    /**
     * The owner is dropped; Bukkit keeps it.
     */
    public FixedMetadataValue(Plugin owner, Object value) { this.value = value; }

    @Override public Object value() { return value; }

    @Override public boolean asBoolean() {
        if (value instanceof Boolean b) return b;
        if (value instanceof Number n) return n.intValue() != 0;
        if (value instanceof String s) return Boolean.parseBoolean(s);
        return value != null;
    }
}
