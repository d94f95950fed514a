/*
 * Drives the plug-in end to end through Harness. Each test writes config and optional state into a
 * temporary folder, starts the server, and then issues console lines, ticks and joins. The tests
 * then check printed text, files in the data folder and border sizes. Captured output is reset on
 * each run or tick call, so every assertion sees only what that step printed. The static helpers
 * build YAML for a timed world and for a state whose last-expansion time sets how soon the next
 * expansion is due.
 */
package com.aldavex.aldavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job of the plug-in, through AldaVexPlugin as the stand-in server enables it.
 */
class JobsTest {
    /**
     * One world with no trigger settings, 1,000 blocks wide and growing by 500. Status reports it
     * as manual only, and one expansion takes it to 1,500.
     */
    static final String WORLD = """
            worlds:
              world:
                starting-size: 1000
                growth-amount: 500
            """;

    /**
     * A TIME world whose interval passed long ago, polled every second.
     */
    static String timed(String interval, String extra) {
        // extra is indented by four spaces so its keys sit beside starting-size under world, since
        // the closing delimiter puts %s at column 0. With a one-second poll, twenty ticks reach a
        // poll.
        return """
                settings:
                  poll-interval-seconds: 1
                worlds:
                  world:
                    starting-size: 1000
                    growth-amount: 500
                    triggers:
                      mode: TIME
                      time-interval: %s
                      catch-up: NONE
                %s""".formatted(interval, extra.indent(4));
    }

    /**
     * last-expansion-at is in epoch milliseconds, as the System.currentTimeMillis() offsets show,
     * so 1L means the interval passed long ago. current-size matches the 1,000-block borders that
     * Harness sets when a state is given.
     */
    static String state(long lastExpansionAt) {
        return """
                worlds:
                  world:
                    initialized: true
                    current-size: 1000.0
                    last-expansion-at: %d
                """.formatted(lastExpansionAt);
    }

    /**
     * Checks every fragment and prints the whole output on failure. The message supplier is lazy,
     * so nothing is built when the check passes.
     */
    static void has(String output, String... parts) {
        for (String part : parts) {
            assertTrue(output.contains(part), () -> "missing '" + part + "' in:\n" + output);
        }
    }

    static double border(Harness harness, String world) {
        return harness.server.world(world).getWorldBorder().getSize();
    }

    /**
     * Starts with no config, so the default files are written. players.yml is read only after
     * close, which shows that stopping saves the joined player.
     */
    @Test
    void startWritesFilesAppliesBordersAndStopSaves(@TempDir Path dir) {
        Harness harness = new Harness(dir, null);
        assertTrue(Files.exists(harness.data.resolve("messages.yml")));
        has(harness.read("config.yml"), "growth-mode: INCREMENTAL");
        assertEquals(1000.0, border(harness, "world"));
        has(harness.read("state.yml"), "current-size: 1000.0");
        harness.join("Alex");
        harness.close();
        has(harness.read("players.yml"), "name: Alex");
    }

    @Test
    void helpAnswersBareHelpAndUnknownSubcommands(@TempDir Path dir) {
        try (Harness harness = new Harness(dir, WORLD)) {
            // The bare command, help and an unknown subcommand all print the same help text.
            for (String line : new String[] {"aldavex", "aldavex help", "aldavex bogus"}) {
                has(harness.run(line), "Commands:", "/aldavex expand <world>");
            }
        }
    }

    @Test
    void statusListsEachWorldAndAnswersUnknownWorlds(@TempDir Path dir) {
        try (Harness harness = new Harness(dir, WORLD)) {
            // A fresh manual world shows next as size plus growth-amount (1,000 + 500), no phase,
            // and unique 0/0 because no one has joined.
            has(harness.run("aldavex status"), "Borders of 1 world(s)",
                    "world (world): size 1,000, next 1,500, mode WORLD_BORDER, phase none, paused false, trigger manual only, "
                            + "next time manual, expansions 0, unique 0/0");
            // A name with no rule gets its own reply instead of an empty list.
            has(harness.run("aldavex status nowhere"), "No AldaVex world named nowhere.");
        }
    }

