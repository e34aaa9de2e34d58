/*
 * Runs an isometric tile game on a MIDP Canvas: a hero steps over a TileMap carrying a suitcase
 * and up to four slot items, dodges actors that can grab it, and races a draining timer bar over
 * four levels. runLoop orders each frame: handleInput sets pendingAction, updateBobs reacts to the
 * hero's cell and may end the run, updateTarget and updateActor drive the actors, presentFrame
 * moves the hero and repaints, and frameDelay paces the loop. The off-screen buffer holds the map
 * background; paint copies it and, while midlet.busy is true, draws actors and HUD on top. Modal
 * loops clear midlet.busy and draw into the buffer themselves. setSize must run before any
 * drawing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import belmevex.BelmeVex;

public final class GameCanvas
extends Canvas {

    /**
     * Owning midlet, used for music, settings, pause handling and the busy flag that decides
     * whether paint draws actors and HUD.
     */
    public BelmeVex midlet = null;
    /**
     * Replaced on every loadLevel; flushScreen and renderFrame return early while it is null.
     */
    public TileMap tileMap = null;
    /**
     * Helper Actor used only to call loadSprite and setWaitDuration in setupLevelActors; this
     * class does not add it to the draw list.
     */
    public Actor spriteLoader = null;

    /**
     * Lives at the start of a game; resetState copies it into lives. drawLives shows lives - 1
     * icons, so 3 lives show two.
     */
    public int startLives = 3;
    public int lives = this.startLives;
    /**
     * mode is modeMain during play and modeInventory while runInventory runs; drawHud draws the
     * timer icon only in main mode.
     */
    public int modeMain = 0;
    public int modeInventory = 1;
    public int mode = this.modeMain;
    /**
     * Negative device key codes: keyPressed stores code -n in actionHeld[n], so keyFire -5 is
     * actionHeld[5]. keySelect and keyBack are positive and go to keyHeld.
     */
    public int keyUp = -1;
    public int keyDown = -2;
    public int keyLeft = -3;
    public int keyRight = -4;
    public int keySoftLeft = -6;
    public int keySoftRight = -7;
    public int keyFire = -5;
    public int keySelect = 21;
    public int keyBack = 22;
    /**
     * Game action values. They serve as pendingAction values, which applyMove maps to directions
     * (up 0, left 1, down 2, right 3), and are also passed straight to isKeyHeld, where, being
     * positive, they read keyHeld at those indices.
     */
    public int gameUp = 1;
    public int gameDown = 6;
    public int gameLeft = 2;
    public int gameRight = 5;
    public boolean sizeKnown = true;
    public boolean paused = false;
    /**
     * Dirty rectangle in screen pixels. flushScreen clamps it to the buffer; refreshScreen sets it
     * to the whole screen and updateActor to the union of the target's old and new area bounds.
     */
    public int dirtyLeft;
    public int dirtyTop;
    public int dirtyRight;
    public int dirtyBottom;
    /**
     * World-to-screen offsets: setView picks them so that a given cell's iso point lands on
     * centerX, centerY, and screen x is world x minus viewX.
     */
    public int viewX;
    public int viewY;
    public int level = 0;
    /**
     * Per-level tile code lists that loadLevel hands to the TileMap constructor, one array each
     * for levels 0 to 3.
     */
    public int[] mapTiles0 = new int[]{8, 13, 14, 1, 5, 12, 15, 33, 32};
    public int[] mapTiles1 = new int[]{12, 2, 3, 4, 5, 7, 8, 10, 33, 32};
    public int[] mapTiles2 = new int[]{16, 17, 18, 19, 31, 20, 21, 22, 23, 24};
    public int[] mapTiles3 = new int[]{25, 26, 30, 27, 28, 29};
    /**
     * Requests a full background redraw; presentFrame honours it once per frame and clears it.
     */
    public boolean needRedraw = false;
    /**
     * Pixels per hero step along x and y, set by setTileScale; steerHero and shiftSuitcase add or
     * subtract them.
     */
    public int scaleX;
    public int scaleY;
    /**
     * Scratch values for updateTarget's squared-distance search; bestDist is reset to 10,000,000
     * on each pass.
     */
    public int deltaX;
    public int deltaY;
    public int bestDist;
    public int dist2;
    /**
     * grabbed is set when the target starts a grab. updateTarget clears it only when no target is
     * left and more than grabTimeout (10,000 ms) has passed since grabTime; resetLevel and
     * loadLevel clear it as well.
     */
    public boolean grabbed = false;
    public long grabTime;
    public long grabTimeout = 10000;
    /**
     * runLoop copies blockFree into wasBlockFree at the start of every frame. updateActor sets
     * justReleased when blockFree has gone from true to false during the frame, so the target's
     * bounds are merged into the dirty rectangle one more time.
     */
    public boolean blockFree = true;
    /**
     * repeatGrabSound uses these two to pace sound 1.
     */
    public long grabSoundInterval = 700;
    public long lastGrabSoundTime;
    public boolean wasBlockFree;
    public boolean justReleased;
    /**
     * When set and a target exists, runLoop runs tickHeld once and then clears it.
     */
    public boolean turnPending = false;
    /**
     * Warning flash: four steps of 250 ms each, about one second. updateBobs sets flashOn on steps
     * 0 and 2, which gives on, off, on, off.
     */
    public int flashFrames = 4;
    public int flashIndex = 0;
    public long flashInterval = 250;
    public long lastFlashTime;
    public boolean flashing = false;
    public boolean gameOver = false;
    /**
     * Idle warning: checkIdle starts it once no slot has been active for 3000 ms past
     * lastBlinkTime. tickWarning then counts blinkCount (4) blinks, at least 200 ms apart, before
     * resetting.
     */
    public long idleTime = 3000;
    public long blinkInterval = 200;
    public long lastBlinkTime = 0;
    public boolean idleActive = false;
    public int blinkCount = 4;
    public int blinksLeft = this.blinkCount;
    /**
     * Default lies far below any screen. slideBob lowers it to one tile above the hero while
     * sinking and then restores 10000.
     */
    public int slideClipBottom = 10000;
    /**
     * Read together with needsInit in updateBobs: when both are set, the flash starts and a timer
     * segment is lost even without a blocking target.
     */
    public boolean forceWarning = false;
    /**
     * While this is true, updateBobs runs the warning check once and then clears it.
     */
    public boolean needsInit = true;
    /**
     * Edge latches: each is set when the hero enters a box, home or switch cell and cleared once
     * the hero stands on a cell of another kind, so each event fires once per visit.
     */
    public boolean onBlockTile = false;
    public boolean onHomeTile = false;
    /**
     * True while the hero holds the suitcase. placeSuitcase positions it, level exits require it,
     * and hasPending counts it as something an actor can grab for.
     */
    public boolean carrying = false;
    public boolean onSwitchTile = false;
    /**
     * Set by playEnding.
     */
    public boolean endingReached = false;
    /**
     * Scratch values that leftLimit and rightLimit write for each active slot.
     */
    public int heroDir;
    public int slotTile;
    public int leftDelta;
    public int rightDelta;
    public int slotSpan;
    public int halfSpan;
    /**
     * Suitcase top-left in world pixels. placeSuitcase sets it, and shiftSuitcase and slideBob
     * move it in step with the hero.
     */
    public int suitcaseX;
    public int suitcaseY;
    /**
     * Indexed prompt strings; drawMessage treats null as no text and unpauses instead of drawing.
     */
    public String[] texts;
    /**
     * Hero cell saved by snapshotCell when the view is re-centred.
     */
    public int lastTileCol;
    public int lastTileRow;
    /**
     * Four slot items. slotActive marks an item the hero carries; slotPicked marks one taken off
     * the map but not carried, which runInventory offers. An item with both flags false lies on
     * the map at slotCols, slotRows.
     */
    public int slotCount = 4;
    public boolean[] slotActive = new boolean[this.slotCount];
    public boolean[] slotPicked = new boolean[this.slotCount];
    /**
     * fallDelay is baseDelay plus slotDelays of each active slot. With slots 0 and 2 active it is
     * 5000 + 10000 + 20000 = 35000 ms between timer-bar losses.
     */
    public long baseDelay = 5000;
    public long[] slotDelays = new long[]{10000, 10000, 20000, 4000};
    /**
     * When every slot is active, updateBobs adds one bar segment every bobInterval (5000 ms)
     * instead of draining. lastSlotTime and lastBobTime time the two cases.
     */
    public long bobInterval = 5000;
    public long lastSlotTime;
    public long lastBobTime;
    public Actor hero = null;
    /**
     * Map cell of each slot item while it lies on the map; set to -1 when the hero picks it up.
     */
    public int[] slotCols = new int[this.slotCount];
    public int[] slotRows = new int[this.slotCount];
    public int[] slotSteps = new int[]{3, 3, 3, 1};
    /**
     * Walk animation length: nextFrame cycles animFrame from 0 to animFrames - 1, and
     * restartWalkCycle resets it to animStart.
     */
    public int animFrames = 4;
    /**
     * One row per slot and one column per walk frame: the sprite frame of each slot that leftLimit
     * and rightLimit measure, read as slotOffsets[slot][animFrame].
     */
    public int[][] slotOffsets = new int[][]{{0, 1, 2, 1}, {0, 1, 2, 1}, {0, 1, 2, 1}, {0, 0, 0, 0}};
    public int animFrame = 1;
    public int[][] offsetTable = new int[][]{{0, 11, 20, 28, 40, 49, 56, 63, 72, 84, 92, 100, 112}, {0, 8, 18, 32, 41, 52, 67, 82, 93, 102, 116, 126, 134}, {0, 14, 27, 40, 54, 68, 82, 96, 110, 123, 137, 150, 164}, {0, 13, 26, 39, 52}};
    public int animStart = 1;
    public int[][] spriteSpans = new int[][]{{0, 0, 0, 0, 0, 0}, {9, 10, 10, 9, 10, 10}, {3, 4, 3, 4, 4, 4}, {22, 23, 22, 23, 24, 23}};
    public int[][] bobDeltas = new int[][]{{0, -1, 0, 1, 0, 0, -1, 0, 0, 0, 0, 2}, {1, -1, -1, 0, -1, -1, -1, 1, 1, 0, 1, 1}, {-1, -2, -1, 1, -1, 0, -1, 2, -1, 1, 2, 2}, {-1, -1, 0, 0, 0, 0, -1, 1, 0, 2, 0, 0}};
    /**
     * Start offsets per direction. tileRowSpan returns the gap to the next entry: 10, 16 or 14 for
     * directions 0 to 2.
     */
    public int[] segmentStarts = new int[]{0, 10, 26, 40};
    public int yOffset = 0;
    public int[] slotBuffer = new int[4];
    /**
     * Cell where the suitcase was dropped, or -1 while it is carried or has not been dropped.
     */
    public int suitcaseCol = -1;
    public int suitcaseRow = -1;
    public int[] shiftSteps = new int[]{0, 8, 16};
    /**
     * Indexed by facing in leftEdge: direction 0 uses -2, 3 uses -3, 2 uses 2 and 1 uses 0.
     */
    public int[] facingOffsets = new int[]{-2, -3, 2, 0};
    public int levelCount = 4;
    /**
     * One byte grid per level, indexed [level][col][row]. spawnBob, isLevelExit and updateBobs
     * read cell codes here, updateBobs writes them, and unloadLevel can release a level's grid.
     */
    public byte[][][] levelMaps = new byte[this.levelCount][][];
    /**
     * Fixed pool of four actors, with actorActive marking the live ones. setupLevelActors creates
     * entries lazily and spawnBob reuses them.
     */
    public static int maxActors = 4;
    public Actor[] actors = new Actor[maxActors];
    public boolean[] actorActive = new boolean[maxActors];
    /**
     * Hero plus active actors, sorted by sortBobs before each render. drawSplit is one past the
     * last on-screen entry after sorting, and addToDraw resets it to 0.
     */
    public int drawCount;
    public Actor[] drawList = new Actor[100];
    public int drawSplit = 0;
    /**
     * Spawn cell used by placeHero when fromStart is true.
     */
    public int spawnCol;
    public int spawnRow;
    /**
     * The target's sight area in cells, half-open, as set by computeBounds.
     */
    public int areaLeft;
    public int areaTop;
    public int areaRight;
    public int areaBottom;
    /**
     * The same area projected to screen pixels, used for the dirty rectangle.
     */
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    /**
     * Side of the square sight area. areaTable is its reach pattern for facing 0; scoreLine
     * rotates it for the other facings.
     */
    public int areaSize = 3;
    public Actor target = null;
    public int[][] areaTable = new int[][]{{1, 1, 1}, {1, 1, 1}, {0, 1, 0}};
    /**
     * Where spawnBob resumes its scan of the visible cells.
     */
    public int scanCol;
    public int scanRow;
    /**
     * Set when the actor pool must be refreshed; runLoop rebuilds it after presenting the frame.
     */
    public boolean rebuildRequested = false;
    /**
     * Indexed in reverse: level L uses levelSolved[levelCount - 1 - L], so level 0 uses entry 3.
     */
    public boolean[] levelSolved = new boolean[this.levelCount];
    /**
     * Movement chosen by handleInput for this frame: one of the game action values, or noAction.
     */
    public int pendingAction = noAction;
    /**
     * Set by handleInput; runLoop opens settings after input handling and stops sound 1 first.
     */
    public boolean settingsRequested = false;
    /**
     * Target area bounds before (prev) and after (cur) an actor update. isOutOfView also writes
     * prev*.
     */
    public int prevLeft;
    public int prevTop;
    public int prevRight;
    public int prevBottom;
    public int curLeft;
    public int curTop;
    public int curRight;
    public int curBottom;
    public boolean flashOn = false;
    public boolean dirty = false;
    /**
     * Timer bar: barSegments (10) segments of barSegW (4) px and barH (6) px tall, so it is 40 px
     * wide. barCur is the number of segments left.
     */
    public int barSegW = 4;
    public int barSegments = 10;
    public int barH = 6;
    public int barCur = this.barSegments;
    /**
     * frameDelay clears this when the loop falls behind. While it is false, drawImageAt,
     * drawShape, drawRoundShape, clearScreen and repaintCanvas do nothing.
     */
    public boolean canDraw;
    /**
     * Buffer size, at most the canvas size. offsetX and offsetY centre the buffer on the canvas;
     * centerX and centerY are half the buffer size.
     */
    public int screenW;
    public int screenH;
    public int centerX;
    public int centerY;
    public int offsetX;
    public int offsetY;
    /**
     * Off-screen image holding the background and modal panels; paint copies it to the screen
     * first.
     */
    public Image buffer;
    public Graphics bufGraphics;
    /**
     * setSize derives these from glyphOffsets, the start x of each glyph in a font strip image.
     * Row 0 has 27 offsets and so 26 widths; row 1 has 30 offsets and 29 widths.
     */
    public int[][] glyphWidths;
    public int[][] glyphOffsets = new int[][]{{0, 11, 20, 31, 43, 52, 62, 75, 85, 94, 106, 116, 124, 135, 146, 160, 170, 184, 194, 201, 211, 221, 230, 242, 251, 260, 272}, {0, 6, 11, 16, 22, 27, 32, 38, 44, 46, 50, 55, 59, 67, 73, 79, 84, 90, 95, 99, 105, 111, 117, 125, 131, 137, 143, 145, 150, 152}};
    public Font curFont;
    public Font textFont;
    public int halfLineH;
    /**
     * Graphics anchor chosen by drawText.
     */
    public int anchor;
    /**
     * Sentinel meaning no movement this frame.
     */
    public static int noAction = -4500;
    /**
     * Held flags: keyHeld covers key codes 0 to 99 and actionHeld covers -1 to -99 by negation. A
     * flag stays set until the key is released or cleared, so a held direction repeats every
     * frame.
     */
    public boolean[] keyHeld = new boolean[100];
    public boolean[] actionHeld = new boolean[100];
    /**
     * Image store by fixed index. loadBobImage fills an entry, and the unload methods null it for
     * garbage collection.
     */
    public Image[] images = new Image[100];
    /**
     * Frame pacing state for startTimer and frameDelay. now is the time stamp of the current frame
     * in runLoop and slideBob.
     */
    public long frameCredit;
    public long now;
    public long lastFrameTime;
    /**
     * Ten sound slots, each with a player, its source stream and its volume control. currentSound
     * is the slot last started, or 0 when none, and soundPriority decides whether a new sound may
     * interrupt it.
     */
    public int[] soundPriority = new int[10];
    public InputStream[] soundStreams = new InputStream[10];
    public int currentSound = 0;
    public VolumeControl[] volumeControls = new VolumeControl[10];
    public Player[] players = new Player[10];
    /**
     * Volume the game passes to playSound; 0 makes playSound refuse to play.
     */
    public int soundLevel = 40;
    /**
     * Angle tables from 0 to 360 degrees, scaled to ±128 and filled by initTrig.
     */
    public int[] sinTable = new int[361];
    public int[] cosTable = new int[361];

    /**
     * Records that the size is no longer known and logs it. The buffer is resized only by setSize,
     * not here.
     */
    public final void sizeChanged(int w, int h) {
        this.sizeKnown = false;
        System.out.println("w=" + w + " h=" + h);
    }

    /**
     * Only the midlet and spriteLoader are set here. buffer and bufGraphics stay null until setSize
     * runs, and flushScreen and setFont need them.
     */
    public GameCanvas(BelmeVex midlet) {
        this.midlet = midlet;
        this.spriteLoader = new Actor(this);
    }

    /**
     * The platform calls this when the canvas is hidden, and the game pauses.
     */
    public final void hideNotify() {
        this.pauseGame();
    }

    /**
     * Nothing resumes here; the loops call resumeGame on every pass.
     */
    public final void showNotify() {
    }

    public final void pauseGame() {
        if (!this.paused) {
            this.paused = true;
        }
    }

    /**
     * Called at the top of every game and modal loop. While paused it hands control to
     * midlet.waitForKey. In this class only drawMessage clears paused, and only when texts is
     * null.
     */
    public final void resumeGame() {
        if (this.paused) {
            this.midlet.waitForKey();
        }
    }

    /**
     * paint draws this over everything while paused: a white screen with texts[29] one line above
     * centre and texts[30] below it.
     */
    public final void drawMessage(Graphics g) {
        if (this.texts == null) {
            this.paused = false;
            return;
        }
        g.setColor(16777215);
        g.setClip(0, 0, this.screenW, this.screenH);
        g.fillRect(0, 0, this.screenW, this.screenH);
        g.setColor(0);
        this.drawText(g, 0, this.centerX, this.centerY - this.textFont.getHeight(), this.texts[29], 0);
        // When the language code is not the literal "F", texts[30] is split after its 13th
        // character onto two lines, so it must hold at least 13 characters; otherwise it goes on
        // one line.
        if (this.midlet.languageCodes[this.midlet.language - 1] != "F") {
            this.drawText(g, 0, this.centerX, this.centerY, this.texts[30].substring(0, 13), 0);
            this.drawText(g, 0, this.centerX, this.centerY + this.textFont.getHeight(), this.texts[30].substring(13), 0);
            return;
        }
        this.drawText(g, 0, this.centerX, this.centerY, this.texts[30], 0);
    }

    // Orders the draw list by map cell so that actors are drawn back to front.
    public final void sortBobs() {
        for (int i = 0; i < this.drawCount; ++i) {
            int col1 = this.tileMap.screenToRow(this.drawList[i].posX, this.drawList[i].posY);
            int row1 = this.tileMap.screenToCol(this.drawList[i].posX, this.drawList[i].posY);
            for (int k = i; k < this.drawCount; ++k) {
                int col2 = this.tileMap.screenToRow(this.drawList[k].posX, this.drawList[k].posY);
                int row2 = this.tileMap.screenToCol(this.drawList[k].posX, this.drawList[k].posY);
                // Order key: the screenToRow value, then the screenToCol value, then posY. Each
                // pass swaps the smallest remaining entry into place i, so the sort is quadratic
                // in drawCount.
                if (col2 < col1 || col2 == col1 && row2 < row1 || col2 == col1 && row2 == row1 && this.drawList[k].posY < this.drawList[i].posY) {
                    Actor tmp = this.drawList[k];
                    this.drawList[k] = this.drawList[i];
                    this.drawList[i] = tmp;
                    col1 = col2;
                    row1 = row2;
                }
            }
            // Entry i is final after the inner loop, so drawSplit ends as one past the last
            // on-screen entry in sorted order.
            if (this.drawList[i].isOnScreen()) {
                this.drawSplit = i + 1;
            }
        }
    }

    public final void flushScreen() {
        if (this.tileMap == null) {
            return;
        }
        this.dirty = true;
        // Clamping keeps the fill inside the buffer, since a rectangle from updateActor can reach
        // past the screen.
        this.dirtyLeft = Math.max(this.dirtyLeft, 0);
        this.dirtyTop = Math.max(this.dirtyTop, 0);
        this.dirtyRight = Math.min(this.dirtyRight, this.screenW);
        this.dirtyBottom = Math.min(this.dirtyBottom, this.screenH);
        if (this.dirty) {
            // Levels 0 and 1 clear to pure blue (0x0000FF); the others clear to black.
            if (this.level == 0) {
                this.bufGraphics.setColor(255);
            } else if (this.level == 1) {
                this.bufGraphics.setColor(255);
            } else {
                this.bufGraphics.setColor(0);
            }
            this.bufGraphics.setClip(this.dirtyLeft, this.dirtyTop, this.dirtyRight - this.dirtyLeft, this.dirtyBottom - this.dirtyTop);
            this.bufGraphics.fillRect(this.dirtyLeft, this.dirtyTop, this.dirtyRight - this.dirtyLeft, this.dirtyBottom - this.dirtyTop);
            this.dirty = false;
        }
        // The clip set above stays in force, so tiles are drawn only inside the dirty rectangle
        // unless tileMap.paint sets its own.
        this.tileMap.paint(this.bufGraphics);
    }

    /**
     * force also pushes the buffer to the screen at once through serviceRepaints. updateBobs
     * relies on this before slideBob, and playEnding before its busy wait.
     */
    public final void refreshScreen(boolean force) {
        this.dirtyLeft = 0;
        this.dirtyTop = 0;
        this.dirtyRight = this.screenW;
        this.dirtyBottom = this.screenH;
        this.flushScreen();
        if (force) {
            this.repaint(this.offsetX, this.offsetY, this.screenW, this.screenH);
            this.serviceRepaints();
        }
    }

    /**
     * The step is factor half-tiles: with halfTileWidth 16 and halfTileHeight 8, factor 1 gives
     * scaleX 16 and scaleY 8, so one step moves one cell diagonally on screen.
     */
    public final void setTileScale(int factor) {
        this.scaleX = factor * this.tileMap.halfTileWidth;
        this.scaleY = factor * this.tileMap.halfTileHeight;
    }

    /**
     * Picks the active kind 1 actor nearest the hero by squared pixel distance, then runs the grab
     * logic. Example: hero at (100,50) and actor at (130,90) give 30² + 40² = 2500. An actor at
     * 10,000,000 or more (about 3162 px) is not chosen.
     */
    public final void updateTarget() {
        Actor oldTarget = this.target;
        this.target = null;
        boolean targetChanged = false;
        this.bestDist = 10000000;
        for (int i = 0; i < maxActors; ++i) {
            if (!this.actorActive[i] || this.actors[i].kind != 1 || this.actors[i] == this.target) continue;
            this.deltaX = this.actors[i].posX - this.hero.posX;
            this.deltaY = this.actors[i].posY - this.hero.posY;
            this.dist2 = this.deltaX * this.deltaX + this.deltaY * this.deltaY;
            if (this.dist2 >= this.bestDist) continue;
            this.target = this.actors[i];
            this.bestDist = this.dist2;
        }
        if (this.target != oldTarget) {
            targetChanged = true;
        }
        if (this.target == null && this.now - this.grabTime > this.grabTimeout) {
            this.grabbed = false;
        }
        // When the target changes, the old one gets action 4. While a grab is on, the new one
        // takes over with action 3 and a fresh blast position, and nothing else runs this frame.
        if (targetChanged) {
            if (oldTarget != null) {
                oldTarget.pendingAction = 4;
            }
            if (this.target != null && this.grabbed) {
                this.target.pendingAction = 3;
                this.target.placeBlast();
            }
            this.needRedraw = true;
            return;
        }
        // With the same target, a running grab re-sends action 3 whenever the target is back in
        // phase 1. Otherwise a grab starts only if the hero holds something (the suitcase or an
        // active slot) and its cell lies in the target's sight area.
        if (this.target != null) {
            if (this.grabbed) {
                if (this.target.phase == 1) {
                    this.target.pendingAction = 3;
                }
            } else if (this.hasPending() && this.inTargetSight(this.tileMap.screenToRow(this.hero.posX, this.hero.posY), this.tileMap.screenToCol(this.hero.posX, this.hero.posY))) {
                this.grabbed = true;
                this.grabTime = this.now;
                this.target.pendingAction = 0;
            }
        }
    }

    /**
     * Column step for a direction code: 0 decreases the column, 2 increases it, and 1 and 3 leave
     * it unchanged. stepY does the same for rows with codes 1 and 3.
     */
    public final int stepX(int col, int dir) {
        if (dir == 0) {
            return col - 1;
        }
        if (dir == 2) {
            return col + 1;
        }
        return col;
    }

    public final int stepY(int row, int dir) {
        if (dir == 1) {
            return row - 1;
        }
        if (dir == 3) {
            return row + 1;
        }
        return row;
    }

    public final void dropAll() {
        for (int i = 0; i < this.slotCount; ++i) {
            if (!this.slotActive[i]) continue;
            this.slotActive[i] = false;
            // Dropped slots become picked but inactive, so they show in the runInventory panel again.
            this.slotPicked[i] = true;
        }
        this.needRedraw = true;
        // The sound effect is wrapped in calls to midlet.playMusic(2) and playMusic(1).
        this.midlet.playMusic(2);
        this.playSound(2, 1, this.soundLevel, 1);
        this.midlet.playMusic(1);
    }

    // Puts every active slot down on a random free cell next to the hero.
    public final void scatterSlots() {
        boolean done = false;
        // The hero's cell is read once, so every slot lands next to the same cell.
        int col = this.tileMap.screenToRow(this.hero.posX, this.hero.posY);
        int row = this.tileMap.screenToCol(this.hero.posX, this.hero.posY);
        int i = 0;
        while (!done) {
            // Retries random directions until the neighbour is in bounds, not blocked and not a
            // hole; the loop ends only once such a neighbour is drawn. Adding i shifts the
            // direction for each slot.
            while (this.slotActive[i]) {
                Random random = new Random(System.currentTimeMillis());
                int dir = (Math.abs(random.nextInt()) + i) % 4;
                int targetCol = this.stepX(col, dir);
                int targetRow = this.stepY(row, dir);
                if (!this.tileMap.isInBounds(targetCol, targetRow) || this.tileMap.isBlocked(targetCol, targetRow) || this.tileMap.isHole(targetCol, targetRow)) continue;
                this.slotCols[i] = targetCol;
                this.slotRows[i] = targetRow;
                // With both flags false, the item is back on the map at slotCols, slotRows.
                this.slotActive[i] = false;
                this.slotPicked[i] = false;
            }
            ++i;
            if (i != this.slotCount) continue;
            done = true;
        }
        // Setting onBlockTile keeps updateBobs from offering a pickup until the hero has left box
        // cells.
        this.onBlockTile = true;
        this.needRedraw = true;
        this.midlet.playMusic(2);
        this.playSound(2, 1, this.soundLevel, 1);
        this.midlet.playMusic(1);
    }

    public final boolean noSlotsActive() {
        for (int i = 0; i < this.slotCount; ++i) {
            if (!this.slotActive[i]) continue;
            return false;
        }
        return true;
    }

    /**
     * True when the hero holds something an actor can grab for: the suitcase or any active slot.
     */
    public final boolean hasPending() {
        if (this.carrying) {
            return true;
        }
        if (!this.noSlotsActive()) {
            return true;
        }
        return false;
    }

    public final boolean allSlotsActive() {
        for (int i = 0; i < this.slotCount; ++i) {
            if (this.slotActive[i]) continue;
            return false;
        }
        return true;
    }

    public final boolean slotsAlternate() {
        boolean sameState = true;
        int i = 1;
        while (sameState && i < this.slotCount) {
            sameState = this.slotActive[i - 1] == this.slotActive[i];
            ++i;
        }
        if (sameState && (this.slotActive[0] || sameState || !this.carrying)) {
            return false;
        }
        return true;
    }

    /**
     * Updates one pooled actor. For the target, the area bounds are saved before the update and
     * merged with the new bounds after it, so flushScreen redraws both where the area was and
     * where it is. Example: old left 10 and right 40 with new left 20 and right 60 give a dirty
     * span of 10 to 60.
     */
    public final void updateActor(int i) {
        if (this.actorActive[i]) {
            Actor a = this.actors[i];
            if (a == this.target && (this.blockFree || this.justReleased)) {
                this.prevLeft = this.boundLeft;
                this.prevTop = this.boundTop;
                this.prevRight = this.boundRight;
                this.prevBottom = this.boundBottom;
            }
            a.runPendingAction();
            a.update();
            if (a.dirty) {
                if (a == this.target && a.phase != 0) {
                    this.computeBounds();
                    // blockFree turning false during this frame marks a release, so the bounds are
                    // merged one more time below.
                    if (this.wasBlockFree && !this.blockFree) {
                        this.justReleased = true;
                        this.wasBlockFree = false;
                    }
                }
                if (a == this.target && (this.blockFree || this.justReleased)) {
                    this.curLeft = this.boundLeft;
                    this.curTop = this.boundTop;
                    this.curRight = this.boundRight;
                    this.curBottom = this.boundBottom;
                    this.dirtyLeft = Math.min(this.prevLeft, this.curLeft);
                    this.dirtyTop = Math.min(this.prevTop, this.curTop);
                    this.dirtyRight = Math.max(this.prevRight, this.curRight);
                    this.dirtyBottom = Math.max(this.prevBottom, this.curBottom);
                }
                // justReleased is consumed once the target has been updated in a non-zero phase.
                if (a == this.target && a.phase != 0) {
                    this.justReleased = false;
                }
                a.dirty = false;
            }
        }
    }

    /**
     * Converts the static blast point, shifted down by blastOffsetY, to a cell and reports whether
     * that cell is blocked.
     */
    public final boolean isAheadBlocked() {
        int col = this.tileMap.screenToRow(Actor.blastX, Actor.blastY + Actor.blastOffsetY);
        int row = this.tileMap.screenToCol(Actor.blastX, Actor.blastY + Actor.blastOffsetY);
        if (this.tileMap.isBlocked(col, row)) {
            return true;
        }
        return false;
    }

    /**
     * Moves the target's blast one step and resets it with placeBlast when it reaches a blocked
     * cell. Needs a non-null target, which runLoop checks first.
     */
    public final void tickHeld() {
        this.target.advanceBlast();
        if (this.isAheadBlocked()) {
            this.target.placeBlast();
        }
    }

    public final void repeatGrabSound() {
        // Sound 1 restarts at most every grabSoundInterval (700 ms) while a grab lasts. It is stopped
        // first so each restart plays from the beginning.
        if (this.now - this.lastGrabSoundTime > this.grabSoundInterval) {
            if (this.isPlaying(1)) {
                this.stopSound(1);
            }
            this.playSound(1, 1, this.soundLevel, 1);
            this.lastGrabSoundTime = this.now;
        }
    }

    public final boolean isLevelExit(int col, int row) {
        // Level exits exist only while carrying and only after this level's switch has been used.
        // levelSolved is read in reverse: level 0 checks levelSolved[3].
        if (this.carrying && this.levelSolved[this.levelCount - 1 - this.level]) {
            if (this.level == 0) {
                // Levels 0 and 3: the exit is when the cell one row back holds code 127 and the
                // hero faces direction 1. Row 0 has no such neighbour.
                if (row > 0) {
                    if (this.levelMaps[0][col][row - 1] == 127 && this.hero.direction == 1) {
                        return true;
                    }
                } else {
                    return false;
                }
            } else if (this.level == 1) {
                // Level 1: the exit is when the hero's own cell holds code 13.
                if (this.levelMaps[1][col][row] == 13) {
                    return true;
                }
            } else if (this.level == 2) {
                // Level 2: the guard bounds col + 2 by tileMap.rowCount and keeps row - 2 at 0 or
                // more. The exit is when either cell two columns on and one or two rows back holds
                // 127 while the hero faces direction 0.
                if (col >= this.tileMap.rowCount - 2 || row <= 1) {
                    return false;
                }
                if (!(this.levelMaps[2][col + 2][row - 1] != 127 && this.levelMaps[2][col + 2][row - 2] != 127 || this.hero.direction != 0)) {
                    return true;
                }
            } else if (this.level == 3) {
                if (row > 0) {
                    if (this.levelMaps[3][col][row - 1] == 127 && this.hero.direction == 1) {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Counts down one blink per blinkInterval. When none are left it refills the count and ends
     * the warning, so four blinks take at least about 0.8 s.
     */
    public final void tickWarning() {
        if (this.blinksLeft > 0) {
            if (this.now - this.lastBlinkTime > this.blinkInterval) {
                this.lastBlinkTime = this.now;
                --this.blinksLeft;
            }
        } else {
            this.blinksLeft = this.blinkCount;
            this.idleActive = false;
        }
    }

    /**
     * lastBlinkTime also holds the time of the last blink, so after a warning ends the next one
     * waits more than idleTime (3000 ms) again.
     */
    public final void checkIdle() {
        if (this.noSlotsActive() && !this.idleActive && this.now - this.lastBlinkTime > this.idleTime) {
            this.idleActive = true;
            this.lastBlinkTime = this.now;
        }
    }

    /**
     * Plays one life, returning when updateBobs reports the run over or gameOver is set. Frames
     * target 150 ms, about 6.7 per second.
     */
    public final void runLoop() {
        this.startTimer();
        boolean finished = false;
        this.lastBobTime = this.lastSlotTime = System.currentTimeMillis();
        if (this.carrying) {
            // The suitcase must be placed before the first frame when the player starts out
            // carrying.
            this.placeSuitcase();
        }
        this.forceWarning = false;
        while (!finished) {
            this.now = System.currentTimeMillis();
            // Snapshot taken for the release test in updateActor.
            this.wasBlockFree = this.blockFree;
            this.checkIdle();
            if (this.grabbed) {
                this.repeatGrabSound();
            } else if (this.isPlaying(1)) {
                this.stopSound(1);
            }
            if (this.flashing) {
                this.advanceFlash();
            }
            // yield lets the event thread deliver key and paint calls.
            Thread.yield();
            this.resumeGame();
            this.handleInput();
            if (this.settingsRequested) {
                if (this.isPlaying(1)) {
                    this.stopSound(1);
                }
                this.settingsRequested = false;
                this.midlet.runSettings();
            }
            // gameOver sets lives to 0 before the exit, so callers see no life left.
            if (this.gameOver) {
                this.lives = 0;
                finished = true;
            }
            // The |= still evaluates updateBobs when gameOver has already set finished, so the
            // cell checks run on that last frame too.
            if (finished |= this.updateBobs()) {
                if (this.isPlaying(1)) {
                    this.stopSound(1);
                    return;
                }
                return;
            }
            // Target selection runs before the actor updates, so they act on this frame's target.
            this.updateTarget();
            for (int i = 0; i < maxActors; ++i) {
                this.updateActor(i);
            }
            if (this.target != null && this.turnPending) {
                this.tickHeld();
                this.turnPending = false;
            }
            // presentFrame applies the move handleInput chose this frame.
            this.presentFrame();
            // The pool is rebuilt after drawing, so the frame shows the actors it updated.
            if (this.rebuildRequested) {
                this.refreshBobs();
                this.rebuildDrawList();
                this.rebuildRequested = false;
            }
            this.frameDelay(150);
        }
    }

    // Lets the hero sink one tile down while the timer bar runs out.
    public final void slideBob() {
        boolean reached = false;
        this.startTimer();
        // The hero sinks tileMap.tileHeight / barCur pixels per step. With tileHeight 20 and barCur 10 each
        // step is 2 px, and the loop ends after 11 steps, once posY is more than 20 px below
        // baseY. barCur must be between 1 and tileHeight at entry so the step is at least one
        // pixel.
        int distance = this.tileMap.tileHeight / this.barCur;
        int baseY = this.hero.posY;
        int tileDrop = this.tileMap.tileHeight;
        // slideClipBottom holds the screen y one tile above the hero only while sliding. It is
        // restored to 10000 afterwards.
        this.slideClipBottom = this.hero.posY - this.viewY - tileDrop;
        while (!reached) {
            this.now = System.currentTimeMillis();
            Thread.yield();
            this.resumeGame();
            // The suitcase sinks with the hero, so their offset stays the same.
            this.hero.posY += distance;
            this.suitcaseY += distance;
            reached = this.hero.posY - tileDrop > baseY;
            // One bar segment is used per step, so the bar drains as the hero sinks.
            --this.barCur;
            this.repaint();
            this.serviceRepaints();
            this.frameDelay(125);
        }
        this.slideClipBottom = 10000;
    }

    /**
     * Reports whether the target's blast rectangle on screen overlaps the hero box: vertically
     * from one tile above the hero's feet to its feet, horizontally between leftLimit and
     * rightLimit of the active slot sprites. With no slot active, leftLimit is 2 * screenW and
     * rightLimit is -2 * screenW, so any blast between those fails the horizontal test.
     */
    public final boolean isBobBlocked() {
        if (this.target.getBlastScreenBottom() < this.hero.posY - this.viewY - this.tileMap.tileHeight) {
            return false;
        }
        if (this.target.getBlastScreenY() > this.hero.posY - this.viewY) {
            return false;
        }
        if (this.target.getBlastScreenX() > this.rightLimit()) {
            return false;
        }
        if (this.target.getBlastScreenRight() < this.leftLimit()) {
            return false;
        }
        return true;
    }

    /**
     * Frees the current level before another loads. The third flag drops this level's map grid,
     * and the first two go to tileMap.unload in swapped order. Level 1 also drops three actor
     * sprites and images 30 to 32. Every actor is deactivated and the target cleared, so
     * updateTarget starts fresh.
     */
    public final void unloadLevel(boolean keepFonts, boolean keepData, boolean keepActors) {
        if (keepActors) {
            this.levelMaps[this.level] = null;
            System.gc();
        }
        this.tileMap.unload(keepData, keepFonts);
        if (this.level == 1) {
            Actor.sprites[0] = null;
            Actor.sprites[2] = null;
            Actor.sprites[1] = null;
            this.images[30] = null;
            this.images[31] = null;
            this.images[32] = null;
            System.gc();
        }
        for (int i = 0; i < maxActors; ++i) {
            this.actorActive[i] = false;
        }
        this.target = null;
    }

    /**
     * Fills the buffer with image 41 tiled 4 across and 8 down, draws texts[text] centred (anchor
     * 17 is TOP | HCENTER), shows it, then releases the image. midlet.busy is false meanwhile, so
     * paint shows only the buffer.
     */
    public final void showLevelTitle(int text) {
        this.midlet.busy = false;
        this.loadBobImage(41, "r");
        this.bufGraphics.setClip(0, 0, this.screenW, this.screenH);
        for (int x = 0; x < 4; ++x) {
            for (int y = 0; y < 8; ++y) {
                this.bufGraphics.drawImage(this.images[41], x * this.imageWidth(41), y * this.imageHeight(41), 20);
            }
        }
        this.bufGraphics.setColor(0);
        this.bufGraphics.drawString(this.texts[text], this.centerX, this.centerY, 17);
        this.canDraw = true;
        this.repaintCanvas();
        this.images[41] = null;
        System.gc();
        this.midlet.busy = true;
    }

    public final void playEnding() {
        // dropSuitcase ends carrying before scatterSlots runs, and the 3 s busy wait blocks this
        // thread before gameOver ends the run.
        this.showPrompt(31, 32);
        this.dropSuitcase();
        this.scatterSlots();
        // Image 19 is replaced with "d" before the final redraw.
        this.loadBobImage(19, "d");
        this.endingReached = true;
        this.refreshScreen(true);
        this.busyWait(3000);
        this.lives = 0;
        this.gameOver = true;
    }

    /**
     * Returns true when the current run must end this frame: the hero stands on the level exit on level
     * 3 or higher, stands on a hole, or the timer bar is empty.
     */
    public final boolean updateBobs() {
        if (this.idleActive) {
            this.tickWarning();
        }
        // The hero's cell is computed once here and used for every check below.
        int col = this.tileMap.screenToRow(this.hero.posX, this.hero.posY);
        int row = this.tileMap.screenToCol(this.hero.posX, this.hero.posY);
        // Below level 3 the level exit moves the game to the next level. unloadLevel must run first
        // because it clears levelMaps of the level that is still current.
        if (this.isLevelExit(col, row)) {
            if (this.level >= 3) {
                this.playEnding();
                return true;
            }
            this.showLevelTitle(0);
            this.unloadLevel(true, true, true);
            this.setupLevelActors(this.level + 1);
            this.loadLevel(this.level + 1, false);
            if (this.carrying) {
                this.placeSuitcase();
            }
        }
        // The hero is snapped onto the hole before the slide, so the slide starts from the
        // cell position.
        if (this.tileMap.isHole(col, row)) {
            this.hero.posX = this.tileMap.isoXNext(this.tileMap.viewWidth, col, row);
            this.hero.posY = this.tileMap.isoYNext(col, row);
            this.refreshScreen(true);
            this.slideBob();
            --this.lives;
            return true;
        }
        if (!this.onBlockTile) {
            // findBoxIndex gives the slot index of an item on this cell, or -1. The question shown
            // is texts[8 + slot].
            int slot = this.tileMap.findBoxIndex(col, row);
            if (slot >= 0) {
                boolean choice;
                this.onBlockTile = true;
                // The slot is taken if the player says yes, or whatever the answer if carrying is
                // set. On a "no" while carrying, the slot becomes picked but not active, which is
                // what runInventory offers.
                if ((choice = this.askChoice(8 + slot)) || !choice && this.carrying) {
                    this.slotPicked[slot] = true;
                    this.hero.posX = this.tileMap.isoXNext(this.tileMap.viewWidth, this.slotCols[slot], this.slotRows[slot]);
                    this.hero.posY = this.tileMap.isoYNext(this.slotCols[slot], this.slotRows[slot]);
                    // -1 takes the item off the map.
                    this.slotCols[slot] = this.slotRows[slot] = -1;
                    if (choice) {
                        this.slotActive[slot] = true;
                        if (this.carrying) {
                            this.placeSuitcase();
                        }
                        // snapshotCell re-centres the view on the new position and requests an
                        // actor rebuild.
                        this.snapshotCell();
                    }
                }
            }
        } else if (this.tileMap.findBoxIndex(col, row) == -1) {
            this.onBlockTile = false;
        }
        if (!this.onSwitchTile) {
            if (this.tileMap.isMarked(col, row)) {
                this.onSwitchTile = true;
                if (this.carrying) {
                    this.playSound(1, 1, this.soundLevel, 1);
                    // levelSolved is indexed in reverse. On level 1 this marks levelSolved[2], the
                    // same entry isLevelExit and runInventory read for that level.
                    this.levelSolved[this.levelCount - 1 - this.level] = true;
                    this.levelMaps[this.level][col][row] = 0;
                    this.showPrompt(6, 7);
                    this.showPrompt(12, 13 + this.level);
                    if (this.level == 1) {
                        this.tileMap.relocateToken();
                        this.needRedraw = true;
                    } else if (this.level == 2) {
                        this.tileMap.markDoors();
                        this.needRedraw = true;
                    }
                } else {
                    // Without the suitcase only texts 4 and 5 are shown, and nothing is marked
                    // solved.
                    this.showPrompt(4, 5);
                }
            }
        } else if (!this.tileMap.isMarked(col, row)) {
            this.onSwitchTile = false;
        }
        if (!this.onHomeTile) {
            if (this.tileMap.isTargetCell(col, row)) {
                this.onHomeTile = true;
                // Taking the suitcase (the texts[3] question) clears its dropped cell, since it is
                // carried again.
                if (this.askChoice(3)) {
                    this.carrying = true;
                    this.placeSuitcase();
                    this.suitcaseRow = -1;
                    this.suitcaseCol = -1;
                }
            }
        } else if (!this.tileMap.isTargetCell(col, row)) {
            this.onHomeTile = false;
        }
        // Timer: with every slot active the bar gains one segment per bobInterval, capped by
        // addTime; otherwise it loses one per fallDelay. With no slot active that is one per 5000
        // ms, so a full bar of 10 empties in about 50 s.
        if (this.allSlotsActive()) {
            if (this.now - this.lastBobTime > this.bobInterval) {
                this.addTime(1);
                this.lastBobTime = this.now;
            }
        } else if (this.now - this.lastSlotTime > this.fallDelay()) {
            this.addTime(-1);
            this.lastSlotTime = this.now;
        }
        if (this.needsInit) {
            // A phase 0 target whose blast overlaps the hero box, or forceWarning, starts the
            // flash, resets the blast and costs one segment.
            if (this.target != null && this.target.phase == 0 && this.isBobBlocked() || this.forceWarning) {
                if (!this.flashing) {
                    this.flashIndex = 0;
                    this.lastFlashTime = this.now;
                    this.flashing = true;
                }
                if (this.target != null) {
                    this.target.placeBlast();
                }
                this.addTime(-1);
            }
            this.needsInit = false;
        }
        if (this.flashing) {
            this.flashOn = this.flashIndex == 0 || this.flashIndex == 2;
            if (this.pendingAction == noAction) {
            }
        } else {
            this.flashOn = false;
        }
        // The bar reaches zero or below through addTime(-1) or slideBob, and either way the run
        // ends with a life lost.
        if (this.barCur <= 0) {
            --this.lives;
            return true;
        }
        return false;
    }

    /**
     * Leftmost screen x of the active slot sprites. For each one it takes hero x, minus half the
     * frame width, plus the frame's draw offset, minus viewX. It starts at 2 * screenW, which is
     * returned when no slot is active.
     */
    public final int leftLimit() {
        int left = 2 * this.screenW;
        this.heroDir = this.hero.direction;
        for (int i = 0; i < this.slotCount; ++i) {
            if (!this.slotActive[i]) continue;
            this.slotTile = this.slotOffsets[i][this.animFrame];
            this.halfSpan = this.tileMap.frameWidth(this.heroDir, this.slotTile, i) >> 1;
            this.leftDelta = this.hero.posX - this.halfSpan + this.tileMap.frameDraw(this.heroDir, i, this.slotTile) - this.viewX;
            if (this.leftDelta >= left) continue;
            left = this.leftDelta;
        }
        return left;
    }

    public final boolean isEven(int n) {
        if ((n & 1) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of leftLimit, starting at -2 * screenW. Odd widths round the half up so both halves
     * cover every pixel: width 9 gives 4 on the left and 5 on the right.
     */
    public final int rightLimit() {
        int right = -2 * this.screenW;
        this.heroDir = this.hero.direction;
        for (int i = 0; i < this.slotCount; ++i) {
            if (!this.slotActive[i]) continue;
            this.slotTile = this.slotOffsets[i][this.animFrame];
            this.slotSpan = this.tileMap.frameWidth(this.heroDir, this.slotTile, i);
            this.halfSpan = this.slotSpan >> 1;
            if (!this.isEven(this.slotSpan)) {
                ++this.halfSpan;
            }
            this.rightDelta = this.hero.posX + this.halfSpan + this.tileMap.frameDraw(this.heroDir, i, this.slotTile) - this.viewX;
            if (this.rightDelta <= right) continue;
            right = this.rightDelta;
        }
        return right;
    }

    /**
     * Advances one step per flashInterval. On reaching flashFrames the flash stops and flashOn is
     * cleared.
     */
    public final void advanceFlash() {
        if (this.now - this.lastFlashTime > this.flashInterval) {
            ++this.flashIndex;
            if (this.flashIndex == this.flashFrames) {
                this.flashIndex = 0;
                this.flashing = false;
                this.flashOn = false;
            }
            this.lastFlashTime = this.now;
        }
    }

    /**
     * Suitcase left edge on screen, nudged by facingOffsets for the hero's direction.
     */
    public final int leftEdge() {
        int facing = 0;
        if (this.hero.direction == 3) {
            facing = 1;
        } else if (this.hero.direction == 2) {
            facing = 2;
        } else if (this.hero.direction == 1) {
            facing = 3;
        }
        return this.suitcaseX + this.facingOffsets[facing] - this.viewX;
    }

    public final int topEdge() {
        return this.suitcaseY - this.viewY;
    }

    public final int rightEdge() {
        int half = this.imageWidth(28) >> 1;
        return this.leftEdge() + half;
    }

    public final int bottomEdge() {
        return this.suitcaseY + this.imageHeight(28) - this.viewY;
    }

    /**
     * This positions only the suitcase, and never viewX or viewY. The suitcase sits image 28's height
     * plus 5 px above the hero's feet, and directions 2 and 3 move it tileWidth - 7 px left.
     */
    public final void placeSuitcase() {
        int offset = 5;
        this.suitcaseX = this.hero.posX;
        this.suitcaseY = this.hero.posY - this.imageHeight(28) - offset;
        if (this.hero.direction == 2) {
            this.suitcaseX -= this.tileMap.tileWidth - 7;
            this.suitcaseY -= 2;
        } else if (this.hero.direction == 3) {
            this.suitcaseX -= this.tileMap.tileWidth - 7;
        }
    }

    /**
     * Adds or removes bar segments, capped at barSegments. There is no lower limit; updateBobs
     * treats 0 or less as time out.
     */
    public final void addTime(int amount) {
        this.barCur += amount;
        if (this.barCur > this.barSegments) {
            this.barCur = this.barSegments;
        }
    }

    /**
     * Modal message: draws a 116×36 rounded panel with two lines in the small bitmap font, shows
     * it and blocks for 2000 ms without reading keys. needRedraw makes the next frame repaint the
     * background over the panel.
     */
    public final void showPrompt(int line1, int line2) {
        // The current frame is baked into the buffer because paint shows only the buffer while
        // midlet.busy is false below.
        this.refreshBuffer();
        if (this.isPlaying(1)) {
            this.stopSound(1);
        }
        this.midlet.busy = false;
        this.halfLineH = this.textFont.getHeight() / 2;
        int width1 = this.textFont.stringWidth(this.texts[1]);
        int width2 = this.textFont.stringWidth(this.texts[2]);
        int panelW = width1;
        if (width2 > panelW) {
            this.textFont.stringWidth(this.texts[2]);
        }
        this.bufGraphics.setClip(0, 0, this.screenW, this.screenH);
        this.bufGraphics.setColor(16744937);
        this.bufGraphics.fillRoundRect(this.centerX - 58, this.centerY - 18, 116, 36, 12, 12);
        this.bufGraphics.setColor(10487429);
        this.bufGraphics.drawRoundRect(this.centerX - 56, this.centerY - 16, 112, 32, 8, 8);
        this.bufGraphics.setColor(16777215);
        this.canDraw = true;
        this.drawBitmapText(this.bufGraphics, this.centerX, this.centerY - this.imageHeight(21) + 2, this.texts[line1], 0, 0, 1);
        this.drawBitmapText(this.bufGraphics, this.centerX, this.centerY + 2, this.texts[line2], 0, 0, 1);
        this.repaintCanvas();
        this.busyWait(2000);
        this.needRedraw = true;
        this.midlet.busy = true;
    }

    /**
     * Modal yes/no: texts[text] in the centre, texts[1] in a bottom-left panel and texts[2] in a
     * bottom-right one. Each panel is as wide as the wider label plus 10 px. Soft-left or select
     * answers yes; soft-right or back answers no. The loop redraws on every pass, with no delay,
     * until a key arrives.
     */
    public final boolean askChoice(int text) {
        this.refreshBuffer();
        if (this.isPlaying(1)) {
            this.stopSound(1);
        }
        this.midlet.busy = false;
        boolean yes = false;
        boolean done = false;
        this.halfLineH = this.textFont.getHeight() / 2;
        int panelW = this.textFont.stringWidth(this.texts[1]);
        int width2 = this.textFont.stringWidth(this.texts[2]);
        if (width2 > panelW) {
            panelW = this.textFont.stringWidth(this.texts[2]);
        }
        panelW += 10;
        while (!done) {
            this.resumeGame();
            this.bufGraphics.setClip(0, 0, this.screenW, this.screenH);
            this.bufGraphics.setColor(16744937);
            this.bufGraphics.fillRoundRect(this.centerX - 58, this.centerY - 15, 116, 30, 12, 12);
            this.bufGraphics.fillRoundRect(0, this.screenH - 2 * this.halfLineH - 6, panelW, 2 * this.halfLineH + 6, 8, 8);
            this.bufGraphics.fillRoundRect(this.screenW - panelW, this.screenH - 2 * this.halfLineH - 6, panelW, 2 * this.halfLineH + 6, 8, 8);
            this.bufGraphics.setColor(10487429);
            this.bufGraphics.drawRoundRect(this.centerX - 56, this.centerY - 13, 112, 26, 10, 10);
            this.bufGraphics.drawRoundRect(1, this.screenH - 2 * this.halfLineH - 4, panelW - 2, 2 * this.halfLineH + 2, 8, 8);
            this.bufGraphics.drawRoundRect(this.screenW - panelW + 1, this.screenH - 2 * this.halfLineH - 4, panelW - 2, 2 * this.halfLineH + 2, 8, 8);
            this.bufGraphics.setColor(16777215);
            this.canDraw = true;
            this.drawBitmapText(this.bufGraphics, this.centerX, this.centerY - this.imageHeight(21) / 2 + 2, this.texts[text], 0, 0, 1);
            this.drawBitmapText(this.bufGraphics, panelW / 2, this.screenH - this.imageHeight(3) - 6, this.texts[1], 0, 0, 1);
            this.drawBitmapText(this.bufGraphics, this.screenW - panelW / 2, this.screenH - this.imageHeight(3) - 6, this.texts[2], 0, 0, 1);
            this.repaintCanvas();
            if (this.isKeyHeld(this.keySoftLeft) || this.isKeyHeld(this.keySelect)) {
                // Clearing the keys stops the same press from also acting in the next loop that
                // polls them.
                this.clearKey(this.keySoftLeft);
                this.clearKey(this.keySelect);
                yes = true;
                done = true;
                continue;
            }
            if (!this.isKeyHeld(this.keySoftRight) && !this.isKeyHeld(this.keyBack)) continue;
            this.clearKey(this.keySoftRight);
            this.clearKey(this.keyBack);
            done = true;
        }
        this.midlet.busy = true;
        this.needRedraw = true;
        return yes;
    }

    /**
     * Same yes/no loop for texts[27], returning true on soft-left or select. Unlike askChoice, it
     * neither refreshes the buffer first nor changes midlet.busy.
     */
    public final boolean askRestart() {
        int done = 0;
        boolean result = false;
        this.halfLineH = this.textFont.getHeight() / 2;
        int w1 = this.textFont.stringWidth(this.texts[1]);
        int w2 = this.textFont.stringWidth(this.texts[2]);
        int panelW = w1;
        if (w2 > panelW) {
            w1 = this.textFont.stringWidth(this.texts[2]);
        }
        w1 += 6;
        while (done == 0) {
            this.resumeGame();
            this.bufGraphics.setClip(0, 0, this.screenW, this.screenH);
            this.bufGraphics.setColor(16744937);
            this.bufGraphics.fillRoundRect(this.centerX - 60, this.centerY - 15, 120, 30, 12, 12);
            this.bufGraphics.fillRoundRect(0, this.screenH - 2 * this.halfLineH - 6, w1, 2 * this.halfLineH + 6, 8, 8);
            this.bufGraphics.fillRoundRect(this.screenW - w1, this.screenH - 2 * this.halfLineH - 6, w1, 2 * this.halfLineH + 6, 8, 8);
            this.bufGraphics.setColor(10487429);
            this.bufGraphics.drawRoundRect(this.centerX - 58, this.centerY - 13, 116, 26, 10, 10);
            this.bufGraphics.drawRoundRect(1, this.screenH - 2 * this.halfLineH - 4, w1 - 2, 2 * this.halfLineH + 2, 8, 8);
            this.bufGraphics.drawRoundRect(this.screenW - w1 + 1, this.screenH - 2 * this.halfLineH - 4, w1 - 2, 2 * this.halfLineH + 2, 8, 8);
            this.bufGraphics.setColor(16777215);
            this.canDraw = true;
            this.drawBitmapText(this.bufGraphics, this.centerX, this.centerY - this.imageHeight(21) / 2 + 2, this.texts[27], 0, 0, 1);
            this.drawBitmapText(this.bufGraphics, w1 / 2, this.screenH - this.imageHeight(3) - 6, this.texts[1], 0, 0, 1);
            this.drawBitmapText(this.bufGraphics, this.screenW - w1 / 2, this.screenH - this.imageHeight(3) - 6, this.texts[2], 0, 0, 1);
            this.repaintCanvas();
            if (this.isKeyHeld(this.keySoftLeft) || this.isKeyHeld(this.keySelect)) {
                this.clearKey(this.keySoftLeft);
                this.clearKey(this.keySelect);
                result = true;
                done = 1;
                continue;
            }
            if (!this.isKeyHeld(this.keySoftRight) && !this.isKeyHeld(this.keyBack)) continue;
            this.clearKey(this.keySoftRight);
            this.clearKey(this.keyBack);
            done = 1;
        }
        this.repaintCanvas();
        return result;
    }

    /**
     * Re-centres the view so the cell up and left of the hero's cell sits at the screen centre, as
     * placeHero does, and asks for a full redraw and an actor rebuild.
     */
    public final void snapshotCell() {
        this.lastTileCol = this.tileMap.screenToRow(this.hero.posX, this.hero.posY);
        this.lastTileRow = this.tileMap.screenToCol(this.hero.posX, this.hero.posY);
        this.dirty = true;
        this.setView(this.lastTileCol - 1, this.lastTileRow - 1);
        this.rebuildRequested = true;
        this.needRedraw = true;
    }

    /**
     * With no slot active this is baseDelay alone, 5000 ms.
     */
    public final long fallDelay() {
        long delay = this.baseDelay;
        for (int i = 0; i < this.slotCount; ++i) {
            if (!this.slotActive[i]) continue;
            delay += this.slotDelays[i];
        }
        return delay;
    }

    /**
     * Length of a direction's run in segmentStarts. direction + 1 must index the array, which
     * holds four entries.
     */
    public final int tileRowSpan(int direction) {
        return this.segmentStarts[direction + 1] - this.segmentStarts[direction];
    }

    public final int adjustSprite(int dir) {
        int offset = 0;
        if (this.hero.direction == 3 || this.hero.direction == 2) {
            offset = 3;
        }
        return dir + offset;
    }

    /**
     * Maps the pending game action to a direction and asks the map whether the step is allowed.
     * After a move, the view is re-centred when the hero box touches a screen edge.
     */
    public final void applyMove(int action) {
        int dir = noAction;
        boolean canMove = true;
        if (action == this.gameUp) {
            dir = 0;
            canMove = this.tileMap.tryMove(0);
        } else if (action == this.gameDown) {
            dir = 2;
            canMove = this.tileMap.tryMove(2);
        } else if (action == this.gameLeft) {
            dir = 1;
            canMove = this.tileMap.tryMove(1);
        } else if (action == this.gameRight) {
            dir = 3;
            canMove = this.tileMap.tryMove(3);
        }
        if (canMove) {
            this.moveHero(dir);
            if (this.isOutOfView()) {
                this.snapshotCell();
            }
        }
    }

    public final boolean isOutOfView() {
        // The hero box is one tile wide and tileHeight tall, widened by the suitcase while carrying.
        // It overwrites prev*, which updateActor also uses.
        int half = this.tileMap.tileWidth >> 1;
        this.prevLeft = this.hero.posX - this.viewX - half;
        this.prevTop = this.hero.posY - this.viewY - this.tileMap.tileHeight;
        this.prevRight = this.hero.posX - this.viewX + half;
        this.prevBottom = this.hero.posY - this.viewY;
        if (this.carrying) {
            this.prevLeft = Math.min(this.prevLeft, this.leftEdge());
            this.prevTop = Math.min(this.prevTop, this.topEdge());
            this.prevRight = Math.max(this.prevRight, this.rightEdge());
            this.prevBottom = Math.max(this.prevBottom, this.bottomEdge());
        }
        // Touching an edge counts, so prevLeft of 0 or prevRight equal to screenW already
        // re-centres.
        if (this.prevLeft <= 0) {
            return true;
        }
        if (this.prevRight >= this.screenW) {
            return true;
        }
        if (this.prevTop <= 0) {
            return true;
        }
        if (this.prevBottom >= this.screenH) {
            return true;
        }
        return false;
    }

    /**
     * Per-frame output: the move first, then a full background redraw if one was requested, then a
     * synchronous repaint.
     */
    public final void presentFrame() {
        if (this.pendingAction != noAction) {
            this.applyMove(this.pendingAction);
        }
        if (this.needRedraw) {
            this.refreshScreen(false);
            this.needRedraw = false;
        }
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Restarts the current level after a lost life: full bar, hero back on the level's default
     * spawn, grab and flash off, and resumePreviousState called on the target.
     */
    public final void resetLevel() {
        this.barCur = this.barSegments;
        this.placeHero(this.level, false);
        this.grabbed = false;
        this.dirty = true;
        this.needRedraw = true;
        this.rebuildRequested = true;
        this.flashing = false;
        this.flashOn = false;
        if (this.target != null) {
            this.target.resumePreviousState();
        }
    }

    /**
     * Images 20 to 22, used by the HUD and by bitmap text.
     */
    public final void loadHudImages() {
        this.loadBobImage(20, "l0");
        this.loadBobImage(21, "i0");
        this.loadBobImage(22, "t");
    }

    public final void unloadHudImages() {
        this.images[20] = null;
        this.images[21] = null;
        this.images[22] = null;
        System.gc();
    }

    /**
     * Loads images 3 and 19 to 29. Index 3 is the style 1 glyph strip and 21 the style 0 strip in
     * drawBitmapText.
     */
    public final void loadAllImages() {
        this.loadBobImage(3, "fontsmall");
        this.loadBobImage(19, "o");
        this.loadBobImage(20, "l0");
        this.loadBobImage(21, "i0");
        this.loadBobImage(22, "t");
        this.loadBobImage(23, "b");
        this.loadBobImage(24, "c");
        this.loadBobImage(25, "h");
        this.loadBobImage(26, "s");
        this.loadBobImage(27, "s0");
        this.loadBobImage(28, "v");
        this.loadBobImage(29, "a");
    }

    public final void clearImages() {
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }
        System.gc();
    }

    /**
     * Restores a new game: lives, a full bar, no suitcase, every slot back on the map and no level
     * solved.
     */
    public final void resetState() {
        this.gameOver = this.endingReached = false;
        this.lives = this.startLives;
        this.barCur = this.barSegments;
        this.carrying = false;
        for (int i = 0; i < this.slotCount; ++i) {
            this.slotActive[i] = false;
            this.slotPicked[i] = false;
        }
        for (int i = 0; i < this.levelCount; ++i) {
            this.levelSolved[i] = false;
        }
    }

    /**
     * Switches to level id: builds its TileMap, loads tile images and data, calls scanTargets and
     * markRandomGoal, sets the step size and places the hero. An id outside 0 to 3 keeps the
     * current TileMap. The flags make the next frame redraw and rebuild the actors.
     */
    public final void loadLevel(int id, boolean fromStart) {
        this.level = id;
        if (this.level == 0) {
            this.tileMap = new TileMap(this, "/0.map", this.mapTiles0);
        } else if (this.level == 1) {
            this.tileMap = new TileMap(this, "/1.map", this.mapTiles1);
        } else if (this.level == 2) {
            this.tileMap = new TileMap(this, "/2.map", this.mapTiles2);
        } else if (this.level == 3) {
            this.tileMap = new TileMap(this, "/3.map", this.mapTiles3);
        }
        this.tileMap.loadTileImages(this.tileMap.tileCodes);
        this.tileMap.loadLevel(true, true, true);
        this.tileMap.scanTargets();
        this.tileMap.markRandomGoal();
        this.midlet.drawHeapInfo(this.bufGraphics);
        this.setTileScale(1);
        this.placeHero(id, fromStart);
        this.dirty = true;
        this.needRedraw = true;
        this.rebuildRequested = true;
        this.grabbed = false;
        this.forceWarning = false;
    }

    /**
     * Default spawn cells per level; level 2's comes from the map size (rowCount - 7, colCount -
     * 3). fromStart uses spawnCol and spawnRow instead. The view is centred one cell up and left
     * of the spawn, and the actor pool and draw list are rebuilt.
     */
    public final void placeHero(int spot, boolean fromStart) {
        int spawnColA = 0;
        int spawnRowA = 0;
        if (spot == 0) {
            spawnColA = 11;
            spawnRowA = 26;
        } else if (spot == 1) {
            spawnColA = 15;
            spawnRowA = 11;
        } else if (spot == 2) {
            spawnColA = this.tileMap.rowCount - 7;
            spawnRowA = this.tileMap.colCount - 3;
        } else if (spot == 3) {
            spawnColA = 27;
            spawnRowA = 12;
        }
        if (fromStart) {
            spawnColA = this.spawnCol;
            spawnRowA = this.spawnRow;
        }
        this.hero.placeInSlot(this.tileMap.viewWidth, spawnColA, spawnRowA);
        this.setView(spawnColA - 1, spawnRowA - 1);
        this.refreshBobs();
        this.rebuildDrawList();
    }

    /**
     * Hero first, then each active actor: at most five entries, well under the 100 limit.
     */
    public final void rebuildDrawList() {
        this.drawCount = 0;
        this.addToDraw(this.hero);
        for (int i = 0; i < maxActors; ++i) {
            if (!this.actorActive[i]) continue;
            this.addToDraw(this.actors[i]);
        }
    }

    /**
     * Entries past 100 are silently ignored. drawSplit is reset so sortBobs computes it again.
     */
    public final void addToDraw(Actor b) {
        if (this.drawCount == 100) {
            return;
        }
        this.drawList[this.drawCount] = b;
        ++this.drawCount;
        this.drawSplit = 0;
    }

    /**
     * Loads the actor sprites for the level, with wait durations in milliseconds, and makes sure
     * all four pool entries exist and are inactive. Levels 0 and 1 share one set, and image 40 is
     * loaded only if missing.
     */
    public final void setupLevelActors(int level) {
        if (this.images[40] == null) {
            this.loadBobImage(40, "c0");
        }
        if (level < 2) {
            this.spriteLoader.loadSprite("p0", 2, 1, 32);
            this.spriteLoader.loadSprite("p", 2, 0, 30);
            this.spriteLoader.loadSprite("l", 2, 2, 31);
            this.spriteLoader.setWaitDuration(1, 3000L);
            this.spriteLoader.setWaitDuration(0, 1000L);
            this.spriteLoader.setWaitDuration(2, 1000L);
        } else if (level == 2) {
            this.spriteLoader.loadSprite("m", 4, 4, 30);
            this.spriteLoader.setWaitDuration(4, 250L);
        } else if (level == 3) {
            this.spriteLoader.loadSprite("p0", 2, 1, 32);
            this.spriteLoader.setWaitDuration(1, 3000L);
        }
        for (int i = 0; i < maxActors; ++i) {
            if (this.actors[i] == null) {
                this.actors[i] = new Actor(this);
            }
            this.actorActive[i] = false;
        }
    }

    public final int scoreForTarget(int col, int row) {
        return this.scoreLine(col, row, this.target.direction);
    }

    // Looks up the reach pattern of the target's area, blocked by solid cells in the facing direction.
    public final int scoreLine(int col, int row, int direction) {
        // Each case first scans from the hero's cell toward the target's cell along the facing
        // axis. Any in-bounds blocked cell on the way hides the hero and gives 0.
        switch (direction) {
            case 0: {
                for (int i = col; i < this.areaLeft + this.areaSize; ++i) {
                    if (!this.tileMap.isInBounds(i, row) || !this.tileMap.isBlocked(i, row)) continue;
                    return 0;
                }
                // The col and row must lie inside the area, which inTargetSight checks first; otherwise
                // this index leaves areaTable. Worked example: target at (10,5) facing 0 gives an
                // area of cols 8–10 and rows 4–6. Cell (8,5) reads areaTable[0][1] = 1, and cell
                // (10,4) reads areaTable[2][0] = 0.
                return this.areaTable[col - this.areaLeft][row - this.areaTop];
            }
            case 1: {
                for (int i = row; i < this.areaTop + this.areaSize; ++i) {
                    if (!this.tileMap.isInBounds(col, i) || !this.tileMap.isBlocked(col, i)) continue;
                    return 0;
                }
                // Facing 1 reads the table transposed. Example: a target at (10,5) facing 1 gives
                // cols 9–11 and rows 3–5; cell (10,3) reads areaTable[0][1] = 1, and (9,5) reads
                // areaTable[2][0] = 0.
                return this.areaTable[row - this.areaTop][col - this.areaLeft];
            }
            case 2: {
                for (int i = col; i >= this.areaLeft; --i) {
                    if (!this.tileMap.isInBounds(i, row) || !this.tileMap.isBlocked(i, row)) continue;
                    return 0;
                }
                // Facing 2 mirrors the first index. A target at (10,5) facing 2 gives cols 10–12
                // and rows 4–6; cell (12,5) reads areaTable[0][1] = 1, and (10,4) reads
                // areaTable[2][0] = 0.
                return this.areaTable[this.areaSize - 1 - col + this.areaLeft][row - this.areaTop];
            }
            case 3: {
                for (int i = row; i >= this.areaTop; --i) {
                    if (!this.tileMap.isInBounds(col, i) || !this.tileMap.isBlocked(col, i)) continue;
                    return 0;
                }
                // Facing 3 mirrors the transposed index. A target at (10,5) facing 3 gives cols
                // 9–11 and rows 5–7; cell (10,7) reads areaTable[0][1] = 1, and (9,5) reads
                // areaTable[2][0] = 0.
                return this.areaTable[this.areaSize - 1 - row + this.areaTop][col - this.areaLeft];
            }
        }
        return 0;
    }

    /**
     * The box test runs first and keeps scoreLine's table indices in range.
     */
    public final boolean inTargetSight(int col, int row) {
        if (this.target == null) {
            return false;
        }
        if (col < this.areaLeft) {
            return false;
        }
        if (col >= this.areaRight) {
            return false;
        }
        if (row < this.areaTop) {
            return false;
        }
        if (row >= this.areaBottom) {
            return false;
        }
        if (this.scoreForTarget(col, row) == 1) {
            return true;
        }
        return false;
    }

    public final void computeBounds() {
        int col = this.tileMap.screenToRow(this.target.posX, this.target.posY);
        int row = this.tileMap.screenToCol(this.target.posX, this.target.posY);
        int half = this.areaSize >> 1;
        // Places the 3×3 area ahead of the target. Facing 0 ends at the target's column and facing
        // 2 starts there; facing 1 ends at its row and facing 3 starts there. half (1) centres the
        // area on the other axis.
        switch (this.target.direction) {
            case 0: {
                this.areaLeft = col - this.areaSize + 1;
                this.areaTop = row - half;
                break;
            }
            case 1: {
                this.areaLeft = col - half;
                this.areaTop = row - this.areaSize + 1;
                break;
            }
            case 2: {
                this.areaLeft = col;
                this.areaTop = row - half;
                break;
            }
            case 3: {
                this.areaLeft = col - half;
                this.areaTop = row;
            }
        }
        // The area is half-open: right and bottom are one past the last cell, matching the < and
        // >= tests in inTargetSight.
        this.areaRight = this.areaLeft + this.areaSize;
        this.areaBottom = this.areaTop + this.areaSize;
        // Screen bounds come from the iso projections of the area corners, widened by one tile
        // width on the right and two tile heights on top.
        this.boundLeft = this.tileMap.toScreenX(this, this.tileMap.viewWidth, this.areaRight, this.areaTop);
        this.boundTop = this.tileMap.isoY(this.areaLeft, this.areaTop) - 2 * TileMap.tileHeight - this.viewY;
        this.boundRight = this.tileMap.toScreenX(this, this.tileMap.viewWidth, this.areaLeft, this.areaBottom) + TileMap.tileWidth;
        this.boundBottom = this.tileMap.isoY(this.areaRight, this.areaBottom) - this.viewY;
    }

    /**
     * Restarts the spawn scan at the first visible cell. An active actor stays active only while
     * tileMap.isSpriteVisible accepts it, and each free pool entry is offered to spawnBob. Because
     * spawnBob resumes where it stopped, one pass can place several actors.
     */
    public final void refreshBobs() {
        this.scanCol = this.tileMap.minRow;
        this.scanRow = this.tileMap.minCol;
        for (int i = 0; i < maxActors; ++i) {
            if (this.actorActive[i]) {
                this.actorActive[i] = this.tileMap.isSpriteVisible(this.actors[i]);
            }
            if (this.actorActive[i]) continue;
            this.spawnBob(i);
        }
    }

    // Scans the visible map area for an actor start cell not yet in use.
    public final void spawnBob(int reuseIdx) {
        boolean found = false;
        int kind = -1;
        int col = this.scanCol;
        int row = this.scanRow;
        int facing = -1;
        while (col <= this.tileMap.maxRow && !found) {
            while (row <= this.tileMap.maxCol && !found) {
                // Start codes: 90 and 92 give kind 2, 91 and 93 kind 0, and 80 to 83 kind 1, and
                // each code also sets the facing. On level 2 every actor becomes kind 4.
                // levelMaps[level] must be loaded.
                if (this.levelMaps[this.level][col][row] == 90) {
                    kind = 2;
                    facing = 3;
                    found = reuseIdx < maxActors;
                } else if (this.levelMaps[this.level][col][row] == 91) {
                    kind = 0;
                    facing = 0;
                    found = reuseIdx < maxActors;
                } else if (this.levelMaps[this.level][col][row] == 92) {
                    kind = 2;
                    facing = 1;
                    found = reuseIdx < maxActors;
                } else if (this.levelMaps[this.level][col][row] == 93) {
                    kind = 0;
                    facing = 2;
                    found = reuseIdx < maxActors;
                } else if (this.levelMaps[this.level][col][row] == 80) {
                    kind = 1;
                    facing = 3;
                    found = reuseIdx < maxActors;
                } else if (this.levelMaps[this.level][col][row] == 81) {
                    kind = 1;
                    facing = 0;
                    found = reuseIdx < maxActors;
                } else if (this.levelMaps[this.level][col][row] == 82) {
                    kind = 1;
                    facing = 1;
                    found = reuseIdx < maxActors;
                } else if (this.levelMaps[this.level][col][row] == 83) {
                    kind = 1;
                    facing = 2;
                    found = reuseIdx < maxActors;
                }
                if (this.level == 2) {
                    kind = 4;
                }
                // A start cell already held by an active actor is skipped, so one cell does not
                // spawn two actors.
                for (int i = 0; i < maxActors; ++i) {
                    if (!this.actorActive[i] || this.actors[i].slotX != col || this.actors[i].slotY != row) continue;
                    found = false;
                }
                if (found) {
                    this.actors[reuseIdx].setup(kind, -1, col, row, facing);
                    this.actorActive[reuseIdx] = true;
                }
                ++row;
            }
            // The row restarts at minCol only when nothing was found, so a find stops both loops.
            if (!found) {
                row = this.tileMap.minCol;
            }
            ++col;
        }
        // Saves the scan point: after a find at (c, r), the next call resumes at (c, r + 1). A
        // scan that finds nothing leaves scanCol at maxRow.
        this.scanCol = col - 1;
        this.scanRow = row;
    }

    /**
     * Puts cell (col, row) at the screen centre, then updates the map's visible range from the new
     * view.
     */
    public final void setView(int col, int row) {
        this.viewX = this.tileMap.isoXNext(this.tileMap.viewWidth, col, row) - this.centerX;
        this.viewY = this.tileMap.isoYNext(col, row) - this.centerY;
        this.tileMap.updateVisibleRange();
    }

    /**
     * Loads /png/<name>.png into images[idx]. On IOException the entry is left unchanged and false
     * is returned.
     */
    public final boolean loadBobImage(int idx, String name) {
        String path = "/png/" + name + ".png";
        try {
            this.images[idx] = Image.createImage(path);
            System.out.println("LoadBob Successful: " + path);
            return true;
        }
        catch (IOException ioException) {
            System.out.println("LoadBob Failed: " + path);
            return false;
        }
    }

    /**
     * Draws into the buffer, swallowing exceptions such as a missing image; nothing is drawn while
     * canDraw is false.
     */
    public final void drawImageAt(int idx, int x, int y, int anchor) {
        if (!this.canDraw) {
            return;
        }
        try {
            this.bufGraphics.drawImage(this.images[idx], x, y, anchor);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Codes 0 to 99 set keyHeld[code] and codes -1 to -99 set actionHeld[-code]; other codes are
     * ignored. Example: KEY_NUM5 (53) sets keyHeld[53], and -5 sets actionHeld[5].
     */
    public final void keyPressed(int keyCode) {
        if (keyCode >= this.keyHeld.length || keyCode <= -this.actionHeld.length) {
            return;
        }
        if (keyCode >= 0) {
            this.keyHeld[keyCode] = true;
        } else {
            this.actionHeld[-keyCode] = true;
        }
    }

    public final void keyReleased(int keyCode) {
        if (keyCode >= this.keyHeld.length || keyCode <= -this.actionHeld.length) {
            return;
        }
        if (keyCode >= 0) {
            this.keyHeld[keyCode] = false;
        } else {
            this.actionHeld[-keyCode] = false;
        }
    }

    public final void restartWalkCycle() {
        this.animFrame = this.animStart;
    }

    /**
     * Returns the next slot after slot, wrapping, that is picked but not carried, or -1 when there
     * is none; the first loop ensures the search loop ends. Example: with slots 0 and 2 picked and
     * none carried, 0 gives 2, 2 wraps to 0, and -1 starts at 0.
     */
    public final int nextPicked(int slot) {
        boolean any = false;
        for (int i = 0; i < this.slotCount; ++i) {
            if (!this.slotPicked[i] || this.slotActive[i]) continue;
            any = true;
        }
        if (!any) {
            return -1;
        }
        int next = (slot + 1) % this.slotCount;
        while (!this.slotPicked[next] || this.slotActive[next]) {
            next = (next + 1) % this.slotCount;
        }
        return next;
    }

    /**
     * Same search backward. From -1 it starts at slot 2, since (-1 + 4 - 1) mod 4 is 2.
     */
    public final int prevPicked(int slot) {
        boolean any = false;
        for (int i = 0; i < this.slotCount; ++i) {
            if (!this.slotPicked[i] || this.slotActive[i]) continue;
            any = true;
        }
        if (!any) {
            return -1;
        }
        int prev = (slot + this.slotCount - 1) % this.slotCount;
        while (!this.slotPicked[prev] || this.slotActive[prev]) {
            prev = (prev + this.slotCount - 1) % this.slotCount;
        }
        return prev;
    }

    // Slides in the inventory panel and lets the player pick the slots to carry.
    public final void runInventory() {
        // The current frame is baked into the buffer because paint shows only the buffer while
        // midlet.busy is false.
        this.refreshBuffer();
        if (this.isPlaying(1)) {
            this.stopSound(1);
        }
        this.mode = this.modeInventory;
        this.midlet.busy = false;
        boolean done = false;
        boolean opening = true;
        boolean closing = false;
        int panelTop = this.screenH;
        // Preselects the first picked, uncarried slot, or -1.
        int selected = this.nextPicked(-1);
        int[] levelColors = new int[]{16305613, 13232630, 16770763, 11922631};
        while (!done) {
            this.resumeGame();
            // While closing, the strip from 10 px above the panel down is redrawn from the map,
            // erasing the panel as it slides.
            if (closing) {
                this.dirtyLeft = 0;
                this.dirtyTop = panelTop - 10;
                this.dirtyRight = this.screenW;
                this.dirtyBottom = this.screenH;
                this.flushScreen();
            }
            this.bufGraphics.setClip(0, 0, this.screenW, this.screenH);
            this.bufGraphics.setColor(10487429);
            this.bufGraphics.drawLine(0, panelTop, this.screenW, panelTop);
            this.bufGraphics.drawLine(0, panelTop + 1, this.screenW, panelTop + 1);
            this.bufGraphics.drawLine(0, panelTop + 3, this.screenW, panelTop + 3);
            this.bufGraphics.setColor(14852557);
            this.bufGraphics.drawLine(0, panelTop + 2, this.screenW, panelTop + 2);
            this.bufGraphics.fillRect(0, panelTop + 4, this.screenW, this.screenH - panelTop + 4);
            this.drawEdgeIcon(this.bufGraphics, panelTop - 3);
            // Four slot boxes 18 px apart from the left. Only picked, uncarried items show an
            // icon, clipped out of images[22 + i].
            for (int i = 0; i < this.slotCount; ++i) {
                this.bufGraphics.setClip(0, 0, this.screenW, this.screenH);
                this.bufGraphics.setColor(10487429);
                this.bufGraphics.drawRect(1 + i * 18, panelTop + 5, 16, 21);
                this.bufGraphics.setColor(16052458);
                this.bufGraphics.fillRect(2 + i * 18, panelTop + 6, 15, 20);
                if (!this.slotPicked[i] || this.slotActive[i]) continue;
                int iconHalfW = this.tileMap.frameWidth(2, 1, i) >> 1;
                int iconHalfH = this.imageHeight(22 + i) >> 1;
                int clipLeft = 2 + i * 18 + 8 - iconHalfW;
                int clipTop = panelTop + 6 + 10 - iconHalfH;
                this.bufGraphics.setClip(clipLeft, clipTop, 2 * iconHalfW, 2 * iconHalfH);
                this.bufGraphics.drawImage(this.images[22 + i], clipLeft - this.tileMap.frameCell(2, 1, i), clipTop, 20);
            }
            // The selection frame is drawn in red (0xFF0000).
            if (selected >= 0) {
                this.bufGraphics.setClip(0, 0, this.screenW, this.screenH);
                this.bufGraphics.setColor(16711680);
                this.bufGraphics.drawRect(1 + selected * 18, panelTop + 5, 16, 21);
            }
            // Four level boxes 13 px apart from the right edge. Each solved level shows a
            // quarter-width frame of image 21, frame levelCount - 1 - i, matching the reversed
            // levelSolved index.
            for (int i = 0; i < this.levelCount; ++i) {
                this.bufGraphics.setClip(0, 0, this.screenW, this.screenH);
                this.bufGraphics.setColor(6630656);
                this.bufGraphics.drawRect(this.screenW - (i + 1) * 13, panelTop + 6, 11, 19);
                this.bufGraphics.setColor(levelColors[i]);
                this.bufGraphics.fillRect(this.screenW + 1 - (i + 1) * 13, panelTop + 7, 10, 18);
                if (!this.levelSolved[i]) continue;
                int iconW = this.imageWidth(21) >> 2;
                short iconH = this.imageHeight(21);
                int clipLeft = this.screenW - (i + 1) * 13 + (11 - iconW) / 2;
                int clipTop = panelTop + 9;
                int frame = this.levelCount - 1 - i;
                this.bufGraphics.setClip(clipLeft, clipTop, iconW, iconH);
                this.bufGraphics.drawImage(this.images[21], clipLeft - frame * iconW, clipTop, 20);
            }
            this.repaintCanvas();
            this.frameDelay(150);
            // The panel slides 7 px per 150 ms pass: opening rises 28 px in four passes, and
            // closing goes back down the same way. Keys are read during the slide as well.
            if (opening) {
                panelTop -= 7;
                if (panelTop <= this.screenH - 28) {
                    opening = false;
                }
            } else if (closing) {
                panelTop += 7;
                if (panelTop >= this.screenH) {
                    closing = false;
                    done = true;
                }
            }
            if (this.isKeyHeld(this.keySoftLeft) || this.isKeyHeld(this.keySelect)) {
                this.clearKey(this.keySoftLeft);
                this.clearKey(this.keySelect);
                closing = true;
                continue;
            }
            if (this.isKeyHeld(this.keySoftRight) || this.isKeyHeld(this.keyBack)) {
                this.clearKey(this.keySoftRight);
                this.clearKey(this.keyBack);
                this.midlet.runSettings();
                this.refreshScreen(false);
                continue;
            }
            if (this.isKeyHeld(Canvas.KEY_NUM4) || this.isKeyHeld(this.keyLeft) || this.isKeyHeld(this.gameLeft)) {
                this.clearAllKeys();
                selected = this.prevPicked(selected);
                continue;
            }
            if (this.isKeyHeld(Canvas.KEY_NUM6) || this.isKeyHeld(this.keyRight) || this.isKeyHeld(this.gameRight)) {
                this.clearAllKeys();
                selected = this.nextPicked(selected);
                continue;
            }
            // Fire or 5 carries the selected item, re-places the suitcase and moves the selection
            // to the next offered item.
            if (this.isKeyHeld(Canvas.KEY_NUM5) || this.isKeyHeld(this.keyFire)) {
                this.clearAllKeys();
                if (selected >= 0) {
                    this.slotActive[selected] = true;
                    this.placeSuitcase();
                    selected = this.nextPicked(selected);
                    this.canDraw = true;
                    this.refreshScreen(true);
                }
                continue;
            }
            // 7 returns all carried items to the inventory.
            if (this.isKeyHeld(Canvas.KEY_NUM7)) {
                this.clearKey(Canvas.KEY_NUM7);
                this.dropAll();
                selected = this.nextPicked(selected);
                this.canDraw = true;
                this.refreshScreen(true);
            }
        }
        this.midlet.busy = true;
        this.mode = this.modeMain;
        this.needRedraw = true;
    }

    /**
     * Leaves the suitcase on the hero's cell. onHomeTile is set so that standing on a home cell
     * does not at once ask to pick it up again.
     */
    public final void dropSuitcase() {
        int col = this.tileMap.screenToRow(this.hero.posX, this.hero.posY);
        int row = this.tileMap.screenToCol(this.hero.posX, this.hero.posY);
        this.suitcaseCol = col;
        this.suitcaseRow = row;
        this.carrying = false;
        this.onHomeTile = true;
        this.needRedraw = true;
    }

    /**
     * Handles one action per frame, in priority order: inventory (only while carrying), settings,
     * fire (consumed with no effect), 9, 7, then directions. Direction keys are not cleared, so
     * holding one keeps the hero moving every frame.
     */
    public final void handleInput() {
        this.pendingAction = noAction;
        if (this.isKeyHeld(this.keySoftLeft) || this.isKeyHeld(this.keySelect)) {
            this.clearKey(this.keySoftLeft);
            this.clearKey(this.keySelect);
            if (this.carrying) {
                this.runInventory();
            }
        } else if (this.isKeyHeld(this.keySoftRight) || this.isKeyHeld(this.keyBack)) {
            this.clearKey(this.keySoftRight);
            this.clearKey(this.keyBack);
            this.settingsRequested = true;
        } else if (!this.isKeyHeld(Canvas.KEY_NUM5) && !this.isKeyHeld(this.keyFire)) {
            // 9 drops the suitcase. Once nothing is held, actors are told to let go if a grab is
            // on, or if this is level 2.
            if (this.isKeyHeld(Canvas.KEY_NUM9)) {
                this.clearKey(Canvas.KEY_NUM9);
                if (this.carrying) {
                    this.dropSuitcase();
                }
                if (!this.hasPending()) {
                    if (this.grabbed) {
                        this.releaseBobs();
                    } else if (this.level == 2) {
                        this.releaseBobs();
                    }
                }
            } else if (this.isKeyHeld(Canvas.KEY_NUM7)) {
                this.clearKey(Canvas.KEY_NUM7);
                boolean wasAll = this.allSlotsActive();
                if (this.carrying) {
                    this.dropAll();
                } else {
                    this.scatterSlots();
                }
                // When every slot was active the bar was gaining time, so lastSlotTime restarts to
                // avoid an immediate loss now that draining resumes. Resetting lastBlinkTime
                // delays the idle warning.
                if (wasAll) {
                    this.lastSlotTime = System.currentTimeMillis();
                }
                this.lastBlinkTime = System.currentTimeMillis();
                // Without the suitcase, a 7 press also frees the actors, as 9 does.
                if (!this.carrying) {
                    if (this.grabbed) {
                        this.releaseBobs();
                    } else if (this.level == 2) {
                        this.releaseBobs();
                    }
                }
            } else if (!this.isKeyHeld(Canvas.KEY_NUM2) && !this.isKeyHeld(this.keyUp) && !this.isKeyHeld(this.gameUp)) {
                if (this.isKeyHeld(Canvas.KEY_NUM8) || this.isKeyHeld(this.keyDown) || this.isKeyHeld(this.gameDown)) {
                    this.pendingAction = this.gameDown;
                } else if (!this.isKeyHeld(Canvas.KEY_NUM4) && !this.isKeyHeld(this.keyLeft) && !this.isKeyHeld(this.gameLeft)) {
                    if (this.isKeyHeld(Canvas.KEY_NUM6) || this.isKeyHeld(this.keyRight) || this.isKeyHeld(this.gameRight)) {
                        this.pendingAction = this.gameRight;
                    }
                } else {
                    this.pendingAction = this.gameLeft;
                }
            } else {
                this.pendingAction = this.gameUp;
            }
        } else {
            this.clearKey(Canvas.KEY_NUM5);
            this.clearKey(this.keyFire);
            this.clearKey(-5);
        }
    }

    public final void moveHero(int dir) {
        this.steerHero(dir);
        this.tileMap.updateHeroBounds();
    }

    /**
     * A new direction only turns the hero and restarts the walk cycle; the hero moves one scaled
     * step only when the pressed direction is the one it already faces. On screen, direction 0
     * moves right-up, 1 left-up, 2 left-down and 3 right-down.
     */
    public final void steerHero(int dir) {
        if (this.hero.direction != dir) {
            this.restartWalkCycle();
            this.hero.direction = dir;
            if (this.carrying) {
                this.placeSuitcase();
            }
        } else {
            this.nextFrame();
            if (this.carrying) {
                // The suitcase moves with the hero so its offset stays fixed.
                this.shiftSuitcase(dir);
            }
            if (dir == 0) {
                this.hero.posX += this.scaleX;
                this.hero.posY -= this.scaleY;
            } else if (dir == 2) {
                this.hero.posX -= this.scaleX;
                this.hero.posY += this.scaleY;
            } else if (dir == 3) {
                this.hero.posX += this.scaleX;
                this.hero.posY += this.scaleY;
            } else if (dir == 1) {
                this.hero.posX -= this.scaleX;
                this.hero.posY -= this.scaleY;
            }
        }
    }

    public final void shiftSuitcase(int dir) {
        if (dir == 0) {
            this.suitcaseX += this.scaleX;
            this.suitcaseY -= this.scaleY;
        } else if (dir == 2) {
            this.suitcaseX -= this.scaleX;
            this.suitcaseY += this.scaleY;
        } else if (dir == 3) {
            this.suitcaseX += this.scaleX;
            this.suitcaseY += this.scaleY;
        } else if (dir == 1) {
            this.suitcaseX -= this.scaleX;
            this.suitcaseY -= this.scaleY;
        }
    }

    /**
     * Cycles 0, 1, 2, 3, 0; restartWalkCycle restarts the cycle at 1.
     */
    public final void nextFrame() {
        ++this.animFrame;
        if (this.animFrame == this.animFrames) {
            this.animFrame = 0;
        }
    }

    /**
     * Sorting runs before drawing so actors overlap in map order.
     */
    public final void renderFrame(Graphics g) {
        this.sortBobs();
        if (this.tileMap == null) {
            return;
        }
        this.tileMap.paintMap(g, this.drawList, this.drawSplit);
    }

    /**
     * Bakes the map and actors into the buffer, for modal screens drawn while midlet.busy is
     * false.
     */
    public final void refreshBuffer() {
        this.flushScreen();
        this.renderFrame(this.bufGraphics);
    }

    /**
     * Copies the buffer at the centring offset. Live actors and HUD are drawn on the screen
     * Graphics only while midlet.busy is true, so the buffer keeps just the background.
     */
    public final void paint(Graphics g) {
        g.translate(this.offsetX, this.offsetY);
        g.setFont(this.curFont);
        g.drawImage(this.buffer, 0, 0, 20);
        if (this.midlet.busy) {
            this.renderFrame(g);
            this.drawHud(g);
        }
        if (this.paused) {
            this.drawMessage(g);
        }
    }

    /**
     * Sends action 1 to every active actor.
     */
    public final void releaseBobs() {
        for (int i = 0; i < maxActors; ++i) {
            if (!this.actorActive[i]) continue;
            this.actors[i].pendingAction = 1;
        }
    }

    /**
     * Draws lives - 1 icons right-aligned along the top (anchor 24 is TOP | RIGHT), spaced by the
     * image width plus 2 px.
     */
    public final void drawLives(Graphics gc) {
        gc.setClip(0, 0, this.screenW, 2 + this.imageHeight(20));
        for (int i = 0; i < this.lives - 1; ++i) {
            gc.drawImage(this.images[20], this.screenW - 2 - i * (this.imageWidth(20) + 2), 2, 24);
        }
    }

    public final void drawHud(Graphics gc) {
        this.drawTimerBar(gc);
        this.drawLives(gc);
        if (this.mode == this.modeMain && this.carrying) {
            this.drawTimerIcon(gc);
        }
    }

    /**
     * Shows the left half of image 29 in the bottom-left corner.
     */
    public final void drawTimerIcon(Graphics gc) {
        this.canDraw = true;
        int halfW = this.imageWidth(29) >> 1;
        short h = this.imageHeight(29);
        gc.setClip(1, this.screenH - h - 1, halfW, h);
        gc.drawImage(this.images[29], 1, this.screenH - h - 1, 20);
    }

    /**
     * Shows the right half of image 29: the image is shifted left by halfW and clipped at x 2.
     */
    public final void drawEdgeIcon(Graphics gc, int top) {
        this.canDraw = true;
        int halfW = this.imageWidth(29) >> 1;
        gc.setClip(2, top, halfW, this.imageHeight(29));
        gc.drawImage(this.images[29], 2 - halfW, top, 20);
    }

    /**
     * Draws a black 40×6 box at (1,1), then four coloured lines of barCur * 4 - 3 px each; a full
     * bar of 10 spans x 2 to 39.
     */
    public final void drawTimerBar(Graphics gc) {
        gc.setClip(1, 1, this.barSegments * this.barSegW + 1, this.barH + 1);
        gc.setColor(0);
        gc.fillRect(1, 1, this.barSegments * this.barSegW, this.barH);
        gc.setColor(2599665);
        gc.drawLine(2, 2, 2 + this.barCur * this.barSegW - 3, 2);
        gc.setColor(11263738);
        gc.drawLine(2, 3, 2 + this.barCur * this.barSegW - 3, 3);
        gc.setColor(1024239);
        gc.drawLine(2, 4, 2 + this.barCur * this.barSegW - 3, 4);
        gc.setColor(886987);
        gc.drawLine(2, 5, 2 + this.barCur * this.barSegW - 3, 5);
    }

    /**
     * align 1, 0 and -1 choose TOP|LEFT, TOP|HCENTER and TOP|RIGHT, and any other value keeps the
     * previous anchor. The text is drawn in black, raised by halfLineH, only when y is between -15
     * and screenH; the width is returned either way.
     */
    public final int drawText(Graphics g, int mode, int cx, int y, String text, int align) {
        if (align == 1) {
            this.anchor = 20;
        }
        if (align == 0) {
            this.anchor = 17;
        }
        if (align == -1) {
            this.anchor = 24;
        }
        if (y < this.screenH & y > -15) {
            g.getColor();
            if (mode == 0) {
                g.setColor(0);
            }
            g.setColor(0);
            g.drawString(text, cx, y - this.halfLineH, this.anchor);
        }
        return this.textFont.stringWidth(text);
    }

    /**
     * Draws upper-cased text from a bitmap font strip: image 21 for style 0 and image 3 for style
     * 1. widths holds running x offsets, and any other character advances 3 px without drawing.
     * Each glyph is drawn by clipping to its box and shifting the strip left by the glyph's
     * offset.
     */
    public final int drawBitmapText(Graphics g, int x, int y, String text, int gap, int align, int style) {
        int alignShift = 0;
        int glyphIdx = 21;
        if (style == 1) {
            glyphIdx = 3;
        }
        String str = text.toUpperCase();
        int[] widths = new int[str.length() + 1];
        widths[0] = 0;
        for (int j = 1; j <= str.length(); ++j) {
            char chA = str.charAt(j - 1);
            if (chA >= '0' && chA <= '9') {
                widths[j] = widths[j - 1] + this.glyphWidths[style][chA - 48 + 26];
                continue;
            }
            if (chA >= 'A' && chA <= 'Z') {
                widths[j] = widths[j - 1] + this.glyphWidths[style][chA - 65];
                continue;
            }
            if (chA == '!') {
                widths[j] = widths[j - 1] + this.glyphWidths[style][26];
                continue;
            }
            if (chA == '?') {
                widths[j] = widths[j - 1] + this.glyphWidths[style][27];
                continue;
            }
            if (chA == '.') {
                widths[j] = widths[j - 1] + this.glyphWidths[style][28];
                continue;
            }
            widths[j] = widths[j - 1] + 3;
        }
        for (int i = 0; i < str.length(); ++i) {
            char chA;
            if (align < 0) {
                alignShift = 0;
            }
            // Centre alignment shifts left by half of the total width plus gap times the entry
            // count. Example with style 1, "AB" and gap 0: widths are 0, 6 and 11, the shift is
            // -5, so A is clipped at x - 5 and 6 px wide, and B at x + 1 and 5 px wide.
            if (align == 0) {
                alignShift = -(widths[widths.length - 1] + gap * widths.length >> 1);
            }
            if (align > 0) {
                alignShift = -(widths[widths.length - 1] + gap * widths.length);
            }
            if ((((chA = str.charAt(i)) >= '0' ? 1 : 0) & (chA <= '9' ? 1 : 0)) != 0) {
                g.setClip(x + widths[i] + gap * i + alignShift, y, this.glyphWidths[style][chA - 48 + 26], this.images[glyphIdx].getHeight());
                g.drawImage(this.images[glyphIdx], x - this.glyphOffsets[style][chA - 48 + 26] + widths[i] + gap * i + alignShift, y, 20);
            } else if (((chA >= 'A' ? 1 : 0) & (chA <= 'Z' ? 1 : 0)) != 0) {
                g.setClip(x + widths[i] + gap * i + alignShift, y, this.glyphWidths[style][chA - 65], this.images[glyphIdx].getHeight());
                g.drawImage(this.images[glyphIdx], x - this.glyphOffsets[style][chA - 65] + widths[i] + gap * i + alignShift, y, 20);
            } else if (chA == '!') {
                g.setClip(x + widths[i] + gap * i + alignShift, y, this.glyphWidths[style][26], this.images[glyphIdx].getHeight());
                g.drawImage(this.images[glyphIdx], x - this.glyphOffsets[style][26] + widths[i] + gap * i + alignShift, y, 20);
            } else if (chA == '?') {
                g.setClip(x + widths[i] + gap * i + alignShift, y, this.glyphWidths[style][27], this.images[glyphIdx].getHeight());
                g.drawImage(this.images[glyphIdx], x - this.glyphOffsets[style][27] + widths[i] + gap * i + alignShift, y, 20);
            } else if (chA == '.') {
                g.setClip(x + widths[i] + gap * i + alignShift, y, this.glyphWidths[style][28], this.images[glyphIdx].getHeight());
                g.drawImage(this.images[glyphIdx], x - this.glyphOffsets[style][28] + widths[i] + gap * i + alignShift, y, 20);
            }
            g.setClip(0, 0, this.screenW, this.screenH);
        }
        // Returns the total advance, including gap * (length + 1).
        return widths[widths.length - 1] + gap * widths.length;
    }

    /**
     * Creates the buffer at the requested size, clamped to the canvas, and centres it with offsetX
     * and offsetY. It sets the small proportional plain font (64, 0, 8) and derives glyphWidths.
     * Example: a 128×128 request on a 176×208 canvas gives offsets 24 and 40.
     */
    public final void setSize(int w, int h) {
        if (w > this.getWidth()) {
            this.screenW = this.getWidth();
        } else {
            this.screenW = w;
        }
        if (h > this.getHeight()) {
            this.screenH = this.getHeight();
        } else {
            this.screenH = h;
        }
        this.buffer = null;
        this.buffer = Image.createImage(this.screenW, this.screenH);
        this.bufGraphics = this.buffer.getGraphics();
        this.setFont(64, 0, 8);
        this.centerX = this.screenW >> 1;
        this.centerY = this.screenH >> 1;
        this.textFont = Font.getFont(64, 0, 8);
        this.halfLineH = this.textFont.getHeight() / 2;
        this.bufGraphics.setFont(this.textFont);
        this.glyphWidths = new int[2][];
        // Each width is the next offset minus this one, so a row of n offsets gives n - 1 widths;
        // row 1's first two offsets give A a width of 6.
        this.glyphWidths[0] = new int[this.glyphOffsets[0].length - 1];
        this.glyphWidths[1] = new int[this.glyphOffsets[1].length - 1];
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < this.glyphWidths[i].length; ++j) {
                this.glyphWidths[i][j] = this.glyphOffsets[i][j + 1] - this.glyphOffsets[i][j];
            }
        }
        this.offsetX = (this.getWidth() - this.screenW) / 2;
        this.offsetY = (this.getHeight() - this.screenH) / 2;
    }

    /**
     * Needs bufGraphics, so it can run only after setSize has created the buffer.
     */
    public final void setFont(int face, int style, int size) {
        this.curFont = Font.getFont(face, style, size);
        this.bufGraphics.setFont(this.curFont);
    }

    /**
     * Cast to short; the image at idx must be loaded.
     */
    public final short imageHeight(int idx) {
        return (short)this.images[idx].getHeight();
    }

    public final short imageWidth(int idx) {
        return (short)this.images[idx].getWidth();
    }

    /**
     * Spins the calling thread for at least delay ms, and the game thread does nothing else
     * meanwhile.
     */
    public final void busyWait(int delay) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start <= delay) {
        }
    }

    public final void clearScreen() {
        if (!this.canDraw) {
            return;
        }
        this.bufGraphics.setClip(0, 0, this.screenW, this.screenH);
        this.bufGraphics.setColor(0, 0, 0);
        this.bufGraphics.fillRect(0, 0, this.screenW, this.screenH);
    }

    /**
     * There is no range check, so codes must lie between -99 and 99.
     */
    public final boolean isKeyHeld(int keyCode) {
        if (keyCode >= 0) {
            return this.keyHeld[keyCode];
        }
        return this.actionHeld[-keyCode];
    }

    public final void clearKey(int keyCode) {
        if (keyCode >= 0) {
            this.keyHeld[keyCode] = false;
        } else {
            this.actionHeld[-keyCode] = false;
        }
    }

    public final void clearAllKeys() {
        for (int i = 0; i < this.keyHeld.length; ++i) {
            this.keyHeld[i] = false;
        }
        for (int i = 0; i < this.actionHeld.length; ++i) {
            this.actionHeld[i] = false;
        }
    }

    /**
     * Spins until any flag is set, scanning -99 to 99; with several keys held, the highest code
     * wins. Code 0 cannot be returned, since 0 marks nothing found. All flags are cleared
     * afterward.
     */
    public final int waitForKeyCode() {
        int keyCode = 0;
        while (keyCode == 0) {
            for (int i = -this.actionHeld.length + 1; i < this.keyHeld.length; ++i) {
                if (!this.isKeyHeld(i)) continue;
                keyCode = i;
            }
        }
        this.clearAllKeys();
        return keyCode;
    }

    /**
     * Resets pacing before a loop starts and allows drawing.
     */
    public final void startTimer() {
        this.lastFrameTime = System.currentTimeMillis();
        this.frameCredit = 0L;
        this.canDraw = true;
    }

    // Frame pacing: spends spare time busy-waiting and skips drawing while behind schedule.
    public final void frameDelay(int target) {
        // Adds this frame's spare time to frameCredit. Example with target 150: 100 ms elapsed
        // adds 50, which is spent busy-waiting; 200 ms elapsed leaves -50, and drawing is skipped
        // until credit is positive again. A deficit beyond eight frames (1200 ms) is forgiven and
        // drawing resumes.
        long now = System.currentTimeMillis();
        long elapsed = now - this.lastFrameTime;
        this.frameCredit += target - elapsed;
        if (this.frameCredit > 0L) {
            if (this.canDraw) {
                long cost;
                for (cost = 0L; this.frameCredit - cost > 0L; cost = System.currentTimeMillis() - now) {
                }
                this.frameCredit -= cost;
            }
            this.canDraw = true;
        } else {
            this.canDraw = false;
            if (this.frameCredit < -(target << 3)) {
                this.canDraw = true;
                this.frameCredit = 0L;
            }
        }
        this.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Pushes the buffer to the screen synchronously, unless frameDelay has turned drawing off.
     */
    public final void repaintCanvas() {
        if (!this.canDraw) {
            return;
        }
        this.repaint(this.offsetX, this.offsetY, this.screenW, this.screenH);
        this.serviceRepaints();
    }

    /**
     * Does nothing without a player and logs any failure to set the level.
     */
    public final void setVolume(int slot, int level) {
        if (this.players[slot] == null) {
            return;
        }
        try {
            this.volumeControls[slot].setLevel(level);
        }
        catch (Exception ex) {
            System.out.println("NoVolume " + slot);
        }
    }

    /**
     * Releases any earlier sound in the slot, opens the resource with its path lower-cased, then
     * creates, realizes and prefetches a player and starts and stops it once at volume 1. A
     * failure is logged and may leave the slot partly set.
     */
    public final void loadSound(int slot, String path, String contentType) {
        if (this.soundStreams[slot] != null) {
            this.releaseSound(slot);
        }
        try {
            this.soundStreams[slot] = this.getClass().getResourceAsStream(path.toLowerCase());
            this.players[slot] = Manager.createPlayer(this.soundStreams[slot], contentType);
            this.players[slot].realize();
            this.volumeControls[slot] = (VolumeControl)this.players[slot].getControl("VolumeControl");
            this.players[slot].prefetch();
            this.playSound(slot, 1, 1, 1);
            this.stopSound(slot);
        }
        catch (Exception ex) {
            System.out.println("NoSound " + path + " " + ex.toString() + " >> " + this.players[slot]);
        }
    }

    /**
     * A slot counts as playing only when its player is started and it is the tracked current
     * sound.
     */
    public final boolean isPlaying(int slot) {
        if (this.players[slot] == null) {
            return false;
        }
        return this.players[slot].getState() == Player.STARTED & slot == this.currentSound;
    }

    /**
     * Stops, deallocates and closes the player, then closes the stream; an IOException from close
     * is swallowed.
     */
    public final void releaseSound(int slot) {
        if (this.soundStreams[slot] != null) {
            try {
                this.stopSound(slot);
                if (this.players[slot] != null) {
                    this.players[slot].deallocate();
                    this.players[slot].close();
                    this.players[slot] = null;
                }
                this.soundStreams[slot].close();
                this.soundStreams[slot] = null;
            }
            catch (IOException ex) {
            }
        }
    }

    /**
     * Stops the player and forgets it as current; a MediaException is ignored.
     */
    public final void stopSound(int slot) {
        if (this.players[slot] != null) {
            if (this.currentSound == slot) {
                this.currentSound = 0;
            }
            try {
                this.players[slot].stop();
                this.players[slot].realize();
            }
            catch (MediaException ex) {
            }
        }
    }

    /**
     * Refuses when sound is off or the slot has no player. A different current sound that is still
     * playing blocks the new one if its priority is higher; otherwise it is stopped. repeats goes
     * to setLoopCount. Returns whether playback started, and an error resets currentSound to 0.
     */
    public final boolean playSound(int slot, int type, int volume, int repeats) {
        if (this.soundLevel == 0) {
            return false;
        }
        if (this.players[slot] == null) {
            return false;
        }
        if (this.soundLevel == 0) {
            if (this.currentSound != 0 && this.players[this.currentSound] != null && this.isPlaying(this.currentSound)) {
                this.stopSound(this.currentSound);
            }
            this.stopSound(slot);
            this.currentSound = 0;
            return false;
        }
        if (this.currentSound > 0 && this.currentSound != slot && this.players[this.currentSound] != null && this.isPlaying(this.currentSound)) {
            if (this.soundPriority[this.currentSound] > this.soundPriority[slot]) {
                return false;
            }
            this.stopSound(this.currentSound);
            this.currentSound = 0;
        }
        try {
            if (slot == this.currentSound && this.players[slot] != null) {
                this.stopSound(slot);
            }
            this.setVolume(slot, volume);
            this.players[slot].setLoopCount(repeats);
            this.players[slot].start();
            this.currentSound = slot;
            return true;
        }
        catch (Exception e) {
            System.out.println("Error playSound!");
            this.currentSound = 0;
            return false;
        }
    }

    /**
     * Sets known values at 0, 90, 180, 270 and 360 degrees and at 22/23-degree steps between them,
     * then fills the gaps linearly. At those right angles sinTable runs 128, 0, -128, 0, 128 and
     * cosTable runs 0, 128, 0, -128, 0.
     */
    public final void initTrig() {
        this.sinTable[0] = 128;
        this.sinTable[22] = 117;
        this.sinTable[45] = 89;
        this.sinTable[68] = 47;
        this.sinTable[90] = 0;
        this.sinTable[112] = -47;
        this.sinTable[135] = -89;
        this.sinTable[158] = -117;
        this.sinTable[180] = -128;
        this.sinTable[202] = -117;
        this.sinTable[225] = -89;
        this.sinTable[248] = -47;
        this.sinTable[270] = 0;
        this.sinTable[292] = 47;
        this.sinTable[315] = 89;
        this.sinTable[338] = 117;
        this.sinTable[360] = 128;
        this.cosTable[0] = 0;
        this.cosTable[22] = 47;
        this.cosTable[45] = 89;
        this.cosTable[68] = 117;
        this.cosTable[90] = 128;
        this.cosTable[112] = 117;
        this.cosTable[135] = 89;
        this.cosTable[158] = 47;
        this.cosTable[180] = 0;
        this.cosTable[202] = -47;
        this.cosTable[225] = -89;
        this.cosTable[248] = -117;
        this.cosTable[270] = -128;
        this.cosTable[292] = -117;
        this.cosTable[315] = -89;
        this.cosTable[338] = -47;
        this.cosTable[360] = 0;
        this.fillSineRange(0, 22);
        this.fillSineRange(22, 45);
        this.fillSineRange(45, 68);
        this.fillSineRange(68, 90);
        this.fillSineRange(90, 112);
        this.fillSineRange(112, 135);
        this.fillSineRange(135, 158);
        this.fillSineRange(158, 180);
        this.fillSineRange(180, 202);
        this.fillSineRange(202, 225);
        this.fillSineRange(225, 248);
        this.fillSineRange(248, 270);
        this.fillSineRange(270, 292);
        this.fillSineRange(292, 315);
        this.fillSineRange(315, 338);
        this.fillSineRange(338, 360);
    }

    // Linearly interpolates both tables between two known angles.
    public final void fillSineRange(int from, int to) {
        // Example for 0 to 22: index 11 gives 128 + (117 - 128) * 11 / 22 = 128 - 5 = 123, since
        // integer division truncates toward zero.
        int sinA = this.sinTable[from];
        int sinB = this.sinTable[to];
        int cosA = this.cosTable[from];
        int cosB = this.cosTable[to];
        int range = to - from;
        int i = from + 1;
        while (i < to) {
            this.sinTable[i] = sinA + (sinB - sinA) * (i - from) / range;
            this.cosTable[i] = cosA + (cosB - cosA) * (i - from) / range;
            ++i;
        }
    }

    /**
     * Draws one of six small coloured patterns, 15×10 px, into the buffer at (x, y). A non-zero
     * shadow first draws a grey box offset by that many pixels, and the previous colour is
     * restored at the end.
     */
    public final void drawIcon(int shape, int x, int y, int shadow) {
        int saved = this.bufGraphics.getColor();
        if (shadow != 0) {
            this.bufGraphics.setColor(100, 100, 100);
            this.drawShape(2, x + shadow, y + shadow, 15, 10);
        }
        if (shape == 1) {
            this.bufGraphics.setColor(0, 0, 190);
            this.drawShape(2, x, y, 15, 10);
            this.bufGraphics.setColor(230, 230, 230);
            // drawShape mode 0 takes end points, not sizes, so these two calls draw the diagonals
            // across the box.
            this.drawShape(0, x + 1, y, x + 15, y + 9);
            this.drawShape(0, x + 14, y, x, y + 9);
            this.bufGraphics.setColor(190, 0, 0);
            this.drawShape(2, x + 7, y, 2, 10);
            this.drawShape(2, x, y + 4, 15, 2);
        } else if (shape == 2) {
            this.bufGraphics.setColor(0, 190, 0);
            this.drawShape(2, x, y, 5, 10);
            this.bufGraphics.setColor(230, 230, 230);
            this.drawShape(2, x + 5, y, 5, 10);
            this.bufGraphics.setColor(255, 0, 0);
            this.drawShape(2, x + 10, y, 5, 10);
        } else if (shape == 3) {
            this.bufGraphics.setColor(0, 0, 230);
            this.drawShape(2, x, y, 5, 10);
            this.bufGraphics.setColor(230, 230, 230);
            this.drawShape(2, x + 5, y, 5, 10);
            this.bufGraphics.setColor(190, 0, 0);
            this.drawShape(2, x + 10, y, 5, 10);
        } else if (shape == 4) {
            this.bufGraphics.setColor(0, 0, 0);
            this.drawShape(2, x, y, 15, 3);
            this.bufGraphics.setColor(190, 0, 0);
            this.drawShape(2, x, y + 3, 15, 4);
            this.bufGraphics.setColor(190, 190, 0);
            this.drawShape(2, x, y + 7, 15, 3);
        } else if (shape == 5) {
            this.bufGraphics.setColor(190, 0, 0);
            this.drawShape(2, x, y, 15, 3);
            this.bufGraphics.setColor(230, 230, 0);
            this.drawShape(2, x, y + 3, 15, 4);
            this.bufGraphics.setColor(190, 0, 0);
            this.drawShape(2, x, y + 7, 15, 3);
        } else if (shape == 6) {
            this.bufGraphics.setColor(0, 220, 0);
            this.drawShape(2, x, y, 5, 10);
            this.bufGraphics.setColor(230, 0, 0);
            this.drawShape(2, x + 5, y, 10, 10);
            this.bufGraphics.setColor(250, 250, 0);
            this.drawRoundShape(3, x + 3, y + 3, 4, 4, 4, 4);
            this.bufGraphics.setColor(230, 0, 0);
            this.drawRoundShape(3, x + 4, y + 4, 2, 2, 2, 2);
            this.bufGraphics.setColor(255, 255, 255);
            this.drawRoundShape(3, x + 4, y + 4, 1, 1, 1, 1);
        }
        this.bufGraphics.setColor(saved);
    }

    public final void drawRoundShape(int mode, int x, int y, int w, int h, int aw, int ah) {
        if (!this.canDraw) {
            return;
        }
        if (mode == 3) {
            this.bufGraphics.drawRoundRect(x, y, w, h, aw, ah);
        }
        if (mode == 4) {
            this.bufGraphics.fillRoundRect(x, y, w, h, aw, ah);
        }
    }

    /**
     * Mode 0 draws a line to the absolute point (w, h), mode 1 an outline, mode 2 a fill and mode
     * 5 a line to (x + w, y + h); other modes draw nothing.
     */
    public final void drawShape(int mode, int x, int y, int w, int h) {
        if (!this.canDraw) {
            return;
        }
        if (mode == 0) {
            this.bufGraphics.drawLine(x, y, w, h);
        }
        if (mode == 1) {
            this.bufGraphics.drawRect(x, y, w, h);
        }
        if (mode == 2) {
            this.bufGraphics.fillRect(x, y, w, h);
        }
        if (mode == 5) {
            this.bufGraphics.drawLine(x, y, x + w, y + h);
        }
    }
}
