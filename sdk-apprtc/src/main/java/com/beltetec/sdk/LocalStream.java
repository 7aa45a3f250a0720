/*
 * Builds and controls a local camera and microphone stream on top of the client's
 * PeerConnectionFactory. The constructors only record the requested settings and read the client's
 * camera count; init() then queues createTracks on the client's executor, which picks a camera,
 * filters and sorts the capture formats, builds the video and audio sources and tracks, and
 * reports accepted() to the observer. switchCamera, start, stop and release are queued on that
 * same executor, while takePicture and the light methods call the capturer directly on the
 * caller's thread. The fields capturing, videoTrack, audioTrack, mediaStream, observer and isLocal
 * are inherited from AbstractStream.
 */
package com.beltetec.sdk;

import android.graphics.Bitmap;
import android.util.Log;

import com.beltetec.sdk.webrtc.VideoCaptureAndroid2;

import java.util.List;
import java.util.Vector;

import org.webrtc.AudioSource;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.VideoSource;

public class LocalStream extends AbstractStream {

    /**
     * 接口
     */
    public interface StreamObserver {
        /**
         * Called with E10001 when the capturer reports a failed camera switch; the capturer's
         * error text is not passed on.
         */
        void error(Errors error);

        /**
         * Receives the capturer's report of whether the camera now in use faces the front.
         */
        void afterSwitch(boolean isFront);

        /**
         * Called at the end of createTracks, after any tracks are added, even when both video and
         * audio were off and the stream is empty.
         */
        void accepted();
    }

    public interface CaptureCallback {
        void onCapture(Bitmap bitmap);
    }

    // 视频 音频 track id
    private static final String VIDEO_TRACK_ID = "RTCatVideo";
    private static final String AUDIO_TRACK_ID = "RTCatAudio";

    // 视频采集参数 key
    private static final String MAX_FRAME_RATE_KEY = "maxFrameRate";
    private static final String MIN_FRAME_RATE_KEY = "minFrameRate";
    private static final String MAX_WIDTH_KEY = "maxWidth";
    private static final String MIN_WIDTH_KEY = "minWidth";
    private static final String MAX_HEIGHT_KEY = "maxHeight";
    private static final String MIN_HEIGHT_KEY = "minHeight";

    // 最大尺寸
    private static final int MAX_CAPTURE_WIDTH = 1280;
    /**
     * Any capturer format wider or taller than this is dropped, so 1920x1080 is removed while
     * 1280x720 stays.
     */
    private static final int MAX_CAPTURE_HEIGHT = 1280;

    // 最大采集帧率
    private static final int MAX_FRAME_RATE = 30;
    /**
     * Used by the two shorter constructors; createTracks clamps any positive rate to
     * MAX_FRAME_RATE, so a request of 60 becomes 30.
     */
    private static final int DEFAULT_FRAME_RATE = 15;

    // 默认设置流时是否带视频
    private static final boolean DEFAULT_VIDEO_ENABLED = true;
    // 默认设置流时是否带音频
    private static final boolean DEFAULT_AUDIO_ENABLED = true;
    // 默认使用前置摄像头
    private static final CameraFacing DEFAULT_FACING = CameraFacing.FRONT;

    private String cameraName;

    private boolean videoEnabled;
    private boolean audioEnabled;
    // 是否有多个摄像头
    private boolean hasMultipleCameras = false;

    // 用户期望的帧率
    private int frameRate;

    // 用户期望的分辨率
    private int width;
    private int height;

    private CameraFacing facing;

    /**
     * Created in createTracks only when video is enabled; it stays null before that task runs and
     * after release, and the direct-call methods depend on it.
     */
    private VideoCaptureAndroid2 videoCapturer;

    // 摄像头支持的分辨率和格式列表
    private Vector supportedFormats = new Vector() {
    };

    // 用户期望的分辨率标识(通过上面的supportedFormats来选择)
    private RTCat.VideoFormat videoFormat = null;

    /**
     * Filled by createTracks; startCapture and stopCapture act on it only when it is non-null.
     */
    private VideoSource videoSource;
    private AudioSource audioSource;

    /**
     * Set by init before tracks exist; release does nothing while it is false.
     */
    private boolean initialized;

    /**
     * 构造函数
     */

