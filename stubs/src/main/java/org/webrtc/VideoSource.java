// Stand-in for the native WebRTC engine's video source (stubs/, not the real library): starts its
// capturer at the constrained size and rate and hands the frames to its tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource implements VideoCapturer.CapturerObserver {
    private final VideoCapturer capturer;
    private final int width;
    private final int height;
    private final int framerate;
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    VideoSource(VideoCapturer capturer, int width, int height, int framerate) {
        this.capturer = capturer;
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        restart();
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    @Override
    public void onFrameCaptured(byte[] data, int width, int height) {
        VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(width, height, data);
        for (VideoTrack track : tracks) {
            track.onFrame(frame);
        }
    }

    public void stop() {
        capturer.stopCapture();
    }

    public void restart() {
        capturer.startCapture(width, height, framerate, this);
    }
}
