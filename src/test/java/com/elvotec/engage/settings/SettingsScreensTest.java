/*
 * Covers the settings screens against the stub API server, with a user logged in and saved to the
 * profile before each test. Toggles are checked three ways: the JSON the server last got on
 * /me.json, the profile stored in the app, and the services the app started or stopped, read from
 * the shadow application's queues. The change-email and change-password screens are checked for
 * local form errors that send nothing, for a server refusal, and for success. The last test logs
 * out from settings with a delayed server and a recreated main screen.
 */
package com.elvotec.engage.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elvotec.engage.MainActivity;
import com.elvotec.engage.Profile;
import com.elvotec.engage.R;
import com.elvotec.engage.login.LoginActivity;
import com.elvotec.engage.services.EngageFriendService;
import com.elvotec.engage.services.EngageHudConnectivityService;
import com.elvotec.engage.services.EngageLocationService;
import com.elvotec.engage.services.EngageSocialService;
import com.elvotec.engage.services.EngageTripService;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import stubserver.EngageApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private EngageApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestWeb.server();
        TestWeb.login(app, "Ann");   // hud@example.com, secret1: tracking on, stealth off, metric
        // Saving the login info puts the user in the stored profile too, so tests can compare the
        // profile with the signed-in user.
        Profile.saveLoginInfo(AuthenticationManager.getUserInfo());
    }

    @After
    public void tearDown() {
        TestApp.destroyServices();
    }

    /** Presses the screen's button with this text. */
    private static void press(Activity a, int textId) {
        ArrayList<View> found = new ArrayList<>();
        // Buttons are found by their label under the content view, and the first match is clicked.
        a.findViewById(android.R.id.content).findViewsWithText(found, a.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The user as the server last received it from the app. */
    private Callable<Boolean> serverGot(String json) {
        return () -> {
            String sent = server.lastRequest("/me.json");
            // The request body is URL-decoded first, so the JSON fragments match as written,
            // quotes included.
            return sent != null && URLDecoder.decode(sent, StandardCharsets.UTF_8).contains(json);
        };
    }

    private Set<String> services(boolean started) {
        ShadowApplication shadow = shadowOf(app);
        Set<String> names = new HashSet<>();
        // Each call drains the started or stopped queue, so a later call sees only what happened
        // after it; the greedy pattern cuts the short class name to the text after its last dot,
        // turning ".services.EngageFriendService" into "EngageFriendService".
        for (Intent i; (i = started ? shadow.getNextStartedService() : shadow.getNextStoppedService()) != null; ) {
            names.add(i.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
        }
        return names;
    }

    private void assertToast(int textId) {
        assertEquals(app.getString(textId), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsShowTheUserAndPublishEachToggle() throws Exception {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("Ann Lee", ((TextView) settings.findViewById(R.id.name)).getText().toString());
        assertEquals("hud@example.com", ((TextView) settings.findViewById(R.id.email)).getText().toString());
        assertEquals("Engage v1.0", ((TextView) settings.findViewById(R.id.setting_general_version)).getText().toString());
        View stealth = settings.findViewById(R.id.stealth_mode_enabled);
        // Both queues are drained after the screen opens, so each toggle below is judged on its
        // own changes.
        services(true);
        services(false);

        settings.findViewById(R.id.unit_type_toggle).performClick();
        TestWeb.await(serverGot("\"units\":\"imperial\""));
        // The units change is reported back to the caller through the activity result.
        assertEquals(SettingsActivity.RESULT_CHANGE_UNITS, shadowOf(settings).getResultCode());

        settings.findViewById(R.id.friend_tracking_enabled).performClick();
        // Turning tracking off disables the stealth switch and stops both the friend and location
        // services.
        assertFalse(stealth.isEnabled());
        assertEquals(Set.of("EngageFriendService", "EngageLocationService"), services(false));
        TestWeb.await(serverGot("\"buddy_tracking\":false"));
        assertFalse(Profile.getUserInfo().isBuddyTrackingEnabled());

        settings.findViewById(R.id.friend_tracking_enabled).performClick();
        assertEquals(Set.of("EngageFriendService", "EngageLocationService"), services(true));
        TestWeb.await(serverGot("\"buddy_tracking\":true"));   // each change is its own request: wait for it
        stealth.performClick();
        // Stealth mode stops only the location service and leaves the friend service running.
        assertEquals(Set.of("EngageLocationService"), services(false));
        TestWeb.await(serverGot("\"buddy_tracking\":true,\"buddy_tracking_stealth_mode\":true"));
        assertTrue(Profile.getUserInfo().isBuddyTrackingStealthModeEnabled());

        // With stealth mode on, turning tracking back on starts the friend service only.
        settings.findViewById(R.id.friend_tracking_enabled).performClick();
        // Tracking is turned off again and its stops are drained, so the next check sees only what
        // turning it back on starts.
        services(false);
        settings.findViewById(R.id.friend_tracking_enabled).performClick();
        assertEquals(Set.of("EngageFriendService"), services(true));
    }

    @Test
    public void changeEmailChecksTheFormThenChangesItOnTheServer() throws Exception {
        SettingsChangeEmailActivity screen = Robolectric.setupActivity(SettingsChangeEmailActivity.class);
        type(screen, R.id.change_email_emailBox, "ann@");
        type(screen, R.id.change_email_passwordBox, "secret1");
        // Both local mistakes show a toast before any request, so /login.json is never reached.
        press(screen, R.string.title_change_email);
        assertToast(R.string.settings_invalid_email);
        type(screen, R.id.change_email_emailBox, "ann@example.com");
        type(screen, R.id.change_email_passwordBox, "");
        press(screen, R.string.title_change_email);
        assertToast(R.string.settings_missing_password);
        assertNull(server.lastRequest("/login.json"));

        // A wrong password is refused by the server and the old address stays.
        TextView password = (TextView) screen.findViewById(R.id.change_email_passwordBox);
        type(screen, R.id.change_email_passwordBox, "wrong-one");
        // GO on the password field submits the form, the same as the button.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        TestWeb.await(() -> "Invalid email or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("hud@example.com", AuthenticationManager.getUserInfo().getEmail());
        assertFalse(screen.isFinishing());

        type(screen, R.id.change_email_passwordBox, "secret1");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        TestWeb.await(screen::isFinishing);
        assertToast(R.string.settings_email_changed);
        // The finished change reached the server as an update of the user's email.
        assertTrue(serverGot("\"email\":\"ann@example.com\"").call());
        assertEquals("ann@example.com", Profile.getUserInfo().getEmail());
    }

    @Test
    public void changePasswordChecksTheFormThenChangesItOnTheServer() throws Exception {
        SettingsChangePasswordActivity screen = Robolectric.setupActivity(SettingsChangePasswordActivity.class);
        // Each row holds current, new and confirm passwords and fails one check, matched by index
        // to the message below: empty current, empty new, five characters, and a confirm that
        // differs only in the case of its last letter.
        String[][] mistakes = { { "", "newsecret", "newsecret" }, { "secret1", "", "" }, { "secret1", "abcde", "abcde" },
                { "secret1", "newsecret", "newsecreT" } };
        int[] messages = { R.string.settings_current_password_empty, R.string.settings_new_password_empty,
                R.string.settings_new_password_too_short, R.string.settings_password_dont_match };
        for (int i = 0; i < mistakes.length; i++) {
            type(screen, R.id.current_password, mistakes[i][0]);
            type(screen, R.id.new_password, mistakes[i][1]);
            type(screen, R.id.new_password_confirm, mistakes[i][2]);
            press(screen, R.string.title_change_password);
            assertToast(messages[i]);
        }
        // After the failed checks the new password field is empty, although the last mistake typed
        // one into it.
        assertEquals("", ((TextView) screen.findViewById(R.id.new_password)).getText().toString());
        assertNull(server.lastRequest("/me/change_password.json"));

        String oldToken = AuthenticationManager.getUserInfo().getAccessToken();
        type(screen, R.id.current_password, "wrong-one");
        type(screen, R.id.new_password, "newsecret");
        type(screen, R.id.new_password_confirm, "newsecret");
        press(screen, R.string.title_change_password);
        TestWeb.await(() -> "Old password is incorrect.".equals(ShadowToast.getTextOfLatestToast()));

        type(screen, R.id.current_password, "secret1");
        ((TextView) screen.findViewById(R.id.new_password_confirm)).onEditorAction(EditorInfo.IME_ACTION_GO);
        TestWeb.await(screen::isFinishing);
        assertToast(R.string.settings_password_changed);
        assertNotEquals(oldToken, Profile.getUserInfo().getAccessToken());   // the server issued a new token
        // The new token is in both the signed-in user and the stored profile.
        assertEquals(AuthenticationManager.getUserInfo().getAccessToken(), Profile.getUserInfo().getAccessToken());
    }

    @Test
    public void logoutFromSettingsClearsTheLoginStopsServicesAndOpensLogin() throws Exception {
        ActivityController<MainActivity> controller = TestApp.startMainController(false);
        MainActivity main = controller.get();
        // The cached friends list shows the friend service ran before logout, so its being cleared
        // later is meaningful.
        TestWeb.await(() -> EngageFriendService.getCachedFriends() != null);

        main.findViewById(R.id.settings_list_item).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The settings screen is built from the intent main asked for, so its result can be fed
        // back to main.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        press(settings, R.string.settings_logout);
        assertTrue(settings.isFinishing());
        // Stops queued so far are drained, so the final check covers what the logout itself stops.
        services(false);

        // 500 ms of server delay lets the recreate happen while the logout request is still
        // running.
        server.setDelayMillis(500);
        // The settings result code is handed to main, which carries out the logout.
        shadowOf(main).receiveResult(open, shadowOf(settings).getResultCode(), null);
        // the screen turns while logging out: the end of the logout dismisses the restored progress dialog
        main = controller.recreate().get();
        TestWeb.await(main::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The main screen closes and hands over to the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.lastRequest("/logout.json") != null);
        assertNull(AuthenticationManager.getUserInfo());
        assertNull(Profile.getUserInfo());
        assertNull(EngageFriendService.getCachedFriends());
        // containsAll allows other services to stop as well; these six must all be among them.
        assertTrue(services(false).containsAll(Set.of("EngageHudConnectivityService", "EngageFriendService",
                "EngageLocationService", "EngageSocialService", "EngageTripService", "PhoneControlService")));
    }
}
