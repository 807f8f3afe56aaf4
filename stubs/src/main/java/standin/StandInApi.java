/*
 * Stand-in for the PrilaTec web API (it can't be reached here), see README.md. A small HTTP server
 * on 127.0.0.1 serving only the calls the plug-in makes under /api/v1/plugin, each answer computed
 * from its state (in memory, loaded from the JSON state file given on the command line, such as
 * stubs/sample-state.json) and from what the plug-in sent. It prints every request. It is not the
 * real service; its rule for ratings is its own: 1000, +10 for each kill or win and -10 for each
 * death or loss, per player and mode, and rank is the place by rating among that mode's players,
 * null while the player has only playtime there. Orders come paid in the state file.
 *
 *   java standin.StandInApi STATE_FILE [PORT]    (PORT 0 picks a free one; default 8787)
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StandInApi implements HttpHandler {
    private static final String BASE = "/api/v1/plugin";
    private static final int KILLS = 0, DEATHS = 1, WINS = 2, LOSSES = 3, SECONDS = 4;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final PrintStream out;
    private final HttpServer server;
    private final State state;
    /** Name (any case) to mode to figures: kills, deaths, wins, losses, seconds. */
    private final TreeMap<String, Map<String, long[]>> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> facts = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>(); // setup files by SHA-256
    private final long started = System.currentTimeMillis();
    private int jobs;

    public StandInApi(File stateFile, int port, PrintStream out) throws IOException {
        this.out = out;
        try (Reader in = Files.newBufferedReader(stateFile.toPath(), StandardCharsets.UTF_8)) {
            state = gson.fromJson(in, State.class);
        }
        for (List<SetupFile> list : state.setup.values()) {
            for (SetupFile f : list) {
                byte[] bytes = f.content.getBytes(StandardCharsets.UTF_8);
                f.sha = sha256(bytes);
                files.put(f.sha, bytes);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, this);
        server.start();
        out.println("[api] Stand-in PrilaTec API on http://127.0.0.1:" + port() + BASE);
    }

    public static void main(String[] args) throws IOException {
        new StandInApi(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8787, System.out);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public void handle(HttpExchange x) throws IOException {
        String call = x.getRequestMethod() + " " + x.getRequestURI().getPath().substring(BASE.length());
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object[] reply;
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        if (!state.keys.contains(auth.replaceFirst("^Bearer ", ""))) {
            reply = error(401, "That key is not valid.");
        } else {
            try {
                reply = route(call, query(x.getRequestURI().getRawQuery()), body);
            } catch (RuntimeException e) {
                reply = error(400, "Bad request: " + e);
            }
        }
        out.println("[api] " + x.getRequestMethod() + " " + x.getRequestURI() + (body.isEmpty() ? "" : " " + body) + " -> " + reply[0]);
        byte[] bytes = reply[1] instanceof byte[] ? (byte[]) reply[1] : gson.toJson(reply[1]).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", reply[1] instanceof byte[] ? "application/octet-stream" : "application/json");
        x.sendResponseHeaders((Integer) reply[0], bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    private Object[] route(String call, Map<String, String> q, String body) {
        String[] g;
        if (call.equals("GET /hello")) {
            return ok(map("name", state.name, "latest", state.latest, "stats", state.stats,
                    "store", state.store == null ? "none" : state.store.linked ? "linked" : "not_linked"));
        }
        if (call.equals("POST /events")) {
            List<JsonObject> events = new ArrayList<>();
            for (JsonElement e : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("events")) events.add(e.getAsJsonObject());
            for (JsonObject e : events) count(e);
            return ok(map("ok", true));
        }
        if ((g = match(call, "GET /player/(\\w+)")) != null) return player(g[0]);
        if (call.equals("POST /facts")) {
            facts.add(body);
            return ok(map("url", "http://127.0.0.1:" + port() + BASE + "/facts/" + facts.size()));
        }
        if (call.equals("POST /link")) {
            JsonObject b = json(body);
            String code = b.get("code").getAsString();
            if (!state.codes.removeIf(c -> c.equalsIgnoreCase(code))) return error(400, "That code is not valid or was used already.");
            return ok(map("message", "Linked " + b.get("name").getAsString() + " to PrilaTec."));
        }
        if (call.equals("GET /setup")) return setup(q.get("version"), "1".equals(q.get("via")));
        if ((g = match(call, "GET /setup/file/(\\w+)")) != null) {
            return files.containsKey(g[0]) ? new Object[] {200, files.get(g[0])} : error(404, "No such file.");
        }
        if (match(call, "POST /setup/(\\d+)/result") != null) return ok(map("ok", true));
        if (call.contains(" /tournaments")) return tournaments(call, q, body.isEmpty() ? new JsonObject() : json(body));
        if (call.contains(" /store")) {
            if (state.store == null) return error(404, "This server has no store.");
            return store(call, body.isEmpty() ? new JsonObject() : json(body));
        }
        return error(404, "No such call.");
    }

    // ---- events and ratings ----

    private void count(JsonObject e) {
        String mode = e.has("mode") ? e.get("mode").getAsString() : null;
        switch (e.get("t").getAsString()) {
            case "join": figures(e.get("name").getAsString(), null); break;
            case "kill":
                figures(e.get("killer").getAsString(), mode)[KILLS]++;
                figures(e.get("victim").getAsString(), mode)[DEATHS]++;
                break;
            case "death": figures(e.get("name").getAsString(), mode)[DEATHS]++; break;
            case "play": figures(e.get("name").getAsString(), mode)[SECONDS] += e.get("seconds").getAsLong(); break;
            case "match":
                for (JsonElement w : e.getAsJsonArray("winners")) figures(w.getAsString(), mode)[WINS]++;
                for (JsonElement l : e.getAsJsonArray("losers")) figures(l.getAsString(), mode)[LOSSES]++;
                break;
            default: throw new IllegalArgumentException("unknown record " + e);
        }
    }

    /** The player's figures in mode; a null mode only marks the player as seen. */
    private long[] figures(String name, String mode) {
        Map<String, long[]> modes = players.computeIfAbsent(name, k -> new LinkedHashMap<>());
        return mode == null ? new long[5] : modes.computeIfAbsent(mode, k -> new long[5]);
    }

    private static long rating(long[] f) { return 1000 + 10 * (f[KILLS] + f[WINS]) - 10 * (f[DEATHS] + f[LOSSES]); }

    private static boolean rated(long[] f) { return f != null && f[KILLS] + f[DEATHS] + f[WINS] + f[LOSSES] > 0; }

    private Object[] player(String name) {
        Map<String, long[]> modes = players.get(name);
        if (modes == null) return error(404, "No such player.");
        long kills = 0, deaths = 0, wins = 0;
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, long[]> m : modes.entrySet()) {
            long[] f = m.getValue();
            kills += f[KILLS];
            deaths += f[DEATHS];
            wins += f[WINS];
            Integer rank = null;
            if (rated(f)) {
                rank = 1;
                for (Map<String, long[]> other : players.values()) {
                    if (rated(other.get(m.getKey())) && rating(other.get(m.getKey())) > rating(f)) rank++;
                }
            }
            list.add(map("mode", m.getKey(), "rating", rating(f), "rank", rank));
        }
        return ok(map("name", players.floorKey(name), "kills", kills, "deaths", deaths, "wins", wins, "modes", list));
    }

    // ---- setup ----

    private Object[] setup(String version, boolean via) {
        if (version == null || !version.matches("1\\.8|1\\.12|newer")) return error(400, "Pick 1.8, 1.12 or newer.");
        List<SetupFile> chosen = new ArrayList<>(state.setup.get(version));
        if (via) chosen.addAll(state.setup.get("via"));
        List<Object> plan = new ArrayList<>();
        for (SetupFile f : chosen) {
            plan.add(map("file", f.file, "name", f.name, "url", "http://127.0.0.1:" + port() + BASE + "/setup/file/" + f.sha,
                    "sha256", f.sha, "size", files.get(f.sha).length));
        }
        return ok(map("job", ++jobs, "files", plan));
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(bytes)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- store ----

    private Object[] store(String call, JsonObject b) {
        Store s = state.store;
        String[] g;
        if (call.equals("GET /store")) {
            long sales = 0, pending = 0;
            double total = 0;
            for (Order o : s.orders) {
                if (o.status.equals("waiting")) pending++;
                else if (ago(o) <= 30 * 24 * 60) { sales++; total += item(o.item).price; }
            }
            List<Object> items = new ArrayList<>();
            for (Item i : s.items) items.add(map("id", i.id, "name", i.name, "price", price(i.price), "category", i.category, "visible", i.visible));
            return ok(map("title", s.title, "url", s.url, "open", s.open, "published", s.published, "linked", s.linked,
                    "sales30", map("count", sales, "total", price(total)), "pending", pending, "items", items));
        }
        if (call.equals("GET /store/deliveries")) {
            if (!s.linked) return new Object[] {403, map("error", "store_not_linked")};
            List<Object> list = new ArrayList<>();
            for (Order o : s.orders) {
                if (!o.status.equals("waiting")) continue;
                List<String> commands = new ArrayList<>();
                for (String c : item(o.item).commands) commands.add(c.replace("{player}", o.player));
                list.add(map("ref", o.ref, "player", o.player, "item", item(o.item).name, "test", o.test, "commands", commands));
            }
            return ok(map("deliveries", list));
        }
        if (call.equals("GET /store/orders")) {
            List<Object> list = new ArrayList<>();
            for (Order o : s.orders) {
                list.add(map("ref", o.ref, "player", o.player, "item", item(o.item).name, "price", price(item(o.item).price),
                        "test", o.test, "status", o.status, "ago", ago(o)));
            }
            return ok(map("orders", list));
        }
        if (call.equals("POST /store/open")) {
            s.open = b.get("open").getAsBoolean();
            return ok(map("message", s.open ? "The store is open." : "The store is closed."));
        }
        if ((g = match(call, "POST /store/items/(\\d+)")) != null) {
            Item i = item(Long.parseLong(g[0]));
            if (i == null) return error(404, "There is no item #" + g[0] + ".");
            i.visible = b.get("visible").getAsBoolean();
            return ok(map("message", i.name + (i.visible ? " is shown in the store." : " is hidden from the store.")));
        }
        if ((g = match(call, "POST /store/(deliveries|orders)/(\\w+)/(ack|redeliver)")) != null) {
            for (Order o : s.orders) {
                if (!o.ref.equals(g[1])) continue;
                o.status = g[2].equals("ack") ? "delivered" : "waiting";
                return ok(map("message", g[2].equals("ack") ? "Confirmed " + o.ref + "." : "Order " + o.ref + " will be delivered again."));
            }
            return error(404, "There is no order " + g[1] + ".");
        }
        return error(404, "No such call.");
    }

    private Item item(long id) {
        for (Item i : state.store.items) if (i.id == id) return i;
        return null;
    }

    private long ago(Order o) { return o.ago + (System.currentTimeMillis() - started) / 60000; }

    private static String price(double p) { return String.format(Locale.ROOT, "$%.2f", p); }

    // ---- tournaments ----

    private Object[] tournaments(String call, Map<String, String> q, JsonObject b) {
        if (call.equals("GET /tournaments")) {
            StringBuilder m = new StringBuilder();
            for (Tournament t : state.tournaments) {
                m.append(m.length() > 0 ? "\n" : "").append("#").append(t.id).append(" ").append(t.name).append(" - ")
                        .append(t.entrants.size()).append(" entrants, ").append(t.state);
            }
            return answer(true, m.length() > 0 ? m.toString() : "No tournaments right now.", null);
        }
        if (call.equals("GET /tournaments/me")) {
            for (Tournament t : state.tournaments) {
                Match m = openMatch(t, q.get("player"));
                if (m != null) return answer(true, t.name + ", round " + m.round + ": " + m.a + " vs " + m.b, null);
            }
            return answer(false, "You have no match right now.", null);
        }
        String player = b.has("player") ? b.get("player").getAsString() : null;
        Tournament t = pick(b, call.endsWith("/win") ? "running" : "open");
        if (t == null) return answer(false, "No tournament like that right now; see /tournament list.", null);
        switch (call) {
            case "POST /tournaments/join":
                if (t.entrants.contains(player)) return answer(false, "You are in " + t.name + " already.", null);
                t.entrants.add(player);
                return answer(true, "You joined " + t.name + ".", player + " joined " + t.name + ".");
            case "POST /tournaments/leave":
                if (!t.entrants.remove(player)) return answer(false, "You are not in " + t.name + ".", null);
                return answer(true, "You left " + t.name + ".", null);
            case "POST /tournaments/start":
                if (t.entrants.size() < 2) return answer(false, t.name + " needs at least two players.", null);
                t.state = "running";
                pair(t, t.entrants);
                return answer(true, "Started " + t.name + ".", t.name + " has started! Round 1: " + pairs(t));
            case "POST /tournaments/win": {
                String winner = b.get("winner").getAsString();
                Match m = openMatch(t, winner);
                if (m == null) return answer(false, winner + " has no open match in " + t.name + ".", null);
                m.winner = m.a.equalsIgnoreCase(winner) ? m.a : m.b;
                String loser = m.winner.equals(m.a) ? m.b : m.a;
                if (b.has("loser") && !b.get("loser").getAsString().equalsIgnoreCase(loser)) {
                    m.winner = null;
                    return answer(false, winner + " plays " + loser + ", not " + b.get("loser").getAsString() + ".", null);
                }
                String beat = m.winner + " beat " + loser + " in " + t.name + ".";
                List<String> next = new ArrayList<>();
                for (Match r : t.matches) {
                    if (r.round != t.round) continue;
                    if (r.winner == null) return answer(true, beat, beat);
                    next.add(r.winner);
                }
                if (next.size() == 1) {
                    t.state = "done";
                    return answer(true, beat, m.winner + " won " + t.name + "!");
                }
                pair(t, next);
                return answer(true, beat, beat + " Round " + t.round + ": " + pairs(t));
            }
            default:
                return error(404, "No such call.");
        }
    }

    /** The tournament with the body's id in this state, or else the only one in it. */
    private Tournament pick(JsonObject b, String wanted) {
        Tournament only = null;
        int n = 0;
        for (Tournament t : state.tournaments) {
            if (!t.state.equals(wanted)) continue;
            if (b.has("id") && b.get("id").getAsLong() == t.id) return t;
            only = t;
            n++;
        }
        return b.has("id") || n != 1 ? null : only;
    }

    /** Pairs the players in order for the next round; an odd one out goes through. */
    private static void pair(Tournament t, List<String> players) {
        t.round++;
        for (int i = 0; i < players.size(); i += 2) {
            Match m = new Match();
            m.round = t.round;
            m.a = players.get(i);
            m.b = i + 1 < players.size() ? players.get(i + 1) : null;
            m.winner = m.b == null ? m.a : null;
            t.matches.add(m);
        }
    }

    private static String pairs(Tournament t) {
        List<String> list = new ArrayList<>();
        for (Match m : t.matches) if (m.round == t.round) list.add(m.b == null ? m.a + " goes through" : m.a + " vs " + m.b);
        return String.join(", ", list);
    }

    private static Match openMatch(Tournament t, String player) {
        for (Match m : t.matches) {
            if (m.winner == null && (m.a.equalsIgnoreCase(player) || m.b.equalsIgnoreCase(player))) return m;
        }
        return null;
    }

    private static Object[] answer(boolean ok, String message, String broadcast) {
        Map<String, Object> m = map("ok", ok, "message", message);
        if (broadcast != null) m.put("broadcast", broadcast);
        return ok(m);
    }

    // ---- helpers ----

    private static Object[] ok(Object body) { return new Object[] {200, body}; }

    private static Object[] error(int code, String message) { return new Object[] {code, map("message", message)}; }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String[] match(String call, String regex) {
        Matcher m = Pattern.compile(regex).matcher(call);
        if (!m.matches()) return null;
        String[] g = new String[m.groupCount()];
        for (int i = 0; i < g.length; i++) g[i] = m.group(i + 1);
        return g;
    }

    private static JsonObject json(String body) { return JsonParser.parseString(body).getAsJsonObject(); }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    // ---- the state file ----

    static final class State {
        String name, latest;
        boolean stats = true;
        List<String> keys = new ArrayList<>(), codes = new ArrayList<>();
        Map<String, List<SetupFile>> setup = new HashMap<>();
        Store store;
        List<Tournament> tournaments = new ArrayList<>();
    }

    /** A file of the setup plans; sha is its SHA-256, worked out when the state is loaded. */
    static final class SetupFile { String file, name, content; transient String sha; }

    static final class Store {
        String title, url;
        boolean open, published, linked;
        List<Item> items = new ArrayList<>();
        List<Order> orders = new ArrayList<>();
    }

    static final class Item {
        long id;
        String name, category;
        double price;
        boolean visible;
        List<String> commands = new ArrayList<>();
    }

    /** A paid order; status is waiting (not delivered yet) or delivered, ago in minutes. */
    static final class Order {
        String ref, player, status = "waiting";
        long item, ago;
        boolean test;
    }

    static final class Tournament {
        long id;
        String name, state = "open";
        int round;
        List<String> entrants = new ArrayList<>();
        List<Match> matches = new ArrayList<>();
    }

    static final class Match {
        int round;
        String a, b, winner;
    }
}
