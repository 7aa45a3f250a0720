// Stand-in for the native WebRTC engine's peer connection (stubs/, not the real library). It runs
// in-process: offers and answers are SDP text with an m-line for each added track and the data
// channel, every set local description yields one host candidate on 127.0.0.1, and two
// connections of this process pair up through the ice-ufrag that each one's SDP names, once both
// hold both descriptions and a candidate of the other. The offerer then reports COMPLETED, the
// answerer CONNECTED, the data channels open, and video frames of the sent tracks reach the
// answerer's remote tracks. A remote description that is not SDP text fails to set. Callbacks run
// on one signalling thread, as in the engine.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pairing goes through a static ufrag registry shared by every connection in the process. tryPair
 * runs after each description or candidate, so whichever side becomes ready last pairs both.
 * Unlike the engine, no packets leave the process, the given constraints and configuration never
 * change the outcome, and media frames are handed over without being encoded or decoded.
 */
public class PeerConnection {
    static final Executor SIGNALING = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<String, PeerConnection> BY_UFRAG = new ConcurrentHashMap<>();
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final Pattern UFRAG = Pattern.compile("(?m)^a=ice-ufrag:(\\S+)");
    private static final Pattern MSID = Pattern.compile("^a=msid:(\\S+) (\\S+)$");

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum KeyType { RSA, ECDSA }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        /**
         * Nothing in this stub reads the ICE servers or the policies below, whereas the engine
         * uses the servers to gather server-reflexive and relay candidates.
         */
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.NEGOTIATE;
        public KeyType keyType = KeyType.ECDSA;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onIceCandidatesRemoved(IceCandidate[] candidates);
    }

    private final Observer observer;
    private final int number = COUNT.incrementAndGet();
    private final String ufrag = "pc" + number + "x" + Integer.toHexString(System.identityHashCode(this));
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<DataChannel> channels = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    /** Per track id: bytes, frames, last width, last height. */
    private final Map<String, long[]> trackCounters = new ConcurrentHashMap<>();
    /** Data channel: bytes sent, messages sent, bytes received, messages received. */
    private final long[] dataCounters = new long[4];
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private volatile IceGatheringState gatheringState = IceGatheringState.NEW;
    private MediaStream remoteStream;
    private PeerConnection peer;

    PeerConnection(Observer observer) {
        this.observer = observer;
        BY_UFRAG.put(ufrag, this);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label, this);
        synchronized (channels) {
            channels.add(channel);
        }
        return channel;
    }

    public boolean addStream(MediaStream stream) {
        synchronized (localStreams) {
            localStreams.add(stream);
        }
        return true;
    }

    /**
     * The constraints are ignored. The offer holds only the tracks and data channel already added,
     * whereas the engine also honors receive constraints such as OfferToReceiveVideo.
     */
    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.OFFER, offerSdp())));
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            SessionDescription offer = remoteDescription;
            if (offer == null || offer.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("no remote offer to answer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                        answerFor(offer.description, ufrag)));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription description) {
        SIGNALING.execute(() -> {
            localDescription = description;
            sdpObserver.onSetSuccess();
            gatheringState = IceGatheringState.GATHERING;
            observer.onIceGatheringChange(gatheringState);
            String mid = firstMid(description.description);
            observer.onIceCandidate(new IceCandidate(mid, 0,
                    "candidate:" + number + " 1 udp 2122260223 127.0.0.1 " + (50000 + number) + " typ host"));
            gatheringState = IceGatheringState.COMPLETE;
            observer.onIceGatheringChange(gatheringState);
            tryPair();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription description) {
        SIGNALING.execute(() -> {
            // Only the leading "v=0" is checked. Any text that starts with it is accepted, whereas
            // the engine parses the whole SDP and rejects malformed lines.
            if (!description.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("not an SDP description");
                return;
            }
            remoteDescription = description;
            sdpObserver.onSetSuccess();
            if (description.type == SessionDescription.Type.OFFER) {
                MediaStream stream = remoteStreamOf(description.description);
                if (!stream.audioTracks.isEmpty() || !stream.videoTracks.isEmpty()) {
                    remoteStream = stream;
                    observer.onAddStream(stream);
                }
            }
            tryPair();
        });
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * This stub always returns true and stores the candidate without reading its text, whereas the
     * engine parses the candidate and can refuse it.
     */
    public boolean addIceCandidate(final IceCandidate candidate) {
        SIGNALING.execute(() -> {
            remoteCandidates.add(candidate);
            tryPair();
        });
        return true;
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    public IceGatheringState iceGatheringState() {
        return gatheringState;
    }

    /** Reports what this connection carried: for one track, or for every track and the data channel. */
    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        SIGNALING.execute(() -> {
            List<StatsReport> reports = new ArrayList<>();
            for (MediaStream stream : streams()) {
                List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
                tracks.addAll(stream.videoTracks);
                for (MediaStreamTrack candidate : tracks) {
                    if (track == null || track == candidate) {
                        // Only one ssrc report per track and the single datachannel report are
                        // produced. The engine also reports transports, candidate pairs and
                        // codecs.
                        reports.add(trackReport(candidate, stream != remoteStream));
                    }
                }
            }
            if (track == null) {
                synchronized (dataCounters) {
                    reports.add(new StatsReport("datachannel", "datachannel", System.currentTimeMillis(),
                            new StatsReport.Value[]{
                                    new StatsReport.Value("bytesSent", Long.toString(dataCounters[0])),
                                    new StatsReport.Value("messagesSent", Long.toString(dataCounters[1])),
                                    new StatsReport.Value("bytesReceived", Long.toString(dataCounters[2])),
                                    new StatsReport.Value("messagesReceived", Long.toString(dataCounters[3]))}));
                }
            }
            statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        });
        return true;
    }

    public void close() {
        iceState = IceConnectionState.CLOSED;
        BY_UFRAG.remove(ufrag);
        synchronized (channels) {
            for (DataChannel channel : channels) {
                channel.close();
            }
        }
    }

    /**
     * An answer with the offer's m-lines and codecs, receive-only, naming ufrag. The signalling
     * stand-in's relay answers with it too.
     */
    public static String answerFor(String offer, String ufrag) {
        StringBuilder sdp = sessionPart(ufrag);
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("m=") || line.startsWith("c=") || line.startsWith("a=mid:")
                    || line.startsWith("a=rtpmap:") || line.startsWith("a=sctpmap:")) {
                sdp.append(line).append("\r\n");
            } else if (line.equals("a=sendonly")) {
                sdp.append("a=recvonly\r\n");
            }
        }
        return sdp.toString();
    }

    void countData(int bytes, boolean sent) {
        synchronized (dataCounters) {
            dataCounters[sent ? 0 : 2] += bytes;
            dataCounters[sent ? 1 : 3]++;
        }
    }

    private static StringBuilder sessionPart(String ufrag) {
        return new StringBuilder("v=0\r\no=- ").append(Math.abs((long) ufrag.hashCode()))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-ufrag:").append(ufrag).append("\r\n");
    }

    private String offerSdp() {
        StringBuilder sdp = sessionPart(ufrag);
        for (MediaStream stream : streams()) {
            for (AudioTrack track : stream.audioTracks) {
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\na=sendonly\r\n")
                        .append("a=msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n")
                        .append("a=rtpmap:111 opus/48000/2\r\n");
            }
            for (VideoTrack track : stream.videoTracks) {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96 98 100\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\na=sendonly\r\n")
                        .append("a=msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n")
                        .append("a=rtpmap:96 VP8/90000\r\na=rtpmap:98 VP9/90000\r\na=rtpmap:100 H264/90000\r\n");
            }
        }
        synchronized (channels) {
            if (!channels.isEmpty()) {
                sdp.append("m=application 9 DTLS/SCTP 5000\r\nc=IN IP4 0.0.0.0\r\na=mid:data\r\n")
                        .append("a=sctpmap:5000 webrtc-datachannel 1024\r\n");
            }
        }
        return sdp.toString();
    }

    private static String firstMid(String sdp) {
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("a=mid:")) {
                return line.substring("a=mid:".length());
            }
        }
        return "data";
    }

    private static String ufragOf(String sdp) {
        Matcher matcher = UFRAG.matcher(sdp);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** A stream with one track for each audio or video m-line of the offer, named by its msid. */
    private static MediaStream remoteStreamOf(String sdp) {
        MediaStream stream = null;
        String media = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                media = line.substring(2, line.indexOf(' '));
            }
            Matcher msid = MSID.matcher(line);
            if (msid.matches()) {
                if (stream == null) {
                    stream = new MediaStream(msid.group(1));
                }
                if ("audio".equals(media)) {
                    stream.addTrack(new AudioTrack(msid.group(2)));
                } else if ("video".equals(media)) {
                    stream.addTrack(new VideoTrack(msid.group(2)));
                }
            }
        }
        return stream != null ? stream : new MediaStream("remote");
    }

    private List<MediaStream> streams() {
        List<MediaStream> streams;
        synchronized (localStreams) {
            streams = new ArrayList<>(localStreams);
        }
        if (remoteStream != null) {
            streams.add(remoteStream);
        }
        return streams;
    }

    private StatsReport trackReport(MediaStreamTrack track, boolean sending) {
        long[] counters = trackCounters.getOrDefault(track.id() + sending, new long[4]);
        String direction = sending ? "Sent" : "Received";
        List<StatsReport.Value> values = new ArrayList<>();
        values.add(new StatsReport.Value("bytes" + direction, Long.toString(counters[0])));
        // Here the packet count is really a frame count: countFrame adds one per video frame, and
        // audio tracks stay at zero because no audio is carried.
        values.add(new StatsReport.Value("packets" + direction, Long.toString(counters[1])));
        if (track instanceof VideoTrack && counters[1] > 0) {
            values.add(new StatsReport.Value("googFrameWidth" + direction, Long.toString(counters[2])));
            values.add(new StatsReport.Value("googFrameHeight" + direction, Long.toString(counters[3])));
        }
        return new StatsReport("ssrc_" + track.id() + "_" + direction.toLowerCase(), "ssrc",
                System.currentTimeMillis(), values.toArray(new StatsReport.Value[0]));
    }

    private void countFrame(String trackId, boolean sending, VideoRenderer.I420Frame frame) {
        long[] counters = trackCounters.computeIfAbsent(trackId + sending, key -> new long[4]);
        synchronized (counters) {
            counters[0] += frame.data.length;
            counters[1]++;
            counters[2] = frame.width;
            counters[3] = frame.height;
        }
    }

    private void setIceState(IceConnectionState state) {
        iceState = state;
        observer.onIceConnectionChange(state);
    }

    private boolean ready() {
        return iceState != IceConnectionState.CLOSED && peer == null && localDescription != null
                && remoteDescription != null && !remoteCandidates.isEmpty();
    }

    /** Runs on the signalling thread after each description or candidate. */
    private void tryPair() {
        if (!ready()) {
            return;
        }
        PeerConnection other = BY_UFRAG.get(ufragOf(remoteDescription.description));
        if (other == null || !other.ready() || !ufrag.equals(ufragOf(other.remoteDescription.description))) {
            return;
        }
        final PeerConnection offerer = localDescription.type == SessionDescription.Type.OFFER ? this : other;
        final PeerConnection answerer = offerer == this ? other : this;
        peer = other;
        other.peer = this;
        if (answerer.remoteStream != null) {
            for (MediaStream stream : offerer.streams()) {
                for (final VideoTrack sent : stream.videoTracks) {
                    // Every sent video track feeds the answerer's first remote video track, unlike
                    // the engine, which maps each sent track to its own remote track.
                    final VideoTrack received = answerer.remoteStream.videoTracks.isEmpty()
                            ? null : answerer.remoteStream.videoTracks.getFirst();
                    if (received != null) {
                        // The sink hands the same frame object to the remote track synchronously
                        // on the sender's thread. The engine would encode the frame, transmit it
                        // and deliver a new decoded frame.
                        sent.addSink(frame -> {
                            if (offerer.iceState != IceConnectionState.CLOSED
                                    && answerer.iceState != IceConnectionState.CLOSED) {
                                offerer.countFrame(sent.id(), true, frame);
                                answerer.countFrame(received.id(), false, frame);
                                received.onFrame(frame);
                            }
                        });
                    }
                }
            }
        }
        offerer.setIceState(IceConnectionState.COMPLETED);
        answerer.setIceState(IceConnectionState.CONNECTED);
        List<DataChannel> offered;
        synchronized (offerer.channels) {
            offered = new ArrayList<>(offerer.channels);
        }
        for (DataChannel channel : offered) {
            DataChannel answered = answerer.createDataChannel(channel.label(), new DataChannel.Init());
            answerer.observer.onDataChannel(answered);
            channel.open(answered);
            answered.open(channel);
        }
    }
}
