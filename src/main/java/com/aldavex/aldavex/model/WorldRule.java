/*
 * Immutable configuration for one bordered world: placement, growth, limits, triggers, phases and
 * nested settings records for announcements, reminders, milestone rewards, legacy access and the
 * soft border. Phase lookups go through phase, nextPhase and phaseIndexForSize, which read the
 * phases list in its stored order. The placeholder expansion reads key, triggers and borderMode
 * from it, and the player listener reads enabled and worldName.
 */
package com.aldavex.aldavex.model;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public record WorldRule(
        String key,
        boolean enabled,
        String worldName,
        double centerX,
        double centerZ,
        double startingSize,
        BorderMode borderMode,
        GrowthMode growthMode,
        double growthAmount,
        double maxSize,
        long transitionSeconds,
        boolean manualOnly,
        boolean importCurrentBorder,
        boolean noShrinkProtection,
        boolean enforceMaxSize,
        AnnouncementSettings announcements,
        ReminderSettings reminders,
        TriggerSettings triggers,
        List<PhaseDefinition> phases,
        MilestoneRewardSettings milestoneRewards,
        LegacyAccessSettings legacyAccess,
        SoftBorderSettings softBorder,
        List<String> beforeCommands,
        List<String> afterCommands
) {
    /**
     * The first phase's size overrides startingSize only when growth is PHASE and at least one
     * phase exists. Otherwise startingSize is used even if phases are configured.
     */
    public double initialSize() {
        if (growthMode != GrowthMode.PHASE || phases.isEmpty()) {
            return startingSize;
        }
        return phases.getFirst().size();
    }

    /**
     * Out-of-range indexes, including negatives, give an empty Optional instead of throwing.
     */
    public Optional<PhaseDefinition> phase(int index) {
        if (index < 0 || index >= phases.size()) {
            return Optional.empty();
        }
        return Optional.of(phases.get(index));
    }

    public Optional<PhaseDefinition> nextPhase(int currentIndex) {
        // An index of -1 yields the first phase, and the last index yields empty.
        return phase(currentIndex + 1);
    }

    /**
     * Returns the index field of the last phase in list order whose size the given size reaches,
     * or -1 when no phases exist. Example: phases 100, 200 and 400 with indexes 0 to 2 give 1 for
     * size 250 and 2 for size 400. A size below every phase still yields 0, because the starting
     * value is 0 whenever the list is non-empty.
     */
    public int phaseIndexForSize(double size) {
        int index = phases.isEmpty() ? -1 : 0;
        for (PhaseDefinition phase : phases) {
            // The 0.0001 tolerance lets a size just under a phase boundary, such as 399.99995
            // against 400, count as reached despite floating-point rounding.
            if (size + 0.0001D >= phase.size()) {
                index = phase.index();
            }
        }
        return index;
    }

    public record AnnouncementSettings(
            boolean enabled,
            boolean worldOnly,
            String message,
            String title,
            String subtitle,
            String actionBar,
            String sound,
            float volume,
            float pitch
    ) {
    }

    public record ReminderSettings(
            boolean enabled,
            List<Long> beforeMillis,
            String message,
            String actionBar,
            String sound,
            float volume,
            float pitch
    ) {
    }

    public record MilestoneRewardSettings(
            boolean enabled,
            List<String> everyExpansionCommands,
            Map<Integer, List<String>> expansionCountCommands,
            Map<Integer, List<String>> phaseIndexCommands,
            Map<String, List<String>> phaseNameCommands
    ) {
        /**
         * Disabled, with immutable empty command lists and maps.
         */
        public static MilestoneRewardSettings empty() {
            return new MilestoneRewardSettings(false, List.of(), Map.of(), Map.of(), Map.of());
        }
    }

    public record LegacyAccessSettings(
            boolean enabled,
            boolean includeCurrentBorder,
            boolean includeOnlinePlayers,
            boolean includeOfflineLastLocations,
            boolean includeRespawnLocations,
            boolean playerLocationsRequireLegacyUser,
            boolean reconcileOnStartup,
            boolean allowStartAboveMaxSize,
            double padding,
            List<LegacyLocation> locations
    ) {
        public static LegacyAccessSettings disabled() {
            // All flags false, zero padding and no fixed locations.
            return new LegacyAccessSettings(false, false, false, false, false, false, false, false, 0.0D, List.of());
        }
    }

    public record LegacyLocation(String name, double x, double z) {
    }

    public record SoftBorderSettings(
            boolean releaseVanillaBorder,
            double vanillaBorderSize,
            boolean ignoreCreative,
            boolean ignoreSpectator,
            String bypassPermission,
            double insideBuffer,
            double bounceStrength,
            double verticalBoost,
            boolean protectMountedEntities,
            double mountedBounceStrength,
            double mountedVerticalBoost,
            double maxOutsideDistanceBeforeTeleport,
            long cooldownMillis,
            String message,
            String actionBar,
            String sound,
            float volume,
            float pitch,
            boolean particlesEnabled,
            String particle,
            int particleCount,
            double particleOffset,
            double particleSpeed,
            long particleIntervalTicks,
            double particleViewDistance,
            double particleSpacing
    ) {
        public static SoftBorderSettings defaults() {
            // Default values: the vanilla border is released and spectators are ignored but
            // creative players are not. The inside buffer is 1.5 and the bounce strength 1.85. The
            // cooldown is 900 ms, and particles are on, drawn every 10 ticks at 3.0 spacing within
            // 96 view distance.
            return new SoftBorderSettings(
                    true,
                    59_999_968.0D,
                    false,
                    true,
                    "aldavex.bypass.softborder",
                    1.50D,
                    1.85D,
                    0.35D,
                    true,
                    1.15D,
                    0.12D,
                    24.0D,
                    900L,
                    "{prefix}&#D4AF37&lThe DirtbagMC border &7throws you back.",
                    "&#D4AF37&lBorder reached &8| &7turn back",
                    "ENTITY_SLIME_JUMP",
                    0.65F,
                    0.65F,
                    true,
                    "DUST",
                    3,
                    0.05D,
                    0.0D,
                    10L,
                    96.0D,
                    3.0D
            );
        }
    }
}
