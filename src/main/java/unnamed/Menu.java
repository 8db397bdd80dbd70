/*
 * Holds a vertical list of MenuItem widgets for one screen state, lays them out inside screen
 * margins, and moves the selection and scroll in response to key, pointer and drag input.
 * setStateOpt resets the menu and fills it from the per-state byte chunks that loadStateData reads
 * once. It then calls layout, which computes item offsets and picks a first selection. selectItem
 * sets scrollTarget, and paint eases scrollPos toward it on each frame. Just before each item
 * draws itself, paint stores that item's rectangle in static fields, which the paint helpers read.
 * Earlier states can be pushed on a history stack and restored by popState.
 */
package unnamed;

import game.HG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Stack;

/**
 * A scrolling list of MenuItem items; scrollPos and scrollTarget give the content y that sits at
 * the vertical middle of the view, so they are clamped to [viewHeight/2, contentHeight -
 * viewHeight/2].
 */
public final class Menu
{

	public int x;
	public int y;
	public int z;

	public int state = -1;
	public int stateFlag = -1;
	public int parentState = -1;

	private int scrollPos;
	private int scrollTarget;

	private int itemCount;
	/**
	 * Content y of the top of each item, plus one extra slot that holds contentHeight, so entry
	 * i+1 is the bottom of item i; layout sizes it to itemCount + 1.
	 */
	private int[] itemOffsets;
	private MenuItem[] items;
	/**
	 * Stays -1 until layout picks a start item through findVisibleStart.
	 */
	private int selectedIndex;
	private int contentHeight;
	public int viewHeight;

	public int contentWidth;
	public int marginTop;
	public int marginLeft;
	public int contentRight;
	public int contentTop;
	public int marginBottom;
	private int viewBottom;
	public int marginRight;
	public int contentLeft;

	public int softKeyLeft;
	public int scrollState;
	public int leftSoftKeyY;
	public int rightSoftKeyX;
	public int rightSoftKeyY;

	public boolean canScrollUp;
	public boolean canScrollDown;

	public int backKey;
	public int backAction;
	public int tag;

	/**
	 * Stack of Object[]{state, parentState, selectedIndex, savedData} entries; setStateOpt pushes
	 * them and popState pops them.
	 */
	private Stack history = null;

	public int selectFlag;
	public int selectAction;

	private Object savedData = null;
	public int fireKey;

	public int commandId;
	private int commandArg;

	/**
	 * Set by layout and cleared by reset and refresh; while it is false, layout redoes everything
	 * and selectItem only records the index.
	 */
	private boolean layoutValid;
	/**
	 * True while paint is still easing scrollPos; paintTextItem then draws highlighted text on the
	 * plain path instead of the scrolling text box.
	 */
	private boolean scrolling;
	/**
	 * Static and shared by every menu: true once textBuffer holds the text box for the highlighted
	 * item. It is cleared whenever the selection or scroll changes, so the box is rebuilt for the
	 * new text.
	 */
	private static boolean dirty = false;

	/**
	 * Rectangle of the item being drawn, set by paint just before MenuItem.draw and read by the
	 * paint helpers; the values are meaningful only during that call.
	 */
	public static int itemStart;
	public static int itemMid;
	public static int menuLeft;
	public static int columnWidth;
	public static int itemExtent;

	/**
	 * One byte chunk per state id, filled once by loadStateData; setStateOpt reads a flag byte and
	 * then entity data from the chunk.
	 */
	private static byte[][] stateData = null;

	public boolean wrapAround = true;
	/**
	 * Reused through Gfx.initTextBox for the single highlighted text that scrolls.
	 */
	private static int[] textBuffer = null;


	public Menu()
	{
		reset();
	}


	public Menu(int state)
	{
		setStateOpt(state, -1, false);
	}


