/*
 * Tests ReconWebApiClient end to end inside Robolectric. The client sends an HTTP request as a HUD
 * message, and TestHud echoes it back so the phone's HUD service treats it as coming from the HUD.
 * The phone then runs the request against the test server, and the answer goes out and is echoed
 * in again for the client. Result records the one callback that ends each request and is the
 * condition TestWeb.await polls. The tests cover success, failure with no link, an oversized
 * response and a timeout.
 */
package com.elvotec.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestHud;
import com.elvotec.testing.TestWeb;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.EngageApiServer;

/**
 * The HUD's web client and the phone's proxy in one process: the test HUD sends back what the
 * phone's link writes, so a request goes out and comes in as if the HUD had sent it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconWebApiClientTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private EngageApiServer server;
    private TestHud hud;
    private ReconWebApiClient client;
    /**
     * Shared by all requests within a test, so a test clears the field it checks before its next
     * request.
     */
    private final Result result = new Result();

    static class Result implements IReconHttpCallback, Callable<Boolean> {
        ReconHttpResponse response;
        ERROR_TYPE error;

        /**
         * Counts as done once either callback has fired; a stale outcome would end the next wait
         * at once.
         */
        @Override public Boolean call() { return response != null || error != null; }
        @Override public void onReceive(int requestId, ReconHttpResponse r) { response = r; }
        @Override public void onError(int requestId, ERROR_TYPE type, String message) { error = type; }
    }

    @Before
    public void setUp() throws Exception {
        server = TestWeb.server();
        // With no server delay, only the timeout case has to wait; the second test raises the
        // delay later.
        server.setDelayMillis(0);
        // Makes the HUD service bindable and sets up the Bluetooth device before the client is
        // built.
        hud = new TestHud();
        client = new ReconWebApiClient(context, result);
    }

    @After
    public void tearDown() {
        client.close();
        // Ends the HUD service made by TestHud, after destroyServices has drained the background
        // tasks.
        TestApp.destroyServices();
    }

    /** Sends the request through the HUD link and waits for the answer. */
    private void send(ReconHttpRequest request) throws Exception {
        // A negative id means the request was not sent.
        assertTrue(client.sendRequest(request) >= 0);
        // The first echo carries the request, which must use the request intent; the second echo
        // carries the phone's answer back.
        assertEquals(ReconHttpMessage.INTENT_REQUEST, hud.echo().getIntentFilter());
        hud.echo();
        TestWeb.await(result);
    }

    /** Sends GET /me.json with the user's token through the HUD link and waits for the answer. */
    private void getMe(String token, int timeoutMillis) throws Exception {
        Map<String, List<String>> headers = Collections.singletonMap("Authorization",
                Collections.singletonList("Bearer " + token));
        URL url = new URL("http://localhost:" + server.getPort() + "/me.json");
        send(new ReconHttpRequest("GET", url, timeoutMillis, headers, null));
    }

    @Test
    public void aHudRequestIsAnsweredThroughThePhone() throws Exception {
        String token = TestWeb.login(context, "Ann");
        hud.connect();

        getMe(token, 15000);

        assertEquals(200, result.response.getResponseCode());
        assertTrue(new String(result.response.getBody()).contains("hud@example.com"));

        // A request with a form body
        result.response = null;
        URL login = new URL("http://localhost:" + server.getPort() + "/login.json");
        send(new ReconHttpRequest("POST", login, null,
                "client_id=id&client_secret=secret&email=hud%40example.com&password=secret1".getBytes()));
        assertEquals(200, result.response.getResponseCode());
        assertTrue(new String(result.response.getBody()).contains("\"access_token\""));
    }

    @Test
    public void noLinkTooLargeAndTimeoutAreFailures() throws Exception {
        // A 26 KiB first name makes the /me.json body large enough that the test expects
        // RESPONSE_TOO_LARGE.
        char[] name = new char[26 * 1024];
        Arrays.fill(name, 'a');
        String token = TestWeb.login(context, new String(name));
        URL url = new URL("http://localhost:" + server.getPort() + "/me.json");
        // Before hud.connect there is no link, so sendRequest returns -1 at once and no callback
        // follows.
        assertEquals(-1, client.sendRequest(new ReconHttpRequest("GET", url, null, null)));
        hud.connect();

        getMe(token, 15000);
        assertEquals(IReconHttpCallback.ERROR_TYPE.RESPONSE_TOO_LARGE, result.error);

        result.error = null;
        // A 2000 ms server delay against a 200 ms request timeout ends in TIMEOUT.
        server.setDelayMillis(2000);
        getMe(token, 200);
        assertEquals(IReconHttpCallback.ERROR_TYPE.TIMEOUT, result.error);
    }
}
