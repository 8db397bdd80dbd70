package unnamed;

/**
 * Input of HG's state 10; no screen of the game uses it, so nothing is handled.
 */
public final class InputState {

	/**
	 * Every handler reports false, so callers treat each event as not handled.
	 */
	public static void tick() { }

	public static boolean onKeyRelease() {
		return false;
	}

	public static boolean onPointerPressed() {
		return false;
	}

	public static boolean onKeyPressAlt() {
		return false;
	}

	public static boolean onPointerMove() {
		return false;
	}

	public static void onCommandSelect() { }
}
