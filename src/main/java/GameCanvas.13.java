import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every instance of this canvas reads and writes the same game state.
 */
final class GameCanvas extends Canvas implements Runnable {

    private static byte[] resourceData;
    private static int stateCode;
    private static int selectedIndex = -1;
    public static int errorFlag;
    private static int counterValue;
    private static int pendingIndex = -1;
    private static int accumulatedTime;
    private static int modeValue;
    private static int frameState;
    public static int resultCode;
    public static boolean exitPending;
    public static int levelIndex;
    private static int timerValue;
    private static int delayValue;
    private static int stepValue;
    private static int limitValue;
    private static int[] valueTable;
    private static boolean toggleFlag;
    private static int[] rowTable;
    private static boolean readyFlag;
    private static int[] columnTable;
    private static int[] offsetTable;
    private static byte[] levelData;
    private static int[] stateTable;
    private static int[] countTable;
    private static int[] flagTable;
    private static Image[] spriteImages;
    public static int currentMode = 0;
    private static int statusShown;
    private static int animTick;
    private static int bonus;
    private static int scoreDelta;

    public static int scoreTotal;

    private static final int MODE_PIPES       = 1;
    private static final int MODE_WIRES       = 2;
    private static final int MODE_DIALS       = 3;
    private static final int MODE_COGS        = 4;

    private static final int TOTAL_LEVELS = 25;

    /**
     * There is one best-level entry per mode index 0-4, each kept at 24 or below through setSlot.
     */
    private static int[] bestLevels = {0, 0, 0, 0, 0};

    private static char[] nameBuffer;
    private static int nameLength;
    private static char[] hudBuffer;
    private static int hudPos;

    private static Image[] fontImages;
    private static byte[] pipeData;
    private static Image[] hudSprites;
    private static byte[] hudSpriteBytes;
    private static Image[][] pieceImages;
    private static byte[] pieceBytes;
    private static Image[][] pieceOverlays;
    private static byte[] overlayBytes;
    private static Image[][] carImages;
    private static byte[] animData2;
    private static Image[] cursorImages;
    private static byte[] cursorBytes;
    private static Image[] bulletImages;
    private static Image[] cogAltImages;
    private static byte[] cogData;
    private static Image[] flagImages;
    private static byte[] flagBytes;
    private static Image[] aiImages;
    private static Image[] aiOverlayImages;
    private static byte[] aiBytes;

    private static Image backgroundImage2;
    private static Image[] bgImages;
    private static byte[] bgData;

    private static Image[] boardImages;
    private static byte[] boardBytes;

    private static int boardX      = 0;
    private static int boardY      = 0;
    private static int boardWidth  = 0;
    private static int boardHeight = 0;

    static final int SCENE_IDLE     = 0;
    static final int SCENE_START    = 1;
    static final int SCENE_COUNTDOWN= 2;
    static final int SCENE_RITUAL   = 3;

    private static int[] paramTable;
    private static int spawnInterval;
    private static int introStep;
    private static int endDistance;

    private static int[] bulletData;
    private static int[] flowLevels;
    private static int[] enemyShots;

    private static int[] entities;
    private static int entityIndex;

    private static int frameCounter;
    private static int nextTypeTwoAt;
    private static int maxAngle;
    private static int difficultyFlag;
    private static int multiplier;
    private static int nextPatternAt;

    private static int[] slotIndices;
    private static int slotCursor;
    private static int bonusTimer;
    private static int bonusCounter;

    private static final int PARAM_SPEED       = 1;

    private static final int PARAM_BG_OFFSET   = 4;

    private static final int PARAM_CLOCK_HOUR    = 9;
    private static final int PARAM_CLOCK_MIN      = 10;

    // Copies count chars from src into dst starting at offset; returns the new end offset.
    private static int copyChars(char[] dst, char[] src, int offset, int count) {
        // dst needs room for offset + count chars and src needs at least count chars, or an
        // ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < count; i++) dst[offset + i] = src[i];
        return offset + count;
    }

