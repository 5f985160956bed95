/*
 * Drives LauncherActivity under Robolectric and checks where it routes and what the main screen
 * then offers. Each routing test sets Profile flags and a saved login first, then launch starts
 * the launcher and drains the intents it started; the drawer tests open main through
 * TestApp.startMain, online or offline, and click through its items. TestApp.destroyServices runs
 * after every test.
 */
package com.elvotec.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.elvotec.engage.login.LoginActivity;
import com.elvotec.engage.login.WelcomeActivity;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.UserInfo;
import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestWeb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestApp.destroyServices();
    }

    /** Starts the launcher and returns the screens it opened, the popup (if any) last. */
    private Intent[] launch() {
        Robolectric.setupActivity(LauncherActivity.class);
        ShadowApplication shadow = shadowOf(app);
        // At most two screens start: the routed one and, until dismissed, the popup; a null second
        // read means only one started.
        Intent first = shadow.getNextStartedActivity();
        Intent second = shadow.getNextStartedActivity();
        // With two intents the second one read goes first, so the routed screen is always at index
        // 0.
        return second == null ? new Intent[] { first } : new Intent[] { second, first };
    }

    private String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void routesToWelcomeThenLoginWithThePopupOnTopUntilDismissed() {
        // Nothing is set in Profile yet, so welcome opens with the popup.
        Intent[] started = launch();
        assertEquals(WelcomeActivity.class.getName(), className(started[0]));
        assertEquals(NewEngagePopupActivity.class.getName(), className(started[1]));

        // Welcome done, popup dismissed and no saved login: login alone opens.
        Profile.setWelcomeCompleted(true);
        Profile.setNewEngagePopupDismissed(true);
        started = launch();
        assertEquals(1, started.length);
        assertEquals(LoginActivity.class.getName(), className(started[0]));
    }

    @Test
    public void savedLoginOpensMainOnlineOnlyWithinTheHourAfterExpiry() throws Exception {
        Profile.setWelcomeCompleted(true);
        Profile.setNewEngagePopupDismissed(true);
        TestWeb.server();
        TestWeb.login(app, "Ann");
        UserInfo saved = AuthenticationManager.getUserInfo();
        // Clears the live login, leaving the saved copy as the only login the launcher can find.
        AuthenticationManager.setUserInfo(null);

        // Expiry is in seconds: 3000 s ago is within the hour, so main opens online and the saved
        // token becomes the live one again.
        saved.setAccessTokenExpires(System.currentTimeMillis() / 1000 - 3000);
        Profile.saveLoginInfo(saved);
        Intent main = launch()[0];
        assertEquals(MainActivity.class.getName(), className(main));
        assertFalse(main.getBooleanExtra("offline_mode", true));
        assertEquals(saved.getAccessToken(), AuthenticationManager.getUserInfo().getAccessToken());

        // 4000 s ago is past the hour of 3600 s, so the user is sent to log in.
        saved.setAccessTokenExpires(System.currentTimeMillis() / 1000 - 4000);
        Profile.saveLoginInfo(saved);
        assertEquals(LoginActivity.class.getName(), className(launch()[0]));
    }

    @Test
    public void popupDismissStaysDismissed() {
        NewEngagePopupActivity popup = Robolectric.setupActivity(NewEngagePopupActivity.class);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The positive button must both record the dismissal in Profile and finish the popup;
        // idling first lets queued main-thread work run.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(true, Profile.getNewEngagePopupDismissed());
        assertEquals(true, popup.isFinishing());
    }

    private ViewGroup drawerItems(MainActivity main) {
        return (ViewGroup) main.findViewById(R.id.item_container);
    }

    @Test
    public void mainOnlineHasTheFourDrawerItemsAndTheirScreens() throws Exception {
        TestWeb.server();
        TestWeb.login(app, "Ann");
        // Without tracking no friend update can reach the Friends screen after it is left.
        AuthenticationManager.getUserInfo().setBuddyTrackingEnabled(false);
        // The argument is offline mode: false here, true in the offline test.
        MainActivity main = TestApp.startMain(false);
        ViewGroup items = drawerItems(main);
        assertEquals(4, items.getChildCount());
        String[] screens = { "FriendsFragment", "ActivitiesFragment", "MusicMainFragment", "DevicePairingFragment" };
        // Each click must swap in the matching fragment; idling lets the fragment transaction run
        // before the check.
        for (int i = 0; i < 4; i++) {
            items.getChildAt(i).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(screens[i], main.getUiFragment().getClass().getSimpleName());
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_picture).getVisibility());
    }

    @Test
    public void mainOfflineHasMusicAndDevicePairingOnly() {
        // With no login at all, main still opens when started offline.
        AuthenticationManager.setUserInfo(null);
        MainActivity main = TestApp.startMain(true);
        ViewGroup items = drawerItems(main);
        // Offline keeps two items, music first, and opens on the music screen.
        assertEquals(2, items.getChildCount());
        assertEquals("MusicMainFragment", main.getUiFragment().getClass().getSimpleName());
        items.getChildAt(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("DevicePairingFragment", main.getUiFragment().getClass().getSimpleName());
    }
}
