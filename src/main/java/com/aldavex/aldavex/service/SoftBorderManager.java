/*
 * Keeps players inside a square area, along with the vehicles they ride when configured, in worlds
 * whose enabled rule uses soft-border mode, pushing them back or teleporting them inward. Move and
 * teleport event handlers correct positions as they happen, and a repeating task started by
 * start() pulls in anyone still outside and draws particle lines along nearby edges. The square is
 * recomputed on every check from the rule's center and the stored current size. Feedback is
 * rate-limited per player, and correctingEntities lets the manager's own teleports pass through
 * the teleport handlers.
 */
package com.aldavex.aldavex.service;

import com.aldavex.aldavex.AldaVexPlugin;
import com.aldavex.aldavex.config.ConfigManager;
import com.aldavex.aldavex.config.MessageManager;
import com.aldavex.aldavex.model.BorderMode;
import com.aldavex.aldavex.model.WorldRule;
import com.aldavex.aldavex.state.StateManager;
import com.aldavex.aldavex.state.WorldProgress;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class SoftBorderManager implements Listener {

    /**
     * Tolerance for treating coordinate differences and squared vector lengths as zero, so tiny
     * jitter does not count as horizontal movement.
     */
    private static final double EPSILON = 0.0001D;
    /**
     * Timer period in ticks, which is four runs per second at the normal 20 ticks per second;
     * tickCounter advances by this amount on each run.
     */
    private static final long TASK_PERIOD_TICKS = 5L;

    private final AldaVexPlugin plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final StateManager stateManager;
    /**
     * Last feedback time in epoch milliseconds per player UUID; entries are removed only by
     * stop(), never per player.
     */
    private final Map<UUID, Long> feedbackCooldowns = new HashMap<>();
    // Entities currently being moved by this manager; their next teleport event is not re-checked.
    private final Set<UUID> correctingEntities = new HashSet<>();

    private BukkitTask task;
    /**
     * Ticks counted by the timer in steps of 5; particles fire when it is a multiple of the rule's
     * interval, so an interval of 8 fires every 40 ticks.
     */
    private long tickCounter;

    public SoftBorderManager(
        AldaVexPlugin plugin,
        ConfigManager configManager,
        MessageManager messageManager,
        StateManager stateManager
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.stateManager = stateManager;
    }

    /**
     * Stopping first lets start() be called again without leaving two timers running; the first
     * run comes one period after scheduling.
     */
    public void start() {
        stop();
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, TASK_PERIOD_TICKS, TASK_PERIOD_TICKS);
    }

    /**
     * Also forgets cooldowns and pending correction markers, so feedback can fire immediately
     * after a restart.
     */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        feedbackCooldowns.clear();
        correctingEntities.clear();
    }

    /**
     * Sees the final, uncancelled move at HIGHEST priority and checks only horizontal moves. The
     * position tested is the protected entity's current location, the vehicle when ridden, not the
     * event's destination. A target at least maxOutsideDistanceBeforeTeleport past an edge is
     * teleported, a nearer one bounced: with a maximum of 3, being 1.5 blocks past maxX bounces, 3
     * blocks teleports.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        if (!movedHorizontally(event.getFrom(), to)) {
            return;
        }

        WorldRule rule = softRule(to.getWorld());
        if (rule == null || exempt(event.getPlayer(), rule)) {
            return;
        }

        Entity target = protectedEntity(event.getPlayer(), rule);
        Location targetLocation = target.getLocation();
        if (!outside(rule, targetLocation)) {
            return;
        }

        double outsideDistance = outsideDistance(rule, targetLocation);
        if (outsideDistance >= rule.softBorder().maxOutsideDistanceBeforeTeleport()) {
            teleportInside(target, event.getPlayer(), rule, targetLocation);
        } else {
            bounce(target, event.getPlayer(), rule, targetLocation);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // remove() both detects and consumes the marker, so only the one teleport this manager
        // started is skipped.
        if (correctingEntities.remove(event.getPlayer().getUniqueId())) {
            return;
        }

        Location to = event.getTo();
        if (to == null) {
            return;
        }

        WorldRule rule = softRule(to.getWorld());
        // Unlike a move, a teleport is never bounced: any destination outside, however far, is
        // clamped.
        if (rule == null || exempt(event.getPlayer(), rule) || !outside(rule, to)) {
            return;
        }

        // The destination is clamped into the square shrunk by insideBuffer instead of cancelling
        // the teleport, keeping the requested Y and rotation.
        event.setTo(closestInside(rule, to));
        feedback(event.getPlayer(), rule, true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityTeleport(EntityTeleportEvent event) {
        Entity entity = event.getEntity();
        // The player test comes first, so a player's correction marker is not consumed here and
        // stays for onTeleport.
        if (entity instanceof Player || correctingEntities.remove(entity.getUniqueId())) {
            return;
        }

        Location to = event.getTo();
        WorldRule rule = to != null ? softRule(to.getWorld()) : null;
        if (rule == null || !rule.softBorder().protectMountedEntities() || !outside(rule, to)) {
            return;
        }

        Player rider = firstNonExemptPassenger(entity, rule);
        if (rider == null) {
            return;
        }

        event.setTo(closestInside(rule, to));
        feedback(rider, rule, true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVehicleMove(VehicleMoveEvent event) {
        if (!movedHorizontally(event.getFrom(), event.getTo())) {
            return;
        }

        WorldRule rule = softRule(event.getTo().getWorld());
        if (rule == null || !rule.softBorder().protectMountedEntities() || !outside(rule, event.getTo())) {
            return;
        }

        Player rider = firstNonExemptPassenger(event.getVehicle(), rule);
        if (rider == null) {
            return;
        }

        double outsideDistance = outsideDistance(rule, event.getTo());
        if (outsideDistance >= rule.softBorder().maxOutsideDistanceBeforeTeleport()) {
            teleportInside(event.getVehicle(), rider, rule, event.getTo());
        } else {
            bounce(event.getVehicle(), rider, rule, event.getTo());
        }
    }

    /**
     * Each run visits every online player. A protected entity found outside at any distance is
     * teleported straight in, without bouncing, so a target the handlers left outside is pulled in
     * within one period. Particles are drawn only for players found inside.
     */
    private void tick() {
        tickCounter += TASK_PERIOD_TICKS;
        for (Player player : Bukkit.getOnlinePlayers()) {
            WorldRule rule = softRule(player.getWorld());
            if (rule == null || exempt(player, rule)) {
                continue;
            }

            Entity target = protectedEntity(player, rule);
            Location targetLocation = target.getLocation();
            if (outside(rule, targetLocation)) {
                teleportInside(target, player, rule, targetLocation);
                continue;
            }

            if (rule.softBorder().particlesEnabled() && tickCounter % rule.softBorder().particleIntervalTicks() == 0L) {
                renderParticles(player, rule);
            }
        }
    }

    /**
     * Linear scan per call returning the first enabled soft-border rule whose world name matches
     * exactly; if several match one world, the iteration order of worlds() decides.
     */
    private WorldRule softRule(World world) {
        if (world == null) {
            return null;
        }

        for (WorldRule rule : configManager.worlds().values()) {
            if (rule.enabled()
                && rule.borderMode() == BorderMode.SOFT_BORDER
                && rule.worldName().equals(world.getName())) {
                return rule;
            }
        }
        return null;
    }

    /**
     * A blank bypass permission turns the permission test off rather than checking an empty node,
     * and creative or spectator players are exempt only when their setting is on.
     */
    private boolean exempt(Player player, WorldRule rule) {
        WorldRule.SoftBorderSettings settings = rule.softBorder();
        if (!settings.bypassPermission().isBlank() && player.hasPermission(settings.bypassPermission())) {
            return true;
        }
        if (settings.ignoreCreative() && player.getGameMode() == GameMode.CREATIVE) {
            return true;
        }
        return settings.ignoreSpectator() && player.getGameMode() == GameMode.SPECTATOR;
    }

    /**
     * False for a null destination, a world change, where coordinates cannot be compared, or a
     * vertical-only move.
     */
    private boolean movedHorizontally(Location from, Location to) {
        return to != null
            && from.getWorld() == to.getWorld()
            && (Math.abs(from.getX() - to.getX()) > EPSILON || Math.abs(from.getZ() - to.getZ()) > EPSILON);
    }

    /**
     * The vehicle is checked and moved only when mount protection is on and it shares the player's
     * world; otherwise the player is.
     */
    private Entity protectedEntity(Player player, WorldRule rule) {
        if (rule.softBorder().protectMountedEntities() && player.isInsideVehicle()) {
            Entity vehicle = player.getVehicle();
            if (vehicle != null && vehicle.getWorld() == player.getWorld()) {
                return vehicle;
            }
        }
        return player;
    }

    /**
     * Depth-first: each direct passenger is tried, then its own passengers, before the next
     * sibling; an exempt player is skipped but its passengers are still searched.
     */
    private Player firstNonExemptPassenger(Entity entity, WorldRule rule) {
        for (Entity passenger : entity.getPassengers()) {
            if (passenger instanceof Player player && !exempt(player, rule)) {
                return player;
            }

            Player nested = firstNonExemptPassenger(passenger, rule);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    /**
     * Strict comparisons, so a location exactly on an edge counts as inside, and Y is never
     * considered.
     */
    private boolean outside(WorldRule rule, Location location) {
        Bounds bounds = bounds(rule);
        return location.getX() < bounds.minX()
            || location.getX() > bounds.maxX()
            || location.getZ() < bounds.minZ()
            || location.getZ() > bounds.maxZ();
    }

    /**
     * The larger of the two per-axis overshoots, zero when inside. Example: bounds -50..50, X 53
     * and Z 48 give outsideX 3 and outsideZ -2, so the result is 3.
     */
    private double outsideDistance(WorldRule rule, Location location) {
        Bounds bounds = bounds(rule);
        double outsideX = Math.max(bounds.minX() - location.getX(), location.getX() - bounds.maxX());
        double outsideZ = Math.max(bounds.minZ() - location.getZ(), location.getZ() - bounds.maxZ());
        return Math.max(Math.max(0.0D, outsideX), Math.max(0.0D, outsideZ));
    }

    /**
     * Sets a horizontal push of unit direction toward the inside on each crossed axis, scaled by
     * the player strength when the target is the player or by the mounted strength for a vehicle.
     * Example: past maxX and minZ gives (-1, 0, 1), normalised to about (-0.707, 0, 0.707) before
     * scaling.
     */
    private void bounce(Entity target, Player player, WorldRule rule, Location location) {
        Bounds bounds = bounds(rule);
        double pushX = 0.0D;
        double pushZ = 0.0D;

        if (location.getX() < bounds.minX()) {
            pushX = 1.0D;
        } else if (location.getX() > bounds.maxX()) {
            pushX = -1.0D;
        }

        if (location.getZ() < bounds.minZ()) {
            pushZ = 1.0D;
        } else if (location.getZ() > bounds.maxZ()) {
            pushZ = -1.0D;
        }

        Vector velocity = new Vector(pushX, 0.0D, pushZ);
        // These fallbacks cover a zero direction, which normalize cannot turn into a unit vector:
        // the first aims at the closest inside point, the second at the rule's center.
        if (velocity.lengthSquared() <= EPSILON) {
            Location closest = closestInside(rule, location);
            velocity = location.toVector().subtract(closest.toVector()).multiply(-1.0D);
        }

        velocity.setY(0.0D);
        if (velocity.lengthSquared() <= EPSILON) {
            velocity = new Vector(rule.centerX() - location.getX(), 0.0D, rule.centerZ() - location.getZ());
        }

        double strength = target instanceof Player
            ? rule.softBorder().bounceStrength()
            : rule.softBorder().mountedBounceStrength();
        double vertical = target instanceof Player
            ? rule.softBorder().verticalBoost()
            : rule.softBorder().mountedVerticalBoost();

        // After normalising, the horizontal speed equals the strength, and the vertical boost
        // replaces Y instead of being added.
        velocity.normalize().multiply(strength).setY(vertical);
        target.setVelocity(velocity);
        feedback(player, rule, false);
    }

    private void teleportInside(Entity target, Player player, WorldRule rule, Location from) {
        Location corrected = closestInside(rule, from);
        // Passengers are captured and ejected first, as an entity that carries passengers cannot
        // be teleported.
        Set<Entity> passengers = new HashSet<>(target.getPassengers());
        target.eject();

        // The marker is set before the call because the teleport event fires during teleport(),
        // and the handlers must see it then.
        correctingEntities.add(target.getUniqueId());
        target.teleport(corrected);
        restorePassengers(target, passengers);
        feedback(player, rule, true);
    }

    /**
     * Remounting waits one server tick. Each passenger that is still valid and not already riding
     * is marked, moved to the target and added back; if the target is invalid by then, its
     * passengers stay dismounted.
     */
    private void restorePassengers(Entity target, Set<Entity> passengers) {
        if (passengers.isEmpty()) {
            return;
        }

        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!target.isValid()) {
                return;
            }

            for (Entity passenger : passengers) {
                if (passenger.isValid() && !target.getPassengers().contains(passenger)) {
                    correctingEntities.add(passenger.getUniqueId());
                    passenger.teleport(target.getLocation());
                    target.addPassenger(passenger);
                }
            }
        });
    }

    /**
     * Clamps X and Z into the square shrunk by insideBuffer on every side, keeping Y and rotation
     * from the clone. Example: bounds -50..50 with buffer 1 turn X 53 into 49, while Z 10 stays
     * 10.
     */
    private Location closestInside(WorldRule rule, Location location) {
        Bounds bounds = bounds(rule);
        double buffer = rule.softBorder().insideBuffer();
        double minX = bounds.minX() + buffer;
        double maxX = bounds.maxX() - buffer;
        double minZ = bounds.minZ() + buffer;
        double maxZ = bounds.maxZ() - buffer;

        double x = Math.max(minX, Math.min(maxX, location.getX()));
        double z = Math.max(minZ, Math.min(maxZ, location.getZ()));
        Location corrected = location.clone();
        corrected.setX(x);
        corrected.setZ(z);
        return corrected;
    }

    /**
     * A square of side currentSize centred on the rule's center, with a non-positive stored size
     * falling back to the initial size. Example: center (0, 0) and size 100 give -50..50 on both
     * axes. Being recomputed per call, a size change takes effect at once.
     */
    private Bounds bounds(WorldRule rule) {
        WorldProgress progress = stateManager.progress(rule.key());
        double size = progress.currentSize() > 0.0D ? progress.currentSize() : rule.initialSize();
        double half = size / 2.0D;
        return new Bounds(
            rule.centerX() - half,
            rule.centerX() + half,
            rule.centerZ() - half,
            rule.centerZ() + half
        );
    }

    /**
     * The timestamp is updated only when feedback is actually sent, so repeated corrections within
     * cooldownMillis are silent. The mode placeholder is corrected for teleports and bounced for
     * pushes. The action bar is shown only when its text is not blank.
     */
    private void feedback(Player player, WorldRule rule, boolean forcedTeleport) {
        long now = System.currentTimeMillis();
        long last = feedbackCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now - last < rule.softBorder().cooldownMillis()) {
            return;
        }

        feedbackCooldowns.put(player.getUniqueId(), now);
        Map<String, String> placeholders = Map.of(
            "world", rule.worldName(),
            "key", rule.key(),
            "mode", forcedTeleport ? "corrected" : "bounced"
        );

        messageManager.sendRaw(player, rule.softBorder().message(), placeholders);
        if (!rule.softBorder().actionBar().isBlank()) {
            player.sendActionBar(messageManager.component(rule.softBorder().actionBar(), placeholders));
        }
        messageManager.playSound(player, rule.softBorder().sound(), rule.softBorder().volume(), rule.softBorder().pitch());
    }

    /**
     * For each edge within particleViewDistance of the player, draws the part of that edge within
     * the view distance either side of the player, clamped to the edge's ends, 1.1 blocks above
     * the player's Y. Example: bounds -50..50, view 16 and the player at X 45, Z 0 draw only the
     * maxX edge, from Z -16 to 16.
     */
    private void renderParticles(Player player, WorldRule rule) {
        Bounds bounds = bounds(rule);
        Location playerLocation = player.getLocation();
        double view = rule.softBorder().particleViewDistance();
        double spacing = rule.softBorder().particleSpacing();
        double y = playerLocation.getY() + 1.1D;

        if (Math.abs(playerLocation.getX() - bounds.minX()) <= view) {
            renderLine(player, rule, bounds.minX(), clamp(playerLocation.getZ() - view, bounds.minZ(), bounds.maxZ()),
                bounds.minX(), clamp(playerLocation.getZ() + view, bounds.minZ(), bounds.maxZ()), y, spacing);
        }

        if (Math.abs(playerLocation.getX() - bounds.maxX()) <= view) {
            renderLine(player, rule, bounds.maxX(), clamp(playerLocation.getZ() - view, bounds.minZ(), bounds.maxZ()),
                bounds.maxX(), clamp(playerLocation.getZ() + view, bounds.minZ(), bounds.maxZ()), y, spacing);
        }

        if (Math.abs(playerLocation.getZ() - bounds.minZ()) <= view) {
            renderLine(player, rule, clamp(playerLocation.getX() - view, bounds.minX(), bounds.maxX()), bounds.minZ(),
                clamp(playerLocation.getX() + view, bounds.minX(), bounds.maxX()), bounds.minZ(), y, spacing);
        }

        if (Math.abs(playerLocation.getZ() - bounds.maxZ()) <= view) {
            renderLine(player, rule, clamp(playerLocation.getX() - view, bounds.minX(), bounds.maxX()), bounds.maxZ(),
                clamp(playerLocation.getX() + view, bounds.minX(), bounds.maxX()), bounds.maxZ(), y, spacing);
        }
    }

    private void renderLine(
        Player player,
        WorldRule rule,
        double startX,
        double startZ,
        double endX,
        double endZ,
        double y,
        double spacing
    ) {
        // Places steps+1 evenly spaced points including both ends, where steps is the length over
        // spacing rounded down, at least 1. Example: length 32 and spacing 0.5 give 64 steps and
        // 65 particles; a zero-length line draws its one point twice.
        double distance = Math.hypot(endX - startX, endZ - startZ);
        int steps = Math.max(1, (int) Math.floor(distance / spacing));

        for (int step = 0; step <= steps; step++) {
            double t = (double) step / steps;
            double x = startX + ((endX - startX) * t);
            double z = startZ + ((endZ - startZ) * t);
            spawnParticle(player, rule, x, y, z);
        }
    }

    /**
     * The name is parsed case-insensitively on every call. DUST needs DustOptions, so it gets a
     * fixed colour and size. An unknown name, or any IllegalArgumentException from spawning, falls
     * back to one END_ROD particle.
     */
    private void spawnParticle(Player player, WorldRule rule, double x, double y, double z) {
        WorldRule.SoftBorderSettings settings = rule.softBorder();
        try {
            Particle particle = Particle.valueOf(settings.particle().trim().toUpperCase(Locale.ROOT));
            if (particle == Particle.DUST) {
                player.spawnParticle(
                    Particle.DUST,
                    x,
                    y,
                    z,
                    settings.particleCount(),
                    settings.particleOffset(),
                    settings.particleOffset(),
                    settings.particleOffset(),
                    settings.particleSpeed(),
                    new Particle.DustOptions(Color.fromRGB(212, 175, 55), 1.25F)
                );
                return;
            }

            player.spawnParticle(
                particle,
                x,
                y,
                z,
                settings.particleCount(),
                settings.particleOffset(),
                settings.particleOffset(),
                settings.particleOffset(),
                settings.particleSpeed()
            );
        } catch (IllegalArgumentException ex) {
            player.spawnParticle(Particle.END_ROD, x, y, z, 1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Inclusive horizontal limits of the square.
     */
    private record Bounds(double minX, double maxX, double minZ, double maxZ) {
    }
}
