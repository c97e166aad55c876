/*
 * Drives the staff punishment menus and the paginated punishment-history view from inventory
 * events. A staff member's GUISession lives in sessions while they move through the main, reason
 * and confirm menus. Clicks are routed by the open inventory's title, and each handler records its
 * choice on the session before opening the next menu. Choosing a custom reason parks the session
 * in pendingCustomReason until applyCustomReason receives the chat text. History browsing keeps
 * its own session and current page per viewer. Leaving these menus clears the viewer's menu and
 * history state, and quitting also drops a pending custom reason.
 */
package dev.beltanix.listener;

import dev.beltanix.BeltaNixPlugin;
import dev.beltanix.gui.GUISession;
import dev.beltanix.gui.PunishmentGUI;
import dev.beltanix.manager.MessageManager;
import dev.beltanix.manager.PunishmentManager;
import dev.beltanix.manager.RankManager;
import dev.beltanix.model.PunishmentRecord;
import dev.beltanix.model.PunishmentType;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Handles all inventory click / close events for the punishment GUI.
 *
 * State machine:
 *   MAIN → (click punishment)  → REASON → (click reason/custom) → CONFIRM → apply
 *   HISTORY page nav: click prev/next arrows
 */
public final class GUIListener implements Listener {

    /**
     * Sentinel reasons that the clear and wipe buttons put on a session; handleConfirmClick reads
     * them back to pick the clear or wipe action instead of a punishment.
     */
    private static final String PENDING_CLEAR = "__CLEAR__";
    private static final String PENDING_WIPE  = "__WIPE__";
    /**
     * Formats record timestamps in the server's default time zone.
     */
    private static final DateTimeFormatter DATE_FMT =
            DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm").withZone(ZoneId.systemDefault());

    private final BeltaNixPlugin   plugin;
    private final PunishmentGUI       gui;
    private final PunishmentManager   punishments;
    private final MessageManager      messages;
    private final RankManager         rankManager;

    /** Active GUI sessions keyed by staff UUID. */
    private final Map<UUID, GUISession> sessions = new ConcurrentHashMap<>();

    /** Staff members currently waiting to type a custom reason via chat. */
    private final Map<UUID, GUISession> pendingCustomReason = new ConcurrentHashMap<>();

    /** Active history view sessions (separate from punishment sessions). */
    private final Map<UUID, HistoryViewSession> historyViewSessions = new ConcurrentHashMap<>();
    /**
     * Zero-based page each viewer is on; openHistoryPage writes it and handleHistoryClick reads it
     * to step back or forward.
     */
    private final Map<UUID, Integer>           historyCurrentPage  = new ConcurrentHashMap<>();

    public GUIListener(BeltaNixPlugin plugin) {
        this.plugin        = plugin;
        this.gui           = new PunishmentGUI(plugin);
        this.punishments   = plugin.getPunishmentManager();
        this.messages      = plugin.getMessageManager();
        this.rankManager   = plugin.getRankManager();
    }

    /**
     * Replaces any session already stored for this staff member.
     */
    public void startSession(Player staff, GUISession session) {
        sessions.put(staff.getUniqueId(), session);
    }

    /** Open the paginated history GUI for a player's full punishment record. */
    public void openHistoryView(Player viewer, List<PunishmentRecord> records,
                                String subjectName, boolean isStaffLog) {
        // Replaces any history view the viewer already had, and the view always opens at the first
        // page.
        HistoryViewSession session = new HistoryViewSession(
                Collections.unmodifiableList(records), subjectName, isStaffLog);
        historyViewSessions.put(viewer.getUniqueId(), session);
        openHistoryPage(viewer, session, 0);
    }

