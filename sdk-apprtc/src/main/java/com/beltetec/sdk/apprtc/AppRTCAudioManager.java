package com.beltetec.sdk.apprtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

/**
 * Routes call audio between the speakerphone, the earpiece and a wired headset through
 * {@link AudioManager}. {@link #init()} takes the audio for a call and {@link #close()} gives it
 * back as it was found.
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE
    }

    protected AudioManager audioManager;
    /** Null when a subclass turns proximity routing off. */
    protected AppRTCProximitySensor proximitySensor;

    private final Context context;
    private final Runnable onDeviceChange;
    private final BroadcastReceiver wiredHeadsetReceiver;
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener;

    private boolean initialized;
    private boolean hasWiredHeadset;
    // The last speakerphone/earpiece choice, taken back when a headset is unplugged.
    private AudioDevice selectedDevice = AudioDevice.EARPIECE;

    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;

    /**
     * @param context                   Context whose audio and sensor services are used.
     * @param deviceStateChangeListener Run when the set of available devices changes.
     */
    public AppRTCAudioManager(Context context, Runnable deviceStateChangeListener) {
        this.context = context;
        onDeviceChange = deviceStateChangeListener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        proximitySensor = new AppRTCProximitySensor(context, new Runnable() {
            @Override
            public void run() {
                onProximitySensorChangedState();
            }
        });
        wiredHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "state" is 1 when plugged; a missing extra counts as unplugged.
                onWiredHeadsetStateChanged(intent.getIntExtra("state", 0) == 1);
            }
        };
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                Log.d(TAG, "Audio focus change: " + focusChange);
            }
        };
    }

    /**
     * Saves the audio state it changes, takes communication mode and audio focus, starts
     * watching wired-headset plugs and the proximity sensor. A second call does nothing.
     */
    public void init() {
        if (initialized) {
            return;
        }
        // Saved before anything is changed so close() can put back exactly these values.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();

        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The headset broadcast is sticky: the current state arrives right after registering.
        context.registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        if (proximitySensor != null) {
            proximitySensor.start();
        }
        initialized = true;
    }

    /**
     * Stops watching, restores the saved mode, speakerphone and microphone-mute state and gives
     * up audio focus. Does nothing unless {@link #init()} ran.
     */
    public void close() {
        if (!initialized) {
            return;
        }
        // Stop listeners first so no plug or proximity event reroutes audio during the restore.
        context.unregisterReceiver(wiredHeadsetReceiver);
        if (proximitySensor != null) {
            proximitySensor.stop();
        }
        // Goes through the helper, so AudioManager is touched only if the value differs.
        setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(audioFocusListener);
        initialized = false;
    }

    /**
     * SPEAKER_PHONE turns the speakerphone on; EARPIECE and WIRED_HEADSET turn it off.
     */
    public void setAudioDevice(AudioDevice device) {
        // A headset is never remembered, so unplugging returns to the last speaker/earpiece
        // choice.
        if (device != AudioDevice.WIRED_HEADSET) {
            selectedDevice = device;
        }
        setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
    }

    /**
     * The devices available now: the speakerphone, and the wired headset while one is plugged
     * in, else the earpiece.
     */
    public Set<AudioDevice> getAudioDevices() {
        // Always exactly two entries.
        return EnumSet.of(AudioDevice.SPEAKER_PHONE,
                hasWiredHeadset ? AudioDevice.WIRED_HEADSET : AudioDevice.EARPIECE);
    }

    private void onWiredHeadsetStateChanged(boolean plugged) {
        // Repeats are ignored, including the sticky "unplugged" at registration when no headset
        // was known. So no change callback fires then.
        if (plugged == hasWiredHeadset) {
            return;
        }
        hasWiredHeadset = plugged;
        setAudioDevice(plugged ? AudioDevice.WIRED_HEADSET : selectedDevice);
        onDeviceChange.run();
    }

    // Near (held to the ear) means earpiece, far means speakerphone; a headset overrides both.
    private void onProximitySensorChangedState() {
        // With a headset plugged, proximity never moves audio to the speaker or earpiece.
        if (proximitySensor == null || hasWiredHeadset) {
            return;
        }
        setAudioDevice(proximitySensor.sensorReportsNearState() ? AudioDevice.EARPIECE : AudioDevice.SPEAKER_PHONE);
    }

    private void setSpeakerphoneOn(boolean on) {
        if (audioManager.isSpeakerphoneOn() != on) {
            audioManager.setSpeakerphoneOn(on);
        }
    }
}
