import javax.microedition.lcdui.Canvas;

final class GameCanvas extends Canvas implements Runnable {

    private static byte[] dataBuffer;
    private static int keyState;
    private static int frameDelay;
    private static int nextPhase;
    public static int errorFlag;
    private static boolean paused;
    private static long lastTime;
    private static String[] soundNames = {"shot", "click", "hurt", "msg", "fireball", "thud", "explosive", "door"};
    private static StringBuffer textBuffer = new StringBuffer();

    public static int[] playerState;

    public static int viewX;
    public static int levelIndex;
    private static int currentLevel;
    private static int layerCount;
    private static int[] layerCols;
    private static int[] enemyHp;
    private static byte[][] dialogText;
    private static byte[][] layerDefs;
    private static int mapStride;
    private static int mapHeight;
    private static byte[] mapTiles;
    private static int currentLevel2;
    private static byte[] collisionBits;
    private static byte[] keyB;
    private static int[] entityStates;
    private static int[] itemStates;
    private static int cameraX;
    private static int[] coordCache;
    private static int activeSprites;
    private static int effectCount;
    private static int[] actors;
    private static boolean dirty3;
    private static int[] cameraPos;
    private static int objectCount;
    private static int[] bulletY;
    private static int segmentCount;
    private static int[] animIds;
    private static int[] bossPath;
    private static int[] particleY;
    private static int rayCount;
    private static int rayIndex;

    private static boolean ready;
    private static byte[] itemData;
    private static byte[] solidTiles;
    private static byte[] tileTypes;

    private static byte[] scriptCode;
    private static int[] badTable;

    private static int[] cameraState2 = null;
    private static int menuSelX;

    private static int scaleForType(int type, int value) {
        // solidTiles picks the shape for this tile type. For value 0..256 every case stays within
        // 0..256, with 256 as the default. Case 4 with value 100 gives 256 - 50 = 206.
        int scale = 256;
        switch (GameCanvas.solidTiles[type]) {
            case 1:
                scale = 0;
                break;
            case 2:
                scale = 256 - value;
                break;
            case 3:
                scale = value;
                break;
            case 4:
                scale = 256 - (value >> 1);
                break;
            case 5:
                scale = 128 - (value >> 1);
                break;
            case 6:
                scale = 128 + (value >> 1);
                break;
            case 7:
                scale = value >> 1;
                break;
            default:
                break;
        }
        return scale;
    }

    private static void clearLevel() {
        // Each layer entry is dropped before the arrays. After this call testFlag, setFlag and map
        // access need a fresh load.
        if (dialogText != null) {
            for (int i = 0; i < GameCanvas.layerCount; ++i) {
                dialogText[i] = null;
                layerDefs[i] = null;
                
            }
            dialogText = null;
            layerDefs = null;
            layerCount = 0;
            layerCols = null;
            enemyHp = null;
        }
        if (mapTiles != null) {
            mapTiles = null;
        }
        scriptCode = null;
        keyB = null;
        collisionBits = null;
        cameraX = 0;
        objectCount = 0;
        effectCount = 0;
        activeSprites = 0;
        itemData = null;
    }

    private static void loadLevel(int level) {

        currentLevel2 = level;
        mapTiles = decodeTiles(level);
        // layerCols and enemyHp must already be loaded, since clearLevel sets them to null.
        mapStride = layerCols[level];
        mapHeight = enemyHp[level];
        int i;
        // cameraState2 is allocated once as 4 records of 12 ints, each first marked -1. Only
        // record 0 is filled here.
        final int[] s = cameraState2;
        final int n = 0;
        i = level;
        if (s == null) {
            GameCanvas.cameraState2 = new int[48];
            for (int j = 0; j < 48; j += 12) {
                GameCanvas.cameraState2[j + 0] = -1;
            }
        }
        cameraState2[n + 1] = 0;
        cameraState2[n + 0] = i;
        // Width and height are masked to 0..255. Fields 4 and 5 start at Integer.MAX_VALUE.
        cameraState2[n + 2] = (layerCols[i] & 0xff);
        cameraState2[n + 3] = (enemyHp[i] & 0xff);
        cameraState2[n + 4] = Integer.MAX_VALUE;
        cameraState2[n + 5] = Integer.MAX_VALUE;
        cameraState2[n + 6] = 0;
        cameraState2[n + 7] = 0;

        cameraState2[n + 8] = 176;
        cameraState2[n + 9] = 220;
        cameraState2[n + 10] = 192;
        cameraState2[n + 11] = 240;
        updateCamera(mapStride, mapHeight);
        GameCanvas.ready = true;
    }

