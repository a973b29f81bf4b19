/*
 * Stand-in for the announcement host (announcements.example): serves the JSON files in stubs/announcements/
 * by the last part of the request path (GET/HEAD), 404 for any other name. Dispatched by StubServer.
 */
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class AnnouncementsStub {
    public static void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().replaceFirst(".*/", "");
        Path file = Path.of(System.getProperty("stubs.dir", "stubs"), "announcements", name);
        if (name.isEmpty() || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain;charset=utf-8", ("no announcement list " + name).getBytes());
        } else {
            send(ex, 200, "application/json;charset=utf-8", Files.readAllBytes(file));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : bytes.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
