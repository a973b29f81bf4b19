/*
 * Stand-in for QQ Music's web API (c.y.qq.com / u.y.qq.com), answered from the stubs catalogue.
 */
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;

public class QqStub {
    public static void handle(HttpExchange ex) throws IOException {
        Stubs.status(ex, 404, "not found");
    }
}
