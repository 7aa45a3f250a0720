/*
 * Runs RTCatRequests against the stub RestServer on a free loopback port: first a session, then a
 * token for it, then null answers for an unknown session, a wrong key and a null key. The server
 * is stopped in finally, so its port is freed even when an assertion fails.
 */
package com.beltetec.sdk;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.beltetec.sdk.http.RTCatRequests;
import com.beltetec.stubs.RestServer;

import org.junit.Test;

public class RestRequestsTest {
    @Test
    public void sessionsAndTokensComeFromTheApi() throws Exception {
        // Port 0 takes a free port, and "key" is the only API key the stub accepts.
        RestServer server = new RestServer(0, "key");
        server.start();
        try {
            RTCatRequests requests = new RTCatRequests(server.getBaseUrl(), "key", "secret");
            String session = requests.getSession("p2p");
            assertNotNull(session);
            String token = requests.getToken(session, "p2p");
            assertNotNull(token);
            // The stub gives each session and each token a fresh random UUID, so the two differ.
            assertNotEquals(session, token);

            // The stub answers 404 for a session it never created, and the test expects
            // RTCatRequests to turn that into null.
            assertNull(requests.getToken("no-such-session", "p2p"));
            RTCatRequests wrongKey = new RTCatRequests(server.getBaseUrl(), "other", "secret");
            // A wrong key gets 401 from the stub, for sessions and tokens alike.
            assertNull(wrongKey.getSession("p2p"));
            assertNull(wrongKey.getToken(session, "p2p"));
            // A null key still sends the header, empty.
            assertNull(new RTCatRequests(server.getBaseUrl(), null, "secret").getSession("p2p"));
        } finally {
            server.stop();
        }
    }
}
