/*
 * Passes layout resource 0 to the platform adapter, so the base getView has no row layout to
 * inflate and each subclass must build its own rows.
 */
package com.belrolia.firewall.adapter;

import android.content.Context;

import java.util.ArrayList;

public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {
	public ArrayAdapter(Context context, ArrayList<T> items) {
		super(context, 0, items);
	}
}
