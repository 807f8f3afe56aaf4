/*
 * Handles the /tournament chat command by turning its arguments into HTTP calls against PrilaTec
 * and showing the replies. command() checks that a key is configured, picks the subcommand, and
 * gates staff-only actions on the prilatec.tournament.admin permission. It builds a small JSON
 * body by hand and passes it to send(). send() runs the request on an async task, prints the
 * reply's message lines to the sender, and schedules any broadcast back onto the server thread.
 */
package net.prilatec.connect;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Drives /tournament against the server's PrilaTec tournaments. Players pick
 * tournaments by the number PrilaTec shows.
 */
final class TournamentModule {
    static final List<String> SUBS = Arrays.asList("list", "join", "leave", "match", "start", "win");

    /**
     * Player names for win results must be 3 to 16 letters, digits or underscores.
     */
    private static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
    /**
     * Tournament numbers are 1 to 9 digits, so they can go into the JSON unquoted as numbers;
     * "1234567890" is rejected.
     */
    private static final Pattern ID = Pattern.compile("^\\d{1,9}$");
    private final PrilaTecConnect plugin;

    TournamentModule(PrilaTecConnect plugin) {
        this.plugin = plugin;
    }

    void command(CommandSender sender, String[] args) {
        if (plugin.key().isEmpty()) {
            sender.sendMessage(ChatColor.RED + "This server hasn't set up PrilaTec yet.");
            return;
        }
        // With no arguments the command falls through to "match", showing the sender's current
        // match.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "match";
        boolean staff = sender.hasPermission("prilatec.tournament.admin");
        // Only the last argument can be the tournament number, and only when there are at least
        // two arguments: "/tournament join 3" gives id "3", while "/tournament 3" gives none
        // because "3" is read as the subcommand.
        String id = args.length > 1 && ID.matcher(args[args.length - 1]).matches()
                ? args[args.length - 1] : null;

        switch (sub) {
            case "list":
                send(sender, "GET", "/tournaments", null);
                return;

            case "join":
            case "leave":
                // The console has no name to sign up with, so join and leave need a player.
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ChatColor.RED + "Only players can " + sub + ".");
                    return;
                }
                send(sender, "POST", "/tournaments/" + sub,
                        "{\"player\":" + Json.quote(sender.getName())
                                + (id != null ? ",\"id\":" + id : "") + "}");
                return;

            case "match":
            case "me":
                // The console has no match of its own, so it gets the help text instead.
                if (!(sender instanceof Player)) {
                    help(sender, staff);
                    return;
                }
                send(sender, "GET", "/tournaments/me?player=" + sender.getName(), null);
                return;

            case "start":
                if (!staff) {
                    sender.sendMessage(ChatColor.RED + "You can't start tournaments.");
                    return;
                }
                send(sender, "POST", "/tournaments/start",
                        id != null ? "{\"id\":" + id + "}" : "{}");
                return;

            case "win":
                if (!staff) {
                    sender.sendMessage(ChatColor.RED + "You can't report results.");
                    return;
                }
                // The winner is always the second argument and must pass the name pattern.
                if (args.length < 2 || !NAME.matcher(args[1]).matches()) {
                    sender.sendMessage(ChatColor.RED + "Usage: /tournament win <winner> [loser] [tournament number]");
                    return;
                }
                // A third argument made only of digits is taken as the tournament number, not the
                // loser: "/tournament win Steve 4" sends winner Steve and id 4 with no loser.
                String loser = args.length > 2 && NAME.matcher(args[2]).matches()
                        && !ID.matcher(args[2]).matches() ? args[2] : null;
                send(sender, "POST", "/tournaments/win",
                        "{\"winner\":" + Json.quote(args[1])
                                + (loser != null ? ",\"loser\":" + Json.quote(loser) : "")
                                + (id != null ? ",\"id\":" + id : "") + "}");
                return;

            default:
                help(sender, staff);
        }
    }

    private void help(CommandSender sender, boolean staff) {
        sender.sendMessage(ChatColor.GOLD + "PrilaTec tournaments");
        sender.sendMessage(ChatColor.GRAY + "/tournament list" + ChatColor.WHITE + " - tournaments on this server");
        sender.sendMessage(ChatColor.GRAY + "/tournament join [number]" + ChatColor.WHITE + " - sign up");
        sender.sendMessage(ChatColor.GRAY + "/tournament leave" + ChatColor.WHITE + " - leave before it starts");
        sender.sendMessage(ChatColor.GRAY + "/tournament" + ChatColor.WHITE + " - your current match");
        if (staff) {
            sender.sendMessage(ChatColor.GRAY + "/tournament start [number]" + ChatColor.WHITE + ", "
                    + ChatColor.GRAY + "/tournament win <winner> [loser]");
        }
    }

    /** Fire-and-forget: runs the call off the server thread, posts the reply. */
    private void send(CommandSender sender, String method, String path, String body) {
        // The HTTP call runs off the server thread so a slow reply never stalls the game.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            PrilaTecConnect.Resp resp = plugin.call(method, path, body);
            // Only 200 counts as an answer; 401 means a bad key and 0 means no response, and any
            // other code is shown as is.
            if (resp.code != 200) {
                plugin.tell(sender, ChatColor.RED + (resp.code == 401
                        ? "The PrilaTec key is not valid."
                        : resp.code == 0
                        ? "Can't reach PrilaTec right now."
                        : "PrilaTec answered " + resp.code + "."));
                return;
            }
            Map<String, Object> reply = Json.obj(Json.parse(resp.body));
            // The "ok" flag picks yellow for success or red for failure for every message line.
            boolean ok = Json.bool(reply.get("ok"));
            // "message" may span several lines: one chat line each.
            String msg = Json.str(reply.get("message"));
            if (msg != null) for (String line : msg.split("\n"))
                plugin.tell(sender, (ok ? ChatColor.YELLOW : ChatColor.RED) + line);
            String broadcast = Json.str(reply.get("broadcast"));
            // A broadcast is sent only on success and only when it is non-empty.
            if (ok && broadcast != null && !broadcast.isEmpty()) {
                // broadcastMessage is scheduled back onto the server thread with runTask instead
                // of being called from this async task.
                Bukkit.getScheduler().runTask(plugin, () -> Bukkit.broadcastMessage(
                         ChatColor.GOLD + "[Tournament] " + ChatColor.WHITE + broadcast));
            }
        });
    }
}
