package net.prilatec.connect;

import static net.prilatec.connect.Harness.KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The rules the jobs rest on, for answers the stand-in API never gives: a few lines of HTTP here give them. */
class RulesTest {
    @TempDir
    Path dir;
    private HttpServer http;
    private Harness h;
    /** The bodies posted to /events, in order. */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @AfterEach
    void close() {
        h.close();
        http.stop(0);
    }

    /** Starts the plug-in against an API whose answer to each path is {code, body}. */
    private void start(Function<String, Object[]> answer, String... config) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (x.getRequestURI().getPath().endsWith("/events")) events.add(body);
            Object[] reply = answer.apply(x.getRequestURI().getPath());
            byte[] bytes = reply[1].toString().getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders((Integer) reply[0], bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        http.start();
        List<String> lines = new ArrayList<>(Arrays.asList("key: " + KEY, "api: http://127.0.0.1:" + http.getAddress().getPort() + "/api"));
        lines.addAll(Arrays.asList(config));
        h = new Harness(dir, lines.toArray(new String[0]));
    }

    /** Answers /events with these codes in turn, then 200; anything else 404. */
    private void startAnsweringEvents(Integer... codes) throws Exception {
        Deque<Integer> left = new ArrayDeque<>(Arrays.asList(codes));
        start(path -> new Object[] {path.endsWith("/events") ? (left.isEmpty() ? 200 : left.poll()) : 404, "{}"}, "send-every: 10");
    }

    private static void queueMatches(int from, int to) {
        for (int i = from; i < to; i++) PrilaTecConnect.reportMatch("pvp", Arrays.asList("win" + i), Arrays.asList("los" + i));
    }

    private int size(int request) { return events.get(request).split("\\{\"t\":").length - 1; }

    private boolean startsAt(int request, int match) {
        return events.get(request).startsWith("{\"events\":[{\"t\":\"match\",\"mode\":\"pvp\",\"winners\":[\"win" + match + "\"]");
    }

    @Test
    void flushSendsBatchesOf500AndGoesOnAfterA400() throws Exception {
        startAnsweringEvents(200, 400, 200);
        queueMatches(0, 1200);
        h.run("stop");
        assertEquals(3, events.size());
        assertEquals(Arrays.asList(500, 500, 200), Arrays.asList(size(0), size(1), size(2)));
        assertTrue(startsAt(1, 500) && startsAt(2, 1000));
    }

    @Test
    void flushKeepsTheNewest5000PutsBackOnOtherAnswersAndStopsOn401() throws Exception {
        startAnsweringEvents(503, 401);
        queueMatches(0, 5100);
        for (long end = System.currentTimeMillis() + 20000; !h.output().contains("PrilaTec answered 503."); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, h.output());
            h.run("prilatec"); // the send timer (10 s) answers 503 once
        }
        h.await("Waiting to send: 5000");
        h.run("stop");
        assertEquals(2, events.size());
        assertTrue(startsAt(0, 100) && startsAt(1, 600));
    }

    @Test
    void setupWritesNoFileWhoseHashDiffers() throws Exception {
        String sha = "2c26b46b68ffc68ff99b453c1d30413413422d706483bfa0f98a5e886266e7ae"; // SHA-256 of "foo"
        start(path -> path.endsWith("/setup") ? new Object[] {200, "{\"job\":7,\"files\":[{\"file\":\"bad.jar\",\"name\":\"Bad\","
                + "\"url\":\"\",\"sha256\":\"" + sha + "\",\"size\":3}]}"} : new Object[] {200, "bar"});
        h.run("prilatec setup");
        h.await("Failed Bad: fingerprint did not match");
        h.await("Some files failed.");
        assertFalse(new File(dir.toFile(), "plugins/bad.jar").exists());
    }
}