    /**
     * A currentMode outside 1-4 resets nothing and leaves the status text unchanged.
     */
    public static void advanceMode() {
        int finished = 0;
        int count = bonus;
        switch (currentMode) {
            case MODE_PIPES:
                resetState();
                initPipesLevel(0);
                finished = 1;
                break;
            case MODE_WIRES:
                resetState();
                initWiresLevel(0);
                finished = 1;
                break;
            case MODE_DIALS:
                resetState();
                unpackBoard(0);
                findTargetCell();
                finished = 1;
                break;
            case MODE_COGS:
                resetState();
                restoreState(0);
                finished = 1;
                break;
        }
        if (finished != 0) {
            statusShown = 1;
            // Both arguments are the same value, so the first number in the status is always 0 on
            // this path.
            formatStatus(count, count);
        }
    }

    /**
     * The buffers are filled with no bounds checks, so nameBuffer and hudBuffer must hold the
     * label, separators and both numbers. The name line shows collected minus levelSize, then the
     * total: formatStatus(2, 7) writes the difference 5 and then 7.
     */
    private static void formatStatus(int levelSize, int collected) {
        scoreDelta = levelSize;
        bonus = collected;
        nameLength = TextTable.writeText(nameBuffer, 0, 13, 0);
        nameBuffer[nameLength] = ' '; nameLength++;
        int temp = collected - levelSize;
        int nameLen = TextTable.formatNumber(temp, 3, 0);
        nameLength = copyChars(nameBuffer, TextTable.numberChars, nameLength, nameLen);
        nameBuffer[nameLength] = '/'; nameLength++;
        int bLen = TextTable.formatNumber(bonus, 3, 0);
        nameLength = copyChars(nameBuffer, TextTable.numberChars, nameLength, bLen);
        hudPos = TextTable.writeText(hudBuffer, 0, 14, 0);
        hudBuffer[hudPos] = ' '; hudPos++;
        // The stored best level is zero-based. setSlot caps it at 24, so the displayed value never
        // goes past TOTAL_LEVELS.
        bLen = TextTable.formatNumber(bestLevels[currentMode] + 1, 3, 0);
        hudPos = copyChars(hudBuffer, TextTable.numberChars, hudPos, bLen);
        hudBuffer[hudPos] = '/'; hudPos++;
        bLen = TextTable.formatNumber(TOTAL_LEVELS, 3, 0);
        hudPos = copyChars(hudBuffer, TextTable.numberChars, hudPos, bLen);
    }

    public static void setSlot(int stage, int value) {
        bestLevels[stage] = value;
        // Only the upper end is clamped, to the last zero-based level of 25. Negative values are
        // stored as given. A stage outside 0-4 throws ArrayIndexOutOfBoundsException.
        if (bestLevels[stage] >= 24) bestLevels[stage] = 24;
    }

    /**
     * The index must be 0-4, the length of bestLevels.
     */
    public static int getSlot(int index) {
        return bestLevels[index];
    }

    /**
     * Only stage 0 loads anything here. Other stages return without touching the fields.
     */
    private static void loadPipeImages(int stage) {
        try {
            switch (stage) {
                case SCENE_IDLE:
                    pipeData = SpriteData.loadData("/pipes_mb.mbn");
                    // The frame count in the data decides how many numbered images are loaded. A
                    // count of 0 leaves an empty array.
                    int count = SpriteData.frameCount(pipeData);
                    fontImages = new Image[count];
                    for (int i = 0; i < count; i++) {
                        fontImages[i] = ResourceLoader.loadImage("/pipes_mb" + i + ".png");
                    }
                    return;
            }
        } catch (Exception exception) {
            errorFlag = 1;
        } catch (OutOfMemoryError outOfMemoryError) {
            errorFlag = 1;
        } catch (Error error) {
            errorFlag = 1;
        }
    }

