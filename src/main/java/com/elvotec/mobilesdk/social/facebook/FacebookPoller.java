/*
 * Polls Facebook in a Handler loop for new comments and likes on tracked stat posts and for new
 * inbox messages, and reports changes to an FBResultCallback. run() builds one FQL request for
 * each STAT_TYPE with stored metadata, plus one inbox request, sends them as a single async batch
 * and reschedules itself after pollingPeriodMs. The post callbacks share the postDeltas list and
 * the expectedPostDeltas counter, so a new poll is skipped while any post response from the
 * previous batch is outstanding. Timestamps and already-seen likes are kept through FacebookUtils,
 * so each query asks only for content newer than what was last seen. startPolling sets the period
 * and starts the loop; stopPolling removes pending runs.
 */
package com.elvotec.mobilesdk.social.facebook;

import android.os.Handler;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.elvotec.mobilesdk.social.FacebookPostMessage;
import com.elvotec.mobilesdk.social.FacebookThreadMessage;
import com.elvotec.mobilesdk.social.SocialService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

@Deprecated
public class FacebookPoller implements Runnable {
	
	public interface FBResultCallback {
		public void onPostDeltasReceived(Collection<FacebookPostMessage.Post> postDeltas);
		public void onMessageReceived(Collection<FacebookThreadMessage.Thread> threadDeltas);
	}

	/**
	 * Six hours in seconds (6 * 60 * 60 = 21600). Stored post metadata older than this is cleared
	 * at construction, so those posts are not polled.
	 */
	private static final long POST_TIMESTAMP_EXPIRY_SEC = 6 * 60 * 60;
	private static final String TAG = FacebookPoller.class.getSimpleName();

	private final SocialService context;
	private final Handler handler;
	private final FBResultCallback resultCallback;
	/**
	 * Zero until startPolling sets it; every reschedule in run() uses this delay.
	 */
	private long pollingPeriodMs;
	private Collection<FacebookPostMessage.Post> postDeltas;
	/**
	 * Number of post responses from the current batch still awaited; run() will not start a new
	 * batch while it is above zero.
	 */
	private int expectedPostDeltas;

	public FacebookPoller(SocialService context, FBResultCallback resultCallback) {
		this.context = context;
		// A Handler created this way binds to the constructing thread's Looper, so run() and its
		// reschedules execute on that thread.
		handler = new Handler();
		this.resultCallback = resultCallback;
		// Seconds since the epoch, the same unit as the stored timestamps.
		long now = System.currentTimeMillis() / 1000;

		//initialize the timestamp to the start of polling so that only newer messages are fetched
		FacebookUtils.saveLatestMessageTimestamp(context,  now);
		
		for (FacebookUtils.STAT_TYPE type : FacebookUtils.STAT_TYPE.values()) {
			FacebookUtils.SocialStatMeta meta = FacebookUtils.getSocialStatMeta(context, type);
			// For example, metadata stored 25000 seconds ago exceeds 21600 and is removed, while
			// metadata stored 3600 seconds ago is kept.
			if (meta != null &&
					(now - meta.timestamp) > FacebookPoller.POST_TIMESTAMP_EXPIRY_SEC) {
				FacebookUtils.clearSocialStatMeta(context, type);
			}
		}
	}

	@Override
	public void run() {
		// skip polling if not logged in
		if (Session.getActiveSession() == null
				|| Session.getActiveSession().isClosed()) {
			Log.d(TAG, "Skipping facebook poll, not logged in");
			// Rescheduling even when logged out keeps the loop alive, so polling resumes once a
			// session opens.
			handler.postDelayed(this, pollingPeriodMs);
			return;
		}		
		
		if (expectedPostDeltas > 0) {
			Log.w(TAG, "Skipping facebook poll, still waiting for previous results (polling period may be too short)");
			handler.postDelayed(this, pollingPeriodMs);
			return;
		}
		
		Log.d(TAG, "Polling Facebook for changes.");
		
		Collection<Request> batch = new ArrayList<Request>();
		
		//get the status of any posts we're tracking
		postDeltas = new ArrayList<FacebookPostMessage.Post>();
		// Reset here so that, once the loop ends, it equals the number of post requests in this
		// batch.
		expectedPostDeltas = 0;
		for (final FacebookUtils.STAT_TYPE type : FacebookUtils.STAT_TYPE.values()) {
			FacebookUtils.SocialStatMeta meta = FacebookUtils.getSocialStatMeta(context, type);
			if (meta == null)
				continue;
			expectedPostDeltas++;
			Request r =
					FacebookUtils.buildFqlRequest(
							PostDelta.buildFqlQuery(
									meta.postId,
									meta.timestamp
									),
							new FacebookPostCallback(meta));
			
			batch.add(r);
		}
		
		//get any new messages in the inbox
		Request r = FacebookUtils.buildFqlRequest(
				ThreadDelta.buildFqlQuery(FacebookUtils.getLatestMessageTimestamp(context)),
				new MessageCallback());
		
		// The inbox request is always added, so a batch is sent even when no posts are tracked;
		// its callback never touches the counter.
		batch.add(r);
		
		Request.executeBatchAsync(batch);
		
		// Scheduled without waiting for the batch to answer; the counter check in run() prevents
		// overlapping post batches.
		handler.postDelayed(this, pollingPeriodMs);
	}
	
