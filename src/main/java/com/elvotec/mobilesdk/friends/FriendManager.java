/*
 * Static entry point for the friend-related web calls: fetching friends as delta updates, posting
 * the device location, searching users, and changing the relationship with another user. Every
 * public call first runs checkGenericConditions. If that fails, the listener's string onError has
 * already been called and the method returns null. Otherwise the method builds an authenticated
 * request with the current access token and returns the handle from sendReqWithAuth. Each request
 * gets its own web client, whose callback sends HTTP 200 to the listener's success method and
 * sends any other code, or a body that fails to parse, to onError with the response.
 */
package com.elvotec.mobilesdk.friends;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.elvotec.mobilesdk.EngageCrashManagerListener;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.EngageWebClient;
import com.elvotec.mobilesdk.engageweb.EngageWebClientRequest;
import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.mobilesdk.engageweb.IEngageWebClientCallback;
import com.elvotec.mobilesdk.utils.InternetUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.hockeyapp.android.ExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendManager {

    private FriendManager() {} // can't instantiate me

    private static final String URL_GET_FRIEND_LOCATIONS = "/me/friends/locations.json";
    private static final String URL_GET_USER_SEARCH = "/users.json";
    private static final String URL_POST_MY_LOCATION = "/me/locations.json";
    /**
     * Filled in by updateUserRelationship with the user id and the action's URL verb, so id 42
     * with ACCEPT gives /me/friends/42/accept.json.
     */
    private static final String URL_PUT_FRIEND_ACTION_FORMAT = "/me/friends/%s/%s.json";

    private static final String TAG = FriendManager.class.getSimpleName();

    //.--------------------.
    //| PUBLIC.            |
    //'--------------------'
    public interface OnFetchFriendsListener extends OnErrorListener {
        /**
         * timestamp is the epoch value read from the response and is meant to be passed back as
         * deltaSince on the next fetch; friends is the grouped map exactly as User.parseFriends
         * builds it.
         */
        public void onFetchFriendsFinished(int timestamp, Map<User.RELATIONSHIP, Collection<User>> friends);
    }

    /**
     * Asks for friend data changed since deltaSince; FriendService sends 0 before it has any
     * epoch, and each response's epoch becomes the base for the next delta.
     */
    public static EngageWebClientRequest fetchFriends(final Context context, final OnFetchFriendsListener callback, final int deltaSince) {
        Log.v(TAG, "Fetching friends list...");
        EngageWebClientRequest result = null;
        if (checkGenericConditions(context, callback)) {
            final String authToken = AuthenticationManager.getUserInfo().getAccessToken();
            final Map<String,String> data = new HashMap<String, String>();
            data.put("delta_since", String.valueOf(deltaSince));

            // create a client and send the request
            EngageWebClient client = new EngageWebClient(new IEngageWebClientCallback() {
                @Override
                public void onConnectionFinished(EngageWebResponse response) {
                    switch (response.mResponseCode) {
                        case HttpURLConnection.HTTP_OK:
                            try {
                                // The body is parsed twice, once for epoch and once for
                                // User.parseFriends; a missing or non-integer epoch throws
                                // JSONException, so the whole response becomes an error and no
                                // partial data reaches the listener.
                                final int deltaSince = new JSONObject(response.mResponseString).getInt("epoch");
                                callback.onFetchFriendsFinished(deltaSince, User.parseFriends(new JSONObject(response.mResponseString)));
                            }
                            catch (JSONException jsonEx) {
                                Log.e(TAG, "JSONException: " + jsonEx.getMessage());
                                Log.e(TAG, "JSON: " + response.mResponseString);
                                // Parse failures are also recorded through the crash reporting
                                // library's exception handler, not only logged.
                                ExceptionHandler.saveException(jsonEx, new EngageCrashManagerListener(false));
                                callback.onError(response);
                            }
                            break;
                        default:
                            // Every code other than 200 is treated as a failure, including other
                            // 2xx codes.
                            Log.w(TAG, String.format("Web returned HTTP %d", response.mResponseCode));
                            Log.w(TAG, "JSON: " + response.mResponseString);
                            callback.onError(response);
                            break;
                    }
                }
            });
            result = client.sendReqWithAuth(EngageWebClientRequest.HTTP_METHOD.GET, URL_GET_FRIEND_LOCATIONS, authToken, data);
        }
        return result;
    }

    public interface OnPostLocationListener extends OnErrorListener {
        public void onPostLocationFinished(Location location);
    }

    public static EngageWebClientRequest postLocation(final Context context, final OnPostLocationListener callback, final Location location) {
        // location is dereferenced here before the precondition checks, so it must be non-null
        // even when the call is later aborted.
        Log.v(TAG, "Posting location...: " + location.toString());
        EngageWebClientRequest result = null;
        if (checkGenericConditions(context, callback)) {
            final String authToken = AuthenticationManager.getUserInfo().getAccessToken();
            final Map<String,String> data = new HashMap<String, String>();
            data.put("latitude", String.valueOf(location.getLatitude()));
            data.put("longitude", String.valueOf(location.getLongitude()));
            // The provider name is prefixed, so a "gps" fix is sent as "phone_gps".
            data.put("provider", "phone_" + location.getProvider());
            data.put("accuracy", String.valueOf(location.getAccuracy()));
            // Location.getTime is in milliseconds and integer division sends whole seconds, so
            // 1500123 ms becomes 1500.
            data.put("location_time", String.valueOf(location.getTime()/1000));

            // create a client and send the request
            EngageWebClient client = new EngageWebClient(new IEngageWebClientCallback() {
                @Override
                public void onConnectionFinished(EngageWebResponse response) {
                    switch (response.mResponseCode) {
                        case HttpURLConnection.HTTP_OK:
                            // On success the listener gets back the same Location object that was
                            // posted; the response body is never read.
                            callback.onPostLocationFinished(location);
                            break;
                        default:
                            Log.w(TAG, String.format("Web returned HTTP %d", response.mResponseCode));
                            Log.w(TAG, "JSON: " + response.mResponseString);
                            callback.onError(response);
                            break;
                    }
                }
            });
            result = client.sendReqWithAuth(EngageWebClientRequest.HTTP_METHOD.POST, URL_POST_MY_LOCATION, authToken, data);
        }
        return result;
    }

    public interface OnSearchFriendsListener  extends OnErrorListener {
        public void onSearchFriendsFinished(Collection<User> searchResults);
    }

    /**
     * searchLimit and searchOffset go out unchecked as paging parameters, and the keyword is sent
     * as the name parameter.
     */
    public static EngageWebClientRequest searchUsers(final Context context, final OnSearchFriendsListener callback,
                                                     String searchKeyword, int searchLimit, int searchOffset) {
        Log.v(TAG, "Searching for users with keyword: " + searchKeyword);
        EngageWebClientRequest result = null;
        if (checkGenericConditions(context, callback)) {
            final String authToken = AuthenticationManager.getUserInfo().getAccessToken();
            final Map<String,String> data = new HashMap<String, String>();
            data.put("name", searchKeyword);
            data.put("limit", String.valueOf(searchLimit));
            data.put("offset", String.valueOf(searchOffset));

            // create a client and send the request
            EngageWebClient client = new EngageWebClient(new IEngageWebClientCallback() {
                @Override
                public void onConnectionFinished(EngageWebResponse response) {
                    switch (response.mResponseCode) {
                        case HttpURLConnection.HTTP_OK:
                            try {
                                // The search response is a top-level JSON array, unlike the fetch
                                // response, which is an object.
                                JSONArray jsonResults = new JSONArray(response.mResponseString);
                                Collection<User> results = new ArrayList<User>(jsonResults.length());
                                for (int i = 0; i < jsonResults.length(); i++) {
                                    try {
                                        final JSONObject jsonResult = jsonResults.getJSONObject(i);
                                        User.RELATIONSHIP rel = User.RELATIONSHIP.parse(jsonResult.getString("relation_state"));

                                        // we don't care about other relationships at this time
                                        switch (rel) {
                                            // Only users in one of these four states are kept; any
                                            // other relationship is dropped without notice, so
                                            // results can be shorter than the array.
                                            case NONE:
                                            case FRIEND_REMOVED:
                                            case FRIEND_REJECTED:
                                            case FRIEND_REQUESTING:
                                                results.add(new User(
                                                                rel,
                                                                jsonResult.getJSONObject("User"),
                                                                jsonResult.getJSONObject("UserProfile")
                                                        ));
                                                break;
                                        }
                                    }
                                    catch (IllegalArgumentException illegalArgEx) {
                                        // An IllegalArgumentException from one entry is rethrown
                                        // as JSONException and leaves the loop, so a single bad
                                        // entry discards every result and the listener gets
                                        // onError instead.
                                        throw new JSONException(illegalArgEx.getMessage());
                                    }
                                }
                                // Called once with the filtered list, which may be empty.
                                callback.onSearchFriendsFinished(results);
                            }
                            catch (JSONException jsonEx) {
                                Log.e(TAG, "JSONException: " + jsonEx.getMessage());
                                Log.e(TAG, "JSON: " + response.mResponseString);
                                ExceptionHandler.saveException(jsonEx, new EngageCrashManagerListener(false));
                                callback.onError(response);
                            }
                            break;
                        default:
                            Log.w(TAG, String.format("Web returned HTTP %d", response.mResponseCode));
                            Log.w(TAG, "JSON: " + response.mResponseString);
                            callback.onError(response);
                            break;
                    }
                }
            });
            result = client.sendReqWithAuth(EngageWebClientRequest.HTTP_METHOD.GET, URL_GET_USER_SEARCH, authToken, data);
        }
        return result;
    }

    public interface OnUserRelationshipUpdated extends OnErrorListener {
        /**
         * Receives the same action that was requested, so one listener can serve several
         * relationship calls.
         */
        public void onUserRelationshipUpdated(USER_ACTION action);
    }

    /**
     * These four wrappers differ only in the USER_ACTION they pass on, which picks the URL verb.
     */
    public static EngageWebClientRequest requestFriendship(Context context, OnUserRelationshipUpdated callback, User user) {
        Log.d(TAG, "Requesting friendship...");
        return updateUserRelationship(context, callback, user, USER_ACTION.REQUEST);
    }

    public static EngageWebClientRequest acceptFriendship(Context context, OnUserRelationshipUpdated callback, User user) {
        Log.v(TAG, "Accepting friendship...");
        return updateUserRelationship(context, callback, user, USER_ACTION.ACCEPT);
    }

    public static EngageWebClientRequest rejectFriendship(Context context, OnUserRelationshipUpdated callback, User user) {
        Log.v(TAG, "Rejecting friendship...");
        return updateUserRelationship(context, callback, user, USER_ACTION.REJECT);
    }

    public static EngageWebClientRequest unfriend(Context context, OnUserRelationshipUpdated callback, User user) {
        Log.v(TAG, "Unfriending...");
        return updateUserRelationship(context, callback, user, USER_ACTION.REMOVE);
    }

    /**
     * Enum specifying the actions that can be applied to the relationship with another {@link User},
     * each with the URL verb used by
     * {@link com.elvotec.mobilesdk.friends.FriendManager#updateUserRelationship(android.content.Context, com.elvotec.mobilesdk.friends.FriendManager.OnUserRelationshipUpdated, com.elvotec.mobilesdk.friends.User, com.elvotec.mobilesdk.friends.FriendManager.USER_ACTION)}
     */
    public static enum USER_ACTION {
        REQUEST("invite"),
        REMOVE("remove"),
        ACCEPT("accept"),
        REJECT("reject");

        /**
         * Becomes the last path segment before .json in the relationship URL.
         */
        private final String urlVerb;

        private USER_ACTION(final String urlVerb) {
            this.urlVerb = urlVerb;
        }
    }

    /**
     * Sends a PUT with no body to the URL built from the user and the verb; any HTTP 200 counts as
     * success and the body is ignored. user must be non-null, because its id is read once the
     * checks pass.
     */
    private static EngageWebClientRequest updateUserRelationship(
            final Context context,
            final OnUserRelationshipUpdated callback,
            User user,
            final USER_ACTION action) {
        EngageWebClientRequest result = null;
        if (checkGenericConditions(context, callback)) {
            final String url = String.format(URL_PUT_FRIEND_ACTION_FORMAT, user.id, action.urlVerb);
            final String token = AuthenticationManager.getUserInfo().getAccessToken();

            // create a client and send the request
            EngageWebClient ewc = new EngageWebClient(new IEngageWebClientCallback() {
                @Override
                public void onConnectionFinished(EngageWebResponse response) {
                    switch (response.mResponseCode) {
                        case HttpURLConnection.HTTP_OK:
                            callback.onUserRelationshipUpdated(action);
                            break;
                        default:
                            Log.w(TAG, String.format("Web returned HTTP %d", response.mResponseCode));
                            Log.w(TAG, "JSON: " + response.mResponseString);
                            callback.onError(response);
                            break;
                    }
                }
            });
            result = ewc.sendReqWithAuth(EngageWebClientRequest.HTTP_METHOD.PUT, url, token, null);
        }
        return result;
    }

    //.--------------------.
    //| PRIVATE.           |
    //'--------------------'

    /**
     * Shared logic to check generic conditions before any web call is initiated.
     * 
     * @param callback
     * @return True means we can proceed, False means the web call should be aborted
     */
    private static boolean checkGenericConditions(Context context, OnErrorListener callback) {
        boolean result = false;

        // Login is checked before connectivity, so with neither present only the login message is
        // sent. A failure calls the listener synchronously, before the public method returns null.
        if (!AuthenticationManager.isLoggedIn()) {
            Log.v(TAG, "Did not create web request, no user logged in.");
            callback.onError("No user logged in.");
        }
        else if (!InternetUtils.isInternetConnected(context)) {
            Log.v(TAG, "Did not create web request, no internet connection present.");
            callback.onError("No internet connection.");
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * Anyone implementing a public listener must provide both overloads. The string form carries
     * precondition failures from checkGenericConditions, and the response form carries HTTP and
     * parse failures from the web callbacks.
     */
    private interface OnErrorListener {
        public void onError(String errMsg);
        public void onError(EngageWebResponse errResponse);
    }
}
