package dev.beltanix.commands;

import dev.beltanix.BeltaNixPlugin;
import dev.beltanix.listener.GUIListener;
import dev.beltanix.manager.MessageManager;
import dev.beltanix.manager.PunishmentManager;
import dev.beltanix.manager.RankManager;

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
 * /history <player>  — A player's punishment records.
 * /stafflog <staff>  — The punishments a staff member has issued.
 *
 * Both open the paged history view. Rank flag: can_history
 */
public final class HistoryCommand implements CommandExecutor, TabCompleter {

    private final MessageManager     messages;
    private final PunishmentManager  punishments;
    private final RankManager        rankManager;
    private final GUIListener        guiListener;

    public HistoryCommand(BeltaNixPlugin plugin, GUIListener guiListener) {
        this.messages    = plugin.getMessageManager();
        this.punishments = plugin.getPunishmentManager();
        this.rankManager = plugin.getRankManager();
        this.guiListener = guiListener;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player viewer)) {
            sender.sendMessage(messages.prefixed("player_only"));
            return true;
        }

        if (!rankManager.canHistory(viewer)) {
            viewer.sendMessage(messages.prefixed("no_permission"));
            return true;
        }

        boolean isStaffLog = command.getName().equalsIgnoreCase("stafflog");
        if (args.length < 1) {
            viewer.sendMessage(messages.get("prefix") + "§cUsage: /" + label
                    + (isStaffLog ? " <staff>" : " <player>"));
            return true;
        }

        // ── /stafflog <staff> ──────────────────────────────────────────────
        if (isStaffLog) {
            guiListener.openHistoryView(viewer, punishments.getRecordsByStaff(args[0]), args[0], true);
            return true;
        }

        // ── /history <player> ──────────────────────────────────────────────
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (!target.hasPlayedBefore() && Bukkit.getPlayerExact(args[0]) == null) {
            viewer.sendMessage(messages.get("player_not_found").replace("{player}", args[0]));
            return true;
        }
        String name = target.getName() != null ? target.getName() : args[0];
        guiListener.openHistoryView(viewer, punishments.getAllRecords(target.getUniqueId()), name, false);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }
        return List.of();
    }
}
