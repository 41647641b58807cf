/*
 * Runs a game host as a separate Java process in a fresh temporary folder, drives it by writing
 * command lines to its standard input, and gathers every line of its merged output into a list
 * that a daemon thread fills. A MarketApi instance on a free loopback port serves the market side;
 * when configured, the config pointing the host at that port and secret is written before the host
 * starts. Tests call send to run commands and wait until they are taken up, then await, screen or
 * runTask to read results; every wait polls each 20 ms and fails the test after 15 seconds.
 */
package pt.belvaria.market;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import standin.MarketApi;

/**
 * A game folder with the host stand-in running in it, as its own process, and the market API
 * stand-in on a free loopback port that the config points at.
 */
final class Game implements AutoCloseable {
    /**
     * Used both to create the API and in the written config, so the host and the API hold the same
     * value.
     */
    static final String SECRET = "segredo-de-teste";
    final Path dir;
    final MarketApi api;
    /**
     * A thread-safe list, because the reader thread appends while test code scans it; lines are
     * never removed, even across a restart.
     */
    private final List<String> output = new CopyOnWriteArrayList<>();
    /**
     * Index after the last line matched by await, so each await finds only newer lines and two
     * awaits of the same text need two matching lines.
     */
    private int mark = 0;
    private Process process;
    private Writer input;

    Game() throws Exception {
        // The usual case: the host starts already pointed at the API.
        this(true);
    }

    Game(boolean configured) throws Exception {
        dir = Files.createTempDirectory("market-game");
        // Port 0 lets the API pick a free port, read back through port() for the config.
        api = new MarketApi(0, SECRET);
        if (configured) {
            writeConfig("{\"marketApiUrl\":\"http://127.0.0.1:" + api.port() + "/api/market.php\",\"secret\":\"" + SECRET
                + "\",\"pollIntervalSeconds\":1,\"requestTimeoutSeconds\":5}");
        }
        start();
    }

    void writeConfig(String json) throws IOException {
        // A fresh temporary folder has no config folder, so it is created first; tests that
        // rewrite the file call restart afterwards.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/belvaria-market-transfer.json"), json);
    }

    void start() throws Exception {
        // Uses the Surefire test classpath when that property is set, else the JVM's own, so the
        // child process can load the host class and the code under test.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classpath, "standin.GameHost")
            .directory(dir.toFile()).redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // A daemon reader, so it cannot keep the test JVM alive; it ends when the process output
        // closes.
        Thread thread = new Thread(() -> reader.lines().forEach(output::add));
        thread.setDaemon(true);
        thread.start();
        // Blocks until the host prints ready, so no command is written before it can take it.
        await("ready");
    }

    void restart() throws Exception {
        // A quit and a wait for exit let the host finish before the next process starts in the
        // same folder; the output list and mark carry over.
        input.write("quit\n");
        input.flush();
        process.waitFor();
        start();
    }

    /**
     * Sends the lines, then waits until the host has taken up one more, so all of their work has
     * been run.
     */
    Game send(String... lines) throws IOException {
        // Counts earlier sync echoes, so an echo from a previous send is not mistaken for this
        // one.
        long syncs = output.stream().filter("> tick 0"::equals).count();
        for (String line : lines) input.write(line + "\n");
        // tick 0 is the sync marker: once one more echo of it appears, the lines written before it
        // have been taken up.
        input.write("tick 0\n");
        input.flush();
        waitFor(() -> output.stream().filter("> tick 0"::equals).count() > syncs ? "" : null, "the host to take up the lines");
        return this;
    }

    /**
     * Waits for an output line, after the last one waited for, that contains the text.
     */
    String await(String text) {
        return waitFor(() -> {
            // Starting at mark skips lines already matched; a hit moves mark past it.
            for (int i = mark; i < output.size(); i++) {
                if (output.get(i).contains(text)) {
                    mark = i + 1;
                    return output.get(i);
                }
            }
            return null;
        }, "output \"" + text + "\"");
    }

    /**
     * What the open screen shows, as the host lists it.
     */
    String screen() throws IOException {
        // Everything printed after this index is returned, which covers the show output and the
        // sync echo.
        int from = output.size();
        send("show");
        return String.join("\n", output.subList(from, output.size()));
    }

    /**
     * The screen once it shows the text, as the market API's answers land.
     */
    String screenWith(String text) {
        // Sends show again on every poll until the listing holds the text; a Supplier cannot throw
        // IOException, so it is wrapped.
        return waitFor(() -> {
            try {
                String screen = screen();
                return screen.contains(text) ? screen : null;
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        }, "screen with \"" + text + "\"");
    }

    boolean printed(String text) {
        // Searches all output since the first start, ignoring mark, so it also sees lines before
        // earlier awaits.
        return output.stream().anyMatch(line -> line.contains(text));
    }

    String giveUuid(String name, String species, int level) throws IOException {
        send("give " + name + " " + species + " " + level);
        String line = await(name + " got " + species);
        // The Pokemon id is taken as the last word of the host's got line.
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    /**
     * The status and message of a task's acknowledgement, once it has come.
     */
    String ack(String taskId) {
        // The newest ack for the id wins, as reduce keeps the later item; null while none has come
        // keeps waitFor polling.
        return waitFor(() -> api.acks.stream().filter(ack -> ack.get("taskId").getAsString().equals(taskId))
            .map(ack -> ack.get("status").getAsString() + ": " + ack.get("message").getAsString()).reduce((a, b) -> b).orElse(null),
            "ack of " + taskId);
    }

    /**
     * Queues a task and runs server ticks until the poll has brought its acknowledgement.
     */
    String runTask(String json) throws IOException {
        JsonObject task = JsonParser.parseString(json).getAsJsonObject();
        String taskId = task.get("taskId").getAsString();
        // Counts acks already there, so a task id run again, as after a restart, waits for a fresh
        // ack instead of returning the old one.
        long acked = api.acks.stream().filter(ack -> ack.get("taskId").getAsString().equals(taskId)).count();
        api.enqueue(task);
        // Ticks drive the host's polling, so a large batch is run in one send and the wait below
        // covers the API round trip.
        send("tick 600");
        waitFor(() -> api.acks.stream().filter(ack -> ack.get("taskId").getAsString().equals(taskId)).count() > acked ? "" : null,
            "ack of " + taskId);
        return ack(taskId);
    }

    String balance(String name) throws IOException {
        send("info " + name);
        String line = await(name + " balance ");
        // The balance is the last word of the line that follows the name and balance.
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    static String uuid(String name) {
        // Name-based UUID of OfflinePlayer: plus the name, so tests can put a player's uuid into
        // task JSON without asking the host; the name's case matters.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static <T> T waitFor(Supplier<T> condition, String what) {
        // One 15-second limit for every wait in the suite.
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            T value = condition.get();
            if (value != null) return value;
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new IllegalStateException(error);
            }
        }
        // fail throws an assertion error; its generic return type lets it stand as this method's
        // return.
        return fail("Timed out waiting for " + what);
    }

    @Override
    public void close() {
        // Stops the host without quit, then the API.
        process.destroyForcibly();
        api.stop();
    }
}