    /**
     * Lays out a 54-slot chest: slots 0–44 hold up to 45 records, and the bottom row 45–53 is
     * filler with the previous arrow at 45, the subject's head at 49 and the next arrow at 53. The
     * page must lie in 0..totalPages()-1, which handleHistoryClick checks before moving.
     */
    private void openHistoryPage(Player viewer, HistoryViewSession session, int page) {
        String prefix = session.isStaffLog() ? PunishmentGUI.TITLE_STAFFLOG : PunishmentGUI.TITLE_HISTORY;
        String title = prefix + session.subjectName();
        Inventory inv = Bukkit.createInventory(null, 54, title);

        ItemStack filler = makeItem(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        List<PunishmentRecord> records = session.records();

        // Example: with 100 records, page 2 gives start 90 and end min(135, 100) = 100, so ten
        // records fill slots 0–9.
        int start = page * 45;
        int end   = Math.min(start + 45, records.size());

        // An empty list skips subList and shows a single notice in the centre slot; totalPages()
        // is still 1.
        if (records.isEmpty()) {
            inv.setItem(22, makeItem(Material.LIME_CONCRETE,
                    session.isStaffLog() ? "§a§lNo Punishments Issued" : "§a§lClean Record",
                    List.of("§7" + (session.isStaffLog()
                            ? session.subjectName() + " has not issued any punishments."
                            : "This player has no punishment history."))));
        } else {
            List<PunishmentRecord> pageRecs = records.subList(start, end);
            for (int i = 0; i < pageRecs.size(); i++) {
                inv.setItem(i, buildHistoryRecordItem(pageRecs.get(i)));
            }
        }

        for (int i = 45; i <= 53; i++) inv.setItem(i, filler);

        // The page is zero-based, so the label shows the 1-based number of the previous page: on
        // page index 2 it reads "page 2".
        if (page > 0) inv.setItem(45, makeItem(Material.SPECTRAL_ARROW,
                "§a§l← Previous Page", List.of("§7Go to page §e" + page + "§7.")));

        // The head is looked up by the subject's name.
        OfflinePlayer subject = Bukkit.getOfflinePlayer(session.subjectName());
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta sm = (SkullMeta) skull.getItemMeta();
        sm.setOwningPlayer(subject);
        sm.setDisplayName((session.isStaffLog() ? "§b§l" : "§e§l") + session.subjectName());
        sm.setLore(Arrays.asList(
                session.isStaffLog()
                        ? "§7Punishments issued: §e" + records.size()
                        : "§7Total records: §e" + records.size(),
                "§7Page §e" + (page + 1) + " §7/ §e" + session.totalPages()));
        skull.setItemMeta(sm);
        inv.setItem(49, skull);

        // The label page + 2 is the 1-based number of the next page.
        if (page < session.totalPages() - 1) inv.setItem(53, makeItem(Material.SPECTRAL_ARROW,
                "§a§lNext Page →", List.of("§7Go to page §e" + (page + 2) + "§7.")));

        historyCurrentPage.put(viewer.getUniqueId(), page);
        // Opening this over a current history page fires a close event, but onInventoryClose sees
        // this new history title two ticks later and keeps the session and page.
        viewer.openInventory(inv);
    }

    private ItemStack buildHistoryRecordItem(PunishmentRecord r) {
        // The switch expression covers each PunishmentType constant, so a new constant has to be
        // added here for it to compile.
        Material mat = switch (r.getType()) {
            case WARN -> Material.YELLOW_CONCRETE;
            case KICK -> Material.ORANGE_CONCRETE;
            case MUTE -> Material.BLUE_CONCRETE;
            case BAN  -> Material.RED_CONCRETE;
        };
        String date             = DATE_FMT.format(Instant.ofEpochSecond(r.getIssuedAt()));
        // Records older than strike_expiry_days show as expired. With the default of 15 days, the
        // cutoff is now minus 1,296,000 seconds, and issuedAt is read as epoch seconds.
        long cutoff             = Instant.now().getEpochSecond()
                                    - plugin.getConfig().getLong("strike_expiry_days", 15) * 86400L;
        boolean expired         = r.getIssuedAt() < cutoff;

        List<String> lore = new ArrayList<>();
        lore.add("§7Player:   §f" + r.getOffenderName());
        lore.add("§7Staff:    §f" + r.getStaffName());
        lore.add("§7Reason:   §f" + r.getReason());
        lore.add("§7Duration: §f" + r.getFormattedDuration());
        lore.add("§7Date:     §f" + date);
        if (expired) lore.add("§8(Strike expired)");

        // Expired records get a grey title and live ones a red title.
        return makeItem(mat, (expired ? "§8" : "§c") + r.getType().getDisplayName(), lore);
    }

    /**
     * Retrieve a session that is waiting for a custom reason value.
     */
    public GUISession getPendingCustomReason(UUID uuid) {
        return pendingCustomReason.get(uuid);
    }

    /**
     * Apply a custom reason entered via chat and advance to confirmation.
     */
    public void applyCustomReason(Player staff, GUISession session, String input) {
        // Removed first so the next chat message is not taken as a reason again, even when the
        // input is rejected below.
        pendingCustomReason.remove(staff.getUniqueId());

        // This is compared before trimming, so " cancel " is not a cancel and becomes the reason
        // "cancel".
        if (input.equalsIgnoreCase("cancel")) {
            staff.sendMessage(messages.get("custom_reason_cancelled"));
            return;
        }

        String reason = input.trim();
        // On cancel or empty input the session is not put back, so the staff member has to start
        // over with /punish.
        if (reason.isEmpty()) {
            staff.sendMessage(messages.get("prefix") + "§cReason cannot be empty. Use §e/punish <player> §cto start again.");
            return;
        }

        session.setReason(reason);
        // Restores the session that handleReasonClick moved out of sessions, so confirm clicks can
        // find it again.
        sessions.put(staff.getUniqueId(), session);
        gui.openConfirmMenu(staff, session);
    }

    // ── Inventory Click ────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player staff)) return;

        String title = event.getView().getTitle();
        // This may be null: history menus work without a punishment session, and the other menus
        // ignore clicks when it is missing.
        GUISession session = sessions.get(staff.getUniqueId());

        // Only handle our plugin's inventories
        if (!isOurGUI(title)) return;
        event.setCancelled(true); // always cancel — prevent item removal
        // A click in the staff member's own inventory below the menu picks nothing.
        if (!event.getView().getTopInventory().equals(event.getClickedInventory())) return;

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;
        // Filler panes are the bottom-row background of the history view.
        if (clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return; // filler

        if (isHistoryGUI(title)) {
            // Only the slot is used. Slots 45 and 53 change the page, and anything else, such as
            // the head at 49 or a record, does nothing.
            handleHistoryClick(staff, event.getSlot());
        } else if (title.startsWith(PunishmentGUI.TITLE_MAIN) && session != null) {
            handleMainClick(staff, session, clicked);
        } else if (PunishmentGUI.isReasonMenu(title) && session != null) {
            handleReasonClick(staff, session, clicked);
        } else if (title.startsWith(PunishmentGUI.TITLE_CONFIRM) && session != null) {
            handleConfirmClick(staff, session, clicked);
        }
    }

    private void handleHistoryClick(Player staff, int slot) {
        HistoryViewSession hSession = historyViewSessions.get(staff.getUniqueId());
        if (hSession == null) return;
        // Falls back to page 0 if no page was stored.
        int page = historyCurrentPage.getOrDefault(staff.getUniqueId(), 0);
        // These bounds keep the new page inside 0..totalPages()-1, which openHistoryPage needs for
        // its subList call.
        if (slot == 45 && page > 0)
            openHistoryPage(staff, hSession, page - 1);
        else if (slot == 53 && page < hSession.totalPages() - 1)
            openHistoryPage(staff, hSession, page + 1);
    }

    private void handleMainClick(Player staff, GUISession session, ItemStack clicked) {
        // This is empty when the item has no display name, so such items match nothing below and
        // end in the no-permission message.
        String name = itemName(clicked);

        if (name.equals(PunishmentGUI.ACTION_CLEAR)) {
            if (!staff.hasPermission("punish.clear")) {
                staff.sendMessage(messages.prefixed("no_permission"));
                return;
            }
            // The clear action is carried as a sentinel reason; handleConfirmClick acts on it only
            // when the session has no type.
            session.setReason(PENDING_CLEAR);
            gui.openClearConfirmMenu(staff, session, false);
            return;
        }

        if (name.equals(PunishmentGUI.ACTION_WIPE)) {
            if (!staff.hasPermission("punish.wipe")) {
                staff.sendMessage(messages.prefixed("no_permission"));
                return;
            }
            // Same as the clear branch, with the wipe sentinel and the wipe variant of the
            // confirmation menu.
            session.setReason(PENDING_WIPE);
            gui.openClearConfirmMenu(staff, session, true);
            return;
        }

        // Determine punishment type from item name
        PunishmentType type = null;
        // Checked in this order. A name containing Warn from someone without punish.warn falls
        // through to the next checks, and if no branch both matches and is permitted, the type
        // stays null.
        if (name.contains("Warn") && staff.hasPermission("punish.warn")) type = PunishmentType.WARN;
        else if (name.contains("Kick") && rankManager.canKick(staff)) type = PunishmentType.KICK;
        else if (name.contains("Mute") && rankManager.canMute(staff)) type = PunishmentType.MUTE;
        else if (name.contains("Ban")  && rankManager.canBan(staff))  type = PunishmentType.BAN;

        if (type == null) {
            staff.sendMessage(messages.prefixed("no_permission"));
            return;
        }

        // Auto-compute duration if it's a Mute or Ban
        long duration = 0;
        if (type == PunishmentType.MUTE) {
            duration = punishments.resolveNextMuteDuration(session.getTarget().getUniqueId());
        } else if (type == PunishmentType.BAN) {
            duration = punishments.resolveNextBanDuration(session.getTarget().getUniqueId());
        }

        session.setType(type);
        session.setDuration(duration);
        // The type must be on the session before the reason menu opens, because handleConfirmClick
        // later reads it from there.
        gui.openReasonMenu(staff, type);
    }

    private void handleReasonClick(Player staff, GUISession session, ItemStack clicked) {
        // Items without meta are ignored.
        if (clicked.getItemMeta() == null) return;

        // Book = custom reason
        if (clicked.getType() == Material.WRITABLE_BOOK) {
            // Move session to custom pending state
            GUISession waiting = sessions.remove(staff.getUniqueId());
            // Falls back to the session passed in if the map entry is already gone.
            if (waiting == null) waiting = session;
            // Moved out of sessions because closing the menu below triggers onInventoryClose,
            // which clears sessions but leaves pendingCustomReason alone.
            pendingCustomReason.put(staff.getUniqueId(), waiting);

            staff.closeInventory();
            staff.sendMessage(messages.get("custom_reason_prompt"));
            return;
        }

        // Normal reason item — strip colour codes to get the plain reason text
        String reason = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
        session.setReason(reason);
        gui.openConfirmMenu(staff, session);
    }

    private void handleConfirmClick(Player staff, GUISession session, ItemStack clicked) {
        // Only lime wool (confirm) and red wool (cancel) do anything; other items in the confirm
        // menu are ignored.
        Material mat = clicked.getType();

        if (mat == Material.LIME_WOOL) {
            // Read before the session is dropped; the task below uses this value together with the
            // session object it captures.
            String pendingAction = session.getReason();
            // Removed before closing so the close handler has nothing to clear, and a second click
            // finds no session and is ignored.
            sessions.remove(staff.getUniqueId());
            staff.closeInventory();
            // Runs on the main thread on a later tick, after the inventory has closed.
            // Only a clear or wipe session has no type, so a typed reason that reads like a
            // sentinel stays a reason.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (session.getType() == null && PENDING_CLEAR.equals(pendingAction)) {
                    punishments.clearActivePunishments(session.getTarget(), staff.getName());
                    staff.sendMessage(messages.get("prefix") + "§aCleared active punishments for §e"
                            + session.getTarget().getName() + "§a.");
                    notifyStaff(staff, session.getTarget().getName(), "CLEAR");
                } else if (session.getType() == null && PENDING_WIPE.equals(pendingAction)) {
                    punishments.wipePlayerRecord(session.getTarget(), staff.getName());
                    staff.sendMessage(messages.get("prefix") + "§aWiped full record for §e"
                            + session.getTarget().getName() + "§a.");
                    notifyStaff(staff, session.getTarget().getName(), "WIPE");
                } else {
                    // Any other confirmation applies the session's type with the reason as its
                    // text.
                    punishments.applyPunishment(staff, session.getTarget(),
                            session.getType(), pendingAction);
                }
            });
        } else if (mat == Material.RED_WOOL) {
            // Cancelling clears only the menu session.
            sessions.remove(staff.getUniqueId());
            staff.closeInventory();
            staff.sendMessage(messages.get("prefix") + "§7Action cancelled.");
        }
    }

    // ── Inventory Close ────────────────────────────────────────────────────────

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player staff)) return;
        // Only closes of these menus are watched.
        if (!isOurGUI(event.getView().getTitle())) return;

        // Delay by 2 ticks to check if they opened another of our GUIs
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // If another of these menus is open after the delay, the close was a switch between
            // menus and state is kept; otherwise menu and history state is dropped.
            // pendingCustomReason is not touched here, so a waiting custom reason survives the
            // close.
            String openTitle = staff.getOpenInventory().getTitle();
            if (!isOurGUI(openTitle)) {
                sessions.remove(staff.getUniqueId());
                historyViewSessions.remove(staff.getUniqueId());
                historyCurrentPage.remove(staff.getUniqueId());
            }
        }, 2L);
    }

    // ── Quit ───────────────────────────────────────────────────────────────────

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Quitting drops every kind of state, including a pending custom reason that menu closes
        // keep.
        sessions.remove(uuid);
        pendingCustomReason.remove(uuid);
        historyViewSessions.remove(uuid);
        historyCurrentPage.remove(uuid);
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private boolean isOurGUI(String title) {
        // These are the same title checks onInventoryClick uses for routing. Any view whose title
        // starts with one of these prefixes is treated as one of these menus.
        return title.startsWith(PunishmentGUI.TITLE_MAIN)
                || PunishmentGUI.isReasonMenu(title)
                || title.startsWith(PunishmentGUI.TITLE_CONFIRM)
                || isHistoryGUI(title);
    }

    private boolean isHistoryGUI(String title) {
        return title.startsWith(PunishmentGUI.TITLE_HISTORY) || title.startsWith(PunishmentGUI.TITLE_STAFFLOG);
    }

    /**
     * Inner record for the history view sessions.
     */
    private record HistoryViewSession(
            List<PunishmentRecord> records,
            String subjectName,
            boolean isStaffLog
    ) {
        /**
         * Allows 45 records per page and at least one page: 0 or 45 records give 1 page, and 46
         * give 2.
         */
        int totalPages() { return Math.max(1, (int) Math.ceil(records.size() / 45.0)); }
    }

    private String itemName(ItemStack item) {
        return (item.getItemMeta() != null && item.getItemMeta().hasDisplayName())
                ? item.getItemMeta().getDisplayName() : "";
    }

    private ItemStack makeItem(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta  = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private void notifyStaff(Player staff, String targetName, String action) {
        String msg = "§8[§cxPunish§8] §e" + staff.getName() + " §7performed §c" + action
                + " §7on §e" + targetName;
        // Recipients need the permission named by staff_broadcast_permission, which defaults to
        // punish.use; the acting staff member receives the message too if they hold it.
        String perm = plugin.getConfig().getString("staff_broadcast_permission", "punish.use");
        Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission(perm))
                .forEach(p -> p.sendMessage(msg));
    }

    /**
     * Returns the live map that this listener mutates, not a copy.
     */
    public Map<UUID, GUISession> getSessions() {
        return sessions;
    }
}
