/*
 * Exchanges request and status packets with a signal-measuring receiver and turns the replies into
 * spectrum, signal-quality and tuning state for the UI. A background PacketRunnable picks a
 * request builder from the current packet mode, adds a CRC8 and hands the bytes to the activity in
 * two-byte chunks. Incoming packets enter through dispatchPacket, which routes them by their type
 * byte to SpectrumInfo, HardwareInfo or the signal decoders. The decoders update the BasePort
 * transponder and SignalInfo and report through DrhdDeviceListener. The listener should be set
 * before packets arrive, because several callbacks use it without a null check.
 */
package com.eltenex.finder500.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Multiplex;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.R;
import com.eltenex.finder500.base.ports.BasePort;
import com.eltenex.finder500.base.ports.SatLnb;
import com.eltenex.finder500.base.ports.TerrestrialPort;
import com.eltenex.finder500.base.ports.WirelessPort;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Contract;

/**
 * Owns the active BasePort (satellite, terrestrial or wireless), which is swapped on a work-mode
 * change, and rewires the port listener each time so port events keep reaching this object and its
 * listener.
 */
public class DrhdDevice {

    private static final String TAG = DrhdDevice.class.getSimpleName();
    private static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    private final MainActivity mainActivity;
    private DrhdDeviceListener listener;
    private SpectrumInfo spectrumInfo;
    private HardwareInfo hardwareInfo;
    private SignalInfo signalInfo;

    /**
     * Selects the scaling used to turn a spectrum level into RSSI in onLevelUpdated: 0 gives base
     * 50 and span 50, any other value gives 30 and 30.
     */
    private int refLevelSpan;
    private float frequencyOffset;
    private boolean tuned;
    private boolean carrierLock;
    private boolean demodLock;
    /**
     * Lower edge of the displayed spectrum window in the port's intermediate-frequency units; set
     * by setSpanFrameBegin and read when building spectrum requests and placing the marker.
     */
    private int spanFrameBegin;

    /**
     * Current sender thread body; startTimer replaces it, so only the latest one can be stopped
     * through stopTimer.
     */
    private PacketRunnable pRunnable;
    private boolean satId;
    private boolean sound;
    /**
     * Packet mode read on each pass of the sender loop; setMode writes it from callers, and the
     * loop itself rewrites it once a DiSEqC burst is done.
     */
    private int mode;
    /**
     * Sentinel for noise tables: entries that hold it mark a modulation and code-rate pair with no
     * figure, and it is also passed to setNoiseLevelMer when a FEC code is out of range.
     */
    private final float Z = Float.MAX_VALUE;
    private PacketStatistics statistics;

    /**
     * Value placed in byte 2 of service requests: 2 when a firmware update is requested, otherwise
     * 0.
     */
    private int serviceMode = 0;
    /**
     * Number of times the stored DiSEqC command is still to be sent before the loop returns to
     * spectrum mode.
     */
    private int packetCounter = 1;
    private BasePort basePort;
    private byte[] diseqc_command = null;


    /**
     * Builds the helpers in a fixed order: hardware info first, then signal and spectrum info, and
     * only then the satellite port. The port's onSpanUpdated callback uses spectrumInfo, so the
     * port is created last. Packet mode starts as RDA spectrum.
     */
    private DrhdDevice(Context context) {
        this.mainActivity = (MainActivity) context;
        this.satId = false;
        this.statistics = new PacketStatistics();

        getHardwareInfo();
        initSignalInfo();
        initSpectrumInfo();
        setBasePort(createBasePort(Constants.WorkMode.WM_SAT));
        refLevelSpan = 0;
        this.mode = Constants.PACKET_MODE_SPECTRUM_RDA;

    }

    public static DrhdDevice createDrhdDevice(Context context) {
        return new DrhdDevice(context);
    }

    /**
     * Creates the spectrum model and maps its level updates to an RSSI figure at the tuned
     * frequency.
     */
    private void initSpectrumInfo() {
        spectrumInfo = SpectrumInfo.createSpectrumInfo();
        spectrumInfo.setSpectrumInfoListener(new SpectrumInfo.SpectrumInfoListener() {
            @Override
            public void onLevelUpdated() {
                int size = spectrumInfo.getSize();
                if (size == 0) return;
                // Maps the intermediate frequency to a bin of the spectrum. For example, IF 1500,
                // frame start 1200, span 600 and 300 bins give (300 * 300) / 600 = bin 150.
                int position = (basePort.getIntermediateFreq() - spanFrameBegin) * size / basePort.getSpan();
                // The pre-decrement turns size into the last valid index, so the clamp keeps
                // position within 0..size-1 even when the IF lies outside the frame.
                if (position > --size) position = size;
                if (position < 0) position = 0;
                float point = spectrumInfo.getAvgLevels().get(position);
                float base, span;
                if (refLevelSpan == 0) {
                    base = 50;
                    span = 50;
                } else {
                    base = 30;
                    span = 30;
                }
                // The averaged level is a fraction scaled by span around refLevel minus base. For
                // example, ref level 80, point 0.5 and refLevelSpan 0 give 80 - 50 + 25 = 55.
                float rssi = spectrumInfo.getRefLevel() - base + point * span;
                signalInfo.updateSpectrumRssi(rssi);
                if (listener != null)
                    listener.onInfoUpdated();
            }

            @Override
            public void onMaxLevelChanged(int level) {
                if (listener != null)
                    listener.onMaxLevelSpectrum(level);
            }

            @Override
            public void onRefLevelChanged(int refLevel, boolean span) {
                if (listener != null)
                    listener.onRefLevelChanged(refLevel, span);
            }
        });
    }

    /**
     * Creates SignalInfo and forwards its events to the listener. Only the constellation callback
     * checks the listener for null, so the other callbacks assume it has been set.
     */
    private void initSignalInfo() {
        signalInfo = SignalInfo.createSignalInfo();
        signalInfo.setSignalInfoListener(new SignalInfo.SignalInfoListener() {
            @Override
            public void onSdsDescriptorChanged() {
                listener.onSdsDescriptorChanged(signalInfo);
            }

            @Override
            public void onNitInfoUpdated() {
                listener.onNitInfoUpdated();
            }

            @Override
            public void onSdtDescriptorsUpdated() {
                listener.onSdtDescriptorsUpdated();
            }

            @Override
            public void onNoiseLevelUpdated() {
                listener.onNoiseLevelUpdated();
            }

            @Override
            public void onConstellationPointsUpdated() {
                if (listener != null)
                    listener.onConstellationPointsUpdated();
            }

            @Override
            public void onSnrUpdated(float snr) {
                listener.onSnrUpdated(snr);
            }
        });
    }

    /**
     * Lazily creates HardwareInfo on first call; the constructor calls it so the field is set
     * before any packet can reach setHardwareInfo.
     */
    public HardwareInfo getHardwareInfo() {
        if (hardwareInfo == null) {
            hardwareInfo = HardwareInfo.createHardwareInfo(mainActivity);
            hardwareInfo.setHardwareInfoListener(new HardwareInfo.HardwareInfoListener() {
                @Override
                public void onHardwareInfoChanged(HardwareInfo info) {
                    if (listener != null)
                        listener.onHardwareInfoUpdated(info);
                }

                @Override
                public void onSoftwareUploadNeed() {
                    // A request for a software upload is checked against the power-supply reading
                    // before the listener is asked to upload.
                    checkFirmwareUpdateConditions();
                }

                @Override
                public void onFirmwareUpdateFail(String message) {
                    if (listener != null)
                        listener.onFirmwareUpdateFail(message);
                }

                @Override
                public void onUpdatedHardwareID(String id) {
                    if(listener != null)
                        listener.onUpdatedHardwareID(id);
                }
            });
        }
        return hardwareInfo;
    }

