/*
 * Turns raw byte blocks from a tuner into signal measurements and parsed stream descriptors, and
 * reports changes to one registered listener. Level bytes go either through a linear interpolation
 * over the reg/pwr tables or through a fixed linear formula, SNR and MER bytes through logarithmic
 * formulas, and error counters into bit error ratios for several modes, all stored in measure-item
 * fields. parseNitSdtPacket walks a packet of tagged blocks and routes each one to the
 * delivery-system descriptor, the de-duplicated service list or the network name. Instances come
 * only from createSignalInfo, whose private constructor builds every measure item and the
 * interpolator before reset clears the descriptor state; lostCarrier writes sentinel values and
 * then resets again.
 */
package com.eltenex.finder500.base;

import android.util.Log;

import com.eltenex.base.Polarization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.special.Erf;

/**
 * collects various information about signal: RF level, SNR, MER, BER etc
 * as well as services with stream information
 *
 */
public class SignalInfo  {
    private static final String TAG = "SignalInfo";
    /*
        create new instance of SignalInfo
     */
    static SignalInfo createSignalInfo() {
        // The constructor is private, so callers outside this class can get instances only through
        // this package-level factory.
        return new SignalInfo();
    }


    /*
    interpolation table to get power level from register value
     */
    double[] reg = {
            0, 406, 460, 540, 652, 774, 877, 1062, 1248, 1450, 1726, 1919, 2070, 2348, 2458, 2827, 3181, 3724, 3998, 4032, 4064
    };
    /**
     * Paired index by index with reg, so both arrays must keep the same length and reg must stay
     * strictly increasing, or LinearInterpolator rejects them in the constructor.
     */
    double[]  pwr= {
            -78f+208f, -94f + 208.75f, -96f + 208.75f, -99f+ 208.75f, -103f+ 208.75f, -107f+ 208.75f, -112f+ 208.75f, -117f+ 208.75f, -122f+ 208.75f, -127f+ 208.75f,
            -132f+ 208.75f, -137f+ 208.75f, -142f+ 208.75f, -147f+ 208.75f, -152f+ 208.75f, -157f+ 208.75f, -162f+ 208.75f, -167f+ 208.75f, -172f+ 208.75f,
            -172.0+ 208, -173.0+ 208
    };
    /**
     * Holds the name from the most recent 0x40 block in parseNitSdtPacket; reset clears it.
     */
    private String nitDescriptor;

    /**
     * Builds an unsigned 16-bit count from the first two bytes, and the formula is chosen by bit
     * 0x40 of a third byte when one is present. Example: bytes 0x10,0x00 give tmp 4096; mode 0
     * yields 2 + 10·log10(16) ≈ 14.04 dB, and the other mode yields -6 + 10·log10(4) ≈ 0.02 dB. A
     * count of zero divides to positive infinity.
     */
    static float calcCnT(byte[] pwr_mer){
        float snr;
        int mode = ((pwr_mer.length <= 2)?0: ( ((pwr_mer[2] & 0x40) << 8)));
        int tmp = ((pwr_mer[0] & 0xff) << 8) + (pwr_mer[1] & 0xff);
        if (mode==0)
            snr = 2 + (float)(10 * Math.log10(64*1024f / tmp));
        else
            snr = -6 +(float)(10 * Math.log10(16*1024f / tmp));
        return snr;
    }
    /**
     * Uses the same 16-bit count as calcCnT's mode 0 but without the +2 offset, so 0x10,0x00 gives
     * about 12.04 dB.
     */
    static private float calcMer(byte[] pwr_mer){
        int mer = ((pwr_mer[0] & 0xff) << 8) + (pwr_mer[1] & 0xff);
        return (float) (10 * Math.log10(64 * 1024f / mer));
    }
    /**
     * The MER margin is taken from miMER only while miMER reports valid; otherwise miLMmer is
     * marked invalid instead of keeping its previous value.
     */
    private void updateMer(float mer){
        miMER.setValue(mer);
        if (miMER.isValid())
            miLMmer.setValue( miMER.getLM());
        else
            miLMmer.setValid(false);

    }

    void setSignalInfoListener(SignalInfoListener l){
        listener = l;
    }

    private SignalInfoListener listener ;
    interface SignalInfoListener {
        void onSnrUpdated(float value);

