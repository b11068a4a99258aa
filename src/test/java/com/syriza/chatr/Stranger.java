package com.syriza.chatr;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The other chat user: a plain socket.io client on the stand-in server that keeps the last payload of each event it
 * gets (an empty object for events without one).
 */
public class Stranger implements AutoCloseable {

    private static final String[] EVENTS = {"onConnection", "Cconnected", "Creceive", "Csent", "Cacknowledge",
            "Ctyping", "Cdisconnected", "Creport"};
    public final Socket socket;
    public final Map<String, JSONObject> got = new ConcurrentHashMap<>();

    public Stranger(String url) throws Exception {
        socket = IO.socket(URI.create(url));
        for (final String event : EVENTS) {
            socket.on(event, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    got.put(event, args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject());
                }
            });
        }
        socket.connect();
        TestServer.waitFor(() -> got.containsKey("onConnection"));
    }

    /** Emits an event with a JSON object made of name/value pairs. */
    public void emit(String event, Object... pairs) throws Exception {
        JSONObject data = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        socket.emit(event, data);
    }

    @Override
    public void close() {
        socket.close();
    }
}
