/*
 * Answers a remote WebRTC offer and then receives the remote media stream, text messages and files
 * over a data channel. response() builds a peer connection, applies the offer and asks for an
 * answer. SdpHandler sets that answer locally and hands it to internalObserver, while PeerObserver
 * forwards local ICE candidates, the remote stream and the incoming data channel. Most state
 * changes are posted to rtCat's executor, and the stats timers read the shared counter fields from
 * their own threads. internalObserver is called without null checks on many paths, so
 * addInternalObserver has to be queued before response().
 */
package com.beltetec.sdk;

import android.os.Environment;
import android.util.Log;

import com.beltetec.sdk.tools.L;
import com.beltetec.sdk.tools.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * peerConnection, dataChannel, timer, channelId, iceServers and rtCat are not declared here, so
 * they come from BaseConnection; this class creates, fills and tears down the first three.
 */
public class Receiver extends BaseConnection {

    //remote
    private String remoteId;
    /**
     * Must hold an "sdp" string; if that key is missing, responseInternal reports E50000 instead
     * of creating an answer.
     */
    private JSONObject remoteOffer;

    //observer
    private ReceiverObserver receiverObserver;
    /**
     * Target for the answer, candidates, errors, ICE close and the 10 s stats report.
     */
    private InternalObserver internalObserver;
    /**
     * A single handler is passed to setRemoteDescription, createAnswer and the later
     * setLocalDescription, so its onSetSuccess and onSetFailure cover both descriptions.
     */
    private SdpHandler sdpObserver;

    /******** report ********/

    private Timer statsTimer = new Timer();
    /**
     * Fires every 10 s once enabledLogToServer runs, sending a reduced report to
     * internalObserver.onStats; statsTimer above fires every second with the full report for
     * receiverObserver.log. closeInternal cancels and nulls both.
     */
    private Timer reportTimer = new Timer();

    private String role = "receiver";

    /**
     * Last sampled byte counter in KiB; a value of 0 or less means no sample yet, so the first
     * sample is taken as its own baseline.
     */
    private double videoBytesReceived;
    private double audioBytesReceived;
    private double videoJitter = 0;
    private double audioJitter = 0;
    /**
     * Difference in KiB between two samples one second poll apart, so 0 right after the first
     * sample.
     */
    private double videoBitrate = 0;
    private double audioBitrate = 0;
    private int videoPacketsLost = 0;
    private int audioPacketsLost = 0;
    /**
     * Divisors for the loss rate; they start at 1 and are clamped to at least 1 after each poll,
     * so the division can never be by zero.
     */
    private int videoPacketsReceived = 1;
    private int audioPacketsReceived = 1;


    private double videoDecodeMs = 0;
    private double videoDelayMs = 0;
    private int videoHeight = 0;
    private int videoWidth = 0;
    private String videoCodecName = "";
    /**
     * Whole-number percentage computed with integer division after each poll.
     */
    private int videoPacketLossRate = 0;
    private int videoFps = 0;

    private int audioPacketLossRate = 0;
    private double audioDelayMs = 0;

    /**
     * Set once the polling sees the matching track; both timers send nothing while both flags are
     * false.
     */
    private boolean videoEnabled = false;
    private boolean audioEnabled = false;

    private String videoConnectType ="";

    private String audioConnectType = "";

    //实例化一个mos对象
    private VideoQuality videoQuality = new VideoQuality();

    //存储mos
    private int mos;

    /**
     * One instance is registered on whichever channel onDataChannel delivers.
     */
    private DataChannelObserver dataChannelObserver = new DataChannelObserver();
    private RemoteStream remoteStream;

    //file
    double receivedFileBytes;
    /**
     * Announced size from the file header; binary frames are checked against it and the file
     * completes only when the received total equals it exactly.
     */
    double fileSize;
    double fileProgress = 0;
    /**
     * Null whenever no transfer is open; a binary frame arriving then is rejected with E30006.
     */
    BufferedOutputStream fileStream;
    String fileName;
    /**
     * Built from external storage plus the last segment of the announced name, and reported to
     * receiverObserver.file on completion.
     */
    String filePath;

