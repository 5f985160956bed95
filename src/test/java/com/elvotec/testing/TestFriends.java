/*
 * Turns FriendManager's asynchronous calls into blocking ones for tests. Each call gets a fresh
 * Call listener, and TestWeb.await runs the main looper until that listener has received its one
 * callback. user creates an account and leaves it logged in. befriend switches the logged-in user
 * between the two accounts so that each side makes its own half of the friendship. Every call acts
 * as whichever user AuthenticationManager currently holds, so callers set that user first.
 */
package com.elvotec.testing;

import android.content.Context;
import android.location.Location;

import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.mobilesdk.engageweb.UserInfo;
import com.elvotec.mobilesdk.friends.FriendManager;
import com.elvotec.mobilesdk.friends.User;

import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/** Users on the stand-in server, and FriendManager calls run to their one callback. */
public final class TestFriends {

    private TestFriends() { }

    /** Records the one callback a FriendManager call ends in: its result or its error. */
    public static class Call implements FriendManager.OnFetchFriendsListener, FriendManager.OnSearchFriendsListener,
            FriendManager.OnUserRelationshipUpdated, FriendManager.OnPostLocationListener, Callable<Boolean> {
        /**
         * Holds whatever the callback passed: a friends map, search results, an action, a
         * location, or an error string or response. Because run's cast is unchecked, an error
         * arriving where a collection was expected surfaces as a ClassCastException at the
         * caller's assignment.
         */
        public Object result;
        /**
         * Set only through set and read by TestWeb.await through call().
         */
        boolean done;

        void set(Object r) { result = r; done = true; }
        @Override public Boolean call() { return done; }
        @Override public void onFetchFriendsFinished(int timestamp, Map<User.RELATIONSHIP, Collection<User>> f) { set(f); }
        @Override public void onSearchFriendsFinished(Collection<User> results) { set(results); }
        @Override public void onUserRelationshipUpdated(FriendManager.USER_ACTION action) { set(action); }
        @Override public void onPostLocationFinished(Location location) { set(location); }
        @Override public void onError(String errMsg) { set(errMsg); }
        @Override public void onError(EngageWebResponse errResponse) { set(errResponse); }
    }

    /** Runs one FriendManager call as the logged-in user and returns what its callback got. */
    @SuppressWarnings("unchecked")
    public static <T> T run(Consumer<Call> request) throws Exception {
        Call c = new Call();
        request.accept(c);
        // Fails with an assertion if no callback arrives within 15 s.
        TestWeb.await(c);
        return (T) c.result;
    }

    /** Creates an account (email: first name in lower case @example.com); it is left logged in. */
    public static UserInfo user(String firstName) throws Exception {
        // Clearing the user first keeps isLoggedIn false until the new account's login completes,
        // so the previous user cannot satisfy the wait.
        AuthenticationManager.setUserInfo(null);
        AuthenticationManager.createEngageAccount(context(), null, "id", "secret", firstName, "Lee",
                firstName.toLowerCase() + "@example.com", "secret1", null);
        TestWeb.await(AuthenticationManager::isLoggedIn);
        return AuthenticationManager.getUserInfo();
    }

    /** a invites b (found by first name), b accepts; a is left logged in. */
    public static void befriend(UserInfo a, UserInfo b) throws Exception {
        AuthenticationManager.setUserInfo(a);
        // Takes the first search hit, so b's first name must find b first.
        Collection<User> found = run(c -> FriendManager.searchUsers(context(), c, b.getFirstName(), 10, 0));
        run(c -> FriendManager.requestFriendship(context(), c, found.iterator().next()));
        AuthenticationManager.setUserInfo(b);
        // Fetched as b, a's request appears under FRIEND_REQUEST, and its first entry is accepted
        // on the next line.
        Map<User.RELATIONSHIP, Collection<User>> f = run(c -> FriendManager.fetchFriends(context(), c, 0));
        run(c -> FriendManager.acceptFriendship(context(), c, f.get(User.RELATIONSHIP.FRIEND_REQUEST).iterator().next()));
        AuthenticationManager.setUserInfo(a);
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }
}