    @Test
    void nextShowsSizeAndTime(@TempDir Path dir) {
        // The last expansion was 30 minutes ago with a 1h interval. The remaining time is a few
        // milliseconds under 30 minutes by the time the command runs, so the text shows 29m.
        try (Harness harness = new Harness(dir, timed("1h", ""), state(System.currentTimeMillis() - 1_800_000L))) {
            has(harness.run("aldavex next"), "world: next size 1,500 at 29m");
        }
    }

    @Test
    void manualExpansionMovesBorderRunsHooksAnnouncesLogsAndPosts(@TempDir Path dir) throws Exception {
        BlockingQueue<String> posts = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system pick a free port, which is read back when the config is built.
        HttpServer webhook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webhook.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Replies 204 with no body (-1), a status the notifier counts as success.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        webhook.start();
        // before-expansion is written without a slash and after-expansion with one, and both hooks
        // print through say. Milestone 1 fires on the first expansion with {expansion_count} as 1.
        String config = """
                webhook:
                  enabled: true
                  url: http://127.0.0.1:%d/hook
                  content: "{world} is now {new_size}"
                command-hooks:
                  before-expansion: ["say before {old_size}"]
                worlds:
                  world:
                    starting-size: 1000
                    growth-amount: 500
                    transition-seconds: 2
                    broadcasts:
                      world-only: true
                      message: "&aGrew to {new_size}"
                      title: "&6Border"
                      subtitle: "{world}"
                      action-bar: "&e{old_size} -> {new_size}"
                      sound: ENTITY_PLAYER_LEVELUP
                    command-hooks:
                      after-expansion: ["/say after {new_size} by {actor}"]
                    milestone-rewards:
                      enabled: true
                      by-expansion-count:
                        1: ["say first {expansion_count}"]
                """.formatted(webhook.getAddress().getPort());
        try (Harness harness = new Harness(dir, config)) {
            harness.join("Alex");
            // Nia is moved to the nether, so the world-only broadcasts must skip her, as the
            // assertFalse below checks.
            Player nether = harness.join("Nia");
            nether.teleport(new Location(harness.server.world("world_nether"), 0, 65, 0));
            String output = harness.run("aldavex expand world");
            has(output, "[Server] before 1,000", "[Server] after 1,500 by CONSOLE", "[Server] first 1",
                    "[Alex] Grew to 1,500", "[Alex] title: Border / world", "[Alex] actionbar: 1,000 -> 1,500",
                    "[Alex] sound: ENTITY_PLAYER_LEVELUP", "Expanded world from 1,000 to 1,500.");
            assertFalse(output.contains("[Nia] Grew"), output);
            // With transition-seconds at 2 the border is still moving right after the command.
            // After 40 ticks, two seconds at twenty ticks per second, it reaches 1,500.
            assertTrue(border(harness, "world") < 1500.0);
            harness.tick(40);
            assertEquals(1500.0, border(harness, "world"));
            // Each expansion is logged with world, key, both sizes, reason and actor.
            has(harness.read("history.log"), "world=world | key=world | old=1,000 | new=1,500 | reason=MANUAL | actor=CONSOLE");
            // The post is sent asynchronously, so the queue is polled with a two-second wait
            // instead of being read at once.
            assertEquals("{\"content\":\"world is now 1,500\"}", posts.poll(2, TimeUnit.SECONDS));
        } finally {
            webhook.stop(0);
        }
    }

    @Test
    void setSizeAcceptsGroupedNumbersAndGuardsShrinkAndMax(@TempDir Path dir) {
        // growth-amount is swapped for max-size 20000, so these steps test parsing, the shrink
        // guard and the size cap.
        try (Harness harness = new Harness(dir, WORLD.replace("growth-amount: 500", "max-size: 20000"))) {
            // "10,000" parses with grouping commas.
            has(harness.run("aldavex setsize world 10,000"), "Set world to 10,000.");
            has(harness.run("aldavex setsize world ten"), "That is not a valid number.");
            // 500 is below the current 10,000 and is refused without force.
            has(harness.run("aldavex setsize world 500"), "Could not change world: no-shrink protection.");
            // 90000 is clamped to max-size, giving 20,000.
            has(harness.run("aldavex setsize world 90000"), "Set world to 20,000.");
            // force allows the shrink from 20,000 to 500.
            has(harness.run("aldavex setsize world 500 force"), "Set world to 500.");
        }
    }

