/*
 * Displays plain text in a scrolling view, taking the title from the "t" extra and the body from
 * the "c" extra. Settings uses it to show the blocked-packet log built by API.getLog.
 */
package com.belrolia.firewall;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

public class LogViewerActivity extends SherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("t"));
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("c"));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
