import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Holds game state in static fields that the script interpreter and the map code below read and
 * write.
 */
final class GameCanvas extends Canvas implements Runnable {
   private static byte[] dataBuffer;
   private static int keyState;
   private static int frameDelay;
   private static int counterM;
   private static int frameCounter2;
   public static int errorFlag;
   private static boolean paused;
   private static boolean paused2;
   private static String[] soundNames = new String[]{"shot", "click", "hurt", "msg", "fireball", "thud", "explosive", "door"};
   private static long startTime;
   public static byte[] actionFlags = new byte[16];
   public static int gameMode;
   public static int nextMode;
   public static byte[] appPropertyData = new byte[1280];
   public static int gameState;
   public static int[] playerState;
   public static int[] cooldowns;
   public static boolean dataReady;
   public static boolean dirty;
   private static int[] inputData;
   public static int viewX;
   public static int levelIndex;
   private static int currentLevel;
   private static byte[][] dialogText;
   private static int mapStride;
   private static int mapHeight;
   private static byte[] mapTiles;
   private static int currentLevel2;
   private static byte[] collisionBits;
   private static byte[] keyB;
   private static int[] entityStates;
   private static int[] itemStates;
   private static boolean dirty2;
   private static int activeSprites;
   private static int[] actors;
   private static int[] bulletY;
   private static boolean ready;
   private static int shakeAmount = 0;
   private static byte[] solidTiles;
   private static int[] cooldowns2;
   /**
    * Script register frame of six ints: [0] is the running label plus 1 (0 means idle), [1] is the
    * byte position in scriptCode, [2] and [3] are working values, and [4] is a wait counter.
    */
   private static int[] hints;
   /**
    * Saved register frames for nested scripts, six ints per frame and up to 8 frames.
    */
   private static int[] monsterCounts;
   private static int spawnCount;
   private static byte[] scriptCode;
   private static int currentEntryId;
   private static int entryPos;
   private static int entryX;
   private static int entryY;
   public static byte[] fontData;
   private static int[] directionDeltas = new int[]{4, 0, 1, 0, 2, 0, 2, 2, 3, 2, 1, 3, 3, 3, 4, 3};
   private static int[] blockEntries;
   private static Image backBuffer;
   private static int fadeTimer;
   private static int lastIndex;

   // Fills the tiles under an object with tile 7 and places edge tiles above it where the row above is free.
   private static void markFootprint(int base) {
      int tileX;
      int tileY;
      // Flag 128 means the object's position is its bottom centre. For example, x=0x0A80 and width
      // 3 give (2688-384)>>8 = tile 9, so tiles 9 to 11 are covered.
      if ((bulletY[base + 13] & 128) != 0) {
         tileX = bulletY[base] - (bulletY[base + 2] << 8 >> 1) >> 8;
         tileY = (bulletY[base + 1] >> 8) - bulletY[base + 3];
      } else {
         tileX = bulletY[base] >> 8;
         tileY = bulletY[base + 1] >> 8;
      }

      int width = bulletY[base + 2];
      int height = bulletY[base + 3];

      int x;
      for (x = tileX; x < tileX + width; ++x) {
         for (int y = tileY; y < tileY + height; ++y) {
            // The +2 skips the two header bytes at the start of mapTiles. The same offset is used
            // for every tile index below.
            mapTiles[y * mapStride + x + 2] = 7;
         }
      }

      // The row above is only read when tileY > 0, so these lookups stay inside the map.
      if (tileY > 0) {
         // The tile bytes are signed, so they are masked to 0..255 before indexing solidTiles.
         if (solidTiles[mapTiles[(tileY - 1) * mapStride + tileX + 2] & 255] == 0 && solidTiles[mapTiles[(tileY - 1) * mapStride + (tileX - 1) + 2] & 255] == 0 && solidTiles[mapTiles[tileY * mapStride + (tileX - 1) + 2] & 255] == 0) {
            mapTiles[tileY * mapStride + (tileX - 1) + 2] = -66;
            mapTiles[tileY * mapStride + tileX + 2] = -64;
            if (width > 1) {
               mapTiles[tileY * mapStride + (tileX + 1) + 2] = -68;
            }
         }

         if (solidTiles[mapTiles[(tileY - 1) * mapStride + (tileX + width - 1) + 2] & 255] == 0 && solidTiles[mapTiles[(tileY - 1) * mapStride + (tileX + width) + 2] & 255] == 0 && solidTiles[mapTiles[tileY * mapStride + (tileX + width) + 2] & 255] == 0) {
            mapTiles[tileY * mapStride + (tileX + width) + 2] = -69;
            mapTiles[tileY * mapStride + (tileX + width - 1) + 2] = -65;
            // Byte 192 equals the -64 written by the left cap. When the object is one or two tiles
            // wide, this check stops the right cap from overwriting that tile.
            if (width > 2 || (mapTiles[tileY * mapStride + tileX + 2] & 255) != 192) {
               mapTiles[tileY * mapStride + (tileX + width - 2) + 2] = -71;
            }
         }
      }

   }

