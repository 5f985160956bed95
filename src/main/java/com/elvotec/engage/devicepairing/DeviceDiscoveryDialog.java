package com.elvotec.engage.devicepairing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

import com.elvotec.engage.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices and those that discovery finds; the chosen device's address
 * goes to the parent fragment, which must implement Listener.
 */
public class DeviceDiscoveryDialog extends DialogFragment {

    public interface Listener {
        void onDialogItemSelected(String address);

        void onCleanup();

        Bundle getSavedInstanceState();
    }

    private final List<String> addresses = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    private final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }
        getActivity().registerReceiver(deviceFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        bluetoothAdapter.startDiscovery();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.device_discovery_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Listener) getParentFragment()).onDialogItemSelected(addresses.get(which));
                    }
                })
                .setNegativeButton(R.string.menu_cancel, null)
                .create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        getActivity().unregisterReceiver(deviceFoundReceiver);
    }

    private void addDevice(BluetoothDevice device) {
        if (device != null && !addresses.contains(device.getAddress())) {
            addresses.add(device.getAddress());
            adapter.add(device.getName() == null ? device.getAddress() : device.getName() + "\n" + device.getAddress());
        }
    }
}
