/*
 * Shared helpers for the Facebook polling code. They build FQL requests against the /fql endpoint
 * and pull named result sets out of multi-query responses. They also persist per-stat post
 * metadata, seen likes and the inbox timestamp in one private SharedPreferences file. Each
 * STAT_TYPE owns its own group of keys, so the six stats' posts are tracked independently. Readers
 * return null, an empty set or a default when nothing is stored. Writers use commit(), which is
 * synchronous, so a value saved in one callback is visible to the next read.
 */
package com.elvotec.mobilesdk.social.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.elvotec.mobilesdk.social.FacebookPostMessage;
import com.elvotec.mobilesdk.social.SocialService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtils {
	
	/**
	 * Each constant's name is part of its preference keys, so renaming a constant leaves its
	 * stored data under keys that are no longer read.
	 */
	public enum STAT_TYPE {
		MAX_DIST,
		MAX_ALT,
		MAX_SPEED,
		MAX_VERT,
		MAX_AIR,
		ACTIVITY
	}
	
	/**
	 * Identifies the post tracked for one stat. timestamp, in epoch seconds, is the lower bound
	 * its comment query uses.
	 */
	public static class SocialStatMeta {
		public final STAT_TYPE type;
		public final String postId;
		public final String postTitle;
		public final long timestamp;

		public SocialStatMeta(STAT_TYPE statType, String postId, String postTitle, long timestamp) {
			this.type = statType;
			this.postId = postId;
			this.postTitle = postTitle;
			this.timestamp = timestamp;
		}
	}

	public static class FacebookPostDelta {
		Map<String, String> newComments = new HashMap<String, String>();
		Set<String> likes = new HashSet<String>();
		long newestCommentTime;
	}
	
	public interface FacebookPostDeltaCallback {
		public void onReceiveResponse(FacebookPostDelta delta);
	}

	public static Request buildFqlRequest(String query, Request.Callback cb) {
		// Uses whichever session is active when the request is built.
		return FacebookUtils.buildFqlRequest(Session.getActiveSession(), query, cb);
	}
	
	public static Request buildFqlRequest(Session s, String query, Request.Callback cb) {
        Bundle b = new Bundle();
        // The query goes in the q parameter of a GET to /fql. A JSON object of named queries, as
        // PostDelta builds, returns each result set under its own name.
        b.putString("q", query);
        return new Request(s, "/fql", b, HttpMethod.GET, cb);		
	}
	
	/**
	 * Responses carry a data array of {name, fql_result_set} entries, and the first entry whose
	 * name matches is used. Any JSONException is logged and rethrown unchecked.
	 */
	public static JSONArray getFqlTableResults(GraphObject go, final String tableName) {
        JSONArray innerData;
		try {
			innerData = go.getInnerJSONObject().getJSONArray("data");
	        JSONObject table = null;
	        for (int i = 0; i < innerData.length(); i++) {
	            JSONObject queryResult = innerData.getJSONObject(i);
	            if (queryResult.getString("name").equals(tableName)) {
	                table = queryResult;
	                break;
	            }
	        }
	        return table.getJSONArray("fql_result_set");
		} catch (JSONException e) {
			Log.e(TAG, "Error getting FQL table result set from Graph Object: " + go.getInnerJSONObject().toString());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Maps user ids to display names from the names result set; if a uid appears twice, the last
	 * name read wins.
	 */
	static Map<Long, String> getNames(GraphObject go) throws JSONException {
	        Map<Long, String> names = new HashMap<Long, String>();
	        JSONArray jsonNames = FacebookUtils.getFqlTableResults(go, "names");
	        
	        for (int i = 0; i < jsonNames.length(); i++) {
	            JSONObject name = jsonNames.getJSONObject(i);
	            names.put(name.getLong("uid"), name.getString("name"));
	        }
	        return names;
	}
	
	private static final String SHARED_PREFS_NAME = "FACEBOOK_SHARED_PREFS";
	private static final String PREF_ALL_TIME_POST_LIKES_PREFIX = "ALL_TIME_POST_LIKES_";
	private static final String PREF_ALL_TIME_POST_ID_PREFIX = "ALL_TIME_POST_ID_";
	private static final String TAG = FacebookUtils.class.getSimpleName();
	
	public static void saveSocialStatMeta(SocialService context, SocialStatMeta meta) {
		SharedPreferences prefs = context.getSharedPreferences(
				FacebookUtils.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			
		Editor e = prefs.edit();
		// Keys are the prefix, the stat name and a field, e.g. ALL_TIME_POST_ID_MAX_ALT_POST_ID,
		// ALL_TIME_POST_ID_MAX_ALT_POST_TITLE and ALL_TIME_POST_ID_MAX_ALT_TIMESTAMP.
		e.putString(FacebookUtils.PREF_ALL_TIME_POST_ID_PREFIX + meta.type.name() + "_POST_ID", meta.postId);
		e.putString(FacebookUtils.PREF_ALL_TIME_POST_ID_PREFIX + meta.type.name() + "_POST_TITLE", meta.postTitle);
		e.putLong(FacebookUtils.PREF_ALL_TIME_POST_ID_PREFIX + meta.type.name() + "_TIMESTAMP", meta.timestamp);
		e.commit();		
	}

	public static void clearSocialStatMeta(SocialService context, STAT_TYPE type) {
		SharedPreferences prefs = context.getSharedPreferences(
				FacebookUtils.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			
		Editor e = prefs.edit();
		e.remove(FacebookUtils.PREF_ALL_TIME_POST_ID_PREFIX + type.name() + "_POST_ID");
		e.remove(FacebookUtils.PREF_ALL_TIME_POST_ID_PREFIX + type.name() + "_POST_TITLE");
		e.remove(FacebookUtils.PREF_ALL_TIME_POST_ID_PREFIX + type.name() + "_TIMESTAMP");
		e.commit();		
	}

	public static SocialStatMeta getSocialStatMeta(SocialService context, STAT_TYPE type) {
		SocialStatMeta rval = null;
		
		SharedPreferences prefs = context.getSharedPreferences(
				FacebookUtils.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		// Only the id key decides whether metadata exists. A missing title then reads as null and
		// a missing timestamp as 0.
		if (prefs.contains(FacebookUtils.PREF_ALL_TIME_POST_ID_PREFIX + type.name() + "_POST_ID")) {
			String id = prefs.getString(FacebookUtils.PREF_ALL_TIME_POST_ID_PREFIX + type.name()  + "_POST_ID", null);
			String title = prefs.getString(FacebookUtils.PREF_ALL_TIME_POST_ID_PREFIX + type.name()  + "_POST_TITLE", null);
			Long ts = prefs.getLong(FacebookUtils.PREF_ALL_TIME_POST_ID_PREFIX + type.name()  + "_TIMESTAMP", 0);
			rval = new SocialStatMeta(type, id, title, ts);
		} 
		return rval;
	}

	public static void savePrevLikes(SocialService context, STAT_TYPE type,
			Set<FacebookPostMessage.Like> oldLikes) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(
					FacebookUtils.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			Editor e = prefs.edit();
			// Stores likes as a JSON array of {sender, isLike} objects under one key per stat,
			// replacing the previous value.
			JSONArray jsonLikes = new JSONArray();
			for (FacebookPostMessage.Like l : oldLikes) {
				JSONObject jsonLike = new JSONObject();
				jsonLike.put("sender", l.sender);
				jsonLike.put("isLike", l.isLike);
				jsonLikes.put(jsonLike);
			}
			e.putString(PREF_ALL_TIME_POST_LIKES_PREFIX + type.name(), jsonLikes.toString());
			e.commit();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static Set<FacebookPostMessage.Like> getPrevLikes(SocialService context,
			STAT_TYPE type) {
		SharedPreferences prefs = context.getSharedPreferences(
				FacebookUtils.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// Returns an empty mutable set when nothing is stored, so callers can add to it and save
		// it back. Malformed stored JSON throws unchecked.
		Set<FacebookPostMessage.Like> likes = new HashSet<FacebookPostMessage.Like>();
		String strJson = prefs.getString(PREF_ALL_TIME_POST_LIKES_PREFIX + type.name(), null);
		if (strJson != null) {
			try {
				JSONArray jsonLikes = new JSONArray(strJson);
				for (int i = 0; i < jsonLikes.length(); i++) {
					JSONObject jsonLike = jsonLikes.getJSONObject(i);
					likes.add(new FacebookPostMessage.Like(jsonLike.getString("sender"), jsonLike
							.getBoolean("isLike")));
				}
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		return likes;
	}

	public static void clearPrevLikes(SocialService context, STAT_TYPE type) {
		SharedPreferences prefs = context.getSharedPreferences(
				FacebookUtils.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		e.remove(PREF_ALL_TIME_POST_LIKES_PREFIX + type.name());
		e.commit();
		
	}
	
	private static final String PREF_LATEST_MESSAGE_TIMESTAMP = "LATEST_MESSAGE_TIMESTAMP";

	public static void saveLatestMessageTimestamp(SocialService context, long timestamp) {
		// Negative values throw, so callers must filter out the -1 "none found" result first, as
		// FacebookPoller does.
		if (timestamp < 0)
			throw new IllegalArgumentException("Timestamp must be >= 0");
		
		SharedPreferences prefs = context.getSharedPreferences(
				FacebookUtils.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		e.putLong(FacebookUtils.PREF_LATEST_MESSAGE_TIMESTAMP, timestamp);
		e.commit();
	}

	/**
	 * Epoch seconds, the same unit as the time values read from FQL responses and saved here.
	 */
	public static long getLatestMessageTimestamp(SocialService context) {
		SharedPreferences prefs = context.getSharedPreferences(
				FacebookUtils.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		//defaults to the current time when nothing is stored
		return prefs.getLong(FacebookUtils.PREF_LATEST_MESSAGE_TIMESTAMP, System.currentTimeMillis()/1000);
	}

}
