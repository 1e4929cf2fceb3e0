/*
 * Binds AppEntry objects to rows of the app list using a view holder. A new row is inflated once,
 * its child views are cached in a ListEntry stored as the row's tag, and both checkboxes get the
 * listener passed to the constructor. Each bind then tags both checkboxes with the current
 * AppEntry, so the shared listener can tell which app a toggle belongs to.
 */
package com.belrolia.firewall.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrolia.firewall.R;
import com.belrolia.firewall.model.AppEntry;
import com.belrolia.firewall.model.ListEntry;
import com.belrolia.firewall.util.IconLoaderTask;

import java.util.ArrayList;

public class AppAdapter extends ArrayAdapter<AppEntry> {
	private LayoutInflater inflater;
	private CompoundButton.OnCheckedChangeListener listener;

	public AppAdapter(Context context, ArrayList<AppEntry> apps, CompoundButton.OnCheckedChangeListener listener) {
		super(context, apps);
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListEntry entry;
		if (convertView == null) {
			// Inflated with a null parent, so the list's layout parameters are not applied to the
			// row at inflation.
			convertView = inflater.inflate(R.layout.app_item, null);

			entry = new ListEntry();
			entry.box_wifi = (CheckBox) convertView.findViewById(R.id.itemcheck_wifi);
			entry.box_3g = (CheckBox) convertView.findViewById(R.id.itemcheck_3g);
			entry.name = (TextView) convertView.findViewById(R.id.text_name);
			entry.info = (TextView) convertView.findViewById(R.id.text_info);
			entry.icon = (ImageView) convertView.findViewById(R.id.itemicon);
			// Listeners are attached once per new row and stay with it when the row is recycled
			// for other apps.
			entry.box_wifi.setOnCheckedChangeListener(listener);
			entry.box_3g.setOnCheckedChangeListener(listener);
			convertView.setTag(entry);
		} else {
			entry = (ListEntry) convertView.getTag();
		}

		AppEntry app = getItem(position);
		entry.app = app;

		entry.name.setText(app.getName());
		String info = app.getInfo(getContext());
		// An empty info line is hidden, so an entry with a single name takes one text row.
		if (TextUtils.isEmpty(info)) {
			entry.info.setVisibility(View.GONE);
		} else {
			entry.info.setVisibility(View.VISIBLE);
			entry.info.setText(info);
		}

		// The cached icon, possibly still null, is shown at once. While it is not loaded and
		// ApplicationInfo is present, each bind starts a loader task given the row view.
		entry.icon.setImageDrawable(app.cached_icon);
		if (!app.icon_loaded && app.appinfo != null) {
			new IconLoaderTask().execute(app, getContext().getPackageManager(), convertView);
		}

		// Each box is tagged before setChecked, so a callback fired by rebinding a recycled row
		// sees the new app, not the previous one.
		entry.box_wifi.setTag(app);
		entry.box_wifi.setChecked(app.selected_wifi);

		entry.box_3g.setTag(app);
		entry.box_3g.setChecked(app.selected_3g);
		return convertView;
	}

}
