import javax.microedition.lcdui.Canvas;

final class GameCanvas extends Canvas implements Runnable {
    private static byte[] resourceBytes;
    private static int keyState;
    private static int accumulatedTime;
    private static int timerValue;
    private static int modeValue;
    private static byte[] extraBytes;
    private static int[] valueTable;
    // player: 0-2 position, 3-5 size, 6-8 velocity, 9 fuel, 10 health, 11 stage, 12-16 animation
    private static int[] paramTable;
    private static int spawnInterval;
    private static int introStep;
    private static int endDistance;
    private static int scrollStart;
    private static int[] bulletData;
    private static int[] flowLevels;
    private static int[] enemyShots;
    // 32 entities of 10 values: x, y, z, width, depth, height, type, state, damage, extra
    private static int[] entities;
    private static int entityIndex;
    private static int scrollEnd;
    private static int frameCounter;
    private static int nextTypeTwoAt;
    private static int maxAngle;
    private static int difficultyFlag;
    private static int generateCounter;
    private static int nextPatternAt;
    private static int[] slotIndices;
    private static int slotCursor;
    private static int bonusTimer;
    // per entity type: width, depth, height, damage, extra
    private static int[] entityTemplates = {64, 64, 320, 50, 1, 128, 64, 64, 100, 2, 256, 256, 256, 0, 3, 256, 256, 256, 0, 4, 512,
            512, 16, 200, 5, 192, 512, 256, 0, 6, 128, 64, 64, 100, 7, 512, 512, 80, 0, 8};
    private static int[] atvStates;
    private static int bonusCounter;

