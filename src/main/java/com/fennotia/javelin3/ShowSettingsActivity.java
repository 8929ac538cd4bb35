/*
 * Reads three values from the default shared preferences and displays them, one per line, in a
 * single text view. Missing keys show their defaults: false for updates, "-1" for the interval and
 * the text NULL for the welcome message. The options menu inflates the activity's menu resource
 * and always reports it as shown.
 */
package com.fennotia.javelin3;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

public class ShowSettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_settings);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean performUpdates;
		String updatesInterval;
		String welcomeMessage;
		
		performUpdates = sharedPref.getBoolean("perform_updates", false);
		updatesInterval = sharedPref.getString("updates_interval", "-1");
		welcomeMessage = sharedPref.getString("welcome_message", "NULL");
        
		String outputStr = 	"\n" + performUpdates +
			   				"\n" + updatesInterval +
			   				"\n" + welcomeMessage;
		
		TextView textView = (TextView) findViewById(R.id.settings_text_view);
		textView.setText(outputStr);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_show_settings, menu);
		return true;
	}

}
