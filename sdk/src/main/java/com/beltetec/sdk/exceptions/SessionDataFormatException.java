/*
 * RTCatException whose overridden label makes each message read "Session Data Format Error --> "
 * followed by the cause or text.
 */
package com.beltetec.sdk.exceptions;

public class SessionDataFormatException extends RTCatException {
    public SessionDataFormatException(Exception e) {
     super(e);
    }
    public SessionDataFormatException(String s) {
     super(s);
    }
    @Override
    public String getMainErrorMessage() {
        return "Session Data Format Error";
    }
}
