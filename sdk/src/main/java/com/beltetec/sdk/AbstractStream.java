package com.beltetec.sdk;

import com.beltetec.sdk.view.VideoPlayer;

import java.util.UUID;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * A abstract stream
 */
public abstract class AbstractStream {
    private static final String TAG = "AbstractStream";
    protected VideoTrack videoTrack;
    protected AudioTrack audioTrack;
    protected MediaStream mediaStream;
    protected LocalStream.StreamObserver observer;
    private String streamId;
    protected boolean local = false;
    protected boolean playing = false;
    protected RTCat rtcat;
    protected boolean started = false;

    /**
     * The id is a fresh random UUID per instance, independent of the MediaStream, so two wrappers
     * of the same stream get different ids.
     */
    AbstractStream(RTCat rtcat, boolean local,MediaStream mediaStream) {
        streamId = UUID.randomUUID().toString();
        this.rtcat = rtcat;
        this.local = local;
        this.mediaStream = mediaStream;
    }

    /**
     * set the VideoPlayer which is used to play the video of this stream
     *
     * @param player the VideoPlayer Object
     */
    public void play(final VideoPlayer player) {
        // Work is handed to the rtcat executor so track changes happen on that thread; this method
        // returns before the renderer is attached.
        rtcat.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                renderTo(player);
            }
        });
    }

    /**
     * start audio to play the audio stream
     */
    public void play() {
        rtcat.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                startAudio();
            }
        });
    }

    /**
     * get Id
     *
     * @return id
     */
    public String getId() {
        return streamId;
    }

    /**
     * to verify this stream has video or not
     *
     * @return true if it has video, or else
     */
    public boolean hasVideo() {
        if (videoTrack != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * to verify this stream has audio or not
     *
     * @return true if it has audio, or else
     */
    public boolean hasAudio() {
        if (audioTrack != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * enable the video of this stream
     */
    public void enableVideo() {
        if (videoTrack != null) {
            videoTrack.setEnabled(true);
        }
    }

    /**
     * enable the audio of this stream
     */
    public void enableAudio() {
        if (audioTrack != null) {
            audioTrack.setEnabled(true);
        }
    }

    /**
     * disable the video of this stream
     */
    public void disableVideo() {
        if (videoTrack != null) {
            videoTrack.setEnabled(false);
        }
    }

    /**
     * disable the audio of this stream
     */
    public void disableAudio() {
        if (audioTrack != null) {
            audioTrack.setEnabled(false);
        }
    }

    /**
     * toggle whether to display the video
     */
    public void toggleVideo() {
        if (videoTrack != null) {
            // Flips the current state; with no video track this does nothing rather than failing.
            videoTrack.setEnabled(!videoTrack.enabled());
        }
    }

    /**
     * toggle whether to play the audio
     */
    public void toggleAudio() {
        if (audioTrack != null) {
            audioTrack.setEnabled(!audioTrack.enabled());
        }
    }

    /**
     * Runs on the rtcat executor via play(player); the playing flag makes a second call a no-op,
     * so only the first player ever gets a renderer attached.
     */
    void renderTo(VideoPlayer player) {
        if (playing == false) {
            playing = true;
            // Audio is enabled here because local audio tracks are created disabled in
            // createTracks, so playing is what turns sound on.
            startAudio();
            if (hasVideo()) {
                videoTrack.addRenderer(new VideoRenderer(player));
            }
        }

    }

    /**
     * Only enables; nothing here ever disables audio again, which stopCapture does for local
     * streams.
     */
    void startAudio() {
        if (hasAudio()) {
            audioTrack.setEnabled(true);
        }
    }

    protected VideoTrack getVideoTrack() {
        return videoTrack;
    }

    protected AudioTrack getAudioTrack() {
        return audioTrack;
    }

    protected MediaStream getMediaStream() {
        return mediaStream;
    }


}
