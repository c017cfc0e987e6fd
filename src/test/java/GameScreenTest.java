/*
 * Checks the game's canvas through the helpers of Game, which keep one MIDlet running headless in
 * MicroEmulator. Each test presses keys or taps points on the emulator's event thread, then reads
 * or writes the canvas's private fields by reflection to check its state, score, arrows, settings
 * and saved record. The MIDlet starts once for the class, and the menu reset before every test
 * means each one begins in the main menu with all switches on, whatever the test before left. The
 * later tests build a level directly with build and place items in the arrow's path instead of
 * playing one out.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * One test a job of the canvas, through GameMidlet running in MicroEmulator, then the rules that
 * those jobs rest on. Each test begins in the main menu.
 */
public class GameScreenTest extends Game
{
    @BeforeClass
    public static void
    startMidlet()
        throws Exception
    {
        // After the first call in this JVM, start returns the running screen at once, so
        // startStates and firstRecord hold what that first start saw.
        start();
    }

    @Before
    public void
    backToMenu()
        throws Exception
    {
        // menu sets the state, menu index and settings in a single event-thread step, so no frame
        // sees part of the reset.
        menu();
    }

    private static int
    ammo()
        throws Exception
    {
        // The counter object is shared with the screen, so a test can also lower count through it
        // to end a level.
        return ( (AmmoCounter) get( "ammo" ) ).count;
    }

    private static int[][]
    slots()
        throws Exception
    {
        // Reflection hands back the screen's own array, so changes to its rows reach the game.
        return (int[][]) get( "slots" );
    }

    private static int[]
    settings()
        throws Exception
    {
        // The same array the screen saves from, so settings()[ 2 ] = 1 below changes what
        // saveRecord writes.
        return (int[]) get( "settings" );
    }

    /** Every goal slot met and every target gone: the level is won at the next frame */
    private static void
    winLevel()
        throws Exception
    {
        // Clearing every slot's wanted count (index 1) and every item in one step between frames
        // makes the next frame find the level won.
        run( () ->
        {
            for ( int[] slot : slots() )
            {
                slot[ 1 ] = 0;
            }
            list( "items" ).removeAllElements();
        } );
        waitFor( "resultReady", true );
    }

    @Test
    public void
    startRunsTheLogosAndTheSplashToTheMenuAndCreatesRecordOne()
        throws Exception
    {
        // Game.start recorded each new state, so the canvas passed through 0 and 3 once each
        // before the main menu, state 2.
        assertEquals( Arrays.asList( 0, 3, 2 ), startStates );
        // the three switches on, no best level, score or time
        assertArrayEquals( new byte[ 24 ], firstRecord );
    }

    @Test
    public void
    mainMenuMovesAndOpensEachScreen()
        throws Exception
    {
        // Up on the first row leaves the index at 0, and down on the last row leaves it at 2: the
        // menu stops at both ends instead of wrapping.
        key( -1 );
        assertEquals( 0, getInt( "menuIndex" ) );
        key( -2 );
        // 56 is the MIDP number-8 key code, and it moves down as the down key does: 0 to 1 to 2.
        key( 56 );
        assertEquals( 2, getInt( "menuIndex" ) );
        key( -2 );
        assertEquals( 2, getInt( "menuIndex" ) );
        key( -5 );
        assertEquals( 8, getInt( "state" ) );
        key( -7 );
        // 50 (number 2) moves up one row and 53 (number 5) selects, so row 1 opens the options,
        // state 4.
        key( 50 );
        key( 53 );
        assertEquals( 4, getInt( "state" ) );
        key( -7 );
        assertEquals( 2, getInt( "state" ) );
        key( -6 );
        assertEquals( 5, getInt( "state" ) );
        key( -7 );
        key( -7 );
        assertEquals( 7, getInt( "state" ) );
        key( -7 );
        key( -1 );
        key( -5 );
        // A new game starts play, state 1, at level index 0.
        assertEquals( 1, getInt( "state" ) );
        assertEquals( 0, getInt( "level" ) );
    }

