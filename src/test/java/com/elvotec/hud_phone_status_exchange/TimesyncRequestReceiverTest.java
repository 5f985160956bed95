/*
 * Checks that a time sync request sent from a simulated HUD is answered with the current UTC time
 * and the phone's current zone offset. The default time zone is swapped for the test and restored
 * afterwards.
 */
package com.elvotec.hud_phone_status_exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityMessage;
import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestHud;

import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimesyncRequestReceiverTest {

    /**
     * Captured when the test object is built, before the test changes the default, so tearDown can
     * put it back for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void aTimeRequestFromTheHudIsAnsweredWithTimeAndOffset() throws Exception {
        // a phone in a zone now on daylight saving time: London's summer or Sydney's
        TimeZone london = TimeZone.getTimeZone("Europe/London");
        TimeZone.setDefault(london.inDaylightTime(new Date()) ? london : TimeZone.getTimeZone("Australia/Sydney"));
        TestHud hud = new TestHud();
        hud.connect();

        hud.send(TestHud.message(TimesyncRequestMessage.INTENT, new TimesyncRequestMessage().serialize()));
        HUDConnectivityMessage reply = hud.read();
        TestApp.destroyServices();

        assertEquals(TimesyncResponseMessage.INTENT, reply.getIntentFilter());
        TimesyncResponseMessage time = new TimesyncResponseMessage(new String(reply.getData()));
        assertTrue(Math.abs(System.currentTimeMillis() - time.getUtcTime()) < 60000);
        // getOffset at the current instant includes any daylight saving part, which is why the
        // test picks a zone that is on summer time.
        assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()), time.getUtcOffset());
    }
}
