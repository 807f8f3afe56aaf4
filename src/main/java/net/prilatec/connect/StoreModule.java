/*
 * Pulls paid store deliveries from PrilaTec on a timer and shortly after joins, runs each
 * order's console commands on the main thread, and then acknowledges each order back. It also
 * builds the player store listing and the admin store subcommands. The `ran` set is shared by the
 * main thread and async tasks and is mirrored to store-delivered.txt. It holds refs that ran here
 * but are not acknowledged yet, and check() acknowledges them both before and after fetching. The
 * constructor must load that file before start() schedules the first check. The volatile status
 * fields are written by async cycles and read by the status and check replies.
 */
package net.prilatec.connect;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import net.prilatec.connect.PrilaTecConnect.Resp;

/**
 * Optional store features: deliver paid orders when the buyer is on this server,
 * and let players see the store and admins run it, all from the server.
 *
 * Delivery is pull-based (the server asks PrilaTec "what is ready?"), so a
 * temporary outage only delays deliveries. Orders that ran are remembered on
 * disk and confirmed back to PrilaTec, and the confirmation is retried until
 * it lands. If the process dies mid-delivery, that order can run again after a
 * restart (at-least-once); failing commands are logged.
 */
final class StoreModule {

    /**
     * An order ref is the letter o followed by exactly 23 lowercase hex digits, 24 characters in
     * all. It filters the saved file, incoming deliveries and the redeliver argument, so only refs
     * of this shape ever reach a URL path.
     */
    private static final Pattern REF = Pattern.compile("^o[a-f0-9]{23}$");

    private final PrilaTecConnect plugin;
    private final File doneFile;
    /**
     * Insertion order means confirmRan acknowledges the oldest refs first. Every access
     * synchronizes on the set itself, because runOrders uses it on the main thread while check,
     * confirmRan and the admin commands use it from async tasks.
     */
    private final Set<String> ran = new LinkedHashSet<>();
    /**
     * Set while a check cycle runs, so the timer, join checks and admin checks never overlap. A
     * second caller returns at once instead of waiting.
     */
    private final AtomicBoolean checking = new AtomicBoolean();

    // Store state, shown by /prilatec store status.
    private volatile String state = "unknown"; // unknown, none, not_linked, linked, off
    /**
     * Null when the last fetch succeeded or ended in a known state. It is set only when PrilaTec
     * was unreachable or answered with an unexpected code.
     */
    private volatile String lastError = null;
    /**
     * Zero means no fetch has finished yet, and status then leaves out the "last checked" text.
     */
    private volatile long lastCheck = 0;
    private volatile long lastJoinCheck = 0;
    private volatile int delivered = 0;   // delivered this run
    private volatile int waiting = 0;     // waiting for the buyer to join
    /**
     * Raw JSON from GET /store, reused by the player listing for up to 60 seconds. Admin open,
     * close, hide and show set it to null so the next listing refetches.
     */
    private volatile String cacheBody = null;
    private volatile long cacheAt = 0;

    /**
     * Only trimmed lines that match REF are loaded, so blank or damaged lines are dropped. If
     * reading fails, the set starts empty and those refs are no longer known to have run.
     */
    StoreModule(PrilaTecConnect plugin) {
        this.plugin = plugin;
        this.doneFile = new File(plugin.getDataFolder(), "store-delivered.txt");
        try {
            if (doneFile.exists()) {
                for (String line : Files.readAllLines(doneFile.toPath(), StandardCharsets.UTF_8)) {
                    if (REF.matcher(line.trim()).matches()) ran.add(line.trim());
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Could not read store-delivered.txt: " + e.getMessage());
        }
    }

    void start() {
        // Seconds are turned into ticks at 20 per second. A configured 10 is raised to 15, giving
        // 300 ticks, and the default 30 gives 600 ticks. The initial 100-tick delay is the five
        // seconds.
        long every = Math.max(15, plugin.getConfig().getInt("store.check-every", 30)) * 20L;
        // First check after five seconds, then every store.check-every seconds (at least 15).
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::check, 100L, every);
    }

    /**
     * Null is ignored, so a caller without a result can't wipe the known state.
     */
    void setState(String s) { if (s != null) state = s; }
    String state() { return state; }

    // Config switch store.delivery.
    private boolean deliveryOn() {
        return plugin.getConfig().getBoolean("store.delivery", true);
    }

    // Check for deliveries shortly after someone joins (throttled).
    void onJoin(Player player) {
        // The 3000 ms throttle is shared by all joins. Two players joining one second apart
        // schedule only one check. No check is scheduled unless the state is already linked.
        if ("linked".equals(state) && deliveryOn()
                && System.currentTimeMillis() - lastJoinCheck >= 3000) {
            lastJoinCheck = System.currentTimeMillis();
            // The 60-tick (three-second) delay lets the joining player show up as online before
            // runOrders looks them up.
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, this::check, 60L);
        }
    }

