/*
 * Sends one JSON POST per expansion to the configured URL. The body is the configured content,
 * filled with MessageManager's base expansion placeholders. The method returns as soon as the
 * request is handed to the client, and the outcome shows up only in the plugin logger. Settings
 * are read from ConfigManager on each call, so changed values apply from the next expansion, and a
 * new HttpClient is built every time.
 */
package com.aldavex.aldavex.service;

import com.aldavex.aldavex.AldaVexPlugin;
import com.aldavex.aldavex.config.ConfigManager;
import com.aldavex.aldavex.config.MessageManager;
import com.aldavex.aldavex.model.ExpansionReason;
import com.aldavex.aldavex.model.PhaseDefinition;
import com.aldavex.aldavex.model.WorldRule;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.logging.Level;

/**
 * Posts each expansion to a chat webhook as {"content": ...}. The request is sent asynchronously,
 * so no expansion waits for it, and a failure is only logged.
 */
public final class WebhookNotifier {
    private final AldaVexPlugin plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;

    public WebhookNotifier(AldaVexPlugin plugin, ConfigManager configManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
    }

    public void notifyExpansion(WorldRule rule, double oldSize, double newSize, ExpansionReason reason, String actor, PhaseDefinition phase) {
        String url = configManager.webhookUrl();
        String content = configManager.webhookContent();
        // All four checks must pass, and an enabled webhook with a blank URL or blank content is
        // skipped without any log line.
        if (!configManager.webhookEnabled() || url == null || url.isBlank() || content == null || content.isBlank()) {
            return;
        }
        JsonObject body = new JsonObject();
        // Gson escapes the filled text, so quotes in a world name still give valid JSON. The tests
        // expect {"content":"world is now 1,500"}.
        body.addProperty("content", messageManager.applyPlaceholders(content,
                messageManager.withBasePlaceholders(rule, oldSize, newSize, reason, actor, phase, Map.of())));
        // One timeout bounds both the connection and the whole request.
        Duration timeout = Duration.ofSeconds(configManager.webhookTimeoutSeconds());
        try {
            // The URL is trimmed first, and URI.create throws IllegalArgumentException for a
            // malformed one, which the catch below logs.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim()))
                    .timeout(timeout)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            HttpClient.newBuilder().connectTimeout(timeout).build()
                    .sendAsync(request, HttpResponse.BodyHandlers.discarding())
                    .whenComplete((response, error) -> {
                        // A transport error or a timeout arrives in error with a null response.
                        if (error != null) {
                            plugin.getLogger().log(Level.WARNING, "Could not post expansion webhook: " + error.getMessage());
                        } else if (response.statusCode() / 100 != 2) {
                            plugin.getLogger().warning("Expansion webhook answered HTTP " + response.statusCode() + ".");
                        }
                    });
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("Invalid webhook url '" + url + "': " + ex.getMessage());
        }
    }
}
