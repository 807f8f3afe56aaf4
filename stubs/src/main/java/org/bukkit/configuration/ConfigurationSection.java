// Stand-in for the Bukkit API (none is served here): only what PrilaTec Connect calls. See README.md.
package org.bukkit.configuration;

/** Values by dotted path, such as "store.delivery". */
public interface ConfigurationSection {
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path, int def);
    boolean getBoolean(String path, boolean def);
    ConfigurationSection getConfigurationSection(String path);
    void set(String path, Object value);
}
