package com.beltetec.sdk;

import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

/**
 * <p>
 * This is base class for media communication and the super class for
 * <code>Sender</code> and <code>Receiver</code>
 * </p>
 *
 */
abstract class Peer {
    enum Role {
        Sender, Receiver
    }

    /* webrtc connection object */
    protected PeerConnection peerConnection;
    /* webrtc data channel object */
    protected DataChannel dataChannel = null;
    /* p2p communication id */
    protected String id;

    protected JSONObject attr;
    protected boolean hasData;
    /* ICE servers */
    protected List<PeerConnection.IceServer> iceServers;

    protected RTCat rtCat;
    /**
     * A new peer starts as DISCONNECTED.
     */
    protected Configs.ConnectState status = Configs.ConnectState.DISCONNECTED;

    /**
     * Each peer creates its own timer when it is constructed.
     */
    protected Timer statsTimer = new Timer();

    /**
     * Only stores its arguments; peerConnection stays null until it is set elsewhere.
     */
    Peer(String id, RTCat rtCat, boolean hasData, List<PeerConnection.IceServer> iceServers, JSONObject attr) {
        this.id = id;
        this.rtCat = rtCat;
        this.hasData = hasData;
        this.attr = attr;
        this.iceServers = iceServers;
    }

    /**
     * candidate
     *
     * @param candidate ICE candidate from server
     */
    public void candidate(JSONObject candidate) {
        try {
                String candidateString = candidate.getString("candidate");
                // Only candidates whose "candidate" string contains neither "tcp" nor "::" are
                // passed on; the rest are dropped without notice, and a missing key throws a
                // JSONException that the catch below prints.
                if (!candidateString.contains("tcp")&&!candidateString.contains("::")) {
                    this.candidateInternal(candidate);
                }

            } catch (Exception e) {
                e.printStackTrace();
        }
    }

    /**
     * Adds the candidate on rtCat's executor, not on the caller's thread, so peerConnection must
     * already be set when the task runs.
     */
    private void candidateInternal(final JSONObject candidate) {
        rtCat.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each of "sdpMid", "sdpMLineIndex" and "candidate" must be present; if one is
                    // missing, the JSONException is swallowed and the candidate is not added.
                    IceCandidate rc = new IceCandidate(candidate.getString("sdpMid"), candidate.getInt("sdpMLineIndex"),
                            candidate.getString("candidate"));
                    peerConnection.addIceCandidate(rc);
                } catch (JSONException e) {
                }
            }
        });
    }

    //=================setter getter
    public String getId() {
        return id;
    }


    public JSONObject getAttr() {
        return attr;
    }

}