    @Test
    public void
    playTurnsTheAimShootsAndScoresAHit()
        throws Exception
    {
        startLevel();
        // Each press turns the aim by 5 degrees; down from 0 wraps to 355, and up from 355 wraps
        // back to 0.
        key( -1 );
        assertEquals( 5, getInt( "angle" ) );
        key( -2 );
        key( -2 );
        assertEquals( 355, getInt( "angle" ) );
        key( -1 );
        assertEquals( 0, getInt( "angle" ) );
        // type 3 at x 200 and y 110 lies on the line of an arrow shot at angle 0.
        run( () -> place( 3, 200 ) );
        shoot();
        assertEquals( 1, list( "projectiles" ).size() );
        // One shot took the level's four arrows down to three.
        assertEquals( 3, ammo() );
        // A whole hit scores 10, half the score being the 5 of a halfScore item.
        waitFor( "score", 10 );
        // level 1 wants four type-3 items
        assertEquals( 3, slots()[ 3 ][ 1 ] );
    }

    @Test
    public void
    wonLevelOpensTheShopAndContinuesToTheNextLevel()
        throws Exception
    {
        startLevel();
        // 1799 pays for 400, then 600, and leaves 799, below the third price of 800.
        run( () -> set( "score", 1799 ) );
        winLevel();
        assertTrue( (Boolean) get( "bonusPhase" ) );
        key( -5 );
        assertEquals( 1399, getInt( "score" ) );
        key( -5 );
        assertEquals( 799, getInt( "score" ) );
        // the third in the first column costs 800
        key( -5 );
        assertEquals( 799, getInt( "score" ) );
        // The next column is priced from 400 again, leaving 399.
        key( -4 );
        key( -5 );
        assertEquals( 399, getInt( "score" ) );
        waitFor( "selectionState", 1 );
        key( -5 );
        // Continuing from the shop goes to level index 1.
        assertEquals( 1, getInt( "level" ) );
        waitFor( "needsLevelBuild", false );
        // level 2 gives four arrows, and one more for each first-column upgrade
        assertEquals( 6, ammo() );
    }

    @Test
    public void
    failedLevelRestartsTheSameLevelOrReturnsToTheMenu()
        throws Exception
    {
        startLevel();
        // Level index 2 is the one with a bomb, so hitting a placed bomb there fails the level.
        build( 2, 0 );
        waitFor( "showingIntro", false );
        run( () -> place( 10, 200 ).bomb = true );
        shoot();
        waitFor( "resultReady", true );
        assertTrue( (Boolean) get( "failed" ) );
        run( () -> set( "score", 50 ) );
        key( -5 );
        // Select retries the same level index with the score back at 0, not the 50 set just
        // before.
        assertEquals( 1, getInt( "state" ) );
        assertEquals( 2, getInt( "level" ) );
        assertEquals( 0, getInt( "score" ) );
        waitFor( "needsLevelBuild", false );
        // out of arrows with slots unmet
        run( () -> ( (AmmoCounter) get( "ammo" ) ).count = 0 );
        waitFor( "resultReady", true );
        assertTrue( (Boolean) get( "failed" ) );
        run( () -> set( "score", 50 ) );
        // The other soft key retries in the same way after a level failed by running out of
        // arrows.
        key( -7 );
        assertEquals( 1, getInt( "state" ) );
        assertEquals( 2, getInt( "level" ) );
        assertEquals( 0, getInt( "score" ) );
        waitFor( "needsLevelBuild", false );
        run( () -> ( (AmmoCounter) get( "ammo" ) ).count = 0 );
        waitFor( "resultReady", true );
        key( -6 );
        // The left soft key leaves a failed level for the main menu instead.
        assertEquals( 2, getInt( "state" ) );
    }

