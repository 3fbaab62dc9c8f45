/*
 * Draws a horizontal bar gauge for one measurement item: a tick and optional label for each
 * division, a level bar, a short peak marker and an optional noise bar, all inside an outlined
 * box. onMeasure turns the item's value range into pixels per unit and stores each division's x
 * position on the division itself, which onDraw then reads. Callers supply the item, mode, noise
 * level and status flags, then call invalidateView, which updates the held peak, picks bar colours
 * and requests a redraw. setContainer sizes the paints from the measured width and height, so
 * onMeasure runs it again once those are known.
 */
package com.eltenex.finder500.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.eltenex.finder500.R;
import com.eltenex.finder500.base.Division;
import com.eltenex.finder500.base.FloatMeasureItem;

public class ScaleView extends View {

    /*TAG*/
    private static final String TAG = ScaleView.class.getSimpleName();

    /*Constants*/
    private static final long MAX_LEVEL_EXPO_TIME = 1000;

    /*Graphic Components*/
    private Paint outlinePaint;
    private Paint legendPaint;
    private Paint mainLevelPaint;
    private Paint noiseLevelPaint;
    private Paint peakLevelPaint;

    /*Scale Attributes*/
    private float scaleHeight;
    /**
     * Pixels per unit of measured value; a 400 px width over a range of -10 to 30 gives 10 px per
     * unit.
     */
    private float xWeight;
    /**
     * Half the outline stroke width, used as an inset so strokes centred on an edge stay inside
     * the view.
     */
    private float halfOutlineWidth;
    private int mWidth, mHeight;
    /**
     * Length of the peak marker, counted in multiples of halfOutlineWidth.
     */
    private int peakWidth;

    /* Items */
    private float peakLevel;
    /**
     * Time in ms when the peak was last reached or raised; the peak is held for
     * MAX_LEVEL_EXPO_TIME after it.
     */
    private long maxLevelTime;
    private float noiseLevel;
    private FloatMeasureItem measureItem;

    /* Helpers */
    private ScaleViewMode mode;
    /**
     * These flags only choose bar colours in invalidateView; all start false, so bars use the
     * no-lock colour until they are set.
     */
    private boolean isPerOk, isNoiseOk, isFecDetected;
    private Container container;
    private Context context;

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        outlinePaint = new Paint();
        // STROKE makes the drawRect in onDraw draw only the border, leaving the bars visible
        // inside it.
        outlinePaint.setStyle(Paint.Style.STROKE);
        legendPaint = new Paint();
        mainLevelPaint = new Paint();
        noiseLevelPaint = new Paint();
        peakLevelPaint = new Paint();

        isFecDetected = false;
        isPerOk = false;
        isNoiseOk = false;
        mode = ScaleViewMode.SNR;
        container = Container.SPECTRUM;

        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Without an item there is no range to scale, so sizes and xWeight stay unset until
        // setItem is called and a later measure pass runs.
        if (measureItem == null)
            return;

        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();

        /* Recompute the container-dependent sizes now that the view is measured */
        setContainer(container);

        // Float division, so an equal max and min gives an infinite or NaN weight rather than an
        // exception.
        xWeight = mWidth / (measureItem.getMaxValue() - measureItem.getMinValue());

