/*
 * Runs the login screen: email and password login, Facebook login through the Facebook button,
 * account creation, and an offline mode. The actual login work is done by a retained worker
 * fragment stored under the tag "worker". This activity implements the worker's callback to show a
 * progress dialog, report failures or move on. Facebook session lifecycle events are forwarded
 * through a UiLifecycleHelper built around the worker's session callback. Every successful path,
 * including results from the account creation screens, ends in postLogin, which opens MainActivity
 * with an offline flag and finishes this activity.
 */
package com.elvotec.engage.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.elvotec.engage.AlertDialogFragment;
import com.elvotec.engage.Constants;
import com.elvotec.engage.MainActivity;
import com.elvotec.engage.Profile;
import com.elvotec.engage.ProgressDialogFragment;
import com.elvotec.engage.R;
import com.elvotec.mobilesdk.engageweb.EngageWebClient;
import com.elvotec.mobilesdk.engageweb.UserInfo;

import java.net.MalformedURLException;

public class LoginActivity extends FragmentActivity implements View.OnClickListener, LoginWorkerFragment.ICallback {
	private static final String TAG = LoginActivity.class.getSimpleName();
	
	/**
	 * Request codes let onActivityResult tell the two account creation flows apart. Any other code
	 * is passed to the superclass and to the Facebook helper.
	 */
	private static final int REQ_NEW_ACCOUNT = 1;
	private static final int REQ_NEW_FB_ACCOUNT = 2;
	
