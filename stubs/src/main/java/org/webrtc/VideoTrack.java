// Stand-in for the native WebRTC engine's video track (stubs/, not the real library): hands each
// frame, while enabled, to its renderers and to the connections that carry it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoRenderer.Callbacks> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
        sinks.add(renderer.callbacks);
    }

    void addSink(VideoRenderer.Callbacks sink) {
        sinks.add(sink);
    }

    void onFrame(VideoRenderer.I420Frame frame) {
        if (enabled()) {
            for (VideoRenderer.Callbacks sink : sinks) {
                sink.renderFrame(frame);
            }
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        sinks.clear();
    }
}
