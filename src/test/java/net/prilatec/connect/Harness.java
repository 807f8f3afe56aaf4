package net.prilatec.connect;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import standin.StandInApi;
import standin.StandInServer;

/**
 * The stand-in API with the sample state on a free port, and the stand-in server in dir with the
 * plug-in from target/classes; both print into one output the tests read.
 */
final class Harness implements AutoCloseable {
    static final String KEY = "elk_sample_5f2c9a";

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
    private final Path dir;
    final StandInApi api;
    private StandInServer server;

    /** Writes these config.yml lines, with api pointed at the stand-in unless they set it; none leaves config.yml to the plug-in. */
    Harness(Path dir, String... config) throws Exception {
        this.dir = dir;
        api = new StandInApi(new File("stubs/sample-state.json"), 0, out);
        if (config.length > 0) {
            String yml = String.join("\n", config) + "\n";
            if (Arrays.stream(config).noneMatch(l -> l.startsWith("api:"))) yml += "api: http://127.0.0.1:" + api.port() + "/api/v1/plugin\n";
            Files.createDirectories(config().getParent());
            Files.writeString(config(), yml);
        }
        start();
    }

    Path config() { return dir.resolve("plugins/PrilaTecConnect/config.yml"); }

    void start() {
        server = new StandInServer(dir.toFile(), out);
        server.load(new File("target/classes"));
    }

    void run(String... lines) {
        for (String line : lines) server.line(line);
    }

    String output() { return bytes.toString(StandardCharsets.UTF_8); }

    /** Waits up to 20 seconds for text in the output, and returns the output. */
    String await(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !output().contains(text); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("No \"" + text + "\" in:\n" + output());
        }
        return output();
    }

    public void close() {
        server.line("stop");
        api.stop();
    }
}
