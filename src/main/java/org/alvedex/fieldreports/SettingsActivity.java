package org.alvedex.fieldreports;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Lets the user choose the ministry (pref_ministry, its id as a string) among the downloaded
 * ones, and the leader name (pref_name) among that ministry's users.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		final DatabaseHelper db = new DatabaseHelper(getApplicationContext());

		ArrayList<String> entries = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		for (Ministries ministry : db.getMinistries()) {
			entries.add(ministry.getDescription());
			values.add("" + ministry.getMinistryId());
		}
		ListPreference ministryPreference = (ListPreference) findPreference("pref_ministry");
		ministryPreference.setEntries(entries.toArray(new String[entries.size()]));
		ministryPreference.setEntryValues(values.toArray(new String[values.size()]));

		String ministryId = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_ministry", "0");
		setUsers(db, ministryId);

		// A new ministry offers its own users and shows its name as the main screen's title.
		ministryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setUsers(db, (String) newValue);
				MainActivity.formTitle.setText(db.getMinistryDescription(Integer.parseInt((String) newValue)));
				return true;
			}
		});
	}

	/**
	 * Fills the leader name list with the full names of the ministry's users, as both the entries
	 * and the stored values.
	 */
	@SuppressWarnings("deprecation")
	private void setUsers(DatabaseHelper db, String ministryId) {
		Users[] users = db.getUsers(ministryId);
		String[] names = new String[users.length];
		for (int x = 0; x < users.length; x++) {
			names[x] = users[x].getFullName();
		}
		ListPreference namePreference = (ListPreference) findPreference("pref_name");
		namePreference.setEntries(names);
		namePreference.setEntryValues(names);
	}
}