        for (Division<Float> d : measureItem.getDivisions()) {
            float x = (d.getValue() - measureItem.getMinValue()) * xWeight;
            // The exact end divisions are pulled inward by half a stroke so their ticks are not
            // half clipped; with a 400 px SPECTRUM width the min tick lands at x=1 and the max
            // tick at x=399.
            if (d.getValue() == measureItem.getMinValue())
                x += halfOutlineWidth;
            else if (d.getValue() == measureItem.getMaxValue())
                x -= halfOutlineWidth;
            // The pixel position is kept on the shared division object, so onDraw must run after a
            // measure pass with the same item.
            d.setRelativeValue(x);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (measureItem == null)
            return;

        for (Division<Float> d : measureItem.getDivisions()) {
            // Labelled ticks run three half-widths below the scale's bottom edge to point at their
            // text; unlabelled ticks stop at scaleHeight.
            canvas.drawLine(d.getRelativeValue(), 0 + halfOutlineWidth, d.getRelativeValue(), scaleHeight + ((d.getPosition() != Division.DivPosition.NONE) ? halfOutlineWidth * 3 : 0), outlinePaint);
                // LEFT labels end two half-widths left of the tick and RIGHT labels start two
                // half-widths right of it, both on a baseline at the view's bottom edge; any other
                // position draws no text.
                switch (d.getPosition()) {
                    case LEFT:
                        float textWidthLeft = legendPaint.measureText(d.getLabel());
                        canvas.drawText(d.getLabel(), d.getRelativeValue() - textWidthLeft - halfOutlineWidth * 2, mHeight, legendPaint);
                        break;
                    case RIGHT:
                        canvas.drawText(d.getLabel(), d.getRelativeValue() + halfOutlineWidth * 2, mHeight, legendPaint);
                        break;
            }
        }

        // The level bar grows from the left edge; with min -10, xWeight 10 and a value of 5 it
        // ends at x=150.
        float level = (measureItem.getScaleValue() - measureItem.getMinValue()) * xWeight;
        canvas.drawLine(0, scaleHeight / 2, level, scaleHeight / 2, mainLevelPaint);

        float maxLevel = (peakLevel - measureItem.getMinValue()) * xWeight;
        // The peak marker ends at the peak's x and reaches back peakWidth half-widths, so it is 8
        // px wide in SPECTRUM at a 400 px width.
        canvas.drawLine(maxLevel - halfOutlineWidth * peakWidth, scaleHeight / 2, maxLevel, scaleHeight / 2, peakLevelPaint);

        float noiseLevel = (this.noiseLevel - measureItem.getMinValue()) * xWeight;
        // Drawn after the level bar, so it covers the bar's left part; in modes where it should
        // not show, its colour is transparent.
        canvas.drawLine(0, scaleHeight / 2, noiseLevel, scaleHeight / 2, noiseLevelPaint);

        // The outline is drawn last so it sits on top of the bars.
        canvas.drawRect(0 + halfOutlineWidth, 0 + halfOutlineWidth, mWidth - halfOutlineWidth, scaleHeight - halfOutlineWidth, outlinePaint);
    }

