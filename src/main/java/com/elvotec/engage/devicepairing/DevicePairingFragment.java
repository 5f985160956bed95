/*
 * Drives the HUD connection screen: it binds to the HUD connectivity service while started,
 * listens for HUD state updates and Bluetooth bond changes, and turns taps on the view and choices
 * in child dialogs into connect or disconnect requests. Every state change goes through
 * updateState, which redraws the view and removes whichever dialog is open. On a drop from
 * CONNECTING to DISCONNECTED it also clears the saved address and offers a retry. connectHUD
 * either asks the user to pick a device, connects a bonded one, or starts bonding and holds the
 * address in mPendingDeviceAddress until the bond receiver takes over. The chosen address is
 * stored through Profile and read back in onCreate.
 */
package com.elvotec.engage.devicepairing;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import com.elvotec.engage.EngageFragment;
import com.elvotec.engage.Profile;
import com.elvotec.engage.R;
import com.elvotec.engage.services.EngageHudConnectivityService;
import com.elvotec.mobilesdk.hudconnectivity.BTUtil;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityService;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityService.DeviceType;
import com.elvotec.mobilesdk.hudconnectivity.HUDStateUpdateListener;
import com.elvotec.mobilesdk.hudconnectivity.HUDStateUpdateListener.HUD_STATE;

/**
 * The dialogs reach this fragment by casting getParentFragment, so they must be added with
 * getChildFragmentManager, as showDialog does.
 */
