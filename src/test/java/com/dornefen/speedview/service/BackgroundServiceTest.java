/*
 * Creates the background service under Robolectric and feeds it simulated GPS fixes through the
 * shadow location manager. It then checks the trip totals the service writes to default shared
 * preferences and the intents it broadcasts through LocalBroadcastManager. A receiver registered
 * before each test collects every location-update and provider-change broadcast in arrival order,
 * so the tests can check them by position. Fix times are given in whole seconds, so the expected
 * totals can be worked out as plain differences in milliseconds.
 */
package com.dornefen.speedview.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    /**
     * Broadcasts in delivery order; tests read them by index.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listenLocally() {
        // These action strings must match the ones the service sends, or nothing is collected.
        IntentFilter filter = new IntentFilter("Location Update");
        filter.addAction("Provider Enabled");
        filter.addAction("Provider Disabled");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Seconds feed both the wall time in milliseconds and the elapsed time in nanoseconds, e.g.
     * 110 gives 110000 ms. Longitude is fixed, so only latitude moves a fix.
     */
    private static Location fix(long seconds, double latitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(seconds * 1000);
        // The location manager holds back fixes that come sooner than the asked-for second.
        location.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        location.setLatitude(latitude);
        location.setLongitude(8.5);
        location.setSpeed(speed);
        return location;
    }

    private void feed(Location location) {
        gps.simulateLocation(location);
        // Runs the location callbacks posted to the main looper before the test reads preferences
        // or broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fixesUpdateTotalsAndAreBroadcastLocallyWithProviderChanges() {
        Robolectric.buildService(BackgroundService.class).create();
        Location first = fix(100, 47.0, 2f);
        Location second = fix(110, 47.001, 12.5f);
        second.setBearing(45f);
        second.setAccuracy(4f);
        second.setAltitude(400);
        feed(first);
        feed(second);

        assertEquals(second.distanceTo(first), prefs.getFloat("Distance", 0), 0.01f);
        assertEquals(12.5f, prefs.getFloat("Max Speed", 0), 0f);
        // The fixes at 100 s and 110 s are 10 s apart, giving 10000 ms; both have speed above
        // zero, so moving time matches.
        assertEquals(10000, prefs.getLong("Total Time", 0));
        assertEquals(10000, prefs.getLong("Moving Time", 0));
        assertEquals(second.distanceTo(first) / 10f, prefs.getFloat("Overall Average", 0), 0.01f);

        // One update per fix, with no provider broadcast yet; index 1 is the second fix.
        assertEquals(2, received.size());
        Intent update = received.get(1);
        assertEquals("Location Update", update.getAction());
        assertEquals(12.5f, update.getFloatExtra("Speed", 0), 0f);
        assertEquals(45f, update.getFloatExtra("Bearing", 0), 0f);
        assertEquals(4f, update.getFloatExtra("Accuracy", 0), 0f);
        assertEquals(47.001, update.getDoubleExtra("Latitude", 0), 1e-9);
        assertEquals(8.5, update.getDoubleExtra("Longitude", 0), 1e-9);
        assertEquals(400, update.getDoubleExtra("Altitude", 0), 1e-9);
        assertEquals(110000, update.getLongExtra("Time", 0));

        // A fresh trip reads no record back from what this service wrote itself.
        feed(fix(120, 47.002, 12.5f));
        assertEquals(20000, prefs.getLong("Moving Time", 0));
        assertEquals(20000, prefs.getLong("Total Time", 0));

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 2 is the third fix's update, so the disable and enable broadcasts land at 3 and 4.
        assertEquals("Provider Disabled", received.get(3).getAction());
        assertEquals("Provider Enabled", received.get(4).getAction());
    }

    @Test
    public void totalsAddToStoredOnesAcrossAStopAndOnlyMovingFixesAddDistance() {
        // Seeded totals from an earlier trip, which the new fixes must add to.
        prefs.edit().putFloat("Distance", 100f).putFloat("Max Speed", 8f)
                .putLong("Moving Time", 60000).putLong("Total Time", 100000).commit();
        Robolectric.buildService(BackgroundService.class).create();

        Location start = fix(100, 47.0, 5f);
        feed(start); // the baseline: no distance or time yet
        assertEquals(100f, prefs.getFloat("Distance", 0), 0f);
        assertEquals(100000, prefs.getLong("Total Time", 0));

        Location moved = fix(102, 47.0002, 5f);
        feed(moved);
        feed(fix(105, 47.0004, 0f)); // stopped: no distance, moving time closes at 105 s
        Location stopped = fix(110, 47.0004, 0f);
        feed(stopped);
        Location again = fix(112, 47.0005, 10f);
        feed(again); // moving again from 112 s
        Location last = fix(114, 47.0006, 7f);
        feed(last);

        // Only segments that end on a moving fix count: 105 s and 110 s have speed 0, so the
        // segments from 102 to 105 and from 105 to 110 add nothing.
        float distance = 100f + moved.distanceTo(start) + again.distanceTo(stopped) + last.distanceTo(again);
        assertEquals(distance, prefs.getFloat("Distance", 0), 0.01f);
        assertEquals(10f, prefs.getFloat("Max Speed", 0), 0f);
        // Moving time runs from 100 to 105 s and from 112 to 114 s, 5000 plus 2000 ms on top of
        // the seeded 60000.
        assertEquals(60000 + 5000 + 2000, prefs.getLong("Moving Time", 0));
        assertEquals(100000 + 14000, prefs.getLong("Total Time", 0));
        // Stopped time is total minus moving: 114000 minus 67000 gives 47000 ms.
        assertEquals(114000 - 67000, prefs.getLong("Stopped Time", 0));
        // Moving average divides the distance by 67 s of moving time; overall uses all 114 s.
        assertEquals(distance / 67f, prefs.getFloat("Moving Average", 0), 0.001f);
        assertEquals(distance / 114f, prefs.getFloat("Overall Average", 0), 0.001f);
    }
}
