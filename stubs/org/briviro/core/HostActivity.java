package org.briviro.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.runtime.lib.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Android runtime's launcher (the host that loads the plug-ins): the plug-ins are
 * the meta-data of this activity in the manifest, class name to config text. It creates and starts
 * them, posts the start message and forwards pause, resume and destroy to the bus.
 */
public class HostActivity extends Activity {

	private final List<Plugin> plugins = new ArrayList<Plugin>();

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		AppContext.setActivity(this);
		try {
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null)
				for (String name : info.metaData.keySet()) {
					Plugin plugin = (Plugin) Class.forName(name).getDeclaredConstructor().newInstance();
					plugin.init(info.metaData.getString(name));
					plugins.add(plugin);
				}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		MessageBus.post(47872, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MessageBus.post(40960, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MessageBus.post(40961, null);
	}

	@Override
	protected void onDestroy() {
		MessageBus.post(40968, null);
		for (Plugin plugin : plugins)
			plugin.onDestroy();
		MessageBus.clear();
		super.onDestroy();
	}
}
