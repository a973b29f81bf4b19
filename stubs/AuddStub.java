/*
 * Stand-in for the AudD song-recognition API (multipart POST to https://api.audd.io/ with api_token and file).
 * It recognises an uploaded clip when its samples, scaled by one constant gain (a recording is raised by
 * StreamingWavRecorder), follow the generated audio of a catalogue song (Stubs.songAudio) from some point,
 * and answers result null (no match) otherwise.
 */
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AuddStub {
    public static void handle(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(Stubs.bodyBytes(ex), StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.replaceFirst(".*boundary=", "");
        String token = "", file = "";
        for (String part : body.split(boundary)) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            if (part.contains("name=\"api_token\"")) token = value.trim();
            if (part.contains("name=\"file\"")) file = value;
        }
        if (token.isEmpty() || file.length() < 1000) {
            Stubs.json(ex, Stubs.obj("status", "error", "error", Stubs.obj("error_code", token.isEmpty() ? 900 : 300,
                    "error_message", token.isEmpty() ? "api_token is missing" : "the audio file is too short")));
            return;
        }
        // The clip's samples past its WAV header; longer than one tone, it fits one song only.
        short[] clip = Stubs.samples(file.getBytes(StandardCharsets.ISO_8859_1));
        for (Stubs.Song s : Stubs.songs) {
            if (matches(clip, Stubs.samples(Stubs.songAudio(s.key)))) {
                Stubs.json(ex, Stubs.obj("status", "success", "result", Stubs.obj("artist", s.artist, "title", s.name,
                        "album", s.album, "timecode", "00:00", "song_link", "https://lis.tn/" + s.key)));
                return;
            }
        }
        Stubs.json(ex, Stubs.obj("status", "success", "result", null));
    }

    /**
     * Whether the song, from some offset, is the clip times one positive gain, read at the clip's loudest sample;
     * each sample may be off by 2% of the song's level there (the gain's rounding). Silence matches nothing.
     */
    static boolean matches(short[] clip, short[] song) {
        int peak = 0;
        for (int i = 1; i < clip.length; i++) if (Math.abs(clip[i]) > Math.abs(clip[peak])) peak = i;
        if (clip.length == 0 || clip[peak] == 0) return false;
        for (int at = 0; at + clip.length <= song.length; at++) {
            double gain = song[at + peak] / (double) clip[peak], slack = Math.abs(song[at + peak]) / 50.0;
            int i = 0;
            while (gain > 0 && i < clip.length && Math.abs(clip[i] * gain - song[at + i]) <= slack) i++;
            if (i == clip.length) return true;
        }
        return false;
    }
}
