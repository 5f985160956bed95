/*
 * Shows the signed-in user's friend list under a "me" row whose text counts the time since a
 * location post was last received, and lets the user switch friend tracking on and off from an
 * action-bar switch. Friend data reaches the list through friendUpdateBroadcastReceiver, which
 * onStart also feeds the service's cached map, so the adapter is built once and then refreshed.
 * While tracking is enabled the fragment binds to EngageFriendService from onStart until onStop,
 * and each completed binding triggers a fetch. A worker fragment, found or added by tag in
 * onCreate, carries out friendship actions and calls back through getFriendService and
 * onErrorUpdatingFriendship.
 */
package com.elvotec.engage.friends;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotec.engage.EngageFragment;
import com.elvotec.engage.ImageDownloaderTask;
import com.elvotec.engage.Profile;
import com.elvotec.engage.R;
import com.elvotec.engage.services.EngageFriendService;
import com.elvotec.engage.services.EngageLocationService;
import com.elvotec.engage.services.MyServiceConnection;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.UserInfo;
import com.elvotec.mobilesdk.friends.FriendService;
import com.elvotec.mobilesdk.friends.User;
import com.elvotec.mobilesdk.location.LocationService;

import java.util.Collection;
import java.util.Map;

public class FriendsFragment extends EngageFragment implements FriendWorkerFragment.ICallback {
	private static final String TAG = FriendsFragment.class.getSimpleName();

	/**
	 * Request code for FindFriendsActivity; onActivityResult matches it to refetch friends when
	 * that activity returns.
	 */
	private static final int REQ_FIND_FRIENDS = 0;

	/**
	 * Created eagerly but attached to the list only by the first friend update, which also
	 * initializes it.
	 */
	private FriendListAdapter friendListAdapter = new FriendListAdapter();
	private LinearLayout enabledLayout;
	private LinearLayout disabledLayout;
	private ListView friendList;
	private TextView meLastUpdate;
	private FriendWorkerFragment friendsWorker;
	/**
	 * Bound to the looper of the thread creating the fragment; it drives the once-a-second refresh
	 * of the me row.
	 */
	private Handler meLastUpdateHandler = new Handler();

	/**
	 * Set before bindService is called, so unbindServices unbinds at most once per bind, even if
	 * the connection never completed.
	 */
	private boolean serviceIsBound              = false;
	/**
	 * Static, so the value survives fragment recreation within the process; -1 means no post has
	 * been received yet.
	 */
	private static long lastPostedLocationTimeMs = -1;

	/**
	 * Each time the binding completes, the service is asked to fetch friends.
	 */
	private MyServiceConnection<EngageFriendService> friendServiceConnection = new MyServiceConnection<EngageFriendService>() {
		@Override
		public void onServiceFullyConnected() {
			friendServiceConnection.getService().triggerFetchFriends();
		}
	};

	/**
	 * Re-posts itself every second so the relative time stays current; the chain runs until
	 * stopLastMeUpdateTextUpdating removes it.
	 */
	private Runnable lastMeUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			if (lastPostedLocationTimeMs == -1) {
				meLastUpdate.setText(R.string.friend_me_update_none);
			} else {
				// With second resolution and the abbreviated flag, a post 30 s ago reads as a
				// seconds-ago span and one 90 s ago as minutes.
				CharSequence time = android.text.format.DateUtils.getRelativeTimeSpanString(lastPostedLocationTimeMs, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE);
				meLastUpdate.setText(time);
			}

