import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the one GameScreen and runs its frame loop in a thread of its own.
 */
public
class GameMidlet extends MIDlet
{
    static Display   display;
    private GameScreen  screen;

    protected void
    startApp()
    {
        // startApp comes again after a pause; the screen is made only once.
        if ( screen == null )
        {
            display = Display.getDisplay( this );
            screen = new GameScreen( this );
            display.setCurrent( screen );
            new Thread( screen ).start();
        }
    }

    protected void
    pauseApp()
    {
    }

    /** Saves the settings and best record, ends the frame loop and leaves. */
    protected void
    destroyApp( boolean unconditional )
    {
        screen.saveRecord();
        screen.running = false;
        notifyDestroyed();
    }
}
