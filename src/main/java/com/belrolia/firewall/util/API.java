/*
 * Builds iptables shell scripts and runs each one through a single "su -c" process, treating exit
 * status 0 as success. The selection travels in a loop. getApps builds a static cached list of
 * AppEntry objects whose ticks come from Config's "|"-separated uid strings. The screens change
 * those entries. saveRules writes the ticked uids back to Config, and applySavedIptablesRules
 * reads those strings to emit the rules. Because the list is cached for the life of the process,
 * apps installed later are not seen. getLog parses dmesg for lines carrying the prefix that the
 * LOG rule writes when logging is enabled.
 */
package com.belrolia.firewall.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.belrolia.firewall.R;
import com.belrolia.firewall.model.AppEntry;
import com.belrolia.firewall.model.Config;
import com.belrolia.firewall.model.LogEntry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rules engine: each job runs one shell script through su.
 */
public class API {
	private static final String CHAIN = "rootfirewall";
	private static final String CHAIN_WIFI = "rootfirewall-wifi";
	private static final String CHAIN_3G = "rootfirewall-3g";
	private static final String CHAIN_REJECT = "rootfirewall-reject";
	/**
	 * The same prefix is written by the LOG rule and searched for by getLog, so a change here
	 * affects both.
	 */
	private static final String LOG_PREFIX = "[RootFirewall] ";
	/** Each outgoing interface, then the chain that it jumps to. */
	private static final String[] INTERFACES = { "wlan+", CHAIN_WIFI, "eth+", CHAIN_WIFI, "tiwlan+", CHAIN_WIFI,
			"rmnet+", CHAIN_3G, "pdp+", CHAIN_3G, "ppp+", CHAIN_3G };

	/** The main screen's apps; saveRules saves what is ticked here. */
	private static ArrayList<AppEntry> applications;

	public static boolean isEnabled(Context context) {
		return Config.getInstance(context).isEnabled();
	}

	public static void setEnabled(Context context, boolean enabled) {
		Config.getInstance(context).setEnabled(enabled);
	}

	/** The installed apps with the INTERNET permission, one entry per uid. */
	public static ArrayList<AppEntry> getApps(Context context) {
		// After the first build the same list is returned, so the ticks changed on screen live in
		// these shared entries until saveRules stores them. Phone.reset clears this field between
		// tests.
		if (applications != null) {
			return applications;
		}
		Config config = Config.getInstance(context);
		// For example, "10050|10051" splits into ["10050", "10051"]. An empty saved string gives
		// [""], which matches no uid.
		List<String> wifi = Arrays.asList(config.getSavedUidWifi().split("\\|"));
		List<String> g3 = Arrays.asList(config.getSavedUid3G().split("\\|"));
		PackageManager pm = context.getPackageManager();
		SparseArray<AppEntry> byUid = new SparseArray<AppEntry>();
		applications = new ArrayList<AppEntry>();
		for (ApplicationInfo info : pm.getInstalledApplications(0)) {
			// Apps that have not been granted INTERNET are never listed, so their uids are never
			// ticked or saved.
			if (pm.checkPermission(Manifest.permission.INTERNET, info.packageName) != PackageManager.PERMISSION_GRANTED) {
				continue;
			}
			String name = pm.getApplicationLabel(info).toString();
			// Apps that share a uid become one entry. For example, Mail and Calendar on uid 10051
			// give one entry whose names grow from ["Mail"] to ["Mail", "Calendar"]. The first app
			// seen supplies the appinfo and the saved ticks.
			AppEntry app = byUid.get(info.uid);
			if (app == null) {
				// The uid is turned into a string so that it can be compared with the split
				// tokens.
				app = new AppEntry(info.uid, name, wifi.contains("" + info.uid), g3.contains("" + info.uid));
				app.appinfo = info;
				byUid.put(info.uid, app);
				applications.add(app);
			} else {
				app.names = Arrays.copyOf(app.names, app.names.length + 1);
				app.names[app.names.length - 1] = name;
			}
		}
		return applications;
	}

