/*
 * RTCatException whose overridden label makes each message read "Session Connect Error --> "
 * followed by the cause or text.
 */
package com.beltetec.sdk.exceptions;

public class SessionConnectException extends RTCatException {
    public SessionConnectException(Exception e) {
     super(e);
    }
    public SessionConnectException(String s) {
     super(s);
    }
    @Override
    public String getMainErrorMessage() {
        return "Session Connect Error";
    }
}
