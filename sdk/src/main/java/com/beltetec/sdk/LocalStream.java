/*
 * Manages the device's own camera and microphone stream on top of AbstractStream. The constructors
 * only store settings and check the camera count. init() sets initialized and queues createTracks
 * on the RTCat executor; that method picks a camera, filters and sorts its capture formats, turns
 * frame rate and size into mandatory constraints, builds the video and audio sources and tracks
 * into a media stream, and then calls observer.accepted(). start, stop, switchCamera and release
 * queue their work on the same executor, while takePicture and the light methods call the capturer
 * directly on the caller's thread.
 */
package com.beltetec.sdk;

import android.graphics.Bitmap;
import android.util.Log;

import com.beltetec.sdk.RTCat.RTCCaptureFormat;
import com.beltetec.sdk.webrtc.VideoCaptureAndroid2;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.webrtc.AudioSource;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.VideoSource;

public class LocalStream extends AbstractStream {

    private static final String VIDEO_TRACK_LABEL = "RTCatVideo";
    private static final String AUDIO_TRACK_LABEL = "RTCatAudio";
    private static final String MAX_FRAME_RATE_KEY = "maxFrameRate";
    private static final String MIN_FRAME_RATE_KEY = "minFrameRate";
    private static final String MAX_WIDTH_KEY = "maxWidth";
    private static final String MIN_WIDTH_KEY = "minWidth";
    private static final String MAX_HEIGHT_KEY = "maxHeight";
    private static final String MIN_HEIGHT_KEY = "minHeight";

    /* any stream will not larger than those param */
    private static final int MAX_WIDTH = 1280;
    /**
     * Together with MAX_WIDTH this caps the formats kept by removeLargeFormats: 1920x1080 is
     * dropped, 1280x720 is kept.
     */
    private static final int MAX_HEIGHT = 1280;
    /**
     * createTracks clamps the requested rate to this, so a request for 60 becomes 30.
     */
    private static final int MAX_FRAME_RATE = 30;
    private static final int DEFAULT_FRAME_RATE = 15;
    private static final boolean DEFAULT_VIDEO_ENABLED = true;
    private static final boolean DEFAULT_AUDIO_ENABLED = true;
    private static final CameraFacing DEFAULT_FACING = CameraFacing.FRONT;

    private String cameraName;

    private boolean videoEnabled;
    private boolean audioEnabled;
    /**
     * Set only in the constructors, from a camera count above one; it gates both the facing choice
     * in createTracks and switchCameraInternal.
     */
    private boolean multipleCameras = false;
    private int frameRate;
    private int width;
    private int height;
    private CameraFacing facing;
    private VideoCaptureAndroid2 capturer;
    /**
     * Filled by createTracks with RTCCaptureFormat entries, then filtered and sorted by ascending
     * area. getSupportedFormats hands out this same object, so it stays empty until createTracks
     * has run.
     */
    private Vector supportedFormats = new Vector() {
    };
    /**
     * When set, its value indexes the sorted supportedFormats list, and createTracks overwrites
     * width and height with the entry it selects.
     */
    private RTCat.VideoFormat videoFormat = null; // is set only when created with a video format

    private VideoSource videoSource;
    private AudioSource audioSource;

    //whether the stream has been initialized or not
    private boolean initialized;

    /**
     * a callback for the events of the local stream
     *
     */
    public static interface StreamObserver {
        /**
         * Receives the success flag that the capturer reports when a camera switch completes.
         */
        void afterSwitch(boolean result);

        /**
         * Called with E10001 when the capturer reports a failed camera switch.
         */
        void error(Errors e);

        /**
         * Fired at the end of createTracks, and only if an observer was registered before that
         * method ran.
         */
        void accepted();
    }

    /**
     * a callback to get the taken photo
     *
     */
    public static interface CaptureCallback {
        void onCapture(Bitmap photo);
    }

    /**
     * getId gives 0 for FRONT and 1 for BACK, and toString gives the label.
     */
    public static enum CameraFacing {
        FRONT(0, "FRONT"),
        BACK(1, "BACK");
        private int code;
        private String label;

        private CameraFacing(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public String toString() {
            return label;
        }

        public int getId() {
            return code;
        }
    }


