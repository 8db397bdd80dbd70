/*
 * Serializable holder of an enabled flag, which is true after construction.
 */
package org.ixbefen.providers;

import java.io.Serializable;

public class Provider implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean enabled;

	public Provider() {
		enabled = true;
	}
}
