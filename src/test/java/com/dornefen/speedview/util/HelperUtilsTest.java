/*
 * Checks how HelperUtils formats speed, distance, elapsed time, bearing and unit labels for MPH,
 * KPH and KNOTS. Inputs are in metres per second, metres and milliseconds. This is plain JUnit
 * with no Android runtime.
 */
package com.dornefen.speedview.util;

import static com.dornefen.speedview.util.DisplayUnits.KNOTS;
import static com.dornefen.speedview.util.DisplayUnits.KPH;
import static com.dornefen.speedview.util.DisplayUnits.MPH;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelperUtilsTest {

    @Test
    public void speedsTruncateInEachUnit() {
        // 26.8 m/s is about 59.9 mph, which is cut to 59 rather than rounded; the last argument
        // adds the unit suffix.
        assertEquals("59 mph", HelperUtils.getSpeedString(26.8f, MPH, true));
        assertEquals("59", HelperUtils.getSpeedString(26.8f, MPH, false));
        assertEquals("36 kph", HelperUtils.getSpeedString(10f, KPH, true));
        assertEquals("19 knots", HelperUtils.getSpeedString(10f, KNOTS, true));
        // Unit 7 matches none of the constants and gives the knots figure, 19.
        assertEquals("19", HelperUtils.getSpeedString(10f, 7, false));
    }

    @Test
    public void distancesLoseDecimalsFromAThousand() {
        assertEquals("1.00 mi", HelperUtils.getDistanceString(1609.344f, MPH, true));
        // Below a thousand, two decimals are kept.
        assertEquals("999.99", HelperUtils.getDistanceString(1609.344f * 999.99f, MPH, false));
        // From a thousand on, decimals are dropped and thousands are grouped with a comma.
        assertEquals("1,000 mi", HelperUtils.getDistanceString(1.609344E06f, MPH, true));
        assertEquals("12.35 km", HelperUtils.getDistanceString(12345f, KPH, true));
        assertEquals("1,000", HelperUtils.getDistanceString(1000 * 1000, KPH, false));
        // 1852 m is one nautical mile, labelled "M".
        assertEquals("1.00 M", HelperUtils.getDistanceString(1852f, KNOTS, true));
        assertEquals("1,234 M", HelperUtils.getDistanceString(1852f * 1234, KNOTS, true));
    }

    @Test
    public void elapsedTimeShowsHoursOnlyWhenThereAreAny() {
        // 999 ms is under a second and counts as 00:00.
        assertEquals("00:00", HelperUtils.getElapsedTimeString(999));
        assertEquals("02:05", HelperUtils.getElapsedTimeString(125000));
        assertEquals("59:59", HelperUtils.getElapsedTimeString(3599000));
        assertEquals("01:02:05", HelperUtils.getElapsedTimeString(3725000));
        // Hours do not wrap at a day, so 26 hours shows as 26:00:00.
        assertEquals("26:00:00", HelperUtils.getElapsedTimeString(26 * 3600000L));
    }

    @Test
    public void compassPointsChangeAtSectorEdgesAndWrapToNorth() {
        // Sector edges sit at 22.5 plus multiples of 45 degrees; an edge value belongs to the next
        // point, and 337.5 and above wraps to N.
        float[] bearings = {0f, 22.4f, 22.5f, 67.5f, 112.5f, 157.5f, 202.5f, 247.5f, 292.5f, 337.4f, 337.5f, 359.9f};
        String[] points = {"N", "N", "NE", "E", "SE", "S", "SW", "W", "NW", "NW", "N", "N"};
        for (int i = 0; i < bearings.length; i++) {
            assertEquals("bearing " + bearings[i], points[i], HelperUtils.getBearingString(bearings[i]));
        }
    }

    @Test
    public void unitLabelsAreSpacedOutAndUnknownUnitsAreKnots() {
        assertEquals("M P H", HelperUtils.getUnitsString(MPH));
        assertEquals("K P H", HelperUtils.getUnitsString(KPH));
        assertEquals("K n o t s", HelperUtils.getUnitsString(KNOTS));
        // DisplayUnits gives the unspaced label, and an unknown unit falls back to knots.
        assertEquals("Knots", DisplayUnits.getUnitsString(-1));
    }
}
