/*
 * Shows the settings screen fullscreen from an XML preference resource and keeps the speed units
 * preference's summary showing the label of its chosen entry. bindPreferenceSummaryToValue
 * registers the activity as that preference's change listener, then calls onPreferenceChange once
 * with the stored value, so the summary is correct when the screen opens. After that, each change
 * passes through onPreferenceChange, which updates the summary and accepts the new value.
 */
package com.dornefen.speedview.activity;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.dornefen.speedview.R;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		addPreferencesFromResource(R.xml.settings);

        bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_speed_units)));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value)
	{
		String stringValue = value.toString();

        if(preference instanceof ListPreference)
        {
            ListPreference listPreference = (ListPreference)preference;
            // Returns -1 when the value matches no entry, for example the empty default used when
            // nothing is stored, and the summary is then left as it was.
            int index = listPreference.findIndexOfValue(stringValue);
            if(index >= 0)
            {
                CharSequence[] labels = listPreference.getEntries();
                // Entries and entry values are parallel arrays, so the index of a value gives its
                // label.
                preference.setSummary(labels[index]);
            }
        }

        else preference.setSummary(stringValue);
		
		// Returning true lets the preference save the new value.
		return true;
	}

    private void bindPreferenceSummaryToValue(Preference preference)
    {
        preference.setOnPreferenceChangeListener(this);
        // Reads the value as a string with an empty default, because the list preference stores
        // its choice as a string.
        onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }
}
