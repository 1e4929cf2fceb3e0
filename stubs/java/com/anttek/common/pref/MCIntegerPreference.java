/* Stand-in for the maker's preference helper, served nowhere: an int preference. */
package com.anttek.common.pref;

import android.content.Context;

public class MCIntegerPreference extends MCPreference {
	public MCIntegerPreference(Context context, String key) {
		super(context, key);
	}

	public int getValue(int defValue) {
		return prefs().getInt(key, defValue);
	}

	public void setValue(int value) {
		prefs().edit().putInt(key, value).commit();
	}
}
