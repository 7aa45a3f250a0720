package com.beltetec.sdk;

import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

/**
 * 点对点连接基类
 */
abstract class BaseConnection {

    protected String channelId;
    protected List iceServers;
    protected boolean data;
    protected PeerConnection peerConnection;
    protected DataChannel dataChannel = null;
    protected Configs.ConnectState connectState = Configs.ConnectState.DISCONNECTED;
    protected Timer timer = new Timer();
    protected RTCat rtCat;
    protected JSONObject attr;

	BaseConnection(String _id,RTCat _rtCat,boolean _data,List _ice_servers,JSONObject _attr) {
        channelId = _id;
        rtCat = _rtCat;
        data = _data;
        attr = _attr;
        iceServers = _ice_servers;
	}

    /**
     * Candidates whose text contains "tcp" or "::" are dropped. Note that this is a plain
     * substring check, so a match anywhere in the line counts.
     */
    public void candidate(JSONObject ice) {
        try {
            // TCP and IPv6 candidates are skipped
            if (ice.getString("candidate").contains("tcp") || ice.getString("candidate").contains("::")) {
            } else {
                addCandidate(ice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	private void addCandidate(final JSONObject ice) {

        // The candidate is added on the shared executor rather than on the signalling thread. It
        // relies on peerConnection being set by the time the task runs. A malformed candidate is
        // logged and skipped.
        rtCat.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    IceCandidate candidate = new IceCandidate(ice.getString("sdpMid"), ice.getInt("sdpMLineIndex"), ice.getString("candidate"));
                    peerConnection.addIceCandidate(candidate);
                } catch (JSONException e) {
                    rtCat.getLog().e(e);
                }
            }

        });

	}

    public String getId() {
        return channelId;
    }

    public JSONObject getAttr() {
        return attr;
    }

}