    public void setDrhdDeviceListener(DrhdDeviceListener listener) {
        this.listener = listener;
    }

    public SpectrumInfo getSpectrumInfo() {
        return spectrumInfo;
    }

    public Constants.WorkMode getWorkingMode() {
        return basePort.getWorkingMode();
    }

    /**
     * Switching mode replaces the port with a fresh default one, so the transponder and port
     * settings of the old mode are lost unless restored afterwards. Power mode -1 is set on the
     * new port, and the constellation and spectrum are reset so no stale data of the other mode
     * remains shown.
     */
    private void setWorkingMode(Constants.WorkMode workingMode) {
        if (workingMode == getWorkingMode()) return;
        setBasePort(createBasePort(workingMode));
        signalInfo.getConstellation().setMode(workingMode);
        spectrumInfo.reset();
        basePort.setPowerMode(-1);
        listener.onWorkingModeChanged();
    }

    public boolean isRdaMode() {
        return basePort.isRdaMode();
    }

    public void setRdaMode(boolean rdaMode) {
        basePort.setRdaMode(rdaMode);
    }

    public boolean isSatId() {
        return satId;
    }

    /**
     * Only the blind-scan program mode turns satId on; any other id turns it off. The listener
     * always receives the raw id.
     */
    public void setSatId(int id) {
        this.satId = id == Constants.PROGRAM_MODE_BLINDSCAN;
        if (listener != null)
            listener.onSatIdModeChanged(id);
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Translates a UI program mode into the packet mode that the sender loop uses. Program modes
     * not listed leave the packet mode unchanged.
     */
    public void setMode(int mode) {
        switch (mode) {
            case Constants.PROGRAM_MODE_CONSTELLATION:
            case Constants.PROGRAM_MODE_MEASURES:
                // Measures and constellation share one request; terrestrial mode gets the
                // terrestrial SNR request, and every other work mode gets the satellite one.
                this.mode = this.getWorkingMode() == Constants.WorkMode.WM_TER ? Constants.PACKET_MODE_TER_SNR : Constants.PACKET_MODE_SAT_SNR;
                break;
            case Constants.PROGRAM_MODE_SPECTRUM:
                // Spectrum requests come in four variants, chosen by the front-end flag (RDA or
                // not) and by whether reference-level calibration is on.
                this.mode = spectrumInfo.isRefLevelCal()
                        ? isRdaMode() ? Constants.PACKET_MODE_SPECTRUM_RDA_CAL : Constants.PACKET_MODE_SPECTRUM_MXL_CAL
                        : isRdaMode() ? Constants.PACKET_MODE_SPECTRUM_RDA : Constants.PACKET_MODE_SPECTRUM_MXL;
                break;
            case Constants.PROGRAM_MODE_BLINDSCAN:
                this.mode = Constants.PACKET_MODE_BLINDSCAN;
                break;
            case Constants.PROGRAM_MODE_SERVICE:
            case Constants.PROGRAM_MODE_STARTMENU:
            case Constants.PROGRAM_MODE_FIRMWARE_UPDATE_REQUEST:
                this.mode = Constants.PACKET_MODE_SERVICE;
                // Firmware-update requests send service code 2 and keep current readings; service
                // and start-menu modes send 0 and clear carrier and spectrum state through
                // reset(true).
                this.serviceMode = Constants.PROGRAM_MODE_FIRMWARE_UPDATE_REQUEST == mode ? 2 : 0;
                if (Constants.PROGRAM_MODE_FIRMWARE_UPDATE_REQUEST != mode)
                    reset(true);
                break;
            case Constants.PROGRAM_MODE_DISEQC:
                this.mode = Constants.PACKET_MODE_DISEQC_COMMAND;
                break;
        }
    }

    private void setHardwareInfo(byte[] data) {
        hardwareInfo.setServiceInfo(data);
    }

    public void setHardwareInfo(Bundle bundle) {
        hardwareInfo.setServiceInfo(bundle);
    }

    /**
     * Any mode other than satellite or terrestrial, including wireless, yields a wireless port.
     */
    public static BasePort createBasePort(Constants.WorkMode workingMode) {
        switch (workingMode) {
            case WM_SAT:
                return SatLnb.createPort();
            case WM_TER:
                return TerrestrialPort.createPort();
            case WM_WRL:
            default:
                return WirelessPort.createPort();
        }
    }

    public BasePort getBasePort() {
        return basePort;
    }

    /**
     * Each new port gets a fresh listener, so events from a replaced port are no longer connected
     * to the previous one through this method.
     */
    public void setBasePort(BasePort basePort) {
        this.basePort = basePort;
        this.basePort.setPortListener(new BasePort.BasePortListener() {
            @Override
            public void onParametersChanged() {
                if (listener != null)
                    listener.onLnbChanged();
            }

            @Override
            public void onIntermediateFrequencyChanged() {
                // A new IF invalidates the tuned flag until the receiver reports that frequency
                // back through setTuned(int).
                setTuned(false);
                if (listener != null)
                    listener.onIntermediateFrequencyChanged();
            }

            @Override
            public void onTransponderUpdated() {
                // A new transponder clears tuning and lock; losing lock also clears the frequency
                // offset and the FEC cache.
                setTuned(false);
                setCarrierLock(false);
            }

            @Override
            public void onSpanUpdated() {
                // A span change moves the window first; in non-RDA mode the spectrum smoothing is
                // then set to four times the stored preference value.
                setSpanFrameBegin();
                if (!isRdaMode())
                    spectrumInfo.setMma(preferenceHelper.getSpectrumMma() * 4);
            }

            @Override
            public void onIncompatibleTransponder(BaseTransponder transponder) {
                // Transponders that the port rejects for its band go to the activity's band
                // dialog.
                mainActivity.showBandDialog(transponder);
            }
        });
    }

    /**
     * Changing the transponder drops carrier lock so the readings of the previous transponder are
     * cleared.
     */
    public void setTransponder(BaseTransponder transponder) {
        basePort.setTransponder(transponder);
        setCarrierLock(false);
        if (listener != null)
            listener.onLnbChanged();
    }

    /**
     * Stores the command and queues two sends of it; the sender loop sends it while packetCounter
     * is positive and then moves to RDA spectrum mode.
     */
    public void sendDiseqcCommand(byte[] command) {
        diseqc_command = command;
        setPacketCounter(2);
        setMode(Constants.PROGRAM_MODE_DISEQC);
    }

    /**
     * The port's power mode is used as an index into the power_mode string array, so it must lie
     * within that array. Packet statistics are appended to the text.
     */
    public String getLnbInfoString() {
        //noinspection ConstantConditions
        String powerModeName = mainActivity.getResources().getStringArray(R.array.power_mode)[basePort.getPowerMode()];
        return basePort.getPortInfo(powerModeName) + statistics.toString();
    }

    public String getSatButtonInfo() {
        String text;
        switch (getWorkingMode()) {
            case WM_SAT:
                // For satellite, the live tuning figures (frequency with offset, symbol rate, FEC)
                // are shown while locked or in satId mode; otherwise the stored transponder's
                // description at the port frequency is shown.
                text = isSatId() || isCarrierLock() ? toInfoString(basePort) : basePort.getTransponder().toInfoString(basePort.getFrequency());
                break;
            default:
                text = basePort.getTransponder().toInfoString(0);
                break;
        }
        return text;

    }

    public void setPacketCounter(int i) {
        packetCounter = i;
    }

    private void setServiceMode(int i) {
        serviceMode = i;
    }

    public BaseTransponder getTransponder() {
        return basePort.getTransponder();
    }

    public SignalInfo getSignalInfo() {
        return signalInfo;
    }

    /**
     * Each call starts a new thread and keeps only the newest runnable, so stopTimer stops only
     * that one.
     */
    public void startTimer() {
        pRunnable = new PacketRunnable();
        Thread t = new Thread(pRunnable, "packetThread");
        t.start();
    }

    public void stopTimer() {
        if (pRunnable == null)
            return;
        pRunnable.stopExecution();
    }

    /**
     * Moving the IF drops carrier lock so the old transponder's readings are cleared.
     */
    public void updateFrequency(int frequency) {
        basePort.setIntermediateFreq(frequency);
        setCarrierLock(false);
    }

    public int getSpan() {
        return basePort.getSpan();
    }

    public void setSpan(int span) {
        basePort.setSpan(span);
    }

    public int getBtq() {
        return statistics.getBtq();
    }

    /**
     * Centers a window of span width on the IF and keeps it within the port's IF range. For
     * example, with minIf 950 and maxIf 2150, span 600 and IF 1000, begin 700 is below 950 and is
     * clamped to 950.
     */
    private void setSpanFrameBegin() {
        int frameSize = basePort.getSpan();
        int begin = basePort.getIntermediateFreq() - frameSize / 2;
        int minIf = basePort.getMinIf();
        int maxIf = basePort.getMaxIf();

        if (begin < minIf)
            spanFrameBegin = minIf;
        else if (begin + frameSize > maxIf)
            spanFrameBegin = maxIf - frameSize;
        else {
            // For converter type UN_C the range is treated as two halves split at the midpoint,
            // and the window is kept from straddling it.
            if (basePort.getConverter().getType() != Converter.Type.UN_C)
                spanFrameBegin = begin;
            else {
                // With minIf 950 and maxIf 2150 the midpoint is 1550. A 600-wide window centered
                // at 1500 (1200..1800) straddles it, so it snaps to 1550 - 600 = 950. With the IF
                // at 1600 it snaps to start at 1550.
                int u = (minIf + maxIf) / 2;
                // This test uses the previous frame start, so once a window sits above the
                // midpoint it follows the IF freely; the result depends on the earlier position.
                if (spanFrameBegin > u)
                    spanFrameBegin = begin;
                else if (begin + frameSize < u)
                    spanFrameBegin = begin;
                else if (basePort.getIntermediateFreq() > u)
                    spanFrameBegin = u;
                else
                    spanFrameBegin = u - frameSize;
            }

        }

        if (listener != null) {
            listener.onSpanChanged();
        }
    }

    public int getSpanFrameBegin() {
        return spanFrameBegin;
    }

    public boolean isCarrierLock() {
        return carrierLock;
    }

    /**
     * Acts only on a real change, so repeated status packets with the same lock bit cause no
     * callbacks.
     */
    private void setCarrierLock(boolean carrierLock) {
        if (this.carrierLock == carrierLock)
            return;
        this.carrierLock = carrierLock;
        if (!this.carrierLock) {
            setFrequencyOffset(0);
            signalInfo.lostCarrier();
            basePort.lostCarrier();
            // Clearing the cached FEC model makes the next status packet after relock re-run the
            // FEC and noise-table update even if its code is unchanged.
            lastFecModel = -1;
        }
        if (listener != null)
            listener.onCarrierLock(carrierLock);
    }

    public float getFrequencyOffset() {
        return frequencyOffset;
    }

    /**
     * Reads a little-endian signed 16-bit value and scales it by 96/65536. For example, bytes
     * {0x00, 0x08} give 2048, which becomes 3.0; bytes {0x00, 0xF8} give -2048, which becomes
     * -3.0.
     */
    private void setFrequencyOffset(byte[] bb) {
        setFrequencyOffset((short) (((bb[1] & 0xFF) << 8) + (bb[0] & 0xFF)) * 96.f / 65536.f);
    }

    /**
     * Every offset change, including the reset to 0 on lost lock, notifies the listener with
     * onTransponderUpdated.
     */
    private void setFrequencyOffset(float v) {
        this.frequencyOffset = v;
        if (listener != null)
            listener.onTransponderUpdated();
    }

    /**
     * The high byte is not masked, so a value above 127 there sign-extends and gives a negative
     * count. Bytes {0x00, 0x40} give 16384, and 16384 * 96000 >> 16 = 24000.
     */
    private void setSymbolRate(byte[] bb) {
        int valueS = (bb[1] << 8) + (bb[0] & 0xFF);
        ((Transponder) basePort.getTransponder()).setSymbolRate((int) (valueS * 96000L >> 16));

    }

    /**
     * Converts the DVB-S quality value to decibels as 10*log10(v/8). For example, v = 80 gives 10
     * dB, and any v of 8 or less gives 0. The same figure feeds both the BER estimate and the SNR
     * display.
     */
    private void setSnrS(int v) {
        float snr = 0;
        if (v > 8)
            snr = (float) (Math.log10(v / 8.f) * 10);

        signalInfo.setBerFromSNR(snr);
        signalInfo.setMiSNR(snr);
    }

    /**
     * n is built from all 8 bits of bb[0] shifted left by 6 plus the low 6 bits of bb[1], and SNR
     * is 10*log10(2c²/n). For example, c = 64 and n = 512 give q = 16, which is about 12.0 dB.
     */
    private void setSnrS2(int c, byte[] bb) {
        int n = ((bb[0] & 0xFF) << 6) + (bb[1] & 0x3F);
        float snr = 0;

        // The pair c = 64, n = 1024 (q = 8) is skipped and reported as 0 dB. A q of 1 or less also
        // stays at 0.
        if (!(c == 64 & n == 1024)) {
            float q = 2 * c * c / (float) n;
            if (q > 1)
                snr = (float) (Math.log10(q) * 10);
        }
        signalInfo.setMiSNR(snr);
    }

    public boolean isDemodLock() {
        return demodLock;
    }

    private void setDemodLock(boolean demodLock) {
        this.demodLock = demodLock;
    }

    /**
     * The FEC counts as detected once a status packet has stored a model since the last loss of
     * lock.
     */
    public boolean isFecDetected() {
        return lastFecModel != -1;
    }

    /**
     * In satId mode the frequency is shown corrected by the rounded offset. For example, 11000
     * with an offset of +2.6 prints 10997 (+2.600MHz) followed by polarization, symbol rate (blank
     * when 0), FEC, modulation and system.
     */
    private String toInfoString(BasePort basePort) {
        Transponder transponder = ((Transponder) basePort.getTransponder());
        String symSpeed;
        long mSymSpeed = transponder.getSymbolRate();
        if (mSymSpeed == 0)
            symSpeed = "";
        else
            symSpeed = Integer.toString(transponder.getSymbolRate());

        return String.format(Locale.getDefault(), "%d (%+.3fMHz) %s %s %s %s %s",
                basePort.getFrequency() - (isSatId() ? Math.round(getFrequencyOffset()) : 0),
                getFrequencyOffset(),
                transponder.getPolarization().toString(),
                symSpeed,
                transponder.getFecInner().toString(),
                transponder.getModulation().toString(),
                transponder.getSystem().toString());
    }

    /**
     * The top three bits of the DVB-S FEC byte pick a row of the tables. For example, code 96
     * gives index 3, so C/N 4.4, MER 5.0 and rate 2/3; indexes 5 to 7 fall back to 11.7, 6.1 and
     * an empty rate. Modulation is always set to 1.
     */
    private void updateFecNoiseS(int levelCode) {
        float Cns[] = {7.2F, 6.5F, 5.5F, 4.4F, 2.6F},
                MERs[] = {7.7F, 7.0F, 6.1F, 5.0F, 3.3F};
        String rates[] = {"7/8", "5/6", "3/4", "2/3", "1/2"};
        int fec = levelCode >> 5;
        if (fec < 5)
            setNoiseParameters(Cns[fec], MERs[fec], rates[fec]);
        else
            setNoiseParameters(11.7F, 6.1F, "");
        ((Transponder) basePort.getTransponder()).setModulation(1);
    }

    /**
     * C/N and MER always go to SignalInfo, but the FEC text is written to the transponder only in
     * satellite mode.
     */
    private void setNoiseParameters(float cn, float mer, String code) {
        signalInfo.setNoiseLevelCN(cn);
        signalInfo.setNoiseLevelMer(mer);
        if (getWorkingMode() == Constants.WorkMode.WM_SAT)
            ((Transponder) basePort.getTransponder()).setFecInner(code);
    }

    /**
     * Looks up DVB-S2 noise figures by modulation row and code-rate column; Z cells mark
     * combinations with no figure.
     */
    private void updateFecNoiseS2(int fecModel) {
        float[][] noise = new float[][]{
                {-2.4f, -1.2f, -0.3f, 1.0f, 2.2f, 3.1f, 4.0f, 4.7f, 5.2f, 6.2f, 6.4f},
                {Z, Z, Z, Z, 5.5f, 6.6f, 7.9f, Z, 9.4f, 10.7f, 11.0f},
                {Z, Z, Z, Z, Z, 9.0f, 10.2f, 11.0f, 11.6f, 12.9f, 13.9f},
                {Z, Z, Z, Z, Z, Z, 12.7f, 13.6f, 14.3f, 15.7f, 16.0f}};
        float[][] mer = new float[][]{
                {0.3f, 0.6f, 1f, 1.2f, 2.7f, 3.3f, 4.2f, 4.9f, 5.4f, 6.4f, 6.7f},
                {Z, Z, Z, Z, 6f, 6.9f, 8.2f, Z, 9.7f, 11.1f, 11.6f},
                {Z, Z, Z, Z, Z, 9f, 10.2f, 11f, 11.6f, 12.9f, 13.9f},
                {Z, Z, Z, Z, Z, Z, 12.7f, 13.6f, 14.3f, 15.7f, 16f}};
        String[] rates = new String[]{"1/4", "1/3", "2/5", "1/2", "3/5", "2/3", "3/4", "4/5", "5/6", "8/9", "9/10"};


        // Bits 6 and up give the modulation row and the low nibble the code rate. For example, 72
        // (0x48) gives row 1 and code 8, so C/N 9.4, MER 9.7 and rate 5/6.
        int mod = fecModel >> 6;
        int code = fecModel & 0x0000000F;

        // A code above 10, a row above 3, or the -1 sentinel reports MER as Z and leaves C/N and
        // FEC unchanged.
        if (code > 10 | mod > 3 | fecModel == -1)
            signalInfo.setNoiseLevelMer(Z);
        else
            setNoiseParameters(noise[mod][code], mer[mod][code], rates[code]);

        // The modulation is 1 for row 0 and 2 for every other row, and it is set even when the
        // lookup above was rejected.
        Transponder tr = (Transponder) basePort.getTransponder();
        if (mod == 0) tr.setModulation(1);
        else tr.setModulation(2);
    }

    /**
     * Decodes the DVB-T2 FEC byte into constellation, code rate and a mode that selects one of two
     * MER tables, then refreshes the display.
     */
    private void updateFecNoiseT2(int fecModel) {
        Multiplex trT2 = (Multiplex) basePort.getTransponder();

        String cst[] = new String[]{"QPSK", "16QAM", "64QAM", "256-QAM"};
        String cdr[] = new String[]{"1/2", "3/5", "2/3", "3/4", "4/5", "5/6"};

        float cns[][] = {
                {1f, 2.3f, 3.1f, 4.1f, 4.7f, 5.2f},
                {6.f, 7.6f, 8.9f, 10.f, 10.8f, 11.4f},
                {9.9f, 12.f, 13.5f, 15.1f, 16.1f, 16.8f},
                {13.2f, 16.1f, 17.8f, 20.f, 21.3f, 22.f}};
        float mer1[][] = {
                {0.6f, 2.4f, 3.2f, 4.1f, 4.7f, 5.4f},
                {5.7f, 7.9f, 9.2f, 10.4f, 10.9f, 11.8f},
                {10.2f, 12.7f, 14.0f, 15.7f, 16.2f, 17.0f},
                {14.2f, 17.1f, 18.4f, 20.2f, 21.5f, 22.2f}
        };
        float mer2[][] = {
                {0.6f, 2.2f, 3.0f, 4.0f, 4.7f, 5.2f},
                {6.2f, 7.8f, 9.1f, 10.2f, 10.7f, 11.6f},
                {10.8f, 12.6f, 13.8f, 15.3f, 16.3f, 16.7f},
                {14.6f, 16.9f, 18.1f, 19.9f, 21.2f, 21.9f}
        };

        // For example, 76 (0b01001100) gives constellation 2, code rate 3 and mode 0, so C/N 15.1,
        // MER 15.7, 3/4 and 64QAM.
        int pI = (fecModel & 0x000000E0) >> 5;//constellation index
        int cI = (fecModel & 0x0000001C) >> 2;//code rate index
        int mI = fecModel & 0x00000003;//mode index

        // Mode indexes 2 and 3 are rejected here even though they fit in two bits; noise figures
        // are then reported as Z.
        if (pI > 3 | cI > 5 | mI > 1)
            signalInfo.setNoiseLevelMer(Z);
        else
            setNoiseParameters(cns[pI][cI], (mI == 0) ? mer1[pI][cI] : mer2[pI][cI], cdr[cI]);

        // The code rate and constellation are still stored when the other index or the mode was
        // out of range, as long as each one fits its own table.
        if (cI < cdr.length) trT2.setCodeRate(cdr[cI]);
        if (pI < cst.length) trT2.setConstellation(cst[pI]);

        if (listener != null)
            listener.onInfoUpdated();
    }


    /**
     * -1 means no FEC model has been seen since the last loss of lock; values from packets are
     * masked to 0..255, except the terrestrial two-byte form, so they never match it.
     */
    private int lastFecModel = -1;

    public void setLastFecModel(int fecModel) {
        lastFecModel = fecModel;
    }

    /**
     * The decode runs only while locked and only when the byte differs from the cached one, which
     * keeps the table lookups to one per change.
     */
    private void setFecModelT2(byte model) {
        int fecModel = model & 0x000000FF;
        if (fecModel != lastFecModel & isCarrierLock()) {
            setLastFecModel(fecModel);
            updateFecNoiseT2(fecModel);
        }
    }

    /**
     * The DVB-S FEC code is in byte 7. A new code while locked updates FEC and noise and marks the
     * system as DVB-S (0); the BER bytes are passed on every call.
     */
    private void setBerS(byte[] data) {
        Transponder transponder = (Transponder) basePort.getTransponder();
        if ((data[7] & 0xFF) != lastFecModel & isCarrierLock()) {
            setLastFecModel(data[7] & 0xFF);
            updateFecNoiseS(lastFecModel);
            transponder.setSystem(0);
        }

        signalInfo.setBER(data);
    }

    /**
     * Same check as setBerS for DVB-S2, marking system 1. The BER calculation uses the frame size
     * derived from the cached model.
     */
    private void setBerS2(byte[] data) {
        Transponder transponder = (Transponder) basePort.getTransponder();
        if ((data[7] & 0xFF) != lastFecModel & isCarrierLock()) {
            setLastFecModel(data[7] & 0xFF);
            updateFecNoiseS2(lastFecModel);
            transponder.setSystem(1);

        }

        signalInfo.setBerS2(data, calcPacketSize(lastFecModel));

    }

    /**
     * Looks up a size from the low nibble of the model code. For example, code 72 has nibble 8,
     * giving 53840; nibbles 10 to 15 all give 58192. A cached -1 has nibble 15, so it also gives
     * 58192.
     */
    @Contract(pure = true)
    private int calcPacketSize(int modCode) {
        int s[] = {16008, 21408, 25728, 32208, 38688, 43040, 48408, 51648, 53840, 57472, 58192};
        modCode &= 0x0000000F;
        if (modCode < 10)
            return s[modCode];
        else
            return s[10];
    }

    public void setPowerMode(int power) {
        basePort.setPowerMode(power);
    }

    /**
     * Clears SNR only when no carrier is locked. Satellite DVB-S shows 0 dB, terrestrial and
     * wireless show -Float.MAX_VALUE, and satellite DVB-S2 is left as it is.
     */
    public void resetSnr() {
        if (isCarrierLock())
            return;
        if (getWorkingMode() == Constants.WorkMode.WM_SAT) {
            if (((Transponder) basePort.getTransponder()).getSystem().getValue() == 0)
                setSnrS(0);
        } else
            signalInfo.setMiSNR(-Float.MAX_VALUE);
    }

    public boolean isReadyForLock() {
        return basePort.isReadyForLock();
    }

    /**
     * Saves the port settings, the reference level under the key of the current mode, and the mode
     * itself, so restoreFromPreferences can bring back the same mode.
     */
    public void storeToPreferences() {

        basePort.storeToPreferences();
        switch (getWorkingMode()) {
            case WM_SAT:
                preferenceHelper.setRefLevel(spectrumInfo.getRefLevel());
                break;
            case WM_TER:
                preferenceHelper.setRefLevelTer(spectrumInfo.getRefLevel());
                break;
            case WM_WRL:
                preferenceHelper.setRefLevelWrl(spectrumInfo.getRefLevel());
                break;
        }
        preferenceHelper.setWorkingMode(getWorkingMode());
    }

    /**
     * Spectrum preferences are always reloaded. The port is left alone when the saved transponder
     * matches the locked one, so a running lock is kept.
     */
    public void restoreFromPreferences() {
        spectrumInfo.restorePreferences();
        boolean sameTransponder = false;
        // A throwaway port of the saved mode is built only to read its stored transponder for
        // comparison; the active port is not touched.
        if (isCarrierLock()) {
            Constants.WorkMode workingMode = preferenceHelper.getWorkingMode();
            if (workingMode == getWorkingMode()) {
                BasePort basePort = createBasePort(workingMode);
                sameTransponder = basePort.restoreTransponder().isSame(getTransponder());
            }
        }
        if(sameTransponder) return;

        // When the saved mode differs, setWorkingMode replaces the port and already notifies the
        // listener, so the listener then gets onWorkingModeChanged twice.
        setWorkingMode(preferenceHelper.getWorkingMode());
        basePort.restoreFromPreferences();
        spectrumInfo.setInverse(basePort.isReverse());
        setSpanFrameBegin();
        listener.onWorkingModeChanged();

    }

    /**
     * Routes a received packet by its type byte at index 1. Types 0 to 2, 32 to 34 and 128 to 139
     * are spectrum data. Types 5 to 8, 14 and 15 are satellite status, used only in satellite
     * mode. Types 3, 4 and 9 to 12 are terrestrial status, used only in terrestrial mode. Unlisted
     * types are ignored.
     */
    public void dispatchPacket(byte[] data) {
        switch (data[1] & 0xFF) {

            case 2:
            case 1:
            case 0:
                dispatchSpectrumPacket(data);
                break;

            case 32:
            case 33:
            case 34:
                dispatchSpectrumPacket(data);
                break;

            case 14:
            case 15:
            case 5:
            case 6:
            case 7:
            case 8:
                if (getWorkingMode() == Constants.WorkMode.WM_SAT)
                    dispatchSignal(data);
                break;

            // After the hardware info is stored, control falls into the 16 to 18 group, which only
            // breaks.
            case 13: {
                setHardwareInfo(data);
            }
            case 17:
            case 18:
            case 16:
                break;

            case 3: {
                if (getWorkingMode() == Constants.WorkMode.WM_TER)
                    dispatchSignal(data);
            }//packet about ter signal
            break;

            case 11:
            case 4:
            case 12:
            case 9: {
                if (getWorkingMode() == Constants.WorkMode.WM_TER)
                    dispatchSignal(data);
            }//packet about ter signal
            break;

            case 10: {
                if (getWorkingMode() == Constants.WorkMode.WM_TER)
                    dispatchSignal(data);
            }//packet about ter signal
            break;

            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139: {
                dispatchSpectrumPacket(data);
            }
            break;

            // Only while service requests are being sent, byte 2 carries a hardware id; when
            // HardwareInfo finds newer software for it, the stream is handed to the listener.
            case 255: {
                if (mode == Constants.PACKET_MODE_SERVICE) {//data[2] - hardware_id
                    int hardwareId = data[2] & 0xFF;
                    FileInputStream newSoft = hardwareInfo.getNewestSoft(hardwareId, -1);
                    if (newSoft != null)
                        listener.onFirmwareUpdate(newSoft);
                }
                break;
            }

        }
    }

    /**
     * Blocks the upload and warns when the reported versions are non-zero and the supply reading
     * is below 90. Otherwise it closes any open warning and asks the listener to upload.
     */
    private void checkFirmwareUpdateConditions() {
        boolean updateNeeded = true;
        // When both versions are zero, the supply check is skipped and the upload is always
        // requested.
        if(hardwareInfo.getHardVersion() + hardwareInfo.getSoftVersion() != 0)
            if (hardwareInfo.getPsu10xV() < 90)  {
                hardwareInfo.getHardwareName();
                // The builder doubles as a flag that a warning is showing, so repeated requests do
                // not stack dialogs; pressing OK clears it.
                if (builder == null) {
                    builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle(R.string.warning)
                            .setMessage(mainActivity.getString(R.string.plug_power_supply))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    builder = null;
                                }
                            });
                    alert = builder.create();
                    alert.show();
                }

