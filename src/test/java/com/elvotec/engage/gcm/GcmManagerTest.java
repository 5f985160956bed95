/*
 * Checks that the app stores a push registration id at startup and that a later email login sends
 * that same id to the login endpoint. The test first waits until the id saved in GcmManager's
 * shared preferences matches the id GcmManager reports. It then drives the login screen against
 * the stub server and looks for the id in the last login request. Services are torn down after
 * each test, and the login screen is destroyed at the end so it stops following the static
 * Facebook session.
 */
package com.elvotec.engage.gcm;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.elvotec.engage.R;
import com.elvotec.engage.login.LoginActivity;
import com.elvotec.engage.services.EngageHudConnectivityService;
import com.elvotec.engage.services.EngageSocialService;
import com.elvotec.engage.services.EngageTripService;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestFriends;
import com.elvotec.testing.TestWeb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.EngageApiServer;

@RunWith(RobolectricTestRunner.class)
public class GcmManagerTest {

    @After
    public void tearDown() {
        TestApp.destroyServices();
    }

    @Test
    public void theAppRegistersAtStartAndTheNextLoginSendsTheId() throws Exception {
        // Robolectric created the Engage application, which started the registration
        final Context context = RuntimeEnvironment.getApplication();
        // The test polls rather than reading once, because the stored value may not be there yet;
        // it needs the preference and the in-memory id to agree before it can look for that id in
        // the login request.
        TestWeb.await(() -> {
            String stored = context.getSharedPreferences(GcmManager.class.getName(), Context.MODE_PRIVATE)
                    .getString("REGISTRATION_ID", null);
            return stored != null && stored.equals(GcmManager.getRegistrationId());
        });

        EngageApiServer server = TestWeb.server();
        TestFriends.user("Ann");
        // With no user set, the login screen starts signed out, so the typed credentials decide
        // the login.
        AuthenticationManager.setUserInfo(null);
        TestApp.bindable(EngageHudConnectivityService.class, EngageTripService.class, EngageSocialService.class);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.username)).setText("ann@example.com");
        EditText password = (EditText) login.findViewById(R.id.password);
        password.setText("secret1");
        // IME_ACTION_GO on the password field submits the form, as the keyboard's Go key would.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        TestWeb.await(AuthenticationManager::isLoggedIn);
        assertTrue(server.lastRequest("/login.json").contains("device_token=" + GcmManager.getRegistrationId()));
        // Its Facebook helper follows the (static) active session until the screen is destroyed.
        controller.pause().stop().destroy();
    }
}