	/**
	 * The ticked uids are joined with "|". For example, ticking wifi for 10050 and 10051 stores
	 * "10050|10051", and ticking nothing stores "". If the list has not been built yet, getApps
	 * builds it from Config, so the saved strings are written back unchanged.
	 */
	public static void saveRules(Context context) {
		List<Integer> wifi = new ArrayList<Integer>();
		List<Integer> g3 = new ArrayList<Integer>();
		for (AppEntry app : getApps(context)) {
			if (app.selected_wifi) {
				wifi.add(app.uid);
			}
			if (app.selected_3g) {
				g3.add(app.uid);
			}
		}
		Config config = Config.getInstance(context);
		config.setSavedUidWifi(TextUtils.join("|", wifi));
		config.setSavedUid3G(TextUtils.join("|", g3));
	}

	/**
	 * Runs "exit 0" through su, so this succeeds only if su starts and grants the shell. On
	 * failure the no_root message is shown followed by su's output.
	 */
	public static boolean hasRootAccess(Context context, boolean showErrors) {
		return run(context, "exit 0", showErrors ? context.getString(R.string.no_root) + "\n" : null);
	}

	public static boolean applyIptablesRules(Context context, boolean showErrors) {
		// Saving first is what makes the apply below read the current on-screen selection rather
		// than the last stored one.
		saveRules(context);
		return applySavedIptablesRules(context, showErrors);
	}

	/**
	 * Rebuilds every chain from Config's saved strings. In blacklist mode with wifi "10050" and
	 * logging off, the script resets the chains, adds six interface jumps, and adds "-A
	 * rootfirewall-wifi -m owner --uid-owner 10050 -j REJECT". In whitelist mode the same uid gets
	 * RETURN instead, and each chain ends with a catch-all REJECT. As a result, a chain with no
	 * ticked uid blocks every app on that interface.
	 */
	public static boolean applySavedIptablesRules(Context context, boolean showErrors) {
		Config config = Config.getInstance(context);
		StringBuilder script = new StringBuilder(chainsScript());
		// INTERFACES holds pairs of interface and chain, hence the step of 2. For example,
		// "rmnet+" is sent to rootfirewall-3g.
		for (int i = 0; i < INTERFACES.length; i += 2) {
			rule(script, "-A " + CHAIN + " -o " + INTERFACES[i] + " -j " + INTERFACES[i + 1]);
		}
		String reject = "REJECT";
		// When logging is enabled, every reject goes through the reject chain. That chain first
		// writes a kernel log line carrying the prefix and the packet's uid, then rejects, which
		// gives getLog something to count.
		if (config.isLogEnabled()) {
			reject = CHAIN_REJECT;
			rule(script, "-A " + CHAIN_REJECT + " -j LOG --log-prefix \"" + LOG_PREFIX + "\" --log-uid");
			rule(script, "-A " + CHAIN_REJECT + " -j REJECT");
		}
		// The whitelist lets the ticked uids return and rejects the rest; the blacklist rejects them.
		boolean whitelist = config.getBlockMode() == Config.MODE_WHITELIST;
		for (String chain : new String[] { CHAIN_WIFI, CHAIN_3G }) {
			String uids = CHAIN_WIFI.equals(chain) ? config.getSavedUidWifi() : config.getSavedUid3G();
			for (String uid : uids.split("\\|")) {
				// This skips the empty token that splitting an empty saved string produces.
				if (uid.length() > 0) {
					rule(script, "-A " + chain + " -m owner --uid-owner " + uid + " -j " + (whitelist ? "RETURN" : reject));
				}
			}
			// iptables evaluates rules in order, so this catch-all must come after the uid RETURN
			// rules. If it came first, it would block the whitelisted apps as well.
			if (whitelist) {
				rule(script, "-A " + chain + " -j " + reject);
			}
		}
		// The empty message makes run show su's output alone when the script fails.
		return run(context, script.toString(), showErrors ? "" : null);
	}

	/** Flushes the app's chains, so nothing is blocked. */
	public static boolean purgeIptables(Context context, boolean showErrors) {
		// The OUTPUT jump stays in place but leads to empty chains, so packets pass through. After
		// this runs, "iptables -S rootfirewall-wifi" lists only "-N rootfirewall-wifi".
		return run(context, chainsScript(), showErrors ? "" : null);
	}

