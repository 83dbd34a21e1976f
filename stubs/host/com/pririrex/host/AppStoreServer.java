/*
 * Stand-in for the app-store page that the update check reads: plain HTTP on localhost
 * (appStorePort), answering GooglePlayStoreURL + package name with a page that shows the app's
 * current store version (appStoreVersion), marked up as the update check parses it.
 */
package com.pririrex.host;

import com.pririrex.nativelayer.NativeLayer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class AppStoreServer {
    private final HttpServer m_server;

    public AppStoreServer(final Properties settings) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("appStorePort"))), 0);
        m_server.createContext("/store/apps/details", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean known = query != null && query.equals("id=com.pririrex.mcls_ous");
            byte[] page = (known ? "<html><body><div itemprop=\"softwareVersion\">" + settings.getProperty("appStoreVersion")
                    + "</div></body></html>" : "<html><body>Not found</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        m_server.start();
    }

    public static AppStoreServer start() throws IOException {
        return new AppStoreServer(NativeLayer.settings());
    }

    public void stop() {
        m_server.stop(0);
    }
}
