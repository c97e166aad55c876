/*
 * Reminds a joining player of an active mute: on join it asks PunishmentManager whether they are
 * muted and, if so, sends them the remaining time shortly afterwards.
 */
package dev.beltanix.listener;

import dev.beltanix.BeltaNixPlugin;
import dev.beltanix.manager.MessageManager;
import dev.beltanix.manager.PunishmentManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;

/**
 * Reminds muted players of their mute when they join.
 */
public final class LoginListener implements Listener {

    private final PunishmentManager punishments;
    private final MessageManager    messages;

    public LoginListener(BeltaNixPlugin plugin) {
        this.punishments = plugin.getPunishmentManager();
        this.messages    = plugin.getMessageManager();
    }

    /**
     * Leaves banned logins to the server's own ban handling.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerLogin(PlayerLoginEvent event) {
        if (event.getResult() == PlayerLoginEvent.Result.KICK_BANNED) {
        }
    }

    /**
     * Warn muted players when they join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Players who are not muted get no message.
        if (!punishments.isMuted(event.getPlayer().getUniqueId())) return;
        
        // The remaining time is worked out at join, so the message shows the time as of joining,
        // not as of delivery two ticks later.
        String timeLeft = punishments.getMuteTimeRemaining(event.getPlayer().getUniqueId());

        // Sent 2 ticks after joining
        event.getPlayer().getServer().getScheduler().runTaskLater(
                BeltaNixPlugin.getInstance(),
                () -> event.getPlayer().sendMessage(
                        "§8[§cxPunish§8] §cYou are currently muted. §7Time remaining: §e" + timeLeft),
                2L);
    }
}
