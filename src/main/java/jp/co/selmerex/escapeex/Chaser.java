/*
 * Moves an enemy sprite across a tile grid toward game pieces, following routes it plans over a
 * scratch copy of the grid, and plays two scripted end sequences. update advances one tick through
 * the updateState state machine and draw paints the result. Both are synchronized on this object
 * and share srcRect and dstRect. Position is a cell plus an offset in hundredths of a tile, which
 * moveX and moveY roll over into the next cell. On each arrival the chaser either takes its next
 * waypoint from pathMode (straight to the goal, to an exit found by searchExit, or along the route
 * from planPath) or starts the caught or key-complete sequence.
 */
package jp.co.selmerex.escapeex;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Random;

class Chaser {
   // 固定値
  private final double minThreshold;
  private final double maxThreshold;
  /**
   * This is one whole tile in hundredths (3200 for tileSize 32). It is taken from or added to the
   * offset when the cell changes, so the drawn position stays continuous.
   */
  private final double wrapStep;
  private final int enemyCount;
  private final int idleStep;
  private final int rampSteps;
  private final int turnSteps;
  private final int walkSteps;
  private final int chaseSteps;
  private final int retreatSteps;
  private final int sweepSteps;
  private final int frameSpan;
  private final int frameSize;
  private final int dirLeft;
  private final int dirUp;
  private final int turnFrame;
  private final int attackFrame;
  private final int leftFrame;
  private final int upFrame;
  private final int rightFrame;
  private final int downFrame;
  private final int reverseFrame;
  private final float fadeStep;
  private final int pulseCount;
  private final int animSteps;
  /**
   * Per-update distance in hundredths of a tile while speeding up (nextStep) and, read backwards,
   * while slowing down (prevStep).
   */
  private final int[] stepSizes;
  // 変数
  Random random;
  /**
   * floodFill marks reachable cells 999 and tracePath zeroes the cells it uses, so this is copied
   * again from game.grid before each new plan.
   */
  private int[][] floodGrid;
  /**
   * 0 heads straight for the goal, 1 heads for exitX/exitY, and 2 walks the pathCells waypoints.
   */
  private int pathMode;
  private final int pathCapacity;
  /**
   * Turning points of the planned route as {column, row}. Each entry shares a column or a row with
   * the one before, so each is reached by one straight leg.
   */
  private int[][] pathCells;
  private int cellX;
  private int cellY;
  /**
   * Climbs by one per update while moving and falls by one per update while settling into the
   * target cell. walkSteps (18) means full speed.
   */
  int stepIndex;
  int stepSize;
  /**
   * Drawing offset in pixels, which is pendingDx or pendingDy scaled from hundredths of a tile by
   * unitScale.
   */
  private double offsetX;
  private double offsetY;
  private int targetCellX;
  private int targetCellY;
  private int pathIndex;
  private int pathDepth;
  private int exitX;
  private int exitY;
  private int nearestX;
  private int nearestY;
  private int bestDistance;
  /**
   * Offset from the cell centre in hundredths of a tile, kept within about half a tile either way
   * by moveX. The chaser counts as stopped only when both this and pendingDy are 0.
   */
  private int pendingDx;
  private int pendingDy;
  /**
   * Set to 1 while the chaser stands on its goal piece. The next full stop then picks a new target
   * and replans.
   */
  private int pendingMove;
  /**
   * 0 is left, 1 up, 2 right and 3 down. nextDirection differs from this while a turn animation
   * plays.
   */
  private int direction;
  private int nextDirection;
  private int moveFrame;
  private boolean moving;
  /**
   * Frame counter within the current animation. It advances at the end of updateState only while
   * frameBase is non-zero.
   */
  private int animTick;
  /**
   * Sheet column where the current animation starts. 0 means no animation, and reverseFrame
   * switches drawing to motionDownBitmap.
   */
  private int frameBase;
  private int soundIndex;
  private float volume;
  private int touchMin;
  private int touchMax;
  /**
   * 8 is inactive, 0 standing, 2 speeding up, 3 walking at full speed and 4 stopping. 5 is the
   * caught sequence and 6 the sequence entered once keysTaken reaches 3.
   */
  private int state;
  /**
   * Step within the state 6 sequence (0 to 8) or the state 5 sequence (100 to 107). Phase 4 stays
   * set while the chaser walks away in state 0, which fades its footsteps.
   */
  private int phase;
  private int targetIndex;
  private int goalX;
  private int goalY;
  /**
   * Counts how many targets in a row were idle pieces. pickNewTarget rejects a fourth.
   */
  private int consecutiveCount;
  final PLAY game;
  private Rect srcRect;
  private Rect dstRect;
  /**
   * Pixels per tile unit (cellSize over tileSize), used to turn hundredths of a tile into screen
   * offsets.
   */
  private final double unitScale;

