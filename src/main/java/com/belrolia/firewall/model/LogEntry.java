/*
 * Blocked-packet tally: a count per destination key plus an overall total.
 */
package com.belrolia.firewall.model;

import java.util.HashMap;

public class LogEntry {
	public HashMap<String, Integer> dstBlocked = new HashMap<String, Integer>();
	public int totalBlocked;
}
