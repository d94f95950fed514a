// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit;

public interface WorldBorder {
    void setCenter(double x, double z);
    double getSize();
    void setSize(double size);
    void setSize(double size, long seconds);
}