   /**
    * Entries begin at even positions whose first byte is 0. Returns the position of the entryId-th
    * such marker, counting from 0, or -1 if there are fewer markers than that.
    */
   public static int findEntryOffset(int entryId) {
      int offset = -1;
      int count = -1;

      for(int pos = 0; pos < fontData.length; pos += 2) {
         if (fontData[pos] == 0 && ++count == entryId) {
            offset = pos;
            break;
         }
      }

      return offset;
   }

   // Starts the script at the given label; a running script is pushed onto the stack of up to 8 saved states.
   private static void jumpToLabel(int label) {
      int i;
      // Starting a label that is already running or already saved on the stack does nothing. This
      // keeps a script from nesting into itself.
      if (hints[0] > 0) {
         if (hints[0] == label + 1) {
            return;
         }

         for(i = 0; i < spawnCount; ++i) {
            if (monsterCounts[i * 6] == label + 1) {
               return;
            }
         }

         // When all 8 frames are in use, the running state is overwritten without being saved.
         if (spawnCount < 8) {
            for(i = 0; i < 6; ++i) {
               monsterCounts[spawnCount * 6 + i] = hints[i];
            }

            ++spawnCount;
         }
      }

      // The label is stored plus 1 so that 0 can mean no script is running.
      hints[0] = label + 1;
      hints[1] = 0;
      hints[4] = 0;

      for(i = 0; i < scriptCode.length; i += 2) {
         int code;
         // A header is an opcode 160..191 whose argument is at least the label; the first such
         // header wins. If none matches, the position stays 0.
         if (((code = scriptCode[i] & 255) & 224) == 160 && label <= (scriptCode[i + 1] & 255)) {
            hints[2] = label;
            hints[1] = i;
            // Header 175 ends the script at once and resumes the saved caller, if there is one.
            if (code == 175) {
               hints[0] = 0;
               if (spawnCount > 0) {
                  popScriptState();
               }
            }
            break;
         }
      }

   }

   /**
    * Callers must check spawnCount > 0 before calling this.
    */
   private static void popScriptState() {
      --spawnCount;

      for(int i = 0; i < 6; ++i) {
         hints[i] = monsterCounts[spawnCount * 6 + i];
      }

   }

