package com.beltetec.sdk.apprtc;

import android.content.Context;
import android.media.AudioManager;

import java.util.Set;

// SKELETON: replaced by the real audio manager.
public class AppRTCAudioManager {
    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE
    }

    protected AudioManager audioManager;
    protected AppRTCProximitySensor proximitySensor;

    public AppRTCAudioManager(Context context, Runnable deviceStateChangeListener) {
        throw new UnsupportedOperationException();
    }

    public void init() {
        throw new UnsupportedOperationException();
    }

    public void close() {
        throw new UnsupportedOperationException();
    }

    public void setAudioDevice(AudioDevice device) {
        throw new UnsupportedOperationException();
    }

    public Set<AudioDevice> getAudioDevices() {
        throw new UnsupportedOperationException();
    }
}
