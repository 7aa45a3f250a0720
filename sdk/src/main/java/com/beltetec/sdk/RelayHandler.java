/*
 * Runs the signaling side of a WebRTC session over one WebSocket. connect opens the socket, the
 * listener sends "__join" once the handshake completes, and each incoming text frame is split into
 * an eventName and a data object and dispatched by reflection to the public method of exactly that
 * name, such as "_peers" or "_offer". _peers stores this client's token, the peer list and the ICE
 * servers that every later Sender and Receiver is built with, so link is meant to follow it.
 * Outgoing Senders are kept in connector by channel id, and incoming Receivers are kept in remote
 * by user and then channel id. release closes both sets once, and a socket disconnect triggers it.
 */
package com.beltetec.sdk;

import android.util.Log;

import com.beltetec.sdk.tools.L;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

class RelayHandler extends Session.SessionBase {

    private final static String TAG = "RelayHandler";
    private L log;
    /**
     * Channel id to Sender, filled by link and looked up by _answer and by _ice for candidates of
     * type "answer".
     */
    private HashMap connector;
    private HashMap remote;  //user -> (channelId -> Receiver)

    /**
     * Token ids of the other peers, built by _peers and _join and pruned by _remove_peer; send
     * addresses each entry, and getWits hands out this same list.
     */
    private ArrayList wits;

    /**
     * Filled from the "iceServers" array in _peers and passed to each Sender and Receiver created
     * afterwards, so anything built before _peers gets the list while it is still empty.
     */
    private List iceServers;
    private String selfToken = null;
    /**
     * Makes release run once, so the release inside onDisconnected does nothing if the caller
     * already released.
     */
    private boolean isRelease = false;
    private WebSocket socket;

    public RelayHandler(L log, Session.SessionObserver observer, RTCat rtCat) {
        super(rtCat, observer);
        wits = new ArrayList();
        connector = new HashMap();
        remote = new HashMap();
        this.iceServers = new ArrayList();
        this.log = log;
    }

    @Override
    public void connect(String url, int timeout) {
        // SSLContext.getDefault covers wss URLs. The three failure types are handled identically:
        // each is logged and passed to connectFailed, and the socket field may then still refer to
        // the unconnected socket.
        SSLContext ctx = null;
        try {
            ctx = SSLContext.getDefault();
            socket = new WebSocketFactory().setSSLContext(ctx)
                    .setConnectionTimeout(timeout)
                    .createSocket(url).addProtocol(Configs.RTCAT_PROTOCOL).addListener(new SocketListener());
            socket.connect();
        } catch (IOException e) {
            log.e(e);
            connectFailed(e);
        } catch (NoSuchAlgorithmException e) {
            log.e(e);
            connectFailed(e);
        } catch (WebSocketException e) {
            log.e(e);
            connectFailed(e);
        }

    }

