/*
 * Stand-in for the platform server (the game's server, not rebuilt): an in-process HTTPS server
 * on 127.0.0.1:443 for api.example and an HTTP one on 127.0.0.1:80 for imgup.example. The JVM
 * settings that the build gives (a hosts file and a trust store) point the code's host names here.
 * It answers the REST paths that the SDK calls from its own small data, as JSON in the form
 * BsmoResponseParser reads, and keeps what it is sent.
 */
package platformstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PlatformServer {
    private static final Pattern PERSON = Pattern.compile("/rest/wapi/person/([^/]+)/@(self|basic|additional)/");
    private static final Pattern AVATAR = Pattern.compile("/image/get_avatar/([^/]+)/");
    private static final List<String> BASIC = Arrays.asList("id", "nickname", "displayName", "thumbnailUrl");
    private static final List<String> ADDITIONAL = Arrays.asList("id", "familyName", "givenName", "email", "gender", "area");

    /** Users by access token; each is a map of its fields. */
    public static final Map<String, Map<String, String>> users = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Each request it was sent: "path" and the form fields. */
    public static final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    /** The apps' consumer keys that it knows. */
    public static final List<String> consumerKeys = Collections.synchronizedList(new ArrayList<>(
            Arrays.asList("shirokuro-consumer-key")));
    public static final List<String> installKeys = Collections.synchronizedList(new ArrayList<>());

    private static boolean started;

    static {
        addUser("token-alice", "1001", "alice", "Alice", "Sato", "alice@mail.example", "female", "Tokyo");
        addUser("token-bob", "1002", "bob", "Bob", "Suzuki", "bob@mail.example", "male", "Osaka");
        addUser("token-carol", "1003", "carol", "Carol", "Tanaka", "carol@mail.example", "female", "Kyoto");
        users.get("token-carol").remove("thumbnailUrl");
    }

    private static void addUser(String token, String id, String nickname, String givenName, String familyName,
            String email, String gender, String area) {
        Map<String, String> user = new LinkedHashMap<>();
        user.put("id", id);
        user.put("nickname", nickname);
        user.put("displayName", givenName + " " + familyName);
        user.put("familyName", familyName);
        user.put("givenName", givenName);
        user.put("email", email);
        user.put("gender", gender);
        user.put("area", area);
        user.put("thumbnailUrl", "http://imgup.example/image/get_avatar/" + id + "/");
        users.put(token, user);
    }

    /** Starts both servers once per JVM. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        char[] password = System.getProperty("stub.keystore.password").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(ssl));
        api.createContext("/", PlatformServer::api);
        api.start();
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        images.createContext("/", PlatformServer::avatar);
        images.start();
        started = true;
    }

    private static void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(exchange);
        Map<String, String> record = new LinkedHashMap<>(form);
        record.put("path", path);
        received.add(record);

        Map<String, String> user = users.get(form.getOrDefault("accessToken", ""));
        Matcher person = PERSON.matcher(path);
        if (!consumerKeys.contains(form.get("consumerKey"))) {
            send(exchange, 403, "{\"error\":\"unknown consumer key\"}");
        } else if (path.equals("/rest/wapi/install/")) {
            String key = UUID.randomUUID().toString();
            installKeys.add(key);
            send(exchange, 200, "{\"installKey\":" + quote(key) + "}");
        } else if (path.equals("/rest/wapi/ad/")) {
            String space = form.get("adSpaceKey");
            if (space == null || space.isEmpty()) {
                send(exchange, 400, "{}");
                return;
            }
            String link = "https://www.portal.example/m/apps/detail.htm?key=" + space;
            send(exchange, 200, "{\"html\":" + quote("<a href=\"" + link + "\">Ad " + space + "</a>")
                    + ",\"linkUrl\":" + quote(link) + "}");
        } else if (user == null) {
            send(exchange, 401, "{\"error\":\"invalid access token\"}");
        } else if (person.matches()) {
            String id = person.group(1);
            Map<String, String> target = "@me".equals(id) ? user : byId(id);
            if (target == null) {
                send(exchange, 404, "{}");
                return;
            }
            List<String> fields = person.group(2).equals("basic") ? BASIC
                    : person.group(2).equals("additional") ? ADDITIONAL : new ArrayList<>(target.keySet());
            String asked = form.get("fields");
            if (asked != null) {
                List<String> only = new ArrayList<>(Arrays.asList(asked.split(",")));
                only.add("id");
                only.retainAll(fields);
                fields = only;
            }
            send(exchange, 200, "{\"entry\":" + json(target, fields) + "}");
        } else if (path.equals("/rest/wapi/people/@me/@friends/")) {
            List<String> entries = new ArrayList<>();
            for (Map<String, String> other : new ArrayList<>(users.values())) {
                if (other != user) {
                    entries.add(json(other, BASIC));
                }
            }
            int start = Integer.parseInt(form.getOrDefault("startIndex", "0"));
            int count = Integer.parseInt(form.getOrDefault("count", "20"));
            List<String> page = entries.subList(Math.min(start, entries.size()), Math.min(start + count, entries.size()));
            send(exchange, 200, "{\"totalResults\":" + entries.size() + ",\"startIndex\":" + start
                    + ",\"entry\":[" + String.join(",", page) + "]}");
        } else if (path.equals("/rest/wapi/image/upload/") && !isBase64(form.get("image"))) {
            send(exchange, 400, "{\"error\":\"no image\"}");
        } else if (path.equals("/rest/wapi/app_use/") || path.equals("/rest/wapi/lobi_use/")
                || path.equals("/rest/wapi/image/upload/")) {
            send(exchange, 200, "{\"result\":true,\"userId\":" + quote(user.get("id")) + "}");
        } else {
            send(exchange, 404, "{}");
        }
    }

    /** A small square in a colour of the user's own, for a known user with a thumbnail. */
    private static void avatar(HttpExchange exchange) throws IOException {
        form(exchange);
        Matcher m = AVATAR.matcher(exchange.getRequestURI().getPath());
        Map<String, String> user = m.matches() ? byId(m.group(1)) : null;
        if (user == null || !user.containsKey("thumbnailUrl")) {
            send(exchange, 404, "");
            return;
        }
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((m.group(1).hashCode() % 360) / 360f, 0.6f, 0.8f);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, png.toByteArray());
    }

    private static boolean isBase64(String value) {
        try {
            return value != null && Base64.getDecoder().decode(value).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static Map<String, String> byId(String id) {
        synchronized (users) {
            for (Map<String, String> u : users.values()) {
                if (u.get("id").equals(id)) {
                    return u;
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String json(Map<String, String> values, List<String> fields) {
        List<String> members = new ArrayList<>();
        for (String f : fields) {
            if (values.containsKey(f)) {
                members.add(quote(f) + ":" + quote(values.get(f)));
            }
        }
        return "{" + String.join(",", members) + "}";
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
