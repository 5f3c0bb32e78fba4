/*
 * Listens on a PubNub channel for gate entry and exit messages and opens the matching screen after
 * the parker status is reloaded. setupPubNub builds the channel name from the operator's
 * gated_parking JSON and the installation id, subscribes one callback and sets a static flag so
 * later calls do nothing. Each message is flattened to a string map; "entry" opens the Session
 * Activity only if the reloaded parked sessions hold that entry id, and "exit" opens the Parker
 * History Activity with the id as itemToExpand after any successful reload.
 */
package com.veldavik.mobile.utils.gated;

import android.content.Context;
import android.content.Intent;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.PubNubCallback;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;
import com.pubnub.api.Callback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GatedUtils {

    private static String pubnubChannel = "";
    /**
     * Set only after a subscription is made, so a call made while gated parking is unconfigured
     * leaves setup to a later call.
     */
    private static Boolean isSetup = false;

    public static void setupPubNub() {

        String gatedSetup = Whitelabel.getOperatorSettings().getString("gated_parking");

        if (!isSetup && !gatedSetup.isEmpty()) {

            // Captured once here and used by the callback for every later message, so intents
            // start from the activity context current at setup time.
            Context context = MobileApp.getActivityContext();

            pubnubChannel = getPubNubChannel();

            Callback channelCallback = new PubNubCallback() {
                @Override
                public void successCallback(String channel, Object jsonMessage) {

                    // jsonMessage should look like this:
                    // {"parkerentry":"8850757","type":"entry"}

                    System.out.println("SUBSCRIBE success... : " + jsonMessage.toString());

                    Map<String, String> message = jsonMessageToDictionary(jsonMessage);
                    String type = message.get("type");
                    // For the sample above, type is "entry" and entryId is 8850757; the map holds
                    // strings, so the id is parsed back to an Integer.
                    Integer entryId = Integer.parseInt(message.get("parkerentry"));

                    if (type.equals("entry")) {
                        final Intent intent = new Intent(context, SessionActivity.class);
                        getNewSessionDetails(entryId, () -> context.startActivity(intent));
                    }
                    // Not an else-if, but a message has a single type, so at most one branch runs
                    // and other types are ignored.
                    if (type.equals("exit")) {
                        final Intent intent = new Intent(context, ParkerHistoryActivity.class);
                        intent.putExtra("itemToExpand", entryId.toString());
                        refreshSessionDetails(() -> context.startActivity(intent));
                    }
                }
            };

            MobileApp.getPubNubClient().subscribeToChannel(pubnubChannel, channelCallback);

            isSetup = true;
        }
    }

    private static String getPubNubChannel() {
        String channelName = "";
        try {
            String setupString = Whitelabel.getOperatorSettings().getString("gated_parking");
            JSONObject gatedSetup = new JSONObject(setupString);

            // For example, a pubnub_channel of "gates" and an installation id of "abc" give
            // "gates-abc"; on a JSONException the name stays empty.
            channelName = gatedSetup.getString("pubnub_channel") + "-" + Utils.getInstallationId();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channelName;
    }

    private static void getNewSessionDetails(Integer entryId, Runnable onSuccess) {
        PRestService.getParkerStatus(
                response -> {
                    // Runs onSuccess only for the first parked session whose entry id matches;
                    // with no match or no sessions nothing opens and no error is shown.
                    if (Session.getParkedSessions() != null) {
                        for (PSession parkerSession : Session.getParkedSessions()) {
                            if (parkerSession.getEntryId().equals(entryId)) {
                                onSuccess.run();
                                return;
                            }
                        }
                    }
                },
                response -> {
                    ViewUtils.showApiErrorMessage(response, null);
                }
        );
    }

    private static void refreshSessionDetails(Runnable onSuccess) {
        PRestService.getParkerStatus(
                response -> {
                    onSuccess.run();
                    return;
                },
                response -> {
                    ViewUtils.showApiErrorMessage(response, null);
                }
        );
    }

    private static Map<String, String> jsonMessageToDictionary(Object message) {
        Map<String, String> dictionary = new HashMap<>();

        try {
            JSONObject messageJson = new JSONObject(message.toString());

            for (Iterator<String> keyIterator = messageJson.keys(); keyIterator.hasNext(); ) {
                String key = keyIterator.next();
                // Every value is stored through toString, so a numeric 8850757 and the string
                // "8850757" both become "8850757"; if the message is not a JSON object, the map
                // comes back empty.
                String value = messageJson.get(key).toString();

                dictionary.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dictionary;
    }
}
