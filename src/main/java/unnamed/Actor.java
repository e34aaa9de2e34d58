/*
 * Moves, animates and draws one figure on an isometric tile map, reading tiles, the clock and
 * shared flags from the GameCanvas it belongs to. The update method advances a phase machine:
 * walk, wait while flipping heading, count down turns, or count down steps under a blinking "?"
 * label. The position is a bottom-centre anchor in world pixels. Frame width and strip offset are
 * recomputed from per-kind static tables whenever the heading or frame changes, and draw paints
 * the figure only inside the world's dirty rectangle. The actor that is world.target also moves a
 * shared blast point and toggles world flags, and the hero kind draws layered slot images instead
 * of its own strip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One on-screen figure, picked by kind: a walker, the watcher or the hero. Phase 0 walks, 1
 * waits and flips heading, 2 counts down turns, 3 counts down steps under a "?" label.
 */
public final class Actor {

  /**
   * Kind indexes every per-kind static table below, so a new kind needs an entry in each of them.
   */
  public int kind                 = 0; private static final int K_WALKER_A = 0, K_WATCHER = 1, K_WALKER_B = 2, K_HERO = 3, K_FAST_WALKER = 4;

  /**
   * Current frame size in pixels, refreshed by updateFrameSize. It sizes the clip and centres the
   * sprite on posX.
   */
  public int frameWidth, frameHeight;
  /**
   * turnsLeft takes turnLimit's value once, at construction; beginTurnWait reloads it for each
   * turn countdown.
   */
  public int turnLimit = 3, turnsLeft = turnLimit;
  public long turnDelay = 300;
  public long lastTurnTime;
  /**
   * stepsLeft counts down in phase 3; beginStepWait reloads it from stepLimit.
   */
  public int stepLimit = 5, stepsLeft = stepLimit;
  public long stepDelay = 300;
  public long lastStepTime;

  public int phase               = 0;
  public int direction;
  /**
   * One animation counter per heading (0 to 3), so each heading keeps its own place in its cycle.
   */
  public int[] frameIndices      = new int[4];
  /**
   * Frame counter value that turnTo and beginWait reset to, indexed by kind.
   */
  public int[] startFrames       = { 2, 2, 0, 0, 0 };
  public boolean dirty           = true;
  public int repeatCount         = 2;
  /**
   * Counts heading flips in updateTimed's wait before needsInit is raised; reset to repeatCount
   * when it reaches zero.
   */
  public int remainingRepeats    = repeatCount;
  public int savedDirection;
  public long waitStart;

  /**
   * Shared by all actors of a kind: loadSprite fills sprites and moveIntervals, setWaitDuration
   * fills waitDurations.
   */
  public static Image[] sprites = new Image[5];
  /**
   * Length of each kind's frame counter cycle; the counter wraps to 0 on reaching it. The hero
   * kind holds -1.
   */
  public static int[] frameLimits  = { 4, 4, 2, -1, 2 };
  /**
   * Frames per heading in a kind's strip. Headings 0, 3, 2 and 1 occupy the first to fourth block,
   * in that order.
   */
  public static int[] facingStride = { 3, 3, 2, -1, 2 };
  // Some bitmaps do not describe each animation phase with one frame index. This
  // maps the current animation counter into the actual bitmap frame slot.
  public static int[][] frameOrder = { { 0, 1, 2, 1 }, { 0, 1, 2, 1 }, { 0, 1 }, {}, { 0, 1 } };
  /**
   * Milliseconds between animation steps per kind, derived from a rate in loadSprite.
   */
  public static long[] moveIntervals  = new long[5];
  public static long[] waitDurations = new long[5];
  public long lastFrameTime;

  /**
   * -1 means nothing is queued; runPendingAction acts on 0, 1, 3 or 4 and then clears it.
   */
  public int pendingAction = -1;

  public GameCanvas world;

