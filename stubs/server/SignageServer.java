/*
 * Stand-in for the signage server (signage.example, signage-service.example, player-updates.example,
 * player-cloud.example, content-host.example) for tests and runs on this machine. It is not the
 * real server: it answers each endpoint the app calls from the plain files of its data folder
 * (see data/README.md) and keeps what players send in a records folder. It listens with HTTPS on
 * 127.0.0.1 only; a JVM hosts file (-Djdk.net.hosts.file) points the host names at it.
 * start.sh makes its certificate, compiles and starts it; stop.sh stops it.
 *
 * Options (an argument wins over the environment):
 *   --port=N or N           SIGNAGE_PORT               default 443
 *   --data=DIR              SIGNAGE_DATA               default stubs/server/data
 *   --records=DIR           SIGNAGE_RECORDS            default target/stand-ins/records
 *   --keystore=FILE         SIGNAGE_KEYSTORE           default target/stand-ins/signage-server.p12
 *   --password=PASS         SIGNAGE_KEYSTORE_PASSWORD  default changeit
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignageServer {

    private static final String SERVICE = "signage-service.example";
    private static final String UPDATES = "player-updates.example";
    private static final String CLOUD = "player-cloud.example";
    private static final String CONTENT = "content-host.example";
    /** The app names signage.example as its API base (GV.API_BASE_URL), so it answers every API path. */
    private static final String API = "signage.example";

    private final File dataDir;
    private final File recordsDir;
    private final SecureRandom random = new SecureRandom();
    /** Codes handed out by get-new-code; they stay unknown to verification until the data lists them. */
    private final Set<String> issuedCodes = ConcurrentHashMap.newKeySet();
    /** How many lines of data/commands/<code>.txt were answered already. */
    private final Map<String, Integer> servedCommands = new ConcurrentHashMap<>();
    /** Per code, the data file version whose need_update and need_show were already delivered. */
    private final Map<String, Long> deliveredContent = new ConcurrentHashMap<>();

    private SignageServer(File dataDir, File recordsDir) {
        this.dataDir = dataDir;
        this.recordsDir = recordsDir;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(option(args, "port", "SIGNAGE_PORT", "443"));
        File data = new File(option(args, "data", "SIGNAGE_DATA", "stubs/server/data")).getAbsoluteFile();
        File records = new File(option(args, "records", "SIGNAGE_RECORDS", "target/stand-ins/records")).getAbsoluteFile();
        File keystore = new File(option(args, "keystore", "SIGNAGE_KEYSTORE", "target/stand-ins/signage-server.p12"));
        char[] password = option(args, "password", "SIGNAGE_KEYSTORE_PASSWORD", "changeit").toCharArray();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        records.mkdirs();
        SignageServer stand_in = new SignageServer(data, records);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", stand_in::handle);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        System.out.println("SignageServer on https://127.0.0.1:" + port + " data=" + data + " records=" + records);
    }

    private static String option(String[] args, String name, String env, String def) {
        for (String arg : args) {
            if (arg.startsWith("--" + name + "=")) return arg.substring(name.length() + 3);
            if (name.equals("port") && arg.matches("\\d+")) return arg;
        }
        String value = System.getenv(env);
        return value == null || value.isEmpty() ? def : value;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            record("requests.log", stamp() + " " + ex.getRequestMethod() + " " + host + " " + ex.getRequestURI()
                    + " auth=" + ex.getRequestHeaders().getFirst("www-authenticate") + "\n");
            String code = q.get("code");
            if (route(host, path, "/players/get-new-code", SERVICE)) {
                newCode(ex);
            } else if (route(host, path, "/players/verificationid", SERVICE)) {
                verification(ex, q.get("player_code"));
            } else if (route(host, path, "/player-content", SERVICE)) {
                content(ex, code);
            } else if (route(host, path, "/apk-version.txt", SERVICE, UPDATES)) {
                sendFile(ex, new File(dataDir, "apk-version.txt"), "text/plain; charset=utf-8", true);
            } else if (route(host, path, "/players/debug", SERVICE) && isPost(ex)) {
                upload(ex, code, "debug");
            } else if (route(host, path, "/players/status-control", UPDATES, CLOUD)) {
                status(ex, code, q.get("data"));
            } else if (route(host, path, "/players/player-config", CLOUD)) {
                config(ex, code);
            } else if (route(host, path, "/players/receive-screen-shot", CLOUD) && isPost(ex)) {
                upload(ex, code, "screenshot");
            } else if (route(host, path, "/download-apk", UPDATES)) {
                sendFile(ex, new File(dataDir, "apk/anysign.apk"), "application/vnd.android.package-archive", false);
            } else if (host.equals(CONTENT) && (path.equals("/remote-site/get-raw") || path.equals("/remote-site/get-raw-cached"))) {
                page(ex, q.get("url"));
            } else if (host.equals(CONTENT) && path.startsWith("/files/") && safeName(path.substring(7))) {
                String name = path.substring(7);
                sendFile(ex, new File(dataDir, "files/" + name), contentType(name), false);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "no such endpoint on " + host + ": " + path + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", e + "\n");
        } finally {
            ex.close();
        }
    }

    private static boolean route(String host, String path, String endpoint, String... hosts) {
        return path.equals(endpoint) && (host.equals(API) || Arrays.asList(hosts).contains(host));
    }

    private static boolean isPost(HttpExchange ex) {
        return "POST".equals(ex.getRequestMethod());
    }

    // ---------------------------------------------------------------- endpoints

    private void newCode(HttpExchange ex) throws IOException {
        // The app reads this answer with its Gson converter: plain digits parse there only
        // without a leading zero, so codes run from 10000000 to 99999999.
        String code;
        do {
            code = Integer.toString(10_000_000 + random.nextInt(90_000_000));
        } while (player(code) != null || !issuedCodes.add(code));
        record("new-codes.txt", code + "\n");
        send(ex, 200, "text/plain; charset=utf-8", code);
    }

    /** Error code of a player file: 1 when unknown or not activated, else its error_code (0 is fine). */
    private static int errorCode(Map<String, Object> player) {
        if (player == null) return 1;
        int error = ((Number) player.getOrDefault("error_code", 0L)).intValue();
        if (error != 0) return error;
        return Boolean.TRUE.equals(player.get("activated")) ? 0 : 1;
    }

    @SuppressWarnings("unchecked")
    private void verification(HttpExchange ex, String code) throws IOException {
        Map<String, Object> player = player(code);
        Map<String, Object> result = new LinkedHashMap<>();
        int error = errorCode(player);
        result.put("success", error == 0);
        result.put("error_code", (long) error);
        if (error == 0) {
            Map<String, Object> owner = (Map<String, Object>) player.get("owner");
            result.put("has_owner_data", owner != null);
            if (owner != null) result.putAll(owner);
            if (player.get("auth_code") != null) result.put("auth_code", player.get("auth_code"));
        }
        send(ex, 200, "application/json; charset=utf-8", Json.write(result));
    }

    /**
     * The content of an activated player. need_update and need_show are delivered once per version
     * of the player file (server start or file change); later answers carry false and 0, as a
     * server that has already told the player would.
     */
    @SuppressWarnings("unchecked")
    private void content(HttpExchange ex, String code) throws IOException {
        Map<String, Object> player = player(code);
        int error = errorCode(player);
        Map<String, Object> result = new LinkedHashMap<>();
        if (error == 0 && player.get("content") instanceof Map) {
            result.putAll((Map<String, Object>) player.get("content"));
            long version = playerFile(code).lastModified();
            Long delivered = deliveredContent.put(code, version);
            if (delivered != null && delivered == version) {
                result.put("need_update", false);
                Object notifications = result.get("notifications");
                if (notifications instanceof List) {
                    for (Object n : (List<Object>) notifications) ((Map<String, Object>) n).put("need_show", 0L);
                }
            }
        }
        result.put("error_code", (long) error);
        send(ex, 200, "application/json; charset=utf-8", Json.write(result));
    }

    @SuppressWarnings("unchecked")
    private void config(HttpExchange ex, String code) throws IOException {
        Map<String, Object> player = player(code);
        if (player == null) {
            send(ex, 404, "text/plain; charset=utf-8", "unknown player\n");
            return;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("sendAllLogs", 0L);
        result.put("sendAppLogs", 0L);
        if (player.get("config") instanceof Map) result.putAll((Map<String, Object>) player.get("config"));
        send(ex, 200, "application/json; charset=utf-8", Json.write(result));
    }

    private void status(HttpExchange ex, String code, String data) throws IOException {
        String folder = safeName(code) ? code : "unknown";
        record(folder + "/status.log", stamp() + " " + data + "\n");
        send(ex, 200, "text/plain; charset=utf-8", safeName(code) ? nextCommand(code) : "");
    }

    /** Lines of data/commands/<code>.txt, one command each ("C:2"), answered in order, each once. */
    private synchronized String nextCommand(String code) throws IOException {
        File file = new File(dataDir, "commands/" + code + ".txt");
        if (!file.isFile()) return "";
        List<String> commands = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) commands.add(line.trim());
        }
        int served = servedCommands.getOrDefault(code, 0);
        if (served > commands.size()) served = 0; // the file was rewritten shorter: start over
        if (served == commands.size()) return "";
        servedCommands.put(code, served + 1);
        record(code + "/commands.log", stamp() + " " + commands.get(served) + "\n");
        return commands.get(served);
    }

    /** Keeps the raw body and, for multipart bodies, each uploaded file part on its own. */
    private void upload(HttpExchange ex, String code, String kind) throws IOException {
        String folder = safeName(code) ? code : "unknown";
        byte[] body = readAll(ex.getRequestBody());
        String name = kind + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
        write(new File(recordsDir, folder + "/" + name + ".body"), body);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("boundary=")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
            savePartFiles(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), folder, name);
        }
        send(ex, 200, "text/plain; charset=utf-8", "OK");
    }

    private void savePartFiles(byte[] body, byte[] boundary, String folder, String prefix) throws IOException {
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) return;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int at = headers.indexOf("filename=\"");
            if (at >= 0) {
                String fileName = headers.substring(at + 10, headers.indexOf('"', at + 10));
                if (!safeName(fileName)) fileName = "part";
                write(new File(recordsDir, folder + "/" + prefix + "-" + fileName),
                        Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
    }

    /** Pages of the remote-site proxy, looked up by their url parameter in data/remote-site.json. */
    private void page(HttpExchange ex, String url) throws IOException {
        File map = new File(dataDir, "remote-site.json");
        Object name = url == null || !map.isFile() ? null : Json.parseFile(map).get(url);
        if (!(name instanceof String)) {
            send(ex, 404, "text/plain; charset=utf-8", "no page for " + url + "\n");
            return;
        }
        sendFile(ex, new File(dataDir, (String) name), contentType((String) name), false);
    }

    // ---------------------------------------------------------------- data and records

    private File playerFile(String code) {
        return new File(dataDir, "players/" + code + ".json");
    }

    /** The player file of a code, read anew on each request, or null for an unknown code. */
    private Map<String, Object> player(String code) throws IOException {
        if (!safeName(code) || !playerFile(code).isFile()) return null;
        return Json.parseFile(playerFile(code));
    }

    private static boolean safeName(String name) {
        return name != null && name.matches("[A-Za-z0-9][A-Za-z0-9._-]*") && !name.contains("..");
    }

    private synchronized void record(String name, String line) throws IOException {
        File file = new File(recordsDir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Written aside, then moved into place, so a reader of the records never sees half a file. */
    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        File part = File.createTempFile(".record", ".part", file.getParentFile());
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(bytes);
        }
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static String stamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return result;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html; charset=utf-8";
        if (lower.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    /** GET or HEAD of a data file, with Content-Length and Last-Modified; trim drops end whitespace. */
    private static void sendFile(HttpExchange ex, File file, String type, boolean trim) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "text/plain; charset=utf-8", "not in the stand-in's data: " + file.getName() + "\n");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (trim) bytes = new String(bytes, StandardCharsets.UTF_8).trim().getBytes(StandardCharsets.UTF_8);
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
        sendBytes(ex, 200, type, bytes);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        sendBytes(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        Headers headers = ex.getResponseHeaders();
        headers.set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            // HttpServer leaves Content-Length of a HEAD answer to the handler.
            headers.set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- a small JSON reader and writer

    /** Objects become LinkedHashMap, arrays ArrayList, integers Long, other numbers Double. */
    static final class Json {
        private final String s;
        private int i = 0;

        private Json(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> parseFile(File file) throws IOException {
            Json json = new Json(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Object value = json.value();
            json.space();
            if (json.i != json.s.length() || !(value instanceof Map)) throw json.error("a single JSON object in " + file);
            return (Map<String, Object>) value;
        }

        private IOException error(String expected) {
            return new IOException("JSON: expected " + expected + " at " + i);
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean next(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private Object value() throws IOException {
            space();
            if (i >= s.length()) throw error("a value");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                if (next('}')) return map;
                do {
                    space();
                    String key = string();
                    if (!next(':')) throw error("':'");
                    map.put(key, value());
                } while (next(','));
                if (!next('}')) throw error("'}'");
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                if (next(']')) return list;
                do {
                    list.add(value());
                } while (next(','));
                if (!next(']')) throw error("']'");
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw error("a value");
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() throws IOException {
            if (i >= s.length() || s.charAt(i) != '"') throw error("a string");
            StringBuilder out = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') {
                    i++;
                    return out.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(++i);
                    if (e == 'u') {
                        out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        out.append("bfnrt".indexOf(e) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(e)) : e);
                    }
                } else {
                    out.append(c);
                }
            }
            throw error("'\"'");
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                String comma = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    out.append(comma);
                    write(String.valueOf(e.getKey()), out);
                    out.append(':');
                    write(e.getValue(), out);
                    comma = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                String comma = "";
                for (Object item : (List<?>) value) {
                    out.append(comma);
                    write(item, out);
                    comma = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else {
                out.append(value); // numbers, booleans, null
            }
        }
    }
}
