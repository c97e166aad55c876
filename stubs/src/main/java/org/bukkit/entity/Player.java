// Stand-in for the Bukkit API: an online player (implemented by standin.StandInPlayer).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;

public interface Player extends HumanEntity, OfflinePlayer {

    String getDisplayName();

    void kickPlayer(String message);

    Server getServer();
}