        void onNoiseLevelUpdated();

        void onSdsDescriptorChanged();

        void onSdtDescriptorsUpdated();

        void onConstellationPointsUpdated();

        void onNitInfoUpdated();

    }
    public Polarization getPolarization(){
        return new Polarization( sdsDescriptor.getPolarization() );
    }
    /*
     ==============
      sds information
     ==============

     */

    private void updateSdsDescriptor( byte[] sdsBlock){
        sdsDescriptor.update(sdsBlock);
        if( listener != null )
            listener.onSdsDescriptorChanged();

    }
    /*
    ============
     constellation
    ==============
     */
    private final Constellation  constellation = new Constellation();

    /**
     * Clears descriptor, packet-count and constellation state but leaves the measure items alone;
     * lostCarrier is the path that also overwrites those.
     */
    private void reset() {
        sdsDescriptor.clear();
        sdtDescriptors.clear();
        nitDescriptor = "";
        uncorrectedPackets = 0;
        constellation.reset();
    }
    /**
     * Error figures get -Float.MAX_VALUE, the margins drop to zero and both noise levels go to
     * Float.MAX_VALUE. miPWR, miSNR and miMER keep their last values.
     */
    void lostCarrier() {
        miCBER.setValue(-Float.MAX_VALUE);
        miPE.setValue(-Float.MAX_VALUE);
        miLMcn.setValue(0f);
        miLMmer.setValue(0f);
        noiseLevelMER = Float.MAX_VALUE;
        noiseLevelCN = Float.MAX_VALUE;
        reset();
    }
    /**
     * The class extends the raw ArrayList, and add(SdtDescriptor) overloads add(Object) rather
     * than overriding it. Duplicate filtering by service ID therefore applies only to calls whose
     * argument is statically an SdtDescriptor; add(Object) and addAll skip sid_set.
     */
    public class SdtList extends ArrayList {
        HashSet<String> sid_set = new HashSet<>() ;
        SdtList () {super();}

        // adds the descriptor only if its service id has not been seen yet
        public boolean add(SdtDescriptor sdt) {
            if (sid_set.contains( sdt.getSID() ) ==  false){
                sid_set.add(sdt.getSID());
                return super.add(sdt);
            }
            return false;
        }

        @Override
        public void clear() {
            // Emptying sid_set together with the list lets previously seen service IDs be added
            // again after a reset.
            sid_set.clear();
            super.clear();
        }
    }

                /*
                Network information table
                 */
    public String getNitDescriptor() {
        return nitDescriptor;
    }
    /**
     * Each 0x40 block in a packet calls this, so a later block replaces the name stored by an
     * earlier one.
     */
    private void setNitDescriptor(String  descr) {
        nitDescriptor = descr;
        listener.onNitInfoUpdated();
    }
    /**
     *
     * @return west/east designation of the current transponder
     */
    public String  getWestEast(){
        return sdsDescriptor.getWestEast();
    }

