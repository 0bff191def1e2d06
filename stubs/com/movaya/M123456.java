/*
 * Stand-in for the distributor's try-and-buy wrapper, which can't be had. It is not the real
 * wrapper: it only declares what GameEngine calls and supplies. It always answers "not bought"
 * and starts the game as a trial starts: constructor_123456() once, then startApp_123456().
 */
package com.movaya;

import javax.microedition.midlet.MIDlet;

public abstract class M123456 extends MIDlet
{
	private boolean constructed;

	public abstract void constructor_123456();

	public abstract void startApp_123456();

	/** Whether the game was bought; the stand-in has no store, so never. */
	protected boolean isBought_123456()
	{
		return false;
	}

	protected void tryNBuy_123456()
	{
		if (!isBought_123456() && !constructed)
		{
			constructed = true;
			constructor_123456();
		}
		startApp_123456();
	}
}
