// Stands in for the ad network's server (AdSettings.bidUrl): answers the SDK's bid POST with an ad of the asked slot type and serves the ads' images, zips, video, APK, pages and tracking URLs.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The ad a bid gets is chosen by the slot id (third part of the ad unit id "appId-secret-slot",
 * sent as ad_block_key), slot % 10: LANDING, APK (app download), EXPIRED (1 minute lifetime),
 * NO_FILL (result 1, no ads), ERROR (HTTP 500), EMPTY (result 0, no ads), NO_VIDEO (a native
 * video ad whose video zip answers 404). The format follows
 * adslot_type (AdType.getType(): 1 native, 2 native video, 3 interstitial, 4 splash,
 * 5 in-stream, 6 full-screen/window video). Every request is recorded in getHits().
 */
public class AdServer {
    public static final int LANDING = 0;
    public static final int APK = 1;
    public static final int EXPIRED = 2;
    public static final int NO_FILL = 3;
    public static final int ERROR = 4;
    public static final int EMPTY = 5;
    public static final int NO_VIDEO = 6;
    /** Package name of the advertised app in app-download ads. */
    public static final String APP_PACKAGE = "com.example.adapp";

    private final HttpServer server;
    private final String base;
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final List<String> hits = new ArrayList<>();
    private volatile String lastBid = null;
    private volatile boolean trackingDown = false;

    private final byte[] png = png();
    private final byte[] videoZip = zip("video.mp4", new byte[2048]);
    private final byte[] templateZip = zip("style.css", "body{margin:0;background:#000;color:#fff}".getBytes(StandardCharsets.UTF_8));
    private final byte[] resourceZip = zip("android.html", html("<h1>Ad</h1><a href=\"biddingx://click\">Open</a>"));
    private final byte[] apk = zip("AndroidManifest.xml", ("<manifest package=\"" + APP_PACKAGE + "\"/>").getBytes(StandardCharsets.UTF_8));

