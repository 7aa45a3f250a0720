/*
 * Runs a two-party call end to end on loopback and prints each step. It starts a signalling server
 * and a REST server on free ports, registers two cameras with Robolectric, and connects two Client
 * instances to the signalling URL. SDK callbacks run on other threads and fill blocking queues,
 * one per Client and one per Events observer. The test thread drains those queues in a fixed order
 * with next(), so each next() call must match the order in which the SDK reports events. Any wait
 * that passes 10 s fails the run.
 */
package com.beltetec.example;

import android.content.Context;
import android.hardware.Camera;

import com.beltetec.sdk.Errors;
import com.beltetec.sdk.LocalStream;
import com.beltetec.sdk.RTCat;
import com.beltetec.sdk.Receiver;
import com.beltetec.sdk.RemoteStream;
import com.beltetec.sdk.Sender;
import com.beltetec.sdk.Session;
import com.beltetec.sdk.http.RTCatRequests;
import com.beltetec.sdk.view.VideoPlayer;
import com.beltetec.stubs.RestServer;
import com.beltetec.stubs.SignalServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Plays an app's part: two clients meet in a P2P session; Alice sends her camera and microphone
 * with a data channel to Bob, who answers and plays it; then a chat message, a data-channel
 * message and a small file go from Alice to Bob. Robolectric is the device; the signalling
 * server and the REST API are the stand-ins of stubs/, on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class RTCatExample {
    /**
     * Robolectric's application context backs both RTCat instances and the VideoPlayer.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, which getPort() gives back when the URL is
        // built.
        SignalServer signal = new SignalServer(0).startAndWait();
        // The server is given the same key that RTCatRequests sends below.
        RestServer rest = new RestServer(0, "example-key");
        rest.start();
        RTCatRequests requests = new RTCatRequests(rest.getBaseUrl(), "example-key", "example-secret");
        // The session id and the two tokens are only printed; the clients below join through the
        // signalling URL alone.
        String sessionId = requests.getSession("p2p");
        print("session " + sessionId + ", tokens " + requests.getToken(sessionId, "p2p")
                + " and " + requests.getToken(sessionId, "p2p"));
        // With two shadow camera entries, one facing front and one back, getCameraNum() and
        // createStream see two cameras.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);

        String url = "ws://127.0.0.1:" + signal.getPort() + "/";
        Client alice = new Client("alice", url);
        Client bob = new Client("bob", url);
        // String concatenation runs left to right, so three events are taken in order: Alice's
        // connected list, Bob's connected list, then Alice's notice of Bob coming in, which in()
        // formats as the token followed by " (in)".
        print("alice in a room with " + alice.next() + "; bob in a room with " + bob.next()
                + "; alice sees " + alice.next() + " come in");

        LocalStream camera = alice.rtCat.createStream(true, true);
        // Passing false starts logged as true, so every stats report from the camera stream is
        // dropped.
        Events cameraEvents = new Events(false);
        camera.addObserver(cameraEvents);
        camera.init();
        // Whatever the stream reports first is taken and discarded; the wait only holds the test
        // until init() has produced an event.
        cameraEvents.next();
        print("alice's stream: " + alice.rtCat.getCameraNum() + " cameras, video " + camera.hasVideo()
                + ", audio " + camera.hasAudio());
        alice.session.send(camera, true, new JSONObject().put("name", "alice's camera"));

        // The cast throws ClassCastException if any event other than the offer is next on Bob's
        // queue.
        Receiver receiver = (Receiver) bob.next();
        print("bob is offered " + receiver.getAttr().getString("name") + " from " + receiver.getFrom());
        Events atBob = new Events(false);
        // The observer is added before response(), so the stream that follows the answer lands in
        // atBob's queue.
        receiver.addObserver(atBob);
        receiver.response();
        Sender sender = (Sender) alice.next();
        // Passing true lets exactly one stats report in, so the later atAlice.next() after
        // sendFile gets the 100 percent and not another report.
        Events atAlice = new Events(true);
        sender.addObserver(atAlice);
        RemoteStream remote = (RemoteStream) atBob.next();
        VideoPlayer player = new VideoPlayer(context);
        // Bob's RTCat initialises the player before the remote stream is played into it.
        bob.rtCat.initVideoPlayer(player);
        remote.play(player);
        print("bob plays it: video " + remote.hasVideo() + ", audio " + remote.hasAudio());
        print("alice's first stats: " + atAlice.next());

        // The chat goes through the session to Bob's token and reaches Bob's session queue,
        // formatted by message() as "hello Bob (from <token>)".
        alice.session.sendMessage(sender.getTo(), "hello Bob");
        print("bob's chat: " + bob.next());
        sender.sendMessage("hello over the data channel");
        // The data-channel message reaches atBob through the receiver's message() callback, not
        // Bob's session queue.
        print("bob's data channel: " + atBob.next());
        File file = File.createTempFile("note", ".txt");
        Files.write(file.toPath(), "a small file from Alice".getBytes("UTF-8"));
        sender.sendFile(file);
        // The percent is taken before the file: fileSending queues only 100, so Alice's queue
        // holds one item per file; Bob's queue gives the received File.
        print("alice sent " + atAlice.next() + "%; bob received " + new String(Files.readAllBytes(((File) atBob.next()).toPath()), "UTF-8"));

        bob.session.disconnect();
        // Each side's next session event is printed, first Bob's after his own disconnect, then
        // Alice's after Bob leaves.
        print("bob left: " + bob.next() + "; alice sees " + alice.next());
        alice.session.disconnect();
        alice.rtCat.release();
        bob.rtCat.release();
        signal.stop();
        rest.stop();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * poll returns null once 10 s pass with nothing queued; the exception then fails the test
     * instead of letting it hang.
     */
    private static Object take(BlockingQueue<Object> queue) throws InterruptedException {
        Object event = queue.poll(10, TimeUnit.SECONDS);
        if (event == null) {
            throw new IllegalStateException("nothing arrived within 10 s");
        }
        return event;
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** Keeps what the SDK reports, to be taken in order; of the stats, only the first if asked. */
    private static class Events implements Receiver.ReceiverObserver, Sender.SenderObserver,
            LocalStream.StreamObserver {
        /**
         * SDK threads add to this queue while the test thread takes from it; LinkedBlockingQueue
         * allows both at once.
         */
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        private boolean logged;

        Events(boolean firstLog) {
            logged = !firstLog;
        }

        Object next() throws InterruptedException {
            return take(queue);
        }

        /**
         * Synchronized so that two reports arriving together cannot both see logged as false and
         * both be queued.
         */
        @Override
        public synchronized void log(JSONObject json) {
            if (!logged) {
                logged = true;
                queue.add(json);
            }
        }

        @Override
        public void stream(RemoteStream stream) {
            queue.add(stream);
        }

        @Override
        public void message(String message) {
            queue.add(message);
        }

        @Override
        public void file(File file) {
            queue.add(file);
        }

        @Override
        public void fileSending(int percent) {
            // Progress below 100 is dropped, so each file adds only one item.
            if (percent == 100) {
                queue.add(percent);
            }
        }

        @Override
        public void fileFinished() {
        }

        @Override
        public void accepted() {
            queue.add("accepted");
        }

        @Override
        public void afterSwitch(boolean front) {
        }

        @Override
        public void error(Errors error) {
            queue.add(error);
        }

        @Override
        public void close() {
        }
    }

    /** One app: an initialised RTCat whose P2P session is connected to the signalling server. */
    private class Client implements Session.SessionObserver {
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        final RTCat rtCat = new RTCat(context);
        final Session session;

        Client(String name, String url) throws InterruptedException {
            // The observer is added before init() so that the init callback cannot be missed. The
            // next() below then consumes "init", so later next() calls start with session events.
            rtCat.addObserver(new RTCat.RTCatObserver() {
                @Override
                public void init() {
                    queue.add("init");
                }
            });
            rtCat.init();
            next();
            session = rtCat.createSession(name, Session.SessionType.P2P, url, false);
            session.addObserver(this);
            session.connect();
        }

        Object next() throws InterruptedException {
            return take(queue);
        }

        @Override
        public void connected(ArrayList wits) {
            queue.add(wits);
        }

        @Override
        public void in(String token) {
            queue.add(token + " (in)");
        }

        @Override
        public void out(String token) {
            queue.add(token + " (out)");
        }

        @Override
        public void remote(Receiver receiver) {
            queue.add(receiver);
        }

        @Override
        public void local(Sender sender) {
            queue.add(sender);
        }

        @Override
        public void message(String from, String content) {
            queue.add(content + " (from " + from + ")");
        }

        @Override
        public void error(String error) {
            queue.add("error " + error);
        }

        @Override
        public void close() {
            queue.add("closed");
        }
    }
}
