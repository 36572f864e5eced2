// Stand-in for the three file hosts (litterbox.catbox.moe, mcpacks.dev, tmpfiles.org): one HTTPS
// server on 127.0.0.1:443 that stores each upload in memory and serves it back. The JVM's key store
// (javax.net.ssl.keyStore) holds its certificate; clients reach it through stubs/filehost/hosts.
package filehost;

import com.google.common.hash.Hashing;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;

public final class FileHostServer {
    private static final Pattern DISPOSITION = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");
    private final HttpsServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private FileHostServer(int port) throws IOException, NoSuchAlgorithmException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
    }

    public static FileHostServer start(int port) throws IOException, NoSuchAlgorithmException {
        final var host = new FileHostServer(port);
        host.server.start();
        return host;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("file host listening on 127.0.0.1:" + (args.length > 0 ? args[0] : "443"));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        final String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET")) {
            final String id = path.replaceFirst("^/((files|dl)/)?", "");
            final byte[] file = files.get(host + "/" + id);
            if (file == null) {
                send(exchange, 404, "not found");
            } else if (host.equals("tmpfiles.org") && !path.startsWith("/dl/")) {
                send(exchange, 200, "<html><body><a class=\"download\" href=\"https://tmpfiles.org/dl/" + id + "\">Download</a></body></html>");
            } else {
                send(exchange, 200, file);
            }
            return;
        }
        final Map<String, Part> form = parseForm(exchange);
        switch (host + path) {
            case "litterbox.catbox.moe/resources/internals/api.php" -> {
                final Part file = form.get("fileToUpload");
                // Only checks that a time field is present; Litterbox itself accepts only its
                // listed durations (1h, 12h, 24h or 72h).
                if (file == null || form.get("time") == null || form.get("reqtype") == null
                        || !form.get("reqtype").text().equals("fileupload")) {
                    send(exchange, 400, "malformed request");
                } else {
                    // The link keeps the upload's own file name under an eight-character folder on
                    // this host, while Litterbox answers with a short random name on
                    // litter.catbox.moe.
                    send(exchange, 200, "https://litterbox.catbox.moe/files/" + store(host, file));
                }
            }
            case "mcpacks.dev/api/v1/packs" -> {
                final Part file = form.get("file");
                final var reply = new JsonObject();
                if (file == null || !isPack(file.data())) {
                    reply.addProperty("success", false);
                    reply.addProperty("error", file == null ? "No file uploaded" : "The file is not a resource pack zip with pack.mcmeta");
                    send(exchange, 400, reply.toString());
                    return;
                }
                final String url = "https://mcpacks.dev/files/" + store(host, file);
                @SuppressWarnings("deprecation")
                final String sha1 = Hashing.sha1().hashBytes(file.data()).toString();
                final var properties = new JsonObject();
                properties.addProperty("resource-pack", url);
                properties.addProperty("resource-pack-sha1", sha1);
                final var data = new JsonObject();
                data.addProperty("download_url", url);
                data.addProperty("sha1", sha1);
                data.add("server_properties", properties);
                reply.addProperty("success", true);
                reply.add("data", data);
                send(exchange, 201, reply.toString());
            }
            case "tmpfiles.org/api/v1/upload" -> {
                final Part file = form.get("file");
                final var reply = new JsonObject();
                if (file == null || form.get("expire") == null) {
                    reply.addProperty("status", "error");
                    reply.addProperty("error", "No file uploaded");
                    send(exchange, 400, reply.toString());
                    return;
                }
                final var data = new JsonObject();
                data.addProperty("url", "https://tmpfiles.org/" + store(host, file));
                reply.addProperty("status", "success");
                reply.add("data", data);
                send(exchange, 200, reply.toString());
            }
            default -> send(exchange, 404, "not found");
        }
    }

    private String store(String host, Part file) {
        // Uploads live only in this map for the life of the process and never expire, unlike the
        // real hosts, which delete files once their set time has passed.
        final String id = UUID.randomUUID().toString().substring(0, 8) + "/" + file.filename();
        files.put(host + "/" + id, file.data());
        return id;
    }

    private static boolean isPack(byte[] zip) throws IOException {
        try (var in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals("pack.mcmeta")) {
                    return true;
                }
            }
        }
        return false;
    }

    private record Part(String filename, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * A multipart/form-data body by field name; an empty map for any other body.
     */
    private static Map<String, Part> parseForm(HttpExchange exchange) throws IOException {
        final byte[] body = exchange.getRequestBody().readAllBytes();
        final String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        final Map<String, Part> parts = new HashMap<>();
        final int b = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || b < 0) {
            return parts;
        }
        final byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            final int headersStart = start + delimiter.length + 2;
            final int next = indexOf(body, delimiter, headersStart);
            final int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            final Matcher name = DISPOSITION.matcher(new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8));
            if (name.find()) {
                final byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                parts.put(name.group(1), new Part(name.group(2), data));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] array, byte[] target, int from) {
        search:
        for (int i = from; i <= array.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (array[i + j] != target[j]) {
                    continue search;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
