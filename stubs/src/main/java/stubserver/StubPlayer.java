// Stand-in Paper server (stubs/): an online player; what reaches it is printed as "[name] ...".
package stubserver;

import java.util.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.*;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

final class StubPlayer extends StubEntity implements Player {
    final Profile profile;
    GameMode gameMode = GameMode.SURVIVAL;
    InventoryView open;
    private InventoryView crafting;
    final List<PermissionAttachment> attachments = new ArrayList<>();
    final List<String> particles = new ArrayList<>();

    StubPlayer(StubServer server, Profile profile, Location location) { super(server, profile.id, location); this.profile = profile; }

    private void say(String text) { server.out.println("[" + profile.name + "] " + text); }

    @Override public String getName() { return profile.name; }
    @Override public boolean hasPlayedBefore() { return profile.played; }
    @Override public int getStatistic(Statistic s) { return profile.getStatistic(s); }
    @Override public void setStatistic(Statistic s, int value) { profile.stats.put(s, value); }
    @Override public Location getRespawnLocation() { return profile.getRespawnLocation(); }
    @Override public void setRespawnLocation(Location l) { profile.respawn = l == null ? null : l.clone(); }
    @Override public boolean isOp() { return profile.op; }
    @Override public void setOp(boolean op) { profile.op = op; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public boolean hasPermission(String name) { return server.hasPermission(this, name); }

    @Override public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        PermissionAttachment a = new PermissionAttachment(plugin, this);
        a.setPermission(name, value);
        attachments.add(a);
        return a;
    }

    @Override public void sendMessage(String message) { say(StubServer.plain(message)); }
    @Override public void sendMessage(Component message) { say(StubServer.plain(message)); }
    @Override public void sendActionBar(Component message) { say("actionbar: " + StubServer.plain(message)); }
    @Override public void showTitle(Title title) { say("title: " + StubServer.plain(title.title()) + " / " + StubServer.plain(title.subtitle())); }

    /**
     * Only the sound key, volume and pitch are printed; the location and category are ignored,
     * whereas Paper plays the sound at that location.
     */
    @Override public void playSound(Location l, Sound sound, SoundCategory c, float volume, float pitch) { playSound(l, sound.name(), c, volume, pitch); }

    @Override public void playSound(Location l, String sound, SoundCategory c, float volume, float pitch) {
        say(String.format(Locale.ROOT, "sound: %s %.2f %.2f", sound, volume, pitch));
    }

    @Override public void spawnParticle(Particle p, double x, double y, double z, int count, double ox, double oy, double oz, double extra) {
        spawnParticle(p, x, y, z, count, ox, oy, oz, extra, null);
    }

    /**
     * Only the particle, position and count are recorded; the offsets, extra value and data are
     * dropped, whereas Paper sends them all to the client.
     */
    @Override public <T> void spawnParticle(Particle p, double x, double y, double z, int count, double ox, double oy, double oz, double extra, T data) {
        particles.add(String.format(Locale.ROOT, "%s %.2f %.2f %.2f %d", p, x, y, z, count));
    }

    @Override Location fireTeleport(Location from, Location to) {
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, from, to);
        server.callEvent(e);
        return e.isCancelled() ? null : e.getTo();
    }

    @Override void teleported() {
        say(String.format(Locale.ROOT, "teleported to %s %.2f %.2f %.2f", location.getWorld().getName(), location.getX(), location.getY(), location.getZ()));
    }

    @Override public void setVelocity(Vector v) {
        super.setVelocity(v);
        say(String.format(Locale.ROOT, "velocity: %.2f %.2f %.2f", v.getX(), v.getY(), v.getZ()));
    }

    /**
     * Fires no InventoryOpenEvent, unlike Paper, and accepts only a StubInventory, so any other
     * Inventory throws ClassCastException.
     */
    @Override public InventoryView openInventory(Inventory inventory) {
        StubInventory inv = (StubInventory) inventory;
        open = new StubInventory.View(inv, this);
        say("inventory: " + StubServer.plain(inv.title));
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            StringBuilder line = new StringBuilder("  slot " + i + ": " + (meta.displayName() != null ? StubServer.plain(meta.displayName()) : item.getType().name()));
            if (meta.lore() != null) for (Component c : meta.lore()) line.append(" | ").append(StubServer.plain(c));
            say(line.toString());
        }
        return open;
    }

    @Override public InventoryView getOpenInventory() {
        if (open != null) return open;
        if (crafting == null) crafting = new StubInventory.View(new StubInventory(null, 5, Component.text("Crafting")), this);
        return crafting;
    }

    /**
     * Fires no InventoryCloseEvent, unlike Paper.
     */
    @Override public void closeInventory() {
        if (open == null) return;
        open = null;
        say("inventory closed");
    }
}
