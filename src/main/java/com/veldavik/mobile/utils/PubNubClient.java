/*
 * Holds one lazily created Pubnub connection for the app, built with the publish and subscribe
 * keys from the operator settings, and passes subscribe and unsubscribe-all calls through to it.
 */
package com.veldavik.mobile.utils;

import com.veldavik.mobile.MobileApp;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubException;

public class PubNubClient {
  private static PubNubClient sharedClient;
  Pubnub client;

  private PubNubClient() {
    this.client = new Pubnub(MobileApp.getOperatorSettings().getPubnubPublishKey(),
                             MobileApp.getOperatorSettings().getPubnubSubscribeKey());
  }

  /**
   * The keys are read only when the client is first created; every later call reuses that client.
   */
  public static PubNubClient getShared() {
    if (sharedClient == null) {
      sharedClient = new PubNubClient();
    }

    return sharedClient;
  }

  public void subscribeToChannel(String channelName, Callback channelCallback) {
    try {
      this.client.subscribe(channelName, channelCallback);
    } catch (PubnubException e) {
      e.printStackTrace();
    }
  }

  public void unsubscribeAllChannels() {
    this.client.unsubscribeAllChannels();
  }
}
