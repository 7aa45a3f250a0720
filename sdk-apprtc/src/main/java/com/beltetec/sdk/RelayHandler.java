/*
 * Runs WebRTC signalling over a WebSocket. connect opens the socket, and SocketListener sends an
 * empty __join event once it is open. Each incoming text frame is parsed and passed to onMessage,
 * which calls, by reflection, the public method whose name equals the frame's eventName. The
 * connected handler records the peer ids and ICE servers that later Senders and Receivers are
 * built with. Outgoing events all go through sendEvent as {eventName, data} envelopes. The shared
 * peer list, senders map and receivers map are emptied by release, which also runs whenever the
 * socket disconnects.
 */
package com.beltetec.sdk;

import android.util.Log;

import com.beltetec.sdk.exceptions.SessionConnectException;
import com.beltetec.sdk.tools.L;
import com.beltetec.sdk.websocket.WebSocket;
import com.beltetec.sdk.websocket.WebSocketAdapter;
import com.beltetec.sdk.websocket.WebSocketException;
import com.beltetec.sdk.websocket.WebSocketFactory;
import com.beltetec.sdk.websocket.WebSocketFrame;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Handles WebRTC signalling through a relay WebSocket server
 *
 * @see Session.SessionHandler
 */
class RelayHandler extends Session.SessionHandler {
    private static final String TAG="RelayHandler";
    private WebSocket socket;
    /**
     * Ids of the other peers in the room. The connected and in events add to it, and the out event
     * removes from it. send() sends one fetch per entry.
     */
    private ArrayList wits = new ArrayList();
    private L log;
    /**
     * Maps a channel id to its Sender. link adds entries, and over-offer events and answer-type
     * ice events look them up.
     */
    private HashMap senders = new HashMap();
    /**
     * Two levels: peer id, then channel id, then Receiver. One peer can stream several channels,
     * and closePeer can close all of them together.
     */
    private HashMap receivers = new HashMap();
    /**
     * Filled only by the connected event, so a Sender or Receiver created before that event gets
     * an empty list.
     */
    private List iceServers = new ArrayList();
    private String selfId = null;

    /**
     * Ice servers and own id are received in the connected event
     */
    public RelayHandler(L logger, Session.SessionObserver sessionObserver, RTCat rtCat) {
        super(rtCat, sessionObserver);
        this.log = logger;
    }

    /**
     * Join in session
     */
    @Override
    public void connect(String url, int connectTimeout) {
        try {
            SSLContext context = SSLContext.getDefault();
            // Each call builds a new socket that uses the default SSL context, the protocol from
            // Configs and a listener that drives the rest of the session.
            socket = new WebSocketFactory().setSSLContext(context).setConnectionTimeout(connectTimeout).createSocket(url).addProtocol(Configs.RTCAT_PROTOCOL).addListener(new SocketListener());
            // Blocks until the handshake finishes or fails. On success the listener's onConnected
            // sends the join event.
            socket.connect();
        } catch (IOException e) {
            log.e(e);
            // Every connect failure is logged and then reported to the observer as a
            // SessionConnectException message.
            connectFailed(e);
        } catch (NoSuchAlgorithmException e) {
            log.e(e);
            connectFailed(e);
        } catch (WebSocketException e) {
            log.e(e);
            connectFailed(e);
        }
    }

