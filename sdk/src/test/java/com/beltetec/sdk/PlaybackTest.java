/*
 * Drives one front camera through RTCat and a LocalStream into a recording player, then checks
 * VideoPlayerLayout placement by percentage with two fixed-size children. The TestDevice helpers
 * must run in order: addCamera before initRtCat, and initStream before lastOpened, because
 * addCamera clears the list of opened cameras and the stream's own open is the one read back.
 * Frames are pushed by hand through the camera shadow's preview callback, so each feedFrame is one
 * chance for the player to record a frame. Audio changes made through play are polled, while
 * direct toggles are checked at once.
 */
package com.beltetec.sdk;

import static com.beltetec.sdk.TestDevice.addCamera;
import static com.beltetec.sdk.TestDevice.feedFrame;
import static com.beltetec.sdk.TestDevice.initRtCat;
import static com.beltetec.sdk.TestDevice.initStream;
import static com.beltetec.sdk.TestDevice.lastOpened;
import static com.beltetec.sdk.TestDevice.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;

import com.beltetec.sdk.view.VideoPlayer;
import com.beltetec.sdk.view.VideoPlayerLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.webrtc.EglBase;
import org.webrtc.VideoRenderer;

/**
 * Installs the recording camera shadow, so every Camera.open the SDK makes is kept and lastOpened
 * can find it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.RecordingCamera.class)
public class PlaybackTest {
    /**
     * Robolectric's application context, shared by RTCat, the player, the layout and both fixed
     * views.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A view that asks for a fixed size and takes less when the layout offers less. */
    private static class FixedView extends View {
        private final int wantedWidth;
        private final int wantedHeight;

        FixedView(Context context, int wantedWidth, int wantedHeight) {
            super(context);
            this.wantedWidth = wantedWidth;
            this.wantedHeight = wantedHeight;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // resolveSize keeps the wanted size when the spec allows it, takes the offered size
            // when an AT_MOST spec offers less, and takes the spec size under EXACTLY. So the
            // 900x900 view can end up at 500x400, while the 400x300 view keeps its own size.
            setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
        }
    }

    @Test
    public void playerShowsTheStreamWhileVideoIsOnAndLayoutPlacesItByPercent() throws Exception {
        // The camera must exist before initRtCat, whose helper expects cameras to be added first.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        RTCat rtCat = initRtCat(context);
        LocalStream stream = rtCat.createStream();
        initStream(stream);
        TestDevice.RecordingPlayer player = new TestDevice.RecordingPlayer(context);
        rtCat.initVideoPlayer(player);
        // RecordingPlayer.init stores the EGL context it is handed, so this asserts that
        // initVideoPlayer initialised the player with a shared context.
        assertNotNull(player.sharedContext);

        // The camera the stream opened during init; the probe open inside addCamera was cleared
        // from the list.
        Camera camera = lastOpened();
        // A frame fed before play(player) must not reach the player.
        feedFrame(camera);
        assertTrue("no renderer before play", player.frames.isEmpty());
        assertFalse("audio starts off", stream.getAudioTrack().enabled());
        stream.play(player);
        // Polled rather than checked at once, because the change is queued on RTCat's looper
        // thread.
        waitUntil("play(player) enables audio", () -> stream.getAudioTrack().enabled());
        feedFrame(camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(1, player.frames.size());
        // An NV21 frame of w*h*3/2 bytes; for example, a 640x480 preview gives 460800 bytes.
        assertArrayEquals(new int[] {size.width, size.height, size.width * size.height * 3 / 2},
                new int[] {player.frames.get(0).width, player.frames.get(0).height, player.frames.get(0).data.length});

        // disable drops the next frame and enable keeps it; the first toggle turns video off and
        // drops a frame, and the second turns it on and keeps one. That adds 2 to the 1 already
        // recorded, giving 3.
        stream.disableVideo();
        feedFrame(camera);
        stream.enableVideo();
        feedFrame(camera);
        stream.toggleVideo();
        feedFrame(camera);
        stream.toggleVideo();
        feedFrame(camera);
        assertEquals("frames only while video is on", 3, player.frames.size());

        stream.disableAudio();
        assertFalse(stream.getAudioTrack().enabled());
        // play() without a player must also turn audio back on after disableAudio.
        stream.play();
        waitUntil("play() enables audio", () -> stream.getAudioTrack().enabled());
        // Unlike play, toggling and enabling are asserted at once, with no wait.
        stream.toggleAudio();
        assertFalse(stream.getAudioTrack().enabled());
        stream.enableAudio();
        assertTrue(stream.getAudioTrack().enabled());

        VideoPlayerLayout layout = new VideoPlayerLayout(context);
        View small = new FixedView(context, 400, 300);
        View large = new FixedView(context, 900, 900);
        layout.addView(small);
        layout.addView(large);
        // The arguments are left, top, width and height in percent of the 1000x800 layout: 25% of
        // 1000 is 250, 50% of 800 is 400, and the box is 50% of each side, which gives 500x400.
        layout.setPosition(25, 50, 50, 50);
        // EXACTLY specs fix the layout at 1000x800, whatever its children ask for.
        layout.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // The small child's left edge is 250+(500-400)/2=300 and its top edge is
        // 400+(400-300)/2=450.
        layout.layout(0, 0, 1000, 800);
        // The box is 500x400 at (250, 400): the small child is centred in it, the large one fills it.
        assertArrayEquals(new int[] {300, 450, 400, 300, 250, 400, 500, 400},
                new int[] {small.getLeft(), small.getTop(), small.getWidth(), small.getHeight(),
                        large.getLeft(), large.getTop(), large.getWidth(), large.getHeight()});
    }
}
