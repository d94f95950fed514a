/*
 * Exercises the plugin's rules: trigger evaluation per mode, startup catch-up, growth under
 * max-size and force, errors for disabled or unloaded worlds, startup border sizing, soft-border
 * exemptions, duration text and config fallbacks. Most tests build a Harness from a temporary
 * directory and an inline YAML config, at times with saved progress, then drive it with commands,
 * joins and ticks. Results come back either as command output checked by JobsTest.has or straight
 * from the plugin's managers.
 */
package com.aldavex.aldavex;

import static com.aldavex.aldavex.JobsTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavex.aldavex.config.ConfigManager;
import com.aldavex.aldavex.model.BorderMode;
import com.aldavex.aldavex.model.CatchUpMode;
import com.aldavex.aldavex.model.ExpansionReason;
import com.aldavex.aldavex.model.GrowthMode;
import com.aldavex.aldavex.model.TriggerDecision;
import com.aldavex.aldavex.model.TriggerMode;
import com.aldavex.aldavex.model.WorldRule;
import com.aldavex.aldavex.service.TimeUtil;
import com.aldavex.aldavex.state.WorldProgress;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
class RulesTest {
    /**
     * One millisecond after the epoch, so any 1h interval counts as long elapsed.
     */
    private static final long OLD = 1L;

    /**
     * Sets both inputs on the world's progress before each evaluation, so no assertion inherits
     * the previous one's values.
     */
    private static TriggerDecision evaluate(Harness harness, String key, long lastExpansionAt, int uniqueAtLast) {
        WorldProgress progress = harness.plugin.stateManager().progress(key);
        progress.lastExpansionAt(lastExpansionAt);
        progress.uniquePlayersAtLastExpansion(uniqueAtLast);
        return harness.plugin.triggerEvaluator().evaluate(harness.plugin.configManager().world(key), progress);
    }

    /**
     * Maps a not-due decision to null, so one assertion checks both whether the rule fires and
     * with which reason.
     */
    private static ExpansionReason reason(TriggerDecision decision) {
        return decision.due() ? decision.reason() : null;
    }

    @Test
    void triggerModesFireOnTheirSidesWithTheirReasons(@TempDir Path dir) {
        String config = """
                worlds:
                  or: {world: world, triggers: {mode: time-or-unique-players, time-interval: 1h, unique-players-every: 1}}
                  and: {world: world, triggers: {mode: TIME_AND_UNIQUE_PLAYERS, time-interval: 1h, unique-players-every: 1}}
                  online: {world: world, triggers: {mode: ONLINE_PLAYERS, online-players-threshold: 1, player-trigger-cooldown: 1h}}
                  active: {world: world, triggers: {mode: ACTIVE_PLAYERS, active-players-threshold: 2, active-window: 1h}}
                  manual: {world: world, triggers: {mode: MANUAL}}
                """;
        try (Harness harness = new Harness(dir, config)) {
            harness.run("join Alex");
            long now = System.currentTimeMillis();
            // After Alex joins, OLD means the hour has passed and now means it has not; a count of
            // 1 at the last expansion means no new player, while 0 means one new player, which
            // meets unique-players-every 1.
            assertEquals(ExpansionReason.TIME, reason(evaluate(harness, "or", OLD, 1)));
            assertEquals(ExpansionReason.UNIQUE_PLAYERS, reason(evaluate(harness, "or", now, 0)));
            assertEquals(ExpansionReason.HYBRID, reason(evaluate(harness, "or", OLD, 0)));
            assertEquals(null, reason(evaluate(harness, "or", now, 1)));
            // The and mode needs both conditions, so only OLD with 0 fires, and it reports HYBRID.
            assertEquals(null, reason(evaluate(harness, "and", OLD, 1)));
            assertEquals(null, reason(evaluate(harness, "and", now, 0)));
            assertEquals(ExpansionReason.HYBRID, reason(evaluate(harness, "and", OLD, 0)));
            // Alex meets threshold 1, but an expansion at now is still inside the 1h cooldown.
            assertEquals(null, reason(evaluate(harness, "online", now, 0)), "player-trigger cooldown");
            assertEquals(ExpansionReason.ONLINE_PLAYERS, reason(evaluate(harness, "online", OLD, 0)));
            // Threshold 2 fails with Alex alone; after quitting, Bob still counts within the 1h
            // window.
            assertEquals(null, reason(evaluate(harness, "active", OLD, 0)));
            harness.run("join Bob", "quit Bob");
            assertEquals(ExpansionReason.ACTIVE_PLAYERS, reason(evaluate(harness, "active", OLD, 0)));
            assertEquals(null, reason(evaluate(harness, "manual", OLD, 0)));
            // Pausing or stops the same inputs that gave HYBRID above.
            harness.run("aldavex pause or");
            assertEquals(null, reason(evaluate(harness, "or", OLD, 0)));
        }
    }

