package collectserver;

import com.eldanex.storage.GsonUtils;
import com.eldanex.storage.StorageUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sytarix.http.HttpRequestFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the collect servers that the plug-in talks to, on loopback: the CDN switch config
 * ({@code GET /<test|prod>/<package>_android.html}), the init report ({@code POST
 * /collect/mb/sdk_init_info}, JSON) and the crash upload ({@code POST /collect/mb/sdk_crash},
 * multipart). A POST is taken only when its {@code sign} header signs its {@code ti} field.
 */
public class CollectServer {

    private static final Pattern CONFIG_PATH = Pattern.compile("/(test|prod)/(.+)_android\\.html");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern PART_FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    /**
     * The collect status that the switch config answers with.
     */
    public volatile String collectStatus = "1";
    /**
     * When not 0, every request is answered with this HTTP status and nothing is kept.
     */
    public volatile int failCode = 0;
    /**
     * The path of each request, answered or not.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<Received> received = new CopyOnWriteArrayList<>();

    private HttpServer server;

    /**
     * A POST that was taken: its path, its fields and, for an upload, its file.
     */
    public static class Received {
        public String path;
        public final Map<String, String> fields = new HashMap<>();
        public String fileField;
        public String fileName;
        public String fileContent;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String address() {
        return server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /**
     * Points the given hosts at this server through the http module's setting.
     */
    public void redirectHere(String... hosts) {
        StringBuilder redirect = new StringBuilder();
        for (String host : hosts) {
            redirect.append(redirect.length() == 0 ? "" : ",").append(host).append('=').append(address());
        }
        System.setProperty(HttpRequestFactory.REDIRECT_PROPERTY, redirect.toString());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        requests.add(path);
        if (failCode != 0) {
            answer(exchange, failCode, "failing as set");
            return;
        }
        if ("GET".equals(exchange.getRequestMethod()) && CONFIG_PATH.matcher(path).matches()) {
            answer(exchange, 200, "{\"collectStatus\":" + collectStatus + "}");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 404, "no such page");
            return;
        }
        Received post = new Received();
        post.path = path;
        Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (path.equals("/collect/mb/sdk_init_info")) {
            Map<?, ?> json = GsonUtils.parseObject(new String(body, StandardCharsets.UTF_8), Map.class);
            for (Map.Entry<?, ?> field : json.entrySet()) {
                post.fields.put(String.valueOf(field.getKey()), String.valueOf(field.getValue()));
            }
        } else if (path.equals("/collect/mb/sdk_crash") && boundary.find()) {
            readMultipart(new String(body, StandardCharsets.ISO_8859_1), boundary.group(1), post);
        } else {
            answer(exchange, 404, "no such page");
            return;
        }
        String sign = exchange.getRequestHeaders().getFirst("sign");
        if (sign == null || !sign.equals(StorageUtils.signRequest(post.fields.get("ti")))) {
            answer(exchange, 403, "bad sign");
            return;
        }
        received.add(post);
        answer(exchange, 200, "{\"code\":0}");
    }

    private static void readMultipart(String body, String boundary, Received post) {
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            content = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Matcher name = PART_NAME.matcher(headers);
            Matcher fileName = PART_FILE_NAME.matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (fileName.find()) {
                post.fileField = name.group(1);
                post.fileName = fileName.group(1);
                post.fileContent = content;
            } else {
                post.fields.put(name.group(1), content);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
