/*
 * Shows the selected entry's label as the summary: any summary passed in is ignored and replaced
 * by getEntry(), and each setValue refreshes it.
 */
package com.fennotia.javelin3;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ListPreferenceWithSummary extends ListPreference {

	public ListPreferenceWithSummary(Context context) {
		super(context);
	}

	public ListPreferenceWithSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(getEntry());
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		setSummary(value);
	}
}
