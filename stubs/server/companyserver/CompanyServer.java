// Stand-in for the company's servers push.example, update.example and download.example, which
// can't be reached here: one small HTTP server on a loopback port that does their work from the
// data file beside it (company-data.txt): devices with their site and employee, the latest
// release of the app and its APK file.  The app's URLs stay as written; the JVM's
// http.proxyHost and http.proxyPort send them here, and the path picks the page.
package companyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompanyServer {
    private final Map<String, String[]> devices = new HashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private String releaseVersion;
    private Path releaseApk;
    private final HttpServer http;

    /**
     * Reads the data file, a line a record, fields parted by tabs:
     * "device IME_NO sit_no sit_na emp_no emp_na" and "release versionName apk-file".
     */
    public CompanyServer(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] field = line.split("\t");
            if (field[0].equals("device") && field.length == 6) {
                devices.put(field[1], new String[] {field[2], field[3], field[4], field[5]});
            } else if (field[0].equals("release") && field.length == 3) {
                releaseVersion = field[1];
                releaseApk = dataFile.resolveSibling(field[2]);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
    }

    /** Starts serving and points the JVM's HTTP proxy at this server. */
    public CompanyServer start() {
        http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The push token last registered for this IME_NO, or null. */
    public String token(String imei) {
        return tokens.get(imei);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        try (InputStream body = exchange.getRequestBody()) {
            form.putAll(parse(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/regTOKEN2.aspx")) {
            String imei = form.get("IME_NO");
            String token = form.get("TOKEN");
            if (imei == null || imei.isEmpty() || token == null || token.isEmpty()) {
                reply(exchange, "application/json", "{\"ret_c\":\"ERR no IME_NO or TOKEN\"}");
                return;
            }
            tokens.put(imei, token);
            reply(exchange, "application/json", devices.containsKey(imei)
                    ? employee("OK0", devices.get(imei)) : "{\"ret_c\":\"OK1\"}");
        } else if (path.equals("/getEMPINFO.aspx")) {
            String[] device = devices.get(form.get("IME_NO"));
            reply(exchange, "application/json", device != null
                    ? employee("OK", device) : "{\"ret_c\":\"ERR not registered at a site\"}");
        } else if (path.equals("/chkAppVer.aspx")) {
            reply(exchange, "text/plain", releaseVersion != null ? releaseVersion : "ERR no release");
        } else if (path.equals("/getAPK.aspx")) {
            if (releaseApk == null || !Files.isRegularFile(releaseApk)) {
                reply(exchange, "text/plain", "ERR no APK file");
                return;
            }
            exchange.getResponseHeaders().set("Content-Disposition",
                    "attachment; filename=" + releaseApk.getFileName());
            reply(exchange, "application/vnd.android.package-archive", Files.readAllBytes(releaseApk));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static String employee(String retC, String[] device) {
        return "{\"ret_c\":\"" + retC + "\",\"sit_no\":\"" + json(device[0]) + "\",\"sit_na\":\""
                + json(device[1]) + "\",\"emp_no\":\"" + json(device[2]) + "\",\"emp_na\":\""
                + json(device[3]) + "\"}";
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, String type, String text) throws IOException {
        reply(exchange, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
