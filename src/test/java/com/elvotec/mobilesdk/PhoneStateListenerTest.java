/*
 * Robolectric tests of the phone-state link to a simulated HUD. A connectivity broadcast must make
 * the phone send one state message carrying battery level, network type and signed-in social
 * networks. An ID file named in a HUD message must be read and uploaded to the stub web server. A
 * connected test HUD is set up before each test, and the app's services and the Facebook session
 * are torn down after it.
 */
package com.elvotec.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.util.Base64;

import com.elvotec.hud_phone_status_exchange.PhoneStateMessage;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityMessage;
import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestHud;
import com.elvotec.testing.TestWeb;
import com.facebook.Session;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.EngageApiServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateListenerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private TestHud hud;

    @Before
    public void setUp() throws Exception {
        hud = new TestHud();
        hud.connect();
    }

    @After
    public void tearDown() {
        TestApp.destroyServices();
        // Clears the Facebook session so a session opened in one test does not make later tests
        // report FACEBOOK.
        Session.setActiveSession(null);
    }

    @Test
    public void aConnectivityChangeSendsBatteryConnectivityAndSocialToTheHud() throws Exception {
        // Sent sticky, so the battery state can still be read after the broadcast; level 40 on a
        // scale of 50 should be reported as 80 percent.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With this session open, the sent message is expected to list FACEBOOK as its only social
        // network.
        Session.openActiveSession(context, Collections.<String>emptyList(), null);

        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        HUDConnectivityMessage sent = hud.read();

        assertEquals(PhoneStateMessage.INTENT, sent.getIntentFilter());
        PhoneStateMessage state = new PhoneStateMessage(new String(sent.getData()));
        assertEquals(Integer.valueOf(80), state.getBatteryPercent());
        assertEquals(PhoneStateMessage.CONNECTIVITY_STATE.WIFI, state.getConnectivityState());
        assertEquals(Collections.singletonList(PhoneStateMessage.SOCIAL_NETWORK.FACEBOOK), state.getSocialNetworks());
    }

    @Test
    public void anIdFileFromTheHudIsUploadedToTheServer() throws Exception {
        EngageApiServer server = TestWeb.server();
        server.setDelayMillis(0);
        TestWeb.login(context, "Ann");
        File idFile = new File(context.getFilesDir(), "ID_FILE");
        byte[] id = { 1, 2, 3, (byte) 0xfe, 0x3f };
        // Byte values such as 0xfe check that the file is read and sent as raw binary rather than
        // as text.
        Files.write(idFile.toPath(), id);

        hud.send(TestHud.message("ID_FILE", idFile.getPath()));
        // The upload runs off the test thread, so the test polls until the stub server has seen
        // the request.
        TestWeb.await(() -> server.lastRequest("/recon_units.json") != null);

        assertEquals("id_string=" + URLEncoder.encode(Base64.encodeToString(id, Base64.NO_WRAP), "UTF-8"),
                server.lastRequest("/recon_units.json"));
    }
}
