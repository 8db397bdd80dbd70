package unnamed;

import game.HG;

/**
 * Keys are bit sets indexed by keyIndex; pointer state 0 idle, 1 released, 2 pressed, 3 dragging.
 */
public final class PointerInput {
	private static int heldKeys = 0;
	private static int pressedKeys = 0;
	private static int releasedKeys = 0;
	private static int firedKeys = 0;
	private static int prevFiredKeys = 0;
	
	private static int pointerState = 0;
		
	private static int pointerX = 0;
	private static int pointerY = 0;
	private static int prevState = 0;
	
	private static int dragStartX = 0;
	private static int dragStartY = 0;
		
	private static int lastPointerTime = 0;
	
	public static String formatKeys(int textRef, int fireRef) {
		StringBuffer sb = new StringBuffer();

		// Text ids of the keys bound to this entry
		int[] keys = KeyBindings.modifierMasks[textRef];
		for (int i = 0, n = keys.length; i < n; i++) {
			sb = sb.append(TextResources.getString(keys[i]));
			if (i + 1 < n) {
				sb = sb.append(',').append(' ');
			}
		}

		if (fireRef != -1) {
			sb = sb.append(':').append('\n');
			sb = sb.append(TextResources.getString(fireRef));
		}

		sb = sb.append('\n').append('\n');
		return sb.toString();
	}
	
	/**
	 * Turns each binding into {id, flags, last press time, key mask}, where entries from index 3
	 * on are key codes ORed into one mask.
	 */
	public static void buildKeyMasks() {
		int keyCount = KeyBindings.keyTable.length;
		while (--keyCount >= 0) {
			int[] entry = KeyBindings.keyTable[keyCount];
			
			int entLen = entry.length;
			int[] mask = new int[4];
			KeyBindings.keyTable[keyCount] = mask;
			System.arraycopy(entry, 0, mask, 0, 3);
			
			while (--entLen >= 3) {
				mask[3] |= (1 << keyIndex(entry[entLen]));
			}
		}
	}
	