	private class FacebookPostCallback implements Request.Callback {
		private final FacebookUtils.SocialStatMeta meta;

		public FacebookPostCallback(FacebookUtils.SocialStatMeta meta) {
			this.meta = meta;
		}

		@Override
		public void onCompleted(Response response) {
			// Decremented before the error check, so failed responses also count toward finishing
			// the batch.
			expectedPostDeltas--;
			
			if (response.getError() != null) {
				Log.w(TAG, "Facebook API error: " + response.getError().toString());
			} else {
				Log.v(TAG, "Received facebook response: " + response.toString());
				GraphObject go = response.getGraphObject();

				Set<FacebookPostMessage.Like> oldLikes = FacebookUtils.getPrevLikes(context, meta.type);
				PostDelta delta = new PostDelta(meta.postId, meta.postTitle, go, oldLikes);
				
				// A value of -1 means no new comments. Otherwise the stored timestamp advances, so
				// the next query asks only for later comments.
				long ts = PostDelta.getNewestMessageTimestamp(go);
				if (ts != -1)
					FacebookUtils.saveSocialStatMeta(
							context,
							new FacebookUtils.SocialStatMeta(
									meta.type,
									meta.postId,
									meta.postTitle,
									ts));
				
				if (ts != -1 || !delta.likes.isEmpty()) {
					postDeltas.add(delta);
					Log.d(TAG, "Received new comments/likes on Facebook social stats post: " + meta.postId);
				} else {
					Log.d(TAG, "No new comments/likes on Facebook social stats post: " + meta.postId);
				}
				
				// Merging the new likes into the stored set makes the next PostDelta subtract
				// them, so each like is reported once.
				oldLikes.addAll(delta.likes);
				FacebookUtils.savePrevLikes(context, meta.type, oldLikes);
			}
			
			// Delivered once, when the last outstanding response arrives, failed or not, and at
			// least one post changed.
			if (expectedPostDeltas <= 0 && !postDeltas.isEmpty() ) {
				Log.d(TAG, "Received new comments/likes on Facebook social stats post: " + meta.postId);
				resultCallback.onPostDeltasReceived(postDeltas);
			}
		}
	}
	
	private class MessageCallback implements Request.Callback {
		@Override
		public void onCompleted(Response response) {
			if (response.getError() != null) {
				Log.w(TAG, "Facebook API error: " + response.getError().toString());						
			} else {
				GraphObject go = response.getGraphObject();
				
				List<String> threadIds = ThreadDelta.getThreadIds(go);
				Collection<FacebookThreadMessage.Thread> deltas = new ArrayList<FacebookThreadMessage.Thread>();
				for (String id : threadIds) {
					deltas.add(new ThreadDelta(id, go));
				}
				
				// Advances the stored inbox timestamp so the next query fetches only newer
				// messages; -1 leaves it unchanged.
				long ts = ThreadDelta.getNewestMessageTimestamp(go);
				if (ts != -1)
					FacebookUtils.saveLatestMessageTimestamp(context, ts);					

				if (!deltas.isEmpty()) {
					resultCallback.onMessageReceived(deltas);
					Log.d(TAG, "Received new Facebook messages.");
				} else {
					Log.d(TAG, "No new Facebook messages.");
				}					
			}
		}
	}

	public void startPolling(long pollingPeriodMs) {
		Log.d(TAG, "Starting Facebook polling...");
		// Removing pending runs first stops a repeated start from running two loops.
		handler.removeCallbacks(this);
		this.pollingPeriodMs = pollingPeriodMs;
		handler.post(this);
	}

	public void stopPolling() {
		Log.d(TAG, "Stopping Facebook polling...");
		handler.removeCallbacks(this);
	}
	
}
