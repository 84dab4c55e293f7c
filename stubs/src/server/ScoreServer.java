/*
 * Stand-in for the app's server, which cannot be had: a small HTTP server on this machine that
 * answers every request of shared/api.md from a data file (stubs/cricket-data.json by default,
 * or the file named by the setting -Dstubs.data=PATH) and from what each request sends.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreServer {

    /** Match kinds that match_type asks for: 0 upcoming, 1 live, 2 results. */
    private static final String[] KINDS = {"UPCOMING", "LIVE", "RESULT"};

    private final HttpServer http;
    private volatile JSONObject data;
    /** Votes recorded so far: match id to the counts of team_a and team_b. */
    private final Map<String, int[]> votes = new HashMap<>();
    private final byte[] picture;

    public ScoreServer(int port, String dataFile) throws IOException {
        load(dataFile);
        picture = placeholderPicture();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "score-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
    }

    /** Starts a server on the port of a base URL such as http://127.0.0.1:18089/. */
    public static ScoreServer start(String baseUrl) throws IOException {
        ScoreServer server = new ScoreServer(URI.create(baseUrl).getPort(), System.getProperty("stubs.data", defaultData()));
        server.http.start();
        return server;
    }

    public static String defaultData() {
        return Paths.get("stubs", "cricket-data.json").toAbsolutePath().toString();
    }

    /** Reads another data file; votes recorded so far are dropped. */
    public synchronized void load(String dataFile) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile, e);
        }
        votes.clear();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        byte[] body;
        String type = "application/json";
        try {
            if (path.startsWith("/img/")) {
                body = picture;
                type = "image/png";
            } else {
                Map<String, String> params = params(exchange);
                body = reply(path.substring(path.lastIndexOf('/') + 1), params, base).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            body = ("{\"status\":\"Failed\",\"message\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Form fields of a POST body and the query string of a GET, together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String form;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            form = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
        for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private synchronized Object reply(String name, Map<String, String> p, String base) throws JSONException {
        JSONObject d = data;
        switch (name) {
            case "app_details.php": {
                JSONObject reply = new JSONObject(d.getJSONObject("app").toString());
                // Only the app's own welcome request gets the opening status.
                if (!"welcome".equals(p.get("type")) || !"101".equals(p.get("para_num"))) {
                    reply.put("s", "0");
                }
                return reply.put("au", base);
            }
            case "home_matches.php": {
                JSONArray current = new JSONArray();
                for (JSONObject m : objects(d.getJSONArray("matches"))) {
                    if (!KINDS[0].equals(m.getString("MatchState"))) {
                        current.put(withImages(m, base));
                    }
                }
                return new JSONObject().put("matches", current).put("latestnews", news(d, "0", base))
                        .put("nextmatches", nextMatches(d, base));
            }
            case "live_matches.php": {
                JSONArray list = new JSONArray();
                String kind = kind(p.get("match_type"));
                for (JSONObject m : objects(d.getJSONArray("matches"))) {
                    if (m.getString("MatchState").equals(kind)) {
                        list.put(withImages(m, base));
                    }
                }
                return new JSONObject().put("matches", list);
            }
            case "latest_news.php":
                return new JSONObject().put("latestnews", news(d, p.get("news_id"), base));
            case "line.php":
                return byMatch(d, "lines", p.get("MatchId"), true);
            case "match_teams.php":
                return byMatch(d, "teams", p.get("MatchId"), true);
            case "full_score.php":
                return byMatch(d, "scores", p.get("MatchId"), false);
            case "fetch_poll.php":
                return poll(d, p.get("match_id"));
            case "fetch_poll_request.php":
                return vote(d, p.get("match_id"), p.get("team"));
            case "point_table.php":
                return new JSONObject().put("point_table_teams", d.getJSONArray("point_table"));
            case "rank_teams.php":
                return new JSONObject().put("ranks", ranked(d.getJSONObject("team_ranks").optJSONArray(p.get("type")), true));
            case "rank_players.php": {
                JSONObject byType = d.getJSONObject("player_ranks").optJSONObject(String.valueOf(p.get("ptype")));
                return new JSONObject().put("ranks", ranked(byType == null ? null : byType.optJSONArray(p.get("type")), false));
            }
            default:
                return null;
        }
    }

    private static String kind(String matchType) {
        try {
            return KINDS[Integer.parseInt(matchType)];
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** A copy in which every non-empty image field is a URL of this server's placeholder picture. */
    private static JSONObject withImages(JSONObject item, String base) throws JSONException {
        JSONObject copy = new JSONObject(item.toString());
        for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.endsWith("Image") || key.endsWith("_image")) {
                String value = item.getString(key);
                copy.put(key, value.isEmpty() ? "" : base + "img/" + value + ".png");
            }
        }
        return copy;
    }

    private static JSONArray news(JSONObject d, String newsId, String base) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject n : objects(d.getJSONArray("news"))) {
            if ("0".equals(newsId) || n.getString("news_id").equals(newsId)) {
                list.put(withImages(n, base));
            }
        }
        return list;
    }

    /** Next matches in order of start, with the times shown and the milliseconds left until then. */
    private static JSONArray nextMatches(JSONObject d, String base) throws JSONException {
        List<JSONObject> next = objects(d.getJSONArray("next"));
        SimpleDateFormat iso = format("yyyy-MM-dd'T'HH:mm");
        Map<JSONObject, Long> starts = new HashMap<>();
        for (JSONObject x : next) {
            try {
                starts.put(x, iso.parse(x.getString("Start")).getTime());
            } catch (java.text.ParseException e) {
                throw new JSONException("Bad Start " + x.getString("Start"));
            }
        }
        next.sort((a, b) -> Long.compare(starts.get(a), starts.get(b)));
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        for (JSONObject x : next) {
            long start = starts.get(x);
            JSONObject reply = withImages(x, base);
            reply.remove("Start");
            reply.put("TimeString1", format("dd MMM yyyy").format(start));
            reply.put("TimeString2", format("HH:mm 'GMT'").format(start));
            reply.put("RemaingSeconds", String.valueOf(Math.max(0, start - now)));
            list.put(reply);
        }
        return list;
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    private static JSONObject byMatch(JSONObject d, String section, String matchId, boolean withStatus) throws JSONException {
        JSONObject found = d.getJSONObject(section).optJSONObject(String.valueOf(matchId));
        if (found == null) {
            return new JSONObject().put("status", "Failed").put("message", "No match " + matchId);
        }
        JSONObject reply = new JSONObject(found.toString());
        return withStatus ? reply.put("status", "Success").put("message", "OK") : reply;
    }

    private static JSONObject match(JSONObject d, String matchId) throws JSONException {
        for (JSONObject m : objects(d.getJSONArray("matches"))) {
            if (m.getString("MatchId").equals(matchId)) {
                return m;
            }
        }
        return null;
    }

    private JSONObject poll(JSONObject d, String matchId) throws JSONException {
        JSONObject m = match(d, matchId);
        if (m == null) {
            return new JSONObject().put("status", "Failed").put("message", "No match " + matchId);
        }
        int[] count = votes.getOrDefault(matchId, new int[2]);
        int total = count[0] + count[1];
        return new JSONObject().put("status", "Success").put("message", "OK")
                .put("p1", percent(count[0], total)).put("p2", percent(count[1], total))
                .put("v1", String.valueOf(count[0])).put("v2", String.valueOf(count[1]))
                .put("ms", KINDS[2].equals(m.getString("MatchState")) ? "complete" : "open");
    }

    private static String percent(int part, int total) {
        return (total == 0 ? 0 : Math.round(part * 100f / total)) + "%";
    }

    private JSONObject vote(JSONObject d, String matchId, String team) throws JSONException {
        JSONObject m = match(d, matchId);
        int side = "team_a".equals(team) ? 0 : "team_b".equals(team) ? 1 : -1;
        if (m == null || side < 0 || KINDS[2].equals(m.getString("MatchState"))) {
            return new JSONObject().put("status", "Failed").put("message", "Vote not taken");
        }
        votes.computeIfAbsent(matchId, k -> new int[2])[side]++;
        return new JSONObject().put("status", "Success").put("message", "Vote recorded");
    }

    /**
     * Rows ranked by rating, highest first. A team's rating is its points per match, rounded; a
     * player's rating is given.
     */
    private static JSONArray ranked(JSONArray rows, boolean teams) throws JSONException {
        List<JSONObject> list = objects(rows == null ? new JSONArray() : rows);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : list) {
            JSONObject copy = new JSONObject(row.toString());
            if (teams) {
                copy.put("rating", String.valueOf(Math.round(row.getDouble("points") / row.getDouble("matches"))));
            }
            out.add(copy);
        }
        out.sort((a, b) -> Integer.compare(Integer.parseInt(b.optString("rating")), Integer.parseInt(a.optString("rating"))));
        JSONArray ranks = new JSONArray();
        for (int i = 0; i < out.size(); i++) {
            ranks.put(out.get(i).put("rank", String.valueOf(i + 1)));
        }
        return ranks;
    }

    /** The placeholder picture served for every image field: one solid disc. */
    private static byte[] placeholderPicture() throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2E, 0x7D, 0x32));
        g.fillOval(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
