// Stand-in for the maker's private PPLogback library (never available here): the upload callback
// as activity/SendLogReportActivity implements it. Our own code, written from that caller.
package com.passport.pplogback;

import org.json.JSONObject;

public interface UploadResponse {

    /**
     * Called on the main thread when an upload ends: the HTTP status and the JSON body the server
     * sent, or -1 and {"error": message} when no response arrived.
     */
    void onResponse(JSONObject response, int responseCode);
}
