/*
 * End-to-end Robolectric tests of sessions, senders and receivers against a SignalServer opened on
 * a free port for each test, with a recording camera shadow for video. Each App joins the server
 * and blocks until its own join and every earlier app's notice of it have arrived. link() builds
 * on two Apps to give a connected sender and receiver with a data channel. Events turns every
 * observer callback into a queued object, so a test awaits the next event of a given type. The
 * tests cover streams offered and answered both ways, data-channel messages and files, failures on
 * bad offers and unreadable files, per-second logs, and linked streams in REL sessions.
 */
package com.beltetec.sdk;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.beltetec.stubs.SignalServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.webrtc.DataChannel;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.RecordingCamera.class)
public class MediaSessionTest {
    /**
     * Upper bound in seconds for each await and for the RTCat executor check.
     */
    private static final int WAIT_SECONDS = 10;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SignalServer server;
    /**
     * Every App adds itself here on construction; the constructor uses the list to wait on earlier
     * apps, and teardown walks it.
     */
    private final List<App> apps = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, which Apps read back through getPort; the one
        // front camera, id 0, lets every video stream open a camera.
        server = new SignalServer(0).startAndWait();
        TestDevice.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Sessions disconnect while the server is still up, then the server stops, and RTCats are
     * released last.
     */
    @After
    public void stopAll() throws Exception {
        for (App app : apps) {
            app.session.disconnect();
        }
        server.stop();
        for (App app : apps) {
            app.rtCat.release();
        }
    }

    @Test
    public void sentStreamsReachThePeerAnsweredBothWays() throws Exception {
        App a = new App(Session.SessionType.P2P);
        App b = new App(Session.SessionType.P2P);
        // With two apps in a P2P room, each has the other as its only wit, so index 0 is the
        // peer's id.
        String idA = (String) b.session.getWits().get(0);
        String idB = (String) a.session.getWits().get(0);

        // The attribute object sent with the stream reaches B through getAttr on the offered
        // Receiver.
        a.session.send(a.stream(true, true), true, new JSONObject().put("name", "camera"));
        Receiver atB = b.await(Receiver.class);
        assertEquals(idA, atB.getFrom());
        assertEquals("camera", atB.getAttr().getString("name"));
        Events fromA = new Events();
        atB.addObserver(fromA);
        // Answering the offer makes A report a Sender addressed to B, and B's receiver observer
        // then gets the RemoteStream.
        atB.response();
        Sender toB = a.await(Sender.class);
        assertEquals(idB, toB.getTo());
        Events atA = new Events();
        toB.addObserver(atA);
        RemoteStream streamOfA = fromA.await(RemoteStream.class);
        assertTrue(streamOfA.hasVideo());
        assertTrue(streamOfA.hasAudio());

        // The connection completes only once the candidates have crossed both ways; the sender
        // logs from then on, and A's camera frames reach B's player.
        TestDevice.RecordingPlayer player = new TestDevice.RecordingPlayer(RuntimeEnvironment.getApplication());
        b.rtCat.initVideoPlayer(player);
        streamOfA.play(player);
        atA.await(JSONObject.class);
        Camera cameraOfA = TestDevice.lastOpened();
        // One frame is fed on each poll until the player has recorded one, and the first recorded
        // frame must be as wide as A's preview.
        TestDevice.waitUntil("a frame from A at B", () -> {
            TestDevice.feedFrame(cameraOfA);
            return !player.frames.isEmpty();
        });
        assertEquals(cameraOfA.getParameters().getPreviewSize().width, player.frames.get(0).width);

        // The reverse direction targets A by id with an audio-only stream, which reaches A with
        // audio and no video.
        b.session.sendTo(b.stream(true, false), false, null, idA);
        Receiver fromBAtA = a.await(Receiver.class);
        assertEquals(idB, fromBAtA.getFrom());
        Events fromB = new Events();
        fromBAtA.addObserver(fromB);
        fromBAtA.response();
        assertEquals(idA, b.await(Sender.class).getTo());
        RemoteStream streamOfB = fromB.await(RemoteStream.class);
        assertFalse(streamOfB.hasVideo());
        assertTrue(streamOfB.hasAudio());
    }

