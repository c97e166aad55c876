package dev.beltanix.gui;

import dev.beltanix.model.PunishmentType;

import org.bukkit.OfflinePlayer;

/**
 * What a staff member has chosen so far in the punishment menus for one target.
 */
public final class GUISession {

    private final OfflinePlayer target;
    private PunishmentType      type;
    private String              reason;
    /** Duration in minutes; -1 = permanent */
    private long                duration;

    public GUISession(OfflinePlayer target) {
        this.target = target;
    }

    public OfflinePlayer getTarget() { return target; }
    public PunishmentType getType() { return type; }
    public void setType(PunishmentType type) { this.type = type; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
}
