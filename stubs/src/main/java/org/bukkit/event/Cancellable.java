// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
