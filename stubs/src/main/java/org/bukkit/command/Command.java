// Stand-in for the Bukkit API (none is served here): only what PrilaTec Connect calls. See README.md.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
