package com.elvotec.engage.devicepairing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.elvotec.engage.R;

/**
 * Dialog shown after a connection attempt fails. It must be added by a fragment that implements
 * Listener, because the button reports to the parent fragment.
 */
public class ConnectionFailedDialog extends DialogFragment {

	public interface Listener {

		void onConnectionFailedTryAgainSelected();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Build the dialog and set up the button click handlers
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.connection_failed_title)
				.setMessage(R.string.connection_failed_message)
				.setPositiveButton(R.string.menu_try_again,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Send the positive button event back to the
								// parent fragment
								Listener parentFragment = (Listener) getParentFragment();
								parentFragment
										.onConnectionFailedTryAgainSelected();
							}
						})
				.setNegativeButton(R.string.menu_cancel, null);
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
