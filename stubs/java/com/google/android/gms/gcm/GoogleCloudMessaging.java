// Stand-in for the Google Cloud Messaging client. Registration is local: register() returns an id
// made once per app install ("local-gcm-" + UUID, kept in SharedPreferences) until unregister().
// Messages arrive as broadcasts; getMessageType reads their "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String PREFS = "com.google.android.gms.gcm.GoogleCloudMessaging";
    private static final String KEY_ID = "registration_id";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new GoogleCloudMessaging(app != null ? app : context);
    }

    /**
     * Sender ids are only checked for presence and give the same id for any senders, while the
     * library registers them with the servers and can fail with IOException.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender ids");
        }
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = prefs();
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = "local-gcm-" + UUID.randomUUID();
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return id;
        }
    }

    /** Forgets the id; the next register() makes a new one. */
    public void unregister() throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            prefs().edit().remove(KEY_ID).commit();
        }
    }

    /** The intent's "message_type" extra, or MESSAGE_TYPE_MESSAGE when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent == null ? null : intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
