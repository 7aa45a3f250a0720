package com.beltetec.sdk.apprtc;

// SKELETON: replaced by the real proximity sensor.
public class AppRTCProximitySensor {
    public void stop() {
    }
}
