/*
 * Stand-in for a Minecraft server (none can be had here), see README.md. It is no game: it loads
 * each plug-in jar in plugins/ the way a server does (plugin.yml, main class in a class loader,
 * data folder plugins/NAME/, a logger, onEnable) and runs it. Players, worlds, deaths and items are
 * only console lines:
 *   join NAME [WORLD] | quit NAME | death VICTIM [KILLER] | as NAME LINE | op NAME | tab LINE |
 *   say TEXT | give PLAYER ITEM [N] | stop | a plug-in command, run as the console.
 * A single-thread executor is the main thread, with 50 ms ticks; async tasks run on a pool.
 * Output has its § colour codes stripped; messages to a player read "[to NAME] text".
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final long TICK_MS = 50;

    private final File folder;
    private final PrintStream out;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4);
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>(); // {listener, method}
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>(); // by lower-case name
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) { out.println(strip(message)); }
        public boolean hasPermission(String permission) { return true; }
        public String getName() { return "CONSOLE"; }
    };
    private volatile boolean stopped;

    /** A server run in folder, printing to out; it becomes the one Bukkit serves. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        StandInServer server = new StandInServer(new File("."), out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) for (File jar : jars) server.load(jar);
        out.println("Stand-in server ready. Type a command, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) server.line(line);
        if (!server.stopped) server.line("stop");
        System.exit(0);
    }

    /** Loads and enables the plug-in in a jar or a classes folder. */
    public void load(File source) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader());
            PluginDescriptionFile d;
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) throw new IllegalArgumentException("no plugin.yml");
            try (InputStream in = yml.openStream()) {
                d = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(d.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(this, d, new File(folder, "plugins/" + d.getName()), logger(d.getName()));
            plugins.add(plugin);
            plugin.getLogger().info("Enabling " + d.getName() + " v" + d.getVersion());
            sync(plugin::onEnable);
        } catch (Exception e) {
            out.println("[SEVERE] Could not load " + source + ": " + e);
        }
    }

    /** Runs one console line on the main thread and waits for it. */
    public void line(String line) {
        if (line.trim().isEmpty() || stopped) return;
        sync(() -> {
            if (!dispatchCommand(console, line)) out.println("Unknown command: " + line.trim());
        });
    }

    private void sync(Runnable r) {
        try {
            main.submit(r).get();
        } catch (Exception e) {
            out.println("[SEVERE] " + (e.getCause() != null ? e.getCause() : e));
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) { out.println("[" + r.getLevel() + "] [" + name + "] " + strip(r.getMessage())); }
            public void flush() {}
            public void close() {}
        });
        return logger;
    }

    private static String strip(String s) {
        return s.replaceAll("\u00a7.", "");
    }

    private StandInPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(name));
    }

    private void fire(Object event) {
        // Handlers run in the order they were registered and only for the event's exact class; the
        // priority in @EventHandler is ignored, unlike Bukkit, which calls them from LOWEST to
        // MONITOR.
        for (Object[] h : handlers) {
            Method m = (Method) h[1];
            if (m.getParameterTypes()[0] != event.getClass()) continue;
            try {
                m.invoke(h[0], event);
            } catch (Exception e) {
                out.println("[SEVERE] " + m + " failed: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }

    // ---- commands ----

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] w = line.trim().split("\\s+");
        String label = w[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(w, 1, w.length);
        Command command = command(label);
        if (command != null) {
            JavaPlugin plugin = plugin(command);
            // No permission named for the command in plugin.yml is checked, and the usage text is
            // printed as written; Bukkit refuses a sender without that permission and replaces
            // <command> in the usage with the label.
            if (!plugin.onCommand(sender, command, label, args)) {
                sender.sendMessage("Usage: " + plugin.getDescription().getCommands().get(command.getName()).get("usage"));
            }
            return true;
        }
        switch (label) {
            case "join": {
                StandInPlayer p = player(w[1]);
                p.world = w.length > 2 ? w[2] : "world";
                p.online = true;
                out.println(p.name + " joined in " + p.world);
                fire(new PlayerJoinEvent(p));
                return true;
            }
            case "quit": {
                StandInPlayer p = player(w[1]);
                fire(new PlayerQuitEvent(p));
                p.online = false;
                out.println(p.name + " left");
                return true;
            }
            case "death": {
                StandInPlayer p = player(w[1]);
                p.killer = w.length > 2 ? player(w[2]) : null;
                out.println(p.name + (p.killer != null ? " was slain by " + p.killer.name : " died"));
                fire(new PlayerDeathEvent(p));
                return true;
            }
            case "as": {
                String[] parts = line.trim().split("\\s+", 3);
                StandInPlayer p = player(parts[1]);
                if (!dispatchCommand(p, parts[2])) p.sendMessage("Unknown command.");
                return true;
            }
            case "op":
                player(w[1]).op = true;
                out.println(w[1] + " is now an operator");
                return true;
            case "tab": {
                String[] t = line.replaceFirst("^\\s*\\S+\\s+", "").split(" ", -1);
                Command c = command(t[0].toLowerCase(Locale.ROOT));
                List<String> options = c == null ? null
                        : plugin(c).onTabComplete(console, c, t[0], Arrays.copyOfRange(t, 1, t.length));
                // A null from onTabComplete prints an empty list here, whereas Bukkit falls back
                // to the matching names of online players.
                out.println(options == null ? "[]" : options.toString());
                return true;
            }
            case "say":
                broadcastMessage("[Server] " + line.trim().substring(3).trim());
                return true;
            case "give":
                out.println("Gave " + (w.length > 3 ? w[3] : "1") + " " + w[2] + " to " + w[1]);
                return true;
            case "stop":
                stop();
                return true;
            default:
                return false;
        }
    }

    /** The plug-in command with this name or alias, or null. */
    private Command command(String label) {
        for (JavaPlugin p : plugins) {
            for (Map.Entry<String, Map<String, Object>> c : p.getDescription().getCommands().entrySet()) {
                Object aliases = c.getValue() == null ? null : c.getValue().get("aliases");
                if (c.getKey().equalsIgnoreCase(label) || (aliases instanceof List && ((List<?>) aliases).contains(label))) {
                    return new Command(c.getKey()) {};
                }
            }
        }
        return null;
    }

    private JavaPlugin plugin(Command command) {
        for (JavaPlugin p : plugins) if (p.getDescription().getCommands().containsKey(command.getName())) return p;
        return null;
    }

    private void stop() {
        // Plug-ins are disabled in load order, whereas Bukkit disables them in reverse order.
        for (JavaPlugin p : plugins) {
            p.getLogger().info("Disabling " + p.getName());
            p.onDisable();
        }
        stopped = true;
        async.shutdownNow();
        main.shutdown();
        out.println("Stopped.");
    }

    // ---- Server ----

    public PluginManager getPluginManager() { return this; }
    public BukkitScheduler getScheduler() { return this; }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).collect(Collectors.toList());
    }

    public Player getPlayerExact(String name) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.online ? p : null;
    }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public int broadcastMessage(String message) {
        Collection<? extends Player> online = getOnlinePlayers();
        for (Player p : online) p.sendMessage(message);
        console.sendMessage(message);
        return online.size();
    }

    public Spigot spigot() {
        return new Spigot() {
            public YamlConfiguration getConfig() {
                YamlConfiguration c = new YamlConfiguration();
                File f = new File(folder, "spigot.yml");
                try {
                    if (f.exists()) c.load(f);
                } catch (Exception e) {
                    out.println("[SEVERE] Could not read spigot.yml: " + e);
                }
                return c;
            }
        };
    }

    public String getName() { return "StandInServer"; }
    public String getVersion() { return "1.0 (stand-in)"; }
    /**
     * These three are fixed, whereas Bukkit takes online mode, port and whitelist from
     * server.properties.
     */
    public boolean getOnlineMode() { return false; }
    public int getPort() { return 25565; }
    public boolean hasWhitelist() { return false; }

    public Set<OfflinePlayer> getOperators() {
        return players.values().stream().filter(p -> p.op).collect(Collectors.toCollection(HashSet::new));
    }

    // ---- PluginManager ----

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are scanned; Bukkit also takes the class's
        // own non-public handler methods.
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) handlers.add(new Object[] {listener, m});
        }
    }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    // ---- BukkitScheduler ----

    private BukkitTask schedule(ScheduledExecutorService on, Runnable task, long delay, long period) {
        Runnable safe = () -> {
            try {
                task.run();
            } catch (Throwable e) {
                out.println("[SEVERE] A task failed: " + e);
            }
        };
        try {
            if (period < 0) on.schedule(safe, delay * TICK_MS, TimeUnit.MILLISECONDS);
            else on.scheduleWithFixedDelay(safe, delay * TICK_MS, period * TICK_MS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException stopping) {
            // The server is stopping: like a disabled plug-in's, the task never runs.
        }
        return new BukkitTask() {};
    }

    /**
     * The plugin argument is ignored, so a task belongs to no plug-in; Bukkit cancels a plug-in's
     * tasks when it is disabled and refuses new tasks from a disabled one.
     */
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(main, task, 0, -1); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(async, task, 0, -1); }
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(async, task, delay, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(main, task, delay, period); }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(async, task, delay, period);
    }

    /** A player: online after join, in one world, with every permission once op'd. */
    private final class StandInPlayer implements Player {
        final String name;
        final UUID uuid;
        volatile String world = "world";
        volatile boolean online, op;
        volatile StandInPlayer killer;

        StandInPlayer(String name) {
            this.name = name;
            // The UUID an offline-mode server gives this name.
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        public void sendMessage(String message) { out.println("[to " + name + "] " + strip(message).replace("\n", "\n[to " + name + "] ")); }
        /**
         * A non-op has no permission at all here, whereas Bukkit honours each permission's default
         * from plugin.yml, so one with default true is held by every player.
         */
        public boolean hasPermission(String permission) { return op; }
        public String getName() { return name; }
        public UUID getUniqueId() { return uuid; }
        public World getWorld() { String w = world; return () -> w; }
        public Player getKiller() { return killer; }
    }
}
