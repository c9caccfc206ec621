package jp.co.velralio.tamago.clicker.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in, on this machine, for the servers the app calls: the recognition server (RVS,
 * {@code POST /<dbid>/links/search}), the server check ({@code GET /v2/public/ping}), the link-log servers
 * ({@code POST /logs/link}, {@code POST /api/log}), the push service's tag API ({@code POST /4/tag_clients}), the
 * URL shortener ({@code GET http(s)://goo.gl/<code>}) and the web, PDF, media, calendar, contact and AR files the
 * settings and the registered pages point at ({@code GET /static/<name>}).
 * <p/>
 * It answers every host name of {@code stubs/server/hosts} on the loopback address, HTTPS on port 443 (certificate
 * {@code stub-keystore.p12} made by the module's build) and plain HTTP on port 80, routing by path (and by the Host
 * header for goo.gl).
 * <p/>
 * Data folder layout:
 * <ul>
 * <li>{@code <dbid>/db.json}: {@code appName} (the name the User-Agent must carry), {@code expires}
 * (yyyy-MM-dd, last valid day), {@code clientId}, {@code campaignId} (sent as X-ClientId / X-CampaignId);
 * each field optional</li>
 * <li>{@code <dbid>/<page>.json} + {@code <dbid>/<page>.png|jpg|jpeg}: one registered page, the JSON being the
 * page answer of a recognition; its {@code thumbnail.image} is filled from the page image when empty</li>
 * <li>{@code static/}: files served under {@code /static/}</li>
 * <li>{@code redirects.properties}: {@code <code>=<long URL>} for the shortener</li>
 * </ul>
 * A recognition scales the uploaded JPEG and each page image to small grey thumbnails, normalises their brightness
 * and contrast and takes the mean absolute difference; the nearest page under {@link #MATCH_THRESHOLD} answers.
 */
public final class StandInServer {

    /**
     * Password of the key store in the jar and of {@code target/stub-truststore.p12}.
     */
    public static final String STORE_PASSWORD = "changeit";

    public static final int HTTPS_PORT = 443;

    public static final int HTTP_PORT = 80;

    /**
     * Largest mean absolute difference of two normalised thumbnails (in standard deviations) still counted as
     * the same page. The same page re-encoded as a small JPEG lies near 0.01, a tilted, cropped, dimmed photo of it
     * near 0.3, other pictures (even one with a similar layout) above 0.5.
     */
    public static final double MATCH_THRESHOLD = 0.42;

    private static final String ERR_EXPIRED = "2002051004";
    private static final String ERR_APP_NAME = "2002051005";

    private static final int THUMB_WIDTH = 24;
    private static final int THUMB_HEIGHT = 32;

    private static final Pattern SEARCH_PATH = Pattern.compile("^/([A-Za-z0-9_.\\-]+)/links/search$");

    private static final Map<String, String> CONTENT_TYPES = Map.ofEntries(
            Map.entry("html", "text/html; charset=utf-8"),
            Map.entry("htm", "text/html; charset=utf-8"),
            Map.entry("txt", "text/plain; charset=utf-8"),
            Map.entry("json", "application/json; charset=utf-8"),
            Map.entry("pdf", "application/pdf"),
            Map.entry("png", "image/png"),
            Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"),
            Map.entry("gif", "image/gif"),
            Map.entry("wav", "audio/wav"),
            Map.entry("mp3", "audio/mpeg"),
            Map.entry("mp4", "video/mp4"),
            Map.entry("ics", "text/calendar; charset=utf-8"),
            Map.entry("vcf", "text/vcard; charset=utf-8"),
            Map.entry("vcard", "text/vcard; charset=utf-8"));

    private static StandInServer running;

    private final Path dataDir;
    private final ExecutorService executor;
    private final HttpsServer https;
    private final HttpServer http;
    private final List<Map<String, Object>> linkLogs = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Map<String, String>> tags = new ConcurrentHashMap<>();
    private volatile boolean echo;

    private StandInServer(Path dataDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        InetAddress loopback = bindAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
        https.createContext("/", this::handle);
        https.setExecutor(executor);
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        } catch (IOException e) {
            https.stop(0);
            executor.shutdownNow();
            throw e;
        }
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        https.start();
        http.start();
    }

    /**
     * The address the app's host names resolve to in this JVM (its hosts file), else the loopback address.
     */
    private static InetAddress bindAddress() {
        try {
            InetAddress address = InetAddress.getByName("rvs.example");
            return address.isLoopbackAddress() ? address : InetAddress.getLoopbackAddress();
        } catch (IOException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * Starts the server on ports 443 and 80, or returns the one already running in this JVM.
     *
     * @param dataDir the data folder (e.g. stubs/server/data); ignored when a server is running
     * @return the running server
     * @throws IOException when a port cannot be bound
     */
    public static synchronized StandInServer start(Path dataDir) throws IOException {
        if (running == null) {
            running = new StandInServer(dataDir);
        }
        return running;
    }

    /**
     * Stops the server; a later {@link #start(Path)} starts a new one.
     */
    public void stop() {
        synchronized (StandInServer.class) {
            https.stop(0);
            http.stop(0);
            executor.shutdownNow();
            if (running == this) {
                running = null;
            }
        }
    }

    public Path dataDir() {
        return dataDir;
    }

    /**
     * Link logs received so far, oldest first. Each entry holds "host" and "path" of the request, "body" (the
     * text as received: the log JSON wrapped as one JSON string) and "log" (that JSON read as a map, or null
     * when it cannot be read).
     */
    public List<Map<String, Object>> linkLogs() {
        synchronized (linkLogs) {
            return new ArrayList<>(linkLogs);
        }
    }

    /**
     * Tags received for one push client, name to latest value; empty when none.
     */
    public Map<String, String> tags(String clientId) {
        Map<String, String> clientTags = tags.get(clientId);
        if (clientTags == null) {
            return Collections.emptyMap();
        }
        synchronized (clientTags) {
            return new LinkedHashMap<>(clientTags);
        }
    }

    /**
     * Forgets the received link logs and tags.
     */
    public void clear() {
        linkLogs.clear();
        tags.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            status = route(exchange);
        } catch (Exception e) {
            status = 500;
            try {
                send(exchange, 500, "application/json; charset=utf-8",
                        Json.write(Map.of("error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // headers already sent
            }
        } finally {
            exchange.close();
        }
        if (echo) {
            System.out.println(exchange.getRequestMethod() + " " + host(exchange) + exchange.getRequestURI()
                    + " -> " + status);
        }
    }

    private int route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        boolean get = method.equals("GET") || method.equals("HEAD");
        boolean post = method.equals("POST");

        if (host(exchange).equals("goo.gl")) {
            return get ? redirect(exchange, path.substring(1)) : error(exchange, 405, "method not allowed");
        }
        if (path.equals("/v2/public/ping")) {
            return get ? json(exchange, 200, Map.of("PushNotification", 20)) : error(exchange, 405, "method not allowed");
        }
        if (path.equals("/logs/link") || path.equals("/api/log")) {
            return post ? linkLog(exchange) : error(exchange, 405, "method not allowed");
        }
        if (path.equals("/4/tag_clients")) {
            return post ? tag(exchange) : error(exchange, 405, "method not allowed");
        }
        if (path.startsWith("/static/")) {
            return get ? staticFile(exchange, path.substring("/static/".length()))
                    : error(exchange, 405, "method not allowed");
        }
        Matcher search = SEARCH_PATH.matcher(path);
        if (search.matches()) {
            return post ? recognize(exchange, search.group(1)) : error(exchange, 405, "method not allowed");
        }
        return error(exchange, 404, "not found");
    }

    // ---------------------------------------------------------------------------------------------
    // Recognition

    private int recognize(HttpExchange exchange, String dbId) throws IOException {
        Path db = dataDir.resolve(dbId);
        if (dbId.equals("static") || dbId.startsWith(".") || !Files.isDirectory(db)) {
            return error(exchange, 404, "unknown database");
        }
        Map<String, Object> info = readDbInfo(db);

        String expires = string(info.get("expires"));
        if (expires != null && LocalDate.now().isAfter(LocalDate.parse(expires))) {
            return json(exchange, 403, Map.of("errcode", ERR_EXPIRED));
        }
        String appName = string(info.get("appName"));
        if (appName != null && !appName.equals(appName(exchange.getRequestHeaders().getFirst("User-Agent")))) {
            return json(exchange, 403, Map.of("errcode", ERR_APP_NAME));
        }

        byte[] image = multipartPart(exchange, "image");
        if (image == null) {
            return error(exchange, 400, "no image part");
        }
        BufferedImage query = ImageIO.read(new ByteArrayInputStream(image));
        if (query == null) {
            return error(exchange, 404, "not recognised");
        }
        double[] queryPrint = fingerprint(query);

        Path bestJson = null;
        Path bestImage = null;
        double bestDistance = Double.MAX_VALUE;
        for (Path pageJson : pageJsonFiles(db)) {
            Path pageImage = pageImage(pageJson);
            if (pageImage == null) {
                continue;
            }
            BufferedImage registered = ImageIO.read(pageImage.toFile());
            if (registered == null) {
                continue;
            }
            double distance = distance(queryPrint, fingerprint(registered));
            if (distance < bestDistance) {
                bestDistance = distance;
                bestJson = pageJson;
                bestImage = pageImage;
            }
        }
        if (bestJson == null || bestDistance > MATCH_THRESHOLD) {
            return error(exchange, 404, "not recognised");
        }

        Map<String, Object> page = readJsonObject(bestJson);
        fillThumbnail(page, bestImage);
        String clientId = string(info.get("clientId"));
        String campaignId = string(info.get("campaignId"));
        if (clientId != null) {
            exchange.getResponseHeaders().set("X-ClientId", clientId);
        }
        if (campaignId != null) {
            exchange.getResponseHeaders().set("X-CampaignId", campaignId);
        }
        return json(exchange, 200, page);
    }

    private static Map<String, Object> readDbInfo(Path db) throws IOException {
        Path file = db.resolve("db.json");
        return Files.isRegularFile(file) ? readJsonObject(file) : Collections.emptyMap();
    }

    private static List<Path> pageJsonFiles(Path db) throws IOException {
        try (Stream<Path> files = Files.list(db)) {
            return files.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .filter(p -> !p.getFileName().toString().equals("db.json"))
                    .sorted()
                    .toList();
        }
    }

    private static Path pageImage(Path pageJson) {
        String name = pageJson.getFileName().toString();
        String base = name.substring(0, name.length() - ".json".length());
        for (String ext : new String[]{".png", ".jpg", ".jpeg"}) {
            Path image = pageJson.resolveSibling(base + ext);
            if (Files.isRegularFile(image)) {
                return image;
            }
        }
        return null;
    }

    /**
     * The app sends "<url-encoded app name>/<version> Android/<release>".
     */
    private static String appName(String userAgent) {
        if (userAgent == null || userAgent.isBlank()) {
            return null;
        }
        String product = userAgent.trim().split("\\s+")[0];
        int slash = product.indexOf('/');
        String name = slash >= 0 ? product.substring(0, slash) : product;
        try {
            return URLDecoder.decode(name, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return name;
        }
    }

    /**
     * Grey thumbnail of the picture with zero mean and unit deviation, so brightness and contrast do not count.
     */
    private static double[] fingerprint(BufferedImage image) {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(image, 0, 0, Color.WHITE, null);
        g.dispose();
        Image scaled = rgb.getScaledInstance(THUMB_WIDTH, THUMB_HEIGHT, Image.SCALE_AREA_AVERAGING);
        BufferedImage small = new BufferedImage(THUMB_WIDTH, THUMB_HEIGHT, BufferedImage.TYPE_INT_RGB);
        g = small.createGraphics();
        g.drawImage(scaled, 0, 0, null);
        g.dispose();

        double[] values = new double[THUMB_WIDTH * THUMB_HEIGHT];
        double sum = 0;
        for (int y = 0; y < THUMB_HEIGHT; y++) {
            for (int x = 0; x < THUMB_WIDTH; x++) {
                int p = small.getRGB(x, y);
                double grey = 0.299 * ((p >> 16) & 0xff) + 0.587 * ((p >> 8) & 0xff) + 0.114 * (p & 0xff);
                values[y * THUMB_WIDTH + x] = grey;
                sum += grey;
            }
        }
        double mean = sum / values.length;
        double squares = 0;
        for (double v : values) {
            squares += (v - mean) * (v - mean);
        }
        double deviation = Math.sqrt(squares / values.length);
        for (int i = 0; i < values.length; i++) {
            values[i] = deviation < 1 ? 0 : (values[i] - mean) / deviation;
        }
        return values;
    }

    private static double distance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum / a.length;
    }

    /**
     * Puts a base64 JPEG of the page image (120 pixels wide) into thumbnail.image when that is missing or empty.
     */
    @SuppressWarnings("unchecked")
    private static void fillThumbnail(Map<String, Object> page, Path pageImage) throws IOException {
        Object thumbnailValue = page.get("thumbnail");
        Map<String, Object> thumbnail = thumbnailValue instanceof Map
                ? (Map<String, Object>) thumbnailValue : new LinkedHashMap<>();
        String existing = string(thumbnail.get("image"));
        if (existing != null && !existing.isEmpty()) {
            return;
        }
        BufferedImage image = ImageIO.read(pageImage.toFile());
        int width = 120;
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING), 0, 0, Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", jpeg);
        thumbnail.put("image", Base64.getEncoder().encodeToString(jpeg.toByteArray()));
        thumbnail.putIfAbsent("mimetype", "image/jpeg");
        page.put("thumbnail", thumbnail);
    }

    /**
     * The body of the named part of a multipart/form-data request, or null.
     */
    private static byte[] multipartPart(HttpExchange exchange, String partName) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null) {
            return null;
        }
        Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!boundaryMatcher.find()) {
            return null;
        }
        byte[] body = readAll(exchange.getRequestBody());
        byte[] delimiter = ("--" + boundaryMatcher.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile("name=\"" + Pattern.quote(partName) + "\"", Pattern.CASE_INSENSITIVE);

        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                return null;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (namePattern.matcher(headers).find()) {
                int dataStart = headersEnd + 4;
                int dataEnd = next - 2; // the CRLF before the delimiter
                return Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------------
    // Link logs, push tags, shortener, static files

    private int linkLog(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("host", host(exchange));
        entry.put("path", exchange.getRequestURI().getPath());
        entry.put("body", body);
        entry.put("log", decodeLog(body));
        linkLogs.add(entry);
        if (echo) {
            System.out.println("link log: " + Json.write(entry.get("log") != null ? entry.get("log") : body));
        }
        return json(exchange, 200, Map.of("result", "ok"));
    }

    /**
     * The app sends the log JSON wrapped as one JSON string; a plain JSON object is read as well.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> decodeLog(String body) {
        try {
            Object value = Json.parse(body.trim());
            if (value instanceof String) {
                value = Json.parse((String) value);
            }
            return value instanceof Map ? (Map<String, Object>) value : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private int tag(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8);
            String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "";
            form.put(name, value);
        }
        String clientId = form.get("clientId");
        String name = form.get("name");
        String value = form.getOrDefault("value", "");
        if (clientId == null || clientId.isEmpty() || name == null || name.isEmpty()) {
            return error(exchange, 400, "clientId and name are required");
        }
        Map<String, String> clientTags = tags.computeIfAbsent(clientId, k -> new LinkedHashMap<>());
        synchronized (clientTags) {
            clientTags.put(name, value);
        }
        if (echo) {
            System.out.println("tag: client " + clientId + " " + name + "=" + value);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("clientId", clientId);
        answer.put("name", name);
        answer.put("type", form.getOrDefault("type", "custom"));
        answer.put("value", value);
        return json(exchange, 200, answer);
    }

    private int redirect(HttpExchange exchange, String code) throws IOException {
        Properties redirects = new Properties();
        Path file = dataDir.resolve("redirects.properties");
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                redirects.load(reader);
            }
        }
        String target = code.isEmpty() ? null : redirects.getProperty(code);
        if (target == null) {
            return error(exchange, 404, "unknown short URL");
        }
        exchange.getResponseHeaders().set("Location", target);
        send(exchange, 301, "text/plain; charset=utf-8", ("Moved to " + target).getBytes(StandardCharsets.UTF_8));
        return 301;
    }

    private int staticFile(HttpExchange exchange, String name) throws IOException {
        Path root = dataDir.resolve("static");
        Path file = root.resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(root) || !Files.isRegularFile(file)) {
            return error(exchange, 404, "not found");
        }
        String fileName = file.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        String ext = dot >= 0 ? fileName.substring(dot + 1).toLowerCase() : "";
        send(exchange, 200, CONTENT_TYPES.getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(file));
        return 200;
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "";
        }
        int colon = host.lastIndexOf(':');
        if (colon >= 0 && host.indexOf(']') < colon) {
            host = host.substring(0, colon);
        }
        return host.toLowerCase();
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readJsonObject(Path file) throws IOException {
        Object value = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
        if (!(value instanceof Map)) {
            throw new IOException(file + ": not a JSON object");
        }
        return (Map<String, Object>) value;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    private static int json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        return status;
    }

    /**
     * Errors carry a small JSON body: the app reads the body of every answer.
     */
    private static int error(HttpExchange exchange, int status, String message) throws IOException {
        return json(exchange, status, Map.of("error", message));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static SSLContext createSslContext() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/stub-keystore.p12")) {
            if (in == null) {
                throw new IOException("stub-keystore.p12 is not on the class path (built by make-cert.sh)");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load the stand-in server's key store", e);
        }
    }

    /**
     * Runs the server until the process ends, printing each request, link log and tag as it arrives, and all
     * received link logs and tags at the end.
     *
     * @param args the data folder (default stubs/server/data)
     */
    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/server/data");
        StandInServer server = start(data);
        server.echo = true;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("received link logs:");
            for (Map<String, Object> entry : server.linkLogs()) {
                System.out.println("  " + Json.write(entry.get("log") != null ? entry.get("log") : entry.get("body")));
            }
            System.out.println("received tags: " + server.tags);
        }));
        System.out.println("stand-in server on ports " + HTTPS_PORT + " (https) and " + HTTP_PORT
                + " (http), data " + server.dataDir());
    }
}
