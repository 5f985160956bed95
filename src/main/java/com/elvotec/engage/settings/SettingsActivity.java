/*
 * Shows and edits the signed-in user's settings, held in the shared UserInfo from
 * AuthenticationManager. initViews refills the unit toggle, the tracking checkboxes, the name, the
 * email and the app version on every start, so an email changed on another screen shows when the
 * user returns. Each toggle handler writes to UserInfo and publishes it with no listener; the two
 * tracking handlers also start or stop the friend and location services to match, and save the
 * profile. Unit changes and logout reach the calling activity only as result codes.
 */
package com.elvotec.engage.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.elvotec.engage.EngageActionBarActivity;
import com.elvotec.engage.Profile;
import com.elvotec.engage.R;
import com.elvotec.engage.services.EngageFriendService;
import com.elvotec.engage.services.EngageLocationService;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.UserInfo;

public class SettingsActivity extends EngageActionBarActivity {
    /**
     * Result codes for the activity that started this screen: onLogout finishes with
     * RESULT_LOGOUT, and onToggleUnit sets RESULT_CHANGE_UNITS.
     */
    public static final int RESULT_LOGOUT = 5;
	public static final int RESULT_CHANGE_UNITS = 4;
	
    @Override
    public void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);
        setContentView(R.layout.activity_settings);

    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	EasyTracker.getInstance(this).activityStart(this);
    	
    	// Runs on every start rather than once in onCreate, so values edited in the change-email
    	// screen appear after returning from it.
    	initViews();
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
	protected String getActionBarTitle() {
		return getString(R.string.title_settings);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Override
    protected boolean hasOverlayActionBar() {
        return false;
    }
    
    private void initViews() {
    	UserInfo ui = AuthenticationManager.getUserInfo();
    	
    	ToggleButton tb = (ToggleButton) findViewById(R.id.unit_type_toggle);
    	tb.setChecked(ui.getMeasurementUnit() == UserInfo.UNIT_TYPE.METRIC);
    	
    	CheckBox cb = (CheckBox) findViewById(R.id.friend_tracking_enabled);
    	cb.setChecked(ui.isBuddyTrackingEnabled());
    	
    	cb = (CheckBox) findViewById(R.id.stealth_mode_enabled);
    	// Stealth mode only matters while friend tracking is on, so its checkbox is disabled while
    	// tracking is off, but it keeps its checked state.
    	cb.setEnabled(ui.isBuddyTrackingEnabled());
    	cb.setChecked(ui.isBuddyTrackingStealthModeEnabled());
    	
        ((TextView) findViewById(R.id.name)).setText(
                String.format("%s %s", ui.getFirstName(), ui.getLastName()));
    	((TextView) findViewById(R.id.email)).setText(ui.getEmail());
    	
    	// Display version info.
    	try {
	        String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	        ((TextView) findViewById(R.id.setting_general_version)).setText("Engage v" + version);
	    } catch (PackageManager.NameNotFoundException e) {
	        // If the app's own package is not found, the error is only printed, and the version
	        // view keeps its layout text.
	        e.printStackTrace();
	    }
    }
    
    public void onToggleUnit(View view) {
    	// unit toggle has just been clicked
    	UserInfo ui = AuthenticationManager.getUserInfo();
    	boolean isNowMetric = ((ToggleButton) view).isChecked();
    	ui.setMeasurementUnit(isNowMetric ? UserInfo.UNIT_TYPE.METRIC : UserInfo.UNIT_TYPE.IMPERIAL);
    	// The null listener means the outcome of this publish is not observed here.
    	AuthenticationManager.publishChangedUserInfo(this, null);
    	// setResult only records the code; it is delivered when this screen finishes, and a later
    	// onLogout replaces it with RESULT_LOGOUT.
    	setResult(RESULT_CHANGE_UNITS);
    }
    
    public void onToggleFriendTracking(View v) {
    	UserInfo ui = AuthenticationManager.getUserInfo();
    	ui.setBuddyTrackingEnabled(((CheckBox) v).isChecked());
    	CheckBox enableCb = (CheckBox) findViewById(R.id.stealth_mode_enabled);
    	enableCb.setEnabled(ui.isBuddyTrackingEnabled());
        
        Intent startFriendService = new Intent(this, EngageFriendService.class);
        Intent startLocationService = new Intent(this, EngageLocationService.class);
    	
    	// Resulting states: tracking off stops both services; tracking on starts the friend
    	// service, and starts the location service only when stealth mode is off. With stealth on,
    	// the location service is not started.
    	if (!ui.isBuddyTrackingEnabled()) {
    		// user is disabling friend tracking: stop all friend related services
            stopService(startFriendService);
            stopService(startLocationService);
    	} else {
    		startService(startFriendService);
    		if (!ui.isBuddyTrackingStealthModeEnabled())
    			startService(startLocationService);
    	}

    	AuthenticationManager.publishChangedUserInfo(this, null);
        // Saves locally as well as publishing, so the choice holds even if the publish result is
        // never seen.
        Profile.saveLoginInfo(ui);
    }
    
    public void onToggleStealthMode(View v) {
    	UserInfo ui = AuthenticationManager.getUserInfo();
    	ui.setBuddyTrackingStealthModeEnabled(((CheckBox) v).isChecked());
    	
    	Intent startLocationService = new Intent(this, EngageLocationService.class);
    	// Reachable only while friend tracking is on, because the checkbox is disabled otherwise.
    	// Stealth on stops location sharing; stealth off starts it again.
    	if (ui.isBuddyTrackingStealthModeEnabled()) {
    		stopService(startLocationService);
    	} else {
    		startService(startLocationService);
    	}
    	
    	AuthenticationManager.publishChangedUserInfo(this, null);
        Profile.saveLoginInfo(ui);
    }
    
    public void onChangeEmail(View v) {
    	// Request code 0; changes made there reach this screen through the shared UserInfo, which
    	// onStart rereads.
    	startActivityForResult(new Intent(this, SettingsChangeEmailActivity.class), 0);
    }
    
    public void onChangePassword(View v) {
    	startActivityForResult(new Intent(this, SettingsChangePasswordActivity.class), 0);
    }
    
    public void onLogout(View v) {
        // Only signals the caller through the result code; this screen does not log out itself.
        setResult(RESULT_LOGOUT);
        finish();
    }
}
