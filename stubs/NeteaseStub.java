/*
 * Stand-in for NetEase Cloud Music's web API (music.163.com/api/...), answered from the stubs catalogue.
 * Signed in = cookie MUSIC_U holding a catalogue user's token. Members-only songs give a non-member only
 * the preview clip, with its length in freeTrialInfo.
 */
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike the real service, every reply is built from the shared in-memory catalogue in Stubs. The
 * like, create and delete calls change that catalogue's playlist lists in place, and the QQ stub
 * reads the same liked lists.
 */
public class NeteaseStub {
    static final String COVER = "https://p1.music.126.net/cover/";

    public static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Stubs.params(ex);
        Stubs.User me = signedIn(ex);
        Object answer = switch (path.replaceFirst("/\\d+$", "/{id}").replaceFirst("R_SO_4_\\d+$", "{song}")) {
            case "/api/search/get/web" -> search(q);
            case "/api/song/enhance/player/url" -> playerUrl(q, me);
            case "/api/song/lyric" -> lyric(q);
            case "/api/v3/song/detail" -> detail(ids(q.getOrDefault("c", "")));
            case "/api/toplist" -> toplist();
            case "/api/personalized/newsong" -> newSongs(q);
            case "/api/personalized/playlist" -> Stubs.obj("code", 200, "result", publicPlaylists(q));
            case "/api/v1/playlist/detail", "/api/v6/playlist/detail" -> playlist(q);
            case "/api/artist/list" -> artistList(q);
            case "/api/v1/resource/comments/{song}" -> comments(path, q);
            case "/api/v1/user/detail/{id}" -> userDetail(path.substring(path.lastIndexOf('/') + 1));
            case "/api/user/playlist" -> Stubs.obj("code", 200, "playlist", userPlaylists(q.getOrDefault("uid", "")));
            case "/api/nuser/account/get" -> account(me);
            case "/api/song/like/get" -> likeList(me);
            case "/api/radio/like" -> like(q, me);
            case "/api/playlist/create" -> create(q, me);
            case "/api/playlist/delete" -> delete(q, me);
            default -> null;
        };
        if (answer == null) Stubs.status(ex, 404, "not found");
        else Stubs.json(ex, answer);
    }

    static Stubs.User signedIn(HttpExchange ex) {
        String token = Stubs.cookie(ex, "MUSIC_U");
        for (Stubs.User u : Stubs.users) if (!token.isEmpty() && u.token.equals(token)) return u;
        return null;
    }

    static final Map<String, Object> NEED_LOGIN = Stubs.obj("code", 301, "msg", "需要登录");

    static Map<String, Object> search(Map<String, String> q) {
        String s = q.getOrDefault("s", "");
        int limit = Integer.parseInt(q.getOrDefault("limit", "30")), offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        List<Object> out = new ArrayList<>();
        switch (q.getOrDefault("type", "1")) {
            case "100" -> {
                for (Stubs.Artist a : Stubs.artists) if (Stubs.matches(a.name, s)) out.add(artist(a));
                return Stubs.obj("code", 200, "result", Stubs.obj("artists", page(out, offset, limit), "artistCount", out.size()));
            }
            case "1000" -> {
                for (Stubs.Playlist p : Stubs.playlists)
                    if (p.platform.equals("NETEASE") && p.special == 0 && Stubs.matches(p.name, s)) out.add(playlistInfo(p));
                return Stubs.obj("code", 200, "result", Stubs.obj("playlists", page(out, offset, limit), "playlistCount", out.size()));
            }
            default -> {
                for (Stubs.Song song : Stubs.songs)
                    if (Stubs.matches(song.name, s) || Stubs.matches(song.artist, s) || Stubs.matches(song.album, s)
                            || Stubs.matches(song.name + " " + song.artist, s)) out.add(song(song, false));
                return Stubs.obj("code", 200, "result", Stubs.obj("songs", page(out, offset, limit), "songCount", out.size()));
            }
        }
    }

    static List<Object> page(List<Object> all, int offset, int limit) {
        return new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit)));
    }

    /** Numbers in a parameter such as ids=[1,2] or c=[{"id":1}]. */
    static List<String> ids(String raw) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(raw);
        while (m.find()) out.add(m.group());
        return out;
    }

    /** A song in the search form (artists/album/duration) or the detail form (ar/al/dt). */
    static Map<String, Object> song(Stubs.Song s, boolean detail) {
        long id = Long.parseLong(s.neteaseId);
        // Album ids here are invented as the song id plus 500000. The real service gives albums
        // ids of their own.
        Map<String, Object> album = Stubs.obj("id", id + 500000, "name", s.album);
        if (detail) album.put("picUrl", COVER + s.key + ".jpg");
        return Stubs.obj("id", id, "name", s.name, detail ? "ar" : "artists", List.of(Stubs.obj("id", artistId(s.artist), "name", s.artist)),
                detail ? "al" : "album", album, detail ? "dt" : "duration", s.seconds * 1000, "fee", s.vip ? 1 : 0,
                "privilege", Stubs.obj("id", id, "fee", s.vip ? 1 : 0));
    }

    static List<Object> songs(List<String> keys, int limit) {
        List<Object> out = new ArrayList<>();
        for (String k : keys) if (out.size() < limit && Stubs.song(k) != null) out.add(song(Stubs.song(k), true));
        return out;
    }

    static long artistId(String name) {
        for (Stubs.Artist a : Stubs.artists) if (a.name.equals(name)) return Long.parseLong(a.neteaseId);
        return 0;
    }

    static Map<String, Object> artist(Stubs.Artist a) {
        long songs = Stubs.songs.stream().filter(s -> s.artist.equals(a.name)).count();
        long albums = Stubs.songs.stream().filter(s -> s.artist.equals(a.name)).map(s -> s.album).distinct().count();
        return Stubs.obj("id", Long.parseLong(a.neteaseId), "name", a.name, "picUrl", COVER + "a" + a.neteaseId + ".jpg",
                "briefDesc", a.brief, "musicSize", songs, "albumSize", albums);
    }

    static Map<String, Object> playerUrl(Map<String, String> q, Stubs.User me) {
        List<Object> data = new ArrayList<>();
        for (String id : ids(q.getOrDefault("ids", q.getOrDefault("id", "")))) {
            Stubs.Song s = Stubs.song(id);
            if (s == null) {
                data.add(Stubs.obj("id", Long.parseLong(id), "url", null, "code", 404));
                continue;
            }
            boolean clip = s.vip && (me == null || !me.vip);
            data.add(Stubs.obj("id", Long.parseLong(id), "url", "https://m701.music.126.net/audio/" + s.key + ".wav" + (clip ? "?trial=1" : ""),
                    "br", 128000, "type", "wav", "code", 200, "fee", s.vip ? 1 : 0,
                    "freeTrialInfo", clip ? Stubs.obj("start", 0, "end", 30) : null));
        }
        return Stubs.obj("code", 200, "data", data);
    }

    static Map<String, Object> lyric(Map<String, String> q) {
        Stubs.Song s = Stubs.song(q.getOrDefault("id", ""));
        if (s == null) return Stubs.obj("code", 200, "nolyric", true);
        return Stubs.obj("code", 200, "lrc", Stubs.obj("version", 1, "lyric", s.lrc), "tlyric", Stubs.obj("version", 0, "lyric", ""));
    }

    static Map<String, Object> detail(List<String> ids) {
        List<Object> songs = songs(ids, 1000), privileges = new ArrayList<>();
        for (Object o : songs) privileges.add(((Map<?, ?>) o).get("privilege"));
        return Stubs.obj("code", 200, "songs", songs, "privileges", privileges);
    }

    static Map<String, Object> toplist() {
        List<Object> list = new ArrayList<>();
        for (Stubs.Chart c : Stubs.charts) {
            if (!c.platform.equals("NETEASE")) continue;
            List<Object> tracks = new ArrayList<>();
            for (String k : c.songs.subList(0, Math.min(3, c.songs.size())))
                tracks.add(Stubs.obj("first", Stubs.song(k).name, "second", Stubs.song(k).artist));
            // The chart's play count here is made up as 100000 per track in the chart, not a
            // measured figure as the real service reports.
            list.add(Stubs.obj("id", Long.parseLong(c.id), "name", c.name, "updateFrequency", c.update,
                    "coverImgUrl", COVER + "c" + c.id + ".jpg", "playCount", c.songs.size() * 100000L, "tracks", tracks));
        }
        return Stubs.obj("code", 200, "list", list);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> newSongs(Map<String, String> q) {
        List<Object> result = new ArrayList<>();
        for (Stubs.Song s : Stubs.songs) {
            Map<String, Object> song = song(s, false);
            ((Map<String, Object>) song.get("album")).put("picUrl", COVER + s.key + ".jpg");
            result.add(Stubs.obj("id", song.get("id"), "name", s.name, "picUrl", COVER + s.key + ".jpg", "song", song));
        }
        return Stubs.obj("code", 200, "result", page(result, 0, Integer.parseInt(q.getOrDefault("limit", "10"))));
    }

    static List<Object> publicPlaylists(Map<String, String> q) {
        List<Object> out = new ArrayList<>();
        for (Stubs.Playlist p : Stubs.playlists) if (p.platform.equals("NETEASE") && p.owner.equals("-")) out.add(playlistInfo(p));
        return page(out, 0, Integer.parseInt(q.getOrDefault("limit", "30")));
    }

    static Map<String, Object> playlistInfo(Stubs.Playlist p) {
        Stubs.User owner = Stubs.user(p.owner);
        return Stubs.obj("id", Long.parseLong(p.id), "name", p.name, "coverImgUrl", COVER + "p" + p.id + ".jpg", "picUrl", COVER + "p" + p.id + ".jpg",
                "trackCount", p.songs.size(), "playCount", p.playCount, "specialType", p.special, "userId", owner == null ? 1 : Long.parseLong(owner.uid),
                "creator", Stubs.obj("nickname", owner == null ? "网易云音乐" : owner.nickname, "userId", owner == null ? 1 : Long.parseLong(owner.uid)));
    }

    /** A playlist, or a chart (NetEase charts are playlists), with its tracks (n limits them). */
    static Map<String, Object> playlist(Map<String, String> q) {
        String id = q.getOrDefault("id", "");
        int n = Integer.parseInt(q.getOrDefault("n", "1000"));
        for (Stubs.Playlist p : Stubs.playlists)
            if (p.platform.equals("NETEASE") && p.id.equals(id)) {
                Map<String, Object> info = playlistInfo(p);
                info.put("tracks", songs(p.songs, n));
                return Stubs.obj("code", 200, "playlist", info);
            }
        for (Stubs.Chart c : Stubs.charts)
            if (c.platform.equals("NETEASE") && c.id.equals(id))
                return Stubs.obj("code", 200, "playlist", Stubs.obj("id", Long.parseLong(id), "name", c.name, "updateFrequency", c.update,
                        "coverImgUrl", COVER + "c" + id + ".jpg", "trackCount", c.songs.size(), "tracks", songs(c.songs, n)));
        return Stubs.obj("code", 404, "msg", "歌单不存在");
    }

    static Map<String, Object> artistList(Map<String, String> q) {
        List<Object> out = new ArrayList<>();
        for (Stubs.Artist a : Stubs.artists) if (a.cat.equals(q.getOrDefault("cat", "1001"))) out.add(artist(a));
        return Stubs.obj("code", 200, "artists", page(out, Integer.parseInt(q.getOrDefault("offset", "0")), Integer.parseInt(q.getOrDefault("limit", "30"))));
    }

    /** Comments with at least 100 likes are hot; each top-level comment carries the replies to it in beReplied. */
    static Map<String, Object> comments(String path, Map<String, String> q) {
        Stubs.Song s = Stubs.song(path.substring(path.lastIndexOf('_') + 1));
        List<Object> hot = new ArrayList<>(), latest = new ArrayList<>();
        for (Stubs.Comment c : Stubs.comments) {
            if (s == null || !c.song.equals(s.key) || !c.replyTo.equals("-")) continue;
            List<Object> replies = new ArrayList<>();
            for (Stubs.Comment r : Stubs.comments)
                if (r.replyTo.equals(c.id)) replies.add(Stubs.obj("beRepliedCommentId", Long.parseLong(r.id), "content", r.content,
                        "time", r.time, "likedCount", r.likes, "user", commentUser(r.uid)));
            Map<String, Object> o = Stubs.obj("commentId", Long.parseLong(c.id), "content", c.content, "likedCount", c.likes,
                    "time", c.time, "user", commentUser(c.uid), "beReplied", replies);
            (c.likes >= 100 ? hot : latest).add(o);
        }
        int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
        return Stubs.obj("code", 200, "hotComments", page(hot, 0, limit), "comments", page(latest, 0, limit), "total", hot.size() + latest.size());
    }

    static Map<String, Object> commentUser(String uid) {
        Stubs.User u = Stubs.user(uid);
        return Stubs.obj("userId", Long.parseLong(uid), "nickname", u == null ? "" : u.nickname, "avatarUrl", COVER + "u" + uid + ".jpg");
    }

    static Map<String, Object> userDetail(String uid) {
        Stubs.User u = Stubs.user(uid);
        if (u == null || !uid.equals(u.uid)) return Stubs.obj("code", 404, "msg", "用户不存在");
        int following = 0, followers = 0;
        for (Stubs.User o : Stubs.users) if (o != u) { following++; followers++; }
        // Level 6, the listened-song count (1200 plus the catalogue size) and both follow counts
        // (every other catalogue user) are fixed or derived values here. They are the same for
        // every profile, unlike the real per-user figures.
        return Stubs.obj("code", 200, "level", 6, "listenSongs", 1200 + Stubs.songs.size(),
                "profile", Stubs.obj("userId", Long.parseLong(u.uid), "nickname", u.nickname, "avatarUrl", COVER + "u" + u.uid + ".jpg",
                        "signature", u.signature, "followeds", followers, "follows", following, "vipType", u.vip ? 11 : 0));
    }

    static List<Object> userPlaylists(String uid) {
        List<Object> out = new ArrayList<>();
        for (Stubs.Playlist p : Stubs.playlists) if (p.platform.equals("NETEASE") && p.owner.equals(uid)) out.add(playlistInfo(p));
        return out;
    }

    static Stubs.Playlist liked(Stubs.User me, String platform) {
        for (Stubs.Playlist p : Stubs.playlists) if (p.platform.equals(platform) && p.owner.equals(me.uid) && p.special == 5) return p;
        return null;
    }

    static Map<String, Object> account(Stubs.User me) {
        if (me == null) return Stubs.obj("code", 200, "account", null, "profile", null);
        // The account user name is always "stub_" followed by the uid here, not a real account
        // name.
        return Stubs.obj("code", 200, "account", Stubs.obj("id", Long.parseLong(me.uid), "userName", "stub_" + me.uid, "vipType", me.vip ? 11 : 0),
                "profile", Stubs.obj("userId", Long.parseLong(me.uid), "nickname", me.nickname, "avatarUrl", COVER + "u" + me.uid + ".jpg",
                        "vipType", me.vip ? 11 : 0));
    }

    static Map<String, Object> likeList(Stubs.User me) {
        if (me == null) return NEED_LOGIN;
        List<Object> ids = new ArrayList<>();
        for (String k : liked(me, "NETEASE").songs) ids.add(Long.parseLong(Stubs.song(k).neteaseId));
        return Stubs.obj("code", 200, "ids", ids, "checkPoint", System.currentTimeMillis());
    }

    static Map<String, Object> like(Map<String, String> q, Stubs.User me) {
        if (me == null) return NEED_LOGIN;
        Stubs.Song s = Stubs.song(q.getOrDefault("trackId", ""));
        if (s == null) return Stubs.obj("code", 404, "msg", "歌曲不存在");
        List<String> songs = liked(me, "NETEASE").songs;
        songs.remove(s.key);
        if (!"false".equals(q.get("like"))) songs.add(0, s.key);
        return Stubs.obj("code", 200, "playlistId", Long.parseLong(liked(me, "NETEASE").id));
    }

    static Map<String, Object> create(Map<String, String> q, Stubs.User me) {
        if (me == null) return NEED_LOGIN;
        String name = q.getOrDefault("name", "").trim();
        if (name.isEmpty()) return Stubs.obj("code", 400, "msg", "歌单名不能为空");
        Stubs.Playlist p = new Stubs.Playlist();
        p.id = Stubs.newId();
        p.platform = "NETEASE"; p.owner = me.uid; p.name = name; p.songs = new java.util.concurrent.CopyOnWriteArrayList<>();
        Stubs.playlists.add(p);
        return Stubs.obj("code", 200, "id", Long.parseLong(p.id), "playlist", playlistInfo(p));
    }

    static Map<String, Object> delete(Map<String, String> q, Stubs.User me) {
        if (me == null) return NEED_LOGIN;
        for (Stubs.Playlist p : Stubs.playlists)
            if (p.platform.equals("NETEASE") && p.id.equals(q.get("id")) && p.owner.equals(me.uid) && p.special == 0) {
                Stubs.playlists.remove(p);
                return Stubs.obj("code", 200, "id", Long.parseLong(p.id));
            }
        return Stubs.obj("code", 404, "msg", "歌单不存在或不能删除");
    }
}
