import javax.microedition.lcdui.Graphics;

/**
 * One menu or dialog box: a title drawn in the frame's title element, then body text and the
 * enabled command items below it in one column that scrolls inside the frame's list element.
 * GameEngine fills it from the menu script.
 */
public final class MessageBox
{
	/** 1 menu (the next menu stacks on it), 2 and 3 dialogs (replaced by the next menu). */
	public byte type;
	public String title;
	/** Command ids, or -1. defaultAction is selected when no item is visible. */
	public short defaultAction;
	public short backAction;
	public short leftSoftKey;
	public short rightSoftKey;
	/** Centres the content vertically in the list area when it is shorter than the area. */
	public boolean autoSize;
	/** Scroll step of the text when no item is visible. */
	public short lineHeight;
	/** Least content height used when centring. */
	public int minHeight;
	/** x, y, w, h of the box. */
	public short[] bounds = new short[4];
	/** Item labels in insertion order; disabled items are hidden. */
	public String[] labels = new String[0];
	
	private short[] commands = new short[0];
	private boolean[] enabled = new boolean[0];
	private int itemCount;
	// Index into labels, or -1
	private int selected;
	
	private BitmapFont font;
	private String text;
	private short align;
	private int gap;
	private UiLayer frame;
	private short titleEl;
	private short textEl;
	private short listEl;
	private short upEl;
	private short downEl;
	private boolean wrap;
	
	// Set by layout: the list area, the text element, the text height, the content top within
	// the area, and each visible item's top (from the content top) and height
	private final short[] area = new short[4];
	private final short[] textRect = new short[4];
	private int textHeight;
	private int top;
	private int[] itemTops = new int[0];
	private int[] itemHeights = new int[0];
	private int scroll;
	private int maxScroll;
	private static final short[] titleRect = new short[4];
	
	public MessageBox()
	{
		clear();
	}
	
	/**
	 * Empties the box completely, including its items, frame and font.
	 */
	public final void clear()
	{
		type = 0;
		font = null;
		frame = null;
		titleEl = -1;
		wrap = true;
		autoSize = false;
		lineHeight = 0;
		minHeight = 0;
		align = 1;
		gap = 0;
		for (int i = 0; i < 4; i++)
		{
			bounds[i] = 0;
		}
		itemCount = 0;
		reset();
	}
	
	/**
	 * Clears the content (title, text, selection, scroll, actions and soft keys) but keeps the
	 * type, frame, font, bounds and items.
	 */
	public final void reset()
	{
		title = null;
		text = "";
		selected = -1;
		scroll = 0;
		defaultAction = -1;
		backAction = -1;
		leftSoftKey = -1;
		rightSoftKey = -1;
	}
	
	/**
	 * align is BitmapFont's alignment for the body text (1 left, 2 right, 3 centre) and gap the
	 * pixels between the text and each item.
	 */
	public final void setup(byte type, BitmapFont font, String text, int align, int x, int y, int w, int h, int gap)
	{
		this.type = type;
		this.font = font;
		this.align = (short)align;
		this.gap = gap;
		bounds[0] = (short)x;
		bounds[1] = (short)y;
		bounds[2] = (short)w;
		bounds[3] = (short)h;
		lineHeight = font == null ? 0 : font.getLineHeight();
		setText(text);
	}
	
	/**
	 * The frame panel and its element ids: title (-1 for none), body text, list area and the
	 * up and down arrows shown while the content can scroll that way.
	 */
	public final void setFrame(UiLayer frame, short titleEl, short textEl, short listEl, short upEl, short downEl)
	{
		this.frame = frame;
		this.titleEl = titleEl;
		this.textEl = textEl;
		this.listEl = listEl;
		this.upEl = upEl;
		this.downEl = downEl;
	}
	
	/**
	 * Whether moving past the first or last item goes round to the other end.
	 */
	public final void setWrap(boolean wrap)
	{
		this.wrap = wrap;
	}
	
	public final void setText(String s)
	{
		text = s == null ? "" : s;
		scroll = 0;
		layout();
	}
	
