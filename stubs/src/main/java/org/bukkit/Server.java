// Stand-in for the Bukkit API (none is served here): only what PrilaTec Connect calls. See README.md.
package org.bukkit;

import java.util.Collection;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    boolean dispatchCommand(CommandSender sender, String line);
    ConsoleCommandSender getConsoleSender();
    int broadcastMessage(String message);
    Spigot spigot();
    String getName();
    String getVersion();
    boolean getOnlineMode();
    int getPort();
    Set<OfflinePlayer> getOperators();
    boolean hasWhitelist();

    /** The server's spigot.yml; a server hands out its own subclass. */
    abstract class Spigot {
        public abstract YamlConfiguration getConfig();
    }
}