	/** Counts the kernel log's lines with the app's prefix per uid and destination. */
	public static String getLog(Context context) {
		StringBuilder output = new StringBuilder();
		runAsRoot("dmesg", output);
		SparseArray<LogEntry> byUid = new SparseArray<LogEntry>();
		for (String line : output.toString().split("\n")) {
			String uid = field(line, " UID=");
			// Lines without the prefix are skipped even if they carry a UID field, so other kernel
			// messages are never counted.
			if (!line.contains(LOG_PREFIX) || uid == null) {
				continue;
			}
			int key = Integer.parseInt(uid);
			// get returns a fresh LogEntry for a new uid, and put stores it. Putting back an
			// existing entry changes nothing.
			LogEntry entry = byUid.get(key, new LogEntry());
			byUid.put(key, entry);
			String dst = field(line, " DST=");
			String port = field(line, " DPT=");
			if (port != null) {
				// The destination port is appended when present, so the same address on two ports
				// is counted as two destinations.
				dst += ":" + port;
			}
			Integer count = entry.dstBlocked.get(dst);
			entry.dstBlocked.put(dst, count == null ? 1 : count + 1);
			entry.totalBlocked++;
		}
		if (byUid.size() == 0) {
			return context.getString(R.string.log_empty);
		}
		StringBuilder log = new StringBuilder();
		for (int i = 0; i < byUid.size(); i++) {
			// The numeric uid is used as the name when no listed app has that uid.
			String name = "" + byUid.keyAt(i);
			for (AppEntry app : getApps(context)) {
				if (app.uid == byUid.keyAt(i)) {
					name = app.getName();
				}
			}
			log.append(context.getString(R.string.log_app, name, byUid.valueAt(i).totalBlocked)).append('\n');
			for (Map.Entry<String, Integer> dst : byUid.valueAt(i).dstBlocked.entrySet()) {
				log.append("  ").append(dst.getKey()).append(": ").append(dst.getValue()).append('\n');
			}
		}
		return log.toString();
	}

	public static boolean clearLog(Context context) {
		// "dmesg -c" prints and then clears the kernel ring buffer. Its output is discarded, and
		// no error is ever shown from here.
		return run(context, "dmesg -c >/dev/null", null);
	}

	/** Makes the app's chains if missing, flushes them, and hooks the first from OUTPUT once. */
	private static String chainsScript() {
		StringBuilder script = new StringBuilder();
		for (String chain : new String[] { CHAIN, CHAIN_WIFI, CHAIN_3G, CHAIN_REJECT }) {
			// Creating a chain that already exists fails. The trailing ";" and the silenced stderr
			// let the script go on instead of exiting as rule() would.
			script.append("iptables -N " + chain + " 2>/dev/null; ");
			rule(script, "-F " + chain);
		}
		// The old jump is removed before it is appended again, so repeated applies leave exactly
		// one jump from OUTPUT. The removal fails silently on the first run, when no jump exists
		// yet.
		script.append("iptables -D OUTPUT -j " + CHAIN + " 2>/dev/null; ");
		rule(script, "-A OUTPUT -j " + CHAIN);
		return script.toString();
	}

	private static void rule(StringBuilder script, String rule) {
		// "|| exit" stops the script at the first failing iptables command. exit without an
		// argument returns that command's non-zero status, so run reports false and the later
		// rules are not added.
		script.append("iptables ").append(rule).append(" || exit\n");
	}

	/** The value after name up to the next space, or null. */
	private static String field(String line, String name) {
		// name is used as part of a regex. For example, " DPT=" on "... DPT=443 UID=10050" yields
		// "443". The leading space keeps the match from landing in the middle of another key.
		Matcher matcher = Pattern.compile(name + "(\\S+)").matcher(line);
		return matcher.find() ? matcher.group(1) : null;
	}

	/** On failure a non-null error is shown with su's output. */
	private static boolean run(Context context, String script, String error) {
		StringBuilder output = new StringBuilder();
		if (runAsRoot(script, output) == 0) {
			return true;
		}
		if (error != null) {
			// The message is error followed by su's output. An empty error therefore shows only
			// what su printed.
			Toast.makeText(context, error + output, Toast.LENGTH_LONG).show();
		}
		return false;
	}

	private static int runAsRoot(String script, StringBuilder output) {
		try {
			// stderr is merged into stdout, so iptables errors reach the toast. All output is read
			// before waitFor, so the process cannot stall on a full pipe.
			Process process = new ProcessBuilder("su", "-c", script).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				output.append(line).append('\n');
			}
			return process.waitFor();
		} catch (Exception e) {
			// If su cannot be started or the wait is interrupted, the exception text becomes the
			// output and -1 is returned, which run treats as failure.
			output.append(e);
			return -1;
		}
	}
}