    @Test
    public void
    inGameMenuResumesOpensSettingsAndCreditsAndQuits()
        throws Exception
    {
        startLevel();
        key( -7 );
        assertEquals( 9, getInt( "state" ) );
        // inGame is false while the in-game menu, state 9, is open and true again once play
        // resumes from its first row.
        assertFalse( (Boolean) get( "inGame" ) );
        key( -5 );
        assertEquals( 1, getInt( "state" ) );
        assertTrue( (Boolean) get( "inGame" ) );
        key( -7 );
        key( -2 );
        key( -5 );
        assertEquals( 4, getInt( "state" ) );
        key( -7 );
        // Back from options opened here returns to the in-game menu, not the main menu.
        assertEquals( 9, getInt( "state" ) );
        // The cursor kept row 1 while the options were open, so one down reaches the credits on
        // row 2.
        key( -2 );
        key( -5 );
        assertEquals( 7, getInt( "state" ) );
        key( -7 );
        assertEquals( 9, getInt( "state" ) );
        key( -2 );
        key( -5 );
        assertEquals( 5, getInt( "state" ) );
        key( -6 );
        assertEquals( 2, getInt( "state" ) );
    }

    @Test
    public void
    optionsSwitchMusicSoundAndVibrationAndOpenAbout()
        throws Exception
    {
        key( -2 );
        key( -5 );
        assertEquals( 4, getInt( "state" ) );
        // Right sets a switch to 1 (off) and left back to 0 (on).
        key( -4 );
        assertEquals( 1, settings()[ 0 ] );
        key( -3 );
        assertEquals( 0, settings()[ 0 ] );
        key( -2 );
        key( -4 );
        key( -2 );
        key( -4 );
        // Down steps through the switches: music, sound and vibration, indexes 0, 1 and 2.
        assertArrayEquals( new int[] { 0, 1, 1 }, settings() );
        key( -2 );
        key( -5 );
        assertEquals( 6, getInt( "state" ) );
        key( -7 );
        assertEquals( 4, getInt( "state" ) );
        key( -7 );
        assertEquals( 2, getInt( "state" ) );
    }

    @Test
    public void
    creditsScrollAndStopAtBothEnds()
        throws Exception
    {
        key( -7 );
        assertEquals( 7, getInt( "state" ) );
        key( -1 );
        // Up at the top leaves the offset at 0.
        assertEquals( 0, getInt( "scrollOffset" ) );
        run( () -> screen.keyPressed( -2 ) );
        // the 400-px text in the 130-px window
        waitFor( "scrollOffset", 270 );
        // Three more frames of holding down keep the offset at 270, 400 - 130, the bottom of the
        // text.
        frames( 3 );
        assertEquals( 270, getInt( "scrollOffset" ) );
        run( () -> screen.keyReleased( -2 ) );
        // held on the scrollbar above the thumb
        run( () -> screen.pointerPressed( getInt( "scrollbarX" ) + 1, getInt( "scrollTop" ) ) );
        waitFor( "scrollOffset", 0 );
        // The release clears the scroll even at a point away from the press.
        run( () -> screen.pointerReleased( 0, 0 ) );
        assertFalse( (Boolean) get( "scrollingUp" ) );
        key( -7 );
        assertEquals( 2, getInt( "state" ) );
    }

    @Test
    public void
    clearingANewHighestLevelIsRecordedSavedAndReadBack()
        throws Exception
    {
        startLevel();
        build( 1, 0 );
        waitFor( "showingIntro", false );
        run( () ->
        {
            set( "bestLevel", 0 );
            set( "score", 120 );
        } );
        winLevel();
        assertEquals( 1, getInt( "bestLevel" ) );
        assertEquals( 120, getInt( "bestScore" ) );
        int time = getInt( "bestTime" );
        // The time is only asserted to lie between 0 and 599.
        assertTrue( time >= 0 && time < 600 );
        settings()[ 2 ] = 1;
        run( () -> screen.saveRecord() );
        // A second screen reads record 1 in its constructor, so its fields show what saveRecord
        // wrote.
        GameScreen again = new GameScreen( (GameMidlet) get( "midlet" ) );
        assertEquals( 1, get( again, "bestLevel" ) );
        assertEquals( 120, get( again, "bestScore" ) );
        assertEquals( time, get( again, "bestTime" ) );
        assertArrayEquals( new int[] { 0, 0, 1 }, (int[]) get( again, "settings" ) );
    }

