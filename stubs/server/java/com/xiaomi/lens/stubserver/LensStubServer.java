/*
 * Test stand-in for the app's servers, which can't be had here: the recognition websocket
 * (Constants.WEBSOCKET_*_URL, /api/v2/lens/image-tagging: requests 105, 103, 29 and 11 answered by
 * 106, 104, 30 and 12), the text translation POST (TranslateModel), the update check
 * (Constants.UPDATE_*_URL), feedback (Constants.*FEEDBACK_URL), statistics (Constants.STATISTIC*_URL)
 * and the config file (Constants.PREVIEW_DESCRIPTION_URL). The app's URLs stay as they are: the
 * test JVM resolves their host names to 127.0.0.1 through stubs/server/hosts
 * (-Djdk.net.hosts.file, surefire argLine), and this server listens on 127.0.0.1:80 (http/ws) and
 * 127.0.0.1:443 (https/wss) with a certificate for those names, which the client trusts through
 * javax.net.ssl.trustStore (set by start()). Every answer is computed from its request (see
 * LensReplies and ImageReading); every request is logged for tests.
 */
package com.xiaomi.lens.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Protocol;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

/**
 * Use: {@code LensStubServer.start()} (idempotent) before the app builds its network clients:
 * HttpUtils keeps one client whose trust is fixed when it is built, at the first Application of a
 * Robolectric sandbox. So start it in {@code @BeforeClass} (which runs before Robolectric creates
 * the Application), or register {@link LensStubServerPlugin}, which starts it before every test's
 * Application. Read {@link #requests()}; {@code LensStubServer.stop()} is optional (the JVM's exit
 * ends it too).
 * <p>
 * One server per JVM: its state (log, stop hook, trust store path) is kept in
 * {@code System.getProperties()} under {@link #STATE_KEY} with JDK types only, so test classes
 * loaded by different Robolectric sandbox class loaders share the same running server and log.
 */
public final class LensStubServer {
    public static final List<String> LENS_HOSTS = Collections.unmodifiableList(Arrays.asList(
            "lens-service.example", "demo-lens-service.example", "lens-service-dev.example"));
    public static final List<String> TRANSLATE_HOSTS = Collections.unmodifiableList(Arrays.asList(
            "translate.example", "translate-dev.example"));
    public static final String CONFIG_HOST = "fds.example";

    public static final String WS_PATH = "/api/v2/lens/image-tagging";
    public static final String TRANSLATE_PATH = "/api/v1/lens/translation/text";
    public static final String UPDATE_PATH = "/file/updateclient";
    public static final String FEEDBACK_PATH = "/file/feedback";
    public static final String STATISTIC_PATH = "/putpoint";
    public static final String CONFIG_PATH = "/appfile/config/config.json";

    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;
    public static final String TRUST_STORE_PASSWORD = "changeit";
    static final String STATE_KEY = "com.xiaomi.lens.stubserver.state";

    private static final Pattern IMG_PATH = Pattern.compile("/img/([0-9a-fA-F]{6})\\.png");
    private static final List<String> PAGE_PREFIXES = Arrays.asList("/baike/", "/similar", "/result/", "/cookbook/", "/music/", "/news/", "/video/");

    private final Map<String, Object> state;

    private LensStubServer(Map<String, Object> state) {
        this.state = state;
    }

    // ------------------------------------------------------------------ public API

    /** Starts both listeners once per JVM and returns the running server. */
    public static LensStubServer start() {
        synchronized (System.getProperties()) {
            Map<String, Object> state = sharedState();
            if (state == null) {
                try {
                    state = launch();
                } catch (Exception e) {
                    throw new IllegalStateException("stand-in server failed to start on 127.0.0.1:80/443", e);
                }
                System.getProperties().put(STATE_KEY, state);
            }
            return new LensStubServer(state);
        }
    }

    /** Stops the running server, if any; a later start() launches a new one. */
    public static void stop() {
        synchronized (System.getProperties()) {
            Map<String, Object> state = sharedState();
            if (state != null) {
                System.getProperties().remove(STATE_KEY);
                ((Runnable) state.get("stop")).run();
            }
        }
    }

    public static boolean isRunning() {
        return sharedState() != null;
    }

    /** Every request received so far, oldest first (websocket text frames as method "WS"). */
    public static List<RecordedCall> requests() {
        List<RecordedCall> out = new ArrayList<>();
        List<Map<String, String>> log = sharedLog();
        if (log != null) {
            synchronized (log) {
                for (Map<String, String> m : log) {
                    out.add(new RecordedCall(m));
                }
            }
        }
        return out;
    }

