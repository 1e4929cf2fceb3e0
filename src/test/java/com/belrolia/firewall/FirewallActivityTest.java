/*
 * Robolectric tests of the main screen, run against the three apps that Phone installs: Browser on
 * uid 10050, and Mail and Calendar sharing uid 10051. Each test resets Phone before building the
 * activity, so the static Config and app list start empty. The rules are then read back with
 * "iptables -S" through Phone.su.
 */
package com.belrolia.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolia.firewall.model.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirewallActivityTest {
	private FirewallActivity activity;

	@Before
	public void start() throws Exception {
		Phone.reset();
		activity = Robolectric.buildActivity(FirewallActivity.class).setup().get();
	}

	private View row(int position) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		// A null convertView makes the adapter build a new row bound to the entry at that
		// position. Clicks on its boxes reach the activity, which is the listener.
		return list.getAdapter().getView(position, null, list);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheInternetAppsByUid() {
		assertEquals(2, ((ListView) activity.findViewById(R.id.list)).getCount());
		// Browser has its uid to itself, so its info line is hidden. Mail's row names Calendar as
		// the other app on uid 10051.
		assertEquals(View.GONE, row(0).findViewById(R.id.text_info).getVisibility());
		assertEquals("Mail", text(row(1), R.id.text_name));
		assertEquals("Other apps with uid 10051: Calendar", text(row(1), R.id.text_info));
	}

	@Test
	public void tickedBoxesAreBlockedOnBack() throws Exception {
		// Each click flips an unticked box to ticked, which sets dirty. The toast expected below
		// shows the apply path taken on Back.
		row(0).findViewById(R.id.itemcheck_wifi).performClick();
		row(1).findViewById(R.id.itemcheck_3g).performClick();
		activity.onBackPressed();
		assertTrue(Phone.su("iptables -S rootfirewall-wifi").contains("-A rootfirewall-wifi -m owner --uid-owner 10050 -j REJECT"));
		assertTrue(Phone.su("iptables -S rootfirewall-3g").contains("-A rootfirewall-3g -m owner --uid-owner 10051 -j REJECT"));
		assertEquals(activity.getString(R.string.rules_applied), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void whitelistModeLetsOnlyTheTickedAppsThrough() throws Exception {
		row(0).findViewById(R.id.itemcheck_wifi).performClick();
		// Item 2 is MENU_MODE. The assertions expect the screen to start in blacklist mode, so
		// this click switches it to whitelist.
		shadowOf(activity).clickMenuItem(2);
		activity.onBackPressed();
		assertTrue(Phone.su("iptables -S rootfirewall-wifi").contains("-A rootfirewall-wifi -m owner --uid-owner 10050 -j RETURN\n"
				+ "-A rootfirewall-wifi -j REJECT"));
		// No mobile box is ticked, so in whitelist mode the mobile chain holds only the catch-all
		// REJECT.
		assertTrue(Phone.su("iptables -S rootfirewall-3g").contains("-A rootfirewall-3g -j REJECT"));
	}

	@Test
	public void freeBuildShowsTheAdUntilUpgraded() {
		ViewGroup ad = (ViewGroup) activity.findViewById(R.id.ad_container);
		assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText());
		// The first screen shows the banner. After the upgrade flag is set, a newly built screen
		// is expected to leave the container empty.
		Config.getInstance(activity).setUpgradeVersion(true);
		activity = Robolectric.buildActivity(FirewallActivity.class).setup().get();
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad_container)).getChildCount());
	}
}