  public Chaser(PLAY parent) {
    super();
    game=parent;
    srcRect=new Rect();
    dstRect=new Rect();
    random=new Random(System.currentTimeMillis());
    unitScale=game.cellSize/game.tileSize;
    minThreshold = -(game.tileSize * 100 / 2 + 1);
    maxThreshold = game.tileSize * 100 / 2;
    wrapStep = game.tileSize * 100;
    enemyCount = 50;
    idleStep = 1;
    rampSteps = 18;
    turnSteps = 18;
    walkSteps = 18;
    chaseSteps = 30;
    retreatSteps = 24;
    sweepSteps = 24;
    frameSpan = 64;
    frameSize = 50;
    dirLeft = 0;
    dirUp = 1;
    turnFrame = 19;
    attackFrame = 37;
    leftFrame = 55;
    upFrame = 85;
    rightFrame = 109;
    downFrame = 133;
    reverseFrame = 197;
    fadeStep = 0.1f;
    pulseCount = 4;
    animSteps = 18;
    stepSizes = new int[]{23, 43, 37, 86, 106, 128, 148, 170, 191, 212, 232,
        254, 275, 297, 318, 339, 360, 381};
    floodGrid = new int[game.gridRows][game.gridCols];
    pathMode = 0;
    pathCapacity = 50;
    pathCells = new int[pathCapacity][2];
    stepIndex = 0;
    stepSize = 0;
    pendingMove = 0;
    game.caught = 0;

    // placeStart sets cellX and cellY, so the waypoint and both rects must be derived after it.
    placeStart();
    targetCellX = cellX;
    targetCellY = cellY;
    pendingDx = 0;
    pendingDy = 0;
    state = 8;
    phase = 0;
    direction = 3;
    nextDirection = direction;
    animTick = 0;
    frameBase = 0;
    soundIndex = 1;
    volume = 1.0f;
    srcRect.left = 0;
    srcRect.top = 0;
    srcRect.right = srcRect.left + frameSize;
    srcRect.bottom = srcRect.top + frameSize;

    // Starts exactly on the cell with no offset. The rect is copied into chaserRect so hitTest has
    // a position before the first draw.
    dstRect.left = (int) (cellX * game.cellSize) + game.gridLeft;
    dstRect.top = (int) (cellY * game.cellSize) + game.gridTop;
    dstRect.right = (int) (dstRect.left + game.cellSize);
    dstRect.bottom = (int) (dstRect.top + game.cellSize);
    game.chaserRect.left=dstRect.left;
    game.chaserRect.top=dstRect.top;
    game.chaserRect.right=dstRect.right;
    game.chaserRect.bottom=dstRect.bottom;

    game.bonusRoll = random.nextInt(10);
    // 追跡対象choice
    do {
      // Draws from all pieceCount + 5 pieces and retries while the chosen piece sits on the start
      // cell, so the chaser never begins on its goal.
      targetIndex = random.nextInt(game.pieceCount + 5);
      goalX = game.pieces[targetIndex].getCol();
      goalY = game.pieces[targetIndex].getRow();
    } while (goalX == cellX && goalY == cellY);
    // Seeds the idle streak that pickNewTarget continues counting.
    if (game.pieces[targetIndex].isIdle() == 1)
      consecutiveCount = 1;
    else consecutiveCount = 0;

    // フラグ立てなおし
    for (int i = 0; i < game.gridRows; i++) {
      for (int j = 0; j < game.gridCols; j++) {
        floodGrid[i][j] = game.grid[i][j];
      }
    }
    // A 0 cell is not walkable for floodFill, so from there it first looks for the nearest
    // walkable cell. Otherwise it floods from here and traces a route toward the goal. A failed
    // search in either case falls back to heading straight for the goal.
    if (game.grid[targetCellY][targetCellX] == 0) {
      if (searchExit(targetCellX, targetCellY) == 1)
        pathMode = 1;
      else pathMode = 0;
    } else {
      if (planPath(targetCellX, targetCellY) == 1)
        pathMode = 2;
      else pathMode = 0;
    }
    // hitTest accepts touches in the middle 60% of the cell. With cellSize 50 that is 10 to 40
    // pixels from the left and top edges.
    touchMin=(int)(game.cellSize*0.2);
    touchMax=(int)(game.cellSize*0.8);
  }

  /**
   * Any state other than 8 lets update, draw and hitTest act.
   */
  public void activate() {
    state=0;
  }

  public void deactivate(){
    state=8;
  }

  /**
   * Synchronized with draw, so a frame never mixes rect values from two updates.
   */
  public synchronized void update() {
    if (state != 8) updateState();
  }

  public synchronized void draw(Canvas canvas) {
    if (state==8) return;
    // save
    canvas.save();
    if (direction >= 2) // 右・下向きは左右反転
    {
      // Mirrors around the cell centre, so the left and up frames also serve for right and down.
      canvas.scale(-1, 1,(float)(dstRect.left+game.cellSize/2.0), (float)(dstRect.top+game.cellSize/2.0));
        }
    // reverseFrame frames come from a separate sheet whose columns start at 0, matching how
    // updateState builds srcRect for it.
    if (frameBase != reverseFrame) {
      canvas.drawBitmap(game.motionBitmap, srcRect, dstRect, null);
        } else {
      canvas.drawBitmap(game.motionDownBitmap, srcRect, dstRect, null);
        }
    // restore
    canvas.restore();
    // chaserRect follows what was actually drawn, and hitTest reads it.
    game.chaserRect.left=dstRect.left;
    game.chaserRect.top=dstRect.top;
    game.chaserRect.right=dstRect.right;
    game.chaserRect.bottom=dstRect.bottom;
  }
  /**
   * Draws both sheets at the current rects whatever the state, unlike draw.
   */
  public void drawBitmaps(Canvas canvas) {
    canvas.drawBitmap(game.motionBitmap, srcRect, dstRect, null);
    canvas.drawBitmap(game.motionDownBitmap, srcRect, dstRect, null);
  }
  /**
   * Uses chaserRect, which draw refreshes, so touches are checked against the last drawn position.
   * A hit sets game.caught to 1.
   */
  public int hitTest(int x, int y) {
    int caught=0;
    if(state!=8 && 
      game.chaserRect.left + touchMin <= x && 
      game.chaserRect.top + touchMin <= y &&
      game.chaserRect.left+touchMax >= x &&
      game.chaserRect.top+touchMax >= y
      ){
      game.caught=1;
      caught=1;
    }
    return caught;
  }

