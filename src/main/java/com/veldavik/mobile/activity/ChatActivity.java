/*
 * Runs a customer support chat over PubNub. On start it subscribes to the operator's default
 * support channel and asks whether to request a session; accepting publishes a request that
 * carries a new private channel name, then subscribes to that channel. Incoming JSON is filtered
 * by recipient id and then shown as an agent line, taken as the agent accepting, or taken as the
 * agent ending the chat. Every chat line restarts an inactivity timer whose expiry ends the
 * session and may email the transcript from a background thread. Leaving asks for confirmation and
 * disconnects first.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ChatAdapter;
import com.veldavik.mobile.crypto.EncryptionUtil;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends PActivity {

    /**
     * Static, so it is shared by all instances; because chatSessionTimer is a per-instance
     * Runnable, removeCallbacks on it only cancels this activity's pending expiry.
     */
    private static final Handler mHandler = new Handler();

    private EditText messageTextField;
    private ListView messagesContainer;

    private PDialog connectingToSupportDialog;

    private boolean fromHelpActivity = false;
    private boolean fromHomeActivity = false;
    private boolean promptOnNavigateBack = true; // So we don't prompt if the user just canceled and close the activity.

    private Pubnub ppPubnub;
    private ChatAdapter chatAdapter;
    /**
     * Plain-text transcript built as "user: ..." and "opsman_user: ..." blocks separated by a
     * blank line; it is only read when an expired session is emailed.
     */
    private String chatContents = "";
    /**
     * Set in constructChatRequest, either to the stored PARKER_ID or to the private channel name;
     * incoming messages are accepted only when their to_user_id equals it.
     */
    private String userId;
    /**
     * Regenerated as a random UUID on each chat request and subscribed to once that request is
     * published.
     */
    private String privateChannelName = "";
    /**
     * Holds whichever channel the subscribe callback last reported as connected; outgoing chat
     * lines and the final unsubscribe use it.
     */
    private String channelName = "";

    /**
     * Posted with a delay to mHandler; running it ends the session as expired.
     */
    private final Runnable chatSessionTimer = this::expireChatSession;

    private final Callback channelCallback = new Callback() {
        @Override
        public void connectCallback(String channel, Object message) {
            // Each connect overwrites the previous value, so the channel that connected most
            // recently is the one chat lines are published to.
            channelName = channel;
        }

        @Override
        public void disconnectCallback(String channel, Object message) {
            System.out.println("SUBSCRIBE : DISCONNECT on channel:" + channel
                    + " : " + message.getClass() + " : "
                    + message.toString());
        }

        @Override
        public void reconnectCallback(String channel, Object message) {
            System.out.println("SUBSCRIBE : RECONNECT on channel:" + channel
                    + " : " + message.getClass() + " : "
                    + message.toString());
        }

        @Override
        public void successCallback(String channel, Object message) {
            System.out.println("SUBSCRIBE successcb... : " + message.toString());
            // getJSON yields null for empty or malformed text, and getChatMessage then returns an
            // empty message with a null recipient, which handlePubnubMessage drops; a null result
            // only comes from a JSONException while reading fields.
            ChatMessageNative chat = getChatMessage(getJSON(message.toString()));
            if(chat!=null)
                handlePubnubMessage(chat);
        }

        @Override
        public void errorCallback(String channel, PubnubError error) {
            System.out.println("SUBSCRIBE : ERROR on channel " + channel
                    + " : " + error.toString());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launch flags must be read before initComponents, which chooses between the back and
        // menu buttons based on them.
        getIntentData();

        setContentView(R.layout.activity_chat);

        setupUI(findViewById(R.id.messagesContainer));
        initComponents();
    }

    private void getIntentData() {
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();

            // Only one flag is read: when both keys are present, fromHomeActivity stays false,
            // though either flag alone gives the same back-button layout.
            if (bundle.containsKey("fromHelpActivity"))
                fromHelpActivity = bundle.getBoolean("fromHelpActivity");
            else if (bundle.containsKey("fromHomeActivity"))
                fromHomeActivity = bundle.getBoolean("fromHomeActivity");
        }
    }

    private void initComponents() {
        ImageView backButton = (ImageView) findViewById(R.id.backButton);
        ImageView menuButton = (ImageView) findViewById(R.id.menuImageView);

        if (fromHelpActivity || fromHomeActivity) {
            menuButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.VISIBLE);
            setMenuEnabled(true);
        }

        // Client keys come from operator settings; subscribing to the default channel here lets
        // the activity receive traffic on the support channel from the start.
        ppPubnub = new Pubnub(
                MobileApp.getOperatorSettings().getPubnubPublishKey(),
                MobileApp.getOperatorSettings().getPubnubSubscribeKey());

        try {
            ppPubnub.subscribe(MobileApp
                    .getOperatorSettings().getChatSupportDefaultChannel(), channelCallback);
        } catch (PubnubException e) {
            e.printStackTrace();
        }

        messagesContainer = (ListView) findViewById(R.id.messagesContainer);
        messageTextField = (EditText) findViewById(R.id.messageTextField);

        // Reuse the adapter parked by onStop so earlier messages reappear; otherwise start with an
        // empty list.
        if (MobileApp.getChatActivityAdapter() != null) {
            chatAdapter = MobileApp.getChatActivityAdapter();
            messagesContainer.setAdapter(chatAdapter);
        } else {
            chatAdapter = new ChatAdapter(this, new ArrayList<>());
            messagesContainer.setAdapter(chatAdapter);
        }

        // The session is only requested after the user confirms; declining clears
        // promptOnNavigateBack so navigateBack leaves without a second confirmation.
        promptRequestChatSession();
    }

    private void promptRequestChatSession() {
        PDialog requestChatDialog = new PDialog(this, Strings.get(R.string.chat_request_chat_support_title),
                Strings.get(R.string.chat_request_chat_support_message),
                this::sendChatRequest,
                () -> {
                    promptOnNavigateBack = false;
                    navigateBack();
                });
        requestChatDialog.setPositiveButtonText(Strings.get(R.string.yes));
        requestChatDialog.setNegativeButtonText(Strings.get(R.string.no));

        requestChatDialog.show();
    }

    /**
     * Only the positive button has an action; choosing no just closes the dialog and keeps the
     * chat open.
     */
    private void promptEndChatSession(Runnable positiveCallback) {
        PDialog endChatDialog = new PDialog(this, Strings.get(R.string.chat_leaving_title),
                Strings.get(R.string.chat_leaving_message),
                positiveCallback,
                null);
        endChatDialog.setPositiveButtonText(Strings.get(R.string.yes));
        endChatDialog.setNegativeButtonText(Strings.get(R.string.no));

        endChatDialog.show();
    }

    private void showConnectingToSupportDialog() {
        // Called from a PubNub callback, so the dialog is built on the UI thread; it is kept in a
        // field so the chat_accepted handler can dismiss it.
        runOnUiThread(() -> {
            connectingToSupportDialog = new PDialog(this,
                    Strings.get(R.string.chat_connecting_title),
                    Strings.get(R.string.chat_connecting_message),
                    () -> {
                        promptOnNavigateBack = false;
                        navigateBack();
                    });
            connectingToSupportDialog.setPositiveButtonText(Strings.get(R.string.cancel));
            connectingToSupportDialog.show();
        });
    }

    private void showConnectedToSupportDialog() {
        runOnUiThread(() -> {
            PDialog connectedToSupportDialog = new PDialog(this, Strings.get(R.string.chat_connected_title),
                    Strings.get(R.string.chat_connected_message),
                    this::startChatSessionTimer);
            connectedToSupportDialog.setPositiveButtonText(Strings.get(R.string.ok));

            connectedToSupportDialog.show();
        });
    }

    private void showSessionExpiredDialog(boolean emailed) {
        runOnUiThread(() -> {
            String message = Strings.get(emailed ? R.string.chat_expired_emailed_message : R.string.chat_expired_message);

            PDialog sessionExpiredDialog = new PDialog(this, Strings.get(R.string.chat_expired_title),
                    message,
                    () -> {
                        promptOnNavigateBack = false;
                        navigateBack();
                    });
            sessionExpiredDialog.setPositiveButtonText(Strings.get(R.string.ok));

            // The expiry can fire after the activity has left the foreground, so the dialog is
            // shown only while it is active and not finishing.
            if (getActivityIsActive() && !isFinishing())
                sessionExpiredDialog.show();
        });
    }

    private void showSessionEndedByAgentDialog() {
        runOnUiThread(() -> {
            PDialog sessionEndedByAgentDialog = new PDialog(this, Strings.get(R.string.chat_ended),
                    Strings.get(R.string.chat_closed_by_opsmanuser),
                    () -> {
                        promptOnNavigateBack = false;
                        navigateBack();
                    });
            sessionEndedByAgentDialog.setPositiveButtonText(Strings.get(R.string.ok));

            sessionEndedByAgentDialog.show();
        });
    }

    @Override
    public void onBackButtonClick(View v) {
        // Confirming clears promptOnNavigateBack first, so the navigateBack call below disconnects
        // and leaves directly instead of asking again.
        promptEndChatSession(() -> {
            promptOnNavigateBack = false;
            navigateBack();
        });
    }

    public void onSendChatButtonClick(View view) {
        // Whitespace-only input is ignored, but the untrimmed text is what gets sent and shown.
        if (messageTextField.getText().toString().trim().isEmpty())
            return;

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setMessage(messageTextField.getText().toString());
        chatMessage.setDate(new SimpleDateFormat("MMM d, h:mm:ss a", Locale.ENGLISH).format(new Date()));
        chatMessage.setMe(true);

        // A confirmed publish restarts the inactivity timer; a failed one only alerts, and the
        // message stays displayed and in the transcript.
        Callback publishCallback = new Callback() {
            @Override
            public void successCallback(String channel, Object response) {
                startChatSessionTimer();
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                ViewUtils.alert(ChatActivity.this, Strings.get(R.string.error), Strings.get(R.string.chat_message_not_sent));
            }
        };

        // The field is read here before displayMessage clears it, so this publish must stay ahead
        // of the display call.
        ppPubnub.publish(channelName, constructChatMessage(messageTextField.getText().toString()), publishCallback);

        displayMessage(chatMessage);
        chatContents += "user: " + chatMessage.getMessage() + "\n\n";
    }

    private void sendChatRequest() {
        // constructChatRequest runs as the argument, before publish, so privateChannelName already
        // holds the new UUID when the success callback subscribes to it.
        ppPubnub.publish(MobileApp.getOperatorSettings().getChatSupportDefaultChannel(), constructChatRequest(), new Callback() {
            @Override
            public void successCallback(String channel, Object response) {
                showConnectingToSupportDialog();

                try {
                    ppPubnub.subscribe(privateChannelName, channelCallback);
                } catch (PubnubException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                PLog.i("pubnub error in channel: " + channel + " : " + error.toString());
            }
        });
    }

    private void disconnectChatSession(boolean publish) {
        stopChatSessionTimer();
        // Clearing the adapter also empties the list that onStop parks in MobileApp, so a later
        // instance starts blank.
        runOnUiThread(() -> chatAdapter.clearAll());

        // publish is false when the agent already ended the chat, so no end notice is sent back in
        // that case.
        if (publish)
            ppPubnub.publish(MobileApp.getOperatorSettings().getChatSupportDefaultChannel(), constructChatEnd(), new Callback() {
                // No need to check if message was delivered or not.
            });

        // Only the default channel and the last connected channel are unsubscribed here; onDestroy
        // drops all channels.
        ppPubnub.unsubscribe(new String[]{MobileApp.getOperatorSettings().getChatSupportDefaultChannel(), channelName});
    }

    // Pubnub handlers

    private JSONObject getJSON(String jsonString) {
        // Returns null for null, empty or unparsable text; parse errors are only printed.
        JSONObject obj = null;
        if(jsonString==null || jsonString.isEmpty())
            return obj;
        try {
            obj = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    private ChatMessageNative getChatMessage(JSONObject obj) {
        // Missing keys leave the matching fields null rather than failing.
        ChatMessageNative chatmsg = new ChatMessageNative();
        if(obj!=null) {
            try {
                if (obj.has("publish_type")) {
                    String publish_type = obj.getString("publish_type");
                    chatmsg.setPublishType(publish_type);
                }
                if (obj.has("message")) {
                    String message = obj.getString("message");
                    chatmsg.setMessage(message);
                }
                if (obj.has("to_user_type")) {
                    String to_user_type = obj.getString("to_user_type");
                    chatmsg.setToUserType(to_user_type);
                }
                if (obj.has("to_user_id")) {
                    String to_user_id = obj.getString("to_user_id");
                    chatmsg.setToUserId(to_user_id);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return chatmsg;
    }

    private void showOpsmanUserMessage(String msg) {
        if(!msg.isEmpty()) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setMessage(msg);
            chatMessage.setDate(DateFormat.getDateTimeInstance()
                    .format(new Date()));
            chatMessage.setMe(false);

            displayMessage(chatMessage);

            chatContents += "opsman_user: " + chatMessage.getMessage() + "\n\n";
        }
    }

    private void displayMessage(ChatMessage message) {
        runOnUiThread(() -> {
            chatAdapter.add(message);
            chatAdapter.notifyDataSetChanged();

            scroll();

            if (message.isMe)
                messageTextField.setText("");
        });
    }

    private void scroll() {
        // Selecting the last row scrolls the list to the newest message.
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    // Chat Message (Pubnub) callbacks
    private void handlePubnubMessage(ChatMessageNative msg) {
        // Messages for other users, including ones with no recipient id, are ignored; since userId
        // is set only when a request is built, nothing passes before that.
        if(msg.getToUserId()==null || !msg.getToUserId().equals(userId))
            return;

        // An agent's chat line counts as activity and restarts the inactivity timer before it is
        // shown.
        if(msg.getPublishType().equals(ChatMessageNativeConstants.CHAT_MESSAGE)&&msg.getToUserType().equals(ChatMessageNativeConstants.CUSTOMER)) {
            startChatSessionTimer();
            showOpsmanUserMessage(msg.getMessage());

        } else if(msg.getPublishType().equals(ChatMessageNativeConstants.CHAT_ACCEPTED)) {
            // The connecting dialog was created when the request was published, so acceptance
            // replaces it with the connected dialog.
            connectingToSupportDialog.dismiss();
            showConnectedToSupportDialog();

        } else if(msg.getPublishType().equals(ChatMessageNativeConstants.CHAT_END)) {
            stopChatSessionTimer();
            // publish is false because the agent started the end, so no end notice goes out.
            disconnectChatSession(false);
            showSessionEndedByAgentDialog();
        }
    }

    private void expireChatSession() {
        // Runs on mHandler's thread when the timer fires; the end notice is published before
        // either branch below.
        disconnectChatSession(true);

        // Sessions whose userId is the private channel name rather than the stored PARKER_ID, and
        // sessions with an empty transcript, skip the email and show the plain expiry message.
        if (!userId.equals(AppData.getString("PARKER_ID")) || chatContents.trim().isEmpty()) {
            showSessionExpiredDialog(false);
            return;
        }

        // The email request runs off the calling thread; its result reaches the UI through
        // showSessionExpiredDialog, which posts to the UI thread.
        new Thread(() -> {
            String name = AppData.getString("USER_FIRST_NAME").trim();
            String lastName = AppData.getString("USER_LAST_NAME").trim();
            String email = AppData.getString("EMAIL_ADDRESS");
            String phone = AppData.getString("PHONE_NUMBER");

            // Builds the display name: "Ann" and "Lee" give "Ann Lee", an empty first name gives
            // "Lee", an empty last name keeps "Ann".
            if (!name.isEmpty() && !lastName.isEmpty())
                name += " " + lastName;
            else if (!lastName.isEmpty())
                name = lastName;

            List<String> emailHeader = new ArrayList<>();

            if (!name.isEmpty())
                emailHeader.add(name);

            if (!email.isEmpty())
                emailHeader.add(email);

            if (!phone.isEmpty())
                emailHeader.add(phone);

            String emailMessage;

            // Present contact lines are joined one per line; with none, the header is empty and no
            // blank separator is added before the transcript.
            if (emailHeader.size() > 0)
                emailMessage = StringUtils.join(emailHeader, "\n");
            else
                emailMessage = "";

            // Example: with only a name and an email present, the body is the name, a newline, the
            // email, a blank line, then the trimmed transcript.
            PResponse response = PRestService.sendEmailForChatSupport(emailMessage + (emailMessage.isEmpty() ? "" : "\n\n") + chatContents.trim());

            parseSendEmailResponse(response);
        }).start();
    }

    private void parseSendEmailResponse(PResponse response) {
        // Stays 0 when there is no JSON body or no readable status, which is treated as not
        // emailed.
        int status = 0;

        if (response.response != null) {
            try {
                status = response.response.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Passing true picks the expiry message that says the transcript was emailed.
        showSessionExpiredDialog(status == PRestService.StatusCodes.SUCCESS);
    }


    private void startChatSessionTimer() {
        // Cancelling first keeps at most one expiry pending, so each call pushes the deadline out
        // to a full timeout from now.
        stopChatSessionTimer();

        // The setting is in seconds; for example 300 gives a 300000 ms delay.
        mHandler.postDelayed(chatSessionTimer, MobileApp.getOperatorSettings().getChatSupportNoResponseTimeoutSecs() * 1000);
    }

    private void stopChatSessionTimer() {
        mHandler.removeCallbacks(chatSessionTimer);
    }

    // Message constructors.
    private JSONObject constructChatMessage(String message) {
        JSONObject data = new JSONObject();
        try {
            data.put("message", message);
            // Outgoing lines are addressed to the agent side and tagged with userId as sender;
            // replies are matched against the same userId in handlePubnubMessage.
            data.put(ChatMessageNativeConstants.TO_USER_TYPE, ChatMessageNativeConstants.OPSMAN_USER);
            data.put(ChatMessageNativeConstants.FROM_USER_ID, userId);
            data.put(ChatMessageNativeConstants.FROM_USER_TYPE, ChatMessageNativeConstants.CUSTOMER);
            data.put(ChatMessageNativeConstants.PUBLISH_TYPE, ChatMessageNativeConstants.CHAT_MESSAGE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    private JSONObject constructChatEnd() {
        JSONObject data = new JSONObject();
        try {
            // Same envelope as a chat line but with no text and publish_type chat_end.
            data.put(ChatMessageNativeConstants.TO_USER_TYPE, ChatMessageNativeConstants.OPSMAN_USER);
            data.put(ChatMessageNativeConstants.FROM_USER_ID, userId);
            data.put(ChatMessageNativeConstants.FROM_USER_TYPE, ChatMessageNativeConstants.CUSTOMER);
            data.put(ChatMessageNativeConstants.PUBLISH_TYPE, ChatMessageNativeConstants.CHAT_END);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    private JSONObject constructChatRequest() {
        JSONObject data = new JSONObject();
        JSONObject cryptparams = new JSONObject();
        try {

            // Each request generates a new private channel name, which sendChatRequest subscribes
            // to after publishing.
            privateChannelName = UUID.randomUUID().toString();

            data.put(ChatMessageNativeConstants.TO_USER_TYPE, ChatMessageNativeConstants.OPSMAN_USER);
            data.put(ChatMessageNativeConstants.FROM_USER_TYPE, ChatMessageNativeConstants.CUSTOMER);
            data.put(ChatMessageNativeConstants.PUBLISH_TYPE, ChatMessageNativeConstants.CHAT_REQUEST);
            cryptparams.put("channel_name", privateChannelName);

            // With a stored PARKER_ID, that id and the contact details go along; otherwise the
            // channel UUID doubles as the user id and the first name is a fixed placeholder.
            if (AppData.has("PARKER_ID")) {
                userId = AppData.getString("PARKER_ID");
                data.put(ChatMessageNativeConstants.FROM_USER_ID, userId);
                cryptparams.put("first_name", AppData.getString("USER_FIRST_NAME"));
                cryptparams.put("last_name", AppData.getString("USER_LAST_NAME"));
                cryptparams.put("email", AppData.getString("EMAIL_ADDRESS"));
                cryptparams.put("phone", AppData.getString("PHONE_NUMBER"));

            } else {
                userId = privateChannelName;
                data.put(ChatMessageNativeConstants.FROM_USER_ID, userId);
                cryptparams.put("first_name",
                        ChatMessageNativeConstants.UNREGISTERED_USER);
                cryptparams.put("last_name", "");
            }
            // The private channel name and contact details travel only inside this field, as the
            // result of EncryptionUtil.encryptParams on their JSON text; the rest of the envelope
            // is plain.
            data.put("chloe",
                    EncryptionUtil.encryptParams(cryptparams.toString()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Parks the adapter so the next ChatActivity shows the same messages; initComponents reads
        // it back.
        MobileApp.setChatActivityAdapter(chatAdapter);
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer matters because mHandler is static and would otherwise still run
        // expireChatSession after destruction.
        stopChatSessionTimer();
        if (ppPubnub != null)
            ppPubnub.unsubscribeAllChannels();
        super.onDestroy();
    }

    @Override
    public void navigateBack() {
        // Confirming the dialog disconnects, clears the flag and leaves through the superclass.
        if (promptOnNavigateBack) {
            promptEndChatSession(() -> {
                disconnectChatSession(true);
                promptOnNavigateBack = false;
                super.navigateBack();
            });
        } else {
            // Reached once a dialog has already cleared the flag, so it disconnects and leaves
            // without asking.
            disconnectChatSession(true);
            super.navigateBack();
        }
    }

    @Override
    public boolean isNavigateWithSideMenuAllowed() {
        // Always refuses the side-menu navigation at first; it only proceeds through
        // forceAttemptedNavigationWithSideMenu once the user confirms leaving and the session is
        // disconnected.
        promptEndChatSession(() -> {
            disconnectChatSession(true);
            forceAttemptedNavigationWithSideMenu();
        });

        return false;
    }

    /**
     * One row in the chat list: isMe marks lines typed on this device, which displayMessage uses
     * to decide whether to clear the input field.
     */
    public class ChatMessage {
        private boolean isMe;
        private String message;
        private String dateTime;

        public boolean getIsMe() {
            return isMe;
        }

        public String getMessage() {
            return message;
        }

        public String getDate() {
            return dateTime;
        }

        public void setMe(boolean isMe) {
            this.isMe = isMe;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setDate(String dateTime) {
            this.dateTime = dateTime;
        }
    }

    /**
     * Parsed form of an incoming PubNub payload; any field absent from the JSON stays null.
     */
    public class ChatMessageNative {
        String publishtype;
        String tousertype;
        String touserid;
        String message;

        ChatMessageNative() {}

        void setPublishType(String pusblish_type) {
            this.publishtype = pusblish_type;
        }

        void setToUserType(String to_user_type) {
            this.tousertype = to_user_type;
        }

        void setToUserId(String to_user_id) {
            this.touserid = to_user_id;
        }

        public void setMessage(String msg) {
            this.message = msg;
        }

        String getPublishType() {
            return this.publishtype;
        }

        String getToUserType() {
            return this.tousertype;
        }

        String getToUserId() {
            return this.touserid;
        }

        public String getMessage() {
            return this.message;
        }
    }

    /**
     * Field names and values of the JSON envelope; CUSTOMER is the wire value "user", used both as
     * the sender type and as the recipient type checked on incoming chat lines.
     */
    private final class ChatMessageNativeConstants {
        static final String TO_USER_TYPE = "to_user_type";
        static final String FROM_USER_ID = "from_user_id";
        static final String FROM_USER_TYPE = "from_user_type";
        static final String PUBLISH_TYPE = "publish_type";
        public static final String CHAT_INIT = "chat_init";
        static final String CHAT_ACCEPTED = "chat_accepted";
        static final String CHAT_REQUEST = "chat_request";
        static final String CHAT_END = "chat_end";
        static final String CHAT_MESSAGE = "chat_message";
        static final String CUSTOMER = "user";
        static final String OPSMAN_USER = "opsman_user";
        static final String UNREGISTERED_USER = "Unregistered User";
    }
}
