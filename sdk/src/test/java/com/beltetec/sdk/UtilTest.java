package com.beltetec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;
import android.util.Log;

import com.beltetec.sdk.exceptions.SessionConnectException;
import com.beltetec.sdk.exceptions.SessionDataFormatException;
import com.beltetec.sdk.tools.L;
import com.beltetec.sdk.tools.Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void rsaEncryptGivesBase64OfOneKeyBlockDifferentEachCall() {
        String first = Util.RSAEncrypt("tokenId=t&encrypt=false&type=p2p");
        String second = Util.RSAEncrypt("tokenId=t&encrypt=false&type=p2p");
        // Decoding to 256 bytes means one ciphertext block of a 2048-bit RSA key. Two encryptions
        // of the same text differ, so the padding must be randomised.
        assertEquals(256, Base64.decode(first, Base64.NO_WRAP).length);
        assertNotEquals(first, second);
    }

    @Test
    public void base64RoundTripsAndToDoubleTruncatesToTwoDecimals() {
        String encoded = Util.encryptBase64("héllo, session");
        // "é" takes two UTF-8 bytes, so the 14 characters make 15 bytes, five full 3-byte groups
        // and 20 Base64 characters with no padding. The trailing newline is part of the expected
        // output.
        assertEquals("aMOpbGxvLCBzZXNzaW9u\n", encoded);
        assertEquals("héllo, session", Util.decryptBase64(encoded));
        assertEquals(3.14, Util.toDouble(3.14159), 0);
        assertEquals(-1.23, Util.toDouble(-1.239), 0);
    }

    @Test
    public void logDropsMessagesBelowItsLevel() {
        // With the level at WARN, the DEBUG message must be dropped, and the ERROR one must appear
        // under the tag RTCatLog at Log.ERROR.
        L log = new L(L.WARN);
        log.l(L.DEBUG, "dropped");
        log.l(L.ERROR, "kept");
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RTCatLog")) {
            messages.add(item.type + " " + item.msg);
        }
        assertEquals(List.of(Log.ERROR + " kept"), messages);
    }

    @Test
    public void videoQualityFollowsFrameRateSteadinessAndLevel() {
        assertEquals(1, quality(30, 30, 5));   // too few samples to judge
        assertEquals(5, quality(30, 30, 20));
        assertEquals(3, quality(8, 8, 20));    // steady but at most 10 fps
        assertEquals(1, quality(4, 4, 20));    // at most 5 fps
        // Alternating 20 and 30 gives a mean of 25, with each sample 5 away from it.
        assertEquals(3, quality(20, 30, 20));  // deviation a fifth of the mean

        // Past the first 8 samples, a jump of more than a fifth of the mean rate counts as a pause.
        VideoQuality paused = new VideoQuality();
        // The opening 12 falls within the first eight samples and does not count. The drop to 12
        // at the eleventh sample and the climb back to 30 at the twelfth each move 18 fps, more
        // than a fifth of any mean of these rates (at most 6), which gives the two pauses.
        for (int fps : new int[]{12, 30, 30, 30, 30, 30, 30, 30, 30, 30, 12, 30}) {
            paused.addVideoInfo(0, 0, 640, 480, fps);
            // Scores after every sample, unlike quality(), which scores only once at the end.
            paused.getSubjectQuality();
        }
        assertEquals(2, paused.getTotalPauseTimes(), 0);
    }

    /**
     * Puts evenFps at even indices and oddFps at odd ones, at a fixed 640x480 with 0 for the first
     * two arguments, then returns the score.
     */
    private static int quality(int evenFps, int oddFps, int samples) {
        VideoQuality videoQuality = new VideoQuality();
        for (int i = 0; i < samples; i++) {
            videoQuality.addVideoInfo(0, 0, 640, 480, i % 2 == 0 ? evenFps : oddFps);
        }
        return videoQuality.getSubjectQuality();
    }

    @Test
    public void exceptionMessagesNameTheErrorAndTheCause() {
        // The expected messages are an error label, " --> " and the cause. A Throwable cause shows
        // as its toString, which is the class name followed by the message.
        assertEquals("Session Connect Error --> timeout", new SessionConnectException("timeout").getMessage());
        assertEquals("Session Data Format Error --> java.lang.IllegalStateException: bad",
                new SessionDataFormatException(new IllegalStateException("bad")).getMessage());
    }
}