    private static void stepSprite(int base, int action) {
        if (actors[base + 15] == 3 || actors[base + 15] == 7) {
            final int nOwner = 0;
            // Kinds 3 and 7 drop the menuSelX link here, and action 1 points it back at this
            // actor.
            menuSelX = -1;
        }
        
        switch (action) {
            
            case 0:
                if (actors[base + 22] == 1) {
                    final int idx = actors[base + 23];
                    actors[base + 2] = badTable[idx + 1];
                    actors[base + 17] = 0;
                    startAnimation(actors, base, badTable[idx + 9]);
                }
                switch (actors[base + 15]) {
                    case 0:
                        startAnimation(actors, base, 193);
                        break;
                    case 3:
                        actors[base + 17] = 0;
                        actors[base + 20] = 1;
                        startAnimation(actors, base, 222);
                        break;
                    case 4:
                        actors[base + 17] = 0;
                        actors[base + 20] = 4;
                        startAnimation(actors, base, 225);
                        break;
                }
                break;

            case 1: {
                if (actors[base + 22] == 3 || actors[base + 22] == 4) {
                    final int idx = actors[base + 23]; // offset into badTable
                    int phase;

                    if (actors[base + 22] == 3) {
                        // The period is badTable[idx + 11] and one cycle is twice that. Mode 4
                        // starts half a cycle later than mode 3. Slot 16 gets the time left in the
                        // current half. With period 100 and counter 250, mode 3 gives phase 50 and
                        // slot 16 = 50 in the first half. Mode 4 gives phase 150, second half, and
                        // slot 16 = 50.
                        phase = playerState[19] % (badTable[idx + 11] << 1);
                    } else {

                        phase = (playerState[19] + badTable[idx + 11]) % (badTable[idx + 11] << 1);
                    }

                    if (phase >= badTable[idx + 11]) {
                        actors[base + 16] = badTable[idx + 11] - (phase - badTable[idx + 11]);
                        actors[base + 17] = 2;
                        actors[base + 20] |= 1;
                        actors[base + 3] = badTable[idx + 0];
                        startAnimation(actors, base, badTable[idx + 9] + 2);
                    } else {
                        actors[base + 16] = badTable[idx + 11] - phase;
                        actors[base + 17] = 0;
                        actors[base + 20] &= ~1;
                        startAnimation(actors, base, badTable[idx + 9]);
                    }
                }

                switch (actors[base + 15]) {

                    case 3:
                        actors[base + 16] = badTable[actors[base + 23] + 11];
                        menuSelX = base;
                        break;

                    case 4:
                        setFlag(125, false);
                        actors[base + 17] = 0;
                        actors[base + 20] = 4;
                        // The random addend is 0..1992, so the delay is 800..2792. Case 22 gives
                        // 1000..1996 and case 27/504 gives 300..997.
                        actors[base + 16] = 800 + ((RandomSource.next() & 255) * 2000 >> 8);
                        startAnimation(actors, base, 225);
                        break;

                    case 6:
                        actors[base + 8] = badTable[actors[base + 23] + 11];
                        actors[base + 9] = -badTable[actors[base + 23] + 11];
                        actors[base + 12] = 1;
                        actors[base + 18] = 65535;
                        break;

                    case 7:
                        actors[base + 18] = 65535;
                        actors[base + 20] |= 2;
                        menuSelX = base;
                        break;

                    case 21:
                        actors[base + 17] = 0;
                        actors[base + 16] = badTable[actors[base + 23] + 11];
                        break;

                    case 22:
                        actors[base + 16] = 1000 + ((RandomSource.next() & 255) * 1000 >> 8);
                        break;

                    case 27:
                    case 504:
                        actors[base + 16] = 300 + ((RandomSource.next() & 255) * 700 >> 8);
                        actors[base + 17] = 4000;
                        actors[base + 18] = 65535;
                        break;
                }
                break;
            }

            case 2: // ----------- DIE -----------
                if (actors[base + 22] == 1) {
                    startAnimation(actors, base, badTable[actors[base + 23] + 9] + 2);
                }
                switch (actors[base + 15]) {
                    case 0:
                        startAnimation(actors, base, 195);
                        break;
                    case 3:
                        startAnimation(actors, base, 222);
                        break;
                    case 7:
                        startAnimation(actors, base, 239);
                        break;
                    case 505:
                    case 506:
                        actors[base + 20] &= ~32;
                        startAnimation(actors, base, 261);
                        break;
                }
                break;

            case 3:
                // Kinds 500 and above never keep action 3 or 4. They go straight to action 5 and
                // set no flag.
                if (actors[base + 15] >= 500) {
                    action = 5;
                }
                break;

            case 4:
                if (actors[base + 15] < 500) {
                    // The low byte of slot 19 is the spawn-order number from spawnSprite. This bit
                    // is what spawnSprite reads to start the sprite in action 4 on the next spawn.
                    // 224 + that number must stay below 256 to remain in this level's 8 bytes.
                    setFlag(224 + (actors[base + 19] & 0xff), true);
                } else {
                    action = 5;
                }
                break;
        }

        // The possibly rewritten action is stored last so the cases above still read the old slot
        // 13.
        actors[base + 13] = action;
    }

