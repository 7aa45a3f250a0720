// Stand-in of the signalling server (stubs/, not the real service), for tests and the example: a
// WebSocket server on 127.0.0.1 that speaks the SDK's {"eventName", "data"} frames. It cannot read
// the RSA-encrypted query, so it names each connection with a fresh id of its own. Relay sessions
// are answered here too: a linked stream ends at this server, which offers it to fetchers.
package com.beltetec.stubs;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class SignalServer extends WebSocketServer {
    private final CountDownLatch listening = new CountDownLatch(1);
    private volatile Exception startError;
    /** Joined connections by id, in order of joining; guarded by itself. */
    private final Map<String, WebSocket> room = new LinkedHashMap<>();
    /** Linked streams by channelId: linker, sdp, config. */
    private final Map<String, JSONObject> links = new LinkedHashMap<>();
    private final List<JSONObject> logs = new CopyOnWriteArrayList<>();

    /** Port 0 takes a free one; see getPort() once started. */
    public SignalServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port), Collections.singletonList(
                new Draft_6455(Collections.emptyList(),
                        Collections.singletonList(new Protocol("rtcat-protocol")))));
        setReuseAddr(true);
    }

    /** Starts the server and returns once it listens. */
    public SignalServer startAndWait() throws Exception {
        start();
        if (!listening.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("signal server did not start");
        }
        if (startError != null) {
            throw startError;
        }
        return this;
    }

    /** The data of every __log frame received, oldest first. */
    public List<JSONObject> logs() {
        return new ArrayList<>(logs);
    }

    @Override
    public void onStart() {
        listening.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(UUID.randomUUID().toString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String id = conn.getAttachment();
        synchronized (room) {
            if (room.remove(id) != null) {
                for (WebSocket other : room.values()) {
                    send(other, "_remove_peer", new JSONObject().put("tokenId", id));
                }
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            listening.countDown();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JSONObject frame = new JSONObject(text);
        String event = frame.getString("eventName");
        JSONObject data = frame.optJSONObject("data");
        if (data == null) {
            data = new JSONObject();
        }
        String from = conn.getAttachment();
        synchronized (room) {
            switch (event) {
                case "__join": {
                    JSONObject ice = new JSONObject().put("url", "stun:127.0.0.1:3478")
                            .put("username", "").put("credential", "");
                    send(conn, "_peers", new JSONObject().put("you", from)
                            .put("connections", new JSONArray(room.keySet()))
                            .put("iceServers", new JSONArray().put(ice)));
                    for (WebSocket other : room.values()) {
                        send(other, "_join", new JSONObject().put("tokenId", from));
                    }
                    room.put(from, conn);
                    break;
                }
                case "__answer":
                case "__ice":
                    if (links.containsKey(data.optString("channelId"))) {
                        break; // the far end of a linked stream is this relay
                    }
                    // fall through
                case "__offer":
                    forward(conn, data.optString("to"), "_" + event.substring(2), data.put("from", from));
                    break;
                case "__message":
                    forward(conn, data.optString("to"), "_message",
                            new JSONObject().put("from", from).put("message", data.opt("message")));
                    break;
                case "__broadcast":
                    for (Map.Entry<String, WebSocket> peer : room.entrySet()) {
                        if (!peer.getKey().equals(from)) {
                            send(peer.getValue(), "_message",
                                    new JSONObject().put("from", from).put("message", data.opt("message")));
                        }
                    }
                    break;
                case "__log":
                    logs.add(data);
                    break;
                case "__link": {
                    String channelId = data.getString("channelId");
                    JSONObject sdp = data.getJSONObject("sdp");
                    links.put(channelId, new JSONObject().put("linker", from).put("sdp", sdp)
                            .put("config", data.opt("config")));
                    String answer = PeerConnection.answerFor(sdp.getString("sdp"), "relay" + links.size());
                    send(conn, "_answer", new JSONObject().put("channelId", channelId)
                            .put("sdp", new JSONObject().put("type", "answer").put("sdp", answer)));
                    break;
                }
                case "__fetch": {
                    String channelId = data.optString("channelId");
                    JSONObject link = links.get(channelId);
                    if (link == null) {
                        send(conn, "_error", new JSONObject().put("type", "no link " + channelId));
                    } else {
                        forward(conn, data.optString("to"), "_offer", new JSONObject()
                                .put("from", link.getString("linker")).put("channelId", channelId)
                                .put("sdp", link.getJSONObject("sdp")).put("config", link.opt("config")));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /** Sends to the joined peer named to, or an _error to the sender when there is none. */
    private void forward(WebSocket sender, String to, String event, JSONObject data) {
        WebSocket target = room.get(to);
        if (target == null) {
            send(sender, "_error", new JSONObject().put("type", "no peer " + to));
        } else {
            send(target, event, data);
        }
    }

    private static void send(WebSocket conn, String event, JSONObject data) {
        if (conn.isOpen()) {
            conn.send(new JSONObject().put("eventName", event).put("data", data).toString());
        }
    }

    /** Runs the server on the port given as the first argument (default 3000) until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3000;
        new SignalServer(port).startAndWait();
        System.out.println("signal server on ws://127.0.0.1:" + port + "/");
    }
}
