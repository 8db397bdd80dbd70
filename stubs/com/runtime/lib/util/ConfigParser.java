package com.runtime.lib.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Android runtime's config parser: the config text holds KEY=VALUE entries, one
 * per line; a missing key gives null.
 */
public class ConfigParser {

	private final Map<String, String> values = new HashMap<String, String>();

	public ConfigParser(String config) {
		if (config == null)
			return;
		for (String line : config.split("\r?\n")) {
			int eq = line.indexOf('=');
			if (eq > 0)
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
	}

	public String getValue(String key) {
		return values.get(key);
	}
}
