/*
 * Handles the admin /xpunish command, whose only accepted argument is reload. It checks
 * punish.admin first, then re-reads the plugin config and asks the message, rank and punishment
 * managers to reload their data, in that order.
 */
package dev.beltanix.commands;

import dev.beltanix.BeltaNixPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Main parent command for xPunish.
 *
 * Sub-commands:
 *   /xpunish reload  — Reloads all configuration files, ranks and escalation tables.
 */
public final class BeltaNixCommand implements CommandExecutor {

    private final BeltaNixPlugin plugin;

    public BeltaNixCommand(BeltaNixPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // All sub-commands here require the admin permission
        if (!sender.hasPermission("punish.admin")) {
            // Denied senders get the prefixed no_permission message, and returning true keeps
            // Bukkit from also printing the command's usage text.
            sender.sendMessage(plugin.getMessageManager().prefixed("no_permission"));
            return true;
        }

        if (args.length == 0 || !args[0].equalsIgnoreCase("reload")) {
            sender.sendMessage("§8[§cxPunish§8] §7Usage: /xpunish reload");
            return true;
        }

        // ── /xpunish reload ────────────────────────────────────────────────
        plugin.reloadConfig();
        // The Bukkit config is reloaded first, so any manager that reads plugin config during its
        // own reload sees the new file.
        plugin.getMessageManager().reload();
        plugin.getRankManager().load();
        plugin.getPunishmentManager().loadEscalationTables();

        sender.sendMessage("§8[§cxPunish§8] §aAll configuration files reloaded.");
        return true;
    }
}
