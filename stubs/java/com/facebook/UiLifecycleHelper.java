// Stand-in for the Facebook SDK 3 UiLifecycleHelper: from onCreate to onDestroy it reports the
// state changes of whichever session is active to the given callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private static final String KEY_TOKEN = "com.facebook.UiLifecycleHelper.token";

    private final Session.StatusCallback callback;
    private Session tracked;

    private final Session.ActiveSessionObserver observer = new Session.ActiveSessionObserver() {
        @Override
        public void onActiveSessionChanged(Session oldSession, Session newSession) {
            track(newSession);
        }
    };

    /**
     * The activity is not used and may be null here, unlike the SDK's helper, which throws on a
     * null activity.
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    /** Starts tracking; if no session is active, one is reopened from a token saved by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        String token = savedInstanceState == null ? null : savedInstanceState.getString(KEY_TOKEN);
        if (token != null && Session.getActiveSession() == null) {
            Session s = new Session(null);
            Session.setActiveSession(s);
            s.open(AccessToken.createFromExistingAccessToken(token, null, null, null, null), null);
        }
        Session.addActiveSessionObserver(observer);
        track(Session.getActiveSession());
    }

    public void onResume() {
        Session.addActiveSessionObserver(observer);
        track(Session.getActiveSession());
    }

    /** Nothing to do: tracking goes on until onDestroy. */
    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        Session.removeActiveSessionObserver(observer);
        track(null);
    }

    /** Saves the active session's token, if it is open. */
    public void onSaveInstanceState(Bundle outState) {
        // Only the token string is saved here, while the SDK saves the whole session into the
        // bundle.
        Session s = Session.getActiveSession();
        if (s != null && s.isOpened()) {
            outState.putString(KEY_TOKEN, s.getAccessToken());
        }
    }

    /** Nothing to do: stand-in sessions open without a login activity. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private synchronized void track(Session session) {
        if (tracked == session) return;
        if (tracked != null) tracked.removeCallback(callback);
        tracked = session;
        if (tracked != null) tracked.addCallback(callback);
    }
}
