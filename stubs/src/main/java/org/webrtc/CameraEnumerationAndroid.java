// Stand-in for the native WebRTC engine's camera enumeration (stubs/, not the real library):
// counts and names the cameras of android.hardware.Camera.
package org.webrtc;

import android.hardware.Camera;

public class CameraEnumerationAndroid {

    public static class CaptureFormat {
        public final int width;
        public final int height;
        public final FramerateRange framerate;

        public static class FramerateRange {
            public int min;
            public int max;

            public FramerateRange(int min, int max) {
                this.min = min;
                this.max = max;
            }
        }

        public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
            this.width = width;
            this.height = height;
            this.framerate = new FramerateRange(minFramerate, maxFramerate);
        }

        @Override
        public String toString() {
            return width + "x" + height + "@[" + framerate.min + ":" + framerate.max + "]";
        }
    }

    public static int getDeviceCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Names a camera as "Camera 1, Facing back, Orientation 90"; null for an index with no camera.
     */
    public static String getDeviceName(int index) {
        if (index < 0 || index >= getDeviceCount()) {
            return null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    public static String getNameOfFrontFacingDevice() {
        return getNameOfDevice(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static String getNameOfBackFacingDevice() {
        return getNameOfDevice(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static String getNameOfDevice(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < getDeviceCount(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return getDeviceName(i);
            }
        }
        return null;
    }
}
