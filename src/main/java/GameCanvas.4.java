import javax.microedition.lcdui.Canvas;

/**
 * Holds the whole game as static state: play, the four grid puzzles and the ending sequence all
 * run from update(). Positions are fixed point with 8 fraction bits, so x >> 8 is a tile column
 * and 256 is one tile.
 */
final class GameCanvas extends Canvas implements Runnable {
    private static Thread gameThread;
    private static byte[] scratchBytes;
    private static int keyState;
    private static int frameDelay;
    private static int counter;
    private static int frameCounter;
    private static int frameInterval;
    private static int nextPhase;
    private static int lastKey = -1;
    public static int errorFlag;
    private static int phaseCode;
    private static boolean paused;
    private static int lastMusicId = -1;
    private static long lastTime;
    private static String[] soundNames = {"shot", "click", "hurt", "msg", "fireball", "thud", "explosive", "door"};
    private static long startTime;
    private static long lastEventTime;
    private static int accumulatedTime;
    private static int frameTime;
    private static int finalTime;
    private static int[] cellFlags = new int[6];
    private static int bestScore;
    /**
     * One-shot requests that update() reads and clears: 3, 4, 6–10, 14 and 15.
     */
    public static byte[] actionFlags = new byte[16];
    private static int jumpCode;
    public static int gameMode;
    public static int nextMode;
    public static byte[] appPropertyData = new byte[1280];
    public static int gameState;
    public static int[] playerState;
    public static int[] inventory;
    public static int selectedItem;
    public static int equippedItem;
    public static boolean itemSelected;
    public static boolean pauseRequested;
    public static boolean dirty;
    private static int[] inputData;
    public static int viewX;
    public static int levelIndex;
    private static int currentZone;
    private static int[] enemyHp;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Two leading bytes, then one tile number per cell, row by row.
     */
    private static byte[] mapTiles;
    private static int currentMap;
    private static byte[] flagBits;
    private static byte[] stateBits;
    /**
     * x, y pairs per marker; markers 27–34 are the boat markers.
     */
    private static int[] markerPositions;
    private static int[] doorTable;
    /**
     * An index taken from the tile the player is on or facing. Its meaning depends on the action:
     * a flag, a door, a block or an item.
     */
    private static int targetSlot;
    private static boolean inputLocked;
    private static int[] weaponState;
    private static boolean sprinting;
    private static int activeSwitchTile;
    private static int[] switchLocks;
    private static int[] pushBlocks;
    private static int enemyCount;
    private static int[] enemies;
    private static boolean playerHit;
    private static int[] hitPosition;
    private static int objectCount;
    private static int[] objects;
    /**
     * Frames spent at the fall speed cap; turned into damage on landing.
     */
    private static int fallCounter;
    private static byte[] levelData;
    /**
     * Per-frame swing step, kept between 2048 and 3072 while swinging.
     */
    private static int swingSpeed;
    private static int swingAngle;
    private static int[] contactPoint;
    private static int[] boatState;
    private static int[] boatDirections;
    private static int boatStep;
    private static int[] boatPositions;
    private static int boatIndex;
    private static int idleTimer;
    private static int actionTimer;
    private static byte[] solidTiles;
    /**
     * Eight countdowns in frameTime units that set flags 100–107 when they run out.
     */
    private static int[] flagTimers;
    private static byte[] tileTypes;
    private static int[] scriptQueue;
    private static int currentEntryId;
    public static byte[] fontData;
    private static int[] stateFlags;
    private static byte[] itemDefs;
    /**
     * Four weapons of five ints each. Column 0 is the inventory item and column 1 the frames
     * between shots.
     */
    private static int[] weaponTable = {7, 6, 100, 0, 0, 8, 4, 80, 8, 0, 9, 6, 150, 9, 6, 10, 10, 500, 26, 4};
    private static int[] enemyTypes;
    private static int menuDelay;
    private static int passwordSum;
    /**
     * 45 values, each weighted by 5 in passwordSum.
     */
    private static int[] codeTable = {0, 3, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, 0, 2, 0, 0, 2, 0, 2, 0,
            0, 2, 0, 2, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0, 1};
    private static int hintTimer;
    private static int zoneTimer;
    private static int lastIndex;
    private static int[] boardCells;
    private static int moveDelay;
    private static int selectedCell;
    private static int[] cellState;
    private static int hoverCell;
    private static boolean rotating;
    private static boolean started;
    private static int[] board;
    private static int elapsed;
    private static int countdown;
    private static int[] searchBuffer;
    private static int selectedSlot;
    private static int[] slots;
    private static int emptySlot;
    private static int winAnim;
    /**
     * Puzzle chosen for gameMode 1: 1 lights, 2 pipes, 3 path, 4 rings.
     */
    public static int currentMode = 0;
    private static int idleTicks;
    /**
     * 1 while a puzzle is played, 2 after a win, 3 after a loss.
     */
    private static int finished;
    private static long phaseTimer;
    private static int animTick;
    private static int cursorCell;
    private static int scoreDelta;
    private static int movesLeft;
    private static int[] scrollParams;
    private static int introDelay;
    private static int introStep;
    private static int scrollStart;
    private static int scrollEnd;
    public static int scrollOffset;
    private static int endingId;