	public static void update() {
		// Process pointer state | 0=nothing, 1=just released, 2=just pressed, 3=dragging/held
		boolean pointerHandled = true; // treat as handled by default (state 0 path)
		
		switch (pointerState) {
			case 3:
				// Dragging/held motion
				pointerHandled = HG.handlePointerMove(pointerX, pointerY, dragStartX, dragStartY);
				break;
			
			case 2:
				if (prevState == 0) {
					pointerHandled = HG.handlePointerPressed(pointerX, pointerY, false, false);
				} else {
					// prevState != 0 means pointer was already transitioning, skip
					pointerHandled = false;
				}
				break;
			
			case 0:
				pointerHandled = true;
				break;
			
			case 1:
				// Just-released
				switch (prevState) {
					case 2:
						// Was just pressed last frame — this is a tap/click
						boolean isDoubleTap = (HG.frameCounter - lastPointerTime) < 500;
						pointerHandled = HG.handlePointerPressed(pointerX, pointerY, true, isDoubleTap);
						lastPointerTime = HG.frameCounter;
						
						if (!pointerHandled) {
							// No handler consumed it — check screen corner bounds for directional zones
							int screenH = Gfx.height;
							int screenW = Gfx.width;
							
							// Unclaimed taps in a 46 px bottom corner are sent as soft keys -6
							// (left) or -7 (right).
							if (pointerX > 0 && pointerX < 46 && pointerY > screenH - 46 && pointerY < screenH) {
								// Bottom-left corner: synthesize key -6
								setKey(-6, true);  // press
            					setKey(-6, false); // release
            					pointerHandled = true;
							} else if (pointerX > screenW - 46 && pointerX < screenW && pointerY > screenH - 46 && pointerY < screenH) {
								// Bottom-right corner: synthesize key -7
								setKey(-7, true);
            					setKey(-7, false);
            					pointerHandled = true;
							}
						}
						break;
					
					case 3:
						// Was dragging — this is the release end of a drag
						HG.handlePointerReleased(pointerX, pointerY);
						// falls through
					
					default:
						// Treat as unhandled to reset state
						pointerHandled = false;
						break;
				}
				
				pointerState = 0; // reset to nothing after release
				break;
			
			default:
				pointerHandled = false;
				break;
		}
		
		if (pointerHandled) {
			pointerState = 0;
			prevState = 0;
		} else {
			// Unhandled pointer input is kept for the next frame, and the current point becomes
			// the drag origin.
			prevState = pointerState;
			dragStartX = pointerX;
			dragStartY = pointerY;
		}
		
		// Frame-to-frame key transitions
		prevFiredKeys = firedKeys;
		firedKeys = 0;
		// Releases are applied after presses, so a key pressed and released in one frame stays
		// held for it.
		heldKeys |= pressedKeys; // keys pressed this frame become held
		
		// Keys that were released (and not pressed again) get cleared from heldKeys
		if (releasedKeys != 0) {
			releasedKeys &= heldKeys; // only keep released ones that were in heldKeys
			int cleared = releasedKeys & ~pressedKeys; // remove from released any that were pressed again same frame
			releasedKeys &= ~cleared;
			heldKeys &= ~cleared;
		}
		
		// Start fresh for next frame's presses
		pressedKeys = 0;
		
		// Note: using local copy of heldKeys for the matching loop (field used by setKey)
		int keysForMatch = heldKeys;
		
		// Iterate over key definitions looking for matches
		int keyIdx = KeyBindings.keyTable.length;
		while (--keyIdx >= 0) {
			// Held from before unless released this frame.
			boolean wasFired = (prevFiredKeys & (1 << keyIdx)) != 0
                    		&& (releasedKeys & KeyBindings.keyTable[keyIdx][3]) == 0;
                    		
			int[] keyDef = KeyBindings.keyTable[keyIdx];
			int flags = keyDef[1];
			boolean matches = (keyDef[3] & keysForMatch) != 0;
			
			boolean result = false;
			
			if (matches) {
				// Key is currently active
				firedKeys |= (1 << keyIdx);
				
				if (wasFired) {
					// Held: fire again only if event-key style (flag 2 = auto-repeat on hold)
					if ((flags & 2) != 0) {
						result = HG.handleKeyPress(keyDef[0], false, true);
					}
				} else {
					// We are transitioning to pressed
					int now = HG.frameCounter;
					boolean fastRepeat = false;
					
					// Check for rapid re-press (flag 4) within 500 ms of the last press
					if ((flags & 4) != 0 && now - keyDef[2] <= 500) {
						boolean isLatest = true;
						int checkIdx = KeyBindings.keyTable.length;
						while (--checkIdx >= 0) {
							// A later press of a binding without shared keys cancels the repeat
							if (KeyBindings.keyTable[checkIdx][2] > keyDef[2] 
	                            && (KeyBindings.keyTable[checkIdx][3] & keyDef[3]) == 0) {
								isLatest = false;
								break;
							}
						}
						fastRepeat = isLatest;
					}
					
					keyDef[2] = now; // update last-press timestamp
					
					// Fire if: first press (flag bit0) OR fast repeat
					if ((flags & 1) != 0 || fastRepeat) {
						result = HG.handleKeyPress(keyDef[0], fastRepeat, false);
					}
				}
			} else {
				// Key is not active — if it was previously fired, report it released
				if (wasFired) {
					result = HG.handleKeyRelease(keyDef[0]);
				}
			}
			
			if (result) {
				// The first binding the game accepts ends the frame and drops all held input.
				clearKeys(); // clear all input after game handles a key event
				return;
			}
		}
	}
	
	public static void onPointer(int x, int y, int type) {
		switch (type) {
			case 1: // Release
				pointerX = x;
				pointerY = y;
				pointerState = 1;
				break;
				
			case 2: // Press
				pointerX = x;
				dragStartX = x;
				pointerY = y;
				dragStartY = y;
				pointerState = 2;
				break;
				
			case 3: // Drag
				if (pointerState != 3) {
					// Start dragging only once the pointer moved more than 15 px from the press
					if (Math.abs(dragStartX - x) + Math.abs(dragStartY - y) > 15) {
						pointerState = 3;
						pointerX = x;
						pointerY = y;
					}
				} else {
					pointerX = x;
					pointerY = y;
				}
				break;
			
		}
	}
	
	public static void setKey(int keyCode, boolean isPress) {
		int keyIdx = keyIndex(keyCode);
		
		if (isPress) {
			// A new press releases all other keys first, so only one key is live at a time.
			clearKeys();
			pressedKeys |= (1 << keyIdx);
		} else {
			releasedKeys |= (1 << keyIdx);
		}
	}
	
	public static void clearKeys() {
		releasedKeys |= (heldKeys | pressedKeys);
		pointerState = prevState = 0;
	}
	
	/**
	 * keyCodes holds pairs; index is position/2. Unknown codes give -1, which shifts to bit 31.
	 */
	private static int keyIndex(int code) {
		int idx = KeyBindings.keyCodes.length;
		while ((idx -= 2) >= 0) {
			if (KeyBindings.keyCodes[idx] == code) {
				return idx >> 1;
			}
		}
		return -1;
	}
}
