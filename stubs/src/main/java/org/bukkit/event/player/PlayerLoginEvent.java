// Stand-in for the Bukkit API: a player is logging in; the result says whether they may.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {

    public enum Result { ALLOWED, KICK_BANNED }

    private final Result result;

    public PlayerLoginEvent(Player player, Result result) {
        super(player);
        this.result = result;
    }

    public Result getResult() { return result; }
}