    @Test
    public void messagesAndFilesCrossTheDataChannel() throws Exception {
        Link link = link();
        link.sender.sendMessage("hello over data");
        assertEquals("hello over data", link.atReceiver.await(String.class));

        File file = folder.newFile("photo.bin");
        // A fixed seed gives the same 40000 bytes on every run.
        byte[] bytes = new byte[40000];
        new Random(7).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        link.sender.sendFile(file);
        List<Integer> progress = new ArrayList<>();
        // The loop ends on the first report of 100; three reports are expected, which fits the
        // 16384-byte reads the shrinking test relies on: 16384, 32768 and 40000 bytes.
        for (int percent = 0; percent < 100; ) {
            percent = link.atSender.await(Integer.class);
            progress.add(percent);
        }
        assertEquals(3, progress.size());
        assertEquals("fileFinished", link.atSender.await(String.class));
        // The received file keeps its name, and its directory is reused below to find a file
        // delivered without a File event.
        File received = link.atReceiver.await(File.class);
        assertEquals("photo.bin", received.getName());
        assertArrayEquals(bytes, Files.readAllBytes(received.toPath()));

        File tooLarge = folder.newFile("large.bin");
        // setLength makes the file one byte over 10 MiB, 10485761 bytes, without writing any data.
        try (RandomAccessFile sparse = new RandomAccessFile(tooLarge, "rw")) {
            sparse.setLength(10 * 1024 * 1024 + 1);
        }
        link.sender.sendFile(tooLarge);
        // An absence cannot be awaited, so the test waits half a second and then checks that
        // neither queue has a progress report or a file.
        Thread.sleep(500);
        link.atSender.assertNone(Integer.class);
        link.atReceiver.assertNone(File.class);

        // With no observer at the sender, a file still crosses.
        link.sender.addObserver(null);
        File unobserved = folder.newFile("unobserved.bin");
        Files.write(unobserved.toPath(), bytes);
        link.sender.sendFile(unobserved);
        // B's file is found by polling its length in the directory of the first received file
        // until it reaches 40000 bytes.
        File written = new File(received.getParentFile(), "unobserved.bin");
        TestDevice.waitUntil("the whole file at B", () -> written.length() == bytes.length);
    }

    @Test
    public void aFileThatShrinksOrCannotBeReadEndsItsTransfer() throws Exception {
        Link link = link();
        File file = folder.newFile("shrinking.bin");
        for (boolean shrink : new boolean[]{true, false}) {
            Files.write(file.toPath(), new byte[40000]);
            // The file is changed inside the first progress callback, before the percentage is
            // queued, so the next read sees the change.
            Events atSender = new Events() {
                @Override
                public void fileSending(int percent) {
                    try {
                        if (shrink) {
                            // The next read finds the end of the file.
                            Files.write(file.toPath(), new byte[16384]);
                        } else {
                            // The next read fails.
                            link.sender.fileStream.close();
                        }
                    } catch (IOException e) {
                        throw new AssertionError(e);
                    }
                    super.fileSending(percent);
                }
            };
            link.sender.addObserver(atSender);
            link.sender.sendFile(file);
            // Waits for the first progress report, which is the one that changes the file.
            atSender.await(Integer.class);
            link.sender.sendMessage("after " + shrink);
            assertEquals("after " + shrink, link.atReceiver.await(String.class));
            atSender.assertNone(String.class);
        }
    }

    @Test
    public void anOfferThatCannotBeSetIsReportedAndACandidateIsNotTakenForAnAnswer() throws Exception {
        RTCat rtCat = TestDevice.initRtCat(RuntimeEnvironment.getApplication());
        Events atReceiver = new Events();
        Receiver receiver = new Receiver("peer", null, false, new JSONObject().put("sdp", "no sdp"),
                new ArrayList(), "channel", rtCat, rtCat.getLog());
        receiver.addInternalObserver(atReceiver);
        receiver.response();
        assertSame(Errors.E30001, atReceiver.await(Errors.class));

        Events atSender = new Events();
        Sender sender = new Sender("peer", null, false, new ArrayList(), null, rtCat);
        sender.setSignalListener(atSender);
        atSender.await(JSONObject.class);
        sender.addCandidate(new JSONObject().put("sdpMid", "data").put("sdpMLineIndex", 0)
                .put("candidate", "candidate:9 1 udp 2122260223 127.0.0.1 50009 typ host"));
        // A countdown queued on the RTCat executor is awaited so that any work addCandidate queued
        // before it has had a chance to run before no error is asserted.
        CountDownLatch queued = new CountDownLatch(1);
        rtCat.getExecutor().execute(queued::countDown);
        assertTrue(queued.await(WAIT_SECONDS, SECONDS));
        atSender.assertNone(Errors.class);
        rtCat.release();
    }

