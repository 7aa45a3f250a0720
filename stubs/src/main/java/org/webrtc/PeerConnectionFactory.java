// Stand-in for the native WebRTC engine's factory (stubs/, not the real library): makes the
// in-process streams, tracks, sources and connections of this folder.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;
    private static final int DEFAULT_FRAMERATE = 30;

    public static class Options {
    }

    /** There is no native library to load here, so initialization always succeeds. */
    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
                                                   boolean initializeVideo, boolean videoHwAcceleration) {
        return true;
    }

    public PeerConnectionFactory(Options options) {
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /** Starts the capturer at the constrained size and rate (max values win). */
    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource(capturer,
                constraints.getInt("maxWidth", DEFAULT_WIDTH),
                constraints.getInt("maxHeight", DEFAULT_HEIGHT),
                constraints.getInt("maxFrameRate", DEFAULT_FRAMERATE));
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        // Ignores source, unlike the library, which ties the track to it.
        return new AudioTrack(id);
    }

    /** Nothing native to free here: the connections live in this process. */
    public void dispose() {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        // Ignores rtcConfig and constraints, which the library applies.
        return new PeerConnection(observer);
    }
}
