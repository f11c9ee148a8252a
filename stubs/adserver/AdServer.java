/*
 * Stand-in for the ad server (and the public-IP lookup), which can't be had here: a small HTTP
 * server on 127.0.0.1, made with the JDK's com.sun.net.httpserver. Point the library at it with
 * the settings deema.base_url = url() and deema.ip_url = url() + "ip".
 *
 *   /?c=v|b|n&placementId=..   a video (VAST InLine), banner or native ad for a placement it holds,
 *                              {"error": "..."} for any other
 *   /placeholder.mp4           the ad's media file, with its Content-Length
 *   /ip                        the caller's own address
 *   /track/EVENT, /landing     the ad's tracking and click-through URLs; any other path is 404
 * Every request is counted by its path (hits), and the last ad request's query is kept.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Serves ad responses as JSON, the media file, the caller's address and empty tracking replies
 * from one HTTP handler on a loopback port picked at construction, counting every request by path
 * and keeping the last ad query. The constructor reads placeholder.mp4 from the classpath and
 * starts the server, so url() works right after it and stop() ends it. An ad is returned only for
 * placement 100 with c set to exactly one of v, b or n; any other ad request gets a JSON error.
 */
public class AdServer implements HttpHandler {

    // The placements this server holds
    public static final String PLACEMENT = "100";
    public static final int SKIPMIN = 5;

    private final HttpServer server;
    private final byte[] media;
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private volatile String lastQuery;

    public AdServer() throws IOException {
        InputStream in = AdServer.class.getResourceAsStream("placeholder.mp4");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        media = out.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public int hits(String path) {
        Integer count = hits.get(path);
        return count == null ? 0 : count;
    }

    public String lastQuery() {
        return lastQuery;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        try {
            if (path.equals("/placeholder.mp4")) {
                reply(exchange, "video/mp4", media);
            } else if (path.equals("/ip")) {
                reply(exchange, "text/plain", exchange.getRemoteAddress().getAddress().getHostAddress().getBytes("UTF-8"));
            } else if (path.equals("/")) {
                lastQuery = exchange.getRequestURI().getRawQuery();
                reply(exchange, "application/json", ad(query(lastQuery)).toString().getBytes("UTF-8"));
            } else if (path.startsWith("/track/") || path.equals("/landing")) {
                reply(exchange, "text/plain", new byte[0]);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    private JSONObject ad(Map<String, String> query) throws Exception {
        JSONObject ad = new JSONObject();
        String placementId = query.get("placementId");
        String c = String.valueOf(query.get("c"));
        if (!PLACEMENT.equals(placementId) || !"vbn".contains(c) || c.length() != 1)
            return ad.put("error", "No ad for placement " + placementId);
        ad.put("placementId", Integer.parseInt(placementId));
        ad.put("pricing-cpm", 1.5);
        if (c.equals("v")) {
            ad.put("deal", "stand-in");
            ad.put("adm", vast());
            ad.put("skip", 1);
            ad.put("skipmin", SKIPMIN);
        } else if (c.equals("b")) {
            ad.put("deal", "stand-in");
            ad.put("adm", "<a href=\"" + url() + "landing\">Banner ad</a>");
            ad.put("width", 320);
            ad.put("height", 50);
        } else {
            ad.put("adm", new JSONObject().put("title", "Native ad").put("link", url() + "landing").toString());
        }
        return ad;
    }

    private String vast() {
        String base = url();
        return "<VAST version=\"3.0\"><Ad id=\"" + PLACEMENT + "\"><InLine>"
                + "<AdSystem>stand-in</AdSystem><AdTitle>Placeholder</AdTitle>"
                + "<Impression><![CDATA[" + base + "track/impression]]></Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:03</Duration>"
                + "<TrackingEvents>"
                + "<Tracking event=\"start\"><![CDATA[" + base + "track/start]]></Tracking>"
                + "<Tracking event=\"complete\"><![CDATA[" + base + "track/complete]]></Tracking>"
                + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough><![CDATA[" + base + "landing]]></ClickThrough>"
                + "<ClickTracking><![CDATA[" + base + "track/click]]></ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"160\" height=\"90\">"
                + "<![CDATA[" + base + "placeholder.mp4]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(rawQuery).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                query.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        return query;
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
