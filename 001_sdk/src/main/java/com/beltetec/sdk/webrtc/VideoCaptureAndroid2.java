package com.beltetec.sdk.webrtc;

import com.beltetec.sdk.LocalStream;

import java.util.List;

import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;

// SKELETON: replaced by the real capturer.
public class VideoCaptureAndroid2 implements CameraVideoCapturer {
    public VideoCaptureAndroid2(String cameraName) {
    }

    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void startCapture(int width, int height, int framerate, CapturerObserver frameObserver) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stopCapture() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        throw new UnsupportedOperationException();
    }

    public void screenShot(LocalStream.CaptureCallback callback) {
        throw new UnsupportedOperationException();
    }

    public void turnLightOn() {
        throw new UnsupportedOperationException();
    }

    public void turnLightOff() {
        throw new UnsupportedOperationException();
    }

    public void dispose() {
        throw new UnsupportedOperationException();
    }
}
