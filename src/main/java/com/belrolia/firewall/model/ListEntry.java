/*
 * Row view holder that caches a list row's child views and the AppEntry it currently shows.
 */
package com.belrolia.firewall.model;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class ListEntry {
	public CheckBox box_wifi;
	public CheckBox box_3g;
	public TextView name;
	public TextView info;
	public ImageView icon;
	public AppEntry app;
}
