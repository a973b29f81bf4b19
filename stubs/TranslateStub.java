/*
 * Stand-in for the MyMemory translation API (api.mymemory.translated.net/get?q=..&langpair=src|dst).
 * It translates word by word with the catalogue's small glossary (English <-> Chinese); unknown words stay.
 */
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;

public class TranslateStub {
    public static void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = Stubs.params(ex);
        String text = q.getOrDefault("q", "").trim(), pair = q.getOrDefault("langpair", "");
        if (text.isEmpty() || !pair.contains("|")) {
            Stubs.json(ex, Stubs.obj("responseData", Stubs.obj("translatedText", "NO QUERY SPECIFIED. EXAMPLE REQUEST: GET?Q=HELLO&LANGPAIR=EN|IT"),
                    "responseStatus", 403, "responseDetails", "NO QUERY SPECIFIED"));
            return;
        }
        String target = pair.substring(pair.indexOf('|') + 1);
        StringBuilder out = new StringBuilder();
        if (target.startsWith("zh")) {
            for (String word : text.split("\\s+")) {
                String zh = Stubs.glossary.get(word.toLowerCase().replaceAll("[^a-z']", ""));
                if (out.length() > 0 && zh == null) out.append(' ');
                out.append(zh == null ? word : zh);
            }
        } else {
            String en = text;
            for (Map.Entry<String, String> e : Stubs.glossary.entrySet()) en = en.replace(e.getValue(), " " + e.getKey() + " ");
            out.append(en.trim().replaceAll("\\s+", " "));
        }
        Stubs.json(ex, Stubs.obj("responseData", Stubs.obj("translatedText", out.toString(), "match", 1), "responseStatus", 200,
                "responseDetails", "", "matches", java.util.List.of()));
    }
}
