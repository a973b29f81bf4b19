/*
 * Stand-in for the MyMemory translation API (api.mymemory.translated.net/get).
 */
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;

public class TranslateStub {
    public static void handle(HttpExchange ex) throws IOException {
        Stubs.status(ex, 404, "not found");
    }
}