    @Test
    public void
    soundPlaysOnlyWhenOnAndTheMusicLoopsUntilTheInGameMenu()
        throws Exception
    {
        key( -2 );
        // The down key played an effect through the sound player.
        Player effect = player( "sound" );
        assertEquals( Player.STARTED, effect.getState() );
        settings()[ 1 ] = 1;
        key( -1 );
        // SoundPlayer.play closes the old player and makes a new one, so the same player object
        // proves no sound was played with the switch off.
        assertSame( effect, player( "sound" ) );
        startLevel();
        Player music = player( "music" );
        assertEquals( Player.STARTED, music.getState() );
        // iLoopCount is the emulator player's field that setLoopCount(-1) sets: the music repeats.
        assertEquals( -1, get( music, "iLoopCount" ) );
        key( -7 );
        // Opening the in-game menu stops the music, and SoundPlayer.stop closes its player.
        assertEquals( Player.CLOSED, music.getState() );
    }

    @Test
    public void
    hidingParksTheLevelAndShowingRestartsTheMusic()
        throws Exception
    {
        startLevel();
        Player music = player( "music" );
        run( () -> screen.hideNotify() );
        assertEquals( 9, getInt( "state" ) );
        assertEquals( Player.CLOSED, music.getState() );
        run( () -> screen.showNotify() );
        // Showing the canvas again in the in-game menu starts no music.
        assertNull( player( "music" ) );
        // hidden while the level banner shows, the level stays where it is
        key( -5 );
        build( 0, 0 );
        // build waited for the banner's level build, and hiding then leaves play, state 1, without
        // stopping the level.
        run( () -> screen.hideNotify() );
        assertEquals( 1, getInt( "state" ) );
        assertNull( player( "music" ) );
        run( () -> screen.showNotify() );
        // Showing again during play starts the music that hiding stopped.
        assertEquals( Player.STARTED, player( "music" ).getState() );
    }

    @Test
    public void
    tapsOpenTheMenuRowsSwitchOptionsAnswerTheConfirmationAndGoBack()
        throws Exception
    {
        run( () ->
        {
            set( "slotLevels", new int[] { 2, 2 } );
            ( (SoundPlayer) get( "music" ) ).stop();
        } );
        // The menu rows sit 33 px apart on the 320 x 320 screen: y 101, 134 and 167 for rows 0, 1
        // and 2.
        tap( 160, 101 );
        assertEquals( 1, getInt( "state" ) );
        // a new game, as from the key: the first prices again, and the music
        assertArrayEquals( new int[] { 0, 0 }, (int[]) get( "slotLevels" ) );
        assertEquals( Player.STARTED, player( "music" ).getState() );
        menu();
        tap( 160, 134 );
        assertEquals( 4, getInt( "state" ) );
        tap( 150, 100 );
        // A tap at x 150 on the music row turns music off, as the right key does.
        assertEquals( 1, settings()[ 0 ] );
        tap( 150, 210 );
        tap( 50, 100 );
        // The two taps have turned the music back on and the sound off.
        assertArrayEquals( new int[] { 0, 1, 0 }, settings() );
        // A tap at the bottom right goes back, from the options and from state 8 alike.
        tap( 200, 310 );
        assertEquals( 2, getInt( "state" ) );
        tap( 160, 167 );
        assertEquals( 8, getInt( "state" ) );
        tap( 200, 310 );
        assertEquals( 2, getInt( "state" ) );
        // A tap at the bottom left opens the exit confirmation, and one at the bottom right
        // cancels it.
        tap( 40, 292 );
        assertEquals( 5, getInt( "state" ) );
        tap( 200, 300 );
        assertEquals( 2, getInt( "state" ) );
    }

