/*
 * Runs the plugin's lifecycle. It builds and connects the config, message, state, stats, border,
 * schedule, GUI and soft-border services in bootstrap, then registers the command, listeners and
 * optional placeholders, and starts periodic work. Other classes reach the shared service
 * instances through the accessor methods. Disable and reload both stop periodic work and save
 * state before anything else.
 */
package com.aldavex.aldavex;

import com.aldavex.aldavex.command.AldaVexCommand;
import com.aldavex.aldavex.config.ConfigManager;
import com.aldavex.aldavex.config.MessageManager;
import com.aldavex.aldavex.gui.AdminGuiManager;
import com.aldavex.aldavex.hook.PlaceholderHook;
import com.aldavex.aldavex.listener.PlayerListener;
import com.aldavex.aldavex.service.BorderManager;
import com.aldavex.aldavex.service.CommandHookManager;
import com.aldavex.aldavex.service.HistoryLogger;
import com.aldavex.aldavex.service.SoftBorderManager;
import com.aldavex.aldavex.service.TriggerEvaluator;
import com.aldavex.aldavex.service.WebhookNotifier;
import com.aldavex.aldavex.state.PlayerStatsManager;
import com.aldavex.aldavex.state.StateManager;
import com.aldavex.aldavex.task.ScheduleManager;

import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public final class AldaVexPlugin extends JavaPlugin {
    /**
     * Assigned one by one in bootstrap; if enabling throws partway, later fields stay null, which
     * is why onDisable null-checks them.
     */
    private ConfigManager configManager;
    private MessageManager messageManager;
    private StateManager stateManager;
    private PlayerStatsManager playerStatsManager;
    private TriggerEvaluator triggerEvaluator;
    private BorderManager borderManager;
    private ScheduleManager scheduleManager;
    private AdminGuiManager adminGuiManager;
    private SoftBorderManager softBorderManager;
    private PlaceholderHook placeholderHook;

    @Override
    public void onEnable() {
        try {
            bootstrap();
            getLogger().info("AldaVex enabled with " + configManager.worlds().size() + " configured world(s).");
        } catch (RuntimeException ex) {
            getLogger().log(Level.SEVERE, "AldaVex could not enable cleanly.", ex);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Stops periodic work and closes GUIs before the save below, so scheduled tasks no longer
        // run once the data is written out.
        if (scheduleManager != null) scheduleManager.stop();
        if (softBorderManager != null) softBorderManager.stop();
        Bukkit.getScheduler().cancelTasks(this);
        if (adminGuiManager != null) adminGuiManager.closeOpenInventories();
        if (placeholderHook != null) placeholderHook.unregister();
        // Unregisters every listener this plugin registered, including the GUI and soft-border
        // managers.
        HandlerList.unregisterAll(this);
        if (stateManager != null) {
            stateManager.saveQuietly();
            stateManager.clearRuntimeState();
        }
        if (playerStatsManager != null) {
            playerStatsManager.saveQuietly();
            playerStatsManager.clearRuntimeState();
        }
        getLogger().info("AldaVex disabled.");
    }

    private void bootstrap() {
        configManager = new ConfigManager(this);
        // Loads config before anything else because every later service is built from this
        // ConfigManager.
        configManager.load();
        messageManager = new MessageManager(configManager);
        stateManager = new StateManager(this, configManager);
        playerStatsManager = new PlayerStatsManager(this);
        // Both stores are loaded before the border, schedule and GUI services are built, and
        // before startup rules run against them.
        stateManager.load();
        playerStatsManager.load();

        CommandHookManager commandHookManager = new CommandHookManager(configManager, messageManager);
        WebhookNotifier webhookNotifier = new WebhookNotifier(this, configManager, messageManager);
        HistoryLogger historyLogger = new HistoryLogger(this, configManager);
        triggerEvaluator = new TriggerEvaluator(playerStatsManager);
        borderManager = new BorderManager(this, configManager, messageManager, stateManager, playerStatsManager, commandHookManager, webhookNotifier, historyLogger);
        scheduleManager = new ScheduleManager(this, configManager, stateManager, playerStatsManager, borderManager, triggerEvaluator, messageManager);
        adminGuiManager = new AdminGuiManager(this, configManager, messageManager, stateManager, borderManager, triggerEvaluator);
        softBorderManager = new SoftBorderManager(this, configManager, messageManager, stateManager);

        // Listeners are registered before applyStartupRules and before periodic work starts.
        registerCommands();
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this, playerStatsManager, borderManager, configManager), this);
        Bukkit.getPluginManager().registerEvents(adminGuiManager, this);
        Bukkit.getPluginManager().registerEvents(softBorderManager, this);
        registerPlaceholders();
        borderManager.applyStartupRules();
        softBorderManager.start();
        scheduleManager.start();
    }

    private void registerCommands() {
        PluginCommand command = getCommand("aldavex");
        // A null here means plugin.yml lacks the command; the exception propagates to onEnable,
        // which disables the plugin.
        if (command == null) {
            throw new IllegalStateException("plugin.yml is missing the aldavex command.");
        }
        AldaVexCommand commandHandler = new AldaVexCommand(this);
        command.setExecutor(commandHandler);
        command.setTabCompleter(commandHandler);
    }

    private void registerPlaceholders() {
        // Without PlaceholderAPI, placeholderHook stays null, and onDisable skips unregistering
        // it.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            placeholderHook = new PlaceholderHook(this);
            placeholderHook.register();
        }
    }

    /**
     * Reloads data into the existing service objects instead of rebuilding them, so commands and
     * listeners stay registered. It assumes bootstrap completed, since configManager and the other
     * managers are used without null checks.
     */
    public void reloadAldaVex() {
        if (scheduleManager != null) scheduleManager.stop();
        if (softBorderManager != null) softBorderManager.stop();
        // In-memory state is saved before reloading, so changes made since the last save are kept
        // when the files are read back.
        if (stateManager != null) stateManager.saveQuietly();
        if (playerStatsManager != null) playerStatsManager.saveQuietly();
        configManager.load();
        stateManager.load();
        playerStatsManager.load();
        borderManager.applyStartupRules();
        softBorderManager.start();
        scheduleManager.start();
    }

    public void saveAll() {
        try {
            // If the state save throws, the stats save on the next line is skipped; only one
            // warning is logged.
            stateManager.save();
            playerStatsManager.save();
        } catch (IOException ex) {
            getLogger().log(Level.WARNING, "Could not save all AldaVex data.", ex);
        }
    }

    /**
     * These accessors return null before bootstrap runs, or if bootstrap failed before that field
     * was set.
     */
    public ConfigManager configManager() { return configManager; }
    public MessageManager messageManager() { return messageManager; }
    public StateManager stateManager() { return stateManager; }
    public PlayerStatsManager playerStatsManager() { return playerStatsManager; }
    public TriggerEvaluator triggerEvaluator() { return triggerEvaluator; }
    public BorderManager borderManager() { return borderManager; }
    public AdminGuiManager adminGuiManager() { return adminGuiManager; }
}
