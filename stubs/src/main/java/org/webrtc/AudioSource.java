// Stand-in for the native WebRTC engine's microphone source (stubs/, not the real library): a
// plain holder, since no audio device is captured here.
package org.webrtc;

public class AudioSource {
    /** Nothing native to free here. */
    public void dispose() {
    }
}
