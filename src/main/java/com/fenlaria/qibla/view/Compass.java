/*
 * Draws a square compass dial on an Android view: blue and white rings, spokes and ticks, upright
 * N/E/S/W letters, a red heading pointer, an optional green Mecca bearing with a Kaaba icon and
 * distance label, and a centre heading readout. Callers feed sensor values through updateAzimuth,
 * updateMeccaLocation and updateAccuracy, which store inverted angles. The first two of these also
 * request a redraw. On its first call onDraw sizes everything and builds the paints with
 * initialize. It then rotates the canvas by the stored azimuth and draws layers in a fixed order,
 * so later fills cover earlier lines. Items that must read upright are drawn by rotating back by
 * the azimuth around their own anchor, then undoing that rotation.
 */
package com.fenlaria.qibla.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fenlaria.qibla.utility.CustomMath;

/**
 * All geometry is expressed as offsets from centreX and centreY scaled by radius, so every stroke,
 * circle and text size grows with the view.
 */
public class Compass extends View {

    // Variables
    private float radius;
    /**
     * Centre of the dial in pixels, set by initialize; radius, whose declaration has no line of
     * its own here, is a third of the width.
     */
    private float centreX;
    private float centreY;
    /**
     * Measured size captured by initialize, which runs only while firstRun is true, so these hold
     * the size seen on the first draw.
     */
    private float width;
    private float height;

    // Paints
    private Paint paintRedThick;
    /**
     * Every paint is null until initialize runs on the first onDraw, so no drawing helper can be
     * used before the view has drawn once.
     */
    private Paint paintRedThin;
    private Paint paintGreenThick;
    private Paint paintGreenThin;
    private Paint paintWhiteThick;
    private Paint paintWhiteThin;
    /**
     * Gold stroke of radius / 25, used only for the band across the Kaaba icon.
     */
    private Paint paintGoldVeryThick;
    private Paint paintBlueThin;
    private Paint paintBlackFill;
    /**
     * Text sizes are not fixed: the big paint is resized on every frame in drawCentreCircle, and
     * the small one switches between radius / 5 for letters and radius / 10 for the distance
     * label.
     */
    private Paint paintWhiteTextBig;
    private Paint paintWhiteTextSmall;

    /**
     * Gates the one-time call to initialize from onDraw.
     */
    private boolean firstRun = true;
    /**
     * Holds 360 minus the normalised sensor heading in degrees and is used as a clockwise canvas
     * rotation; for example, a heading of 90 is stored as 270.
     */
    private float azimuth;

    /**
     * -1 marks "no Mecca data yet"; onDraw skips the whole Mecca layer while either of these is
     * negative.
     */
    private float meccaAzimuth = -1;
    private int meccaDistance = -1;

    /**
     * Defaults to 0, so the centre shows the infinity sign until updateAccuracy supplies a nonzero
     * value.
     */
    private int accuracy;

    /**
     * The constructors create no paints and set no sizes; that work waits for the first onDraw,
     * when the measured size is known.
     */
    public Compass(Context context) {
        super(context);
    }