    @Test
    public void receiverRefusesChunksPastTheAnnouncedSizeAndUnannouncedData() throws Exception {
        Link link = link();
        Events errors = new Events();
        link.receiver.addInternalObserver(errors);
        DataChannel channel = link.sender.dataChannel;

        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(new byte[8]), true));
        assertSame(Errors.E30006, errors.await(Errors.class));

        String header = new JSONObject().put("type", "file").put("name", "small.bin").put("size", 10).toString();
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(header.getBytes()), false));
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(new byte[6]), true));
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(new byte[6]), true));
        assertSame(Errors.E30006, errors.await(Errors.class));
        link.atReceiver.assertNone(File.class);
    }

    @Test
    public void bothEndsLogEachSecondAndReportToTheServer() throws Exception {
        Link link = link();
        JSONObject sent = link.atSender.await(JSONObject.class);
        assertEquals("sender", sent.getString("role"));
        assertTrue(sent.has("audio") && sent.has("video"));
        JSONObject received = link.atReceiver.await(JSONObject.class);
        assertEquals("receiver", received.getString("role"));
        assertEquals(link.sender.getId(), received.getString("id"));
        assertTrue(received.getJSONObject("video").has("mos"));

        long deadline = System.currentTimeMillis() + 15000;
        List<String> roles = new ArrayList<>();
        while (roles.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            roles.clear();
            for (JSONObject report : server.logs()) {
                if (!roles.contains(report.getString("role"))) {
                    roles.add(report.getString("role"));
                }
            }
        }
        assertTrue(roles.toString(), roles.contains("sender") && roles.contains("receiver"));
    }

    @Test
    public void linkedStreamIsFetchedByEveryPeerOrByOne() throws Exception {
        App a = new App(Session.SessionType.REL);
        App b = new App(Session.SessionType.REL);
        App c = new App(Session.SessionType.REL);
        String idA = (String) b.session.getWits().get(0);
        String idC = (String) a.session.getWits().get(1);

        // link yields a Sender at A without offering it; send(linked) then reaches both B and C,
        // and sendTo(linked, idC) reaches only C.
        a.session.link(a.stream(true, true));
        Sender linked = a.await(Sender.class);
        a.session.send(linked);
        for (App peer : new App[]{b, c}) {
            Receiver receiver = peer.await(Receiver.class);
            assertEquals(idA, receiver.getFrom());
            Events fromA = new Events();
            receiver.addObserver(fromA);
            receiver.response();
            RemoteStream stream = fromA.await(RemoteStream.class);
            assertTrue(stream.hasVideo() && stream.hasAudio());
        }

        a.session.sendTo(linked, idC);
        assertEquals(idA, c.await(Receiver.class).getFrom());
        // assertNone only checks what B has queued so far; it does not wait.
        b.assertNone(Receiver.class);
    }

    /** A's camera and microphone sent to B with a data channel, answered and connected. */
    private Link link() throws Exception {
        App a = new App(Session.SessionType.P2P);
        App b = new App(Session.SessionType.P2P);
        a.session.send(a.stream(true, true), true, null);
        Link link = new Link();
        // Observers are attached before response() so that the stream and log callbacks that
        // follow are queued.
        link.receiver = b.await(Receiver.class);
        link.receiver.addObserver(link.atReceiver);
        link.receiver.response();
        link.sender = a.await(Sender.class);
        link.sender.addObserver(link.atSender);
        // The first log comes once the connection is complete and the data channel open.
        assertNotNull(link.atSender.await(JSONObject.class));
        return link;
    }

    /**
     * The two ends of a link and the event queues attached to each.
     */
    private static class Link {
        Sender sender;
        Receiver receiver;
        final Events atSender = new Events();
        final Events atReceiver = new Events();
    }

    /** An app with an initialised RTCat whose session has joined the stand-in server. */
    private class App extends Events implements Session.SessionObserver {
        final RTCat rtCat = TestDevice.initRtCat(RuntimeEnvironment.getApplication());
        final Session session;

        /**
         * await(ArrayList.class) takes this app's connected() wit list. Each earlier app then
         * awaits the in() token String announcing this one, so every app knows the full room
         * before the test goes on.
         */
        App(Session.SessionType type) throws Exception {
            session = rtCat.createSession("token", type,
                    "ws://127.0.0.1:" + server.getPort() + "/", false);
            session.addObserver(this);
            apps.add(this);
            session.connect();
            await(ArrayList.class);
            for (App other : apps) {
                if (other != this) {
                    other.await(String.class);
                }
            }
        }

        /**
         * The stream is initialised before it is returned, so its tracks can be queried and sent
         * at once.
         */
        LocalStream stream(boolean audio, boolean video) throws InterruptedException {
            LocalStream stream = rtCat.createStream(audio, video);
            TestDevice.initStream(stream);
            return stream;
        }

        @Override
        public void in(String token) {
            events.add(token);
        }

        /**
         * Leave notices, room messages, errors and close are not needed by these tests and are
         * dropped.
         */
        @Override
        public void out(String token) {
        }

        @Override
        public void connected(ArrayList wits) {
            events.add(wits);
        }

        @Override
        public void remote(Receiver receiver) {
            events.add(receiver);
        }

        @Override
        public void local(Sender sender) {
            events.add(sender);
        }

        @Override
        public void message(String from, String content) {
        }

        @Override
        public void error(String error) {
        }

        @Override
        public void close() {
        }
    }

    /** Queues what every observer of the SDK is told, to be awaited by type. */
    private static class Events implements Receiver.ReceiverObserver, Sender.SenderObserver,
            Receiver.InternalObserver, Sender.SignalListener {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        <T> T await(Class<T> type) throws InterruptedException {
            long deadline = System.currentTimeMillis() + WAIT_SECONDS * 1000L;
            for (Object event; System.currentTimeMillis() < deadline; ) {
                event = events.poll(deadline - System.currentTimeMillis(), MILLISECONDS);
                if (type.isInstance(event)) {
                    return type.cast(event);
                }
            }
            throw new AssertionError("no " + type.getSimpleName() + " within " + WAIT_SECONDS + " s");
        }

        /**
         * Inspects the queue without removing or waiting, so it only sees events already
         * delivered.
         */
        void assertNone(Class<?> type) {
            for (Object event : events) {
                assertFalse(String.valueOf(event), type.isInstance(event));
            }
        }

        @Override
        public void stream(RemoteStream stream) {
            events.add(stream);
        }

        @Override
        public void message(String message) {
            events.add(message);
        }

        @Override
        public void close() {
        }

        @Override
        public void error(Errors error) {
            events.add(error);
        }

        @Override
        public void log(JSONObject json) {
            events.add(json);
        }

        @Override
        public void file(File file) {
            events.add(file);
        }

        @Override
        public void fileSending(int percent) {
            events.add(percent);
        }

        @Override
        public void fileFinished() {
            // fileFinished is queued as a String, so await(String.class) can match it as well as a
            // message.
            events.add("fileFinished");
        }

        /**
         * Answers, candidates, close, stats and reports are ignored; only offers, errors and logs
         * are queued from the internal interfaces.
         */
        @Override
        public void onAnswer(JSONObject answer) {
        }

        @Override
        public void onCandidate(JSONObject candidate) {
        }

        /**
         * Errors from both error() and onError() land in one queue, so a single
         * await(Errors.class) catches either path.
         */
        @Override
        public void onError(Errors error) {
            events.add(error);
        }

        @Override
        public void onClosed() {
        }

        @Override
        public void onStats(JSONObject json) {
        }

        @Override
        public void onReport(JSONObject report) {
        }

        /**
         * Offers are queued as JSONObject, the same type as logs, so await(JSONObject.class) takes
         * whichever comes first.
         */
        @Override
        public void onOffer(JSONObject offer) {
            events.add(offer);
        }
    }
}
