/*
 * Models a satellite transponder: frequency from BaseTransponder plus symbol rate, polarization,
 * inner FEC, delivery system and modulation, each held in a small value object. Setters return
 * early when the value is unchanged. Polarization, symbol-rate and system changes call updateInfo;
 * FEC and modulation changes do not. Int and String setters change the held object in place, while
 * object setters replace the reference. equals compares all six fields, while isSame skips FEC and
 * modulation.
 */
package com.eltenex.base;

import android.support.annotation.NonNull;

import java.util.Locale;

public class Transponder extends BaseTransponder {
    private static final String TAG = "Transponder";

    private int symbolRate = 0;
    private Polarization polarization;
    private FecInner fecInner;
    @NonNull
    private DvbSystem system;
    @NonNull
    private DvbModulation modulation;

    // Private constructor.
    private Transponder() {
        // Passes -1 as the system code and 0 for everything else.
        this(0, 0, 0, 0, -1, 0);
    }

    public Transponder(int frequency) {
        this(frequency, 0, 0, 0, -1, 0);
    }

    public Transponder(int frequency, int symbolRate, int fec, int system) {
        // Polarization and modulation default to 0, so polarization is HORIZONTAL.
        this(frequency, symbolRate, 0, fec, system, 0);
    }

    public Transponder(int frequency, int symbolRate, int polarization, int fec, int system, int modulation) {
        super(frequency);
        this.symbolRate = symbolRate;
        this.polarization = new Polarization(polarization);
        this.fecInner = new FecInner(fec);
        this.system = new DvbSystem(system);
        this.modulation = new DvbModulation(modulation);
    }

    public Transponder(int frequency, int symbolRate, Polarization polarization, FecInner fecInner, @NonNull DvbSystem system) {
        super(frequency);
        this.symbolRate = symbolRate;
        this.polarization = polarization;
        this.fecInner = fecInner;
        this.system = system;
        this.modulation = new DvbModulation();
    }

    /**
     * The four value objects are shared with the source rather than copied, so an in-place setter
     * on either transponder changes both.
     */
    public Transponder(Transponder transponder) {
        setFrequency(transponder.getFrequency());
        this.symbolRate = transponder.symbolRate;
        this.polarization = transponder.polarization;
        this.fecInner = transponder.fecInner;
        this.system = transponder.system;
        this.modulation = transponder.modulation;
    }

    public static Transponder createTransponder() {
        return new Transponder();
    }

    public int getSymbolRate() {
        return symbolRate;
    }

    public void setSymbolRate(int symbolRate) {
        if (this.symbolRate == symbolRate) return;
        // Negative rates are stored as 0, which makes isEmpty true.
        this.symbolRate = symbolRate > 0 ? symbolRate : 0;
        updateInfo();
    }

    public void setPolarization(Polarization polarization) {
        if (this.polarization.equals(polarization)) return;
        this.polarization = polarization;
        updateInfo();
    }

    /**
     * Changes the held Polarization in place, so any transponder that shares it through the copy
     * constructor sees the change too.
     */
    public void setPolarization(int polarization) {
        if (this.polarization.getValue() == polarization) return;
        this.polarization.setPolarization(polarization);
        updateInfo();
    }

    public Polarization getPolarization() {
        return polarization;
    }

    public void setPolarization(String polarization) {
        // Compares the letter form; an unknown polarization prints as "", so passing "" then does
        // nothing.
        if (this.polarization.toString().equals(polarization)) return;
        this.polarization.setPolarization(polarization);
        updateInfo();
    }

    public void setFecInner(int fecInner) {
        if (this.fecInner.getValue() == fecInner) return;
        // Unlike the polarization and system setters, this does not call updateInfo.
        this.fecInner.setFecInner(fecInner);
    }

    public FecInner getFecInner() {
        return fecInner;
    }

    public void setFecInner(String fecInner) {
        if (this.fecInner.toString().equals(fecInner))
            return;
        this.fecInner.setFecInner(fecInner);
    }

    public void setSystem(int system) {
        if (this.system.getValue() == system) return;
        this.system.setDvbSystem(system);
        updateInfo();
    }

    public void setSystem(DvbSystem system) {
        if (this.system.equals(system)) return;
        this.system = system;
        updateInfo();
    }

    @NonNull
    public DvbSystem getSystem() {
        return system;
    }

    public void setSystem(String system) {
        if (this.system.toString().equals(system))
            return;
        this.system.setDvbSystem(system);
        updateInfo();
    }

    public void setModulation(@NonNull DvbModulation modulation) {
        if (this.modulation.equals(modulation))
            return;
        this.modulation = modulation;
    }

