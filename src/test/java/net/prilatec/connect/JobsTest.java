package net.prilatec.connect;

import static net.prilatec.connect.Harness.KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of shared/JOBS.md, driven through the stand-in server's console. */
class JobsTest {
    private static final String KEYED = "key: " + KEY;

    @TempDir
    Path dir;
    private Harness h;

    @AfterEach
    void close() { h.close(); }

    @Test
    void enableWithKeyConnects() throws Exception {
        h = new Harness(dir, KEYED);
        h.await("[INFO] [PrilaTecConnect] Connected to PrilaTec as Sample Server.");
        h.await("A newer PrilaTecConnect (1.1.0) is on your server's Plugin page.");
        h.await("POST /api/v1/plugin/facts {\"software\":\"StandInServer 1.0 (stand-in)\"");
    }

    @Test
    void enableWithoutKeyWarnsAndCollectsNothing() throws Exception {
        h = new Harness(dir);
        h.run("join Steve", "prilatec");
        h.await("Waiting to send: 0");
        h.await("[WARNING] [PrilaTecConnect] No PrilaTec key yet.");
        assertTrue(Files.readString(h.config()).contains("key: \"\""));
    }

    @Test
    void eventsAreSentWithTheirWorldsMode() throws Exception {
        h = new Harness(dir, KEYED, "worlds:", "  arena: duels", "  lobby: none");
        h.run("join Steve", "join Alex arena", "join Bob lobby", "death Alex Steve", "death Steve", "death Bob Steve");
        Thread.sleep(1100); // playtime counts whole seconds
        h.run("quit Alex", "stop");
        String out = h.output();
        h.await("{\"t\":\"join\",\"name\":\"Steve\",\"uuid\":\"");
        h.await("{\"t\":\"kill\",\"mode\":\"duels\",\"killer\":\"Steve\",\"victim\":\"Alex\"}");
        h.await("{\"t\":\"death\",\"mode\":\"pvp\",\"name\":\"Steve\"}");
        h.await("{\"t\":\"play\",\"mode\":\"duels\",\"name\":\"Alex\",\"seconds\":");
        h.await("{\"t\":\"play\",\"mode\":\"pvp\",\"name\":\"Steve\",\"seconds\":");
        assertFalse(out.contains("\"victim\":\"Bob\"") || out.contains("\"name\":\"Bob\",\"seconds\""));
    }

    @Test
    void matchIsQueuedOnceWithACleanMode() throws Exception {
        h = new Harness(dir, KEYED);
        h.run("prilatec match duels Steve,Alex Bob", "prilatec match duels x,y Bob");
        PrilaTecConnect.reportMatch("Bed Wars", Arrays.asList("Steve", "x"), Arrays.asList("Alex"));
        h.run("prilatec");
        h.await("Waiting to send: 2");
        h.run("stop");
        h.await("{\"t\":\"match\",\"mode\":\"duels\",\"winners\":[\"Steve\",\"Alex\"],\"losers\":[\"Bob\"]}");
        h.await("{\"t\":\"match\",\"mode\":\"pvp\",\"winners\":[\"Steve\"],\"losers\":[\"Alex\"]}");
    }

    @Test
    void playerLinksOnceWithACleanedCode() throws Exception {
        h = new Harness(dir, KEYED);
        h.run("link ABC123", "join Steve", "as Steve link ABC-123");
        h.await("[to Steve] Linked Steve to PrilaTec.");
        h.await("Only players can link.");
        h.await("POST /api/v1/plugin/link {\"code\":\"ABC123\",\"name\":\"Steve\"");
        h.run("as Steve link ABC123");
        h.await("[to Steve] That code is not valid or was used already.");
    }

    @Test
    void statsShowTotalsAndModes() throws Exception {
        h = new Harness(dir, KEYED);
        h.run("join Steve", "join Alex", "death Alex Steve", "prilatec match duels Steve Alex", "stop");
        h.start();
        h.run("as Alex stats Steve", "stats Nobody");
        h.await("[to Alex] Eagler Ratings: Steve\n[to Alex] 1 kills, 0 deaths, 1 wins\n[to Alex] pvp: 1010 (#1)\n[to Alex] duels: 1010 (#1)");
        h.await("Nobody has no Eagler Ratings yet.");
    }

    @Test
    void playerStoreListsByCategoryOrSaysClosed() throws Exception {
        h = new Harness(dir, KEYED);
        h.run("join Steve", "as Steve store");
        h.await("[to Steve] Ranks\n[to Steve]   VIP - $5.00\n[to Steve] Kits\n[to Steve]   Starter Kit - $2.50\n"
                + "[to Steve] Buy here: https://store.example/sample?u=Steve");
        h.run("prilatec store close");
        h.await("The store is closed.");
        h.run("as Steve store");
        h.await("[to Steve] The store is closed right now.");
    }

