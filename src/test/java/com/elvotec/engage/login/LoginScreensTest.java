/*
 * Drives the welcome, login, create-account and terms screens under Robolectric against a stub API
 * server, checking what each screen sends, shows and opens next. Every test starts with no
 * signed-in user and no Facebook session. Screens opened through start are recorded so tearDown
 * can destroy them, since a live login screen keeps following the static Facebook session into the
 * next test. Next screens are not launched by themselves: nextStarted reads the intent a screen
 * asked for, and results are fed back with receiveResult.
 */
package com.elvotec.engage.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.elvotec.engage.MainActivity;
import com.elvotec.engage.Profile;
import com.elvotec.engage.R;
import com.elvotec.engage.services.EngageHudConnectivityService;
import com.elvotec.engage.services.EngageSocialService;
import com.elvotec.engage.services.EngageTripService;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestWeb;
import com.facebook.AccessToken;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.EngageApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers for every screen opened by start, in opening order; tearDown destroys them all,
     * and one test removes index 0 to destroy the first login screen early.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private EngageApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestWeb.server();
        AuthenticationManager.setUserInfo(null);
        // The Facebook session is static, so a session left open by an earlier test would
        // otherwise reach the new login screen.
        Session.setActiveSession(null);
    }

    @After
    public void tearDown() {
        // A login screen's Facebook helper follows the (static) active session until it is destroyed.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        Session.setActiveSession(null);
        TestApp.destroyServices();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        // Idling the main looper runs work the screen posted during setup before the test inspects
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private LoginActivity startLogin() {
        // Marks the services the login screen binds to as bindable before it is set up.
        TestApp.bindable(EngageHudConnectivityService.class, EngageTripService.class, EngageSocialService.class);
        return start(LoginActivity.class, null);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Intent nextStarted(Activity a, Class<?> expected) {
        // getNextStartedActivity consumes the intent, so a second call sees the next one started,
        // or null.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void welcomeShowsThreePagesAndGetStartedOpensLogin() {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcome_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the last of the three pages; its button is reached through that page's title
        // view, so the button of that page and not another is clicked.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> lastPage = new ArrayList<>();
        pager.findViewsWithText(lastPage, app.getResources().getStringArray(R.array.welcome_title)[2], View.FIND_VIEWS_WITH_TEXT);
        ((View) lastPage.get(0).getParent()).findViewById(R.id.get_started_button).performClick();
        // One click both records the welcome as completed and hands over to the login screen,
        // finishing the welcome.
        assertTrue(Profile.getWelcomeCompleted());
        nextStarted(welcome, LoginActivity.class);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void loginWithEmailAndPasswordShowsErrorsThenOpensMainOnline() throws Exception {
        TestWeb.login(app, "Ann");
        // The helper login is undone at once, so the login screen starts signed out.
        AuthenticationManager.setUserInfo(null);
        LoginActivity login = startLogin();
        TextView password = (TextView) login.findViewById(R.id.password);

        type(login, R.id.username, "hud@example.com");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertNotNull(password.getAnimation());   // empty password: the fields shake, nothing is sent
        assertNull(server.lastRequest("/login.json"));

        type(login, R.id.password, "wrong-one");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The wrong password reaches the server and its refusal shows as a dialog fragment; the
        // test waits for the fragment, then idles so the dialog itself is showing before its
        // message is read.
        TestWeb.await(() -> login.getSupportFragmentManager().findFragmentByTag("login_failed_dialog") != null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid email or password.", shadowOf(failed).getMessage());

        type(login, R.id.password, "secret1");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        TestWeb.await(login::isFinishing);
        // The default of true makes the check fail if the extra is missing, so it proves online
        // mode was asked for explicitly.
        assertFalse(nextStarted(login, MainActivity.class).getBooleanExtra("offline_mode", true));
        assertEquals("hud@example.com", Profile.getUserInfo().getEmail());
    }

    @Test
    public void offlineModeAndCreateAccountOpenTheirScreens() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.create_account).performClick();
        Intent create = nextStarted(login, CreateAccountActivity.class);
        // A cancelled result means sign-up ended without an account; the OK result that follows
        // leads straight to the main screen in online mode.
        shadowOf(login).receiveResult(create, Activity.RESULT_CANCELED, null);
        assertFalse(login.isFinishing());   // back from sign-up without an account: stay here
        shadowOf(login).receiveResult(create, Activity.RESULT_OK, null);
        assertFalse(nextStarted(login, MainActivity.class).getBooleanExtra("offline_mode", true));

        login = startLogin();
        login.findViewById(R.id.login_offline).performClick();
        // Here the default is false, so the extra must be present and true.
        assertTrue(nextStarted(login, MainActivity.class).getBooleanExtra("offline_mode", false));
        assertTrue(login.isFinishing());
    }

    @Test
    public void facebookNewAccountSetsAPasswordAndAKnownOneOpensMain() throws Exception {
        LoginActivity login = startLogin();
        login.findViewById(R.id.facebook_button).performClick();
        // The Facebook path opens its next screen only after a server round trip;
        // peekNextStartedActivity does not consume the intent, leaving it for nextStarted to read.
        TestWeb.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent create = nextStarted(login, CreateAccountActivity.class);
        assertTrue(create.getBooleanExtra(CreateAccountActivity.EXTRA_FACEBOOK_ACCOUNT, false));

        CreateAccountActivity account = start(CreateAccountActivity.class, create);
        CreateAccountView form = form(account);
        // For a Facebook account the email comes from the signed-in user and cannot be edited;
        // only a password is asked for.
        assertFalse(form.emailEditText.isEnabled());
        assertEquals(AuthenticationManager.getUserInfo().getEmail(), form.emailEditText.getText().toString());
        account.onBackPressed();
        assertFalse(account.isFinishing());   // a password must be set
        submit(account, "secret1", "secret1");
        TestWeb.await(account::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertEquals(app.getString(R.string.password_changed_success), ShadowToast.getTextOfLatestToast());
        // The sign-up screen's OK result is handed to the login screen by hand, which then opens
        // the main screen.
        shadowOf(login).receiveResult(create, Activity.RESULT_OK, null);
        nextStarted(login, MainActivity.class);

        // Later, Facebook signs the same person in again: the server knows the token (200).
        String token = Session.getActiveSession().getAccessToken();
        // The token and user id are kept so the second sign-in can be checked against the same
        // account.
        String userId = AuthenticationManager.getUserInfo().getUserId();
        // Index 0 is the first login screen; destroying it now stops it from following the session
        // that is replaced below.
        started.remove(0).pause().stop().destroy();
        AuthenticationManager.setUserInfo(null);
        LoginActivity again = startLogin();
        Session session = new Session(app);
        Session.setActiveSession(session);
        // Opening a new session with the saved token stands for Facebook signing in again; the new
        // login screen acts on it without any click, so waiting for it to finish is enough.
        session.open(AccessToken.createFromExistingAccessToken(token, null, null, null, null), null);
        TestWeb.await(again::isFinishing);
        nextStarted(again, MainActivity.class);
        assertEquals(userId, Profile.getUserInfo().getUserId());
    }

    private static CreateAccountView form(Activity a) {
        // The create-account form is the first child of the activity's content frame.
        return (CreateAccountView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void submit(Activity a, String password, String confirm) {
        CreateAccountView form = form(a);
        form.passwdEditText.setText(password);
        form.passwdConfirmEditText.requestFocus();
        shadowOf(a).setCurrentFocus(form.passwdConfirmEditText);   // Robolectric does not follow focus
        form.passwdConfirmEditText.setText(confirm);
        // GO on the confirm field submits the whole form.
        form.passwdConfirmEditText.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void createAccountChecksEachFieldThenCreatesTheAccount() throws Exception {
        CreateAccountActivity account = start(CreateAccountActivity.class, null);
        CreateAccountView form = form(account);
        // An empty submit flags every required field with its hint followed by " is required"; the
        // confirm field is not part of this check.
        submit(account, "", "");
        for (EditText field : new EditText[] { form.firstNameEditText, form.lastNameEditText, form.emailEditText, form.passwdEditText }) {
            assertEquals(field.getHint() + " is required", field.getError().toString());
        }
        form.firstNameEditText.setText("Ann");
        form.lastNameEditText.setText("Lee");
        // An address with nothing after the at sign fails the email check while the other fields
        // pass.
        form.emailEditText.setText("ann@");
        submit(account, "secret1", "secret1");
        assertEquals(app.getString(R.string.error_invalid_email), form.emailEditText.getError().toString());
        form.emailEditText.setText("ann@example.com");
        submit(account, "secret1", "secret2");
        assertEquals(app.getString(R.string.error_password_match), form.passwdConfirmEditText.getError().toString());
        // Five characters are refused as too short; the submits that reach the server below use
        // six, "abcdef".
        submit(account, "abcde", "abcde");
        assertEquals(app.getString(R.string.error_password_length), form.passwdEditText.getError().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());   // nothing was sent
        assertNull(server.lastRequest("/register.json"));

        // the screen turns while a request for a taken email runs: its failure dismisses the restored progress dialog
        TestWeb.login(app, "Bob");   // Bob holds hud@example.com
        // Clearing the user after the helper login leaves this screen acting as a signed-out
        // sign-up.
        AuthenticationManager.setUserInfo(null);
        form.emailEditText.setText("hud@example.com");
        server.setDelayMillis(2000);   // long enough that the answer lands after the recreate, also on a busy machine
        submit(account, "abcdef", "abcdef");
        // recreate replaces the activity as a rotation would; index 0 of started is the
        // create-account screen opened at the top of the test, and the form must be looked up
        // again on the new instance.
        account = (CreateAccountActivity) started.get(0).recreate().get();
        shadowOf(account).setCurrentFocus(form(account).emailEditText);   // as the recreated screen restores it
        // The toast marks the failure's arrival; the delay is then reset so the last submit runs
        // at normal speed.
        TestWeb.await(() -> ShadowToast.getTextOfLatestToast() != null);
        server.setDelayMillis(0);
        // The progress dialog that the recreated screen restored must have been closed by the
        // failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        form(account).emailEditText.setText("ann@example.com");

        submit(account, "abcdef", "abcdef");
        TestWeb.await(account::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        // Success shows both in the saved profile and in the signed-in user.
        assertEquals("ann@example.com", Profile.getUserInfo().getEmail());
        assertEquals("Ann", AuthenticationManager.getUserInfo().getFirstName());
    }

    @Test
    public void termsLinkOpensThePageAndALoadErrorClosesIt() {
        CreateAccountActivity account = start(CreateAccountActivity.class, null);
        account.findViewById(R.id.terms).performClick();
        // The intent the create-account screen asked for is used to start the terms screen.
        TermsAndCondsActivity terms = start(TermsAndCondsActivity.class, nextStarted(account, TermsAndCondsActivity.class));
        WebView web = (WebView) terms.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith("http"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The WebViewClient callbacks are called directly, because Robolectric's WebView loads no
        // page; finishing the page hides the progress bar.
        client.onPageFinished(web, url);
        assertEquals(View.GONE, terms.findViewById(R.id.ProgressBar).getVisibility());

        // A host lookup error stands for no connection: the page is hidden, a toast explains why,
        // and the screen closes as cancelled.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(app.getString(R.string.error_terms_no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());
    }
}
