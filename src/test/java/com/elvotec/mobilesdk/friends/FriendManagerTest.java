/*
 * Robolectric walk-through of the friend workflow against the stub server, switching the static
 * current user between three accounts. It covers requests, accept, reject and unfriend, and how
 * each relationship shows in searches and friend lists. TestFriends.run turns each callback-style
 * FriendManager call into a returned value, whose type is whatever the callback delivered, such as
 * an EngageWebResponse or a String on failure.
 */
package com.elvotec.mobilesdk.friends;

import static com.elvotec.testing.TestFriends.run;
import static com.elvotec.testing.TestFriends.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.mobilesdk.engageweb.UserInfo;
import com.elvotec.testing.TestWeb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FriendManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestWeb.server();
    }

    private Collection<User> search() throws Exception {
        return run(c -> FriendManager.searchUsers(context, c, "lee", 10, 0));
    }

    private Map<User.RELATIONSHIP, Collection<User>> fetch() throws Exception {
        return run(c -> FriendManager.fetchFriends(context, c, 0));
    }

    private static User only(Collection<User> users) {
        assertEquals(1, users.size());
        return users.iterator().next();
    }

    @Test
    public void inviteAcceptRejectUnfriendAndSearch() throws Exception {
        UserInfo bob = user("Bob"), carol = user("Carol"), ann = user("Ann");
        // The search returns two strangers, and the current user sends each of them a friend
        // request.
        Collection<User> strangers = search();
        assertEquals(2, strangers.size());
        for (User u : strangers) {
            assertEquals(User.RELATIONSHIP.NONE, u.relationship);
            run(c -> FriendManager.requestFriendship(context, c, u));
        }

        AuthenticationManager.setUserInfo(bob);
        // a user who asked me is left out of my search, as are my friends below
        assertEquals("Carol", only(search()).firstName);
        // Bob has one pending request, the one sent above, and accepting it reports
        // USER_ACTION.ACCEPT.
        User annForBob = only(fetch().get(User.RELATIONSHIP.FRIEND_REQUEST));
        assertEquals(FriendManager.USER_ACTION.ACCEPT,
                run(c -> FriendManager.acceptFriendship(context, c, annForBob)));
        AuthenticationManager.setUserInfo(carol);
        User annForCarol = only(fetch().get(User.RELATIONSHIP.FRIEND_REQUEST));
        run(c -> FriendManager.rejectFriendship(context, c, annForCarol));

        AuthenticationManager.setUserInfo(ann);
        Map<User.RELATIONSHIP, Collection<User>> friends = fetch();
        User bobForAnn = only(friends.get(User.RELATIONSHIP.FRIEND));
        assertEquals("Bob", bobForAnn.firstName);
        assertEquals(User.STATE.OFFLINE, bobForAnn.state);
        assertEquals("Carol", only(friends.get(User.RELATIONSHIP.FRIEND_REJECTED)).firstName);
        // A rejected request still shows in the requester's search, now marked FRIEND_REJECTED.
        assertEquals(User.RELATIONSHIP.FRIEND_REJECTED, only(search()).relationship);

        run(c -> FriendManager.unfriend(context, c, bobForAnn));
        // After unfriending, Bob is listed under FRIEND_REMOVED and both users come back in the
        // search.
        assertEquals(User.RELATIONSHIP.FRIEND_REMOVED, only(fetch().get(User.RELATIONSHIP.FRIEND_REMOVED)).relationship);
        assertEquals(2, search().size());
        EngageWebResponse error = run(c -> FriendManager.acceptFriendship(context, c, bobForAnn));
        // Accepting a user who is no longer a pending request is refused with 400.
        assertEquals(400, error.mResponseCode);

        AuthenticationManager.setUserInfo(null);
        // With no user logged in, the fetch ends in a String instead of the friends map.
        assertTrue(run(c -> FriendManager.fetchFriends(context, c, 0)) instanceof String);
    }
}
