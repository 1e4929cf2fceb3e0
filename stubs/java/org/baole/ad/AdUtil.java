/*
 * Stand-in for the ad service, which is not rebuilt here: a plain banner with the word "Ad" in
 * the given container.
 */
package org.baole.ad;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdUtil {
	public static void setup(Activity activity, int containerId) {
		TextView banner = new TextView(activity);
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setPadding(0, 24, 0, 24);
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.YELLOW);
		((ViewGroup) activity.findViewById(containerId)).addView(banner);
	}
}
