/*
 * Keeps one ongoing status notification that reflects three flags: HUD connected, music playing
 * and friend tracking. It also posts separate auto-cancelling friend notifications. Each setter
 * stores its flag and calls updateNotification. That method cancels the status notification when
 * every flag is off; otherwise it rewrites the shared builder's text and reposts it. Tapping
 * either kind of notification opens LauncherActivity as a launcher start.
 */
package com.elvotec.engage;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class EngageNotificationManager {
	private static final String TAG = EngageNotificationManager.class.getSimpleName();
	private Application application;
    private boolean hudConnected = false;
    private boolean musicPlaying = false;
    private boolean friendTracking = false;
    private String hudConnectedMsg;
    private String musicPlayingMsg;
    private String friendTrackingMsg;

	/**
	 * Shared across updates, so the title, icon, intent and ongoing setting from the constructor
	 * persist while only the text changes.
	 */
	private NotificationCompat.Builder notificationBuilder;
    private Notification notification;

    public static final int HUD_NOTIFICATION_ID = 1;
    public static final int FRIEND_NOTIFICATION_ID = 2;
	
	EngageNotificationManager(Application application) {
		this.application = application;
        hudConnectedMsg = application.getResources().getString(R.string.notification_hud_connected);
        friendTrackingMsg = application.getResources().getString(R.string.notification_friend_tracking_on);
        musicPlayingMsg = application.getResources().getString(R.string.notification_music_playing);

		notificationBuilder = new NotificationCompat.Builder(application)
				.setContentTitle(application.getResources().getString(R.string.app_name))
				.setSmallIcon(R.drawable.ic_notification)
				.setContentIntent(getPrevActivityIntent())
                .setOngoing(true);
	}

    private String getNotificationMsgLine1() {
        String msg = "";
        msg += hudConnected ? hudConnectedMsg + ", " : "";
        msg += musicPlaying ? musicPlayingMsg + ", " : "";
        if (!isFullNotification()) {
            msg += friendTracking ? friendTrackingMsg + ", " : "";
        }
        // The anchored regex strips only the final separator; with no flags set the result is an
        // empty string.
        return msg.replaceAll(", $","");
    }

    private String getNotificationMsgLine2() {
        // Returns null unless all flags are on, which clears the subtext set by an earlier full
        // state.
        return isFullNotification() ? friendTrackingMsg : null;
    }

    public boolean isEmptyNotification() {
        return !hudConnected && !musicPlaying && !friendTracking;
    }

    public boolean isFullNotification() {
        return hudConnected && musicPlaying && friendTracking;
    }

    private PendingIntent getPrevActivityIntent(){
        Intent intent = new Intent(application, LauncherActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // With request code 0 and FLAG_UPDATE_CURRENT, both notification kinds share one
        // PendingIntent, and it is refreshed on each call.
        return PendingIntent.getActivity(application, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

	/**
	 * Before any setter has run, this builds from the base builder, which has a title, icon and
	 * intent but no text. After that it returns the notification built by the latest update.
	 */
	public Notification getHudNotification() {
        if (notification == null) {
            notification = notificationBuilder.build();
        }
        return notification;
    }

    public void setHUDServiceForeground(boolean hudConnected) {
        this.hudConnected = hudConnected;
        updateNotification();
    }

    public void setMusicServiceForeground(boolean musicPlaying) {
        this.musicPlaying = musicPlaying;
        updateNotification();
    }

    public void setFriendServiceForeground(boolean friendTracking) {
        this.friendTracking = friendTracking;
        updateNotification();
    }

    private void updateNotification() {
        NotificationManager notificationManager = (NotificationManager) application.getSystemService(
                Context.NOTIFICATION_SERVICE);

        if (isEmptyNotification()) {
            Log.d(TAG, "Cancel notification");
            // Uses the same id as notify below, so the status notification occupies a single slot
            // that is replaced or removed.
            notificationManager.cancel(HUD_NOTIFICATION_ID);
        } else {
            Log.d(TAG, "Notification msg update: " + getNotificationMsgLine1() +
                    getNotificationMsgLine2());
            setNotificationMessage();
            notificationBuilder.setOngoing(true);
            // Kept in the field so that getHudNotification returns the latest text.
            notification = notificationBuilder.build();
            notificationManager.notify(HUD_NOTIFICATION_ID, notification);
        }
    }

    private void setNotificationMessage() {
        notificationBuilder.setContentText(getNotificationMsgLine1());
        notificationBuilder.setSubText(getNotificationMsgLine2());
    }

    public void postFriendNotification(String message) {
        // Create a simple friend notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(application)
                .setContentTitle("Engage Friend Notification")
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_friend_notification)
                .setContentIntent(getPrevActivityIntent());

        NotificationManager notificationManager = (NotificationManager) application.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The fixed id means each new friend notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(FRIEND_NOTIFICATION_ID, builder.build());
    }

}
