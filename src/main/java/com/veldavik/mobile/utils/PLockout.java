/*
 * Reads a lockout title and message from a JSON object once; absent keys become empty strings, and
 * the private setters keep both values fixed after construction.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

public class PLockout {
    private String description;
    private String title;

    public PLockout(JSONObject jsonObject) {
        if (jsonObject.has("lockout_message")) {
            setDescription(jsonObject.optString("lockout_message"));
        } else {
            setDescription("");
        }
        if (jsonObject.has("lockout_title")) {
            setTitle(jsonObject.optString("lockout_title"));
        } else {
            setTitle("");
        }
    }

    public String getTitle() {
        return title;
    }

    private void setTitle(String name) {
        title = name;
    }

    public String getDescription() {
        return description;
    }

    private void setDescription(String description) {
        this.description = description;
    }
}
