/*
 * Walks the welcome pages that WelcomeActivity shows to a first-time user and checks where it
 * leads. Start reveals the settings pages one at a time. Units cycle MPH, KPH and Knots, with the
 * default taken from the locale. The HUD, logging and background switches are held on screen and
 * written to preferences only by Done or Skip, which also set the skip flag. Either way the
 * activity finishes into LocationActivity. A set skip flag sends a later launch straight there,
 * and Back on the welcome screen clears the flag again.
 */
package com.dornefen.speedview.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dornefen.speedview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Starts the launcher activity as Android does. */
    private WelcomeActivity launch() {
        // The manifest's launcher must be WelcomeActivity, which makes it the app's entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        // Passing the launch Intent gives the activity the MAIN/LAUNCHER Intent it gets from the
        // home screen.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tap(WelcomeActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static String text(WelcomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertOpensLocationGate(WelcomeActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(LocationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagesCycleUnitsAndDoneSavesTheChoices() {
        WelcomeActivity activity = launch();
        // The settings pages stay hidden until Start is tapped.
        assertEquals(View.GONE, activity.findViewById(R.id.setting_layout).getVisibility());
        tap(activity, R.id.start_button);
        assertTrue(activity.findViewById(R.id.speed_units_cap).isShown());
        // Robolectric's default locale is US English, so the default unit is MPH.
        assertEquals("MPH", text(activity, R.id.speed_units));
        tap(activity, R.id.speed_units);
        assertEquals("KPH", text(activity, R.id.speed_units));
        tap(activity, R.id.speed_units);
        assertEquals("Knots", text(activity, R.id.speed_units));
        tap(activity, R.id.speed_units);
        assertEquals("MPH", text(activity, R.id.speed_units));
        // A fourth tap lands on KPH, which Done later saves as "1".
        tap(activity, R.id.speed_units);

        tap(activity, R.id.next_button);
        assertFalse(activity.findViewById(R.id.speed_units_cap).isShown());
        assertTrue(activity.findViewById(R.id.hud_view_cap).isShown());
        tap(activity, R.id.hud_view);
        // The HUD choice starts on, so one tap turns it off.
        assertEquals("Off", text(activity, R.id.hud_view));
        tap(activity, R.id.next_button);
        assertTrue(activity.findViewById(R.id.track_log_cap).isShown());
        tap(activity, R.id.track_logging);
        tap(activity, R.id.next_button);
        assertTrue(activity.findViewById(R.id.run_in_bg_cap).isShown());
        // On the last page Next is hidden and Done takes its place.
        assertEquals(View.GONE, activity.findViewById(R.id.next_button).getVisibility());
        assertTrue(activity.findViewById(R.id.done_button).isShown());
        // Nothing has been saved yet, since the choices stay on screen until Done or Skip.
        assertNull(prefs.getString(app.getString(R.string.pref_speed_units), null));

        tap(activity, R.id.done_button);
        assertEquals("1", prefs.getString(app.getString(R.string.pref_speed_units), null));
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_hud_view), true));
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_track_logging), false));
        // Background mode was never tapped, so its saved value is its default of off.
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_background_mode), true));
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_skip_welcome), false));
        assertOpensLocationGate(activity);
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void outsideUsAndGbKphIsTheDefaultThatSkipSaves() {
        WelcomeActivity activity = launch();
        tap(activity, R.id.start_button);
        assertEquals("KPH", text(activity, R.id.speed_units));
        tap(activity, R.id.skip_button);
        assertEquals("1", prefs.getString(app.getString(R.string.pref_speed_units), null));
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_hud_view), false));
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_skip_welcome), false));
        assertOpensLocationGate(activity);
    }

    @Test
    public void laterLaunchesSkipWelcomeUntilBackClearsTheFlag() {
        prefs.edit().putBoolean(app.getString(R.string.pref_skip_welcome), true).commit();
        // With the flag already set, the launch passes straight through to the location gate.
        assertOpensLocationGate(launch());

        prefs.edit().putBoolean(app.getString(R.string.pref_skip_welcome), false).commit();
        WelcomeActivity activity = launch();
        assertFalse(activity.isFinishing());
        // The flag is set while the welcome screen is open so that Back can be seen clearing it.
        prefs.edit().putBoolean(app.getString(R.string.pref_skip_welcome), true).commit();
        activity.onBackPressed();
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_skip_welcome), true));
        activity = launch();
        assertFalse(activity.isFinishing());
        // With the flag cleared, the next launch shows the first page again.
        assertTrue(activity.findViewById(R.id.start_button).isShown());
    }
}
