// Stand-in for the PubNub 3.x client's PubnubException: only the members this app calls. Our own
// code.
package com.pubnub.api;

public class PubnubException extends Exception {

    PubnubException(String message) {
        super(message);
    }
}
