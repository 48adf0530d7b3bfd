import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas whose single thread runs the game loop in run(). gameState2 picks the top-level state: 1
 * does one-time setup, 2 runs one frame per pass, 3 moves back to 2 only once paused is set, and 6
 * exits. Inside state 2, phaseCode picks the screen: logo, loading, play or end.
 */
final class GameCanvas extends Canvas implements Runnable {
    public static Tomb8_2D midlet;
    private static boolean initialized;
    private static Thread gameThread;
    private static byte[] scratchBytes;
    private static int[] keyBits;
    private static int keyState;
    private static int delay;
    private static int phaseTick;
    private static int swapTick;
    private static int endPhase;
    private static int transBitmap;
    private static int lastKey = -1;
    public static int loadFail;
    private static int gameState2;
    private static int phaseCode;
    private static boolean paused;
    private static boolean paused2;
    private static long lastTime;
    private static String[] soundNames = {"shot", "click", "hurt", "msg", "fireball", "thud", "explosive", "door"};
    private static String[] musicNames = {"music"};

    private static long startTime;
    private static long lastEventTime;
    private static int accumulatedTime;
    private static int deltaTime;
    /**
     * Ring of the last six key presses as keyState bit masks. bestScore is the slot currently
     * being written, not a score.
     */
    private static int[] cellFlags = new int[6];
    private static int bestScore;
    /**
     * Flags raised by key sequences. Entry 0 also enables sequences 1 to 15 and draws a marker in
     * paint; entries 12 and 13 are cleared as soon as they are acted on.
     */
    public static byte[] actionFlags = new byte[16];
    private static int comboScore;

    public static int gameMode;
    public static int selection;
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * Five slots of 256 bytes. Byte 0 of each slot is a kind (0 none, 1 text, 2 link), and the
     * string starts at byte 1.
     */
    public static byte[] appPropertyData = new byte[1280];

    public static int gameState;
    public static int[] levelValues;
    public static int[] levelFlags;
    public static boolean dataReady;
    public static boolean dirty;
    public static byte[] imageData;
    private static int[] inputData;

    public static int viewX;
    public static int levelIndex;
    private static int frameCounter;
    private static int[] tileMap;
    private static int[] tileFlags;
    private static int[] triggerStates;
    private static int spriteCount;
    private static int[] sprites;
    private static int[] spriteFrames;
    private static int[] spriteXs;
    private static int[] spriteYs;
    private static byte[] levelData;
    private static int[] actorXs;
    private static int[] actorYs;
    private static int[] actorDirs;
    private static int[] actorStates;
    private static int[] actorTimers;
    private static int[] actorKinds;
    private static byte[] actorData;
    private static byte[] tileData;
    private static int[] triggerList;
    private static byte[] mapData;
    private static int[] pickupXs;
    private static int[] pickupYs;
    private static int pickupCount;
    public static byte[] levelBytes;
    private static int[] actionMask;
    private static byte[] scriptData;
    private static int[] scriptState;

    private static Image[] hazardImages;
    private static Image fcHudImage;
    private static byte[] hubFcHud;
    private static Image hubImage;
    private static byte[] hubTable;
    private static int menuCursorX;
    private static int phaseTick2;
    private static int menuSelX;
    private static int lastIndex;
    private static int menuSelIndex;
    private static StringBuffer itemNameBuffer;
    private static StringBuffer messageBuffer;
    private static StringBuffer titleBuffer;
    private static int messageIndex;
    private static int titleIndex;
    private static Image backgroundImage;
    private static int imageIndex;
    private static int logoTimestamp;
    private static int[] boardCells;
    private static int[] cellState;
    private static int[] cellTableM;
    private static int[] cellTableN;
    private static int[] board;
    private static int[] cellTableP;
    private static int[] candidateList;
    private static int[] cellTableR;
    private static int[] cellTableS;
    public static int initStage = 0;
    private static boolean dialogOpen;

    private static Image[] fontImages;
    private static Image[][] carImages;
    private static byte[] carData;

    private static Image[] cursorImages;
    private static byte[] cursorData;

    private static Image[] bulletImages;
    private static Image[] cogAltImages;
    private static byte[] cogAltData;

    private static Image[] flagImages;
    private static byte[] flagData;

    private static Image[] aiImages;
    private static Image[] aiOverlayImages;
    private static byte[] aiOverlayData;

