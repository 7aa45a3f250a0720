/*
 * Robolectric tests of session signalling against a SignalServer on a free port: joining, wit
 * lists, direct and broadcast messages, leaving, errors for unknown peers and unreachable servers,
 * and how P2pHandler dispatches event names. connect() builds a fresh RTCat for each session,
 * waits for its init, then creates and connects the session and records both for teardown.
 * Teardown disconnects every session, stops the server and then releases every RTCat. Recorder
 * turns each SessionObserver callback into one line of text in a queue, so tests check callbacks
 * in order with next().
 */
package com.beltetec.sdk;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beltetec.sdk.tools.L;
import com.beltetec.stubs.SignalServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class P2pSessionTest {
    private static final int WAIT_SECONDS = 10;
    private SignalServer server;
    /**
     * Filled by connect() so that teardown reaches every session and RTCat, including those of
     * failed connects.
     */
    private final List<Session> sessions = new ArrayList<>();
    private final List<RTCat> rtCats = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new SignalServer(0).startAndWait();
    }

    @After
    public void stopAll() throws Exception {
        for (Session session : sessions) {
            session.disconnect();
        }
        server.stop();
        for (RTCat rtCat : rtCats) {
            rtCat.release();
        }
    }

    @Test
    public void peersMeetExchangeMessagesAndLeave() throws Exception {
        Recorder a = new Recorder();
        Session sessionA = connect(a);
        assertEquals("connected []", a.next());
        assertEquals(Configs.ConnectState.CONNECTED, sessionA.getState());
        assertTrue(sessionA.getWits().isEmpty());

        Recorder b = new Recorder();
        Session sessionB = connect(b);
        // B joins second, so its connected line lists A's id as its only wit.
        String connectedB = b.next();
        assertEquals(1, sessionB.getWits().size());
        String idA = (String) sessionB.getWits().get(0);
        assertEquals("connected [" + idA + "]", connectedB);
        assertEquals(Configs.ConnectState.CONNECTED, sessionB.getState());
        // A learns B's id from its "in " line; substring(3) drops that prefix.
        String inA = a.next();
        assertTrue(inA, inA.startsWith("in "));
        String idB = inA.substring(3);
        assertNotEquals(idA, idB);
        assertEquals(Collections.singletonList(idB), sessionA.getWits());

        sessionB.sendMessage(idA, "hello A");
        assertEquals("message " + idB + " hello A", a.next());
        sessionA.sendMessage(idB, "hello B");
        assertEquals("message " + idA + " hello B", b.next());
        // The broadcast reaches B with A as the sender.
        sessionA.broadcastMessage(null, "hello all");
        assertEquals("message " + idA + " hello all", b.next());

        sessionB.disconnect();
        assertEquals("close", b.next());
        awaitState(sessionB, Configs.ConnectState.DISCONNECTED);
        // A released session is in no room: it has no peers to send to.
        assertTrue(sessionB.getWits().isEmpty());
        // Sending after disconnect returns without a callback at B; A still sees B leave.
        sessionB.send(null, false, null);
        assertEquals("out " + idB, a.next());
        assertTrue(sessionA.getWits().isEmpty());
        assertEquals(Configs.ConnectState.CONNECTED, sessionA.getState());
        // Waits 200 ms to show that A received nothing else.
        assertNull("no further callbacks", a.events.poll(200, MILLISECONDS));
    }

    @Test
    public void messageToAnUnknownPeerReportsAnError() throws Exception {
        Recorder a = new Recorder();
        Session sessionA = connect(a);
        assertEquals("connected []", a.next());

        sessionA.sendMessage("nobody-here", "hello?");
        String error = a.next();
        // The error text must be longer than its prefix, so an empty error fails the test.
        assertTrue(error, error.startsWith("error ") && error.length() > "error ".length());
    }

    @Test
    public void aServerThatCannotBeReachedIsReported() throws Exception {
        // Binding port 0 and closing the socket leaves a port where nothing listens, which is
        // tried with every SessionType.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        for (Session.SessionType type : Session.SessionType.values()) {
            Recorder observer = new Recorder();
            connect(observer, type, "ws://127.0.0.1:" + closedPort + "/");
            String error = observer.next();
            assertTrue(error, error.startsWith("error Session Connect Error --> "));
        }
    }

    @Test
    public void eventsThatAreNotHandlersAreIgnored() {
        Recorder observer = new Recorder();
        P2pHandler handler = new P2pHandler(new L(L.ERROR), observer, null);
        JSONObject data = new JSONObject().put("tokenId", "t1");
        for (String event : new String[]{"connect", "disconnect", "release", "toString", "getWits", "_unknown"}) {
            handler.onMessage(event, data);
        }
        assertTrue(observer.events.isEmpty());
        assertTrue(handler.getWits().isEmpty());

        handler.onMessage("_join", data);
        assertEquals(Collections.singletonList("in t1"), new ArrayList<>(observer.events));
    }

    /** A P2P session of a fresh, initialised RTCat, connected to the stand-in server. */
    private Session connect(Recorder observer) throws InterruptedException {
        return connect(observer, Session.SessionType.P2P, "ws://127.0.0.1:" + server.getPort() + "/");
    }

    /**
     * Tokens are numbered by the RTCat count, so each session gets a distinct one, such as token-1
     * and token-2.
     */
    private Session connect(Recorder observer, Session.SessionType type, String url) throws InterruptedException {
        RTCat rtCat = new RTCat(RuntimeEnvironment.getApplication());
        rtCats.add(rtCat);
        CountDownLatch initialised = new CountDownLatch(1);
        // The observer counts down once init reports, and the session is created only after that.
        rtCat.addObserver(initialised::countDown);
        rtCat.init();
        assertTrue("RTCat init", initialised.await(WAIT_SECONDS, SECONDS));
        Session session = rtCat.createSession("token-" + rtCats.size(), type, url, false);
        assertNotNull(session);
        session.addObserver(observer);
        sessions.add(session);
        session.connect();
        return session;
    }

    /** The handler sets the state after it calls close(), on the socket's thread. */
    private static void awaitState(Session session, Configs.ConnectState state) throws InterruptedException {
        // Polls every 10 ms for up to 10 s, then asserts, so a timeout fails with both states
        // shown.
        long deadline = System.currentTimeMillis() + WAIT_SECONDS * 1000L;
        while (session.getState() != state && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(state, session.getState());
    }

    /** Keeps each callback, with its arguments, as one line. */
    private static class Recorder implements Session.SessionObserver {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        /**
         * Fails with a message if no callback arrives within 10 s.
         */
        String next() throws InterruptedException {
            String event = events.poll(WAIT_SECONDS, SECONDS);
            assertNotNull("no callback within " + WAIT_SECONDS + " s", event);
            return event;
        }

        @Override
        public void in(String token) {
            events.add("in " + token);
        }

        @Override
        public void out(String token) {
            events.add("out " + token);
        }

        @Override
        public void connected(ArrayList wits) {
            events.add("connected " + wits);
        }

        @Override
        public void remote(Receiver receiver) {
            // Remote and local callbacks record only their names, since these tests send no
            // streams.
            events.add("remote");
        }

        @Override
        public void local(Sender sender) {
            events.add("local");
        }

        @Override
        public void message(String from, String content) {
            events.add("message " + from + " " + content);
        }

        @Override
        public void error(String error) {
            events.add("error " + error);
        }

        @Override
        public void close() {
            events.add("close");
        }
    }
}