    private static boolean moveSprite(int base) {
        boolean collided = false;

        // Save position before movement
        actors[base + 10] = actors[base + 0];
        actors[base + 11] = actors[base + 1];

        // Apply velocity
        actors[base + 0] += actors[base + 8];
        actors[base + 1] += actors[base + 9];

        // Only run physics for states 0 or 1
        int state = actors[base + 13];
        if (state == 1 || state == 0) {
            int flags = actors[base + 20];

            if ((flags & 8) != 0) {
                int ground = applyGravity(actors, base);
                // Ground results 2 and 4 stop vertical motion and restore the saved y.
                if (ground == 2 || ground == 4) {
                    actors[base + 9] = 0;
                    actors[base + 1] = actors[base + 11];
                    collided = true;
                }
            }

            if ((actors[base + 20] & 16) != 0) {
                // Result 128 reverts both coordinates and reverses x velocity without reporting a
                // collision.
                if (moveAlongTiles(actors, base) == 128) {
                    actors[base + 0] = actors[base + 10];
                    actors[base + 1] = actors[base + 11];
                    actors[base + 8] = -actors[base + 8];
                }
            }

            if (checkWallCollision(actors, base)) {
                actors[base + 0] = actors[base + 10];
                actors[base + 8] = -actors[base + 8];
                collided = true;
            }
        }

        // Set direction
        if (actors[base + 8] > 0) {
            actors[base + 12] = 1;
        } else {
            actors[base + 12] = -1;
        }
        return collided;
    }

