// Stand-in for the native WebRTC engine's surface renderer (stubs/, not the real library): a plain
// SurfaceView that keeps the last frame it was given and asks to be redrawn; no GL is used.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private EglBase.Context sharedContext;
    private volatile VideoRenderer.I420Frame lastFrame;

    public interface RendererEvents {
        void onFirstFrameRendered();
    }

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererEvents rendererEvents) {
        // Drops rendererEvents, so onFirstFrameRendered never fires, unlike the library.
        this.sharedContext = sharedContext;
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        lastFrame = frame;
        postInvalidate();
    }
}
