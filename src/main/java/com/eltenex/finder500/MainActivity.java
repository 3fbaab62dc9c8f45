/*
 * Runs the main screen for a satellite and terrestrial signal-measuring device that talks to the
 * phone over Bluetooth, placing fragments in a top and a bottom pane whose weights share 1000
 * according to a program mode. setMode is the hub: it stores the mode, passes it to the
 * DrhdDevice, adjusts the option menu, then lays out fragments and refreshes the info line and
 * button. Device events arrive through the listener installed in getDrhdDevice and go to whichever
 * fragments exist, while Bluetooth data reaches the device via dispatchPacket and leaves via
 * sendPacket. onResume and onPause start and stop the device timer and the connection broadcast
 * receiver.
 */
package com.eltenex.finder500;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenex.bandeditor.ConvertersActivity;
import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Multiplex;
import com.eltenex.base.Satellite;
import com.eltenex.finder500.base.Beeper;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.HardwareInfo;
import com.eltenex.finder500.base.SatIdTransponders;
import com.eltenex.finder500.base.SdtDescriptor;
import com.eltenex.finder500.base.SignalInfo;
import com.eltenex.finder500.base.UpdateDownloader;
import com.eltenex.finder500.dialogs.ChannelDialogFragment;
import com.eltenex.finder500.dialogs.LanguageDialogFragment;
import com.eltenex.finder500.dialogs.RepSatDialogFragment;
import com.eltenex.finder500.dialogs.RepTerDialogFragment;
import com.eltenex.finder500.dialogs.ReportsDialogFragment;
import com.eltenex.finder500.dialogs.SettingsDialogFragment;
import com.eltenex.finder500.dialogs.TechCommentParamDialogFragment;
import com.eltenex.finder500.dialogs.TestDeviceDialogFragment;
import com.eltenex.finder500.fragments.BluetoothFragment;
import com.eltenex.finder500.fragments.ConstellationFragment;
import com.eltenex.finder500.fragments.CrossReport1DialogFragment;
import com.eltenex.finder500.fragments.MeasuresFragment;
import com.eltenex.finder500.fragments.NitSdtInfoFragment;
import com.eltenex.finder500.fragments.SpectrumFragment;
import com.eltenex.finder500.fragments.SpectrumIndicatorFragment;
import com.eltenex.finder500.fragments.StartMenuFragment;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.helpers.XmlResourcesHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.manual.HelpActivity;
import com.eltenex.finder500.views.ScaleView;
import com.eltenex.openstreetmaps.OsmapActivity;
import com.eltenex.sateditor.SateditActivity;
import com.eltenex.unicableeditor.UnicableActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Every screen change goes through the int mode field: setMode stores it, hands it to the device,
 * rebuilds menu visibility and then calls setFragments and updateDevInfo, so writing mode directly
 * would leave the menu, panes and info line out of step.
 */
public class MainActivity extends FragmentActivity implements MainActivityInterface {
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    /**
     * These request codes are matched in onActivityResult, where each one selects its own branch,
     * so they must stay distinct.
     */
    private static final int REQUEST_ENABLE_BT = 3;
    private static final int REQUEST_TRANSPONDER = 101;
    public static final String TAG = "MainActivity";
    /**
     * Both helpers are process-wide singletons fetched once when the class loads and shared by
     * every instance of this activity.
     */
    private static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    private static XmlResourcesHelper xmlResHelper = XmlResourcesHelper.getInstance();
    /**
     * Static, so the time of the last back press on the start menu survives a recreate within the
     * same process; it is zero until the first press.
     */
    private static long lastBackPressTime;
    /**
     * True only on API levels above M; it picks the measures split: 630 of 1000 for the top pane
     * when true and 370 otherwise, here, in the full-screen listener and in onBackPressed.
     */
    boolean direct = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    /**
     * Kept only for fragments to read and write through getLastScaleMode and setLastScaleMode.
     */
    private ScaleView.ScaleViewMode lastScaleMode;
    /**
     * Set in onCreateOptionsMenu and null until then; setMode, setSound and updateDevInfo skip
     * menu work while it is null.
     */
    private Menu menu;
    /**
     * The fragment fields are filled lazily by setFragments on the first entry into a mode that
     * needs them and then reused, so each stays null until its mode is reached and the device
     * listener checks them before use.
     */
    private StartMenuFragment frgStartMenu;
    private SpectrumFragment frgSpectrumMain;
    private SpectrumIndicatorFragment frgSpectrumIndicator;
    private MeasuresFragment frgMeasures;
    private NitSdtInfoFragment frgNitSdtInfo;
    private ConstellationFragment frgConstellation;
    private Beeper beeper;
    private Location location = null;
    private SatIdTransponders satIdTransponders;
    /**
     * Static, so it outlives a single activity instance; on builds whose fingerprint contains
     * "generic" onCreate never sets it, and callers mostly check it for null.
     */
    private static BluetoothFragment frgBluetooth;
    private DrhdDevice drhdDevice;
    /**
     * Holds one of the Constants.PROGRAM_MODE_* values, starting at the int default of zero until
     * setMode first runs.
     */
    private int mode;
    private SharedPreferences mSettings;
    private FirebaseAnalytics firebaseAnalytics;
    private float fontScale;
    private Button btInfo;
    private TextView tvInfo;
    private TextView tvError;
    /**
     * Registered in onResume and unregistered in onPause with the filter from makeBtIntentFilter.
     */
    private BluetoothBroadcastReceiver receiver;

