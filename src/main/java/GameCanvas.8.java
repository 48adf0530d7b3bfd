import javax.microedition.lcdui.Canvas;

final class GameCanvas
    extends Canvas
    implements Runnable
{
    private static byte[] resourceData;

    private static int frameDelay;

    private static int counterM;

    private static int frameCounter2;

    public static int stateCode;

    private static long startTime;
    private static int accumulatedTime;
    public static int gameMode;
    private static StringBuffer textBuffer = new StringBuffer();
    public static int[] playerState;
    public static int[] cooldowns;
    /**
     * The 196-byte save image shared by saveState, loadState and restoreBuffer.
     */
    public static byte[] imageData;

    public static int levelIndex;
    private static int currentLevel;
    private static int[] layerCols;
    private static int[] enemyHp;
    private static byte[][] dialogText;
    private static byte[][] layerDefs;
    private static int mapStride;
    private static byte[] mapTiles;
    private static int currentLevel2;
    private static byte[] collisionBits;
    private static byte[] keyB;
    private static int[] entityStates;
    private static int[] itemStates;
    private static int cursorSlot;
    private static int[] cellFlags2;
    private static int cameraX;
    /**
     * 12 ints per block, at most 4 blocks (counted by cameraX).
     */
    private static int[] coordCache;
    private static byte[] colorTable;
    private static int activeSprites;
    private static int effectCount;
    private static int objectCount;
    /**
     * 20 ints per object, at most 24 objects, so 480 entries are needed.
     */
    private static int[] bulletY;
    private static int[] animFrames2;
    private static int[] animIds;
    private static int bossPhase;
    private static int[] bossPath;
    private static byte[] itemData;
    private static byte[] solidTiles;
    private static int[] cooldowns2;

    private static byte[] dialogData;
    private static byte[] flagTable;
    private static int lastIndex;



    // Builds a level's tile map from the packed layer data and spawns its objects
    private static byte[] decodeTiles(int srcIndex)
    {
        int spriteParam = 0;
        int curType = 0;
        int curXPos, curYPos, idx;
        boolean repeatBlocks;
        int repCount, srcPosSave, lowBits;
        byte[] levelTiles;

        int levelWidth = layerCols[srcIndex] & 0xFF;
        int levelHeight = enemyHp[srcIndex] & 0xFF;
        // Two header bytes (width, height) come first, then row-major cells. Cell (x, y) is at 2 +
        // y*width + x, and width and height must each fit in a byte.
        levelTiles = new byte[2 + levelWidth * levelHeight];

        levelTiles[0] = (byte)levelWidth;
        levelTiles[1] = (byte)levelHeight;

        // Clearing the first 100 entries lets the "== 0" checks below keep only the first marker
        // per slot.
        for (idx = 0; idx < 100; idx++) {
            entityStates[idx] = 0;
        }

        for (idx = 2; idx < 2 + levelWidth * levelHeight; idx++) {
            // The base layer is translated through itemData before the markers are overlaid; its
            // rows use the same 2-byte offset.
            levelTiles[idx] = (byte) itemData[dialogText[srcIndex][idx] & 0xFF];
        }

        int srcPos = 0;
        int alphaOffset = ((layerDefs[srcIndex][srcPos] & 0xFF) << 8) |
                          (layerDefs[srcIndex][srcPos+1] & 0xFF);
        int dataEnd = alphaOffset;
        srcPos += 2;

        objectCount = 0;
        cameraX = 0;
        activeSprites = 0;
        effectCount = 0;

        for (int i = 0; i < 14; i++) {
            itemStates[(i<<1)] = (layerDefs[srcIndex][alphaOffset] & 0xFF);
            itemStates[(i<<1)+1] = (layerDefs[srcIndex][alphaOffset+1] & 0xFF);
            alphaOffset += 2;
        }

        int levelPos = 0;
        // The object stream runs from byte 2 up to the big-endian offset in bytes 0-1. The 28
        // bytes at that offset are 14 pairs for itemStates, and 8-byte object records follow them.
        while (srcPos < dataEnd)
        {
            // Positions are delta-coded from the previous entry. A byte with bit 7 set gives its
            // low 7 bits plus the next byte times 128, e.g. 0x85 0x02 gives 5 + 256 = 261. On a
            // 40-wide map, a levelPos of 261 is column 21, row 6.
            int step = layerDefs[srcIndex][srcPos++] & 0xFF;
            if ((step & 0x80) != 0) {
                step = (step & 0x7F) |
                       ((layerDefs[srcIndex][srcPos++] & 0xFF) << 7);
            }
            curYPos = (levelPos += step) / levelWidth;
            curXPos = levelPos % levelWidth;

            int tileMode = layerDefs[srcIndex][srcPos++] & 0xFF;
            repeatBlocks = true;
            repCount = 1;
            // 0xF0-0xF7 means a tile byte follows, then as many object bytes as the low 3 bits (0
            // to 7). 0xF8-0xFF means no tile and low 3 bits + 1 object bytes. Any other value is a
            // lone tile with no object bytes.
            if ((tileMode & 0xF0) == 0xF0) {
                if ((tileMode & 0x08) == 0) repeatBlocks = true;
                else repeatBlocks = false;
                repCount = (tileMode & 0x07) + 1;
                if (repeatBlocks) {
                    tileMode = layerDefs[srcIndex][srcPos++] & 0xFF;
                }
            }
            if (repeatBlocks) {
                // Stream tile codes are stored 16 below their map value. The five codes below and
                // tiles of class 7 are never written to the map, but they still act as markers in
                // the checks that follow.
                tileMode += 16;
                if ((tileMode != 0xD0) && (tileMode != 0xBB) && (tileMode != 0xB9) &&
                   (tileMode != 0xBC) && (tileMode != 0xBE) && (dialogData[tileMode] != 7))
                {
                    levelTiles[curXPos + curYPos*levelWidth + 2] = (byte)tileMode;
                }
                repCount--;

                if ((tileMode == 0xC8) || (tileMode == 0xC9) || (tileMode == 0xCB)) {
                    // Only the first such marker sets this position, because entityStates was
                    // zeroed above. The position sits on the right edge of the tile, not its
                    // centre.
                    if (entityStates[54] == 0) {
                        entityStates[54] = ((curXPos + 1)<<8) + 0x80;
                        entityStates[55] = curYPos<<8;
                    }
                } else
                if (dialogData[tileMode] == 10) {
                    // The slot is (tileMode - 15) * 2, e.g. tileMode 60 uses entries 90 and 91.
                    // The first marker wins here too.
                    srcPosSave = (((tileMode - 38 + 23)<<1));
                    if (entityStates[srcPosSave] == 0) {
                        entityStates[srcPosSave] = (curXPos<<8) + 0x80;
                        entityStates[srcPosSave+1] = curYPos<<8;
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

            for (int curRep = 0; curRep < repCount; curRep++)
            {
                int spr = layerDefs[srcIndex][srcPos++] & 0xFF;
                int value = spr & 0x3F;
                switch (spr & 0xC0)
                {
                    case 0x00:
                        idx = value << 1;
                        // Positions are 8.8 fixed point, and (x<<8)+0x80 is the tile centre, e.g.
                        // column 5 gives 0x580.
                        entityStates[idx] = (curXPos<<8) + 0x80;
                        entityStates[idx+1] = curYPos<<8;
                        break;

                    case 0x80:
                        idx = value;
                        // The record for object number value starts at alphaOffset + 8*value + 1,
                        // e.g. value 3 is 25 bytes past it. Record byte 7 holds the flags.
                        int alphaPos = alphaOffset + (idx<<3) + 1;
                        // With flag bits 0x30 clear, the object takes a 20-int slot in bulletY (at
                        // most 24). Otherwise it takes a 12-int slot in coordCache (at most 4).
                        // When the slots are full the object is dropped, but its stream byte is
                        // still consumed.
                        if ((layerDefs[srcIndex][alphaPos+7] & 0x30) == 0)
                        {
                            idx = objectCount*20;
                            if (objectCount < 24)
                            {
                                objectCount++;
                                for (int i = 0; i < 20; i++) bulletY[idx+i] = 0;
                                bulletY[idx] = curXPos<<8;
                                bulletY[idx+1] = curYPos<<8;
                                bulletY[idx+17] = value;
                                bulletY[idx+13] = layerDefs[srcIndex][alphaPos+7] & 0xFF;
                                // Each flag 0x40 object gets its own id from curType. Three cells
                                // from x-1 to x+1 receive 95 + curType and slot 14 gets 192 +
                                // curType, so the second such object uses 96 and 193.
                                if ((bulletY[idx+13] & 0x40) != 0) {
                                    bulletY[idx+18] = layerDefs[srcIndex][alphaPos+6] & 0xFF;
                                    bulletY[idx+13] = 204;
                                    bulletY[idx+14] = curType + 192;
                                    bulletY[idx+15] = 1 + 6;
                                    // flagTable rows are 6 bytes long; this takes column 5 of the
                                    // row chosen by record byte 6.
                                    bulletY[idx+16] = flagTable[bulletY[idx+18]*6 + 5];
                                    bulletY[idx+4] = bulletY[idx+16];
                                    for (int i = 0; i < 3; i++) {
                                        levelTiles[(curXPos + curYPos*levelWidth) + 2 - 1 + i] = (byte)(curType + 95);
                                    }
                                    curType++;
                                } else {
                                    bulletY[idx+14] = layerDefs[srcIndex][alphaPos+5] & 0xFF;
                                    bulletY[idx+15] = layerDefs[srcIndex][alphaPos+2] & 0xFF;
                                    bulletY[idx+16] = layerDefs[srcIndex][alphaPos+3] & 0xFF;
                                    bulletY[idx+4] = bulletY[idx+16];
                                }
                                lowBits = layerDefs[srcIndex][alphaPos+4] & 0xFF;
                                // A record byte 4 of 0 means no animation. Otherwise the id passed
                                // on is that byte plus 261.
                                if (lowBits > 0) {
                                    lowBits += 261;
                                    startAnimation(bulletY, idx, lowBits);
                                } else {
                                    bulletY[idx+6] = 0;
                                }
                                bulletY[idx+2] = layerDefs[srcIndex][alphaPos] & 0xFF;
                                bulletY[idx+3] = layerDefs[srcIndex][alphaPos+1] & 0xFF;
                                // x starts on the tile edge; odd widths move it by half a tile.
                                if ((bulletY[idx+13] & 0x80) != 0) {
                                    if ((bulletY[idx+2] & 1) == 1) {
                                        bulletY[idx] += 0x80;
                                    }
                                }
                                // Type 1 with slot 16 below 3 also fills the next slot with a
                                // copy, if room remains. The copy has slot 16 raised by 3 (2
                                // becomes 5) and flag bit 4 cleared.
                                if ((bulletY[idx+15] == 1) && (bulletY[idx+16] < 3)) {
                                    if (objectCount < 24) {
                                        objectCount++;
                                        for (int i = 0; i < 20; i++) {
                                            bulletY[idx+20+i] = bulletY[idx+i];
                                        }
                                        idx += 20;
                                        bulletY[idx+16] += 3;
                                        bulletY[idx+4] = bulletY[idx+16];
                                        bulletY[idx+13] &= ~4;
                                    }
                                }
                            }
                        } else
                        {
                            idx = cameraX*12;
                            if (cameraX < 4) {
                                cameraX++;
                                coordCache[idx] = curXPos<<8;
                                coordCache[idx+1] = curYPos<<8;
                                if ((layerDefs[srcIndex][alphaPos+7] & 0x20) != 0) {
                                    coordCache[idx+4] = 0x01;
                                } else {
                                    coordCache[idx+4] = 0x00;
                                }
                                coordCache[idx+5] = layerDefs[srcIndex][alphaPos+2] & 0xFF;
                                coordCache[idx+6] = layerDefs[srcIndex][alphaPos+3] & 0xFF;
                                coordCache[idx+2] = layerDefs[srcIndex][alphaPos] & 0xFF;
                                coordCache[idx+3] = layerDefs[srcIndex][alphaPos+1] & 0xFF;
                                if ((coordCache[idx+2] & 1) == 1) {
                                    coordCache[idx] += 0x80;
                                }
                                coordCache[idx+9] = coordCache[idx];
                                coordCache[idx+10] = layerDefs[srcIndex][alphaPos+5] & 0xFF;
                                coordCache[idx+11] = layerDefs[srcIndex][alphaPos+7] & 0xFF;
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

                    // 0xC0 bytes are skipped but still count toward repCount.
                    default:
                        break;
                }
            }
        }

        return levelTiles;
    }

    /**
     * Keeps a coordCache block's footprint stamped into mapTiles. Each block owns 30 bytes of
     * colorTable (5 rows of 6) holding the map cells it covers, so width + 2 must not exceed 6 and
     * height + 1 must not exceed 5.
     */
    private static void updateSprite(int spr, int mode)
    {
        int x, y, b;
        int idx = (spr*12);
        int idx2 = (spr*30);
        int w = coordCache[idx+2];
        boolean colorsCached[] = new boolean[8];
        boolean colorsRestored[] = new boolean[8];
        int needsColorCaching = 0;

        y = (coordCache[idx+1] >> 8) - coordCache[idx+3];

        // Bit 0 of slot 11 marks the block as stamped. It is brought into line with testFlag(slot
        // 10), inverted when bit 2 is set, and clearing it requests a restore.
        if (testFlag(coordCache[idx+10]) != 0) {
            if ((coordCache[idx+11] & 4) != 0) {
                if ((coordCache[idx+11] & 1) != 0) {
                    coordCache[idx+11] &= ~1; needsColorCaching = 1;
                }
            } else {
                if ((coordCache[idx+11] & 1) == 0) {
                    coordCache[idx+11] |= 1;
                }
            }
        } else {
            if ((coordCache[idx+11] & 4) != 0) {
                if ((coordCache[idx+11] & 1) == 0) {
                    coordCache[idx+11] |= 1;
                }
            } else {
                if ((coordCache[idx+11] & 1) != 0) {
                    coordCache[idx+11] &= ~1; needsColorCaching = 1;
                }
            }
        }

        // Saved cells are written back at the last stamped position (slot 9) before slot 9
        // advances by mode tiles.
        if ((mode != 0) || (needsColorCaching != 0))
        {
            x = (coordCache[idx+9]>>8) - (w>>1) - 1;
            for (int ay = 0; ay < coordCache[idx+3]+1; ay++) {
                for (int ax = 0; ax < coordCache[idx+2]+2; ax++) {
                    mapTiles[(y+ay)*mapStride + (x+ax) + 2] = colorTable[idx2 + ay*6 + ax];
                }
            }
            coordCache[idx+9] += mode<<8;
        }

        // cellFlags2 holds owner sprite + 1 for the 8 cells coded 209-216, and 0 means unowned.
        // This block's claims are dropped here.
        for (int i = 0; i < 8; i++) {
            if (cellFlags2[i] == (spr+1)) {
                colorsCached[i] = true;
                cellFlags2[i] = 0;
            }
        }

        x = (((coordCache[idx]>>8)) - (w>>1)) - 1;
        if ((coordCache[idx+11] & 1) != 0) {
            for (int ay = 0; ay < coordCache[idx+3]+1; ay++) {
                for (int ax = 0; ax < coordCache[idx+2]+2; ax++) {
                    b = mapTiles[(y+ay)*mapStride + (x+ax) + 2] & 0xFF;
                    colorTable[idx2 + ay*6 + ax] = (byte)b;
                    // Only interior cells of the bottom row can claim one of the 8 cells.
                    if ((ay == coordCache[idx+3]) && (ax > 0) && (ax < coordCache[idx+2]+1)) {
                            if (dialogData[b] == 9) colorsRestored[b - 209] = true;
                    }
                    mapTiles[(y+ay)*mapStride + (x+ax) + 2] = 0x07;
                }
            }
            // If the left edge cell is not solid, cap tiles go across the top and the column below
            // is cleared down to the first solid cell. Reaching solid on the bottom row gives spr
            // + 217, or spr + 233 when slot 4 is set; for spr 2 that is 219 or 235.
            if (solidTiles[0xFF & colorTable[idx2]] == 0) {
                mapTiles[y*mapStride + x + 2] = (byte)0xBE;
                mapTiles[y*mapStride + (x+1) + 2] = (byte)0xC0;
                mapTiles[y*mapStride + (x+2) + 2] = (byte)0xBC;
                for (int i = 1; i < coordCache[idx+3]+1; i++) {
                    int tt = solidTiles[0xFF & colorTable[idx2 + i*6]];
                    if (tt == 1) {
                        if (i == coordCache[idx+3]) {
                            if (coordCache[idx+4] == 0) {
                                mapTiles[(y+i)*mapStride + x+2] = (byte)(spr + 217);
                                } else {
                                mapTiles[(y+i)*mapStride + x+2] = (byte)(spr + 233);
                                }
                        } else {
                            mapTiles[y*mapStride + x+2] = (byte)0xC1;
                            }
                            break;
                    } else {
                        mapTiles[(y+i)*mapStride + x+2] = 0;
                        }
                    }
            } else {
                for (int ay = 0; ay < coordCache[idx+3]+1; ay++) {
                    mapTiles[(y+ay)*mapStride + x+2] = colorTable[idx2 + ay*6];
                    }
                }
            x += (coordCache[idx+2] + 1);
            // Mirror of the left edge, using 225 and 237 as the bases.
            if (solidTiles[0xFF & colorTable[idx2 + (coordCache[idx+2] + 1)]] == 0) {
                mapTiles[y*mapStride + x+2] = (byte)0xBB;
                mapTiles[y*mapStride + (x-1)+2] = (byte)0xBF;
                mapTiles[y*mapStride + (x-2)+2] = (byte)0xB9;
                for (int i = 1; i < coordCache[idx+3]+1; i++) {
                    int t = solidTiles[0xFF & colorTable[idx2 + i*6 + (coordCache[idx+2] + 1)]];
                    if (t == 1) {
                        if (i == coordCache[idx+3]) {
                            if (coordCache[idx+4] == 0) {
                                mapTiles[(y+i)*mapStride + x+2] = (byte)(spr + 225);
                            } else {
                                mapTiles[(y+i)*mapStride + x+2] = (byte)(spr + 237);
                            }
                        } else {
                            mapTiles[(y+i)*mapStride + x+2] = (byte)0xC2;
                        }
                    break;
                    } else {
                        mapTiles[(y+i)*mapStride + x+2] = 0;
                    }
                }
            } else {
                for (int ay = 0; ay < coordCache[idx+3]+1; ay++) {
                    mapTiles[(y+ay)*mapStride + x+2] = colorTable[idx2 + ay*6 + (coordCache[idx+2] + 1)];
                    }
            }
        }
        // A cell that was dropped and not re-covered clears flag 50 + i, unless it is the cell at
        // cursorSlot. A newly covered cell sets its flag and records this block as its owner.
        for (int i = 0; i < 8; i++) {
            if (colorsCached[i] && !colorsRestored[i]) {
                if ((cursorSlot - 209) != i)
                    setFlag(i+50, false);
            } else if (colorsRestored[i] && !colorsCached[i]) {
                setFlag(i+50, true);
                cellFlags2[i] = spr+1;
            }
        }
    }

    /**
     * Probes one width left or right of the block's last stamped position. All four fields are
     * restored before returning, so the block is left unchanged.
     */
    private static boolean isMoveFree(int camera, int dirFlag, int sgn)
    {
        int idx = (camera*12);
        int cX = coordCache[idx]; int cY = coordCache[idx+1];
        int cW = coordCache[idx+2]; int cH = coordCache[idx+3];
        boolean toPos = false;

        coordCache[idx+2] = cW<<8;
        coordCache[idx+3] = cH<<8;

        if (sgn == 1) {
            // With sgn 1 the width gains 0xF8, one tile less 8 units; width 2 probes 0x2F8 away.
            coordCache[idx+2] = coordCache[idx+2]+( 0x100 - 8);
        }

        if (dirFlag == 1) coordCache[idx] = coordCache[idx+9] + coordCache[idx+2];
        else coordCache[idx] = coordCache[idx+9] - coordCache[idx+2];

        if (checkWallCollision(coordCache,idx) == false)
            toPos = true;
            else toPos = false;

        tryMove: {
            if (toPos) {
                // A result of 128 blocks the move.
                int type = moveAlongTiles(coordCache,idx);
                if (type == 128) toPos = false; break tryMove;
            }
        }

        coordCache[idx] = cX; coordCache[idx+1] = cY;
        coordCache[idx+2] = cW; coordCache[idx+3] = cH;

        return toPos;
    }

    private static void resetPlayer()
    {
        final int BOSS_HP = 2000;

        animFrames2[8] = BOSS_HP;
        animFrames2[2] = BOSS_HP;
        animFrames2[3] = 0;
        int rnd = RandomSource.next();
        animFrames2[4] = animIds[animFrames2[9] + bossPhase];
        if (animFrames2[4] == 0) {
            // The byte is 0-255, so the remainder is always 0-2 and default never runs. Remainder
            // 0 comes up 86 times in 256, and 1 and 2 come up 85 times each.
            switch ((rnd >> 8 & 0xFF)%3) {
                case 0: animFrames2[6] = 512; break;
                case 1: animFrames2[6] = 4096; break;
                case 2: animFrames2[6] = 32768; break;
                default: break;
            }
            // bossPath holds x, y pairs. Here x is placed 0xF8 past the path point (0x1000 becomes
            // 0x10F8); the other branch subtracts the same amount.
            animFrames2[0] = bossPath[(animFrames2[9] +
                             bossPhase)<<1] + 0x100 - 8;
        } else {
            switch ((rnd >> 8 & 0xFF)%3) {
                case 0: animFrames2[6] = 2048; break;
                case 1: animFrames2[6] = 16384; break;
                case 2: animFrames2[6] = 131072; break;
                default: break;
            }
            animFrames2[0] = bossPath[(animFrames2[9] +
                             bossPhase)<<1] - 0x100 + 8;
            }
        // y is placed 0x3F0 below the path point.
        animFrames2[1] = bossPath[((animFrames2[9] +
                         bossPhase)<<1) + 1] + 2*0x200 - 2*8;
        animFrames2[7] = 0;
        animFrames2[5] = accumulatedTime;
    }

    private static void addCounter(int counter)
    {
        // The flag at counter + 128 is set only on the step up from 0. Counter 8 rises by 20, and
        // counters 9 and 26 rise by 10.
        if (cooldowns[counter] == 0) setFlag(counter + 128, true);
        switch (counter) {
            case 8: cooldowns[counter] += 20; break;
            case 9: cooldowns[counter] += 10; break;
            case 26: cooldowns[counter] += 10; break;
            default: cooldowns[counter]++; break;
        }
    }

    private static void subtractCounter(int counter)
    {
        // Clamped at 0, so further calls keep it at zero and clear the flag again.
        cooldowns[counter]--;
        if (cooldowns[counter] <= 0) {
            cooldowns[counter] = 0;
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

        imageData[idx++] = (byte) levelIndex;
        imageData[idx++] = (byte) currentLevel2;
        imageData[idx++] = (byte) index;
        // Only the low 16 bits are kept, high byte first.
        imageData[idx++] = (byte) (playerState[17] >> 8);
        imageData[idx++] = (byte) playerState[17];
        for (int i = 0; i < 32; i++) {
            imageData[idx++] = collisionBits[i];
        }
        for (int i = 0; i < 64; i++) {
            imageData[idx++] = keyB[i];
        }
        // Each counter is stored as one byte and loadState reads it signed, so only -128 to 127
        // return unchanged; 200 comes back as -56.
        for (int i = 0; i < 32; i++) {
            imageData[idx++] = (byte) cooldowns[i];
        }
        imageData[idx++] = (byte) GameLogic.selectedTool;
        for (int i = 0; i < 8; i++) {
            imageData[idx++] = (byte) GameLogic.keyStates[i];
        }
        imageData[idx++] = (byte) GameLogic.volume;
        for (int i = 0; i < 20; i++) {
            imageData[idx++] = (byte) GameLogic.playerName[i];
        }
        for (int i = 0; i < 8; i++) {
            imageData[idx++] = (byte) (cooldowns2[i] >> 24);
            imageData[idx++] = (byte) (cooldowns2[i] >> 16);
            imageData[idx++] = (byte) (cooldowns2[i] >> 8);
            imageData[idx++] = (byte) cooldowns2[i];
        }
        imageData[idx] = (byte)lastIndex;
        // currentLevel is updated even when gameMode is not 0 and nothing is written out.
        currentLevel = index;
        if (gameMode == 0) ResourceLoader.saveRecord("ddltomb8cp", imageData, 196);
    }

    private static void loadState() {
        int idx = 0;

        // Byte 0 holds levelIndex, as written by saveState, and is skipped here.
        idx++;
        // Single bytes are read signed, so stored values above 127 come back negative.
        currentLevel2 = imageData[idx++];
        currentLevel = imageData[idx++];
        playerState[17] = ((imageData[idx++] & 0xFF) << 8) |
                          (imageData[idx++] & 0xFF);
        for (int i = 0; i < 32; i++) {
            collisionBits[i] = imageData[idx++];
        }
        for (int i = 0; i < 64; i++) {
            keyB[i] = imageData[idx++];
        }
        for (int i = 0; i < 32; i++) {
            cooldowns[i] = imageData[idx++];
        }
        // select tool
        GameLogic.selectedTool = imageData[idx++];
        for (int i = 0; i < 8; i++) {
            GameLogic.keyStates[i] = imageData[idx++];
        }
        GameLogic.volume = imageData[idx++];
        for (int i = 0; i < 20; i++) {
            GameLogic.playerName[i] = imageData[idx++];
        }

        for (int i = 0; i < 8; i++) {
            cooldowns2[i] = (imageData[idx++] & 0xFF) << 24;
            cooldowns2[i] |= (imageData[idx++] & 0xFF) << 16;
            cooldowns2[i] |= (imageData[idx++] & 0xFF) << 8;
            cooldowns2[i] |= imageData[idx++] & 0xFF;
        }
        lastIndex = imageData[idx];
    }

    /**
     * A null buffer leaves imageData as it is, and one of exactly 196 bytes is copied in. Any
     * other length replaces imageData with a zero-filled array.
     */
    public static void restoreBuffer(byte[] buffer)
    {
        if (buffer != null) {
            if (buffer.length == 196) System.arraycopy(buffer, 0, imageData, 0, 196);
            else imageData = new byte[196];
        }
    }

    private static boolean isCounterFull()
    {
        // True from 10 upward.
        if (cooldowns[6] > 9) return true;
        return false;
    }
}
