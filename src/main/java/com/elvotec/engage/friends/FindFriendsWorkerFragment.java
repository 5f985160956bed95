/*
 * Runs friend searches and friend requests through FriendManager from a retained fragment with no
 * view, so a search survives the hosting activity being recreated. The host activity must
 * implement ICallback; onAttach stores it, onDetach clears it, and the search listener methods
 * check it for null, so results or errors arriving with no activity attached are dropped. A
 * finished search is sorted by name, cached and passed to the callback. Each friend request gets
 * its own listener that toggles three row views and marks the user as requesting.
 */
package com.elvotec.engage.friends;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.mobilesdk.friends.FriendManager;
import com.elvotec.mobilesdk.friends.User;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FindFriendsWorkerFragment extends Fragment implements FriendManager.OnSearchFriendsListener {
        private static final String TAG = FindFriendsWorkerFragment.class.getSimpleName();
        private static final int SEARCH_LIMIT = 250;

        /**
         * Unmodifiable, name-sorted copy of the last results; null until a search finishes with an
         * activity attached, and only ever replaced, never cleared.
         */
        private List<User> searchResults;
        private ICallback callback;

        interface ICallback {
            void onError();
            void onSearchFinished(List<User> results);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this fragment and its cached results across configuration changes; the
            // callback is set again when the new activity attaches.
            setRetainInstance(true);
            Log.v(TAG, "onCreate()");

        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Throws ClassCastException if the host activity does not implement ICallback.
            callback = (ICallback) activity;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            callback = null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.v(TAG, "onDestroy()");
        }

        public void searchForFriends(String searchTerm) {
            // Uses the current activity as context; the outcome comes back through this fragment's
            // listener methods below.
            FriendManager.searchUsers(getActivity(), this, searchTerm, SEARCH_LIMIT, 0);
        }

        public void requestFriendship(View requestInProgressView, View requestFinishedView, View requestErrorView, User user) {
            FriendManager.requestFriendship(getActivity(), new SearchResultUpdateListener(user, requestInProgressView, requestFinishedView, requestErrorView), user);
        }

        @Override
        public void onError(String message) {
            if (callback != null) callback.onError();
        }

        @Override
        public void onError(EngageWebResponse errorResponse) {
            if (callback != null) callback.onError();
        }

        @Override
        public void onSearchFriendsFinished(Collection<User> results) {
            if (callback != null) {
                List<User> sortedResults = new ArrayList<User>(results);
                Collections.sort(sortedResults, new Comparator<User>() {
                    @Override
                    public int compare(User lhs, User rhs) {
                        // Compares first and last name joined without a space, ignoring case:
                        // "Ann"+"Lee" gives "annlee" and "Anna"+"Bell" gives "annabell", so Anna
                        // Bell sorts first because 'a' precedes 'l' at the fourth character.
                        String lhsName = lhs.firstName + lhs.lastName;
                        String rhsName = rhs.firstName + rhs.lastName;
                        return lhsName.compareToIgnoreCase(rhsName);
                    }
                });
                searchResults = Collections.unmodifiableList(sortedResults);
                callback.onSearchFinished(searchResults);
            }
        }

        public List<User> getCachedSearchResults() {
            return searchResults;
        }

        /**
         * Static, so it holds no reference to the fragment, and the views are held weakly so a
         * view that has been collected is simply skipped.
         */
        private static class SearchResultUpdateListener implements FriendManager.OnUserRelationshipUpdated {
            private final User user;
            private final WeakReference<View> inProgressView, finishedView, errorView;
            public SearchResultUpdateListener(User user, View inProgressView, View finishedView, View errorView) {
                this.user = user;
                // The in-progress state is shown as soon as the listener is built, before the
                // request is sent.
                inProgressView.setVisibility(View.VISIBLE);
                finishedView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                this.inProgressView = new WeakReference<View>(inProgressView);
                this.finishedView = new WeakReference<View>(finishedView);
                this.errorView = new WeakReference<View>(errorView);
            }
            @Override
            public void onError(String message) {
                setVisibility(this.inProgressView, View.GONE);
                setVisibility(this.errorView, View.VISIBLE);
            }
            @Override
            public void onError(EngageWebResponse errorResponse) {
                setVisibility(this.inProgressView, View.GONE);
                setVisibility(this.errorView, View.VISIBLE);
            }
            @Override
            public void onUserRelationshipUpdated(FriendManager.USER_ACTION action) {
                setVisibility(this.inProgressView, View.GONE);
                setVisibility(this.finishedView, View.VISIBLE);
                // Changes the shared User object, so the list entry holding it now reads as a
                // pending request; the action argument is ignored.
                user.relationship = User.RELATIONSHIP.FRIEND_REQUESTING;
            }
            private void setVisibility(WeakReference<View> ref, int visibility) {
                if (ref.get() != null) ref.get().setVisibility(visibility);
            }
        }

    }
