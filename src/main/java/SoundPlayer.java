import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound at a time, "/snd/<id>.mid", through the MIDP media API. A new sound stops the
 * one before it. Media errors are caught, so a machine without a sound device plays on silently.
 */
final
class SoundPlayer
{
    private int      volume;
    private Player   player;

    SoundPlayer( int volume )
    {
        this.volume = volume;
    }

    /** loop 1 plays the sound over and over until stop */
    synchronized void
    play( int id, int loop )
    {
        stop();
        try
        {
            player = Manager.createPlayer( getClass().getResourceAsStream( "/snd/" + id + ".mid" ), "audio/midi" );
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl( "VolumeControl" );
            if ( control != null )
            {
                control.setLevel( volume );
            }
            if ( loop == 1 )
            {
                player.setLoopCount( -1 );
            }
            player.start();
        }
        catch ( Exception e )
        {
            System.out.println( e.getMessage() );
        }
    }

    synchronized void
    stop()
    {
        if ( player != null )
        {
            try
            {
                player.stop();
            }
            catch ( Exception e )
            {
                System.out.println( e.getMessage() );
            }
            player.close();
            player = null;
        }
    }
}
