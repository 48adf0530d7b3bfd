import javax.microedition.lcdui.Canvas;

final class GameCanvas extends Canvas implements Runnable {

    private static byte[] fontData;
    private static int keyState;
    private static int accumulatedTime;
    private static int lastKey = -1;
    private static int frameFlags;
    private static int gameState2;
    private static int phaseCode;
    private static int cursorY;
    private static int cameraX2;
    private static int[] counters = new int[6];
    private static int subState;
    private static int frameCount;
    public static int gameState;
    public static boolean dirty;
    public static boolean dataReady;
    public static byte[] levelData;
    private static int[] coordCache;
    public static int viewX;
    public static int levelIndex;
    private static byte[][] mapTiles;
    private static byte mapTiles2[];
    private static byte mapTiles3[];
    private static int[] cellFlags3;
    private static int[] frameTable;
    private static int[] offsetTable;
    public static byte[] collisionData;
    private static boolean placing;
    /* Board model, 7 ints per cell of the 5x5 grid: four edge values, cell type,
       pending rotation steps and the direction of the last rotation. */
    private static int[] board;
    private static int attempts;
    private static int animFrames;
    /* Two packed board snapshots of 25 cells each. */
    private static int candidateList[];
    private static int pendingRotation;
    /* Circles, 5 ints each: x, y, size index, sign and visited flag. */
    private static int circles[];
    private static int circleCount;
    private static int activeCircle;
    /* Queue of circle indices used while propagating signs. */
    private static int cellFlags[];
    private static int enemyAnimTick;
    /* Two saved circle states of 127 ints each. */
    private static int savedCircles[];
    public static int currentMode = 0;
    private static int lastKeyState;
    private static long repeatTimer;
    private static int finished;
    private static long phaseTimer;
    private static int animTick;
    private static boolean dialogOpen;
    private static int cursorCell;
    private static int scoreDelta;
    private static int bonus;
    private static int difficulty = 0;
    /* Best difficulty cleared per mode. */
    private static int[] bestLevels = {0, 0, 0, 0, 0};

    private static boolean settleBoard() {
        boolean completed = true;
        attempts++;

        for(int j = 0; j < 25; j ++) {
          if(board[j * 7 + 4] == 2 || board[j * 7 + 4] == 3) {
            int t;
            // Negative steps turn the edges one way and count up toward zero; positive steps turn
            // them the other way and count down. A cell whose edge matches a type-4 neighbour
            // drops its remaining steps.
            if((t = board[j * 7 + 5]) < 0) {
              int q = board[j * 7];
              board[j * 7] = board[j * 7 + 1];
              board[j * 7 + 1] = board[j * 7 + 2];
              board[j * 7 + 2] = board[j * 7 + 3];
              board[j * 7 + 3] = q;
              board[j * 7 + 6] = board[j * 7 + 5];
              board[j * 7 + 5] = board[j * 7 + 5] + 1;
              if(isLinked(j))
                board[j * 7 + 5] = 0;
            }
            else if(t > 0) {
              int q = board[j * 7];
              board[j * 7] = board[j * 7 + 3];
              board[j * 7 + 3] = board[j * 7 + 2];
              board[j * 7 + 2] = board[j * 7 + 1];
              board[j * 7 + 1] = q;
              board[j * 7 + 6] = board[j * 7 + 5];
              board[j * 7 + 5] = board[j * 7 + 5] - 1;
              if(isLinked(j))
                board[j * 7 + 5] = 0;
            }

            if(board[j * 7 + 5] != 0) {
              placing = false;
              completed = false;
            }
          }
        }

        // Pushes are spread only after every rotating cell has used up its pending steps. The
        // method returns true only on a call that neither rotates nor pushes anything.
        if(!completed) {
          return false;
        }

        for(int j = 0; j < 25; j ++) {
          if(board[j * 7 + 4] == 2 || board[j * 7 + 4] == 3) {
            if(board[j * 7 + 6] != 0) {
              int l = j % 5;
              int k = j / 5;
              int pp = 1;

              if(board[j * 7 + 6] > 0) {
                // A neighbour whose facing edge matches is pushed against the direction this cell
                // last turned.
                pp = -1;
              }

              if(k > 1) {
                int idx2 = (k - 1) * 5 + l;
                // Edges are indexed 0 up, 1 right, 2 down, 3 left, so a cell's top edge is
                // compared with the bottom edge of the cell above. Only neighbours in rows and
                // columns 1 to 3 can be pushed.
                if(board[j * 7] == board[idx2 * 7 + 2]) {
                  pushCell(idx2, pp);
                  completed = false;
                }
              }
              if(k < 3) {
                int idx2 = (k + 1) * 5 + l;
                if(board[j * 7 + 2] == board[idx2 * 7]) {
                  pushCell(idx2, pp);
                  completed = false;
                }
              }
              if(l > 1) {
                int idx2 = k * 5 + (l - 1);
                if(board[j * 7 + 3] == board[idx2 * 7 + 1]) {
                  pushCell(idx2, pp);
                  completed = false;
                }
              }
              if(l < 3) {
                int idx2 = k * 5 + (l + 1);
                if(board[j * 7 + 1] == board[idx2 * 7 + 3]) {
                  pushCell(idx2, pp);
                  completed = false;
                }
              }
              // Clearing the last direction makes each finished rotation push its neighbours only
              // once.
              board[j * 7 + 6] = 0;
            }
          }
        }

        return completed;
    }

