package de.zalrivel.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the news portal, a server that can't be had here. It serves the files of a folder
 * over HTTP on 127.0.0.1, one subfolder per host name: a request for
 * http://www.news-portal.example/xmlAppNavigation answers with files/www.news-portal.example/xmlAppNavigation.
 * The app's own fetches reach it through the JVM's http proxy, which {@link #useAsProxy()} points
 * at it.
 */
public final class PortalStandIn {

    public static final File DEFAULT_FILES = new File("stubs/portal/files");

    private final HttpServer server;

    private PortalStandIn(final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = exchange.getRequestHeaders().getFirst("Host");
                if (host == null) {
                    host = "";
                }
                host = host.replaceFirst(":\\d+$", "");
                File file = new File(new File(root, host), exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public static PortalStandIn start(File root) throws IOException {
        return new PortalStandIn(root);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Points the JVM's http proxy at this server, so that the portal's URLs reach it.
     */
    public PortalStandIn useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        return this;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (name.startsWith("xml") || name.endsWith(".xml")) {
            return "text/xml; charset=utf-8";
        }
        return "text/html; charset=utf-8";
    }
}
