/*
 * Stand-in for every HTTPS server the app calls (NetEase Cloud Music, QQ Music, their cover and audio hosts,
 * MyMemory, and, through other handler classes, announcements, updates, sources, mirrors and AudD).
 * One plain-JDK HttpsServer on 127.0.0.1:443 routes each request by its Host header. The JVM maps the hosts
 * to 127.0.0.1 (-Djdk.net.hosts.file=stubs/hosts) and trusts the certificate made by stubs/cert.sh.
 * If the port is taken, a stand-in serving this tree's stubs folder is reused; another one (a parallel test run of
 * another checkout) is waited out.
 * Run standalone: javac -d DIR stubs/*.java && java -Dstubs.keystore=target/stubs/ks.p12 -cp DIR StubServer
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private static HttpsServer server;

    /** Hosts whose handlers belong to other areas: host -> class name with a static handle(HttpExchange). */
    private static final Map<String, String> OTHERS = Map.ofEntries(
            Map.entry("announcements.example", "AnnouncementsStub"),
            Map.entry("updates.example", "UpdatesStub"),
            Map.entry("gitee.com", "UpdatesStub"),
            Map.entry("sources.example", "SourcesStub"),
            Map.entry("ghproxy.net", "SourcesStub"),
            Map.entry("mirror.ghproxy.com", "SourcesStub"),
            Map.entry("raw.gitmirror.com", "SourcesStub"),
            Map.entry("raw.githubusercontent.com", "SourcesStub"),
            Map.entry("cdn.jsdelivr.net", "SourcesStub"),
            Map.entry("gh-proxy.org", "SourcesStub"),
            Map.entry("api.audd.io", "AuddStub"));

    public static synchronized void start() {
        if (server != null) return;
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/ks.p12"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = null;
            for (int waited = 0; s == null; waited++) { // counts seconds: Robolectric stops the clock of instrumented code
                try {
                    s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 64);
                } catch (BindException taken) {
                    // This tree's stand-in already serves the port; another tree's (say another test run) is waited out.
                    if (servesThisTree() || waited > 900) return;
                    Thread.sleep(1000);
                }
            }
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StubServer::route);
            s.setExecutor(Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
    }

    private static String dataDir() {
        return Path.of(System.getProperty("stubs.dir", "stubs")).toAbsolutePath().normalize().toString();
    }

    /** Asks the server holding the port which stubs folder it serves (https://localhost/stubs/dir). */
    private static boolean servesThisTree() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://localhost/stubs/dir").openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            return c.getResponseCode() == 200 && new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).equals(dataDir());
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in server on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    private static void route(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT).replaceAll(":\\d+$", "");
            if (host.equals("music.163.com")) NeteaseStub.handle(ex);
            else if (host.equals("y.qq.com") || host.endsWith(".y.qq.com")) QqStub.handle(ex);
            else if (host.endsWith(".music.126.net") || host.equals("y.gtimg.cn")) Stubs.media(ex);
            else if (host.equals("api.mymemory.translated.net")) TranslateStub.handle(ex);
            else if (OTHERS.containsKey(host)) dispatch(OTHERS.get(host), ex);
            else if (host.equals("localhost") && ex.getRequestURI().getPath().equals("/stubs/dir")) Stubs.status(ex, 200, dataDir());
            else Stubs.status(ex, 404, "unknown host " + host);
        } catch (Throwable t) {
            try {
                Stubs.status(ex, 500, String.valueOf(t));
            } catch (Throwable ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private static void dispatch(String className, HttpExchange ex) throws Throwable {
        Method handle;
        try {
            handle = Class.forName(className).getMethod("handle", HttpExchange.class);
        } catch (ClassNotFoundException | NoSuchMethodException missing) {
            Stubs.status(ex, 404, "no handler " + className);
            return;
        }
        try {
            handle.invoke(null, ex);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
