package com.veldavik.mobile.utils;

import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;

/**
 * Base PubNub callback of the app: subclasses handle the messages in successCallback, and
 * connection events and errors are logged here.
 */
public abstract class PubNubCallback extends Callback {

    private static final String TAG = "PubNub";

    @Override
    public void connectCallback(String channel, Object message) {
        PLog.i(TAG, "connected to " + channel);
    }

    @Override
    public void errorCallback(String channel, PubnubError error) {
        PLog.e(TAG, "error on " + channel + ": " + error);
    }
}
