/*
 * Keeps the app's settings in the default SharedPreferences of the application context, behind one
 * instance that is created on first use. Getters read a key from PreferenceNames and fall back to
 * a default written in the code when the key is missing. For numbers kept as text, some getters
 * also fall back when the text cannot be parsed. Setters write with apply(), so the in-memory
 * value changes at once and the disk write happens in the background. Transponders and converters
 * are stored as the text from their serialize() method and rebuilt with Gson. The getters carry
 * @ProfilePreference with their key, so reflection can read which getter goes with which key.
 */
package com.eltenex.finder500.helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.eltenex.base.Multiplex;
import com.eltenex.base.Transponder;
import com.eltenex.base.WirelessTransponder;
import com.eltenex.finder500.FinderApplication;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.interfaces.Constants;
import com.google.gson.Gson;

public class PreferenceHelper {
    private static PreferenceHelper instance;

    /**
     * Set only inside getInstance. Every other method dereferences it, and the private constructor
     * leaves getInstance as the only way to get an instance.
     */
    private SharedPreferences prefs;

    private PreferenceHelper()
    {

    }

    /**
     * The first call needs FinderApplication to be available, because it fetches the application
     * context to open the default preference file. Later calls return the same instance and the
     * same prefs.
     */
    public static PreferenceHelper getInstance()
    {
        if (instance == null)
        {
            instance = new PreferenceHelper();
            instance.prefs = PreferenceManager.getDefaultSharedPreferences(FinderApplication.getInstance().getApplicationContext());
        }
        return instance;
    }

    /**
     * Removes every key in the default preference file, not only the ones named here. Afterwards
     * each getter returns its coded default, for example 1200 from getSpan() and WM_SAT from
     * getWorkingMode().
     */
    public void resetToDefaults()
    {
        prefs.edit().clear().apply();
    }

    /**
     * This value is stored as text and parsed here. A missing key gives 1000, but stored text that
     * is not a whole number gives 0, not the default.
     */
    @ProfilePreference(name = PreferenceNames.MAX_SPECTRUM_DELAY)
    public int getMaxSpectrumDelay()
    {
        String maxTimeStr = prefs.getString(PreferenceNames.MAX_SPECTRUM_DELAY, "1000");
        int maxTime = 0;
        try
        {
            maxTime = Integer.parseInt(maxTimeStr);
        }
        catch (NumberFormatException e)
        {
            maxTime = 0;
        }
        return maxTime;
    }

    /**
     * This value is stored as text, and the result is never below 1. A missing key gives 2, "0" or
     * "-5" give 1, and unparsable text also gives 1.
     */
    @ProfilePreference(name = PreferenceNames.SPECTRUM_MMA)
    public int getSpectrumMma()
    {
        int mma = 1;
        String mmaStr = prefs.getString(PreferenceNames.SPECTRUM_MMA, "2");
        try
        {
            mma = Math.max(1,Integer.parseInt(mmaStr));
        }
        catch (NumberFormatException e)
        {
            mma = 1;
        }
        return mma;
    }

    @ProfilePreference(name = PreferenceNames.TECHNICIAN_NAME)
    public String getTechnicianName()
    {
        return prefs.getString(PreferenceNames.TECHNICIAN_NAME, "");
    }

    public void setTechnicianName (String name)
    {

        prefs.edit().putString(PreferenceNames.TECHNICIAN_NAME, name).apply();
    }

    /**
     * All four spectrum display toggles default to true.
     */
    @ProfilePreference(name = PreferenceNames.SHOW_SPECTRUM_MAX)
    public Boolean getShowSpectrumMax()
    {
        return prefs.getBoolean(PreferenceNames.SHOW_SPECTRUM_MAX, true);
    }

    @ProfilePreference(name = PreferenceNames.SHOW_SPECTRUM_MIN)
    public Boolean getShowSpectrumMin()
    {
        return prefs.getBoolean(PreferenceNames.SHOW_SPECTRUM_MIN, true);
    }

    @ProfilePreference(name = PreferenceNames.SHOW_SPECTRUM_AVG)
    public Boolean getShowSpectrumAvg()
    {
        return prefs.getBoolean(PreferenceNames.SHOW_SPECTRUM_AVG, true);
    }

