/*
 * Checks the gate LocationActivity puts in front of the main screen. If either the GPS or the
 * network provider is on, it finishes and starts MainActivity. If both are off, it shows a dialog.
 * Its positive button opens the location settings for a result and checks the providers again when
 * that result returns. Its negative button finishes without starting anything. Each test sets both
 * providers through the shadow location manager before building the activity, because the check
 * runs during setup.
 */
package com.dornefen.speedview.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {
    /**
     * JUnit makes a new instance per test, so this shadow is fetched afresh each time from the
     * application's location service.
     */
    private final ShadowLocationManager locations = shadowOf((LocationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));

    /**
     * Both providers are set on every call, so each call fully defines the provider state the next
     * check sees.
     */
    private void setProviders(boolean gps, boolean network) {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    /**
     * getNextStartedActivity removes the Intent it returns, so each started activity can be
     * asserted only once.
     */
    private static void assertOpensMain(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eitherProviderOpensMainActivity() {
        setProviders(false, true);
        assertOpensMain(Robolectric.buildActivity(LocationActivity.class).setup().get());
        // A second build checks the other provider on its own.
        setProviders(true, false);
        assertOpensMain(Robolectric.buildActivity(LocationActivity.class).setup().get());
    }

    @Test
    public void bothOffAsksAndYesOpensSettingsThenChecksAgain() {
        setProviders(false, false);
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so it must be idled before the started
        // activity shows up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // A provider is turned on before the result is delivered, so the check that follows the
        // result passes.
        setProviders(true, false);
        // A canceled result still leads to MainActivity, so the recheck does not depend on the
        // result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertOpensMain(activity);
    }

    @Test
    public void bothOffAndNoCloses() {
        setProviders(false, false);
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Null here means the No path started no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