    /**
     * Only stores the sender id and its offer; no peer connection exists until response() runs.
     */
    public Receiver(String remoteId, JSONObject attr, boolean dataChannelEnabled,
              JSONObject offer, List iceServers, String channelId, RTCat rtCat, L logger) {
        super(channelId, rtCat, dataChannelEnabled, iceServers, attr);
        this.remoteId = remoteId;
        this.remoteOffer = offer;
    }

    /**
     * Posted to the executor so the assignment is ordered with the other queued tasks, such as a
     * following response().
     */
    public void addInternalObserver(final InternalObserver observer){
        rtCat.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Receiver.this.internalObserver = observer;
            }
        });
    }

    /**
     * Queues the answer work on the executor; callers return before any connection exists.
     */
    public void response(){
        rtCat.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                responseInternal();
            }
        });
    }

    /**
     * Creates the peer connection, applies the remote offer and requests an answer; the answer
     * itself arrives later in SdpHandler.onCreateSuccess. setRemoteDescription is issued before
     * createAnswer because an answer can only be made against an applied offer.
     */
    public void responseInternal(){
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        PeerObserver peerObserver = new PeerObserver();
        sdpObserver = new SdpHandler();

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // TCP candidates are disabled, RTCP must be multiplexed and an RSA certificate is used for
        // DTLS.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.keyType = PeerConnection.KeyType.RSA;
        // Without a factory, nothing is created and no error is reported.
        if(rtCat.getPeerConnectionFactory() != null){
            peerConnection = rtCat.getPeerConnectionFactory().createPeerConnection(rtcConfig, mediaConstraints, peerObserver);
            try{
                String sdp = remoteOffer.getString("sdp");
                // The offer is rewritten with rtCat's preferred codec before it is applied; the
                // answer gets the same rewrite in onCreateSuccess.
                sdp = rtCat.preferCodec(sdp, rtCat.getCodec().toString(), false);
                SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, sdp);
                peerConnection.setRemoteDescription(sdpObserver, sessionDescription);

                MediaConstraints answerConstraints = new MediaConstraints();
                peerConnection.createAnswer(sdpObserver, answerConstraints);
            }catch (JSONException e){
                this.internalObserver.onError(Errors.E50000);
            }
        }
    }

    public void addObserver(final ReceiverObserver observer) {
        rtCat.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Receiver.this.receiverObserver = observer;
            }
        });
    }

    /**
     * Returns the same sender id as getSenderToken.
     */
    public String getFrom(){
        return remoteId;
    }

    public String getSenderToken() {
        return remoteId;
    }

    /**
     * Teardown runs later on the executor, but the debug line is written at once on the caller's
     * thread.
     */
    public void close() {
        rtCat.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
        this.rtCat.getLog().l(Log.DEBUG, "receiver close");
    }

    /**
     * Timers stop first so no queued poll runs against a nulled peer connection; the open file is
     * closed with its partial data left on disk; the data channel closes before the peer
     * connection; the app observer hears close last and is then dropped. Each step is
     * null-checked, so a second call does nothing.
     */
    public void closeInternal(){
        if(this.reportTimer != null){
            this.reportTimer.cancel();
            this.reportTimer = null;
        }

        if(this.statsTimer != null){
            this.statsTimer.cancel();
            this.statsTimer = null;
        }

        // This inherited timer drives the one-second getStats polling started by
        // enabledLogToServer.
        if(this.timer != null){
            this.timer.cancel();
            this.timer = null;
        }

        if(this.remoteStream != null){
            this.remoteStream = null;
        }

        closeFile();

        if(this.dataChannel != null){
            if(this.dataChannel.state() != DataChannel.State.CLOSED){
                this.dataChannel.close();
            }
            this.dataChannel = null;
        }

        if(this.peerConnection != null){
            // close() is skipped if ICE already reports CLOSED, but the reference is nulled either
            // way.
            if(this.peerConnection.iceConnectionState() != PeerConnection.IceConnectionState.CLOSED){
                this.peerConnection.close();
            }
            this.peerConnection = null;
        }

        // The only place receiverObserver.close is called, and the observer is cleared so nothing
        // reaches it after closing.
        if(receiverObserver != null){
            receiverObserver.close();
            receiverObserver = null;
        }
    }

    /**************************************************************************************************/

    /**
     * Receiver Observer
     */
    public interface ReceiverObserver {
        /**
         * Called on the executor with the stream built in onAddStream.
         */
        void stream(RemoteStream stream);
        void message(String message);
        void close();
        void error(Errors error);
        /**
         * Gets the full stats report each second while audio or video polling is active.
         */
        void log(JSONObject jsonObject);
        /**
         * Called once a transfer has written exactly the announced number of bytes.
         */
        void file(File file);
    }

    /**
     * Internal Observer
     *
     */
    interface InternalObserver {
        /**
         * Receives {to, sdp:{type:"answer", sdp}, channelId}.
         */
        void onAnswer(JSONObject answer);
        /**
         * Receives {to, channelId, type:"answer", candidate:{sdpMid, candidate, sdpMLineIndex}}.
         */
        void onCandidate(JSONObject candidate);
        void onError(Errors error);
        /**
         * Triggered only by the ICE state CLOSED.
         */
        void onClosed();
        /**
         * Receives the reduced report every 10 s.
         */
        void onStats(JSONObject json);
    }

    /************************************************************************************************/

    private class PeerObserver implements PeerConnection.Observer {

        /**
         * WebRTC calls these on its own threads; the callbacks that touch Receiver state post that
         * work to the executor.
         */
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Receiver.this.rtCat.getLog().l(Log.DEBUG, "onSignalingChange");
        }

        /**
         * Only the CLOSED state is forwarded; every other change is just logged.
         */
        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            Receiver.this.rtCat.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if(newState == PeerConnection.IceConnectionState.CLOSED){
                        internalObserver.onClosed();
                    }
                }
            });
            Receiver.this.rtCat.getLog().l(Log.DEBUG, "onIceConnectionChange");
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Receiver.this.rtCat.getLog().l(Log.DEBUG, "onIceConnectionReceivingChange");
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Receiver.this.rtCat.getLog().l(Log.DEBUG, "onIceGatheringChange");
        }

        /**
         * Each local candidate is wrapped with the sender id and channel and marked type "answer"
         * before it goes to the signaling side.
         */
        @Override
        public void onIceCandidate(final IceCandidate iceCandidate) {
            Receiver.this.rtCat.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject response = new JSONObject();
                    JSONObject candidate = new JSONObject();
                    try{
                        response.put("to", remoteId);
                        response.put("channelId", channelId);
                        candidate.put("sdpMid", iceCandidate.sdpMid);
                        candidate.put("candidate", iceCandidate.sdp);
                        candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                        response.put("candidate", candidate);
                        response.put("type", "answer");
                        internalObserver.onCandidate(response);
                    }catch (JSONException e){
                        internalObserver.onError(Errors.E50000);
                    }
                }
            });
        }

        /**
         * remoteStream is assigned on the callback thread, then the app is notified on the
         * executor; the stats timers start here only when server logging is enabled.
         */
        @Override
        public void onAddStream(MediaStream mediaStream) {
            remoteStream = new RemoteStream(rtCat, mediaStream);
            rtCat.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if(receiverObserver != null){
                        receiverObserver.stream(remoteStream);
                    }
                }
            });
            if(rtCat.isEnabledServerLog()){
                enabledLogToServer();
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            Receiver.this.rtCat.getLog().l(Log.DEBUG, "onRemoveStream");
        }

        /**
         * The remote side creates the channel; storing and registering it on the executor orders
         * it with the message tasks it feeds.
         */
        @Override
        public void onDataChannel(final DataChannel dataChannel) {
            Receiver.this.rtCat.getLog().l(Log.DEBUG, "receiver onDataChannel " + dataChannel.label());
            rtCat.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    Receiver.this.dataChannel = dataChannel;
                    Receiver.this.dataChannel.registerObserver(dataChannelObserver);
                }
            });
        }

        @Override
        public void onRenegotiationNeeded() {
            Receiver.this.rtCat.getLog().l(Log.DEBUG,"onRenegotiationNeeded");
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            //not support
        }
    }

    /**
     * Text frames carry JSON with type "message" (forwards "content") or "file" (a header with
     * name and size); binary frames after a header are appended to that file until the announced
     * size is reached.
     */
    private class DataChannelObserver implements DataChannel.Observer {

        @Override
        public void onBufferedAmountChange(long l) {
            Receiver.this.rtCat.getLog().l(Log.VERBOSE, "dataChannel onBufferedAmountChange");

        }

        /**
         * Only logs the new state.
         */
        @Override
        public void onStateChange() {
            if(Receiver.this.dataChannel != null){
                Receiver.this.rtCat.getLog().l(Log.VERBOSE, "dataChannel onStateChange :" + Receiver.this.dataChannel.state().toString());
            }
        }

        @Override
        public void onMessage(final DataChannel.Buffer buffer) {
            Receiver.this.rtCat.getLog().l(Log.VERBOSE, "onMessage");
            rtCat.getExecutor().execute(new Runnable() {
                @Override
                public void run(){
                    // Reads limit() bytes from the current position and decodes them with the
                    // platform default charset.
                    if (!buffer.binary) {
                        byte[] bytes = new byte[buffer.data.limit()];
                        buffer.data.get(bytes);
                        String message = new String(bytes);
                        try{
                            JSONObject json = new JSONObject(message);
                            // A missing "type" or "content" throws JSONException and is reported
                            // as E30001; any other type value is ignored.
                            if(json.getString("type").equals("message")){
                                String messageContent = json.getString("content");
                                if(receiverObserver != null){
                                    receiverObserver.message(messageContent);
                                }
                            }
                            // A header starts a new transfer, for example name "docs/a.txt" with
                            // size 2048 writes to <external storage>/a.txt and expects 2048 bytes.
                            if(json.getString("type").equals("file")){
                                fileName = json.getString("name");
                                fileSize = json.getDouble("size");
                                // The counters are reset before the old stream is closed, so
                                // chunks always count against the new header.
                                receivedFileBytes = 0;
                                fileProgress = 0;
                                // only the last path segment of the remote name is used
                                filePath = Environment.getExternalStorageDirectory() + "/" + new File(fileName).getName();
                                Log.i("SendFile", "Receive file name: " + fileName + " file size: " +  String.valueOf(fileSize));
                                // A previous transfer that is still open is closed first.
                                closeFile();
                                try{
                                    // FileOutputStream truncates an existing file with the same
                                    // name; if it cannot open, fileStream stays null and later
                                    // chunks are rejected.
                                    fileStream = new BufferedOutputStream(new FileOutputStream(filePath));
                                }catch (FileNotFoundException e){
                                    internalObserver.onError(Errors.E30006);
                                }
                            }
                        }catch (JSONException e){
                            internalObserver.onError(Errors.E30001);
                        }
                    } else {
                        // A binary frame is one chunk of the file announced by the last header.
                        byte[] bytes = new byte[buffer.data.limit()];
                        buffer.data.get(bytes);
                        // A chunk without an open transfer is dropped.
                        if(fileStream == null){
                            internalObserver.onError(Errors.E30006);
                            return;
                        }
                        // With size 2048 and 1536 bytes already received, a 1024-byte chunk gives
                        // 2560 > 2048, so the file is closed and the error raised; further chunks
                        // then hit the null-stream check.
                        if(receivedFileBytes + bytes.length > fileSize){
                            closeFile();
                            internalObserver.onError(Errors.E30006);
                            return;
                        }
                        receivedFileBytes += bytes.length;
                        Log.i("SendFile", "Receive binary file size: " + String.valueOf(receivedFileBytes));
                        try{
                            fileStream.write(bytes);
                            // Flushing each chunk keeps the file on disk current if the transfer
                            // stops partway.
                            fileStream.flush();
                            // A chunk of 1024 bytes after 1024 already received reaches 2048 and
                            // completes the transfer; a header with size 0 completes only on an
                            // empty binary frame, since any non-empty chunk fails the size check
                            // above.
                            if(receivedFileBytes == fileSize) {
                                fileStream.close();
                                fileStream = null;
                                if(receiverObserver != null){
                                    receiverObserver.file(new File(filePath));
                                }
                                Log.i("SendFile", "Receive file finish");
                            }
                        }catch (IOException e){
                            internalObserver.onError(Errors.E30006);
                        }
                    }
                }
            });
        }
    }

    /**
     * The same handler follows both the remote offer and the local answer, so its set callbacks
     * fire once for each.
     */
    private class SdpHandler implements SdpObserver {

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Receiver.this.rtCat.getLog().l(Log.DEBUG, "answer onCreateSuccess");
            Receiver.this.rtCat.getLog().l(Log.VERBOSE, "sessionDescription.description");
            // The rewritten answer text is both set locally and sent, so both ends see the same
            // codec order.
            final String sdp = rtCat.preferCodec(sessionDescription.description, rtCat.getCodec().toString(), false);
            // setLocalDescription is queued on the executor, while the answer JSON below is sent
            // straight from the callback thread, so the answer can reach internalObserver before
            // the local description is applied.
            rtCat.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                    if(peerConnection != null){
                        peerConnection.setLocalDescription(sdpObserver, sessionDescription);
                    }
                }
            });
            JSONObject ret = new JSONObject();
            try{
                ret.put("to", remoteId);
                JSONObject jsonSDP = new JSONObject();
                // The type is sent in lower case, giving "answer".
                jsonSDP.put("type", SessionDescription.Type.ANSWER.toString().toLowerCase());
                jsonSDP.put("sdp", sdp);
                ret.put("sdp", jsonSDP);
                ret.put("channelId", channelId);
                internalObserver.onAnswer(ret);
            }catch (JSONException e){
                internalObserver.onError(Errors.E50000);
            }
        }

        @Override
        public void onSetSuccess() {
            Receiver.this.rtCat.getLog().l(Log.DEBUG, "SDP onSetSuccess");
        }

        /**
         * Creation and set failures both map to E30001, the same code used for malformed text
         * messages.
         */
        @Override
        public void onCreateFailure(String s) {
            Receiver.this.rtCat.getLog().l(Log.DEBUG, "onCreateFailure");
            internalObserver.onError(Errors.E30001);
        }

        @Override
        public void onSetFailure(String s) {
            Receiver.this.rtCat.getLog().l(Log.DEBUG, "onSetFailure");
            internalObserver.onError(Errors.E30001);
        }
    }

    /**
     * Closes the file being received, if any; what was written of it stays on disk.
     */
    private void closeFile(){
        // Called before each new file header, on overflow and from closeInternal; nulling the
        // stream makes any later binary frame report E30006.
        if(fileStream != null){
            try{
                fileStream.close();
            }catch (IOException e){
                // the stream is dropped below
            }
            fileStream = null;
        }
    }


    /**
     * All three timers start at once with no delay. The inherited timer posts a getStats poll to
     * the executor every second; statsTimer and reportTimer build their reports on their own Timer
     * threads from the fields that the poll fills.
     */
    public void enabledLogToServer(){
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Receiver.this.rtCat.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        enabledLogToServerInternal();
                    }
                });
            }
        }, 0, 1000);
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Until a poll has seen CONNECTED ICE and a track, both flags are false and
                // nothing is emitted.
                if(videoEnabled || audioEnabled){
                    try{
                        JSONObject stats = new JSONObject();
                        stats.put("id", channelId);
                        stats.put("opposite", remoteId);
                        stats.put("clientType", "Android");
                        stats.put("role", role);
                        stats.put("totalBytesReceived",videoBytesReceived + audioBytesReceived);
                        stats.put("totalBitrate", videoBitrate + audioBitrate);
                        if(videoEnabled){
                            JSONObject video = new JSONObject();
                            video.put("bitrate", videoBitrate);
                            video.put("bytesReceived", videoBytesReceived);
                            video.put("DecodeMs", videoDecodeMs);
                            video.put("CurrentDelayMs", videoDelayMs);
                            video.put("packetsLossRate",videoPacketLossRate);
                            video.put("CodecName",videoCodecName);
                            video.put("height",videoHeight);
                            video.put("width", videoWidth);
                            video.put("fps",videoFps);
                            video.put("jitter", videoJitter);
                            video.put("connectType",videoConnectType);
                            // Latest score read back from VideoQuality after the last video poll.
                            video.put("mos", mos);
                            stats.put("video", video);
                        }
                        if(audioEnabled){
                            JSONObject audio = new JSONObject();
                            audio.put("bitrate", audioBitrate);
                            audio.put("bytesReceived", audioBytesReceived);
                            audio.put("packetsLossRate", audioPacketLossRate);
                            audio.put("CurrentDelayMs", audioDelayMs);
                            audio.put("jitter", audioJitter);
                            audio.put("connectType", audioConnectType);

                            stats.put("audio", audio);
                        }
                        if(Receiver.this.receiverObserver != null){
                            Receiver.this.receiverObserver.log(stats);
                        }
                    }catch (JSONException e){
                        Receiver.this.internalObserver.onError(Errors.E50000);
                    }
                }
            }
        }, 0, 1000);
        reportTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(videoEnabled || audioEnabled){
                    try{
                        JSONObject stats = new JSONObject();
                        stats.put("id", channelId);
                        stats.put("opposite", remoteId);
                        stats.put("clientType", "Android");
                        stats.put("role", role);
                        stats.put("totalBytesReceived", videoBytesReceived + audioBytesReceived);
                        stats.put("totalBitrate", videoBitrate + audioBitrate);
                        if(videoEnabled){
                            JSONObject video = new JSONObject();
                            video.put("bitrate", videoBitrate);
                            video.put("bytesReceived", videoBytesReceived);
                            stats.put("video", video);
                        }
                        if(audioEnabled){
                            JSONObject audio = new JSONObject();
                            audio.put("bitrate", audioBitrate);
                            audio.put("bytesReceived", audioBytesReceived);
                            stats.put("audio", audio);
                        }
                        // Called without a null check, unlike receiverObserver above.
                        internalObserver.onStats(stats);
                    }catch (JSONException e){
                        internalObserver.onError(Errors.E50000);
                    }
                }
            }
        }, 0, 10000);
    }

    /**
     * Polls only while ICE is CONNECTED, and needs remoteStream, which onAddStream sets before the
     * timers start. Each getStats result arrives asynchronously and overwrites the shared fields
     * that the report timers read.
     */
    public void enabledLogToServerInternal() {
        if(peerConnection != null && peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED){
            if(remoteStream.hasVideo()){
                videoEnabled = true;
                peerConnection.getStats(new StatsObserver() {
                    @Override
                    public void onComplete(StatsReport[] statsReports) {
                        for (int i = 0; i < statsReports.length; i++) {
                            StatsReport report = statsReports[i];
                            for (int j = 0; j < report.values.length; j++) {
                                // Every report in the array carrying this name overwrites the
                                // values, so the last match wins.
                                if(report.values[j].name.equals("bytesReceived")){
                                    // The raw counter is divided by 1024, so this value is in KiB.
                                    double receivedKiB = Double.parseDouble(report.values[j].value) / 1024;
                                    // On the first sample the baseline equals the sample, so the
                                    // bitrate below comes out as 0.
                                    if(videoBytesReceived <= 0){
                                        videoBytesReceived = receivedKiB;
                                    }
                                    // For example, a previous 500 KiB and a current 620 KiB give
                                    // 120 for this one-second poll.
                                    videoBitrate = Util.toDouble((receivedKiB - videoBytesReceived) / 1);
                                    videoBytesReceived = Util.toDouble(receivedKiB);
                                }
                                if(report.values[j].name.equals("packetsLost")){
                                    videoPacketsLost = Integer.parseInt(report.values[j].value);
                                }
                                if(report.values[j].name.equals("packetsReceived")){
                                    videoPacketsReceived = Integer.parseInt(report.values[j].value);
                                }
                                if(report.values[j].name.equals("googCodecName")){
                                    videoCodecName = report.values[j].value;
                                }
                                if(report.values[j].name.equals("googDecodeMs")){
                                    // The values are parsed as integers, so a decimal string would
                                    // throw NumberFormatException inside this callback.
                                    videoDecodeMs = Integer.parseInt(report.values[j].value);
                                }
                                if(report.values[j].name.equals("googCurrentDelayMs")){
                                    videoDelayMs = Integer.parseInt(report.values[j].value);
                                }
                                if(report.values[j].name.equals("googFrameHeightReceived")){
                                    videoHeight = Integer.parseInt(report.values[j].value);
                                }
                                if(report.values[j].name.equals("googFrameWidthReceived")){
                                    videoWidth = Integer.parseInt(report.values[j].value);
                                }
                                if(report.values[j].name.equals("googFrameRateDecoded")){
                                    videoFps = Integer.parseInt(report.values[j].value);
                                }
                                if(report.values[j].name.equals("googJitterBufferMs")){
                                    videoJitter = Integer.parseInt(report.values[j].value);
                                }
                                if(report.values[j].name.equals("googRemoteCandidateType")) {
                                    Log.d("测试", "video + googRemoteCandidateType");
                                    videoConnectType = report.values[j].value;
                                }
                            }
                        }
                        // With 0 packets received the divisor becomes 1, so the loss rate is the
                        // raw lost count times 100.
                        if(videoPacketsReceived <= 1){
                            videoPacketsReceived = 1;
                        }
                        // Lost 5 of 200 gives 5*100/200 = 2; lost 5 of 300 gives 500/300 = 1 after
                        // integer division.
                        videoPacketLossRate = videoPacketsLost * 100 / videoPacketsReceived;

                        // Jitter, loss rate, frame size and fps from this poll go into
                        // VideoQuality, and the resulting score is stored for the one-second
                        // report.
                        videoQuality.addVideoInfo(videoJitter, videoPacketLossRate, videoWidth, videoHeight, videoFps);
                        mos = videoQuality.getSubjectQuality();
                    }

                }, remoteStream.getVideoTrack());
            }

            // Same steps as for video, restricted to the audio track, without codec, frame, decode
            // or score fields.
            if(remoteStream.hasAudio()){
                audioEnabled = true;
                peerConnection.getStats(new StatsObserver() {
                    @Override
                    public void onComplete(StatsReport[] statsReports) {
                        for (int i = 0; i < statsReports.length; i++) {
                            StatsReport report = statsReports[i];
                            for (int j = 0; j < report.values.length; j++) {
                                if(report.values[j].name.equals("bytesReceived")){
                                    double receivedKiB = Double.parseDouble(report.values[j].value) / 1024;
                                    if(audioBytesReceived <= 0){
                                        audioBytesReceived = receivedKiB;
                                    }
                                    audioBitrate = (receivedKiB - audioBytesReceived) / 1;
                                    audioBytesReceived = Util.toDouble(receivedKiB);
                                }
                                if(report.values[j].name.equals("packetsLost")){
                                    audioPacketsLost = Integer.parseInt(report.values[j].value);
                                }
                                if(report.values[j].name.equals("packetsReceived")){
                                    audioPacketsReceived = Integer.parseInt(report.values[j].value);
                                }
                                if(report.values[j].name.equals("googCurrentDelayMs")){
                                    audioDelayMs = Integer.parseInt(report.values[j].value);
                                }
                                if(report.values[j].name.equals("googJitterBufferMs")){
                                    audioJitter = Integer.parseInt(report.values[j].value);
                                }

                                if(report.values[j].name.equals("googRemoteCandidateType")) {
                                    audioConnectType = report.values[j].value;
                                }
                            }
                        }
                        if(audioPacketsReceived <= 1){
                            audioPacketsReceived = 1;
                        }
                        // Lost 3 of 150 gives 300/150 = 2 percent.
                        audioPacketLossRate = audioPacketsLost * 100 / audioPacketsReceived;
                    }
                }, remoteStream.getAudioTrack());
            }
        }
    }
}