    @ProfilePreference(name = PreferenceNames.SHOW_SPECTRUM_LEVELS)
    public Boolean getShowSpectrumLevels()
    {
        return prefs.getBoolean(PreferenceNames.SHOW_SPECTRUM_LEVELS, true);
    }

    /**
     * Defaults to 2. getInt throws ClassCastException if the key holds another type, so this key
     * must only be written as an int, for example through setDiseqcType.
     */
    @ProfilePreference(name = PreferenceNames.DISEQC_TYPE)
    public int getDiseqcType()
    {
        return prefs.getInt(PreferenceNames.DISEQC_TYPE, 2);
    }

    public void setDiseqcType(int diseqcType)
    {
        prefs.edit().putInt(PreferenceNames.DISEQC_TYPE, diseqcType).apply();
    }

    @ProfilePreference(name = PreferenceNames.MAC_ADDRESS)
    public String getMacAddress()
    {
        return prefs.getString(PreferenceNames.MAC_ADDRESS, "");
    }

    public void setMacAddress(String macAddress)
    {
        prefs.edit().putString(PreferenceNames.MAC_ADDRESS, macAddress).apply();
    }

    /**
     * Each working mode has its own reference-level key and setter, and all three default to 90.
     */
    @ProfilePreference(name = PreferenceNames.REF_LEVEL_SAT)
    public int getRefLevel()
    {
        return prefs.getInt(PreferenceNames.REF_LEVEL_SAT, 90);
    }

    public void setRefLevel(int level)
    {
        prefs.edit().putInt(PreferenceNames.REF_LEVEL_SAT, level).apply();
    }

    @ProfilePreference(name = PreferenceNames.REF_LEVEL_TER)
    public int getRefLevelTer()
    {
        return prefs.getInt(PreferenceNames.REF_LEVEL_TER, 90);
    }

    public void setRefLevelTer(int level)
    {
        prefs.edit().putInt(PreferenceNames.REF_LEVEL_TER, level).apply();
    }

    @ProfilePreference(name = PreferenceNames.REF_LEVEL_WRL)
    public int getRefLevelWrl()
    {
        return prefs.getInt(PreferenceNames.REF_LEVEL_WRL, 90);
    }

    public void setRefLevelWrl(int level)
    {
        prefs.edit().putInt(PreferenceNames.REF_LEVEL_WRL, level).apply();
    }

    /**
     * Auto-connect defaults to true, and the reference-level calibration flag defaults to false.
     */
    @ProfilePreference(name = PreferenceNames.MAC_AUTOCONNECT)
    public Boolean getMacAutoConnect()
    {
        return prefs.getBoolean(PreferenceNames.MAC_AUTOCONNECT, true);
    }

    @ProfilePreference(name = PreferenceNames.REFLEVEL_CAL)
    public boolean getRefLevelCal()
    {
        return prefs.getBoolean(PreferenceNames.REFLEVEL_CAL, false);
    }

    /**
     * The span defaults differ by mode: 1200 for SAT, 700 for TER and 2000 for WRL.
     */
    @ProfilePreference(name = PreferenceNames.SPAN_SAT)
    public int getSpan()
    {
        return prefs.getInt(PreferenceNames.SPAN_SAT, 1200);
    }

    public void setSpan(int span)
    {
        prefs.edit().putInt(PreferenceNames.SPAN_SAT, span).apply();
    }

    @ProfilePreference(name = PreferenceNames.SPAN_TER)
    public int getSpanTer()
    {
        return prefs.getInt(PreferenceNames.SPAN_TER, 700);
    }

    public void setSpanTer(int span)
    {
        prefs.edit().putInt(PreferenceNames.SPAN_TER, span).apply();
    }

    @ProfilePreference(name = PreferenceNames.SPAN_WRL)
    public int getSpanWrl()
    {
        return prefs.getInt(PreferenceNames.SPAN_WRL, 2000);
    }

    public void setSpanWrl(int span)
    {
        prefs.edit().putInt(PreferenceNames.SPAN_WRL, span).apply();
    }

    /**
     * setWorkingMode stores the enum's toString(). Only "WM_TER" and "WM_WRL" are matched, so a
     * missing key, an empty string or any other text falls back to WM_SAT.
     */
    @ProfilePreference(name = PreferenceNames.WORKING_MODE)
    public Constants.WorkMode getWorkingMode()
    {
        String s = prefs.getString(PreferenceNames.WORKING_MODE, "");
        switch (s)
        {
            case "WM_TER": return Constants.WorkMode.WM_TER;
            case "WM_WRL": return Constants.WorkMode.WM_WRL;
            default: return Constants.WorkMode.WM_SAT;
        }
    }

