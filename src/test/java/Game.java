import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's headless mode, as the README's start
 * command does in a window, and drives its GameScreen on the emulator's event thread, the one
 * that delivers keys and paints, so that no frame falls between a press and its release.
 */
class Game
{
    static GameScreen   screen;
    /** The states seen from the first frame until the main menu */
    static Vector       startStates = new Vector();
    /** Record 1 as the first start left it */
    static byte[]       firstRecord;

    static synchronized GameScreen
    start()
        throws Exception
    {
        if ( screen == null )
        {
            System.setProperty( "java.awt.headless", "true" );
            Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "320", "320", "GameMidlet" } );
            waitUntil( () -> GameMidlet.display != null && GameMidlet.display.getCurrent() instanceof GameScreen );
            screen = (GameScreen) GameMidlet.display.getCurrent();
            waitUntil( () ->
            {
                Object state = get( "state" );
                if ( startStates.isEmpty() || !state.equals( startStates.lastElement() ) )
                {
                    startStates.addElement( state );
                }
                return state.equals( 2 );
            } );
            firstRecord = record();
        }
        return screen;
    }

    /** Record 1 of the one record store that GameScreen keeps */
    static byte[]
    record()
        throws Exception
    {
        RecordStore store = RecordStore.openRecordStore( RecordStore.listRecordStores()[ 0 ], false );
        byte[] data = store.getRecord( 1 );
        store.closeRecordStore();
        return data;
    }

    static Object
    get( Object owner, String name )
        throws Exception
    {
        Field field = owner.getClass().getDeclaredField( name );
        field.setAccessible( true );
        return field.get( owner );
    }

    static Object
    get( String name )
        throws Exception
    {
        return get( screen, name );
    }

    static int
    getInt( String name )
        throws Exception
    {
        return (Integer) get( name );
    }

    static Vector
    list( String name )
        throws Exception
    {
        return (Vector) get( name );
    }

    static void
    set( String name, Object value )
        throws Exception
    {
        Field field = GameScreen.class.getDeclaredField( name );
        field.setAccessible( true );
        field.set( screen, value );
    }

    static void
    call( String name, Object... args )
        throws Exception
    {
        for ( Method method : GameScreen.class.getDeclaredMethods() )
        {
            if ( method.getName().equals( name ) && method.getParameterCount() == args.length )
            {
                method.setAccessible( true );
                method.invoke( screen, args );
            }
        }
    }

    interface Step
    {
        void run() throws Exception;
    }

    /** Runs step on the event thread, between two frames, and waits for it */
    static void
    run( Step step )
        throws Exception
    {
        final Exception[] failure = new Exception[ 1 ];
        final Object done = new Object();
        synchronized ( done )
        {
            GameMidlet.display.callSerially( () ->
            {
                try
                {
                    step.run();
                }
                catch ( Exception e )
                {
                    failure[ 0 ] = e;
                }
                synchronized ( done )
                {
                    done.notifyAll();
                }
            } );
            done.wait( 30000 );
        }
        if ( failure[ 0 ] != null )
        {
            throw failure[ 0 ];
        }
    }

    static void
    key( int keyCode )
        throws Exception
    {
        run( () ->
        {
            screen.keyPressed( keyCode );
            screen.keyReleased( keyCode );
        } );
    }

    static void
    tap( int x, int y )
        throws Exception
    {
        run( () ->
        {
            screen.pointerPressed( x, y );
            screen.pointerReleased( x, y );
        } );
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Polls the condition with a generous timeout */
    static void
    waitUntil( Condition condition )
        throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while ( !condition.holds() )
        {
            if ( System.currentTimeMillis() > end )
            {
                fail( "timed out" );
            }
            Thread.sleep( 5 );
        }
    }

    static void
    waitFor( String name, Object value )
        throws Exception
    {
        waitUntil( () -> value.equals( get( name ) ) );
    }

    /** Back to the main menu with every switch on, as a test's setup */
    static void
    menu()
        throws Exception
    {
        run( () ->
        {
            set( "subState", -1 );
            call( "setState", 2 );
            set( "menuIndex", 0 );
            set( "settings", new int[] { 0, 0, 0 } );
        } );
    }

    /** Starts a new game from the main menu and waits for the level banner to end */
    static void
    startLevel()
        throws Exception
    {
        menu();
        key( -5 );
        waitFor( "showingIntro", false );
    }

    /** Builds level as a continue from the shop does, with the given second-column upgrades */
    static void
    build( int level, int slowUpgrades )
        throws Exception
    {
        run( () ->
        {
            call( "resetLevel" );
            set( "level", level );
            set( "slowUpgrades", slowUpgrades );
            set( "needsLevelBuild", true );
        } );
        waitFor( "needsLevelBuild", false );
    }

    /** Holds select until the power is full, releases it and returns the arrow once it flies */
    static Projectile
    shoot()
        throws Exception
    {
        run( () -> screen.keyPressed( -5 ) );
        waitFor( "power", 6 );
        run( () -> screen.keyReleased( -5 ) );
        AmmoCounter ammo = (AmmoCounter) get( "ammo" );
        int before = ammo.count;
        waitUntil( () -> ammo.count < before );
        return (Projectile) list( "projectiles" ).lastElement();
    }

    /** Puts a still item of the given type in the path of an arrow shot at angle 0 */
    static FallingItem
    place( int type, int x )
        throws Exception
    {
        FallingItem item = new FallingItem();
        item.type = type;
        item.x = x;
        item.y = 110;
        list( "items" ).addElement( item );
        return item;
    }

    /** Waits for count more frames of the frame loop */
    static void
    frames( int count )
        throws Exception
    {
        int end = getInt( "frameCounter" ) + count;
        waitUntil( () -> getInt( "frameCounter" ) >= end );
    }

    static Player
    player( String name )
        throws Exception
    {
        return (Player) get( get( name ), "player" );
    }
}
