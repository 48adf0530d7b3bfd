import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {

    private static byte[] resourceData;

    private static int accumulatedTime;

    private static int cameraX2;

    private static int[] cellFlags = new int[6];

    public static byte[] options = new byte[16];

    public static int gameMode;

    public static byte[] appPropertyData = new byte[1280];

    public static int gameState;

    public static int[] player;

    public static boolean active;

    private static int[] routeTable;
    private static byte[][] tileMaps;
    private static byte[] levelData;
    private static boolean loaded;
    private static int[] poseState;
    private static byte[] stateBytes;
    private static boolean drawMarker;
    private static boolean paused;
    private static int[] markerPos;
    private static boolean markerDrawn;
    private static int[] counters;
    private static int[] lineTarget;
    private static int[] timers;
    private static int[] positions;
    private static int[] flagsTable;
    private static int[] trackPoints;
    private static int[] trackSegments;
    private static int segmentCount;
    private static boolean cameraSnap;

    private static int shakeAmount = 0;

    private static int menuDelay;

    private static int passwordSum;

    /**
     * Each entry times 5 is the extra gap before the matching glyph of the scrolling text; its 45
     * entries match that loop's bound.
     */
    private static int[] codeTable = {
        0, 3, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, 0, 2, 0, 0, 2, 0, 2, 0,
        0, 2, 0, 2, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0, 1
    };

    private static int[] cameraState;
    private static int[] cameraTarget;
    private static int cameraIndex;
    private static Image[] tileImages;
    private static Image[] laraImages;
    private static byte[] laraData;
    private static Image holdImage;
    private static byte[] holdData;
    private static short[] animTable;
    private static int[] cameraState2 = null;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int[] boardCells;
    private static int lastIndex2;
    private static int[] cellState;
    private static int defaultSelection;
    private static boolean flipped;
    private static boolean placing;
    private static int[] board;
    private static int animFrames;
    private static int pendingRotation;
    private static int[] cellTableR;
    private static int circleCount;
    private static int activeCircle;
    private static int enemyAnimTick;
    public static int currentMode = 0;
    private static int finished;
    private static int animTick;
    private static boolean dialogOpen;
    private static int cursorCell;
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
    /**
     * 12 points, 30 degrees apart, on a circle of radius 12, clockwise from the top.
     */
    private static int[][] offsetTable = {{0, -12}, {6, -11}, {11, -6}, {12, 0}, {11, 6}, {6, 11}, {0, 12}, {-6, 11},
            {-11, 6}, {-12, 0}, {-11, -6}, {-6, -11}};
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
    private static int boardX = 0;
    private static int boardY = 0;
    private static int boardWidth = 0;
    private static int boardHeight = 0;
    private static int[] paramTable;
    private static int[] bulletData;
    private static int[] flowLevels;
    private static int[] enemyShots;
    private static int[] entities;
    private static int[] slotIndices;
    private static int trailIndex;
    private static Image atvImage;
    private static short[] atvTable;
    private static int[] atvStates;
    private static int atvCount;

    /**
     * Draws one frame for the current gameMode; modes 0 and 4 end in the scrolling tile map and
     * camera unless an earlier branch returns.
     */
    private static void drawScreen(Graphics graphics) {
        int alpha;

        switch (gameMode) {

        case 0:
            if (gameState == 5) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);

                // Scrolls 40 pixels per 1024 time units; 512 units since the last frame moves the
                // text 20 pixels. cameraX2 holds the time of that frame here.
                menuDelay -= 40 * (accumulatedTime - cameraX2) >> 10;
                cameraX2 = accumulatedTime;
                alpha = menuDelay;
                // Glyph i is drawn after an extra gap of 5 pixels per unit of codeTable[i], and
                // only inside x 44 to 175; the loop stops at the right edge or after the table's
                // 45 entries.
                for (int i = 0; i < 45 && alpha < 176; alpha += codeTable[i++] * 5 + TextUtil.glyphSpacing()) {
                    if (alpha + codeTable[i] * 5 >= 44 && alpha + codeTable[i] * 5 < 176) {
                        TextUtil.drawText(graphics, alpha + codeTable[i] * 5, 47, i);
                    }
                }

                // Once the text has moved past passwordSum the screen moves on to state 1.
                if (menuDelay < passwordSum) {
                    gameState = 1;
                    changeState(4);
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
                    Utils.drawTile(graphics, backgroundImage2, bgX, bgY - variant * 60, bgX, bgY);
                }
            }

            int left = boardX + 4;
            int top = boardY + 4;
            int right = (left + boardWidth) - 4;
            int bottom = (top + boardHeight) - 4;
            for (int edgeX = left + 4; edgeX < right; edgeX += 8) {
                Utils.drawFrame(graphics, boardImages, 0, boardBytes, 1, edgeX, top);
                Utils.drawFrame(graphics, boardImages, 0, boardBytes, 1, edgeX, bottom);
            }

            for (int edgeY = top + 4; edgeY < bottom; edgeY += 8) {
                Utils.drawFrame(graphics, boardImages, 0, boardBytes, 3, left, edgeY);
                Utils.drawFrame(graphics, boardImages, 0, boardBytes, 3, right, edgeY);
            }

            // Corners are drawn after the edges so they cover the edge ends.
            Utils.drawFrame(graphics, boardImages, 0, boardBytes, 0, left, top);
            Utils.drawFrame(graphics, boardImages, 0, boardBytes, 2, right, top);
            Utils.drawFrame(graphics, boardImages, 0, boardBytes, 4, left, bottom);
            Utils.drawFrame(graphics, boardImages, 0, boardBytes, 5, right, bottom);

            switch (currentMode) {

            case 1: {
                for (int col = 0; col <= 4; col++) {
                    for (int rowIndex = 0; rowIndex <= 4; rowIndex++) {
                        int cell = (rowIndex * 5) + col;
                        int cellX = 30 + col * 30;
                        int cellY = 36 + rowIndex * 30;
                        int frame = 0;
                        int pipes;
                        // The low four bits are the cell's open sides, mapped to one of eleven
                        // pipe frames; cells with no open side are not drawn.
                        switch (pipes = boardCells[cell] & 0xf) {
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
                        if ((boardCells[cell] & 0x10) != 0) {
                            frame += 11;
                        }
                        // Bit 5 replaces single-opening cells with four-frame groups from 34,
                        // stepped by bits 8 to 11 when bit 4 is set, so those bits must stay below
                        // 4.
                        if ((boardCells[cell] & 0x20) != 0) {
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
                            if ((boardCells[cell] & 0x10) != 0) {
                                frame += (boardCells[cell] & 0xf00) >>> 8;
                            }
                        }
                        // Checked last, so bit 6 wins over bit 5; it animates through three
                        // frames, each held for three ticks.
                        if ((boardCells[cell] & 0x40) != 0) {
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
                            frame += (animTick % 9) / 3;
                        }
                        if ((boardCells[cell] & 0xf) != 0) {
                            Utils.drawFrame(graphics, fontImages, 0, pipeData, frame, cellX, cellY);
                        }
                    }
                }

                int cursorCol = cursorCell % 5;
                int cursorRow = cursorCell / 5;
                Utils.drawFrame(graphics, fontImages, 0, pipeData, 50, 30 + cursorCol * 30, 36 + cursorRow * 30);
                break;
            }

            case 2: {
                graphics.setClip(0, 0, 176, 220);
                int selection = !isCursorLocked(cursorCell) ? cursorCell : defaultSelection;
                for (int cell = 0; cell < 24; cell++) {
                    int linked = (cellState[cell] & 0xff0) >>> 4;
                    // A partner field of 0 counts as no link, as does a colour of 0.
                    if ((cellState[cell] & 0xf) == 0 || linked == 0) {
                        continue;
                    }
                    int to = (cellState[cell] & 0xff0) >>> 4;
                    int color = toZeroBasedIndex(cellState[cell] & 0xf);
                    // The link being dragged from lastIndex2 ends at the cursor instead, or at
                    // defaultSelection while the cursor cell is locked.
                    int start = cell != lastIndex2 ? cell : selection;
                    int end = to != lastIndex2 ? to : selection;
                    // Each link is drawn only from its lower-numbered end, and not at all while
                    // both ends sit on the dragged cursor position.
                    if (selection == start && selection == end || start > end) {
                        continue;
                    }
                    int startDir = getDirection(start);
                    int endDir = getDirection(end);
                    int startCol = getCellCol(start);
                    int startRow = getCellRow(start);
                    int endCol = getCellCol(end);
                    int endRow = getCellRow(end);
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
                    int dir = getPairedDirection(startDir);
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
                            Utils.drawFrame(graphics, pieceImages[color], 0, pieceBytes,
                                    getConnectionMask(getPairedDirection(dir), turn), 28 + col * 20, 34 + row * 20);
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
                                    Utils.drawFrame(graphics, pieceImages[color], 0, pieceBytes,
                                            getConnectionMask(getPairedDirection(turn), endDir), pieceX, pieceY);
                                } else {
                                    Utils.drawFrame(graphics, pieceImages[color], 0, pieceBytes, turnStraight, pieceX,
                                            pieceY);
                                }
                            }
                            break;
                        }
                        int pieceX = 28 + col * 20;
                        int pieceY = 34 + row * 20;
                        if (col != cornerCol || row != cornerRow) {
                            if (col == startCol && row == startRow) {
                                Utils.drawFrame(graphics, pieceImages[color], 0, pieceBytes,
                                        getConnectionMask(startDir, dir), pieceX, pieceY);
                            } else {
                                Utils.drawFrame(graphics, pieceImages[color], 0, pieceBytes, straight, pieceX, pieceY);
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
                    int cellX = getPipeRowY(cell);
                    int cellY = getValveRowY(cell);
                    Utils.drawFrame(graphics, hudSprites, 0, hudSpriteBytes, 5, cellX, cellY);
                    int color;
                    if ((color = cellState[cell] & 0xf) == 0) {
                        continue;
                    }
                    switch (getDirection(cell)) {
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
                    Utils.drawFrame(graphics, pieceOverlays[colorIndex], 0, overlayBytes, frame, cellX, cellY);
                }

                for (int cell = 0; cell < 24; cell++) {
                    if (cell == cursorCell) {
                        int cellX = getPipeRowY(cell);
                        int cellY = getValveRowY(cell);
                        int cursorFrame = lastIndex2 != -1 ? 4 : 3;
                        Utils.drawFrame(graphics, hudSprites, 0, hudSpriteBytes, cursorFrame, cellX, cellY);
                    }
                }

                break;
            }

            case 3: {
                int shadowX = -1;
                for (int col = 0; col < 5; col++) {
                    int shadowY = 14;
                    for (int rowIndex = 0; rowIndex < 5; rowIndex++) {
                        int type;
                        // Shadows are drawn in a pass of their own, so no piece is covered by a
                        // neighbour's shadow.
                        if ((type = board[(rowIndex * 5 + col) * 7 + 4]) != 0 && type != 1 && type != 4) {
                            Utils.drawFrame(graphics, cursorImages, 0, cursorBytes, 0, shadowX, shadowY);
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
                        if ((type = board[cell * 7 + 4]) != 0 && type != 1) {
                            int drawY = pieceY;
                            int drawX = pieceX;
                            if (board[cell * 7 + 4] == 4) {
                                // Each non-zero side is drawn displaced 13 pixels toward that
                                // side; a side whose neighbour is linked uses the three animated
                                // frames from 13 instead of its value.
                                for (int side = 0; side < 4; side++) {
                                    int value;
                                    if ((value = board[cell * 7 + side]) != 0) {
                                        boolean linked = isLinked(neighborCell(cell, side));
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
                                            frame = 13 + animTick % 9 / 3;
                                        }
                                        Utils.drawFrame(graphics, cursorImages, 0, cursorBytes, frame, drawX, drawY);
                                    }
                                }
                            } else {
                                int spin = board[cell * 7 + 5];
                                int phase = 0;
                                // phase runs 0 to 2 as animFrames runs 0 to 8, counting up for
                                // negative spin and down for positive, and stays 0 while placing.
                                if (spin != 0 && !placing) {
                                    if (spin < 0) {
                                        phase = animFrames / 3;
                                    } else {
                                        phase = 2 - animFrames / 3;
                                    }
                                }
                                int variant;
                                if (isLinked(cell)) {
                                    variant = 2;
                                } else if (board[cell * 7 + 4] == 3) {
                                    variant = 1;
                                } else {
                                    variant = 0;
                                }
                                Utils.drawFrame(graphics, carImages[variant], 0, animData2, phase, drawX, drawY);
                                if (board[cell * 7 + 4] == 3) {
                                    Utils.drawFrame(graphics, cursorImages, 0, cursorBytes, 18, drawX, drawY);
                                }
                                for (int side = 0; side < 4; side++) {
                                    int value = board[cell * 7 + side];
                                    int slot;
                                    // offsetTable has 12 points 30 degrees apart on a 12-pixel
                                    // circle, clockwise from the top, and each side starts three
                                    // points after the one before; for negative spin the start
                                    // moves back one side, and side 0 at phase 1 gives -2, wrapped
                                    // to 10.
                                    if (spin >= 0) {
                                        slot = phase + (side * 3);
                                    } else if ((slot = (side - 1) * 3 + phase) < 0) {
                                        slot += 12;
                                    }
                                    int offsetX = offsetTable[slot][0];
                                    int offsetY = offsetTable[slot][1];
                                    Utils.drawFrame(graphics, cursorImages, 0, cursorBytes, value + 1 - 1,
                                            drawX + offsetX, drawY + offsetY);
                                }
                            }
                        }
                        pieceY += 41;
                    }
                    pieceX += 41;
                }

                int cursorX = -1 + cursorCell % 5 * 41;
                int cursorY = 14 + cursorCell / 5 * 41;
                int cursorFrame = flipped ? 17 : 16;
                Utils.drawFrame(graphics, cursorImages, 0, cursorBytes, cursorFrame, cursorX, cursorY);
                break;
            }

            case 4: {
                // Flags go underneath, then the cogs with frame 12 on top, so circles that overlap
                // stay layered the same way; positions are stored in 1/128 pixel.
                for (int circle = 0; circle < circleCount; circle++) {
                    int circleX = cellTableR[circle * 5] / 128;
                    int circleY = cellTableR[circle * 5 + 1] / 128;
                    if (cellTableR[circle * 5 + 2] != 0) {
                        int step = getStepOffset(cellTableR[circle * 5 + 2]);
                        int sway = getSwayOffset(cellTableR[circle * 5 + 3]);
                        Utils.drawFrame(graphics, flagImages, 0, flagBytes, step + sway, circleX, circleY);
                    }
                }

                for (int circle = 0; circle < circleCount; circle++) {
                    int circleX = cellTableR[circle * 5] / 128;
                    int circleY = cellTableR[circle * 5 + 1] / 128;
                    if (cellTableR[circle * 5 + 2] != 0) {
                        int frame = getStepOffset(cellTableR[circle * 5 + 2]) + getSwayOffset(cellTableR[circle * 5 + 3]);
                        // Circle 0 and the active circle use the other cog images.
                        if (circle != 0 && circle != activeCircle) {
                            Utils.drawFrame(graphics, bulletImages, 0, cogData, frame, circleX, circleY);
                        } else {
                            Utils.drawFrame(graphics, cogAltImages, 0, cogData, frame, circleX, circleY);
                        }
                    }
                    Utils.drawFrame(graphics, flagImages, 0, flagBytes, 12, circleX, circleY);
                }

                Utils.drawFrame(graphics, flagImages, 0, flagBytes, 9 + enemyAnimTick / 3, 21, 55);
                for (int circle = 0; circle < circleCount; circle++) {
                    int circleX = cellTableR[circle * 5] / 128;
                    int circleY = cellTableR[circle * 5 + 1] / 128;
                    if (cursorCell == circle || pendingRotation == circle) {
                        int frame;
                        switch (cellTableR[circle * 5 + 2]) {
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
                        if (cursorCell == circle) {
                            Utils.drawFrame(graphics, aiImages, 0, aiBytes, frame, circleX, circleY);
                        }
                        if (pendingRotation == circle) {
                            Utils.drawFrame(graphics, aiOverlayImages, 0, aiBytes, frame, circleX, circleY);
                        }
                    }
                }

                break;
            }

            default:
                break;
            }

            int barX = 18;
            Utils.drawFrame(graphics, bgImages, 0, bgData, 0, 18, 10);
            for (int segment = 0; segment < 7; segment++) {
                barX += 18;
                Utils.drawFrame(graphics, bgImages, 0, bgData, 1, barX, 10);
            }

            barX += 18;
            Utils.drawFrame(graphics, bgImages, 0, bgData, 2, barX, 10);
            TextUtil.drawChars(18, 14, 1, nameBuffer, 0, nameLength, 0, 36);
            if (!dialogOpen) {
                TextUtil.drawChars(162, 14, 1, hudBuffer, 0, hudPos, 0, 40);
            }

            int messageFrame = 0;
            switch (finished) {

            case 2:
                // bestLevels is indexed by currentMode, so the mode must stay 0 to 4; every fifth
                // level picks message frame 2.
                if ((bestLevels[currentMode] + 1) % 5 == 0) {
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
            if (finished != 1) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0x7f7f7f);
                graphics.fillRect(38, 98, 100, 40);
                graphics.setColor(0x3f3f3f);
                graphics.drawRect(38, 98, 100, 40);
                TextUtil.drawText(graphics, 110, 10, messageFrame);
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

            short tileWidth = atvTable[0];
            short tileHeight = atvTable[1];
            // The ground scrolls at half the world speed and starts one partial tile to the left,
            // so the screen is covered from x 0.
            for (int tileX = -(((paramTable[0] >> 1) * 176 >> 12) % tileWidth); tileX < 176; tileX += tileWidth) {
                graphics.setClip(0, 0, 176, 220);
                Utils.drawClip(graphics, atvImage, atvTable, 0, tileX, 70 - tileHeight);
            }

            for (int slot = 0; slot < 16; slot++) {
                if (bulletData[slot] > 0) {
                    graphics.setClip(0, 0, 176, 220);
                    // 4096 world units span the 176-pixel width and the view starts 1024 units
                    // behind paramTable[0]; a shot level with it is drawn at x 44.
                    int shotX = (bulletData[slot] - paramTable[0] + 1024) * 176 >> 12;
                    Utils.drawClip(graphics, atvImage, atvTable, 1, shotX, 75);
                }

                if (flowLevels[slot] > 0) {
                    graphics.setClip(0, 0, 176, 220);
                    int flowX = projectX(flowLevels[slot]);
                    Utils.drawClip(graphics, atvImage, atvTable, 1, flowX, 94);
                }
            }

            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0xa0a0a0);
            // the trail is a ring buffer of 32 points, three values each
            int index = (trailIndex + 1 & 0x1f) * 3;
            for (int segment = 0; segment < 31; segment++) {
                point[0] = slotIndices[index];
                point[1] = slotIndices[index + 1];
                point[2] = slotIndices[index + 2];
                index += 3;
                if (index >= 96) {
                    index = 0;
                }
                // -1 marks an unused trail point, and no segment is drawn to or from one.
                if (point[0] != -1 && slotIndices[index] != -1) {
                    int fromX = projectX(point[0]);
                    int fromY = projectY(point[1], point[2]);
                    int toX = projectX(slotIndices[index]);
                    int toY = projectY(slotIndices[index + 1], slotIndices[index + 2]);
                    if (toX > 0) {
                        graphics.drawLine(fromX, fromY - 1, toX, toY - 1);
                        graphics.drawLine(fromX, fromY + 1, toX, toY + 1);
                    }
                }
            }

            for (int i = 0; i < atvCount; i++) {
                graphics.setClip(0, 0, 176, 220);
                // The high byte picks what to draw and the low byte which entity, ten ints per
                // entity; drawing follows atvStates order, which sets the overlap.
                switch (atvStates[i] & 0xff00) {

                case 0: {
                    int entity = (atvStates[i] & 0xff) * 10;
                    int spriteX = projectX(entities[entity]);
                    int spriteY = projectY(entities[entity + 1], entities[entity + 2]);
                    Utils.drawClip(graphics, atvImage, atvTable, entities[entity + 9], spriteX, spriteY);
                    break;
                }

                case 256: {
                    int entity = (atvStates[i] & 0xff) * 10;
                    int spriteX = projectX(entities[entity]);
                    int spriteY = projectY(entities[entity + 1], 0);
                    Utils.drawClip(graphics, atvImage, atvTable, 9, spriteX, spriteY);
                    break;
                }

                case 512: {
                    int spriteX = projectX(paramTable[0]);
                    int spriteY = projectY(paramTable[1], paramTable[2]);
                    Utils.drawClip(graphics, atvImage, atvTable, paramTable[12] + paramTable[14], spriteX, spriteY);
                    break;
                }

                case 768: {
                    int spriteX = projectX(paramTable[0]);
                    int spriteY = projectY(paramTable[1], 0);
                    Utils.drawClip(graphics, atvImage, atvTable, 9, spriteX, spriteY);
                    break;
                }

                default:
                    break;
                }
            }

            for (int slot = 0; slot < 16; slot++) {
                if (enemyShots[slot] > 0) {
                    graphics.setClip(0, 0, 176, 220);
                    int shotX = projectX(enemyShots[slot]);
                    Utils.drawClip(graphics, atvImage, atvTable, 1, shotX, 182);
                }
            }

            return;
        }

        case 4:
            break;

        default:
            return;
        }

        if (gameState == 4) {
            TextUtil.drawMenu(graphics);
            return;
        }

        if (cameraTarget != null) {
            int targetX;
            int targetY;
            // cameraState[6] selects the target: 0 follows with a look-ahead lead, 1 aims at the
            // centre of the target box, 3 at its top, 4 at a fixed distance above it.
            if (cameraState[6] == 0) {
                int baseX = cameraTarget[cameraIndex];
                targetY = cameraTarget[cameraIndex + 1];
                if (cameraTarget[cameraIndex + 13] != 15 && cameraTarget[cameraIndex + 13] != 40
                        && cameraTarget[cameraIndex + 13] != 16) {
                    targetY -= cameraTarget[cameraIndex + 3];
                }
                int lead;
                // The lead grows with speed beyond 80 units, scaled by 32; for example a speed of
                // 100 gives a lead of 640. Below that the facing in slot 12 alone gives a lead of
                // 496 either way.
                if (cameraTarget[cameraIndex + 8] > 80) {
                    lead = cameraTarget[cameraIndex + 8] - 80 << 5;
                } else if (cameraTarget[cameraIndex + 8] < -80) {
                    lead = cameraTarget[cameraIndex + 8] + 80 << 5;
                } else if (cameraTarget[cameraIndex + 12] == 1) {
                    lead = 496;
                } else if (cameraTarget[cameraIndex + 12] == -1) {
                    lead = -496;
                } else {
                    lead = 0;
                }
                if (cameraTarget[cameraIndex + 13] == 38 || cameraTarget[cameraIndex + 13] == 42) {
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
                targetX = cameraTarget[cameraIndex];
                targetY = cameraTarget[cameraIndex + 1];
                if (cameraState[6] == 1) {
                    targetX += cameraTarget[cameraIndex + 2] >> 1;
                    targetY += cameraTarget[cameraIndex + 3] >> 1;
                } else if (cameraState[6] == 3) {
                    targetY -= cameraTarget[cameraIndex + 3] >> 1;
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
                if (((bits = Utils.random()) & 0x20) != 0) {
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
                // A shaking frame sets cameraSnap so the random offset is applied at once rather
                // than being smoothed away by the easing below.
                cameraSnap = true;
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
            if (!cameraSnap) {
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
        cameraSnap = false;
        graphics.setClip(0, 0, 176, 220);
        int viewX = cameraState[0];
        int viewY = cameraState[1];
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
        if ((target = backGraphics) == null) {
            offsetX = cameraState2[6] - viewX % 12;
            offsetY = cameraState2[7] - viewY % 12;
            columnsToDraw = 9;
            rowsToDraw = 0;
            target = graphics;
            direct = true;
            wrapWidth = cameraState2[8];
            // The view height is rounded up to whole 12-pixel tiles plus one pixel, giving one
            // spare row for the partial tile at the top; a 220-pixel view gives 229, which the
            // full redraw turns into 20 rows.
            wrapHeight = (cameraState2[9] + 12 - 1) / 12 * 12 + 1;
        } else {
            // With a back buffer the buffer is used as a wrap-around surface: offsets are the view
            // position modulo the buffer size, and only the columns and rows scrolled into view
            // since the last frame are redrawn, taken from the last view position in
            // cameraState2[4] and [5].
            offsetX = viewX % cameraState2[10];
            offsetY = viewY % cameraState2[11];
            columnsToDraw = viewX / 12 - cameraState2[4] / 12;
            rowsToDraw = viewY / 12 - cameraState2[5] / 12;
            if (columnsToDraw < 0) {
                columnsToDraw = -columnsToDraw;
            }
            if (rowsToDraw < 0) {
                rowsToDraw = -rowsToDraw;
            }
            wrapWidth = cameraState2[10];
            wrapHeight = cameraState2[11];
        }
        // a large jump redraws the whole view row by row
        if (columnsToDraw > 8 || rowsToDraw > 8) {
            columnsToDraw = 0;
            rowsToDraw = (wrapHeight + 12 - 1) / 12;
        }
        if (columnsToDraw > 0) {
            int drawX = offsetX / 12 * 12;
            int drawY = offsetY / 12 * 12;
            int tileCol = viewX / 12;
            int tileRow;
            int tileIndex = (tileRow = viewY / 12) * cameraState2[2] + tileCol;
            // When moving right the new columns are at the right edge of the view, so drawing
            // starts that many tiles before the rounded-up view width, wrapping inside the buffer,
            // and the map index and column are skipped forward by the same amount.
            if (viewX > cameraState2[4]) {
                if ((drawX += (cameraState2[8] + 12 - 1) / 12 * 12 - (columnsToDraw - 1) * 12) >= cameraState2[10]) {
                    drawX -= cameraState2[10];
                }
                int skip = (cameraState2[8] + 12 - 1) / 12 - (columnsToDraw - 1);
                tileIndex += skip;
                tileCol += skip;
            }
            int tileSet = cameraState2[1] & 0x3f;
            boolean skipEmpty = (cameraState2[1] & 0x80) != 0;
            int columnStart = tileIndex;
            for (int column = 0; column < columnsToDraw; column++, columnStart++) {
                int index = columnStart - cameraState2[2];
                int row = tileRow - 1;
                // A new column is drawn over the full buffer height, wrapping to the top of the
                // buffer when it passes the bottom edge.
                for (int count = cameraState2[11] / 12; count > 0; count--) {
                    index += cameraState2[2];
                    row++;
                    int height;
                    // Cells outside the map get height 0, so they draw the first strip of the tile
                    // image, or nothing when empty tiles are skipped.
                    if (tileCol >= 0 && row >= 0 && tileCol < cameraState2[2] && row < cameraState2[3]) {
                        // Map values are read two entries past the cell index, and each value
                        // times 12 selects a 12-pixel strip of the tile image; cameraState2[1]
                        // holds the tile set in its low six bits and a skip-empty flag in bit 7.
                        height = tileMaps[cameraState2[0]][index + 2] * 12;
                    } else {
                        height = 0;
                    }
                    if (height > 0 || !skipEmpty) {
                        target.setClip(drawX, drawY, 12, 12);
                        target.drawImage(tileImages[tileSet], drawX, drawY - height, 20);
                    }
                    drawY += 12;
                    if (drawY >= cameraState2[11]) {
                        drawY = 0;
                    }
                }
                tileCol++;
                drawX += 12;
                if (drawX >= cameraState2[10]) {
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
            int tileCol = viewX / 12;
            int tileRow;
            int rowStart = (tileRow = viewY / 12) * cameraState2[2] + tileCol;
            // Moving down in buffered mode places the new rows at the bottom of the view, in the
            // same way as the new columns on the right above.
            if (viewY > cameraState2[5] && !direct) {
                if ((drawY += (cameraState2[9] + 12 - 1) / 12 * 12 - (rowsToDraw - 1) * 12) >= cameraState2[11]) {
                    drawY -= cameraState2[11];
                }
                int skip = (cameraState2[9] + 12 - 1) / 12 - (rowsToDraw - 1);
                rowStart += skip * cameraState2[2];
                tileRow += skip;
            }
            int tileSet = cameraState2[1] & 0x3f;
            boolean skipEmpty = (cameraState2[1] & 0x80) != 0;
            int firstX = drawX;
            for (int rowCount = 0; rowCount < rowsToDraw; rowCount++, rowStart += cameraState2[2]) {
                int index = rowStart - 1;
                int x = firstX;
                int col = tileCol - 1;
                // The row ends only when x wraps back to firstX, so the span from wrapStartX to
                // wrapWidth must be a whole number of 12-pixel tiles; directly this holds because
                // both start at offsetX, in the buffer it needs a buffer width divisible by 12.
                do {
                    index++;
                    int height;
                    if (++col >= 0 && tileRow >= 0 && col < cameraState2[2] && tileRow < cameraState2[3]) {
                        height = tileMaps[cameraState2[0]][index + 2] * 12;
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
            graphics.setClip(cameraState2[6], cameraState2[7], cameraState2[8], cameraState2[9]);
            // A negative offset means the view is left of or above the map origin, and that strip
            // is filled black first.
            if (offsetY < 0) {
                graphics.setColor(0);
                graphics.fillRect(cameraState2[6], cameraState2[7], cameraState2[8], -offsetY);
            }
            if (offsetX < 0) {
                graphics.setColor(0);
                graphics.fillRect(cameraState2[6], cameraState2[7], -offsetX, cameraState2[9]);
            }
            graphics.drawImage(backBuffer, cameraState2[6] - offsetX, cameraState2[7] - offsetY, 20);
            graphics.drawImage(backBuffer, cameraState2[6] - offsetX + cameraState2[10], cameraState2[7] - offsetY, 20);
            graphics.drawImage(backBuffer, cameraState2[6] - offsetX, cameraState2[7] - offsetY + cameraState2[11], 20);
            graphics.drawImage(backBuffer, cameraState2[6] - offsetX + cameraState2[10],
                    cameraState2[7] - offsetY + cameraState2[11], 20);
        }
        // The view position is stored only after drawing, so next frame's scroll delta is measured
        // from what is now in the buffer.
        cameraState2[4] = viewX;
        cameraState2[5] = viewY;
        // The true passes draw behind the player and the false passes after it, on top.
        drawEffects(graphics, true);
        drawEntities(graphics, true);
        // Pose 29 hides the player, the line for pose 39 and the track points together.
        if (player[13] != 29) {
            if (player[13] == 39) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0xc0b010);
                graphics.drawLine((player[0] * 12 >> 8) - cameraState[0],
                        ((player[1] - player[3]) * 12 >> 8) - cameraState[1],
                        (lineTarget[0] * 12 >> 8) - cameraState[0], (lineTarget[1] * 12 >> 8) - cameraState[1]);
            }
            if (options[1] == 0) {
                for (int segment = 0; segment < segmentCount; segment++) {
                    int base = segment << 3;
                    // A segment is drawn only when its bounding box, top and left in slots 4 and 5
                    // and bottom and right in slots 6 and 7, overlaps the visible area; each
                    // segment takes eight ints and each point two.
                    if (trackSegments[base + 4] <= cameraState[11] && trackSegments[base + 6] >= cameraState[10]
                            && trackSegments[base + 5] <= cameraState[13] && trackSegments[base + 7] >= cameraState[12]) {
                        int pointIndex = trackSegments[base + 2] << 1;
                        for (int n = 0; n < trackSegments[base + 3] - 1; n++) {
                            int pointX = trackPoints[pointIndex];
                            int pointY = trackPoints[pointIndex + 1];
                            graphics.setClip(0, 0, 176, 220);
                            // (x + y) & 1 alternates the two frames from point to point.
                            Utils.drawAnchored(graphics, holdImage, holdData, pointX + pointY & 1,
                                    (pointX * 12 >> 8) - cameraState[0], (pointY * 12 >> 8) - cameraState[1], 6);
                            pointIndex += 2;
                        }
                    }
                }
            }
            int screenX = player[0] * 12 >> 8;
            int screenY = player[1] * 12 >> 8;
            int anim = player[6];
            int frame = player[4];
            int part = anim;
            int extraPart = 0;
            // Bit 0 of poseState[1] swaps the animation for one of the linked parts in frameLinks;
            // linked parts come in rows of five, and poseState[0] == 3 moves to the set six rows
            // further on.
            if ((poseState[1] & 1) != 0) {
                if ((animTable[anim * 6 + 5] & 8) != 0) {
                    int link = animTable[anim * 6 + 5] >> 8 & 0xff;
                    if (poseState[0] == 3) {
                        link += 6;
                    }
                    if ((poseState[1] & 4) != 0) {
                        part = frameLinks[link * 5 + 1];
                        extraPart = frameLinks[link * 5 + 3];
                    } else {
                        part = frameLinks[link * 5];
                        extraPart = frameLinks[link * 5 + 2];
                    }
                    // The linked part may be shorter than the current animation, so the frame is
                    // clamped to its last frame.
                    if (frame > animTable[part * 6 + 1]) {
                        frame = animTable[part * 6 + 1];
                    }
                }
            } else if ((poseState[1] & 0x18) != 0 && (animTable[anim * 6 + 5] & 8) != 0) {
                int link = animTable[anim * 6 + 5] >> 8 & 0xff;
                if (poseState[0] == 3) {
                    link += 6;
                }
                part = frameLinks[link * 5 + 4];
                if (frame > animTable[part * 6 + 1]) {
                    frame = animTable[part * 6 + 1];
                }
            }
            // An entry without flag bit 1 is followed by its counterpart for the other facing,
            // used when player[12] is 1; extraPart is moved along with it.
            if ((animTable[part * 6 + 5] & 2) == 0 && player[12] == 1) {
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
                Utils.drawFrame(graphics, laraImages, 0, laraData, animTable[part * 6] + frame,
                        screenX - cameraState[0], screenY - cameraState[1]);
            }
            if ((poseState[1] & 3) == 3) {
                if (extraPart > 1) {
                    Utils.drawFrame(graphics, laraImages, 0, laraData, animTable[extraPart * 6],
                            screenX - cameraState[0], screenY - cameraState[1]);
                }
                // Bit 1 is cleared after drawing, so the extra part appears on one frame only
                // until it is set again.
                poseState[1] &= ~2;
            }
            // The marker is drawn once per request, and markerDrawn records whether it appeared
            // this frame; animTable[216] is the first-frame field of entry 36.
            markerDrawn = drawMarker;
            if (drawMarker) {
                Utils.drawFrame(graphics, laraImages, 0, laraData, animTable[216],
                        (markerPos[0] * 12 >> 8) - cameraState[0], (markerPos[1] * 12 >> 8) - cameraState[1]);
                drawMarker = false;
            }
        }
        drawEntities(graphics, false);
        drawEffects(graphics, false);
    }
}