    @Test
    void pausedWorldIsSkippedByTriggersUntilResumed(@TempDir Path dir) {
        // The 1s interval is overdue from the start, and the pause happens before any tick, so the
        // first poll must skip the world.
        try (Harness harness = new Harness(dir, timed("1s", ""), state(1L))) {
            has(harness.run("aldavex pause world"), "world is paused.");
            harness.tick(20);
            has(harness.run("aldavex status world"), "size 1,000", "paused true");
            has(harness.run("aldavex resume world"), "world is resumed.");
            harness.tick(20);
            // After resume, the next poll expands once, to 1,500.
            has(harness.run("aldavex status world"), "size 1,500", "paused false");
        }
    }

    @Test
    void resetReturnsToInitialSizeOnlyWhenForcedToShrink(@TempDir Path dir) {
        try (Harness harness = new Harness(dir, WORLD)) {
            // After one expansion the world is at 1,500, so going back to 1,000 is a shrink and is
            // refused without force.
            harness.run("aldavex expand world");
            has(harness.run("aldavex reset world"), "Could not change world: no-shrink protection.");
            has(harness.run("aldavex reset world force"), "world is back to its initial size.");
            // The forced reset also clears the expansion count and is logged with reason RESET.
            has(harness.run("aldavex status world"), "size 1,000", "expansions 0");
            has(harness.read("history.log"), "reason=RESET");
        }
    }

    @Test
    void reloadRereadsConfigMessagesAndState(@TempDir Path dir) {
        try (Harness harness = new Harness(dir, WORLD)) {
            // Both files are rewritten while the plug-in runs. Reload must pick up the growth of
            // 250 (next 1,000 + 250) and the replaced message texts.
            harness.write("config.yml", WORLD.replace("growth-amount: 500", "growth-amount: 250"));
            harness.write("messages.yml", "commands:\n  reload: \"&aFresh\"\n  next-line: \"{world} next {next_size}\"\n");
            has(harness.run("aldavex reload"), "Fresh");
            has(harness.run("aldavex next world"), "world next 1,250");
        }
    }

    @Test
    void saveWritesStateAndPlayersAndKeepsBackups(@TempDir Path dir) throws IOException {
        // backup-keep is 2, and two older backups exist, with modified times of one and two
        // seconds.
        try (Harness harness = new Harness(dir, "state:\n  backup-keep: 2\n" + WORLD)) {
            Path backups = Files.createDirectories(harness.data.resolve("backups"));
            for (int day = 1; day <= 2; day++) {
                Path backup = Files.writeString(backups.resolve("state-2020010" + day + "-000000.yml"), "old");
                Files.setLastModifiedTime(backup, FileTime.fromMillis(day * 1000L));
            }
            harness.join("Alex");
            has(harness.run("aldavex save"), "State and players saved.");
            has(harness.read("players.yml"), "name: Alex");
            try (var files = Files.list(backups)) {
                // Save adds one backup, so the oldest by modified time is deleted and two remain.
                assertEquals(2, files.count());
            }
            assertFalse(Files.exists(backups.resolve("state-20200101-000000.yml")));
        }
    }

    @Test
    void legacyScanAddsPlayersWithEnoughPlaytime(@TempDir Path dir) {
        try (Harness harness = new Harness(dir, WORLD)) {
            // Alex stays 40 ticks, two seconds, before quitting, and Bob quits at once, so a 1s
            // threshold matches only Alex.
            harness.join("Alex");
            harness.tick(40);
            harness.run("quit Alex", "join Bob", "quit Bob");
            has(harness.run("aldavex legacy scan 1s"), "Scanned 2, matched 1 with at least 1s, added 1; 1 legacy user(s).");
            // The longer alias runs the same scan and finds Alex already listed, so it adds
            // nobody.
            has(harness.run("aldavex add legacy users scan 1s"), "matched 1 with at least 1s, added 0; 1 legacy user(s).");
        }
    }