    /**
     * Runs one tick in this order: animation, stage logic, movement, trail, fuel, collisions,
     * course generation, then slot recycling. Stages 3 and 5 return from the switch, so the player
     * does not move while their countdown runs.
     */
    private static void update() {
        // Index 16 counts ticks up to the delay in 15. When it gets there, frame 14 advances and
        // wraps at the count in 13. In stage 3 the wrap lands on the second-to-last frame, so the
        // last two frames loop.
        paramTable[16]++;
        if (paramTable[16] >= paramTable[15]) {
            paramTable[16] = 0;
            paramTable[14]++;

            if (paramTable[14] >= paramTable[13]) {
                paramTable[14] = 0;

                if (paramTable[11] == 3) {
                    paramTable[14] = paramTable[13] - 2;
                }
            }
        }

        switch (paramTable[11]) {
        case 0:
            // The jump bits are cleared once used, so a held key does not launch again on landing.
            if ((keyState & 0x50) != 0) {
                paramTable[8] = 64;
                setStage(4);
                keyState &= ~0x50;
            } else if ((keyState & 4) != 0) {
                // Steering adds 68 and the decay below removes 34, so the net change is 34 per
                // tick, capped at ±136.
                paramTable[7] -= 68;
                if (paramTable[7] < -136)
                    paramTable[7] = -136;
                paramTable[12] = 13;
            } else if ((keyState & 8) != 0) {
                paramTable[7] += 68;
                if (paramTable[7] > 136)
                    paramTable[7] = 136;
                paramTable[12] = 16;
            } else {
                paramTable[12] = 10;
            }
            break;
        case 4:
            // Gravity is 14 per tick. Height is checked before this tick's move, so landing is
            // caught one tick after height drops to zero or below.
            paramTable[8] -= 14;
            if (paramTable[2] <= 0) {
                paramTable[2] = 0;
                paramTable[8] = 0;
                setStage(0);
            }
            break;
        case 3:
            // Alternates between 2 and 3 every 4 ticks of accumulatedTime.
            difficultyFlag = 2 + (accumulatedTime >> 2 & 1);
            /* continues */
        case 5:
            // This countdown is shared by stages 3 and 5. When it runs out, introStep becomes 7.
            if (spawnInterval > 0) {
                spawnInterval--;
                return;
            }
            introStep = 7;
            return;
        case 2:
            if (spawnInterval > 0) {
                spawnInterval--;
            } else {
                // After a knock the player moves 768 ahead and lands on the ground. The trail gets
                // a -1 break unless it already ends in one.
                paramTable[0] += 768;
                paramTable[2] = 0;
                setStage(0);

                if (slotIndices[slotCursor * 3] != -1) {
                    slotCursor = ++slotCursor & 31;
                    slotIndices[slotCursor * 3] = -1;
                }
            }
            break;
        }

        // Lateral velocity decays toward zero by 34 per tick and never overshoots.
        if (paramTable[7] < 0) {
            paramTable[7] += 34;
            if (paramTable[7] > 0)
                paramTable[7] = 0;
        } else if (paramTable[7] > 0) {
            paramTable[7] -= 34;
            if (paramTable[7] < 0)
                paramTable[7] = 0;
        }

        paramTable[0] += paramTable[6];
        paramTable[1] += paramTable[7];
        paramTable[2] += paramTable[8];

        // Lateral position stays within 256..1280, the same range as the lanes the generator
        // places entities in.
        if (paramTable[1] < 0x100) {
            paramTable[1] = 0x100;
            paramTable[7] = 0;
        } else if (paramTable[1] > 5 << 8) {
            paramTable[1] = 5 << 8;
            paramTable[7] = 0;
        }

        // trail marks; -1 breaks the trail while airborne
        if (paramTable[6] != 0 || paramTable[7] != 0) {
            if (paramTable[2] == 0) {
                slotCursor = ++slotCursor & 31;
                slotIndices[slotCursor * 3] = paramTable[0] - (paramTable[3] >> 1);
                slotIndices[slotCursor * 3 + 1] = paramTable[1];
                slotIndices[slotCursor * 3 + 2] = paramTable[2];
            } else if (slotIndices[slotCursor * 3] != -1) {
                slotCursor = ++slotCursor & 31;
                slotIndices[slotCursor * 3] = -1;
            }
        }

        // With fuel, speed rises 8 per tick up to 128, except while knocked. With no fuel it
        // coasts down by 2 per tick.
        if (paramTable[9] > 0) {
            if (paramTable[6] < 128 && paramTable[11] != 2) {
                paramTable[6] += 8;
                if (paramTable[6] > 128)
                    paramTable[6] = 128;
            }
        } else {
            paramTable[6] -= 2;
            if (paramTable[6] < 0)
                paramTable[6] = 0;
        }

        if (introStep == 1) {
            // Reaching endDistance sets introStep 2 and starts a 40 tick wait.
            if (paramTable[0] + scrollStart >= endDistance) {
                introStep = 2;
                spawnInterval = 40;
            }
            if (paramTable[11] != 2) {
                for (int i = 0; i < 32; i++) {
                    int index = i * 10;
                    // Only state 1 can collide. A hit sets state 2, so each entity hits at most
                    // once.
                    if (entities[index + 7] != 1)
                        continue;
                    boolean collide = false;
                    int[] o = entities;
                    int[] p = paramTable;
                    // A cheap range check runs before the box test. Boxes are centred on indexes 0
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
                        boolean check = true;

                        // Damage comes from the template. Types 2, 3, 5 and 7 carry zero, so only
                        // their side effect applies.
                        int hp = entities[index + 8];
                        entities[index + 7] = 2;
                        switch (entities[index + 6]) {
                        case 2:
                            // Fuel and health pickups are removed (state 0), and the value is
                            // capped at 1000.
                            paramTable[9] += 300;
                            entities[index + 7] = 0;
                            bonusTimer--;
                            if (paramTable[9] > 1000)
                                paramTable[9] = 1000;
                            check = false;
                            break;

                        case 3:
                            paramTable[10] += 200;
                            entities[index + 7] = 0;
                            bonusTimer--;
                            if (paramTable[10] > 1000)
                                paramTable[10] = 1000;
                            check = false;
                            break;

                        case 5:
                            // A ramp launches at 112. Height is raised now so the player leaves
                            // the ground at once, and the general move below adds the velocity
                            // again this tick.
                            paramTable[8] = 112;
                            paramTable[2] += paramTable[8];
                            setStage(4);
                            check = false;
                            break;

                        case 6:
                        case 7:
                            paramTable[6] -= 64;
                            if (paramTable[6] < 0)
                                paramTable[6] = 0;
                            check = false;
                            break;
                        }

                        // Damage at or above the current health crashes the player. The continue
                        // skips the knock, but the remaining entities are still tested.
                        if (hp > 0 && paramTable[10] <= hp) {
                            SoundPlayer.play(6);
                            paramTable[10] = 0;
                            setStage(3);

                            continue;
                        }
                        paramTable[10] -= hp;
                        // Only types without a special case (0, 1, 4) knock the player into stage
                        // 2. Type 6 takes health but does not knock.
                        if (check) {
                            SoundPlayer.play(5);
                            setStage(2);
                        }
                    }
                }
                // Fuel drains 2 per tick. Once it is empty and the player has stopped, stage 5
                // ends the run.
                if (paramTable[9] > 0) {
                    paramTable[9] -= 2;
                } else if (paramTable[6] <= 0) {
                    paramTable[6] = 0;
                    paramTable[7] = 0;
                    setStage(5);
                }
            }

            // Fills the course up to 12288 ahead of the player. Each pass advances scrollEnd by
            // 768, plus whatever a composite piece adds.
            while (scrollEnd < paramTable[0] + 12288) {
                int rnd = RandomSource.next();
                if (scrollEnd > nextPatternAt) {
                    // Every 32768 units a new pattern row 0..7 is taken from bits 4-6.
                    generateCounter = (rnd & 0x70) >> 4;
                    nextPatternAt += 32 << 10;
                }
                if (scrollEnd > nextTypeTwoAt) {
                    int lane;
                    // Picks lane 0..8 but never the previous one: a value 0..7 is drawn, then
                    // bumped past the last lane. Depth = 256 + lane*128, so lane 3 gives 640.
                    if ((lane = rnd >> 16 & 7) >= frameCounter)
                        lane++;
                    int depth = 256 + (lane << 7);
                    frameCounter = lane;
                    addEntity(2, scrollEnd, depth, 0);
                    // The next forced fuel pickup is 16384 plus (rnd & 0xff)*16 ahead, at most
                    // 20464.
                    nextTypeTwoAt = scrollEnd + (16 << 10) +
                            ((rnd & 0xff) << 12 >> 8);
                } else if (scrollEnd > maxAngle) {
                    int lane;
                    if ((lane = rnd >> 16 & 7) >= frameCounter)
                        lane++;
                    int depth = 256 + (lane << 7);
                    frameCounter = lane;
                    addEntity(3, scrollEnd, depth, 0);
                    // The next forced type 3 is 20480 plus (rnd & 0xff)*8 ahead.
                    maxAngle = scrollEnd + (20 << 10) +
                            ((rnd & 0xff) << 11 >> 8);
                } else if ((rnd & 0x100) == 0) {
                    int lane;
                    if ((lane = rnd >> 16 & 7) >= frameCounter)
                        lane++;
                    int depth = 256 + (lane << 7);
                    frameCounter = lane;

                    int[] p;
                    int index;
                    p = patternTable;
                    index = (generateCounter << 3) + (rnd & 7);
                    int kind = 2;
                    // The random pickup restores the lower of fuel and health. A tie gives fuel.
                    if (paramTable[9] > paramTable[10])
                        kind = 3;

                    // One pass in 16 places that pickup instead of a pattern entry.
                    if ((rnd & 0xf000) == 0) { /* 1/16 */
                        addEntity(kind, scrollEnd, depth, 0);
                        bonusTimer++;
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
                                addEntity(5, scrollEnd, depth, 0);
                                scrollEnd += 512;
                                addEntity(4, scrollEnd, depth, 0);
                                break;

                            case 21:
                                addEntity(5, scrollEnd, depth, 0);
                                scrollEnd += 512;
                                addEntity(4, scrollEnd, 256, 0);
                                addEntity(4, scrollEnd, 768, 0);
                                addEntity(4, scrollEnd, 1280, 0);
                                scrollEnd += 512;
                                break;

                            case 22:
                                // a row across all lanes with one gap
                                int skip = ((rnd >> 16) & 0xff) % 3;
                                // The row's entity type is the second entry of the current pattern
                                // row.
                                int j = p[(generateCounter << 3) + 1];
                                addEntity(j, scrollEnd, 0, 0);
                                if (skip != 0)
                                    addEntity(j, scrollEnd, 256, 0);
                                addEntity(j, scrollEnd, 512, 0);
                                if (skip != 1)
                                    addEntity(j, scrollEnd, 768, 0);
                                addEntity(j, scrollEnd, 1024, 0);
                                if (skip != 2)
                                    addEntity(j, scrollEnd, 1280, 0);
                                addEntity(j, scrollEnd, 1536, 0);
                                scrollEnd += 1024;
                                break;

                            case 23:
                                addEntity(5, scrollEnd, depth, 0);
                                scrollEnd += 1024;
                                addEntity(kind, scrollEnd, depth, 512);
                                break;

                            case 24:
                                addEntity(5, scrollEnd, depth, 0);
                                scrollEnd += 1024;
                                addEntity(2, scrollEnd, depth, 512);
                                break;

                            case 25:
                                kind = 3;
                                addEntity(5, scrollEnd, depth, 0);
                                scrollEnd += 1024;
                                addEntity(kind, scrollEnd, depth, 512);
                                break;
                            }
                        } else {
                            addEntity(i, scrollEnd, depth, 0);
                        }
                    }
                }
                scrollEnd += 512 + 256;
            }
        }

        // Zero marks a free slot. Entries more than 1280 behind the player are freed.
        for (int i = 0; i < 16; i++) {
            if (bulletData[i] > 0 && bulletData[i] < paramTable[0] - 1024 - 256)
                bulletData[i] = 0;
            if (flowLevels[i] > 0 && flowLevels[i] < paramTable[0] - 1024 - 256)
                flowLevels[i] = 0;
            if (enemyShots[i] > 0 && enemyShots[i] < paramTable[0] - 1024 - 256)
                enemyShots[i] = 0;
        }

        for (int i = 0, ei = 0; i < 32; i++) {
            // Entities are dropped 1536 behind the player. Dropping a type 2 lowers bonusTimer,
            // the same as collecting it.
            if (entities[ei + 7] > 0 && entities[ei] < paramTable[0] - 1024 - 512) {
                entities[ei + 7] = 0;
                if (entities[ei + 6] == 2)
                    bonusTimer--;
            }
            ei += 10;
        }

        // On 1 tick in 16, one of the three lists gets a position 4096 ahead in its first free
        // slot. If no slot is free, nothing is added.
        switch (RandomSource.next() & 0xf) {
        case 0:
            for (int i = 0; i < 16; i++) {
                if (bulletData[i] == 0) {
                    bulletData[i] = paramTable[0] + (4 << 10);
                    break;
                }
            }
            break;

        case 1:
            for (int i = 0; i < 16; i++) {
                if (flowLevels[i] == 0) {
                    flowLevels[i] = paramTable[0] + (4 << 10);
                    break;
                }
            }
            break;

        case 2:
            for (int i = 0; i < 16; i++) {
                if (enemyShots[i] == 0) {
                    enemyShots[i] = paramTable[0] + (4 << 10);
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
    private static void setStage(int stage) {
        paramTable[12] = 10;
        paramTable[13] = 3;
        paramTable[14] = 0;
        paramTable[16] = 0;
        paramTable[15] = 1;

        switch (stage) {
        case 2:
            // A delay of 0xffff holds the knock animation on one frame during the 20 tick wait.
            paramTable[15] = 0xffff;
            paramTable[6] = 0;
            paramTable[7] = 0;
            paramTable[8] = 0;

            spawnInterval = 20;
            break;

        // Crash uses frames from 19, 4 frames and delay 3, then falls into stage 5's 40 tick wait.
        case 3:
            paramTable[12] = 19;
            paramTable[13] = 4;
            paramTable[15] = 3;
            /* continues */
        case 5:
            spawnInterval = 40;
            break;

        case 4:
            paramTable[12] = 23;
            paramTable[13] = 1;
            paramTable[15] = 1;
            break;
        }

        paramTable[11] = stage;
    }

    /**
     * Ring allocator over 32 slots. If the next slot is still in use, the new entity is dropped
     * and the cursor stays put. Sizes, damage and extra come from template row type*5.
     */
    private static void addEntity(int type, int z, int x, int y) {
        if (type == -1) {
            return;
        }
        int index = entityIndex * 10;
        if (entities[index + 7] != 0)
            return;
        entities[index] = z;
        entities[index + 1] = x;
        entities[index + 2] = y;
        entities[index + 6] = type;
        entities[index + 7] = 1;

        int ti = type * 5;
        entities[index + 3] = entityTemplates[ti];
        entities[index + 4] = entityTemplates[ti + 1];
        entities[index + 5] = entityTemplates[ti + 2];
        entities[index + 8] = entityTemplates[ti + 3];
        entities[index + 9] = entityTemplates[ti + 4];

        entityIndex = (entityIndex + 1) & 31;
    }

    /**
     * Screen x is relative to the player, showing 1024 units behind, scaled by 176/4096. The
     * player maps to 44, and 3072 ahead maps to 176.
     */
    private static int projectX(int x) {
        return ((x - paramTable[0] + 1024) * 176) >> 12;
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
        // insertion order. atvStates holds the entity index, 0x100|index for a shadow, 512 for the
        // player and 768 for its shadow.
        int[] order;

        bonusCounter = 0;
        order = new int[48];

        // An airborne player's shadow goes first, with key 0.
        if (paramTable[2] > 0) {
            order[bonusCounter] = 0;
            atvStates[bonusCounter++] = 12 << 6;
        }
        order[bonusCounter] = paramTable[1];
        atvStates[bonusCounter++] = 8 << 6;

        for (int i = 0, ei = 0; i < 32; i++) {
            if (entities[ei + 7] > 0) {
                int pos = entities[ei + 1] - (entities[ei + 4] >> 1);
                // A key at or above the last one is appended. Otherwise the entries shift right
                // from the first larger key.
                if (pos < order[bonusCounter - 1]) {
                    for (int j = 0; j < bonusCounter; j++) {
                        if (pos < order[j]) {
                            for (int k = bonusCounter; k > j; k--) {
                                order[k] = order[k - 1];
                                atvStates[k] = atvStates[k - 1];
                            }
                            order[j] = pos;
                            atvStates[j] = 0 | i;
                            break;
                        }
                    }
                } else {
                    order[bonusCounter] = pos;
                    atvStates[bonusCounter] = 0 | i;
                }

                bonusCounter++;

                // Shadows of raised entities are put at the front, so every shadow draws before
                // any body.
                if (entities[ei + 2] > 0) {
                    for (int k = bonusCounter; k > 0; k--) {
                        order[k] = order[k - 1];
                        atvStates[k] = atvStates[k - 1];
                    }
                    order[0] = 0;
                    atvStates[0] = 0x100 | i;
                    bonusCounter++;
                }
            }

            ei += 10;
        }
    }
}
