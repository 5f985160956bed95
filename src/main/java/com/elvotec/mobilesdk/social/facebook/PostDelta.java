package com.elvotec.mobilesdk.social.facebook;

import android.util.Log;

import com.facebook.model.GraphObject;
import com.elvotec.mobilesdk.social.FacebookPostMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Post built from one multiquery response: comments newer than a timestamp and likes not yet
 * seen, with names resolved through the "names" query.
 */
@Deprecated
public class PostDelta extends FacebookPostMessage.Post {
	private static final String TAG = PostDelta.class.getSimpleName();
	
	/**
	 * Three named queries. "names" reads the uids of the other two via #comments and #likes. The
	 * current user's own comments and likes are excluded. The post id fills both %s and the
	 * timestamp fills %d.
	 */
	private static final String FQL_QUERY_FORMAT =
			"{"
			//comments
			+ "'comments':"
			+ "'SELECT fromid, text, time FROM comment "
			+ "WHERE post_id = \"%s\" "
			+ "AND fromid != me() "
			+ "AND time > %d "
			+ "ORDER BY time DESC',"
			//likes
			+ "'likes':"
			+ "'SELECT user_id FROM like "
			+ "WHERE post_id = \"%s\" "
			+ "AND user_id != me()',"
			//names
			+ "'names':"
			+ "'SELECT uid, name FROM user "
			+ "WHERE uid IN (SELECT fromid FROM #comments) "
			+ "OR uid IN (SELECT user_id FROM #likes)'"
			+ "}";

	
	private static Map<Long, String> names = null;
	private static ReentrantLock namesLock = new ReentrantLock();
	
	static String buildFqlQuery(String postId, long commentTimestamp) {
		// A fixed locale keeps the number formatting in the query the same on every device.
		return String.format(Locale.CANADA, FQL_QUERY_FORMAT, postId, commentTimestamp, postId);
	}
	
	/**
	 * The first getNames call takes the lock and caches the map, and the second reuses it. The
	 * cache is cleared and the lock released after super() has used both, or when parsing the
	 * comments or likes fails.
	 */
	public PostDelta (String id, String postTitle, GraphObject go, Set<FacebookPostMessage.Like> oldLikes) {
		super(id, postTitle, 
				getComments(go, getNames(go)), 
				getNewLikes(go, oldLikes, getNames(go)));
		names = null;
		namesLock.unlock();		
	}
	
	/**
	 * Comments are ordered by time DESC, so index 0 is the newest. Returns -1 when there are none.
	 */
	public static long getNewestMessageTimestamp(GraphObject go) {
		JSONArray comments =  FacebookUtils.getFqlTableResults(go, "comments");
		long ts;
		if (comments.length() == 0) {
			ts = -1;
		} else {
			try {
		        JSONObject comment = comments.getJSONObject(0);
		        ts = comment.getLong("time");
			} catch (JSONException e) {
				Log.e(TAG, "Error getting the newest comment timestamp from JSON: " + go.getInnerJSONObject().toString());
				throw new RuntimeException(e);
			}		        
		}
		return ts;
	}

	private static List<FacebookPostMessage.Comment> getComments(GraphObject go, Map<Long, String> names) {
		try {
	        List<FacebookPostMessage.Comment> comments = new ArrayList<FacebookPostMessage.Comment>();
	        JSONArray jsonComments = FacebookUtils.getFqlTableResults(go, "comments");
	        for (int i = 0; i < jsonComments.length(); i++) {
	            JSONObject comment = jsonComments.getJSONObject(i);
	            // A commenter missing from the names table gets a null name.
	            comments.add(new FacebookPostMessage.Comment(
	            		names.get(comment.getLong("fromid")), 
	            		comment.getString("text")));
	        }
	        return comments;
		} catch (JSONException e) {
			// getNames locked and filled the cache for this constructor, which now never clears it.
			names = null;
			namesLock.unlock();
			Log.e(TAG, "Error getting the comments from JSON: " + go.getInnerJSONObject().toString());
			throw new RuntimeException(e);
		}
	}

	private static Set<FacebookPostMessage.Like> getNewLikes(GraphObject go, Set<FacebookPostMessage.Like> oldLikes, Map<Long, String> names) {
		try {
	        JSONArray jsonLikes = FacebookUtils.getFqlTableResults(go, "likes");
	        Set<FacebookPostMessage.Like> newLikes = new HashSet<FacebookPostMessage.Like>();

	        for (int i = 0; i < jsonLikes.length(); i++) {
	            JSONObject like = jsonLikes.getJSONObject(i);
	            newLikes.add(new FacebookPostMessage.Like(
	            		names.get(like.getLong("user_id"))));
	        }
	        
	        // Likes already in oldLikes are dropped, so only new likes remain.
	        newLikes.removeAll(oldLikes);
	        
	        return newLikes;
		} catch (JSONException e) {
			// getNames locked and filled the cache for this constructor, which now never clears it.
			names = null;
			namesLock.unlock();
			Log.e(TAG, "Error getting the comments from JSON: " + go.getInnerJSONObject().toString());
			throw new RuntimeException(e);
		}
	}

	/**
	 * The thread holding the lock gets its cached names back. Any other call waits for the lock,
	 * then parses and fills the cache.
	 */
	private static Map<Long, String> getNames(GraphObject go) {
		Map<Long, String> rval;
		if (namesLock.isHeldByCurrentThread()) {
			rval = names;
		} else {
			namesLock.lock();
			try {
				rval = FacebookUtils.getNames(go);
				names = rval;
			} catch (JSONException e) {
				namesLock.unlock();
				Log.e(TAG, "Error getting names from JSON: " + go.getInnerJSONObject().toString());
				throw new RuntimeException(e);
			}		
		}
		return rval;
	}
}
