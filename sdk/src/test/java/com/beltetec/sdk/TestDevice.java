package com.beltetec.sdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;

import com.beltetec.sdk.view.VideoPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.EglBase;
import org.webrtc.VideoRenderer;

/**
 * What the stream and playback tests share: cameras added through Robolectric's camera shadow,
 * an initialised RTCat, and waiting for work done on RTCat's looper thread.
 */
final class TestDevice {
    /**
     * The longest any helper here waits for RTCat or the stream.
     */
    static final int WAIT_SECONDS = 5;

    private TestDevice() {
    }

    /** Robolectric's camera shadow, also keeping every camera the SDK opens, in order. */
    @Implements(Camera.class)
    public static class RecordingCamera extends ShadowCamera {
        /**
         * Static, so it holds opens from earlier tests until addCamera clears it. Copy-on-write
         * because the SDK may open cameras on its own thread.
         */
        static final List<Camera> opened = new CopyOnWriteArrayList<>();

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to Robolectric, so the camera behaves as ShadowCamera makes it; it is only
            // recorded here.
            Camera camera = ShadowCamera.open(cameraId);
            opened.add(camera);
            return camera;
        }
    }

    /** A player that keeps the context it is given and the frames it is asked to render. */
    static class RecordingPlayer extends VideoPlayer {
        final List<VideoRenderer.I420Frame> frames = new CopyOnWriteArrayList<>();
        EglBase.Context sharedContext;

        RecordingPlayer(Context context) {
            super(context);
        }

        @Override
        public void init(EglBase.Context sharedContext, RendererEvents rendererEvents) {
            // super.init runs first so the player initialises as it normally would.
            super.init(sharedContext, rendererEvents);
            this.sharedContext = sharedContext;
        }

        @Override
        public void renderFrame(VideoRenderer.I420Frame frame) {
            super.renderFrame(frame);
            // Frames are kept as they arrive, after the player has rendered them.
            frames.add(frame);
        }
    }

    /**
     * Adds a camera facing that way and returns its parameters, which every later open of the
     * camera shares, so a test can set the sizes and ranges the camera offers.
     */
    static Camera.Parameters addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        // This probe open also goes through RecordingCamera.
        Camera probe = Camera.open(id);
        Camera.Parameters parameters = probe.getParameters();
        probe.release();
        // Clears the list so it holds only cameras the SDK opens afterwards.
        RecordingCamera.opened.clear();
        return parameters;
    }

    /** The camera the SDK opened last. */
    static Camera lastOpened() {
        // Throws IndexOutOfBoundsException if the SDK has opened no camera yet.
        return RecordingCamera.opened.get(RecordingCamera.opened.size() - 1);
    }

    static ShadowCamera shadowOf(Camera camera) {
        return Shadow.extract(camera);
    }

    /** A zeroed NV21 frame the size of the camera's preview, handed to its preview callback. */
    static void feedFrame(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 takes width*height*3/2 bytes: 640x480 gives 460800 zero bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }

    /** An RTCat whose init() has answered; the cameras must be added before. */
    static RTCat initRtCat(Context context) throws InterruptedException {
        RTCat rtCat = new RTCat(context);
        final CountDownLatch initialised = new CountDownLatch(1);
        rtCat.addObserver(new RTCat.RTCatObserver() {
            @Override
            public void init() {
                initialised.countDown();
            }
        });
        rtCat.init();
        assertTrue("RTCat init", initialised.await(WAIT_SECONDS, TimeUnit.SECONDS));
        return rtCat;
    }

    /** Waits for the stream's accepted(); afterSwitch answers are kept in switches. */
    static class StreamEvents implements LocalStream.StreamObserver {
        final CountDownLatch accepted = new CountDownLatch(1);
        /**
         * afterSwitch answers and errors share one list in arrival order, so it holds both
         * Booleans and Errors.
         */
        final List<Object> switches = new CopyOnWriteArrayList<>();

        @Override
        public void afterSwitch(boolean front) {
            switches.add(front);
        }

        @Override
        public void error(Errors e) {
            switches.add(e);
        }

        @Override
        public void accepted() {
            accepted.countDown();
        }
    }

    /** Initialises the stream and waits until it is accepted. */
    static StreamEvents initStream(LocalStream stream) throws InterruptedException {
        StreamEvents events = new StreamEvents();
        stream.addObserver(events);
        stream.init();
        assertTrue("stream accepted", events.accepted.await(WAIT_SECONDS, TimeUnit.SECONDS));
        return events;
    }

    /** Polls until the condition holds, for work queued on RTCat's looper thread. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // nanoTime cannot jump with the wall clock, unlike currentTimeMillis.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        // A condition that already holds returns at once; the test fails only when the deadline
        // passes with it still false.
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.nanoTime() < deadline);
            Thread.sleep(10);
        }
    }
}
