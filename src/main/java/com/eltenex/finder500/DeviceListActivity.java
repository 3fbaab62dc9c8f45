/*
 * Builds the list from the bonded devices in onCreate and adds devices that discovery reports
 * while the screen is open. A tapped row finishes the screen with RESULT_OK. The receiver and the
 * click listener share devicesAdapter, so the adapter must exist before the receiver is
 * registered. Discovery starts only from the Scan button and is cancelled on a pick and again in
 * onDestroy.
 */
package com.eltenex.finder500;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import com.eltenex.finder500.adapters.OneOrangeArrayAdapter;

import java.util.ArrayList;

/**
 * Lists the bonded devices and, after Scan, the ones discovery finds. Rows are "name\naddress";
 * the row of the current MAC (extra "mac_address") is highlighted. The picked address is returned
 * in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter btAdapter;
    private OneOrangeArrayAdapter devicesAdapter;

    /**
     * Registered only for ACTION_FOUND, so each intent it gets carries a device. Rows are built
     * exactly as in onCreate, which lets getPosition find a device that is already listed.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String row = device.getName() + "\n" + device.getAddress();
            // Discovery reports a device more than once, and bonded ones are listed already.
            if (devicesAdapter.getPosition(row) < 0) {
                devicesAdapter.add(row);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        btAdapter = BluetoothAdapter.getDefaultAdapter();

        String currentMac = getIntent().getStringExtra("mac_address");
        String currentRow = null;
        ArrayList<String> rows = new ArrayList<>();
        for (BluetoothDevice device : btAdapter.getBondedDevices()) {
            String row = device.getName() + "\n" + device.getAddress();
            if (device.getAddress().equals(currentMac)) {
                currentRow = row;
            }
            rows.add(row);
        }
        // Created before registerReceiver below, so the receiver never meets a null adapter.
        // currentRow stays null when no bonded device has the given MAC.
        devicesAdapter = new OneOrangeArrayAdapter(this, rows, currentRow);

        ListView lvDevices = findViewById(R.id.lvDevices);
        lvDevices.setAdapter(devicesAdapter);
        lvDevices.setOnItemClickListener((parent, view, position, id) -> {
            btAdapter.cancelDiscovery();
            // A colon-separated MAC is six two-digit pairs and five colons, 6 × 2 + 5 = 17
            // characters, so the address can be cut from the row without parsing the name.
            String row = (String) devicesAdapter.getItem(position);
            // The MAC address is the last 17 characters of the row.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, row.substring(row.length() - 17)));
            finish();
        });

        findViewById(R.id.btnScan).setOnClickListener(v -> btAdapter.startDiscovery());
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate and the Scan button started, so no scan or listener outlives the
        // screen.
        btAdapter.cancelDiscovery();
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
