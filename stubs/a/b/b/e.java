// Stand-in for the socket.io client socket: hands on to io.socket:socket.io-client 1.0.2.
package a.b.b;

import a.b.c.a_2.a_3;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.util.IdentityHashMap;
import java.util.Map;

public class e {

    private final Socket socket;
    /** One library listener per listener, so that off with the same listener removes it. */
    private final Map<a_3, Emitter.Listener> listeners = new IdentityHashMap<>();

    public e(String baseUrl) {
        socket = IO.socket(URI.create(baseUrl));
    }

    private synchronized Emitter.Listener listener(final a_3 listener) {
        Emitter.Listener wrapped = listeners.get(listener);
        if (wrapped == null) {
            wrapped = new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    listener.a(args);
                }
            };
            listeners.put(listener, wrapped);
        }
        return wrapped;
    }

    public e a(String event, a_3 listener) {
        socket.on(event, listener(listener));
        return this;
    }

    public e a(String event, Object... args) {
        socket.emit(event, args);
        return this;
    }

    public void b() {
        socket.connect();
    }

    public void c(String event, a_3 listener) {
        socket.off(event, listener(listener));
    }

    public boolean d() {
        return socket.connected();
    }

    public e on(String event, a_3 listener) {
        return a(event, listener);
    }

    public void off(String event, a_3 listener) {
        c(event, listener);
    }

    public e emit(String event, Object... args) {
        return a(event, args);
    }

    public void connect() {
        b();
    }

    public boolean isConnected() {
        return d();
    }

    public void close() {
        socket.close();
    }
}
