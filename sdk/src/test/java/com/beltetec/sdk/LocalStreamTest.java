/*
 * Robolectric tests of LocalStream that run with a recording camera shadow, so each camera a
 * stream opens can be inspected and fed frames. The first test takes one stream through its whole
 * life: created with and without cameras, audio only, front camera, switching, pictures, torch,
 * start, stop and release. The second test checks how offered preview sizes and frame-rate ranges
 * become the listed formats and the capturer's first parameters. Each camera is registered with
 * addCamera before the stream that uses it is created, and initStream runs before the stream's
 * tracks are queried.
 */
package com.beltetec.sdk;

import static com.beltetec.sdk.TestDevice.RecordingCamera.opened;
import static com.beltetec.sdk.TestDevice.addCamera;
import static com.beltetec.sdk.TestDevice.feedFrame;
import static com.beltetec.sdk.TestDevice.initRtCat;
import static com.beltetec.sdk.TestDevice.initStream;
import static com.beltetec.sdk.TestDevice.lastOpened;
import static com.beltetec.sdk.TestDevice.shadowOf;
import static com.beltetec.sdk.TestDevice.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.RecordingCamera.class)
public class LocalStreamTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void streamTakesTheCamerasItIsGivenAndDrivesThem() throws Exception {
        // This stream is created before any camera is registered, so it gets audio but no video.
        LocalStream noCamera = initRtCat(context).createStream();
        initStream(noCamera);
        assertFalse("no camera, no video", noCamera.hasVideo());
        assertTrue(noCamera.hasAudio());

        // Registers a back camera as id 0 and a front camera as id 1, each offering flash off and
        // torch, which turnLightOn and turnLightOff depend on later.
        for (Camera.Parameters parameters : Arrays.asList(
                addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK),
                addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT))) {
            Shadow.<ShadowCamera.ShadowParameters>extract(parameters).setSupportedFlashModes(
                    Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        }
        RTCat rtCat = initRtCat(context);
        LocalStream audioOnly = rtCat.createStream(true, false);
        initStream(audioOnly);
        assertTrue(audioOnly.hasAudio());
        assertFalse(audioOnly.hasVideo());
        // The recorded list of opened cameras is still empty, so the audio-only stream opened
        // neither camera.
        assertTrue("audio only opens no camera", opened.isEmpty());
        audioOnly.release();
        // Release takes effect off the calling thread, so the test polls instead of asserting at
        // once.
        waitUntil("release disposes the audio of an audio-only stream", () -> !audioOnly.hasAudio());

        // Asks for 15 fps at 320x240 on the front camera, so id 1 must be the camera that opens.
        LocalStream stream = rtCat.createStream(true, true, 15, 320, 240, LocalStream.CameraFacing.FRONT);
        TestDevice.StreamEvents events = initStream(stream);
        assertTrue(stream.hasVideo() && stream.hasAudio());
        Camera front = lastOpened();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isPreviewing());

        // The switch completes asynchronously; after moving from front to back, the single
        // recorded switch value is false and the front camera is released.
        stream.switchCamera();
        waitUntil("afterSwitch", () -> !events.switches.isEmpty());
        Camera back = lastOpened();
        assertEquals(Collections.singletonList(false), events.switches);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
        assertTrue(shadowOf(back).isPreviewing());

        // The first picture is requested before the back camera has any frame and yields null;
        // after one frame is fed, the second picture has the requested 320x240 size.
        List<Bitmap> photos = new ArrayList<>();
        stream.takePicture(photos::add);
        feedFrame(back);
        stream.takePicture(photos::add);
        assertNull(photos.get(0));
        assertArrayEquals(new int[] {320, 240}, new int[] {photos.get(1).getWidth(), photos.get(1).getHeight()});

        stream.turnLightOn();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());
        stream.turnLightOff();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());

        // start opens a new camera instance even though the back camera was already previewing,
        // and releases the back camera; comparing with back tells the instances apart.
        stream.start();
        waitUntil("start reopens the preview", () -> lastOpened() != back && shadowOf(lastOpened()).isPreviewing());
        Camera started = lastOpened();
        assertTrue(shadowOf(back).isReleased());
        stream.stop();
        waitUntil("stop releases the camera", () -> shadowOf(started).isReleased());
        assertFalse(shadowOf(started).isPreviewing());

        // A start after stop opens yet another instance, which release then frees, leaving the
        // stream without video.
        stream.start();
        waitUntil("start after stop", () -> lastOpened() != started);
        Camera restarted = lastOpened();
        stream.release();
        waitUntil("release frees the camera", () -> shadowOf(restarted).isReleased());
        assertFalse(stream.hasVideo());
    }

    @Test
    public void formatsUpTo1280WithoutRepeatsInAreaOrderAndTheLevelAndCappedRateStartTheCapturer() throws Exception {
        Camera.Parameters parameters = addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        ShadowCamera.ShadowParameters offered = Shadow.extract(parameters);
        offered.initSupportedPreviewSizes();
        int[][] sizes = {{1920, 1080}, {640, 480}, {176, 144}, {480, 640}, {1280, 720}, {640, 480}, {320, 240},
                {720, 1280}};
        for (int[] size : sizes) {
            offered.addSupportedPreviewSize(size[0], size[1]);
        }
        // Ranges are in thousandths of a frame per second; the stream asks for 60 fps, yet the
        // capturer is expected to start on (10000,30000) while every listed format shows [30:60].
        parameters.set("preview-fps-range-values", "(15000,15000),(10000,30000),(30000,60000)");
        // With Lv1 the capturer is expected to start at 320x240.
        LocalStream stream = initRtCat(context).createStream(true, true, 60, RTCat.VideoFormat.Lv1,
                LocalStream.CameraFacing.FRONT);
        initStream(stream);

        List<String> formats = new ArrayList<>();
        for (Object format : stream.getSupportedFormats()) {
            formats.add(format.toString());
        }
        assertEquals(Arrays.asList("176x144@[30:60]", "320x240@[30:60]", "640x480@[30:60]", "1280x720@[30:60]"),
                formats);
        Camera.Parameters started = lastOpened().getParameters();
        int[] fps = new int[2];
        started.getPreviewFpsRange(fps);
        assertArrayEquals(new int[] {320, 240, 10000, 30000},
                new int[] {started.getPreviewSize().width, started.getPreviewSize().height, fps[0], fps[1]});
    }
}
