/*
 * Stand-in for the vendor's web services: one HTTPS server on 127.0.0.1 answering for the hosts
 * services.vendor.example, services.toolbox.example and services.signpad.example.
 */
package server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Routes each request by its Host header to the handler of that host.
 * <p>
 * Start: {@code stubs/run server}, on port 443 unless the
 * system property {@code server.port} says otherwise. The key store is the one built into the jar
 * (made by keytool at build time), or the PKCS12 file named by {@code server.keystore}; password
 * {@code changeit}. Clients trust it through {@code target/truststore.p12}.
 */
public class Server {

    private final HttpsServer https;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, HttpHandler> hosts = Map.of(
            "services.vendor.example", new VendorHandler(),
            "services.toolbox.example", new ToolboxHandler(),
            "services.signpad.example", new SignpadHandler());


    private Server ( int port ) throws IOException, GeneralSecurityException {
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::route);
        https.setExecutor(executor);
    }


    public static void main ( String[] args ) throws Exception {
        int port = Integer.getInteger("server.port", 443);
        start(port);
        System.out.println("Web services stand-in listening on https://127.0.0.1:" + port);
        Thread.currentThread().join();
    }


    public static Server start ( int port ) throws IOException, GeneralSecurityException {
        Server server = new Server(port);
        server.https.start();
        return server;
    }


    public void stop () {
        https.stop(0);
        executor.shutdownNow();
    }


    private void route ( HttpExchange ex ) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        try {
            HttpHandler handler = hosts.get(host);
            if (handler == null)
                Http.error(ex, 404, "Unknown host: " + host);
            else
                handler.handle(ex);
        } catch (Exception e) {
            System.err.println("500 for " + ex.getRequestURI() + ": " + e);
            Http.error(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }


    private static SSLContext sslContext () throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        String file = System.getProperty("server.keystore");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = file != null ? new FileInputStream(file)
                                           : Server.class.getResourceAsStream("/server.p12")) {
            if (in == null)
                throw new IOException("server.p12 missing: build stubs/server or set server.keystore");
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

}