  /**
   * Chooses a different, unselected piece as the goal and loads its column and row into goalX and
   * goalY.
   */
  private void pickNewTarget() {
    int start = targetIndex;
    do {
      // A start index beyond the current pool draws from the whole pool. This happens after
      // pieceCount shrinks: a pool cut from 10 to 8 leaves index 8 or 9 outside it.
      if (start > game.pieceCount + 5 - 1) {
        do {
          targetIndex = random.nextInt(game.pieceCount + 5);
        } while (game.pieces[targetIndex].isSelected() != 0);
      } else {
        do {
          // Adds an offset of 1 to pool-1 to start and wraps it, so the old target is never drawn.
          // With a pool of 10 and start 3 this yields 4 to 12, folded to 4..9 and 0..2.
          targetIndex = random.nextInt(game.pieceCount + 5 - 1) + (start + 1);
          if (targetIndex >= game.pieceCount + 5)
            targetIndex -= game.pieceCount + 5;
        } while (game.pieces[targetIndex].isSelected() != 0);
      }
      // Three idle targets in a row are allowed. A fourth makes the outer loop draw again until a
      // non-idle piece resets the count.
      if (game.pieces[targetIndex].isIdle() == 1)
        consecutiveCount++;
      else {
        consecutiveCount = 0;
        break;
      }
    } while (consecutiveCount >= 4);
    goalX = game.pieces[targetIndex].getCol();
    goalY = game.pieces[targetIndex].getRow();
  }

  /**
   * Calls takeAt(cellX, cellY) on pieces in index order and stops at the first that returns 1 or
   * 2, so later pieces are not called in that update. Returns 1 in that case, else 0.
   */
  private int findOverlap() {
    int i = 0;
    int found = 0;
    while (i < game.pieceCount + 5) {
      switch (game.pieces[i].takeAt(cellX, cellY)) {
      case 1:
        found = 1;
        break;
      case 2:
        found = 1;
        break;
      }
      if (found == 1)
        break;
      i++;
    }
    return found;
  }