    @Test
    void legacyUsersAreListedAddedAndRemoved(@TempDir Path dir) {
        try (Harness harness = new Harness(dir, WORLD)) {
            // Bob joins and leaves first, so legacy add acts on a player who is offline.
            harness.run("join Bob", "quit Bob");
            has(harness.run("aldavex legacy add Bob"), "Bob added as a legacy user.");
            // A manual add records the sender as the source in state.yml.
            has(harness.read("state.yml"), "name: Bob", "source: manual:CONSOLE");
            has(harness.run("aldavex legacy list"), "1 legacy user(s):", "Bob " + Bukkit.getOfflinePlayer("Bob").getUniqueId());
            has(harness.run("aldavex legacy remove Bob"), "Bob removed.");
            // Removing Bob a second time reports him as not listed.
            has(harness.run("aldavex legacy remove Bob"), "Bob not listed.");
            assertFalse(harness.read("state.yml").contains("name: Bob"));
        }
    }

    @Test
    void legacyCheckCoversConfiguredAndPlayerLocations(@TempDir Path dir) {
        // Alex's last spot at z -4000 is farther out than the spawn hut at x 3000. With padding 0,
        // that distance doubled to a full width needs 8,000.
        String config = WORLD + """
                    legacy-access:
                      enabled: true
                      padding: 0
                      locations:
                        - {name: spawn hut, x: 3000, z: 0}
                """;
        try (Harness harness = new Harness(dir, config)) {
            harness.join("Alex");
            // Alex quits after the teleport, so his stored last location is what gets counted.
            harness.run("tp Alex 0 65 -4000", "quit Alex");
            has(harness.run("aldavex legacycheck world"),
                    "world: 2 location(s) need 8,000 (farthest: Alex last location); initial 1,000, recommended 8,000.");
        }
    }

    @Test
    void tpBorderLandsPlayerInsideTheSideOnTheGround(@TempDir Path dir) {
        try (Harness harness = new Harness(dir, WORLD)) {
            harness.join("Alex");
            harness.run("op Alex");
            // A 1,000-wide border around 0 puts the north edge at z -500. The player lands at
            // -497, three blocks inside, at x 0.5 and y 65 as printed.
            has(harness.run("sudo Alex aldavex tpborder world north"), "[Alex] teleported to world 0.50 65.00 -497.00",
                    "Teleported to the north border of world");
            // With no side given, north is used.
            has(harness.run("sudo Alex aldavex tpborder world"), "[Alex] teleported to world 0.50 65.00 -497.00");
            // Any side other than the four compass names is refused.
            has(harness.run("sudo Alex aldavex tpborder world up"), "side must be north, south, east, or west");
            // The console has no location, so it is refused.
            has(harness.run("aldavex tpborder world north"), "Only a player can do that.");
        }
    }

    @Test
    void adminGuiShowsWorldsKeepsItemsAndClosesOnStop(@TempDir Path dir) {
        // Not in try-with-resources, because the test closes the harness itself and then reads
        // what shutdown printed.
        Harness harness = new Harness(dir, WORLD);
        harness.join("Alex");
        harness.run("op Alex");
        // The slot line shows the item name followed by each lore line, filled from the
        // placeholders the GUI builds for that world.
        has(harness.run("sudo Alex aldavex gui"), "[Alex] inventory: \u1d05\u026a\u0280\u1d1b\u0299\u1d00\u0262\u1d0d\u1d04 | Borders",
                "[Alex]   slot 0: world | Size: 1,000 | Next size: 1,500 | Phase: none | Paused: false | Trigger: manual only | Expansions: 0");
        has(harness.run("click Alex 0"), "click cancelled");
        // The cancelled click leaves the item in slot 0.
        assertTrue(harness.server.player("Alex").getOpenInventory().getTopInventory().getItem(0) != null);
        has(harness.run("aldavex gui"), "Only a player can do that.");
        harness.close();
        // output() is read after close without a reset, so it includes what was printed during
        // stop.
        has(harness.output(), "[Alex] inventory closed");
    }

    @Test
    void tabCompletesSubcommandsWorldsSidesDurationsAndForce(@TempDir Path dir) {
        try (Harness harness = new Harness(dir, WORLD)) {
            // Matches keep the plug-in's own order, not alphabetical order: reset would otherwise
            // come before resume.
            has(harness.run("tab aldavex re"), "completions: reload, resume, reset");
            has(harness.run("tab aldavex expand "), "completions: world");
            has(harness.run("tab aldavex tpborder world "), "completions: north, south, east, west");
            has(harness.run("tab aldavex legacy scan "), "completions: 1h, 30m, 2h");
            // After a world and a size, force is the only suggestion.
            has(harness.run("tab aldavex setsize world 10 "), "completions: force");
        }
    }

