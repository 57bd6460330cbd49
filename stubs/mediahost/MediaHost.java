// Stand-in for the app's media host (http://media-host.example), which can't be reached here: serves
// thumbnails and videos from a folder and counts views for the view-count API. The JVM's standard proxy
// settings route plain HTTP to it, so the app's URLs stay as they are.
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class MediaHost {
    private final File root;
    private final HttpServer server;
    private final Map<String, Integer> views = new HashMap<>();
    private final Map<String, Integer> drops = new HashMap<>();

    /** Serves {@code root} on a free port of 127.0.0.1 and points http.proxyHost/http.proxyPort at it. */
    public MediaHost(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public synchronized int views(String id) {
        return views.getOrDefault(id, 0);
    }

    /** Cuts each later response for {@code path} after {@code bytes} of its body, as a dropped connection does. */
    public synchronized void drop(String path, int bytes) {
        drops.put(path, bytes);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        byte[] body;
        if (path.equals("/api/api.php") && query != null && query.startsWith("action=view_count&id=")) {
            String id = query.substring("action=view_count&id=".length());
            int count;
            synchronized (this) {
                count = views.merge(id, 1, Integer::sum);
            }
            body = ("{\"result\":[{\"id\":\"" + id + "\",\"views\":" + count + "}]}").getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(root, path);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
            Integer cut;
            synchronized (this) {
                cut = drops.get(path);
            }
            if (cut != null) {
                // Chunked, so the client sees the body end early; the server closes the connection on the throw.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, cut);
                out.flush();
                throw new IOException("connection dropped");
            }
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
