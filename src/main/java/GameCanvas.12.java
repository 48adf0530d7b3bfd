import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding the shared game state in static fields. generate() builds a new puzzle for
 * currentMode.
 */
final class GameCanvas extends Canvas implements Runnable {
    private static byte[] data;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int menuIndex;
    private static int pendingAction = -1;
    private static int tickCount;
    private static int elapsed;
    private static boolean paused;
    private static int lastKey = -1;
    private static int keyState;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] slotValues = new int[6];
    public static int state;
    public static byte[] buffer = new byte[1280];
    public static int bufferLength;
    public static int[] values;
    public static int level;
    private static int[] scratch;
    public static int canvasWidth;
    public static int canvasHeight;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static byte[] fontData;
    private static int[] pixels;
    private static int[] animFrames;
    private static int[] animTimes;
    private static int[] animStates;
    private static Image[] images;
    /**
     * Per-cell bits: the low four are open sides (1 << dir), 16 is set by the refresh, 64 marks
     * the first source and 32 the other sources.
     */
    private static int[] boardCells;
    private static int[] gridB;
    private static int moveDelay;
    private static int lastIndex2;
    /**
     * Each of the 24 cells: color in bits 0 to 3, partner cell index in bits 4 to 11.
     */
    private static int[] cellState;
    private static int usedCount;
    private static int[] colorCells;
    private static int defaultSelection;
    /**
     * Two blocks of 24 cells, compared cell by cell when scoring.
     */
    private static int[] linkSnapshot;
    private static boolean flipped;
    private static boolean placing;
    // Seven ints per cell: four sides, then the cell kind at offset 4.
    private static int[] board;
    private static int attempts;
    /**
     * Layout: slots 0 to 3 hold junction cells, 4 to 7 exit cells (negated while used), 8 onward
     * the move list, and 82 to 88 one flag per color 0 to 6. During layout, slots 0 to 3 briefly
     * hold entry cells instead.
     */
    private static int[] puzzleData;
    private static int[] candidateList;
    // Five ints per circle: x, y, size, shift flag, saved size.
    private static int[] circles;
    private static int circleCount;
    private static int anchorCircle;
    private static int[] reachable;
    private static int[] savedCircles;
    public static int currentMode = 0;
    private static int finished;
    private static boolean dialogOpen;
    private static int cursorCell;
    private static int scoreDelta;
    private static int difficulty = 0;
    private static int[] bestLevels = {0, 0, 0, 0, 0};
    private static char[] nameBuffer;
    private static int nameLength;
    private static char[] hudBuffer;
    private static int hudPos;

    /**
     * Builds a fresh puzzle for currentMode, retrying until every acceptance check passes. It then
     * sets finished to 1. Modes 2 and 4 return from inside their loops.
     */
    public static void generate() {
        nameBuffer = new char[64];
        nameLength = 0;
        hudBuffer = new char[64];
        hudPos = 0;
        resetState();
        if (!dialogOpen) {
            int best = bestLevels[currentMode];
            // Difficulty comes from the best level in steps of five, so 12 gives 2. The tables
            // below cover 0 to 4. An open dialog keeps the previous difficulty.
            difficulty = best / 5;
        }

        switch (currentMode) {
            case 1:
                // The sizes fix the grids: 25 cells is 5x5, 175 is 25 cells of seven ints, and 125
                // is 25 circles of five ints.
                boardCells = new int[25];
                gridB = new int[50];
                break;
            case 2:
                colorCells = new int[49];
                cellState = new int[24];
                linkSnapshot = new int[48];
                break;
            case 3:
                board = new int[175];
                puzzleData = new int[89];
                candidateList = new int[50];
                break;
            case 4:
                circles = new int[125];
                reachable = new int[25];
                savedCircles = new int[254];
                break;
            default:
                break;
        }

        RandomSource.setSeed(System.currentTimeMillis());
        resetState();
        switch (currentMode) {
            case 1: {
                boolean generated;
                do {
                    for (int cell = 0; cell < 25; cell++) {
                        boardCells[cell] = 0;
                    }

                    moveDelay = 3;
                    formatStatus(0, 0);
                    int sourceCount = 0;
                    switch (difficulty) {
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
                    switch (difficulty) {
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
                    switch (difficulty) {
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
                    switch (difficulty) {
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

                    cursorCell = 0;

                    placeSources:
                    for (int placed = 0; placed < sourceCount; placed++) {
                        // The cell is drawn from the 5x5 grid, with index row * 5 + column.
                        int cell = randomInRange(0, 4) * 5 + randomInRange(0, 4);
                        if ((boardCells[cell] & 15) != 0) {
                            placed--;
                        } else {
                            int dir = randomBelow(4);
                            boardCells[cell] = 1 << dir;
                            int target = neighborIndex(cell, dir);
                            // A side pointing off the board gives back the cell itself. Such a
                            // source is dropped and the pick is retried.
                            if (target != cell) {
                                // A source may not touch another source.
                                for (int side = 0; side < 4; side++) {
                                    int neighbor = neighborIndex(cell, side);
                                    // The first source placed gets bit 64 and every later one bit
                                    // 32. Mask 96 tests for either.
                                    if ((boardCells[neighbor] & 96) != 0) {
                                        placed--;
                                        boardCells[cell] = 0;
                                        continue placeSources;
                                    }
                                }

                                if (placed == 0) {
                                    boardCells[cell] |= 64;
                                    continue;
                                }

                                boardCells[cell] |= 32;
                                continue;
                            }

                            placed--;
                            boardCells[cell] = 0;
                        }
                    }

                    // Every cell that is neither a source nor already sided starts fully open (15)
                    // before pruning.
                    for (int cell = 0; cell < 25; cell++) {
                        if ((boardCells[cell] & 15) == 0 && (boardCells[cell] & 96) == 0) {
                            boardCells[cell] = 15;
                        }
                    }

                    refreshBoard();
                    if (!isBoardValid()) {
                        generated = false;
                    } else {
                        // Greedy pruning: each non-source cell is emptied in turn and stays empty
                        // if the board is still valid. Later cells are tested with the earlier
                        // removals already in place.
                        for (int cell = 0; cell < 25; cell++) {
                            if ((boardCells[cell] & 96) == 0) {
                                int saved = boardCells[cell];
                                boardCells[cell] = 0;
                                refreshBoard();
                                if (!isBoardValid()) {
                                    boardCells[cell] = saved;
                                }
                            }
                        }

                        for (int cell = 0; cell < 25; cell++) {
                            if ((boardCells[cell] & 96) == 0 && (boardCells[cell] & 15) != 0) {
                                for (int side = 0; side < 4; side++) {
                                    int neighbor = neighborIndex(cell, side);
                                    if (cell == neighbor) {
                                        boardCells[cell] &= ~(1 << side);
                                    } else if ((boardCells[cell] & 1 << side) != 0 && (boardCells[neighbor] & 1 << reverseDir(side)) == 0) {
                                        boardCells[cell] &= ~(1 << side);
                                    }
                                }

                                int dir = randomBelow(4);
                                boardCells[cell] |= 1 << dir;
                            }
                        }

                        refreshBoard();
                        setBoardMode(1);
                        scoreDelta = 0;

                        for (int cell = 0; cell < 25; cell++) {
                            if ((boardCells[cell] & 15) != 0 && (boardCells[cell] & 96) == 0) {
                                int bestEdges = countEdges(cell);
                                int bestTurn = 0;

                                // Because of <=, a tie goes to the later turn. After this loop
                                // setCellLevel(cell, 1) has run three times.
                                for (int turn = 1; turn < 4; turn++) {
                                    setCellLevel(cell, 1);
                                    int edges;
                                    if ((edges = countEdges(cell)) <= bestEdges) {
                                        bestEdges = edges;
                                        bestTurn = turn;
                                    }
                                }

                                // The three calls in the loop plus bestTurn + 1 here make 4 +
                                // bestTurn calls in all.
                                setCellLevel(cell, bestTurn + 1);
                                if (bestTurn != 0) {
                                    int openSides = 0;

                                    for (int side = 0; side < 4; side++) {
                                        if ((boardCells[cell] & 1 << side) != 0) {
                                            openSides++;
                                        }
                                    }

                                    // A cell open on all four sides scores nothing. Otherwise it
                                    // adds 4 - bestTurn, so bestTurn 1 adds 3.
                                    if (openSides != 4) {
                                        scoreDelta += 4 - bestTurn;
                                    }
                                }
                            }
                        }

                        // Accepted only if scoreDelta is above minMoves and at most maxMoves. At
                        // difficulty 0 that means 4 to 6.
                        if (scoreDelta <= minMoves) {
                            generated = false;
                        } else {
                            if (scoreDelta <= maxMoves) {
                                for (int cell = 0; cell < 25; cell++) {
                                    // Cells emptied by pruning get a random shape with two or more
                                    // sides, so no blank or single-side cell remains.
                                    if ((boardCells[cell] & 15) == 0) {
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

                                        boardCells[cell] = shape;
                                    }
                                }

                                refreshBoard();
                                boolean clash = false;

                                findClash:
                                for (int column = 0; column <= 4; column++) {
                                    for (int row = 0; row <= 4; row++) {
                                        int index = row * 5 + column;
                                        // A source carrying bit 32 may not also carry bit 16 after
                                        // the refresh. The first source has 64 instead and is not
                                        // tested.
                                        if ((boardCells[index] & 32) != 0 && (boardCells[index] & 16) != 0) {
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
                                        if ((boardCells[index] & 15) != 0 && (boardCells[index] & 16) != 0) {
                                            litCount++;
                                        }
                                    }
                                }

                                // More than five cells with sides and bit 16 rejects the board.
                                if (litCount > 5) {
                                    generated = false;
                                    continue;
                                }

                                setBoardMode(0);
                                int total = scoreDelta + bonus;
                                scoreDelta = total;
                                formatStatus(total, total);
                                generated = true;
                                continue;
                            }

                            generated = false;
                        }
                    }
                } while (!generated);

                setClipBounds(4, 4, 169, 169);
                break;
            }
            case 2:
                while (true) {
                    int failures = 0;
                    int pairCount = 0;
                    switch (difficulty) {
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

                    int targetLinks = 0;
                    switch (difficulty) {
                        case 0:
                            targetLinks = 3;
                            break;
                        case 1:
                            targetLinks = 3;
                            break;
                        case 2:
                            targetLinks = 4;
                            break;
                        case 3:
                            targetLinks = 4;
                            break;
                        case 4:
                            targetLinks = 5;
                            break;
                        default:
                            break;
                    }

                    int doubleColors = 0;
                    switch (difficulty) {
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
                    switch (difficulty) {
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
                        cellState[cell] = 0;
                    }

                    usedCount = 0;
                    lastIndex2 = -1;
                    defaultSelection = 0;
                    int pair = 0;

                    while (true) {
                        boolean generated;
                        if (pair < pairCount) {
                            // More than 10 failures in a row abandon the board. Only group clashes
                            // and link rejections count as failures. Picks that land on a blocked
                            // or colored cell just retry.
                            if (failures <= 10) {
                                usedCount = pair + 1;
                                int first = randomBelow(24);
                                int second = randomBelow(24);
                                int firstColor = cellState[first] & 15;
                                int secondColor = cellState[second] & 15;
                                if (!isBlocked(first) && !isBlocked(second) && firstColor == 0 && secondColor == 0) {
                                    if (groupOf(first) == groupOf(second)) {
                                        failures++;
                                        continue;
                                    }

                                    // Low four bits hold the color (pair + 1) and bits 4 up hold
                                    // the partner cell. For example, pair 0 linking cells 3 and 17
                                    // stores 17 << 4 | 1 = 273 in cell 3.
                                    cellState[first] = second << 4 | pair + 1;
                                    cellState[second] = first << 4 | pair + 1;
                                    if (validateLinks() != 0) {
                                        cellState[first] = 0;
                                        cellState[second] = 0;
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
                            // When the pair loop ends, usedCount equals pairCount. The first
                            // doubleColors colors get two extra cells and the rest one. With
                            // difficulty 2, all four colors get two.
                            for (int color = 0; color < usedCount; color++) {
                                int needed = 1;
                                if (color < doubleColors) {
                                    needed = 2;
                                }

                                int added = 0;

                                while (added < needed) {
                                    int cell = randomBelow(24);
                                    if ((cellState[cell] & 15) == 0 && !isBlocked(cell)) {
                                        cellState[cell] = color + 1;
                                        added++;
                                    }
                                }
                            }

                            applyFlags(1);
                            collectCandidates();

                            for (int color = 0; color < usedCount; color++) {
                                int found = 0;

                                for (int cell = 0; cell < 24; cell++) {
                                    if ((cellState[cell] & 15) == color + 1) {
                                        colorCells[found] = cell;
                                        // Old partner bits are cleared for every cell of the
                                        // color. Afterwards exactly one pair per color is linked.
                                        cellState[cell] &= ~0xff0;
                                        found++;
                                    }
                                }

                                int first = colorCells[randomBelow(found)];
                                int second;

                                // This loops until the two cells lie in different groups. It can
                                // end only if the color's cells span at least two groups.
                                do {
                                    second = colorCells[randomBelow(found)];
                                } while (groupOf(first) == groupOf(second));

                                cellState[first] |= second << 4;
                                cellState[second] |= first << 4;
                            }

                            // The link count must equal targetLinks exactly. Otherwise the board
                            // is thrown away.
                            if (validateLinks() != targetLinks) {
                                generated = false;
                            } else {
                                applyFlags(0);
                                scoreDelta = 0;

                                for (int cell = 0; cell < 24; cell++) {
                                    // Counts cells linked in one half of linkSnapshot but not the
                                    // other. The count is then halved, so 6 differing cells give 3
                                    // before the bonus.
                                    if (((linkSnapshot[cell] & 0xff0) >>> 4 != 0)
                                            != ((linkSnapshot[cell + 24] & 0xff0) >>> 4 != 0)) {
                                        scoreDelta++;
                                    }
                                }

                                int total = (scoreDelta /= 2) + bonus;
                                scoreDelta = total;
                                formatStatus(total, total);
                                generated = true;
                            }
                        }

                        if (generated) {
                            setClipBounds(0, 3, 173, 176);
                            finished = 1;
                            // Returning here is the only way out of the loop above, so control
                            // never falls into case 3.
                            return;
                        }

                        // This break reaches the outer loop, which starts a fresh attempt with its
                        // counters reset.
                        break;
                    }
                }
            case 3: {
                boolean laidOut;
                do {
                    int column = 0;
                    int row = 0;
                    // Every attempt starts by clearing all seven ints of all 25 cells. Then the
                    // inner 3x3 is marked as kind 1.
                    prepareBoard(0);

                    for (int index = 0; index < 175; index++) {
                        board[index] = 0;
                    }

                    for (int x = 1; x <= 3; x++) {
                        for (int y = 1; y <= 3; y++) {
                            board[(y * 5 + x) * 7 + 4] = 1;
                        }
                    }

                    flipped = false;
                    placing = true;
                    attempts = 0;
                    formatStatus(0, 0);
                    int entryCount = 0;
                    switch (difficulty) {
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
                    switch (difficulty) {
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
                        if (board[edgeCell * 7 + 4] == 4) {
                            entry--;
                        } else {
                            // Entry cells are kept in slots 0 onward until the junction scan
                            // overwrites them.
                            puzzleData[entry] = adjacentCell(edgeCell, oppositeDir(side));
                            if (board[puzzleData[entry] * 7 + 4] == 2) {
                                entry--;
                            } else {
                                board[edgeCell * 7 + 4] = 4;
                                board[puzzleData[entry] * 7 + 4] = 2;
                                // The edge cell's inward-facing side is marked 7, so the exit
                                // faces its entry cell.
                                board[edgeCell * 7 + oppositeDir(side)] = 7;
                            }
                        }
                    }

                    // Connect consecutive entries with a path of cells.
                    for (int entry = 0; entry < entryCount - 1; entry++) {
                        int from = puzzleData[entry];
                        int to = puzzleData[entry + 1];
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
                            if (board[step * 7 + 4] != 2) {
                                board[step * 7 + 4] = 2;
                            }
                        }
                    }

                    int pathCells = 0;

                    for (int cell = 0; cell < 25; cell++) {
                        if (board[cell * 7 + 4] == 2) {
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
                                if (board[cell * 7 + 4] == 1) {
                                    for (int dir = 0; dir < 4; dir++) {
                                        int neighbor = adjacentCell(cell, dir);
                                        if (board[neighbor * 7 + 4] == 2) {
                                            board[cell * 7 + 4] = 2;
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
                                    if (board[neighbor * 7 + 4] == 4) {
                                        free = false;
                                        break;
                                    }
                                }
                            }

                            if (free && board[cell * 7 + 4] == 2) {
                                board[cell * 7 + 4] = 3;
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
                    prepareBoard(0);

                    // A failed attempt overwrote exit sides with neighbour colors. Every nonzero
                    // exit side is set back to 7 before redealing, and path and junction cells
                    // start with blank sides.
                    for (int cell = 0; cell < 25; cell++) {
                        if (board[cell * 7 + 4] == 4) {
                            for (int dir = 0; dir < 4; dir++) {
                                if (board[cell * 7 + dir] != 0) {
                                    board[cell * 7 + dir] = 7;
                                }
                            }
                        }

                        if (board[cell * 7 + 4] == 3 || board[cell * 7 + 4] == 2) {
                            for (int dir = 0; dir < 4; dir++) {
                                board[cell * 7 + dir] = 0;
                            }
                        }
                    }

                    int colorCount = 0;
                    switch (difficulty) {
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
                    switch (difficulty) {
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
                        if (board[cell * 7 + 4] == 3) {
                            puzzleData[junctionCount] = cell;
                            junctionCount++;
                        }

                        if (board[cell * 7 + 4] == 4) {
                            puzzleData[exitCount + 4] = cell;
                            exitCount++;
                        }
                    }

                    for (int color = 0; color < 7; color++) {
                        puzzleData[color + 82] = 0;
                    }

                    // Picks up to four distinct colors. With colorCount 3 it stops after the third
                    // pick, since a fourth distinct color could never be found.
                    for (int pick = 0; pick < 4; pick++) {
                        int color;
                        do {
                            color = randomInRange(1, colorCount);
                        } while (puzzleData[color + 82] != 0);

                        puzzleData[color + 82] = 1;
                        if (pick == colorCount - 1) {
                            break;
                        }
                    }

                    for (int x = 1; x <= 3; x++) {
                        for (int y = 1; y <= 3; y++) {
                            int cell = y * 5 + x;
                            if (board[cell * 7 + 4] == 2 || board[cell * 7 + 4] == 3) {
                                // At most four colors are flagged, so each one finds an empty side
                                // among the four and the side search ends.
                                for (int color = 1; color < 7; color++) {
                                    if (puzzleData[color + 82] > 0) {
                                        int dir;
                                        do {
                                            dir = randomInRange(0, 3);
                                        } while (board[cell * 7 + dir] != 0);

                                        board[cell * 7 + dir] = color;
                                    }
                                }

                                for (int dir = 0; dir < 4; dir++) {
                                    if (board[cell * 7 + dir] == 0) {
                                        board[cell * 7 + dir] = randomInRange(1, colorCount);
                                    }
                                }

                                boolean matches = false;

                                for (int dir = 0; dir < 4; dir++) {
                                    int back = oppositeDir(dir);
                                    int neighbor = adjacentCell(cell, dir);
                                    if (board[cell * 7 + dir] == board[neighbor * 7 + back]) {
                                        matches = true;
                                    }
                                }

                                // Retry this cell while any side already matches its neighbour.
                                if (matches) {
                                    for (int dir = 0; dir < 4; dir++) {
                                        board[cell * 7 + dir] = 0;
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
                            puzzleData[slot + 8] = puzzleData[0 + randomBelow(junctionCount)];
                            if (randomBelow(2) == 0) {
                                puzzleData[slot + 8] = -puzzleData[slot + 8];
                            }
                        }

                        // 999 is above every cell index, so it marks the end of one exit's run.
                        // For example, two exits with runs of 2 and 1 fill slots 8 and 9, 999 at
                        // 10, 11, 999 at 12, giving moveCount 5.
                        puzzleData[slot + 8] = 999;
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
                                if ((value = puzzleData[move + 8]) < 999) {
                                    int direction;
                                    if (value < 0) {
                                        direction = -1;
                                        value = -value;
                                    } else {
                                        direction = 1;
                                    }

                                    pushCell(value, direction);
                                    attempts = 0;

                                    do {
                                        if (settleBoard()) {
                                            break scramble;
                                        }
                                    } while (attempts <= 20);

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
                                } while (puzzleData[exitIndex + 4] < 0);

                                int exitCell = puzzleData[exitIndex + 4];
                                // Exit cells are non-corner edge cells, so their index is at least
                                // 1 and negating it always marks the exit as used.
                                puzzleData[exitIndex + 4] = -exitCell;

                                for (int dir = 0; dir < 4; dir++) {
                                    if (board[exitCell * 7 + dir] == 7) {
                                        int neighbor = adjacentCell(exitCell, dir);
                                        board[exitCell * 7 + dir] = board[neighbor * 7 + oppositeDir(dir)];
                                    }
                                }

                                // exitCell + 999 stays at 999 or more, so the replay below skips
                                // it like the original marker.
                                puzzleData[move + 8] = exitCell + 999;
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
                                int exitCell = -puzzleData[exitIndex + 4];
                                puzzleData[exitIndex + 4] = exitCell;

                                for (int dir = 0; dir < 4; dir++) {
                                    if (board[exitCell * 7 + dir] != 0) {
                                        int neighbor = adjacentCell(exitCell, dir);
                                        // An exit side that already matches its neighbour's facing
                                        // side rejects the puzzle.
                                        if (board[neighbor * 7 + oppositeDir(dir)] == board[exitCell * 7 + dir]) {
                                            solvable = false;
                                            break verify;
                                        }
                                    }
                                }

                                exitIndex++;
                                continue;
                            }

                            scoreDelta = 0;

                            replay:
                            for (int step = 0; step < moveCount; step++) {
                                int value;
                                if ((value = puzzleData[step + 8]) < 999) {
                                    scoreDelta++;
                                    int direction;
                                    if (value < 0) {
                                        direction = -1;
                                        value = -value;
                                    } else {
                                        direction = 1;
                                    }

                                    pushCell(value, direction);
                                    attempts = 0;

                                    do {
                                        if (settleBoard()) {
                                            continue replay;
                                        }
                                    } while (attempts <= 20);

                                    solvable = false;
                                    break verify;
                                }
                            }

                            formatStatus(scoreDelta, scoreDelta);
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

                resetSelection();
                placing = true;
                setClipBounds(0, 3, 173, 176);
                break;
            }
            case 4:
                while (true) {
                    int lastDirection = -1;
                    int failures = 0;
                    int changed = 0;
                    int shiftedCount = 0;
                    resetCircles();
                    int targetCount = 0;
                    switch (difficulty) {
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
                    switch (difficulty) {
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
                    switch (difficulty) {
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
                    switch (difficulty) {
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
                    circles[2] = 3;
                    circles[0] = 6400;
                    circles[1] = 5632;
                    circleCount = 1;

                    place:
                    while (true) {
                        boolean generated;
                        if (circleCount >= total) {
                            anchorCircle = targetCount - 1;
                            if (randomBelow(2) == 0) {
                                // On a coin flip the anchor, the last target circle, gets shift
                                // flag -1.
                                circles[anchorCircle * 5 + 3] = -1;
                            }

                            while (true) {
                                for (int circle = targetCount; circle < circleCount; circle++) {
                                    if (circles[circle * 5 + 2] != 0 && randomBelow(2) == 0) {
                                        circles[circle * 5 + 2] = 0;
                                        // clearCount never exceeds extraCount in the tables (2 of
                                        // 3 up to 4 of 5), so enough sized extras exist. The outer
                                        // loop repeats until all are cleared.
                                        if (--clearCount == 0) {
                                            break;
                                        }
                                    }
                                }

                                if (clearCount <= 0) {
                                    for (int circle = 0; circle < circleCount; circle++) {
                                        // Offset 4 keeps each size before shuffling, so the
                                        // changed count below can compare against it.
                                        circles[circle * 5 + 4] = circles[circle * 5 + 2];
                                    }

                                    saveCircleState(1);

                                    for (int pass = 0; pass < 3; pass++) {
                                        for (int first = 1; first < circleCount; first++) {
                                            // Both indices start at 1 and the anchor is excluded,
                                            // so circle 0 and the anchor keep their sizes. A swap
                                            // leaving either circle out of bounds is undone.
                                            int second = randomBelow(total - 1) + 1;
                                            if (anchorCircle != first && anchorCircle != second && circles[first * 5 + 2] != circles[second * 5 + 2]) {
                                                swapRadius(first, second);
                                                if (!isInsideBounds(first) || !isInsideBounds(second)) {
                                                    swapRadius(first, second);
                                                }
                                            }
                                        }
                                    }

                                    for (int circle = 0; circle < targetCount; circle++) {
                                        if (circles[circle * 5 + 2] != circles[circle * 5 + 4]) {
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
                                    clearFlags();

                                    for (int circle = 0; circle < circleCount; circle++) {
                                        int left;
                                        // findNeighbor returns the circle itself when nothing lies
                                        // that way. Every circle must be found from some other
                                        // circle, or the layout is rejected.
                                        if ((left = findNeighbor(circle, true, -1)) != circle) {
                                            reachable[left] = 1;
                                        }

                                        int right;
                                        if ((right = findNeighbor(circle, true, 1)) != circle) {
                                            reachable[right] = 1;
                                        }

                                        int up;
                                        if ((up = findNeighbor(circle, false, -1)) != circle) {
                                            reachable[up] = 1;
                                        }

                                        int down;
                                        if ((down = findNeighbor(circle, false, 1)) != circle) {
                                            reachable[down] = 1;
                                        }
                                    }

                                    boolean allReached = true;

                                    for (int circle = 0; circle < circleCount; circle++) {
                                        if (reachable[circle] == 0) {
                                            allReached = false;
                                            break;
                                        }
                                    }

                                    if (!allReached) {
                                        generated = false;
                                        break;
                                    }

                                    // Any connected opponent reported here rejects the layout.
                                    if (hasConnectedOpponent()) {
                                        generated = false;
                                        break;
                                    }

                                    for (int circle = 0; circle < circleCount; circle++) {
                                        if (circles[circle * 5 + 3] != 0) {
                                            shiftedCount++;
                                        }
                                    }

                                    // More than three circles with a nonzero shift flag rejects
                                    // the layout.
                                    if (shiftedCount > 3) {
                                        generated = false;
                                        break;
                                    }

                                    saveCircleState(0);
                                    generated = true;
                                    break;
                                }
                            }
                        } else {
                            // The 50-failure cap counts every failed placement in this attempt. It
                            // is never reset on success.
                            if (failures < 50) {
                                circles[circleCount * 5 + 2] = randomBelow(3) + 1;
                                int direction;
                                // The same direction twice in a row is refused and counts as a
                                // failure.
                                if ((direction = randomBelow(8)) == lastDirection) {
                                    failures++;
                                    continue;
                                }

                                // The offset is the mean of the two sizes, each shifted left by 7.
                                // For example, sizes giving 2 and 4 yield (256 + 512) / 2 = 384.
                                int distance = ((sizeForIndex(circles[(circleCount - 1) * 5 + 2]) << 7) + (sizeForIndex(circles[circleCount * 5 + 2]) << 7)) / 2;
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

                                circles[circleCount * 5] = circles[(circleCount - 1) * 5] + dx;
                                circles[circleCount * 5 + 1] = circles[(circleCount - 1) * 5 + 1] + dy;
                                if (!isInsideBounds(circleCount)) {
                                    failures++;
                                    continue;
                                }

                                // The circle it was placed from is skipped. Every other earlier
                                // circle must show no collision.
                                for (int other = 0; other < circleCount - 1; other++) {
                                    if (collisionType(other, circleCount) != 0) {
                                        failures++;
                                        continue place;
                                    }
                                }

                                lastDirection = direction;
                                circleCount++;
                                continue;
                            }

                            generated = false;
                        }

                        if (generated) {
                            setClipBounds(6, 6, 164, 196);
                            finished = 1;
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

        finished = 1;
    }
}
