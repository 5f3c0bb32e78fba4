package com.veldavik.mobile.server;

import org.json.JSONObject;

/**
 * Result of a blocking API call: whether the request went through, and the parsed response
 * (null when it failed).
 */
public class PResponse {

    public enum RequestStatus {
        SUCCESS,
        FAILURE
    }

    public RequestStatus status;
    public JSONObject response;
}
