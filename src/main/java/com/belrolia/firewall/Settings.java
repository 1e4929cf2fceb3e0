/*
 * Preference screen for the firewall that handles taps on the log, store and help entries and
 * reacts to changes of the enabled and logging preferences. Those changes apply, save or purge
 * iptables rules through API. Each long action first shows a spinner ProgressDialog, then posts an
 * empty message with a 100 ms delay to an anonymous Handler created on this activity's thread.
 * That handler dismisses the dialog and then does the work on the same thread. Applying or saving
 * rules clears FirewallActivity.dirty afterwards.
 */
package com.belrolia.firewall;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.belrolia.firewall.model.Config;
import com.belrolia.firewall.util.API;
import com.belrolia.firewall.util.Intents;

public class Settings extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener {
	/**
	 * Each key must name a preference in the preferences XML, since onCreate calls a method on
	 * each findPreference result without a null check.
	 */
	public static String KEY_SHOW_LOG = "show_log";
	public static String KEY_CLEAR_LOG = "clear_log";
	public static String KEY_OTHER_APPS = "other_apps";
	public static String KEY_HOME = "home";
	// Held here, since the preferences keep their listeners only weakly.
	private SharedPreferences.OnSharedPreferenceChangeListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		findPreference(KEY_CLEAR_LOG).setOnPreferenceClickListener(this);
		findPreference(KEY_OTHER_APPS).setOnPreferenceClickListener(this);
		findPreference(KEY_SHOW_LOG).setOnPreferenceClickListener(this);
		findPreference(KEY_HOME).setOnPreferenceClickListener(this);

		pref.registerOnSharedPreferenceChangeListener(listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Turning logging on reloads the saved rules only while the firewall is enabled.
				// Turning it off reloads nothing.
				if (Config.PREF_LOGENABLED.equals(key)) {
					if (Config.getInstance(getApplicationContext()).isLogEnabled()
							&& API.isEnabled(getApplicationContext())) {
						// Need to reload
						API.applySavedIptablesRules(getApplicationContext(), true);
					}
				} else if (Config.PREF_ENABLED.equals(key)) {
					// The state is read back through API instead of from the changed preferences
					// object, and it picks between applying and purging rules.
					boolean enabled = API.isEnabled(Settings.this);

					if (enabled) {
						applyOrSaveRules();
					} else {
						purgeRules();
					}
				}
			}

		});
	}

	private void applyOrSaveRules() {
		final Resources res = getResources();
		// Read once, so the dialog text and the branch the handler runs later agree even if the
		// flag changes in between.
		final boolean enabled = API.isEnabled(this);
		final ProgressDialog progress = ProgressDialog.show(this, res.getString(R.string.processing),
				res.getString(enabled ? R.string.applying_rules : R.string.saving_rules), true);
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Dismissing can throw if the window is gone by the time the message arrives. The
				// error is ignored so the rule work below still runs.
				try {
					progress.dismiss();
				} catch (Exception e) {
					// ignore
				}
				if (enabled) {
					// applyIptablesRules runs only after root access is confirmed. If either step
					// fails, the firewall is marked disabled instead of showing a toast.
					if (API.hasRootAccess(Settings.this, true) && API.applyIptablesRules(Settings.this, true)) {
						Toast.makeText(Settings.this, R.string.rules_applied, Toast.LENGTH_SHORT).show();
					} else {
						API.setEnabled(Settings.this, false);
					}
				} else {
					API.saveRules(Settings.this);
					Toast.makeText(Settings.this, R.string.rules_saved, Toast.LENGTH_SHORT).show();
				}

				// Cleared in both branches, including after a failed apply.
				FirewallActivity.dirty = false;
			}

		}.sendEmptyMessageDelayed(0, 100);
	}

	private void purgeRules() {
		final Resources res = getResources();
		final ProgressDialog progress = ProgressDialog.show(this, res.getString(R.string.processing),
				res.getString(R.string.deleting_rules), true);
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					progress.dismiss();
				} catch (Exception e) {
					// ignore
				}
				// If root is missing or the purge fails, nothing is shown to the user.
				if (API.hasRootAccess(Settings.this, true) && API.purgeIptables(Settings.this, true)) {
					Toast.makeText(Settings.this, R.string.rules_deleted, Toast.LENGTH_SHORT).show();
				}
			}

		}.sendEmptyMessageDelayed(0, 100);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Every non-null click returns true, even for a key not handled below.
		if (preference == null)
			return false;
		String key = preference.getKey();
		if (KEY_CLEAR_LOG.equals(key)) {
			onClearLog();
		} else if (KEY_OTHER_APPS.equals(key)) {
			onShowOtherApps();
		} else if (KEY_SHOW_LOG.equals(key)) {
			onShowLog();
		} else if (KEY_HOME.equals(key)) {
			Intents.openUrl(this, R.string.http_userguide);
		}

		return true;
	}

	private void onShowLog() {
		final Resources res = getResources();
		final ProgressDialog progress = ProgressDialog.show(this, "", res.getString(R.string.processing), true);
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					progress.dismiss();
				} catch (Exception e) {
					// ignore
				}
				// The whole log is read on this thread and handed to the viewer as the "c" extra,
				// with the title under "t".
				String log = API.getLog(Settings.this);

				Intent toLaunch = new Intent(Settings.this, LogViewerActivity.class);
				toLaunch.putExtra("t", Settings.this.getString(R.string.show_log));
				toLaunch.putExtra("c", log);
				startActivity(toLaunch);
			}

		}.sendEmptyMessageDelayed(0, 100);
	}

	private void onShowOtherApps() {

		Intents.openAntTekStore(this);
	}

	private void onClearLog() {
		final Resources res = getResources();
		final ProgressDialog progress = ProgressDialog.show(this, "", res.getString(R.string.processing), true);
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					progress.dismiss();
				} catch (Exception e) {
					// ignore
				}
				// The log is cleared only with root access, and the toast appears only if clearing
				// succeeds.
				if (API.hasRootAccess(Settings.this, true) && API.clearLog(Settings.this)) {
					Toast.makeText(Settings.this, R.string.log_cleared, Toast.LENGTH_SHORT).show();
				}
			}

		}.sendEmptyMessageDelayed(0, 100);
	}
}
