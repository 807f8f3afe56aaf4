// Stand-in for the Bukkit API (none is served here): only what PrilaTec Connect calls. See README.md.
package org.bukkit;

public interface OfflinePlayer {
}
