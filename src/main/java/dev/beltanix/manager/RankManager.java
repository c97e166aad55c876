package dev.beltanix.manager;

import dev.beltanix.BeltaNixPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Loads and manages ranks defined in ranks.yml.
 * Determines a staff member's rank from permission or display name, and
 * enforces whether they may punish a given target based on rank level.
 */
public final class RankManager {

    /** Immutable snapshot of a single rank's configuration. */
    public record RankData(
            String name,
            int level,
            boolean canWarn,
            boolean canKick,
            boolean canMute,
            boolean canUnmute,
            boolean canBan,
            boolean canClear,
            boolean canWipe,
            boolean canHistory,
            boolean bypassRankProtection
    ) {}

    private final Map<String, RankData> ranks = new HashMap<>();
    private final BeltaNixPlugin plugin;

    public RankManager(BeltaNixPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    /** (Re)loads ranks from ranks.yml. */
    public void load() {
        ranks.clear();
        File file = new File(plugin.getDataFolder(), "ranks.yml");
        if (!file.exists()) plugin.saveResource("ranks.yml", false);

        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        if (!cfg.contains("ranks")) {
            plugin.getLogger().warning("[BeltaNix] ranks.yml has no 'ranks' section!");
            return;
        }
        for (String name : cfg.getConfigurationSection("ranks").getKeys(false)) {
            String p = "ranks." + name;
            ranks.put(name.toLowerCase(), new RankData(
                    name.toLowerCase(),
                    cfg.getInt(p + ".level", 0),
                    cfg.getBoolean(p + ".can_warn", false),
                    cfg.getBoolean(p + ".can_kick", false),
                    cfg.getBoolean(p + ".can_mute", false),
                    cfg.getBoolean(p + ".can_unmute", false),
                    cfg.getBoolean(p + ".can_ban", false),
                    cfg.getBoolean(p + ".can_clear", false),
                    cfg.getBoolean(p + ".can_wipe", false),
                    cfg.getBoolean(p + ".can_history", true),
                    cfg.getBoolean(p + ".bypass_rank_protection", false)
            ));
        }
        plugin.getLogger().info("[BeltaNix] Loaded " + ranks.size() + " rank(s) from ranks.yml.");
    }

    /**
     * Returns the highest-level rank whose permission the player has, otherwise the
     * highest-level rank whose name appears in the player's display name.
     * Returns null if the player has no recognisable rank.
     */
    public RankData getRank(Player player) {
        // 1. Permission-based detection: highest-level rank whose beltanix.rank.<rankname> is held
        RankData held = null;
        for (RankData r : ranks.values()) {
            if (player.hasPermission("beltanix.rank." + r.name())
                    && (held == null || r.level() > held.level())) held = r;
        }
        if (held != null) return held;

        // 2. Display-name heuristic: highest rank whose name appears in the stripped display name
        String dn = ChatColor.stripColor(player.getDisplayName()).toLowerCase();
        RankData best = null;
        for (RankData r : ranks.values()) {
            if (dn.contains(r.name()) && (best == null || r.level() > best.level())) {
                best = r;
            }
        }
        return best;
    }

    /** Returns true if the player has any punishment permissions worth opening the GUI for. */
    public boolean canUsePunishGUI(Player p) {
        RankData r = getRank(p);
        return r != null && (r.canWarn() || r.canKick() || r.canMute() || r.canBan());
    }

    /** Returns true if the player's rank allows warning; false when the player has no rank. */
    public boolean canWarn(Player p) { RankData r = getRank(p); return r != null && r.canWarn(); }

    /** Returns true if the player's rank allows kicking; false when the player has no rank. */
    public boolean canKick(Player p) { RankData r = getRank(p); return r != null && r.canKick(); }

    /** Returns true if the player's rank allows muting; false when the player has no rank. */
    public boolean canMute(Player p) { RankData r = getRank(p); return r != null && r.canMute(); }

    /** Returns true if the player's rank allows unmuting. */
    public boolean canUnmute(Player p) { RankData r = getRank(p); return r != null && r.canUnmute(); }

    /** Returns true if the player's rank allows banning; false when the player has no rank. */
    public boolean canBan(Player p) { RankData r = getRank(p); return r != null && r.canBan(); }

    /** Returns true if the player's rank allows clearing punishments (full history preserved). */
    public boolean canClear(Player p) { RankData r = getRank(p); return r != null && r.canClear(); }

    /** Returns true if the player's rank allows wiping a player's full record (destructive). */
    public boolean canWipe(Player p) { RankData r = getRank(p); return r != null && r.canWipe(); }

    /** Returns true if the player's rank allows viewing punishment history. */
    public boolean canHistory(Player p) { RankData r = getRank(p); return r != null && r.canHistory(); }

    /**
     * Checks whether a staff member is allowed to punish the given target.
     * Returns false if the staff member has NO rank (cannot punish without a defined rank).
     * Returns true only when bypass_rank_protection is enabled (admin-level staff),
     * or when the target is offline or unranked, or when the staff member outranks the target.
     *
     * @param staff  the staff member issuing the punishment
     * @param target the online target (null for offline targets)
     */
    public boolean canPunish(Player staff, Player target) {
        RankData sr = getRank(staff);
        if (sr == null) return false;          // No rank = no punishment ability
        if (sr.bypassRankProtection()) return true;
        if (target == null) return true;
        RankData tr = getRank(target);
        return tr == null || sr.level() > tr.level();
    }
}
