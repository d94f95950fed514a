// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    boolean isCancelled();
    void cancel();
}
