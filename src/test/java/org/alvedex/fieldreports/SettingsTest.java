/*
 * Walks the settings flow as a user would: opens Settings from the main screen's options menu,
 * picks a ministry and a leader in the preference dialogs, and checks that a ministry change
 * retitles the main screen and refills the leader list. It then opens a new outreach form to check
 * that the stored leader name and the chosen ministry's projects reach it.
 */
package org.alvedex.fieldreports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Taps the list row of a preference, then the entry in the dialog it opens, which closes it. */
	private static void pick(PreferenceActivity settings, int row, String entry) {
		ListView rows = settings.getListView();
		shadowOf(rows).performItemClick(row);
		ListPreference preference = (ListPreference) rows.getItemAtPosition(row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// findIndexOfValue turns the stored value, a ministry id or a leader name, into the
		// position of the dialog item to click.
		shadowOf(dialog).clickOnItem(preference.findIndexOfValue(entry));
		// The platform closes it from a runnable posted to the dialog's window, which the host
		// leaves detached and never runs.
		dialog.dismiss();
		// Runs whatever the click left queued on the main looper before the caller checks the
		// result.
		Host.idle();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void userPicksMinistryThenOneOfItsLeaders() throws Exception {
		Host.ready();
		MainActivity main = Host.launch().get();

		// The options menu as the window builds it, then a tap on Settings.
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		menu.performIdentifierAction(R.id.action_settings, 0);
		// The Settings action starts SettingsActivity; its intent is taken and the activity is
		// built from it.
		Intent opened = shadowOf(main).getNextStartedActivity();
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
		ListPreference ministry = (ListPreference) settings.findPreference("pref_ministry");
		ListPreference leader = (ListPreference) settings.findPreference("pref_name");
		// The entries are the three ministries downloaded at launch, shown by description while
		// their ids are stored.
		assertArrayEquals(new String[] {"Kenya", "Peru", "Philippines"}, ministry.getEntries());

		// Row 0 is the ministry list and row 1 the leader list; ministry 27's description becomes
		// the main screen's title through the change listener.
		pick(settings, 0, "27");
		assertEquals("Peru", Host.text(main, R.id.form_title));
		assertArrayEquals(new String[] {"Lucia Quispe", "Mateo Huaman"}, leader.getEntries());
		pick(settings, 1, "Mateo Huaman");
		// Switching to ministry 12 and back shows that the leader list follows the ministry while
		// the leader picked earlier stays stored.
		pick(settings, 0, "12");
		assertArrayEquals(new String[] {"Grace Wanjiru", "Peter Otieno"}, leader.getEntries());
		pick(settings, 0, "27");
		assertEquals("27", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_ministry", ""));
		assertEquals("Mateo Huaman", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_name", ""));

		// Called directly with a null view, as the button would call it, then the started form is
		// built from the intent.
		main.createOutreachReport((View) null);
		Intent form = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity outreach = Robolectric.buildActivity(CreateOutreachReport.class, form).setup().get();
		assertEquals("Mateo Huaman", ((EditText) outreach.findViewById(R.id.outreach_leader_name)).getText().toString());
		SpinnerAdapter projects = ((Spinner) outreach.findViewById(R.id.outreach_project_id)).getAdapter();
		// Ministry 27's spinner holds two entries, with a project name at index 1.
		assertEquals(2, projects.getCount());
		assertEquals("Andes Villages", projects.getItem(1).toString());
	}
}
