/*
 * Manages a peer-to-peer room over a WebSocket signalling channel. connect opens the socket, and
 * SocketListener parses each text frame into an event name and data, which onMessage dispatches by
 * reflection to the matching underscore-prefixed method. Those handlers keep the peer list in
 * wits, the ICE server list, and two maps keyed by peer token: local holds outgoing Senders and
 * remote holds incoming Receivers, each as an inner map keyed by channel id. Senders and Receivers
 * send offers, answers, candidates and stats back through socketSendMessage, and a socket
 * disconnect triggers release, which closes the connections of the peers still listed.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * 点到点房间管理
 */
class P2pHandler extends Session.SessionBase {
    private final static String TAG = "P2pHandler";
    /**
     * Tokens of the other peers in the room, filled by _peers and _join and trimmed by
     * _remove_peer. Emptied by release.
     */
    private ArrayList wits = new ArrayList();
    /**
     * Peer token mapped to a HashMap of channel id to Sender; filled by send and sendTo, and read
     * by _answer and by _ice for candidates of type "answer".
     */
    private HashMap local = new HashMap();
    /**
     * Peer token mapped to a HashMap of channel id to Receiver; filled by _offer and read by _ice
     * for candidates of type "offer".
     */
    private HashMap remote = new HashMap();
    private String selfToken = null;
    /**
     * Filled by _peers with PeerConnection.IceServer entries and handed to every Sender and
     * Receiver built here.
     */
    private List iceServers = new ArrayList();
    private L log;
    private WebSocket socket;
    /**
     * Set by the first release call so that later calls return at once.
     */
    private boolean isRelease =false;

    public P2pHandler(L logger,Session.SessionObserver observer, RTCat rtCat) {
        super(rtCat,observer);
        log = logger;
    }

