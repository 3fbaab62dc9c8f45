/*
 * Collects I/Q constellation samples from device packets and estimates MER from them. addPoints
 * reads the modulation byte and 40 sample pairs from each packet and passes every pair to
 * addPoint. addPoint stores the raw value in a 20000-slot ring for drawing and a centred copy in a
 * 160-slot window. In satellite mode, each time that window wraps, the per-symbol reference points
 * are refit and a MER figure in dB is reported. Listener callbacks report new points, modulation
 * changes and MER values. Slots holding (255,255) count as empty, and the scans stop at the first
 * one.
 */
package com.eltenex.finder500.base;

import android.graphics.Point;

import com.eltenex.base.DvbModulation;
import com.eltenex.finder500.interfaces.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Constellation {
    /**
     * The constant STORED_POINTS.
     */
    private final static int STORED_POINTS = 20000;
    /**
     * The constant IDEAL_INIT.
     */
    private final static int IDEAL_INIT = 40;

    /**
     * Size of the centred window used for refitting reference points and computing MER. 20000 is
     * 125 × 160, so window boundaries stay in step with the big ring.
     */
    private final static int MER_POINTS = 160;

    /**
     * The Qpsk.
     */
    private DvbModulation qpsk = new DvbModulation(1);
    /**
     * The Points.
     */
    private Point[] points = new Point[MER_POINTS];
    /**
     * Eight reference points, one per symbol slot. QPSK uses indices 0, 2, 4 and 6, one per
     * quadrant, and the other branch uses 1, 3 and 5. Each is refined as a running average.
     */
    private Point[] ideal;
    private Point[] repers;
    private Constellation.ConstellationListener listener;
    /**
     * Per-slot sample counts. Both updateIdealPoints4 and calculateMER_4 refill this array before
     * use, so neither depends on what the other left in it.
     */
    private int[] counter;
    /**
     * The List.
     */
    private List<Point> pointList;
    /**
     * The Index.
     */
    private int currentIndex;
    /**
     * The Modulation.
     */
    private DvbModulation modulation;
    /**
     * Only WM_SAT triggers the reference refit and the MER calculation in addPoint.
     */
    private Constants.WorkMode workMode;

    /**
     * Instantiates a new Constellation.
     */
    Constellation() {
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point(255, 255);
        }
        currentIndex = 0;
        modulation = new DvbModulation(1);
        // The 20000 slots are created once and then changed in place with set. Within this class
        // the list only grows in the constructor.
        pointList = Collections.synchronizedList(new ArrayList<Point>(STORED_POINTS));
        for (int i = 0; i < STORED_POINTS; i++) {
            pointList.add(new Point(255, 255));
        }
        workMode = Constants.WorkMode.WM_SAT;
        setupIdealPoints();
        // The listener is still null during construction, so reset sends no onPointsAdded here.
        reset();
    }

    void setConstellationListener(ConstellationListener listener) {
        this.listener = listener;
    }

    void setMode(Constants.WorkMode mode) {
        this.workMode = mode;
    }

    void addPoints(byte[] data) {
        // Byte 1 carries the modulation code. Codes 3, 7 and 10 select modulation 1, which is
        // compared against qpsk. Any other code selects 2.
        byte btModulation = data[1];
        switch (btModulation) {
            case 3:
            case 7:
            case 10:
                setModulation(1);
                break;
            default:
                setModulation(2);
                break;
        }
        // 40 pairs start at byte 22, imaginary byte first and real byte second. The packet must
        // therefore be at least 102 bytes long. Bytes are read as unsigned, 0..255.
        for (int i = 0; i < 40; i++) {
            int re = data[i * 2 + 22 + 1] & 0xFF;
            int im = data[i * 2 + 22] & 0xFF;
            addPoint(re, im);
        }
        if (listener != null) {
            listener.onPointsAdded();
        }
    }

    /**
     * Add point.
     *
     * @param re the Re
     * @param im the Im
     */
    private void addPoint(int re, int im) {
        // Drops samples whose raw values are both near zero. For example (10,9) gives 100 + 81 =
        // 181 < 200 and is skipped without advancing the index.
        if (re * re + im * im < 200) {
            return;
        }
        pointList.get(currentIndex).set(re, im);
        // Centring by −128 puts window values in −128..127, so a real sample can never equal the
        // (255,255) empty marker.
        points[currentIndex % MER_POINTS].set(re - 128, im - 128);

        if (workMode == Constants.WorkMode.WM_SAT) {
            // This runs when the first slot of a new window is written. That slot holds the new
            // sample, and the other 159 slots still hold the previous pass.
            if (currentIndex % MER_POINTS == 0) {
                updateIdealPoints4();
                double mer = calculateMER_4();
                // An errorSum of 0 yields Infinity, and 0/0 yields NaN. Both fail this range test,
                // so only finite values in 0..40 dB reach the listener.
                if (mer > 0 && mer < 40) {
                    listener.onMer4Calculated(mer);
                }
            }
        }

        currentIndex++;
        if (currentIndex == STORED_POINTS) {
            currentIndex = 0;
        }
    }

    private double calculateMER() {
        int re;
        int im;
        int up_right = 0;
        int up_left = 0;
        int bot_right = 0;
        int bot_left = 0;

        long summ = 0;

        for (int i = 0; i < STORED_POINTS; i++) {
            re = points[i].x;
            im = points[i].y;
            if (re == 255 & im == 255) {
                break;
            }
            if (re > 0) {
                if (im > 0) {
                    up_right++;
                    summ += (ideal[0].x - re) * (ideal[0].x - re) + (ideal[0].y - im) * (ideal[0].y - im);
                } else {
                    bot_right++;
                    summ += (ideal[0].x - re) * (ideal[0].x - re) + (ideal[0].y + im) * (ideal[0].y + im);
                }
            } else {
                if (im > 0) {
                    up_left++;
                    summ += (ideal[0].x + re) * (ideal[0].x + re) + (ideal[0].y - im) * (ideal[0].y - im);
                } else {
                    bot_left++;
                    summ += (ideal[0].x + re) * (ideal[0].x + re) + (ideal[0].y + im) * (ideal[0].y + im);
                }
            }
        }
        long area;
        area = (ideal[0].x * ideal[0].x + ideal[0].y * ideal[0].y) * (up_right + up_left + bot_left + bot_right);

        double mer = (double) area / (double) summ;
        return 10 * Math.log10(mer);

    }

    private double calculateMER_radius() {
        int re;
        int im;
        int p2;
        int ideal_p2 = ideal[0].x * ideal[0].x + ideal[0].y * ideal[0].y;
        long diff_sum = 0;
        int count = 0;

        for (int i = 0; i < STORED_POINTS; i++) {
            re = points[i].x;
            im = points[i].y;
            p2 = re * re + im * im;
            if (re == 255 & im == 255) {
                break;
            }
            diff_sum += Math.abs(ideal_p2 - p2);
            count++;
        }
        double mer = (double) (ideal_p2 * count) / (double) diff_sum;
        return 10 * Math.log10(mer);

    }

    private void updateIdealPoints4() {
        int re;
        int im;

        // Counts start at 1 and the sums start from the current reference, so the old reference
        // counts as one extra sample. For example, (40,40) plus samples (50,50) and (60,60) gives
        // 150/3 = 50, so the new point is (50,50).
        Arrays.fill(counter, 1);

        for (int i = 0; i < MER_POINTS; i++) {
            re = points[i].x;
            im = points[i].y;

            if (re == 255 & im == 255) {
                break;
            }

            // QPSK samples are binned by the signs of re and im. Other modulations are binned by
            // how much |re| exceeds |im| or the reverse, and are folded towards positive axes.
            if (modulation.equals(qpsk)) {
                int idx;
                if (re > 0) {
                    if (im > 0) {
                        idx = 0;
                    } else {
                        idx = 6;
                    }
                } else {
                    if (im > 0) {
                        idx = 2;
                    } else {
                        idx = 4;
                    }

                }
                counter[idx]++;
                ideal[idx].offset(re, im);
            } else {
                if (Math.abs(re) > 2.61 * Math.abs(im)) {
                    counter[1]++;
                    ideal[1].offset(Math.abs(re), im);
                } else if (Math.abs(im) > 2.61 * Math.abs(re)) {
                    counter[3]++;
                    ideal[3].offset(re, Math.abs(im));
                } else {
                    counter[5]++;
                    ideal[5].offset(Math.abs(re), Math.abs(im));
                }

            }
        }

        for (int i = 0; i < 8; i++) {
            // Integer division, so each average is truncated toward zero. Slots with no samples
            // keep their previous value, because the value is divided by a count of 1.
            ideal[i].set(ideal[i].x / counter[i], ideal[i].y / counter[i]);
        }
    }

    private void updateIdealPoints() {
        int re;
        int im;
        if (modulation.equals(qpsk)) {
            int count = 1;
            for (int i = 0; i < STORED_POINTS; i++) {
                re = points[i].x;
                im = points[i].y;

                if (re == 255 & im == 255) {
                    break;
                }

                if (re > 0) {
                    if (im > 0) {
                        count++;
                        ideal[0].offset(re, im);
                    } else {
                        count++;
                        ideal[0].offset(re, -im);
                    }
                } else {
                    if (im > 0) {
                        count++;
                        ideal[0].offset(-re, im);
                    } else {
                        count++;
                        ideal[0].offset(-re, -im);
                    }
                }
            }
            ideal[0].set(ideal[0].x / count, ideal[0].y / count);
            System.out.printf("1: (%d,%d)    ", ideal[0].x, ideal[0].y);
        }
    }

    /**
     * Calculate mer 4.
     *
     * @return the double result
     */
    private double calculateMER_4() {
        int re;
        int im;

        // MER = 10·log10(Σ|ideal|²·n / Σ squared error). For example, one QPSK sample at (41,40)
        // against ideal (40,40) gives 3200/1, which is about 35.05 dB.
        Arrays.fill(counter, 0);

        long area = 0;
        long errorSum = 0;

        for (int i = 0; i < MER_POINTS; i++) {
            re = points[i].x;
            im = points[i].y;

            if (re == 255 & im == 255) {
                break;
            }

            if (modulation.equals(qpsk)) {
                if (re > 0) {
                    if (im > 0) {
                        counter[0]++;
                        errorSum += (re - ideal[0].x) * (re - ideal[0].x) + (im - ideal[0].y) * (im - ideal[0].y);
                    } else {
                        counter[6]++;
                        errorSum += (re - ideal[6].x) * (re - ideal[6].x) + (im - ideal[6].y) * (im - ideal[6].y);
                    }
                } else {
                    if (im > 0) {
                        counter[2]++;
                        errorSum += (re - ideal[2].x) * (re - ideal[2].x) + (im - ideal[2].y) * (im - ideal[2].y);
                    } else {
                        counter[4]++;
                        errorSum += (re - ideal[4].x) * (re - ideal[4].x) + (im - ideal[4].y) * (im - ideal[4].y);
                    }

                }

            } else {
                int absRe = Math.abs(re);
                int absIm = Math.abs(im);
                int idx;
                // For each sample, the squared error is measured against the reference point of
                // the bin it falls in.
                if (absRe > 2 * absIm) {
                    idx = 1;
                } else if (absIm > 2 * absRe) {
                    idx = 3;
                } else {
                    idx = 5;
                }
                counter[idx]++;
                errorSum += ((absRe - ideal[idx].x) * (absRe - ideal[idx].x) + (absIm - ideal[idx].y) * (absIm - ideal[idx].y));

            }

        }

        if (modulation.equals(qpsk)) {
            // Only the bins used by the current modulation add signal power: the even slots for
            // QPSK and 1, 3 and 5 otherwise.
            for (int i = 0; i < 7; i += 2) {
                area += (ideal[i].x * ideal[i].x + ideal[i].y * ideal[i].y) * counter[i];
            }
        } else {
            for (int i = 1; i < 6; i += 2) {
                area += (ideal[i].x * ideal[i].x + ideal[i].y * ideal[i].y) * counter[i];
            }
        }

        return 10 * Math.log10((double) area / (double) errorSum);
    }

    /**
     * Sets modulation.
     *
     * @param modulation the Modulation
     */
    public void setModulation(DvbModulation modulation) {
        // This overload tells the listener; the int overload further down replaces the modulation
        // without any callback.
        this.modulation = modulation;
        if (listener != null) {
            listener.onModulationChanged();
        }
    }

    /**
     * Gets point list.
     *
     * @return the List
     */
    public List<Point> getPointList() {
        // Returns the live ring itself, with raw 0..255 values and (255,255) for slots not yet
        // filled.
        return pointList;
    }

    /**
     * The index is rewound and both buffers are marked empty, so the next window scan stops at
     * once until new samples arrive.
     */
    void reset() {
        currentIndex = 0;
        for (Point p : points) {
            p.set(255, 255);
        }
        for (Point p : pointList) {
            p.set(255, 255);
        }
        if (listener != null) {
            listener.onPointsAdded();
        }
    }

    private void setupIdealPoints() {
        ideal = new Point[8];
        for (int i = 0; i < 8; i++) {
            ideal[i] = new Point(0, 0);
        }
        counter = new int[8];
        Arrays.fill(counter, 1);

        for (Point p : ideal) {
            p.set(IDEAL_INIT, IDEAL_INIT);
        }

        repers = new Point[3];
        // With IDEAL_INIT = 40 these evaluate to (0,54), (38,38) and (54,0).
        repers[0] = new Point(0, IDEAL_INIT * 54 / 40);
        repers[1] = new Point(IDEAL_INIT * 38 / 40, IDEAL_INIT * 38 / 40);
        repers[2] = new Point(IDEAL_INIT * 54 / 40, 0);
    }

    /**
     * Gets modulation.
     *
     * @return the Modulation
     */
    public DvbModulation getModulation() {
        return modulation;
    }

    public void setModulation(int mod) {
        this.modulation = new DvbModulation(mod);
    }

    public interface ConstellationListener {
        void onModulationChanged();

        void onPointsAdded();

        void onMer4Calculated(double mer);
    }
}
