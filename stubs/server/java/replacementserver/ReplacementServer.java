/*
 * Replacement server (stubs/server): a stand-in for the app's web services. One small HTTP server
 * on localhost (port from the system property server.port, default 18080) that answers every
 * request the app sends, by path and "method=". For the app's own data it does the real work and
 * keeps what the app sends per user in memory; sign-in, version check, push and feature rollout are
 * plain stand-ins. It also answers requests sent to it as an HTTP proxy (the geocoding and chat
 * addresses fixed in the app), and https on the same port (a TLS ClientHello is handed to an https
 * server with a key made at start, which this JVM is then set to trust).
 *
 * In-process: ReplacementServer.start() / start(port) and stop(). Standalone: main().
 */
package replacementserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ReplacementServer {

    public static final int DEFAULT_PORT = 18080;

    /** One handler per service group. */
    interface Group {
        void handle(Req r) throws IOException;
    }

    private static ReplacementServer running;
    /** The system property (shared by every class loader of the JVM) that holds how to close the running server. */
    private static final String CLOSER = "replacementserver.closer";
    private static final char[] PASSWORD = "replacementserver".toCharArray();
    /** The server side of the TLS key, made at the first start. */
    private static SSLContext serverSide;

    private final int port;
    private final State state;
    private final Group signIn, tracker, food, weight, content, meetings;
    private final ExecutorService threads;
    /** The connections the front port relays, closed with the server so no client waits on a stopped one. */
    private final java.util.Set<Socket> connections = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private ServerSocket front;
    private HttpServer plain;
    private HttpsServer secure;
    private volatile boolean open;

    private ReplacementServer(int port) throws IOException {
        this.port = port;
        this.state = new State(new Data(), port);
        signIn = new SignInHandler(state);
        tracker = new TrackerHandler(state);
        food = new FoodHandler(state);
        weight = new WeightHandler(state);
        content = new ContentHandler(state);
        meetings = new MeetingHandler(state);
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
    }

    /** Starts the server on the port of the system property server.port (default 18080). */
    public static synchronized int start() throws IOException {
        return start(Integer.getInteger("server.port", DEFAULT_PORT));
    }

    /** Starts the server (a fresh state) unless one already runs on that port; returns the port. */
    public static synchronized int start(int port) throws IOException {
        if (running != null) {
            if (running.port == port && running.open) {
                return port;
            }
            stop();
        }
        // a server that another class loader of this JVM (another test sandbox) started holds the port
        Object other = System.getProperties().get(CLOSER);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        ReplacementServer server = new ReplacementServer(port);
        server.open();
        running = server;
        System.getProperties().put(CLOSER, (Runnable) server::close);
        return port;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    /** The newsletter addresses the running server has taken, for the host side's checks. */
    public static synchronized java.util.Set<String> newsletter() {
        if (running == null) {
            return java.util.Collections.<String>emptySet();
        }
        synchronized (running.state) {
            return new java.util.LinkedHashSet<String>(running.state.newsletter);
        }
    }

    /** The paths (/images/…) of the images uploaded to the running server, for the host side's checks. */
    public static synchronized java.util.Set<String> uploadedImages() {
        if (running == null) {
            return java.util.Collections.<String>emptySet();
        }
        synchronized (running.state) {
            return new java.util.TreeSet<String>(running.state.images.keySet());
        }
    }

    /** The push preferences (JSON objects) the running server keeps for a user, for the host side's checks. */
    public static synchronized java.util.List<String> pushPreferences(String user) {
        if (running == null) {
            return java.util.Collections.<String>emptyList();
        }
        synchronized (running.state) {
            return new java.util.ArrayList<String>(running.state.user(user).pushPreferences);
        }
    }

    /** Whether the app has enabled push for a user on the running server, for the host side's checks. */
    public static synchronized boolean pushActive(String user) {
        synchronized (running.state) {
            return running.state.user(user).pushActive;
        }
    }

    /** Whether a user has accepted the privacy policy on the running server, for the host side's checks. */
    public static synchronized boolean privacyPolicyAccepted(String user) {
        synchronized (running.state) {
            return running.state.user(user).privacyPolicyAccepted;
        }
    }

    /** Sets a feature's rollout percentage (0-100, as in accounts.txt) on the running server, for the host side's tests. */
    public static synchronized void rollOut(String feature, int percentage) {
        synchronized (running.state) {
            for (String[] f : running.state.data.features) {
                if (f[0].equals(feature)) {
                    f[1] = String.valueOf(percentage);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start();
        System.out.println("Replacement server on http://localhost:" + port + "/ (and https on the same port)");
    }

    private void open() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpHandler dispatcher = this::dispatch;
        plain = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
        plain.createContext("/", dispatcher);
        plain.setExecutor(threads);
        plain.start();
        secure = HttpsServer.create(new InetSocketAddress(loopback, 0), 50);
        secure.setHttpsConfigurator(new HttpsConfigurator(makeKeyAndTrustIt()));
        secure.createContext("/", dispatcher);
        secure.setExecutor(threads);
        secure.start();
        front = new ServerSocket();
        front.setReuseAddress(true);
        // a server just closed (in this or another class loader) may take a moment to let the port go
        for (int attempt = 1; ; attempt++) {
            try {
                front.bind(new InetSocketAddress(loopback, port), 50);
                break;
            } catch (java.net.BindException e) {
                if (attempt == 40) {
                    throw e;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
        open = true;
        threads.execute(this::accept);
    }

    private synchronized void close() {
        if (!open) {
            return;
        }
        open = false;
        try {
            front.close();
        } catch (IOException ignored) {
            // already closed
        }
        plain.stop(0);
        secure.stop(0);
        threads.shutdownNow();
        for (Socket s : connections) {
            closeQuietly(s);
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Req r = new Req(exchange, state);
            Group group = route(r);
            synchronized (state) {
                if (group == null) {
                    r.send(404, "text/plain", "No such service: " + r.path);
                } else {
                    group.handle(r);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // the answer had already begun
            }
        } finally {
            exchange.close();
        }
    }

    private Group route(Req r) {
        String p = r.path;
        if (p.startsWith("/httpservices/login/") || p.startsWith("/httpservices/global/") && !isPlanChange(r)
                || p.startsWith("/services/userservicepage.aspx") || p.contains("/monthlypasscardservice.aspx")
                || p.startsWith("/templates/gateway/") || p.startsWith("/featureconfig/")
                || p.startsWith("/api/v1/public/members") || p.startsWith("/httpservices/gettingstarted/")
                || p.startsWith("/httpservices/emailsubscriptions/") || p.startsWith("/commpref/")
                || p.startsWith("/maintenance/") || p.startsWith("/interapp/")) {
            return signIn;
        }
        if (p.startsWith("/httpservices/planmanager/") && !p.endsWith("/findexploreservice.aspx") || isPlanChange(r)) {
            return tracker;
        }
        if (p.startsWith("/httpservices/food/") || p.startsWith("/httpservices/search/")
                || p.endsWith("/findexploreservice.aspx") || p.startsWith("/food/") || p.startsWith("/api/v1/search/")) {
            return food;
        }
        if (p.startsWith("/httpservices/weighttracker/")) {
            return weight;
        }
        if (p.startsWith("/meetingfinderservice.svc") || p.startsWith("/maps/api/geocode/")) {
            return meetings;
        }
        return content;
    }

    private static boolean isPlanChange(Req r) {
        String m = r.method();
        return r.path.startsWith("/httpservices/global/userinfoservice.aspx")
                && (m.equals("updatecurrentplan") || m.equals("setpointsadjustment"));
    }

    // ---- one port for http and https

    private void accept() {
        while (open) {
            try {
                Socket client = front.accept();
                connections.add(client);
                threads.execute(() -> relay(client));
            } catch (IOException e) {
                if (!open) {
                    return;
                }
            }
        }
    }

    /** Hands the connection to the https server when it starts with a TLS handshake, else to the http one. */
    private void relay(Socket client) {
        try {
            PushbackInputStream in = new PushbackInputStream(client.getInputStream(), 1);
            int first = in.read();
            if (first < 0) {
                client.close();
                return;
            }
            in.unread(first);
            int target = first == 0x16 ? secure.getAddress().getPort() : plain.getAddress().getPort();
            Socket backend = new Socket(InetAddress.getLoopbackAddress(), target);
            connections.add(backend);
            threads.execute(() -> {
                pump(backend, client);
                closeQuietly(client);
                closeQuietly(backend);
                connections.remove(client);
                connections.remove(backend);
            });
            pump(in, backend);
        } catch (IOException e) {
            closeQuietly(client);
            connections.remove(client);
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            pump(from.getInputStream(), to);
        } catch (IOException ignored) {
            // the other side has gone
        }
    }

    private static void pump(InputStream in, Socket to) {
        byte[] buf = new byte[16384];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // the other side has gone
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /**
     * Makes a self-signed key for "localhost" with the JDK's keytool and returns the server side of
     * it. This JVM (the host side: tests and the start) is set to trust that certificate: the
     * default SSL context, the HttpsURLConnection default and the javax.net.ssl.trustStore that
     * newly made TLS contexts read. The key is made once a JVM: clients that keep the TLS context they
     * first made (the app's HTTP client does) go on trusting the servers started after it.
     */
    private static synchronized SSLContext makeKeyAndTrustIt() throws IOException {
        if (serverSide != null) {
            return serverSide;
        }
        try {
            File dir = Files.createTempDirectory("replacementserver").toFile();
            File keys = new File(dir, "server.p12");
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keys.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            Req.readAll(p.getInputStream());
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
            server.init(kmf.getKeyManagers(), null, null);

            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("replacementserver", keyStore.getCertificate("localhost"));
            File trustFile = new File(dir, "trust.p12");
            try (OutputStream out = new FileOutputStream(trustFile)) {
                trust.store(out, PASSWORD);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
            client.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(client);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
            System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            keys.deleteOnExit();
            trustFile.deleteOnExit();
            dir.deleteOnExit();
            serverSide = server;
            return server;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("could not make the server's TLS key", e);
        }
    }
}