    /**
     * Advances the game by one frame. The one-shot requests in actionFlags are served first, and
     * most of them return at once, skipping the rest of the frame. Modes 0 and 4 are play, 1 the
     * puzzles, and 2 and 5 the ending; any other mode does nothing.
     */
    private static void update() {
        if (actionFlags[10] != 0 && (gameMode == 0 || gameMode == 2)) {
            if (++levelIndex >= 8) {
                levelIndex = 0;
            }
            viewX = 3;
            changeState(6);
            actionFlags[10] = 0;
            return;
        }
        // Jump to the level, map and zone encoded in jumpCode
        if (actionFlags[14] != 0) {
            // jumpCode is read as decimal digits: the units are the zone, the tens the map and the
            // next two digits the level. 312 gives level 3, map 1, zone 2. The divisions write
            // back into jumpCode and it is not restored, so any later read in the same frame sees
            // it divided by 100.
            int zone = jumpCode % 10;
            int map = (jumpCode /= 10) % 10;
            int level = (jumpCode /= 10) % 100;
            // Only modes 0 and 2 may change level. Elsewhere the level digits are ignored and the
            // current level is kept.
            if (gameMode != 0 && gameMode != 2) {
                level = levelIndex;
            }
            // levelData has six bytes per level, and byte 0 is the map count (the next-map request
            // wraps there). A level whose byte 5 is 1 accepts any map digit; otherwise the map
            // must lie between 0 and byte 0 inclusive. A rejected code only clears the request,
            // and the frame then goes on normally.
            if (level >= 0 && level < 8 && (levelData[level * 6 + 5] == 1 || map >= 0 && map <= levelData[level * 6])) {
                // Zone digit 0 stays 0. Digits 1–4 become zones 23–26, and 5–9 land on 27 or more,
                // which falls back to 0.
                if (zone > 0) {
                    zone += 22;
                }
                if (zone >= 27) {
                    zone = 0;
                }
                // A level change wipes progress. Flag bytes 0–15 and 24–31 are cleared, and so are
                // all 64 stateBits bytes. Bytes 16–23 hold flags 128–191, where each item's flag
                // (item + 128) lives, so those bytes are kept and the item loop rebuilds them.
                if (level != levelIndex) {
                    for (int n = 0; n < 32; n++) {
                        if (n < 16 || n > 23) {
                            flagBits[n] = 0;
                        }
                    }
                    for (int n = 0; n < 64; n++) {
                        stateBits[n] = 0;
                    }
                    for (int item = 0; item < 27; item++) {
                        // itemDefs has six bytes per item. Bit value 2 of byte 0 marks an item
                        // that is taken away on every level change.
                        if ((itemDefs[item * 6] & 2) != 0) {
                            inventory[item] = 0;
                            setFlag(item + 128, false);
                        }
                        // An item is given when byte 1 ≤ level < byte 2. An item with byte 1 = 32
                        // and byte 2 above the level keeps its current count. Any other item
                        // outside its range is removed. The given item's flag bit is written
                        // straight into flagBits instead of going through setFlag.
                        if (itemDefs[item * 6 + 1] <= level && itemDefs[item * 6 + 2] > level) {
                            inventory[item] = 1;
                            int flag = item + 128;
                            flagBits[flag >> 3] |= 1 << (flag & 7);
                        } else if (itemDefs[item * 6 + 1] != 32 || itemDefs[item * 6 + 2] <= level) {
                            inventory[item] = 0;
                            setFlag(item + 128, false);
                        }
                    }
                    Hud.refreshItems();
                }
                currentZone = zone;
                currentMap = map;
                levelIndex = level;
                setZone(currentZone);
                viewX = 1;
                changeState(6);
                actionFlags[14] = 0;
                return;
            }
            actionFlags[14] = 0;
        }
        switch (gameMode) {
            case 0:
            case 4:
                if (actionFlags[8] != 0) {
                    // Zone cycling runs 0, 23, 24, 25, 26, then back to 0; any value from 1 to 22
                    // after the increment moves up to 23.
                    if (++currentZone < 23 && currentZone != 0) {
                        currentZone = 23;
                    }
                    if (currentZone >= 27) {
                        currentZone = 0;
                    }
                    setZone(currentZone);
                    respawn();
                    actionFlags[8] = 0;
                    return;
                }
                if (actionFlags[9] != 0) {
                    int nextMap;
                    // Maps wrap to 0 at the count in byte 0 of the level's levelData entry, and
                    // the player is placed at entry 0 of the new map.
                    if ((nextMap = currentMap + 1) >= levelData[levelIndex * 6]) {
                        nextMap = 0;
                    }
                    loadMap(nextMap);
                    placePlayer(0);
                    setZone(0);
                    zoneTimer = 40;
                    setAction(0);
                    actionFlags[9] = 0;
                    return;
                }
                if (actionFlags[15] != 0) {
                    // In this request jumpCode holds an item number; only 0–26, the 27 inventory
                    // entries, are honoured.
                    if (jumpCode >= 0 && jumpCode < 27) {
                        grantItem(jumpCode);
                    }
                    actionFlags[15] = 0;
                }
                switch (gameState) {
                    case 0:
                        {
                            // Both timers count frames; zoneTimer is set to 40 on every zone
                            // change.
                            if (hintTimer > 0) {
                                hintTimer--;
                            }
                            if (zoneTimer > 0) {
                                zoneTimer--;
                            }
                            // The actions below treat a result of 1 as the end of the current
                            // animation.
                            int animDone = advanceAnimation(playerState, 0);
                            int px = playerState[0];
                            int py = playerState[1];
                            // weaponState[0] is the weaponTable row, [1] holds bits and [2] is a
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
                            // This is the tile at the player's feet point. mapTiles skips its
                            // first two bytes and then holds one byte per cell, row by row.
                            // Off-map positions and actions 2 and 24 read tile 0, so tileTypes[0]
                            // decides what those frames trigger.
                            int tile;
                            if (playerState[13] != 2 && playerState[13] != 24) {
                                if (px >> 8 < mapWidth && px >> 8 >= 0 && py >> 8 < mapHeight && py >> 8 >= 0) {
                                    tile = mapTiles[(py >> 8) * mapWidth + (px >> 8) + 2] & 0xff;
                                } else {
                                    tile = 0;
                                }
                            } else {
                                tile = 0;
                            }
                            // Tiles the player stands on may trigger switches, flags or zone changes
                            if (tileTypes[tile] != 3 && tileTypes[tile] != 4 && tile != 184 && tileTypes[tile] != 10) {
                                // Type 9 tiles are pressure switches. Tile 209 onward maps to flag
                                // 50 onward and to switchLocks index 0 onward. The flag is raised
                                // once on stepping on. Stepping onto any other tile clears it
                                // unless switchLocks holds it. Standing on a type 3, 4 or 10 tile
                                // or on tile 184 skips this branch, so a held switch stays down
                                // while the player is on one of those.
                                if (tileTypes[tile] == 9) {
                                    if (activeSwitchTile != tile) {
                                        activeSwitchTile = tile;
                                        setFlag(tile - 209 + 50, true);
                                    }
                                } else if (activeSwitchTile > 0) {
                                    int switchIndex = activeSwitchTile - 209;
                                    activeSwitchTile = 0;
                                    if (switchLocks[switchIndex] == 0) {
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
                                    for (int row = py >> 8; tileTypes[trigger] != 10 && tileTypes[trigger] != 3 && row < mapHeight - 1; row++, trigger = mapTiles[row
                                            * mapWidth + column + 2] & 0xff) {}
                                }
                                // Type 4 tiles map tile 165 onward to flags 0 onward, and type 3
                                // tiles map tile 125 onward to flags 0 onward. These flags are
                                // only set here.
                                if (tileTypes[trigger] == 4) {
                                    setFlag(trigger - 165, true);
                                } else if (tileTypes[trigger] == 3) {
                                    setFlag(trigger - 125, true);
                                } else {
                                    int zone;
                                    // Type 10 tiles change zone: tile 38 is zone 23, so zone =
                                    // tile − 15. The zone is set only when it differs, so standing
                                    // still does not restart zoneTimer every frame.
                                    if (tileTypes[trigger] == 10 && (zone = trigger - 38 + 23) != currentZone) {
                                        setZone(zone);
                                        zoneTimer = 40;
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
                                    // playerState holds [0] centre x, [1] feet y, [2] width, [3]
                                    // height, [6] animation id, [8]/[9] velocity, [10]/[11]
                                    // previous position, [12] facing (−1 or 1), [13] action, [14]
                                    // frames before a ledge can be grabbed again, [15] action to
                                    // resume after landing, [16] a saved x speed, [17] health up
                                    // to 1000, [18] push target x and [19] play time. keyState
                                    // bits: 1 left, 2 right, 4 up, 8 down, 0x10 and 0x40 action,
                                    // 0x20 HUD, 0x80 weapon.
                                    switch (playerState[13]) {
                                        case 0:
                                            // Idle: after 60 frames there is a 1 in 4 chance of
                                            // idle animation 6, and the counter restarts either
                                            // way. It does not run while the weapon is out.
                                            if ((weaponState[1] & 1) == 0 && ++idleTimer > 60) {
                                                if ((MathUtil.random() & 3) == 0) {
                                                    startAnimation(playerState, 0, 6);
                                                }
                                                idleTimer = 0;
                                            }
                                            // Starting to walk sets a speed of 20 in the pressed
                                            // direction, and action 1 accelerates from there.
                                            if ((keyState & 1) != 0) {
                                                sprinting = false;
                                                playerState[8] = -20;
                                                playerState[12] = -1;
                                                setAction(1);
                                            } else if ((keyState & 2) != 0) {
                                                sprinting = false;
                                                playerState[8] = 20;
                                                playerState[12] = 1;
                                                setAction(1);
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
                                                    if (tileTypes[tile] == 2) {
                                                        targetSlot = tile - 45;
                                                        setAction(11);
                                                        keyState &= ~0x50;
                                                        break stateDone;
                                                    }
                                                    // Type 6 tiles from 115 are sockets paired with flag
                                                    // 60 + (tile − 115). Until an item has been placed
                                                    // there (that flag is set), pressing action only
                                                    // raises flag 59.
                                                    if (tileTypes[tile] == 6 && testFlag(tile - 115 + 60) == 0) {
                                                        setFlag(59, true);
                                                        keyState &= ~0x50;
                                                        break stateDone;
                                                    }
                                                    // Push blocks are grabbed from the side the player
                                                    // faces: facing right needs a type 11 or 13 tile and
                                                    // facing left a type 12 or 14 tile. The four tile
                                                    // ranges map onto pushBlocks slots 0 onward: tile −
                                                    // 217 or − 233 on the right, tile − 225 or − 237 on
                                                    // the left.
                                                    if (playerState[12] == 1 && (tileTypes[tile] == 11 || tileTypes[tile] == 13)
                                                            || playerState[12] == -1 && (tileTypes[tile] == 12 || tileTypes[tile] == 14)) {
                                                        setAction(32);
                                                        if (playerState[12] == 1) {
                                                            if (tileTypes[tile] == 13) {
                                                                targetSlot = tile - 233;
                                                            } else {
                                                                targetSlot = tile - 217;
                                                            }
                                                        } else if (tileTypes[tile] == 14) {
                                                            targetSlot = tile - 237;
                                                        } else {
                                                            targetSlot = tile - 225;
                                                        }
                                                        keyState &= ~0x50;
                                                        break stateDone;
                                                    }
                                                    // Type 8 tiles from 241 map to slot 0 onward. When
                                                    // standing, the tile one column ahead in the facing
                                                    // direction must be the same tile, or slot −1 is
                                                    // used, and action 44 then sets no flag. Action 1
                                                    // does not make this neighbour test.
                                                    if (tileTypes[tile] == 8) {
                                                        targetSlot = tile - 241;
                                                        if (playerState[12] == 1) {
                                                            if ((mapTiles[(py >> 8) * mapWidth + ((px >> 8) + 1) + 2] & 0xff) != tile) {
                                                                targetSlot = -1;
                                                            }
                                                        } else if ((mapTiles[(py >> 8) * mapWidth + ((px >> 8) - 1) + 2] & 0xff)
                                                                != tile) {
                                                            targetSlot = -1;
                                                        }
                                                        setAction(44);
                                                        keyState &= ~0x50;
                                                        break stateDone;
                                                    }
                                                    // A standing jump moves at facing × 64 sideways and
                                                    // −128 up. Gravity adds 14 per frame, so vy turns
                                                    // positive on the 10th frame.
                                                    setAction(3);
                                                    playerState[8] = playerState[12] << 6;
                                                    playerState[9] = -128;
                                                    keyState &= ~0x50;
                                                    break stateDone;
                                                }
                                                // weaponTable[row × 5 + 1] is the number of frames
                                                // between shots; bit 2 marks a shot this frame.
                                                if (weaponState[2] == 0) {
                                                    weaponState[1] |= 2;
                                                    weaponState[2] = weaponTable[weaponState[0] * 5 + 1];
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
                                                playerState[8] = 0;
                                                if ((weaponState[1] & 1) != 0) {
                                                    weaponState[1] |= 4;
                                                    keyState &= ~4;
                                                    break stateDone;
                                                }
                                                // Type 1 tiles are doors: tile 22 maps to doorTable
                                                // pair 0, and each pair holds the target map and the
                                                // entry zone.
                                                if (tileTypes[tile] == 1) {
                                                    targetSlot = tile - 22;
                                                    setAction(36);
                                                    keyState = 0;
                                                    break stateDone;
                                                }
                                                // Type 5 tiles toggle flags from 40 onward (tile 85
                                                // is flag 40) through action 45, like levers but
                                                // without the click sound.
                                                if (tileTypes[tile] == 5) {
                                                    targetSlot = tile - 85 + 40;
                                                    setAction(45);
                                                    keyState = 0;
                                                    break stateDone;
                                                }
                                                // Tile 42 is the exit, handled by actions 28 and 29.
                                                if (tile == 42) {
                                                    setAction(28);
                                                    keyState = 0;
                                                    break stateDone;
                                                }
                                                // Tile 200 starts the boat run. The boat is chosen
                                                // from markers 27–34 (x, y pairs in
                                                // markerPositions): the first one on the player's
                                                // tile row within 768 (three tiles) horizontally. If
                                                // none is in reach, boatIndex stays 0.
                                                if (tile == 200) {
                                                    boatIndex = 0;
                                                    for (int marker = 27; marker < 35; marker++) {
                                                        if (markerPositions[(marker << 1) + 1] >> 8 == playerState[1] >> 8) {
                                                            int dist;
                                                            if ((dist = markerPositions[marker << 1] - playerState[0]) < 0) {
                                                                dist = -dist;
                                                            }
                                                            if (dist < 768) {
                                                                boatIndex = marker - 27;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    setAction(37);
                                                    keyState = 0;
                                                    break stateDone;
                                                }
                                                // Only tiles 193, 194 and 217–240 let up climb a
                                                // wall. Anywhere else up means a jump, and action 27
                                                // crouches first.
                                                if (tile != 193 && tile != 194 && (tile < 217 || tile >= 241)) {
                                                    setAction(27);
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
                                                if (tile != 193 && tileTypes[tile] != 11 && tileTypes[tile] != 13) {
                                                    if (playerState[12] == -1) {
                                                        targetX = (px >> 8 << 8) - 1;
                                                        column = (px >> 8) - 1;
                                                        canClimb = 1;
                                                    }
                                                } else if (playerState[12] == 1) {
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
                                                    for (; climb >= 0 && solidTiles[mapTiles[row * mapWidth + column + 2] & 0xff] == 0; row++, climb--) {}
                                                    // The four rows above the landing tile must be
                                                    // clear. That is room for the standing height of
                                                    // 1008, just under four tiles of 256.
                                                    for (int n = 0; n < 4; n++) {
                                                        if (solidTiles[mapTiles[(row - 1 - n) * mapWidth + column + 2] & 0xff] != 0) {
                                                            blocked = 1;
                                                        }
                                                    }
                                                }
                                                if (climb != 0 && climb < 5 && blocked == 0) {
                                                    playerState[0] = targetX;
                                                    playerState[1] = row << 8;
                                                    setAction(7);
                                                    // [4] starts at [7] − climb, so the starting value
                                                    // depends on the height of the step.
                                                    playerState[4] = playerState[7] - climb;
                                                    keyState &= ~4;
                                                    break stateDone;
                                                }
                                                setAction(27);
                                                break stateDone;
                                            }
                                            if ((keyState & 8) != 0) {
                                                playerState[8] = 0;
                                                if ((weaponState[1] & 1) != 0 && (weaponState[1] & 4) != 0) {
                                                    weaponState[1] &= ~4;
                                                    keyState &= ~8;
                                                } else if (tileTypes[tile] == 15) {
                                                    // Tiles 185 and 190 look one column to the right for
                                                    // the edge tile, and 187 and 188 one column to the
                                                    // left; 191 and 192 are the edge tiles themselves.
                                                    // px moves along, and the x snaps below use the
                                                    // moved value.
                                                    int ledge = tile;
                                                    if (tile == 185 || tile == 190) {
                                                        px += 256;
                                                        ledge = mapTiles[(py >> 8) * mapWidth + (px >> 8) + 2] & 0xff;
                                                    }
                                                    if (tile == 187 || tile == 188) {
                                                        px -= 256;
                                                        ledge = mapTiles[(py >> 8) * mapWidth + (px >> 8) + 2] & 0xff;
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
                                                            playerState[0] = (px + 256 >> 8 << 8) - 1;
                                                            playerState[12] = -1;
                                                            column = (px >> 8) + 1;
                                                        } else {
                                                            playerState[0] = px >> 8 << 8;
                                                            playerState[12] = 1;
                                                            column = (px >> 8) - 1;
                                                        }
                                                        int drop = 0;
                                                        for (; drop < 5 && solidTiles[mapTiles[row * mapWidth + column + 2] & 0xff] == 0; row++, drop++) {}
                                                        if (drop > 0) {
                                                            if (drop >= 5) {
                                                                if (ledge == 191) {
                                                                    ledge = 186;
                                                                } else {
                                                                    ledge = 189;
                                                                }
                                                            } else {
                                                                setAction(35);
                                                                playerState[7] -= 5 - drop + 1;
                                                            }
                                                        }
                                                    }
                                                    // 186 hangs facing left at the last sub-pixel of the
                                                    // tile, and 189 hangs facing right at its first.
                                                    if (ledge == 186) {
                                                        playerState[0] = (px + 256 >> 8 << 8) - 1;
                                                        playerState[12] = -1;
                                                        setAction(8);
                                                    } else if (ledge == 189) {
                                                        playerState[0] = px >> 8 << 8;
                                                        playerState[12] = 1;
                                                        setAction(8);
                                                    }
                                                } else if (tileTypes[tile] == 7 && testFlag(targetSlot = tile - 95 + 192) == 0) {
                                                    // Type 7 tiles from 95 map to flags 192 onward, and
                                                    // action 17 sets that flag. A tile whose flag is
                                                    // already set falls through to action 10.
                                                    setAction(17);
                                                } else {
                                                    setAction(10);
                                                }
                                            }
                                            break stateDone;
                                        case 1:
                                        case 31:
                                            // Action 31 is the skid: 20 per frame toward 0, then
                                            // idle.
                                            if (playerState[13] == 31) {
                                                if (playerState[8] > 0) {
                                                    playerState[8] -= 20;
                                                    if (playerState[8] < 0) {
                                                        playerState[8] = 0;
                                                        setAction(0);
                                                    }
                                                } else {
                                                    playerState[8] += 20;
                                                    if (playerState[8] > 0) {
                                                        playerState[8] = 0;
                                                        setAction(0);
                                                    }
                                                }
                                            } else if ((keyState & 1) != 0) {
                                                if (playerState[12] == 1) {
                                                    setAction(31);
                                                } else {
                                                    // Walking accelerates by 12 per frame, with the
                                                    // speed held between 64 and 128 in the pressed
                                                    // direction, and counts as a sprint above 108.
                                                    // Pressing against the facing direction skids (31).
                                                    playerState[8] -= 12;
                                                    if (playerState[8] < -128) {
                                                        playerState[8] = -128;
                                                    } else if (playerState[8] > -64) {
                                                        playerState[8] = -64;
                                                    }
                                                    sprinting = playerState[8] < -108;
                                                }
                                            } else if ((keyState & 2) != 0) {
                                                if (playerState[12] == -1) {
                                                    setAction(31);
                                                } else {
                                                    playerState[8] += 12;
                                                    if (playerState[8] > 128) {
                                                        playerState[8] = 128;
                                                    } else if (playerState[8] < 64) {
                                                        playerState[8] = 64;
                                                    }
                                                    sprinting = playerState[8] > 108;
                                                }
                                            } else if (playerState[8] > 0) {
                                                // With no key held, speed drops by 5 per frame and
                                                // the skid starts at 80; from 128 that takes 10
                                                // frames.
                                                playerState[8] -= 5;
                                                if (playerState[8] <= 80) {
                                                    setAction(31);
                                                }
                                            } else {
                                                playerState[8] += 5;
                                                if (playerState[8] >= -80) {
                                                    setAction(31);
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
                                                        weaponState[2] = weaponTable[weaponState[0] * 5 + 1];
                                                        fireWeapon();
                                                    }
                                                    break stateDone;
                                                }
                                                if (tileTypes[tile] == 2) {
                                                    targetSlot = tile - 45;
                                                    setAction(11);
                                                    keyState &= ~0x50;
                                                    break stateDone;
                                                }
                                                if (tileTypes[tile] == 6 && testFlag(tile - 115 + 60) == 0) {
                                                    setFlag(59, true);
                                                    keyState &= ~0x50;
                                                    break stateDone;
                                                }
                                                if (tileTypes[tile] == 8) {
                                                    targetSlot = tile - 241;
                                                    setAction(44);
                                                    keyState &= ~0x50;
                                                    break stateDone;
                                                }
                                                // A running jump keeps at least 64 of forward speed,
                                                // or more if already faster.
                                                setAction(3);
                                                playerState[9] = -128;
                                                if (playerState[12] == -1) {
                                                    if (playerState[8] > -64) {
                                                        playerState[8] = -64;
                                                    }
                                                } else if (playerState[8] < 64) {
                                                    playerState[8] = 64;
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
                                                    if (tileTypes[tile] == 1) {
                                                        targetSlot = tile - 22;
                                                        setAction(36);
                                                        keyState = 0;
                                                        break stateDone;
                                                    }
                                                    if (tileTypes[tile] == 5) {
                                                        targetSlot = tile - 85 + 40;
                                                        setAction(45);
                                                        keyState = 0;
                                                        break stateDone;
                                                    }
                                                    if (tile == 42) {
                                                        playerState[8] = 0;
                                                        setAction(28);
                                                        keyState = 0;
                                                    }
                                                    break stateDone;
                                                }
                                                playerState[8] = 0;
                                                int column = 0;
                                                int row = py >> 8;
                                                int climb = 0;
                                                int targetX = 0;
                                                int canClimb = 0;
                                                if (tile != 193 && tileTypes[tile] != 11 && tileTypes[tile] != 13) {
                                                    if (playerState[12] == -1) {
                                                        targetX = (px >> 8 << 8) - 1;
                                                        column = (px >> 8) - 1;
                                                        canClimb = 1;
                                                    }
                                                } else if (playerState[12] == 1) {
                                                    targetX = px + 256 >> 8 << 8;
                                                    column = (px >> 8) + 1;
                                                    canClimb = 1;
                                                }
                                                if (canClimb != 0) {
                                                    row -= 5;
                                                    climb = 5;
                                                    for (; climb >= 0 && solidTiles[mapTiles[row * mapWidth + column + 2] & 0xff] == 0; row++, climb--) {}
                                                }
                                                if (climb != 0 && climb < 5) {
                                                    playerState[0] = targetX;
                                                    playerState[1] = row << 8;
                                                    setAction(7);
                                                    playerState[4] = playerState[7] - climb;
                                                    keyState &= ~4;
                                                    break stateDone;
                                                }
                                                setAction(27);
                                                break stateDone;
                                            }
                                            if ((keyState & 8) != 0) {
                                                if ((weaponState[1] & 1) != 0 && (weaponState[1] & 4) != 0) {
                                                    weaponState[1] &= ~4;
                                                    keyState &= ~8;
                                                } else if (tileTypes[tile] == 15) {
                                                    int ledge = tile;
                                                    playerState[8] = 0;
                                                    if (tile == 185 || tile == 190) {
                                                        px += 256;
                                                        ledge = mapTiles[(py >> 8) * mapWidth + (px >> 8) + 2] & 0xff;
                                                    }
                                                    if (tile == 187 || tile == 188) {
                                                        px -= 256;
                                                        ledge = mapTiles[(py >> 8) * mapWidth + (px >> 8) + 2] & 0xff;
                                                    }
                                                    if (ledge == 191 || ledge == 192) {
                                                        int row = py >> 8;
                                                        int column;
                                                        if (ledge == 191) {
                                                            playerState[0] = (px + 256 >> 8 << 8) - 1;
                                                            playerState[12] = -1;
                                                            column = (px >> 8) + 1;
                                                        } else {
                                                            playerState[0] = px >> 8 << 8;
                                                            playerState[12] = 1;
                                                            column = (px >> 8) - 1;
                                                        }
                                                        int drop = 0;
                                                        for (; drop < 5 && solidTiles[mapTiles[row * mapWidth + column + 2] & 0xff] == 0; row++, drop++) {}
                                                        if (drop > 0) {
                                                            if (drop >= 5) {
                                                                if (ledge == 191) {
                                                                    ledge = 186;
                                                                } else {
                                                                    ledge = 189;
                                                                }
                                                            } else {
                                                                setAction(35);
                                                                playerState[7] -= 5 - drop + 1;
                                                            }
                                                        }
                                                    }
                                                    if (ledge == 186) {
                                                        playerState[0] = (px + 256 >> 8 << 8) - 1;
                                                        playerState[12] = -1;
                                                        setAction(8);
                                                    } else if (ledge == 189) {
                                                        playerState[0] = px >> 8 << 8;
                                                        playerState[12] = 1;
                                                        setAction(8);
                                                    }
                                                } else {
                                                    // Down while walking starts action 21, which later
                                                    // resumes [15] with the speed saved in [16].
                                                    setAction(21);
                                                }
                                            }
                                            break stateDone;
                                        // Action 2 falls off the bottom. Once (y − 1008) >> 8
                                        // passes mapHeight, movement stops and action 24 waits to
                                        // respawn.
                                        case 2:
                                            playerState[9] += 14;
                                            // Gravity adds 14 per frame up to 250, just under one
                                            // tile (256) per frame.
                                            if (playerState[9] > 250) {
                                                playerState[9] = 250;
                                            }
                                            if (playerState[1] - 1008 >> 8 > mapHeight) {
                                                playerState[8] = 0;
                                                playerState[9] = 0;
                                                setAction(24);
                                            }
                                            break stateDone;
                                        // While jumping, the direction keys only turn the player.
                                        // Rising (vy ≤ 0) onto tile 201 or 203 boards the boat.
                                        // Once falling, the fall animation follows the jump
                                        // animation in [6], and frames at the 250 cap add to
                                        // fallCounter.
                                        case 3:
                                            if ((keyState & 1) != 0) {
                                                playerState[12] = -1;
                                            } else if ((keyState & 2) != 0) {
                                                playerState[12] = 1;
                                            }
                                            playerState[9] += 14;
                                            if (playerState[9] > 0) {
                                                if (playerState[6] != 4 && playerState[6] != 123) {
                                                    if (playerState[6] == 75) {
                                                        startAnimation(playerState, 0, 77);
                                                    } else if (playerState[6] == 125) {
                                                        startAnimation(playerState, 0, 126);
                                                    }
                                                } else {
                                                    startAnimation(playerState, 0, 8);
                                                }
                                                if (playerState[9] > 250) {
                                                    playerState[9] = 250;
                                                    fallCounter++;
                                                }
                                                break stateDone;
                                            }
                                            if (tile != 201 && tile != 203) {
                                                break stateDone;
                                            }
                                            boatIndex = 0;
                                            for (int marker = 27; marker < 35; marker++) {
                                                if (markerPositions[(marker << 1) + 1] >> 8 == playerState[1] >> 8) {
                                                    int dist;
                                                    if ((dist = markerPositions[marker << 1] - playerState[0]) < 0) {
                                                        dist = -dist;
                                                    }
                                                    if (dist < 768) {
                                                        boatIndex = marker - 27;
                                                        break;
                                                    }
                                                }
                                            }
                                            setAction(37);
                                            break stateDone;
                                        // While falling, horizontal speed is reduced by 20 per
                                        // frame to 0, and the keys only turn the player.
                                        case 4:
                                            playerState[9] += 14;
                                            if (playerState[9] > 250) {
                                                playerState[9] = 250;
                                                fallCounter++;
                                            }
                                            if ((keyState & 1) != 0) {
                                                playerState[12] = -1;
                                            } else if ((keyState & 2) != 0) {
                                                playerState[12] = 1;
                                            }
                                            if (playerState[8] > 0) {
                                                playerState[8] -= 20;
                                                if (playerState[8] < 0) {
                                                    playerState[8] = 0;
                                                }
                                                break stateDone;
                                            }
                                            if (playerState[8] < 0) {
                                                playerState[8] += 20;
                                                if (playerState[8] > 0) {
                                                    playerState[8] = 0;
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
                                                int above = mapTiles[(py - playerState[3] - 5 >> 8) * mapWidth + (px >> 8) + 2] & 0xff;
                                                if (tileTypes[above] == 16) {
                                                    if (playerState[6] != 119) {
                                                        startAnimation(playerState, 0, 119);
                                                    }
                                                    playerState[8] = -96;
                                                    playerState[12] = -1;
                                                    break stateDone;
                                                }
                                                playerState[8] = 0;
                                                setAction(4);
                                                startAnimation(playerState, 0, 126);
                                                break stateDone;
                                            }
                                            if ((keyState & 2) != 0) {
                                                int above = mapTiles[(py - playerState[3] - 5 >> 8) * mapWidth + (px >> 8) + 2] & 0xff;
                                                if (tileTypes[above] == 16) {
                                                    if (playerState[6] != 119) {
                                                        startAnimation(playerState, 0, 119);
                                                    }
                                                    playerState[8] = 96;
                                                    playerState[12] = 1;
                                                    break stateDone;
                                                }
                                                playerState[8] = 0;
                                                setAction(4);
                                                startAnimation(playerState, 0, 126);
                                                break stateDone;
                                            }
                                            if ((keyState & 8) != 0) {
                                                setAction(4);
                                                startAnimation(playerState, 0, 126);
                                                playerState[14] = 5;
                                                break stateDone;
                                            }
                                            // Tiles 202 and 203 at head height turn the hang into
                                            // action 39.
                                            if ((keyState & 0x50) != 0) {
                                                int above;
                                                if ((above = mapTiles[(py - playerState[3] >> 8) * mapWidth + (px >> 8) + 2] & 0xff) == 202
                                                        || above == 203) {
                                                    setAction(39);
                                                    playerState[14] = 5;
                                                }
                                                keyState &= ~0x50;
                                                break stateDone;
                                            }
                                            // Up jumps off the bar at −160 and clears the resume
                                            // action and the saved speed.
                                            if ((keyState & 4) != 0) {
                                                playerState[9] = -160;
                                                playerState[8] = 0;
                                                setAction(3);
                                                playerState[15] = 0;
                                                playerState[16] = 0;
                                                startAnimation(playerState, 0, 125);
                                                playerState[14] = 5;
                                                break stateDone;
                                            }
                                            playerState[8] = 0;
                                            break stateDone;
                                        // Hanging on a ledge. Down lets go, moving half a width
                                        // back off the wall, and blocks regrabbing for 10 frames.
                                        // Up climbs: the feet move up by the hang height, and
                                        // action 7 then steps 128 forward. Action jumps away from
                                        // the wall, turning round, at 105 sideways and −128 up.
                                        case 6:
                                            if ((keyState & 8) != 0) {
                                                if (playerState[12] == 1) {
                                                    playerState[0] -= playerState[2] >> 1;
                                                } else {
                                                    playerState[0] += playerState[2] >> 1;
                                                }
                                                setSize(playerState[2], 1088);
                                                setAction(4);
                                                playerState[14] = 10;
                                                break stateDone;
                                            }
                                            if ((keyState & 4) != 0) {
                                                keyState = 0;
                                                playerState[1] -= playerState[3];
                                                setSize(496, 1008);
                                                setAction(7);
                                                break stateDone;
                                            }
                                            if ((keyState & 0x50) != 0) {
                                                setAction(3);
                                                playerState[15] = 0;
                                                playerState[16] = 0;
                                                startAnimation(playerState, 0, 123);
                                                playerState[14] = 5;
                                                playerState[9] = -128;
                                                if (playerState[12] == -1) {
                                                    playerState[12] = 1;
                                                    playerState[8] = 105;
                                                } else {
                                                    playerState[12] = -1;
                                                    playerState[8] = -105;
                                                }
                                                keyState &= ~0x50;
                                            }
                                            break stateDone;
                                        case 7:
                                            if (animDone == 1) {
                                                if (playerState[12] == 1) {
                                                    playerState[0] += 128;
                                                } else {
                                                    playerState[0] -= 128;
                                                }
                                                setAction(0);
                                            }
                                            break stateDone;
                                        // When the lowering animation ends, the body takes the
                                        // hang size and the feet drop by its height.
                                        case 8:
                                            if (animDone == 1) {
                                                setSize(playerState[2], 1088);
                                                playerState[1] += playerState[3];
                                                setAction(6);
                                            }
                                            break stateDone;
                                        // Action 9 ends through the setAction(0) after the switch.
                                        case 9:
                                            if (animDone == 1) {
                                                break;
                                            }
                                            break stateDone;
                                        case 10:
                                            if (animDone == 1) {
                                                setAction(25);
                                            }
                                            break stateDone;
                                        // When the animation ends the flag in targetSlot is
                                        // toggled; only levers (11) play the click.
                                        case 11:
                                        case 45:
                                            if (animDone == 1) {
                                                if (testFlag(targetSlot) != 0) {
                                                    setFlag(targetSlot, false);
                                                } else {
                                                    setFlag(targetSlot, true);
                                                }
                                                if (playerState[13] == 11) {
                                                    Sound.play(1);
                                                }
                                                setAction(9);
                                            }
                                            break stateDone;
                                        // Hanging from a bar end: pressing the facing direction
                                        // starts the swing (40, then 16), the other direction
                                        // turns round, and down drops a full body height of 1008.
                                        case 15:
                                            if ((keyState & 1) != 0) {
                                                if (playerState[12] == -1) {
                                                    setAction(40);
                                                    break stateDone;
                                                }
                                                playerState[12] = -1;
                                                break stateDone;
                                            }
                                            if ((keyState & 2) != 0) {
                                                if (playerState[12] == 1) {
                                                    setAction(40);
                                                    break stateDone;
                                                }
                                                playerState[12] = 1;
                                                break stateDone;
                                            }
                                            if ((keyState & 8) != 0) {
                                                playerState[1] += 1008;
                                                setAction(4);
                                                playerState[14] = 5;
                                            }
                                            break stateDone;
                                        case 16:
                                            // Swinging: the angle advances by the current swing speed
                                            if (playerState[12] == -1) {
                                                // swingAngle is a 16-bit angle. The frame is its top
                                                // four bits after a half-turn offset, mirrored when
                                                // facing right: angle 0x8000 gives 0 facing left and
                                                // 15 facing right.
                                                swingAngle = (swingAngle += swingSpeed) & 0xffff;
                                                playerState[4] = (swingAngle - 32768 & 0xffff) >> 12;
                                            } else {
                                                swingAngle = (swingAngle -= swingSpeed) & 0xffff;
                                                playerState[4] = 15 - ((swingAngle - 32768 & 0xffff) >> 12);
                                            }
                                            // Pressing the facing direction pumps the swing by
                                            // 128, up to 3072 per frame. The other direction
                                            // brakes by 128, and below 2048 the player goes back
                                            // to hanging.
                                            if ((keyState & 1) != 0) {
                                                if (playerState[12] == -1) {
                                                    if ((swingSpeed += 128) > 3072) {
                                                        swingSpeed = 3072;
                                                    }
                                                    break stateDone;
                                                }
                                                if ((swingSpeed -= 128) < 2048) {
                                                    setAction(15);
                                                }
                                                break stateDone;
                                            }
                                            if ((keyState & 2) != 0) {
                                                if (playerState[12] == 1) {
                                                    if ((swingSpeed += 128) > 3072) {
                                                        swingSpeed = 3072;
                                                    }
                                                    break stateDone;
                                                }
                                                if ((swingSpeed -= 128) < 2048) {
                                                    setAction(15);
                                                }
                                                break stateDone;
                                            }
                                            // Letting go works only while the high byte of the
                                            // angle is 65–191. It drops the player one body height
                                            // and launches at ±100 sideways and −100 up.
                                            if ((keyState & 0x50) != 0 && swingAngle >> 8 > 64 && swingAngle >> 8 < 192) {
                                                playerState[1] += 1008;
                                                if (playerState[12] == -1) {
                                                    playerState[8] = -100;
                                                } else {
                                                    playerState[8] = 100;
                                                }
                                                playerState[9] = -100;
                                                setAction(3);
                                                playerState[15] = 0;
                                                playerState[14] = 5;
                                            }
                                            break stateDone;
                                        // After the animation, animation 65 plays and 5 more
                                        // frames pass before standing up (26). Action 17 sets its
                                        // flag first.
                                        case 17:
                                        case 19:
                                            if (actionTimer > 0) {
                                                if (--actionTimer == 0) {
                                                    setAction(26);
                                                }
                                                break stateDone;
                                            }
                                            if (animDone == 1) {
                                                if (playerState[13] == 17) {
                                                    setFlag(targetSlot, true);
                                                }
                                                startAnimation(playerState, 0, 65);
                                                actionTimer = 5;
                                            }
                                            break stateDone;
                                        // After a hard landing, walking resumes only if the same
                                        // direction is still held and the saved speed points that
                                        // way, or if action is held. Otherwise the player skids.
                                        case 18:
                                            if (animDone == 1) {
                                                setSize(496, 1008);
                                                if (playerState[15] == 1) {
                                                    if ((keyState & 2) != 0 && playerState[8] > 0 && playerState[16] > 0
                                                            || (keyState & 1) != 0 && playerState[8] < 0 && playerState[16] < 0
                                                            || (keyState & 0x50) != 0) {
                                                        playerState[8] = playerState[16];
                                                    } else {
                                                        playerState[15] = 31;
                                                    }
                                                }
                                                setAction(playerState[15]);
                                            }
                                            break stateDone;
                                        case 21:
                                            if (animDone == 1) {
                                                setSize(496, 1008);
                                                setAction(playerState[15]);
                                                playerState[8] = playerState[16];
                                                if (playerState[15] == 31) {
                                                    startAnimation(playerState, 0, 103);
                                                }
                                            }
                                            break stateDone;
                                        case 22:
                                        case 23:
                                            if (animDone == 1) {
                                                setAction(24);
                                            }
                                            break stateDone;
                                        // Once actionTimer runs out the player respawns with
                                        // health 1000.
                                        case 24:
                                            if (actionTimer == 0) {
                                                respawn();
                                                playerState[17] = 1000;
                                                break stateDone;
                                            }
                                            if (actionTimer > 0) {
                                                actionTimer--;
                                            }
                                            break stateDone;
                                        case 25:
                                            if ((keyState & 4) != 0) {
                                                setAction(26);
                                                keyState &= ~4;
                                            } else if ((keyState & 1) != 0) {
                                                if (playerState[12] != -1) {
                                                    playerState[12] = -1;
                                                } else {
                                                    setAction(21);
                                                }
                                                keyState &= ~1;
                                            } else if ((keyState & 2) != 0) {
                                                if (playerState[12] != 1) {
                                                    playerState[12] = 1;
                                                } else {
                                                    setAction(21);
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
                                                weaponState[2] = weaponTable[weaponState[0] * 5 + 1];
                                                fireWeapon();
                                            }
                                            break stateDone;
                                        case 26:
                                            if (animDone == 1) {
                                                setSize(496, 1008);
                                                setAction(0);
                                            }
                                            break stateDone;
                                        // The jump take-off uses a narrower 248 × 1088 body, then
                                        // action 3 at −128.
                                        case 27:
                                            if (animDone == 1) {
                                                playerState[9] = -128;
                                                setSize(248, 1088);
                                                setAction(3);
                                            }
                                            break stateDone;
                                        // In mode 4 exitAllowed can refuse the exit. The HUD then
                                        // shows message 8 with 14, 10, 10, and the player stops
                                        // (action 9).
                                        case 28:
                                            if (animDone == 1) {
                                                if (gameMode == 4 && !exitAllowed()) {
                                                    Hud.params[100] = 14;
                                                    Hud.params[101] = 10;
                                                    Hud.params[102] = 10;
                                                    Hud.showMessage(8);
                                                    gameState = 1;
                                                    setAction(9);
                                                } else {
                                                    setAction(29);
                                                }
                                            }
                                            break stateDone;
                                        // Flag 98 marks the exit. With an empty script queue the
                                        // HUD shows message 3; otherwise gameState 3 waits for the
                                        // queue to empty.
                                        case 29:
                                            if (actionTimer == 0) {
                                                try {
                                                    setFlag(98, true);
                                                    if (scriptQueue[0] == 0) {
                                                        Hud.showMessage(3);
                                                        gameState = 1;
                                                        break stateDone;
                                                    }
                                                    gameState = 3;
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
                                            // pushBlocks[4] is 1 moves only while item 10 is
                                            // equipped. Pressing the facing direction pushes (33)
                                            // and the other direction pulls (34). playerState[18]
                                            // is set one block width (pushBlocks[2] tiles × 256)
                                            // away, and the block offset pushBlocks[0] follows the
                                            // player's speed of 64.
                                            if ((keyState & 0x50) != 0) {
                                                setAction(0);
                                                keyState &= ~0x50;
                                                break stateDone;
                                            }
                                            if ((keyState & 3) != 0) {
                                                int base = targetSlot * 12;
                                                if (pushBlocks[base + 4] == 1 && equippedItem != 10) {
                                                    Hud.params[100] = 14;
                                                    Hud.params[101] = 13;
                                                    Hud.params[102] = 9;
                                                    Hud.showMessage(9);
                                                    gameState = 1;
                                                } else if ((keyState & 1) != 0) {
                                                    if (playerState[12] == -1) {
                                                        if (isMoveFree(targetSlot, -1, 0)) {
                                                            setAction(33);
                                                            playerState[18] = playerState[0] - (pushBlocks[base + 2] << 8);
                                                            playerState[8] = -64;
                                                            pushBlocks[base] += playerState[8];
                                                        }
                                                    } else if (isMoveFree(targetSlot, -1, 1)) {
                                                        setAction(34);
                                                        playerState[18] = playerState[0] - (pushBlocks[base + 2] << 8);
                                                        playerState[8] = -64;
                                                        pushBlocks[base] += playerState[8];
                                                    }
                                                } else if ((keyState & 2) != 0) {
                                                    if (playerState[12] == 1) {
                                                        if (isMoveFree(targetSlot, 1, 0)) {
                                                            setAction(33);
                                                            playerState[18] = playerState[0] + (pushBlocks[base + 2] << 8);
                                                            playerState[8] = 64;
                                                            pushBlocks[base] += playerState[8];
                                                        }
                                                    } else if (isMoveFree(targetSlot, 1, 1)) {
                                                        setAction(34);
                                                        playerState[18] = playerState[0] + (pushBlocks[base + 2] << 8);
                                                        playerState[8] = 64;
                                                        pushBlocks[base] += playerState[8];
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
                                                if (playerState[12] == 1) {
                                                    int base = targetSlot * 12;
                                                    if (playerState[0] >= playerState[18]) {
                                                        shiftBlock(targetSlot, pushBlocks[base + 2]);
                                                        if ((keyState & 2) != 0 && isMoveFree(targetSlot, 1, 0)) {
                                                            playerState[18] += pushBlocks[base + 2] << 8;
                                                        } else {
                                                            pushBlocks[base] -= playerState[0] - playerState[18];
                                                            playerState[0] = playerState[18];
                                                            setAction(32);
                                                        }
                                                    }
                                                    pushBlocks[base] += playerState[8];
                                                    break stateDone;
                                                }
                                                int base = targetSlot * 12;
                                                if (playerState[0] <= playerState[18]) {
                                                    shiftBlock(targetSlot, -pushBlocks[base + 2]);
                                                    if ((keyState & 1) != 0 && isMoveFree(targetSlot, -1, 0)) {
                                                        playerState[18] -= pushBlocks[base + 2] << 8;
                                                    } else {
                                                        pushBlocks[base] -= playerState[0] - playerState[18];
                                                        playerState[0] = playerState[18];
                                                        setAction(32);
                                                    }
                                                }
                                                pushBlocks[base] += playerState[8];
                                                break stateDone;
                                            }
                                        // Pulling mirrors pushing. The player faces the block and
                                        // walks away from it, so the direction tests are reversed.
                                        case 34:
                                            {
                                                if (playerState[12] == -1) {
                                                    int base = targetSlot * 12;
                                                    if (playerState[0] >= playerState[18]) {
                                                        shiftBlock(targetSlot, pushBlocks[base + 2]);
                                                        if ((keyState & 2) != 0 && isMoveFree(targetSlot, 1, 1)) {
                                                            playerState[18] += pushBlocks[base + 2] << 8;
                                                        } else {
                                                            pushBlocks[base] -= playerState[0] - playerState[18];
                                                            playerState[0] = playerState[18];
                                                            setAction(32);
                                                        }
                                                    }
                                                    pushBlocks[base] += playerState[8];
                                                    break stateDone;
                                                }
                                                int base = targetSlot * 12;
                                                if (playerState[0] <= playerState[18]) {
                                                    shiftBlock(targetSlot, -pushBlocks[base + 2]);
                                                    if ((keyState & 1) != 0 && isMoveFree(targetSlot, -1, 1)) {
                                                        playerState[18] -= pushBlocks[base + 2] << 8;
                                                    } else {
                                                        pushBlocks[base] -= playerState[0] - playerState[18];
                                                        playerState[0] = playerState[18];
                                                        setAction(32);
                                                    }
                                                }
                                                pushBlocks[base] += playerState[8];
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
                                                    if (solidTiles[mapTiles[row * mapWidth + column + 2] & 0xff] != 0) {
                                                        playerState[1] = row << 8;
                                                        break;
                                                    }
                                                    row++;
                                                }
                                                if (playerState[12] == 1) {
                                                    playerState[0] -= playerState[2] >> 1;
                                                } else {
                                                    playerState[0] += playerState[2] >> 1;
                                                }
                                                playerState[14] = 10;
                                                playerState[9] = 5;
                                                setAction(4);
                                            }
                                            break stateDone;
                                        // doorTable holds two ints per door: the map to load and
                                        // the zone to place the player at.
                                        case 36:
                                            if (animDone == 1) {
                                                int entry = targetSlot << 1;
                                                int map = doorTable[entry];
                                                int zone = doorTable[entry + 1];
                                                loadMap(map);
                                                placePlayer(zone);
                                                setZone(zone);
                                                zoneTimer = 40;
                                                setAction(0);
                                            }
                                            break stateDone;
                                        // The boarding animation is waited for only while it is
                                        // animation 111; otherwise the run starts at once.
                                        // boatDirections[boatState[9]] sets the facing, and both
                                        // countdowns start at 8000.
                                        case 37:
                                            if (animDone != 1 && playerState[6] == 111) {
                                                break stateDone;
                                            }
                                            boatStep = 1;
                                            setAction(38);
                                            if (boatDirections[boatState[9]] == 0) {
                                                playerState[12] = -1;
                                            } else {
                                                playerState[12] = 1;
                                            }
                                            boatState[8] = 8000;
                                            boatState[2] = 8000;
                                            break stateDone;
                                        case 38:
                                            // On the boat, boatState[6] holds the key bit expected
                                            // now. Any other key among bits 8–17 takes 1000 off
                                            // the countdown [2] and adds 1000 to [7]. The expected
                                            // key jumps toward (boatState[0], boatState[1]),
                                            // splitting the gap into actionTimer + 1 = 6 steps: a
                                            // gap of 1200 moves 200 per frame. If the countdown
                                            // runs out, the player drops (action 42) and boatStep
                                            // goes back by four.
                                            if (boatState[3] == 0) {
                                                if ((keyState & (~boatState[6] & 0x3ff00)) != 0) {
                                                    boatState[7] += 1000;
                                                    boatState[2] -= 1000;
                                                    keyState = 0;
                                                } else if ((keyState & boatState[6]) != 0) {
                                                    actionTimer = 5;
                                                    playerState[9] = (boatState[1] - playerState[1]) / (actionTimer + 1);
                                                    playerState[8] = (boatState[0] - playerState[0]) / (actionTimer + 1);
                                                    if (boatState[4] == 0) {
                                                        playerState[12] = -1;
                                                    } else {
                                                        playerState[12] = 1;
                                                    }
                                                    startAnimation(playerState, 0, 137);
                                                    boatState[3] = 1;
                                                    keyState = 0;
                                                    break stateDone;
                                                }
                                                boatState[2] -= frameTime;
                                                if (boatState[2] <= 0) {
                                                    boatState[2] = 0;
                                                    boatStep -= 4;
                                                    setAction(42);
                                                }
                                                break stateDone;
                                            }
                                            // The player lands exactly on the target, boatStep
                                            // advances and nextBoatTarget picks the next target.
                                            if (actionTimer > 0) {
                                                actionTimer--;
                                                break stateDone;
                                            }
                                            playerState[9] = 0;
                                            playerState[8] = 0;
                                            playerState[0] = boatState[0];
                                            playerState[1] = boatState[1];
                                            startAnimation(playerState, 0, 139);
                                            boatState[3] = 0;
                                            boatStep++;
                                            nextBoatTarget();
                                            keyState = 0;
                                            break stateDone;
                                        // While action is held the player stays still, and each
                                        // frame counted at full fall speed costs 40. After letting
                                        // go the player falls at the usual gravity.
                                        case 39:
                                            if ((keyState & 0x50) != 0) {
                                                playerState[9] = 0;
                                                if (playerState[6] != 142) {
                                                    startAnimation(playerState, 0, 142);
                                                }
                                                if (fallCounter > 0) {
                                                    damagePlayer(fallCounter * 40);
                                                    fallCounter = 0;
                                                }
                                                break stateDone;
                                            }
                                            if (playerState[6] != 141) {
                                                startAnimation(playerState, 0, 141);
                                            }
                                            playerState[9] += 14;
                                            if (playerState[9] > 250) {
                                                playerState[9] = 250;
                                                fallCounter++;
                                            }
                                            break stateDone;
                                        case 40:
                                            if (animDone == 1) {
                                                setAction(16);
                                            }
                                            break stateDone;
                                        case 41:
                                            playerState[9] += 14;
                                            if (playerState[9] > 250) {
                                                playerState[9] = 250;
                                            }
                                            break stateDone;
                                        // After falling off the boat run, there is a place to land
                                        // only if boatStep is still above 0 after going back four.
                                        // That place is boatPositions entry boatState[9] +
                                        // boatStep, 1008 below its stored y. Landing costs 70 and
                                        // restarts the run with a countdown of 4000, half the
                                        // first one. Otherwise the fall goes on.
                                        case 42:
                                            playerState[9] += 14;
                                            if (playerState[9] > 250) {
                                                playerState[9] = 250;
                                            }
                                            if (boatStep > 0) {
                                                int pos = boatState[9] + boatStep << 1;
                                                int landY = boatPositions[pos + 1] + 1008;
                                                if (playerState[1] >= landY && damagePlayer(70) != 1) {
                                                    playerState[1] = landY;
                                                    if (boatDirections[boatState[9] + boatStep] == 0) {
                                                        playerState[12] = -1;
                                                        playerState[0] = boatPositions[pos] + 248;
                                                    } else {
                                                        playerState[12] = 1;
                                                        playerState[0] = boatPositions[pos] - 248;
                                                    }
                                                    boatStep++;
                                                    setAction(38);
                                                    boatState[8] = 4000;
                                                    boatState[2] = 4000;
                                                }
                                            }
                                            break stateDone;
                                        // Placing an item in a socket uses the item up and sets
                                        // flag 60 + itemDefs byte 3, the flag the socket tile
                                        // tests.
                                        case 43:
                                            if (animDone == 1) {
                                                consumeItem(targetSlot);
                                                setFlag(60 + itemDefs[targetSlot * 6 + 3], true);
                                                Sound.play(1);
                                                setAction(9);
                                            }
                                            break stateDone;
                                        // A targetSlot of −1 still plays the sound but sets no
                                        // flag.
                                        case 44:
                                            if (animDone == 1) {
                                                Sound.play(5);
                                                if (targetSlot >= 0) {
                                                    setFlag(85 + targetSlot, true);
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
                                    setAction(0);
                                }
                                // Movement comes after the action logic, so velocities set above
                                // take effect this frame. The previous position is kept in
                                // [10]/[11] so that flag 58 can undo the step.
                                playerState[10] = playerState[0];
                                playerState[11] = playerState[1];
                                playerState[0] += playerState[8];
                                playerState[1] += playerState[9];
                                // Walking, skidding and action 21 follow the ground. A result of
                                // 128 from moveAlongTiles starts a fall, or undoes the step when
                                // flag 58 is set.
                                if (playerState[13] == 1 || playerState[13] == 31 || playerState[13] == 21) {
                                    int hit = moveAlongTiles(playerState, 0);
                                    if (hit == 128) {
                                        if (testFlag(58) != 0) {
                                            playerState[0] = playerState[10];
                                            playerState[1] = playerState[11];
                                        } else {
                                            if (playerState[13] == 21) {
                                                setSize(496, 1008);
                                            }
                                            setAction(4);
                                        }
                                    }
                                }
                                // Airborne and boat actions use applyGravity, and its result picks
                                // the outcome: 4 landed, 16 and 32 grabs at contactPoint, 68
                                // action 23, 256 action 2.
                                if (playerState[13] == 4 || playerState[13] == 3 || playerState[13] == 38 || playerState[13] == 39 || playerState[13] == 42) {
                                    switch (applyGravity(playerState, 0)) {
                                        case 4:
                                            {
                                                // On landing, each frame spent at the fall speed cap
                                                // costs 100 and ends in action 19. Otherwise a speed
                                                // above 28 is a hard landing (18), and a soft one
                                                // resumes the action in [15].
                                                int fallSpeed = playerState[9];
                                                playerState[9] = 0;
                                                if (fallCounter > 0) {
                                                    if (damagePlayer(fallCounter * 100) != 1) {
                                                        setAction(19);
                                                    }
                                                    fallCounter = 0;
                                                    break;
                                                }
                                                if (fallSpeed > 28) {
                                                    setAction(18);
                                                    break;
                                                }
                                                setAction(playerState[15]);
                                                break;
                                            }
                                        // Grabs are ignored while [14] is still counting down
                                        // after letting go.
                                        case 16:
                                            if (playerState[14] == 0) {
                                                playerState[0] = contactPoint[0];
                                                playerState[1] = contactPoint[1];
                                                setAction(15);
                                            }
                                            break;
                                        case 32:
                                            if (playerState[14] == 0) {
                                                setAction(5);
                                                // The feet hang one standing height (1008) below the
                                                // contact point.
                                                playerState[1] = contactPoint[1] + 1008;
                                            }
                                            break;
                                        case 68:
                                            setAction(23);
                                            break;
                                        case 256:
                                            setAction(2);
                                            break;
                                        default:
                                            break;
                                    }
                                    // Grab a ledge in front of the player while jumping or falling
                                    int[] player;
                                    if ((player = playerState)[14] == 0) {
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
                                            int frontTile = mapTiles[(headY >> 8) * mapWidth + (probeX >> 8) + 2] & 0xff;
                                            int aboveTile = mapTiles[((headY >> 8) - 1) * mapWidth + (x >> 8) + 2] & 0xff;
                                            int edgeTile = mapTiles[(headY >> 8) * mapWidth + (edgeX >> 8) + 2] & 0xff;
                                            if (solidTiles[frontTile] == 1 && solidTiles[aboveTile] == 0) {
                                                byte frontAbove = solidTiles[mapTiles[((headY >> 8) - 1) * mapWidth + (probeX >> 8) + 2] & 0xff];
                                                byte overhead;
                                                if (y > mapHeight << 8) {
                                                    overhead = 0;
                                                } else {
                                                    overhead = solidTiles[mapTiles[((y >> 8) - 3) * mapWidth + (x >> 8) + 2] & 0xff];
                                                }
                                                byte behindAbove = solidTiles[mapTiles[((headY >> 8) - 1) * mapWidth + ((probeX >> 8) - 1) + 2] & 0xff];
                                                byte beyondAbove = solidTiles[mapTiles[((headY >> 8) - 1) * mapWidth + ((probeX >> 8) + 1) + 2] & 0xff];
                                                byte frontHigh = solidTiles[mapTiles[((headY >> 8) - 2) * mapWidth + (probeX >> 8) + 2] & 0xff];
                                                if (frontAbove == 0 && overhead == 0 && behindAbove == 0 && beyondAbove == 0 && frontHigh == 0) {
                                                    player[2] = 496;
                                                    player[3] = 1088;
                                                    setAction(6);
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
                                                // edge, not its tileTypes entry. The player is
                                                // centred in that tile and hangs (action 15).
                                                player[0] = (edgeX >> 8 << 8) + 128;
                                                player[1] = (headY >> 8 << 8) + 128;
                                                setAction(15);
                                            }
                                        }
                                    }
                                    // [14] counts down only in these air and boat actions.
                                    if (playerState[14] > 0) {
                                        playerState[14]--;
                                    }
                                }
                                // Action 41 only falls; any landing bit ends it in action 23.
                                if (playerState[13] == 41) {
                                    int hitFlags;
                                    if (((hitFlags = applyGravity(playerState, 0)) & 4) != 0) {
                                        setAction(23);
                                    } else if (hitFlags == 256) {
                                        setAction(2);
                                    }
                                }
                                // When checkLanding succeeds, walking or skidding goes back to
                                // idle and the bar hang (5) is set again.
                                if ((playerState[13] == 1 || playerState[13] == 3 || playerState[13] == 31 || playerState[13] == 4 || playerState[13] == 18
                                        || playerState[13] == 21 || playerState[13] == 5) && checkLanding(playerState, 0)) {
                                    if (playerState[13] == 1 || playerState[13] == 31) {
                                        setAction(0);
                                    }
                                    if (playerState[13] == 5) {
                                        setAction(5);
                                    }
                                }
                                // Enemies touching the player hurt it
                                if ((stateFlags[playerState[13]] & 2) == 0) {
                                    // Enemy records are 25 ints: [0] x centre, [1] feet y, [2]
                                    // width, [3] height, [8]/[9] velocity, [12] facing, [13]
                                    // state, [15] kind, [16] a countdown, [17] a phase or angle,
                                    // [18] wake distance, [20] bits, [22] behaviour, [23] offset
                                    // into enemyTypes and [24] frames before it can hurt again.
                                    // Bit 2 in stateFlags makes the current player action immune.
                                    int base = 0;
                                    for (int n = 0; n < enemyCount; n++) {
                                        // A touch counts only for enemies with bit 1 in [20], not
                                        // in states 2–4 and off their cooldown. Both boxes use
                                        // centre x and feet y.
                                        if ((enemies[base + 20] & 1) != 0 && enemies[base + 13] != 4 && enemies[base + 13] != 3
                                                && enemies[base + 13] != 2 && enemies[base + 24] == 0
                                                && enemies[base] - (enemies[base + 2] >> 1) < playerState[0] + (playerState[2] >> 1)
                                                && enemies[base + 1] - enemies[base + 3] < playerState[1]
                                                && enemies[base] + (enemies[base + 2] >> 1) > playerState[0] - (playerState[2] >> 1)
                                                && enemies[base + 1] > playerState[1] - playerState[3]) {
                                            playerHit = true;
                                            hitPosition[0] = playerState[0];
                                            hitPosition[1] = playerState[1] - (playerState[3] >> 1);
                                            int type = enemies[base + 23];
                                            int damage = enemyTypes[type + 7];
                                            // A behaviour 1 enemy in its lunge (phase 1) deals
                                            // enemyTypes[+6] instead of [+7]. Its cooldown comes
                                            // from [+12], and bit 0x80 in [20] sends it to state 2
                                            // on touching the player.
                                            if (enemies[base + 22] == 1 && enemies[base + 17] == 1) {
                                                damage = enemyTypes[type + 6];
                                            }
                                            enemies[base + 24] = enemyTypes[type + 12];
                                            if ((enemies[base + 20] & 0x80) != 0) {
                                                setEnemyState(base, 2);
                                            }
                                            // Only a behaviour 1 enemy that is not lunging bounces
                                            // away, at its type speed [+11], and only if
                                            // damagePlayer did not return 1.
                                            if (damagePlayer(damage) != 1 && enemies[base + 22] == 1 && enemies[base + 17] != 1) {
                                                if (enemies[base] < playerState[0]) {
                                                    enemies[base + 12] = -1;
                                                    enemies[base + 8] = -enemyTypes[type + 11];
                                                } else {
                                                    enemies[base + 12] = 1;
                                                    enemies[base + 8] = enemyTypes[type + 11];
                                                }
                                            }
                                        }
                                        base += 25;
                                    }
                                }
                            } catch (Exception ignored) {}
                            // The distance used for waking is the larger of |dx| and |dy| / 4, so
                            // height counts a quarter: dx 512 and dy 4096 give 1024.
                            for (int n = 0; n < enemyCount; n++) {
                                int base = n * 25;
                                int kind = enemies[base + 15];
                                int behavior = enemies[base + 22];
                                int type = enemies[base + 23];
                                int dx;
                                if ((dx = enemies[base] - playerState[0]) < 0) {
                                    dx = -dx;
                                }
                                int dy;
                                if ((dy = enemies[base + 1] - playerState[1]) < 0) {
                                    dy = -dy;
                                }
                                int dist = dx;
                                if (dy >> 2 > dist) {
                                    dist = dy >> 2;
                                }
                                if (enemies[base + 24] > 0) {
                                    enemies[base + 24]--;
                                }
                                switch (enemies[base + 13]) {
                                    // State 0 waits. The enemy wakes (state 1) within [18] and
                                    // goes dormant (state 3) beyond 6656, which is 26 tiles.
                                    case 0:
                                        {
                                            int frameDone = advanceAnimation(enemies, base);
                                            // Behaviour 2 circles. The angle moves 4 of 256 per
                                            // frame, one turn every 64 frames, and sinTable[(a −
                                            // 64) & 0xff] gives the vertical part a quarter turn
                                            // behind the horizontal one.
                                            if (behavior == 2) {
                                                enemies[base + 17] += 4;
                                                enemies[base + 17] &= 0xff;
                                                enemies[base + 8] = MathUtil.sinTable[enemies[base + 17]] * enemyTypes[type + 11] >> 16;
                                                enemies[base + 9] = MathUtil.sinTable[enemies[base + 17] - 64 & 0xff] * enemyTypes[type + 11] >> 16;
                                                moveEnemy(base);
                                                if (kind == 7 && testFlag(123) != 0) {
                                                    setEnemyState(base, 1);
                                                }
                                            } else if (behavior == 1) {
                                                moveEnemy(base);
                                            } else if (kind == 2) {
                                                // In state 0, kind 2 plays closing animation 212 in
                                                // phase 4 and then resets with [20] = 32; any other
                                                // nonzero phase starts that closing. In phase 0 it
                                                // refills [14] by 4 per frame up to 1000. With flag
                                                // 127 set it leaves the state switch here and skips
                                                // the wake check.
                                                if (enemies[base + 17] == 4) {
                                                    if (frameDone == 1) {
                                                        enemies[base + 17] = 0;
                                                        enemies[base + 20] = 32;
                                                    }
                                                } else if (enemies[base + 17] != 0) {
                                                    startAnimation(enemies, base, 212);
                                                    enemies[base + 17] = 4;
                                                } else {
                                                    if (testFlag(127) != 0) {
                                                        break;
                                                    }
                                                    enemies[base + 14] += 4;
                                                    if (enemies[base + 14] > 1000) {
                                                        enemies[base + 14] = 1000;
                                                    }
                                                }
                                            } else if (kind == 6) {
                                                if (testFlag(13) != 0) {
                                                    setEnemyState(base, 1);
                                                }
                                            } else if (kind == 27 && testFlag(120) != 0) {
                                                setEnemyState(base, 1);
                                            }
                                            if (dist < enemies[base + 18]) {
                                                setEnemyState(base, 1);
                                                break;
                                            }
                                            if (dist > 6656) {
                                                setEnemyState(base, 3);
                                            }
                                            break;
                                        }
                                    case 1:
                                        behaviorDone: switch (behavior) {
                                            case 1:
                                                {
                                                    int frameDone = advanceAnimation(enemies, base);
                                                    switch (enemies[base + 17]) {
                                                        case 0:
                                                            {
                                                                // Behaviour 1 lunges when the player is within 1024
                                                                // (four tiles) on the side it faces, with a 1 in 16
                                                                // chance per frame; kind 8 never lunges. During the
                                                                // lunge the width is doubled, and it is restored
                                                                // from the type when animation [+9] + 4 ends.
                                                                if (dx < 1024 && kind != 8 && (enemies[base + 12] == -1)
                                                                        == (playerState[0] < enemies[base])
                                                                        && (MathUtil.random() & 0xf) == 0) {
                                                                    enemies[base + 17] = 1;
                                                                    startAnimation(enemies, base, enemyTypes[type + 9] + 4);
                                                                    break behaviorDone;
                                                                }
                                                                moveEnemy(base);
                                                                break behaviorDone;
                                                            }
                                                        case 1:
                                                            if (frameDone == 1) {
                                                                enemies[base + 17] = 0;
                                                                enemies[base + 2] = enemyTypes[type + 1];
                                                                startAnimation(enemies, base, enemyTypes[type + 9]);
                                                                break behaviorDone;
                                                            }
                                                            enemies[base + 2] = enemyTypes[type + 1] << 1;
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
                                                    int phase = enemies[base + 17];
                                                    enemies[base + 16] -= frameTime;
                                                    int height = enemyTypes[type];
                                                    int riseAnim = enemyTypes[type + 9] + 1;
                                                    int fallAnim = enemyTypes[type + 9] + 3;
                                                    if (enemies[base + 16] <= 0) {
                                                        phase++;
                                                        enemies[base + 17] = phase;
                                                        enemies[base + 3] = height >> 1;
                                                        if (phase == 1) {
                                                            enemies[base + 20] |= 1;
                                                            startAnimation(enemies, base, riseAnim);
                                                        } else {
                                                            startAnimation(enemies, base, fallAnim);
                                                        }
                                                        // The timer is refilled to one period while the
                                                        // overshoot is kept. With a period of 1500 and a
                                                        // timer of −20, −20 % 1500 is −20 in Java (the sign
                                                        // is kept), and adding the period gives 1480.
                                                        enemies[base + 16] %= enemyTypes[type + 11];
                                                        enemies[base + 16] += enemyTypes[type + 11];
                                                    }
                                                    // advanceAnimation runs here only in phases 1 and 3,
                                                    // so the hidden and up phases hold their frame.
                                                    if (phase != 1 && phase != 3 || advanceAnimation(enemies, base) != 1) {
                                                        break;
                                                    }
                                                    phase++;
                                                    int wrapped = phase & 3;
                                                    enemies[base + 17] = wrapped;
                                                    if (wrapped == 0) {
                                                        enemies[base + 20] &= ~1;
                                                        break;
                                                    }
                                                    enemies[base + 3] = height;
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        kindDone: switch (kind) {
                                            case 0:
                                            case 7:
                                                {
                                                    advanceAnimation(enemies, base);
                                                    enemies[base + 17] += 4;
                                                    enemies[base + 17] &= 0xff;
                                                    int heading = MathUtil.angle(playerState[0] - enemies[base], -(playerState[1] - enemies[base + 1]));
                                                    // Kinds 0 and 7 circle like behaviour 2, but within
                                                    // ±32 of 256 of the heading to the player they move
                                                    // at double speed (>> 15 instead of >> 16). The
                                                    // vertical difference is passed to MathUtil.angle
                                                    // negated.
                                                    if ((enemies[base + 17] + 32 - heading & 0xff) < 64) {
                                                        enemies[base + 8] = MathUtil.sinTable[enemies[base + 17]] * enemyTypes[type + 11] >> 15;
                                                        enemies[base + 9] = MathUtil.sinTable[enemies[base + 17] - 64 & 0xff] * enemyTypes[type + 11]
                                                                >> 15;
                                                        // Kind 7 may also fire a kind 505 when within ±16 of
                                                        // the heading, with a 1 in 8 chance per frame. It
                                                        // does so only while no 505 exists, starting the
                                                        // shot 128 below the top of its body and passing the
                                                        // current angle.
                                                        if (kind == 7 && (enemies[base + 17] + 16 - heading & 0xff) < 32) {
                                                            int other = 0;
                                                            int exists = 0;
                                                            for (int m = 0; m < enemyCount; m++) {
                                                                if (enemies[other + 15] == 505) {
                                                                    exists = 1;
                                                                    break;
                                                                }
                                                                other += 25;
                                                            }
                                                            if (exists == 0 && (MathUtil.random() & 7) == 0) {
                                                                startAnimation(enemies, base, 241);
                                                                spawnEnemy(505, enemies[base], enemies[base + 1] - enemies[base + 3] + 128,
                                                                        enemies[base + 17]);
                                                                Sound.play(4);
                                                            }
                                                        }
                                                    } else {
                                                        enemies[base + 8] = MathUtil.sinTable[enemies[base + 17]] * enemyTypes[type + 11] >> 16;
                                                        enemies[base + 9] = MathUtil.sinTable[enemies[base + 17] - 64 & 0xff] * enemyTypes[type + 11]
                                                                >> 16;
                                                    }
                                                    moveEnemy(base);
                                                    break;
                                                }
                                            case 2:
                                                {
                                                    int frameDone = advanceAnimation(enemies, base);
                                                    switch (enemies[base + 17]) {
                                                        case 0:
                                                            // In state 1, kind 2 refills [14] by 4 per frame up
                                                            // to 1000. At 800 or more it comes out with a 1 in 8
                                                            // chance per frame, as a 752 × 752 body with [20] =
                                                            // 35. In phase 2 it goes back in below 500. While
                                                            // out it may turn at random (1 in 8 per frame), and
                                                            // it widens to 1504 if the player is on the new
                                                            // side.
                                                            enemies[base + 14] += 4;
                                                            if (enemies[base + 14] > 1000) {
                                                                enemies[base + 14] = 1000;
                                                            }
                                                            if (enemies[base + 14] >= 800 && (MathUtil.random() & 7) == 0) {
                                                                enemies[base + 17] = 1;
                                                                enemies[base + 20] = 35;
                                                                enemies[base + 2] = 752;
                                                                enemies[base + 3] = 752;
                                                                startAnimation(enemies, base, 210);
                                                            }
                                                            break kindDone;
                                                        case 1:
                                                            if (frameDone == 1) {
                                                                enemies[base + 17] = 2;
                                                            }
                                                            break kindDone;
                                                        case 2:
                                                            {
                                                                if (enemies[base + 14] < 500) {
                                                                    enemies[base + 17] = 4;
                                                                    startAnimation(enemies, base, 212);
                                                                    break kindDone;
                                                                }
                                                                int roll;
                                                                if (((roll = MathUtil.random()) & 7) == 0) {
                                                                    if ((roll & 0x10) == 16) {
                                                                        enemies[base + 12] = -1;
                                                                        if (playerState[0] < enemies[base]) {
                                                                            enemies[base + 2] = 1504;
                                                                        }
                                                                    } else {
                                                                        enemies[base + 12] = 1;
                                                                        if (playerState[0] > enemies[base]) {
                                                                            enemies[base + 2] = 1504;
                                                                        }
                                                                    }
                                                                    enemies[base + 17] = 3;
                                                                    enemies[base + 20] = 35;
                                                                    enemies[base + 3] = 752;
                                                                    startAnimation(enemies, base, 213);
                                                                }
                                                                break kindDone;
                                                            }
                                                        case 3:
                                                            if (frameDone == 1) {
                                                                enemies[base + 17] = 2;
                                                                enemies[base + 2] = 752;
                                                            }
                                                            break kindDone;
                                                        case 4:
                                                            if (frameDone == 1) {
                                                                enemies[base + 17] = 0;
                                                                enemies[base + 20] = 32;
                                                            }
                                                            break kindDone;
                                                        default:
                                                            break kindDone;
                                                    }
                                                }
                                            case 3:
                                                {
                                                    int frameDone = advanceAnimation(enemies, base);
                                                    switch (enemies[base + 17]) {
                                                        case 0:
                                                            // Kind 3 loops: it waits out [16], plays animation
                                                            // 224, stays active for 1000 with [20] = 3, plays
                                                            // animation 223 with [20] = 1, then waits a random
                                                            // 1000 + (r × 2000 >> 8), which is 1000–2992. Phase
                                                            // 4 forces the closing, and phase 5 holds until flag
                                                            // 120 clears.
                                                            enemies[base + 16] -= frameTime;
                                                            if (enemies[base + 16] <= 0) {
                                                                enemies[base + 17] = 1;
                                                                startAnimation(enemies, base, 224);
                                                            }
                                                            break kindDone;
                                                        case 1:
                                                            if (frameDone == 1) {
                                                                enemies[base + 20] = 3;
                                                                enemies[base + 16] = 1000;
                                                                enemies[base + 17] = 2;
                                                                startAnimation(enemies, base, 219);
                                                            }
                                                            break kindDone;
                                                        case 2:
                                                            enemies[base + 16] -= frameTime;
                                                            if (enemies[base + 16] <= 0) {
                                                                enemies[base + 17] = 3;
                                                                enemies[base + 20] = 1;
                                                                startAnimation(enemies, base, 223);
                                                            }
                                                            break kindDone;
                                                        case 3:
                                                            if (frameDone == 1) {
                                                                enemies[base + 17] = 0;
                                                                enemies[base + 16] = 1000 + ((MathUtil.random() & 0xff) * 2000 >> 8);
                                                                enemies[base + 20] = 1;
                                                                startAnimation(enemies, base, 222);
                                                            }
                                                            break kindDone;
                                                        case 4:
                                                            enemies[base + 17] = 5;
                                                            enemies[base + 20] = 1;
                                                            startAnimation(enemies, base, 223);
                                                            break kindDone;
                                                        case 5:
                                                            if (testFlag(120) == 0) {
                                                                enemies[base + 17] = 0;
                                                                enemies[base + 16] = 1000 + ((MathUtil.random() & 0xff) * 2000 >> 8);
                                                                enemies[base + 20] = 1;
                                                                startAnimation(enemies, base, 222);
                                                            }
                                                            break kindDone;
                                                        default:
                                                            break kindDone;
                                                    }
                                                }
                                            case 4:
                                                {
                                                    int frameDone = advanceAnimation(enemies, base);
                                                    switch (enemies[base + 17]) {
                                                        case 0:
                                                            // Kind 4 enemies take turns through flag 125. One
                                                            // may start its cycle only while that flag and flags
                                                            // 124 and 127 are all clear. It clears flag 125 at
                                                            // the end of the cycle and adds 800 to every other
                                                            // kind 4 timer still under 800.
                                                            if (testFlag(127) == 0 && testFlag(124) == 0 && testFlag(125) == 0) {
                                                                enemies[base + 16] -= frameTime;
                                                                if (enemies[base + 16] <= 0) {
                                                                    setFlag(125, true);
                                                                    enemies[base + 17] = 1;
                                                                    enemies[base + 20] = 0;
                                                                    startAnimation(enemies, base, 226);
                                                                }
                                                            }
                                                            break kindDone;
                                                        case 1:
                                                            if (frameDone == 1) {
                                                                enemies[base + 17] = 2;
                                                                enemies[base + 20] = 1;
                                                                startAnimation(enemies, base, 227);
                                                            }
                                                            break kindDone;
                                                        case 2:
                                                            if (frameDone == 1) {
                                                                enemies[base + 17] = 3;
                                                                enemies[base + 20] = 0;
                                                                startAnimation(enemies, base, 228);
                                                            }
                                                            break kindDone;
                                                        case 3:
                                                            if (frameDone == 1) {
                                                                setFlag(125, false);
                                                                enemies[base + 17] = 0;
                                                                enemies[base + 20] = 4;
                                                                // 800 + (r × 2000 >> 8) gives 800 to 2792.
                                                                enemies[base + 16] = 800 + ((MathUtil.random() & 0xff) * 2000 >> 8);
                                                                startAnimation(enemies, base, 225);
                                                                int other = 0;
                                                                for (int m = 0; m < enemyCount; m++) {
                                                                    if (enemies[other + 15] == 4 && enemies[other + 16] < 800) {
                                                                        enemies[other + 16] += 800;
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
                                                    // enemyTypes[+11] each frame, rightward and upward
                                                    // (y decreasing). It is removed once y goes below 0
                                                    // or x passes the right edge of the map.
                                                    advanceAnimation(enemies, base);
                                                    enemies[base] += enemies[base + 8];
                                                    enemies[base + 1] += enemies[base + 9];
                                                    enemies[base + 8] += enemyTypes[enemies[base + 23] + 11];
                                                    enemies[base + 9] -= enemyTypes[enemies[base + 23] + 11];
                                                    if (enemies[base + 1] >= 0 && enemies[base] <= mapWidth << 8) {
                                                        break;
                                                    }
                                                    setEnemyState(base, 4);
                                                    break;
                                                }
                                            case 21:
                                                // Kind 21 fires a kind 500 two tiles (512) to its
                                                // right every enemyTypes[+11]. Bit 4 of [20] is set
                                                // once the firing animation has finished and is
                                                // cleared on each shot.
                                                enemies[base + 16] -= frameTime;
                                                if (enemies[base + 16] <= 0) {
                                                    spawnEnemy(500, enemies[base] + 512, enemies[base + 1], 5);
                                                    startAnimation(enemies, base, enemyTypes[type + 9]);
                                                    enemies[base + 20] &= ~4;
                                                    enemies[base + 16] = enemyTypes[type + 11];
                                                    break;
                                                }
                                                if ((enemies[base + 20] & 4) == 0 && advanceAnimation(enemies, base) == 1) {
                                                    enemies[base + 20] |= 4;
                                                }
                                                break;
                                            case 22:
                                                enemies[base + 16] -= frameTime;
                                                if (enemies[base + 16] <= 0) {
                                                    spawnEnemy(501, enemies[base], enemies[base + 1], 0);
                                                    // 1000 + (r × 1000 >> 8) gives 1000 to 1996.
                                                    enemies[base + 16] = 1000 + ((MathUtil.random() & 0xff) * 1000 >> 8);
                                                }
                                                break;
                                            case 27:
                                            case 504:
                                                enemies[base + 16] -= frameTime;
                                                if (enemies[base + 16] <= 0) {
                                                    int roll;
                                                    // offset is bits 8–15 of the roll times 4, so 0 to
                                                    // 1020, up to four tiles to the right. Bit 16 picks
                                                    // kind 502 or 503, and the low byte sets the next
                                                    // delay, 300 + (r × 700 >> 8), which is 300 to 997.
                                                    int offset = ((roll = MathUtil.random()) >> 8 & 0xff) << 10 >> 8;
                                                    if ((roll & 0x10000) == 0) {
                                                        spawnEnemy(502, enemies[base] + offset, enemies[base + 1], 0);
                                                    } else {
                                                        spawnEnemy(503, enemies[base] + offset, enemies[base + 1], 0);
                                                    }
                                                    enemies[base + 16] = 300 + ((roll & 0xff) * 700 >> 8);
                                                }
                                                // Kind 504 also has a lifetime in [17] that counts
                                                // down the same way as [16].
                                                if (kind == 504) {
                                                    enemies[base + 17] -= frameTime;
                                                    if (enemies[base + 17] <= 0) {
                                                        setEnemyState(base, 4);
                                                    }
                                                }
                                                break;
                                            case 500:
                                                // Kind 500 lives for [17] frames and moves only
                                                // horizontally.
                                                enemies[base + 17]--;
                                                if (enemies[base + 17] <= 0) {
                                                    setEnemyState(base, 4);
                                                    break;
                                                }
                                                enemies[base + 10] = enemies[base];
                                                enemies[base] += enemies[base + 8];
                                                break;
                                            case 501:
                                            case 502:
                                            case 503:
                                                // The falling kinds use the player's gravity (14,
                                                // cap 250) and are removed once their top is below
                                                // the map.
                                                enemies[base + 9] += 14;
                                                if (enemies[base + 9] > 250) {
                                                    enemies[base + 9] = 250;
                                                }
                                                enemies[base + 11] = enemies[base + 1];
                                                enemies[base + 1] += enemies[base + 9];
                                                if (enemies[base + 1] > (mapHeight << 8) + enemies[base + 3]) {
                                                    setEnemyState(base, 4);
                                                }
                                                break;
                                            case 505:
                                            case 506:
                                                {
                                                    advanceAnimation(enemies, base);
                                                    // A projectile ends (state 2) when moveEnemy reports
                                                    // a hit. Kind 506 also hits other enemies with bit 2
                                                    // in [20] that are not in states 2–4; for kind 8
                                                    // targets the box reaches 300 higher. It damages the
                                                    // first one found by its own enemyTypes[+7] and
                                                    // stops.
                                                    if (moveEnemy(base)) {
                                                        setEnemyState(base, 2);
                                                        break;
                                                    }
                                                    if (kind == 506) {
                                                        int other = 0;
                                                        for (int m = 0; m < enemyCount; m++) {
                                                            if ((enemies[other + 20] & 2) != 0 && enemies[other + 13] != 4
                                                                    && enemies[other + 13] != 3 && enemies[other + 13] != 2
                                                                    && (enemies[other + 15] == 8
                                                                    && enemies[other + 1] - 300 - enemies[other + 3] < enemies[base + 1]
                                                                    || enemies[other + 1] - enemies[other + 3] < enemies[base + 1])
                                                                    && enemies[other] - (enemies[other + 2] >> 1)
                                                                    < enemies[base] + (enemies[base + 2] >> 1) && enemies[other]
                                                                    + (enemies[other + 2] >> 1) > enemies[base] - (enemies[base + 2] >> 1)
                                                                    && enemies[other + 1] > enemies[base + 1] - enemies[base + 3]) {
                                                                setEnemyState(base, 2);
                                                                damageEnemy(other, enemyTypes[enemies[base + 23] + 7]);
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
                                        if (dist > enemies[base + 18]) {
                                            setEnemyState(base, 0);
                                        }
                                        break;
                                    case 2:
                                        {
                                            // Dying ends in state 4 when the animation finishes.
                                            // Kinds 0 and 7 slow by 20 per frame and fall, and
                                            // kind 7 falling below the map sets flag 127.
                                            int frameDone = advanceAnimation(enemies, base);
                                            if (frameDone == 1) {
                                                setEnemyState(base, 4);
                                                break;
                                            }
                                            if (kind != 0 && kind != 7) {
                                                break;
                                            }
                                            if (enemies[base + 12] == 1) {
                                                enemies[base + 8] -= 20;
                                                if (enemies[base + 8] < 0) {
                                                    enemies[base + 8] = 0;
                                                }
                                            } else {
                                                enemies[base + 8] += 20;
                                                if (enemies[base + 8] > 0) {
                                                    enemies[base + 8] = 0;
                                                }
                                            }
                                            enemies[base + 9] += 14;
                                            if (enemies[base + 9] > 250) {
                                                enemies[base + 9] = 250;
                                            }
                                            moveEnemy(base);
                                            if (kind == 7 && enemies[base + 1] - enemies[base + 3] > mapHeight << 8) {
                                                setEnemyState(base, 4);
                                                setFlag(127, true);
                                            }
                                            break;
                                        }
                                    case 3:
                                        // A dormant enemy wakes to waiting within 26 tiles, the
                                        // same 6656 limit that put it to sleep.
                                        if (dist < 6656) {
                                            setEnemyState(base, 0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Remove enemies marked as gone (state 5)
                            for (int n = enemyCount - 1; n >= 0; n--) {
                                if (enemies[n * 25 + 13] == 5) {
                                    int dst;
                                    // The loop walks downward so that shifting the later records
                                    // over a removed one skips none. Each removal copies every
                                    // following record 25 ints down and shortens enemyCount by
                                    // one.
                                    int src = (dst = n * 25) + 25;
                                    int end = --enemyCount * 25;
                                    while (dst < end) {
                                        enemies[dst++] = enemies[src++];
                                    }
                                }
                            }
                            // actionFlags[3] is only cleared here.
                            if (actionFlags[3] != 0) {
                                actionFlags[3] = 0;
                            }
                            int base = 0;
                            // Object records are 20 ints, and bit 1 of [13] marks an active one.
                            // Bit 0x100 makes it fall by 14 per frame with no speed cap, and it is
                            // deactivated below the map.
                            for (int n = 0; n < objectCount; n++) {
                                if ((objects[base + 13] & 1) != 0) {
                                    if (objects[base + 6] != 0) {
                                        advanceAnimation(objects, base);
                                    }
                                    if ((objects[base + 13] & 0x100) != 0) {
                                        objects[base + 9] += 14;
                                        objects[base + 11] = objects[base + 1];
                                        objects[base + 1] += objects[base + 9];
                                        if (objects[base + 1] > mapHeight << 8) {
                                            objects[base + 13] &= ~1;
                                        }
                                    }
                                    // Bit 0x400 opens the object: [19] drops by 60 per frame until
                                    // it is within 60 of −height × 256, and then the opening ends
                                    // and flag [14] is set. With height 2 the limit is −452, so
                                    // the steps stop at −480. Bit 0x800 closes it by 90 per frame
                                    // back to 0. Bit 0x200 is set while either one moves.
                                    if ((objects[base + 13] & 0x400) != 0) {
                                        if (objects[base + 19] > -(objects[base + 3] << 8) + 60) {
                                            objects[base + 13] |= 0x200;
                                            objects[base + 19] -= 60;
                                        } else {
                                            objects[base + 13] &= ~0x600;
                                            setFlag(objects[base + 14], true);
                                        }
                                    } else if ((objects[base + 13] & 0x800) != 0) {
                                        objects[base + 19] += 90;
                                        if (objects[base + 19] < 0) {
                                            objects[base + 13] |= 0x200;
                                        } else {
                                            objects[base + 13] &= ~0xa00;
                                            objects[base + 19] = 0;
                                        }
                                    }
                                }
                                base += 20;
                            }
                            // flagTimers count down by frameTime and set flags 100–107 when they
                            // run out; 0 means the timer is stopped.
                            for (int n = 0; n < 8; n++) {
                                if (flagTimers[n] > 0) {
                                    flagTimers[n] -= frameTime;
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
                                Hud.showMessage(1);
                                gameState = 1;
                            }
                            // playerState[19] adds up play time in frameTime units.
                            playerState[19] += frameTime;
                            return;
                        }
                    case 1:
                        // While the HUD has control, keys go to it and nothing in the world moves.
                        Hud.inputMode = 1;
                        keyState = Hud.handleKeys(keyState);
                        return;
                    case 2:
                        // gameState 2 is the return from the HUD. If the player was exiting
                        // (action 29), the level end takes over.
                        if (playerState[13] == 29) {
                            gameState = 3;
                            runScript();
                            return;
                        }
                        gameState = 0;
                        Hud.setSoftKeys(4, 1);
                        if (itemSelected) {
                            itemSelected = false;
                            int chosen = selectedItem;
                            int rejected = 1;
                            int item = chosen;
                            int reason = 0;
                            checked: {
                                // Items are refused with reason 0 while the current action has
                                // stateFlags bit 1. Items 1 and 2 heal 300 and 800 up to 1000 and
                                // are refused at full health (reason 9). An item with bit 0 of
                                // itemDefs byte 0 is equipped, and if column 0 of one of the four
                                // weaponTable rows names it, that row becomes the weapon. Item 14
                                // is always refused (reason 14). Any other item is accepted only
                                // while standing, walking or skidding on the socket tile that
                                // matches itemDefs byte 3 (tile − 115), and then starts action 43.
                                if ((stateFlags[playerState[13]] & 1) == 0) {
                                    if (item == 0) {
                                        Hud.showMessage(10);
                                        gameState = 1;
                                        rejected = 0;
                                    } else if (item == 1) {
                                        reason = 9;
                                        if (playerState[17] < 1000) {
                                            playerState[17] += 300;
                                            if (playerState[17] > 1000) {
                                                playerState[17] = 1000;
                                            }
                                            consumeItem(item);
                                            rejected = 0;
                                        }
                                    } else if (item == 2) {
                                        reason = 9;
                                        if (playerState[17] < 1000) {
                                            playerState[17] += 800;
                                            if (playerState[17] > 1000) {
                                                playerState[17] = 1000;
                                            }
                                            consumeItem(item);
                                            rejected = 0;
                                        }
                                    } else {
                                        if ((itemDefs[item * 6] & 1) != 0) {
                                            equippedItem = item;
                                            rejected = 0;
                                            int weapon = 0;
                                            while (true) {
                                                if (weapon >= 4) {
                                                    break checked;
                                                }
                                                if (weaponTable[weapon * 5] == item) {
                                                    weaponState[0] = weapon;
                                                    break checked;
                                                }
                                                weapon++;
                                            }
                                        }
                                        if (item == 11) {
                                            Hud.showMessage(16);
                                            gameState = 1;
                                            rejected = 0;
                                        } else if (item == 14) {
                                            reason = 14;
                                        } else if (playerState[13] == 0 || playerState[13] == 1 || playerState[13] == 31) {
                                            int tileHere = mapTiles[(playerState[1] >> 8) * mapWidth + (playerState[0] >> 8) + 2] & 0xff;
                                            byte slot;
                                            if (tileTypes[tileHere] == 6 && (slot = itemDefs[item * 6 + 3]) >= 0 && slot == tileHere - 115) {
                                                rejected = 0;
                                                setAction(43);
                                                targetSlot = item;
                                            }
                                        }
                                    }
                                }
                            }
                            // A refusal shows HUD message 9 with parameters 14, the reason, and 9.
                            if (rejected != 0) {
                                Hud.params[100] = 14;
                                Hud.params[101] = reason;
                                Hud.params[102] = 9;
                                Hud.showMessage(9);
                                gameState = 1;
                            } else {
                                // Every accepted item, the healing ones included, is passed on to
                                // useItem.
                                useItem(item);
                            }
                            // A pause asked for during the HUD visit takes effect only if the item
                            // did not already send the game back to the HUD.
                            if (pauseRequested && gameState == 0) {
                                pauseRequested = false;
                                gameState = 1;
                                return;
                            }
                            break;
                        }
                        runScript();
                        return;
                    case 3:
                        // The level end waits for the script queue to empty. In mode 0 progress is
                        // saved before levelIndex moves on.
                        if (scriptQueue[0] == 0) {
                            if (gameMode == 0) {
                                Hud.saveProgress(levelIndex);
                            }
                            // The next level in mode 0 clears flags and stateBits as a level jump
                            // does, but only drops items with bit value 2 in byte 0 and grants
                            // nothing by level range. Play restarts at map 0, entry 0, with the
                            // play clock and flagTimers reset.
                            if (++levelIndex < 8 && gameMode == 0) {
                                for (int n = 0; n < 32; n++) {
                                    if (n < 16 || n > 23) {
                                        flagBits[n] = 0;
                                    }
                                }
                                for (int n = 0; n < 64; n++) {
                                    stateBits[n] = 0;
                                }
                                for (int item = 0; item < 27; item++) {
                                    if ((itemDefs[item * 6] & 2) != 0) {
                                        inventory[item] = 0;
                                        setFlag(item + 128, false);
                                    }
                                }
                                Hud.refreshItems();
                                loadMap(0);
                                placePlayer(0);
                                playerState[19] = 0;
                                for (int n = 0; n < 8; n++) {
                                    flagTimers[n] = 0;
                                }
                                lastIndex = -1;
                                scriptQueue[0] = 0;
                                currentEntryId = -1;
                                if (gameMode == 4) {
                                    setFlag(160, true);
                                    Hud.trigger(10);
                                }
                                setFlag(97, true);
                                runScript();
                                setZone(0);
                                viewX = 3;
                                changeState(6);
                            } else {
                                Platform.submit("ddltomb8cp");
                                // Past the last level, or outside mode 0, the final screen
                                // (gameState 5) is set up.
                                Hud.setSoftKeys(6, 4);
                                menuDelay = 220;
                                // passwordSum = 33 − Σ(codeTable[n] × 5 + Hud.codeValue()) over
                                // all 45 entries; codeValue is called once per entry.
                                int sum = 0;
                                for (int n = 0; n < 45; n++) {
                                    sum = sum + codeTable[n] * 5 + Hud.codeValue();
                                }
                                passwordSum = 44 - sum - 11;
                                // finalTime keeps accumulatedTime as it stood at this moment.
                                finalTime = accumulatedTime;
                                gameState = 5;
                                Sound.reset();
                                if (Sound.isPlaying()) {
                                    Sound.stop();
                                }
                            }
                        }
                        // Scripts keep running in gameState 3, and the HUD key still works until
                        // the queue drains.
                        runScript();
                        if ((keyState & 0x20) != 0) {
                            keyState = 0;
                            Hud.showMessage(0);
                            gameState = 1;
                            return;
                        }
                        break;
                    case 4:
                        // This HUD visit resumes play when handleKeys sets gameState 2, and then
                        // goes straight back to play.
                        Hud.inputMode = 1;
                        keyState = Hud.handleKeys(keyState);
                        if (gameState == 2) {
                            gameState = 0;
                            Hud.setSoftKeys(4, 1);
                            runScript();
                            return;
                        }
                        break;
                    case 5:
                        // The final screen leaves for state 4 on either action key.
                        if ((keyState & 0x40) == 0 && (keyState & 0x10) == 0) {
                            break;
                        }
                        gameState = 1;
                        changeState(4);
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                // Puzzle mode. currentMode picks the puzzle: 1 lights, 2 pipes, 3 path, 4 rings.
                // actionFlags 6 restarts it, 4 wins it at once and 7 loses it. finished is 1 while
                // playing, 2 after a win and 3 after a loss.
                if (actionFlags[6] != 0) {
                    switch (currentMode) {
                        case 1:
                            initLightsPuzzle(1);
                            break;
                        case 2:
                            initPipesPuzzle(1);
                            break;
                        case 3:
                            initPathPuzzle(1);
                            break;
                        case 4:
                            initRingsPuzzle(1);
                            break;
                        default:
                            break;
                    }
                    actionFlags[6] = 0;
                }
                if (actionFlags[4] != 0) {
                    endPuzzle(2);
                    actionFlags[4] = 0;
                }
                if (actionFlags[7] != 0) {
                    finished = 3;
                    actionFlags[7] = 0;
                }
                if (++animTick >= 100) {
                    animTick = 0;
                }
                if (finished != 1) {
                    // After the end, phaseTimer counts down in frames before finishPuzzle runs;
                    // either action key, once debounced, cuts it to 0.
                    if (isKeyDebounced() && ((keyState & 0x10) != 0 || (keyState & 0x40) != 0)) {
                        phaseTimer = 0L;
                        keyState = 0;
                    }
                    if ((phaseTimer -= 1L) <= 0L) {
                        phaseTimer = 0L;
                    }
                    if (phaseTimer <= 0L) {
                        switch (finished) {
                            case 2:
                                finishPuzzle(true);
                                break;
                            case 3:
                                finishPuzzle(false);
                                break;
                            default:
                                break;
                        }
                    }
                }
                switch (currentMode) {
                    case 1:
                        // Lights: every third frame, the glow level in bits 8–11 of each cell with
                        // bits 0x10 and 0x20 set rises by one, up to 3.
                        if (moveDelay > 0) {
                            moveDelay--;
                        }
                        if (moveDelay == 0) {
                            moveDelay = 3;
                            for (int col = 0; col <= 4; col++) {
                                for (int row = 0; row <= 4; row++) {
                                    int cell = row * 5 + col;
                                    int glow;
                                    if ((boardCells[cell] & 0x20) != 0 && (boardCells[cell] & 0x10) != 0
                                            && (glow = (boardCells[cell] & 0xf00) >>> 8) < 3) {
                                        glow++;
                                        boardCells[cell] = boardCells[cell] & ~0xf00 | glow << 8;
                                    }
                                }
                            }
                        }
                        if (finished == 1 && isKeyDebounced()) {
                            // A cell can be pressed only when bits 0x20 and 0x40 are clear and its
                            // low four bits are not 15. A solved board wins before the move is
                            // charged, and using the last move loses.
                            if (((keyState & 0x10) != 0 || (keyState & 0x40) != 0) && (boardCells[cursorCell] & 0x60) == 0 && (boardCells[cursorCell] & 0xf) != 15) {
                                pressCell(cursorCell, 1);
                                updateLights();
                                if (lightsSolved()) {
                                    endPuzzle(2);
                                    break;
                                }
                                updateMoves(--movesLeft, scoreDelta);
                                if (movesLeft <= 0) {
                                    movesLeft = 0;
                                    endPuzzle(3);
                                    break;
                                }
                                moveDelay = 3;
                            }
                            // The cursor wraps round the 5 × 5 grid in all four directions; cell =
                            // row × 5 + col.
                            int col = cursorCell % 5;
                            int row = cursorCell / 5;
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
                            cursorCell = row * 5 + col;
                        }
                        break;
                    case 2:
                        if (finished == 1 && isKeyDebounced()) {
                            // hoverCell follows the cursor only onto cells that are not fixed.
                            if (!isFixedCell(cursorCell)) {
                                hoverCell = cursorCell;
                            }
                            if ((keyState & 0x10) != 0 || (keyState & 0x40) != 0) {
                                if (selectedCell == -1) {
                                    if ((cellState[cursorCell] & 0xff0) >>> 4 != 0) {
                                        selectedCell = cursorCell;
                                    }
                                } else {
                                    int partner;
                                    // Pipes: bits 0–3 of cellState are a colour and bits 4–11 the
                                    // index of the linked cell. After picking a linked cell, a
                                    // cell of the same colour outside the partner's group takes
                                    // over the link: the three old links are cleared and the
                                    // partner and the new cell are linked to each other.
                                    if ((cellState[cursorCell] & 0xf) == (cellState[selectedCell] & 0xf)
                                            && groupOf(partner = (cellState[selectedCell] & 0xff0) >>> 4) != groupOf(cursorCell)) {
                                        cellState[selectedCell] &= ~0xff0;
                                        cellState[partner] &= ~0xff0;
                                        cellState[cursorCell] &= ~0xff0;
                                        cellState[partner] |= cursorCell << 4;
                                        cellState[cursorCell] |= partner << 4;
                                        if (pairsRemaining() == 0) {
                                            endPuzzle(2);
                                            break;
                                        }
                                        // Picking the selected cell again relinks it without
                                        // charging a move.
                                        if (selectedCell != cursorCell) {
                                            updateMoves(--movesLeft, scoreDelta);
                                            if (movesLeft <= 0) {
                                                movesLeft = 0;
                                                endPuzzle(3);
                                                break;
                                            }
                                        }
                                    }
                                    selectedCell = -1;
                                }
                            }
                            if ((keyState & 4) != 0) {
                                cursorCell = neighborCell(cursorCell, 0);
                            }
                            if ((keyState & 8) != 0) {
                                cursorCell = neighborCell(cursorCell, 2);
                            }
                            if ((keyState & 1) != 0) {
                                cursorCell = neighborCell(cursorCell, 3);
                            }
                            if ((keyState & 2) != 0) {
                                cursorCell = neighborCell(cursorCell, 1);
                            }
                        }
                        break;
                    case 3:
                        {
                            // Path: board has 7 ints per cell, with sides [0]–[3] and the type in
                            // [4]: 2 and 3 let the search pass, 3 is a piece the cursor can select
                            // and rotate, and 4 is a goal. The countdown runs before the round.
                            int col = cursorCell % 5;
                            int row = cursorCell / 5;
                            boolean wasStarted = started;
                            if (finished == 1 && (!started || isKeyDebounced())) {
                                // When the countdown ends with elapsed above 20, pathSolved
                                // decides the round at once.
                                if (!started && --countdown < 0) {
                                    countdown = 0;
                                    started = true;
                                    startRound();
                                    if (elapsed > 20) {
                                        if (pathSolved()) {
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
                                if (started && !wasStarted) {
                                    if (pathSolved()) {
                                        endPuzzle(2);
                                        break;
                                    }
                                    // searchBuffer layout: start cells (type 3) from index 0, goal
                                    // cells (type 4) from index 4, the search queue from 32 and
                                    // the visited marks at 57–81. Indices 25–49 are zeroed before
                                    // each search as well.
                                    int starts = 0;
                                    int goals = 0;
                                    for (int cell = 0; cell < 25; cell++) {
                                        if (board[cell * 7 + 4] == 3) {
                                            searchBuffer[starts] = cell;
                                            starts++;
                                        }
                                    }
                                    for (int cell = 0; cell < 25; cell++) {
                                        if (board[cell * 7 + 4] == 4) {
                                            searchBuffer[goals + 4] = cell;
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
                                                int startCell = searchBuffer[s];
                                                int goalCell = searchBuffer[goal + 4];
                                                int origin = startCell;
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
                                                            searchBuffer[m + 57] = 0;
                                                        }
                                                        for (int m = 0; m < 25; m++) {
                                                            searchBuffer[m + 25] = 0;
                                                        }
                                                        searchBuffer[32] = origin;
                                                        searchBuffer[origin + 57] = 1;
                                                        int tail = 1;
                                                        while (true) {
                                                            if (head >= tail) {
                                                                reachable = 1;
                                                                break;
                                                            }
                                                            int current;
                                                            if ((current = searchBuffer[head + 32]) == goalCell) {
                                                                reachable = 0;
                                                                break;
                                                            }
                                                            if ((board[current * 7 + 4] == 2 || board[current * 7 + 4] == 3)
                                                                    && !isBlocked(current)) {
                                                                for (int dir = 0; dir < 4; dir++) {
                                                                    int next = adjacentCell(current, dir);
                                                                    if (searchBuffer[next + 57] == 0) {
                                                                        searchBuffer[tail + 32] = next;
                                                                        tail++;
                                                                        searchBuffer[next + 57] = 1;
                                                                    }
                                                                }
                                                            }
                                                            head++;
                                                        }
                                                        break;
                                                    }
                                                    if (board[goalCell * 7 + side] != 0 && isBlocked(adjacentCell(goalCell, side))) {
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
                                                if (!isBlocked(cell = searchBuffer[s])) {
                                                    for (int dir = 0; dir < 4; dir++) {
                                                        int next;
                                                        if (!isBlocked(next = adjacentCell(cell, dir))) {
                                                            for (int a = 0; a < 4; a++) {
                                                                for (int b = 0; b < 4; b++) {
                                                                    if (board[cell * 7 + a] == board[next * 7 + b]) {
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
                                    updateMoves(--movesLeft, scoreDelta);
                                    if (movesLeft <= 0) {
                                        movesLeft = 0;
                                        endPuzzle(3);
                                        break;
                                    }
                                }
                                if (started) {
                                    // Action on a rotatable piece toggles rotate mode. Left or
                                    // right then turns the piece one step, leaves the mode and
                                    // resets elapsed and idleTicks.
                                    if (((keyState & 0x10) != 0 || (keyState & 0x40) != 0) && board[cursorCell * 7 + 4] == 3) {
                                        rotating = !rotating;
                                    }
                                    if (rotating) {
                                        if ((keyState & 1) != 0) {
                                            rotating = false;
                                            rotatePiece(cursorCell, -1);
                                            elapsed = 0;
                                            idleTicks = 0;
                                        }
                                        if ((keyState & 2) != 0) {
                                            rotating = false;
                                            rotatePiece(cursorCell, 1);
                                            elapsed = 0;
                                            idleTicks = 0;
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
                                            } while (board[target * 7 + 4] != 3);
                                            cursorCell = target;
                                            moved = 1;
                                        } else if ((keyState & 8) != 0) {
                                            int target;
                                            do {
                                                if (newRow >= 3) {
                                                    break scan;
                                                }
                                                newRow++;
                                                target = newRow * 5 + newCol;
                                            } while (board[target * 7 + 4] != 3);
                                            cursorCell = target;
                                            moved = 1;
                                        } else if ((keyState & 1) != 0) {
                                            int target;
                                            do {
                                                if (newCol <= 0) {
                                                    break scan;
                                                }
                                                newCol--;
                                                target = newRow * 5 + newCol;
                                            } while (board[target * 7 + 4] != 3);
                                            cursorCell = target;
                                            moved = 1;
                                        } else if ((keyState & 2) != 0) {
                                            int target;
                                            do {
                                                if (newCol >= 3) {
                                                    break scan;
                                                }
                                                newCol++;
                                                target = newRow * 5 + newCol;
                                            } while (board[target * 7 + 4] != 3);
                                            cursorCell = target;
                                            moved = 1;
                                        }
                                    }
                                    // If the line scan found nothing, left or up steps backward
                                    // and right or down forward through the 25 cells, wrapping,
                                    // until a rotatable piece is reached.
                                    if (moved == 0) {
                                        if ((keyState & 1) != 0 || (keyState & 4) != 0) {
                                            do {
                                                if (--cursorCell < 0) {
                                                    cursorCell = 24;
                                                }
                                            } while (board[cursorCell * 7 + 4] != 3);
                                        }
                                        if ((keyState & 2) == 0 && (keyState & 8) == 0) {
                                            break;
                                        }
                                        do {
                                            if (++cursorCell >= 25) {
                                                cursorCell = 0;
                                            }
                                        } while (board[cursorCell * 7 + 4] != 3);
                                    }
                                }
                            }
                            break;
                        }
                    case 4:
                        // Rings: slot records are 5 ints with the colour in [2]. After a win,
                        // winAnim counts up to 6 frames.
                        if (finished == 2 && winAnim < 6) {
                            winAnim++;
                        }
                        if (finished == 1 && isKeyDebounced()) {
                            if ((keyState & 0x10) != 0 || (keyState & 0x40) != 0) {
                                if (selectedSlot != -1) {
                                    // Slot 0 and the empty slot cannot be picked, and a swap needs
                                    // two different slots of different colours.
                                    if (cursorCell != 0 && cursorCell != emptySlot && cursorCell != selectedSlot && slots[cursorCell * 5 + 2] != slots[selectedSlot * 5 + 2]) {
                                        swapSlots(cursorCell, selectedSlot);
                                        if (ringsSolved()) {
                                            endPuzzle(2);
                                            break;
                                        }
                                        updateMoves(--movesLeft, scoreDelta);
                                        if (movesLeft <= 0) {
                                            movesLeft = 0;
                                            endPuzzle(3);
                                            break;
                                        }
                                    }
                                    selectedSlot = -1;
                                } else if (cursorCell != 0 && cursorCell != emptySlot) {
                                    selectedSlot = cursorCell;
                                }
                            }
                            if ((keyState & 4) != 0) {
                                cursorCell = moveSlotCursor(cursorCell, true, -1);
                                break;
                            }
                            if ((keyState & 8) != 0) {
                                cursorCell = moveSlotCursor(cursorCell, true, 1);
                                break;
                            }
                            if ((keyState & 1) != 0) {
                                cursorCell = moveSlotCursor(cursorCell, false, -1);
                                break;
                            }
                            if ((keyState & 2) != 0) {
                                cursorCell = moveSlotCursor(cursorCell, false, 1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Once the end delay is over, a pending nextMode (−1 means none) takes over;
                // otherwise message 2 is shown.
                if (finished != 1 && phaseTimer == 0L) {
                    if (nextMode != -1) {
                        gameMode = nextMode;
                        changeState(6);
                        return;
                    }
                    Hud.showMessage(2);
                    changeState(10);
                }
                break;
            case 2:
            case 5:
                // Ending sequence, driven by introStep. Step 0 waits introDelay frames, then sets
                // the scroll range from −scrollParams[0] to scrollParams[0] + 4096. In step 1
                // scrollOffset grows by frameTime. Step 2 waits, then runs 4, then 5 (message 3),
                // then 6.
                gameState = 0;
                switch (introStep) {
                    case 0:
                        if (introDelay > 0) {
                            introDelay--;
                        } else {
                            scrollStart = -scrollParams[0];
                            scrollEnd = scrollParams[0] + 4096;
                            scrollOffset = 0;
                            introStep = 1;
                        }
                        updateScroll();
                        updateEndingAnimation();
                        return;
                    case 1:
                        scrollOffset += frameTime;
                        updateScroll();
                        updateEndingAnimation();
                        return;
                    case 2:
                        if (introDelay > 0) {
                            introDelay--;
                        } else {
                            introStep = 4;
                        }
                        updateScroll();
                        updateEndingAnimation();
                        return;
                    case 3:
                        // Step 3 shows message 8 with byte 3 of the level's levelData entry and
                        // restarts the sequence at step 0.
                        Hud.params[100] = 31;
                        Hud.params[101] = levelData[levelIndex * 6 + 3];
                        Hud.params[102] = 10;
                        Hud.showMessage(8);
                        changeState(10);
                        introStep = 0;
                        return;
                    case 4:
                        introStep = 5;
                        return;
                    case 5:
                        Hud.showMessage(3);
                        changeState(10);
                        introStep = 6;
                        return;
                    case 6:
                        // From mode 2 the game goes on into normal play at the next level while
                        // levels remain; otherwise it goes to state 4.
                        if (gameMode == 2) {
                            Hud.saveProgress(levelIndex);
                        }
                        levelIndex++;
                        if (gameMode == 2 && levelIndex < 8) {
                            gameMode = 0;
                            viewX = 3;
                            changeState(6);
                            return;
                        }
                        changeState(4);
                        return;
                    case 7:
                        // Step 7 shows message 8 with endingId, and step 8 then closes the ending.
                        Hud.params[100] = 45;
                        Hud.params[101] = endingId;
                        Hud.params[102] = 10;
                        Hud.showMessage(8);
                        changeState(10);
                        introStep = 8;
                        return;
                    case 8:
                        closeEnding();
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }
}
