// Stand-in for the Bukkit API (none is served here): only what PrilaTec Connect calls. See README.md.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private YamlConfiguration config;

    /** Called once by the server that loads the plug-in, before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    private File configFile() { return new File(dataFolder, "config.yml"); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Only the data folder's config.yml is read, whereas Bukkit also sets the jar's config.yml
        // as defaults, so there a key missing from the file still has a value.
        YamlConfiguration c = new YamlConfiguration();
        try {
            if (configFile().exists()) c.load(configFile());
        } catch (Exception e) {
            logger.severe("Could not read config.yml: " + e);
        }
        config = c;
    }

    public void saveConfig() {
        try {
            dataFolder.mkdirs();
            ((YamlConfiguration) getConfig()).save(configFile());
        } catch (Exception e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    /** Copies config.yml out of the plug-in's jar, unless the data folder has one already. */
    public void saveDefaultConfig() {
        if (configFile().exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // Without config.yml in the jar this returns quietly, whereas Bukkit throws
            // IllegalArgumentException.
            if (in == null) return;
            dataFolder.mkdirs();
            Files.copy(in, configFile().toPath());
        } catch (Exception e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public PluginDescriptionFile getDescription() { return description; }
    public Server getServer() { return server; }
    public String getName() { return description.getName(); }

    public void onEnable() {}
    public void onDisable() {}

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }
}