    private static void loadWireImages(int stage) {
        try {
            switch (stage) {
                case SCENE_IDLE:
                    hudSpriteBytes = SpriteData.loadData("/wire_misc_mb.mbn");
                    hudSprites = new Image[1];
                    hudSprites[0] = ResourceLoader.loadImage("/wire_misc_mb.png");
                    return;
                case SCENE_START:
                    pieceBytes = SpriteData.loadData("/wires_mb.mbn");
                    byte[] wiresImageBytes = ResourceLoader.loadBytes("/wires_mb.png");
                    byte[] wiresPaletteBytes = ResourceLoader.loadBytes("/wires_mbpal.bin");
                    pieceImages = new Image[5][1];
                    // Five images are built from the same PNG bytes, one for each palette index
                    // 0-4.
                    for (int i = 0; i < 5; i++) {
                        pieceImages[i][0] = SpriteData.paletteImage(wiresImageBytes, wiresPaletteBytes, 375, i);
                    }
                    return;
                case SCENE_COUNTDOWN:
                    overlayBytes = SpriteData.loadData("/valves_mb.mbn");
                    byte[] valveImageBytes = ResourceLoader.loadBytes("/valves_mb.png");
                    byte[] valvePaletteBytes = ResourceLoader.loadBytes("/valves_mbpal.bin");
                    pieceOverlays = new Image[5][1];
                    for (int i = 0; i < 5; i++) {
                        pieceOverlays[i][0] = SpriteData.paletteImage(valveImageBytes, valvePaletteBytes, 922, i);
                    }
                    return;
            }
        } catch (Exception exception) {
            errorFlag = 1;
        } catch (OutOfMemoryError outOfMemoryError) {
            errorFlag = 1;
        } catch (Error error) {
            errorFlag = 1;
        }
    }

    private static int getValveRowY(int cellType) {
        // Pixel Y of the row holding cellType, or 0 when it has none.
        int row = valveRowOf(cellType);
        if (row == -1) return 0;
        // Row 2 gives 68. The smallest real result is 28, so 0 never collides with a real row.
        return 28 + row * 20;
    }

