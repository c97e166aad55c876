/*
 * Builds the chest-inventory screens staff use to punish a player: a main action menu with the
 * target's strike counts and next escalation durations, a reason picker for each punishment type,
 * and confirmation screens for a punishment and for clear or wipe. Each open method creates a
 * fresh inventory, places items at fixed slots, pads the outer ring with glass panes and opens it
 * for the staff player. The public title and action-name constants, and isReasonMenu, let click
 * handling recognise each screen by its title. Strike and mute data are read from
 * PunishmentManager, and permission to act comes from RankManager or from plain permission nodes.
 */
package dev.beltanix.gui;

import dev.beltanix.BeltaNixPlugin;
import dev.beltanix.manager.MessageManager;
import dev.beltanix.manager.PunishmentManager;
import dev.beltanix.manager.RankManager;
import dev.beltanix.model.PunishmentType;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class PunishmentGUI {

    /**
     * Main and confirm titles are prefixes: openMainMenu appends the target name and the confirm
     * menus append an action name, so the full title varies per screen.
     */
    public static final String TITLE_MAIN          = "§8Punish §7» §e";
    public static final String TITLE_CONFIRM       = "§8Confirm §c";
    public static final String TITLE_HISTORY       = "§8History §7» §e";
    public static final String TITLE_STAFFLOG      = "§8Staff Log §7» §e";

    // ── REASON MENU TITLES ──

    public static final String TITLE_REASON_WARN  = "§8Warn Reasons";
    public static final String TITLE_REASON_KICK  = "§8Kick Reasons";
    public static final String TITLE_REASON_MUTE  = "§8Mute Reasons";
    public static final String TITLE_REASON_BAN   = "§8Ban Reasons";

    // ── CLEAR / WIPE ACTION NAMES ──

    public static final String ACTION_CLEAR       = "§6§lClear Punishment";
    public static final String ACTION_WIPE        = "§c§lWipe Record";

    /**
     * The manager references are fetched once in the constructor, so the plugin must have created
     * its managers before this GUI is built.
     */
    private final BeltaNixPlugin plugin;
    private final MessageManager messages;
    private final PunishmentManager punishments;
    private final RankManager rankManager;

    public PunishmentGUI(BeltaNixPlugin plugin) {
        this.plugin        = plugin;
        this.messages      = plugin.getMessageManager();
        this.punishments   = plugin.getPunishmentManager();
        this.rankManager   = plugin.getRankManager();
    }

    public void openMainMenu(Player staff, OfflinePlayer target) {
        String title = TITLE_MAIN + target.getName();
        // 36 slots give four rows; the head sits at 13, the actions at 10, 11, 12, 14, 20 and 22,
        // and all of them are inside the border ring.
        Inventory inv = Bukkit.createInventory(null, 36, title);
        UUID targetUuid = target.getUniqueId();

        // ── CURRENT ESCALATION INFO ──

        int muteStrikes = punishments.getStrikeCount(targetUuid, PunishmentType.MUTE);
        int banStrikes  = punishments.getStrikeCount(targetUuid, PunishmentType.BAN);
        boolean isMuted = punishments.isMuted(targetUuid);
        long nextMuteDuration = punishments.resolveNextMuteDuration(targetUuid);
        long nextBanDuration  = punishments.resolveNextBanDuration(targetUuid);

        // ── STAFF RANK ──

        RankManager.RankData staffRank = rankManager.getRank(staff);
        // A staff member with no rank data is shown as "unranked" in the disabled-button text.
        String rankDisplay = staffRank != null ? staffRank.name() : "unranked";

        // ── PLAYER HEAD ──

        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta sm = (SkullMeta) skull.getItemMeta();
        sm.setOwningPlayer(target);
        // Online status sets the head's name colour and lore, and is required for warn and kick
        // but not for mute or ban.
        boolean targetOnline = target.isOnline();
        sm.setDisplayName((targetOnline ? "§a" : "§7") + "§l" + target.getName()
                + (targetOnline ? "" : " §8(Offline)"));
        sm.setLore(Arrays.asList(
                targetOnline ? "§aCurrently Online" : "§cCurrently Offline §7— mute/ban will apply on join",
                "§7Currently Muted: " + (isMuted ? "§cYes §7(" + punishments.getMuteTimeRemaining(targetUuid) + ")" : "§aNo"),
                "",
                "§6Mute strikes: §e" + muteStrikes + " §7→ next mute: §e" + formatDuration(nextMuteDuration),
                "§cBan strikes:  §e" + banStrikes  + " §7→ next ban:  §e" + formatDuration(nextBanDuration)
        ));
        skull.setItemMeta(sm);
        inv.setItem(13, skull);

        // ── WARN (slot 10) — permission only ──

        boolean canWarn = staff.hasPermission("punish.warn") && targetOnline;
        inv.setItem(10, buildActionItem(
                canWarn ? Material.BOOK : Material.BARRIER,
                "§e§lWarn",
                canWarn ? List.of(
                        "§7Records a formal warning.",
                        "§7Does not mute or ban.",
                        "",
                        "§eClick to warn.") : (targetOnline
                            ? List.of("§7Your rank §e(" + rankDisplay + ")§7 cannot warn.")
                            : List.of("§7Cannot warn an offline player.")),
                canWarn));

        // ── KICK (slot 11) — rank-based ──

        boolean canKick = rankManager.canKick(staff) && targetOnline;
        inv.setItem(11, buildActionItem(
                canKick ? Material.FEATHER : Material.BARRIER,
                messages.get("gui_kick_name"),
                canKick ? List.of(
                        "§7Removes the player from the server.",
                        "§7Does not affect mute/ban strikes.",
                        "",
                        "§eClick to kick.") : (targetOnline
                            ? List.of("§7Your rank §e(" + rankDisplay + ")§7 cannot kick.")
                            : List.of("§7Cannot kick an offline player.")),
                canKick));

        // ── MUTE (slot 12) — rank-based (works offline) ──

        boolean canMute = rankManager.canMute(staff);
        inv.setItem(12, buildActionItem(
                canMute ? Material.COMPASS : Material.BARRIER,
                messages.get("gui_mute_name"),
                canMute ? List.of(
                        "§6Mute strike " + (muteStrikes + 1) + " §7→ §e" + formatDuration(nextMuteDuration),
                        "§7Current mute strikes: §e" + muteStrikes,
                        "",
                        "§eClick to mute.") : List.of("§7Your rank §e(" + rankDisplay + ")§7 cannot mute."),
                canMute));

        // ── BAN (slot 14) — rank-based (works offline) ──

        boolean canBan = rankManager.canBan(staff);
        inv.setItem(14, buildActionItem(
                canBan ? Material.TNT : Material.BARRIER,
                messages.get("gui_ban_name"),
                canBan ? List.of(
                        "§cBan strike " + (banStrikes + 1) + " §7→ §e" + formatDuration(nextBanDuration),
                        "§7Current ban strikes: §e" + banStrikes,
                        "",
                        "§eClick to ban.") : List.of("§7Your rank §e(" + rankDisplay + ")§7 cannot ban."),
                canBan));

        // ── CLEAR PUNISHMENT (slot 20) ──

        boolean canClear = staff.hasPermission("punish.clear");
        inv.setItem(20, buildActionItem(
                canClear ? Material.LIME_DYE : Material.BARRIER,
                ACTION_CLEAR,
                canClear ? List.of(
                        "§7Removes active mute/ban.",
                        "§7Strike history is kept.",
                        "",
                        "§eClick to clear.") : List.of("§7Your rank cannot clear punishments."),
                canClear));

        // ── WIPE RECORD (slot 22) ──

        boolean canWipe = staff.hasPermission("punish.wipe");
        inv.setItem(22, buildActionItem(
                canWipe ? Material.LAVA_BUCKET : Material.BARRIER,
                ACTION_WIPE,
                canWipe ? List.of(
                        "§cWipes ALL strikes and active punishments.",
                        "§cThis cannot be undone.",
                        "",
                        "§eClick to wipe.") : List.of("§7Your rank cannot wipe records."),
                canWipe));

        // Borders are drawn after the action items, and fillBorder only fills empty slots, so no
        // button is covered.
        fillBorder(inv, 36);
        staff.openInventory(inv);
    }

    // ── REASON PROMPT ──

    public void openReasonMenu(Player staff, PunishmentType type) {
        String title = reasonTitle(type);
        List<String> reasons = messages.getList(reasonKey(type));
        Material mat = reasonMaterial(type);

        // One extra slot holds the custom-reason book; the size rounds up to whole rows with a
        // minimum of one, e.g. 9 reasons give 10 items and 18 slots, while an empty list gives 9
        // slots with the book in slot 0.
        int totalItems = reasons.size() + 1;
        int size = Math.max(9, (int) Math.ceil(totalItems / 9.0) * 9);
        Inventory inv = Bukkit.createInventory(null, size, title);

        for (int i = 0; i < reasons.size(); i++) {
            inv.setItem(i, makeItem(mat,
                    "§f" + reasons.get(i),
                    List.of("§7Punishment: §e" + type.getDisplayName(),
                            "§7Click to select this reason.")));
        }

        // The book goes in the slot right after the last reason.
        inv.setItem(reasons.size(), makeItem(Material.WRITABLE_BOOK,
                "§a✎ §aCustom Reason...",
                List.of("§7Type any reason you need in chat.",
                        "§7Click to continue.")));

        staff.openInventory(inv);
    }

    // ── CONFIRMATION ──

    public void openConfirmMenu(Player staff, GUISession session) {
        // The title is TITLE_CONFIRM plus the type's display name; confirm sits at slot 11, cancel
        // at 15 and the summary head at 13.
        String title = TITLE_CONFIRM + session.getType().getDisplayName();
        Inventory inv = Bukkit.createInventory(null, 27, title);

        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta sm = (SkullMeta) skull.getItemMeta();
        sm.setOwningPlayer(session.getTarget());
        sm.setDisplayName("§e§l" + session.getTarget().getName());
        sm.setLore(Arrays.asList(
                "§7Action:   §c" + session.getType().getDisplayName(),
                "§7Reason:   §f" + session.getReason(),
                "§7Duration: §e" + formatDuration(session.getDuration())
        ));
        skull.setItemMeta(sm);
        inv.setItem(13, skull);

        inv.setItem(11, makeItem(Material.LIME_WOOL,
                messages.get("gui_confirm_name"),
                List.of("§7Click to §a§lCONFIRM§7 this punishment.")));
        inv.setItem(15, makeItem(Material.RED_WOOL,
                messages.get("gui_deny_name"),
                List.of("§7Click to §c§lCANCEL§7 this action.")));

        fillBorder(inv, 27);
        staff.openInventory(inv);
    }

    // ── CLEAR / WIPE CONFIRMATION ──

    public void openClearConfirmMenu(Player staff, GUISession session, boolean isWipe) {
        // This uses the same TITLE_CONFIRM prefix as the punishment confirmation, e.g. "§8Confirm
        // §cWipe Record", with the same slot layout of 11, 13 and 15.
        String actionName = isWipe ? "Wipe Record" : "Clear Punishment";
        Inventory inv = Bukkit.createInventory(null, 27, TITLE_CONFIRM + actionName);

        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta sm = (SkullMeta) skull.getItemMeta();
        sm.setOwningPlayer(session.getTarget());
        sm.setDisplayName("§e§l" + session.getTarget().getName());
        sm.setLore(isWipe ? Arrays.asList(
                "§cPermanently wipes ALL strikes,",
                "§cmutes, and bans. Cannot be undone."
        ) : Arrays.asList(
                "§7Removes active mute/ban only.",
                "§7Strike history is preserved."
        ));
        skull.setItemMeta(sm);
        inv.setItem(13, skull);

        inv.setItem(11, makeItem(Material.LIME_WOOL,
                "§a§lConfirm " + actionName, List.of("§7Click to proceed.")));
        inv.setItem(15, makeItem(Material.RED_WOOL,
                "§c§lCancel", List.of("§7Go back.")));

        fillBorder(inv, 27);
        staff.openInventory(inv);
    }

    /**
     * These switch expressions have no default branch, so adding a PunishmentType constant stops
     * compilation until each switch handles it.
     */
    public static String reasonTitle(PunishmentType type) {
        return switch (type) {
            case WARN -> TITLE_REASON_WARN;
            case KICK -> TITLE_REASON_KICK;
            case MUTE -> TITLE_REASON_MUTE;
            case BAN  -> TITLE_REASON_BAN;
        };
    }

    private String reasonKey(PunishmentType type) {
        return switch (type) {
            case WARN -> "warn_reasons";
            case KICK -> "kick_reasons";
            case MUTE -> "mute_reasons";
            case BAN  -> "ban_reasons";
        };
    }

    private Material reasonMaterial(PunishmentType type) {
        return switch (type) {
            case WARN -> Material.YELLOW_CONCRETE;
            case KICK -> Material.ORANGE_CONCRETE;
            case MUTE -> Material.BLUE_CONCRETE;
            case BAN  -> Material.RED_CONCRETE;
        };
    }

    /**
     * An exact match is needed, so a title with extra text appended is not treated as a reason
     * menu.
     */
    public static boolean isReasonMenu(String title) {
        return title.equals(TITLE_REASON_WARN) || title.equals(TITLE_REASON_KICK)
                || title.equals(TITLE_REASON_MUTE) || title.equals(TITLE_REASON_BAN);
    }

    // ── HELPERS ──

    private ItemStack buildActionItem(Material mat, String name, List<String> lore, boolean enabled) {
        ItemStack item = makeItem(mat, name, lore);
        if (!enabled) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName("§8" + ChatColor.stripColor(name));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack makeItem(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta  = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private void fillBorder(Inventory inv, int size) {
        // A single-space name makes the pane show no visible label on hover.
        ItemStack filler = makeItem(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        // Border slots are those in the first or last row or in column 0 or 8, e.g. for 27 slots
        // that is 0–8, 9, 17 and 18–26, leaving 10–16 free.
        int rows = size / 9;
        for (int i = 0; i < size; i++) {
            int row = i / 9;
            int col = i % 9;
            if (row == 0 || row == rows - 1 || col == 0 || col == 8) {
                if (inv.getItem(i) == null) inv.setItem(i, filler);
            }
        }
    }

    /**
     * Input is in minutes and larger units truncate rather than round, e.g. 90 gives "1h" and 2879
     * gives "1d"; negatives mean permanent and zero means instant.
     */
    public static String formatDuration(long minutes) {
        if (minutes < 0)    return "Permanent";
        if (minutes == 0)   return "Instant";
        if (minutes < 60)   return minutes + "m";
        if (minutes < 1440) return (minutes / 60) + "h";
        return (minutes / 1440) + "d";
    }
}