    /**
     * Uses an explicit width and height and leaves videoFormat null, so createTracks passes those
     * sizes straight into the constraints. With no camera, video is forced off; with more than
     * one, switching is allowed.
     */
    LocalStream(RTCat rtcat, boolean videoEnabled, boolean audioEnabled, int frameRate, int width, int height,
                CameraFacing facing) {
        super(rtcat, true, null);
        this.frameRate = frameRate;
        this.width = width;
        this.height = height;
        this.local = true;
        this.videoEnabled = videoEnabled;
        this.audioEnabled = audioEnabled;
        this.facing = facing;
        if (rtcat.getCameraNum() < 1) {
            this.videoEnabled = false;
        } else if (rtcat.getCameraNum() > 1) {
            multipleCameras = true;
        }
    }

    /**
     * Leaves width and height at 0; createTracks fills them from the chosen format once the
     * camera's formats are known.
     */
    LocalStream(RTCat rtcat, boolean videoEnabled, boolean audioEnabled, int frameRate, RTCat.VideoFormat format,
                CameraFacing facing) {
        super(rtcat, true, null);
        this.videoEnabled = videoEnabled;
        this.audioEnabled = audioEnabled;
        this.frameRate = frameRate;
        this.videoFormat = format;
        this.facing = facing;
        this.rtcat = rtcat;
        if (rtcat.getCameraNum() < 1) {
            this.videoEnabled = false;
        } else if (rtcat.getCameraNum() > 1) {
            multipleCameras = true;
        }
    }