    /**
     * workingMode must not be null, because toString() is called on it. The stored text matches
     * getWorkingMode's cases only while WorkMode.toString() returns the constant name.
     */
    public void setWorkingMode(Constants.WorkMode workingMode)
    {
        prefs.edit().putString(PreferenceNames.WORKING_MODE, workingMode.toString()).apply();
    }

    /**
     * Returns null when nothing has been stored. Otherwise Gson parses a new object on every call,
     * so changes to that object are not saved until setSatTransponder is called.
     */
    @ProfilePreference(name = PreferenceNames.SAT_TRANSPONDER)
    public Transponder getSatTransponder()
    {
        String s = prefs.getString(PreferenceNames.SAT_TRANSPONDER, null);
        if (s != null)
        {
            Gson gson = new Gson();
            return gson.fromJson(s, Transponder.class);
        }
        else
        {
            return null;
        }
    }

    /**
     * getSatTransponder parses the stored text with Gson, so serialize() must produce JSON that
     * maps onto Transponder. A null argument throws at the serialize() call.
     */
    public void setSatTransponder(Transponder transponder)
    {
        prefs.edit().putString(PreferenceNames.SAT_TRANSPONDER, transponder.serialize()).apply();
    }

    /**
     * Same pattern as getSatTransponder, but for a Multiplex under the TER key.
     */
    @ProfilePreference(name = PreferenceNames.TER_TRANSPONDER)
    public Multiplex getTerTransponder()
    {
        String s = prefs.getString(PreferenceNames.TER_TRANSPONDER, null);
        if (s != null)
        {
            Gson gson = new Gson();
            return gson.fromJson(s, Multiplex.class);
        }
        else
        {
            return null;
        }
    }

    public void setTerTransponder(Multiplex transponder)
    {
        prefs.edit().putString(PreferenceNames.TER_TRANSPONDER, transponder.serialize()).apply();
    }

    /**
     * Same pattern again, but for a WirelessTransponder under the WRL key.
     */
    @ProfilePreference(name = PreferenceNames.WRL_TRANSPONDER)
    public WirelessTransponder getWrlTransponder()
    {
        String s = prefs.getString(PreferenceNames.WRL_TRANSPONDER, null);
        if (s != null)
        {
            Gson gson = new Gson();
            return gson.fromJson(s, WirelessTransponder.class);
        }
        else
        {
            return null;
        }
    }

    public void setWrlTransponder(WirelessTransponder transponder)
    {
        prefs.edit().putString(PreferenceNames.WRL_TRANSPONDER, transponder.serialize()).apply();
    }

    /**
     * The power setting defaults to 0 in all three modes.
     */
    @ProfilePreference(name = PreferenceNames.SAT_POWER)
    public int getSatPower()
    {
        return prefs.getInt(PreferenceNames.SAT_POWER, 0);
    }

    public void setSatPower(int power)
    {
        prefs.edit().putInt(PreferenceNames.SAT_POWER, power).apply();
    }

    @ProfilePreference(name = PreferenceNames.TER_POWER)
    public int getTerrestrialPower()
    {
        return prefs.getInt(PreferenceNames.TER_POWER, 0);
    }

    public void setTerrestrialPower(int power)
    {
        prefs.edit().putInt(PreferenceNames.TER_POWER, power).apply();
    }

    @ProfilePreference(name = PreferenceNames.WRL_POWER)
    public int getWirelessPower()
    {
        return prefs.getInt(PreferenceNames.WRL_POWER, 0);
    }

    public void setWirelessPower(int power)
    {
        prefs.edit().putInt(PreferenceNames.WRL_POWER, power).apply();
    }

    /**
     * The three converter getters have the same shape and differ only in their key. Each returns
     * null until its matching setter has run.
     */
    @ProfilePreference(name = PreferenceNames.SAT_CONVERTER)
    public Converter getSatConverter()
    {
        String s = prefs.getString(PreferenceNames.SAT_CONVERTER, null);
        if (s != null)
        {
            Gson gson = new Gson();
            return gson.fromJson(s, Converter.class);
        }
        else
        {
            return null;
        }
    }

