/*
 * Backs the friend-search result list by holding its own copy of the users and building one row
 * per user with name, picture and an add or added state chosen by relationship. For users who are
 * not yet friends, the first tap on a row sends a friendship request through the activity's
 * friendsWorker, and later taps show a toast. Rows for users who were already requested only show
 * the toast. Picture downloads are kept in the image view's tag, so a recycled row cancels the
 * previous download before starting its own.
 */
package com.elvotec.engage.friends;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotec.engage.ImageDownloaderTask;
import com.elvotec.engage.R;
import com.elvotec.mobilesdk.friends.User;

import java.util.ArrayList;
import java.util.List;

class SearchResultAdapter extends BaseAdapter {
    /**
     * May be null, which getCount reports as zero rows.
     */
    private List<User> users;
    /**
     * Typed as FindFriendsActivity because rows reach its friendsWorker field.
     */
    private FindFriendsActivity context;

    public SearchResultAdapter(FindFriendsActivity context, List<User> users) {
        this.context = context;
        setUsers(users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final User user = (User) getItem(position);

        // Inflates only when there is no recycled view; a recycled row's visibilities and listener
        // are all overwritten below.
        if (null == v) {
            v = LayoutInflater.from(context).inflate(R.layout.view_friend_search_list_item, parent, false);
        }

        ImageView image = (ImageView) v.findViewById(R.id.picture);
        TextView name = (TextView) v.findViewById(R.id.name);
        final TextView addAction = (TextView) v.findViewById(R.id.action_add);
        final TextView addedAction = (TextView) v.findViewById(R.id.action_added);

        String fullName = String.format("%s %s", user.firstName, user.lastName);

        final ProgressBar actionProgress = (ProgressBar) v.findViewById(R.id.action_progress);

        name.setText(fullName);

        switch (user.relationship) {
            case NONE:
            case FRIEND_REMOVED:
            case FRIEND_REJECTED:
                addAction.setVisibility(View.VISIBLE);
                addedAction.setVisibility(View.GONE);
                actionProgress.setVisibility(View.GONE);

                // The clicked flag belongs to this listener, and getView sets a new listener each
                // time the row is bound, so the flag lasts only until the row is rebound.
                v.setOnClickListener(new View.OnClickListener() {
                    // check if the request has already been sent, if yes, tell the user
                    boolean clicked = false;
                    @Override
                    public void onClick(View v) {
                        if(!clicked) {
                            // The worker receives this row's progress bar and both action labels
                            // along with the user.
                            context.friendsWorker.requestFriendship(actionProgress, addedAction, addAction, user);
                            clicked = true;
                        } else {
                            alreadyRequestedFriend(user);
                        }
                    }
                });
                break;
            case FRIEND_REQUESTING:
                addAction.setVisibility(View.GONE);
                addedAction.setVisibility(View.VISIBLE);
                actionProgress.setVisibility(View.GONE);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alreadyRequestedFriend(user);
                    }
                });
                break;
            default:
                // Any other relationship, such as FRIEND, makes building the row throw, so results
                // must hold only the listed relationships.
                throw new IllegalStateException("Search results do not support user relationship: " + user.relationship);
        }

        // A reused row drops the last user's picture and stops its download before this user's
        // starts.
        image.setImageResource(R.drawable.ic_friend_trans_grey);
        if (image.getTag() instanceof ImageDownloaderTask) {
            ((ImageDownloaderTask) image.getTag()).cancel(true);
        }
        image.setTag(null);
        // Without a profile or a picture URL, the grey placeholder set above stays.
        if (null != user.userProfile && !TextUtils.isEmpty(user.userProfile.pictureUrl)) {
            // set image
            image.setTag(new ImageDownloaderTask(image, context).execute(user.userProfile.pictureUrl));
        }

        return v;
    }

    private void alreadyRequestedFriend(User user) {
        Toast.makeText(context,context.getString(R.string.friend_search_added_friend_toast, user.firstName),Toast.LENGTH_SHORT).show();
    }

    public void setUsers(List<User> users) {
        // The list is copied, so later changes to the caller's list do not reach the adapter until
        // setUsers is called again.
        this.users = (null == users ? null : new ArrayList<User>(users));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (null == users ? 0 : users.size());
    }

    @Override
    public Object getItem(int position) {
        return (null == users ? null : users.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not a per-user value, so it changes when the list changes.
        return position;
    }

}