    private static Image backgroundImage2;
    private static Image[] bgImages;
    private static byte[] bgData;

    private static Image[] boardImages;
    private static byte[] boardData;

    private static int[] damCurs;
    private static int[] damFlash;
    private static int[] damFlow;
    private static int[] damShot;
    private static int[] damEnt;
    private static int[] damEmitT;

    private static Image atvImage;
    private static short[] atvTable;
    private static int[] atvStates;
    private static int atvIndex;
    private static StringBuffer atvBuffer;
    private static Image atvHudImage;
    private static byte[] atvHudData;

    public final void run() {
        while (gameThread != null) {
            // deltaTime is the time since the previous pass, because accumulatedTime holds the
            // running total since lastEventTime. A gap over 1000 ms becomes 0 only after being
            // added to the total, so a stall is skipped rather than replayed.
            deltaTime = (int) (System.currentTimeMillis() - lastEventTime) - accumulatedTime;
            accumulatedTime += deltaTime;
            if (deltaTime > 1000) {
                deltaTime = 0;
            }

            if (delay > 0) {
                --delay;
            }

            // startTime is only reset in the play phases (3, 5, 9, 10) once it passes 1500. That
            // check limits how often the music is checked.
            startTime += System.currentTimeMillis() - lastEventTime;
            Object pending = null;

            int index;
            if (gameState2 == 1) {
                // Map key codes to internal key indices
                scratchBytes = new byte[256];

                for (index = 0; index < 256; ++index) {
                    scratchBytes[index] = 0;
                }

                keyBits = new int[22];

                for (index = 0; index < 22; ++index) {
                    keyBits[index] = 0;
                }

                // 48 to 57, 42 and 35 are Canvas.KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND.
                // Digits 0 to 9 map to indices 10 to 19.
                scratchBytes[48] = 10;
                scratchBytes[49] = 11;
                scratchBytes[50] = 12;
                scratchBytes[51] = 13;
                scratchBytes[52] = 14;
                scratchBytes[53] = 15;
                scratchBytes[54] = 16;
                scratchBytes[55] = 17;
                scratchBytes[56] = 18;
                scratchBytes[57] = 19;
                scratchBytes[42] = 9;
                scratchBytes[35] = 8;
                scratchBytes[253] = 1;
                scratchBytes[252] = 2;
                scratchBytes[255] = 3;
                scratchBytes[254] = 4;
                scratchBytes[251] = 5;
                scratchBytes[250] = 6;
                scratchBytes[249] = 7;
                scratchBytes[248] = 20;
                // Each key index gets a bit mask. The digit bits are 256 for 0 and 512 through
                // 131072 for 1 to 9; together they make 261888, the "any digit" mask used by the
                // sequence matcher.
                keyBits[1] = 1;
                keyBits[2] = 2;
                keyBits[3] = 4;
                keyBits[4] = 8;
                keyBits[5] = 16;
                keyBits[9] = 128;
                keyBits[6] = 64;
                keyBits[7] = 32;
                keyBits[8] = 262144;
                keyBits[9] = 524288;
                // Some digit masks also carry another key's bit. For example, 1028 = 1024 | 4
                // gives digit 2 the bit of index 3, and 384 = 256 | 128 gives digit 0 the bit of
                // index 20.
                keyBits[10] = 384;
                keyBits[11] = 512;
                keyBits[12] = 1028;
                keyBits[13] = 2048;
                keyBits[14] = 4097;
                keyBits[15] = 8208;
                keyBits[16] = 16386;
                keyBits[17] = 32768;
                keyBits[18] = 65544;
                keyBits[19] = 131072;
                keyBits[20] = 128;
                Platform.init();
                new Game();
                Sound.init(soundNames, 8, musicNames);

                MIDlet app = midlet;
                index = 0;
                int offset = 0;

                // Clears only the kind byte of each slot, at offsets 0, 256, 512, 768 and 1024.
                // The string bytes are left as they are.
                while (index < 5) {
                    appPropertyData[offset] = 0;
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
                            appPropertyData[offset] = 1;
                            writeStringBytes(appPropertyData, offset + 1, 250, value);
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
                            appPropertyData[offset] = 1;
                            writeStringBytes(appPropertyData, offset + 1, 250, value);
                        }

                        ++index;
                    }

                    // Links are read after text, so a link sets kind 2 over a text entry in the
                    // same slot.
                    replaceText(textBuffer, "GMG-Link-Address");
                    if ((value = app.getAppProperty(textBuffer.toString())) != null) {
                        index = 0;

                        for (offset = 0; index < 5; offset += 256) {
                            appPropertyData[offset] = 2;
                            writeStringBytes(appPropertyData, offset + 1, 250, value);
                            ++index;
                        }
                    }

                    index = 0;

                    for (offset = 0; index < 5; offset += 256) {
                        appendLanguageSuffix(textBuffer, index);
                        if ((value = app.getAppProperty(textBuffer.toString())) != null) {
                            appPropertyData[offset] = 2;
                            writeStringBytes(appPropertyData, offset + 1, 250, value);
                        }

                        ++index;
                    }
                } catch (Exception ex) {
                }

                actionMask = new int[46];

                for (index = 0; index < 46; ++index) {
                    actionMask[index] = 0;
                }

                // Flags 128, 1 and 2 are set independently per entry, so one index can carry
                // several of them; index 41 has all three.
                actionMask[3] = 128;
                actionMask[4] = 128;
                actionMask[5] = 128;
                actionMask[6] = 128;
                actionMask[12] = 128;
                actionMask[13] = 128;
                actionMask[14] = 128;
                actionMask[15] = 128;
                actionMask[16] = 128;
                actionMask[38] = 128;
                actionMask[39] = 128;
                actionMask[40] = 128;
                actionMask[41] = 128;
                actionMask[42] = 128;
                actionMask[22] |= 1;
                actionMask[23] |= 1;
                actionMask[24] |= 1;
                actionMask[41] |= 1;
                actionMask[28] |= 1;
                actionMask[29] |= 1;
                actionMask[2] |= 1;
                actionMask[11] |= 1;
                actionMask[44] |= 1;
                actionMask[43] |= 1;
                actionMask[45] |= 1;
                actionMask[22] |= 2;
                actionMask[24] |= 2;
                actionMask[23] |= 2;
                actionMask[41] |= 2;
                actionMask[30] |= 2;
                actionMask[28] |= 2;
                actionMask[29] |= 2;
                actionMask[2] |= 2;
                imageData = new byte[196];
                inputData = new int[125];
                viewX = 0;
                dirty = true;
                // Six bytes per level, indexed by levelIndex * 6. Byte 5 is tested during loading.
                levelData = Resources.loadBytes("/levelinfo.bin");
                initStage = 1;
                System.gc();
                setPhase(2);
                // This value reaches Game.loadStep as its third argument during the first load. It
                // is set back to -1 when any load finishes.
                if (Game.config[0] == -1) {
                    lastKey = 0;
                } else {
                    lastKey = 1;
                }

                setState(2);
            }