    private static void pushCell(int idx, int dir) {
      // Cells already linked to a type-4 cell ignore pushes.
      if((board[idx * 7 + 4] == 2 || board[idx * 7 + 4] == 3) && !isLinked(idx)) {
        board[idx * 7 + 5] += dir;
        placing = false;
        animFrames = 8;
      }
    }

    private static boolean isLinked(int idx) {
        if(board[idx * 7 + 4] != 2 && board[idx * 7 + 4] != 3) {
          return false;
        }

      for(int i = 0; i < 4; i ++) {
        int nidx = neighborIndex(idx, i);
        int nord = oppositeDir(i);

        if(board[nidx * 7 + 4] == 4 && board[idx * 7 + i] == board[nidx * 7 + nord]) {
          return true;
        }
      }
      return false;
    }

    private static boolean isSolved() {
      boolean solved = true;

      for(int i = 0; i < 25; i++) {
        if(board[i * 7 + 4] == 4) {
          for(int j = 0; j < 4; j++) {
            // Zero edges need no partner. Every other edge of a type-4 cell must equal the facing
            // edge of its neighbour.
            if(board[i * 7 + j] == 0) continue;
            int idx2 = neighborIndex(i, j);
            int ord = oppositeDir(j);
            if(board[i * 7 + j] != board[idx2 * 7 + ord]) {
              solved = false;
            }
          }
        }
      }

      return solved;
    }

    /**
     * The result is not range-checked. Direction 1 from column 4 gives the first cell of the next
     * row.
     */
    private static int neighborIndex(int i, int dir) {
        int n = i;
        int x = i % 5;
        int y = i / 5;

        switch(dir) {
        case 0:
            n = (y - 1) * 5 + x;
            break;
        case 1:
            n = y * 5 + (x + 1);
            break;
        case 2:
            n = (y + 1) * 5 + x;
            break;
        case 3:
            n = y * 5 + (x - 1);
            break;
        }

        return n;
    }

    private static int oppositeDir(int dir) {
        int ord = dir;

        switch(dir) {
        case 0:
            ord = 2;
            break;
        case 1:
            ord = 3;
            break;
        case 2:
            ord = 0;
            break;
        case 3:
            ord = 1;
            break;
        }

        return ord;
    }

    private static void findTargetCell() {
      cursorCell = 0;
      //find target 
      for(int i = 0; i < 5; i ++) {
        for(int j = 0; j < 5; j ++) {
          // The grid is scanned column by column, so the first type-3 cell in that order wins.
          // cursorCell stays -1 when there is none.
          cursorCell = j * 5 + i;
          if(board[cursorCell * 7 + 4] == 3) break;
          else cursorCell = -1;
        }
        if(cursorCell != -1) break;
      }
    }

    private static void packBoard(int idx) {
        int j;
        int ptr = 0;

        if(idx == 1) {
            ptr = 25;
        }

        for(j = 0; j < 25; j++) {
            candidateList[ptr + j] = 0;
            // Each value takes 3 bits, so edges and type must lie in 0 to 7. For example, edges 1,
            // 2, 3, 0 with type 2 pack to 1 + 16 + 192 + 0 + 8192 = 8401.
            candidateList[ptr + j] |= (board[j * 7]);
            candidateList[ptr + j] |= (board[j * 7 + 1] << 3);
            candidateList[ptr + j] |= (board[j * 7 + 2] << 6);
            candidateList[ptr + j] |= (board[j * 7 + 3] << 9);
            candidateList[ptr + j] |= (board[j * 7 + 4] << 12);
        }
    }

    private static void unpackBoard(int idx) {
      int ptr = 0;

      if(idx == 1) {
        ptr = 25;
      }

      for(int i = 0; i < 25; i++) {
        int v = 0;
        // Cells whose stored type is 4 keep their current values. The other cells also lose any
        // pending rotation.
        if((v = (candidateList[i] >>> 12) & 0x07) != 4) {
          board[i * 7 + 5] = 0;
          board[i * 7 + 6] = 0;
          board[i * 7 + 4] = v;
          board[i * 7 ] = candidateList[ptr + i] & 0x07;
          board[i * 7 + 1] = (candidateList[ptr + i] >>> 3) & 0x07;
          board[i * 7 + 2] = (candidateList[ptr + i] >>> 6) & 0x07;
          board[i * 7 + 3] = (candidateList[ptr + i] >>> 9) & 0x07;
        }
      }

  }

