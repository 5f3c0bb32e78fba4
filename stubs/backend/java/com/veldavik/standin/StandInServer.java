// Stand-in of the operator's backend for local runs and tests (not the operator's code): a plain
// JDK HTTP server on 127.0.0.1 that answers the app's API, card store, citation (RMC), PayPal and
// log-upload requests from stubs/backend/data.json and the state those requests change.
package com.veldavik.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POSTs are routed on the last path segment: ".../index.php/x" and ".../violation_index.php/x" go
 * to the citation handlers, everything else (the API and the card store) to the API handlers.
 * Encrypted requests carry one field, "chloe", that cannot be decrypted here and is never read.
 * Every JSON answer is sent with HTTP 200 (the client reads only the body's "status").
 */
public final class StandInServer {

    interface Handler {
        JsonObject handle(Map<String, String> form);
    }

    private static final Pattern PAYPAL = Pattern.compile("/paypal/([^/]+)$");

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
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "127.0.0.1:port", the value the app keeps as VIRTUAL_BOX_URL. */
    public String hostPort() {
        return "127.0.0.1:" + port();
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
     * <tmp>/standin-uploads): each file part of a multipart body, or the whole body otherwise.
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
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
                if (file.find()) {
                    String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                    names.add(write(dir, file.group(1), content.getBytes(StandardCharsets.ISO_8859_1)));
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
