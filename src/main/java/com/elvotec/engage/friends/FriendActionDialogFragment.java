/*
 * Builds a confirmation dialog for one friend whose title, message and buttons depend on the
 * friend's relationship: FRIEND and FRIEND_REQUESTING get an unfriend prompt, FRIEND_REQUEST gets
 * an accept-or-reject prompt. newInstance stores the User as a parcelable argument and sets the
 * FriendWorkerFragment as target, so both are restored with the dialog and the button handlers
 * reach the worker through getTargetFragment. Each handler calls the matching worker method, if
 * any, and then dismisses the dialog.
 */
package com.elvotec.engage.friends;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.elvotec.engage.R;
import com.elvotec.mobilesdk.friends.User;

public class FriendActionDialogFragment extends DialogFragment {

    public static FriendActionDialogFragment newInstance(FriendWorkerFragment workerFragment, final User friend) {
        Bundle args = new Bundle();
        args.putParcelable("friend", friend);

        FriendActionDialogFragment fragment = new FriendActionDialogFragment();
        fragment.setArguments(args);
        // Stored as the target fragment rather than a field so the worker is looked up again after
        // the dialog is recreated; request code 0 is not read back here.
        fragment.setTargetFragment(workerFragment, 0);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Creating the dialog without the "friend" argument is a programming error, so it throws
        // at once.
        if (getArguments() == null || !getArguments().containsKey("friend")) throw new IllegalArgumentException();

        int titleId = 0, messageId, positiveId = 0, negativeId = 0;
        String messageStr = null;
        final User friend = getArguments().getParcelable("friend");
        // FRIEND_REJECTED, FRIEND_REMOVED and NONE have no action to offer, so asking for a dialog
        // for them throws.
        switch (friend.relationship) {
            case FRIEND:
            case FRIEND_REQUESTING:
                titleId = R.string.friend_dialog_unfriend_title;
                messageId = R.string.friend_dialog_unfriend_message;
                positiveId = R.string.friend_dialog_unfriend_yes;
                negativeId = R.string.friend_dialog_unfriend_no;

                // The friend's first name fills the placeholder of the message string.
                messageStr = getString(messageId, friend.firstName);
                break;
            case FRIEND_REQUEST:
                titleId = R.string.friend_dialog_req_respond_title;
                messageId = R.string.friend_dialog_req_respond_message;
                positiveId = R.string.friend_dialog_req_respond_yes;
                negativeId = R.string.friend_dialog_req_respond_no;

                messageStr = getString(messageId, friend.firstName);
                break;
            case FRIEND_REJECTED:
            case FRIEND_REMOVED:
            case NONE:
                throw new IllegalArgumentException("Invalid relationship status: " + friend.relationship);
            default:
                break;
        }

        return new AlertDialog.Builder(getActivity()).setTitle(titleId).setMessage(messageStr).
                setPositiveButton(positiveId, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FriendWorkerFragment worker = (FriendWorkerFragment) getTargetFragment();
                        // The relationship is read again at click time, so it decides the action
                        // even if the User changed after the dialog was built.
                        switch (friend.relationship) {
                            case FRIEND:
                            case FRIEND_REQUESTING:
                                worker.unfriend(friend);
                                break;
                            case FRIEND_REQUEST:
                                worker.acceptFriendship(friend);
                                break;
                            default:
                                throw new IllegalArgumentException("Invalid relationship status: " + friend.relationship);
                        }
                        FriendActionDialogFragment.this.dismiss();
                    }
                }).
                setNegativeButton(negativeId, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FriendWorkerFragment worker = (FriendWorkerFragment) getTargetFragment();
                        switch (friend.relationship) {
                            case FRIEND:
                            case FRIEND_REQUESTING:
                                // Declining an unfriend just closes the dialog; only
                                // FRIEND_REQUEST calls the worker, to reject the request.
                                break;
                            case FRIEND_REQUEST:
                                worker.rejectFriendship(friend);
                                break;
                            default:
                                throw new IllegalArgumentException("Invalid relationship status: " + friend.relationship);
                        }
                        FriendActionDialogFragment.this.dismiss();
                    }
                }).
                create();
    }
}
