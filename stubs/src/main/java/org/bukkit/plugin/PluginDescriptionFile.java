// Stand-in for the Bukkit API (none is served here): only what PrilaTec Connect calls. See README.md.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A plug-in's plugin.yml. */
public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        yaml = new Yaml().load(in);
    }

    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object c = yaml.get("commands");
        return c instanceof Map ? (Map<String, Map<String, Object>>) c : Collections.emptyMap();
    }
}
