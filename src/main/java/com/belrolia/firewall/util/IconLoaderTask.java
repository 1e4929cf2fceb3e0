/*
 * Loads one app's icon off the UI thread and caches it on the AppEntry. Back on the UI thread, it
 * shows the icon only if the row's ListEntry tag still refers to that same app, because a row
 * recycled for another app in the meantime must not receive it. The params must be, in order, the
 * AppEntry, the PackageManager and the row View.
 */
package com.belrolia.firewall.util;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;

import com.belrolia.firewall.model.AppEntry;
import com.belrolia.firewall.model.ListEntry;

/** Params: the AppEntry, the PackageManager and the row, which shows the icon if it still holds the app. */
public class IconLoaderTask extends AsyncTask<Object, Void, Void> {
	private AppEntry app;
	private View row;

	@Override
	protected Void doInBackground(Object... params) {
		app = (AppEntry) params[0];
		row = (View) params[2];
		app.cached_icon = app.appinfo.loadIcon((PackageManager) params[1]);
		app.icon_loaded = true;
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		ListEntry entry = (ListEntry) row.getTag();
		// This is a reference comparison. If the row now holds another entry, the icon stays
		// cached on the app and is not shown.
		if (entry.app == app) {
			entry.icon.setImageDrawable(app.cached_icon);
		}
	}
}
