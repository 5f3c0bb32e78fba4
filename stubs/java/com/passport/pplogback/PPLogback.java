// Stand-in for the maker's private PPLogback library (never available here): only the members
// activity/SendLogReportActivity calls. Our own code, written from that caller.
package com.passport.pplogback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Writes the app's recorded log lines (see LogBuffer) to a log file and uploads it, with a text
 * report and the identifying fields given to the constructor, as one multipart/form-data POST:
 * text parts "parkerid", "appname", "operatorid", "appversion", "servermode", "report", and the
 * file part "logfile" (text/plain). The response goes to an UploadResponse on the main thread.
 */
public class PPLogback {

    private final Context context;
    private final String parkerId;
    private final String appName;
    private final String operatorId;
    private final String appVersion;

    private int serverMode = -1;
    private String serverModeUrl;
    private String customUploadUrl;

    public PPLogback(Context context, String parkerId, String appName, String operatorId, String appVersion) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.parkerId = parkerId;
        this.appName = appName;
        this.operatorId = operatorId;
        this.appVersion = appVersion;
    }

    /** The server mode the app runs in and the upload URL that goes with it. */
    public void setServerMode(int serverMode, String uploadUrl) {
        this.serverMode = serverMode;
        this.serverModeUrl = uploadUrl;
    }

    /** An upload URL that takes precedence over the server mode's. */
    public void setCustomUploadUrl(String uploadUrl) {
        this.customUploadUrl = uploadUrl;
    }

    /** Uploads on a background thread. */
    public void uploadLogs(UploadResponse callback, String report) {
        final String url = customUploadUrl != null && !customUploadUrl.isEmpty() ? customUploadUrl : serverModeUrl;
        new Thread(() -> {
            JSONObject response;
            int code;
            try {
                File logFile = writeLogFile();
                try {
                    HttpURLConnection connection = post(url, report, logFile);
                    code = connection.getResponseCode();
                    response = parseBody(connection);
                    connection.disconnect();
                } finally {
                    logFile.delete();
                }
            } catch (IOException e) {
                code = -1;
                response = new JSONObject();
                try {
                    response.put("error", String.valueOf(e.getMessage()));
                } catch (JSONException ignored) {
                    // a string value always fits
                }
            }
            final JSONObject finalResponse = response;
            final int finalCode = code;
            new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(finalResponse, finalCode));
        }, "pplogback-upload").start();
    }

    private File writeLogFile() throws IOException {
        File dir = new File(context.getCacheDir(), "pplogback");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File file = new File(dir, appName + "-" + stamp + ".log");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (String line : LogBuffer.snapshot()) {
                writer.write(line);
                writer.write('\n');
            }
        }
        return file;
    }

    private HttpURLConnection post(String url, String report, File logFile) throws IOException {
        if (url == null || url.isEmpty())
            throw new IOException("No upload URL set");
        String boundary = "pplogback-" + UUID.randomUUID();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("parkerid", parkerId);
        fields.put("appname", appName);
        fields.put("operatorid", operatorId);
        fields.put("appversion", appVersion);
        fields.put("servermode", String.valueOf(serverMode));
        fields.put("report", report);

        try (OutputStream out = connection.getOutputStream()) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                write(out, "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n"
                        + "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
                        + (field.getValue() != null ? field.getValue() : "") + "\r\n");
            }
            write(out, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"logfile\"; filename=\"" + logFile.getName() + "\"\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
            out.write(Files.readAllBytes(logFile.toPath()));
            write(out, "\r\n--" + boundary + "--\r\n");
        }
        return connection;
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The body as a JSON object; a body that is not one is kept under "body". */
    private static JSONObject parseBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String body = "";
        if (in != null) {
            try (InputStream stream = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = stream.read(buffer)) != -1)
                    bytes.write(buffer, 0, n);
                body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            JSONObject wrapped = new JSONObject();
            try {
                wrapped.put("body", body);
            } catch (JSONException ignored) {
                // a string value always fits
            }
            return wrapped;
        }
    }
}
