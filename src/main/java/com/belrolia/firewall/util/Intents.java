/*
 * Both helpers start an ACTION_VIEW activity from the given context. openUrl reads the address
 * from a string resource, and the other opens a fixed market: search URI.
 */
package com.belrolia.firewall.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Intents {
	public static void openUrl(Context context, int urlId) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(urlId))));
	}

	public static void openAntTekStore(Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:AntTek")));
	}
}
