package dev.beltanix.listener;

import dev.beltanix.BeltaNixPlugin;
import dev.beltanix.gui.GUISession;
import dev.beltanix.manager.MessageManager;
import dev.beltanix.manager.PunishmentManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Takes a staff member's typed custom reason, and blocks muted players' chat.
 */
public final class ChatListener implements Listener {

    private final BeltaNixPlugin    plugin;
    private final GUIListener       guiListener;
    private final PunishmentManager punishments;
    private final MessageManager    messages;

    public ChatListener(BeltaNixPlugin plugin, GUIListener guiListener) {
        this.plugin      = plugin;
        this.guiListener = guiListener;
        this.punishments = plugin.getPunishmentManager();
        this.messages    = plugin.getMessageManager();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // A staff member waiting to type a custom reason: the line is the reason, not chat.
        GUISession pending = guiListener.getPendingCustomReason(player.getUniqueId());
        if (pending != null) {
            event.setCancelled(true);
            String input = event.getMessage();
            // Chat arrives off the main thread; the confirm menu must open on it.
            Bukkit.getScheduler().runTask(plugin,
                    () -> guiListener.applyCustomReason(player, pending, input));
            return;
        }

        if (punishments.isMuted(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(messages.get("prefix") + "§cYou are currently muted. §7Time remaining: §e"
                    + punishments.getMuteTimeRemaining(player.getUniqueId()));
        }
    }
}
