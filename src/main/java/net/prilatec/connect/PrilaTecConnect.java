/*
 * Turns server events into small JSON records, keeps them in a bounded in-memory queue and posts
 * them in batches to a remote rating API on an asynchronous timer, while also handling the player
 * and admin commands. Joins, deaths or kills, playtime checkpoints and matches reported by other
 * plugins all go through enqueue, and flush drains that queue at most 500 records per request.
 * sessionStart links the join, quit, checkpoint and disable paths so that each stretch of playtime
 * is counted once. All HTTP runs off the main thread through call or getBytes, and results reach
 * players through tell, which hops back to the main thread.
 */
package net.prilatec.connect;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Connects the server to PrilaTec: reports joins, kills, deaths, playtime and
 * matches, and handles the link, stats, store, tournament and setup commands.
 */
public final class PrilaTecConnect extends JavaPlugin implements Listener {

    /**
     * Names are spliced into JSON strings without escaping, so this check (3 to 16 letters, digits
     * or underscores) is what keeps quotes and backslashes out of every record that carries a
     * name.
     */
    private static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
    /**
     * Mode ids are lower case and 1 to 24 characters long; cleanMode replaces anything else with
     * "pvp".
     */
    private static final Pattern MODE = Pattern.compile("^[a-z0-9_-]{1,24}$");
    /**
     * Once this many records are waiting, enqueue drops the oldest one for each new one.
     */
    private static final int MAX_QUEUE = 5000;
    private static final int BATCH = 500;

    /**
     * queued mirrors the queue's length, because ConcurrentLinkedQueue.size() walks the whole
     * queue; the cap check and the status screen both read the counter instead.
     */
    private final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger queued = new AtomicInteger();
    /**
     * The async timer and onDisable both call flush, and this flag lets only one of them send at a
     * time.
     */
    private final AtomicBoolean sending = new AtomicBoolean();
    /**
     * Holds the millisecond time at which each player's current, not yet reported playtime
     * interval began.
     */
    private final Map<UUID, Long> sessionStart = new ConcurrentHashMap<>();
    /**
     * Both values are written by the flush thread and read by the status command on the main
     * thread, hence volatile.
     */
    private volatile String lastError = null;
    private volatile long lastSent = 0;

