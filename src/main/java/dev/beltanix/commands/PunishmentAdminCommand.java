/*
 * Handles /punishment clear and /punishment wipe for any sender, including the console. Each
 * sub-command's permission is checked only after the target has been resolved. Clear records
 * whether the target was muted or banned before asking the punishment manager to clear active
 * punishments, and announces only when something was active. Wipe reads the active strike count
 * first, then wipes the record. Each announced action is broadcast to online holders of the
 * configured staff permission and, when a webhook URL is set, sent as a Discord embed from an
 * async task.
 */
package dev.beltanix.commands;

import dev.beltanix.BeltaNixPlugin;
import dev.beltanix.manager.MessageManager;
import dev.beltanix.manager.PunishmentManager;
import dev.beltanix.manager.RankManager;
import dev.beltanix.util.DiscordWebhook;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /punishment — Admin sub-command hub.
 *
 * Sub-commands:
 *   /punishment clear <player>  — Remove an active mute or ban
 *   /punishment wipe  <player>  — Wipe ALL strikes + remove any active punishment
 */
public final class PunishmentAdminCommand implements CommandExecutor, TabCompleter {

    private final BeltaNixPlugin  plugin;
    private final MessageManager     messages;
    private final PunishmentManager  punishments;
    private final RankManager        rankManager;

    public PunishmentAdminCommand(BeltaNixPlugin plugin) {
        this.plugin      = plugin;
        this.messages    = plugin.getMessageManager();
        this.punishments = plugin.getPunishmentManager();
        this.rankManager = plugin.getRankManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both a sub-command and a player name are required. Fewer than two arguments, or an
        // unknown sub-command later on, prints the two usage lines.
        if (args.length < 2) {
            sendUsage(sender);
            return true;
        }

        String sub = args[0].toLowerCase();
        String targetName = args[1];

        // Resolve target player
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        // A name passes if the player has joined before or an online player has exactly that name.
        // Otherwise the command stops before any permission check.
        if (!target.hasPlayedBefore() && Bukkit.getPlayerExact(targetName) == null) {
            sender.sendMessage(messages.get("player_not_found").replace("{player}", targetName));
            return true;
        }

        // getName can be null for a profile the server has never seen, so the typed name is used
        // for messages and ban lookups instead.
        String displayName = target.getName() != null ? target.getName() : targetName;

        switch (sub) {

            // ── /punishment clear <player> ─────────────────────────────────
            case "clear" -> {
                if (!hasPermission(sender, "punish.clear")) return true;

                // Both states are captured before clearing, because the message must report what
                // was active rather than what remains.
                boolean wasMuted  = punishments.isMuted(target.getUniqueId());
                boolean wasBanned = Bukkit.getBanList(BanList.Type.NAME).isBanned(displayName)
                                 || Bukkit.getBanList(BanList.Type.PROFILE).isBanned(displayName);

                punishments.clearActivePunishments(target, sender.getName());

                // When nothing was active, the sender is told so, and no staff broadcast or
                // webhook is sent.
                if (!wasMuted && !wasBanned) {
                    sender.sendMessage(messages.get("prefix") + "§e" + displayName + " §7has no active mute or ban to clear.");
                } else {
                    sender.sendMessage(messages.get("prefix") + "§aCleared active punishments for §e" + displayName + "§a."
                        + (wasMuted  ? " §7(unmuted)" : "")
                        + (wasBanned ? " §7(unbanned)" : ""));
                    notifyStaff(sender.getName(), displayName, "CLEAR", false);
                }
            }

            // ── /punishment wipe <player> ──────────────────────────────────
            case "wipe" -> {
                if (!hasPermission(sender, "punish.wipe")) return true;

                // Read before the wipe so the message reports the strikes that existed; with 3
                // active strikes it says "Wiped 3 strike(s)".
                int strikesRemoved = punishments.getActiveStrikeCount(target.getUniqueId());
                punishments.wipePlayerRecord(target, sender.getName());

                sender.sendMessage(messages.get("prefix") + "§aWiped §e" + strikesRemoved
                    + " strike(s) §aand cleared all active punishments for §e" + displayName + "§a.");
                // Wipe always notifies, even when there were no strikes or punishments to remove.
                notifyStaff(sender.getName(), displayName, "WIPE", true);
            }

            default -> sendUsage(sender);
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes to the sub-command names by prefix, the second to online
        // player names only.
        if (args.length == 1) {
            return List.of("clear", "wipe").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        if (args.length == 2) {
            String partial = args[1].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }
        return List.of();
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private boolean hasPermission(CommandSender sender, String node) {
        // Sends no_permission itself, so callers only need to return when this gives false.
        if (!sender.hasPermission(node)) {
            sender.sendMessage(messages.prefixed("no_permission"));
            return false;
        }
        return true;
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage("§8[§cxPunish§8] §7/punishment clear §e<player> §7— remove active mute/ban");
        sender.sendMessage("§8[§cxPunish§8] §7/punishment wipe §e<player>  §7— wipe all strikes + punishments");
    }

    private void notifyStaff(String staffName, String targetName, String action, boolean isWipe) {
        String msg = "§8[§cxPunish§8] §e" + staffName + " §7performed §c" + action + " §7on §e" + targetName;
        // The permission comes from staff_broadcast_permission, defaulting to punish.use. It is
        // read on every call, so a reload takes effect.
        String perm = plugin.getConfig().getString("staff_broadcast_permission", "punish.use");
        Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission(perm))
                .forEach(p -> p.sendMessage(msg));

        // Sending the webhook runs in an async task so it does not block the main server thread,
        // and the URL is read inside that task.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String webhookUrl = plugin.getConfig().getString("discord_webhook_url", "");
            if (!webhookUrl.isEmpty()) {
                // Wipe and clear embeds get different colors so the two actions can be told apart.
                int color = isWipe ? 0x0000FF : 0x00FF00;
                DiscordWebhook.sendPunishmentEmbed(webhookUrl, staffName, targetName,
                        isWipe ? "Full record wipe" : "Active punishment cleared",
                        action, color);
            }
        });
    }
}