  // Animation regions are stored as split pixel offsets so individual frame
  // widths can vary across bitmaps.
  public static int[][] frameOffsets = {
    { 0, 12, 22, 36, 48, 60, 77, 94, 106, 118, 132, 142, 154 },
    { 0, 12, 22, 39, 51, 63, 82, 101, 113, 125, 142, 152, 164 },
    { 0, 14, 27, 45, 63, 81, 99, 112, 125 },
    {},
    { 0, 15, 30, 45, 60, 75, 90, 105, 119 }
  };
  public int blastFacing;
  public int slotX, slotY;
  public int posX, posY;
  public int frameValue          = 0; // anim phase
  public int frameSlot           = 0;
  public int baseCount           = 4;
  public int heroDirection;
  public int burstIndex;
  public int sourceX;
  public int drawX, drawY;
  public int halfWidth;
  public int drawHeight;
  public int walkSpeedX          = 3;
  public int walkSpeedY          = 2;
  /**
   * Scratch fields that isBlocked overwrites on each call; they hold only the result of the last
   * probe.
   */
  public int tileX, tileY, nextX, nextY, targetX, targetY, currentTile, targetTile;
  public int blastLeft, blastTop, blastRight, blastBottom;
  public int cellX, cellY, tileCenterX, tileCenterY;

  /**
   * One blast point shared by all actors; placeBlast sets it and advanceBlast moves it.
   */
  public static int blastX, blastY;
  public static int blastSpeedX = 15;
  public static int blastSpeedY = 10;
  public static int blastOffsetY = 15;

  public Actor(GameCanvas world) {
    this.world = world;
    slotX = 0;
    slotY = 0;
  }

  public Actor(GameCanvas world, int kind) {
    this.world = world;
    this.kind = kind;
  }

  // Returns -1 when already on the target tile and -2 when no way is open.
  public int chooseDirection(int targetX, int targetY, int tolerance) {
    int dir = directionTo(targetX, targetY, tolerance);
    if(dir != -1) {
      dir = alternateDirection(dir);
    }
    return dir;
  }

  /**
   * Rows are checked before columns, so the actor closes the row gap first. A gap within tolerance
   * counts as zero, and -1 comes back when both gaps are within it.
   */
  public int directionTo(int targetX, int targetY, int tolerance) {
    int requestedDir = -1;
    int x = world.tileMap.screenToRow(posX, posY);
    int y = world.tileMap.screenToCol(posX, posY);
    if(x - targetX > 0 + tolerance) requestedDir = 0;
    else if(x - targetX < 0 - tolerance) requestedDir = 2;
    else if(y - targetY > 0 + tolerance) requestedDir = 1;
    else if (y - targetY < 0 - tolerance) requestedDir = 3;
    return requestedDir;
  }

  /**
   * Keeps dir unless it is blocked or would reverse the current heading. Otherwise it tries the
   * two side headings in a fixed order: 0 gives 1 then 3, 1 gives 2 then 0, 2 gives 3 then 1, 3
   * gives 0 then 2. A side heading is skipped if blocked or reversing, so the result is never the
   * reverse of direction, and -2 means no heading is left.
   */
  public int alternateDirection(int dir) {
    int result = dir;
    if(isBlocked(dir) || dir == oppositeDirection(direction)) {
      switch(dir) {
        case 0:
          if(!isBlocked(1) && oppositeDirection(direction) != 1) result = 1;
          else
          if(!isBlocked(3) && oppositeDirection(direction) != 3) result = 3;
          else
            result = -2;
          break;
        case 1:
          if(!isBlocked(2) && oppositeDirection(direction) != 2) result = 2;
          else
          if(!isBlocked(0) && oppositeDirection(direction) != 0) result = 0;
          else
            result = -2;
          break;
        case 2:
          if(!isBlocked(3) && oppositeDirection(direction) != 3) result = 3;
          else
          if(!isBlocked(1) && oppositeDirection(direction) != 1) result = 1;
          else
            result = -2;
          break;
        case 3:
          if(!isBlocked(0) && oppositeDirection(direction) != 0) result = 0;
          else
          if(!isBlocked(2) && oppositeDirection(direction) != 2) result = 2;
          else
            result = -2;
          break;
      }
    }
    return result;
  }

  /**
   * Probes one step of the actor's own speed in dir from posX/posY without moving. The final wall
   * and hole test also runs when the step stays inside the current tile.
   */
  public boolean isBlocked(int dir) {
    tileX = world.tileMap.screenToRow(posX, posY);
    tileY = world.tileMap.screenToCol(posX, posY);
    nextX = nextX(dir, getSpeedX());
    nextY = nextY(dir, getSpeedY());
    targetX = world.tileMap.screenToRow(nextX, nextY);
    targetY = world.tileMap.screenToCol(nextX, nextY);

    // Crossing a tile edge needs three things: the target cell is open, the current tile does not
    // block the exit, and the target tile allows entry. isInBounds runs first, so levelMaps is only
    // read for cells it accepts.
    if(targetX != tileX || targetY != tileY) {
      if(!world.tileMap.isInBounds(targetX, targetY)) return true;
      currentTile = world.levelMaps[world.level][tileX][tileY];
      if(world.tileMap.isBlockedFrom(dir, currentTile)) return true;
      targetTile = world.levelMaps[world.level][targetX][targetY];
      if(!world.tileMap.canEnter(dir, targetTile)) return true;
    }
    return world.tileMap.isBlocked(targetX, targetY) || world.tileMap.isHole(targetX, targetY);
  }

