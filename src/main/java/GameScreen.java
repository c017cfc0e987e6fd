/*
 * Runs a whole canvas game as a state machine, in which one int picks the screen that is drawn,
 * the image set that is loaded and how keys, pointer events and timer ticks are handled. A
 * background loop in run sleeps each tick, advances per-state timers and requests a repaint. paint
 * then draws the current screen. For the play screen, drawPlay also builds the level from the
 * tables, moves targets, arrows, obstacles and the platform, tests hits, and switches to the
 * result screen. setState swaps image sets under the same lock as paint, and settings and best
 * results live in a record store as six big-endian ints.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that is also the Runnable for the game loop. Every screen is drawn in paint
 * and every input arrives in the key and pointer callbacks, and all of them share the fields
 * below.
 */
public
final
class GameScreen extends Canvas
    implements Runnable
{
    /**
     * Owning midlet, used to end the application from the exit confirmation and as a guard before
     * vibrating.
     */
    private GameMidlet midlet;
    /** 游戏运行标志 */
    public boolean   running = false;
    /** 游戏画布宽度 */
    private int      screenWidth;
    /** 游戏画布高度 */
    private int      screenHeight;

    /** 状态机  -1无状态; 0logo, 1play, 2menu, 3splash, 4option, 5confirm, 6about, 7credits, 8score, 9游戏内菜单, 10结果 */
    private int      state = -1;
    /** 返回用的上一个状态，-1 表示无 */
    private int      subState = -1;
    /**
     * One image array per screen. setState nulls them all, except when the play screen must stay
     * under an overlay, and then fills only the array for the new state. Drawing code for a state
     * may therefore only use that state's array, plus playImages when it draws the game behind a
     * panel.
     */
    private Image[]  logoImages;
    private Image[]  splashImages;
    private Image[]  menuImages;
    private Image[]  confirmImages;
    private Image[]  optionImages;
    private Image[]  aboutImages;
    private Image[]  creditsImages;
    private Image[]  scoreImages;
    /**
     * Play-screen images. Slots 0 to 86 come from the play pack, and slot 87 is image 11 of the
     * game result pack. Intact items use index 2 + kind, and hit images are chosen by kind range
     * in drawPlay. Slots 59 to 76 are arrow frames, 41 to 58 bow frames, 31 to 39 wheel frames,
     * and 83, 84 and 87 are digit strips.
     */
    private Image[]  playImages;
    private Image[]  gameInMenuImages;
    private Image[]  resultImages;
    /**
     * Milliseconds the run loop sleeps between ticks. The constructor sets it to 50, so a tick is
     * at least a twentieth of a second.
     */
    private long     frameDelay;
    /**
     * Tick counter that run advances while not paused and wraps to 0 after 10000. Rising objects
     * move only on paints where it is even, which halves their speed. The splash screen also uses
     * it as its timer after it is reset to 0.
     */
    private int      frameCounter = 0;
    /**
     * Start of the current run in whole seconds since the epoch. The best time stored on a cleared
     * level is the current second minus this value.
     */
    private int      startTime;

    /**
     * Three switches, tested by startMusic, playSound and vibrate in that order: music, effects
     * and vibration. 0 means enabled and 1 disabled. On the options screen Left sets 0 and Right
     * sets 1, and the values are read from and written to the record store.
     */
    private int[]    settings = { 0, 0, 0 };
    /**
     * Zero-based level number. Screens show level + 1, and the tables are indexed by level % 30.
     * Level 31 therefore replays table row 1, with targets one step faster unless upgrades slow
     * them.
     */
    private int      level = 0;
    private int      score = 0;
    /**
     * Arrows left for the current level, held in the count field of an AmmoCounter. It is set when
     * the level is built, lowered when an arrow leaves the bow, and raised by destroying items of
     * kinds 7 to 9.
     */
    private AmmoCounter ammo = new AmmoCounter();
    /**
     * Best results shared with the record store. All three are overwritten together, and only when
     * a level is cleared whose number is above bestLevel; bestScore then takes the score at that
     * moment.
     */
    private int      bestLevel;
    private int      bestScore;
    private int      bestTime;

    /**
     * Highlighted main-menu row, 0 to 2: start, options and high score, as labelled in keyPressed.
     * Up and Down stop at the ends and do not wrap.
     */
    private int      menuIndex = 0;
    /**
     * Slide-in step of the confirmation panel, 0 to 6. run adds 1 per tick, and paint shows
     * panelHeight * slideOffset / 6 of the panel from the bottom. With a 60-pixel panel, step 3
     * shows 30 pixels.
     */
    private int      slideOffset = 0;
    /**
     * Focused row on the options screen. Rows 0 to 2 are the three switches in settings, and 3 is
     * the button beneath them, which opens About when Fire is pressed.
     */
    private int      optionIndex = 0;
    /**
     * Top y of the title strip drawn on the About, Credits and Score screens.
     */
    private int      textY = 10;

    /**
     * Pixel offset of the visible band inside the tall credits image. Both keyPressed and paint
     * keep it between 0 and the image height minus scrollWindowHeight.
     */
    private int      scrollOffset = 0;
    /**
     * Height in pixels of the band of credits text shown at once.
     */
    private int      scrollWindowHeight = 130;
    /**
     * Thumb position and track top, computed while painting the credits screen. The pointer
     * handlers and run read them to pick a scroll direction, so they always hold the last painted
     * values.
     */
    private int      scrollbarX;
    private int      scrollbarY;
    private int      scrollTop;

    // Music and Sound
    SoundPlayer      sound = new SoundPlayer( 50 );
    /**
     * Background music player. The pause key, the return to the menu and hideNotify call stop on
     * it, while effects go through sound.
     */
    private SoundPlayer  music = new SoundPlayer( 50 );
    /**
     * Scratch array that loadImages refills for each image and sets to null at the end.
     */
    private byte[]   buffer;

    /**
     * Opened only inside the constructor and saveRecord, and set back to null after closing there.
     */
    private RecordStore recordStore;

    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run still sleeps each tick but
     * skips timers, counter and repaints.
     */
    public  boolean  paused = false;

    // 关卡配置表
    private int[][] levelTable = {
        { 0, 1, 2, 3,             0, 0, 0, 4, 4, -4 },  // 0.
        { 0, 1, 2, 3,             2, 0, 2, 0, 4, -4, 1 },  // 1.
        { 3, 4, 5, 6,             0, 0, 0, 6, 4, -4 },  // 2.
        { 1, 2, 3, 4,             2, 2, 2, 0, 6, -4, 2 },  // 3.
        { 3, 4, 5, 6,             2, 0, 0, 2, 4, -4, 3 },  // 4.
        { 1, 2, 3, 4,             2, 2, 0, 2, 6, -4 },  // 5.
        { 0, 1, 2, 3,             4, 0, 4, 0, 4, -4, 3 },  // 6.
        { 0, 1, 3, 6,             0, 0, 5, 2, 4, -4 },  // 7.
        { 0, 1, 2, 3,             0, 0, 4, 1, 2, -4 },  // 8.
        { 6, 5, 4, 3,             4, 0, 0, 0, 3, -4, 3 },  // 9.
        { 0, 1, 2, 3,             1, 1, 1, 1, 4, -4 },  // 10.
        { 2, 3, 4, 6,             4, 0, 0, 4, 3, -4 },  // 11.
        { 2, 3, 4, 6,             0, 3, 3, 0, 2, -4 },  // 12.
        { 3, 4, 5, 6,             0, 0, 0, 1, 4, -4, 2 },  // 13.
        { 0, 1, 2, 3,             0, 0, 0, 15, 4, -4 },  // 14.
        { 3, 4, 5, 6,             3, 0, 0, 3, 5, -4 },  // 15.
        { 0, 1, 2, 3,             2, 0, 0, 2, 5, -4, 3},  // 16.
        { 2, 3, 4, 5,             0, 2, 0, 0, 4, -4, 3},  // 17.
        { 1, 2, 3, 4,             0, 0, 4, 0, 4, -4 },  // 18.
        { 0, 1, 2, 3,             0, 0, 0, 4, 4, -4 },  // 19.
        { 2, 3, 4, 5,             0, 2, 0, 2, 7, -4, 3},  // 20.
        { 1, 3, 4, 5,             4, 0, 0, 1, 4, -4 },  // 21.
        { 3, 4, 5, 6,             0, 1, 0, 0, 4, -4, 3},  // 22.
        { 2, 3, 4, 5,             2, 4, 0, 0, 3, -4 },  // 23.
        { 2, 4, 5, 6,             4, 0, 0, 0, 3, -4 },  // 24.
        { 0, 1, 2, 3,             0, 0, 0, 5, 4, -4 },  // 25.
        { 0, 1, 2, 3,             0, 1, 0, 0, 4, -4, 3},  // 26.
        { 1, 2, 4, 5,             2, 2, 0, 0, 3, -4, 1},  // 27.
        { 1, 2, 3, 4,             0, 0, 5, 0, 5, -4, 3},  // 28.
        { 3, 4, 5, 6,             0, 0, 0, 1, 2, -4, 3}   // 29.
    };
    // 关卡方块布局表
    private int[][][] levelBlocks = {
        { {3, 3, 3}, {3, 3, 3}, {3, 3, 3} },  // Level 0
        { {0, 2, 0}, {2, 0, 2}, {0, 2, 0} }, // Level 1
        { {6, 6, 6}, {6, 7, 6}, {6, 10, 6}, {6, 7, 6}, {6, 6, 6} }, // Level 2
        { {1, 1}, {1, 1}, {2, 2}, {2, 2}, {3, 3}, {3, 3} }, // Level 3
        { {3, 6, 3, 6, 3}, {3, -1, 7, -1, 3}, {3, 6, 3, 6, 3} }, // Level 4
        { {1, -1, 2, -1, 4}, {1, -1, 2, -1, 4}, {4, -1, 2, -1, 1}, {4, -1, 2, -1, 1} }, // Level 5
        { {-1, 0, 0, 0, -1}, {0, 2, 2, 2, 0}, {0, 2, 10, 2, 0}, {0, 2, 2, 2, 0}, {-1, 0, 0, 0, -1} }, // Level 6
        { {-1, 6, -1}, {-1, -1, -1}, {6, -1, 6} }, // Level 7
        { {-1, 2, -1}, {2, 3, 2}, {-1, 2, -1} }, // Level 8
        { {-1, -1, 6, -1}, {6, -1, -1, -1}, {-1, -1, 6, -1}, {7, -1, -1, -1}, {-1, -1, 6, -1}, {7, -1, -1, -1}, {-1, -1, 6, -1}, {6, -1, -1, -1} }, // Level 9
        { {-1, 0, -1}, {-1, 1, -1}, {-1, 2, -1}, {-1, 3, -1} }, // Level 10
        { {-1, 2, 6, 2, -1}, {6, 2, 6, 2, 6}, {-1, 2, 6, 2, 6} }, // Level 11
        { {-1, -1, -1, 4}, {-1, 4, -1, 4}, {-1, 4, -1, 4}, {-1, 4, -1, 7} }, // Level 12
        { {-1}, {-1}, {6} }, // Level 13
        { {3, 3, 3, 3, 3}, {3, 3, 3, 3, 3}, {3, 3, 8, 3, 3}, {3, 3, 3, 3, 3}, {3, 3, 3, 3, 3} }, // Level 14
        { {-1, 3, -1}, {6, 6, 6} }, // Level 15
        { {0, 0, -1}, {3, 3, -1}, {0, 0, -1}, {3, 3, -1} }, // Level 16
        { {3, -1, 3}, {3, -1, 3}, {-1, 10, -1}, {3, -1, 3}, {3, -1, 3} }, // Level 17
        { {3, 3, 3}, {3, 10, 3}, {3, 3, 3}, {3, 10, 3}, {3, 3, 3} }, // Level 18
        { {10}, {11}, {10}, {11}, {10}, {11}, {10}, {11} }, // Level 19
        { {-1, 5, 5, -1}, {-1, 3, 3, -1}, {-1, 5, 5, -1}, {-1, 3, 3, -1} }, // Level 20
        { {1, -1, 1}, {1, -1, 1}, {5, 10, 5}, {1, -1, 1}, {1, -1, 1} }, // Level 21
        { {-1, -1, -1}, {4, -1, -1}, {4, -1, -1}, {-1, -1, -1} }, // Level 22
        { {-1, -1, 3, -1, -1}, {-1, 2, 3, 2, -1}, {3, 3, 10, 3, 3}, {-1, 2, 3, 2, -1}, {-1, -1, 3, -1, -1} }, // Level 23
        { {2, -1, 2}, {2, -1, 2}, {10, 10, 10}, {2, -1, 2}, {2, -1, 2} }, // Level 24
        { {11, 11}, {10, 11}, {11, 11}, {10, 11}, {11, 11} }, // Level 25
        { {-1, -1, -1}, {-1, 10, -1}, {-1, 1, -1}, {-1, 10, -1}, {-1, -1, -1} }, // Level 26
        { {1, 1}, {10, 10}, {2, 2} }, // Level 27
        { {3, -1, 3}, {-1, 3, -1}, {3, -1, 3}, {-1, 3, -1}, {3, -1, 3} }, // Level 28
        { {10, 10, 10}, {-1, 6, -1}, {10, 10, 10} } // Level 29
    };
    // 障碍物布局表，-1 表示空位
    private int[][][] levelBlockFlags = {
        {}, // Level 0
        {}, // Level 1
        {}, // Level 2
        { {1, -1, -1, 1}, {1, -1, -1, 1}, {1, -1, -1, 1}, {1, -1, -1, 1}, {1, -1, -1, 1} }, // Level 3
        { {-1, -1, -1, -1, -1}, {-1, 1, -1, 1, -1} }, // Level 4
        {}, // Level 5
        { {1, -1, -1, -1, 1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {1, -1, -1, -1, 1} }, // Level 6
        {}, // Level 7
        {}, // Level 8
        {}, // Level 9
        {}, // Level 10
        {}, // Level 11
        {}, // Level 12
        { {1, 1, 1, 1}, {1, -1, -1, 1}, {1, -1, -1, 1}, {1, 1, 1, 1} }, // Level 13
        {}, // Level 14
        {}, // Level 15
        { {-1, -1, 1}, {-1, -1, 1}, {-1, -1, 1}, {-1, -1, 1} }, // Level 16
        { {-1, 1, -1}, {-1, 1, -1}, {-1, -1, -1}, {-1, 1, -1}, {-1, 1, -1} }, // Level 17
        {}, // Level 18
        {}, // Level 19
        { {1, -1, -1, 1}, {1, -1, -1, 1}, {1, -1, -1, 1}, {1, -1, -1, 1} }, // Level 20
        {}, // Level 21
        { {-1, -1, 1}, {-1, 1, 1}, {-1, 1, 1}, {-1, -1, 1} }, // Level 22
        {}, // Level 23
        {}, // Level 24
        {}, // Level 25
        { {1, 1, 1}, {1, -1, 1}, {1, -1, 1}, {1, -1, 1}, {1, 1, 1} }, // Level 26
        {}, // Level 27
        { {-1, 1, -1}, {1, -1, 1}, {-1, 1, -1}, {1, -1, 1}, {-1, 1, -1} }, // Level 28
        { {-1, -1, -1}, {1, -1, 1} } // Level 29
    };
    /** 四个目标槽位：种类与剩余数量 */
    private int[][]  slots = new int[ 4 ][ 2 ];

    // 游戏对象引用
    private int columnOriginX = 70;  // 基准列坐标
    /**
     * Targets are laid out in centred columns. With columnOriginX 70, a three-cell row gets x = 70
     * - 32 * 2 / 2 + col * 32, that is 38, 70 and 102. The three tables above drive the build in
     * drawPlay: levelTable gives slot kinds, counts, arrows, speed and an optional extra,
     * levelBlocks gives the item kind per cell (-1 empty), and levelBlockFlags marks obstacle
     * cells.
     */
    private int columnSpacing = 32; // 列间隔距离
    /**
     * Row r starts at y = screenHeight + 42 * r, below the visible area, so rows enter from the
     * bottom one after another as they rise.
     */
    private int rowSpacing = 42;    // 行间隔距离
    /**
     * Offsets to the eight neighbours of a grid cell. They are used only by level table 7, where
     * each placed item gets a ring of eight half-score kind-11 items at these offsets.
     */
    private int[][] offsets8 = {
        {-32, 0 }, // 左
        {-16, -21}, // 左上
        {0, -42 }, // 上
        {16, -21}, // 右上
        {32, 0 }, // 右
        {16, 21 }, // 右下
        {0, 42}, // 下
        {-16, 21} // 左下
    };
    /**
     * Diagonal offsets, used only by level table 8, where the centre item (row 1, column 1) gets
     * four extra kind-2 items around it.
     */
    private int[][] offsets4 = {
        {-20, -25}, // 左上
        {20, -25}, // 右上
        {20, 25}, // 右下
        {-20, 25} // 左下
    };
    /**
     * Targets of the current level as FallingItem objects. resetLevel replaces the vector and the
     * level build in drawPlay fills it.
     */
    private Vector   items;
    /**
     * Arrows that have left the bow. Each is in flight, stuck to the platform or falling, and
     * stays in the vector until it leaves the screen.
     */
    private Vector   projectiles;
    /**
     * Obstacles of the current level, built from levelBlockFlags. They rise like targets, and an
     * arrow whose tip touches one becomes a falling arrow.
     */
    private Vector   enemyShots;
    /**
     * Platform for levels whose table row ends with extra mode 1. Arrows that hit it stick and
     * ride up with it. It is dropped once it has risen above the top edge.
     */
    private MovingSprite platform;
    private boolean  hasPlatform = false;
    private boolean  hasEnemyShots = false;
    /**
     * Targets not destroyed. It is computed only when the result panel is drawn, as totalTargets
     * minus destroyedCount.
     */
    private int      remainingCount = 0; // 剩余箱子数量
    /**
     * Number of non-bomb targets built for the level, extra items included. The failed result
     * shows destroyedCount * 100 / totalTargets as a percentage.
     */
    private int      totalTargets = 0; // 目标总数
    private int      destroyedCount = 0; // 毁坏箱子数量
    /**
     * True while the level is being played. It is false while the pause menu is open, which
     * freezes movement, hit tests and the end check in drawPlay.
     */
    private boolean  inGame = false;
    /**
     * Set by the code that starts or restarts a level. The next drawPlay builds the level from the
     * tables and clears it, so the build runs once per level.
     */
    private boolean  needsLevelBuild = false;
    /**
     * Outcome of the finished level. bonusPhase means every slot count reached zero; failed means
     * a count was left or a bomb was destroyed. resetLevel clears both.
     */
    private boolean  bonusPhase = false;
    private boolean  failed = false;
    /**
     * While showingIntro is true, the play screen shows only the background and the level banner.
     * run raises introFrame each tick and ends the intro after frame 47, and the banner is visible
     * for frames 9 to 36.
     */
    private boolean  showingIntro = false;
    private int      introFrame = 0;
    /**
     * Aim in degrees, 0 to 355 in steps of 5. Movement subtracts cos and sin from x and y, so on
     * screen 0 points left, 90 up, 180 right and 270 down.
     */
    private int      angle = 0;
    /**
     * Held-key flags set in keyPressed and cleared in keyReleased. While one is set, each play
     * paint turns the aim by 5 degrees or raises power by 1.
     */
    private boolean  aimingUp = false;
    private boolean  aimingDown = false;
    private boolean  charging = false;
    /**
     * Shot strength, 0 to 6, built up while Fire is held. An arrow starts at speed 4 * power, and
     * the bar over the bow shows power / 6 of its width.
     */
    private int      power = 0;
    /**
     * Chooses the bow base image (80 + cannonType) and its position. resetLevel sets it to level %
     * 2, so it alternates from level to level.
     */
    private int      cannonType = 0;
    /**
     * Point 20 pixels ahead of the bow pivot along the aim, recomputed on each play paint. New
     * arrows start there.
     */
    private int      muzzleX, muzzleY;
    /**
     * Firing animation. After fired is set, drawPlay raises firingFrame each paint. Frames 1 and 2
     * push the bow back by 5 and 10 pixels, and frame 3 releases the arrow if any remain, then
     * clears fired.
     */
    private boolean  fired = false;
    private int      firingFrame = 0;
    /**
     * Paints of the result state so far. The panel appears only after 10 of them, so the game
     * screen stays visible for a moment first.
     */
    private int      resultFrame = 0;
    /** 0选择升级, 1继续游戏*/
    private int      selectionState = 0;
    /**
     * Upgrade card highlighted on the result screen: 0 is the column that adds arrows, 1 the
     * column that slows targets.
     */
    private int      selectedSlot = 0;
    // 经验等级，0~2
    private int[]    slotLevels = { 0, 0 };
    /**
     * Whether the current score covers the next price of each column. updateAffordable refreshes
     * it.
     */
    private boolean[] slotAffordable = { false, false };
    /**
     * Prices by row (purchases so far) and by column (upgrade). Both columns cost 400, then 600,
     * then 800.
     */
    private int[][]  slotCosts = { { 400, 400 }, { 600, 600 }, { 800, 800 } };
    /**
     * Set the first time the result panel is actually drawn. Until then every key on the result
     * screen is ignored, so an early press cannot skip the panel.
     */
    private boolean  resultReady = false;
    /**
     * Slide-in step of the pause menu, 0 to 6, advanced by run the same way as slideOffset.
     */
    private int      menuStartFrame = 0;
    /**
     * Highlighted pause-menu entry: 0 continue, 1 settings, 2 credits, 3 quit, as handled in
     * keyPressed.
     */
    private int      menuSelection = 0;

    /**
     * Each purchase adds one arrow to every later level. It is reset together with slowUpgrades on
     * a new game or a retry after failure.
     */
    private int      arrowUpgrades = 0; // 第一列升级次数
    /**
     * Added to the negative rise speed of later levels. The clamp in drawPlay still keeps the
     * speed at -4 or faster.
     */
    private int      slowUpgrades = 0; // 第二列升级次数

    /**
     * Scroll direction flags for credits. Each credits paint moves scrollOffset 5 pixels in the
     * set direction, so holding scrolls 5 pixels per paint.
     */
    private boolean  scrollingUp = false;
    private boolean  scrollingDown = false;
    /**
     * Stage of the logo animation in run: 0 sets up, 1 waits for the logos to settle, 2 starts the
     * exit move, 3 waits and then opens the splash screen.
     */
    private int      introStage = 0;
    /**
     * For each logo: x, y, x speed, y speed, x acceleration and y acceleration, all relative to
     * the screen centre and advanced by updateIntro.
     */
    private int[][]  introPositions;
    /**
     * For each logo: bounce acceleration in x and y, required zero crossings, crossings so far,
     * target x and y, and a done flag set when the logo snaps to its target.
     */
    private int[][]  introParams;
    /**
     * For each logo: a delay in milliseconds and the time its move started. updateIntro keeps a
     * logo still until the delay has passed.
     */
    private long[][] introTimes;

    /**
     * Latest pointer y while a press on the credits scrollbar is held, or -1 when there is none.
     * run reads it each tick to pick the scroll direction.
     */
    private int pointerY = -1;

    /**
     * Sets up the canvas, restores the switches and best results, and starts on the logo screen.
     * The screen size is read once here and used for all layout afterwards.
     */
    public
    GameScreen(GameMidlet midlet)
    {
        this.midlet = midlet;
        // Full-screen mode is set before the size is read, so width and height cover the whole
        // full-screen canvas.
        setFullScreenMode( true );
        screenWidth = getWidth();
        screenHeight = getHeight();
        running = true;
        frameDelay = 50;
        introStage = 0;

        // Load settings
        try
        {
            // Opens the store only if it already exists (false means do not create). On the first
            // run this throws and recordStore stays null, so the field defaults remain. Record 1
            // holds six ints, read in the same order saveRecord writes them.
            recordStore = RecordStore.openRecordStore( "Ballista", false );
            ByteArrayInputStream bais = new ByteArrayInputStream( recordStore.getRecord( 1 ) );
            DataInputStream dis = new DataInputStream( bais );
            settings[ 0 ] = dis.readInt();
            settings[ 1 ] = dis.readInt();
            settings[ 2 ] = dis.readInt();
            bestScore = dis.readInt();
            bestLevel = dis.readInt();
            bestTime = dis.readInt();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // If the open failed, recordStore is null and this call throws. The catch then
                // calls saveRecord, which creates the store and writes the current values, so the
                // next start finds record 1.
                recordStore.closeRecordStore();
                recordStore = null;
                System.gc();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                saveRecord();
            }
        }

        level = 0;
        score = 0;
        startTime = (int)( System.currentTimeMillis() / 1000 );
        // subState is still -1 here, so setState clears the image arrays and loads the two logo
        // images; run then drives the logo animation.
        setState( 0 ); // 进入 Logo 状态
    }

    /**
     * Clears per-level state for a fresh attempt: counters, outcome flags, the three vectors and
     * power, and starts the level banner. It leaves level, score and upgrades to the caller. The
     * caller must also set needsLevelBuild so the next paint fills the new vectors.
     */
    private void
    resetLevel() 
    {
        inGame = true;
        bonusPhase = false;
        failed = false;
        showingIntro = true;
        introFrame = 0;
        remainingCount = 0;
        totalTargets = 0;
        destroyedCount = 0;
        cannonType = level % 2; // 每关切换炮台类型
        hasPlatform = false;
        hasEnemyShots = false;
        if ( items != null ) 
        {
            items.removeAllElements();
        }
        if ( projectiles != null ) 
        {
            projectiles.removeAllElements();
        }
        if ( enemyShots != null ) 
        {
            enemyShots.removeAllElements();
        }
        items = new Vector();
        projectiles = new Vector();
        enemyShots = new Vector();
        power = 0;
        resultReady = false;
    }

    /**
     * Switches screens and loads the image set for the target state. It is synchronized like
     * paint, so arrays are never swapped during a draw. drawPlay calls it from inside paint, which
     * works because Java monitors are re-entrant for the thread that holds them.
     */
    private synchronized void
    setState( int state )
    {
        // Unloading is skipped when subState is 1 or 9, or when the target is the confirmation
        // state. Callers set those subStates when the game must stay drawable under the pause
        // menu, the result panel or screens opened from the pause menu. The confirmation draws the
        // menu or the game behind its panel. Example: pausing sets subState 1 and then calls
        // setState(9), so playImages survive under the pause menu.
        if ( subState != 1 && subState != 9 && state != 5 )
        {
            // 清空图片数组，方便继续加载使用
            unloadImages();
        }
        try
        {
            switch ( state )
            {
                case 0: // Logo
                    logoImages = new Image[ 2 ];
                    loadImages( "logo", logoImages, 0, 0, 2 );
                    break;
                case 1: // Play
                    // 88 slots. The play pack fills 87 of them from its first image, and slot 87
                    // receives image 11 of the game result pack, a digit strip used for the slot
                    // counts.
                    playImages = new Image[ 88 ];
                    loadImages( "play", playImages, 0, 0, 87 );
                    loadImages( "gameresult", playImages, 87, 11, 1 );
                    break;
                case 2: // Menu
                    menuImages = new Image[ 3 ];
                    loadImages( "menu", menuImages, 0, 0, 3 );
                    break;
                case 3: // Splash
                    splashImages = new Image[ 2 ];
                    // The array has room for two images, but only one is loaded and only slot 0 is
                    // drawn.
                    loadImages( "splash", splashImages, 0, 0, 1 );
                    break;
                case 4: // Option
                    optionImages = new Image[ 6 ];
                    loadImages( "option", optionImages, 0, 0, 6 );
                    break;
                case 5: // Confirm
                    confirmImages = new Image[ 2 ];
                    loadImages( "confirm", confirmImages, 0, 0, 1 );
                    break;
                case 6: // About
                    aboutImages = new Image[ 3 ];
                    // The shared pack supplies the background and the three-part title strip in
                    // slots 0 and 1, and the About picture goes to slot 2.
                    loadImages( "common", aboutImages, 0, 0, 2 );
                    loadImages( "about", aboutImages, 2, 0, 1 );
                    break;
                case 7: // Credits
                    creditsImages = new Image[ 5 ];
                    loadImages( "common", creditsImages, 0, 0, 2 );
                    // Credits take images 1 to 3 of the about pack into slots 2 to 4. As paint
                    // uses them, these are the scrolling text, the thumb and the track.
                    loadImages( "about", creditsImages, 2, 1, 3 );
                    break;
                case 8: // Score
                    scoreImages = new Image[ 6 ];
                    loadImages( "common", scoreImages, 0, 0, 2 );
                    // Score takes four images of the score pack into slots 2 to 5: the stacked row
                    // labels and three digit strips.
                    loadImages( "score", scoreImages, 2, 0, 4 );
                    break;
                case 9: // 游戏内菜单
                    gameInMenuImages = new Image[ 3 ];
                    loadImages( "gameinmenu", gameInMenuImages, 0, 0, 3 );
                    break;
                case 10: // 游戏结果
                    resultImages = new Image[ 15 ];
                    // Fifteen images for the result panel. playImages still supplies the slot
                    // icons drawn on it.
                    loadImages( "gameresult", resultImages, 0, 0, 15 );
                    break;
            }
        }
        catch ( Exception e )
        {
            // A loading error is only printed; the state is still switched below.
            System.out.println( "gamestate: " + state );
            System.out.println( e.getMessage() );
        }
        this.state = state;
    }

    /**
     * Drops every image array and asks for a collection, so the next set can be loaded into the
     * freed memory.
     */
    public final void unloadImages() {
        logoImages = null;
        splashImages = null;
        menuImages = null;
        confirmImages = null;
        optionImages = null;
        aboutImages = null;
        creditsImages = null;
        scoreImages = null;
        playImages = null;
        gameInMenuImages = null;
        resultImages = null;
        System.gc();
    }

    /**
     * Draws the current state. Every image uses anchor 20 (Graphics TOP | LEFT), except the logos,
     * which use 3 (HCENTER | VCENTER). The play, pause and result screens go through drawPlay,
     * which also advances the game, so the game runs at the rate of paints.
     */
    protected final synchronized
    void paint( Graphics graphics )
    {
        switch ( state )
        {
            case 0: // Logo
                // run creates introPositions in logo stage 0, so a paint before that first tick
                // draws nothing.
                if ( introPositions != null )
                {
                    // A white background behind the logos.
                    graphics.setColor( 0xFFFFFF );
                    graphics.fillRect( 0, 0, screenWidth, screenHeight );
                    drawFrame( graphics, 0, ( screenWidth >> 1 ) + introPositions[ 0 ][ 0 ], ( screenHeight >> 1 ) + introPositions[ 0 ][ 1 ], 3, false );
                    drawFrame( graphics, 1, ( screenWidth >> 1 ) + introPositions[ 1 ][ 0 ], ( screenHeight >> 1 ) + introPositions[ 1 ][ 1 ], 3, false );
                }
                break;
            case 1: // Play
                drawPlay( graphics );
                break;
            case 2: // Menu
                drawMenu( graphics );
                break;
            case 3: // Splash
                graphics.drawImage( splashImages[ 0 ], 0, 0, 20 );
                break;
            case 4: // Option
                graphics.drawImage( optionImages[ 0 ], 0, 0, 20 );

                // Each switch row sits at y = 60 + 56 * i, with its left choice at x 74 and its
                // right choice at x 167. In the focused row, the top half of image 1 goes behind
                // the chosen side and the bottom half behind the other. Unfocused rows use the
                // bottom half for both sides. Image 2 has four label quarters: 0 and 1 are the
                // left and right labels when chosen in the focused row, and 2 and 3 are used
                // otherwise.
                for ( int i = 0; i < 3; ++i )
                {
                    if ( optionIndex == i )
                    {
                        if ( settings[ i ] == 0 )
                        {
                            graphics.drawRegion( optionImages[ 1 ], 0, 0, optionImages[ 1 ].getWidth(), optionImages[ 1 ].getHeight() / 2, 0, 74, 60 + i * 56, 20 );
                            graphics.drawRegion( optionImages[ 1 ], 0, optionImages[ 1 ].getHeight() / 2, optionImages[ 1 ].getWidth(), optionImages[ 1 ].getHeight() / 2, 0, 167, 60 + i * 56, 20 );
                            graphics.drawRegion( optionImages[ 2 ], 0, 0, optionImages[ 2 ].getWidth(), optionImages[ 2 ].getHeight() / 4, 0, 106, 60 + i * 56 + 3, 20 );
                            graphics.drawRegion( optionImages[ 2 ], 0, optionImages[ 2 ].getHeight() * 3 / 4, optionImages[ 2 ].getWidth(), optionImages[ 2 ].getHeight() / 4, 0, 199, 60 + i * 56 + 3, 20 );
                        }
                        else
                        {
                            graphics.drawRegion( optionImages[ 1 ], 0, 0, optionImages[ 1 ].getWidth(), optionImages[ 1 ].getHeight() / 2, 0, 167, 60 + i * 56, 20 );
                            graphics.drawRegion( optionImages[ 1 ], 0, optionImages[ 1 ].getHeight() / 2, optionImages[ 1 ].getWidth(), optionImages[ 1 ].getHeight() / 2, 0, 74, 60 + i * 56, 20 );
                            graphics.drawRegion( optionImages[ 2 ], 0, optionImages[ 2 ].getHeight() / 2, optionImages[ 2 ].getWidth(), optionImages[ 2 ].getHeight() / 4, 0, 106, 60 + i * 56 + 3, 20 );
                            graphics.drawRegion( optionImages[ 2 ], 0, optionImages[ 2 ].getHeight() / 4, optionImages[ 2 ].getWidth(), optionImages[ 2 ].getHeight() / 4, 0, 199, 60 + i * 56 + 3, 20 );
                        }
                    }
                    else
                    {
                        graphics.drawRegion( optionImages[ 1 ], 0, optionImages[ 1 ].getHeight() / 2, optionImages[ 1 ].getWidth(), optionImages[ 1 ].getHeight() / 2, 0, 74, 60 + i * 56, 20 );
                        graphics.drawRegion( optionImages[ 1 ], 0, optionImages[ 1 ].getHeight() / 2, optionImages[ 1 ].getWidth(), optionImages[ 1 ].getHeight() / 2, 0, 167, 60 + i * 56, 20 );
                        graphics.drawRegion( optionImages[ 2 ], 0, optionImages[ 2 ].getHeight() / 2, optionImages[ 2 ].getWidth(), optionImages[ 2 ].getHeight() / 4, 0, 106, 60 + i * 56 + 3, 20 );
                        graphics.drawRegion( optionImages[ 2 ], 0, optionImages[ 2 ].getHeight() * 3 / 4, optionImages[ 2 ].getWidth(), optionImages[ 2 ].getHeight() / 4, 0, 199, 60 + i * 56 + 3, 20 );
                    }

                    // The marker goes on the chosen side, 2 pixels right and 1 down from the
                    // background half, whether or not the row has focus.
                    if ( settings[ i ] == 0 )
                    {
                        graphics.drawImage( optionImages[ 3 ], 76, 60 + i * 56 + 1, 20 );
                    }
                    else
                    {
                        graphics.drawImage( optionImages[ 3 ], 169, 60 + i * 56 + 1, 20 );
                    }
                }

                // The button at y 207 uses image 5 when focused and image 4 otherwise, centred
                // horizontally.
                if ( optionIndex == 3 )
                {
                    graphics.drawImage( optionImages[ 5 ], ( screenWidth - optionImages[ 5 ].getWidth() ) / 2, 207, 20 );
                }
                else
                {
                    graphics.drawImage( optionImages[ 4 ], ( screenWidth - optionImages[ 4 ].getWidth() ) / 2, 207, 20 );
                }
                break;
            case 5: // Confirm
                // The panel slides up over the screen that opened it: subState 2 means the main
                // menu, and 9 means the pause menu, drawn through drawPlay. Any other subState
                // draws nothing in this state.
                if ( subState == 2 )
                {
                    drawMenu( graphics );
                    graphics.drawImage( confirmImages[ 0 ], ( screenWidth - confirmImages[ 0 ].getWidth() ) / 2, screenHeight - confirmImages[ 0 ].getHeight() * slideOffset / 6, 20 );
                }

                if ( subState == 9 )
                {
                    drawPlay( graphics );
                    graphics.drawImage( confirmImages[ 0 ], ( screenWidth - confirmImages[ 0 ].getWidth() ) / 2, screenHeight - confirmImages[ 0 ].getHeight() * slideOffset / 6, 20 );
                }
                break;
            case 6: // About
                graphics.drawImage( aboutImages[ 0 ], 0, 0, 20 );
                // Image 1 stacks three title strips. About takes the top third, Credits the bottom
                // third and Score the middle third.
                graphics.drawRegion( aboutImages[ 1 ], 0, 0, aboutImages[ 1 ].getWidth(), aboutImages[ 1 ].getHeight() / 3, 0, ( screenWidth - aboutImages[ 1 ].getWidth() ) / 2, textY, 20 );
                graphics.drawImage( aboutImages[ 2 ], ( screenWidth - aboutImages[ 2 ].getWidth() ) / 2, ( screenHeight - aboutImages[ 2 ].getHeight() ) / 2 + 5, 20 );
                break;
            case 7: // Credits
                graphics.drawImage( creditsImages[ 0 ], 0, 0, 20 );
                graphics.drawRegion( creditsImages[ 1 ], 0, ( creditsImages[ 1 ].getHeight() << 1 ) / 3, creditsImages[ 1 ].getWidth(), creditsImages[ 1 ].getHeight() / 3, 0, ( screenWidth - creditsImages[ 1 ].getWidth() ) / 2, textY, 20 );
                // The track sits at x 275, y 65. The thumb travels from 3 pixels below the track
                // top to 3 pixels plus its own height above the track bottom.
                scrollTop = 65;
                int windowWidth = creditsImages[ 4 ].getWidth();
                int windowHeight = creditsImages[ 4 ].getHeight();
                graphics.drawImage( creditsImages[ 4 ], 275, scrollTop, 20 );
                scrollbarX = 275 + windowWidth / 2 - creditsImages[ 3 ].getWidth() / 2;
                int sliderTop = scrollTop + 3;
                int sliderBottom = scrollTop + windowHeight - 3 - creditsImages[ 3 ].getHeight();
                int sliderRange = sliderBottom - sliderTop;
                int full = creditsImages[ 2 ].getHeight();
                // The thumb position is proportional to scrollOffset within its range. Example:
                // with a 140-pixel track, a 10-pixel thumb and a 390-pixel text, the thumb runs
                // from 68 to 192, a range of 124. At scrollOffset 130 of the 260 maximum it is
                // drawn at 68 + 124 * 130 / 260 = 130.
                scrollbarY = sliderTop + sliderRange * scrollOffset / ( full - scrollWindowHeight );
                graphics.drawImage( creditsImages[ 3 ], scrollbarX, scrollbarY, 20 );
                int clipX = ( screenWidth - creditsImages[ 2 ].getWidth() ) / 2 ;
                int clipY = 67;
                int clipWidth = creditsImages[ 2 ].getWidth();
                int clipHeight = scrollWindowHeight;
                // Only a 130-pixel band of the text image, starting at scrollOffset, is drawn, at
                // y 67 and 7 pixels left of centre.
                graphics.drawRegion( creditsImages[ 2 ], 0, scrollOffset, clipWidth, clipHeight, 0, clipX - 7, clipY, 20 );
                // Scrolling is applied after drawing. Each paint shows the current offset and then
                // moves it 5 pixels while a direction is held, clamped to the same range
                // keyPressed uses.
                if ( scrollingUp )
                {
                    scrollOffset -= 5;
                    if ( scrollOffset < 0 )
                    {
                        scrollOffset = 0;
                    }
                }

                if ( scrollingDown )
                {
                    scrollOffset += 5;
                    if ( scrollOffset > full - scrollWindowHeight )
                    {
                        scrollOffset = full - scrollWindowHeight;
                    }
                }
                break;
            case 8: // Score
                graphics.drawImage( scoreImages[ 0 ], 0, 0, 20 );
                graphics.drawRegion( scoreImages[ 1 ], 0, scoreImages[ 1 ].getHeight() / 3, scoreImages[ 1 ].getWidth(), scoreImages[ 1 ].getHeight() / 3, 0, ( screenWidth - scoreImages[ 1 ].getWidth() ) / 2, textY, 20 );

                for ( int j = 0; j < 3; ++j )
                {
                    // Image 2 holds three stacked labels, drawn at y 65, 108 and 151. The level,
                    // score and time values sit beneath them at 90, 131 and 174.
                    graphics.drawRegion( scoreImages[ 2 ], 0, j * scoreImages[ 2 ].getHeight() / 3, scoreImages[ 2 ].getWidth(), scoreImages[ 2 ].getHeight() / 3, 0, ( screenWidth - scoreImages[ 2 ].getWidth() ) / 2, 65 + j * 43, 20 );
                }

                // The level is shown one-based and centred, like the in-game banner.
                drawDigits( graphics, scoreImages[ 3 ], bestLevel + 1, screenWidth / 2, 90, scoreImages[ 3 ].getWidth() / 10, scoreImages[ 3 ].getHeight(), 1 );
                drawDigits( graphics, scoreImages[ 4 ], bestScore, screenWidth / 2, 131, scoreImages[ 4 ].getWidth() / 10, scoreImages[ 4 ].getHeight(), 1 );
                Image img = scoreImages[ 5 ];
                int y = 174;
                // The time strip has 11 cells: digits 0 to 9 and a separator in cell 10. The line
                // is 8 cells wide (six digits and two separators) and centred. Each part below 10
                // gets a leading zero, so 3725 seconds is drawn as 01:02:05.
                int hours = bestTime / 3600;
                int minutes = bestTime % 3600 / 60;
                int seconds = bestTime % 60;
                int charWidth = img.getWidth() / 11;
                int x = ( screenWidth - ( img.getWidth() << 3 ) / 11 ) / 2;
                // A one-digit part draws a 0 first and moves x one cell before the digit. Either
                // way x ends two cells further on, past the value.
                if ( hours < 10 )
                {
                    drawDigits( graphics, img, 0, x, y, charWidth, img.getHeight(), 2 );
                    x += charWidth;
                }

                drawDigits( graphics, img, hours, x, y, charWidth, img.getHeight(), 2 );
                if ( hours < 10 )
                {
                    x += charWidth;
                }
                else
                {
                    x += charWidth << 1;
                }

                // The separator is cell 10 of the strip.
                graphics.drawRegion( img, charWidth * 10, 0, charWidth, img.getHeight(), 0, x, y, 20 );
                x += charWidth;
                if ( minutes < 10 )
                {
                    drawDigits( graphics, img, 0, x, y, charWidth, img.getHeight(), 2 );
                    x += charWidth;
                }

                drawDigits( graphics, img, minutes, x, y, charWidth, img.getHeight(), 2 );
                if ( minutes < 10 )
                {
                    x += charWidth;
                }
                else
                {
                    x += charWidth << 1;
                }

                graphics.drawRegion( img, charWidth * 10, 0, charWidth, img.getHeight(), 0, x, y, 20 );
                x += charWidth;
                if ( seconds < 10 )
                {
                    drawDigits( graphics, img, 0, x, y, charWidth, img.getHeight(), 2 );
                    x += charWidth;
                }

                drawDigits( graphics, img, seconds, x, y, charWidth, img.getHeight(), 2 );
                break;
            case 9: // 游戏内菜单
                drawPlay( graphics );
                // The game stays visible under the pause panel, which slides up like the
                // confirmation panel. Image 2 stacks four highlighted entries, and only the one
                // for menuSelection is drawn, at its own offset inside the panel. Example: if
                // image 2 is 120 pixels high, each entry is 30; entry 2 is cut from y 60 and drawn
                // 34 + 60 pixels below the panel top.
                graphics.drawImage( gameInMenuImages[ 0 ], ( screenWidth - gameInMenuImages[ 0 ].getWidth() ) / 2, screenHeight - gameInMenuImages[ 0 ].getHeight() * menuStartFrame / 6, 20 );
                graphics.drawImage( gameInMenuImages[ 1 ], ( screenWidth - gameInMenuImages[ 1 ].getWidth() ) / 2, screenHeight - gameInMenuImages[ 0 ].getHeight() * menuStartFrame / 6 + 34, 20 );
                int h = gameInMenuImages[ 2 ].getHeight() / 4;
                graphics.drawRegion( gameInMenuImages[ 2 ], 0, menuSelection * gameInMenuImages[ 2 ].getHeight() / 4, gameInMenuImages[ 2 ].getWidth(), h, 0, ( screenWidth - gameInMenuImages[ 2 ].getWidth() ) / 2, screenHeight - gameInMenuImages[ 0 ].getHeight() * menuStartFrame / 6 + 34 + menuSelection * gameInMenuImages[ 2 ].getHeight() / 4, 20 );
                break;
            case 10: // 游戏结果
                drawPlay( graphics );
                // For the first 10 paints only the frozen game is shown. resultFrame counts
                // paints, not ticks.
                if ( resultFrame < 10 )
                {
                    ++resultFrame;
                    break;
                }

                int panelY = ( screenHeight - resultImages[ 0 ].getHeight() ) / 2;
                if ( failed )
                {
                    panelY -= 9;
                }

                graphics.drawImage( resultImages[ 0 ], ( screenWidth - resultImages[ 0 ].getWidth() ) / 2, panelY, 20 );
                // The remaining count and resultReady are set here, only once the panel is on
                // screen; this is what lets the result keys act.
                remainingCount = totalTargets - destroyedCount;
                resultReady = true;
                if ( bonusPhase )
                {
                    // Cleared level: two upgrade cards side by side, 20 pixels apart, each showing
                    // its price row + 1 and its next price. A card is drawn highlighted only when
                    // it is affordable, focused, and the cards rather than the continue button
                    // have focus.
                    graphics.drawImage( resultImages[ 1 ], ( screenWidth - resultImages[ 1 ].getWidth() ) / 2, panelY + 10, 20 );
                    panelY += 74;
                    int startX = ( screenWidth - ( resultImages[ 3 ].getWidth() << 1 ) - 20 ) / 2;
                    // Affordability is refreshed on every paint. When neither card can be bought,
                    // focus is forced onto the continue button.
                    updateAffordable();
                    if ( !slotAffordable[ 0 ] && !slotAffordable[ 1 ] )
                    {
                        selectionState = 1;
                    }

                    for ( int i = 0; i < 2; ++i )
                    {
                        if ( slotAffordable[ i ] && selectionState == 0 && selectedSlot == i )
                        {
                            graphics.drawImage( resultImages[ 4 + i * 2 ], startX + resultImages[ 3 ].getWidth() * i + i * 20, panelY, 20 );
                        }
                        else
                        {
                            graphics.drawImage( resultImages[ 3 + i * 2 ], startX + resultImages[ 3 ].getWidth() * i + i * 20, panelY, 20 );
                        }

                        drawDigits( graphics, resultImages[ 12 ], slotLevels[ i ] + 1, startX + resultImages[ 3 ].getWidth() * i + i * 20 + 5, panelY + 6, resultImages[ 12 ].getWidth() / 10, resultImages[ 12 ].getHeight(), 2 );
                        // Cell 10 of the 11-cell strip is drawn as a prefix 6 pixels before the
                        // price.
                        graphics.drawRegion( resultImages[ 13 ], resultImages[ 13 ].getWidth() * 10 / 11, 0, resultImages[ 13 ].getWidth() / 11, resultImages[ 13 ].getHeight(), 0, startX + resultImages[ 3 ].getWidth() * i + i * 20 + 14, panelY + 20, 20 );
                        drawDigits( graphics, resultImages[ 13 ], slotCosts[ slotLevels[ i ] ][ i ], startX + resultImages[ 3 ].getWidth() * i + i * 20 + 14 + 6, panelY + 20, resultImages[ 13 ].getWidth() / 11, resultImages[ 13 ].getHeight(), 2 );
                    }

                    if ( selectionState == 1 )
                    {
                        // The continue button uses image 8 when focused and image 7 otherwise,
                        // centred at y 157.
                        graphics.drawImage( resultImages[ 8 ], ( screenWidth - resultImages[ 8 ].getWidth() ) / 2, 157, 20 );
                    }
                    else
                    {
                        graphics.drawImage( resultImages[ 7 ], ( screenWidth - resultImages[ 7 ].getWidth() ) / 2, 157, 20 );
                    }
                }
                else if ( failed )
                {
                    // Failed level: three stat rows 18 pixels apart (destroyed, remaining,
                    // percentage), each labelled with one third of image 10. Below them come the
                    // four slot icons with their unmet counts, then the two corner buttons.
                    graphics.drawImage( resultImages[ 2 ], ( screenWidth - resultImages[ 2 ].getWidth() ) / 2, panelY + 10, 20 );
                    panelY += 60;
                    int statsX = ( screenWidth - resultImages[ 10 ].getWidth() - 26 ) / 2;
                    graphics.drawRegion( resultImages[ 10 ], 0, 0, resultImages[ 10 ].getWidth(), resultImages[ 10 ].getHeight() / 3, 0, statsX, panelY, 20 );
                    drawDigits( graphics, resultImages[ 11 ], destroyedCount, statsX + resultImages[ 10 ].getWidth() + 15, panelY + 1, resultImages[ 11 ].getWidth() / 11, resultImages[ 11 ].getHeight(), 2 );
                    graphics.drawRegion( resultImages[ 10 ], 0, resultImages[ 10 ].getHeight() / 3, resultImages[ 10 ].getWidth(), resultImages[ 10 ].getHeight() / 3, 0, statsX, panelY + 18, 20 );
                    drawDigits( graphics, resultImages[ 11 ], remainingCount, statsX + resultImages[ 10 ].getWidth() + 15, panelY + 18 + 1, resultImages[ 11 ].getWidth() / 11, resultImages[ 11 ].getHeight(), 2 );
                    graphics.drawRegion( resultImages[ 10 ], 0, ( resultImages[ 10 ].getHeight() << 1 ) / 3, resultImages[ 10 ].getWidth(), resultImages[ 10 ].getHeight() / 3, 0, statsX, panelY + 36, 20 );
                    // The percentage is an integer; destroying 7 of 20 targets shows 35. The
                    // position of the sign after it depends on whether the value has one, two or
                    // three digits.
                    drawDigits( graphics, resultImages[ 11 ], destroyedCount * 100 / totalTargets, statsX + resultImages[ 10 ].getWidth() + 15, panelY + 36 + 1, resultImages[ 11 ].getWidth() / 11, resultImages[ 11 ].getHeight(), 2 );
                    int percentX;
                    if ( destroyedCount * 100 / totalTargets < 10 )
                    {
                        percentX = statsX + resultImages[ 10 ].getWidth() + 15 + resultImages[ 11 ].getWidth() / 11 + 4;
                    }
                    else if ( destroyedCount * 100 / totalTargets >= 10 && destroyedCount * 100 / totalTargets < 100 )
                    {
                        percentX = statsX + resultImages[ 10 ].getWidth() + 12 + ( resultImages[ 11 ].getWidth() << 1 ) / 11 + 4;
                    }
                    else
                    {
                        percentX = statsX + resultImages[ 10 ].getWidth() + 10 + resultImages[ 11 ].getWidth() * 3 / 11 + 4;
                    }

                    graphics.drawRegion( resultImages[ 11 ], resultImages[ 11 ].getWidth() * 10 / 11, 0, resultImages[ 11 ].getWidth() / 11, resultImages[ 11 ].getHeight(), 0, percentX, panelY + 36 + 1, 20 );
                    statsX = ( screenWidth - resultImages[ 10 ].getWidth() - 26 ) / 2;
                    panelY = panelY + 60;
                    // The icons spread over the label width plus 40 pixels: spacing = (labelWidth
                    // - iconWidth + 40) / 3 for four slots. The first icon starts at statsX and
                    // the last ends about 40 pixels past the label's right edge.
                    int spacing = ( resultImages[ 10 ].getWidth() - playImages[ 2 ].getWidth() + 40 ) / ( slots.length - 1 );

                    for ( int k = 0; k < slots.length; ++k )
                    {
                        graphics.drawImage( playImages[ 2 + slots[ k ][ 0 ] ], statsX + k * spacing, panelY, 20 );
                        drawDigits( graphics, resultImages[ 11 ], slots[ k ][ 1 ], statsX + k * spacing + playImages[ 2 + slots[ k ][ 0 ] ].getWidth() / 2, panelY + 43, resultImages[ 11 ].getWidth() / 11, resultImages[ 11 ].getHeight(), 1 );
                    }

                    if ( state == 10 && failed )
                    {
                        graphics.drawImage( resultImages[ 14 ], 10, screenHeight - resultImages[ 14 ].getHeight() - 2, 20 );
                        graphics.drawImage( resultImages[ 9 ], screenWidth - resultImages[ 9 ].getWidth() - 10, screenHeight - resultImages[ 9 ].getHeight() - 2, 20 );
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both the highlight image and the plain image stack three 33-pixel rows. Row i is cut from y
     * = 33 * i and drawn at 85 + 33 * i, the same bands that pointerPressed and pointerReleased
     * test.
     */
    private void drawMenu(Graphics g) {
        g.drawImage(menuImages[0], 0, 0, 20);
        int selectedX = (screenWidth - menuImages[2].getWidth()) / 2;
        int unselectedX = (screenWidth - menuImages[1].getWidth()) / 2;
        for (int i = 0; i < 3; ++i) {
            if (i == menuIndex) {
                g.drawRegion(menuImages[2], 0, i * 33, menuImages[2].getWidth(), 33, 0, selectedX, 85 + i * 33, 20);
            } else {
                g.drawRegion(menuImages[1], 0, i * 33, menuImages[1].getWidth(), 33, 0, unselectedX, 85 + i * 33, 20);
            }
        }
    }



    /**
     * Draws a non-negative integer from a glyph strip whose cell d holds digit d. Digits are
     * collected lowest first and drawn highest first. alignment 0 ends the number at x, 1 centres
     * it on x, 2 starts it at x, and any other value draws nothing. Example: 305 with 8-pixel
     * cells, centred, gives digits 5, 0, 3 and digitCount 2, so startX = x - 12 and glyphs 3, 0, 5
     * are drawn at x - 12, x - 4 and x + 4.
     */
    private static
    void drawDigits(Graphics g, Image img, int num, int x, int y, int digitWidth, int digitHeight, int alignment)
    {
        int[] digits = new int[100];
        int digitCount = 0;
        int startX = 0;

        // The loop stops while one digit is still left, so 0 draws as a single 0, and digitCount
        // ends one below the number of digits.
        while(num / 10 != 0)
        {
            digits[digitCount++] = num % 10;
            num /= 10;
        }
        digits[digitCount] = num;

        if(alignment == 0)
        {
            startX = x - (digitCount + 1) * digitWidth;
            for(int i = digitCount; i >= 0; --i)
            {
                g.drawRegion(img, digits[i] * digitWidth, 0, digitWidth,
                             digitHeight, 0, startX +
                             (digitCount - i) * digitWidth, y, 20);
            }
        }
        else
        if(alignment == 1)
        {
            startX = x - (digitCount + 1) * digitWidth / 2;
            for(int i = digitCount; i >= 0; --i)
            {
                g.drawRegion(img, digits[i] * digitWidth, 0, digitWidth,
                             digitHeight, 0, startX +
                             (digitCount - i) * digitWidth, y, 20);
            }
        }
        else
        if(alignment == 2)
        {
            startX = x;
            for(int i = digitCount; i >= 0; --i)
            {
                g.drawRegion(img, digits[i] * digitWidth, 0, digitWidth, digitHeight, 0, startX + (digitCount - i) * digitWidth, y, 20);            }

        }
    }

    /** 绘制并推进游戏画面 */
    private void
    drawPlay( Graphics graphics )
    {
        // Called from paint, so the level advances once per paint of the play, pause or result
        // screen. Movement, aiming and hit tests run only when state is 1 and inGame is true. Any
        // exception ends the frame early.
        try
        {
            graphics.drawImage( playImages[ 0 ], 0, 0, 20 );
            graphics.drawImage( playImages[ 1 ], 238, 93, 20 );
            if ( needsLevelBuild )
            {
                // 按关卡表生成目标、平台与障碍物
                int levelIndex = level % 30;
                // levelTable columns 0 to 3 give the kind for each of the four slots, and columns
                // 4 to 7 how many of that kind must be destroyed. Example: row 1 gives kinds 0, 1,
                // 2, 3 with counts 2, 0, 2, 0, so only kinds 0 and 2 are required.
                for ( int i = 0; i < 4; i++ )
                {
                    slots[ i ][ 0 ] = levelTable[ levelIndex ][ i ];
                    slots[ i ][ 1 ] = levelTable[ levelIndex ][ i + 4 ];
                }
                // Column 8 is the base arrow count, and each arrow upgrade bought adds one. Row 3
                // with one upgrade therefore gives 6 + 1 = 7 arrows.
                ammo.count = levelTable[ levelIndex ][ 8 ] + arrowUpgrades;
                // Negative speed moves objects up the screen. Each full pass of 30 levels
                // subtracts 1 and each second-column upgrade adds 1. Any result above -4 is forced
                // to -4. Example: level 35 with two upgrades gives -4 - 1 + 2 = -3, which becomes
                // -4. Level 65 with none gives -6.
                int speed = levelTable[ levelIndex ][ 9 ] - level / 30 + slowUpgrades;
                if ( speed > -4 )
                {
                    speed = -4;
                }
                // Each row is centred on its own length, so rows of different widths stay centred
                // on columnOriginX. Cells holding -1 are skipped.
                for ( int row = 0; row < levelBlocks[ levelIndex ].length; row++ )
                {
                    int length = levelBlocks[ levelIndex ][ row ].length;
                    for ( int col = 0; col < length; col++ )
                    {
                        int columnX = columnOriginX - columnSpacing * ( length - 1 ) / 2 + col * columnSpacing;
                        // Level table 9 adds a kind-6 item half a row below column 1 of every even
                        // row, whether or not that cell is empty. Its rows have four cells, so the
                        // extra sits at x = 70 - 48 + 32 = 54.
                        if ( levelIndex == 9 && col == 1 && row % 2 == 0 )
                        {
                            FallingItem extra = new FallingItem();
                            extra.type = 6;
                            extra.x = columnX;
                            extra.y = screenHeight + rowSpacing * row + rowSpacing / 2;
                            extra.speed = speed;
                            items.addElement( extra );
                            totalTargets++;
                        }
                        if ( levelBlocks[ levelIndex ][ row ][ col ] != -1 )
                        {
                            FallingItem item = new FallingItem();
                            item.type = levelBlocks[ levelIndex ][ row ][ col ];
                            // Level table 8 uses its own wider grid of 40 by 50 pixels; in a
                            // three-cell row the columns fall at 30, 70 and 110.
                            if ( levelIndex == 8 )
                            {
                                item.x = columnOriginX - 40 * ( length - 1 ) / 2 + col * 40;
                                item.y = screenHeight + row * 50;
                            }
                            else
                            {
                                item.x = columnX;
                                item.y = screenHeight + rowSpacing * row;
                            }
                            item.speed = speed;
                            items.addElement( item );
                            // Kind 10 is a bomb. It is not counted as a target, and destroying it
                            // fails the level when the hit item is removed.
                            if ( item.type == 10 )
                            {
                                item.bomb = true;
                            }
                            if ( !item.bomb )
                            {
                                totalTargets++;
                            }
                            // Level table 15 copies each item of its first row twice, half a
                            // column to either side and two rows lower. Its only first-row item,
                            // at x 70, gives copies at 54 and 86, 84 pixels further down.
                            if ( levelIndex == 15 && row == 0 )
                            {
                                for ( int k = 0; k < 2; k++ )
                                {
                                    FallingItem extra = new FallingItem();
                                    extra.type = levelBlocks[ levelIndex ][ row ][ col ];
                                    if ( k == 0 )
                                    {
                                        extra.x = columnX - columnSpacing / 2;
                                    }
                                    else
                                    {
                                        extra.x = columnX + columnSpacing / 2;
                                    }
                                    extra.y = screenHeight + rowSpacing * row + ( rowSpacing << 1 );
                                    extra.speed = speed;
                                    items.addElement( extra );
                                    totalTargets++;
                                }
                            }
                            // Level table 12 adds a kind-3 item one column left of and half a row
                            // below each kind-4 item.
                            if ( levelIndex == 12 && item.type == 4 )
                            {
                                FallingItem extra = new FallingItem();
                                extra.type = 3;
                                extra.x = columnX - columnSpacing;
                                extra.y = screenHeight + rowSpacing * row + rowSpacing / 2;
                                extra.speed = speed;
                                items.addElement( extra );
                                totalTargets++;
                            }
                            // Level table 10 flanks each item with copies of the same kind one
                            // column left and right and half a row lower. The centre column at 70
                            // gets copies at 38 and 102.
                            if ( levelIndex == 10 )
                            {
                                for ( int k = 0; k < 2; k++ )
                                {
                                    FallingItem extra = new FallingItem();
                                    extra.type = levelBlocks[ levelIndex ][ row ][ col ];
                                    if ( k == 0 )
                                    {
                                        extra.x = columnX - columnSpacing;
                                    }
                                    else
                                    {
                                        extra.x = columnX + columnSpacing;
                                    }
                                    extra.y = screenHeight + rowSpacing * row + rowSpacing / 2;
                                    extra.speed = speed;
                                    items.addElement( extra );
                                    totalTargets++;
                                }
                            }
                            // Level table 7 surrounds each item with eight half-score kind-11
                            // items, so its three items add 24 targets.
                            if ( levelIndex == 7 )
                            {
                                for ( int k = 0; k < offsets8.length; k++ )
                                {
                                    FallingItem extra = new FallingItem();
                                    extra.type = 11;
                                    extra.x = item.x + offsets8[ k ][ 0 ];
                                    extra.y = item.y + offsets8[ k ][ 1 ];
                                    extra.speed = speed;
                                    extra.halfScore = true;
                                    items.addElement( extra );
                                    totalTargets++;
                                }
                            }
                            // Level table 8 adds four kind-2 items on the diagonals of its centre
                            // item, 20 pixels across and 25 up or down.
                            if ( levelIndex == 8 && row == 1 && col == 1 )
                            {
                                for ( int k = 0; k < offsets4.length; k++ )
                                {
                                    FallingItem extra = new FallingItem();
                                    extra.type = 2;
                                    extra.x = item.x + offsets4[ k ][ 0 ];
                                    extra.y = item.y + offsets4[ k ][ 1 ];
                                    extra.speed = speed;
                                    items.addElement( extra );
                                    totalTargets++;
                                }
                            }
                        }
                    }
                }
                // An optional eleventh column picks an extra. 1 adds a platform starting just off
                // the left edge at the bottom of the screen. 2 or 3 adds the obstacles marked in
                // levelBlockFlags; a row that has the column but an empty flags table gets no
                // obstacles.
                if ( levelTable[ levelIndex ].length == 11 )
                {
                    if ( levelTable[ levelIndex ][ 10 ] == 1 )
                    {
                        hasPlatform = true;
                        platform = new MovingSprite();
                        platform.x = -10;
                        platform.y = screenHeight - 2;
                        platform.speed = speed;
                    }
                    else if ( levelTable[ levelIndex ][ 10 ] > 1 && levelTable[ levelIndex ][ 10 ] < 4 )
                    {
                        hasEnemyShots = true;
                        for ( int row = 0; row < levelBlockFlags[ levelIndex ].length; row++ )
                        {
                            int length = levelBlockFlags[ levelIndex ][ row ].length;
                            for ( int col = 0; col < length; col++ )
                            {
                                if ( levelBlockFlags[ levelIndex ][ row ][ col ] != -1 )
                                {
                                    EnemyShot shot = new EnemyShot();
                                    // Obstacles use the normal column grid. Value 3 starts them 20
                                    // pixels higher than value 2, so row 0 appears at screenHeight
                                    // with 3 and at screenHeight + 20 with 2.
                                    shot.x = columnOriginX - columnSpacing * ( length - 1 ) / 2 + col * columnSpacing;
                                    shot.y = screenHeight + 20 + rowSpacing * row - 20 * ( levelTable[ levelIndex ][ 10 ] - 2 );
                                    shot.speed = speed;
                                    enemyShots.addElement( shot );
                                }
                            }
                        }
                    }
                }
                // Clearing the flag keeps later paints from adding the level again.
                needsLevelBuild = false;
            }

            // During the banner nothing moves or is tested. The method returns before the score,
            // items, bow and end check are drawn.
            if ( showingIntro )
            {
                if ( introFrame > 8 && introFrame < 37 )
                {
                    if ( introFrame == 9 )
                    {
                        // Sound 6 is requested on the paint that sees frame 9.
                        playSound( 6 );
                    }
                    graphics.drawImage( playImages[ 28 ], ( screenWidth - playImages[ 28 ].getWidth() ) / 2, ( screenHeight - playImages[ 28 ].getHeight() ) / 2, 20 );
                    drawDigits( graphics, playImages[ 29 ], level + 1, screenWidth / 2, ( screenHeight - playImages[ 28 ].getHeight() ) / 2 + 59, playImages[ 29 ].getWidth() / 10, playImages[ 29 ].getHeight(), 1 );
                }
                return;
            }

            // 分数（右对齐）
            int scoreRight = screenWidth - 10;
            int digitCount = 1;
            int rest = score;
            while ( rest / 10 != 0 )
            {
                rest /= 10;
                digitCount++;
            }
            graphics.drawRegion( playImages[ 83 ], playImages[ 83 ].getWidth() * 10 / 11, 0, playImages[ 83 ].getWidth() / 11, playImages[ 83 ].getHeight(), 0, scoreRight - playImages[ 83 ].getWidth() / 11 * ( digitCount + 1 ) - 2, 3, 20 );
            drawDigits( graphics, playImages[ 83 ], score, scoreRight, 3, playImages[ 83 ].getWidth() / 11, playImages[ 83 ].getHeight(), 0 );
            // The slot panel with icons and remaining counts is shown in play and under the pause
            // menu. The failed result screen draws its own copy.
            if ( state == 1 || state == 9 )
            {
                for ( int i = 0; i < slots.length; i++ )
                {
                    graphics.drawImage( playImages[ 2 + slots[ i ][ 0 ] ], screenWidth - 140 + i * 34, 140, 20 );
                    drawDigits( graphics, playImages[ 87 ], slots[ i ][ 1 ], screenWidth - 140 + i * 34 + playImages[ 2 + slots[ i ][ 0 ] ].getWidth() / 2, 152, playImages[ 87 ].getWidth() / 11, playImages[ 87 ].getHeight(), 1 );
                }
            }

            // 目标物
            int itemCount = items.size();
            for ( int i = 0; i < itemCount; i++ )
            {
                FallingItem item = (FallingItem) items.elementAt( i );
                // Hit items show a hit image until they are removed: kinds below 7 use 16 + kind,
                // 7 to 9 share 23, the bomb uses 24, and 11 to 13 use 25 + kind - 11.
                if ( item.hit )
                {
                    if ( item.type < 7 )
                    {
                        graphics.drawImage( playImages[ 16 + item.type ], item.x - playImages[ 16 + item.type ].getWidth() / 2, item.y - playImages[ 16 + item.type ].getHeight() / 2, 20 );
                    }
                    else if ( item.type > 6 && item.type < 10 )
                    {
                        graphics.drawImage( playImages[ 23 ], item.x - playImages[ 23 ].getWidth() / 2, item.y - playImages[ 23 ].getHeight() / 2, 20 );
                    }
                    else if ( item.type == 10 )
                    {
                        graphics.drawImage( playImages[ 24 ], item.x - playImages[ 24 ].getWidth() / 2, item.y - playImages[ 24 ].getHeight() / 2, 20 );
                    }
                    else if ( item.type > 10 && item.type < 14 )
                    {
                        graphics.drawImage( playImages[ 25 + item.type - 11 ], item.x - playImages[ 25 + item.type - 11 ].getWidth() / 2, item.y - playImages[ 25 + item.type - 11 ].getHeight() / 2, 20 );
                    }
                }
                else
                {
                    graphics.drawImage( playImages[ 2 + item.type ], item.x - playImages[ 2 + item.type ].getWidth() / 2, item.y - playImages[ 2 + item.type ].getHeight() / 2, 20 );
                }
                // Intact items rise by their negative speed on even ticks and are dropped once
                // their bottom edge is more than 4 pixels above the top. After a removal, stepping
                // i back and rereading the size keeps the next item from being skipped. An item
                // lost this way is neither counted as destroyed nor taken off its slot.
                if ( inGame && !item.hit && state == 1 )
                {
                    if ( frameCounter % 2 == 0 )
                    {
                        item.y += item.speed;
                    }
                    if ( item.y + playImages[ 2 + item.type ].getHeight() / 2 + 4 < 0 )
                    {
                        items.removeElementAt( i );
                        itemCount = items.size();
                        i--;
                    }
                }
                // A hit item stays for two paints so its hit image is seen, then it is removed and
                // scored. It gives 10 points, or 5 for half-score items, and kinds 7 to 9 also
                // give 1 to 3 arrows.
                if ( inGame && item.hit && state == 1 )
                {
                    item.hitFrames++;
                    if ( item.hitFrames > 1 )
                    {
                        items.removeElementAt( i );
                        itemCount = items.size();
                        i--;
                        if ( !item.bomb )
                        {
                            if ( item.halfScore )
                            {
                                score += 5;
                            }
                            else
                            {
                                score += 10;
                            }
                            if ( item.type > 6 && item.type < 10 )
                            {
                                ammo.count += item.type - 6;
                            }
                            // Every slot of the item's kind that still has a count loses one, and
                            // kind 11 also counts toward slots of kind 3. Counts never go below
                            // zero.
                            for ( int j = 0; j < 4; j++ )
                            {
                                if ( slots[ j ][ 0 ] == item.type && slots[ j ][ 1 ] > 0 )
                                {
                                    slots[ j ][ 1 ]--;
                                }
                                if ( item.type == 11 && slots[ j ][ 0 ] == 3 && slots[ j ][ 1 ] > 0 )
                                {
                                    slots[ j ][ 1 ]--;
                                }
                            }
                            destroyedCount++;
                        }
                        else
                        {
                            // Removing a destroyed bomb fails the level at once. subState 1 keeps
                            // the play images loaded for the result screen.
                            failed = true;
                            subState = 1;
                            resultFrame = 0;
                            setState( 10 );
                        }
                    }
                }
            }

            // 障碍物
            if ( hasEnemyShots )
            {
                // Obstacles follow the same rules as items: two paints of hit image 21 before
                // removal; otherwise they rise on even ticks and are dropped above the top.
                int shotCount = enemyShots.size();
                for ( int i = 0; i < shotCount; i++ )
                {
                    EnemyShot shot = (EnemyShot) enemyShots.elementAt( i );
                    if ( shot.hit )
                    {
                        graphics.drawImage( playImages[ 21 ], shot.x - playImages[ 21 ].getWidth() / 2, shot.y - playImages[ 21 ].getHeight() / 2, 20 );
                    }
                    else
                    {
                        graphics.drawImage( playImages[ 86 ], shot.x - playImages[ 86 ].getWidth() / 2, shot.y - playImages[ 86 ].getHeight() / 2, 20 );
                    }
                    if ( inGame && state == 1 )
                    {
                        if ( shot.hit )
                        {
                            shot.hitFrames++;
                            if ( shot.hitFrames > 1 )
                            {
                                enemyShots.removeElementAt( i );
                                shotCount = enemyShots.size();
                                i--;
                            }
                        }
                        else
                        {
                            if ( frameCounter % 2 == 0 )
                            {
                                shot.y += shot.speed;
                            }
                            if ( shot.y + playImages[ 86 ].getHeight() / 2 + 4 < 0 )
                            {
                                enemyShots.removeElementAt( i );
                                shotCount = enemyShots.size();
                                i--;
                            }
                        }
                    }
                }
            }

            // 飞行中的箭
            int projectileCount = projectiles.size();
            for ( int i = 0; i < projectileCount; i++ )
            {
                Projectile p = (Projectile) projectiles.elementAt( i );
                // Each quarter turn has 18 pre-drawn frames, images 59..76, one per 5 degrees.
                // Other quadrants reuse them rotated by 90, 180 and 270 degrees. Example: 135
                // degrees uses frame 45 / 5 + 59 = 68, rotated by 90.
                int frame = p.angle % 90 / 5 + 59;
                if ( p.angle < 90 )
                {
                    graphics.drawImage( playImages[ frame ], p.x - playImages[ frame ].getWidth() / 2, p.y - playImages[ frame ].getHeight() / 2, 20 );
                }
                else if ( p.angle >= 90 && p.angle < 180 )
                {
                    graphics.drawRegion( playImages[ frame ], 0, 0, playImages[ frame ].getWidth(), playImages[ frame ].getHeight(), Sprite.TRANS_ROT90, p.x - playImages[ frame ].getWidth() / 2, p.y - playImages[ frame ].getHeight() / 2, 20 );
                }
                else if ( p.angle >= 180 && p.angle < 270 )
                {
                    graphics.drawRegion( playImages[ frame ], 0, 0, playImages[ frame ].getWidth(), playImages[ frame ].getHeight(), Sprite.TRANS_ROT180, p.x - playImages[ frame ].getWidth() / 2, p.y - playImages[ frame ].getHeight() / 2, 20 );
                }
                else if ( p.angle >= 270 )
                {
                    graphics.drawRegion( playImages[ frame ], 0, 0, playImages[ frame ].getWidth(), playImages[ frame ].getHeight(), Sprite.TRANS_ROT270, p.x - playImages[ frame ].getWidth() / 2, p.y - playImages[ frame ].getHeight() / 2, 20 );
                }
                if ( inGame && state == 1 )
                {
                    // A flying arrow moves speed pixels along its heading each paint. Every fourth
                    // paint its heading turns 5 degrees toward 270 (straight down) and stays
                    // there; a heading of exactly 90 (straight up) never turns. Example: 30 runs
                    // 25, 20 … 0, 355 … 270, and 135 runs 140 … 270.
                    if ( !p.stuck && !p.falling )
                    {
                        p.x -= (int)( p.speed * Math.cos( p.angle * Math.PI / 180.0 ) );
                        p.y -= (int)( p.speed * Math.sin( p.angle * Math.PI / 180.0 ) );
                        p.ticks++;
                        // 每4帧箭头向下偏转5度
                        if ( p.ticks % 4 == 0 )
                        {
                            if ( p.angle >= 90 && p.angle <= 270 )
                            {
                                if ( p.angle > 90 && p.angle < 270 )
                                {
                                    p.angle += 5;
                                }
                            }
                            else
                            {
                                p.angle -= 5;
                                if ( p.angle < 0 )
                                {
                                    p.angle += 360;
                                }
                            }
                        }
                        // The tip is 15 pixels ahead along the heading, and every hit test uses
                        // the tip, not the centre.
                        p.tipX = p.x - (int)( 15.0 * Math.cos( p.angle * Math.PI / 180.0 ) );
                        p.tipY = p.y - (int)( 15.0 * Math.sin( p.angle * Math.PI / 180.0 ) );
                    }
                    else
                    {
                        // Stuck arrows move with the platform on even ticks, and falling arrows
                        // drop 5 pixels every paint.
                        if ( p.stuck && platform != null && frameCounter % 2 == 0 )
                        {
                            p.y += platform.speed;
                        }
                        if ( p.falling )
                        {
                            p.y += 5;
                        }
                    }
                    // An arrow is removed once its frame box lies outside the screen rectangle,
                    // tested with the size of its current frame.
                    if ( !( p.x + playImages[ frame ].getWidth() / 2 >= 0 && p.x - playImages[ frame ].getWidth() / 2 <= screenWidth
                            && p.y + playImages[ frame ].getHeight() / 2 >= 0 && p.y - playImages[ frame ].getHeight() <= screenHeight ) )
                    {
                        projectiles.removeElementAt( i );
                        projectileCount = projectiles.size();
                        i--;
                    }
                }
            }

            // 弩炮
            int cannonX = 274;
            // Bow pivot. The bow, wheel, hub and arrow count are all drawn around it.
            int cannonY = 110;
            if ( fired )
            {
                firingFrame++;
                if ( firingFrame < 3 )
                {
                    // Recoil pushes the bow along +cos and +sin, away from the direction of the
                    // shot, by 5 and then 10 pixels.
                    cannonX = 274 + (int)( 5 * firingFrame * Math.cos( angle * Math.PI / 180.0 ) );
                    cannonY = 110 + (int)( 5 * firingFrame * Math.sin( angle * Math.PI / 180.0 ) );
                }
                else if ( ammo.count > 0 )
                {
                    // On the third frame the arrow starts at the muzzle with the current aim and
                    // speed 4 * power. Example: power 3 at aim 45 gives speed 12, about 8 pixels
                    // left and 8 up per paint. Power is then reset and one arrow is used.
                    Projectile p = new Projectile();
                    p.x = muzzleX;
                    p.y = muzzleY;
                    p.tipX = p.x - (int)( 15.0 * Math.cos( angle * Math.PI / 180.0 ) );
                    p.tipY = p.y - (int)( 15.0 * Math.sin( angle * Math.PI / 180.0 ) );
                    p.angle = angle;
                    p.speed = 4 * power;
                    projectiles.addElement( p );
                    fired = false;
                    firingFrame = 0;
                    power = 0;
                    ammo.count--;
                }
            }
            // Held keys keep turning the aim 5 degrees per paint and fill power up to 6, but only
            // during active play after the banner.
            if ( state == 1 && inGame && !showingIntro )
            {
                if ( aimingUp )
                {
                    angle += 5;
                    angle %= 360;
                }
                if ( aimingDown )
                {
                    angle -= 5;
                    if ( angle < 0 )
                    {
                        angle += 360;
                    }
                    angle %= 360;
                }
                if ( charging )
                {
                    power++;
                    if ( power > 6 )
                    {
                        power = 6;
                    }
                }
            }
            graphics.drawImage( playImages[ 40 ], 260, 109, 20 );
            graphics.drawImage( playImages[ 77 ], 244, 62, 20 );
            // The power bar is image 78 cut to power / 6 of its width; with a 60-pixel bar, power
            // 4 shows 40 pixels.
            graphics.drawRegion( playImages[ 78 ], 0, 0, playImages[ 78 ].getWidth() * power / 6, playImages[ 78 ].getHeight(), 0, 244, 64, 20 );
            int baseX = 0;
            int baseY = 0;
            // Base image and position by cannonType. Types 0 and 1 share x 294 and differ by 10
            // pixels in y.
            if ( cannonType == 0 )
            {
                baseX = 294;
                baseY = 95;
            }
            else if ( cannonType == 1 )
            {
                baseX = 294;
                baseY = 105;
            }
            else if ( cannonType == 2 )
            {
                baseX = 304;
                baseY = 105;
            }
            graphics.drawImage( playImages[ 80 + cannonType ], baseX - playImages[ 80 + cannonType ].getWidth() / 2, baseY - playImages[ 80 + cannonType ].getHeight() / 2, 20 );
            // The loaded arrow and the bow follow the same quarter rule as flying arrows: arrow
            // frames 59 to 76 and bow frames 41 to 58 step every 5 degrees, and wheel frames 31 to
            // 39 step every 10. Example: aim 200 uses arrow 63 and bow 45, both rotated by 180,
            // and wheel 33 unrotated.
            int arrowFrame = angle % 90 / 5 + 59;
            muzzleX = cannonX - (int)( 20.0 * Math.cos( angle * Math.PI / 180.0 ) );
            muzzleY = cannonY - (int)( 20.0 * Math.sin( angle * Math.PI / 180.0 ) );
            int bowFrame = angle % 90 / 5 + 41;
            if ( angle < 90 )
            {
                // The loaded arrow is shown only while arrows remain.
                if ( ammo.count > 0 )
                {
                    graphics.drawImage( playImages[ arrowFrame ], muzzleX - playImages[ arrowFrame ].getWidth() / 2, muzzleY - playImages[ arrowFrame ].getHeight() / 2, 20 );
                }
                graphics.drawImage( playImages[ bowFrame ], cannonX - playImages[ bowFrame ].getWidth() / 2, cannonY - playImages[ bowFrame ].getHeight() / 2, 20 );
            }
            else if ( angle >= 90 && angle < 180 )
            {
                if ( ammo.count > 0 )
                {
                    graphics.drawRegion( playImages[ arrowFrame ], 0, 0, playImages[ arrowFrame ].getWidth(), playImages[ arrowFrame ].getHeight(), Sprite.TRANS_ROT90, muzzleX - playImages[ arrowFrame ].getWidth() / 2, muzzleY - playImages[ arrowFrame ].getHeight() / 2, 20 );
                }
                graphics.drawRegion( playImages[ bowFrame ], 0, 0, playImages[ bowFrame ].getWidth(), playImages[ bowFrame ].getHeight(), Sprite.TRANS_ROT90, cannonX - playImages[ bowFrame ].getWidth() / 2, cannonY - playImages[ bowFrame ].getHeight() / 2, 20 );
            }
            else if ( angle >= 180 && angle < 270 )
            {
                if ( ammo.count > 0 )
                {
                    graphics.drawRegion( playImages[ arrowFrame ], 0, 0, playImages[ arrowFrame ].getWidth(), playImages[ arrowFrame ].getHeight(), Sprite.TRANS_ROT180, muzzleX - playImages[ arrowFrame ].getWidth() / 2, muzzleY - playImages[ arrowFrame ].getHeight() / 2, 20 );
                }
                graphics.drawRegion( playImages[ bowFrame ], 0, 0, playImages[ bowFrame ].getWidth(), playImages[ bowFrame ].getHeight(), Sprite.TRANS_ROT180, cannonX - playImages[ bowFrame ].getWidth() / 2, cannonY - playImages[ bowFrame ].getHeight() / 2, 20 );
            }
            else if ( angle >= 270 )
            {
                if ( ammo.count > 0 )
                {
                    graphics.drawRegion( playImages[ arrowFrame ], 0, 0, playImages[ arrowFrame ].getWidth(), playImages[ arrowFrame ].getHeight(), Sprite.TRANS_ROT270, muzzleX - playImages[ arrowFrame ].getWidth() / 2, muzzleY - playImages[ arrowFrame ].getHeight() / 2, 20 );
                }
                graphics.drawRegion( playImages[ bowFrame ], 0, 0, playImages[ bowFrame ].getWidth(), playImages[ bowFrame ].getHeight(), Sprite.TRANS_ROT270, cannonX - playImages[ bowFrame ].getWidth() / 2, cannonY - playImages[ bowFrame ].getHeight() / 2, 20 );
            }
            int wheelFrame = angle % 90 / 10 + 31;
            graphics.drawImage( playImages[ wheelFrame ], 274 - playImages[ wheelFrame ].getWidth() / 2, 110 - playImages[ wheelFrame ].getHeight() / 2, 20 );
            graphics.drawImage( playImages[ 30 ], 274 - playImages[ 30 ].getWidth() / 2, 110 - playImages[ 30 ].getHeight() / 2, 20 );
            // The remaining arrow count is centred over the hub.
            drawDigits( graphics, playImages[ 84 ], ammo.count, 274, 110 - playImages[ 84 ].getHeight() / 2, playImages[ 84 ].getWidth() / 10, playImages[ 84 ].getHeight(), 1 );

            // 移动平台
            if ( hasPlatform )
            {
                // The platform is drawn from its top-left corner, rises on even ticks during play,
                // and is dropped once its bottom edge passes the top.
                graphics.drawImage( playImages[ 85 ], platform.x, platform.y, 20 );
                if ( inGame && state == 1 && frameCounter % 2 == 0 )
                {
                    platform.y += platform.speed;
                }
                if ( platform.y + playImages[ 85 ].getHeight() < 0 )
                {
                    hasPlatform = false;
                    platform = null;
                }
            }

            // 碰撞检测与关卡结束判断
            if ( state == 1 && inGame )
            {
                int arrowCount = projectiles.size();
                int targetCount = items.size();
                int obstacleCount = enemyShots.size();
                // Only flying arrows test for hits. The counts are taken before the loops, and
                // nothing in this block removes elements, so they stay valid.
                for ( int i = 0; i < arrowCount; i++ )
                {
                    Projectile p = (Projectile) projectiles.elementAt( i );
                    if ( !p.falling && !p.stuck )
                    {
                        for ( int j = 0; j < targetCount; j++ )
                        {
                            FallingItem item = (FallingItem) items.elementAt( j );
                            // Only items whose top edge is on screen can be hit. The test is a box
                            // overlap between the tip, widened by the arrow's radius, and half the
                            // item size. The arrow keeps flying, so it can hit several items along
                            // its path.
                            if ( !item.hit && item.y - playImages[ 2 + item.type ].getHeight() / 2 <= screenHeight )
                            {
                                int dx = Math.abs( p.tipX - item.x );
                                int dy = Math.abs( p.tipY - item.y );
                                if ( dx <= p.radius + playImages[ 2 + item.type ].getWidth() / 2
                                        && dy <= p.radius + playImages[ 2 + item.type ].getHeight() / 2 )
                                {
                                    item.hit = true;
                                    // The effect depends on what was hit: sound 9 for a bomb, 7
                                    // for kinds 7 to 9, and 2 otherwise.
                                    if ( item.bomb )
                                    {
                                        playSound( 9 );
                                    }
                                    else if ( item.type >= 7 && item.type <= 9 )
                                    {
                                        playSound( 7 );
                                    }
                                    else
                                    {
                                        playSound( 2 );
                                    }
                                }
                            }
                        }
                        // An arrow sticks when its tip is inside the platform box and more than 15
                        // pixels in from its left edge. It is placed by how far below the top it
                        // hit: 30 pixels down gives inset (100 - 30) * 20 / 100 = 14, and x =
                        // platform.x + width - 14 + frameWidth / 2 - 4.
                        if ( hasPlatform )
                        {
                            int frame = p.angle % 90 / 5 + 59;
                            int dx = Math.abs( platform.x + playImages[ 85 ].getWidth() / 2 - p.tipX );
                            int dy = Math.abs( platform.y + playImages[ 85 ].getHeight() / 2 - p.tipY );
                            if ( dx < p.radius + playImages[ 85 ].getWidth() / 2 && dy < p.radius + playImages[ 85 ].getHeight() / 2
                                    && p.tipX > platform.x + 15 && p.tipX < platform.x + playImages[ 85 ].getWidth()
                                    && p.tipY > platform.y && p.tipY < platform.y + playImages[ 85 ].getHeight() )
                            {
                                int inset = ( 100 - ( p.tipY - platform.y ) ) * 20 / 100;
                                p.stuck = true;
                                p.x = platform.x + playImages[ 85 ].getWidth() - inset + playImages[ frame ].getWidth() / 2 - 4;
                                playSound( 2 );
                            }
                        }
                        if ( hasEnemyShots )
                        {
                            for ( int j = 0; j < obstacleCount; j++ )
                            {
                                EnemyShot shot = (EnemyShot) enemyShots.elementAt( j );
                                if ( !shot.hit && shot.y - playImages[ 86 ].getHeight() / 2 <= screenHeight )
                                {
                                    int dx = Math.abs( p.tipX - shot.x );
                                    int dy = Math.abs( p.tipY - shot.y );
                                    if ( dx <= p.radius + playImages[ 86 ].getWidth() / 2
                                            && dy <= p.radius + playImages[ 86 ].getHeight() / 2 )
                                    {
                                        // Hitting an obstacle marks it hit, sets the arrow falling
                                        // and nudges it 5 pixels right.
                                        shot.hit = true;
                                        p.falling = true;
                                        p.x += 5;
                                        playSound( 8 );
                                    }
                                }
                            }
                        }
                    }
                }
                int itemsLeft = items.size();
                int arrowsFlying = projectiles.size();
                boolean unfinished = false;
                // The level ends when no targets are left, or when no arrows are left to shoot and
                // none is on screen (&& binds tighter than ||). Stuck and falling arrows are still
                // in the list, so the end waits until they leave.
                if ( itemsLeft == 0 || ammo.count == 0 && arrowsFlying == 0 )
                {
                    // Any slot with a count left means failure; otherwise the level is cleared.
                    for ( int i = 0; i < slots.length; i++ )
                    {
                        if ( slots[ i ][ 1 ] != 0 )
                        {
                            unfinished = true;
                        }
                    }
                    if ( unfinished )
                    {
                        failed = true;
                        playSound( 4 );
                    }
                    else
                    {
                        bonusPhase = true;
                        playSound( 11 );
                        // On a clear, focus starts on the first affordable upgrade card, or on the
                        // continue button when neither card is affordable.
                        updateAffordable();
                        if ( !slotAffordable[ 0 ] && !slotAffordable[ 1 ] )
                        {
                            selectionState = 1;
                        }
                        else
                        {
                            selectionState = 0;
                            if ( slotAffordable[ 0 ] )
                            {
                                selectedSlot = 0;
                            }
                            else
                            {
                                selectedSlot = 1;
                            }
                        }
                        // Best results change only when a level numbered above the stored one is
                        // cleared. The elapsed time is counted in seconds from the start of the
                        // run.
                        if ( level > bestLevel )
                        {
                            bestLevel = level;
                            bestScore = score;
                            bestTime = (int)( System.currentTimeMillis() / 1000 ) - startTime;
                        }
                    }
                    vibrate( 150 );
                    // subState 1 keeps the play images loaded under the result panel.
                    subState = 1;
                    resultFrame = 0;
                    setState( 10 );
                }
            }
            if ( state == 1 )
            {
                // Corner button image, drawn only while state is 1.
                graphics.drawImage( playImages[ 82 ], screenWidth - playImages[ 82 ].getWidth() - 10, screenHeight - playImages[ 82 ].getHeight() - 2, 20 );
            }
        }
        catch ( Exception e )
        {
            // 绘制出错时跳过本帧
        }
    }

    /**
     * Marks each upgrade column affordable when the score covers its current price. Example: score
     * 500 with price rows {0, 1} gives 500 >= 400 true and 500 >= 600 false.
     */
    private
    void updateAffordable() 
    {
        for ( int i = 0; i < 2; i++ ) 
        {
            if ( score >= slotCosts[slotLevels[i]][i] ) 
            {
                slotAffordable[i] = true;
            }
            else 
            {
                slotAffordable[i] = false;
            }
        }
    }

    /**
     * Handles a key press for the current state. Each state acts only on the codes it lists and
     * ignores all others.
     */
    protected final
    void keyPressed( int keyCode )
    {
        // Number keys 2, 8, 4, 6 and 5 become -1, -2, -3, -4 and -5, which the switches below
        // treat as up, down, left, right and fire, so both key sets act alike. Codes -6 and -7 are
        // used as they arrive.
        if ( keyCode == KEY_NUM2 )
        {
            keyCode = -1;
        }
        else if ( keyCode == KEY_NUM4 )
        {
            keyCode = -3;
        }
        else if ( keyCode == KEY_NUM6 )
        {
            keyCode = -4;
        }
        else if ( keyCode == KEY_NUM8 )
        {
            keyCode = -2;
        }
        else if ( keyCode == KEY_NUM5 )
        {
            keyCode = -5;
        }

        switch ( state )
        {
            case 0: // Logo
                break;
            case 1: // Play
                switch ( keyCode )
                {
                    case -1: // Up
                        // A press turns the aim at once and also sets the held flag that drawPlay
                        // keeps applying. Pressing Up or Down while Fire is held releases the shot
                        // immediately.
                        if ( inGame && !showingIntro && !fired )
                        {
                            angle += 5;
                            angle %= 360;
                            aimingUp = true;
                            if ( charging )
                            {
                                fired = true;
                                firingFrame = 0;
                                playSound( 3 );
                                charging = false;
                            }
                        }
                        break;
                    case -2: // Down
                        if ( inGame && !showingIntro && !fired )
                        {
                            angle -= 5;
                            angle %= 360;
                            if ( angle < 0 )
                            {
                                angle += 360;
                            }
                            aimingDown = true;
                            if ( charging )
                            {
                                fired = true;
                                firingFrame = 0;
                                playSound( 3 );
                                charging = false;
                            }
                        }
                        break;
                    case -5: // Fire
                        // Charging starts only with arrows left and no shot in progress. The shot
                        // is released by keyReleased or by an aim key.
                        if ( inGame && !showingIntro && !fired && ammo.count > 0 )
                        {
                            charging = true;
                        }
                        break;
                    case -7: // Pause menu
                        if ( inGame && !showingIntro )
                        {
                            // subState 1 is set before setState(9) so the play images are kept.
                            // inGame false freezes the game until Continue.
                            subState = 1;
                            setState( 9 );
                            menuStartFrame = 0;
                            menuSelection = 0;
                            inGame = false;
                            playSound( 0 );
                            music.stop();
                        }
                        break;
                }
                break;
            case 2: // Menu
                switch ( keyCode )
                {
                    case -1: // Up
                        if ( menuIndex != 0 )
                        {
                            menuIndex--;
                            playSound( 0 );
                        }
                        break;
                    case -2: // Down
                        if ( menuIndex != 2 )
                        {
                            menuIndex++;
                            playSound( 0 );
                        }
                        break;
                    case -5: // OK
                        switch ( menuIndex )
                        {
                            case 0: // Start Game
                                // setState(1) comes first so the play images are loaded. The run
                                // is then reset to level 0 with no score or upgrades, and the next
                                // paint builds the level.
                                setState( 1 );
                                level = 0;
                                score = 0;
                                startTime = (int)( System.currentTimeMillis() / 1000 );
                                resetLevel();
                                needsLevelBuild = true;
                                arrowUpgrades = 0;
                                slowUpgrades = 0;
                                slotLevels[ 0 ] = 0;
                                slotLevels[ 1 ] = 0;
                                playSound( 0 );
                                startMusic();
                                break;
                            case 1: // Options
                                setState( 4 );
                                // subState records where Back returns to. It is set after
                                // setState, so the unload decision still used the previous value.
                                subState = 2;
                                optionIndex = 0;
                                playSound( 0 );
                                break;
                            case 2: // Highscore
                                setState( 8 );
                                playSound( 0 );
                                break;
                        }
                        break;
                    case -6: // Exit
                        // Opens the exit confirmation over the menu; slideOffset 0 restarts its
                        // slide.
                        subState = 2;
                        setState( 5 );
                        slideOffset = 0;
                        playSound( 0 );
                        break;
                    case -7: // Credits
                        // Credits opened from the menu return here through subState 2, and
                        // scrolling restarts at the top.
                        subState = 2;
                        setState( 7 );
                        scrollOffset = 0;
                        playSound( 0 );
                        break;
                }
                break;
            case 3: // Splash
                break;
            case 4: // Option
                switch ( keyCode )
                {
                    case -1: // Up
                        if ( optionIndex != 0 )
                        {
                            optionIndex--;
                            playSound( 0 );
                        }
                        break;
                    case -2: // Down
                        if ( optionIndex != 3 )
                        {
                            optionIndex++;
                            playSound( 0 );
                        }
                        break;
                    case -3: // Left
                        // Left sets the focused switch to 0 if it is not already 0. Turning
                        // vibration on (row 2) vibrates for 150 ms, which vibrate allows because
                        // settings[2] has just become 0.
                        if ( optionIndex != 3 && settings[ optionIndex ] != 0 )
                        {
                            settings[ optionIndex ] = 0;
                            playSound( 0 );
                            if ( optionIndex == 2 )
                            {
                                vibrate( 150 );
                            }
                        }
                        break;
                    case -4: // Right
                        if ( optionIndex != 3 && settings[ optionIndex ] != 1 )
                        {
                            settings[ optionIndex ] = 1;
                            playSound( 0 );
                        }
                        break;
                    case -5: // About
                        if ( optionIndex == 3 )
                        {
                            setState( 6 );
                            playSound( 0 );
                        }
                        break;
                    case -7: // Back
                        // Back returns to the screen stored in subState, either the menu or the
                        // pause menu. subState keeps that value during setState, so going back to
                        // the pause menu keeps the play images; it is cleared only afterwards.
                        setState( subState );
                        subState = -1;
                        playSound( 0 );
                        break;
                }
                break;
            case 5: // Confirm
                switch ( keyCode )
                {
                    case -6: // Confirm
                        // When opened from the pause menu, confirming quits to the main menu;
                        // otherwise it ends the application through the midlet.
                        if ( subState == 9 )
                        {
                            subState = -1;
                            setState( 2 );
                            menuIndex = 0;
                            playSound( 0 );
                        }
                        else
                        {
                            midlet.destroyApp( false );
                        }
                        break;
                    case -7: // Cancel
                        // Cancel returns to the opener the same way Back does in options.
                        setState( subState );
                        subState = -1;
                        playSound( 0 );
                        break;
                }
                break;
            case 6: // About
                switch ( keyCode )
                {
                    case -5:
                    case -7:
                        // About returns to options without touching subState, so Back in options
                        // still finds the screen that opened them.
                        setState( 4 );
                        playSound( 0 );
                        break;
                }
                break;
            case 7: // Credits
                switch ( keyCode )
                {
                    case -1: // Up
                        // A key press scrolls 5 pixels at once and sets the held flag, which paint
                        // keeps applying until release.
                        scrollingUp = true;
                        scrollOffset -= 5;
                        if ( scrollOffset < 0 )
                        {
                            scrollOffset = 0;
                        }
                        break;
                    case -2: // Down
                        scrollingDown = true;
                        scrollOffset += 5;
                        if ( scrollOffset > creditsImages[ 2 ].getHeight() - scrollWindowHeight )
                        {
                            scrollOffset = creditsImages[ 2 ].getHeight() - scrollWindowHeight;
                        }
                        break;
                    case -5:
                    case -7:
                        // Leaving credits returns to the opener stored in subState.
                        setState( subState );
                        subState = -1;
                        playSound( 0 );
                        break;
                }
                break;
            case 8: // Score
                switch ( keyCode )
                {
                    case -5:
                    case -7:
                        setState( 2 );
                        playSound( 0 );
                        break;
                }
                break;
            case 9: // 游戏内菜单
                switch ( keyCode )
                {
                    case -1: // Up
                        if ( menuSelection != 0 )
                        {
                            menuSelection--;
                            playSound( 0 );
                        }
                        break;
                    case -2: // Down
                        if ( menuSelection != 3 )
                        {
                            menuSelection++;
                            playSound( 0 );
                        }
                        break;
                    case -5: // Select
                        switch ( menuSelection )
                        {
                            case 0: // Continue
                                // Continue sets state directly instead of calling setState, so no
                                // images are loaded or dropped and the loaded play images are
                                // reused.
                                state = 1;
                                subState = -1;
                                inGame = true;
                                playSound( 0 );
                                startMusic();
                                break;
                            case 1: // Settings
                                // Entries opened from the pause menu first store 9 in subState, so
                                // setState keeps the play images and their Back leads back to the
                                // pause menu.
                                subState = 9;
                                setState( 4 );
                                optionIndex = 0;
                                playSound( 0 );
                                break;
                            case 2: // Credits
                                subState = 9;
                                setState( 7 );
                                scrollOffset = 0;
                                playSound( 0 );
                                break;
                            case 3: // Quit
                                subState = 9;
                                setState( 5 );
                                slideOffset = 0;
                                playSound( 0 );
                                break;
                        }
                        break;
                }
                break;
            case 10: // Result
                switch ( keyCode )
                {
                    case -5: // OK
                        // Result keys act only once the panel has been drawn.
                        if ( resultReady )
                        {
                            if ( failed )
                            {
                                // Retrying after a failure restarts the same level from score 0,
                                // with all upgrades removed and a new run time.
                                resetLevel();
                                score = 0;
                                startTime = (int)( System.currentTimeMillis() / 1000 );
                                needsLevelBuild = true;
                                state = 1;
                                subState = -1;
                                arrowUpgrades = 0;
                                slowUpgrades = 0;
                                slotLevels[ 0 ] = 0;
                                slotLevels[ 1 ] = 0;
                                playSound( 0 );
                            }
                            if ( bonusPhase )
                            {
                                // With a card focused, OK buys that upgrade if it is still
                                // affordable: the price is subtracted, and the column's count and
                                // price row go up. Example: score 1000 buying column 0 at row 0
                                // leaves 600 and raises the next price to 600. Focus stays on the
                                // card, and the next paint moves it to continue if nothing is
                                // affordable.
                                if ( selectionState == 0 ) 
                                {
                                    if ( selectedSlot == 0 ) 
                                    {
                                        if ( score >= slotCosts[ slotLevels[ 0 ] ][ 0 ] ) 
                                        {
                                            score -= slotCosts[ slotLevels[ 0 ] ][ 0 ];
                                            arrowUpgrades++;
                                            slotLevels[ 0 ]++;
                                            // slotLevels is clamped to the last price row, but
                                            // arrowUpgrades and slowUpgrades keep growing, so
                                            // upgrades keep adding arrows or slowing targets.
                                            if ( slotLevels[ 0 ] > slotCosts.length - 1 ) 
                                            {
                                                slotLevels[ 0 ] = slotCosts.length - 1;
                                            }
                                            playSound( 10 );
                                        }
                                    }
                                    else 
                                    {
                                        if ( score >= slotCosts[ slotLevels[ 1 ] ][ 1 ] ) 
                                        {
                                            score -= slotCosts[ slotLevels[ 1 ] ][ 1 ];
                                            slowUpgrades++;
                                            slotLevels[ 1 ]++;
                                            if ( slotLevels[ 1 ] > slotCosts.length - 1 ) 
                                            {
                                                slotLevels[ 1 ] = slotCosts.length - 1;
                                            }
                                            playSound( 10 );
                                        }
                                    }
                                }
                                else 
                                {
                                    // With the continue button focused, OK starts the next level
                                    // and keeps score and upgrades.
                                    resetLevel();
                                    level++;
                                    needsLevelBuild = true;
                                    state = 1;
                                    subState = -1;
                                    playSound( 0 );
                                }
                            }
                        }
                        break;
                    case -7: // Replay
                        // Replay does the same as OK after a failure.
                        if ( failed && resultReady )
                        {
                            resetLevel();
                            score = 0;
                            startTime = (int)( System.currentTimeMillis() / 1000 );
                            needsLevelBuild = true;
                            state = 1;
                            subState = -1;
                            arrowUpgrades = 0;
                            slowUpgrades = 0;
                            slotLevels[ 0 ] = 0;
                            slotLevels[ 1 ] = 0;
                            playSound( 0 );
                        }
                        break;
                    case -6: // Return to Menu
                        // Returning to the menu works only after a failure, and it stops the
                        // music.
                        if ( failed && resultReady )
                        {
                            subState = -1;
                            setState( 2 );
                            menuIndex = 0;
                            playSound( 0 );
                            music.stop();
                        }
                        break;
                    case -3: // Left
                        // Left and Right move between cards only onto an affordable one. Down and
                        // Up switch between the cards and the continue button.
                        if ( bonusPhase && resultReady && selectionState == 0 && selectedSlot == 1 && slotAffordable[ 0 ] )
                        {
                            selectedSlot = 0;
                            playSound( 0 );
                        }
                        break;
                    case -4: // Right
                        if ( bonusPhase && resultReady && selectionState == 0 && selectedSlot == 0 && slotAffordable[ 1 ] )
                        {
                            selectedSlot = 1;
                            playSound( 0 );
                        }
                        break;
                    case -2: // Down
                        if ( bonusPhase && resultReady && selectionState == 0 )
                        {
                            selectionState = 1;
                            playSound( 0 );
                        }
                        break;
                    case -1: // Up
                        if ( bonusPhase && resultReady && selectionState == 1 )
                        {
                            selectionState = 0;
                            playSound( 0 );
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Releasing any key during play releases a charged shot and clears all held flags, so letting
     * go of Fire or of any other key fires.
     */
    protected final
    void keyReleased( int keyCode )
    {
        switch ( state )
        {
            case 1: // Play
                if ( inGame && !showingIntro )
                {
                    if ( charging )
                    {
                        fired = true;
                        firingFrame = 0;
                        playSound( 3 );
                    }
                }
                aimingUp = false;
                aimingDown = false;
                charging = false;
                break;
            case 2: // Menu
                break;
            case 7: // Credits
                // Releasing a key stops key scrolling on the credits screen.
                scrollingUp = false;
                scrollingDown = false;
                break;
        }
    }

    /**
     * Draws logo image index at the given point. It is called only by the logo screen, with anchor
     * 3.
     */
    private int
    drawFrame(Graphics g, int index, int x, int y, int anchor, boolean paletteRotaion)
    {
        // The clip is reset to the full screen first; the method returns 0.
        g.setClip( 0, 0, screenWidth, screenHeight );
        g.drawImage( logoImages[ index ], x, y, anchor );
        return 0;
    }

    /** 线程run */
    public final
    void run()
    {
        // Loops until running is false. Each pass sleeps frameDelay and then, unless paused,
        // advances the counter, runs the per-state timers below and requests a repaint. Drawing
        // and most game logic happen in paint.
        while ( running )
        {
            try
            {
                Thread.sleep( frameDelay );
            }
            catch ( Exception e )
            {
                System.out.println( e.getMessage() );
            }
            if ( !paused )
            {
                frameCounter++;
                if ( frameCounter > 10000 )
                {
                    frameCounter = 0;
                }
                switch ( state )
                {
                    case 0: // Logo
                        switch ( introStage )
                        {
                            // Stage 0: logo 0 starts 100 pixels above the top edge and falls with
                            // acceleration 2, and logo 1 starts 100 pixels below the bottom and
                            // rises with -2. Each must cross the centre line twice, pulled back
                            // with acceleration 5 after each crossing, before it snaps to 30
                            // pixels above or below the centre.
                            case 0:
                                introPositions = new int[ 2 ][ 6 ];
                                setIntroPosition( 0, 0, -( screenHeight >> 1 ) - 100, 0, 0, 0, 2 );
                                setIntroPosition( 1, 0, ( screenHeight >> 1 ) + 100, 0, 0, 0, -2 );
                                introParams = new int[ 2 ][ 7 ];
                                introTimes = new long[ 2 ][ 2 ];
                                startIntroMove( 0, 0, 5, 2, 0, -30, 0 );
                                startIntroMove( 1, 0, 5, 2, 0, 30, 0 );
                                introStage++;
                                break;
                            case 1:
                                if ( updateIntro() == 1 )
                                {
                                    introStage++;
                                }
                                break;
                            case 2:
                                // Stage 2: both logos get x speed -8 and x acceleration 5 and must
                                // cross x = 0 once. After a one-second delay x runs 0, -8, -11,
                                // -9, -2, 10, a short swing left before they speed off right. They
                                // finish at screenWidth / 2 + 200 from the centre, off the screen.
                                setIntroSpeed( 0, -8, 0, 5, 0 );
                                setIntroSpeed( 1, -8, 0, 5, 0 );
                                startIntroMove( 0, -5, 0, 1, ( screenWidth >> 1 ) + 200, -30, 1000 );
                                startIntroMove( 1, -5, 0, 1, ( screenWidth >> 1 ) + 200, 30, 1000 );
                                introStage++;
                                break;
                            case 3:
                                if ( updateIntro() == 1 )
                                {
                                    // When both logos have arrived, the splash screen opens;
                                    // frameCounter is reset so the splash timer counts from here.
                                    setState( 3 );
                                    frameCounter = 0;
                                    introStage++;
                                }
                                break;
                        }
                        break;
                    case 1: // Play
                        if ( showingIntro )
                        {
                            // Banner timer: the intro lasts from frame 0 through frame 47, then
                            // play starts.
                            introFrame++;
                            if ( introFrame > 47 )
                            {
                                showingIntro = false;
                                introFrame = 0;
                            }
                        }
                        break;
                    case 3: // Splash
                        // The splash stays for 41 ticks, about two seconds at 50 ms per tick,
                        // unless a pointer release skips it.
                        if ( frameCounter > 40 )
                        {
                            setState( 2 );
                        }
                        break;
                    case 5: // Confirm
                        slideOffset++;
                        if ( slideOffset > 6 )
                        {
                            slideOffset = 6;
                        }
                        break;
                    case 9: // 游戏内菜单
                        // The pause panel slides in like the confirmation panel. With no break, it
                        // then runs the credits pointer check below, which acts only while
                        // pointerY is not -1.
                        menuStartFrame++;
                        if ( menuStartFrame > 6 )
                        {
                            menuStartFrame = 6;
                        }
                        // 继续执行 Credits 的处理
                    case 7: // Credits
                        // While the scrollbar is held, the scroll direction follows the pointer.
                        // More than 10 pixels above the thumb's middle scrolls up, more than 10
                        // below scrolls down, and in between stops, so the thumb moves toward the
                        // pointer and settles near it.
                        if ( pointerY != -1 )
                        {
                            if ( pointerY <= scrollbarY + creditsImages[ 3 ].getHeight() / 2 - 10 && pointerY >= scrollTop )
                            {
                                scrollingUp = true;
                                scrollingDown = false;
                            }
                            else if ( pointerY >= scrollbarY + creditsImages[ 3 ].getHeight() / 2 + 10 && pointerY <= scrollTop + creditsImages[ 4 ].getHeight() )
                            {
                                scrollingDown = true;
                                scrollingUp = false;
                            }
                            else
                            {
                                scrollingDown = false;
                                scrollingUp = false;
                            }
                        }
                        break;
                }
                repaint();
            }
        }
    }

    /**
     * Touch presses, tested against fixed screen rectangles. Unlike the key paths, the pointer
     * paths play no sounds.
     */
    protected final
    void pointerPressed( int px, int py )
    {
        switch ( state )
        {
            case 0: // Logo
                break;
            case 1: // Play
                break;
            case 2: // Menu
                // A press on a menu row only moves the highlight; a release on the same bands
                // opens the entry, wherever the press was.
                if ( px >= 55 && px <= 185 && py >= 85 && py <= 117 )
                {
                    menuIndex = 0;
                }
                if ( px >= 55 && px <= 185 && py >= 118 && py <= 150 )
                {
                    menuIndex = 1;
                }
                if ( px >= 55 && px <= 185 && py >= 151 && py <= 183 )
                {
                    menuIndex = 2;
                }
                // The bottom-left box opens the exit confirmation and the bottom-right box opens
                // the credits, as the -6 and -7 keys do.
                if ( px >= 27 && px <= 53 && py >= 282 && py <= 302 )
                {
                    subState = 2;
                    setState( 5 );
                    slideOffset = 0;
                }
                if ( px >= 184 && px <= 212 && py >= 282 && py <= 302 )
                {
                    subState = 2;
                    scrollOffset = 0;
                    setState( 7 );
                }
                break;
            case 3: // Splash
                break;
            case 4: // Option
                // Switches 0 and 1 each have a left box that sets 0 and a right box that sets 1.
                // The box at y 258 to 279 only focuses row 2, and a release on it opens About.
                if ( px >= 34 && px <= 104 && py >= 91 && py <= 116 )
                {
                    optionIndex = 0;
                    settings[ 0 ] = 0;
                }
                if ( px >= 126 && px <= 185 && py >= 91 && py <= 116 )
                {
                    optionIndex = 0;
                    settings[ 0 ] = 1;
                }
                if ( px >= 34 && px <= 104 && py >= 202 && py <= 228 )
                {
                    optionIndex = 1;
                    settings[ 1 ] = 0;
                }
                if ( px >= 126 && px <= 185 && py >= 202 && py <= 228 )
                {
                    optionIndex = 1;
                    settings[ 1 ] = 1;
                }
                if ( px >= 70 && px <= 168 && py >= 258 && py <= 279 )
                {
                    optionIndex = 2;
                }
                // The bottom-right box returns to the opener, as Back does.
                if ( px >= 185 && px <= 234 && py >= 298 && py <= 320 )
                {
                    setState( subState );
                    subState = -1;
                }
                break;
            case 5: // Confirm
                // The left box confirms and the right box cancels, as -6 and -7 do.
                if ( px >= 10 && px <= 68 && py >= 291 && py <= 320 )
                {
                    if ( subState == 9 )
                    {
                        setState( 2 );
                        menuIndex = 0;
                        subState = -1;
                    }
                    else
                    {
                        midlet.destroyApp( false );
                    }
                }
                if ( px >= 171 && px <= 228 && py >= 291 && py <= 320 )
                {
                    setState( subState );
                    subState = -1;
                }
                break;
            case 6: // About
                if ( px >= 185 && px <= 234 && py >= 298 && py <= 320 )
                {
                    setState( 4 );
                }
                break;
            case 7: // Credits
                // A press in the scrollbar column above the thumb's middle starts scrolling up,
                // below it scrolling down. It also stores pointerY so run can follow the pointer.
                if ( px >= scrollbarX && px <= scrollbarX + creditsImages[ 3 ].getWidth() )
                {
                    if ( py <= scrollbarY + creditsImages[ 3 ].getHeight() / 2 && py >= scrollTop )
                    {
                        scrollingUp = true;
                        pointerY = py;
                    }
                    else if ( py >= scrollbarY + creditsImages[ 3 ].getHeight() / 2 && py <= scrollTop + creditsImages[ 4 ].getHeight() )
                    {
                        scrollingDown = true;
                        pointerY = py;
                    }
                }
                // Same back box as on the options screen.
                if ( px >= 185 && px <= 234 && py >= 298 && py <= 320 )
                {
                    setState( subState );
                    subState = -1;
                }
                break;
            case 8: // Score
                if ( px >= 185 && px <= 234 && py >= 298 && py <= 320 )
                {
                    setState( 2 );
                }
                break;
            case 9: // 游戏内菜单
                break;
            case 10: // Result
                break;
        }
    }

    /**
     * Releases that open screens, stop credits scrolling or skip the splash.
     */
    protected final
    void pointerReleased( int px, int py )
    {
        switch ( state )
        {
            case 0: // Logo
                break;
            case 1: // Play
                break;
            case 2: // Menu
                // A release on the first menu row starts a new game exactly as the key path does,
                // without the click sound.
                if ( px >= 55 && px <= 185 && py >= 85 && py <= 117 )
                {
                    setState( 1 );
                    level = 0;
                    score = 0;
                    startTime = (int)( System.currentTimeMillis() / 1000 );
                    resetLevel();
                    needsLevelBuild = true;
                    arrowUpgrades = 0;
                    slowUpgrades = 0;
                    slotLevels[ 0 ] = 0;
                    slotLevels[ 1 ] = 0;
                    startMusic();
                }
                if ( px >= 55 && px <= 185 && py >= 118 && py <= 150 )
                {
                    setState( 4 );
                    subState = 2;
                    optionIndex = 0;
                }
                if ( px >= 55 && px <= 185 && py >= 151 && py <= 183 )
                {
                    setState( 8 );
                }
                break;
            case 3: // Splash
                // Any release on the splash skips to the menu.
                setState( 2 );
                break;
            case 4: // Option
                if ( px >= 70 && px <= 168 && py >= 258 && py <= 279 )
                {
                    setState( 6 );
                }
                break;
            case 5: // Confirm
                break;
            case 6: // About
                break;
            case 7: // Credits
                // Release stops pointer scrolling and clears the followed y.
                scrollingUp = false;
                scrollingDown = false;
                pointerY = -1;
                break;
            case 8: // Score
                break;
            case 9: // 游戏内菜单
                break;
            case 10: // Result
                break;
        }
    }

    /**
     * Only the credits screen reacts. Dragging inside the scrollbar column updates the followed y,
     * and leaving the column stops scrolling.
     */
    protected final
    void pointerDragged( int px, int py )
    {
        switch ( state )
        {
            case 0: // Logo
                break;
            case 1: // Play
                break;
            case 2: // Menu
                break;
            case 3: // Splash
                break;
            case 4: // Option
                break;
            case 5: // Confirm
                break;
            case 6: // About
                break;
            case 7: // Credits
                if ( px >= scrollbarX && px <= scrollbarX + creditsImages[ 3 ].getWidth() )
                {
                    pointerY = py;
                }
                else
                {
                    scrollingUp = false;
                    scrollingDown = false;
                    pointerY = -1;
                }
                break;
            case 8: // Score
                break;
            case 9: // 游戏内菜单
                break;
            case 10: // Result
                break;
        }
    }

    /**
     * Replaces a logo's speed and acceleration and leaves its position. A null table or an
     * out-of-range index is ignored.
     */
    private void
    setIntroSpeed(int index, int speedX, int speedY, int accelX, int accelY)
    {
        if ( introPositions == null )
        {
            return;
        }
        if ( introPositions.length <= index || index < 0 )
        {
            return;
        }
        introPositions[ index ][ 2 ] = speedX;
        introPositions[ index ][ 3 ] = speedY;
        introPositions[ index ][ 4 ] = accelX;
        introPositions[ index ][ 5 ] = accelY;
    }
    
    /**
     * Arms a logo's move: its bounce accelerations, how many zero crossings must happen before it
     * may snap, and its target. The crossing count and done flag restart at 0, and the delay is
     * measured from now.
     */
    private void
    startIntroMove(int index, int bounceAccelX, int bounceAccelY, int crossings, int targetX, int targetY, int delay)
    {
        if ( introParams == null || introTimes == null )
        {
            return;
        }
        if ( introParams.length <= index || introTimes.length <= index  || index < 0 )
        {
            return;
        }
        introParams[ index ][ 0 ] = bounceAccelX;
        introParams[ index ][ 1 ] = bounceAccelY;
        introParams[ index ][ 2 ] = crossings;
        introParams[ index ][ 3 ] = 0;
        introParams[ index ][ 4 ] = targetX;
        introParams[ index ][ 5 ] = targetY;
        introParams[ index ][ 6 ] = 0;
        introTimes[ index ][ 0 ] = delay;
        introTimes[ index ][ 1 ] = System.currentTimeMillis();
    }
    
    /**
     * Sets all six motion values of a logo at once; a null table or a bad index is ignored.
     */
    private void
    setIntroPosition(int index, int x, int y, int speedX, int speedY, int accelerationX, int accelerationY)
    {
        if ( introPositions == null )
        {
            return;
        }
        if ( introPositions.length <= index || index < 0 )
        {
            return;
        }
        introPositions[ index ][ 0 ] = x;
        introPositions[ index ][ 1 ] = y;
        introPositions[ index ][ 2 ] = speedX;
        introPositions[ index ][ 3 ] = speedY;
        introPositions[ index ][ 4 ] = accelerationX;
        introPositions[ index ][ 5 ] = accelerationY;
    }

    /**
     * Advances each logo one step. It returns 1 when every logo is done, 0 while any is still
     * moving, and 2 when the tables are missing or differ in length.
     */
    private int updateIntro() 
    {
        int[][] params = introParams;
        long[][] times = introTimes;
        if ( introPositions == null || params == null || times == null )
        {
            return 2;
        }
        if ( introPositions.length != params.length || introPositions.length != times.length )
        {
            return 2;
        }
        int[][] prevPositions = new int[ introPositions.length ][ 2 ];
        for ( int i = 0; i < prevPositions.length; i++ ) 
        {
            prevPositions[ i ][ 0 ] = introPositions[ i ][ 0 ];
            prevPositions[ i ][ 1 ] = introPositions[ i ][ 1 ];
            // A logo moves only after its delay. The position moves by the old speed, and then the
            // speed changes by the acceleration.
            if ( System.currentTimeMillis() - times[ i ][ 1 ] >= times[ i ][ 0 ] ) 
            {
                introPositions[ i ][ 0 ] += introPositions[ i ][ 2 ];
                introPositions[ i ][ 2 ] += introPositions[ i ][ 4 ];
                introPositions[ i ][ 1 ] += introPositions[ i ][ 3 ];
                introPositions[ i ][ 3 ] += introPositions[ i ][ 5 ];
            }
            // Crossing zero on an axis counts one crossing and sets that axis's acceleration to
            // pull back toward zero, applied to the speed at once. Example: a logo falling through
            // y = 0 with bounce 5 gets y acceleration -5, and its speed drops by 5 immediately.
            if ( prevPositions[ i ][ 0 ] < 0 && introPositions[ i ][ 0 ] >= 0 ) 
            {
                params[ i ][ 3 ]++;
                introPositions[ i ][ 4 ] = -params[ i ][ 0 ];
                introPositions[ i ][ 2 ] += introPositions[ i ][ 4 ];
            }
            if ( prevPositions[ i ][ 0 ] > 0 && introPositions[ i ][ 0 ] <= 0 ) 
            {
                params[ i ][ 3 ]++;
                introPositions[ i ][ 4 ] = params[ i ][ 0 ];
                introPositions[ i ][ 2 ] += introPositions[ i ][ 4 ];
            }
            if ( prevPositions[ i ][ 1 ] < 0 && introPositions[ i ][ 1 ] >= 0 ) 
            {
                params[ i ][ 3 ]++;
                introPositions[ i ][ 5 ] = -params[ i ][ 1 ];
                introPositions[ i ][ 3 ] += introPositions[ i ][ 5 ];
            }
            if ( prevPositions[ i ][ 1 ] > 0 && introPositions[ i ][ 1 ] <= 0 ) 
            {
                params[ i ][ 3 ]++;
                introPositions[ i ][ 5 ] = params[ i ][ 1 ];
                introPositions[ i ][ 3 ] += introPositions[ i ][ 5 ];
            }
            // A logo is done once its crossing count equals the required number and the target
            // lies on the line of its last step, no farther from the previous point on either axis
            // than the step moved. It is then snapped to the target, stopped and flagged done.
            if ( params[ i ][ 3 ] == params[ i ][ 2 ] && (params[ i ][ 5 ] - prevPositions[ i ][ 1 ]) * (introPositions[ i ][ 0 ] - prevPositions[ i ][ 0 ]) == (params[ i ][ 4 ] - prevPositions[ i ][ 0 ]) * (introPositions[ i ][ 1 ] - prevPositions[ i ][ 1 ]) && Math.abs( params[ i ][ 4 ] - prevPositions[ i ][ 0 ] ) <= Math.abs( introPositions[ i ][ 0 ] - prevPositions[ i ][ 0 ] ) && Math.abs( params[ i ][ 5 ] - prevPositions[ i ][ 1 ] ) <= Math.abs( introPositions[ i ][ 1 ] - prevPositions[ i ][ 1 ] ) ) 
            {
                introPositions[ i ][ 0 ] = params[ i ][ 4 ];
                introPositions[ i ][ 1 ] = params[ i ][ 5 ];
                introPositions[ i ][ 2 ] = 0;
                introPositions[ i ][ 3 ] = 0;
                introPositions[ i ][ 4 ] = 0;
                introPositions[ i ][ 5 ] = 0;
                params[ i ][ 6 ] = 1;
            }
        }
        // All logos must be flagged done before stage waiting ends.
        boolean allFinished = true;
        for ( int i = 0; i < prevPositions.length; i++ ) 
        {
            if ( params[ i ][ 6 ] == 0 ) 
            {
                allFinished = false;
            }
        }
        if ( allFinished ) 
        {
            return 1;
        }
        return 0;
    }

    
    /** 震动函数 */
    private void
    vibrate( int duration )
    {
        // Vibrates only when the vibration switch is 0 and a midlet is set, using the display held
        // in GameMidlet.display.
        if ( settings[ 2 ] == 0 )
        {
            if ( midlet != null )
            {
                GameMidlet.display.vibrate( duration );
            }
        }
    }

    /** 音效播放 */
    private void
    playSound( int val )
    {
        // Effects play only when settings[1] is 0; val picks the effect inside the sound player.
        if ( settings[ 1 ] == 0 )
        {
            sound.play( val, 0 );
        }
    }

    /** BGM播放  */
    private void
    startMusic()
    {
        // Music track 12 starts only when settings[0] is 0. It is called when a game starts, on
        // Continue from the pause menu, and from showNotify during play or result.
        if ( settings[ 0 ] == 0 )
        {
            music.play( 12, 1 );
        }
    }

    /**
     * 加载图片
     * @param name 资源名
     * @param images 图片缓存数组
     * @param arrayStart 缓存数组起始索引
     * @param imageStart 图片资源起始索引
     * @param imageCount 图片资源个数
     */
    private void loadImages(String name, Image[] images, int arrayStart, int imageStart, int imageCount) {
        // Reads a pack from /img/name.dat: a four-byte image count, one four-byte size per image,
        // then the image bytes back to back. It reads the sizes before imageStart to find where
        // its images begin and keeps the sizes it needs. It then skips the rest of the size table
        // and the earlier images, and decodes imageCount images into the array from arrayStart.
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/img/" + name + ".dat"));
        int count = readInt(in);
        int offset = 0;
        for (int i = 0; i < imageStart; i++) {
            offset += readInt(in);
        }

        int[] sizes = new int[imageCount];

        for (int i = 0; i < imageCount; i++) {
            sizes[i] = readInt(in);
        }

        // 跳过剩余的长度表项和前面的图片数据
        int skip = offset + (count - imageStart - imageCount << 2);

        // Shift binds more weakly than minus, so the skip is offset + (count - imageStart -
        // imageCount) * 4. Example: one image taken from index 11 of a 15-image pack skips the
        // three size entries after it plus the bytes of images 0 to 10.
        try {
            in.skipBytes(skip);
        } catch (Exception e) {
        }

        // Each image is read whole into a buffer of its declared size and decoded. If the read or
        // the decode throws, the exception is swallowed and that array slot stays null.
        for (int i = 0; i < imageCount; i++) {
            int read = 0;
            buffer = new byte[sizes[i]];

            try {
                in.readFully(buffer);
                read = buffer.length;
            } catch (Exception e) {
            }

            try {
                images[arrayStart + i] = Image.createImage(buffer, 0, read);
            } catch (Exception e) {
            }
        }

        try {
            in.close();
        } catch (Exception e) {
        }

        buffer = null;
    }

    /** 读取4字节的函数 */
    private static int
    readInt( InputStream is )
    {
        // Reads four bytes big-endian. Masking each shifted byte undoes Java's signed bytes, so 00
        // 00 01 C8 gives 456 and not a negative value. A failed read leaves zeros in the buffer,
        // so a short stream yields 0 or a value built from the bytes actually read.
        byte[] b = new byte[4];
        try
        {
            new DataInputStream( is ).readFully( b );
        }
        catch ( Exception e )
        {
        }
        return b[ 0 ] << 24 & 0xff000000 | b[ 1 ] << 16 & 0xff0000 | b[ 2 ] << 8 & 0xff00 | b[ 3 ] & 0xff;
    }

    /**
     * Writes the three switches, bestScore, bestLevel and bestTime, the order in which the
     * constructor reads them. A store with no records gets them as its first record, which RMS
     * numbers 1; otherwise record 1 is overwritten.
     */
    final
    void saveRecord()
    {
        try
        {
            recordStore = RecordStore.openRecordStore( "Ballista", true );
            // Only the first idx bytes of the buffer, 24 after six ints, are stored.
            byte[] data = new byte[ 200 ];
            int idx = 0;
            idx = writeInt( settings[ 0 ], data, idx );
            idx = writeInt( settings[ 1 ], data, idx );
            idx = writeInt( settings[ 2 ], data, idx );
            idx = writeInt( bestScore, data, idx );
            idx = writeInt( bestLevel, data, idx );
            idx = writeInt( bestTime, data, idx );
            if ( recordStore.getNumRecords() == 0 )
            {
                recordStore.addRecord( data, 0, idx );
            }
            else
            {
                recordStore.setRecord( 1, data, 0, idx );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                recordStore.closeRecordStore();
                recordStore = null;
                System.gc();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores val big-endian at idx and returns idx + 4; 300 becomes 00 00 01 2C.
     */
    private static int
    writeInt( int val, byte[] dat, int idx )
    {
        dat[ idx++ ] = (byte)( val >> 24 );
        dat[ idx++ ] = (byte)( val >> 16 & 0xFF );
        dat[ idx++ ] = (byte)( val >> 8 & 0xFF );
        dat[ idx++ ] = (byte)val;
        return idx;
    }

    /**
     * When the canvas becomes visible after being hidden, clears paused and restarts the music if
     * the play or result screen is showing.
     */
    protected final
    void showNotify()
    {
        if(  paused )
        {
            paused = false;
            if ( state == 1 || state == 10 )
            {
                startMusic();
            }
            
        }
    }

    /**
     * When the canvas is hidden, pauses the loop and stops the music. During active play it also
     * opens the pause menu, keeping the play images through subState 1, so the player returns to
     * the pause menu.
     */
    protected final
    void hideNotify()
    {
        if( !paused )
        {
            paused = true;
            if ( state == 1 && inGame && !showingIntro )
            {
                subState = 1;
                setState( 9 );
                menuSelection = 0;
                inGame = false;
            }
            music.stop();
        }
    }
}
