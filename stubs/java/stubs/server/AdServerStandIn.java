// Stand-in for the popup-ad server (the TordeTec ad server). It answers the form that
// AdManager.serverRequest posts with an ad from the "ads" of /server-data.json: the zone's ads (or
// the "*" ads when the zone has none), video ads left out when the request says vast=0, the ad
// shaped by the requested orientation unless the ad forces its own. It serves the ad images (solid
// PNGs drawn from the path /img/WxH/RRGGBB.png) and video files (an ad marked "cut" has its video's
// connection dropped halfway through), and answers win and tracking hits
// with "ok" and a click with a 302 redirect to the ad's market:// store page. Every request path is
// recorded for tests, and each ad request's form too.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class AdServerStandIn {
    /** The setting AdManager reads the ad request URL from. */
    public static final String PROPERTY = "tordetec.ad_server_url";

    private final HttpServer server;
    private final JSONArray ads;
    /** Every request's path and query, in arrival order: /ad, /img/..., /video/..., /win/..., /click/..., /track/... */
    public final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    /** The form fields of each ad request (a repeated field keeps its last value). */
    public final List<Map<String, String>> adRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** Starts on a free loopback port and points the ad request setting at it. */
    public static AdServerStandIn start() throws IOException {
        AdServerStandIn standIn = new AdServerStandIn();
        System.setProperty(PROPERTY, standIn.baseUrl() + "/ad");
        return standIn;
    }

    private AdServerStandIn() throws IOException {
        try (InputStream data = AdServerStandIn.class.getResourceAsStream("/server-data.json")) {
            ads = new JSONObject(new String(data.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("ads");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** The recorded paths that start with the prefix, such as "/win/" or "/track/". */
    public List<String> hits(String prefix) {
        List<String> found = new ArrayList<String>();
        synchronized (hits) {
            for (String hit : hits) {
                if (hit.startsWith(prefix)) {
                    found.add(hit);
                }
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        hits.add(query == null ? path : path + "?" + query);
        String[] parts = path.split("/");
        try {
            if (path.equals("/ad")) {
                answer(exchange, 200, "application/json", adResponse(readForm(exchange)));
            } else if (path.startsWith("/img/") && parts.length == 4) {
                String[] size = parts[2].split("x");
                answer(exchange, 200, "image/png", png(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                        Integer.parseInt(parts[3].replace(".png", ""), 16)));
            } else if (path.startsWith("/video/") && findAd(parts[2].replace(".mp4", "")) != null) {
                // An mp4 header box is all the video there is.
                byte[] video = ByteBuffer.allocate(24).putInt(24)
                        .put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                        .put("isommp41".getBytes(StandardCharsets.US_ASCII)).array();
                if (findAd(parts[2].replace(".mp4", "")).optBoolean("cut")) {
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write(video, 0, 12);
                    exchange.getResponseBody().flush();
                    throw new IOException("cut off"); // the server drops the connection
                }
                answer(exchange, 200, "video/mp4", video);
            } else if (path.startsWith("/click/") && findAd(parts[2]) != null) {
                exchange.getResponseHeaders().set("Location", "market://details?id=" + findAd(parts[2]).getString("app"));
                answer(exchange, 302, "text/plain", new byte[0]);
            } else if ((path.startsWith("/win/") || path.startsWith("/track/")) && findAd(parts[2]) != null) {
                answer(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else {
                answer(exchange, 404, "text/plain", "no such ad".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            answer(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (NameValuePair pair : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
            form.put(pair.getName(), pair.getValue());
        }
        adRequests.add(form);
        return form;
    }

    /** The chosen ad as the SDK reads it, or an empty body when the zone has none. */
    private byte[] adResponse(Map<String, String> form) throws JSONException {
        JSONObject ad = chooseAd(form.get("zone_id"), "0".equals(form.get("vast")));
        if (ad == null) {
            return new byte[0];
        }
        String id = ad.getString("id");
        String orientation = ad.optString("orientation", "both");
        boolean landscape = orientation.equals("both") ? "l".equals(form.get("orient")) : orientation.equals("landscape");
        JSONArray size = ad.getJSONArray("size");
        int width = landscape ? Math.max(size.getInt(0), size.getInt(1)) : Math.min(size.getInt(0), size.getInt(1));
        int height = size.getInt(0) + size.getInt(1) - width;
        String base = baseUrl();
        String tag = "?zone=" + encode(form.get("zone_id")) + "&req=" + adRequests.size();
        String clickUrl = base + "/click/" + id + tag;
        String imageUrl = base + "/img/" + width + "x" + height + "/" + ad.getString("color") + ".png";

        JSONObject response = new JSONObject();
        response.put("html", "<a href=\"" + clickUrl + "\"><img src=\"" + imageUrl + "\" width=\"" + width
                + "\" height=\"" + height + "\"/></a>");
        response.put("width", width);
        response.put("height", height);
        response.put("orientation", orientation);
        response.put("win_url", base + "/win/" + id + tag);
        response.put("click_url", clickUrl);
        if (ad.has("frame")) {
            response.put("custom_frame", base + "/img/" + (width + 36) + "x" + (height + 36) + "/" + ad.getString("frame") + ".png");
        }
        JSONObject external = new JSONObject(ad.has("external_args") ? ad.getJSONObject("external_args").toString() : "{}");
        JSONObject video = ad.optJSONObject("video");
        if (video != null) {
            external.put("vast_media_file", base + "/video/" + id + ".mp4");
            external.put("vast_duration", video.getInt("duration"));
            external.put("vast_cpv", video.getString("cpv"));
            JSONArray points = video.getJSONArray("track");
            for (int i = 0; i < points.length(); i++) {
                external.put("vast_track_url_videoStateTrack" + points.getInt(i), base + "/track/" + id + "/" + points.getInt(i) + tag);
            }
            external.put("vast_track_url_end", base + "/track/" + id + "/end" + tag);
        }
        response.put("external_args", external.toString());
        return response.toString().getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject chooseAd(String zoneId, boolean noVideo) throws JSONException {
        for (String zone : new String[] { zoneId, "*" }) {
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                if (ad.getString("zone").equals(zone) && !(noVideo && ad.has("video"))) {
                    return ad;
                }
            }
        }
        return null;
    }

    private JSONObject findAd(String id) throws JSONException {
        for (int i = 0; i < ads.length(); i++) {
            if (ads.getJSONObject(i).getString("id").equals(id)) {
                return ads.getJSONObject(i);
            }
        }
        return null;
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
