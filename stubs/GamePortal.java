// Stand-in for the game portal at LoaderConfig.CODE_BASE, which this machine can't reach: a small HTTP server on
// 127.0.0.1 that answers GET with the file at the request's path in its site folder, whatever the host, and 404 for
// a missing file. The loader reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
// Run from the project's root: java stubs/GamePortal.java PORT [SITE_FOLDER]  (default stubs/portal; port 0 takes a free one)
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class GamePortal {

    public static void main(String[] args) throws IOException {
        Path site = Path.of(args.length > 1 ? args[1] : "stubs/portal").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Path file = site.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(site) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Game portal stand-in on 127.0.0.1:" + server.getAddress().getPort() + ", site folder " + site);
    }
}