    @Test
    void permissionsGateEachSubcommand(@TempDir Path dir) {
        try (Harness harness = new Harness(dir, WORLD)) {
            Player bob = harness.join("Bob");
            // Bob is neither op nor granted anything, and player replies carry the AldaVex prefix.
            has(harness.run("sudo Bob aldavex status"), "[Bob] AldaVex | You do not have permission to do that.");
            bob.addAttachment(harness.plugin, "aldavex.status", true);
            has(harness.run("sudo Bob aldavex status"), "[Bob] AldaVex | Borders of 1 world(s)");
            // aldavex.status alone does not cover expand.
            has(harness.run("sudo Bob aldavex expand world"), "[Bob] AldaVex | You do not have permission");
            harness.run("op Bob");
            has(harness.run("sudo Bob aldavex expand world"), "[Bob] AldaVex | Expanded world");
        }
    }

    @Test
    void pollTimerExpandsDueWorldsButNeverManualOnlyOnes(@TempDir Path dir) {
        // The second rule, key manual, points at world_nether with its own overdue TIME trigger,
        // so only manual-only keeps it at 1,000.
        String config = timed("1s", "") + """
                  manual:
                    world: world_nether
                    manual-only: true
                    triggers:
                      mode: TIME
                      time-interval: 1s
                """;
        try (Harness harness = new Harness(dir, config, state(1L) + "  manual:\n    initialized: true\n    current-size: 1000.0\n    last-expansion-at: 1\n")) {
            harness.tick(20);
            has(harness.run("aldavex status world"), "size 1,500", "expansions 1");
            // Poll expansions are logged with reason TIME and actor automatic.
            has(harness.read("history.log"), "reason=TIME | actor=automatic");
            has(harness.run("aldavex status manual"), "size 1,000", "expansions 0");
        }
    }

    @Test
    void catchUpReplaysMissedTimedExpansionsUpToTheCap(@TempDir Path dir) {
        // catch-up is set to ALL with a cap of 2. The poll-interval line is replaced by the cap
        // line, so the poll runs at its default.
        String config = timed("1h", "").replace("catch-up: NONE", "catch-up: ALL")
                .replace("poll-interval-seconds: 1", "max-catchup-expansions-per-world: 2");
        // The last expansion was three hours and a minute ago with a 1h interval, so three
        // expansions were missed and the cap cuts them to two. That gives 1,000 + 2 × 500 = 2,000
        // at start-up, before any tick.
        try (Harness harness = new Harness(dir, config, state(System.currentTimeMillis() - 3 * 3_600_000L - 60_000L))) {
            has(harness.run("aldavex status world"), "size 2,000", "expansions 2");
            has(harness.read("history.log"), "reason=CATCH_UP | actor=startup");
        }
    }

    @Test
    void remindersAnnounceEachLeadTimeOnce(@TempDir Path dir) {
        String reminders = """
                reminders:
                  enabled: true
                  before: [1m, 10s]
                  message: "Grows in {time}"
                """;
        // The next expansion is about 30 seconds away. That is inside the 1m lead time but not yet
        // at 10s, so the first second gives one reminder and the next second gives none.
        try (Harness harness = new Harness(dir, timed("1h", reminders), state(System.currentTimeMillis() - 3_600_000L + 30_000L))) {
            harness.join("Alex");
            String first = harness.tick(20);
            has(first, "[Alex] Grows in");
            // indexOf equals lastIndexOf only when the text appears exactly once.
            assertEquals(first.indexOf("Grows in"), first.lastIndexOf("Grows in"), first);
            assertFalse(harness.tick(20).contains("Grows in"));
        }
    }

    @Test
    void joinsAndQuitsFeedPlayerCounts(@TempDir Path dir) {
        // The mode becomes TIME_OR_ONLINE_PLAYERS, and a threshold of 3 is appended at six spaces
        // so it lands under triggers.
        String config = timed("1h", "").replace("mode: TIME", "mode: TIME_OR_ONLINE_PLAYERS") + "      online-players-threshold: 3\n";
        try (Harness harness = new Harness(dir, config)) {
            harness.run("join Alex", "join Bob", "quit Bob");
            has(harness.read("players.yml"), "name: Bob");
            // Bob left, so one of three players is online, while both Alex and Bob count as
            // unique.
            has(harness.run("aldavex status"), "online players 1/3", "unique 2/0");
        }
    }

