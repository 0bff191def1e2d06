import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of images (modules), frames built from module placements around a pivot, and
 * animations that list frame or module ids. An id of 0 or more is module id; a negative id is
 * frame -id-1.
 */
public final class Sprite
{
	private Image[] images = new Image[0];
	// Per frame: module, dx, dy for each part; dx, dy place the module's top-left from the pivot
	private short[][] frames = new short[0][];
	// Per frame: pivot offset x, offset y, width, height of the box around all parts
	private short[] boxes = new short[0];
	private short[][] anims = new short[0][];
	
	public final boolean load(InputStream is)
	{
		return load(is, 0);
	}
	
	/**
	 * Reads a sprite with palette variant pal; returns false on a null, short or bad stream.
	 * <pre>
	 * u8  flags          bit0: per-image flag byte present, bit1: images mirrored
	 * s16 F              frames; frame k has id -(k+1)
	 * F x { u8 P; P x (s16 module, s16 dx, s16 dy) }
	 * s16 A              animations
	 * A x { u8 n; n x s16 id }
	 * image sheet with inline palette (GameEngine.loadImageSheetPart) to the end of the stream
	 * </pre>
	 */
	public final boolean load(InputStream is, int pal)
	{
		if (is == null)
		{
			return false;
		}
		try
		{
			DataInputStream dis = new DataInputStream(is);
			int flags = dis.readUnsignedByte();
			short[][] f = new short[dis.readShort()][];
			for (int k = 0; k < f.length; k++)
			{
				f[k] = new short[dis.readUnsignedByte() * 3];
				for (int i = 0; i < f[k].length; i++)
				{
					f[k][i] = dis.readShort();
				}
			}
			short[][] a = new short[dis.readShort()][];
			for (int k = 0; k < a.length; k++)
			{
				a[k] = new short[dis.readUnsignedByte()];
				for (int i = 0; i < a[k].length; i++)
				{
					a[k][i] = dis.readShort();
				}
			}
			Image[] sheet = GameEngine.loadImageSheetPart(is, true, pal, null, 0, 1, (flags & 1) != 0, (byte)((flags >> 1) & 1));
			if (sheet == null)
			{
				return false;
			}
			images = sheet;
			frames = f;
			anims = a;
			// Frame boxes: the union of the parts, a missing image counting as 0x0
			boxes = new short[f.length * 4];
			for (int k = 0; k < f.length; k++)
			{
				int minX = 0;
				int minY = 0;
				int maxX = 0;
				int maxY = 0;
				for (int i = 0; i < f[k].length; i += 3)
				{
					Image im = image(f[k][i]);
					int x = f[k][i + 1];
					int y = f[k][i + 2];
					int r = x + (im == null ? 0 : im.getWidth());
					int b = y + (im == null ? 0 : im.getHeight());
					if (i == 0 || x < minX)
						minX = x;
					if (i == 0 || y < minY)
						minY = y;
					if (i == 0 || r > maxX)
						maxX = r;
					if (i == 0 || b > maxY)
						maxY = b;
				}
				boxes[k * 4] = (short)-minX;
				boxes[k * 4 + 1] = (short)-minY;
				boxes[k * 4 + 2] = (short)(maxX - minX);
				boxes[k * 4 + 3] = (short)(maxY - minY);
			}
			return true;
		} catch (Throwable ex)
		{
			try
			{
				is.close();
			} catch (Exception closeException) {}
			return false;
		}
	}
	
	private Image image(int id)
	{
		if (id >= 0 && id < images.length)
		{
			return images[id];
		}
		return null;
	}
	
	/**
	 * Index into boxes of frame id's box, or -1 when id is not a loaded frame.
	 */
	private int box(short id)
	{
		int k = -id - 1;
		if (id < 0 && k < frames.length)
		{
			return k * 4;
		}
		return -1;
	}
	
	/**
	 * Draws a module with its top-left at (x, y). A frame is drawn with its pivot at (x, y) when
	 * anchored, otherwise with the top-left of its box there. Unknown ids draw nothing.
	 */
	public final void draw(Graphics g, short id, int x, int y, boolean anchored)
	{
		if (id >= 0)
		{
			Image im = image(id);
			if (im != null)
			{
				g.drawImage(im, x, y, Graphics.TOP|Graphics.LEFT);
			}
			return;
		}
		int b = box(id);
		if (b < 0)
		{
			return;
		}
		if (!anchored)
		{
			x += boxes[b];
			y += boxes[b + 1];
		}
		short[] parts = frames[-id - 1];
		for (int i = 0; i < parts.length; i += 3)
		{
			Image im = image(parts[i]);
			if (im != null)
			{
				g.drawImage(im, x + parts[i + 1], y + parts[i + 2], Graphics.TOP|Graphics.LEFT);
			}
		}
	}
	
	/**
	 * Draws entry frameIdx of animation anim with its pivot at (x, y).
	 */
	public final void drawFrame(Graphics g, short anim, int frameIdx, int x, int y)
	{
		draw(g, getFrameId(anim, frameIdx), x, y, true);
	}
	
	/**
	 * Draws id centred in rect {x, y, w, h}, clipped to it; the clip is restored.
	 */
	public final void drawInRect(Graphics g, short id, short[] rect)
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(rect[0], rect[1], rect[2], rect[3]);
		draw(g, id, rect[0] + (rect[2] - getWidth(id)) / 2, rect[1] + (rect[3] - getHeight(id)) / 2, false);
		g.setClip(cx, cy, cw, ch);
	}
	
	/**
	 * Fills the rectangle by repeating id's box from (x, y) across and down, clipped to the
	 * rectangle; the clip is restored.
	 */
	public final void drawStretched(Graphics g, short id, int x, int y, int w, int h)
	{
		int sw = getWidth(id);
		int sh = getHeight(id);
		if (sw <= 0 || sh <= 0)
		{
			return;
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += sh)
		{
			for (int tx = x; tx < x + w; tx += sw)
			{
				draw(g, id, tx, ty, false);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}
	
	public final short getWidth(short id)
	{
		if (id >= 0)
		{
			Image im = image(id);
			return (short)(im == null ? 0 : im.getWidth());
		}
		int b = box(id);
		return b < 0 ? 0 : boxes[b + 2];
	}
	
	public final short getHeight(short id)
	{
		if (id >= 0)
		{
			Image im = image(id);
			return (short)(im == null ? 0 : im.getHeight());
		}
		int b = box(id);
		return b < 0 ? 0 : boxes[b + 3];
	}
	
	/**
	 * Distance from the left of a frame's box to its pivot; 0 for modules.
	 */
	public final short getOffsetX(short id)
	{
		int b = box(id);
		return b < 0 ? 0 : boxes[b];
	}
	
	public final short getOffsetY(short id)
	{
		int b = box(id);
		return b < 0 ? 0 : boxes[b + 1];
	}
	
	public final int frameCount(short anim)
	{
		if (anim >= 0 && anim < anims.length)
		{
			return anims[anim].length;
		}
		return 0;
	}
	
	/**
	 * The id stored at entry frameIdx of animation anim, or an id that draws nothing.
	 */
	public final short getFrameId(short anim, int frameIdx)
	{
		if (frameIdx >= 0 && frameIdx < frameCount(anim))
		{
			return anims[anim][frameIdx];
		}
		return Short.MIN_VALUE;
	}
	
	public final short getFrameWidth(short anim, int frameIdx)
	{
		return getWidth(getFrameId(anim, frameIdx));
	}
	
	public final short getFrameHeight(short anim, int frameIdx)
	{
		return getHeight(getFrameId(anim, frameIdx));
	}
}
