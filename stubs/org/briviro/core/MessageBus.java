package org.briviro.core;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Android runtime's message bus: a posted message goes to the registered
 * listeners in turn, until one returns true.
 */
public class MessageBus {

	public interface Listener {
		boolean onMessage(Message message);
	}

	private static final List<Listener> listeners = new ArrayList<Listener>();

	public static void register(Listener listener) {
		listeners.add(listener);
	}

	static void clear() {
		listeners.clear();
	}

	public static void post(int what, Object obj) {
		Message message = Message.obtain();
		message.what = what;
		message.obj = obj;
		for (Listener listener : new ArrayList<Listener>(listeners))
			if (listener.onMessage(message))
				break;
	}
}
