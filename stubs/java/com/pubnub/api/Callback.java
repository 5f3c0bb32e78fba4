// Stand-in for the PubNub 3.x client's Callback: only the members this app overrides
// (activity/ChatActivity, utils/gated/GatedUtils through utils/PubNubCallback). Our own code.
package com.pubnub.api;

/**
 * Receives a client's events. Every method does nothing unless overridden. Calls arrive on the
 * client's dispatch thread, never on the main thread.
 */
public abstract class Callback {

    /** A subscription to the channel is in place. */
    public void connectCallback(String channel, Object message) {
    }

    /** The subscription to the channel has ended. */
    public void disconnectCallback(String channel, Object message) {
    }

    /** The subscription to the channel was restored after a loss. */
    public void reconnectCallback(String channel, Object message) {
    }

    /**
     * For a subscription: a message published on the channel. For a publish: the publish
     * response, a JSONArray [1, "Sent", "<timetoken>"].
     */
    public void successCallback(String channel, Object message) {
    }

    public void errorCallback(String channel, PubnubError error) {
    }
}
