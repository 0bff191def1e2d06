import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Streams and plays MIDI audio from the resource files given at
 * the constructor.
 */
public final class MidiPlayer
{
	private Player player = null;
	private InputStream stream = null;
	private String[] trackNames;
	private long lastPlayTime = 0L;
	private int currentTrack;
	
	public MidiPlayer(String[] trackNames)
	{
		this.trackNames = trackNames;
	}
	
	/**
	 * Opens the given track's resource and prepares a player for it.
	 */
	private boolean loadTrack(int trackIndex)
	{
		try
		{
			if (this.stream != null)
			{
				try
				{
					this.stream.close();
				} catch (Exception ex) {}
				this.stream = null;
			}
			this.stream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.trackNames[trackIndex]).toString());
			
			// Create and open the track
			this.player = Manager.createPlayer(this.stream, "audio/midi");
			// realize and prefetch failures are ignored; any error surfaces at start and is
			// swallowed by play's catch.
			try
			{
				this.player.realize();
			} catch (Throwable e) {}
			
			// Get the player ready
			try
			{
				this.player.prefetch();
			} catch (Throwable e) {}
			return true;
		} catch (Throwable e)
		{
			return false;
		}
	}
	
    /**
     * Stops the currently playing track (if any) and starts the given
     * track.  Repeats it 255 times if the loop argument is true.
     */
    public final void play(int trackIndex, boolean loop)
    {
        // Debounce: the same track is not restarted within 350 ms, and no track is started within
        // 300 ms of the last start.
        if(trackIndex == currentTrack && lastPlayTime + 350L > System.currentTimeMillis())
            return;
        else if(lastPlayTime + 300L > System.currentTimeMillis())
            return;       
        lastPlayTime = System.currentTimeMillis();
        // Frees the old player and stream before loading, so only one player is open at a time.
        stop();
        currentTrack = trackIndex;
		try
		{
			this.stop();
			if (!this.loadTrack(currentTrack))
			{
				return;
			}
			
			// Loop 255 times when requested, otherwise play once
			this.player.setLoopCount(loop ? 255 : 1);
			this.player.start();
			return;
		} catch (Exception e)
		{
			return;
		}
	}
	
	/**
	 * Stops any currently playing track and frees up all associated resources. A stream left open
	 * by a player that failed to be created is closed too; the player calls then throw and are
	 * ignored.
	 */
	public final void stop()
	{
        if (this.player == null && this.stream == null) {
            return;
        }
		try
		{
			this.player.stop();
		} catch (Throwable e) {}
		try
		{
			this.player.deallocate();
		} catch (Throwable e) {}
		
		try
		{
			this.player.close();
		} catch (Throwable e) {}
		this.player = null;
		// The stream is closed only after the player that reads it has been closed.
		if (this.stream != null)
		{
			try
			{
				this.stream.close();
			} catch (Exception ex) {}
			this.stream = null;
		}
	}
}
