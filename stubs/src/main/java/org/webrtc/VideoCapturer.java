// Stand-in for the native WebRTC engine's capturer interface (stubs/, not the real library): a
// capturer starts at a size and rate and hands its frames to the video source.
package org.webrtc;

public interface VideoCapturer {

    interface CapturerObserver {
        void onFrameCaptured(byte[] data, int width, int height);
    }

    void startCapture(int width, int height, int framerate, CapturerObserver frameObserver);

    void stopCapture();
}
