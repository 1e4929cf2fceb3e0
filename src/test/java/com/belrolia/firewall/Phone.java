/*
 * Sets up the tests' phone. reset clears the static Config instance and API's cached app list by
 * reflection, deletes the deny file, flushes and deletes all iptables chains through su, empties
 * the kernel log file and installs three internet apps. su starts "su -c" exactly as API does and
 * returns the combined output, so tests can read back rules that the app wrote. log writes and
 * reads the kmsg file under STATE.
 */
package com.belrolia.firewall;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.belrolia.firewall.model.Config;
import com.belrolia.firewall.util.API;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The tests' phone: its apps, and its root shell and kernel log (the stand-ins in stubs/bin). */
public class Phone {
	public static final File STATE = new File("/tmp/rootfirewall");
	private static final File KMSG = new File(STATE, "kmsg");

	/** Three internet apps, two on one uid, and no rules; Config and API forget the last test's app. */
	public static void reset() throws Exception {
		// These names must match the private static fields in Config and API; renaming either
		// field makes reset throw NoSuchFieldException.
		for (Field field : new Field[] { Config.class.getDeclaredField("instance"),
				API.class.getDeclaredField("applications") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
		new File(STATE, "deny").delete();
		// -F flushes every chain, including OUTPUT's jump into rootfirewall, which lets -X then
		// delete the user chains that are no longer referenced.
		su("iptables -F; iptables -X");
		log("");
		install("org.example.browser", "Browser", 10050);
		install("org.example.mail", "Mail", 10051);
		// Calendar shares Mail's uid, so getApps merges the two into a single entry.
		install("org.example.calendar", "Calendar", 10051);
	}

	private static void install(String packageName, String label, int uid) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Every package requests INTERNET, so API.getApps lists it, as the tests expect.
		info.requestedPermissions = new String[] { Manifest.permission.INTERNET };
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// getApplicationLabel returns this label, which becomes the name shown in the row.
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.uid = uid;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	public static String su(String command) throws Exception {
		Process process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
		// readAllBytes waits for the process to close its output, so the full text has been
		// collected before waitFor returns.
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

	public static void log(String kmsg) throws Exception {
		// Writing "" empties the log.
		Files.writeString(KMSG.toPath(), kmsg);
	}

	public static String log() throws Exception {
		return Files.readString(KMSG.toPath());
	}
}
