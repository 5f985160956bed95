/*
 * Turns a friends-list JSON response into User objects grouped by relationship, and lets each User
 * pass between Android components as a Parcelable. The public parseFriends reads one array per
 * relationship key, the private overload builds a User for each element, and the JSON constructor
 * reads the identity fields. It then reads online state and last location only for friends, plus
 * an optional picture profile. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so the two must change together.
 */
package com.elvotec.mobilesdk.friends;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    public static enum STATE {ONLINE, OFFLINE}

    /**
     * Each constant carries the key under which the JSON response lists users of that
     * relationship; parseFriends never reads a list for NONE.
     */
    public static enum RELATIONSHIP {
        FRIEND("Friend"), FRIEND_REQUEST("FriendRequest"), FRIEND_REQUESTING("FriendRequesting"),
        FRIEND_REMOVED("FriendRemoved"), FRIEND_REJECTED("FriendRejected"),
        NONE("none");

        private final String jsonKey;

        RELATIONSHIP(String jsonValue) {
            jsonKey = jsonValue;
        }

        /**
         * Matches on the JSON key, not the Java name, and is case-sensitive: "FriendRequest" gives
         * FRIEND_REQUEST, while "FRIEND_REQUEST", an unknown key or null throws.
         */
        public static RELATIONSHIP parse(String string) throws IllegalArgumentException {
            for (RELATIONSHIP r : RELATIONSHIP.values()) {
                if (r.jsonKey.equals(string)) return r;
            }
            throw new IllegalArgumentException(String.format("The value '%s' does not match any RELATIONSHIP enum", string));
        }
    }

    public static class UserProfile implements Parcelable {
        public final String pictureUrl;

        /**
         * The "picture" key is required, so a profile object without it makes the whole User fail
         * with a JSONException.
         */
        public UserProfile(JSONObject json) throws JSONException {
            pictureUrl = json.getString("picture");
        }

        public UserProfile(Parcel in) {
            pictureUrl = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(pictureUrl);
        }

        public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
            public UserProfile createFromParcel(Parcel in) {
                return new UserProfile(in);
            }

            public UserProfile[] newArray(int size) {
                return new UserProfile[size];
            }
        };
    }

    public final int id;
    public final String firstName;
    public final String lastName;
    public final STATE state;
    public final Location location; //The location a user was at when they were last online.
    /**
     * Not final, unlike the fields above, so it and relationship can be replaced after
     * construction; it is null when the JSON had no profile.
     */
    public UserProfile userProfile;

    public RELATIONSHIP relationship;

    /**
     * Throws JSONException if id, first_name or last_name is missing; userProfileJson may be null.
     */
    public User(RELATIONSHIP relationship, JSONObject userJson, JSONObject userProfileJson) throws JSONException {
        this.relationship = relationship;

        id = userJson.getInt("id");
        firstName = userJson.getString("first_name");
        lastName = userJson.getString("last_name");

        // Only friends carry presence data and need buddy_state; for every other relationship,
        // state and location stay null.
        if (relationship==RELATIONSHIP.FRIEND) {
            String strState = userJson.getString("buddy_state");
            try {
                // Upper-casing matches the enum names, so "online" becomes ONLINE; an unknown
                // value such as "away" is rethrown as a JSONException so callers handle a single
                // exception type.
                state = STATE.valueOf(strState.toUpperCase(Locale.CANADA));
            } catch (IllegalArgumentException e) {
                throw new JSONException(String.format("Could not parse '%s' into a Friend.STATE enum", strState));
            }

            // UserLocation itself is optional, but once present, all five of its keys are
            // required.
            if (userJson.has("UserLocation")) {
                JSONObject userLocation = userJson.getJSONObject("UserLocation");
                location = new Location(userLocation.getString("provider"));
                location.setLatitude(userLocation.getDouble("latitude"));
                location.setLongitude(userLocation.getDouble("longitude"));
                location.setAccuracy((float) userLocation.getDouble("accuracy"));
                // For example, 1400000 seconds becomes 1400000000 ms, the unit Location expects.
                location.setTime(userLocation.getLong("location_time") * 1000); //Remember: convert seconds to milliseconds
            } else {
                location = null;
            }
        } else {
            state = null;
            location = null;
        }

        if(userProfileJson!=null){
            userProfile = new UserProfile(userProfileJson);
        } else {
            userProfile = null;
        }

    }

    /**
     * Returns an empty list rather than null when the key is absent, and throws at the first
     * malformed element, discarding users already parsed.
     */
    private static Collection<User> parseFriends(RELATIONSHIP relationship, JSONObject json) throws JSONException {
        Collection<User> friends = new ArrayList<User>();

        if (json.has(relationship.jsonKey)) {
            JSONArray jsonUsers = json.getJSONArray(relationship.jsonKey);
            for (int i = 0; i < jsonUsers.length(); i++) {
                JSONObject userObject = jsonUsers.getJSONObject(i);
                JSONObject userProfile = null;
                if (userObject.has("UserProfile")) {
                    userProfile = userObject.getJSONObject("UserProfile");
                }
                friends.add(new User(relationship,userObject,userProfile));
            }
        }
        return friends;
    }

    /**
     * The map always holds five entries, one per relationship except NONE, each possibly empty, so
     * callers can get any of them without a null check.
     */
    public static Map<RELATIONSHIP, Collection<User>> parseFriends(JSONObject json) throws JSONException {
        Map<RELATIONSHIP, Collection<User>> friendMap = new HashMap<RELATIONSHIP, Collection<User>>();
        friendMap.put(RELATIONSHIP.FRIEND, parseFriends(RELATIONSHIP.FRIEND, json));
        friendMap.put(RELATIONSHIP.FRIEND_REQUEST, parseFriends(RELATIONSHIP.FRIEND_REQUEST, json));
        friendMap.put(RELATIONSHIP.FRIEND_REQUESTING, parseFriends(RELATIONSHIP.FRIEND_REQUESTING, json));
        friendMap.put(RELATIONSHIP.FRIEND_REMOVED, parseFriends(RELATIONSHIP.FRIEND_REMOVED, json));
        friendMap.put(RELATIONSHIP.FRIEND_REJECTED, parseFriends(RELATIONSHIP.FRIEND_REJECTED, json));
        return friendMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Enums are written with writeSerializable; a null state for non-friends round-trips as
        // null, as do a null location and profile through writeParcelable.
        out.writeSerializable(relationship);
        out.writeInt(id);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeSerializable(state);
        out.writeParcelable(location, 0);
        out.writeParcelable(userProfile, 0);
    }

    public User(Parcel in) {
        relationship = (RELATIONSHIP) in.readSerializable();
        id = in.readInt();
        firstName = in.readString();
        lastName = in.readString();
        state = (STATE) in.readSerializable();
        // Uses this class's loader to rebuild the Location and UserProfile written by
        // writeParcelable.
        location = in.readParcelable(getClass().getClassLoader());
        userProfile = in.readParcelable(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
