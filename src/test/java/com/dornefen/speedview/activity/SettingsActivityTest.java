/*
 * Builds SettingsActivity with units preset to "2" and reads its preferences back by their string
 * keys. The units list shows the label for its stored code as its summary, and its change listener
 * updates that summary. The switches start from the values the rest of the app reads under those
 * same keys, so a changed key would show up here as a wrong checked state.
 */
package com.dornefen.speedview.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.dornefen.speedview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void unitsSummaryShowsTheLabelAndSwitchesUseTheReadKeys() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_speed_units), "2").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        ListPreference units = (ListPreference) activity.findPreference(app.getString(R.string.pref_speed_units));
        // Code "2" is shown as Knots.
        assertEquals("Knots", units.getSummary().toString());
        // The list calls its change listener with the picked value before saving it.
        assertTrue(units.getOnPreferenceChangeListener().onPreferenceChange(units, "1"));
        assertEquals("KPH", units.getSummary().toString());
        // An unknown code such as "7" leaves the previous summary in place.
        units.getOnPreferenceChangeListener().onPreferenceChange(units, "7");
        assertEquals("KPH", units.getSummary().toString());

        // The HUD switch starts on, while logging, speed warning and background mode start off.
        assertTrue(((SwitchPreference) activity.findPreference(app.getString(R.string.pref_hud_view))).isChecked());
        for (int key : new int[]{R.string.pref_track_logging, R.string.pref_speed_warning, R.string.pref_background_mode}) {
            assertFalse(((SwitchPreference) activity.findPreference(app.getString(key))).isChecked());
        }
    }
}