    /**
     * Matches only ACL connect and disconnect broadcasts, so the receiver hears link up and link
     * down for any remote device.
     */
    private static IntentFilter makeBtIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return filter;
    }

    //----------------------------------        callbacks        ----------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        // The font scale is forced to 1.32 on extra-large screen layouts and to 1 elsewhere,
        // overriding the system setting for these resources; it is applied before setContentView
        // so the inflated layout already uses it.
        Configuration config = new Configuration(res.getConfiguration());
        config.fontScale = config.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE) ? 1.32f : 1f;
        res.updateConfiguration(config, res.getDisplayMetrics());

        // Cleared here; onResume builds a fresh Location from the saved coordinates.
        location = null;

        // Setup the drhdDevice
        drhdDevice = getDrhdDevice();
        // The device was created just above, before the views, so the btInfo click handler and the
        // startTimer call in onResume find it non-null.
        setContentView(R.layout.activity_main);
        tvInfo = findViewById(R.id.tvInfo);
        tvError = findViewById(R.id.tvError);
        btInfo = findViewById(R.id.btInfo);
        // Opens the transponder editor for the device's current working mode; -1 as currentMode
        // never equals the measures mode, so it does not on its own block the registered bit in
        // selectTransponder.
        btInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTransponder(drhdDevice.getWorkingMode(), -1);
            }
        });
        // Builds whose fingerprint contains "generic" get no Bluetooth fragment, so frgBluetooth
        // keeps its earlier static value, null on a first start, and the toast methods then show
        // nothing.
        if (!Build.FINGERPRINT.contains("generic")) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            frgBluetooth = new BluetoothFragment();
            ft.replace(R.id.bt_fragment, frgBluetooth).commit();
        }
        // May reset all preferences to defaults when the version name differs from the one stored
        // at the last start.
        checkVersion();
        mSettings = getSharedPreferences("settings", MODE_PRIVATE);
        beeper = Beeper.getInstance();
        satIdTransponders = new SatIdTransponders();

        // Keeps the display on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set the service bar icon
        if (getActionBar() != null) {
            getActionBar().setIcon(ContextCompat.getDrawable(this, R.drawable.ic_batt_none));
        }
        // SNR is what getLastScaleMode hands out until a fragment stores another mode.
        lastScaleMode = ScaleView.ScaleViewMode.SNR;
        // Only created here; registering it is left to onResume.
        receiver = new BluetoothBroadcastReceiver();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void firmwareLoadingComplete(String text, boolean error) {
        // The Bluetooth service is stopped whether loading worked or not; an error stays on screen
        // for 5000 ms, while a success text is a long toast shown only if the Bluetooth fragment
        // is visible.
        if (frgBluetooth != null) {
            frgBluetooth.stopBtService();
        }
        if (error) {
            showErrorMessage(text, 5000);
        } else {
            showToast(text);
        }
    }

    @Override
    public void requestBt() {
        // The answer comes back to onActivityResult under REQUEST_ENABLE_BT, where a refusal
        // finishes the activity.
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    @Override
    public void showErrorMessage(String errorMessage, long timeMs) {
        // The error text takes the place of the info line. With timeMs above zero a background
        // thread sleeps that long and then clears it; with zero or less the message stays until
        // clearErrorMessage is called from elsewhere.
        tvError.setText(errorMessage);
        tvInfo.setVisibility(View.GONE);
        tvError.setVisibility(View.VISIBLE);
        if (timeMs > 0) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(timeMs);
                    } catch (InterruptedException e) {
                    }
                    // Views may only be changed on the UI thread, so the clear is posted back with
                    // runOnUiThread rather than run on the sleeping thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearErrorMessage();
                        }
                    });
                }
            }.start();
        }
    }

    @Override
    public void clearErrorMessage() {
        tvError.setText("");
        tvError.setVisibility(View.GONE);
        // Only visibility is restored here; tvInfo keeps whatever text updateDevInfo last set.
        if (mode != Constants.PROGRAM_MODE_STARTMENU && mode != Constants.PROGRAM_MODE_FIRMWARE_UPDATE_REQUEST) {
            tvInfo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showMapPointer() {
        // Opens the map screen; no result is expected back.
        Intent intent = new Intent(this, OsmapActivity.class);
        startActivity(intent);
    }

    @Override
    public void showManual() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    @Override
    public void testDropBt() {
        // Stops the Bluetooth service on the fragment, dropping the link.
        frgBluetooth.stopBtService();
    }

    /**
     * Puts fragments into the top and bottom containers for the current mode and sets the weight
     * split. Modes without a case return before committing and the service mode commits nothing,
     * so both leave the current fragments in place; every other case commits its own transaction.
     */
    private void setFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        switch (mode) {
            default: return;
            case Constants.PROGRAM_MODE_SERVICE:
                break;
            case Constants.PROGRAM_MODE_SPECTRUM:
                // Dropping these references means the next entry into measures or constellation
                // builds new fragments instead of reusing the old ones.
                if (frgMeasures != null) {
                    frgMeasures = null;
                }
                if (frgConstellation != null) {
                    frgConstellation = null;
                }
                // 500 splits the panes evenly: 500 for the top and 500 for the bottom.
                setMainView(500);
                if (frgSpectrumMain == null) {
                    frgSpectrumMain = SpectrumFragment.newInstance();
                }
                ft.replace(R.id.fragment_container_top, frgSpectrumMain);
                if (frgSpectrumIndicator == null) {
                    frgSpectrumIndicator = new SpectrumIndicatorFragment();
                }
                ft.replace(R.id.fragment_container_bottom, frgSpectrumIndicator).commit();
                break;
            case Constants.PROGRAM_MODE_CONSTELLATION:
                if (frgConstellation == null) {
                    frgConstellation = new ConstellationFragment();
                }
                // Weight 1000 gives the whole height to the constellation pane and 0 to the bottom
                // one.
                ft.replace(R.id.fragment_container_top, frgConstellation).commit();
                setMainView(1000);
                break;
            case Constants.PROGRAM_MODE_MEASURES:
                // Example: with direct true the top pane gets 630 and the bottom 370; otherwise
                // the top gets 370 and the bottom 630.
                if (direct) {
                    setMainView(630);
                } else {
                    setMainView(370);
                }
                // The spectrum fragment is removed explicitly; the replace below then puts
                // measures into the top container.
                if (frgSpectrumMain != null) {
                    ft.remove(frgSpectrumMain);
                }

                if (frgMeasures == null) {
                    frgMeasures = new MeasuresFragment();
                }
                ft.replace(R.id.fragment_container_top, frgMeasures);
                if (frgNitSdtInfo == null) {
                    frgNitSdtInfo = new NitSdtInfoFragment();
                }
                // Set again on every entry. Choosing an SDT toggles full screen: from full screen
                // the normal split returns, otherwise the top weight drops to 0 so the bottom list
                // fills the screen and the sound is muted. The check reads the flag before the
                // last line flips it.
                frgNitSdtInfo.setNitSdtInfoListener(new NitSdtInfoFragment.NitSdtInfoListener() {
                    @Override
                    public void onSdtSelected(SdtDescriptor sdt) {
                        if (frgNitSdtInfo.isFullScreenMode()) {
                            setMainView(direct ? 630 : 370);
                        } else {
                            setMainView(0);
                            setSound(false);
                        }
                        frgNitSdtInfo.setFullScreenMode(!frgNitSdtInfo.isFullScreenMode());
                    }
                });
                // Skipping the replace when the fragment is already visible keeps the shown
                // instance instead of reattaching it.
                if (!frgNitSdtInfo.isVisible()) {
                    ft.replace(R.id.fragment_container_bottom, frgNitSdtInfo);
                }
                ft.commit();
                Log.d(TAG, "setFragments: measures committed");
                break;
            case Constants.PROGRAM_MODE_BLINDSCAN:
                setMainView(500);
                if (frgNitSdtInfo == null) {
                    frgNitSdtInfo = new NitSdtInfoFragment();
                }
                // The same toggle as in measures, but between the even 500 split and full screen,
                // and without muting the sound.
                frgNitSdtInfo.setNitSdtInfoListener(new NitSdtInfoFragment.NitSdtInfoListener() {
                    @Override
                    public void onSdtSelected(SdtDescriptor sdt) {
                        if (frgNitSdtInfo.isFullScreenMode()) {
                            setMainView(500);
                        } else {
                            setMainView(0);
                        }
                        frgNitSdtInfo.setFullScreenMode(!frgNitSdtInfo.isFullScreenMode());
                    }
                });
                ft.replace(R.id.fragment_container_bottom, frgNitSdtInfo)
                        .commit();
                break;
            case Constants.PROGRAM_MODE_STARTMENU:
                // On first entry the start menu is added and pushed on the back stack as
                // "startMenu"; later entries replace the top container with the saved instance.
                if (frgStartMenu == null) {
                    frgStartMenu = StartMenuFragment.newInstance();
                    ft.add(R.id.fragment_container_top, frgStartMenu);
                    ft.addToBackStack("startMenu");
                } else {
                    ft.replace(R.id.fragment_container_top, frgStartMenu);
                }
                // commit throws IllegalStateException once the activity state has been saved; the
                // exception is only printed and the weights are still set below.
                try {
                    ft.commit();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                setMainView(1000);
                break;
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // The superclass builds the panel first, which runs onCreateOptionsMenu and sets menu, so
        // the setMode that follows finds a menu and updates items, fragments and info; each
        // rebuild of the panel menu returns to the start menu.
        final boolean b = super.onCreatePanelMenu(featureId, menu);
        setMode(Constants.PROGRAM_MODE_STARTMENU);
        return b;
    }

    @Override
    protected void onPause() {
        // The device timer and the receiver stop while the activity is not in front; onResume
        // starts both again.
        drhdDevice.stopTimer();
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume from the floats stored under "latitude" and "longitude", with 0
        // for a missing key, so a first run yields 0, 0.
        location = new Location("network");
        location.setLatitude(mSettings.getFloat("latitude", 0));
        location.setLongitude(mSettings.getFloat("longitude", 0));
        registerReceiver(receiver, makeBtIntentFilter());
        drhdDevice.startTimer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_TRANSPONDER:
                // On RESULT_CANCELED the start menu sets its attempt mode back to -1.
                if (resultCode == Activity.RESULT_CANCELED && frgStartMenu != null) {
                    frgStartMenu.setAttemptMode(-1);
                }
                break;
            case REQUEST_CONNECT_DEVICE_INSECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen address is read from the extras under
                    // DeviceListActivity.EXTRA_DEVICE_ADDRESS and passed to the Bluetooth fragment
                    // to connect.
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    frgBluetooth.connectDevice(address);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session
                    frgBluetooth.startBtService();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    showToast(getResources().getString(R.string.bt_not_enabled_leaving));
                    finish();
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        // The menu is kept so setMode, setSound and toggleRecord can change items later; the beep
        // icon starts in line with the device's sound flag.
        this.menu = menu;
        final boolean sound = drhdDevice.isSound();
        menu.findItem(R.id.beep).setIcon(sound ? R.drawable.ic_beep_on : R.drawable.ic_beep_off);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back depends on the mode; any mode without its own case gets the default system
        // handling.
        switch (mode) {
            case Constants.PROGRAM_MODE_STARTMENU:
                // Two presses within 2000 ms leave the app. Example: a press at time t shows the
                // exit toast and stores t; a press at t+1500 passes because t+2000 is still later,
                // so the task goes back and finishes; a press at t+2500 only shows the toast
                // again. Every press stores its time.
                if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                    moveTaskToBack(true);
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), R.string.exit_message, Toast.LENGTH_SHORT).show();
                }
                lastBackPressTime = System.currentTimeMillis();
                break;
            case Constants.PROGRAM_MODE_MEASURES:
                // In full screen, back first restores the normal split and leaves full screen;
                // only a further back returns to the start menu.
                if (frgNitSdtInfo.isFullScreenMode()) {
                    setMainView(direct ? 630 : 370);
                    frgNitSdtInfo.setFullScreenMode(!frgNitSdtInfo.isFullScreenMode());
                } else {
                    setMode(Constants.PROGRAM_MODE_STARTMENU);
                }
                break;
            case Constants.PROGRAM_MODE_BLINDSCAN:
                // Blind scan is left by setting the device's sat-id mode to spectrum instead of
                // calling setMode here; mode changes reported through onSatIdModeChanged are what
                // reach setMode.
                drhdDevice.setSatId(Constants.PROGRAM_MODE_SPECTRUM);
                break;
            case Constants.PROGRAM_MODE_SPECTRUM:
                setMode(Constants.PROGRAM_MODE_STARTMENU);
                break;
            case Constants.PROGRAM_MODE_CONSTELLATION:
                // Back from the constellation goes to measures, not straight to the start menu.
                setMode(Constants.PROGRAM_MODE_MEASURES);
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; the unicable test and unknown items return false.
        switch (item.getItemId()) {
            case R.id.spectrum:
                setMode(Constants.PROGRAM_MODE_SPECTRUM);
                break;
            case R.id.preferences:
                launchPreferenceScreen("LoggingSettingsFragment");
                break;
            case R.id.measures:
                // Logs the choice with the working mode to analytics, saves the device state to
                // preferences, then asks the device to switch its sat-id mode to measures.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT, "menu->Measures");
                bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, drhdDevice.getWorkingMode().toString());
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                drhdDevice.storeToPreferences();
                drhdDevice.setSatId(Constants.PROGRAM_MODE_MEASURES);
                break;
            case R.id.beep:
                // Flips the current sound flag; setSound keeps device, menu icon and beeper in
                // step.
                setSound(!drhdDevice.isSound());
                break;
            case R.id.logger:
                toggleRecord();
                break;
            case R.id.read_log:
                frgBluetooth.readFromLog();
                break;
            case R.id.unicable_test:
                Intent intent = new Intent(this, UnicableActivity.class);
                startActivity(intent);
                return false;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void connectBt() {
        // Without a Bluetooth fragment the request does nothing.
        if (frgBluetooth != null) {
            connectInsecure();
        }
    }

    private void connectInsecure() {
        if (frgBluetooth == null) {
            return;
        }
        // The running Bluetooth service is stopped before the device list opens; a new connection
        // starts from onActivityResult once a device is chosen.
        frgBluetooth.stopBtService();
        String macAddress = frgBluetooth.getMacAddress();
        // Launch the DeviceListActivity to see devices and do scan
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        // The list is preset with the MAC address of the current link, or the saved one when the
        // fragment has none.
        serverIntent.putExtra("mac_address", macAddress == null ? preferenceHelper.getMacAddress() : macAddress);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
    }

    /**
     * Asks for confirmation; only Yes resets. It restores preferences and device settings, clears
     * paired devices, deletes the XML files, refreshes the start menu and spectrum indicator if
     * they exist and logs a "reset" event.
     */
    private void showResetPreferencesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reset)
                .setMessage(R.string.reset_warning)
                .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.cancel())
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    preferenceHelper.resetToDefaults();
                    drhdDevice.resetToDefaults();
                    if (frgBluetooth != null) {
                        frgBluetooth.clearPairedDevices();
                    }
                    xmlResHelper.deleteXmlFiles();
                    if (frgStartMenu != null) {
                        frgStartMenu.setMenuMode();
                    }
                    if (frgSpectrumIndicator != null) {
                        frgSpectrumIndicator.resetToDefaults();
                    }
                    dialog.cancel();
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT, "reset");
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void toggleRecord() {
        // The fragment's returned flag is taken as the new recording state, and the menu title
        // then offers the opposite action; menu is set by the time the item can be chosen.
        if (frgBluetooth.toggleRecord()) {
            menu.findItem(R.id.logger).setTitle(R.string.stop_recording);
        } else {
            menu.findItem(R.id.logger).setTitle(R.string.start_recording);
        }
    }

    @Override
    public void selectReport() {
        final FragmentManager fm = getSupportFragmentManager();
        final ReportsDialogFragment reportsDialogFragment = new ReportsDialogFragment();
        // Type 1 is the transponder report, 2 the quick device test, and 0 or any other value the
        // quality report.
        reportsDialogFragment.setReportsDialogListener(new ReportsDialogFragment.ReportsDialogListener() {
            @Override
            public void onSelected(int type) {
                switch (type) {
                    default:
                    case 0:
                        makeQualityReport();
                        break;
                    case 1:
                        makeTranspondersReport();
                        break;
                    case 2:
                        // The quick test gets the connected MAC address, or the text "not
                        // connected" when there is no fragment or no address.
                        makeQuickTestReport(frgBluetooth != null && frgBluetooth.getMacAddress() != null ? frgBluetooth.getMacAddress() : "not connected");
                        break;
                }
            }

            // Two steps: operator and user name are asked for first, then the channel dialog opens
            // with them.
            private void makeTranspondersReport() {
                final TechCommentParamDialogFragment techCommentParamDialogFragment = TechCommentParamDialogFragment.newInstance();
                techCommentParamDialogFragment.setRepParamDialogListener(new TechCommentParamDialogFragment.RepParamDialogListener() {
                    @Override
                    public void onParametersChanged(String operator, String userName) {
                        ChannelDialogFragment channelDialogFragment = ChannelDialogFragment.newInstance(operator, userName);
                        channelDialogFragment.show(fm, "satellite");
                    }
                });
                techCommentParamDialogFragment.show(getSupportFragmentManager(), techCommentParamDialogFragment.getClass().getName());
            }

            private void makeQualityReport() {
                final TechCommentParamDialogFragment techCommentParamDialogFragment = TechCommentParamDialogFragment.newInstance();
                // After operator and user name are given, the stored working mode picks the
                // satellite or terrestrial quality report; any other mode opens no report.
                techCommentParamDialogFragment.setRepParamDialogListener((operator, userName) -> {
                    Constants.WorkMode workingMode = preferenceHelper.getWorkingMode();
                    if (workingMode == Constants.WorkMode.WM_SAT) {
                        final RepSatDialogFragment repSatDialogFragment = RepSatDialogFragment.newInstance(operator, userName);
                        repSatDialogFragment.show(fm, "qreport");
                    } else if (workingMode == Constants.WorkMode.WM_TER) {
                        final RepTerDialogFragment repTerDialogFragment = RepTerDialogFragment.newInstance(operator, userName);
                        repTerDialogFragment.show(fm, "qreport");
                    }
                });
                techCommentParamDialogFragment.show(getSupportFragmentManager(), techCommentParamDialogFragment.getClass().getName());
            }

            private void showCrosspolReport() {
                CrossReport1DialogFragment crossReport1DialogFragment
                        = new CrossReport1DialogFragment();
                crossReport1DialogFragment.show(getSupportFragmentManager(), "satellite");
            }

            private void makeQuickTestReport(String deviceName) {
                TestDeviceDialogFragment testDeviceDialogFragment = TestDeviceDialogFragment.newInstance(deviceName);
                testDeviceDialogFragment.show(getSupportFragmentManager(), "tspdf");
            }
        });
        reportsDialogFragment.show(getSupportFragmentManager(), "reports");
    }

    @Override
    public void selectTransponder(final Constants.WorkMode workMode, int currentMode) {
        // showMode is a bit set for the transponder editor: 1 allows satellite, 2 terrestrial and
        // 4 the registered entry.
        HardwareInfo hardwareInfo = drhdDevice.getHardwareInfo();
        int showMode = 0;
        if (hardwareInfo.isSatEnable()) {
            showMode++;
        }
        if (hardwareInfo.isTerEnable()) {
            showMode += 2;
        }
        // The registered bit is possible only from the start menu or spectrum, never when called
        // from measures, and only if isWrlEnable is true or no band is reported. Example:
        // satellite-only hardware without that flag, from spectrum, sends 1; hardware reporting
        // nothing, from the start menu, becomes 3 plus 4, giving 7.
        boolean isRegisteredEnabled = (mode == Constants.PROGRAM_MODE_STARTMENU || mode == Constants.PROGRAM_MODE_SPECTRUM) && (hardwareInfo.isWrlEnable() || showMode == 0) && currentMode != Constants.PROGRAM_MODE_MEASURES;
        // Debug mode, or hardware that reports no band, enables both satellite and terrestrial.
        if (preferenceHelper.getDebugMode() || showMode == 0) {
            showMode = 3;
        }
        if (isRegisteredEnabled) {
            showMode += 4;
        }
        // A running blind scan is switched back to spectrum through the device before the editor
        // opens.
        if (mode == Constants.PROGRAM_MODE_BLINDSCAN) {
            drhdDevice.setSatId(Constants.PROGRAM_MODE_SPECTRUM);
        }
        Intent intent = new Intent(this, SateditActivity.class);
        intent.putExtra("working_mode", workMode);
        intent.putExtra("show_modes", showMode);
        // A cancel result from the editor comes back under REQUEST_TRANSPONDER.
        startActivityForResult(intent, REQUEST_TRANSPONDER);
    }

    @Override
    public void showConstellation() {
        setMode(Constants.PROGRAM_MODE_CONSTELLATION);
    }

    /**
     * Splits the main area by layout weight: level is the top pane's share of 1000 and the bottom
     * gets the rest. Example: 630 gives top 630 and bottom 370; 0 gives the whole height to the
     * bottom pane and 1000 to the top.
     */
    public void setMainView(final int level) {
        RelativeLayout rlMainTop = findViewById(R.id.rlMainTop);
        LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) rlMainTop.getLayoutParams();
        topParams.weight = level;
        rlMainTop.setLayoutParams(topParams);

        RelativeLayout rlMainBottom = findViewById(R.id.rlMainBottom);
        LinearLayout.LayoutParams bottomParams = (LinearLayout.LayoutParams) rlMainBottom.getLayoutParams();
        bottomParams.weight = 1000 - level;
        rlMainBottom.setLayoutParams(bottomParams);
    }

    public void aboutProgram() {
        final String version = getVersionInfo();
        // The text joins the device name string, the app version and the hardware's about text.
        final String textInfo = getString(R.string.device_name) + version + " \n\n" + drhdDevice.getHardwareInfo().getAboutString();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.about).setMessage(textInfo);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT, "about");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Returns the installed package's version name, or null when the package lookup fails.
     */
    @Nullable private String getVersionInfo() {
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (pinfo == null) ? null : pinfo.versionName;
    }

    @Override
    public void setBtStatus(boolean success) {
        // On a failed connection the device is reset and the start menu is shown and refreshed;
        // the Bluetooth button's visibility follows the outcome in both cases.
        if (!success) {
            drhdDevice.reset(success);
            setMode(Constants.PROGRAM_MODE_STARTMENU);
            if (frgStartMenu != null) {
                frgStartMenu.setMenuMode();
            }
        }
        if (frgStartMenu != null) {
            frgStartMenu.setBtButtonVisible(success);
        }
    }

    @Override
    public void setMode(int newMode) {
        // A value below spectrum or above error, by the constants' numeric order, is only logged;
        // it is still stored and applied.
        if ((newMode < Constants.PROGRAM_MODE_SPECTRUM) || (newMode > Constants.PROGRAM_MODE_ERROR)) Log.e(TAG, "error in setMode: "+newMode);
        mode = newMode;
        // The device gets the new mode even before the menu exists; fragments and info are then
        // left alone until a later setMode finds a menu.
        drhdDevice.setMode(newMode);
        if (menu == null) {
            return;
        }
        // Every item is hidden first, while logger, read_log and unicable_test follow the debug
        // flag; the switch then shows what each mode needs.
        menu.findItem(R.id.spectrum).setVisible(false);
        menu.findItem(R.id.beep).setVisible(false);
        menu.findItem(R.id.system_settings).setVisible(false);
        menu.findItem(R.id.logger).setVisible(preferenceHelper.getDebugMode());
        menu.findItem(R.id.read_log).setVisible(preferenceHelper.getDebugMode());
        menu.findItem(R.id.measures).setVisible(false);
        menu.findItem(R.id.unicable_test).setVisible(preferenceHelper.getDebugMode());
        switch (newMode) {
            case Constants.PROGRAM_MODE_SPECTRUM:
            case Constants.PROGRAM_MODE_SERVICE:
                menu.findItem(R.id.beep).setVisible(true);
                menu.findItem(R.id.system_settings).setVisible(true);
                // Measures is offered only once the device reports it is ready to lock.
                menu.findItem(R.id.measures).setVisible(drhdDevice.isReadyForLock());
                break;
            case Constants.PROGRAM_MODE_CONSTELLATION:
                menu.findItem(R.id.spectrum).setVisible(true);
                break;
            case Constants.PROGRAM_MODE_MEASURES:
                menu.findItem(R.id.beep).setVisible(true);
                menu.findItem(R.id.spectrum).setVisible(true);
                menu.findItem(R.id.beep).setVisible(true);
                menu.findItem(R.id.system_settings).setVisible(true);
                break;
            case Constants.PROGRAM_MODE_BLINDSCAN:
                // Entering blind scan sets the device's packet counter to 2.
                drhdDevice.setPacketCounter(2);
                break;
            case Constants.PROGRAM_MODE_STARTMENU:
                // Returning to the start menu clears the upload-started flag, so sendPacket
                // accepts packets again.
                if (frgBluetooth != null && frgBluetooth.isUploadStarted()) {
                    frgBluetooth.setUploadStarted(false);
                }
                break;
        }
        setFragments();
        updateDevInfo();
    }

    @Override
    public void setHardwareInfo(Bundle hardwareInfoBundle) {
        drhdDevice.setHardwareInfo(hardwareInfoBundle);
    }

    @Override
    public void restoreSpectrumInfo() {
        // Resumes the beeper and reloads the transponder frequency markers for the spectrum view.
        beeper.resume();
        updateSpectrumFreqList();
    }

    @Override
    public void setSound(boolean newSound) {
        // The device, the menu icon and the beeper are kept in step; the icon is skipped while the
        // menu does not exist.
        drhdDevice.setSound(newSound);
        if (menu != null) {
            menu.findItem(R.id.beep).setIcon(newSound ? R.drawable.ic_beep_on : R.drawable.ic_beep_off);
        }
        if (beeper != null) {
            beeper.setSound(newSound);
        }
    }

    @Override
    public Beeper getBeeper() {
        return this.beeper;
    }

    @Override
    public void showShortToast(String message) {
        // Toasts appear only while the Bluetooth fragment exists and is visible; otherwise the
        // message is dropped, and both showToast variants follow the same rule.
        if (frgBluetooth != null && frgBluetooth.isVisible()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showToast(String message) {
        if (frgBluetooth != null && frgBluetooth.isVisible()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showToast(int messageId, int length) {
        if (frgBluetooth != null && frgBluetooth.isVisible()) {
            Toast.makeText(this, messageId, length).show();
        }
    }

    public void setSpectrumFreqList(@Nullable Satellite satellite) {
        // The satellite is stored only when the spectrum fragment exists; the markers themselves
        // are refreshed by updateSpectrumFreqList.
        if (frgSpectrumMain == null) {
            return;
        }
        satIdTransponders.setSatellite(satellite);
    }

    public void updateSpectrumFreqList() {
        if (satIdTransponders == null) return;
        // The list is built from the stored satellite and the device's current state; a null list
        // keeps the markers already shown.
        final ArrayList<Integer> frequencyList = satIdTransponders.getFrequencyList(drhdDevice);
        if (frequencyList != null) {
            frgSpectrumMain.setTransponderFreqs(frequencyList);
        }
    }

    @Override
    public void setSpan(int span, boolean rdaMode) {
        // RDA mode is set before the span, then spectrum mode is entered and both spectrum
        // fragments switch their controls to match.
        drhdDevice.setRdaMode(rdaMode);
        drhdDevice.setSpan(span);
        setMode(Constants.PROGRAM_MODE_SPECTRUM);
        if (frgSpectrumMain != null) {
            frgSpectrumMain.toggleFragmentControls();
        }
        if (frgSpectrumIndicator != null) {
            frgSpectrumIndicator.toggleFragmentControls();
        }
    }

    @Override
    public DrhdDevice getDrhdDevice() {
        // Created once per activity instance; later calls return the same device. The listener
        // below forwards device events to whichever fragments exist, since each is only created
        // when its mode is first entered.
        if (drhdDevice == null) {
            drhdDevice = DrhdDevice.createDrhdDevice(this);
            drhdDevice.setDrhdDeviceListener(new DrhdDevice.DrhdDeviceListener() {
                @Override
                public void onSatIdModeChanged(final int satIdMode) {
                    // The old position is cleared and the controls switched before the new mode is
                    // applied.
                    if (frgSpectrumMain != null) {
                        frgSpectrumMain.clearPosition();
                        frgSpectrumMain.toggleFragmentControls();
                    }
                    // Both branches call setMode; a mode other than blind scan also drops the
                    // spectrum sat-id lock indicator.
                    if (satIdMode == Constants.PROGRAM_MODE_BLINDSCAN) {
                        setMode(satIdMode);
                    } else {
                        setMode(satIdMode);
                        if (frgSpectrumMain != null) {
                            frgSpectrumMain.setSatIdLock(false);
                        }
                    }
                    updateDevInfo();
                }

                @Override
                public void onLnbChanged() {
                    updateSpectrumFreqList();
                    updateDevInfo();
                    refreshSpectrumInterface();
                    refreshMeasuresInterface();
                }

                @Override
                public void onIntermediateFrequencyChanged() {
                    setSpectrumPointer();
                    updateDevInfo();
                }

                @Override
                public void onSdsDescriptorChanged(SignalInfo signalInfo) {
                    // The position is drawn on the spectrum only while sat-id is active; the
                    // NIT/SDT pane gets the signal info either way.
                    if (frgSpectrumMain != null && drhdDevice.isSatId()) {
                        updateDevInfo();
                        frgSpectrumMain.showPosition(signalInfo);
                    }
                    if (frgNitSdtInfo != null) {
                        frgNitSdtInfo.updateSdsDescriptor(signalInfo);
                    }
                }

                @Override
                public void onSdsDescriptorChanged(Multiplex multiplex) {
                    if (frgNitSdtInfo != null) {
                        frgNitSdtInfo.updateSdsDescriptor(multiplex);
                    }
                }

                @Override
                public void onNitInfoUpdated() {
                    if (frgNitSdtInfo != null) {
                        frgNitSdtInfo.updateNitDescriptor();
                    }
                }

                @Override
                public void onCarrierLock(boolean lock) {
                    if (lock) {
                        if (frgSpectrumMain != null) {
                            // The lock indicator is set only when the frequency offset is under
                            // 0.5 in magnitude and sat-id is active. Example: an offset of -0.3
                            // gives 0.3, under 0.5, so it is set; 0.7 clears it.
                            frgSpectrumMain.setSatIdLock(Math.abs(drhdDevice.getFrequencyOffset()) < 0.5 && drhdDevice.isSatId());
                        }
                    } else {
                        // On loss of lock the spectrum lock and position are cleared, the NIT/SDT
                        // pane is refreshed with the device's current signal info and the
                        // indicator is reset.
                        if (frgSpectrumMain != null) {
                            frgSpectrumMain.setSatIdLock(false);
                            updateDevInfo();
                            frgSpectrumMain.clearPosition();
                        }
                        if (frgNitSdtInfo != null) {
                            frgNitSdtInfo.updateNitDescriptor();
                            frgNitSdtInfo.updateSdsDescriptor(drhdDevice.getSignalInfo());
                        }
                        if (frgSpectrumIndicator != null) {
                            frgSpectrumIndicator.reset();
                        }
                    }
                }

                @Override
                public void onTransponderUpdated() {
                    updateDevInfo();
                }

                @Override
                public void onNoiseLevelUpdated() {
                    if (frgMeasures != null) {
                        frgMeasures.updateNoiseLevels();
                    }
                }

                @Override
                public void onSdtDescriptorsUpdated() {
                    if (frgNitSdtInfo != null) {
                        frgNitSdtInfo.updateSdtDescriptors();
                    }
                }

                @Override
                public void onConstellationPointsUpdated() {
                    if (frgMeasures != null) {
                        frgMeasures.invalidateConstellationView();
                    }
                    if (frgConstellation != null) {
                        frgConstellation.invalidateConstellationView();
                    }
                }

                @Override
                public void onMaxLevelSpectrum(int maxLevelFrequency) {
                    // The frequency with the highest spectrum level is passed to the beeper.
                    beeper.setSpectrumBeeperFrequency(maxLevelFrequency);
                }

                @Override
                public void onInfoUpdated() {
                    updateDevInfo();
                    if (frgSpectrumMain != null) {
                        frgSpectrumMain.updateView();
                    }
                    if (frgMeasures != null) {
                        frgMeasures.invalidateInterface();
                    }
                    if (frgNitSdtInfo != null) {
                        frgNitSdtInfo.invalidateInterface();
                    }
                }

                @Override
                public void onWorkingModeChanged() {
                    updateDevInfo();
                    if (frgSpectrumMain != null) {
                        frgSpectrumMain.setSpectrumViewMode(drhdDevice);
                    }
                    if (frgSpectrumIndicator != null) {
                        frgSpectrumIndicator.toggleFragmentControls();
                    }
                    if (frgMeasures != null) {
                        frgMeasures.invalidateInterface();
                    }
                }

                @Override
                public void onSnrUpdated(float snr) {
                    beeper.setSignalFrequency(snr);
                }

                @Override
                public void onRefLevelChanged(int refLevel, boolean spectrum) {
                    if (frgSpectrumMain != null) {
                        frgSpectrumMain.setRefLevel(refLevel, spectrum);
                    }
                }

                @Override
                public void onSpanChanged() {
                    refreshSpectrumInterface();
                }

                @Override
                public void onHardwareInfoUpdated(HardwareInfo hardwareInfo) {
                    long startTime = System.currentTimeMillis();
                    // Without an action bar nothing below runs, so the start menu is not refreshed
                    // either.
                    final ActionBar actionBar = getActionBar();
                    if (actionBar == null) {
                        return;
                    }
                    // The subtitle's short info form depends on whether the start menu is showing.
                    actionBar.setSubtitle(hardwareInfo.getSmallInfo(mode == Constants.PROGRAM_MODE_STARTMENU));
                    actionBar.setTitle(hardwareInfo.getHardwareName());
                    // The platform's home view is looked up by its resource name, and a tap on it
                    // returns to the start menu.
                    int resID = getResources().getIdentifier("home", "id", "android");
                    findViewById(resID).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setMode(Constants.PROGRAM_MODE_STARTMENU);
                        }
                    });
                    actionBar.setIcon(ContextCompat.getDrawable(getApplication(), hardwareInfo.getServiceIcon()));
                    if (frgStartMenu != null) {
                        frgStartMenu.setMenuMode();
                    }
                }

                @Override
                public void onFirmwareUploadNeed() {
                    // The firmware-update request mode hides the info line and the transponder
                    // button through updateDevInfo.
                    setMode(Constants.PROGRAM_MODE_FIRMWARE_UPDATE_REQUEST);
                }

                @Override
                public void onFirmwareUpdate(FileInputStream fileInputStream) {
                    // The firmware stream goes to the Bluetooth fragment for upload to the device.
                    frgBluetooth.uploadDrhdBin(fileInputStream);
                }

                @Override
                public void onFirmwareUpdateFail(String errorMessage) {
                    // A failed update shows its message for 5000 ms and stops the Bluetooth
                    // service.
                    firmwareLoadingComplete(errorMessage, true);
                }

                @Override
                public void onUpdatedHardwareID(String hardwareID) {
                    Bundle bundle = new Bundle();
                    // The hardware ID is logged as an analytics view-item event.
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "hardware");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, hardwareID);
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                }
            });
        }
        return drhdDevice;
    }

    public void sendPacket(byte[] bytes) {
        // Outgoing packets are dropped, not queued, when there is no Bluetooth fragment or while a
        // firmware upload is in progress.
        if (frgBluetooth == null) {
            return;
        }
        if (frgBluetooth.isUploadStarted()) {
            return;
        }
        frgBluetooth.send_packet(bytes);
    }

    @Override
    public void updateDevInfo() {
        // Modes 22 and 23 hide the info text and the transponder button. clearErrorMessage keeps
        // tvInfo hidden for both.
        if (mode == Constants.PROGRAM_MODE_STARTMENU || mode == Constants.PROGRAM_MODE_FIRMWARE_UPDATE_REQUEST) {
            tvInfo.setVisibility(View.GONE);
            btInfo.setVisibility(View.GONE);
        } else {
            // In the other modes the info line shows the device's LNB text and the button its
            // satellite text.
            tvInfo.setText(drhdDevice.getLnbInfoString());
            btInfo.setText(drhdDevice.getSatButtonInfo());
            tvInfo.setVisibility(View.VISIBLE);
            btInfo.setVisibility(View.VISIBLE);
            if (frgSpectrumIndicator != null) {
                frgSpectrumIndicator.toggleFragmentControls();
            }
            if (menu == null) return;
            // In spectrum, constellation and blind scan the measures item follows isReadyForLock
            // on every update; in the other modes setMode decides it.
            if (mode == Constants.PROGRAM_MODE_SPECTRUM || mode == Constants.PROGRAM_MODE_CONSTELLATION || mode == Constants.PROGRAM_MODE_BLINDSCAN) {
                final MenuItem measures = menu.findItem(R.id.measures);
                if (measures != null) {
                    measures.setVisible(drhdDevice.isReadyForLock());
                }
            }
        }
    }

    void refreshSpectrumInterface() {
        if (frgSpectrumMain == null) {
            return;
        }
        // Switches controls and redraws the spectrum, then updates the indicator's controls.
        frgSpectrumMain.toggleFragmentControls();
        frgSpectrumMain.refresh();
        frgSpectrumIndicator.toggleFragmentControls();
    }

    void refreshMeasuresInterface() {
        if (frgMeasures == null) {
            return;
        }
        frgMeasures.invalidateInterface();
    }

    @Override
    public void setSpectrumPointer() {
        if (frgSpectrumMain == null) {
            return;
        }
        // The spectrum pointer is placed at the base port's intermediate frequency.
        final int intermediateFreq = drhdDevice.getBasePort().getIntermediateFreq();
        frgSpectrumMain.setPointerFrequency(intermediateFreq);
    }

    @Override
    public void showBandDialog(@Nullable BaseTransponder transponder) {
        final Intent intent = new Intent(this, ConvertersActivity.class);
        // The converter editor gets the device's current transponder in serialized form and the
        // working mode, with restricted set to false.
        intent.putExtra("transponder", drhdDevice.getTransponder().serialize());
        intent.putExtra("working_mode", drhdDevice.getWorkingMode());
        intent.putExtra("restricted", false);
        startActivity(intent);
    }

    @Override
    public void dispatchPacket(Bundle data) {
        // A bundle may carry several keys, each handled in turn: "buffer" bytes go to the device
        // parser, "packetCounter" counts one packet, and "err_pc" adds that error count and
        // refreshes the info line.
        if (data.containsKey("buffer")) {
            drhdDevice.dispatchPacket(data.getByteArray("buffer"));
        }
        if (data.containsKey("packetCounter")) {
            drhdDevice.addPacket();
        }
        if (data.containsKey("err_pc")) {
            drhdDevice.addErrorPacket(data.getInt("err_pc"));
            updateDevInfo();
        }
    }

    @Override
    public ScaleView.ScaleViewMode getLastScaleMode() {
        return lastScaleMode;
    }

    @Override
    public void setLastScaleMode(ScaleView.ScaleViewMode mode) {
        this.lastScaleMode = mode;
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    public void launchPreferenceScreen(final String whichFragment) {
        // The Handler posts to the calling thread's looper, so the preference screen starts 100 ms
        // later with the chosen fragment name as an extra.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), MainPreferenceActivity.class);
                intent.putExtra("preference_fragment", whichFragment);
                startActivity(intent);
            }
        }, 100);
    }

    @Override
    public void showSettingsDialog() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final SettingsDialogFragment dialog = new SettingsDialogFragment();
        dialog.setSettingsDialogListener(new SettingsDialogFragment.SettingsDialogListener() {
            @Override
            public void onSelected(int which) {
                // The settings dialog is dismissed before acting. Choices: 0 about, 1 update
                // check, 2 language, 3 reset, 4 logging settings; other values do nothing.
                dialog.dismiss();
                switch (which) {
                    case 0:
                        aboutProgram();
                        break;
                    case 2:
                        final LanguageDialogFragment languageDialogFragment = LanguageDialogFragment.newInstance();
                        // Once a language is picked, its dialog closes and recreate rebuilds this
                        // activity and its views.
                        languageDialogFragment.setDialogListener(() -> {
                            languageDialogFragment.dismiss();
                            recreate();
                        });
                        languageDialogFragment.show(getSupportFragmentManager(), "showLng");
                        break;
                    case 4:
                        launchPreferenceScreen("LoggingSettingsFragment");
                        break;
                    case 3:
                        showResetPreferencesDialog();
                        break;
                    case 1:
                        checkUpdates();
                        break;
                }
            }
        });
        dialog.show(fragmentManager, "settings");
    }

    private void checkUpdates() {
        // Starts the download via UpdateDownloader and logs an "updateCheck" event.
        final UpdateDownloader updateDownloader = new UpdateDownloader(this);
        updateDownloader.download();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT, "updateCheck");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void checkVersion() {
        // Compares the hash of the current version name with the stored one; on a mismatch all
        // preferences return to defaults and the new hash is stored. If the version name cannot be
        // read, nothing is reset.
        int versionHash = preferenceHelper.getVersionHash();
        final String versionInfo = getVersionInfo();
        if (versionInfo == null) {
            return;
        }
        if (versionInfo.hashCode() != versionHash) {
            preferenceHelper.resetToDefaults();
            preferenceHelper.setVersionHash(versionInfo);
        }
    }

    @Override
    public FirebaseAnalytics getFirebaseAnalytics() {
        return this.firebaseAnalytics;
    }
}
