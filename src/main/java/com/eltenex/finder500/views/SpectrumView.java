/*
 * Draws a live spectrum trace in an Android view and turns touch gestures into cursor,
 * reference-level and span requests sent to a listener. setSpectrumInfo must be called first,
 * because sizing, bounds and drawing all read its bin count and level lists. setBounds then sets
 * the frequency window, axis labels and bin width, and onMeasure derives the pixel scale. onDraw
 * paints the grid, labels and transponder markers through drawBackground, then the per-bin traces,
 * the cursor and the reference labels. Frequency states and transponders are kept in copy-on-write
 * lists, so each loop walks a snapshot even while the list changes.
 */
package com.eltenex.finder500.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.eltenex.base.BaseTransponder;
import com.eltenex.finder500.R;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SatIdFrequency;
import com.eltenex.finder500.base.SpectrumInfo;
import com.eltenex.finder500.base.ports.BasePort;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpectrumView extends View {

    private static final String TAG = "SpectrumView";

    /**
     * Callbacks for gesture results; the view does not move its own window, it only reports what
     * the user asked for.
     */
    public interface SpectrumViewListener {
        void onCursorPositionChanged(int newPosition);

        void onRefLevelChanged(int newRefLevel);

        void onRefLevelNormalize();

        void onSpanChange(boolean up);
    }

    /**
     * Tracked frequencies with numeric states 101 to 105. The copy-on-write list lets
     * updateFreqInfo remove entries while it iterates, because each loop walks a snapshot.
     */
    final CopyOnWriteArrayList<SatIdFrequency> frequencyList = new CopyOnWriteArrayList<>();
    final CopyOnWriteArrayList<BaseTransponder> transpondersList = new CopyOnWriteArrayList<>();

    private final Paint spectrumPaint; // painter of main spectrum
    private final Paint minPaint; // painter of min levels
    private final Paint maxPaint; // painter of max levels
    private final Paint gridPaint; // painter of grid
    /**
     * Copied from gridPaint before the stroke width and style are set, so it keeps the default
     * stroke width and only gains the dash pattern.
     */
    private final Paint gridPaintDotted; // painter of grid
    private final Paint labelPaint; // painter of labels
    private final Paint outlinePaint; // painter of outline
    private final Paint pointerPaint; // painter of cursor
    private final Paint transponderPaint; // trnsponders
    private final Paint wirelessPaint;// wirelessPaint
    private final Paint unlocked_paint;// unlocked_paint
    private final Paint averagePaint;// averagePaint
    private final Paint locked_paint; // locked
    private final Paint locked_2_paint; // locked
    private final Paint was_locked_paint; // locked
    private final Paint was_2_locked_paint; // locked
    private final Path horUpPath;
    private final Path horDnPath;
    private float mScaleFactor = 1.f;
    /**
     * Start at 1 so that code running before the first measure never divides by a zero size.
     */
    private int mCanvasHeight = 1;
    private int mCanvasWidth = 1;
    int margin = 8;
    private List<Float> levels;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;


    private int minFrequency;
    private int maxFrequency;
    private int pointerFrequency;
    private int refLevel;
    private int spanDb;
    private int lof;
    private int direction = DIRECTION_NEW;
    private boolean calibrate = false;
    private String[] frqLabels = new String[3];
    private String[] refLabels = new String[6];
    private static final int DIRECTION_FREQ = 21;
    private static final int DIRECTION_REFL = 22;
    private static final int DIRECTION_NEW = 23;
    /**
     * Pixels per spectrum bin horizontally; for example, a width of 1080 over 600 bins gives 1.8.
     */
    private float x_point_weight;
    /**
     * Pixels per raw spectrum unit, on a 0 to MAX_SPECTRUM_VALUE scale.
     */
    private float y_point_weight;
    private SpectrumViewListener listener;
    private Rect bounds = new Rect();
    private float x_init_track;
    private float y_init_track;
    private long touch_time;
    private float targetRefLevel;
    private int initRefLevel;
    private boolean reverse;
    /**
     * Frequency units covered by one bin; for example, a span of 1200 over 600 bins gives 2.
     */
    private float stripWidth;
    private SpectrumInfo spectrumInfo;
    private boolean showTransponders;

    private static final int MAX_SPECTRUM_VALUE = 254;
    private static final int MIN_SPECTRUM_VALUE = 0;

    public SpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fills the five 10-step reference labels before the first draw, so refLabels is never
        // read empty while spanDb is still 0.
        setRefLevel(70, 0);
        spectrumPaint = new Paint();
        spectrumPaint.setColor(Color.YELLOW);
        spectrumPaint.setAntiAlias(true);

        minPaint = new Paint();
        minPaint.setColor(Color.rgb(255, 205, 5));
        minPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.measures_main_indicator) / 2);
        minPaint.setAntiAlias(true);
        minPaint.setTypeface(Typeface.MONOSPACE);

        maxPaint = new Paint();
        maxPaint.setColor(Color.BLUE);
        maxPaint.setAntiAlias(true);

        gridPaint = new Paint();
        gridPaint.setColor(Color.rgb(100, 100, 100));

        gridPaintDotted = new Paint(gridPaint);

        gridPaint.setStrokeWidth(2);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        gridPaintDotted.setStyle(Paint.Style.STROKE);
        // Dashes are 5 px on and 10 px off; this paint is used for the minor grid lines.
        gridPaintDotted.setPathEffect(new DashPathEffect(new float[]{5, 10}, 0));

        labelPaint = new Paint();
        labelPaint.setColor(Color.parseColor("#9b9b9b"));
        labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.spectrum_view_text));
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);

        outlinePaint = new Paint();
        outlinePaint.setColor(Color.GREEN);

        pointerPaint = new Paint();
        pointerPaint.setColor(Color.RED);

        transponderPaint = new Paint();
        transponderPaint.setColor(Color.CYAN);
        transponderPaint.setAlpha(80);

        wirelessPaint = new Paint();
        wirelessPaint.setColor(Color.CYAN);
        wirelessPaint.setAlpha(80);

        unlocked_paint = new Paint();
        unlocked_paint.setColor(Color.rgb(255, 30, 26));

        averagePaint = new Paint();
        averagePaint.setColor(Color.WHITE);

        locked_paint = new Paint();
        locked_paint.setColor(Color.rgb(255, 5, 30));

        locked_2_paint = new Paint();
        locked_2_paint.setColor(Color.rgb(0, 242, 72));
        locked_2_paint.setAlpha(200);

        was_locked_paint = new Paint();
        was_locked_paint.setColor(Color.parseColor("#E0E000"));

        was_2_locked_paint = new Paint();
        was_2_locked_paint.setColor(Color.rgb(255, 205, 5));

        horUpPath = new Path();
        horDnPath = new Path();

        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setSpectrumViewListener(SpectrumViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow: ");
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        calculateSizes();
    }

    /**
     * Needs spectrumInfo set, because the bin count divides the width; a count of 0 makes the
     * weight infinite. The stroke width equals one bin's width, so adjacent bars touch with no
     * gaps.
     */
    private void calculateSizes() {
        mCanvasWidth = this.getMeasuredWidth();
        mCanvasHeight = this.getMeasuredHeight();
        x_point_weight = (float) mCanvasWidth / spectrumInfo.getSize();
        y_point_weight = mCanvasHeight  / (float) MAX_SPECTRUM_VALUE;
        spectrumPaint.setStrokeWidth(1.0f * x_point_weight);
        spectrumPaint.setAntiAlias(false);

        minPaint.setStrokeWidth(spectrumPaint.getStrokeWidth());
        minPaint.setAntiAlias(false);

        maxPaint.setStrokeWidth(spectrumPaint.getStrokeWidth());
        maxPaint.setAntiAlias(false);

        pointerPaint.setStrokeWidth(spectrumPaint.getStrokeWidth());
        pointerPaint.setAntiAlias(false);

        averagePaint.setStrokeWidth(spectrumPaint.getStrokeWidth());
        averagePaint.setAntiAlias(false);

        // Integer division sets the label size; for example, a 480 px short side gives 30 px text.
        labelPaint.setTextSize(Math.min(mCanvasHeight, mCanvasWidth) / 16);
    }


    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        performClick();

        boolean retVal = scaleGestureDetector.onTouchEvent(ev);

        // The scale detector always sees the event first; the event counts as consumed if either
        // detector used it, and otherwise falls back to the default View handling.
        return gestureDetector.onTouchEvent(ev) || retVal || super.onTouchEvent(ev);
    }

    public int getFrequency() {
        return pointerFrequency;
    }

    /**
     * Keeps at most one entry per frequency: a repeat only updates the state of the existing
     * entry.
     */
    public void addFrequency(int frequency, int state) {
        for (SatIdFrequency existing : frequencyList) {
            if (existing.getFrequency() == frequency) {
                if (existing.getState() != state) {
                    existing.setState(state);
                }
                return;
            }
        }
        frequencyList.add(new SatIdFrequency(frequency, state));
    }

    /**
     * For the reported frequency, the state becomes 101 with a carrier, 103 without one, and 102
     * whenever demodLock is set, whatever the carrier flag. Every other entry steps down: 101
     * becomes 104, 102 becomes 105, 103 is dropped, and 104 or 105 stay as they are. An unknown
     * frequency is added as 101 or 103, depending only on gotCarrier.
     */
    public void updateFreqInfo(int frequency, boolean gotCarrier, boolean demodLock) {
        boolean insert = true;

        for (SatIdFrequency frq : frequencyList) {
            if (frq.getFrequency() == frequency) {
                int state = 101;
                if (!gotCarrier) {
                    state = 103;
                }
                if (demodLock) {
                    state = 102;
                }
                frq.setState(state);
                insert = false;
            } else {
                // for other previous ones just fall to next state
                switch (frq.getState()) {
                    case 101:
                        frq.setState(104);
                        break;
                    case 102:
                        frq.setState(105);
                        break;
                    case 103:
                        Log.d(TAG, "remove " + frq.getState() + " freq = " + frequency + " carrier-" + gotCarrier + " demod-" + demodLock);
                        // Removing while iterating is allowed, because the copy-on-write iterator
                        // keeps working on its earlier snapshot.
                        frequencyList.remove(frq);
                        break;
                }
            }
        }

        if (insert) {
            SatIdFrequency satIdFrequency = gotCarrier ?
                    new SatIdFrequency(frequency, 101) :
                    new SatIdFrequency(frequency, 103);
            frequencyList.add(satIdFrequency);
        }
    }


    public void clearFrequencyList() {
        frequencyList.clear();
    }

    public void clearTranspondersList() {
        transpondersList.clear();
    }

    public CopyOnWriteArrayList<SatIdFrequency> getFrequencyList() {
        return frequencyList;
    }

    /**
     * With a reversed port, the value is mirrored inside the window first: with a window of 950 to
     * 2150, 1000 becomes 950 + 1150 = 2100.
     */
    public void setPointerFrequency(int frequency) {
        if (reverse) {
            int delta = maxFrequency - frequency;
            frequency = minFrequency + delta;
        }
        // Out-of-range values are clamped and sent to the listener, which must already be set,
        // without a redraw. In-range values are stored and redrawn without telling the listener.
        if (frequency < minFrequency) {
            pointerFrequency = minFrequency;
            listener.onCursorPositionChanged(minFrequency);
        } else if (frequency > maxFrequency) {
            pointerFrequency = maxFrequency;
            listener.onCursorPositionChanged(maxFrequency);
        } else {
            pointerFrequency = frequency;
            invalidate();
        }
    }

    public void setTransponderFreqs(ArrayList<Integer> tunedFreqs) {
        // Locking the list keeps the clear-and-refill from interleaving with other code that locks
        // on the same list. Each frequency starts in state 103, and duplicates collapse through
        // addFrequency.
        synchronized (frequencyList) {
            clearFrequencyList();
            for (Integer frequency : tunedFreqs) {
                addFrequency(frequency, 103);
            }
        }
    }

    /**
     * Reads the frequency window from the device: minFrequency is the frame start, and
     * maxFrequency adds the span. The bin width comes from the spectrum bin count, so
     * setSpectrumInfo must already have been called.
     */
    public void setBounds(DrhdDevice model) {
        BasePort basePort = model.getBasePort();
        lof = basePort.getLof();
        reverse = basePort.isReverse();
        int oldSpan = maxFrequency - minFrequency;
        minFrequency = model.getSpanFrameBegin();
        maxFrequency = minFrequency + model.getSpan();
        int levelsSize = spectrumInfo.getSize();
        stripWidth = (float) (Math.abs(maxFrequency - minFrequency)) / levelsSize;

        switch (basePort.getType()) {
            case SI_S:
            case SI_C:
            case CIR_C:
                // These port types label the axis as lof minus the frequency, so the left edge
                // uses maxFrequency. With lof 5150 and a window of 950 to 2150, the labels are
                // 3000, 3600 and 4200.
                frqLabels[0] = "" + (lof - maxFrequency);
                frqLabels[1] = "" + (lof - ((maxFrequency + minFrequency) / 2));
                frqLabels[2] = "" + (lof - minFrequency);
                break;
            case UN_C:
                Converter converter = basePort.getConverter();
                // When the converter's IF range exactly fills the span, the axis shows the
                // converter frequencies for V on the left and H on the right, with both joined in
                // the middle label.
                if ((converter.getMaxIf() - converter.getMinIf()) == basePort.getSpan()) {
                    frqLabels[0] = converter.getMinFreq() + " V";
                    frqLabels[1] = converter.getMaxFreq() + " V" + "    " + converter.getMinFreq() + " H";
                    frqLabels[2] = converter.getMaxFreq() + " H";
                } else {
                    frqLabels[0] = "" + (lof - maxFrequency);
                    frqLabels[1] = "" + (lof - ((maxFrequency + minFrequency) / 2));
                    frqLabels[2] = "" + (lof - minFrequency);
                }
                break;
            default:
                // Every other port type adds lof; with lof 9750 and a window of 950 to 2150, the
                // labels are 10700, 11300 and 11900.
                frqLabels[0] = "" + (minFrequency + lof);
                frqLabels[1] = "" + (((maxFrequency + minFrequency) / 2) + lof);
                frqLabels[2] = "" + (maxFrequency + lof);
                break;
        }

        spanDb = model.getRefLevelSpan();
        // Rebuilds the reference labels with the current level, so their count and step follow the
        // new dB span.
        setRefLevel(refLevel, model.getRefLevelSpan());

        // Recomputes the scale only when the width of the window in frequency changed.
        if ((maxFrequency - minFrequency) != oldSpan) {
            calculateSizes();
        }
    }

    public void setSpectrumInfo(SpectrumInfo spectrumInfo) {
        this.spectrumInfo = spectrumInfo;
        // Caches the level list, which onDraw walks for the bar positions.
        levels = spectrumInfo.getLevels();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(1, 1, 1));
        // Measures the right-hand frequency label; drawBackground reuses this width in bounds, so
        // it must run after this call.
        labelPaint.getTextBounds(frqLabels[2], 0, frqLabels[2].length(), bounds);
        int labelHeight = bounds.height();
        // The bottom strip below the trace holds the frequency labels.
        int traceHeight = mCanvasHeight - labelHeight - margin;
        drawBackground(canvas, traceHeight);

        if (spectrumInfo.getSize() > 0) {
            float level, oldLevel;
            float nx, ny, nyNf;
            float oldNx;
            float bottom = traceHeight;

            // Levels are fractions where 1 is the top: y = (1 - level) * bottom, so with bottom
            // 400, a level of 0.25 lands at y 300. The average polyline starts from bin 0 at x 0.
            oldLevel = (1.0f - spectrumInfo.getAvgLevels().get(0)) * bottom;
            oldNx = 0;

            for (int i = 0; i < levels.size(); i++) {
                int index = i;
                // Inverse mode reads the bins from last to first, so the trace is mirrored left to
                // right.
                if (spectrumInfo.isInverse()) {
                    index = levels.size()-1-i;
                }

                // Each bar sits at the centre of its bin column.
                nx = (i + 0.5f) * x_point_weight;

                if (spectrumInfo.isShowMin()) {
                    try {
                        level = spectrumInfo.getMinLevels().get(index);
                    } catch (Exception e) {
                        // A failed read draws no min bar, because a level of 0 maps to the bottom.
                        level = 0.0f;
                        Log.e(TAG, "onDraw: " + e.toString());
                    }
                    // The layers stack: ny carries the top of the last drawn bar, so each later
                    // layer is drawn only above it.
                    ny = Math.min(bottom, (1.0f - level) * bottom);
                    canvas.drawLine(nx, ny, nx, bottom, minPaint);
                } else {
                    ny = bottom;
                }

                if (spectrumInfo.isShowSpectrum()) {
                    nyNf = Math.min(ny, (1.0f - spectrumInfo.getAvgLevels().get(index)) * bottom);
                    canvas.drawLine(nx, nyNf, nx, ny, spectrumPaint);
                    ny = nyNf;
                }

                if(spectrumInfo.isShowMax()) {
                    nyNf = Math.min(ny, (1.0f - spectrumInfo.getMaxLevels().get(index)) * bottom);
                    canvas.drawLine(nx, nyNf, nx, ny, maxPaint);
                }

                if(spectrumInfo.isShowAvg()) {
                    // Unlike the bars, the average is a polyline that links each bin's centre to
                    // the previous point.
                    nyNf = Math.min(bottom, (1.0f - spectrumInfo.getAvgLevels().get(index)) * bottom);
                    canvas.drawLine(oldNx, oldLevel, nx, nyNf, averagePaint);
                    oldLevel = nyNf;
                    oldNx = nx;
                }
            }

        }

        canvas.drawLine(1, 0, mCanvasWidth - 1, 0, outlinePaint);
        canvas.drawLine(mCanvasWidth - 1, 0, mCanvasWidth - 1, traceHeight - 1, outlinePaint);
        canvas.drawLine(0, 0, 0, traceHeight - 1, outlinePaint);
        canvas.drawLine(1, traceHeight - 1, mCanvasWidth - 1, traceHeight - 1, outlinePaint);
        // The cursor frequency is converted to a bin index and then to pixels: with frequency
        // 1550, minFrequency 950, bin width 2 and 1.8 px per bin, bin 300 lands at 540 px.
        float pointer_pos_in_px = (pointerFrequency - minFrequency) * x_point_weight / stripWidth;
        canvas.drawLine(pointer_pos_in_px, 0, pointer_pos_in_px, traceHeight, pointerPaint);
        if (calibrate) {
            // Clamped to the last bin, so the cursor at maxFrequency still reads a valid level;
            // the value shown is the average level on the 0 to 254 scale.
            int index = (int) Math.min((pointerFrequency - minFrequency) / stripWidth, spectrumInfo.getSize() - 1);
            String text = String.format(Locale.US, "%.0f", spectrumInfo.getAvgLevels().get(index) * MAX_SPECTRUM_VALUE);
            minPaint.getTextBounds(text, 0, text.length(), bounds);
            canvas.drawText(text, mCanvasWidth - bounds.width() - margin * 2, margin + bounds.height(), minPaint);
        }

        // The count must match setRefLevel: five labels in 10-step mode when spanDb is 0, six in
        // 5-step mode otherwise.
        int labelCount = (spanDb == 0) ? 5 : 6;
        for (int i = 0; i < labelCount; i++) {
            float y = i * ((float) traceHeight / labelCount) + labelHeight + margin * 2;
            canvas.drawText(refLabels[i], margin, y - margin, labelPaint);
        }
        
    }

    private void drawBackground(Canvas canvas, int traceHeight) {
        canvas.drawText(frqLabels[0], margin, mCanvasHeight, labelPaint);
        // Centres the middle label using the right label's width, widened to 2.25 times for long
        // dual V/H labels of more than 10 characters.
        float extra = bounds.width() * (frqLabels[1].length() > 10 ? 2.25f : 1);
        canvas.drawText(frqLabels[1], (mCanvasWidth - extra) / 2, mCanvasHeight, labelPaint);
        canvas.drawText(frqLabels[2], mCanvasWidth - bounds.width() - margin, mCanvasHeight, labelPaint);

        if (spanDb == 0) {
            // Integer division places the lines: four horizontal lines at fifths of the trace and
            // eleven vertical lines at twelfths, solid on even lines and dashed on odd ones.
            for (int i = 1; i < 5; i++) {
                canvas.drawLine(1, traceHeight / 5 * i + 1, mCanvasWidth + 1, traceHeight / 5 * i + 1, gridPaint);
            }
            for (int i = 1; i < 12; i++) {
                canvas.drawLine(mCanvasWidth / 12 * i + 1, 1, mCanvasWidth / 12 * i + 1, traceHeight + 1, (i % 2 == 0) ? gridPaint : gridPaintDotted);
            }
        } else {
            horUpPath.reset();
            horDnPath.reset();
            // Integer division truncates the step to whole pixels before it becomes a float.
            float step = traceHeight / 6;
            for (int i = 1; i < 6; i++) {
                if (i % 2 == 0) {
                    horDnPath.moveTo(1, i * step);
                    horDnPath.lineTo(mCanvasWidth, i * step);

                } else {
                    horUpPath.moveTo(1, i * step);
                    horUpPath.lineTo(mCanvasWidth, i * step);
                }
            }
            // The solid and dashed sets swap so that, for a refLevel that is a multiple of 5,
            // lines at multiples of 10 are solid: with refLevel 75, the lines at 70, 60 and 50
            // (odd i) are solid.
            canvas.drawPath(horUpPath, (refLevel % 10 == 0) ? gridPaintDotted : gridPaint);
            canvas.drawPath(horDnPath, (refLevel % 10 == 0) ? gridPaint : gridPaintDotted);

            horUpPath.reset();
            horDnPath.reset();
            float stepx = mCanvasWidth / 12;
            for (int i = 1; i < 12; i++) {
                if (i % 2 == 0) {
                    horDnPath.moveTo(i * stepx, 1);
                    horDnPath.lineTo(i * stepx, traceHeight);
                } else {
                    horUpPath.moveTo(i * stepx, 1);
                    horUpPath.lineTo(i * stepx, traceHeight);
                }
            }
            canvas.drawPath(horUpPath, gridPaintDotted);
            canvas.drawPath(horDnPath, gridPaint);
        }

        if (showTransponders) {
            for (BaseTransponder transponder : transpondersList) {
                float span = maxFrequency - minFrequency;
                int size = spectrumInfo.getSize();

                // Maps the transponder frequency to a bin, mirrored for reversed ports: with
                // minFrequency 950, span 1200 and 600 bins, 1550 gives bin 300.
                int index = reverse ? (int) (((float) (maxFrequency - transponder.getFrequency()) / span) * size) :
                        (int) (((float) (transponder.getFrequency() - minFrequency) / span) * size);
                // Stroke width scales the bandwidth to pixels by its share of the span; markers
                // outside the bin range are skipped.
                transponderPaint.setStrokeWidth((float) transponder.getBandwidthMhz() / span * mCanvasWidth);
                if (index >= 0 && index < size) {
                    canvas.drawLine(index * x_point_weight, 0, index * x_point_weight, traceHeight, transponderPaint);
                }
            }
        }
    }

    /**
     * A span of 0 gives five labels 10 apart, for example 70 down to 30; any other span gives six
     * labels 5 apart, for example 70 down to 45.
     */
    public void setRefLevel(int level, int span) {
        refLevel = level;
        if (span == 0) {
            for (int i = 0; i < 5; i++) {
                refLabels[i] = "" + (level - i * 10);
            }
        } else {
            for (int i = 0; i < 6; i++) {
                refLabels[i] = "" + (level - i * 5);
            }
        }
        invalidate();
    }

    public void setFecDetected(boolean detected) {
        // The cursor turns green when detected and red otherwise.
        pointerPaint.setColor(detected ? Color.GREEN : Color.RED);
        invalidate();
    }

    public void setCalibrate(boolean calibrate) {
        this.calibrate = calibrate;
    }

    public void addTransponder(BaseTransponder transponder) {
        transpondersList.add(transponder);
    }

    public void setSpectrumNumPackets(int spectrumNumPackets) {
        // Recomputes the scale factors from the current measured size and bin count.
        calculateSizes();
    }

    /**
     * Converts the bin with the strongest average to a frequency without mirroring: bin 300 with a
     * bin width of 2 from 950 gives 1550. Needs a listener.
     */
    public void gotoMaxSignal() {
        int i = spectrumInfo.getMaxAvgIndex();
        int newFrq = (int) (minFrequency + i * stripWidth);
        listener.onCursorPositionChanged(newFrq);
    }

    public void setShowTransponders(boolean showTransponders) {
        this.showTransponders = showTransponders;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final float FLING_THRESHOLD_VELOCITY_Y = 50;
        private static final float FLING_MIN_DISTANCE = 50;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Movement counts as horizontal when it is more than twice the vertical movement. A
            // zero distanceY makes the ratio infinite, so it counts as horizontal, while 0/0 is
            // NaN and falls to the vertical branch.
            if (Math.abs(distanceX/distanceY) > 2) {
                // The touch x is taken as a bin centre and scaled by the bin width: x 540 at 1.8
                // px per bin gives 300.5 bins, times 2 is 601, so 950 + 601 = 1551. The listener
                // is not null-checked here.
                int newPosition = reverse ? (int) (maxFrequency - ((e2.getX() / x_point_weight + 0.5f) * stripWidth)) :
                        (int) (minFrequency + ((e2.getX() / x_point_weight + 0.5f) * stripWidth));
                listener.onCursorPositionChanged(newPosition);
            } else {
                float pixelsPerDb = mCanvasHeight/((spanDb == 0) ? 50.f : 60.f);
                float dY = e2.getY() - e1.getY();

                // Only drags that start in the leftmost twelfth change the reference level.
                // Dragging down raises it, measured from the level saved in onDown.
                if (e1.getX() < mCanvasWidth / 12 && e2.getY() < mCanvasHeight) {
                    targetRefLevel = initRefLevel + (dY / pixelsPerDb);
                    // Ignores changes of 5 or less and reports a multiple of 5: a 500 px view in
                    // 10-step mode gives 10 px per dB, so init 70 with an 80 px drag is 78, which
                    // rounds to 80.
                    if (Math.abs(targetRefLevel - refLevel) > 5) {
                        listener.onRefLevelChanged(5 * Math.round(targetRefLevel / 5.f));
                    }
                }
                Log.d(TAG, String.format("onScroll: e1.y=%f  e2.y=%f  targetRefl=%f", e1.getY(), e2.getY(), targetRefLevel));
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float dY = e2.getY() - e1.getY();
            // A span change needs at least 50 px of vertical travel and a vertical speed above 50,
            // with both points outside the left strip; a downward fling passes true.
            if (Math.abs(dY) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_THRESHOLD_VELOCITY_Y) {
                if (e1.getX() > mCanvasWidth / 12 && e2.getX() > mCanvasWidth / 12) {
                    if (listener != null) {
                        listener.onSpanChange(dY > 0);
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (listener != null) {
                listener.onRefLevelNormalize();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Saves the reference level at touch-down, so the drag in onScroll is measured from a
            // fixed baseline.
            initRefLevel = refLevel;
            return super.onDown(e);
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Log.d(TAG, "onScale: "+detector.toString());
            invalidate();
            return true;
        }
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }
}