    /**
     * Progress saved five hours back misses five 1h intervals; NONE expands zero times, ONE
     * expands once, and the hybrid world with ALL also expands only once.
     */
    @Test
    void catchUpNoneOneAndAllOutsidePlainTime(@TempDir Path dir) {
        String config = """
                worlds:
                  none: {world: world, triggers: {mode: TIME, time-interval: 1h, catch-up: NONE}}
                  one: {world: world, triggers: {mode: TIME, time-interval: 1h, catch-up: ONE}}
                  hybrid: {world: world, triggers: {mode: TIME_OR_UNIQUE_PLAYERS, time-interval: 1h, catch-up: ALL}}
                """;
        // 5 × 3,600,000 ms = 18,000,000 ms before the clock.
        String old = "{initialized: true, current-size: 1000.0, last-expansion-at: " + (System.currentTimeMillis() - 5 * 3_600_000L) + "}";
        try (Harness harness = new Harness(dir, config, "worlds:\n  none: " + old + "\n  one: " + old + "\n  hybrid: " + old + "\n")) {
            for (String[] expected : new String[][] {{"none", "0"}, {"one", "1"}, {"hybrid", "1"}}) {
                assertEquals(Integer.parseInt(expected[1]), harness.plugin.stateManager().progress(expected[0]).expansionCount(), expected[0]);
            }
        }
    }

    @Test
    void growthFollowsModeUnderMaxSizeAndForce(@TempDir Path dir) {
        String config = """
                worlds:
                  capped: {world: world, starting-size: 1000, growth-amount: 500, max-size: 1200, triggers: {mode: TIME}}
                  phased:
                    world: world_nether
                    growth-mode: PHASE
                    phases: [{name: Camp, size: 100}, {name: Town, size: 300, title: "Town!"}]
                """;
        try (Harness harness = new Harness(dir, config)) {
            // Before expanding, the size is Camp's 100 and the next target is Town's 300; Town is
            // the last phase, so it blocks a second expansion.
            has(harness.run("aldavex status phased"), "size 100", "phase Camp", "next 300");
            harness.join("Alex");
            has(harness.run("aldavex expand phased"), "Expanded world_nether from 100 to 300.", "[Alex] title: Town!");
            has(harness.run("aldavex expand phased"), "Could not expand world_nether: max size reached.");
            WorldRule capped = harness.plugin.configManager().world("capped");
            // 1000 + 500 would be 1500, so forcing stops at max-size 1200; unforced, the next call
            // is refused there.
            assertEquals(1200.0, harness.plugin.borderManager().expand(capped, ExpansionReason.MANUAL, "test", true).newSize());
            assertEquals("max size reached", harness.plugin.borderManager().expand(capped, ExpansionReason.TIME, "test", false).reason());
            assertTrue(harness.plugin.borderManager().expand(capped, ExpansionReason.MANUAL, "test", true).success());
        }
    }

    /**
     * Errors name the Bukkit world, not the rule key, and setsize fails the same way as expand.
     */
    @Test
    void expandFailsOnDisabledAndMissingWorlds(@TempDir Path dir) {
        String config = """
                worlds:
                  shut: {world: world, enabled: false}
                  ghost: {world: nowhere}
                """;
        try (Harness harness = new Harness(dir, config)) {
            has(harness.run("aldavex expand shut"), "Could not expand world: world disabled.");
            has(harness.run("aldavex expand ghost"), "Could not expand nowhere: world not loaded.");
            has(harness.run("aldavex setsize ghost 5000"), "Could not change nowhere: world not loaded.");
        }
    }

