/*
 * Collects a new email and the current password, checks them locally, then hands the change to the
 * retained worker fragment while a progress dialog shows. The worker is found by the "worker" tag
 * or created once, so a recreated activity reuses the same worker and its pending request. The
 * worker answers through onEmailChanged, which closes the dialog and this screen, or through
 * onError, which closes the dialog and shows the message. The dialog is also looked up by tag, so
 * showing and dismissing it does not rely on a field that recreation would lose.
 */
package com.elvotec.engage.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.elvotec.engage.Constants;
import com.elvotec.engage.EngageActionBarActivity;
import com.elvotec.engage.ProgressDialogFragment;
import com.elvotec.engage.R;

public class SettingsChangeEmailActivity extends EngageActionBarActivity
		implements ChangeEmailPasswordWorkerFragment.ICallback {
	private EditText emailEditText;
	private EditText passwordEditText;
	private ChangeEmailPasswordWorkerFragment workerFragment;

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.title_change_email);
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

	@Override
	public void onCreate(Bundle onSavedInstanceState) {
		super.onCreate(onSavedInstanceState);
		setContentView(R.layout.activity_settings_email);

		initViews();

		// Looked up before creating, so a recreated activity does not add a second worker. The
		// retained worker reattaches, and its onAttach points the callback at this new instance.
		workerFragment = (ChangeEmailPasswordWorkerFragment) getSupportFragmentManager()
				.findFragmentByTag("worker");

		if (workerFragment == null) {
			workerFragment = new ChangeEmailPasswordWorkerFragment();
			getSupportFragmentManager()
					.beginTransaction()
					.add(workerFragment, "worker")
					.commit();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	private void initViews() {
		emailEditText = (EditText) findViewById(R.id.change_email_emailBox);

		passwordEditText = (EditText) findViewById(R.id.change_email_passwordBox);
		// Pressing the keyboard's Go action in the password field submits the form like the button
		// does. Any other action returns false and gets default handling.
		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					// Passes null because onChangeEmail does not use its view argument.
					onChangeEmail(null);
					return true;
				}
				return false;
			}
		});
	}

	// Called when the `Change Email` button is clicked.
	public void onChangeEmail(View v) {
		String email = emailEditText.getEditableText().toString();
		String password = passwordEditText.getEditableText().toString();

		if (validateInput(email, password)) {
			EasyTracker.getInstance(this).send(MapBuilder.createEvent(
                    Constants.GA_EVENT_CATEGORY.USER_PROFILE.toString(),
	                "Change Email",
	                null,
	                null).build());

			// Shown before the request starts; onEmailChanged or onError dismisses it.
			showProgressDialog();
			// The worker first logs in with the stored email and this password, and switches to
			// the new email only if that login succeeds.
			workerFragment.changeEmail(email, password);
		}

	}

	private void showProgressDialog()
	{
		// Looked up by tag, so a dialog already on screen, including one restored after rotation,
		// is reused instead of being stacked.
		DialogFragment newFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("progress_dialog");
		if(newFragment == null)
		{
			newFragment = ProgressDialogFragment.newInstance(
				getString(R.string.settings_change_email_dialog_title),
				getString(R.string.settings_change_email_dialog_message), false);
			newFragment.show(getSupportFragmentManager(), "progress_dialog");
		}

	}

	private void dismissProgressDialog()
	{
		DialogFragment progressDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("progress_dialog");
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	private boolean validateInput(String email, String password) {
		boolean valid = false;
		Animation errorAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.input_shake);

        // Checks run in order and stop at the first failure, which alone is toasted and shaken.
        // Example: an empty email with an empty password fails the email check, so only the email
        // field shakes.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            toast(getString(R.string.settings_invalid_email));
			emailEditText.startAnimation(errorAnimation);

        } else if (password.isEmpty()) {
            toast(getString(R.string.settings_missing_password));
			passwordEditText.startAnimation(errorAnimation);

        } else {
            valid = true;
        }

		return valid;
	}

	private void toast(String text) {
		Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
	}

	@Override
	public void onEmailChanged() {
		dismissProgressDialog();
		toast(getString(R.string.settings_email_changed));
		finish();

	}

	/**
	 * This screen only starts email changes, so a password result has nothing to update here.
	 */
	@Override
	public void onPasswordChanged() {

	}

	@Override
	public void onError(String message) {
		dismissProgressDialog();
		// The screen stays open with both inputs kept, so the user can correct them and try again.
		toast(message);

	}

}