    /**
     * Static so other plugins can call reportMatch without a reference; it is null before enable
     * and after disable, and reportMatch then does nothing.
     */
    private static PrilaTecConnect instance;
    private StoreModule store;
    private TournamentModule tournament;

    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);

        // send-every is in seconds with a floor of 10, turned into ticks at 20 per second: the
        // default 30 gives 600 ticks, and 5 is raised to 10, giving 200 ticks.
        long sendTicks = Math.max(10, getConfig().getInt("send-every", 30)) * 20L;
        // Runs asynchronously so the blocking HTTP requests in flush never stall the server tick.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::flush, sendTicks, sendTicks);
        // Playtime checkpoint every 5 minutes; players already online start a session now
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Runs on the main thread because modeOf reads the player's world; with end=false each
            // player's interval is reported and a new one starts at once.
            for (Player p : Bukkit.getOnlinePlayers()) addPlaytime(p, false);
        }, 20L * 300, 20L * 300);
        // Without this, the first checkpoint would find no start time for these players and their
        // first interval would go unreported.
        for (Player p : Bukkit.getOnlinePlayers()) sessionStart.put(p.getUniqueId(), System.currentTimeMillis());

        store = new StoreModule(this);
        tournament = new TournamentModule(this);
        store.start();

        // With no key, hello is skipped and enqueue discards every record, so nothing is collected
        // until a key is set.
        if (key().isEmpty()) {
            getLogger().warning("No PrilaTec key yet. Get one from your server's Plugin page on ratings-hub.example and run /prilatec key <key>.");
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(this, this::hello);
        }
    }

    public void onDisable() {
        // Closing every open session first puts those final play records in the queue before the
        // synchronous flush below; if an async flush already holds the sending flag, that flush
        // call returns at once.
        for (Player p : Bukkit.getOnlinePlayers()) addPlaytime(p, true);
        flush();
        // Clearing the instance makes later reportMatch calls no-ops.
        instance = null;
    }

    /** Other plugins call this to log a match (e.g. from a minigame plugin). */
    public static void reportMatch(String mode, Collection<String> winners, Collection<String> losers) {
        // Reads the static field once, so the null check and the enqueue use the same instance.
        PrilaTecConnect self = instance;
        if (self == null) return;
        // names drops invalid entries, and a match is only sent when both sides still have
        // someone: winners ["Steve", "x"] become "\"Steve\"", but losers ["a b"] become "", so
        // nothing is queued.
        String w = names(winners), l = names(losers);
        if (w.isEmpty() || l.isEmpty()) return;
        // An unusable mode becomes "pvp": null, or "Bed Wars" (which contains a space), both end
        // up as "pvp".
        self.enqueue("{\"t\":\"match\",\"mode\":\"" + self.cleanMode(mode)
                + "\",\"winners\":[" + w + "],\"losers\":[" + l + "]}");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // A start time is stored for every player, even one whose name fails NAME; addPlaytime
        // later skips the play records for such names.
        sessionStart.put(p.getUniqueId(), System.currentTimeMillis());
        if (NAME.matcher(p.getName()).matches()) {
            enqueue("{\"t\":\"join\",\"name\":\"" + p.getName() + "\",\"uuid\":\"" + p.getUniqueId() + "\"}");
        }
        // Events are registered before the store module is created in onEnable, hence the null
        // check.
        if (store != null) store.onJoin(p);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        // Ends the session and reports the time since the last checkpoint or join.
        addPlaytime(e.getPlayer(), true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        Player victim = e.getEntity();
        String mode = modeOf(victim);
        // A null mode means the victim's world is configured as "none", so the death is not rated
        // at all.
        if (mode == null || !NAME.matcher(victim.getName()).matches()) return;
        Player killer = victim.getKiller();
        // getKiller is null when no player caused the death; a self-kill, or a killer whose name
        // fails NAME, is sent as a plain death instead.
        if (killer != null && !killer.getUniqueId().equals(victim.getUniqueId())
                && NAME.matcher(killer.getName()).matches()) {
            enqueue("{\"t\":\"kill\",\"mode\":\"" + mode + "\",\"killer\":\"" + killer.getName() + "\",\"victim\":\"" + victim.getName() + "\"}");
        } else {
            enqueue("{\"t\":\"death\",\"mode\":\"" + mode + "\",\"name\":\"" + victim.getName() + "\"}");
        }
    }

    // ---- playtime ----

    /** Add this player's session seconds for their mode world. end=true closes the session. */
    private void addPlaytime(Player p, boolean end) {
        // With end=true the start is removed. Otherwise put stores now and returns the previous
        // start, so the old interval is closed and the next one begun in one step. For example, a
        // start at 10:00:00 and a checkpoint at 10:05:00 gives began = 10:00:00, which becomes 300
        // seconds.
        Long began = end ? sessionStart.remove(p.getUniqueId()) : sessionStart.put(p.getUniqueId(), System.currentTimeMillis());
        // No start means no open session, for example a quit after onDisable already closed it.
        // With playtime turned off, start times are still rolled forward but nothing is sent.
        if (began == null || !getConfig().getBoolean("playtime", true)) return;
        String mode = modeOf(p);
        // Each record is capped at an hour: 7,200,000 ms becomes 7200 s and is cut to 3600.
        long seconds = Math.min(3600, (System.currentTimeMillis() - began) / 1000);
        // Intervals shorter than one second are dropped.
        if (mode == null || seconds < 1 || !NAME.matcher(p.getName()).matches()) return;
        enqueue("{\"t\":\"play\",\"mode\":\"" + mode + "\",\"name\":\"" + p.getName() + "\",\"seconds\":" + seconds + "}");
    }

    // ---- modes ----

    /** Which rating mode, if any, this player's world is. Null means unrated. */
    private String modeOf(Player p) {
        // The worlds section maps a world name to a mode; unmapped worlds use the top-level mode,
        // which defaults to "pvp".
        ConfigurationSection worlds = getConfig().getConfigurationSection("worlds");
        String mode = worlds != null ? worlds.getString(p.getWorld().getName()) : null;
        if (mode == null) mode = getConfig().getString("mode", "pvp");
        mode = mode.toLowerCase(Locale.ROOT);
        // "none" is matched after lower-casing, so "None" or "NONE" in either setting also turns
        // rating off for that world.
        return mode.equals("none") ? null : cleanMode(mode);
    }

    private String cleanMode(String mode) {
        // Trims and lower-cases first, so " Duels " becomes "duels"; null and anything failing
        // MODE become "pvp".
        mode = mode == null ? "" : mode.toLowerCase(Locale.ROOT).trim();
        return MODE.matcher(mode).matches() ? mode : "pvp";
    }

    /**
     * Builds a comma-separated list of quoted names, ready to go inside a JSON array; a null
     * collection, or one with no valid names, gives "".
     */
    private static String names(Collection<String> raw) {
        StringBuilder b = new StringBuilder();
        if (raw == null) return "";
        for (String s : raw) {
            if (s == null || !NAME.matcher(s).matches()) continue;
            b.append(b.length() > 0 ? "," : "").append('"').append(s).append('"');
        }
        return b.toString();
    }

    // ---- sending ----

    private void enqueue(String json) {
        // Without a key, records are discarded rather than held for later.
        if (key().isEmpty()) return;
        // When the queue is full, the oldest record is removed to make room, so the newest events
        // are the ones kept.
        if (queued.get() >= MAX_QUEUE) { queue.poll(); queued.decrementAndGet(); }
        queue.add(json);
        queued.incrementAndGet();
    }

    private void flush() {
        // Cheap exits before taking the flag, so an idle timer tick costs nothing.
        if (key().isEmpty() || queue.isEmpty()) return;
        if (!sending.compareAndSet(false, true)) return;
        try {
            while (!queue.isEmpty()) {
                ArrayList<String> batch = new ArrayList<>();
                String s;
                // Takes up to BATCH records per request: 1200 waiting records go out as three
                // POSTs of 500, 500 and 200, one after another in this loop.
                while (batch.size() < BATCH && (s = queue.poll()) != null) { batch.add(s); queued.decrementAndGet(); }
                Resp resp = call("POST", "/events", "{\"events\":[" + String.join(",", batch) + "]}");
                // On success the error message is cleared and the next batch is sent.
                if (resp.code == 200) { lastSent = System.currentTimeMillis(); lastError = null; continue; }
                // On 401 this batch is not put back and sending stops; records still in the queue
                // stay there for the next run.
                if (resp.code == 401) { lastError = "The key is not valid. Make a new one on PrilaTec."; return; }
                // On 400 this batch is dropped and the rest keep going, so one refused batch does
                // not block the others.
                if (resp.code == 400) { lastError = "PrilaTec refused a batch (" + resp.code + ")."; continue; }
                // Any other answer, including code 0 for a failed connection, appends the batch to
                // the tail of the queue and stops until the next timer run; re-queued records then
                // come after any that arrived in the meantime.
                for (String unsent : batch) { queue.add(unsent); queued.incrementAndGet(); }
                lastError = resp.code == 0 ? "Can't reach PrilaTec: " + resp.body : "PrilaTec answered " + resp.code + ".";
                return;
            }
        } finally { sending.set(false); }
    }

    /** What this server is, shown on your Diagnostics page on PrilaTec. */
    String factsJson() {
        // Reports the server's platform, online mode, proxy setting, port, operator count,
        // whitelist and up to 150 plugin names; sendFacts builds it on the main thread and posts
        // it asynchronously.
        boolean bungee = false;
        // Throwable is caught so a server where this call fails, even with an Error rather than an
        // Exception, just reports bungee as false.
        try { bungee = Bukkit.spigot().getConfig().getBoolean("settings.bungeecord", false); } catch (Throwable ignored) {}
        StringBuilder plugins = new StringBuilder();
        int n = 0;
        for (Plugin pl : Bukkit.getPluginManager().getPlugins()) {
            if (n++ >= 150) break;
            if (plugins.length() > 0) plugins.append(',');
            plugins.append(Json.quote(pl.getName()));
        }
        return "{\"software\":" + Json.quote(Bukkit.getName() + " " + Bukkit.getVersion())
            + ",\"online_mode\":" + Bukkit.getOnlineMode()
            + ",\"bungee\":" + bungee
            + ",\"port\":" + Bukkit.getPort()
            + ",\"ops\":" + Bukkit.getOperators().size()
            + ",\"whitelist\":" + Bukkit.hasWhitelist()
            + ",\"plugin_version\":" + Json.quote(getDescription().getVersion())
            + ",\"plugins\":[" + plugins + "]}";
    }

    /**
     * Builds the facts on the main thread, then posts them on an async thread; the response is not
     * used.
     */
    void sendFacts() {
        Bukkit.getScheduler().runTask(this, () -> {
            final String body = factsJson();
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> call("POST", "/facts", body));
        });
    }

    /**
     * Called asynchronously at enable. Each field of the reply is pulled out with the field regex,
     * and the store state is handed to the store module.
     */
    private void hello() {
        Resp resp = call("GET", "/hello", null);
        if (resp.code == 200) {
            getLogger().info("Connected to PrilaTec as " + field(resp.body, "name") + ".");
            sendFacts(); // Diagnostics data for your server's page
            String latest = field(resp.body, "latest");
            if (latest != null && !latest.equals(getDescription().getVersion()))
                getLogger().info("A newer PrilaTecConnect (" + latest + ") is on your server's Plugin page.");
            // A plain substring test, so it only matches this exact spelling with no spaces.
            if (resp.body.contains("\"stats\":false"))
                getLogger().warning("PrilaTec staff have stopped stats from this server counting.");
            String storeState = field(resp.body, "store");
            if (store != null) store.setState(storeState);
            if ("linked".equals(storeState)) {
                getLogger().info("Store delivery is on: paid orders are delivered automatically.");
            } else if ("not_linked".equals(storeState)) {
                getLogger().info("This server has an PrilaTec store. To deliver its orders, open Store > "
                    + "Server plugin on PrilaTec and press \"Use the plugin for this store\".");
            }
        } else {
            getLogger().warning("PrilaTec: " + (resp.code == 401 ? "the key is not valid."
                : resp.code == 0 ? "can't connect (" + resp.body + ")." : "answered " + resp.code + "."));
        }
    }

    // ---- HTTP ----

    String key() { return getConfig().getString("key", "").trim(); }

    /**
     * Code 0 means no HTTP status was received because the request threw; the body then holds the
     * exception's class name and message.
     */
    static final class Resp {
        final int code; final String body;
        Resp(int c, String b) { code = c; body = b; }
    }

    // ---- plugin setup ----

    // One file entry of the setup plan: file name, display name, url, sha256, size
    private static final Pattern PLAN_FILE = Pattern.compile("\\{\"file\":\"([A-Za-z0-9._-]+\\.jar)\",\"name\":\"((?:[^\"\\\\]|\\\\.)*)\",\"url\":\"(?:[^\"\\\\]|\\\\.)*\",\"sha256\":\"([a-f0-9]{64})\",\"size\":(\\d+)\\}");

    /**
     * Each file entry in the plan must match PLAN_FILE exactly, with keys in that order and no
     * whitespace. The file name may only use letters, digits, dot, underscore and hyphen and must
     * end in .jar. The url is matched but not captured, because files are fetched by their hash.
     */
    private void runSetup(CommandSender sender, String[] args) {
        if (key().isEmpty()) {
            sender.sendMessage(ChatColor.RED + "Set your PrilaTec key first: /prilatec key <key>");
            return;
        }
        // Defaults to 1.12 with the Via plugins. Arguments after the first are scanned, the last
        // version word wins and unknown words are ignored, so "setup 1.8 novia" gives version 1.8
        // with via off.
        String version = "1.12";
        boolean via = true;
        for (int i = 1; i < args.length; i++) {
            String a = args[i].toLowerCase(Locale.ROOT);
            if (a.equals("1.8") || a.equals("1.12") || a.equals("newer")) version = a;
            else if (a.equals("novia")) via = false;        // skip the Via plugins
        }
        final String chosen = version;
        final boolean withVia = via;
        sender.sendMessage(ChatColor.GRAY + "Asking PrilaTec what to install (" + chosen
            + (via ? ", with Via plugins" : ", no Via plugins") + ")...");

        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            Resp plan = call("GET", "/setup?version=" + chosen + "&via=" + (withVia ? "1" : "0"), null);
            if (plan.code != 200) {
                String reason = field(plan.body, "message");
                tell(sender, ChatColor.RED + (reason != null ? reason : "PrilaTec answered " + plan.code + "."));
                return;
            }
            // The job id is used to post the result back; if the plan has none, "0" is used.
            Matcher jm = Pattern.compile("\"job\":(\\d+)").matcher(plan.body);
            String job = jm.find() ? jm.group(1) : "0";
            // The parent of this plugin's data folder is the folder the jars are written into.
            java.io.File dest = getDataFolder().getParentFile(); // the real plugins/ dir
            List<String> report = new ArrayList<>();
            boolean allOk = true;
            Matcher fm = PLAN_FILE.matcher(plan.body);
            while (fm.find()) {
                String file = fm.group(1), name = fm.group(2), sha = fm.group(3);
                try {
                    // The file is fetched by its hash, and its digest is then checked against that
                    // same hash before anything is written.
                    byte[] bytes = getBytes("/setup/file/" + sha);
                    String got = hex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
                    if (!got.equals(sha)) throw new IllegalStateException("fingerprint did not match");
                    java.io.File target = new java.io.File(dest, file);
                    // The bytes go to a .download file first and are then moved over the target,
                    // so an existing jar is replaced only by a completely written file.
                    java.io.File staging = new java.io.File(dest, file + ".download");
                    java.nio.file.Files.write(staging.toPath(), bytes);
                    java.nio.file.Files.move(staging.toPath(), target.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    report.add("Installed " + name + " -> plugins/" + file);
                    tell(sender, ChatColor.GREEN + "Installed " + name);
                } catch (Exception e) {
                    allOk = false;
                    report.add("Failed " + name + ": " + e.getMessage());
                    tell(sender, ChatColor.RED + "Failed " + name + ": " + e.getMessage());
                }
            }
            // A plan with no matching file entries counts as a failure.
            if (report.isEmpty()) { report.add("No files in the plan."); allOk = false; }
            StringBuilder rb = new StringBuilder("{\"ok\":" + allOk + ",\"lines\":[");
            for (int i = 0; i < report.size(); i++)
                rb.append(i > 0 ? "," : "").append('"').append(report.get(i).replace("\\", "\\\\").replace("\"", "'")).append('"');
            call("POST", "/setup/" + job + "/result", rb.append("]}").toString());
            tell(sender, allOk
                ? ChatColor.GOLD + "Done. Restart the server to load the Eaglercraft plugins."
                : ChatColor.RED + "Some files failed. Nothing half-written was left behind; run it again.");
        });
    }

    /** Download a file from the plugin API, capped in size. */
    private byte[] getBytes(String apiPath) throws java.io.IOException {
        String base = getConfig().getString("api", "https://ratings-hub.example/api/v1/plugin");
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
            new java.net.URL(base.replaceAll("/+$", "") + apiPath).openConnection();
        try {
            c.setConnectTimeout(10000);
            // Downloads get a 60-second read timeout, longer than the 15 seconds call uses.
            c.setReadTimeout(60000);
            c.setRequestProperty("Authorization", "Bearer " + key());
            c.setRequestProperty("User-Agent", "PrilaTecConnect/" + getDescription().getVersion());
            if (c.getResponseCode() != 200) throw new java.io.IOException("download answered " + c.getResponseCode());
            try (java.io.InputStream in = c.getInputStream()) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                long total = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    // The limit is 40 MiB (41,943,040 bytes); crossing it throws, so a partial
                    // file is never returned.
                    if ((total += n) > 40L * 1024 * 1024) throw new java.io.IOException("file too large");
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } finally { c.disconnect(); }
    }

    /**
     * Two lower-case hex digits per byte, which matches the [a-f0-9]{64} hash form in the plan.
     */
    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** Send a chat line back to the sender from an async thread. */
    void tell(CommandSender sender, String message) {
        // Chat messages are sent on the main thread, so async tasks pass their replies through
        // here.
        Bukkit.getScheduler().runTask(this, () -> sender.sendMessage(message));
    }

    /**
     * Never throws: any exception, including a bad URL or a timeout, becomes Resp(0, "ClassName:
     * message"), which callers treat as "can't reach".
     */
    Resp call(String method, String path, String body) {
        java.net.HttpURLConnection c = null;
        try {
            String base = getConfig().getString("api", "https://ratings-hub.example/api/v1/plugin");
            c = (java.net.HttpURLConnection) new java.net.URL(base.replaceAll("/+$", "") + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Authorization", "Bearer " + key());
            c.setRequestProperty("X-Plugin-Version", getDescription().getVersion());
            c.setRequestProperty("User-Agent", "PrilaTecConnect/" + getDescription().getVersion());
            c.setRequestProperty("Accept", "application/json");
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (java.io.OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // For 400 and above the error stream carries the server's message body; it may be
            // null, which gives an empty body.
            InputStream src = code >= 400 ? c.getErrorStream() : c.getInputStream();
            return new Resp(code, src == null ? "" : read(src));
        } catch (Exception e) {
            return new Resp(0, e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : ""));
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String read(InputStream src) throws java.io.IOException {
        try (InputStream in = src) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n, total = 0;
            // Stops at about a megabyte, and the chunk that crosses the limit is not kept: with
            // 4096-byte reads the total first reaches 1,000,000 at the 245th chunk, so 244 chunks,
            // 999,424 bytes, are returned.
            while ((n = in.read(buf)) > 0) { total += n; if (total >= 1_000_000) break; out.write(buf, 0, n); }
            return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static String field(String json, String name) {
        // Finds the first string value for this key anywhere in the body, nested or not, and
        // undoes only the \", \/ and \\ escapes; numbers, booleans and null values give null.
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\") : null;
    }

    // ---- commands ----

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Commands are dispatched by the command's own name rather than the typed label, so
        // aliases take the same route.
        final String c = cmd.getName().toLowerCase(Locale.ROOT);

        if (c.equals("link")) {
            if (!(sender instanceof Player)) { sender.sendMessage("Only players can link."); return true; }
            if (args.length != 1) {
                sender.sendMessage(ChatColor.GOLD + "Get a code at ratings-hub.example/account/minecraft, then type /link CODE");
                return true;
            }
            if (key().isEmpty()) { sender.sendMessage(ChatColor.RED + "This server hasn't set up PrilaTec yet."); return true; }
            Player p = (Player) sender;
            // Strips everything but letters and digits, so "ab-12 34" is sent as "ab1234" and the
            // code cannot break the JSON string.
            String code = args[0].replaceAll("[^A-Za-z0-9]", "");
            String body = "{\"code\":\"" + code + "\",\"name\":\"" + p.getName() + "\",\"uuid\":\"" + p.getUniqueId() + "\"}";
            sender.sendMessage(ChatColor.GRAY + "Linking...");
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                Resp resp = call("POST", "/link", body);
                String msg = field(resp.body, "message");
                tell(sender, (resp.code == 200 ? ChatColor.GREEN : ChatColor.RED)
                    + (msg != null ? msg : resp.code == 0 ? "Can't reach PrilaTec right now. Try again soon." : "That didn't work (" + resp.code + ")."));
            });
            return true;
        }

        if (c.equals("stats")) {
            String target = args.length > 0 ? args[0] : sender.getName();
            // The name is checked before it is used in the request path.
            if (!NAME.matcher(target).matches()) { sender.sendMessage(ChatColor.RED + "Not a player name."); return true; }
            if (key().isEmpty()) { sender.sendMessage(ChatColor.RED + "This server hasn't set up PrilaTec yet."); return true; }
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                Resp resp = call("GET", "/player/" + target, null);
                // Any non-200 answer, including a failed connection (code 0), is shown as "no
                // ratings yet".
                if (resp.code != 200) { tell(sender, ChatColor.GRAY + target + " has no Eagler Ratings yet."); return; }
                StringBuilder out = new StringBuilder(ChatColor.GOLD + "Eagler Ratings: " + ChatColor.WHITE + field(resp.body, "name"));
                // The totals line appears only if kills, deaths and wins sit next to each other in
                // exactly this order.
                Matcher ov = Pattern.compile("\"kills\":(\\d+),\"deaths\":(\\d+),\"wins\":(\\d+)").matcher(resp.body);
                if (ov.find()) out.append(ChatColor.GRAY).append("\n").append(ov.group(1)).append(" kills, ")
                    .append(ov.group(2)).append(" deaths, ").append(ov.group(3)).append(" wins");
                // One line per mode entry; a null rank is shown as unranked and a number as
                // "#rank".
                Matcher rm = Pattern.compile("\\{\"mode\":\"([a-z0-9_-]+)\",\"rating\":(\\d+),\"rank\":(\\d+|null)\\}").matcher(resp.body);
                while (rm.find()) {
                    out.append("\n").append(ChatColor.YELLOW).append(rm.group(1)).append(": ")
                        .append(ChatColor.WHITE).append(rm.group(2))
                        .append(rm.group(3).equals("null") ? ChatColor.GRAY + " (unranked)" : ChatColor.GRAY + " (#" + rm.group(3) + ")");
                }
                out.append("\n").append(ChatColor.GRAY).append("ratings-hub.example/players/").append(target.toLowerCase(Locale.ROOT));
                tell(sender, out.toString());
            });
            return true;
        }

        if (c.equals("store")) {
            store.playerStore(sender);
            return true;
        }

        if (c.equals("tournament")) {
            tournament.command(sender, args);
            return true;
        }

        // With no arguments the subcommand is "status", which falls through to the default case
        // below.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        // The store subcommand only needs prilatec.store; every other subcommand below needs
        // prilatec.admin.
        if (sub.equals("store") && (sender.hasPermission("prilatec.store") || sender.hasPermission("prilatec.admin"))) {
            store.admin(sender, args);
            return true;
        }

        if (!sender.hasPermission("prilatec.admin")) {
            sender.sendMessage(ChatColor.RED + "You can't use this.");
            return true;
        }
        switch (sub) {
            case "key":
                if (args.length != 2 || !args[1].startsWith("elk_")) {
                    sender.sendMessage(ChatColor.RED + "Usage: /prilatec key elk_..."); break; }
                // The key is saved before it is checked, so an invalid key stays in the config
                // until it is replaced.
                getConfig().set("key", args[1]);
                saveConfig();
                sender.sendMessage(ChatColor.GREEN + "Key saved. Checking it...");
                Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                    Resp r = call("GET", "/hello", null);
                    // The store state is only updated when the new key is accepted.
                    if (r.code == 200) store.setState(field(r.body, "store"));
                    tell(sender, r.code == 200
                        ? ChatColor.GREEN + "Connected to PrilaTec as " + field(r.body, "name") + "."
                        : ChatColor.RED + (r.code == 401 ? "That key is not valid."
                            : "Can't reach PrilaTec (" + (r.code == 0 ? r.body : r.code) + ")."));
                });
                return true;
            case "match":
                if (args.length != 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: /prilatec match <mode> <winner1,winner2> <loser1,loser2>"); break; }
                // Comma lists are split as typed; reportMatch filters the names and cleans the
                // mode.
                reportMatch(args[1], Arrays.asList(args[2].split(",")), Arrays.asList(args[3].split(",")));
                sender.sendMessage(ChatColor.GREEN + "Match result queued.");
                return true;
            case "setup":
                runSetup(sender, args);
                return true;
            case "diagnose":
                sender.sendMessage(ChatColor.GRAY + "Sending this server's setup to PrilaTec...");
                // Built here on the command thread, which is the main thread, before the async
                // post.
                final String facts = factsJson();
                Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                    Resp r = call("POST", "/facts", facts);
                    tell(sender, r.code == 200
                        ? ChatColor.GREEN + "Sent. Open Diagnostics on PrilaTec and press Run diagnostics: " + ChatColor.WHITE + field(r.body, "url")
                        : ChatColor.RED + (r.code == 401 ? "The key is not valid."
                            : "Can't reach PrilaTec (" + (r.code == 0 ? r.body : r.code) + ")."));
                });
                return true;
            case "reload":
                // Key, mode, worlds and api are read from the config on every use, so they take
                // effect at once, but the send interval was fixed when the timer was scheduled in
                // onEnable.
                reloadConfig();
                sender.sendMessage(ChatColor.GREEN + "PrilaTec config reloaded.");
                return true;
            default:
                sender.sendMessage(ChatColor.GOLD + "PrilaTec Connect " + getDescription().getVersion());
                // Only the last six characters of the key are shown.
                sender.sendMessage(ChatColor.GRAY + "Key: " + (key().isEmpty()
                    ? ChatColor.RED + "not set" : "set (…" + key().substring(Math.max(0, key().length() - 6)) + ")"));
                sender.sendMessage(ChatColor.GRAY + "Waiting to send: " + queued.get()
                    + " · last sent: " + (lastSent == 0 ? "never" : (System.currentTimeMillis() - lastSent) / 1000 + "s ago"));
                if (lastError != null) sender.sendMessage(ChatColor.RED + lastError);
                sender.sendMessage(ChatColor.GRAY + "Store: " + ("linked".equals(store.state())
                    ? ChatColor.GREEN + "delivering orders"
                    : "not_linked".equals(store.state()) ? ChatColor.YELLOW + "not connected (see /prilatec store)"
                    : "none".equals(store.state()) ? "no store" : store.state()));
                sender.sendMessage(ChatColor.DARK_GRAY + "/prilatec key|store|match|setup|diagnose|reload");
                return true;
        }
        return true;
    }

    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // For tournament, only the first argument is completed, from the module's list of
        // subcommands.
        if (cmd.getName().equalsIgnoreCase("tournament")) {
            List<String> out = new ArrayList<>();
            if (args.length == 1) {
                for (String s : TournamentModule.SUBS)
                    if (s.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(s);
            }
            return out;
        }
        if (!cmd.getName().equalsIgnoreCase("prilatec")) return Collections.emptyList();
        List<String> options;
        if (args.length == 1) options = Arrays.asList("status", "key", "store", "match", "setup", "diagnose", "reload");
        else if (args.length == 2 && args[0].equalsIgnoreCase("store")) options = StoreModule.SUBS;
        else options = Collections.emptyList();
        List<String> out = new ArrayList<>();
        // Keeps the options that start with the last argument, lower-cased, so "s" offers status,
        // store and setup.
        for (String s : options) if (s.startsWith(args[args.length - 1].toLowerCase(Locale.ROOT))) out.add(s);
        return out;
    }
}