    /** The requests whose path starts with the prefix, e.g. requests("/putpoint"). */
    public static List<RecordedCall> requests(String pathPrefix) {
        List<RecordedCall> out = new ArrayList<>();
        for (RecordedCall c : requests()) {
            if (c.path.startsWith(pathPrefix)) {
                out.add(c);
            }
        }
        return out;
    }

    public static void clearRequests() {
        List<Map<String, String>> log = sharedLog();
        if (log != null) {
            log.clear();
        }
    }

    /** PKCS12 file holding the server's certificate, which javax.net.ssl.trustStore names. */
    public String trustStorePath() {
        return (String) state.get("trustStore");
    }

    // ------------------------------------------------------------------ start / stop

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sharedState() {
        return (Map<String, Object>) System.getProperties().get(STATE_KEY);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> sharedLog() {
        Map<String, Object> state = sharedState();
        return state == null ? null : (List<Map<String, String>>) state.get("log");
    }

    private static Map<String, Object> launch() throws Exception {
        HeldCertificate.Builder certBuilder = new HeldCertificate.Builder()
                .commonName("lens-service.example")
                .addSubjectAlternativeName("localhost");
        for (String host : LENS_HOSTS) {
            certBuilder.addSubjectAlternativeName(host);
        }
        for (String host : TRANSLATE_HOSTS) {
            certBuilder.addSubjectAlternativeName(host);
        }
        certBuilder.addSubjectAlternativeName(CONFIG_HOST);
        HeldCertificate certificate = certBuilder.build();
        String trustStore = writeTrustStore(certificate);
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        // MockWebServer logs every request at INFO; the request log below is the record.
        Logger serverLogger = Logger.getLogger(MockWebServer.class.getName());
        serverLogger.setLevel(Level.WARNING);

        final List<Map<String, String>> log = Collections.synchronizedList(new ArrayList<Map<String, String>>());
        InetAddress loopback = InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1});

        final MockWebServer http = new MockWebServer();
        http.setDispatcher(new Routes(log, false));
        final MockWebServer https = new MockWebServer();
        https.setDispatcher(new Routes(log, true));
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        https.useHttps(serverSocketFactory(serverCerts), false);
        https.setProtocolNegotiationEnabled(false);
        https.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        http.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        http.start(loopback, HTTP_PORT);
        try {
            https.start(loopback, HTTPS_PORT);
        } catch (IOException e) {
            http.shutdown();
            throw e;
        }

