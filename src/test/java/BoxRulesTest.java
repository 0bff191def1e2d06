import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of Sprite, UiLayer, MessageBox and BitmapFont on tiny data in the contract's formats. */
public class BoxRulesTest
{
	private static final int GREY = 0xFF808080;

	@BeforeClass
	public static void startGame() throws Exception
	{
		GameDriver.start();
		GameDriver.waitForState(-3);
	}

	/**
	 * Sprite: 2x3 module 0 (index 1, top-left pixel index 0) and 4x1 module 1 (index 2); frame -1
	 * puts them at (-1,-2) and (2,0); anim 0 = {-1}; variants 1 and 2 recolour index 1.
	 */
	private static byte[] sprite() throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(new byte[] {0, 0, 1, 2, 0, 0, -1, -1, -1, -2, 0, 1, 0, 2, 0, 0, 0, 1, 1, -1, -1});
		bos.write(new byte[] {2, 3, 3, 0, 0, 0, 0, -1, 0, 0, -1, -1, -1, 1, 1, 0, -1, 0, 1, 1, 0, 0, -1});
		bos.write(new byte[] {0, 2, 2, 3, 0, 1, 1, 1, 1, 1, 4, 1, 2, 2, 2, 2});
		return bos.toByteArray();
	}

	private static Sprite load(int pal) throws Exception
	{
		Sprite s = new Sprite();
		assertTrue(s.load(new ByteArrayInputStream(sprite()), pal));
		return s;
	}

	private static Image canvas()
	{
		Image img = Image.createImage(20, 20);
		Graphics g = img.getGraphics();
		g.setColor(GREY);
		g.fillRect(0, 0, 20, 20);
		return img;
	}

	private static int px(Image img, int x, int y)
	{
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0] | 0xFF000000;
	}

	@Test(timeout = 20000)
	public void spriteRefusesShortStreamsAndMeasuresFramesAsTheUnionOfParts() throws Exception
	{
		byte[] full = sprite();
		// Any cut before the last image's size bytes end
		for (int n = 0; n < full.length - 4; n++)
		{
			byte[] part = new byte[n];
			System.arraycopy(full, 0, part, 0, n);
			assertFalse("cut at " + n, new Sprite().load(new ByteArrayInputStream(part)));
		}
		assertFalse(new Sprite().load(null));
		Sprite s = load(0);
		assertEquals(7, s.getWidth((short)-1));
		assertEquals(3, s.getHeight((short)-1));
		assertEquals(1, s.getOffsetX((short)-1));
		assertEquals(2, s.getOffsetY((short)-1));
	}

	@Test
	public void spriteDrawsFramesAtThePivotInThePaletteVariantAndNothingOutOfRange() throws Exception
	{
		Image img = canvas();
		Graphics g = img.getGraphics();
		load(0).drawFrame(g, (short)0, 0, 10, 10);
		assertEquals(GREY, px(img, 9, 8));
		assertEquals(0xFFFF0000, px(img, 10, 8));
		assertEquals(0xFFFFFFFF, px(img, 15, 10));
		load(2).drawFrame(g, (short)0, 0, 10, 10);
		assertEquals(0xFF0000FF, px(img, 10, 8));
		Image none = canvas();
		Sprite s = load(1);
		s.drawFrame(none.getGraphics(), (short)0, 1, 10, 10);
		s.drawFrame(none.getGraphics(), (short)1, 0, 10, 10);
		s.draw(none.getGraphics(), (short)-2, 10, 10, true);
		for (int i = 0; i < 400; i++)
		{
			assertEquals(GREY, px(none, i % 20, i / 20));
		}
		s.draw(none.getGraphics(), (short)-1, 0, 0, false);
		assertEquals(0xFF00FF00, px(none, 1, 0));
	}

	/** Element 1 pins its right edge, 2 stretches across and keeps its vertical centre, 3 is hidden. */
	@Test
	public void panelLaysOutByModeAndDrawsHiddenElementsOnlyWhenAsked() throws Exception
	{
		UiLayer p = new UiLayer();
		p.load(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 100, 0, 50, 3,
				0, 1, 2, 1, 0, 10, 0, 5, 0, 20, 0, 10, 0,
				0, 2, 0, 14, 0, 0, 0, 0, 0, 100, 0, 50,
				0, 3, 2, 16, 0, 0, 0, 0, 0, 4, 0, 4, 0})));
		p.setBounds(7, 3, 140, 70);
		short[] r = new short[4];
		p.getElementRect(1, r);
		assertArrayEquals(new short[] {57, 8, 20, 10}, r);
		p.getElementRect(2, r);
		assertArrayEquals(new short[] {7, 13, 140, 50}, r);
		Image img = canvas();
		p.setBounds(0, 0, 100, 50);
		p.draw(img.getGraphics());
		int c = GameEngine.getConstant(0) | 0xFF000000;
		assertEquals(c, px(img, 12, 6));
		assertEquals(GREY, px(img, 1, 1));
		p.drawElement(img.getGraphics(), 3);
		assertEquals(c, px(img, 1, 1));
	}

	/** Items 10, 11 (disabled), 12; then no visible item and text taller than the box. */
	@Test
	public void boxSkipsHiddenItemsWrapsOnlyWhenAskedAndScrollsBareText() throws Exception
	{
		MessageBox b = new MessageBox();
		b.setup((byte)1, GameEngine.uiFont, "", 1, 0, 0, 100, 200, 0);
		for (int i = 10; i < 13; i++)
		{
			b.setItemLabel(i, "x" + i);
		}
		b.setItemEnabled(11, false);
		b.defaultAction = 77;
		b.resetSelection();
		assertEquals(2, b.itemIndexFor(1));
		int[] seq = {-2, 12, -2, 10, -1, 12};
		for (int i = 0; i < seq.length; i += 2)
		{
			b.handleKey(seq[i]);
			assertEquals(seq[i + 1], b.selectedAction());
		}
		b.setWrap(false);
		b.handleKey(-2);
		assertEquals(12, b.selectedAction());
		b.setItemEnabled(10, false);
		b.setItemEnabled(12, false);
		assertEquals(77, b.selectedAction());
		b.setup((byte)1, GameEngine.uiFont, "one two three four five six seven eight nine ten", 1, 0, 0, 40, 20, 0);
		int[] scroll = {-1, 0, -2, b.lineHeight, -1, 0};
		for (int i = 0; i < scroll.length; i += 2)
		{
			b.handleKey(scroll[i]);
			Field f = MessageBox.class.getDeclaredField("scroll");
			f.setAccessible(true);
			assertEquals(scroll[i + 1], f.getInt(b));
		}
	}

	/**
	 * Font: default width 2, line gap 1, glyph gap 1, height 4, glyphs 'A' 3 wide and 'b' 5 wide
	 * (blank pixels). "AAA AAA AAA" in 24 breaks at both spaces; ten A's in 20 are cut after five;
	 * "bb" in 4, each glyph wider than the line, takes a line a glyph.
	 */
	@Test(timeout = 20000)
	public void fontBorrowsTheOtherCaseAndWrapsAtSpacesOrInsideLongWords() throws Exception
	{
		byte[] d = new byte[54];
		System.arraycopy(new byte[] {2, 1, 1, 0, 2, 4, 65, 98, 0, 2, 0, 0, 0, -1, -1, -1, 0, 2, 3, 4}, 0, d, 0, 20);
		d[32] = 5;
		d[33] = 4;
		BitmapFont f = new BitmapFont();
		assertTrue(f.load(new ByteArrayInputStream(d)));
		assertEquals(3 + 1 + 5, f.getTextWidth("aB"));
		assertEquals(3 * 5 - 1, f.getWrappedHeight("AAA AAA AAA", 24));
		assertEquals(2 * 5 - 1, f.getWrappedHeight("AAAAAAAAAA", 20));
		assertEquals(2 * 5 - 1, f.getWrappedHeight("bb", 4));
	}
}
