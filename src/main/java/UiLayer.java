import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A panel: elements with ids, each a rectangle that follows the panel's bounds and may draw a
 * sprite, a filled rectangle or an outline.
 */
public final class UiLayer
{
	/** Design size from the data; it never changes. */
	public short width;
	public short height;
	/** Design height adjusted by the last resizeElement. */
	public short contentHeight;
	
	private short[] ids = new short[0];
	private byte[] kinds;
	private byte[] modes;
	private boolean[] hidden;
	// Per element: x, y, w, h in design coordinates
	private short[] design;
	// Per element: x, y, w, h from the last setBounds
	private short[] rects;
	// Per element: sprite slot or constant index, sprite id, sprite draw mode
	private short[] args;
	private int boundsW;
	private int boundsH;
	private static final short[] rectBuffer = new short[4];
	
	/**
	 * Reads one panel record.
	 * <pre>
	 * s16 width, s16 height       design size
	 * u8  E                       element count
	 * E x { s16 id;
	 *       u8  kind;             0 area (draws nothing), 1 sprite, 2 fill, 3 outline
	 *       u8  flags;            bits 0-1 horizontal, bits 2-3 vertical mode (0 pin start,
	 *                             1 pin end, 2 stretch, 3 keep centre); bit 4 starts hidden
	 *       s16 x, y, w, h;       design rectangle relative to the panel origin
	 *       kind 1: u8 slot, s16 spriteId, u8 mode   (mode 0 top-left, 1 centred, 2 tiled,
	 *                                                 3 x, y is the pivot)
	 *       kind 2, 3: u8 constIndex                 (colour GameEngine.getConstant) }
	 * </pre>
	 */
	public final void load(DataInputStream dis) throws IOException
	{
		width = dis.readShort();
		height = dis.readShort();
		int count = dis.readUnsignedByte();
		ids = new short[count];
		kinds = new byte[count];
		modes = new byte[count];
		hidden = new boolean[count];
		design = new short[count * 4];
		rects = new short[count * 4];
		args = new short[count * 3];
		for (int i = 0; i < count; i++)
		{
			ids[i] = dis.readShort();
			kinds[i] = dis.readByte();
			modes[i] = dis.readByte();
			hidden[i] = (modes[i] & 16) != 0;
			for (int j = 0; j < 4; j++)
			{
				design[i * 4 + j] = dis.readShort();
			}
			switch (kinds[i])
			{
				case 1:
					args[i * 3] = (short)dis.readUnsignedByte();
					args[i * 3 + 1] = dis.readShort();
					args[i * 3 + 2] = (short)dis.readUnsignedByte();
					break;
				case 2:
				case 3:
					args[i * 3] = (short)dis.readUnsignedByte();
					break;
			}
		}
	}
	
	/**
	 * Runs once every panel is loaded: lays the elements out at the design size.
	 */
	public final void init()
	{
		contentHeight = height;
		setBounds(0, 0, width, height);
	}
	
	/**
	 * Places the panel and lays out every element: each axis pins the element to the start or
	 * end, stretches it, or keeps its centre as the bounds differ from the design size.
	 */
	public final void setBounds(int x, int y, int w, int h)
	{
		boundsW = w;
		boundsH = h;
		for (int i = 0; i < ids.length; i++)
		{
			place(i * 4, modes[i] & 3, x, w - width);
			place(i * 4 + 1, (modes[i] >> 2) & 3, y, h - height);
		}
	}
	
	/**
	 * Lays out one axis of an element; at is the design position's index, size is at + 2.
	 */
	private void place(int at, int mode, int base, int delta)
	{
		int pos = base + design[at];
		int size = design[at + 2];
		switch (mode)
		{
			case 1:
				pos += delta;
				break;
			case 2:
				size = Math.max(0, size + delta);
				break;
			case 3:
				pos += delta / 2;
				break;
		}
		rects[at] = (short)pos;
		rects[at + 2] = (short)size;
	}
	
	private int indexOf(int id)
	{
		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i] == id)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Copies element id's laid-out rectangle {x, y, w, h} into out; zeros for an unknown id.
	 */
	public final void getElementRect(int id, short[] out)
	{
		int i = indexOf(id);
		for (int j = 0; j < 4; j++)
		{
			out[j] = i < 0 ? 0 : rects[i * 4 + j];
		}
	}
	
	public final void setElementVisible(int id, boolean visible)
	{
		int i = indexOf(id);
		if (i >= 0)
		{
			hidden[i] = !visible;
		}
	}
	
	/**
	 * Sets contentHeight to the panel height that gives element id the height h when the
	 * element stretches vertically; the design rectangles stay as they are.
	 */
	public final void resizeElement(int id, int w, int h)
	{
		int i = indexOf(id);
		if (i >= 0)
		{
			contentHeight = (short)(height + h - design[i * 4 + 3]);
		}
	}
	
	/**
	 * Draws the visible elements in order, leaving the caller's clip as it was.
	 */
	public final void draw(Graphics g)
	{
		for (int i = 0; i < ids.length; i++)
		{
			if (!hidden[i])
			{
				drawIndex(g, i);
			}
		}
	}
	
	/**
	 * Draws element id at its current rectangle, visible or not.
	 */
	public final void drawElement(Graphics g, int id)
	{
		int i = indexOf(id);
		if (i >= 0)
		{
			drawIndex(g, i);
		}
	}
	
	public final void drawAt(Graphics g, int x, int y)
	{
		setBounds(x, y, boundsW, boundsH);
		draw(g);
	}
	
	public final void drawInBounds(Graphics g, int x, int y, int w, int h)
	{
		setBounds(x, y, w, h);
		draw(g);
	}
	
	private void drawIndex(Graphics g, int i)
	{
		int x = rects[i * 4];
		int y = rects[i * 4 + 1];
		int w = rects[i * 4 + 2];
		int h = rects[i * 4 + 3];
		int arg = args[i * 3];
		if (kinds[i] == 2 || kinds[i] == 3)
		{
			g.setColor(GameEngine.getConstant(arg));
			if (kinds[i] == 2)
			{
				g.fillRect(x, y, w, h);
			}
			else if (w > 0 && h > 0)
			{
				g.drawRect(x, y, w - 1, h - 1);
			}
			return;
		}
		Sprite sprite;
		if (kinds[i] != 1 || (sprite = GameEngine.getSprite(arg)) == null)
		{
			return;
		}
		short id = args[i * 3 + 1];
		switch (args[i * 3 + 2])
		{
			case 0:
				sprite.draw(g, id, x, y, false);
				break;
			case 1:
				rectBuffer[0] = (short)x;
				rectBuffer[1] = (short)y;
				rectBuffer[2] = (short)w;
				rectBuffer[3] = (short)h;
				sprite.drawInRect(g, id, rectBuffer);
				break;
			case 2:
				sprite.drawStretched(g, id, x, y, w, h);
				break;
			default:
				sprite.draw(g, id, x, y, true);
				break;
		}
	}
}
