/*
 * open builds a Java-WebSocket client whose callbacks become page events through deliver, and
 * stores it in m_sockets under the id that send and close look up. A socket leaves the map only in
 * onClose, so its id is unknown from then on.
 */
package com.pririrex.websocketclient;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pririrex.vvlogger.VVLogger;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Web sockets for the page, exposed to it as window.WebSocketFactory: open(url) answers the
 * socket's id, send(id, text) and close(id) act on it, and each open, message, close and error
 * event is handed to the page's window.onWebSocketEvent(id, type, data).
 */
public class WebSocketFactory {
    private static final VVLogger VV_LOGGER = new VVLogger();
    private static final String TAG = "WebSocketFactory";

    private final WebView m_webView;
    private final Map<String, WebSocketClient> m_sockets = new ConcurrentHashMap<String, WebSocketClient>();
    private final AtomicInteger m_nextId = new AtomicInteger();

    public WebSocketFactory(WebView webView) {
        m_webView = webView;
    }

    @JavascriptInterface
    public String open(String url) {
        // The atomic counter keeps ids distinct even when open runs concurrently; the first id is
        // ws1, and none is reused within one factory.
        final String id = "ws" + m_nextId.incrementAndGet();
        WebSocketClient socket = new WebSocketClient(URI.create(url)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                deliver(id, "open", "");
            }

            @Override
            public void onMessage(String message) {
                deliver(id, "message", message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The entry is removed before the page hears close, so a send on that id after the
                // event only logs an error.
                m_sockets.remove(id);
                // The data is the close code as decimal text, such as "1000".
                deliver(id, "close", "" + code);
            }

            @Override
            public void onError(Exception ex) {
                // Concatenating with "" turns a null message into the text "null".
                deliver(id, "error", "" + ex.getMessage());
            }
        };
        // The socket is stored before connect starts it, so a close callback that comes quickly
        // still finds and removes the entry.
        m_sockets.put(id, socket);
        socket.connect();
        return id;
    }

    @JavascriptInterface
    public void send(String id, String text) {
        WebSocketClient socket = m_sockets.get(id);
        // Text for a missing or not-yet-open socket is dropped and only logged, so a send made
        // before the open event is lost.
        if (socket != null && socket.isOpen()) {
            socket.send(text);
        } else {
            VV_LOGGER.logError(TAG, "send on a socket that is not open: " + id);
        }
    }

    @JavascriptInterface
    public void close(String id) {
        WebSocketClient socket = m_sockets.get(id);
        if (socket != null) {
            // This only starts the close; the entry is removed, and the page told, when onClose
            // runs.
            socket.close();
        }
    }

    private void deliver(String id, String type, String data) {
        // JSONObject.quote turns each value into a quoted JavaScript string literal. The && guard
        // skips the call when the page defines no handler.
        final String script = "window.onWebSocketEvent && window.onWebSocketEvent(" + JSONObject.quote(id) + ","
                + JSONObject.quote(type) + "," + JSONObject.quote(data) + ");";
        // Callbacks arrive on the socket's thread, and evaluateJavascript must run on the
        // WebView's thread, so the script is posted to it.
        m_webView.post(new Runnable() {
            @Override
            public void run() {
                m_webView.evaluateJavascript(script, null);
            }
        });
    }
}
