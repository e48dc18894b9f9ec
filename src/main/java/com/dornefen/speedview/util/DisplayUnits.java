/*
 * Maps the three integer unit codes to display labels; any code other than KPH or MPH yields the
 * knots label.
 */
package com.dornefen.speedview.util;

/**
 * Units of measurement
 */
public final class DisplayUnits {
    public static final int MPH = 0;
    public static final int KPH = 1;
    public static final int KNOTS = 2;

    public static String getUnitsString(int units) {
        if (units == KPH) {
            return "KPH";
        }
        if (units == MPH) {
            return "MPH";
        }
        return "Knots";
    }
}
