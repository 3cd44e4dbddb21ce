// A plain stand-in for the ad server that AdView talks to: an outside ad service, not rebuilt here. JDK only.
// On 127.0.0.1 it answers /1.0/getad.php with the next ad of the ads file (one JSON ad a line, in turn),
// /1.0/clicked.php by printing the click, and serves the PNG images beside the ads file.
// Start: java stubs/AdServer.java [port] [ads file]   (8080 and ads.jsonl beside this file by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path ads = (args.length > 1 ? Path.of(args[1])
                : Path.of(AdServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("ads.jsonl")).toAbsolutePath();
        List<String> lines = Files.readAllLines(ads).stream().filter(line -> !line.isBlank()).toList();
        String base = "http://127.0.0.1:" + port + "/";
        AtomicInteger next = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/1.0/getad.php", exchange -> {
            String uid = query(exchange).getOrDefault("uid", "");
            String body = "{\"code\":404}";
            if (!lines.isEmpty()) {
                String ad = lines.get(next.getAndIncrement() % lines.size()).replaceFirst("\"image\":\"([^\"/:]+)\"", "\"image\":\"" + base + "$1\"");
                body = "{\"code\":200,\"uid\":\"" + (uid.isEmpty() ? UUID.randomUUID() : uid) + "\"," + ad.substring(ad.indexOf('{') + 1);
            }
            send(exchange, body.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/1.0/clicked.php", exchange -> {
            System.out.println("clicked: " + query(exchange));
            send(exchange, "{\"code\":200}".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", exchange -> {
            Path image = ads.resolveSibling(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (image.getParent().equals(ads.getParent()) && image.toString().endsWith(".png") && Files.isRegularFile(image)) {
                send(exchange, Files.readAllBytes(image));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        System.out.println("ad server stand-in on " + base + "1.0/ with " + lines.size() + " ads from " + ads);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new TreeMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
