/*
 * Numeric helpers for the compass: half-up decimal rounding through BigDecimal, a running circular
 * mean over recent angles, decimal degrees to a degrees-minutes-seconds string, and azimuth to one
 * of eight compass points. Only averageAngle keeps state, so its result depends on every earlier
 * call.
 */
package com.fenlaria.qibla.utility;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public abstract class CustomMath {
    /**
     * Shared by all callers, holding at most the 30 newest angles with the oldest at index 0.
     */
    private static List<Float> angleList = new ArrayList<>();

    public static float round(float value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }
        return new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).floatValue();
    }

    public static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }
        return new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    // Circular mean of the last 30 angles (radians), so wrap-around is handled.
    public static final float averageAngle(float angle) {
        if (angleList.size() < 30) {
            angleList.add(angle);
        } else {
            // When full, the oldest entry is dropped first so the window stays at 30.
            angleList.remove(0);
            angleList.add(angle);
        }
        float sumSin = 0.0f;
        float sumCos = 0.0f;
        for (int i = 0; i < angleList.size(); i++) {
            sumSin += Math.sin(angleList.get(i));
            sumCos += Math.cos(angleList.get(i));
        }
        float avgSin = sumSin / angleList.size();
        float avgCos = sumCos / angleList.size();
        // Averaging sin and cos handles the wrap, e.g. 3.1 and -3.1 give avgSin 0 and avgCos about
        // -1, so the result is π rather than 0; results fall in -π to π.
        return (float) Math.atan2(avgSin, avgCos);
    }

    public static String decimalToDMS(double coord) {
        // Work on the magnitude, so that south and west values are not floored away from zero
        final String sign = coord < 0 ? "-" : "";
        coord = Math.abs(coord);
        double degrees = Math.floor(coord);
        double remainder = coord - degrees;
        double remainderMinutes = remainder * 60.0d;
        double minutes = Math.floor(remainderMinutes);
        double secs = round((remainderMinutes - minutes) * 60.0d, 2);
        // Rounding seconds to two places can yield 60, carrying into minutes and then degrees,
        // e.g. 10.9999999 becomes 59 minutes and 60.0 seconds, then 11°0'0.0''.
        if (secs == 60.0d) {
            minutes += 1.0d;
            secs = 0.0d;
        }
        if (minutes == 60.0d) {
            degrees += 1.0d;
            minutes = 0.0d;
        }
        return sign + ((int) degrees) + "°" + ((int) minutes) + "'" + secs + "''";
    }

    public static String azimuthToBearing(double azimuth) {
        String bearing = null;
        // A single +360 shift, so -30 becomes 330 and maps to NW.
        if (azimuth < 0.0d) {
            azimuth += 360.0d;
        }
        // N takes both ends of the circle; exactly 337.5 is NW and exactly 22.5 is NE.
        if (azimuth > 337.5d || azimuth < 22.5d) {
            bearing = "N";
        } else if (azimuth >= 22.5d && azimuth < 67.5d) {
            bearing = "NE";
        } else if (azimuth >= 67.5d && azimuth < 112.5d) {
            bearing = "E";
        } else if (azimuth >= 112.5d && azimuth < 157.5d) {
            bearing = "SE";
        } else if (azimuth >= 157.5d && azimuth < 202.5d) {
            bearing = "S";
        } else if (azimuth >= 202.5d && azimuth < 247.5d) {
            bearing = "SW";
        } else if (azimuth >= 247.5d && azimuth < 292.5d) {
            bearing = "W";
        } else if (azimuth >= 292.5d && azimuth <= 337.5d) {
            bearing = "NW";
        }
        return bearing;
    }
}