    /**
     * Handle server message by invoking the public method named after the event
     *
     * @param eventName
     * @param data
     */
    @Override
    public void onMessage(String eventName, JSONObject data) {
        try {
            Log.d(TAG, eventName);
            Log.d(TAG, data.toString());
            // The event name must exactly match a public one-JSONObject method of this class; for
            // example, an event "handleIn" runs handleIn(data). Unknown names and exceptions
            // thrown inside handlers are all caught here and only printed.
            Method mt = this.getClass().getMethod(eventName, JSONObject.class);
            mt.invoke(this, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @param data iceServers / you / connections
     */
    public void handleConnected(JSONObject data) throws JSONException {
        log.l(L.DEBUG, "session (connected)");
        // The iceServers, you and connections keys are all required. A missing key throws before
        // the observer is told.
        JSONArray iceServerList = data.getJSONArray("iceServers");//ice list
        selfId = data.getString("you");
        // Ids are appended, not replaced, so ids left over from an earlier connected event stay in
        // the list.
        for (int i = 0; i < data.getJSONArray("connections").length(); i++) {
            wits.add(data.getJSONArray("connections").getString(i));
        }
        for (int i = 0; i < iceServerList.length(); i++) {
            JSONObject temp = iceServerList.getJSONObject(i);
            // Every ICE entry must have url, username and credential keys.
            PeerConnection.IceServer iceServer = new PeerConnection.IceServer(temp.getString("url"), temp.getString("username"), temp.getString("credential"));
            this.iceServers.add(iceServer);
        }
        if (observer != null) {
            // The observer receives the live wits list itself, so it later sees in and out
            // changes.
            observer.connected(wits);
        }
        log.l(L.DEBUG, wits.toString() + " in rooms");
    }

    /**
     * Someone joins
     *
     * @param data wit 's id
     */
    public void handleIn(JSONObject data) throws JSONException {
        log.l(L.DEBUG, "session (in)");
        String newer = data.getString("tokenId");
        // The id is added without a duplicate check. If the same tokenId arrives twice it is
        // stored twice, and one later out removes only one copy.
        wits.add(newer);
        if (observer != null) {
            observer.in(newer);
        }
    }

    /**
     * Receive message
     *
     * @param data message & from
     */
    public void handleMessage(JSONObject data) throws JSONException {
        log.l(L.DEBUG, "session (message)");
        String from = data.getString("from");
        String message = data.getString("message");
        if (observer != null) {
            observer.message(from, message);

        }
    }

    /**
     * Someone leaves
     *
     * @param data
     */
    public void handleOut(JSONObject data) throws JSONException {
        log.l(L.DEBUG, "session (out)");
        String out = data.getString("tokenId");
        // Removes the first copy of the id. closePeer then closes every Receiver that peer had
        // opened.
        wits.remove(out);
        closePeer(out);
        if (observer != null) {
            observer.out(out);

        }
    }

    /**
     * Creates a receiver for a remote offer and answers it
     *
     * @param data
     */
    public void handleAnswer(JSONObject data) throws JSONException {
        log.l(L.DEBUG, "session (answer)");
        JSONObject config = data.getJSONObject("config");
        String from = data.getString("from");
        JSONObject offer = data.getJSONObject("sdp");
        final String channelId = data.getString("channelId");
        // The Receiver is built from the remote offer and the ICE servers known now. Its observer
        // sends its answer, candidates and logs back to the server as __answer, __ice and __log
        // events.
        final Receiver receiver = new Receiver(from, null, false, offer, iceServers, channelId, rtCat, log);
        receiver.addInternalObserver(new Receiver.ReceiverObserver() {
            @Override
            public void onError(Errors e) {

            }

            @Override
            public void onAnswer(JSONObject sdp) {
                RelayHandler.this.sendEvent("__answer", sdp);
            }

            @Override
            public void onIce(JSONObject ice) {
                RelayHandler.this.sendEvent("__ice", ice);
            }

            @Override
            public void onLog(JSONObject log) {
                RelayHandler.this.sendEvent("__log", log);

            }

            @Override
            public void onClose() {
                receiver.close();
            }
        });
        if (observer != null) {
            // The observer gets the receiver before it is stored in receivers.
            observer.remote(receiver);
        }
        // Finds or creates the sending peer's channel map. A second offer with the same channelId
        // from the same peer replaces the stored entry.
        HashMap list = new HashMap();
        if (receivers.get(from) != null) {
            list = (HashMap) receivers.get(from);
        } else {
            receivers.put(from, list);
        }
        list.put(channelId, receiver);
    }

    /**
     * @param data
     */
    public void handleOverOffer(JSONObject data) throws JSONException {
        log.l(L.DEBUG, "session (over offer)");
        // The channelId names a Sender created by link. The remote SDP is applied first, and only
        // then is the Sender given to the observer as local.
        Sender sender = (Sender) senders.get(data.getString("channelId"));
        sender.setRemoteDescription(data.getJSONObject("sdp"));
        if (observer != null) {
            observer.local(sender);
        }
    }

    /**
     * @param data
     */
    public void handleIce(JSONObject data) throws JSONException {
        log.l(L.DEBUG, "session (ice)");
        Channel channel = null;
        // Type "answer" means the candidate is for one of our Senders, found by channelId alone.
        // Type "offer" means it is for a Receiver, found by peer id and then channel id.
        // Candidates for channels not found are dropped.
        if (data.getString("type").equals("answer")) {
            channel = (Sender) senders.get(data.getString("channelId"));
        } else if (data.getString("type").equals("offer")) {
            HashMap map = (HashMap) receivers.get(data.getString("from"));
            if (map != null) {
                channel = (Channel) map.get(data.getString("channelId"));
            }
        }
        if (channel != null) {
            channel.candidate(data.getJSONObject("candidate"));
        }
    }

    /**
     * @param data
     */
    public void handleError(JSONObject data) throws JSONException {
        log.l(L.ERROR, "session (error)");
        if (observer != null) {
            observer.error(data.getString("type"));
        }
    }

    /**
     * Allow others link localStream
     *
     * @param localStream
     */
    @Override
    public void link(LocalStream localStream) {
        log.l(L.DEBUG, "link ");
        // Built with the ICE servers known at this moment. Its offer, candidates and logs go out
        // as __link, __ice and __log events.
        final Sender sender = new Sender(null, null, false, iceServers, localStream, rtCat);
        sender.addInternalObserver(new Sender.SenderObserver() {
            @Override
            public void onError(Errors e) {

            }

            @Override
            public void onLink(JSONObject offer) {
                RelayHandler.this.sendEvent("__link", offer);
            }

            @Override
            public void onIce(JSONObject ice) {
                RelayHandler.this.sendEvent("__ice", ice);
            }

            @Override
            public void onLog(JSONObject log) {
                RelayHandler.this.sendEvent("__log", log);
            }

            @Override
            public void onClose() {
                sender.close();
            }
        });
        // Keyed by the sender's own id, which is the channelId that later over-offer and ice
        // events carry.
        senders.put(sender.getId(), sender);
    }

    /**
     * Link your stream to each peer
     *
     * @param sender
     */
    @Override
    public void send(Sender sender) {
        try {
            String eventName = "__fetch";
            JSONObject data = new JSONObject();
            // One data object is reused for every peer. This works because sendEvent turns it into
            // text before the next put overwrites "to". With wits [a, b], two __fetch events go
            // out, to a and then to b, with the same channelId. An empty list sends nothing.
            for (int i = 0; i < wits.size(); i++) {
                String to = (String) wits.get(i);
                data.put("channelId", sender.getId());
                data.put("to", to);
                sendEvent(eventName, data);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Link channel to a single peer
     *
     * @param sender
     * @param to
     */
    @Override
    public void sendTo(Sender sender, String to) {
        try {
            String eventName = "__fetch";
            JSONObject data = new JSONObject();
            data.put("channelId", sender.getId());
            data.put("to", to);
            sendEvent(eventName, data);
        } catch (JSONException e) {
        }
    }

    /**
     * Close all receivers of the known peers and clear state when user leaves rooms
     */
    @Override
    public void release() {
        // Receivers are closed for each known peer before the maps are cleared. Senders are only
        // removed from the map, not closed.
        for (int i = 0; i < wits.size(); i++) {
            closePeer((String) wits.get(i));
        }
        senders.clear();
        receivers.clear();
        wits.clear();
    }

    /**
     * Leave and disconnect to server
     */
    @Override
    public void disconnect() {
        // Disconnects only an open socket. The listener's onDisconnected then runs release and
        // tells the observer.
        if (socket != null && socket.isOpen()) {
            socket.disconnect();
        }
    }

    /**
     * Close receiver
     *
     * @param id
     */
    private void closePeer(String id) {
        // For an id with no receivers, nothing is closed and the remove has no effect.
        HashMap peerReceivers = (HashMap) receivers.get(id);
        if (peerReceivers != null) {
            for (Iterator<Receiver> i = peerReceivers.values().iterator(); i.hasNext(); ) {
                Receiver receiver = i.next();
                receiver.close();
            }
        }
        receivers.remove(id);
    }

    /**
     * Tells the observer that the server could not be reached
     *
     * @param e
     */
    private void connectFailed(Exception e) {
        if (observer != null) {
            observer.error(new SessionConnectException(e).getMessage());
        }
    }

    /**
     * Inner of Emit
     *
     * @param eventType
     * @param data
     */
    private void sendEvent(String eventType, JSONObject data) {
        JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("eventName", eventType);
            eventJson.put("data", data);
            // The envelope is sent as one text frame on the socket created by connect.
            socket.sendText(eventJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void sendMessage(String to, String msg) {
        try {
            // A message of 262144 (256 * 1024) characters or more is dropped without an event or a
            // log entry.
            if (msg.length() < 256 * 1024) {
                String eventName = "__message";
                JSONObject data = new JSONObject();
                data.put("message", msg);
                data.put("to", to);
                sendEvent(eventName, data);
            }
        } catch (JSONException e) {
            log.e(e);
        }
    }

    @Override
    public void broadcastMessage(String msg) {
        try {
            // Uses the same size limit as sendMessage. The data has no "to" field.
            if (msg.length() < 256 * 1024) {
                String eventName = "__broadcast";
                JSONObject data = new JSONObject();
                data.put("message", msg);
                sendEvent(eventName, data);
            }
        } catch (JSONException e) {
            log.e(e);
        }
    }

    @Override
    public ArrayList getWits() {
        // Returns the live list, not a copy.
        return this.wits;
    }


    /**
     * WebSocket listener
     */
    private class SocketListener extends WebSocketAdapter {
        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
            String eventName = "__join";
            // The join request carries an empty data object.
            JSONObject data = new JSONObject();
            sendEvent(eventName, data);
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException cause) {
            log.e(cause);
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
            // Runs on every disconnect, whichever side closed the socket: state is cleared first,
            // then the observer is told, then state is marked DISCONNECTED.
            release();
            if (observer != null) {
                observer.close();
            }
            state = Configs.ConnectState.DISCONNECTED;
            log.l(L.INFO, "disconnect");
        }

        @Override
        public void onTextMessage(WebSocket websocket, String text) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(text);
                String eventName = jsonObject.getString("eventName");
                // A frame missing eventName or data is only logged and never dispatched.
                JSONObject data = jsonObject.getJSONObject("data");
                // The raw envelope is logged at ASSERT level only when server logging is disabled.
                if (!rtCat.isEnabledServerLog()) {
                    log.l(L.ASSERT, jsonObject.toString());
                }
                onMessage(eventName, data);
            } catch (JSONException e) {
                log.e(e);
            }

        }


        @Override
        public void onError(WebSocket websocket, WebSocketException cause) {
            log.e(cause);
            if (observer != null) {
                // The observer gets a fixed message. The session state is not changed here.
                observer.error("session disconnected due to server error");
            }
        }
    }

}
