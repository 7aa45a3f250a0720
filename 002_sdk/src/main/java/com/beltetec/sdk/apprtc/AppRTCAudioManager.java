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
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        proximitySensor = new AppRTCProximitySensor();
    }

    public void init() {
    }

    public void close() {
    }

    public void setAudioDevice(AudioDevice device) {
    }

    public Set<AudioDevice> getAudioDevices() {
        return null;
    }
}
