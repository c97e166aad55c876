/*
 * Opens the punishment GUI from /punish <player> for a player sender who passes the rank manager's
 * GUI check. The target is resolved by name as an offline player and must be online or have joined
 * before. If the target is online, the rank hierarchy must also allow the sender to punish them. A
 * GUISession for the target is registered with the GUI listener, when one has been set, before the
 * main menu opens. Tab completion merges online names with names the punishment manager knows.
 */
package dev.beltanix.commands;

import dev.beltanix.BeltaNixPlugin;
import dev.beltanix.gui.GUISession;
import dev.beltanix.gui.PunishmentGUI;
import dev.beltanix.listener.GUIListener;
import dev.beltanix.manager.MessageManager;
import dev.beltanix.manager.RankManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Opens the punishment GUI for a given player.
 */
public final class PunishCommand implements CommandExecutor, TabCompleter {

    private final BeltaNixPlugin  plugin;
    private final MessageManager     messages;
    private final RankManager        rankManager;
    private final PunishmentGUI      gui;
    /**
     * Not final because it is injected after construction through setGuiListener. It stays null
     * until then, and in that case menus open without a session.
     */
    private GUIListener              guiListener;

    public PunishCommand(BeltaNixPlugin plugin) {
        this.plugin      = plugin;
        this.messages    = plugin.getMessageManager();
        this.rankManager = plugin.getRankManager();
        this.gui         = new PunishmentGUI(plugin);
    }

    public void setGuiListener(GUIListener guiListener) {
        this.guiListener = guiListener;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player staff)) {
            sender.sendMessage(messages.prefixed("player_only"));
            return true;
        }

        // Permission check
        if (!rankManager.canUsePunishGUI(staff)) {
            staff.sendMessage(messages.prefixed("no_permission"));
            return true;
        }

        // Argument count check
        if (args.length < 1) {
            staff.sendMessage(messages.prefixed("usage_punish"));
            return true;
        }

        // Resolve target
        String targetName = args[0];
        // Bukkit.getOfflinePlayer by name returns an object even for names that never joined, so
        // whether the player exists is judged by the checks below.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName); // works for both online/offline

        // Check player exists (has joined server) — online or offline
        boolean isOnline = target.isOnline();
        boolean hasJoined = target.hasPlayedBefore();
        if (!hasJoined && !isOnline) {
            staff.sendMessage(messages.get("player_not_found").replace("{player}", targetName));
            return true;
        }

        // Rank hierarchy check — only if they're currently online
        Player onlineTarget = target.getPlayer();
        // The hierarchy check applies only to online targets; offline ones skip it because
        // getPlayer returns null for them.
        if (onlineTarget != null && !rankManager.canPunish(staff, onlineTarget)) {
            staff.sendMessage(messages.prefixed("no_permission") + " §7(Target has equal or higher rank.)");
            return true;
        }

        // Create session and open GUI
        GUISession session = new GUISession(target);
        // The session is registered before openMainMenu, so it exists by the time the menu is
        // shown. Without an injected listener the GUI still opens, but no session is tracked.
        if (guiListener != null) {
            guiListener.startSession(staff, session);
        }

        gui.openMainMenu(staff, target);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Combine currently-online players with the known player names
            String partial = args[0].toLowerCase();
            // Online names whose lowercase form starts with the typed text come first, so "st"
            // matches a player named "Steve". Known names are appended afterwards, skipping any
            // exact duplicate already in the list.
            List<String> suggestions = new ArrayList<>(Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList()));

            // Add known names that match (deduped)
            plugin.getPunishmentManager().getKnownPlayerNames().stream()
                    .filter(n -> n.toLowerCase().startsWith(partial))
                    .filter(n -> !suggestions.contains(n))
                    .forEach(suggestions::add);

            return suggestions;
        }
        return List.of();
    }
}
