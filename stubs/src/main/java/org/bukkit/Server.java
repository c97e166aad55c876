// Stand-in for the Bukkit API: the server a plug-in runs in (implemented by standin.StandInServer).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    BanList getBanList(BanList.Type type);

    void broadcastMessage(String message);

    Collection<? extends Player> getOnlinePlayers();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    OfflinePlayer getOfflinePlayer(String name);

    Player getPlayer(UUID uuid);

    Player getPlayerExact(String name);

    String getBukkitVersion();
}
