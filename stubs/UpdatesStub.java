/*
 * Stand-in for the update host (updates.example, and gitee.com named by BuildConfig): <repo>/raw/<branch>/update.json
 * answers stubs/updates/update.json with a bare download_url file name turned into this host's release link;
 * <repo>/releases/download/<file> serves that file from stubs/updates/ (the update package). Dispatched by StubServer.
 */
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdatesStub {
    private static final Pattern DOWNLOAD = Pattern.compile("(\"(?:download_url|url)\"\\s*:\\s*\")([^\"/]+)\"");

    public static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        Path dir = Path.of(System.getProperty("stubs.dir", "stubs"), "updates");
        int raw = path.indexOf("/raw/");
        int rel = path.indexOf("/releases/download/");
        if (raw > 0 && path.endsWith("/update.json")) {
            String manifest = Files.readString(dir.resolve("update.json"));
            String base = "https://" + host + path.substring(0, raw) + "/releases/download/";
            Matcher m = DOWNLOAD.matcher(manifest);
            manifest = m.replaceAll(r -> Matcher.quoteReplacement(r.group(1) + base + r.group(2) + "\""));
            AnnouncementsStub.send(ex, 200, "application/json;charset=utf-8", manifest.getBytes(StandardCharsets.UTF_8));
        } else if (rel > 0 && Files.isRegularFile(dir.resolve(path.substring(rel + 19)))) {
            AnnouncementsStub.send(ex, 200, "application/vnd.android.package-archive",
                    Files.readAllBytes(dir.resolve(path.substring(rel + 19))));
        } else {
            AnnouncementsStub.send(ex, 404, "text/plain;charset=utf-8", ("not found " + path).getBytes(StandardCharsets.UTF_8));
        }
    }
}