  private static void resetSelection() {
    clearFlags();
    // A value of -1 means no rotation is pending.
    pendingRotation = -1;
    circleCount = 0;
    enemyAnimTick = 0;
    for(int i = 0; i < 5 * 25; i++) {
      circles[i] = 0;
    }
  }

  private static void clearFlags() {
    for(int i = 0; i < 25; i ++) {
      circles[i * 5 + 4] = 0;
    }
    for(int i = 0; i < 25; i ++) {
      cellFlags[i] = 0;
    }
  }

  private static int collisionType(int c1, int c2) {
    int x1 = circles[c1 * 5];
    int y1 = circles[c1 * 5 + 1];
    // Positions are stored in 1/128 pixel units, so sizes are shifted by 7 to match. Sizes 9 and
    // 26 give a threshold of (1152 + 3328) / 2 = 2240.
    int size1 = sizeForIndex(circles[c1 * 5 + 2]) << 7;

    int x2 = circles[c2 * 5];
    int y2 = circles[c2 * 5 + 1];
    int size2 = sizeForIndex(circles[c2 * 5 + 2]) << 7;

    int tmp_dx = x1 - x2;
    int tmp_dy = y1 - y2;
    int d_thre = (size1 + size2) / 2;

    int __dx = tmp_dx;
    int __dy = tmp_dy;
    if(__dx < 0) __dx = -__dx;
    if(__dy < 0) __dy = -__dy;

    // The per-axis test skips squaring when the circles are clearly apart.
    if(__dx > d_thre) return 0;
    if(__dy > d_thre) return 0;

    int dist = tmp_dx * tmp_dx;
    dist += tmp_dy * tmp_dy;

    // The result is 1 when the circles overlap and 2 when their centres are also within 384 -
    // d_thre units of each other.
    if(dist <= d_thre * d_thre) {
      if(dist <= (384 - d_thre) * (384 - d_thre)) {
        return 2;
      }
      else {
        return 1;
      }
    }

    return 0;
  }

  private static void swapRadius(int c1, int c2) {
    int r1 = circles[c1 * 5 + 2];
    circles[c1 * 5 + 2] = circles[c2 * 5 + 2];
    circles[c2 * 5 + 2] = r1;
  }

  private static boolean isInsideBounds(int c) {
    int size_ = 0;
    int size_x = 0, size_y = 0;
    int pos_x = 0, pos_y = 0;

    size_ = sizeForIndex(circles[c * 5 + 2]);
    size_x = size_;
    size_y = size_;
    // These are the top-left pixel coordinates of the circle's bounding square.
    pos_x = ((circles[c * 5]) / 128 - size_x / 2);
    pos_y = ((circles[c * 5 + 1]) / 128 - size_y / 2);

    int screen_y_top = 34 + 10;
    int screen_y_bottom = 70 + 132;
    int y_top = screen_y_top + size_y / 2;

    if(pos_x >= 27 && pos_x < 197 - 27 - size_x && pos_y >= y_top && pos_y < screen_y_bottom - size_y) {
    }
    else {
      return false;
    }
    return true;
  }

  private static boolean hasConnectedOpponent() {
    clearFlags();
    for(int j = 0; j < circleCount; j ++) {
      if(j == activeCircle) {
        circles[j * 5 + 3] = 1;
      }
      else {
        circles[j * 5 + 3] = 0;
      }
    }
    cellFlags[0] = activeCircle;
    int l = 1;
    // This is a breadth-first walk from the active circle through overlapping circles only, and
    // the sign flips at each step. A circle receives a sign only once, and the visited flag keeps
    // the queue free of duplicates.
    for(int j = 0; j < l; j ++) {
      for(int k = 0; k < circleCount; k ++) {
        if(cellFlags[j] != k && circles[k * 5 + 3] == 0 && collisionType(cellFlags[j], k) == 1) {
          circles[k * 5 + 3] = -circles[cellFlags[j] * 5 + 3];
          if(circles[k * 5 + 4] == 0) {
            cellFlags[l] = k;
            circles[k * 5 + 4] = 1;
            l++;
          }
        }
      }
    }

    // Slot 3 is circle 0's sign, so the result is true when circle 0 is the active circle or is
    // reached by the walk.
    if(circles[3] != 0) {
      return true;
    }

    return false;
  }

