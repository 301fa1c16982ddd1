/*
 * Stand-in for the app-update server: serves the version XML that update.UpdateManager reads
 * (apk_name, version_code, version_name, apk_url, description_en, description_cn) and the APK it
 * names, from the files in its folder (stubs/servers/update). In an .xml file, {server} stands for
 * this server's own address, so apk_url leads back here.
 *
 * Start: java stubs/servers/stub/UpdateServer.java [port] [folder]
 * The URL in MainActivity stays: a run sets the manager's UpdateManager.xmlDataUrl to
 * http://127.0.0.1:<port>/BeaconApp.xml.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class UpdateServer {
    final Path folder;
    String address;

    UpdateServer(Path folder) {
        this.folder = folder;
    }

    /** Starts the server on the port (0 picks a free one) of this machine. */
    public static HttpServer start(int port, Path folder) throws IOException {
        UpdateServer files = new UpdateServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        files.address = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", files::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/servers/update");
        start(port, folder);
        System.out.println("Update server stand-in on http://127.0.0.1:" + port + "/, serving " + folder);
    }

    void handle(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(folder.normalize()) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        if (file.toString().endsWith(".xml")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{server}", address).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
