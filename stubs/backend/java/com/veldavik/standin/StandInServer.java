// Stand-in of the operator's backend for local runs and tests (not the operator's code): a plain
// JDK HTTP server on 127.0.0.1 that answers the app's API, card store, citation (RMC), PayPal and
// log-upload requests from stubs/backend/data.json and the state those requests change.
package com.veldavik.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * POSTs are routed on the last path segment: ".../index.php/x" and ".../violation_index.php/x" go
 * to the citation handlers, everything else (the API and the card store) to the API handlers.
 * Encrypted requests carry one field, "chloe", that cannot be decrypted here and is never read.
 * Every JSON answer is sent with HTTP 200 (the client reads only the body's "status").
 * The card store, PayPal and citation (RMC) URLs the app uses verbatim are reached through the
 * hosts file stubs/backend/hosts (see {@link #route()}).
 */
public final class StandInServer {

    interface Handler {
        JsonObject handle(Map<String, String> form);
    }

    private static final Pattern PAYPAL = Pattern.compile("/paypal/([^/]+)$");
    /** Host of R.string.vbox_cardstore_api_url and vbox_paypal_url. */
    private static final String VBOX_HOST = "vbox.operator.invalid";
    /** R.string.prod_rmc_domain; the citation host is it or "<operator domainname>." before it. */
    private static final String RMC_DOMAIN = "rmcpay.invalid";
    /** JVM-wide (Robolectric loads this class once per sandbox): host:port of the stand-in started last. */
    private static final String CURRENT = "standin.current";
    private static HttpServer plain;
    private static HttpsServer secure;
    private static boolean warned;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final Map<String, Handler> api = new HashMap<>();
    private final Map<String, Handler> citation = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private StandInState state;
    private ParkingApi parking;
    private WalletApi wallet;
    private int uploads;

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    }

    /** Starts on a free port of 127.0.0.1 with the state loaded fresh from data.json. */
    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        server.state = new StandInState("http://" + server.hostPort());
        new AccountApi(server.state).register(server.api);
        server.parking = new ParkingApi(server.state);
        server.parking.register(server.api, server.citation);
        server.wallet = new WalletApi(server.state);
        server.wallet.register(server.api);
        server.http.createContext("/", server::serve);
        server.http.setExecutor(server.executor);
        server.http.start();
        System.setProperty(CURRENT, server.hostPort());
        route();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "127.0.0.1:port", the value the app keeps as VIRTUAL_BOX_URL. */
    public String hostPort() {
        return "127.0.0.1:" + port();
    }

    /**
     * When a hosts file (system property jdk.net.hosts.file) points the card store and PayPal host at
     * an address: listens there on port 80 (http) and 443 (https, with a certificate for the citation
     * host) and forwards each request to the stand-in started last. A port that can't be had (another
     * JVM holds it, or no root) is logged once and tried again at the next start.
     */
    private static synchronized void route() {
        if (System.getProperty("jdk.net.hosts.file") == null || secure != null) {
            return;
        }
        try {
            // First, whatever the ports: Robolectric's TLS provider (Conscrypt) reads the trust store
            // once, when the JVM's first TLS client is set up.
            SSLContext context = tls();
            InetAddress host = InetAddress.getByName(VBOX_HOST);
            if (plain == null) {
                plain = listen(HttpServer.create(new InetSocketAddress(host, 80), 0));
            }
            HttpsServer https = HttpsServer.create(new InetSocketAddress(host, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            secure = listen(https);
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            if (!warned) {
                warned = true;
                System.err.println("stand-in: not serving " + VBOX_HOST + " (ports 80, 443) yet: " + e);
            }
        }
    }

    private static <T extends HttpServer> T listen(T server) {
        server.createContext("/", StandInServer::forward);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /**
     * The TLS server side for the citation host names. Once per JVM it makes a self-signed
     * certificate for them with the JDK's keytool in a temp folder (system property "standin.tls")
     * and points the JVM trust store at a store holding that certificate.
     */
    private static SSLContext tls() throws IOException, GeneralSecurityException, InterruptedException {
        String password = "standin";
        String made = System.getProperty("standin.tls");
        File dir = made != null ? new File(made) : Files.createTempDirectory("standin-tls").toFile();
        File keys = new File(dir, "rmc.p12");
        File trust = new File(dir, "trust.p12");
        if (made == null) {
            dir.deleteOnExit();
            keys.deleteOnExit();
            trust.deleteOnExit();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "rmc", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=" + RMC_DOMAIN, "-ext", "SAN=dns:" + RMC_DOMAIN + ",dns:*." + RMC_DOMAIN,
                    "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", password)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys.toPath())) {
            keyStore.load(in, password.toCharArray());
        }
        if (made == null) {
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("rmc", keyStore.getCertificate("rmc"));
            try (OutputStream out = Files.newOutputStream(trust.toPath())) {
                trustStore.store(out, password.toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", password);
            System.setProperty("standin.tls", dir.getPath());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** Passes a request from port 80 or 443 to the current stand-in's own port and its answer back. */
    private static void forward(HttpExchange exchange) throws IOException {
        try {
            URL url = new URL("http://" + System.getProperty(CURRENT) + exchange.getRequestURI());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod(exchange.getRequestMethod());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null) {
                connection.setRequestProperty("Content-Type", type);
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                send(exchange, status, connection.getContentType(), in == null ? new byte[0] : in.readAllBytes());
            }
        } catch (IOException e) {
            System.err.println("stand-in: forwarding " + exchange.getRequestURI() + " failed: " + e);
        } finally {
            exchange.close();
        }
    }

    /** The operator changes one of its settings (operator_settings in data.json). */
    public void setting(String key, String value) {
        synchronized (state) {
            state.settings().addProperty(key, value);
        }
    }

    /** The entry gate of garage garageNumber reads this QR code (the app's entry QR). Entry id of the new session, or 0. */
    public int gateEntry(String garageNumber, String qrContent) {
        synchronized (state) {
            return parking.gateEntry(garageNumber, qrContent);
        }
    }

    /** The exit gate of garage garageNumber reads this QR code (the app's exit QR). Entry id of the ended session, or 0. */
    public int gateExit(String garageNumber, String qrContent) {
        synchronized (state) {
            return parking.gateExit(garageNumber, qrContent);
        }
    }

    /** The entry camera of zone zoneNumber reads a FastPass plate. Entry id of the new session, or 0. */
    public int plateEntry(String zoneNumber, String lpn) {
        synchronized (state) {
            return parking.plateEntry(zoneNumber, lpn);
        }
    }

    /** The exit camera reads a FastPass plate. Entry id of the ended session, or 0. */
    public int plateExit(String lpn) {
        synchronized (state) {
            return parking.plateExit(lpn);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String last = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if ("GET".equals(exchange.getRequestMethod())) {
                Matcher paypal = PAYPAL.matcher(path);
                String page;
                synchronized (state) {
                    if ("getzoneinfowebviewcontent".equals(last)) {
                        page = parking.zoneInfoPage(query);
                    } else if ("getvalidationsiteswebviewcontent".equals(last)) {
                        page = parking.validationSitesPage(query);
                    } else if (paypal.find()) {
                        page = wallet.paypalPage(paypal.group(1), query);
                    } else if ("/".equals(path)) {
                        // The citation (RMC) host's web portal: permits and citation payment.
                        page = state.data.getAsJsonObject("pages").get("rmc_portal").getAsString();
                    } else if (path.startsWith("/pages/") && state.data.getAsJsonObject("pages").has(last)) {
                        page = state.data.getAsJsonObject("pages").get(last).getAsString();
                    } else {
                        page = null;
                    }
                }
                if (page == null) {
                    unknown(exchange, path);
                } else {
                    send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                }
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                unknown(exchange, path);
            } else if (path.contains("/plogback/") && "upload".equals(last)) {
                json(exchange, StandInState.ok("files", storeUpload(type, body)));
            } else {
                Handler handler = (path.contains("index.php/") ? citation : api).get(last);
                if (handler == null) {
                    unknown(exchange, path);
                    return;
                }
                Map<String, String> form = type.startsWith("application/x-www-form-urlencoded")
                        ? form(new String(body, StandardCharsets.ISO_8859_1)) : new HashMap<>();
                JsonObject answer;
                synchronized (state) {
                    answer = handler.handle(form);
                }
                json(exchange, answer);
            }
        } catch (Exception e) {
            System.err.println("stand-in: " + exchange.getRequestURI() + " failed");
            e.printStackTrace();
            json(exchange, StandInState.error(500, 500, null, null));
        } finally {
            exchange.close();
        }
    }

    private void unknown(HttpExchange exchange, String path) throws IOException {
        System.err.println("stand-in: unknown " + exchange.getRequestMethod() + " " + path);
        json(exchange, StandInState.error(404, 404, null, null));
    }

    private void json(HttpExchange exchange, JsonObject answer) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Form or query fields, UTF-8 percent-decoded. The raw text is ASCII, so any charset reads it. */
    private static Map<String, String> form(String raw) throws UnsupportedEncodingException {
        Map<String, String> fields = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /**
     * Keeps the uploaded log files in the folder of system property "standin.uploads" (default
     * <tmp>/standin-uploads): each part of a multipart body (a text field as "<name>.txt"), or the
     * whole body otherwise.
     */
    private synchronized List<String> storeUpload(String contentType, byte[] body) throws IOException {
        File dir = new File(System.getProperty("standin.uploads", new File(System.getProperty("java.io.tmpdir"), "standin-uploads").getPath()));
        dir.mkdirs();
        List<String> names = new ArrayList<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (contentType.startsWith("multipart/") && boundary.find()) {
            // ISO-8859-1 maps every byte to one char, so the parts can be cut as text and written back unchanged.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                String head = split < 0 ? "" : part.substring(0, split);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                Matcher field = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
                String content = split < 0 ? "" : part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                if (file.find()) {
                    names.add(write(dir, file.group(1), content.getBytes(StandardCharsets.ISO_8859_1)));
                } else if (field.find()) {
                    // the upload's text fields (parker, app, the user's report) beside its files
                    names.add(write(dir, field.group(1) + ".txt", content.getBytes(StandardCharsets.ISO_8859_1)));
                }
            }
        } else {
            names.add(write(dir, "upload.bin", body));
        }
        return names;
    }

    private String write(File dir, String name, byte[] bytes) throws IOException {
        File file = new File(dir, "upload-" + port() + "-" + (++uploads) + "-" + new File(name).getName());
        Files.write(file.toPath(), bytes);
        System.err.println("stand-in: stored log upload " + file);
        return file.getName();
    }

    static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
