// Stand-in for the native WebRTC engine's EGL wrapper (stubs/, not the real library): a plain
// holder of one rendering context that is handed to the codecs and renderers.
package org.webrtc;

public class EglBase {
    private Context context = new Context();

    public static class Context {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /**
     * Only drops the context; the library's release destroys the EGL context.
     */
    public void release() {
        context = null;
    }
}