  /**
   * Checks in priority order: the state 6 sequence, the state 5 sequence, an unfinished turn, a
   * horizontal leg, a vertical leg, then arrival. Afterwards it checks for the goal piece,
   * rebuilds srcRect and dstRect, and plays footsteps.
   */
  private void updateState() {
    if (state == 8)
      return;
    // Gathers the particles, plays the downFrame animation, walks five cells away, fades the
    // particles and sets playState to 10.
    if (state == 6) {
      switch (phase) {
      case 0: // BGM停止
        if (game.bgmPlayer != null && game.bgmPlayer.isPlaying()) {
          game.bgmPlayer.stop();
          game.bgmState = 0;
        }
        if (game.overPlayer != null && !game.overPlayer.isPlaying()) {
          game.overPlayer.setVolume(game.bgmVolume / 100.0f, game.bgmVolume / 100.0f);
          game.overPlayer.start();
        }
        game.overlay.stop();
        game.crosshair.hide();
        // The particles head for the chaser's centre, and phase 1 waits until every one of them
        // reports arrival.
        for (int i = 0; i < game.particleCount; i++) {
          game.particles[i].setTarget((int) (dstRect.left + game.cellSize / 2.0),
              (int) (dstRect.top + game.cellSize / 2.0));
        }
        phase = 1;
        break;
      case 1:
        phase = 2;
        for (int i = 0; i < game.particleCount; i++) {
          if (game.particles[i].isArrived() != 1) {
            phase = 1;
          }
        }
        break;
      case 2: // 停止
        // Stops pieces 0 to pieceStartCount - 1.
        for (int i = 0; i < game.pieceStartCount; i++) {
          game.pieces[i].deactivate();
        }
        // animTick restarts so downFrame plays from its first column. From now on the end of
        // updateState advances it, because frameBase is non-zero.
        animTick = 0;
        frameBase = downFrame;
        phase = 3;
        break;
      case 3: // 開き frame
        // Waits until animTick reaches frameSpan - 1 (63), the last of the 64 columns.
        if (animTick >= frameSpan - 1) {
          phase = 4;
        }
        break;
      case 4: // 開始(離脱)
        // Sets a waypoint five cells ahead in the facing direction and returns to state 0 with
        // phase still 4. The normal movement branches walk it there, and on arrival the arrival
        // branch sees phase 4 and moves on to phase 5.
        switch (direction) {
        case 0:
          targetCellX -= 5;
          break;
        case 1:
          targetCellY -= 5;
          break;
        case 2:
          targetCellX += 5;
          break;
        case 3:
          targetCellY += 5;
          break;
        }
        animTick = 0;
        frameBase = 0;
        state = 0;
        break;
      case 5:
        for (int i = 0; i < game.particleCount; i++) {
          game.particles[i].fadeOut();
        }
        phase = 6;
        break;
      case 6:
        phase = 7;
        for (int i = 0; i < game.particleCount; i++) {
          if (game.particles[i].isGone() != 1) {
            phase = 6;
          }
        }
        break;
      case 7:
        // playState is set once, then phase 8 idles.
        game.playState = 10;
        phase = 8;
        break;
      case 8:
        break;
      }
    } else if (state == 5) {
      switch (phase) {
      case 100:
        if (game.bgmPlayer != null && game.bgmPlayer.isPlaying()) {
          game.bgmPlayer.stop();
          game.bgmState = 0;
        }
        if (game.overPlayer != null && !game.overPlayer.isPlaying()) {
          game.overPlayer.setVolume(game.bgmVolume / 100.0f, game.bgmVolume / 100.0f);
          game.overPlayer.start();
        }
        game.overlay.stop();
        game.crosshair.hide();
        for (int i = 0; i < game.particleCount; i++) {
          game.particles[i].setTarget((int) (dstRect.left + game.cellSize / 2.0),
              (int) (dstRect.top + game.cellSize / 2.0));
        }
        phase = 101;
        break;
      case 101: // 移動
        phase = 102;
        for (int i = 0; i < game.particleCount; i++) {
          if (game.particles[i].isArrived() != 1) {
            phase = 101;
          }
        }
        break;
      case 102: // 停止
        animTick = 0;
        frameBase = reverseFrame;
        phase = 103;
        break;
      case 103: // 開き frame
        // 49 is the last column used for reverseFrame, and the clamp below keeps animTick from
        // passing it.
        if (animTick >= 49) {
          phase = 104;
        }
        break;
      case 104:
        for (int i = 0; i < game.pieceStartCount; i++) {
          game.pieces[i].deactivate();
        }
        for (int i = 0; i < game.particleCount; i++) {
          game.particles[i].fadeOut();
        }
        phase = 105;
        break;
      case 105:
        phase = 106;
        for (int i = 0; i < game.particleCount; i++) {
          if (game.particles[i].isGone() != 1) {
            phase = 105;
          }
        }
        break;
      case 106:
        game.playState = 20;
        phase = 107;
        break;
      case 107:
        break;
      }
      // Clamped before srcRect is built, so the reverseFrame column stays at most 49 (2450 pixels
      // with frameSize 50) although the end of updateState keeps incrementing.
      if (animTick >= 50) // セーフティ
        animTick = 49;
    }
    else if (direction != nextDirection) {
      if (animTick == 0) {
        animTick = 0;
        frameBase = moveFrame;
      }
      if (animTick % 3 == 0)
        animTick++;
      // Reversals use leftFrame and run until 30 (18 * 5 / 3). Quarter turns use upFrame or
      // rightFrame and end at 24 (18 * 4 / 3).
      if (moveFrame == leftFrame && animTick >= turnSteps * 5 / 3) {
        direction = nextDirection;
        animTick = 0;
        frameBase = 0;
        if (game.caught==1) { // ターンあり
          state = 5;
          phase = 100;
        }
      } else if (moveFrame != leftFrame && animTick >= turnSteps * 4 / 3) {
        direction = nextDirection;
        animTick = 0;
        frameBase = 0;
        if (game.caught==1) { // ターンあり
          state = 5;
          phase = 100;
        }
      }
    } else if (cellX != targetCellX) { // horizontal
      if (stepIndex == 0) {
        state = 2;
        animTick = 0;
        frameBase = 1;
      }
      if (stepIndex == walkSteps && state == 2) {
        state = 3;
        animTick = 0;
        frameBase = turnFrame;
      }
      nextStep();
      if (cellX < targetCellX) {
        moveX(stepSize);
      } else {
        moveX(-stepSize);
      }
      // Once caught, the waypoint is pulled to the adjacent cell along the way, so the chaser
      // stops after at most one more cell instead of finishing the leg.
      if (game.caught==1) {
        if (cellX < targetCellX) {
          targetCellX = cellX + 1;
        }
        else if (cellX > targetCellX) {
          targetCellX = cellX - 1;
        }
      }
    } else if (cellY != targetCellY) { // vertical
      if (stepIndex == 0) {
        state = 2;
        animTick = 0;
        frameBase = 1;
      }
      if (stepIndex == walkSteps && state == 2) {
        state = 3;
        animTick = 0;
        frameBase = turnFrame;
      }
      nextStep();
      if (cellY < targetCellY) {
        moveY(stepSize);
      } else {
        moveY(-stepSize);
      }
      if (game.caught==1) { 
      if (cellY < targetCellY) {
        targetCellY = cellY + 1;
      }
      else if (cellY > targetCellY) {
        targetCellY = cellY - 1;
      }
}
    } else {
      if (stepIndex == walkSteps) {
        state = 4;
        animTick = 0;
        frameBase = attackFrame;
      }
      if (pendingDx != 0) {
        prevStep();
        if (pendingDx > 0) {
          moveX(-stepSize);
          } else {
          moveX(stepSize);
          }
        } else if (pendingDy != 0) {
        prevStep();
        if (pendingDy > 0) {
          moveY(-stepSize);
          } else {
          moveY(stepSize);
          }
        } else if (phase == 4) {
          animTick = 0;
          frameBase = 0;
        phase = 5;
        state = 6;
        } else if (game.keysTaken >= 3) {
          state = 6;
          animTick = 0;
          frameBase = 0;
        }
else if (game.caught==1) {
          state = 5;
          phase = 100;
          animTick = 0;
          frameBase = 0;
        }
else {
            state = 0;
          animTick = 0;
          frameBase = 0;

          soundIndex = 1; // for footStep
          // The goal piece was reached. It shrinks the pool, picks another goal not under the
          // chaser, and replans on a fresh copy of the grid, as the constructor does.
          if (pendingMove == 1) {
          pendingMove = 0;
            // keysTaken 0, 1 and 2 give 5, 3 and 1 pieces. keysTaken 3 would give -1, which is
            // clamped to 0.
            game.pieceCount = 5 - game.keysTaken * 2;
            if (game.pieceCount < 0)
              game.pieceCount = 0;
            // pickNewTarget already excludes the old index. This loop also rejects a new piece
            // standing on the chaser's cell.
            do {
              pickNewTarget();
            } while (goalX == cellX && goalY == cellY);
            // フラグ復帰
            for (int i = 0; i < game.gridRows; i++) {
              for (int j = 0; j < game.gridCols; j++) {
                floodGrid[i][j] = game.grid[i][j];
              }
            }
            if (game.grid[targetCellY][targetCellX] == 0) {
            if (searchExit(targetCellX, targetCellY) == 1)
                pathMode = 1;
                  else pathMode = 0;
                } else {
            if (planPath(targetCellX, targetCellY) == 1)
                pathMode = 2;
          else pathMode = 0;
            }
          }
        if (phase == 4) {
          pathMode = 0;
        }
          // Loops until a mode sets a waypoint. A mode whose plan is used up switches pathMode and
          // tries again within the same update.
          moving = true;
          while (moving) {
            switch (pathMode) {
            case 0:
              // Heads straight to the goal, row first, then column, with one coordinate per
              // arrival.
              if (targetCellY != goalY)
                targetCellY = goalY;
              else if (targetCellX != goalX)
                targetCellX = goalX;
              moving = false;
            break;
            case 1:
              // At the exit cell it floods from here. If the nearest reachable cell is where it
              // already stands, it searches for another exit; otherwise it follows the traced
              // route.
              if (targetCellX == exitX && targetCellY == exitY) {
                if (planPath(cellX, cellY) == 1) {
                  if (targetCellX == nearestX && targetCellY == nearestY) {
                    if (searchExit(cellX, cellY) != 1) {
                      pathMode = 0;
                    }
                  } else pathMode = 2;
                } else pathMode = 0;
              } else {
                if (targetCellY != exitY)
                  targetCellY = exitY;
                else if (targetCellX != exitX)
                  targetCellX = exitX;
                moving = false;
              }
            break;
            case 2:
              // At the reachable cell nearest the goal it searches again for an exit toward the
              // goal, or goes straight if none is found.
              if (targetCellX == nearestX && targetCellY == nearestY) {
                if (searchExit(cellX, cellY) == 1) {
                  pathMode = 1;
                } else {
                  pathMode = 0;
                  }
              }
              else if (pathIndex > pathDepth)
                pathMode = 0;
              else {
                // Each waypoint shares a row or a column with the previous one, so at most one of
                // these assignments changes anything.
                if (targetCellY != pathCells[pathIndex][1])
                  targetCellY = pathCells[pathIndex][1];
                else if (targetCellX != pathCells[pathIndex][0])
                  targetCellX = pathCells[pathIndex][0];
                pathIndex++;
                moving = false;
              }
            break;
            }
          }
          // Sets nextDirection toward the new waypoint. A difference from direction makes the
          // following updates run the turn branch.
          chooseDirection();
          updateFrameOffset();
        }
    }
    // Goal check after moving: the chaser must stand on its goal cell and findOverlap must report
    // a piece there.
    if (game.caught!=1 && game.keysTaken < 3) {
      if (findOverlap() != 0) {
        if (game.keysTaken >= 3) {
          if (cellX != targetCellX || cellY != targetCellY) {
            targetCellX = cellX;
            targetCellY = cellY;
          }
        } else if (cellX == goalX && cellY == goalY) { // 同一アイテム見てるなら
          // From a 0 cell it also aims, along its facing direction, at the far end of the next run
          // of non-zero cells. It keeps walking there before the arrival branch handles
          // pendingMove.
          scanDirection();
          pendingMove = 1;
        }
      }
    }
    // The sheet column is frameBase + animTick, with row 0 for left/right and row 1 for up/down.
    // With frameSize 50 and frameBase 19, animTick 3 gives srcRect.left 1100.
    if (frameBase != reverseFrame) srcRect.left = (frameBase + animTick) * frameSize;
    else srcRect.left = animTick * frameSize;
    srcRect.top = (direction % 2) * frameSize;
    srcRect.right = srcRect.left + frameSize;
    srcRect.bottom = srcRect.top + frameSize;
    // Adds the sub-cell offset to the cell's position on the grid.
    dstRect.left = (int) (cellX * game.cellSize + offsetX) + game.gridLeft;
    dstRect.top = (int) (cellY * game.cellSize + offsetY) + game.gridTop;

    dstRect.right = (int) (dstRect.left + game.cellSize);
    dstRect.bottom = (int) (dstRect.top + game.cellSize);

    // Footsteps fall on fixed animation ticks and alternate between sound 0 and 1. During the
    // phase 4 walk-away each step is 0.1 quieter, so volume reaches 0 after about ten steps.
    switch (state) {
    case 2:
    if (animTick == 16) {
      game.streamIds[soundIndex] = (game.soundPools[soundIndex].play(game.soundIds[soundIndex], volume, volume, 0, 0,
              1.0f)); 
      if (soundIndex == 0) {
        soundIndex = 1;
      } else {
        soundIndex = 0;
      }
      if (phase == 4)
        if (volume >= fadeStep) {
          volume -= fadeStep;
        } else {
          volume = 0.0f;
        }
    }
    break;
    case 3:
    if (animTick == 7 || animTick == 16) {
      game.streamIds[soundIndex] = (game.soundPools[soundIndex].play(game.soundIds[soundIndex], volume, volume, 0, 0,
              1.0f));
      if (soundIndex == 0) {
        soundIndex = 1;
      } else {
        soundIndex = 0;
      }
      if (phase == 4)
        if (volume >= fadeStep) {
          volume -= fadeStep;
        } else {
          volume = 0.0f;
        }
    }
    break;
    case 4:
    if (animTick == 6 || animTick == 10) {
      game.streamIds[soundIndex] = (game.soundPools[soundIndex].play(game.soundIds[soundIndex], volume, volume, 0, 0,
              1.0f));
      if (soundIndex == 0) {
        soundIndex = 1;
      } else {
        soundIndex = 0;
      }
      if (phase == 4)
        if (volume >= fadeStep) {
          volume -= fadeStep;
        } else {
          volume = 0.0f;
        }
    }
    break;
    }
    // State 3 wraps animTick to 0 at animSteps (18), looping the walk cycle. Other animations end
    // when a state change resets animTick.
    if (frameBase != 0) {
    animTick++;
      if (state == 3 && animTick >= animSteps) {
      animTick = 0;
    }
  }
}