    private static void spawnSprite(int kind, int x, int y, int param) {
        // At most 40 actors of 25 ints each. Slots are reused, so the record is zeroed first. A
        // spawn beyond 40 is dropped silently.
        if (activeSprites < 40) {
            int off = activeSprites * 25;
            for (int i = 0; i < 25; ++i) {
                actors[off + i] = 0;
            }
            actors[off + 0] = x;
            actors[off + 1] = y;
            actors[off + 15] = kind;
            if (kind < 500) {
                actors[off + 19] = (param & 0xff00) | effectCount;
            }
            int id;
            // Kinds map to template ids: below 19 unchanged, 19..499 to kind - 9, 500 and up to
            // kind - 481. For example, 19 maps to id 10 (offset 130) and 505 to id 24 (offset
            // 312). Each template is 13 ints in badTable.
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
            actors[off + 23] = tbase;
            actors[off + 3] = badTable[tbase + 0];
            actors[off + 2] = badTable[tbase + 1];
            actors[off + 14] = badTable[tbase + 2];
            actors[off + 18] = badTable[tbase + 5];
            actors[off + 20] = badTable[tbase + 3];
            actors[off + 21] = badTable[tbase + 8];
            actors[off + 22] = badTable[tbase + 10];
            startAnimation(actors, off, badTable[tbase + 9]);
            if (actors[off + 22] == 1) {
                if ((RandomSource.next() & 256) == 0) {
                    actors[off + 12] = -1;
                    actors[off + 8] = -badTable[tbase + 11];
                } else {
                    actors[off + 12] = 1;
                    actors[off + 8] = badTable[tbase + 11];
                }
            }
            switch (actors[off + 15]) {
                case 6:
                    actors[off + 12] = 1;
                    break;
                case 500:
                    actors[off + 8] = -256;
                    actors[off + 17] = param;
                    break;
                case 505:
                case 506:
                    // Velocity comes from a 256-entry sine table: param picks the angle and
                    // param-64 (wrapped by & 255) is the same angle a quarter turn earlier.
                    // Products are scaled down by >> 16, so badTable[tbase + 11] is the speed.
                    // param must already be 0..255 because the first index is not masked.
                    actors[off + 8] = (RandomSource.sineTable[param] * badTable[tbase + 11]) >> 16;
                    actors[off + 9] = (RandomSource.sineTable[(param - 64) & 255] * badTable[tbase + 11]) >> 16;
                    break;
            }
            // Only kinds below 500 use the per-level flag. effectCount counts them in spawn order
            // and must match the index stored in slot 19.
            if (kind < 500) {
                actors[off + 13] = 3;
                if (testFlag(224 + effectCount) != 0) {
                    actors[off + 13] = 4;
                }
                ++effectCount;
            } else {
                actors[off + 13] = 0;
            }
            ++activeSprites;
        }
    }

    private static void damageSprite(int base, int amount) {
        actors[base + 14] -= amount;
        dirty3 = true;
        cameraPos[2] = actors[base + 0];
        // Hit point is the sprite's x and half its height (slot 3) above y.
        cameraPos[3] = actors[base + 1] - (actors[base + 3] >> 1);
        // Every hit at or below zero health reruns the die action.
        if (actors[base + 14] <= 0) {
            stepSprite(base, 2);
        }
        if (actors[base + 15] == 3) {
            setFlag(120, true);
        }
    }

