// Stand-in for the Voxel API and VM servers. The API (JSON posted under /v1, as com.belriza.api.ApiClient
// sends it) answers init with this machine's VM endpoint as the one test machine and every campaign of
// the "campaigns" in /server-data.json, an ad request with the campaign asked for by campaign_id or
// else the next one in turn, a session create with a new session id, token and the VM's address, and
// session log and metrics calls when the session's token matches. Campaigns go out with their
// creative and app icon image URLs on this server; those images and the static assets are solid PNGs
// drawn per request, but for the interstitial close button, /interstitial_close_button.png saying
// "Close". The VM endpoint (a plain socket) reads the session token (readUTF), answers the
// app's stream size (two ints, -1 -1 for an unknown token), sends a frame (int length, bytes) every
// 100 ms and reads input events (readUTF JSON) until the client closes. Everything is recorded for
// tests: recorded(kind) with kind init, ad, session, event, log, metrics (request bodies; log and
// metrics with their session_id), asset (paths), vm (token handshakes) and input (events with session_id).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public final class VoxelServerStandIn {
    /** The setting ApiClient reads the API base URL from. */
    public static final String PROPERTY = "voxel.api_url";
    /** The one datacenter, holding the VM endpoint. */
    public static final String DATACENTER = "local";

    private final HttpServer api;
    private final ServerSocket vm;
    private final JSONArray campaigns;
    private final Map<Long, JSONObject> sessions = new ConcurrentHashMap<Long, JSONObject>();
    private final AtomicLong nextSessionId = new AtomicLong(1);
    private final Map<String, List<JSONObject>> records = new ConcurrentHashMap<String, List<JSONObject>>();
    private final List<Socket> streams = Collections.synchronizedList(new ArrayList<Socket>());
    private int nextAd;

    /** Starts on free loopback ports and points voxel.api_url at the API. */
    public static VoxelServerStandIn start() throws IOException {
        VoxelServerStandIn standIn = new VoxelServerStandIn();
        System.setProperty(PROPERTY, standIn.apiUrl());
        return standIn;
    }

    private VoxelServerStandIn() throws IOException {
        try (InputStream data = VoxelServerStandIn.class.getResourceAsStream("/server-data.json")) {
            campaigns = new JSONObject(new String(data.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("campaigns");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        api.createContext("/v1/", this::handle);
        api.start();
        vm = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptStreams, "VoxelVM");
    }

    public String apiUrl() {
        return "http://" + host() + ":" + api.getAddress().getPort() + "/v1";
    }

    public int vmPort() {
        return vm.getLocalPort();
    }

    /** A copy of what was recorded under the kind, in arrival order. */
    public List<JSONObject> recorded(String kind) {
        List<JSONObject> list = records.get(kind);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
    }

    public void stop() throws IOException {
        api.stop(0);
        vm.close();
        synchronized (streams) {
            for (Socket socket : streams) {
                socket.close();
            }
        }
        System.clearProperty(PROPERTY);
    }

    private static String host() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    private static void daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void record(String kind, JSONObject entry) {
        records.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<JSONObject>())).add(entry);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v1".length());
        String[] parts = path.split("/");
        try {
            if (parts.length == 3 && (parts[1].equals("static") || parts[1].equals("images"))) {
                record("asset", new JSONObject().put("path", path));
                byte[] png = image(parts[1], parts[2]);
                answer(exchange, png == null ? 404 : 200, png == null ? new byte[0] : png, "image/png");
                return;
            }
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body.put("signature", exchange.getRequestHeaders().getFirst("X-Voxel-Signature"));
            String kind;
            JSONObject data;
            if (path.equals("/init")) {
                kind = "init";
                data = init(body);
            } else if (path.equals("/ads")) {
                kind = "ad";
                data = ad(body);
            } else if (path.equals("/sessions")) {
                kind = "session";
                data = createSession(body);
            } else if (path.equals("/events")) {
                kind = "event";
                data = new JSONObject();
            } else if (parts.length == 4 && parts[1].equals("sessions") && (parts[3].equals("log") || parts[3].equals("metrics"))) {
                kind = parts[3];
                body.put("session_id", Long.parseLong(parts[2]));
                JSONObject session = sessions.get(body.getLong("session_id"));
                data = session != null && session.getString("session_token").equals(body.optString("session_token")) ? new JSONObject() : null;
            } else {
                answer(exchange, 404, "no such endpoint".getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
            }
            record(kind, body);
            JSONObject answer = new JSONObject().put("success", data != null);
            if (data != null) {
                answer.put("data", data);
            } else {
                answer.put("error", kind + " refused");
            }
            answer(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (JSONException | RuntimeException e) {
            answer(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    /** Refused without an API token; otherwise the test machine, all campaigns and the switches on. */
    private JSONObject init(JSONObject body) throws JSONException {
        if (body.optString("api_token").isEmpty()) {
            return null;
        }
        JSONArray all = new JSONArray();
        for (int i = 0; i < campaigns.length(); i++) {
            all.put(campaign(campaigns.getJSONObject(i)));
        }
        JSONObject machine = new JSONObject().put("datacenter", DATACENTER).put("host", host()).put("port", vmPort());
        return new JSONObject().put("enabled", true).put("blur_enabled", true).put("latency_test", true)
                .put("test_machines", new JSONArray().put(machine)).put("campaigns", all);
    }

    private JSONObject ad(JSONObject body) throws JSONException {
        JSONObject data = body.has("campaign_id") ? findCampaign(body.getLong("campaign_id"))
                : campaigns.length() == 0 ? null : campaigns.getJSONObject(nextAd++ % campaigns.length());
        return data == null ? null : campaign(data);
    }

    private JSONObject createSession(JSONObject body) throws JSONException {
        JSONObject data = findCampaign(body.optLong("campaign_id"));
        if (data == null) {
            return null;
        }
        JSONObject campaign = campaign(data);
        long id = nextSessionId.getAndIncrement();
        String token = UUID.randomUUID().toString();
        sessions.put(id, new JSONObject().put("session_id", id).put("session_token", token)
                .put("stream", data.getJSONObject("app").getJSONArray("stream")));
        return new JSONObject().put("session_id", id).put("session_token", token).put("host", host())
                .put("port", vmPort()).put("app", campaign.getJSONObject("app")).put("campaign", campaign);
    }

    private JSONObject findCampaign(long id) throws JSONException {
        for (int i = 0; i < campaigns.length(); i++) {
            if (campaigns.getJSONObject(i).getLong("campaign_id") == id) {
                return campaigns.getJSONObject(i);
            }
        }
        return null;
    }

    /** A copy of the campaign with its creative and app icon image URLs on this server. */
    private JSONObject campaign(JSONObject data) throws JSONException {
        JSONObject campaign = new JSONObject(data.toString());
        JSONObject creatives = campaign.optJSONObject("creatives");
        for (Iterator<String> keys = creatives == null ? Collections.<String>emptyIterator() : creatives.keys(); keys.hasNext(); ) {
            JSONObject creative = creatives.getJSONObject(keys.next());
            creative.put("image_url", apiUrl() + "/images/" + creativeImage(campaign, creative));
        }
        JSONObject app = campaign.getJSONObject("app");
        app.put("icon", new JSONObject().put("url", apiUrl() + "/images/app_" + app.getLong("id") + ".png"));
        return campaign;
    }

    private static String creativeImage(JSONObject campaign, JSONObject creative) throws JSONException {
        return "campaign_" + campaign.getLong("campaign_id") + "_" + creative.getString("creative_type") + ".png";
    }

    /** Any other static asset and app icon is 64x64, a creative its own size; null for an unknown image. */
    private byte[] image(String folder, String name) throws JSONException, IOException {
        if (folder.equals("static") && name.equals("interstitial_close_button.png")) {
            try (InputStream close = VoxelServerStandIn.class.getResourceAsStream("/" + name)) {
                return close.readAllBytes();
            }
        }
        int[] size = folder.equals("static") && name.endsWith(".png") ? new int[] { 64, 64 } : null;
        for (int i = 0; i < campaigns.length() && size == null; i++) {
            JSONObject campaign = campaigns.getJSONObject(i);
            if (name.equals("app_" + campaign.getJSONObject("app").getLong("id") + ".png")) {
                size = new int[] { 64, 64 };
            }
            JSONObject creatives = campaign.optJSONObject("creatives");
            for (Iterator<String> keys = creatives == null ? Collections.<String>emptyIterator() : creatives.keys(); keys.hasNext(); ) {
                JSONObject creative = creatives.getJSONObject(keys.next());
                if (name.equals(creativeImage(campaign, creative))) {
                    size = new int[] { creative.getInt("width"), creative.getInt("height") };
                }
            }
        }
        if (size == null) {
            return null;
        }
        BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xffffff;
        for (int y = 0; y < size[1]; y++) {
            for (int x = 0; x < size[0]; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private void acceptStreams() {
        try {
            while (true) {
                Socket socket = vm.accept();
                streams.add(socket);
                daemon(() -> stream(socket), "VoxelVMStream");
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void stream(Socket socket) {
        try (Socket open = socket) {
            DataInputStream in = new DataInputStream(open.getInputStream());
            DataOutputStream out = new DataOutputStream(open.getOutputStream());
            String token = in.readUTF();
            JSONObject session = null;
            for (JSONObject candidate : sessions.values()) {
                if (candidate.getString("session_token").equals(token)) {
                    session = candidate;
                }
            }
            record("vm", new JSONObject().put("session_token", token).put("accepted", session != null));
            JSONArray size = session == null ? new JSONArray().put(-1).put(-1) : session.getJSONArray("stream");
            out.writeInt(size.getInt(0));
            out.writeInt(size.getInt(1));
            out.flush();
            if (session == null) {
                return;
            }
            daemon(() -> sendFrames(out), "VoxelVMFrames");
            while (true) {
                record("input", new JSONObject(in.readUTF()).put("session_id", session.getLong("session_id")));
            }
        } catch (IOException | JSONException e) {
            // the client closed the stream; a latency test closes it at once
        } finally {
            streams.remove(socket);
        }
    }

    private static void sendFrames(DataOutputStream out) {
        try {
            for (int frame = 1; ; frame++) {
                byte[] data = ("frame " + frame).getBytes(StandardCharsets.UTF_8);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the stream is closed
        }
    }
}