    public void invalidateView() {

        if (measureItem == null)
            return;

        // Peak hold: a value at or above the peak raises it and restarts the timer. A lower value
        // replaces the peak outright only once more than 1000 ms have passed; with a peak of 20 at
        // t=0, a value of 15 at t=500 keeps 20, but at t=1100 the peak becomes 15.
        if (measureItem.getScaleValue() >= peakLevel) {
            peakLevel = measureItem.getScaleValue();
            maxLevelTime = System.currentTimeMillis();
        } else {
            if (System.currentTimeMillis() - maxLevelTime > MAX_LEVEL_EXPO_TIME)
                peakLevel = measureItem.getScaleValue();
        }

        // PWR always uses the no-lock colour and hides noise. SNR and MER show green-style lock
        // only when noise and PER are both ok, fall back to the PER colour when FEC is detected,
        // and show the noise bar only when noise is ok. CBER never shows noise.
        switch (mode) {

            case PWR:
                mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                noiseLevelPaint.setColor(ContextCompat.getColor(context, android.R.color.transparent));
                break;

            case MER:
            case SNR:
                if (isNoiseOk) {
                    if (isPerOk) {
                        mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorLocked));
                        peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorLocked));
                        noiseLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                    } else if (isFecDetected) {
                        mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorPerLocked));
                        peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorPerLocked));
                        noiseLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                    } else {
                        mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                        peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                        noiseLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                    }
                } else {
                    mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                    peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                    noiseLevelPaint.setColor(ContextCompat.getColor(context, android.R.color.transparent));
                }
                break;

            case CBER:
                if (isNoiseOk) {
                    if (isPerOk) {
                        mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorLocked));
                        peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorLocked));
                    } else {
                        mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorPerLocked));
                        peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorPerLocked));
                    }
                } else {
                    mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                    peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                }
                noiseLevelPaint.setColor(ContextCompat.getColor(context, android.R.color.transparent));
                break;
        }
        // The setters only store values; this call is what makes a change appear on screen.
        invalidate();
    }

    public void setItem(MeasureItemView itemView) {
        // The range and divisions come from this item, but nothing here requests a layout, so the
        // division positions update on the next measure pass.
        this.measureItem = itemView.getItem();
    }

    public void setNoiseLevel(float noiseLevel) {
        this.noiseLevel = noiseLevel;
    }

    public ScaleViewMode getMode() {
        return mode;
    }

    public void setMode(ScaleViewMode mode) {
        this.mode = mode;
    }

    public void setPerOk(boolean perOk) {
        isPerOk = perOk;
    }

    public void setNoiseOk(boolean noiseOk) {
        isNoiseOk = noiseOk;
    }

    public void setFecDetected(boolean fecDetected) {
        isFecDetected = fecDetected;
    }

    /**
     * The sizes derive from mWidth and mHeight, which are zero before the first measure, so this
     * is rerun from onMeasure. With a SPECTRUM height of 50 px, the text is 20 px, the scale is 30
     * px tall and the bars are 15 px thick.
     */
    public void setContainer(Container container) {

        this.container = container;

        switch (container) {
            case SPECTRUM:
                outlinePaint.setColor(Color.parseColor("#9b9b9b"));
                legendPaint.setColor(Color.parseColor("#9b9b9b"));
                legendPaint.setTextSize(mHeight * 0.4f);
                scaleHeight = mHeight * 0.6f;
                halfOutlineWidth = mWidth / 400f;
                // The bar stroke is centred on scaleHeight/2 at half the scale height, so it
                // covers the middle half of the box.
                mainLevelPaint.setStrokeWidth(scaleHeight * 0.5f);
                noiseLevelPaint.setStrokeWidth(mainLevelPaint.getStrokeWidth());
                // The peak stroke fills the box height inside the outline stroke.
                peakLevelPaint.setStrokeWidth(scaleHeight - halfOutlineWidth * 2);
                outlinePaint.setStrokeWidth(halfOutlineWidth * 2);
                peakWidth = 8;
                break;

            case MEASURES:
                outlinePaint.setColor(ContextCompat.getColor(context, R.color.colorSnr));
                legendPaint.setColor(ContextCompat.getColor(context, R.color.colorSnr));
                legendPaint.setTextSize(mHeight * 0.3f);
                scaleHeight = mHeight * 0.7f;
                halfOutlineWidth = mWidth / 200f;
                mainLevelPaint.setStrokeWidth(scaleHeight * 0.5f);
                noiseLevelPaint.setStrokeWidth(mainLevelPaint.getStrokeWidth());
                peakLevelPaint.setStrokeWidth(scaleHeight - halfOutlineWidth * 2);
                outlinePaint.setStrokeWidth(halfOutlineWidth * 2);
                peakWidth = 4;
                break;
        }
    }

    public void reset() {
        // setItem must come first, since measureItem is read here before the null check in
        // invalidateView. Setting the peak to the minimum lets the next value take over as peak
        // and restarts the hold timer.
        peakLevel = measureItem.getMinValue();
        invalidateView();
    }

    /**
     * Selects which colour rules invalidateView applies.
     */
    public enum ScaleViewMode {
        PWR, SNR, MER, CBER
    }

    /**
     * Selects the palette and the size proportions set in setContainer.
     */
    public enum Container {
        SPECTRUM, MEASURES
    }
}
