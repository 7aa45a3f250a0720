// Stand-in for the native WebRTC engine's audio track (stubs/, not the real library).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
