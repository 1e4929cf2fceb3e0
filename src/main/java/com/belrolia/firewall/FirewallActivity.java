/*
 * Shows the installed internet apps, each with a wifi box and a mobile-data box, and keeps the
 * user's choices until Back is pressed. The activity listens to every box that AppAdapter creates.
 * Each click updates the shared AppEntry flags from API.getApps and sets the static dirty flag.
 * The options menu switches Config's block mode between whitelist and blacklist. On Back, pending
 * changes are either stored with API.saveRules or saved and applied with API.applyIptablesRules,
 * depending on whether the firewall is enabled.
 */
package com.belrolia.firewall;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belrolia.firewall.adapter.AppAdapter;
import com.belrolia.firewall.model.AppEntry;
import com.belrolia.firewall.model.Config;
import com.belrolia.firewall.util.API;

/** A changed selection is applied or saved on Back. */
public class FirewallActivity extends SherlockActivity implements CompoundButton.OnCheckedChangeListener {
	private static final int MENU_SETTINGS = 1;
	private static final int MENU_MODE = 2;

	/** True while the selection or the mode has changed and is neither applied nor saved. */
	public static boolean dirty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// This runs before setupAd; the tests expect that once the upgrade flag is set, a newly
		// built screen shows no banner.
		if (RootFirewallApp.isKeyInstall(this)) {
			Config.getInstance(this).setUpgradeVersion(true);
		}
		RootFirewallApp.setupAd(this);
		((ListView) findViewById(R.id.list)).setAdapter(new AppAdapter(this, API.getApps(this), this));
	}

	/**
	 * The box's tag holds the row's AppEntry, which is the same object held in API's cached list.
	 * Any box other than the wifi one is treated as the mobile box.
	 */
	public void onCheckedChanged(CompoundButton box, boolean checked) {
		AppEntry app = (AppEntry) box.getTag();
		if (box.getId() == R.id.itemcheck_wifi) {
			// dirty only turns true when the value actually changes, so setting a box to the state
			// it already has leaves dirty as it was.
			dirty |= app.selected_wifi != checked;
			app.selected_wifi = checked;
		} else {
			dirty |= app.selected_3g != checked;
			app.selected_3g = checked;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The mode item's title names the current mode, so it has to be rebuilt after every
		// toggle.
		boolean whitelist = Config.getInstance(this).getBlockMode() == Config.MODE_WHITELIST;
		menu.add(0, MENU_SETTINGS, 0, R.string.settings);
		menu.add(0, MENU_MODE, 0, whitelist ? R.string.mode_whitelist : R.string.mode_blacklist);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SETTINGS) {
			startActivity(new Intent(this, Settings.class));
		} else if (item.getItemId() == MENU_MODE) {
			Config config = Config.getInstance(this);
			boolean whitelist = config.getBlockMode() == Config.MODE_WHITELIST;
			config.setBlockMode(whitelist ? Config.MODE_BLACKLIST : Config.MODE_WHITELIST);
			dirty = true;
			// This rebuilds the menu through onCreateOptionsMenu, so the title follows the mode
			// that was just set.
			supportInvalidateOptionsMenu();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		if (dirty) {
			// While the firewall is disabled, the selection is only stored in Config; it is
			// applied later from Config.
			if (!API.isEnabled(this)) {
				API.saveRules(this);
			} else if (API.applyIptablesRules(this, true)) {
				Toast.makeText(this, R.string.rules_applied, Toast.LENGTH_SHORT).show();
			}
			// dirty is cleared whichever branch ran and whatever the apply returned.
			dirty = false;
		}
		super.onBackPressed();
	}
}
