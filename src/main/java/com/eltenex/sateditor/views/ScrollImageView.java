/*
 * Horizontally draggable world map that turns its scroll offset into a longitude. Once a size is
 * known, the bitmap is decoded and scaled to the view height, which sets the degrees-per-pixel
 * factor. After that, setLocation or moveTo place the map so that the given longitude sits under
 * the red centre line. Dragging shifts the map, wraps it by one image width, writes the new
 * longitude into the held Location and reports it to the listener. A listener and a Location are
 * expected before the first layout, since onSizeChanged calls moveTo with the held Location.
 */
package com.eltenex.sateditor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.eltenex.R;

public class ScrollImageView extends View {

    private Bitmap mImage;
    private Display mDisplay;
    private int mDisplayWidth;
    private int mDisplayHeight;
    /**
     * Raw screen X of the last touch event, used to get the delta of each move.
     */
    private float mCurrentX = 0;
    /**
     * Left edge of the main map copy in view pixels; drag wrapping keeps it within (width/2 -
     * image width, width/2].
     */
    private float mTotalX = 0;
    private Point size;
    /**
     * Degrees of longitude per image pixel, 360 / scaled image width; it stays zero until
     * onSizeChanged runs.
     */
    private float mWeigthX = 0;
    private float mWeigthY = 0;
    private int mImgWidth;
    private float mRatio;
    private Paint paintImg;
    private Paint paintRedline;
    private Paint paintPosition;
    /**
     * The caller's Location, held by reference; drags update its longitude in place.
     */
    private Location mLocation = null;
    private long last_command_time;

    private ScrollImageViewListener listener;
    public interface ScrollImageViewListener {
        void onPositionChange(Location location);
    }
    public void setScrollViewImageListener(ScrollImageViewListener listener) {
        this.listener = listener;
    }

    public ScrollImageView(Context context) {
        super(context);
        initScrollImageView(context);
    }

    public ScrollImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollImageView(context);
    }

    private void initScrollImageView(Context context) {
        if (context.getSystemService(Context.WINDOW_SERVICE) != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            mDisplay = wm.getDefaultDisplay();
        }
        paintImg = new Paint();
        size = new Point();
        paintRedline = new Paint();
        paintRedline.setColor(Color.RED);

        paintPosition = new Paint();
        paintPosition.setColor(Color.RED);
        paintPosition.setTextSize(50);
        paintPosition.setFakeBoldText(true);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The display size is the fallback whenever the parent does not give an exact size.
        mDisplay.getSize(size);

        mDisplayWidth = measureDim(widthMeasureSpec, size.x);
        mDisplayHeight = measureDim(heightMeasureSpec, size.y);
        setMeasuredDimension(mDisplayWidth, mDisplayHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With no height there is nothing to scale to, so the bitmap stays unloaded and onDraw
        // draws nothing.
        if (h <= 0) return;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel, half the memory of the default ARGB_8888, for this
        // large map.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        mImage = BitmapFactory.decodeResource(getResources(), R.drawable.world2, options);

        mImage = scaleToHeight(mImage);
        mRatio = (float) mDisplayHeight / mImage.getHeight();
        mImgWidth = Math.round(mRatio * mImage.getWidth());
        // Example: a scaled width of 1800 px gives 0.2 degree per pixel.
        mWeigthX = 360f / mImgWidth;
        // Re-applies the held Location so the map lines up with the new size.
        moveTo(mLocation);
    }

    private int measureDim(int measureSpec, int defaultDim) {
        int result = defaultDim;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // EXACTLY takes the parent size, AT_MOST caps the display size by it, and UNSPECIFIED
        // keeps the display size.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(result, specSize);
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN only records the start X; returning true for it is what lets the view
        // receive the ACTION_MOVE events that follow.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mCurrentX = event.getRawX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float x = event.getRawX();
            float offsetX = x - mCurrentX;
            mCurrentX = x;
            mTotalX += offsetX;


            // Wraps by one image width so the map scrolls endlessly: with width 1000 and image
            // 1800, an mTotalX of -1350 becomes 450.
            if (mTotalX < mDisplayWidth / 2 - mImgWidth) {
                mTotalX += mImgWidth;
            }
            if (mTotalX > mDisplayWidth / 2) {
                mTotalX -= mImgWidth;
            }
            // The centre-line pixel, measured from the image's left edge, is multiplied by degrees
            // per pixel and 180 is subtracted: width 1000, mTotalX -400 and 0.2 deg/px give
            // (500+400)*0.2-180 = 0.
            float longitude = (mDisplayWidth/2 - mTotalX) * mWeigthX - 180;
            mLocation.setLongitude(longitude);
            listener.onPositionChange(mLocation);
            invalidate();
        }
        return true;
    }

    public Bitmap scaleToHeight(Bitmap map) {
        // Keeps the aspect ratio and also stores the scaled width in mImgWidth: a 2000x1000 bitmap
        // in a 600 px tall view becomes 1200x600.
        mImgWidth = Math.round((float) mDisplayHeight / map.getHeight() * map.getWidth());

        return Bitmap.createScaledBitmap(map, mImgWidth, mDisplayHeight, true);
    }

    public void moveTo(Location location) {
        // Inverse of the drag formula, with longitude rounded to whole degrees; it is skipped
        // until onSizeChanged sets mWeigthX, but the listener is still notified. Longitude 0,
        // width 1000 and 0.2 deg/px give mTotalX = 500 - 900 = -400.
        if (mWeigthX != 0) {
            mTotalX = mDisplayWidth / 2 - (Math.round(location.getLongitude()) + 180) / mWeigthX;
        }
        listener.onPositionChange(mLocation);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mImage == null) return;
        final float centerX = mDisplayWidth/2;
        // Extra copies to the left and right fill any gap beside the main copy, so the map appears
        // to wrap around.
        if(mTotalX > 0) {
            canvas.drawBitmap(mImage, mTotalX - mImgWidth, 0, paintImg);
        }

        if(mTotalX < mDisplayWidth - mImgWidth) {
            canvas.drawBitmap(mImage, mTotalX + mImgWidth, 0, paintImg);
        }
        canvas.drawBitmap(mImage, mTotalX, 0, paintImg);
        // The red vertical centre line marks the longitude that is reported to the listener.
        canvas.drawLine(centerX, 0, centerX, mDisplayHeight, paintRedline);
    }

    public Location getLocation() {
        return mLocation;
    }

    /**
     * Keeps the reference, so later drags change the caller's object.
     */
    public void setLocation(Location location) {
        mLocation = location;
        moveTo(location);
    }
}
