// Stand-in for the Facebook SDK 3 LoginButton: a plain Button. A click logs out of an open active
// session, or else opens a new active session (locally, with the read permissions set here) and
// reports its states to the callback set with setSessionStatusCallback.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {
    private List<String> readPermissions = new ArrayList<String>();
    private Session.StatusCallback callback;
    private Session attached;

    private final Session.StatusCallback labelUpdater = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            updateLabel();
        }
    };

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateLabel();
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session active = Session.getActiveSession();
                // A tap on an open session logs out at once here, while the SDK's button asks for
                // confirmation first by default.
                if (active != null && active.isOpened()) {
                    attach(active);
                    active.closeAndClearTokenInformation();
                } else {
                    // Opens without any login activity or permission dialog, unlike the SDK's
                    // button, which starts a login flow.
                    attach(Session.openActiveSession(getContext(), readPermissions, callback));
                }
            }
        });
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(permissions));
    }

    public List<String> getReadPermissions() {
        return readPermissions;
    }

    /** Reports the active session's later state changes to callback; null stops the reports. */
    public void setSessionStatusCallback(Session.StatusCallback callback) {
        detach();
        this.callback = callback;
        attach(Session.getActiveSession());
    }

    public Session.StatusCallback getSessionStatusCallback() {
        return callback;
    }

    private void attach(Session session) {
        if (session != attached) detach();
        attached = session;
        if (session != null) {
            session.addCallback(labelUpdater);
            session.addCallback(callback);
        }
        updateLabel();
    }

    private void detach() {
        if (attached != null) {
            attached.removeCallback(labelUpdater);
            attached.removeCallback(callback);
            attached = null;
        }
    }

    private void updateLabel() {
        Session s = Session.getActiveSession();
        setText(s != null && s.isOpened() ? "Log out" : "Log in with Facebook");
    }
}
