package com.eltenex.finder500;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.MainActivityInterface;

/**
 * Registered by MainActivity for ACL connect and disconnect. Losing the link to the stored meter
 * address reports the connection as gone; a new link needs nothing here, since BluetoothService
 * reports its own states.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())
                && device.getAddress().equals(PreferenceHelper.getInstance().getMacAddress())) {
            ((MainActivityInterface) context).setBtStatus(false);
        }
    }
}
