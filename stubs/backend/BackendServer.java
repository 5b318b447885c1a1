/*
 * Stand-in for the app's backend (the API and web host that ApiUrls, ApiService, ApiClient and the
 * other com.api classes call). A small HTTP server on the JDK's com.sun.net.httpserver, bound to
 * 127.0.0.1 at a free port, holding its state in memory (Store), seeded from stubs/backend/seed.json.
 * The app reaches it through its own host setting (AppPreferences api/web host, applied by
 * LoadingActivity through DomainResolver.initSdks). Every answer is computed from the request and the
 * stored state, in the {"status":0,"data":...} envelope the app's parsers read.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

    /** Answers one request; returns the JSON body (an envelope from ok()/fail()), a Page, or null to pass. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** A non-JSON answer (a web page or a file). */
    public static class Page {
        public final int code;
        public final String contentType;
        public final byte[] body;

        public Page(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        /** The image as a PNG file. */
        public static Page png(BufferedImage image) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return new Page(200, "image/png", out.toByteArray());
        }

        public static Page html(String title, String bodyHtml) {
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h1>" + title + "</h1>" + bodyHtml + "</body></html>";
            return new Page(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Thrown by handlers to answer with an HTTP error code and a status envelope. */
    public static class Failure extends RuntimeException {
        public final int httpCode;
        public final int status;

        public Failure(int httpCode, int status, String message) {
            super(message);
            this.httpCode = httpCode;
            this.status = status;
        }
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> pathParams = new HashMap<String, String>();
        public final Map<String, String> query = new HashMap<String, String>();
        public final Map<String, String> headers = new HashMap<String, String>();
        /** The body as sent, and as UTF-8 text. */
        public final byte[] raw;
        public final String body;
        public final Store store;

        Request(String method, String path, String rawQuery, byte[] raw, Store store) {
            this.method = method;
            this.path = path;
            this.raw = raw;
            this.body = new String(raw, StandardCharsets.UTF_8);
            this.store = store;
            parseForm(rawQuery, query);
        }

        public String param(String name) {
            return pathParams.get(name);
        }

        public String query(String name, String fallback) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? fallback : v;
        }

        public int queryInt(String name, int fallback) {
            try {
                return Integer.parseInt(query(name, String.valueOf(fallback)));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** The URL of this server's /images/name, as the caller reached the server. */
        public String image(String name) {
            return "http://" + header("Host") + "/images/" + name;
        }

        /** The bytes of the named part of a multipart/form-data body, or null. */
        public byte[] part(String name) {
            String type = String.valueOf(header("Content-Type"));
            String text = new String(raw, StandardCharsets.ISO_8859_1); // a char for each byte
            int at = text.indexOf("; name=\"" + name + "\"");
            if (at < 0 || !type.contains("boundary=")) {
                return null;
            }
            int start = text.indexOf("\r\n\r\n", at) + 4;
            int end = text.indexOf("\r\n--" + type.replaceFirst(".*boundary=\"?([^\";]+).*", "$1"), start);
            return Arrays.copyOfRange(raw, start, end);
        }

        /** The body as a JSON object; an empty or non-JSON body gives an empty object. */
        public JSONObject json() {
            if (body == null || body.trim().isEmpty()) {
                return new JSONObject();
            }
            try {
                Object v = new JSONTokener(body).nextValue();
                if (v instanceof JSONObject) {
                    return (JSONObject) v;
                }
            } catch (JSONException e) {
                // a form-encoded body: fall through
            }
            JSONObject o = new JSONObject();
            Map<String, String> form = new HashMap<String, String>();
            parseForm(body, form);
            try {
                for (Map.Entry<String, String> e : form.entrySet()) {
                    o.put(e.getKey(), e.getValue());
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return o;
        }

        /** The signed-in user named by X-AUTH-USER whose X-AUTH-TOKEN matches, or null. */
        public Store.User user() {
            return store.userByToken(header("X-AUTH-USER"), header("X-AUTH-TOKEN"));
        }

        /** Like user(), but answers HTTP 401 with status 105 (token expired) when there is none. */
        public Store.User requireUser() {
            Store.User u = user();
            if (u == null) {
                throw new Failure(401, 105, "login required");
            }
            return u;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(String method, Pattern pattern, List<String> names, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<Route>();
    public final Store store;

    public BackendServer(Store store, int port) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        Routes.registerAll(this);
    }

    /** Starts a server seeded from the bundled data file, on a free port. */
    public static BackendServer start() throws IOException {
        return start(0);
    }

    /** Starts a server seeded from the bundled data file, on the given port (0: a free one). */
    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer(Store.seeded(), port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The host to put in the app's API/web host setting, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Registers a handler. Patterns are paths with {name} segments; a trailing slash on either side
     * doesn't matter. method "*" takes any method.
     */
    public void route(String method, String path, Handler handler) {
        List<String> names = new ArrayList<String>();
        Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(trim(path));
        StringBuffer re = new StringBuffer();
        int last = 0;
        while (m.find()) {
            re.append(Pattern.quote(trim(path).substring(last, m.start())));
            re.append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        re.append(Pattern.quote(trim(path).substring(last)));
        routes.add(new Route(method, Pattern.compile(re.toString()), names, handler));
    }

    private static String trim(String path) {
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = trim(exchange.getRequestURI().getRawPath());
            Request request = new Request(exchange.getRequestMethod(), path,
                    exchange.getRequestURI().getRawQuery(), body, store);
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                request.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            Object result = null;
            boolean found = false;
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(path);
                if ((r.method.equals("*") || r.method.equals(request.method)) && m.matches()) {
                    for (int i = 0; i < r.names.size(); i++) {
                        request.pathParams.put(r.names.get(i), URLDecoder.decode(m.group(i + 1), "UTF-8"));
                    }
                    synchronized (store) {
                        result = r.handler.handle(request);
                    }
                    // a handler that answers null leaves the request to the next matching route
                    found = result != null;
                    if (found) {
                        break;
                    }
                }
            }
            if (!found) {
                code = 404;
                out = fail(404, "no such endpoint: " + request.method + " " + path).toString().getBytes(StandardCharsets.UTF_8);
            } else if (result instanceof Page) {
                Page page = (Page) result;
                code = page.code;
                type = page.contentType;
                out = page.body;
            } else {
                out = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure f) {
            code = f.httpCode;
            out = fail(f.status, f.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 500;
            out = fail(500, String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(k, v);
            } catch (Exception e) {
                // a malformed pair is left out
            }
        }
    }

    /** A time as the app's lists show it: yyyy-MM-dd HH:mm:ss. */
    public static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** {"status":0,"data":data} */
    public static JSONObject ok(Object data) {
        try {
            JSONObject o = new JSONObject();
            o.put("status", 0);
            if (data != null) {
                o.put("data", data);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {"status":status,"msg":message} */
    public static JSONObject fail(int status, String message) {
        try {
            JSONObject o = new JSONObject();
            o.put("status", status);
            o.put("msg", message);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One page of a list: {"list":[...],"page":p,"size":n,"total":t} */
    public static JSONObject page(List<?> items, int page, int size) {
        JSONArray list = new JSONArray();
        int from = Math.max(0, (page - 1) * size);
        for (int i = from; i < Math.min(items.size(), from + size); i++) {
            list.put(items.get(i));
        }
        try {
            JSONObject o = new JSONObject();
            o.put("list", list);
            o.put("page", page);
            o.put("size", size);
            o.put("total", items.size());
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
