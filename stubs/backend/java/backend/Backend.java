/*
 * Stand-in for the app's backend: a small HTTP server on this machine's loopback. Under any path
 * prefix it answers
 *   GET  files        the .ovpn files of its folder, with a version that changes when they change;
 *                     each entry's country, user and password come from the file's "# key: value"
 *                     header lines, and its flag from a .png of the same name, if there is one
 *   GET  file/<name>  one file of the folder
 *   POST pin          the PIN expiry check, always refused: the PIN has expired
 *   POST logout       logout
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public final class Backend implements HttpHandler {
    private final File folder;
    private final HttpServer server;

    /** Serves folder on the loopback port given, or on a free one for 0. */
    public Backend(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Requests are answered one at a time. */
    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String prefix = "http://" + exchange.getRequestHeaders().getFirst("Host")
                + path.substring(0, path.lastIndexOf('/') + 1);
        byte[] body = null;
        if (path.endsWith("/files")) {
            body = new Gson().toJson(list(prefix)).getBytes(StandardCharsets.UTF_8);
        } else if (prefix.endsWith("/file/")) {
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } else if (path.endsWith("/pin")) {
            body = "{\"expired\":true}".getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/logout")) {
            body = "{}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private Map<String, Object> list(String prefix) throws IOException {
        File[] ovpnFiles = folder.listFiles((dir, name) -> name.endsWith(".ovpn"));
        Arrays.sort(ovpnFiles);
        CRC32 version = new CRC32();
        List<Map<String, String>> files = new ArrayList<>();
        for (File file : ovpnFiles) {
            byte[] content = Files.readAllBytes(file.toPath());
            version.update(file.getName().getBytes(StandardCharsets.UTF_8));
            version.update(content);
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line : new String(content, StandardCharsets.UTF_8).split("\n")) {
                String[] pair = line.replaceFirst("^#\\s*", "").split(":\\s*", 2);
                if (line.startsWith("#") && pair.length == 2) {
                    headers.put(pair[0].trim(), pair[1].trim());
                }
            }
            String flag = file.getName().replace(".ovpn", ".png");
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("name", file.getName());
            entry.put("country", headers.get("country"));
            entry.put("flagUrl", new File(folder, flag).isFile() ? prefix + "file/" + flag : null);
            entry.put("downloadUrl", prefix + "file/" + file.getName());
            entry.put("ovpnUserName", headers.get("user"));
            entry.put("ovpnUserPassword", headers.get("password"));
            files.add(entry);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("version", Long.toHexString(version.getValue()));
        answer.put("files", files);
        return answer;
    }
}
