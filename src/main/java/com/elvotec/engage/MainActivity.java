/*
 * Runs the main screen: a left navigation drawer whose items swap one content fragment tagged
 * "content", plus a right drawer that is locked closed on every switch and can be relocked through
 * setRightDrawerLockMode. onCreate requires the offline-mode extra, starts background services,
 * attaches the retained logout and drawer worker fragments and builds the drawer; onPostCreate
 * then selects the item at drawerIndex, so the item list must exist before selection. Friend
 * counts, HUD state and activity stats arrive through a broadcast receiver, a HUD listener and
 * DrawerWorkerFragment callbacks, are kept in fields, survive recreation through the saved state,
 * and are shown as drawer item subtitles. Settings results either rebuild the content fragment
 * after a units change or start logout, whose callbacks drive the progress dialog, the login
 * screen and stopping services.
 */
package com.elvotec.engage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotec.engage.activities.ActivitiesFragment;
import com.elvotec.engage.devicepairing.DevicePairingFragment;
import com.elvotec.engage.friends.FriendsFragment;
import com.elvotec.engage.login.LoginActivity;
import com.elvotec.engage.musicplayer.MusicMainFragment;
import com.elvotec.engage.services.EngageFriendService;
import com.elvotec.engage.services.EngageHudConnectivityService;
import com.elvotec.engage.services.EngageLocationService;
import com.elvotec.engage.services.EngageMediaPlayerService;
import com.elvotec.engage.services.EngageSocialService;
import com.elvotec.engage.services.EngageTripService;
import com.elvotec.engage.services.MyServiceConnection;
import com.elvotec.engage.services.PhoneControlService;
import com.elvotec.engage.settings.SettingsActivity;
import com.elvotec.engage.views.LeftDrawerItemView;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.UserInfo;
import com.elvotec.mobilesdk.friends.FriendService;
import com.elvotec.mobilesdk.friends.User;
import com.elvotec.mobilesdk.hudconnectivity.HUDStateUpdateListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MainActivity extends EngageActionBarActivity
        implements LogoutWorkerFragment.ICallback, DrawerWorkerFragment.ICallback {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Callers must supply this boolean extra: onCreate throws when it is absent, and its value
     * chooses between the full drawer arrays and the offline ones.
     */
    public static final String EXTRA_OFFLINE_MODE = "offline_mode";

    /**
     * Logged-in positions; they index leftDrawerItems, which is filled in the order of the
     * drawer_items array, so these values must follow that array's order.
     */
    private static final int DRAWER_ITEM_FRIENDS = 0;
    private static final int DRAWER_ITEM_ACTIVITIES = 1;
    private static final int DRAWER_ITEM_MUSIC_PLAYER = 2;
    private static final int DRAWER_ITEM_DEVICE_PAIRING = 3;
    /**
     * Offline positions, used with the two-entry offline arrays; the same number means a different
     * screen in each mode (0 is friends online but the music player offline).
     */
    private static final int DRAWER_ITEM_OFFLINE_MUSIC_PLAYER = 0;
    private static final int DRAWER_ITEM_OFFLINE_DEVICE_PAIRING = 1;

    /**
     * Request code for the settings screen, matched in onActivityResult to tell its results from
     * those of other started activities.
     */
    private static final int REQ_SETTINGS = 1;
    
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ViewGroup leftDrawer;
    private ListView rightDrawer;
    /**
     * Item views in the order they were added to the drawer, so a drawer index is also a list
     * position here.
     */
    private List<LeftDrawerItemView> leftDrawerItems = new ArrayList<LeftDrawerItemView>();

    private LogoutWorkerFragment logoutWorker;
    /**
     * Dialog that removeLogoutDialog dismisses when logout ends; after recreation it is re-found
     * by the "logout_dialog" tag in onCreate.
     */
    private DialogFragment logoutDialog;
    private DrawerWorkerFragment drawerWorker;

    /**
     * After recreation this is re-found by the "content" tag in initDrawerLayout, so cleanup and
     * state saving still reach the fragment on screen.
     */
    private EngageFragment contentFragment;
    /**
     * Collects state bundles handed over by outgoing content fragments; putAll merges by key, so a
     * later bundle overwrites an earlier value under the same key. It is passed only to the
     * logged-in music player fragment and is kept across recreation.
     */
    private Bundle savedFragmentStates = new Bundle();
    /**
     * Selected drawer position, restored from saved state and reselected in onPostCreate; 0 means
     * friends when logged in and the music player offline.
     */
    private int drawerIndex = 0;
    /**
     * Set when settings report a unit change, and cleared by onPostResume once the content
     * fragment has been rebuilt.
     */
    private boolean unitsChanged = false;

    boolean offlineMode = false;

    int numFriends = -1; // -1 for unknown
    int numOnlineFriends = -1; // -1 for unknown
    boolean hudConnected = false;

    int numActivities = -1; // -1 for unknown
    int numLocations = -1; // -1 for unknown

    /**
     * Bound on the application context in startServices and unbound in stopServices only while
     * connected.
     */
    private MyServiceConnection<EngageMediaPlayerService> mediaPlayerServiceConnection = new MyServiceConnection<EngageMediaPlayerService>();

    /**
     * Counts the users in the FRIEND relationship and how many of them are ONLINE; for example
     * three friends with one online gives numFriends 3 and numOnlineFriends 1, shown as the
     * friends item subtitle.
     */
    private FriendService.FriendUpdateBroadcastReceiver friendUpdateBroadcastReceiver = new FriendService.FriendUpdateBroadcastReceiver() {
        @Override
        public void onReceiveFriendUpdate(Map<User.RELATIONSHIP, Collection<User>> friends) {
            final Collection<User> actualFriends = friends.get(User.RELATIONSHIP.FRIEND);
            numFriends = actualFriends.size();
            numOnlineFriends = 0;
            for (User u : actualFriends) {
                if (u.state == User.STATE.ONLINE) {
                    numOnlineFriends++;
                }
            }
            updateFriendCountUi(numFriends, numOnlineFriends);
        }
    };

    /**
     * Keeps only whether the HUD state is CONNECTED; every other state counts as disconnected.
     */
    private HUDStateUpdateListener hudStateUpdateListener = new HUDStateUpdateListener() {
        @Override
        public void onHUDStateUpdate(HUDStateUpdateListener.HUD_STATE state) {
            hudConnected = (state == HUDStateUpdateListener.HUD_STATE.CONNECTED);
            updateHudStateUi(hudConnected);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize friend update receiver and start listening
        friendUpdateBroadcastReceiver.startListening(this);
        // Initialize hud state update listener and start listening
        hudStateUpdateListener.startListening(this);

        // Read the offline mode flag from the intent
        Bundle extras = getIntent().getExtras();
        // There is no default mode: without the extra the activity throws instead of picking
        // online or offline.
        if (extras == null || !extras.containsKey(EXTRA_OFFLINE_MODE)) {
            throw new IllegalArgumentException("Offline intent extra missing");
        }

        offlineMode = extras.getBoolean(EXTRA_OFFLINE_MODE);
        Log.d(TAG, "offline mode: " + offlineMode);

        // Start background services
        startServices(offlineMode);

        // Worker fragments are looked up by tag first so that after recreation the existing
        // instances are reused and not added a second time.
        FragmentManager fm = getSupportFragmentManager();

        // Initialize the logout worker fragment
        logoutWorker = (LogoutWorkerFragment) fm.findFragmentByTag("logout_worker");
        if (logoutWorker == null) {
            logoutWorker = new LogoutWorkerFragment();
            fm.beginTransaction().add(logoutWorker, "logout_worker").commit();
        }
        // A logout dialog restored after recreation is the one that logout's outcome dismisses.
        logoutDialog = (DialogFragment) fm.findFragmentByTag("logout_dialog");

        // Initialize the drawer tasks worker fragment
        drawerWorker = (DrawerWorkerFragment) fm.findFragmentByTag("drawer_worker");
        if (drawerWorker == null) {
            drawerWorker = new DrawerWorkerFragment();
            fm.beginTransaction().add(drawerWorker, "drawer_worker").commit();
        }

        // Must come after offlineMode and drawerWorker are set, because the drawer setup reads the
        // mode and, when logged in, calls the worker's fetch methods.
        initDrawerLayout();
    }

    /**
     * Runs after onCreate has built the drawer items, so the restored counts can be written
     * straight into their subtitles.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        numFriends = savedInstanceState.getInt("num_friends");
        numOnlineFriends = savedInstanceState.getInt("num_online_friends");
        updateFriendCountUi(numFriends, numOnlineFriends);

        hudConnected = savedInstanceState.getBoolean("hud_connected");
        updateHudStateUi(hudConnected);

        numActivities = savedInstanceState.getInt("num_activities");
        numLocations = savedInstanceState.getInt("num_locations");
        updateActivitiesStateUi(numActivities, numLocations);

        // Restore saved fragment states
        savedFragmentStates = savedInstanceState.getBundle("fragment_states");

        // Restore drawer index
        drawerIndex = savedInstanceState.getInt("drawer_index");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("num_friends", numFriends);
        outState.putInt("num_online_friends", numOnlineFriends);
        outState.putBoolean("hud_connected", hudConnected);
        outState.putInt("num_activities", numActivities);
        outState.putInt("num_locations", numLocations);

        outState.putBundle("fragment_states", savedFragmentStates);
        outState.putInt("drawer_index", drawerIndex);
    }

    /**
     * Only the two listeners started in onCreate are stopped here; the services keep running,
     * since the code here stops them only when logout completes.
     */
    @Override
    protected void onDestroy() {
        // Stop listening for events
        friendUpdateBroadcastReceiver.stopListening();
        hudStateUpdateListener.stopListening(this);

        super.onDestroy();
    }

    /**
     * Offline, only the HUD connectivity service and the media player binding start; logged in,
     * the social service needs an access token, and the friend and location services depend on the
     * buddy tracking flags.
     */
    private void startServices(boolean offlineMode) {
        if (!offlineMode) {
            // Social service needs a Facebook token; friend and location services need buddy tracking
            UserInfo ui = AuthenticationManager.getUserInfo();
            if (ui.getFacebookAccessToken() != null) {
                startService(new Intent(this, EngageSocialService.class));
            }
            if (ui.isBuddyTrackingEnabled()) {
                startService(new Intent(this, EngageFriendService.class));
                // Location tracking starts only with buddy tracking on and stealth mode off.
                if (!ui.isBuddyTrackingStealthModeEnabled()) {
                    Log.d(TAG, "Starting location tracking...");
                    startService(new Intent(this, EngageLocationService.class));
                }
            }
        }
        startService(new Intent(this, EngageHudConnectivityService.class));
        // Binding goes through the application context, so it is not tied to this activity
        // instance; BIND_AUTO_CREATE creates the service if it is not running.
        getApplicationContext().bindService(
                new Intent(getApplicationContext(), EngageMediaPlayerService.class),
                mediaPlayerServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Stops every service startServices may start, plus the trip and phone-control services; the
     * platform treats stopping a service that is not running as a no-op.
     */
    private void stopServices() {
        stopService(new Intent(this, EngageHudConnectivityService.class));

        // unbindService throws for a connection that is not bound, so it is called only while the
        // connection reports itself connected.
        if (mediaPlayerServiceConnection.serviceConnected()) {
            getApplicationContext().unbindService(mediaPlayerServiceConnection);
        }
        
        stopService(new Intent(this, EngageFriendService.class));
        stopService(new Intent(this, EngageLocationService.class));
        stopService(new Intent(this, EngageSocialService.class));
        stopService(new Intent(this, EngageTripService.class));
        stopService(new Intent(this, PhoneControlService.class));
    }

    /**
     * Also runs after recreation: reselecting cleans up the content fragment found by tag, merges
     * its saved state, and replaces it with a fresh instance.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();

        // Select the current content fragment
        leftDrawerItemSelected(drawerIndex);
    }

    /**
     * Settings results arrive before the activity resumes, so here the flag is already set and the
     * same item can be reselected to rebuild its fragment.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Re-create the content fragment if user changed units
        if (unitsChanged) {
            leftDrawerItemSelected(drawerIndex);
            unitsChanged = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The drawer toggle consumes taps on the action bar home icon to open or close the left
     * drawer; anything else falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) ?
                true :
                super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoggingOut() {
        showLogoutDialog();
    }

    /**
     * Order: dismiss the progress dialog, let the content fragment clean up, open the login
     * screen, then finish and stop services.
     */
    @Override
    public void onLogoutComplete() {
        Log.v(TAG, "onLogoutComplete()");

        removeLogoutDialog();

        if (contentFragment != null) {
            contentFragment.onCleanup();
        }

        // Launch the login activity and finish main
        startActivity(new Intent(this, LoginActivity.class));

        drawerIndex = 0;
        finish();

        // finish only schedules destruction, so this context is still usable for stopping services
        // afterwards.
        stopServices();
    }

    /**
     * The alert uses the same "logout_dialog" tag as the progress dialog, so a later
     * showLogoutDialog finds and removes it.
     */
    @Override
    public void onLogoutFailure() {
        removeLogoutDialog();

        AlertDialogFragment.newInstance(null, "Logout failed", "OK").show(
                getSupportFragmentManager(), "logout_dialog");
    }

    /**
     * Any earlier dialog under the tag is removed in the same transaction, so only one logout
     * dialog is shown.
     */
    private void showLogoutDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("logout_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        logoutDialog = ProgressDialogFragment.newInstance(null, "Logging out...", false);
        ft.add(logoutDialog, "logout_dialog");
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved; the dialog is then missing from that saved state.
        ft.commitAllowingStateLoss();
    }

    private void removeLogoutDialog() {
        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }
    }

    /**
     * Builds both drawers and their toggle, fills the left drawer from the string and icon arrays
     * of the current mode, wires the settings row, and (when logged in) asks the worker for stats
     * and the user image.
     */
    private void initDrawerLayout() {
        // Find views and set up drawers
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = (ViewGroup) findViewById(R.id.activity_main_left_drawer);
        rightDrawer = (ListView) findViewById(R.id.activity_main_right_drawer);

        drawerToggle = new MyActionBarDrawerToggle(this, drawerLayout,
                R.drawable.ic_drawer,
                R.string.no_content_description,
                R.string.no_content_description);

        // Route drawer events through the toggle
        drawerLayout.setDrawerListener(drawerToggle);
        // The shadow is applied only to the left edge.
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);

        // Get list of drawer items from XML
        String[] leftDrawerTitles;
        TypedArray drawerIcons;
        View settingsItem = findViewById(R.id.settings_list_item);
        TextView settingsText = (TextView) findViewById(R.id.settings_text);

        // Offline, the header shows the offline label with no picture, and the settings row
        // instead opens login and finishes this activity.
        if (offlineMode) {
            ((TextView) leftDrawer.findViewById(R.id.name)).setText(R.string.login_offline_mode);
            findViewById(R.id.user_picture).setVisibility(View.GONE);
            leftDrawerTitles = getResources().getStringArray(R.array.offline_drawer_items);
            drawerIcons = getResources().obtainTypedArray(R.array.offline_drawer_item_icons);
            settingsText.setText(R.string.title_login_or_signup);
            settingsItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                }
            });
        } else {
            leftDrawerTitles = getResources().getStringArray(R.array.drawer_items);
            drawerIcons = getResources().obtainTypedArray(R.array.drawer_item_icons);
            settingsText.setText(R.string.title_settings);
            settingsItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class),
                            REQ_SETTINGS);
                }
            });
        }

        // Populate left drawer view and item click listener
        for (int i = 0; i < leftDrawerTitles.length; i++) {
            // Each listener captures its own copy of the position, so every item selects its own
            // index.
            final int index = i;
            LeftDrawerItemView item = new LeftDrawerItemView(
                    this, leftDrawerTitles[i], drawerIcons.getResourceId(i, 0));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leftDrawerItemSelected(index);
                }
            });
            leftDrawerItems.add(item);
            ((LinearLayout) leftDrawer.findViewById(R.id.item_container)).addView(item);
        }
        // The icons were already read into the items, so the typed array can be released here.
        drawerIcons.recycle(); // Never forget this

        if (!offlineMode) {
            // Fetch activity stats from server
            drawerWorker.fetchActivityStats();

            // Fetch the user image
            drawerWorker.fetchUserImage(AuthenticationManager.getUserInfo());

            // Set the user name and status
            updateUserStateUi(AuthenticationManager.getUserInfo());
        }

        // Look for the active content fragment to retain the reference after rotation
        contentFragment = (EngageFragment) getSupportFragmentManager()
                .findFragmentByTag("content");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of activities started by the fragments go on to them.
        super.onActivityResult(requestCode, resultCode, data);
        // Only the units and logout codes act; any other result of the settings screen is ignored.
        if (requestCode == REQ_SETTINGS) {
            switch (resultCode) {
                case SettingsActivity.RESULT_CHANGE_UNITS: // units changed
                    unitsChanged = true;
                    break;
                case SettingsActivity.RESULT_LOGOUT: // logout requested
                    logoutWorker.logout();
                    break;
            }
        }
    }

    /**
     * Highlights the item, closes the left drawer, resets the action bar and right drawer, then
     * creates a new fragment for the index and puts it in place of the current one.
     */
    @SuppressLint("DefaultLocale")
    private void leftDrawerItemSelected(int index) {
        Log.v(TAG, "Left drawer item selected: " + index);

        // Highlight the selected item, un-highlight the old item
        setDrawerItemSelectedBackground(drawerIndex, index);
        drawerIndex = index;
        
        // Close the left drawer
        drawerLayout.closeDrawer(leftDrawer);

        // Clear the action bar subtitle
        getSupportActionBar().setSubtitle(null);

        // Set the action bar title
        getSupportActionBar().setTitle(leftDrawerItems.get(index).getTitle());

        // Reset the right drawer for this new fragment
        setRightDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Replace the content fragment
        EngageFragment fragment;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        // For example index 2 when logged in builds the music player from savedFragmentStates,
        // while index 0 offline builds a plain music player with no saved state.
        if (!offlineMode) {
            switch (index) {
                case DRAWER_ITEM_FRIENDS:
                    fragment = new FriendsFragment();
                    break;
                case DRAWER_ITEM_ACTIVITIES:
                    fragment = new ActivitiesFragment();
                    break;
                case DRAWER_ITEM_MUSIC_PLAYER:
                    Log.d(TAG, savedFragmentStates.toString());
                    fragment = MusicMainFragment.newInstance(savedFragmentStates);
                    break;
                case DRAWER_ITEM_DEVICE_PAIRING:
                    fragment = new DevicePairingFragment();
                    break;
                default:
                    // Indexes outside the drawer arrays throw rather than leave the content empty.
                    throw new IndexOutOfBoundsException("Invalid drawer item index");
            }
        } else {
            switch (index) {
                case DRAWER_ITEM_OFFLINE_MUSIC_PLAYER:
                    fragment = new MusicMainFragment();
                    break;
                case DRAWER_ITEM_OFFLINE_DEVICE_PAIRING:
                    fragment = new DevicePairingFragment();
                    break;
                default:
                    throw new IndexOutOfBoundsException("Invalid drawer item index");
            }
        }

        // Cleanup old content and save fragment states
        if (contentFragment != null) {
            contentFragment.onCleanup();

            // Save opened fragment states
            Bundle bundle = contentFragment.getSavedInstanceState();
            if (bundle != null)
                savedFragmentStates.putAll(bundle);
            Log.d(TAG, savedFragmentStates.toString());
        }

        contentFragment = fragment;
        // The "content" tag is what initDrawerLayout searches for after recreation.
        ft.replace(R.id.activity_main_content, fragment, "content");

        ft.commit();
    }

    /**
     * When the same item is reselected both indexes are equal, so it is first cleared and then
     * set, and ends up selected.
     */
    private void setDrawerItemSelectedBackground(int prevIndex, int nextIndex) {
        // Un-highlight the previous item
        leftDrawerItems.get(prevIndex).setSelected(false);

        // Highlight the new item
        leftDrawerItems.get(nextIndex).setSelected(true);
    }

    /**
     * Applies the lock mode to the right drawer only, leaving the left drawer free.
     */
    public void setRightDrawerLockMode(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode, rightDrawer);
    }
    
    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }
    
    public ListView getRightDrawer() {
        return rightDrawer;
    }

    public Fragment getUiFragment() {
        return contentFragment;
    }

    @Override
    protected String getActionBarTitle() {
        // Not used - set in leftDrawerItemSelected()
        return null;
    }

    @Override
    protected boolean hasOverlayActionBar() {
        return true;
    }

    /**
     * Offline, position 0 is the music player, so returning early keeps friend counts off that
     * item; for example 5 friends with 2 online are formatted into the friends subtitle as 5 and
     * 2.
     */
    private void updateFriendCountUi(int numFriends, int numOnlineFriends) {
        if (offlineMode) return; // friend count not relevant without login
        final LeftDrawerItemView friendsItem = leftDrawerItems.get(DRAWER_ITEM_FRIENDS);

        // A -1 in either count means unknown and clears the subtitle.
        if (numFriends == -1 || numOnlineFriends == -1) {
            // Not sure how many friends the user has
            friendsItem.setSubtitle(null);
        } else {
            friendsItem.setSubtitle(getString(R.string.drawer_friend_desc, numFriends, numOnlineFriends));
        }
    }

    /**
     * The pairing item sits at a different position in each mode, so the index is chosen by
     * offlineMode.
     */
    private void updateHudStateUi(boolean hudConnected) {
        final LeftDrawerItemView connectionDrawerItem = leftDrawerItems.get(
                offlineMode ? DRAWER_ITEM_OFFLINE_DEVICE_PAIRING : DRAWER_ITEM_DEVICE_PAIRING);
        final String subtitle;
        if (hudConnected) {
            subtitle = getString(R.string.drawer_hud_connected);
        } else {
            subtitle = getString(R.string.drawer_hud_disconnected);
        }

        connectionDrawerItem.setSubtitle(subtitle);
    }

    /**
     * Values are stored before the UI update so they are saved with the instance state as well.
     */
    @Override
    public void onActivityStatsReceived(int numActivities, int numLocations) {
        MainActivity.this.numActivities = numActivities;
        MainActivity.this.numLocations = numLocations;
        updateActivitiesStateUi(numActivities, numLocations);
    }

    /**
     * Offline, position 1 is device pairing, so activity stats are not written there.
     */
    private void updateActivitiesStateUi(int numActivities, int numLocations) {
        if (offlineMode) return; // activity count not relevant without login
        LeftDrawerItemView activitiesDrawerItem = leftDrawerItems.get(DRAWER_ITEM_ACTIVITIES);

        if (numActivities == -1 || numLocations == -1) {
            // Not sure how many activities the user has done
            activitiesDrawerItem.setSubtitle(null);
        } else {
            activitiesDrawerItem.setSubtitle(
                    getString(R.string.drawer_activities_desc, numActivities, numLocations));
        }
    }

    /**
     * Fills the header with the user's first and last name and a status line combining the buddy
     * tracking and stealth flags as on or off; with no user info nothing changes.
     */
    private void updateUserStateUi(UserInfo ui) {
        if (ui == null) return;
        ((TextView) leftDrawer.findViewById(R.id.name))
                .setText(String.format("%s %s", ui.getFirstName(), ui.getLastName()));
        String trackingState = getString(
                ui.isBuddyTrackingEnabled() ? R.string.drawer_me_state_on : R.string.drawer_me_state_off);
        String stealthState = getString(
                ui.isBuddyTrackingStealthModeEnabled() ? R.string.drawer_me_state_on : R.string.drawer_me_state_off);
        ((TextView) leftDrawer.findViewById(R.id.status))
                .setText(getString(R.string.drawer_me_status, trackingState, stealthState));
    }

    @Override
    public void onGotUserImage(Bitmap userImage) {
        ((ImageView) leftDrawer.findViewById(R.id.user_picture))
                .setImageBitmap(userImage);
    }

    /**
     * The content fragment gets the first chance; returning false from its onBackPressed lets the
     * default back handling run.
     */
    @Override
    public void onBackPressed() {
        if (contentFragment != null) {
            if (!contentFragment.onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Drawer toggle that also keeps only one drawer open and refreshes the drawer data each time a
     * drawer opens.
     */
    private class MyActionBarDrawerToggle extends ActionBarDrawerToggle {
        public MyActionBarDrawerToggle(
                Activity activity,
                DrawerLayout drawerLayout,
                int drawerImageRes,
                int openDrawerContentDescRes,
                int closeDrawerContentDescRes) {
            super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            Log.d(TAG, "drawer opened: " + drawerView.toString());

            // Stats are refetched on every opening so the activities subtitle stays current.
            if (!offlineMode) {
                // Update drawer stats
                drawerWorker.fetchActivityStats();
            }
            
            // Opening either drawer closes the other one.
            if (drawerView.getId() == R.id.activity_main_right_drawer) {
                drawerLayout.closeDrawer(leftDrawer);
            } else if (drawerView.getId() == R.id.activity_main_left_drawer) {
                drawerLayout.closeDrawer(rightDrawer);
            }
            // Reads the user info again each time, so the header reflects changes made elsewhere
            // such as in settings.
            updateUserStateUi(AuthenticationManager.getUserInfo());
        }
    }
}
