/*
 * Collects the current password and a new password typed twice, validates them locally, and passes
 * a valid pair to the retained worker fragment while a progress dialog shows. The worker is found
 * by the "worker" tag or created once, so after a rotation the recreated activity reuses the same
 * worker and its pending request. Success arrives in onPasswordChanged, which dismisses the
 * dialog, confirms the change and finishes. Failure arrives in onError, which dismisses the dialog
 * and shows the message while the form stays open for another try.
 */
package com.elvotec.engage.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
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

public class SettingsChangePasswordActivity extends EngageActionBarActivity
        implements ChangeEmailPasswordWorkerFragment.ICallback {
    private EditText currentPasswordEditText;
    private EditText newPasswordEditText;
    private EditText newPasswordConfirmEditText;
    private ChangeEmailPasswordWorkerFragment workerFragment;

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.title_change_password);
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
    protected boolean hasOverlayActionBar() { return false; }

    @Override
    public void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);
        setContentView(R.layout.activity_settings_password);

        initViews();

        // Looked up before creating, so rotation does not add a second worker. The retained one
        // reattaches and its onAttach redirects the callback to this instance.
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
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    private void initViews() {
        currentPasswordEditText = (EditText) findViewById(R.id.current_password);
        newPasswordEditText = (EditText) findViewById(R.id.new_password);
        newPasswordConfirmEditText = (EditText) findViewById(R.id.new_password_confirm);
        // Go on the confirmation field, the last input, submits like the button. Other actions
        // return false so the default handling still runs.
        newPasswordConfirmEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onChangePassword(null);
                    return true;
                }
                return false;
            }
        });
    }

    // Called when the `Change Password` button is clicked.
    public void onChangePassword(View v) {
        String currentPassword = currentPasswordEditText.getEditableText().toString();
        String newPassword = newPasswordEditText.getEditableText().toString();
        String newPasswordConfirm = newPasswordConfirmEditText.getEditableText().toString();

        if (validateInput(currentPassword, newPassword, newPasswordConfirm)) {
            EasyTracker.getInstance(this).send(MapBuilder.createEvent(
                    Constants.GA_EVENT_CATEGORY.USER_PROFILE.toString(),
                    "Change Password",
                    null,
                    null).build());

            // Shown before the request so the user sees progress at once; each callback dismisses
            // it.
            showProgressDialog();
            // Only the current and new passwords are sent; the confirmation is checked here and
            // nowhere else.
            workerFragment.changePassword(currentPassword, newPassword);

        }
    }

    private void showProgressDialog()
    {
        // Looked up by tag, so a dialog kept over a rotation is reused rather than shown twice.
        DialogFragment newFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("progress_dialog");
        if(newFragment == null)
        {
            newFragment = ProgressDialogFragment.newInstance(
                    getString(R.string.settings_change_password_dialog_title),
                    getString(R.string.settings_change_password_dialog_message), false);
            newFragment.show(getSupportFragmentManager(), "progress_dialog");
        }
    }

    private void dismissProgressDialog()
    {
        // Found by tag rather than a field, so a dialog created before a rotation can still be
        // dismissed by the new activity.
        DialogFragment progressDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("progress_dialog");
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Checks run in a fixed order and stop at the first failure; that failure's message is toasted
     * once at the end, and its field or fields shake. Example: current "abc", new and confirm both
     * "12345" pass the two empty checks, then fail the length check because 5 < 6, so only the
     * new-password field shakes.
     */
    private boolean validateInput(String currentPassword, String newPassword, String newPasswordConfirm) {
        boolean valid = false;
        // Stays empty only when every check passes, and in that case no toast is shown.
        String text = "";
        Animation errorAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.input_shake);

        if (TextUtils.isEmpty(currentPassword)) {
            text = getString(R.string.settings_current_password_empty);
            currentPasswordEditText.startAnimation(errorAnimation);

        } else if (TextUtils.isEmpty(newPassword)) {
            text = getString(R.string.settings_new_password_empty);
            newPasswordEditText.startAnimation(errorAnimation);

        } else if (newPassword.length() < 6) {
            text = getString(R.string.settings_new_password_too_short);
            newPasswordEditText.startAnimation(errorAnimation);

        } else if (!newPassword.equals(newPasswordConfirm)) {
            text = getString(R.string.settings_password_dont_match);

            newPasswordEditText.getEditableText().clear();
            newPasswordConfirmEditText.getEditableText().clear();
            newPasswordEditText.startAnimation(errorAnimation);
            newPasswordConfirmEditText.startAnimation(errorAnimation);

        } else {
            valid = true;
        }

        if (!valid)
            toast(text);

        return  valid;
    }

    private void toast(String text) {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * This screen only starts password changes, so an email result needs no handling.
     */
    @Override
    public void onEmailChanged() {
    }

    @Override
    public void onPasswordChanged() {
        dismissProgressDialog();
        toast(getString(R.string.settings_password_changed));
        // Finishing returns to the settings screen, which rereads the user info in onStart.
        finish();
    }

    @Override
    public void onError(String message) {
        dismissProgressDialog();
        toast(message);
    }

}
