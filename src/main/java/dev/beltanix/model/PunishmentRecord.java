/*
 * Holds one immutable punishment entry: who was punished, by whom, why, what kind, how long in
 * minutes, and when in epoch seconds. The first constructor stamps the issue time from the current
 * clock, and the second takes a supplied time. getFormattedDuration turns the minute count into a
 * single coarse unit.
 */
package dev.beltanix.model;

import java.time.Instant;
import java.util.UUID;

/**
 * Represents a single punishment record.
 */
public final class PunishmentRecord {

    private final UUID offenderUuid;
    private final String offenderName;
    private final UUID staffUuid;
    private final String staffName;
    private final String reason;
    private final PunishmentType type;
    /** Duration in minutes; -1 = permanent */
    private final long durationMinutes;
    /**
     * Epoch seconds, not milliseconds, matching Instant.getEpochSecond() in the first constructor.
     */
    private final long issuedAt;

    public PunishmentRecord(UUID offenderUuid, String offenderName,
                             UUID staffUuid, String staffName,
                             String reason, PunishmentType type, long durationMinutes) {
        this.offenderUuid = offenderUuid;
        this.offenderName = offenderName;
        this.staffUuid = staffUuid;
        this.staffName = staffName;
        this.reason = reason;
        this.type = type;
        this.durationMinutes = durationMinutes;
        this.issuedAt = Instant.now().getEpochSecond();
    }

    /** Constructor with an explicit issue time (epoch seconds) */
    public PunishmentRecord(UUID offenderUuid, String offenderName,
                             UUID staffUuid, String staffName,
                             String reason, PunishmentType type,
                             long durationMinutes, long issuedAt) {
        this.offenderUuid = offenderUuid;
        this.offenderName = offenderName;
        this.staffUuid = staffUuid;
        this.staffName = staffName;
        this.reason = reason;
        this.type = type;
        this.durationMinutes = durationMinutes;
        this.issuedAt = issuedAt;
    }

    public UUID getOffenderUuid() { return offenderUuid; }
    public String getOffenderName() { return offenderName; }
    public UUID getStaffUuid() { return staffUuid; }
    public String getStaffName() { return staffName; }
    public String getReason() { return reason; }
    public PunishmentType getType() { return type; }
    public long getDurationMinutes() { return durationMinutes; }
    public long getIssuedAt() { return issuedAt; }

    /**
     * Truncates to one whole unit, so 90 gives "1h" and 2879 gives "1d". Any negative value counts
     * as permanent, and zero gives "Instant".
     */
    public String getFormattedDuration() {
        if (durationMinutes < 0) return "Permanent";
        if (durationMinutes == 0) return "Instant";
        if (durationMinutes < 60) return durationMinutes + "m";
        // The limits are 60 minutes per hour and 1440 per day. There is no week unit, so 20160
        // gives "14d".
        if (durationMinutes < 1440) return (durationMinutes / 60) + "h";
        return (durationMinutes / 1440) + "d";
    }
}
