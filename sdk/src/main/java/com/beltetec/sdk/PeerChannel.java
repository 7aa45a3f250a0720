/*
 * Holds the shared state of one WebRTC peer link named by id and feeds remote ICE candidates into
 * its PeerConnection. candidate() filters each incoming JSON candidate and passes accepted ones to
 * addCandidate, which builds an IceCandidate and adds it on the RTCat executor. After each call it
 * also checks local gathering: once gathering is COMPLETE, an error is logged if any of the three
 * candidateTypes flags is still false.
 */
package com.beltetec.sdk;

import com.beltetec.sdk.tools.L;

import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

abstract class PeerChannel {
    protected String id;
    protected RTCat rtCat;
    protected boolean data;
    protected PeerConnection peerConnection;
    protected Configs.ConnectState state = Configs.ConnectState.DISCONNECTED;
    protected DataChannel dataChannel = null;
    protected JSONObject attr;
    protected Timer timer = new Timer();
    protected List iceServers;

    protected CandidateTypes candidateTypes = new CandidateTypes();
    L log;

    PeerChannel(String id, RTCat rtCat, boolean dataChannel, List iceServers, JSONObject attr) {
        this.id = id;
        this.rtCat = rtCat;
        this.data = dataChannel;
        this.attr = attr;
        this.iceServers = iceServers;
        log = rtCat.getLog();
    }

    // ice
    public void candidate(JSONObject candidate) {
        try {
            // Drops any candidate whose SDP line contains "tcp" or "::", so TCP and IPv6
            // candidates are skipped; an entry lacking "candidate" throws, and the exception is
            // only printed.
            if (!candidate.getString("candidate").contains("tcp") && !candidate.getString("candidate").contains("::"))
                addCandidate(candidate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the candidate was skipped or failed, and needs peerConnection to be set
        // already.
        if (peerConnection.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE &&
                (!candidateTypes.host || !candidateTypes.srflx || !candidateTypes.relay) ) {
            log.l(L.ERROR, "gather candidate error");
        }
    }
    private void addCandidate(final JSONObject candidate) {
        // The candidate is added on the RTCat executor rather than the caller's thread. Malformed
        // JSON is logged and skipped.
        rtCat.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    IceCandidate ice = new IceCandidate(candidate.getString("sdpMid"), candidate.getInt("sdpMLineIndex"), candidate.getString("candidate"));
                    peerConnection.addIceCandidate(ice);
                } catch (JSONException e){
                    log.e(e);
                }
            }});
    }

    public String getId() {
        return id;
    }

    public JSONObject getAttr() {
        return attr;
    }

    /**
     * Flags for which local candidate kinds were seen; all start false, so the gathering check
     * fails until each one is set.
     */
    class CandidateTypes {
        public boolean host = false;
        public boolean srflx = false;
        public boolean relay = false;

        @Override
        public String toString() {
            return "host: " + host + " srflx: " + srflx + " relay: " + relay;
        }
    }
}
