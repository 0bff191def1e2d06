import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under the jobs: resource lookup, text markers and the chunked save container. */
public class ResourceRulesTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		GameDriver.start();
		GameDriver.waitForState(-3);
	}

	/** Every entry of each bundle, opened by its id, is exactly its slice of the bundle file. */
	@Test
	public void bundleEntriesAndRawFilesOpenByTheirIds() throws Exception
	{
		int[] bundles = {2000, 3000, 5000};
		for (int b = 0; b < bundles.length; b++)
		{
			byte[] raw = bytes(GameEngine.class.getResourceAsStream("/" + bundles[b]));
			DataInputStream h = new DataInputStream(new ByteArrayInputStream(raw));
			h.readInt();
			int n = h.readByte();
			int[] ids = new int[n];
			for (int i = 0; i < n; i++)
			{
				ids[i] = h.readShort();
			}
			int start = h.readInt();
			for (int i = 0; i < n; i++)
			{
				int end = h.readInt();
				assertArrayEquals("entry " + ids[i], Arrays.copyOfRange(raw, start, end), bytes(GameEngine.openResource(ids[i])));
				start = end;
			}
		}
		// An entry stays readable after the next call closes the raw stream; a raw id is the file
		byte[] expected = bytes(GameEngine.openResource(3002));
		DataInputStream entry = GameEngine.openResource(3002);
		assertArrayEquals(bytes(GameEngine.class.getResourceAsStream("/700")), bytes(GameEngine.openResource(700)));
		assertArrayEquals(expected, bytes(entry));
		assertNull(GameEngine.openResource(-1));
	}

	/** ~403~ becomes the key text of the current control mode; a negative id is empty. */
	@Test
	public void keyLayoutMarkerFollowsTheControlMode() throws Exception
	{
		int mode = GameState.mode;
		try
		{
			for (int m = 0; m < 3; m++)
			{
				GameState.mode = m;
				String s = GameEngine.getText(269);
				assertTrue(s, s.endsWith(GameEngine.getText(263 + m)) && s.indexOf('~') < 0);
			}
		}
		finally
		{
			GameState.mode = mode;
		}
		assertEquals("", GameEngine.getText(-1));
	}

	/**
	 * A payload over 4096 bytes is split into name~0, name~1 and joined again; a shorter save
	 * leaves no old chunk behind; a header with a wrong length is refused; no stores give null.
	 */
	@Test
	public void saveContainerSplitsJoinsAndChecksItsLength() throws Exception
	{
		byte[] big = new byte[5000];
		for (int i = 0; i < big.length; i++)
		{
			big[i] = (byte)(i * 7);
		}
		assertEquals(Boolean.TRUE, save("hpt", big));
		List stores = Arrays.asList(RecordStore.listRecordStores());
		assertTrue(stores.contains("hpt~1") && !stores.contains("hpt~2"));
		assertArrayEquals(big, load("hpt"));
		byte[] small = {1, 2, 3};
		save("hpt", small);
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("hpt~1"));
		assertArrayEquals(small, load("hpt"));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(305419896);
		dos.writeInt(-2023406815);
		dos.writeInt(2);
		dos.write(small);
		RecordStore rs = RecordStore.openRecordStore("hpt~0", false);
		rs.setRecord(1, bos.toByteArray(), 0, bos.size());
		rs.closeRecordStore();
		assertArrayEquals(new byte[1], load("hpt"));
		RecordStore.deleteRecordStore("hpt~0");
		assertNull(load("hpt"));
	}

	private static Object save(String name, byte[] data) throws Exception
	{
		Method m = GameEngine.class.getDeclaredMethod("writeRecordStores", String.class, byte[].class,
				boolean.class, boolean.class, boolean.class);
		m.setAccessible(true);
		return m.invoke(GameEngine.instance, name, data, true, true, true);
	}

	private static byte[] load(String name) throws Exception
	{
		Method m = GameEngine.class.getDeclaredMethod("readRecordChunks", String.class, boolean.class);
		m.setAccessible(true);
		return (byte[])m.invoke(GameEngine.instance, name, false);
	}

	private static byte[] bytes(InputStream is) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[256];
		for (int n; (n = is.read(buf)) > 0;)
		{
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
