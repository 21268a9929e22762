package org.microemu;

import javax.microedition.midlet.MIDlet;

/**
 * Finds a running MIDlet of a class among the emulator's MIDlet contexts: the "current" one
 * depends on the asking thread.
 */
public final class Midlets {
	public static synchronized MIDlet find(Class type) {
		try {
			for (Object m : MIDletBridge.midletContexts.keySet().toArray()) {
				if (type.isInstance(m)) {
					return (MIDlet) m;
				}
			}
		} catch (RuntimeException e) {
			// the map changed while being read; the next look finds it
		}
		return null;
	}
}
