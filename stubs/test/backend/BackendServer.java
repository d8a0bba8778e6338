/*
 * Stand-in for the app's backend (see README, "Stand-ins"): an HTTPS server on 127.0.0.1:443 that
 * serves the files of a folder under /Client/ (query strings ignored, a missing file answers 404),
 * so that each run decides what the backend says. Its certificate for backend.example is
 * stubs/backend.p12; the tests trust it through stubs/backend-trust.p12 and reach it through
 * stubs/hosts (surefire's argLine).
 */
package backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static final String PREFIX = "/Client/";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;

    public BackendServer(File folder) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/backend.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PREFIX, exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(PREFIX.length()));
            boolean found = file.isFile() && folder.equals(file.getParentFile());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
