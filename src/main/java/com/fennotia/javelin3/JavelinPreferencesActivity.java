/*
 * Settings screen built from the preferences XML resource as one single pane. After creation, its
 * display_mode list is set to Global.def_view, and an options menu item opens
 * ShowSettingsActivity.
 */
package com.fennotia.javelin3;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.radaee.pdf.Global;

import java.util.List;

public class JavelinPreferencesActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setupSimplePreferencesScreen();
		// The cast requires display_mode in the XML to be a ListPreferenceWithSummary. The value
		// is written in decimal, e.g. def_view 2 becomes "2", and setValue refreshes the summary.
		ListPreferenceWithSummary modePref = (ListPreferenceWithSummary) findPreference("display_mode");
		modePref.setValue(String.format("%d", Global.def_view));
	}

	private static boolean isXLargeTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Always true, so the XML is always loaded and onIsMultiPane always returns false.
	 */
	private static boolean isSimplePreferences(Context context) {
		return true;			
	}
	
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		if (!isSimplePreferences(this)) {
			return;
		}
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		// No headers are added, so the single-pane screen is used.
		isSimplePreferences(this);
	}
	
	private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {

		@SuppressWarnings("deprecation")
		@Override
		public boolean onPreferenceChange(Preference preference, Object value){
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);

				// A list shows the label of the entry matching the new value, or no summary if the
				// value is not among its entries. An empty ringtone value leaves the summary as it
				// was, and other preferences show the raw string. Returning true accepts the
				// change.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			} else if (preference instanceof RingtonePreference) {
				if (!TextUtils.isEmpty(stringValue)) {
					Ringtone ringtone = RingtoneManager.getRingtone(
							preference.getContext(), Uri.parse(stringValue));

					if (ringtone == null) {
						preference.setSummary(null);
					} else {
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}

			} else {
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one matched in onOptionsItemSelected.
		menu.add(0, 0, 0, getResources().getString(R.string.show_settings));
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			Intent intent = new Intent(this, ShowSettingsActivity.class);
			startActivity(intent);
			return true;
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onIsMultiPane() {
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

}
