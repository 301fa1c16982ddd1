package testing;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Paths;

import stub.FirmwareService;

/**
 * Starts the server stand-ins on this machine; the app's firmware host names reach them through
 * the JVM's HTTP proxy setting.
 */
public final class Servers {
    public static HttpServer firmwareService() throws IOException {
        HttpServer server = FirmwareService.start(0, Paths.get("stubs/servers/firmware"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    public static void stop(HttpServer server) {
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