    private static void refreshView(int target) {
        if (target >= 0) {
            // A negative target keeps the player position and only resets currentLevel.
            playerState[0] = entityStates[target << 1];
            playerState[1] = entityStates[(target << 1) + 1];
        }
        currentLevel = target;
        for (int idx = 0; idx < objectCount; ++idx) {
            final int base = idx * 20;
            int flags = bulletY[base + 13];
            boolean activate = false;
            boolean deactivate = false;

            // Recomputes bit 1 of every object from its flag, with bit 4 inverting the test. Only
            // changes touch the tile map.
            if ((flags & 4) != 0) {
                if (testFlag(bulletY[base + 14]) != 0) {
                    activate = (flags & 1) != 0;
                } else {
                    deactivate = (flags & 1) == 0;
                }
            } else {
                if (testFlag(bulletY[base + 14]) != 0) {
                    deactivate = (flags & 1) == 0;
                } else {
                    activate = (flags & 1) != 0;
                }
            }
            if (activate) {
                bulletY[base + 13] &= ~1;
                if ((flags & 2) != 0) {
                    clearEntityArea(base);
                }
            } else if (deactivate) {
                bulletY[base + 13] |= 1;
                if ((flags & 2) != 0) {
                    markFootprint(base);
                }
            }
        }

        for (int idx = 0; idx < cameraX; ++idx) {
            updateSprite(idx, 0);
        }

        rayCount = 0;
        segmentCount = 0;

        // Slots 54..69 hold 8 x/y pairs. A positive x marks a ray source, and no more than 8 rays
        // are built.
        for (int i = 54; i < 70; i += 2) {
            if (entityStates[i] > 0) {
                rayIndex = rayCount;
                if (rayCount < 8) {
                    int x = entityStates[i];
                    int y = entityStates[i + 1];
                    int px = x;

                    final int pOff = rayIndex << 3; // particleY base
                    int sOff = segmentCount << 1; // segment base (2 values)

                    particleY[pOff] = px;
                    particleY[pOff + 1] = y;
                    particleY[pOff + 2] = segmentCount;
                    particleY[pOff + 3] = 0;

                    int sx = particleY[pOff + 0];
                    int sy = particleY[pOff + 1] - 1008;
                    particleY[pOff + 6] = sy + (128);
                    particleY[pOff + 5] = sx - (100);
                    particleY[pOff + 7] = sx + (100);

                    int col = sx >> 8;
                    int row = sy >> 8;
                    // Cell (col, row) lives at row * mapStride + col + 2. The first two bytes of
                    // mapTiles are skipped by every lookup.
                    int tile = mapTiles[row * mapStride + col + 2] & 0xff;

                    // Walk up until a tile of type 16 or the top row is reached
                    while (tileTypes[tile] != 16 && row > 0) {
                        --row;
                        tile = mapTiles[row * mapStride + col + 2] & 0xff;
                    }

                    int limit = (row + 1) << 8;
                    int rnd = RandomSource.next() >> 3;

                    // At most 127 segments are added here plus one after the loop, so animIds
                    // needs room for 128 entries and bossPath for 256.
                    while (sy > limit && segmentCount < 127) {
                        animIds[segmentCount] = (rnd & 1);

                        if (animIds[segmentCount] == 0) {
                            bossPath[sOff] = sx - (31 << 3);
                            if ((bossPath[sOff] - (100)) < particleY[pOff + 5]) {
                                particleY[pOff + 5] = bossPath[sOff] - (100);
                            }
                        } else {
                            bossPath[sOff] = sx + (31 << 3);
                            if ((bossPath[sOff] + (100)) > particleY[pOff + 7]) {
                                particleY[pOff + 7] = bossPath[sOff] + (100);
                            }
                        }

                        bossPath[sOff + 1] = sy;
                        particleY[pOff + 4] = sy - (256);
                        ++segmentCount;

                        // The 4-bit random value (0..15) is compared with the drift from the
                        // origin, mapped to 0..15, which pulls the path back toward the start. At
                        // sx == origin the drift value is 512 >> 6 = 8. At 256 left of origin it
                        // is 768 >> 6 = 12, so the path steps left only when the random value is
                        // 13..15. The & 1023 wraps once the drift passes ±512.
                        if (((rnd & 251658240) >> 24) > (((particleY[pOff + 0] + (512) - sx) & 1023) >> 6)) {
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

                    animIds[segmentCount] = (rnd & 1);
                    if (animIds[segmentCount] == 0) {
                        bossPath[sOff] = sx - (31 << 3);
                    } else {
                        bossPath[sOff] = sx + (31 << 3);
                    }
                    bossPath[sOff + 1] = sy;
                    ++segmentCount;

                    // Slot 2 is the ray's first segment index and slot 3 its segment count.
                    particleY[pOff + 3] = segmentCount - particleY[pOff + 2];
                    ++rayCount;
                }
            }
        }
    }

    private static int testFlag(int index) {
        if (index < 192) {
            return collisionBits[index >> 3] & (1 << (index & 7));
        }
        // Indices below 192 are global bits in collisionBits. Higher ones are per-level bits, 8
        // bytes (64 flags) per level in keyB. For index 200 that is keyB[level * 8 + 1], bit 0.
        // index & 7 equals (index - 192) & 7 because 192 is a multiple of 8. The result is the
        // masked bit, not 0/1, so callers test it against 0.
        return keyB[(currentLevel2 << 3) + ((index - 192) >> 3)] & (1 << (index & 7));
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
                keyB[(currentLevel2 << 3) + (bit >> 3)] |= (1 << (bit & 7));
            } else {
                keyB[(currentLevel2 << 3) + (bit >> 3)] &= ~(1 << (bit & 7));
            }
        } else if (on) {
            collisionBits[index >> 3] |= (1 << (index & 7));
        } else {
            collisionBits[index >> 3] &= ~(1 << (index & 7));
        }
        for (int idx = 0; idx < objectCount; ++idx) {
            int base = idx * 20;
            if (bulletY[base + 14] == index) {
                int flags;
                // Bit 1 is the on-map state and bit 4 inverts the flag's sense. Clearing bit 1
                // goes with clearEntityArea and setting it with markFootprint, the same pairing
                // refreshView uses.
                int kind = (flags = bulletY[base + 13]) & (1 | 4);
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
                    bulletY[base + 13] &= ~1;
                    if ((flags & 2) != 0) {
                        clearEntityArea(base);
                    }
                    if ((flags & 64) != 0) {
                        addCounter(bulletY[base + 18]);
                        releasePhase(bulletY[base + 18]);
                    }
                } else if (activate) {
                    bulletY[base + 13] |= 1;
                    if ((flags & 2) != 0) {
                        markFootprint(base);
                    }
                }
            }
        }

