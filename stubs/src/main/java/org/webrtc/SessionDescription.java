// Stand-in for the native WebRTC engine's session description (stubs/, not the real library).
package org.webrtc;

public class SessionDescription {
    public final Type type;
    public final String description;

    public enum Type {
        OFFER, PRANSWER, ANSWER
    }

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
