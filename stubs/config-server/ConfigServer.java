// Stand-in for the AlriRix config server, which cannot be had here; not part of the program.
// Serves GET /api/v1/config?device=NAME from FOLDER/NAME.json on 127.0.0.1:PORT, 404 for an unknown device.
// Start: java stubs/config-server/ConfigServer.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ConfigServer {

    public static void main(String[] args) throws IOException {
        final Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/config", exchange -> serve(exchange, folder));
        server.start();
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void serve(HttpExchange exchange, Path folder) throws IOException {
        String device = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("device=")) {
                device = URLDecoder.decode(pair.substring("device=".length()), StandardCharsets.UTF_8);
            }
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        System.out.println("device=" + device + " Authorization=" + (auth == null ? "none" : auth));

        Path file = device == null ? null : folder.resolve(device + ".json");
        byte[] body = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
