package com.lorvavo.im.wfreader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.pribelia.forum.forummiatanetvb.R;

/**
 * Settings screen of R.xml.pref, opened from the options menu.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
	}
}
