/*
 * Robolectric tests of the HUD link service over a simulated Bluetooth socket. Connection state
 * changes must reach a HUDStateUpdateListener in order, outgoing messages must be framed onto the
 * socket, and messages arriving from the HUD must be rebroadcast as intents. The listener records
 * every state into one list, and awaitStates compares that whole history, so each test's
 * expectations include every state since the HUD first connected.
 */
package com.elvotec.mobilesdk.hudconnectivity;

import static com.elvotec.mobilesdk.hudconnectivity.HUDStateUpdateListener.HUD_STATE.CONNECTED;
import static com.elvotec.mobilesdk.hudconnectivity.HUDStateUpdateListener.HUD_STATE.CONNECTING;
import static com.elvotec.mobilesdk.hudconnectivity.HUDStateUpdateListener.HUD_STATE.DISCONNECTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elvotec.hudservice.helper.HUDConnectivityHelper;
import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestHud;
import com.elvotec.testing.TestWeb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HUDConnectivityServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<HUDStateUpdateListener.HUD_STATE> states = new ArrayList<>();
    private final HUDStateUpdateListener listener = new HUDStateUpdateListener() {
        @Override
        public void onHUDStateUpdate(HUD_STATE state) {
            states.add(state);
        }
    };
    private TestHud hud;

    @Before
    public void setUp() throws Exception {
        hud = new TestHud();
        listener.startListening(context);
    }

    @After
    public void tearDown() {
        TestApp.destroyServices();
    }

    private void awaitStates(HUDStateUpdateListener.HUD_STATE... expected) throws Exception {
        // Waits until at least the expected count has arrived, then compares the full list, so an
        // extra or out-of-order state fails.
        TestWeb.await(() -> states.size() >= expected.length);
        assertEquals(Arrays.asList(expected), states);
    }

    /** Also: the app's service runs in the foreground with the HUD-connected notification while connected. */
    @Test
    public void connectsToTheBondedHudAndDisconnectsOnRequest() throws Exception {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        hud.connect();
        awaitStates(CONNECTING, CONNECTED);
        // The state is also exposed through BTProperty, which must agree with the listener.
        assertEquals(BluetoothAdapter.STATE_CONNECTED, BTProperty.getBTConnectionState(context));
        assertEquals("Connected to your HUD", shadowOf(hud.service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TEXT));
        // Exactly one notification is shown while connected: the foreground one.
        assertEquals(1, shadowOf(nm).size());

        // Disconnect is only requested here; DISCONNECTED is awaited because it arrives
        // asynchronously.
        hud.service.requestToDisconnect();
        awaitStates(CONNECTING, CONNECTED, DISCONNECTED);
        assertEquals(DISCONNECTED, hud.service.getConnectionState());
        assertEquals(BluetoothAdapter.STATE_DISCONNECTED, BTProperty.getBTConnectionState(context));
        assertTrue(shadowOf(hud.service).isForegroundStopped());
        // Leaving the foreground also removes the notification.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void aLinkClosedByTheHudOrAFailedConnectEndsDisconnected() throws Exception {
        hud.connect();
        // Closing the feeder ends the HUD-to-phone stream, as when the HUD drops the link, and the
        // service reacts by disconnecting.
        shadowOf(hud.socket).getInputStreamFeeder().close();
        awaitStates(CONNECTING, CONNECTED, DISCONNECTED);

        // The service closed the socket, so connecting on it again fails.
        hud.service.connect(HUDConnectivityService.DeviceType.ANDROID, TestHud.MAC, 1);
        // The retry on the closed socket goes from CONNECTING straight to DISCONNECTED, with no
        // CONNECTED in between.
        awaitStates(CONNECTING, CONNECTED, DISCONNECTED, CONNECTING, DISCONNECTED);
    }

    @Test
    public void pushedAndChannelBroadcastMessagesReachTheHudFramed() throws Exception {
        hud.connect();
        HUDConnectivityMessage pushed = TestHud.message("com.elvotec.test.PUSHED", "<recon intent=\"pushed\"/>");
        HUDConnectivityMessage broadcast = TestHud.message("com.elvotec.test.BROADCAST", "command");

        hud.service.push(pushed, HUDConnectivityService.Channel.OBJECT_CHANNEL);
        // Sent through HUDConnectivityHelper instead of the service object; it must arrive on the
        // same socket.
        HUDConnectivityHelper.getInstance(context).push(broadcast, HUDConnectivityHelper.Channel.COMMAND_CHANNEL);

        // Frames are read in push order, and each frame's payload is exactly the message's own
        // byte form.
        assertArrayEquals(pushed.toByteArray(), hud.readFrame());
        assertArrayEquals(broadcast.toByteArray(), hud.readFrame());
    }

    @Test
    public void aMessageFromTheHudIsBroadcastUnderItsIntentFilter() throws Exception {
        List<Intent> received = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.elvotec.test.FROM_HUD"));
        hud.connect();
        HUDConnectivityMessage message = TestHud.message("com.elvotec.test.FROM_HUD", "hello");

        // Sent as if from the HUD side; the service must rebroadcast it under its intent filter,
        // with the serialized message in the "message" extra.
        hud.send(message);
        TestWeb.await(() -> !received.isEmpty());
        assertArrayEquals(message.toByteArray(), received.get(0).getByteArrayExtra("message"));
    }
}
