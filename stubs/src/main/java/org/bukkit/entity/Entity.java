// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.Metadatable;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable {
    Location getLocation();
    World getWorld();
    UUID getUniqueId();
    List<Entity> getPassengers();
    boolean addPassenger(Entity passenger);
    boolean eject();
    boolean teleport(Location location);
    void setVelocity(Vector velocity);
    Vector getVelocity();
    boolean isValid();
    boolean isInsideVehicle();
    Entity getVehicle();
}
