// Stand-in for the Bukkit API (none is served here): only what PrilaTec Connect calls. See README.md.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Each public @EventHandler method of the listener gets the events of its one parameter's class. */
    void registerEvents(Listener listener, Plugin plugin);
    Plugin[] getPlugins();
}
