/*
 * Runs the account-creation screen. It inflates a CreateAccountView, receives its submit and terms
 * events, and passes a submit to a retained CreateAccountWorkerFragment, which answers through
 * ICallback. A progress dialog tagged "account_dialog" is shown before each request and dismissed
 * on any outcome. Success sets RESULT_OK and finishes. When started with the facebook extra, the
 * form is prefilled from AuthenticationManager, the email is locked, a submit only sets a
 * password, and back is ignored.
 */
package com.elvotec.engage.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.elvotec.engage.Engage;
import com.elvotec.engage.EngageActionBarActivity;
import com.elvotec.engage.ProgressDialogFragment;
import com.elvotec.engage.R;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.UserInfo;

/**
 * Implements both listener interfaces, so the view and the worker fragment call straight back into
 * this activity.
 */
public class CreateAccountActivity extends EngageActionBarActivity implements CreateAccountWorkerFragment.ICallback, CreateAccountView.ViewListener  {
	
	
	private static final String TAG = CreateAccountActivity.class.getSimpleName();


	/**
	 * Key of a boolean intent extra; true switches the screen into facebook mode.
	 */
	public static final String EXTRA_FACEBOOK_ACCOUNT = "facebook";
	
	/** Nullable if dialog not shown */
	private DialogFragment dialog; 
	
	/**
	 * Read once in onCreate. It chooses which worker call createAccount makes and whether back
	 * closes the screen.
	 */
	private boolean isFacebookAccount = false;
	
	/**
	 * Found by the tag "worker", so after recreation the retained instance is reused rather than
	 * replaced.
	 */
	private CreateAccountWorkerFragment accountWorker;
	private CreateAccountView view;
	

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.title_create_account);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout's root must be a CreateAccountView or this cast throws. The listener is
		// attached before the view is shown, because the view calls it without a null check.
		view = (CreateAccountView)View.inflate(this, R.layout.activity_create_account, null);
		view.attachListener(this);
		setContentView(view);

        FragmentManager fm = getSupportFragmentManager();
        accountWorker = (CreateAccountWorkerFragment)fm.findFragmentByTag("worker");
        // A new worker is made only when none is restored. Without this check a recreated activity
        // would add a second worker, and both would call back.
        if( accountWorker == null ) {
        	accountWorker = new CreateAccountWorkerFragment();
            fm.beginTransaction().add(accountWorker, "worker").commit();
        }
        // A progress dialog restored after recreation is the one that the request's outcome
        // dismisses.
        dialog = (DialogFragment) fm.findFragmentByTag("account_dialog");

        // if an facebook account extra's passed in, then we will treat it as
        // a facebook account creation request
    	isFacebookAccount = getIntent().getBooleanExtra(EXTRA_FACEBOOK_ACCOUNT, false);
    	if (isFacebookAccount) {
    		Log.d(TAG, "registering facebook account");
    		UserInfo ui = AuthenticationManager.getUserInfo();
    		view.firstNameEditText.setText(ui.getFirstName());
    		view.lastNameEditText.setText(ui.getLastName());
    		// The email field is disabled below, so focus moves from last name straight to the
    		// password.
    		view.lastNameEditText.setNextFocusDownId(R.id.password);
    		view.emailEditText.setText(ui.getEmail());
    		view.emailEditText.setEnabled(false);
    	}
	}
 	
    /**
     * Any dialog already under the tag is removed in the same transaction, so at most one is
     * shown. show(ft, tag) commits the transaction and stores the new dialog in the field for
     * later dismissal.
     */
    private void showLoadingDialog() {
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("account_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        dialog = ProgressDialogFragment.newInstance("Please Wait", "Creating account...", false);
        dialog.show(ft, "account_dialog");
    }
    
    /**
     * Clearing the field after dismissing makes a second outcome callback a no-op.
     */
    private void removeLoadingDialog() {
    	if( dialog != null ) {
    		dialog.dismiss();
    		dialog = null;
    	}
    }
    
    @Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * Hides the soft keyboard from the focused view, then shows a long toast centred on screen.
	 */
	private void toast( String message ) 
	{
    	Engage.hideKeyboard(getCurrentFocus());
    	
		Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0,0);
		toast.show();
	}

	/**
	 * The dialog is shown before either request. In facebook mode the worker is asked for a
	 * password change with an empty old password and the typed new one. The names and email are
	 * not sent.
	 */
	private void createAccount() {
		showLoadingDialog();
		if (!isFacebookAccount) {
			accountWorker.createAccount(
				view.firstNameEditText.getText().toString(), 
				view.lastNameEditText.getText().toString(), 
				view.emailEditText.getText().toString(), 
				view.passwdEditText.getText().toString());
		}
		else {
			accountWorker.changePassword("", view.passwdEditText.getText().toString());
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// ICallback
	///////////////////////////////////////////////////////////////////////////
	@Override
	public void onAccountCreated() {
		removeLoadingDialog();
		setResult(Activity.RESULT_OK);
		finish();
	}


	@Override
	public void onPasswordChanged() {
		removeLoadingDialog();
		toast(getResources().getString(R.string.password_changed_success));
		setResult(Activity.RESULT_OK);
		finish();
	}


	/**
	 * On failure the activity stays open, so the user can correct the form and submit again.
	 */
	@Override
	public void onFailure(String message) {
		removeLoadingDialog();
		toast(message);
	}


	@Override
	protected boolean hasOverlayActionBar() {
		return true;
	}


	@Override
	public void onBackPressed() {
		// In facebook mode back does nothing, so the user can leave only through a successful
		// submit.
		if (!isFacebookAccount) {
			super.onBackPressed();
		}
		// otherwise, we ignore the back button
	}


	@Override
	public void onTermsAndConditionsClick() {
		Intent intent = new Intent(this, TermsAndCondsActivity.class);
		startActivity(intent);
	}


	@Override
	public void onFormSubmit() {
		createAccount();
	}

}
