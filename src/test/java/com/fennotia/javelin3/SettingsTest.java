/*
 * Sets the reader's default view mode to 3, opens JavelinPreferencesActivity and checks that the
 * display-mode list shows that mode and names it. The test then follows the options menu to
 * ShowSettingsActivity and checks the text it shows. Global.def_view is static, so it is reset in
 * finally for the tests that run after this one.
 */
package com.fennotia.javelin3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.MenuItem;
import android.widget.TextView;

import com.radaee.pdf.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The preferences screen with the display-mode list, and its menu to ShowSettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	@SuppressWarnings("deprecation")
	public void preferencesShowDisplayModeAndOpenShowSettings() {
		Global.def_view = 3;
		try {
			JavelinPreferencesActivity prefs = Robolectric.buildActivity(JavelinPreferencesActivity.class).setup().get();

			// the list holds the reader's current mode, and its summary names it
			ListPreferenceWithSummary mode = (ListPreferenceWithSummary) prefs.findPreference("display_mode");
			// The list holds the mode number as a string, and its summary is the label of the
			// entry with that value.
			assertEquals("3", mode.getValue());
			assertEquals("Single page", mode.getSummary().toString());
			((CheckBoxPreference) prefs.findPreference("perform_updates")).setChecked(true);

			RoboMenu menu = new RoboMenu(prefs);
			prefs.onCreateOptionsMenu(menu);
			MenuItem item = menu.getItem(0);
			assertEquals("Show settings", item.getTitle().toString());
			prefs.onOptionsItemSelected(item);

			Intent started = shadowOf(prefs).getNextStartedActivity();
			assertEquals(ShowSettingsActivity.class.getName(), started.getComponent().getClassName());
			ShowSettingsActivity show = Robolectric.buildActivity(ShowSettingsActivity.class, started).setup().get();
			TextView text = show.findViewById(R.id.settings_text_view);
			// The checked perform_updates box shows up as the true line in the settings text.
			assertEquals("\ntrue\n-1\n", text.getText().toString());
		}
		finally {
			Global.def_view = 0;
		}
	}
}