    @Override
    public void onMessage(String eventName, JSONObject data) {
        // getMethod matches only public methods whose single parameter is a JSONObject. An event
        // without such a method throws NoSuchMethodException, and an exception inside a handler
        // arrives wrapped in InvocationTargetException; both are only printed, so one bad event
        // never stops later frames.
        Class c = getClass();
        Method method = null;
        try {
            Log.d(TAG, eventName);
            Log.d(TAG, data.toString());
            method = c.getMethod(eventName, JSONObject.class);
            method.invoke(this, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void _peers(final JSONObject message) throws JSONException {
        log.l(L.DEBUG, "session (connected)");
        // Each ICE entry must carry "url", "username" and "credential". A missing field throws
        // JSONException before observer.connected runs, leaving wits already filled while
        // iceServers is partly filled.
        JSONArray ice_servers = message.getJSONArray("iceServers");
        selfToken = message.getString("you");
        for (int i = 0; i < message.getJSONArray("connections").length(); i++) {
            wits.add(message.getJSONArray("connections").getString(i));
        }
        for (int i = 0; i < ice_servers.length(); i++) {
            JSONObject server = ice_servers.getJSONObject(i);
            PeerConnection.IceServer is = new PeerConnection.IceServer(server.getString("url"), server.getString("username"), server.getString("credential"));
            iceServers.add(is);
        }
        // The observer receives the live wits list, not a snapshot.
        if (observer != null) {
            observer.connected(wits);
        }

        log.l(L.DEBUG, wits.toString() + " in rooms");
    }

    public void _join(JSONObject message) throws JSONException {
        log.l(L.DEBUG, "session (in)");
        String user = message.getString("tokenId");
        // The peer is appended without a duplicate check; List.remove in _remove_peer drops only
        // the first equal entry.
        wits.add(user);
        if (observer != null) {
            observer.in(user);
        }
    }

    public void _message(JSONObject message) throws JSONException {
        log.l(L.DEBUG, "session (message)");
        String from = message.getString("from");
        String m = message.getString("message");
        if (observer != null) {
            observer.message(from, m);
        }
    }

    public void _remove_peer(JSONObject message) throws JSONException {
        log.l(L.DEBUG, "session (out)");
        String user = message.getString("tokenId");
        // The peer leaves wits and has all its Receivers closed and forgotten before the observer
        // hears of it.
        wits.remove(user);
        clear(user);
        if (observer != null) {
            observer.out(user);
        }
    }

    /**
     * Handles an incoming offer by building one Receiver per channel. Its answer, candidates and
     * stats go back out as "__answer", "__ice" and "__log". The observer sees the Receiver before
     * it is stored in remote.
     */
    public void _offer(final JSONObject message) throws JSONException {
        log.l(L.DEBUG, "session (answer)");
        final JSONObject config = message.getJSONObject("config");
        final String from = message.getString("from");
        JSONObject sdp = message.getJSONObject("sdp");
        final String id = message.getString("channelId");
        final Receiver r = new Receiver(from, null, false, sdp, iceServers, id, rtCat, log);
        r.addInternalObserver(new Receiver.InternalObserver() {
                                  @Override
                                  public void onStats(JSONObject data) {
                                      socketSendMessage("__log", data);
                                  }

                                  @Override
                                  public void onAnswer(JSONObject data) {
                                      socketSendMessage("__answer", data);
                                  }

                                  @Override
                                  public void onCandidate(JSONObject data) {
                                      socketSendMessage("__ice", data);
                                  }

                                  @Override
                                  public void onError(Errors error) {

                                  }

                                  @Override
                                  public void onClosed() {
                                      r.close();
                                  }
                              }

        );

        if (observer != null) {
            observer.remote(r);
        }
        // Reuses the sender's existing channel map or registers a new one. A repeated channelId
        // overwrites the stored Receiver without closing it.
        HashMap channels = new HashMap();
        if (remote.get(from) != null) {
            channels = (HashMap) this.remote.get(from);
        } else {
            remote.put(from, channels);
        }
        channels.put(id, r);
    }

    public void _answer(JSONObject message) throws JSONException {
        log.l(L.DEBUG, "session (over offer)");
        final String id = message.getString("channelId");
        // The channelId must name a Sender stored by link; the observer gets that Sender only
        // after its answer is applied.
        Sender pc = (Sender) connector.get(id);
        pc.setAnswer(message.getJSONObject("sdp"));

        if (observer != null) {
            observer.local(pc);
        }
    }

    public void _ice(JSONObject message) throws JSONException {
        log.l(L.DEBUG, "session (ice)");
        BaseConnection pc = null;
        // A candidate of type "answer" belongs to one of this client's Senders, found by channelId
        // alone. A candidate of type "offer" belongs to a Receiver, found by "from" and then
        // "channelId". Any other type, or an id with no match, leaves pc null and the candidate is
        // dropped.
        if (message.getString("type").equals("answer")) {
            String id = message.getString("channelId");
            pc = connector.get(id) != null ? (Sender) connector.get(id) : null;
        } else if (message.getString("type").equals("offer")) {
            HashMap rtc = (HashMap) remote.get(message.getString("from"));
            pc = rtc != null ? (BaseConnection) rtc.get(message.getString("channelId")) : null;
        }
        if (pc != null) {
            pc.candidate(message.getJSONObject("candidate"));
        }
    }

    public void _error(JSONObject message) throws JSONException {
        log.l(L.ERROR, "session (error)");
        if (observer != null) {
            observer.error(message.getString("type"));
        }
    }

    @Override
    public void link(LocalStream stream) {
        log.l(L.DEBUG, "link ");
        // Only creates and registers the Sender. Its offer goes out as "__link", and peers are
        // asked to fetch it by send or sendTo.
        final Sender sender = new Sender(null, null, false, iceServers, stream, rtCat);
        sender.setSignalListener(new Sender.SignalListener() {
            @Override
            public void onReport(JSONObject data) {
                socketSendMessage("__log", data);
            }

            @Override
            public void onOffer(JSONObject data) {
                socketSendMessage("__link", data);
            }

            @Override
            public void onCandidate(JSONObject data) {
                socketSendMessage("__ice", data);
            }

            @Override
            public void onError(Errors error) {

            }

            @Override
            public void onClosed() {
                sender.close();
            }
        });
        connector.put(sender.getId(), sender);
    }

    @Override
    public void send(Sender s) {
        try {
            JSONObject message = new JSONObject();
            String id;
            // One JSONObject is reused with its fields overwritten, but socketSendMessage
            // serializes it at once, so each "__fetch" carries the current peer. An empty wits
            // list sends nothing.
            for (int i = 0; i < wits.size(); i++) {
                id = (String) wits.get(i);
                message.put("channelId", s.getId());
                message.put("to", id);
                socketSendMessage("__fetch", message);
            }
        } catch (JSONException e) {

        }

    }

    @Override
    public void sendTo(Sender s, String to) {
        try {
            JSONObject message = new JSONObject();
            message.put("channelId", s.getId());
            message.put("to", to);
            socketSendMessage("__fetch", message);
        } catch (JSONException e) {

        }
    }

    @Override
    public void release() {
        if (isRelease) return;
        isRelease = true;
        // Closes the Receivers of every peer in wits, then every Sender, and only then empties the
        // maps and the list.
        for (int i = 0; i < wits.size(); i++) {
            clear((String) wits.get(i));
        }
        for (Sender pc : (Collection<Sender>) connector.values()) {
            pc.close();
        }
        connector.clear();
        remote.clear();
        wits.clear();
    }

    @Override
    public void disconnect() {
        if (socket != null && socket.isOpen()) {
            // Only closes the socket; the cleanup and the observer's close callback happen in
            // onDisconnected.
            socket.disconnect();
        }
    }

    private void clear(String user) {
        HashMap channels = (HashMap) remote.get(user);
        if (channels != null) {
            for (Receiver pc : ((Collection<Receiver>) channels.values())) {
                pc.close();
            }
        }
        remote.remove(user);
    }

    private void socketSendMessage(String eventName, JSONObject data) {
        // Wraps the event in the same {"eventName", "data"} envelope that onTextMessage unpacks.
        // The socket must have been created by connect first.
        JSONObject object = new JSONObject();
        try {
            object.put("eventName", eventName);
            object.put("data", data);
            socket.sendText(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendMessage(String targetId, String message) {
        try {
            // Text of 262144 characters (256 × 1024) or more is dropped without any error; for
            // example, a 262143-character message is sent.
            if (message.length() < 262144) {
                JSONObject data = new JSONObject();
                data.put("message", message);
                data.put("to", targetId);
                socketSendMessage("__message", data);
            }
        } catch (JSONException e) {
            log.e(e);
        }
    }

    @Override
    public void broadcastMessage(String message) {
        try {
            // The length limit is the same as sendMessage's, but there is no "to" field.
            if (message.length() < 262144) {
                JSONObject data = new JSONObject();
                data.put("message", message);
                socketSendMessage("__broadcast", data);
            }
        } catch (JSONException e) {
            log.e(e);
        }
    }

    @Override
    public ArrayList getWits() {
        return wits;
    }

    /**
     * 连接管理
     */
    private class SocketListener extends WebSocketAdapter {
        /**
         * The handshake is followed first by "__join" with an empty data object.
         */
        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
            JSONObject data = new JSONObject();
            socketSendMessage("__join", data);
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) {
            log.e(exception);
        }

        @Override
        public void onDisconnected(WebSocket websocket,
                                   WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
                                   boolean closedByServer) {
            // Releasing comes before observer.close, so every connection is already closed when
            // the observer is notified.
            release();
            if (observer != null) {
                observer.close();
            }
            state = Configs.ConnectState.DISCONNECTED;
            log.l(L.INFO, "disconnect");
        }

        @Override
        public void onTextMessage(WebSocket websocket, String message) {
            JSONObject result = null;
            try {
                result = new JSONObject(message);
                String eventName = result.getString("eventName");
                JSONObject data = result.getJSONObject("data");
                // The full frame is logged locally only while server logging is disabled.
                if (!rtCat.isEnabledServerLog()) {
                    log.l(L.ASSERT, result.toString());
                }
                onMessage(eventName, data);
            } catch (JSONException e) {
                log.e(e);
            }
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException cause) {

            // Only reports the error; tearing down the session is left to onDisconnected.
            log.e(cause);
            if (observer != null) {
                observer.error("session disconnected due to server error");
            }
        }

    }
}