    public Compass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Compass(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes the raw sizes of both specs without looking at their modes and uses the smaller for
     * both sides. For example, 1080 by 1920 becomes 1080 by 1080, so the dial never overflows the
     * narrower side.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // Enforce the view to be a perfect square
        if (MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec)) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(widthMeasureSpec));
        }
        else {
            setMeasuredDimension(MeasureSpec.getSize(heightMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec));
        }

    }

    /**
     * Method initializes variables and creates the paints
     */
    public void initialize() {

        // Initialize the main dimensions
        this.width = getMeasuredWidth();
        // Reads the measured size, so the values are only meaningful after measurement; onDraw
        // calls this on its first frame.
        this.height = getMeasuredHeight();
        // width / 2 - width / 6 gives width / 3; at 900 px that is a radius of 300. This leaves
        // 150 px per side for parts drawn outside the circle, such as the 1.1 radius crosshair and
        // spike and the Kaaba at 1.3 radius.
        this.radius = width / 2 - width / 2 / 3;
        this.centreX = width / 2;
        // Half the height scaled by height / width; on the square view forced by onMeasure the
        // factor is 1, so a 900 by 900 view gives 450.
        this.centreY = (height / 2) * (height / width);

        // Calculate the thickness of the lines using the radius
        final float veryThinLine = radius / 100;
        // Stroke widths are fractions of the radius: at radius 300 they are 3, about 4.3, 6 and 10
        // px, and the gold stroke is 12 px.
        final float thinLine = radius / 70;
        final float thickLine = radius / 50;
        final float veryThickLine = radius / 30;

        // Initialize the paints
        this.paintBlackFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paintWhiteTextBig = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paintWhiteTextSmall = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paintWhiteThick = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paintGoldVeryThick = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paintWhiteThin = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paintBlueThin = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paintRedThick = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paintRedThin = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paintGreenThick = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paintGreenThin = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Set the paints to be stroke or fill
        this.paintBlackFill.setStyle(Paint.Style.FILL);
        this.paintWhiteTextBig.setStyle(Paint.Style.FILL);
        this.paintWhiteTextSmall.setStyle(Paint.Style.FILL);
        this.paintWhiteThick.setStyle(Paint.Style.STROKE);
        this.paintGoldVeryThick.setStyle(Paint.Style.STROKE);
        this.paintWhiteThin.setStyle(Paint.Style.STROKE);
        this.paintBlueThin.setStyle(Paint.Style.STROKE);
        this.paintRedThick.setStyle(Paint.Style.STROKE);
        this.paintRedThin.setStyle(Paint.Style.STROKE);
        this.paintGreenThick.setStyle(Paint.Style.STROKE);
        this.paintGreenThin.setStyle(Paint.Style.STROKE);

        // Set the stroke width based on the line thickness
        this.paintWhiteThick.setStrokeWidth(thickLine);
        this.paintGoldVeryThick.setStrokeWidth(radius / 25);
        this.paintWhiteThin.setStrokeWidth(thinLine);
        this.paintBlueThin.setStrokeWidth(veryThinLine);
        this.paintRedThick.setStrokeWidth(veryThickLine);
        this.paintRedThin.setStrokeWidth(veryThinLine);
        this.paintGreenThick.setStrokeWidth(veryThickLine);
        this.paintGreenThin.setStrokeWidth(veryThinLine);

        // Set the color for each paint
        this.paintBlackFill.setColor(Color.BLACK);
        this.paintWhiteTextBig.setColor(Color.WHITE);
        this.paintWhiteTextSmall.setColor(Color.WHITE);
        this.paintWhiteThick.setColor(Color.WHITE);
        this.paintGoldVeryThick.setColor(Color.parseColor("#FFD700")); // Gold
        this.paintWhiteThin.setColor(Color.WHITE);
        this.paintBlueThin.setColor(Color.parseColor("#33B5E5")); // Blue
        this.paintRedThick.setColor(Color.RED);
        this.paintRedThin.setColor(Color.RED);
        this.paintGreenThick.setColor(Color.GREEN);
        this.paintGreenThin.setColor(Color.GREEN);

        // Set the text size
        this.paintWhiteTextBig.setTextSize(radius / 4);
        // At radius 300 the small text is 60 px; drawWhiteLines restores this size each frame
        // because drawKaabaDistance shrinks it.
        this.paintWhiteTextSmall.setTextSize(radius / 5);

    }

    /**
     * Runs first in the dial frame so that the white lines and black fills drawn later sit on top.
     * It draws four full diameters at ±30 and ±60 degrees from vertical, which with the white
     * crosshair give a spoke every 30 degrees. It then draws 24 short ticks from the radius to 0.9
     * of it at every other multiple of 10 degrees. Each tick end uses the sine of an angle and of
     * its complement, i.e. (sin a, cos a): the +10 tick starts at (cx + 0.174r, cy + 0.985r), 10
     * degrees off straight down.
     */
    private void drawBlueLines(final Canvas canvas) {

        // Draw blue lines at 30 and 60 degree angle
        canvas.drawLine((float) (centreX - radius * Math.sin(Math.toRadians(30))),
                (float) (centreY - radius * Math.sin(Math.toRadians(60))),
                (float) (centreX + radius * Math.sin(Math.toRadians(30))),
                (float) (centreY + radius * Math.sin(Math.toRadians(60))), paintBlueThin);
        // Swapping the sines gives endpoints at (±0.866r, ±0.5r), a diameter 60 degrees from
        // vertical; the previous one, at (±0.5r, ±0.866r), lies 30 degrees from vertical.
        canvas.drawLine((float) (centreX - radius * Math.sin(Math.toRadians(60))),
                (float) (centreY - radius * Math.sin(Math.toRadians(30))),
                (float) (centreX + radius * Math.sin(Math.toRadians(60))),
                (float) (centreY + radius * Math.sin(Math.toRadians(30))), paintBlueThin);

        // Draw blue lines at -30 and -60 degree angle
        canvas.drawLine((float) (centreX - radius * Math.sin(Math.toRadians(-30))),
                (float) (centreY - radius * Math.sin(Math.toRadians(60))),
                (float) (centreX + radius * Math.sin(Math.toRadians(-30))),
                (float) (centreY + radius * Math.sin(Math.toRadians(60))), paintBlueThin);
        // A negative angle flips only the sign of x, mirroring the two diameters across the
        // vertical axis.
        canvas.drawLine((float) (centreX - radius * Math.sin(Math.toRadians(-60))),
                (float) (centreY - radius * Math.sin(Math.toRadians(30))),
                (float) (centreX + radius * Math.sin(Math.toRadians(-60))),
                (float) (centreY + radius * Math.sin(Math.toRadians(30))), paintBlueThin);

        // Draw small blue lines at +10
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(10))),
                (float) (centreY + radius * Math.sin(Math.toRadians(80))),
                (float) (centreX + radius * Math.sin(Math.toRadians(10)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(80)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at +20
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(20))),
                (float) (centreY + radius * Math.sin(Math.toRadians(70))),
                (float) (centreX + radius * Math.sin(Math.toRadians(20)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(70)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at +40
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(40))),
                (float) (centreY + radius * Math.sin(Math.toRadians(50))),
                (float) (centreX + radius * Math.sin(Math.toRadians(40)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(50)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at +50
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(50))),
                (float) (centreY + radius * Math.sin(Math.toRadians(40))),
                (float) (centreX + radius * Math.sin(Math.toRadians(50)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(40)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at +70
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(70))),
                (float) (centreY + radius * Math.sin(Math.toRadians(20))),
                (float) (centreX + radius * Math.sin(Math.toRadians(70)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(20)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at +80
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(80))),
                (float) (centreY + radius * Math.sin(Math.toRadians(10))),
                (float) (centreX + radius * Math.sin(Math.toRadians(80)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(10)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at -10
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(-10))),
                (float) (centreY + radius * Math.sin(Math.toRadians(80))),
                (float) (centreX + radius * Math.sin(Math.toRadians(-10)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(80)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at -20
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(-20))),
                (float) (centreY + radius * Math.sin(Math.toRadians(70))),
                (float) (centreX + radius * Math.sin(Math.toRadians(-20)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(70)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at -40
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(-40))),
                (float) (centreY + radius * Math.sin(Math.toRadians(50))),
                (float) (centreX + radius * Math.sin(Math.toRadians(-40)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(50)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at -50
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(-50))),
                (float) (centreY + radius * Math.sin(Math.toRadians(40))),
                (float) (centreX + radius * Math.sin(Math.toRadians(-50)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(40)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at -70
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(-70))),
                (float) (centreY + radius * Math.sin(Math.toRadians(20))),
                (float) (centreX + radius * Math.sin(Math.toRadians(-70)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(20)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at -80
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(-80))),
                (float) (centreY + radius * Math.sin(Math.toRadians(10))),
                (float) (centreX + radius * Math.sin(Math.toRadians(-80)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(10)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at +170
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(10))),
                (float) (centreY + radius * Math.sin(Math.toRadians(-80))),
                (float) (centreX + radius * Math.sin(Math.toRadians(10)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(-80)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at +160
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(20))),
                (float) (centreY + radius * Math.sin(Math.toRadians(-70))),
                (float) (centreX + radius * Math.sin(Math.toRadians(20)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(-70)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at +140
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(40))),
                (float) (centreY + radius * Math.sin(Math.toRadians(-50))),
                (float) (centreX + radius * Math.sin(Math.toRadians(40)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(-50)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at +130
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(50))),
                (float) (centreY + radius * Math.sin(Math.toRadians(-40))),
                (float) (centreX + radius * Math.sin(Math.toRadians(50)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(-40)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at +110
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(70))),
                (float) (centreY + radius * Math.sin(Math.toRadians(-20))),
                (float) (centreX + radius * Math.sin(Math.toRadians(70)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(-20)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at +100
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(80))),
                (float) (centreY + radius * Math.sin(Math.toRadians(-10))),
                (float) (centreX + radius * Math.sin(Math.toRadians(80)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(-10)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at -170
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(-10))),
                (float) (centreY + radius * Math.sin(Math.toRadians(-80))),
                (float) (centreX + radius * Math.sin(Math.toRadians(-10)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(-80)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at -160
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(-20))),
                (float) (centreY + radius * Math.sin(Math.toRadians(-70))),
                (float) (centreX + radius * Math.sin(Math.toRadians(-20)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(-70)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at -140
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(-40))),
                (float) (centreY + radius * Math.sin(Math.toRadians(-50))),
                (float) (centreX + radius * Math.sin(Math.toRadians(-40)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(-50)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at -130
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(-50))),
                (float) (centreY + radius * Math.sin(Math.toRadians(-40))),
                (float) (centreX + radius * Math.sin(Math.toRadians(-50)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(-40)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at -110
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(-70))),
                (float) (centreY + radius * Math.sin(Math.toRadians(-20))),
                (float) (centreX + radius * Math.sin(Math.toRadians(-70)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(-20)) * 0.9),
                paintBlueThin);

        // Draw small blue lines at -100
        canvas.drawLine((float) (centreX + radius * Math.sin(Math.toRadians(-80))),
                (float) (centreY + radius * Math.sin(Math.toRadians(-10))),
                (float) (centreX + radius * Math.sin(Math.toRadians(-80)) * 0.9),
                (float) (centreY + radius * Math.sin(Math.toRadians(-10)) * 0.9),
                paintBlueThin);

        // Draw blue circle
        canvas.drawCircle(centreX, centreY, (radius / 3) * 2, paintBlueThin);
        // Inner rings at two thirds and one third of the radius; the outer ring passes through the
        // four letter circles, whose black fills later hide it there.
        canvas.drawCircle(centreX, centreY, radius / 3, paintBlueThin);

    }

    /**
     * Resets the small text size first because drawKaabaDistance leaves it at radius / 10 after
     * the previous frame. It then draws the crosshair, main circle and north spike, and the letter
     * discs in three passes: black fills, upright letters, then white outlines. That order keeps
     * the blue lines hidden beneath the letters.
     */
    private void drawWhiteLines(final Canvas canvas) {

        // Reset the text size, since drawKaabaDistance changes it
        paintWhiteTextSmall.setTextSize(radius / 5);

        // draw main crosshairs
        canvas.drawLine(centreX - radius * 1.1f, centreY, centreX
                + radius * 1.1f, centreY, paintWhiteThick);
        // The horizontal arm reaches 1.1 radius on both sides, but this vertical arm stops at the
        // circle on top and reaches 1.1 radius below, leaving the top for the north spike.
        canvas.drawLine(centreX, centreY - radius,
                centreX, centreY + radius * 1.1f, paintWhiteThick);

        // main compass circle
        canvas.drawCircle(centreX, centreY, radius, paintWhiteThick);

        // draw North pointer
        canvas.drawLine((float) (centreX + radius * 1.015 * Math.sin(Math.toRadians(-5))),
                (float) (centreY + radius * 1.015 * Math.sin(Math.toRadians(-80))),
                centreX + radius / 250, centreY - radius * 1.1f, paintWhiteThick);
        // The spike strokes start on the circle about 5 degrees either side of dial north, at
        // 1.015 radius. They end r / 250 across the centre line at 1.1 radius, so they cross just
        // under the tip: at radius 300 the bases sit about 26.5 px either side and the tip 330 px
        // above the centre.
        canvas.drawLine((float) (centreX + radius * 1.015 * Math.sin(Math.toRadians(5))),
                (float) (centreY + radius * 1.015 * Math.sin(Math.toRadians(-80))),
                centreX - radius / 250, centreY - radius * 1.1f, paintWhiteThick);

        // draw 0,90,180 and 270 circle backgrounds
        canvas.drawCircle(centreX, centreY - radius * 2 / 3, radius / 8, paintBlackFill);
        // Discs of radius / 8 at two thirds of the radius on each axis, filled black before the
        // letters so that spokes and the inner ring do not show through the text.
        canvas.drawCircle(centreX, centreY + radius * 2 / 3, radius / 8, paintBlackFill);
        canvas.drawCircle(centreX + radius * 2 / 3, centreY, radius / 8, paintBlackFill);
        canvas.drawCircle(centreX - radius * 2 / 3, centreY, radius / 8, paintBlackFill);

        // Letters are drawn upright by rotating the canvas around each letter
        float xPosS;
        // Each letter is placed at its disc centre in the dial frame before the canvas is turned
        // back around that centre.
        float yPosS;

        // Draw North
        xPosS = centreX - paintWhiteTextSmall.measureText("N") / 2;
        // Subtracting half of descent plus ascent centres the glyph vertically, because ascent is
        // negative. For example, ascent -56 and descent 15 move the baseline 20.5 px below the
        // disc centre. The x value likewise subtracts half the measured width.
        yPosS = (centreY)
                - ((paintWhiteTextSmall.descent() + paintWhiteTextSmall.ascent()) / 2)
                - radius * 2 / 3;
        // Rotating by -azimuth around this letter's own disc cancels the dial rotation for this
        // letter only, so it reads upright. The matching rotate after drawText restores the dial
        // frame; without it, every later letter and outline would be drawn skewed.
        canvas.rotate(-azimuth, centreX, (centreY)
                - radius * 2 / 3);
        canvas.drawText("N", xPosS, yPosS, paintWhiteTextSmall);
        canvas.rotate(azimuth, centreX, (centreY)
                - radius * 2 / 3);

        // Draw South
        xPosS = centreX - paintWhiteTextSmall.measureText("S") / 2;
        yPosS = (centreY)
                - ((paintWhiteTextSmall.descent() + paintWhiteTextSmall.ascent()) / 2)
                + radius * 2 / 3;
        canvas.rotate(-azimuth, centreX, (centreY)
                + radius * 2 / 3);
        canvas.drawText("S", xPosS, yPosS, paintWhiteTextSmall);
        canvas.rotate(azimuth, centreX, (centreY)
                + radius * 2 / 3);

        // Draw East
        xPosS = centreX - paintWhiteTextSmall.measureText("E") / 2 + radius * 2 / 3;
        yPosS = (centreY)
                - ((paintWhiteTextSmall.descent() + paintWhiteTextSmall.ascent()) / 2);
        canvas.rotate(-azimuth, (centreX) + radius * 2 / 3,
                centreY);
        canvas.drawText("E", xPosS, yPosS, paintWhiteTextSmall);
        canvas.rotate(azimuth, (centreX) + radius * 2 / 3,
                centreY);

        // Draw West
        xPosS = centreX - paintWhiteTextSmall.measureText("W") / 2 - radius * 2 / 3;
        yPosS = (centreY)
                - ((paintWhiteTextSmall.descent() + paintWhiteTextSmall.ascent()) / 2);
        canvas.rotate(-azimuth, (centreX) - radius * 2 / 3,
                centreY);
        canvas.drawText("W", xPosS, yPosS, paintWhiteTextSmall);
        canvas.rotate(azimuth, (centreX) - radius * 2 / 3,
                centreY);

        // draw 0,90,180 and 270 circle outlines
        canvas.drawCircle(centreX, centreY - radius * 2 / 3, radius / 8, paintWhiteThin);
        // Outlines are drawn last, over the filled discs.
        canvas.drawCircle(centreX, centreY + radius * 2 / 3, radius / 8, paintWhiteThin);
        canvas.drawCircle(centreX + radius * 2 / 3, centreY, radius / 8, paintWhiteThin);
        canvas.drawCircle(centreX - radius * 2 / 3, centreY, radius / 8, paintWhiteThin);

    }

    /**
     * Chooses the centre text, sizes a black disc with a white ring to fit it, and writes it
     * upright. It leaves the canvas rotated by -azimuth, which cancels onDraw's rotation.
     */
    private void drawCentreCircle(final Canvas canvas) {

        String centreString;

        // An accuracy of exactly 0, which is also the default before any update, shows the
        // infinity sign instead of a number.
        if (accuracy == 0) {
            // When accuracy is 0, show infinity
            paintWhiteTextBig.setTextSize(radius / 2);
            // The infinity sign uses radius / 2, a larger text size than the degree readout at
            // radius / 5.
            centreString = "\u221E";
        }
        else {
            paintWhiteTextBig.setTextSize(radius / 5);

            // Heading in whole degrees
            final int degreesDisplay = (int)CustomMath.round(360 - azimuth, 0);
            // 360 - azimuth recovers the normalised sensor heading. For example, a sensor value of
            // -90 is stored as 90 and shown as 270 degrees, while a sensor value of 0 is stored as
            // 360 and shown as 0. The result is passed through CustomMath.round with 0 and cast to
            // int.
            centreString = degreesDisplay + "\u00B0";
        }
        // Measured after setTextSize so that the backing disc, of radius textWidth / 2 + radius /
        // 20 (15 px of padding at radius 300), fits the current text.
        final float textWidth = paintWhiteTextBig.measureText(centreString);

        // Draw centre background circle
        canvas.drawCircle(centreX,
                centreY,
                (textWidth / 2) + (radius / 20),
                paintBlackFill);
        // The outline uses the same radius as the fill so it rings the black disc exactly.
        canvas.drawCircle(centreX,
                centreY,
                (textWidth / 2) + (radius / 20),
                paintWhiteThin);

        // Rotate the canvas
        canvas.rotate(-azimuth, centreX, centreY);

        // Write the centre text
        final int xPos = (int)((centreX - textWidth / 2));
        // The rotate just above is not undone, which is why this must remain the final drawing
        // step in onDraw. The text is centred horizontally by half its width and vertically with
        // the same ascent and descent rule used for the letters, then truncated to whole pixels.
        final int yPos = (int)((centreY)
                - ((paintWhiteTextBig.descent() + paintWhiteTextBig.ascent()) / 2));
        canvas.drawText(centreString, xPos, yPos, paintWhiteTextBig);

    }

    /**
     * Draws the layers back to front: rose, letters and spike, red heading pointer, the optional
     * Mecca line, Kaaba and distance, and finally the centre disc over the pointers' starting
     * points.
     */
    @Override
    protected void onDraw(final Canvas canvas) {

        // initialize variables on the first run
        if (firstRun) {

            // Runs here rather than in a constructor because the measured width and height are
            // only known once layout has happened.
            initialize();
            firstRun = false;

        }

        // From here until drawCentreCircle, drawing happens in the dial frame, where dial north
        // appears azimuth degrees clockwise from screen up. For a heading of 90, azimuth is 270,
        // so N shows on the left.
        canvas.rotate(azimuth, centreX, centreY);

        // Blue must precede white so that the black letter discs hide the blue spokes and ring.
        drawBlueLines(canvas);
        drawWhiteLines(canvas);

        // draw north pointer
        canvas.drawLine(centreX,
                centreY,
                (float) (centreX + radius * 0.9 * Math
                        .sin(Math.toRadians(-azimuth))),
                (float) (centreY - radius * 0.9 * Math
                        .cos(Math.toRadians(-azimuth))),
                paintRedThick);
        // The pointer is drawn at -azimuth inside a canvas rotated by +azimuth, so its net screen
        // angle is 0 and it always points straight up the screen. The thick part runs from the
        // centre to 0.9 radius, and this thin part continues from 0.9 to 1.1 radius.
        canvas.drawLine(
                centreX + radius * 0.9f * (float) Math.sin(Math.toRadians(-azimuth)),
                centreY - radius * 0.9f * (float) Math.cos(Math.toRadians(-azimuth)),
                centreX + radius * 1.1f * (float) Math.sin(Math.toRadians(-azimuth)),
                centreY - radius * 1.1f * (float) Math.cos(Math.toRadians(-azimuth)),
                paintRedThin);

        // Both values start at the -1 sentinel. After updateMeccaLocation, a bearing between -360
        // and 360 stores a value from 0 to 360; a bearing above 360 stores a negative value, and
        // so does a negative distance, and either hides this layer.
        if (meccaAzimuth >= 0 && meccaDistance >= 0) {

            // Draw the line to Mecca
            canvas.drawLine(centreX,
                    centreY,
                    (float) (centreX + radius * 0.9 * Math.sin(Math.toRadians(-meccaAzimuth))),
                    (float) (centreY - radius * 0.9 * Math.cos(Math.toRadians(-meccaAzimuth))),
                    paintGreenThick);
            canvas.drawLine(
                    centreX + radius * 0.9f * (float) Math.sin(Math.toRadians(-meccaAzimuth)),
                    centreY - radius * 0.9f * (float) Math.cos(Math.toRadians(-meccaAzimuth)),
                    centreX + radius * 1.1f * (float) Math.sin(Math.toRadians(-meccaAzimuth)),
                    centreY - radius * 1.1f * (float) Math.cos(Math.toRadians(-meccaAzimuth)),
                    paintGreenThin);

            // Draw the Kaaba
            drawKaaba(canvas,
                    centreX + radius * 1.3f * (float) Math.sin(Math.toRadians(-meccaAzimuth)),
                    centreY - radius * 1.3f * (float) Math.cos(Math.toRadians(-meccaAzimuth)));

            // Draw the distance to Mecca
            drawKaabaDistance(canvas,
                    centreX + radius * 1.3f * (float) Math.sin(Math.toRadians(-meccaAzimuth + 20)),
                    centreY - radius * 1.3f * (float) Math.cos(Math.toRadians(-meccaAzimuth + 20)));

        }

        // Must remain the last call, because it leaves the canvas rotated and its disc is meant to
        // cover where the red and green lines meet.
        drawCentreCircle(canvas);

    }

    /**
     * Draws an upright box icon anchored at 1.3 radius along the Mecca direction. At radius 300
     * the anchor is 390 px from the centre and the icon extends radius / 6, or 50 px, further,
     * which stays inside the 450 px half-size. The -azimuth rotate around the anchor cancels the
     * dial rotation for the icon only.
     */
    private void drawKaaba(final Canvas canvas, final float x, final float y) {

        canvas.rotate(-azimuth, x, y);

        // Draw Kaaba
        canvas.drawLine(x, y, x + radius / 6, y - radius / 12, paintWhiteThick);
        // Together with the stroke above, these four strokes outline the top face as a rhombus
        // through (x, y), (x ± r/6, y - r/12) and (x, y - r/6).
        canvas.drawLine(x, y, x - radius / 6, y - radius / 12, paintWhiteThick);
        canvas.drawLine(x, y - radius / 6, x + radius / 6, y - radius / 12, paintWhiteThick);
        canvas.drawLine(x, y - radius / 6, x - radius / 6, y - radius / 12, paintWhiteThick);
        // The gold band drops r / 12 over r / 6 across, the same slope as the top edges, so it
        // runs parallel across the two front faces.
        canvas.drawLine(x, y + radius / 18, x + radius / 6, y - radius / 36, paintGoldVeryThick);
        canvas.drawLine(x, y + radius / 18, x - radius / 6, y - radius / 36, paintGoldVeryThick);
        // The bottom edges run from y + r/6 to y + r/12, again parallel to the top edges.
        canvas.drawLine(x, y + radius / 6, x + radius / 6, y + radius / 12, paintWhiteThick);
        canvas.drawLine(x, y + radius / 6, x - radius / 6, y + radius / 12, paintWhiteThick);
        // Three vertical edges: the front one from y to y + r/6, and the two sides from y - r/12
        // to y + r/12, each r / 6 tall.
        canvas.drawLine(x, y, x, y + radius / 6, paintWhiteThick);
        canvas.drawLine(x + radius / 6, y - radius / 12, x + radius / 6, y + radius / 12, paintWhiteThick);
        canvas.drawLine(x - radius / 6, y - radius / 12, x - radius / 6, y + radius / 12, paintWhiteThick);

        // Restores the dial frame, which drawKaabaDistance and the rest of onDraw rely on.
        canvas.rotate(azimuth, x, y);

    }

    /**
     * The anchor sits on the same 1.3 radius circle as the Kaaba but 20 degrees further clockwise,
     * so the label sits beside the icon rather than on it.
     */
    private void drawKaabaDistance(final Canvas canvas, final float x, final float y) {

        canvas.rotate(-azimuth, x, y);

        // Draw Mecca distance
        paintWhiteTextSmall.setTextSize(radius / 10);
        // Shrinks the shared small paint to radius / 10, which is why drawWhiteLines resets it at
        // the start of each frame. The label is the distance followed by "km", for example
        // "4321km", centred on the anchor in both directions.
        final int xPos = (int)(x - paintWhiteTextSmall.measureText(meccaDistance + "km") / 2);
        final int yPos = (int)(y
                - (paintWhiteTextSmall.descent() + paintWhiteTextSmall.ascent()) / 2);
        canvas.drawText(meccaDistance + "km", xPos, yPos, paintWhiteTextSmall);

        // Undoes the upright rotation so the canvas returns to the dial frame.
        canvas.rotate(azimuth, x, y);

    }

    /**
     * Negative input gains 360 once, then the value is inverted: -90 becomes 270 and is stored as
     * 90, while 90 is stored as 270. The stored value serves directly as the clockwise rotation in
     * onDraw.
     */
    public void updateAzimuth(float azimuth) {
        if (azimuth < 0) azimuth = 360 + azimuth;
        this.azimuth = 360 - azimuth;
        // Schedules a redraw so the dial turns to the new heading.
        invalidate();
    }

    /**
     * Uses the same normalise-then-invert step as updateAzimuth: a bearing of 120 is stored as
     * 240, which onDraw turns back into 120 via -meccaAzimuth. The distance is stored as given.
     */
    public void updateMeccaLocation(float meccaAzimuth, final int meccaDistance) {
        if (meccaAzimuth < 0) meccaAzimuth = 360 + meccaAzimuth;
        this.meccaAzimuth = 360 - meccaAzimuth;
        this.meccaDistance = meccaDistance;
        invalidate();
    }

    /**
     * Does not invalidate the view, so a new accuracy shows only on the next redraw, for example
     * the one requested by the next azimuth update.
     */
    public void updateAccuracy(final int accuracy) {
        this.accuracy = accuracy;
    }

}
