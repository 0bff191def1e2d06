import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private static boolean rendering = false;
	private static Image backBuffer = null;
	private static Graphics backBufferGraphics = null;
	private static boolean renderSuspended = false;
	public static boolean hidden = false;
	
	public final int getWidth()
	{
		// Fixed size; the back buffer is always created at 240x320 to match.
		return 240;
	}
	
	public final int getHeight()
	{
		return 320;
	}
	
	public final void run() {
		// Any Throwable inside an iteration is swallowed so the watchdog keeps looping until
		// exitPending is set.
		while (!GameEngine.exitPending) {
			try {
				// Get the current time
				long currentTime = System.currentTimeMillis();
				// Calc. the difference between the lastupdate & cur time
				long curUpdateDif = currentTime - GameEngine.instance.lastActivityTime;
				// if > than 2000 ms, then force a repaint that shows the spinner
				if (curUpdateDif > 2000L) {
					GameEngine.instance.repaintNow();
				}
				Thread.yield();
				// Polls roughly every 200 ms; the timeout check runs at most that often, so a
				// stall is noticed between 2000 and about 2200 ms late.
				Thread.sleep(200L);
			} catch (Throwable ex) {
			}
		}
	}
	
	public GameCanvas()
	{
		try {
			// Create new thread
			Thread thread = new Thread(this);
			// Set priorty of thread to 10
			thread.setPriority(10);
			// Start the thread
			thread.start();
			
			this.setFullScreenMode(true);
			
			// Set screen width
			GameEngine.screenWidth = 240;
			// Set screen height
			GameEngine.screenHeight = 320;
		} catch (Throwable ex) {
		}
	}
	
	// invoked when a game application window needs to be redrawn on
    // the screen
	public final void paint(Graphics g)
	{
		try
		{
			if (backBuffer != null) {
				if (!rendering) {
					g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
				}
			}
		}
		catch(Throwable throwable) { return; }
	}
	
	// Draws the next frame into the back buffer.
	public final void renderFrame()
	{
		// The main loop and the watchdog both render; the first frames of the two must not create
		// two images, or the graphics may draw into one that is never shown.
		synchronized (GameCanvas.class) {
			if (backBuffer == null || GameCanvas.backBufferGraphics == null) {
				// Create image
				backBuffer = Image.createImage(240, 320);
				// Get the image graphics
				GameCanvas.backBufferGraphics = backBuffer.getGraphics();
			}
		}
		// Reset on every exit path, so paint is never left blocked.
		rendering = true;
		try {
			// While suspended only the any-key screen is drawn; key hints and the spinner are skipped.
			if (GameEngine.suspended) {
				// Draw the any-key screen
				GameEngine.instance.drawAnyKeyScreen(GameCanvas.backBufferGraphics);
				rendering = false;
				return;
			}
			if (GameEngine.repainting) {
				// A forced repaint only overlays the spinner below
			} else {
				// Drawing, clearing repainting and stamping the activity time happen under
				// frameLock.
				synchronized (GameEngine.frameLock)
				{
					GameCanvas.backBufferGraphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
					GameEngine.instance.paintScreen(GameCanvas.backBufferGraphics);
					GameEngine.repainting = false;
					GameEngine.instance.resetActivityTimer();
					renderSuspended = false;
				}
				if (GameEngine.leftSoftKey != -1) {
					GameEngine.instance.drawKeyHint(GameCanvas.backBufferGraphics, true, GameEngine.leftSoftKey, GameEngine.prevLeftSoftKey);
				}
				if (GameEngine.rightSoftKey != -1) {
					GameEngine.instance.drawKeyHint(GameCanvas.backBufferGraphics, false, GameEngine.rightSoftKey, GameEngine.prevRightSoftKey);
				}
			}
			if (GameEngine.repainting) {
				// Set by hideNotify; the spinner waits until a full frame has been drawn again.
				if (renderSuspended) {
					rendering = false;
					return;
				}
				GameEngine.instance.drawSpinner(GameCanvas.backBufferGraphics);
				GameEngine.repainting = false;
				GameEngine.instance.resetActivityTimer();
			}
		}
		catch(Throwable throwable) {}
		rendering = false;
	}
	
	// Invoked when the Canvas has been removed from the display so that it will not be shown
    // on the screen. This may be the result of the user switching to
    // another Displayable on the device or obtaining another Display.
	public final void hideNotify() {
		try {
			GameEngine.suspended = true;
			// Pausing sets both flags before stopAllSound so a renderFrame running meanwhile takes
			// the suspended branch.
			renderSuspended = true;
			GameEngine.stopAllSound();
			hidden = true;
		} catch (Exception ex) {
		} catch (Throwable ex) {
		}
	}
	
	// Invoked when the Canvas has been made visible on the screen as
    // a result of the user switching to this displayable on the device.
	public final void showNotify() {
		try {
			hidden = false;
		} catch (Exception ex) {
		} catch (Throwable ex) {
		}
	}
	
	protected final void keyPressed(int keyCode)
	{
		try {
			if (GameEngine.suspended) {
				// Only key 53 resumes; every other key is ignored while suspended.
				if (keyCode == 53) {
					GameEngine.suspended = false;
				}
				return;
			}
			if (GameEngine.state == 4 || GameEngine.state == 7) {
				return;
			}
			if (GameEngine.repainting) {
				return;
			}
			int keyGameEvent = getGameAction(keyCode);
			// -5 is folded into -6 so both keys reach the controller as one action.
			if (keyGameEvent == -5) {
				keyGameEvent = -6;
			}
			if (keyGameEvent == -1210 || keyGameEvent == -1183) {
				keyGameEvent = -7;
			}
			GameEngine.instance.postKeyEvent(keyGameEvent);
		} catch (Exception ex) {
		} catch (Throwable ex) {
		}
	}
	
	protected final void keyReleased(int keyCode)
	{
		try {
			if (GameEngine.suspended) {
				return;
			}
			if (GameEngine.state == 4 || GameEngine.state == 7) {
				return;
			}
			if (GameEngine.repainting) {
				return;
			}
			int keyGameEvent = getGameAction(keyCode);
			if (keyGameEvent == -5) {
				keyGameEvent = -6;
			}
			GameEngine.instance.postCommand(keyGameEvent);
		} catch (Exception ex) {
		} catch (Throwable ex) {
		}
	}
	
	/**
	 * Every branch returns keyCode unchanged, so the value is passed through as is.
	 */
	public final int getGameAction(int keyCode)
	{
		switch (keyCode) {
			case -7:
			case -6:
			case -5:
			case -1210:
				return keyCode;
			case 35:
			case 42:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				return keyCode;
		}
		return keyCode;
	}
}
