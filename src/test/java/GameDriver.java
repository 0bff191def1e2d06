/*
 * Runs the game inside the test JVM under the headless emulator and drives it only through the
 * canvas's key handlers and polling. Every wait polls a Condition every 20 ms for up to 20 s, then
 * fails naming the engine state, menu and game state. The waits require GameEngine.dirty to be
 * false. press also waits until the screen isn't repainting and the engine's event queue is empty,
 * before the key and after both press and release, so each key is taken alone. Private engine
 * fields are read by reflection through get.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the real GameApp in the emulator inside the test JVM (in-memory record stores) and
 * drives it as a user would: keys go through GameCanvas.keyPressed/keyReleased.
 */
final class GameDriver
{
	interface Condition
	{
		boolean holds() throws Exception;
	}

	static GameCanvas canvas;

	static void start() throws Exception
	{
		// A resizable 240 by 320 device that loads GameApp through the system class loader, with
		// properties from target/game.jad.
		Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system",
				"--propertiesjad", "target/game.jad", "GameApp"});
		waitFor("the canvas", new Condition()
		{
			public boolean holds() throws Exception
			{
				// The canvas is ready only once the engine instance has its display field set and
				// that display shows a GameCanvas.
				return GameEngine.instance != null && get(GameEngine.instance, "display") != null
						&& Display.getDisplay(GameEngine.instance).getCurrent() instanceof GameCanvas;
			}
		});
		canvas = (GameCanvas)Display.getDisplay(GameEngine.instance).getCurrent();
	}

	/** Starts the game and answers the first menus: language 0 (if asked) and sound off. */
	static void startToMainMenu() throws Exception
	{
		start();
		waitFor("menu 24 or 17", new Condition()
		{
			public boolean holds() throws Exception
			{
				return (menu() == 24 || menu() == 17) && !GameEngine.dirty && GameEngine.elapsedTime > 600;
			}
		});
		// With menu 24 first, key 53 answers it and menu 17 must follow; item 39 on 17 must reach
		// main menu 9.
		if (menu() == 24)
		{
			press(53);
			waitForMenu(17);
		}
		select(39);
		waitForMenu(9);
	}

	static void waitFor(String what, Condition c) throws Exception
	{
		// The deadline counts from the first check; a timeout reports where the game stood.
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " (state " + GameEngine.state
						+ ", menu " + menu() + ", game state " + GameState.currentState + ")");
			}
			Thread.sleep(20);
		}
	}

	static void waitForState(final int state) throws Exception
	{
		waitFor("state " + state, new Condition()
		{
			public boolean holds()
			{
				return GameEngine.state == state && !GameEngine.dirty;
			}
		});
	}

	static void waitForMenu(final int id) throws Exception
	{
		waitFor("menu " + id, new Condition()
		{
			public boolean holds() throws Exception
			{
				// A menu counts only in engine state -3, painted, and once elapsedTime passes 600.
				return GameEngine.state == -3 && menu() == id && !GameEngine.dirty
						&& GameEngine.elapsedTime > 600;
			}
		});
	}

	static void waitForGameState(final int id) throws Exception
	{
		waitFor("game state " + id, new Condition()
		{
			public boolean holds()
			{
				return GameState.currentState == id && !GameEngine.dirty;
			}
		});
	}

	/** Presses and releases a key once the current screen has been painted and the queue is free. */
	static void press(int key) throws Exception
	{
		waitFor("a painted screen", new Condition()
		{
			public boolean holds() throws Exception
			{
				return !GameEngine.dirty && !GameEngine.repainting && queueFree();
			}
		});
		canvas.keyPressed(key);
		waitFor("the key to be taken", new Condition()
		{
			public boolean holds() throws Exception
			{
				return queueFree();
			}
		});
		// The release goes in only after the queue has taken the press.
		canvas.keyReleased(key);
		waitFor("the release to be taken", new Condition()
		{
			public boolean holds() throws Exception
			{
				return queueFree();
			}
		});
		// The empty block waits until no thread holds GameEngine.lock, so fields read after press
		// come after that holder's writes.
		synchronized (GameEngine.lock)
		{
		}
	}

	static void press(int key, int times) throws Exception
	{
		for (int i = 0; i < times; i++)
		{
			press(key);
		}
	}

	/** Moves the selection of the current menu to command cmd with 8 (then 2 at the end), then presses 5. */
	static void select(int cmd) throws Exception
	{
		MessageBox box = GameEngine.instance.getCurrentMenu();
		int key = 56;
		// Key 56 is pressed while the selection keeps moving, then key 50 once a press leaves it
		// unchanged, at most 40 presses in all; cmd is found if either walk passes it.
		for (int i = 0; i < 40 && box.selectedAction() != cmd; i++)
		{
			int before = box.selectedAction();
			press(key);
			if (box.selectedAction() == before)
			{
				key = 50;
			}
		}
		if (box.selectedAction() != cmd)
		{
			throw new AssertionError("menu " + menu() + " has no item " + cmd);
		}
		press(53);
	}

	static int menu() throws Exception
	{
		// -1 while there is no engine or it isn't in menu state -3.
		return GameEngine.instance == null || GameEngine.state != -3 ? -1 : GameEngine.instance.getCurrentMenuId();
	}

	static boolean queueFree() throws Exception
	{
		// The queue counts as free when the first entry of eventTypes is 0.
		return ((int[])get(GameEngine.instance, "eventTypes"))[0] == 0;
	}

	static Object get(Object owner, String name) throws Exception
	{
		Field f = GameEngine.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static Object call(String name) throws Exception
	{
		// Calls a private no-argument GameEngine method on the running instance and returns its
		// result.
		Method m = GameEngine.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(GameEngine.instance);
	}
}
