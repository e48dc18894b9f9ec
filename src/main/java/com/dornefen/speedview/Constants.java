/*
 * Holds the app's shared constants: a sentinel for an unknown speed, drawer positions, intent
 * action and extra names, and preference keys for the stored trip statistics.
 */
package com.dornefen.speedview;

public class Constants
{
     /**
      * Negative, so it cannot be confused with a real speed, which is zero or more.
      */
     public static final float SPEED_NA = -1;

     /**
      * These values equal drawer list positions, because MainActivity's header row takes position
      * 0 and the three items follow at 1 to 3.
      */
     public class Menu
     {
         public static final int ADVANCED = 1;
         public static final int HUD = 2;
         public static final int SHORTCUTS = 3;
     }

    public class Action
    {
        public static final String LOCATION_UPDATE = "Location Update";
        public static final String PROVIDER_ENABLED = "Provider Enabled";
        public static final String PROVIDER_DISABLED = "Provider Disabled";
    }

    public class Extra
    {
        public static final String LATITUDE = "Latitude";
        public static final String LONGITUDE = "Longitude";
        public static final String SPEED = "Speed";
        public static final String BEARING = "Bearing";
        public static final String ACCURACY = "Accuracy";
        public static final String ALTITUDE = "Altitude";
        public static final String TIME = "Time";
    }

    // Keys for values stored in SharedPreferences
    public class Stored
    {
        /**
         * MainActivity.restartService writes zero to each of these seven keys when the user clears
         * all data.
         */
        public static final String DISTANCE = "Distance";
        public static final String MAX_SPEED = "Max Speed";
        public static final String STOPPED_TIME = "Stopped Time";
        public static final String MOVING_TIME = "Moving Time";
        public static final String TOTAL_TIME = "Total Time";
        public static final String MOVING_AVG = "Moving Average";
        public static final String OVERALL_AVG = "Overall Average";
    }
}
