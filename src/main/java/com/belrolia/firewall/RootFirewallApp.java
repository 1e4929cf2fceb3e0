/*
 * Static helpers that tell a free, ad-supported build from an unlocked one and place an ad only
 * when the build is free and no upgrade flag is stored.
 */
package com.belrolia.firewall;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.belrolia.firewall.model.Config;

import org.baole.ad.AdUtil;

public class RootFirewallApp {
	public static boolean isKeyInstall(Context context) {
		try {
			String keyPackage = context.getString(R.string.key_package);
			// A non-negative result means the two signatures match or neither package is signed. A
			// negative result, such as a mismatch or an unknown package, skips the lookup.
			int signature = context.getPackageManager().checkSignatures(context.getPackageName(), keyPackage);
			boolean keyPackageInstalled = false;
			if (signature >= 0) {
				PackageInfo pkg = context.getPackageManager().getPackageInfo(keyPackage, 0);
				// The key package must also report versionCode 1.
				keyPackageInstalled = pkg != null && pkg.versionCode == 1;
			}

			return keyPackageInstalled;
		} catch (Throwable t) {
		}

		// Any exception, such as the key package being absent, also ends here as false.
		return false;
	}

	public static boolean isFreeApp(Context context) {
		return context.getResources().getBoolean(R.bool.is_free);
	}

	public static boolean isAdSupport(Context context) {
		return isFreeApp(context) && !Config.getInstance(context).isUpgradeVersion();
	}

	public static void setupAd(Activity context) {
		try {
			if (isAdSupport(context)) {
				AdUtil.setup(context, R.id.ad_container);
			}
		} catch (Throwable t) {

		}
	}
}