        int slot = 10;
        for (int idx = 0; idx < cameraX; ++idx) {
            if (coordCache[slot] == index) {
                updateSprite(idx, 0);
            }
            slot += 12;
        }
        if (on) {
            jumpToLabel(index);
        }
    }

    private static int findEntityIndex(int id) {
        for (int idx = 0; idx < objectCount; ++idx) {
            int base = idx * 20;
            if (bulletY[base + 17] == id) {
                // Returns the record's offset in bulletY (index * 20), not its index, or -1 if
                // absent.
                return base;
            }
        }
        return -1;
    }

    private static void clearEntityArea(int base) {
        int left;
        int top;
        if ((bulletY[base + 13] & 128) != 0) {
            // With bit 128, x is the horizontal centre and y the bottom edge. For x = 1280 and
            // width 4 this gives left = (1280 - 512) >> 8 = 3, covering columns 3..6.
            left = (bulletY[base + 0] - ((bulletY[base + 2] << 8) >> 1)) >> 8;
            top = (bulletY[base + 1] >> 8) - bulletY[base + 3];
        } else {
            left = bulletY[base + 0] >> 8;
            top = bulletY[base + 1] >> 8;
        }
        int w = bulletY[base + 2];
        int h = bulletY[base + 3];
        for (int x = left; x < left + w; ++x) {
            for (int y = top; y < top + h; ++y) {
                mapTiles[y * mapStride + x + 2] = 0;
            }
        }
        int code;
        // Only the top row's neighbours are checked. The byte -69 is 187 and -66 is 190 when read
        // with & 0xff. The replacements are written inside the cleared span, not in the neighbour
        // cell.
        if ((code = (mapTiles[top * mapStride + left - 1 + 2] & 0xff)) == 190) {
            mapTiles[top * mapStride + left - 1 + 2] = 0;
        } else if (code == 186 || code == 191) {
            mapTiles[top * mapStride + left + 2] = -69;
        }
        int code2;
        if ((code2 = (mapTiles[top * mapStride + left + w + 2] & 0xff)) == 187) {
            mapTiles[top * mapStride + left + w + 2] = 0;
            return;
        }
        if (code2 == 189 || code2 == 192) {
            mapTiles[top * mapStride + left + w - 1 + 2] = -66;
        }
    }

}
