// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.metadata;

public interface MetadataValue {
    Object value();
    boolean asBoolean();
}
