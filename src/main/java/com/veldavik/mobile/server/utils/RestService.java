package com.veldavik.mobile.server.utils;

import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.github.underscore.$;
import com.veldavik.mobile.crypto.EncryptionUtil;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.Whitelabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one form POST per call to a single endpoint and keeps the raw body for getResponse().
 * Parameters build up in one map across addBaseParams, addParam and addParams.
 */
public class RestService {

    private final String url;
    /**
     * A later put with the same key replaces the earlier value, so addParam can override a base
     * parameter.
     */
    private final HashMap<String, String> params = new HashMap<>();
    private String path = "";
    /**
     * Endpoint names whose parameter keys are not logged. They are matched exactly against path.
     */
    private final ArrayList<String> logParamsBlackList = new ArrayList<String>() {
        {
            add("savepaymentcard2");
            add("savepaymentcard3");
            add("verifypin");
        }
    };
    private String response;
    private static final String STATUS_KEY = "status";

    public RestService (String targetUrl) {
        url = targetUrl;
        Matcher pathMatch = Pattern.compile("[^/]*$").matcher(url);
        if (pathMatch.find()) {
            path = pathMatch.group();
        }
        addBaseParams();
    }

    /**
     * Here path is targetPath exactly as passed, so blacklist matching uses it unchanged. Passing
     * null for includeBaseParams throws NullPointerException on unboxing.
     */
    public RestService (String targetUrl, String targetPath, Boolean includeBaseParams) {
        url = targetUrl + targetPath;
        path = targetPath;
        if (includeBaseParams) {
            addBaseParams();
        }
    }

    /**
     * Stores the cleaned text back into response, so repeated calls give the same result. \p{C}
     * also removes line breaks inside the body. Returns null if no body was received.
     */
    public String getResponse() {
        if (response != null) {
            response = response.trim();
            response = response.replaceAll("\\p{C}", "");
        }
        return response;
    }

    /**
     * Some values go out under several key spellings. Keep each group in step when changing one.
     * The parker keys are sent only once PARKER_ID is stored.
     */
    private void addBaseParams() {
        params.put("app_uuid", Utils.getInstallationId());
        params.put("appType", "app");
        params.put("apptype", "app");
        params.put("country_iso_code", LocaleUtils.getCountryCode());
        params.put("interface", "android");
        if (Whitelabel.isFleetApp()) {
            params.put("isfleetapp", "1");
        }
        params.put("locale", LocaleUtils.getLocale().toString());
        params.put("operator_id", String.valueOf(Whitelabel.getId()));
        params.put("operatorid", String.valueOf(Whitelabel.getId()));
        params.put("operatorId", String.valueOf(Whitelabel.getId()));
        if (AppData.has("PARKER_ID")) {
            params.put("parker_id", AppData.getString("PARKER_ID"));
            params.put("parkerid", AppData.getString("PARKER_ID"));
            params.put("parkerId", AppData.getString("PARKER_ID"));
        }
        params.put("ppsessiondata", AppData.getString("SESSION_KEY"));
        params.put("ppverifiedparker", AppData.getString("VERIFICATION_KEY"));
        params.put("sess_uuid", AppData.getString("SESSION_ID"));
        params.put("whitelabel_operator_id", String.valueOf(Whitelabel.getId()));
    }

    /**
     * A null value is ignored, so any earlier value for the name stays.
     */
    public void addParam(String name, String value) {
        if (value != null) {
            params.put(name, value);
        }
    }