    @NonNull
    public DvbModulation getModulation() {
        return modulation;
    }

    public void setModulation(int modulation) {
        if (this.modulation.getValue() == modulation)
            return;
        this.modulation.setModulation(modulation);
    }

    @Override
    public String toXmlString() {
        // Appends three zeros to the frequency and symbol rate, so 11766 and 27500 become 11766000
        // and 27500000; the value objects add their own attributes.
        return String.format(Locale.getDefault(), "\t\t<transponder frequency=\"%d000\" symbol_rate=\"%d000\"%s%s%s%s />\n",
                getFrequency(), symbolRate, polarization.toXmlString(), fecInner.toXmlString(), system.toXmlString(), modulation.toXmlString());
    }

    @Override
    public String toString() {
        // Frequencies and symbol rates from 1 to 9999 get a leading space, so 9750 prints as "
        // 9750".
        return String.format(Locale.getDefault(), "%s %s %s %s",
                (getFrequency() > 0 && getFrequency() < 10000) ? " " + getFrequency() : getFrequency(),
                polarization,
                (symbolRate > 0 && symbolRate < 10000) ? " " + symbolRate : symbolRate,
                system);
    }

    @Override
    public String toInfoString(int displayFrequency) {
        // An empty transponder shows only the display frequency followed by "MHz".
        return String.format(Locale.getDefault(), "%s %s %s %s",
                displayFrequency == 0 ? "" : displayFrequency,
                isEmpty() ? "MHz" : polarization,
                isEmpty() ? "" : symbolRate,
                isEmpty() ? "" : system
        );
    }

    @Override
    public boolean isEmpty() {
        // Either a zero frequency or a zero symbol rate makes the transponder empty.
        return getFrequency() == 0 || symbolRate == 0;
    }

    @Override
    public boolean isCircular() {
        // LEFT (2) and RIGHT (3) count as circular; UNKNOWN (-1) does not.
        return polarization.getValue() > 1;
    }

    @Override
    public void resetSomeParameters() {
        // Frequency and polarization are kept; only the tuning results go back to unknown.
        symbolRate = 0;
        system.setDvbSystem(DvbSystem.UNKNOWN);
        modulation.setModulation(DvbModulation.UNKNOWN);
        fecInner.setFecInner(FecInner.UNKNOWN);
        updateInfo();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Transponder)) return false;

        Transponder transponder = (Transponder) o;

        if (getFrequency() != transponder.getFrequency()) return false;
        if (symbolRate != transponder.symbolRate) return false;
        if (!polarization.equals(transponder.getPolarization())) return false;
        if (!fecInner.equals(transponder.getFecInner())) return false;
        if (!system.equals(transponder.getSystem())) return false;

        return modulation.equals(transponder.getModulation());
    }

    @Override
    public boolean isSame(BaseTransponder t) {

        // Unlike equals, FEC and modulation are not compared, so a transponder whose FEC was
        // cleared by lostCarrier still matches.
        if (!(t instanceof Transponder))
            return false;

        if (getFrequency() != ((Transponder) t).getFrequency())
            return false;
        if (symbolRate != ((Transponder) t).symbolRate)
            return false;
        if (!polarization.equals(((Transponder) t).getPolarization()))
            return false;
        return system.equals(((Transponder) t).getSystem());

    }

    @Override
    public float getBandwidthMhz() {
        // The symbol rate divided by 1000, so 27500 gives 27.5.
        return (float) symbolRate / 1000;
    }

    public boolean readyForLock() {
        // Requires a frequency, a symbol rate and a known system.
        return getFrequency() != 0 &&
                (getSymbolRate() != 0 || getSymbolRate() != 0) &&
                getSystem().getValue() != DvbSystem.UNKNOWN;
    }

    public void flipPolarization() {
        // H and V swap, and L goes to R. Both R and UNKNOWN go to L.
        switch (getPolarization().getValue()) {
            case Polarization.HORIZONTAL:
                setPolarization(Polarization.VERTICAL);
                break;
            case Polarization.VERTICAL:
                setPolarization(Polarization.HORIZONTAL);
                break;
            case Polarization.LEFT:
                setPolarization(Polarization.RIGHT);
                break;
            case Polarization.RIGHT:
            case Polarization.UNKNOWN:
            default:
                setPolarization(Polarization.LEFT);
                break;
        }
    }

    /**
     * Clears the FEC and modulation in place without calling updateInfo.
     */
    public void lostCarrier() {
        setFecInner(FecInner.UNKNOWN);
        setModulation(DvbModulation.UNKNOWN);
    }

}
