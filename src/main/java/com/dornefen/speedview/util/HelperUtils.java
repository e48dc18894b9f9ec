package com.dornefen.speedview.util;

import static com.dornefen.speedview.util.DisplayUnits.KPH;
import static com.dornefen.speedview.util.DisplayUnits.MPH;

import java.text.DecimalFormat;

/**
 * Utility functions for converting various view strings
 */
public class HelperUtils {
    /**
     * Convert m/s to either Mph, Kph or Knots
     *
     * @param speed     Speed in m/s
     * @param units     One of {@link com.dornefen.speedview.util.DisplayUnits#MPH},
     *                  {@link com.dornefen.speedview.util.DisplayUnits#KPH} or
     *                  {@link com.dornefen.speedview.util.DisplayUnits#KNOTS}
     * @param showUnits Used to show units after the conversion value
     * @return String representation eg: 60 mph
     */
    public static String getSpeedString(float speed, int units, boolean showUnits) {
        if (units == MPH) { // speed is in m/s, convert to mph
            // Truncates rather than rounds: 26.8 m/s gives 59.95, shown as 59.
            return ((int) (speed * 2.2369f))
                    + (showUnits ? " mph" : "");
        } else if (units == KPH) { // convert to km/h
            return ((int) (speed * 3.6f))
                    + (showUnits ? " kph" : "");
        } else { // convert to knots
            return ((int) (speed * 1.9438f))
                    + (showUnits ? " knots" : "");
        }
    }

    /**
     * @return Label of {@link com.dornefen.speedview.util.DisplayUnits#MPH},
     *         {@link com.dornefen.speedview.util.DisplayUnits#KPH} or
     *         {@link com.dornefen.speedview.util.DisplayUnits#KNOTS} with its letters spaced out, eg: M P H
     */
    public static String getUnitsString(int units) {
        // Replacing the empty string puts a space before every character and at the end; trim
        // drops the outer ones, so "KPH" becomes "K P H".
        return DisplayUnits.getUnitsString(units).replace("", " ").trim();
    }

    /**
     * @param bearingAngle Bearing in degrees
     * @return String representation: N, NE, E, SE, S, SW, W, NW, N
     */
    public static String getBearingString(float bearingAngle) {
        String[] directions = new String[]{"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
        // Adding half of a 45-degree sector rounds to the nearest direction: 350 gives (350 +
        // 22.5) / 45 = 8.27, index 8, which is N again, so bearings near 360 land back on north.
        int index = (int) ((bearingAngle + 22.5) / 45d);
        return directions[index];
    }

    /**
     * Converts distance in meters to miles, kilometers or nautical miles
     *
     * @param distance  Distance is in meters
     * @param units     One of {@link com.dornefen.speedview.util.DisplayUnits#MPH},
     *                  {@link com.dornefen.speedview.util.DisplayUnits#KPH} or
     *                  {@link com.dornefen.speedview.util.DisplayUnits#KNOTS}
     * @param showUnits Used to show units after the conversion value
     * @return String representation eg: 3.32 mi
     */
    public static String getDistanceString(float distance, int units, boolean showUnits) {
        if (units == MPH) { // two decimals for small distances
            // 1.609344E06 m is 1000 miles; below that two decimals are shown, at or above it whole
            // numbers with grouping. The km and nautical branches use the same 1000-unit
            // threshold.
            if (distance < 1.609344E06f) {
                return new DecimalFormat("0.00").format(distance / 1609.344)
                        + (showUnits ? " mi" : "");
            } else { // no decimals for larger distances
                return new DecimalFormat("#,###").format(distance / 1609.344)
                        + (showUnits ? " mi" : "");
            }
        } else if (units == KPH) { // two decimals for small distances
            if (distance < 1000 * 1000) {
                return new DecimalFormat("0.00").format(distance / 1000)
                        + (showUnits ? " km" : "");
            } else { // no decimals for larger distances
                return new DecimalFormat("#,###").format(distance / 1000)
                        + (showUnits ? " km" : "");
            }
        } else { // nautical miles
            if (distance < 1852 * 1000) {
                return new DecimalFormat("0.00").format(distance / 1852)
                        + (showUnits ? " M" : "");
            } else { // no decimals for larger distances
                return new DecimalFormat("#,###").format(distance / 1852)
                        + (showUnits ? " M" : "");
            }
        }
    }

    /**
     * Convert time in ms to Hour:min:Secs string
     *
     * @return Elapsed time as string
     */
    public static String getElapsedTimeString(long millis) {
        // Every field is zero-padded to two digits.
        String format = "%02d";
        long totalSecs = millis / 1000;
        long hours = totalSecs / 3600;
        // Hours are left out when zero: 3,725,000 ms gives "01:02:05", 125,000 ms gives "02:05".
        String hoursStr = (hours != 0) ? String.format(format, hours) + ":" : "";
        long minutes = (totalSecs % 3600) / 60;
        String minutesStr = String.format(format, minutes) + ":";
        long seconds = totalSecs % 60;
        String secondsStr = String.format(format, seconds);
        return hoursStr + minutesStr + secondsStr;
    }

    /**
     * Same factors and truncation as getSpeedString. Any units value other than MPH or KPH uses
     * the knots factor.
     */
    public static int getDisplaySpeed(float speed, int units) {
        return (int) (speed * (units == MPH ? 2.2369f : units == KPH ? 3.6f : 1.9438f));
    }
}
