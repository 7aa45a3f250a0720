package com.beltetec.sdk.webrtc;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.beltetec.sdk.LocalStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;

/**
 * Captures NV21 preview frames from one android.hardware.Camera and hands them to the observer
 * given to startCapture. The camera is open only while capturing.
 */
public class VideoCaptureAndroid2 implements CameraVideoCapturer {
    private int cameraId = -1;
    private volatile Camera camera;
    private SurfaceTexture previewTexture;
    private CapturerObserver frameObserver;
    private int requestedWidth;
    private int requestedHeight;
    private int requestedFramerate;
    private int frameWidth;
    private int frameHeight;
    private volatile byte[] lastFrame;

    /**
     * @param cameraName a name as CameraEnumerationAndroid.getDeviceName gives it
     */
    public VideoCaptureAndroid2(String cameraName) {
        for (int i = 0; i < CameraEnumerationAndroid.getDeviceCount(); i++) {
            // The loop doesn't stop at the first match, so when names repeat, the last matching
            // index is used.
            if (CameraEnumerationAndroid.getDeviceName(i).equals(cameraName)) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            throw new IllegalArgumentException("No camera named " + cameraName);
        }
    }

    /**
     * One format per preview size, each with the camera's fastest fps range (Android lists the
     * ranges sorted by their maximum) in frames per second. Opens the camera briefly when it is
     * not capturing.
     */
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats() {
        boolean openHere = camera == null;
        Camera target = openHere ? Camera.open(cameraId) : camera;
        try {
            Camera.Parameters parameters = target.getParameters();
            List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
            // The Camera API gives fps in thousandths. [15000, 30000] becomes 15–30, and integer
            // division turns 29970 into 29.
            int[] range = ranges.get(ranges.size() - 1);
            List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                formats.add(new CameraEnumerationAndroid.CaptureFormat(size.width, size.height,
                        range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] / 1000,
                        range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000));
            }
            return formats;
        } finally {
            if (openHere) {
                target.release();
            }
        }
    }

    /**
     * Opens the camera (restarting it when already capturing) with the preview size and fps range
     * closest to the request, and starts the preview.
     */
    @Override
    public void startCapture(int width, int height, int framerate, final CapturerObserver frameObserver) {
        // Releases any held camera first, because opening a camera that is still held fails.
        stopCapture();
        this.requestedWidth = width;
        this.requestedHeight = height;
        this.requestedFramerate = framerate;
        this.frameObserver = frameObserver;
        // Cleared so screenShot never reads an old frame with the new frame size.
        lastFrame = null;

        Camera opened = Camera.open(cameraId);
        Camera.Parameters parameters = opened.getParameters();
        Camera.Size size = closestSize(parameters.getSupportedPreviewSizes(), width, height);
        // The request is scaled to camera units, so 30 fps becomes 30000.
        int[] range = closestFpsRange(parameters.getSupportedPreviewFpsRange(), framerate * 1000);
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFpsRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        parameters.setPreviewFormat(ImageFormat.NV21);
        opened.setParameters(parameters);
        // The frame size is the chosen preview size, which may differ from the requested one.
        frameWidth = size.width;
        frameHeight = size.height;

        // The camera starts a preview only with a target; this texture is never drawn.
        previewTexture = new SurfaceTexture(0);
        try {
            opened.setPreviewTexture(previewTexture);
        } catch (IOException e) {
            // The camera field stays null on failure, so stopCapture remains a no-op.
            opened.release();
            previewTexture.release();
            previewTexture = null;
            throw new RuntimeException("Camera " + cameraId + " refused its preview target", e);
        }
        opened.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera source) {
                lastFrame = data;
                frameObserver.onFrameCaptured(data, frameWidth, frameHeight);
            }
        });
        opened.startPreview();
        // Published only after the preview starts, so stopCapture and setFlashMode never see a
        // half-started camera.
        camera = opened;
    }

    /**
     * Stops the preview and releases the camera; does nothing when not capturing.
     */
    @Override
    public void stopCapture() {
        Camera opened = camera;
        if (opened == null) {
            return;
        }
        // Cleared before release, so readers of camera return early instead of using a released
        // camera.
        camera = null;
        opened.setPreviewCallback(null);
        opened.stopPreview();
        opened.release();
        previewTexture.release();
        previewTexture = null;
    }

    /**
     * Moves to the first camera facing the other way, capturing there at the same request when
     * capturing here.
     */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int facing = info.facing;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing != facing) {
                // Read before stopCapture clears the field.
                boolean capturing = camera != null;
                stopCapture();
                cameraId = i;
                if (capturing) {
                    startCapture(requestedWidth, requestedHeight, requestedFramerate, frameObserver);
                }
                switchEventsHandler.onCameraSwitchDone(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                return;
            }
        }
        switchEventsHandler.onCameraSwitchError("No camera facing the other way");
    }

    /**
     * Gives the callback a Bitmap of the last preview frame, or null before the first frame. The
     * NV21 frame is converted to ARGB pixel by pixel (BT.601).
     */
    public void screenShot(LocalStream.CaptureCallback callback) {
        byte[] frame = lastFrame;
        if (frame == null) {
            callback.onCapture(null);
            return;
        }
        // NV21 holds width*height luma bytes, then interleaved V,U pairs. At 640x480, the pixel
        // (3,5) takes luma 5*640+3 and chroma 307200+2*640+2.
        int[] argb = new int[frameWidth * frameHeight];
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameWidth; x++) {
                int luma = frame[y * frameWidth + x] & 0xff;
                // Each 2x2 block shares one V,U pair, stored after the luma plane.
                int chroma = frameWidth * frameHeight + (y / 2) * frameWidth + (x & ~1);
                int v = (frame[chroma] & 0xff) - 128;
                int u = (frame[chroma + 1] & 0xff) - 128;
                // Shifts bind tighter than |, so each clamped channel lands in its own byte.
                // Clamping is needed because luma 255 with v 127 gives about 433.
                argb[y * frameWidth + x] = 0xff000000 | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8 | clamp(luma + 1.772f * u);
            }
        }
        callback.onCapture(Bitmap.createBitmap(argb, frameWidth, frameHeight, Bitmap.Config.ARGB_8888));
    }

    public void turnLightOn() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void turnLightOff() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * Stops capturing and drops the observer and the last frame.
     */
    public void dispose() {
        stopCapture();
        frameObserver = null;
        lastFrame = null;
    }

    /**
     * Sets the mode on the open camera when the camera supports it; otherwise does nothing.
     */
    private void setFlashMode(String mode) {
        Camera opened = camera;
        if (opened == null) {
            return;
        }
        Camera.Parameters parameters = opened.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        // getSupportedFlashModes returns null on a camera without a flash.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            opened.setParameters(parameters);
        }
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static Camera.Size closestSize(List<Camera.Size> sizes, int width, int height) {
        // Requires a non-empty list. Ties keep the earlier size. For a 1280x720 request, 1280x960
        // scores 240 and 960x720 scores 320.
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * The range whose maximum is nearest the rate, counting also how far its minimum lies above
     * the rate; rates are in thousandths of a frame per second.
     */
    private static int[] closestFpsRange(List<int[]> ranges, int rate) {
        int[] best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            // At rate 15000, [15000,30000] scores 15000, while [30000,30000] scores
            // 15000+15000=30000. Ties keep the earlier range.
            int distance = Math.abs(range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - rate)
                    + Math.max(0, range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] - rate);
            if (distance < bestDistance) {
                best = range;
                bestDistance = distance;
            }
        }
        // Returns null only when the list is empty.
        return best;
    }
}
