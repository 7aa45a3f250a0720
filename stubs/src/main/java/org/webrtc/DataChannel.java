// Stand-in for the native WebRTC engine's data channel (stubs/, not the real library): once its
// connection pairs with another in this process, send() hands a copy of the bytes to the peer
// channel, which keeps them until an observer is registered.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Delivery and state changes run on the shared signalling thread. Unlike the engine, this stub
 * never calls onBufferedAmountChange, and close() moves both ends straight to CLOSED without
 * passing through CLOSING.
 */
public class DataChannel {
    private final String label;
    private final PeerConnection owner;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private volatile DataChannel peer;
    private final Queue<Buffer> pending = new ArrayDeque<>();

    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    DataChannel(String label, PeerConnection owner) {
        this.label = label;
        this.owner = owner;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
        PeerConnection.SIGNALING.execute(this::deliverPending);
    }

    /** Refused (false) unless the channel is open. */
    public boolean send(Buffer buffer) {
        final DataChannel target = peer;
        if (state != State.OPEN || target == null) {
            return false;
        }
        ByteBuffer source = buffer.data.duplicate();
        final byte[] bytes = new byte[source.remaining()];
        source.get(bytes);
        owner.countData(bytes.length, true);
        final boolean binary = buffer.binary;
        PeerConnection.SIGNALING.execute(() -> target.receive(new Buffer(ByteBuffer.wrap(bytes), binary)));
        return true;
    }

    public void close() {
        DataChannel other = peer;
        PeerConnection.SIGNALING.execute(() -> changeState(State.CLOSED));
        if (other != null) {
            PeerConnection.SIGNALING.execute(() -> other.changeState(State.CLOSED));
        }
    }

    /** Runs on the signalling thread once both connections are paired. */
    void open(DataChannel peer) {
        this.peer = peer;
        changeState(State.OPEN);
    }

    private void receive(Buffer buffer) {
        owner.countData(buffer.data.remaining(), false);
        pending.add(buffer);
        deliverPending();
    }

    private void deliverPending() {
        Observer current = observer;
        while (current != null && !pending.isEmpty()) {
            current.onMessage(pending.poll());
        }
    }

    private void changeState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (newState == State.CLOSED) {
            peer = null;
        }
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }
}
