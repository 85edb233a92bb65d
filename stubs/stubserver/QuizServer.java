// Stand-in for the game's API server: a plain HTTP server (JDK com.sun.net.httpserver) on loopback that
// answers the API methods the app calls (/method/<name>), sign-in (/auth/token), the live game's long
// poll (/lp/...), photo uploads (/upload/...), placeholder images and the HLS file, plus /control/<action>
// for runs and tests. State lives in Api, seeded from stubserver/data.json. The links in a reply name the
// address the request reached the server at (its Host header), so they follow the app's quiz.server.url.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class QuizServer {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    private static final String HLS = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver-http"); t.setDaemon(true); return t; });
    private final Api api;

    private QuizServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        api = new Api();
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on loopback; port 0 takes a free port. */
    public static QuizServer start(int port) {
        try { return new QuizServer(port); } catch (IOException e) { throw new IllegalStateException("stubserver: cannot listen on port " + port, e); }
    }

    public int getPort() { return http.getAddress().getPort(); }

    /** The address to set as quiz.server.url: loopback by its host name. */
    public String getBaseUrl() { return "http://localhost:" + getPort() + "/"; }

    public void stop() { http.stop(0); api.shutdown(); pool.shutdownNow(); }

    public static void main(String[] args) {
        QuizServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("stubserver listening on " + s.getBaseUrl() + " (run the app with -Dquiz.server.url=" + s.getBaseUrl() + ")");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = readBody(ex);
            if (path.startsWith("/upload/") && ctype.startsWith("multipart/")) { upload(ex, path.substring(8), body, ctype); return; }
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if (!ctype.startsWith("multipart/")) parseForm(new String(body, StandardCharsets.UTF_8), p);
            if (path.startsWith("/method/")) method(ex, path.substring(8), p);
            else if (path.equals("/auth/token")) auth(ex, p);
            else if (path.startsWith("/lp/")) longPoll(ex, p);
            else if (path.startsWith("/control/")) control(ex, path.substring(9), p);
            else if (path.endsWith(".png")) send(ex, 200, "image/png", PNG);
            else if (path.endsWith(".m3u8")) send(ex, 200, "application/vnd.apple.mpegurl", HLS.getBytes(StandardCharsets.UTF_8));
            else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            sendJson(ex, 500, Api.o("error", Api.o("error_code", 10, "error_msg", "Internal server error: " + t)));
        } finally {
            ex.close();
        }
    }

    private void method(HttpExchange ex, String name, Map<String, String> p) throws IOException {
        JSONObject reply;
        try {
            JSONObject me = api.userByToken(p.get("access_token"));
            if (me == null) throw new Api.ApiError(5, "User authorization failed: invalid access_token");
            checkCaptcha(p);
            Object res = api.call(name, new Api.Req(p, me));
            reply = Api.o("response", res);
        } catch (Api.ApiError e) {
            reply = error(e, p);
        } catch (Exception e) {
            reply = error(new Api.ApiError(1, "Unknown error occurred: " + e), p);
        }
        sendJson(ex, 200, reply);
    }

    /** Error 14 once after /control/captcha (other requests pass meanwhile); its retry must carry that captcha_sid and a key. */
    private void checkCaptcha(Map<String, String> p) {
        synchronized (api) {
            boolean retry = api.captchaSid != null && api.captchaSid.equals(p.get("captcha_sid"));
            if (retry && p.get("captcha_key") != null && !p.get("captcha_key").isEmpty()) { api.captchaSid = null; return; }
            if (!retry && !api.captchaNext) return;
            if (!retry) api.captchaSid = String.valueOf(100000 + (System.nanoTime() % 900000));
            api.captchaNext = false;
            throw new Api.ApiError(14, "Captcha needed", Api.o("captcha_sid", api.captchaSid, "captcha_img", Api.base + "captcha/" + api.captchaSid + ".png"));
        }
    }

    private static JSONObject error(Api.ApiError e, Map<String, String> p) {
        JSONArray params = new JSONArray();
        for (Map.Entry<String, String> kv : p.entrySet()) if (!kv.getKey().equals("access_token")) params.put(Api.o("key", kv.getKey(), "value", kv.getValue()));
        JSONObject err = Api.o("error_code", e.code, "error_msg", e.getMessage(), "request_params", params);
        if (e.extra != null) for (java.util.Iterator<String> it = e.extra.keys(); it.hasNext(); ) { String k = it.next(); Api.put(err, k, e.extra.opt(k)); }
        return Api.o("error", err);
    }

    private void auth(HttpExchange ex, Map<String, String> p) throws IOException {
        int id = p.containsKey("user_id") ? Integer.parseInt(p.get("user_id")) : api.defaultUser();
        JSONObject u = api.users.get(id);
        if (u == null) { sendJson(ex, 401, Api.o("error", "invalid_user", "error_description", "unknown user_id " + id)); return; }
        sendJson(ex, 200, Api.o("access_token", u.optString("token"), "user_id", String.valueOf(id), "expires_in", 0));
    }

    private void longPoll(HttpExchange ex, Map<String, String> p) throws IOException {
        if (api.userByToken(p.get("key")) == null) { sendJson(ex, 200, Api.o("failed", 2)); return; }
        try {
            sendJson(ex, 200, api.poll(Integer.parseInt(p.getOrDefault("ts", "0")), Integer.parseInt(p.getOrDefault("wait", "25"))));
        } catch (InterruptedException | NumberFormatException e) {
            sendJson(ex, 200, Api.o("failed", 1, "ts", String.valueOf(api.events.size())));
        }
    }

    private void control(HttpExchange ex, String action, Map<String, String> p) throws IOException {
        try {
            sendJson(ex, 200, Api.o("response", api.control(action, new Api.Req(p, null))));
        } catch (Api.ApiError e) {
            sendJson(ex, 400, error(e, p));
        }
    }

    /** Multipart upload: the file part named "photo"; replies on one line with server, photo, hash. */
    private void upload(HttpExchange ex, String kind, byte[] body, String ctype) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), q);
        String boundary = ctype.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int size = -1;
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).matches("(?is).*content-disposition:[^\r\n]*name=\"photo\".*")) size = part.length() - head - 6;
        }
        JSONObject owner = api.users.get(Integer.parseInt(q.getOrDefault("uid", "0")));
        if (size <= 0 || owner == null) { sendJson(ex, 200, Api.o("error", "no photo part or unknown uid")); return; }
        sendJson(ex, 200, api.upload(owner.optInt("id"), kind, size));
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (enc != null && enc.toLowerCase().contains("gzip")) in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Sends j with its links on the address the request came to (its Host header). */
    private void sendJson(HttpExchange ex, int code, JSONObject j) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = host == null || host.isEmpty() ? getBaseUrl() : "http://" + host + "/";
        send(ex, code, "application/json; charset=utf-8", j.toString().replace(Api.base, base).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
