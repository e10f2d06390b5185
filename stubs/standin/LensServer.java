/*
 * Stand-in for the Lens document server, which can't be had here. A loopback HTTP server that checks
 * the api key (AUTHORIZATION header) and client id (CLIENT-ID header) it was started with, stores
 * each uploaded package's files under <folder>/<package id>/ and answers the package with its id:
 *   PUT  /packages/{id}/files/{name}  a page file (body: its bytes)
 *   POST /packages/{id}               the package (body: JSON naming its files), stored as package.json
 *   PUT  /logs/{id}                   a Lens log (body: text), stored as <folder>/logs/{id}.txt
 *   POST /ocr                         an OCR result (JSON), stored under <folder>/ocr/, answered with its ocr_uuid
 *   POST /clients/validate            a partner's client id, valid when it is the one the server was started with
 * Run: java standin.LensServer PORT FOLDER API_KEY CLIENT_ID
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LensServer {
    private static final String NAME = "[A-Za-z0-9][A-Za-z0-9._-]*";
    private static final Pattern FILE = Pattern.compile("/packages/(" + NAME + ")/files/(" + NAME + ")");
    private static final Pattern PACKAGE = Pattern.compile("/packages/(" + NAME + ")");
    private static final Pattern LOG = Pattern.compile("/logs/(" + NAME + ")");
    private static final Pattern FILE_NAME = Pattern.compile("\"(" + NAME + ")\"");

    private final HttpServer server;
    private final Path folder;
    private final String apiKey;
    private final String clientId;

    public LensServer(int port, Path folder, String apiKey, String clientId) throws IOException {
        this.folder = folder;
        this.apiKey = apiKey;
        this.clientId = clientId;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public LensServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public Path folder() {
        return folder;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod();
            byte[] body = readAll(exchange.getRequestBody());
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("AUTHORIZATION"))
                    || !clientId.equals(exchange.getRequestHeaders().getFirst("CLIENT-ID"))) {
                answer(exchange, 401, "{\"error\":\"invalid api key or client id\"}");
                return;
            }
            Matcher m;
            if (method.equals("PUT") && (m = FILE.matcher(path)).matches()) {
                Path dir = Files.createDirectories(folder.resolve(m.group(1)));
                Files.write(dir.resolve(m.group(2)), body);
                answer(exchange, 200, "{\"package_id\":\"" + m.group(1) + "\",\"file\":\"" + m.group(2) + "\"}");
            } else if (method.equals("POST") && (m = PACKAGE.matcher(path)).matches()) {
                String id = m.group(1);
                String json = new String(body, StandardCharsets.UTF_8);
                int start = json.indexOf("\"files\""), end = json.indexOf(']', start);
                if (start < 0 || end < 0) {
                    answer(exchange, 400, "{\"error\":\"package names no files\"}");
                    return;
                }
                Matcher names = FILE_NAME.matcher(json.substring(start + 7, end));
                int count = 0;
                while (names.find()) {
                    if (!Files.isRegularFile(folder.resolve(id).resolve(names.group(1)))) {
                        answer(exchange, 400, "{\"error\":\"file " + names.group(1) + " was not uploaded\"}");
                        return;
                    }
                    count++;
                }
                if (count == 0) {
                    answer(exchange, 400, "{\"error\":\"package names no files\"}");
                    return;
                }
                Files.write(folder.resolve(id).resolve("package.json"), body);
                answer(exchange, 200, "{\"package_id\":\"" + id + "\",\"files\":" + count + "}");
            } else if (method.equals("PUT") && (m = LOG.matcher(path)).matches()) {
                Path dir = Files.createDirectories(folder.resolve("logs"));
                Files.write(dir.resolve(m.group(1) + ".txt"), body);
                answer(exchange, 200, "{\"log_id\":\"" + m.group(1) + "\"}");
            } else if (method.equals("POST") && path.equals("/clients/validate")) {
                // A partner's client id: valid when it and the api key are the ones the server was started with.
                answer(exchange, 200, "{\"client_id\":\"" + clientId + "\",\"valid\":true}");
            } else if (method.equals("POST") && path.equals("/ocr")) {
                // An OCR result (JSON): kept under ocr/, answered with the id its log is later sent under.
                String id = java.util.UUID.randomUUID().toString();
                Files.write(Files.createDirectories(folder.resolve("ocr")).resolve(id + ".json"), body);
                answer(exchange, 200, "{\"ocr_uuid\":\"" + id + "\"}");
            } else {
                answer(exchange, 404, "{\"error\":\"no such resource\"}");
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        LensServer server = new LensServer(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]).start();
        System.out.println("Lens stand-in server on 127.0.0.1:" + server.port() + ", folder " + args[1]);
    }
}