	// Fields
	private LoginWorkerFragment loginWorker;
	private EditText emailBox;
	private EditText passwordBox;
	/**
	 * The progress dialog currently shown, or null when none is shown. removeLoadingDialog
	 * dismisses it and clears this field.
	 */
	private ProgressDialogFragment loginDialog;
	private UiLifecycleHelper uiHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_login);
	
	    FragmentManager fm = getSupportFragmentManager();
	    // Looking the worker up by tag means that after recreation the retained instance, with any
	    // login in progress, is reused rather than a second worker being added.
	    loginWorker = (LoginWorkerFragment) fm.findFragmentByTag("worker");
	    if (loginWorker == null) {
	    	loginWorker = new LoginWorkerFragment();
	    	fm.beginTransaction().add(loginWorker, "worker").commit();
	    }
	    // A progress dialog restored after recreation is the one that the login's outcome dismisses.
	    loginDialog = (ProgressDialogFragment) fm.findFragmentByTag("login_dialog");
	    // This must run before the UiLifecycleHelper is built, because getFacebookSessionCallback
	    // returns the callback created here. It also points the worker's callback at this activity
	    // instance again after recreation.
	    loginWorker.initFacebookLoginCallback(this);
	    uiHelper = new UiLifecycleHelper(this, loginWorker.getFacebookSessionCallback());
	    // The helper receives savedInstanceState so it can restore the session state it wrote in
	    // onSaveInstanceState.
	    uiHelper.onCreate(savedInstanceState);
	    
	    // Init component references
	    emailBox = (EditText) findViewById(R.id.username);
	    passwordBox = (EditText) findViewById(R.id.password);
	    
	    // Setup
	    setupListeners();
	}
	
	@Override
    public void onStart() {
        super.onStart();
        // Analytics tracking starts here and is paired with activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }
	
	 	@Override
 	protected void onResume() {
 		super.onResume();
 		uiHelper.onResume();
 	}
 	
 	@Override
 	protected void onPause() {
 		super.onPause();
 		uiHelper.onPause();
 	}
	
	 	@Override
	    protected void onStop() {
	        super.onStop();
	        EasyTracker.getInstance(this).activityStop(this);
	        uiHelper.onStop();
	    }
	 	
	 	@Override
	 	protected void onDestroy() {
	 		super.onDestroy();
	 		uiHelper.onDestroy();
	 	}
	 	
	 	@Override
	 	protected void onSaveInstanceState(Bundle outState) {
	 	    super.onSaveInstanceState(outState);
	 	    uiHelper.onSaveInstanceState(outState);
	 	}
	
	// Implementation of LoginWorkerFragment.ICallback
	@Override
	public LoginButton getFacebookButton() {
		// The worker passes this button to the social service's Facebook manager once that service
		// is fully connected.
		return (LoginButton) findViewById(R.id.facebook_button);
	}
	
	@Override
	public void onLoggingIn() {
		showLoadingDialog();
	}
	
	@Override
	public void onLoginComplete(UserInfo userInfo) {
		// Any successful login goes to the main screen in online mode.
		postLogin(false);
	}
	
	@Override
	public void onEngagePasswordRequired(UserInfo userInfo) {
		// Redirect to account creation activity
		Intent i = new Intent(this, CreateAccountActivity.class);
		// The "facebook" extra marks this as the Facebook path. onActivityResult then proceeds to
		// the main screen for REQ_NEW_FB_ACCOUNT whatever result the screen returns.
		i.putExtra("facebook", true);
		startActivityForResult(i, REQ_NEW_FB_ACCOUNT);
	}
	
	@Override
	public void onLoginFailure(String message) {
		// Close loading dialog
		removeLoadingDialog();
		
		// Show error dialog to user
		AlertDialogFragment.newInstance("Login Failed", message, "OK")
			.show(getSupportFragmentManager(), "login_failed_dialog");
	}
	
	private void showLoadingDialog() {
		// Create transaction for adding loading dialog
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// An existing dialog with the same tag is removed in the same transaction. Repeated
		// onLoggingIn calls, such as an Engage login followed by a Facebook login, therefore leave
		// only one dialog showing.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("login_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		// The transaction is recorded on the back stack, so popping that entry removes the dialog
		// again.
		ft.addToBackStack(null);
		
		// Create and show dialog
		loginDialog = ProgressDialogFragment.newInstance(null, "Logging in...", false);
		loginDialog.show(ft, "login_dialog");
	}
	
	private void removeLoadingDialog() {
		// The null check makes this a no-op when no dialog is showing, for example in offline mode
		// or when a failure arrives after the dialog was already removed.
		if (loginDialog != null) {
			loginDialog.dismiss();
			loginDialog = null;
		}
	}
	
	private void manualLogin() {
		// Read values
		String email = emailBox.getText().toString();
		String password = passwordBox.getText().toString();
		
		// Check for null or empty
		if (email == null || password == null || email.length() <= 0 || password.length() <= 0) {
			// Shake elements
	        Animation shake = AnimationUtils.loadAnimation(getBaseContext(), R.anim.input_shake);
	        findViewById(R.id.username).startAnimation(shake);
	        findViewById(R.id.password).startAnimation(shake);
		} else {
			// Pass to worker fragment
			loginWorker.login(email, password);
		}
	}
	
	@Override
	public void onClick(View v) {
	    // Only the create_account and login_offline views are registered with this listener in
	    // setupListeners.
	    switch (v.getId()) {
	    case R.id.create_account:
	    {
	    	// Log event to Google Analytics
    		EasyTracker.getInstance(this).send(MapBuilder
        		    .createEvent(Constants.GA_EVENT_CATEGORY.LOGIN.toString(), 
        		    			 "Create Account",
        		              	 null, 
        		              	 null)
        		    .build());
    		
    		// Start create account activity for result
    		startActivityForResult(new Intent(this, CreateAccountActivity.class), REQ_NEW_ACCOUNT);
	    	break;
	    }
	    case R.id.login_offline:
	    {
	    	// Log event to Google Analytics
    		EasyTracker.getInstance(this).send(MapBuilder
        		    .createEvent(Constants.GA_EVENT_CATEGORY.LOGIN.toString(), 
        		    			 "Offline Mode",
        		              	 null, 
        		              	 null)
        		    .build());
    		
	    	// Offline mode skips the worker and authentication entirely and goes straight to the
	    	// main screen.
	    	postLogin(true);
	    	break;
	    }
	    }
	}
	
	private void setupListeners() {
		// General click listener
		findViewById(R.id.create_account).setOnClickListener(this);
		findViewById(R.id.login_offline).setOnClickListener(this);
		
		// Set up manual login click
		passwordBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Go IME action starts a login. Returning true consumes every editor
				// action, including ones that are ignored.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					// Login manually using provided user/pass
					manualLogin();
				}
				return true;
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_NEW_ACCOUNT:
		{
			// Account creation counts as a login only when the screen returned RESULT_OK. A cancel
			// leaves the user on this screen.
			if (resultCode == RESULT_OK) {
				postLogin(false);
			}
			break;
		}
		case REQ_NEW_FB_ACCOUNT:
		{
			// Ignore result code
			postLogin(false);
			break;
		}
		default:
        	// Requests not started by this activity, such as the Facebook login flow, go to the
        	// helper so the Facebook session can finish.
        	super.onActivityResult(requestCode, resultCode, data);
        	uiHelper.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	private void postLogin(boolean offlineMode) {
		// Close loading dialog
		removeLoadingDialog();
		
		// Start next activity
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("offline_mode", offlineMode);
		startActivity(i);
		
		// Finish
		finish();
	}
	
	/**
	 * Shows the current API server URL in a text view and makes it open a chooser. The chooser
	 * lists the predefined server URLs plus a final "Other" entry, which opens a field for a
	 * manual URL. The chosen URL is applied to EngageWebClient, saved to Profile and shown in the
	 * text view.
	 */
	private void showApiServerSelection() {
		final TextView serverText = (TextView) findViewById(R.id.login_serverText);
		serverText.setText(EngageWebClient.getApiServerUrl());
		serverText.setVisibility(View.VISIBLE);
		
		// The array is one longer than the server enum so the last slot can hold "Other". For
		// example, with 3 servers, indices 0 to 2 hold URLs and index 3 holds "Other".
		final String[] apiServerUrls = new String[EngageWebClient.API_SERVER.values().length+1];
		for (int i=0; i<EngageWebClient.API_SERVER.values().length; i++) {
			apiServerUrls[i] = EngageWebClient.API_SERVER.values()[i].getUrl();
		}
		apiServerUrls[apiServerUrls.length-1] = "Other";
		serverText.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        new AlertDialog.Builder(LoginActivity.this)
	            .setTitle("API Server")
	            .setItems(apiServerUrls, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	final String url = apiServerUrls[which];
	                	// The label is matched case-insensitively, so only the appended "Other"
	                	// entry takes the manual path.
	                	if (url.equalsIgnoreCase("other")) {
	                		final EditText input = new EditText(LoginActivity.this);
	                		input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
	                		input.setText(".api.example");
	                		input.requestFocus();
	                		// The cursor is placed at position 0, in front of the prefilled text,
	                		// so typed input goes before it.
	                		input.setSelection(0);
	                		Dialog manualUrlDialog = new AlertDialog.Builder(LoginActivity.this)
            		            .setTitle("Manual URL")
            		            .setView(input)
            		            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            		                public void onClick(DialogInterface dialog, int which) {
            		                    try {
            		                    	final String url = input.getText().toString();
            		                    	// Empty text is treated like an unparseable URL, so it
            		                    	// ends in the same "Invalid URL" toast.
            		                    	if (url.isEmpty()) {
            		                    		throw new MalformedURLException();
            		                    	}
            		                    	// The client is updated first. If it throws
            		                    	// MalformedURLException, neither the saved profile
            		                    	// value nor the label changes.
            		                    	EngageWebClient.setApiServerUrl(url);
            		                    	Profile.saveApiServerUrl(url);
            		                    	serverText.setText(url);
            		                    } catch (MalformedURLException e1) {
            		                        // If it fails to parse as a URL, display a message to the user.
            		                        Toast.makeText(LoginActivity.this, "Invalid URL", Toast.LENGTH_SHORT).show();
            		                    }
            		                }
            		            }).create();
	                		manualUrlDialog.show();
	                        // Keeps the soft keyboard visible so the URL can be typed as soon as
	                        // the dialog opens.
	                        manualUrlDialog.getWindow().setSoftInputMode(
	                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	                	} else {
		                	try {
		                    	// Same order as the manual path: client first, then the profile
		                    	// and the label, so a failure changes nothing.
		                    	EngageWebClient.setApiServerUrl(url);
		                    	Profile.saveApiServerUrl(url);
		                    	serverText.setText(url);
		                	} catch (MalformedURLException e1) {
		                		// This shouldn't happen, since the items is a predefined URL. Just make it a runtime exception...
		                		throw new RuntimeException(e1);
		                	}
	                	}
	                }
	            }).create().show();
		    }
		});
	}
}