    /** One pull-confirm cycle: ack leftovers, fetch deliveries, run them on the
     *  main thread, confirm them back.
     *  Also used by /prilatec store check to re-run it and show a result. */
    void check() {
        // Without a key there is nothing to call. The state changes only when delivery is also
        // switched off; otherwise it keeps its last value.
        if (plugin.key().isEmpty()) {
            if (!deliveryOn()) state = "off";
            return;
        }
        if (!deliveryOn()) { state = "off"; return; }
        if (!checking.compareAndSet(false, true)) return;
        try {
            // Acknowledges refs left from earlier cycles or a previous run first. Any that still
            // fail stay in `ran`, and runOrders skips them.
            confirmRan();
            Resp resp = plugin.call("GET", "/store/deliveries", null);
            lastCheck = System.currentTimeMillis();
            // A 403 carrying this marker is an expected setup state, not an error, so lastError is
            // cleared.
            if (resp.code == 403 && resp.body.contains("store_not_linked")) {
                state = "not_linked"; lastError = null; return;
            }
            if (resp.code == 404) { state = "none"; lastError = null; return; }
            // A code of 0 is treated as no answer, and resp.body then holds the reason. The state
            // is left unchanged here, so status keeps showing the last known state along with the
            // error.
            if (resp.code != 200) {
                lastError = resp.code == 0 ? "Can't reach PrilaTec: " + resp.body
                        : "PrilaTec answered " + resp.code + ".";
                return;
            }
            state = "linked"; lastError = null;
            List<Object> orders = Json.list(Json.obj(Json.parse(resp.body)).get("deliveries"));
            // No orders means nobody is held back either, so the waiting count is reset.
            if (orders.isEmpty()) { waiting = 0; return; }

            // Run the orders on the main thread and wait up to 30 seconds for them to finish.
            Object lock = new Object();
            // This is a one-element array so the main-thread lambda can set it. It is read and
            // written only while holding lock.
            boolean[] finished = {false};
            // Commands are dispatched through the Bukkit API, which expects the main server
            // thread, so the batch is handed to the scheduler rather than run on this async
            // thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    runOrders(orders);
                } finally {
                    synchronized (lock) { finished[0] = true; lock.notifyAll(); }
                }
            });
            synchronized (lock) {
                // Waits at most 30 seconds, waking every second to recheck. If the main thread is
                // slower, the cycle goes on and confirms only what was marked so far; later refs
                // are confirmed on the next cycle.
                long deadline = System.currentTimeMillis() + 30000;
                while (!finished[0] && System.currentTimeMillis() < deadline) {
                    lock.wait(1000);
                }
            }
            // Acknowledges the orders that just ran, so they normally leave `ran` in the same
            // cycle.
            confirmRan();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. Refs that ran but were not confirmed stay in `ran` for
            // the next cycle.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every exit, including the early returns, so a failed cycle never blocks
            // later checks.
            checking.set(false);
        }
    }

    /**
     * Runs on the main thread only. Each order is marked and then executed, and waiting ends up as
     * the number of orders held for offline buyers in this batch.
     */
    private void runOrders(List<Object> orders) {
        boolean waitForOnline = plugin.getConfig().getBoolean("store.wait-for-online", true);
        boolean skipTests = plugin.getConfig().getBoolean("store.skip-test-orders", false);
        int heldBack = 0;
        for (Object o : orders) {
            Map<String, Object> d = Json.obj(o);
            String ref = Json.str(d.get("ref"));
            String player = Json.str(d.get("player"));
            String item = Json.str(d.get("item"));
            // Entries without a valid ref or player are skipped without being marked, so they are
            // never acknowledged from here.
            if (ref == null || !REF.matcher(ref).matches() || player == null) continue;
            synchronized (ran) {
                if (ran.contains(ref)) continue; // already ran, waiting for the confirmation
            }

            boolean test = Json.bool(d.get("test"));
            // A skipped test order is still marked as run. That way it is acknowledged and stops
            // coming back, but its commands never run.
            if (test && skipTests) {
                plugin.getLogger().info("Store: skipped test order " + ref + " (" + item + " for " + player + ").");
                markRan(ref);
                continue;
            }

            // An exact name match is tried first, then a case-insensitive scan of online players.
            // If several match, the last one wins.
            Player online = Bukkit.getPlayerExact(player);
            if (online == null) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().equalsIgnoreCase(player)) online = p;
                }
            }
            // With wait-for-online off, orders for offline buyers run anyway. online stays null,
            // so no thank-you message is sent.
            if (waitForOnline && online == null) { heldBack++; continue; } // held until the buyer is online

            // Mark first, run second: if the process dies halfway, this order can run again after a restart,
            // but it never runs twice inside one live process.
            markRan(ref);
            for (Object cmd : Json.list(d.get("commands"))) {
                String line = Json.str(cmd);
                if (line == null || line.trim().isEmpty()) continue;
                // One leading slash is stripped, so "/give Steve diamond" is dispatched as "give
                // Steve diamond".
                String c = line.trim().replaceFirst("^/", "");
                try {
                    // A false result means the command was not recognised. It is only logged: the
                    // order still counts as delivered and will be acknowledged.
                    if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), c)) {
                        plugin.getLogger().warning("Store: unknown command for order " + ref + ": " + c);
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Store: command failed for order " + ref + ": " + c + " (" + e.getMessage() + ")");
                }
            }
            // Counts each order once, whether or not its commands succeeded.
            delivered++;
            plugin.getLogger().info("Store: delivered " + item + " to " + player + (test ? " (test order)" : "") + " [" + ref + "]");

            String thank = plugin.getConfig().getString("store.thank-player", "");
            // The thank-you goes only to a buyer who was found online. An empty config value turns
            // it off.
            if (online != null && thank != null && !thank.isEmpty()) {
                online.sendMessage(fill(thank, player, item));
            }
            String bcast = plugin.getConfig().getString("store.broadcast", "");
            // The broadcast is never sent for test orders.
            if (bcast != null && !bcast.isEmpty() && !test) {
                Bukkit.broadcastMessage(fill(bcast, player, item));
            }
        }
        waiting = heldBack;
    }

    /**
     * Placeholders are replaced before & codes are translated, so an & inside a player or item
     * name also becomes a colour code. For example, "&aThanks {player}" for Steve becomes a green
     * "Thanks Steve".
     */
    private static String fill(String s, String player, String item) {
        return ChatColor.translateAlternateColorCodes('&',
                s.replace("{player}", player).replace("{item}", item == null ? "" : item));
    }

    private void markRan(String ref) {
        // The file is rewritten under the same lock as the add, so within a live process the file
        // never lags the set.
        synchronized (ran) { ran.add(ref); saveRan(); }
    }

    // Confirm whatever already ran. Stop at the first failure; the rest is retried on the next check.
    private void confirmRan() {
        List<String> pending;
        // Copies the refs under the lock so the network calls below don't hold the lock that
        // runOrders needs on the main thread.
        synchronized (ran) { pending = new ArrayList<>(ran); }
        for (String ref : pending) {
            Resp r = plugin.call("POST", "/store/deliveries/" + ref + "/ack", "{}");
            // A 404 is handled like success and the ref is dropped, so a ref PrilaTec no longer
            // has can't block the refs queued behind it.
            if (r.code == 200 || r.code == 404) {
                synchronized (ran) { ran.remove(ref); saveRan(); }
            } else {
                // Stopping keeps the oldest-first order; this ref and those after it are retried
                // on the next check.
                break;
            }
        }
    }

    /**
     * Callers hold the `ran` lock. It writes one ref per line, and an empty set writes an empty
     * file.
     */
    private void saveRan() {
        try {
            plugin.getDataFolder().mkdirs();
            // Write to a temp file and move it in place, so a crash mid-write
            // can't truncate which orders already ran.
            File tmp = new File(doneFile.getPath() + ".tmp");
            Files.write(tmp.toPath(), String.join("\n", ran).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), doneFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not save store-delivered.txt: " + e.getMessage());
        }
    }

    // ----- player: /prilatec store -----

    void playerStore(CommandSender sender) {
        // This check happens before any network call, so a disabled command costs nothing.
        if (!plugin.getConfig().getBoolean("store.command", true)) {
            sender.sendMessage(ChatColor.RED + "The store command is turned off on this server.");
            return;
        }
        if (plugin.key().isEmpty()) {
            sender.sendMessage(ChatColor.RED + "This server hasn't set up PrilaTec yet.");
            return;
        }
        // Only players get ?u=<name> added to the store link; the console gets the plain URL.
        final String name = sender instanceof Player ? sender.getName() : null;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String body = cacheBody;
            // Fetches at most once a minute across all players. Failed answers are not cached, so
            // the next call tries again.
            if (body == null || System.currentTimeMillis() - cacheAt > 60000) {
                Resp r = plugin.call("GET", "/store", null);
                if (r.code == 404) { plugin.tell(sender, ChatColor.GRAY + "This server doesn't have a store."); return; }
                if (r.code != 200) { plugin.tell(sender, ChatColor.RED + "The store can't be reached right now. Try again soon."); return; }
                body = r.body; cacheBody = body; cacheAt = System.currentTimeMillis();
            }
            Map<String, Object> st = Json.obj(Json.parse(body));
            if (!Json.bool(st.get("open"))) {
                plugin.tell(sender, ChatColor.GRAY + "The store is closed right now.");
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(ChatColor.GOLD).append(ChatColor.BOLD).append(Json.str(st.get("title")))
                    .append(ChatColor.RESET).append(ChatColor.GOLD).append(" store");
            String lastCat = null;
            int listed = 0, total = 0;
            for (Object io : Json.list(st.get("items"))) {
                Map<String, Object> it = Json.obj(io);
                if (!Json.bool(it.get("visible"))) continue;
                total++;
                // All visible items are counted, but only the first 25 are listed. With 30 visible
                // items, 25 are shown followed by "...and 5 more on the website."
                if (listed >= 25) continue; // at most 25 items in chat
                String cat = Json.str(it.get("category"));
                // A category header is printed whenever the category changes from the previous
                // item. A category that appears again after another one gets a second header.
                if (!cat.equals(lastCat)) {
                    lastCat = cat;
                    sb.append('\n').append(ChatColor.YELLOW).append(cat);
                }
                sb.append('\n').append(ChatColor.GRAY).append("  ").append(ChatColor.WHITE)
                        .append(Json.str(it.get("name"))).append(ChatColor.GRAY).append(" - ")
                        .append(ChatColor.GREEN).append(Json.str(it.get("price")));
                listed++;
            }
            if (total == 0) {
                sb.append('\n').append(ChatColor.GRAY).append("Nothing for sale yet.");
            } else if (total > listed) {
                sb.append('\n').append(ChatColor.GRAY).append("...and ").append(total - listed)
                        .append(" more on the website.");
            }
            String url = Json.str(st.get("url")) + (name != null ? "?u=" + name : "");
            sb.append('\n').append(ChatColor.AQUA).append("Buy here: ")
                    .append(ChatColor.UNDERLINE).append(url);
            plugin.tell(sender, sb.toString());
        });
    }

    // ----- admin: /prilatec store ... -----

    static final List<String> SUBS = Arrays.asList("status", "items", "hide", "show", "orders", "open", "close", "redeliver", "check");

    void admin(CommandSender sender, String[] args) {
        if (plugin.key().isEmpty()) {
            sender.sendMessage(ChatColor.RED + "Set your PrilaTec key first: /prilatec key <key>");
            return;
        }
        // With no subcommand this shows status, and an unknown subcommand also falls through to
        // status.
        String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "status";
        switch (sub) {
            case "status":
                async(sender, () -> status(sender));
                break;
            case "items":
                async(sender, () -> items(sender));
                break;
            case "orders":
                async(sender, () -> orders(sender));
                break;
            case "open":
            case "close": {
                boolean open = sub.equals("open");
                async(sender, () -> {
                    Resp r = plugin.call("POST", "/store/open", "{\"open\":" + open + "}");
                    reply(sender, r);
                    // The cache is cleared whatever the answer, so the next player listing
                    // reflects the change.
                    cacheBody = null;
                });
                break;
            }
            case "hide":
            case "show":
                // The item number must be 1 to 9 digits, so only a plain number is put into the
                // URL path.
                if (args.length != 3 || !args[2].matches("\\d{1,9}")) {
                    sender.sendMessage(ChatColor.RED + "Usage: /prilatec store " + sub + " <item number> (see /prilatec store items)");
                    return;
                } {
                    final String id = args[2];
                    final boolean vis = sub.equals("show");
                    async(sender, () -> {
                        Resp r = plugin.call("POST", "/store/items/" + id, "{\"visible\":" + vis + "}");
                        reply(sender, r);
                        cacheBody = null;
                    });
                }
                break;
            case "redeliver":
                // The ref is checked against REF before it is put into the URL path.
                if (args.length != 3 || !REF.matcher(args[2]).matches()) {
                    sender.sendMessage(ChatColor.RED + "Usage: /prilatec store redeliver <order> (the o... code from /prilatec store orders)");
                    return;
                } {
                    final String ref = args[2];
                    async(sender, () -> {
                        // Removing the ref first means runOrders won't skip it as already run when
                        // PrilaTec offers it again.
                        synchronized (ran) { ran.remove(ref); saveRan(); }
                        Resp r = plugin.call("POST", "/store/orders/" + ref + "/redeliver", "{}");
                        reply(sender, r);
                        // check returns at once if a cycle is already running; the order then goes
                        // out on the next cycle.
                        if (r.code == 200) check(); // run it if the buyer is online, no waiting for the next cycle
                    });
                }
                break;
            case "check":
                sender.sendMessage(ChatColor.GRAY + "Checking for new orders...");
                async(sender, () -> {
                    // This is a snapshot for the reply. If delivered goes from 4 to 6 during the
                    // check, the reply says "Delivered 2 order(s)."
                    int before = delivered;
                    check();
                    plugin.tell(sender, stateLine()
                            + (delivered > before ? ChatColor.GREEN + " Delivered " + (delivered - before) + " order(s)." : "")
                            + (waiting > 0 ? ChatColor.YELLOW + " " + waiting + " waiting for the buyer to join." : ""));
                });
                break;
            default:
                async(sender, () -> status(sender));
        }
    }

    /**
     * Runs the admin action off the main thread, so network calls never stall the server.
     */
    private void async(CommandSender sender, Runnable r) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, r);
    }

    private void reply(CommandSender sender, Resp r) {
        // Prefers the message field from PrilaTec's answer. If there is none, it falls back to
        // an unreachable or status-code text. Green means a 200 answer.
        Map<String, Object> o = Json.obj(Json.parse(r.body));
        String msg = Json.str(o.get("message"));
        plugin.tell(sender, (r.code == 200 ? ChatColor.GREEN : ChatColor.RED)
                + (msg != null ? msg : (r.code == 0 ? "Can't reach PrilaTec right now." : "PrilaTec answered " + r.code + ".")));
    }

    /**
     * Turns the state string into the delivery line used by status, items and check. Any unknown
     * value, including "unknown", reads as not checked yet.
     */
    private String stateLine() {
        switch (state) {
            case "linked": return ChatColor.GREEN + "Delivery: on.";
            case "not_linked": return ChatColor.YELLOW + "Delivery: not connected. On PrilaTec open Store > Server plugin and press \"Use the plugin for this store\".";
            case "none": return ChatColor.GRAY + "This server has no PrilaTec store yet.";
            case "off": return ChatColor.GRAY + "Delivery: turned off in config.yml (store.delivery).";
            default: return ChatColor.GRAY + "Delivery: not checked yet.";
        }
    }

    /**
     * A successful fetch also refreshes the cache used by the player listing. Null means a reply
     * has already been sent to the sender.
     */
    private Map<String, Object> fetchStore(CommandSender sender) {
        Resp r = plugin.call("GET", "/store", null);
        if (r.code != 200) { reply(sender, r); return null; }
        cacheBody = r.body; cacheAt = System.currentTimeMillis();
        return Json.obj(Json.parse(r.body));
    }

    private void status(CommandSender sender) {
        Map<String, Object> st = fetchStore(sender);
        if (st == null) return;
        StringBuilder sb = new StringBuilder();
        sb.append(ChatColor.GOLD).append("Store: ").append(ChatColor.WHITE).append(Json.str(st.get("title"))).append(" ");
        // There are three cases: open shows green; not open but published shows yellow; anything
        // else shows red as closed.
        sb.append(Json.bool(st.get("open")) ? ChatColor.GREEN + "(open)"
                : (Json.bool(st.get("published"))
                    ? ChatColor.YELLOW + "(set to open, but not live yet: see your store page)"
                    : ChatColor.RED + "(closed)"));
        sb.append('\n').append(ChatColor.GRAY).append(Json.str(st.get("url")));
        // The linked flag from PrilaTec overwrites state, so status can correct the delivery
        // state between checks.
        if (Json.bool(st.get("linked"))) {
            state = "linked";
            Map<String, Object> s30 = Json.obj(st.get("sales30"));
            sb.append('\n').append(ChatColor.GRAY).append("Last 30 days: ").append(ChatColor.WHITE)
                    .append(Json.num(s30.get("count"))).append(" sales, ").append(Json.str(s30.get("total")));
            sb.append('\n').append(ChatColor.GRAY).append("Paid, not delivered yet: ").append(ChatColor.WHITE)
                    .append(Json.num(st.get("pending")))
                    .append(waiting > 0 ? ChatColor.GRAY + " (" + waiting + " waiting for the buyer to join)" : "");
        } else {
            state = "not_linked";
        }
        sb.append('\n').append(stateLine());
        // Shows whole seconds since the last fetch; 95000 ms reads as "95s ago".
        if (lastCheck > 0) sb.append(ChatColor.GRAY).append(" Last checked ")
                .append((System.currentTimeMillis() - lastCheck) / 1000).append("s ago.");
        // The size is read under the lock because the set may be changing on the main thread at
        // the same moment.
        synchronized (ran) {
            if (!ran.isEmpty()) sb.append('\n').append(ChatColor.YELLOW).append(ran.size())
                    .append(" delivered order(s) not confirmed with PrilaTec yet; they'll be confirmed automatically.");
        }
        if (lastError != null) sb.append('\n').append(ChatColor.RED).append(lastError);
        sb.append('\n').append(ChatColor.DARK_GRAY)
                .append("/prilatec store items|orders|hide|show|open|close|redeliver|check");
        plugin.tell(sender, sb.toString());
    }

    private void items(CommandSender sender) {
        Map<String, Object> st = fetchStore(sender);
        if (st == null) return;
        // The item list is shown only once the store is linked. Otherwise the reply is just the
        // delivery state line.
        if (!Json.bool(st.get("linked"))) { plugin.tell(sender, stateLine()); return; }
        StringBuilder sb = new StringBuilder(ChatColor.GOLD + "Items (number, name, price):");
        List<Object> items = Json.list(st.get("items"));
        if (items.isEmpty()) sb.append('\n').append(ChatColor.GRAY).append("No items yet. Add them on PrilaTec.");
        for (Object io : items) {
            Map<String, Object> it = Json.obj(io);
            boolean vis = Json.bool(it.get("visible"));
            // The number shown after # is the one hide and show take. Hidden items appear in dark
            // gray with a red [hidden] tag.
            sb.append('\n').append(ChatColor.YELLOW).append('#').append(Json.num(it.get("id"))).append(' ')
                    .append(vis ? ChatColor.WHITE : ChatColor.DARK_GRAY).append(Json.str(it.get("name")))
                    .append(ChatColor.GRAY).append(" - ").append(Json.str(it.get("price")))
                    .append(vis ? "" : ChatColor.RED + " [hidden]");
        }
        plugin.tell(sender, sb.toString());
    }

    private void orders(CommandSender sender) {
        Resp r = plugin.call("GET", "/store/orders", null);
        if (r.code != 200) { reply(sender, r); return; }
        StringBuilder sb = new StringBuilder(ChatColor.GOLD + "Last orders:");
        List<Object> orders = Json.list(Json.obj(Json.parse(r.body)).get("orders"));
        if (orders.isEmpty()) sb.append('\n').append(ChatColor.GRAY).append("No orders yet.");
        for (Object o : orders) {
            Map<String, Object> od = Json.obj(o);
            String status = Json.str(od.get("status"));
            // Delivered orders are green, waiting orders yellow, and any other status gray.
            ChatColor color = "delivered".equals(status) ? ChatColor.GREEN
                    : "waiting".equals(status) ? ChatColor.YELLOW : ChatColor.GRAY;
            sb.append('\n').append(color).append(status)
                    .append(ChatColor.WHITE).append(' ').append(Json.str(od.get("player")))
                    .append(ChatColor.GRAY).append(" - ").append(Json.str(od.get("item"))).append(", ")
                    .append(Json.str(od.get("price"))).append(Json.bool(od.get("test")) ? " (test)" : "")
                    .append(", ").append(ago(Json.num(od.get("ago"))))
                    .append(ChatColor.DARK_GRAY).append(' ').append(Json.str(od.get("ref")));
        }
        plugin.tell(sender, sb.toString());
    }

    /**
     * Minutes become a short label: 0 gives "just now", 45 gives "45m ago", 90 gives "1h ago",
     * 2879 gives "47h ago", and 2880 gives "2d ago".
     */
    private static String ago(long minutes) {
        if (minutes < 1) return "just now";
        if (minutes < 60) return minutes + "m ago";
        if (minutes < 60 * 48) return (minutes / 60) + "h ago";
        return (minutes / 60 / 24) + "d ago";
    }
}
