import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

/**
 * The exit ends the MIDlet, so it runs in a test JVM of its own.
 */
public class ExitTest extends Game
{
    @Test
    public void
    exitCancelsOrSavesAndEndsTheMidlet()
        throws Exception
    {
        start();
        GameMidlet midlet = (GameMidlet) get( "midlet" );
        key( -6 );
        assertEquals( 5, getInt( "state" ) );
        key( -7 );
        assertEquals( 2, getInt( "state" ) );
        // music off in Options, then exit
        key( -2 );
        key( -5 );
        key( -4 );
        key( -7 );
        key( -6 );
        key( -6 );
        assertFalse( screen.running );
        assertNotSame( midlet, MIDletBridge.getCurrentMIDlet() );
        assertEquals( 1, new DataInputStream( new ByteArrayInputStream( record() ) ).readInt() );
    }
}
