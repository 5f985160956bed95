/*
 * Robolectric tests of the account calls against the stub web server. They cover account creation,
 * login by password and by stored token, profile and password changes, Facebook sign-in, logout,
 * and the no-network and timeout error paths. Each call reports through exactly one callback,
 * which a Result records and TestWeb.await polls for. The logged-in user lives in
 * AuthenticationManager's static user info, which setUp clears so every test starts logged out.
 */
package com.elvotec.mobilesdk.engageweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.elvotec.testing.TestWeb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stubserver.EngageApiServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationManagerTest {

    private Context context;
    private EngageApiServer server;

    /** Records the one callback a call ends in. */
    static class Result implements IAuthenticationManagerCallback, Callable<Boolean> {
        /**
         * Name of the callback that fired, or null until one does; call(), and so TestWeb.await,
         * keys off it.
         */
        String method;
        AuthResponse response;

        void set(String m, AuthResponse r) { method = m; response = r; }
        @Override public Boolean call() { return method != null; }
        /**
         * Records no response, so tests must not read response after a third-party login.
         */
        @Override public void onLoginThirdParty(String result) { set("thirdParty", null); }
        @Override public void onLogin(AuthResponse r) { set("login", r); }
        @Override public void onUserPrefChanged(AuthResponse r) { set("prefChanged", r); }
        @Override public void onAccountCreated(AuthResponse r) { set("created", r); }
        @Override public void onAuthConnectionError(AuthResponse r) { set("error", r); }
        @Override public void onFacebookLogin(AuthResponse r) { set("facebook", r); }
        @Override public void onChangedPassword(AuthResponse r) { set("passwordChanged", r); }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestWeb.server();
        // No artificial delay from the stub server; timeoutGives408 raises it and then sets it
        // back.
        server.setDelayMillis(0);
        AuthenticationManager.setUserInfo(null);
    }

    private Result create(String email, String password) throws Exception {
        Result r = new Result();
        // The fixed arguments keep tests differing only by email and password; the helper returns
        // once any callback has fired.
        AuthenticationManager.createEngageAccount(context, r, "id", "secret", "Ann", "Lee", email, password, "gcm-1");
        TestWeb.await(r);
        return r;
    }

    private Result login(String email, String password) throws Exception {
        Result r = new Result();
        AuthenticationManager.loginToEngage(context, r, "id", "secret", email, password, null);
        TestWeb.await(r);
        return r;
    }

    @Test
    public void createAccountLogsTheNewUserIn() throws Exception {
        Result r = create("ann@example.com", "secret1");
        assertEquals("created", r.method);
        assertEquals("ann@example.com", AuthenticationManager.getUserInfo().getEmail());
        assertEquals("Ann", AuthenticationManager.getUserInfo().getFirstName());
        // The expiry is compared in seconds, so the current time is divided by 1000 from
        // milliseconds.
        assertTrue(AuthenticationManager.getUserInfo().getAccessTokenExpires() > System.currentTimeMillis() / 1000);
    }

    @Test
    public void takenEmailAndShortPasswordGiveTheFieldErrors() throws Exception {
        create("ann@example.com", "secret1");
        // The same email again with a three-character password: the 400 error text holds one line
        // per failing field, with the taken email first.
        Result r = create("ann@example.com", "123");
        assertEquals("error", r.method);
        assertEquals(400, r.response.getResponseCode());
        String[] lines = r.response.getErrorMsg().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].contains("already registered"));
    }

    @Test
    public void loginWithPasswordAndThenWithTheStoredToken() throws Exception {
        create("ann@example.com", "secret1");
        // Cleared so the login below starts from a logged-out state.
        AuthenticationManager.setUserInfo(null);
        assertEquals("login", login("ann@example.com", "secret1").method);
        // A copy is built from the current user's JSON before the static user info is cleared, so
        // its token survives for the token login.
        UserInfo saved = new UserInfo(AuthenticationManager.getUserInfo().getEntireJSON(), true);
        AuthenticationManager.setUserInfo(null);

        Result r = new Result();
        // Logs in with the saved access token instead of a password; the user comes back with the
        // same email and token.
        AuthenticationManager.loginToEngage(context, r, saved.getAccessToken(), "bearer",
                saved.getAccessTokenExpires(), "refresh");
        TestWeb.await(r);
        assertEquals("login", r.method);
        assertEquals("ann@example.com", AuthenticationManager.getUserInfo().getEmail());
        assertEquals(saved.getAccessToken(), AuthenticationManager.getUserInfo().getAccessToken());

        AuthenticationManager.setUserInfo(null);
        r = new Result();
        // A token the server does not know fails with a fixed message and leaves no user logged
        // in.
        AuthenticationManager.loginToEngage(context, r, "unknown", "bearer", 0, "refresh");
        TestWeb.await(r);
        assertEquals("Failed login refresh.", r.response.getErrorMsg());
        assertFalse(AuthenticationManager.isLoggedIn());
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        create("ann@example.com", "secret1");
        Result r = login("ann@example.com", "wrong-one");
        assertEquals("error", r.method);
        assertEquals(401, r.response.getResponseCode());
        // The server's own error text reaches the callback unchanged, together with the 401 code.
        assertEquals("Invalid email or password.", r.response.getErrorMsg());
    }

    @Test
    public void changedEmailIsPublished() throws Exception {
        create("ann@example.com", "secret1");
        // Only the local user info is changed here. publishChangedUserInfo sends it, and logging
        // in under the new email below proves the server stored both changes.
        AuthenticationManager.getUserInfo().setEmail("ann.lee@example.com");
        AuthenticationManager.getUserInfo().setMeasurementUnit(UserInfo.UNIT_TYPE.IMPERIAL);
        Result r = new Result();
        AuthenticationManager.publishChangedUserInfo(context, r);
        TestWeb.await(r);
        assertEquals("prefChanged", r.method);

        AuthenticationManager.setUserInfo(null);
        assertEquals("login", login("ann.lee@example.com", "secret1").method);
        assertEquals(UserInfo.UNIT_TYPE.IMPERIAL, AuthenticationManager.getUserInfo().getMeasurementUnit());
    }

    @Test
    public void changedPasswordLogsInAndShortOneIsRefused() throws Exception {
        create("ann@example.com", "secret1");
        Result r = new Result();
        AuthenticationManager.changePassword(context, r, "secret1", "123");
        TestWeb.await(r);
        assertEquals("error", r.method);
        // A three-character new password is refused with an error that mentions 6.
        assertTrue(r.response.getErrorMsg().contains("6"));

        r = new Result();
        AuthenticationManager.changePassword(context, r, "secret1", "newsecret");
        TestWeb.await(r);
        assertEquals("passwordChanged", r.method);
        // After the change, the old password fails and the new one works.
        assertEquals("error", login("ann@example.com", "secret1").method);
        assertEquals("login", login("ann@example.com", "newsecret").method);
    }

    @Test
    public void facebookConnectCreatesThenFindsTheAccount() throws Exception {
        Result r = new Result();
        AuthenticationManager.loginToEngageWithFacebook(context, r, "fb-token", "id", "secret", null);
        TestWeb.await(r);
        assertEquals("facebook", r.method);
        // The first Facebook sign-in with this token creates an account (201); the second finds it
        // (200) with the same user id.
        assertEquals(201, r.response.getResponseCode());
        String userId = AuthenticationManager.getUserInfo().getUserId();

        r = new Result();
        AuthenticationManager.loginToEngageWithFacebook(context, r, "fb-token", "id", "secret", null);
        TestWeb.await(r);
        assertEquals(200, r.response.getResponseCode());
        assertEquals(userId, AuthenticationManager.getUserInfo().getUserId());
    }

    @Test
    public void logoutThroughTheServiceEndsTheSession() throws Exception {
        create("ann@example.com", "secret1");
        String token = AuthenticationManager.getUserInfo().getAccessToken();
        AuthenticationService service = Robolectric.setupService(AuthenticationService.class);
        // Local logout takes effect at once, as the assert right after shows, while the server
        // request arrives later and is polled for.
        service.logout();
        assertFalse(AuthenticationManager.isLoggedIn());
        TestWeb.await(() -> server.lastRequest("/logout.json") != null);

        // A one-element array, so the anonymous callback can write the message code.
        final int[] what = { -1 };
        create("bob@example.com", "secret1");
        AuthenticationManager.logout(context, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                what[0] = msg.what;
                return true;
            }
        });
        TestWeb.await(() -> what[0] != -1);
        assertEquals(AuthenticationManager.LOGOUT_SUCCESS, what[0]);
        assertNull(AuthenticationManager.getUserInfo());

        Result r = new Result();
        // Ann's token from before the service logout, which the server now refuses with 401.
        AuthenticationManager.loginToEngage(context, r, token, "bearer", 0, null);
        TestWeb.await(r);
        assertEquals(401, r.response.getResponseCode());
    }

    @Test
    public void noNetworkGivesMinusOne() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the call fails with code -1 before returning, which is why no
        // await follows.
        shadowOf(cm).setActiveNetworkInfo(null);
        Result r = new Result();
        AuthenticationManager.loginToEngage(context, r, "id", "secret", "ann@example.com", "secret1", null);
        assertEquals("error", r.method);
        assertEquals(-1, r.response.getResponseCode());
    }

    @Test
    public void timeoutGives408() throws Exception {
        // A 300 ms client timeout against a 1500 ms server delay forces the 408 path. The finally
        // block restores both static settings so later tests are not slowed or timed out.
        EngageWebClient.timeoutMillis = 300;
        server.setDelayMillis(1500);
        try {
            Result r = login("ann@example.com", "secret1");
            assertEquals(408, r.response.getResponseCode());
            assertEquals("Connection timeout, try again later.", r.response.getErrorMsg());
        } finally {
            EngageWebClient.timeoutMillis = 20000;
            server.setDelayMillis(0);
        }
    }
}
