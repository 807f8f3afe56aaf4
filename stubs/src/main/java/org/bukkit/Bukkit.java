// Stand-in for the Bukkit API (none is served here): only what PrilaTec Connect calls. See README.md.
package org.bukkit;

import java.util.Collection;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static void setServer(Server s) { server = s; }
    public static Server getServer() { return server; }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
    public static Server.Spigot spigot() { return server.spigot(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
    public static int getPort() { return server.getPort(); }
    public static Set<OfflinePlayer> getOperators() { return server.getOperators(); }
    public static boolean hasWhitelist() { return server.hasWhitelist(); }
}
