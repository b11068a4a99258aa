package com.syriza.chatr;

import android.app.Application;
import android.content.Context;

import com.syriza.chatr.util.AppConfig;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;

/**
 * Holds the app-wide socket and the screen currently in front.
 */
public class ChatrApplication extends Application {

    private static ChatrApplication instance;
    private Context context;
    private Socket socket;
    private String socketUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static ChatrApplication getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * One socket for the current base URL. After the base URL changed, the old socket is closed
     * and a new one is made.
     */
    public synchronized Socket getSocket(Context context) {
        if (socket == null || !AppConfig.baseUrl.equals(socketUrl)) {
            if (socket != null) {
                socket.close();
            }
            socketUrl = AppConfig.baseUrl;
            socket = IO.socket(URI.create(socketUrl));
        }
        return socket;
    }
}
