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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class QuizServer {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    private static final String HLS = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stubserver-http");
        thread.setDaemon(true);
        return thread;
    });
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
        try {
            return new QuizServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stubserver: cannot listen on port " + port, e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The address to set as quiz.server.url: loopback by its host name. */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        api.shutdown();
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        QuizServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("stubserver listening on " + server.getBaseUrl()
                + " (run the app with -Dquiz.server.url=" + server.getBaseUrl() + ")");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = readBody(exchange);
            if (path.startsWith("/upload/") && contentType.startsWith("multipart/")) {
                upload(exchange, path.substring(8), body, contentType);
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            if (!contentType.startsWith("multipart/")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            if (path.startsWith("/method/")) {
                method(exchange, path.substring(8), params);
            } else if (path.equals("/auth/token")) {
                auth(exchange, params);
            } else if (path.startsWith("/lp/")) {
                longPoll(exchange, params);
            } else if (path.startsWith("/control/")) {
                control(exchange, path.substring(9), params);
            } else if (path.endsWith(".png")) {
                send(exchange, 200, "image/png", PNG);
            } else if (path.endsWith(".m3u8")) {
                send(exchange, 200, "application/vnd.apple.mpegurl", HLS.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            JSONObject error = Api.json("error_code", 10, "error_msg", "Internal server error: " + t);
            sendJson(exchange, 500, Api.json("error", error));
        } finally {
            exchange.close();
        }
    }

    private void method(HttpExchange exchange, String name, Map<String, String> params) throws IOException {
        JSONObject reply;
        try {
            JSONObject user = api.userByToken(params.get("access_token"));
            if (user == null) {
                throw new Api.ApiError(5, "User authorization failed: invalid access_token");
            }
            checkCaptcha(params);
            reply = Api.json("response", api.call(name, new Api.Request(params, user)));
        } catch (Api.ApiError e) {
            reply = error(e, params);
        } catch (Exception e) {
            reply = error(new Api.ApiError(1, "Unknown error occurred: " + e), params);
        }
        sendJson(exchange, 200, reply);
    }

    /**
     * Error 14 once after /control/captcha (other requests pass meanwhile); its retry must carry that captcha_sid
     * and a key.
     */
    private void checkCaptcha(Map<String, String> params) {
        synchronized (api) {
            boolean retry = api.captchaSid != null && api.captchaSid.equals(params.get("captcha_sid"));
            if (retry && params.get("captcha_key") != null && !params.get("captcha_key").isEmpty()) {
                api.captchaSid = null;
                return;
            }
            if (!retry && !api.captchaNext) {
                return;
            }
            if (!retry) {
                api.captchaSid = String.valueOf(100000 + (System.nanoTime() % 900000));
            }
            api.captchaNext = false;
            throw new Api.ApiError(14, "Captcha needed", Api.json("captcha_sid", api.captchaSid,
                    "captcha_img", Api.BASE + "captcha/" + api.captchaSid + ".png"));
        }
    }

    private static JSONObject error(Api.ApiError e, Map<String, String> params) {
        JSONArray requestParams = new JSONArray();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("access_token")) {
                requestParams.put(Api.json("key", param.getKey(), "value", param.getValue()));
            }
        }
        JSONObject error = Api.json("error_code", e.code, "error_msg", e.getMessage(), "request_params", requestParams);
        if (e.extra != null) {
            for (Iterator<String> keys = e.extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Api.put(error, key, e.extra.opt(key));
            }
        }
        return Api.json("error", error);
    }

    private void auth(HttpExchange exchange, Map<String, String> params) throws IOException {
        int id = params.containsKey("user_id") ? Integer.parseInt(params.get("user_id")) : api.defaultUser();
        JSONObject user = api.users.get(id);
        if (user == null) {
            sendJson(exchange, 401, Api.json("error", "invalid_user", "error_description", "unknown user_id " + id));
            return;
        }
        sendJson(exchange, 200, Api.json("access_token", user.optString("token"), "user_id", String.valueOf(id),
                "expires_in", 0));
    }

    private void longPoll(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (api.userByToken(params.get("key")) == null) {
            sendJson(exchange, 200, Api.json("failed", 2));
            return;
        }
        try {
            int ts = Integer.parseInt(params.getOrDefault("ts", "0"));
            int waitSeconds = Integer.parseInt(params.getOrDefault("wait", "25"));
            sendJson(exchange, 200, api.poll(ts, waitSeconds));
        } catch (InterruptedException | NumberFormatException e) {
            sendJson(exchange, 200, Api.json("failed", 1, "ts", String.valueOf(api.events.size())));
        }
    }

    private void control(HttpExchange exchange, String action, Map<String, String> params) throws IOException {
        try {
            sendJson(exchange, 200, Api.json("response", api.control(action, new Api.Request(params, null))));
        } catch (Api.ApiError e) {
            sendJson(exchange, 400, error(e, params));
        }
    }

    /** Multipart upload: the file part named "photo"; replies on one line with server, photo, hash. */
    private void upload(HttpExchange exchange, String kind, byte[] body, String contentType) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), query);
        String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int size = -1;
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).matches("(?is).*content-disposition:[^\r\n]*name=\"photo\".*")) {
                size = part.length() - head - 6;
            }
        }
        JSONObject owner = api.users.get(Integer.parseInt(query.getOrDefault("uid", "0")));
        if (size <= 0 || owner == null) {
            sendJson(exchange, 200, Api.json("error", "no photo part or unknown uid"));
            return;
        }
        sendJson(exchange, 200, api.upload(owner.optInt("id"), kind, size));
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null && encoding.toLowerCase().contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** The address the request reached the server at, from its Host header. */
    private String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null || host.isEmpty() ? getBaseUrl() : "http://" + host + "/";
    }

    /** Sends json with its links on the address the request came to. */
    private void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        // Replies hold the state's own objects, so they are written out while no request changes them.
        String text;
        synchronized (api) {
            text = json.toString();
        }
        text = text.replace(Api.BASE, baseUrl(exchange));
        send(exchange, code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
