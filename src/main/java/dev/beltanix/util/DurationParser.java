package dev.beltanix.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses human-readable duration strings like {@code 1d12h}, {@code 30m}, {@code perm}
 * and converts them to minutes.
 *
 * <p>Supported units (case-insensitive): {@code w} weeks, {@code d} days,
 * {@code h} hours, {@code m} minutes.
 * The special tokens {@code perm} / {@code permanent} / {@code -1} map to permanent (-1).
 */
public final class DurationParser {

    /**
     * Used with find(), so text between unit groups is skipped: "1d x 2h" gives 1560.
     */
    private static final Pattern UNIT_PATTERN =
        Pattern.compile("(\\d+)([wdhm])", Pattern.CASE_INSENSITIVE);

    private DurationParser() {}

    /**
     * Parses a duration string into minutes.
     *
     * @param input the raw string (e.g. "1d12h", "30m", "perm")
     * @return duration in minutes, or {@code -1} for permanent
     * @throws IllegalArgumentException if the string cannot be parsed
     */
    public static long parseMinutes(String input) throws IllegalArgumentException {
        String lower = input.toLowerCase().trim();

        // Permanent tokens
        if (lower.equals("perm") || lower.equals("permanent") || lower.equals("-1")) {
            return -1L;
        }

        long total = 0;
        Matcher m = UNIT_PATTERN.matcher(lower);
        boolean found = false;

        while (m.find()) {
            found = true;
            // An oversized number throws NumberFormatException, which is an
            // IllegalArgumentException.
            long amount = Long.parseLong(m.group(1));
            char unit = Character.toLowerCase(m.group(2).charAt(0));
            total += switch (unit) {
                case 'w' -> amount * 7L * 24 * 60;
                case 'd' -> amount * 24L * 60;
                case 'h' -> amount * 60L;
                case 'm' -> amount;
                // Unreachable, since the pattern only admits w, d, h and m.
                default  -> 0L;
            };
        }

        if (!found) {
            throw new IllegalArgumentException(
                "Could not parse duration \"" + input + "\". " +
                "Use units: w(eeks), d(ays), h(ours), m(inutes) \u2014 e.g. 1d12h or 30m.");
        }
        // Rejects "0m", so 0 is never returned and -1 is the only non-positive result.
        if (total <= 0) {
            throw new IllegalArgumentException("Duration must be greater than zero.");
        }
        return total;
    }

    /**
     * Formats a duration in minutes back to a clean human-readable string.
     * Examples: 90 &rarr; "1h30m", 1440 &rarr; "1d", -1 &rarr; "Permanent"
     */
    public static String format(long minutes) {
        if (minutes < 0)  return "Permanent";
        if (minutes == 0) return "Instant";
        if (minutes < 60) return minutes + "m";
        if (minutes < 1440) {
            long h = minutes / 60;
            long m = minutes % 60;
            return h + "h" + (m > 0 ? m + "m" : "");
        }
        // Keeps only the two largest units: 1500 gives "1d1h" and 11600 gives "1w1d".
        if (minutes < 10080) {
            long d = minutes / 1440;
            long h = (minutes % 1440) / 60;
            return d + "d" + (h > 0 ? h + "h" : "");
        }
        long w = minutes / 10080;
        long d = (minutes % 10080) / 1440;
        return w + "w" + (d > 0 ? d + "d" : "");
    }
}
