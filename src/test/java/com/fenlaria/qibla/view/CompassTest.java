package com.fenlaria.qibla.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make drawing fill real pixels, which the pixel checks read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompassTest {

    // A 300 pixel dial has its centre at 150 and a radius of 100
    private static final int SIZE = 300;

    /**
     * Draws straight into a bitmap, with no window needed.
     */
    private static Bitmap draw(Compass compass) {
        final Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        compass.draw(new Canvas(bitmap));
        return bitmap;
    }

    // Half a radius from the centre, in the direction that the screen angle gives, clockwise from up
    private static boolean greenAt(Bitmap bitmap, double screenAngle) {
        // Sine for x and minus cosine for y put 0 up and 90 right on a y-down screen: 90 gives
        // pixel (200, 150).
        final int pixel = bitmap.getPixel((int) (150 + 50 * Math.sin(Math.toRadians(screenAngle))),
                (int) (150 - 50 * Math.cos(Math.toRadians(screenAngle))));
        // Loose bounds, so antialiased edges still count as green.
        return Color.green(pixel) > 200 && Color.red(pixel) < 100 && Color.blue(pixel) < 100;
    }

    @Test
    public void greenLineShowsOnlyAfterTheQiblaIsKnownAndTurnsWithTheHeading() {
        final Compass compass = new Compass(RuntimeEnvironment.getApplication());
        // Exactly 300 by 300, so the centre is at 150.
        compass.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        compass.layout(0, 0, SIZE, SIZE);

        Bitmap bitmap = draw(compass);
        for (int angle = 0; angle < 360; angle += 45) {
            // No qibla is known yet, so no green shows in any direction.
            assertFalse(greenAt(bitmap, angle));
        }

        // Qibla due east, phone pointing north: the line points right
        compass.updateAzimuth(0);
        compass.updateMeccaLocation(90, 4794);
        bitmap = draw(compass);
        assertTrue(greenAt(bitmap, 90));
        assertFalse(greenAt(bitmap, 0));

        // Phone pointing east: the line points up
        compass.updateAzimuth(90);
        // The line's screen angle is the qibla bearing minus the heading: 90 − 90 = 0, straight
        // up.
        assertTrue(greenAt(draw(compass), 0));
    }
}
