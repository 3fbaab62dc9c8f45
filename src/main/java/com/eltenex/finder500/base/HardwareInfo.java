/*
 * Decodes the device's status packet into smoothed supply, battery and LNB readings, hardware and
 * firmware versions and a hardware ID. These are then turned into feature flags, status texts and
 * a battery icon. setServiceInfo takes each packet, updates every reading, checks the bundled
 * firmware assets against the reported versions, stores a changed hardware ID and then notifies
 * the listener. Firmware images are looked up in the asset folder bin, and in debug mode first in
 * the Download folder of external storage. reset clears all readings and versions, and the
 * constructor runs it too.
 */
package com.eltenex.finder500.base;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;

import com.eltenex.finder500.R;
import com.eltenex.finder500.helpers.PreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class HardwareInfo {

    public interface HardwareInfoListener {
        void onHardwareInfoChanged(HardwareInfo hardSettings);
        void onSoftwareUploadNeed();
        void onFirmwareUpdateFail(String cause);
        void onUpdatedHardwareID(String id);
    }


    public enum Demods {
        RSA,
        MXL,
        IROHA
    }

    private static final String TAG = "HardwareInfo";
    /**
     * Smoothing weight for the supply, LNB voltage and LNB current readings; BATT_MMA plays the
     * same role for the battery.
     */
    private static final int MMA = 3;
    private static final int BATT_MMA = 3;
    /**
     * A jump larger than these thresholds replaces a reading outright instead of being averaged
     * in.
     */
    private static final int TRESHOLD_BATT = 200; //mV
    private static final float TRESHOLD_V = 2f;
    private static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    /**
     * Descending battery thresholds compared against batt1000xV. The percent loop reads the first
     * ten, and getServiceIcon uses the first and the eleventh as its full and empty limits.
     */
    private final char[] charge_std = new char[] {
            0x2134,
            0x1F2C,
            0x1E5A,
            0x1D7E,
            0x1CC0,
            0x1C20,
            0x1B59,
            0x1AE0,
            0x1A5E,
            0x19D2,
            0x18F6,
            0x1770
    };

    private final Context context;
    private float psu10xV;
    private int batt1000xV;
    private float lnb10xV;
    private int lnbA;
    private boolean charged;
    private volatile int softVersion;
    private int hardVersion;

    private String hardwareID;
    private String storedHardwareID = null;

    private HardwareInfoListener listener;
    private byte errors[];

    private HardwareInfo(Context context) {
        this.context = context;
        // reset runs before any listener can be set, so its notification goes nowhere here.
        // Loading the stored ID means the first packet only reports an ID that differs from the
        // one already saved; reset keeps that stored ID.
        reset();
        checkStoredHID();
    }

    static HardwareInfo createHardwareInfo(Context context) {
        return new HardwareInfo(context);
    }

    private void checkStoredHID() {
        storedHardwareID = preferenceHelper.getHardwareId();
    }

    private static int byte2ToInt(byte[] bytes) {
        int value = 0;
        if (bytes.length == 2) {
            // Big-endian: {0x01, 0x02} gives 258, and any length other than two gives 0.
            value = ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);  //index0 - MSB
        }
        return value;
    }

    public void setHardwareInfoListener(HardwareInfoListener listener) {
        this.listener = listener;
    }

    public void setServiceInfo(Bundle bundle) {
        // The bundle must carry the packet under the key nit_sdt_buffer.
        setServiceInfo(bundle.getByteArray("nit_sdt_buffer"));
    }

    void setServiceInfo(byte[] buffer){
        // Packet layout: bytes 2-3 hold the battery, 4-5 the LNB voltage, 6-7 the supply and 8-9
        // the LNB current, each big-endian and masked to 10 bits (0 to 1023). The packet is
        // expected to hold at least 22 bytes.
        setBatt1000xV(byte2ToInt(Arrays.copyOfRange(buffer, 2, 4)) & 0x3FF);
        setLnb10xV(byte2ToInt(Arrays.copyOfRange(buffer, 4, 6)) & 0x3FF);
        setPsu10xV(byte2ToInt(Arrays.copyOfRange(buffer, 6, 8)) & 0x3FF);
        setLnbA(byte2ToInt(Arrays.copyOfRange(buffer, 8, 10)) & 0x3FF);
        // Charging is reported only when bit 0 of byte 10 is set and the supply reads above 8 V
        // (80 in tenths). The supply was updated just above, so this uses the fresh value.
        charged = isBitSet(buffer[10], 0) & getPsu10xV() > 8f * 10;
        hardVersion = buffer[11] & 0XFF;
        softVersion = byte2ToInt(Arrays.copyOfRange(buffer, 12, 14)) & 0x3FF;
        // Outside debug mode, every packet is checked against the bundled firmware. If no asset
        // exists for this hardware, a failure is reported; if the asset has a different version,
        // an upload is requested. A listener must be set before packets arrive here.
        if (!preferenceHelper.getDebugMode()) {
            int curNok = getSoftVersionForThisHardware(hardVersion);
            if (curNok == -1) {
                listener.onFirmwareUpdateFail(context.getString(R.string.hw_not_supported));
            } else {
                if (curNok != softVersion) {
                    listener.onSoftwareUploadNeed();
                }
            }
        }

        // Bytes 14-21 form the hardware ID, and a change from the stored ID is saved before the
        // listener hears of it.
        hardwareID = Util.bytesToHex(Arrays.copyOfRange(buffer, 14, 22));

        if (!hardwareID.equals(storedHardwareID)) {
            preferenceHelper.setHardwareId(hardwareID);
            storedHardwareID = hardwareID;
            if (listener != null) {
                listener.onUpdatedHardwareID(hardwareID);
            }
        }
        if (listener != null) {
            listener.onHardwareInfoChanged(this);
        }
    }

    /**
     * Scans asset names of the form drhd_<hw>_<sw>.bin, split on '_' and '.', and returns the
     * first sw whose hw equals hardVersion in decimal. For example, drhd_129_45.bin gives 45 for
     * hardware 0x81. No match, or a listing error, gives -1.
     */
    private int getSoftVersionForThisHardware(int hardVersion) {
        int ver = -1;
        AssetManager am;
        am = context.getResources().getAssets();
        try {
            String[] afds = am.list("bin");
            for (String afd : afds) {

                String[] names = afd.split("[_.]");
                if (names[0].toLowerCase().equals("drhd")) {// check filename and extentions
                    if (Integer.parseInt(names[1]) == hardVersion) {
                        if (names[3].toLowerCase().equals("bin")) {
                            try {
                                return Integer.parseInt(names[2]);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return ver;
    }

    /**
     * Opens the bundled image for this hardware only if its version differs from softVersion.
     * Every matching name is visited, so the last qualifying asset in the listing wins, and any
     * error leaves the stream null.
     */
    private FileInputStream getEmbeddedDrhdFile(int hardVersion, int softVersion) {
        AssetManager am;
        FileInputStream is = null;
        am = context.getResources().getAssets();
        try {
            String[] afds = am.list("bin");
            for (String afd : afds) {

                String[] names = afd.split("[_.]");
                if (names[0].toLowerCase().equals("drhd")) {// check filename and extentions
                    if (Integer.parseInt(names[1]) == hardVersion) {
                        if (names[3].toLowerCase().equals("bin")) {
                            try {
                                int hardV = Integer.parseInt(names[1]);
                                int softV = Integer.parseInt(names[2]);
                                AssetFileDescriptor afd1 = am.openFd("bin/" + afd);
                                if(hardV==hardVersion && softV!=softVersion ){
                                    is = afd1.createInputStream();
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * In debug mode, the file in Download is preferred and the bundled image is the fallback. A
     * null result is reported as unknown hardware and then returned. The caller owns the returned
     * stream and must close it.
     */
    public FileInputStream getNewestSoft(int hardVersion, int softVersion) {
        FileInputStream is = null;
        if(preferenceHelper.getDebugMode()){
            is = getDebugDrhdFile();
            if(is==null){
                is = getEmbeddedDrhdFile(hardVersion, softVersion);
            }
            if (is == null) {
                listener.onFirmwareUpdateFail(context.getString(R.string.unknown_hw));
            }
        }else {
            is = getEmbeddedDrhdFile(hardVersion, softVersion);
            if (is == null) {
                listener.onFirmwareUpdateFail(context.getString(R.string.unknown_hw));
            }
        }
        return is;
    }

    private FileInputStream getDebugDrhdFile() {
        FileInputStream is;
        is = null;
        // Resolves to <external storage>/Download/drhd.bin; a missing file, or a directory at that
        // path, gives null.
        String debug_loc = File.separator + "Download" + File.separator + "drhd.bin";
        File debug_drhd = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + debug_loc);
        if (debug_drhd.exists() && debug_drhd.isFile()) {
            try {
                is = new FileInputStream(debug_drhd);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return is;
    }



    public float getPsu10xV() {
        return psu10xV;
    }

    private void setPsu10xV(int value) {
        // The raw value 0 to 1023 is scaled by 0.202 into tenths of a volt, so raw 512 gives
        // 103.4, shown as 10.3 V.
        float newPsu10xV = (float) ((((double) value) * 206.84799999999998) / 1024);
        if (Math.abs(psu10xV - newPsu10xV) > TRESHOLD_V) {
            psu10xV = newPsu10xV;
        } else {
            // Changes of up to 2 tenths are averaged with weight MMA: old 100 and new 101.5 give
            // (100*2+101.5)/3 = 100.5.
            psu10xV = (psu10xV * (MMA - 1) + newPsu10xV) / MMA;
        }
    }

    private String getS_1_10(int v_1_10) {
        float v1 = ((float) v_1_10)/10f;
        return String.format(Locale.getDefault(),"%.1f", v1);
    }

    private int getBatt1000xV() {
        return batt1000xV;
    }

    private void setBatt1000xV(int value) {
        // The raw value is scaled by about 11.4 and truncated, so raw 512 gives 5836. Changes of
        // up to 200 are averaged in integers: old 5800 and new 5836 give 17436/3 = 5812.
        int new_batt1000xV = (int) ((((float)value) * 11673.6f) / 1024);
        if (Math.abs(batt1000xV - new_batt1000xV) > TRESHOLD_BATT) {
            batt1000xV = new_batt1000xV;
        } else {
            batt1000xV = (batt1000xV * (BATT_MMA - 1) + new_batt1000xV) / BATT_MMA;
        }
    }

    public float getLnb10xV() {
        return lnb10xV;
    }

    private void setLnb10xV(int value) {
        // Uses the same scale as the supply, minus 3.3 tenths and floored at zero: raw 600 gives
        // about 121.2 - 3.3 = 117.9.
        float new10xV = (float) (Math.max(0.0, ((double) value) * 206.84799999999998 / 1024 - 3.3f));
        if (Math.abs(lnb10xV - new10xV) > 2) {
            lnb10xV = new10xV;
        } else {
            lnb10xV = (lnb10xV * (MMA - 1) + new10xV) / MMA;
        }
    }

    public int getLnbA() {
        return lnbA;
    }

    private void setLnbA(int value) {
        // The factors come to roughly raw * 16 / 13, truncated toward zero, so raw 130 gives about
        // 160, which getSmallInfo shows as mA. Jumps above 5 replace the value, and smaller ones
        // are integer-averaged.
        int newLnbA = (int) (((double) value) * 40.96 * 20. / 13. / 1024 / 0.05f);
        if (Math.abs(lnbA - newLnbA) > 5) {
            lnbA = newLnbA;
        } else {
            lnbA = (lnbA * (MMA - 1) + newLnbA) / MMA;
        }
    }

    private boolean isCharged() {
        return charged;
    }

    private boolean isBatteryInstalled() {
        return charged;
    }

    public int getSoftVersion() {
        return softVersion;
    }

    public int getHardVersion() {
        return hardVersion;
    }

    /**
     * Walks the table up to the first of its first ten entries that lies below the battery
     * reading, and maps where it stopped to a percent. Stopping at index 2 gives level 3 and so
     * 80. A reading above entry 0 gives 100, and one at or below all ten entries gives 0.
     */
    private int getBatteryPercent(){
        int level=1;
        for (level=1; level<11; level++){
            if (charge_std[level-1] >= batt1000xV ) continue;
            else break;
        }
        return (11-level)*10;
    }


    public boolean isMxlEnable() {
        // Each of these versions is also in the RDA set, so terrestrial support always comes with
        // satellite support.
        return hardVersion==0x81 || hardVersion==0x85 || hardVersion==0x87 || hardVersion==0x91;
    }

    public boolean isSatEnable() {
        return isRdaEnable();
    }

    public boolean isWrlEnable() {
        return isRdaEnable() || isIrohaEnable();
    }

    public boolean isIrohaEnable() {
        return hardVersion==0x55;
    }
    public boolean isTerEnable(){ return isMxlEnable();}

    public boolean isRdaEnable() {
        return  hardVersion==0x80 || hardVersion==0x81 || hardVersion==0x85 ||
                hardVersion==0x86 || hardVersion==0x87 || hardVersion==0x90 ||
                hardVersion==0x91;
    }

    public String getAboutString(){
        String field;
        // Hardware version 0, as after reset, shows the none string instead of device details.
        if (hardVersion == 0)
            field = context.getString(R.string.none);
        else {
            field = String.format(Locale.getDefault(), "Dr.HD %s\nSW: %d\nHW: %d\nHW ID: %s\nMAC: %s",
                    getHardwareName(),
                    getSoftVersion(),
                    hardVersion,
                    getHardwareID(),
                    preferenceHelper.getMacAddress());
        }
        return String.format(Locale.getDefault(), "%s: %s", context.getString(R.string.connected), field);
    }

    public String getSmallInfo(boolean onlyPSU) {
        String smallInfo = "";
        // The result is empty while the hardware version is 0. The supply text appears only above
        // 1 V (10 tenths).
        if (hardVersion > 0) {
            if (onlyPSU) {
                if (getPsu10xV() > 1f * 10) {
                    smallInfo += String.format(Locale.getDefault(), "DC:%.1fV", (getPsu10xV() / 10f));
                }
            } else {
                smallInfo += String.format(Locale.getDefault(), "LNB:%.1fV %dmA", (getLnb10xV() / 10f), getLnbA());
            }
        }
        return smallInfo;
    }

    public String getHardwareName() {
        String hardwareName;
        // Versions 1 to 3 have fixed names, and any other version falls back to the app name.
        switch (hardVersion) {
            case 1:
                hardwareName = "500S";
                break;
            case 2:
                hardwareName = "500T";
                break;
            case 3:
                hardwareName = "500 Combo";
                break;
            default:
                hardwareName = context.getString(R.string.app_name);
                break;
        }
        return hardwareName;
    }

    public int getServiceIcon() {
        int resId = R.drawable.ic_batt_none;

        // Decision order: no versions known; then an external supply above 8 V, which gives the
        // charging or plain DC icon; then the battery level from the thresholds table.
        if (hardVersion == 0 && softVersion == 0) {
            resId = R.drawable.ic_batt_none;
        } else if (getPsu10xV() > 8 * 10) {
            if (isCharged()) {
                resId = R.drawable.ic_batt_charge;
            } else {
                resId = R.drawable.ic_batt_dc;
            }
        } else {
            if (getBatt1000xV() > charge_std[0]) {
                resId = R.drawable.ic_batt_100;
            } else {
                if (getBatt1000xV() < charge_std[10]) {
                    resId = R.drawable.ic_batt_0;
                } else {
                    // The percent is a multiple of 10, so dividing by 20 groups 0-10, 20-30,
                    // 40-50, 60-70 and 80-100. Below 7 can only mean exactly 0, which gets the
                    // empty icon.
                    switch (getBatteryPercent()/20) {
                        case 0:
                            resId = R.drawable.ic_batt_20;
                            if(getBatteryPercent() < 7)resId = R.drawable.ic_batt_0;
                            break;
                        case 1:
                            resId = R.drawable.ic_batt_40;
                            break;
                        case 2:
                            resId = R.drawable.ic_batt_60;
                            break;
                        case 3:
                            resId = R.drawable.ic_batt_80;
                            break;
                        case 4:
                        case 5:
                            resId = R.drawable.ic_batt_100;
                            break;
                    }
                }
            }
        }
        return resId;
    }

    public String getHardwareID() {
        return hardwareID;
    }

    /**
     * With the readings at zero, the next sample goes past the averaging thresholds and is taken
     * as it is, unless it is itself close to zero.
     */
    public void reset() {
        psu10xV = 0;
        batt1000xV = 0;
        lnb10xV = 0;
        lnbA = 0;
        charged = false;
        softVersion = 0;
        hardVersion = 0;
        hardwareID = "";
        if (listener != null) listener.onHardwareInfoChanged(this);
    }

    private boolean isBitSet(byte b, int bit)
    {
        return (b & (1 << bit)) == (1 << bit);
    }
}
