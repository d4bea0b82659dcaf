package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the provider's HTTP servers (tv.provider.example, updates.example,
 * timeserver.example, launcher-service.example). The launcher reaches it as its HTTP proxy
 * (http.proxyHost / http.proxyPort), so every request names its host. A request for
 * http://HOST/PATH is answered with the file ROOT/HOST/PATH; "/timestamp" without such a file is
 * answered with this machine's clock in Unix seconds. A host without a folder is not served.
 *
 * Run: java stubs/java/stubs/ProviderServer.java ROOT PORT
 */
public class ProviderServer {

    private final File root;
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public ProviderServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The URLs asked for so far, in order. */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        String path = uri.getPath() == null ? "/" : uri.getPath();
        File hostDir = new File(root, host);
        File file = new File(hostDir, path);
        System.out.println("stand-in: " + exchange.getRequestMethod() + " " + uri);
        requests.add(uri.toString());
        if (host.isEmpty() || host.contains("..") || path.contains("..") || !hostDir.isDirectory()) {
            send(exchange, 502, ("host not served: " + host).getBytes(StandardCharsets.UTF_8));
        } else if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else if (path.equals("/timestamp")) {
            send(exchange, 200, String.valueOf(System.currentTimeMillis() / 1000).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.out.println("Usage: ProviderServer root_folder port");
            return;
        }
        ProviderServer server = new ProviderServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("stand-in serving " + args[0] + " on port " + server.port());
    }
}
