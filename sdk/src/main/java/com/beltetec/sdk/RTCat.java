/*
 * RTCat sets up WebRTC on Android and hands the shared pieces to streams and sessions. The
 * constructor builds an EGL context and an audio manager, starts a looper executor, and picks a
 * video codec from hardware encoder support. init() queues the global WebRTC setup and factory
 * creation on that executor, then calls the registered observer, so addObserver must come first.
 * createSession only returns a session after that setup succeeded. release() queues disposal on
 * the same executor, so it runs after any pending init task. preferCodec rewrites an SDP so a
 * chosen codec's payload type comes first on its media line.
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
    private Context context;
    /**
     * One executor runs both the init and release tasks in the order they are queued, and
     * getExecutor lets package classes queue work on the same thread.
     */
    private final LooperExecutor executor;
    private static final String TAG = "RTCat";
    private RTCatObserver observer;
    /**
     * Written on the executor thread by the init task and read by createSession; it stays false
     * until that task runs and the global init reports success.
     */
    private boolean initialized;
    private boolean serverLogEnabled;
    private boolean initializeAudio;
    private boolean initializeVideo;
    private boolean videoHwAcceleration;
    private PeerConnectionFactory peerConnectionFactory = null;
    /**
     * Stays 0 until init succeeds, so getCameraNum reports 0 before then.
     */
    private int cameraCount;
    public Camera1Enumerator camera1Enumerator;
    private CodecSupported codec;
    /**
     * One EGL context is shared by the factory's hardware codecs and by every VideoPlayer set up
     * through initVideoPlayer; release() frees it and sets it to null.
     */
    private EglBase eglBase;
    private AppRTCAudioManager2 audioManager;

    protected L log;

    /**
     * @param context Application's context.
     */
    public RTCat(Context context) {
        // The defaults are audio and video enabled, hardware acceleration on, audio processing
        // off, earpiece output, VP8 preferred, and log level DEBUG.
        this(context, true, true, true, false, AppRTCAudioManager.AudioDevice.EARPIECE, CodecSupported.VP8, L.DEBUG);
    }

    /**
     * @param context           Application's context.
     * @param initializeAudio   Whether this RTCat initialize audio engine or not.
     * @param initializeVideo   Whether this RTCat initialize video engine or not.
     * @param videoHwAcceleration   Whether video uses the result of dec/enc hardware acceleration or not.
     * @param defaultAudioDevice   Default of audio device.
     * @param codecSupported   codec supported.
     */
    public RTCat(Context context, boolean initializeAudio, boolean initializeVideo, boolean videoHwAcceleration,
                 boolean enableAudioProcess, AppRTCAudioManager.AudioDevice defaultAudioDevice, CodecSupported codecSupported, int logLevel) {
        cameraCount = 0;
        camera1Enumerator = new Camera1Enumerator();
        peerConnectionFactory = null;
        eglBase = EglBase.create();
        audioManager = null;

        log = new L(logLevel);
        // The callback given to the audio manager does nothing.
        audioManager = new AppRTCAudioManager2(context, enableAudioProcess, new Runnable() {
            @Override
            public void run() {

            }
        });
        this.context = context;
        // The manager is initialized before the default device is applied, so the device choice is
        // set on a ready manager.
        audioManager.init();
        audioManager.setAudioDevice(defaultAudioDevice);

        executor = new LooperExecutor();
        // Started here so that tasks queued later by init() and release() have a running looper to
        // execute on.
        executor.requestStart();

        // The stored codec may differ from the requested one when the device lacks a hardware
        // encoder for it; see selectCodec.
        codec = selectCodec(codecSupported);
        serverLogEnabled = true;
        this.initializeAudio = initializeAudio;
        this.initializeVideo = initializeVideo;
        this.videoHwAcceleration = videoHwAcceleration;
    }

    public interface RTCatObserver {
        void init();
    }

    public static String getVersion() {
        return "0.5";
    }

    /**
     * RTCat init function, call this function before using other functions.
     */
    public void init() {
        // Uses the audio, video and acceleration flags captured by the constructor.
        initialize(context, initializeAudio, initializeVideo, videoHwAcceleration);
    }

    public void addObserver(RTCatObserver observer) {
        this.observer = observer;
    }

    private void initialize(final Context context, final boolean initializeAudio,
                               final boolean initializeVideo, final boolean videoHwAcceleration) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The returned flag decides whether a factory is built, and createSession depends
                // on it.
                initialized = PeerConnectionFactory.initializeAndroidGlobals(context, initializeAudio, initializeVideo,
                        videoHwAcceleration);
                if (initialized) {
                    cameraCount = CameraEnumerationAndroid.getDeviceCount();
                    peerConnectionFactory = new PeerConnectionFactory(null);
                    // The same EGL context is passed for both encoding and decoding.
                    peerConnectionFactory.setVideoHwAccelerationOptions(eglBase.getEglBaseContext(), eglBase.getEglBaseContext());
                }
                // The observer is called whether or not initialization succeeded, so the callback
                // must check the outcome, for example through createSession returning null.
                observer.init();
            }
        });
    }

    /**
     * Init instance of VideoPlayer.
     *
     * @param videoPlayer Instance of VideoPlayer.
     */
    public void initVideoPlayer(VideoPlayer videoPlayer) {
        if (videoPlayer != null) {
            videoPlayer.init(eglBase.getEglBaseContext(), null);
        }
    }

    /**
     * RTCat release function, call this function after session closed.
     */
    public void release() {
        // Queued behind init(), which still uses the EGL context.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The null checks and resets mean a second release() skips parts that are already
                // freed.
                if (peerConnectionFactory != null) {
                    peerConnectionFactory.dispose();
                    peerConnectionFactory = null;
                }
                if (eglBase != null) {
                    eglBase.release();
                    eglBase = null;
                }
            }
        });

        // Unlike the factory and EGL teardown, the audio manager is closed right away on the
        // calling thread, not through the executor.
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }
    }

    public LocalStream createStream() {
        return new LocalStream(this);
    }

    public LocalStream createStream(boolean hasAudio, boolean hasVideo) {
        // LocalStream takes the video flag before the audio flag, so the arguments are passed in
        // swapped order.
        return new LocalStream(this, hasVideo, hasAudio);
    }

    public LocalStream createStream(boolean hasAudio, boolean hasVideo, int frameRate, int videoWidth, int videoHeight,
                                    LocalStream.CameraFacing cameraFacing) {
        return new LocalStream(this, hasVideo, hasAudio, frameRate, videoWidth, videoHeight, cameraFacing);
    }

    public LocalStream createStream(boolean hasAudio, boolean hasVideo, int frameRate, VideoFormat videoFormat,
                                    LocalStream.CameraFacing cameraFacing) {
        return new LocalStream(this, hasVideo, hasAudio, frameRate, videoFormat, cameraFacing);
    }

    public Session createSession(String token, Session.SessionType sessionType) {
        // Returns null until the init task has run and succeeded.
        if (this.initialized) {
            // Uses a fixed default signal server with production mode off.
            return new Session(token, sessionType, "wss://signal.example:3000/", this, log, false);
        }
        return null;
    }

    public Session createSession(String token, Session.SessionType sessionType, String signalServer, boolean isProduction) {
        if (this.initialized) {
            return new Session(token, sessionType, signalServer, this, log, isProduction);
        }
        return null;
    }

    /**
     * @param audioDevice Audio device which is used in session. **WIRED_HEADSET device
     *                    can't modify.** Modify audio device: EARPIECE/SPEAKER_PHONE.
     */
    public void setAudioDevice(AppRTCAudioManager.AudioDevice audioDevice) {
        // A wired headset request is ignored with no error, so the current device stays in use.
        if (audioDevice == AppRTCAudioManager.AudioDevice.WIRED_HEADSET) {
            return;
        }
        if (audioManager != null) {
            audioManager.setAudioDevice(audioDevice);
        }
    }

    /**
     * Returns null once release() has cleared the audio manager.
     */
    public Set getAudioDevice() {
        if (audioManager != null) {
            return audioManager.getAudioDevices();
        }
        return null;
    }

    /**
     * @param isMicrophoneMute Mute microphone or not.
     */
    public void setMicrophoneMute(boolean isMicrophoneMute) {
        if (audioManager != null) {
            audioManager.setMicrophoneMute(isMicrophoneMute);
        }
    }

    public static boolean isVp8HwEncodeSupported() {
        return MediaCodecVideoEncoder.isVp8HwSupported();
    }

    public static boolean isVp9HwEncodeSupported() {
        return MediaCodecVideoEncoder.isVp9HwSupported();
    }

    public static boolean isH264HwEncodeSupported() {
        return MediaCodecVideoEncoder.isH264HwSupported();
    }


    /**
     * These checks report platform availability of each audio effect, whatever enableAudioProcess
     * was set to.
     */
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
     * Get the log instance, it can show log according to user's setting.
     */
    public L getLog() {
        return log;
    }

    private CodecSupported selectCodec(CodecSupported codecSupported) {
        // Codecs are compared by their names from toString. The requested codec is kept if its
        // hardware encoder exists. Otherwise the fallback order is VP8, then H264, then VP9. If no
        // hardware encoder exists at all, the request is kept. For example, a VP9 request on a
        // device with only a VP8 encoder returns VP8.
        if ((codecSupported.toString().equals(CodecSupported.VP8.toString()) && RTCat.isVp8HwEncodeSupported())
                || (codecSupported.toString().equals(CodecSupported.VP9.toString()) && RTCat.isVp9HwEncodeSupported()
                || (codecSupported.toString().equals(CodecSupported.H264.toString()) && RTCat.isH264HwEncodeSupported()))) {
            return codecSupported;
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
        return codecSupported;
    }

    String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        final String[] lines = sdpDescription.split("\r\n");
        Log.w(TAG, "vp8:" + isVp8HwEncodeSupported() + " vp9: " + isVp9HwEncodeSupported() + " h264: " + isH264HwEncodeSupported());
        Log.w(TAG, codec+"!!!!!!!");
        int mLineIndex = -1;
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }

        // The loop ends once both an m-line and a matching rtpmap have been seen. Until then, a
        // later m-line of the same kind replaces the earlier index. The rtpmap is taken from the
        // first match in any section.
        for (int i = 0; (i < lines.length)
                && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
            } else {
                Matcher codecMatcher = codecPattern.matcher(lines[i]);
                if (codecMatcher.matches()) {
                    codecRtpMap = codecMatcher.group(1);
                }
            }
        }
        // If either piece is missing, the input is returned unchanged, with no CRLF rejoining.
        if (mLineIndex == -1) {
            Log.w(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
            return sdpDescription;
        }
        if (codecRtpMap == null) {
            Log.w(TAG, "No rtpmap for " + codec);
            return sdpDescription;
        }
        Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at "
                + lines[mLineIndex]);
        String[] origLineParts = lines[mLineIndex].split(" ");
        // More than three parts are needed because the first three are media, port and protocol.
        // For example, "m=video 9 UDP/TLS/RTP/SAVPF 96 98 100" with payload type 100 becomes
        // "m=video 9 UDP/TLS/RTP/SAVPF 100 96 98".
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(codecRtpMap);
            for (; origPartIndex < origLineParts.length; origPartIndex++) {
                // The chosen payload type is skipped here so it is not listed twice.
                if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            Log.d(TAG, "Change media description: " + lines[mLineIndex]);
        } else {
            Log.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
        }
        // Lines are rejoined with CRLF, and a CRLF is added after the last line even if the input
        // had none.
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    /**
     * Returns null before a successful init and after release().
     */
    PeerConnectionFactory getPeerConnectionFactory() {
        return peerConnectionFactory;
    }

    LooperExecutor getExecutor() {
        return executor;
    }

    /**
     * Set to true in the constructor, and this class has no setter for it.
     */
    public boolean isEnabledServerLog() {
        return this.serverLogEnabled;
    }

    public int getCameraNum() {
        return cameraCount;
    }

    /**
     * @return preferred codec of session.
     */
    public CodecSupported getCodec() {
        return codec;
    }

    /**
     * Levels 0 to 10, each carrying its own ordinal as its value.
     */
    public enum VideoFormat {
        Lv0(0),
        Lv1(1),
        Lv2(2),
        Lv3(3),
        Lv4(4),
        Lv5(5),
        Lv6(6),
        Lv7(7),
        Lv8(8),
        Lv9(9),
        Lv10(10);

        private int value;

        VideoFormat(int value){
            this.value = value;
        }

        /**
         * Any value outside 0 to 10, such as 11 or -1, maps to Lv0.
         */
        public static VideoFormat getByValue(int value){
            switch(value){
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
                    return Lv5;
                case 6:
                    return Lv6;
                case 7:
                    return Lv7;
                case 8:
                    return Lv8;
                case 9:
                    return Lv9;
                case 10:
                    return Lv10;
                default:
                    return Lv0;
            }
        }

        public int getValue() {
            return value;
        }
    }

    public enum CodecSupported {
        VP8("VP8"),
        H264("H264"),
        VP9("VP9");

        /**
         * toString returns this name, and selectCodec compares codecs by it.
         */
        private String codecName;

        CodecSupported(String codecName) {
            this.codecName = codecName;
        }

        @Override
        public String toString() {
            return this.codecName;
        }
    }

    /**
     * Lets callers build a capture format from explicit sizes and frame-rate bounds, or copy one
     * from an existing WebRTC CaptureFormat field by field.
     */
    public static class RTCCaptureFormat extends CameraEnumerationAndroid.CaptureFormat {

        public RTCCaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
            super(width, height, minFramerate, maxFramerate);
        }

        public RTCCaptureFormat(CameraEnumerationAndroid.CaptureFormat captureFormat) {
            super(captureFormat.width, captureFormat.height, captureFormat.framerate.min, captureFormat.framerate.max);

        }
    }
}
