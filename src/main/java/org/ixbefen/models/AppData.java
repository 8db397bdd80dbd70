package org.ixbefen.models;

import java.util.HashMap;

/**
 * Standard AppData model object
 */
public class AppData extends Model
{
	/**
	 * Starts as an empty map, never null.
	 */
	private HashMap<String, String> attributes = new HashMap<String, String>();
}
