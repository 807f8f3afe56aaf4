// Stand-in for the Bukkit API (none is served here): only what PrilaTec Connect calls. See README.md.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class PlayerDeathEvent {
    private final Player player;

    public PlayerDeathEvent(Player player) { this.player = player; }

    public Player getEntity() { return player; }
}