    @ProfilePreference(name = PreferenceNames.TER_CONVERTER)
    public Converter getTerConverter()
    {
        String s = prefs.getString(PreferenceNames.TER_CONVERTER, null);
        if (s != null)
        {
            Gson gson = new Gson();
            return gson.fromJson(s, Converter.class);
        }
        else
        {
            return null;
        }
    }

    @ProfilePreference(name = PreferenceNames.WRL_CONVERTER)
    public Converter getWrlConverter()
    {
        String s = prefs.getString(PreferenceNames.WRL_CONVERTER, null);
        if (s != null)
        {
            Gson gson = new Gson();
            return gson.fromJson(s, Converter.class);
        }
        else
        {
            return null;
        }
    }

    /**
     * Stores the serialize() output under the SAT key, which getSatConverter later parses with
     * Gson as a Converter.
     */
    public void setSatConverter(Converter converter)
    {
        prefs.edit().putString(PreferenceNames.SAT_CONVERTER, converter.serialize()).apply();
    }

    public void setTerConverter(Converter converter)
    {
        prefs.edit().putString(PreferenceNames.TER_CONVERTER, converter.serialize()).apply();
    }

    public void setWrlConverter(Converter converter)
    {
        prefs.edit().putString(PreferenceNames.WRL_CONVERTER, converter.serialize()).apply();
    }

    /**
     * The editor selections for SAT, TER and WRL each default to position 0.
     */
    public void setEditorSelectedSat(int position)
    {
        prefs.edit().putInt(PreferenceNames.SAT_EDITOR_SELECTED, position).apply();
    }

    @ProfilePreference(name = PreferenceNames.SAT_EDITOR_SELECTED)
    public int getEditorSelectedSat()
    {
        return prefs.getInt(PreferenceNames.SAT_EDITOR_SELECTED, 0);
    }

    public void setEditorSelectedTer(int position)
    {
        prefs.edit().putInt(PreferenceNames.TER_EDITOR_SELECTED, position).apply();
    }

    @ProfilePreference(name = PreferenceNames.TER_EDITOR_SELECTED)
    public int getEditorSelectedTer()
    {
        return prefs.getInt(PreferenceNames.TER_EDITOR_SELECTED, 0);
    }

    public void setEditorSelectedWrl(int position)
    {
        prefs.edit().putInt(PreferenceNames.WRL_EDITOR_SELECTED, position).apply();
    }

    @ProfilePreference(name = PreferenceNames.WRL_EDITOR_SELECTED)
    public int getEditorSelectedWrl()
    {
        return prefs.getInt(PreferenceNames.WRL_EDITOR_SELECTED, 0);
    }

    /**
     * Packs two values into one int: position 3 with slot 7 is stored as 3007. Splitting the value
     * back with /1000 and %1000 works only when slot stays in 0..999 and both values are
     * non-negative. A position above 2147483 overflows the int.
     */
    public void setEditorSelectedUnicable(int position, int slot)
    {
        prefs.edit().putInt(PreferenceNames.UNC_EDITOR_SELECTED, position*1000+slot).apply();
    }

    /**
     * Returns the packed position*1000+slot value unchanged, so the caller must split it.
     */
    @ProfilePreference(name = PreferenceNames.UNC_EDITOR_SELECTED)
    public int getEditorSelectedUnicable()
    {
        return prefs.getInt(PreferenceNames.UNC_EDITOR_SELECTED, 0);
    }

    public void setBandsSelected(int position)
    {
        prefs.edit().putInt(PreferenceNames.BANDS_SELECTED, position).apply();
    }

    @ProfilePreference(name = PreferenceNames.BANDS_SELECTED)
    public int getBandsSelected()
    {
        return prefs.getInt(PreferenceNames.BANDS_SELECTED, 0);
    }

    @ProfilePreference(name = PreferenceNames.DEBUG_MODE)
    public boolean getDebugMode() {
        prefs.getBoolean(PreferenceNames.DEBUG_MODE, false);
        return false;
    }

