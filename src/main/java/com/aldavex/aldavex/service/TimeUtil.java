/*
 * Static helpers that parse duration strings into milliseconds and format durations, border sizes
 * and instants as text. Parsing accepts ms, s, m, h, d and w, while formatting emits only d, h, m
 * and s.
 */
package com.aldavex.aldavex.service;

import java.text.DecimalFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeUtil {

    /**
     * A number with optional decimals, then an optional unit; ms is listed before m, so 5ms reads
     * as milliseconds rather than minutes followed by a stray s.
     */
    private static final Pattern DURATION_PART = Pattern.compile(
        "(\\d+(?:\\.\\d+)?)(ms|s|m|h|d|w)?",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Grouped with at most two decimals, using the default locale's symbols. For example, 1234.5
     * becomes "1,234.5" in an English locale. One per thread, as DecimalFormat is not thread-safe.
     */
    private static final ThreadLocal<DecimalFormat> SIZE_FORMAT = ThreadLocal.withInitial(() -> new DecimalFormat("#,##0.##"));

    private TimeUtil() {
    }

    /**
     * Trims, lower-cases and strips spaces, then sums consecutive parts, treating a part without a
     * unit as seconds. Each match must start where the previous one ended and together they must
     * cover the whole string, or the fallback is returned, as it is for a total of zero. Example:
     * "1h 30m" becomes 1h30m, 3,600,000 plus 1,800,000 giving 5,400,000.
     */
    public static long parseDurationMillis(String input, long fallbackMillis) {
        if (input == null || input.isBlank()) {
            return fallbackMillis;
        }

        String compact = input.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        Matcher matcher = DURATION_PART.matcher(compact);
        long total = 0L;
        int matched = 0;

        while (matcher.find()) {
            if (matcher.start() != matched) {
                return fallbackMillis;
            }

            double amount = Double.parseDouble(matcher.group(1));
            String unit = matcher.group(2) == null ? "s" : matcher.group(2);
            total += switch (unit) {
                case "ms" -> Math.round(amount);
                case "s" -> Math.round(amount * 1000D);
                case "m" -> Math.round(amount * 60_000D);
                case "h" -> Math.round(amount * 3_600_000D);
                case "d" -> Math.round(amount * 86_400_000D);
                case "w" -> Math.round(amount * 604_800_000D);
                default -> fallbackMillis;
            };
            matched = matcher.end();
        }

        return matched == compact.length() && total > 0L ? total : fallbackMillis;
    }

    /**
     * Whole days, hours and minutes, dropping zero parts; seconds appear only when those three are
     * all zero, and sub-second remainders are truncated. Example: 90,061,000 ms gives "1d 1h 1m",
     * 45,500 ms gives "45s", and a positive value under one second gives an empty string.
     */
    public static String formatDuration(long millis) {
        if (millis <= 0L) {
            return "now";
        }

        long seconds = millis / 1000L;
        long days = seconds / 86_400L;
        seconds %= 86_400L;
        long hours = seconds / 3_600L;
        seconds %= 3_600L;
        long minutes = seconds / 60L;
        seconds %= 60L;

        StringBuilder builder = new StringBuilder();
        appendPart(builder, days, "d");
        appendPart(builder, hours, "h");
        appendPart(builder, minutes, "m");
        if (builder.length() == 0) {
            appendPart(builder, seconds, "s");
        }

        return builder.toString().trim();
    }

    private static void appendPart(StringBuilder builder, long value, String suffix) {
        if (value <= 0L) {
            return;
        }
        if (builder.length() > 0) {
            builder.append(' ');
        }
        builder.append(value).append(suffix);
    }

    public static String formatSize(double size) {
        return SIZE_FORMAT.get().format(size);
    }

    /**
     * A non-positive epoch reads as unknown; any other value is shown in ISO form with its offset
     * in the system default zone.
     */
    public static String formatInstant(long epochMillis) {
        if (epochMillis <= 0L) {
            return "unknown";
        }
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
            Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault())
        );
    }
}
