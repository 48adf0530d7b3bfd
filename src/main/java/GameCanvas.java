import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas; runs the game thread and handles key input.
 *
 * Canvas whose single thread runs the game loop in run(). gameState picks the top-level state: 1
 * does one-time setup, 2 runs one frame per pass, 3 moves back to 2 only once paused is set, and 6
 * exits. Inside state 2, gamePhase picks the screen: logo, loading, play or end.
 *
 * Holds the whole game as static state: play, the four grid puzzles and the ending sequence all
 * run from update(). Positions are fixed point with 8 fraction bits, so x >> 8 is a tile column
 * and 256 is one tile.
 *
 * Holds game state in static fields that the script interpreter and the map code below read and
 * write.
 *
 * Canvas holding the shared game state in static fields. generate() builds a new puzzle for
 * puzzleMode.
 *
 * All fields are static, so every instance of this canvas reads and writes the same game state.
 */
final class GameCanvas
extends Canvas
implements Runnable {
    public static Tomb8_2D midlet;
    private static boolean initialized;
    private static volatile Thread thread;
    private static byte[] keyCodeMap;
    private static int[] keyActions;
    private static int keyState;
    private static int keyRepeatTimer;
    private static int lastKeyState;
    private static int stateTimer;
    private static int loadTicks;
    private static int phaseAfterLoad;
    private static int pendingGameType;
    /**
     * Starts at -1; at start-up 0 when no settings were found and 1 when they were.
     */
    private static int firstLoadState = -1;
    public static int loadError;
    private static int gameState;
    private static int gamePhase;
    private static volatile boolean shown;
    private static boolean pausedByHide;
    /**
     * Starts at -1, no screen.
     */
    private static int resumeMessage = -1;
    private static long frameStartTime;
    /**
     * Sounds are looked up by position in this array, so the order of names must be kept.
     */
    private static String[] soundNames = {"shot", "click", "hurt", "msg", "fireball", "thud", "explosive", "door"};
    private static String[] musicNames = {"music"};
    private static long musicCheckTimer;
    private static long startTime;
    private static int uptimeMillis;
    private static int frameMillis;
    private static int lastScrollTime;
    /**
     * Ring of the last six key presses as keyState bit masks. keyHistoryIndex is the slot currently
     * being written.
     */
    private static int[] keyHistory = new int[6];
    private static int keyHistoryIndex;
    /**
     * Flags raised by key sequences. Entry 0 also enables sequences 1 to 15 and draws a marker in
     * paint; entries 12 and 13 are cleared as soon as they are acted on.
     *
     * One-shot requests that update() reads and clears: 3, 4, 6–10, 14 and 15.
     */
    public static byte[] sequenceFlags = new byte[16];
    /**
     * Sixteen rows of eight ints; each row starts with its own index 0 to 15, and -1 fills unused
     * slots. Row n begins at keySequences[n * 8].
     */
    private static int[] keySequences = {0, 1, 262144, 256, 4096, 16384, -1, -1, 1, 1, 262144, 131072, 131072, -1, -1, -1, 2, 1,
            262144, 8192, 8192, -1, -1, -1, 3, 1, 262144, 131072, 65536, -1, -1, -1, 4, 1, 262144, 32768, 32768, -1, -1,
            -1, 5, 1, 262144, 32768, 256, -1, -1, -1, 6, 1, 262144, 32768, 512, -1, -1, -1, 7, 1, 262144, 32768, 1024,
            -1, -1, -1, 8, 0, 262144, 256, 256, -1, -1, -1, 9, 0, 262144, 512, 512, -1, -1, -1, 10, 0, 262144, 2048,
            2048, -1, -1, -1, 11, 1, 262144, 256, 1024, 32768, -1, -1, 12, 0, 262144, 256, 1024, 16384, -1, -1, 13, 0,
            262144, 256, 1024, 4096, -1, -1, 14, 0, 262144, 524288, 261888, 261888, 261888, -1, 15, 0, 262144, 65536,
            261888, 261888, -1, -1};
    private static int typedNumber;
    public static int gameMode;
    public static int returnMode;
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * Five slots of 256 bytes. Byte 0 of each slot is a kind (0 none, 1 text, 2 link), and the
     * string starts at byte 1.
     */
    public static byte[] descriptorSlots = new byte[1280];
    public static int playMode;
    public static int[] playerRecord;
    public static int[] itemAmounts;
    public static int chosenItem;
    public static int equippedItem;
    public static boolean useItemPending;
    public static boolean pauseRequested;
    public static boolean musicEnabled;
    /**
     * The 196-byte save image shared by saveState, loadState and restoreBuffer.
     */
    public static byte[] saveData;
    private static int[] storySnapshot;
    public static int levelStartMode;
    public static int currentLevel;
    private static int currentZone;
    private static int mapCount;
    private static int[] mapWidths;
    private static int[] mapHeights;
    private static byte[][] mapTileData;
    private static byte[][] mapObjectData;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Two leading bytes, then one tile number per cell, row by row.
     */
    private static byte[] mapCells;
    private static int mapIndex;
    private static byte[] globalFlagBits;
    private static byte[] mapFlagBits;
    /**
     * x, y pairs per marker; markers 27–34 are the boat markers.
     */
    private static int[] markerPositions;
    private static int[] doorTargets;
    /**
     * An index taken from the tile the player is on or facing. Its meaning depends on the action:
     * a flag, a door, a block or an item.
     */
    private static int actionTarget;
    private static boolean inputLocked;
    /**
     * weapon index, flags, and one more value
     */
    private static int[] weaponState;
    private static boolean sprinting;
    private static int heldSwitchTile;
    private static int[] switchOwners;
    private static int blockCount;
    /**
     * 12 ints per block, at most 4 blocks (counted by blockCount).
     */
    private static int[] blockRecords;
    private static byte[] blockSavedCells;
    private static int actorCount;
    private static int flaggedActorCount;
    /**
     * 25 ints per enemy
     */
    private static int[] actorRecords;
    private static boolean playerHitMarkPending;
    private static boolean actorHitMarkPending;
    private static int[] hitMarks;
    private static boolean playerHitMarkShown;
    private static int entityCount;
    /**
     * 20 ints per object, at most 24 objects, so 480 entries are needed.
     */
    private static int[] entityRecords;
    /**
     * Frames spent at the fall speed cap; turned into damage on landing.
     */
    private static int fallFrames;
    /**
     * six bytes per level: map count, tile set, ...
     */
    private static byte[] levelInfo;
    /**
     * Per-frame swing step, kept between 2048 and 3072 while swinging.
     */
    private static int swingSpeed;
    private static int swingAngle;
    private static int[] ropeAnchor;
    private static int[] grabPoint;
    private static int[] boatRun;
    private static int trackPointCount;
    private static int[] trackSides;
    private static int triggerCount;
    private static int[] trackPoints;
    /**
     * eight ints per track
     */
    private static int[] tracks;
    private static int trackCount;
    private static int currentTrack;
    private static int idleTimer;
    private static int actionTimer;
    private static boolean snapCamera;
    private static int shakeAmount = 0;
    private static byte[] tileRemap;
    private static byte[] groundTypes;
    /**
     * per ground type: 1 = floor, 2 = floor from below, 4 = wall
     */
    private static byte[] groundFlags = {0, 5, 3, 3, 3, 3, 3, 3};
    /**
     * Eight countdowns in frameMillis units that set flags 100–107 when they run out.
     */
    private static int[] flagTimers;
    private static byte[] tileClasses;
    /**
     * Script register frame of six ints: [0] is the running label plus 1 (0 means idle), [1] is the
     * byte position in scriptCode, [2] and [3] are working values, and [4] is a wait counter.
     */
    private static int[] scriptRegs;
    /**
     * Saved register frames for nested scripts, six ints per frame and up to 8 frames.
     */
    private static int[] scriptStack;
    private static int scriptDepth;
    private static byte[] scriptCode;
    private static int conversationId;
    private static int conversationPos;
    private static int conversationGroup;
    private static int conversationLine;
    public static byte[] conversations;
    private static int[] actionFlags;
    /**
     * Read as eight pairs of ints.
     */
    private static int[] puzzleChoices = {4, 0, 1, 0, 2, 0, 2, 2, 3, 2, 1, 3, 3, 3, 4, 3};
    /**
     * six bytes per item; bytes 1 and 2 give the level range
     */
    private static byte[] itemInfo;
    /**
     * Four rows of five ints whose first values are 7, 8, 9 and 10.
     *
     * Four weapons of five ints each. Column 0 is the inventory item and column 1 the frames
     * between shots.
     *
     * five values per weapon: frame, -, damage, ammo slot, sound
     */
    private static int[] weaponStats = {7, 6, 100, 0, 0, 8, 4, 80, 8, 0, 9, 6, 150, 9, 6, 10, 10, 500, 26, 4};
    private static int[] spriteTemplates;
    private static int creditsScrollY;
    private static int creditsEndY;
    /**
     * 45 values, each weighted by 5 in creditsEndY.
     *
     * Each entry times 5 is the extra gap before the matching glyph of the scrolling text; its 45
     * entries match that loop's bound.
     */
    private static int[] creditLineGaps = {0, 3, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, 0, 2, 0, 0, 2, 0, 2, 0,
            0, 2, 0, 2, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0, 1};
    private static int[] cameraState;
    private static int[] cameraTarget;
    private static int cameraTargetBase;
    private static Image[] tileImages;
    private static int playerSpriteCount;
    private static Image[] playerSpriteImages;
    private static byte[] playerSpriteData;
    private static int enemyImageCount;
    private static Image[] enemyImages;
    private static byte[][] enemyImageData;
    private static int[] enemyFirstImage;
    private static Image[] hazardImages;
    private static byte[][] hazardImageData;
    private static Image[] elementImages;
    private static byte[][] elementImageData;
    private static Image[] effectImages;
    private static byte[][] effectImageData;
    private static Image holdImage;
    private static byte[] holdData;
    private static int[] weaponPoses = {43, 59, 51, 49, 95, 53, 55, 32, 34, 91, 57, 0, 0, 0, 97, 67, 0, 69, 0, 93, 63, 0, 0, 0,
            99, 109, 109, 0, 0, 109, 175, 177, 0, 0, 185, 167, 169, 0, 0, 179, 171, 0, 0, 0, 181, 173, 0, 0, 0, 183,
            189, 0, 0, 0, 191, 187, 187, 0, 0, 187};
    private static short[] animTable;
    private static int[] mapViews = null;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static Image hudImage;
    private static byte[] hudFrames;
    private static Image itemIconImage;
    private static byte[] itemIconFrames;
    private static int highlightItem;
    private static int highlightTimer;
    private static int checkpointNoticeTimer;
    private static int healthBarActor;
    private static int shownTimerIndex;
    private static int shownTimerSeconds;
    private static StringBuffer timerText;
    private static StringBuffer timeText;
    private static StringBuffer countText;
    private static int shownPlaySeconds;
    private static int shownCount;
    private static Image logoImage;
    private static int logoIndex;
    private static int logoStartTime;
    /**
     * Per-cell bits: the low four are open sides (1 << dir), 16 is set by the refresh, 64 marks
     * the first source and 32 the other sources.
     */
    private static int[] pipeCells;
    private static int[] pipeSnapshots;
    private static int glowTimer;
    private static int selectedWireSlot;
    /**
     * Each of the 24 cells: color in bits 0 to 3, partner cell index in bits 4 to 11.
     */
    private static int[] wireSlots;
    private static int wirePairCount;
    private static int[] wireVisitGrid;
    private static int lastWireCursor;
    /**
     * Two blocks of 24 cells, compared cell by cell when scoring.
     */
    private static int[] wireSnapshots;
    private static boolean dialRotateMode;
    private static boolean dialsSettled;
    /**
     * Board model, 7 ints per cell of the 5x5 grid: four edge values, cell type,
     * pending rotation steps and the direction of the last rotation.
     *
     * Seven ints per cell: four sides, then the cell kind at offset 4.
     */
    private static int[] dialBoard;
    private static int settlePasses;
    private static int dialTurnTimer;
    /**
     * Layout: slots 0 to 3 hold junction cells, 4 to 7 exit cells (negated while used), 8 onward
     * the move list, and 82 to 88 one flag per color 0 to 6. During layout, slots 0 to 3 briefly
     * hold entry cells instead.
     */
    private static int[] dialScratch;
    /**
     * Two packed board snapshots of 25 cells each.
     */
    private static int[] dialSnapshots;
    private static int pickedCog;
    /**
     * Circles, 5 ints each: x, y, size index, sign and visited flag.
     *
     * Five ints per circle: x, y, size, shift flag, saved size.
     */
    private static int[] cogData;
    private static int cogCount;
    private static int driveCog;
    /**
     * Queue of circle indices used while propagating signs.
     */
    private static int[] cogScratch;
    private static int cogWinTimer;
    /**
     * Two saved circle states of 127 ints each.
     */
    private static int[] cogSnapshots;
    /**
     * Puzzle chosen for gameMode 1: 1 pipes, 2 wires, 3 dials, 4 cogs.
     */
    public static int puzzleMode = 0;
    private static int lastDebounceKeys;
    private static long repeatCountdown;
    /**
     * 1 while a puzzle is played, 2 after a win, 3 after a loss.
     */
    private static int puzzlePhase;
    private static long endDelay;
    private static int puzzleTicks;
    private static boolean scriptedPuzzle;
    private static int puzzleCursor;
    private static int moveLimit;
    private static int movesLeft;
    private static int puzzleDifficulty = 0;
    /**
     * Best difficulty cleared per mode.
     *
     * There is one best-level entry per mode index 0-4, each kept at 24 or below through setBestLevel.
     */
    private static int[] bestLevels = {0, 0, 0, 0, 0};
    private static char[] movesText;
    private static int movesTextLength;
    private static char[] levelText;
    private static int levelTextLength;
    private static Image[] pipeImages;
    private static byte[] pipeImageData;
    private static Image[] wireMiscImages;
    private static byte[] wireMiscImageData;
    private static Image[][] wireImages;
    private static byte[] wireImageData;
    private static Image[][] valveImages;
    private static byte[] valveImageData;
    private static Image[][] dialImages;
    private static byte[] dialImageData;
    private static Image[] gemImages;
    private static byte[] gemImageData;
    /**
     * Twelve points on a circle of radius 12, 30 degrees apart, starting straight up (0, -12) and
     * going clockwise with y pointing down. For example, {6, -11} is about 12 * sin 30 and -12 *
     * cos 30, rounded.
     *
     * 12 points, 30 degrees apart, on a circle of radius 12, clockwise from the top.
     */
    private static int[][] circleOffsets = {{0, -12}, {6, -11}, {11, -6}, {12, 0}, {11, 6}, {6, 11}, {0, 12}, {-6, 11}, {-11, 6},
            {-12, 0}, {-11, -6}, {-6, -11}};
    private static Image[] cogImages;
    private static Image[] fixedCogImages;
    private static byte[] cogImageData;
    private static Image[] shadowImages;
    private static byte[] shadowImageData;
    private static Image[] cursorImages;
    private static Image[] pickedCursorImages;
    private static byte[] cursorImageData;
    private static Image puzzleBackgroundImage;
    private static Image[] infoBoxImages;
    private static byte[] infoBoxImageData;
    private static Image[] borderImages;
    private static byte[] borderImageData;
    private static int borderLeft = 0;
    private static int borderTop = 0;
    private static int borderWidth = 0;
    private static int borderHeight = 0;
    /**
     * player: 0-2 position, 3-5 size, 6-8 velocity, 9 fuel, 10 health, 11 stage, 12-16 animation
     */
    private static int[] riderState;
    private static int rideCountdown;
    private static int rideStep;
    private static int courseLength;
    private static int courseStartOffset;
    private static int[] farSceneryX;
    private static int[] midSceneryX;
    private static int[] nearSceneryX;
    /**
     * 32 entities of 10 values: x, y, z, width, depth, height, type, state, damage, extra
     */
    private static int[] courseEntities;
    private static int nextEntitySlot;
    private static int generatedUpTo;
    private static int lastLane;
    public static int rideTime;
    private static int nextFuelX;
    private static int nextHealthX;
    private static int failReason;
    /**
     * Nine rows of eight ints: the first eight rows start with 100, and -1 fills unused slots.
     */
    private static int[] coursePatterns = {100, 0, 0, 1, 6, 4, 7, -1, 100, 0, 6, 1, 4, 7, -1, -1, 100, 0, 0, 0, 6, 7, -1, -1, 100,
            1, 1, 1, 4, 7, 23, -1, 100, 0, 0, 0, 0, 6, 1, -1, 100, 0, 0, 6, 1, 23, 4, 7, 100, 0, 0, 0, 0, 6, 6, 1, 100,
            1, 1, 1, 1, 23, 4, 7, 20, 21, 22, 23, 24, 25, -1, -1};
    private static int patternRow;
    private static int nextPatternX;
    private static int[] trailPoints;
    private static int trailHead;
    private static int pickupsOnCourse;
    /**
     * Eight rows of five ints; the last value of each row runs from 1 to 8.
     *
     * per entity type: width, depth, height, damage, extra
     */
    private static int[] entityTemplates = {64, 64, 320, 50, 1, 128, 64, 64, 100, 2, 256, 256, 256, 0, 3, 256, 256, 256, 0, 4, 512,
            512, 16, 200, 5, 192, 512, 256, 0, 6, 128, 64, 64, 100, 7, 512, 512, 80, 0, 8};
    private static Image atvImage;
    private static short[] atvFrames;
    private static int[] drawOrder;
    private static int drawOrderCount;
    private static int shownRideSeconds;
    private static StringBuffer rideTimeText;
    private static Image atvHudImage;
    private static byte[] atvHudFrames;

    private static final int MODE_PIPES       = 1;
    private static final int MODE_WIRES       = 2;
    private static final int MODE_DIALS       = 3;
    private static final int MODE_COGS        = 4;

    private static final int TOTAL_LEVELS = 25;

    static final int LOAD_STEP_0 = 0;
    static final int LOAD_STEP_1 = 1;
    static final int LOAD_STEP_2 = 2;
    static final int LOAD_STEP_3 = 3;

    private static final int RIDER_Y      = 1;

    private static final int RIDER_DEPTH  = 4;

    private static final int RIDER_FUEL   = 9;
    private static final int RIDER_HEALTH = 10;

    static 
    {
        firstLoadState = -1;
        resumeMessage = -1;
        sequenceFlags = new byte[16];
        descriptorSlots = new byte[1280];
        
        // Four rows of five ints. drawItemSprite matches a row's first int against an item index
        // and reads its fourth as an index into itemAmounts.
        weaponStats = new int[] {
            7, 6, 100, 0, 0, 8, 4, 80, 8, 0, 9, 6, 
            150, 9, 6, 10, 10, 500, 26, 4
        };
    }

    /**
     * Order matters here: midlet is stored before the helpers are built from it, and setState(1)
     * runs only after ResourceLoader.init.
     */
    public GameCanvas(Tomb8_2D tomb8_2D) {
        startTime = System.currentTimeMillis();
        uptimeMillis = 0;
        lastScrollTime = 0;
        musicCheckTimer = 0L;
        // Full-screen mode is set before any state is entered, so the first layout sees the full
        // screen size.
        this.setFullScreenMode(true);
        midlet = tomb8_2D;
        new Sound(midlet);
        new RandomSource(midlet);
        new ResourceLoader();
        ResourceLoader.init(midlet);
        setState(1);
        keyRepeatTimer = 0;
        lastKeyState = 0;
        gameMode = 0;
        // Starts at -1 so it differs from gameMode, which starts at 0.
        returnMode = -1;
    }

    /**
     * The null check lets only one game thread be started; a second call while it is set does
     * nothing.
     */
    public final synchronized void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Clears only the reference; a later startThread() then creates a new thread.
     */
    public static synchronized void stopThread() {
        thread = null;
    }

    /**
     * Only the running state (2) reacts to being hidden: it moves to state 3, marks that the pause
     * came from hiding, and pauses all sound.
     */
    public final void hideNotify() {
        shown = false;
        if (gameState == 2) {
            setState(3);
            pausedByHide = true;
            stateTimer = -4;
            Sound.pauseAll();
        }
    }

    /**
     * Restarts the thread, because stopThread() may have cleared it while the canvas was hidden.
     */
    public final void showNotify() {
        this.startThread();
        // A release that happened while hidden is never delivered, so held keys are dropped here.
        keyState = 0;
        GameLogic.refreshFrames = 10;
        // The shown flag is set only when returning into state 3.
        if (gameState == 3) {
            shown = true;
        }
    }

    /**
     * Left empty; repeats are detected in keyPressed() with keyRepeatTimer instead.
     */
    public final void keyRepeated(int n) {
    }

    public final void keyReleased(int n) {
        // Any release clears every action bit, whichever key went up.
        keyState = 0;
    }

    public final void keyPressed(int n) {
        // The mask keeps the index in 0..255, so negative key codes land in the upper part of
        // keyCodeMap, which must have 256 entries. Its byte values index keyActions, so they must
        // lie in 0..127 and below that array's length.
        keyState = keyActions[keyCodeMap[n & 255]];
        // the same key pressed again while the repeat timer runs gets the repeat flag
        if (keyRepeatTimer > 0 && (lastKeyState & -16777217) == keyState) {
            // Bit 24 (16777216) is the repeat flag.
            keyState |= 16777216;
        } else {
            // -16777217 is every bit except bit 24, so an action value that already holds bit 24
            // is not taken as a repeat.
            keyState &= -16777217;
        }
        // Each press restarts the repeat window at 5.
        keyRepeatTimer = 5;
        // Stored with the repeat bit, which the comparison above leaves out, so a third quick
        // press of the same key is a repeat too.
        lastKeyState = keyState;
    }

    public final void run() {
        while (thread != null) {
            // frameMillis is the time since the previous pass, because uptimeMillis holds the
            // running total since startTime. A gap over 1000 ms becomes 0 only after being
            // added to the total, so a stall is skipped rather than replayed.
            frameMillis = (int) (System.currentTimeMillis() - startTime) - uptimeMillis;
            uptimeMillis += frameMillis;
            if (frameMillis > 1000) {
                frameMillis = 0;
            }

            if (keyRepeatTimer > 0) {
                --keyRepeatTimer;
            }

            // musicCheckTimer is only reset in the play phases (3, 5, 9, 10) once it passes 1500. That
            // check limits how often the music is checked.
            musicCheckTimer += frameMillis;

            int index;
            if (gameState == 1) {
                // Map key codes to internal key indices
                keyCodeMap = new byte[256];

                for (index = 0; index < 256; ++index) {
                    keyCodeMap[index] = 0;
                }

                keyActions = new int[22];

                for (index = 0; index < 22; ++index) {
                    keyActions[index] = 0;
                }

                // 48 to 57, 42 and 35 are Canvas.KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND.
                // Digits 0 to 9 map to indices 10 to 19.
                keyCodeMap[48] = 10;
                keyCodeMap[49] = 11;
                keyCodeMap[50] = 12;
                keyCodeMap[51] = 13;
                keyCodeMap[52] = 14;
                keyCodeMap[53] = 15;
                keyCodeMap[54] = 16;
                keyCodeMap[55] = 17;
                keyCodeMap[56] = 18;
                keyCodeMap[57] = 19;
                keyCodeMap[42] = 9;
                keyCodeMap[35] = 8;
                keyCodeMap[253] = 1;
                keyCodeMap[252] = 2;
                keyCodeMap[255] = 3;
                keyCodeMap[254] = 4;
                keyCodeMap[251] = 5;
                keyCodeMap[250] = 6;
                keyCodeMap[249] = 7;
                keyCodeMap[248] = 20;
                // Each key index gets a bit mask. The digit bits are 256 for 0 and 512 through
                // 131072 for 1 to 9; together they make 261888, the "any digit" mask used by the
                // sequence matcher.
                keyActions[1] = 1;
                keyActions[2] = 2;
                keyActions[3] = 4;
                keyActions[4] = 8;
                keyActions[5] = 16;
                keyActions[9] = 128;
                keyActions[6] = 64;
                keyActions[7] = 32;
                keyActions[8] = 262144;
                keyActions[9] = 524288;
                // Some digit masks also carry another key's bit. For example, 1028 = 1024 | 4
                // gives digit 2 the bit of index 3, and 384 = 256 | 128 gives digit 0 the bit of
                // index 20.
                keyActions[10] = 384;
                keyActions[11] = 512;
                keyActions[12] = 1028;
                keyActions[13] = 2048;
                keyActions[14] = 4097;
                keyActions[15] = 8208;
                keyActions[16] = 16386;
                keyActions[17] = 32768;
                keyActions[18] = 65544;
                keyActions[19] = 131072;
                keyActions[20] = 128;
                Platform.init();
                new GameLogic();
                Sound.init(soundNames, 8, musicNames);

                MIDlet app = midlet;
                index = 0;
                int offset = 0;

                // Clears only the kind byte of each slot, at offsets 0, 256, 512, 768 and 1024.
                // The string bytes are left as they are.
                while (index < 5) {
                    descriptorSlots[offset] = 0;
                    ++index;
                    offset += 256;
                }

                // Read optional text and link entries from the application descriptor
                try {
                    // If any lookup throws, the remaining lookups are skipped, and slots already
                    // written keep their values.
                    replaceText(textBuffer, "GMG-Text-Display");
                    String value;
                    if ((value = app.getAppProperty(textBuffer.toString())) != null) {
                        index = 0;
                        offset = 0;

                        // The property with no suffix fills all five slots. The writer's 250-byte
                        // limit starting at offset + 1 stays inside the 256-byte slot.
                        while (index < 5) {
                            descriptorSlots[offset] = 1;
                            writeStringBytes(descriptorSlots, offset + 1, 250, value);
                            ++index;
                            offset += 256;
                        }
                    }

                    index = 0;

                    for (offset = 0; index < 5; offset += 256) {
                        // The suffixed property for index i overrides only slot i, so it must be
                        // read after the shared one.
                        appendLanguageSuffix(textBuffer, index);
                        if ((value = app.getAppProperty(textBuffer.toString())) != null) {
                            descriptorSlots[offset] = 1;
                            writeStringBytes(descriptorSlots, offset + 1, 250, value);
                        }

                        ++index;
                    }

                    // Links are read after text, so a link sets kind 2 over a text entry in the
                    // same slot.
                    replaceText(textBuffer, "GMG-Link-Address");
                    if ((value = app.getAppProperty(textBuffer.toString())) != null) {
                        index = 0;

                        for (offset = 0; index < 5; offset += 256) {
                            descriptorSlots[offset] = 2;
                            writeStringBytes(descriptorSlots, offset + 1, 250, value);
                            ++index;
                        }
                    }

                    index = 0;

                    for (offset = 0; index < 5; offset += 256) {
                        appendLanguageSuffix(textBuffer, index);
                        if ((value = app.getAppProperty(textBuffer.toString())) != null) {
                            descriptorSlots[offset] = 2;
                            writeStringBytes(descriptorSlots, offset + 1, 250, value);
                        }

                        ++index;
                    }
                } catch (Exception ex) {
                }

                actionFlags = new int[46];

                for (index = 0; index < 46; ++index) {
                    actionFlags[index] = 0;
                }

                // Flags 128, 1 and 2 are set independently per entry, so one index can carry
                // several of them; index 41 has all three.
                actionFlags[3] = 128;
                actionFlags[4] = 128;
                actionFlags[5] = 128;
                actionFlags[6] = 128;
                actionFlags[12] = 128;
                actionFlags[13] = 128;
                actionFlags[14] = 128;
                actionFlags[15] = 128;
                actionFlags[16] = 128;
                actionFlags[38] = 128;
                actionFlags[39] = 128;
                actionFlags[40] = 128;
                actionFlags[41] = 128;
                actionFlags[42] = 128;
                actionFlags[22] |= 1;
                actionFlags[23] |= 1;
                actionFlags[24] |= 1;
                actionFlags[41] |= 1;
                actionFlags[28] |= 1;
                actionFlags[29] |= 1;
                actionFlags[2] |= 1;
                actionFlags[11] |= 1;
                actionFlags[44] |= 1;
                actionFlags[43] |= 1;
                actionFlags[45] |= 1;
                actionFlags[22] |= 2;
                actionFlags[24] |= 2;
                actionFlags[23] |= 2;
                actionFlags[41] |= 2;
                actionFlags[30] |= 2;
                actionFlags[28] |= 2;
                actionFlags[29] |= 2;
                actionFlags[2] |= 2;
                saveData = new byte[196];
                storySnapshot = new int[125];
                levelStartMode = 0;
                musicEnabled = true;
                // Six bytes per level, indexed by currentLevel * 6. Byte 5 is tested during loading.
                levelInfo = ResourceLoader.loadBytes("/levelinfo.bin");
                puzzleMode = MODE_PIPES;
                System.gc();
                enterPhase(2);
                // This value reaches GameLogic.loadStep as its third argument during the first load. It
                // is set back to -1 when any load finishes.
                if (GameLogic.vars[0] == -1) {
                    firstLoadState = 0;
                } else {
                    firstLoadState = 1;
                }

                setState(2);
            }

            if (gameState == 6) {
                midlet.exit();
                stopThread();
            }

            if (gameState == 3 && shown) {
                shown = false;
                setState(2);
                if (gamePhase == 5) {
                    Sound.stopAll();
                    Sound.playMusic();
                }
            }

            if (gameState == 2) {
                frameStartTime = System.currentTimeMillis();

                // Keep a history of the last six key presses and match it against the key sequences
                int released = -1;
                // While a key is held, the current slot takes the latest nonzero keyState. When
                // keyState drops to 0, the slot is closed and matching runs on it.
                if (keyState != 0 && keyState != keyHistory[keyHistoryIndex]) {
                    keyHistory[keyHistoryIndex] = keyState;
                } else if (keyHistory[keyHistoryIndex] != 0 && keyState == 0) {
                    released = keyHistoryIndex;
                    // The next slot is cleared so that a new press never ORs into or matches an
                    // older entry.
                    keyHistoryIndex = (keyHistoryIndex + 1) % 6;
                    keyHistory[keyHistoryIndex] = 0;
                }

                if (released != -1) {
                    int entry = 0;

                    // Entries are 8 ints: the action index, the mode, then six step masks. Only
                    // entry 0 is tried until sequenceFlags[0] is set, which unlocks entries 1 to 15.
                    for (int sequence = 0; sequence < 16 && (sequence <= 0 || sequenceFlags[0] != 0); entry += 8) {
                        boolean matched = true;
                        int historyPos = released;
                        int number = 0;
                        int digitWeight = 1;

                        // Steps are checked from last to first against history going backwards
                        // from the press just released.
                        for (int step = 5; step >= 0; --step) {
                            // A step of -1 is unused. It does not consume a history slot, so
                            // shorter sequences sit at the high step numbers.
                            if (keySequences[entry + 2 + step] != -1) {
                                if ((keySequences[entry + 2 + step] & keyHistory[historyPos]) == 0) {
                                    matched = false;
                                    break;
                                }

                                // Digit keys add to the number entered with the sequence
                                if ((keySequences[entry + 2 + step] & 261888) == 261888) {
                                    int keys = keyHistory[historyPos];
                                    int digit =
                                            (keys & 512) != 0
                                                    ? 1
                                                    : (keys & 1024) != 0
                                                    ? 2
                                                    : (keys & 2048) != 0
                                                    ? 3
                                                    : (keys & 4096) != 0
                                                    ? 4
                                                    : (keys & 8192) != 0
                                                    ? 5
                                                    : (keys & 16384) != 0
                                                    ? 6
                                                    : (keys & 32768) != 0
                                                    ? 7
                                                    : (keys & 65536) != 0
                                                    ? 8
                                                    : (keys & 131072) != 0
                                                    ? 9
                                                    : 0;
                                    // Digits are read newest first, so the newest digit is the
                                    // units digit. Pressing 4 then 7 gives 7 * 1 + 4 * 10 = 47,
                                    // and a press of 0 (bit 256) adds 0.
                                    number += digit * digitWeight;
                                    digitWeight *= 10;
                                }

                                // This is written as + 6 - 1 so that slot 0 steps back to slot 5
                                // instead of going negative.
                                historyPos = (historyPos + 6 - 1) % 6;
                            }
                        }

                        if (matched) {
                            // Mode 1 toggles the flag on each match. Any other mode sets it and
                            // keeps the entered number in typedNumber.
                            if (keySequences[entry + 1] == 1) {
                                sequenceFlags[keySequences[entry]] ^= 1;
                            } else {
                                sequenceFlags[keySequences[entry]] = 1;
                                typedNumber = number;
                            }
                        }

                        ++sequence;
                    }
                }

                // The flag is cleared before the call, so each match runs the action once.
                if (sequenceFlags[12] != 0) {
                    sequenceFlags[12] = 0;
                    GameLogic.cheatPrimary();
                }

                if (sequenceFlags[13] != 0) {
                    sequenceFlags[13] = 0;
                    GameLogic.cheatSecondary();
                }

                switch (gamePhase) {
                    case 1: {
                        int nextPhase = -1;
                        // Both times are cut to int. The subtraction still gives the right small
                        // difference when the low 32 bits wrap.
                        int elapsed = (int) System.currentTimeMillis() - logoStartTime;
                        // A negative index forces the first image to load at once instead of
                        // waiting 3000 ms.
                        if (logoIndex < 0) {
                            GameLogic.reset();
                        }

                        if (elapsed > 3000 || logoIndex < 0) {
                            ++logoIndex;
                            // The old logo is dropped and collected before the next one loads, so
                            // two logos are never held at once. Images logo0 to logo2 each show
                            // for about 3000 ms, then loading begins.
                            logoImage = null;
                            System.gc();
                            if (logoIndex >= 3) {
                                nextPhase = 4;
                            } else {
                                logoImage = ResourceLoader.loadImage(
                                        new StringBuffer().append("/logo").append(logoIndex).append(".png").toString());
                            }

                            logoStartTime = (int) System.currentTimeMillis();
                        }

                        if (nextPhase >= 0) {
                            enterPhase(4);
                        }
                        break;
                    }
                    case 2:
                    case 4:
                    case 6:
                        // Free the previous level on the first tick, then load the next one piece by piece
                        if (++stateTimer == 0) {
                            // Hub, item and message data are freed only when the mode is 0 or 4.
                            // Everything below is freed in every mode.
                            switch (gameMode) {
                                case 0:
                                case 4:
                                    timerText = null;
                                    timeText = null;
                                    countText = null;
                                    itemIconImage = null;
                                    itemIconFrames = null;
                                    hudFrames = null;
                                    hudImage = null;
                                    break;
                                default:
                                    break;
                            }
                            rideTimeText = null;
                            atvHudImage = null;
                            atvHudFrames = null;
                            releaseAssets();
                            puzzleBackgroundImage = null;
                            infoBoxImages = null;
                            infoBoxImageData = null;
                            borderImages = null;
                            borderImageData = null;
                            pipeImages = null;
                            gemImages = null;
                            gemImageData = null;
                            dialImageData = null;
                            dialImages = null;
                            pickedCursorImages = null;
                            cursorImages = null;
                            cursorImageData = null;
                            shadowImages = null;
                            shadowImageData = null;
                            fixedCogImages = null;
                            cogImages = null;
                            cogImageData = null;
                            drawOrder = null;
                            atvFrames = null;
                            atvImage = null;
                            groundTypes = null;
                            clearLevel();
                            tileClasses = null;
                            itemInfo = null;
                            conversations = null;
                            spriteTemplates = null;
                            ropeAnchor = null;
                            grabPoint = null;
                            boatRun = null;
                            trackSides = null;
                            trackPoints = null;
                            tracks = null;
                            tileRemap = null;
                            hitMarks = null;
                            entityRecords = null;
                            actorRecords = null;
                            doorTargets = null;
                            markerPositions = null;
                            blockRecords = null;
                            blockCount = 0;
                            scriptRegs = null;
                            scriptStack = null;
                            scriptDepth = 0;
                            flagTimers = null;
                            weaponState = null;
                            itemAmounts = null;
                            playerRecord = null;
                            pipeCells = null;
                            wireSnapshots = null;
                            wireSlots = null;
                            wireVisitGrid = null;
                            dialSnapshots = null;
                            dialScratch = null;
                            dialBoard = null;
                            cogScratch = null;
                            cogData = null;
                            riderState = null;
                            // GameLogic.reset and the collection run after every reference above is
                            // dropped, so the next level loads into freed memory.
                            GameLogic.reset();
                            loadError = 0;
                            System.gc();
                        }

                        // A failure sets the counter to -2. The next tick reaches -1 and the one
                        // after reaches 0, which frees everything again and restarts the load from
                        // stage 0.
                        if (loadError != 0) {
                            stateTimer = -2;
                            loadError = 0;
                            break;
                        }

                        // This is checked after the failure test, so a failure in the last step
                        // still restarts. Ticks loadTicks and loadTicks + 1 do no work.
                        if (stateTimer == loadTicks + 2) {
                            firstLoadState = -1;
                            enterPhase(phaseAfterLoad);
                            break;
                        }

                        // Each stage takes four ticks: stateTimer >> 2 is the stage and & 3 is the
                        // part. For example, tick 9 is stage 2, part 1. Ticks from 16 up to
                        // loadTicks do nothing.
                        if (stateTimer >= 0 && stateTimer < loadTicks) {
                            switch (stateTimer >> 2) {
                                case 0:
                                    GameLogic.loadStep(pendingGameType, stateTimer & 3, firstLoadState);
                                    break;
                                case 1: {
                                    int part = stateTimer & 3;
                                    // Byte 5 of the level's entry switches modes 0 and 4 to 2 and
                                    // 5. This happens in part 0, before the switch below, so every
                                    // later part and stage loads for the new mode. Mode 1 is never
                                    // switched.
                                    if (part == 0
                                            && gameMode != 1
                                            && levelInfo[currentLevel * 6 + 5] == 1) {
                                        if (gameMode == 4) {
                                            gameMode = 5;
                                        } else if (gameMode == 0) {
                                            gameMode = 2;
                                        }
                                    }

                                    switch (gameMode) {
                                        case 0:
                                        case 4:
                                            loadStage(part);
                                            break;
                                        case 1:
                                            try {
                                                switch (part) {
                                                    case 0:
                                                        generate();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } catch (Exception ex) {
                                                loadError = 1;
                                            } catch (OutOfMemoryError ex) {
                                                loadError = 1;
                                            } catch (Error ex) {
                                                loadError = 1;
                                            }
                                            break;
                                        case 2:
                                        case 5:
                                            try {
                                                switch (part) {
                                                    case 0:
                                                        riderState = new int[17];
                                                        trailPoints = new int[96];
                                                        break;
                                                    case 1:
                                                        farSceneryX = new int[16];
                                                        midSceneryX = new int[16];
                                                        nearSceneryX = new int[16];
                                                        break;
                                                    case 2:
                                                        courseEntities = new int[320];
                                                        break;
                                                    case 3:
                                                        GameLogic.vars[10] = 44;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } catch (Exception ex) {
                                                loadError = 1;
                                            } catch (OutOfMemoryError ex) {
                                                loadError = 1;
                                            } catch (Error ex) {
                                                loadError = 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 2: {
                                    int part = stateTimer & 3;
                                    switch (gameMode) {
                                        case 0:
                                        case 4:
                                            loadLevelAssets(part);
                                            break;
                                        case 1:
                                            loadPuzzleImages(part);
                                            break;
                                        case 2:
                                        case 5:
                                            try {
                                                switch (part) {
                                                    case 0:
                                                        atvImage = ResourceLoader.loadImage("/atv.png");
                                                        atvFrames = ResourceLoader.loadShorts("/atv.bin");
                                                        break;
                                                    case 1:
                                                        drawOrder = new int[48];
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } catch (Exception ex) {
                                                loadError = 1;
                                            } catch (OutOfMemoryError ex) {
                                                loadError = 1;
                                            } catch (Error ex) {
                                                loadError = 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 3: {
                                    int part = stateTimer & 3;
                                    switch (gameMode) {
                                        case 0:
                                        case 4:
                                            try {
                                                switch (part) {
                                                    case 0:
                                                        hudImage = ResourceLoader.loadImage("/fchud.png");
                                                        hudFrames = ResourceLoader.loadBytes("/fchud.bin");
                                                        break;
                                                    case 1:
                                                        itemIconImage = ResourceLoader.loadImage("/items.png");
                                                        itemIconFrames = ResourceLoader.loadBytes("/items.bin");
                                                        break;
                                                    case 2:
                                                        timeText = new StringBuffer();
                                                        shownPlaySeconds = -1;
                                                        countText = new StringBuffer();
                                                        shownCount = -1;
                                                        break;
                                                    case 3:
                                                        highlightTimer = 0;
                                                        checkpointNoticeTimer = 0;
                                                        healthBarActor = -1;
                                                        shownTimerIndex = -1;
                                                        timerText = new StringBuffer();
                                                        shownTimerSeconds = -1;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } catch (Exception ex) {
                                                loadError = 1;
                                            } catch (OutOfMemoryError ex) {
                                                loadError = 1;
                                            } catch (Error ex) {
                                                loadError = 1;
                                            }
                                            break;
                                        case 2:
                                        case 5:
                                            try {
                                                switch (part) {
                                                    case 0:
                                                        rideTimeText = new StringBuffer();
                                                        shownRideSeconds = -1;
                                                        break;
                                                    case 1:
                                                        atvHudImage = ResourceLoader.loadImage("/atvhud.png");
                                                        atvHudFrames = ResourceLoader.loadBytes("/atvhud.bin");
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } catch (Exception ex) {
                                                loadError = 1;
                                            } catch (OutOfMemoryError ex) {
                                                loadError = 1;
                                            } catch (Error ex) {
                                                loadError = 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    case 9:
                    case 10:
                        // There is no break on purpose: phases 9 and 10 also run the play update
                        // below.
                        GameLogic.endState = 1;
                    case 3:
                    case 5:
                        // Music is restarted only in phase 5, and only when nothing is playing.
                        if (musicCheckTimer > 1500L) {
                            if (!Sound.isPlaying() && gamePhase == 5) {
                                Sound.playMusic();
                            }

                            musicCheckTimer = 0L;
                        }

                        GameLogic.update(keyState);
                        // Cleared after each update, so a key press is handed to GameLogic.update once.
                        keyState = 0;
                        break;
                    case 7:
                        // This phase lasts one tick because it always sets a new phase. An
                        // exception from the event is ignored and phase 10 is still entered.
                        if (gameMode == 1 && scriptedPuzzle) {
                            try {
                                GameLogic.showMessage(6);
                            } catch (Exception ex) {
                            }

                            enterPhase(10);
                        } else {
                            enterPhase(8);
                        }
                        break;
                    case 8:
                        update();
                        // The end screen stays until pausedByHide is set, or until bit 32 is pressed in
                        // mode 1, 2 or 5. In modes 0 and 4, bit 32 does not leave.
                        if (!pausedByHide
                                && ((keyState & 32) == 0
                                || gameMode != 1 && gameMode != 2 && gameMode != 5)) {
                            break;
                        }

                        keyState = 0;
                        enterPhase(9);
                        break;
                    default:
                        break;
                }

                this.repaint();
                // serviceRepaints returns only after paint has run, so each frame is drawn from
                // the state this pass just updated.
                this.serviceRepaints();
                // Aim for a 50 ms frame
                long remaining;
                // The time left is measured from frameStartTime, set at the start of the pass. A pass
                // over 50 ms does not sleep, and there is no catch-up.
                if ((remaining = 50L - (System.currentTimeMillis() - frameStartTime)) < 0L) {
                    remaining = 0L;
                }

                if (remaining > 0L) {
                    try {
                        Thread.sleep(remaining);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    public final void paint(Graphics g) {
        // This is set before any drawing so that Game's drawing routines use this frame's
        // Graphics.
        GameLogic.graphics = g;
        if (initialized) {
            switch (gameState) {
                case 2:
                    switch (gamePhase) {
                        case 1:
                            g.setGrayScale(255);
                            g.fillRect(0, 0, 176, 220);
                            if (logoImage != null) {
                                // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the logo is
                                // centred on the 176 by 220 screen.
                                g.drawImage(logoImage, 88, 110, 3);
                            }
                            break;
                        case 2:
                        case 4:
                        case 6:
                            GameLogic.drawBackground(g);
                            GameLogic.drawLoading(g, stateTimer, loadTicks);
                            break;
                        case 3:
                        case 5:
                            GameLogic.draw(g);
                            break;
                        case 8:
                            drawScreen(g);
                            if (playMode != 5) {
                                drawHud(g);
                            }

                            // States 1, 2 and 4 draw Game's layer over the scene. Every other
                            // state draws the soft-key labels instead.
                            if (playMode != 1
                                    && playMode != 2
                                    && playMode != 4) {
                                GameLogic.drawPlaySoftKeys(0, 0, 255, 1);
                                break;
                            }

                            GameLogic.draw(g);
                            break;
                        case 9:
                        case 10:
                            drawScreen(g);
                            drawHud(g);
                            GameLogic.draw(g);
                            break;
                        default:
                            break;
                    }
                    break;
                // Nothing is drawn in state 3.
                case 3:
                    break;
                default:
                    g.setColor(0);
                    g.setClip(0, 0, 176, 220);
                    g.fillRect(0, 0, 176, 220);
                    break;
            }
        }

        // This is drawn whether or not the canvas is initialized: a 2 by 2 block of 0xFF00FF in
        // setColor's 0xRRGGBB form at the top-left corner.
        if (sequenceFlags[0] != 0) {
            g.setClip(0, 0, 176, 220);
            g.setColor(16711935);
            g.fillRect(0, 0, 2, 2);
        }
    }
    public static void setState(int state) {
        // Every state change clears keyState first.
        keyState = 0;
        gameState = state;

        switch (gameState) {
        case 0:
            return;

        case 1:
            initialized = true;
            return;

        case 2:
            return;

        case 3:
            // Screens 0 (and also 1 when gameType is 4) are never kept for resume; any other
            // open screen is remembered so enterPhase(8) can reopen it.
            if (GameLogic.gameType == 3) {
                if (GameLogic.openScreen != -1) {
                    if (GameLogic.openScreen != 0) {
                        resumeMessage = GameLogic.openScreen;
                        return;
                    }
                    return;
                }
            } else if (GameLogic.gameType == 4 && GameLogic.openScreen != -1) {
                if (GameLogic.openScreen != 1 && GameLogic.openScreen != 0) {
                    resumeMessage = GameLogic.openScreen;
                    return;
                }
                return;
            }
            // Reached when gameType is neither 3 nor 4, or when no track is playing; nothing will
            // be resumed.
            resumeMessage = -1;
            return;
        default:
            break;
        }
    }
	public static void enterPhase(int state) {
        keyState = 0;
        gamePhase = state;
        switch (gamePhase) {

        case 1:
            logoIndex = -1;
            logoImage = null;
            return;

        case 2:
            stateTimer = -2;
            pendingGameType = 2;
            loadTicks = 4;
            phaseAfterLoad = 3;
            return;

        case 4:
            stateTimer = -2;
            pendingGameType = 1;
            loadTicks = 4;
            phaseAfterLoad = 5;
            return;

        case 5:
            // Stops the player, waits briefly, then starts it again.
            Sound.stopAll();
            try {
                Thread.sleep(5L);
            } catch (Exception ignored) {
            }
            Sound.playMusic();
            return;

        // Same transition setup as cases 2 and 4, but longer (delay 16) and leading to phase 7;
        // pendingGameType is 4 only in gameMode 1.
        case 6:
            Sound.stopAll();
            stateTimer = -2;
            if (gameMode != 1) {
                pendingGameType = 3;
            } else {
                pendingGameType = 4;
            }
            loadTicks = 16;
            phaseAfterLoad = 7;

            return;

        // Phase 7 builds the game for gameMode: 1 only marks finished, 2 and 5 reset, 0 and 4 load
        // by levelStartMode, and other modes do nothing.
        case 7:
            playMode = 0;

            switch (gameMode) {
            case 1:
                puzzlePhase = 1;
                break;

            case 2:
            case 5:
                resetRide();
                return;

            default:
                break;

            case 0:
            case 4:
                mapIndex = -1;
                inputLocked = false;
                GameLogic.vars[10] = 25;
                GameLogic.vars[103] = 0;
                switch (levelStartMode) {
                case 1:
                case 2:
                    if (levelStartMode == 1) {
                        loadState();
                        loadMap(mapIndex);
                        enterZone(currentZone);
                        scriptRegs[0] = 0;
                        conversationId = -1;
                        if (GameLogic.progress == 0
                                && currentZone == 0
                                && mapIndex == 0) {
                            // A fresh start (no progress, level 0, area 0) runs an opening script,
                            // except for currentLevel 4 and 6, which only get scriptRegs[0] and scriptRegs[2].
                            scriptRegs[0] = 0x62;
                            scriptRegs[2] = 0x61;
                            if (currentLevel != 4
                                    && currentLevel != 6) {
                                GameLogic.resetStats();
                                switch (currentLevel) {
                                case 0:
                                    scriptRegs[1] = 0x60;
                                    break;

                                case 1:
                                    scriptRegs[1] = 196;
                                    break;

                                case 2:
                                    scriptRegs[1] = 0xf0;
                                    break;

                                case 3:
                                    scriptRegs[1] = 316;
                                    break;

                                case 5:
                                    scriptRegs[1] = 0x120;
                                    break;

                                case 7:
                                    scriptRegs[1] = 0x12e;
                                    break;
                                }
                                runScript();
                            }
                        }
                    } else {
                        // restore the saved game from storySnapshot
                        int pos = 0;
                        currentLevel = storySnapshot[pos++];
                        mapIndex = storySnapshot[pos++];
                        currentZone = storySnapshot[pos++];
                        playMode = storySnapshot[pos++];
                        for (int j = 0; j < 32; j += 4) {
                            // Each int holds four bytes, high byte first: 0x11223344 gives 0x11,
                            // 0x22, 0x33, 0x44.
                            globalFlagBits[j] = (byte) (storySnapshot[pos] >> 24);
                            globalFlagBits[j + 1] =
                                    (byte) (storySnapshot[pos] >> 16);
                            globalFlagBits[j + 2] =
                                    (byte) (storySnapshot[pos] >> 8);
                            globalFlagBits[j + 3] = (byte) storySnapshot[pos];
                            pos++;
                        }

                        for (int j = 0; j < 64; j += 4) {
                            mapFlagBits[j] = (byte) (storySnapshot[pos] >> 24);
                            mapFlagBits[j + 1] =
                                    (byte) (storySnapshot[pos] >> 16);
                            mapFlagBits[j + 2] = (byte) (storySnapshot[pos] >> 8);
                            mapFlagBits[j + 3] = (byte) storySnapshot[pos];
                            pos++;
                        }

                        for (int j = 0; j < 20; j++) {
                            playerRecord[j] = storySnapshot[pos++];
                        }

                        for (int j = 0; j < 32; j++) {
                            itemAmounts[j] = storySnapshot[pos++];
                        }

                        for (int j = 0; j < 6; j++) {
                            scriptRegs[j] = storySnapshot[pos++];
                        }

                        GameLogic.progress = storySnapshot[pos++];
                        for (int j = 0; j < 8; j++) {
                            GameLogic.itemCounts[j] = storySnapshot[pos++];
                        }

                        GameLogic.bonusCount = storySnapshot[pos++];
                        for (int j = 0; j < 20; j++) {
                            GameLogic.statValues[j] = storySnapshot[pos++];
                        }

                        for (int j = 0; j < 8; j++) {
                            flagTimers[j] = storySnapshot[pos++];
                        }

                        shownTimerIndex = storySnapshot[pos++];
                        loadMap(mapIndex);
                        enterZone(-1);
                        // A restored save that is already finished and unlocked goes straight to
                        // playMode 1 with music 6.
                        if (gameMode == 0
                                && isPuzzleWon()
                                && GameLogic.markSolved(puzzleMode)) {
                            keyState = 0;
                            GameLogic.showMessage(6);
                            playMode = 1;
                        }
                    }
                    break;

                case 3:
                    // Keeps globalFlagBits 16 to 23 and clears the rest, then resets cooldowns and
                    // flags (128 + index) for the 27 entries whose itemInfo record, 6 bytes each,
                    // has bit 2 set in its first byte. It then continues into the new-game setup
                    // below.
                    loadState();
                    for (int pos = 0; pos < 32; pos++) {
                        if (pos >= 16 && pos <= 23) {
                            continue;
                        }
                        globalFlagBits[pos] = 0;
                    }

                    for (int pos = 0; pos < 64; pos++) {
                        mapFlagBits[pos] = 0;
                    }

                    for (int pos = 0; pos < 27; pos++) {
                        if ((itemInfo[pos * 6] & 2) == 0) {
                            continue;
                        }
                        itemAmounts[pos] = 0;
                        setFlag(pos + 128, false);
                    }

                    GameLogic.resetStats();
                    // fall through

                case 0:
                default:
                    loadMap(0);
                    enterZone(0);
                    playerRecord[19] = 0;
                    for (int pos = 0; pos < 8; pos++) {
                        flagTimers[pos] = 0;
                    }

                    shownTimerIndex = -1;
                    scriptRegs[0] = 0;
                    conversationId = -1;
                    if (gameMode == 4) {
                        // gameMode 4 starts with flag 160 set and item 10 added.
                        setFlag(160, true);
                        GameLogic.addItem(10);
                    }
                    setFlag(97, true);
                    runScript();
                    // The new game is saved straight after its start script has run.
                    saveState(0);
                    break;
                }
                snapCamera = true;
                shakeAmount = 0;
                setCameraTarget(playerRecord, 0, 0);
                return;
            }

            return;

        case 8:
            if (gameMode == 1) {
                GameLogic.setSoftKeys(16, 1);
            } else if (playMode != 1 && playMode != 4) {
                GameLogic.setSoftKeys(4, 1);
            }

            // Resumes the track kept by setState(3) only after a pause. Playback errors are
            // ignored so pausedByHide is still cleared.
            if (pausedByHide && resumeMessage != -1) {
                try {
                    GameLogic.showMessage(resumeMessage);
                } catch (Exception ignored) {

                }
            }
            pausedByHide = false;
            break;

        case 9:
            resumeMessage = -1;
            // In gameType 4 the dialog uses music 0 and play otherwise uses 1. All other types use
            // 0.
            if (GameLogic.gameType == 4) {
                if (scriptedPuzzle) {
                    GameLogic.showMessage(0);
                    return;
                }
                GameLogic.showMessage(1);
                return;
            }

            GameLogic.showMessage(0);
            return;

        default:
            return;
        }

    }
	private static void replaceText(StringBuffer buffer, String s){
	        buffer.setLength(0);
	        buffer.append(s);
	}
	
	// Writes s as a zero-terminated byte string; 'XX' stands for the hex byte XX.
	private static int writeStringBytes(byte[] buffer,int dstOffset,int maxLen,String s){
	        if(s==null)
	            return -1;
	        int len=s.length();
	        if(len>250){
	            return -1;
	        } else{
	            for(int i=0;i<len;){
	                if(s.charAt(i)=='\'')
	                {
	                    buffer[dstOffset]=(byte)Integer.parseInt(s.substring(i+1,i+3),16);
	                    i+=4;
	                }
	                else
	                {
	                    buffer[dstOffset]=(byte)s.charAt(i);
	                    i++;
	                }
	                dstOffset++;
	            }
	
	        }
	        buffer[dstOffset]=0;
	        return 0;
	}
	private static void appendLanguageSuffix(StringBuffer buffer,int index){
	      buffer.setLength(16);
	      switch(index){
	          case -1:
	          case 0:
	              buffer.append("-EN");
	             break;

	          case 1:
	              buffer.append("-FR");
	             break;

	          case 2:
	             buffer.append("-IT");
	              break;

	          case 3:
	              buffer.append("-DE");
	              break;

	          case 4:
	              buffer.append("-ES");
	             break;

	          default:
	             break;
	      }
	}
	/**
	 * Counts bytes up to the first zero. With no zero after offset the loop runs past the end of
	 * the array and throws.
	 */
	private static int nullTerminatedLength(byte[] buffer,int offset){
	        int length=0;
	        while(buffer[offset]!=0){
	            offset++;
	            length++;
	        }
	        return length;
	 }
	 public static void packLengthPrefixed(byte[] buffer,int offset){
	        // The byte at offset is skipped and the text begins at offset + 1.
	        int length=nullTerminatedLength(descriptorSlots,offset+1);
	        System.arraycopy(descriptorSlots,offset+1,buffer,3,length);
	        // Output is a tag byte 1, a 16-bit length low byte first, then the text from index 3:
	        // 300 bytes gives 0x2C, 0x01.
	        buffer[0]=1;
	        buffer[1]=(byte)length;
	        buffer[2]=(byte)(length>>8);
	}
	 public static void openPlatformLink(int offset){
	     try {
	        // The byte at offset is skipped; the zero-terminated text after it is decoded with the
	        // platform default encoding. Failures are ignored and setState(6) runs either way.
	        offset++;
	        midlet.platformRequest(new String(
	                descriptorSlots, offset, nullTerminatedLength(descriptorSlots, offset)));
	    } catch (Exception ignored) {
	    }
	     setState(6);
	 }

    /**
     * Advances the game by one frame. The one-shot requests in flags are served first, and
     * most of them return at once, skipping the rest of the frame. Modes 0 and 4 are play, 1 the
     * puzzles, and 2 and 5 the ending; any other mode does nothing.
     */
    private static void update() {
        if (sequenceFlags[10] != 0 && (gameMode == 0 || gameMode == 2)) {
            if (++currentLevel >= 8) {
                currentLevel = 0;
            }
            levelStartMode = 3;
            enterPhase(6);
            sequenceFlags[10] = 0;
            return;
        }
        // Jump to the level, map and zone encoded in typedNumber
        if (sequenceFlags[14] != 0) {
            // typedNumber is read as decimal digits: the units are the zone, the tens the map and the
            // next two digits the level. 312 gives level 3, map 1, zone 2. The divisions write
            // back into typedNumber and it is not restored, so any later read in the same frame sees
            // it divided by 100.
            int zone = typedNumber % 10;
            int map = (typedNumber /= 10) % 10;
            int level = (typedNumber /= 10) % 100;
            // Only modes 0 and 2 may change level. Elsewhere the level digits are ignored and the
            // current level is kept.
            if (gameMode != 0 && gameMode != 2) {
                level = currentLevel;
            }
            // levelInfo has six bytes per level, and byte 0 is the map count (the next-map request
            // wraps there). A level whose byte 5 is 1 accepts any map digit; otherwise the map
            // must lie from 0 to below byte 0. A rejected code only clears the request,
            // and the frame then goes on normally.
            if (level >= 0 && level < 8 && (levelInfo[level * 6 + 5] == 1 || map >= 0 && map < levelInfo[level * 6])) {
                // Zone digit 0 stays 0. Digits 1–4 become zones 23–26, and 5–9 land on 27 or more,
                // which falls back to 0.
                if (zone > 0) {
                    zone += 22;
                }
                if (zone >= 27) {
                    zone = 0;
                }
                // A level change wipes progress. Flag bytes 0–15 and 24–31 are cleared, and so are
                // all 64 mapFlagBits bytes. Bytes 16–23 hold flags 128–191, where each item's flag
                // (item + 128) lives, so those bytes are kept and the item loop rebuilds them.
                if (level != currentLevel) {
                    for (int n = 0; n < 32; n++) {
                        if (n < 16 || n > 23) {
                            globalFlagBits[n] = 0;
                        }
                    }
                    for (int n = 0; n < 64; n++) {
                        mapFlagBits[n] = 0;
                    }
                    for (int item = 0; item < 27; item++) {
                        // itemInfo has six bytes per item. Bit value 2 of byte 0 marks an item
                        // that is taken away on every level change.
                        if ((itemInfo[item * 6] & 2) != 0) {
                            itemAmounts[item] = 0;
                            setFlag(item + 128, false);
                        }
                        // An item is given when byte 1 ≤ level < byte 2. An item with byte 1 = 32
                        // and byte 2 above the level keeps its current count. Any other item
                        // outside its range is removed. The given item's flag bit is written
                        // straight into globalFlagBits instead of going through setFlag.
                        if (itemInfo[item * 6 + 1] <= level && itemInfo[item * 6 + 2] > level) {
                            itemAmounts[item] = 1;
                            int flag = item + 128;
                            globalFlagBits[flag >> 3] |= 1 << (flag & 7);
                        } else if (itemInfo[item * 6 + 1] != 32 || itemInfo[item * 6 + 2] <= level) {
                            itemAmounts[item] = 0;
                            setFlag(item + 128, false);
                        }
                    }
                    GameLogic.resetStats();
                }
                currentZone = zone;
                mapIndex = map;
                currentLevel = level;
                saveState(currentZone);
                levelStartMode = 1;
                enterPhase(6);
                sequenceFlags[14] = 0;
                return;
            }
            sequenceFlags[14] = 0;
        }
        switch (gameMode) {
            case 0:
            case 4:
                if (sequenceFlags[8] != 0) {
                    // Zone cycling runs 0, 23, 24, 25, 26, then back to 0; any value from 1 to 22
                    // after the increment moves up to 23.
                    if (++currentZone < 23 && currentZone != 0) {
                        currentZone = 23;
                    }
                    if (currentZone >= 27) {
                        currentZone = 0;
                    }
                    saveState(currentZone);
                    restartFromCheckpoint();
                    sequenceFlags[8] = 0;
                    return;
                }
                if (sequenceFlags[9] != 0) {
                    int nextMap;
                    // Maps wrap to 0 at the count in byte 0 of the level's levelInfo entry, and
                    // the player is placed at entry 0 of the new map.
                    if ((nextMap = mapIndex + 1) >= levelInfo[currentLevel * 6]) {
                        nextMap = 0;
                    }
                    loadMap(nextMap);
                    enterZone(0);
                    saveState(0);
                    checkpointNoticeTimer = 40;
                    applyAction(0);
                    sequenceFlags[9] = 0;
                    return;
                }
                if (sequenceFlags[15] != 0) {
                    // In this request typedNumber holds an item number; only 0–26, the 27 inventory
                    // entries, are honoured.
                    if (typedNumber >= 0 && typedNumber < 27) {
                        addCounter(typedNumber);
                    }
                    sequenceFlags[15] = 0;
                }
                switch (playMode) {
                    case 0:
                        {
                            // Both timers count frames; checkpointNoticeTimer is set to 40 on every zone
                            // change.
                            if (highlightTimer > 0) {
                                highlightTimer--;
                            }
                            if (checkpointNoticeTimer > 0) {
                                checkpointNoticeTimer--;
                            }
                            // The actions below treat a result of 1 as the end of the current
                            // animation.
                            int animDone = advanceAnimation(playerRecord, 0);
                            int px = playerRecord[0];
                            int py = playerRecord[1];
                            // weaponState[0] is the weaponStats row, [1] holds bits and [2] is a
                            // countdown in frames. Bit 8 is set while the weapon comes out and
                            // turns into bit 1 when the countdown ends. Bit 16 is the putting-away
                            // step, and it clears every bit when it ends.
                            if (weaponState[2] > 0) {
                                weaponState[2]--;
                            }
                            if ((weaponState[1] & 8) != 0) {
                                if (weaponState[2] == 0) {
                                    weaponState[1] &= ~8;
                                    weaponState[1] |= 1;
                                }
                            } else if ((weaponState[1] & 0x10) != 0 && weaponState[2] == 0) {
                                weaponState[1] = 0;
                            }
                            // This is the tile at the player's feet point. mapCells skips its
                            // first two bytes and then holds one byte per cell, row by row.
                            // Off-map positions and actions 2 and 24 read tile 0, so tileClasses[0]
                            // decides what those frames trigger.
                            int tile;
                            if (playerRecord[13] != 2 && playerRecord[13] != 24) {
                                if (px >> 8 < mapWidth && px >> 8 >= 0 && py >> 8 < mapHeight && py >> 8 >= 0) {
                                    tile = mapCells[(py >> 8) * mapWidth + (px >> 8) + 2] & 0xff;
                                } else {
                                    tile = 0;
                                }
                            } else {
                                tile = 0;
                            }
                            // Tiles the player stands on may trigger switches, flags or zone changes
                            if (tileClasses[tile] != 3 && tileClasses[tile] != 4 && tile != 184 && tileClasses[tile] != 10) {
                                // Type 9 tiles are pressure switches. Tile 209 onward maps to flag
                                // 50 onward and to switchOwners index 0 onward. The flag is raised
                                // once on stepping on. Stepping onto any other tile clears it
                                // unless switchOwners holds it. Standing on a type 3, 4 or 10 tile
                                // or on tile 184 skips this branch, so a held switch stays down
                                // while the player is on one of those.
                                if (tileClasses[tile] == 9) {
                                    if (heldSwitchTile != tile) {
                                        heldSwitchTile = tile;
                                        setFlag(tile - 209 + 50, true);
                                    }
                                } else if (heldSwitchTile > 0) {
                                    int switchIndex = heldSwitchTile - 209;
                                    heldSwitchTile = 0;
                                    if (switchOwners[switchIndex] == 0) {
                                        setFlag(switchIndex + 50, false);
                                    }
                                }
                            } else {
                                int trigger = tile;
                                // Tile 184 passes the trigger downward. The rows below the player
                                // in the same column are read until a type 10 or type 3 tile or
                                // the last map row is reached, and that tile's rule applies. A
                                // type 4 tile found on the way does not stop the scan.
                                if (tile == 184) {
                                    int column = px >> 8;
                                    for (int row = py >> 8; tileClasses[trigger] != 10 && tileClasses[trigger] != 3 && row < mapHeight - 1; row++, trigger = mapCells[row
                                            * mapWidth + column + 2] & 0xff) {}
                                }
                                // Type 4 tiles map tile 165 onward to flags 0 onward, and type 3
                                // tiles map tile 125 onward to flags 0 onward. These flags are
                                // only set here.
                                if (tileClasses[trigger] == 4) {
                                    setFlag(trigger - 165, true);
                                } else if (tileClasses[trigger] == 3) {
                                    setFlag(trigger - 125, true);
                                } else {
                                    int zone;
                                    // Type 10 tiles change zone: tile 38 is zone 23, so zone =
                                    // tile − 15. The zone is set only when it differs, so standing
                                    // still does not restart checkpointNoticeTimer every frame.
                                    if (tileClasses[trigger] == 10 && (zone = trigger - 38 + 23) != currentZone) {
                                        saveState(zone);
                                        checkpointNoticeTimer = 40;
                                    }
                                }
                            }
                            // Input is dropped only after the tile rules above, so switches and
                            // triggers still react to where the player stands while keys are
                            // ignored.
                            if (inputLocked) {
                                keyState = 0;
                            }
                            // Any exception in the player step is swallowed and skips the rest of
                            // the player's movement for this frame. Enemies, objects, flag timers
                            // and scripts below still run.
                            try {
                                stateDone: {
                                    // playerRecord holds [0] centre x, [1] feet y, [2] width, [3]
                                    // height, [6] animation id, [8]/[9] velocity, [10]/[11]
                                    // previous position, [12] facing (−1 or 1), [13] action, [14]
                                    // frames before a ledge can be grabbed again, [15] action to
                                    // resume after landing, [16] a saved x speed, [17] health up
                                    // to 1000, [18] push target x and [19] play time. keyState
                                    // bits: 1 left, 2 right, 4 up, 8 down, 0x10 and 0x40 action,
                                    // 0x20 HUD, 0x80 weapon.
                                    switch (playerRecord[13]) {
                                        case 0:
                                            // Idle: after 60 frames there is a 1 in 4 chance of
                                            // idle animation 6, and the counter restarts either
                                            // way. It does not run while the weapon is out.
                                            if ((weaponState[1] & 1) == 0 && ++idleTimer > 60) {
                                                if ((RandomSource.next() & 3) == 0) {
                                                    startAnimation(playerRecord, 0, 6);
                                                }
                                                idleTimer = 0;
                                            }
                                            // Starting to walk sets a speed of 20 in the pressed
                                            // direction, and action 1 accelerates from there.
                                            if ((keyState & 1) != 0) {
                                                sprinting = false;
                                                playerRecord[8] = -20;
                                                playerRecord[12] = -1;
                                                applyAction(1);
                                            } else if ((keyState & 2) != 0) {
                                                sprinting = false;
                                                playerRecord[8] = 20;
                                                playerRecord[12] = 1;
                                                applyAction(1);
                                            }
                                            // With the weapon away, action first tries the tile
                                            // underfoot (lever, socket, push block, wall switch)
                                            // and jumps only if none applies. With the weapon out
                                            // it fires instead, limited by the weapon's cooldown.
                                            if ((keyState & 0x50) != 0) {
                                                if ((weaponState[1] & 1) == 0) {
                                                    // Type 2 tiles are levers: tile 45 maps to flag 0
                                                    // onward, and action 11 toggles that flag when its
                                                    // animation ends.
                                                    if (tileClasses[tile] == 2) {
                                                        actionTarget = tile - 45;
                                                        applyAction(11);
                                                        keyState &= ~0x50;
                                                        break stateDone;
                                                    }
                                                    // Type 6 tiles from 115 are sockets paired with flag
                                                    // 60 + (tile − 115). Until an item has been placed
                                                    // there (that flag is set), pressing action only
                                                    // raises flag 59.
                                                    if (tileClasses[tile] == 6 && testFlag(tile - 115 + 60) == 0) {
                                                        setFlag(59, true);
                                                        keyState &= ~0x50;
                                                        break stateDone;
                                                    }
                                                    // Push blocks are grabbed from the side the player
                                                    // faces: facing right needs a type 11 or 13 tile and
                                                    // facing left a type 12 or 14 tile. The four tile
                                                    // ranges map onto blockRecords slots 0 onward: tile −
                                                    // 217 or − 233 on the right, tile − 225 or − 237 on
                                                    // the left.
                                                    if (playerRecord[12] == 1 && (tileClasses[tile] == 11 || tileClasses[tile] == 13)
                                                            || playerRecord[12] == -1 && (tileClasses[tile] == 12 || tileClasses[tile] == 14)) {
                                                        applyAction(32);
                                                        if (playerRecord[12] == 1) {
                                                            if (tileClasses[tile] == 13) {
                                                                actionTarget = tile - 233;
                                                            } else {
                                                                actionTarget = tile - 217;
                                                            }
                                                        } else if (tileClasses[tile] == 14) {
                                                            actionTarget = tile - 237;
                                                        } else {
                                                            actionTarget = tile - 225;
                                                        }
                                                        keyState &= ~0x50;
                                                        break stateDone;
                                                    }
                                                    // Type 8 tiles from 241 map to slot 0 onward. When
                                                    // standing, the tile one column ahead in the facing
                                                    // direction must be the same tile, or slot −1 is
                                                    // used, and action 44 then sets no flag. Action 1
                                                    // does not make this neighbour test.
                                                    if (tileClasses[tile] == 8) {
                                                        actionTarget = tile - 241;
                                                        if (playerRecord[12] == 1) {
                                                            if ((mapCells[(py >> 8) * mapWidth + ((px >> 8) + 1) + 2] & 0xff) != tile) {
                                                                actionTarget = -1;
                                                            }
                                                        } else if ((mapCells[(py >> 8) * mapWidth + ((px >> 8) - 1) + 2] & 0xff)
                                                                != tile) {
                                                            actionTarget = -1;
                                                        }
                                                        applyAction(44);
                                                        keyState &= ~0x50;
                                                        break stateDone;
                                                    }
                                                    // A standing jump moves at facing × 64 sideways and
                                                    // −128 up. Gravity adds 14 per frame, so vy turns
                                                    // positive on the 10th frame.
                                                    applyAction(3);
                                                    playerRecord[8] = playerRecord[12] << 6;
                                                    playerRecord[9] = -128;
                                                    keyState &= ~0x50;
                                                    break stateDone;
                                                }
                                                // weaponStats[row × 5 + 1] is the number of frames
                                                // between shots; bit 2 marks a shot this frame.
                                                if (weaponState[2] == 0) {
                                                    weaponState[1] |= 2;
                                                    weaponState[2] = weaponStats[weaponState[0] * 5 + 1];
                                                    fireWeapon();
                                                }
                                            }
                                            // The weapon key toggles. From rest it starts drawing
                                            // (8); otherwise it starts putting away (16). The
                                            // countdown of 2 is the length of that step.
                                            if ((keyState & 0x80) != 0) {
                                                if ((weaponState[1] & 9) == 0) {
                                                    weaponState[1] = 8;
                                                } else {
                                                    weaponState[1] = 16;
                                                }
                                                weaponState[2] = 2;
                                                keyState &= ~0x80;
                                                break stateDone;
                                            }
                                            // Up with the weapon out only sets bit 4, and down
                                            // clears it again.
                                            if ((keyState & 4) != 0) {
                                                playerRecord[8] = 0;
                                                if ((weaponState[1] & 1) != 0) {
                                                    weaponState[1] |= 4;
                                                    keyState &= ~4;
                                                    break stateDone;
                                                }
                                                // Type 1 tiles are doors: tile 22 maps to doorTargets
                                                // pair 0, and each pair holds the target map and the
                                                // entry zone.
                                                if (tileClasses[tile] == 1) {
                                                    actionTarget = tile - 22;
                                                    applyAction(36);
                                                    keyState = 0;
                                                    break stateDone;
                                                }
                                                // Type 5 tiles toggle flags from 40 onward (tile 85
                                                // is flag 40) through action 45, like levers but
                                                // without the click sound.
                                                if (tileClasses[tile] == 5) {
                                                    actionTarget = tile - 85 + 40;
                                                    applyAction(45);
                                                    keyState = 0;
                                                    break stateDone;
                                                }
                                                // Tile 42 is the exit, handled by actions 28 and 29.
                                                if (tile == 42) {
                                                    applyAction(28);
                                                    keyState = 0;
                                                    break stateDone;
                                                }
                                                // Tile 200 starts the boat run. The boat is chosen
                                                // from markers 27–34 (x, y pairs in
                                                // markerPositions): the first one on the player's
                                                // tile row within 768 (three tiles) horizontally. If
                                                // none is in reach, currentTrack stays 0.
                                                if (tile == 200) {
                                                    currentTrack = 0;
                                                    for (int marker = 27; marker < 35; marker++) {
                                                        if (markerPositions[(marker << 1) + 1] >> 8 == playerRecord[1] >> 8) {
                                                            int dist;
                                                            if ((dist = markerPositions[marker << 1] - playerRecord[0]) < 0) {
                                                                dist = -dist;
                                                            }
                                                            if (dist < 768) {
                                                                currentTrack = marker - 27;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    applyAction(37);
                                                    keyState = 0;
                                                    break stateDone;
                                                }
                                                // Only tiles 193, 194 and 217–240 let up climb a
                                                // wall. Anywhere else up means a jump, and action 27
                                                // crouches first.
                                                if (tile != 193 && tile != 194 && (tile < 217 || tile >= 241)) {
                                                    applyAction(27);
                                                    break stateDone;
                                                }
                                                // Climb onto the ledge in front of the player
                                                int column = 0;
                                                int row = py >> 8;
                                                int climb = 0;
                                                int targetX = 0;
                                                int canClimb = 0;
                                                int blocked = 0;
                                                // The climbing side follows the tile. Tile 193 and
                                                // the type 11/13 tiles allow climbing to the right
                                                // and the others to the left, and only while the
                                                // player faces that way. targetX is the first
                                                // sub-pixel of the next tile on the right or the
                                                // last sub-pixel of the tile on the left: for px =
                                                // 0x580 that is 0x600 or 0x4FF.
                                                if (tile != 193 && tileClasses[tile] != 11 && tileClasses[tile] != 13) {
                                                    if (playerRecord[12] == -1) {
                                                        targetX = (px >> 8 << 8) - 1;
                                                        column = (px >> 8) - 1;
                                                        canClimb = 1;
                                                    }
                                                } else if (playerRecord[12] == 1) {
                                                    targetX = px + 256 >> 8 << 8;
                                                    column = (px >> 8) + 1;
                                                    canClimb = 1;
                                                }
                                                // This scans the column ahead from five rows above
                                                // the player downward to the first solid tile. climb
                                                // ends as the number of rows that tile sits above
                                                // the player's row. 5 means the column is already
                                                // solid at the top of the scan (too high), and 0
                                                // means it is solid at the player's own row. For
                                                // example, a first solid tile two rows up gives
                                                // climb 2 and row = that tile's row, so the feet
                                                // land on top of it.
                                                if (canClimb != 0) {
                                                    row -= 5;
                                                    climb = 5;
                                                    for (; climb >= 0 && groundTypes[mapCells[row * mapWidth + column + 2] & 0xff] == 0; row++, climb--) {}
                                                    // The four rows above the landing tile must be
                                                    // clear. That is room for the standing height of
                                                    // 1008, just under four tiles of 256.
                                                    for (int n = 0; n < 4; n++) {
                                                        if (groundTypes[mapCells[(row - 1 - n) * mapWidth + column + 2] & 0xff] != 0) {
                                                            blocked = 1;
                                                        }
                                                    }
                                                }
                                                if (climb != 0 && climb < 5 && blocked == 0) {
                                                    playerRecord[0] = targetX;
                                                    playerRecord[1] = row << 8;
                                                    applyAction(7);
                                                    // [4] starts at [7] − climb, so the starting value
                                                    // depends on the height of the step.
                                                    playerRecord[4] = playerRecord[7] - climb;
                                                    keyState &= ~4;
                                                    break stateDone;
                                                }
                                                applyAction(27);
                                                break stateDone;
                                            }
                                            if ((keyState & 8) != 0) {
                                                playerRecord[8] = 0;
                                                if ((weaponState[1] & 1) != 0 && (weaponState[1] & 4) != 0) {
                                                    weaponState[1] &= ~4;
                                                    keyState &= ~8;
                                                } else if (tileClasses[tile] == 15) {
                                                    // Tiles 185 and 190 look one column to the right for
                                                    // the edge tile, and 187 and 188 one column to the
                                                    // left; 191 and 192 are the edge tiles themselves.
                                                    // px moves along, and the x snaps below use the
                                                    // moved value.
                                                    int ledge = tile;
                                                    if (tile == 185 || tile == 190) {
                                                        px += 256;
                                                        ledge = mapCells[(py >> 8) * mapWidth + (px >> 8) + 2] & 0xff;
                                                    }
                                                    if (tile == 187 || tile == 188) {
                                                        px -= 256;
                                                        ledge = mapCells[(py >> 8) * mapWidth + (px >> 8) + 2] & 0xff;
                                                    }
                                                    // The drop beside an edge tile is measured over up
                                                    // to five rows. A drop of 1–4 rows climbs down onto
                                                    // that ground (action 35) and lowers [7] by 6 −
                                                    // drop. A drop of five or more treats the edge as
                                                    // 186 or 189 and hangs from it (action 8). A drop of
                                                    // 0 does nothing.
                                                    if (ledge == 191 || ledge == 192) {
                                                        int row = py >> 8;
                                                        int column;
                                                        if (ledge == 191) {
                                                            playerRecord[0] = (px + 256 >> 8 << 8) - 1;
                                                            playerRecord[12] = -1;
                                                            column = (px >> 8) + 1;
                                                        } else {
                                                            playerRecord[0] = px >> 8 << 8;
                                                            playerRecord[12] = 1;
                                                            column = (px >> 8) - 1;
                                                        }
                                                        int drop = 0;
                                                        for (; drop < 5 && groundTypes[mapCells[row * mapWidth + column + 2] & 0xff] == 0; row++, drop++) {}
                                                        if (drop > 0) {
                                                            if (drop >= 5) {
                                                                if (ledge == 191) {
                                                                    ledge = 186;
                                                                } else {
                                                                    ledge = 189;
                                                                }
                                                            } else {
                                                                applyAction(35);
                                                                playerRecord[7] -= 5 - drop + 1;
                                                            }
                                                        }
                                                    }
                                                    // 186 hangs facing left at the last sub-pixel of the
                                                    // tile, and 189 hangs facing right at its first.
                                                    if (ledge == 186) {
                                                        playerRecord[0] = (px + 256 >> 8 << 8) - 1;
                                                        playerRecord[12] = -1;
                                                        applyAction(8);
                                                    } else if (ledge == 189) {
                                                        playerRecord[0] = px >> 8 << 8;
                                                        playerRecord[12] = 1;
                                                        applyAction(8);
                                                    }
                                                } else if (tileClasses[tile] == 7 && testFlag(actionTarget = tile - 95 + 192) == 0) {
                                                    // Type 7 tiles from 95 map to flags 192 onward, and
                                                    // action 17 sets that flag. A tile whose flag is
                                                    // already set falls through to action 10.
                                                    applyAction(17);
                                                } else {
                                                    applyAction(10);
                                                }
                                            }
                                            break stateDone;
                                        case 1:
                                        case 31:
                                            // Action 31 is the skid: 20 per frame toward 0, then
                                            // idle.
                                            if (playerRecord[13] == 31) {
                                                if (playerRecord[8] > 0) {
                                                    playerRecord[8] -= 20;
                                                    if (playerRecord[8] < 0) {
                                                        playerRecord[8] = 0;
                                                        applyAction(0);
                                                    }
                                                } else {
                                                    playerRecord[8] += 20;
                                                    if (playerRecord[8] > 0) {
                                                        playerRecord[8] = 0;
                                                        applyAction(0);
                                                    }
                                                }
                                            } else if ((keyState & 1) != 0) {
                                                if (playerRecord[12] == 1) {
                                                    applyAction(31);
                                                } else {
                                                    // Walking accelerates by 12 per frame, with the
                                                    // speed held between 64 and 128 in the pressed
                                                    // direction, and counts as a sprint above 108.
                                                    // Pressing against the facing direction skids (31).
                                                    playerRecord[8] -= 12;
                                                    if (playerRecord[8] < -128) {
                                                        playerRecord[8] = -128;
                                                    } else if (playerRecord[8] > -64) {
                                                        playerRecord[8] = -64;
                                                    }
                                                    sprinting = playerRecord[8] < -108;
                                                }
                                            } else if ((keyState & 2) != 0) {
                                                if (playerRecord[12] == -1) {
                                                    applyAction(31);
                                                } else {
                                                    playerRecord[8] += 12;
                                                    if (playerRecord[8] > 128) {
                                                        playerRecord[8] = 128;
                                                    } else if (playerRecord[8] < 64) {
                                                        playerRecord[8] = 64;
                                                    }
                                                    sprinting = playerRecord[8] > 108;
                                                }
                                            } else if (playerRecord[8] > 0) {
                                                // With no key held, speed drops by 5 per frame and
                                                // the skid starts at 80; from 128 that takes 10
                                                // frames.
                                                playerRecord[8] -= 5;
                                                if (playerRecord[8] <= 80) {
                                                    applyAction(31);
                                                }
                                            } else {
                                                playerRecord[8] += 5;
                                                if (playerRecord[8] >= -80) {
                                                    applyAction(31);
                                                }
                                            }
                                            if ((keyState & 0x80) != 0) {
                                                if ((weaponState[1] & 9) == 0) {
                                                    weaponState[1] = 8;
                                                } else {
                                                    weaponState[1] = 16;
                                                }
                                                // While walking, the draw or put-away step takes 3
                                                // frames instead of 2.
                                                weaponState[2] = 3;
                                                keyState &= ~0x80;
                                                break stateDone;
                                            }
                                            if ((keyState & 0x50) != 0) {
                                                if ((weaponState[1] & 1) != 0) {
                                                    if (weaponState[2] == 0) {
                                                        weaponState[1] |= 2;
                                                        weaponState[2] = weaponStats[weaponState[0] * 5 + 1];
                                                        fireWeapon();
                                                    }
                                                    break stateDone;
                                                }
                                                if (tileClasses[tile] == 2) {
                                                    actionTarget = tile - 45;
                                                    applyAction(11);
                                                    keyState &= ~0x50;
                                                    break stateDone;
                                                }
                                                if (tileClasses[tile] == 6 && testFlag(tile - 115 + 60) == 0) {
                                                    setFlag(59, true);
                                                    keyState &= ~0x50;
                                                    break stateDone;
                                                }
                                                if (tileClasses[tile] == 8) {
                                                    actionTarget = tile - 241;
                                                    applyAction(44);
                                                    keyState &= ~0x50;
                                                    break stateDone;
                                                }
                                                // A running jump keeps at least 64 of forward speed,
                                                // or more if already faster.
                                                applyAction(3);
                                                playerRecord[9] = -128;
                                                if (playerRecord[12] == -1) {
                                                    if (playerRecord[8] > -64) {
                                                        playerRecord[8] = -64;
                                                    }
                                                } else if (playerRecord[8] < 64) {
                                                    playerRecord[8] = 64;
                                                }
                                                keyState &= ~0x50;
                                                break stateDone;
                                            }
                                            if ((keyState & 4) != 0) {
                                                if ((weaponState[1] & 1) != 0) {
                                                    weaponState[1] |= 4;
                                                    keyState &= ~4;
                                                    break stateDone;
                                                }
                                                // While walking, only the wall tiles let up climb.
                                                // Other tiles allow doors, type 5 switches and the
                                                // exit, and otherwise up does nothing (no jump).
                                                if (tile != 193 && tile != 194 && (tile < 217 || tile >= 241)) {
                                                    if (tileClasses[tile] == 1) {
                                                        actionTarget = tile - 22;
                                                        applyAction(36);
                                                        keyState = 0;
                                                        break stateDone;
                                                    }
                                                    if (tileClasses[tile] == 5) {
                                                        actionTarget = tile - 85 + 40;
                                                        applyAction(45);
                                                        keyState = 0;
                                                        break stateDone;
                                                    }
                                                    if (tile == 42) {
                                                        playerRecord[8] = 0;
                                                        applyAction(28);
                                                        keyState = 0;
                                                    }
                                                    break stateDone;
                                                }
                                                playerRecord[8] = 0;
                                                int column = 0;
                                                int row = py >> 8;
                                                int climb = 0;
                                                int targetX = 0;
                                                int canClimb = 0;
                                                if (tile != 193 && tileClasses[tile] != 11 && tileClasses[tile] != 13) {
                                                    if (playerRecord[12] == -1) {
                                                        targetX = (px >> 8 << 8) - 1;
                                                        column = (px >> 8) - 1;
                                                        canClimb = 1;
                                                    }
                                                } else if (playerRecord[12] == 1) {
                                                    targetX = px + 256 >> 8 << 8;
                                                    column = (px >> 8) + 1;
                                                    canClimb = 1;
                                                }
                                                if (canClimb != 0) {
                                                    row -= 5;
                                                    climb = 5;
                                                    for (; climb >= 0 && groundTypes[mapCells[row * mapWidth + column + 2] & 0xff] == 0; row++, climb--) {}
                                                }
                                                if (climb != 0 && climb < 5) {
                                                    playerRecord[0] = targetX;
                                                    playerRecord[1] = row << 8;
                                                    applyAction(7);
                                                    playerRecord[4] = playerRecord[7] - climb;
                                                    keyState &= ~4;
                                                    break stateDone;
                                                }
                                                applyAction(27);
                                                break stateDone;
                                            }
                                            if ((keyState & 8) != 0) {
                                                if ((weaponState[1] & 1) != 0 && (weaponState[1] & 4) != 0) {
                                                    weaponState[1] &= ~4;
                                                    keyState &= ~8;
                                                } else if (tileClasses[tile] == 15) {
                                                    int ledge = tile;
                                                    playerRecord[8] = 0;
                                                    if (tile == 185 || tile == 190) {
                                                        px += 256;
                                                        ledge = mapCells[(py >> 8) * mapWidth + (px >> 8) + 2] & 0xff;
                                                    }
                                                    if (tile == 187 || tile == 188) {
                                                        px -= 256;
                                                        ledge = mapCells[(py >> 8) * mapWidth + (px >> 8) + 2] & 0xff;
                                                    }
                                                    if (ledge == 191 || ledge == 192) {
                                                        int row = py >> 8;
                                                        int column;
                                                        if (ledge == 191) {
                                                            playerRecord[0] = (px + 256 >> 8 << 8) - 1;
                                                            playerRecord[12] = -1;
                                                            column = (px >> 8) + 1;
                                                        } else {
                                                            playerRecord[0] = px >> 8 << 8;
                                                            playerRecord[12] = 1;
                                                            column = (px >> 8) - 1;
                                                        }
                                                        int drop = 0;
                                                        for (; drop < 5 && groundTypes[mapCells[row * mapWidth + column + 2] & 0xff] == 0; row++, drop++) {}
                                                        if (drop > 0) {
                                                            if (drop >= 5) {
                                                                if (ledge == 191) {
                                                                    ledge = 186;
                                                                } else {
                                                                    ledge = 189;
                                                                }
                                                            } else {
                                                                applyAction(35);
                                                                playerRecord[7] -= 5 - drop + 1;
                                                            }
                                                        }
                                                    }
                                                    if (ledge == 186) {
                                                        playerRecord[0] = (px + 256 >> 8 << 8) - 1;
                                                        playerRecord[12] = -1;
                                                        applyAction(8);
                                                    } else if (ledge == 189) {
                                                        playerRecord[0] = px >> 8 << 8;
                                                        playerRecord[12] = 1;
                                                        applyAction(8);
                                                    }
                                                } else {
                                                    // Down while walking starts action 21, which later
                                                    // resumes [15] with the speed saved in [16].
                                                    applyAction(21);
                                                }
                                            }
                                            break stateDone;
                                        // Action 2 falls off the bottom. Once (y − 1008) >> 8
                                        // passes mapHeight, movement stops and action 24 waits to
                                        // restartFromCheckpoint.
                                        case 2:
                                            playerRecord[9] += 14;
                                            // Gravity adds 14 per frame up to 250, just under one
                                            // tile (256) per frame.
                                            if (playerRecord[9] > 250) {
                                                playerRecord[9] = 250;
                                            }
                                            if (playerRecord[1] - 1008 >> 8 > mapHeight) {
                                                playerRecord[8] = 0;
                                                playerRecord[9] = 0;
                                                applyAction(24);
                                            }
                                            break stateDone;
                                        // While jumping, the direction keys only turn the player.
                                        // Rising (vy ≤ 0) onto tile 201 or 203 boards the boat.
                                        // Once falling, the fall animation follows the jump
                                        // animation in [6], and frames at the 250 cap add to
                                        // fallFrames.
                                        case 3:
                                            if ((keyState & 1) != 0) {
                                                playerRecord[12] = -1;
                                            } else if ((keyState & 2) != 0) {
                                                playerRecord[12] = 1;
                                            }
                                            playerRecord[9] += 14;
                                            if (playerRecord[9] > 0) {
                                                if (playerRecord[6] != 4 && playerRecord[6] != 123) {
                                                    if (playerRecord[6] == 75) {
                                                        startAnimation(playerRecord, 0, 77);
                                                    } else if (playerRecord[6] == 125) {
                                                        startAnimation(playerRecord, 0, 126);
                                                    }
                                                } else {
                                                    startAnimation(playerRecord, 0, 8);
                                                }
                                                if (playerRecord[9] > 250) {
                                                    playerRecord[9] = 250;
                                                    fallFrames++;
                                                }
                                                break stateDone;
                                            }
                                            if (tile != 201 && tile != 203) {
                                                break stateDone;
                                            }
                                            currentTrack = 0;
                                            for (int marker = 27; marker < 35; marker++) {
                                                if (markerPositions[(marker << 1) + 1] >> 8 == playerRecord[1] >> 8) {
                                                    int dist;
                                                    if ((dist = markerPositions[marker << 1] - playerRecord[0]) < 0) {
                                                        dist = -dist;
                                                    }
                                                    if (dist < 768) {
                                                        currentTrack = marker - 27;
                                                        break;
                                                    }
                                                }
                                            }
                                            applyAction(37);
                                            break stateDone;
                                        // While falling, horizontal speed is reduced by 20 per
                                        // frame to 0, and the keys only turn the player.
                                        case 4:
                                            playerRecord[9] += 14;
                                            if (playerRecord[9] > 250) {
                                                playerRecord[9] = 250;
                                                fallFrames++;
                                            }
                                            if ((keyState & 1) != 0) {
                                                playerRecord[12] = -1;
                                            } else if ((keyState & 2) != 0) {
                                                playerRecord[12] = 1;
                                            }
                                            if (playerRecord[8] > 0) {
                                                playerRecord[8] -= 20;
                                                if (playerRecord[8] < 0) {
                                                    playerRecord[8] = 0;
                                                }
                                                break stateDone;
                                            }
                                            if (playerRecord[8] < 0) {
                                                playerRecord[8] += 20;
                                                if (playerRecord[8] > 0) {
                                                    playerRecord[8] = 0;
                                                }
                                            }
                                            break stateDone;
                                        // Hanging from a type 16 tile above the head, probed 5
                                        // sub-pixels over it. Left and right move at 96 while the
                                        // tile above the head is still type 16; otherwise the
                                        // player drops. Drops set [14] to 5, so the ledge grab
                                        // waits five air frames.
                                        case 5:
                                            if ((keyState & 1) != 0) {
                                                int above = mapCells[(py - playerRecord[3] - 5 >> 8) * mapWidth + (px >> 8) + 2] & 0xff;
                                                if (tileClasses[above] == 16) {
                                                    if (playerRecord[6] != 119) {
                                                        startAnimation(playerRecord, 0, 119);
                                                    }
                                                    playerRecord[8] = -96;
                                                    playerRecord[12] = -1;
                                                    break stateDone;
                                                }
                                                playerRecord[8] = 0;
                                                applyAction(4);
                                                startAnimation(playerRecord, 0, 126);
                                                break stateDone;
                                            }
                                            if ((keyState & 2) != 0) {
                                                int above = mapCells[(py - playerRecord[3] - 5 >> 8) * mapWidth + (px >> 8) + 2] & 0xff;
                                                if (tileClasses[above] == 16) {
                                                    if (playerRecord[6] != 119) {
                                                        startAnimation(playerRecord, 0, 119);
                                                    }
                                                    playerRecord[8] = 96;
                                                    playerRecord[12] = 1;
                                                    break stateDone;
                                                }
                                                playerRecord[8] = 0;
                                                applyAction(4);
                                                startAnimation(playerRecord, 0, 126);
                                                break stateDone;
                                            }
                                            if ((keyState & 8) != 0) {
                                                applyAction(4);
                                                startAnimation(playerRecord, 0, 126);
                                                playerRecord[14] = 5;
                                                break stateDone;
                                            }
                                            // Tiles 202 and 203 at head height turn the hang into
                                            // action 39.
                                            if ((keyState & 0x50) != 0) {
                                                int above;
                                                if ((above = mapCells[(py - playerRecord[3] >> 8) * mapWidth + (px >> 8) + 2] & 0xff) == 202
                                                        || above == 203) {
                                                    applyAction(39);
                                                    playerRecord[14] = 5;
                                                }
                                                keyState &= ~0x50;
                                                break stateDone;
                                            }
                                            // Up jumps off the bar at −160 and clears the resume
                                            // action and the saved speed.
                                            if ((keyState & 4) != 0) {
                                                playerRecord[9] = -160;
                                                playerRecord[8] = 0;
                                                applyAction(3);
                                                playerRecord[15] = 0;
                                                playerRecord[16] = 0;
                                                startAnimation(playerRecord, 0, 125);
                                                playerRecord[14] = 5;
                                                break stateDone;
                                            }
                                            playerRecord[8] = 0;
                                            break stateDone;
                                        // Hanging on a ledge. Down lets go, moving half a width
                                        // back off the wall, and blocks regrabbing for 10 frames.
                                        // Up climbs: the feet move up by the hang height, and
                                        // action 7 then steps 128 forward. Action jumps away from
                                        // the wall, turning round, at 105 sideways and −128 up.
                                        case 6:
                                            if ((keyState & 8) != 0) {
                                                if (playerRecord[12] == 1) {
                                                    playerRecord[0] -= playerRecord[2] >> 1;
                                                } else {
                                                    playerRecord[0] += playerRecord[2] >> 1;
                                                }
                                                setSize(playerRecord[2], 1088);
                                                applyAction(4);
                                                playerRecord[14] = 10;
                                                break stateDone;
                                            }
                                            if ((keyState & 4) != 0) {
                                                keyState = 0;
                                                playerRecord[1] -= playerRecord[3];
                                                setSize(496, 1008);
                                                applyAction(7);
                                                break stateDone;
                                            }
                                            if ((keyState & 0x50) != 0) {
                                                applyAction(3);
                                                playerRecord[15] = 0;
                                                playerRecord[16] = 0;
                                                startAnimation(playerRecord, 0, 123);
                                                playerRecord[14] = 5;
                                                playerRecord[9] = -128;
                                                if (playerRecord[12] == -1) {
                                                    playerRecord[12] = 1;
                                                    playerRecord[8] = 105;
                                                } else {
                                                    playerRecord[12] = -1;
                                                    playerRecord[8] = -105;
                                                }
                                                keyState &= ~0x50;
                                            }
                                            break stateDone;
                                        case 7:
                                            if (animDone == 1) {
                                                if (playerRecord[12] == 1) {
                                                    playerRecord[0] += 128;
                                                } else {
                                                    playerRecord[0] -= 128;
                                                }
                                                applyAction(0);
                                            }
                                            break stateDone;
                                        // When the lowering animation ends, the body takes the
                                        // hang size and the feet drop by its height.
                                        case 8:
                                            if (animDone == 1) {
                                                setSize(playerRecord[2], 1088);
                                                playerRecord[1] += playerRecord[3];
                                                applyAction(6);
                                            }
                                            break stateDone;
                                        // Action 9 ends through the applyAction(0) after the switch.
                                        case 9:
                                            if (animDone == 1) {
                                                break;
                                            }
                                            break stateDone;
                                        case 10:
                                            if (animDone == 1) {
                                                applyAction(25);
                                            }
                                            break stateDone;
                                        // When the animation ends the flag in actionTarget is
                                        // toggled; only levers (11) play the click.
                                        case 11:
                                        case 45:
                                            if (animDone == 1) {
                                                if (testFlag(actionTarget) != 0) {
                                                    setFlag(actionTarget, false);
                                                } else {
                                                    setFlag(actionTarget, true);
                                                }
                                                if (playerRecord[13] == 11) {
                                                    Sound.play(1);
                                                }
                                                applyAction(9);
                                            }
                                            break stateDone;
                                        // Hanging from a bar end: pressing the facing direction
                                        // starts the swing (40, then 16), the other direction
                                        // turns round, and down drops a full body height of 1008.
                                        case 15:
                                            if ((keyState & 1) != 0) {
                                                if (playerRecord[12] == -1) {
                                                    applyAction(40);
                                                    break stateDone;
                                                }
                                                playerRecord[12] = -1;
                                                break stateDone;
                                            }
                                            if ((keyState & 2) != 0) {
                                                if (playerRecord[12] == 1) {
                                                    applyAction(40);
                                                    break stateDone;
                                                }
                                                playerRecord[12] = 1;
                                                break stateDone;
                                            }
                                            if ((keyState & 8) != 0) {
                                                playerRecord[1] += 1008;
                                                applyAction(4);
                                                playerRecord[14] = 5;
                                            }
                                            break stateDone;
                                        case 16:
                                            // Swinging: the angle advances by the current swing speed
                                            if (playerRecord[12] == -1) {
                                                // swingAngle is a 16-bit angle. The frame is its top
                                                // four bits after a half-turn offset, mirrored when
                                                // facing right: angle 0x8000 gives 0 facing left and
                                                // 15 facing right.
                                                swingAngle = (swingAngle += swingSpeed) & 0xffff;
                                                playerRecord[4] = (swingAngle - 32768 & 0xffff) >> 12;
                                            } else {
                                                swingAngle = (swingAngle -= swingSpeed) & 0xffff;
                                                playerRecord[4] = 15 - ((swingAngle - 32768 & 0xffff) >> 12);
                                            }
                                            // Pressing the facing direction pumps the swing by
                                            // 128, up to 3072 per frame. The other direction
                                            // brakes by 128, and below 2048 the player goes back
                                            // to hanging.
                                            if ((keyState & 1) != 0) {
                                                if (playerRecord[12] == -1) {
                                                    if ((swingSpeed += 128) > 3072) {
                                                        swingSpeed = 3072;
                                                    }
                                                    break stateDone;
                                                }
                                                if ((swingSpeed -= 128) < 2048) {
                                                    applyAction(15);
                                                }
                                                break stateDone;
                                            }
                                            if ((keyState & 2) != 0) {
                                                if (playerRecord[12] == 1) {
                                                    if ((swingSpeed += 128) > 3072) {
                                                        swingSpeed = 3072;
                                                    }
                                                    break stateDone;
                                                }
                                                if ((swingSpeed -= 128) < 2048) {
                                                    applyAction(15);
                                                }
                                                break stateDone;
                                            }
                                            // Letting go works only while the high byte of the
                                            // angle is 65–191. It drops the player one body height
                                            // and launches at ±100 sideways and −100 up.
                                            if ((keyState & 0x50) != 0 && swingAngle >> 8 > 64 && swingAngle >> 8 < 192) {
                                                playerRecord[1] += 1008;
                                                if (playerRecord[12] == -1) {
                                                    playerRecord[8] = -100;
                                                } else {
                                                    playerRecord[8] = 100;
                                                }
                                                playerRecord[9] = -100;
                                                applyAction(3);
                                                playerRecord[15] = 0;
                                                playerRecord[14] = 5;
                                            }
                                            break stateDone;
                                        // After the animation, animation 65 plays and 5 more
                                        // frames pass before standing up (26). Action 17 sets its
                                        // flag first.
                                        case 17:
                                        case 19:
                                            if (actionTimer > 0) {
                                                if (--actionTimer == 0) {
                                                    applyAction(26);
                                                }
                                                break stateDone;
                                            }
                                            if (animDone == 1) {
                                                if (playerRecord[13] == 17) {
                                                    setFlag(actionTarget, true);
                                                }
                                                startAnimation(playerRecord, 0, 65);
                                                actionTimer = 5;
                                            }
                                            break stateDone;
                                        // After a hard landing, walking resumes only if the same
                                        // direction is still held and the saved speed points that
                                        // way, or if action is held. Otherwise the player skids.
                                        case 18:
                                            if (animDone == 1) {
                                                setSize(496, 1008);
                                                if (playerRecord[15] == 1) {
                                                    if ((keyState & 2) != 0 && playerRecord[8] > 0 && playerRecord[16] > 0
                                                            || (keyState & 1) != 0 && playerRecord[8] < 0 && playerRecord[16] < 0
                                                            || (keyState & 0x50) != 0) {
                                                        playerRecord[8] = playerRecord[16];
                                                    } else {
                                                        playerRecord[15] = 31;
                                                    }
                                                }
                                                applyAction(playerRecord[15]);
                                            }
                                            break stateDone;
                                        case 21:
                                            if (animDone == 1) {
                                                setSize(496, 1008);
                                                applyAction(playerRecord[15]);
                                                playerRecord[8] = playerRecord[16];
                                                if (playerRecord[15] == 31) {
                                                    startAnimation(playerRecord, 0, 103);
                                                }
                                            }
                                            break stateDone;
                                        case 22:
                                        case 23:
                                            if (animDone == 1) {
                                                applyAction(24);
                                            }
                                            break stateDone;
                                        // Once actionTimer runs out the player respawns with
                                        // health 1000.
                                        case 24:
                                            if (actionTimer == 0) {
                                                restartFromCheckpoint();
                                                playerRecord[17] = 1000;
                                                break stateDone;
                                            }
                                            if (actionTimer > 0) {
                                                actionTimer--;
                                            }
                                            break stateDone;
                                        case 25:
                                            if ((keyState & 4) != 0) {
                                                applyAction(26);
                                                keyState &= ~4;
                                            } else if ((keyState & 1) != 0) {
                                                if (playerRecord[12] != -1) {
                                                    playerRecord[12] = -1;
                                                } else {
                                                    applyAction(21);
                                                }
                                                keyState &= ~1;
                                            } else if ((keyState & 2) != 0) {
                                                if (playerRecord[12] != 1) {
                                                    playerRecord[12] = 1;
                                                } else {
                                                    applyAction(21);
                                                }
                                                keyState &= ~2;
                                            }
                                            if ((keyState & 0x80) != 0) {
                                                if ((weaponState[1] & 9) == 0) {
                                                    weaponState[1] = 8;
                                                } else {
                                                    weaponState[1] = 16;
                                                }
                                                weaponState[2] = 2;
                                                keyState &= ~0x80;
                                                break stateDone;
                                            }
                                            if ((keyState & 0x50) != 0 && (weaponState[1] & 1) != 0 && weaponState[2] == 0) {
                                                weaponState[1] |= 2;
                                                weaponState[2] = weaponStats[weaponState[0] * 5 + 1];
                                                fireWeapon();
                                            }
                                            break stateDone;
                                        case 26:
                                            if (animDone == 1) {
                                                setSize(496, 1008);
                                                applyAction(0);
                                            }
                                            break stateDone;
                                        // The jump take-off uses a narrower 248 × 1088 body, then
                                        // action 3 at −128.
                                        case 27:
                                            if (animDone == 1) {
                                                playerRecord[9] = -128;
                                                setSize(248, 1088);
                                                applyAction(3);
                                            }
                                            break stateDone;
                                        // In mode 4 isCounterFull can refuse the exit. The HUD then
                                        // shows message 8 with 14, 10, 10, and the player stops
                                        // (action 9).
                                        case 28:
                                            if (animDone == 1) {
                                                if (gameMode == 4 && !isCounterFull()) {
                                                    GameLogic.vars[100] = 14;
                                                    GameLogic.vars[101] = 10;
                                                    GameLogic.vars[102] = 10;
                                                    GameLogic.showMessage(8);
                                                    playMode = 1;
                                                    applyAction(9);
                                                } else {
                                                    applyAction(29);
                                                }
                                            }
                                            break stateDone;
                                        // Flag 98 marks the exit. With an empty script queue the
                                        // HUD shows message 3; otherwise playMode 3 waits for the
                                        // queue to empty.
                                        case 29:
                                            if (actionTimer == 0) {
                                                try {
                                                    setFlag(98, true);
                                                    if (scriptRegs[0] == 0) {
                                                        GameLogic.showMessage(3);
                                                        playMode = 1;
                                                        break stateDone;
                                                    }
                                                    playMode = 3;
                                                    break stateDone;
                                                } catch (Exception ignored) {
                                                    break stateDone;
                                                }
                                            }
                                            if (actionTimer > 0) {
                                                actionTimer--;
                                            }
                                            break stateDone;
                                        case 30:
                                            break stateDone;
                                        case 32:
                                            // Holding a push block: action lets go. A block whose
                                            // blockRecords[4] is 1 moves only while item 10 is
                                            // equipped. Pressing the facing direction pushes (33)
                                            // and the other direction pulls (34). playerRecord[18]
                                            // is set one block width (blockRecords[2] tiles × 256)
                                            // away, and the block offset blockRecords[0] follows the
                                            // player's speed of 64.
                                            if ((keyState & 0x50) != 0) {
                                                applyAction(0);
                                                keyState &= ~0x50;
                                                break stateDone;
                                            }
                                            if ((keyState & 3) != 0) {
                                                int base = actionTarget * 12;
                                                if (blockRecords[base + 4] == 1 && equippedItem != 10) {
                                                    GameLogic.vars[100] = 14;
                                                    GameLogic.vars[101] = 13;
                                                    GameLogic.vars[102] = 9;
                                                    GameLogic.showMessage(9);
                                                    playMode = 1;
                                                } else if ((keyState & 1) != 0) {
                                                    if (playerRecord[12] == -1) {
                                                        if (isMoveFree(actionTarget, -1, 0)) {
                                                            applyAction(33);
                                                            playerRecord[18] = playerRecord[0] - (blockRecords[base + 2] << 8);
                                                            playerRecord[8] = -64;
                                                            blockRecords[base] += playerRecord[8];
                                                        }
                                                    } else if (isMoveFree(actionTarget, -1, 1)) {
                                                        applyAction(34);
                                                        playerRecord[18] = playerRecord[0] - (blockRecords[base + 2] << 8);
                                                        playerRecord[8] = -64;
                                                        blockRecords[base] += playerRecord[8];
                                                    }
                                                } else if ((keyState & 2) != 0) {
                                                    if (playerRecord[12] == 1) {
                                                        if (isMoveFree(actionTarget, 1, 0)) {
                                                            applyAction(33);
                                                            playerRecord[18] = playerRecord[0] + (blockRecords[base + 2] << 8);
                                                            playerRecord[8] = 64;
                                                            blockRecords[base] += playerRecord[8];
                                                        }
                                                    } else if (isMoveFree(actionTarget, 1, 1)) {
                                                        applyAction(34);
                                                        playerRecord[18] = playerRecord[0] + (blockRecords[base + 2] << 8);
                                                        playerRecord[8] = 64;
                                                        blockRecords[base] += playerRecord[8];
                                                    }
                                                }
                                            }
                                            break stateDone;
                                        // Each frame the block offset follows the player. On
                                        // reaching the target the block is shifted a whole width
                                        // in the map. If the key is still held and there is room,
                                        // the target moves on by another width. Otherwise the
                                        // overshoot past the target is taken off the offset, the
                                        // player snaps to the target and goes back to holding.
                                        case 33:
                                            {
                                                if (playerRecord[12] == 1) {
                                                    int base = actionTarget * 12;
                                                    if (playerRecord[0] >= playerRecord[18]) {
                                                        updateBlock(actionTarget, blockRecords[base + 2]);
                                                        if ((keyState & 2) != 0 && isMoveFree(actionTarget, 1, 0)) {
                                                            playerRecord[18] += blockRecords[base + 2] << 8;
                                                        } else {
                                                            blockRecords[base] -= playerRecord[0] - playerRecord[18];
                                                            playerRecord[0] = playerRecord[18];
                                                            applyAction(32);
                                                        }
                                                    }
                                                    blockRecords[base] += playerRecord[8];
                                                    break stateDone;
                                                }
                                                int base = actionTarget * 12;
                                                if (playerRecord[0] <= playerRecord[18]) {
                                                    updateBlock(actionTarget, -blockRecords[base + 2]);
                                                    if ((keyState & 1) != 0 && isMoveFree(actionTarget, -1, 0)) {
                                                        playerRecord[18] -= blockRecords[base + 2] << 8;
                                                    } else {
                                                        blockRecords[base] -= playerRecord[0] - playerRecord[18];
                                                        playerRecord[0] = playerRecord[18];
                                                        applyAction(32);
                                                    }
                                                }
                                                blockRecords[base] += playerRecord[8];
                                                break stateDone;
                                            }
                                        // Pulling mirrors pushing. The player faces the block and
                                        // walks away from it, so the direction tests are reversed.
                                        case 34:
                                            {
                                                if (playerRecord[12] == -1) {
                                                    int base = actionTarget * 12;
                                                    if (playerRecord[0] >= playerRecord[18]) {
                                                        updateBlock(actionTarget, blockRecords[base + 2]);
                                                        if ((keyState & 2) != 0 && isMoveFree(actionTarget, 1, 1)) {
                                                            playerRecord[18] += blockRecords[base + 2] << 8;
                                                        } else {
                                                            blockRecords[base] -= playerRecord[0] - playerRecord[18];
                                                            playerRecord[0] = playerRecord[18];
                                                            applyAction(32);
                                                        }
                                                    }
                                                    blockRecords[base] += playerRecord[8];
                                                    break stateDone;
                                                }
                                                int base = actionTarget * 12;
                                                if (playerRecord[0] <= playerRecord[18]) {
                                                    updateBlock(actionTarget, -blockRecords[base + 2]);
                                                    if ((keyState & 1) != 0 && isMoveFree(actionTarget, -1, 1)) {
                                                        playerRecord[18] -= blockRecords[base + 2] << 8;
                                                    } else {
                                                        blockRecords[base] -= playerRecord[0] - playerRecord[18];
                                                        playerRecord[0] = playerRecord[18];
                                                        applyAction(32);
                                                    }
                                                }
                                                blockRecords[base] += playerRecord[8];
                                                break stateDone;
                                            }
                                        // Climbing down puts the feet on the first solid row,
                                        // within five rows, of the column beside the edge tile.
                                        // The player then moves half a width back and falls
                                        // (action 4), with ledge grabbing held off for 10 frames.
                                        case 35:
                                            if (animDone == 1) {
                                                int row = py >> 8;
                                                int column;
                                                if (tile == 191) {
                                                    column = (px >> 8) + 1;
                                                } else {
                                                    column = (px >> 8) - 1;
                                                }
                                                for (int n = 0; n < 5; n++) {
                                                    if (groundTypes[mapCells[row * mapWidth + column + 2] & 0xff] != 0) {
                                                        playerRecord[1] = row << 8;
                                                        break;
                                                    }
                                                    row++;
                                                }
                                                if (playerRecord[12] == 1) {
                                                    playerRecord[0] -= playerRecord[2] >> 1;
                                                } else {
                                                    playerRecord[0] += playerRecord[2] >> 1;
                                                }
                                                playerRecord[14] = 10;
                                                playerRecord[9] = 5;
                                                applyAction(4);
                                            }
                                            break stateDone;
                                        // doorTargets holds two ints per door: the map to load and
                                        // the zone to place the player at.
                                        case 36:
                                            if (animDone == 1) {
                                                int entry = actionTarget << 1;
                                                int map = doorTargets[entry];
                                                int zone = doorTargets[entry + 1];
                                                loadMap(map);
                                                enterZone(zone);
                                                saveState(zone);
                                                checkpointNoticeTimer = 40;
                                                applyAction(0);
                                            }
                                            break stateDone;
                                        // The boarding animation is waited for only while it is
                                        // animation 111; otherwise the run starts at once.
                                        // trackSides[boatRun[9]] sets the facing, and both
                                        // countdowns start at 8000.
                                        case 37:
                                            if (animDone != 1 && playerRecord[6] == 111) {
                                                break stateDone;
                                            }
                                            triggerCount = 1;
                                            applyAction(38);
                                            if (trackSides[boatRun[9]] == 0) {
                                                playerRecord[12] = -1;
                                            } else {
                                                playerRecord[12] = 1;
                                            }
                                            boatRun[8] = 8000;
                                            boatRun[2] = 8000;
                                            break stateDone;
                                        case 38:
                                            // On the boat, boatRun[6] holds the key bit expected
                                            // now. Any other key among bits 8–17 takes 1000 off
                                            // the countdown [2] and adds 1000 to [7]. The expected
                                            // key jumps toward (boatRun[0], boatRun[1]),
                                            // splitting the gap into actionTimer + 1 = 6 steps: a
                                            // gap of 1200 moves 200 per frame. If the countdown
                                            // runs out, the player drops (action 42) and triggerCount
                                            // goes back by four.
                                            if (boatRun[3] == 0) {
                                                if ((keyState & (~boatRun[6] & 0x3ff00)) != 0) {
                                                    boatRun[7] += 1000;
                                                    boatRun[2] -= 1000;
                                                    keyState = 0;
                                                } else if ((keyState & boatRun[6]) != 0) {
                                                    actionTimer = 5;
                                                    playerRecord[9] = (boatRun[1] - playerRecord[1]) / (actionTimer + 1);
                                                    playerRecord[8] = (boatRun[0] - playerRecord[0]) / (actionTimer + 1);
                                                    if (boatRun[4] == 0) {
                                                        playerRecord[12] = -1;
                                                    } else {
                                                        playerRecord[12] = 1;
                                                    }
                                                    startAnimation(playerRecord, 0, 137);
                                                    boatRun[3] = 1;
                                                    keyState = 0;
                                                    break stateDone;
                                                }
                                                boatRun[2] -= frameMillis;
                                                if (boatRun[2] <= 0) {
                                                    boatRun[2] = 0;
                                                    triggerCount -= 4;
                                                    applyAction(42);
                                                }
                                                break stateDone;
                                            }
                                            // The player lands exactly on the target, triggerCount
                                            // advances and prepareBoatStep picks the next target.
                                            if (actionTimer > 0) {
                                                actionTimer--;
                                                break stateDone;
                                            }
                                            playerRecord[9] = 0;
                                            playerRecord[8] = 0;
                                            playerRecord[0] = boatRun[0];
                                            playerRecord[1] = boatRun[1];
                                            startAnimation(playerRecord, 0, 139);
                                            boatRun[3] = 0;
                                            triggerCount++;
                                            prepareBoatStep();
                                            keyState = 0;
                                            break stateDone;
                                        // While action is held the player stays still, and each
                                        // frame counted at full fall speed costs 40. After letting
                                        // go the player falls at the usual gravity.
                                        case 39:
                                            if ((keyState & 0x50) != 0) {
                                                playerRecord[9] = 0;
                                                if (playerRecord[6] != 142) {
                                                    startAnimation(playerRecord, 0, 142);
                                                }
                                                if (fallFrames > 0) {
                                                    damagePlayer(fallFrames * 40);
                                                    fallFrames = 0;
                                                }
                                                break stateDone;
                                            }
                                            if (playerRecord[6] != 141) {
                                                startAnimation(playerRecord, 0, 141);
                                            }
                                            playerRecord[9] += 14;
                                            if (playerRecord[9] > 250) {
                                                playerRecord[9] = 250;
                                                fallFrames++;
                                            }
                                            break stateDone;
                                        case 40:
                                            if (animDone == 1) {
                                                applyAction(16);
                                            }
                                            break stateDone;
                                        case 41:
                                            playerRecord[9] += 14;
                                            if (playerRecord[9] > 250) {
                                                playerRecord[9] = 250;
                                            }
                                            break stateDone;
                                        // After falling off the boat run, there is a place to land
                                        // only if triggerCount is still above 0 after going back four.
                                        // That place is trackPoints entry boatRun[9] +
                                        // triggerCount, 1008 below its stored y. Landing costs 70 and
                                        // restarts the run with a countdown of 4000, half the
                                        // first one. Otherwise the fall goes on.
                                        case 42:
                                            playerRecord[9] += 14;
                                            if (playerRecord[9] > 250) {
                                                playerRecord[9] = 250;
                                            }
                                            if (triggerCount > 0) {
                                                int pos = boatRun[9] + triggerCount << 1;
                                                int landY = trackPoints[pos + 1] + 1008;
                                                if (playerRecord[1] >= landY && damagePlayer(70) != 1) {
                                                    playerRecord[1] = landY;
                                                    if (trackSides[boatRun[9] + triggerCount] == 0) {
                                                        playerRecord[12] = -1;
                                                        playerRecord[0] = trackPoints[pos] + 248;
                                                    } else {
                                                        playerRecord[12] = 1;
                                                        playerRecord[0] = trackPoints[pos] - 248;
                                                    }
                                                    triggerCount++;
                                                    applyAction(38);
                                                    boatRun[8] = 4000;
                                                    boatRun[2] = 4000;
                                                }
                                            }
                                            break stateDone;
                                        // Placing an item in a socket uses the item up and sets
                                        // flag 60 + itemInfo byte 3, the flag the socket tile
                                        // tests.
                                        case 43:
                                            if (animDone == 1) {
                                                subtractCounter(actionTarget);
                                                setFlag(60 + itemInfo[actionTarget * 6 + 3], true);
                                                Sound.play(1);
                                                applyAction(9);
                                            }
                                            break stateDone;
                                        // An actionTarget of −1 still plays the sound but sets no
                                        // flag.
                                        case 44:
                                            if (animDone == 1) {
                                                Sound.play(5);
                                                if (actionTarget >= 0) {
                                                    setFlag(85 + actionTarget, true);
                                                }
                                                setSize(496, 1008);
                                                break;
                                            }
                                            break stateDone;
                                        default:
                                            break;
                                    }
                                    // Reached by a plain break from actions 9 and 44 and from any
                                    // unlisted action, all of which return to idle.
                                    applyAction(0);
                                }
                                // Movement comes after the action logic, so velocities set above
                                // take effect this frame. The previous position is kept in
                                // [10]/[11] so that flag 58 can undo the step.
                                playerRecord[10] = playerRecord[0];
                                playerRecord[11] = playerRecord[1];
                                playerRecord[0] += playerRecord[8];
                                playerRecord[1] += playerRecord[9];
                                // Walking, skidding and action 21 follow the ground. A result of
                                // 128 from followGround starts a fall, or undoes the step when
                                // flag 58 is set.
                                if (playerRecord[13] == 1 || playerRecord[13] == 31 || playerRecord[13] == 21) {
                                    int hit = followGround(playerRecord, 0);
                                    if (hit == 128) {
                                        if (testFlag(58) != 0) {
                                            playerRecord[0] = playerRecord[10];
                                            playerRecord[1] = playerRecord[11];
                                        } else {
                                            if (playerRecord[13] == 21) {
                                                setSize(496, 1008);
                                            }
                                            applyAction(4);
                                        }
                                    }
                                }
                                // Airborne and boat actions use checkTiles, and its result picks
                                // the outcome: 4 landed, 16 and 32 grabs at grabPoint, 68
                                // action 23, 256 action 2.
                                if (playerRecord[13] == 4 || playerRecord[13] == 3 || playerRecord[13] == 38 || playerRecord[13] == 39 || playerRecord[13] == 42) {
                                    switch (checkTiles(playerRecord, 0)) {
                                        case 4:
                                            {
                                                // On landing, each frame spent at the fall speed cap
                                                // costs 100 and ends in action 19. Otherwise a speed
                                                // above 28 is a hard landing (18), and a soft one
                                                // resumes the action in [15].
                                                int fallSpeed = playerRecord[9];
                                                playerRecord[9] = 0;
                                                if (fallFrames > 0) {
                                                    if (damagePlayer(fallFrames * 100) != 1) {
                                                        applyAction(19);
                                                    }
                                                    fallFrames = 0;
                                                    break;
                                                }
                                                if (fallSpeed > 28) {
                                                    applyAction(18);
                                                    break;
                                                }
                                                applyAction(playerRecord[15]);
                                                break;
                                            }
                                        // Grabs are ignored while [14] is still counting down
                                        // after letting go.
                                        case 16:
                                            if (playerRecord[14] == 0) {
                                                playerRecord[0] = grabPoint[0];
                                                playerRecord[1] = grabPoint[1];
                                                applyAction(15);
                                            }
                                            break;
                                        case 32:
                                            if (playerRecord[14] == 0) {
                                                applyAction(5);
                                                // The feet hang one standing height (1008) below the
                                                // contact point.
                                                playerRecord[1] = grabPoint[1] + 1008;
                                            }
                                            break;
                                        case 68:
                                            applyAction(23);
                                            break;
                                        case 256:
                                            applyAction(2);
                                            break;
                                        default:
                                            break;
                                    }
                                    // Grab a ledge in front of the player while jumping or falling
                                    int[] player;
                                    if ((player = playerRecord)[14] == 0) {
                                        int x = player[0];
                                        int y = player[1];
                                        int edgeX;
                                        int probeX;
                                        // edgeX is the front edge of the body. The probe reaches
                                        // 224 ahead when nearly still (|vx| < 30) and 128 ahead
                                        // when moving.
                                        if (player[12] == -1) {
                                            edgeX = x - (player[2] >> 1);
                                            if (player[8] < 30 && player[8] > -30) {
                                                probeX = edgeX - 224;
                                            } else {
                                                probeX = edgeX - 128;
                                            }
                                        } else {
                                            edgeX = x + (player[2] >> 1) - 1;
                                            if (player[8] < 30 && player[8] > -30) {
                                                probeX = edgeX + 224;
                                            } else {
                                                probeX = edgeX + 128;
                                            }
                                        }
                                        int headY = y - player[3];
                                        // Only jumping (3) and falling (4) grab, and only while
                                        // the head is inside the map. A grab needs a solid tile
                                        // ahead at head height and open tiles above it, on both
                                        // sides of that, two rows up, and three rows above the
                                        // player's feet.
                                        if ((player[13] == 4 || player[13] == 3) && headY < mapHeight << 8) {
                                            int frontTile = mapCells[(headY >> 8) * mapWidth + (probeX >> 8) + 2] & 0xff;
                                            int aboveTile = mapCells[((headY >> 8) - 1) * mapWidth + (x >> 8) + 2] & 0xff;
                                            int edgeTile = mapCells[(headY >> 8) * mapWidth + (edgeX >> 8) + 2] & 0xff;
                                            if (groundTypes[frontTile] == 1 && groundTypes[aboveTile] == 0) {
                                                byte frontAbove = groundTypes[mapCells[((headY >> 8) - 1) * mapWidth + (probeX >> 8) + 2] & 0xff];
                                                byte overhead;
                                                if (y > mapHeight << 8) {
                                                    overhead = 0;
                                                } else {
                                                    overhead = groundTypes[mapCells[((y >> 8) - 3) * mapWidth + (x >> 8) + 2] & 0xff];
                                                }
                                                byte behindAbove = groundTypes[mapCells[((headY >> 8) - 1) * mapWidth + ((probeX >> 8) - 1) + 2] & 0xff];
                                                byte beyondAbove = groundTypes[mapCells[((headY >> 8) - 1) * mapWidth + ((probeX >> 8) + 1) + 2] & 0xff];
                                                byte frontHigh = groundTypes[mapCells[((headY >> 8) - 2) * mapWidth + (probeX >> 8) + 2] & 0xff];
                                                if (frontAbove == 0 && overhead == 0 && behindAbove == 0 && beyondAbove == 0 && frontHigh == 0) {
                                                    player[2] = 496;
                                                    player[3] = 1088;
                                                    applyAction(6);
                                                    player[9] = 0;
                                                    player[8] = 0;
                                                    // The feet are set one hang height below the top of
                                                    // the head-row tile, and x goes onto the near edge
                                                    // of the wall tile.
                                                    player[1] = (headY >> 8 << 8) + player[3];
                                                    if (player[12] == 1) {
                                                        player[0] = probeX >> 8 << 8;
                                                    } else {
                                                        player[0] = (probeX >> 8 << 8) + 256;
                                                    }
                                                }
                                            } else if (edgeTile == 13) {
                                                // This compares the raw tile value 13 at the front
                                                // edge, not its tileClasses entry. The player is
                                                // centred in that tile and hangs (action 15).
                                                player[0] = (edgeX >> 8 << 8) + 128;
                                                player[1] = (headY >> 8 << 8) + 128;
                                                applyAction(15);
                                            }
                                        }
                                    }
                                    // [14] counts down only in these air and boat actions.
                                    if (playerRecord[14] > 0) {
                                        playerRecord[14]--;
                                    }
                                }
                                // Action 41 only falls; any landing bit ends it in action 23.
                                if (playerRecord[13] == 41) {
                                    int hitFlags;
                                    if (((hitFlags = checkTiles(playerRecord, 0)) & 4) != 0) {
                                        applyAction(23);
                                    } else if (hitFlags == 256) {
                                        applyAction(2);
                                    }
                                }
                                // When collideWalls succeeds, walking or skidding goes back to
                                // idle and the bar hang (5) is set again.
                                if ((playerRecord[13] == 1 || playerRecord[13] == 3 || playerRecord[13] == 31 || playerRecord[13] == 4 || playerRecord[13] == 18
                                        || playerRecord[13] == 21 || playerRecord[13] == 5) && collideWalls(playerRecord, 0)) {
                                    if (playerRecord[13] == 1 || playerRecord[13] == 31) {
                                        applyAction(0);
                                    }
                                    if (playerRecord[13] == 5) {
                                        applyAction(5);
                                    }
                                }
                                // Enemies touching the player hurt it
                                if ((actionFlags[playerRecord[13]] & 2) == 0) {
                                    // Enemy records are 25 ints: [0] x centre, [1] feet y, [2]
                                    // width, [3] height, [8]/[9] velocity, [12] facing, [13]
                                    // state, [15] kind, [16] a countdown, [17] a phase or angle,
                                    // [18] wake distance, [20] bits, [22] behaviour, [23] offset
                                    // into spriteTemplates and [24] frames before it can hurt again.
                                    // Bit 2 in actionFlags makes the current player action immune.
                                    int base = 0;
                                    for (int n = 0; n < actorCount; n++) {
                                        // A touch counts only for enemies with bit 1 in [20], not
                                        // in states 2–4 and off their cooldown. Both boxes use
                                        // centre x and feet y.
                                        if ((actorRecords[base + 20] & 1) != 0 && actorRecords[base + 13] != 4 && actorRecords[base + 13] != 3
                                                && actorRecords[base + 13] != 2 && actorRecords[base + 24] == 0
                                                && actorRecords[base] - (actorRecords[base + 2] >> 1) < playerRecord[0] + (playerRecord[2] >> 1)
                                                && actorRecords[base + 1] - actorRecords[base + 3] < playerRecord[1]
                                                && actorRecords[base] + (actorRecords[base + 2] >> 1) > playerRecord[0] - (playerRecord[2] >> 1)
                                                && actorRecords[base + 1] > playerRecord[1] - playerRecord[3]) {
                                            playerHitMarkPending = true;
                                            hitMarks[0] = playerRecord[0];
                                            hitMarks[1] = playerRecord[1] - (playerRecord[3] >> 1);
                                            int type = actorRecords[base + 23];
                                            int damage = spriteTemplates[type + 7];
                                            // A behaviour 1 enemy in its lunge (phase 1) deals
                                            // spriteTemplates[+6] instead of [+7]. Its cooldown comes
                                            // from [+12], and bit 0x80 in [20] sends it to state 2
                                            // on touching the player.
                                            if (actorRecords[base + 22] == 1 && actorRecords[base + 17] == 1) {
                                                damage = spriteTemplates[type + 6];
                                            }
                                            actorRecords[base + 24] = spriteTemplates[type + 12];
                                            if ((actorRecords[base + 20] & 0x80) != 0) {
                                                setSpriteAction(base, 2);
                                            }
                                            // Only a behaviour 1 enemy that is not lunging bounces
                                            // away, at its type speed [+11], and only if
                                            // damagePlayer did not return 1.
                                            if (damagePlayer(damage) != 1 && actorRecords[base + 22] == 1 && actorRecords[base + 17] != 1) {
                                                if (actorRecords[base] < playerRecord[0]) {
                                                    actorRecords[base + 12] = -1;
                                                    actorRecords[base + 8] = -spriteTemplates[type + 11];
                                                } else {
                                                    actorRecords[base + 12] = 1;
                                                    actorRecords[base + 8] = spriteTemplates[type + 11];
                                                }
                                            }
                                        }
                                        base += 25;
                                    }
                                }
                            } catch (Exception ignored) {}
                            // The distance used for waking is the larger of |dx| and |dy| / 4, so
                            // height counts a quarter: dx 512 and dy 4096 give 1024.
                            for (int n = 0; n < actorCount; n++) {
                                int base = n * 25;
                                int kind = actorRecords[base + 15];
                                int behavior = actorRecords[base + 22];
                                int type = actorRecords[base + 23];
                                int dx;
                                if ((dx = actorRecords[base] - playerRecord[0]) < 0) {
                                    dx = -dx;
                                }
                                int dy;
                                if ((dy = actorRecords[base + 1] - playerRecord[1]) < 0) {
                                    dy = -dy;
                                }
                                int dist = dx;
                                if (dy >> 2 > dist) {
                                    dist = dy >> 2;
                                }
                                if (actorRecords[base + 24] > 0) {
                                    actorRecords[base + 24]--;
                                }
                                switch (actorRecords[base + 13]) {
                                    // State 0 waits. The enemy wakes (state 1) within [18] and
                                    // goes dormant (state 3) beyond 6656, which is 26 tiles.
                                    case 0:
                                        {
                                            int frameDone = advanceAnimation(actorRecords, base);
                                            // Behaviour 2 circles. The angle moves 4 of 256 per
                                            // frame, one turn every 64 frames, and sinTable[(a −
                                            // 64) & 0xff] gives the vertical part a quarter turn
                                            // behind the horizontal one.
                                            if (behavior == 2) {
                                                actorRecords[base + 17] += 4;
                                                actorRecords[base + 17] &= 0xff;
                                                actorRecords[base + 8] = RandomSource.sineTable[actorRecords[base + 17]] * spriteTemplates[type + 11] >> 16;
                                                actorRecords[base + 9] = RandomSource.sineTable[actorRecords[base + 17] - 64 & 0xff] * spriteTemplates[type + 11] >> 16;
                                                moveSprite(base);
                                                if (kind == 7 && testFlag(123) != 0) {
                                                    setSpriteAction(base, 1);
                                                }
                                            } else if (behavior == 1) {
                                                moveSprite(base);
                                            } else if (kind == 2) {
                                                // In state 0, kind 2 plays closing animation 212 in
                                                // phase 4 and then resets with [20] = 32; any other
                                                // nonzero phase starts that closing. In phase 0 it
                                                // refills [14] by 4 per frame up to 1000. With flag
                                                // 127 set it leaves the state switch here and skips
                                                // the wake check.
                                                if (actorRecords[base + 17] == 4) {
                                                    if (frameDone == 1) {
                                                        actorRecords[base + 17] = 0;
                                                        actorRecords[base + 20] = 32;
                                                    }
                                                } else if (actorRecords[base + 17] != 0) {
                                                    startAnimation(actorRecords, base, 212);
                                                    actorRecords[base + 17] = 4;
                                                } else {
                                                    if (testFlag(127) != 0) {
                                                        break;
                                                    }
                                                    actorRecords[base + 14] += 4;
                                                    if (actorRecords[base + 14] > 1000) {
                                                        actorRecords[base + 14] = 1000;
                                                    }
                                                }
                                            } else if (kind == 6) {
                                                if (testFlag(13) != 0) {
                                                    setSpriteAction(base, 1);
                                                }
                                            } else if (kind == 27 && testFlag(120) != 0) {
                                                setSpriteAction(base, 1);
                                            }
                                            if (dist < actorRecords[base + 18]) {
                                                setSpriteAction(base, 1);
                                                break;
                                            }
                                            if (dist > 6656) {
                                                setSpriteAction(base, 3);
                                            }
                                            break;
                                        }
                                    case 1:
                                        behaviorDone: switch (behavior) {
                                            case 1:
                                                {
                                                    int frameDone = advanceAnimation(actorRecords, base);
                                                    switch (actorRecords[base + 17]) {
                                                        case 0:
                                                            {
                                                                // Behaviour 1 lunges when the player is within 1024
                                                                // (four tiles) on the side it faces, with a 1 in 16
                                                                // chance per frame; kind 8 never lunges. During the
                                                                // lunge the width is doubled, and it is restored
                                                                // from the type when animation [+9] + 4 ends.
                                                                if (dx < 1024 && kind != 8 && (actorRecords[base + 12] == -1)
                                                                        == (playerRecord[0] < actorRecords[base])
                                                                        && (RandomSource.next() & 0xf) == 0) {
                                                                    actorRecords[base + 17] = 1;
                                                                    startAnimation(actorRecords, base, spriteTemplates[type + 9] + 4);
                                                                    break behaviorDone;
                                                                }
                                                                moveSprite(base);
                                                                break behaviorDone;
                                                            }
                                                        case 1:
                                                            if (frameDone == 1) {
                                                                actorRecords[base + 17] = 0;
                                                                actorRecords[base + 2] = spriteTemplates[type + 1];
                                                                startAnimation(actorRecords, base, spriteTemplates[type + 9]);
                                                                break behaviorDone;
                                                            }
                                                            actorRecords[base + 2] = spriteTemplates[type + 1] << 1;
                                                            break behaviorDone;
                                                        default:
                                                            break behaviorDone;
                                                    }
                                                }
                                            case 3:
                                            case 4:
                                                {
                                                    // Behaviours 3 and 4 rise and sink on a timer. [17]
                                                    // runs 0 hidden, 1 rising, 2 up, 3 sinking, then
                                                    // back to 0. The timer [16] moves it from 0 to 1 and
                                                    // from 2 to 3, and the end of an animation moves it
                                                    // from 1 to 2 and from 3 to 0. Bit 1 of [20] is set
                                                    // on rising and cleared only on reaching 0, and the
                                                    // height is halved while the enemy moves.
                                                    int phase = actorRecords[base + 17];
                                                    actorRecords[base + 16] -= frameMillis;
                                                    int height = spriteTemplates[type];
                                                    int riseAnim = spriteTemplates[type + 9] + 1;
                                                    int fallAnim = spriteTemplates[type + 9] + 3;
                                                    if (actorRecords[base + 16] <= 0) {
                                                        phase++;
                                                        actorRecords[base + 17] = phase;
                                                        actorRecords[base + 3] = height >> 1;
                                                        if (phase == 1) {
                                                            actorRecords[base + 20] |= 1;
                                                            startAnimation(actorRecords, base, riseAnim);
                                                        } else {
                                                            startAnimation(actorRecords, base, fallAnim);
                                                        }
                                                        // The timer is refilled to one period while the
                                                        // overshoot is kept. With a period of 1500 and a
                                                        // timer of −20, −20 % 1500 is −20 in Java (the sign
                                                        // is kept), and adding the period gives 1480.
                                                        actorRecords[base + 16] %= spriteTemplates[type + 11];
                                                        actorRecords[base + 16] += spriteTemplates[type + 11];
                                                    }
                                                    // advanceAnimation runs here only in phases 1 and 3,
                                                    // so the hidden and up phases hold their frame.
                                                    if (phase != 1 && phase != 3 || advanceAnimation(actorRecords, base) != 1) {
                                                        break;
                                                    }
                                                    phase++;
                                                    int wrapped = phase & 3;
                                                    actorRecords[base + 17] = wrapped;
                                                    if (wrapped == 0) {
                                                        actorRecords[base + 20] &= ~1;
                                                        break;
                                                    }
                                                    actorRecords[base + 3] = height;
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        kindDone: switch (kind) {
                                            case 0:
                                            case 7:
                                                {
                                                    advanceAnimation(actorRecords, base);
                                                    actorRecords[base + 17] += 4;
                                                    actorRecords[base + 17] &= 0xff;
                                                    int heading = RandomSource.atan2(playerRecord[0] - actorRecords[base], -(playerRecord[1] - actorRecords[base + 1]));
                                                    // Kinds 0 and 7 circle like behaviour 2, but within
                                                    // ±32 of 256 of the heading to the player they move
                                                    // at double speed (>> 15 instead of >> 16). The
                                                    // vertical difference is passed to RandomSource.atan2
                                                    // negated.
                                                    if ((actorRecords[base + 17] + 32 - heading & 0xff) < 64) {
                                                        actorRecords[base + 8] = RandomSource.sineTable[actorRecords[base + 17]] * spriteTemplates[type + 11] >> 15;
                                                        actorRecords[base + 9] = RandomSource.sineTable[actorRecords[base + 17] - 64 & 0xff] * spriteTemplates[type + 11]
                                                                >> 15;
                                                        // Kind 7 may also fire a kind 505 when within ±16 of
                                                        // the heading, with a 1 in 8 chance per frame. It
                                                        // does so only while no 505 exists, starting the
                                                        // shot 128 below the top of its body and passing the
                                                        // current angle.
                                                        if (kind == 7 && (actorRecords[base + 17] + 16 - heading & 0xff) < 32) {
                                                            int other = 0;
                                                            int exists = 0;
                                                            for (int m = 0; m < actorCount; m++) {
                                                                if (actorRecords[other + 15] == 505) {
                                                                    exists = 1;
                                                                    break;
                                                                }
                                                                other += 25;
                                                            }
                                                            if (exists == 0 && (RandomSource.next() & 7) == 0) {
                                                                startAnimation(actorRecords, base, 241);
                                                                spawnSprite(505, actorRecords[base], actorRecords[base + 1] - actorRecords[base + 3] + 128,
                                                                        actorRecords[base + 17]);
                                                                Sound.play(4);
                                                            }
                                                        }
                                                    } else {
                                                        actorRecords[base + 8] = RandomSource.sineTable[actorRecords[base + 17]] * spriteTemplates[type + 11] >> 16;
                                                        actorRecords[base + 9] = RandomSource.sineTable[actorRecords[base + 17] - 64 & 0xff] * spriteTemplates[type + 11]
                                                                >> 16;
                                                    }
                                                    moveSprite(base);
                                                    break;
                                                }
                                            case 2:
                                                {
                                                    int frameDone = advanceAnimation(actorRecords, base);
                                                    switch (actorRecords[base + 17]) {
                                                        case 0:
                                                            // In state 1, kind 2 refills [14] by 4 per frame up
                                                            // to 1000. At 800 or more it comes out with a 1 in 8
                                                            // chance per frame, as a 752 × 752 body with [20] =
                                                            // 35. In phase 2 it goes back in below 500. While
                                                            // out it may turn at random (1 in 8 per frame), and
                                                            // it widens to 1504 if the player is on the new
                                                            // side.
                                                            actorRecords[base + 14] += 4;
                                                            if (actorRecords[base + 14] > 1000) {
                                                                actorRecords[base + 14] = 1000;
                                                            }
                                                            if (actorRecords[base + 14] >= 800 && (RandomSource.next() & 7) == 0) {
                                                                actorRecords[base + 17] = 1;
                                                                actorRecords[base + 20] = 35;
                                                                actorRecords[base + 2] = 752;
                                                                actorRecords[base + 3] = 752;
                                                                startAnimation(actorRecords, base, 210);
                                                            }
                                                            break kindDone;
                                                        case 1:
                                                            if (frameDone == 1) {
                                                                actorRecords[base + 17] = 2;
                                                            }
                                                            break kindDone;
                                                        case 2:
                                                            {
                                                                if (actorRecords[base + 14] < 500) {
                                                                    actorRecords[base + 17] = 4;
                                                                    startAnimation(actorRecords, base, 212);
                                                                    break kindDone;
                                                                }
                                                                int roll;
                                                                if (((roll = RandomSource.next()) & 7) == 0) {
                                                                    if ((roll & 0x10) == 16) {
                                                                        actorRecords[base + 12] = -1;
                                                                        if (playerRecord[0] < actorRecords[base]) {
                                                                            actorRecords[base + 2] = 1504;
                                                                        }
                                                                    } else {
                                                                        actorRecords[base + 12] = 1;
                                                                        if (playerRecord[0] > actorRecords[base]) {
                                                                            actorRecords[base + 2] = 1504;
                                                                        }
                                                                    }
                                                                    actorRecords[base + 17] = 3;
                                                                    actorRecords[base + 20] = 35;
                                                                    actorRecords[base + 3] = 752;
                                                                    startAnimation(actorRecords, base, 213);
                                                                }
                                                                break kindDone;
                                                            }
                                                        case 3:
                                                            if (frameDone == 1) {
                                                                actorRecords[base + 17] = 2;
                                                                actorRecords[base + 2] = 752;
                                                            }
                                                            break kindDone;
                                                        case 4:
                                                            if (frameDone == 1) {
                                                                actorRecords[base + 17] = 0;
                                                                actorRecords[base + 20] = 32;
                                                            }
                                                            break kindDone;
                                                        default:
                                                            break kindDone;
                                                    }
                                                }
                                            case 3:
                                                {
                                                    int frameDone = advanceAnimation(actorRecords, base);
                                                    switch (actorRecords[base + 17]) {
                                                        case 0:
                                                            // Kind 3 loops: it waits out [16], plays animation
                                                            // 224, stays active for 1000 with [20] = 3, plays
                                                            // animation 223 with [20] = 1, then waits a random
                                                            // 1000 + (r × 2000 >> 8), which is 1000–2992. Phase
                                                            // 4 forces the closing, and phase 5 holds until flag
                                                            // 120 clears.
                                                            actorRecords[base + 16] -= frameMillis;
                                                            if (actorRecords[base + 16] <= 0) {
                                                                actorRecords[base + 17] = 1;
                                                                startAnimation(actorRecords, base, 224);
                                                            }
                                                            break kindDone;
                                                        case 1:
                                                            if (frameDone == 1) {
                                                                actorRecords[base + 20] = 3;
                                                                actorRecords[base + 16] = 1000;
                                                                actorRecords[base + 17] = 2;
                                                                startAnimation(actorRecords, base, 219);
                                                            }
                                                            break kindDone;
                                                        case 2:
                                                            actorRecords[base + 16] -= frameMillis;
                                                            if (actorRecords[base + 16] <= 0) {
                                                                actorRecords[base + 17] = 3;
                                                                actorRecords[base + 20] = 1;
                                                                startAnimation(actorRecords, base, 223);
                                                            }
                                                            break kindDone;
                                                        case 3:
                                                            if (frameDone == 1) {
                                                                actorRecords[base + 17] = 0;
                                                                actorRecords[base + 16] = 1000 + ((RandomSource.next() & 0xff) * 2000 >> 8);
                                                                actorRecords[base + 20] = 1;
                                                                startAnimation(actorRecords, base, 222);
                                                            }
                                                            break kindDone;
                                                        case 4:
                                                            actorRecords[base + 17] = 5;
                                                            actorRecords[base + 20] = 1;
                                                            startAnimation(actorRecords, base, 223);
                                                            break kindDone;
                                                        case 5:
                                                            if (testFlag(120) == 0) {
                                                                actorRecords[base + 17] = 0;
                                                                actorRecords[base + 16] = 1000 + ((RandomSource.next() & 0xff) * 2000 >> 8);
                                                                actorRecords[base + 20] = 1;
                                                                startAnimation(actorRecords, base, 222);
                                                            }
                                                            break kindDone;
                                                        default:
                                                            break kindDone;
                                                    }
                                                }
                                            case 4:
                                                {
                                                    int frameDone = advanceAnimation(actorRecords, base);
                                                    switch (actorRecords[base + 17]) {
                                                        case 0:
                                                            // Kind 4 enemies take turns through flag 125. One
                                                            // may start its cycle only while that flag and flags
                                                            // 124 and 127 are all clear. It clears flag 125 at
                                                            // the end of the cycle and adds 800 to every other
                                                            // kind 4 timer still under 800.
                                                            if (testFlag(127) == 0 && testFlag(124) == 0 && testFlag(125) == 0) {
                                                                actorRecords[base + 16] -= frameMillis;
                                                                if (actorRecords[base + 16] <= 0) {
                                                                    setFlag(125, true);
                                                                    actorRecords[base + 17] = 1;
                                                                    actorRecords[base + 20] = 0;
                                                                    startAnimation(actorRecords, base, 226);
                                                                }
                                                            }
                                                            break kindDone;
                                                        case 1:
                                                            if (frameDone == 1) {
                                                                actorRecords[base + 17] = 2;
                                                                actorRecords[base + 20] = 1;
                                                                startAnimation(actorRecords, base, 227);
                                                            }
                                                            break kindDone;
                                                        case 2:
                                                            if (frameDone == 1) {
                                                                actorRecords[base + 17] = 3;
                                                                actorRecords[base + 20] = 0;
                                                                startAnimation(actorRecords, base, 228);
                                                            }
                                                            break kindDone;
                                                        case 3:
                                                            if (frameDone == 1) {
                                                                setFlag(125, false);
                                                                actorRecords[base + 17] = 0;
                                                                actorRecords[base + 20] = 4;
                                                                // 800 + (r × 2000 >> 8) gives 800 to 2792.
                                                                actorRecords[base + 16] = 800 + ((RandomSource.next() & 0xff) * 2000 >> 8);
                                                                startAnimation(actorRecords, base, 225);
                                                                int other = 0;
                                                                for (int m = 0; m < actorCount; m++) {
                                                                    if (actorRecords[other + 15] == 4 && actorRecords[other + 16] < 800) {
                                                                        actorRecords[other + 16] += 800;
                                                                    }
                                                                    other += 25;
                                                                }
                                                            }
                                                            break kindDone;
                                                        default:
                                                            break kindDone;
                                                    }
                                                }
                                            case 6:
                                                {
                                                    // Kind 6 drifts with its speed growing by
                                                    // spriteTemplates[+11] each frame, rightward and upward
                                                    // (y decreasing). It is removed once y goes below 0
                                                    // or x passes the right edge of the map.
                                                    advanceAnimation(actorRecords, base);
                                                    actorRecords[base] += actorRecords[base + 8];
                                                    actorRecords[base + 1] += actorRecords[base + 9];
                                                    actorRecords[base + 8] += spriteTemplates[actorRecords[base + 23] + 11];
                                                    actorRecords[base + 9] -= spriteTemplates[actorRecords[base + 23] + 11];
                                                    if (actorRecords[base + 1] >= 0 && actorRecords[base] <= mapWidth << 8) {
                                                        break;
                                                    }
                                                    setSpriteAction(base, 4);
                                                    break;
                                                }
                                            case 21:
                                                // Kind 21 fires a kind 500 two tiles (512) to its
                                                // right every spriteTemplates[+11]. Bit 4 of [20] is set
                                                // once the firing animation has finished and is
                                                // cleared on each shot.
                                                actorRecords[base + 16] -= frameMillis;
                                                if (actorRecords[base + 16] <= 0) {
                                                    spawnSprite(500, actorRecords[base] + 512, actorRecords[base + 1], 5);
                                                    startAnimation(actorRecords, base, spriteTemplates[type + 9]);
                                                    actorRecords[base + 20] &= ~4;
                                                    actorRecords[base + 16] = spriteTemplates[type + 11];
                                                    break;
                                                }
                                                if ((actorRecords[base + 20] & 4) == 0 && advanceAnimation(actorRecords, base) == 1) {
                                                    actorRecords[base + 20] |= 4;
                                                }
                                                break;
                                            case 22:
                                                actorRecords[base + 16] -= frameMillis;
                                                if (actorRecords[base + 16] <= 0) {
                                                    spawnSprite(501, actorRecords[base], actorRecords[base + 1], 0);
                                                    // 1000 + (r × 1000 >> 8) gives 1000 to 1996.
                                                    actorRecords[base + 16] = 1000 + ((RandomSource.next() & 0xff) * 1000 >> 8);
                                                }
                                                break;
                                            case 27:
                                            case 504:
                                                actorRecords[base + 16] -= frameMillis;
                                                if (actorRecords[base + 16] <= 0) {
                                                    int roll;
                                                    // offset is bits 8–15 of the roll times 4, so 0 to
                                                    // 1020, up to four tiles to the right. Bit 16 picks
                                                    // kind 502 or 503, and the low byte sets the next
                                                    // delay, 300 + (r × 700 >> 8), which is 300 to 997.
                                                    int offset = ((roll = RandomSource.next()) >> 8 & 0xff) << 10 >> 8;
                                                    if ((roll & 0x10000) == 0) {
                                                        spawnSprite(502, actorRecords[base] + offset, actorRecords[base + 1], 0);
                                                    } else {
                                                        spawnSprite(503, actorRecords[base] + offset, actorRecords[base + 1], 0);
                                                    }
                                                    actorRecords[base + 16] = 300 + ((roll & 0xff) * 700 >> 8);
                                                }
                                                // Kind 504 also has a lifetime in [17] that counts
                                                // down the same way as [16].
                                                if (kind == 504) {
                                                    actorRecords[base + 17] -= frameMillis;
                                                    if (actorRecords[base + 17] <= 0) {
                                                        setSpriteAction(base, 4);
                                                    }
                                                }
                                                break;
                                            case 500:
                                                // Kind 500 lives for [17] frames and moves only
                                                // horizontally.
                                                actorRecords[base + 17]--;
                                                if (actorRecords[base + 17] <= 0) {
                                                    setSpriteAction(base, 4);
                                                    break;
                                                }
                                                actorRecords[base + 10] = actorRecords[base];
                                                actorRecords[base] += actorRecords[base + 8];
                                                break;
                                            case 501:
                                            case 502:
                                            case 503:
                                                // The falling kinds use the player's gravity (14,
                                                // cap 250) and are removed once their top is below
                                                // the map.
                                                actorRecords[base + 9] += 14;
                                                if (actorRecords[base + 9] > 250) {
                                                    actorRecords[base + 9] = 250;
                                                }
                                                actorRecords[base + 11] = actorRecords[base + 1];
                                                actorRecords[base + 1] += actorRecords[base + 9];
                                                if (actorRecords[base + 1] > (mapHeight << 8) + actorRecords[base + 3]) {
                                                    setSpriteAction(base, 4);
                                                }
                                                break;
                                            case 505:
                                            case 506:
                                                {
                                                    advanceAnimation(actorRecords, base);
                                                    // A projectile ends (state 2) when moveSprite reports
                                                    // a hit. Kind 506 also hits other enemies with bit 2
                                                    // in [20] that are not in states 2–4; for kind 8
                                                    // targets the box reaches 300 higher. It damages the
                                                    // first one found by its own spriteTemplates[+7] and
                                                    // stops.
                                                    if (moveSprite(base)) {
                                                        setSpriteAction(base, 2);
                                                        break;
                                                    }
                                                    if (kind == 506) {
                                                        int other = 0;
                                                        for (int m = 0; m < actorCount; m++) {
                                                            if ((actorRecords[other + 20] & 2) != 0 && actorRecords[other + 13] != 4
                                                                    && actorRecords[other + 13] != 3 && actorRecords[other + 13] != 2
                                                                    && (actorRecords[other + 15] == 8
                                                                    && actorRecords[other + 1] - 300 - actorRecords[other + 3] < actorRecords[base + 1]
                                                                    || actorRecords[other + 1] - actorRecords[other + 3] < actorRecords[base + 1])
                                                                    && actorRecords[other] - (actorRecords[other + 2] >> 1)
                                                                    < actorRecords[base] + (actorRecords[base + 2] >> 1) && actorRecords[other]
                                                                    + (actorRecords[other + 2] >> 1) > actorRecords[base] - (actorRecords[base + 2] >> 1)
                                                                    && actorRecords[other + 1] > actorRecords[base + 1] - actorRecords[base + 3]) {
                                                                setSpriteAction(base, 2);
                                                                damageSprite(other, spriteTemplates[actorRecords[base + 23] + 7]);
                                                                break;
                                                            }
                                                            other += 25;
                                                        }
                                                    }
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        // An active enemy goes back to waiting once it is beyond
                                        // its wake distance.
                                        if (dist > actorRecords[base + 18]) {
                                            setSpriteAction(base, 0);
                                        }
                                        break;
                                    case 2:
                                        {
                                            // Dying ends in state 4 when the animation finishes.
                                            // Kinds 0 and 7 slow by 20 per frame and fall, and
                                            // kind 7 falling below the map sets flag 127.
                                            int frameDone = advanceAnimation(actorRecords, base);
                                            if (frameDone == 1) {
                                                setSpriteAction(base, 4);
                                                break;
                                            }
                                            if (kind != 0 && kind != 7) {
                                                break;
                                            }
                                            if (actorRecords[base + 12] == 1) {
                                                actorRecords[base + 8] -= 20;
                                                if (actorRecords[base + 8] < 0) {
                                                    actorRecords[base + 8] = 0;
                                                }
                                            } else {
                                                actorRecords[base + 8] += 20;
                                                if (actorRecords[base + 8] > 0) {
                                                    actorRecords[base + 8] = 0;
                                                }
                                            }
                                            actorRecords[base + 9] += 14;
                                            if (actorRecords[base + 9] > 250) {
                                                actorRecords[base + 9] = 250;
                                            }
                                            moveSprite(base);
                                            if (kind == 7 && actorRecords[base + 1] - actorRecords[base + 3] > mapHeight << 8) {
                                                setSpriteAction(base, 4);
                                                setFlag(127, true);
                                            }
                                            break;
                                        }
                                    case 3:
                                        // A dormant enemy wakes to waiting within 26 tiles, the
                                        // same 6656 limit that put it to sleep.
                                        if (dist < 6656) {
                                            setSpriteAction(base, 0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Remove enemies marked as gone (state 5)
                            for (int n = actorCount - 1; n >= 0; n--) {
                                if (actorRecords[n * 25 + 13] == 5) {
                                    int dst;
                                    // The loop walks downward so that shifting the later records
                                    // over a removed one skips none. Each removal copies every
                                    // following record 25 ints down and shortens actorCount by
                                    // one.
                                    int src = (dst = n * 25) + 25;
                                    int end = --actorCount * 25;
                                    while (dst < end) {
                                        actorRecords[dst++] = actorRecords[src++];
                                    }
                                }
                            }
                            // sequenceFlags[3] is only cleared here.
                            if (sequenceFlags[3] != 0) {
                                sequenceFlags[3] = 0;
                            }
                            int base = 0;
                            // Object records are 20 ints, and bit 1 of [13] marks an active one.
                            // Bit 0x100 makes it fall by 14 per frame with no speed cap, and it is
                            // deactivated below the map.
                            for (int n = 0; n < entityCount; n++) {
                                if ((entityRecords[base + 13] & 1) != 0) {
                                    if (entityRecords[base + 6] != 0) {
                                        advanceAnimation(entityRecords, base);
                                    }
                                    if ((entityRecords[base + 13] & 0x100) != 0) {
                                        entityRecords[base + 9] += 14;
                                        entityRecords[base + 11] = entityRecords[base + 1];
                                        entityRecords[base + 1] += entityRecords[base + 9];
                                        if (entityRecords[base + 1] > mapHeight << 8) {
                                            entityRecords[base + 13] &= ~1;
                                        }
                                    }
                                    // Bit 0x400 opens the object: [19] drops by 60 per frame until
                                    // it is within 60 of −height × 256, and then the opening ends
                                    // and flag [14] is set. With height 2 the limit is −452, so
                                    // the steps stop at −480. Bit 0x800 closes it by 90 per frame
                                    // back to 0. Bit 0x200 is set while either one moves.
                                    if ((entityRecords[base + 13] & 0x400) != 0) {
                                        if (entityRecords[base + 19] > -(entityRecords[base + 3] << 8) + 60) {
                                            entityRecords[base + 13] |= 0x200;
                                            entityRecords[base + 19] -= 60;
                                        } else {
                                            entityRecords[base + 13] &= ~0x600;
                                            setFlag(entityRecords[base + 14], true);
                                        }
                                    } else if ((entityRecords[base + 13] & 0x800) != 0) {
                                        entityRecords[base + 19] += 90;
                                        if (entityRecords[base + 19] < 0) {
                                            entityRecords[base + 13] |= 0x200;
                                        } else {
                                            entityRecords[base + 13] &= ~0xa00;
                                            entityRecords[base + 19] = 0;
                                        }
                                    }
                                }
                                base += 20;
                            }
                            // flagTimers count down by frameMillis and set flags 100–107 when they
                            // run out; 0 means the timer is stopped.
                            for (int n = 0; n < 8; n++) {
                                if (flagTimers[n] > 0) {
                                    flagTimers[n] -= frameMillis;
                                    if (flagTimers[n] <= 0) {
                                        flagTimers[n] = 0;
                                        setFlag(n + 100, true);
                                    }
                                }
                            }
                            // Scripts run every play frame, after the world update.
                            runScript();
                            if ((keyState & 0x20) != 0) {
                                keyState = 0;
                                GameLogic.showMessage(1);
                                playMode = 1;
                            }
                            // playerRecord[19] adds up play time in frameMillis units.
                            playerRecord[19] += frameMillis;
                            return;
                        }
                    case 1:
                        // While the HUD has control, keys go to it and nothing in the world moves.
                        GameLogic.hudVisit = 1;
                        keyState = GameLogic.update(keyState);
                        return;
                    case 2:
                        // playMode 2 is the return from the HUD. If the player was exiting
                        // (action 29), the level end takes over.
                        if (playerRecord[13] == 29) {
                            playMode = 3;
                            runScript();
                            return;
                        }
                        playMode = 0;
                        GameLogic.setSoftKeys(4, 1);
                        if (useItemPending) {
                            useItemPending = false;
                            int rejected = 1;
                            int item = chosenItem;
                            int reason = 0;
                            checked: {
                                // Items are refused with reason 0 while the current action has
                                // actionFlags bit 1. Items 1 and 2 heal 300 and 800 up to 1000 and
                                // are refused at full health (reason 9). An item with bit 0 of
                                // itemInfo byte 0 is equipped, and if column 0 of one of the four
                                // weaponStats rows names it, that row becomes the weapon. Item 14
                                // is always refused (reason 14). Any other item is accepted only
                                // while standing, walking or skidding on the socket tile that
                                // matches itemInfo byte 3 (tile − 115), and then starts action 43.
                                if ((actionFlags[playerRecord[13]] & 1) == 0) {
                                    if (item == 0) {
                                        GameLogic.showMessage(10);
                                        playMode = 1;
                                        rejected = 0;
                                    } else if (item == 1) {
                                        reason = 9;
                                        if (playerRecord[17] < 1000) {
                                            playerRecord[17] += 300;
                                            if (playerRecord[17] > 1000) {
                                                playerRecord[17] = 1000;
                                            }
                                            subtractCounter(item);
                                            rejected = 0;
                                        }
                                    } else if (item == 2) {
                                        reason = 9;
                                        if (playerRecord[17] < 1000) {
                                            playerRecord[17] += 800;
                                            if (playerRecord[17] > 1000) {
                                                playerRecord[17] = 1000;
                                            }
                                            subtractCounter(item);
                                            rejected = 0;
                                        }
                                    } else {
                                        if ((itemInfo[item * 6] & 1) != 0) {
                                            equippedItem = item;
                                            rejected = 0;
                                            int weapon = 0;
                                            while (true) {
                                                if (weapon >= 4) {
                                                    break checked;
                                                }
                                                if (weaponStats[weapon * 5] == item) {
                                                    weaponState[0] = weapon;
                                                    break checked;
                                                }
                                                weapon++;
                                            }
                                        }
                                        if (item == 11) {
                                            GameLogic.showMessage(16);
                                            playMode = 1;
                                            rejected = 0;
                                        } else if (item == 14) {
                                            reason = 14;
                                        } else if (playerRecord[13] == 0 || playerRecord[13] == 1 || playerRecord[13] == 31) {
                                            int tileHere = mapCells[(playerRecord[1] >> 8) * mapWidth + (playerRecord[0] >> 8) + 2] & 0xff;
                                            byte slot;
                                            if (tileClasses[tileHere] == 6 && (slot = itemInfo[item * 6 + 3]) >= 0 && slot == tileHere - 115) {
                                                rejected = 0;
                                                applyAction(43);
                                                actionTarget = item;
                                            }
                                        }
                                    }
                                }
                            }
                            // A refusal shows HUD message 9 with parameters 14, the reason, and 9.
                            if (rejected != 0) {
                                GameLogic.vars[100] = 14;
                                GameLogic.vars[101] = reason;
                                GameLogic.vars[102] = 9;
                                GameLogic.showMessage(9);
                                playMode = 1;
                            } else {
                                // Every accepted item, the healing ones included, is passed on to
                                // setHighlightIndex.
                                setHighlightIndex(item);
                            }
                            // A pause asked for during the HUD visit takes effect only if the item
                            // did not already send the game back to the HUD.
                            if (pauseRequested && playMode == 0) {
                                pauseRequested = false;
                                playMode = 1;
                                return;
                            }
                            break;
                        }
                        runScript();
                        return;
                    case 3:
                        // The level end waits for the script queue to empty. In mode 0 progress is
                        // saved before currentLevel moves on.
                        if (scriptRegs[0] == 0) {
                            if (gameMode == 0) {
                                GameLogic.saveProgress(currentLevel);
                            }
                            // The next level in mode 0 clears flags and mapFlagBits as a level jump
                            // does, but only drops items with bit value 2 in byte 0 and grants
                            // nothing by level range. Play restarts at map 0, entry 0, with the
                            // play clock and flagTimers reset.
                            if (++currentLevel < 8 && gameMode == 0) {
                                for (int n = 0; n < 32; n++) {
                                    if (n < 16 || n > 23) {
                                        globalFlagBits[n] = 0;
                                    }
                                }
                                for (int n = 0; n < 64; n++) {
                                    mapFlagBits[n] = 0;
                                }
                                for (int item = 0; item < 27; item++) {
                                    if ((itemInfo[item * 6] & 2) != 0) {
                                        itemAmounts[item] = 0;
                                        setFlag(item + 128, false);
                                    }
                                }
                                GameLogic.resetStats();
                                loadMap(0);
                                enterZone(0);
                                playerRecord[19] = 0;
                                for (int n = 0; n < 8; n++) {
                                    flagTimers[n] = 0;
                                }
                                shownTimerIndex = -1;
                                scriptRegs[0] = 0;
                                conversationId = -1;
                                if (gameMode == 4) {
                                    setFlag(160, true);
                                    GameLogic.addItem(10);
                                }
                                setFlag(97, true);
                                runScript();
                                saveState(0);
                                levelStartMode = 3;
                                enterPhase(6);
                            } else {
                                Platform.submit("ddltomb8cp");
                                // Past the last level, or outside mode 0, the final screen
                                // (playMode 5) is set up.
                                GameLogic.setSoftKeys(6, 4);
                                creditsScrollY = 220;
                                // creditsEndY = 33 − Σ(creditLineGaps[n] × 5 + GameLogic.glyphSpacing()) over
                                // all 45 entries; codeValue is called once per entry.
                                int sum = 0;
                                for (int n = 0; n < 45; n++) {
                                    sum = sum + creditLineGaps[n] * 5 + GameLogic.glyphSpacing();
                                }
                                creditsEndY = 44 - sum - 11;
                                // lastScrollTime keeps uptimeMillis as it stood at this moment.
                                lastScrollTime = uptimeMillis;
                                playMode = 5;
                                Sound.reset();
                                if (Sound.isPlaying()) {
                                    Sound.stopAll();
                                }
                            }
                        }
                        // Scripts keep running in playMode 3, and the HUD key still works until
                        // the queue drains.
                        runScript();
                        if ((keyState & 0x20) != 0) {
                            keyState = 0;
                            GameLogic.showMessage(0);
                            playMode = 1;
                            return;
                        }
                        break;
                    case 4:
                        // This HUD visit resumes play when handleKeys sets playMode 2, and then
                        // goes straight back to play.
                        GameLogic.hudVisit = 1;
                        keyState = GameLogic.update(keyState);
                        if (playMode == 2) {
                            playMode = 0;
                            GameLogic.setSoftKeys(4, 1);
                            runScript();
                            return;
                        }
                        break;
                    case 5:
                        // The final screen leaves for state 4 on either action key.
                        if ((keyState & 0x40) == 0 && (keyState & 0x10) == 0) {
                            break;
                        }
                        playMode = 1;
                        enterPhase(4);
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                // Puzzle mode. puzzleMode picks the puzzle: 1 pipes, 2 wires, 3 dials, 4 cogs.
                // flags 6 restarts it, 4 wins it at once and 7 loses it. finished is 1 while
                // playing, 2 after a win and 3 after a loss.
                if (sequenceFlags[6] != 0) {
                    switch (puzzleMode) {
                        case MODE_PIPES:
                            loadBoard(1);
                            break;
                        case MODE_WIRES:
                            restoreCellState(1);
                            break;
                        case MODE_DIALS:
                            unpackBoard(1);
                            break;
                        case MODE_COGS:
                            restoreCogs(1);
                            break;
                        default:
                            break;
                    }
                    sequenceFlags[6] = 0;
                }
                if (sequenceFlags[4] != 0) {
                    endPuzzle(2);
                    sequenceFlags[4] = 0;
                }
                if (sequenceFlags[7] != 0) {
                    puzzlePhase = 3;
                    sequenceFlags[7] = 0;
                }
                if (++puzzleTicks >= 100) {
                    puzzleTicks = 0;
                }
                if (puzzlePhase != 1) {
                    // After the end, endDelay counts down in frames before updateLevelRecord runs;
                    // either action key, once debounced, cuts it to 0.
                    if (isKeyDebounced() && ((keyState & 0x10) != 0 || (keyState & 0x40) != 0)) {
                        endDelay = 0L;
                        keyState = 0;
                    }
                    if ((endDelay -= 1L) <= 0L) {
                        endDelay = 0L;
                    }
                    if (endDelay <= 0L) {
                        switch (puzzlePhase) {
                            case 2:
                                updateLevelRecord(true);
                                break;
                            case 3:
                                updateLevelRecord(false);
                                break;
                            default:
                                break;
                        }
                    }
                }
                switch (puzzleMode) {
                    case MODE_PIPES:
                        // Pipes: every third frame, the glow level in bits 8–11 of each cell with
                        // bits 0x10 and 0x20 set rises by one, up to 3.
                        if (glowTimer > 0) {
                            glowTimer--;
                        }
                        if (glowTimer == 0) {
                            glowTimer = 3;
                            for (int col = 0; col <= 4; col++) {
                                for (int row = 0; row <= 4; row++) {
                                    int cell = row * 5 + col;
                                    int glow;
                                    if ((pipeCells[cell] & 0x20) != 0 && (pipeCells[cell] & 0x10) != 0
                                            && (glow = (pipeCells[cell] & 0xf00) >>> 8) < 3) {
                                        glow++;
                                        pipeCells[cell] = pipeCells[cell] & ~0xf00 | glow << 8;
                                    }
                                }
                            }
                        }
                        if (puzzlePhase == 1 && isKeyDebounced()) {
                            // A cell can be pressed only when bits 0x20 and 0x40 are clear and its
                            // low four bits are not 15. A solved board wins before the move is
                            // charged, and using the last move loses.
                            if (((keyState & 0x10) != 0 || (keyState & 0x40) != 0) && (pipeCells[puzzleCursor] & 0x60) == 0 && (pipeCells[puzzleCursor] & 0xf) != 15) {
                                rotateCell(puzzleCursor, 1);
                                propagatePower();
                                if (allLinked()) {
                                    endPuzzle(2);
                                    break;
                                }
                                formatStatus(--movesLeft, moveLimit);
                                if (movesLeft <= 0) {
                                    movesLeft = 0;
                                    endPuzzle(3);
                                    break;
                                }
                                glowTimer = 3;
                            }
                            // The cursor wraps round the 5 × 5 grid in all four directions; cell =
                            // row × 5 + col.
                            int col = puzzleCursor % 5;
                            int row = puzzleCursor / 5;
                            if ((keyState & 4) != 0 && --row < 0) {
                                row = 4;
                            }
                            if ((keyState & 2) != 0 && ++col > 4) {
                                col = 0;
                            }
                            if ((keyState & 8) != 0 && ++row > 4) {
                                row = 0;
                            }
                            if ((keyState & 1) != 0 && --col < 0) {
                                col = 4;
                            }
                            puzzleCursor = row * 5 + col;
                        }
                        break;
                    case MODE_WIRES:
                        if (puzzlePhase == 1 && isKeyDebounced()) {
                            // lastWireCursor follows the cursor only onto cells that are not fixed.
                            if (!isCornerEdge(puzzleCursor)) {
                                lastWireCursor = puzzleCursor;
                            }
                            if ((keyState & 0x10) != 0 || (keyState & 0x40) != 0) {
                                if (selectedWireSlot == -1) {
                                    if ((wireSlots[puzzleCursor] & 0xff0) >>> 4 != 0) {
                                        selectedWireSlot = puzzleCursor;
                                    }
                                } else {
                                    int partner;
                                    // Wires: bits 0–3 of wireSlots are a colour and bits 4–11 the
                                    // index of the linked cell. After picking a linked cell, a
                                    // cell of the same colour outside the partner's group takes
                                    // over the link: the three old links are cleared and the
                                    // partner and the new cell are linked to each other.
                                    if ((wireSlots[puzzleCursor] & 0xf) == (wireSlots[selectedWireSlot] & 0xf)
                                            && edgeSide(partner = (wireSlots[selectedWireSlot] & 0xff0) >>> 4) != edgeSide(puzzleCursor)) {
                                        wireSlots[selectedWireSlot] &= ~0xff0;
                                        wireSlots[partner] &= ~0xff0;
                                        wireSlots[puzzleCursor] &= ~0xff0;
                                        wireSlots[partner] |= puzzleCursor << 4;
                                        wireSlots[puzzleCursor] |= partner << 4;
                                        if (countCrossings() == 0) {
                                            endPuzzle(2);
                                            break;
                                        }
                                        // Picking the selected cell again relinks it without
                                        // charging a move.
                                        if (selectedWireSlot != puzzleCursor) {
                                            formatStatus(--movesLeft, moveLimit);
                                            if (movesLeft <= 0) {
                                                movesLeft = 0;
                                                endPuzzle(3);
                                                break;
                                            }
                                        }
                                    }
                                    selectedWireSlot = -1;
                                }
                            }
                            if ((keyState & 4) != 0) {
                                puzzleCursor = ringStep(puzzleCursor, 0);
                            }
                            if ((keyState & 8) != 0) {
                                puzzleCursor = ringStep(puzzleCursor, 2);
                            }
                            if ((keyState & 1) != 0) {
                                puzzleCursor = ringStep(puzzleCursor, 3);
                            }
                            if ((keyState & 2) != 0) {
                                puzzleCursor = ringStep(puzzleCursor, 1);
                            }
                        }
                        break;
                    case MODE_DIALS:
                        {
                            // Dials: board has 7 ints per cell, with sides [0]–[3] and the type in
                            // [4]: 2 and 3 let the search pass, 3 is a piece the cursor can select
                            // and rotate, and 4 is a goal. The countdown runs before the round.
                            int col = puzzleCursor % 5;
                            int row = puzzleCursor / 5;
                            boolean wasStarted = dialsSettled;
                            if (puzzlePhase == 1 && (!dialsSettled || isKeyDebounced())) {
                                // When the countdown ends with elapsed above 20, isSolved
                                // decides the round at once.
                                if (!dialsSettled && --dialTurnTimer < 0) {
                                    dialTurnTimer = 0;
                                    dialsSettled = true;
                                    settleBoard();
                                    if (settlePasses > 20) {
                                        if (isSolved()) {
                                            endPuzzle(2);
                                            break;
                                        }
                                        endPuzzle(3);
                                        break;
                                    }
                                }
                                // This runs on the frame the round starts. A solved board wins, a
                                // board with no move left loses, and otherwise one move is
                                // charged.
                                if (dialsSettled && !wasStarted) {
                                    if (isSolved()) {
                                        endPuzzle(2);
                                        break;
                                    }
                                    // dialScratch layout: start cells (type 3) from index 0, goal
                                    // cells (type 4) from index 4, the search queue from 32 and
                                    // the visited marks at 57–81. Indices 25–49 are zeroed before
                                    // each search as well.
                                    int starts = 0;
                                    int goals = 0;
                                    for (int cell = 0; cell < 25; cell++) {
                                        if (dialBoard[cell * 7 + 4] == 3) {
                                            dialScratch[starts] = cell;
                                            starts++;
                                        }
                                    }
                                    for (int cell = 0; cell < 25; cell++) {
                                        if (dialBoard[cell * 7 + 4] == 4) {
                                            dialScratch[goals + 4] = cell;
                                            goals++;
                                        }
                                    }
                                    // Breadth-first search: does a move still remain for the player?
                                    int goal = 0;
                                    int found;
                                    search: while (true) {
                                        if (goal < goals) {
                                            int reached = 0;
                                            for (int s = 0; s < starts; s++) {
                                                int goalCell = dialScratch[goal + 4];
                                                int origin = dialScratch[s];
                                                int head = 0;
                                                int side = 0;
                                                int reachable;
                                                // For each goal every start is tested. If a side of
                                                // the goal that has a value touches a blocked cell,
                                                // the start is settled at once with reachable = 0.
                                                // Otherwise a breadth-first search spreads from the
                                                // start through unblocked cells of type 2 or 3.
                                                // Neighbours are queued whatever their type.
                                                // reachable ends as 0 when the goal is taken off the
                                                // queue and as 1 when the queue runs dry, so reached
                                                // counts the starts that are cut off from this goal.
                                                while (true) {
                                                    if (side >= 4) {
                                                        for (int m = 0; m < 25; m++) {
                                                            dialScratch[m + 57] = 0;
                                                        }
                                                        for (int m = 0; m < 25; m++) {
                                                            dialScratch[m + 25] = 0;
                                                        }
                                                        dialScratch[32] = origin;
                                                        dialScratch[origin + 57] = 1;
                                                        int tail = 1;
                                                        while (true) {
                                                            if (head >= tail) {
                                                                reachable = 1;
                                                                break;
                                                            }
                                                            int current;
                                                            if ((current = dialScratch[head + 32]) == goalCell) {
                                                                reachable = 0;
                                                                break;
                                                            }
                                                            if ((dialBoard[current * 7 + 4] == 2 || dialBoard[current * 7 + 4] == 3)
                                                                    && !isLinked(current)) {
                                                                for (int dir = 0; dir < 4; dir++) {
                                                                    int next = adjacentCell(current, dir);
                                                                    if (dialScratch[next + 57] == 0) {
                                                                        dialScratch[tail + 32] = next;
                                                                        tail++;
                                                                        dialScratch[next + 57] = 1;
                                                                    }
                                                                }
                                                            }
                                                            head++;
                                                        }
                                                        break;
                                                    }
                                                    if (dialBoard[goalCell * 7 + side] != 0 && isLinked(adjacentCell(goalCell, side))) {
                                                        reachable = 0;
                                                        break;
                                                    }
                                                    side++;
                                                }
                                                if (reachable != 0) {
                                                    reached++;
                                                }
                                            }
                                            // A goal that is cut off from every start ends the
                                            // search with found = 0, and the puzzle is lost. If no
                                            // goal is cut off like that, the board still has a
                                            // move only when some unblocked start has an unblocked
                                            // neighbour that shares any side value with it.
                                            if (reached != starts) {
                                                goal++;
                                                continue;
                                            }
                                        } else {
                                            for (int s = 0; s < starts; s++) {
                                                int cell;
                                                if (!isLinked(cell = dialScratch[s])) {
                                                    for (int dir = 0; dir < 4; dir++) {
                                                        int next;
                                                        if (!isLinked(next = adjacentCell(cell, dir))) {
                                                            for (int a = 0; a < 4; a++) {
                                                                for (int b = 0; b < 4; b++) {
                                                                    if (dialBoard[cell * 7 + a] == dialBoard[next * 7 + b]) {
                                                                        found = 1;
                                                                        break search;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        found = 0;
                                        break;
                                    }
                                    if (found == 0) {
                                        endPuzzle(3);
                                        break;
                                    }
                                    formatStatus(--movesLeft, moveLimit);
                                    if (movesLeft <= 0) {
                                        movesLeft = 0;
                                        endPuzzle(3);
                                        break;
                                    }
                                }
                                if (dialsSettled) {
                                    // Action on a rotatable piece toggles rotate mode. Left or
                                    // right then turns the piece one step, leaves the mode and
                                    // resets elapsed and lastDebounceKeys.
                                    if (((keyState & 0x10) != 0 || (keyState & 0x40) != 0) && dialBoard[puzzleCursor * 7 + 4] == 3) {
                                        dialRotateMode = !dialRotateMode;
                                    }
                                    if (dialRotateMode) {
                                        if ((keyState & 1) != 0) {
                                            dialRotateMode = false;
                                            pushCell(puzzleCursor, -1);
                                            settlePasses = 0;
                                            lastDebounceKeys = 0;
                                        }
                                        if ((keyState & 2) != 0) {
                                            dialRotateMode = false;
                                            pushCell(puzzleCursor, 1);
                                            settlePasses = 0;
                                            lastDebounceKeys = 0;
                                        }
                                        break;
                                    }
                                    // A direction key jumps to the next rotatable piece in that
                                    // line. The scan stops at row or column 0 going up or left,
                                    // and at 3 going down or right.
                                    int moved = 0;
                                    int newCol = col;
                                    int newRow = row;
                                    scan: {
                                        if ((keyState & 4) != 0) {
                                            int target;
                                            do {
                                                if (newRow <= 0) {
                                                    break scan;
                                                }
                                                newRow--;
                                                target = newRow * 5 + newCol;
                                            } while (dialBoard[target * 7 + 4] != 3);
                                            puzzleCursor = target;
                                            moved = 1;
                                        } else if ((keyState & 8) != 0) {
                                            int target;
                                            do {
                                                if (newRow >= 3) {
                                                    break scan;
                                                }
                                                newRow++;
                                                target = newRow * 5 + newCol;
                                            } while (dialBoard[target * 7 + 4] != 3);
                                            puzzleCursor = target;
                                            moved = 1;
                                        } else if ((keyState & 1) != 0) {
                                            int target;
                                            do {
                                                if (newCol <= 0) {
                                                    break scan;
                                                }
                                                newCol--;
                                                target = newRow * 5 + newCol;
                                            } while (dialBoard[target * 7 + 4] != 3);
                                            puzzleCursor = target;
                                            moved = 1;
                                        } else if ((keyState & 2) != 0) {
                                            int target;
                                            do {
                                                if (newCol >= 3) {
                                                    break scan;
                                                }
                                                newCol++;
                                                target = newRow * 5 + newCol;
                                            } while (dialBoard[target * 7 + 4] != 3);
                                            puzzleCursor = target;
                                            moved = 1;
                                        }
                                    }
                                    // If the line scan found nothing, left or up steps backward
                                    // and right or down forward through the 25 cells, wrapping,
                                    // until a rotatable piece is reached.
                                    if (moved == 0) {
                                        if ((keyState & 1) != 0 || (keyState & 4) != 0) {
                                            do {
                                                if (--puzzleCursor < 0) {
                                                    puzzleCursor = 24;
                                                }
                                            } while (dialBoard[puzzleCursor * 7 + 4] != 3);
                                        }
                                        if ((keyState & 2) == 0 && (keyState & 8) == 0) {
                                            break;
                                        }
                                        do {
                                            if (++puzzleCursor >= 25) {
                                                puzzleCursor = 0;
                                            }
                                        } while (dialBoard[puzzleCursor * 7 + 4] != 3);
                                    }
                                }
                            }
                            break;
                        }
                    case MODE_COGS:
                        // Cogs: cog records are 5 ints with the size in [2]. After a win,
                        // cogWinTimer counts up to 6 frames.
                        if (puzzlePhase == 2 && cogWinTimer < 6) {
                            cogWinTimer++;
                        }
                        if (puzzlePhase == 1 && isKeyDebounced()) {
                            if ((keyState & 0x10) != 0 || (keyState & 0x40) != 0) {
                                if (pickedCog != -1) {
                                    // Slot 0 and the empty slot cannot be picked, and a swap needs
                                    // two different slots of different colours.
                                    if (puzzleCursor != 0 && puzzleCursor != driveCog && puzzleCursor != pickedCog && cogData[puzzleCursor * 5 + 2] != cogData[pickedCog * 5 + 2]) {
                                        swapRadius(puzzleCursor, pickedCog);
                                        if (reachesFirstCog()) {
                                            endPuzzle(2);
                                            break;
                                        }
                                        formatStatus(--movesLeft, moveLimit);
                                        if (movesLeft <= 0) {
                                            movesLeft = 0;
                                            endPuzzle(3);
                                            break;
                                        }
                                    }
                                    pickedCog = -1;
                                } else if (puzzleCursor != 0 && puzzleCursor != driveCog) {
                                    pickedCog = puzzleCursor;
                                }
                            }
                            if ((keyState & 4) != 0) {
                                puzzleCursor = findNeighbor(puzzleCursor, true, -1);
                                break;
                            }
                            if ((keyState & 8) != 0) {
                                puzzleCursor = findNeighbor(puzzleCursor, true, 1);
                                break;
                            }
                            if ((keyState & 1) != 0) {
                                puzzleCursor = findNeighbor(puzzleCursor, false, -1);
                                break;
                            }
                            if ((keyState & 2) != 0) {
                                puzzleCursor = findNeighbor(puzzleCursor, false, 1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Once the end delay is over, a pending returnMode (−1 means none) takes over;
                // otherwise message 2 is shown.
                if (puzzlePhase != 1 && endDelay == 0L) {
                    if (returnMode != -1) {
                        gameMode = returnMode;
                        enterPhase(6);
                        return;
                    }
                    GameLogic.showMessage(2);
                    enterPhase(10);
                }
                break;
            case 2:
            case 5:
                // Ending sequence, driven by rideStep. Step 0 waits rideCountdown frames, then sets
                // the scroll range from −riderState[0] to riderState[0] + 4096. In step 1
                // rideTime grows by frameMillis. Step 2 waits, then runs 4, then 5 (message 3),
                // then 6.
                playMode = 0;
                switch (rideStep) {
                    case 0:
                        if (rideCountdown > 0) {
                            rideCountdown--;
                        } else {
                            courseStartOffset = -riderState[0];
                            generatedUpTo = riderState[0] + 4096;
                            rideTime = 0;
                            rideStep = 1;
                        }
                        updateRide();
                        sortEntities();
                        return;
                    case 1:
                        rideTime += frameMillis;
                        updateRide();
                        sortEntities();
                        return;
                    case 2:
                        if (rideCountdown > 0) {
                            rideCountdown--;
                        } else {
                            rideStep = 4;
                        }
                        updateRide();
                        sortEntities();
                        return;
                    case 3:
                        // Step 3 shows message 8 with byte 3 of the level's levelInfo entry and
                        // restarts the sequence at step 0.
                        GameLogic.vars[100] = 31;
                        GameLogic.vars[101] = levelInfo[currentLevel * 6 + 3];
                        GameLogic.vars[102] = 10;
                        GameLogic.showMessage(8);
                        enterPhase(10);
                        rideStep = 0;
                        return;
                    case 4:
                        rideStep = 5;
                        return;
                    case 5:
                        GameLogic.showMessage(3);
                        enterPhase(10);
                        rideStep = 6;
                        return;
                    case 6:
                        // From mode 2 the game goes on into normal play at the next level while
                        // levels remain; otherwise it goes to state 4.
                        if (gameMode == 2) {
                            GameLogic.saveProgress(currentLevel);
                        }
                        currentLevel++;
                        if (gameMode == 2 && currentLevel < 8) {
                            gameMode = 0;
                            levelStartMode = 3;
                            enterPhase(6);
                            return;
                        }
                        enterPhase(4);
                        return;
                    case 7:
                        // Step 7 shows message 8 with failReason, and step 8 then closes the ending.
                        GameLogic.vars[100] = 45;
                        GameLogic.vars[101] = failReason;
                        GameLogic.vars[102] = 10;
                        GameLogic.showMessage(8);
                        enterPhase(10);
                        rideStep = 8;
                        return;
                    case 8:
                        resetRide();
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

	private static void loadStage(int stage) {
		try {
			switch (stage) {
				case 0:
					(playerRecord = new int[20])[0] = 2560;
					playerRecord[1] = 2560;
					// Width 496 and height 1008 stay just under 2 and 4 tiles (512 and 1024).
					playerRecord[2] = 496;
					playerRecord[3] = 1008;
					playerRecord[12] = 1;
					playerRecord[13] = 0;
					playerRecord[17] = 1000;
					(weaponState = new int[3])[0] = 0;
					weaponState[1] = 0;
					weaponState[2] = 0;
					flagTimers = new int[8];
					scriptRegs = new int[6];
					for (int i = 0; i < 6; i++) {
						scriptRegs[i] = 0;
					}
					scriptStack = new int[48];
					for (int i = 0; i < 48; i++) {
						scriptStack[i] = 0;
					}
					scriptDepth = 0;
					scriptRegs[0] = -1;
					itemAmounts = new int[32];
					actorCount = 0;
					flaggedActorCount = 0;
					actorRecords = new int[1000];
					markerPositions = new int[100];
					doorTargets = new int[28];
					entityRecords = new int[480];
					blockRecords = new int[48];
					blockSavedCells = new byte[120];
					switchOwners = new int[8];
					playerHitMarkPending = false;
					playerHitMarkShown = false;
					hitMarks = new int[4];
					boatRun = new int[10];
					trackSides = new int[128];
					trackPoints = new int[256];
					trackPointCount = 0;
					tracks = new int[64];
					trackCount = 0;
					ropeAnchor = new int[2];
					grabPoint = new int[2];
					spriteTemplates = ResourceLoader.loadInts("/bad.bin");
					conversations = ResourceLoader.loadBytes("/conv.bin");
					itemInfo = ResourceLoader.loadBytes("/itm.bin");
					tileClasses = ResourceLoader.loadBytes("/ct.bin");
					// Modes 0 and 4 get cameraState, and modes 2 and 5 reset generatedUpTo.
					switch (gameMode) {
						case 0:
						case 4:
							cameraState = new int[14];
							return;
						case 1:
							return;
						case 2:
						case 5:
							generatedUpTo = 0;
							break;
						default:
							break;
					}
					return;
				case 1:
					{
						int levelNo = currentLevel;
						mapTileData = new byte[16][];
						mapWidths = new int[16];
						mapHeights = new int[16];
						mapObjectData = new byte[16][];
						globalFlagBits = new byte[32];
						for (int i = 0; i < 32; i++) {
							globalFlagBits[i] = 0;
						}
						mapFlagBits = new byte[64];
						for (int i = 0; i < 64; i++) {
							mapFlagBits[i] = 0;
						}
						mapCount = 0;
						int tableOffset = levelNo * 6;
						// A missing layer file is skipped and mapCount counts only loaded ones,
						// so the layers stay packed from index 0. At most 16 fit.
						for (int part = 0; part < levelInfo[tableOffset]; part++) {
							mapTileData[mapCount] = ResourceLoader.loadBytes(new StringBuffer().append("/l").append(levelNo).append(part).append(".bin")
									.toString());
							if (mapTileData[mapCount] != null) {
								mapWidths[mapCount] = mapTileData[mapCount][0] & 0xff;
								mapHeights[mapCount] = mapTileData[mapCount][1] & 0xff;
								mapObjectData[mapCount] = ResourceLoader.loadBytes(new StringBuffer().append("/l").append(levelNo).append(part).append(".d")
										.toString());
								mapCount++;
							}
						}
						tileRemap = ResourceLoader.loadBytes(new StringBuffer().append("/tiles").append(levelInfo[tableOffset + 1]).append(".tt").toString());
						// levels without their own script fall back to the first one
						if (ResourceLoader.getSize(new StringBuffer().append("/sc").append(levelNo).append(".bin").toString()) == -1) {
							scriptCode = ResourceLoader.loadBytes("/sc0.bin");
							return;
						}
						scriptCode = ResourceLoader.loadBytes(new StringBuffer().append("/sc").append(levelNo).append(".bin").toString());
						return;
					}
				case 2:
					{
						int offset = 0;
						for (int item = 0; item < 27; item++) {
							// Bytes 1 and 2 bound the levels as start <= currentLevel < end.
							if (itemInfo[offset + 1] <= currentLevel && itemInfo[offset + 2] > currentLevel) {
								addCounter(item);
							}
							offset += 6;
						}
						equippedItem = 7;
						return;
					}
				case 3:
					groundTypes = ResourceLoader.loadBytes("/ground.bin");
					break;
				default:
					break;
			}
			return;
		} catch (Exception e) {
			loadError = 1;
			return;
		} catch (OutOfMemoryError e) {
			loadError = 1;
			return;
		} catch (Error e) {
			loadError = 1;
			return;
		}
	}

	private static void applyAction(int action) {
		switch (action) {
			case 0:
				playerRecord[8] = 0;
				startAnimation(playerRecord, 0, 0);
				idleTimer = 0;
				break;
			case 1:
				startAnimation(playerRecord, 0, 2);
				break;
			case 3:
				fallFrames = 0;
				if (playerRecord[13] != 27) {
					playerRecord[15] = playerRecord[13];
					playerRecord[16] = playerRecord[8];
					startAnimation(playerRecord, 0, 4);
					break;
				}
				startAnimation(playerRecord, 0, 75);
				break;
			case 4:
				fallFrames = 0;
				playerRecord[15] = 0;
				// A horizontal speed under 64 in either direction picks animation 77.
				if (playerRecord[8] < 64 && playerRecord[8] > -64) {
					startAnimation(playerRecord, 0, 77);
					break;
				}
				startAnimation(playerRecord, 0, 10);
				break;
			case 5:
				startAnimation(playerRecord, 0, 121);
				playerRecord[9] = 0;
				break;
			case 6:
				startAnimation(playerRecord, 0, 20);
				break;
			case 7:
				startAnimation(playerRecord, 0, 22);
				break;
			case 8:
			case 35:
				startAnimation(playerRecord, 0, 24);
				break;
			case 9:
				playerRecord[8] = 0;
				playerRecord[9] = 0;
				startAnimation(playerRecord, 0, 115);
				break;
			case 10:
			case 17:
			case 19:
				actionTimer = 0;
				playerRecord[8] = 0;
				playerRecord[9] = 0;
				startAnimation(playerRecord, 0, 37);
				break;
			case 11:
			case 20:
			case 28:
			case 36:
			case 43:
			case 45:
				playerRecord[8] = 0;
				playerRecord[9] = 0;
				startAnimation(playerRecord, 0, 111);
				break;
			case 15:
				ropeAnchor[0] = playerRecord[0];
				ropeAnchor[1] = playerRecord[1];
				playerRecord[8] = 0;
				playerRecord[9] = 0;
				startAnimation(playerRecord, 0, 127);
				break;
			case 16:
				swingAngle = 32768;
				swingSpeed = 3072;
				startAnimation(playerRecord, 0, 127);
				break;
			case 18:
				if (playerRecord[6] == 77) {
					startAnimation(playerRecord, 0, 81);
				} else {
					startAnimation(playerRecord, 0, 101);
				}
				playerRecord[9] = 0;
				break;
			case 21:
				{
					setSize(playerRecord[2], 640);
					playerRecord[15] = playerRecord[13];
					playerRecord[16] = playerRecord[8];
					if (playerRecord[12] == -1) {
						playerRecord[8] -= 32;
						// The speed is pushed further in the facing direction and kept at a
						// magnitude of 96 to 128. Right at 50 becomes 82, then 96.
						if (playerRecord[8] > -96) {
							playerRecord[8] = -96;
						} else if (playerRecord[8] < -128) {
							playerRecord[8] = -128;
						}
					} else {
						playerRecord[8] += 32;
						if (playerRecord[8] < 96) {
							playerRecord[8] = 96;
						} else if (playerRecord[8] > 128) {
							playerRecord[8] = 128;
						}
					}
					startAnimation(playerRecord, 0, 117);
					break;
				}
			case 22:
				startAnimation(playerRecord, 0, 12);
				playerRecord[17] = 0;
				playerRecord[8] = 0;
				playerRecord[9] = 0;
				break;
			case 23:
				startAnimation(playerRecord, 0, 16);
				playerRecord[17] = 0;
				playerRecord[8] = 0;
				playerRecord[9] = 0;
				break;
			case 24:
				actionTimer = 40;
				break;
			case 25:
				{
					setSize(playerRecord[2], 640);
					startAnimation(playerRecord, 0, 65);
					break;
				}
			case 26:
				startAnimation(playerRecord, 0, 61);
				break;
			case 27:
				playerRecord[15] = playerRecord[13];
				playerRecord[16] = playerRecord[8];
				startAnimation(playerRecord, 0, 79);
				break;
			case 29:
				actionTimer = 10;
				break;
			case 31:
				if (sprinting) {
					startAnimation(playerRecord, 0, 103);
				}
				break;
			case 32:
				playerRecord[8] = 0;
				startAnimation(playerRecord, 0, 133);
				break;
			case 33:
				startAnimation(playerRecord, 0, 129);
				break;
			case 34:
				startAnimation(playerRecord, 0, 131);
				break;
			case 37:
				// Each warp takes eight ints, so currentTrack << 3 is its start.
				playerRecord[0] = tracks[currentTrack << 3];
				playerRecord[1] = tracks[(currentTrack << 3) + 1];
				boatRun[9] = tracks[(currentTrack << 3) + 2];
				playerRecord[8] = 0;
				playerRecord[9] = 0;
				if (playerRecord[13] != 3) {
					startAnimation(playerRecord, 0, 111);
				}
				break;
			case 38:
				playerRecord[9] = 0;
				playerRecord[8] = 0;
				prepareBoatStep();
				startAnimation(playerRecord, 0, 139);
				break;
			case 39:
				ropeAnchor[0] = playerRecord[0];
				ropeAnchor[1] = playerRecord[1] - playerRecord[3];
				playerRecord[15] = 0;
				startAnimation(playerRecord, 0, 141);
				fallFrames = 0;
				break;
			case 40:
				startAnimation(playerRecord, 0, 135);
				break;
			case 41:
				// Leaving action 6 shifts the player by half its width against its facing.
				if (playerRecord[13] == 6) {
					if (playerRecord[12] == 1) {
						playerRecord[0] -= playerRecord[2] >> 1;
					} else {
						playerRecord[0] += playerRecord[2] >> 1;
					}
				}
				startAnimation(playerRecord, 0, 10);
				break;
			case 42:
				actionTimer = 15;
				startAnimation(playerRecord, 0, 126);
				break;
			case 44:
				{
					playerRecord[8] = 0;
					playerRecord[9] = 0;
					setSize(896, 1008);
					startAnimation(playerRecord, 0, 143);
					setHighlightIndex(14);
					break;
				}
			default:
				break;
		}
		// The action is stored only after the switch, so cases that read playerRecord[13] (3, 21,
		// 27, 37, 41) see the previous action.
		playerRecord[13] = action;
	}

	private static void restartFromCheckpoint() {
		inputLocked = false;
		scriptRegs[0] = 0;
		shakeAmount = 0;
		healthBarActor = -1;
		loadState();
		playerRecord[2] = 496;
		playerRecord[3] = 1008;
		playerRecord[8] = 0;
		playerRecord[9] = 0;
		playerRecord[12] = 1;
		applyAction(0);
		setCameraTarget(playerRecord, 0, 0);
		snapCamera = true;
		weaponState[0] = 0;
		weaponState[1] = 0;
		weaponState[2] = 0;
		playerHitMarkPending = false;
		equippedItem = 7;
		entityCount = 0;
		blockCount = 0;
		actorCount = 0;
		flaggedActorCount = 0;
		mapCells = decodeTiles(mapIndex);
		enterZone(currentZone);
	}

	private static void fireWeapon() {
		int aim = 64;
		if (playerRecord[12] == 1) {
			if ((weaponState[1] & 4) != 0) {
				aim = 32;
			}
		} else {
			aim = 192;
			if ((weaponState[1] & 4) != 0) {
				aim = 224;
			}
		}
		int weaponItem = weaponStats[weaponState[0] * 5];
		// Weapon 0 uses no ammo, so only higher weapons are charged.
		if (weaponState[0] > 0) {
			int slot = weaponStats[weaponState[0] * 5 + 3];
			// A count of 1 means this is the last shot. The count is zeroed and the weapon steps
			// down until it finds one with ammo or reaches weapon 0.
			if (itemAmounts[slot] <= 1) {
				// out of ammo: fall back to the next weapon that still has some
				itemAmounts[slot] = 0;
				setFlag(slot + 128, false);
				do {
					weaponState[0]--;
					slot = weaponStats[weaponState[0] * 5 + 3];
				} while (itemAmounts[slot] <= 0 && weaponState[0] > 0);
				// From here the shot uses the fallback weapon's item, ammo slot, damage and
				// sound.
				equippedItem = weaponItem = weaponStats[weaponState[0] * 5];
			}
			itemAmounts[slot]--;
		}
		setHighlightIndex(weaponItem);
		// Weapon 3 fires a projectile, and every other weapon hits at once.
		if (weaponState[0] == 3) {
			int offsetY = 0;
			int x = playerRecord[0] + 400;
			if ((weaponState[1] & 4) != 0) {
				offsetY = -250;
			} else if (playerRecord[13] == 0 || playerRecord[13] == 1) {
				offsetY = 50;
			}
			if (playerRecord[12] == -1) {
				x -= playerRecord[2] + 250;
			}
			spawnSprite(506, x, playerRecord[1] - playerRecord[3] + 128 + offsetY, aim);
		} else {
			int y = playerRecord[1] - playerRecord[3] + 128;
			int x = playerRecord[0];
			int target = -1;
			int bestDistance = 16777215;
			int[] list = actorRecords;
			int offset = 0;
			// pick the nearest hittable enemy within the aiming cone
			for (int n = 0; n < actorCount; n++) {
				// Only enemies with flag bit 2 set and action 0 or 1 can be targeted.
				if ((list[offset + 13] == 0 || list[offset + 13] == 1) && (list[offset + 20] & 2) != 0) {
					int distX;
					int dx = distX = list[offset] - x;
					if (distX < 0) {
						distX = -distX;
					}
					int distY;
					int dy = distY = list[offset + 1] - (list[offset + 3] >> 1) - y;
					if (distY < 0) {
						distY = -distY;
					}
					// Angles are compared modulo 256. A target counts when its direction lies
					// within 22 of the aim. With aim 64, a direction of 50 gives 36 and hits,
					// while 90 gives 252 and misses. Both axes must also be under 5120 (20 tiles),
					// and the nearest by dx+dy wins.
					if (distX < 5120 && distY < 5120 && (aim + 22 - RandomSource.atan2(dx, -dy) & 0xff) < 44 && distX + distY < bestDistance) {
						bestDistance = distX + distY;
						target = n;
					}
				}
				offset += 25;
			}
			if (target != -1) {
				damageSprite(target * 25, weaponStats[weaponState[0] * 5 + 2]);
			}
		}
		Sound.play(weaponStats[weaponState[0] * 5 + 4]);
	}

	private static int damagePlayer(int amount) {
		// While sequenceFlags[2] is nonzero, no damage is taken.
		if (sequenceFlags[2] != 0) {
			return 0;
		}
		playerRecord[17] -= amount;
		// Health is clamped at 0, and 1 is returned only for this fatal hit.
		if (playerRecord[17] <= 0) {
			playerRecord[17] = 0;
			if ((actionFlags[playerRecord[13]] & 0x80) != 0) {
				applyAction(41);
			} else {
				applyAction(22);
			}
			Sound.play(2);
			RandomSource.vibrate(200);
			return 1;
		}
		// playerHitMarkShown mutes only non-fatal hits. A fatal hit always plays its sound and shake.
		if (!playerHitMarkShown) {
			Sound.play(2);
			RandomSource.vibrate(200);
		}
		return 0;
	}

	private static boolean setSize(int w, int h) {
		playerRecord[2] = w;
		playerRecord[3] = h;
		return true;
	}

	private static int followGround(int[] obj, int offset) {
		int result = 0;
		int x = obj[offset];
		int y = obj[offset + 1];
		// The object has entered a new column. Try to step up onto the tile above, then stand on
		// this tile, then step down onto the tile below. If this tile is solid with no floor, go
		// back to the previous position.
		if (x >> 8 != obj[offset + 10] >> 8) {
			int restore = 1;
			int above = mapCells[((y >> 8) - 1) * mapWidth + (x >> 8) + 2] & 0xff;
			if ((groundFlags[groundTypes[above]] & 2) != 0) {
				obj[offset + 1] = (y >> 8 << 8) - 256 + surfaceOffset(above, x & 0xff);
				restore = 0;
			} else {
				int here = mapCells[(y >> 8) * mapWidth + (x >> 8) + 2] & 0xff;
				if (groundFlags[groundTypes[here]] == 0) {
					int below = mapCells[((y >> 8) + 1) * mapWidth + (x >> 8) + 2] & 0xff;
					if ((groundFlags[groundTypes[below]] & 1) != 0) {
						obj[offset + 1] = (y >> 8 << 8) + 256 + surfaceOffset(below, x & 0xff);
						restore = 0;
					} else {
						// Nothing to stand on below, so 128 tells the caller the object is
						// falling.
						result = 128;
						restore = 0;
					}
				} else if ((groundFlags[groundTypes[here]] & 1) != 0) {
					obj[offset + 1] = (y >> 8 << 8) + surfaceOffset(here, x & 0xff);
					restore = 0;
				}
			}
			if (restore != 0) {
				obj[offset] = obj[offset + 10];
				obj[offset + 1] = obj[offset + 11];
			}
		} else {
			int here = mapCells[(y >> 8) * mapWidth + (x >> 8) + 2] & 0xff;
			if ((groundFlags[groundTypes[here]] & 1) != 0) {
				obj[offset + 1] = (y >> 8 << 8) + surfaceOffset(here, x & 0xff);
			} else {
				result = 128;
			}
		}
		return result;
	}

	private static boolean collideWalls(int[] obj, int offset) {
		boolean hit = false;
		int x = obj[offset];
		int y = obj[offset + 1];
		// The right edge is one unit in, so a box ending exactly on a tile boundary does not touch
		// the next column.
		int edgeX = x + (obj[offset + 2] >> 1) - 1;
		int bottom;
		// Scan from the head row down to just above the feet. Below the map, the scan stops at the
		// map's last row.
		if (y > mapHeight << 8) {
			bottom = mapHeight << 8;
		} else {
			bottom = y - 10;
		}
		// first the right edge, then the left one
		for (int side = 0; side < 2; side++) {
			int row = y - obj[offset + 3] >> 8;
			int col = edgeX >> 8;
			while (row << 8 < bottom) {
				// Tile bytes start two bytes into the map array, so every lookup adds 2.
				int tile = mapCells[row * mapWidth + col + 2] & 0xff;
				if ((groundFlags[groundTypes[tile]] & 4) == 0) {
					// Tile 13 blocks only an object moving toward it, and only up to the tile
					// centre. Width 496 at column 10 gives a limit of 2560 + 128 - 248 = 2440.
					if (tile == 13) {
						if (side == 0) {
							if (obj[offset + 8] > 0) {
								int limit = (col << 8) + 128 - (obj[offset + 2] >> 1);
								if (obj[offset] > limit) {
									obj[offset] = limit;
									hit = true;
								}
							}
						} else if (obj[offset + 8] < 0) {
							int limit = (col + 1 << 8) - 1 - 128 + (obj[offset + 2] >> 1);
							if (obj[offset] < limit) {
								obj[offset] = limit;
								hit = true;
							}
						}
					}
					row++;
					continue;
				}
				if (side == 0) {
					obj[offset] = (col << 8) - 1 - (obj[offset + 2] >> 1);
				} else {
					obj[offset] = (col + 1 << 8) + (obj[offset + 2] >> 1);
				}
				hit = true;
				break;
			}
			// The left edge is scanned only when the right edge found nothing.
			if (hit) {
				return hit;
			}
			edgeX = x - (obj[offset + 2] >> 1);
		}
		return hit;
	}

	private static int checkTiles(int[] obj, int offset) {
		int result = 0;
		int x = obj[offset];
		int y = obj[offset + 1];
		int top = y - obj[offset + 3] >> 8 << 8;
		int previousX = obj[offset + 10];
		// A head row at or beyond the map height returns 256 before any lookup.
		if (top >> 8 >= mapHeight) {
			return 256;
		}
		int topTile = mapCells[(top >> 8) * mapWidth + (previousX >> 8) + 2] & 0xff;
		if (tileClasses[topTile] == 16) {
			grabPoint[1] = top + 128;
			result = 32;
		}
		// Tile 13 at the head replaces a class-16 result with 16 and also fixes grabPoint[0] to the
		// tile centre.
		if (topTile == 13) {
			grabPoint[1] = top + 128;
			grabPoint[0] = (previousX >> 8 << 8) + 128;
			result = 16;
		}
		if (obj[offset + 9] > 0) {
			int tile;
			// Feet below the map read as tile 0.
			if (y >> 8 >= mapHeight) {
				tile = 0;
			} else {
				tile = mapCells[(y >> 8) * mapWidth + (x >> 8) + 2] & 0xff;
			}
			if (groundTypes[tile] == 1) {
				obj[offset + 1] = y >> 8 << 8;
				result = 4;
			} else {
				switch (groundTypes[tile]) {
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						obj[offset + 1] = (y >> 8 << 8) + surfaceOffset(tile, x);
						result = 4;
						break;
					default:
						break;
				}
			}
			// Tiles 12 and 207 return 68 instead of 4.
			if (tile == 12 || tile == 207) {
				result = 68;
			}
		} else if (obj[offset + 9] < 0) {
			int row = top >> 8;
			if (obj[offset + 11] - obj[offset + 2] >> 8 != row) {
				for (int col = x - (obj[offset + 2] >> 1) >> 8; col << 8 < x + (obj[offset + 2] >> 1); col++) {
					int tile = mapCells[row * mapWidth + col + 2] & 0xff;
					if ((groundFlags[groundTypes[tile]] & 4) != 0) {
						// head bumped into a solid tile
						obj[offset] = obj[offset + 10];
						obj[offset + 1] = (row + 1 << 8) + obj[offset + 3];
						obj[offset + 9] = 0;
						return 2;
					}
					// Tiles 195 and 196 push the object sideways only when it has no horizontal
					// speed.
					if (tile == 195 && result != 32) {
						if (obj[offset + 8] == 0) {
							obj[offset] = (col + 1 << 8) + (obj[offset + 2] >> 1);
							return result;
						}
					} else if (tile == 196 && result != 32 && obj[offset + 8] == 0) {
						obj[offset] = (col << 8) - (obj[offset + 2] >> 1) - 1;
						return result;
					}
				}
				return result;
			}
		}
		return result;
	}

    private static int surfaceOffset(int tileCode, int xInTile) {
        // groundTypes picks the shape for this tileCode. For xInTile 0..256 every case stays within
        // 0..256, with 256 as the default. Case 4 with xInTile 100 gives 256 - 50 = 206.
        int scale = 256;
        switch (GameCanvas.groundTypes[tileCode]) {
            case 1:
                scale = 0;
                break;
            case 2:
                scale = 256 - xInTile;
                break;
            case 3:
                scale = xInTile;
                break;
            case 4:
                scale = 256 - (xInTile >> 1);
                break;
            case 5:
                scale = 128 - (xInTile >> 1);
                break;
            case 6:
                scale = 128 + (xInTile >> 1);
                break;
            case 7:
                scale = xInTile >> 1;
                break;
            default:
                break;
        }
        return scale;
    }

    private static void clearLevel() {
        // Each layer entry is dropped before the arrays. After this call testFlag, setFlag and map
        // access need a fresh load.
        if (mapTileData != null) {
            for (int i = 0; i < GameCanvas.mapCount; ++i) {
                mapTileData[i] = null;
                mapObjectData[i] = null;
                
            }
            mapTileData = null;
            mapObjectData = null;
            mapCount = 0;
            mapWidths = null;
            mapHeights = null;
        }
        if (mapCells != null) {
            mapCells = null;
        }
        scriptCode = null;
        mapFlagBits = null;
        globalFlagBits = null;
        blockCount = 0;
        entityCount = 0;
        flaggedActorCount = 0;
        actorCount = 0;
        tileRemap = null;
    }

    private static void loadMap(int map) {

        mapIndex = map;
        mapCells = decodeTiles(map);
        // mapWidths and mapHeights must already be loaded, since clearLevel sets them to null.
        mapWidth = mapWidths[map];
        mapHeight = mapHeights[map];
        int i;
        // mapViews is allocated once as 4 records of 12 ints, each first marked -1. Only
        // record 0 is filled here.
        final int n = 0;
        i = map;
        if (mapViews == null) {
            GameCanvas.mapViews = new int[48];
            for (int j = 0; j < 48; j += 12) {
                GameCanvas.mapViews[j + 0] = -1;
            }
        }
        mapViews[n + 1] = 0;
        mapViews[n + 0] = i;
        // Width and height are masked to 0..255. Fields 4 and 5 start at Integer.MAX_VALUE.
        mapViews[n + 2] = (mapWidths[i] & 0xff);
        mapViews[n + 3] = (mapHeights[i] & 0xff);
        mapViews[n + 4] = Integer.MAX_VALUE;
        mapViews[n + 5] = Integer.MAX_VALUE;
        mapViews[n + 6] = 0;
        mapViews[n + 7] = 0;

        mapViews[n + 8] = 176;
        mapViews[n + 9] = 220;
        mapViews[n + 10] = 192;
        mapViews[n + 11] = 240;
        setCameraLimits(mapWidth, mapHeight);
        GameCanvas.snapCamera = true;
    }

    private static void setSpriteAction(int base, int action) {
        if (actorRecords[base + 15] == 3 || actorRecords[base + 15] == 7) {
            // Kinds 3 and 7 drop the healthBarActor link here, and action 1 points it back at this
            // actor.
            healthBarActor = -1;
        }
        
        switch (action) {
            
            case 0:
                if (actorRecords[base + 22] == 1) {
                    final int idx = actorRecords[base + 23];
                    actorRecords[base + 2] = spriteTemplates[idx + 1];
                    actorRecords[base + 17] = 0;
                    startAnimation(actorRecords, base, spriteTemplates[idx + 9]);
                }
                switch (actorRecords[base + 15]) {
                    case 0:
                        startAnimation(actorRecords, base, 193);
                        break;
                    case 3:
                        actorRecords[base + 17] = 0;
                        actorRecords[base + 20] = 1;
                        startAnimation(actorRecords, base, 222);
                        break;
                    case 4:
                        actorRecords[base + 17] = 0;
                        actorRecords[base + 20] = 4;
                        startAnimation(actorRecords, base, 225);
                        break;
                }
                break;

            case 1: {
                if (actorRecords[base + 22] == 3 || actorRecords[base + 22] == 4) {
                    final int idx = actorRecords[base + 23]; // offset into spriteTemplates
                    int phase;

                    if (actorRecords[base + 22] == 3) {
                        // The period is spriteTemplates[idx + 11] and one cycle is twice that. Mode 4
                        // starts half a cycle later than mode 3. Slot 16 gets the time left in the
                        // current half. With period 100 and counter 250, mode 3 gives phase 50 and
                        // slot 16 = 50 in the first half. Mode 4 gives phase 150, second half, and
                        // slot 16 = 50.
                        phase = playerRecord[19] % (spriteTemplates[idx + 11] << 1);
                    } else {

                        phase = (playerRecord[19] + spriteTemplates[idx + 11]) % (spriteTemplates[idx + 11] << 1);
                    }

                    if (phase >= spriteTemplates[idx + 11]) {
                        actorRecords[base + 16] = spriteTemplates[idx + 11] - (phase - spriteTemplates[idx + 11]);
                        actorRecords[base + 17] = 2;
                        actorRecords[base + 20] |= 1;
                        actorRecords[base + 3] = spriteTemplates[idx + 0];
                        startAnimation(actorRecords, base, spriteTemplates[idx + 9] + 2);
                    } else {
                        actorRecords[base + 16] = spriteTemplates[idx + 11] - phase;
                        actorRecords[base + 17] = 0;
                        actorRecords[base + 20] &= ~1;
                        startAnimation(actorRecords, base, spriteTemplates[idx + 9]);
                    }
                }

                switch (actorRecords[base + 15]) {

                    case 3:
                        actorRecords[base + 16] = spriteTemplates[actorRecords[base + 23] + 11];
                        healthBarActor = base;
                        break;

                    case 4:
                        setFlag(125, false);
                        actorRecords[base + 17] = 0;
                        actorRecords[base + 20] = 4;
                        // The random addend is 0..1992, so the delay is 800..2792. Case 22 gives
                        // 1000..1996 and case 27/504 gives 300..997.
                        actorRecords[base + 16] = 800 + ((RandomSource.next() & 255) * 2000 >> 8);
                        startAnimation(actorRecords, base, 225);
                        break;

                    case 6:
                        actorRecords[base + 8] = spriteTemplates[actorRecords[base + 23] + 11];
                        actorRecords[base + 9] = -spriteTemplates[actorRecords[base + 23] + 11];
                        actorRecords[base + 12] = 1;
                        actorRecords[base + 18] = 65535;
                        break;

                    case 7:
                        actorRecords[base + 18] = 65535;
                        actorRecords[base + 20] |= 2;
                        healthBarActor = base;
                        break;

                    case 21:
                        actorRecords[base + 17] = 0;
                        actorRecords[base + 16] = spriteTemplates[actorRecords[base + 23] + 11];
                        break;

                    case 22:
                        actorRecords[base + 16] = 1000 + ((RandomSource.next() & 255) * 1000 >> 8);
                        break;

                    case 27:
                    case 504:
                        actorRecords[base + 16] = 300 + ((RandomSource.next() & 255) * 700 >> 8);
                        actorRecords[base + 17] = 4000;
                        actorRecords[base + 18] = 65535;
                        break;
                }
                break;
            }

            case 2: // ----------- DIE -----------
                if (actorRecords[base + 22] == 1) {
                    startAnimation(actorRecords, base, spriteTemplates[actorRecords[base + 23] + 9] + 2);
                }
                switch (actorRecords[base + 15]) {
                    case 0:
                        startAnimation(actorRecords, base, 195);
                        break;
                    case 3:
                        startAnimation(actorRecords, base, 222);
                        break;
                    case 7:
                        startAnimation(actorRecords, base, 239);
                        break;
                    case 505:
                    case 506:
                        actorRecords[base + 20] &= ~32;
                        startAnimation(actorRecords, base, 261);
                        break;
                }
                break;

            case 3:
                // Kinds 500 and above never keep action 3 or 4. They go straight to action 5 and
                // set no flag.
                if (actorRecords[base + 15] >= 500) {
                    action = 5;
                }
                break;

            case 4:
                if (actorRecords[base + 15] < 500) {
                    // The low byte of slot 19 is the spawn-order number from spawnSprite. This bit
                    // is what spawnSprite reads to start the sprite in action 4 on the next spawn.
                    // 224 + that number must stay below 256 to remain in this level's 8 bytes.
                    setFlag(224 + (actorRecords[base + 19] & 0xff), true);
                } else {
                    action = 5;
                }
                break;
        }

        // The possibly rewritten action is stored last so the cases above still read the old slot
        // 13.
        actorRecords[base + 13] = action;
    }

    private static boolean moveSprite(int base) {
        boolean collided = false;

        // Save position before movement
        actorRecords[base + 10] = actorRecords[base + 0];
        actorRecords[base + 11] = actorRecords[base + 1];

        // Apply velocity
        actorRecords[base + 0] += actorRecords[base + 8];
        actorRecords[base + 1] += actorRecords[base + 9];

        // Only run physics for states 0 or 1
        int state = actorRecords[base + 13];
        if (state == 1 || state == 0) {
            int flags = actorRecords[base + 20];

            if ((flags & 8) != 0) {
                int ground = checkTiles(actorRecords, base);
                // Ground results 2 and 4 stop vertical motion and restore the saved y.
                if (ground == 2 || ground == 4) {
                    actorRecords[base + 9] = 0;
                    actorRecords[base + 1] = actorRecords[base + 11];
                    collided = true;
                }
            }

            if ((actorRecords[base + 20] & 16) != 0) {
                // Result 128 reverts both coordinates and reverses x velocity without reporting a
                // collision.
                if (followGround(actorRecords, base) == 128) {
                    actorRecords[base + 0] = actorRecords[base + 10];
                    actorRecords[base + 1] = actorRecords[base + 11];
                    actorRecords[base + 8] = -actorRecords[base + 8];
                }
            }

            if (collideWalls(actorRecords, base)) {
                actorRecords[base + 0] = actorRecords[base + 10];
                actorRecords[base + 8] = -actorRecords[base + 8];
                collided = true;
            }
        }

        // Set direction
        if (actorRecords[base + 8] > 0) {
            actorRecords[base + 12] = 1;
        } else {
            actorRecords[base + 12] = -1;
        }
        return collided;
    }

    private static void spawnSprite(int kind, int x, int y, int param) {
        // At most 40 actors of 25 ints each. Slots are reused, so the record is zeroed first. A
        // spawn beyond 40 is dropped silently.
        if (actorCount < 40) {
            int off = actorCount * 25;
            for (int i = 0; i < 25; ++i) {
                actorRecords[off + i] = 0;
            }
            actorRecords[off + 0] = x;
            actorRecords[off + 1] = y;
            actorRecords[off + 15] = kind;
            if (kind < 500) {
                actorRecords[off + 19] = (param & 0xff00) | flaggedActorCount;
            }
            int id;
            // Kinds map to template ids: below 19 unchanged, 19..499 to kind - 9, 500 and up to
            // kind - 481. For example, 19 maps to id 10 (offset 130) and 505 to id 24 (offset
            // 312). Each template is 13 ints in spriteTemplates.
            if (kind >= 500) {
                id = kind - 500;
                id += 19;
            } else if (kind >= 19) {
                id = kind - 19;
                id += 10;
            } else {
                id = kind;
            }
            int tbase = id * 13;
            actorRecords[off + 23] = tbase;
            actorRecords[off + 3] = spriteTemplates[tbase + 0];
            actorRecords[off + 2] = spriteTemplates[tbase + 1];
            actorRecords[off + 14] = spriteTemplates[tbase + 2];
            actorRecords[off + 18] = spriteTemplates[tbase + 5];
            actorRecords[off + 20] = spriteTemplates[tbase + 3];
            actorRecords[off + 21] = spriteTemplates[tbase + 8];
            actorRecords[off + 22] = spriteTemplates[tbase + 10];
            startAnimation(actorRecords, off, spriteTemplates[tbase + 9]);
            if (actorRecords[off + 22] == 1) {
                if ((RandomSource.next() & 256) == 0) {
                    actorRecords[off + 12] = -1;
                    actorRecords[off + 8] = -spriteTemplates[tbase + 11];
                } else {
                    actorRecords[off + 12] = 1;
                    actorRecords[off + 8] = spriteTemplates[tbase + 11];
                }
            }
            switch (actorRecords[off + 15]) {
                case 6:
                    actorRecords[off + 12] = 1;
                    break;
                case 500:
                    actorRecords[off + 8] = -256;
                    actorRecords[off + 17] = param;
                    break;
                case 505:
                case 506:
                    // Velocity comes from a 256-entry sine table: param picks the angle and
                    // param-64 (wrapped by & 255) is the same angle a quarter turn earlier.
                    // Products are scaled down by >> 16, so spriteTemplates[tbase + 11] is the speed.
                    // param must already be 0..255 because the first index is not masked.
                    actorRecords[off + 8] = (RandomSource.sineTable[param] * spriteTemplates[tbase + 11]) >> 16;
                    actorRecords[off + 9] = (RandomSource.sineTable[(param - 64) & 255] * spriteTemplates[tbase + 11]) >> 16;
                    break;
            }
            // Only kinds below 500 use the per-level flag. flaggedActorCount counts them in spawn order
            // and must match the index stored in slot 19.
            if (kind < 500) {
                actorRecords[off + 13] = 3;
                if (testFlag(224 + flaggedActorCount) != 0) {
                    actorRecords[off + 13] = 4;
                }
                ++flaggedActorCount;
            } else {
                actorRecords[off + 13] = 0;
            }
            ++actorCount;
        }
    }

    private static void damageSprite(int base, int amount) {
        actorRecords[base + 14] -= amount;
        actorHitMarkPending = true;
        hitMarks[2] = actorRecords[base + 0];
        // Hit point is the sprite's x and half its height (slot 3) above y.
        hitMarks[3] = actorRecords[base + 1] - (actorRecords[base + 3] >> 1);
        // Every hit at or below zero health reruns the die action.
        if (actorRecords[base + 14] <= 0) {
            setSpriteAction(base, 2);
        }
        if (actorRecords[base + 15] == 3) {
            setFlag(120, true);
        }
    }

    private static void enterZone(int zoneIndex) {
        if (zoneIndex >= 0) {
            // A negative zoneIndex keeps the player position and only resets currentZone.
            playerRecord[0] = markerPositions[zoneIndex << 1];
            playerRecord[1] = markerPositions[(zoneIndex << 1) + 1];
        }
        currentZone = zoneIndex;
        for (int idx = 0; idx < entityCount; ++idx) {
            final int base = idx * 20;
            int flags = entityRecords[base + 13];
            boolean activate = false;
            boolean deactivate = false;

            // Recomputes bit 1 of every object from its flag, with bit 4 inverting the test. Only
            // changes touch the tile map.
            if ((flags & 4) != 0) {
                if (testFlag(entityRecords[base + 14]) != 0) {
                    activate = (flags & 1) != 0;
                } else {
                    deactivate = (flags & 1) == 0;
                }
            } else {
                if (testFlag(entityRecords[base + 14]) != 0) {
                    deactivate = (flags & 1) == 0;
                } else {
                    activate = (flags & 1) != 0;
                }
            }
            if (activate) {
                entityRecords[base + 13] &= ~1;
                if ((flags & 2) != 0) {
                    clearEntityArea(base);
                }
            } else if (deactivate) {
                entityRecords[base + 13] |= 1;
                if ((flags & 2) != 0) {
                    markFootprint(base);
                }
            }
        }

        for (int idx = 0; idx < blockCount; ++idx) {
            updateBlock(idx, 0);
        }

        trackCount = 0;
        trackPointCount = 0;

        // Slots 54..69 hold 8 x/y pairs. A positive x marks a ray source, and no more than 8 rays
        // are built.
        for (int i = 54; i < 70; i += 2) {
            if (markerPositions[i] > 0) {
                currentTrack = trackCount;
                if (trackCount < 8) {
                    int x = markerPositions[i];
                    int y = markerPositions[i + 1];

                    final int pOff = currentTrack << 3; // tracks base
                    int sOff = trackPointCount << 1; // segment base (2 values)

                    tracks[pOff] = x;
                    tracks[pOff + 1] = y;
                    tracks[pOff + 2] = trackPointCount;
                    tracks[pOff + 3] = 0;

                    int sx = tracks[pOff + 0];
                    int sy = tracks[pOff + 1] - 1008;
                    tracks[pOff + 6] = sy + (128);
                    tracks[pOff + 5] = sx - (100);
                    tracks[pOff + 7] = sx + (100);

                    int col = sx >> 8;
                    int row = sy >> 8;
                    // Cell (col, row) lives at row * mapWidth + col + 2. The first two bytes of
                    // mapCells are skipped by every lookup.
                    int tile = mapCells[row * mapWidth + col + 2] & 0xff;

                    // Walk up until a tile of type 16 or the top row is reached
                    while (tileClasses[tile] != 16 && row > 0) {
                        --row;
                        tile = mapCells[row * mapWidth + col + 2] & 0xff;
                    }

                    int limit = (row + 1) << 8;
                    int rnd = RandomSource.next() >> 3;

                    // At most 127 segments are added here plus one after the loop, so trackSides
                    // needs room for 128 entries and trackPoints for 256.
                    while (sy > limit && trackPointCount < 127) {
                        trackSides[trackPointCount] = (rnd & 1);

                        if (trackSides[trackPointCount] == 0) {
                            trackPoints[sOff] = sx - (31 << 3);
                            if ((trackPoints[sOff] - (100)) < tracks[pOff + 5]) {
                                tracks[pOff + 5] = trackPoints[sOff] - (100);
                            }
                        } else {
                            trackPoints[sOff] = sx + (31 << 3);
                            if ((trackPoints[sOff] + (100)) > tracks[pOff + 7]) {
                                tracks[pOff + 7] = trackPoints[sOff] + (100);
                            }
                        }

                        trackPoints[sOff + 1] = sy;
                        tracks[pOff + 4] = sy - (256);
                        ++trackPointCount;

                        // The 4-bit random value (0..15) is compared with the drift from the
                        // origin, mapped to 0..15, which pulls the path back toward the start. At
                        // sx == origin the drift value is 512 >> 6 = 8. At 256 left of origin it
                        // is 768 >> 6 = 12, so the path steps left only when the random value is
                        // 13..15. The & 1023 wraps once the drift passes ±512.
                        if (((rnd & 251658240) >> 24) > (((tracks[pOff + 0] + (512) - sx) & 1023) >> 6)) {
                            sx -= ((rnd & 32512) >> 8);
                        } else {
                            sx += ((rnd & 32512) >> 8);
                        }

                        // Each step rises 364 minus a 0..127 random amount, i.e. 237..364 units,
                        // and shifts sideways by 0..127 from bits 8..14.
                        sy -= 364 - ((rnd & 8323072) >> 16);
                        rnd = RandomSource.next() >> 3;

                        sOff += 2;
                    }

                    trackSides[trackPointCount] = (rnd & 1);
                    if (trackSides[trackPointCount] == 0) {
                        trackPoints[sOff] = sx - (31 << 3);
                    } else {
                        trackPoints[sOff] = sx + (31 << 3);
                    }
                    trackPoints[sOff + 1] = sy;
                    ++trackPointCount;

                    // Slot 2 is the ray's first segment index and slot 3 its segment count.
                    tracks[pOff + 3] = trackPointCount - tracks[pOff + 2];
                    ++trackCount;
                }
            }
        }
    }

    private static int testFlag(int index) {
        if (index < 192) {
            return globalFlagBits[index >> 3] & (1 << (index & 7));
        }
        // Indices below 192 are global bits in globalFlagBits. Higher ones are per-level bits, 8
        // bytes (64 flags) per level in mapFlagBits. For index 200 that is mapFlagBits[level * 8 + 1], bit 0.
        // index & 7 equals (index - 192) & 7 because 192 is a multiple of 8. The result is the
        // masked bit, not 0/1, so callers test it against 0.
        return mapFlagBits[(mapIndex << 3) + ((index - 192) >> 3)] & (1 << (index & 7));
    }

    private static void setFlag(int index, boolean on) {
        int current = testFlag(index);
        if (on && current != 0 || !on && current == 0) {
            // Returning on no change means the object updates and jumpToLabel below run only on
            // real transitions.
            return;
        }
        if (index >= 192) {
            int bit = index - 192;
            if (on) {
                mapFlagBits[(mapIndex << 3) + (bit >> 3)] |= (1 << (bit & 7));
            } else {
                mapFlagBits[(mapIndex << 3) + (bit >> 3)] &= ~(1 << (bit & 7));
            }
        } else if (on) {
            globalFlagBits[index >> 3] |= (1 << (index & 7));
        } else {
            globalFlagBits[index >> 3] &= ~(1 << (index & 7));
        }
        for (int idx = 0; idx < entityCount; ++idx) {
            int base = idx * 20;
            if (entityRecords[base + 14] == index) {
                int flags;
                // Bit 1 is the on-map state and bit 4 inverts the flag's sense. Clearing bit 1
                // goes with clearEntityArea and setting it with markFootprint, the same pairing
                // enterZone uses.
                int kind = (flags = entityRecords[base + 13]) & (1 | 4);
                boolean deactivate = false;
                boolean activate = false;
                if (on) {
                    if (kind == 5) {
                        deactivate = true;
                    } else if (kind == 0) {
                        activate = true;
                    }
                } else if (kind == 4) {
                    activate = true;
                } else if (kind == 1) {
                    deactivate = true;
                }
                if (deactivate) {
                    entityRecords[base + 13] &= ~1;
                    if ((flags & 2) != 0) {
                        clearEntityArea(base);
                    }
                    if ((flags & 64) != 0) {
                        addCounter(entityRecords[base + 18]);
                        setHighlightIndex(entityRecords[base + 18]);
                    }
                } else if (activate) {
                    entityRecords[base + 13] |= 1;
                    if ((flags & 2) != 0) {
                        markFootprint(base);
                    }
                }
            }
        }

        int slot = 10;
        for (int idx = 0; idx < blockCount; ++idx) {
            if (blockRecords[slot] == index) {
                updateBlock(idx, 0);
            }
            slot += 12;
        }
        if (on) {
            jumpToLabel(index);
        }
    }

    private static int findEntityOffset(int id) {
        for (int idx = 0; idx < entityCount; ++idx) {
            int base = idx * 20;
            if (entityRecords[base + 17] == id) {
                // Returns the record's offset in entityRecords (index * 20), not its index, or -1 if
                // absent.
                return base;
            }
        }
        return -1;
    }

    private static void clearEntityArea(int base) {
        int left;
        int top;
        if ((entityRecords[base + 13] & 128) != 0) {
            // With bit 128, x is the horizontal centre and y the bottom edge. For x = 1280 and
            // width 4 this gives left = (1280 - 512) >> 8 = 3, covering columns 3..6.
            left = (entityRecords[base + 0] - ((entityRecords[base + 2] << 8) >> 1)) >> 8;
            top = (entityRecords[base + 1] >> 8) - entityRecords[base + 3];
        } else {
            left = entityRecords[base + 0] >> 8;
            top = entityRecords[base + 1] >> 8;
        }
        int w = entityRecords[base + 2];
        int h = entityRecords[base + 3];
        for (int x = left; x < left + w; ++x) {
            for (int y = top; y < top + h; ++y) {
                mapCells[y * mapWidth + x + 2] = 0;
            }
        }
        int leftNeighbor;
        // Only the top row's neighbours are checked. The byte -69 is 187 and -66 is 190 when read
        // with & 0xff. The replacements are written inside the cleared span, not in the neighbour
        // cell.
        if ((leftNeighbor = (mapCells[top * mapWidth + left - 1 + 2] & 0xff)) == 190) {
            mapCells[top * mapWidth + left - 1 + 2] = 0;
        } else if (leftNeighbor == 186 || leftNeighbor == 191) {
            mapCells[top * mapWidth + left + 2] = -69;
        }
        int rightNeighbor;
        if ((rightNeighbor = (mapCells[top * mapWidth + left + w + 2] & 0xff)) == 187) {
            mapCells[top * mapWidth + left + w + 2] = 0;
            return;
        }
        if (rightNeighbor == 189 || rightNeighbor == 192) {
            mapCells[top * mapWidth + left + w - 1 + 2] = -66;
        }
    }

   // Fills the tiles under an object with tile 7 and places edge tiles above it where the row above is free.
   private static void markFootprint(int base) {
      int tileX;
      int tileY;
      // Flag 128 means the object's position is its bottom centre. For example, x=0x0A80 and width
      // 3 give (2688-384)>>8 = tile 9, so tiles 9 to 11 are covered.
      if ((entityRecords[base + 13] & 128) != 0) {
         tileX = entityRecords[base] - (entityRecords[base + 2] << 8 >> 1) >> 8;
         tileY = (entityRecords[base + 1] >> 8) - entityRecords[base + 3];
      } else {
         tileX = entityRecords[base] >> 8;
         tileY = entityRecords[base + 1] >> 8;
      }

      int width = entityRecords[base + 2];
      int height = entityRecords[base + 3];

      int x;
      for (x = tileX; x < tileX + width; ++x) {
         for (int y = tileY; y < tileY + height; ++y) {
            // The +2 skips the two header bytes at the start of mapCells. The same offset is used
            // for every tile index below.
            mapCells[y * mapWidth + x + 2] = 7;
         }
      }

      // The row above is only read when tileY > 0, so these lookups stay inside the map.
      if (tileY > 0) {
         // The tile bytes are signed, so they are masked to 0..255 before indexing groundTypes.
         if (groundTypes[mapCells[(tileY - 1) * mapWidth + tileX + 2] & 255] == 0 && groundTypes[mapCells[(tileY - 1) * mapWidth + (tileX - 1) + 2] & 255] == 0 && groundTypes[mapCells[tileY * mapWidth + (tileX - 1) + 2] & 255] == 0) {
            mapCells[tileY * mapWidth + (tileX - 1) + 2] = -66;
            mapCells[tileY * mapWidth + tileX + 2] = -64;
            if (width > 1) {
               mapCells[tileY * mapWidth + (tileX + 1) + 2] = -68;
            }
         }

         if (groundTypes[mapCells[(tileY - 1) * mapWidth + (tileX + width - 1) + 2] & 255] == 0 && groundTypes[mapCells[(tileY - 1) * mapWidth + (tileX + width) + 2] & 255] == 0 && groundTypes[mapCells[tileY * mapWidth + (tileX + width) + 2] & 255] == 0) {
            mapCells[tileY * mapWidth + (tileX + width) + 2] = -69;
            mapCells[tileY * mapWidth + (tileX + width - 1) + 2] = -65;
            // Byte 192 equals the -64 written by the left cap. When the object is one or two tiles
            // wide, this check stops the right cap from overwriting that tile.
            if (width > 2 || (mapCells[tileY * mapWidth + tileX + 2] & 255) != 192) {
               mapCells[tileY * mapWidth + (tileX + width - 2) + 2] = -71;
            }
         }
      }

   }

   /**
    * Entries begin at even positions whose first byte is 0. Returns the position of the entryId-th
    * such marker, counting from 0, or -1 if there are fewer markers than that.
    */
   public static int findEntryOffset(int entryId) {
      int offset = -1;
      int count = -1;

      for(int pos = 0; pos < conversations.length; pos += 2) {
         if (conversations[pos] == 0 && ++count == entryId) {
            offset = pos;
            break;
         }
      }

      return offset;
   }

   // Starts the script at the given label; a running script is pushed onto the stack of up to 8 saved states.
   private static void jumpToLabel(int label) {
      int i;
      // Starting a label that is already running or already saved on the stack does nothing. This
      // keeps a script from nesting into itself.
      if (scriptRegs[0] > 0) {
         if (scriptRegs[0] == label + 1) {
            return;
         }

         for(i = 0; i < scriptDepth; ++i) {
            if (scriptStack[i * 6] == label + 1) {
               return;
            }
         }

         // When all 8 frames are in use, the running state is overwritten without being saved.
         if (scriptDepth < 8) {
            for(i = 0; i < 6; ++i) {
               scriptStack[scriptDepth * 6 + i] = scriptRegs[i];
            }

            ++scriptDepth;
         }
      }

      // The label is stored plus 1 so that 0 can mean no script is running.
      scriptRegs[0] = label + 1;
      scriptRegs[1] = 0;
      scriptRegs[4] = 0;

      for(i = 0; i < scriptCode.length; i += 2) {
         int code;
         // A header is an opcode 160..191 whose argument is at least the label; the first such
         // header wins. If none matches, the position stays 0.
         if (((code = scriptCode[i] & 255) & 224) == 160 && label <= (scriptCode[i + 1] & 255)) {
            scriptRegs[2] = label;
            scriptRegs[1] = i;
            // Header 175 ends the script at once and resumes the saved caller, if there is one.
            if (code == 175) {
               scriptRegs[0] = 0;
               if (scriptDepth > 0) {
                  popScriptState();
               }
            }
            break;
         }
      }

   }

   /**
    * Callers must check scriptDepth > 0 before calling this.
    */
   private static void popScriptState() {
      --scriptDepth;

      for(int i = 0; i < 6; ++i) {
         scriptRegs[i] = scriptStack[scriptDepth * 6 + i];
      }

   }

   // Executes script commands (opcode, argument byte pairs) until one of them yields.
   private static void runScript() {
      // Each call runs commands until one yields. Commands that yield without advancing scriptRegs[1]
      // run again on the next call, which is how messages page and movements wait.
      if (scriptRegs[0] > 0) {
         boolean yielded = false;
         // Wait set by opcode 22: each call uses up one count and runs nothing else.
         if (scriptRegs[4] > 0) {
            --scriptRegs[4];
            yielded = true;
         }

         while(!yielded) {
            int opcode = scriptCode[scriptRegs[1]] & 255;
            int arg = scriptCode[scriptRegs[1] + 1] & 255;
            int idx;
            switch (opcode) {
               case 1:
                  inputLocked = true;
                  break;
               case 2:
               case 39:
                  if ((idx = findEntityOffset(arg)) >= 0) {
                     snapCamera = opcode == 2;
                     if ((entityRecords[idx + 13] & 128) != 0) {
                        setCameraTarget(entityRecords, idx, 3);
                     } else {
                        setCameraTarget(entityRecords, idx, 1);
                     }
                  }
                  break;
               case 3:
                  shakeAmount = arg;
                  if (arg != 0) {
                     RandomSource.vibrate(500);
                  }
                  break;
               case 4:
                  // Moves the entity 30 units per call and yields until its offset reaches
                  // -(height<<8)+30. For example, with height 2 it stops once the offset is -482
                  // or lower.
                  if ((idx = findEntityOffset(arg)) >= 0 && entityRecords[idx + 19] > -(entityRecords[idx + 3] << 8) + 30) {
                     entityRecords[idx + 13] |= 512;
                     entityRecords[idx + 19] -= 30;
                     yielded = true;
                  }
                  break;
               case 6:
                  setFlag(arg, true);
                  break;
               case 7:
                  snapCamera = true;
                  setCameraTarget(playerRecord, 0, 0);
                  break;
               case 8:
                  if (testFlag(arg) != 0) {
                     inputLocked = false;
                     scriptRegs[0] = 0;
                     yielded = true;
                  }
                  break;
               case 9:
                  inputLocked = false;
                  break;
               case 10:
               case 51:
                  idx = arg;
                  // An argument of 255 selects the entry number held in scriptRegs[2].
                  if (arg == 255) {
                     idx = scriptRegs[2];
                  }

                  if (conversationId != idx) {
                     int offset;
                     if ((offset = findEntryOffset(idx)) >= 0) {
                        // Entry flag 2 requires gameMode 0, flag 4 requires gameMode 4, and flag 1
                        // requires musicEnabled. An entry that fails these is skipped and the script
                        // moves on.
                        if ((conversations[offset + 1] & 2) != 0 && gameMode != 0 || (conversations[offset + 1] & 4) != 0 && gameMode != 4 || (conversations[offset + 1] & 1) != 0 && !musicEnabled) {
                           conversationId = -1;
                           conversationPos = -1;
                           break;
                        }

                        // Entry layout is [0, flags], [x, y], then [message, value] pairs ending
                        // with a pair whose first byte is 0.
                        conversationGroup = conversations[offset += 2];
                        conversationLine = conversations[offset + 1];
                        conversationId = idx;
                        conversationPos = offset + 2;
                        GameLogic.startEntry(idx);
                        GameLogic.vars[114] = 0;
                     }
                  } else {
                     GameLogic.vars[114] = 1;
                  }

                  // Shows one pair per call without advancing, so the same opcode shows the next
                  // pair on the next call. The terminating 0 resets the entry and lets the script
                  // continue.
                  if (conversations[conversationPos] != 0) {
                     GameLogic.vars[100] = conversationGroup;
                     GameLogic.vars[101] = conversationLine;
                     GameLogic.vars[102] = conversations[conversationPos + 1];
                     // vars[105] tells the message code whether another pair follows.
                     if (conversations[conversationPos + 2] != 0) {
                        GameLogic.vars[105] = 1;
                     } else {
                        GameLogic.vars[105] = 0;
                     }

                     GameLogic.showMessage(conversations[conversationPos]);
                     if (opcode == 10) {
                        playMode = 1;
                     } else {
                        playMode = 4;
                     }

                     conversationPos += 2;
                     ++conversationLine;
                     yielded = true;
                  } else {
                     GameLogic.vars[114] = 0;
                     conversationId = -1;
                  }
                  break;
               case 11:
                  scriptRegs[2] -= arg;
                  break;
               case 12:
                  scriptRegs[2] += arg;
                  break;
               case 13:
                  setFlag(arg, false);
                  break;
               case 14:
                  int pairIndex = arg << 1;
                  // Advanced before the snapshot, so the restored script resumes after this
                  // command.
                  scriptRegs[1] += 2;
                  idx = 0;
                  storySnapshot[idx++] = currentLevel;
                  storySnapshot[idx++] = mapIndex;
                  storySnapshot[idx++] = currentZone;
                  storySnapshot[idx++] = playMode;

                  int pos;
                  // The snapshot is 125 ints in a fixed order. Bytes are packed big-endian, four
                  // per int, and any reader must use the same order.
                  for(pos = 0; pos < 32; pos += 4) {
                     storySnapshot[idx] = (globalFlagBits[pos] & 255) << 24;
                     storySnapshot[idx] |= (globalFlagBits[pos + 1] & 255) << 16;
                     storySnapshot[idx] |= (globalFlagBits[pos + 2] & 255) << 8;
                     storySnapshot[idx] |= globalFlagBits[pos + 3] & 255;
                     ++idx;
                  }

                  for(pos = 0; pos < 64; pos += 4) {
                     storySnapshot[idx] = (mapFlagBits[pos] & 255) << 24;
                     storySnapshot[idx] |= (mapFlagBits[pos + 1] & 255) << 16;
                     storySnapshot[idx] |= (mapFlagBits[pos + 2] & 255) << 8;
                     storySnapshot[idx] |= mapFlagBits[pos + 3] & 255;
                     ++idx;
                  }

                  for(pos = 0; pos < 20; ++pos) {
                     storySnapshot[idx++] = playerRecord[pos];
                  }

                  for(pos = 0; pos < 32; ++pos) {
                     storySnapshot[idx++] = itemAmounts[pos];
                  }

                  for(pos = 0; pos < 6; ++pos) {
                     storySnapshot[idx++] = scriptRegs[pos];
                  }

                  storySnapshot[idx++] = GameLogic.progress;
                  storySnapshot[idx++] = GameLogic.itemCounts[0];
                  storySnapshot[idx++] = GameLogic.itemCounts[1];
                  storySnapshot[idx++] = GameLogic.itemCounts[2];
                  storySnapshot[idx++] = GameLogic.itemCounts[3];
                  storySnapshot[idx++] = GameLogic.itemCounts[4];
                  storySnapshot[idx++] = GameLogic.itemCounts[5];
                  storySnapshot[idx++] = GameLogic.itemCounts[6];
                  storySnapshot[idx++] = GameLogic.itemCounts[7];
                  storySnapshot[idx++] = GameLogic.bonusCount;

                  for(pos = 0; pos < 20; ++pos) {
                     storySnapshot[idx++] = GameLogic.statValues[pos];
                  }

                  for(pos = 0; pos < 8; ++pos) {
                     storySnapshot[idx++] = flagTimers[pos];
                  }

                  storySnapshot[idx] = shownTimerIndex;
                  levelStartMode = 2;
                  returnMode = gameMode;
                  gameMode = 1;
                  // The argument picks a pair of values from puzzleChoices, so it must be 0..7.
                  selectPuzzle(puzzleChoices[pairIndex], true);
                  setPuzzleDifficulty(puzzleChoices[pairIndex + 1]);
                  enterPhase(6);
                  yielded = true;
                  break;
               case 15:
                  if (!isPuzzleWon()) {
                     // Setting scriptRegs[0] to 0 first keeps the current state off the stack, so this
                     // replaces the script rather than calling it. scriptRegs[2] carries over to the
                     // new script.
                     idx = scriptRegs[2];
                     scriptRegs[0] = 0;
                     jumpToLabel(arg);
                     scriptRegs[2] = idx;
                  }
                  break;
               case 16:
                  scriptRegs[3] = testFlag(arg);
                  break;
               case 17:
                  if (scriptRegs[3] != 0) {
                     scriptRegs[0] = 0;
                     idx = scriptRegs[2];
                     jumpToLabel(arg);
                     scriptRegs[2] = idx;
                  }
                  break;
               case 18:
                  int mask = arg << 8;

                  for(int sprite = 0; sprite < actorCount; ++sprite) {
                     int base = sprite * 25;
                     // Matches the argument against the high byte of actorRecords[base+19].
                     if ((actorRecords[base + 19] & '\uff00') == mask) {
                        setSpriteAction(base, 4);
                     }
                  }
                  break;
               case 19:
                  setCameraTarget(markerPositions, arg << 1, 2);
                  break;
               case 20:
                  setCameraTarget(playerRecord, 0, 0);
                  break;
               case 21:
                  setCameraTarget(markerPositions, arg << 1, 4);
                  break;
               case 22:
                  // Skips itself before yielding, so after arg further calls the script goes on
                  // with the next command.
                  scriptRegs[4] = arg;
                  scriptRegs[1] += 2;
                  yielded = true;
                  break;
               case 23:
                  // For argument 1, the offset is (64*3754)>>8 = 938 units.
                  spawnSprite(504, cameraState[12] + ((arg << 6) * 3754 >> 8), cameraState[10], 0);
                  setSpriteAction((actorCount - 1) * 25, 1);
                  break;
               case 24:
                  if ((idx = findEntityOffset(arg)) >= 0) {
                     entityRecords[idx + 13] |= 256;
                  }
                  break;
               case 25:
                  boolean handled = false;

                  for(int sprite = 0; sprite < actorCount; ++sprite) {
                     int base = sprite * 25;
                     if (actorRecords[base + 15] == arg) {
                        actorRecords[base + 1] += 32;
                        if (!handled) {
                           // Flag 110 marks a countdown in progress, so the start value from the
                           // first matching actor's +3 field is loaded only once. For example, 96
                           // yields twice and clears the flag on the third call.
                           if (testFlag(110) == 0) {
                              setFlag(110, true);
                              scriptRegs[3] = actorRecords[base + 3];
                           }

                           scriptRegs[3] -= 32;
                           if (scriptRegs[3] <= 0) {
                              setFlag(110, false);
                           } else {
                              yielded = true;
                           }

                           handled = true;
                        }
                     }
                  }
                  break;
               case 26:
                  for(int sprite = 0; sprite < actorCount; ++sprite) {
                     idx = sprite * 25;
                     if (actorRecords[idx + 15] == arg) {
                        setSpriteAction(idx, 4);
                     }
                  }
                  break;
               case 27:
                  idx = arg << 1;
                  int target = doorTargets[idx + 1];
                  loadMap(doorTargets[idx]);
                  enterZone(target);
                  saveState(target);
                  checkpointNoticeTimer = 40;
                  applyAction(0);
                  break;
               case 28:
                  scriptRegs[3] = arg;
                  break;
               case 29:
                  if ((idx = findEntityOffset(scriptRegs[3])) >= 0) {
                     startAnimation(entityRecords, idx, arg + 262);
                  }
                  break;
               case 30:
                  if (gameMode != 4 || isCounterFull()) {
                     applyAction(29);
                     break;
                  }

                  GameLogic.vars[100] = 14;
                  GameLogic.vars[101] = 10;
                  GameLogic.vars[102] = 10;
                  GameLogic.showMessage(8);
                  playMode = 1;
                  applyAction(9);
                  break;
               case 31:
                  if (arg == 0) {
                     setCameraLimits(0, mapHeight);
                  } else {
                     setCameraLimits(0, arg);
                  }
                  break;
               case 32:
                  if (arg == 0) {
                     setCameraLimits(mapWidth, 0);
                  } else {
                     setCameraLimits(arg, 0);
                  }
                  break;
               case 33:
                  idx = scriptRegs[2];
                  scriptRegs[0] = 0;
                  jumpToLabel(arg);
                  scriptRegs[2] = idx;
                  break;
               default:
                  // Label headers met during execution are stepped over. Any other unknown opcode
                  // stops the script.
                  if ((scriptCode[scriptRegs[1]] & 224) != 160) {
                     inputLocked = false;
                     scriptRegs[0] = 0;
                     yielded = true;
                  }
                  break;
               // Falls through to opcode 5 after stopping the script, so the message still shows.
               case 34:
                  inputLocked = false;
                  scriptRegs[0] = 0;
               case 5:
                  GameLogic.showMessage(arg);
                  playMode = 1;
                  scriptRegs[1] += 2;
                  yielded = true;
                  break;
               case 35:
                  // Advances before the jump and leaves scriptRegs[0] set, so the current state is
                  // pushed and execution resumes after this command when the callee ends.
                  scriptRegs[1] += 2;
                  idx = scriptRegs[2];
                  jumpToLabel(arg);
                  scriptRegs[2] = idx;
                  break;
               case 36:
                  addCounter(arg);
                  break;
               case 37:
                  subtractCounter(arg);
                  break;
               case 38:
                  Sound.play(arg);
                  break;
               case 40:
                  GameLogic.handleCommand(arg);
                  break;
               case 41:
                  break;
               case 42:
                  saveState(arg);
                  break;
               case 43:
                  // Builds multi-byte values: 1 followed by 44 gives 300.
                  scriptRegs[3] <<= 8;
                  scriptRegs[3] += arg;
                  break;
               case 44:
                  scriptRegs[3] = arg * 1000;
                  break;
               case 45:
                  scriptRegs[3] = arg * 100;
                  break;
               case 46:
                  flagTimers[arg] = scriptRegs[3];
                  break;
               case 47:
                  for(int sprite = 0; sprite < actorCount; ++sprite) {
                     idx = sprite * 25;
                     if (actorRecords[idx + 15] == 3) {
                        damageSprite(idx, 2000);
                        // Only the first actor with kind 3 is damaged. This break leaves the for
                        // loop, not the switch.
                        break;
                     }
                  }
                  break;
               case 48:
                  if ((idx = findEntityOffset(arg)) >= 0 && (entityRecords[idx + 13] & 1) != 0) {
                     // -2049 is ~2048, so this swaps flag 2048 for 1024.
                     entityRecords[idx + 13] &= -2049;
                     entityRecords[idx + 13] |= 1024;
                  }
                  break;
               case 49:
                  if ((idx = findEntityOffset(arg)) >= 0 && (entityRecords[idx + 13] & 1) == 0) {
                     entityRecords[idx + 19] = -(entityRecords[idx + 3] << 8);
                     entityRecords[idx + 13] |= 2048;
                     setFlag(entityRecords[idx + 14], false);
                  }
                  break;
               case 50:
                  if (mapIndex != arg) {
                     inputLocked = false;
                     scriptRegs[0] = 0;
                     yielded = true;
                  }
                  break;
               case 255:
                  inputLocked = false;
                  scriptRegs[0] = 0;
                  yielded = true;
            }

            if (!yielded) {
               scriptRegs[1] += 2;
            } else if (scriptRegs[0] == 0 && scriptDepth > 0) {
               popScriptState();
            }
         }
      }

   }



    // Builds a level's tile map from the packed layer data and spawns its objects
    private static byte[] decodeTiles(int srcIndex)
    {
        int spriteParam = 0;
        int pickupIndex = 0;
        int curXPos, curYPos, idx;
        boolean hasTile;
        int objectCount, markerSlot, animByte;
        byte[] levelTiles;

        int levelWidth = mapWidths[srcIndex] & 0xFF;
        int levelHeight = mapHeights[srcIndex] & 0xFF;
        // Two header bytes (width, height) come first, then row-major cells. Cell (x, y) is at 2 +
        // y*width + x, and width and height must each fit in a byte.
        levelTiles = new byte[2 + levelWidth * levelHeight];

        levelTiles[0] = (byte)levelWidth;
        levelTiles[1] = (byte)levelHeight;

        // Clearing the first 100 entries lets the "== 0" checks below keep only the first marker
        // per slot.
        for (idx = 0; idx < 100; idx++) {
            markerPositions[idx] = 0;
        }

        for (idx = 2; idx < 2 + levelWidth * levelHeight; idx++) {
            // The base layer is translated through tileRemap before the markers are overlaid; its
            // rows use the same 2-byte offset.
            levelTiles[idx] = tileRemap[mapTileData[srcIndex][idx] & 0xFF];
        }

        int srcPos = 0;
        int recordsOffset = ((mapObjectData[srcIndex][srcPos] & 0xFF) << 8) |
                          (mapObjectData[srcIndex][srcPos+1] & 0xFF);
        int dataEnd = recordsOffset;
        srcPos += 2;

        entityCount = 0;
        blockCount = 0;
        actorCount = 0;
        flaggedActorCount = 0;

        for (int i = 0; i < 14; i++) {
            doorTargets[(i<<1)] = (mapObjectData[srcIndex][recordsOffset] & 0xFF);
            doorTargets[(i<<1)+1] = (mapObjectData[srcIndex][recordsOffset+1] & 0xFF);
            recordsOffset += 2;
        }

        int levelPos = 0;
        // The object stream runs from byte 2 up to the big-endian offset in bytes 0-1. The 28
        // bytes at that offset are 14 pairs for doorTargets, and 8-byte object records follow them.
        while (srcPos < dataEnd)
        {
            // Positions are delta-coded from the previous entry. A byte with bit 7 set gives its
            // low 7 bits plus the next byte times 128, e.g. 0x85 0x02 gives 5 + 256 = 261. On a
            // 40-wide map, a levelPos of 261 is column 21, row 6.
            int step = mapObjectData[srcIndex][srcPos++] & 0xFF;
            if ((step & 0x80) != 0) {
                step = (step & 0x7F) |
                       ((mapObjectData[srcIndex][srcPos++] & 0xFF) << 7);
            }
            curYPos = (levelPos += step) / levelWidth;
            curXPos = levelPos % levelWidth;

            int tileMode = mapObjectData[srcIndex][srcPos++] & 0xFF;
            hasTile = true;
            objectCount = 1;
            // 0xF0-0xF7 means a tile byte follows, then as many object bytes as the low 3 bits (0
            // to 7). 0xF8-0xFF means no tile and low 3 bits + 1 object bytes. Any other value is a
            // lone tile with no object bytes.
            if ((tileMode & 0xF0) == 0xF0) {
                if ((tileMode & 0x08) == 0) hasTile = true;
                else hasTile = false;
                objectCount = (tileMode & 0x07) + 1;
                if (hasTile) {
                    tileMode = mapObjectData[srcIndex][srcPos++] & 0xFF;
                }
            }
            if (hasTile) {
                // Stream tile codes are stored 16 below their map value. The five codes below and
                // tiles of class 7 are never written to the map, but they still act as markers in
                // the checks that follow.
                tileMode += 16;
                if ((tileMode != 0xD0) && (tileMode != 0xBB) && (tileMode != 0xB9) &&
                   (tileMode != 0xBC) && (tileMode != 0xBE) && (tileClasses[tileMode] != 7))
                {
                    levelTiles[curXPos + curYPos*levelWidth + 2] = (byte)tileMode;
                }
                objectCount--;

                if ((tileMode == 0xC8) || (tileMode == 0xC9) || (tileMode == 0xCB)) {
                    // Only the first such marker sets this position, because markerPositions was
                    // zeroed above. The position sits on the right edge of the tile, not its
                    // centre.
                    if (markerPositions[54] == 0) {
                        markerPositions[54] = ((curXPos + 1)<<8) + 0x80;
                        markerPositions[55] = curYPos<<8;
                    }
                } else
                if (tileClasses[tileMode] == 10) {
                    // The slot is (tileMode - 15) * 2, e.g. tileMode 60 uses entries 90 and 91.
                    // The first marker wins here too.
                    markerSlot = (((tileMode - 38 + 23)<<1));
                    if (markerPositions[markerSlot] == 0) {
                        markerPositions[markerSlot] = (curXPos<<8) + 0x80;
                        markerPositions[markerSlot+1] = curYPos<<8;
                    }
                } else
                if ((tileMode == 0xBA) || (tileMode == 0xBF)) {
                    // The left neighbour becomes 0xB9 only if it holds a code below 0x10; the
                    // right neighbour is always overwritten. The cell below, or two below when the
                    // one below is 7, gets 0xC3 only while at least two rows remain.
                    if ((levelTiles[(curXPos + curYPos*levelWidth) + 2 - 1] & 0xFF) < 0x10) {
                        levelTiles[(curXPos + curYPos*levelWidth) + 2 - 1] = (byte)0xB9;
                    }
                    levelTiles[(curXPos + curYPos*levelWidth) + 2 + 1] = (byte)0xBB;
                    if ((tileMode == 0xBA) && (curYPos < (levelHeight - 2))) {
                        if (levelTiles[2 + (curYPos+1)*levelWidth + curXPos] == 0) {
                            levelTiles[2 + (curYPos+1)*levelWidth + curXPos] = (byte)0xC3;
                        } else {
                            if ((levelTiles[2 + (curYPos+2)*levelWidth + curXPos] == 0) &&
                                (levelTiles[2 + (curYPos+1)*levelWidth + curXPos] == 7))
                            {
                                levelTiles[2 + (curYPos+2)*levelWidth + curXPos] = (byte)0xC3;
                            }
                        }
                    }
                } else
                if ((tileMode == 0xBD) || (tileMode == 0xC0)) {
                    // Same pattern as above, with 0xBE, 0xBC and 0xC4.
                    if ((levelTiles[(curXPos + curYPos*levelWidth) + 2 - 1] & 0xFF) < 0x10) {
                        levelTiles[(curXPos + curYPos*levelWidth) + 2 - 1] = (byte)0xBE;
                    }
                    levelTiles[(curXPos + curYPos*levelWidth) + 2 + 1] = (byte)0xBC;
                    if ((tileMode == 0xBD) && (curYPos < (levelHeight - 2))) {
                        if (levelTiles[2 + (curYPos+1)*levelWidth + curXPos] == 0) {
                            levelTiles[2 + (curYPos+1)*levelWidth + curXPos] = (byte)0xC4;
                        } else {
                            if ((levelTiles[2 + (curYPos+2)*levelWidth + curXPos] == 0) &&
                                (levelTiles[2 + (curYPos+1)*levelWidth + curXPos] == 7))
                            {
                                levelTiles[2 + (curYPos+2)*levelWidth + curXPos] = (byte)0xC4;
                            }
                        }
                    }
                }
            }

            for (int curRep = 0; curRep < objectCount; curRep++)
            {
                int objectByte = mapObjectData[srcIndex][srcPos++] & 0xFF;
                int value = objectByte & 0x3F;
                switch (objectByte & 0xC0)
                {
                    case 0x00:
                        idx = value << 1;
                        // Positions are 8.8 fixed point, and (x<<8)+0x80 is the tile centre, e.g.
                        // column 5 gives 0x580.
                        markerPositions[idx] = (curXPos<<8) + 0x80;
                        markerPositions[idx+1] = curYPos<<8;
                        break;

                    case 0x80:
                        idx = value;
                        // The record for object number value starts at recordsOffset + 8*value + 1,
                        // e.g. value 3 is 25 bytes past it. Record byte 7 holds the flags.
                        int recordPos = recordsOffset + (idx<<3) + 1;
                        // With flag bits 0x30 clear, the object takes a 20-int slot in entityRecords (at
                        // most 24). Otherwise it takes a 12-int slot in blockRecords (at most 4).
                        // When the slots are full the object is dropped, but its stream byte is
                        // still consumed.
                        if ((mapObjectData[srcIndex][recordPos+7] & 0x30) == 0)
                        {
                            idx = entityCount*20;
                            if (entityCount < 24)
                            {
                                entityCount++;
                                for (int i = 0; i < 20; i++) entityRecords[idx+i] = 0;
                                entityRecords[idx] = curXPos<<8;
                                entityRecords[idx+1] = curYPos<<8;
                                entityRecords[idx+17] = value;
                                entityRecords[idx+13] = mapObjectData[srcIndex][recordPos+7] & 0xFF;
                                // Each flag 0x40 object gets its own id from pickupIndex. Three cells
                                // from x-1 to x+1 receive 95 + pickupIndex and slot 14 gets 192 +
                                // pickupIndex, so the second such object uses 96 and 193.
                                if ((entityRecords[idx+13] & 0x40) != 0) {
                                    entityRecords[idx+18] = mapObjectData[srcIndex][recordPos+6] & 0xFF;
                                    entityRecords[idx+13] = 204;
                                    entityRecords[idx+14] = pickupIndex + 192;
                                    entityRecords[idx+15] = 1 + 6;
                                    // itemInfo rows are 6 bytes long; this takes column 5 of the
                                    // row chosen by record byte 6.
                                    entityRecords[idx+16] = itemInfo[entityRecords[idx+18]*6 + 5];
                                    entityRecords[idx+4] = entityRecords[idx+16];
                                    for (int i = 0; i < 3; i++) {
                                        levelTiles[(curXPos + curYPos*levelWidth) + 2 - 1 + i] = (byte)(pickupIndex + 95);
                                    }
                                    pickupIndex++;
                                } else {
                                    entityRecords[idx+14] = mapObjectData[srcIndex][recordPos+5] & 0xFF;
                                    entityRecords[idx+15] = mapObjectData[srcIndex][recordPos+2] & 0xFF;
                                    entityRecords[idx+16] = mapObjectData[srcIndex][recordPos+3] & 0xFF;
                                    entityRecords[idx+4] = entityRecords[idx+16];
                                }
                                animByte = mapObjectData[srcIndex][recordPos+4] & 0xFF;
                                // A record byte 4 of 0 means no animation. Otherwise the id passed
                                // on is that byte plus 261.
                                if (animByte > 0) {
                                    animByte += 261;
                                    startAnimation(entityRecords, idx, animByte);
                                } else {
                                    entityRecords[idx+6] = 0;
                                }
                                entityRecords[idx+2] = mapObjectData[srcIndex][recordPos] & 0xFF;
                                entityRecords[idx+3] = mapObjectData[srcIndex][recordPos+1] & 0xFF;
                                // x starts on the tile edge; odd widths move it by half a tile.
                                if ((entityRecords[idx+13] & 0x80) != 0) {
                                    if ((entityRecords[idx+2] & 1) == 1) {
                                        entityRecords[idx] += 0x80;
                                    }
                                }
                                // Type 1 with slot 16 below 3 also fills the next slot with a
                                // copy, if room remains. The copy has slot 16 raised by 3 (2
                                // becomes 5) and flag bit 4 cleared.
                                if ((entityRecords[idx+15] == 1) && (entityRecords[idx+16] < 3)) {
                                    if (entityCount < 24) {
                                        entityCount++;
                                        for (int i = 0; i < 20; i++) {
                                            entityRecords[idx+20+i] = entityRecords[idx+i];
                                        }
                                        idx += 20;
                                        entityRecords[idx+16] += 3;
                                        entityRecords[idx+4] = entityRecords[idx+16];
                                        entityRecords[idx+13] &= ~4;
                                    }
                                }
                            }
                        } else
                        {
                            idx = blockCount*12;
                            if (blockCount < 4) {
                                blockCount++;
                                blockRecords[idx] = curXPos<<8;
                                blockRecords[idx+1] = curYPos<<8;
                                if ((mapObjectData[srcIndex][recordPos+7] & 0x20) != 0) {
                                    blockRecords[idx+4] = 0x01;
                                } else {
                                    blockRecords[idx+4] = 0x00;
                                }
                                blockRecords[idx+5] = mapObjectData[srcIndex][recordPos+2] & 0xFF;
                                blockRecords[idx+6] = mapObjectData[srcIndex][recordPos+3] & 0xFF;
                                blockRecords[idx+2] = mapObjectData[srcIndex][recordPos] & 0xFF;
                                blockRecords[idx+3] = mapObjectData[srcIndex][recordPos+1] & 0xFF;
                                if ((blockRecords[idx+2] & 1) == 1) {
                                    blockRecords[idx] += 0x80;
                                }
                                blockRecords[idx+9] = blockRecords[idx];
                                blockRecords[idx+10] = mapObjectData[srcIndex][recordPos+5] & 0xFF;
                                blockRecords[idx+11] = mapObjectData[srcIndex][recordPos+7] & 0xFF;
                            }

                        }
                        break;

                    case 0x40:
                        // Values 14-18 spawn nothing. They put 1-5 in the high byte of the
                        // parameter for the next spawned sprite (16 gives 0x300), and the
                        // parameter is reset to 0 after that spawn.
                        if ((value >= 14) && (value < 19)) {
                            spriteParam = ((value - 14) + 1) << 8;
                            break;
                        }
                        // These two values are placed on the right tile edge instead of the
                        // centre.
                        if ((value == 25) || (value == 26)) {
                            spawnSprite(value, (curXPos + 1)<<8, curYPos<<8, spriteParam);
                        } else {
                            spawnSprite(value, (curXPos<<8) + 0x80, curYPos<<8, spriteParam);
                        }
                        spriteParam = 0;
                        break;

                    // 0xC0 bytes are skipped but still count toward objectCount.
                    default:
                        break;
                }
            }
        }

        return levelTiles;
    }

    /**
     * Keeps a blockRecords block's footprint stamped into mapCells. Each block owns 30 bytes of
     * blockSavedCells (5 rows of 6) holding the map cells it covers, so width + 2 must not exceed 6 and
     * height + 1 must not exceed 5.
     */
    private static void updateBlock(int blockIndex, int shiftTiles)
    {
        int x, y, b;
        int idx = (blockIndex*12);
        int savedBase = (blockIndex*30);
        int w = blockRecords[idx+2];
        boolean previousClaims[] = new boolean[8];
        boolean currentClaims[] = new boolean[8];
        int needsRestore = 0;

        y = (blockRecords[idx+1] >> 8) - blockRecords[idx+3];

        // Bit 0 of slot 11 marks the block as stamped. It is brought into line with testFlag(slot
        // 10), inverted when bit 2 is set, and clearing it requests a restore.
        if (testFlag(blockRecords[idx+10]) != 0) {
            if ((blockRecords[idx+11] & 4) != 0) {
                if ((blockRecords[idx+11] & 1) != 0) {
                    blockRecords[idx+11] &= ~1; needsRestore = 1;
                }
            } else {
                if ((blockRecords[idx+11] & 1) == 0) {
                    blockRecords[idx+11] |= 1;
                }
            }
        } else {
            if ((blockRecords[idx+11] & 4) != 0) {
                if ((blockRecords[idx+11] & 1) == 0) {
                    blockRecords[idx+11] |= 1;
                }
            } else {
                if ((blockRecords[idx+11] & 1) != 0) {
                    blockRecords[idx+11] &= ~1; needsRestore = 1;
                }
            }
        }

        // Saved cells are written back at the last stamped position (slot 9) before slot 9
        // advances by shiftTiles tiles.
        if ((shiftTiles != 0) || (needsRestore != 0))
        {
            x = (blockRecords[idx+9]>>8) - (w>>1) - 1;
            for (int ay = 0; ay < blockRecords[idx+3]+1; ay++) {
                for (int ax = 0; ax < blockRecords[idx+2]+2; ax++) {
                    mapCells[(y+ay)*mapWidth + (x+ax) + 2] = blockSavedCells[savedBase + ay*6 + ax];
                }
            }
            blockRecords[idx+9] += shiftTiles<<8;
        }

        // switchOwners holds owner sprite + 1 for the 8 cells coded 209-216, and 0 means unowned.
        // This block's claims are dropped here.
        for (int i = 0; i < 8; i++) {
            if (switchOwners[i] == (blockIndex+1)) {
                previousClaims[i] = true;
                switchOwners[i] = 0;
            }
        }

        x = (((blockRecords[idx]>>8)) - (w>>1)) - 1;
        if ((blockRecords[idx+11] & 1) != 0) {
            for (int ay = 0; ay < blockRecords[idx+3]+1; ay++) {
                for (int ax = 0; ax < blockRecords[idx+2]+2; ax++) {
                    b = mapCells[(y+ay)*mapWidth + (x+ax) + 2] & 0xFF;
                    blockSavedCells[savedBase + ay*6 + ax] = (byte)b;
                    // Only interior cells of the bottom row can claim one of the 8 cells.
                    if ((ay == blockRecords[idx+3]) && (ax > 0) && (ax < blockRecords[idx+2]+1)) {
                            if (tileClasses[b] == 9) currentClaims[b - 209] = true;
                    }
                    mapCells[(y+ay)*mapWidth + (x+ax) + 2] = 0x07;
                }
            }
            // If the left edge cell is not solid, cap tiles go across the top and the column below
            // is cleared down to the first solid cell. Reaching solid on the bottom row gives blockIndex
            // + 217, or blockIndex + 233 when slot 4 is set; for blockIndex 2 that is 219 or 235.
            if (groundTypes[0xFF & blockSavedCells[savedBase]] == 0) {
                mapCells[y*mapWidth + x + 2] = (byte)0xBE;
                mapCells[y*mapWidth + (x+1) + 2] = (byte)0xC0;
                mapCells[y*mapWidth + (x+2) + 2] = (byte)0xBC;
                for (int i = 1; i < blockRecords[idx+3]+1; i++) {
                    int tt = groundTypes[0xFF & blockSavedCells[savedBase + i*6]];
                    if (tt == 1) {
                        if (i == blockRecords[idx+3]) {
                            if (blockRecords[idx+4] == 0) {
                                mapCells[(y+i)*mapWidth + x+2] = (byte)(blockIndex + 217);
                                } else {
                                mapCells[(y+i)*mapWidth + x+2] = (byte)(blockIndex + 233);
                                }
                        } else {
                            mapCells[y*mapWidth + x+2] = (byte)0xC1;
                            }
                            break;
                    } else {
                        mapCells[(y+i)*mapWidth + x+2] = 0;
                        }
                    }
            } else {
                for (int ay = 0; ay < blockRecords[idx+3]+1; ay++) {
                    mapCells[(y+ay)*mapWidth + x+2] = blockSavedCells[savedBase + ay*6];
                    }
                }
            x += (blockRecords[idx+2] + 1);
            // Mirror of the left edge, using 225 and 237 as the bases.
            if (groundTypes[0xFF & blockSavedCells[savedBase + (blockRecords[idx+2] + 1)]] == 0) {
                mapCells[y*mapWidth + x+2] = (byte)0xBB;
                mapCells[y*mapWidth + (x-1)+2] = (byte)0xBF;
                mapCells[y*mapWidth + (x-2)+2] = (byte)0xB9;
                for (int i = 1; i < blockRecords[idx+3]+1; i++) {
                    int t = groundTypes[0xFF & blockSavedCells[savedBase + i*6 + (blockRecords[idx+2] + 1)]];
                    if (t == 1) {
                        if (i == blockRecords[idx+3]) {
                            if (blockRecords[idx+4] == 0) {
                                mapCells[(y+i)*mapWidth + x+2] = (byte)(blockIndex + 225);
                            } else {
                                mapCells[(y+i)*mapWidth + x+2] = (byte)(blockIndex + 237);
                            }
                        } else {
                            mapCells[(y+i)*mapWidth + x+2] = (byte)0xC2;
                        }
                    break;
                    } else {
                        mapCells[(y+i)*mapWidth + x+2] = 0;
                    }
                }
            } else {
                for (int ay = 0; ay < blockRecords[idx+3]+1; ay++) {
                    mapCells[(y+ay)*mapWidth + x+2] = blockSavedCells[savedBase + ay*6 + (blockRecords[idx+2] + 1)];
                    }
            }
        }
        // A cell that was dropped and not re-covered clears flag 50 + i, unless it is the cell at
        // heldSwitchTile. A newly covered cell sets its flag and records this block as its owner.
        for (int i = 0; i < 8; i++) {
            if (previousClaims[i] && !currentClaims[i]) {
                if ((heldSwitchTile - 209) != i)
                    setFlag(i+50, false);
            } else if (currentClaims[i] && !previousClaims[i]) {
                setFlag(i+50, true);
                switchOwners[i] = blockIndex+1;
            }
        }
    }

    /**
     * Probes one width left or right of the block's last stamped position. All four fields are
     * restored before returning, so the block is left unchanged.
     */
    private static boolean isMoveFree(int blockIndex, int moveSign, int pulling)
    {
        int idx = (blockIndex*12);
        int cX = blockRecords[idx]; int cY = blockRecords[idx+1];
        int cW = blockRecords[idx+2]; int cH = blockRecords[idx+3];
        boolean moveFree = false;

        blockRecords[idx+2] = cW<<8;
        blockRecords[idx+3] = cH<<8;

        if (pulling == 1) {
            // With pulling 1 the width gains 0xF8, one tile less 8 units; width 2 probes 0x2F8 away.
            blockRecords[idx+2] = blockRecords[idx+2]+( 0x100 - 8);
        }

        if (moveSign == 1) blockRecords[idx] = blockRecords[idx+9] + blockRecords[idx+2];
        else blockRecords[idx] = blockRecords[idx+9] - blockRecords[idx+2];

        if (collideWalls(blockRecords,idx) == false)
            moveFree = true;
            else moveFree = false;

        tryMove: {
            if (moveFree) {
                // A result of 128 blocks the move.
                int type = followGround(blockRecords,idx);
                if (type == 128) moveFree = false; break tryMove;
            }
        }

        blockRecords[idx] = cX; blockRecords[idx+1] = cY;
        blockRecords[idx+2] = cW; blockRecords[idx+3] = cH;

        return moveFree;
    }

    private static void prepareBoatStep()
    {
        final int stepTime = 2000;

        boatRun[8] = stepTime;
        boatRun[2] = stepTime;
        boatRun[3] = 0;
        int rnd = RandomSource.next();
        boatRun[4] = trackSides[boatRun[9] + triggerCount];
        if (boatRun[4] == 0) {
            // The byte is 0-255, so the remainder is always 0-2 and default never runs. Remainder
            // 0 comes up 86 times in 256, and 1 and 2 come up 85 times each.
            switch ((rnd >> 8 & 0xFF)%3) {
                case 0: boatRun[6] = 512; break;
                case 1: boatRun[6] = 4096; break;
                case 2: boatRun[6] = 32768; break;
                default: break;
            }
            // trackPoints holds x, y pairs. Here x is placed 0xF8 past the path point (0x1000 becomes
            // 0x10F8); the other branch subtracts the same amount.
            boatRun[0] = trackPoints[(boatRun[9] +
                             triggerCount)<<1] + 0x100 - 8;
        } else {
            switch ((rnd >> 8 & 0xFF)%3) {
                case 0: boatRun[6] = 2048; break;
                case 1: boatRun[6] = 16384; break;
                case 2: boatRun[6] = 131072; break;
                default: break;
            }
            boatRun[0] = trackPoints[(boatRun[9] +
                             triggerCount)<<1] - 0x100 + 8;
            }
        // y is placed 0x3F0 below the path point.
        boatRun[1] = trackPoints[((boatRun[9] +
                         triggerCount)<<1) + 1] + 2*0x200 - 2*8;
        boatRun[7] = 0;
        boatRun[5] = uptimeMillis;
    }

    private static void addCounter(int counter)
    {
        // The flag at counter + 128 is set only on the step up from 0. Counter 8 rises by 20, and
        // counters 9 and 26 rise by 10.
        if (itemAmounts[counter] == 0) setFlag(counter + 128, true);
        switch (counter) {
            case 8: itemAmounts[counter] += 20; break;
            case 9: itemAmounts[counter] += 10; break;
            case 26: itemAmounts[counter] += 10; break;
            default: itemAmounts[counter]++; break;
        }
    }

    private static void subtractCounter(int counter)
    {
        // Clamped at 0, so further calls keep it at zero and clear the flag again.
        itemAmounts[counter]--;
        if (itemAmounts[counter] <= 0) {
            itemAmounts[counter] = 0;
            setFlag(counter + 128, false);
        }
    }

    /**
     * The 196-byte save image holds 5 header bytes, 32 + 64 + 32 array bytes, the tool, 8 key
     * states, the volume, 20 name bytes, eight 4-byte values, and the last index at byte 195.
     * loadState must read in the same order, and restoreBuffer's length must match.
     */
    private static void saveState(int index)
    {
        int idx = 0;

        saveData[idx++] = (byte) currentLevel;
        saveData[idx++] = (byte) mapIndex;
        saveData[idx++] = (byte) index;
        // Only the low 16 bits are kept, high byte first.
        saveData[idx++] = (byte) (playerRecord[17] >> 8);
        saveData[idx++] = (byte) playerRecord[17];
        for (int i = 0; i < 32; i++) {
            saveData[idx++] = globalFlagBits[i];
        }
        for (int i = 0; i < 64; i++) {
            saveData[idx++] = mapFlagBits[i];
        }
        // Each counter is stored as one byte and loadState reads it signed, so only -128 to 127
        // return unchanged; 200 comes back as -56.
        for (int i = 0; i < 32; i++) {
            saveData[idx++] = (byte) itemAmounts[i];
        }
        saveData[idx++] = (byte) GameLogic.progress;
        for (int i = 0; i < 8; i++) {
            saveData[idx++] = (byte) GameLogic.itemCounts[i];
        }
        saveData[idx++] = (byte) GameLogic.bonusCount;
        for (int i = 0; i < 20; i++) {
            saveData[idx++] = (byte) GameLogic.statValues[i];
        }
        for (int i = 0; i < 8; i++) {
            saveData[idx++] = (byte) (flagTimers[i] >> 24);
            saveData[idx++] = (byte) (flagTimers[i] >> 16);
            saveData[idx++] = (byte) (flagTimers[i] >> 8);
            saveData[idx++] = (byte) flagTimers[i];
        }
        saveData[idx] = (byte)shownTimerIndex;
        // currentZone is updated even when gameMode is not 0 and nothing is written out.
        currentZone = index;
        if (gameMode == 0) ResourceLoader.saveRecord("ddltomb8cp", saveData, 196);
    }

    private static void loadState() {
        int idx = 0;

        // Byte 0 holds currentLevel, as written by saveState, and is skipped here.
        idx++;
        // Single bytes are read signed, so stored values above 127 come back negative.
        mapIndex = saveData[idx++];
        currentZone = saveData[idx++];
        playerRecord[17] = ((saveData[idx++] & 0xFF) << 8) |
                          (saveData[idx++] & 0xFF);
        for (int i = 0; i < 32; i++) {
            globalFlagBits[i] = saveData[idx++];
        }
        for (int i = 0; i < 64; i++) {
            mapFlagBits[i] = saveData[idx++];
        }
        for (int i = 0; i < 32; i++) {
            itemAmounts[i] = saveData[idx++];
        }
        // select tool
        GameLogic.progress = saveData[idx++];
        for (int i = 0; i < 8; i++) {
            GameLogic.itemCounts[i] = saveData[idx++];
        }
        GameLogic.bonusCount = saveData[idx++];
        for (int i = 0; i < 20; i++) {
            GameLogic.statValues[i] = saveData[idx++];
        }

        for (int i = 0; i < 8; i++) {
            flagTimers[i] = (saveData[idx++] & 0xFF) << 24;
            flagTimers[i] |= (saveData[idx++] & 0xFF) << 16;
            flagTimers[i] |= (saveData[idx++] & 0xFF) << 8;
            flagTimers[i] |= saveData[idx++] & 0xFF;
        }
        shownTimerIndex = saveData[idx];
    }

    /**
     * A null buffer leaves saveData as it is, and one of exactly 196 bytes is copied in. Any
     * other length replaces saveData with a zero-filled array.
     */
    public static void restoreBuffer(byte[] buffer)
    {
        if (buffer != null) {
            if (buffer.length == 196) System.arraycopy(buffer, 0, saveData, 0, 196);
            else saveData = new byte[196];
        }
    }

    private static boolean isCounterFull()
    {
        // True from 10 upward.
        if (itemAmounts[6] > 9) return true;
        return false;
    }

    /**
     * Draws one frame for the current gameMode; modes 0 and 4 end in the scrolling tile map and
     * camera unless an earlier branch returns.
     */
    private static void drawScreen(Graphics graphics) {
        int creditLineY;

        switch (gameMode) {

        case 0:
            if (playMode == 5) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);

                // Scrolls 40 pixels per 1024 time units; 512 units since the last frame moves the
                // text 20 pixels. lastScrollTime holds the time of that frame here.
                creditsScrollY -= 40 * (uptimeMillis - lastScrollTime) >> 10;
                lastScrollTime = uptimeMillis;
                creditLineY = creditsScrollY;
                // Line i is drawn after an extra gap of 5 pixels per unit of creditLineGaps[i], and
                // only inside y 44 to 175; the loop stops at y 176 or after the table's
                // 45 entries.
                for (int i = 0; i < 45 && creditLineY < 176; creditLineY += creditLineGaps[i++] * 5 + GameLogic.glyphSpacing()) {
                    if (creditLineY + creditLineGaps[i] * 5 >= 44 && creditLineY + creditLineGaps[i] * 5 < 176) {
                        GameLogic.drawText(graphics, creditLineY + creditLineGaps[i] * 5, 47, i);
                    }
                }

                // Once the text has moved past creditsEndY the screen moves on to state 1.
                if (creditsScrollY < creditsEndY) {
                    playMode = 1;
                    enterPhase(4);
                }
                return;
            }
            break;

        case 1: {
            graphics.setClip(0, 0, 176, 220);
            int tileSeed = 3;
            int rowSeed = 4;
            int bgRow = 0;
            // Background tiles are 60 pixels square with odd rows shifted by half a tile; the
            // seeds start fixed, so the variant pattern, kept to 0 to 2, is the same every frame.
            for (int bgY = 0; bgY < 220; bgY += 60, bgRow++) {
                rowSeed++;
                int bgX = (bgRow & 1) != 0 ? -30 : 0;
                for (; bgX < 176; bgX += 60) {
                    tileSeed++;
                    int variant;
                    if ((variant = rowSeed * tileSeed & 3) == 3) {
                        variant = 0;
                    }
                    RandomSource.drawTile(graphics, puzzleBackgroundImage, bgX, bgY - variant * 60, bgX, bgY);
                }
            }

            int left = borderLeft + 4;
            int top = borderTop + 4;
            int right = (left + borderWidth) - 4;
            int bottom = (top + borderHeight) - 4;
            for (int edgeX = left + 4; edgeX < right; edgeX += 8) {
                RandomSource.drawFrame(graphics, borderImages, 0, borderImageData, 1, edgeX, top);
                RandomSource.drawFrame(graphics, borderImages, 0, borderImageData, 1, edgeX, bottom);
            }

            for (int edgeY = top + 4; edgeY < bottom; edgeY += 8) {
                RandomSource.drawFrame(graphics, borderImages, 0, borderImageData, 3, left, edgeY);
                RandomSource.drawFrame(graphics, borderImages, 0, borderImageData, 3, right, edgeY);
            }

            // Corners are drawn after the edges so they cover the edge ends.
            RandomSource.drawFrame(graphics, borderImages, 0, borderImageData, 0, left, top);
            RandomSource.drawFrame(graphics, borderImages, 0, borderImageData, 2, right, top);
            RandomSource.drawFrame(graphics, borderImages, 0, borderImageData, 4, left, bottom);
            RandomSource.drawFrame(graphics, borderImages, 0, borderImageData, 5, right, bottom);

            switch (puzzleMode) {

            case MODE_PIPES: {
                for (int col = 0; col <= 4; col++) {
                    for (int rowIndex = 0; rowIndex <= 4; rowIndex++) {
                        int cell = (rowIndex * 5) + col;
                        int cellX = 30 + col * 30;
                        int cellY = 36 + rowIndex * 30;
                        int frame = 0;
                        int pipes;
                        // The low four bits are the cell's open sides, mapped to one of eleven
                        // pipe frames; cells with no open side are not drawn.
                        switch (pipes = pipeCells[cell] & 0xf) {
                        case 15:
                            frame = 0;
                            break;
                        case 11:
                            frame = 1;
                            break;
                        case 7:
                            frame = 2;
                            break;
                        case 14:
                            frame = 3;
                            break;
                        case 13:
                            frame = 4;
                            break;
                        case 5:
                            frame = 5;
                            break;
                        case 10:
                            frame = 6;
                            break;
                        case 6:
                            frame = 7;
                            break;
                        case 3:
                            frame = 9;
                            break;
                        case 9:
                            frame = 10;
                            break;
                        case 12:
                            frame = 8;
                            break;
                        default:
                            break;
                        }
                        // Bit 4 selects a second set of the same frames 11 further on.
                        if ((pipeCells[cell] & 0x10) != 0) {
                            frame += 11;
                        }
                        // Bit 5 replaces single-opening cells with four-frame groups from 34,
                        // stepped by bits 8 to 11 when bit 4 is set, so those bits must stay below
                        // 4.
                        if ((pipeCells[cell] & 0x20) != 0) {
                            switch (pipes) {
                            case 1:
                                frame = 34;
                                break;
                            case 2:
                                frame = 38;
                                break;
                            case 4:
                                frame = 42;
                                break;
                            case 8:
                                frame = 46;
                                break;
                            default:
                                break;
                            }
                            if ((pipeCells[cell] & 0x10) != 0) {
                                frame += (pipeCells[cell] & 0xf00) >>> 8;
                            }
                        }
                        // Checked last, so bit 6 wins over bit 5; it animates through three
                        // frames, each held for three ticks.
                        if ((pipeCells[cell] & 0x40) != 0) {
                            switch (pipes) {
                            case 1:
                                frame = 22;
                                break;
                            case 2:
                                frame = 25;
                                break;
                            case 4:
                                frame = 28;
                                break;
                            case 8:
                                frame = 31;
                                break;
                            default:
                                break;
                            }
                            frame += (puzzleTicks % 9) / 3;
                        }
                        if ((pipeCells[cell] & 0xf) != 0) {
                            RandomSource.drawFrame(graphics, pipeImages, 0, pipeImageData, frame, cellX, cellY);
                        }
                    }
                }

                int cursorCol = puzzleCursor % 5;
                int cursorRow = puzzleCursor / 5;
                RandomSource.drawFrame(graphics, pipeImages, 0, pipeImageData, 50, 30 + cursorCol * 30, 36 + cursorRow * 30);
                break;
            }

            case MODE_WIRES: {
                graphics.setClip(0, 0, 176, 220);
                int selection = !isCornerEdge(puzzleCursor) ? puzzleCursor : lastWireCursor;
                for (int cell = 0; cell < 24; cell++) {
                    int linked = (wireSlots[cell] & 0xff0) >>> 4;
                    // A partner field of 0 counts as no link, as does a colour of 0.
                    if ((wireSlots[cell] & 0xf) == 0 || linked == 0) {
                        continue;
                    }
                    int to = (wireSlots[cell] & 0xff0) >>> 4;
                    int color = toZeroBasedIndex(wireSlots[cell] & 0xf);
                    // The link being dragged from selectedWireSlot ends at the cursor instead, or at
                    // lastWireCursor while the cursor cell is locked.
                    int start = cell != selectedWireSlot ? cell : selection;
                    int end = to != selectedWireSlot ? to : selection;
                    // Each link is drawn only from its lower-numbered end, and not at all while
                    // both ends sit on the dragged cursor position.
                    if (selection == start && selection == end || start > end) {
                        continue;
                    }
                    int startDir = edgeSide(start);
                    int endDir = edgeSide(end);
                    int startCol = ringX(start);
                    int startRow = ringY(start);
                    int endCol = ringX(end);
                    int endRow = ringY(end);
                    // Both ends first step one cell inward from their edge cell, against the
                    // direction of that side.
                    switch (startDir) {
                    case 0:
                        startRow++;
                        break;
                    case 1:
                        startCol--;
                        break;
                    case 2:
                        startRow--;
                        break;
                    case 3:
                        startCol++;
                        break;
                    default:
                        break;
                    }
                    switch (endDir) {
                    case 0:
                        endRow++;
                        break;
                    case 1:
                        endCol--;
                        break;
                    case 2:
                        endRow--;
                        break;
                    case 3:
                        endCol++;
                        break;
                    default:
                        break;
                    }
                    int dir = oppositeDir(startDir);
                    int turn = endDir;
                    // When both ends share a side the first leg runs along that side toward the
                    // other end, then turns back the way the ends face; otherwise the turn closes
                    // any gap left across the first leg.
                    if (startDir == endDir) {
                        if (dir != 0 && dir != 2) {
                            dir = startRow < endRow ? 2 : 0;
                        } else {
                            dir = startCol < endCol ? 1 : 3;
                        }
                        turn = startDir;
                    } else if (dir == endDir) {
                        if (dir != 0 && dir != 2) {
                            turn = startRow < endRow ? 2 : startRow > endRow ? 0 : dir;
                        } else {
                            turn = startCol < endCol ? 1 : startCol > endCol ? 3 : dir;
                        }
                    }
                    int col = startCol;
                    int row = startRow;
                    // The path is an L: the first leg runs in dir to the corner, the second in
                    // turn to the end.
                    int cornerCol = dir != 0 && dir != 2 ? endCol : col;
                    int cornerRow = dir != 0 && dir != 2 ? row : endRow;
                    int straight = dir != 0 && dir != 2 ? 1 : 0;
                    // This walk stops only on reaching the corner, so dir must lead toward it; a
                    // start that is already the corner gets only the corner piece.
                    while (true) {
                        if (col == cornerCol && row == cornerRow) {
                            int turnStraight = turn != 0 && turn != 2 ? 1 : 0;
                            RandomSource.drawFrame(graphics, wireImages[color], 0, wireImageData,
                                    wirePieceFrame(oppositeDir(dir), turn), 28 + col * 20, 34 + row * 20);
                            while (col != endCol || row != endRow) {
                                switch (turn) {
                                case 0:
                                    row--;
                                    break;
                                case 1:
                                    col++;
                                    break;
                                case 2:
                                    row++;
                                    break;
                                case 3:
                                    col--;
                                    break;
                                default:
                                    break;
                                }
                                int pieceX = 28 + col * 20;
                                int pieceY = 34 + row * 20;
                                if (col == endCol && row == endRow) {
                                    RandomSource.drawFrame(graphics, wireImages[color], 0, wireImageData,
                                            wirePieceFrame(oppositeDir(turn), endDir), pieceX, pieceY);
                                } else {
                                    RandomSource.drawFrame(graphics, wireImages[color], 0, wireImageData, turnStraight, pieceX,
                                            pieceY);
                                }
                            }
                            break;
                        }
                        int pieceX = 28 + col * 20;
                        int pieceY = 34 + row * 20;
                        if (col != cornerCol || row != cornerRow) {
                            if (col == startCol && row == startRow) {
                                RandomSource.drawFrame(graphics, wireImages[color], 0, wireImageData,
                                        wirePieceFrame(startDir, dir), pieceX, pieceY);
                            } else {
                                RandomSource.drawFrame(graphics, wireImages[color], 0, wireImageData, straight, pieceX, pieceY);
                            }
                        }
                        switch (dir) {
                        case 0:
                            row--;
                            break;
                        case 1:
                            col++;
                            break;
                        case 2:
                            row++;
                            break;
                        case 3:
                            col--;
                            break;
                        default:
                            break;
                        }
                    }
                }

                int frame = 0;
                for (int cell = 0; cell < 24; cell++) {
                    int cellX = ringPixelX(cell);
                    int cellY = ringPixelY(cell);
                    RandomSource.drawFrame(graphics, wireMiscImages, 0, wireMiscImageData, 5, cellX, cellY);
                    int color;
                    if ((color = wireSlots[cell] & 0xf) == 0) {
                        continue;
                    }
                    switch (edgeSide(cell)) {
                    case 0:
                        frame = 2;
                        break;
                    case 1:
                        frame = 3;
                        break;
                    case 2:
                        frame = 0;
                        break;
                    case 3:
                        frame = 1;
                        break;
                    default:
                        break;
                    }
                    int colorIndex = toZeroBasedIndex(color);
                    RandomSource.drawFrame(graphics, valveImages[colorIndex], 0, valveImageData, frame, cellX, cellY);
                }

                for (int cell = 0; cell < 24; cell++) {
                    if (cell == puzzleCursor) {
                        int cellX = ringPixelX(cell);
                        int cellY = ringPixelY(cell);
                        int cursorFrame = selectedWireSlot != -1 ? 4 : 3;
                        RandomSource.drawFrame(graphics, wireMiscImages, 0, wireMiscImageData, cursorFrame, cellX, cellY);
                    }
                }

                break;
            }

            case MODE_DIALS: {
                int shadowX = -1;
                for (int col = 0; col < 5; col++) {
                    int shadowY = 14;
                    for (int rowIndex = 0; rowIndex < 5; rowIndex++) {
                        int type;
                        // Shadows are drawn in a pass of their own, so no piece is covered by a
                        // neighbour's shadow.
                        if ((type = dialBoard[(rowIndex * 5 + col) * 7 + 4]) != 0 && type != 1 && type != 4) {
                            RandomSource.drawFrame(graphics, gemImages, 0, gemImageData, 0, shadowX, shadowY);
                        }
                        shadowY += 41;
                    }
                    shadowX += 41;
                }

                int pieceX = -1;
                for (int col = 0; col < 5; col++) {
                    int pieceY = 14;
                    for (int rowIndex = 0; rowIndex < 5; rowIndex++) {
                        int cell = (rowIndex * 5) + col;
                        int type;
                        if ((type = dialBoard[cell * 7 + 4]) != 0 && type != 1) {
                            int drawY = pieceY;
                            int drawX = pieceX;
                            if (dialBoard[cell * 7 + 4] == 4) {
                                // Each non-zero side is drawn displaced 13 pixels toward that
                                // side; a side whose neighbour is linked uses the three animated
                                // frames from 13 instead of its value.
                                for (int side = 0; side < 4; side++) {
                                    int value;
                                    if ((value = dialBoard[cell * 7 + side]) != 0) {
                                        boolean linked = isLinked(adjacentCell(cell, side));
                                        switch (side) {
                                        case 0:
                                            drawY -= 13;
                                            break;
                                        case 1:
                                            drawX += 13;
                                            break;
                                        case 2:
                                            drawY += 13;
                                            break;
                                        case 3:
                                            drawX -= 13;
                                            break;
                                        default:
                                            break;
                                        }
                                        int frame = value + 7 - 1;
                                        if (linked) {
                                            frame = 13 + puzzleTicks % 9 / 3;
                                        }
                                        RandomSource.drawFrame(graphics, gemImages, 0, gemImageData, frame, drawX, drawY);
                                    }
                                }
                            } else {
                                int spin = dialBoard[cell * 7 + 5];
                                int phase = 0;
                                // phase runs 0 to 2 as dialTurnTimer runs 0 to 8, counting up for
                                // negative spin and down for positive, and stays 0 while dialsSettled.
                                if (spin != 0 && !dialsSettled) {
                                    if (spin < 0) {
                                        phase = dialTurnTimer / 3;
                                    } else {
                                        phase = 2 - dialTurnTimer / 3;
                                    }
                                }
                                int variant;
                                if (isLinked(cell)) {
                                    variant = 2;
                                } else if (dialBoard[cell * 7 + 4] == 3) {
                                    variant = 1;
                                } else {
                                    variant = 0;
                                }
                                RandomSource.drawFrame(graphics, dialImages[variant], 0, dialImageData, phase, drawX, drawY);
                                if (dialBoard[cell * 7 + 4] == 3) {
                                    RandomSource.drawFrame(graphics, gemImages, 0, gemImageData, 18, drawX, drawY);
                                }
                                for (int side = 0; side < 4; side++) {
                                    int value = dialBoard[cell * 7 + side];
                                    int slot;
                                    // circleOffsets has 12 points 30 degrees apart on a 12-pixel
                                    // circle, clockwise from the top, and each side starts three
                                    // points after the one before; for negative spin the start
                                    // moves back one side, and side 0 at phase 1 gives -2, wrapped
                                    // to 10.
                                    if (spin >= 0) {
                                        slot = phase + (side * 3);
                                    } else if ((slot = (side - 1) * 3 + phase) < 0) {
                                        slot += 12;
                                    }
                                    int offsetX = circleOffsets[slot][0];
                                    int offsetY = circleOffsets[slot][1];
                                    RandomSource.drawFrame(graphics, gemImages, 0, gemImageData, value + 1 - 1,
                                            drawX + offsetX, drawY + offsetY);
                                }
                            }
                        }
                        pieceY += 41;
                    }
                    pieceX += 41;
                }

                int cursorX = -1 + puzzleCursor % 5 * 41;
                int cursorY = 14 + puzzleCursor / 5 * 41;
                int cursorFrame = dialRotateMode ? 17 : 16;
                RandomSource.drawFrame(graphics, gemImages, 0, gemImageData, cursorFrame, cursorX, cursorY);
                break;
            }

            case MODE_COGS: {
                // Flags go underneath, then the cogs with frame 12 on top, so circles that overlap
                // stay layered the same way; positions are stored in 1/128 pixel.
                for (int circle = 0; circle < cogCount; circle++) {
                    int circleX = cogData[circle * 5] / 128;
                    int circleY = cogData[circle * 5 + 1] / 128;
                    if (cogData[circle * 5 + 2] != 0) {
                        int step = cogSizeFrame(cogData[circle * 5 + 2]);
                        int sway = cogSpinFrame(cogData[circle * 5 + 3]);
                        RandomSource.drawFrame(graphics, shadowImages, 0, shadowImageData, step + sway, circleX, circleY);
                    }
                }

                for (int circle = 0; circle < cogCount; circle++) {
                    int circleX = cogData[circle * 5] / 128;
                    int circleY = cogData[circle * 5 + 1] / 128;
                    if (cogData[circle * 5 + 2] != 0) {
                        int frame = cogSizeFrame(cogData[circle * 5 + 2]) + cogSpinFrame(cogData[circle * 5 + 3]);
                        // Circle 0 and the active circle use the other cog images.
                        if (circle != 0 && circle != driveCog) {
                            RandomSource.drawFrame(graphics, cogImages, 0, cogImageData, frame, circleX, circleY);
                        } else {
                            RandomSource.drawFrame(graphics, fixedCogImages, 0, cogImageData, frame, circleX, circleY);
                        }
                    }
                    RandomSource.drawFrame(graphics, shadowImages, 0, shadowImageData, 12, circleX, circleY);
                }

                RandomSource.drawFrame(graphics, shadowImages, 0, shadowImageData, 9 + cogWinTimer / 3, 21, 55);
                for (int circle = 0; circle < cogCount; circle++) {
                    int circleX = cogData[circle * 5] / 128;
                    int circleY = cogData[circle * 5 + 1] / 128;
                    if (puzzleCursor == circle || pickedCog == circle) {
                        int frame;
                        switch (cogData[circle * 5 + 2]) {
                        case 2:
                            frame = 1;
                            break;
                        case 3:
                            frame = 2;
                            break;
                        default:
                            frame = 0;
                            break;
                        }
                        if (puzzleCursor == circle) {
                            RandomSource.drawFrame(graphics, cursorImages, 0, cursorImageData, frame, circleX, circleY);
                        }
                        if (pickedCog == circle) {
                            RandomSource.drawFrame(graphics, pickedCursorImages, 0, cursorImageData, frame, circleX, circleY);
                        }
                    }
                }

                break;
            }

            default:
                break;
            }

            int barX = 18;
            RandomSource.drawFrame(graphics, infoBoxImages, 0, infoBoxImageData, 0, 18, 10);
            for (int segment = 0; segment < 7; segment++) {
                barX += 18;
                RandomSource.drawFrame(graphics, infoBoxImages, 0, infoBoxImageData, 1, barX, 10);
            }

            barX += 18;
            RandomSource.drawFrame(graphics, infoBoxImages, 0, infoBoxImageData, 2, barX, 10);
            GameLogic.drawChars(18, 14, 1, movesText, 0, movesTextLength, 0, 36);
            if (!scriptedPuzzle) {
                GameLogic.drawChars(162, 14, 1, levelText, 0, levelTextLength, 0, 40);
            }

            int messageFrame = 0;
            switch (puzzlePhase) {

            case 2:
                // bestLevels is indexed by puzzleMode, so the mode must stay 0 to 4; every fifth
                // level picks message frame 2.
                if ((bestLevels[puzzleMode] + 1) % 5 == 0) {
                    messageFrame = 2;
                    break;
                }
                messageFrame = 0;
                break;
            case 3:
                messageFrame = 1;
                break;
            default:
                break;
            }

            // The message box is drawn for every value of finished except 1.
            if (puzzlePhase != 1) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0x7f7f7f);
                graphics.fillRect(38, 98, 100, 40);
                graphics.setColor(0x3f3f3f);
                graphics.drawRect(38, 98, 100, 40);
                GameLogic.drawText(graphics, 110, 10, messageFrame);
            }
            return;
        }

        case 2:
        case 5: {
            int[] point = new int[3];

            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0x91dbff);
            graphics.fillRect(0, 0, 176, 70);
            graphics.setColor(0xeeeeee);
            graphics.fillRect(0, 70, 176, 150);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 99, 176, 78);
            graphics.setColor(0);
            graphics.fillRect(0, 202, 176, 18);

            short tileWidth = atvFrames[0];
            short tileHeight = atvFrames[1];
            // The ground scrolls at half the world speed and starts one partial tile to the left,
            // so the screen is covered from x 0.
            for (int tileX = -(((riderState[0] >> 1) * 176 >> 12) % tileWidth); tileX < 176; tileX += tileWidth) {
                graphics.setClip(0, 0, 176, 220);
                RandomSource.drawClip(graphics, atvImage, atvFrames, 0, tileX, 70 - tileHeight);
            }

            for (int slot = 0; slot < 16; slot++) {
                if (farSceneryX[slot] > 0) {
                    graphics.setClip(0, 0, 176, 220);
                    // 4096 world units span the 176-pixel width and the view starts 1024 units
                    // behind riderState[0]; scenery level with it is drawn at x 44.
                    int sceneryX = (farSceneryX[slot] - riderState[0] + 1024) * 176 >> 12;
                    RandomSource.drawClip(graphics, atvImage, atvFrames, 1, sceneryX, 75);
                }

                if (midSceneryX[slot] > 0) {
                    graphics.setClip(0, 0, 176, 220);
                    int sceneryX = projectX(midSceneryX[slot]);
                    RandomSource.drawClip(graphics, atvImage, atvFrames, 1, sceneryX, 94);
                }
            }

            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0xa0a0a0);
            // the trail is a ring buffer of 32 points, three values each
            int index = (trailHead + 1 & 0x1f) * 3;
            for (int segment = 0; segment < 31; segment++) {
                point[0] = trailPoints[index];
                point[1] = trailPoints[index + 1];
                point[2] = trailPoints[index + 2];
                index += 3;
                if (index >= 96) {
                    index = 0;
                }
                // -1 marks an unused trail point, and no segment is drawn to or from one.
                if (point[0] != -1 && trailPoints[index] != -1) {
                    int fromX = projectX(point[0]);
                    int fromY = projectY(point[1], point[2]);
                    int toX = projectX(trailPoints[index]);
                    int toY = projectY(trailPoints[index + 1], trailPoints[index + 2]);
                    if (toX > 0) {
                        graphics.drawLine(fromX, fromY - 1, toX, toY - 1);
                        graphics.drawLine(fromX, fromY + 1, toX, toY + 1);
                    }
                }
            }

            for (int i = 0; i < drawOrderCount; i++) {
                graphics.setClip(0, 0, 176, 220);
                // The high byte picks what to draw and the low byte which entity, ten ints per
                // entity; drawing follows drawOrder order, which sets the overlap.
                switch (drawOrder[i] & 0xff00) {

                case 0: {
                    int entity = (drawOrder[i] & 0xff) * 10;
                    int spriteX = projectX(courseEntities[entity]);
                    int spriteY = projectY(courseEntities[entity + 1], courseEntities[entity + 2]);
                    RandomSource.drawClip(graphics, atvImage, atvFrames, courseEntities[entity + 9], spriteX, spriteY);
                    break;
                }

                case 256: {
                    int entity = (drawOrder[i] & 0xff) * 10;
                    int spriteX = projectX(courseEntities[entity]);
                    int spriteY = projectY(courseEntities[entity + 1], 0);
                    RandomSource.drawClip(graphics, atvImage, atvFrames, 9, spriteX, spriteY);
                    break;
                }

                case 512: {
                    int spriteX = projectX(riderState[0]);
                    int spriteY = projectY(riderState[RIDER_Y], riderState[2]);
                    RandomSource.drawClip(graphics, atvImage, atvFrames, riderState[12] + riderState[14], spriteX, spriteY);
                    break;
                }

                case 768: {
                    int spriteX = projectX(riderState[0]);
                    int spriteY = projectY(riderState[RIDER_Y], 0);
                    RandomSource.drawClip(graphics, atvImage, atvFrames, 9, spriteX, spriteY);
                    break;
                }

                default:
                    break;
                }
            }

            for (int slot = 0; slot < 16; slot++) {
                if (nearSceneryX[slot] > 0) {
                    graphics.setClip(0, 0, 176, 220);
                    int sceneryX = projectX(nearSceneryX[slot]);
                    RandomSource.drawClip(graphics, atvImage, atvFrames, 1, sceneryX, 182);
                }
            }

            return;
        }

        case 4:
            break;

        default:
            return;
        }

        if (playMode == 4) {
            GameLogic.drawBackground(graphics);
            return;
        }

        if (cameraTarget != null) {
            int targetX;
            int targetY;
            // cameraState[6] selects the target: 0 follows with a look-ahead lead, 1 aims at the
            // centre of the target box, 3 at its top, 4 at a fixed distance above it.
            if (cameraState[6] == 0) {
                int baseX = cameraTarget[cameraTargetBase];
                targetY = cameraTarget[cameraTargetBase + 1];
                if (cameraTarget[cameraTargetBase + 13] != 15 && cameraTarget[cameraTargetBase + 13] != 40
                        && cameraTarget[cameraTargetBase + 13] != 16) {
                    targetY -= cameraTarget[cameraTargetBase + 3];
                }
                int lead;
                // The lead grows with speed beyond 80 units, scaled by 32; for example a speed of
                // 100 gives a lead of 640. Below that the facing in slot 12 alone gives a lead of
                // 496 either way.
                if (cameraTarget[cameraTargetBase + 8] > 80) {
                    lead = cameraTarget[cameraTargetBase + 8] - 80 << 5;
                } else if (cameraTarget[cameraTargetBase + 8] < -80) {
                    lead = cameraTarget[cameraTargetBase + 8] + 80 << 5;
                } else if (cameraTarget[cameraTargetBase + 12] == 1) {
                    lead = 496;
                } else if (cameraTarget[cameraTargetBase + 12] == -1) {
                    lead = -496;
                } else {
                    lead = 0;
                }
                if (cameraTarget[cameraTargetBase + 13] == 38 || cameraTarget[cameraTargetBase + 13] == 42) {
                    lead = 0;
                }
                // The applied lead in cameraState[9] moves toward the wanted lead by 64 per frame
                // and snaps to it once within 64, so a change of facing slides the view instead of
                // jumping it.
                if (cameraState[9] > lead + 64) {
                    cameraState[9] -= 64;
                } else if (cameraState[9] < lead - 64) {
                    cameraState[9] += 64;
                } else {
                    cameraState[9] = lead;
                }
                targetX = baseX + cameraState[9];
            } else {
                targetX = cameraTarget[cameraTargetBase];
                targetY = cameraTarget[cameraTargetBase + 1];
                if (cameraState[6] == 1) {
                    targetX += cameraTarget[cameraTargetBase + 2] >> 1;
                    targetY += cameraTarget[cameraTargetBase + 3] >> 1;
                } else if (cameraState[6] == 3) {
                    targetY -= cameraTarget[cameraTargetBase + 3] >> 1;
                } else if (cameraState[6] == 4) {
                    targetY -= 2346;
                }
            }
            // World units go to pixels as times 12 over 256, then half the 176 by 220 screen is
            // taken off to centre the target; a target x of 25600 gives 1200 - 88 = 1112.
            int camX = (targetX * 12 >> 8) - 88;
            int camY = (targetY * 12 >> 8) - 110;
            if (shakeAmount > 0) {
                int bits;
                if (((bits = RandomSource.next()) & 0x20) != 0) {
                    if ((bits & 0x10) == 0) {
                        camX += shakeAmount;
                    } else {
                        camX -= shakeAmount;
                    }
                }
                if ((bits & 8) != 0) {
                    if ((bits & 4) == 0) {
                        camY += shakeAmount;
                    } else {
                        camY -= shakeAmount;
                    }
                }
                // A shaking frame sets snapCamera so the random offset is applied at once rather
                // than being smoothed away by the easing below.
                snapCamera = true;
            }
            // The clamp to the camera bounds in slots 2 to 5 comes before easing, so the eased
            // position never passes a bound either.
            if (camX < cameraState[2]) {
                camX = cameraState[2];
            } else if (camX > cameraState[4]) {
                camX = cameraState[4];
            }
            if (camY < cameraState[3]) {
                camY = cameraState[3];
            } else if (camY > cameraState[5]) {
                camY = cameraState[5];
            }
            // ease towards the target, at most 14 pixels per frame
            if (!snapCamera) {
                if (camX > cameraState[0]) {
                    int step;
                    // Each frame the camera moves a quarter of the remaining distance; a gap of 40
                    // pixels moves 10, a gap of 100 is capped at 14.
                    if ((step = camX - cameraState[0] >> 2) > 14) {
                        camX = cameraState[0] + 14;
                    } else {
                        camX = cameraState[0] + step;
                    }
                } else {
                    int step;
                    if ((step = cameraState[0] - camX >> 2) > 14) {
                        camX = cameraState[0] - 14;
                    } else {
                        camX = cameraState[0] - step;
                    }
                }
                if (camY > cameraState[1]) {
                    int step;
                    if ((step = camY - cameraState[1] >> 2) > 14) {
                        camY = cameraState[1] + 14;
                    } else {
                        camY = cameraState[1] + step;
                    }
                } else {
                    int step;
                    if ((step = cameraState[1] - camY >> 2) > 14) {
                        camY = cameraState[1] - 14;
                    } else {
                        camY = cameraState[1] - step;
                    }
                }
            }
            cameraState[0] = camX;
            cameraState[1] = camY;
            // Slots 10 to 13 hold the visible area in world units with one pixel of margin, top,
            // bottom, left and right, and are what the track segment culling below tests against.
            cameraState[12] = (cameraState[0] - 1 << 8) / 12;
            cameraState[13] = (cameraState[0] + 176 + 1 << 8) / 12;
            cameraState[10] = (cameraState[1] - 1 << 8) / 12;
            cameraState[11] = (cameraState[1] + 220 + 1 << 8) / 12;
        }
        // Cleared every frame, so the snap only applies to the frame that asked for it.
        snapCamera = false;
        graphics.setClip(0, 0, 176, 220);
        int viewLeft = cameraState[0];
        int viewTop = cameraState[1];
        boolean direct = false;
        Graphics target;
        int offsetX;
        int offsetY;
        int columnsToDraw;
        int rowsToDraw;
        int wrapWidth;
        int wrapHeight;
        // Without a back buffer the whole view is redrawn straight to the screen each frame; a
        // column count of 9 is above the jump limit of 8, so the branch below always turns this
        // into a full row-by-row redraw.
        if ((target = bufferGraphics) == null) {
            offsetX = mapViews[6] - viewLeft % 12;
            offsetY = mapViews[7] - viewTop % 12;
            columnsToDraw = 9;
            rowsToDraw = 0;
            target = graphics;
            direct = true;
            wrapWidth = mapViews[8];
            // The view height is rounded up to whole 12-pixel tiles plus one pixel, giving one
            // spare row for the partial tile at the top; a 220-pixel view gives 229, which the
            // full redraw turns into 20 rows.
            wrapHeight = (mapViews[9] + 12 - 1) / 12 * 12 + 1;
        } else {
            // With a back buffer the buffer is used as a wrap-around surface: offsets are the view
            // position modulo the buffer size, and only the columns and rows scrolled into view
            // since the last frame are redrawn, taken from the last view position in
            // mapViews[4] and [5].
            offsetX = viewLeft % mapViews[10];
            offsetY = viewTop % mapViews[11];
            columnsToDraw = viewLeft / 12 - mapViews[4] / 12;
            rowsToDraw = viewTop / 12 - mapViews[5] / 12;
            if (columnsToDraw < 0) {
                columnsToDraw = -columnsToDraw;
            }
            if (rowsToDraw < 0) {
                rowsToDraw = -rowsToDraw;
            }
            wrapWidth = mapViews[10];
            wrapHeight = mapViews[11];
        }
        // a large jump redraws the whole view row by row
        if (columnsToDraw > 8 || rowsToDraw > 8) {
            columnsToDraw = 0;
            rowsToDraw = (wrapHeight + 12 - 1) / 12;
        }
        if (columnsToDraw > 0) {
            int drawX = offsetX / 12 * 12;
            int drawY = offsetY / 12 * 12;
            int tileCol = viewLeft / 12;
            int tileRow;
            int tileIndex = (tileRow = viewTop / 12) * mapViews[2] + tileCol;
            // When moving right the new columns are at the right edge of the view, so drawing
            // starts that many tiles before the rounded-up view width, wrapping inside the buffer,
            // and the map index and column are skipped forward by the same amount.
            if (viewLeft > mapViews[4]) {
                if ((drawX += (mapViews[8] + 12 - 1) / 12 * 12 - (columnsToDraw - 1) * 12) >= mapViews[10]) {
                    drawX -= mapViews[10];
                }
                int skip = (mapViews[8] + 12 - 1) / 12 - (columnsToDraw - 1);
                tileIndex += skip;
                tileCol += skip;
            }
            int tileSet = mapViews[1] & 0x3f;
            boolean skipEmpty = (mapViews[1] & 0x80) != 0;
            int columnStart = tileIndex;
            for (int column = 0; column < columnsToDraw; column++, columnStart++) {
                int index = columnStart - mapViews[2];
                int row = tileRow - 1;
                // A new column is drawn over the full buffer height, wrapping to the top of the
                // buffer when it passes the bottom edge.
                for (int count = mapViews[11] / 12; count > 0; count--) {
                    index += mapViews[2];
                    row++;
                    int height;
                    // Cells outside the map get height 0, so they draw the first strip of the tile
                    // image, or nothing when empty tiles are skipped.
                    if (tileCol >= 0 && row >= 0 && tileCol < mapViews[2] && row < mapViews[3]) {
                        // Map values are read two entries past the cell index, and each value
                        // times 12 selects a 12-pixel strip of the tile image; mapViews[1]
                        // holds the tile set in its low six bits and a skip-empty flag in bit 7.
                        height = mapTileData[mapViews[0]][index + 2] * 12;
                    } else {
                        height = 0;
                    }
                    if (height > 0 || !skipEmpty) {
                        target.setClip(drawX, drawY, 12, 12);
                        target.drawImage(tileImages[tileSet], drawX, drawY - height, 20);
                    }
                    drawY += 12;
                    if (drawY >= mapViews[11]) {
                        drawY = 0;
                    }
                }
                tileCol++;
                drawX += 12;
                if (drawX >= mapViews[10]) {
                    drawX = 0;
                }
            }
        }
        if (rowsToDraw > 0) {
            int wrapStartX;
            int wrapStartY;
            int drawX;
            int drawY;
            if (direct) {
                wrapStartX = offsetX;
                wrapStartY = offsetY;
                drawX = wrapStartX;
                drawY = wrapStartY;
            } else {
                wrapStartX = 0;
                wrapStartY = 0;
                drawX = offsetX / 12 * 12;
                drawY = offsetY / 12 * 12;
            }
            int tileCol = viewLeft / 12;
            int tileRow;
            int rowStart = (tileRow = viewTop / 12) * mapViews[2] + tileCol;
            // Moving down in buffered mode places the new rows at the bottom of the view, in the
            // same way as the new columns on the right above.
            if (viewTop > mapViews[5] && !direct) {
                if ((drawY += (mapViews[9] + 12 - 1) / 12 * 12 - (rowsToDraw - 1) * 12) >= mapViews[11]) {
                    drawY -= mapViews[11];
                }
                int skip = (mapViews[9] + 12 - 1) / 12 - (rowsToDraw - 1);
                rowStart += skip * mapViews[2];
                tileRow += skip;
            }
            int tileSet = mapViews[1] & 0x3f;
            boolean skipEmpty = (mapViews[1] & 0x80) != 0;
            int firstX = drawX;
            for (int rowCount = 0; rowCount < rowsToDraw; rowCount++, rowStart += mapViews[2]) {
                int index = rowStart - 1;
                int x = firstX;
                int col = tileCol - 1;
                // The row ends only when x wraps back to firstX, so the span from wrapStartX to
                // wrapWidth must be a whole number of 12-pixel tiles; directly this holds because
                // both start at offsetX, in the buffer it needs a buffer width divisible by 12.
                do {
                    index++;
                    int height;
                    if (++col >= 0 && tileRow >= 0 && col < mapViews[2] && tileRow < mapViews[3]) {
                        height = mapTileData[mapViews[0]][index + 2] * 12;
                    } else {
                        height = 0;
                    }
                    if (height > 0 || !skipEmpty) {
                        target.setClip(x, drawY, 12, 12);
                        target.drawImage(tileImages[tileSet], x, drawY - height, 20);
                    }
                    x += 12;
                    if (x >= wrapWidth) {
                        x = wrapStartX;
                    }
                } while (x != firstX);
                tileRow++;
                drawY += 12;
                if (drawY >= wrapHeight) {
                    drawY = wrapStartY;
                }
            }
        }
        // The buffer is drawn four times, shifted by its width and height, so the seam where the
        // wrapped contents join is covered wherever it falls in the view.
        if (!direct) {
            graphics.setClip(mapViews[6], mapViews[7], mapViews[8], mapViews[9]);
            // A negative offset means the view is left of or above the map origin, and that strip
            // is filled black first.
            if (offsetY < 0) {
                graphics.setColor(0);
                graphics.fillRect(mapViews[6], mapViews[7], mapViews[8], -offsetY);
            }
            if (offsetX < 0) {
                graphics.setColor(0);
                graphics.fillRect(mapViews[6], mapViews[7], -offsetX, mapViews[9]);
            }
            graphics.drawImage(bufferImage, mapViews[6] - offsetX, mapViews[7] - offsetY, 20);
            graphics.drawImage(bufferImage, mapViews[6] - offsetX + mapViews[10], mapViews[7] - offsetY, 20);
            graphics.drawImage(bufferImage, mapViews[6] - offsetX, mapViews[7] - offsetY + mapViews[11], 20);
            graphics.drawImage(bufferImage, mapViews[6] - offsetX + mapViews[10],
                    mapViews[7] - offsetY + mapViews[11], 20);
        }
        // The view position is stored only after drawing, so next frame's scroll delta is measured
        // from what is now in the buffer.
        mapViews[4] = viewLeft;
        mapViews[5] = viewTop;
        // The true passes draw behind the player and the false passes after it, on top.
        drawObjects(graphics, true);
        drawActors(graphics, true);
        // Pose 29 hides the player, the line for pose 39 and the track points together.
        if (playerRecord[13] != 29) {
            if (playerRecord[13] == 39) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0xc0b010);
                graphics.drawLine((playerRecord[0] * 12 >> 8) - cameraState[0],
                        ((playerRecord[1] - playerRecord[3]) * 12 >> 8) - cameraState[1],
                        (ropeAnchor[0] * 12 >> 8) - cameraState[0], (ropeAnchor[1] * 12 >> 8) - cameraState[1]);
            }
            if (sequenceFlags[1] == 0) {
                for (int segment = 0; segment < trackCount; segment++) {
                    int base = segment << 3;
                    // A segment is drawn only when its bounding box, top and left in slots 4 and 5
                    // and bottom and right in slots 6 and 7, overlaps the visible area; each
                    // segment takes eight ints and each point two.
                    if (tracks[base + 4] <= cameraState[11] && tracks[base + 6] >= cameraState[10]
                            && tracks[base + 5] <= cameraState[13] && tracks[base + 7] >= cameraState[12]) {
                        int pointIndex = tracks[base + 2] << 1;
                        for (int n = 0; n < tracks[base + 3] - 1; n++) {
                            int pointX = trackPoints[pointIndex];
                            int pointY = trackPoints[pointIndex + 1];
                            graphics.setClip(0, 0, 176, 220);
                            // (x + y) & 1 alternates the two frames from point to point.
                            RandomSource.drawFrame(graphics, holdImage, holdData, pointX + pointY & 1,
                                    (pointX * 12 >> 8) - cameraState[0], (pointY * 12 >> 8) - cameraState[1], 6);
                            pointIndex += 2;
                        }
                    }
                }
            }
            int screenX = playerRecord[0] * 12 >> 8;
            int screenY = playerRecord[1] * 12 >> 8;
            int anim = playerRecord[6];
            int frame = playerRecord[4];
            int part = anim;
            int extraPart = 0;
            // Bit 0 of weaponState[1] swaps the animation for one of the linked parts in weaponPoses;
            // linked parts come in rows of five, and weaponState[0] == 3 moves to the set six rows
            // further on.
            if ((weaponState[1] & 1) != 0) {
                if ((animTable[anim * 6 + 5] & 8) != 0) {
                    int link = animTable[anim * 6 + 5] >> 8 & 0xff;
                    if (weaponState[0] == 3) {
                        link += 6;
                    }
                    if ((weaponState[1] & 4) != 0) {
                        part = weaponPoses[link * 5 + 1];
                        extraPart = weaponPoses[link * 5 + 3];
                    } else {
                        part = weaponPoses[link * 5];
                        extraPart = weaponPoses[link * 5 + 2];
                    }
                    // The linked part may be shorter than the current animation, so the frame is
                    // clamped to its last frame.
                    if (frame > animTable[part * 6 + 1]) {
                        frame = animTable[part * 6 + 1];
                    }
                }
            } else if ((weaponState[1] & 0x18) != 0 && (animTable[anim * 6 + 5] & 8) != 0) {
                int link = animTable[anim * 6 + 5] >> 8 & 0xff;
                if (weaponState[0] == 3) {
                    link += 6;
                }
                part = weaponPoses[link * 5 + 4];
                if (frame > animTable[part * 6 + 1]) {
                    frame = animTable[part * 6 + 1];
                }
            }
            // An entry without flag bit 1 is followed by its counterpart for the other facing,
            // used when playerRecord[12] is 1; extraPart is moved along with it.
            if ((animTable[part * 6 + 5] & 2) == 0 && playerRecord[12] == 1) {
                part++;
                extraPart++;
            }
            // Flag bit 0 plays the part backwards by counting down from its last frame.
            if ((animTable[part * 6 + 5] & 1) != 0) {
                frame = animTable[part * 6 + 1] - frame;
            }
            // Parts are chained through field 4 of each six-short entry and the chain ends at -1,
            // so every entry reached must end the chain.
            for (; part != -1; part = animTable[part * 6 + 4]) {
                RandomSource.drawFrame(graphics, playerSpriteImages, 0, playerSpriteData, animTable[part * 6] + frame,
                        screenX - cameraState[0], screenY - cameraState[1]);
            }
            if ((weaponState[1] & 3) == 3) {
                if (extraPart > 1) {
                    RandomSource.drawFrame(graphics, playerSpriteImages, 0, playerSpriteData, animTable[extraPart * 6],
                            screenX - cameraState[0], screenY - cameraState[1]);
                }
                // Bit 1 is cleared after drawing, so the extra part appears on one frame only
                // until it is set again.
                weaponState[1] &= ~2;
            }
            // The marker is drawn once per request, and playerHitMarkShown records whether it appeared
            // this frame; animTable[216] is the first-frame field of entry 36.
            playerHitMarkShown = playerHitMarkPending;
            if (playerHitMarkPending) {
                RandomSource.drawFrame(graphics, playerSpriteImages, 0, playerSpriteData, animTable[216],
                        (hitMarks[0] * 12 >> 8) - cameraState[0], (hitMarks[1] * 12 >> 8) - cameraState[1]);
                playerHitMarkPending = false;
            }
        }
        drawActors(graphics, false);
        drawObjects(graphics, false);
    }

   /**
    * Loads one stage per call, steps 0 to 3. Each level owns 6 bytes of levelInfo: +1 tile set, +2
    * element mask, +3 enemy mask, +4 hazard mask. Bit i of a mask enables item i.
    */
   private static void loadLevelAssets( int step )
   {
      try
      {
         switch ( step )
         {
            case 0:
               bufferImage = Image.createImage( 192, 240 );
               bufferGraphics = bufferImage.getGraphics();
               tileImages = new Image[2];
               tileImages[0] = ResourceLoader.loadImage( new StringBuffer().append( "/tiles" ).append( levelInfo[currentLevel * 6 + 1] ).append( ".png" ).toString() );
               animTable = ResourceLoader.loadShorts( "/anim.bin" );
               break;
            case 1:
               playerSpriteData = RandomSource.loadMbn( "/lara_mb.mbn" );
               playerSpriteImages = new Image[RandomSource.imageCount( playerSpriteData )];
               playerSpriteCount = playerSpriteImages.length;
               for ( int i = 0; i < playerSpriteCount; i++ )
               {
                  playerSpriteImages[i] = ResourceLoader.loadImage( new StringBuffer().append( "/lara" ).append( i ).append( "_mb.png" ).toString() );
               }
               break;
            case 2:
               enemyImages = new Image[8];
               enemyImageData = new byte[8][];
               enemyFirstImage = new int[8];
               enemyImageCount = 0;
               int mask = levelInfo[currentLevel * 6 + 3];
               int bit = 1;
               // Frames of all enabled enemies share the 8 slots of enemyImages, and
               // enemyFirstImage records where each enemy starts. With mask 5 and 3 frames for
               // enemy 0, enemy 2 starts at slot 3. More than 8 frames in total ends in loadError.
               for ( int i = 0; i < 8; i++ )
               {
                  if ( ( mask & bit ) != 0 )
                  {
                     enemyImageData[i] = RandomSource.loadMbn( new StringBuffer().append( "/enemy" ).append( i ).append( "_mb.mbn" ).toString() );
                     int frames = RandomSource.imageCount( enemyImageData[i] );
                     enemyFirstImage[i] = enemyImageCount;
                     for ( int f = 0; f < frames; f++ )
                     {
                        enemyImages[enemyImageCount] = ResourceLoader.loadImage( new StringBuffer().append( "/enemy" ).append( i ).append( f ).append( "_mb.png" ).toString() );
                        enemyImageCount++;
                     }
                  }
                  else
                  {
                     enemyImageData[i] = null;
                  }
                  bit <<= 1;
               }

               int hazMask = levelInfo[currentLevel * 6 + 4];
               hazardImages = new Image[8];
               hazardImageData = new byte[8][];
               bit = 1;
               for ( int i = 0; i < 8; i++ )
               {
                  if ( ( hazMask & bit ) != 0 )
                  {
                     hazardImages[i] = ResourceLoader.loadImage( new StringBuffer().append( "/haz" ).append( i ).append( ".png" ).toString() );
                     hazardImageData[i] = ResourceLoader.loadBytes( new StringBuffer().append( "/haz" ).append( i ).append( ".bin" ).toString() );
                  }
                  else
                  {
                     hazardImages[i] = null;
                     hazardImageData[i] = null;
                  }
                  bit <<= 1;
               }
               break;
            case 3:
               int elemMask = levelInfo[currentLevel * 6 + 2];
               elementImages = new Image[8];
               elementImageData = new byte[8][];
               bit = 1;
               for ( int i = 0; i < 8; i++ )
               {
                  if ( ( elemMask & bit ) != 0 )
                  {
                     // Elements 0 and 1 exist once per tile set, so their names carry the tile-set
                     // number. The others are shared.
                     if ( i < 2 )
                     {
                        elementImages[i] = ResourceLoader.loadImage( new StringBuffer().append( "/elements" ).append( i ).append( levelInfo[currentLevel * 6 + 1] ).append( ".png" ).toString() );
                        elementImageData[i] = ResourceLoader.loadBytes( new StringBuffer().append( "/elements" ).append( i ).append( levelInfo[currentLevel * 6 + 1] ).append( ".bin" ).toString() );
                     }
                     else
                     {
                        elementImages[i] = ResourceLoader.loadImage( new StringBuffer().append( "/elements" ).append( i ).append( ".png" ).toString() );
                        elementImageData[i] = ResourceLoader.loadBytes( new StringBuffer().append( "/elements" ).append( i ).append( ".bin" ).toString() );
                     }
                  }
                  else
                  {
                     elementImages[i] = null;
                     elementImageData[i] = null;
                  }
                  bit <<= 1;
               }
               // only the first anims set is loaded
               int animMask = 1;
               effectImages = new Image[8];
               effectImageData = new byte[8][];
               bit = 1;
               for ( int i = 0; i < 8; i++ )
               {
                  if ( ( animMask & bit ) != 0 )
                  {
                     effectImages[i] = ResourceLoader.loadImage( new StringBuffer().append( "/anims" ).append( i ).append( ".png" ).toString() );
                     effectImageData[i] = RandomSource.loadMbn( new StringBuffer().append( "/anims" ).append( i ).append( ".mbn" ).toString() );
                  }
                  else
                  {
                     effectImages[i] = null;
                     effectImageData[i] = null;
                  }
                  bit <<= 1;
               }

               holdImage = ResourceLoader.loadImage( "/fcholds.png" );
               holdData = ResourceLoader.loadBytes( "/fcholds.bin" );
         }
      }
      catch ( Exception e )
      {
         loadError = 1;
      }
      catch ( OutOfMemoryError e )
      {
         loadError = 1;
      }
      catch ( Error e )
      {
         loadError = 1;
      }
   }

   /**
    * Drops references so the heap can reclaim them. cameraState is dropped in any case; the asset
    * sets only once Lara's frame array exists.
    */
   private static void releaseAssets()
   {
      cameraState = null;
      if ( playerSpriteImages != null )
      {
         holdImage = null;
         holdData = null;
         for ( int i = 0; i < 8; i++ )
         {
            effectImages[i] = null;
            effectImageData[i] = null;
         }

         effectImages = null;
         effectImageData = null;

         for ( int i = 0; i < 8; i++ )
         {
            elementImages[i] = null;
            elementImageData[i] = null;
         }

         elementImages = null;
         elementImageData = null;

         for ( int i = 0; i < 8; i++ )
         {
            hazardImages[i] = null;
            hazardImageData[i] = null;
         }

         hazardImageData = null;
         hazardImages = null;

         for ( int i = 0; i < enemyImageCount; i++ )
         {
            enemyImages[i] = null;
         }

         enemyImageData = null;
         enemyImages = null;

         for ( int i = 0; i < playerSpriteCount; i++ )
         {
            playerSpriteImages[i] = null;
         }

         playerSpriteData = null;
         playerSpriteImages = null;

         animTable = null;

         tileImages[1] = null;

         tileImages[0] = null;

         tileImages = null;

         if ( mapViews != null )
         {
            mapViews = null;
         }

         bufferGraphics = null;
         bufferImage = null;
      }
   }

   private static void drawActors( Graphics g, boolean behindPlayer )
   {
      int[] arr = actorRecords;

      for ( int i = 0; i < actorCount; i++ )
      {
         int base = i * 25;
         // Actors in state 3 or 4, or with flag 4, are skipped. Flag 0x20 puts an actor in the
         // behind-player pass only.
         if ( arr[base + 13] != 4 && arr[base + 13] != 3 && ( arr[base + 20] & 4 ) == 0 && behindPlayer == ( ( arr[base + 20] & 0x20 ) != 0 ) )
         {
            // World units are 1/256 of a tile and a tile is 12 pixels, so 512 becomes 512*12>>8 =
            // 24 pixels before the camera offset in cameraState[0..1] is removed.
            int pixelX = arr[base] * 12 >> 8;
            int pixelY = arr[base + 1] * 12 >> 8;
            int j = arr[base + 6];
            int k = arr[base + 4];

            // Without flag 2 in the row, state 1 in field 12 switches to the next table row, which
            // must directly follow this one.
            if ( ( animTable[j * 6 + 5] & 2 ) == 0 && arr[base + 12] == 1 )
            {
               j++;
            }

            // Flag 1 counts frames back from the row's last frame. With a last frame of 5, frame 1
            // draws frame 4.
            if ( ( animTable[j * 6 + 5] & 1 ) != 0 )
            {
               k = animTable[j * 6 + 1] - k;
            }

            // Rows link through column 4 until -1, so one actor can draw several layered parts
            // with the same frame offset.
            while ( j != -1 )
            {
               int sheetIndex = arr[base + 21];
               if ( arr[base + 15] >= 19 )
               {
                  g.setClip( 0, 0, 176, 220 );
                  RandomSource.drawFrame( g, hazardImages[sheetIndex], hazardImageData[sheetIndex], animTable[j * 6] + k, pixelX - cameraState[0], pixelY - cameraState[1], 6 );
               }
               else
               {
                  RandomSource.drawFrame( g, enemyImages, enemyFirstImage[sheetIndex], enemyImageData[sheetIndex], animTable[j * 6] + k, pixelX - cameraState[0], pixelY - cameraState[1] );
               }

               j = animTable[j * 6 + 4];
            }
         }
      }

      // The Lara overlay draws once per request, in the world pass only, and the request is then
      // cleared.
      if ( actorHitMarkPending && !behindPlayer )
      {
         RandomSource.drawFrame( g, playerSpriteImages, 0, playerSpriteData, animTable[216], ( hitMarks[2] * 12 >> 8 ) - cameraState[0], ( hitMarks[3] * 12 >> 8 ) - cameraState[1] );
         actorHitMarkPending = false;
      }
   }

   /**
    * Object records are 20 ints: +0,+1 position, +2,+3 size in tiles, +4 frame, +6 animTable row,
    * +13 flags, +15 sheet, +19 vertical draw offset. Flag 1 makes an object drawable and flag 8
    * moves it to the front pass.
    */
   private static void drawObjects( Graphics g, boolean back )
   {
      g.setClip( 0, 0, 176, 220 );
      int cullLeft = cameraState[12] - 256;
      int cullTop = cameraState[10] - 256;
      int cullRight = cameraState[13] + 256;
      int cullBottom = cameraState[11] + 128;

      for ( int i = 0; i < entityCount; i++ )
      {
         int base = i * 20;
         if ( ( entityRecords[base + 13] & 1 ) != 0 && back == ( ( entityRecords[base + 13] & 8 ) == 0 ) )
         {
            int idx = entityRecords[base + 4];
            // A negative frame hides the object.
            if ( idx >= 0 )
            {
               // A positive row adds that row's first frame as a base.
               if ( entityRecords[base + 6] > 0 )
               {
                  idx += animTable[entityRecords[base + 6] * 6];
               }

               // Without flag 0x80 the position is the top-left corner. With it, culling treats x
               // as the centre and y as the bottom edge.
               if ( ( entityRecords[base + 13] & 0x80 ) == 0 )
               {
                  if ( entityRecords[base] + ( entityRecords[base + 2] << 8 ) > cullLeft && entityRecords[base] < cullRight && entityRecords[base + 1] + ( entityRecords[base + 3] << 8 ) > cullTop && entityRecords[base + 1] < cullBottom )
                  {
                     // Sheets 0 to 7 are element sheets; 8 and up index the anim sheets from 0.
                     if ( entityRecords[base + 15] < 8 )
                     {
                        // Flag 0x200 clips drawing to the object's own box.
                        if ( ( entityRecords[base + 13] & 0x200 ) != 0 )
                        {
                           g.setClip( ( entityRecords[base] * 12 >> 8 ) - cameraState[0], ( entityRecords[base + 1] * 12 >> 8 ) - cameraState[1], entityRecords[base + 2] * 12, entityRecords[base + 3] * 12 );
                        }
                        else
                        {
                           g.setClip( 0, 0, 176, 220 );
                        }

                        RandomSource.drawFrame( g, elementImages[entityRecords[base + 15]], elementImageData[entityRecords[base + 15]], idx, ( entityRecords[base] * 12 >> 8 ) - cameraState[0], ( ( entityRecords[base + 1] + entityRecords[base + 19] ) * 12 >> 8 ) - cameraState[1], 6 );
                     }
                     else
                     {
                        RandomSource.drawFrame( g, effectImages, entityRecords[base + 15] - 8, effectImageData[entityRecords[base + 15] - 8], idx, ( entityRecords[base] * 12 >> 8 ) - cameraState[0], ( ( entityRecords[base + 1] + entityRecords[base + 19] ) * 12 >> 8 ) - cameraState[1] );
                     }
                  }
               }
               else if ( entityRecords[base] + ( entityRecords[base + 2] << 8 >> 1 ) > cullLeft && entityRecords[base] - ( entityRecords[base + 2] << 8 >> 1 ) < cullRight && entityRecords[base + 1] > cullTop && entityRecords[base + 1] - ( entityRecords[base + 3] << 8 ) < cullBottom )
               {
                  if ( entityRecords[base + 15] < 8 )
                  {
                     g.setClip( 0, 0, 176, 220 );
                     RandomSource.drawFrame( g, elementImages[entityRecords[base + 15]], elementImageData[entityRecords[base + 15]], idx, ( entityRecords[base] * 12 >> 8 ) - cameraState[0], ( ( entityRecords[base + 1] + entityRecords[base + 19] ) * 12 >> 8 ) - cameraState[1], 6 );
                  }
                  else
                  {
                     RandomSource.drawFrame( g, effectImages, entityRecords[base + 15] - 8, effectImageData[entityRecords[base + 15] - 8], idx, ( entityRecords[base] * 12 >> 8 ) - cameraState[0], ( ( entityRecords[base + 1] + entityRecords[base + 19] ) * 12 >> 8 ) - cameraState[1] );
                  }
               }
            }
         }
      }

      // Cached items in blockRecords (12 ints each, blockCount of them) draw only in the back pass.
      if ( back )
      {
         for ( int i = 0; i < blockCount; i++ )
         {
            int base = i * 12;
            if ( ( blockRecords[base + 11] & 1 ) != 0 && blockRecords[base] + ( blockRecords[base + 2] << 8 >> 1 ) > cullLeft && blockRecords[base] - ( blockRecords[base + 2] << 8 >> 1 ) < cullRight && blockRecords[base + 1] > cullTop && blockRecords[base + 1] - ( blockRecords[base + 3] << 8 ) < cullBottom )
            {
               g.setClip( 0, 0, 176, 220 );
               RandomSource.drawFrame( g, elementImages[blockRecords[base + 5]], elementImageData[blockRecords[base + 5]], blockRecords[base + 6], ( blockRecords[base] * 12 >> 8 ) - cameraState[0], ( blockRecords[base + 1] * 12 >> 8 ) - cameraState[1], 6 );
            }
         }
      }
   }

   /**
    * Centres a level smaller than the 176x220 screen and sets the scroll limits. For w = 10 the
    * level is 120 pixels wide, the offset is (176-120)>>1 = 28, and both limits become -28, so it
    * cannot scroll. A size of 0 or less leaves the old limit in place.
    */
   private static void setCameraLimits( int w, int h )
   {
      int offsetX = 0;
      int offsetY = 0;

      if ( w * 12 < 176 && w > 0 )
      {
         offsetX = 176 - ( w * 12 ) >> 1;
      }

      if ( h * 12 < 220 && h > 0 )
      {
         offsetY = 220 - ( h * 12 ) >> 1;
      }

      cameraState[2] = -offsetX;
      cameraState[3] = -offsetY;

      if ( w > 0 )
      {
         cameraState[4] = w * 12 - 176 + offsetX;
      }

      if ( h > 0 )
      {
         cameraState[5] = h * 12 - 220 + offsetY;
      }
   }

   /**
    * The look-ahead lead in cameraState[9] restarts unless both the old and the new mode are 0.
    */
   private static void setCameraTarget( int[] arr, int idx, int mode )
   {
      cameraTarget = arr;
      cameraTargetBase = idx;
      if ( mode != 0 || cameraState[6] != 0 )
      {
         cameraState[6] = mode;
         cameraState[9] = 0;
      }
   }

   /**
    * Record layout used by the animation code: +4 frame, +5 tick, +6 animTable row, +7 last frame.
    * Each animTable row is 6 shorts.
    */
   private static void startAnimation( int[] arr, int idx, int animId )
   {
      arr[idx + 6] = animId;
      arr[idx + 4] = 0;
      arr[idx + 5] = 0;
      arr[idx + 7] = animTable[animId * 6 + 1];
   }

   /**
    * Advances one tick. A frame field of -1 means stopped, and nothing changes then. Each frame
    * lasts animTable[row+2]+1 calls, so a value of 2 holds each frame for three calls. Returns 1
    * only on the call that steps past the last frame of a row flagged 0x20.
    */
   private static int advanceAnimation( int[] arr, int idx )
   {
      int endSignal = 0;
      if ( arr[idx + 4] >= 0 )
      {
         int base = arr[idx + 6] * 6;
         arr[idx + 5]++;
         if ( arr[idx + 5] > animTable[base + 2] )
         {
            arr[idx + 5] = 0;
            arr[idx + 4]++;
            if ( arr[idx + 4] > arr[idx + 7] )
            {
               if ( ( animTable[base + 5] & 0x20 ) != 0 )
               {
                  endSignal = 1;
               }
               // Past the last frame with no follow-on row, flag 0x10 stops the animation, flag 4
               // holds the last frame, and otherwise the row loops from frame 0.
               if ( animTable[base + 3] == -1 )
               {
                  if ( ( animTable[base + 5] & 0x10 ) != 0 )
                  {
                     arr[idx + 4] = -1;
                  }
                  else if ( ( animTable[base + 5] & 4 ) != 0 )
                  {
                     arr[idx + 4]--;
                  }
                  else
                  {
                     arr[idx + 4] = 0;
                  }
               }
               else
               {
                  // A follow-on row restarts at frame 0 with its own last-frame limit.
                  startAnimation( arr, idx, animTable[base + 3] );
               }
            }
         }
      }
      return endSignal;
   }

    private static boolean settleBoard() {
        boolean completed = true;
        settlePasses++;

        for(int j = 0; j < 25; j ++) {
          if(dialBoard[j * 7 + 4] == 2 || dialBoard[j * 7 + 4] == 3) {
            int pendingSteps;
            // Negative steps turn the edges one way and count up toward zero; positive steps turn
            // them the other way and count down. A cell whose edge matches a type-4 neighbour
            // drops its remaining steps.
            if((pendingSteps = dialBoard[j * 7 + 5]) < 0) {
              int firstEdge = dialBoard[j * 7];
              dialBoard[j * 7] = dialBoard[j * 7 + 1];
              dialBoard[j * 7 + 1] = dialBoard[j * 7 + 2];
              dialBoard[j * 7 + 2] = dialBoard[j * 7 + 3];
              dialBoard[j * 7 + 3] = firstEdge;
              dialBoard[j * 7 + 6] = dialBoard[j * 7 + 5];
              dialBoard[j * 7 + 5] = dialBoard[j * 7 + 5] + 1;
              if(isLinked(j))
                dialBoard[j * 7 + 5] = 0;
            }
            else if(pendingSteps > 0) {
              int firstEdge = dialBoard[j * 7];
              dialBoard[j * 7] = dialBoard[j * 7 + 3];
              dialBoard[j * 7 + 3] = dialBoard[j * 7 + 2];
              dialBoard[j * 7 + 2] = dialBoard[j * 7 + 1];
              dialBoard[j * 7 + 1] = firstEdge;
              dialBoard[j * 7 + 6] = dialBoard[j * 7 + 5];
              dialBoard[j * 7 + 5] = dialBoard[j * 7 + 5] - 1;
              if(isLinked(j))
                dialBoard[j * 7 + 5] = 0;
            }

            if(dialBoard[j * 7 + 5] != 0) {
              dialsSettled = false;
              completed = false;
            }
          }
        }

        // Pushes are spread only after every rotating cell has used up its pending steps. The
        // method returns true only on a call that neither rotates nor pushes anything.
        if(!completed) {
          return false;
        }

        for(int j = 0; j < 25; j ++) {
          if(dialBoard[j * 7 + 4] == 2 || dialBoard[j * 7 + 4] == 3) {
            if(dialBoard[j * 7 + 6] != 0) {
              int column = j % 5;
              int row = j / 5;
              int pushDir = 1;

              if(dialBoard[j * 7 + 6] > 0) {
                // A neighbour whose facing edge matches is pushed against the direction this cell
                // last turned.
                pushDir = -1;
              }

              if(row > 1) {
                int neighborCell = (row - 1) * 5 + column;
                // Edges are indexed 0 up, 1 right, 2 down, 3 left, so a cell's top edge is
                // compared with the bottom edge of the cell above. Only neighbours in rows and
                // columns 1 to 3 can be pushed.
                if(dialBoard[j * 7] == dialBoard[neighborCell * 7 + 2]) {
                  pushCell(neighborCell, pushDir);
                  completed = false;
                }
              }
              if(row < 3) {
                int neighborCell = (row + 1) * 5 + column;
                if(dialBoard[j * 7 + 2] == dialBoard[neighborCell * 7]) {
                  pushCell(neighborCell, pushDir);
                  completed = false;
                }
              }
              if(column > 1) {
                int neighborCell = row * 5 + (column - 1);
                if(dialBoard[j * 7 + 3] == dialBoard[neighborCell * 7 + 1]) {
                  pushCell(neighborCell, pushDir);
                  completed = false;
                }
              }
              if(column < 3) {
                int neighborCell = row * 5 + (column + 1);
                if(dialBoard[j * 7 + 1] == dialBoard[neighborCell * 7 + 3]) {
                  pushCell(neighborCell, pushDir);
                  completed = false;
                }
              }
              // Clearing the last direction makes each finished rotation push its neighbours only
              // once.
              dialBoard[j * 7 + 6] = 0;
            }
          }
        }

        return completed;
    }

    private static void pushCell(int idx, int dir) {
      // Cells already linked to a type-4 cell ignore pushes.
      if((dialBoard[idx * 7 + 4] == 2 || dialBoard[idx * 7 + 4] == 3) && !isLinked(idx)) {
        dialBoard[idx * 7 + 5] += dir;
        dialsSettled = false;
        dialTurnTimer = 8;
      }
    }

    private static boolean isLinked(int idx) {
        if(dialBoard[idx * 7 + 4] != 2 && dialBoard[idx * 7 + 4] != 3) {
          return false;
        }

      for(int i = 0; i < 4; i ++) {
        int neighborCell = adjacentCell(idx, i);
        int facingEdge = oppositeDir(i);

        if(dialBoard[neighborCell * 7 + 4] == 4 && dialBoard[idx * 7 + i] == dialBoard[neighborCell * 7 + facingEdge]) {
          return true;
        }
      }
      return false;
    }

    private static boolean isSolved() {
      boolean solved = true;

      for(int i = 0; i < 25; i++) {
        if(dialBoard[i * 7 + 4] == 4) {
          for(int j = 0; j < 4; j++) {
            // Zero edges need no partner. Every other edge of a type-4 cell must equal the facing
            // edge of its neighbour.
            if(dialBoard[i * 7 + j] == 0) continue;
            int neighborCell = adjacentCell(i, j);
            int facingEdge = oppositeDir(j);
            if(dialBoard[i * 7 + j] != dialBoard[neighborCell * 7 + facingEdge]) {
              solved = false;
            }
          }
        }
      }

      return solved;
    }

    /**
     * The result is not range-checked. Direction 1 from column 4 gives the first cell of the next
     * row.
     */
    private static int adjacentCell(int i, int dir) {
        int n = i;
        int x = i % 5;
        int y = i / 5;

        switch(dir) {
        case 0:
            n = (y - 1) * 5 + x;
            break;
        case 1:
            n = y * 5 + (x + 1);
            break;
        case 2:
            n = (y + 1) * 5 + x;
            break;
        case 3:
            n = y * 5 + (x - 1);
            break;
        }

        return n;
    }

    private static void selectFirstRotatable() {
      puzzleCursor = 0;
      //find target 
      for(int i = 0; i < 5; i ++) {
        for(int j = 0; j < 5; j ++) {
          // The grid is scanned column by column, so the first type-3 cell in that order wins.
          // puzzleCursor stays -1 when there is none.
          puzzleCursor = j * 5 + i;
          if(dialBoard[puzzleCursor * 7 + 4] == 3) break;
          else puzzleCursor = -1;
        }
        if(puzzleCursor != -1) break;
      }
    }

    private static void packBoard(int idx) {
        int j;
        int ptr = 0;

        if(idx == 1) {
            ptr = 25;
        }

        for(j = 0; j < 25; j++) {
            dialSnapshots[ptr + j] = 0;
            // Each value takes 3 bits, so edges and type must lie in 0 to 7. For example, edges 1,
            // 2, 3, 0 with type 2 pack to 1 + 16 + 192 + 0 + 8192 = 8401.
            dialSnapshots[ptr + j] |= (dialBoard[j * 7]);
            dialSnapshots[ptr + j] |= (dialBoard[j * 7 + 1] << 3);
            dialSnapshots[ptr + j] |= (dialBoard[j * 7 + 2] << 6);
            dialSnapshots[ptr + j] |= (dialBoard[j * 7 + 3] << 9);
            dialSnapshots[ptr + j] |= (dialBoard[j * 7 + 4] << 12);
        }
    }

    private static void unpackBoard(int idx) {
      int ptr = 0;

      if(idx == 1) {
        ptr = 25;
      }

      for(int i = 0; i < 25; i++) {
        int v = 0;
        // Cells whose stored type is 4 keep their current values. The other cells also lose any
        // pending rotation.
        if((v = (dialSnapshots[i] >>> 12) & 0x07) != 4) {
          dialBoard[i * 7 + 5] = 0;
          dialBoard[i * 7 + 6] = 0;
          dialBoard[i * 7 + 4] = v;
          dialBoard[i * 7 ] = dialSnapshots[ptr + i] & 0x07;
          dialBoard[i * 7 + 1] = (dialSnapshots[ptr + i] >>> 3) & 0x07;
          dialBoard[i * 7 + 2] = (dialSnapshots[ptr + i] >>> 6) & 0x07;
          dialBoard[i * 7 + 3] = (dialSnapshots[ptr + i] >>> 9) & 0x07;
        }
      }

  }

  private static void resetCogs() {
    clearCogVisits();
    // A value of -1 means no rotation is pending.
    pickedCog = -1;
    cogCount = 0;
    cogWinTimer = 0;
    for(int i = 0; i < 5 * 25; i++) {
      cogData[i] = 0;
    }
  }

  private static void clearCogVisits() {
    for(int i = 0; i < 25; i ++) {
      cogData[i * 5 + 4] = 0;
    }
    for(int i = 0; i < 25; i ++) {
      cogScratch[i] = 0;
    }
  }

  private static int collisionType(int c1, int c2) {
    int x1 = cogData[c1 * 5];
    int y1 = cogData[c1 * 5 + 1];
    // Positions are stored in 1/128 pixel units, so sizes are shifted by 7 to match. Sizes 9 and
    // 26 give a threshold of (1152 + 3328) / 2 = 2240.
    int size1 = sizeForIndex(cogData[c1 * 5 + 2]) << 7;

    int x2 = cogData[c2 * 5];
    int y2 = cogData[c2 * 5 + 1];
    int size2 = sizeForIndex(cogData[c2 * 5 + 2]) << 7;

    int deltaX = x1 - x2;
    int deltaY = y1 - y2;
    int touchDistance = (size1 + size2) / 2;

    int absDeltaX = deltaX;
    int absDeltaY = deltaY;
    if(absDeltaX < 0) absDeltaX = -absDeltaX;
    if(absDeltaY < 0) absDeltaY = -absDeltaY;

    // The per-axis test skips squaring when the circles are clearly apart.
    if(absDeltaX > touchDistance) return 0;
    if(absDeltaY > touchDistance) return 0;

    int dist = deltaX * deltaX;
    dist += deltaY * deltaY;

    // The result is 1 when the circles overlap and 2 when their centres are also within 384 -
    // touchDistance units of each other.
    if(dist <= touchDistance * touchDistance) {
      if(dist <= (384 - touchDistance) * (384 - touchDistance)) {
        return 2;
      }
      else {
        return 1;
      }
    }

    return 0;
  }

  private static void swapRadius(int c1, int c2) {
    int r1 = cogData[c1 * 5 + 2];
    cogData[c1 * 5 + 2] = cogData[c2 * 5 + 2];
    cogData[c2 * 5 + 2] = r1;
  }

  private static boolean isInsideBounds(int c) {
    int diameter = 0;
    int boxLeft = 0, boxTop = 0;

    diameter = sizeForIndex(cogData[c * 5 + 2]);
    // These are the top-left pixel coordinates of the circle's bounding square.
    boxLeft = ((cogData[c * 5]) / 128 - diameter / 2);
    boxTop = ((cogData[c * 5 + 1]) / 128 - diameter / 2);

    int areaTop = 34 + 10;
    int areaBottom = 70 + 132;
    int minTop = areaTop + diameter / 2;

    if(boxLeft >= 27 && boxLeft < 197 - 27 - diameter && boxTop >= minTop && boxTop < areaBottom - diameter) {
    }
    else {
      return false;
    }
    return true;
  }

  private static boolean reachesFirstCog() {
    clearCogVisits();
    for(int j = 0; j < cogCount; j ++) {
      if(j == driveCog) {
        cogData[j * 5 + 3] = 1;
      }
      else {
        cogData[j * 5 + 3] = 0;
      }
    }
    cogScratch[0] = driveCog;
    int l = 1;
    // This is a breadth-first walk from the active circle through overlapping circles only, and
    // the sign flips at each step. A circle receives a sign only once, and the visited flag keeps
    // the queue free of duplicates.
    for(int j = 0; j < l; j ++) {
      for(int k = 0; k < cogCount; k ++) {
        if(cogScratch[j] != k && cogData[k * 5 + 3] == 0 && collisionType(cogScratch[j], k) == 1) {
          cogData[k * 5 + 3] = -cogData[cogScratch[j] * 5 + 3];
          if(cogData[k * 5 + 4] == 0) {
            cogScratch[l] = k;
            cogData[k * 5 + 4] = 1;
            l++;
          }
        }
      }
    }

    // Slot 3 is circle 0's sign, so the result is true when circle 0 is the active circle or is
    // reached by the walk.
    if(cogData[3] != 0) {
      return true;
    }

    return false;
  }

  private static int findNeighbor(int c, boolean searchVertical, int searchDir) {
    int x1 = cogData[c * 5];
    int y1 = cogData[c * 5 + 1];
    int x2 = 0, y2 = 0, dist;

    int index = -1;
    x1 /= 128;
    y1 /= 128;

    int nearestDistance = 79376;
    for(int k = 0; k < cogCount; k ++) {
      if(c != k) {
        x2 = (cogData[k * 5]) / 128;
        y2 = (cogData[k * 5 + 1]) / 128;
        int gapX = x2 - x1;
        int gapY = y2 - y1;
        if(searchVertical) {
          // The offset across the search axis is weighted five times, so neighbours lying along
          // the axis are preferred. Candidates beyond the initial bound are ignored, and the
          // method returns c itself when none qualifies.
          if((dist = gapX * gapX * 5 + gapY * gapY) < nearestDistance) {
            if((searchDir == -1 && y2 < y1) || (searchDir == 1 && y2 > y1)) {
              nearestDistance = dist;
              index = k;
            }
          }
        }
        else {
          if((dist = gapX * gapX + gapY * gapY * 5) < nearestDistance) {
            if((searchDir == -1 && x2 < x1) || (searchDir == 1 && x2 > x1)) {
              nearestDistance = dist;
              index = k;
            }
          }
        }
      }
    }

    if(index != -1) {
      return index;
    }

    return c;
  }

  private static int sizeForIndex(int idx) {
        int size = 0;
        switch(idx) {
        case 0:
            size = 9;
            break;
        case 1:
            size = 26;
            break;
        case 2:
            size = 36;
            break;
        case 3:
            size = 45;
            break;
        }
        return size;
    }

  private static void saveCogs(int idx) {
    int slotBase = 0;
    if(idx == 1) {
      // Each slot holds 127 ints: 125 circle values, then the count, then the active index.
      slotBase = 127;
    }
    for(int i = 0; i < 5 * 25; i ++) {
      cogSnapshots[slotBase + i] = cogData[i];
    }
    cogSnapshots[slotBase + 5 * 25] = cogCount;
    cogSnapshots[slotBase + 5 * 25 + 1] = driveCog;
  }

  private static void restoreCogs(int idx) {
    int slotBase = 0;
    // Resetting first also clears pickedCog and the queue, which the copy below does not
    // restore.
    resetCogs();
    if(idx == 1) {
      slotBase = 127;
    }
    for(int i = 0; i < 5 * 25; i ++) {
      cogData[i] = cogSnapshots[slotBase + i];
    }
    cogCount = cogSnapshots[slotBase + 5 * 25];
    driveCog = cogSnapshots[slotBase + 5 * 25 + 1];
  }

  public static void selectPuzzle(int mode, boolean demoMode) {
    scriptedPuzzle = demoMode;
    puzzleMode = mode;
  }

  public static boolean isPuzzleWon() {
    // Only phase 2 counts as puzzlePhase. giveUpPuzzle uses 3, so it does not satisfy this test.
    if(puzzlePhase == 2) return true;
    return false;
  }

  public static void giveUpPuzzle() {
    puzzlePhase = 3;
  }

  public static void setPuzzleDifficulty(int difficultyLevel) {
    // Difficulty is clamped to 0 to 4.
    if (difficultyLevel < 0)
      difficultyLevel = 0;
    if (difficultyLevel > 4)
      difficultyLevel = 4;
    puzzleDifficulty = difficultyLevel;
  }

  private static void resetPuzzleCounters() {
    lastDebounceKeys = 0;
    repeatCountdown = 4;
    puzzlePhase = 0;
    endDelay = 50;
    puzzleTicks = 0;
    puzzleCursor = 0;
    moveLimit = 0;
    movesLeft = 0;
  }

  private static void updateLevelRecord(boolean cleared) {
    if(cleared) {
      if(!scriptedPuzzle) {
        // Nothing is recorded in demo mode, and a record is only ever raised.
        if(bestLevels[puzzleMode] < puzzleDifficulty) {
          bestLevels[puzzleMode] = puzzleDifficulty;
        }
      }
    }
  }

  /* Keys with bit 0x10 or 0x40 fire once per press; other keys repeat every fourth call. */
  private static boolean isKeyDebounced() {
    if((keyState & 0x10) != 0 || (keyState & 0x40) != 0) {
      if((lastDebounceKeys & 0x10) != 0 || (lastDebounceKeys & 0x40) != 0) {
        lastDebounceKeys = keyState;
        return false;
      }
      else {
        lastDebounceKeys = keyState;
        return true;
      }
    }
    else {
      if(keyState == lastDebounceKeys) {
        if((repeatCountdown -= 1) > 0) {
          return false;
        }
        else {
          // A held key returns true again on every fourth call.
          repeatCountdown = 4;
        }
      }
      else {
        repeatCountdown = 4;
        lastDebounceKeys = keyState;
      }
      return true;
    }
  }

  private static int randomBelow(int n) {
    int value = 0;
    // This guard avoids division by zero. For positive n the result lies in 0 to n-1.
    if(n == 0) return 0;
    value = RandomSource.next() % n;
    if(value < 0) {
      value = -value;
    }
    return value;
  }

  private static int randomInRange(int start, int end) {
    int i = end - start;
    // Both ends of the range are included.
    int v = randomBelow(i + 1);
    return v + start;
  }


  private static void endPuzzle(int phase) {
    puzzlePhase = phase;
    // Every phase change restarts the 50-tick timer.
    endDelay = 50;
  }

    /**
     * Builds a fresh puzzle for puzzleMode, retrying until every acceptance check passes. It then
     * sets finished to 1. Modes 2 and 4 return from inside their loops.
     */
    public static void generate() {
        movesText = new char[64];
        movesTextLength = 0;
        levelText = new char[64];
        levelTextLength = 0;
        resetPuzzleCounters();
        if (!scriptedPuzzle) {
            int best = bestLevels[puzzleMode];
            // Difficulty comes from the best level in steps of five, so 12 gives 2. The tables
            // below cover 0 to 4. An open dialog keeps the previous puzzleDifficulty.
            puzzleDifficulty = best / 5;
        }

        switch (puzzleMode) {
            case MODE_PIPES:
                // The sizes fix the grids: 25 cells is 5x5, 175 is 25 cells of seven ints, and 125
                // is 25 circles of five ints.
                pipeCells = new int[25];
                pipeSnapshots = new int[50];
                break;
            case MODE_WIRES:
                wireVisitGrid = new int[49];
                wireSlots = new int[24];
                wireSnapshots = new int[48];
                break;
            case MODE_DIALS:
                dialBoard = new int[175];
                dialScratch = new int[89];
                dialSnapshots = new int[50];
                break;
            case MODE_COGS:
                cogData = new int[125];
                cogScratch = new int[25];
                cogSnapshots = new int[254];
                break;
            default:
                break;
        }

        RandomSource.setSeed(System.currentTimeMillis());
        resetPuzzleCounters();
        switch (puzzleMode) {
            case MODE_PIPES: {
                boolean generated;
                do {
                    for (int cell = 0; cell < 25; cell++) {
                        pipeCells[cell] = 0;
                    }

                    glowTimer = 3;
                    formatStatus(0, 0);
                    int sourceCount = 0;
                    switch (puzzleDifficulty) {
                        case 0:
                            sourceCount = 2;
                            break;
                        case 1:
                            sourceCount = 3;
                            break;
                        case 2:
                            sourceCount = 4;
                            break;
                        case 3:
                            sourceCount = 5;
                            break;
                        case 4:
                            sourceCount = 6;
                            break;
                        default:
                            break;
                    }

                    int minMoves = 0;
                    switch (puzzleDifficulty) {
                        case 0:
                            minMoves = 3;
                            break;
                        case 1:
                            minMoves = 5;
                            break;
                        case 2:
                            minMoves = 7;
                            break;
                        case 3:
                            minMoves = 8;
                            break;
                        case 4:
                            minMoves = 10;
                            break;
                        default:
                            break;
                    }

                    int maxMoves = 0;
                    switch (puzzleDifficulty) {
                        case 0:
                            maxMoves = 6;
                            break;
                        case 1:
                            maxMoves = 10;
                            break;
                        case 2:
                            maxMoves = 14;
                            break;
                        case 3:
                            maxMoves = 25;
                            break;
                        case 4:
                            maxMoves = 30;
                            break;
                        default:
                            break;
                    }

                    int bonus = 0;
                    switch (puzzleDifficulty) {
                        case 0:
                            bonus = 1;
                            break;
                        case 1:
                            bonus = 2;
                            break;
                        case 2:
                            bonus = 3;
                            break;
                        case 3:
                            bonus = 4;
                            break;
                        case 4:
                            bonus = 5;
                            break;
                        default:
                            break;
                    }

                    puzzleCursor = 0;

                    placeSources:
                    for (int placed = 0; placed < sourceCount; placed++) {
                        // The cell is drawn from the 5x5 grid, with index row * 5 + column.
                        int cell = randomInRange(0, 4) * 5 + randomInRange(0, 4);
                        if ((pipeCells[cell] & 15) != 0) {
                            placed--;
                        } else {
                            int dir = randomBelow(4);
                            pipeCells[cell] = 1 << dir;
                            int target = neighborIndex(cell, dir);
                            // A side pointing off the board gives back the cell itself. Such a
                            // source is dropped and the pick is retried.
                            if (target != cell) {
                                // A source may not touch another source.
                                for (int side = 0; side < 4; side++) {
                                    int neighbor = neighborIndex(cell, side);
                                    // The first source placed gets bit 64 and every later one bit
                                    // 32. Mask 96 tests for either.
                                    if ((pipeCells[neighbor] & 96) != 0) {
                                        placed--;
                                        pipeCells[cell] = 0;
                                        continue placeSources;
                                    }
                                }

                                if (placed == 0) {
                                    pipeCells[cell] |= 64;
                                    continue;
                                }

                                pipeCells[cell] |= 32;
                                continue;
                            }

                            placed--;
                            pipeCells[cell] = 0;
                        }
                    }

                    // Every cell that is neither a source nor already sided starts fully open (15)
                    // before pruning.
                    for (int cell = 0; cell < 25; cell++) {
                        if ((pipeCells[cell] & 15) == 0 && (pipeCells[cell] & 96) == 0) {
                            pipeCells[cell] = 15;
                        }
                    }

                    propagatePower();
                    if (!allLinked()) {
                        generated = false;
                    } else {
                        // Greedy pruning: each non-source cell is emptied in turn and stays empty
                        // if the board is still valid. Later cells are tested with the earlier
                        // removals already in place.
                        for (int cell = 0; cell < 25; cell++) {
                            if ((pipeCells[cell] & 96) == 0) {
                                int saved = pipeCells[cell];
                                pipeCells[cell] = 0;
                                propagatePower();
                                if (!allLinked()) {
                                    pipeCells[cell] = saved;
                                }
                            }
                        }

                        for (int cell = 0; cell < 25; cell++) {
                            if ((pipeCells[cell] & 96) == 0 && (pipeCells[cell] & 15) != 0) {
                                for (int side = 0; side < 4; side++) {
                                    int neighbor = neighborIndex(cell, side);
                                    if (cell == neighbor) {
                                        pipeCells[cell] &= ~(1 << side);
                                    } else if ((pipeCells[cell] & 1 << side) != 0 && (pipeCells[neighbor] & 1 << oppositeDir(side)) == 0) {
                                        pipeCells[cell] &= ~(1 << side);
                                    }
                                }

                                int dir = randomBelow(4);
                                pipeCells[cell] |= 1 << dir;
                            }
                        }

                        propagatePower();
                        saveBoard(1);
                        moveLimit = 0;

                        for (int cell = 0; cell < 25; cell++) {
                            if ((pipeCells[cell] & 15) != 0 && (pipeCells[cell] & 96) == 0) {
                                int bestEdges = countConnections(cell);
                                int bestTurn = 0;

                                // Because of <=, a tie goes to the later turn. After this loop
                                // rotateCell(cell, 1) has run three times.
                                for (int turn = 1; turn < 4; turn++) {
                                    rotateCell(cell, 1);
                                    int edges;
                                    if ((edges = countConnections(cell)) <= bestEdges) {
                                        bestEdges = edges;
                                        bestTurn = turn;
                                    }
                                }

                                // The three calls in the loop plus bestTurn + 1 here make 4 +
                                // bestTurn calls in all.
                                rotateCell(cell, bestTurn + 1);
                                if (bestTurn != 0) {
                                    int openSides = 0;

                                    for (int side = 0; side < 4; side++) {
                                        if ((pipeCells[cell] & 1 << side) != 0) {
                                            openSides++;
                                        }
                                    }

                                    // A cell open on all four sides scores nothing. Otherwise it
                                    // adds 4 - bestTurn, so bestTurn 1 adds 3.
                                    if (openSides != 4) {
                                        moveLimit += 4 - bestTurn;
                                    }
                                }
                            }
                        }

                        // Accepted only if moveLimit is above minMoves and at most maxMoves. At
                        // difficulty 0 that means 4 to 6.
                        if (moveLimit <= minMoves) {
                            generated = false;
                        } else {
                            if (moveLimit <= maxMoves) {
                                for (int cell = 0; cell < 25; cell++) {
                                    // Cells emptied by pruning get a random shape with two or more
                                    // sides, so no blank or single-side cell remains.
                                    if ((pipeCells[cell] & 15) == 0) {
                                        int shape = 0;
                                        switch (randomBelow(11)) {
                                            case 0:
                                                shape = 15;
                                                break;
                                            case 1:
                                                shape = 11;
                                                break;
                                            case 2:
                                                shape = 7;
                                                break;
                                            case 3:
                                                shape = 14;
                                                break;
                                            case 4:
                                                shape = 13;
                                                break;
                                            case 5:
                                                shape = 6;
                                                break;
                                            case 6:
                                                shape = 12;
                                                break;
                                            case 7:
                                                shape = 3;
                                                break;
                                            case 8:
                                                shape = 9;
                                                break;
                                            case 9:
                                                shape = 5;
                                                break;
                                            case 10:
                                                shape = 10;
                                                break;
                                            default:
                                                break;
                                        }

                                        pipeCells[cell] = shape;
                                    }
                                }

                                propagatePower();
                                boolean clash = false;

                                findClash:
                                for (int column = 0; column <= 4; column++) {
                                    for (int row = 0; row <= 4; row++) {
                                        int index = row * 5 + column;
                                        // A source carrying bit 32 may not also carry bit 16 after
                                        // the refresh. The first source has 64 instead and is not
                                        // tested.
                                        if ((pipeCells[index] & 32) != 0 && (pipeCells[index] & 16) != 0) {
                                            clash = true;
                                            break findClash;
                                        }
                                    }
                                }

                                if (clash) {
                                    generated = false;
                                    // In a do-while, continue jumps to the condition. With
                                    // generated false, the whole board is rebuilt from empty.
                                    continue;
                                }

                                int litCount = 0;

                                for (int column = 0; column < 5; column++) {
                                    for (int row = 0; row < 5; row++) {
                                        int index = row * 5 + column;
                                        if ((pipeCells[index] & 15) != 0 && (pipeCells[index] & 16) != 0) {
                                            litCount++;
                                        }
                                    }
                                }

                                // More than five cells with sides and bit 16 rejects the board.
                                if (litCount > 5) {
                                    generated = false;
                                    continue;
                                }

                                saveBoard(0);
                                int total = moveLimit + bonus;
                                moveLimit = total;
                                formatStatus(total, total);
                                generated = true;
                                continue;
                            }

                            generated = false;
                        }
                    }
                } while (!generated);

                setBorderBounds(4, 4, 169, 169);
                break;
            }
            case MODE_WIRES:
                while (true) {
                    int failures = 0;
                    int pairCount = 0;
                    switch (puzzleDifficulty) {
                        case 0:
                            pairCount = 3;
                            break;
                        case 1:
                            pairCount = 4;
                            break;
                        case 2:
                            pairCount = 4;
                            break;
                        case 3:
                            pairCount = 5;
                            break;
                        case 4:
                            pairCount = 5;
                            break;
                        default:
                            break;
                    }

                    int targetCrossings = 0;
                    switch (puzzleDifficulty) {
                        case 0:
                            targetCrossings = 3;
                            break;
                        case 1:
                            targetCrossings = 3;
                            break;
                        case 2:
                            targetCrossings = 4;
                            break;
                        case 3:
                            targetCrossings = 4;
                            break;
                        case 4:
                            targetCrossings = 5;
                            break;
                        default:
                            break;
                    }

                    int doubleColors = 0;
                    switch (puzzleDifficulty) {
                        case 0:
                            doubleColors = 1;
                            break;
                        case 1:
                            doubleColors = 2;
                            break;
                        case 2:
                            doubleColors = 5;
                            break;
                        case 3:
                            doubleColors = 4;
                            break;
                        case 4:
                            doubleColors = 5;
                            break;
                        default:
                            break;
                    }

                    int bonus = 0;
                    switch (puzzleDifficulty) {
                        case 0:
                            bonus = 1;
                            break;
                        case 1:
                            bonus = 2;
                            break;
                        case 2:
                            bonus = 2;
                            break;
                        case 3:
                            bonus = 3;
                            break;
                        case 4:
                            bonus = 3;
                            break;
                        default:
                            break;
                    }

                    for (int cell = 0; cell < 24; cell++) {
                        wireSlots[cell] = 0;
                    }

                    wirePairCount = 0;
                    selectedWireSlot = -1;
                    lastWireCursor = 0;
                    int pair = 0;

                    while (true) {
                        boolean generated;
                        if (pair < pairCount) {
                            // More than 10 failures in a row abandon the board. Only group clashes
                            // and link rejections count as failures. Picks that land on a blocked
                            // or colored cell just retry.
                            if (failures <= 10) {
                                wirePairCount = pair + 1;
                                int first = randomBelow(24);
                                int second = randomBelow(24);
                                int firstColor = wireSlots[first] & 15;
                                int secondColor = wireSlots[second] & 15;
                                if (!isCornerEdge(first) && !isCornerEdge(second) && firstColor == 0 && secondColor == 0) {
                                    if (edgeSide(first) == edgeSide(second)) {
                                        failures++;
                                        continue;
                                    }

                                    // Low four bits hold the color (pair + 1) and bits 4 up hold
                                    // the partner cell. For example, pair 0 linking cells 3 and 17
                                    // stores 17 << 4 | 1 = 273 in cell 3.
                                    wireSlots[first] = second << 4 | pair + 1;
                                    wireSlots[second] = first << 4 | pair + 1;
                                    if (countCrossings() != 0) {
                                        wireSlots[first] = 0;
                                        wireSlots[second] = 0;
                                        failures++;
                                        continue;
                                    }

                                    pair++;
                                    failures = 0;
                                }

                                continue;
                            }

                            generated = false;
                        } else {
                            // When the pair loop ends, wirePairCount equals pairCount. The first
                            // doubleColors colors get two extra cells and the rest one. With
                            // difficulty 2, all four colors get two.
                            for (int color = 0; color < wirePairCount; color++) {
                                int needed = 1;
                                if (color < doubleColors) {
                                    needed = 2;
                                }

                                int added = 0;

                                while (added < needed) {
                                    int cell = randomBelow(24);
                                    if ((wireSlots[cell] & 15) == 0 && !isCornerEdge(cell)) {
                                        wireSlots[cell] = color + 1;
                                        added++;
                                    }
                                }
                            }

                            saveCellState(1);
                            clearWireVisitGrid();

                            for (int color = 0; color < wirePairCount; color++) {
                                int found = 0;

                                for (int cell = 0; cell < 24; cell++) {
                                    if ((wireSlots[cell] & 15) == color + 1) {
                                        wireVisitGrid[found] = cell;
                                        // Old partner bits are cleared for every cell of the
                                        // color. Afterwards exactly one pair per color is linked.
                                        wireSlots[cell] &= ~0xff0;
                                        found++;
                                    }
                                }

                                int first = wireVisitGrid[randomBelow(found)];
                                int second;

                                // This loops until the two cells lie in different groups. It can
                                // end only if the color's cells span at least two groups.
                                do {
                                    second = wireVisitGrid[randomBelow(found)];
                                } while (edgeSide(first) == edgeSide(second));

                                wireSlots[first] |= second << 4;
                                wireSlots[second] |= first << 4;
                            }

                            // The link count must equal targetCrossings exactly. Otherwise the board
                            // is thrown away.
                            if (countCrossings() != targetCrossings) {
                                generated = false;
                            } else {
                                saveCellState(0);
                                moveLimit = 0;

                                for (int cell = 0; cell < 24; cell++) {
                                    // Counts cells linked in one half of wireSnapshots but not the
                                    // other. The count is then halved, so 6 differing cells give 3
                                    // before the bonus.
                                    if (((wireSnapshots[cell] & 0xff0) >>> 4 != 0)
                                            != ((wireSnapshots[cell + 24] & 0xff0) >>> 4 != 0)) {
                                        moveLimit++;
                                    }
                                }

                                int total = (moveLimit /= 2) + bonus;
                                moveLimit = total;
                                formatStatus(total, total);
                                generated = true;
                            }
                        }

                        if (generated) {
                            setBorderBounds(0, 3, 173, 176);
                            puzzlePhase = 1;
                            // Returning here is the only way out of the loop above, so control
                            // never falls into case 3.
                            return;
                        }

                        // This break reaches the outer loop, which starts a fresh attempt with its
                        // counters reset.
                        break;
                    }
                }
            case MODE_DIALS: {
                boolean laidOut;
                do {
                    int column = 0;
                    int row = 0;
                    // Every attempt starts by clearing all seven ints of all 25 cells. Then the
                    // inner 3x3 is marked as kind 1.
                    clearLayoutSlots(0);

                    for (int index = 0; index < 175; index++) {
                        dialBoard[index] = 0;
                    }

                    for (int x = 1; x <= 3; x++) {
                        for (int y = 1; y <= 3; y++) {
                            dialBoard[(y * 5 + x) * 7 + 4] = 1;
                        }
                    }

                    dialRotateMode = false;
                    dialsSettled = true;
                    settlePasses = 0;
                    formatStatus(0, 0);
                    int entryCount = 0;
                    switch (puzzleDifficulty) {
                        case 0:
                            entryCount = 2;
                            break;
                        case 1:
                            entryCount = 2;
                            break;
                        case 2:
                            entryCount = 3;
                            break;
                        case 3:
                            entryCount = 3;
                            break;
                        case 4:
                            entryCount = 4;
                            break;
                        default:
                            break;
                    }

                    int pathLength = 0;
                    switch (puzzleDifficulty) {
                        case 0:
                            pathLength = 3;
                            break;
                        case 1:
                            pathLength = 4;
                            break;
                        case 2:
                            pathLength = 5;
                            break;
                        case 3:
                            pathLength = 6;
                            break;
                        case 4:
                            pathLength = 7;
                            break;
                        default:
                            break;
                    }

                    for (int entry = 0; entry < entryCount; entry++) {
                        int side;
                        // The side also names the board edge: 0 is the top row, 1 the right
                        // column, 2 the bottom row and 3 the left column. The cell is never a
                        // corner, and its inward neighbour lies in the opposite direction.
                        switch (side = randomBelow(4)) {
                            case 0:
                                column = randomBelow(3) + 1;
                                row = 0;
                                break;
                            case 1:
                                column = 4;
                                row = randomBelow(3) + 1;
                                break;
                            case 2:
                                column = randomBelow(3) + 1;
                                row = 4;
                                break;
                            case 3:
                                column = 0;
                                row = randomBelow(3) + 1;
                                break;
                            default:
                                break;
                        }

                        int edgeCell = row * 5 + column;
                        if (dialBoard[edgeCell * 7 + 4] == 4) {
                            entry--;
                        } else {
                            // Entry cells are kept in slots 0 onward until the junction scan
                            // overwrites them.
                            dialScratch[entry] = adjacentCell(edgeCell, oppositeDir(side));
                            if (dialBoard[dialScratch[entry] * 7 + 4] == 2) {
                                entry--;
                            } else {
                                dialBoard[edgeCell * 7 + 4] = 4;
                                dialBoard[dialScratch[entry] * 7 + 4] = 2;
                                // The edge cell's inward-facing side is marked 7, so the exit
                                // faces its entry cell.
                                dialBoard[edgeCell * 7 + oppositeDir(side)] = 7;
                            }
                        }
                    }

                    // Connect consecutive entries with a path of cells.
                    for (int entry = 0; entry < entryCount - 1; entry++) {
                        int from = dialScratch[entry];
                        int to = dialScratch[entry + 1];
                        int fromX = from % 5;
                        int fromY = from / 5;
                        int toX = to % 5;
                        int toY = to / 5;

                        // Steps along the axis with the larger gap, and ties go vertical. Both
                        // ends are inner cells, so the path stays in the 3x3 middle. For example,
                        // (1,1) to (3,2) visits (2,1), (2,2), (3,2).
                        while (fromX != toX || fromY != toY) {
                            int dx = fromX - toX;
                            int dy = fromY - toY;
                            if (dx < 0) {
                                dx = -dx;
                            }

                            if (dy < 0) {
                                dy = -dy;
                            }

                            if (dx > dy) {
                                if (fromX > toX) {
                                    fromX--;
                                } else {
                                    fromX++;
                                }
                            } else if (fromY > toY) {
                                fromY--;
                            } else {
                                fromY++;
                            }

                            int step = fromY * 5 + fromX;
                            if (dialBoard[step * 7 + 4] != 2) {
                                dialBoard[step * 7 + 4] = 2;
                            }
                        }
                    }

                    int pathCells = 0;

                    for (int cell = 0; cell < 25; cell++) {
                        if (dialBoard[cell * 7 + 4] == 2) {
                            pathCells++;
                        }
                    }

                    // The path must hit pathLength cells exactly. Otherwise the whole layout is
                    // redone.
                    if (pathCells != pathLength) {
                        laidOut = false;
                    } else {
                        if (pathCells == entryCount) {
                            for (int cell = 0; cell < 25; cell++) {
                                if (dialBoard[cell * 7 + 4] == 1) {
                                    for (int dir = 0; dir < 4; dir++) {
                                        int neighbor = adjacentCell(cell, dir);
                                        if (dialBoard[neighbor * 7 + 4] == 2) {
                                            dialBoard[cell * 7 + 4] = 2;
                                            pathCells++;
                                            break;
                                        }
                                    }
                                }

                                if (pathCells > entryCount) {
                                    break;
                                }
                            }
                        }

                        // spare is the number of path cells that are not entry cells.
                        int spare = pathCells - entryCount;
                        int junctions;
                        if ((junctions = entryCount - 1) == 0) {
                            junctions = 1;
                        }

                        // Each junction must be a path cell not next to an exit. The only inner
                        // cell next to an exit is that exit's entry cell. So the eligible cells
                        // are the spare cells, and junctions never exceed spare. For example,
                        // difficulty 2 has 3 entries, path 5, spare 2 and 2 junctions.
                        while (junctions > 0) {
                            int x = randomBelow(3) + 1;
                            int cell = (randomBelow(3) + 1) * 5 + x;
                            boolean free = true;
                            if (spare > 0) {
                                for (int dir = 0; dir < 4; dir++) {
                                    int neighbor = adjacentCell(cell, dir);
                                    if (dialBoard[neighbor * 7 + 4] == 4) {
                                        free = false;
                                        break;
                                    }
                                }
                            }

                            if (free && dialBoard[cell * 7 + 4] == 2) {
                                dialBoard[cell * 7 + 4] = 3;
                                junctions--;
                                if (spare > 0) {
                                    spare--;
                                }
                            }
                        }

                        laidOut = true;
                    }
                } while (!laidOut);

                boolean solvable;
                do {
                    clearLayoutSlots(0);

                    // A failed attempt overwrote exit sides with neighbour colors. Every nonzero
                    // exit side is set back to 7 before redealing, and path and junction cells
                    // start with blank sides.
                    for (int cell = 0; cell < 25; cell++) {
                        if (dialBoard[cell * 7 + 4] == 4) {
                            for (int dir = 0; dir < 4; dir++) {
                                if (dialBoard[cell * 7 + dir] != 0) {
                                    dialBoard[cell * 7 + dir] = 7;
                                }
                            }
                        }

                        if (dialBoard[cell * 7 + 4] == 3 || dialBoard[cell * 7 + 4] == 2) {
                            for (int dir = 0; dir < 4; dir++) {
                                dialBoard[cell * 7 + dir] = 0;
                            }
                        }
                    }

                    int colorCount = 0;
                    switch (puzzleDifficulty) {
                        case 0:
                            colorCount = 3;
                            break;
                        case 1:
                            colorCount = 4;
                            break;
                        case 2:
                            colorCount = 5;
                            break;
                        case 3:
                            colorCount = 6;
                            break;
                        case 4:
                            colorCount = 6;
                            break;
                        default:
                            break;
                    }

                    int maxRun = 0;
                    switch (puzzleDifficulty) {
                        case 0:
                            maxRun = 2;
                            break;
                        case 1:
                            maxRun = 3;
                            break;
                        case 2:
                            maxRun = 4;
                            break;
                        case 3:
                            maxRun = 5;
                            break;
                        case 4:
                            maxRun = 6;
                            break;
                        default:
                            break;
                    }

                    if (maxRun > 6) {
                        maxRun = 6;
                    }

                    int junctionCount = 0;
                    int exitCount = 0;

                    // At most three junctions exist (entryCount - 1, or 1), so they stay below the
                    // exits stored from slot 4. Exits number at most four, ending at slot 7 before
                    // the moves at 8.
                    for (int cell = 0; cell < 25; cell++) {
                        if (dialBoard[cell * 7 + 4] == 3) {
                            dialScratch[junctionCount] = cell;
                            junctionCount++;
                        }

                        if (dialBoard[cell * 7 + 4] == 4) {
                            dialScratch[exitCount + 4] = cell;
                            exitCount++;
                        }
                    }

                    for (int color = 0; color < 7; color++) {
                        dialScratch[color + 82] = 0;
                    }

                    // Picks up to four distinct colors. With colorCount 3 it stops after the third
                    // pick, since a fourth distinct color could never be found.
                    for (int pick = 0; pick < 4; pick++) {
                        int color;
                        do {
                            color = randomInRange(1, colorCount);
                        } while (dialScratch[color + 82] != 0);

                        dialScratch[color + 82] = 1;
                        if (pick == colorCount - 1) {
                            break;
                        }
                    }

                    for (int x = 1; x <= 3; x++) {
                        for (int y = 1; y <= 3; y++) {
                            int cell = y * 5 + x;
                            if (dialBoard[cell * 7 + 4] == 2 || dialBoard[cell * 7 + 4] == 3) {
                                // At most four colors are flagged, so each one finds an empty side
                                // among the four and the side search ends.
                                for (int color = 1; color < 7; color++) {
                                    if (dialScratch[color + 82] > 0) {
                                        int dir;
                                        do {
                                            dir = randomInRange(0, 3);
                                        } while (dialBoard[cell * 7 + dir] != 0);

                                        dialBoard[cell * 7 + dir] = color;
                                    }
                                }

                                for (int dir = 0; dir < 4; dir++) {
                                    if (dialBoard[cell * 7 + dir] == 0) {
                                        dialBoard[cell * 7 + dir] = randomInRange(1, colorCount);
                                    }
                                }

                                boolean matches = false;

                                for (int dir = 0; dir < 4; dir++) {
                                    int back = oppositeDir(dir);
                                    int neighbor = adjacentCell(cell, dir);
                                    if (dialBoard[cell * 7 + dir] == dialBoard[neighbor * 7 + back]) {
                                        matches = true;
                                    }
                                }

                                // Retry this cell while any side already matches its neighbour.
                                if (matches) {
                                    for (int dir = 0; dir < 4; dir++) {
                                        dialBoard[cell * 7 + dir] = 0;
                                    }

                                    // Stepping y back makes the loop redo this same cell with
                                    // fresh colors until no side matches its neighbour's facing
                                    // side.
                                    y--;
                                }
                            }
                        }
                    }

                    int moveCount = 0;
                    int exit = exitCount - 1;

                    while (exit >= 0) {
                        // Each exit gets a run of 1 to maxRun random junction pushes, each in
                        // either direction.
                        int runLength = randomInRange(1, maxRun);
                        int slot;

                        for (slot = moveCount; slot < runLength + moveCount; slot++) {
                            // Junction cells are inner cells, index 6 to 18, so never 0. A negated
                            // index therefore keeps its sign, and the sign carries the push
                            // direction.
                            dialScratch[slot + 8] = dialScratch[0 + randomBelow(junctionCount)];
                            if (randomBelow(2) == 0) {
                                dialScratch[slot + 8] = -dialScratch[slot + 8];
                            }
                        }

                        // 999 is above every cell index, so it marks the end of one exit's run.
                        // For example, two exits with runs of 2 and 1 fill slots 8 and 9, 999 at
                        // 10, 11, 999 at 12, giving moveCount 5.
                        dialScratch[slot + 8] = 999;
                        exit--;
                        moveCount = slot + 1;
                    }

                    packBoard(0);
                    int move = 0;

                    while (true) {
                        if (move < moveCount) {
                            scramble:
                            {
                                int value;
                                if ((value = dialScratch[move + 8]) < 999) {
                                    int direction;
                                    if (value < 0) {
                                        direction = -1;
                                        value = -value;
                                    } else {
                                        direction = 1;
                                    }

                                    pushCell(value, direction);
                                    settlePasses = 0;

                                    do {
                                        if (settleBoard()) {
                                            break scramble;
                                        }
                                    } while (settlePasses <= 20);

                                    solvable = false;
                                    // This break leaves the while loop above, so control reaches
                                    // the solvable condition with false and the colors are dealt
                                    // again.
                                    break;
                                }

                                int exitIndex;
                                // There are exactly exitCount markers and each claims a different
                                // exit, so an unclaimed, positive exit always remains here.
                                do {
                                    exitIndex = randomBelow(exitCount);
                                } while (dialScratch[exitIndex + 4] < 0);

                                int exitCell = dialScratch[exitIndex + 4];
                                // Exit cells are non-corner edge cells, so their index is at least
                                // 1 and negating it always marks the exit as used.
                                dialScratch[exitIndex + 4] = -exitCell;

                                for (int dir = 0; dir < 4; dir++) {
                                    if (dialBoard[exitCell * 7 + dir] == 7) {
                                        int neighbor = adjacentCell(exitCell, dir);
                                        dialBoard[exitCell * 7 + dir] = dialBoard[neighbor * 7 + oppositeDir(dir)];
                                    }
                                }

                                // exitCell + 999 stays at 999 or more, so the replay below skips
                                // it like the original marker.
                                dialScratch[move + 8] = exitCell + 999;
                            }

                            move++;
                            continue;
                        }

                        packBoard(1);
                        unpackBoard(0);
                        int exitIndex = 0;

                        verify:
                        while (true) {
                            if (exitIndex < exitCount) {
                                // Flips each exit index back to positive after the scramble
                                // negated it. The next attempt rebuilds these slots anyway.
                                int exitCell = -dialScratch[exitIndex + 4];
                                dialScratch[exitIndex + 4] = exitCell;

                                for (int dir = 0; dir < 4; dir++) {
                                    if (dialBoard[exitCell * 7 + dir] != 0) {
                                        int neighbor = adjacentCell(exitCell, dir);
                                        // An exit side that already matches its neighbour's facing
                                        // side rejects the puzzle.
                                        if (dialBoard[neighbor * 7 + oppositeDir(dir)] == dialBoard[exitCell * 7 + dir]) {
                                            solvable = false;
                                            break verify;
                                        }
                                    }
                                }

                                exitIndex++;
                                continue;
                            }

                            moveLimit = 0;

                            replay:
                            for (int step = 0; step < moveCount; step++) {
                                int value;
                                if ((value = dialScratch[step + 8]) < 999) {
                                    moveLimit++;
                                    int direction;
                                    if (value < 0) {
                                        direction = -1;
                                        value = -value;
                                    } else {
                                        direction = 1;
                                    }

                                    pushCell(value, direction);
                                    settlePasses = 0;

                                    do {
                                        if (settleBoard()) {
                                            continue replay;
                                        }
                                    } while (settlePasses <= 20);

                                    solvable = false;
                                    break verify;
                                }
                            }

                            formatStatus(moveLimit, moveLimit);
                            if (!isSolved()) {
                                solvable = false;
                                break;
                            }

                            unpackBoard(0);
                            solvable = true;
                            break;
                        }

                        break;
                    }
                } while (!solvable);

                selectFirstRotatable();
                dialsSettled = true;
                setBorderBounds(0, 3, 173, 176);
                break;
            }
            case MODE_COGS:
                while (true) {
                    int lastDirection = -1;
                    int failures = 0;
                    int changed = 0;
                    int shiftedCount = 0;
                    resetCogs();
                    int targetCount = 0;
                    switch (puzzleDifficulty) {
                        case 0:
                            targetCount = 5;
                            break;
                        case 1:
                            targetCount = 5;
                            break;
                        case 2:
                            targetCount = 6;
                            break;
                        case 3:
                            targetCount = 6;
                            break;
                        case 4:
                            targetCount = 7;
                            break;
                        default:
                            break;
                    }

                    int extraCount = 0;
                    switch (puzzleDifficulty) {
                        case 0:
                            extraCount = 3;
                            break;
                        case 1:
                            extraCount = 4;
                            break;
                        case 2:
                            extraCount = 4;
                            break;
                        case 3:
                            extraCount = 5;
                            break;
                        case 4:
                            extraCount = 5;
                            break;
                        default:
                            break;
                    }

                    int clearCount = 0;
                    switch (puzzleDifficulty) {
                        case 0:
                            clearCount = 2;
                            break;
                        case 1:
                            clearCount = 3;
                            break;
                        case 2:
                            clearCount = 3;
                            break;
                        case 3:
                            clearCount = 4;
                            break;
                        case 4:
                            clearCount = 4;
                            break;
                        default:
                            break;
                    }

                    int bonus = 0;
                    switch (puzzleDifficulty) {
                        case 0:
                            bonus = 1;
                            break;
                        case 1:
                            bonus = 1;
                            break;
                        case 2:
                            bonus = 1;
                            break;
                        case 3:
                            bonus = 2;
                            break;
                        case 4:
                            bonus = 2;
                            break;
                        default:
                            break;
                    }

                    int total = targetCount + extraCount;
                    // Circle 0 is fixed at size 3 at this spot. The swaps below never move it.
                    cogData[2] = 3;
                    cogData[0] = 6400;
                    cogData[1] = 5632;
                    cogCount = 1;

                    place:
                    while (true) {
                        boolean generated;
                        if (cogCount >= total) {
                            driveCog = targetCount - 1;
                            if (randomBelow(2) == 0) {
                                // On a coin flip the anchor, the last target circle, gets shift
                                // flag -1.
                                cogData[driveCog * 5 + 3] = -1;
                            }

                            while (true) {
                                for (int circle = targetCount; circle < cogCount; circle++) {
                                    if (cogData[circle * 5 + 2] != 0 && randomBelow(2) == 0) {
                                        cogData[circle * 5 + 2] = 0;
                                        // clearCount never exceeds extraCount in the tables (2 of
                                        // 3 up to 4 of 5), so enough sized extras exist. The outer
                                        // loop repeats until all are cleared.
                                        if (--clearCount == 0) {
                                            break;
                                        }
                                    }
                                }

                                if (clearCount <= 0) {
                                    for (int circle = 0; circle < cogCount; circle++) {
                                        // Offset 4 keeps each size before shuffling, so the
                                        // changed count below can compare against it.
                                        cogData[circle * 5 + 4] = cogData[circle * 5 + 2];
                                    }

                                    saveCogs(1);

                                    for (int pass = 0; pass < 3; pass++) {
                                        for (int first = 1; first < cogCount; first++) {
                                            // Both indices start at 1 and the anchor is excluded,
                                            // so circle 0 and the anchor keep their sizes. A swap
                                            // leaving either circle out of bounds is undone.
                                            int second = randomBelow(total - 1) + 1;
                                            if (driveCog != first && driveCog != second && cogData[first * 5 + 2] != cogData[second * 5 + 2]) {
                                                swapRadius(first, second);
                                                if (!isInsideBounds(first) || !isInsideBounds(second)) {
                                                    swapRadius(first, second);
                                                }
                                            }
                                        }
                                    }

                                    for (int circle = 0; circle < targetCount; circle++) {
                                        if (cogData[circle * 5 + 2] != cogData[circle * 5 + 4]) {
                                            changed++;
                                        }
                                    }

                                    // At least half the target circles must change size, rounded
                                    // down. With 7 targets, 3 will do.
                                    if (changed < targetCount / 2) {
                                        generated = false;
                                        break;
                                    }

                                    formatStatus(changed + bonus, changed + bonus);
                                    clearCogVisits();

                                    for (int circle = 0; circle < cogCount; circle++) {
                                        int left;
                                        // findNeighbor returns the circle itself when nothing lies
                                        // that way. Every circle must be found from some other
                                        // circle, or the layout is rejected.
                                        if ((left = findNeighbor(circle, true, -1)) != circle) {
                                            cogScratch[left] = 1;
                                        }

                                        int right;
                                        if ((right = findNeighbor(circle, true, 1)) != circle) {
                                            cogScratch[right] = 1;
                                        }

                                        int up;
                                        if ((up = findNeighbor(circle, false, -1)) != circle) {
                                            cogScratch[up] = 1;
                                        }

                                        int down;
                                        if ((down = findNeighbor(circle, false, 1)) != circle) {
                                            cogScratch[down] = 1;
                                        }
                                    }

                                    boolean allReached = true;

                                    for (int circle = 0; circle < cogCount; circle++) {
                                        if (cogScratch[circle] == 0) {
                                            allReached = false;
                                            break;
                                        }
                                    }

                                    if (!allReached) {
                                        generated = false;
                                        break;
                                    }

                                    // Any connected opponent reported here rejects the layout.
                                    if (reachesFirstCog()) {
                                        generated = false;
                                        break;
                                    }

                                    for (int circle = 0; circle < cogCount; circle++) {
                                        if (cogData[circle * 5 + 3] != 0) {
                                            shiftedCount++;
                                        }
                                    }

                                    // More than three circles with a nonzero shift flag rejects
                                    // the layout.
                                    if (shiftedCount > 3) {
                                        generated = false;
                                        break;
                                    }

                                    saveCogs(0);
                                    generated = true;
                                    break;
                                }
                            }
                        } else {
                            // The 50-failure cap counts every failed placement in this attempt. It
                            // is never reset on success.
                            if (failures < 50) {
                                cogData[cogCount * 5 + 2] = randomBelow(3) + 1;
                                int direction;
                                // The same direction twice in a row is refused and counts as a
                                // failure.
                                if ((direction = randomBelow(8)) == lastDirection) {
                                    failures++;
                                    continue;
                                }

                                // The offset is the mean of the two sizes, each shifted left by 7.
                                // For example, sizes giving 2 and 4 yield (256 + 512) / 2 = 384.
                                int distance = ((sizeForIndex(cogData[(cogCount - 1) * 5 + 2]) << 7) + (sizeForIndex(cogData[cogCount * 5 + 2]) << 7)) / 2;
                                int dx = 0;
                                int dy = 0;
                                // Directions run clockwise from 0 = up, with y growing downward.
                                // Odd directions are diagonals using isqrt(distance * distance /
                                // 2) on both axes. For distance 256 that argument is 32768. The
                                // square stays inside int only while distance is below 46341.
                                switch (direction) {
                                    case 0:
                                        dx = 0;
                                        dy = -distance;
                                        break;
                                    case 1:
                                        dy = -(dx = RandomSource.isqrt(distance * distance / 2));
                                        break;
                                    case 2:
                                        dx = distance;
                                        dy = 0;
                                        break;
                                    case 3:
                                        dy = dx = RandomSource.isqrt(distance * distance / 2);
                                        break;
                                    case 4:
                                        dx = 0;
                                        dy = distance;
                                        break;
                                    case 5:
                                        dy = -(dx = -RandomSource.isqrt(distance * distance / 2));
                                        break;
                                    case 6:
                                        dx = -distance;
                                        dy = 0;
                                        break;
                                    case 7:
                                        dy = dx = -RandomSource.isqrt(distance * distance / 2);
                                        break;
                                    default:
                                        break;
                                }

                                cogData[cogCount * 5] = cogData[(cogCount - 1) * 5] + dx;
                                cogData[cogCount * 5 + 1] = cogData[(cogCount - 1) * 5 + 1] + dy;
                                if (!isInsideBounds(cogCount)) {
                                    failures++;
                                    continue;
                                }

                                // The circle it was placed from is skipped. Every other earlier
                                // circle must show no collision.
                                for (int other = 0; other < cogCount - 1; other++) {
                                    if (collisionType(other, cogCount) != 0) {
                                        failures++;
                                        continue place;
                                    }
                                }

                                lastDirection = direction;
                                cogCount++;
                                continue;
                            }

                            generated = false;
                        }

                        if (generated) {
                            setBorderBounds(6, 6, 164, 196);
                            puzzlePhase = 1;
                            return;
                        }

                        // Leaves the placement loop. The outer loop then resets the circles and
                        // counters for a new attempt, and only the return above exits it.
                        break;
                    }
                }
            default:
                break;
        }

        puzzlePhase = 1;
    }

    // Copies count chars from src into dst starting at offset; returns the new end offset.
    private static int copyChars(char[] dst, char[] src, int offset, int count) {
        // dst needs room for offset + count chars and src needs at least count chars, or an
        // ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < count; i++) dst[offset + i] = src[i];
        return offset + count;
    }

    /**
     * A puzzleMode outside 1-4 resets nothing and leaves the status text unchanged.
     */
    public static void restartPuzzle() {
        int finished = 0;
        int savedLimit = moveLimit;
        switch (puzzleMode) {
            case MODE_PIPES:
                resetPuzzleCounters();
                loadBoard(0);
                finished = 1;
                break;
            case MODE_WIRES:
                resetPuzzleCounters();
                restoreCellState(0);
                finished = 1;
                break;
            case MODE_DIALS:
                resetPuzzleCounters();
                unpackBoard(0);
                selectFirstRotatable();
                finished = 1;
                break;
            case MODE_COGS:
                resetPuzzleCounters();
                restoreCogs(0);
                finished = 1;
                break;
        }
        if (finished != 0) {
            puzzlePhase = 1;
            // Both arguments are the same value, so the first number in the status is always 0 on
            // this path.
            formatStatus(savedLimit, savedLimit);
        }
    }

    /**
     * The buffers are filled with no bounds checks, so movesText and levelText must hold the
     * label, separators and both numbers. The name line shows collected minus levelSize, then the
     * total: formatStatus(2, 7) writes the difference 5 and then 7.
     */
    private static void formatStatus(int remainingMoves, int allowedMoves) {
        movesLeft = remainingMoves;
        moveLimit = allowedMoves;
        movesTextLength = GameLogic.writeText(movesText, 0, 13, 0);
        movesText[movesTextLength] = ' '; movesTextLength++;
        int usedMoves = allowedMoves - remainingMoves;
        int usedDigits = GameLogic.formatNumber(usedMoves, 3, 0);
        movesTextLength = copyChars(movesText, GameLogic.numberChars, movesTextLength, usedDigits);
        movesText[movesTextLength] = '/'; movesTextLength++;
        int numberLength = GameLogic.formatNumber(moveLimit, 3, 0);
        movesTextLength = copyChars(movesText, GameLogic.numberChars, movesTextLength, numberLength);
        levelTextLength = GameLogic.writeText(levelText, 0, 14, 0);
        levelText[levelTextLength] = ' '; levelTextLength++;
        // The stored best level is zero-based. setBestLevel caps it at 24, so the displayed value never
        // goes past TOTAL_LEVELS.
        numberLength = GameLogic.formatNumber(bestLevels[puzzleMode] + 1, 3, 0);
        levelTextLength = copyChars(levelText, GameLogic.numberChars, levelTextLength, numberLength);
        levelText[levelTextLength] = '/'; levelTextLength++;
        numberLength = GameLogic.formatNumber(TOTAL_LEVELS, 3, 0);
        levelTextLength = copyChars(levelText, GameLogic.numberChars, levelTextLength, numberLength);
    }

    public static void setBestLevel(int puzzleKind, int value) {
        bestLevels[puzzleKind] = value;
        // Only the upper end is clamped, to the last zero-based level of 25. Negative values are
        // stored as given. A puzzleKind outside 0-4 throws ArrayIndexOutOfBoundsException.
        if (bestLevels[puzzleKind] >= 24) bestLevels[puzzleKind] = 24;
    }

    /**
     * The index must be 0-4, the length of bestLevels.
     */
    public static int getBestLevel(int puzzleKind) {
        return bestLevels[puzzleKind];
    }

    /**
     * Only stage 0 loads anything here. Other stages return without touching the fields.
     */
    private static void loadPipeImages(int stage) {
        try {
            switch (stage) {
                case LOAD_STEP_0:
                    pipeImageData = RandomSource.loadMbn("/pipes_mb.mbn");
                    // The frame count in the data decides how many numbered images are loaded. A
                    // count of 0 leaves an empty array.
                    int count = RandomSource.imageCount(pipeImageData);
                    pipeImages = new Image[count];
                    for (int i = 0; i < count; i++) {
                        pipeImages[i] = ResourceLoader.loadImage("/pipes_mb" + i + ".png");
                    }
                    return;
            }
        } catch (Exception exception) {
            loadError = 1;
        } catch (OutOfMemoryError outOfMemoryError) {
            loadError = 1;
        } catch (Error error) {
            loadError = 1;
        }
    }

    private static void loadWireImages(int stage) {
        try {
            switch (stage) {
                case LOAD_STEP_0:
                    wireMiscImageData = RandomSource.loadMbn("/wire_misc_mb.mbn");
                    wireMiscImages = new Image[1];
                    wireMiscImages[0] = ResourceLoader.loadImage("/wire_misc_mb.png");
                    return;
                case LOAD_STEP_1:
                    wireImageData = RandomSource.loadMbn("/wires_mb.mbn");
                    byte[] wiresImageBytes = ResourceLoader.loadBytes("/wires_mb.png");
                    byte[] wiresPaletteBytes = ResourceLoader.loadBytes("/wires_mbpal.bin");
                    wireImages = new Image[5][1];
                    // Five images are built from the same PNG bytes, one for each palette index
                    // 0-4.
                    for (int i = 0; i < 5; i++) {
                        wireImages[i][0] = RandomSource.paletteImage(wiresImageBytes, wiresPaletteBytes, 375, i);
                    }
                    return;
                case LOAD_STEP_2:
                    valveImageData = RandomSource.loadMbn("/valves_mb.mbn");
                    byte[] valveImageBytes = ResourceLoader.loadBytes("/valves_mb.png");
                    byte[] valvePaletteBytes = ResourceLoader.loadBytes("/valves_mbpal.bin");
                    valveImages = new Image[5][1];
                    for (int i = 0; i < 5; i++) {
                        valveImages[i][0] = RandomSource.paletteImage(valveImageBytes, valvePaletteBytes, 922, i);
                    }
                    return;
            }
        } catch (Exception exception) {
            loadError = 1;
        } catch (OutOfMemoryError outOfMemoryError) {
            loadError = 1;
        } catch (Error error) {
            loadError = 1;
        }
    }

    private static int ringPixelX(int ringSlot) {
        // Pixel X of the column holding ringSlot, or 0 when it has none.
        int ringColumn = ringX(ringSlot);
        if (ringColumn == -1) return 0;
        // Column 2 gives 68. The smallest real result is 28, so 0 never collides with a real column.
        return 28 + ringColumn * 20;
    }

    private static int ringPixelY(int ringSlot) {
        // Pixel Y of the row holding ringSlot, or 0 when it has none.
        int row = ringY(ringSlot);
        if (row == -1) return 0;
        // Row 1 gives 54. The smallest real result is 34, so 0 never collides with a real row.
        return 34 + row * 20;
    }

    private static int toZeroBasedIndex(int value) {
        // Maps a 1-based code (1-5) to a 0-based index; other values give 0.
        int result = 0;
        // Code 1 and any unknown code both map to 0, so callers cannot tell them apart.
        switch (value) {
            case 1: result = 0; break;
            case 2: result = 1; break;
            case 3: result = 2; break;
            case 4: result = 3; break;
            case 5: result = 4; break;
        }
        return result;
    }

    /**
     * The table is symmetric (sides 1 and 3 give the same frame as sides 3 and 1, and so on), so
     * swapping the two arguments gives the same frame.
     */
    private static int wirePieceFrame(int firstSide, int secondSide) {
        // Fixed lookup table indexed by firstSide (0-3) and secondSide (0-3);
        // anything outside gives 0.
        int result = 0;
        switch (firstSide) {
            case 0:
                switch (secondSide) {
                    case 0: result = 0; break;
                    case 1: result = 5; break;
                    case 2: result = 0; break;
                    case 3: result = 4; break;
                }
                break;
            case 1:
                switch (secondSide) {
                    case 0: result = 5; break;
                    case 1: result = 1; break;
                    case 2: result = 3; break;
                    case 3: result = 1; break;
                }
                break;
            case 2:
                switch (secondSide) {
                    case 0: result = 0; break;
                    case 1: result = 3; break;
                    case 2: result = 0; break;
                    case 3: result = 2; break;
                }
                break;
            case 3:
                switch (secondSide) {
                    case 0: result = 4; break;
                    case 1: result = 1; break;
                    case 2: result = 2; break;
                    case 3: result = 1; break;
                }
                break;
        }
        return result;
    }

    private static int cogSizeFrame(int sizeIndex) {
        // Maps a 1-based code (1-3) to an offset of 0, 3 or 6; other values give 0.
        int offset = 0;
        // This is the same as (sizeIndex - 1) * 3 for sizeIndex 1-3; for example, 3 gives 6.
        switch (sizeIndex) {
            case 1: offset = 0; break;
            case 2: offset = 3; break;
            case 3: offset = 6; break;
        }
        return offset;
    }

    private static int cogSpinFrame(int spinSign) {
        // Returns a 0-2 frame that advances every 2 ticks of puzzleTicks over a
        // 6-tick cycle. A spinSign of 0 gives 0; a negative spinSign reverses the order
        // (2 - value).
        int frame;
        if (spinSign != 0) {
            // This stays in 0-2 only while puzzleTicks is non-negative. Java's % keeps the sign, so
            // puzzleTicks -5 gives -2. With puzzleTicks 10, (10 % 6) / 2 = 2.
            frame = (puzzleTicks % 6) / 2;
        } else {
            frame = 0;
        }
        if (spinSign < 0) {
            frame = 2 - frame;
        }
        return frame;
    }

    /**
     * Each call loads one stage. A failure partway leaves the fields assigned before it in place
     * and sets loadError to 1.
     */
    private static void loadPuzzleImages(int stage) {
        try {
            switch (stage) {
                case LOAD_STEP_0:
                    puzzleBackgroundImage = ResourceLoader.loadImage("/puzbg.png");
                    break;
                case LOAD_STEP_1:
                    infoBoxImageData = RandomSource.loadMbn("/info_box_mb.mbn");
                    infoBoxImages = new Image[1];
                    infoBoxImages[0] = ResourceLoader.loadImage("/info_box_mb.png");
                    break;
                case LOAD_STEP_2:
                    borderImageData = RandomSource.loadMbn("/puzzle_border_mb.mbn");
                    int count = RandomSource.imageCount(borderImageData);
                    borderImages = new Image[count];
                    for (int i = 0; i < count; i++) {
                        borderImages[i] = ResourceLoader.loadImage("/puzzle_border" + i + "_mb.png");
                    }
                    break;
            }
        } catch (Exception exception) {
            loadError = 1;
        } catch (OutOfMemoryError outOfMemoryError) {
            loadError = 1;
        } catch (Error error) {
            loadError = 1;
        }
        // Mode assets load after the shared ones even when the shared step failed and set
        // loadError. A mode with no case for this stage loads nothing extra.
        switch (puzzleMode) {
            case MODE_PIPES:
                loadPipeImages(stage);
                return;
            case MODE_WIRES:
                loadWireImages(stage);
                return;
            case MODE_DIALS:
                try {
                    switch (stage) {
                        case LOAD_STEP_0:
                            break;
                        case LOAD_STEP_1:
                            // The array is created before any load. If a load throws, the array
                            // stays with null entries and only loadError records the failure.
                            dialImages = new Image[3][1];
                            dialImageData = RandomSource.loadMbn("/dials_mb.mbn");
                            byte[] dialsImageBytes = ResourceLoader.loadBytes("/dials_mb.png");
                            byte[] dialsPaletteBytes = ResourceLoader.loadBytes("/dials_mbpal.bin");
                            dialImages[0][0] = RandomSource.paletteImage(dialsImageBytes, dialsPaletteBytes, 1213, 0);
                            dialImages[1][0] = RandomSource.paletteImage(dialsImageBytes, dialsPaletteBytes, 1213, 1);
                            dialImages[2][0] = RandomSource.paletteImage(dialsImageBytes, dialsPaletteBytes, 1213, 2);
                            break;
                        case LOAD_STEP_2:
                            gemImageData = RandomSource.loadMbn("/gems_mb.mbn");
                            gemImages = new Image[1];
                            gemImages[0] = ResourceLoader.loadImage("/gems_mb.png");
                            break;
                    }
                } catch (Exception exception) {
                    loadError = 1;
                } catch (OutOfMemoryError outOfMemoryError) {
                    loadError = 1;
                } catch (Error e) {
                    loadError = 1;
                }
                return;
            case MODE_COGS:
                try {
                    switch (stage) {
                        case LOAD_STEP_0:
                            break;
                        case LOAD_STEP_1:
                            cogImageData = RandomSource.loadMbn("/cogs_mb.mbn");
                            byte[] cogsImageBytes = ResourceLoader.loadBytes("/cogs_mb.png");
                            byte[] cogsPaletteBytes = ResourceLoader.loadBytes("/cogs_mbpal.bin");
                            cogImages = new Image[1];
                            fixedCogImages = new Image[1];
                            cogImages[0] = RandomSource.paletteImage(cogsImageBytes, cogsPaletteBytes, 3019, 0);
                            fixedCogImages[0] = RandomSource.paletteImage(cogsImageBytes, cogsPaletteBytes, 3019, 1);
                            break;
                        case LOAD_STEP_2:
                            shadowImageData = RandomSource.loadMbn("/shadows_mb.mbn");
                            shadowImages = new Image[1];
                            shadowImages[0] = ResourceLoader.loadImage("/shadows_mb.png");
                            break;
                        // Only the cogs mode handles this stage. The shared switch above has no
                        // case for it.
                        case LOAD_STEP_3:
                            cursorImageData = RandomSource.loadMbn("/cursors_mb.mbn");
                            byte[] cursorsImageBytes = ResourceLoader.loadBytes("/cursors_mb.png");
                            byte[] cursorsPaletteBytes = ResourceLoader.loadBytes("/cursors_mbpal.bin");
                            cursorImages = new Image[1];
                            pickedCursorImages = new Image[1];
                            cursorImages[0] = RandomSource.paletteImage(cursorsImageBytes, cursorsPaletteBytes, 761, 0);
                            pickedCursorImages[0] = RandomSource.paletteImage(cursorsImageBytes, cursorsPaletteBytes, 761, 1);
                            break;
                    }
                } catch (Exception exception) {
                    loadError = 1;
                } catch (OutOfMemoryError outOfMemoryError) {
                    loadError = 1;
                } catch (Error error) {
                    loadError = 1;
                }
                return;
        }
    }

    private static void setBorderBounds(int left, int top, int width, int height) {
        borderLeft = left;
        borderTop = top;
        borderWidth = width;
        borderHeight = height;
    }

    private static void resetRide() {
        // The tables must be allocated before this runs: at least 17 params, 16 entries in each of
        // the three scenery tables, 320 entity ints and 96 trail ints.
        for (int i = 0; i < 17; i++) riderState[i] = 0;
        for (int i = 0; i < 16; i++) {
            farSceneryX[i] = 0;
            midSceneryX[i] = 0;
            nearSceneryX[i] = 0;
        }
        for (int i = 0; i < 320; i++) courseEntities[i] = 0;
        nextEntitySlot = 0;
        // Every trail point is three ints wide; -1 marks it free.
        for (int i = 0; i < 32; i++) trailPoints[i * 3] = -1;
        trailHead = 0;
        setRiderStage(0);
        // These entries are written after setRiderStage(0), so they replace anything that call stored
        // at the same indices.
        riderState[RIDER_Y] = 768;
        riderState[6] = 128;
        riderState[RIDER_HEALTH] = 1000;
        riderState[RIDER_FUEL] = 1000;
        riderState[3] = 496;
        riderState[RIDER_DEPTH] = 128;
        riderState[5] = 64;
        // The level byte is shifted into the upper 16 bits, so a stored 3 gives 196608. The byte
        // is signed, so values above 127 in the data come out negative. Only an exact 0 is
        // replaced, by 262144 (4 << 16).
        courseLength = levelInfo[currentLevel * 6 + 2] << 16;
        if (courseLength == 0) courseLength = 262144;
        patternRow = 1;
        nextPatternX = 32768;
        rideStep = 3;
        rideCountdown = 40;
        pickupsOnCourse = 0;
        rideTime = 0;
        lastLane = 0;
        failReason = 0;
        // Bit 2 of uptimeMillis, so the flag is 0 or 1. For example, 4 gives 1, 8 gives 0 and
        // 12 gives 1.
        failReason = failReason + ((uptimeMillis >> 2) & 1);
        nextFuelX = 32768;
        nextHealthX = 40960;
        drawOrderCount = 0;
    }

    /**
     * Runs one tick in this order: animation, stage logic, movement, trail, fuel, collisions,
     * course generation, then slot recycling. Stages 3 and 5 return from the switch, so the player
     * does not move while their countdown runs.
     */
    private static void updateRide() {
        // Index 16 counts ticks up to the delay in 15. When it gets there, frame 14 advances and
        // wraps at the count in 13. In stage 3 the wrap lands on the second-to-last frame, so the
        // last two frames loop.
        riderState[16]++;
        if (riderState[16] >= riderState[15]) {
            riderState[16] = 0;
            riderState[14]++;

            if (riderState[14] >= riderState[13]) {
                riderState[14] = 0;

                if (riderState[11] == 3) {
                    riderState[14] = riderState[13] - 2;
                }
            }
        }

        switch (riderState[11]) {
        case 0:
            // The jump bits are cleared once used, so a held key does not launch again on landing.
            if ((keyState & 0x50) != 0) {
                riderState[8] = 64;
                setRiderStage(4);
                keyState &= ~0x50;
            } else if ((keyState & 4) != 0) {
                // Steering adds 68 and the decay below removes 34, so the net change is 34 per
                // tick, capped at ±136.
                riderState[7] -= 68;
                if (riderState[7] < -136)
                    riderState[7] = -136;
                riderState[12] = 13;
            } else if ((keyState & 8) != 0) {
                riderState[7] += 68;
                if (riderState[7] > 136)
                    riderState[7] = 136;
                riderState[12] = 16;
            } else {
                riderState[12] = 10;
            }
            break;
        case 4:
            // Gravity is 14 per tick. Height is checked before this tick's move, so landing is
            // caught one tick after height drops to zero or below.
            riderState[8] -= 14;
            if (riderState[2] <= 0) {
                riderState[2] = 0;
                riderState[8] = 0;
                setRiderStage(0);
            }
            break;
        case 3:
            // Alternates between 2 and 3 every 4 ticks of uptimeMillis.
            failReason = 2 + (uptimeMillis >> 2 & 1);
            /* continues */
        case 5:
            // This countdown is shared by stages 3 and 5. When it runs out, rideStep becomes 7.
            if (rideCountdown > 0) {
                rideCountdown--;
                return;
            }
            rideStep = 7;
            return;
        case 2:
            if (rideCountdown > 0) {
                rideCountdown--;
            } else {
                // After a knock the player moves 768 ahead and lands on the ground. The trail gets
                // a -1 break unless it already ends in one.
                riderState[0] += 768;
                riderState[2] = 0;
                setRiderStage(0);

                if (trailPoints[trailHead * 3] != -1) {
                    trailHead = ++trailHead & 31;
                    trailPoints[trailHead * 3] = -1;
                }
            }
            break;
        }

        // Lateral velocity decays toward zero by 34 per tick and never overshoots.
        if (riderState[7] < 0) {
            riderState[7] += 34;
            if (riderState[7] > 0)
                riderState[7] = 0;
        } else if (riderState[7] > 0) {
            riderState[7] -= 34;
            if (riderState[7] < 0)
                riderState[7] = 0;
        }

        riderState[0] += riderState[6];
        riderState[RIDER_Y] += riderState[7];
        riderState[2] += riderState[8];

        // Lateral position stays within 256..1280, the same range as the lanes the generator
        // places entities in.
        if (riderState[RIDER_Y] < 0x100) {
            riderState[RIDER_Y] = 0x100;
            riderState[7] = 0;
        } else if (riderState[RIDER_Y] > 5 << 8) {
            riderState[RIDER_Y] = 5 << 8;
            riderState[7] = 0;
        }

        // trail marks; -1 breaks the trail while airborne
        if (riderState[6] != 0 || riderState[7] != 0) {
            if (riderState[2] == 0) {
                trailHead = ++trailHead & 31;
                trailPoints[trailHead * 3] = riderState[0] - (riderState[3] >> 1);
                trailPoints[trailHead * 3 + 1] = riderState[RIDER_Y];
                trailPoints[trailHead * 3 + 2] = riderState[2];
            } else if (trailPoints[trailHead * 3] != -1) {
                trailHead = ++trailHead & 31;
                trailPoints[trailHead * 3] = -1;
            }
        }

        // With fuel, speed rises 8 per tick up to 128, except while knocked. With no fuel it
        // coasts down by 2 per tick.
        if (riderState[RIDER_FUEL] > 0) {
            if (riderState[6] < 128 && riderState[11] != 2) {
                riderState[6] += 8;
                if (riderState[6] > 128)
                    riderState[6] = 128;
            }
        } else {
            riderState[6] -= 2;
            if (riderState[6] < 0)
                riderState[6] = 0;
        }

        if (rideStep == 1) {
            // Reaching courseLength sets rideStep 2 and starts a 40 tick wait.
            if (riderState[0] + courseStartOffset >= courseLength) {
                rideStep = 2;
                rideCountdown = 40;
            }
            if (riderState[11] != 2) {
                for (int i = 0; i < 32; i++) {
                    int index = i * 10;
                    // Only state 1 can collide. A hit sets state 2, so each entity hits at most
                    // once.
                    if (courseEntities[index + 7] != 1)
                        continue;
                    boolean collide = false;
                    int[] o = courseEntities;
                    int[] p = riderState;
                    // A cheap range knocksRider runs before the box test. Boxes are centred on indexes 0
                    // and 1, and height runs upward from index 2.
                    if (o[index] < p[0] + 768 && o[index] > p[0] - 768) {
                        if (o[index] - (o[index + 3] >> 1) < p[0] + (p[3] >> 1) &&
                                o[index] + (o[index + 3] >> 1) > p[0] - (p[3] >> 1)) {
                            if (o[index + 1] - (o[index + 4] >> 1) < p[1] + (p[4] >> 1) &&
                                    o[index + 1] + (o[index + 4] >> 1) > p[1] - (p[4] >> 1) &&
                                    o[index + 2] < p[2] + p[5] &&
                                    o[index + 2] + o[index + 5] > p[2])
                                collide = true;
                        }
                    }
                    if (collide) {
                        boolean knocksRider = true;

                        // Damage comes from the template. Types 2, 3, 5 and 7 carry zero, so only
                        // their side effect applies.
                        int hitDamage = courseEntities[index + 8];
                        courseEntities[index + 7] = 2;
                        switch (courseEntities[index + 6]) {
                        case 2:
                            // Fuel and health pickups are removed (state 0), and the value is
                            // capped at 1000.
                            riderState[RIDER_FUEL] += 300;
                            courseEntities[index + 7] = 0;
                            pickupsOnCourse--;
                            if (riderState[RIDER_FUEL] > 1000)
                                riderState[RIDER_FUEL] = 1000;
                            knocksRider = false;
                            break;

                        case 3:
                            riderState[RIDER_HEALTH] += 200;
                            courseEntities[index + 7] = 0;
                            pickupsOnCourse--;
                            if (riderState[RIDER_HEALTH] > 1000)
                                riderState[RIDER_HEALTH] = 1000;
                            knocksRider = false;
                            break;

                        case 5:
                            // A ramp launches at 112. Height is raised now so the player leaves
                            // the ground at once, and the general move below adds the velocity
                            // again this tick.
                            riderState[8] = 112;
                            riderState[2] += riderState[8];
                            setRiderStage(4);
                            knocksRider = false;
                            break;

                        case 6:
                        case 7:
                            riderState[6] -= 64;
                            if (riderState[6] < 0)
                                riderState[6] = 0;
                            knocksRider = false;
                            break;
                        }

                        // Damage at or above the current health crashes the player. The continue
                        // skips the knock, but the remaining entities are still tested.
                        if (hitDamage > 0 && riderState[RIDER_HEALTH] <= hitDamage) {
                            Sound.play(6);
                            riderState[RIDER_HEALTH] = 0;
                            setRiderStage(3);

                            continue;
                        }
                        riderState[RIDER_HEALTH] -= hitDamage;
                        // Only types without a special case (0, 1, 4) knock the player into stage
                        // 2. Type 6 takes health but does not knock.
                        if (knocksRider) {
                            Sound.play(5);
                            setRiderStage(2);
                        }
                    }
                }
                // Fuel drains 2 per tick. Once it is empty and the player has stopped, stage 5
                // ends the run.
                if (riderState[RIDER_FUEL] > 0) {
                    riderState[RIDER_FUEL] -= 2;
                } else if (riderState[6] <= 0) {
                    riderState[6] = 0;
                    riderState[7] = 0;
                    setRiderStage(5);
                }
            }

            // Fills the course up to 12288 ahead of the player. Each pass advances generatedUpTo by
            // 768, plus whatever a composite piece adds.
            while (generatedUpTo < riderState[0] + 12288) {
                int rnd = RandomSource.next();
                if (generatedUpTo > nextPatternX) {
                    // Every 32768 units a new pattern row 0..7 is taken from bits 4-6.
                    patternRow = (rnd & 0x70) >> 4;
                    nextPatternX += 32 << 10;
                }
                if (generatedUpTo > nextFuelX) {
                    int lane;
                    // Picks lane 0..8 but never the previous one: a value 0..7 is drawn, then
                    // bumped past the last lane. Depth = 256 + lane*128, so lane 3 gives 640.
                    if ((lane = rnd >> 16 & 7) >= lastLane)
                        lane++;
                    int depth = 256 + (lane << 7);
                    lastLane = lane;
                    addEntity(2, generatedUpTo, depth, 0);
                    // The next forced fuel pickup is 16384 plus (rnd & 0xff)*16 ahead, at most
                    // 20464.
                    nextFuelX = generatedUpTo + (16 << 10) +
                            ((rnd & 0xff) << 12 >> 8);
                } else if (generatedUpTo > nextHealthX) {
                    int lane;
                    if ((lane = rnd >> 16 & 7) >= lastLane)
                        lane++;
                    int depth = 256 + (lane << 7);
                    lastLane = lane;
                    addEntity(3, generatedUpTo, depth, 0);
                    // The next forced type 3 is 20480 plus (rnd & 0xff)*8 ahead.
                    nextHealthX = generatedUpTo + (20 << 10) +
                            ((rnd & 0xff) << 11 >> 8);
                } else if ((rnd & 0x100) == 0) {
                    int lane;
                    if ((lane = rnd >> 16 & 7) >= lastLane)
                        lane++;
                    int depth = 256 + (lane << 7);
                    lastLane = lane;

                    int[] p;
                    int index;
                    p = coursePatterns;
                    index = (patternRow << 3) + (rnd & 7);
                    int kind = 2;
                    // The random pickup restores the lower of fuel and health. A tie gives fuel.
                    if (riderState[RIDER_FUEL] > riderState[RIDER_HEALTH])
                        kind = 3;

                    // One pass in 16 places that pickup instead of a pattern entry.
                    if ((rnd & 0xf000) == 0) { /* 1/16 */
                        addEntity(kind, generatedUpTo, depth, 0);
                        pickupsOnCourse++;
                    } else {
                        int i = p[index];
                        // Entry 100 redirects to a random entry of row 8. Values under 20 are
                        // entity types, and -1 places nothing. Values of 20 and up are composite
                        // pieces.
                        if (i == 100)
                            i = p[(8 * 8) + (rnd >> 28 & 7)];
                        if (i >= 20) {
                            switch (i) {
                            case 20:
                                addEntity(5, generatedUpTo, depth, 0);
                                generatedUpTo += 512;
                                addEntity(4, generatedUpTo, depth, 0);
                                break;

                            case 21:
                                addEntity(5, generatedUpTo, depth, 0);
                                generatedUpTo += 512;
                                addEntity(4, generatedUpTo, 256, 0);
                                addEntity(4, generatedUpTo, 768, 0);
                                addEntity(4, generatedUpTo, 1280, 0);
                                generatedUpTo += 512;
                                break;

                            case 22:
                                // a row across all lanes with one gap
                                int skip = ((rnd >> 16) & 0xff) % 3;
                                // The row's entity type is the second entry of the current pattern
                                // row.
                                int j = p[(patternRow << 3) + 1];
                                addEntity(j, generatedUpTo, 0, 0);
                                if (skip != 0)
                                    addEntity(j, generatedUpTo, 256, 0);
                                addEntity(j, generatedUpTo, 512, 0);
                                if (skip != 1)
                                    addEntity(j, generatedUpTo, 768, 0);
                                addEntity(j, generatedUpTo, 1024, 0);
                                if (skip != 2)
                                    addEntity(j, generatedUpTo, 1280, 0);
                                addEntity(j, generatedUpTo, 1536, 0);
                                generatedUpTo += 1024;
                                break;

                            case 23:
                                addEntity(5, generatedUpTo, depth, 0);
                                generatedUpTo += 1024;
                                addEntity(kind, generatedUpTo, depth, 512);
                                break;

                            case 24:
                                addEntity(5, generatedUpTo, depth, 0);
                                generatedUpTo += 1024;
                                addEntity(2, generatedUpTo, depth, 512);
                                break;

                            case 25:
                                kind = 3;
                                addEntity(5, generatedUpTo, depth, 0);
                                generatedUpTo += 1024;
                                addEntity(kind, generatedUpTo, depth, 512);
                                break;
                            }
                        } else {
                            addEntity(i, generatedUpTo, depth, 0);
                        }
                    }
                }
                generatedUpTo += 512 + 256;
            }
        }

        // Zero marks a free slot. Entries more than 1280 behind the player are freed.
        for (int i = 0; i < 16; i++) {
            if (farSceneryX[i] > 0 && farSceneryX[i] < riderState[0] - 1024 - 256)
                farSceneryX[i] = 0;
            if (midSceneryX[i] > 0 && midSceneryX[i] < riderState[0] - 1024 - 256)
                midSceneryX[i] = 0;
            if (nearSceneryX[i] > 0 && nearSceneryX[i] < riderState[0] - 1024 - 256)
                nearSceneryX[i] = 0;
        }

        for (int i = 0, ei = 0; i < 32; i++) {
            // Entities are dropped 1536 behind the player. Dropping a type 2 lowers pickupsOnCourse,
            // the same as collecting it.
            if (courseEntities[ei + 7] > 0 && courseEntities[ei] < riderState[0] - 1024 - 512) {
                courseEntities[ei + 7] = 0;
                if (courseEntities[ei + 6] == 2)
                    pickupsOnCourse--;
            }
            ei += 10;
        }

        // On 1 tick in 16, one of the three lists gets a position 4096 ahead in its first free
        // slot. If no slot is free, nothing is added.
        switch (RandomSource.next() & 0xf) {
        case 0:
            for (int i = 0; i < 16; i++) {
                if (farSceneryX[i] == 0) {
                    farSceneryX[i] = riderState[0] + (4 << 10);
                    break;
                }
            }
            break;

        case 1:
            for (int i = 0; i < 16; i++) {
                if (midSceneryX[i] == 0) {
                    midSceneryX[i] = riderState[0] + (4 << 10);
                    break;
                }
            }
            break;

        case 2:
            for (int i = 0; i < 16; i++) {
                if (nearSceneryX[i] == 0) {
                    nearSceneryX[i] = riderState[0] + (4 << 10);
                    break;
                }
            }
            break;
        }
    }

    /**
     * Resets animation to base frame 10, 3 frames and delay 1, then applies per-stage overrides.
     * The stage itself is written last.
     */
    private static void setRiderStage(int stage) {
        riderState[12] = 10;
        riderState[13] = 3;
        riderState[14] = 0;
        riderState[16] = 0;
        riderState[15] = 1;

        switch (stage) {
        case 2:
            // A delay of 0xffff holds the knock animation on one frame during the 20 tick wait.
            riderState[15] = 0xffff;
            riderState[6] = 0;
            riderState[7] = 0;
            riderState[8] = 0;

            rideCountdown = 20;
            break;

        // Crash uses frames from 19, 4 frames and delay 3, then falls into stage 5's 40 tick wait.
        case 3:
            riderState[12] = 19;
            riderState[13] = 4;
            riderState[15] = 3;
            /* continues */
        case 5:
            rideCountdown = 40;
            break;

        case 4:
            riderState[12] = 23;
            riderState[13] = 1;
            riderState[15] = 1;
            break;
        }

        riderState[11] = stage;
    }

    /**
     * Ring allocator over 32 slots. If the next slot is still in use, the new entity is dropped
     * and the cursor stays put. Sizes, damage and extra come from template row type*5.
     */
    private static void addEntity(int type, int z, int x, int y) {
        if (type == -1) {
            return;
        }
        int index = nextEntitySlot * 10;
        if (courseEntities[index + 7] != 0)
            return;
        courseEntities[index] = z;
        courseEntities[index + 1] = x;
        courseEntities[index + 2] = y;
        courseEntities[index + 6] = type;
        courseEntities[index + 7] = 1;

        int ti = type * 5;
        courseEntities[index + 3] = entityTemplates[ti];
        courseEntities[index + 4] = entityTemplates[ti + 1];
        courseEntities[index + 5] = entityTemplates[ti + 2];
        courseEntities[index + 8] = entityTemplates[ti + 3];
        courseEntities[index + 9] = entityTemplates[ti + 4];

        nextEntitySlot = (nextEntitySlot + 1) & 31;
    }

    /**
     * Screen x is relative to the player, showing 1024 units behind, scaled by 176/4096. The
     * player maps to 44, and 3072 ahead maps to 176.
     */
    private static int projectX(int x) {
        return ((x - riderState[0] + 1024) * 176) >> 12;
    }

    /**
     * For example, y 256 and z 0 give 99 + 13 = 112. Each 256 of height lifts the point by 12
     * pixels.
     */
    private static int projectY(int y, int z) {
        return 99 + ((y * 13) >> 8) - ((z * 12) >> 8);
    }

    // builds the draw order by depth; 0x100 marks an entity's shadow
    private static void sortEntities() {
        // Sorted ascending by near edge (index 1 minus half the depth), and equal keys keep
        // insertion sortKeys. drawOrder holds the entity index, 0x100|index for a shadow, 512 for the
        // player and 768 for its shadow.
        int[] sortKeys;

        drawOrderCount = 0;
        sortKeys = new int[48];

        // An airborne player's shadow goes first, with key 0.
        if (riderState[2] > 0) {
            sortKeys[drawOrderCount] = 0;
            drawOrder[drawOrderCount++] = 12 << 6;
        }
        sortKeys[drawOrderCount] = riderState[RIDER_Y];
        drawOrder[drawOrderCount++] = 8 << 6;

        for (int i = 0, ei = 0; i < 32; i++) {
            if (courseEntities[ei + 7] > 0) {
                int pos = courseEntities[ei + 1] - (courseEntities[ei + 4] >> 1);
                // A key at or above the last one is appended. Otherwise the entries shift right
                // from the first larger key.
                if (pos < sortKeys[drawOrderCount - 1]) {
                    for (int j = 0; j < drawOrderCount; j++) {
                        if (pos < sortKeys[j]) {
                            for (int k = drawOrderCount; k > j; k--) {
                                sortKeys[k] = sortKeys[k - 1];
                                drawOrder[k] = drawOrder[k - 1];
                            }
                            sortKeys[j] = pos;
                            drawOrder[j] = 0 | i;
                            break;
                        }
                    }
                } else {
                    sortKeys[drawOrderCount] = pos;
                    drawOrder[drawOrderCount] = 0 | i;
                }

                drawOrderCount++;

                // Shadows of raised entities are put at the front, so every shadow draws before
                // any body.
                if (courseEntities[ei + 2] > 0) {
                    for (int k = drawOrderCount; k > 0; k--) {
                        sortKeys[k] = sortKeys[k - 1];
                        drawOrder[k] = drawOrder[k - 1];
                    }
                    sortKeys[0] = 0;
                    drawOrder[0] = 0x100 | i;
                    drawOrderCount++;
                }
            }

            ei += 10;
        }
    }

    /**
     * Draws the overlay for gameMode. Mode 1 and unlisted modes draw nothing, and modes 0 and 4
     * draw nothing while playMode is 4. Each element resets the clip to the full 176x220 screen
     * because earlier steps may leave it narrowed.
     */
    private static void drawHud(Graphics graphics)
    {
        switch(gameMode)
        {
        default:
            break;
         
        case 1: // '\001'
            break;

        case 0: // '\0'
        case 4: // '\004'
            if(playMode != 4)
            {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0xffffff);
                graphics.drawRect(10, 10, 91, 5);
                if(playerRecord[17] > 0)
                {
                    int barWidth;
                    // Values 0..1000 fill the 88-px interior of the 91-px frame, so 500 gives 44
                    // px. A positive value that rounds down to 0 still shows as 1 px.
                    if((barWidth = (88 * playerRecord[17]) / 1000) == 0 && playerRecord[17] > 0)
                        barWidth = 1;
                    // Bit 8 of uptimeMillis switches the colour every 256 units; without the
                    // flag the bar stays white.
                    if(sequenceFlags[2] != 0)
                    {
                        if((uptimeMillis & 0x100) != 0)
                            graphics.setColor(0xffff00);
                        else
                            graphics.setColor(0x999900);
                    }
                    graphics.fillRect(12, 12, barWidth, 2);
                }
                if(healthBarActor > -1)
                {
                    graphics.setColor(0xff9900);
                    graphics.drawRect(10, 1, 91, 5);
                    if(actorRecords[healthBarActor + 14] > 0)
                    {
                        // maxHp must be nonzero; hp 3 of 12 gives 22 px.
                        int maxHp = spriteTemplates[actorRecords[healthBarActor + 23] + 2];
                        int hpWidth;
                        if((hpWidth = (88 * actorRecords[healthBarActor + 14]) / maxHp) == 0 && actorRecords[healthBarActor + 14] > 0)
                            hpWidth = 1;
                        graphics.fillRect(12, 3, hpWidth, 2);
                    }
                }
                if(highlightTimer > 0 && highlightItem >= 0)
                    drawItemSprite(graphics, highlightItem, 166, 10, 24);
                if(checkpointNoticeTimer > 0)
                    GameLogic.drawText(graphics, 188, 17, 0);
                if(gameMode == 4)
                {
                    // The text is rebuilt only when the whole-second value changes, not every
                    // frame. 125 shows as 2:05.
                    if(playerRecord[19] /1000 != shownPlaySeconds)
                    {
						shownPlaySeconds = playerRecord[19] / 1000;
                        timeText.setLength(0);
                        timeText.append(shownPlaySeconds / 60);
                        timeText.append(':');
                        timeText.append((shownPlaySeconds % 60) / 10);
                        timeText.append((shownPlaySeconds % 10));
                    }
                    GameLogic.drawChars(102, 19, 0, timeText.toString().toCharArray(), 0, timeText.length(), 0, 24);
                    graphics.setClip(0, 0, 176, 220);
                    RandomSource.drawFrame(graphics, itemIconImage, itemIconFrames, 22, 10, 19, 6);
                    if(itemAmounts[6] != shownCount)
                    {
                        shownCount = itemAmounts[6];
                        countText.setLength(0);
                        countText.append(":");
                        countText.append(shownCount);
                        countText.append("/10");
                    }
                    GameLogic.drawChars(10 + itemIconFrames[132] + 1, 19, 0, countText.toString().toCharArray(), 0, countText.length(), 0, 20);
                }
                if(shownTimerIndex >= 0)
                {
                    if(flagTimers[shownTimerIndex] / 1000 != shownTimerSeconds)
                    {
                        shownTimerSeconds = flagTimers[shownTimerIndex] / 1000;
                        timerText.setLength(0);
                        // Minutes appear only from 60 on: 42 shows as 42, 75 as 1:15.
                        if(shownTimerSeconds >= 60)
                        {
                            timerText.append(shownTimerSeconds / 60);
                            timerText.append(':');
                        }
                        timerText.append((shownTimerSeconds % 60) / 10);
                        timerText.append((shownTimerSeconds % 10));
                    }
                    GameLogic.drawChars(105, 12, 0, timerText.toString().toCharArray(), 0, timerText.length(), 0, 20);
                }
                if(playerRecord[13] == 38 && boatRun[3] == 0)
                {
                    if(boatRun[4] == 0)
                    {
                        int level;
                        int gaugeX = 76 - hudFrames[0];
                        int fillFrame = 0;
                        int backFrame = 5;
                        // level scales boatRun[2] against boatRun[8], which must be
                        // nonzero; equal values give 21. Levels of 6 or less pick fill frame +4,
                        // 7, 8 and 9 pick +3, +2 and +1, and 10 or more the base frame.
                        if((level = (boatRun[2] * 21) / boatRun[8]) <= 6)
                            fillFrame += 4;
                        else
                        if(level <= 7)
                            fillFrame += 3;
                        else
                        if(level <= 8)
                            fillFrame += 2;
                        else
                        if(level <= 9)
                            fillFrame++;
                        graphics.setClip(0, 0, 176, 220);
                        RandomSource.drawFrame(graphics, hudImage, hudFrames, backFrame, gaugeX, 98, 6);
                        // The clip top rises one pixel per level, so more of the fill shows as
                        // level grows; level 10 clips from y 86.
                        graphics.setClip(0, 98 - (level + 2), 176, 220);
                        RandomSource.drawFrame(graphics, hudImage, hudFrames, fillFrame, gaugeX, 98, 6);
                        int icon = 1;
                        // Single-bit values of boatRun[6] pick icon frames 13..21. Any other
                        // value keeps icon 1, which is frame 13.
                        switch(boatRun[6])
                        {
                        default:
                            break;

                        case 512:
                            icon = 1;
                            break;

                        case 2048:
                            icon = 3;
                            break;

                        case 4096:
                            icon = 4;
                            break;

                        case 16384:
                            icon = 6;
                            break;

                        case 32768:
                            icon = 7;
                            break;

                        case 131072:
                            icon = 9;
                            break;
                        }
                        graphics.setClip(0, 0, 176, 220);
                        RandomSource.drawFrame(graphics, hudImage, hudFrames, icon + 12, gaugeX, 98, 6);
                    } else
                    {
                        // This gauge sits right of x 100 where the other sits left of x 76, and it
                        // uses frames 6..11 instead of 0..5.
                        int gaugeX = 100 + hudFrames[0];
                        int fillFrame = 6;
                        int backFrame = 11;
                        int level;
                        if((level = (boatRun[2] * 21) / boatRun[8]) <= 6)
                            fillFrame += 4;
                        else
                        if(level <= 7)
                            fillFrame += 3;
                        else
                        if(level <= 8)
                            fillFrame += 2;
                        else
                        if(level <= 9)
                            fillFrame++;
                        graphics.setClip(0, 0, 176, 220);
                        RandomSource.drawFrame(graphics, hudImage, hudFrames, backFrame, gaugeX, 98, 6);
                        graphics.setClip(0, 98 - (level + 2), 176, 220);
                        RandomSource.drawFrame(graphics, hudImage, hudFrames, fillFrame, gaugeX, 98, 6);
                        int icon = 1;
                        switch(boatRun[6])
                        {
                        default:
                            break;

                        case 512:
                            icon = 1;
                            break;

                        case 2048:
                            icon = 3;
                            break;

                        case 4096:
                            icon = 4;
                            break;

                        case 16384:
                            icon = 6;
                            break;

                        case 32768:
                            icon = 7;
                            break;

                        case 131072:
                            icon = 9;
                            break;
                        }
                        graphics.setClip(0, 0, 176, 220);
                        RandomSource.drawFrame(graphics, hudImage, hudFrames, icon + 12, gaugeX, 98, 6);
                    }
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0xffffff);
                }
            }
            break;

        case 2: // '\002'
        case 5: // '\005'
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            RandomSource.drawFrameTiled(graphics, atvHudImage, atvHudFrames, 0, 10, 4, 156, -1, 3, 1);
            if(courseLength > 0 && rideStep != 0)
            {
                int markerX = 156;
                // The marker maps progress onto 0..156 and stays at 156 once riderState[0] +
                // courseStartOffset reaches courseLength; halfway gives 78. Subtracting half the frame
                // width centres it.
                if(riderState[0] + courseStartOffset < courseLength)
                    markerX = (156 * (riderState[0] + courseStartOffset)) / courseLength;
                graphics.setClip(0, 0, 176, 220);
                RandomSource.drawFrame(graphics, atvHudImage, atvHudFrames, 3, (markerX + 10) - (atvHudFrames[12] >> 1), 4 + ((atvHudFrames[5] - atvHudFrames[13]) >> 1), 4);
            }
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0xffffff);
            graphics.drawRect(10, 4 + atvHudFrames[5] + 4 - 2, 91, 5);
            if(riderState[RIDER_HEALTH] > 0)
            {
                int barWidth = (88 * riderState[RIDER_HEALTH]) / 1000;
                if(barWidth == 0 && riderState[RIDER_HEALTH] > 0)
                    barWidth = 1;
                graphics.fillRect(12, 4 + atvHudFrames[5] + 4, barWidth, 2);
            }
            graphics.setColor(0xffffff);
            RandomSource.drawFrameTiled(graphics, atvHudImage, atvHudFrames, 4, 6, 145, -1, 55, 1, 3);
            if(riderState[RIDER_FUEL] > 0)
            {
                // 0..1000 maps to 0..55 px growing up from y 200, so 500 gives 27 px starting at y
                // 173.
                int barHeight = (55 * riderState[RIDER_FUEL]) / 1000;
                if(barHeight == 0 && riderState[RIDER_FUEL] > 0)
                    barHeight = 1;
                RandomSource.drawFrameTiled(graphics, atvHudImage, atvHudFrames, 7, 6 + ((atvHudFrames[20] - atvHudFrames[28]) >> 1), 200 - barHeight, -1, barHeight, 1, 1);
            }
            // Steps 0 and 2 cover the band from y 141 to 160 with black before drawing their
            // prompt.
            if(rideStep == 0)
            {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 141, 176, 20);
                GameLogic.drawText(graphics, 146, 17, 1);
            }
            if(rideStep == 2)
            {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 141, 176, 20);
                GameLogic.drawText(graphics, 146, 17, 2);
            }
            if(gameMode == 5)
            {
                if(rideTime /1000 != shownRideSeconds)
                {
                	shownRideSeconds = rideTime / 1000;
                    rideTimeText.setLength(0);
                    rideTimeText.append(shownRideSeconds / 60);
                    rideTimeText.append(':');
                    rideTimeText.append((shownRideSeconds % 60) / 10);
                    rideTimeText.append((shownRideSeconds % 10));
                }
                GameLogic.drawChars(102, 4 + atvHudFrames[5] + 4 + 2 + 5, 0, rideTimeText.toString().toCharArray(), 0, rideTimeText.length(), 0, 24);
            }
            break;
        }
    }

    /**
     * An itemIndex outside 0..26 draws nothing. itemInfo has six bytes per item, with byte 4 the
     * frame; itemIconFrames has six bytes per frame, with byte 0 the width and byte 5 the height.
     */
    public static void drawItemSprite(Graphics graphics, int itemIndex, int x, int y, int anchor)
    {
        if(itemIndex >= 27 || itemIndex < 0)
            return;
        int frameOffset = itemInfo[itemIndex * 6 + 4] * 6;
        // 0x10 takes precedence over 2 and 4 over 8; y moves by the full or half height, x by half
        // the width.
        if((anchor & 0x10) != 0)
            y += itemIconFrames[frameOffset + 5];
        else
        if((anchor & 2) != 0)
            y += itemIconFrames[frameOffset + 5] >> 1;
        if((anchor & 4) != 0)
            x += itemIconFrames[frameOffset] >> 1;
        else
        if((anchor & 8) != 0)
            x -= itemIconFrames[frameOffset] >> 1;
        graphics.setClip(0, 0, 176, 220);
        RandomSource.drawFrame(graphics, itemIconImage, itemIconFrames, itemInfo[itemIndex * 6 + 4], x, y, 6);
        // Flag bit 4 shows a count from itemAmounts. With bit 1 also set, the index comes from the
        // weaponStats row whose first int is this item, falling back to the item's own index.
        if((itemInfo[itemIndex * 6] & 4) != 0)
        {
            int countIndex = itemIndex;
            if((itemInfo[itemIndex * 6] & 1) != 0)
            {
                for(int slot = 0; slot < 4; slot++)
                {
                    if(weaponStats[slot * 5] != itemIndex)
                        continue;
                    countIndex = weaponStats[slot * 5 + 3];
                    break;
                }

            }
            int digitCount = GameLogic.formatNumber(itemAmounts[countIndex], 3, 0);
            GameLogic.drawChars(x + (itemIconFrames[frameOffset] >> 1), y, 2, GameLogic.numberChars, 0, digitCount, 0, 40);
        }
    }

    /**
     * An index of 27 or more changes nothing, and a negative one hides the highlight. The HUD
     * draws the highlighted item only while highlightTimer is above 0.
     */
    private static void setHighlightIndex(int index) 
	{
        if(index >= 0) 
		{
            if(index < 27) 
			{
                highlightItem = index;
                highlightTimer = 20;
            }
        }
		else
		{
            highlightTimer = 0;
        }
    }
	
    /**
     * Counts the sides where this cell and its neighbor both open toward each other.
     */
    private static int countConnections(int cell)
    {
        int count = 0;

        for(int dir = 0; dir < 4; ++dir)
        {
            if((pipeCells[cell] & 1 << dir) != 0 && (pipeCells[neighborIndex(cell, dir)] & 1 << oppositeDir(dir)) != 0)
            {
                ++count;
            }
        }

        return count;
    }

    /**
     * Turns a cell's openings clockwise by steps quarter turns; zero or negative steps leave the
     * cell as it was.
     */
    private static void rotateCell(int cell, int steps)
    {
        int bits = pipeCells[cell] & 15;

        while(steps > 0)
        {
            // Each pass moves direction bit d to d+1 (up, right, down, left as in neighborIndex)
            // and pulls the old top bit down into bit 0. Bits that spill above bit 3 are cut by
            // the mask after the loop. One step on 9 (up and left) gives 19, which masks to 3 (up
            // and right).
            bits = (bits << 1) | (bits << 1) >>> 4;
            --steps;
        }

        // Keeps every flag above the four direction bits and replaces only those four.
        pipeCells[cell] &= -16;
        pipeCells[cell] |= bits & 15;
    }

    /**
     * The board is 5x5, row-major; dir 0 is up, 1 right, 2 down, 3 left. Off the board the cell
     * itself is returned, so callers then see the cell's own bits.
     */
    private static int neighborIndex(int cell, int dir)
    {
        int col = cell % 5;
        int row = cell / 5;
        switch(dir)
        {
        case 0:
            if(--row >= 0)
            {
                cell = row * 5 + col;
            }
            break;
        case 1:
            if(++col < 5)
            {
                cell = row * 5 + col;
            }
            break;
        case 2:
            if(++row < 5)
            {
                cell = row * 5 + col;
            }
            break;
        case 3:
            if(--col >= 0)
            {
                cell = row * 5 + col;
            }
        }

        return cell;
    }

    /**
     * Bit 6 marks a source, bit 4 power, bit 5 a cell that needs power. Power starts only at
     * sources and spreads between touching cells that both open toward each other. The loop
     * repeats until a pass adds nothing, and since each repeat powers at least one more cell it
     * ends within 26 passes.
     */
    private static void propagatePower()
    {
        boolean changed;
        int cell;
        // Sources are powered and every other cell is cleared, so power left from an earlier
        // layout is dropped.
        for(cell = 0; cell < 25; ++cell)
        {
            if((pipeCells[cell] & 64) != 0)
            {
                pipeCells[cell] |= 16;
            }
            else
            {
                pipeCells[cell] &= -17;
            }
        }

        do
        {
            changed = false;

            int dir;
            for(cell = 0; cell < 25; ++cell)
            {
                if((pipeCells[cell] & 16) != 0)
                {
                    for(dir = 0; dir < 4; ++dir)
                    {
                        int next;
                        // An off-board neighbor is the cell itself, which is already powered, so
                        // the first test rejects it.
                        if((pipeCells[next = neighborIndex(cell, dir)] & 16) == 0 && (pipeCells[cell] & 1 << dir) != 0 && (pipeCells[next] & 1 << oppositeDir(dir)) != 0)
                        {
                            pipeCells[next] |= 16;
                            changed = true;
                        }
                    }
                }
            }
        } while(changed);

        for(cell = 0; cell < 25; ++cell)
        {
            if((pipeCells[cell] & 32) != 0 && (pipeCells[cell] & 16) == 0)
            {
                // -3841 clears bits 8-11 of every target left without power.
                pipeCells[cell] &= -3841;
            }
        }

    }

    private static int oppositeDir(int dir)
    {
        switch(dir)
        {
        case 0:
            return 2;
        case 1:
            return 3;
        case 2:
            return 0;
        case 3:
            return 1;
        default:
            return -1;
        }
    }

    /**
     * True when no cell has bit 5 set without bit 4; a board with no bit-5 cells gives true.
     */
    private static boolean allLinked()
    {
        for(int col = 0; col <= 4; ++col)
        {
            for(int row = 0; row <= 4; ++row)
            {
                int cell;
                if((pipeCells[cell = row * 5 + col] & 32) != 0 && (pipeCells[cell] & 16) == 0)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * pipeSnapshots holds two 25-cell snapshots, slot 1 at 25..49 and any other slot value at 0..24;
     * loadBoard reads the same layout.
     */
    private static void saveBoard(int slot)
    {
        int offset = 0;
        if(slot == 1)
        {
            offset = 25;
        }

        for(int cell = 0; cell < 25; ++cell)
        {
            pipeSnapshots[offset + cell] = pipeCells[cell];
        }

    }

    private static void loadBoard(int slot)
    {
        int offset = 0;
        if(slot == 1)
        {
            offset = 25;
        }

        for(int cell = 0; cell < 25; ++cell)
        {
            pipeCells[cell] = pipeSnapshots[offset + cell];
        }

    }

    private static void clearWireVisitGrid()
    {
        for(int index = 0; index < 7 * 7; ++index)
        {
            wireVisitGrid[index] = 0;
        }

    }

    /**
     * The 24 ring slots run clockwise from the top-left corner, six per side: 0 top, 1 right, 2
     * bottom, 3 left, and -1 past 23. Each corner (0, 6, 12, 18) belongs to the side that starts
     * at it.
     */
    private static int edgeSide(int slot)
    {
        if(slot < 6)
        {
            return 0;
        }
        else if(slot < 12)
        {
            return 1;
        }
        else if(slot < 18)
        {
            return 2;
        }
        else
        {
            return slot < 24 ? 3 : -1;
        }
    }

    /**
     * Matches oppositeDir for 0..3, but any other value comes back unchanged rather than as -1.
     */
    private static int mirrorDir(int dir)
    {
        switch(dir)
        {
        case 0:
            return 2;
        case 1:
            return 3;
        case 2:
            return 0;
        case 3:
            return 1;
        default:
            return dir;
        }
    }

    private static boolean isCornerEdge(int slot)
    {
        return slot == 0 || slot == 6 || slot == 12 || slot == 18;
    }

    private static int ringX(int slot)
    {
        //
        // Coordinate mapping:
        //   slot = 0..5   -> top edge,    x=slot, y=0
        //   slot = 6..11  -> right edge,  x=6,     y=slot-6
        //   slot = 12..17 -> bottom edge, x=18-slot, y=6
        //   slot = 18..23 -> left edge,   x=0,     y=24-slot
        //
        if(slot < 6)
        {
            return slot;
        }
        else if(slot < 12)
        {
            return 6;
        }
        else if(slot < 18)
        {
            return 6 - slot + 12;
        }
        else
        {
            return slot < 24 ? 0 : -1;
        }
    }

    private static int ringY(int slot)
    {
        //
        // Coordinate mapping:
        //   slot = 0..5   -> top edge,    x=slot, y=0
        //   slot = 6..11  -> right edge,  x=6,     y=slot-6
        //   slot = 12..17 -> bottom edge, x=18-slot, y=6
        //   slot = 18..23 -> left edge,   x=0,     y=24-slot
        //
        if(slot < 6)
        {
            return 0;
        }
        else if(slot < 12)
        {
            return slot - 6;
        }
        else if(slot < 18)
        {
            return 6;
        }
        else
        {
            return slot < 24 ? 6 - slot + 18 : -1;
        }
    }

    /**
     * Moves one step from a ring slot and returns the slot reached. A step across a side (up or
     * down from top or bottom, left or right from left or right) jumps straight to the opposite
     * side. Corners and steps along a side move one cell and wrap between 0 and 6. Example: slot 8
     * at (6,2) stepping left (3) lands on (0,2), which is slot 22.
     */
    private static int ringStep(int slot, int dir)
    {
        int x = ringX(slot);
        int y = ringY(slot);
        int side;
        byte sideVertical = (byte)(((side = edgeSide(slot)) == 0 || side == 2) ? 1 : 0);
        byte dirVertical = (byte)((dir == 0 || dir == 2) ? 1 : 0);
        if(sideVertical == dirVertical && !isCornerEdge(slot))
        {
            if(side == 0 || side == 2)
            {
                y = 6 - y;
            }
            else
            {
                x = 6 - x;
            }
        }
        else
        {
            switch(dir)
            {
            case 0:
                if(--y < 0)
                {
                    y = 6;
                }
                break;
            case 1:
                if(++x > 6)
                {
                    x = 0;
                }
                break;
            case 2:
                if(++y > 6)
                {
                    y = 0;
                }
                break;
            case 3:
                if(--x < 0)
                {
                    x = 6;
                }
            }
        }

        // Maps the point back to a slot; -1 means the point is not on the ring.
        int row = y;
        int col = x;
        if(row == 0 && col < 6)
        {
            return col;
        }
        else if(col == 6 && row < 6)
        {
            return row + 6;
        }
        else if(row == 6 && col > 0)
        {
            return 18 - col;
        }
        else
        {
            return col == 0 && row > 0 ? 24 - row : -1;
        }
    }

    /**
     * wireSnapshots holds two 24-slot snapshots, slot 1 at 24..47 and any other slot value at 0..23.
     */
    private static void saveCellState(int slot)
    {
        int offset = 0;
        if(slot == 1)
        {
            offset = 24;
        }

        for(int index = 0; index < 24; ++index)
        {
            wireSnapshots[offset + index] = wireSlots[index];
        }

    }

    private static void restoreCellState(int slot)
    {
        int offset = 0;
        if(slot == 1)
        {
            offset = 24;
        }

        for(int index = 0; index < 24; ++index)
        {
            wireSlots[index] = wireSnapshots[offset + index];
        }

        // A restore also resets the selection state, which saveCellState never stores.
        selectedWireSlot = -1;
        lastWireCursor = 0;
    }

    /**
     * For each path id, every other path is marked first, then this one is traced. It counts when
     * it runs over a cell that is already marked. Overlaps among the other paths alone do not
     * count for it, and a wirePairCount of 0 or less gives 0.
     */
    private static int countCrossings()
    {
        int count = 0;

        for(int pair = 0; pair < wirePairCount; ++pair)
        {
            int other;
            clearWireVisitGrid();

            // Path ids run from 1 to wirePairCount, one above the loop indices.
            for(other = 0; other < wirePairCount; ++other)
            {
                if(other + 1 != pair + 1)
                {
                  tracePath(other + 1, true);
                }
            }

            if(tracePath(pair + 1, true))
            {
                ++count;
            }
        }

        return count;
    }

    // Walks the L-shaped path between the two edge slots of a pair and
    // returns true if it runs over a cell that is already marked.
    private static boolean tracePath(int pathId, boolean flag)
    {
        // Example: slot 8 at (6,2) paired with slot 20 at (0,4) is traced from slot 8. The end
        // moves in to (1,4) and the turn is at (1,2), so eight cells from (6,2) to (1,4) are
        // marked.
        for(int slot = 0; slot < 24; ++slot)
        {
            if((wireSlots[slot] & 15) == pathId)
            {
                int start = slot;
                int end = (wireSlots[start] & 4080) >>> 4;
                // Bits 0-3 of wireSlots hold the path id and bits 4-11 the partner slot. Only an
                // end whose partner is not lower-numbered is traced, and a partner field of 0
                // counts as no partner.
                if(start <= end && end != 0)
                {
                    int startSide = edgeSide(start);
                    int endSide = edgeSide(end);
                    int x = ringX(start);
                    int y = ringY(start);
                    int endX = ringX(end);
                    int endY = ringY(end);
                    int turnX;
                    int turnY;
                    // A start on the right or left side walks horizontally first, then vertically;
                    // a start on the top or bottom does the reverse. The end is pulled one cell
                    // inward only when it lies on the same or the opposite side as the start.
                    // Otherwise the walk finishes on the end slot's own ring cell.
                    if(startSide != 0 && startSide != 2)
                    {
                        if(endSide == 1)
                        {
                            endX--;
                        }

                        if(endSide == 3)
                        {
                            endX++;
                        }

                        turnY = y;
                        turnX = endX;
                    }
                    else
                    {
                        if(endSide == 0)
                        {
                            endY++;
                        }

                        if(endSide == 2)
                        {
                            endY--;
                        }

                        turnX = x;
                        turnY = endY;
                    }

                    // The non-short-circuit |= keeps the walk going after the first overlap, so
                    // every cell of this path gets marked. Later traces in countCrossings rely on
                    // the whole path being set.
                    boolean crossed = false | markVisited(x, y);

                    while(x != turnX || y != turnY)
                    {
                        switch(startSide)
                        {
                        case 0:
                            ++y;
                            break;
                        case 1:
                            --x;
                            break;
                        case 2:
                            --y;
                            break;
                        case 3:
                            ++x;
                        }

                        crossed |= markVisited(x, y);
                    }

                    while(x < endX)
                    {
                        ++x;
                        crossed |= markVisited(x, y);
                    }

                    while(x > endX)
                    {
                        --x;
                        crossed |= markVisited(x, y);
                    }

                    while(y < endY)
                    {
                        ++y;
                        crossed |= markVisited(x, y);
                    }

                    while(y > endY)
                    {
                        --y;
                        crossed |= markVisited(x, y);
                    }

                    return crossed;
                }
            }
        }

        return false;
    }

    /**
     * The grid is 7x7 at index y*7+x, so x and y must be 0..6. Returns true when the cell was
     * already marked; otherwise marks it and returns false.
     */
    private static boolean markVisited(int x, int y)
    {
        if(wireVisitGrid[y * 7 + x] != 0)
        {
            return true;
        }
        else
        {
            wireVisitGrid[y * 7 + x] = 1;
            return false;
        }
    }

    private static void clearLayoutSlots(int unused)
    {
        for(int cell = 0; cell < 25; ++cell)
        {
            dialScratch[cell] = 0;
        }

    }
}