	/**
	 * Returns every layout, key and selection field to its default before a state loads. Items get
	 * a fresh 8-slot array, and layoutValid is cleared so that the next layout runs in full.
	 */
	private void reset()
	{
		marginLeft = 0;
		marginRight = 0;
		marginTop = 0;

		contentWidth = 0;
		viewHeight = 0;

		canScrollDown = false;
		canScrollUp = false;

		marginBottom = 0;

		selectFlag = 0;
		selectAction = -1;

		softKeyLeft = 0;

		fireKey = -1;

		commandId = -1;
		commandArg = -1;

		backAction = -1;
		backKey = -1;

		GameScene.initBounds(this);

		selectedIndex = -1;
		scrollTarget = 0;
		scrollPos = 0;
		stateFlag = 1;
		wrapAround = true;

		layoutValid = false;
		itemCount = 0;
		itemOffsets = null;

		items = new MenuItem[8];

		dirty = false;
	}


	/**
	 * Builds a menu holding one text, pushes it on the screen stack and returns it. The top and
	 * bottom margins are each a sixth of the screen height, e.g. 53 on a 320-high screen, and
	 * wrapping is off. With backCmdId -1, commandId falls back to 4101, the same code as fireKey.
	 */
	public static Menu create(final String name, final int cmdId, final int backCmdId)
	{
		final Menu menu = new Menu();
		menu.addItem(new TextWidget(name, 1));

		if (cmdId != -1)
		{
			menu.selectAction = cmdId;
			menu.selectFlag = 1;
		}

		menu.fireKey = 4101;
		menu.softKeyLeft = 0;

		if (backCmdId != -1)
		{
			menu.commandId = backCmdId;
		}
		else
		{
			menu.commandId = 4101;
		}

		menu.marginRight = 8;
		menu.marginLeft = 8;
		menu.marginTop = menu.marginBottom = Gfx.height / 6;
		menu.stateFlag = 3;
		menu.wrapAround = false;
		menu.layout();

		HG.pushScreen(menu);
		return menu;
	}


    public static Menu fromText(String s)
    {
        return create(s, -1, 4101);
    }


	public static Menu createFromId(final int stringId)
	{
		final String s = TextResources.getString(stringId);
		return create(s, -1, 4101);
	}


	private boolean hasHistory()
	{
		return history != null && history.size() > 0;
	}


	/**
	 * With an explicit fireKey this returns softKeyLeft; otherwise it returns 2 only when there is
	 * a saved state to pop back to, and -1 when there is none.
	 */
	public final int getSoftKeyLeft()
	{
		int fireAction = -1;

		if (fireKey != -1)
			fireAction = softKeyLeft;
		else if (hasHistory())
			fireAction = 2;
		else
			fireAction = -1;

		return fireAction;
	}


	/**
	 * Uses the selected item's kind when it has one. For kind -1, a menu-wide selectAction gives
	 * selectFlag, and otherwise an item whose isVisible is true gives 1.
	 */
	public final int getActionKey()
	{
		final MenuItem selected = getSelectedItem();
		int actionKey = selected.getKind();

		if (actionKey == -1)
		{
			if (selectAction != -1)
				actionKey = selectFlag;
			else if (selected.isVisible())
				actionKey = 1;
			else
				actionKey = -1;
		}

		return actionKey;
	}


	/**
	 * Grows the array four slots at a time when it is full; itemOffsets is not resized here,
	 * because layout allocates it from itemCount.
	 */
	public final void addItem(final MenuItem item)
	{
		if (itemCount >= items.length)
		{
			final MenuItem[] grown = new MenuItem[items.length + 4];
			System.arraycopy(items, 0, grown, 0, items.length);
			items = grown;
		}

		items[itemCount] = item;
		itemCount++;
	}


	public final void insertItem(final MenuItem item, int i)
	{

		if (itemCount >= items.length)
		{
			final MenuItem[] grown = new MenuItem[items.length + 4];

			System.arraycopy(items, 0, grown, 0, items.length);
			items = grown;
		}

		// Shifts the items from index i upward by one slot, with itemCount raised in the loop
		// header; an i equal to itemCount appends.
		for (int j = itemCount++; j > i; j--)
			items[j] = items[j - 1];

		items[i] = item;
	}


