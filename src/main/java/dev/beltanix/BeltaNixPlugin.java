package dev.beltanix;

import dev.beltanix.commands.BeltaNixCommand;
import dev.beltanix.commands.HistoryCommand;
import dev.beltanix.commands.PunishCommand;
import dev.beltanix.commands.PunishmentAdminCommand;
import dev.beltanix.commands.TempBanCommand;
import dev.beltanix.commands.UnmuteCommand;
import dev.beltanix.listener.ChatListener;
import dev.beltanix.listener.GUIListener;
import dev.beltanix.listener.LoginListener;
import dev.beltanix.manager.MessageManager;
import dev.beltanix.manager.PunishmentManager;
import dev.beltanix.manager.RankManager;

import java.io.File;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plug-in entry point.
 *
 * Writes the default files, creates the managers, registers the listeners and commands,
 * and saves all punishment data when the server stops.
 */
public final class BeltaNixPlugin extends JavaPlugin {

    private static BeltaNixPlugin instance;

    private MessageManager    messageManager;
    private RankManager       rankManager;
    private PunishmentManager punishmentManager;

    public static BeltaNixPlugin getInstance() { return instance; }

    public MessageManager getMessageManager() { return messageManager; }

    public RankManager getRankManager() { return rankManager; }

    public PunishmentManager getPunishmentManager() { return punishmentManager; }

    @Override
    public void onEnable() {
        instance = this;

        // ── Files ──────────────────────────────────────────────────────────
        // MessageManager only reads messages.yml; RankManager writes ranks.yml itself.
        saveDefaultConfig();
        if (!new File(getDataFolder(), "messages.yml").exists()) saveResource("messages.yml", false);

        // ── Managers ───────────────────────────────────────────────────────
        // In this order: PunishmentManager reads the message manager in its constructor.
        messageManager    = new MessageManager(this);
        rankManager       = new RankManager(this);
        punishmentManager = new PunishmentManager(this);

        // ── Listeners ──────────────────────────────────────────────────────
        GUIListener guiListener = new GUIListener(this);
        getServer().getPluginManager().registerEvents(guiListener, this);
        getServer().getPluginManager().registerEvents(new LoginListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatListener(this, guiListener), this);

        // ── Commands ───────────────────────────────────────────────────────
        PunishCommand punishCommand = new PunishCommand(this);
        punishCommand.setGuiListener(guiListener);
        register("punish", punishCommand);
        register("punishment", new PunishmentAdminCommand(this));
        register("tempban", new TempBanCommand(this));
        register("unmute", new UnmuteCommand(this));
        HistoryCommand historyCommand = new HistoryCommand(this, guiListener);
        register("history", historyCommand);
        register("stafflog", historyCommand);
        getCommand("xpunish").setExecutor(new BeltaNixCommand(this));

        // ── Tasks ──────────────────────────────────────────────────────────
        getServer().getScheduler().runTaskTimer(this, punishmentManager::checkAndNotifyExpiredMutes, 20L, 20L);
        punishmentManager.reportExpiredStrikes();
    }

    @Override
    public void onDisable() {
        if (punishmentManager != null) punishmentManager.saveData();
    }

    private <T extends CommandExecutor & TabCompleter> void register(String name, T handler) {
        PluginCommand command = getCommand(name);
        command.setExecutor(handler);
        command.setTabCompleter(handler);
    }
}
