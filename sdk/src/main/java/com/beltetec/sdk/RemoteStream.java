package com.beltetec.sdk;

import org.webrtc.MediaStream;

/**
 * Receiver type stream
 *
 */
public class RemoteStream extends AbstractStream {

    /**
     * Track assignment is queued on the executor, so the track fields stay unset until that task
     * runs. Callers on the same executor see them only in later tasks.
     */
    RemoteStream(RTCat rtCat, MediaStream mediaStream){
        super(rtCat, false, mediaStream);
        scheduleTrackSetup();
    }

    private void scheduleTrackSetup(){
        rtcat.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                assignTracks();
            }
        });
    }

    /**
     * Takes the first video and audio track of the media stream and enables the audio track.
     * Runs on the executor thread.
     */
    private void assignTracks(){
        // Only the first video and audio tracks are used. Any further tracks are ignored.
        if(!mediaStream.videoTracks.isEmpty() && mediaStream.videoTracks.size() > 0){
            videoTrack = mediaStream.videoTracks.get(0);
        }

        if(!mediaStream.audioTracks.isEmpty() && mediaStream.audioTracks.size() > 0){
            audioTrack = mediaStream.audioTracks.get(0);
            // Remote audio plays only after this call enables the track.
            audioTrack.setEnabled(true);
        }
    }
}
