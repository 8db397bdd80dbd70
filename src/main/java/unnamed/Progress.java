package unnamed;

/**
 * The points saved with the resources; an upgrade needs at least its required points.
 */
public final class Progress {

	/**
	 * Static, so every caller reads and writes one shared count.
	 */
	public static int value;
}
