// Stand-in for the Bukkit API (none is served here): only what PrilaTec Connect calls. See README.md.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration implements ConfigurationSection {
    /** Nested maps, as YAML reads them. */
    protected Map<Object, Object> values = new LinkedHashMap<>();

    private Object get(String path) {
        Object o = values;
        for (String part : path.split("\\.")) {
            if (!(o instanceof Map)) return null;
            o = ((Map<?, ?>) o).get(part);
        }
        return o;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object o = get(path);
        return o == null || o instanceof Map ? def : String.valueOf(o);
    }

    public int getInt(String path, int def) {
        Object o = get(path);
        return o instanceof Number ? ((Number) o).intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object o = get(path);
        return o instanceof Boolean ? (Boolean) o : def;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object o = get(path);
        if (!(o instanceof Map)) return null;
        YamlConfiguration section = new YamlConfiguration();
        section.values = (Map<Object, Object>) o;
        return section;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<Object, Object> m = values;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = m.get(parts[i]);
            if (!(next instanceof Map)) m.put(parts[i], next = new LinkedHashMap<>());
            m = (Map<Object, Object>) next;
        }
        m.put(parts[parts.length - 1], value);
    }
}
