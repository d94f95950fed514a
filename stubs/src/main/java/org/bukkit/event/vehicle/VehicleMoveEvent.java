// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit.event.vehicle;

import org.bukkit.Location;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

public class VehicleMoveEvent extends Event {
    private final Vehicle vehicle;
    private final Location from, to;

    public VehicleMoveEvent(Vehicle vehicle, Location from, Location to) { this.vehicle = vehicle; this.from = from; this.to = to; }

    public Vehicle getVehicle() { return vehicle; }
    public Location getFrom() { return from; }
    public Location getTo() { return to; }
}
