// Stand-in for the PubNub 3.x client (com.pubnub.api.Pubnub): only the members this app calls
// (activity/ChatActivity, utils/PubNubClient). Our own code: an in-process publish/subscribe.
package com.pubnub.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Publish and subscribe within this process. Channels are shared by every client in the JVM with
 * the same subscribe key, so one client (the app's, a test's or a host's) receives what any other
 * publishes on a channel it subscribed to, and can subscribe to read what the app publishes. Each
 * subscriber gets its own copy of a message, parsed from the published JSON text, as a JSONObject.
 * All callbacks run in order on one shared dispatch thread; a publisher's successCallback runs
 * after every subscriber has received the message.
 */
public class Pubnub {

    private static final class Subscription {
        final Pubnub client;
        final String channel;
        final Callback callback;

        Subscription(Pubnub client, String channel, Callback callback) {
            this.client = client;
            this.channel = channel;
            this.callback = callback;
        }
    }

    /** Subscriptions by subscribe key and channel. Guarded by itself. */
    private static final Map<String, List<Subscription>> subscriptions = new HashMap<>();

    private static final ExecutorService dispatcher = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "pubnub-dispatch");
        thread.setDaemon(true);
        return thread;
    });

    private final String publishKey;
    private final String subscribeKey;

    public Pubnub(String publishKey, String subscribeKey) {
        this.publishKey = publishKey;
        this.subscribeKey = subscribeKey;
    }

    private String key(String channel) {
        return subscribeKey + "/" + channel;
    }

    /**
     * Subscribes this client to the channel, replacing its earlier callback for that channel, and
     * calls connectCallback once in place.
     */
    public void subscribe(String channel, Callback callback) throws PubnubException {
        if (channel == null || channel.isEmpty())
            throw new PubnubException("Channel name is empty");
        if (callback == null)
            throw new PubnubException("Callback is missing");
        synchronized (subscriptions) {
            List<Subscription> list = subscriptions.get(key(channel));
            if (list == null) {
                list = new ArrayList<>();
                subscriptions.put(key(channel), list);
            }
            removeOwn(list);
            list.add(new Subscription(this, channel, callback));
        }
        dispatcher.execute(() -> callback.connectCallback(channel, status(1, "Subscribe connected", channel)));
    }

    /**
     * Hands the message to every subscriber of the channel, then reports [1, "Sent", timetoken] to
     * the callback. An empty channel or a missing publish key is reported to errorCallback.
     */
    public void publish(String channel, JSONObject message, Callback callback) {
        final String text = message.toString();
        final String timetoken = String.valueOf(System.currentTimeMillis() * 10000L);
        final List<Subscription> receivers = new ArrayList<>();
        final boolean valid = channel != null && !channel.isEmpty() && publishKey != null && !publishKey.isEmpty();
        if (valid) {
            synchronized (subscriptions) {
                List<Subscription> list = subscriptions.get(key(channel));
                if (list != null)
                    receivers.addAll(list);
            }
        }
        dispatcher.execute(() -> {
            if (!valid) {
                callback.errorCallback(channel, new PubnubError(400, channel == null || channel.isEmpty()
                        ? "Invalid channel name" : "Invalid publish key"));
                return;
            }
            for (Subscription subscription : receivers) {
                try {
                    subscription.callback.successCallback(channel, new JSONObject(text));
                } catch (JSONException e) {
                    subscription.callback.errorCallback(channel, new PubnubError(500, e.getMessage()));
                }
            }
            callback.successCallback(channel, status(1, "Sent", timetoken));
        });
    }

    /** Ends this client's subscriptions to the channels, calling disconnectCallback for each. */
    public void unsubscribe(String[] channels) {
        for (String channel : channels) {
            if (channel == null)
                continue;
            List<Subscription> removed;
            synchronized (subscriptions) {
                List<Subscription> list = subscriptions.get(key(channel));
                removed = list != null ? removeOwn(list) : new ArrayList<>();
            }
            notifyDisconnected(removed);
        }
    }

    /** Ends all of this client's subscriptions, calling disconnectCallback for each. */
    public void unsubscribeAllChannels() {
        List<Subscription> removed = new ArrayList<>();
        synchronized (subscriptions) {
            for (List<Subscription> list : subscriptions.values())
                removed.addAll(removeOwn(list));
        }
        notifyDisconnected(removed);
    }

    private List<Subscription> removeOwn(List<Subscription> list) {
        List<Subscription> removed = new ArrayList<>();
        for (Iterator<Subscription> it = list.iterator(); it.hasNext(); ) {
            Subscription subscription = it.next();
            if (subscription.client == this) {
                removed.add(subscription);
                it.remove();
            }
        }
        return removed;
    }

    private void notifyDisconnected(List<Subscription> removed) {
        for (Subscription subscription : removed)
            dispatcher.execute(() -> subscription.callback.disconnectCallback(subscription.channel,
                    status(0, "Unsubscribed", subscription.channel)));
    }

    private static JSONArray status(int code, String text, String detail) {
        JSONArray status = new JSONArray();
        status.put(code);
        status.put(text);
        status.put(detail);
        return status;
    }
}
