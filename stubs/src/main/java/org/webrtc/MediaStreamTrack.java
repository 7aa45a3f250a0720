// Stand-in for the native WebRTC engine's track (stubs/, not the real library): an id, a kind and
// an enabled flag.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /**
     * Only disables here; the library's dispose frees the native track.
     */
    public void dispose() {
        enabled = false;
    }
}