            if (gameState2 == 6) {
                midlet.exit();
                stop();
            }

            if (gameState2 == 3 && paused) {
                paused = false;
                setState(2);
                if (phaseCode == 5) {
                    Sound.stopAll();
                    Sound.playMusic();
                }
            }

            if (gameState2 == 2) {
                lastTime = System.currentTimeMillis();

                // Keep a history of the last six key presses and match it against the key sequences
                int released = -1;
                // While a key is held, the current slot takes the latest nonzero keyState. When
                // keyState drops to 0, the slot is closed and matching runs on it.
                if (keyState != 0 && keyState != cellFlags[bestScore]) {
                    cellFlags[bestScore] = keyState;
                } else if (cellFlags[bestScore] != 0 && keyState == 0) {
                    released = bestScore;
                    // The next slot is cleared so that a new press never ORs into or matches an
                    // older entry.
                    bestScore = (bestScore + 1) % 6;
                    cellFlags[bestScore] = 0;
                }

                if (released != -1) {
                    int entry = 0;

                    // Entries are 8 ints: the action index, the mode, then six step masks. Only
                    // entry 0 is tried until actionFlags[0] is set, which unlocks entries 1 to 15.
                    for (int sequence = 0; sequence < 16 && (sequence <= 0 || actionFlags[0] != 0); entry += 8) {
                        boolean matched = true;
                        int historyPos = released;
                        int number = 0;
                        int digitWeight = 1;

                        // Steps are checked from last to first against history going backwards
                        // from the press just released.
                        for (int step = 5; step >= 0; --step) {
                            // A step of -1 is unused. It does not consume a history slot, so
                            // shorter sequences sit at the high step numbers.
                            if (comboTable[entry + 2 + step] != -1) {
                                if ((comboTable[entry + 2 + step] & cellFlags[historyPos]) == 0) {
                                    matched = false;
                                    break;
                                }

                                // Digit keys add to the number entered with the sequence
                                if ((comboTable[entry + 2 + step] & 261888) == 261888) {
                                    int keys = cellFlags[historyPos];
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
                            // keeps the entered number in comboScore.
                            if (comboTable[entry + 1] == 1) {
                                actionFlags[comboTable[entry]] ^= 1;
                            } else {
                                actionFlags[comboTable[entry]] = 1;
                                comboScore = number;
                            }
                        }

                        ++sequence;
                    }
                }

                // The flag is cleared before the call, so each match runs the action once.
                if (actionFlags[12] != 0) {
                    actionFlags[12] = 0;
                    Game.cheatPrimary();
                }

                if (actionFlags[13] != 0) {
                    actionFlags[13] = 0;
                    Game.cheatSecondary();
                }

                switch (phaseCode) {
                    case 1: {
                        int nextPhase = -1;
                        // Both times are cut to int. The subtraction still gives the right small
                        // difference when the low 32 bits wrap.
                        int elapsed = (int) System.currentTimeMillis() - logoTimestamp;
                        // A negative index forces the first image to load at once instead of
                        // waiting 3000 ms.
                        if (imageIndex < 0) {
                            Game.reset();
                        }

                        if (elapsed > 3000 || imageIndex < 0) {
                            ++imageIndex;
                            // The old logo is dropped and collected before the next one loads, so
                            // two logos are never held at once. Images logo0 to logo2 each show
                            // for about 3000 ms, then loading begins.
                            backgroundImage = null;
                            System.gc();
                            if (imageIndex >= 3) {
                                nextPhase = 4;
                            } else {
                                backgroundImage = Resources.loadImage(
                                        new StringBuffer().append("/logo").append(imageIndex).append(".png").toString());
                            }

                            logoTimestamp = (int) System.currentTimeMillis();
                        }

                        if (nextPhase >= 0) {
                            setPhase(4);
                        }
                        break;
                    }
                    case 2:
                    case 4:
                    case 6:
                        // Free the previous level on the first tick, then load the next one piece by piece
                        if (++phaseTick == 0) {
                            // Hub, item and message data are freed only when the mode is 0 or 4.
                            // Everything below is freed in every mode.
                            switch (gameMode) {
                                case 0:
                                case 4:
                                    itemNameBuffer = null;
                                    messageBuffer = null;
                                    titleBuffer = null;
                                    hubImage = null;
                                    hubTable = null;
                                    hubFcHud = null;
                                    fcHudImage = null;
                                    break;
                                default:
                                    break;
                            }
                            atvBuffer = null;
                            atvHudImage = null;
                            atvHudData = null;
                            releaseGraphics();
                            backgroundImage2 = null;
                            bgImages = null;
                            bgData = null;
                            boardImages = null;
                            boardData = null;
                            fontImages = null;
                            cursorImages = null;
                            cursorData = null;
                            carData = null;
                            carImages = null;
                            aiOverlayImages = null;
                            aiImages = null;
                            aiOverlayData = null;
                            flagImages = null;
                            flagData = null;
                            cogAltImages = null;
                            bulletImages = null;
                            cogAltData = null;
                            atvStates = null;
                            atvTable = null;
                            atvImage = null;
                            tileData = null;
                            releaseMap();
                            mapData = null;
                            scriptData = null;
                            levelBytes = null;
                            scriptState = null;
                            actorXs = null;
                            actorYs = null;
                            actorDirs = null;
                            actorStates = null;
                            actorTimers = null;
                            actorKinds = null;
                            actorData = null;
                            spriteXs = null;
                            spriteYs = null;
                            spriteFrames = null;
                            tileFlags = null;
                            tileMap = null;
                            sprites = null;
                            spriteCount = 0;
                            pickupXs = null;
                            pickupYs = null;
                            pickupCount = 0;
                            triggerList = null;
                            triggerStates = null;
                            levelFlags = null;
                            levelValues = null;
                            boardCells = null;
                            cellTableN = null;
                            cellState = null;
                            cellTableM = null;
                            candidateList = null;
                            cellTableP = null;
                            board = null;
                            cellTableS = null;
                            cellTableR = null;
                            damCurs = null;
                            // Game.reset and the collection run after every reference above is
                            // dropped, so the next level loads into freed memory.
                            Game.reset();
                            loadFail = 0;
                            System.gc();
                        }

                        // A failure sets the counter to -2. The next tick reaches -1 and the one
                        // after reaches 0, which frees everything again and restarts the load from
                        // stage 0.
                        if (loadFail != 0) {
                            phaseTick = -2;
                            loadFail = 0;
                            break;
                        }

                        // This is checked after the failure test, so a failure in the last step
                        // still restarts. Ticks swapTick and swapTick + 1 do no work.
                        if (phaseTick == swapTick + 2) {
                            lastKey = -1;
                            setPhase(endPhase);
                            break;
                        }

                        // Each stage takes four ticks: phaseTick >> 2 is the stage and & 3 is the
                        // part. For example, tick 9 is stage 2, part 1. Ticks from 16 up to
                        // swapTick do nothing.
                        if (phaseTick >= 0 && phaseTick < swapTick) {
                            switch (phaseTick >> 2) {
                                case 0:
                                    Game.loadStep(transBitmap, phaseTick & 3, lastKey);
                                    break;
                                case 1: {
                                    int part = phaseTick & 3;
                                    // Byte 5 of the level's entry switches modes 0 and 4 to 2 and
                                    // 5. This happens in part 0, before the switch below, so every
                                    // later part and stage loads for the new mode. Mode 1 is never
                                    // switched.
                                    if (part == 0
                                            && gameMode != 1
                                            && levelData[levelIndex * 6 + 5] == 1) {
                                        if (gameMode == 4) {
                                            gameMode = 5;
                                        } else if (gameMode == 0) {
                                            gameMode = 2;
                                        }
                                    }

                                    switch (gameMode) {
                                        case 0:
                                        case 4:
                                            loadLevelPart(part);
                                            break;
                                        case 1:
                                            try {
                                                switch (part) {
                                                    case 0:
                                                        loadSpecialLevel();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } catch (Exception ex) {
                                                loadFail = 1;
                                            } catch (OutOfMemoryError ex) {
                                                loadFail = 1;
                                            } catch (Error ex) {
                                                loadFail = 1;
                                            }
                                            break;
                                        case 2:
                                        case 5:
                                            try {
                                                switch (part) {
                                                    case 0:
                                                        damCurs = new int[17];
                                                        damEmitT = new int[96];
                                                        break;
                                                    case 1:
                                                        damFlash = new int[16];
                                                        damFlow = new int[16];
                                                        damShot = new int[16];
                                                        break;
                                                    case 2:
                                                        damEnt = new int[320];
                                                        break;
                                                    case 3:
                                                        Game.config[10] = 44;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } catch (Exception ex) {
                                                loadFail = 1;
                                            } catch (OutOfMemoryError ex) {
                                                loadFail = 1;
                                            } catch (Error ex) {
                                                loadFail = 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 2: {
                                    int part = phaseTick & 3;
                                    switch (gameMode) {
                                        case 0:
                                        case 4:
                                            loadSprites(part);
                                            break;
                                        case 1:
                                            loadSpecialSprites(part);
                                            break;
                                        case 2:
                                        case 5:
                                            try {
                                                switch (part) {
                                                    case 0:
                                                        atvImage = Resources.loadImage("/atv.png");
                                                        atvTable = Resources.loadShorts("/atv.bin");
                                                        break;
                                                    case 1:
                                                        atvStates = new int[48];
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } catch (Exception ex) {
                                                loadFail = 1;
                                            } catch (OutOfMemoryError ex) {
                                                loadFail = 1;
                                            } catch (Error ex) {
                                                loadFail = 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 3: {
                                    int part = phaseTick & 3;
                                    switch (gameMode) {
                                        case 0:
                                        case 4:
                                            try {
                                                switch (part) {
                                                    case 0:
                                                        fcHudImage = Resources.loadImage("/fchud.png");
                                                        hubFcHud = Resources.loadBytes("/fchud.bin");
                                                        break;
                                                    case 1:
                                                        hubImage = Resources.loadImage("/items.png");
                                                        hubTable = Resources.loadBytes("/items.bin");
                                                        break;
                                                    case 2:
                                                        messageBuffer = new StringBuffer();
                                                        messageIndex = -1;
                                                        titleBuffer = new StringBuffer();
                                                        titleIndex = -1;
                                                        break;
                                                    case 3:
                                                        menuCursorX = 0;
                                                        phaseTick2 = 0;
                                                        menuSelX = -1;
                                                        lastIndex = -1;
                                                        itemNameBuffer = new StringBuffer();
                                                        menuSelIndex = -1;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } catch (Exception ex) {
                                                loadFail = 1;
                                            } catch (OutOfMemoryError ex) {
                                                loadFail = 1;
                                            } catch (Error ex) {
                                                loadFail = 1;
                                            }
                                            break;
                                        case 2:
                                        case 5:
                                            try {
                                                switch (part) {
                                                    case 0:
                                                        atvBuffer = new StringBuffer();
                                                        atvIndex = -1;
                                                        break;
                                                    case 1:
                                                        atvHudImage = Resources.loadImage("/atvhud.png");
                                                        atvHudData = Resources.loadBytes("/atvhud.bin");
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } catch (Exception ex) {
                                                loadFail = 1;
                                            } catch (OutOfMemoryError ex) {
                                                loadFail = 1;
                                            } catch (Error ex) {
                                                loadFail = 1;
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
                        Game.endState = 1;
                    case 3:
                    case 5:
                        // Music is restarted only in phase 5, and only when nothing is playing.
                        if (startTime > 1500L) {
                            if (!Sound.isPlaying() && phaseCode == 5) {
                                Sound.playMusic();
                            }

                            startTime = 0L;
                        }

                        Game.update(keyState);
                        // Cleared after each update, so a key press is handed to Game.update once.
                        keyState = 0;
                        break;
                    case 7:
                        // This phase lasts one tick because it always sets a new phase. An
                        // exception from the event is ignored and phase 10 is still entered.
                        if (gameMode == 1 && dialogOpen) {
                            try {
                                Game.triggerEvent(6);
                            } catch (Exception ex) {
                            }

                            setPhase(10);
                        } else {
                            setPhase(8);
                        }
                        break;
                    case 8:
                        updateEndScreen();
                        // The end screen stays until paused2 is set, or until bit 32 is pressed in
                        // mode 1, 2 or 5. In modes 0 and 4, bit 32 does not leave.
                        if (!paused2
                                && ((keyState & 32) == 0
                                || gameMode != 1 && gameMode != 2 && gameMode != 5)) {
                            break;
                        }

                        keyState = 0;
                        setPhase(9);
                        break;
                    default:
                        break;
                }

                this.repaint();
                // serviceRepaints returns only after paint has run, so each frame is drawn from
                // the state this pass just updated.
                this.serviceRepaints();
                System.currentTimeMillis();
                // Aim for a 50 ms frame
                long remaining;
                // The time left is measured from lastTime, set at the start of the pass. A pass
                // over 50 ms does not sleep, and there is no catch-up.
                if ((remaining = 50L - (System.currentTimeMillis() - lastTime)) < 0L) {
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
        Game.graphics = g;
        if (initialized) {
            switch (gameState2) {
                case 2:
                    switch (phaseCode) {
                        case 1:
                            g.setGrayScale(255);
                            g.fillRect(0, 0, 176, 220);
                            if (backgroundImage != null) {
                                // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the logo is
                                // centred on the 176 by 220 screen.
                                g.drawImage(backgroundImage, 88, 110, 3);
                            }
                            break;
                        case 2:
                        case 4:
                        case 6:
                            Game.drawBackground(g);
                            Game.drawLoading(g, phaseTick, swapTick);
                            break;
                        case 3:
                        case 5:
                            Game.draw(g);
                            break;
                        case 8:
                            drawScene(g);
                            if (gameState != 5) {
                                drawHud(g);
                            }

                            // States 1, 2 and 4 draw Game's layer over the scene. Every other
                            // state draws a fade instead.
                            if (gameState != 1
                                    && gameState != 2
                                    && gameState != 4) {
                                Game.drawFade(0, 0, 255, 1);
                                break;
                            }

                            Game.draw(g);
                            break;
                        case 9:
                        case 10:
                            drawScene(g);
                            drawHud(g);
                            Game.draw(g);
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
        if (actionFlags[0] != 0) {
            g.setClip(0, 0, 176, 220);
            g.setColor(16711935);
            g.fillRect(0, 0, 2, 2);
        }
    }
}
