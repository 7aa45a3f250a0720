/*
 * Lets the caller turn off the proximity sensor the base manager provides at construction. It also
 * adds a microphone mute setter that calls AudioManager only when the requested state differs from
 * the current one.
 */
package com.beltetec.sdk.apprtc;

import android.content.Context;

/**
 * Enables the proximity sensor only when requested
 */
public class AppRTCAudioManager2 extends AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager2";

    public AppRTCAudioManager2(Context context, boolean proximityEnable, Runnable deviceStateChangeListener) {
        super(context, deviceStateChangeListener);
        if (!proximityEnable) {
            proximitySensor.stop();
            proximitySensor = null;
        }
    }

    public void setMicrophoneMute(boolean isMute) {
        if (audioManager.isMicrophoneMute() == isMute) {
            return;
        }
        audioManager.setMicrophoneMute(isMute);
    }
}