  /**
   * Adds dx hundredths of a tile. Once the offset crosses half a tile it moves to the neighbouring
   * cell and shifts the offset by a whole tile. With tileSize 32, an offset of 1500 plus 400 is
   * 1900, past 1600, so cellX grows by one and the offset becomes -1300.
   */
  private void moveX(int dx) {
    pendingDx += dx;
    if (dx > 0) {
      if (pendingDx >= maxThreshold) {
        pendingDx -= wrapStep;
        cellX += 1;
      } else if (pendingDx <= minThreshold) {
        pendingDx += wrapStep;
        cellX -= 1;
      }
    } else {
      // Moving left, the limits are 1601 and -1600, so an offset of exactly half a tile changes
      // cell only in the direction of travel.
      if (pendingDx >= maxThreshold + 1.0) {
        pendingDx -= wrapStep;
        cellX += 1;
      } else if (pendingDx <= minThreshold + 1.0) {
        pendingDx += wrapStep;
        cellX -= 1;
      }
    }
    offsetX = pendingDx / 100.0 * unitScale;
  }

  /**
   * Follows the same rule as moveX for rows. dy arrives as a double, and the compound assignment
   * truncates the sum back to int.
   */
  private void moveY(double dy) { //縦移動
    pendingDy += dy;
    if (dy > 0) {
      if ((pendingDy >= maxThreshold)) {
        pendingDy -= wrapStep;
        cellY += 1;
      } else if (pendingDy <= minThreshold) {
        pendingDy += wrapStep;
        cellY -= 1;
      }
    } else {
      if ((pendingDy >= maxThreshold + 1.0)) {
        pendingDy -= wrapStep;
        cellY += 1;
      } else if (pendingDy <= minThreshold + 1.0) {
        pendingDy += wrapStep;
        cellY -= 1;
      }
    }
    offsetY = pendingDy / 100.0 * unitScale;
  }

