/*
 * Feeds a list view with users split into three groups: incoming requests, online friends, and an
 * offline group that also holds outgoing requests. Every user takes two consecutive positions: an
 * even one for a separator, which is a group header at the start of each group, and the odd one
 * after it for the user's row. init creates the lists and stores the fragment, and setData relies
 * on both before it rebuilds the groups and refreshes the view. getView turns each position's type
 * code from getItemId into a header, separator or user row, and passes clicks back to the
 * fragment.
 */
package com.elvotec.engage.friends;

import android.annotation.SuppressLint;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotec.engage.ImageDownloaderTask;
import com.elvotec.engage.R;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.friends.User;
import com.elvotec.mobilesdk.friends.User.RELATIONSHIP;
import com.elvotec.mobilesdk.location.EngageLocationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FriendListAdapter extends BaseAdapter {
	private static final String TAG = FriendListAdapter.class.getSimpleName();

	/**
	 * Set only by init, so callers can check it before calling setData.
	 */
	private boolean isInit = false;

	private FriendsFragment friendsFragment;

	private List<User> incomingRequests;
	private List<User> onlineFriends;
	/**
	 * Also receives outgoing requests, so they are listed under the offline header.
	 */
	private List<User> offlineFriends;

	public FriendListAdapter() {
	}

	/**
	 * The fragment supplies resources, the activity used for inflating and formatting, and the
	 * click callbacks.
	 */
	public void init(FriendsFragment friendsFragment, Map<RELATIONSHIP, Collection<User>> data) {
		isInit = true;
		this.friendsFragment = friendsFragment;
		incomingRequests = new ArrayList<User>();
		onlineFriends = new ArrayList<User>();
		offlineFriends = new ArrayList<User>();
		parseData(data);
	}

	public boolean isInit() {
		return isInit;
	}

	public void setData(Map<RELATIONSHIP, Collection<User>> data) {
		parseData(data);
		this.notifyDataSetChanged();
	}

	/**
	 * The three lists are cleared and refilled in place. The map must hold a collection for each
	 * of the three relationship keys, because each value goes straight into addAll or a loop. A
	 * friend whose state is neither ONLINE nor OFFLINE lands in no list.
	 */
	private void parseData(Map<RELATIONSHIP, Collection<User>> data) {
		incomingRequests.clear();
		onlineFriends.clear();
		offlineFriends.clear();

		incomingRequests.addAll(data.get(RELATIONSHIP.FRIEND_REQUEST));
		offlineFriends.addAll(data.get(RELATIONSHIP.FRIEND_REQUESTING));
		Collection<User> userFriends = data.get(RELATIONSHIP.FRIEND);
		for (User f : userFriends) {
			switch (f.state) {
			case ONLINE:
				onlineFriends.add(f);
				break;
			case OFFLINE:
				offlineFriends.add(f);
				break;
			}
		}

		// Each group is sorted on its own by name, ignoring case, so the group order stays
		// requests, online, offline.
		NameComparator nameComparator = new NameComparator();
		Collections.sort(incomingRequests, nameComparator);
		Collections.sort(onlineFriends, nameComparator);
		Collections.sort(offlineFriends, nameComparator);
	}

	@Override
	public int getCount() {
		// With 1 request, 2 online and 3 offline users this returns 12 positions, 0 to 11.
		int totalFriends = incomingRequests.size() + onlineFriends.size() + offlineFriends.size();
		return totalFriends * 2; // two items per friend
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		// A group header yields a title and colour pair, a plain separator yields null, and a user
		// row yields the User.
		switch ((int) getItemId(position)) {
		case ITEM_GROUP_SEPERATOR:
			item = getGroupProperties(position);
			break;
		case ITEM_SEPERATOR:
			break;
		case ITEM_FRIEND:
			item = getFriend(position);
			break;
		default:
			throw new IllegalStateException("Unhandled item type");
		}
		return item;
	}

	/**
	 * The group comes from the position's range. With 1 request and 2 online friends, positions
	 * 0-1 are requests, 2-5 are online and 6 onward are offline.
	 */
	private Pair<String, Integer> getGroupProperties(int position) {
		int numGroup0Items = incomingRequests.size() * 2;
		int numGroup1Items = onlineFriends.size() * 2;
		Pair<String, Integer> pair = null;
		if (position < numGroup0Items) {
			String text = friendsFragment.getResources().getString(R.string.friend_in_request);
			Integer background = friendsFragment.getResources().getColor(R.color.friend_in_request);
			pair = new Pair<String, Integer>(text, background);
		} else if (position < numGroup0Items + numGroup1Items) {
			String text = friendsFragment.getResources().getString(R.string.friend_online);
			Integer background = friendsFragment.getResources().getColor(R.color.friend_online);
			pair = new Pair<String, Integer>(text, background);
		} else {
			String text = friendsFragment.getResources().getString(R.string.friend_offline);
			Integer background = friendsFragment.getResources().getColor(R.color.friend_offline);
			pair = new Pair<String, Integer>(text, background);
		}
		return pair;
	}

	private User getFriend(int position) {
		int numGroup0Items = incomingRequests.size() * 2;
		int numGroup1Items = onlineFriends.size() * 2;
		User user = null;
		if (position < numGroup0Items) { // IN FRIENDS
			// Both positions of a pair map to one index, since 2k and 2k+1 both divide to k.
			int index = position / 2;
			user = incomingRequests.get(index);
		} else if (position < numGroup0Items + numGroup1Items) { // ONLINE
			// With 1 request, position 3 gives (3 - 2) / 2 = 0, the first online friend.
			int index = (position - numGroup0Items) / 2;
			user = onlineFriends.get(index);
		} else { // OFFLINE
			int index = (position - numGroup0Items - numGroup1Items) / 2;
			user = offlineFriends.get(index);
		}
		return user;
	}

	/**
	 * ITEM_GROUP_SEPERATOR = 0; ITEM_SEPERATOR = 1; ITEM_FRIEND = 2;
	 */
	static public final int ITEM_GROUP_SEPERATOR = 0;
	static public final int ITEM_SEPERATOR = 1;
	static public final int ITEM_FRIEND = 2;

	/**
	 * The type code is returned as the item ID, and getItem and getView switch on it. Odd
	 * positions are always user rows. An even position is a group header only at the first
	 * position of its group. With 1 request and 2 online friends, 0, 2 and 6 are headers and 4 is
	 * a plain separator. An empty group gets no header: with no requests, position 0 equals
	 * numGroup0Items and becomes the online header.
	 */
	@Override
	public long getItemId(int position) {
		long itemType = ITEM_GROUP_SEPERATOR;
		if ((position % 2) != 0) {
			itemType = ITEM_FRIEND;
		} else {
			int numGroup0Items = incomingRequests.size() * 2;
			int numGroup1Items = onlineFriends.size() * 2;
			if (position < numGroup0Items) {
				itemType = position == 0 ? ITEM_GROUP_SEPERATOR : ITEM_SEPERATOR;
			} else if (position < numGroup0Items + numGroup1Items) {
				itemType = position == numGroup0Items ? ITEM_GROUP_SEPERATOR : ITEM_SEPERATOR;
			} else {
				itemType = position == (numGroup0Items + numGroup1Items) ? ITEM_GROUP_SEPERATOR : ITEM_SEPERATOR;
			}
		}
		return itemType;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		long itemType = getItemId(position);
		switch ((int) itemType) {
		case ITEM_GROUP_SEPERATOR:
			Pair<?, ?> titleColorPair = (Pair<?, ?>) getItem(position);
			// A recycled view is reused only if its root ID matches this layout, so each layout's
			// root needs that ID.
			if (convertView == null || convertView.getId() != R.id.view_friend_list_item_group_seperator) {
				v = LayoutInflater.from(friendsFragment.getActivity()).inflate(R.layout.view_friend_list_item_group_seperator, parent, false);
			} else {
				v = convertView;
			}
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText((CharSequence) titleColorPair.first);
			title.setBackgroundColor((Integer) titleColorPair.second);
			break;
		case ITEM_SEPERATOR:
			if (convertView == null || convertView.getId() != R.id.view_friend_list_item_seperator) {
				v = LayoutInflater.from(friendsFragment.getActivity()).inflate(R.layout.view_friend_list_item_seperator, parent, false);
			} else {
				v = convertView;
			}
			break;
		case ITEM_FRIEND:
			final User friend = (User) getItem(position);
			if (convertView == null || convertView.getId() != R.id.view_friend_list_item) {
				v = LayoutInflater.from(friendsFragment.getActivity()).inflate(R.layout.view_friend_list_item, parent, false);
			} else {
				v = convertView;
			}
			// The listeners are set again on every bind, so a recycled row calls back with the
			// user it now shows.
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					friendsFragment.onFriendClicked(friend);
				}
			});
			v.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return friendsFragment.onFriendLongClicked(friend);
				}
			});

			ImageView profilePicture = (ImageView) v.findViewById(R.id.left_icon);
			TextView valueLabel = (TextView) v.findViewById(R.id.value_label);
			TextView value = (TextView) v.findViewById(R.id.value);
			TextView rightLabel = (TextView) v.findViewById(R.id.right_label);
			ImageView rightIcon = (ImageView) v.findViewById(R.id.right_icon);
			TextView name = (TextView) v.findViewById(R.id.name);
			name.setText(String.format("%s %s", friend.firstName, friend.lastName));
			// Which fields are shown depends on the relationship. Only FRIEND rows show the value
			// text, and only incoming requests show the right label.
			if (friend.relationship == RELATIONSHIP.FRIEND) {
				value.setVisibility(View.VISIBLE);
				rightLabel.setVisibility(View.GONE);
				switch (friend.state) {
				case ONLINE:
					valueLabel.setText(friendsFragment.getResources().getString(R.string.friend_online_data_label));
					value.setText(getDistanceString(friend));
					profilePicture.setVisibility(View.VISIBLE);
					profilePicture.setImageResource(R.drawable.ic_friend_trans_green);
					rightIcon.setVisibility(View.VISIBLE);
					break;
				case OFFLINE:
					valueLabel.setText(friendsFragment.getResources().getString(R.string.friend_offline_data_label));
					CharSequence timeSeen = null;
					// Last seen is the time of the friend's last known location, shown as a
					// relative string counted in seconds for up to a week.
					if (friend.location != null) {
						timeSeen = DateUtils.getRelativeDateTimeString(friendsFragment.getActivity(), friend.location.getTime(), DateUtils.SECOND_IN_MILLIS,
								DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
					} else {
						timeSeen = friendsFragment.getResources().getString(R.string.friend_no_data);
					}
					value.setText(timeSeen);
					profilePicture.setVisibility(View.VISIBLE);
					profilePicture.setImageResource(R.drawable.ic_friend_trans_grey);
					rightIcon.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			} else if (friend.relationship == RELATIONSHIP.FRIEND_REQUESTING) {
				value.setVisibility(View.GONE);
				valueLabel.setText(friendsFragment.getResources().getString(R.string.friend_out_request_desc));
				rightIcon.setVisibility(View.GONE);
				rightLabel.setVisibility(View.GONE);
				profilePicture.setVisibility(View.VISIBLE);
				profilePicture.setImageResource(R.drawable.ic_friend_trans_grey);
			} else if (friend.relationship == RELATIONSHIP.FRIEND_REQUEST) {
				value.setVisibility(View.GONE);
				valueLabel.setText(friendsFragment.getResources().getString(R.string.friend_in_request_desc));
				rightIcon.setVisibility(View.GONE);
				rightLabel.setVisibility(View.VISIBLE);
				rightLabel.setText(friendsFragment.getResources().getString(R.string.friend_action_respond_request));
				// Incoming requests hide the picture, but a profile picture download is still
				// started into that view below.
				profilePicture.setVisibility(View.GONE);
			} else {
				throw new IllegalStateException("Unhandled friend releationship: " + friend.relationship.toString());
			}

			// Starts a new download task on each bind, for any row type whose user has a profile.
			if (friend.userProfile != null) {
				// the profile picture is fetched from the URL given in the profile
				String url = friend.userProfile.pictureUrl;

				new ImageDownloaderTask(profilePicture, friendsFragment.getActivity()).execute(url);
			}
		}
		return v;
	}

	/**
	 * Falls back to the no-data text unless the friend has a location, the user is logged in and
	 * the device has a latest location. Otherwise it joins distance and direction, for example
	 * "1.5 km north-east".
	 */
	public String getDistanceString(User friend) {
		String friendDistance = null;
		if (friend.location == null || !AuthenticationManager.isLoggedIn() || EngageLocationManager.getInstance().getLatestLocation() == null) {
			friendDistance = friendsFragment.getResources().getString(R.string.friend_no_data);
		} else {
			Location myLocation = EngageLocationManager.getInstance().getLatestLocation();
			friendDistance = String.format("%s %s", distance(myLocation, friend.location), cardinalDirection(myLocation, friend.location));
		}
		return friendDistance;
	}

	public String distance(Location l1, Location l2) {
		float distanceMeters = l1.distanceTo(l2);
		String distance;
		// Any unit other than METRIC or IMPERIAL throws.
		switch (AuthenticationManager.getUserInfo().getMeasurementUnit()) {
		case METRIC:
			if (distanceMeters > 1000) {
				// Locale.CANADA fixes the decimal point: 1500 m gives "1.5 km", while 800 m gives
				// "800 m".
				distance = String.format(Locale.CANADA, "%.1f km", distanceMeters / 1000);
			} else {
				distance = String.format(Locale.CANADA, "%.0f m", distanceMeters);
			}
			break;
		case IMPERIAL:
			// 1000 m is about 3281 ft, which stays in feet. 2000 m is about 6562 ft, or 1.24 mi,
			// which prints as "1 mi" with no decimals.
			float distanceFeet = distanceMeters * (float) 3.28084; // meters to feet
			if (distanceFeet > 5280) {
				distance = String.format(Locale.CANADA, "%.0f mi", distanceFeet / 5280);
			} else {
				distance = String.format(Locale.CANADA, "%.0f ft", distanceFeet);
			}
			break;
		default:
			throw new IllegalStateException("Illegal unit type");
		}
		return distance;
	}

	/**
	 * The bearing is split into eight 45 degree sectors centred on each compass point.
	 */
	public String cardinalDirection(Location myLocation, Location theirLocation) {
		String[] directions = { "north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west" };

		float bearing = myLocation.bearingTo(theirLocation);
		// bearingTo can return negative degrees, so -30 becomes 330 before the sector is picked.
		while (bearing < 0) {
			bearing += 360;
		}

		// 100 degrees gives 2.22, which rounds to 2, east. 350 gives 7.78, which rounds to 8, and
		// the modulo below wraps it to 0, north.
		int position = (int) Math.round((bearing % 360.0) / 45.0);
		return directions[position % 8];
	}

	/**
	 * Joins first and last name with no space between them, then compares ignoring case.
	 */
	private static class NameComparator implements Comparator<User> {
		@Override
		public int compare(User lhs, User rhs) {
			String lhsName = lhs.firstName + lhs.lastName;
			String rhsName = rhs.firstName + rhs.lastName;
			return lhsName.compareToIgnoreCase(rhsName);
		}
	}

}
