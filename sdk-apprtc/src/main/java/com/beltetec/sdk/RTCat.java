/*
 * Holds the shared media state that LocalStream and Session use: a PeerConnectionFactory, an EGL
 * context shared with video players, an audio manager and one LooperExecutor for media work. The
 * constructor sets up audio, starts the executor and picks a codec, but the factory and camera
 * count only exist after init() has queued initGlobals and that task has reported through
 * RTCatObserver.init(). Streams and sessions are created from this object and later reach the
 * factory and executor through package-private getters, and createSession returns null until the
 * factory is ready. It also answers hardware capability queries and rewrites SDP so a chosen
 * codec's payload type comes first.
 */
package com.beltetec.sdk;

import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import com.beltetec.sdk.apprtc.AppRTCAudioManager;
import com.beltetec.sdk.apprtc.AppRTCAudioManager2;
import com.beltetec.sdk.tools.L;
import com.beltetec.sdk.tools.LooperExecutor;
import com.beltetec.sdk.view.VideoPlayer;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.EglBase;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.PeerConnectionFactory;

public class RTCat {

    private static final String TAG = "RTCat";
    // 音视频上下文对象
    private PeerConnectionFactory factory;

    // Log
    protected L log;

    // 视频编码硬件加速器
    private EglBase eglBase = EglBase.create();

    // 线程
    private final LooperExecutor executor;

    // 音频管理模块
    private AppRTCAudioManager2 audioManager;

    public Camera1Enumerator camera1Enumerator = new Camera1Enumerator();

    // 摄像头个数
    private int cameraNum = 0;

    // 编码参数
    private CodecSupported codec;

    // 初始化标识
    private boolean factoryReady;

    // 是否开启服务端的log
    private boolean serverLogEnabled;

    // 是否在初始化的时候加载音/视频
    private boolean initializeAudio;
    /**
     * Passed to PeerConnectionFactory.initializeAndroidGlobals together with the audio and
     * hardware acceleration flags.
     */
    private boolean initializeVideo;
    private boolean videoHwAcceleration;
    private Context context;

    // 事件回调
    private RTCatObserver observer;


    // helper class：采集格式
    public static class RTCCaptureFormat extends CameraEnumerationAndroid.CaptureFormat {

        public RTCCaptureFormat(int width, int height,
                                int minFramerate, int maxFramerate) {
            super(width, height, minFramerate, maxFramerate);
        }

        /**
         * Copies width, height and the frame rate range from a library format so LocalStream can
         * keep and sort its own list.
         */
        public RTCCaptureFormat(CameraEnumerationAndroid.CaptureFormat sourceFormat) {
            super(sourceFormat.width, sourceFormat.height, sourceFormat.framerate.min, sourceFormat.framerate.max);
        }
    }

    /**
     * 回调
     */
    public interface RTCatObserver {
        /**
         * Called on the executor thread once initGlobals finishes, whether or not the factory came
         * up.
         */
        void init();

        /**
         * Called from the audio manager when a device becomes available.
         */
        void onAudioDeviceConnected(AppRTCAudioManager.AudioDevice device);

        void onAudioDeviceDisconnected(AppRTCAudioManager.AudioDevice device);
    }

    public RTCat(Context appContext) {
        // Defaults: audio and video initialized, hardware acceleration on, echo cancellation off,
        // earpiece output, VP8 and debug logging.
        this(appContext, true, true, true, false, AppRTCAudioManager.AudioDevice.EARPIECE, CodecSupported.VP8, Log.DEBUG);
    }

    public RTCat(Context appContext,
                 boolean initAudio,
                 boolean initVideo,
                 boolean enableHwAcceleration,
                 boolean enableEc,
                 AppRTCAudioManager.AudioDevice audioOutput,
                 CodecSupported codecs,
                 int logLevel) {
        factory = null;
        audioManager = null;
        cameraNum = 0;

        log = new L(logLevel);


        // 设置默认音频设备
        audioManager = new AppRTCAudioManager2(appContext, enableEc, new Runnable() {
            @Override
            public void run() {
                //Do nothing
            }
        });

        this.context = appContext;
        // The output device is chosen before audioManager.init runs in init().
        audioManager.setAudioDevice(audioOutput);

        // 创建并启动线程
        executor = new LooperExecutor();
        // Started here so tasks queued by init(), streams and release have a thread to run on.
        executor.requestStart();

        // 选择编码
        this.codec = chooseCodec(codecs);

        // 默认开启服务存储log
        this.serverLogEnabled = true;


        // 是否加载音频视频 取决用户初始化时的配置
        this.initializeAudio = initAudio;
        this.initializeVideo = initVideo;
        this.videoHwAcceleration = enableHwAcceleration;
    }


    /**
     * 初始化
     */
    public void init() {
        // Returns immediately; the factory exists only after the queued task has run.
        initGlobals(context, initializeAudio, initializeVideo, videoHwAcceleration);

        // The callbacks use observer without a null check, so addObserver must be called before
        // init.
        audioManager.addObserver(new AppRTCAudioManager.AudioDeviceObserver() {
            @Override
            public void onAudioDeviceChange(boolean available, AppRTCAudioManager.AudioDevice device) {
                if (available) {
                    observer.onAudioDeviceConnected(device);
                    return;
                }

                observer.onAudioDeviceDisconnected(device);
            }
        });
        audioManager.init();
    }