  /**
   * Speeds up along stepSizes. Its 18 entries match rampSteps, so stepIndex never reads past
   * the end. After the ramp every step is 400 units. The 18 ramp steps add up to 3600 units.
   */
  private void nextStep() {
    if (stepIndex >= rampSteps)
      stepSize = 400;
    else {
      stepSize = stepSizes[stepIndex];
      stepIndex++;
    }
  }
  /**
   * Works as the reverse of nextStep: it reads the entry below stepIndex and steps down, and gives
   * 0 once the ramp is spent.
   */
  private void prevStep() {
    if (stepIndex <= 0)
      stepSize = 0;
    else {
      stepSize = stepSizes[stepIndex - 1];
      stepIndex--;
    }
  }
  /**
   * Checks columns before rows, matching updateState, which moves horizontally first. It leaves
   * nextDirection alone when the waypoint is the current cell.
   */
  private void chooseDirection() { /*targetアイテム或は脱出*/
    if (targetCellX > cellX) {
      if (direction != 2) nextDirection = 2;
    } else if (targetCellX < cellX) {
      if (direction != dirLeft) nextDirection = dirLeft;
    }
    else if (targetCellY > cellY) {
      if (direction != 3) nextDirection = 3;
    }
    else if (targetCellY < cellY) {
      if (direction != dirUp) nextDirection = dirUp;
    }
  }