			meLastUpdateHandler.postDelayed(lastMeUpdateRunnable, DateUtils.SECOND_IN_MILLIS);
		}
	};

	private FriendService.FriendUpdateBroadcastReceiver friendUpdateBroadcastReceiver = new FriendService.FriendUpdateBroadcastReceiver() {
		@Override
		public void onReceiveFriendUpdate(Map<User.RELATIONSHIP, Collection<User>> friends) {
			Log.d(TAG, "Recevied latest friend data");
			// The first update initializes and attaches the adapter and hides the progress bar;
			// later updates only replace its data.
			if (!friendListAdapter.isInit()) {
				friendListAdapter.init(FriendsFragment.this, friends);
				friendList.setAdapter(friendListAdapter);
				getActivity().findViewById(R.id.progress_bar).setVisibility(View.GONE);
			} else {
				friendListAdapter.setData(friends);
			}

			// After every update, exactly one of the empty view and the list is visible.
			if (friendListAdapter.isEmpty()) {
				getActivity().findViewById(R.id.empty).setVisibility(View.VISIBLE);
				friendList.setVisibility(View.GONE);
			} else {
				getActivity().findViewById(R.id.empty).setVisibility(View.GONE);
				friendList.setVisibility(View.VISIBLE);
			}
		}
	};

	private LocationService.LocationPostedBroadcastReceiver locationPostedBroadcastReceiver = new LocationService.LocationPostedBroadcastReceiver() {
		@Override
		public void onLocationPosted(Location location) {
			// Stores the time this broadcast arrived, not any timestamp carried by the location.
			lastPostedLocationTimeMs = System.currentTimeMillis();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get worker
		friendsWorker = (FriendWorkerFragment) getFragmentManager().findFragmentByTag(FriendWorkerFragment.class.getSimpleName());
		if (friendsWorker == null) {
			friendsWorker = new FriendWorkerFragment();
			getFragmentManager().beginTransaction().add(friendsWorker, FriendWorkerFragment.class.getSimpleName()).commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_friends, container, false);
		enabledLayout = (LinearLayout) v.findViewById(R.id.view_container);
		disabledLayout = (LinearLayout) v.findViewById(R.id.empty_view);
		friendList = (ListView) v.findViewById(R.id.friends_list);
		meLastUpdate = (TextView) v.findViewById(R.id.value);

		ImageView meImage = (ImageView) v.findViewById(R.id.left_icon);
		meImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_friend_trans_blue));
		String url = AuthenticationManager.getUserInfo().getPicture().replaceFirst("https", "http");
		new ImageDownloaderTask(meImage, getActivity()).execute(url);

		View meView = v.findViewById(R.id.me_list_item);
		meView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No friend is passed, so the map activity receives a null "friend" extra.
				openMap(null);
			}
		});

		return v;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.friends_menu, menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Invalidating after enabling the menu makes onPrepareOptionsMenu re-sync the switch with
		// the stored flag on every resume.
		setHasOptionsMenu(true);
		ActivityCompat.invalidateOptionsMenu(getActivity());
		updateViewEnabled(AuthenticationManager.getUserInfo().isBuddyTrackingEnabled());
	}

	public void updateViewEnabled(boolean enabled) {
		if (enabled) {
			enabledLayout.setVisibility(View.VISIBLE);
			disabledLayout.setVisibility(View.GONE);
		} else {
			enabledLayout.setVisibility(View.GONE);
			disabledLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		final UserInfo ui = AuthenticationManager.getUserInfo();

		// Requires the toggle item to have an action view containing switchButton; otherwise this
		// lookup fails.
		View actionView = MenuItemCompat.getActionView(menu.findItem(R.id.friends_tracking_toggle));
		CompoundButton friendTrackingSwitch = (CompoundButton) actionView.findViewById(R.id.switchButton);

		if (ui.isBuddyTrackingEnabled()) {
			friendTrackingSwitch.setChecked(true);
			menu.findItem(R.id.friends_menu_search).setVisible(true);
		} else {
			friendTrackingSwitch.setChecked(false);
			menu.findItem(R.id.friends_menu_search).setVisible(false);
		}

		// A new listener is attached on every prepare, replacing the previous one.
		friendTrackingSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final UserInfo ui = AuthenticationManager.getUserInfo();
				// The stored flag is flipped rather than the switch state being read, so the
				// switch is set explicitly in each branch below.
				final boolean isEnableTrack = !ui.isBuddyTrackingEnabled();
				ui.setBuddyTrackingEnabled(isEnableTrack);
				Profile.saveLoginInfo(ui); // Save to local
				// Publish the changed user info
				AuthenticationManager.publishChangedUserInfo(getActivity(),null);

				final Intent friendService = new Intent(getActivity(),EngageFriendService.class);
				final Intent locationService = new Intent(getActivity(),EngageLocationService.class);

				// If switch is ON
				if(isEnableTrack) {
					((CompoundButton)view).setChecked(true);
					getActivity().startService(friendService);
					bindServices();
					// With stealth on, the friend service runs and is bound, but the location
					// service and the me-row timer are not started.
					if (false == ui.isBuddyTrackingStealthModeEnabled()) { // stealth switched off, so start the last update
						startLastMeUpdateTextUpdating();
						getActivity().startService(locationService);
					}
				}else{
					((CompoundButton)view).setChecked(false);
					// Turning tracking off stops both services and the timer regardless of
					// stealth, then unbinds.
					getActivity().stopService(friendService);
					stopLastMeUpdateTextUpdating();
					getActivity().stopService(locationService);
					unbindServices();
				}
				// Re-preparing the menu makes the search item's visibility follow the new state.
				ActivityCompat.invalidateOptionsMenu(getActivity());
				updateViewEnabled(isEnableTrack);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.friends_menu_search:
			startActivityForResult(new Intent(getActivity(), FindFriendsActivity.class), REQ_FIND_FRIENDS);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_FIND_FRIENDS:
			// Fetches only when bound; when unbound, the next completed binding triggers its own
			// fetch.
			if (friendServiceConnection.serviceConnected()) {
				friendServiceConnection.getService().triggerFetchFriends();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		friendUpdateBroadcastReceiver.startListening(getActivity());
		final UserInfo ui = AuthenticationManager.getUserInfo();
		if (ui.isBuddyTrackingEnabled()) {
			bindServices();
		}
		// The timer runs only with tracking on and stealth off; otherwise the me row shows the
		// disabled text.
		if (ui.isBuddyTrackingEnabled() && !ui.isBuddyTrackingStealthModeEnabled()) {
			startLastMeUpdateTextUpdating();
		} else {
			stopLastMeUpdateTextUpdating();
		}

		// Always update the view with cached data when we come back to this fragment
		Map<User.RELATIONSHIP, Collection<User>> cachedFriendData = EngageFriendService.getCachedFriends();
		// Cached data is passed straight to the receiver, so the list fills at once without
		// waiting for a broadcast.
		if (cachedFriendData != null) {
			friendUpdateBroadcastReceiver.onReceiveFriendUpdate(cachedFriendData);
		}
	}

	private void bindServices() {
		serviceIsBound = true;
		getActivity().bindService(new Intent(getActivity(), EngageFriendService.class), friendServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindServices() {
		if (serviceIsBound) {
			getActivity().unbindService(friendServiceConnection);
			serviceIsBound = false;
		}
	}

	@Override
	public void onStop() {
		// Friend broadcasts are ignored while the fragment is stopped; onStart resumes listening
		// and replays the cache.
		friendUpdateBroadcastReceiver.stopListening();

		// unbind from service, connected or not
		unbindServices();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The me-row timer and location receiver are not stopped in onStop, so they keep running
		// until here or until tracking is turned off.
		stopLastMeUpdateTextUpdating();
		super.onDestroy();
	}

	@Override
	public void onCleanup() {
		// Removes the worker added in onCreate and drops any binding.
		getFragmentManager().beginTransaction().remove(friendsWorker).commit();
		unbindServices();
	}

	void onFriendClicked(User friend) {
		Log.d(TAG, "Clicked on : " + friend.firstName);
		// Online friends open the map and offline friends ignore the click; an incoming request
		// opens the action dialog, and other relationships do nothing.
		switch (friend.relationship) {
		case FRIEND:
			if (friend.state == User.STATE.ONLINE) {
				openMap(friend);
			}
			break;
		case FRIEND_REQUEST:
			respondFriendRequest(friend);
			break;
		default:
			return;
		}
	}

	/**
	 * Returns false for relationships without actions, so the long click is reported as not
	 * consumed.
	 */
	boolean onFriendLongClicked(User friend) {
		boolean consumed = true;
		switch (friend.relationship) {
		case FRIEND:
		case FRIEND_REQUESTING:
			DialogFragment fragment = FriendActionDialogFragment.newInstance(friendsWorker, friend);
			fragment.show(getFragmentManager(), "FriendActionDialogFragment");
			break;
		default:
			consumed = false;
		}
		return consumed;
	}

	private void openMap(User friend) {
		Intent i = new Intent(getActivity(), FriendMapActivity.class);
		i.putExtra("friend", friend);
		startActivity(i);
	}

	private void respondFriendRequest(User friend) {
		DialogFragment fragment = FriendActionDialogFragment.newInstance(friendsWorker, friend);
		fragment.show(getFragmentManager(), "FriendActionDialogFragment");
	}

	private void startLastMeUpdateTextUpdating() {
		// What an earlier start left running is stopped first, so each onStart keeps one chain
		// and one registration.
		meLastUpdateHandler.removeCallbacks(lastMeUpdateRunnable);
		locationPostedBroadcastReceiver.stopListening();
		// Posting queues the first refresh instead of running it inline; the runnable then
		// re-posts itself.
		meLastUpdateHandler.post(lastMeUpdateRunnable);
		locationPostedBroadcastReceiver.startListening(getActivity());
	}

	private void stopLastMeUpdateTextUpdating() {
		locationPostedBroadcastReceiver.stopListening();
		meLastUpdateHandler.removeCallbacks(lastMeUpdateRunnable);
		// Needs meLastUpdate, which onCreateView sets; every caller shown here runs after the view
		// exists.
		meLastUpdate.setText(R.string.friend_me_update_disabled);
	}

	// =========================================================
	// region FriendWorkerFragment.ICallback
	// =========================================================

	@Override
	public FriendService getFriendService() {
		// The worker reaches the friend service through this fragment's binding.
		return friendServiceConnection.getService();
	}

	@Override
	public void onErrorUpdatingFriendship() {
		// Shown with the child fragment manager, so the dialog belongs to this fragment.
		new FriendUpdateErrorDialogFragment().show(getChildFragmentManager(), "ErrorUpdatingFriendship");
	}

	// endregion

}
