/*
 * Runs one play session on a MIDP canvas. It loads a level grid, places the player and a pool of
 * four actors, and loops about every 100 ms: read the key flags that keyPressed and keyReleased
 * set, move the player, update the actors and the one picked as target that can spot and chase the
 * player, then apply tile triggers, energy and lives. All drawing goes to an off-screen back
 * buffer. Most changes set the shared dirty* rectangle and call repaintDirty, which fills it with
 * the background and redraws the sorted actors. paint copies the buffer and adds queued text, the
 * HUD and the pause overlay. setScreenSize must run before any drawing, and player must be
 * non-null before loadLevel or placePlayer.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import belmevex.BelmeVex;

final public class GameScreen extends Canvas {
	public BelmeVex midlet = null;
	public TileMap map = null;
	/**
	 * Used only to call loadFrames in loadLevelActors; it is never placed in the actor pool or the
	 * draw queue.
	 */
	public Actor spriteLoader = null;

	/**
	 * resetFlags restores lives to this value; drawLives shows lives - 1 icons, so the life in
	 * play is not drawn.
	 */
	public int startLives = 3;
	public int lives = startLives;
	/**
	 * mode is MODE_MENU only while runInventoryScreen runs; drawHud hides the carried-item icon
	 * outside MODE_PLAY.
	 */
	public int MODE_PLAY = 0;
	public int MODE_MENU = 1;
	public int mode = MODE_PLAY;
	/**
	 * Soft-key codes are negative, so isKeyDown and releaseKey keep them in keyDownNeg at their
	 * absolute value (for example -6 at index 6).
	 */
	public int softLeftKey = -6;
	public int softRightKey = -7;
	public int softLeftKeyAlt = 21;
	public int softRightKeyAlt = 22;

	public boolean initialized = true;
	/**
	 * Set by pause when the canvas is hidden. While true, resumeGame hands control to
	 * midlet.waitForKey at the top of every loop pass and paint draws the pause overlay.
	 */
	public boolean hidden = false;
	/**
	 * Screen-pixel rectangle for the next repaintDirty call; callers set all four bounds first,
	 * and repaintDirty clamps it to the screen.
	 */
	public int dirtyLeft;
	public int dirtyTop;
	public int dirtyRight;
	public int dirtyBottom;
	/**
	 * World coordinates minus the camera give screen coordinates; centerCamera sets them so a
	 * chosen cell lands at (centerX, centerY).
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * Values 0 to 3 pick the map file, tile ids, start tile, exit rule and actor frames.
	 */
	public int level = 0;

	/**
	 * One id list per level, passed to the TileMap constructor in loadLevel.
	 */
	public int[] hydeTileIds = {
		8, 13, 14,
		1, 5,
		12, 15,
		31, 32, 33, 34, 35};
	public int[] leicesterTileIds = {
		12, 2, 3, 4, 5, 7, 8, 10, 0, 36, 37, 38, 40, 6};
	public int[] undergroundTileIds = {
		16, 17, 18, 19, 45, 20, 21, 22, 23, 24};
	public int[] laboratoryTileIds = {
		25, 26, 30, 41, 42, 43, 44, 27, 29};

	/**
	 * Requests a full-screen repaint of the back buffer on the next refreshFrame.
	 */
	public boolean needsRedraw = false;
	/**
	 * Pixels added per step in turnPlayer and moveSprite; setMoveStep(1) sets them to one cell
	 * width and height.
	 */
	public int stepX;
	public int stepY;
	public int dx;
	public int dy;
	public int minDistSq;
	public int distSq;
	/**
	 * Set when the target actor sees an alerted player. It clears only when no target exists and
	 * more than chaseTimeout (10 s) has passed since the chase began. While set, patrolTick
	 * repeats sound 1 every moveInterval (700 ms).
	 */
	public boolean chasing = false;
	public long chaseStartTime;
	public long chaseTimeout = 10000L;
	public boolean playerCanMove = true;
	public boolean playerStill = false;
	public long moveInterval = 700L;
	public long lastMoveTime;
	/**
	 * Copy of playerCanMove taken at the start of each loop pass; updateActor compares it with the
	 * current value to set exitingChase.
	 */
	public boolean wasMovable;
	public boolean exitingChase;

	public boolean pendingUse = false;
	/**
	 * A blink lasts frameLimit steps of frameDuration each, 4 x 250 ms, about one second; blinkOn
	 * is true on steps 0 and 2.
	 */
	public int frameLimit = 4;
	public int frameIndex = 0;
	public long frameDuration = 250L;
	public long frameStartTime;
	public boolean blinking = false;
	/**
	 * tryStartAlarm starts an alarm when no slot is pending and more than alarmDelay (3 s) has
	 * passed since alarmStart. updateAlarmView then counts alarmRemaining down from alarmTicks
	 * (4), one every alarmStep (200 ms), and switches the alarm off at zero.
	 */
	public long alarmDelay = 3000L;
	public long alarmStep = 200L;
	public long alarmStart = 0L;
	public boolean alarmActive = false;
	public int alarmTicks = 4;
	public int alarmRemaining = alarmTicks;
	public boolean endingPlaying = false;
	/**
	 * playEnding runs one loop pass per frame, 27 passes, and divides image 19's width by this
	 * count to get endingStep.
	 */
	public int endingFrames = 27;
	public int endingFrame = 0;
	public int endingStep = 0;
	public boolean busted = false;
	public boolean caught = false;
	/**
	 * The catch check in processTick runs only on a tick where this is true, and processTick
	 * clears it right after that check.
	 */
	public boolean firstFrame = true;
	/**
	 * Edge latches: each trigger action fires once on entering its tile and re-arms after the
	 * player leaves it (see processTick).
	 */
	public boolean itemTriggered = false;
	public boolean keyTriggered = false;
	public boolean carrying = false;
	public boolean switchTriggered = false;
	public boolean won = false;
	public int heading;
	public int animFrame;
	public int leftEdge;
	public int rightEdge;
	public int tmpWidth;
	public int halfWidth;
	/**
	 * World position of the carried item, set by placeSuitcase and moved in step with the player
	 * by moveSprite.
	 */
	public int suitcaseX;
	public int suitcaseY;
	/**
	 * Text table indexed by id; 1 and 2 are the yes and no labels, 29 and 30 the pause message.
	 */
	public String[] strings;
	public int tileX;
	public int tileY;

	public int slotCount = 4;
	/**
	 * Per-item state, one entry per slot. A slot is offered in the inventory when ready and not
	 * pending. Choosing it sets pending, releaseSlots turns every pending slot back to ready, and
	 * scatterSlots clears both flags.
	 */
	public boolean[] slotPending = new boolean[slotCount];
	public boolean[] slotReady = new boolean[slotCount];
	public long baseDelay = 5000L;
	/**
	 * Added to baseDelay for each pending slot in drainDelay, so each item held slows the energy
	 * drain by its own amount.
	 */
	public long[] slotDelays = {
		10000L, 10000L, 20000L, 4000L};
	/**
	 * With every slot pending, processTick adds one energy point each time this interval (5000 ms)
	 * passes.
	 */
	public long refillDelay = 5000L;
	public long lastDrainTime;
	public long lastRefillTime;

	public Actor player = null;
	/**
	 * Tile where scatterSlots put each item; processTick moves the player there on pickup and then
	 * sets both coordinates to -1.
	 */
	public int[] slotTargetX = new int[slotCount];
	public int[] slotTargetY = new int[slotCount];
	public int[] slotSpeeds = {3, 3, 3, 1};
	public int directionCount = 4;
	/**
	 * Sprite frame per slot, indexed [slot][animIndex]; while walking animIndex cycles 0 to 3,
	 * giving frames 0, 1, 2, 1, and slot 3 always uses frame 0.
	 */
	public int[][] directionFrames = {
		{0, 1, 2, 1},
		{0, 1, 2, 1},
		{0, 1, 2, 1},
		{0, 0, 0, 0}};
	public int animIndex = 1;
	public int[][] segmentLengths = {
		{0, 11, 20, 28, 40, 49, 56, 63, 72, 84, 92, 100, 112},
		{0, 8, 18, 32, 41, 52, 67, 82, 93, 102, 116, 126, 134},
		{0, 14, 27, 40, 54, 68, 82, 96, 110, 123, 137, 150, 164},
		{0, 13, 26, 39, 52}};
	public int defaultAnim = 1;
	public int[][] hudFrames = {
		{0, 0, 0, 0, 0, 0},
		{9, 10, 10, 9, 10, 10},
		{3, 4, 3, 4, 4, 4},
		{22, 23, 22, 23, 24, 23}};
	public int[][] moveDeltas = {
		{0, -1, 0, 1, 0, 0, -1, 0, 0, 0, 0, 2},
		{1, -1, -1, 0, -1, -1, -1, 1, 1, 0, 1, 1},
		{-1, -2, -1, 1, -1, 0, -1, 2, -1, 1, 2, 2},
		{-1, -1, 0, 0, 0, 0, -1, 1, 0, 2, 0, 0}};
	/**
	 * Read only by levelOffsetDelta, which subtracts adjacent entries.
	 */
	public int[] levelOffsets = {0, 10, 26, 40};
	public int pendingSlot = 0;
	/**
	 * Mixed into every player redraw bound with min or max, so the redraw always covers the
	 * rectangle these four values describe.
	 */
	public int[] clipLimits = new int[4];
	/**
	 * Tile saved by saveLastTile when the item is dropped; the key pickup resets both to -1.
	 */
	public int lastTileX = -1;
	public int lastTileY = -1;
	public int[] frameXOffsets = {0, 8, 16};
	/**
	 * X offsets for the carried item, chosen by facing in suitcaseLeft.
	 */
	public int[] suitcaseXOffsets = {-2, -3, 2, 0};
	public int inventorySize = 4;
	/**
	 * Per-level byte grid indexed [level][col][row]. Code 127 marks exit neighbours, 13 the level
	 * 1 exit, 90 to 93, 80 to 83 and 48 actor spawns. resetLevel frees the current level's grid.
	 */
	public byte[][][] levelMaps = new byte[inventorySize][][];
	public static int actorCount = 4;
	/**
	 * Fixed pool of four actors reused across levels; actorActive says which ones are placed and
	 * updated.
	 */
	public Actor[] actors = new Actor[actorCount];
	public boolean[] actorActive = new boolean[actorCount];
	/**
	 * drawQueue holds the player and active actors. sortDrawQueue sets drawQueueVisible to one
	 * past the last on-screen entry, so only that prefix is drawn.
	 */
	public int drawQueueSize;
	public Actor[] drawQueue = new Actor[100];
	public int drawQueueVisible = 0;
	/**
	 * Start tile used by placePlayer when its reset flag is true.
	 */
	public int startX;
	public int startY;
	/**
	 * Top-left tile and exclusive end of the 3 x 3 vision window in front of the target actor, set
	 * by computeView.
	 */
	public int viewTileX;
	public int viewTileY;
	public int viewEndX;
	public int viewEndY;
	/**
	 * Screen rectangle around the vision window; it is merged into the target's redraw area so the
	 * drawn cone is erased and redrawn as it moves.
	 */
	public int bubbleMinX;
	public int bubbleMinY;
	public int bubbleMaxX;
	public int bubbleMaxY;
	public int viewSize = 3;
	public Actor targetActor = null;
	/**
	 * Visibility by depth then side. Index 2 is the row next to the actor, where only the centre
	 * tile is seen; at depths 0 and 1 all three tiles are seen, so the cone widens away from the
	 * actor.
	 */
	public int[][] lineOfSightMask = {
		{1, 1, 1},
		{1, 1, 1},
		{0, 1, 0}};
	/**
	 * Resume point for findActorSpawn, so successive free actors keep searching from the tile
	 * after the last one found.
	 */
	public int scanTileX;
	public int scanTileY;
	public boolean needsMapRebuild = false;
	/**
	 * Indexed in reverse of level: level L sets entry 3 - L, and the inventory bar draws entry idx
	 * with frame 3 - idx, so the frame matches the level.
	 */
	public boolean[] inventoryFull = new boolean[inventorySize];
	/**
	 * Holds noMove or a Canvas game action (UP 1, LEFT 2, RIGHT 5, DOWN 6) set by handleInput and
	 * used by refreshFrame.
	 */
	public int pendingMove = this.noMove;
	public boolean menuRequested = false;
	/**
	 * Rectangle covering the sprite before a change; clipMin and clipMax cover it after, and their
	 * union becomes the dirty rectangle.
	 */
	public int redrawMinX;
	public int redrawMaxX;
	public int redrawMinY;
	public int redrawMaxY;
	public int clipMinX;
	public int clipMaxX;
	public int clipMinY;
	public int clipMaxY;
	public boolean blinkOn = false;
	/**
	 * repaintDirty sets this to true just before it tests it, so the fill step runs on every call.
	 */
	public boolean dirtyFlag = false;
	/**
	 * The bar is energy * energyUnit pixels long, 50 pixels at the 10-point maximum; addEnergy
	 * redraws a 52 x 8 strip at the top left.
	 */
	public int energyUnit = 5;
	public int energyMax = 10;
	public int energyBarHeight = 6;
	public int energy = energyMax;

	/**
	 * Text queued by addText between paints, with the colour, clip and font current when queued;
	 * drawTexts draws and empties it.
	 */
	public String[] textLabels = new String[100];
	public int[] textAnchors = new int[100];
	public int[] textColors = new int[100];
	public int[] textX = new int[100];
	public int[] textY = new int[100];
	public int[] textShadow = new int[100];
	public int[] clipX = new int[100];
	public int[] clipY = new int[100];
	public int[] clipW = new int[100];
	public int[] clipH = new int[100];
	public Font[] textFonts = new Font[100];

	public int textCount = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	/**
	 * False after limitFrameRate finds the loop behind schedule. Drawing helpers, addText and
	 * flushScreen then skip their work for that frame.
	 */
	public boolean canDraw;
	public int screenW;
	public int screenH;
	public int centerX;
	public int centerY;
	/**
	 * Offsets that centre the back buffer on the canvas when the buffer is smaller.
	 */
	public int viewX;
	public int viewY;
	public Image backBuffer;
	public Graphics backGraphics;
	/**
	 * Built in setScreenSize from differences of adjacent glyphOffsets: set 0 gets 26 widths for A
	 * to Z, set 1 gets 29, with 26 to 28 for '!', '?' and '.'.
	 */
	public int[][] glyphWidths;
	/**
	 * X position of each glyph in its sheet; for set 0, 'B' starts at 11 and is 20 - 11 = 9 pixels
	 * wide.
	 */
	public int[][] glyphOffsets = {
		{0, 11, 20, 31, 43, 52, 62, 75, 85, 94, 106, 116, 124, 135, 146, 160, 170, 184, 194, 201, 211, 221, 230, 242, 251, 260, 272},
		{0, 6, 11, 16, 22, 27, 32, 38, 44, 46, 50, 55, 59, 67, 73, 79, 84, 90, 95, 99, 105, 111, 117, 125, 131, 137, 143, 145, 150, 152}};
	public Font smallFont;
	public Font font;
	public int fontHalfHeight;

	/**
	 * Sentinel for no movement this frame; moveByKey also starts from it before picking a
	 * direction.
	 */
	public static int noMove = -4500;

	// Additional key codes for up, down, left and right
	public int keyUpAlt = -1;
	public int keyDownAlt = -2;
	public int keyLeftAlt = -3;
	public int keyRightAlt = -4;
	// Device key code for the FIRE game action
	public int keyFireAlt = this.getKeyCode(Canvas.FIRE);

	/**
	 * keyDown holds codes 0 to 99, keyDownNeg codes -1 to -99 by absolute value, and
	 * gameActionDown is indexed by Canvas game action.
	 */
	public boolean[] keyDown = new boolean[100];
	public boolean[] keyDownNeg = new boolean[100];
	public boolean[] gameActionDown = new boolean[100];

	/**
	 * Image table indexed by fixed ids; loadImage fills an entry and several screens set entries
	 * back to null to free memory.
	 */
	public Image[] images = new Image[100];
	public long now;
	/**
	 * Running surplus or deficit of frame time in ms, kept by limitFrameRate.
	 */
	public long frameBudget;
	public long lastFrameTime;

	/**
	 * Per-index sound state; currentSound 0 means nothing is playing. playSound lets a sound
	 * preempt the current one unless the current one has a higher priority.
	 */
	public int[] soundPriority = new int[10];
	public InputStream[] soundStreams = new InputStream[10];
	public int currentSound = 0;
	public VolumeControl[] volumeControls = new VolumeControl[10];
	public Player[] players = new Player[10];
	/**
	 * Level passed to playSound; zero mutes, as playSound stops the current sound and plays
	 * nothing.
	 */
	public int soundVolume = 40;

	/**
	 * Indexed by whole degrees 0 to 360, filled by initTables; values are scaled so 128 stands for
	 * one.
	 */
	public int[] sinTable = new int[361];
	public int[] cosTable = new int[361];

	/**
	 * Called by the platform when the canvas size changes.
	 * Clears the initialized flag and logs the new size.
	 */
	public final void sizeChanged(int w, int h) {
		// Only the flag changes here; the back buffer keeps its size until setScreenSize runs
		// again.
		initialized = false;
		System.out.println("w=" + w + " h=" + h);
	}

	/**
	 * Creates the game screen for the given MIDlet.
	 */
	public GameScreen(BelmeVex midlet) {
		this.midlet = midlet;
		// The helper actor needs this screen for its frame loading.
		spriteLoader = new Actor(this);
	}

	/**
	 * Marks the game as paused when the canvas is hidden.
	 */
	public final void hideNotify() {
		// Only the flag is set; the loop blocks on its next resumeGame call.
		pause();
	}

	/**
	 * Called when the screen is shown again.
	 */
	public final void showNotify() {
	}

	/**
	 * Mark the game as paused.
	 */
	public final void pause() {
		// A second hide while already paused has no further effect.
		if (hidden) {
			return;
		}

		hidden = true;
	}

	/**
	 * If the game is paused, hands control to the MIDlet.
	 */
	public final void resumeGame() {
		if (!hidden) {
			return;
		}

		// This runs at the top of every loop pass, so a paused game stays inside the midlet's wait
		// until it returns.
		midlet.waitForKey();
	}

	/**
	 * Paints the pause overlay over the whole screen; with no string table loaded it clears hidden
	 * and draws nothing, so the game is not left paused with no message.
	 */
	private void drawMessage(Graphics graphics) {
		// Draw the pause overlay once the strings are loaded.
		if (strings == null) {
			hidden = false;

			return;
		}

		// 0xFFFFFF fills white, then text is drawn in black: string 29 one line above centre.
		graphics.setColor(16777215);
		graphics.setClip(0, 0, screenW, screenH);
		graphics.fillRect(0, 0, screenW, screenH);
		graphics.setColor(0);
		graphics.drawString(strings[29], centerX, centerY - font.getHeight(), Graphics.HCENTER | Graphics.TOP);

		// languageCodes is indexed from language - 1, so language counts from 1. For every
		// language but "F", string 30 is split after its 13th character onto two centred lines.
		if (midlet.languageCodes[midlet.language - 1] != "F") {
			graphics.drawString(strings[30].substring(0, 13), centerX, centerY, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString(strings[30].substring(13), centerX, centerY + font.getHeight(), Graphics.HCENTER | Graphics.TOP);
		} else {
			graphics.drawString(strings[30], centerX, centerY, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Orders the queue for drawing by tile column, then tile row, then posY, so sprites further on
	 * in that order are drawn over earlier ones.
	 */
	private void sortDrawQueue() {
		for (int i = 0; i < drawQueueSize; i++) {
			int iCol = map.tileCol(drawQueue[i].posX, drawQueue[i].posY);
			int iRow = map.tileRow(drawQueue[i].posX, drawQueue[i].posY);

			for (int j = i; j < drawQueueSize; j++) {
				int jCol = map.tileCol(drawQueue[j].posX, drawQueue[j].posY);
				int jRow = map.tileRow(drawQueue[j].posX, drawQueue[j].posY);

				// Each j that sorts before i swaps into place i, and i's keys are updated so later
				// j compare against the new front entry.
				if (jCol < iCol
					|| (jCol == iCol && jRow < iRow)
					|| (jCol == iCol && jRow == iRow && drawQueue[j].posY < drawQueue[i].posY)) {
					Actor tmp = drawQueue[j];

					drawQueue[j] = drawQueue[i];
					drawQueue[i] = tmp;
					iCol = jCol;
					iRow = jRow;
				}
			}

			// Keeps the last sorted position holding an on-screen actor, so off-screen actors
			// after it are not passed to drawActors.
			if (drawQueue[i].isOnScreen()) {
				drawQueueVisible = i + 1;
			}
		}
	}

	/**
	 * Clears the dirty rectangle to the level's background colour and redraws the actors there;
	 * does nothing before a map is loaded.
	 */
	private void repaintDirty() {
		if (map == null) {
			return;
		}

		dirtyFlag = true;
		// The clamp keeps partial off-screen rectangles inside the buffer: left -5 becomes 0,
		// right 300 on a 176-wide screen becomes 176.
		dirtyLeft = Math.max(dirtyLeft, 0);
		dirtyTop = Math.max(dirtyTop, 0);
		dirtyRight = Math.min(dirtyRight, screenW);
		dirtyBottom = Math.min(dirtyBottom, screenH);

		if (dirtyFlag) {
			// Levels 0 and 1 use 0x0000FF (blue) as background, later levels black.
			if (level == 0) {
				backGraphics.setColor(255);
			} else if (level == 1) {
				backGraphics.setColor(255);
			} else {
				backGraphics.setColor(0);
			}

			// The clip set here is still in effect when drawActors is called below, since nothing
			// resets it first.
			backGraphics.setClip(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);
			backGraphics.fillRect(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);
			dirtyFlag = false;
		}

		// The queue is re-sorted on every call because actors may have moved since the last one.
		sortDrawQueue();
		map.drawActors(backGraphics, drawQueue, drawQueueVisible);
	}

	/**
	 * Marks the whole screen dirty; with repaintNow the buffer is also pushed to the display
	 * before returning.
	 */
	private void redrawAll(boolean repaintNow) {
		dirtyLeft = 0;
		dirtyTop = 0;
		dirtyRight = screenW;
		dirtyBottom = screenH;
		repaintDirty();

		if (repaintNow) {
			repaint(viewX, viewY, screenW, screenH);
			serviceRepaints();
		}
	}

	/**
	 * scale is in cells: 1 means one cell width and height per step.
	 */
	private void setMoveStep(int scale) {
		stepX = scale * map.cellW;
		stepY = scale * map.cellH;
	}

	/**
	 * Picks the active mode-1 actor nearest the player as target, notifies the actors when the
	 * target changes, and starts a chase when a target sees an alerted player.
	 */
	private void updateActorTarget() {
		Actor previousTarget = targetActor;

		targetActor = null;
		// Start value of 10,000,000, so an actor over about 3162 pixels away is never picked.
		minDistSq = 10000000;

		for (int i = 0; i < actorCount; i++) {
			if (!actorActive[i] || actors[i].mode != 1 || actors[i] == targetActor) {
				continue;
			}

			dx = actors[i].posX - player.posX;
			dy = actors[i].posY - player.posY;
			// Squared distance avoids a square root; only order matters. An actor at dx 30, dy 40
			// gives 2500.
			distSq = dx * dx + dy * dy;
			if (distSq < minDistSq) {
				targetActor = actors[i];
				minDistSq = distSq;
			}
		}

		boolean targetChanged = targetActor != previousTarget;

		// With no target the chase still runs until chaseTimeout has passed since chaseStartTime.
		if (targetActor == null && now - chaseStartTime > chaseTimeout) {
			chasing = false;
		}

		// On a change the old target gets action 4, and the new one gets action 3 plus a marked
		// destination only if a chase is already running.
		if (targetChanged) {
			if (previousTarget != null) {
				previousTarget.nextAction = 4;
			}

			if (targetActor != null && chasing) {
				targetActor.nextAction = 3;
				targetActor.markDestination();
			}

			needsRedraw = true;
		} else if (targetActor != null) {
			if (chasing) {
				if (targetActor.phase == 1) {
					targetActor.nextAction = 3;
				}
			} else if (isAlerted() && isInSight(map.tileCol(player.posX, player.posY), map.tileRow(player.posX, player.posY))) {
				chasing = true;
				chaseStartTime = now;
				targetActor.nextAction = 0;
			}
		}
	}

	/**
	 * Neighbour column for a direction: 0 moves left one column, 2 right one, 1 and 3 leave it
	 * unchanged.
	 */
	private static int shiftTileX(int col, int direction) {
		if (direction == 0) {
			return col - 1;
		}

		if (direction == 2) {
			return col + 1;
		}

		return col;
	}

	/**
	 * Neighbour row for a direction: 1 moves up one row, 3 down one, 0 and 2 leave it unchanged.
	 */
	private static int shiftTileY(int row, int direction) {
		if (direction == 1) {
			return row - 1;
		}

		if (direction == 3) {
			return row + 1;
		}

		return row;
	}

	/**
	 * Puts every pending item back as ready, so it can be chosen again in the inventory, and plays
	 * sound 2.
	 */
	private void releaseSlots() {
		for (int i = 0; i < slotCount; i++) {
			if (slotPending[i]) {
				slotPending[i] = false;
				slotReady[i] = true;
			}
		}

		needsRedraw = true;
		playSound(2, soundVolume, 1);
	}

	/**
	 * Sends each pending item to a random free neighbour tile of the player and clears both its
	 * flags, so it must be picked up again.
	 */
	private void scatterSlots() {
		boolean done = false;
		Random rng = null;
		int col = map.tileCol(player.posX, player.posY);
		int row = map.tileRow(player.posX, player.posY);
		int i = 0;

		while (!done) {
			// This repeats until a neighbour is in bounds, not solid and not an exit. The
			// direction is (|random| + slot index) mod 4, so it is always 0 to 3.
			while (slotPending[i]) {
				rng = new Random(System.currentTimeMillis());

				int direction = (Math.abs(rng.nextInt()) + i) % 4;
				int nextCol = shiftTileX(col, direction);
				int nextRow = shiftTileY(row, direction);

				if (
					map.inBounds(nextCol, nextRow)
					&& !map.isSolid(nextCol, nextRow)
					&& !map.isExit(nextCol, nextRow)) {
					slotTargetX[i] = nextCol;
					slotTargetY[i] = nextRow;
					slotPending[i] = false;
					slotReady[i] = false;
				}
			}

			i++;

			if (i == slotCount) {
				done = true;
			}
		}

		// Setting the item latch keeps the trigger from firing while the player still stands on
		// the start tile.
		itemTriggered = true;
		needsRedraw = true;
		playSound(2, soundVolume, 1);
	}

	/**
	 * True when no slot is pending; the ready flags are not examined.
	 */
	private boolean allSlotsReady() {
		for (int i = 0; i < slotCount; i++) {
			if (slotPending[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The player counts as alerted while carrying or holding any item. Only when carrying nothing
	 * with no slot pending is the result false.
	 */
	public final boolean isAlerted() {
		if (carrying) {
			return true;
		}

		if (allSlotsReady()) {
			return false;
		}

		return true;
	}

	/**
	 * True only when all four slots are pending, the condition for energy refill in processTick.
	 */
	private boolean allSlotsFilled() {
		for (int i = 0; i < slotCount; i++) {
			if (!slotPending[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns false when every slot shares one pending state and either all are pending or the
	 * item is not carried. It returns true when the states are mixed, or none are pending while
	 * carrying.
	 */
	public final boolean canExit() {
		boolean sameState = true;

		// sameState stays true only while every slot has the same pending state.
		for (int i = 1; sameState && i < slotCount; i++) {
			sameState = slotPending[i - 1] == slotPending[i];
		}

		if (sameState && (slotPending[0] || !carrying)) {
			return false;
		}

		return true;
	}

	/**
	 * Updates one active actor and, if it changed, repaints the union of its screen area before
	 * and after the update.
	 */
	private void updateActor(int idx) {
		if (!actorActive[idx]) {
			return;
		}

		redrawMinX = actors[idx].screenX();
		redrawMinY = actors[idx].screenY();
		redrawMaxX = actors[idx].screenRight();
		redrawMaxY = actors[idx].screenBottom();

		// For the target, the vision bubble joins the before rectangle so the old cone is erased.
		if (actors[idx] == targetActor && (playerCanMove || exitingChase)) {
			redrawMinX = Math.min(redrawMinX, bubbleMinX);
			redrawMinY = Math.min(redrawMinY, bubbleMinY);
			redrawMaxX = Math.max(redrawMaxX, bubbleMaxX);
			redrawMaxY = Math.max(redrawMaxY, bubbleMaxY);
		}

		// The bounds above are read before update and tick so they still describe the old
		// position.
		actors[idx].update();
		actors[idx].tick();

		if (actors[idx].needsRedraw) {
			// A target that has left phase 0 gets its vision window recomputed so the bubble
			// follows its new position or facing.
			if (actors[idx] == targetActor && actors[idx].phase != 0) {
				computeView();

				// playerCanMove turning false during this pass sets exitingChase, which keeps the
				// bubble in the redraw area for this repaint.
				if (wasMovable && !playerCanMove) {
					exitingChase = true;
					wasMovable = false;
				}
			}

			clipMinX = actors[idx].screenX();
			clipMinY = actors[idx].screenY();
			clipMaxX = actors[idx].screenRight();
			clipMaxY = actors[idx].screenBottom();

			if (actors[idx] == targetActor
				&& (playerCanMove || exitingChase)) {
				clipMinX = Math.min(clipMinX, bubbleMinX);
				clipMinY = Math.min(clipMinY, bubbleMinY);
				clipMaxX = Math.max(clipMaxX, bubbleMaxX);
				clipMaxY = Math.max(clipMaxY, bubbleMaxY);
			}

			// Union of before and after, for example x 40 to 60 before and 44 to 64 after gives
			// dirtyLeft 40 and dirtyRight 64.
			dirtyLeft = Math.min(redrawMinX, clipMinX);
			dirtyTop = Math.min(redrawMinY, clipMinY);
			dirtyRight = Math.max(redrawMaxX, clipMaxX);
			dirtyBottom = Math.max(redrawMaxY, clipMaxY);
			repaintDirty();

			// exitingChase lasts for only one repaint of the target.
			if (actors[idx] == targetActor && actors[idx].phase != 0) {
				exitingChase = false;
			}
		}

		// Cleared even when the actor was inactive at the top, so a stale flag cannot trigger a
		// repaint later.
		actors[idx].needsRedraw = false;
	}

	/**
	 * Repaints the target's destination rectangle with playerStill false; requires targetActor to
	 * be non-null.
	 */
	public final void centerOnTarget() {
		dirtyLeft = targetActor.targetScreenX();
		dirtyTop = targetActor.targetScreenY();
		dirtyRight = targetActor.targetRight();
		dirtyBottom = targetActor.targetBottom();

		playerStill = false;
		repaintDirty();
	}

	/**
	 * Checks the tile at the static Actor.targetX and Actor.targetY + offsetY; true when it is
	 * solid.
	 */
	private boolean isTargetBlocked() {
		int col = map.tileCol(
			Actor.targetX, Actor.targetY + Actor.offsetY);
		int row = map.tileRow(
			Actor.targetX, Actor.targetY + Actor.offsetY);

		if (map.isSolid(col, row)) {
			return true;
		}

		return false;
	}

	/**
	 * Repaints the target's destination area, resets its move and, if the destination tile is
	 * solid, marks a new destination; then repaints the new area with playerStill true.
	 */
	private void useTarget() {
		centerOnTarget();
		targetActor.resetMove();

		if (isTargetBlocked()) {
			targetActor.markDestination();
		}

		dirtyLeft = targetActor.targetScreenX();
		dirtyTop = targetActor.targetScreenY();
		dirtyRight = targetActor.targetRight();
		dirtyBottom = targetActor.targetBottom();

		playerStill = true;
		repaintDirty();
	}

	private void patrolTick() {
		// Restarting sound 1 every 700 ms keeps it repeating for as long as the chase lasts.
		if (now - lastMoveTime > moveInterval) {
			if (isSoundPlaying(1)) {
				stopSound(1);
			}

			playSound(1, soundVolume, 1);
			lastMoveTime = now;
		}
	}

	/**
	 * Level rules for when the player's tile counts as the way out. Levels 0 and 3 need code 127
	 * one row up while facing 1, level 1 needs code 13 on this tile, and level 2 needs 127 two
	 * columns right and one or two rows up while facing 0.
	 */
	private boolean isLevelExit(int col, int row) {
		// A tile can only be an exit while carrying and once the inventory entry for this level is
		// full. Entries are stored in reverse, so level 0 uses index 3.
		if (!carrying || !inventoryFull[inventorySize - 1 - level]) {
			return false;
		}

		if (level == 0) {
			if (row > 0) {
				if (levelMaps[0][col][row - 1] == 127 && player.dir == 1) {
					return true;
				}
			} else {
				return false;
			}
		} else if (level == 1) {
			if (levelMaps[1][col][row] == 13) {
				return true;
			}
		} else if (level == 2) {
			// The guard keeps col + 2 and row - 2 inside the grid. At level 2 from (5, 4), cells
			// (7, 3) and (7, 2) are checked.
			if (col < map.width - 2 && row > 1) {
				if (levelMaps[2][col + 2][row - 1] == 127
					|| levelMaps[2][col + 2][row - 2] == 127) {
					if (player.dir == 0) {
						return true;
					}
				}
			}
		} else if (level == 3) {
			if (row > 0) {
				if (levelMaps[3][col][row - 1] == 127 && player.dir == 1) {
					return true;
				}
			} else {
				return false;
			}
		}

		return false;
	}

	private void playEnding() {
		// Show the closing message and load the final animation
		showTitle(31, 32);
		// Dropping the item and scattering the held items happens before the animation, so neither
		// is drawn over it.
		saveLastTile();
		scatterSlots();
		// Image 19 is replaced for the ending; its width sets endingStep below.
		loadImage(19, "donnina");
		endingPlaying = true;
		endingFrame = 0;
		// Each ending frame takes one equal slice of the image width, across endingFrames (27)
		// frames.
		endingStep = imageWidth(19) / endingFrames;

		// Play animation frames
		while (endingFrame < endingFrames) {
			// Each of the 27 passes plays sound 4, repaints the whole screen and busy-waits 200
			// ms, about 5.4 s in all.
			playSound(4, soundVolume, 1);
			redrawAll(true);
			sleep(200);
			endingFrame++;
		}

		// Stop the animation sound, play the final sound and end the game
		stopSound(4);
		playSound(5, soundVolume, 1);
		sleep(3000);
		// lives 0 with won true makes runGameLoop end on its next pass.
		lives = 0;
		won = true;
	}

	/**
	 * Counts the alarm down and repaints a square above the player sized from image 19's height.
	 */
	private void updateAlarmView() {
		if (alarmRemaining > 0) {
			if (now - alarmStart > alarmStep) {
				alarmStart = now;
				alarmRemaining--;
			}
		} else {
			alarmRemaining = alarmTicks;
			alarmActive = false;
		}

		// A height of 40 gives a half width of 20, so the area spans posX - 20 to posX + 20 and
		// the 40 pixels above the player's feet.
		int width = imageHeight(19) >> 1;

		dirtyLeft = player.posX - width - cameraX;
		dirtyTop = player.posY - imageHeight(19) - cameraY;
		dirtyRight = dirtyLeft + 2 * width;
		dirtyBottom = player.posY - cameraY;

		repaintDirty();
	}

	/**
	 * Also resets alarmStart, so the 3 s delay counts from each start.
	 */
	private void tryStartAlarm() {
		if (allSlotsReady() && !alarmActive && now - alarmStart > alarmDelay) {
			alarmActive = true;
			alarmStart = now;
		}
	}

	/**
	 * Main play loop; it returns when a life is lost, energy runs out, the ending plays or the
	 * game is won.
	 */
	public final void runGameLoop() {
		startFrameTimer();
		boolean done = false;

		// Starting both energy clocks now keeps time spent before the loop from causing an
		// immediate drain or refill.
		lastRefillTime = System.currentTimeMillis();
		lastDrainTime = lastRefillTime;

		if (carrying) {
			placeSuitcase();
		}

		busted = false;

		while (!done) {
			now = System.currentTimeMillis();

			// Captured before any update, so updateActor can see playerCanMove change within this
			// pass.
			wasMovable = playerCanMove;

			tryStartAlarm();

			if (chasing) {
				patrolTick();
			}

			if (blinking) {
				updateBlink();
			}

			// Yield lets the platform deliver key events that set the key arrays read below.
			Thread.yield();
			resumeGame();

			handleInput();

			if (menuRequested) {
				if (isSoundPlaying(1)) {
					stopSound(1);
				}

				// Clearing the keys stops the soft key that opened the menu from being seen again
				// after it closes.
				clearKeys();

				menuRequested = false;
				midlet.showOptions();
			}

			if (won) {
				lives = 0;
				done = true;
			}

			// processTick runs even after won is set; its result is ORed in so either source ends
			// the loop.
			done |= processTick();

			if (!done) {
				updateActorTarget();

				// Actors update only after the target is chosen, so updateActor compares against
				// this pass's target.
				for (int idx = 0; idx < actorCount; idx++) {
					updateActor(idx);
				}

				// A pending use waits until a target exists and is then consumed once.
				if (targetActor != null && pendingUse) {
					useTarget();
					pendingUse = false;
				}

				refreshFrame();

				// Respawning actors and rebuilding the draw queue follow recentring, which sets
				// this flag, so they use the new view.
				if (needsMapRebuild) {
					refreshActors();
					rebuildDrawQueue();
					needsMapRebuild = false;
				}

				// Paces the loop at about 100 ms per pass.
				limitFrameRate(100);
			} else {
				if (isSoundPlaying(1)) {
					stopSound(1);
				}

				return;
			}
		}
	}

	/**
	 * Plays the drop after stepping onto an exit tile: the player and the carried item sink each
	 * frame while energy runs down.
	 */
	private void animateFall() {
		if (isSoundPlaying(1)) {
			stopSound(1);
		}

		startFrameTimer();
		boolean done = false;
		// Step size comes from the energy at the start. A 30-pixel sprite with 10 energy falls 3
		// pixels per frame.
		int step = map.pixelHeight() / energy;
		int startY = player.posY;
		int halfWidth = map.pixelWidth() >> 1;
		int spriteHeight = map.pixelHeight();
		int top = player.posY - cameraY - spriteHeight;

		while (!done) {
			now = System.currentTimeMillis();
			Thread.yield();
			resumeGame();

			player.posY += step;
			suitcaseY += step;
			// Ends once the feet are more than a sprite height below the start: with a 30-pixel
			// sprite and 3-pixel steps, after 11 frames.
			done = player.posY - spriteHeight > startY;
			// Energy falls by one per frame, so the bar shrinks with the fall.
			energy--;
			dirtyLeft = player.posX - cameraX - halfWidth;
			dirtyRight = dirtyLeft + 2 * halfWidth;
			dirtyTop = top;
			dirtyBottom = startY - cameraY;

			if (carrying) {
				dirtyLeft = Math.min(dirtyLeft, suitcaseLeft());
				dirtyRight = Math.max(dirtyRight, suitcaseRight());
			}

			// The sprite's starting box is repainted first, then the energy bar strip along the
			// top left.
			repaintDirty();
			dirtyLeft = 0;
			dirtyRight = centerX;
			dirtyTop = 0;
			dirtyBottom = energyBarHeight + 1;
			repaintDirty();
			repaint();
			serviceRepaints();
			// Each fall frame lasts about 125 ms.
			limitFrameRate(125);
		}
	}

	/**
	 * Overlap test between the target's destination rectangle and the player's box: vertically the
	 * sprite height above the feet, horizontally the extent of the pending item sprites.
	 */
	private boolean isTargetCaught() {
		if (targetActor.targetBottom()
			< player.posY - cameraY - map.pixelHeight()) {
			return false;
		}

		if (targetActor.targetScreenY() > player.posY - cameraY) {
			return false;
		}

		// With no slot pending, rightBoundary returns -2 * screenW, so any target to the right of
		// that reports not caught.
		if (targetActor.targetScreenX() > rightBoundary()) {
			return false;
		}

		if (targetActor.targetRight() < leftBoundary()) {
			return false;
		}

		return true;
	}

	/**
	 * Clears level state before loading the next level: optionally frees the grid, refreshes the
	 * map and deactivates all actors.
	 */
	private void resetLevel(boolean resetCamera, boolean resetTiles, boolean clearData) {
		if (clearData) {
			levelMaps[level] = null;
			System.gc();
		}

		map.refresh(resetTiles, resetCamera);

		// Leaving level 1 frees frame slots 0 to 2 and images 30 to 32, the numbers
		// loadLevelActors uses for stages below 2.
		if (level == 1) {
			Actor.frameImages[0] = null;
			Actor.frameImages[2] = null;
			Actor.frameImages[1] = null;
			images[30] = null;
			images[31] = null;
			images[32] = null;
			System.gc();
		}

		for (int idx = 0; idx < actorCount; idx++) {
			actorActive[idx] = false;
		}

		// No target remains, so the next updateActorTarget starts fresh.
		targetActor = null;
	}

	/**
	 * Shows a full-screen text message on a tiled background; midlet.busy is false meanwhile, so
	 * paint skips the HUD.
	 */
	public final void showMessage(int messageId) {
		midlet.busy = false;
		loadImage(41, "ret_white");
		backGraphics.setClip(0, 0, screenW, screenH);

		// One extra tile per axis covers the right and bottom edges: 176 / 16 + 1 gives 12
		// columns.
		int cols = screenW / imageWidth(41) + 1;
		int rows = screenH / imageHeight(41) + 1;

		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				backGraphics.drawImage(
					images[41],
					x * imageWidth(41),
					y * imageHeight(41),
					Graphics.LEFT | Graphics.TOP);
			}
		}

		backGraphics.setColor(0);
		backGraphics.drawString(
			strings[messageId], centerX, centerY, Graphics.HCENTER | Graphics.TOP);
		canDraw = true;
		flushScreen();
		// The background image is loaded per call and freed once shown.
		images[41] = null;
		System.gc();
		midlet.busy = true;
	}

	/**
	 * Returns the first mode-5 actor on tile (col + offsetX, row + offsetY) whose cell origin is
	 * less than one cellSize from the player in Manhattan distance, or null.
	 */
	private Actor findNearbyActor(int offsetX, int offsetY, int col, int row) {
		int actorCol;
		int actorRow;
		int cellX;
		int cellY;
		Actor nearby = null;

		for (int idx = 0; nearby == null && idx < actorCount; idx++) {
			if (actors[idx].mode != 5) {
				continue;
			}

			actorCol = map.tileCol(actors[idx].posX, actors[idx].posY);
			actorRow = map.tileRow(actors[idx].posX, actors[idx].posY);
			cellX = map.cellX(map.layer, actorCol, actorRow);
			cellY = TileMap.cellY(actorCol, actorRow);

			if (col + offsetX != actorCol
				|| row + offsetY != actorRow
				|| Math.abs(player.posX - cellX)
					+ Math.abs(player.posY - cellY)
					>= TileMap.cellSize) {
				continue;
			}

			nearby = actors[idx];
		}

		return nearby;
	}

	/**
	 * Runs one pass of game rules after input; returns true when the session must end, on a lost
	 * life or the ending.
	 */
	private boolean processTick() {
		boolean done = false;

		// The alarm countdown advances even when the rest of this pass ends the session.
		if (alarmActive) {
			updateAlarmView();
		}

		int col = map.tileCol(player.posX, player.posY);
		int row = map.tileRow(player.posX, player.posY);

		if (isLevelExit(col, row)) {
			// Level 3 is the last; its exit plays the ending instead of loading a level.
			if (level >= 3) {
				// Final level: play the ending
				playEnding();

				return true;
			} else {
				// Advance to the next level
				showMessage(0);
				// Order matters: the old level is cleared, its actors deactivated, then the next
				// level's actor frames load before the map, since placing the player spawns
				// actors.
				resetLevel(true, true, true);
				loadLevelActors(level + 1);
				loadLevel(level + 1, false);

				if (carrying) {
					placeSuitcase();
				}
			}
		}

		// On level 3, an alerted player makes a phase-1 mode-5 actor on the tile to the left face
		// direction 2 with action 5, and one on the tile above face 3 with action 5.
		if (level == 3 && isAlerted()) {
			Actor leftActor = findNearbyActor(-1, 0, col, row);
			Actor upActor = findNearbyActor(0, -1, col, row);

			if (leftActor != null && leftActor.phase == 1) {
				leftActor.dir = 2;
				leftActor.nextAction = 5;
			}

			if (upActor != null && upActor.phase == 1) {
				upActor.dir = 3;
				upActor.nextAction = 5;
			}
		}

		// An exit tile snaps the player to the cell, redraws, plays the fall and costs a life.
		if (map.isExit(col, row)) {
			player.posX = map.cellX(map.layer, col, row);
			player.posY = TileMap.cellY(col, row);

			redrawAll(true);
			animateFall();
			lives--;
			done = true;
		} else {
			int slot;
			boolean accepted;

			// itemTriggered, switchTriggered and keyTriggered act as edge latches. Each action
			// fires once on entering the tile and re-arms only after the player leaves it.
			if (!itemTriggered) {
				// triggerAt returns the slot index of an item lying here, or -1.
				if ((slot = map.triggerAt(col, row)) >= 0) {
					itemTriggered = true;

					// Titles 8 to 11 show the item for slots 0 to 3. When declined while carrying,
					// the item is still marked ready and its target cleared, but not taken.
					if ((accepted = showMenuChoice(slot + 8))
						|| (!accepted && carrying)) {
						slotReady[slot] = true;
						// The player snaps to the item's cell and the target is cleared with -1.
						player.posX = map.cellX(map.layer, slotTargetX[slot], slotTargetY[slot]);
						player.posY = TileMap.cellY(slotTargetX[slot], slotTargetY[slot]);
						slotTargetX[slot] = slotTargetY[slot] = -1;

						// Only acceptance makes the slot pending, which also moves the carried
						// item and recentres the camera.
						if (accepted) {
							slotPending[slot] = true;

							if (carrying) {
								placeSuitcase();
							}

							centerOnPlayerTile();
						}
					}
				}
			} else if (map.triggerAt(col, row) == -1) {
				itemTriggered = false;
			}

			if (!switchTriggered) {
				// Reaching the switch while carrying fills this level's inventory entry; otherwise
				// titles 4 and 5 are shown.
				if (map.isSwitchAt(col, row)) {
					switchTriggered = true;

					if (carrying) {
						playSound(2, soundVolume, 1);
						inventoryFull[inventorySize - 1 - level] = true;
						// Zeroing the grid code also makes isLevelExit's inventory condition true
						// from now on.
						levelMaps[level][col][row] = 0;
						// Each title blocks for about 2 seconds.
						showTitle(6, 7);
						showTitle(12, 13 + level);

						// Levels 1 and 2 also open a door and force a full redraw.
						if (level == 1) {
							map.openDoor1();
							needsRedraw = true;
						} else if (level == 2) {
							map.openDoor2();
							needsRedraw = true;
						}
					} else {
						showTitle(4, 5);
					}
				}
			} else if (!map.isSwitchAt(col, row)) {
				switchTriggered = false;
			}

			if (!keyTriggered) {
				if (map.isKeyAt(col, row)) {
					keyTriggered = true;

					// Accepting title 3 starts carrying; the item is placed over the player and
					// the last drop tile forgotten.
					if (showMenuChoice(3)) {
						carrying = true;
						placeSuitcase();
						lastTileY = -1;
						lastTileX = -1;
					}
				}
			} else if (!map.isKeyAt(col, row)) {
				keyTriggered = false;
			}

			if (level < 3) {
				// With every slot pending, energy refills by 1 every refillDelay. Otherwise it
				// drains by 1 every drainDelay. Level 3 does neither.
				if (allSlotsFilled()) {
					// Example: with slots 0 and 3 pending, drainDelay is 5000 + 10000 + 4000 =
					// 19000 ms per lost point.
					if (now - lastRefillTime > refillDelay) {
						addEnergy(1);
						lastRefillTime = now;
					}
				} else if (now - lastDrainTime > drainDelay()) {
					addEnergy(-1);
					lastDrainTime = now;
				}
			}

			// The catch check fires on a target in phase 0 whose area overlaps the player, or on
			// the busted or caught flags.
			if (firstFrame) {
				if ((targetActor != null
					&& targetActor.phase == 0
					&& isTargetCaught())
					|| busted
					|| caught) {
					// A blink already under way is not restarted, but energy is still taken.
					if (!blinking) {
						frameIndex = 0;
						frameStartTime = now;
						blinking = true;
					}

					if (targetActor != null) {
						targetActor.markDestination();
					}

					addEnergy(-1);
				}

				firstFrame = false;
			}

			if (blinking) {
				// blinkOn is true on blink steps 0 and 2, so the sprite alternates each 250 ms
				// step.
				blinkOn = frameIndex == 0 || frameIndex == 2;

				// While blinking with no move this frame, the player area is repainted so the
				// flashing shows; a move repaints it anyway.
				if (pendingMove == noMove) {
					updateClipToPlayer();
				}
			} else {
				blinkOn = false;
			}

			// Energy at or below zero also costs a life and ends the session.
			if (energy <= 0) {
				lives--;
				done = true;
			}
		}

		return done;
	}

	/**
	 * Leftmost screen x over the sprites of pending slots at the current facing and walk frame.
	 */
	private int leftBoundary() {
		// Starts at 2 * screenW so any pending sprite is smaller; with none pending that value is
		// returned.
		int minX = 2 * screenW;

		heading = player.dir;

		for (int i = 0; i < slotCount; i++) {
			if (!slotPending[i]) {
				continue;
			}

			animFrame = directionFrames[i][animIndex];
			// Half width rounds down here; rightBoundary rounds up, so a 15-pixel sprite covers 7
			// pixels left and 8 right.
			halfWidth = map.spriteWidth(heading, animFrame, i) >> 1;
			leftEdge = player.posX - halfWidth
				+ map.spriteShift(heading, i, animFrame)
				- cameraX;

			if (leftEdge < minX) {
				minX = leftEdge;
			}
		}

		return minX;
	}

	private static boolean isEven(int value) {
		if ((value & 0x1) == 0) {
			return true;
		}

		return false;
	}

	private int rightBoundary() {
		// Starts at -2 * screenW so any pending sprite is larger; with none pending that value is
		// returned.
		int maxX = -2 * screenW;

		heading = player.dir;

		for (int i = 0; i < slotCount; i++) {
			if (!slotPending[i]) {
				continue;
			}

			animFrame = directionFrames[i][animIndex];
			tmpWidth = map.spriteWidth(heading, animFrame, i);
			halfWidth = tmpWidth >> 1;

			// Odd widths add one to the right half, so both halves sum to the full width.
			if (!isEven(tmpWidth)) {
				halfWidth++;
			}

			rightEdge = player.posX + halfWidth
				+ map.spriteShift(heading, i, animFrame)
				- cameraX;

			if (rightEdge > maxX) {
				maxX = rightEdge;
			}
		}

		return maxX;
	}

	/**
	 * Advances the blink one step each frameDuration and ends it after frameLimit steps.
	 */
	private void updateBlink() {
		if (now - frameStartTime > frameDuration) {
			frameIndex++;

			if (frameIndex == frameLimit) {
				frameIndex = 0;
				blinking = false;
				blinkOn = false;
			}

			frameStartTime = now;
		}
	}

	/**
	 * Screen x of the carried item's left edge, adjusted by facing.
	 */
	private int suitcaseLeft() {
		int idx = 0;

		if (player.dir == 3) {
			idx = 1;
		} else if (player.dir == 2) {
			idx = 2;
		} else if (player.dir == 1) {
			idx = 3;
		}

		// The x offset is chosen per facing from suitcaseXOffsets: 0 uses index 0, 3 uses 1, 2 uses
		// 2, and 1 uses 3.
		return suitcaseX + suitcaseXOffsets[idx] - cameraX;
	}

	private int suitcaseTop() {
		return suitcaseY - cameraY;
	}

	private int suitcaseRight() {
		// The drawn item is half the width of image 28.
		int width = imageWidth(28) >> 1;

		return suitcaseLeft() + width;
	}

	/**
	 * Screen y of the carried item's bottom edge.
	 */
	private int suitcaseBottom() {
		return suitcaseY + imageHeight(28) - cameraY;
	}

	/**
	 * The suitcase sits 5 pixels above the image height over the player. Facing 2 or 3 shifts it
	 * left by the sprite width minus 7, and facing 2 also lifts it 2 pixels.
	 */
	private void placeSuitcase() {
		suitcaseX = player.posX;
		suitcaseY = player.posY - imageHeight(28) - 5;

		if (player.dir == 2) {
			suitcaseX -= map.pixelWidth() - 7;
			suitcaseY -= 2;
		} else if (player.dir == 3) {
			suitcaseX -= map.pixelWidth() - 7;
		}
	}

	/**
	 * Adds or removes energy, capped at energyMax; negatives are not raised, so callers test
	 * energy <= 0.
	 */
	public final void addEnergy(int amount) {
		energy += amount;

		if (energy > energyMax) {
			energy = energyMax;
		}

		// Repaints only the bar strip: 10 * 5 + 2 = 52 pixels wide, 6 + 2 = 8 tall.
		dirtyLeft = 0;
		dirtyTop = 0;
		dirtyRight = energyMax * energyUnit + 2;
		dirtyBottom = energyBarHeight + 2;

		repaintDirty();
	}

	/**
	 * Shows a message box with an icon and "title text" line in the small bitmap font, then blocks
	 * about 2 seconds.
	 */
	private void showTitle(int titleId, int textId) {
		if (isSoundPlaying(1)) {
			stopSound(1);
		}

		fontHalfHeight = font.getHeight() / 2;

		int maxWidth = font.stringWidth(strings[1]);

		if (font.stringWidth(strings[2]) > maxWidth) {
			maxWidth = font.stringWidth(strings[2]);
		}

		backGraphics.setClip(0, 0, screenW, screenH);
		canDraw = true;

		drawImageSafe(2, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);

		// Left icon position, 13 pixels inside the box's left edge.
		int x = centerX - imageWidth(2) / 2 + 13;

		// Title 4 shows the first frame of image 28 in a window half its width.
		if (titleId == 4) {
			int width = imageWidth(28) >> 2;
			int height = imageHeight(28);
			int left = x - width;
			int top = centerY - height / 2;

			backGraphics.setClip(left, top, 2 * width, height);
			backGraphics.drawImage(
				images[28], left - frameXOffsets[0], top, Graphics.LEFT | Graphics.TOP);
		} else if (titleId == 6) {
			// Title 6 shows one quarter-width frame of image 21, chosen by level.
			tmpWidth = imageWidth(21) >> 2;
			int height = imageHeight(21);
			int left = x - tmpWidth / 2;
			int top = centerY - height / 2;
			int frame = level;

			backGraphics.setClip(left, top, tmpWidth, height);
			backGraphics.drawImage(
				images[21], left - frame * tmpWidth, top, Graphics.LEFT | Graphics.TOP);
		} else if (titleId == 12) {
			// Title 12 shows image 17 in a window its full width.
			tmpWidth = imageWidth(17) >> 1;
			int height = imageHeight(17);
			int top = centerY - height / 2;
			int left = x - tmpWidth;

			backGraphics.setClip(left, top, 2 * tmpWidth, height);
			backGraphics.drawImage(
				images[17], left, top, Graphics.LEFT | Graphics.TOP);
		}

		// Text starts 12 pixels right of the icon centre and is left-aligned (align -1) in glyph
		// set 1.
		x += 12;

		int y = centerY - imageHeight(21) / 2 + 2;

		drawBitmapText(
			backGraphics,
			x,
			y,
			new StringBuffer().append(strings[titleId])
				.append(" ")
				.append(strings[textId])
				.toString(),
			-1,
			0,
			1);
		flushScreen();
		sleep(2000);
		// Requests a full redraw so the box is covered once play resumes.
		needsRedraw = true;
	}

	/**
	 * Shows a yes/no box for a title until a soft key is pressed; returns true for soft-left.
	 */
	private boolean showMenuChoice(int titleId) {
		boolean confirmed = false;

		if (isSoundPlaying(1)) {
			stopSound(1);
		}

		fontHalfHeight = font.getHeight() / 2;

		int width = font.stringWidth(strings[1]);

		if (font.stringWidth(strings[2]) > width) {
			width = font.stringWidth(strings[2]);
		}

		boolean done = false;
		int tmpWidth;
		int tmpHeight;
		int x;
		int y;

		// The box is redrawn every pass, and resumeGame lets a pause take over mid-prompt.
		while (!done) {
			resumeGame();
			backGraphics.setClip(0, 0, screenW, screenH);
			canDraw = true;

			drawImageSafe(2, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);

			// Titles 8 to 11 show the walk sprite of slot titleId - 8 from images 22 to 25.
			if (titleId >= 8 && titleId <= 11) {
				tmpWidth = map.spriteWidth(2, 1, titleId - 8) >> 1;
				tmpHeight = imageHeight(22 + (titleId - 8)) >> 1;
				x = centerX - imageWidth(2) / 2 + 13 - tmpWidth;
				y = centerY - tmpHeight;

				backGraphics.setClip(x, y, 2 * tmpWidth, 2 * tmpHeight);
				backGraphics.drawImage(
					images[22 + (titleId - 8)],
					x - map.spriteLeft(2, 1, titleId - 8),
					y,
					Graphics.LEFT | Graphics.TOP);
			} else if (titleId == 3) {
				// Title 3 shows the first half-width frame of image 28.
				tmpWidth = imageWidth(28) >> 2;
				tmpHeight = imageHeight(28);
				x = centerX - imageWidth(2) / 2 + 13 - tmpWidth;
				y = centerY - tmpHeight / 2;

				backGraphics.setClip(x, y, 2 * tmpWidth, tmpHeight);
				backGraphics.drawImage(
					images[28], x - frameXOffsets[0], y, Graphics.LEFT | Graphics.TOP);
			}

			measureText(strings[1], 0, 1);

			x = centerX;
			y = centerY - imageHeight(21) / 2 + 2;

			// Centred title text (align 0) near the top of the box.
			drawBitmapText(backGraphics, x, y, strings[titleId], 0, 0, 1);
			// Anchor 36 is BOTTOM | LEFT, putting the button image in the lower-left corner with
			// label 1; anchor 40, BOTTOM | RIGHT, puts it lower right with label 2.
			drawImageSafe(5, 0, screenH, 36);

			x = 10;
			y = screenH - imageHeight(3) - 6;

			drawBitmapText(backGraphics, x, y, strings[1], -1, 0, 1);
			drawImageSafe(5, screenW, screenH, 40);

			x = screenW - imageWidth(5) + 10;
			y = screenH - imageHeight(3) - 6;

			drawBitmapText(backGraphics, x, y, strings[2], -1, 0, 1);
			flushScreen();

			// Keys are released once read so the press does not carry into the game loop.
			if (isKeyDown(softLeftKey)) {
				releaseKey(softLeftKey);
				confirmed = true;
				done = true;
			} else if (isKeyDown(softRightKey)) {
				releaseKey(softRightKey);
				done = true;
			}
		}

		needsRedraw = true;

		return confirmed;
	}

	/**
	 * Yes/no prompt built like showMenuChoice, with the exit image and string 27; returns true for
	 * soft-left.
	 */
	public final boolean showRestartMenu() {
		boolean done;
		int tmpWidth;
		int tmpHeight;
		int x;
		int y;
		boolean confirmed = false;

		fontHalfHeight = font.getHeight() / 2;

		int maxWidth = font.stringWidth(strings[1]);

		if (font.stringWidth(strings[2]) > maxWidth) {
			maxWidth = font.stringWidth(strings[2]);
		}

		done = false;

		while (!done) {
			resumeGame();
			backGraphics.setClip(0, 0, screenW, screenH);
			canDraw = true;

			drawImageSafe(2, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
			tmpWidth = imageWidth(17) >> 1;
			tmpHeight = imageHeight(17);

			y = centerY - tmpHeight / 2;
			x = centerX - imageWidth(2) / 2 + 13;

			int left = x - tmpWidth;

			backGraphics.setClip(left, y, 2 * tmpWidth, tmpHeight);
			backGraphics.drawImage(images[17], left, y, Graphics.LEFT | Graphics.TOP);
			measureText(strings[1], 0, 1);
			x = centerX;
			y = centerY - imageHeight(21) / 2 + 2;
			drawBitmapText(backGraphics, x, y, strings[27], 0, 0, 1);
			drawImageSafe(5, 0, screenH, 36);
			x = 10;
			y = screenH - imageHeight(3) - 6;
			drawBitmapText(backGraphics, x, y, strings[1], -1, 0, 1);
			drawImageSafe(5, screenW, screenH, 40);
			x = screenW - imageWidth(5) + 10;
			y = screenH - imageHeight(3) - 6;
			drawBitmapText(backGraphics, x, y, strings[2], -1, 0, 1);
			flushScreen();

			if (isKeyDown(softLeftKey)) {
				releaseKey(softLeftKey);
				confirmed = true;
				done = true;
			} else if (isKeyDown(softRightKey)) {
				releaseKey(softRightKey);
				done = true;
			}
		}

		// A final flush pushes the last box to the display before returning.
		flushScreen();

		return confirmed;
	}

	/**
	 * Recentres the camera on the tile up-left of the player and schedules an actor refresh and
	 * full redraw.
	 */
	private void centerOnPlayerTile() {
		tileX = map.tileCol(player.posX, player.posY);
		tileY = map.tileRow(player.posX, player.posY);
		dirtyFlag = true;
		centerCamera(tileX - 1, tileY - 1);
		needsMapRebuild = true;
		needsRedraw = true;
	}

	/**
	 * Energy drain interval: baseDelay plus each pending slot's delay. With none pending it is
	 * 5000 ms; with all four, 49000 ms.
	 */
	private long drainDelay() {
		long delay = baseDelay;

		for (int idx = 0; idx < slotCount; idx++) {
			if (slotPending[idx]) {
				delay += slotDelays[idx];
			}
		}

		return delay;
	}

	/**
	 * Width of one level's band in levelOffsets: level 1 gives 26 - 10 = 16. Valid levels are 0 to
	 * 2, as level + 1 must index the array.
	 */
	public final int levelOffsetDelta(int level) {
		return levelOffsets[level + 1] - levelOffsets[level];
	}

	/**
	 * Facings 2 and 3 add 3, the same facings where placeSuitcase shifts the item.
	 */
	public final int adjustForTall(int current) {
		if (player.dir == 3 || player.dir == 2) {
			return current + 3;
		}

		return current;
	}

	/**
	 * Turns the game action into a facing (UP 0, LEFT 1, DOWN 2, RIGHT 3) and moves only if the
	 * map allows that direction.
	 */
	private void moveByKey(int input) {
		int nextDir = noMove;
		boolean canTurn = true;

		if (input == 1) {
			nextDir = 0;
			canTurn = map.canTurn(0);
		} else if (input == 6) {
			nextDir = 2;
			canTurn = map.canTurn(2);
		} else if (input == 2) {
			nextDir = 1;
			canTurn = map.canTurn(1);
		} else if (input == 5) {
			nextDir = 3;
			canTurn = map.canTurn(3);
		}

		if (canTurn) {
			applyMove(nextDir);

			// The camera recentres only when the sprite reaches a screen edge, not on every step.
			if (isOutsideView()) {
				centerOnPlayerTile();
			}
		}
	}

	/**
	 * True when the player or carried item touches an edge: left or right at 0 or screenW, top at
	 * or above 10, bottom at screenH.
	 */
	private boolean isOutsideView() {
		int halfWidth = map.pixelWidth() >> 1;

		redrawMinX = player.posX - cameraX - halfWidth;
		redrawMinY = player.posY - cameraY - map.pixelHeight();
		redrawMaxX = player.posX - cameraX + halfWidth;
		redrawMaxY = player.posY - cameraY;

		if (carrying) {
			redrawMinX = Math.min(redrawMinX, suitcaseLeft());
			redrawMinY = Math.min(redrawMinY, suitcaseTop());
			redrawMaxX = Math.max(redrawMaxX, suitcaseRight());
			redrawMaxY = Math.max(redrawMaxY, suitcaseBottom());
		}

		if (redrawMinX <= 0) {
			return true;
		}

		if (redrawMaxX >= screenW) {
			return true;
		}

		// The top limit is 10 rather than 0, below the band where the energy bar lines are drawn
		// (y 3 to 7).
		if (redrawMinY <= 10) {
			return true;
		}

		if (redrawMaxY >= screenH) {
			return true;
		}

		return false;
	}

	/**
	 * Applies the frame's move, performs a requested full redraw, then pushes the buffer to the
	 * display.
	 */
	private void refreshFrame() {
		if (pendingMove != noMove) {
			moveByKey(pendingMove);
		}

		// The full redraw happens after the move so it shows the new position.
		if (needsRedraw) {
			redrawAll(false);
			needsRedraw = false;
		}

		repaint();
		serviceRepaints();
	}

	/**
	 * Respawns the player at the level's default tile with full energy, ending any chase or blink.
	 */
	public final void resetGame() {
		energy = energyMax;
		placePlayer(level, false);
		chasing = false;
		dirtyFlag = true;
		needsRedraw = true;
		needsMapRebuild = true;
		blinking = false;
		blinkOn = false;

		if (targetActor != null) {
			// The current target is sent back to its start position.
			targetActor.resetPosition();
		}
	}

	/**
	 * Loads only images 20 to 22; unloadHudImages frees the same three.
	 */
	public final void loadHudImages() {
		loadImage(20, "life");
		loadImage(21, "ingredients");
		loadImage(22, "trousers");
	}

	public final void unloadHudImages() {
		images[20] = null;
		images[21] = null;
		images[22] = null;
		System.gc();
	}

	/**
	 * Fixed ids used by the drawing code, for example 2 the message box, 3 the small font and 28
	 * the carried item.
	 */
	public final void loadAllImages() {
		loadImage(2, "mess");
		loadImage(3, "fontsmall");
		loadImage(5, "box_yes_no");
		loadImage(17, "exit");
		loadImage(18, "why");
		loadImage(19, "outline");
		loadImage(20, "life");
		loadImage(21, "ingredients");
		loadImage(22, "trousers");
		loadImage(23, "bandage");
		loadImage(24, "coat");
		loadImage(25, "hat");
		loadImage(26, "shadow");
		loadImage(27, "shot");
		loadImage(28, "valigia");
		loadImage(29, "arrows");
	}

	public final void clearImages() {
		for (int idx = 0; idx < images.length; idx++) {
			images[idx] = null;
		}

		System.gc();
	}

	/**
	 * Resets progress for a new game: lives, energy, item and inventory state. The level itself is
	 * not changed here.
	 */
	public final void resetFlags() {
		won = false;
		lives = startLives;
		energy = energyMax;
		carrying = false;

		for (int idx = 0; idx < slotCount; idx++) {
			slotPending[idx] = false;
			slotReady[idx] = false;
		}

		for (int idx = 0; idx < inventorySize; idx++) {
			inventoryFull[idx] = false;
		}
	}

	/**
	 * Builds the map for a level and places the player; a level outside 0 to 3 leaves map as it
	 * was.
	 */
	public final void loadLevel(int level, boolean keepPosition) {
		this.level = level;

		if (this.level == 0) {
			map = new TileMap(this, "/levels/hyde.map", hydeTileIds);
		} else if (this.level == 1) {
			map = new TileMap(this, "/levels/leicester.map", leicesterTileIds);
		} else if (this.level == 2) {
			map = new TileMap(this, "/levels/underground.map", undergroundTileIds);
		} else if (this.level == 3) {
			map = new TileMap(this, "/levels/laboratory.map", laboratoryTileIds);
		}

		// The map steps run in this order: tiles, load, build, compute; placing the player needs
		// the finished map.
		map.setTiles(map.tiles);
		map.load(true, true, true);
		map.build();
		map.compute();
		setMoveStep(1);
		// With keepPosition the player starts at startX, startY instead of the level's default
		// tile.
		placePlayer(level, keepPosition);
		dirtyFlag = true;
		needsRedraw = true;
		needsMapRebuild = true;
		chasing = false;
		busted = false;
	}

	/**
	 * Places the player on its start tile, centres the camera, spawns actors in view and rebuilds
	 * the draw queue.
	 */
	private void placePlayer(int stage, boolean reset) {
		int col = 0;
		int row = 0;

		if (stage == 0) {
			col = 11;
			row = 26;
		} else if (stage == 1) {
			col = 15;
			row = 11;
		} else if (stage == 2) {
			// Level 2 starts relative to the map size, 7 columns from the right and 3 rows from
			// the bottom.
			col = map.width - 7;
			row = map.height - 3;
		} else if (stage == 3) {
			col = 27;
			row = 12;
		}

		if (reset) {
			col = startX;
			row = startY;
		}

		player.placeOnGrid(map.layer, col, row);
		// Centring on the tile up-left of the player matches centerOnPlayerTile.
		centerCamera(col - 1, row - 1);
		// Actors spawn only after the camera moves, because the map's visible range decides where
		// findActorSpawn looks.
		refreshActors();
		rebuildDrawQueue();
	}

	/**
	 * The player always goes first; at most 1 + 4 = 5 of the 100 places are used.
	 */
	private void rebuildDrawQueue() {
		drawQueueSize = 0;
		enqueueDraw(player);

		for (int idx = 0; idx < actorCount; idx++) {
			if (actorActive[idx]) {
				enqueueDraw(actors[idx]);
			}
		}
	}

	private void enqueueDraw(Actor actor) {
		// A full queue drops further actors silently.
		if (drawQueueSize == 100) {
			return;
		}

		drawQueue[drawQueueSize] = actor;
		drawQueueSize++;
		// Resetting the visible count makes sortDrawQueue recount it from the new contents.
		drawQueueVisible = 0;
	}

	/**
	 * Loads the actor frames a stage needs and makes sure all four pool actors exist, all
	 * inactive.
	 */
	public final void loadLevelActors(int stage) {
		// Image 40 is loaded once and kept across stages.
		if (images[40] == null) {
			loadImage(40, "cone");
		}

		// Stages 0 and 1 share three actor kinds; kind 1 switches frames every 2000 ms and kinds 0
		// and 2 every 500 ms.
		if (stage < 2) {
			spriteLoader.loadFrames("police", 4, 1, 32);
			spriteLoader.loadFrames("people", 4, 0, 30);
			spriteLoader.loadFrames("lady", 4, 2, 31);
			Actor.setFrameDelay(1, 2000L);
			Actor.setFrameDelay(0, 500L);
			Actor.setFrameDelay(2, 500L);
		} else if (stage == 2) {
			spriteLoader.loadFrames("mouse", 4, 4, 30);
			Actor.setFrameDelay(4, 250L);
		} else if (stage == 3) {
			// Stage 3 sets a delay for kind 1 only, not for the kind 5 frames.
			spriteLoader.loadFrames("police", 4, 1, 32);
			Actor.setFrameDelay(1, 2000L);
			spriteLoader.loadFrames("plant", 4, 5, 33);
		}

		for (int idx = 0; idx < actorCount; idx++) {
			if (actors[idx] == null) {
				actors[idx] = new Actor(this);
			}

			actorActive[idx] = false;
		}
	}

	/**
	 * Sight test for the tile toward the target's facing.
	 */
	private int lineOfSight(int col, int row) {
		return traceSight(col, row, targetActor.dir);
	}

	/**
	 * Returns 1 when the tile is visible: no solid tile lies between it and the actor along its
	 * row or column, and the mask allows it. The tile must already lie inside the view window.
	 */
	private int traceSight(int col, int row, int dir) {
		switch (dir) {
			case 0:
				// Facing 0 looks toward lower columns. The scan runs from the player's column to
				// the actor's column, viewTileX + 2, including both ends.
				for (int idx = col; idx < viewTileX + viewSize; idx++) {
					if (map.inBounds(idx, row)
						&& map.isSolid(idx, row)) {
						return 0;
					}
				}

				// Example: actor at (10, 5) facing 0 has window columns 8 to 10 and rows 4 to 6. A
				// clear player at (8, 4) reads mask[0][0] = 1, seen; at (10, 4), mask[2][0] = 0,
				// unseen.
				return lineOfSightMask[col - viewTileX][row - viewTileY];
			case 1:
				// Facing 1 looks toward lower rows and scans from the player's row to the actor's
				// row.
				for (int idx = row; idx < viewTileY + viewSize; idx++) {
					if (map.inBounds(col, idx)
						&& map.isSolid(col, idx)) {
						return 0;
					}
				}

				return lineOfSightMask[row - viewTileY][col - viewTileX];
			case 2:
				// Facing 2 looks toward higher columns; the window starts at the actor's column,
				// so the scan runs down to it.
				for (int idx = col; idx >= viewTileX; idx--) {
					if (map.inBounds(idx, row)
						&& map.isSolid(idx, row)) {
						return 0;
					}
				}

				// Depth is mirrored here so the actor's own column maps to mask row 2, the narrow
				// end.
				return lineOfSightMask[viewSize - 1 - col + viewTileX][row - viewTileY];
			case 3:
				// Facing 3 looks toward higher rows and scans back up to the actor's row.
				for (int idx = row; idx >= viewTileY; idx--) {
					if (map.inBounds(col, idx)
						&& map.isSolid(col, idx)) {
						return 0;
					}
				}

				return lineOfSightMask[viewSize - 1 - row + viewTileY][col - viewTileX];
		}

		// Facings other than 0 to 3 never see the player.
		return 0;
	}

	/**
	 * True when a target exists, the tile lies in the 3 x 3 window, and traceSight finds it
	 * visible.
	 */
	public final boolean isInSight(int col, int row) {
		if (targetActor == null) {
			return false;
		}

		if (col < viewTileX) {
			return false;
		}

		if (col >= viewEndX) {
			return false;
		}

		if (row < viewTileY) {
			return false;
		}

		if (row >= viewEndY) {
			return false;
		}

		if (lineOfSight(col, row) == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Places the 3 x 3 window in front of the target by facing and converts its corners into the
	 * bubble's screen rectangle.
	 */
	private void computeView() {
		int col = map.tileCol(targetActor.posX, targetActor.posY);
		int row = map.tileRow(targetActor.posX, targetActor.posY);
		// offset is 1 for viewSize 3, centring the window across the facing.
		int offset = viewSize >> 1;

		// Facing 0 puts the actor in the window's last column, facing 2 in its first; facings 1
		// and 3 do the same with rows.
		switch (targetActor.dir) {
			case 0:
				viewTileX = col - viewSize + 1;
				viewTileY = row - offset;

				break;
			case 1:
				viewTileX = col - offset;
				viewTileY = row - viewSize + 1;

				break;
			case 2:
				viewTileX = col;
				viewTileY = row - offset;

				break;
			case 3:
				viewTileX = col - offset;
				viewTileY = row;

				break;
		}

		viewEndX = viewTileX + viewSize;
		viewEndY = viewTileY + viewSize;

		// The bubble spans the window's corner cells: left from (viewEndX, viewTileY), right from
		// (viewTileX, viewEndY) plus one cell, top from (viewTileX, viewTileY) raised two cell
		// heights, bottom from (viewEndX, viewEndY).
		bubbleMinX = map.cellX(this, map.layer, viewEndX, viewTileY);
		bubbleMinY = TileMap.cellTop(viewTileX, viewTileY) - 2 * TileMap.cellHeight - cameraY;
		bubbleMaxX = map.cellX(this, map.layer, viewTileX, viewEndY) + TileMap.cellSize;
		bubbleMaxY = TileMap.cellTop(viewEndX, viewEndY) - cameraY;
	}

	/**
	 * Deactivates actors the map no longer contains and refills free pool entries from spawn codes
	 * in the map's current range.
	 */
	private void refreshActors() {
		// The scan restarts at the range's top-left on each refresh.
		scanTileX = map.minCol;
		scanTileY = map.minRow;

		for (int idx = 0; idx < actorCount; idx++) {
			if (actorActive[idx]) {
				// An actor stays active only while map.contains accepts it.
				actorActive[idx] =
					map.contains(actors[idx]);
			}

			if (!actorActive[idx]) {
				findActorSpawn(idx);
			}
		}
	}

	/**
	 * Scans column by column from the saved scan point for the next free spawn code and places
	 * actor idx there.
	 */
	private void findActorSpawn(int idx) {
		int col = scanTileX;
		int row = scanTileY;
		int mode = -1;
		int dir = -1;
		boolean found = false;

		while (col <= map.maxCol && !found) {
			while (row <= map.maxRow && !found) {
				// Spawn codes: 90 to 93 give mode 2 facing 3, mode 0 facing 0, mode 2 facing 1 and
				// mode 0 facing 2.
				if (levelMaps[level][col][row] == 90) {
					mode = 2;
					dir = 3;
					found = idx < actorCount;
				} else if (levelMaps[level][col][row] == 91) {
					mode = 0;
					dir = 0;
					found = idx < actorCount;
				} else if (levelMaps[level][col][row] == 92) {
					mode = 2;
					dir = 1;
					found = idx < actorCount;
				} else if (levelMaps[level][col][row] == 93) {
					mode = 0;
					dir = 2;
					found = idx < actorCount;
				} else if (levelMaps[level][col][row] == 80) {
					mode = 1;
					dir = 3;
					found = idx < actorCount;
				} else if (levelMaps[level][col][row] == 81) {
					mode = 1;
					dir = 0;
					found = idx < actorCount;
				} else if (levelMaps[level][col][row] == 82) {
					mode = 1;
					dir = 1;
					found = idx < actorCount;
				} else if (levelMaps[level][col][row] == 83) {
					mode = 1;
					dir = 2;
					found = idx < actorCount;
				} else if (levelMaps[level][col][row] == 48) {
					mode = 5;
					dir = 3;
					found = idx < actorCount;
				}

				// On level 2 every spawn becomes mode 4, so none can become the target.
				if (level == 2) {
					mode = 4;
				}

				// A tile already holding an active actor is skipped, so one spawn code never
				// yields two actors.
				for (int actorIdx = 0; actorIdx < actorCount; actorIdx++) {
					if (actorActive[actorIdx]) {
						if ((actors[actorIdx]).gridCol == col
							&& (actors[actorIdx]).gridRow == row) {
							found = false;
						}
					}
				}

				if (found) {
					actors[idx].reset(mode, col, row, dir);
					actorActive[idx] = true;
				}

				// row still advances after a find, so the saved scan point is the next tile in the
				// column.
				row++;
			}

			// The row resets only when moving to a new column without a find.
			if (!found) {
				row = map.minRow;
			}

			col++;
		}

		// col was incremented past the found column, hence the - 1. Example: found at (6, 9) saves
		// scan point (6, 10). With no find the point ends at (maxCol, minRow).
		scanTileX = col - 1;
		scanTileY = row;
	}

	/**
	 * Sets the camera so cell (col, row) lands at the screen centre, then has the map prepare for
	 * the new view.
	 */
	private void centerCamera(int col, int row) {
		cameraX = map.cellX(map.layer, col, row) - centerX;
		cameraY = TileMap.cellY(col, row) - centerY;

		map.prepare();
	}
	/**
	 * Load an image from JAR resources into the images array.
	 *
	 * @param imageId Index in the images array
	 * @param imageName Image filename (without path)
	 * @return true if successfully loaded, false otherwise
	 */

	public final boolean loadImage(int imageId, String imageName) {
		// Builds "/png/" + name + ".png" from the JAR root.
		String path = new StringBuffer().append("/png/").append(imageName).append(".png").toString();

		try {
			images[imageId] = Image.createImage(path);

			return true;
		} catch (IOException e) {
			// On an I/O failure the slot keeps its previous image.
			return false;
		}
	}
	/**
	 * Safely draw an image to the back buffer.
	 *
	 * @param imageId Index in images array
	 * @param x X position
	 * @param y Y position
	 * @param anchor Alignment anchor
	 */

	public final void drawImageSafe(int imageId, int x, int y, int anchor) {
		// Skipped on frames limitFrameRate marked for skipping.
		if (!canDraw) {
			return;
		}

		// Any exception is swallowed, including the NullPointerException from drawing an empty
		// image slot.
		try {
			backGraphics.drawImage(images[imageId], x, y, anchor);
		} catch (Exception e) {
		}
	}
	/**
	 * Handle key press events from MIDP.
	 *
	 * @param keyCode The key code from the MIDP event
	 */

	public final void keyPressed(int keyCode) {
		// Soft keys are stored at once and skip game-action mapping, so they never set
		// gameActionDown.
		if (keyCode == softLeftKey || keyCode == softRightKey) {
			if (keyCode >= 0) {
				keyDown[keyCode] = true;
			} else {
				keyDownNeg[-keyCode] = true;
			}

			return;
		}

		// The '#' key is not mapped to a game action.
		if (keyCode != Canvas.KEY_POUND) {
			int gameAction = getGameAction(keyCode);
			gameActionDown[gameAction] = true;
		}

		// Accept key codes from -99 to 99 (including -5, -6, -7), the range the two arrays hold
		if (keyCode >= keyDown.length || keyCode <= -keyDownNeg.length) {
			return;
		}

		// Handle negative key codes by storing at absolute value index
		if (keyCode >= 0) {
			keyDown[keyCode] = true;
		} else {
			// For negative codes like -5, -6, -7, store at abs(keyCode)
			keyDownNeg[-keyCode] = true;
		}
	}
	/**
	 * Handle key release events from MIDP.
	 *
	 * @param keyCode The key code from the MIDP event
	 */

	public final void keyReleased(int keyCode) {
		// Mirrors keyPressed, but soft keys are not special-cased here, so they also pass through
		// game-action mapping on release.
		if (keyCode != Canvas.KEY_POUND) {
			int gameAction = getGameAction(keyCode);
			gameActionDown[gameAction] = false;
		}

		// Accept key codes from -99 to 99 (including -5, -6, -7), the range the two arrays hold
		if (keyCode >= keyDown.length || keyCode <= -keyDownNeg.length) {
			return;
		}

		// Handle negative key codes by storing at absolute value index
		if (keyCode >= 0) {
			keyDown[keyCode] = false;
		} else {
			// For negative codes like -5, -6, -7, store at abs(keyCode)
			keyDownNeg[-keyCode] = false;
		}
	}

	/**
	 * Resets the walk cycle to index 1, which gives frame 1 for slots 0 to 2.
	 */
	private void resetAnim() {
		animIndex = defaultAnim;
	}

	/**
	 * Next slot after current, wrapping, that is ready and not pending; -1 if none is. From -1 the
	 * search starts at slot 0.
	 */
	private int nextFreeSlot(int current) {
		int idx = 0;
		boolean hasFree = false;

		while (idx < slotCount && !hasFree) {
			if (slotReady[idx] && !slotPending[idx]) {
				hasFree = true;
			}

			idx++;
		}

		// The first check guarantees the wrapping search below finds a slot and ends.
		if (!hasFree) {
			return -1;
		}

		// Example: ready slots 1 and 3, current 1: slot 2 fails, so 3 is returned.
		current = (current + 1) % slotCount;

		while (!slotReady[current] || slotPending[current]) {
			current = (current + 1) % slotCount;
		}

		return current;
	}

	/**
	 * Previous selectable slot, wrapping; adding slotCount - 1 instead of subtracting 1 keeps the
	 * index non-negative.
	 */
	private int prevFreeSlot(int current) {
		int idx = 0;
		boolean hasFree = false;

		while (idx < slotCount && !hasFree) {
			if (slotReady[idx] && !slotPending[idx]) {
				hasFree = true;
			}

			idx++;
		}

		if (!hasFree) {
			return -1;
		}

		current = (current + slotCount - 1) % slotCount;

		while (!slotReady[current] || slotPending[current]) {
			current = (current + slotCount - 1) % slotCount;
		}

		return current;
	}

	/**
	 * Runs a modal inventory bar that slides up from the bottom: held items on the left can be
	 * chosen, inventory entries sit on the right.
	 */
	private void runInventoryScreen() {
		mode = MODE_MENU;

		boolean done = false;
		boolean opening = true;
		boolean closing = false;
		int barY = screenH;
		int innerY = 0;
		// The bar rises 7 pixels per frame from screenH to screenH - 28, four frames at 150 ms
		// each.
		int startY = screenH - 28;
		int height = 20;
		int pad = 1;
		// Selection starts at the first selectable slot, or -1 if none.
		int selected = this.nextFreeSlot(-1);
		int[] colors = {
			16305613,
			13232630,
			16770763,
			11922631};

		while (!done) {
			resumeGame();

			// While the bar slides down, the strip above it is repainted so the old edge
			// disappears.
			if (closing) {
				dirtyLeft = 0;
				dirtyTop = barY - 10;
				dirtyRight = screenW;
				dirtyBottom = barY;
				repaintDirty();
			}

			backGraphics.setClip(0, 0, screenW, screenH);
			backGraphics.setColor(10487429);
			backGraphics.drawLine(0, barY, 0 + screenW, barY);
			backGraphics.drawLine(0, barY + 1, 0 + screenW, barY + 1);
			backGraphics.drawLine(0, barY + 3, 0 + screenW, barY + 3);
			backGraphics.setColor(14852557);
			backGraphics.drawLine(0, barY + 2, 0 + screenW, barY + 2);
			// Three darker lines and one lighter line form the top edge, then the panel fills
			// below.
			backGraphics.fillRect(
				0, barY + 4, screenW, screenH - barY + 4);
			drawInventoryIcon(backGraphics, barY - 3);

			// Item boxes sit 20 - 2 * 1 = 18 pixels apart from the left: x 1, 19, 37, 55.
			for (int slot = 0; slot < slotCount; slot++) {
				backGraphics.setClip(0, 0, screenW, screenH);
				backGraphics.setColor(10487429);
				backGraphics.drawRect(
					1 + slot * (height - pad * 2),
					barY + pad + innerY + 4,
					16,
					height + 1);
				backGraphics.setColor(16052458);
				backGraphics.fillRect(
					2 + slot * (height - pad * 2),
					barY + pad + innerY + 5,
					15,
					height);

				// Only items that can be chosen show their sprite, so pending ones appear as empty
				// boxes.
				if (slotReady[slot] && !slotPending[slot]) {
					int width = map.spriteWidth(2, 1, slot) >> 1;
					int halfHeight = imageHeight(22 + slot) >> 1;
					int x = 2
						+ slot * (height - pad * 2)
						+ 8
						- width;
					int y = barY + 6 + height / 2 - halfHeight;

					backGraphics.setClip(
						x, y, 2 * width, 2 * halfHeight);
					backGraphics.drawImage(
						images[22 + slot],
						x - map.spriteLeft(2, 1, slot),
						y,
						Graphics.LEFT | Graphics.TOP);
				}
			}

			// 0xFF0000 (red) outlines the selected box.
			if (selected >= 0) {
				backGraphics.setClip(0, 0, screenW, screenH);
				backGraphics.setColor(16711680);
				backGraphics.drawRect(
					1 + selected * (height - pad * 2),
					barY + pad + innerY + 4,
					16,
					height + 1);
			}

			for (int idx = 0; idx < inventorySize; idx++) {
				backGraphics.setClip(0, 0, screenW, screenH);
				backGraphics.setColor(10487429);
				// Inventory boxes are placed 13 pixels apart leftward from the right edge.
				int boxX = screenW - (idx + 1) * (height - 7);

				backGraphics.drawRect(boxX, barY + 6, 11, 19);
				backGraphics.setColor(colors[idx]);
				backGraphics.fillRect(
					screenW + 1 - (idx + 1) * (height - 7),
					barY + 7,
					10,
					18);

				if (inventoryFull[idx]) {
					int iconWidth = imageWidth(21) >> 2;
					int iconHeight = imageHeight(21);
					int x = screenW - (idx + 1) * (height - 7)
						+ (11 - iconWidth) / 2;
					int y = barY + 9;
					// Entry idx shows frame 3 - idx of image 21, matching the level that filled
					// it.
					int frame = inventorySize - 1 - idx;

					backGraphics.setClip(
						x, y, iconWidth, iconHeight);
					backGraphics.drawImage(
						images[21],
						x - frame * iconWidth,
						y,
						Graphics.LEFT | Graphics.TOP);
				}
			}

			// The frame is pushed, then paced, before the slide and keys are handled.
			flushScreen();
			limitFrameRate(150);

			if (opening) {
				barY -= 7;

				if (barY <= startY) {
					opening = false;
				}
			} else if (closing) {
				// On the way down the loop ends once the bar reaches the screen bottom.
				barY += 7;

				if (barY >= screenH) {
					closing = false;
					done = true;
				}
			}

			// Soft-left starts the closing slide; soft-right opens the options screen and repaints
			// the game under the bar.
			if (isKeyDown(softLeftKey)
				|| isKeyDown(softLeftKeyAlt)) {
				releaseKey(softLeftKey);
				releaseKey(softLeftKeyAlt);

				closing = true;
			} else if (isKeyDown(softRightKey)
				|| isKeyDown(softRightKeyAlt)) {
				releaseKey(softRightKey);
				releaseKey(softRightKeyAlt);
				midlet.showOptions();
				redrawAll(false);
			} else if (isKeyDown(Canvas.KEY_NUM4)
				|| gameActionDown[Canvas.LEFT]) {
				clearKeys();
				selected = prevFreeSlot(selected);
			} else if (isKeyDown(Canvas.KEY_NUM6)
				|| gameActionDown[Canvas.RIGHT]) {
				clearKeys();
				selected = nextFreeSlot(selected);
			} else if (isKeyDown(Canvas.KEY_NUM5)
				|| gameActionDown[Canvas.FIRE]) {
				clearKeys();

				// Choosing an item marks it pending, repositions the carried item and moves the
				// selection to the next free slot.
				if (selected >= 0) {
					slotPending[selected] = true;
					placeSuitcase();
					selected = nextFreeSlot(selected);
					canDraw = true;
					redrawAll(true);
				}
			} else if (isKeyDown(Canvas.KEY_NUM7)) {
				// Key 7 releases all items, as in handleInput.
				releaseKey(Canvas.KEY_NUM7);
				releaseSlots();
				selected = nextFreeSlot(selected);
				canDraw = true;
				redrawAll(true);
			}
		}

		// Play mode returns with a full redraw to remove the bar.
		mode = MODE_PLAY;
		needsRedraw = true;
	}

	/**
	 * Saves the player's tile as the drop point and stops carrying.
	 */
	private void saveLastTile() {
		int col = map.tileCol(player.posX, player.posY);
		int row = map.tileRow(player.posX, player.posY);

		lastTileX = col;
		lastTileY = row;
		// Dropping the item also sets keyTriggered, so the key tile just left behind does not
		// re-offer the pickup until the player steps off it.
		carrying = false;
		keyTriggered = true;
		needsRedraw = true;
	}

	/**
	 * Turns the keys held this frame into one action, checked in priority order; only one branch
	 * runs per frame.
	 */
	private void handleInput() {
		// Cleared first so a frame with no movement key does not repeat last frame's move.
		pendingMove = noMove;

		// Soft-left opens the inventory while carrying.
		if (isKeyDown(softLeftKey) || isKeyDown(softLeftKeyAlt)) {
			releaseKey(softLeftKey);
			releaseKey(softLeftKeyAlt);

			// Without the item the key is released and ignored.
			if (carrying) {
				runInventoryScreen();
			}
		} else if (isKeyDown(softRightKey) || isKeyDown(softRightKeyAlt)) {
			// Soft-right opens menu
			releaseKey(softRightKey);
			releaseKey(softRightKeyAlt);
			menuRequested = true;
		} // Centre and fire keys are consumed without action.
		else if (
			isKeyDown(Canvas.KEY_NUM5)
			|| isKeyDown(keyFireAlt)
			|| isKeyDown(-5)) {
			releaseKey(Canvas.KEY_NUM5);
			releaseKey(keyFireAlt);
			releaseKey(-5);
		} else if (isKeyDown(Canvas.KEY_NUM9)) {
			releaseKey(Canvas.KEY_NUM9);

			// Key 9 drops the item; if nothing is then held, a running chase, or any time on level
			// 2, sends every active actor action 1.
			if (carrying) {
				saveLastTile();
			}

			if (!isAlerted() && (chasing || level == 2)) {
				cancelActors();

				return;
			}
		} else if (isKeyDown(Canvas.KEY_NUM7)) {
			releaseKey(Canvas.KEY_NUM7);

			// Key 7 releases items while carrying, otherwise scatters them, and restarts the drain
			// clock so the next loss waits a full interval.
			if (carrying) {
				releaseSlots();
			} else {
				scatterSlots();
			}

			lastDrainTime = System.currentTimeMillis();

			if (!carrying && (chasing || level == 2)) {
				cancelActors();

				return;
			}
		} else if (isKeyDown(Canvas.KEY_NUM2) || isKeyDown(keyUpAlt)) {
			// Movement keys are not released here, so holding one moves the player every frame.
			pendingMove = 1;

			return;
		} else if (isKeyDown(Canvas.KEY_NUM8) || isKeyDown(keyDownAlt)) {
			pendingMove = 6;

			return;
		} else if (isKeyDown(Canvas.KEY_NUM4) || isKeyDown(keyLeftAlt)) {
			pendingMove = 2;

			return;
		} else if (isKeyDown(Canvas.KEY_NUM6) || isKeyDown(keyRightAlt)) {
			pendingMove = 5;
		}
	}

	/**
	 * Repaints the player's area, including pending item sprites and the carried item, in place;
	 * used while blinking.
	 */
	private void updateClipToPlayer() {
		int spriteHeight = map.pixelHeight();

		dirtyLeft = Math.min(
			leftBoundary(), clipLimits[0]);
		dirtyTop = Math.min(
			player.posY - cameraY - spriteHeight, clipLimits[1]);
		dirtyRight = Math.max(
			rightBoundary(), clipLimits[2]);
		dirtyBottom = Math.max(
			dirtyTop + spriteHeight, clipLimits[3]);

		if (carrying) {
			dirtyLeft = Math.min(dirtyLeft, suitcaseLeft());
			dirtyTop = Math.min(dirtyTop, suitcaseTop());
			dirtyRight = Math.max(dirtyRight, suitcaseRight());
			dirtyBottom = Math.max(dirtyBottom, suitcaseBottom());
		}

		repaintDirty();
	}

	/**
	 * Moves or turns the player and repaints the union of its area before and after.
	 */
	private void applyMove(int input) {
		map.restore();

		int spriteHeight = map.pixelHeight();

		redrawMinX = Math.min(
			leftBoundary(), clipLimits[0]);
		redrawMinY = Math.min(
			player.posY - cameraY - spriteHeight, clipLimits[1]);
		redrawMaxX = Math.max(
			rightBoundary(), clipLimits[2]);
		redrawMaxY = Math.max(redrawMinY + spriteHeight, clipLimits[3]);

		if (carrying) {
			redrawMinX = Math.min(redrawMinX, suitcaseLeft());
			redrawMinY = Math.min(redrawMinY, suitcaseTop());
			redrawMaxX = Math.max(redrawMaxX, suitcaseRight());
			redrawMaxY = Math.max(redrawMaxY, suitcaseBottom());
		}

		// Turning happens between the two measurements, so the before and after rectangles bracket
		// the change.
		turnPlayer(input);
		map.restore();

		// The sprite height is read again after the move for the after rectangle.
		spriteHeight = map.pixelHeight();
		clipMinX = Math.min(leftBoundary(), clipLimits[0]);
		clipMinY = Math.min(
			player.posY - cameraY - spriteHeight, clipLimits[1]);
		clipMaxX = Math.max(rightBoundary(), clipLimits[2]);
		clipMaxY = Math.max(clipMinY + spriteHeight, clipLimits[3]);

		if (carrying) {
			clipMinX = Math.min(clipMinX, suitcaseLeft());
			clipMinY = Math.min(clipMinY, suitcaseTop());
			clipMaxX = Math.max(clipMaxX, suitcaseRight());
			clipMaxY = Math.max(clipMaxY, suitcaseBottom());
		}

		dirtyLeft = Math.min(redrawMinX, clipMinX);
		dirtyTop = Math.min(redrawMinY, clipMinY);
		dirtyRight = Math.max(redrawMaxX, clipMaxX);
		dirtyBottom = Math.max(redrawMaxY, clipMaxY);

		repaintDirty();
	}

	/**
	 * A new direction only turns the player in place; repeating the current direction advances the
	 * walk cycle and moves one step.
	 */
	private void turnPlayer(int direction) {
		if (player.dir != direction) {
			resetAnim();
			player.dir = direction;

			if (carrying) {
				placeSuitcase();
			}

			return;
		}

		advanceAnim();

		if (carrying) {
			// The carried suitcase moves by the same step so it stays over the player.
			moveSprite(direction);
		}

		// Steps are diagonal on screen. With stepX 16 and stepY 8, direction 0 moves by (+16, -8).
		if (direction == 0) {
			player.posX += stepX;
			player.posY -= stepY;
		} else if (direction == 2) {
			player.posX -= stepX;
			player.posY += stepY;
		} else if (direction == 3) {
			player.posX += stepX;
			player.posY += stepY;
		} else if (direction == 1) {
			player.posX -= stepX;
			player.posY -= stepY;
		}
	}

	private void moveSprite(int direction) {
		if (direction == 0) {
			suitcaseX += stepX;
			suitcaseY -= stepY;
		} else if (direction == 2) {
			suitcaseX -= stepX;
			suitcaseY += stepY;
		} else if (direction == 3) {
			suitcaseX += stepX;
			suitcaseY += stepY;
		} else if (direction == 1) {
			suitcaseX -= stepX;
			suitcaseY -= stepY;
		}
	}

	/**
	 * Cycles animIndex 0 to 3 for directionFrames.
	 */
	private void advanceAnim() {
		animIndex++;

		if (animIndex == directionCount) {
			animIndex = 0;
		}
	}

	/**
	 * Render the game screen to the provided graphics context.
	 * Draws the back buffer, text elements, HUD, and overlays.
	 */
	public final void paint(Graphics g) {
		// Offset by viewX, viewY so a buffer smaller than the canvas is centred.
		g.translate(viewX, viewY);
		g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		// Queued text is drawn straight onto the display, above the back buffer.
		drawTexts(g);

		// The HUD is drawn only while midlet.busy is true; showMessage clears it to hide the HUD.
		if (midlet.busy) {
			drawHud(g);
		}

		if (hidden) {
			drawMessage(g);
		}
	}

	/**
	 * Sends action 1 to every active actor.
	 */
	private void cancelActors() {
		for (int i = 0; i < actorCount; i++) {
			if (!actorActive[i]) {
				continue;
			}

			(actors[i]).nextAction = 1;
		}
	}

	private void drawLives(Graphics canvas) {
		canvas.setClip(0, 0, screenW, imageHeight(20));

		// Icons are right-aligned from screenW - 4, each one image width plus 1 pixel further
		// left; 3 lives draw 2 icons.
		for (int idx = 0; idx < lives - 1; idx++) {
			canDraw = true;
			canvas.drawImage(
				images[20],
				screenW - 4 - idx * (imageWidth(20) + 1),
				1,
				Graphics.RIGHT | Graphics.TOP);
		}
	}

	/**
	 * Energy and lives always show; the carried-item icon only during play while carrying.
	 */
	private void drawHud(Graphics canvas) {
		drawEnergyBar(canvas);
		drawLives(canvas);

		if (mode != MODE_PLAY) {
			return;
		}

		if (!carrying) {
			return;
		}

		drawFoodIcon(canvas);
	}

	private void drawFoodIcon(Graphics canvas) {
		canDraw = true;

		// The left half of image 29 is drawn in the bottom-left corner.
		int width = imageWidth(29) >> 1;
		int height = imageHeight(29);

		canvas.setClip(1, screenH - height - 1, width, height);
		canvas.drawImage(
			images[29],
			1,
			screenH - height - 1,
			Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draws the right half of image 29 at (2, y), shifting the image left by half its width inside
	 * a half-width clip.
	 */
	private void drawInventoryIcon(Graphics canvas, int y) {
		canDraw = true;

		int width = imageWidth(29) >> 1;

		canvas.setClip(2, y, width, imageHeight(29));
		canvas.drawImage(
			images[29],
			2 - width,
			y,
			Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Five 1-pixel lines at y 3 to 7 form the bar, each from x 2 to 2 + energy * 5.
	 */
	private void drawEnergyBar(Graphics canvas) {
		canvas.setClip(0, 0, screenW, screenH);
		canvas.setColor(1024239);
		canvas.drawLine(2, 3, 2 + energy * energyUnit, 3);
		canvas.setColor(11263738);
		canvas.drawLine(2, 4, 2 + energy * energyUnit, 4);
		canvas.setColor(1024239);
		canvas.drawLine(2, 5, 2 + energy * energyUnit, 5);
		canvas.setColor(886987);
		canvas.drawLine(2, 6, 2 + energy * energyUnit, 6);
		canvas.setColor(882867);
		canvas.drawLine(2, 7, 2 + energy * energyUnit, 7);
	}

	/**
	 * Add text to the drawing queue for rendering in the paint method.
	 *
	 * @param shadow Shadow effect (0=none, 1=black shadow)
	 * @param x X position for text anchor
	 * @param y Y position for text top
	 * @param text Text string to draw
	 * @param align Text alignment (0=center, 1=left, -1=right)
	 */

	public final void addText(int shadow, int x, int y, String text, int align) {
		if (!canDraw) {
			return;
		}

		int anchor = 0;

		if (align == 1) {
			anchor = Graphics.LEFT | Graphics.TOP;
		}

		if (align == 0) {
			anchor = Graphics.HCENTER | Graphics.TOP;
		}

		if (align == -1) {
			anchor = Graphics.RIGHT | Graphics.TOP;
		}

		// Only text with y between -15 and screenH is queued.
		if ((y < screenH) & (y > -15)) {
			textShadow[textCount] = shadow;
			textX[textCount] = x + offsetX;
			// y is moved up by half the font height, so the caller's y is the text's vertical
			// middle.
			textY[textCount] = y + offsetY - fontHalfHeight;
			textLabels[textCount] = text;
			textAnchors[textCount] = anchor;
			// Colour and clip are copied from backGraphics at queue time and reapplied in
			// drawTexts.
			textColors[textCount] = backGraphics.getColor();
			clipX[textCount] = backGraphics.getClipX() + offsetX;
			clipY[textCount] = backGraphics.getClipY() + offsetY;
			clipW[textCount] = backGraphics.getClipWidth();
			clipH[textCount] = backGraphics.getClipHeight();
			textFonts[textCount] = smallFont;
			textCount++;

			// At the cap the count stays 99, so each further text overwrites the last entry.
			if (textCount > 99) {
				textCount = 99;
			}
		}
	}

	/**
	 * Draw all queued text elements to the paint graphics context.
	 * Processes the text queue built by addText() calls.
	 */

	private void drawTexts(Graphics canvas) {
		for (int idx = 0; idx < textCount; idx++) {
			canvas.setFont(textFonts[idx]);
			canvas.setClip(clipX[idx], clipY[idx], clipW[idx], clipH[idx]);

			// The shadow is black, one pixel down and right, drawn before the text.
			if (textShadow[idx] == 1) {
				canvas.setColor(0);
				canvas.drawString(
					textLabels[idx],
					textX[idx] + 1, textY[idx] + 1, textAnchors[idx]);
			}

			canvas.setColor(textColors[idx]);
			canvas.drawString(
				textLabels[idx],
				textX[idx], textY[idx], textAnchors[idx]);
		}

		// The clip returns to the full canvas and the queue is emptied, so each text shows on one
		// paint only.
		canvas.setClip(
			0, 0, getWidth(), getHeight());
		textCount = 0;
	}

	/**
	 * Draw bitmap text to the back graphics using image sprite sheets.
	 * Supports both normal (glyphSet=0) and small (glyphSet=1) fonts.
	 *
	 * @param g Graphics context to draw to
	 * @param x X position
	 * @param y Y position
	 * @param text String to render
	 * @param align Text alignment (0=center, -1=left, 1=right)
	 * @param tracking Character spacing adjustment
	 * @param glyphSet Font set index (0=normal, 1=small)
	 * @return Total pixel width of rendered text
	 */
	public final int drawBitmapText(Graphics g, int x, int y, String text, int align, int tracking, int glyphSet) {
		// Set 0 draws from image 21 and set 1 from image 3.
		int imgId = 21;

		if (glyphSet == 1) {
			imgId = 3;
		}

		char ch;
		String str = text.toUpperCase();
		int ofs = 0;
		// widths[k] is the pixel position where character k starts; the last entry is the total
		// width.
		int[] widths = new int[str.length() + 1];
		widths[0] = 0;

		for (int idx = 1; idx <= str.length(); idx++) {
			ch = str.charAt(idx - 1);

			// Digits use index 26 + digit and letters index ch - 'A'; other characters not listed
			// advance 3 pixels and draw nothing.
			if (ch >= '0' && ch <= '9') {
				widths[idx] = widths[idx - 1] + glyphWidths[glyphSet][ch - 48 + 26];
			} else if (ch >= 'A' && ch <= 'Z') {
				widths[idx] = widths[idx - 1] + glyphWidths[glyphSet][ch - 65];
			} else if (ch == '!') {
				widths[idx] = widths[idx - 1] + glyphWidths[glyphSet][26];
			} else if (ch == '?') {
				widths[idx] = widths[idx - 1] + glyphWidths[glyphSet][27];
			} else if (ch == '.') {
				widths[idx] = widths[idx - 1] + glyphWidths[glyphSet][28];
			} else {
				widths[idx] = widths[idx - 1] + 3;
			}
		}

		for (int idx = 0; idx < str.length(); idx++) {
			if (align < 0) {
				ofs = 0;
			}

			// Alignment sets ofs once: 0 starts at x, centre shifts left by half the total, right
			// by the full total, tracking included. Example: "AB" in set 1 has widths 6 and 5,
			// total 11, so centring gives ofs -5.
			if (align == 0) {
				ofs = -(widths[widths.length - 1] + tracking * widths.length >> 1);
			}

			if (align > 0) {
				ofs = -(widths[widths.length - 1] + tracking * widths.length);
			}

			ch = str.charAt(idx);

			if ((ch >= '0') & (ch <= '9')) {
				// Each glyph is clipped to its own cell and the whole sheet drawn shifted left by
				// the glyph's offset, so only that glyph appears.
				g.setClip(
					x + widths[idx] + tracking * idx + ofs,
					y, glyphWidths[glyphSet][ch - 48 + 26], (images[imgId]).getHeight());
				g.drawImage(
					images[imgId],
					x - glyphOffsets[glyphSet][ch - 48 + 26] + widths[idx] + tracking * idx + ofs,
					y,
					Graphics.LEFT | Graphics.TOP);
			} else if ((ch >= 'A') & (ch <= 'Z')) {
				g.setClip(
					x + widths[idx] + tracking * idx + ofs,
					y,
					glyphWidths[glyphSet][ch - 65],
					(images[imgId]).getHeight());
				g.drawImage(
					images[imgId],
					x - glyphOffsets[glyphSet][ch - 65] + widths[idx] + tracking * idx + ofs,
					y,
					Graphics.LEFT | Graphics.TOP);
			} else if (ch == '!') {
				g.setClip(
					x + widths[idx] + tracking * idx + ofs,
					y, glyphWidths[glyphSet][26],
					(images[imgId]).getHeight());
				g.drawImage(
					images[imgId],
					x - glyphOffsets[glyphSet][26]
					+ widths[idx] + tracking * idx + ofs,
					y,
					Graphics.LEFT | Graphics.TOP);
			} else if (ch == '?') {
				g.setClip(
					x + widths[idx] + tracking * idx + ofs,
					y, glyphWidths[glyphSet][27],
					(images[imgId]).getHeight());
				g.drawImage(
					images[imgId],
					x - glyphOffsets[glyphSet][27]
					+ widths[idx] + tracking * idx + ofs,
					y,
					Graphics.LEFT | Graphics.TOP);
			} else if (ch == '.') {
				g.setClip(
					x + widths[idx] + tracking * idx + ofs,
					y, glyphWidths[glyphSet][28],
					(images[imgId]).getHeight());
				g.drawImage(
					images[imgId],
					x - glyphOffsets[glyphSet][28]
					+ widths[idx] + tracking * idx + ofs,
					y,
					Graphics.LEFT | Graphics.TOP);
			}

			// The clip is reset after every character so later drawing is not cut off.
			g.setClip(0, 0, screenW, screenH);
		}

		// Returns the total width with tracking counted once per widths entry, the same amount
		// used for alignment.
		return widths[widths.length - 1] + tracking * widths.length;
	}

	/**
	 * Width of text as drawBitmapText would measure it, except that every other character counts 8
	 * pixels instead of 3 or a punctuation glyph width, so results differ for spaces and
	 * punctuation.
	 */
	private int measureText(String text, int tracking, int glyphSet) {
		char ch;
		String str = text.toUpperCase();
		int[] widths = new int[str.length() + 1];

		widths[0] = 0;

		for (int idx = 1; idx <= str.length(); idx++) {
			ch = str.charAt(idx - 1);

			if (ch >= '0' && ch <= '9') {
				widths[idx] = widths[idx - 1] + glyphWidths[glyphSet][ch - 48 + 26];
			} else if (ch >= 'A' && ch <= 'Z') {
				widths[idx] = widths[idx - 1] + glyphWidths[glyphSet][ch - 65];
			} else {
				widths[idx] = widths[idx - 1] + 8;
			}
		}

		return widths[widths.length - 1] + tracking * widths.length;
	}

	/**
	 * Create the back buffer graphics context with specified dimensions.
	 * Used to prepare the double-buffering system.
	 *
	 * @param w Window width in pixels
	 * @param h Window height in pixels
	 */

	public final void setScreenSize(int w, int h) {
		// The requested size is clamped to the canvas.
		if (w > getWidth()) {
			screenW = getWidth();
		} else {
			screenW = w;
		}

		if (h > getHeight()) {
			screenH = getHeight();
		} else {
			screenH = h;
		}

		// The old buffer is dropped first so its memory can be reclaimed before the new one is
		// allocated.
		backBuffer = null;
		backBuffer = Image.createImage(screenW, screenH);
		backGraphics = backBuffer.getGraphics();
		// smallFont is set here for addText; the proportional font set below replaces it on
		// backGraphics.
		setFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		centerX = screenW >> 1;
		centerY = screenH >> 1;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHalfHeight = font.getHeight() / 2;
		backGraphics.setFont(font);

		// font widths
		glyphWidths = new int[2][];
		// Each set has one width fewer than offsets, since each width is the gap to the next
		// offset.
		glyphWidths[0] = new int[glyphOffsets[0].length - 1];
		glyphWidths[1] = new int[glyphOffsets[1].length - 1];

		for (int set = 0; set < 2; set++) {
			for (int idx = 0; idx < glyphWidths[set].length; idx++) {
				glyphWidths[set][idx] = glyphOffsets[set][idx + 1] - glyphOffsets[set][idx];
			}
		}

		// Example: a 240 x 320 canvas with a 176 x 208 buffer gives viewX 32 and viewY 56.
		viewX = (getWidth() - screenW) / 2;
		viewY = (getHeight() - screenH) / 2;
	}

	/**
	 * Stores the font used for queued text and applies it to backGraphics.
	 */
	private void setFont(int face, int style, int size) {
		smallFont = Font.getFont(face, style, size);
		backGraphics.setFont(smallFont);
	}

	/**
	 * Get the height of an image from the images array.
	 *
	 * @param imageId Index in images array
	 * @return Image height in pixels
	 */

	public final short imageHeight(int imageId) {
		// Throws if the slot is empty; the result is cast to short.
		return (short)(images[imageId]).getHeight();
	}

	/**
	 * Get the width of an image from the images array.
	 *
	 * @param imageId Index in images array
	 * @return Image width in pixels
	 */

	public final short imageWidth(int imageId) {
		return (short)(images[imageId]).getWidth();
	}

	/**
	 * Busy-wait sleep for the specified number of milliseconds.
	 *
	 * @param ms Number of milliseconds to sleep
	 */

	public static void sleep(int ms) {
		// Busy-waits instead of sleeping the thread, blocking the caller until more than ms
		// milliseconds pass.
		long start = System.currentTimeMillis();

		while (System.currentTimeMillis() - start <= ms) {
		}
	}
	/**
	 * Clear the screen to black.
	 */

	public final void clearScreen() {
		// Fills the whole back buffer black unless this frame is skipped.
		if (!canDraw) {
			return;
		}

		backGraphics.setClip(0, 0, screenW, screenH);
		backGraphics.setColor(0, 0, 0);
		backGraphics.fillRect(0, 0, screenW, screenH);
	}
	/**
	 * Check if a key is currently pressed.
	 *
	 * @param key Key index
	 * @return true if key is pressed
	 */

	public final boolean isKeyDown(int key) {
		// Valid keys are -99 to 99; negative ones are read from keyDownNeg at their absolute
		// value.
		if (key >= 0) {
			return keyDown[key];
		}

		return keyDownNeg[-key];
	}
	/**
	 * Release a key (mark as not pressed).
	 *
	 * @param key Key index
	 */

	public final void releaseKey(int key) {
		if (key >= 0) {
			keyDown[key] = false;
		} else {
			keyDownNeg[-key] = false;
		}
	}
	/**
	 * Clear all key press states.
	 */

	public final void clearKeys() {
		// Clears the key, negative key and game-action flags.
		for (int idx = 0; idx < keyDown.length; idx++) {
			keyDown[idx] = false;
		}

		for (int idx = 0; idx < keyDownNeg.length; idx++) {
			keyDownNeg[idx] = false;
		}

		// Also clear the game-action flags.
		for (int idx = 0; idx < gameActionDown.length; idx++) {
			gameActionDown[idx] = false;
		}
	}
	/**
	 * Block until any key is pressed, then clear key states.
	 * Used to wait for player input.
	 */

	public final int waitForKey() {
		// Busy-waits until some key in -99 to 99 other than 0 is down; when several are down, the
		// highest code wins as later ones overwrite key.
		int key = 0;

		while (key == 0) {
			for (int idx = -keyDownNeg.length + 1; idx < keyDown.length; idx++) {
				if (isKeyDown(idx)) {
					key = idx;
				}
			}
		}

		// Clearing afterwards keeps the same press from being read again by the game.
		clearKeys();

		return key;
	}
	/**
	 * Initialize frame rate timing for the game loop.
	 */

	public final void startFrameTimer() {
		// Resets the budget and re-enables drawing so a new loop starts on time.
		lastFrameTime = System.currentTimeMillis();
		frameBudget = 0L;
		canDraw = true;
	}
	/**
	 * Limit frame rate to the specified delay.
	 * Used in the main game loop for timing.
	 *
	 * @param frameDelay Frame delay in milliseconds
	 */

	public final void limitFrameRate(int frameDelay) {
		// Keeps a loop at frameDelay ms per pass, waiting off surplus time and skipping drawing
		// when behind.
		long start = System.currentTimeMillis();
		long elapsed = start - lastFrameTime;
		// The budget gains the target minus actual time: 100 ms target and 60 ms taken adds +40.
		frameBudget += frameDelay - elapsed;

		// With surplus and drawing on, the loop busy-waits until the surplus is spent; after a
		// skipped frame it is kept instead.
		if (frameBudget > 0L) {
			if (canDraw) {
				long used = 0L;

				while (frameBudget - used > 0L) {
					used = System.currentTimeMillis() - start;
				}

				frameBudget -= used;
			}

			canDraw = true;
		} else {
			// Behind schedule, the next frame skips drawing to catch up.
			canDraw = false;

			// Past a deficit of 8 frames (800 ms at 100 ms), catching up stops: drawing resumes
			// and the budget resets.
			if (frameBudget < -(frameDelay << 3)) {
				canDraw = true;
				frameBudget = 0L;
			}
		}

		lastFrameTime = System.currentTimeMillis();
	}
	/**
	 * Update the physical screen with the back buffer contents.
	 * Implements double-buffering flip operation.
	 */

	public final void flushScreen() {
		// Skipped frames do not push the buffer to the display.
		if (!canDraw) {
			return;
		}

		repaint(viewX, viewY, screenW, screenH);
		serviceRepaints();
	}

	private void setVolume(int idx, int volume) {
		// Devices without volume control leave a null entry; the failure is logged and ignored.
		try {
			volumeControls[idx].setLevel(volume);
		} catch (Exception noVolume) {
			System.out.println("NoVolume " + idx);
		}
	}
	/**
	 * Load a sound resource into the given player slot.
	 *
	 * @param idx Index in the sound arrays
	 * @param fileName Resource path of the sound file
	 * @param type Content type of the sound
	 */

	public final void loadSound(int idx, String fileName, String type) {
		// Any sound already in this slot is stopped and closed before loading.
		if (soundStreams[idx] != null) {
			unloadSound(idx);
		}

		try {
			// The resource name is lowercased before lookup.
			soundStreams[idx] = this.getClass().getResourceAsStream(fileName.toLowerCase());
			players[idx] = Manager.createPlayer(soundStreams[idx], type);
			players[idx].realize();
			players[idx].prefetch();
			// The player is fetched and prefetched here so later playSound calls start without
			// load delay.
			volumeControls[idx] = (VolumeControl)players[idx].getControl("VolumeControl");
			players[idx].prefetch();
		} catch (Exception noSound) {
			System.out.println("NoSound " + fileName + " " + noSound.toString() + " >> " + players[idx]);
		}
	}

	/**
	 * True only when this player is started and is also currentSound.
	 */
	private boolean isSoundPlaying(int sound) {
		boolean isPlaying;

		if (isPlaying = players[sound] != null && players[sound].getState() == Player.STARTED) {
			if (sound == currentSound) {
				isPlaying = true;
			} else {
				isPlaying = false;
			}
		}

		return isPlaying;
	}

	/**
	 * Stops, deallocates and closes the player and its stream; an I/O error while closing is
	 * ignored.
	 */
	private void unloadSound(int idx) {
		if (soundStreams[idx] != null) {
			try {
				stopSound(idx);
				players[idx].deallocate();
				players[idx].close();
				players[idx] = null;
				soundStreams[idx].close();
				soundStreams[idx] = null;
			} catch (IOException e) {
			}
		}
	}
	/**
	 * Stop a playing sound.
	 *
	 * @param sound Sound index to stop
	 */

	public final void stopSound(int sound) {
		if (players[sound] == null) {
			return;
		}

		// currentSound resets only if this sound was the current one.
		if (currentSound == sound) {
			currentSound = 0;
		}

		try {
			players[sound].stop();
			players[sound].realize();
		} catch (MediaException e) {
		}
	}
	/**
	 * Play a sound, honouring the priority of the sound already playing.
	 *
	 * @param sound Sound index
	 * @param volume Volume level
	 * @param loopCount Loop count
	 */

	public final boolean playSound(int sound, int volume, int loopCount) {
		// Returns false for a slot with no player.
		if (players[sound] == null) {
			return false;
		}

		// soundVolume 0 mutes: any current sound stops and nothing plays, whatever volume is
		// passed.
		if (soundVolume == 0) {
			if (currentSound != 0 && players[currentSound] != null && isSoundPlaying(currentSound)) {
				stopSound(currentSound);
			}

			currentSound = 0;

			return false;
		}

		// A different sound still playing is kept, and this call returns false, only when its
		// priority is higher; otherwise it is stopped.
		if (currentSound > 0 && currentSound != sound && players[currentSound] != null && isSoundPlaying(currentSound)) {
			if (soundPriority[currentSound] > soundPriority[sound]) {
				return false;
			} else {
				stopSound(currentSound);
				currentSound = 0;
			}
		}

		try {
			// Replaying the current sound stops it first so it starts over.
			if (sound == currentSound && players[sound] != null) {
				stopSound(sound);
			}

			setVolume(sound, volume);
			players[sound].setLoopCount(loopCount);
			players[sound].start();
			currentSound = sound;

			return true;
		} catch (Exception e) {
			// A failure to start leaves no current sound.
			currentSound = 0;

			return false;
		}
	}
	/**
	 * Initialize sine and cosine lookup tables.
	 * Pre-calculates common angle values and interpolates between them.
	 */

	public final void initTables() {
		// Sets exact values at about 22.5-degree steps (0, 22, 45, 68, 90 and so on) and fills
		// between them by straight lines.
		sinTable[0] = 128;
		sinTable[22] = 117;
		sinTable[45] = 89;
		sinTable[68] = 47;
		sinTable[90] = 0;
		sinTable[112] = -47;
		sinTable[135] = -89;
		sinTable[158] = -117;
		sinTable[180] = -128;
		sinTable[202] = -117;
		sinTable[225] = -89;
		sinTable[248] = -47;
		sinTable[270] = 0;
		sinTable[292] = 47;
		sinTable[315] = 89;
		sinTable[338] = 117;
		sinTable[360] = 128;
		cosTable[0] = 0;
		cosTable[22] = 47;
		cosTable[45] = 89;
		cosTable[68] = 117;
		cosTable[90] = 128;
		cosTable[112] = 117;
		cosTable[135] = 89;
		cosTable[158] = 47;
		cosTable[180] = 0;
		cosTable[202] = -47;
		cosTable[225] = -89;
		cosTable[248] = -117;
		cosTable[270] = -128;
		cosTable[292] = -117;
		cosTable[315] = -89;
		cosTable[338] = -47;
		cosTable[360] = 0;
		fillSine(0, 22);
		fillSine(22, 45);
		fillSine(45, 68);
		fillSine(68, 90);
		fillSine(90, 112);
		fillSine(112, 135);
		fillSine(135, 158);
		fillSine(158, 180);
		fillSine(180, 202);
		fillSine(202, 225);
		fillSine(225, 248);
		fillSine(248, 270);
		fillSine(270, 292);
		fillSine(292, 315);
		fillSine(315, 338);
		fillSine(338, 360);
	}

	/**
	 * Linear interpolation between two set entries. Between 0 (128) and 22 (117), index 11 gives
	 * 128 + (-11 * 11) / 22 = 128 - 5 = 123 with integer division.
	 */
	private void fillSine(int idx1, int idx2) {
		int s1 = sinTable[idx1];
		int s2 = sinTable[idx2];
		int c1 = cosTable[idx1];
		int c2 = cosTable[idx2];
		int d = idx2 - idx1;

		for (int idx = idx1 + 1; idx < idx2; idx++) {
			sinTable[idx] = s1 + (s2 - s1) * (idx - idx1) / d;
			cosTable[idx] = c1 + (c2 - c1) * (idx - idx1) / d;
		}
	}

	/**
	 * Draws a 15 x 10 coloured marker by id at (x, y) in the back buffer and restores the previous
	 * colour.
	 */
	public final void drawMarker(int id, int x, int y, int shadow) {
		int color = backGraphics.getColor();

		// A non-zero shadow draws a grey box offset by that many pixels before the marker.
		if (shadow != 0) {
			backGraphics.setColor(100, 100, 100);
			drawRectShape(2, x + shadow, y + shadow, 15, 10);
		}

		// Id 1 fills blue, draws two light diagonals and a red cross; ids 2 to 5 fill three
		// coloured bands; id 6 adds small round outlines.
		if (id == 1) {
			backGraphics.setColor(0, 0, 190);
			drawRectShape(2, x, y, 15, 10);
			backGraphics.setColor(230, 230, 230);
			drawRectShape(0, x + 1, y, x + 15, y + 9);
			drawRectShape(0, x + 14, y, x, y + 9);
			backGraphics.setColor(190, 0, 0);
			drawRectShape(2, x + 7, y, 2, 10);
			drawRectShape(2, x, y + 4, 15, 2);
		} else if (id == 2) {
			backGraphics.setColor(0, 190, 0);
			drawRectShape(2, x, y, 5, 10);
			backGraphics.setColor(230, 230, 230);
			drawRectShape(2, x + 5, y, 5, 10);
			backGraphics.setColor(255, 0, 0);
			drawRectShape(2, x + 10, y, 5, 10);
		} else if (id == 3) {
			backGraphics.setColor(0, 0, 230);
			drawRectShape(2, x, y, 5, 10);
			backGraphics.setColor(230, 230, 230);
			drawRectShape(2, x + 5, y, 5, 10);
			backGraphics.setColor(190, 0, 0);
			drawRectShape(2, x + 10, y, 5, 10);
		} else if (id == 4) {
			backGraphics.setColor(0, 0, 0);
			drawRectShape(2, x, y, 15, 3);
			backGraphics.setColor(190, 0, 0);
			drawRectShape(2, x, y + 3, 15, 4);
			backGraphics.setColor(190, 190, 0);
			drawRectShape(2, x, y + 7, 15, 3);
		} else if (id == 5) {
			backGraphics.setColor(190, 0, 0);
			drawRectShape(2, x, y, 15, 3);
			backGraphics.setColor(230, 230, 0);
			drawRectShape(2, x, y + 3, 15, 4);
			backGraphics.setColor(190, 0, 0);
			drawRectShape(2, x, y + 7, 15, 3);
		} else if (id == 6) {
			backGraphics.setColor(0, 220, 0);
			drawRectShape(2, x, y, 5, 10);
			backGraphics.setColor(230, 0, 0);
			drawRectShape(2, x + 5, y, 10, 10);
			backGraphics.setColor(250, 250, 0);
			drawRoundShape(3, x + 3, y + 3, 4, 4, 4, 4);
			backGraphics.setColor(230, 0, 0);
			drawRoundShape(3, x + 4, y + 4, 2, 2, 2, 2);
			backGraphics.setColor(255, 255, 255);
			drawRoundShape(3, x + 4, y + 4, 1, 1, 1, 1);
		}

		backGraphics.setColor(color);
	}

	/**
	 * Shape 3 outlines a rounded rectangle and shape 4 fills one; other values draw nothing.
	 */
	private void drawRoundShape(int shape, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		if (!canDraw) {
			return;
		}

		if (shape == 3) {
			backGraphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
		}

		if (shape == 4) {
			backGraphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
		}
	}

	/**
	 * Shape 0 draws a line to the absolute point (arg2, arg3), 1 outlines and 2 fills a rectangle
	 * of size arg2 x arg3, and 5 draws a line to (x + arg2, y + arg3).
	 */
	private void drawRectShape(int shape, int x, int y, int arg2, int arg3) {
		if (!canDraw) {
			return;
		}

		if (shape == 0) {
			backGraphics.drawLine(x, y, arg2, arg3);
		}

		if (shape == 1) {
			backGraphics.drawRect(x, y, arg2, arg3);
		}

		if (shape == 2) {
			backGraphics.fillRect(x, y, arg2, arg3);
		}

		if (shape == 5) {
			backGraphics.drawLine(x, y, x + arg2, y + arg3);
		}
	}
}
