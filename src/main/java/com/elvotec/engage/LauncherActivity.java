package com.elvotec.engage;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.elvotec.engage.login.LoginActivity;
import com.elvotec.engage.login.WelcomeActivity;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.EngageWebClient;
import com.elvotec.mobilesdk.engageweb.UserInfo;

import java.net.MalformedURLException;

/**
 * Engage entry point - decides whether to offer login, offer welcome, or go to main activity.
 */
@SuppressLint("NewApi")
public class LauncherActivity extends FragmentActivity {
    private static final String TAG = LauncherActivity.class.getSimpleName();

	private static final int WELCOME_REQUEST = 1;
	private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        try {
			// A malformed URL is rethrown unchecked, so startup stops here instead of continuing
			// without a server URL.
			EngageWebClient.setApiServerUrl(EngageWebClient.API_SERVER.LIVE.getUrl());
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
    
        // Navigation waits while the recovery dialog is up, and stops when the device is not
        // supported.
        if (checkPlayServices()) {
            goToNextActivity();
        }
	}

    // Check device for Play Services APK. If not available, show a recovery dialog
    // or, if the error can't be recovered, tell the user and finish.
    private boolean checkPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
           		showPlayServicesRecoveryDialog(status); 
            } else {                                
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show()       ;
                finish();
            }
            // False both when a recovery dialog is shown and when the activity is finishing.
            return false;
        } else {
            return true;
        }        
    }
    
    void showPlayServicesRecoveryDialog(int status) {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status,
        		this, REQUEST_CODE_RECOVER_PLAY_SERVICES);
        dialog.show();
    }
    
	/**
	 * Decide what next step will be - go to welcome screen, login, or main activity.
	 */
	private void goToNextActivity() {
        UserInfo ui = Profile.getUserInfo();
        boolean onLine = false;
        Intent intent = null;

        if (!Profile.getWelcomeCompleted()) {
			intent = new Intent(this, WelcomeActivity.class);
		}
		else if (ui != null && ui.getAccessTokenExpires() > System.currentTimeMillis() / 1000 - 3600) {
			// Reaching here means the saved token's expiry, in seconds, is later than one hour
			// ago, so a token expired by up to 3600 s still counts. With now at 10000 s, an expiry
			// of 6500 passes and 6300 does not.
			AuthenticationManager.setUserInfo(ui);
			Log.i(TAG, "Saved login - going to main activity");
			onLine = true;
            intent = new Intent(this, MainActivity.class);
            // onLine was just set to true, so offline_mode is always false on this path.
            intent.putExtra("offline_mode", !onLine);
		}
		else {
			Log.i(TAG, "No login - going to login activity");
            intent = new Intent(this, LoginActivity.class);
		}

        // If the new activiy popup hasn't been dismissed yet, show that
        if (!Profile.getNewEngagePopupDismissed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The last intent ends up on top, so the popup shows over the chosen screen and Back
            // returns to it. Below Jelly Bean the popup is skipped.
            Intent[] intentArray = {intent, new Intent(this, NewEngagePopupActivity.class)};
            startActivities( intentArray);
        }
        else {
            startActivity(intent);
        }
        // Finishing keeps the launcher off the back stack.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case WELCOME_REQUEST:
                break;
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                // Cancelling the recovery dialog ends the app; a recovery goes on to the next screen.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    goToNextActivity();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
