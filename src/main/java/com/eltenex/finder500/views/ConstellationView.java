/*
 * Draws constellation points as a hit-density plot with a frame and guide lines. Each onDraw
 * erases a 255x255 bitmap, recolours one pixel per point, then scales the bitmap into the centred
 * square that onMeasure computes. setConstellation must be called before the first draw, because
 * onDraw reads the constellation's points and modulation.
 */
package com.eltenex.finder500.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.eltenex.finder500.base.Constellation;

import java.util.List;

public class ConstellationView extends View {
    private static final String TAG = "ConstellationView";

    private static final int CONSTELLATION_HALF_WIDTH = 128;
    private static final int CONSTELLATION_HALF_HEIGHT = 128;

    private Paint grid_paint;
    private Constellation constellation;
    /**
     * RGB_565 stores no alpha, so an erased pixel reads back as opaque black and falls into the
     * default case, while the four pure colours survive the 565 round trip exactly and still match
     * their cases.
     */
    private Bitmap bitmap = Bitmap.createBitmap(255, 255, Bitmap.Config.RGB_565);
    /**
     * source covers the whole bitmap; destination starts as a copy and is replaced in onMeasure.
     */
    private Rect source = new Rect(0, 0, 255, 255);
    private Rect destination = new Rect(source);

    public ConstellationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        grid_paint = new Paint();
        grid_paint.setColor(Color.rgb(100, 100, 100));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Centres a square on the shorter side: for a width of 800 and a height of 600, delta is
        // 100 and destination is (100,0,700,600).
        if (width > height) {
            int delta = (width - height) / 2;
            destination.set(delta, 0, width - delta, height);
        } else {
            int delta = (height - width) / 2;
            destination.set(0, delta, width, height - delta);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        bitmap.eraseColor(Color.TRANSPARENT);

        List<Point> pointList = constellation.getPointList();

        for (Point point : pointList) {
            // Points at 255 or beyond are skipped; a negative coordinate passes this check,
            // getPixel then throws, and the catch logs it and moves on.
            if (point.y < bitmap.getHeight() && point.x < bitmap.getWidth()) {
                try {
                    // each hit on the same pixel moves its colour one step up: blue, green, yellow, red
                    int col;
                    switch (bitmap.getPixel(point.x, point.y)) {
                        case Color.BLUE:
                            col = Color.GREEN;
                            break;
                        case Color.GREEN:
                            col = Color.YELLOW;
                            break;
                        case Color.RED:
                        case Color.YELLOW:
                            col = Color.RED;
                            break;
                        case Color.TRANSPARENT:
                        default:
                            col = Color.BLUE;
                            break;
                    }
                    bitmap.setPixel(point.x, point.y, col);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        canvas.drawBitmap(bitmap, source, destination, null);

        // The one-pixel inset keeps the frame lines inside the drawn square.
        int xMin = destination.left + 1;
        int xMax = destination.right - 1;
        int yMin = destination.top + 1;
        int yMax = destination.bottom - 1;
        canvas.drawLine(xMin, yMin, xMin, yMax, grid_paint);
        canvas.drawLine(xMin, yMax, xMax, yMax, grid_paint);
        canvas.drawLine(xMax, yMax, xMax, yMin, grid_paint);
        canvas.drawLine(xMax, yMin, xMin, yMin, grid_paint);
        // A modulation value of 1 gets a centre cross; any other value gets two pairs of slanted
        // lines.
        if (constellation.getModulation().getValue() == 1) {
            int xBorder = (xMin + xMax) / 2;
            canvas.drawLine(xBorder, yMin, xBorder, yMax, grid_paint);
            int yBorder = (yMin + yMax) / 2;
            canvas.drawLine(xMin, yBorder, xMax, yBorder, grid_paint);
        } else {
            int height = yMax - yMin;
            // For a height of 600, the borders fall 180 and 420 below yMin, so the two lines cross
            // at the centre; the x borders below work the same way with width.
            float y1Border = yMin + 0.3F * height;
            float y2Border = yMin + 0.7F * height;
            canvas.drawLine(xMin, y1Border, xMax, y2Border, grid_paint);
            canvas.drawLine(xMin, y2Border, xMax, y1Border, grid_paint);

            int width = xMax - xMin;
            float x1Border = xMin + 0.3F * width;
            float x2Border = xMin + 0.7F * width;
            canvas.drawLine(x1Border, yMin, x2Border, yMax, grid_paint);
            canvas.drawLine(x2Border, yMin, x1Border, yMax, grid_paint);
        }
    }

    public void setConstellation(Constellation constellation) {
        this.constellation = constellation;
    }

    /**
     * Only erases the bitmap and does not request a redraw; onDraw erases it again anyway.
     */
    public void clear() {
        bitmap.eraseColor(Color.TRANSPARENT);
    }
}
