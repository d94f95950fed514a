/*
 * Turns texts from messages.yml into Adventure components and delivers them as chat lines, titles,
 * action bars and sounds. Every text goes through applyPlaceholders and then the '&' serializer.
 * The prefix is filled in before the caller's values, so a prefix that contains {world} is itself
 * completed. announceExpansion and announceReminder pick their players through audience, which
 * narrows the online list to one world when world-only is set. The only state kept is the
 * ConfigManager reference.
 */
package com.aldavex.aldavex.config;

import com.aldavex.aldavex.model.ExpansionReason;
import com.aldavex.aldavex.model.PhaseDefinition;
import com.aldavex.aldavex.model.WorldRule;
import com.aldavex.aldavex.service.TimeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sends the texts of messages.yml. The file is read through ConfigManager on every call, so a
 * reload takes effect without rebuilding this manager.
 */
public final class MessageManager {
    /**
     * '&' colour codes and '&#RRGGBB' hex colours.
     */
    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .build();

    private final ConfigManager configManager;

    public MessageManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Delegates with an empty map, so only {prefix} is filled in.
     */
    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    /**
     * A missing or blank text sends nothing.
     */
    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        // The "" default turns a missing key into a blank text, which sendText then drops.
        sendText(sender, configManager.messages().getString(key, ""), placeholders);
    }

    public void sendList(CommandSender sender, String key, Map<String, String> placeholders) {
        // Each list entry is sent as its own message, and blank entries are skipped one at a time.
        // Bukkit's getStringList gives an empty list for a missing key, so nothing is sent.
        for (String line : configManager.messages().getStringList(key)) {
            sendText(sender, line, placeholders);
        }
    }

    /**
     * Takes literal text rather than a messages.yml key.
     */
    public void sendRaw(Player player, String text, Map<String, String> placeholders) {
        sendText(player, text, placeholders);
    }

    public Component component(String text, Map<String, String> placeholders) {
        // Placeholders are substituted before deserializing, so a value may carry '&' codes that
        // become colours: a {world} value of "&cX" renders red.
        return SERIALIZER.deserialize(applyPlaceholders(text, placeholders));
    }

    /**
     * Each {name} is replaced by its value; {prefix} is always the prefix of messages.yml.
     */
    public String applyPlaceholders(String text, Map<String, String> placeholders) {
        // {prefix} is replaced before the caller's map. After this step a map entry named "prefix"
        // finds nothing to replace, and any {name} written inside the prefix text is filled by the
        // loop below.
        String result = text.replace("{prefix}", configManager.messages().getString("prefix", ""));
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Replacement is literal and runs one key at a time in map iteration order. A value
            // that itself contains {other} may or may not be filled by a later entry, depending on
            // that order.
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    /**
     * Sizes go through TimeUtil.formatSize, which the tests show printing 1500.0 as 1,500. The
     * reason is the enum name, and a null actor or phase becomes "system" or "none". The entries
     * of extra are put last, so they override any base key with the same name.
     */
    public Map<String, String> withBasePlaceholders(WorldRule rule, double oldSize, double newSize, ExpansionReason reason, String actor,
            PhaseDefinition phase, Map<String, String> extra) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("world", rule.worldName());
        placeholders.put("key", rule.key());
        placeholders.put("old_size", TimeUtil.formatSize(oldSize));
        placeholders.put("new_size", TimeUtil.formatSize(newSize));
        placeholders.put("reason", reason.name());
        placeholders.put("actor", actor == null ? "system" : actor);
        placeholders.put("phase", phase == null ? "none" : phase.name());
        placeholders.putAll(extra);
        return placeholders;
    }

    /**
     * A phase's own message follows the world's, and its own title and subtitle replace the
     * world's.
     */
    public void announceExpansion(WorldRule rule, double oldSize, double newSize, ExpansionReason reason, String actor, PhaseDefinition phase) {
        WorldRule.AnnouncementSettings settings = rule.announcements();
        // When broadcasts are disabled, this expansion sends no chat, title, action bar or sound
        // at all.
        if (!settings.enabled()) {
            return;
        }
        // Placeholders and the choice of title are worked out once, before the player loop.
        Map<String, String> placeholders = withBasePlaceholders(rule, oldSize, newSize, reason, actor, phase, Map.of());
        // Each of the two lines falls back on its own, so the title can come from the phase while
        // the subtitle comes from the world.
        String title = phase != null && !phase.title().isBlank() ? phase.title() : settings.title();
        String subtitle = phase != null && !phase.subtitle().isBlank() ? phase.subtitle() : settings.subtitle();
        for (Player player : audience(rule, settings.worldOnly())) {
            sendText(player, settings.message(), placeholders);
            if (phase != null) {
                sendText(player, phase.message(), placeholders);
            }
            // A title is shown as soon as either part has text, and the blank part renders as an
            // empty component.
            if (!title.isBlank() || !subtitle.isBlank()) {
                player.showTitle(Title.title(component(title, placeholders), component(subtitle, placeholders)));
            }
            // The action bar and sound go to every audience member, whether or not a title was
            // shown.
            sendActionBar(player, settings.actionBar(), placeholders);
            playSound(player, settings.sound(), settings.volume(), settings.pitch());
        }
    }

    /**
     * Announces the time left before the next timed expansion, with remainingMillis formatted into
     * {time}. Only world, key and time are available as placeholders, and no title is shown.
     */
    public void announceReminder(WorldRule rule, long remainingMillis) {
        WorldRule.ReminderSettings settings = rule.reminders();
        if (!settings.enabled()) {
            return;
        }
        Map<String, String> placeholders = Map.of(
                "world", rule.worldName(),
                "key", rule.key(),
                "time", TimeUtil.formatDuration(remainingMillis)
        );
        // Reminders reach the same audience as the world's expansion broadcasts.
        for (Player player : audience(rule, rule.announcements().worldOnly())) {
            sendText(player, settings.message(), placeholders);
            sendActionBar(player, settings.actionBar(), placeholders);
            playSound(player, settings.sound(), settings.volume(), settings.pitch());
        }
    }

    /**
     * Takes a snapshot of the online players. With worldOnly false everyone is kept. With true,
     * only players whose current world name equals the rule's world name are kept, so a player in
     * world_nether is left out of a rule for world.
     */
    private List<? extends Player> audience(WorldRule rule, boolean worldOnly) {
        return Bukkit.getOnlinePlayers().stream()
                .filter(player -> !worldOnly || player.getWorld().getName().equals(rule.worldName()))
                .toList();
    }

    private void sendText(CommandSender sender, String text, Map<String, String> placeholders) {
        // A null text is ignored as well as a blank one, so optional entries may be left out of
        // the config.
        if (text != null && !text.isBlank()) {
            sender.sendMessage(component(text, placeholders));
        }
    }

    private void sendActionBar(Player player, String text, Map<String, String> placeholders) {
        // No null test is made here, so callers must pass a non-null string.
        if (!text.isBlank()) {
            player.sendActionBar(component(text, placeholders));
        }
    }

    /**
     * An enum name is tried first. Any other string is passed on as a raw sound key, lowercased. A
     * blank name plays nothing.
     */
    public void playSound(Player player, String soundName, float volume, float pitch) {
        if (soundName == null || soundName.isBlank()) {
            return;
        }
        try {
            // valueOf needs the exact constant name, so the input is trimmed and uppercased first:
            // " entity_player_levelup" matches ENTITY_PLAYER_LEVELUP.
            Sound sound = Sound.valueOf(soundName.trim().toUpperCase(Locale.ROOT));
            player.playSound(player.getLocation(), sound, SoundCategory.MASTER, volume, pitch);
        } catch (IllegalArgumentException ignored) {
            // A name that valueOf rejects is played as a string key after lowercasing, which is
            // how a namespaced key such as "custom.ding" is reached.
            player.playSound(player.getLocation(), soundName.toLowerCase(Locale.ROOT), SoundCategory.MASTER, volume, pitch);
        }
    }
}
