/*
 * Robolectric tests that drive MainActivity's device pairing screen through a whole Bluetooth
 * flow: enabling the adapter, discovery, bonding, connecting and disconnecting. setUp makes the
 * HUD at TestHud.MAC unbonded but ready to bond, clears the logged-in user and posts a battery
 * broadcast. Each test then calls open() and steps the flow by sending system broadcasts and
 * running the main looper. The on-screen connection status can change only after that work runs,
 * so awaitStatus polls for it instead of reading it once. tearDown destroys the services TestApp
 * started, so no bound service carries over into the next test.
 */
package com.elvotec.engage.devicepairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotec.engage.MainActivity;
import com.elvotec.engage.Profile;
import com.elvotec.engage.R;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.testing.TestApp;
import com.elvotec.testing.TestHud;
import com.elvotec.testing.TestWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DevicePairingScreenTest {

    private TestHud hud;
    /**
     * The shadowed remote device for TestHud.MAC; the tests move its bond state by hand with
     * bond().
     */
    private BluetoothDevice device;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        hud = new TestHud();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TestHud.MAC);
        // The HUD is not bonded; asked to bond, it bonds.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        // setCreatedBond(true) makes createBond() report success, but the bond state stays
        // BOND_NONE until a test broadcasts a change.
        shadowOf(device).setCreatedBond(true);
        // A null user puts the app in its logged-out state.
        AuthenticationManager.setUserInfo(null);
        // The phone state sent to a newly connected HUD holds the battery level.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() {
        TestApp.destroyServices();
    }

    /** MainActivity (offline) on its Device pairing item. */
    private void open() {
        // The HUD service is the one TestHud made bindable.
        main = TestApp.startMain(true);
        // Child 1 of item_container is the Device pairing drawer item; the subtitle assertions
        // read the same view.
        drawerItem().performClick();
        idle();
    }

    private static void idle() {
        // Runs everything queued on the main looper, so posted UI work and broadcast receivers
        // take effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View drawerItem() {
        return ((ViewGroup) main.findViewById(R.id.item_container)).getChildAt(1);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View button() {
        return main.findViewById(R.id.connect_button);
    }

    private void awaitStatus(String status) throws Exception {
        // Searches the whole window, so the status is found whichever screen layout holds it.
        TestWeb.await(() -> status.equals(text(main.getWindow().getDecorView(), R.id.connection_status)));
    }

    private void bond(BluetoothDevice device, int previous, int state) {
        // The shadow's state is set before broadcasting, so code that calls getBondState() in the
        // receiver sees the same state the intent carries.
        shadowOf(device).setBondState(state);
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        idle();
    }

    /** Discovery finds the HUD, then it is picked from the open discovery dialog. */
    private void findAndPick(String listed) {
        // ACTION_FOUND delivers the HUD to the discovery dialog, which must already be open.
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        // The latest dialog must be the discovery list, with the found HUD as its only entry.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, list.getCount());
        // The entry is the name, a newline and the MAC when the device has a name, for example
        // "HUD\n" + MAC, and the MAC alone when it has none.
        assertEquals(listed, list.getItemAtPosition(0));
        // A null view and id 0 are enough, because the list hands position 0 to its item listener.
        list.performItemClick(null, 0, 0);
        idle();
    }

    @Test
    public void connectEnablesBluetoothDiscoversBondsAndConnectsThenALongPressDisconnects() throws Exception {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // With Bluetooth off, Connect must first ask the system to enable it.
        adapter.setEnabled(false);
        shadowOf(device).setName("HUD");
        open();
        awaitStatus("Not connected");

        button().performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        adapter.setEnabled(true);
        // The enable request is answered with RESULT_OK only after the adapter is on, so the
        // screen goes on to discovery.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();

        findAndPick("HUD\n" + TestHud.MAC);
        awaitStatus("Connecting…");
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress_bar).getVisibility());
        // The button stays disabled while a connection is in progress.
        assertFalse(button().isEnabled());
        // another device's pairing fails meanwhile; the HUD's goes on
        bond(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"), BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        assertEquals("Connecting…", text(main.getWindow().getDecorView(), R.id.connection_status));

        bond(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        awaitStatus("Connected");
        assertEquals(View.VISIBLE, main.findViewById(R.id.status_icon).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
        // A successful connection saves the HUD's MAC.
        assertEquals(TestHud.MAC, Profile.getHudMacAddress());
        TestWeb.await(() -> "HUD connected".equals(text(drawerItem(), R.id.subtitle)));

        button().performLongClick();
        awaitStatus("Not connected");
        TestWeb.await(() -> "HUD not connected".equals(text(drawerItem(), R.id.subtitle)));
        // A long press disconnects but keeps the saved MAC.
        assertEquals(TestHud.MAC, Profile.getHudMacAddress());
    }

    @Test
    public void aFailedPairingOffersTryAgainWhichPairsAndConnectsAnew() throws Exception {
        // With a MAC already saved, Connect skips discovery.
        Profile.saveHudMacAddress(TestHud.MAC);
        open();
        awaitStatus("Not connected");

        // The saved HUD is bonded straight away, without discovery; the bond fails.
        button().performClick();
        idle();
        awaitStatus("Connecting…");
        bond(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        awaitStatus("Not connected");
        // A failed bond clears the saved MAC, so the next attempt starts from discovery.
        assertNull(Profile.getHudMacAddress());
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connection failed", shadowOf(failed).getTitle());

        // Try again starts over from discovery, and this time the HUD pairs.
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The entry is the MAC alone, because this test never gives the device a name.
        findAndPick(TestHud.MAC);
        awaitStatus("Connecting…");
        bond(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        awaitStatus("Connected");
    }
}
