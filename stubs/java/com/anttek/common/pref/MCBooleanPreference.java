/* Stand-in for the maker's preference helper, served nowhere: a boolean preference. */
package com.anttek.common.pref;

import android.content.Context;

public class MCBooleanPreference extends MCPreference {
	public MCBooleanPreference(Context context, String key) {
		super(context, key);
	}

	public boolean getValue(boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public void setValue(boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}
}
