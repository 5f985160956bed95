package com.elvotec.engage.friends;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.elvotec.engage.R;

/**
 * Tells that a friend request, answer or unfriending could not be made.
 */
public class FriendUpdateErrorDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.friend_update_error_title)
                .setMessage(R.string.friend_update_error_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
