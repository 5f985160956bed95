/*
 * Sends three GCM receive broadcasts carrying different codes and checks that only code "101"
 * starts BuddyGcmIntentService, which the test then runs by hand. At the end exactly one
 * notification exists, under FRIEND_NOTIFICATION_ID, and it carries the broadcast's alert text.
 */
package com.elvotec.engage.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.elvotec.engage.EngageNotificationManager;
import com.elvotec.engage.friends.BuddyGcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

    @Test
    public void buddyCodePostsTheFriendNotificationOtherCodesDoNot() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        for (String code : new String[] { "300", "42", "101" }) {
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("code", code).putExtra("alert", "Bob wants to be your friend"));
            // Idling lets the registered receiver handle the broadcast before the test checks for
            // a started service.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (!code.equals("101")) {
                assertNull(started);
                continue;
            }
            assertEquals(BuddyGcmIntentService.class.getName(), started.getComponent().getClassName());
            // Robolectric only records started services, so the intent service is built from the
            // recorded intent and its work is run directly.
            Robolectric.buildIntentService(BuddyGcmIntentService.class, started).create().handleIntent();
        }
        // Only one notification in total shows that the other two codes posted nothing.
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getNotification(EngageNotificationManager.FRIEND_NOTIFICATION_ID);
        assertEquals("Bob wants to be your friend", n.extras.getString(Notification.EXTRA_TEXT));
    }
}
