/*
 * Stand-in for the firmware web service (default.asmx) that the app asks for the newest firmware
 * of a device and downloads it from. It answers the two SOAP 1.2 calls the app makes from the
 * files in its folder (stubs/servers/firmware): releases.txt says, for each firmware publish id a
 * device may run, its product name and that product's newest publish id; <publish id>.zip is
 * that firmware's image.
 *
 * Start: java stubs/servers/stub/FirmwareService.java [port] [folder]
 * The app's host names stay: point its HTTP client here with the JVM's proxy settings,
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class FirmwareService {
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    final Path folder;

    FirmwareService(Path folder) {
        this.folder = folder;
    }

    /** Starts the service on the port (0 picks a free one) of this machine. */
    public static HttpServer start(int port, Path folder) throws IOException {
        FirmwareService service = new FirmwareService(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/servers/firmware");
        start(port, folder);
        System.out.println("Firmware service stand-in on 127.0.0.1:" + port + ", answering from " + folder);
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            Element call = firstElement(firstElement(DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getDocumentElement()));
            Map<String, String> params = new HashMap<>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    params.put(n.getLocalName(), n.getTextContent().trim());
                }
            }
            String method = call.getLocalName();
            String result = answer(method, params.get("publishID"));
            send(exchange, 200, "<" + method + "Response xmlns=\"" + call.getNamespaceURI() + "\"><" + method + "Result>"
                    + result + "</" + method + "Result></" + method + "Response>");
        } catch (Exception e) {
            send(exchange, 500, "<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason>"
                    + "<soap:Text xml:lang=\"en\">" + e.getMessage() + "</soap:Text></soap:Reason></soap:Fault>");
        }
    }

    /** "name;newest|publish id|message", or the newer image in base64. */
    String answer(String method, String publishId) throws IOException {
        String[] release = release(publishId);
        if (method.equals("GetFirmwareLatestPublishInfo")) {
            return release == null ? ";|" + publishId + "|Unknown publish id" : release[1] + ";" + release[2] + "|" + publishId + "|OK";
        }
        if (method.equals("GetFirmwareIfNewVersionAvaible")) {
            if (release == null || Integer.parseInt(release[2]) <= Integer.parseInt(publishId)) {
                throw new IOException("No newer firmware for " + publishId);
            }
            return Base64.getEncoder().encodeToString(Files.readAllBytes(folder.resolve(release[2] + ".zip")));
        }
        throw new IOException("Unknown method " + method);
    }

    /** The line of releases.txt for the publish id: id, name, newest id. */
    String[] release(String publishId) throws IOException {
        for (String line : Files.readAllLines(folder.resolve("releases.txt"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3 && fields[0].equals(publishId)) {
                return fields;
            }
        }
        return null;
    }

    static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("empty " + parent.getLocalName());
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
