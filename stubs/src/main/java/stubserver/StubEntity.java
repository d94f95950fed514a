// Stand-in Paper server (stubs/): a plain entity; also the rideable vehicle of tests.
package stubserver;

import java.util.*;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.util.Vector;

class StubEntity implements Entity {
    final StubServer server;
    final UUID id;
    Location location;
    Vector velocity = new Vector(0, 0, 0);
    final List<StubEntity> passengers = new ArrayList<>();
    StubEntity vehicle;
    boolean valid = true;
    private final Map<String, MetadataValue> metadata = new HashMap<>();

    StubEntity(StubServer server, UUID id, Location location) { this.server = server; this.id = id; this.location = location.clone(); }

    @Override public Location getLocation() { return vehicle != null ? vehicle.getLocation() : location.clone(); }
    @Override public World getWorld() { return getLocation().getWorld(); }
    @Override public UUID getUniqueId() { return id; }
    @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    @Override public Vector getVelocity() { return new Vector(velocity.getX(), velocity.getY(), velocity.getZ()); }
    @Override public void setVelocity(Vector v) { velocity = new Vector(v.getX(), v.getY(), v.getZ()); }
    @Override public boolean isValid() { return valid; }
    @Override public boolean isInsideVehicle() { return vehicle != null; }
    @Override public Entity getVehicle() { return vehicle; }
    @Override public List<MetadataValue> getMetadata(String key) { MetadataValue v = metadata.get(key); return v == null ? new ArrayList<>() : new ArrayList<>(List.of(v)); }
    /**
     * One value per key, whatever its owner: a second plugin's value replaces the first, where
     * Bukkit keeps one value per plugin and getMetadata returns them all.
     */
    @Override public void setMetadata(String key, MetadataValue value) { metadata.put(key, value); }

    @Override public boolean addPassenger(Entity passenger) {
        StubEntity p = (StubEntity) passenger;
        if (p == this || passengers.contains(p) || !valid || !p.valid) return false;
        p.leaveVehicle();
        p.vehicle = this;
        passengers.add(p);
        return true;
    }

    void leaveVehicle() {
        if (vehicle == null) return;
        location = vehicle.getLocation();
        vehicle.passengers.remove(this);
        vehicle = null;
    }

    /** Fires the teleport event; returns the destination, or null when cancelled. */
    Location fireTeleport(Location from, Location to) {
        EntityTeleportEvent e = new EntityTeleportEvent(this, from, to);
        server.callEvent(e);
        return e.isCancelled() ? null : e.getTo();
    }

    void teleported() {}

    @Override public boolean eject() {
        boolean had = !passengers.isEmpty();
        for (StubEntity p : new ArrayList<>(passengers)) p.leaveVehicle();
        return had;
    }

    /** As on Paper, an entity that carries passengers is not teleported. */
    @Override public boolean teleport(Location to) {
        if (!passengers.isEmpty()) return false;
        Location dest = fireTeleport(getLocation(), to.clone());
        if (dest == null) return false;
        leaveVehicle();
        location = dest.clone();
        teleported();
        return true;
    }

    static final class StubVehicle extends StubEntity implements Vehicle {
        StubVehicle(StubServer server, Location location) { super(server, UUID.randomUUID(), location); }
    }
}
