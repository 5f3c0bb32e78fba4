// Stand-in for the PubNub 3.x client's PubnubError: only the members this app calls. Our own code.
package com.pubnub.api;

public class PubnubError {

    private final int errorCode;
    private final String errorString;

    PubnubError(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    @Override
    public String toString() {
        return "[Error: " + errorCode + "] : " + errorString;
    }
}