    /**
     * The timeout becomes the socket factory's connection timeout. The listener is attached before
     * connect, so the CONNECTED handler and the __join it sends are not missed. Each of the three
     * failure types is logged and passed to connectFailed.
     */
    public void connect(String url,int timeout) {
		Log.d(TAG , url);
        try {
			SSLContext ctx = SSLContext.getDefault();
            socket = new WebSocketFactory()
                    .setSSLContext(ctx)
                    .setConnectionTimeout(timeout)
                    .createSocket(url)
                    .addProtocol(Configs.RTCAT_PROTOCOL)
                    .addListener(new SocketListener());

            // In nv-websocket-client, connect() blocks until the handshake succeeds or fails, so
            // this method should not run on the UI thread.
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

    public void onMessage(String event, JSONObject data) {
        try {
			Log.d(TAG , event);
			Log.d(TAG , data.toString());
			// dispatch the signalling event to the handler method of the same name
			Method method = P2pHandler.class.getMethod(event, new Class[] { JSONObject.class });
			// getMethod also finds inherited public methods, so this check limits dispatch to
			// handlers declared in this class whose names start with an underscore; for example,
			// event "_join" reaches _join. An event with no matching method throws
			// NoSuchMethodException, and a handler's own exception arrives wrapped in
			// InvocationTargetException. Both are printed by the catch below, and the event is
			// dropped.
			if (method.getDeclaringClass() != P2pHandler.class || !method.getName().startsWith("_")) {
				log.l(L.ERROR, "unknown event " + event);
				return;
			}
			method.invoke(this, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one Sender per peer currently in wits, routes its signalling callbacks to socket
     * events, and records it under local so that later answer and ICE messages can find it.
     */
    public void send(final LocalStream stream,final boolean data,JSONObject attr) {
        log.l(L.VERBOSE, "session send");
		for (int n = 0; n < wits.size(); n++) {
            try {
                final String to= (String)wits.get(n);
				final Sender sender = new Sender(to,attr , data,iceServers,stream,rtCat);
                sender.setSignalListener(new Sender.SignalListener() {

                    @Override
                    public void onReport(JSONObject result) {
                        socketSendMessage("__log",result);
                    }

                    @Override
                    public void onOffer(JSONObject offer) {
                        socketSendMessage("__offer",offer);
                    }

                    @Override
                    public void onCandidate(JSONObject ice) {
                        socketSendMessage("__ice",ice);
                    }

                    @Override
                    public void onError(Errors _errors) {
                    }

                    @Override
                    public void onClosed() {
                        // Closing here leaves the Sender in local; only clear or release removes
                        // it.
                        sender.close();
                    }

                });

                // Reuses the peer's existing channel map, so several Senders to the same peer can
                // coexist under different ids.
                HashMap channels = new HashMap();
                if (local.get(to) != null) {
                    channels = (HashMap) local.get(to);
                } else {
                    local.put(to, channels);
                }
                channels.put(sender.getId(), sender);

                // Staggers creation: after peer n the thread sleeps n seconds. With three peers,
                // the waits are 0, 1 and 2 seconds, so send returns after about 3 seconds. An
                // interrupt is only logged, and the loop moves on to the next peer.
                Thread.sleep(n * 1000);
            } catch (InterruptedException e) {
                log.l(L.ERROR, e.toString());
            }
		}

	}

    /**
     * Reads "you" (own token), "connections" (tokens already in the room) and "iceServers"
     * (objects with url, username and credential). Tokens and servers are appended to the existing
     * lists, and the observer then receives the whole wits list.
     */
    public void _peers(JSONObject conf) throws JSONException {
        log.l(L.DEBUG, "session (connected)");

        JSONArray ice = conf.getJSONArray("iceServers");
        selfToken = conf.getString("you");
        for (int n = 0; n < conf.getJSONArray("connections").length(); n++) {
            wits.add(conf.getJSONArray("connections").getString(n));
        }
        for (int n = 0; n < ice.length(); n++) {
            JSONObject item = ice.getJSONObject(n);
            PeerConnection.IceServer is = new PeerConnection.IceServer(item.getString("url"), item.getString("username"),
                    item.getString("credential"));
            iceServers.add(is);
        }

        if(observer != null){
            observer.connected(wits);
        }
		log.l(L.DEBUG, wits.toString() + " in rooms");
    }

    /**
     * A newly arrived peer is added to wits, so a later send includes it; Senders that already
     * exist are not changed.
     */
    public void _join(JSONObject data) throws JSONException {
        log.l(L.DEBUG, "session (in)");
        String _token = data.getString("tokenId");
        wits.add(_token);
        if(observer != null){
            observer.in(_token);
        }
	}

    public void _message(JSONObject _msg) throws JSONException {
        log.l(L.DEBUG, "session (message)");
        String _user =_msg.getString("from");
        String _text =_msg.getString("message");

        if(observer != null){
            observer.message(_user,_text);
        }
	}

    /**
     * Drops the token from wits, then clear closes and removes every Sender and Receiver for that
     * peer before the observer is told.
     */
    public void _remove_peer(JSONObject _data) throws JSONException {
        log.l(L.DEBUG, "session (out)");
        String _token = _data.getString("tokenId");
        wits.remove(_token);
        clear(_token);
        if(observer != null){
            observer.out(_token);
        }
	}

    /**
     * Builds a Receiver from the remote offer. "config.data" decides whether it carries a data
     * channel, and "config.attr" is optional, passed as null when absent. The observer sees the
     * receiver before it is stored, and "channelId" becomes its key in remote so that ICE messages
     * for that channel can reach it.
     */
    public void _offer(JSONObject _data) throws JSONException {
        log.l(L.DEBUG, "session (answer)");
        JSONObject _conf = _data.getJSONObject("config");
        String _to = _data.getString("from");
        JSONObject _attr = null;
        if(_conf.has("attr")){
            _attr = _conf.getJSONObject("attr");
        }
        JSONObject _offer = _data.getJSONObject("sdp");
        final boolean _data_channel = _conf.getBoolean("data");
        final String _id = _data.getString("channelId");
        if(_attr != null){
            Log.d("attr" , _attr.toString());
        }else{
            Log.d("attr" , "null");
        }
        final Receiver receiver = new Receiver(_to,_attr,_data_channel,_offer,iceServers,_id,rtCat,log);

        receiver.addInternalObserver(new Receiver.InternalObserver() {

            @Override
            public void onStats(JSONObject result) {
                socketSendMessage("__log", result);
            }

            @Override
            public void onAnswer(JSONObject answer) {
                socketSendMessage("__answer", answer);
            }

            @Override
            public void onCandidate(JSONObject ice) {
                socketSendMessage("__ice", ice);
            }

            @Override
            public void onError(Errors _errors) {
            }

            @Override
            public void onClosed() {
                receiver.close();
            }

        });

        if(observer != null){
            observer.remote(receiver);
        }

        HashMap channels = new HashMap();
        // Holds Receivers from the remote map, keyed by the sender's channelId.
        if (remote.get(_to) != null) {
            channels = (HashMap) remote.get(_to);
        } else{
            remote.put(_to, channels);
        }
		channels.put(_id, receiver);
	}

    public void _answer(JSONObject _data) throws JSONException {
        log.l(L.DEBUG, "session (over offer)");
        String _to = _data.getString("from");
		// The peer token and channel id must both match a Sender made by send or sendTo; otherwise
		// a lookup yields null, this line throws, and onMessage prints the exception.
		Sender sender = (Sender) ((HashMap) local.get(_to)).get(_data.getString("channelId"));
        sender.setAnswer(_data.getJSONObject("sdp"));

        if(observer != null){
            observer.local(sender);
        }
	}

    /**
     * Only closes the socket; cleanup happens when the listener's onDisconnected calls release.
     */
    public void disconnect() {
        if(socket != null && socket.isOpen()){
            socket.disconnect();
        }
	}

    /**
     * A candidate tagged "answer" goes to our Sender for that peer and channel, and one tagged
     * "offer" goes to our Receiver. Other types and unknown peers or channel ids are ignored, and
     * BaseConnection.candidate then skips TCP and IPv6 candidates.
     */
    public void _ice(JSONObject _data) throws JSONException {
        log.l(L.DEBUG, "session (ice)");
        BaseConnection c = null;
        if (_data.getString("type").equals("answer")) {
			HashMap channels = (HashMap) local.get(_data.getString("from"));
			if (channels != null) {
				c = (BaseConnection) channels.get(_data.getString("channelId"));
			}
		} else if (_data.getString("type").equals("offer")) {
			HashMap channels = (HashMap) remote.get(_data.getString("from"));
			if (channels != null) {
				c = (BaseConnection) channels.get(_data.getString("channelId"));
			}
		}
		if (c != null) {
            c.candidate(_data.getJSONObject("candidate"));
		}
	}

    public void _error(JSONObject data) throws JSONException {
        log.l(L.ERROR, "session (error)");
        if(observer != null) {
            observer.error(data.getString("type"));
        }
	}

    /**
     * Same setup as send, but for one peer and without any delay; the peer does not have to be in
     * wits.
     */
    public void sendTo(final LocalStream stream,final boolean data,JSONObject attr,final String to) {

        final Sender sender = new Sender(to,attr,data,iceServers,stream,rtCat);
        sender.setSignalListener(new Sender.SignalListener() {

            @Override
            public void onReport(JSONObject result) {
                socketSendMessage("__log",result);
            }

            @Override
            public void onOffer(JSONObject offer) {
                socketSendMessage("__offer",offer);
            }

            @Override
            public void onCandidate(JSONObject ice) {
                socketSendMessage("__ice",ice);
            }

            @Override
            public void onError(Errors _errors) {
            }

            @Override
            public void onClosed() {
                sender.close();
            }

        });

        HashMap channels = new HashMap();
        if (local.get(to) != null) {
            channels = (HashMap) local.get(to);
        } else {
            local.put(to, channels);
        }
        channels.put(sender.getId(), sender);
	}

    /**
     * Closes the connections of every peer still in wits, then empties both maps and the peer
     * list.
     */
    public void release() {
        // Guards against a second run.
        if (isRelease){
            return;
        }
        isRelease =true;
        for (int n = 0; n < wits.size(); n++) {
            clear((String) wits.get(n));
        }
        local.clear();
        remote.clear();
        wits.clear();
    }

    /**
     * Closes all Senders and then all Receivers for one token and removes both map entries; a
     * token with no entries changes nothing.
     */
    private void clear(String token) {
        HashMap channels = (HashMap) local.get(token);
        if (channels != null) {
            for (Object v : channels.values()) {
                Sender s = (Sender) v;
                s.close();
            }
        }
        local.remove(token);
        channels = (HashMap) remote.get(token);
        if (channels != null) {
            for (Object v : channels.values()) {
                Receiver s = (Receiver) v;
                s.close();
            }
        }
        remote.remove(token);
    }

    /**
     * Wraps data in the same eventName/data envelope that onTextMessage unpacks; on a JSON error
     * the exception is printed and nothing is sent.
     */
    private void socketSendMessage(String eventName , JSONObject data) {
        JSONObject json = new JSONObject();
        try {
            json.put("eventName", eventName);
            json.put("data", data);
            socket.sendText(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendMessage(String to,String message) {
        try {
			// 2 << 17 is 262144, so a message of that length or longer is dropped without being
			// sent or reported.
			if (message.length() < (2 << 17)) {
				Log.d("TestP2pSessionActivity", "message:" + to + ":" + message);
                JSONObject data = new JSONObject();
				data.put("message", message);
				data.put("to", to);
                socketSendMessage("__message",data);
			}
        } catch (JSONException e) {
            log.e(e);
		}
	}

    public void broadcastMessage(String message) {
        try {
			if (message.length() < (2 << 17)) {
                JSONObject data = new JSONObject();
                data.put("message", message);
                socketSendMessage("__broadcast",data);
			}
        } catch (JSONException e) {
            log.e(e);
		}
	}

    public ArrayList getWits() {
        return wits;
	}

    private class SocketListener extends WebSocketAdapter {
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
            // Once the handshake succeeds, the state becomes CONNECTED and an empty __join is sent
            // to enter the room.
            state = Configs.ConnectState.CONNECTED;
            socketSendMessage("__join",new JSONObject());
		}

        public void onConnectError(WebSocket websocket, WebSocketException exception) {
            log.e(exception);
        }

        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
								   boolean closedByServer) {
            // Connections are released before the observer's close callback, and the state is set
            // to DISCONNECTED last.
            release();
            if (observer != null) {
                observer.close();
            }
            state = Configs.ConnectState.DISCONNECTED;
            log.l(L.INFO, "disconnect");
		}

        /**
         * A frame without eventName or an object-valued data is logged and dropped.
         */
        public void onTextMessage(WebSocket websocket, String text) {
            Log.d("TestP2pSessionActivity", "ss:" + text);
            try {
                JSONObject frame = new JSONObject(text);
                String event = frame.getString("eventName");
                JSONObject data = frame.getJSONObject("data");
                // The raw frame is logged locally only when server logging is disabled.
                if (!rtCat.isEnabledServerLog()){
                    log.l(L.ASSERT, frame.toString());
                }
                onMessage(event, data);
            } catch (JSONException e) {
                log.e(e);
            }
		}

        public void onError(WebSocket websocket, WebSocketException cause) {
            log.e(cause);
            // The observer gets a fixed message rather than the cause, and the socket is not
            // closed here.
            if(observer != null) {
                observer.error("session disconnected due to server error");
            }
		}
	}
}
