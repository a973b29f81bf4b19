/*
 * Stand-in for NetEase Cloud Music's web API (music.163.com/api/...), answered from the stubs catalogue.
 * Signed in = cookie MUSIC_U holding a catalogue user's token.
 */
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NeteaseStub {
    public static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Stubs.params(ex);
        switch (path) {
            case "/api/search/get/web" -> Stubs.json(ex, search(q));
            default -> Stubs.status(ex, 404, "not found");
        }
    }

    static Map<String, Object> search(Map<String, String> q) {
        String s = q.getOrDefault("s", "");
        int limit = Integer.parseInt(q.getOrDefault("limit", "30")), offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        List<Object> out = new ArrayList<>();
        for (Stubs.Song song : Stubs.songs)
            if (Stubs.matches(song.name, s) || Stubs.matches(song.artist, s) || Stubs.matches(song.album, s)) out.add(song(song, false));
        return Stubs.obj("code", 200, "result", Stubs.obj("songs", page(out, offset, limit), "songCount", out.size()));
    }

    static List<Object> page(List<Object> all, int offset, int limit) {
        return all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit));
    }

    /** A song in the search form (artists/album/duration) or the detail form (ar/al/dt). */
    static Map<String, Object> song(Stubs.Song s, boolean detail) {
        long id = Long.parseLong(s.neteaseId);
        Map<String, Object> artist = Stubs.obj("id", artistId(s.artist), "name", s.artist);
        Map<String, Object> album = Stubs.obj("id", id + 500000, "name", s.album);
        if (detail) album.put("picUrl", "https://p1.music.126.net/cover/" + s.key + ".jpg");
        return Stubs.obj("id", id, "name", s.name, detail ? "ar" : "artists", List.of(artist), detail ? "al" : "album", album,
                detail ? "dt" : "duration", s.seconds * 1000, "fee", s.vip ? 1 : 0,
                "privilege", Stubs.obj("id", id, "fee", s.vip ? 1 : 0));
    }

    static long artistId(String name) {
        for (Stubs.Artist a : Stubs.artists) if (a.name.equals(name)) return Long.parseLong(a.neteaseId);
        return 0;
    }
}
