/*
 * Map overlay that draws a red line from the screen center toward the satellite set by
 * setSatellite, with the satellite's name as a label. Each draw hands the stored azimuth to
 * drawDirection, which rotates the line by it. drawDirection then recomputes the azimuth from the
 * current map center, so a change shows on the following draw.
 */
package com.eltenex.openstreetmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Locale;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class DirectionOverlay extends Overlay {
    private static final String TAG = "direction";
    private MapView mMapView;

    private Bitmap arrowBitmap;                     // satellite direction arrow
    private Paint smoothPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private Paint textPaint;                        // paint to draw satellite name
    private float satLongitude;
    private String satelliteName;

    private float mScale;
    private float mAzimuth = Float.NaN;             // north-azimuth, unknown until first draw

    DirectionOverlay(Context context, MapView map) {
        mScale = context.getResources().getDisplayMetrics().density;
        mMapView = map;

        createArrowBitmap();

        textPaint = new Paint();
        textPaint.setColor(Color.RED);
        textPaint.setTextSize(mScale * 20f);

        IMapController controller = mMapView.getController();
        // Zoom follows density: after the int cast, a density of 2 gives 18 and 1.5 gives 17.
        controller.setZoom((int) (16 + mScale));
    }

    @Override
    public void onDetach(MapView pMapView) {
        mMapView = null;
        smoothPaint = null;
        textPaint = null;

        arrowBitmap.recycle();
        super.onDetach(pMapView);
    }

    private void drawDirection(Canvas canvas, float azimuth, Rect screenRect){
        final Projection projection = mMapView.getProjection();
        final float centerX = projection.getScreenRect().centerX();
        final float centerY = projection.getScreenRect().centerY();

        GeoPoint point = projection.getBoundingBox().getCenter();
        updateSatelliteAzimuth(point);

        // The label starts 50 scaled pixels left of center. North of the equator it sits 15 pixels
        // above center; otherwise it sits 15 scaled pixels below, which is 30 at density 2.
        canvas.drawText(String.format(Locale.getDefault(), "%s", satelliteName), centerX - mScale * 50,
                (point.getLatitude() > 0 ? -1 : mScale) * 15 + centerY, textPaint);

        // The rotation pivots on the bitmap's top-left corner, placed at the screen center. The
        // line runs down the bitmap, so a zero azimuth points it straight down the screen.
        canvas.translate(centerX, centerY);
        canvas.rotate(azimuth);
        canvas.drawBitmap(arrowBitmap, 0, 0, smoothPaint);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;

        if (mAzimuth != Float.NaN) {
            drawDirection(canvas, mAzimuth, mapView.getProjection().getScreenRect());
        }
    }

    private void createArrowBitmap() {
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);

        // At density 2 the bitmap is 17 by 1920 pixels. It holds a dot of radius 8 centered at (9,
        // 9) and a 6-pixel line down to y 1902.
        int length = (int) (240 * 4 * mScale);
        int width = (int) (4 * mScale);
        int bitmapSize = 1 + 2 * width;

        if (arrowBitmap != null) arrowBitmap.recycle();
        arrowBitmap = Bitmap.createBitmap(bitmapSize,
                length,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(arrowBitmap);
        canvas.drawCircle(width + 1f,
                width + 1f,
                width,
                paint);

        paint.setStrokeWidth(3f * mScale);
        canvas.drawLine(width + 1f,
                width + 1f,
                width + 1f,
                length - 10 - width,
                paint);
    }

    public void setSatellite(String name) {
        satLongitude = .0f;
        satelliteName = "Incorrect satellite";
        // Only the first space splits, so "30W Some Sat" gives "30W" and the rest. The letter is
        // stripped, and W makes the value negative, giving -30. A name without a space, or with
        // neither letter, keeps longitude 0 and the placeholder name.
        String[] nameParts = name.split(" ", 2);

        if (nameParts.length != 2) return;              // unknown format
        if (nameParts[0].toUpperCase().contains("W")) {
            satLongitude = -Float.parseFloat(nameParts[0].toUpperCase().replace("W", ""));
        } else {
            if (!nameParts[0].toUpperCase().contains("E")) return;
            satLongitude = Float.parseFloat(nameParts[0].toUpperCase().replace("E", ""));
        }
        satelliteName = name;
    }

    private void  updateSatelliteAzimuth(GeoPoint location) {
        // The azimuth is atan(tan(delta longitude) / sin(latitude)) in degrees, plus 180 south of
        // the equator. At latitude 50 and longitude 40, with a 36E satellite, this gives about
        // 5.2.
        double deltaLongitude = Math.toRadians(location.getLongitude()) - Math.toRadians(satLongitude);

        mAzimuth = (float) (Math.toDegrees(Math.atan(
                Math.tan(deltaLongitude) / Math.sin(Math.toRadians(location.getLatitude())))
        ) + (location.getLatitude() > 0 ? 0 : 180));
    }
}
