// Stand-in for the ad services (the Evrovel service and the ad SDK's servers): one small HTTP
// server on 127.0.0.1 that answers each path with what a run gives it and records every request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServer implements AutoCloseable {
    /** A request as it arrived. */
    public record Request(String method, String path, String query, Map<String, List<String>> headers, String body) {
    }

    /** An answer: status, content type and body. */
    public record Response(int status, String contentType, byte[] body) {
        public static Response json(String json) {
            return new Response(200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response status(int status) {
            return new Response(status, "text/plain", new byte[0]);
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private final HttpServer server;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::exchange);
        server.start();
    }

    /** http://127.0.0.1:port, with no slash at the end. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers requests to this path (a path that ends in "/" takes every path below it). */
    public StandInServer route(String path, Handler handler) {
        routes.put(path, handler);
        return this;
    }

    /** Serves the same content at this path. */
    public StandInServer serve(String path, String contentType, byte[] body) {
        return route(path, request -> new Response(200, contentType, body));
    }

    /** The requests received so far, in order. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests received so far at this path. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests()) {
            if (request.path().equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private Handler find(String path) {
        Handler handler = routes.get(path);
        for (String prefix = path; handler == null && prefix.lastIndexOf('/') >= 0; ) {
            prefix = prefix.substring(0, prefix.lastIndexOf('/'));
            handler = routes.get(prefix + "/");
        }
        return handler;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), Map.copyOf(exchange.getRequestHeaders()),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        synchronized (requests) {
            requests.add(request);
        }
        Handler handler = find(request.path());
        Response response;
        try {
            response = handler == null ? Response.status(404) : handler.handle(request);
        } catch (Exception e) {
            response = Response.status(500);
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType());
        exchange.sendResponseHeaders(response.status(), response.body().length == 0 ? -1 : response.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body());
        }
    }
}
