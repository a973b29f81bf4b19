/*
 * Stand-in for the custom-source site sources.example (the /lx/ page listing `const allFiles = [...]`) and for
 * the GitHub raw host and its mirrors (ghproxy.net, mirror.ghproxy.com, raw.gitmirror.com, cdn.jsdelivr.net,
 * gh-proxy.org) that serve the listed .js scripts. The scripts (LX Music form) resolve a song's URL through
 * /lx/url on this site, which answers from the stubs catalogue and serves its audio under /lx/audio/; it gives
 * no URL for a members-only song (the platform's own membership check decides those).
 */
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SourcesStub {
    /** Listed scripts: file name, version, update time. */
    static final String[][] SCRIPTS = {
            {"示例音源 v1.0.js", "1.0.0", "2024-03-01 08:00:00"},
            {"示例音源 v1.2.js", "1.2.0", "2024-06-18 21:30:00"},
    };
    static final String RAW = "https://raw.githubusercontent.com/muse-stub/lx-sources/main/";

    public static void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Stubs.params(ex);
        if (host.equals("sources.example") && path.equals("/lx/")) {
            List<Object> files = new ArrayList<>();
            for (String[] s : SCRIPTS)
                files.add(Stubs.obj("name", s[0], "version", s[1], "category", "音源", "time", s[2],
                        "size", script(s[1]).getBytes(StandardCharsets.UTF_8).length, "url", RAW + URLEncoder.encode(s[0], StandardCharsets.UTF_8).replace("+", "%20")));
            String page = "<html><body><script>\nconst allFiles = " + Stubs.toJson(files).replace("/", "\\/") + ";\n</script></body></html>";
            Stubs.send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("sources.example") && path.equals("/lx/url")) {
            Stubs.Song song = Stubs.song(q.get("id"));
            Stubs.json(ex, song == null ? Stubs.obj("code", 404, "msg", "no such song")
                    : song.vip ? Stubs.obj("code", 403, "msg", "members only")
                    : Stubs.obj("code", 0, "url", "https://sources.example/lx/audio/" + song.key + ".wav?quality=" + q.get("quality")));
        } else if (host.equals("sources.example") && path.startsWith("/lx/audio/")) {
            byte[] wav = Stubs.songAudio(path.substring(10).replace(".wav", ""));
            if (wav == null) Stubs.status(ex, 404, "no such song");
            else Stubs.send(ex, 200, "audio/wav", wav);
        } else {
            // Any host and path ending in a listed file name (raw link, proxy prefix, jsDelivr form) serves the script.
            String name = path.substring(path.lastIndexOf('/') + 1);
            for (String[] s : SCRIPTS)
                if (s[0].equals(name)) {
                    Stubs.send(ex, 200, "application/javascript; charset=utf-8", script(s[1]).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            Stubs.status(ex, 404, "not found");
        }
    }

    static String script(String version) {
        return """
                /**
                 * @name 示例音源
                 * @description 经 sources.example 解析播放地址
                 * @version %s
                 * @author muse-stub
                 */
                const { EVENT_NAMES, request, on, send } = globalThis.lx
                const qualitys = ['128k', '320k']
                on(EVENT_NAMES.request, ({ source, action, info }) => new Promise((resolve, reject) => {
                  if (action !== 'musicUrl') return reject(new Error('action not supported'))
                  const url = 'https://sources.example/lx/url?source=' + source + '&id=' + encodeURIComponent(info.musicInfo.songmid) + '&quality=' + info.type
                  request(url, { method: 'GET' }, (err, resp, body) => {
                    if (err || body.code !== 0) return reject(err || new Error(body.msg))
                    resolve(body.url)
                  })
                }))
                send(EVENT_NAMES.inited, { status: true, sources: {
                  wy: { name: '网易云音乐', type: 'music', actions: ['musicUrl'], qualitys },
                  tx: { name: 'QQ音乐', type: 'music', actions: ['musicUrl'], qualitys },
                } })
                """.formatted(version);
    }
}
