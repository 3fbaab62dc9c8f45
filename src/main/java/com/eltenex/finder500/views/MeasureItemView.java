/*
 * Shows one measurement as a title and a value. setItem registers a callback on the
 * FloatMeasureItem, so each value change rewrites the value text and notifies the optional view
 * listener. setSelected switches the title colour. The text-size methods work in sp by dividing
 * the title's pixel size by scaledDensity, and they keep the title and value the same size.
 */
package com.eltenex.finder500.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltenex.finder500.R;
import com.eltenex.finder500.base.FloatMeasureItem;

public class MeasureItemView extends RelativeLayout {
    /**
     * Kept for the colour lookups in setSelected.
     */
    private Context mContext;

    private TextView tvTitle, tvValue;
    private FloatMeasureItem mItem;
    private BaseMeasureItemViewListener listener;
    private String title;

    public MeasureItemView(Context context) {
        super(context);
        init(context);
    }

    public MeasureItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MeasureItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setBaseMeasureItemViewListener(BaseMeasureItemViewListener listener) {
        this.listener = listener;
    }

    private void init(Context context) {
        mContext = context;

        View view = inflate(context, R.layout.measure_item_view, this);

        tvTitle = view.findViewById(R.id.tvTitle);
        tvValue = view.findViewById(R.id.tvValue);
    }

    /**
     * Notifies the listener after every text update, including the first one made in setItem.
     */
    private void setValue(String value) {
        tvValue.setText(value);
        if (listener != null) {
            listener.onItemViewChanged(this);
        }
    }

    /**
     * Only recolours the title, white when selected and light grey otherwise; super.setSelected is
     * not called.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            tvTitle.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
        } else {
            tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.colorLightGray));
        }
    }

    public FloatMeasureItem getItem() {
        return mItem;
    }

    /**
     * item must not be null; the callback it registers ignores the value it is passed and formats
     * the item again.
     */
    public void setItem(FloatMeasureItem item) {
        mItem = item;
        mItem.setMeasureItemListener(value -> setValue(item.valueToString()));
        setValue(mItem.valueToString());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        tvTitle.setText(title);
    }

    /**
     * Goes down by one sp: a 28px title at scaledDensity 2 is 14sp, so the new size is 13sp.
     */
    public void decreaseTextSize() {
        setTextSize(tvTitle.getTextSize() / getResources().getDisplayMetrics().scaledDensity - 1);
    }

    /**
     * Caps each line's height at size plus 4 sp in pixels: 13sp at density 2 gives (13+4)*2 =
     * 34px.
     */
    public void setTextSize(float size) {
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        tvValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

        tvTitle.setMaxHeight((int) ((size + 4) * scaledDensity));
        tvValue.setMaxHeight((int) ((size + 4) * scaledDensity));
    }

    /**
     * Reads only the title, since setTextSize always keeps both views the same size.
     */
    public float getSizeSp() {
        return tvTitle.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * setItem must have been called first, because this reads mItem.
     */
    public String valueToString(){
        return mItem.valueToString();
    }

    public interface BaseMeasureItemViewListener {

        void onItemViewChanged(MeasureItemView view);
    }
}
