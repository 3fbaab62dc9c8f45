package com.eltenex.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.eltenex.finder500.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Host stand-in for a phone: pairs the meter stand-in ({@link Meter}) and stores its address, as
 * an earlier run would have, then starts MainActivity the way the launcher does, under Robolectric.
 * The app auto-connects to the meter; once its handshake arrived the screen is written as a PNG to
 * target/screen.png. Run with `mvn test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Meter.ShadowMeterDevice.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Meter meter = Meter.pair().remember();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Meter.await(() -> activity.getDrhdDevice().getHardwareInfo().getHardVersion() != 0, 10000);
        writePng(activity.getWindow().getDecorView(), new File("target/screen.png"));
        controller.pause().stop().destroy();
        meter.drop();
    }

    public static void writePng(View root, File file) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
