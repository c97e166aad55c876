package dev.beltanix.manager;

import dev.beltanix.BeltaNixPlugin;
import dev.beltanix.model.PunishmentRecord;
import dev.beltanix.model.PunishmentType;
import dev.beltanix.util.DiscordWebhook;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Central manager for all punishment operations.
 *
 * Responsibilities:
 * - Apply MUTE, BAN, WARN, KICK punishments using exact minute durations
 * - Maintain in-memory cache of active mutes and full punishment history
 * - Persist all records to data/punishments.yml
 * - Report expired strikes (history is retained)
 * - Notify Discord via webhook
 * - Notify players when their mute expires
 */
public final class PunishmentManager {

    private final BeltaNixPlugin plugin;
    private final MessageManager messages;

    /** Active mutes: UUID -> expiry epoch second (-1 = permanent). */
    private final Map<UUID, Long> mutedPlayers = new ConcurrentHashMap<>();

    /** All historical records: UUID -> list (includes expired ones). */
    private final Map<UUID, List<PunishmentRecord>> allRecords = new ConcurrentHashMap<>();

    private File dataFile;
    private FileConfiguration dataConfig;

    /** Detected server minor version (e.g. 20 for 1.20.x). */
    private final int minorVersion;
    /** Detected server patch version (e.g. 4 for 1.20.4). */
    private final int patchVersion;

    // ── Escalation config (loaded from config.yml) ────────────────────────────

    /** Mute escalation tiers: list of [strike, duration]. Sorted ascending by strike. */
    private final List<long[]> muteEscalation = new ArrayList<>();

    /** Ban escalation tiers: list of [strike, duration]. Sorted ascending by strike. */
    private final List<long[]> banEscalation = new ArrayList<>();

    public PunishmentManager(BeltaNixPlugin plugin) {
        this.plugin = plugin;
        this.messages = plugin.getMessageManager();

        int[] v = parseServerVersion();
        this.minorVersion = v[0];
        this.patchVersion = v[1];
        plugin.getLogger().info("[BeltaNix] Detected server version: 1."
                + minorVersion + "." + patchVersion);

        loadEscalationTables();
        loadData();
    }

    // ── Escalation tables ─────────────────────────────────────────────────────

    /**
     * Loads mute_escalation and ban_escalation lists from config.yml,
     * replacing any previously loaded tiers.
     */
    public void loadEscalationTables() {
        muteEscalation.clear();
        banEscalation.clear();

        loadTiers("mute_escalation", muteEscalation);
        loadTiers("ban_escalation", banEscalation);

        plugin.getLogger().info("[BeltaNix] Loaded " + muteEscalation.size()
                + " mute tier(s) and " + banEscalation.size()
                + " ban tier(s) from config.yml.");
    }

    @SuppressWarnings("unchecked")
    private void loadTiers(String key, List<long[]> target) {
        List<?> raw = plugin.getConfig().getList(key);
        if (raw == null) {
            plugin.getLogger().warning("[BeltaNix] Missing '" + key + "' in config.yml!");
            return;
        }
        for (Object obj : raw) {
            if (obj instanceof Map<?, ?> map) {
                long strike = ((Number) map.get("strike")).longValue();
                long duration = ((Number) map.get("duration")).longValue();
                target.add(new long[]{strike, duration});
            }
        }
        // Sort ascending by strike number
        target.sort(Comparator.comparingLong(a -> a[0]));
    }

    // ── Strike expiry helpers ─────────────────────────────────────────────────

    /**
     * Returns the number of active (non-expired) strikes of the given type for a player.
     * Expired records are ignored — they remain in the data file for history purposes only.
     */
    public int getStrikeCount(UUID uuid, PunishmentType type) {
        long cutoff = Instant.now().getEpochSecond()
                - plugin.getConfig().getLong("strike_expiry_days", 15) * 86400L;
        return (int) allRecords.getOrDefault(uuid, Collections.emptyList()).stream()
                .filter(r -> r.getType() == type && r.getIssuedAt() >= cutoff)
                .count();
    }

