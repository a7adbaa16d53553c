/*
 * Plain JUnit tests of the CustomMath static helpers: half-up rounding, the running angle average,
 * compass sector names and degree-minute-second text.
 */
package com.fenlaria.qibla.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CustomMathTest {

    @Test
    public void roundGoesHalfUpOnTheStoredBinaryValue() {
        // 0.125 is exact in binary, so half-up gives 0.13.
        assertEquals(0.13f, CustomMath.round(0.125f, 2), 0);
        // 2.675 is stored as 2.67499999..., so it rounds down
        assertEquals(2.67, CustomMath.round(2.675, 2), 0);
        assertThrows(IllegalArgumentException.class, () -> CustomMath.round(1.0, -1));
    }

    @Test
    public void averageAngleWrapsAroundPiAndKeepsTheNewestThirty() {
        // The averaging window is static and shared across tests, so thirty zeros first give it a
        // known state.
        for (int i = 0; i < 30; i++) {
            CustomMath.averageAngle(0);
        }
        float average = 0;
        // Angles on both sides of ±π average to π, not to 0; the zeros drop out of the window
        for (int i = 0; i < 15; i++) {
            CustomMath.averageAngle(3.1f);
            average = CustomMath.averageAngle(-3.1f);
        }
        // Compared by absolute value, since the average may come out as π or -π.
        assertEquals(Math.PI, Math.abs(average), 1e-4);
    }

    @Test
    public void azimuthToBearingCoversEverySectorAndNegativeAzimuths() {
        assertEquals("N", CustomMath.azimuthToBearing(350));
        assertEquals("N", CustomMath.azimuthToBearing(0));
        // 22.5 already falls in NE, while 350 and 0 both give N; -90 maps to W like 270.
        assertEquals("NE", CustomMath.azimuthToBearing(22.5));
        assertEquals("E", CustomMath.azimuthToBearing(90));
        assertEquals("SE", CustomMath.azimuthToBearing(135));
        assertEquals("S", CustomMath.azimuthToBearing(180));
        assertEquals("SW", CustomMath.azimuthToBearing(225));
        assertEquals("W", CustomMath.azimuthToBearing(-90));
        assertEquals("NW", CustomMath.azimuthToBearing(337.5));
    }

    @Test
    public void decimalToDMSKeepsTheSignAndCarriesSixtySeconds() {
        // 0.8688 × 60 = 52.128', giving 52', and 0.128 × 60 = 7.68''.
        assertEquals("-33°52'7.68''", CustomMath.decimalToDMS(-33.8688));
        assertEquals("-0°30'0.0''", CustomMath.decimalToDMS(-0.5));
        // 59.99996 seconds round to 60, which carries into minutes and then into degrees
        assertEquals("11°0'0.0''", CustomMath.decimalToDMS(10.99999999));
    }
}
