/*
 * Manages the Bluetooth link to the device and relays its events to the host activity. onCreate
 * gets the adapter. onViewCreated creates BtHandler. onStart builds a BluetoothService bound to
 * that handler once Bluetooth is on. onResume starts the service and can auto-connect to the saved
 * MAC. onDestroy stops it. The service posts messages that BtHandler turns into action bar
 * subtitles, toasts, packet and hardware-info dispatches, mode changes and an XMODEM progress
 * dialog. The activity drives the link through connectDevice, send_packet, uploadDrhdBin and the
 * other public methods.
 */
package com.eltenex.finder500.fragments;

import android.Manifest;
import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.eltenex.finder500.BluetoothService;
import com.eltenex.finder500.R;
import com.eltenex.finder500.dialogs.ProgressDialogFragment;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public class BluetoothFragment extends Fragment {
    private static final String TAG = "BluetoothXModemFragment";
    /**
     * Static, so the static BtHandler can also use it directly to persist the MAC address reported
     * by the service.
     */
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    /**
     * Passed to the storage permission check in onAttach.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };
    /**
     * Set in onAttach; BtHandler reaches the activity through this field on every message.
     */
    MainActivityInterface mainActivityListener;
    /**
     * Created lazily by getProgressDF and shown by showProgressDialog; one instance is reused for
     * every upload.
     */
    private ProgressDialogFragment progressDF;
    // Member object for the services
    private BluetoothService mXModemService = null;
    // Name of the connected device
    private String macAddress;
    /**
     * Address of the last connection attempt, kept so a failure toast can name it. macAddress is
     * set only when the service reports a connected device's MAC.
     */
    private String macAttemptAddress;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Must exist before startBtService runs, since the service is built with this handler;
     * onViewCreated comes before onStart in the fragment lifecycle.
     */
    private BtHandler mHandler;
    /**
     * Guards uploadDrhdBin so a second call during an upload is ignored; cleared when the
     * connection is lost or by setUploadStarted(false).
     */
    public boolean uploadStarted = false;

    public BluetoothFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Without an adapter the app cannot work, so the activity is closed; onStart and
            // onResume then do nothing because no service is created.
            FragmentActivity activity = getActivity();
            Toast.makeText(activity, R.string.bt_not_available, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Checks the external storage write permission each time the fragment is attached.
        new TedPermission(context)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(R.string.denied_permission_log)
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();

        // The host activity must implement MainActivityInterface; otherwise attaching fails with a
        // ClassCastException carrying a descriptive message.
        try {
            // Instantiate the MainActivityInterface so we can send events to the activity
            mainActivityListener = (MainActivityInterface) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // If BT is not on, request that it be enabled.
        if (mBluetoothAdapter == null) {
            return;
        }

        // When Bluetooth is off, the activity is asked to enable it. A service is created only
        // when Bluetooth is on and none exists yet, so repeated onStart calls keep the existing
        // service.
        if (!mBluetoothAdapter.isEnabled()) {
            mainActivityListener.requestBt();
        } else if (mXModemService == null) {
            // Initialize the BG services to perform bluetooth connections
            startBtService();
        }
    }

    @Override
    public void onDestroy() {
        if (mXModemService != null) {
            stopBtService();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // No service means Bluetooth was off at onStart, so there is nothing to start.
        if (mXModemService == null) {
            return;
        }

        // Service state 0: not started yet
        if (mXModemService.getState() == BluetoothService.STATE_NONE) {
            // Start the Bluetooth services
            mXModemService.start();

            // If MAC auto connect setting is set
            if (preferenceHelper.getMacAutoConnect()) {
                // Auto-connect happens only when the service was in STATE_NONE. Resuming while it
                // is already listening or connected does not reconnect, and a missing or malformed
                // saved address is skipped by checkBluetoothAddress.
                String macAddr = preferenceHelper.getMacAddress();
                // and MAC address is correct
                if (BluetoothAdapter.checkBluetoothAddress(macAddr)) {
                    // connect automatically
                    connectDevice(macAddr);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bluetooth, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mHandler = new BtHandler(this);
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Binds the new service to mHandler, so every status message from it arrives in BtHandler.
     */
    public void startBtService() {
        // Initialize the BG services to perform bluetooth connections
        mXModemService = new BluetoothService(mHandler);
    }

    /**
     * Static with only a weak fragment reference, so queued messages do not keep a destroyed
     * fragment alive. dfProgress carries the progress dialog from a PROGRESS_START message to the
     * later CHANGE and STOP messages.
     */
    private static final class BtHandler extends Handler {
        WeakReference<BluetoothFragment> btXModemFragmentWeakReference;
        ProgressDialogFragment dfProgress = null;

        BtHandler(BluetoothFragment btXModemFragment) {
            btXModemFragmentWeakReference = new WeakReference<BluetoothFragment>(btXModemFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            BluetoothFragment fragment = btXModemFragmentWeakReference.get();
            // Once the fragment has been collected, messages are dropped.
            if (fragment == null) return;
            MainActivityInterface mainActivityListener = fragment.mainActivityListener;

            Bundle data = msg.getData();
            switch (msg.what) {
                case Constants.MESSAGE_STATE_CHANGE: // connection state changed
                    // For state changes, arg1 holds the new service state.
                    switch (msg.arg1) {
                        case BluetoothService.STATE_NONE:
                        case BluetoothService.STATE_LISTEN:
                            fragment.setStatus(R.string.title_not_connected);
                            mainActivityListener.setBtStatus(false);
                            break;
                        case BluetoothService.STATE_CONNECTING:
                            fragment.setStatus(R.string.title_connecting);
                            // Connecting already counts as an active link for the activity's
                            // Bluetooth status.
                            mainActivityListener.setBtStatus(true);
                            break;
                        case BluetoothService.STATE_CONNECTED:
                            fragment.setStatus(fragment.getString(R.string.device_status_checking));
                            mainActivityListener.setBtStatus(true);
                            break;
                        case BluetoothService.STATE_RECEIVE:
                            // arg2 carries the packet count, e.g. arg2 = 12 gives "Received 12
                            // packets".
                            String message = "Received " + msg.arg2 + " packets";
                            fragment.setStatus(message);
                            break;
                        case BluetoothService.STATE_XMODEM_DONE:
                            mainActivityListener.setMode(Constants.PROGRAM_MODE_SPECTRUM);
                            break;
                        case BluetoothService.STATE_CONNECTION_LOST:
                            mainActivityListener.setBtStatus(false);
                            fragment.setUploadStarted(false);
                            fragment.setStatus(R.string.title_not_connected);
                            if (dfProgress != null) dfProgress.dismiss();
                            break;
                        case BluetoothService.STATE_CONNECTION_FAILED:
                            // Produces the unable-to-connect text followed by the attempted
                            // address, e.g. "<text> 00:11:22:33:AA:BB".
                            String msgFailed = String.format(Locale.getDefault(), "%s %s",
                                    fragment.getString(R.string.unable_to_connect),
                                    fragment.getMacAttemptAddress());
                            mainActivityListener.showShortToast(msgFailed);
                            mainActivityListener.setBtStatus(false);
                            fragment.setStatus(R.string.title_not_connected);
                            break;
                        default:
                            break;
                    }
                    break;
                case Constants.MESSAGE_TOAST: // show toast
                    String msgToast = msg.getData().getString(Constants.TOAST);
                    mainActivityListener.showShortToast(msgToast);
                    break;
                case Constants.MESSAGE_BUFFER: // packet received
                    mainActivityListener.dispatchPacket(data);
                    break;
                case Constants.MESSAGE_DEVICE_NAME: // device MAC address
                    // Stored in the fragment and persisted, so the next onResume auto-connect can
                    // reuse it.
                    fragment.setMacAddress(msg.getData().getString(Constants.DEVICE_MAC));
                    preferenceHelper.setMacAddress(fragment.getMacAddress());
                    break;
                case Constants.MESSAGE_SYSINFO: // hardware info
                    mainActivityListener.setHardwareInfo(data);
                    break;
                case Constants.MESSAGE_PROGRESS_CHANGE: // XMODEM progress
                    // arg1 is the progress value; this expects an earlier MESSAGE_PROGRESS_START
                    // to have set dfProgress.
                    dfProgress.setProgress(msg.arg1, true);
                    break;
                case Constants.MESSAGE_PROGRESS_START: // XMODEM start
                    // getProgressDF must run before showProgressDialog, which shows the progressDF
                    // field directly.
                    dfProgress = fragment.getProgressDF();
                    fragment.showProgressDialog();
                    fragment.setStatus(fragment.getString(R.string.connected_to_update));
                    break;
                case Constants.MESSAGE_PROGRESS_STOP: // XMODEM finish
                    if (dfProgress != null) {
                        dfProgress.setProgress(0, false);
                        dfProgress.dismiss();
                    }
                    // arg1 is a result code. Codes 1 to 4 each map to an error message with the
                    // error flag set. Any other value, e.g. 0, is reported as a completed firmware
                    // load.
                    switch (msg.arg1) {
                        case 1:
                            mainActivityListener.firmwareLoadingComplete(fragment.getString(R.string.xmodem_too_many_err), true);
                            break;
                        case 2:
                            mainActivityListener.firmwareLoadingComplete(fragment.getString(R.string.transfer_stopped), true);
                            break;
                        case 3:
                            mainActivityListener.firmwareLoadingComplete(fragment.getString(R.string.interrupted), true);
                            break;
                        case 4:
                            mainActivityListener.firmwareLoadingComplete(fragment.getString(R.string.transm_canceled), true);
                            break;
                        default:
                            mainActivityListener.firmwareLoadingComplete(fragment.getString(R.string.firmware_complete), false);
                            fragment.setStatus(fragment.getString(R.string.firmware_updating));
                            break;
                    }
                    // Finished, move to default mode
                    mainActivityListener.setMode(Constants.PROGRAM_MODE_STARTMENU);
                    break;
                default:
                    break;
            }
        }
    }

    public boolean isUploadStarted() {
        return uploadStarted;
    }

    public void setUploadStarted(boolean uploadStarted) {
        this.uploadStarted = uploadStarted;
    }

    /**
     * Both setStatus overloads silently do nothing when the fragment is detached or the activity
     * has no framework action bar.
     */
    private void setStatus(int resId) {
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        final ActionBar actionBar = activity.getActionBar();
        if (null == actionBar) {
            return;
        }

        actionBar.setSubtitle(resId);
    }

    private void setStatus(CharSequence subTitle) {
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        final ActionBar actionBar = activity.getActionBar();
        if (null == actionBar) {
            return;
        }

        actionBar.setSubtitle(subTitle);
    }

    /**
     * The flag is set before sending, so while an upload runs further calls are no-ops until it is
     * reset.
     */
    public void uploadDrhdBin(FileInputStream fis) {
        if (!uploadStarted) {
            uploadStarted = true;
            mXModemService.sendFile(fis);
        }
    }

    /**
     * Packets are dropped silently unless the service exists and reports STATE_CONNECTED.
     */
    public void send_packet(byte[] message) {
        // Check that we're actually connected (state 3) before trying anything
        if ((mXModemService != null) && (mXModemService.getState() == BluetoothService.STATE_CONNECTED))
            mXModemService.send_packet(message);
    }

    public void connectInsecure() {
        // Do nothing
    }

    /**
     * Delegates to the service, so startBtService must have run first.
     */
    public void readFromLog() {
        mXModemService.readFromLog();
    }

    /**
     * An invalid address returns without any feedback. The attempt address is recorded before
     * connecting so a failure message can show it.
     */
    public void connectDevice(String address) {
        // Check MAC address validity
        boolean checkBtMacAddress = BluetoothAdapter.checkBluetoothAddress(address);
        if (!checkBtMacAddress) return;

        macAttemptAddress = address;

        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

        // Attempt to connect to the device
        if (null != device) {
            mXModemService.connect(device);
        }

    }

    /**
     * Returns whatever the service reports as the new recording state; requires a created service.
     */
    public boolean toggleRecord() {
        return mXModemService.toggleRecord();
    }

    public void stopBtService() {
        mXModemService.stop();
    }

    public ProgressDialogFragment getProgressDF() {
        if (progressDF == null)
            progressDF = ProgressDialogFragment.newInstance(R.string.loading);
        return progressDF;
    }

    public String getMacAttemptAddress() {
        return macAttemptAddress;
    }

    /**
     * Requires progressDF to be non-null, i.e. getProgressDF called first, as BtHandler does.
     */
    private void showProgressDialog() {
        progressDF.show(getFragmentManager(), "progress");
    }

    /**
     * Unpairs every bonded device whose name contains "Dr.HD 500" and skips devices with no name.
     * A failing removal is logged and the loop moves on to the next device.
     */
    public void clearPairedDevices() {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice bt : pairedDevices) {
                String btName = bt.getName();
                if (btName != null && btName.contains("Dr.HD 500")) {
                    try {
                        // removeBond is hidden API, call it via reflection
                        Method removeBondM = bt.getClass().getMethod("removeBond", (Class[]) null);
                        removeBondM.invoke(bt, (Object[]) null);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }

        }
    }
}
