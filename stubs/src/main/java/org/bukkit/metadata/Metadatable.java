// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    List<MetadataValue> getMetadata(String key);
    void setMetadata(String key, MetadataValue value);
}
