/*
 * Robolectric tests of the Settings screen covering the enable switch, the logging switch, showing
 * and clearing the log, and the two links. setUp resets Phone and saves wifi uid "10050", so any
 * apply writes a wifi rule for Browser. check and click drive a preference and then let the main
 * looper run, so that work posted by the change has finished before the assertions. Rules and the
 * kernel log are read back through Phone.
 */
package com.belrolia.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import com.belrolia.firewall.model.Config;
import com.belrolia.firewall.util.API;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Config config;
	private Settings settings;

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		config = Config.getInstance(RuntimeEnvironment.getApplication());
		config.setSavedUidWifi("10050");
	}

	private void start() {
		settings = Robolectric.buildActivity(Settings.class).setup().get();
	}

	private void check(String key, boolean checked) {
		System.gc();
		((CheckBoxPreference) settings.findPreference(key)).setChecked(checked);
		// The main looper is advanced by 100 ms so that whatever the change posted, such as
		// toasts, has run.
		idle();
	}

	private Intent click(String key) {
		settings.onPreferenceClick(settings.findPreference(key));
		idle();
		// The intent of the next activity the screen started, or null if it started none.
		return shadowOf(settings).getNextStartedActivity();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void assertToast(int text) {
		assertEquals(settings.getString(text), ShadowToast.getTextOfLatestToast());
	}

	private static String line(String dst, int port, int uid) {
		return "[9.5] [RootFirewall] IN= OUT=wlan0 SRC=192.0.2.5 DST=" + dst + " PROTO=TCP DPT=" + port + " UID=" + uid + "\n";
	}

	@Test
	public void switchedOnAppliesTheSavedSelection() throws Exception {
		// The switch starts off, so checking it below is a real change.
		config.setEnabled(false);
		start();
		check(Config.PREF_ENABLED, true);
		// Switching on applies the selection already saved in setUp rather than a selection made
		// on the main screen.
		assertTrue(Phone.su("iptables -S rootfirewall-wifi").contains("--uid-owner 10050 -j REJECT"));
		assertTrue(Phone.su("iptables -S OUTPUT").contains("-j rootfirewall"));
		assertToast(R.string.rules_applied);
	}

	@Test
	public void rootRefusedTurnsTheSwitchBackOff() throws Exception {
		config.setEnabled(false);
		start();
		// With this file present, the test expects the switch to go back off and no rootfirewall
		// chain to exist.
		new File(Phone.STATE, "deny").createNewFile();
		check(Config.PREF_ENABLED, true);
		assertFalse(API.isEnabled(settings));
		new File(Phone.STATE, "deny").delete();
		assertFalse(Phone.su("iptables -S").contains("rootfirewall"));
	}

	@Test
	public void switchedOffEmptiesTheChains() throws Exception {
		// The rules are applied directly from the saved selection, with errors hidden, so the wifi
		// chain holds the uid rule before the switch is turned off.
		API.applySavedIptablesRules(RuntimeEnvironment.getApplication(), false);
		start();
		check(Config.PREF_ENABLED, false);
		// After switching off, the chain still exists but is empty, so "-S" prints only its
		// creation line.
		assertEquals("-N rootfirewall-wifi\n", Phone.su("iptables -S rootfirewall-wifi"));
		assertToast(R.string.rules_deleted);
	}

	@Test
	public void loggingSwitchedOnLogsBeforeRejecting() throws Exception {
		start();
		check(Config.PREF_LOGENABLED, true);
		String rules = Phone.su("iptables -S");
		// The LOG rule must come before REJECT inside the reject chain, because REJECT ends the
		// traversal.
		assertTrue(rules.contains("-A rootfirewall-reject -j LOG --log-prefix \"[RootFirewall] \" --log-uid\n-A rootfirewall-reject -j REJECT"));
		// Once logging is on, the uid rule targets the logging chain instead of REJECT.
		assertTrue(rules.contains("-A rootfirewall-wifi -m owner --uid-owner 10050 -j rootfirewall-reject"));
	}

	@Test
	public void showLogCountsBlockedPacketsPerAppAndDestination() throws Exception {
		start();
		// With nothing logged yet, the "c" extra carries the log_empty text.
		assertEquals(settings.getString(R.string.log_empty), click(Settings.KEY_SHOW_LOG).getStringExtra("c"));
		// Three prefixed lines and one line without the prefix. Browser's two lines to the same
		// address and port count as 2 at one destination, Mail counts 1, and the last line is
		// ignored despite its UID field.
		Phone.log(line("203.0.113.7", 443, 10050) + line("203.0.113.7", 443, 10050) + line("203.0.113.9", 80, 10051)
				+ "[9.6] other kernel line UID=10050\n");
		Intent intent = click(Settings.KEY_SHOW_LOG);
		assertEquals(LogViewerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Show log", intent.getStringExtra("t"));
		// Browser comes before Mail because 10050 sorts before 10051.
		assertEquals("Browser: 2 blocked\n  203.0.113.7:443: 2\nMail: 1 blocked\n  203.0.113.9:80: 1\n",
				intent.getStringExtra("c"));
	}

	@Test
	public void clearLogEmptiesTheKernelLog() throws Exception {
		Phone.log(line("203.0.113.7", 443, 10050));
		start();
		click(Settings.KEY_CLEAR_LOG);
		// Clearing runs "dmesg -c", which is expected to leave the kmsg file empty.
		assertEquals("", Phone.log());
		assertToast(R.string.log_cleared);
	}

	@Test
	public void userGuideAndOtherAppsOpenTheBrowserAndTheStore() {
		start();
		// The user guide link opens the address held in the http_userguide string.
		assertEquals(settings.getString(R.string.http_userguide), click(Settings.KEY_HOME).getDataString());
		assertEquals("market://search?q=pub:AntTek", click(Settings.KEY_OTHER_APPS).getDataString());
	}
}