  /**
   * Compares tile coordinates only, so two actors anywhere within the same tile count as touching.
   */
  public boolean sharesTileWith(Actor other) {
    int otherCol = world.tileMap.screenToRow(other.posX, other.posY);
    int otherRow = world.tileMap.screenToCol(other.posX, other.posY);
    int thisCol  = world.tileMap.screenToRow(posX, posY);
    int thisRow  = world.tileMap.screenToCol(posX, posY);
    if(thisCol == otherCol && thisRow == otherRow) {
      return true;
    }
    return false;
  }

  public void drawSprite(Graphics g, Image sprite, int offsetX, int top, int drawHeight) {
    // Draws the whole strip shifted left by offsetX, so the clip set by the caller shows just one
    // frame.
    g.drawImage(sprite, getScreenX() - offsetX, top, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Places the anchor at the tile's isometric point, the same point isNearTileCenter compares
   * against.
   */
  public void placeInSlot(int viewWidth, int x, int y) {
    slotX = x;
    slotY = y;
    posX  = world.tileMap.isoXNext(viewWidth, x, y);
    posY  = world.tileMap.isoYNext(x, y);
  }

  public void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

  public int getLeft() {
    return posX - (frameWidth >> 1);
  }

  public int getTop() {
    // In phase 3 the box grows upward by one font line to make room for the "?" label. Example:
    // frameHeight 20 and font height 10 give posY - 30.
    return phase == 3 ? posY - frameHeight - world.textFont.getHeight() : posY - frameHeight;
  }

  /**
   * Heading 0 steps right and up, 1 left and up, 2 left and down, 3 right and down, in screen
   * pixels. Any other value leaves the position unchanged.
   */
  public int nextX(int dir, int speedX) {
    int offsetX = 0;
    switch (dir) {
      case 0: offsetX = 1; break;
      case 1: offsetX = -1; break;
      case 2: offsetX = -1; break;
      case 3: offsetX = 1; break;
    }
    return posX + offsetX * speedX;
  }

  public int nextY(int dir, int speedY) {
    int offsetY = 0;
    switch (dir) {
      case 0: offsetY = -1; break;
      case 1: offsetY = -1; break;
      case 2: offsetY =  1; break;
      case 3: offsetY =  1; break;
    }
    return posY + offsetY * speedY;
  }

  public int getScreenX() { return getLeft() - world.viewX; }

  public int getScreenY() { return getTop() - world.viewY; }

  public int getScreenRight() { return getScreenX() + frameWidth; }

  public int getScreenBottom() {
    return phase == 3 ? getScreenY() + frameHeight + world.textFont.getHeight() : getScreenY() + frameHeight;
  }

  /**
   * Pairs 0 with 2 and 1 with 3; any value outside 0 to 3 gives -1.
   */
  public int oppositeDirection(int dir) {
    switch (dir) {
      case 0: return 2;
      case 1: return 3;
      case 2: return 0;
      case 3: return 1;
    }
    return -1;
  }

  public boolean isOnScreen() {
    boolean result = false;
    int screenX = getScreenX();
    int screenY = getScreenY();
    // Tests the sprite box against the whole screen; isInCameraBounds tests it against the dirty
    // rectangle instead.
    if(screenX >= world.screenW) return result;
    if(screenX + frameWidth < 0) return result;
    if(screenY >= world.screenH) return result;
    if(screenY + frameHeight < 0) return result;
    return true;
  }

  /**
   * Loads the image only when its slot in world.images is still empty and shares it per kind. The
   * interval is 1000 / hz in whole milliseconds, so 8 Hz gives 125 ms and hz 0 throws
   * ArithmeticException.
   */
  public void loadSprite(String path, int hz, int kind, int index) {
    if(world.images[index] == null) {
      world.loadBobImage(index, path);
    }
    sprites[kind] = world.images[index];
    moveIntervals[kind] = 1000 / hz;
  }

  public void setWaitDuration(int kind, long duration) {
    waitDurations[kind] = duration;
  }

  /**
   * Kind 4 moves double distance: 6 by 4 pixels per step instead of 3 by 2.
   */
  public int getSpeedX() {
    return kind == K_FAST_WALKER ? walkSpeedX * 2 : walkSpeedX;
  }

  public int getSpeedY() {
    return kind == K_FAST_WALKER ? walkSpeedY * 2 : walkSpeedY;
  }

  /**
   * Same values as getSpeedX and getSpeedY; tryMove uses these for the actual step, while
   * isBlocked uses the speed pair for probing.
   */
  public int getRateX() {
    return kind == K_FAST_WALKER ? walkSpeedX * 2 : walkSpeedX;
  }

  public int getRateY() {
    return kind == K_FAST_WALKER ? walkSpeedY * 2 : walkSpeedY;
  }

  /**
   * Puts the blast half a frame ahead of the anchor in the facing's horizontal direction and 15
   * pixels up, 3 more for the upward headings 0 and 1. Example: posX 100, frameWidth 12, facing 1
   * gives blastX 94 and blastY posY - 18.
   */
  public void placeBlast() {
    blastX = posX;
    blastY = posY - blastOffsetY;
    blastFacing = direction;
    
    int xOffset = frameWidth >> 1;
    int xMult = (blastFacing == 2 || blastFacing == 1) ? -1 : 1;
    int yOffset = 0;
    if(blastFacing == 0 || blastFacing == 1) yOffset = -1;
    
    blastX += xMult * xOffset;
    blastY += yOffset * 3;

    world.needsInit = true;
  }

  public void turnTo(int dir) {
    // placeBlast runs before direction changes, so the blast still uses the old heading.
    if(world.target == this) {
      placeBlast();
    }
    direction = dir;
    phase = 0;
    frameIndices[direction] = startFrames[kind];
    dirty = true;
    updateFrameSize();
  }

  /**
   * Only walker kinds save their heading, for resumePreviousState and updateMoving to restore.
   * waitStart is not touched here, so the first flip is timed from the last reverseDirection.
   */
  public void beginWait(int dir) {
    if(kind == K_WALKER_A || kind == K_WALKER_B || kind == K_FAST_WALKER) {
      savedDirection = direction;
    }
    frameIndices[0] = startFrames[kind];
    frameIndices[1] = startFrames[kind];
    frameIndices[2] = startFrames[kind];
    frameIndices[3] = startFrames[kind];
    direction = dir;
    phase = 1;
    dirty = true;
    updateFrameSize();
  }

  /**
   * Walks the counter through frameOrder, then adds one stride block per heading position.
   * Example: kind 0, heading 2, counter 2 gives slot 2 + 2*3 = 8, so width = 118 - 106 = 12.
   */
  public int getFrameWidth() {
    // Bitmaps store four directions as repeating strips.
    frameValue = frameIndices[direction];
    if(frameValue >= frameLimits[kind]) {
      frameValue = 0; // Loop the anim index
    }
    frameSlot = frameOrder[kind][frameValue];
    if(direction == 3) {
      frameSlot += facingStride[kind];
    } else if(direction == 2) {
      frameSlot += 2 * facingStride[kind];
    } else if(direction == 1) {
      frameSlot += 3 * facingStride[kind];
    }
    return frameOffsets[kind][frameSlot + 1] - frameOffsets[kind][frameSlot];
  }

  /**
   * Idle pose is always the frame at frameOrder position 1 for the current heading.
   */
  public int getIdleFrameWidth() {
    frameSlot = frameOrder[kind][1];
    if(direction == 3) {
      frameSlot += facingStride[kind];
    } else if(direction == 2) {
      frameSlot += 2 * facingStride[kind];
    } else if(direction == 1) {
      frameSlot += 3 * facingStride[kind];
    }
    return frameOffsets[kind][frameSlot + 1] - frameOffsets[kind][frameSlot];
  }

  public void runPendingAction() {
    if (pendingAction == 0) {
      beginTurnWait();
    } else if (pendingAction == 3) {
      turnTo(direction);
    } else if (pendingAction == 4) {
      beginWait(direction);
    } else if (pendingAction == 1 && (kind != K_FAST_WALKER || phase == 1)) {
      beginStepWait();
    }
    pendingAction = -1;
  }

  public void beginTurnWait() {
    turnsLeft = turnLimit;
    phase = 2;
  }

  public void beginStepWait() {
    stepsLeft = stepLimit;
    phase = 3;
  }

  /**
   * The bounds check looks at the tile the actor stands on before the step; outside the map the
   * position is left unchanged. No wall test happens here, so callers that need one use isBlocked
   * first.
   */
  public void tryMove(int dir) {
    direction = dir;
    updateFrameSize();
    int nextX = nextX(direction, getRateX());
    int nextY = nextY(direction, getRateY());
    int tileX = world.tileMap.screenToRow(posX, posY);
    int tileY = world.tileMap.screenToCol(posX, posY);
    if (!world.tileMap.isInBounds(tileX, tileY)) {
      return;
    }
    setPosition(nextX, nextY);
  }

  /**
   * Only phases 0 and 1 refresh the size, so phases 2 and 3 keep the last width and height.
   * sprites[kind] must be loaded before this runs.
   */
  public void updateFrameSize() {
    if(phase == 0) {
      frameWidth = getFrameWidth();
      frameHeight = sprites[kind].getHeight();
    } else if(phase == 1) {
      frameWidth = getIdleFrameWidth();
      frameHeight = sprites[kind].getHeight();
    }
  }

  /**
   * The frame advances in phase 0 even when no heading is open, so a stuck actor still animates in
   * place.
   */
  public int steerToward(int targetX, int targetY) {
    int dir = chooseDirection(targetX, targetY, 0);
    
    boolean blocked = (dir == -1) | (dir == -2);

    if(phase == 0) {
      advanceFrame();
    }
    
    if(!blocked) {
      direction = dir;
      tryMove(direction);
    }
    
    return dir;
  }

  public boolean isInCameraBounds() {
    // The box compares against the world's dirty rectangle, so an actor outside the area being
    // repainted is skipped.
    if((getScreenX()) > world.dirtyRight) return false;
    if((getScreenRight()) < world.dirtyLeft) return false;
    if((getScreenY()) > world.dirtyBottom) return false;
    if((getScreenBottom()) < world.dirtyTop) return false;
    return true;
  }

  public void drawMarker(Graphics g) {
    // Resets the clip to the whole screen and centres the image on posX with its bottom on posY.
    g.setClip(0, 0, world.screenW, world.screenH);
    int leftX = posX - world.viewX;
    int topY = posY - world.imageHeight(17 + 2) - world.viewY;
    g.drawImage(world.images[17 + 2], leftX, topY, Graphics.TOP | Graphics.HCENTER);
  }

  public void drawEffects(Graphics g) {
    // Ending or even flash ticks show only the marker; while flashOn is set nothing is drawn.
    if(world.endingReached || (world.flashing && world.flashIndex % 2 == 0)) {
      drawMarker(g);
      return;
    }
    
    if(world.flashOn) return;
    
    // The indicator is painted before the slot layers for headings 2 and 1 and after them for 0
    // and 3, so it appears behind or in front of the figure.
    if(world.carrying && (direction == 2 || direction == 1)) {
      drawIndicator(g);
    }

    for(int i = 0; i < world.slotCount; ++i) {
      if(!world.slotActive[i]) continue;
      
      // Each active slot is centred on posX plus a per-slot offset and bottom-aligned on posY,
      // raised by spriteSpans for the current frame.
      int frameIndex = world.slotOffsets[i][world.animFrame];
      heroDirection = world.hero.direction;
      halfWidth = world.tileMap.frameWidth(heroDirection, frameIndex, i) >> 1;
      
      drawX = posX - world.viewX;
      drawX += world.tileMap.frameDraw(direction, i, frameIndex);
      drawX -= halfWidth;
      
      drawY = posY - world.viewY;
      drawY -= world.imageHeight(i + 17 + 5);
      drawY -= world.spriteSpans[i][world.adjustSprite(frameIndex)];
      
      drawHeight = world.imageHeight(i + 17 + 5);
      sourceX = world.tileMap.frameCell(heroDirection, frameIndex, i);
      world.tileMap.drawBox(g, i, sourceX, drawX, drawY, 2 * halfWidth, drawHeight);
    }
    
    if(world.carrying && (direction == 0 || direction == 3)) {
      drawIndicator(g);
    }
  }

  public void drawIndicator(Graphics g) {
    // The clip window is a quarter of the image width doubled, half the image. The image is
    // shifted left by shiftSteps[frameSlot] to choose which part shows: frame 0 for headings 0 and
    // 2, frame 1 for 1 and 3.
    halfWidth = world.imageWidth(17 + 11) >> 2;
    drawHeight = world.imageHeight(17 + 11);
    drawX = world.suitcaseX - world.viewX;
    drawY = world.suitcaseY - world.viewY;
    frameSlot = (direction == 0 || direction == 2) ? 0 : 1;
    int offsetIndex = 0;
    if(direction == 3) offsetIndex = 1; else if(direction == 2) offsetIndex = 2; else if(direction == 1) offsetIndex = 3;
    drawX += world.facingOffsets[offsetIndex];
    g.setClip(drawX, drawY, 2 * halfWidth, drawHeight);
    g.drawImage(world.images[17 + 11], drawX - world.shiftSteps[frameSlot], drawY, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * The hero kind goes through drawEffects without the dirty-rectangle test; other kinds draw only
   * when they overlap it.
   */
  public void draw(Graphics g) {
    if(kind == K_HERO) {
      drawEffects(g);
    } else if(isInCameraBounds()) { 
      g.setClip(getScreenX(), getScreenY(), getScreenRight() - getScreenX(), getScreenBottom() - getScreenY());
      if(phase == 3) {
        // The label shows on odd stepsLeft values, so it blinks once per tick. It is drawn first
        // in black one pixel down-left, then in white on top, and the sprite sits one font line
        // below it.
        if(stepsLeft % 2 == 1) {
          g.setColor(0x000000);
          g.drawString("?", posX - world.viewX - 1, getScreenY() + 1, Graphics.TOP | Graphics.HCENTER);
          g.setColor(0xffffff);
          g.drawString("?", posX - world.viewX, getScreenY(), Graphics.TOP | Graphics.HCENTER);
        }
        drawSprite(g, sprites[kind], getFrameOffsetX(), getScreenY() + world.textFont.getHeight(), frameHeight);
      } else if(phase == 0) {
        drawSprite(g, sprites[kind], getFrameOffsetX(), getScreenY(), frameHeight);
      } else if(phase == 1 || phase == 2) {
        drawSprite(g, sprites[kind], getIdleFrameOffsetX(), getScreenY(), frameHeight);
      }
    }
  }

  public int getBlastScreenX() { return blastX - world.viewX; }

  public int getBlastScreenY() { return blastY - world.viewY; }

  public int getBlastScreenRight() { return blastX + world.imageWidth(17 + 10) - world.viewX; }

  public int getBlastScreenBottom() { return blastY + world.imageHeight(17 + 10) - world.viewY; }

  /**
   * The clip matches the blast image's box so nothing else on the screen is drawn over.
   */
  public void drawBlast(Graphics g) {
    blastLeft = getBlastScreenX();
    blastRight = getBlastScreenRight();
    blastTop = getBlastScreenY();
    blastBottom = getBlastScreenBottom();
    g.setClip(blastLeft, blastTop, blastRight - blastLeft, blastBottom - blastTop);
    g.drawImage(world.images[17 + 10], getBlastScreenX(), getBlastScreenY(), Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Same slot arithmetic as getFrameWidth, but returns where the frame starts in the strip rather
   * than its width.
   */
  public int getFrameOffsetX() {
    frameValue = frameIndices[direction];
    if(frameValue >= frameLimits[kind]) {
      frameValue = 0; // Loop the anim index
    }
    frameSlot = frameOrder[kind][frameValue];
    if(direction == 3) {
      frameSlot += facingStride[kind];
    } else if(direction == 2) {
      frameSlot += 2 * facingStride[kind];
    } else if(direction == 1) {
      frameSlot += 3 * facingStride[kind];
    }
    return frameOffsets[kind][frameSlot];
  }

  public int getIdleFrameOffsetX() {
    frameSlot = frameOrder[kind][1];
    if(direction == 3) {
      frameSlot += facingStride[kind];
    } else if(direction == 2) {
      frameSlot += 2 * facingStride[kind];
    } else if(direction == 1) {
      frameSlot += 3 * facingStride[kind];
    }
    return frameOffsets[kind][frameSlot];
  }

  /**
   * Walker kinds start walking and the watcher starts waiting; the hero kind is only placed.
   * turnTo and beginWait need sprites[kind] loaded.
   */
  public void setup(int kind, int id, int slotX, int slotY, int direction) {
    this.kind = kind;
    dirty = true;
    placeInSlot(world.tileMap.viewWidth, slotX, slotY);
    
    if(kind == K_WALKER_A || kind == K_WALKER_B || kind == K_FAST_WALKER) {
      turnTo(direction);
    } else if(kind == K_WATCHER) {
      beginWait(direction);
    }
  }

  /**
   * Clears world.grabbed, so walkers in updateMoving do not fall straight back into waiting.
   */
  public void resumePreviousState() {
    if(kind == K_WALKER_A || kind == K_WALKER_B || kind == K_FAST_WALKER) {
      turnTo(savedDirection);
    } else if(kind == K_WATCHER) {
      beginWait(direction);
    }
    world.grabbed = false;
  }

  public void update() {
    // Phase 3 is checked before kind, so every kind counts down its steps the same way. With
    // stepLimit 5 and stepDelay 300 the countdown lasts at least five ticks over 300 ms.
    if(phase == 3) {
      if(world.hasPending()) {
        resumePreviousState();
        return;
      }
      
      if(world.now - lastStepTime > stepDelay) {
        tickStep();
        if(stepsLeft == 0) resumePreviousState();
        dirty = true;
      }
    } else if(kind == K_WALKER_A || kind == K_WALKER_B) {
      updateMoving();
    } else if(kind == K_WATCHER) {
      updateWaiting();
    } else if(kind == K_FAST_WALKER) {
      updateTimed();
    }
  }

  /**
   * Flips world.blockFree on every tick, so turnLimit 3 leaves it inverted from where the
   * countdown began.
   */
  public void tickTurn() {
    world.needRedraw = true;
    world.blockFree = !world.blockFree;
    turnsLeft = turnsLeft - 1;
    lastTurnTime = world.now;
  }

  public void tickStep() {
    stepsLeft = stepsLeft - 1;
    lastStepTime = world.now;
  }

  public void updateWaiting() {
    if(phase == 1) { // Anim delay
      // After waitDurations the heading flips and the timer restarts.
      if(world.now - waitStart > waitDurations[kind]) {
        reverseDirection();
        dirty = true;
      }
    } else if(phase == 2) {
      // When the count reaches zero, turnTo restarts walking in the same heading.
      if(world.now - lastTurnTime > turnDelay) {
        tickTurn();
        if(turnsLeft == 0) {
          turnTo(direction);
        }
        dirty = true;
      }
    } else if(phase == 0) {
      // Only the current world.target chases; any other watcher in phase 0 returns to waiting.
      if(world.target != this) {
        beginWait(direction);
        return;
      }
      if(world.now - lastFrameTime > moveIntervals[kind]) {
        // Steer toward the hero's tile.
        int dir = steerToward(world.tileMap.screenToRow(world.hero.posX, world.hero.posY),
            world.tileMap.screenToCol(world.hero.posX, world.hero.posY));
        // -1 means the watcher already stands on the hero's tile; a blocked move gives -2 and
        // costs no time.
        if(dir == -1) {
          world.addTime(-1);
        }
        world.turnPending = true;
        world.needsInit = true;
        dirty = true;
      }
    }
  }

  public void advanceBlast() {
    // Moves 15 by 10 pixels per call in the signs nextX and nextY use for the same heading.
    int xDir = (blastFacing == 2 || blastFacing == 1) ? -1 : 1;
    int yDir = (blastFacing == 0 || blastFacing == 1) ? -1 : 1;
    blastX += xDir * blastSpeedX;
    blastY += yDir * blastSpeedY;
  }

  public void updateTimed() {
    if(phase == 0) {
      checkTile(getSpeedX(), getSpeedY());
      if(world.now - lastFrameTime > moveIntervals[kind]) {
        advanceFrame();
        tryMove(direction);
        dirty = true;
        
        // Stops on the hero's tile only while world.hasPending() holds, raising forceWarning until
        // the tiles part.
        if(this.sharesTileWith(world.hero) && world.hasPending()) {
          world.forceWarning = true;
          beginWait(direction);
        }
      }
    } else if(phase == 1) {
      // Each flip counts against repeatCount; after 2 flips needsInit is raised and the count
      // restarts. The walk resumes only on a flip tick when the hero's tile is left.
      if(world.now - waitStart > waitDurations[kind]) {
        reverseDirection();
        remainingRepeats = remainingRepeats - 1;
        
        if(remainingRepeats == 0) {
          remainingRepeats = repeatCount;
          world.needsInit = true;
        }
        
        dirty = true;
        
        if(!this.sharesTileWith(world.hero)) {
          world.forceWarning = false;
          turnTo(savedDirection);
        }
      }
    }
  }

  public boolean tileTriggered = false;

  /**
   * Reads levelMaps without a bounds check, so the actor's current tile must lie inside the map.
   * Tile values 100, 101, 102 and 103 turn the actor to headings 3, 0, 1 and 2 once it is within
   * one step of the tile centre.
   */
  public void checkTile(int speedX, int speedY) {
    int tileX = world.tileMap.screenToRow(posX, posY);
    int tileY = world.tileMap.screenToCol(posX, posY);
    byte triggerTile = world.levelMaps[world.level][tileX][tileY];

    if(!tileTriggered) {
      if(triggerTile == 100 && isNearTileCenter(speedX, speedY)) turnTo(3);
      else
      if(triggerTile == 101 && isNearTileCenter(speedX, speedY)) turnTo(0);
      else
      if(triggerTile == 102 && isNearTileCenter(speedX, speedY)) turnTo(1);
      else
      if(triggerTile == 103 && isNearTileCenter(speedX, speedY)) turnTo(2);
      // A turn is made once per visit: the flag stays set until the actor leaves the marker's tile.
      tileTriggered = triggerTile >= 100 && triggerTile <= 103 && isNearTileCenter(speedX, speedY);
    } else {
      // The flag clears only on a tile outside 100 to 103, so standing on the marker tile cannot
      // trigger a second turn.
      tileTriggered = triggerTile >= 100 && triggerTile <= 103;
    }
  }

  public void updateMoving()
  {
    // While world.grabbed is set, kinds 0 and 2 wait in phase 1. Releasing it resumes the saved
    // heading.
    if(world.grabbed && phase == 0) {
      beginWait(direction);
    }
    else if(!world.grabbed && phase == 1) {
      turnTo(savedDirection);
    }
    if(phase == 0) {
      checkTile(getSpeedX(), getSpeedY());
      if(world.now - lastFrameTime > moveIntervals[kind]) {
        advanceFrame();
        tryMove(direction);
        dirty = true;
        // Touching the hero sets world.grabbed, which stops the walk on the next update.
        if(sharesTileWith(world.hero) && world.slotsAlternate()) {
          world.grabTime = world.now;
          world.grabbed = true;
        }
      }
    } else if(phase == 1) { // This is a state for the anim delay
      if(world.now - waitStart > waitDurations[kind]) {
        reverseDirection();
        dirty = true;
      }
    }
  }

  /**
   * Within one step of the tile's anchor point: with speeds 3 and 2, posX may be at most 3 and
   * posY at most 2 pixels off.
   */
  public boolean isNearTileCenter(int speedX, int speedY) {
    cellX = world.tileMap.screenToRow(posX, posY);
    cellY = world.tileMap.screenToCol(posX, posY);
    tileCenterX = world.tileMap.isoXNext(world.tileMap.viewWidth, cellX, cellY);
    tileCenterY = world.tileMap.isoYNext(cellX, cellY);
    if(Math.abs(posX - tileCenterX) <= speedX && Math.abs(posY - tileCenterY) <= speedY) {
      return true;
    }
    return false;
  }

  /**
   * Maps 0 to 3 and 1 to 2 and back, which keeps the horizontal sign and reverses the vertical
   * one; this is not oppositeDirection.
   */
  public void reverseDirection()
  {
    if(world.target == this && !world.grabbed) {
      world.blockFree = true;
      world.needRedraw = true;
    }
    if(direction == 0) {
      direction = 3;
    } else if(direction == 3) {
      direction = 0;
    } else if(direction == 1) {
      direction = 2;
    } else if(direction == 2) {
      direction = 1;
    }
    updateFrameSize();
    // Restarts the wait, so the next flip comes a full waitDurations later.
    waitStart = world.now;
  }

  /**
   * For kind 0 the counter runs 0, 1, 2, 3, 0, and frameOrder turns it into frames 0, 1, 2, 1. For
   * the target, each third time the counter hits loopFrames for the heading it places a blast.
   */
  public void advanceFrame()
  {
    if(world.target == this) {
      world.blockFree = false;
    }
    frameIndices[direction] = frameIndices[direction] + 1;
    if(frameIndices[direction] >= frameLimits[kind]) {
      frameIndices[direction] = 0; // Loop the anim index
    }
    if(this == world.target) {
      if(frameIndices[direction] == loopFrames[direction]) {
        loopCount++;
        if(loopCount == loopLimit) {
          loopCount = 0;
          placeBlast();
        }
      }
    }
    lastFrameTime = world.now;
    updateFrameSize();
  }

  /**
   * Blast pacing for the target: loopCount counts hits of loopFrames[direction] and resets at
   * loopLimit.
   */
  public int loopLimit   = 3;
  public int loopCount   = 0;
  public int[] loopFrames = { 2, 0, 0, 2 };
}