                updateNeeded = false;
            }
        if (updateNeeded) {
            if (builder != null) {
                alert.cancel();
                builder = null;
            }
            listener.onFirmwareUploadNeed();
        }
    }

    private AlertDialog.Builder builder;
    private AlertDialog alert;

    /**
     * Counts one packet of size 1 in the statistics that getLnbInfoString appends.
     */
    public void addPacket() {
        statistics.registerPacket((byte) 1);
    }

    private void updateConstellation(byte[] data) {
        signalInfo.updateConstellation(data);
    }

    private void dispatchSpectrumPacket(byte[] data) {
        spectrumInfo.dispatchPacket(data);
    }

    /**
     * Reads the lock bit from a byte whose position depends on the packet type, then decodes the
     * fields of that type. Most fields are used only while tuned, meaning the receiver has
     * reported the same IF as the port.
     */
    private void dispatchSignal(byte[] data) {
        // Indexed by type, so only types 0 to 15 are valid here. For example, type 7 reads lock
        // from bit 0 of byte 21 and type 5 from byte 13.
        byte[] offsets = {0, 0, 0, 21, 13, 13, 13, 21, 21, 5, 21, 13, 5, 0, 5, 5};
        byte offset = offsets[data[1]];
        // Lock is updated before the fields, so setBerS, setBerS2 and setFecModelT2 below already
        // see the new state.
        setCarrierLock((data[offset] & 1) == 1);
        int level = data[2] & 0xFF;
        switch (data[1]) {
            case 3: {
                if (isTuned()) {
                    signalInfo.setSnrT(Arrays.copyOfRange(data, 2, 5));
                    signalInfo.setPwrT(Arrays.copyOfRange(data, 5, 7));
                    signalInfo.setBerT2(Arrays.copyOfRange(data, 7, 13));
                    setNetInfoT2(Arrays.copyOfRange(data, 11, 18));
                    updateConstellation(data);
                }
                break;
            }//packet about ter signal

            case 11: {
                setFreqInfo(Arrays.copyOfRange(data, 9, 13));
                if (isTuned()) {
                    signalInfo.setSnrT(Arrays.copyOfRange(data, 2, 4));
                    setNetInfoT(Arrays.copyOfRange(data, 4, 9));
                    // NIT/SDT data starts just after the lock byte. Copying up to length + 1
                    // yields an array one byte longer, ending in an added zero.
                    signalInfo.parseNitSdtPacket(Arrays.copyOfRange(data, offset + 1, data.length + 1));

                }
                break;
            }
            case 9: {
                if (isTuned()) {
                    signalInfo.setSnrT(Arrays.copyOfRange(data, 2, 5));
                    signalInfo.parseNitSdtPacket(Arrays.copyOfRange(data, offset + 1, data.length + 1));
                }
                break;
            }

            case 4: {
                setFreqInfo(Arrays.copyOfRange(data, 8, 12));
                if (isTuned()) {
                    signalInfo.setSnrT(Arrays.copyOfRange(data, 2, 5));
                    signalInfo.parseNitSdtPacket(Arrays.copyOfRange(data, offset + 1, data.length + 1));
                }
                break;
            }

            case 10: {
                if (isTuned()) {
                    signalInfo.setSnrT(Arrays.copyOfRange(data, 2, 4));
                    signalInfo.setPwrT(Arrays.copyOfRange(data, 4, 6));
                    signalInfo.setBerT(Arrays.copyOfRange(data, 6, 11));
                    updateConstellation(data);
                }
                break;
            }

            case 12: {
                if (isTuned()) {
                    signalInfo.setSnrT(Arrays.copyOfRange(data, 2, 4));
                    signalInfo.parseNitSdtPacket(Arrays.copyOfRange(data, offset + 1, data.length + 1));
                }
                break;
            }


            case 5: {
                // The tuning block (offset, frequency with lock flag, symbol rate) is read even
                // when not tuned, because it is what sets the tuned flag.
                setLnbParameters(Arrays.copyOfRange(data, 7, 13));
                if (isTuned()) {

                    setSnrS(level);

                    signalInfo.parseNitSdtPacket(Arrays.copyOfRange(data, offset + 1, data.length + 1));

                }
                break;
            }

            case 6: {
                setLnbParameters(Arrays.copyOfRange(data, 7, 13));
                if (isTuned()) {
                    setSnrS2(level, Arrays.copyOfRange(data, 3, 5));


                    signalInfo.parseNitSdtPacket(Arrays.copyOfRange(data, offset + 1, data.length + 1));

                }
                break;
            }

            case 7: {
                if (isTuned()) {
                    setBerS(data);
                    setSnrS(level);
                    updateConstellation(data);
                }
                break;
            }

            case 8: {
                if (isTuned()) {
                    setSnrS2(level, Arrays.copyOfRange(data, 3, 5));
                    setBerS2(data);
                    updateConstellation(data);
                }
                break;
            }


            case 14:
                if (isTuned()) {
                    setSnrS(level);
                    signalInfo.parseNitSdtPacket(Arrays.copyOfRange(data, offset + 1, data.length + 1));

                }
                break;
            case 15:
                if (isTuned()) {
                    setSnrS2(level, Arrays.copyOfRange(data, 3, 5));
                    signalInfo.parseNitSdtPacket(Arrays.copyOfRange(data, offset + 1, data.length + 1));
                }
                break;

        }

    }

    /**
     * Reads the DVB-T parameters: a two-byte FEC model, guard interval from bits 2-3 of byte 2,
     * FFT index from bits 0-1, and a cell id from bytes 3-4.
     */
    private void setNetInfoT(byte[] data) {
        Multiplex trT = (Multiplex) (basePort.getTransponder());
        // Unlike the other decoders this model is 16 bits, combining both bytes, so a change in
        // either one triggers updateFecNoiseT.
        int fecModel = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);

        if (fecModel != lastFecModel & isCarrierLock()) {
            setLastFecModel(fecModel);
            updateFecNoiseT(data[0], data[1]);
        }

        trT.setCellId(((data[3] & 0xFF) << 8) + (data[4] & 0xFF));
        trT.setGuardInterval((byte) ((data[2] & 0x0C) >> 2));
        // FFT index 0 maps to 1, index 1 to 3 and index 2 to 2; index 3 leaves the FFT size
        // unchanged.
        byte[] fftSize = {1, 3, 2};
        int fI = data[2] & 3;
        if (fI < fftSize.length)
            trT.setFftSize(fftSize[fI]);
    }

    /**
     * The constellation comes from bits 3-4 of a and the code rate from bits 3-5 of b. For
     * example, a = 0x10 gives 64QAM and b = 0x18 gives 5/6, so C/N 19.3 and MER 19.9.
     */
    private void updateFecNoiseT(byte a, byte b) {


        Multiplex trT = (Multiplex) (basePort.getTransponder());

        float[][] noise = new float[3][];
        noise[0] = new float[]{3.1f, 4.9f, 5.9f, 6.9f, 7.7f};
        noise[1] = new float[]{8.8f, 11.1f, 12.5f, 13.5f, 13.9f};
        noise[2] = new float[]{14.4f, 16.5f, 18.0f, 19.3f, 20.1f};

        float[][] mer = new float[][]{
                {3.1f, 4.7f, 4.8f, 6.2f, 6.2f},
                {8.1f, 10.2f, 11.3f, 12.1f, 12.5f},
                {14.7f, 17.6f, 18.8f, 19.9f, 21.2f}};

        String[] cst = new String[]{"QPSK", "16QAM", "64QAM"};
        int i = 0;
        // Index 3 does not fit the three constellations, so it leaves the constellation unchanged;
        // the counter i then stays below 2 and the noise figures are not updated.
        int constellationIndex = (a & 0x00000018) >> 3;
        if ((constellationIndex) < cst.length)
            trT.setConstellation(cst[constellationIndex]);
        i += (constellationIndex < 3) ? 1 : 0;
        String[] cr = new String[]{"1/2", "2/3", "3/4", "5/6", "7/8"};
        int codeRate = (b & 0x00000038) >> 3;

        if ((codeRate) < cr.length)
            trT.setCodeRate(cr[codeRate]);
        i += (codeRate < 5) ? 1 : 0;

        // both the constellation and the code rate index must be known
        if (i == 2)
            setNoiseParameters(noise[constellationIndex][codeRate], mer[constellationIndex][codeRate], cr[codeRate]);

    }


    /**
     * Bytes hold, in order: PLP, FEC model, cell id (2 bytes), network id (2 bytes), and FFT size
     * in bits 0-2 plus guard interval in bits 3-5 of the last byte. The listener is told on every
     * call, not only on change.
     */
    private void setNetInfoT2(byte[] data) {
        Multiplex trT2 = (Multiplex) (basePort.getTransponder());

        trT2.setPlp(data[0]);
        setFecModelT2(data[1]);
        trT2.setCellId(((data[2] & 0xFF) << 8) + (data[3] & 0xFF));
        trT2.setNetId(((data[4] & 0xFF) << 8) + (data[5] & 0xFF));
        trT2.setFftSize((byte) (data[6] & 0x07));
        trT2.setGuardInterval((byte) ((data[6] & 0x38) >> 3));
        if (listener != null)
            listener.onSdsDescriptorChanged(trT2);
    }

    /**
     * Only the tuned flag is taken from this block, from a 15-bit frequency in bytes 2-3; the
     * modulation and PLP bytes are read but not used.
     */
    private void setFreqInfo(byte[] data) {
        Multiplex trT2 = (Multiplex) (basePort.getTransponder());
        setTuned(((data[2] & 0x7F) << 8) + (data[3] & 0xFF));
        @SuppressWarnings("unused") byte const_modulation = data[0];
        @SuppressWarnings("unused") byte plpid = data[1];

        switch (trT2.getBandwidth()) {
            default: {

            }
        }
    }

    /**
     * Six bytes: offset in 0-1, frequency in the low 15 bits of 2-3 with demod lock in the top bit
     * of byte 2, and symbol rate in 4-5.
     */
    private void setLnbParameters(byte[] bytes) {

        int frequencyI = ((bytes[2] & 0x7F) << 8) + (bytes[3] & 0xFF);
        setTuned(frequencyI);

        if ((bytes[2] & 0x80) == 0x80) {
            setDemodLock(true);
            if (isTuned() && isCarrierLock()) {
                setFrequencyOffset(Arrays.copyOfRange(bytes, 0, 2));
                // In satId (blind scan) mode the port follows the carrier. For example, a reported
                // frequency of 1200 with an offset of +2.6 moves the IF to 1203, and the measured
                // symbol rate is stored in the transponder.
                if (isSatId()) {
                    int offset = Math.round(getFrequencyOffset());
                    basePort.setIntermediateFreq(frequencyI + offset);
                    setSymbolRate(Arrays.copyOfRange(bytes, 4, 6));
                }

            }
        } else {
            setDemodLock(false);
        }
    }


    public void setRefLevel(int refLevel) {
        spectrumInfo.setRefLevel(refLevel);
    }

    public int getRefLevelSpan() {
        return refLevelSpan;
    }

    /**
     * Changing the scaling shifts the RSSI computed in onLevelUpdated and asks the listener to
     * redraw the span.
     */
    public void setRefLevelSpan(int refLevelSpan) {
        this.refLevelSpan = refLevelSpan;
        if (listener != null)
            listener.onSpanChanged();

    }

    private boolean isTuned() {
        return tuned;
    }

    private void setTuned(boolean tuned) {
        this.tuned = tuned;
    }


    /**
     * Tuned is true only when the frequency reported by the receiver equals the port's IF; the
     * rule is the same in all three work modes.
     */
    private void setTuned(int frequencyI) {
        switch (getWorkingMode()) {

            case WM_SAT:
                this.tuned = frequencyI == basePort.getIntermediateFreq();
                break;

            case WM_TER:
                this.tuned = frequencyI == basePort.getIntermediateFreq();
                break;

            case WM_WRL:
                this.tuned = frequencyI == basePort.getIntermediateFreq();
                break;

        }
    }

    public void resetSpectrumInfo() {
        if (spectrumInfo != null)
            spectrumInfo.reset();
    }

    /**
     * Recreates the port of the current mode with its defaults and sets power mode 2.
     */
    public void resetToDefaults() {
        Constants.WorkMode mode = getWorkingMode();
        setBasePort(createBasePort(mode));
        basePort.setPowerMode(2);
    }

    public void loadTransponders() {
        basePort.loadTransponders(mainActivity);
    }

    public CopyOnWriteArrayList<BaseTransponder> getTransponders() {
        return basePort.getTransponders();
    }

    /**
     * Does nothing when the port has no transponder. resetSpan false also resets hardware info;
     * spectrum and signal data are cleared in both cases, and the listener is called without a
     * null check.
     */
    public void reset(boolean resetSpan) {
        if(basePort.getTransponder() == null) return;
        basePort.lostCarrier();
        if (!resetSpan)
            hardwareInfo.reset();
        spectrumInfo.reset();
        signalInfo.lostCarrier();
        listener.onInfoUpdated();
    }


    public void addErrorPacket(int size) {
        statistics.registerError(size);
    }

    public int getMaxSpan() {
        return basePort.getMaxSpan();
    }

    /**
     * Callbacks run on whichever thread calls dispatchPacket or the setters; several are invoked
     * without a null check, so an implementation must be registered before use.
     */
    public interface DrhdDeviceListener {
        void onSatIdModeChanged(int satId);

        void onIntermediateFrequencyChanged();

        void onLnbChanged();

        void onCarrierLock(boolean carrierLock);

        void onWorkingModeChanged();

        void onSpanChanged();

        void onMaxLevelSpectrum(int maxLevel);

        void onRefLevelChanged(int refLevel, boolean levelCalibrated);

        void onInfoUpdated();

        void onHardwareInfoUpdated(HardwareInfo hi);

        void onSdsDescriptorChanged(Multiplex transponder);

        void onSdsDescriptorChanged(SignalInfo signalInfo);

        void onSdtDescriptorsUpdated();

        void onNoiseLevelUpdated();

        void onSnrUpdated(float snr);

        void onTransponderUpdated();

        void onFirmwareUpdate(FileInputStream inputStream);

        void onFirmwareUpdateFail(String message);

        void onFirmwareUploadNeed();

        void onConstellationPointsUpdated();

        void onNitInfoUpdated();
        void onUpdatedHardwareID(String id);
    }

    /**
     * Sender loop: on each pass it builds one request for the current mode and sends it. Passes
     * whose mode needs a different work mode send nothing and go straight to the next pass.
     */
    private class PacketRunnable implements Runnable {
        // run the thread while the app runs
        volatile boolean run = true;
        /**
         * Frequency of the last spectrum or terrestrial request, shared between the two builders.
         */
        int freq;


        @Override
        public void run() {
            while (isRun()) {
                byte[] packet;
                switch (mode) {
                    case Constants.PACKET_MODE_SAT_SNR: {
                        if (getWorkingMode() == Constants.WorkMode.WM_SAT) {
                            packet = makeMeasuresSatPacket(mode);
                            sendPacket(packet);
                        }
                        break;
                    }

                    case Constants.PACKET_MODE_TER_SNR: {
                        if (getWorkingMode() == Constants.WorkMode.WM_TER) {
                            packet = makeMeasuresTerPacket(mode);
                            sendPacket(packet);
                        }
                        break;
                    }
                    case Constants.PACKET_MODE_SPECTRUM_MXL_CAL:

                    case Constants.PACKET_MODE_BLINDSCAN:
                    case Constants.PACKET_MODE_SPECTRUM_RDA:
                    case Constants.PACKET_MODE_SPECTRUM_RDA_CAL:
                    case Constants.PACKET_MODE_SPECTRUM_MXL: {
                        packet = makeSpectrumPacket(mode);
                        sendPacket(packet);
                        break;
                    }

                    case Constants.PACKET_MODE_SERVICE: {
                        packet = makeServicePacket();
                        sendPacket(packet);
                        break;
                    }
                    // Sends the stored command packetCounter times; when none are left, spectrum
                    // mode resumes, calibrated or not as SpectrumInfo says. sendPacket overwrites
                    // the last byte of the command with the CRC.
                    case Constants.PACKET_MODE_DISEQC_COMMAND: {

                        if (packetCounter > 0) {
                            packet = diseqc_command;
                            sendPacket(packet);
                            packetCounter--;
                        } else {

                            mode = spectrumInfo.isRefLevelCal() ? Constants.PACKET_MODE_SPECTRUM_RDA_CAL : Constants.PACKET_MODE_SPECTRUM_RDA;
                        }
                    }

                }
            }
        }


        /**
         * Four bytes: header, mode in the high nibble of byte 1, service code in byte 2, and a
         * final byte for the CRC.
         */
        private byte[] makeServicePacket() {
            byte[] packet = {Constants.PACKET_HEADER_BYTE, 0, 0, 0};

            packet[1] = (byte) (((mode & 0x0F) << 4));
            packet[2] = (byte) serviceMode;
            return packet;
        }

        /**
         * Layout: byte 1 holds the mode nibble, flag 0x04 and high span or reference-level bits;
         * byte 2 holds power mode in bits 5-7 and reference-level bits; bytes 3-4 hold the
         * frequency with span code bits in the top of byte 3; byte 5 is the CRC.
         */
        byte[] makeSpectrumPacket(int mode) {

            byte[] data;
            data = new byte[]{
                    Constants.PACKET_HEADER_BYTE, //[0]
                    0,                            //[1]
                    0,                            //[2]
                    0,                            //[3]
                    0,                            //[4]
                    0x00};                        //[5]

            data[1] = (byte) ((mode << 4) & 0xF0);
            data[1] = (byte) (data[1] | 0x04);
            data[2] = (byte) (basePort.getPowerMode() << 5);

            // Blind scan requests the tuned IF. Other modes send the frame start for spans above
            // 100, and the frame center otherwise; for example, start 1200 with span 54 sends
            // 1227.
            if (mode == Constants.PACKET_MODE_BLINDSCAN)
                freq = basePort.getIntermediateFreq();
            else {
                int span = getSpan();
                freq = spanFrameBegin + ((span > 100) ? 0 : span / 2);
            }

            data[3] = (byte) (freq >> 8);
            data[4] = (byte) freq;
            byte refLevelCode;

            if (mode != Constants.PACKET_MODE_BLINDSCAN) {
                // The byte cast keeps only the low three bits of the span code in bits 5-7, above
                // the frequency high byte.
                data[3] |= spanCode() << 5;  //span
                if (mode == Constants.PACKET_MODE_SPECTRUM_RDA_CAL || mode == Constants.PACKET_MODE_SPECTRUM_MXL_CAL) {
                    // In calibration mode the raw reference level is packed: bits 5-6 into byte 1
                    // bits 0-1, bits 0-4 into byte 2, and bit 7 into byte 3 bit 3.
                    data[1] |= (spectrumInfo.getRefLevel() & 0x60) >> 5;  //refLevel
                    data[2] |= (spectrumInfo.getRefLevel() & 0x1F);
                    data[3] |= (spectrumInfo.getRefLevel() & 0x80) >> 4;

                } else {
                    // The coded reference level: (110 - 80) / 5 = 6. Bits 3-4 of the span code go
                    // to byte 1, e.g. span 300 gives 17, so byte 3 gets 1 and byte 1 gets 2.
                    refLevelCode = (byte) ((Constants.REFL_MAX - spectrumInfo.getRefLevel()) / Constants.REFL_STEP);//refLevel
                    data[2] |= refLevelCode & 0x1F;
                    data[1] |= spanCode() >> 3;
                }
            }

            return data;

        }


        /**
         * Non-RDA codes start at 11 and RDA codes at 0 for spans of 100 or more, or 8 below that,
         * plus a step for the span. For example, RDA span 300 gives 6, RDA span 16 gives 11, and
         * non-RDA span 2000 gives 11. Spans not listed get step 7.
         */
        private byte spanCode() {

            byte spanCode = 11;
            int span = getSpan();
            if (isRdaMode())
                spanCode = (byte) (span < 100 ? 8 : 0);

            switch (span) {
                case 2000:
                    spanCode += 0;
                    break;
                case 1600:
                case 54:
                case 40:
                    spanCode += 1;
                    break;
                case 1200:
                case 28:
                case 27:
                case 26:

                case 24:
                    spanCode += 2;
                    break;
                case 800:
                case 16:
                    spanCode += 3;
                    break;
                case 700:
                case 8:
                    spanCode += 4;
                    break;
                case 600:
                    spanCode += 5;
                    break;
                case 300:
                    spanCode += 6;
                    break;
                default:
                    spanCode += 7;
                    break;
            }
            return spanCode;
        }

        /**
         * Eight bytes: mode and flag 0x08, power mode with bit 4 set for system 1, IF in bytes
         * 3-4, symbol rate in bytes 5-6, and the CRC last. Any exception, such as a port whose
         * transponder is not a Transponder, yields null, which sendPacket ignores.
         */
        byte[] makeMeasuresSatPacket(int mode) {
            try {
                byte[] data;
                Transponder transponder = ((Transponder) basePort.getTransponder());
                data = new byte[]{Constants.PACKET_HEADER_BYTE, 0,
                        0, 0, 0, 0, 0, 0x00};
                data[1] = (byte) (((mode & 0x0F) << 4));
                data[1] = (byte) (data[1] | 0x08);
                data[2] = (byte) (basePort.getPowerMode() << 5);
                data[2] |= transponder.getSystem().getValue() == 1 ? 16 : 0;

                int freq = basePort.getIntermediateFreq();

                data[3] = (byte) (freq >> 8);
                data[4] = (byte) (freq);

                int symbolr = transponder.getSymbolRate();
                data[5] = (byte) (symbolr >> 8);
                data[6] = (byte) (symbolr);
                return data;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            return null;
        }


        /**
         * Six bytes like the spectrum request, but carrying the multiplex frequency and bandwidth;
         * errors give null as in the satellite builder.
         */
        byte[] makeMeasuresTerPacket(int mode) {
            try {
                Multiplex transponder = (Multiplex) basePort.getTransponder();


                byte[] data;
                data = new byte[]{
                        Constants.PACKET_HEADER_BYTE,
                        0,
                        0, 0, 0,
                        0x00
                };

                data[1] = (byte) (((mode & 0x0F) << 4));
                data[1] = (byte) (data[1] | 0x04);
                data[2] = (byte) (basePort.getPowerMode() << 5);
                data[2] |= transponder.getSystem() == 1 ? 16 : 0;

                // An unset bandwidth (-1) is sent as 0. Bits 0-1 go into byte 1 and bit 2 into bit
                // 7 of byte 2; for example, bandwidth 5 adds 1 to byte 1 and 128 to byte 2.
                byte bandWidth = transponder.getBandwidth();
                if (bandWidth == -1) bandWidth = 0;
                data[1] += (byte) (bandWidth & 3);
                data[2] += (byte) ((bandWidth & 4) << 5);

                freq = transponder.getFrequency();

                data[3] = (byte) (freq >> 8);
                data[4] = (byte) freq;


                return data;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            return null;
        }


        /**
         * Nothing is sent until hardware info reports a software version above 0, so requests
         * built before the device identifies itself are dropped.
         */
        void sendPacket(byte[] packet) {
            if (packet == null)
                return;
            if (hardwareInfo.getSoftVersion() > 0) {

                // The CRC covers every byte except the last and overwrites it, so each builder
                // reserves a final byte for it.
                packet[packet.length - 1] = (byte) CRC8.compute(packet, 0, packet.length - 1);

                // the packet goes out two bytes at a time
                for (int i = 0; i < packet.length; i += 2) {
                    mainActivity.sendPacket(Arrays.copyOfRange(packet, i, i + 2));

                    try {
                        // The pause after each chunk also paces the loop, since run does not wait
                        // anywhere else while packets are being sent.
                        Thread.sleep(130);
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                    }

                }
            }
        }

        /**
         * The flag is volatile so the loop sees the change on its next check; the current packet
         * is still sent in full.
         */
        void stopExecution() {
            run = false;
        }

        boolean isRun() {
            return run;
        }

    }


}