	/**
	 * Places the frame at bounds and measures the text and the visible items in its list area.
	 */
	public final void layout()
	{
		if (font == null)
		{
			return;
		}
		if (frame != null)
		{
			frame.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
			frame.getElementRect(listEl, area);
			frame.getElementRect(textEl, textRect);
		}
		else
		{
			for (int i = 0; i < 4; i++)
			{
				area[i] = textRect[i] = bounds[i];
			}
		}
		int h = textHeight = textRect[2] > 0 ? font.getWrappedHeight(text, textRect[2]) : 0;
		int n = visibleCount();
		if (itemTops.length < n)
		{
			itemTops = new int[n];
			itemHeights = new int[n];
		}
		for (int v = 0; v < n; v++)
		{
			if (h > 0)
			{
				h += gap;
			}
			itemTops[v] = h;
			itemHeights[v] = area[2] > 0 ? GameEngine.instance.drawMenuItemLabel(null, this, v, 0, 0, area[2], 0, 0, false) : 0;
			h += itemHeights[v];
		}
		top = 0;
		if (autoSize)
		{
			top = Math.max(0, (area[3] - Math.max(h, minHeight)) / 2);
		}
		maxScroll = Math.max(0, top + h - area[3]);
		scrollBy(0);
	}
	
	private void scrollBy(int d)
	{
		scroll = Math.max(0, Math.min(maxScroll, scroll + d));
	}
	