  private static int findNeighbor(int c, boolean y, int factor) {
    int x1 = circles[c * 5];
    int y1 = circles[c * 5 + 1];
    int x2 = 0, y2 = 0, dist;

    int index = -1;
    x1 /= 128;
    y1 /= 128;

    int min_distance = 79376;
    for(int k = 0; k < circleCount; k ++) {
      if(c != k) {
        x2 = (circles[k * 5]) / 128;
        y2 = (circles[k * 5 + 1]) / 128;
        int __dx = x2 - x1;
        int __dy = y2 - y1;
        if(y) {
          // The offset across the search axis is weighted five times, so neighbours lying along
          // the axis are preferred. Candidates beyond the initial bound are ignored, and the
          // method returns c itself when none qualifies.
          if((dist = __dx * __dx * 5 + __dy * __dy) < min_distance) {
            if((factor == -1 && y2 < y1) || (factor == 1 && y2 > y1)) {
              min_distance = dist;
              index = k;
            }
          }
        }
        else {
          if((dist = __dx * __dx + __dy * __dy * 5) < min_distance) {
            if((factor == -1 && x2 < x1) || (factor == 1 && x2 > x1)) {
              min_distance = dist;
              index = k;
            }
          }
        }
      }
    }

    if(index != -1) {
      return index;
    }

    return c;
  }

  private static int sizeForIndex(int idx) {
        int size = 0;
        switch(idx) {
        case 0:
            size = 9;
            break;
        case 1:
            size = 26;
            break;
        case 2:
            size = 36;
            break;
        case 3:
            size = 45;
            break;
        }
        return size;
    }

  private static void saveState2(int idx) {
    int idx_base = 0;
    if(idx == 1) {
      // Each slot holds 127 ints: 125 circle values, then the count, then the active index.
      idx_base = 127;
    }
    for(int i = 0; i < 5 * 25; i ++) {
      savedCircles[idx_base + i] = circles[i];
    }
    savedCircles[idx_base + 5 * 25] = circleCount;
    savedCircles[idx_base + 5 * 25 + 1] = activeCircle;
  }

  private static void restoreState(int idx) {
    int idx_base = 0;
    // Resetting first also clears pendingRotation and the queue, which the copy below does not
    // restore.
    resetSelection();
    if(idx == 1) {
      idx_base = 127;
    }
    for(int i = 0; i < 5 * 25; i ++) {
      circles[i] = savedCircles[idx_base + i];
    }
    circleCount = savedCircles[idx_base + 5 * 25];
    activeCircle = savedCircles[idx_base + 5 * 25 + 1];
  }

  public static void setSelection(int mode, boolean demoMode) {
    dialogOpen = demoMode;
    currentMode = mode;
  }

  public static boolean isFinished() {
    // Only phase 2 counts as finished. setFinishedState uses 3, so it does not satisfy this test.
    if(finished == 2) return true;
    return false;
  }

  public static void setFinishedState() {
    finished = 3;
  }

  public static void setDifficulty(int D) {
    // Difficulty is clamped to 0 to 4.
    int D1 = D;
    if (D1 < 0)
      D1 = 0;
    if (D1 > 4)
      D1 = 4;
    difficulty = D1;
  }

  private static void resetState() {
    lastKeyState = 0;
    repeatTimer = 4;
    finished = 0;
    phaseTimer = 50;
    animTick = 0;
    cursorCell = 0;
    scoreDelta = 0;
    bonus = 0;
  }

  private static void updateLevelRecord(boolean cleared) {
    if(cleared) {
      if(!dialogOpen) {
        // Nothing is recorded in demo mode, and a record is only ever raised.
        if(bestLevels[currentMode] < difficulty) {
          bestLevels[currentMode] = difficulty;
        }
      }
    }
  }

  /* Keys with bit 0x10 or 0x40 fire once per press; other keys repeat every fourth call. */
  private static boolean isKeyDebounced() {
    if((keyState & 0x10) != 0 || (keyState & 0x40) != 0) {
      if((lastKeyState & 0x10) != 0 || (lastKeyState & 0x40) != 0) {
        lastKeyState = keyState;
        return false;
      }
      else {
        lastKeyState = keyState;
        return true;
      }
    }
    else {
      if(keyState == lastKeyState) {
        if((repeatTimer -= 1) > 0) {
          return false;
        }
        else {
          // A held key returns true again on every fourth call.
          repeatTimer = 4;
        }
      }
      else {
        repeatTimer = 4;
        lastKeyState = keyState;
      }
      return true;
    }
  }

  private static int randomBelow(int n) {
    int value = 0;
    // This guard avoids division by zero. For positive n the result lies in 0 to n-1.
    if(n == 0) return 0;
    value = RandomSource.next() % n;
    if(value < 0) {
      value = -value;
    }
    return value;
  }

  private static int randomInRange(int start, int end) {
    int i = end - start;
    // Both ends of the range are included.
    int v = randomBelow(i + 1);
    return v + start;
  }


  private static void setPhase(int phase) {
    finished = phase;
    // Every phase change restarts the 50-tick timer.
    phaseTimer = 50;
  }
}
