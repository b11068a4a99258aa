/*
 * Starts server.js under node with a temporary settings file, a free port and a temporary uploads
 * directory, all passed through environment variables. The constructor blocks until the server's
 * first output line says it is listening, and only then sets url. waitFor is the shared polling
 * helper the tests use. close stops the process.
 */
package com.syriza.chatr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Runs the stand-in chat server (stubs/server) on a free port with its own copy of the settings, for one test.
 */
public class TestServer implements AutoCloseable {

    public final String url;
    public final File settings;
    private final Process process;

    /** overrides: pairs of setting name and value that replace settings.json's. */
    public TestServer(String... overrides) throws Exception {
        this(freePort(), overrides);
    }

    public TestServer(int port, String... overrides) throws Exception {
        // Overrides are read as name/value pairs, so their count must be even. Each value is
        // stored as a JSON string, even one that replaces a number.
        JSONObject values = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/settings.json").toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < overrides.length; i += 2) {
            values.put(overrides[i], overrides[i + 1]);
        }
        settings = File.createTempFile("settings", ".json");
        Files.write(settings.toPath(), values.toString().getBytes(StandardCharsets.UTF_8));
        // Error output is merged into standard output, so a startup error shows up as the first
        // line and ends up in the exception message.
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true);
        builder.environment().put("PORT", "" + port);
        builder.environment().put("SETTINGS", settings.getPath());
        builder.environment().put("UPLOADS", Files.createTempDirectory("uploads").toString());
        process = builder.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // This blocks until the server prints a line; it returns null if the process exits first.
        String line = reader.readLine();
        if (line == null || !line.contains("listening")) {
            throw new IllegalStateException("server did not start: " + line);
        }
        url = "http://127.0.0.1:" + port;
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system choose any free port; try-with-resources closes the socket again
        // before the number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10000 ms. Because the condition is checked before the deadline, one last
        // check still runs after the time is up.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // The 20 ms pause gives the socket threads time to deliver events before the looper is
            // idled again.
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws Exception {
        // The test waits for the process to exit, so the server is gone before the next test
        // starts its own.
        process.destroy();
        process.waitFor();
    }
}
