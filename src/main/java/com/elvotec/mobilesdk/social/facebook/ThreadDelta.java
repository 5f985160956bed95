/*
 * Parses the JSON of one Facebook FQL multiquery into the delta of one thread. buildFqlQuery makes
 * the query from the last seen timestamp. From the response, getThreadIds lists the threads to
 * build, and getNewestMessageTimestamp gives the timestamp for the next query. The constructor
 * reads the names table once and passes the map to both the participants and the messages parsers.
 * Each of those scans the whole response for its thread's rows. Any JSON error is logged with the
 * whole response and rethrown as a RuntimeException.
 */
package com.elvotec.mobilesdk.social.facebook;

import android.util.Log;

import com.facebook.model.GraphObject;
import com.elvotec.mobilesdk.social.FacebookThreadMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Thread built from one multiquery response: the inbox messages newer than a timestamp, grouped
 * by thread, with the thread's participants and the senders' names resolved through the "names"
 * query.
 */
@Deprecated
public class ThreadDelta extends FacebookThreadMessage.Thread {
	private static final String TAG = ThreadDelta.class.getSimpleName();

	/**
	 * Three named queries. "messages" holds the other users' messages newer than the timestamp
	 * (%d), newest first; "threads" their threads' recipients; "names" every recipient's name.
	 */
	private static final String FQL_QUERY_FORMAT =
			"{"
			//messages
			+ "'messages':"
			+ "'SELECT thread_id, author_id, body, created_time FROM message "
			+ "WHERE thread_id IN (SELECT thread_id FROM thread WHERE folder_id = 0) "
			+ "AND author_id != me() "
			+ "AND created_time > %d "
			+ "ORDER BY created_time DESC',"
			//threads
			+ "'threads':"
			+ "'SELECT thread_id, recipients FROM thread "
			+ "WHERE thread_id IN (SELECT thread_id FROM #messages)',"
			//names
			+ "'names':"
			+ "'SELECT uid, name FROM user "
			+ "WHERE uid IN (SELECT recipients FROM #threads)'"
			+ "}";

	/**
	 * Example: 12345 gives "created_time > 12345". %d writes a long without grouping separators.
	 */
	static String buildFqlQuery(long messageTimestamp) {
		// A fixed locale keeps the number formatting in the query the same on every device.
		return String.format(Locale.CANADA, FQL_QUERY_FORMAT, messageTimestamp);
	}

	public ThreadDelta(String id, GraphObject go) {
		// The names map is read once and handed to the private constructor, because the super call
		// must come first and can't share a local variable.
		this(id, go, getNames(go));
	}

	private ThreadDelta(String id, GraphObject go, Map<Long, String> names) {
		super(id, getParticipants(id, go, names), getMessages(id, go, names));
	}

	/**
	 * The ids of the threads with new messages, each once, newest first.
	 */
	public static List<String> getThreadIds(GraphObject go) {
		try {
			List<String> ids = new ArrayList<String>();
			JSONArray messages = FacebookUtils.getFqlTableResults(go, "messages");
			for (int i = 0; i < messages.length(); i++) {
				String id = messages.getJSONObject(i).getString("thread_id");
				// contains keeps only the first appearance. Since rows are newest first, each
				// thread's position follows its newest message. Example: rows with thread ids a,
				// b, a give [a, b].
				if (!ids.contains(id)) ids.add(id);
			}
			return ids;
		} catch (JSONException e) {
			Log.e(TAG, "Error getting the thread ids from JSON: " + go.getInnerJSONObject().toString());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Messages are ordered by time DESC, so index 0 is the newest. Returns -1 when there are none.
	 */
	public static long getNewestMessageTimestamp(GraphObject go) {
		JSONArray messages = FacebookUtils.getFqlTableResults(go, "messages");
		try {
			// Only the first row is read; it is the newest because of the query's ORDER BY
			// created_time DESC.
			return messages.length() == 0 ? -1 : messages.getJSONObject(0).getLong("created_time");
		} catch (JSONException e) {
			Log.e(TAG, "Error getting the newest message timestamp from JSON: " + go.getInnerJSONObject().toString());
			throw new RuntimeException(e);
		}
	}

	private static Collection<String> getParticipants(String id, GraphObject go, Map<Long, String> names) {
		try {
			List<String> participants = new ArrayList<String>();
			JSONArray threads = FacebookUtils.getFqlTableResults(go, "threads");
			for (int i = 0; i < threads.length(); i++) {
				JSONObject thread = threads.getJSONObject(i);
				// Every row of this thread adds its recipients. A thread id found in no row gives
				// an empty list.
				if (thread.getString("thread_id").equals(id)) {
					JSONArray recipients = thread.getJSONArray("recipients");
					for (int j = 0; j < recipients.length(); j++) {
						// A recipient missing from names adds a null entry.
						participants.add(names.get(recipients.getLong(j)));
					}
				}
			}
			return participants;
		} catch (JSONException e) {
			Log.e(TAG, "Error getting the participants from JSON: " + go.getInnerJSONObject().toString());
			throw new RuntimeException(e);
		}
	}

	/**
	 * The thread's new messages, newest first. A sender missing from the names table gets a null
	 * name.
	 */
	private static List<FacebookThreadMessage.Message> getMessages(String id, GraphObject go, Map<Long, String> names) {
		try {
			List<FacebookThreadMessage.Message> messages = new ArrayList<FacebookThreadMessage.Message>();
			JSONArray jsonMessages = FacebookUtils.getFqlTableResults(go, "messages");
			for (int i = 0; i < jsonMessages.length(); i++) {
				JSONObject message = jsonMessages.getJSONObject(i);
				// Rows keep the query order, so the thread's messages stay newest first.
				if (message.getString("thread_id").equals(id)) {
					messages.add(new FacebookThreadMessage.Message(
							names.get(message.getLong("author_id")),
							message.getString("body")));
				}
			}
			return messages;
		} catch (JSONException e) {
			Log.e(TAG, "Error getting the messages from JSON: " + go.getInnerJSONObject().toString());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Wraps FacebookUtils.getNames so its checked JSONException can leave the constructor chain as
	 * an unchecked exception.
	 */
	private static Map<Long, String> getNames(GraphObject go) {
		try {
			return FacebookUtils.getNames(go);
		} catch (JSONException e) {
			Log.e(TAG, "Error getting names from JSON: " + go.getInnerJSONObject().toString());
			throw new RuntimeException(e);
		}
	}
}
