/*
 * Tests RTCat's audio routing against Robolectric's AudioManager and SensorManager shadows. The
 * first test sets a known starting state, then checks what creating an RTCat changes, how
 * setAudioDevice and setMicrophoneMute act on the speakerphone and mute, and that release()
 * restores the saved state, gives up focus and unregisters the headset receiver. The second test
 * sends headset broadcasts and proximity events, and checks that only the RTCat built with the
 * long constructor listens to the sensor.
 */
package com.beltetec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;

import com.beltetec.sdk.apprtc.AppRTCAudioManager.AudioDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSensor;

import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class AudioRoutingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = context.getSystemService(AudioManager.class);

    @Test
    public void routesSpeakerAndMicrophoneAndReleaseRestoresTheAudioState() {
        // The start state is normal mode with the speakerphone on, which release() must bring back
        // later.
        audio.setMode(AudioManager.MODE_NORMAL);
        audio.setSpeakerphoneOn(true);
        RTCat rtcat = new RTCat(context);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        // The focus request is kept so that its listener can be compared with the one abandoned on
        // release.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();
        assertNotNull(focus);

        rtcat.setAudioDevice(AudioDevice.SPEAKER_PHONE);
        assertTrue(audio.isSpeakerphoneOn());
        rtcat.setAudioDevice(AudioDevice.EARPIECE);
        assertFalse(audio.isSpeakerphoneOn());
        rtcat.setAudioDevice(AudioDevice.SPEAKER_PHONE);
        rtcat.setAudioDevice(AudioDevice.WIRED_HEADSET);
        assertTrue(audio.isSpeakerphoneOn());
        rtcat.setMicrophoneMute(true);
        assertTrue(audio.isMicrophoneMute());
        rtcat.setMicrophoneMute(false);
        assertFalse(audio.isMicrophoneMute());
        rtcat.setMicrophoneMute(true);
        // With no headset plugged in, the earpiece stands in the device set beside the
        // speakerphone.
        assertEquals(EnumSet.of(AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE), rtcat.getAudioDevice());

        // Turning the speakerphone off and leaving mute on first makes it observable that
        // release() restores both the saved speakerphone-on and mute-off state.
        rtcat.setAudioDevice(AudioDevice.EARPIECE);
        rtcat.release();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(audio.isMicrophoneMute());
        assertSame(focus.listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
        assertNull(rtcat.getAudioDevice());
    }

    @Test
    public void headsetReplacesEarpieceAndProximityRoutesOnlyWithAudioProcess() {
        SensorManager sensors = context.getSystemService(SensorManager.class);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, a reading counts as near only below 5. So 0 is near and
        // should route to the earpiece, while 5 is far and should route to the speakerphone.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);

        RTCat plain = new RTCat(context);
        // The RTCat built with the one-argument constructor registers no sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // The broadcast is delivered only when the main looper is idled, so the receiver runs
        // before the assertion.
        plugHeadset(1);
        assertEquals(EnumSet.of(AudioDevice.SPEAKER_PHONE, AudioDevice.WIRED_HEADSET), plain.getAudioDevice());
        plugHeadset(0);
        assertEquals(EnumSet.of(AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE), plain.getAudioDevice());
        plain.release();

        RTCat rtcat = new RTCat(context, true, true, true, true, AudioDevice.SPEAKER_PHONE, RTCat.CodecSupported.VP8, 3);
        sendDistance(sensors, proximity, 0f);
        assertFalse(audio.isSpeakerphoneOn());
        sendDistance(sensors, proximity, 5f);
        assertTrue(audio.isSpeakerphoneOn());
        plugHeadset(1);
        // With a headset plugged in, a far reading no longer turns the speakerphone back on.
        sendDistance(sensors, proximity, 5f);
        assertFalse(audio.isSpeakerphoneOn());
        rtcat.release();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    private void plugHeadset(int state) {
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sendDistance(SensorManager sensors, Sensor proximity, float distance) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[]{distance}).build());
    }
}
