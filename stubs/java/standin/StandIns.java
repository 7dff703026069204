// Stand-in: the HTTPS servers the launcher talks to (Fabric, Modrinth, Mojang, Microsoft) and the
// Minecraft server, all on this machine. Not part of the launcher; see README "Stand-ins".
package standin;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts every stand-in: one HTTPS server on 127.0.0.1:443 that routes by the Host header, and the
 * Minecraft server on 127.0.0.1:25565. Its certificate is made with keytool for every name in the
 * hosts file, and the same keystore serves the launcher as its trust store.
 */
public final class StandIns {

    public static final String PASSWORD = "standin";

    /** A request as the routes see it. */
    public record Request(String method, String host, String path, Map<String, String> query,
                          Function<String, String> header, byte[] body) {}

    /** A reply: status, content type and bytes. */
    public record Reply(int status, String type, byte[] body) {
        public static Reply json(int status, JsonElement e) {
            return new Reply(status, "application/json", e.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String s) {
            return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Route {
        Reply handle(Request r) throws Exception;
    }

    /** Plain files served as they are, by full https URL. */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final Map<String, Route> ROUTES = new HashMap<>();
    private static boolean started;

    private StandIns() {}

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-ins running on 127.0.0.1:443 and 127.0.0.1:25565");
        Thread.currentThread().join();
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        Downloads.register();
        Accounts.register();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandIns::serve);
        server.start();
        GameServer.start();
        started = true;
    }

    /** Serves a file by its URL, for GET. */
    public static String file(String url, byte[] data) {
        FILES.put(url, data);
        return url;
    }

    public static void route(String host, Route r) {
        ROUTES.put(host, r);
    }

    public static String sha1(byte[] data) {
        return digest("SHA-1", data);
    }

    public static String digest(String algorithm, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void serve(HttpExchange ex) {
        try (ex) {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            Reply reply;
            byte[] data = FILES.get("https://" + host + path);
            Route route = ROUTES.get(host);
            if (data != null && ex.getRequestMethod().equals("GET")) {
                reply = new Reply(200, "application/octet-stream", Downloads.served(path, data));
            } else if (route != null) {
                reply = route.handle(new Request(ex.getRequestMethod(), host, path, query,
                        ex.getRequestHeaders()::getFirst, body));
            } else {
                reply = Reply.text(404, "Not found: " + host + path);
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            if (reply.body().length > 0) ex.getResponseBody().write(reply.body());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The fields of a query string or a urlencoded form. */
    public static Map<String, String> params(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                out.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** The keystore, made with keytool on first use, with a SubjectAltName for each host. */
    private static SSLContext sslContext() throws Exception {
        Path dir = Path.of(System.getProperty("standin.dir", "target/standin"));
        Path store = dir.resolve("standin.p12");
        if (!Files.exists(store)) {
            Files.createDirectories(dir);
            List<String> san = new ArrayList<>();
            for (String line : Files.readAllLines(Path.of(System.getProperty("jdk.net.hosts.file", "stubs/hosts")))) {
                String[] parts = line.replaceFirst("#.*", "").trim().split("\\s+");
                for (int i = 1; i < parts.length; i++) san.add("dns:" + parts[i]);
            }
            // Unlike the real services, which present certificates from public certificate
            // authorities, this is a single self-signed certificate that covers every host name,
            // so TLS clients reach these names only if they trust this keystore.
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Stand-in", "-ext", "SAN=" + String.join(",", san),
                    "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", PASSWORD)
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
