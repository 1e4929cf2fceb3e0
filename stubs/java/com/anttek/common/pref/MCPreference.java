/*
 * Stand-in for the maker's preference helpers, which no registry serves: one key of the default
 * shared preferences, read afresh on each call.
 */
package com.anttek.common.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MCPreference {
	private Context context;
	protected String key;

	public MCPreference(Context context, String key) {
		this.context = context;
		this.key = key;
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
