/*
 * Lifts a mute through /unmute <player>, usable from the console as well as by players. Players
 * must pass the rank manager's unmute check on top of punish.unmute. The target must exist and be
 * muted according to the punishment manager. After the unmute, the target is told if online, the
 * sender gets a confirmation and other staff get a broadcast. Two async tasks then save punishment
 * data and post a Discord embed when a webhook URL is configured.
 */
package dev.beltanix.commands;

import dev.beltanix.BeltaNixPlugin;
import dev.beltanix.manager.MessageManager;
import dev.beltanix.manager.PunishmentManager;
import dev.beltanix.manager.RankManager;
import dev.beltanix.util.DiscordWebhook;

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
 * /unmute <player> — Removes an active mute from a player.
 *
 * Permission: punish.unmute
 */
public final class UnmuteCommand implements CommandExecutor, TabCompleter {

    private final BeltaNixPlugin  plugin;
    private final MessageManager     messages;
    private final PunishmentManager  punishments;
    private final RankManager        rankManager;

    public UnmuteCommand(BeltaNixPlugin plugin) {
        this.plugin      = plugin;
        this.messages    = plugin.getMessageManager();
        this.punishments = plugin.getPunishmentManager();
        this.rankManager = plugin.getRankManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // ── Permission gate ────────────────────────────────────────────────
        if (!sender.hasPermission("punish.unmute")) {
            sender.sendMessage(messages.prefixed("no_permission"));
            return true;
        }

        // Rank check for players only
        if (sender instanceof Player staff && !rankManager.canUnmute(staff)) {
            staff.sendMessage(messages.prefixed("no_permission"));
            return true;
        }

        // ── Argument count ─────────────────────────────────────────────────
        if (args.length < 1) {
            sender.sendMessage(messages.get("prefix") + "§cUsage: /unmute <player>");
            return true;
        }

        // ── Resolve target ─────────────────────────────────────────────────
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);

        // A target must have joined before, or be online under exactly this name.
        if (!target.hasPlayedBefore() && Bukkit.getPlayerExact(args[0]) == null) {
            sender.sendMessage(messages.get("player_not_found").replace("{player}", args[0]));
            return true;
        }

        // getName may be null for an unseen profile, so the typed argument stands in for it in
        // messages.
        String displayName = target.getName() != null ? target.getName() : args[0];

        // ── Check they are actually muted ──────────────────────────────────
        if (!punishments.isMuted(target.getUniqueId())) {
            sender.sendMessage(messages.get("prefix") + "§e" + displayName + " §7is not currently muted.");
            return true;
        }

        // ── Lift the mute ──────────────────────────────────────────────────
        punishments.unmute(target.getUniqueId());

        // Notify the player if they are online
        Player onlineTarget = target.getPlayer();
        if (onlineTarget != null) {
            // The {staff} placeholder in the unmute_notification template is filled with the
            // sender's name.
            onlineTarget.sendMessage(messages.get("unmute_notification")
                    .replace("{staff}", sender.getName()));
        }

        // Confirmation back to the staff member
        sender.sendMessage(messages.get("prefix") + "§aUnmuted §e" + displayName + "§a.");

        // Broadcast to online staff (excluding self if they are a player)
        String broadcastMsg = messages.get("prefix") + "§e" + sender.getName()
                + " §7unmuted §e" + displayName + "§7.";
        String perm = plugin.getConfig().getString("staff_broadcast_permission", "punish.use");
        // The sender is excluded by name, so a staff player does not receive both the confirmation
        // and the broadcast.
        Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission(perm) && !p.getName().equals(sender.getName()))
                .forEach(p -> p.sendMessage(broadcastMsg));

        // Persist (saved asynchronously)
        Bukkit.getScheduler().runTaskAsynchronously(plugin, punishments::saveData);

        // Discord embed
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The URL is read inside the task; when it is empty, including the "" default for a
            // missing key, the embed is skipped.
            String webhookUrl = plugin.getConfig().getString("discord_webhook_url", "");
            if (!webhookUrl.isEmpty()) {
                DiscordWebhook.sendPunishmentEmbed(
                        webhookUrl,
                        sender.getName(),
                        displayName,
                        "Manual unmute",
                        "UNMUTE",
                        0x00FF00  // green
                );
            }
        });

        return true;
    }

    // ── Tab completion ─────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            // Suggests only online players whose names start with the typed text, ignoring case,
            // so a muted player who is offline is not offered.
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }
        return List.of();
    }
}
