/*
 * Holds one entry of an eligibility list: either a header row made from a name, or a data row
 * parsed from a server JSON object. The JSON constructor copies the string fields and, when
 * discount_details is an object, also its type_name and rate; a header row leaves all of those
 * null. loadImage stores the list adapter and starts an AsyncTask that downloads and decodes the
 * logo URL off the main thread. Back on the main thread, the task keeps the bitmap and asks the
 * adapter to redraw, so that getVerificationType_logo then returns it.
 */
package com.veldavik.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.veldavik.mobile.adapters.PEligibilityListAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PEligibility {
    private String headerName;
    private boolean isHeader;
    private String verification_type_logo_url;
    private Bitmap verification_type_logo;
    private String partner_name;
    private String verification_description;
    private String valid_from;
    private String valid_to;
    private String default_value;
    private String identifier;
    private String verification_id;
    private JSONObject discount_details_JSON;
    private String type_name;
    private String rate;
    private String signup_instruction;
    /**
     * Set by loadImage and used only to refresh the list once the logo arrives; when it is null
     * the bitmap is stored without a refresh.
     */
    private PEligibilityListAdapter eligibility_adapter;

    /**
     * Inner non-static task, so onPostExecute can write the enclosing entry's logo and adapter
     * fields.
     */
    private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... param) {
            Bitmap ret = null;
            try {
                // Only the first parameter is used, and any exception becomes a null result, which
                // onPostExecute logs as a failure.
                ret = getBitmapFromURL(param[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Bitmap ret) {
            if (ret != null) {
                PLog.i("ImageLoadTask", "Successfully loaded image");
                verification_type_logo = ret;
                if (eligibility_adapter != null) {
                    eligibility_adapter.notifyDataSetChanged();
                }
            } else {
                PLog.e("ImageLoadTask", "Failed to load image");
            }
        }

        /**
         * Opens the URL, decodes the response stream, and closes the stream and disconnects in
         * finally blocks. An IOException yields null, and decodeStream also returns null when the
         * bytes are not a decodable image.
         */
        Bitmap getBitmapFromURL(String src) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(src);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                try {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            } catch (IOException e) {
                // Log exception
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    public PEligibility(JSONObject obj) throws JSONException {

        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // gives a null field rather than a JSONException.
        partner_name = obj.isNull("partner_name") ? null : obj.getString("partner_name");
        verification_type_logo_url = obj.isNull("vt_logo") ? null : obj.getString("vt_logo");
        verification_description = obj.isNull("verification_description") ? null : obj.getString("verification_description");
        valid_from = obj.isNull("valid_from") ? null : obj.getString("valid_from");
        valid_to = obj.isNull("valid_to") ? null : obj.getString("valid_to");
        default_value = obj.isNull("default") ? null : obj.getString("default");
        identifier = obj.isNull("identifier") ? null : obj.getString("identifier");
        verification_id = obj.isNull("verification_id") ? null : obj.getString("verification_id");
        // Only an object value is parsed; if discount_details is absent, null, or for example an
        // array or a string, type_name and rate stay null.
        Object discount_details = (obj.isNull("discount_details") ? null : obj.get("discount_details"));
        if (discount_details instanceof JSONObject) {
            discount_details_JSON = (JSONObject) discount_details;
            type_name = (discount_details_JSON.isNull("type_name") ? null : discount_details_JSON.getString("type_name"));
            rate = (discount_details_JSON.isNull("rate") ? null : discount_details_JSON.getString("rate"));
        }
        signup_instruction = obj.isNull("signup_instruction") ? null : obj.getString("signup_instruction");
    }


    /**
     * Header rows carry only the name: every data getter returns null, and loadImage starts
     * nothing because the logo URL is null.
     */
    public PEligibility(String name) {
        headerName = name;
        isHeader = true;
    }


    public Bitmap getVerificationType_logo() {
        return verification_type_logo;
    }

    public String getVerificationType_logo_url() { return verification_type_logo_url; }

    public String getPartner_name() {
        return partner_name;
    }

    public String getValid_from() { return valid_from; }

    public String getValid_to() { return valid_to; }

    public String getSignup_instruction() { return signup_instruction; }

    public String getVerificationDescription() {
        return verification_description;
    }

    public String getDefaultValue() { return default_value; }

    public String getIdentifier() { return identifier; }

    public String getVerification_id() { return verification_id; }

    public String getHeaderName() {
        return headerName;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public JSONObject getDiscount_details_JSON() { return discount_details_JSON; }

    public String getType_name() {
        return type_name;
    }

    public String getRate() {
        return rate;
    }

    /**
     * The adapter is stored even when no download starts; a null or empty URL skips the task, and
     * each call starts a fresh download.
     */
    public void loadImage(PEligibilityListAdapter adapter) {
        eligibility_adapter = adapter;

        if (verification_type_logo_url != null && !verification_type_logo_url.equals("")) {
            new ImageLoadTask().execute(verification_type_logo_url);
        }
    }
}
