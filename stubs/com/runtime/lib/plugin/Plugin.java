package com.runtime.lib.plugin;

/**
 * Stand-in for the Android runtime's plug-in interface (the runtime can't be had): the host
 * creates each configured plug-in, hands it its config and destroys it at the end.
 */
public interface Plugin {

	String getName();

	void init(String config);

	void onDestroy();
}
