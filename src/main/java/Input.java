/*
 * Plays sounds through MIDP Players, with each Input holding its data and an index into
 * MIME_TYPES. At most three Inputs hold a Player at once in playerPool, and play() evicts one when
 * it needs a new player. The static current and volumeControl track the sound playing, and only a
 * higher-priority sound can replace one that has started. adjustVolume() is meant to be called
 * repeatedly: it steps the level by volumeOffset to fade in up to a per-type limit, or to fade out
 * and then stop.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Input
{
    /**
     * Indexed by type, and multiplied by option 1 plus one when fading in.
     */
    private static final int[] volumeLimits = new int[] { 30, 20, 20 };

    private static final String[] MIME_TYPES = new String[]
    {
      "audio/amr",
      "audio/midi", 
      "audio/x-tone-seq"
    };
    
    private Player player = null;
    private static Input[] playerPool = new Input[] { null, null, null };
    private static Input current = null;
    private static VolumeControl volumeControl = null;
    private int type = 0;
    private byte priority = 0;
    private static int volumeOffset = 0;

    private byte[] data = null;

    /**
     * Applied to the player on every play(); setLoopCount also updates a player that already
     * exists.
     */
    private int loopCount = 1;
    private int playCount = 0;

    private static boolean paused = false;
    
    
    public Input()
    { }
    
    
    public Input( byte[] data, int type )
    throws
        IOException
    {
	setData( data, type );
    }

    
    public static final void reset()
    {
	current = null;
	volumeControl = null;
    }


    /**
     * Sets audio data for next playback. The type indexes the table of
     * MIME types.
     */
    public final void setData( byte[] data, int type )
    throws
	IOException
    {
	this.data = data;
	this.type = type;
	// A player made for the old data is released and its pool slot freed, so the next play
	// makes one for the new data.
	if( player != null ) {
	    if( current == this )
		stop();
	    player.close();
	    player = null;
	    for( int i = 0; i < playerPool.length; ++i )
		if( playerPool[ i ] == this )
		    playerPool[ i ] = null;
	}
    }


    public final void setLoopCount( int count )
    {
	loopCount = count;
	if( player != null )
	    player.setLoopCount( count );
    }


    /**
     * Starts playback from the beginning unless a sound of the same or higher
     * priority is currently playing.
     */
    public final void play( boolean force, byte priority, int vol )
    {
      try {
        // A current sound of equal or higher priority blocks this one only while it is started; a
        // stopped one is replaced.
        if( current != null && current.priority >= priority && current.player.getState() == Player.STARTED )
          return;

        this.priority = priority;
        // stop() is static and stops whatever is current, including this Input.
        stop();

        if( player == null ) {
         int poolIdx = 0;
          // round robin playback, play next the one with lowest playCount
          if( playerPool[ 0 ] != null )
            for( int i = 1; i < playerPool.length; ++i ) {
              if( playerPool[ i ] == null ) {
                // first unused
                poolIdx = i;
                break;
              } else if( playerPool[ i ].playCount < playerPool[ poolIdx ].playCount )
                // lesser playCount
                poolIdx = i;
            }

         // The evicted Input loses its player, so its next play() creates a new one from its data.
         if( playerPool[ poolIdx ] != null && playerPool[ poolIdx ].player != null ) {
            // player has still data -> free resources
            playerPool[ poolIdx ].player.deallocate();
            playerPool[ poolIdx ].player.close();
            playerPool[ poolIdx ].player = null;
          }

          player = Manager.createPlayer( new ByteArrayInputStream( data ), MIME_TYPES[ type ] );
          playerPool[ poolIdx ] = this;
        }
        current = this;
        player.realize();
        player.prefetch();
        // Busy-waits until the player reports PREFETCHED.
        while( player.getState() != Player.PREFETCHED )
          Thread.yield();
        
        player.setLoopCount( loopCount );
        // Rewinds so that a replay starts from the beginning.
        player.setMediaTime( 0 );

        volumeControl = (VolumeControl) ( (Controllable) player ).getControl( "VolumeControl" );
        // A positive vol sets the starting level and also the fade step, so each adjustVolume()
        // call raises the level by vol up to the limit; otherwise the level is 60.
        if( vol > 0 ) {
          setVolume( vol );
          setVolumeOffset( vol );
        } else
          restoreVolume();
      
        player.start();
      } catch( MediaException e ) {
        // ignore
      } catch( IOException e ) {
        // ignore
      }
      // Counted even when an exception stopped playback, so eviction still rotates.
      ++playCount;
    }

    
    /**
     * Returns true if this Audio is currently playing.
     */
    public final boolean isCurrent()
    {
	if( current == this )
	    return true;

	return false;
    }

    
    public static final Input getCurrent()
    {
        return current;
    }


    public static final void stop()
    {
        if( current != null ) {
          if( current.player != null ) {
            try {
              current.player.stop();
              current.player.deallocate();
              // Waits until the player leaves STARTED; current is cleared even when it had no
              // player.
              while( current.player.getState() == Player.STARTED )
                Thread.yield();
            } catch( MediaException e ) {
              // ignore
            }
          }
          current = null;
          volumeControl = null;
        }
    }

    
    public static final void restoreVolume()
    {
      if( volumeControl != null && current != null )
        setVolume( 60 );
    }


    public static final void setVolume( int vol )
    {
        if( volumeControl != null )
            volumeControl.setLevel( vol );
    }
    
    
    public static final void setVolumeOffset( int off )
    {
        Input.volumeOffset = off;
    }
    
    
    public static final void pause()
    {
        paused = true;
        // current stays set, so resume() can restart it.
        if( current != null && current.player.getState() == Player.STARTED ) {
            try {
                current.player.stop();
            } catch( MediaException e ) { }
        }
    }
    
    
    public static final void resume()
    {
        // Restarts playback only after pause() has set the flag.
        if( paused ) {
            paused = false;
            if( current != null ) {
                try {
                    current.player.start();
                } catch( MediaException e ) { }
            }
        }
    }
    
    
    public static final void adjustVolume()
    {
        if( current != null ) {
            if( volumeControl != null  ) {
                // change volume
                if( volumeOffset != 0 ) {
                    int vol = volumeControl.getLevel() + volumeOffset;
			
                    if( volumeOffset < 0 ) {
                        // fade out                                    
                        if( vol > 0 ) {
                            Input.setVolume( vol );
                            // If the level read back differs, the device did not take it, so the
                            // fade-out ends by stopping.
                            if( volumeControl.getLevel() != vol )
                                // not supported
                                vol = 0;
                        }
                        if( vol <= 0 ) {
                            // not supported -> stop instead of fading out
                            Input.stop();
                            volumeOffset = 0;
                        }
                    } else {
                        // fade in
                        // max volume depends on the type of the sound
                        final int max = volumeLimits[ current.type ] * ( ResourceStore.getOption( 1 ) + 1 );
                        if( vol > max ) {
                            vol = max;
                            volumeOffset = 0;
                        }
                        Input.setVolume( vol );
                        // The fade-in ends when the device does not accept the level.
                        if( volumeControl.getLevel() != vol )
                            volumeOffset = 0;
                    }
                } else
                    restoreVolume();
            } else {
                // fading not supported
                if( volumeOffset < 0 ){
                    Input.stop();
                    volumeOffset = 0;
                }
            }
        }
    }

}