public class DevicePairingFragment extends EngageFragment
		implements
			DevicePairingView.ViewListener,
			DeviceDiscoveryDialog.Listener,
			ConnectionFailedDialog.Listener {

	/************
	 * Constants
	 ************/
	private final static String TAG = DevicePairingFragment.class
			.getSimpleName();

	/**
	 * Every dialog is added under this one tag, so dismissOpenDialogs can find whichever one is
	 * open.
	 */
	private static final String DEVICE_PAIRING_DIALOG = "device_pairing_dialog";
	/**
	 * Matched in onActivityResult to pick out the result of the enable-Bluetooth request.
	 */
	private static final int REQ_ENABLE_BLUETOOTH = 1;

	/************
	 * Variables
	 ************/
	// UI
	private DevicePairingView view;
	// State
	private String deviceAddress;
	/**
	 * Null until onServiceConnected runs, and set back to null by onServiceDisconnected.
	 */
	private EngageHudConnectivityService hudService;
	private boolean serviceIsBound;
	private HUDStateUpdateListener hudStateListener;
	/**
	 * Starts as null, so the first non-null state always counts as a change and redraws the view.
	 */
	private HUD_STATE currentState;
	/**
	 * Kept only to spot the CONNECTING to DISCONNECTED drop that updateState treats as a timeout.
	 */
	private HUD_STATE previousState;
	// Pairing Flow: may need to make the original connection attempt after
	// pairing completes
	private String mPendingDeviceAddress;

	/*******************
	 * Service Listener
	 *******************/
	private ServiceConnection hudConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder baseBinder) {
			// Unwraps the SDK LocalBinder and casts its service to the app subclass bound in
			// bindServices.
			hudService = (EngageHudConnectivityService) ((HUDConnectivityService.LocalBinder) baseBinder)
					.getService();

			// Update the connection UI to the initial state of the service
			hudStateListener.onHUDStateUpdate(hudService.getConnectionState());
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.w(TAG, "HUD service disconnected");
			hudService = null;
		}
	};

	/**
	 * Registered in onCreate and unregistered in onDestroy, so bond changes are still seen while
	 * the fragment is stopped and unbound.
	 */
	private BroadcastReceiver pairingStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent
					.getAction())) {
				// Both extras default to -1, which matches none of the BOND_ constants, so neither
				// branch below fires on a missing value.
				int prevBondState = intent.getIntExtra(
						BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
				int bondState = intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE, -1);

				Log.d(TAG, "ACTION_BOND_STATE_CHANGED prevState:"
						+ prevBondState + ", state:" + bondState);
				// Only the device whose bond connectHUD started counts; other devices' bonds
				// are not the HUD's.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A null mPendingDeviceAddress also returns here, because no real address equals
				// null.
				if (device == null || !device.getAddress().equals(mPendingDeviceAddress)) {
					return;
				}

				// mPendingDeviceAddress is set only when connectHUD started a bond. The device is
				// now bonded, so the retry goes straight to hudService.connect, once.
				if (bondState == BluetoothDevice.BOND_BONDED
						&& mPendingDeviceAddress != null) {
					setDeviceAddress(mPendingDeviceAddress);
					mPendingDeviceAddress = null;
					connectHUD();
				} else if ((bondState == BluetoothDevice.BOND_NONE)
						&& (prevBondState == BluetoothDevice.BOND_BONDING)) {
					// A bond that falls from BONDING to NONE failed or was refused; if the screen
					// is still CONNECTING from connectHUD, updateState treats this as the timeout
					// and shows the failure dialog.
					updateState(HUD_STATE.DISCONNECTED);
				}
			}
		}
	};

	/**********************
	 * Fragment Life Cycle
	 **********************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create and start listening to HUD state updates
		hudStateListener = new HUDStateUpdateListener() {

			@Override
			public void onHUDStateUpdate(HUD_STATE hudState) {
				updateState(hudState);
			}
		};

		hudStateListener.startListening(getActivity());

		// May be null when nothing has been saved; connectHUD then opens device discovery instead
		// of connecting.
		deviceAddress = Profile.getHudMacAddress();

		// Register for system Bluetooth events
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		getActivity().registerReceiver(pairingStateReceiver, filter);
	}

	@Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater,
			android.view.ViewGroup container, Bundle savedInstanceState) {

		// With attachToRoot false, inflate returns the layout's root, which must be a
		// DevicePairingView for this cast.
		view = (DevicePairingView) inflater.inflate(
				R.layout.view_device_pairing, container, false);
		view.attachListener(this);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		bindServices();
	}

	@Override
	public void onStop() {
		super.onStop();

		unbindServices();
	}

	private void bindServices() {
		// Set before binding, so unbindServices releases the binding even before
		// onServiceConnected.
		serviceIsBound = true;
		getActivity().bindService(
				new Intent(getActivity(), EngageHudConnectivityService.class),
				hudConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindServices() {
		if (serviceIsBound) {
			// The guard keeps a second call, such as onCleanup followed by onStop, from unbinding
			// again, which the platform rejects.
			getActivity().unbindService(hudConnection);
			serviceIsBound = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		hudStateListener.stopListening(getActivity());
		getActivity().unregisterReceiver(pairingStateReceiver);
	}

	/******************
	 * UI/State Changes
	 ******************/

	private void updateState(HUD_STATE state) {
		// Repeated states are ignored, so duplicate updates neither dismiss a dialog nor raise the
		// timeout again.
		if (state != currentState) {
			previousState = currentState;
			currentState = state;
			updateUi();

			// Dismiss any open dialogs when the connection state changes
			dismissOpenDialogs();

			// Handle connection timeout dialog here
			if (currentState == HUD_STATE.DISCONNECTED
					&& previousState == HUD_STATE.CONNECTING) {
				// Example: CONNECTING then DISCONNECTED leaves previousState CONNECTING and shows
				// the failure dialog, while CONNECTED then DISCONNECTED does not.
				handleTimeout();
			}
		}
	}

	private void updateUi() {
		view.updateUi(currentState);
	}

	private void dismissOpenDialogs() {
		DialogFragment dialog = (DialogFragment) getChildFragmentManager()
				.findFragmentByTag(DEVICE_PAIRING_DIALOG);
		if (dialog != null) {
			// commitAllowingStateLoss lets this run from broadcasts and service callbacks after
			// onSaveInstanceState without throwing, at the cost that the removal may be lost on
			// restore.
			getChildFragmentManager().beginTransaction().remove(dialog)
					.commitAllowingStateLoss();
		}
	}

	private void handleTimeout() {
		// Both addresses are cleared, so Try again in the failure dialog reaches connectHUD with
		// no address and opens device discovery.
		mPendingDeviceAddress = null;
		setDeviceAddress(null);

		showConnectionFailedDialog();
	}

	/*************
	 * Action - HUD
	 *************/

	private void setDeviceAddress(String address) {
		deviceAddress = address;

		// The same value, null included, is passed to Profile, which onCreate reads back.
		Profile.saveHudMacAddress(deviceAddress);
	}

	private void connectHUD() {
		if (deviceAddress == null) {
			showDeviceDiscoveryDialog();
		} else {
			// Connect to the device
			try {
				BluetoothDevice bluetoothDevice = BluetoothAdapter
						.getDefaultAdapter().getRemoteDevice(deviceAddress);

				final int bondState = bluetoothDevice.getBondState();

				if (bondState == BluetoothDevice.BOND_BONDED) { // Bonded
					hudService.connect(DeviceType.ANDROID, deviceAddress, 1);
				} else {
					// Create pairing, then after the BroadcastReceiver
					// indicates that pairing has been completed, connect then.
					if (BTUtil.createBond(bluetoothDevice)) {
						// Immediately transition to connecting
						updateState(HUD_STATE.CONNECTING);
						// Prevent reconnect attempts from occurring before
						// pairing completes
						setDeviceAddress(null);
						// The address comes from the device object because deviceAddress was just
						// cleared; the bond receiver matches incoming bond changes against it.
						mPendingDeviceAddress = bluetoothDevice.getAddress();
					} else {
						// Can't pair, connect directly.
						hudService.connect(DeviceType.ANDROID, deviceAddress, 1);
					}

				}
			} catch (IllegalArgumentException e) {
				// getRemoteDevice throws this for a malformed address; only the field is cleared,
				// and the value stored in Profile and the UI state are left as they were.
				Log.e(TAG, e.getMessage());
				// Not a valid bluetooth address
				deviceAddress = null;
			}
		}
	}

	private void disconnectHUD() {
		hudService.requestToDisconnect();
	}

	/*********
	 * Dialogs
	 *********/
	private void showConnectionFailedDialog() {
		showDialog(new ConnectionFailedDialog());
	}

	private void showDeviceDiscoveryDialog() {
		showDialog(new DeviceDiscoveryDialog());
	}

	private void showDialog(DialogFragment dialog) {
		// Removing the old dialog first leaves only one dialog under the shared tag.
		dismissOpenDialogs();
		getChildFragmentManager().beginTransaction()
				.add(dialog, DEVICE_PAIRING_DIALOG).commitAllowingStateLoss();
	}

	/*************************
	 * Interface - System
	 *************************/

	private void enableBluetooth() {
		Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBluetooth, REQ_ENABLE_BLUETOOTH);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_ENABLE_BLUETOOTH:
			if (resultCode == Activity.RESULT_OK) {
				// Only RESULT_OK retries; a refused request leaves the screen unchanged.
				connectHUD();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/*************************
	 * Interface - DevicePairingView.ViewListener
	 *************************/

	@Override
	public void onConnectButtonClick() {
		// Taps are ignored unless disconnected; the view also disables the button while
		// CONNECTING.
		if (currentState == HUD_STATE.DISCONNECTED) {

			final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			// getDefaultAdapter returns null on hardware without Bluetooth.
			if (bluetoothAdapter == null) {
				Toast.makeText(getActivity(),
						R.string.error_bluetooth_not_supported,
						Toast.LENGTH_LONG).show();
			} else if (!bluetoothAdapter.isEnabled()) {
				enableBluetooth();
			} else {
				// Try to connect to the HUD
				connectHUD();
			}
		}
	}

	@Override
	public void onConnectButtonLongClick() {
		// Long press is the only path to disconnect, and it acts only when connected.
		if (currentState == HUD_STATE.CONNECTED) {
			disconnectHUD();
		}
	}

	/*************************
	 * Interface -
	 * DeviceDiscoveryDialog.Listener/ConnectionFailedDialog.Listener
	 *************************/

	@Override
	public void onConnectionFailedTryAgainSelected() {
		connectHUD();
	}

	@Override
	public void onDialogItemSelected(String address) {
		// The discovery dialog is removed before the chosen address is saved and tried.
		dismissOpenDialogs();
		setDeviceAddress(address);
		connectHUD();
	}

	@Override
	public void onCleanup() {
		unbindServices();
	}

	@Override
	public Bundle getSavedInstanceState() {
		return null;
	}
}
