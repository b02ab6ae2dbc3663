/*
 * Serves one JSON version body on the loopback address. A POST whose path ends in
 * /Application/Version and whose query starts with InstanceCode= gets it with status 200; any
 * other request gets a 404 with no body. Every request is counted.
 */
package versionapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Engage version API server that UpgradeAlert posts to. Answers
 * POST .../Application/Version?InstanceCode=X with {"Version":{"Android":{"cur":C,"req":R}}}, on
 * this machine's loopback address.
 * Run: java stubs/versionapi/VersionApiServer.java PORT CURRENT REQUIRED
 */
public class VersionApiServer {

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public VersionApiServer(int port, String current, String required) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String body = "{\"Version\":{\"Android\":{\"cur\":\"" + current + "\",\"req\":\"" + required + "\"}}}";
        server.createContext("/", exchange -> answer(exchange, body));
        server.start();
    }

    private void answer(HttpExchange exchange, String body) throws IOException {
        requests.incrementAndGet();
        String query = exchange.getRequestURI().getQuery();
        boolean asked = exchange.getRequestMethod().equals("POST")
                && exchange.getRequestURI().getPath().endsWith("/Application/Version")
                && query != null && query.startsWith("InstanceCode=");
        byte[] bytes = (asked ? body : "").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(asked ? 200 : 404, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The base URL to put into Environments.WEBAPI. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        VersionApiServer server = new VersionApiServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Version API at " + server.url() + "/Application/Version?InstanceCode=...");
    }
}