    /**
     * create a new local media stream
     */
    public void init() {
        // Set before the async work runs; release() queues its work behind it.
        initialized = true;
        // The tracks exist only after this task has run on the executor, not when init returns.
        rtcat.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                createTracks();
            }
        });
    }

    /**
     * Holds one observer and replaces any earlier one; it must be set before createTracks runs in
     * order to receive accepted().
     */
    public void addObserver(StreamObserver observer) {
        this.observer = observer;
    }


    LocalStream(RTCat rtcat) {
        // Defaults are video and audio on, 15 fps, format Lv0 and the front camera.
        this(rtcat, DEFAULT_VIDEO_ENABLED, DEFAULT_AUDIO_ENABLED);
    }

    LocalStream(RTCat rtcat, boolean videoEnabled, boolean audioEnabled) {
        this(rtcat, videoEnabled, audioEnabled, DEFAULT_FRAME_RATE, RTCat.VideoFormat.Lv0, DEFAULT_FACING);
    }

    /**
     * switch the camera to use, if there is multiple cameras
     */
    public void switchCamera() {
        // Does nothing unless there are several cameras and createTracks has already created the
        // capturer.
        rtcat.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                switchCameraInternal();
            }
        });
    }

    /**
     * start local stream to capture from the device
     */
    public void start() {
        rtcat.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // restartSource acts only when a video source exists and playing is false, so
                // repeated start calls do not restart it again.
                restartSource();
            }
        });
    }

    /**
     * stop local stream from capturing from the device
     */
    public void stop() {
        rtcat.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                stopCapture();
            }
        });
    }

    /**
     * get the list of the supported formats
     *
     * @return a list of the supported formats
     */
    public List getSupportedFormats() {
        // Returns the live list rather than a copy.
        return supportedFormats;
    }

    /**
     * take a photo of the video captured
     *
     * @param callback the CaptureCallback called with the taken photo
     */
    public void takePicture(CaptureCallback callback) {
        // Runs on the caller's thread; it is a silent no-op before createTracks has made a
        // capturer or when video is disabled.
        if (capturer != null) {
            capturer.screenShot(callback);
        }
    }

    /**
     * release all the data of this stream, call this when you want to stop this stream forever
     */
    public void release() {
        // Queued behind createTracks, so a release right after init() still finds the tracks.
        if (local && initialized == true) {
            // Capture is stopped first, and the capturer is then disposed inside a try, so an
            // exception there still lets the tracks and sources be freed. Each reference is nulled
            // so that a second release skips what is already gone.
            rtcat.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    stopCapture();
                    try {
                        if (capturer != null) {
                            capturer.dispose();
                            capturer = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (videoTrack != null) {
                        videoTrack.dispose();
                        videoTrack = null;
                    }
                    if (audioTrack != null) {
                        audioTrack.dispose();
                        audioTrack = null;
                    }
                    if (videoSource != null) {
                        videoSource.stop();
                        videoSource = null;
                    }
                    if (audioSource != null) {
                        audioSource.dispose();
                        audioSource = null;
                    }
                }
            });
        }
    }

    public void dispose() {
        // Plain alias of release().
        release();
    }

    public boolean isInitialize() {
        // Becomes true as soon as init() is called, before the tracks exist.
        return initialized;
    }

    /**
     * playing is the same flag that AbstractStream.renderTo sets, so after a render has started
     * this does not restart the source until stopCapture clears the flag.
     */
    void restartSource() {
        if (videoSource != null && playing == false) {
            videoSource.restart();
            playing = true;
        }

    }

    /**
     * Silently ignores the request when the stream is not local, there is only one camera, or no
     * capturer has been created yet.
     */
    void switchCameraInternal() {
        if (local) {
            if (multipleCameras) {
                if (capturer != null) {
                    capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                        @Override
                        public void onCameraSwitchDone(boolean b) {
                            if (observer != null) {
                                observer.afterSwitch(b);
                            }
                        }

                        @Override
                        public void onCameraSwitchError(String s) {
                            if (observer != null) {
                                observer.error(Errors.E10001);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Disables the audio track in every case, but stops the video source only while playing is
     * true and then clears the flag, which lets a later start restart it.
     */
    void stopCapture() {
        if (local) {
            if (hasAudio()) {
                audioTrack.setEnabled(false);
            }
            if (videoSource != null) {
                if (playing == true) {
                    videoSource.stop();
                    playing = false;
                }
            }
        }
    }

    private void createTracks() {
        // Makes a new media stream on every call, replacing any earlier one.
        mediaStream = rtcat.getPeerConnectionFactory().createLocalMediaStream("ARDAMS");
        if (videoEnabled) {
            // Facing is honoured only when there are several cameras; with one camera, device 0 is
            // used whatever was asked.
            if (multipleCameras) {
                if (facing == CameraFacing.FRONT) {
                    cameraName = CameraEnumerationAndroid.getNameOfFrontFacingDevice();
                } else if (facing == CameraFacing.BACK) {
                    cameraName = CameraEnumerationAndroid.getNameOfBackFacingDevice();
                } else {
                    cameraName = CameraEnumerationAndroid.getDeviceName(0);
                }
            } else {
                cameraName = CameraEnumerationAndroid.getDeviceName(0);
            }
            capturer = new VideoCaptureAndroid2(cameraName);
            MediaConstraints constraints = new MediaConstraints();
            // Setting the minimum and maximum to the same value pins the rate, so 15 produces min
            // 15 and max 15. A rate of 0 or less adds no frame-rate constraint.
            if (this.frameRate > 0) {
                this.frameRate = Math.min(this.frameRate, MAX_FRAME_RATE);
                constraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_FRAME_RATE_KEY, Integer.toString(this.frameRate)));
                constraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_FRAME_RATE_KEY, Integer.toString(this.frameRate)));
            }

            List formatList = capturer.getSupportedFormats();
            Iterator iterator = formatList.iterator();
            while (iterator.hasNext()) {
                CameraEnumerationAndroid.CaptureFormat captureFormat = (CameraEnumerationAndroid.CaptureFormat) iterator.next();
                supportedFormats.add(new RTCCaptureFormat(captureFormat));
            }
            // Order matters: oversized and duplicate sizes are removed before sorting, so the
            // format index counts only the kept sizes from smallest to largest, and index 0 is the
            // smallest area.
            removeLargeFormats();
            removeDuplicateFormats();
            sortFormatsByArea();
            if (videoFormat != null) {
                // An index past the end falls back to the largest remaining format; for example,
                // index 5 with three formats uses entry 2.
                if (videoFormat.getValue() < supportedFormats.size()) {
                    width = ((RTCCaptureFormat) supportedFormats.get(videoFormat.getValue())).width;
                    height = ((RTCCaptureFormat) supportedFormats.get(videoFormat.getValue())).height;
                } else {
                    width = ((RTCCaptureFormat) supportedFormats.get(supportedFormats.size() - 1)).width;
                    height = ((RTCCaptureFormat) supportedFormats.get(supportedFormats.size() - 1)).height;
                }
            }

            // Width and height each get equal minimum and maximum values to ask for an exact size;
            // if either is 0, no size constraint is added.
            if (width > 0 && height > 0) {
                constraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_WIDTH_KEY, Integer.toString(width)));
                constraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_WIDTH_KEY, Integer.toString(width)));
                constraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_HEIGHT_KEY, Integer.toString(height)));
                constraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_HEIGHT_KEY, Integer.toString(height)));
            }
            this.videoSource = rtcat.getPeerConnectionFactory().createVideoSource(capturer, constraints);
            this.videoTrack = rtcat.getPeerConnectionFactory().createVideoTrack(VIDEO_TRACK_LABEL, this.videoSource);
            // Video is enabled at once, but the audio track below starts disabled until play() or
            // renderTo calls startAudio.
            videoTrack.setEnabled(true);
            mediaStream.addTrack(videoTrack);
        }
        if (audioEnabled) {
            MediaConstraints constraints = new MediaConstraints();
            audioSource = rtcat.getPeerConnectionFactory().createAudioSource(constraints);
            audioTrack = rtcat.getPeerConnectionFactory().createAudioTrack(AUDIO_TRACK_LABEL, audioSource);
            audioTrack.setEnabled(false);
            mediaStream.addTrack(audioTrack);
        }
        if (observer != null) {
            observer.accepted();
        }
    }

    /**
     * Sizes that match, or match with width and height swapped (640x480 against 480x640), count as
     * duplicates, and the earlier entry is kept. After each removal the whole scan restarts by
     * recursion, and every call logs a debug line.
     */
    private void removeDuplicateFormats() {
        rtcat.getLog().l(Log.DEBUG, "repeat");
        for (int x = 0; x < supportedFormats.size(); x++) {
            for (int y = x + 1; y < supportedFormats.size(); y++) {
                if (((RTCCaptureFormat) supportedFormats.get(x)).width == ((RTCCaptureFormat) supportedFormats.get(y)).width
                        && ((RTCCaptureFormat) supportedFormats.get(x)).height == ((RTCCaptureFormat) supportedFormats.get(y)).height) {
                    supportedFormats.remove(y);
                    removeDuplicateFormats();
                } else if (((RTCCaptureFormat) supportedFormats.get(x)).width == ((RTCCaptureFormat) supportedFormats.get(y)).height
                        && ((RTCCaptureFormat) supportedFormats.get(x)).height == ((RTCCaptureFormat) supportedFormats.get(y)).width) {
                    supportedFormats.remove(y);
                    removeDuplicateFormats();
                }
            }
        }
    }

    /**
     * Drops any format whose width or height is above 1280, then restarts the scan by recursion so
     * that no index shifted by the removal is skipped.
     */
    private void removeLargeFormats() {
        for (int x = 0; x < supportedFormats.size(); x++) {
            if (((RTCCaptureFormat) supportedFormats.get(x)).width > MAX_WIDTH
                    || ((RTCCaptureFormat) supportedFormats.get(x)).height > MAX_HEIGHT) {
                supportedFormats.remove(x);
                removeLargeFormats();
            }
        }
    }

    /**
     * An exchange sort into ascending width times height: 640x480 (307200) ends up before 1280x720
     * (921600).
     */
    private void sortFormatsByArea() {
        for (int i = 0; i < supportedFormats.size(); i++) {
            for (int j = i + 1; j < supportedFormats.size(); j++) {
                if (((RTCCaptureFormat) supportedFormats.get(i)).width * ((RTCCaptureFormat) supportedFormats.get(i)).height
                        > ((RTCCaptureFormat) supportedFormats.get(j)).width * ((RTCCaptureFormat) supportedFormats.get(j)).height) {
                    RTCCaptureFormat temp = (RTCCaptureFormat) supportedFormats.get(i);
                    supportedFormats.set(i, supportedFormats.get(j));
                    supportedFormats.set(j, temp);
                }
            }
        }
    }

    /**
     * Calls the capturer directly on the caller's thread, so it needs createTracks to have built
     * the capturer first.
     */
    public void turnLightOn() {
        capturer.turnLightOn();
    }

    public void turnLightOff() {
        capturer.turnLightOff();
    }

}
