// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityTeleportEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Location from;
    private Location to;
    private boolean cancelled;

    public EntityTeleportEvent(Entity entity, Location from, Location to) { this.entity = entity; this.from = from; this.to = to; }

    public Entity getEntity() { return entity; }
    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    public void setTo(Location to) { this.to = to; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
