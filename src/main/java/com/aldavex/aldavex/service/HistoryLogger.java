/*
 * Appends one pipe-separated text line per border size change to a history file in the plugin's
 * data folder, but only when history is enabled in configuration. Each call builds the line from
 * the current instant, the rule, the sizes formatted by TimeUtil.formatSize, the reason, the actor
 * and the phase, then appends it. A write failure is logged as a warning and is not thrown to the
 * caller.
 */
package com.aldavex.aldavex.service;

import com.aldavex.aldavex.AldaVexPlugin;
import com.aldavex.aldavex.config.ConfigManager;
import com.aldavex.aldavex.model.ExpansionReason;
import com.aldavex.aldavex.model.PhaseDefinition;
import com.aldavex.aldavex.model.WorldRule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.logging.Level;

public final class HistoryLogger {

    private final AldaVexPlugin plugin;
    private final ConfigManager configManager;

    public HistoryLogger(AldaVexPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public void record(WorldRule rule, double oldSize, double newSize, ExpansionReason reason, String actor, PhaseDefinition phase) {
        if (!configManager.historyEnabled()) {
            return;
        }

        File file = new File(plugin.getDataFolder(), configManager.historyFileName());
        // A null actor is written as system and a null phase as none, while rule and reason must
        // be non-null because their accessors are called directly.
        String line = String.join(" | ",
            Instant.now().toString(),
            "world=" + rule.worldName(),
            "key=" + rule.key(),
            "old=" + TimeUtil.formatSize(oldSize),
            "new=" + TimeUtil.formatSize(newSize),
            "reason=" + reason.name(),
            "actor=" + (actor == null ? "system" : actor),
            "phase=" + (phase == null ? "none" : phase.name())
        ) + System.lineSeparator();

        try {
            // CREATE with APPEND makes the file on first use and adds to its end afterwards; a
            // data folder that does not exist yet makes the write fail into the catch below.
            Files.writeString(
                file.toPath(),
                line,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not append to expansion history.", ex);
        }
    }
}
