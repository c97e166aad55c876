package dev.beltanix.model;

/**
 * The kinds of punishment staff can issue.
 */
public enum PunishmentType {
    WARN("Warn"),
    KICK("Kick"),
    MUTE("Mute"),
    BAN("Ban");

    private final String displayName;

    PunishmentType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }
}
