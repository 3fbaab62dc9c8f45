/*
 * Declares what the main activity offers other parts of the app. This covers Bluetooth connect and
 * status calls, dispatch of device packets carried in a Bundle, and mode and span changes. It also
 * covers dialogs, toasts and error messages, plus getters for the shared device, beeper, location
 * and analytics objects.
 */
package com.eltenex.finder500.interfaces;

import android.location.Location;
import android.os.Bundle;

import com.eltenex.base.BaseTransponder;
import com.eltenex.finder500.base.Beeper;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.views.ScaleView;
import com.google.firebase.analytics.FirebaseAnalytics;

public interface MainActivityInterface {
    void connectBt();

    void restoreSpectrumInfo();

    void selectTransponder(Constants.WorkMode workMode, int index);

    void dispatchPacket(Bundle bundle);

    void selectReport();

    void testDropBt();

    void requestBt();

    void clearErrorMessage();

    void updateDevInfo();

    FirebaseAnalytics getFirebaseAnalytics();

    Location getLocation();

    void setBtStatus(boolean state);

    void showBandDialog(BaseTransponder transponder);

    void showMapPointer();

    void firmwareLoadingComplete(String result, boolean error);

    void setMode(int mode);

    void setSpectrumPointer();

    void showConstellation();

    DrhdDevice getDrhdDevice();

    void showSettingsDialog();

    void setSpan(int upFreq, boolean sat);

    void showManual();

    void showToast(String s);

    /**
     * Unlike the String overload, this one takes a string resource id and a toast length.
     */
    void showToast(int resource, int length);

    void showErrorMessage(String errorMessage, long errorTimeStamp);

    void setSound(boolean enabled);

    Beeper getBeeper();

    /**
     * Paired with getLastScaleMode, so a chosen scale mode can be stored and read back through the
     * interface.
     */
    void setLastScaleMode(ScaleView.ScaleViewMode mode);

    ScaleView.ScaleViewMode getLastScaleMode();

    void showShortToast(String message);

    void setHardwareInfo(Bundle bundle);
}