        Map<String, Object> state = new HashMap<>();
        state.put("log", log);
        state.put("trustStore", trustStore);
        state.put("logger", serverLogger);
        state.put("stop", new Runnable() {
            @Override
            public void run() {
                try {
                    http.shutdown();
                } catch (IOException ignored) {
                }
                try {
                    https.shutdown();
                } catch (IOException ignored) {
                }
            }
        });
        return state;
    }

    /**
     * TLS for the listening side. Under Robolectric, Conscrypt is put first among the JVM's
     * security providers at each test's set-up; the JDK's own TLS (SunJSSE) then fails in its first
     * handshake (its EC group set-up asks Conscrypt for curves it lacks). So the server uses
     * Conscrypt whenever it is on the class path (the provider Robolectric installed, or a new one),
     * and the JDK's TLS only without it.
     */
    private static SSLSocketFactory serverSocketFactory(HandshakeCertificates certificates) {
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt == null) {
            try {
                conscrypt = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
            } catch (Throwable ignored) {
                // not on the class path
            }
        }
        if (conscrypt != null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS", conscrypt);
                context.init(new KeyManager[]{certificates.keyManager()}, null, null);
                return context.getSocketFactory();
            } catch (Exception ignored) {
                // fall back to the default provider below
            }
        }
        return certificates.sslSocketFactory();
    }

    private static String writeTrustStore(HeldCertificate certificate) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("lens-stub", certificate.certificate());
        File dir = new File(System.getProperty("java.io.tmpdir"));
        dir.mkdirs();
        File file = new File(dir, "lens-stub-truststore-" + ProcessHandle.current().pid() + ".p12");
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
        file.deleteOnExit();
        return file.getAbsolutePath();
    }

    // ------------------------------------------------------------------ routing

    private static final class Routes extends Dispatcher {
        private final List<Map<String, String>> log;
        private final boolean tls;

        Routes(List<Map<String, String>> log, boolean tls) {
            this.log = log;
            this.tls = tls;
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String host = hostOf(request.getHeader("Host"));
            String target = request.getPath() == null ? "/" : request.getPath();
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String query = q < 0 ? "" : target.substring(q + 1);
            String contentType = request.getHeader("Content-Type");
            String body = request.getBody() == null ? "" : request.getBody().clone().readUtf8();
            String method = request.getMethod();
            log.add(RecordedCall.entry(method, host, path, query, body, contentType, tls));

            try {
                if (LENS_HOSTS.contains(host)) {
                    if (WS_PATH.equals(path) && "websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                        return new MockResponse().withWebSocketUpgrade(new Recognizer(log, host, path, query, tls));
                    }
                    if (UPDATE_PATH.equals(path) && "GET".equals(method)) {
                        return update(parseParams(query, true));
                    }
                    if (FEEDBACK_PATH.equals(path) && "POST".equals(method)) {
                        return feedback(parseBody(contentType, body));
                    }
                    if (STATISTIC_PATH.equals(path) && "GET".equals(method)) {
                        return statistic(parseParams(query, false).get("data"));
                    }
                    Matcher img = IMG_PATH.matcher(path);
                    if (img.matches() && "GET".equals(method)) {
                        return png(Integer.parseInt(img.group(1), 16));
                    }
                    for (String prefix : PAGE_PREFIXES) {
                        if (path.startsWith(prefix) && "GET".equals(method)) {
                            return page(host, path, query);
                        }
                    }
                } else if (TRANSLATE_HOSTS.contains(host)) {
                    if (TRANSLATE_PATH.equals(path) && "POST".equals(method)) {
                        return translate(parseBody(contentType, body));
                    }
                } else if (CONFIG_HOST.equals(host)) {
                    if (CONFIG_PATH.equals(path) && "GET".equals(method)) {
                        return config(host, path);
                    }
                }
                return json(404, "{\"error\":\"no route for " + method + " " + host + path + "\"}");
            } catch (RuntimeException e) {
                return json(500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
            }
        }
    }

    /** Answers each text frame on the recognition websocket; see LensReplies.answerFrame. */
    private static final class Recognizer extends WebSocketListener {
        private final List<Map<String, String>> log;
        private final String host, path, query;
        private final boolean tls;

        Recognizer(List<Map<String, String>> log, String host, String path, String query, boolean tls) {
            this.log = log;
            this.host = host;
            this.path = path;
            this.query = query;
            this.tls = tls;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            log.add(RecordedCall.entry("WS", host, path, query, text, "", tls));
            String reply;
            try {
                reply = LensReplies.answerFrame(text);
            } catch (RuntimeException e) {
                reply = "{\"resultCode\":0}";
            }
            webSocket.send(reply);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            log.add(RecordedCall.entry("WS", host, path, query, bytes.hex(), "application/octet-stream", tls));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }
    }

    // ------------------------------------------------------------------ endpoints

    /** Offers versionCode V+1 for a client at V (UpdateModel reads these UpdateInfo keys). */
    static MockResponse update(Map<String, String> params) {
        int current;
        try {
            current = Integer.parseInt(params.get("versionCode"));
        } catch (RuntimeException e) {
            return json(400, "{\"error\":\"versionCode\"}");
        }
        int next = current + 1;
        JsonObject o = new JsonObject();
        o.addProperty("versionCode", next);
        o.addProperty("versionName", "1.0." + next);
        o.addProperty("minVersionCode", 0);
        o.addProperty("title", "版本 1.0." + next);
        o.add("updates", LensReplies.strings("版本号 " + current + " → " + next));
        o.addProperty("url", "http://lens-service-dev.example/file/lens-" + next + ".apk");
        return json(200, o.toString());
    }

    /** Accepts a non-empty "feedback" field; the reply echoes its length and messageId. */
    static MockResponse feedback(Map<String, String> fields) {
        String text = fields.get("feedback");
        JsonObject o = new JsonObject();
        if (text == null || text.isEmpty()) {
            o.addProperty("code", 1);
            o.addProperty("message", "feedback empty");
            return json(400, o.toString());
        }
        o.addProperty("code", 0);
        if (fields.get("messageId") != null) {
            o.addProperty("messageId", fields.get("messageId"));
        }
        o.addProperty("length", text.length());
        return json(200, o.toString());
    }

    /** data= must be a JSON object with a "key"; the client ignores the (empty) answer. */
    static MockResponse statistic(String data) {
        try {
            JsonObject o = JsonParser.parseString(data).getAsJsonObject();
            if (o.has("key")) {
                return new MockResponse().setResponseCode(200);
            }
        } catch (RuntimeException ignored) {
        }
        return json(400, "{\"error\":\"data\"}");
    }

    /** {"resultStatus":1,"translatedText":...} or resultStatus 0 for empty text / unknown "to". */
    static MockResponse translate(Map<String, String> fields) {
        String translated = LensReplies.translate(fields.get("text"), fields.get("from"), fields.get("to"));
        JsonObject o = new JsonObject();
        o.addProperty("resultStatus", translated == null ? 0 : 1);
        o.addProperty("translatedText", translated == null ? "" : translated);
        if (fields.get("requestId") != null) {
            o.addProperty("requestId", fields.get("requestId"));
        }
        return json(200, o.toString());
    }

    /**
     * The ClientTextBean document, in ASCII (\\u escapes) so any default charset reads it, under
     * 1024 chars (HttpDownloadConfigModel marks 1024), with the lower-case "content-md5" header it
     * looks up by exact name.
     */
    static MockResponse config(String host, String path) {
        JsonObject camera = new JsonObject();
        camera.addProperty("title", "拍照识物");
        camera.addProperty("describe", "对准物体拍照识别 (" + host + path + ")");
        JsonObject card = new JsonObject();
        card.addProperty("title", "识别结果");
        JsonObject text = new JsonObject();
        text.add("camera", camera);
        text.add("card", card);
        JsonObject root = new JsonObject();
        root.add("milenstext", text);
        String body = asciiJson(root.toString());
        String md5;
        try {
            md5 = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setResponseCode(200)
                .addHeader("Content-Type", "application/json")
                .addHeader("content-md5", md5)
                .setBody(body);
    }

    /** A 48x48 PNG of the colour the path names (card thumbnails and covers point here). */
    static MockResponse png(int rgb) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setResponseCode(200).addHeader("Content-Type", "image/png")
                .setBody(new okio.Buffer().write(out.toByteArray()));
    }

    /** Web pages the cards link to (baike, similar images, result page, recipes, songs). */
    static MockResponse page(String host, String path, String query) {
        String title = escapeHtml(host + path);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + escapeHtml(decode(query, true)) + "</p></body></html>";
        return new MockResponse().setResponseCode(200).addHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
    }

    // ------------------------------------------------------------------ helpers

    static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code)
                .addHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    static String hostOf(String hostHeader) {
        if (hostHeader == null) {
            return "";
        }
        String h = hostHeader.trim().toLowerCase(Locale.ROOT);
        int colon = h.lastIndexOf(':');
        return colon > 0 && h.indexOf(']') < colon ? h.substring(0, colon) : h;
    }

    /** Query or form string to a map (first value wins). */
    static Map<String, String> parseParams(String s, boolean plusIsSpace) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return out;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq), plusIsSpace);
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1), plusIsSpace);
            if (!out.containsKey(k)) {
                out.put(k, v);
            }
        }
        return out;
    }

    /** Fields of a form-urlencoded, multipart/form-data or JSON-object body. */
    static Map<String, String> parseBody(String contentType, String body) {
        String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        String trimmed = body == null ? "" : body.trim();
        if (ct.startsWith("multipart/")) {
            return parseMultipart(contentType, body);
        }
        if (ct.contains("json") || trimmed.startsWith("{")) {
            Map<String, String> out = new LinkedHashMap<>();
            try {
                JsonObject o = JsonParser.parseString(trimmed).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    JsonElement v = e.getValue();
                    out.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            } catch (RuntimeException ignored) {
            }
            return out;
        }
        return parseParams(trimmed, true);
    }

    private static Map<String, String> parseMultipart(String contentType, String body) {
        Map<String, String> out = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find() || body == null) {
            return out;
        }
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) {
                continue;
            }
            Matcher n = name.matcher(part.substring(0, sep));
            if (n.find()) {
                String value = part.substring(sep + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                out.put(n.group(1), value);
            }
        }
        return out;
    }

    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            byte c = in[i];
            if (c == '%' && i + 2 < in.length && hexDigit(in[i + 1]) >= 0 && hexDigit(in[i + 2]) >= 0) {
                out.write(hexDigit(in[i + 1]) * 16 + hexDigit(in[i + 2]));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else {
                out.write(c);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hexDigit(byte c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    static String asciiJson(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
