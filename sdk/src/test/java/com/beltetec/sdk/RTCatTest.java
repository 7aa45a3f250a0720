/*
 * Checks RTCat's start-up, its choice of video codec and its SDP rewriting under Robolectric.
 * Sessions and the camera count are read before and after init(), with init's answer awaited
 * through an observer. The codec tests fill Robolectric's MediaCodecList with encoders and build
 * RTCats that ask for a codec. preferCodec is checked on a three-codec SDP and on inputs it must
 * return untouched.
 */
package com.beltetec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.beltetec.sdk.apprtc.AppRTCAudioManager;
import com.beltetec.sdk.tools.L;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class RTCatTest {

    /**
     * Registers one encoder named "encoder." plus the MIME type, offering 640x480 in the flexible
     * YUV420 colour format. softwareOnly marks it as a software encoder, so the hardware check can
     * pass it over.
     */
    private static void addHwEncoder(String mime, boolean softwareOnly) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("encoder." + mime)
                .setIsEncoder(true)
                .setIsSoftwareOnly(softwareOnly)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 640, 480))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setIsEncoder(true).build())
                .build());
    }

    @Test
    public void initCallsObserverAndEnablesSessions() throws Exception {
        TestDevice.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        TestDevice.addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        RTCat rtCat = new RTCat(RuntimeEnvironment.getApplication());
        // Two cameras already exist, yet before init() the test expects no session and a camera
        // count of 0.
        assertNull(rtCat.createSession("token", Session.SessionType.P2P));
        assertEquals(0, rtCat.getCameraNum());

        CountDownLatch ready = new CountDownLatch(1);
        // The observer's init callback releases the latch, and its answer is awaited for up to 5
        // seconds rather than assumed when init() returns.
        rtCat.addObserver(ready::countDown);
        rtCat.init();
        assertTrue(ready.await(5, TimeUnit.SECONDS));

        assertNotNull(rtCat.createSession("token", Session.SessionType.P2P));
        // A relay session with its own signalling URL on loopback port 1 and false for the last
        // flag.
        assertNotNull(rtCat.createSession("token", Session.SessionType.REL, "ws://127.0.0.1:1/", false));
        assertEquals(2, rtCat.getCameraNum());
        // Releases the RTCat created in this test once the checks are done.
        rtCat.release();
    }

    /**
     * Every other constructor argument is fixed, so only the requested codec varies between calls.
     */
    private static RTCat.CodecSupported codecFor(RTCat.CodecSupported requested) {
        return new RTCat(RuntimeEnvironment.getApplication(), true, true, true, false,
                AppRTCAudioManager.AudioDevice.EARPIECE, requested, L.DEBUG).getCodec();
    }

    @Test
    public void codecFallsBackToHardwareSupportedInOrder() {
        // MediaCodecList keeps the list it reads first, so every encoder is added before any RTCat.
        addHwEncoder("video/x-vnd.on2.vp8", true);
        addHwEncoder("video/x-vnd.on2.vp9", false);
        addHwEncoder("video/avc", false);
        // VP8 has only a software encoder: H264 comes before VP9 in the fallback order.
        assertSame(RTCat.CodecSupported.H264, codecFor(RTCat.CodecSupported.VP8));
        // VP9 has an encoder that is not software-only, so the request is honoured as asked.
        assertSame(RTCat.CodecSupported.VP9, codecFor(RTCat.CodecSupported.VP9));
    }

    @Test
    public void preferCodecMovesPayloadToFrontOrLeavesSdpAlone() {
        RTCat rtCat = new RTCat(RuntimeEnvironment.getApplication());
        String sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96 98 100\r\na=rtpmap:96 VP8/90000\r\n"
                + "a=rtpmap:98 VP9/90000\r\na=rtpmap:100 H264/90000";

        // H264's payload 100 moves to the front of the m=video list, and the others keep their
        // order: "96 98 100" becomes "100 96 98". The result must also end with CRLF, which the
        // input lacked.
        String preferred = rtCat.preferCodec(sdp, "H264", false);
        assertTrue(preferred.contains("\r\nm=video 9 UDP/TLS/RTP/SAVPF 100 96 98\r\n"));
        assertTrue(preferred.endsWith("a=rtpmap:100 H264/90000\r\n"));

        // No rtpmap for the codec, or no m= line of that kind: unchanged.
        assertSame(sdp, rtCat.preferCodec(sdp, "AV1", false));
        String audioOnly = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n";
        // assertSame requires the very same String instance, so untouched SDP must be returned as
        // it is, not rebuilt.
        assertSame(audioOnly, rtCat.preferCodec(audioOnly, "VP8", false));
    }
}
