/*
 * Stand-in for the AudD song-recognition API (multipart POST to https://api.audd.io/ with api_token and file).
 * It recognises an uploaded clip when its audio data occurs in the generated audio of a catalogue song
 * (Stubs.songAudio), and answers result null (no match) otherwise.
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
        // The clip's audio data past its WAV header; longer than one tone, it fits one song only.
        String probe = file.substring(44);
        for (Stubs.Song s : Stubs.songs) {
            String audio = new String(Stubs.songAudio(s.key), StandardCharsets.ISO_8859_1);
            if (audio.contains(probe)) {
                Stubs.json(ex, Stubs.obj("status", "success", "result", Stubs.obj("artist", s.artist, "title", s.name,
                        "album", s.album, "timecode", "00:00", "song_link", "https://lis.tn/" + s.key)));
                return;
            }
        }
        Stubs.json(ex, Stubs.obj("status", "success", "result", null));
    }
}