    @Test
    void startupKeepsALargerLiveBorderAndLegacyAccessRaisesUnderMaxSize(@TempDir Path dir) {
        // A hut at x 3000 with padding 0 is why raised starts at 6,000, twice that distance and
        // above max-size 4,000; capped is not allowed above its cap, so it stays at 4,000.
        String legacy = "legacy-access: {enabled: true, padding: 0, reconcile-on-startup: false, allow-start-above-max-size: %s, locations: [{name: hut, x: 3000, z: 0}]}";
        String config = "worlds:\n"
                + "  raised: {world: world_the_end, max-size: 4000, no-shrink-protection: false, " + legacy.formatted("true") + "}\n"
                + "  capped: {world: world, max-size: 4000, " + legacy.formatted("false") + "}\n"
                + "  kept: {world: world_nether, starting-size: 1000}\n";
        try (Harness harness = new Harness(dir, config)) {
            has(harness.run("aldavex status"), "raised (world_the_end): size 6,000", "capped (world): size 4,000", "kept (world_nether): size 1,000");
            // A live border widened outside the plugin to 2,000 survives reload instead of
            // returning to starting-size 1,000.
            harness.server.world("world_nether").getWorldBorder().setSize(2000.0);
            harness.run("aldavex reload");
            has(harness.run("aldavex status kept"), "size 2,000");
            assertEquals(6000.0, harness.server.world("world_the_end").getWorldBorder().getSize());
            // Already above max-size, raised neither grows nor shrinks.
            has(harness.run("aldavex expand raised"), "Expanded world_the_end from 6,000 to 6,000.");
        }
    }

    /**
     * Using JobsTest.SOFT, a creative player sent to x 500 is pulled back to 48.50, while a
     * spectator or a holder of the bypass permission stays at 500.00.
     */
    @Test
    void softBorderExemptsSpectatorsAndBypassAndCarriesMounts(@TempDir Path dir) {
        try (Harness harness = new Harness(dir, JobsTest.SOFT)) {
            Player alex = harness.join("Alex");
            has(harness.run("gamemode creative Alex", "tp Alex 500 65 0"), "[Alex] teleported to world 48.50");
            has(harness.run("gamemode spectator Alex", "tp Alex 500 65 0"), "[Alex] teleported to world 500.00");
            harness.run("gamemode survival Alex", "tp Alex 0 65 0");
            alex.addAttachment(harness.plugin, "aldavex.bypass.softborder", true);
            has(harness.run("tp Alex 500 65 0"), "[Alex] teleported to world 500.00");
            Player bob = harness.join("Bob");
            // After five ticks the vehicle itself is held at 48.5, and one tick later Bob still
            // rides it.
            Vehicle horse = harness.server.spawnVehicle(new Location(harness.server.world("world"), 70, 65, 0));
            horse.addPassenger(bob);
            harness.tick(5);
            assertEquals(48.5, horse.getLocation().getX());
            harness.tick(1);
            assertEquals(List.of(bob), horse.getPassengers());
        }
    }

    @Test
    void durationsParseAndFormat() {
        // 1h30m is 3,600,000 + 1,800,000 ms, a bare 90 means seconds, 1.5D is 1.5 × 86,400,000 ms,
        // and a space may separate number and unit.
        assertEquals(5_400_000L, TimeUtil.parseDurationMillis("1h30m", -1L));
        assertEquals(5L, TimeUtil.parseDurationMillis("5ms", -1L));
        assertEquals(90_000L, TimeUtil.parseDurationMillis("90", -1L));
        assertEquals(129_600_000L, TimeUtil.parseDurationMillis("1.5D", -1L));
        assertEquals(604_800_000L, TimeUtil.parseDurationMillis("1 w", -1L));
        // Empty text, no number, trailing junk, zero and a leading unit all give the fallback.
        for (String bad : new String[] {"", "abc", "1h x", "0", "h1"}) {
            assertEquals(-1L, TimeUtil.parseDurationMillis(bad, -1L), bad);
        }
        // 90,061,000 ms is 1d 1h 1m 1s, shown without the seconds; 45,000 ms on its own shows as
        // 45s.
        assertEquals("1d 1h 1m", TimeUtil.formatDuration(90_061_000L));
        assertEquals("45s", TimeUtil.formatDuration(45_000L));
        assertEquals("now", TimeUtil.formatDuration(0L));
        assertEquals("1,234.5", TimeUtil.formatSize(1234.5));
    }