    /**
     * Returns the number of active (non-expired) strikes across ALL types for a player.
     * Expired records are ignored — they remain in the data file for history purposes only.
     */
    public int getActiveStrikeCount(UUID uuid) {
        long cutoff = Instant.now().getEpochSecond()
                - plugin.getConfig().getLong("strike_expiry_days", 15) * 86400L;
        return (int) allRecords.getOrDefault(uuid, Collections.emptyList()).stream()
                .filter(r -> r.getIssuedAt() >= cutoff)
                .count();
    }

    /**
     * Calculates the correct mute duration (in minutes) for the player's next mute strike.
     *
     * @return duration in minutes (-1 = permanent)
     */
    public long resolveNextMuteDuration(UUID uuid) {
        int nextStrike = getStrikeCount(uuid, PunishmentType.MUTE) + 1;
        return resolveDuration(nextStrike, muteEscalation);
    }

    /**
     * Calculates the correct ban duration (in minutes) for the player's next ban strike.
     *
     * @return duration in minutes (-1 = permanent)
     */
    public long resolveNextBanDuration(UUID uuid) {
        int nextStrike = getStrikeCount(uuid, PunishmentType.BAN) + 1;
        return resolveDuration(nextStrike, banEscalation);
    }

    /**
     * Looks up the escalation table to find the correct duration for a given strike number.
     * If the strike number exceeds all defined tiers, the last tier's duration is used.
     *
     * @param strikeNumber 1-based strike count (1 = first offence)
     * @param tiers        sorted ascending list of [strike, duration] pairs
     * @return duration in minutes (-1 = permanent)
     */
    private long resolveDuration(int strikeNumber, List<long[]> tiers) {
        // Fallback if table is empty
        if (tiers.isEmpty()) return 60;

        // Find the first tier whose strike number is not below strikeNumber
        long[] best = tiers.get(tiers.size() - 1); // default to last tier (capped)
        for (long[] tier : tiers) {
            if (strikeNumber <= tier[0]) {
                best = tier;
                break;
            }
        }
        return best[1]; // index 1 = duration
    }

    /**
     * Returns the resolved next mute and ban durations ahead of time (for GUI display).
     *
     * @return long[0] = next mute duration, long[1] = next ban duration
     */
    public long[] resolveNextDurations(UUID uuid) {
        return new long[]{
                resolveNextMuteDuration(uuid),
                resolveNextBanDuration(uuid)
        };
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    /**
     * Loads punishment history and active mutes from data/punishments.yml.
     * Mute sessions that have already expired are not loaded.
     */
    public void loadData() {
        dataFile = new File(plugin.getDataFolder(), "data/punishments.yml");
        if (!dataFile.exists()) {
            dataFile.getParentFile().mkdirs();
            try { dataFile.createNewFile(); }
            catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create punishments.yml", e);
            }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);

        // Load records
        if (dataConfig.contains("records")) {
            for (String uuidStr : dataConfig.getConfigurationSection("records").getKeys(false)) {
                UUID uuid = UUID.fromString(uuidStr);
                List<PunishmentRecord> list = new CopyOnWriteArrayList<>();
                List<?> raw = dataConfig.getList("records." + uuidStr);
                if (raw != null) {
                    for (Object obj : raw) {
                        if (obj instanceof Map<?, ?> map) {
                            list.add(deserializeRecord(uuid, map));
                        }
                    }
                }
                allRecords.put(uuid, list);
            }
        }

        // Load mutes (skipping already-expired ones)
        if (dataConfig.contains("mutes")) {
            for (String uuidStr : dataConfig.getConfigurationSection("mutes").getKeys(false)) {
                long expiry = dataConfig.getLong("mutes." + uuidStr);
                long now = Instant.now().getEpochSecond();
                // Do not load mute sessions that have already passed their expiry
                if (expiry == -1 || expiry > now) {
                    mutedPlayers.put(UUID.fromString(uuidStr), expiry);
                }
            }
        }
    }