    /**
     * This value is stored as text. A missing key and any parse failure both give 3.
     */
    @ProfilePreference(name = PreferenceNames.SPECTRUM_PACK_NUM)
    public int getSpectrumNumPackets()
    {
        String packsStr = prefs.getString(PreferenceNames.SPECTRUM_PACK_NUM, "3");
        int packs = 3;
        try
        {
            packs = Integer.parseInt(packsStr);
        }
        catch (Exception e)
        {
            packs = 3;
        }
        return packs;
    }

    @ProfilePreference(name = PreferenceNames.SHOW_TRANSPONDERS)
    public boolean getShowTransponders()
    {
        return prefs.getBoolean(PreferenceNames.SHOW_TRANSPONDERS, true);
    }

    public void setLastSatSelected(String title)
    {
        prefs.edit().putString(PreferenceNames.LAST_SAT_SELECTED, title).apply();
    }

    /**
     * When nothing has been set, returns the literal fallback title "0E Nothing selected" rather
     * than null.
     */
    @ProfilePreference(name = PreferenceNames.LAST_SAT_SELECTED)
    public String getLastSatSelected()
    {
        return prefs.getString(PreferenceNames.LAST_SAT_SELECTED, "0E Nothing selected");
    }

    @ProfilePreference(name = PreferenceNames.TEST_SERIAL)
    public String getTestSerial()
    {
        return prefs.getString(PreferenceNames.TEST_SERIAL, "");
    }

    public void setTestSerial(String serial)
    {
        prefs.edit().putString(PreferenceNames.TEST_SERIAL, serial).apply();
    }

    /**
     * Stored with putFloat. The getter uses getFloat, so writing this key with another type would
     * make the getter throw.
     */
    public void setMeasuresMivSize(float size)
    {
        prefs.edit().putFloat(PreferenceNames.MEASURES_MIV_SIZE, size).apply();
    }

    /**
     * All four size getters return -1f when nothing has been stored.
     */
    @ProfilePreference(name = PreferenceNames.MEASURES_MIV_SIZE)
    public float getMeasuresMivSize()
    {
        return prefs.getFloat(PreferenceNames.MEASURES_MIV_SIZE, -1f);
    }

    public void setSpectrumMivSize(float size)
    {
        prefs.edit().putFloat(PreferenceNames.SPECTRUM_MIV_SIZE, size).apply();
    }

    @ProfilePreference(name = PreferenceNames.SPECTRUM_MIV_SIZE)
    public float getSpectrumMivSize()
    {
        return prefs.getFloat(PreferenceNames.SPECTRUM_MIV_SIZE, -1f);
    }

    public void setMeasuresIndicatorSize(float size)
    {
        prefs.edit().putFloat(PreferenceNames.MEASURES_INDICATOR_SIZE, size).apply();
    }

    @ProfilePreference(name = PreferenceNames.MEASURES_INDICATOR_SIZE)
    public float getMeasuresIndicatorSize()
    {
        return prefs.getFloat(PreferenceNames.MEASURES_INDICATOR_SIZE, -1f);
    }

    public void setSpectrumIndicatorSize(float size)
    {
        prefs.edit().putFloat(PreferenceNames.SPECTRUM_INDICATOR_SIZE, size).apply();
    }

    @ProfilePreference(name = PreferenceNames.SPECTRUM_INDICATOR_SIZE)
    public float getSpectrumIndicatorSize()
    {
        return prefs.getFloat(PreferenceNames.SPECTRUM_INDICATOR_SIZE, -1f);
    }

    /**
     * Unlike most of the string getters here, this one returns null when the key is unset.
     */
    @ProfilePreference(name = PreferenceNames.HARDWARE_ID)
    public String getHardwareId()
    {
        return prefs.getString(PreferenceNames.HARDWARE_ID, null);
    }

    public void setHardwareId(String id)
    {
        prefs.edit().putString(PreferenceNames.HARDWARE_ID, id).apply();
    }

    @ProfilePreference(name = PreferenceNames.VERSION_HASH)
    public int getVersionHash()
    {
        return prefs.getInt(PreferenceNames.VERSION_HASH, 0);
    }

    /**
     * Only versionText.hashCode() is kept, not the text itself. getVersionHash returns 0 until
     * this method runs, and two different texts may share a hash.
     */
    public void setVersionHash(String versionText)
    {
        prefs.edit().putInt(PreferenceNames.VERSION_HASH, versionText.hashCode()).apply();
    }
}