    @Test
    public void
    levelTargetsComeFromTheTablesWithEachLevelsExtras()
        throws Exception
    {
        startLevel();
        int[][] expected = {
            // level index, items, targets
            { 2, 15, 14 },  // one bomb, no target
            { 7, 27, 27 },  // each block ringed by eight
            { 8, 9, 9 },    // four round the centre
            { 9, 12, 12 },  // one more on every even row
            { 10, 12, 12 }, // one copy each side
            { 12, 13, 13 }, // a type 3 beside each type 4
            { 15, 6, 6 }    // two copies of the first row
        };
        for ( int[] level : expected )
        {
            // Each build waits for needsLevelBuild to clear, so the counts are read from the
            // finished level.
            build( level[ 0 ], 0 );
            assertEquals( "items of level index " + level[ 0 ], level[ 1 ], list( "items" ).size() );
            assertEquals( "targets of level index " + level[ 0 ], level[ 2 ], getInt( "totalTargets" ) );
        }
        // Level index 7 has three blocks of nine; the 24 outer items score half and the three
        // centres whole.
        build( 7, 0 );
        int half = 0;
        for ( Object item : list( "items" ) )
        {
            half += ( (FallingItem) item ).halfScore ? 1 : 0;
        }
        assertEquals( 24, half );
    }

    @Test
    public void
    levelsWithAnEleventhEntryGetThePlatformOrObstacles()
        throws Exception
    {
        startLevel();
        build( 1, 0 );
        assertTrue( (Boolean) get( "hasPlatform" ) );
        // A level with the platform has no obstacles, and the reverse for index 3.
        assertEquals( 318, ( (MovingSprite) get( "platform" ) ).y );
        assertTrue( list( "enemyShots" ).isEmpty() );
        build( 3, 0 );
        assertFalse( (Boolean) get( "hasPlatform" ) );
        assertEquals( 10, list( "enemyShots" ).size() );
        assertEquals( 340, ( (EnemyShot) list( "enemyShots" ).elementAt( 0 ) ).y );
        // a table value of 3 raises the obstacles by 20 px
        build( 4, 0 );
        assertEquals( 2, list( "enemyShots" ).size() );
        assertEquals( 362, ( (EnemyShot) list( "enemyShots" ).elementAt( 0 ) ).y );
    }

    @Test
    public void
    speedComesFromTheTableEachPassAndUpgradesNeverUnderFour()
        throws Exception
    {
        startLevel();
        int[][] expected = {
            // level, second-column upgrades, speed
            { 60, 0, -6 },
            { 60, 1, -5 },
            { 0, 1, -4 },
            // eight upgrades would turn the targets down the screen
            { 0, 8, -4 }
        };
        for ( int[] level : expected )
        {
            // Speeds are negative because targets move up; one second-column upgrade takes -6 to
            // -5.
            build( level[ 0 ], level[ 1 ] );
            assertEquals( level[ 2 ], ( (FallingItem) list( "items" ).elementAt( 0 ) ).speed );
        }
    }

    @Test
    public void
    bonusItemsGiveArrowsBackAndRingItemsScoreHalfForTypeThree()
        throws Exception
    {
        startLevel();
        // One arrow at angle 0 passes through all four items, from x 130 to x 220, in a single
        // flight.
        run( () ->
        {
            place( 7, 220 );
            place( 8, 190 );
            place( 9, 160 );
            place( 11, 130 ).halfScore = true;
        } );
        shoot();
        // Three whole hits of 10 and one halfScore hit of 5 make 35.
        waitFor( "score", 35 );
        // After the shot's own arrow (4 down to 3), the three bonus types give 6 arrows back
        // between them.
        assertEquals( 3 + 1 + 2 + 3, ammo() );
        // The halfScore type-11 item counts once against the type-3 slot, four wanted down to
        // three.
        assertEquals( 3, slots()[ 3 ][ 1 ] );
    }

    @Test
    public void
    arrowFallsAfterAnObstacleAndSticksToThePlatform()
        throws Exception
    {
        startLevel();
        EnemyShot shot = new EnemyShot();
        shot.x = 200;
        shot.y = 110;
        run( () ->
        {
            // The list and its flag change in one step, so no frame sees only one of them.
            list( "enemyShots" ).addElement( shot );
            set( "hasEnemyShots", true );
        } );
        Projectile falling = shoot();
        waitUntil( () -> falling.falling );
        assertTrue( shot.hit );
        // An arrow that touched an obstacle falls and does not stick.
        assertFalse( falling.stuck );
        MovingSprite platform = new MovingSprite();
        platform.x = -10;
        platform.y = 60;
        run( () ->
        {
            set( "platform", platform );
            set( "hasPlatform", true );
        } );
        Projectile stuck = shoot();
        waitUntil( () -> stuck.stuck );
        assertFalse( stuck.falling );
    }

