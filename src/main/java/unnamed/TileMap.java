/*
 * Loads an isometric level from a resource of newline-terminated integers, keeps the terrain grid
 * in tiles and writes the object layer into game.levelMaps, and converts between pixel positions and
 * grid cells. loadLevel must run first, because it sets the grid size, the tile sizes and the
 * derived half and quarter sizes that every coordinate and paint method reads. On each frame,
 * updateVisibleRange and updateDrawRange narrow the cell window. paint then draws terrain, and
 * paintMap walks the window cell by cell, drawing walls, holes, objects, the goal, boxes and
 * actors in that order. Most methods write shared scratch fields, such as the clip, bar and tile
 * fields, instead of locals.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class TileMap  { 
	public GameCanvas game;
	public String resourcePath;
	/**
	 * Maps an index read from the file to a tile code. It is used both for the terrain values and,
	 * by position, for the flag list in loadLevel.
	 */
	public int[] tileCodes; 
	public int rowCount;
	public int colCount;
	/**
	 * Terrain codes indexed [row][col], stored as bytes, so every code from tileCodes must fit in
	 * -128..127.
	 */
	public byte tiles[][];  
	/**
	 * parsedValue and lineBuffer are scratch state for readInt and are overwritten on every call.
	 */
	public Integer parsedValue = new Integer(0);
	public String lineBuffer = new String();
	/**
	 * These start at -1, so the first updateVisibleRange always differs from them and reports a
	 * change.
	 */
	public int prevMinRow = -1;
	public int prevMaxRow = -1;
	public int prevMinCol = -1;
	public int prevMaxCol = -1;
 	
	public int flagCount;
	public int viewWidth;
	public int viewHeight;
	/**
	 * stepX and stepY weight x and y in the screenToRow and screenToCol projections, and they also
	 * offset the ellipses in paintHole.
	 */
	public int stepX;
	public int stepY;
	public int halfViewWidth;
	public int halfViewHeight;
	public int halfTileWidth;
	public int halfTileHeight;
	public int quarterTileWidth;
	public int quarterTileHeight;
	public int shadowWidth;
	public int shadowHeight;
	/**
	 * Fixed at -2 by loadLevel and used only to derive shadowWidth.
	 */
	public int cornerOffset;
	public int drawMode;
	
	/**
	 * Indexed by the image number that mapTileImage returns. The entry at index n is the name
	 * passed to loadBobImage for game.images slot 50+n.
	 */
	public static String imageFileNames[] = { "", "1", "2", "3", "4", "5", "", "7", "8",
		 								 "", "", "", "", "13", "14", "15", 
		 								 "16", "17", "18", "19", "", 
		 								 "21", "22", "23", "24", "25", 
		 								 "26", "27", "28", "29", 
		 								 "30", "", "32", "33" };
	public int loadedCount; 
	 
	/**
	 * Filled in loadLevel at the positions given by tileCodes. A true entry makes isBlocked report
	 * a cell with that tile code as blocked.
	 */
	public static boolean blocking[] = new boolean[imageFileNames.length]; 
	/**
	 * tileWidth and tileHeight are static, so loading any level changes them for every TileMap
	 * instance.
	 */
	public static int tileWidth = 0;
	public static int tileHeight = 0;  
	
	/**
	 * The visible cell window, inclusive on both ends, set by updateVisibleRange. It bounds the
	 * loops in paintMap and the test in inRange.
	 */
	public int minRow;
	public int minCol;
	public int maxRow;
	public int maxCol;
	/**
	 * The terrain draw window set by updateDrawRange. It falls back to the visible window when a
	 * corner projects outside the map.
	 */
	public int drawMinRow;
	public int drawMaxRow;
	public int drawMinCol;
	public int drawMaxCol;
	public int overlayImageIndex; 
	/**
	 * drawX and drawY hold the image position computed by drawTile, and isVisible reads them
	 * straight afterwards.
	 */
	public int drawX;
	public int drawY;
	public int screenX;
	public int screenY;
	public int iconHalfWidth;
	public int iconHalfHeight;
	public int clipX1;
	public int clipX2;
	public int clipY1;
	public int clipY2;
	public int direction;
	public int imageOffset;
	public int imageX;
	public int imageY;
	public int imageWidth;
	public int imageHeight;
	public int stackTop;
	/**
	 * Scratch fields for tryMove. targetX and targetY hold the pixel x and y returned by
	 * hero.nextX and hero.nextY, not grid indices.
	 */
	public int targetX;
	public int playerRow; 
	public int playerCol;
	public int targetY;
	public int tileId;
	public int tileState;
	public int nextRow;
	public int nextCol;
	public int boxState;
 

	/**
	 * Only stores its arguments. Nothing is read until loadLevel is called.
	 */
	public TileMap(GameCanvas game, String resourcePath, int[] tileCodes) { 
		this.loadedCount = 0;  
		this.overlayImageIndex = 40;
		this.game = game;
		this.tileCodes = tileCodes; 
		this.resourcePath = resourcePath;
	}

	/**
	 * Reads bytes until a line feed (10) and parses them as a decimal int. Each value, including
	 * the last one in the file, must end with a line feed, and the line must hold nothing but the
	 * number. Another character, such as a carriage return, makes Integer.valueOf throw
	 * NumberFormatException, which is not caught here. An IOException leaves the result at -1.
	 */
	public final int readInt(InputStream stream) { 
		int value = -1;
		this.lineBuffer = "";
		try {
			int ch = stream.read(); 
			while (ch != 10) {
				this.lineBuffer += (char) ch;
 				ch = stream.read();
			}
			this.parsedValue = Integer.valueOf(this.lineBuffer);
			value = this.parsedValue;
 		} catch (IOException e) {
		}

		return value;
	}

	/**
	 * Projects the view corners to cells. The top-right corner (viewX+screenW, viewY) gives minRow,
	 * the top-left gives minCol, the bottom-left (viewX, viewY+screenH) gives maxRow, and the
	 * bottom-right gives maxCol. It then sets game.rebuildRequested when any bound moved since the last
	 * call.
	 */
	public final void updateVisibleRange() {
		this.prevMinRow = this.minRow;
		this.prevMaxRow = this.maxRow;
		this.prevMinCol = this.minCol;
		this.prevMaxCol = this.maxCol;
 		int row;

		// screenToRow already clamps its result to rowCount-1, so only a -1 (a point off the map)
		// falls back to row 0.
		if ((row = screenToRow(this.game.viewX + this.game.screenW, this.game.viewY)) > -1 && row < this.rowCount) {
			this.minRow = row;
		} else {
			this.minRow = 0;
		}

		int col;

		if ((col = screenToCol(this.game.viewX, this.game.viewY)) > -1 && col < this.colCount) {
			this.minCol = col;
		} else {
			this.minCol = 0;
		}

		int nextRow;

		// nextRow is the projected row plus one, so nextRow-1 > -1 just tests that the projection
		// was not -1. Example with rowCount 20: a projection of 17 gives nextRow 18, and 19 < 20,
		// so maxRow is 18. A projection of 18 gives 19, and 20 is not < 20, so maxRow falls back
		// to 19.
		if ((nextRow = screenToRow(this.game.viewX, this.game.viewY + this.game.screenH) + 1) - 1 > -1 && nextRow + 1 < this.rowCount) {
			this.maxRow = nextRow;
		} else {
			this.maxRow = this.rowCount - 1;
		}

		int nextCol;

		if ((nextCol = screenToCol(this.game.viewX + this.game.screenW, this.game.viewY + this.game.screenH) + 1) - 1 > -1 && nextCol + 1 < this.colCount) {
			this.maxCol = nextCol;
		} else {
			this.maxCol = this.colCount - 1;
		}

		this.game.rebuildRequested = this.prevMinRow != this.minRow || this.prevMaxRow != this.maxRow || this.prevMinCol != this.minCol || this.prevMaxCol != this.maxCol;
	}

	/**
	 * File layout, one value per line. First comes either a skipped value and a single size used
	 * for both rows and columns (when separateSize is false), or the row and column counts. Then
	 * come stepX, stepY, viewWidth, viewHeight, a skipped value, tileWidth, tileHeight, a skipped
	 * value and flagCount. After that come flagCount flags, rowCount*colCount terrain indices and,
	 * when loadMap is set, rowCount*colCount object values.
	 */
	public final void loadLevel(boolean loadMap, boolean loadObjects, boolean separateSize) {
 		InputStream stream = this.getClass().getResourceAsStream(this.resourcePath);

		if (!separateSize) {
			this.readInt(stream);
			this.rowCount = this.readInt(stream);
			this.colCount = this.rowCount;
		} else {
			this.rowCount = this.readInt(stream);
			this.colCount = this.readInt(stream);
		} 
		this.stepX = this.readInt(stream);
		this.stepY = this.readInt(stream);
		this.viewWidth = this.readInt(stream);
		this.viewHeight = this.readInt(stream); 
		this.readInt(stream);
		TileMap.tileWidth = this.readInt(stream);
		TileMap.tileHeight = this.readInt(stream);  
		this.readInt(stream);
		this.flagCount = this.readInt(stream);
		this.cornerOffset = -2;
		this.halfViewWidth = this.viewWidth / 2;
		this.halfViewHeight = this.viewHeight / 2;
		this.halfTileWidth = TileMap.tileWidth / 2;
		this.halfTileHeight = TileMap.tileHeight / 2;
		this.quarterTileWidth = this.halfTileWidth / 2;
		this.quarterTileHeight = this.halfTileHeight / 2;
		// Example: tileWidth 32 and stepY 2 give halfTileWidth 16, shadowWidth 16-4=12 and
		// shadowHeight 2*12/3=8 after integer division.
		this.shadowWidth = this.halfTileWidth + this.cornerOffset * this.stepY;
		this.shadowHeight = 2 * this.shadowWidth / 3;
		this.drawMode = 4; 

		// Flag i sets blocking at tileCodes[i]. Only the value 1 counts as true, so any other
		// value clears the entry.
		for (int i = 0; i < this.flagCount; i++) {
			int value = this.readInt(stream);
			boolean state = value == 1;
			int flagIndex = this.tileCodes[i];
			TileMap.blocking[flagIndex] = state;
 		}

		this.tiles = new byte[this.rowCount][this.colCount];

		// With loadObjects set and loadMap clear, this leaves a fresh all-zero object grid,
		// because the values that would fill it are never read.
		if (loadObjects) {
			this.game.levelMaps[this.game.level] = new byte[this.rowCount][this.colCount];
		}

		for (int r = 0; r < this.rowCount; r++) {
			for (int cc = 0; cc < this.colCount; cc++) {
				int tileIndex = this.readInt(stream);
				int code = this.tileCodes[tileIndex];
				this.tiles[r][cc] = (byte) code;
 			}
		}

		// The object values must always be consumed when loadMap is set, even if loadObjects is
		// false and they are then discarded.
		if (loadMap) {
			for (int r = 0; r < this.rowCount; r++) {
				for (int cc = 0; cc < this.colCount; cc++) {
					int type = this.readInt(stream);

					if (loadObjects) {
						this.game.levelMaps[this.game.level][r][cc] = (byte) type;
 					}
  				}
			}
		} 
		try {
			stream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Object values from 15 to 15+slotCount-1 are box start markers. For example, with slotCount 3,
	 * a value of 16 refers to box 1. A marker is copied into slotCols and slotRows only when that
	 * box is not placed, not active and not yet positioned. The marker is cleared to 0 either way.
	 * The first 20 found in row-major order becomes the suitcase cell and is cleared, while later 20s
	 * are left in place.
	 */
	public final void scanTargets() {
 		for (int r = 0; r < this.rowCount; r++) {
			for (int c = 0; c < this.colCount; c++) {
				if (this.game.levelMaps[this.game.level][r][c] >= 15 && this.game.levelMaps[this.game.level][r][c] < 15 + this.game.slotCount) { 
					int boxIndex = this.game.levelMaps[this.game.level][r][c] - 15;

					if (!this.game.slotPicked[boxIndex] && !this.game.slotActive[boxIndex] && this.game.slotCols[boxIndex] == -1 && this.game.slotRows[boxIndex] == -1) {
						this.game.slotCols[boxIndex] = r;
						this.game.slotRows[boxIndex] = c;
					}

					this.game.levelMaps[this.game.level][r][c] = 0;
				}

				if (this.game.levelMaps[this.game.level][r][c] == 20 && !this.game.carrying && this.game.suitcaseCol == -1 && this.game.suitcaseRow == -1) {
					this.game.suitcaseCol = r;
					this.game.suitcaseRow = c;
					this.game.levelMaps[this.game.level][r][c] = 0;
				}
			}
		}
	}

	/**
	 * Does nothing when levelSolved is set for index levelCount-1-level. Otherwise it counts
	 * the cells holding 11, picks one at random and rewrites it as 12, which is what isMarked and
	 * paintObject test for.
	 */
	public final void markRandomGoal() {

		if (this.game.levelSolved[this.game.levelCount - 1 - this.game.level]) {
			return;
		} 
		int count = 0;

		for (int r = 0; r < this.rowCount; r++) {
			for (int c = 0; c < this.colCount; c++) {
				if (this.game.levelMaps[this.game.level][r][c] == 11) {
					count++;
				}
			}
		}

		if (count > 0) {
			Random rnd = new Random(System.currentTimeMillis());
			// target is in [0, count). Example: count 4 and a remainder of 2 make the third 11 in
			// row-major order the one that changes.
			int target = Math.abs(rnd.nextInt()) % count;
 			int index = 0;
 			int r = 0;

			// Both loop conditions test index <= target, so the scan stops right after the chosen
			// cell is rewritten.
			while ( index <= target && r < this.rowCount) {
				for (int c = 0; index <= target && c < this.colCount; c++) {
					if (this.game.levelMaps[this.game.level][r][c] == 11) {
						if (index == target) {
							this.game.levelMaps[this.game.level][r][c] = 12;
						}

						index++;
					}
				}
				r++;				
			}
		}
	}

	/**
	 * Codes for which mapTileImage returns -1 load nothing.
	 */
	public final void loadTileImages(int[] tiles) {
 		for (int i = 0; i < tiles.length; i++) {
 			int tile;

			if ((tile = this.mapTileImage(tiles[i])) > -1) {
				this.loadTileImage(tile);
			}
		}
	}

	/**
	 * Translates a terrain or object code into an image number. Codes not listed here pass through
	 * unchanged and index imageFileNames directly. Codes 6 and 0 share image 4, and code 20 yields
	 * -1, which callers treat as "no image".
	 */
	public final int mapTileImage(int tile) {

		if (tile == 9) {
			return 2;
		}

		if (tile == 10) {
			return 3;
		}

		if (tile == 11) {
			return 1;
		}

		if (tile == 12) {
			return 5;
		}

		if (tile == 6) {
			return 4;
		}

		if (tile == 0) {
			return 4;
		}

		if (tile == 20) {
			return -1;
		}

		if (tile == 31) {
			return 19;
		}

		return tile;
	}

	/**
	 * Uses game.images slot 50+tile and loads it only when that slot is empty, so a repeated call
	 * does not reload the image. loadedCount counts only the loads that loadBobImage reports as
	 * successful.
	 */
	public final void loadTileImage(int tile) {
		 
		if (this.game.images[50 + tile] == null) {
			if (this.game.loadBobImage(50 + tile, TileMap.imageFileNames[tile])) {
				this.loadedCount++;
 			}
		}
  	}

	/**
	 * Projects a pixel point onto the row axis with d = stepX*x - stepY*y and returns -1 when d
	 * lies outside the map's band. Example with stepX 1, stepY 2, halfViewWidth 100 and tileHeight
	 * 16: the point (84, 8) gives d = 68, so row = (100-68)/32 = 1.
	 */
	public final int screenToRow(int x, int y) {
 		if (this.stepX * x - this.stepY * y > this.stepX * this.halfViewWidth) {
			return -1;
		}

		if (this.stepX * x - this.stepY * y < -this.stepY * this.halfViewHeight) {
			return -1;
		}

		int row;

		// After the two range checks the numerator cannot be negative, so integer division
		// truncates the way floor would. The clamp below only handles the far edge.
		if ((row = (this.stepX * this.halfViewWidth - (this.stepX * x - this.stepY * y)) / (this.stepY * TileMap.tileHeight)) < 0) {
			row = 0;
		}

		if (row >= this.rowCount) {
			row = this.rowCount - 1;
 		}
 
		return row;
	}

	/**
	 * Projects onto the column axis with s = stepX*x + stepY*y. A point is valid when s lies
	 * between stepX*halfViewWidth and that value plus stepY*viewHeight. Example with stepX 1,
	 * stepY 2, halfViewWidth 100 and tileWidth 32: the point (100, 16) gives s = 132, so col =
	 * 32/32 = 1.
	 */
	public final int screenToCol(int x, int y) {
 		if (this.stepX * x + this.stepY * y > this.stepX * this.halfViewWidth + this.stepY * this.viewHeight) {
			return -1;
		}

		if (this.stepX * x + this.stepY * y < this.stepX * this.halfViewWidth) {
			return -1;
		}

		int col;

		if ((col = (this.stepX * x + this.stepY * y - this.stepX * this.halfViewWidth) / (this.stepX * TileMap.tileWidth)) < 0) {
			col = 0;
		}

		if (col >= this.colCount) {
			col = this.colCount - 1;
		}

		return col;
	}

	public final boolean isInBounds(int row, int col) {
 		if (row < 0) {
			return false;
		}

		if (row > this.rowCount - 1) {
			return false;
		}

		if (col < 0) {
			return false;
		}

		if (col > this.colCount - 1) {
			return false;
		}

		return true;
	}

	/**
	 * Projects the game's clip box (dirtyLeft, dirtyRight, dirtyTop, dirtyBottom, relative to viewX and viewY) to cells,
	 * in the same corner pattern as updateVisibleRange. Any corner that projects off the map falls
	 * back to the visible window, so updateVisibleRange should run first.
	 */
	public final void updateDrawRange() {
		int row;

		if ((row = screenToRow(this.game.viewX + this.game.dirtyRight, this.game.viewY + this.game.dirtyTop)) > -1 && row < this.rowCount) {
			this.drawMinRow = row;
		} else {
			this.drawMinRow = this.minRow;
		}

		int col;

		if ((col = screenToCol(this.game.viewX + this.game.dirtyLeft, this.game.viewY + this.game.dirtyTop)) > -1 && col < this.colCount) {
			this.drawMinCol = col;
		} else {
			this.drawMinCol = this.minCol;
		}

		int nextRow;

		// The bottom bounds reach two cells further than the projection, and they fall back to
		// maxRow or maxCol as soon as that margin would pass the edge. Example with rowCount 20: a
		// projection of 18 gives 20, which is not < 20, so drawMaxRow becomes maxRow.
		if ((nextRow = screenToRow(this.game.viewX + this.game.dirtyLeft, this.game.viewY + this.game.dirtyBottom)) > -1 && nextRow + 2 < this.rowCount) {
			this.drawMaxRow = nextRow + 2;
		} else {
			this.drawMaxRow = this.maxRow;
		}

		int nextCol;

		if ((nextCol = screenToCol(this.game.viewX + this.game.dirtyRight, this.game.viewY + this.game.dirtyBottom)) > -1 && nextCol + 2 < this.colCount) {
			this.drawMaxCol = nextCol + 2;
		} else {
			this.drawMaxCol = this.maxCol;
		}
	}

	public final int toScreenX(GameCanvas game, int viewWidth, int row, int col) {

		return this.isoX(viewWidth, row, col) - game.viewX;
	}

	public final int isoX(int viewWidth, int row, int col) {

		// Because + binds tighter than >>, this is (viewWidth - tileWidth + (col-row)*tileWidth)
		// >> 1. Example: viewWidth 200, tileWidth 32, row 0 and col 2 give (200-32+64)>>1 = 116. A
		// row step moves x half a tile left, and a column step moves it half a tile right.
		return viewWidth - TileMap.tileWidth + (col - row) * TileMap.tileWidth >> 1;
	}

	public final int isoY(int row, int col) {
 		 
		// Example: row 1, col 2 and tileHeight 16 give (48>>1)+16 = 40. Each step in either row or
		// column moves y down half a tile.
		return ((col + row) * TileMap.tileHeight >> 1) + TileMap.tileHeight;
	}

	public final int isoXNext(int viewWidth, int row, int col) {

		return this.isoX(viewWidth, row, col + 1);
	}

	public final int isoYNext(int row, int col) {

		// Unlike isoY, this adds no tileHeight. For an even tileHeight, the result is therefore
		// half a tile above isoY of the same cell.
		return (col + row + 1) * TileMap.tileHeight >> 1;
	}

	/**
	 * Draws terrain over the draw window. rowX and rowY are pre-shifted half a tile right and up, so
	 * the first row step lands exactly on the first cell's position. After that, each row moves
	 * half a tile left and down and each column moves half a tile right and down, which matches
	 * isoX and isoY.
	 */
	public final void paint(Graphics graphics) {
		this.updateDrawRange();
		int x = this.toScreenX(this.game, this.viewWidth, this.drawMinRow, this.drawMinCol);
		int y = this.isoY(this.drawMinRow, this.drawMinCol) - this.game.viewY - TileMap.tileHeight;
		int rowX = x + this.halfTileWidth;
		int rowY = y - this.halfTileHeight;

		for (int row = this.drawMinRow; row <= this.drawMaxRow; row++) {
			int cellX = rowX - this.halfTileWidth;
			rowX = cellX;
			int cellY = rowY + this.halfTileHeight;
			rowY = cellY;

			for (int col = this.drawMinCol; col <= this.drawMaxCol; col++) {
				int tileIndex = this.mapTileImage(this.tiles[row][col]);
				int zo = this.zeroOffset(this.tiles[row][col]);

				if (tileIndex > -1 ) {
					// alwaysDraw is false here, so drawTile culls each tile against the game's clip box
					// through isVisible.
					this.drawTile(graphics, cellX, cellY, zo, false, tileIndex, this.game.blockFree && this.game.inTargetSight(row, col));
				}

				cellX += this.halfTileWidth;
				cellY += this.halfTileHeight;
			}
		}
	}

	/**
	 * Always returns 0, so the tileWidth*zeroOffset shift in drawTile is always zero.
	 */
	public final int zeroOffset(int tile) {

		return 0;
	}

	/**
	 * Redraws the terrain of the (extent+1)-square of cells starting at (row, col), skipping
	 * the anchor cell itself. Example with extent 1: cells (r, c+1), (r+1, c) and (r+1, c+1)
	 * are redrawn. These tiles are drawn with alwaysDraw true, so they are not culled, and they are
	 * painted inside whatever clip the caller set, over what was just drawn there.
	 */
	public final void paintRegion(Graphics graphics, int row, int col, int extent) {

		for (int r = row; r <= row + extent; r++) {
			for (int c = col; c <= col + extent; c++) {
				if (r > row || c > col) {
					if (this.isInBounds(r, c)) {
						int x = this.toScreenX(this.game, this.viewWidth, r, c);
						int y = this.isoY(r, c) - this.game.viewY - TileMap.tileHeight;
						int tileIndex = this.mapTileImage(this.tiles[r][c]);
						int zo = this.zeroOffset(this.tiles[r][c]);
 						if (tileIndex > -1) {
							this.drawTile(graphics, x, y, zo, true, tileIndex, this.game.blockFree && this.game.inTargetSight(r, c));
						}
					}
				} else {
					continue;
				}

			}
		}
	}

	/**
	 * Writes the hero's screen box into game.slotBuffer as left, top, right, bottom. Its width
	 * comes from tileRowSpan(yOffset) and its height from image 26. paintActor reads this box
	 * for actors of kind 3.
	 */
	public final void updateHeroBounds() {
		this.iconHalfWidth = this.game.tileRowSpan(this.game.yOffset) >> 1;
		this.iconHalfHeight = this.game.imageHeight(26) >> 1;
		this.game.slotBuffer[0] = this.game.hero.posX - this.game.viewX - this.iconHalfWidth;
		this.game.slotBuffer[1] = this.game.hero.posY - this.game.viewY - this.iconHalfHeight;
		this.game.slotBuffer[2] = this.game.slotBuffer[0] + 2 * this.iconHalfWidth;
		this.game.slotBuffer[3] = this.game.slotBuffer[1] + 2 * this.iconHalfHeight;
	}

	/**
	 * Clips to an icon-sized box anchored at the cell's centre, (x+halfTileWidth,
	 * y+halfTileHeight). The left shift of 2*segmentStarts[0] chooses which horizontal part of image
	 * 26 falls inside the clip. Anchor 20 is TOP|LEFT in MIDP Graphics.
	 */
	public final void paintHighlight(Graphics graphics, int x, int y) {
		this.iconHalfWidth = this.game.tileRowSpan(this.game.yOffset) >> 1;
		this.iconHalfHeight = this.game.imageHeight(26) >> 1;
		this.screenX = x + this.halfTileWidth;
		this.screenY = y + this.halfTileHeight;
		this.clipX1 = this.screenX;
		this.clipX2 = this.screenX + 2 * this.iconHalfWidth;
		this.clipY1 = this.screenY;
		this.clipY2 = this.screenY + 2 * this.iconHalfHeight;
		graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
		graphics.drawImage(this.game.images[26], this.screenX - 2 * this.game.segmentStarts[0], this.screenY, 20);
	}

	/**
	 * Draws only in the cell that the hero's position projects to, so calling it for every cell
	 * draws the marker exactly once.
	 */
	public final void paintPlayerMarker(Graphics graphics, int x, int y, int row, int col) {
		if (row != this.screenToRow(this.game.hero.posX, this.game.hero.posY)) {
			return;
		}

		if (col != this.screenToCol(this.game.hero.posX, this.game.hero.posY)) {
			return;
		}

		this.iconHalfWidth = this.game.tileRowSpan(this.game.yOffset) >> 1;
		this.iconHalfHeight = this.game.imageHeight(26) >> 1;
		this.screenX = this.game.hero.posX - this.game.viewX - this.iconHalfWidth;
		this.screenY = this.game.hero.posY - this.game.viewY - this.iconHalfHeight;
		this.clipX1 = this.screenX;
		this.clipX2 = this.screenX + 2 * this.iconHalfWidth;
		this.clipY1 = this.screenY;
		this.clipY2 = this.screenY + 2 * this.iconHalfHeight;
		// Keeps the bottom edge of the clip from going below game.slideClipBottom.
		this.clipY2 = Math.min(this.clipY2, this.game.slideClipBottom);
		graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
		graphics.drawImage(this.game.images[26], this.screenX - 2 * this.game.segmentStarts[this.game.yOffset], this.screenY, 20);
	}

	// Front wall pieces (types 1 to 4); levels 0 and 1 use the images from 82, level 2 from 72
	public final void paintWall(Graphics graphics, int wallType, int x, int y) {
		int imageIndex = 72;

		if (this.game.level < 2) {
			imageIndex = 82;
		} else if (this.game.level > 2) {
			return;
		}

		// How far the wall image reaches above the tile's top half. Example: an image height of 40
		// and halfTileHeight 8 give a rise of 32, so the image top is drawn 32 pixels above y.
		int rise = this.game.imageHeight(imageIndex) - this.halfTileHeight;

		if (wallType == 1) {
			this.clipX1 = x;
			// The +1 widens the clip by one column, so adjacent pieces meet without a gap. Types 1
			// to 4 clip to the left half, the whole width, the right half, and the right half at
			// full tile height respectively.
			this.clipX2 = x + this.halfTileWidth + 1;
			this.clipY1 = y - rise;
			this.clipY2 = y + this.halfTileHeight;
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			graphics.drawImage(this.game.images[imageIndex + 1], x, y - rise, 20);
			return;
		}

		if (wallType == 2) {
			this.clipX1 = x;
			this.clipX2 = x + TileMap.tileWidth + 1;
			this.clipY1 = y - rise;
			this.clipY2 = y + this.halfTileHeight;
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			graphics.drawImage(this.game.images[imageIndex + 1], x, y - rise, 20);
			graphics.drawImage(this.game.images[imageIndex], x + this.halfTileWidth, y - rise, 20);
			return;
		}

		if (wallType == 3) {
			this.clipX1 = x + this.halfTileWidth;
			this.clipX2 = x + TileMap.tileWidth + 1;
			this.clipY1 = y - rise;
			this.clipY2 = y + this.halfTileHeight;
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			graphics.drawImage(this.game.images[imageIndex], x + this.halfTileWidth, y - rise, 20);
			return;
		}

		// Any value other than 1 to 4 draws nothing, which lets paintMap pass every object-layer
		// value straight through.
		if (wallType == 4) {
			this.clipX1 = x + this.halfTileWidth;
			this.clipX2 = x + TileMap.tileWidth + 1;
			this.clipY1 = y - rise;
			this.clipY2 = y + TileMap.tileHeight;
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			graphics.drawImage(this.game.images[imageIndex], x + this.halfTileWidth, y - rise, 20);
			graphics.drawImage(this.game.images[imageIndex + 1], x + this.halfTileWidth, y + this.halfTileHeight - rise, 20);
		}
	}

	// Back wall pieces (types 5 to 8), drawn after the tile contents
	public final void paintWallSide(Graphics graphics, int wallType, int x, int y) {
		int imageIndex = 72;

		if (this.game.level < 2) {
			imageIndex = 82;
		} else if (this.game.level > 2) {
			return;
		}

		// The same rise as in paintWall. Types 5 to 7 start their clip half a tile lower, so those
		// pieces sit on the lower half of the cell.
		int rise = this.game.imageHeight(imageIndex) - this.halfTileHeight;

		if (wallType == 5) {
			this.clipX1 = x + this.halfTileWidth;
			this.clipX2 = x + TileMap.tileWidth + 1;
			this.clipY1 = y + this.halfTileHeight - rise;
			this.clipY2 = y + TileMap.tileHeight;
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			graphics.drawImage(this.game.images[imageIndex + 1], x + this.halfTileWidth, y + this.halfTileHeight - rise, 20);
			return;
		}

		if (wallType == 6) {
			this.clipX1 = x;
			this.clipX2 = x + TileMap.tileWidth + 1;
			this.clipY1 = y + this.halfTileHeight - rise;
			this.clipY2 = y + TileMap.tileHeight;
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			graphics.drawImage(this.game.images[imageIndex + 1], x + this.halfTileWidth, y + this.halfTileHeight - rise, 20);
			graphics.drawImage(this.game.images[imageIndex], x, y + this.halfTileHeight - rise, 20);
			return;
		}

		if (wallType == 7) {
			this.clipX1 = x;
			this.clipX2 = x + this.halfTileWidth + 1;
			this.clipY1 = y + this.halfTileHeight - rise;
			this.clipY2 = y + TileMap.tileHeight;
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			graphics.drawImage(this.game.images[imageIndex], x, y + this.halfTileHeight - rise, 20);
			return;
		}

		// Any value other than 5 to 8 draws nothing.
		if (wallType == 8) {
			this.clipX1 = x;
			this.clipX2 = x + this.halfTileWidth + 1;
			this.clipY1 = y - rise;
			this.clipY2 = y + TileMap.tileHeight;
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			graphics.drawImage(this.game.images[imageIndex + 1], x, y - rise, 20);
			graphics.drawImage(this.game.images[imageIndex], x, y + this.halfTileHeight - rise, 20);
		}
	}

	/**
	 * Draws the actor, then sets a clip around it and redraws the terrain up to two cells below
	 * and to the right inside that clip. For actors of kind 3, the clip is the union of the level
	 * limits, game.slotBuffer (filled by updateHeroBounds) and the box stack height above the
	 * actor. While game.carrying is set, the clip also widens to the edge values.
	 */
	public final void paintActor(Graphics graphics, Actor actor, int actorRow, int actorCol) {
		actor.draw(graphics);
		int stackHeight;
		if (actor.kind != 3) {
			this.clipX1 =  actor.getScreenX();
			this.clipY1 =  actor.getScreenY();
			this.clipX2 =  actor.getScreenRight();
			this.clipY2 =  actor.getScreenBottom();
 		} else {
			stackHeight = this.game.tileMap.totalStackHeight();
			this.clipX1 = Math.min(this.game.leftLimit(), this.game.slotBuffer[0]);
			this.clipY1 = Math.min(actor.getScreenY() - stackHeight, this.game.slotBuffer[1]);
			this.clipX2 = Math.max(this.game.rightLimit(), this.game.slotBuffer[2]);
			// The bottom is at least stackHeight below the chosen top, or the bottom of slotBuffer,
			// whichever is lower on screen.
			this.clipY2 = Math.max(this.clipY1 + stackHeight, this.game.slotBuffer[3]);

			if (this.game.carrying) {
				this.clipX1 = Math.min(this.clipX1, this.game.leftEdge());
				this.clipY1 = Math.min(this.clipY1, this.game.topEdge());
				this.clipX2 = Math.max(this.clipX2, this.game.rightEdge());
				this.clipY2 = Math.max(this.clipY2, this.game.bottomEdge());
 			}
		}

		graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
		this.paintRegion(graphics, actorRow, actorCol, 2);
	}

	/**
	 * Walks the visible window in the same diagonal stepping as paint. Within each cell, the order
	 * is fixed: front wall, player marker, hole or object, goal, boxes, actors, blast, and back
	 * wall last. Anything drawn later in a cell, and any cell drawn later, lands on top.
	 */
	public final void paintMap(Graphics graphics, Actor actors[], int actorCount) { 
	 
		int x = this.toScreenX(this.game, this.viewWidth, this.minRow, this.minCol);
		int y = this.isoY(this.minRow, this.minCol) - this.game.viewY - TileMap.tileHeight;
		int rowX = x + this.halfTileWidth;
		int rowY = y - this.halfTileHeight;
 
		 
		for (int row = this.minRow; row <= this.maxRow; row++) {
			int cellX = rowX - this.halfTileWidth;
			rowX = cellX;
			int cellY = rowY + this.halfTileHeight;
			rowY = cellY;

			for (int col = this.minCol; col <= this.maxCol; col++) {
				byte currentTile = this.game.levelMaps[this.game.level][row][col];
 				this.paintWall(graphics, currentTile, cellX, cellY);

				if (this.game.slotsAlternate()) {
					this.paintPlayerMarker(graphics, cellX, cellY, row, col);
				}

				// paintObject is tried only when the cell is not a hole. Either one, when it
				// draws, triggers a redraw of the three neighbouring tiles.
				if (this.paintHole(graphics, this.game.levelMaps[this.game.level][row][col], cellX, cellY)) {
					this.paintRegion(graphics, row, col, 1);
				} else if (this.paintObject(graphics, this.game.levelMaps[this.game.level][row][col], cellX, cellY)) {
					this.paintRegion(graphics, row, col, 1);
				}

				this.paintSuitcase(graphics, row, col, cellX, cellY);
				this.paintBoxes(graphics, row, col, cellX, cellY);

				// Each actor's cell is recomputed for every cell, so an actor is drawn when the
				// loop reaches the cell its position projects to.
				for (int i = 0; i < actorCount; i++) {
					int actorRow =  this.screenToRow(actors[i].posX, actors[i].posY);
					int actorCol = this.screenToCol(actors[i].posX, actors[i].posY);

					if (actorRow == row && actorCol == col) {
						this.paintActor(graphics, actors[i], actorRow, actorCol);
 					}
				}

				// The blast is placed by the static Actor.blastX and blastY, with blastOffsetY
				// added to the y before projecting, and it is drawn only while the target actor's
				// phase is 0.
				if (this.game.target != null && this.game.target.phase == 0) {
					int blastRow = this.screenToRow(Actor.blastX, Actor.blastY + Actor.blastOffsetY);
					int blastCol = this.screenToCol(Actor.blastX, Actor.blastY + Actor.blastOffsetY);

					if (blastRow == row && blastCol == col) {
						this.game.target.drawBlast(graphics);
 					}
				}

				this.paintWallSide(graphics, currentTile, cellX, cellY);
				cellX += this.halfTileWidth;
				cellY += this.halfTileHeight;
			}
		}
	}

	/**
	 * Handles only values 10 and 13, returning false for all others so that paintMap falls through
	 * to paintObject. The clip runs from holeHeight above the cell down to the tile bottom.
	 * Example: shadowWidth 12 gives holeHeight 7.
	 */
	public final boolean paintHole(Graphics graphics, int tile, int x, int y) {
		if (tile != 10 && tile != 13) {
			return false;
		}

		int holeHeight = this.shadowWidth - 5;
		this.clipX1 = x;
		this.clipY1 = y - holeHeight;
		this.clipX2 = x + TileMap.tileWidth;
		this.clipY2 = y + TileMap.tileHeight;

		if (tile == 10) {
			graphics.setColor(0);
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			// The ellipse offsets subtract stepY from x and stepX from y, then add a quarter tile
			// in each direction.
			graphics.fillArc(x - stepY + this.quarterTileWidth, y - stepX + this.quarterTileHeight, shadowWidth, shadowHeight, 0, 360);
 			graphics.setColor(5131854);
			// The second ellipse is shadowHeight wide, holeHeight tall and raised by holeHeight
			// above the first.
			graphics.fillArc(x - stepY + this.quarterTileWidth, y - stepX + this.quarterTileHeight - holeHeight, shadowHeight, holeHeight, 0, 360);
			graphics.setColor(0);
		} else {
			graphics.setColor(0);
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			// Value 13 draws a single black ellipse that is 3 pixels wider, 2 pixels taller and
			// starts 1 pixel further left. The colour set afterwards stays on graphics for later
			// calls.
			graphics.fillArc(x - stepY + this.quarterTileWidth - 1, y - stepX + this.quarterTileHeight, shadowWidth + 3, shadowHeight + 2, 0, 360);
 			graphics.setColor(8943428);
 		}

		return true;
	}

	 
	/**
	 * Draws one of a fixed set of object values and returns true when it drew, so the caller knows
	 * to redraw the neighbouring tiles. Value 127 draws only on level 2. Every other value returns
	 * false without touching graphics.
	 */
	public final boolean paintObject(Graphics graphics, int objectId, int x, int y) {
		if (objectId == 12) {
			this.paintHighlight(graphics, x, y);
			// Value 12 first draws the highlight icon. The >>2 makes the clip a quarter of image
			// 21's width, and shifting the image left by level quarters shows a different
			// strip per level. Example: a width of 64 gives 16-pixel strips, and level 2 shows
			// pixels 32 to 47.
			int imageTop = y + this.halfTileHeight - this.game.imageHeight(21);
			int stripWidth = this.game.imageWidth(21) >> 2;
			int imageLeft = x + this.halfTileWidth;
			this.clipX1 = imageLeft;
			this.clipX2 = imageLeft + stripWidth;
			this.clipY1 = imageTop;
			this.clipY2 = imageTop + this.game.imageHeight(21);
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			graphics.drawImage(this.game.images[21], imageLeft - this.game.level * stripWidth, imageTop, 20);
			return true;
		} else if (objectId == 33) {
			// Value 33 centres image 71 horizontally on the tile and rests its bottom on the
			// tile's bottom edge.
			int imageTop = y + TileMap.tileHeight - this.game.imageHeight(71);
			int halfWidth = this.game.imageWidth(71) >> 1;
			int imageLeft = x + this.halfTileWidth - halfWidth - 1;
			this.clipX1 = imageLeft;
			this.clipX2 = imageLeft + 2 * halfWidth;
			this.clipY1 = imageTop;
			this.clipY2 = imageTop + this.game.imageHeight(71);
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			graphics.drawImage(this.game.images[71], imageLeft, imageTop, 20);
 			return true;
		} else if (objectId == 47) {
			// Values 47 and 49 take their clip width from image 79, start 3 pixels above the cell
			// and are centred a quarter and three quarters of the way across the tile
			// respectively. 47 draws image 77 and 49 draws image 79.
			int imageTop = y - 3;
			int halfWidth = (this.game.imageWidth(79) >> 1) + 1;
			int imageLeft = x + this.quarterTileWidth - halfWidth - 1;
			this.clipX1 = imageLeft;
			this.clipX2 = imageLeft + 2 * halfWidth;
			this.clipY1 = imageTop;
			this.clipY2 = imageTop + this.game.imageHeight(77);
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			graphics.drawImage(this.game.images[77], imageLeft, imageTop, 20);
 			return true;
		} else if (objectId == 49) {
			int imageTop = y - 3;
			int halfWidth = (this.game.imageWidth(79) >> 1) + 1;
			int imageLeft = x + this.halfTileWidth + this.quarterTileWidth - halfWidth - 1;
			this.clipX1 = imageLeft;
			this.clipX2 = imageLeft + 2 * halfWidth;
			this.clipY1 = imageTop;
			this.clipY2 = imageTop + this.game.imageHeight(79);
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			graphics.drawImage(this.game.images[79], imageLeft, imageTop, 20);
 
			return true;
		} else if (objectId == 48) {
			// Value 48 centres image 78 and rests its bottom on the tile's middle line. isBlocked
			// also treats 48 as blocking.
			int imageTop = y + this.halfTileHeight - this.game.imageHeight(78);
			int halfWidth = this.game.imageWidth(78) >> 1;
			int imageLeft = x + this.halfTileWidth - halfWidth;
			this.clipX1 = imageLeft;
			this.clipX2 = imageLeft + 2 * halfWidth;
			this.clipY1 = imageTop;
			this.clipY2 = imageTop + this.game.imageHeight(78);
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			graphics.drawImage(this.game.images[78], imageLeft, imageTop, 20);
 			return true;
		} else if (this.game.level == 2 && objectId == 127) {
			// Value 127 on level 2 right-aligns image 74 with the tile's right edge.
			short spriteWidth = this.game.imageWidth(74);
			int imageLeft = x + TileMap.tileWidth - spriteWidth;
			int imageTop = y;
			this.clipX1 = imageLeft;
			this.clipX2 = imageLeft + spriteWidth;
			this.clipY1 = imageTop;
			this.clipY2 = imageTop + this.game.imageHeight(74);
			graphics.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			graphics.drawImage(this.game.images[74], imageLeft, imageTop, 20);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Draws every box whose stored cell is this one and whose image 22+i is loaded. Its frame
	 * comes from slotOffsets at animStart, with direction fixed at 3. frameWidth gives the clip
	 * width, and frameCell gives how far the strip is shifted left. The box is centred on the cell
	 * and its bottom rests on the tile's middle line.
	 */
	public final void paintBoxes(Graphics g, int row, int col, int x, int y) {

		for (int i = 0; i < this.game.slotCount; i++) {
			if (this.game.slotCols[i] != row || this.game.slotRows[i] != col) {
				continue;
			}

			if (this.game.images[22 + i] != null) {
				this.direction = 3;
				int boxFrame = this.game.slotOffsets[i][this.game.animStart];
				this.imageX = x + this.halfTileWidth - (this.frameWidth(this.direction, boxFrame, i) >> 1);
				this.imageY = y + this.halfTileHeight - this.game.imageHeight(22 + i);
 				this.imageWidth = this.frameWidth(this.direction, boxFrame, i);
				this.imageHeight = this.game.imageHeight(22 + i);
				this.imageOffset = this.frameCell(this.direction, boxFrame, i);
				this.drawBox(g, i, this.imageOffset, this.imageX, this.imageY, this.imageWidth, this.imageHeight);
			}
		}
	}

	 
	/**
	 * At the suitcase cell, the clip is twice a quarter of image 28's width, and the image is shifted
	 * left by shiftSteps[0]. The neighbouring tiles are then redrawn over it.
	 */
	public final void paintSuitcase(Graphics g, int row, int col, int x, int y) {
 
		if (this.game.suitcaseCol == row && this.game.suitcaseRow == col) {
			this.imageWidth = this.game.imageWidth(28) >> 2;
			this.imageHeight = this.game.imageHeight(28);
			this.imageX = x + this.halfTileWidth - this.imageWidth;
			this.imageY = y + this.halfTileHeight - this.imageHeight;
			this.clipX1 = this.imageX;
			this.clipX2 = this.imageX + 2 * this.imageWidth;
			this.clipY1 = this.imageY;
			this.clipY2 = this.imageY + this.imageHeight;
			g.setClip(this.clipX1, this.clipY1, this.clipX2 - this.clipX1, this.clipY2 - this.clipY1);
			g.drawImage(this.game.images[28], this.imageX - this.game.shiftSteps[0], this.imageY, 20);
			this.paintRegion(g, row, col, 1);
 			return;
		}

	 }

	 
	/**
	 * Offsets the column by slotSteps[slot] once, twice or three times for direction 3, 2 or 1, and
	 * leaves it unchanged for any other direction. Example: slotSteps 4, direction 2 and frame 1 give index
	 * 9 in offsetTable[slot].
	 */
	public final int frameCell(int direction, int frame, int slot) {
		if (direction == 3) {
			frame += this.game.slotSteps[slot];
		} else if (direction == 2) {
			frame += 2 * this.game.slotSteps[slot];
		} else if (direction == 1) {
			frame += 3 * this.game.slotSteps[slot];
		}

		return this.game.offsetTable[slot][frame];
 
	}

	 
	/**
	 * Applies the same direction offset as frameCell, but its second argument picks the row and its third
	 * is the base column, and it reads bobDeltas.
	 */
	public final int frameDraw(int direction, int slot, int frame) {
		if (direction == 3) {
			frame += this.game.slotSteps[slot];
		} else if (direction == 2) {
			frame += 2 * this.game.slotSteps[slot];
		} else if (direction == 1) {
			frame += 3 * this.game.slotSteps[slot];
		}

		return this.game.bobDeltas[slot][frame];
 
	}

	/**
	 * Returns the largest frameWidth+frameDraw over the active boxes, taking each box state from
	 * animFrame, or 0 when none is active. It also overwrites this.direction with the hero's
	 * direction.
	 */
	public final int maxBoxHeight() {
		int maxHeight = 0;
		this.direction = this.game.hero.direction;

		for (int i = 0; i < this.game.slotCount; i++) {
			if (this.game.slotActive[i]) {
				this.boxState = this.game.slotOffsets[i][this.game.animFrame];
				this.stackTop = this.frameWidth(this.direction, this.boxState, i) + this.frameDraw(this.direction, i, this.boxState);

				if (this.stackTop > maxHeight) {
					maxHeight = this.stackTop;
				}
			}
		}

		return maxHeight;
	}

	 
	/**
	 * Returns the largest, not the sum, of image height plus spriteSpans over all boxes. It reads
	 * box 0 before the loop, so slotCount must be at least 1.
	 */
	public final int totalStackHeight() {
		int state = this.game.slotOffsets[0][this.game.animFrame];
		int spanIndex = this.game.adjustSprite(state);
		int maxHeight = this.game.imageHeight(22) + this.game.spriteSpans[0][spanIndex];

		for (int k = 1; k < this.game.slotCount; k++) {
			int boxFrame = this.game.slotOffsets[k][this.game.animFrame];
			int boxSpanIndex = this.game.adjustSprite(boxFrame);

			if (this.game.imageHeight(22 + k) + this.game.spriteSpans[k][boxSpanIndex] > maxHeight) {
				maxHeight = this.game.imageHeight(22 + k) + this.game.spriteSpans[k][boxSpanIndex];
			}
		}

		return maxHeight;
	}

	 
	/**
	 * Gives the frame width as the distance between consecutive offsetTable entries, after the
	 * same direction offset as frameCell. Here the third argument picks the row, and the row must have
	 * an entry after the offset column.
	 */
	public final int frameWidth(int direction, int frame, int slot) {
		if (direction == 3) {
			frame += this.game.slotSteps[slot];
		} else if (direction == 2) {
			frame += 2 * this.game.slotSteps[slot];
		} else if (direction == 1) {
			frame += 3 * this.game.slotSteps[slot];
		}

		return this.game.offsetTable[slot][frame + 1] - this.game.offsetTable[slot][frame];
 
	}

	 
	public final void drawBox(Graphics g, int i, int start, int x, int y, int w, int h) {
		// The clip height stops at game.slideClipBottom. When y is already at or below slideClipBottom, the
		// height is zero or less.
		g.setClip(x, y, w, Math.min(y + h, this.game.slideClipBottom) - y);
		g.drawImage(this.game.images[22 + i], x - start, y, 20);
  	}

 
	/**
	 * Cells off the map count as blocked. Otherwise a cell is blocked when blocking is true for
	 * its terrain code or when its object value is 48.
	 */
	public final boolean isBlocked(int row, int col) {
 		if (!this.isInBounds(row, col)) {
			return true;
		}

		this.tileId = this.tiles[row][col];
		this.tileState = this.game.levelMaps[this.game.level][row][col];
		if (TileMap.blocking[this.tileId] || this.tileState == 48) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Does no bounds check, so row and col must already be on the map.
	 */
	public final boolean isHole(int row, int col) {
		if (this.game.levelMaps[this.game.level][row][col] == 10) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True for the value 12 that markRandomGoal writes.
	 */
	public final boolean isMarked(int row, int col) {
		if (this.game.levelMaps[this.game.level][row][col] == 12) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns whether the hero may take one step in direction. When the step crosses into another
	 * cell, the target must be on the map, the current cell's value must not block leaving that
	 * way, and the target's value must not block entering. The cell reached, which can be the
	 * current one, must then not be blocked by isBlocked.
	 */
	public final boolean tryMove(int direction) {
		this.playerRow = this.screenToRow(this.game.hero.posX, this.game.hero.posY);
		this.playerCol = this.screenToCol(this.game.hero.posX, this.game.hero.posY);
		this.targetX = this.game.hero.nextX(direction, this.game.scaleX);
		this.targetY = this.game.hero.nextY(direction, this.game.scaleY);
		this.nextRow = this.screenToRow(this.targetX, this.targetY);
		this.nextCol = this.screenToCol(this.targetX, this.targetY);

		if (this.nextRow != this.playerRow || this.nextCol != this.playerCol) {
			if (!this.isInBounds(this.nextRow, this.nextCol)) {
				return false;
			}

			this.tileState = this.game.levelMaps[this.game.level][this.playerRow][this.playerCol]; 	 
			if (this.isBlockedFrom(direction, tileState)) {
				return false;
			}

			this.tileState = this.game.levelMaps[this.game.level][this.nextRow][this.nextCol]; 	
			if (!this.canEnter(direction, tileState)) {
				return false;
			}
		}

		this.playerRow = this.nextRow;
		this.playerCol = this.nextCol;

		if (!this.isBlocked(this.playerRow, this.playerCol)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Values 1 to 8 block entry per direction: direction 0 rejects 6, 7 and 8, 3 rejects 8, 1 and
	 * 2, 2 rejects 2, 3 and 4, and 1 rejects 4, 5 and 6. Any other direction or value allows
	 * entry.
	 */
	public final boolean canEnter(int direction, int tileId) {
		if (direction == 0) {
			if (tileId == 6 || tileId == 7 || tileId == 8) {
				return false;
			}
		} else if (direction == 3) {
			if (tileId == 8 || tileId == 1 || tileId == 2) {
				return false;
			}
		} else if (direction == 2) {
			if (tileId == 2 || tileId == 3 || tileId == 4) {
				return false;
			}
		} else if (direction == 1) {
			if (tileId == 4 || tileId == 5 || tileId == 6) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Uses the same sets as canEnter with directions 0 and 2 swapped, and 1 and 3 swapped. For
	 * example, leaving in direction 0 is stopped by 2, 3 or 4, which are the values that stop
	 * entering in direction 2.
	 */
	public final boolean isBlockedFrom(int direction, int id) {
 
		if (direction == 2) {
			if (id == 6 || id == 7 || id == 8) {
				return true;
			}
		} else if (direction == 1) {
			if (id == 8 || id == 1 || id == 2) {
				return true;
			}
		} else if (direction == 0) {
			if (id == 2 || id == 3 || id == 4) {
				return true;
			}
		} else if (direction == 3) {
			if (id == 4 || id == 5 || id == 6) {
				return true;
			}
		}

		 
		return false;
	}

	/**
	 * Compares drawX and drawY, as set by drawTile, with the game's clip box. The tile is taken as
	 * tileWidth wide and viewHeight tall.
	 */
	public final boolean isVisible(GameCanvas game) {
 		if (this.drawX > game.dirtyRight) {
			return false;
		}

		if (this.drawX + TileMap.tileWidth < game.dirtyLeft) {
			return false;
		}

		if (this.drawY > game.dirtyBottom) {
			return false;
		}

		if (this.drawY + this.viewHeight < game.dirtyTop) {
			return false;
		}

		return true;
	}

	public final void drawTile(Graphics graphics, int x, int y, int zeroOffset, boolean alwaysDraw, int tileImageIndex,
			boolean highlight) {
		this.drawX = x;
		// Aligns the bottom of the tile image with the bottom of the tile, so taller images rise
		// above the cell.
		this.drawY = y + TileMap.tileHeight -
				this.game.imageHeight(50 + tileImageIndex);
			// With alwaysDraw false, the tile is culled through isVisible. With alwaysDraw true, it always draws.
			// The overlay at overlayImageIndex goes on top only when highlight is set.
			if (!alwaysDraw && this.isVisible(this.game)) {
				graphics.drawImage(this.game.images[50 + tileImageIndex], this.drawX - TileMap.tileWidth * zeroOffset,
						this.drawY, 20);

				if (highlight) {
					graphics.drawImage(this.game.images[this.overlayImageIndex], this.drawX, this.drawY, 20);
				}
			} else if (alwaysDraw) {
				graphics.drawImage(this.game.images[50 + tileImageIndex], this.drawX - TileMap.tileWidth * zeroOffset,
						this.drawY, 20);
		
				if (highlight) {
					graphics.drawImage(this.game.images[this.overlayImageIndex], this.drawX, this.drawY, 20);
				}
			}
 	}

	/**
	 * Frees image slots by level. Level 0 frees slots 63 to 65, level 1 frees slots 50 to 65 (tile
	 * images 0 to 15), and level 2 frees slots 66 to 74 (tile images 16 to 24). unloadMap drops
	 * only the terrain grid, while game.levelMaps is left as is.
	 */
	public final void unload(boolean unloadImages, boolean unloadMap) {
		int i;

		if (unloadImages) {
			if (this.game.level == 0) {
				this.game.images[63] = null;
				this.game.images[64] = null;
				this.game.images[65] = null;
			} else if (this.game.level == 1) {
				for (i = 0; i <= 15; i++) {
					this.game.images[50 + i] = null;
				}
			} else if (this.game.level == 2) {
				for (i = 16; i <= 24; i++) {
					this.game.images[50 + i] = null;
				}
			}
		}

		if (unloadMap) {
			this.tiles = null;
 		}

		System.gc();
	}

	/**
	 * For each 127 in the object layer, writes terrain code 19 two rows up at col+1 and col+2.
	 * Each such cell needs row >= 2 and col+2 < colCount, or the array index throws.
	 */
	public final void markDoors() {
 		for (int i = 0; i < this.rowCount; i++) {
			for (int k = 0; k < this.colCount; k++) {
				if (this.game.levelMaps[this.game.level][i][k] == 127) {
 					this.tiles[i - 2][k + 1] = 19;
					this.tiles[i - 2][k + 2] = 19;
				}
			}
		}
	}

	/**
	 * Finds the last cell in row-major order whose terrain is code 7. That cell becomes terrain 3
	 * with object 13, and the cell diagonally up-left becomes terrain 7 with its object cleared.
	 * Example: a 7 at (5,4) moves to (4,3). The found cell must not be in row 0 or column 0.
	 */
	public final void relocateToken() {
 		int tokenRow = -1;
		int tokenCol = -1;

		for (int r = 0; r < this.rowCount; r++) {
			for (int c = 0; c < this.colCount; c++) {
				if (this.tiles[r][c] == 7) {
					tokenRow = r;
					tokenCol = c;
				}
			}
		}

		if (tokenRow > -1 && tokenCol > -1) {
			this.tiles[tokenRow][tokenCol] = 3;
			this.game.levelMaps[this.game.level][tokenRow][tokenCol] = 13;
			this.tiles[tokenRow - 1][tokenCol - 1] = 7;
			this.game.levelMaps[this.game.level][tokenRow - 1][tokenCol - 1] = 0;
		}
	}

	 
	public final boolean isTargetCell(int row, int col) {
		if (this.game.suitcaseCol == row && this.game.suitcaseRow == col) {
			return true;
		} else {
			return false;
		}
	}

	 
	/**
	 * Returns the first box whose stored cell matches, or -1. The loop condition stops the scan at
	 * the first match.
	 */
	public final int findBoxIndex(int row, int col) {
		int i = -1;

		for (int k = 0; k < this.game.slotCount && i == -1; k++) {
			if (this.game.slotCols[k] == row && this.game.slotRows[k] == col) {
				i = k;
			}
		}

		return i;
	}

	 
	/**
	 * Tests against the window set by the last updateVisibleRange.
	 */
	public final boolean inRange(int row, int col) {
		if (row < this.minRow) {
			return false;
		}

		if (row > this.maxRow) {
			return false;
		}

		if (col < this.minCol) {
			return false;
		}

		if (col > this.maxCol) {
			return false;
		}

		return true;
	}

	 
	public final boolean isSpriteVisible(Actor actor) {
		// A -1 from either projection always fails inRange, since the window bounds are never
		// negative.
		int row = this.screenToRow(actor.posX, actor.posY);
		int col = this.screenToCol(actor.posX, actor.posY);

		return this.inRange(row, col);
	}
}
