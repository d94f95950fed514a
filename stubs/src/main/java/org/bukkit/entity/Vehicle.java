// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.entity;

public interface Vehicle extends Entity {}
