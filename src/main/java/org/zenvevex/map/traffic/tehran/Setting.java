/*
 * Preference screen that loads the settings XML resource through the activity-level API, storing
 * values in the shared-preferences file named by MainActivity.PREF_NAME.
 */
package org.zenvevex.map.traffic.tehran;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import org.zenvevex.neshan.traffic.tehran.R;

public class Setting extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static int prefs = R.xml.setting;
	private static final String TAG = "xx";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AddResourceApiLessThan11();
	}

	/**
	 * Uses the deprecated activity-level API instead of a PreferenceFragment. The preferences are
	 * kept where MainActivity reads them.
	 */
	@SuppressWarnings("deprecation")
	protected void AddResourceApiLessThan11() {
		// The file name must be set before addPreferencesFromResource, or the preferences would
		// bind to the default shared-preferences file.
		getPreferenceManager().setSharedPreferencesName(MainActivity.PREF_NAME);
		addPreferencesFromResource(prefs);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String key) {
		Log.d(TAG, key);
	}
}