   // Executes script commands (opcode, argument byte pairs) until one of them yields.
   private static void runScript() {
      // Each call runs commands until one yields. Commands that yield without advancing hints[1]
      // run again on the next call, which is how messages page and movements wait.
      if (hints[0] > 0) {
         boolean yielded = false;
         // Wait set by opcode 22: each call uses up one count and runs nothing else.
         if (hints[4] > 0) {
            --hints[4];
            yielded = true;
         }

         while(!yielded) {
            int opcode = scriptCode[hints[1]] & 255;
            int arg = scriptCode[hints[1] + 1] & 255;
            int idx;
            switch (opcode) {
               case 1:
                  dirty2 = true;
                  break;
               case 2:
               case 39:
                  if ((idx = findEntityIndex(arg)) >= 0) {
                     ready = opcode == 2;
                     if ((bulletY[idx + 13] & 128) != 0) {
                        setSequence(bulletY, idx, 3);
                     } else {
                        setSequence(bulletY, idx, 1);
                     }
                  }
                  break;
               case 3:
                  shakeAmount = arg;
                  if (arg != 0) {
                     Effects.vibrate(500);
                  }
                  break;
               case 4:
                  // Moves the entity 30 units per call and yields until its offset reaches
                  // -(height<<8)+30. For example, with height 2 it stops once the offset is -482
                  // or lower.
                  if ((idx = findEntityIndex(arg)) >= 0 && bulletY[idx + 19] > -(bulletY[idx + 3] << 8) + 30) {
                     bulletY[idx + 13] |= 512;
                     bulletY[idx + 19] -= 30;
                     yielded = true;
                  }
                  break;
               case 6:
                  setFlag(arg, true);
                  break;
               case 7:
                  ready = true;
                  setSequence(playerState, 0, 0);
                  break;
               case 8:
                  if (testFlag(arg) != 0) {
                     dirty2 = false;
                     hints[0] = 0;
                     yielded = true;
                  }
                  break;
               case 9:
                  dirty2 = false;
                  break;
               case 10:
               case 51:
                  idx = arg;
                  // An argument of 255 selects the entry number held in hints[2].
                  if (arg == 255) {
                     idx = hints[2];
                  }

                  if (currentEntryId != idx) {
                     int offset;
                     if ((offset = findEntryOffset(idx)) >= 0) {
                        // Entry flag 2 requires gameMode 0, flag 4 requires gameMode 4, and flag 1
                        // requires dirty. An entry that fails these is skipped and the script
                        // moves on.
                        if ((fontData[offset + 1] & 2) != 0 && gameMode != 0 || (fontData[offset + 1] & 4) != 0 && gameMode != 4 || (fontData[offset + 1] & 1) != 0 && !dirty) {
                           currentEntryId = -1;
                           entryPos = -1;
                           break;
                        }

                        // Entry layout is [0, flags], [x, y], then [message, value] pairs ending
                        // with a pair whose first byte is 0.
                        entryX = fontData[offset += 2];
                        entryY = fontData[offset + 1];
                        currentEntryId = idx;
                        entryPos = offset + 2;
                        GameLogic.startEntry(idx);
                        GameLogic.vars[114] = 0;
                     }
                  } else {
                     GameLogic.vars[114] = 1;
                  }

                  // Shows one pair per call without advancing, so the same opcode shows the next
                  // pair on the next call. The terminating 0 resets the entry and lets the script
                  // continue.
                  if (fontData[entryPos] != 0) {
                     GameLogic.vars[100] = entryX;
                     GameLogic.vars[101] = entryY;
                     GameLogic.vars[102] = fontData[entryPos + 1];
                     // vars[105] tells the message code whether another pair follows.
                     if (fontData[entryPos + 2] != 0) {
                        GameLogic.vars[105] = 1;
                     } else {
                        GameLogic.vars[105] = 0;
                     }

                     GameLogic.showMessage(fontData[entryPos]);
                     if (opcode == 10) {
                        gameState = 1;
                     } else {
                        gameState = 4;
                     }

                     entryPos += 2;
                     ++entryY;
                     yielded = true;
                  } else {
                     GameLogic.vars[114] = 0;
                     currentEntryId = -1;
                  }
                  break;
               case 11:
                  hints[2] -= arg;
                  break;
               case 12:
                  hints[2] += arg;
                  break;
               case 13:
                  setFlag(arg, false);
                  break;
               case 14:
                  int pairIndex = arg << 1;
                  // Advanced before the snapshot, so the restored script resumes after this
                  // command.
                  hints[1] += 2;
                  idx = 0;
                  inputData[idx++] = levelIndex;
                  inputData[idx++] = currentLevel2;
                  inputData[idx++] = currentLevel;
                  inputData[idx++] = gameState;

                  int pos;
                  // The snapshot is 125 ints in a fixed order. Bytes are packed big-endian, four
                  // per int, and any reader must use the same order.
                  for(pos = 0; pos < 32; pos += 4) {
                     inputData[idx] = (collisionBits[pos] & 255) << 24;
                     inputData[idx] |= (collisionBits[pos + 1] & 255) << 16;
                     inputData[idx] |= (collisionBits[pos + 2] & 255) << 8;
                     inputData[idx] |= collisionBits[pos + 3] & 255;
                     ++idx;
                  }

                  for(pos = 0; pos < 64; pos += 4) {
                     inputData[idx] = (keyB[pos] & 255) << 24;
                     inputData[idx] |= (keyB[pos + 1] & 255) << 16;
                     inputData[idx] |= (keyB[pos + 2] & 255) << 8;
                     inputData[idx] |= keyB[pos + 3] & 255;
                     ++idx;
                  }

                  for(pos = 0; pos < 20; ++pos) {
                     inputData[idx++] = playerState[pos];
                  }

                  for(pos = 0; pos < 32; ++pos) {
                     inputData[idx++] = cooldowns[pos];
                  }

                  for(pos = 0; pos < 6; ++pos) {
                     inputData[idx++] = hints[pos];
                  }

                  inputData[idx++] = GameLogic.stateValue;
                  inputData[idx++] = GameLogic.slotValues[0];
                  inputData[idx++] = GameLogic.slotValues[1];
                  inputData[idx++] = GameLogic.slotValues[2];
                  inputData[idx++] = GameLogic.slotValues[3];
                  inputData[idx++] = GameLogic.slotValues[4];
                  inputData[idx++] = GameLogic.slotValues[5];
                  inputData[idx++] = GameLogic.slotValues[6];
                  inputData[idx++] = GameLogic.slotValues[7];
                  inputData[idx++] = GameLogic.slotIndex;

                  for(pos = 0; pos < 20; ++pos) {
                     inputData[idx++] = GameLogic.savedValues[pos];
                  }

                  for(pos = 0; pos < 8; ++pos) {
                     inputData[idx++] = cooldowns2[pos];
                  }

                  inputData[idx] = lastIndex;
                  viewX = 2;
                  nextMode = gameMode;
                  gameMode = 1;
                  // The argument picks a pair of values from directionDeltas, so it must be 0..7.
                  setSelection(directionDeltas[pairIndex], true);
                  setDifficulty(directionDeltas[pairIndex + 1]);
                  changeState(6);
                  yielded = true;
                  break;
               case 15:
                  if (!isFinished()) {
                     // Setting hints[0] to 0 first keeps the current state off the stack, so this
                     // replaces the script rather than calling it. hints[2] carries over to the
                     // new script.
                     idx = hints[2];
                     hints[0] = 0;
                     jumpToLabel(arg);
                     hints[2] = idx;
                  }
                  break;
               case 16:
                  hints[3] = testFlag(arg);
                  break;
               case 17:
                  if (hints[3] != 0) {
                     hints[0] = 0;
                     idx = hints[2];
                     jumpToLabel(arg);
                     hints[2] = idx;
                  }
                  break;
               case 18:
                  int mask = arg << 8;

                  for(int sprite = 0; sprite < activeSprites; ++sprite) {
                     int base = sprite * 25;
                     // Matches the argument against the high byte of actors[base+19].
                     if ((actors[base + 19] & '\uff00') == mask) {
                        stepSprite(base, 4);
                     }
                  }
                  break;
               case 19:
                  setSequence(entityStates, arg << 1, 2);
                  break;
               case 20:
                  setSequence(playerState, 0, 0);
                  break;
               case 21:
                  setSequence(entityStates, arg << 1, 4);
                  break;
               case 22:
                  // Skips itself before yielding, so after arg further calls the script goes on
                  // with the next command.
                  hints[4] = arg;
                  hints[1] += 2;
                  yielded = true;
                  break;
               case 23:
                  // For argument 1, the offset is (64*3754)>>8 = 938 units.
                  spawnSprite(504, blockEntries[12] + ((arg << 6) * 3754 >> 8), blockEntries[10], 0);
                  stepSprite((activeSprites - 1) * 25, 1);
                  break;
               case 24:
                  if ((idx = findEntityIndex(arg)) >= 0) {
                     bulletY[idx + 13] |= 256;
                  }
                  break;
               case 25:
                  boolean handled = false;

                  for(int sprite = 0; sprite < activeSprites; ++sprite) {
                     int base = sprite * 25;
                     if (actors[base + 15] == arg) {
                        actors[base + 1] += 32;
                        if (!handled) {
                           // Flag 110 marks a countdown in progress, so the start value from the
                           // first matching actor's +3 field is loaded only once. For example, 96
                           // yields twice and clears the flag on the third call.
                           if (testFlag(110) == 0) {
                              setFlag(110, true);
                              hints[3] = actors[base + 3];
                           }

                           hints[3] -= 32;
                           if (hints[3] <= 0) {
                              setFlag(110, false);
                           } else {
                              yielded = true;
                           }

                           handled = true;
                        }
                     }
                  }
                  break;
               case 26:
                  for(int sprite = 0; sprite < activeSprites; ++sprite) {
                     idx = sprite * 25;
                     if (actors[idx + 15] == arg) {
                        stepSprite(idx, 4);
                     }
                  }
                  break;
               case 27:
                  idx = arg << 1;
                  int target = itemStates[idx + 1];
                  loadLevel(itemStates[idx]);
                  refreshView(target);
                  saveState(target);
                  fadeTimer = 40;
                  applyAction(0);
                  break;
               case 28:
                  hints[3] = arg;
                  break;
               case 29:
                  if ((idx = findEntityIndex(hints[3])) >= 0) {
                     startAnimation(bulletY, idx, arg + 262);
                  }
                  break;
               case 30:
                  if (gameMode != 4 || isCounterFull()) {
                     applyAction(29);
                     break;
                  }

                  GameLogic.vars[100] = 14;
                  GameLogic.vars[101] = 10;
                  GameLogic.vars[102] = 10;
                  GameLogic.showMessage(8);
                  gameState = 1;
                  applyAction(9);
                  break;
               case 31:
                  if (arg == 0) {
                     updateCamera(0, mapHeight);
                  } else {
                     updateCamera(0, arg);
                  }
                  break;
               case 32:
                  if (arg == 0) {
                     updateCamera(mapStride, 0);
                  } else {
                     updateCamera(arg, 0);
                  }
                  break;
               case 33:
                  idx = hints[2];
                  hints[0] = 0;
                  jumpToLabel(arg);
                  hints[2] = idx;
                  break;
               default:
                  // Label headers met during execution are stepped over. Any other unknown opcode
                  // stops the script.
                  if ((scriptCode[hints[1]] & 224) != 160) {
                     dirty2 = false;
                     hints[0] = 0;
                     yielded = true;
                  }
                  break;
               // Falls through to opcode 5 after stopping the script, so the message still shows.
               case 34:
                  dirty2 = false;
                  hints[0] = 0;
               case 5:
                  GameLogic.showMessage(arg);
                  gameState = 1;
                  hints[1] += 2;
                  yielded = true;
                  break;
               case 35:
                  // Advances before the jump and leaves hints[0] set, so the current state is
                  // pushed and execution resumes after this command when the callee ends.
                  hints[1] += 2;
                  idx = hints[2];
                  jumpToLabel(arg);
                  hints[2] = idx;
                  break;
               case 36:
                  addCounter(arg);
                  break;
               case 37:
                  subtractCounter(arg);
                  break;
               case 38:
                  SoundPlayer.play(arg);
                  break;
               case 40:
                  GameLogic.handleCommand(arg);
                  break;
               case 41:
                  break;
               case 42:
                  saveState(arg);
                  break;
               case 43:
                  // Builds multi-byte values: 1 followed by 44 gives 300.
                  hints[3] <<= 8;
                  hints[3] += arg;
                  break;
               case 44:
                  hints[3] = arg * 1000;
                  break;
               case 45:
                  hints[3] = arg * 100;
                  break;
               case 46:
                  cooldowns2[arg] = hints[3];
                  break;
               case 47:
                  for(int sprite = 0; sprite < activeSprites; ++sprite) {
                     idx = sprite * 25;
                     if (actors[idx + 15] == 3) {
                        damageSprite(idx, 2000);
                        // Only the first actor with kind 3 is damaged. This break leaves the for
                        // loop, not the switch.
                        break;
                     }
                  }
                  break;
               case 48:
                  if ((idx = findEntityIndex(arg)) >= 0 && (bulletY[idx + 13] & 1) != 0) {
                     // -2049 is ~2048, so this swaps flag 2048 for 1024.
                     bulletY[idx + 13] &= -2049;
                     bulletY[idx + 13] |= 1024;
                  }
                  break;
               case 49:
                  if ((idx = findEntityIndex(arg)) >= 0 && (bulletY[idx + 13] & 1) == 0) {
                     bulletY[idx + 19] = -(bulletY[idx + 3] << 8);
                     bulletY[idx + 13] |= 2048;
                     setFlag(bulletY[idx + 14], false);
                  }
                  break;
               case 50:
                  if (currentLevel2 != arg) {
                     dirty2 = false;
                     hints[0] = 0;
                     yielded = true;
                  }
                  break;
               case 255:
                  dirty2 = false;
                  hints[0] = 0;
                  yielded = true;
            }

            if (!yielded) {
               hints[1] += 2;
            } else if (hints[0] == 0 && spawnCount > 0) {
               popScriptState();
            }
         }
      }

   }
}