    /**
     * @return the satellite orbital position
     */
    public String getOrbitalPosition() {
        return  sdsDescriptor.getOrbitalPosition();
    }
/*
Service Descriptor Table
 */
    private SdtList  sdtDescriptors = new SdtList();
    /**
     * The listener is told even when the list rejects the descriptor as a duplicate SID.
     */
    private void addSdtDescriptor(SdtDescriptor descriptor) {
        sdtDescriptors.add(descriptor);
        listener.onSdtDescriptorsUpdated();
    }
/*
========
 getters
========
 */
    public boolean isDetected() {
        return sdsDescriptor.isDetected();
    }
    public SdsDescriptor  getSdsDescriptor(){
        return sdsDescriptor;
    }
    public SdtList getSdtDescriptors() {
        return sdtDescriptors;
    }
    public Constellation getConstellation() {
        return constellation;
    }
    /*
    ==========================
     BER and other measurements
    ==========================
    */
    public float calcPwr( byte[] pwr  ){
        float levelDbm;
        // Combines the first byte with the low 5 bits of the second into a 13-bit count. Example:
        // 0x20,0x05 gives 32·32+5 = 1029, which falls between reg 877 and 1062 and interpolates to
        // about 92.64. Counts above 4064 lie outside the table, the interpolated function throws,
        // and the catch returns 0.
        int levelCounts = (( ( pwr[0] & 0xff) << 5)  + ( ( pwr[1] & 0x1f) ));
        try{
            levelDbm = (float)pwrInterpolation.value(levelCounts);
        }
        catch (Exception e) {
            e.printStackTrace();
            levelDbm = 0.f;
        }
        return  levelDbm;
    }
    private int uncorrectedPackets;
    /**
     * Needs at least 12 bytes: bytes 5–6 carry the level and bytes 10–11 the uncorrected-packet
     * count. miPE is updated only when byte 3 equals 0x20, and the count is then zeroed; with any
     * other flag the count is simply kept in the field.
     */
    void setBER(byte[] berInfo) {
        byte[] pwr_bytes = Arrays.copyOfRange(berInfo,5,7);
        float pwr = calcPwr(pwr_bytes);
        miPWR.setValue(pwr);
        byte errFlag = berInfo[3];
        uncorrectedPackets = ((berInfo[10] & 0xff) << 8) + (berInfo[11] & 0xff);
        if (errFlag==0x20){
            miPE.setValue(uncorrectedPackets);
            uncorrectedPackets=0;
        }
    }
    void setBerFromSNR ( float snr){
        // Computes 0.5·erfc(sqrt(snrLinear/2)) from the SNR in dB. Example: 10 dB gives linear 10,
        // sqrt(5) ≈ 2.236, erfc ≈ 0.00157, so BER ≈ 7.8e-4.
        float ber =
                (float) (0.5 * (Erf.erfc(Math.pow( 2.0* Math.pow(10.0,  - snr/10.0f) , -1.0/2.0) )));
        miCBER.setValue(ber);
    }
    void setBerS2( byte[] berInfo, float packetSize )
    {
        // Needs at least 15 bytes: level in bytes 5–6, a 24-bit frame count in bytes 8–10, and two
        // 16-bit counters in bytes 11–12 and 13–14.
        byte[] pwr_bytes = Arrays.copyOfRange( berInfo,5,7);
        float pwr = calcPwr(pwr_bytes);
        miPWR.setValue(pwr);
        //        BBFRAME info

        int bb_frames =  (berInfo[8] & 0xFF) * 65536 +
                (berInfo[9] & 0xFF) * 256  +
                (berInfo[10] & 0xFF);
        // Scales the frame count by packetSize/1504. Example: packetSize 1504 and 1000 frames give
        // 1000, so 5 errors produce a BER of 0.005.
        float bb_elapsed = packetSize * bb_frames / 1504.0f;
        int num_errs = (((berInfo[11] & 0xFF) * 256) + (berInfo[12] & 0xFF));
        int denom_errs = (((berInfo[13] & 0xFF) * 256) + (berInfo[14] & 0xFF));
        if (bb_elapsed > 0)
        {
            // With zero errors, one error is assumed, so the result is 1/bb_elapsed (0.001 above)
            // rather than zero. miCBER and miPE change only when a listener is set.
            float ber = num_errs == 0 ? 1.0f / bb_elapsed :  num_errs / bb_elapsed;
            if (listener != null)
            {
                miCBER.setValue(ber);
                miPE.setValue(denom_errs);
            }
        }
    }
    void setBerT(byte[] berInfo)
    {
        // The added 1 keeps the numerator above zero.
        int viterbiErrs = ((berInfo[0] & 0xFF) * 65536 +
                (berInfo[1] & 0xFF) * 256 +
                (berInfo[2] & 0xFF)) + 1;
        int rsErrs = (((berInfo[3] & 0xFF) * 256) + (berInfo[4] & 0xFF));
        // 1624 bits per counted block. Example: rsErrs 10 gives 16240 bits, and a raw Viterbi
        // count of 15 gives 16/16240 ≈ 9.85e-4. An rsErrs of zero stores the same -Float.MAX_VALUE
        // sentinel that lostCarrier uses.
        long bits = 203 * 8 * rsErrs;
        double ber;
        if (bits== 0)
            ber = -Float.MAX_VALUE;
        else
            ber = viterbiErrs / (float) bits;
        Log.d( TAG  ,  "setBerT: " + ber +  "= berrd" +
             viterbiErrs + "/" + rsErrs);
        miCBER.setValue((float)ber);
    }

