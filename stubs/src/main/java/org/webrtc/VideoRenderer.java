// Stand-in for the native WebRTC engine's renderer wrapper (stubs/, not the real library).
package org.webrtc;

public class VideoRenderer {
    final Callbacks callbacks;

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /** One captured frame: its size and its bytes as the camera gave them. */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final byte[] data;

        public I420Frame(int width, int height, byte[] data) {
            this.width = width;
            this.height = height;
            this.data = data;
        }
    }

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