    /**
     * Persists all records and active mutes to data/punishments.yml. Saves run one at a time, from
     * async tasks and the main thread, while record lists are copy-on-write so punishing can go on.
     */
    public synchronized void saveData() {
        // Clear and rewrite full record history
        dataConfig.set("records", null);
        for (Map.Entry<UUID, List<PunishmentRecord>> entry : allRecords.entrySet()) {
            List<Map<String, Object>> serialized = new ArrayList<>();
            for (PunishmentRecord r : entry.getValue()) {
                serialized.add(serializeRecord(r));
            }
            dataConfig.set("records." + entry.getKey(), serialized);
        }

        // Persist active mutes
        dataConfig.set("mutes", null);
        for (Map.Entry<UUID, Long> entry : mutedPlayers.entrySet()) {
            dataConfig.set("mutes." + entry.getKey(), entry.getValue());
        }

        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save punishments.yml", e);
        }
    }

    // ── Record access ─────────────────────────────────────────────────────────

    /** Returns the full punishment history for a player (all types). */
    public List<PunishmentRecord> getAllRecords(UUID uuid) {
        return Collections.unmodifiableList(
                allRecords.getOrDefault(uuid, Collections.emptyList()));
    }

    /**
     * Does NOT delete records — history is always retained. Simply logs how
     * many strikes are past the expiry window so admins have a visibility audit trail.
     */
    public void reportExpiredStrikes() {
        long cutoff = Instant.now().getEpochSecond()
                - plugin.getConfig().getLong("strike_expiry_days", 15) * 86400L;
        long expired = allRecords.values().stream()
                .flatMap(Collection::stream)
                .filter(r -> r.getIssuedAt() < cutoff)
                .count();
        if (expired > 0) {
            plugin.getLogger().info("[BeltaNix] " + expired
                    + " strike(s) are now expired (history retained).");
        }
    }

    // ── Punishment application ────────────────────────────────────────────────

    /**
     * Applies a punishment to an offline/online player, resolving the duration
     * for MUTE/BAN from the escalation tables.
     *
     * @param staff    the staff member issuing the punishment
     * @param offender target player
     * @param type     MUTE, BAN, WARN, or KICK
     * @param reason   justification
     */
    public void applyPunishment(Player staff, OfflinePlayer offender,
                                 PunishmentType type, String reason) {
        UUID uuid = offender.getUniqueId();
        String name = offender.getName() != null ? offender.getName() : uuid.toString();

        // Resolve duration via escalation table for MUTE/BAN
        long duration = switch (type) {
            case MUTE -> resolveNextMuteDuration(uuid);
            case BAN  -> resolveNextBanDuration(uuid);
            default   -> 0;
        };

        PunishmentRecord record = new PunishmentRecord(
                uuid, name, staff.getUniqueId(), staff.getName(), reason, type, duration);

        allRecords.computeIfAbsent(uuid, k -> new CopyOnWriteArrayList<>()).add(record);

        // Execute the specific punishment type
        switch (type) {
            case MUTE -> executeMute(uuid, duration);
            case BAN  -> executeBan(offender, staff, reason, duration);
            case WARN -> executeWarn(offender, staff, reason);
            case KICK -> executeKick(offender, staff, reason);
        }

        // Broadcast to staff/players
        String actionLabel = type.getDisplayName() + (duration != 0
                ? " (" + record.getFormattedDuration() + ")" : "");
        String broadcastMsg = messages.get("broadcast_punishment")
                .replace("{player}", name)
                .replace("{action}", actionLabel)
                .replace("{reason}", reason)
                .replace("{staff}", staff.getName());

        if (plugin.getConfig().getBoolean("broadcast_punishment", true)) {
            Bukkit.broadcastMessage(broadcastMsg);
        } else {
            String perm = plugin.getConfig().getString("staff_broadcast_permission", "punish.use");
            Bukkit.getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission(perm))
                    .forEach(p -> p.sendMessage(broadcastMsg));
        }

        // Async save
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveData);

        // Async Discord embed
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String url = plugin.getConfig().getString("discord_webhook_url", "");
            if (!url.isEmpty()) {
                int color = plugin.getConfig().getInt("discord_embed_color", 0xFF0000);
                DiscordWebhook.sendPunishmentEmbed(
                        url, staff.getName(), name, reason, actionLabel, color);
            }
        });
    }

    /**
     * Applies a punishment with a pre-calculated duration.
     * The duration is used as-is (in minutes); -1 = permanent.
     *
     * @param staff           the staff member issuing the punishment
     * @param offender        target player
     * @param type            MUTE, BAN, WARN, or KICK
     * @param reason          justification
     * @param durationMinutes pre-calculated duration in minutes (-1 = permanent)
     */
    public void applyPunishmentFixed(Player staff, OfflinePlayer offender,
                                      PunishmentType type, String reason, long durationMinutes) {
        UUID uuid = offender.getUniqueId();
        String name = offender.getName() != null ? offender.getName() : uuid.toString();

        PunishmentRecord record = new PunishmentRecord(
                uuid, name, staff.getUniqueId(), staff.getName(), reason, type, durationMinutes);

        allRecords.computeIfAbsent(uuid, k -> new CopyOnWriteArrayList<>()).add(record);

        switch (type) {
            case MUTE -> executeMute(uuid, durationMinutes);
            case BAN  -> executeBan(offender, staff, reason, durationMinutes);
            case WARN -> executeWarn(offender, staff, reason);
            case KICK -> executeKick(offender, staff, reason);
        }

        // Broadcast to staff/players
        String durationLabel = durationMinutes == -1 ? "Permanent" : record.getFormattedDuration();
        String actionLabel   = type.getDisplayName() + " (" + durationLabel + ")";
        String broadcastMsg  = messages.get("broadcast_punishment")
                .replace("{player}", name)
                .replace("{action}", actionLabel)
                .replace("{reason}", reason)
                .replace("{staff}", staff.getName());

        if (plugin.getConfig().getBoolean("broadcast_punishment", true)) {
            Bukkit.broadcastMessage(broadcastMsg);
        } else {
            String perm = plugin.getConfig().getString("staff_broadcast_permission", "punish.use");
            Bukkit.getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission(perm))
                    .forEach(p -> p.sendMessage(broadcastMsg));
        }

        // Async save
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveData);

        // Async Discord embed
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String url = plugin.getConfig().getString("discord_webhook_url", "");
            if (!url.isEmpty()) {
                int color = plugin.getConfig().getInt("discord_embed_color", 0xFF0000);
                DiscordWebhook.sendPunishmentEmbed(
                        url, staff.getName(), name, reason, actionLabel, color);
            }
        });
    }

    /**
     * Clears all active punishments for a player without deleting any records.
     * History is fully preserved; only the ban entry and mute session are lifted.
     * This is the reversible alternative to wipePlayerRecord.
     *
     * @param offender  target player (online or offline)
     * @param staffName name of the staff member performing the clear
     */
    public void clearActivePunishments(OfflinePlayer offender, String staffName) {
        UUID uuid = offender.getUniqueId();
        String name = offender.getName() != null ? offender.getName() : uuid.toString();

        // Lift mute session (no record touched)
        mutedPlayers.remove(uuid);

        // Lift ban-list entry
        if (is1204OrNewer()) {
            Bukkit.getBanList(BanList.Type.PROFILE).pardon(uuid.toString());
        } else if (name != null) {
            Bukkit.getBanList(BanList.Type.NAME).pardon(name);
        }

        saveData();

        plugin.getLogger().info("[BeltaNix] " + staffName
                + " cleared punishments for " + name);
    }

    /**
     * Wipes ALL records and punishments for a player.
     *
     * @param offender  target player (online or offline)
     * @param staffName name of the admin performing the wipe
     */
    public void wipePlayerRecord(OfflinePlayer offender, String staffName) {
        UUID uuid = offender.getUniqueId();
        String name = offender.getName() != null ? offender.getName() : uuid.toString();

        // Remove all records and mute
        allRecords.remove(uuid);
        mutedPlayers.remove(uuid);

        // Lift ban if applicable
        if (is1204OrNewer()) {
            Bukkit.getBanList(BanList.Type.PROFILE).pardon(uuid.toString());
        } else if (name != null) {
            Bukkit.getBanList(BanList.Type.NAME).pardon(name);
        }

        saveData();

        plugin.getLogger().info("[BeltaNix] " + staffName
                + " wiped full record for " + name);
    }

    // ── Query ─────────────────────────────────────────────────────────────────

    /** Returns true if the player is currently muted (and mute has not expired). */
    public boolean isMuted(UUID uuid) {
        if (!mutedPlayers.containsKey(uuid)) return false;
        long expiry = mutedPlayers.get(uuid);
        if (expiry == -1) return true; // permanent
        if (Instant.now().getEpochSecond() > expiry) {
            mutedPlayers.remove(uuid); // clean up on first check
            return false;
        }
        return true;
    }

    /** Returns a human-readable remaining mute time for the player. */
    public String getMuteTimeRemaining(UUID uuid) {
        if (!mutedPlayers.containsKey(uuid)) return "Not muted";
        long expiry = mutedPlayers.get(uuid);
        if (expiry == -1) return "Permanent";
        long secondsLeft = expiry - Instant.now().getEpochSecond();
        if (secondsLeft <= 0) return "Expired";
        long minutes = secondsLeft / 60;
        long hours   = minutes / 60;
        long days    = hours / 24;
        if (days > 0) return days + "d " + (hours % 24) + "h";
        if (hours > 0) return hours + "h " + (minutes % 60) + "m";
        return minutes + "m " + (secondsLeft % 60) + "s";
    }

    /** Removes a player from the active mute list (manual unmute). */
    public void unmute(UUID uuid) {
        mutedPlayers.remove(uuid);
    }

    /**
     * Returns all punishment records that were issued by a specific staff member (by name),
     * across all players.
     *
     * @param staffName name of the staff member to look up (case-insensitive)
     * @return list of matching records, newest first
     */
    public List<PunishmentRecord> getRecordsByStaff(String staffName) {
        List<PunishmentRecord> result = new ArrayList<>();
        for (List<PunishmentRecord> records : allRecords.values()) {
            for (PunishmentRecord r : records) {
                if (r.getStaffName() != null && r.getStaffName().equalsIgnoreCase(staffName)) {
                    result.add(r);
                }
            }
        }
        // Sort newest-first by issuedAt
        result.sort((a, b) -> Long.compare(b.getIssuedAt(), a.getIssuedAt()));
        return result;
    }

    // ── Mute expiry auto-notification ─────────────────────────────────────────

    /**
     * Checks all currently-muted players. If any mute has expired since the last check,
     * removes them from the mutedPlayers map and notifies the player if they are online.
     */
    public void checkAndNotifyExpiredMutes() {
        long now = Instant.now().getEpochSecond();
        Iterator<Map.Entry<UUID, Long>> it = mutedPlayers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            long expiry = entry.getValue();
            if (expiry == -1) continue; // permanent — skip
            if (now >= expiry) {
                UUID uuid = entry.getKey();
                it.remove();
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    player.sendMessage(messages.get("mute_expired_notification"));
                }
            }
        }
    }

    // ── Execution methods ─────────────────────────────────────────────────────

    private void executeWarn(OfflinePlayer offender, Player staff, String reason) {
        Player target = offender.getPlayer();
        if (target != null && target.isOnline()) {
            target.sendMessage("");
            target.sendMessage("§c§l  ⚠ WARNING ⚠");
            target.sendMessage("§7  You have received a formal warning from §e" + staff.getName());
            target.sendMessage("§7  Reason: §f" + reason);
            target.sendMessage("§7  Further violations will result in a mute or ban.");
            target.sendMessage("");
        }
    }

    private void executeKick(OfflinePlayer offender, Player staff, String reason) {
        Player target = offender.getPlayer();
        if (target != null && target.isOnline()) {
            target.kickPlayer(messages.get("kick_message")
                    .replace("{reason}", reason)
                    .replace("{staff}", staff.getName()));
        }
    }

    private void executeMute(UUID uuid, long durationMinutes) {
        // -1 means permanent mute; store -1 as the expiry
        long expiry = (durationMinutes == -1) ? -1 :
                Instant.now().getEpochSecond() + (durationMinutes * 60);
        mutedPlayers.put(uuid, expiry);
    }

    @SuppressWarnings("deprecation")
    private void executeBan(OfflinePlayer offender, Player staff, String reason, long durationMinutes) {
        Date expiry = (durationMinutes == -1) ? null :
                new Date(System.currentTimeMillis() + (durationMinutes * 60 * 1000L));
        String source = staff.getName();

        // Append staff name to the ban reason so it's visible on the banned screen
        String fullReason = reason + " | Staff: " + source;

        if (is1204OrNewer()) {
            Bukkit.getBanList(BanList.Type.PROFILE).addBan(offender.getUniqueId().toString(), fullReason, expiry, source);
        } else {
            Bukkit.getBanList(BanList.Type.NAME).addBan(offender.getName(), fullReason, expiry, source);
        }

        Player target = offender.getPlayer();
        if (target != null && target.isOnline()) {
            target.kickPlayer("§cYou have been banned.\n§7" + reason);
        }
    }

    // ── Version helpers ───────────────────────────────────────────────────────

    private int[] parseServerVersion() {
        try {
            String raw = Bukkit.getBukkitVersion().split("-")[0]; // e.g. "1.20.4"
            String[] parts = raw.split("\\.");
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
            return new int[]{minor, patch};
        } catch (Exception e) {
            plugin.getLogger().warning("[BeltaNix] Could not parse server version.");
            return new int[]{20, 1}; // safe fallback
        }
    }

    private boolean is1204OrNewer() {
        return minorVersion > 20 || (minorVersion == 20 && patchVersion >= 4);
    }

    // ── Serialization ─────────────────────────────────────────────────────────

    private Map<String, Object> serializeRecord(PunishmentRecord r) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("offenderName",    r.getOffenderName());
        map.put("staffUuid",       r.getStaffUuid().toString());
        map.put("staffName",       r.getStaffName());
        map.put("reason",          r.getReason());
        map.put("type",            r.getType().name());
        map.put("durationMinutes", r.getDurationMinutes());
        map.put("issuedAt",        r.getIssuedAt());
        return map;
    }

    private PunishmentRecord deserializeRecord(UUID uuid, Map<?, ?> map) {
        return new PunishmentRecord(
                uuid,
                (String) map.get("offenderName"),
                UUID.fromString((String) map.get("staffUuid")),
                (String) map.get("staffName"),
                (String) map.get("reason"),
                PunishmentType.valueOf((String) map.get("type")),
                ((Number) map.get("durationMinutes")).longValue(),
                ((Number) map.get("issuedAt")).longValue()
        );
    }

    // ── Player names helper ───────────────────────────────────────────────────

    /** Returns names of all players who have punishment records (including offline). */
    public List<String> getKnownPlayerNames() {
        List<String> names = new ArrayList<>();
        for (List<PunishmentRecord> records : allRecords.values()) {
            if (!records.isEmpty()) {
                String name = records.get(0).getOffenderName();
                if (name != null && !name.isBlank()) names.add(name);
            }
        }
        return names;
    }
}
