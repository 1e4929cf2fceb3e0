/* Stand-in for the maker's preference helper, served nowhere: a String preference. */
package com.anttek.common.pref;

import android.content.Context;

public class MCStringPreference extends MCPreference {
	public MCStringPreference(Context context, String key) {
		super(context, key);
	}

	public String getValue(String defValue) {
		return prefs().getString(key, defValue);
	}

	public void setValue(String value) {
		prefs().edit().putString(key, value).commit();
	}
}