	/**
	 * Walks the history from the newest entry down and reports whether any saved state id equals
	 * 13; with no history it returns false.
	 */
	public final boolean hasSavedType13()
	{
		if (history != null)
		{
			int i = history.size();

			do
			{
				i--;

				if (i < 0)
					return false;
			}
			while (((Integer) ((Object[]) history.elementAt(i))[0]).intValue() != 13);

			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Moves each later item down over listNumber, so order is kept and the count drops by one.
	 */
	public final void removeItem(final int listNumber)
	{
		itemCount--;

		for (int i = listNumber; i < itemCount; i++)
			items[i] = items[i + 1];

	}


	private boolean activateItem(final int listNumber)
	{
		final MenuItem clickedItem = items[listNumber];
		return clickedItem.activate();
	}


	public final void goTo(final int stateId)
	{
		setStateOpt(stateId, -1, false);
	}
	
	
	public final MenuItem getItem(final int i) 
	{
		return items[i];
	}
	
	
	public final int getItemCount() 
	{
		return itemCount;
	}

	
	/**
	 * Each frame halves the remaining distance to scrollTarget, and the two one-step checks close
	 * the last pixel, which integer halving would never do. E.g. pos 100 with target 140 gives
	 * 120, 130, 135, 137, 138, 139, then 140.
	 */
	public final void paint(final javax.microedition.lcdui.Graphics g)
	{
		if (scrollPos - scrollTarget == 1)
			scrollPos--;

		if (scrollPos - scrollTarget == -1)
			scrollPos++;

		scrollPos += (scrollTarget - scrollPos) / 2;
		scrolling = scrollPos != scrollTarget;

		// While the view is still moving, the text box is marked stale so that it restarts from
		// the final position.
		if (scrolling)
			dirty = false;

		canScrollDown = true;
		canScrollUp = true;

		if (scrollPos <= viewHeight / 2)
			canScrollUp = false;

		if (scrollPos >= contentHeight - viewHeight / 2 || viewHeight > contentHeight)
			canScrollDown = false;

		// Items are placed so that content y scrollPos lands on the middle of the view; item 0
		// starts at contentTop + viewHeight/2 - scrollPos.
		final int middleX = contentTop + viewHeight / 2;
   		int drawY = middleX - scrollPos;

		for (int i = 0; i < itemCount; i++)
		{
			final MenuItem currentWidget = items[i];
			final int widgetHeight = currentWidget.getHeight();

			// Items that end above marginTop are not drawn but still advance drawY, and the loop
			// stops after the first item that reaches past viewBottom.
			if (drawY + widgetHeight > marginTop)
			{
				menuLeft = contentLeft;
				itemStart = drawY;
				itemMid = drawY + widgetHeight / 2;
				columnWidth = contentWidth;
				itemExtent = widgetHeight;
				// The second clip replaces the vertical range with the whole view, so each item
				// draws clipped to the column width between contentTop and contentTop +
				// viewHeight.
				g.setClip(menuLeft, drawY < contentTop ? contentTop : drawY, columnWidth, itemExtent);
				g.setClip(g.getClipX(), contentTop, g.getClipWidth(), viewHeight);
				currentWidget.draw(g);
			}

			drawY += widgetHeight;

			if (drawY > viewBottom)
				break;
		}

		// Restores a full-screen clip so that later drawing is not limited to the list area.
		g.setClip(0, 0, Gfx.width, Gfx.height);

	}


	/**
	 * Draws the text centred in the current item's column at y in font 2; the lines array holds
	 * only that one string.
	 */
	public static void paintCenteredString(final javax.microedition.lcdui.Graphics g, final String text, final int color, final int corners, final int transform, final int y)
	{
		final String[] lines = {text};
		Gfx.getFontHeight(2);
		final int centerX = columnWidth / 2 + menuLeft;

		for (int i = 0; i < lines.length; i++)
			Gfx.drawString(g, centerX, y + Gfx.getFontHeight(2) * i, lines[i], 2, 17, color, corners, transform);
	}


	public final void paintStrings(final javax.microedition.lcdui.Graphics g, final String[] strings, final int fontIndex, final int align, final int style, final int color, final int shadowColor)
	{
		paintLines(g, strings, 0, strings.length, fontIndex, align, style, color, shadowColor);
	}


	/**
	 * Draws lines from startLine up to startLine + count, stopping at the array end, starting at
	 * the top of the current item with one font height per line. Lines that end above contentTop
	 * are skipped, and drawing stops once past viewBottom. Align bit 1 puts x at the column centre
	 * and bit 8 at its right edge.
	 */
	public final void paintLines(final javax.microedition.lcdui.Graphics g, final String[] lines, final int startLine, final int count, final int fontIndex, final int align, final int style, final int color, final int shadowColor)
	{
		final int fontHeight = Gfx.getFontHeight(fontIndex);
		final int endLine = startLine + count;

		int xStart = menuLeft;
		int yStart = itemStart;

		// horizontal centre / right anchor bits
		if ((align & 1) != 0)
			xStart += columnWidth / 2;
		else if ((align & 8) != 0)
			xStart += columnWidth;

		final int finalLine = endLine > lines.length ? lines.length : endLine;

		g.setClip(g.getClipX(), contentTop, g.getClipWidth(), viewHeight);

		for (int i = startLine; i < finalLine; i++)
		{
			if (yStart + fontHeight > contentTop)
				Gfx.drawString(g, xStart, yStart, lines[i], fontIndex, align, style, color, shadowColor);

			yStart += fontHeight;

			if (yStart > viewBottom)
				break;
		}

	}


	/**
	 * On the plain path, text narrower than the column is drawn at the column centre with the
	 * given alignment, while wider text is drawn at menuLeft with flags 6. Highlighted text on the
	 * current screen, once the scroll has settled, goes through a text box built once into
	 * textBuffer and redrawn each frame until dirty is cleared.
	 */
	public final void paintTextItem(final javax.microedition.lcdui.Graphics g, final String text, final int fontIdx, final int alignment, final int style, final int color, final int shadowColor, final boolean highlighted)
	{
		int alignFlags = alignment;

		if (!highlighted || scrolling || HG.currentScreen() != this)
		{
			g.setClip(menuLeft, contentTop, columnWidth, viewHeight);
			int drawX = menuLeft;
			final int drawY = itemMid;
			final int strWidth = Gfx.stringWidth(text, Gfx.getFont(fontIdx));
			final int halfColumn = columnWidth / 2;
			final int drawXIfCenter = menuLeft + halfColumn;
			if (strWidth < columnWidth)
				drawX = drawXIfCenter;
			else
				alignFlags = 6;

			Gfx.drawString(g, drawX, drawY, text, fontIdx, alignFlags, style, color, shadowColor);
		}
		else
		{
			if (!dirty)
			{
				dirty = true;
				textBuffer = Gfx.initTextBox(textBuffer, text, fontIdx, menuLeft, itemStart, columnWidth, itemExtent, 3, style, color, shadowColor);
			}

			g.setClip(menuLeft, contentTop, columnWidth, viewHeight);
			Gfx.drawScrollingText(g, textBuffer, text, fontIdx);
			Gfx.resetClip(g);
		}
	}


	/**
	 * When the content is shorter than the view, this cuts the view height down to contentHeight +
	 * 2 and splits the freed space between top and bottom so the list sits centred. E.g. a view of
	 * 200 with content of 100 frees 98: viewHeight becomes 102, and the top and bottom each move
	 * in by 49.
	 */
	public final void shrinkWidth()
	{
		if (contentHeight + 2 < viewHeight)
		{
			final int unusedHeight = viewHeight - contentHeight - 2;
			viewHeight -= unusedHeight;
			final int halfUnused = unusedHeight / 2;
			contentTop += halfUnused;
			marginTop += halfUnused;
			viewBottom -= halfUnused;
			marginBottom += halfUnused;
		}
	}


	/**
	 * Returns null while selectedIndex is still -1.
	 */
	public final MenuItem getSelectedItem()
	{
		return selectedIndex >= 0 && selectedIndex < items.length ? items[selectedIndex] : null;
	}




	/**
	 * Recomputes each item's top offset as a running sum of heights and stores the total in the
	 * extra last slot; null slots add no height.
	 */
	private void layoutItems()
	{
		contentHeight = 0;

		for (int i = 0; i < itemCount; i++)
		{
			final MenuItem currentWidget = items[i];

			if (currentWidget != null)
			{
				itemOffsets[i] = contentHeight;
				contentHeight += currentWidget.getHeight();
			}
		}

		itemOffsets[itemCount] = contentHeight;
	}


	/**
	 * Does nothing until layoutValid is cleared. It builds the content box from the margins, lays
	 * out each item against this menu, sums the offsets, then selects either the kept index or the
	 * first selectable item. Finally it jumps scrollPos straight to the target so that the first
	 * paint does not animate.
	 */
	public final void layout()
	{
		if (layoutValid)
			return;

		itemOffsets = new int[itemCount + 1];
		contentHeight = 0;

		GameScene.initBounds(this);
		GameScene.setupLayout(this);

		// Insets are 4 px at the top and 3 px left and right. E.g. a 240x320 screen with side
		// margins 8 and top and bottom margins 53 gives contentTop 61, contentLeft 11,
		// contentRight 229, viewBottom 267, contentWidth 218 and viewHeight 206.
		contentTop = marginTop + 4;
		contentLeft = marginLeft + 3;
		contentRight = Gfx.width - marginRight - 3;
		viewBottom = Gfx.height - marginBottom;
		contentWidth = contentRight - contentLeft;
		viewHeight = viewBottom - contentTop;

		for (int i = 0; i < itemCount; i++)
		{
			items[i].setScreen(this);
			items[i].layout();
		}

		layoutItems();

		if (contentHeight > viewHeight)
		{
			canScrollDown = true;
			canScrollUp = false;
		}

		GameScene.resetState(this);

		if (selectedIndex == -1)
			selectedIndex = findVisibleStart();

		// Must be set before selectItem, which otherwise only stores the index without computing
		// scrollTarget.
		layoutValid = true;
		selectItem(selectedIndex, -1);
		scrollPos = scrollTarget;
	}


	/**
	 * An item can hold the selection if isVisible is true or if it is taller than a third of the
	 * view; short items that are not visible are passed over by key navigation.
	 */
	private boolean isBreakpoint(final int index)
	{
		if (items[index].isVisible())
			return true;

		if (items[index].getHeight() > viewHeight / 3)
			return true;

		return false;
	}


	/**
	 * Returns the first item that is a breakpoint or at which the running height passes a third of
	 * the view, or 0 if none does. E.g. with view 206 (limit 68) and non-visible heights 20, 20,
	 * 40, it returns index 2, where the sum reaches 80.
	 */
	private int findVisibleStart()
	{
		int accumulatedHeight = 0;

		for (int i = 0; i < itemCount; i++)
		{
			accumulatedHeight += items[i].getHeight();

			if (isBreakpoint(i) || accumulatedHeight > viewHeight / 3)
				return i;
		}

		return 0;
	}




	public final void setStateWithHistory(final int newState, final int param)
	{
		setStateOpt(newState, param, true);
	}


	/**
	 * Optionally saves the current state, then resets and reloads: the state's chunk supplies
	 * stateFlag and entities, GameScene.onEvent reacts to the new state, and layout finishes the
	 * job. Any exception is caught here and not rethrown.
	 */
	public final void setStateOpt(final int newState, final int param, final boolean saveHistory)
	{
		try
		{
			final int prevState = state;

			// Nothing is saved for the initial -1 state, so backing out of the first state pops
			// the whole screen instead.
			if (saveHistory && prevState != -1)
			{
				if (history == null)
					history = new Stack();

				final Object[] historyEntry = {new Integer(state), new Integer(parentState), new Integer(selectedIndex), savedData};

				history.push(historyEntry);
			}

			reset();

			state = newState;
			parentState = param;

			// stateData must already be loaded for any state other than -1.
			if (newState != -1 && stateData[newState] != null)
			{
				final DataInputStream input = new DataInputStream(new ByteArrayInputStream(stateData[newState]));

				stateFlag = input.readByte();

				EntityLoader.loadEntities(this, input);
			}

			GameScene.onEvent(this, newState);
			layout();
		}

		catch (final Exception exception)
		{
			final String info = "Menu.setState(" + newState + ", " + param + ", " + saveHistory + ")";
		}
	}


	/**
	 * Reads the /mt resource into stateData only once. Each chunk keeps its two header bytes; each
	 * entry then copies one byte, its length byte, and length minus 3 groups of four bytes. E.g.
	 * an entry of length 5 copies 2 + 8 bytes.
	 */
	public static void loadStateData()
	{
		DataInputStream stream = null;

		if (stateData != null)
			return;

		try
		{
			stream = new DataInputStream(Util.openResource("/mt"));
			final byte count = stream.readByte();
			stateData = new byte[count][];

			for (int i = 0; i < count; i++)
			{
				final byte firstByte = stream.readByte();
				final byte entryCount = stream.readByte();

				final ByteArrayOutputStream chunkBuffer = new ByteArrayOutputStream();
				chunkBuffer.write(firstByte);
				chunkBuffer.write(entryCount);

				for (int j = 1; j <= entryCount; j++)
				{
					final byte entryLength = stream.readByte();
					chunkBuffer.write(stream.read());
					chunkBuffer.write(entryLength);

					for (int k = 3; k < (int) entryLength; k++)
					{
						chunkBuffer.write(stream.read());
						chunkBuffer.write(stream.read());
						chunkBuffer.write(stream.read());
						chunkBuffer.write(stream.read());
					}
				}

				final byte[] chunkBytes = chunkBuffer.toByteArray();
				stateData[i] = chunkBytes;
			}
		}

		catch (final Throwable throwable)
		{
			throwable.printStackTrace();
		}

		finally
		{
			try
			{
				stream.close();
			}
			catch (final Throwable throwable)
			{
			}
		}

	}


	/**
	 * The selected item gets the key first. Keys 2 and 5 move between breakpoints when the current
	 * item is visible; otherwise they scroll it and step to the neighbour at its edge. Key 6 runs
	 * commandId or activates the item, key 7 runs selectAction or activates it, and key 8 runs
	 * fireKey or pops the history. The result says whether anything changed.
	 */
	public final boolean handleKey(final int key, final boolean isRepeat)
	{
		boolean anyChange = true;

		MenuItem widgetItem = items[selectedIndex];
		// A menu with no items has no selected widget to hand the key to.
		boolean handled = itemCount != 0 && widgetItem.handleKey(key, isRepeat);

		if (handled)
			return anyChange;

		switch (key)
		{
			case 2: // up
				dirty = false;
				anyChange = false;

				if (itemCount == 0)
				{
					break;
				}

				if (items[selectedIndex].isVisible())
				{
					if (isRepeat)
					{
						break;
					}

					int target = selectedIndex - 1;

					if (target >= 0)
					{
						for (int candidate = target; candidate > 0; candidate--)
						{
							if (isBreakpoint(candidate))
							{
								target = candidate;
								break;
							}
						}
					}

					// The search stops at index 1, so index 0 is only reached as target itself. Moving
					// above the first selectable item wraps to the last one, if the menu wraps.
					if (target < 0 || target < findVisibleStart())
					{
						if (wrapAround)
							selectItem(itemCount - 1, key);
					}
					else
					{
						selectItem(target, key);
					}

					break;
				}

				// A non-visible item is read by scrolling 16 px per press. Only when the target
				// passes above its top, or above the top limit, does the selection move up or
				// wrap.
				scrollTarget -= 16;

				if (scrollTarget < itemOffsets[selectedIndex] || scrollTarget < viewHeight / 2)
				{
					if (selectedIndex > 0 && selectedIndex > findVisibleStart())
					{
						selectItem(selectedIndex - 1, key);
					}
					else if (isRepeat || !wrapAround)
					{
						scrollTarget = viewHeight / 2;
					}
					else
					{
						selectItem(itemCount - 1, key);
						return true;
					}

					break;
				}

				break;

			case 5: // down
				dirty = false;
				anyChange = false;

				if (itemCount == 0)
				{
					break;
				}

				if (items[selectedIndex].isVisible())
				{
					if (isRepeat)
					{
						break;
					}

					int target = selectedIndex + 1;

					if (target < itemCount)
					{
						for (int candidate = target; candidate < itemCount; candidate++)
						{
							if (isBreakpoint(candidate))
							{
								target = candidate;
								break;
							}
						}
					}

					if (target >= itemCount)
					{
						if (wrapAround)
							selectItem(0, key);
					}
					else
					{
						selectItem(target, key);
					}

					break;
				}

				scrollTarget += 16;

				// E.g. with an item spanning 100..300, presses from target 200 go 216, 232 and so
				// on until 300 is reached, which selects the next item.
				if (scrollTarget >= itemOffsets[selectedIndex + 1] || scrollTarget > contentHeight - viewHeight / 2)
				{
					if (selectedIndex < itemCount - 1)
					{
						selectItem(selectedIndex + 1, key);
					}
					else if (isRepeat || !wrapAround)
					{
						// At the end without wrapping, the target rests at the bottom limit, but
						// never above the top limit when the content is short.
						scrollTarget = contentHeight - viewHeight / 2;

						if (scrollTarget < viewHeight / 2)
						{
							scrollTarget = viewHeight / 2;
						}
					}
					else
					{
						selectItem(0, key);
						return true;
					}

					break;
				}

				break;

			case 6:
				if (commandId != -1 && !isRepeat)
				{
					// A menu-wide commandId takes priority over activating the selected item.
					HG.handleCommand(commandId, -1);
				}
				else if (itemCount == 0 || isRepeat)
				{
					anyChange = false;
				}
				else
				{
					anyChange = activateItem(selectedIndex);
				}

				break;

			case 7:
				if (selectAction != -1)
				{
					HG.handleCommand(selectAction, backAction);
				}
				else
				{
					anyChange = activateItem(selectedIndex);
				}
				break;

			case 8:
				if (fireKey != -1)
				{
					HG.handleCommand(fireKey, backKey);
					handled = true;
				}

				// Back pops a saved state only when no fireKey command ran.
				if (!handled && hasHistory())
				{
					popState();
					break;
				}

				anyChange = handled;
				break;

			default:
				anyChange = false;
				break;
		}

		// A key that changed nothing still counts as handled if GameScene reports the menu as
		// active.
		if (!anyChange)
		{
			anyChange = GameScene.isActive(this);
		}

		return anyChange;
	}


	/**
	 * Passes startX to the selected item when the drag ends inside the margins. A mostly vertical
	 * drag moves scrollPos by the y distance at once, clamped to the scroll range and without
	 * easing. The method always returns false.
	 */
	public final boolean handleDrag(final int startX, final int startY, final int endX, final int endY)
	{
		final int xDelta = Math.abs(endX - startX);
		final int yDelta = Math.abs(endY - startY);

		if (endX > marginLeft && endX < contentRight && endY > marginTop && endY < viewBottom)
			items[selectedIndex].handleAction(startX);

		if (yDelta > xDelta)
		{
			scrollPos += endY - startY;

			if (scrollPos > contentHeight - viewHeight / 2)
				scrollPos = contentHeight - viewHeight / 2;

			if (scrollPos < viewHeight / 2)
				scrollPos = viewHeight / 2;

			scrollTarget = scrollPos;
			dirty = false;
		}

		return false;
	}


	public final boolean handlePointer(int x, int y, final boolean pressed)
	{

		if (x <= marginLeft || x >= contentRight || y <= marginTop || y >= viewBottom)
		{
			return false;
		}
		else
		{
			// Converts a screen y to content y. E.g. with scrollPos 103, viewHeight 206 and
			// contentTop 61, a tap at y 100 maps to 100 + (103 - 103 - 61) = 39.
			int listOffset = y + (scrollPos - viewHeight / 2 - contentTop);
			int listNumber = -1;
			boolean activated = false;

			for (int listIndex = 0; listIndex < itemCount; listIndex++)
			{
				final MenuItem currentWidget = items[listIndex];

				int itemY = itemOffsets[listIndex];

				// Ranges include both ends, so a point on a shared boundary goes to the upper
				// item.
				if (listOffset >= itemY && listOffset <= itemY + currentWidget.getHeight())
				{
					listNumber = listIndex;
					break;
				}
			}

			// The tapped item is selected and offered the pointer first; on a press it is
			// activated if it did not take the pointer, and failing that commandId runs.
			if (listNumber != -1)
			{
				selectItem(listNumber, -1);

				activated = items[listNumber].handlePointer(x, listOffset, pressed);

				if (!activated && pressed)
					activated = activateItem(listNumber);
			}

			if (!activated && pressed)
			{

				if (commandId != -1)
				{
					HG.handleCommand(commandId, commandArg);
					activated = true;
				}
			}

			return activated;
		}

	}


	/**
	 * Restores the newest saved state without saving again, reselects its item, puts back
	 * savedData and snaps the scroll; with no history the whole screen is popped.
	 */
	public final void popState()
	{
		if (history != null && history.size() > 0)
		{
			final Object[] historyEntry = (Object[]) history.pop();

			setStateOpt(((Integer) historyEntry[0]).intValue(), ((Integer) historyEntry[1]).intValue(), false);
			selectItem((Integer) historyEntry[2], -1);

			savedData = historyEntry[3];
			scrollPos = scrollTarget;
		}
		else
		{
			HG.popScreen();
		}

	}


	/**
	 * Clamps index between findVisibleStart and the last selectable item, which is found by the
	 * same rule scanning up from the end. Indices at or above itemCount are ignored. Before layout
	 * it only stores the index; afterwards it re-lays out the old and new items with selectedIndex
	 * already updated, then recomputes the offsets.
	 */
	private void selectItem(int index, final int key)
	{
		if (itemCount <= 0 || index >= itemCount)
		{
			return;
		}
		else
		{
			final int first = findVisibleStart();
			int last = itemCount - 1;

			for (int bottomHeight = 0; last >= 0; last--)
			{
				bottomHeight += items[last].getHeight();

				if (isBreakpoint(last) || bottomHeight > viewHeight / 3)
					break;
			}

			if (last < 0)
				last = itemCount - 1;

			if (index < first)
				index = first;

			if (index >= last)
				index = last;

			if (!layoutValid)
			{
				selectedIndex = index;
				return;
			}

			final MenuItem oldWidget = items[selectedIndex];

			final MenuItem newWidget = items[index];

			int previous = selectedIndex;
			selectedIndex = index;
			oldWidget.layout();
			newWidget.layout();
			layoutItems();

			// A visible item is centred: e.g. offset 100 with height 40 gives target 120, which is
			// then clamped to the scroll range.
			if (newWidget.isVisible())
				scrollTarget = itemOffsets[index] + newWidget.getHeight() / 2;
			else if (oldWidget.isVisible())
			{
				scrollTarget = itemOffsets[index];
				index++;

				// Moving up onto a non-visible item from the one just below it aims at that item's
				// bottom edge, so scrolling up continues from where it ends.
				if (previous == index && key == 2)
					scrollTarget += newWidget.getHeight();
			}

			// The upper clamp comes first, so content shorter than the view settles at
			// viewHeight/2.
			if (scrollTarget > contentHeight - viewHeight / 2)
				scrollTarget = contentHeight - viewHeight / 2;

			if (scrollTarget < viewHeight / 2)
				scrollTarget = viewHeight / 2;

			dirty = false;
			return;
		}
	}

	
	/**
	 * Forces a full relayout while keeping the selection and the exact scroll position, so the
	 * view does not jump.
	 */
	public final void refresh() 
	{
		final int currentIndex = selectedIndex;
		final int currentScroll = scrollPos;
		layoutValid = false;
		layout();
		selectItem(currentIndex, -1);
		scrollPos = currentScroll;
	}


}
