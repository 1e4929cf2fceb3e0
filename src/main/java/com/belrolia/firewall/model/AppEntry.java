/*
 * One list entry for a uid: the names that share it, whether it is selected for wifi and for 3G,
 * and a display name, info text and icon that are filled in lazily and cached in public fields.
 */
package com.belrolia.firewall.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import com.belrolia.firewall.R;

public class AppEntry {
	public int uid;
	public String[] names;
	public boolean selected_wifi;
	public boolean selected_3g;
	public Drawable cached_icon;
	public ApplicationInfo appinfo;
	public boolean icon_loaded;

	public boolean firstseem;

	public String cached_name;
	public String cached_info;

	public AppEntry() {

	}

	public AppEntry(int uid, String name, boolean wifi, boolean g3) {
		this.uid = uid;
		this.names = new String[] { name };
		this.selected_wifi = wifi;
		this.selected_3g = g3;
	}

	/**
	 * Caches the first name. With an empty array the cache stays null and the check repeats on
	 * every call.
	 */
	public String getName() {
		if (cached_name == null) {
			if (names.length > 0) {
				cached_name = names[0];
			}
		}

		return cached_name;
	}

	/**
	 * Lists the second and later names after a uid prefix. For example, names {a, b, c} with uid
	 * 1000 give the uid-formatted prefix, a space, then "b, c". A uid of zero or less uses the
	 * prefix without the number. A single name yields an empty string, which is cached too.
	 */
	public String getInfo(Context context) {
		if (cached_info == null) {
			StringBuilder s = new StringBuilder();
			for (int i = 1; i < names.length; i++) {
				if (i == 1) {
					if (uid > 0) {
						s.append(context.getString(R.string.other_apps_same_uid_, uid)).append(" ");
					} else {
						s.append(context.getString(R.string.other_apps_same_uid)).append(" ");
					}
				} else {
					s.append(", ");
				}
				s.append(names[i]);
			}
			cached_info = s.toString();
		}

		return cached_info;
	}

	@Override
	public String toString() {
		return getName();
	}
}