    public void addObserver(RTCatObserver observer) {
        this.observer = observer;
    }

    /**
     * 初始化音视频上下文
     */
    private void initGlobals(final Context context, final boolean initAudio, final boolean initVideo, final boolean videoHwAcceleration) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // When this returns false the factory stays null and the camera count stays 0, yet
                // observer.init is still called.
                factoryReady = PeerConnectionFactory.initializeAndroidGlobals(context, initAudio, initVideo, videoHwAcceleration);

                if (factoryReady) {
                    // Streams read this count in their constructors, so streams created after this
                    // point see the real number of cameras.
                    cameraNum = CameraEnumerationAndroid.getDeviceCount();
                    factory = new PeerConnectionFactory(null);
                    // The same EGL context serves encoding and decoding and is also handed to
                    // players in initVideoPlayer.
                    factory.setVideoHwAccelerationOptions(eglBase.getEglBaseContext(), eglBase.getEglBaseContext());
                }
                observer.init();

            }
        });

    }

    public void initVideoPlayer(VideoPlayer player) {
        if (player != null) {
            // Must run before release, which nulls eglBase on the executor.
            player.init(eglBase.getEglBaseContext(), null);
        }
    }

    /**
     * 释放音视频上下文对象 资源
     */
    public void release() {
        // The factory and EGL are released on the executor, so this runs after tasks already
        // queued, init() among them. Audio teardown happens immediately on the calling thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (factory != null) {
                    factory.dispose();
                    factory = null;
                }
                if (eglBase != null) {
                    eglBase.release();
                    eglBase = null;
                }
            }
        });

        // Audio is closed at once on the caller's thread, so setAudioDevice must not be called
        // after release, while the other audio methods check for null.
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }
    }

    /**
     * 创建本地流
     */
    public LocalStream createStream() {
        // The stream reads getCameraNum now, so create streams after the init callback.
        return new LocalStream(this);
    }

    /**
     * 创建本地流, 用户可以选择本地流是否带 音频/视频
     */
    public LocalStream createStream(boolean video, boolean audio) {
        return new LocalStream(this, video, audio);
    }

    /**
     * 创建本地流, 用户可以配置 视频分辨率 采集帧率 和 前置/后置摄像头
     */
    public LocalStream createStream(boolean video, boolean audio, int fps, int width, int height, LocalStream.CameraFacing facing) {
        return new LocalStream(this, video, audio, fps, width, height, facing);
    }

    /**
     * 创建本地流, 用户可以选择只有分辨率
     */
    public LocalStream createStream(boolean video, boolean audio, int fps, VideoFormat format, LocalStream.CameraFacing facing) {
        return new LocalStream(this, video, audio, fps, format, facing);
    }

    /**
     * 创建房间
     *
     * @param mode      连接流的类型
     */
    public Session createSession(String token, Session.SessionType mode, String serverUrl, boolean ssl) {
        // Returns null until initGlobals has set factoryReady.
        if (factoryReady) {
            return new Session(token, mode, serverUrl, this, log, ssl);
        }

        return null;
    }

    /**
     * 加入房间
     */
    public Session createSession(String token, Session.SessionType mode) {
        if (factoryReady) {
            String serverUrl = "wss://api.service.example:3001/";
            // Uses the built-in server URL and passes false for ssl.
            return new Session(token, mode, serverUrl, this, log, false);
        }

        return null;
    }

    /**
     * 设置默认音频设备
     */
    public void setAudioDevice(AppRTCAudioManager.AudioDevice audioDevice) {
        // No null check, unlike the other audio methods, so this requires the audio manager not
        // yet released.
        audioManager.setAudioDevice(audioDevice);
    }

    public Set getAudioDevice() {
        if (audioManager != null) {
            return audioManager.getAudioDevices();
        } else {
            return null;
        }

    }


    /**
     * 设置静音
     */
    public void setMicrophoneMute(boolean muted) {
        if (audioManager != null) {
            audioManager.setMicrophoneMute(muted);
        }
    }


    /**
     * 硬件能力监测
     */
    public static boolean isVp8HwEncodeSupported() {
        return MediaCodecVideoEncoder.isVp8HwSupported();
    }

    public static boolean isVp9HwEncodeSupported() {
        return MediaCodecVideoEncoder.isVp9HwSupported();
    }

    public static boolean isH264HwEncodeSupported() {
        return MediaCodecVideoEncoder.isH264HwSupported();
    }

    public boolean isAECSupported() {
        return AcousticEchoCanceler.isAvailable();
    }

    public boolean isAGCSupported() {
        return AutomaticGainControl.isAvailable();
    }

    public boolean isNSSupported() {
        return NoiseSuppressor.isAvailable();
    }

    /**
     * 获取log对象
     */
    public L getLog() {
        return log;
    }

    /**
     * 私有方法 选择编码
     */
    private CodecSupported chooseCodec(CodecSupported codecs) {
        // Keeps the requested codec when its hardware encoder exists; otherwise tries VP8, then
        // H264, then VP9. Example: H264 requested with only VP8 hardware gives VP8; with no
        // hardware encoder the request is returned.
        if ((codecs.toString().equals("VP8") && RTCat.isVp8HwEncodeSupported()) || (codecs.toString().equals("VP9") && RTCat.isVp9HwEncodeSupported()) || codecs.toString().equals("H264") && RTCat.isH264HwEncodeSupported()) {
            return codecs;
        }

        if (RTCat.isVp8HwEncodeSupported()) {
            return CodecSupported.VP8;
        }

        if (RTCat.isH264HwEncodeSupported()) {
            return CodecSupported.H264;
        }

        if (RTCat.isVp9HwEncodeSupported()) {
            return CodecSupported.VP9;
        }
        return codecs;
    }

    /**
     * 将指定编码的 payload type 移到 SDP 中 m=video (或 m=audio) 行的格式列表最前面
     */
    String preferCodecInSdp(String sdpDescription, String codec, boolean isAudio) {
        // Lines are split on CRLF and rejoined the same way below, so the result always ends with
        // CRLF.
        String[] lines = sdpDescription.split("\r\n");
        Log.w(TAG, "vp8:" + RTCat.isVp8HwEncodeSupported() + " vp9: " + RTCat.isVp9HwEncodeSupported() + " h264: " + RTCat.isH264HwEncodeSupported());
        Log.w(TAG, codec + "!!!!!!!");
        int mLineIndex = -1;
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate> [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }
        // Stops once both are found; the rtpmap search is not limited to the m-line's own media
        // section.
        for (int i = 0; (i < lines.length) && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
            } else {
                Matcher codecMatcher = codecPattern.matcher(lines[i]);
                if (codecMatcher.matches()) {
                    codecRtpMap = codecMatcher.group(1);
                }
            }
        }
        if (mLineIndex == -1) {
            Log.w(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
            return sdpDescription;
        }
        if (codecRtpMap == null) {
            Log.w(TAG, "No rtpmap for " + codec);
            return sdpDescription;
        }
        Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at " + lines[mLineIndex]);
        // Example: m=video 9 UDP/TLS/RTP/SAVPF 96 97 100 with 100 becomes m=video 9
        // UDP/TLS/RTP/SAVPF 100 96 97, the old 100 being skipped.
        String[] origLineParts = lines[mLineIndex].split(" ");
        // An m-line with no format entries is left unchanged, though the SDP is still rebuilt.
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(codecRtpMap);
            for (; origPartIndex < origLineParts.length; origPartIndex++) {
                if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            Log.d(TAG, "Change media description: " + lines[mLineIndex]);
        } else {
            Log.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
        }
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }


    /**
     * 获取音视频上下文
     */
    PeerConnectionFactory getFactory() {
        // Null before a successful initGlobals and after release.
        return factory;
    }

    /**
     * 获取线程
     */
    LooperExecutor getExecutor() {
        return executor;
    }

    public boolean isEnabledServerLog() {
        return serverLogEnabled;
    }

    /**
     * Zero until the initGlobals task has read the device count.
     */
    public int getCameraNum() {
        return cameraNum;
    }

    public CodecSupported getCodec() {
        return codec;
    }

    /**
     * 获取版本号
     */
    public static String getVersion() {
        return "0.5";
    }

    /**
     * video 分辨率等级 0-10, 对应本地流中按面积排序后的分辨率列表下标
     */
    public enum VideoFormat {
        /**
         * Each level's value is used by LocalStream as an index into its area-sorted format list;
         * a level past the list's end selects the largest format.
         */
        Lv0(0), Lv1(1),  Lv2(2), Lv3(3),
        Lv4(4), Lv5(5), Lv6(6), Lv7(7),
        Lv8(8), Lv9(9), Lv10(10);

        private int value;

        VideoFormat(int value) {
            this.value = value;
        }

        public static VideoFormat getByValue(int value) {

            // Values outside 0 to 10 fall back to Lv0.
            switch (value) {
                case 0:
                    return Lv0;
                case 1:
                    return Lv1;
                case 2:
                    return Lv2;
                case 3:
                    return Lv3;
                case 4:
                    return Lv4;
                case 5:
                    return  Lv5;
                case 6:
                    return  Lv6;
                case 7:
                    return  Lv7;
                case 8:
                    return Lv8;
                case 9:
                    return Lv9;
                case 10:
                    return Lv10;
                default:
                    return  Lv0;
            }
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * 使用video-codec
     */
    public enum CodecSupported {
        /**
         * toString gives the codec name that chooseCodec compares against VP8, VP9 and H264.
         */
        VP8("VP8"), H264("H264"), VP9("VP9");

        private String codecName;

        CodecSupported(String name) {
            this.codecName = name;
        }

        @Override
        public String toString() {
            return codecName;
        }
    }
}