    /**
     * Entries with null values are skipped, the same rule as addParam.
     */
    public void addParams(HashMap<String, String> newParams) {
        if (newParams != null) {
            Stream.of(newParams.entrySet()).filter(entry -> entry.getValue() != null).forEach(entry -> params.put(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * Sends every parameter as JSON, encrypted into one form field. Only key names are logged,
     * never values. An IOException during sending is swallowed in executeRequest, and response
     * is cleared to null.
     */
    public void execute() throws Exception {
        PLog.i("Request: " + url);
        if ( ! $.contains(logParamsBlackList, path)) {
            PLog.i("Parameters for " + path + " => " + params.keySet());
        } else {
            PLog.i("Parameters not logged for " + path);
        }

        HttpPost request = new HttpPost(url);
        String payload = EncryptionUtil.encryptParams(convertToJSONString(params));
        ArrayList<NameValuePair> finalParams = new ArrayList<>();
        finalParams.add(new BasicNameValuePair("chloe", payload));
        // Always true, since one entry was just added.
        if(!finalParams.isEmpty()){
            request.setEntity(new UrlEncodedFormEntity(finalParams, "UTF-8"));
        }
        executeRequest(request, url);
    }

    /**
     * Sends each parameter as its own plain form field. An empty map sends no body.
     */
    public void executeUnencrypted() throws Exception {
        PLog.i("Request: " + url);
        if (!$.contains(logParamsBlackList, path)) {
            PLog.i("Parameters for " + path + " => " + params.keySet());
        } else {
            PLog.i("Parameters not logged for " + path);
        }

        HttpPost request = new HttpPost(url);
        List<NameValuePair> finalParams = Stream.of(params.entrySet())
                .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
        if (!params.isEmpty()) {
            request.setEntity(new UrlEncodedFormEntity(finalParams, "UTF-8"));
        }
        executeRequest(request, url);
    }

    /**
     * Index digits in keys are collapsed, e.g. "ids[0]" becomes "ids[]". Keys that collapse to the
     * same name keep one value only: "ids[0]"=1 and "ids[1]"=2 leave a single "ids[]", whichever
     * HashMap iteration puts last. Returns null if building the JSON throws.
     */
    private String convertToJSONString(HashMap<String, String> params) {
        try {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                obj.put(entry.getKey().replaceAll("\\[\\d+\\]", "[]"), entry.getValue());
            }
            return  obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The connection manager is always shut down afterwards. On IOException response is cleared and
     * the error is only printed, so callers see no exception.
     */
    private void executeRequest(HttpUriRequest request, String url) {
        HttpClient client = sslClient(new DefaultHttpClient());
        try {
            execute(request, url, client);
        } catch (IOException e) {
            response = null;
            e.printStackTrace();
        } finally {
            if(client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }

    private void execute(HttpUriRequest request, String url, HttpClient client) throws IOException{
        Log.v("Request", request.getURI().toString());
        Log.v("Method", request.getMethod());

        HttpResponse httpResponse = client.execute(request);
        HttpEntity entity = httpResponse.getEntity();

        if (entity != null) {
            InputStream instream = entity.getContent();
            response = convertStreamToString(instream);
            logResponse(response);
            instream.close();
        }
    }

    /**
     * Registers https on port 443 with PPSSLSocketFactory and browser-compatible hostname
     * verification, then wraps the same connection manager. Returns null if setup throws.
     */
    private HttpClient sslClient(HttpClient client) {
        try {
            SSLSocketFactory ssf = new PPSSLSocketFactory();
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", ssf, 443));
            return new DefaultHttpClient(ccm, client.getParams());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the platform default charset. Every line, including the last, ends with "\n", e.g.
     * "a\r\nb" becomes "a\nb\n". A read error returns the text read so far. This method closes the
     * stream itself.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * A response counts as success only if it is a JSON object whose status is 200, 203 or 302. A
     * missing or null status logs as failed. A non-numeric status throws JSONException and is
     * logged as a parse failure.
     */
    private void logResponse(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (!jsonResponse.isNull(STATUS_KEY) && Arrays.asList(new Integer[]{200, 203, 302}).contains(jsonResponse.getInt(STATUS_KEY))) {
                PLog.i(path + " success => " + response);
            } else {
                PLog.e(path + " failed => " + response);
            }
        } catch (JSONException e) {
            PLog.e("Failed to parse response: " + e.getMessage());
            PLog.e("Request Response: " + response);
        }
    }
}
