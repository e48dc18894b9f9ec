/*
 * Runs as a sticky Android service that takes GPS fixes about once a second and keeps running trip
 * statistics in the default shared preferences. Each fix updates distance, top speed, moving time
 * and total time, derives moving and overall averages, writes them all back, then sends the raw
 * fix as a local "Location Update" broadcast. Totals from earlier sessions are read once at the
 * first fix and combined with this session's times, which are measured from fix timestamps.
 * Provider on and off events are passed on as their own local broadcasts. Updates start in
 * onCreate and stop in onDestroy.
 */
package com.dornefen.speedview.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BackgroundService extends Service {
    private static final String LOG_TAG = "BackgroundService";
    private LocationManager locationManager;
    private LocationListener locationListener;
    private SharedPreferences sharedPrefs;
    private Location lastLocation;
    /**
     * firstFixTime stays zero until the first fix has been handled, so zero means no session yet;
     * the two session times hold spans not yet folded into the stored totals.
     */
    private long firstFixTime, stateChangedTime, sessionMovingTime, sessionTotalTime;
    private boolean isMoving;


    private static final int LOCATION_INTERVAL = 1000; // Return GPS fix every x milliseconds
    /**
     * A distance of zero means fixes arrive on time alone, even when standing still, which is how
     * stops are noticed.
     */
    private static final float LOCATION_DISTANCE = 0; // Return GPS fix if device has moved x meters


    @Override
    public void onCreate() {
        super.onCreate();

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener(LocationManager.GPS_PROVIDER);

        try {
            // With no looper given, callbacks come on the calling thread's looper, here the main
            // thread. On failure the error is only logged and the service keeps running without
            // fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, locationListener);
        } catch (SecurityException ex) {
            Log.e(LOG_TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.e(LOG_TAG, "gps provider does not exist " + ex.getMessage());
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "fail to remove location listeners, ignore", ex);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY has the system recreate the service after it is killed; onCreate then
        // registers again and, with firstFixTime back at zero, the stored times are reread.
        return Service.START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    private class LocationListener implements android.location.LocationListener
    {
        /**
         * Zero means not loaded yet, so a saved value of zero is looked up again on every fix
         * until it changes.
         */
        float storedDistance, storedMaxSpeed;
        long storedMovingTime, storedTotalTime;

        LocationListener(String provider) { }


        @Override
        public void onLocationChanged(Location location) {
            float movingAverage = 0;
            float overallAverage = 0;

            long movingTime, totalTime, timestamp;

            // Get off records stored in Shared Preferences
            if (storedDistance == 0)
                storedDistance = sharedPrefs.getFloat("Distance", 0);

            if (storedMaxSpeed == 0)
                storedMaxSpeed = sharedPrefs.getFloat("Max Speed", 0);

            // Times are read on the first fix only; later they hold this service's open session parts
            if (firstFixTime == 0) {
                // The saved times already include earlier session parts, so reading them only once
                // keeps this session's time from being counted twice.
                storedMovingTime = sharedPrefs.getLong("Moving Time", 0);
                storedTotalTime = sharedPrefs.getLong("Total Time", 0);
            }

            timestamp = location.getTime();

            float speed = location.getSpeed();
            if (speed > storedMaxSpeed)
                storedMaxSpeed = speed;

            // Ignore first fix
            if (firstFixTime != 0) {

                if (lastLocation != null) {
                    if (speed > 0) {
                        // Distance only grows while speed is above zero, so position drift while
                        // standing still is not added.
                        storedDistance += location.distanceTo(lastLocation);
                    }
                }

                if (speed > 0) {
                    // Speed is greater than 0
                    if (!isMoving) {
                        isMoving = true;
                        stateChangedTime = timestamp;
                    }

                    // This is the length of the current moving stretch. Moving from t=10000 with a
                    // fix at 13000 gives 3000 ms; a stop at 15000 adds 5000 to the stored time and
                    // resets it.
                    sessionMovingTime = timestamp - stateChangedTime;
                }
                else {
                    // Speed is zero
                    if (isMoving) {
                        isMoving = false;
                        storedMovingTime += timestamp - stateChangedTime;
                        sessionMovingTime = 0;
                        stateChangedTime = timestamp;
                    }
                }

                // Total time counts from the first fix whether moving or not.
                sessionTotalTime = timestamp - firstFixTime;
            }


            // Moving Average = Total distance / Moving time
            if (storedMovingTime + sessionMovingTime != 0)
                movingAverage = storedDistance / ((storedMovingTime + sessionMovingTime) / 1000.0f);

            // Overall Average = Total distance / Total time
            if (storedTotalTime + sessionTotalTime != 0) {
                overallAverage = storedDistance / ((storedTotalTime + sessionTotalTime) / 1000.0f);
            }

            movingTime = storedMovingTime + sessionMovingTime;
            totalTime = storedTotalTime + sessionTotalTime;

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putFloat("Distance", storedDistance);
            editor.putFloat("Max Speed", storedMaxSpeed);
            editor.putLong("Moving Time", movingTime);
            editor.putLong("Total Time", totalTime);
            // Stopped time is derived rather than tracked, so it stays consistent with the other
            // two.
            editor.putLong("Stopped Time", totalTime - movingTime);
            editor.putFloat("Moving Average", movingAverage);
            editor.putFloat("Overall Average", overallAverage);
            editor.apply();

            Intent intent = new Intent();
            intent.setAction("Location Update");
            intent.putExtra("Time", location.getTime());
            intent.putExtra("Accuracy", location.getAccuracy());
            intent.putExtra("Speed", location.getSpeed());
            intent.putExtra("Latitude", location.getLatitude());
            intent.putExtra("Longitude", location.getLongitude());
            intent.putExtra("Altitude", location.getAltitude());
            intent.putExtra("Bearing", location.getBearing());

            LocalBroadcastManager.getInstance(BackgroundService.this).sendBroadcast(intent);

            // This runs after the statistics, so the first fix adds only its speed and loads
            // stored values; its speed sets the starting state and its timestamp starts both
            // clocks.
            if (firstFixTime == 0) {
                // Initialize first fix variables
                firstFixTime = timestamp;
                isMoving = (speed > 0);
                stateChangedTime = firstFixTime;
            }

            // Kept for the next fix's distance step.
            lastLocation = location;
        }


        @Override
        public void onProviderEnabled(String provider) {
            Intent intent = new Intent();
            intent.setAction("Provider Enabled");
            LocalBroadcastManager.getInstance(BackgroundService.this).sendBroadcast(intent);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Intent intent = new Intent();
            intent.setAction("Provider Disabled");
            LocalBroadcastManager.getInstance(BackgroundService.this).sendBroadcast(intent);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }
    }
}