    @Test
    void worldLoadedAfterStartGetsItsRule(@TempDir Path dir) {
        try (Harness harness = new Harness(dir, WORLD + "  late:\n    starting-size: 300\n")) {
            // A world created while the plug-in runs gets its rule applied, with a starting size
            // of 300.
            has(harness.run("createworld late"), "Applying AldaVex border settings to newly loaded world 'late'.");
            assertEquals(300.0, border(harness, "late"));
        }
    }

    /**
     * A soft border of 100 keeps players within ±50 by bouncing and teleporting them. The world
     * border stays at the game default of 59,999,968.
     */
    static final String SOFT = """
            worlds:
              world:
                starting-size: 100
                border-mode: SOFT_BORDER
                soft-border:
                  message: "Back {mode}"
                  sound: ENTITY_SLIME_JUMP
            """;

    @Test
    void softBorderBouncesTeleportsAndRedirects(@TempDir Path dir) {
        try (Harness harness = new Harness(dir, SOFT)) {
            assertEquals(59_999_968.0, border(harness, "world"));
            Player alex = harness.join("Alex");
            harness.run("move Alex 51 0");
            // The step to x 52 gives a push back toward the centre, the message with {mode} filled
            // as bounced, and the sound.
            has(harness.run("move Alex 52 0"), "[Alex] velocity: -1.85 0.35 0.00", "[Alex] Back bounced", "[Alex] sound: ENTITY_SLIME_JUMP");
            // A few ticks later the player is placed at x 48.5, inside the 50 edge.
            has(harness.tick(5), "[Alex] teleported to world 48.50 65.00 0.00");
            has(harness.run("move Alex 80 0", "move Alex 81 0"), "[Alex] teleported to world 48.50");
            // A teleport far outside is redirected to the nearest inside corner, at 48.5, -48.5.
            has(harness.run("tp Alex 500 65 -500"), "[Alex] teleported to world 48.50 65.00 -48.50");
            harness.tick(10);
            // Ticking shows border particles to the player.
            assertFalse(harness.server.particles(alex).isEmpty());
        }
    }

    @Test
    void placeholdersAnswerForNamedAndFirstWorld(@TempDir Path dir) {
        try (Harness harness = new Harness(dir, WORLD)) {
            harness.join("Alex");
            // Names without a world suffix refer to the first world. An unknown world gives empty
            // text, an unknown placeholder is left as typed, and unique_progress is 1/0 because
            // Alex joined.
            has(harness.run("papi parse Alex %aldavex_current_size% %aldavex_next_size_world% %aldavex_next_time% "
                            + "%aldavex_phase% %aldavex_expansion_count% %aldavex_unique_progress% %aldavex_paused_world% "
                            + "%aldavex_border_mode% [%aldavex_current_size_nowhere%] %aldavex_bogus%"),
                    "1,000 1,500 manual none 0 1/0 false WORLD_BORDER [] %aldavex_bogus%");
        }
    }

    @Test
    void dryRunMovesNothingAndLogsWhatItWouldDo(@TempDir Path dir) {
        try (Harness harness = new Harness(dir, "settings:\n  dry-run: true\n" + WORLD)) {
            // In dry-run the start-up border is only logged, so the world keeps the game default
            // size.
            has(harness.output(), "[dry-run] Would set 'world' border to 1,000 blocks.");
            assertEquals(59_999_968.0, border(harness, "world"));
            // Manual expansion is refused while dry-run is on.
            has(harness.run("aldavex expand world"), "Could not expand world: dry-run is on.");
        }
    }

    @Test
    void vanishedPlayersAreLeftOutOfOnlineCounts(@TempDir Path dir) {
        String config = timed("1h", "").replace("mode: TIME", "mode: ONLINE_PLAYERS") + "      online-players-threshold: 1\n";
        try (Harness harness = new Harness(dir, config, state(1L))) {
            // The vanished metadata keeps Alex out of the online count, so the count is 0 of 1 and
            // the world stays at 1,000.
            harness.join("Alex").setMetadata("vanished", new FixedMetadataValue(harness.plugin, true));
            harness.tick(20);
            has(harness.run("aldavex status"), "size 1,000", "online players 0/1");
        }
    }
}
