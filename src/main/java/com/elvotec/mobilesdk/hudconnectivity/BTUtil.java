/*
 * Starts Bluetooth pairing with a device by looking up BluetoothDevice's createBond method by name
 * through reflection and invoking it on the given device.
 */
package com.elvotec.mobilesdk.hudconnectivity;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BTUtil {
    private static final String TAG = BTUtil.class.getName();

    /**
     * Returns what createBond returned, or false when the lookup or the call throws one of the
     * caught exceptions, which are only logged; the result is logged at debug level either way.
     */
    public static boolean createBond(BluetoothDevice device) {
        Boolean returnValue = false;
        try {
            Class<?> bluetoothDeviceClass = Class.forName("android.bluetooth.BluetoothDevice");          
            Method createBond = bluetoothDeviceClass.getMethod("createBond");
            returnValue = (Boolean) createBond.invoke(device);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, ""+e.getLocalizedMessage());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, ""+e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, ""+e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, ""+e.getLocalizedMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG, ""+e.getLocalizedMessage());
        }
        Log.d(TAG, "createBond() returned:" + returnValue.toString());
        return returnValue.booleanValue();
    }
}