    void setBerT2(byte[] berInfo)
    {
        long viterbi_errs = (berInfo[0] & 0xFF) * 65536 +
                (berInfo[1] & 0xFF) * 256 +
                (berInfo[2] & 0xFF);
        // The low 4 bits of byte 3 give a shift of 0–15 applied to the bit window. Bit 0 of byte 5
        // selects the table row, and bits 2–4 give a code-rate index from 0 to 7.
        byte viterbi_window = (byte)(berInfo[3] & 0xF);
        byte block_size =  (byte)(berInfo[5] & 1);
        byte code_rate = (byte)((berInfo[5] & 0x1C) >> 2);

        long windows[][] = {
                {28800, 38880, 43200, 47520, 50400, 53280},
                {32400, 38880, 43200, 48600, 51840, 54000}};
        long bit_window = 0;
        // Code-rate indices 6 and 7 have no table entry, so bit_window stays 0 and miCBER is left
        // untouched.
        if (code_rate < windows[block_size].length){
            bit_window = windows[block_size][code_rate];
        }
        long bit_window_exp = bit_window * (1 << viterbi_window);
        if (bit_window_exp > 0){
            // Example: row 0, rate 2, shift 3 give 43200·8 = 345600 bits; zero errors count as
            // one, giving about 2.9e-6.
            float  ber = (viterbi_errs == 0 ? 1 : viterbi_errs) / (float)bit_window_exp;
            miCBER.setValue(ber);
        }
    }
    void setSnrT(byte[] snrInfo)
    {
        // C/N and MER are both read from the same first two bytes; only C/N looks at a third byte.
        float snr =  calcCnT(snrInfo);
        float mer =  calcMer(snrInfo);
        setMiSNR(snr);
        updateMer(mer);
    }
    void setPwrT(byte[] pwr)
    {
        // Keeps the top 10 bits of the 16-bit value. Example: 0x80,0x00 gives 512, and 512·0.14545
        // − 12.7272 ≈ 61.74.
        int agc = ((pwr[0] & 0xFF) * 256 + (pwr[1] & 0xFF)) >> 6;
        float dbm = agc * 0.14545f - 12.7272f;
        miPWR.setValue(dbm);
    }
    /**
     * Each block is a tag byte, a length byte and a payload. The loop stops at the packet end, at
     * an unknown tag, or when a 0x40 block fails to copy.
     */
    void parseNitSdtPacket( byte[] pkt ) {
        boolean err = false;
        for (int pos = 0; !err && pos < pkt.length && pos >= 0; ) {
            switch (pkt[pos]) {
                case 0x43:
                    // satellite delivery system descriptor
                    int block_length = pkt[++pos] & 0xFF;
                    int    next_block_pos = pos + 1 + block_length;
                    try {
                        // The length byte is unsigned. If the block runs past the packet end,
                        // copyOfRange pads it with zeros.
                        byte[] descr_block = Arrays.copyOfRange(pkt, pos, next_block_pos);
                        updateSdsDescriptor(descr_block);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    pos += 1 + block_length;
                    break;
                case 0x48:
                    // service descriptor table
                    block_length = (pkt[++pos] & 0xFF) + 3;
                    next_block_pos = pos+block_length + 1;
                    try {
                        byte[] descr_block = Arrays.copyOfRange(pkt, pos + 1, next_block_pos);
                        SdtDescriptor sdt = new SdtDescriptor(descr_block);
                        addSdtDescriptor(sdt);
                    }
                    catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    pos += 1 + block_length;
                    break;
                case 0x40:
                    // network descriptor table
                    SdtDescriptor nitDescr = new SdtDescriptor();
                    // This length byte is read signed, so a value above 0x7F makes copyOfRange
                    // throw, which ends parsing. pos advances only after a successful copy.
                    block_length = pkt[++pos];
                    try {
                        byte[] descr_block = Arrays.copyOfRange(pkt, pos + 1, pos + block_length + 1);
                        String name = nitDescr.decode_A2_string(descr_block);
                        pos += 1 + block_length;
                        setNitDescriptor(name);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        err = true;
                    }
                    break;
                default:
                    err = true;
            }
        }

    }
    private SdsDescriptor sdsDescriptor = new SdsDescriptor();
    private NoiseMeasureItem miMER;
    private NoiseMeasureItem miSNR;
    private FractionalMeasureItem miCBER;
    private FloatMeasureItem miPWR;
    private FloatMeasureItem miLMcn;
    private FloatMeasureItem miLMmer;
    private FloatMeasureItem miPE;

    /**
     * noise MER level
     */
    public float getNoiseLevelMER() {
        return noiseLevelMER;
    }

    /**
     * noise C/N level
     */
    public float getNoiseLevelCN() {
            return noiseLevelCN;
        }

    private float noiseLevelMER;
    private float noiseLevelCN;
    private UnivariateFunction pwrInterpolation;
    /**
     * Field initializers run before this body, so constellation, sdsDescriptor and sdtDescriptors
     * already exist when reset runs at the end. MER computed by the constellation goes through
     * updateMer, so miMER receives values from both setSnrT and the constellation.
     */
    private SignalInfo() {
        constellation.setConstellationListener( new Constellation.ConstellationListener() {
            @Override
            public void onMer4Calculated(double mer) {
                updateMer((float)mer);
            }

            @Override
            public void onPointsAdded() {
                if( listener != null ){
                    listener.onConstellationPointsUpdated();
                }
            }

            @Override
            public void onModulationChanged() {
                if( listener != null )
                    listener.onConstellationPointsUpdated();

            }
        } );
        pwrInterpolation = new LinearInterpolator().interpolate(reg,pwr);
        miPWR = new FloatMeasureItem();
        miPWR.setMma( 5 );
        miPWR.setAccuracy(0);
        miSNR = new NoiseMeasureItem();
        miSNR.setMma( 10 );
        miMER = new NoiseMeasureItem();
        miMER.setMma( 10 );
        miCBER = new FractionalMeasureItem();
        miLMcn = new FloatMeasureItem();
        miLMcn.setMinValue( 0 );
        miLMmer = new FloatMeasureItem();
        miLMmer.setMinValue( 0 );
        miPE = new FloatMeasureItem();
        miPE.setAccuracy(0);
        miPE.setMaxValue( 1000f );
        miPE.setMinValue( 0f);
        reset();
    }
    public NoiseMeasureItem getMiMER() {
        return miMER;
    }

    public FloatMeasureItem getMiPWR() {
        return miPWR;
    }

    public NoiseMeasureItem getMiSNR() {
        return miSNR;
    }

    /**
     * The listener receives the raw value passed in. miLMcn follows the same valid-or-invalid rule
     * that updateMer applies to miLMmer.
     */
    void setMiSNR(float value) {
        miSNR.setValue( value );
        if( listener != null )
            listener.onSnrUpdated( value );
        if( miSNR.isValid() )
            miLMcn.setValue( miSNR.getLM() );
        else
            miLMcn.setValid(false);
    }
    public FractionalMeasureItem getMiCBER() {
            return miCBER;
        }

    public FloatMeasureItem getMiLMcn() {
        return miLMcn;
    }

    public FloatMeasureItem getMiLMmer() {
        return miLMmer;
    }

    public FloatMeasureItem getMiPE() {
        return miPE;
    }

    /**
     * Writes into the same miPWR as setBER, setBerS2 and setPwrT, so whichever call runs last sets
     * the level.
     */
    void updateSpectrumRssi(float rssi) {
        miPWR.setValue(rssi);
    }

    public void setModulation(int mod) {
      constellation.setModulation(mod);
    }

    /**
     * miLMmer's maximum becomes miMER's maximum minus the new margin, so a larger noise level
     * narrows the margin range.
     */
    void setNoiseLevelMer(float levelMER) {
        noiseLevelMER = levelMER;
        miMER.setNoiseMargin(levelMER);
        miLMmer.setMaxValue( miMER.getMaxValue() - miMER.getNoiseMargin() ) ;
        listener.onNoiseLevelUpdated();
    }

    void setNoiseLevelCN(float levelCN) {
        noiseLevelCN = levelCN;
        miSNR.setNoiseMargin(levelCN);
        // This mirrors setNoiseLevelMer for the C/N side, using miSNR's range.
        miLMcn.setMaxValue(  miSNR.getMaxValue() - miSNR.getNoiseMargin());
        listener.onNoiseLevelUpdated();
    }

    void updateConstellation(byte[] value) {
         if( constellation != null )
             constellation.addPoints(value);
    }
}
