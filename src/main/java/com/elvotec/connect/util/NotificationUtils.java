/*
 * Thin static wrappers that get the system NotificationManager from a Context and cancel a
 * notification by id.
 */
package com.elvotec.connect.util;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtils {

	public static NotificationManager getMgr(Context ctx) {
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public static void cancel(Context ctx, int id) {
		getMgr(ctx).cancel(id);
	}

}
