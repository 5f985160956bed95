// Stand-in for the Facebook SDK 3 Session: a local sign-in session with no server behind it.
// A session opens with the token it is given or one made locally ("local-" + UUID); every state
// change is reported to the session's status callbacks, later, on the main Looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** Permissions to add to an open session. They are granted at once, as there is no login dialog. */
    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this.permissions = permissions == null ? Collections.<String>emptyList() : Arrays.asList(permissions);
        }

        public List<String> getPermissions() { return permissions; }
    }

    /** Told when the active session is replaced; UiLifecycleHelper follows the active session with it. */
    interface ActiveSessionObserver {
        void onActiveSessionChanged(Session oldSession, Session newSession);
    }

    private static final List<ActiveSessionObserver> OBSERVERS = new CopyOnWriteArrayList<ActiveSessionObserver>();
    private static Session activeSession;

    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    /**
     * The context is ignored, while the SDK's Session reads the application id from the app's
     * metadata and loads a cached token.
     */
    public Session(Context context) {
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        Session old;
        synchronized (Session.class) {
            old = activeSession;
            activeSession = session;
        }
        if (old != session) {
            for (ActiveSessionObserver o : OBSERVERS) {
                o.onActiveSessionChanged(old, session);
            }
        }
    }

    static void addActiveSessionObserver(ActiveSessionObserver o) {
        if (!OBSERVERS.contains(o)) OBSERVERS.add(o);
    }

    static void removeActiveSessionObserver(ActiveSessionObserver o) {
        OBSERVERS.remove(o);
    }

    /**
     * Makes a new session active and opens it with a local token holding readPermissions,
     * reporting OPENING then OPENED to callback. Used by LoginButton.
     */
    public static Session openActiveSession(Context context, List<String> readPermissions, StatusCallback callback) {
        // Opens at once with no login UI, while the SDK shows a login dialog when no cached token
        // exists.
        Session s = new Session(context);
        setActiveSession(s);
        s.addCallback(callback);
        s.changeState(SessionState.OPENING);
        s.open(AccessToken.createFromExistingAccessToken(null, null, null, null, readPermissions), null);
        return s;
    }

    /** Opens with the given token (or a local one when it or its string is null) and reports OPENED. */
    public void open(AccessToken token, StatusCallback callback) {
        addCallback(callback);
        synchronized (this) {
            accessToken = token != null && token.getToken() != null ? token.getToken() : "local-" + UUID.randomUUID();
            permissions.clear();
            if (token != null) permissions.addAll(token.getPermissions());
        }
        changeState(SessionState.OPENED);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        addPermissions(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        addPermissions(request);
    }

    private void addPermissions(NewPermissionsRequest request) {
        synchronized (this) {
            if (!isOpened()) throw new UnsupportedOperationException("Session is not open: " + state);
            for (String p : request.getPermissions()) {
                if (!permissions.contains(p)) permissions.add(p);
            }
        }
        changeState(SessionState.OPENED_TOKEN_UPDATED);
    }

    /** Clears token and permissions; a session that is not closed yet becomes CLOSED. */
    public void closeAndClearTokenInformation() {
        boolean changed;
        synchronized (this) {
            accessToken = null;
            permissions.clear();
            changed = !isClosed();
        }
        if (changed) changeState(SessionState.CLOSED);
    }

    public synchronized boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public synchronized boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public synchronized SessionState getState() {
        return state;
    }

    /** The token string, or null when the session holds none. */
    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    /** Adds a status callback; adding the same one twice has no effect. Null is ignored. */
    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void changeState(final SessionState newState) {
        synchronized (this) {
            state = newState;
        }
        // The callbacks registered at the time of the change are the ones told about it.
        final List<StatusCallback> targets = new ArrayList<StatusCallback>(callbacks);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback cb : targets) {
                    cb.call(Session.this, newState, null);
                }
            }
        });
    }

    @Override
    public synchronized String toString() {
        return "Session{state=" + state + ", token=" + accessToken + ", permissions=" + permissions + "}";
    }
}
