import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MainCanvas extends Canvas implements Runnable
{
    private static byte[] scratchBytes;
    private static int frameDelay2;

    private static int nextPhase;
    private static int frameFlags;
    private static int lastKey;

    private static int gameState2;
    private static int phaseCode;
    private static boolean paused2;
    private static int lastMusicId;

    private static int accumulatedTime;
    public static byte[] actionFlags;
    public static int gameMode;
    public static int nextMode;

    public static byte[] appPropertyData;
    public static int gameState;
    public static int[] playerState;
    public static int[] cooldowns;

    public static int errorCount;
    private static int[] layerCols;
    private static int[] enemyHp;

    private static int[] enemyStates;
    private static byte[] colorTable;
    private static int[] actors;

    private static boolean dirty3;
    private static int[] animFrames2;
    private static int[] cooldowns2;

    private static byte[] flagTable;
    private static int[] itemTable;
    private static int[] badTable;

    private static Image hudImage;
    private static byte[] hudData;
    private static Image itemImage;

    private static byte[] itemTable2;
    private static int highlightIndex;
    private static int menuCursorX;

    private static int fadeTimer;
    private static int menuSelX;
    private static int lastIndex;

    private static int menuSelIndex;
    private static StringBuffer itemNameBuffer;
    private static StringBuffer messageBuffer;
    private static StringBuffer titleBuffer;

    private static int messageIndex;
    private static int titleIndex;
    private static int[] boardCells;

    private static int[] gridB;
    private static int lastIndex2;
    private static int[] cellState;

    private static int usedCount;
    private static int[] cellTableM;
    private static int defaultSelection;

    private static int[] cellTableN;
    private static int[] cellTableP;
    private static int[] paramTable;

    private static int introStep;
    private static int endDistance;
    private static int scrollStart;

    public static int scoreTotal;
    private static int atvIndex;
    private static StringBuffer atvBuffer;

    private static Image atvHudImage;
    private static byte[] atvHudData;

    static 
    {
        lastKey = -1;
        lastMusicId = -1;
        actionFlags = new byte[16];
        appPropertyData = new byte[1280];
        
        // Four rows of five ints. drawItemSprite matches a row's first int against an item index
        // and reads its fourth as an index into cooldowns.
        itemTable = new int[] {
            7, 6, 100, 0, 0, 8, 4, 80, 8, 0, 9, 6, 
            150, 9, 6, 10, 10, 500, 26, 4
        };
    }

    /**
     * Draws the overlay for gameMode. Mode 1 and unlisted modes draw nothing, and modes 0 and 4
     * draw nothing while gameState is 4. Each element resets the clip to the full 176x220 screen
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
            if(gameState != 4)
            {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0xffffff);
                graphics.drawRect(10, 10, 91, 5);
                if(playerState[17] > 0)
                {
                    int barWidth;
                    // Values 0..1000 fill the 88-px interior of the 91-px frame, so 500 gives 44
                    // px. A positive value that rounds down to 0 still shows as 1 px.
                    if((barWidth = (88 * playerState[17]) / 1000) == 0 && playerState[17] > 0)
                        barWidth = 1;
                    // Bit 8 of accumulatedTime switches the colour every 256 units; without the
                    // flag the bar stays white.
                    if(actionFlags[2] != 0)
                    {
                        if((accumulatedTime & 0x100) != 0)
                            graphics.setColor(0xffff00);
                        else
                            graphics.setColor(0x999900);
                    }
                    graphics.fillRect(12, 12, barWidth, 2);
                }
                if(menuSelX > -1)
                {
                    graphics.setColor(0xff9900);
                    graphics.drawRect(10, 1, 91, 5);
                    if(actors[menuSelX + 14] > 0)
                    {
                        // maxHp must be nonzero; hp 3 of 12 gives 22 px.
                        int maxHp = badTable[actors[menuSelX + 23] + 2];
                        int hpWidth;
                        if((hpWidth = (88 * actors[menuSelX + 14]) / maxHp) == 0 && actors[menuSelX + 14] > 0)
                            hpWidth = 1;
                        graphics.fillRect(12, 3, hpWidth, 2);
                    }
                }
                if(menuCursorX > 0 && highlightIndex >= 0)
                    drawItemSprite(graphics, highlightIndex, 166, 10, 24);
                if(fadeTimer > 0)
                    TextRenderer.drawPrompt(graphics, 188, 17, 0);
                if(gameMode == 4)
                {
                    // The text is rebuilt only when the whole-second value changes, not every
                    // frame. 125 shows as 2:05.
                    if(playerState[19] /1000 != messageIndex)
                    {
						messageIndex = playerState[19] / 1000;
                        messageBuffer.setLength(0);
                        messageBuffer.append(messageIndex / 60);
                        messageBuffer.append(':');
                        messageBuffer.append((messageIndex % 60) / 10);
                        messageBuffer.append((messageIndex % 10));
                    }
                    TextRenderer.drawChars(102, 19, 0, messageBuffer.toString().toCharArray(), 0, messageBuffer.length(), 0, 24);
                    graphics.setClip(0, 0, 176, 220);
                    SpriteRenderer.drawFrame(graphics, itemImage, itemTable2, 22, 10, 19, 6);
                    if(cooldowns[6] != titleIndex)
                    {
                        titleIndex = cooldowns[6];
                        titleBuffer.setLength(0);
                        titleBuffer.append(":");
                        titleBuffer.append(titleIndex);
                        titleBuffer.append("/10");
                    }
                    TextRenderer.drawChars(10 + itemTable2[132] + 1, 19, 0, titleBuffer.toString().toCharArray(), 0, titleBuffer.length(), 0, 20);
                }
                if(lastIndex >= 0)
                {
                    if(cooldowns2[lastIndex] / 1000 != menuSelIndex)
                    {
                        menuSelIndex = cooldowns2[lastIndex] / 1000;
                        itemNameBuffer.setLength(0);
                        // Minutes appear only from 60 on: 42 shows as 42, 75 as 1:15.
                        if(menuSelIndex >= 60)
                        {
                            itemNameBuffer.append(menuSelIndex / 60);
                            itemNameBuffer.append(':');
                        }
                        itemNameBuffer.append((menuSelIndex % 60) / 10);
                        itemNameBuffer.append((menuSelIndex % 10));
                    }
                    TextRenderer.drawChars(105, 12, 0, itemNameBuffer.toString().toCharArray(), 0, itemNameBuffer.length(), 0, 20);
                }
                if(playerState[13] == 38 && animFrames2[3] == 0)
                {
                    if(animFrames2[4] == 0)
                    {
                        int level;
                        int gaugeX = 76 - hudData[0];
                        int fillFrame = 0;
                        int backFrame = 5;
                        // level scales animFrames2[2] against animFrames2[8], which must be
                        // nonzero; equal values give 21. Levels of 6 or less pick fill frame +4,
                        // 7, 8 and 9 pick +3, +2 and +1, and 10 or more the base frame.
                        if((level = (animFrames2[2] * 21) / animFrames2[8]) <= 6)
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
                        SpriteRenderer.drawFrame(graphics, hudImage, hudData, backFrame, gaugeX, 98, 6);
                        // The clip top rises one pixel per level, so more of the fill shows as
                        // level grows; level 10 clips from y 86.
                        graphics.setClip(0, 98 - (level + 2), 176, 220);
                        SpriteRenderer.drawFrame(graphics, hudImage, hudData, fillFrame, gaugeX, 98, 6);
                        int icon = 1;
                        // Single-bit values of animFrames2[6] pick icon frames 13..21. Any other
                        // value keeps icon 1, which is frame 13.
                        switch(animFrames2[6])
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
                        SpriteRenderer.drawFrame(graphics, hudImage, hudData, icon + 12, gaugeX, 98, 6);
                    } else
                    {
                        // This gauge sits right of x 100 where the other sits left of x 76, and it
                        // uses frames 6..11 instead of 0..5.
                        int gaugeX = 100 + hudData[0];
                        int fillFrame = 6;
                        int backFrame = 11;
                        int level;
                        if((level = (animFrames2[2] * 21) / animFrames2[8]) <= 6)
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
                        SpriteRenderer.drawFrame(graphics, hudImage, hudData, backFrame, gaugeX, 98, 6);
                        graphics.setClip(0, 98 - (level + 2), 176, 220);
                        SpriteRenderer.drawFrame(graphics, hudImage, hudData, fillFrame, gaugeX, 98, 6);
                        int icon = 1;
                        switch(animFrames2[6])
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
                        SpriteRenderer.drawFrame(graphics, hudImage, hudData, icon + 12, gaugeX, 98, 6);
                    }
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0xffffff);
                }
            }
            break;

        case 2: // '\002'
        case 5: // '\005'
            Graphics g1 = graphics;
            graphics.setClip(0, 0, 176, 220);
            g1.setColor(0);
            SpriteRenderer.drawFrameTiled(g1, atvHudImage, atvHudData, 0, 10, 4, 156, -1, 3, 1);
            if(endDistance > 0 && introStep != 0)
            {
                int markerX = 156;
                // The marker maps progress onto 0..156 and stays at 156 once paramTable[0] +
                // scrollStart reaches endDistance; halfway gives 78. Subtracting half the frame
                // width centres it.
                if(paramTable[0] + scrollStart < endDistance)
                    markerX = (156 * (paramTable[0] + scrollStart)) / endDistance;
                g1.setClip(0, 0, 176, 220);
                SpriteRenderer.drawFrame(g1, atvHudImage, atvHudData, 3, (markerX + 10) - (atvHudData[12] >> 1), 4 + ((atvHudData[5] - atvHudData[13]) >> 1), 4);
            }
            g1.setClip(0, 0, 176, 220);
            g1.setColor(0xffffff);
            g1.drawRect(10, 4 + atvHudData[5] + 4 - 2, 91, 5);
            if(paramTable[10] > 0)
            {
                int barWidth = (88 * paramTable[10]) / 1000;
                if(barWidth == 0 && paramTable[10] > 0)
                    barWidth = 1;
                g1.fillRect(12, 4 + atvHudData[5] + 4, barWidth, 2);
            }
            g1.setColor(0xffffff);
            SpriteRenderer.drawFrameTiled(g1, atvHudImage, atvHudData, 4, 6, 145, -1, 55, 1, 3);
            if(paramTable[9] > 0)
            {
                // 0..1000 maps to 0..55 px growing up from y 200, so 500 gives 27 px starting at y
                // 173.
                int barHeight = (55 * paramTable[9]) / 1000;
                if(barHeight == 0 && paramTable[9] > 0)
                    barHeight = 1;
                SpriteRenderer.drawFrameTiled(g1, atvHudImage, atvHudData, 7, 6 + ((atvHudData[20] - atvHudData[28]) >> 1), 200 - barHeight, -1, barHeight, 1, 1);
            }
            // Steps 0 and 2 cover the band from y 141 to 160 with black before drawing their
            // prompt.
            if(introStep == 0)
            {
                g1.setClip(0, 0, 176, 220);
                g1.setColor(0);
                g1.fillRect(0, 141, 176, 20);
                TextRenderer.drawPrompt(g1, 146, 17, 1);
            }
            if(introStep == 2)
            {
                g1.setClip(0, 0, 176, 220);
                g1.setColor(0);
                g1.fillRect(0, 141, 176, 20);
                TextRenderer.drawPrompt(g1, 146, 17, 2);
            }
            if(gameMode == 5)
            {
                if(scoreTotal /1000 != atvIndex)
                {
                	atvIndex = scoreTotal / 1000;
                    atvBuffer.setLength(0);
                    atvBuffer.append(atvIndex / 60);
                    atvBuffer.append(':');
                    atvBuffer.append((atvIndex % 60) / 10);
                    atvBuffer.append((atvIndex % 10));
                }
                TextRenderer.drawChars(102, 4 + atvHudData[5] + 4 + 2 + 5, 0, atvBuffer.toString().toCharArray(), 0, atvBuffer.length(), 0, 24);
            }
            break;
        }
    }

    /**
     * An itemIndex outside 0..26 draws nothing. flagTable has six bytes per item, with byte 4 the
     * frame; itemTable2 has six bytes per frame, with byte 0 the width and byte 5 the height.
     */
    public static void drawItemSprite(Graphics graphics, int itemIndex, int x, int y, int anchor)
    {
        if(itemIndex >= 27 || itemIndex < 0)
            return;
        int frameOffset = flagTable[itemIndex * 6 + 4] * 6;
        // 0x10 takes precedence over 2 and 4 over 8; y moves by the full or half height, x by half
        // the width.
        if((anchor & 0x10) != 0)
            y += itemTable2[frameOffset + 5];
        else
        if((anchor & 2) != 0)
            y += itemTable2[frameOffset + 5] >> 1;
        if((anchor & 4) != 0)
            x += itemTable2[frameOffset] >> 1;
        else
        if((anchor & 8) != 0)
            x -= itemTable2[frameOffset] >> 1;
        graphics.setClip(0, 0, 176, 220);
        SpriteRenderer.drawFrame(graphics, itemImage, itemTable2, flagTable[itemIndex * 6 + 4], x, y, 6);
        // Flag bit 4 shows a count from cooldowns. With bit 1 also set, the index comes from the
        // itemTable row whose first int is this item, falling back to the item's own index.
        if((flagTable[itemIndex * 6] & 4) != 0)
        {
            int countIndex = itemIndex;
            if((flagTable[itemIndex * 6] & 1) != 0)
            {
                for(int slot = 0; slot < 4; slot++)
                {
                    if(itemTable[slot * 5] != itemIndex)
                        continue;
                    countIndex = itemTable[slot * 5 + 3];
                    break;
                }

            }
            int digitCount = TextRenderer.formatNumber(cooldowns[countIndex], 3, 0);
            TextRenderer.drawChars(x + (itemTable2[frameOffset] >> 1), y, 2, TextRenderer.numberChars, 0, digitCount, 0, 40);
        }
    }

    /**
     * An index of 27 or more changes nothing, and a negative one hides the highlight. The HUD
     * draws the highlighted item only while menuCursorX is above 0.
     */
    private static void setHighlightIndex(int index) 
	{
        if(index >= 0) 
		{
            if(index < 27) 
			{
                highlightIndex = index;
                menuCursorX = 20;
            }
        }
		else
		{
            menuCursorX = 0;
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
            if((boardCells[cell] & 1 << dir) != 0 && (boardCells[neighborIndex(cell, dir)] & 1 << oppositeDir(dir)) != 0)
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
        int bits = boardCells[cell] & 15;

        while(steps > 0)
        {
            int shifted;
            // Each pass moves direction bit d to d+1 (up, right, down, left as in neighborIndex)
            // and pulls the old top bit down into bit 0. Bits that spill above bit 3 are cut by
            // the mask after the loop. One step on 9 (up and left) gives 19, which masks to 3 (up
            // and right).
            bits = (((shifted = bits) << 1) | (shifted << 1) >>> 4);
            --steps;
        }

        // Keeps every flag above the four direction bits and replaces only those four.
        boardCells[cell] &= -16;
        boardCells[cell] |= bits & 15;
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
            if((boardCells[cell] & 64) != 0)
            {
                boardCells[cell] |= 16;
            }
            else
            {
                boardCells[cell] &= -17;
            }
        }

        do
        {
            changed = false;

            int dir;
            for(cell = 0; cell < 25; ++cell)
            {
                if((boardCells[cell] & 16) != 0)
                {
                    for(dir = 0; dir < 4; ++dir)
                    {
                        int next;
                        // An off-board neighbor is the cell itself, which is already powered, so
                        // the first test rejects it.
                        if((boardCells[next = neighborIndex(cell, dir)] & 16) == 0 && (boardCells[cell] & 1 << dir) != 0 && (boardCells[next] & 1 << oppositeDir(dir)) != 0)
                        {
                            boardCells[next] |= 16;
                            changed = true;
                        }
                    }
                }
            }
        } while(changed);

        for(cell = 0; cell < 25; ++cell)
        {
            if((boardCells[cell] & 32) != 0 && (boardCells[cell] & 16) == 0)
            {
                // -3841 clears bits 8-11 of every target left without power.
                boardCells[cell] &= -3841;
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
                if((boardCells[cell = row * 5 + col] & 32) != 0 && (boardCells[cell] & 16) == 0)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * gridB holds two 25-cell snapshots, slot 1 at 25..49 and any other slot value at 0..24;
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
            gridB[offset + cell] = boardCells[cell];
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
            boardCells[cell] = gridB[offset + cell];
        }

    }

    private static void clearVisitedM()
    {
        for(int index = 0; index < 7 * 7; ++index)
        {
            cellTableM[index] = 0;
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
     * cellTableN holds two 24-slot snapshots, slot 1 at 24..47 and any other slot value at 0..23.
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
            cellTableN[offset + index] = cellState[index];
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
            cellState[index] = cellTableN[offset + index];
        }

        // A restore also resets the selection state, which saveCellState never stores.
        lastIndex2 = -1;
        defaultSelection = 0;
    }

    /**
     * For each path id, every other path is marked first, then this one is traced. It counts when
     * it runs over a cell that is already marked. Overlaps among the other paths alone do not
     * count for it, and a usedCount of 0 or less gives 0.
     */
    private static int countSolutions()
    {
        int count = 0;

        for(int pair = 0; pair < usedCount; ++pair)
        {
            int other;
            clearVisitedM();

            // Path ids run from 1 to usedCount, one above the loop indices.
            for(other = 0; other < usedCount; ++other)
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
            if((cellState[slot] & 15) == pathId)
            {
                int start = slot;
                int end = (cellState[start] & 4080) >>> 4;
                // Bits 0-3 of cellState hold the path id and bits 4-11 the partner slot. Only an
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
                    // every cell of this path gets marked. Later traces in countSolutions rely on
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
        if(cellTableM[y * 7 + x] != 0)
        {
            return true;
        }
        else
        {
            cellTableM[y * 7 + x] = 1;
            return false;
        }
    }

    private static void clearBoardP(int unused)
    {
        for(int cell = 0; cell < 25; ++cell)
        {
            cellTableP[cell] = 0;
        }

    }
}