    /**
     * Bad values in Odd fall back or are clamped; the empty bare world shows the plain defaults.
     */
    @Test
    void configFallsBackAndClamps(@TempDir Path dir) {
        String config = """
                settings: {poll-interval-seconds: 0, max-catchup-expansions-per-world: -4}
                state: {save-interval-seconds: 0}
                worlds:
                  Odd:
                    starting-size: -5
                    transition-seconds: -3
                    border-mode: soft border
                    growth-mode: phaze
                    phases: [{name: Bad, size: -1}, {size: 50}]
                    reminders: {before: [1h, nonsense, 5m, 1d]}
                    triggers: {mode: time-or-unique-players, catch-up: bogus}
                    legacy-access: {locations: [{name: no-x, z: 5}]}
                    soft-border: {inside-buffer: 0, particles: {interval-ticks: 0, view-distance: 1, spacing: 0}}
                  bare: {}
                """;
        try (Harness harness = new Harness(dir, config)) {
            ConfigManager configManager = harness.plugin.configManager();
            // Intervals of 0 seconds become 20 ticks, and a negative catch-up cap becomes 1.
            assertEquals(20L, configManager.pollIntervalTicks());
            assertEquals(1, configManager.maxCatchupExpansionsPerWorld());
            assertEquals(20L, configManager.saveIntervalTicks());
            // Keys are lowercased and looked up ignoring case.
            WorldRule odd = configManager.world("ODD");
            assertEquals("odd", odd.key());
            // A negative start gives 1000, a negative transition gives 0, a spaced enum name still
            // matches, and an unknown growth mode gives INCREMENTAL.
            assertEquals(1000.0, odd.startingSize());
            assertEquals(0L, odd.transitionSeconds());
            assertEquals(BorderMode.SOFT_BORDER, odd.borderMode());
            assertEquals(GrowthMode.INCREMENTAL, odd.growthMode());
            // The phase named Bad is gone, and the one that remains is named Phase 0.
            assertEquals(List.of("Phase 0"), odd.phases().stream().map(phase -> phase.name()).toList());
            // The nonsense reminder is dropped, and the rest run longest first.
            assertEquals(List.of(86_400_000L, 3_600_000L, 300_000L), odd.reminders().beforeMillis());
            assertEquals(TriggerMode.TIME_OR_UNIQUE_PLAYERS, odd.triggers().mode());
            // An unknown catch-up gives ONE here; a location without x is dropped.
            assertEquals(CatchUpMode.ONE, odd.triggers().catchUpMode());
            assertTrue(odd.legacyAccess().locations().isEmpty());
            // Zero buffer, interval and spacing become 0.1, 1 and 1.0; a view distance of 1
            // becomes 8.
            assertEquals(0.1, odd.softBorder().insideBuffer());
            assertEquals(1L, odd.softBorder().particleIntervalTicks());
            assertEquals(8.0, odd.softBorder().particleViewDistance());
            assertEquals(1.0, odd.softBorder().particleSpacing());
            WorldRule bare = configManager.world("bare");
            // With no world set, the world name comes from the key.
            assertEquals("bare", bare.worldName());
            assertEquals(TriggerMode.MANUAL, bare.triggers().mode());
            assertEquals(CatchUpMode.NONE, bare.triggers().catchUpMode());
            assertTrue(bare.announcements().enabled());
            assertFalse(bare.reminders().enabled());
        }
    }
}
