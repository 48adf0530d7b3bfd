import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas; runs the game thread and handles key input.
 */
final class GameCanvas
extends Canvas
implements Runnable {
    public static Tomb8_2D midlet;
    private static boolean initialized;
    private static Thread thread;
    private static byte[] keyCodeMap;
    private static int[] keyActions;
    private static int keyState;
    private static int keyRepeatTimer;
    private static int lastKeyState;
    private static int stateTimer;
    private static int loopCount;
    private static int frameDelay;
    private static int tickCount;
    /**
     * Starts at -1, meaning no state change is pending.
     */
    private static int pendingState = -1;
    public static int selectedItem;
    private static int gameState;
    private static int previousState;
    private static boolean shown;
    private static boolean pausedByHide;
    /**
     * Starts at -1, outside the soundNames range.
     */
    private static int currentSound = -1;
    private static long soundStartTime;
    /**
     * Sounds are looked up by position in this array, so the order of names must be kept.
     */
    private static String[] soundNames = {"shot", "click", "hurt", "msg", "fireball", "thud", "explosive", "door"};
    private static String[] musicNames = {"music"};
    private static long lastFrameTime;
    private static long startTime;
    private static int frameCounter;
    private static int fps;
    private static int elapsedFrames;
    private static int[] counters = new int[6];
    private static int counterIndex;
    public static byte[] flags = new byte[16];
    /**
     * Sixteen rows of eight ints; each row starts with its own index 0 to 15, and -1 fills unused
     * slots. Row n begins at menuTable[n * 8].
     */
    private static int[] menuTable = {0, 1, 262144, 256, 4096, 16384, -1, -1, 1, 1, 262144, 131072, 131072, -1, -1, -1, 2, 1,
            262144, 8192, 8192, -1, -1, -1, 3, 1, 262144, 131072, 65536, -1, -1, -1, 4, 1, 262144, 32768, 32768, -1, -1,
            -1, 5, 1, 262144, 32768, 256, -1, -1, -1, 6, 1, 262144, 32768, 512, -1, -1, -1, 7, 1, 262144, 32768, 1024,
            -1, -1, -1, 8, 0, 262144, 256, 256, -1, -1, -1, 9, 0, 262144, 512, 512, -1, -1, -1, 10, 0, 262144, 2048,
            2048, -1, -1, -1, 11, 1, 262144, 256, 1024, 32768, -1, -1, 12, 0, 262144, 256, 1024, 16384, -1, -1, 13, 0,
            262144, 256, 1024, 4096, -1, -1, 14, 0, 262144, 524288, 261888, 261888, 261888, -1, 15, 0, 262144, 65536,
            261888, 261888, -1, -1};
    private static int menuIndex;
    public static int menuSelection;
    public static int lastSelection;
    private static StringBuffer textBuffer = new StringBuffer();
    public static byte[] levelMap = new byte[1280];
    public static int levelNumber;
    public static int[] objectX;
    public static int[] objectY;
    public static int playerX;
    public static int playerY;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static byte[] saveData;
    private static int[] palette;
    public static int screenWidth;
    public static int screenHeight;
    private static int viewX;
    private static int viewY;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static byte[][] tileLayers;
    private static byte[][] collisionLayers;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] tileFlags;
    private static int tileCount;
    private static byte[] enemyTypes;
    private static byte[] enemyStates;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int enemyCount;
    private static boolean enemiesActive;
    private static int[] enemyHealth;
    private static boolean bossActive;
    private static int bossHealth;
    private static int[] bulletX;
    private static int bulletCount;
    private static int[] bulletY;
    private static byte[] bulletDirections;
    private static int playerDirection;
    private static int playerFrame;
    private static int[] playerStats;
    private static boolean playerJumping;
    private static boolean playerFalling;
    private static int[] inventory;
    private static boolean inventoryOpen;
    private static int inventoryCursor;
    private static int[] inventoryCounts;
    private static int ammo;
    private static byte[] doorStates;
    private static int health;
    private static int maxHealth;
    private static int[] pickupX;
    private static int[] pickupY;
    private static int[] pickupTypes;
    private static int pickupCount;
    private static int[] triggerX;
    private static int triggerCount;
    private static int[] triggerY;
    private static int[] triggerTypes;
    private static int cameraX;
    private static int cameraY;
    private static int scrollX;
    private static int scrollY;
    private static boolean shaking;
    private static int shakeTime = 0;
    private static byte[] effectTypes;
    private static byte[] effectFrames;
    private static byte[] effectLengths = {0, 5, 3, 3, 3, 3, 3, 3};
    private static int[] effectX;
    private static byte[] effectStates;
    private static int[] effectY;
    private static int[] effectTimers;
    private static int effectCount;
    private static byte[] messageData;
    private static int messageIndex;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    public static byte[] textData;
    private static int[] textOffsets;
    /**
     * Read as eight pairs of ints.
     */
    private static int[] animationPairs = {4, 0, 1, 0, 2, 0, 2, 2, 3, 2, 1, 3, 3, 3, 4, 3};
    private static byte[] animationData;
    /**
     * Four rows of five ints whose first values are 7, 8, 9 and 10.
     */
    private static int[] weaponStats = {7, 6, 100, 0, 0, 8, 4, 80, 8, 0, 9, 6, 150, 9, 6, 10, 10, 500, 26, 4};
    private static int[] weaponTimers;
    private static int weaponIndex;
    private static int weaponCooldown;
    private static int[] itemKinds = {0, 3, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, 0, 2, 0, 0, 2, 0, 2, 0,
            0, 2, 0, 2, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0, 1};
    private static int[] itemX;
    private static int[] itemY;
    private static int itemCount;
    private static Image[] tileImages;
    private static int tileImageCount;
    private static Image[] objectImages;
    private static byte[] objectImageData;
    private static int objectImageCount;
    private static Image[] enemyImages;
    private static byte[][] enemyImageData;
    private static int[] enemyFrameCounts;
    private static Image[] playerImages;
    private static byte[][] playerImageData;
    private static Image[] bossImages;
    private static byte[][] bossImageData;
    private static Image[] effectImages;
    private static byte[][] effectImageData;
    private static Image backgroundImage;
    private static byte[] backgroundData;
    private static int[] tileMapping = {43, 59, 51, 49, 95, 53, 55, 32, 34, 91, 57, 0, 0, 0, 97, 67, 0, 69, 0, 93, 63, 0, 0, 0,
            99, 109, 109, 0, 0, 109, 175, 177, 0, 0, 185, 167, 169, 0, 0, 179, 171, 0, 0, 0, 181, 173, 0, 0, 0, 183,
            189, 0, 0, 0, 191, 187, 187, 0, 0, 187};
    private static short[] tileIndices;
    private static int[] rgbBuffer = null;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static Image fontImage;
    private static byte[] fontWidths;
    private static Image smallFontImage;
    private static byte[] smallFontWidths;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int lineHeight;
    private static int lineCount;
    private static StringBuffer scoreText;
    private static StringBuffer timeText;
    private static StringBuffer messageText;
    private static int scrollOffset;
    private static int scrollSpeed;
    private static Image iconImage;
    private static int iconX;
    private static int iconY;
    private static int[] switchX;
    private static int[] switchY;
    private static int switchCount;
    private static int platformCount;
    private static int[] platformX;
    private static int platformIndex;
    private static int[] platformY;
    private static int liftCount;
    private static int[] liftPositions;
    private static boolean liftMoving;
    private static boolean levelComplete;
    private static int[] keysCollected;
    private static int keyCount;
    private static int trapCount;
    private static int[] trapX;
    private static int[] trapY;
    private static int spikeCount;
    private static int[] spikePositions;
    private static int fireballCount;
    private static int fireballTimer;
    private static int[] fireballPositions;
    private static int torchCount;
    private static int[] torchPositions;
    public static int gameTime = 0;
    private static int bonusTime;
    private static long levelStartTime;
    private static int levelTime;
    private static long pauseStartTime;
    private static int pausedTime;
    private static boolean timerRunning;
    private static int totalScore;
    private static int levelScore;
    private static int highScore;
    private static int livesLost = 0;
    private static int[] highScores = {0, 0, 0, 0, 0};
    private static char[] nameChars;
    private static int nameCursor;
    private static char[] inputChars;
    private static int inputLength;
    private static Image[] menuImages;
    private static byte[] menuImageData;
    private static Image[] hudImages;
    private static byte[] hudImageData;
    private static Image[][] animationFrames;
    private static byte[] animationFrameData;
    private static Image[][] doorFrames;
    private static byte[] doorFrameData;
    private static Image[][] trapFrames;
    private static byte[] trapFrameData;
    private static Image[] itemImages;
    private static byte[] itemImageData;
    /**
     * Twelve points on a circle of radius 12, 30 degrees apart, starting straight up (0, -12) and
     * going clockwise with y pointing down. For example, {6, -11} is about 12 * sin 30 and -12 *
     * cos 30, rounded.
     */
    private static int[][] circleOffsets = {{0, -12}, {6, -11}, {11, -6}, {12, 0}, {11, 6}, {6, 11}, {0, 12}, {-6, 11}, {-11, 6},
            {-12, 0}, {-11, -6}, {-6, -11}};
    private static Image[] digitImages;
    private static Image[] arrowImages;
    private static byte[] arrowImageData;
    private static Image[] buttonImages;
    private static byte[] buttonImageData;
    private static Image[] iconImages;
    private static Image[] bulletImages;
    private static byte[] bulletImageData;
    private static Image titleImage;
    private static Image[] explosionImages;
    private static byte[] explosionImageData;
    private static Image[] torchImages;
    private static byte[] torchImageData;
    private static int softKeyLeft = 0;
    private static int softKeyRight = 0;
    private static int menuTop = 0;
    private static int menuBottom = 0;
    private static int[] menuItems;
    private static int menuItemCount;
    private static int menuScroll;
    private static int menuX;
    private static int menuY;
    private static int[] optionValues;
    private static int[] optionMin;
    private static int[] optionMax;
    private static int[] optionSteps;
    private static int optionIndex;
    private static int optionCount;
    private static int dialogType;
    public static int difficulty;
    private static int dialogResult;
    private static int dialogTimer;
    private static int dialogCursor;
    /**
     * Nine rows of eight ints: the first eight rows start with 100, and -1 fills unused slots.
     */
    private static int[] levelScripts = {100, 0, 0, 1, 6, 4, 7, -1, 100, 0, 6, 1, 4, 7, -1, -1, 100, 0, 0, 0, 6, 7, -1, -1, 100,
            1, 1, 1, 4, 7, 23, -1, 100, 0, 0, 0, 0, 6, 1, -1, 100, 0, 0, 6, 1, 23, 4, 7, 100, 0, 0, 0, 0, 6, 6, 1, 100,
            1, 1, 1, 1, 23, 4, 7, 20, 21, 22, 23, 24, 25, -1, -1};
    private static int scriptIndex;
    private static int scriptStep;
    private static int[] scriptValues;
    private static int scriptTimer;
    private static int scriptDelay;
    /**
     * Eight rows of five ints; the last value of each row runs from 1 to 8.
     */
    private static int[] enemyDefinitions = {64, 64, 320, 50, 1, 128, 64, 64, 100, 2, 256, 256, 256, 0, 3, 256, 256, 256, 0, 4, 512,
            512, 16, 200, 5, 192, 512, 256, 0, 6, 128, 64, 64, 100, 7, 512, 512, 80, 0, 8};
    private static Image loadingImage;
    private static short[] soundLengths;
    private static int[] soundDurations;
    private static int loadProgress;
    private static int loadTotal;
    private static StringBuffer loadText;
    private static Image splashImage;
    private static byte[] splashData;

    /**
     * Order matters here: midlet is stored before the helpers are built from it, and setState(1)
     * runs only after ResourceLoader.init.
     */
    public GameCanvas(Tomb8_2D tomb8_2D) {
        startTime = System.currentTimeMillis();
        frameCounter = 0;
        elapsedFrames = 0;
        lastFrameTime = 0L;
        // Full-screen mode is set before any state is entered, so the first layout sees the full
        // screen size.
        this.setFullScreenMode(true);
        midlet = tomb8_2D;
        new SoundPlayer(midlet);
        new MidletHelper(midlet);
        new ResourceLoader();
        ResourceLoader.init(midlet);
        setState(1);
        keyRepeatTimer = 0;
        lastKeyState = 0;
        menuSelection = 0;
        // Starts at -1 so it differs from menuSelection, which starts at 0.
        lastSelection = -1;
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
            SoundPlayer.pauseAll();
        }
    }

    /**
     * Restarts the thread, because stopThread() may have cleared it while the canvas was hidden.
     */
    public final void showNotify() {
        this.startThread();
        // A release that happened while hidden is never delivered, so held keys are dropped here.
        keyState = 0;
        Renderer.refreshFrames = 10;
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
        if (keyRepeatTimer > 0 && lastKeyState == keyState) {
            // Bit 24 (16777216) is the repeat flag.
            keyState |= 16777216;
        } else {
            // -16777217 is every bit except bit 24, so an action value that already holds bit 24
            // is not taken as a repeat.
            keyState &= -16777217;
        }
        // Each press restarts the repeat window at 5.
        keyRepeatTimer = 5;
        // Stored with the repeat bit, so the comparison above also compares that bit.
        lastKeyState = keyState;
    }
}