    LocalStream(RTCat client, boolean video, boolean audio, int frameRate, int width, int height, CameraFacing facing) {
        super(client, true, null);
        this.frameRate = frameRate;
        this.width = width;
        this.height = height;
        this.isLocal = true;
        this.videoEnabled = video;
        this.audioEnabled = audio;
        this.facing = facing;

        // The camera count is zero until the client's initGlobals task has run, so a stream built
        // before then has its video forced off.
        if (client.getCameraNum() < 1) {
            this.videoEnabled = false;
        } else if (client.getCameraNum() > 1) {
            hasMultipleCameras = true;
        }
    }


    /**
     * Width and height stay 0 here and are derived in createTracks from the format level once the
     * real format list is known.
     */
    LocalStream(RTCat client, boolean video, boolean audio, int frameRate, RTCat.VideoFormat format, CameraFacing facing) {
        super(client, true, null);

        this.videoEnabled = video;
        this.audioEnabled = audio;
        this.frameRate = frameRate;
        this.videoFormat = format;
        this.facing = facing;

        this.client = client;
        if (client.getCameraNum() < 1) {
            this.videoEnabled = false;
        } else if (client.getCameraNum() > 1) {
            hasMultipleCameras = true;
        }

    }

    /**
     * init 所有track 创建完毕 回调通知用户
     */
    public void init() {
        // createTracks reads client.getFactory(), which stays null until the client's initGlobals
        // task has set it, so init should come after the client's init callback.
        initialized = true;
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                createTracks();
            }
        });
    }

    /**
     * 初始化完毕回调  接口
     */
    public void addObserver(StreamObserver observer) {
        // Only one observer is kept; it must be set before the queued createTracks runs to receive
        // accepted().
        this.observer = observer;
    }


    /**
     * 构造函数 流默认有摄像头和麦克风 且设置的参数为默认参数
     */
    LocalStream(RTCat client) {
        // Defaults to the front camera, a frame rate of 15 and level Lv0, which after sorting is
        // the smallest remaining format.
        this(client, DEFAULT_VIDEO_ENABLED, DEFAULT_AUDIO_ENABLED, DEFAULT_FRAME_RATE, RTCat.VideoFormat.Lv0, DEFAULT_FACING);
    }

    /**
     * 构造函数 流默认参数选定,用户只确定是否带视频和音频
     */
    LocalStream(RTCat client, boolean video, boolean audio) {
        this(client, video, audio, DEFAULT_FRAME_RATE, RTCat.VideoFormat.Lv0, DEFAULT_FACING);
    }


    /**
     * 切换前后摄像头
     */
    public void switchCamera() {
        // Queued so it runs after createTracks; doSwitchCamera itself silently does nothing on
        // single-camera devices.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                doSwitchCamera();
            }
        });
    }

    /**
     * 重启 视频流采集
     */
    public void start() {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                startCapture();
            }
        });
    }

    /**
     * 停止视频流的采集
     */
    public void stop() {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                stopCapture();
            }
        });
    }


    /**
     * 获取视频分辨率列表
     */
    public List getSupportedFormats() {
        // Returns the live list, empty until createTracks has run and afterwards sorted by
        // ascending area with oversized and duplicate sizes removed.
        return supportedFormats;
    }

    /**
     * 截图
     */
    public void takePicture(final CaptureCallback callback) {
        // Before createTracks or after release the capturer is null and the callback is never
        // called.
        if (videoCapturer != null) {
            videoCapturer.screenShot(callback);
        }
    }


    /**
     * 释放slots
     */
    public void release() {

        if (!isLocal || !initialized) {
            return;
        }

        // Queued behind createTracks, so a release right after init() still finds the tracks.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Teardown order is capture stopped, capturer disposed, tracks disposed, then the
                // sources. The capturer feeds the video source, so it is stopped first.
                stopCapture();
                // A failure while disposing the capturer is only printed, so tracks and sources
                // are still freed.
                try {
                    if (videoCapturer != null) {
                        videoCapturer.dispose();
                        videoCapturer = null;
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

    /**
     * 释放本地流
     */
    public void dispose() {
        // Alias for release.
        release();
    }


    public boolean isInitialize() {
        return this.initialized;
    }

    /**
     * 恢复视频流采集
     */
    void startCapture() {
        // The capturing flag keeps a second start from calling restart again; audio disabled by
        // stopCapture is not re-enabled here.
        if (videoSource != null && !capturing) {
            videoSource.restart();
            capturing = true;
        }
    }

    /**
     * 切换摄像头
     */
    void doSwitchCamera() {
        // Requires a local stream, more than one camera and a created capturer; otherwise no
        // switch happens and the observer is not called.
        if (isLocal && hasMultipleCameras && videoCapturer != null) {
            videoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    if (observer != null) {
                        observer.afterSwitch(isFrontCamera);
                    }
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    if (observer != null) {
                        observer.error(Errors.E10001);
                    }
                }
            });
        }
    }

    /**
     * 暂停视频流采集
     */
    void stopCapture() {
        // Stopping also disables the audio track, then stops the video source only if it is
        // currently capturing.
        if (!isLocal) {
            return;
        }
        if (hasAudio()) {
            audioTrack.setEnabled(false);
        }

        if (videoSource != null && capturing) {
            videoSource.stop();
            capturing = false;
        }
    }

    /**
     * 私有方法 创建slots
     */
    private void createTracks() {
        // 创建MediaStream 本质上也是个 label
        mediaStream = client.getFactory().createLocalMediaStream("ARDAMS");

        // Video setup runs first so the chosen resolution can be turned into constraints before
        // the video source is made.
        if (videoEnabled) {
            // 选择摄像头
            chooseCameraDevice();

            // 创建 videoCapturer
            videoCapturer = new VideoCaptureAndroid2(cameraName);
            MediaConstraints videoConstraints = new MediaConstraints();


            // The field itself is overwritten with the clamped value; a rate of 0 or less adds no
            // frame rate constraints.
            if (this.frameRate > 0) {
                frameRate = Math.min(this.frameRate, MAX_FRAME_RATE);
                videoConstraints.optional.add(new MediaConstraints.KeyValuePair(MIN_FRAME_RATE_KEY, Integer.toString(frameRate)));
                videoConstraints.optional.add(new MediaConstraints.KeyValuePair(MAX_FRAME_RATE_KEY, Integer.toString(frameRate)));
            }

            //设置摄像头的相关属性
            List<CameraEnumerationAndroid.CaptureFormat> list = videoCapturer.getSupportedFormats();
            for (CameraEnumerationAndroid.CaptureFormat sourceFormat : list) {
                RTCat.RTCCaptureFormat format = new RTCat.RTCCaptureFormat(sourceFormat);
                supportedFormats.add(format);
            }

            // 对supportedFormat 进行处理
            removeOversizedFormats();
            // Oversized formats are removed first, then duplicates, then the rest are sorted, so
            // level n names the n-th smallest distinct size.
            removeDuplicateFormats();
            sortFormatsByArea();

            // Example: with four formats left, Lv1 picks index 1, the second smallest, while Lv6
            // is past the end and picks the largest, index 3.
            if (videoFormat != null) {
                if (videoFormat.getValue() < supportedFormats.size()) {
                    width = ((RTCat.RTCCaptureFormat) supportedFormats.get(videoFormat.getValue())).width;
                    height = ((RTCat.RTCCaptureFormat) supportedFormats.get(videoFormat.getValue())).height;
                } else {
                    width = ((RTCat.RTCCaptureFormat) supportedFormats.get(supportedFormats.size() - 1)).width;
                    height = ((RTCat.RTCCaptureFormat) supportedFormats.get(supportedFormats.size() - 1)).height;
                }
            }

            // Equal min and max values pin the size; with width or height still 0 no resolution
            // constraints are added.
            if (width > 0 && height > 0) {
                videoConstraints.optional.add(new MediaConstraints.KeyValuePair(MIN_WIDTH_KEY, Integer.toString(width)));
                videoConstraints.optional.add(new MediaConstraints.KeyValuePair(MAX_WIDTH_KEY, Integer.toString(width)));
                videoConstraints.optional.add(new MediaConstraints.KeyValuePair(MIN_HEIGHT_KEY, Integer.toString(height)));
                videoConstraints.optional.add(new MediaConstraints.KeyValuePair(MAX_HEIGHT_KEY, Integer.toString(height)));
            }

            // 创建VideoSource
            videoSource = client.getFactory().createVideoSource(videoCapturer, videoConstraints);

            // 创建VideoTrack
            videoTrack = client.getFactory().createVideoTrack(VIDEO_TRACK_ID, videoSource);
            videoTrack.setEnabled(true);
            // 添加VideoTrack
            mediaStream.addTrack(videoTrack);
        }

        // Audio uses empty constraints, so the source gets the factory's defaults.
        if (audioEnabled) {
            // 创建音频 Constrain
            MediaConstraints audioConstraints = new MediaConstraints();
            // 创建audioSource
            audioSource = client.getFactory().createAudioSource(audioConstraints);

            // 创建audioTrack
            audioTrack = client.getFactory().createAudioTrack(AUDIO_TRACK_ID, audioSource);
            // The audio track starts disabled, unlike the video track above, and nothing in this
            // class enables it.
            audioTrack.setEnabled(false);

            // 添加audioTrack
            mediaStream.addTrack(audioTrack);
        }

        // 回调通知
        if (observer != null) {
            observer.accepted();
        }
    }

    /**
     * 选择设备 前置/后置 摄像头
     */
    private void chooseCameraDevice() {
        // Facing is only consulted with several cameras; one camera or a null facing falls back to
        // device 0.
        if (hasMultipleCameras) {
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
    }


    /**
     * 摄像头选项
     */
    public enum CameraFacing {

        /**
         * The id and display name are fixed per value; toString returns the name.
         */
        FRONT(0, "FRONT"),
        BACK(1, "BACK");

        private int id;
        private String name;

        private CameraFacing(final int id, final String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * empty method
     */
    private void emptyHook() {
        return;
    }

    // 去除宽高相同(或宽高互换后相同)的重复分辨率
    private void removeDuplicateFormats() {
        // A pair counts as duplicate when sizes match directly or swapped, so 640x480 and 480x640
        // collapse to the earlier entry; after each removal the scan restarts from the beginning
        // by recursion.
        client.getLog().l(Log.DEBUG, "repeat");
        for (int i = 0; i < this.supportedFormats.size(); i++) {
            for (int j = i + 1; j < this.supportedFormats.size(); j++) {
                if ((((RTCat.RTCCaptureFormat) this.supportedFormats.get(i)).width == ((RTCat.RTCCaptureFormat) this.supportedFormats.get(j)).width && ((RTCat.RTCCaptureFormat) this.supportedFormats.get(i)).height == ((RTCat.RTCCaptureFormat) this.supportedFormats.get(j)).height) || (((RTCat.RTCCaptureFormat) this.supportedFormats.get(i)).width == ((RTCat.RTCCaptureFormat) this.supportedFormats.get(j)).height && ((RTCat.RTCCaptureFormat) this.supportedFormats.get(i)).height == ((RTCat.RTCCaptureFormat) this.supportedFormats.get(j)).width)) {
                    this.supportedFormats.remove(j);
                    removeDuplicateFormats();
                }
            }
        }
    }

    private void removeOversizedFormats() {
        // Removing at i shifts later entries down, so the method recurses to rescan from the start
        // rather than continue with a stale index.
        for (int i = 0; i < this.supportedFormats.size(); i++) {
            if (((RTCat.RTCCaptureFormat) this.supportedFormats.get(i)).width > MAX_CAPTURE_WIDTH || ((RTCat.RTCCaptureFormat) this.supportedFormats.get(i)).height > MAX_CAPTURE_HEIGHT) {
                this.supportedFormats.remove(i);
                removeOversizedFormats();
            }
        }
    }

    private void sortFormatsByArea() {
        // Exchange sort on width times height; [1280x720, 320x240, 640x480] becomes [320x240,
        // 640x480, 1280x720].
        for (int i = 0; i < this.supportedFormats.size(); i++) {
            for (int j = i + 1; j < this.supportedFormats.size(); j++) {
                if (((RTCat.RTCCaptureFormat) this.supportedFormats.get(i)).width * ((RTCat.RTCCaptureFormat) this.supportedFormats.get(i)).height > ((RTCat.RTCCaptureFormat) this.supportedFormats.get(j)).width * ((RTCat.RTCCaptureFormat) this.supportedFormats.get(j)).height) {
                    RTCat.RTCCaptureFormat temp = (RTCat.RTCCaptureFormat) this.supportedFormats.get(i);
                    this.supportedFormats.set(i, this.supportedFormats.get(j));
                    this.supportedFormats.set(j, temp);
                }
            }
        }
    }

    /**
     * 开灯
     */
    public void turnLightOn() {
        // Called directly, so createTracks must already have built the capturer with video
        // enabled.
        videoCapturer.turnLightOn();
    }

    /**
     * 关灯
     */
    public void turnLightOff() {
        // Same precondition as turnLightOn.
        videoCapturer.turnLightOff();
    }

}