    private static int getPipeRowY(int cellType) {
        // Pixel Y of the row holding cellType, or 0 when it has none.
        int row = pipeRowOf(cellType);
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
     * The table is symmetric (state 1 with corner 3 equals state 3 with corner 1, and so on), so
     * swapping the two arguments gives the same mask.
     */
    private static int getConnectionMask(int state, int corner) {
        // Fixed lookup table indexed by state (0-3) and corner (0-3);
        // anything outside gives 0.
        int result = 0;
        switch (state) {
            case 0:
                switch (corner) {
                    case 0: result = 0; break;
                    case 1: result = 5; break;
                    case 2: result = 0; break;
                    case 3: result = 4; break;
                }
                break;
            case 1:
                switch (corner) {
                    case 0: result = 5; break;
                    case 1: result = 1; break;
                    case 2: result = 3; break;
                    case 3: result = 1; break;
                }
                break;
            case 2:
                switch (corner) {
                    case 0: result = 0; break;
                    case 1: result = 3; break;
                    case 2: result = 0; break;
                    case 3: result = 2; break;
                }
                break;
            case 3:
                switch (corner) {
                    case 0: result = 4; break;
                    case 1: result = 1; break;
                    case 2: result = 2; break;
                    case 3: result = 1; break;
                }
                break;
        }
        return result;
    }

    private static int getStepOffset(int direction) {
        // Maps a 1-based code (1-3) to an offset of 0, 3 or 6; other values give 0.
        int offset = 0;
        // This is the same as (direction - 1) * 3 for direction 1-3; for example, 3 gives 6.
        switch (direction) {
            case 1: offset = 0; break;
            case 2: offset = 3; break;
            case 3: offset = 6; break;
        }
        return offset;
    }

    private static int getSwayOffset(int state) {
        // Returns a 0-2 frame that advances every 2 ticks of animTick over a
        // 6-tick cycle. State 0 gives 0; a negative state reverses the order
        // (2 - value).
        int frame;
        if (state != 0) {
            // This stays in 0-2 only while animTick is non-negative. Java's % keeps the sign, so
            // animTick -5 gives -2. With animTick 10, (10 % 6) / 2 = 2.
            frame = (animTick % 6) / 2;
        } else {
            frame = 0;
        }
        if (state < 0) {
            frame = 2 - frame;
        }
        return frame;
    }

    /**
     * Each call loads one stage. A failure partway leaves the fields assigned before it in place
     * and sets errorFlag to 1.
     */
    private static void loadLevelImages(int stage) {
        try {
            switch (stage) {
                case SCENE_IDLE:
                    backgroundImage2 = ResourceLoader.loadImage("/puzbg.png");
                    break;
                case SCENE_START:
                    bgData = SpriteData.loadData("/info_box_mb.mbn");
                    bgImages = new Image[1];
                    bgImages[0] = ResourceLoader.loadImage("/info_box_mb.png");
                    break;
                case SCENE_COUNTDOWN:
                    boardBytes = SpriteData.loadData("/puzzle_border_mb.mbn");
                    int count = SpriteData.frameCount(boardBytes);
                    boardImages = new Image[count];
                    for (int i = 0; i < count; i++) {
                        boardImages[i] = ResourceLoader.loadImage("/puzzle_border" + i + "_mb.png");
                    }
                    break;
            }
        } catch (Exception exception) {
            errorFlag = 1;
        } catch (OutOfMemoryError outOfMemoryError) {
            errorFlag = 1;
        } catch (Error error) {
            errorFlag = 1;
        }
        // Mode assets load after the shared ones even when the shared step failed and set
        // errorFlag. A mode with no case for this stage loads nothing extra.
        switch (currentMode) {
            case MODE_PIPES:
                loadPipeImages(stage);
                return;
            case MODE_WIRES:
                loadWireImages(stage);
                return;
            case MODE_DIALS:
                try {
                    switch (stage) {
                        case SCENE_IDLE:
                            break;
                        case SCENE_START:
                            // The array is created before any load. If a load throws, the array
                            // stays with null entries and only errorFlag records the failure.
                            carImages = new Image[3][1];
                            animData2 = SpriteData.loadData("/dials_mb.mbn");
                            byte[] dialsImageBytes = ResourceLoader.loadBytes("/dials_mb.png");
                            byte[] dialsPaletteBytes = ResourceLoader.loadBytes("/dials_mbpal.bin");
                            carImages[0][0] = SpriteData.paletteImage(dialsImageBytes, dialsPaletteBytes, 1213, 0);
                            carImages[1][0] = SpriteData.paletteImage(dialsImageBytes, dialsPaletteBytes, 1213, 1);
                            carImages[2][0] = SpriteData.paletteImage(dialsImageBytes, dialsPaletteBytes, 1213, 2);
                            break;
                        case SCENE_COUNTDOWN:
                            cursorBytes = SpriteData.loadData("/gems_mb.mbn");
                            cursorImages = new Image[1];
                            cursorImages[0] = ResourceLoader.loadImage("/gems_mb.png");
                            break;
                    }
                } catch (Exception exception) {
                    errorFlag = 1;
                } catch (OutOfMemoryError outOfMemoryError) {
                    errorFlag = 1;
                } catch (Error e) {
                    errorFlag = 1;
                }
                return;
            case MODE_COGS:
                try {
                    switch (stage) {
                        case SCENE_IDLE:
                            break;
                        case SCENE_START:
                            cogData = SpriteData.loadData("/cogs_mb.mbn");
                            byte[] cogsImageBytes = ResourceLoader.loadBytes("/cogs_mb.png");
                            byte[] cogsPaletteBytes = ResourceLoader.loadBytes("/cogs_mbpal.bin");
                            bulletImages = new Image[1];
                            cogAltImages = new Image[1];
                            bulletImages[0] = SpriteData.paletteImage(cogsImageBytes, cogsPaletteBytes, 3019, 0);
                            cogAltImages[0] = SpriteData.paletteImage(cogsImageBytes, cogsPaletteBytes, 3019, 1);
                            break;
                        case SCENE_COUNTDOWN:
                            flagBytes = SpriteData.loadData("/shadows_mb.mbn");
                            flagImages = new Image[1];
                            flagImages[0] = ResourceLoader.loadImage("/shadows_mb.png");
                            break;
                        // Only the cogs mode handles this stage. The shared switch above has no
                        // case for it.
                        case SCENE_RITUAL:
                            aiBytes = SpriteData.loadData("/cursors_mb.mbn");
                            byte[] cursorsImageBytes = ResourceLoader.loadBytes("/cursors_mb.png");
                            byte[] cursorsPaletteBytes = ResourceLoader.loadBytes("/cursors_mbpal.bin");
                            aiImages = new Image[1];
                            aiOverlayImages = new Image[1];
                            aiImages[0] = SpriteData.paletteImage(cursorsImageBytes, cursorsPaletteBytes, 761, 0);
                            aiOverlayImages[0] = SpriteData.paletteImage(cursorsImageBytes, cursorsPaletteBytes, 761, 1);
                            break;
                    }
                } catch (Exception exception) {
                    errorFlag = 1;
                } catch (OutOfMemoryError outOfMemoryError) {
                    errorFlag = 1;
                } catch (Error error) {
                    errorFlag = 1;
                }
                return;
        }
    }

    private static void setClipBounds(int left, int top, int width, int height) {
        boardX = left;
        boardY = top;
        boardWidth = width;
        boardHeight = height;
    }

    private static void resetGame2() {
        // The tables must be allocated before this runs: at least 17 params, 16 entries in each of
        // the three shot and flow tables, 320 entities and 96 slot ints.
        for (int i = 0; i < 17; i++) paramTable[i] = 0;
        for (int i = 0; i < 16; i++) {
            bulletData[i] = 0;
            flowLevels[i] = 0;
            enemyShots[i] = 0;
        }
        for (int i = 0; i < 320; i++) entities[i] = 0;
        entityIndex = 0;
        // Every slot record is three ints wide; -1 marks it free.
        for (int i = 0; i < 32; i++) slotIndices[i * 3] = -1;
        slotCursor = 0;
        setStage(0);
        // These entries are written after setStage(0), so they replace anything that call stored
        // at the same indices.
        paramTable[PARAM_SPEED] = 768;
        paramTable[6] = 128;
        paramTable[PARAM_CLOCK_MIN] = 1000;
        paramTable[PARAM_CLOCK_HOUR] = 1000;
        paramTable[3] = 496;
        paramTable[PARAM_BG_OFFSET] = 128;
        paramTable[5] = 64;
        // The level byte is shifted into the upper 16 bits, so a stored 3 gives 196608. The byte
        // is signed, so values above 127 in the data come out negative. Only an exact 0 is
        // replaced, by 262144 (4 << 16).
        endDistance = levelData[levelIndex * 6 + 2] << 16;
        if (endDistance == 0) endDistance = 262144;
        multiplier = 1;
        nextPatternAt = 32768;
        introStep = 3;
        spawnInterval = 40;
        bonusTimer = 0;
        scoreTotal = 0;
        frameCounter = 0;
        difficultyFlag = 0;
        // Bit 2 of accumulatedTime, so the flag is 0 or 1. For example, 4 gives 1, 8 gives 0 and
        // 12 gives 1.
        difficultyFlag = difficultyFlag + ((accumulatedTime >> 2) & 1);
        nextTypeTwoAt = 32768;
        maxAngle = 40960;
        bonusCounter = 0;
    }
}