    @Test
    public void
    packedImagesLoadIntoTheirSlots()
        throws Exception
    {
        startLevel();
        // Slot 87 of the play images holds an image from the gameresult pack.
        Image digits = ( (Image[]) get( "playImages" ) )[ 87 ];
        Image[] result = new Image[ 15 ];
        // call runs loadImages directly on the test thread, filling all 15 slots of result from
        // the start of the pack.
        call( "loadImages", "gameresult", result, 0, 0, 15 );
        assertEquals( result[ 11 ].getWidth(), digits.getWidth() );
        assertEquals( result[ 11 ].getHeight(), digits.getHeight() );
        // Same size and first pixel as image 11, while images 10 and 12 differ, tie slot 87 to
        // image 11 of the pack.
        assertEquals( pixel( result[ 11 ] ), pixel( digits ) );
        assertNotEquals( pixel( result[ 10 ] ), pixel( digits ) );
        assertNotEquals( pixel( result[ 12 ] ), pixel( digits ) );
        // the same image from a stream that hands out at most 16 bytes a read or skip, as a
        // stream from a JAR may, in a GameScreen whose game classes and resources come from a
        // class loader of their own
        URL classes = GameScreen.class.getProtectionDomain().getCodeSource().getLocation();
        // A child-first loader defines the default-package classes again, so their resources come
        // through its getResourceAsStream below.
        ClassLoader loader = new URLClassLoader( new URL[] { classes }, GameScreen.class.getClassLoader() )
        {
            protected Class<?>
            loadClass( String name, boolean resolve )
                throws ClassNotFoundException
            {
                // The per-name lock and findLoadedClass keep a class from being defined twice,
                // which would throw LinkageError.
                synchronized ( getClassLoadingLock( name ) )
                {
                    Class<?> loaded = findLoadedClass( name );
                    // Names with a dot, the platform and emulator classes such as Image, still
                    // come from the parent, so both screens share them.
                    if ( loaded == null && name.indexOf( '.' ) < 0 )
                    {
                        loaded = findClass( name );
                    }
                    return loaded != null ? loaded : super.loadClass( name, resolve );
                }
            }

            public InputStream
            getResourceAsStream( String name )
            {
                return new FilterInputStream( super.getResourceAsStream( name ) )
                {
                    public int
                    read( byte[] b, int off, int len )
                        throws IOException
                    {
                        // Capping each read at 16 bytes makes the loader cope with short reads
                        // instead of assuming a full buffer.
                        return super.read( b, off, Math.min( len, 16 ) );
                    }

                    public long
                    skip( long n )
                        throws IOException
                    {
                        // skip may likewise move fewer bytes than asked, at most 16 here.
                        return super.skip( Math.min( n, 16 ) );
                    }
                };
            }
        };
        // The Object array passes one null argument, the midlet, where a bare null would be taken
        // as no argument array at all.
        Object shortReads = loader.loadClass( "GameScreen" ).getConstructors()[ 0 ].newInstance( new Object[] { null } );
        // Game.call works only on the system loader's GameScreen, so the method is looked up on
        // the other class.
        Method load = shortReads.getClass().getDeclaredMethod( "loadImages", String.class, Image[].class, int.class, int.class, int.class );
        load.setAccessible( true );
        Image[] one = new Image[ 1 ];
        // Offset 0 in one, starting at image 11 of the pack, one image: only image 11 is loaded.
        load.invoke( shortReads, "gameresult", one, 0, 11, 1 );
        assertNotNull( one[ 0 ] );
        assertEquals( pixel( result[ 11 ] ), pixel( one[ 0 ] ) );
    }

    private static int
    pixel( Image image )
    {
        int[] rgb = new int[ 1 ];
        // Reads the single pixel at 0, 0 with a scan length of 1.
        image.getRGB( rgb, 0, 1, 0, 0, 1, 1 );
        return rgb[ 0 ];
    }
}