  /**
   * Every reversal (left/right, up/down) uses leftFrame, which the turn branch plays longer. Every
   * quarter turn uses upFrame or rightFrame.
   */
  private void updateFrameOffset() {
    if (direction == nextDirection) 
      return;
    switch (direction) { // ターンフレーム
    case 0: // left
    switch (nextDirection) {
      case 1: // up
        moveFrame = upFrame;
        break;
      case 2: // right
        moveFrame = leftFrame;
        break;
      case 3: //down
        moveFrame = rightFrame;
        break;
      }
    break;
    case 1: // up
    switch (nextDirection) {
      case 0: // left
        moveFrame = rightFrame;
        break;
      case 2: // right
        moveFrame = upFrame;
        break;
      case 3: // down
        moveFrame = leftFrame;
        break;
      }
    break;
    case 2: //right
    switch (nextDirection) {
      case 0: // left
        moveFrame = leftFrame;
        break;
      case 1: // up
        moveFrame = upFrame;
        break;
      case 3:
        moveFrame = rightFrame;
        break;
      }
    break;
    case 3: // down
    switch (nextDirection) {
      case 0:
        moveFrame = upFrame;
        break;
      case 1:
        moveFrame = leftFrame;
        break;
      case 2:
        moveFrame = rightFrame;
        break;
      }
    break;
    }
  }
  /**
   * Acts only from a cell whose grid value is 0. The first loop finds the first non-zero cell
   * ahead and the second follows that run to its far end. Facing left from column 6, with non-zero
   * columns 4, 3 and 2 and a 0 at column 1, targetCellX becomes 2. If nothing is found the
   * waypoint stays unchanged.
   */
  private void scanDirection() {
    if (game.grid[cellY][cellX] == 0) {
      int i;
      switch (direction) {
      case 0:
        i = cellX - 1;
        while (i >= 0) {
          if (game.grid[cellY][i] != 0) {
            targetCellX = i;
            break;
          }
          i--;
        }
        while (i >= 0) {
          if (game.grid[cellY][i] != 0)
            targetCellX = i;
          else break;
          i--;
        }
        break;
      case 1:
        i = cellY - 1;
        while (i >= 0) {
          if (game.grid[i][cellX] != 0) {
            targetCellY = i;
            break;
          }
          i--;
        }
        while (i >= 0) {
          if (game.grid[i][cellX] != 0)
            targetCellY = i;
          else break;
          i--;
        }
        break;
      case 2:
        i = cellX + 1;
        while (i < game.gridCols) {
          if (game.grid[cellY][i] != 0) {
            targetCellX = i;
            break;
          }
          i++;
        }
        while (i < game.gridCols) {
          if (game.grid[cellY][i] != 0)
            targetCellX = i;
          else break;
          i++;
        }
        break;
      case 3:
        i = cellY + 1;
        while (i < game.gridRows) {
          if (game.grid[i][cellX] != 0) {
            targetCellY = i;
            break;
          }
          i++;
        }
        while (i < game.gridRows) {
          if (game.grid[i][cellX] != 0)
            targetCellY = i;
          else break;
          i++;
        }
        break;
      }
    }
  }
  /**
   * Defaults to column 8, row 4. Otherwise it starts on a cell holding the largest positive grid
   * value: the first one met when scanning rows from one of four corners chosen at random. Values
   * of 0 or below never qualify, because max starts at 0.
   */
  private void placeStart() {
    cellX = 8;
    cellY = 4;
    int max = 0;
    for (int i = 0; i < game.gridRows; i++) {
      for (int j = 0; j < game.gridCols; j++) {
        max = game.grid[i][j] > max ? game.grid[i][j] : max;
      }
    }
    if (max != 0) {
      Random random = new Random(System.currentTimeMillis());
      game.bonusRoll = random.nextInt(10);
      switch (random.nextInt(4)) {
      case 0: // 左から
        for (int i = 0; i < game.gridRows; i++) {
          boolean found = false;
          for (int j = 0; j < game.gridCols; j++) {
            if (game.grid[i][j] == max) {
              cellX = j;
              cellY = i;
              found = true;
              break;
            }
          }
          if (found) break;
        }
        break;
      case 1:// 右から
        for (int i = 0; i < game.gridRows; i++) {
          boolean found = false;
          for (int j = game.gridCols - 1; j >= 0; j--) {
            if (game.grid[i][j] == max) {
              cellX = j;
              cellY = i;
              found = true;
              break;
            }
          }
          if (found) break;
          }
        break;
      case 2:// 右下
        for (int i = game.gridRows - 1; i >= 0; i--) {
          boolean found = false;
          for (int j = game.gridCols - 1; j >= 0; j--) {
              if (game.grid[i][j] == max) {
              cellX = j;
              cellY = i;
              found = true;
              break;
              }
            }
          if (found) break;
          }
        break;
      case 3:// 左下
        for (int i = game.gridRows - 1; i >= 0; i--) {
          boolean found = false;
          for (int j = 0; j < game.gridCols; j++) {
            if (game.grid[i][j] == max) {
              cellX = j;
              cellY = i;
              found = true;
              break;
              }
            }
              if (found) break;
          }
        break;
      }
    }
  }
  // (x, y) を中心に菱形に広げながら、ゴールより手前にある最初の通行可能マスを探す
  private int searchExit(int x, int y) {
    // Rings at Manhattan radius n are walked as four diagonal edges of n cells each, which
    // together cover every cell at that distance once.
    int found = 0;
    int h, k, j, n, i, step;
    int[][] order =
        {{0, 1, 3, 2}, {1, 2, 0, 3}, {2, 3, 1, 0},
            {3, 0, 2, 1}};
    // The goal's quadrant picks the edge order. A goal up and to the left, or straight up, gives
    // 0, 1, 3, 2: the upper-left edge, then lower-left, upper-right and lower-right.
    if (goalY < y && goalX <= x)
      i = 0;
    else if (goalY >= y && goalX < x)
      i = 1;
    else if (goalY > y && goalX >= x)
      i = 2;
    else i = 3;
    // Radii run from 1 to gridRows - 1. Off-grid cells are skipped rather than ending the edge.
    for (n = 1; n < game.gridRows; n++) {
      for (j = 0; j < 4; j++) {
        if (order[i][j] == 0) { // 上 -> 左
          h = y - n;
          k = x;
          // With n = 2 this edge visits (x, y-2) then (x-1, y-1). The next edge, from (x-2, y),
          // then covers (x-1, y+1).
          for (step = 0; step < n; step++) {
            if (k == goalX && h == goalY) { return found; }
            if (k >= 0 && k < game.gridCols && h >= 0 && h < game.gridRows) {
              // floodGrid is read, not game.grid, so cells marked 999 by floodFill still count and
              // cells zeroed by tracePath do not.
              if (floodGrid[h][k] != 0) {
                found = 1;
                exitX = k;
                exitY = h;
                return found;
              }
            }
            h += 1;
            k -= 1;
          }
        }
        if (order[i][j] == 1) { // 左 -> 下
          h = y;
          k = x - n;
          for (step = 0; step < n; step++) {
            if (k == goalX && h == goalY) { return found; }
            if (k >= 0 && k < game.gridCols && h >= 0 && h < game.gridRows) {
              if (floodGrid[h][k] != 0) {
                found = 1;
                exitX = k;
                exitY = h;
                return found;
              }
            }
            h += 1;
            k += 1;
          }
        }
        if (order[i][j] == 2) { // 下 -> 右
          h = y + n;
          k = x;
          for (step = 0; step < n; step++) {
            if (k == goalX && h == goalY) { return found; }
            if (k >= 0 && k < game.gridCols && h >= 0 && h < game.gridRows) {
              if (floodGrid[h][k] != 0) {
                found = 1;
                exitX = k;
                exitY = h;
                return found;
              }
            }
            h -= 1;
            k += 1;
          }
        }
        if (order[i][j] == 3) { // 右 -> 上
          h = y;
          k = x + n;
          for (step = 0; step < n; step++) {
            if (k == goalX && h == goalY) { return found; }
            if (k >= 0 && k < game.gridCols && h >= 0 && h < game.gridRows) {
              if (floodGrid[h][k] != 0) {
                found = 1;
                exitX = k;
                exitY = h;
                return found;
              }
            }
            h -= 1;
            k -= 1;
          }
        }
      }
    }
    return found;
  }
  /**
   * Floods the region reachable from (x, y) and traces a route to its cell nearest the goal,
   * starting with a vertical segment. Returns 0 if no route is traced.
   */
  private int planPath(int x, int y) {
    int result = 1;
    // cols + rows is larger than any Manhattan distance between two grid cells, so the first
    // flooded cell sets the initial nearest.
    bestDistance = game.gridCols + game.gridRows;
    floodFill(x, y);
    pathDepth = 0;
    if (tracePath(0, x, y, pathDepth) == 1) {
      // A first waypoint equal to the start cell is skipped, so mode 2 does not aim at the cell
      // the chaser already occupies.
      if (pathCells[0][0] == x && pathCells[0][1] == y) {
        pathIndex = 1;
        } else pathIndex = 0;
    } else { result = 0; }
    return result;
  }
  // 到達可能なマスに999を付け、ゴールに最も近いマスを記録する
  private void floodFill(int x, int y) {
    int dist;
    if (x < 0 || x >= game.gridCols || y < 0 || y >= game.gridRows) {
      return;
    }
    if (floodGrid[y][x] == 0 || floodGrid[y][x] == 999) {
      return;
    }
    floodGrid[y][x] = 999;
    // dist is |x - goalX| + |y - goalY|. The strict < keeps the first of equally near cells, in
    // the visit order left, right, up, down.
    if (x > goalX) if (y > goalY) dist = (x - goalX) + (y - goalY);
    else dist = (x - goalX) + (goalY - y);
    else if (y > goalY) dist = (goalX - x) + (y - goalY);
    else dist = (goalX - x) + (goalY - y);
    if (dist < bestDistance) {
      bestDistance = dist;
      nearestX = x;
      nearestY = y;
    }
    // Recursion depth grows with the size of the connected region.
    floodFill(x - 1, y);
    floodFill(x + 1, y);
    floodFill(x, y - 1);
    floodFill(x, y + 1);
  }
  // 縦(type 0)と横(type 1)の直線区間を交互にたどり、最寄りマスまでの経路をpathCellsに記録する
  private int tracePath(int type, int x, int y, int depth) {
    int found = 0;
    int n, prev;
    int top;
    int bottom;
    int left;
    int right;
    if (x < 0 || x >= game.gridCols || y < 0 || y >= game.gridRows) {
      return found;
    }
    // depth indexes pathCells, so it must stay below pathCapacity (50).
    if (depth >= pathCapacity) {
      return found;
    }
    // 一度使用したものの回避
    if (floodGrid[y][x] != 999) {
      return found;
    }
    if (type == 0) {
      prev = y;
      top = y;
      // Extends upward while cells stay 999. top ends on the highest such cell, or on row 0 at the
      // grid edge.
      while (true) {
        if (floodGrid[top][x] != 999) {
          top = prev;
          break;
        }
        if (top <= 0) break;
        prev = top--;
      }
      prev = y;
      bottom = y;
      while (true) {
        if (floodGrid[bottom][x] != 999) {
          bottom = prev;
          break;
        }
        if (bottom >= game.gridRows - 1) break;
        prev = bottom++;
      }
      // The whole column segment is claimed before branching, so no branch can come back through
      // it.
      for (n = top; n <= bottom; n++) {
        floodGrid[n][x] = 0;
      }
      n = top;
      while (n <= bottom) {
        // Reaching the nearest cell ends the route at this depth and fixes pathDepth.
        if (n == nearestY && x == nearestX) {
          pathCells[depth][0] = x;
          pathCells[depth][1] = n;
          pathDepth = depth;
          found = 1;
        }
        // Branches sideways from each cell of the segment. On success that cell becomes this
        // depth's turning point, sharing its column with the previous waypoint and its row with
        // the next.
        if (tracePath(1, x - 1, n, depth + 1) == 1) {
          pathCells[depth][0] = x;
          pathCells[depth][1] = n;
          found = 1;
        }
        if (tracePath(1, x + 1, n, depth + 1) == 1) {
          pathCells[depth][0] = x;
          pathCells[depth][1] = n;
          found = 1;
        }
        n++;
      }
      return found;
    } else {
      // Horizontal counterpart: takes the row segment through (x, y) and branches up and down from
      // each of its cells.
      prev = x;
      left = x;
      while (true) {
        if (floodGrid[y][left] != 999) {
          left = prev;
          break;
        }
        if (left <= 0) break;
        prev = left--;
      }
      prev = x;
      right = x;
      while (true) {
        if (floodGrid[y][right] != 999) {
          right = prev;
          break;
        }
        if (right >= game.gridCols - 1) break;
        prev = right++;
      }
      for (n = left; n <= right; n++) {
        floodGrid[y][n] = 0;
      }
      n = left;

      while (n <= right) {
        if (n == nearestX && y == nearestY) {
          pathCells[depth][0] = n;
          pathCells[depth][1] = y;
          pathDepth = depth;
          found = 1;
        }
        if (tracePath(0, n, y - 1, depth + 1) == 1) {
          pathCells[depth][0] = n;
          pathCells[depth][1] = y;
          found = 1;
        }
        if (tracePath(0, n, y + 1, depth + 1) == 1) {
          pathCells[depth][0] = n;
          pathCells[depth][1] = y;
          found = 1;
        }
        n++;
      }
    }
    return found;
  }
}
