// Stand-in for the Bukkit API (none is served here): only what PrilaTec Connect calls. See README.md.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent {
    private final Player player;

    public PlayerJoinEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