    private AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    /** Starts on localhost; port 0 takes a free port. */
    public static AdServer start(int port) {
        try {
            return new AdServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getBaseUrl() {
        return base;
    }

    /** The bid address to put in AdSettings.bidUrl. */
    public String getBidUrl() {
        return base + "/bid";
    }

    public void stop() {
        server.stop(0);
    }

    /** Path and query of every request so far, in order. */
    public List<String> getHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    /** Number of requests whose path and query start with prefix (e.g. "/t/imp"). */
    public int countHits(String prefix) {
        int n = 0;
        for (String hit : getHits()) {
            if (hit.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    /** Body of the last bid POST. */
    public String getLastBid() {
        return lastBid;
    }

    /** While down, tracking requests (/t/...) get the connection closed without an answer. */
    public void setTrackingDown(boolean down) {
        trackingDown = down;
    }

    /** An ad unit id for a slot (see the class comment), e.g. unitId(APK). */
    public static String unitId(int slot) {
        return "1001-s3cret-" + (100 + slot);
    }

    public static void main(String[] args) {
        AdServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Ad server stand-in on " + s.getBidUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().toString();
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/t/") && trackingDown) {
            throw new IOException("tracking down");
        }
        synchronized (hits) {
            hits.add(uri);
        }
        try {
            if (path.equals("/bid") && "POST".equals(ex.getRequestMethod())) {
                bid(ex);
            } else if (path.startsWith("/t/")) {
                send(ex, 200, "text/plain", new byte[0]);
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", png);
            } else if (path.equals("/video/v.zip")) {
                send(ex, 200, "application/zip", videoZip);
            } else if (path.equals("/zip/tpl.zip")) {
                send(ex, 200, "application/zip", templateZip);
            } else if (path.equals("/zip/res.zip")) {
                send(ex, 200, "application/zip", resourceZip);
            } else if (path.equals("/app.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else if (path.equals("/landing.html")) {
                send(ex, 200, "text/html;charset=UTF-8", html("<h1>Landing page</h1>"));
            } else if (path.equals("/creative/interstitial.html")) {
                send(ex, 200, "text/html;charset=UTF-8", html("<a href=\"biddingx://click\"><img src=\"" + base
                        + "/img/inter.png\" style=\"width:100%\"></a><a href=\"biddingx://close\">X</a>"
                        + "<script>window.onload=function(){location.href='biddingx://finishLoad';}</script>"));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void bid(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        lastBid = body;
        int slot = 0;
        int type = 1;
        try {
            JsonObject adslot = new JsonParser().parse(body).getAsJsonObject().getAsJsonArray("adslot").get(0).getAsJsonObject();
            slot = adslot.get("ad_block_key").getAsInt();
            type = adslot.get("adslot_type").getAsInt();
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int kind = slot % 10;
        if (kind == ERROR) {
            send(ex, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", "ad-" + nextId.getAndIncrement());
        reply.addProperty("result", kind == NO_FILL ? 1 : 0);
        JsonArray ads = new JsonArray();
        if (kind != NO_FILL && kind != EMPTY) {
            ads.add(type == 5 || type == 6 ? videoAd(slot, kind) : ad(slot, kind, type));
        }
        reply.add("ads", ads);
        send(ex, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Native, native video, interstitial and splash (read by JsonAdResponse). */
    private JsonObject ad(int slot, int kind, int type) {
        boolean app = kind == APK;
        JsonObject ad = new JsonObject();
        ad.addProperty("adslot_id", slot);
        ad.addProperty("resource", type == 3 ? base + "/creative/interstitial.html" : base + "/img/" + (type == 4 ? "splash" : "main") + ".png");
        ad.addProperty("control", type == 4 ? 1 : app ? 1 : 2);
        ad.addProperty("click_type", app ? 1 : 2);
        ad.addProperty("expired", kind == EXPIRED ? 1 : 30);
        ad.addProperty("deep_url", app ? APP_PACKAGE : "");
        ad.addProperty("show_duration", 5);
        ad.addProperty("skip", 3);
        ad.add("action_url", list(base + "/t/act?a={action}&ts={time}&p={process}&pt={play_time}&rt={req_time}&ppt={pre_play_time}"));
        ad.add("exposure", list(base + "/t/imp?ts={time}"));
        ad.add("click", list(app ? base + "/app.apk" : base + "/t/click?ts={time}"));
        ad.add("click_url", list(app ? base + "/app.apk" : base + "/landing.html"));
        ad.addProperty("logo_position", 0);
        ad.addProperty("logo_url", base + "/img/logo.png");
        ad.addProperty("title", app ? "示例应用" : "示例广告");
        ad.addProperty("desc", app ? "下载示例应用" : "打开示例页面");
        ad.addProperty("icon", base + "/img/icon.png");
        ad.addProperty("button", app ? "下载" : "查看");
        ad.add("imgs", list(base + "/img/main.png"));
        if (type == 2) {
            JsonObject video = new JsonObject();
            video.addProperty("file", base + (kind == NO_VIDEO ? "/video/none.zip" : "/video/v.zip"));
            video.addProperty("shot", base + "/img/shot.png");
            video.addProperty("duration", 15);
            JsonArray videos = new JsonArray();
            videos.add(video);
            ad.add("videos", videos);
        }
        return ad;
    }

    /** In-stream and full-screen/window video (read by AdResponse). */
    private JsonObject videoAd(int slot, int kind) {
        boolean app = kind == APK;
        JsonObject ad = new JsonObject();
        ad.addProperty("adslot_id", slot);
        ad.addProperty("v_name", "示例视频");
        ad.addProperty("v_file", base + "/video/v.zip");
        ad.addProperty("v_duration", 15);
        ad.addProperty("v_control", 1);
        ad.addProperty("v_skip", 5);
        ad.addProperty("web_temp", base + "/zip/tpl.zip");
        ad.addProperty("web_res", base + "/zip/res.zip");
        ad.addProperty("deep_url", app ? "open://" + APP_PACKAGE : ""); // the video formats' open://<package>
        ad.addProperty("click_type", app ? 1 : 2);
        ad.addProperty("expired", kind == EXPIRED ? 1 : 30);
        ad.addProperty("p_name", "Example");
        ad.addProperty("v_img", base + "/img/preview.png");
        ad.addProperty("logo_position", 0);
        ad.addProperty("logo_url", base + "/img/logo.png");
        ad.addProperty("auto_rotate", false);
        ad.add("video_exposure", list(base + "/t/vimp?pt={play_time}"));
        ad.add("image_exposure", list(base + "/t/imp?ts={time}"));
        ad.add("image_click", list(base + "/t/click?ts={time}"));
        ad.add("action_url", list(base + "/t/act?a={action}&ts={time}&p={process}&pt={play_time}&rt={req_time}&ppt={pre_play_time}"));
        ad.add("click_url", list(app ? "download://" + base + "/app.apk" : base + "/landing.html"));
        return ad;
    }

    private static JsonArray list(String url) {
        JsonArray a = new JsonArray();
        a.add(url);
        return a;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] html(String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png() {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                img.setRGB(x, y, new Color(0x33, 0x66, 0x99).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] zip(String name, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