    @Test
    void tournamentRunsFromJoinToChampion() throws Exception {
        h = new Harness(dir, KEYED);
        h.run("join Steve", "join Alex", "tournament list");
        h.await("#1 Friday Duels - 0 entrants, open");
        h.run("as Steve tournament join");
        h.await("[to Steve] You joined Friday Duels.");
        h.run("as Alex tournament join 1", "as Steve tournament start");
        h.await("[to Alex] You joined Friday Duels.");
        h.await("[to Steve] You can't start tournaments.");
        h.run("tournament start");
        h.await("[Tournament] Friday Duels has started! Round 1: Steve vs Alex");
        h.run("as Alex tournament");
        h.await("[to Alex] Friday Duels, round 1: Steve vs Alex");
        h.run("tournament win Steve Alex");
        h.await("[Tournament] Steve won Friday Duels!");
        h.await("POST /api/v1/plugin/tournaments/join {\"player\":\"Alex\",\"id\":1}");
    }

    @Test
    void statusShowsKeyQueueAndStore() throws Exception {
        h = new Harness(dir, KEYED);
        h.await("Store delivery is on");
        h.run("join Steve", "prilatec status");
        h.await("Key: set (…5f2c9a)\nWaiting to send: 1 · last sent: never\nStore: delivering orders");
    }

    @Test
    void keyIsSavedAndChecked() throws Exception {
        h = new Harness(dir, "key: ''");
        h.run("prilatec key abc", "prilatec key elk_wrong");
        h.await("Usage: /prilatec key elk_...");
        h.await("That key is not valid.");
        h.run("prilatec key " + KEY);
        h.await("Connected to PrilaTec as Sample Server.");
        assertTrue(Files.readString(h.config()).contains("key: " + KEY));
    }

    @Test
    void setupInstallsThePlannedFiles() throws Exception {
        h = new Harness(dir, KEYED);
        h.run("prilatec setup 1.8");
        h.await("Done. Restart the server");
        assertEquals("browser bridge, 1.8 build\n", Files.readString(dir.resolve("plugins/browser-bridge-1.8.jar")));
        assertEquals("via bridge\n", Files.readString(dir.resolve("plugins/via-bridge.jar")));
        h.await("POST /api/v1/plugin/setup/1/result {\"ok\":true,\"lines\":[\"Installed Browser Bridge for 1.8");
    }

    @Test
    void diagnoseSendsFactsAndShowsTheUrl() throws Exception {
        h = new Harness(dir, KEYED);
        h.run("prilatec diagnose");
        h.await("press Run diagnostics: http://127.0.0.1:" + h.api.port() + "/api/v1/plugin/facts/");
        h.await("\"plugins\":[\"PrilaTecConnect\"]}");
    }

    @Test
    void reloadAppliesANewMode() throws Exception {
        h = new Harness(dir, KEYED);
        Files.writeString(h.config(), Files.readString(h.config()) + "mode: duels\n");
        h.run("join Steve", "prilatec reload", "death Steve", "stop");
        h.await("{\"t\":\"death\",\"mode\":\"duels\",\"name\":\"Steve\"}");
    }

    @Test
    void adminRunsTheStore() throws Exception {
        h = new Harness(dir, KEYED);
        h.run("prilatec store items");
        h.await("#1 VIP - $5.00\n#2 Starter Kit - $2.50\n#3 Party Hat - $1.00 [hidden]");
        h.run("prilatec store hide 1");
        h.await("VIP is hidden from the store.");
        h.run("prilatec store show 3");
        h.await("Party Hat is shown in the store.");
        h.run("prilatec store close");
        h.await("The store is closed.");
        h.run("prilatec store status");
        h.await("Store: Sample Shop (set to open, but not live yet: see your store page)");
        h.run("prilatec store orders");
        h.await("waiting Bob - Starter Kit, $2.50, 10m ago o00000000000000000000a02");
        h.run("prilatec store redeliver o00000000000000000000a04");
        h.await("Order o00000000000000000000a04 will be delivered again.");
    }

    @Test
    void paidOrdersAreDeliveredToOnlineBuyersOnce() throws Exception {
        Files.createDirectories(dir.resolve("plugins/PrilaTecConnect"));
        Files.writeString(dir.resolve("plugins/PrilaTecConnect/store-delivered.txt"), "o00000000000000000000a03\n");
        h = new Harness(dir, KEYED, "store:", "  thank-player: '&aThanks {player} for {item}!'");
        h.run("join Steve", "join Alex", "prilatec store check");
        String out = h.await("Delivery: on. Delivered 1 order(s). 1 waiting for the buyer to join.");
        h.await("Gave 5 diamond to Steve");
        h.await("[to Steve] [Server] Steve is now VIP");
        h.await("[to Steve] Thanks Steve for VIP!");
        h.await("POST /api/v1/plugin/store/deliveries/o00000000000000000000a01/ack {} -> 200");
        h.await("POST /api/v1/plugin/store/deliveries/o00000000000000000000a03/ack {} -> 200");
        assertFalse(out.contains("iron_sword"));
        assertEquals("", Files.readString(dir.resolve("plugins/PrilaTecConnect/store-delivered.txt")));
    }

    @Test
    void tabCompletesPrilatecAndTournament() throws Exception {
        h = new Harness(dir, KEYED);
        h.run("tab prilatec s", "tab prilatec store re", "tab tournament j");
        h.await("[status, store, setup]\n");
        h.await("[redeliver]\n");
        h.await("[join]\n");
    }
}
