package com.veldavik.mobile.server.utils;

import org.json.JSONObject;

/**
 * Success or failure callback of an asynchronous API call. It runs on the main thread and gets
 * the response, or null when the request failed.
 */
public interface JSONCallback {
    void call(JSONObject jso);
}
