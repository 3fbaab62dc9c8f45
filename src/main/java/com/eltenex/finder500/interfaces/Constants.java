/*
 * Gathers the app-wide constants in one interface, whose fields are implicitly public static
 * final. They cover packet framing and size, device packet mode codes, program screen codes and
 * handler message codes. They also cover preference, bundle and file names and the work-mode enum.
 * The primitive and string values are compile-time constants, so Java copies them into every class
 * that reads them; after changing one, rebuild every user.
 */
package com.eltenex.finder500.interfaces;

public interface Constants {
    boolean DEBUG = false;

    /**
     * Together with BUFFER_X this sizes receive storage: 100 bytes times 3 gives room for 300
     * bytes, three full packets.
     */
    short PACKET_SIZE = 100;      //size of packets from and to device. value in bytes (!!!)
    byte BUFFER_X = 3;           //multiplier for packet size. to have possibility receive more than one packet

    int PACKET_HEADER_BYTE = 0x3D;

    /**
     * Device packet modes run 0x00 to 0x09 and program modes run 0x10 to 0x18, so the two sets
     * never share a value and one int can tell them apart.
     */
    int PACKET_MODE_SAT_SNR = 0x00;
    int PACKET_MODE_TER_SNR = 0x01;
    int PACKET_MODE_CAB_SNR = 0x02;
    int PACKET_MODE_SERVICE = 0x03;
    int PACKET_MODE_BLINDSCAN = 0x04;
    int PACKET_MODE_DISEQC_COMMAND = 0x05;
    int PACKET_MODE_SPECTRUM_RDA = 0x06;
    int PACKET_MODE_SPECTRUM_RDA_CAL = 0x07;
    int PACKET_MODE_SPECTRUM_MXL = 0x08;
    int PACKET_MODE_SPECTRUM_MXL_CAL = 0x09;

    int SPECTRUM_BUFFER = 104;
    int SPECTRUM_MAX_LEVEL = 254;
    /**
     * The range 0 to 110 in steps of 5 yields 23 values, counting both ends.
     */
    int REFL_MIN = 0;
    int REFL_MAX = 110;
    int REFL_STEP = 5;

    int PROGRAM_MODE_SPECTRUM = 0x10;
    int PROGRAM_MODE_CONSTELLATION = 0x11;
    int PROGRAM_MODE_MEASURES = 0x12;
    int PROGRAM_MODE_BLINDSCAN = 0x13;
    int PROGRAM_MODE_SERVICE = 0x14;
    int PROGRAM_MODE_DISEQC = 0x15;
    int PROGRAM_MODE_STARTMENU = 0x16;
    int PROGRAM_MODE_FIRMWARE_UPDATE_REQUEST = 0x17;
    int PROGRAM_MODE_ERROR = 0x18;

    /**
     * Each message code is distinct, though not in numeric order, and a new code must not reuse an
     * existing value.
     */
    int MESSAGE_STATE_CHANGE = 1;
    int MESSAGE_DEVICE_NAME = 4;
    int MESSAGE_TOAST = 5;
    int MESSAGE_PROGRESS_CHANGE = 6;
    int MESSAGE_PROGRESS_START = 7;
    int MESSAGE_PROGRESS_STOP = 8;
    int MESSAGE_BUFFER = 13;
    int MESSAGE_SYSINFO = 11;

    String APP_PREF = "settings";
    String APP_PREF_LATITUDE = "latitude";
    String APP_PREF_LONGITUDE = "longitude";
    String LAST_POWER_MODE = "lastPowerMode";

    String TAG_COMMENT = "comment";
    String TAG_SERIAL  = "serial";
    String TAG_TECHNICIAN = "technician";
    String DIR_SD = "Download";

    String DRHD_BIN = "drhd.bin";
    String SAT_XML = "satellites.xml";
    String TER_XML = "terrestrial.xml";
    String WRL_XML = "wireless.xml";
    String CONVERTERS_XML = "converters.xml";
    String UNICABLE_XML = "unicable.xml";
    String RESTRICTED = "restricted";

    int TIMER_PERIOD = 130;
    String BUFFER = "buffer";
    String DEVICE_NAME = "device_name";
    String DEVICE_MAC = "device_mac";

    String TOAST = "toast";
    String SHOW_MODES = "show_modes";

    String ERROR_PACKET_COUNTER = "err_pc";
    String PACKET_COUNTER = "packetCounter";
    String WORKING_MODE = "working_mode";
    String TRANSPONDER = "transponder";
    String TRANSPONDER_SELECTOR = "transponder_selector";
    String NIT_SDT_BUFFER = "nit_sdt_buffer";

    enum WorkMode {WM_SAT, WM_TER, WM_WRL}

    String HELP_WEB_PATH = "http://manual.example/manual_500/";
    String PREFERENCE_FRAGMENT = "preference_fragment";
}
