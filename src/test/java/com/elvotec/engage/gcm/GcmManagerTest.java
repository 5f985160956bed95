package com.elvotec.engage.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.testing.TestFriends;
import com.elvotec.testing.TestWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.EngageApiServer;

@RunWith(RobolectricTestRunner.class)
public class GcmManagerTest {

    @Test
    public void registrationStoresTheIdAndLoginSendsIt() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // off the main thread, as the app starts it
        Thread registration = new Thread(() -> GcmManager.registerDevice(context));
        registration.start();
        registration.join();
        String id = GcmManager.getRegistrationId();
        assertNotNull(id);
        assertEquals(id, context.getSharedPreferences(GcmManager.class.getName(), Context.MODE_PRIVATE)
                .getString("REGISTRATION_ID", null));

        EngageApiServer server = TestWeb.server();
        TestFriends.user("Ann");
        AuthenticationManager.setUserInfo(null);
        AuthenticationManager.loginToEngage(context, null, "id", "secret", "ann@example.com", "secret1",
                GcmManager.getRegistrationId());
        TestWeb.await(AuthenticationManager::isLoggedIn);
        assertTrue(server.lastRequest("/login.json").contains("device_token=" + id));
    }
}
