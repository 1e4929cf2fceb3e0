/*
 * Settings store built as a lazily created singleton. Each setting is wrapped in a typed
 * preference object under a fixed key, and getter and setter pairs read and write it. Every getter
 * supplies its own default: enabled true, logging off, blacklist mode, both upgrade flags false,
 * and empty strings for the scripts, saved uid lists and PIN.
 */
package com.belrolia.firewall.model;

import android.content.Context;

import com.anttek.common.pref.MCBooleanPreference;
import com.anttek.common.pref.MCIntegerPreference;
import com.anttek.common.pref.MCStringPreference;

public class Config {
	/**
	 * Values kept under PREF_MODE. getBlockMode falls back to MODE_BLACKLIST when none is stored.
	 */
	public static final int MODE_WHITELIST = 1;
	public static final int MODE_BLACKLIST = 2;

	/**
	 * Public so other classes can match changed preference keys against them, as the settings
	 * screen does for enabled and logging.
	 */
	public static final String PREF_ENABLED = "enabled";
	public static final String PREF_LOGENABLED = "log_enable";
	public static final String PREF_MODE = "mode";
	/**
	 * The private keys are reached only through the accessors below.
	 */
	private static final String PREF_WIFI_UIDS = "blocked_uid_wifi";
	private static final String PREF_3G_UIDS = "blocked_uid_3g";
	private static final String PREF_PASSWORD = "pin";

	private static final String PREF_CUSTOMSCRIPT = "script";
	private static final String PREF_CUSTOMSCRIPT2 = "script2";
	private static final String PREF_UPGRADE_VERSION = "key_upgrade_version";
	private static final String PREF_CHECK_UPGRADE_VERSION = "key_check_upgrade_version";

	private static Config instance;

	private MCBooleanPreference mEnabled;
	private MCBooleanPreference mLogEnabled;
	private MCIntegerPreference mBlockMode;

	private MCStringPreference mCustomScript;
	private MCStringPreference mCustomScript2;
	private MCStringPreference mSavedUidWifi;
	private MCStringPreference mSavedUid3G;

	private MCStringPreference mPassword;
	private MCBooleanPreference mUpgradeVersion;
	private MCBooleanPreference mCheckUpgradeVersion;

	/**
	 * The context from the first call builds every wrapper. Contexts passed on later calls are
	 * ignored.
	 */
	public static Config getInstance(Context context) {
		if (instance == null) {
			instance = new Config(context);
		}

		return instance;
	}

	private Config(Context context) {
		mEnabled = new MCBooleanPreference(context, PREF_ENABLED);
		mBlockMode = new MCIntegerPreference(context, PREF_MODE);
		mLogEnabled = new MCBooleanPreference(context, PREF_LOGENABLED);
		mCustomScript = new MCStringPreference(context, PREF_CUSTOMSCRIPT);
		mCustomScript2 = new MCStringPreference(context, PREF_CUSTOMSCRIPT2);
		mSavedUidWifi = new MCStringPreference(context, PREF_WIFI_UIDS);
		mSavedUid3G = new MCStringPreference(context, PREF_3G_UIDS);
		mPassword = new MCStringPreference(context, PREF_PASSWORD);

		mUpgradeVersion = new MCBooleanPreference(context, PREF_UPGRADE_VERSION);
		mCheckUpgradeVersion = new MCBooleanPreference(context, PREF_CHECK_UPGRADE_VERSION);
	}

	public String getSavedUidWifi() {
		// Falls back to the empty string when nothing is saved. Callers decide how the uid list is
		// encoded.
		return mSavedUidWifi.getValue("");
	}

	public void setSavedUidWifi(String value) {
		this.mSavedUidWifi.setValue(value);
	}

	public String getSavedUid3G() {
		return mSavedUid3G.getValue("");
	}

	public void setSavedUid3G(String value) {
		this.mSavedUid3G.setValue(value);
	}

	public String getCustomScript2() {
		return mCustomScript2.getValue("");
	}

	public void setCustomScript2(String value) {
		this.mCustomScript2.setValue(value);
	}

	public String getPassword() {
		return mPassword.getValue("");
	}

	public void setPassword(String value) {
		this.mPassword.setValue(value);
	}

	public String getCustomScript() {
		return mCustomScript.getValue("");
	}

	public void setCustomScript(String value) {
		this.mCustomScript.setValue(value);
	}

	public boolean isLogEnabled() {
		return mLogEnabled.getValue(false);
	}

	public void setLogEnabled(boolean value) {
		this.mLogEnabled.setValue(value);
	}

	public boolean isEnabled() {
		// Defaults to true, so with nothing stored the firewall counts as enabled.
		return mEnabled.getValue(true);
	}

	public void setEnabled(boolean value) {
		this.mEnabled.setValue(value);
	}

	public int getBlockMode() {
		return mBlockMode.getValue(MODE_BLACKLIST);
	}

	public void setBlockMode(int value) {
		this.mBlockMode.setValue(value);
	}

	public boolean isCheckUpgradeVersion() {
		return mCheckUpgradeVersion.getValue(false);
	}

	public void setCheckUpgradeVersion(boolean value) {
		this.mCheckUpgradeVersion.setValue(value);
	}

	public boolean isUpgradeVersion() {
		// RootFirewallApp.isAdSupport reads this, and a true value turns ads off in the free
		// build.
		return mUpgradeVersion.getValue(false);
	}

	public void setUpgradeVersion(boolean value) {
		this.mUpgradeVersion.setValue(value);
	}
}
