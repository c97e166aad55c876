/*
 * Applies a timed or permanent ban from chat for a player sender. The sender must hold punish.ban
 * and pass the rank manager's ban and hierarchy checks. The target must have joined before or be
 * online by exact name, and must not already be on the profile or name ban list. The duration is
 * parsed into minutes by DurationParser, the remaining arguments become the reason, and the
 * punishment manager applies a fixed-length BAN. Tab completion offers online names first, then
 * preset durations.
 */
package dev.beltanix.commands;

import dev.beltanix.BeltaNixPlugin;
import dev.beltanix.manager.MessageManager;
import dev.beltanix.manager.PunishmentManager;
import dev.beltanix.manager.RankManager;
import dev.beltanix.model.PunishmentType;
import dev.beltanix.util.DurationParser;

import java.util.Arrays;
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
 * /tempban <player> <duration> [reason]
 *
 * Applies a timed ban to a player directly from chat without opening the GUI.
 *
 * Permission: punish.ban
 *
 * Examples:
 *   /tempban steve 7d Harassment
 *   /tempban alex  30d Cheating
 *   /tempban bob   perm Hacking
 *   /tempban carl  1w
 */
public final class TempBanCommand implements CommandExecutor, TabCompleter {

    private final BeltaNixPlugin  plugin;
    private final MessageManager     messages;
    private final PunishmentManager  punishments;
    private final RankManager        rankManager;

    /** Re-used suggestions so we don't allocate on every tab-complete call. */
    private static final List<String> DURATION_SUGGESTIONS =
            List.of("1d", "3d", "1w", "2w", "1m", "3m", "6m", "perm");

    public TempBanCommand(BeltaNixPlugin plugin) {
        this.plugin      = plugin;
        this.messages    = plugin.getMessageManager();
        this.punishments = plugin.getPunishmentManager();
        this.rankManager = plugin.getRankManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player staff)) {
            sender.sendMessage(messages.prefixed("player_only"));
            return true;
        }

        // ── Permission checks ──────────────────────────────────────────────
        if (!staff.hasPermission("punish.ban")) {
            staff.sendMessage(messages.prefixed("no_permission"));
            return true;
        }

        if (!rankManager.canBan(staff)) {
            staff.sendMessage(messages.prefixed("no_permission"));
            return true;
        }

        // ── Argument count ─────────────────────────────────────────────────
        if (args.length < 2) {
            staff.sendMessage(messages.get("prefix") + "§cUsage: /tempban <player> <duration> [reason]");
            staff.sendMessage(messages.get("prefix") + "§7Duration examples: §e1d§7, §e1w§7, §e2w§7, §e30d§7, §eperm");
            return true;
        }

        // ── Resolve target ─────────────────────────────────────────────────
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);

        // getOfflinePlayer never returns null, so a name that has never joined is rejected unless
        // an online player has exactly that name.
        if (!target.hasPlayedBefore() && Bukkit.getPlayerExact(args[0]) == null) {
            staff.sendMessage(messages.get("player_not_found").replace("{player}", args[0]));
            return true;
        }

        // ── Rank hierarchy check ───────────────────────────────────────────
        Player onlineTarget = target.getPlayer(); // null if offline
        // onlineTarget is null when the target is offline and is passed to canPunish as is, so
        // that method decides how offline targets are handled.
        if (!rankManager.canPunish(staff, onlineTarget)) {
            staff.sendMessage(messages.get("prefix") + "§cYou cannot ban a player with a higher or equal rank.");
            return true;
        }

        // ── Already banned check ───────────────────────────────────────────
        BanList banList = Bukkit.getBanList(BanList.Type.PROFILE);
        // The profile ban list is checked by UUID string first. The name list is consulted only
        // when that misses and a name is known, since a null name cannot be looked up.
        boolean alreadyBanned = banList.isBanned(target.getUniqueId().toString());
        if (!alreadyBanned && target.getName() != null) {
            alreadyBanned = Bukkit.getBanList(BanList.Type.NAME).isBanned(target.getName());
        }
        if (alreadyBanned) {
            staff.sendMessage(messages.get("prefix") + "§e" + target.getName() + " §7is already banned.");
            return true;
        }

        // ── Parse duration ─────────────────────────────────────────────────
        long durationMinutes;
        try {
            // Parse failures arrive as IllegalArgumentException, whose message is shown to the
            // sender unchanged, and no ban is applied.
            durationMinutes = DurationParser.parseMinutes(args[1]);
        } catch (IllegalArgumentException e) {
            staff.sendMessage(messages.get("prefix") + "§c" + e.getMessage());
            return true;
        }

        // ── Build reason string ────────────────────────────────────────────
        // Everything from the third argument on is joined with spaces. For example, "steve 7d Bad
        // language" gives the reason "Bad language".
        String reason = args.length > 2
                ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                : "No reason given";

        // ── Apply the ban ──────────────────────────────────────────────────
        punishments.applyPunishmentFixed(staff, target, PunishmentType.BAN, reason, durationMinutes);
        return true;
    }

    // ── Tab completion ─────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Player name completion
            String partial = args[0].toLowerCase();
            // Only online players are offered, even though the command accepts offline targets who
            // have joined before.
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }
        if (args.length == 2) {
            String partial = args[1].toLowerCase();
            // Presets are filtered by the lowercased prefix, so typing "1" suggests 1d, 1w and 1m.
            return DURATION_SUGGESTIONS.stream()
                    .filter(s -> s.startsWith(partial))
                    .collect(Collectors.toList());
        }
        // The third and later arguments are a free-form reason, so nothing is suggested for them.
        return List.of();
    }
}