	private int find(int cmd)
	{
		for (int i = 0; i < itemCount; i++)
		{
			if (commands[i] == cmd)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Sets the label of item cmd, adding the item (enabled) at the end when it is new.
	 */
	public final void setItemLabel(int cmd, String s)
	{
		int i = find(cmd);
		if (i < 0)
		{
			if (itemCount == commands.length)
			{
				short[] c = new short[itemCount + 4];
				boolean[] e = new boolean[itemCount + 4];
				String[] l = new String[itemCount + 4];
				System.arraycopy(commands, 0, c, 0, itemCount);
				System.arraycopy(enabled, 0, e, 0, itemCount);
				System.arraycopy(labels, 0, l, 0, itemCount);
				commands = c;
				enabled = e;
				labels = l;
			}
			i = itemCount++;
			commands[i] = (short)cmd;
			enabled[i] = true;
		}
		labels[i] = s == null ? "" : s;
	}
	
	/**
	 * Shows or hides item cmd; unknown commands are ignored.
	 */
	public final void setItemEnabled(int cmd, boolean b)
	{
		int i = find(cmd);
		if (i >= 0)
		{
			enabled[i] = b;
		}
	}
	
	private int visibleCount()
	{
		int n = 0;
		for (int i = 0; i < itemCount; i++)
		{
			if (enabled[i])
			{
				n++;
			}
		}
		return n;
	}
	
	/**
	 * The labels index of the visibleIdx-th enabled item, or -1.
	 */
	public final int itemIndexFor(int visibleIdx)
	{
		for (int i = 0; i < itemCount; i++)
		{
			if (enabled[i] && visibleIdx-- == 0)
			{
				return i;
			}
		}
		return -1;
	}
	
	private int visibleIndexOf(int index)
	{
		if (index < 0 || index >= itemCount || !enabled[index])
		{
			return -1;
		}
		int v = 0;
		for (int i = 0; i < index; i++)
		{
			if (enabled[i])
			{
				v++;
			}
		}
		return v;
	}
	
	/**
	 * Moves a hidden or missing selection to the next enabled item, else the previous one.
	 */
	private void fixSelection()
	{
		if (visibleIndexOf(selected) >= 0)
		{
			return;
		}
		int from = Math.max(0, Math.min(selected, itemCount));
		for (int i = from; i < itemCount; i++)
		{
			if (enabled[i])
			{
				selected = i;
				return;
			}
		}
		for (int i = from - 1; i >= 0; i--)
		{
			if (enabled[i])
			{
				selected = i;
				return;
			}
		}
		selected = -1;
	}
	
	/**
	 * Scrolls just enough to show the selected item.
	 */
	private void showSelection()
	{
		int v = visibleIndexOf(selected);
		if (v < 0 || v >= itemTops.length)
		{
			return;
		}
		int y = top + itemTops[v];
		if (y + itemHeights[v] - scroll > area[3])
		{
			scroll = y + itemHeights[v] - area[3];
		}
		if (y < scroll)
		{
			scroll = y;
		}
		scrollBy(0);
	}
	
	public final void selectItem(int cmd)
	{
		int i = find(cmd);
		if (i >= 0)
		{
			selected = i;
		}
	}
	
	/**
	 * Selects the first visible item and scrolls to the top.
	 */
	public final void resetSelection()
	{
		selected = -1;
		fixSelection();
		scroll = 0;
	}
	
	/**
	 * Keeps the selection on a visible item and lays the box out again, keeping the scroll, so a
	 * page whose text was just set opens at its top.
	 */
	public final void refresh()
	{
		fixSelection();
		layout();
	}
	
	/**
	 * The command of the selected item, or defaultAction when no item is visible.
	 */
	public final int selectedAction()
	{
		fixSelection();
		if (selected < 0)
		{
			return defaultAction;
		}
		return commands[selected];
	}
	
	/**
	 * Up (-1) and down (-2) move the selection; at the first or last item they scroll the text
	 * while there is more of it that way, then wrap round if wrapping is on. Without visible
	 * items they scroll the text by lineHeight. Other keys are ignored.
	 */
	public final void handleKey(int key)
	{
		if (key != -1 && key != -2)
		{
			return;
		}
		int d = key == -1 ? -1 : 1;
		fixSelection();
		int n = visibleCount();
		int v = visibleIndexOf(selected) + d;
		if (n == 0 || v < 0 || v >= n)
		{
			if (n == 0 || (d < 0 ? scroll > 0 : scroll < maxScroll) || !wrap)
			{
				scrollBy(d * lineHeight);
				return;
			}
			v = d < 0 ? n - 1 : 0;
		}
		selected = itemIndexFor(v);
		showSelection();
	}
	
	public final void draw(Graphics g)
	{
		drawBox(g);
		drawText(g);
	}
	
	/**
	 * Lays the box out and draws the frame, with each arrow shown only while the content can
	 * scroll that way, then the title.
	 */
	public final void drawBox(Graphics g)
	{
		layout();
		if (frame == null)
		{
			return;
		}
		frame.setElementVisible(upEl, scroll > 0);
		frame.setElementVisible(downEl, scroll < maxScroll);
		frame.draw(g);
		frame.setElementVisible(upEl, true);
		frame.setElementVisible(downEl, true);
		if (titleEl >= 0)
		{
			frame.getElementRect(titleEl, titleRect);
			GameEngine.instance.drawMenuText(g, this, titleRect[0], titleRect[1], titleRect[2], titleRect[3]);
		}
	}
	
	/**
	 * Draws the text and the visible items, the selected one highlighted, clipped to the list
	 * area within the caller's clip, which is restored.
	 */
	public final void drawText(Graphics g)
	{
		if (font == null)
		{
			return;
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(area[0], area[1], area[2], area[3]);
		int y = area[1] + top - scroll;
		if (textHeight > 0)
		{
			font.drawWrapped(g, text, textRect[0], y, textRect[2], align, 10000, 0, 32767, false);
		}
		int sel = visibleIndexOf(selected);
		int n = Math.min(visibleCount(), itemTops.length);
		for (int v = 0; v < n; v++)
		{
			int itemY = y + itemTops[v];
			if (itemY < area[1] + area[3] && itemY + itemHeights[v] > area[1])
			{
				GameEngine.instance.drawMenuItemLabel(g, this, v, area[0], itemY, area[2], area[1], area[3], v == sel);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}
	
	/**
	 * Draws the soft-key hints in the bottom corners over the whole screen.
	 */
	public final void drawSoftKeys(Graphics g)
	{
		g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		GameEngine.instance.drawKeyHint(g, true, GameEngine.leftSoftKey, GameEngine.prevLeftSoftKey);
		GameEngine.instance.drawKeyHint(g, false, GameEngine.rightSoftKey, GameEngine.prevRightSoftKey);
	}
}
