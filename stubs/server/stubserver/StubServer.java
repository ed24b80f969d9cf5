/*
 * Stand-in for the servers that the app names and that cannot be had here: the store's host
 * (store.manga-shop.example, HTTPS on 443, with the self-signed key in stubs/server/stub.p12)
 * and the publisher's app server (app.sample-vendor.example, HTTP on 80). Both names reach it
 * through stubs/hosts. It answers a request with the file <root>/<host><path>, and keeps and
 * prints each registration id posted to /GCMServer/.
 *
 * Alone, from the project's root (as root, for ports 80 and 443):
 *   java stubs/server/stubserver/StubServer.java [root, default stubs/www]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

    static final String KEYSTORE = "stubs/server/stub.p12";

    static final char[] KEYSTORE_PASSWORD = "stubpass".toCharArray();

    /** The registration ids posted to /GCMServer/, in order. */
    public final List<String> registrationIds = new CopyOnWriteArrayList<String>();

    private final File root;

    private HttpServer http;

    private HttpsServer https;

    public StubServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        new StubServer(new File(args.length > 0 ? args[0] : "stubs/www")).start();
        System.out.println("stub server: http on 80, https on 443");
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(KEYSTORE);
        try {
            keyStore.load(in, KEYSTORE_PASSWORD);
        } finally {
            in.close();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this);
        https.createContext("/", this);
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String registrationId = null;
        byte[] body = null;
        if (path.equals("/GCMServer/")) {
            for (String pair : read(exchange.getRequestBody()).split("&")) {
                if (pair.startsWith("registration_id=")) {
                    registrationId = URLDecoder.decode(pair.substring("registration_id=".length()), "UTF-8");
                }
            }
            body = new byte[0];
        } else {
            File file = new File(root, host + path);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
        // Kept once answered, so that whoever waits for it may stop the server.
        if (registrationId != null) {
            registrationIds.add(registrationId);
            System.out.println("registered: " + registrationId);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
