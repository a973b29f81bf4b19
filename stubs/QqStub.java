/*
 * Stand-in for QQ Music's web API (c.y.qq.com fcgi endpoints and u.y.qq.com/cgi-bin/musicu.fcg), answered from
 * the stubs catalogue. Signed in = cookies uin (o0<uin> or <uin>) and qqmusic_key holding that user's token.
 * A members-only song gives a non-member no stream (empty purl).
 */
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike the real service, every reply comes from the shared in-memory catalogue in Stubs. The
 * create, delete and like calls change that catalogue in place, in the same liked lists the
 * NetEase stub uses.
 */
public class QqStub {
    static final String COVER = "https://y.gtimg.cn/music/photo_new/T002R300x300M000";
    static final Map<String, Object> NEED_LOGIN = Stubs.obj("code", 1000, "msg", "请先登录");

    public static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Stubs.params(ex);
        Stubs.User me = signedIn(ex);
        Object answer = switch (path) {
            case "/soso/fcgi-bin/client_search_cp" -> search(q.getOrDefault("w", ""), Integer.parseInt(q.getOrDefault("n", "20")));
            case "/soso/fcgi-bin/client_music_search_songlist" -> searchPlaylists(q.getOrDefault("query", ""));
            case "/v8/fcg-bin/fcg_myqq_toplist.fcg" -> toplists();
            case "/v8/fcg-bin/fcg_v8_toplist_cp.fcg" -> toplist(q.getOrDefault("topid", ""), Integer.parseInt(q.getOrDefault("song_num", "100")));
            case "/lyric/fcgi-bin/fcg_query_lyric_new.fcg" -> lyric(q);
            case "/rsc/fcgi-bin/fcg_user_created_diss" -> created(q.getOrDefault("hostuin", ""));
            case "/qzone/fcg-bin/fcg_ucc_getcdinfo_byids_cp.fcg" -> playlistSongs(q.getOrDefault("disstid", ""));
            case "/rsc/fcgi-bin/fcg_get_profile_homepage.fcg" -> profile(me);
            case "/splcloud/fcgi-bin/fcg_create_folder.fcg" -> create(q, me);
            case "/splcloud/fcgi-bin/fcg_delete_folder.fcg" -> delete(q, me);
            case "/splcloud/fcgi-bin/fcg_music_add2songdir.fcg" -> like(q.getOrDefault("midlist", ""), true, me);
            case "/splcloud/fcgi-bin/fcg_music_delbatchsong.fcg" -> like(q.getOrDefault("ids", ""), false, me);
            case "/cgi-bin/musicu.fcg" -> musicu(q.containsKey("data") ? q.get("data") : Stubs.body(ex), me);
            default -> null;
        };
        if (answer == null) Stubs.status(ex, 404, "not found");
        else Stubs.json(ex, answer);
    }

    static Stubs.User signedIn(HttpExchange ex) {
        Stubs.User u = Stubs.user(Stubs.cookie(ex, "uin"));
        String key = Stubs.cookie(ex, "qqmusic_key");
        return u != null && !key.isEmpty() && u.token.equals(key) ? u : null;
    }

    static Map<String, Object> track(Stubs.Song s) {
        return Stubs.obj("songmid", s.qqMid, "songname", s.name, "singer", List.of(Stubs.obj("mid", artistMid(s.artist), "name", s.artist)),
                "albumname", s.album, "albummid", "alb" + s.key, "interval", s.seconds, "pay", Stubs.obj("payplay", s.vip ? 1 : 0));
    }

    static List<Object> tracks(List<String> keys, int limit) {
        List<Object> out = new ArrayList<>();
        for (String k : keys) if (out.size() < limit && Stubs.song(k) != null) out.add(track(Stubs.song(k)));
        return out;
    }

    static String artistMid(String name) {
        for (Stubs.Artist a : Stubs.artists) if (a.name.equals(name)) return a.qqMid;
        return "";
    }

    static Map<String, Object> search(String w, int n) {
        List<String> keys = new ArrayList<>();
        for (Stubs.Song s : Stubs.songs)
            if (Stubs.matches(s.name, w) || Stubs.matches(s.artist, w) || Stubs.matches(s.album, w) || Stubs.matches(s.name + " " + s.artist, w)) keys.add(s.key);
        return Stubs.obj("code", 0, "data", Stubs.obj("keyword", w, "song", Stubs.obj("list", tracks(keys, n), "totalnum", keys.size())));
    }

    static Map<String, Object> playlistInfo(Stubs.Playlist p) {
        Stubs.User owner = Stubs.user(p.owner);
        return Stubs.obj("dissid", p.id, "tid", Long.parseLong(p.id), "dissname", p.name, "imgurl", COVER + "p" + p.id + ".jpg",
                "diss_cover", COVER + "p" + p.id + ".jpg", "song_count", p.songs.size(), "song_cnt", p.songs.size(),
                "listennum", p.playCount, "listen_num", p.playCount, "dirid", p.special == 5 ? 201 : 0,
                "creator", Stubs.obj("name", owner == null ? "QQ音乐" : owner.nickname));
    }

    static Map<String, Object> searchPlaylists(String query) {
        List<Object> list = new ArrayList<>();
        for (Stubs.Playlist p : Stubs.playlists) if (p.platform.equals("QQ") && p.special == 0 && Stubs.matches(p.name, query)) list.add(playlistInfo(p));
        return Stubs.obj("code", 0, "data", Stubs.obj("list", list, "sum", list.size()));
    }

    static Map<String, Object> toplists() {
        List<Object> list = new ArrayList<>();
        for (Stubs.Chart c : Stubs.charts) {
            if (!c.platform.equals("QQ")) continue;
            List<Object> top = new ArrayList<>();
            for (String k : c.songs.subList(0, Math.min(3, c.songs.size())))
                top.add(Stubs.obj("songname", Stubs.song(k).name, "singername", Stubs.song(k).artist));
            // The listen count here is invented as 100000 per chart track rather than taken from
            // real play data.
            list.add(Stubs.obj("id", Integer.parseInt(c.id), "topTitle", c.name, "update", c.update, "picUrl", COVER + "c" + c.id + ".jpg",
                    "listenCount", c.songs.size() * 100000L, "songList", top));
        }
        return Stubs.obj("code", 0, "data", Stubs.obj("topList", list));
    }

    static Map<String, Object> toplist(String topid, int num) {
        for (Stubs.Chart c : Stubs.charts)
            if (c.platform.equals("QQ") && c.id.equals(topid)) {
                List<Object> songlist = new ArrayList<>();
                for (Object t : tracks(c.songs, num)) songlist.add(Stubs.obj("data", t));
                return Stubs.obj("code", 0, "topinfo", Stubs.obj("ListName", c.name, "topID", c.id), "update_time", c.update,
                        "songlist", songlist, "total_song_num", c.songs.size());
            }
        return Stubs.obj("code", -1, "msg", "榜单不存在");
    }

    static Map<String, Object> lyric(Map<String, String> q) {
        Stubs.Song s = Stubs.song(q.getOrDefault("songmid", ""));
        if (s == null) return Stubs.obj("retcode", -1901, "code", -1901, "lyric", "", "trans", "");
        String lyric = "1".equals(q.get("nobase64")) ? s.lrc : Base64.getEncoder().encodeToString(s.lrc.getBytes(StandardCharsets.UTF_8));
        return Stubs.obj("retcode", 0, "code", 0, "lyric", lyric, "trans", "");
    }

    static Map<String, Object> created(String hostuin) {
        Stubs.User u = Stubs.user(hostuin);
        List<Object> list = new ArrayList<>();
        if (u != null) for (Stubs.Playlist p : Stubs.playlists) if (p.platform.equals("QQ") && p.owner.equals(u.uid)) list.add(playlistInfo(p));
        return Stubs.obj("code", 0, "data", Stubs.obj("hostuin", hostuin, "totoal", list.size(), "disslist", list));
    }

    static Map<String, Object> playlistSongs(String disstid) {
        for (Stubs.Playlist p : Stubs.playlists)
            if (p.platform.equals("QQ") && p.id.equals(disstid)) {
                Map<String, Object> cd = playlistInfo(p);
                cd.put("disstid", p.id);
                cd.put("songlist", tracks(p.songs, 1000));
                return Stubs.obj("code", 0, "cdlist", List.of(cd));
            }
        return Stubs.obj("code", -1, "cdlist", List.of());
    }

    static Map<String, Object> profile(Stubs.User me) {
        if (me == null) return NEED_LOGIN;
        return Stubs.obj("code", 0, "data", Stubs.obj("creator", Stubs.obj("uin", me.qqUin, "nick", me.nickname,
                "headpic", COVER + "u" + me.uid + ".jpg")));
    }

    static boolean owns(Map<String, String> q, Stubs.User me) {
        return me != null && me.qqUin.equals(q.getOrDefault("hostuin", q.getOrDefault("uin", "")).replaceFirst("^o0*", ""));
    }

    static Map<String, Object> create(Map<String, String> q, Stubs.User me) {
        if (!owns(q, me)) return NEED_LOGIN;
        String name = q.getOrDefault("dissname", "").trim();
        if (name.isEmpty()) return Stubs.obj("code", 1, "msg", "歌单名不能为空");
        Stubs.Playlist p = new Stubs.Playlist();
        p.id = Stubs.newId();
        p.platform = "QQ"; p.owner = me.uid; p.name = name; p.songs = new java.util.concurrent.CopyOnWriteArrayList<>();
        Stubs.playlists.add(p);
        return Stubs.obj("code", 0, "dirid", Integer.parseInt(p.id), "dissid", p.id);
    }

    static Map<String, Object> delete(Map<String, String> q, Stubs.User me) {
        if (!owns(q, me)) return NEED_LOGIN;
        for (Stubs.Playlist p : Stubs.playlists)
            if (p.platform.equals("QQ") && p.id.equals(q.get("dissid")) && p.owner.equals(me.uid) && p.special == 0) {
                Stubs.playlists.remove(p);
                return Stubs.obj("code", 0);
            }
        return Stubs.obj("code", 2, "msg", "歌单不存在或不能删除");
    }

    /** Adds to or removes from the account's 我喜欢 list (dirid 201) the songs named by mid. */
    static Map<String, Object> like(String mids, boolean liked, Stubs.User me) {
        if (me == null) return NEED_LOGIN;
        List<String> songs = NeteaseStub.liked(me, "QQ").songs;
        for (String mid : mids.split(",")) {
            Stubs.Song s = Stubs.song(mid.trim());
            if (s == null) return Stubs.obj("code", 3, "msg", "歌曲不存在");
            songs.remove(s.key);
            if (liked) songs.add(0, s.key);
        }
        return Stubs.obj("code", 0);
    }

    /** musicu.fcg: one or more {"req_x":{"module":..,"method":..,"param":{..}}} requests in a JSON body or the data parameter. */
    static Map<String, Object> musicu(String data, Stubs.User me) {
        Map<String, Object> out = Stubs.obj("code", 0);
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\\{\\s*\"module\"\\s*:\\s*\"([^\"]+)\"").matcher(data);
        while (m.find()) {
            // Only the vkey and VIP-login modules are answered here; any other module gets code
            // 1000. The real musicu.fcg endpoint also serves other modules, such as search.
            Object answer = switch (m.group(2)) {
                case "vkey.GetVkeyServer" -> vkey(data, me);
                case "VipLogin.VipLoginInter" -> me == null ? null
                        : Stubs.obj("identity", Stubs.obj("IsVip", me.vip ? 1 : 0, "HugeVip", me.vip ? 1 : 0));
                default -> null;
            };
            out.put(m.group(1), answer == null ? Stubs.obj("code", 1000) : Stubs.obj("code", 0, "data", answer));
        }
        return out;
    }

    static Map<String, Object> vkey(String data, Stubs.User me) {
        List<Object> info = new ArrayList<>();
        Matcher list = Pattern.compile("\"songmid\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(data);
        Matcher mid = Pattern.compile("\"([^\"]+)\"").matcher(list.find() ? list.group(1) : "");
        while (mid.find()) {
            Stubs.Song s = Stubs.song(mid.group(1));
            boolean playable = s != null && (!s.vip || me != null && me.vip);
            // The vkey in each stream URL is the fixed word "stub" and the sip host list below is
            // a single fixed entry. The real service issues keys generated per request.
            info.add(Stubs.obj("songmid", mid.group(1), "purl", playable ? "audio/" + s.qqMid + ".wav?vkey=stub" : "", "result", playable ? 0 : 104003));
        }
        return Stubs.obj("sip", List.of("https://y.gtimg.cn/"), "midurlinfo", info);
    }
}
