/*
 * Runs a MIDP game's front end on a thread of its own: a splash screen, a language wheel, a main
 * menu, scrolling credit and help screens, a four-entry menu used around play, and saving or
 * loading one game in a record store. Text resources pass through a shared byte buffer in a fixed
 * order. loadText fills the buffer and counts its lines, readLines turns those bytes into strings,
 * and formatOnTheFly wraps one string into the shared lines array, which readLines allocates and
 * frees around its work. The menus and text screens draw into the canvas back buffer, call
 * repaintCanvas and frameDelay once per pass, and poll held keys instead of reacting to key
 * events. The busy flag tells waitForKey whether the game screen must be redrawn, and readPos is
 * the cursor shared by the record readers, so loadGame resets it before reading.
 */
package belmevex;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Actor;
import unnamed.GameCanvas;

/**
 * The thread started in the constructor carries the whole flow, from mainLoop down to destroyApp;
 * startApp, pauseApp and destroyApp only switch the display, pause the canvas or end the MIDlet.
 */
public class BelmeVex extends MIDlet implements Runnable {
    public Display display;
    public GameCanvas canvas;

    /**
     * Created and started in the constructor, so the game flow begins as soon as the MIDlet object
     * exists; run executes on it.
     */
    public Thread thread = null;
    /**
     * started is set by startApp. busy is true while playGame runs its loop, except while
     * runSettings is open, and waitForKey then redraws the game screen. exitRequested is set by
     * the Exit entry of the main menu and ends mainLoop.
     */
    public boolean started = false, busy = false, exitRequested = false;
    public int bufferSize = 6000;
    /**
     * Holds one text resource at a time. loadText first fills all bufferSize bytes with '\n', so
     * the bytes after the text read as line breaks and readLines finds an end to the last counted
     * line.
     */
    public byte[] buffer = new byte[bufferSize];
    /**
     * Scratch output of formatOnTheFly. readLines allocates it with 14 entries before wrapping and
     * sets it back to null when finished; with 14 entries one string can be wrapped into at most
     * 13 lines before formatOnTheFly reports -1.
     */
    public String[] lines;
    /**
     * Name of the record store for the saved game; saveGame deletes the store before writing, so
     * the newest record that loadGame reads is the last save.
     */
    public String recordStoreName = "a";
    /**
     * recordSize is the fixed length of each save record, written in full even when the data is
     * shorter. recordId is the id last written or read, and readPos is the read cursor that
     * readInt and readBoolean advance.
     */
    public int recordSize = 2048, recordId, readPos = 0;
    /**
     * Refreshed from hasSave each time runMainMenu starts; while it is false, the cursor skips the
     * Load entry in both directions.
     */
    public boolean saveAvailable = false;
    /**
     * The three language arrays are parallel and indexed by language - 1; the codes build resource
     * names such as /menuTexts_E.txt or /help_E.txt.
     */
    public String[] languageCodes = {"E", "I", "F", "D", "S", "P"};
    public String[] languageNames = {"English", "Italiano", "Francais", "Deutsch", "Espanol", "Portugues"};
    /**
     * A disabled language is drawn as an empty white outline on the wheel, shows no name and
     * cannot be picked with fire.
     */
    public boolean[] languageEnabled = {true, true, true, true, true, true};
    /**
     * 1-based number returned by selectLanguage and 0 until then, so code indexing languageCodes
     * with language - 1 must run after the choice is made.
     */
    public int language = 0;
    /**
     * rotationSpeed is the wheel's turn in degrees per frame; with the 60 degree step between
     * languages it takes ten frames to reach the next one. colorIndex picks the colour of the
     * fixed outline from colors.
     */
    public int rotationSpeed = 6, colorIndex = 0;
    public int[] colors = {0xFE3A0F,
                    0xFB8E9A,
                    0xFBE407,
                    0x7FD331,
                    0x7230D2};

    /**
     * The canvas is sized 128 by 128 here and given its working size in mainLoop; the game thread
     * is started last, after the canvas it uses exists.
     */
    public BelmeVex() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        canvas.setSize(128, 128);
        thread = new Thread(this);
        thread.start();
    }
    /**
     * Thread body: switches the canvas to full screen, then hands over to mainLoop, which returns
     * only after it has called destroyApp.
     */
    public void run() {
        canvas.setFullScreenMode(true);
        mainLoop();
    }
    public final void mainLoop() {
        // Ten sleeps of 100 ms, about one second in all, each preceded by a yield, pass before
        // anything is drawn.
        int i = 0;
        while (i < 10) {
            Thread.yield();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
            i++;
        }
        // The canvas gets its working size of 200 by 300 before the splash screen is drawn.
        canvas.setSize(200, 300);
        // Order matters: the splash screen comes first, the language must be chosen before any
        // language file is opened, and the menu texts must be loaded before runMainMenu and
        // drawTitle index canvas.texts.
        initScreen();
        language = selectLanguage();
        // Read without wrapping, so texts[n] is line n of the file. The menus and titles use
        // fixed indices into it. language is 1-based, hence the -1.
        canvas.texts = readLines(loadText("/menuTexts_" + languageCodes[language - 1] + ".txt", -1L, -1L), true, -1, null);
        // Each pass shows the main menu, which returns either on Exit, setting exitRequested, or
        // after a game that left gameOver true. Only in the second case is the title shown and the
        // canvas state and images reset before the menu comes back.
        while (!exitRequested) {
            runMainMenu();
            if (!exitRequested) {
                drawTitle();
                canvas.resetState();
                canvas.clearImages();
            }
        }
        // Ends the MIDlet from the game thread once Exit has been chosen.
        destroyApp(false);
    }

    /**
     * This method splits up a text so that it fits in the screen.
     * The array lines must be initialized (new String[whatever]) before using this method.
     * @param text The text to be split up.
     * @param maxw The maximal width of each line.
     * @return Number of lines the text is split up in (at least 0), or -1 if the array lines is too small.
     */
    public int formatOnTheFly(String text, int maxw) {
        // nlines counts the entries stored in lines; pos scans the remaining text, which is cut
        // down after each stored line so every new line starts at index 0.
        int nlines = 0, pos = 0;
        boolean isEnd = false;
        while (!isEnd) {
            // Advances pos while the prefix of pos characters still fits and no newline is
            // reached, so it stops at a newline, at the end of the text, or one character past the
            // longest prefix that fits.
            while ((pos < text.length()) && (canvas.textFont.stringWidth(text.substring(0, pos)) <= maxw) && (text.charAt(pos) != '\n')) {
                pos++;
            }
            // Overflow case. Example: with text "hello world" and only nine characters fitting,
            // pos stops at 10, cutPos is 9, the scan back finds the space at 5, the stored line is
            // "hello " and "world" is kept for the next pass.
            if (canvas.textFont.stringWidth(text.substring(0, pos)) > maxw) {
                // Cut position used when no space is found before it.
                int cutPos = Math.max(0, pos - 1);
                pos = cutPos;
                // Go back to the last space so that words are not broken.
                while ((pos > 0) && (text.charAt(pos) != ' ')) {
                    pos--;
                }
                // A space at index 0 counts as no space, and the word is cut at cutPos instead.
                if (pos == 0) {
                    pos = cutPos;
                }
                // Storing this line must not use the last entry of lines; when it would, the
                // result is -1 and nothing more is stored.
                if (nlines != lines.length - 1) {
                    // Here, pos is the index of the last character in line number nlines.
                    lines[nlines++] = text.substring(0, pos + 1);
                    // The character at pos is the last one kept, so the rest starts right after
                    // it; when nothing is left, this was the final line.
                    if (pos + 1 < text.length()) {
                        text = text.substring(pos + 1, text.length());
                    } else {
                        text = "";
                        isEnd = true;
                    }
                    pos = 0;
                } else {
                    nlines = -1;
                    isEnd = true;
                }
            } else if ((pos < text.length()) && (text.charAt(pos) == '\n')) {
                // Now pos is the index of the newline.
                lines[nlines++] = text.substring(0, pos);
                if (pos + 1 < text.length()) {
                    text = text.substring(pos + 1, text.length());
                } else {
                    text = "";
                    isEnd = true;
                }
                pos = 0;
            } else {
                // Now pos is the index of the character after the last one.
                if (nlines != lines.length - 1) {
                    // The rest fits on one line. An empty text reaches this branch at once and is
                    // stored as one empty line, so a blank source line keeps its place after
                    // wrapping.
                    lines[nlines++] = text;
                    isEnd = true;
                } else {
                    nlines = -1;
                    isEnd = true;
                }
            }
        }
        // Either the number of entries stored in lines[0] to lines[nlines - 1], or -1 when the
        // entry limit was reached.
        return nlines;
    }

    /**
     * Reads a text installed in the buffer into an array of strings, equal to a new line each time a \n occurs.
     * @param nlines The number of lines in the text.
     * @param keepLines If true, each line is kept as it is; otherwise long lines are wrapped to the screen width.
     * @param appendAt Index of the line to which appendText is appended, or -1 for none.
     * @param appendText Text appended to that line.
     * @return The String[] with all the lines in it, or null if nlines is not positive.
     */
    public final String[] readLines(int nlines, boolean keepLines, int appendAt, String appendText) {
        // Set before the nlines check, so lines holds a fresh 14-entry array whenever this method
        // returns null.
        lines = new String[14];
        if (nlines <= 0) {
            return null;
        }
        // Room for an average of six display entries per source line; the result is later cut down
        // to the entries actually used.
        String[] displayLines = new String[nlines * 6];
        // pos walks the byte buffer; line is the next free entry in displayLines and moves by more
        // than one when a source line wraps.
        int pos = 0, line = 0;
        for (int srcLine = 0; srcLine < nlines; srcLine++) {
            displayLines[line] = "";
            // Copies the bytes of one source line, each passed through decodeChar, up to the next
            // '\r' or '\n'.
            while ((buffer[pos] != '\r') && (buffer[pos] != '\n')) {
                displayLines[line] += decodeChar((char)buffer[pos++]);
            }
            // appendAt counts source lines from 0 and is matched before wrapping, so the appended
            // text is wrapped together with its line; showTextScreen passes 2 to add the
            // MIDlet-Version to the third line of the credits.
            if (srcLine == appendAt) {
                displayLines[line] += appendText;
            }
            // With keepLines true each source line becomes exactly one entry, so an index into the
            // result equals a line number of the file.
            if (keepLines) {
                line++;
            } else {
                // The wrapped pieces overwrite the unwrapped entry and the entries after it; the
                // width allowed is the screen width less 26 pixels.
                int len = formatOnTheFly(displayLines[line], canvas.screenW - 26);
                for (int i = 0; i < len; i++) {
                    displayLines[line + i] = lines[i];
                }
                line += len;
            }
            // A "\r\n" pair counts as one break, so an empty line between two '\n' stays a line.
            if (buffer[pos] == '\r' && buffer[pos + 1] == '\n') {
                pos += 2;
            } else {
                pos++;
            }
        }
        // Copies the used entries into an array of exactly line elements, which callers index and
        // measure with length.
        String[] ret = new String[line];
        for (int s = 0; s < line; s++) {
            ret[s] = displayLines[s];
            displayLines[s] = null;
        }
        lines = null;
        return ret;
    }

    /**
     * This method reads a text resource, installs it into a buffer (byte[]) and counts the number of lines.
     * @param input The path of the resource to read the text from.
     * @param start Where in the resource the text to read begins or -1 if there is none.
     * @param stop Where in the resource the text to read ends or -1 if there is none.
     * @return Number of lines in the text or 0 if the range does not fit into the buffer.
     */
    public final int loadText(String input, long start, long stop) {
        // Filling the whole buffer with '\n' first removes every byte of the previous text, so a
        // shorter text is never followed by leftover bytes.
        int c = 0;
        while (c < bufferSize) {
            buffer[c++] = '\n';
        }
        c = 0;
        // With both bounds at -1 the difference is 0 and this check passes; it only rejects ranges
        // wider than the buffer, returning 0 lines, which makes readLines return null.
        if (stop - start > bufferSize) {
            return c;
        }
        InputStream in = this.getClass().getResourceAsStream(input);
        byte next;
        try {
            if (start != -1) {
                // Skips start bytes so the buffer begins at the start of the range.
                in.skip(start);
            }
            boolean isEnd = (next = (byte)in.read()) == -1;
            // Also stop at the end of the range when start and stop are != -1.
            if ((start != -1) && (stop != -1)) {
                // A range with stop equal to start reads nothing.
                isEnd |= 0 >= stop - start;
            }
            // Copies one byte per pass. Example: start 100 and stop 150 copy 50 bytes into
            // buffer[0] to buffer[49], ending when c reaches 50.
            while (!isEnd) {
                buffer[c++] = next;
                isEnd = (next = (byte)in.read()) == -1;
                if ((start != -1) && (stop != -1)) {
                    isEnd |= c >= stop - start;
                }
            }
            in.close();
        } catch (IOException ex) {
        }
        // Lines are counted over the bytes actually copied, which after an IOException are the
        // ones read before it.
        return countLines(c);
    }

    /**
     * This method counts the number of lines of the text installed in the buffer.
     * @param textLength How many chars belong to the text.
     * @return Number of lines in the text.
     */
    public final int countLines(int textLength) {
        // Scanning starts at index 1, so a '\n' at index 0 is not counted, and a "\r\n" pair
        // counts once since only '\n' is matched. Example: "ab\ncd\n" gives 2 while "ab\ncd" gives
        // 1, so a last line with no break after it is not counted and readLines does not read it.
        int count = 0;
        for (int s = 1; s < textLength; s++) {
            if (buffer[s] == '\n') {
                count++;
            }
        }
        return count;
    }

    /**
     * Converts a byte read from a text resource into the character to display. Positive values are returned unchanged, some negative values are mapped to accented characters.
     * @param in The character whose correct decoded value should be returned.
     * @return The decoded character.
     */
    public final char decodeChar(char in) {
        // Undoes the sign extension of the cast in readLines: a byte of -23 becomes char 0xFFE9
        // there, the cast back gives -23 again, and that maps to 'é'. Positive bytes return at
        // once, and zero or a negative value not listed below returns the char unchanged.
        byte c = (byte)in;
        if (c > 0) {
            return in;
        }
        if (c == -2) {
            return 'Þ';
        }
        if (c == -3) {
            return 'ý';
        }
        if (c == -4) {
            return 'ü';
        }
        if (c == -5) {
            return 'û';
        }
        if (c == -6) {
            return 'ú';
        }
        if (c == -7) {
            return 'ù';
        }
        if (c == -10) {
            return 'ö';
        }
        if (c == -11) {
            return 'õ';
        }
        if (c == -12) {
            return 'ô';
        }
        if (c == -13) {
            return 'ó';
        }
        if (c == -14) {
            return 'ò';
        }
        if (c == -15) {
            return 'ñ';
        }
        if (c == -16) {
            return 'ò';
        }
        if (c == -17) {
            return 'ï';
        }
        if (c == -18) {
            return 'î';
        }
        if (c == -19) {
            return 'í';
        }
        if (c == -20) {
            return 'ì';
        }
        if (c == -21) {
            return 'ë';
        }
        if (c == -22) {
            return 'ê';
        }
        if (c == -23) {
            return 'é';
        }
        if (c == -24) {
            return 'è';
        }
        if (c == -25) {
            return 'ç';
        }
        if (c == -26) {
            return 'æ';
        }
        if (c == -27) {
            return 'å';
        }
        if (c == -28) {
            return 'ä';
        }
        if (c == -29) {
            return 'ã';
        }
        if (c == -30) {
            return 'â';
        }
        if (c == -31) {
            return 'á';
        }
        if (c == -32) {
            return 'à';
        }
        if (c == -33) {
            return 'ß';
        }
        return in;
    }

    /**
     * Splash screen: loads image slots 0 and 1, paints the background with image 0 centred, and
     * waits for a key. Both slots are cleared and a collection requested afterwards, so the splash
     * images hold no memory once the menus start.
     */
    public final void initScreen() {
        canvas.loadBobImage(0, "s1");
        canvas.loadBobImage(1, "l1");
        canvas.canDraw = true;
        canvas.clearScreen();
        // The clip is reset to the full screen before the background fill so no earlier clip
        // limits it.
        canvas.bufGraphics.setClip(0, 0, canvas.screenW, canvas.screenH);
        canvas.bufGraphics.setColor(0xCC88AA);
        canvas.bufGraphics.fillRect(0, 0, canvas.screenW, canvas.screenH);
        canvas.drawImageAt(0, canvas.centerX, canvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
        canvas.repaintCanvas();
        canvas.waitForKeyCode();
        canvas.stopSound(3);
        canvas.images[0] = null;
        canvas.images[1] = null;
        System.gc();
    }

    /**
     * Shows the title line over the frame and waits for a key, with sound slot 3 playing until
     * then; texts[28] is used normally and texts[33] once canvas.endingReached is set.
     */
    public final void drawTitle() {
        int titleLine = 28;
        if (canvas.endingReached) {
            titleLine = 33;
        }
        // Swaps the HUD images for images 20 and 21, which drawFrame and the row spacing here
        // need.
        canvas.unloadHudImages();
        loadImages(false);
        canvas.playSound(3, 0, 0, 100);
        canvas.clearScreen();
        drawFrame();
        // == works on these strings because both sides are the same string literals, which Java
        // interns. For these two languages the title is split after its seventh character into two
        // rows around the centre, so texts[titleLine] must be at least seven characters long
        // there.
        if ((languageCodes[language - 1] == "P") || (languageCodes[language - 1] == "S")) {
            canvas.drawBitmapText(canvas.bufGraphics, canvas.centerX, canvas.centerY - canvas.imageHeight(21), canvas.texts[titleLine].substring(0, 7), 1, 0, 0);
            canvas.drawBitmapText(canvas.bufGraphics, canvas.centerX, canvas.centerY + canvas.imageHeight(21) / 2, canvas.texts[titleLine].substring(7), 1, 0, 0);
        } else {
            canvas.drawBitmapText(canvas.bufGraphics, canvas.centerX, canvas.centerY - canvas.imageHeight(21) / 2, canvas.texts[titleLine], 1, 0, 0);
        }
        canvas.repaintCanvas();
        canvas.waitForKeyCode();
        canvas.stopSound(3);
    }

    /**
     * Releases sound slots 1 to 3 and loads the requested track into the slot of the same number,
     * so only one of the three tracks is loaded at a time; runMainMenu and runSettings load track
     * 3 and then call playSound(3, ...). An unknown id prints an error and leaves all three slots
     * released.
     */
    public final void playMusic(int id) {
        for (int i = 1; i <= 3; i++) {
            canvas.releaseSound(i);
        }
        switch (id) {
            case 1: {
                canvas.loadSound(1, "/b.mid", "audio/midi");
                break;
            }
            case 2: {
                canvas.loadSound(2, "/n.mid", "audio/midi");
                break;
            }
            case 3: {
                canvas.loadSound(3, "/m.mid", "audio/midi");
                break;
            }
            default: {
                System.out.println("SoundSwitch error: no such id");
            }
        }
    }

    /**
     * Sets up a level and plays it until lives run out. Images, a new hero actor and the level's
     * actors come first, then the level data, with continuing passed through for a loaded game.
     */
    public final void playGame(int level, boolean continuing) {
        canvas.loadAllImages();
        canvas.hero = new Actor(canvas, 3);
        canvas.setupLevelActors(level);
        canvas.loadLevel(level, continuing);
        if (level > 0) {
            for (int i = 0; i < level; i++) {
                // Marks the last level slots as filled. Level 2 with levelCount 4 sets slots 3 and
                // 2.
                canvas.levelSolved[canvas.levelCount - 1 - i] = true;
            }
        }
        // With levelCount 4, canvas.level 1 relocates the token when slot 2 is set, and
        // canvas.level 2 marks the doors when slot 1 is set.
        if ((canvas.level == 1) && canvas.levelSolved[canvas.levelCount-1-1]) {
            canvas.tileMap.relocateToken();
        } else if ((canvas.level == 2) && canvas.levelSolved[canvas.levelCount-1-2]) {
            canvas.tileMap.markDoors();
        }
        // busy stays true for the whole loop, so a pause during play redraws the game screen in
        // waitForKey.
        busy = true;
        // Plays until lives run out. A runLoop that ends without gameOver shows title line 34.
        // While lives remain, the stage advances and line 19 is shown.
        while (canvas.lives > 0) {
            canvas.runLoop();
            if (!canvas.gameOver) {
                canvas.showLevelTitle(34);
                canvas.busyWait(1500);
            }
            if (canvas.lives > 0) {
                canvas.resetLevel();
                canvas.showLevelTitle(19);
                canvas.busyWait(1500);
            }
        }
        busy = false;
        // Leaving gameOver true makes the main menu return to mainLoop, which then shows the
        // title again.
        canvas.gameOver = true;
    }

    /**
     * Draw a corner of the frame.
     * @param x Leftmost position.
     * @param y Topmost position.
     * @param flipX Mirror horizontally?
     * @param flipY Mirror vertically?
     */
    public final void drawCorner(int x, int y, boolean flipX, boolean flipY) {
        // Image 20 is one corner; the other three are made by mirroring it through one-pixel
        // clips, since each clipped draw shows exactly one column, row or pixel of the image. Each
        // branch leaves the clip set to the last strip drawn, so callers reset it before drawing
        // more.
        short w = canvas.imageWidth(20), h = canvas.imageHeight(20);
        if (!flipX && !flipY) {
            canvas.bufGraphics.setClip(x, y, w, h);
            canvas.drawImageAt(20, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (flipX && !flipY) {
            // For column s the image is placed at x + 2s - (w - 1), so the clip at x + s shows
            // image column w - 1 - s. With w 20, s 0 shows column 19 and s 19 shows column 0.
            for (int s = 0; s < w; s++) {
                canvas.bufGraphics.setClip(x + s, y, 1, h);
                canvas.bufGraphics.drawImage(canvas.images[20], x + (2 * s - (w - 1)), y, Graphics.TOP | Graphics.LEFT);
            }
        } else if (flipX && flipY) {
            // Mirroring both axes clips to single pixels, which takes w times h draws, 400 for a
            // 20 by 20 corner.
            for (int s = 0; s < w; s++) {
                for (int t = 0; t < h; t++) {
                    canvas.bufGraphics.setClip(x + s, y + t, 1, 1);
                    canvas.bufGraphics.drawImage(canvas.images[20], x + (2 * s - (w - 1)), y + (2 * t - (h - 1)), Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (!flipX && flipY) {
            // Same placement per row: clip row y + s shows image row h - 1 - s.
            for (int s = 0; s < h; s++) {
                canvas.bufGraphics.setClip(x, y + s, w, 1);
                canvas.bufGraphics.drawImage(canvas.images[20], x, y + (2 * s - (h - 1)), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Repaints the whole screen as a framed panel. The clip is set again after the corners because
     * drawCorner leaves it narrowed to its last strip.
     */
    public final void drawFrame() {
        canvas.bufGraphics.setColor(0xCE85AB);
        canvas.bufGraphics.setClip(0, 0, canvas.screenW, canvas.screenH);
        canvas.bufGraphics.fillRect(0, 0, canvas.screenW, canvas.screenH);
        // The top-right and bottom-right corners are mirrored horizontally and the two bottom ones
        // vertically.
        drawCorner(0, 0, false, false);
        drawCorner(canvas.screenW - canvas.imageWidth(20), 0, true, false);
        drawCorner(0, canvas.screenH - canvas.imageHeight(20), false, true);
        drawCorner(canvas.screenW - canvas.imageWidth(20), canvas.screenH - canvas.imageHeight(20), true, true);
        canvas.bufGraphics.setColor(0xFF99CC);
        canvas.bufGraphics.setClip(0, 0, canvas.screenW, canvas.screenH);
        // Five fills in the lighter colour cover the top, middle and bottom bands between the
        // corners and the left and right strips, leaving the corner images untouched.
        canvas.bufGraphics.fillRect(canvas.imageWidth(20), 0, canvas.screenW - 2 * canvas.imageWidth(20), canvas.imageHeight(20));
        canvas.bufGraphics.fillRect(canvas.imageWidth(20), canvas.imageHeight(20), canvas.screenW - 2 * canvas.imageWidth(20), canvas.screenH - 2 * canvas.imageHeight(20));
        canvas.bufGraphics.fillRect(canvas.imageWidth(20), canvas.screenH - canvas.imageHeight(20), canvas.screenW - 2 * canvas.imageWidth(20), canvas.imageHeight(20));
        canvas.bufGraphics.fillRect(0, canvas.imageHeight(20), canvas.imageWidth(20), canvas.screenH - 2 * canvas.imageHeight(20));
        canvas.bufGraphics.fillRect(canvas.screenW - canvas.imageWidth(20), canvas.imageHeight(20), canvas.imageWidth(20), canvas.screenH - 2 * canvas.imageHeight(20));
        canvas.bufGraphics.setColor(0x652D00);
        // Three lines on each side, at 0, 1 and 3 pixels from the edge, run between the corners.
        canvas.bufGraphics.drawLine(canvas.imageWidth(20), 0, canvas.screenW - canvas.imageWidth(20), 0);
        canvas.bufGraphics.drawLine(canvas.imageWidth(20), 1, canvas.screenW - canvas.imageWidth(20), 1);
        canvas.bufGraphics.drawLine(canvas.imageWidth(20), 3, canvas.screenW - canvas.imageWidth(20), 3);
        canvas.bufGraphics.drawLine(canvas.imageWidth(20), canvas.screenH - 1, canvas.screenW - canvas.imageWidth(20), canvas.screenH - 1);
        canvas.bufGraphics.drawLine(canvas.imageWidth(20), canvas.screenH - 2, canvas.screenW - canvas.imageWidth(20), canvas.screenH - 2);
        canvas.bufGraphics.drawLine(canvas.imageWidth(20), canvas.screenH - 4, canvas.screenW - canvas.imageWidth(20), canvas.screenH - 4);
        canvas.bufGraphics.drawLine(0, canvas.imageHeight(20), 0, canvas.screenH - canvas.imageHeight(20));
        canvas.bufGraphics.drawLine(1, canvas.imageHeight(20), 1, canvas.screenH - canvas.imageHeight(20));
        canvas.bufGraphics.drawLine(3, canvas.imageHeight(20), 3, canvas.screenH - canvas.imageHeight(20));
        canvas.bufGraphics.drawLine(canvas.screenW - 1, canvas.imageHeight(20), canvas.screenW - 1, canvas.screenH - canvas.imageHeight(20));
        canvas.bufGraphics.drawLine(canvas.screenW - 2, canvas.imageHeight(20), canvas.screenW - 2, canvas.screenH - canvas.imageHeight(20));
        canvas.bufGraphics.drawLine(canvas.screenW - 4, canvas.imageHeight(20), canvas.screenW - 4, canvas.screenH - canvas.imageHeight(20));
    }

    /**
     * Draws the selection marker on a menu row: nine bars of widths 1, 2, 4, 8, 40, 8, 4, 2 and 1
     * spread over 100 pixels from ofsx, as tall as image 21. The clip keeps them inside the band
     * from x 10 to screenW - 10, so a marker sliding past either end is cut off.
     */
    public final void drawSeparator(int ofsx, int ofsy) {
        short h = canvas.imageHeight(21);
        canvas.bufGraphics.setClip(10, ofsy, canvas.screenW - 20, h);
        canvas.bufGraphics.setColor(0xFF99CC);
        canvas.bufGraphics.fillRect(ofsx, ofsy, 1, h);
        canvas.bufGraphics.fillRect(ofsx + 3, ofsy, 2, h);
        canvas.bufGraphics.fillRect(ofsx + 7, ofsy, 4, h);
        canvas.bufGraphics.fillRect(ofsx + 14, ofsy, 8, h);
        canvas.bufGraphics.fillRect(ofsx + 30, ofsy, 40, h);
        canvas.bufGraphics.fillRect(ofsx + 78, ofsy, 8, h);
        canvas.bufGraphics.fillRect(ofsx + 89, ofsy, 4, h);
        canvas.bufGraphics.fillRect(ofsx + 94, ofsy, 2, h);
        canvas.bufGraphics.fillRect(ofsx + 99, ofsy, 1, h);
    }

    /**
     * Fills a band inset 10 pixels from both sides with the panel colour; the clip stays set to
     * the band, so text drawn next is kept inside it as well. showTextScreen uses it to erase the
     * previous pass's text.
     */
    public final void fillBand(int y, int h) {
        canvas.bufGraphics.setClip(10, y, canvas.screenW - 20, h);
        canvas.bufGraphics.setColor(0xFF99CC);
        canvas.bufGraphics.fillRect(10, y, canvas.screenW - 20, h);
    }

    /**
     * Shows a scrolling text screen.
     * @param mode 0 for version information and credits, 1 for help.
     */
    public final void showTextScreen(int mode) {
        // Text screens draw with the canvas text font, the same font formatOnTheFly measures when
        // wrapping.
        canvas.bufGraphics.setFont(canvas.textFont);
        drawFrame();
        int scrollStep = 2;
        boolean isEnd = false, slowDown = false, speedUp = false;
        String[] textLines = null;
        // Credits get the MIDlet-Version property appended to their third source line before
        // wrapping.
        if (mode == 0) {
            textLines = readLines(loadText("/credits_" + languageCodes[language - 1] + ".txt", -1L, -1L), false, 2, getAppProperty("MIDlet-Version"));
        } else if (mode == 1) {
            textLines = readLines(loadText("/help_" + languageCodes[language - 1] + ".txt", -1L, -1L), false, -1, null);
        }
        // ypos is the top of the first line and starts near the bottom of the panel. lineheight is
        // minus the font height, so a line is drawn until it has fully left the top. Image 22
        // holds two halves side by side, each filledWidth wide, and offsettop centres one half
        // horizontally.
        int ypos = canvas.screenH - 2 * canvas.imageHeight(20) - 1, lineheight = -canvas.textFont.getHeight(), filledWidth = canvas.imageWidth(22) / 2, filledHeight = canvas.imageHeight(22), offsettop = (canvas.screenW - filledWidth) / 2;
        // The left half of image 22 goes 7 pixels below the top edge.
        canvas.bufGraphics.setClip(offsettop, 7, filledWidth, filledHeight);
        canvas.drawImageAt(22, offsettop, 7, Graphics.TOP | Graphics.LEFT);
        // The bottom copy keeps the same clip width but shifts the image left by filledWidth, so
        // the right half of image 22 shows at the bottom.
        canvas.bufGraphics.setClip(offsettop, canvas.screenH - 7 - filledHeight, filledWidth, filledHeight);
        canvas.drawImageAt(22, offsettop - filledWidth, canvas.screenH - 7 - filledHeight, Graphics.TOP | Graphics.LEFT);
        while (!isEnd) {
            canvas.resumeGame();
            fillBand(canvas.imageHeight(20), canvas.screenH - 2 * canvas.imageHeight(20) + 1);
            canvas.bufGraphics.setColor(0x481D33);
            // Lines are 20 pixels apart whatever the font height. The screen ends when the top of
            // the last line lies above minus the font height, that is when the last line has
            // scrolled away.
            for (int s = 0; s < textLines.length; s++) {
                if (ypos + s * 20 >= lineheight) {
                    if (ypos + s * 20 < canvas.screenH) {
                        canvas.bufGraphics.drawString(textLines[s], canvas.centerX, ypos + s * 20, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                if ((s == textLines.length - 1) && (ypos + s * 20 < lineheight)) {
                    isEnd = true;
                }
            }
            // scrollStep is pixels per frame. It is 2 by default, rises to 5 while down is held and
            // falls to -5 while up is held, which scrolls backwards.
            ypos -= scrollStep;
            // Fire or 5 ends the screen at once; the keys are cleared so the press does not also
            // act in the menu that polls them next.
            if (canvas.isKeyHeld(Canvas.KEY_NUM5) || canvas.isKeyHeld(canvas.keyFire)) {
                canvas.clearAllKeys();
                isEnd = true;
            } else if (canvas.isKeyHeld(Canvas.KEY_NUM2) || canvas.isKeyHeld(canvas.keyUp) || canvas.isKeyHeld(canvas.gameUp)) {
                // Up or down only set a flag; the step changes by one per pass below, so going
                // from 2 to 5 takes three passes.
                slowDown = true;
            } else if (canvas.isKeyHeld(Canvas.KEY_NUM8) || canvas.isKeyHeld(canvas.keyDown) || canvas.isKeyHeld(canvas.gameDown)) {
                speedUp = true;
            } else if (canvas.isKeyHeld(Canvas.KEY_POUND)) {
                canvas.clearKey(Canvas.KEY_POUND);
                // The pound key toggles sound between off and level 40 and stops or restarts slot
                // 3 to match.
                canvas.soundLevel = canvas.soundLevel > 0 ? 0 : 40;
                if (canvas.soundLevel == 0) {
                    canvas.stopSound(3);
                } else {
                    canvas.playSound(3, 1, canvas.soundLevel, 100);
                }
            } else {
                // No key held: keys are cleared and the scroll returns to its default of 2 pixels
                // per pass.
                canvas.clearAllKeys();
                // Reset default values.
                slowDown = false;
                speedUp = false;
                scrollStep = 2;
            }
            // speedUp is checked first, so it wins when both flags are set, as happens when down
            // is pressed before up has been released for a pass.
            if (speedUp) {
                if (scrollStep < 5) {
                    scrollStep++;
                }
            } else {
                if (slowDown) {
                    if (scrollStep > -5) {
                        scrollStep--;
                    }
                }
            }
            canvas.repaintCanvas();
            canvas.frameDelay(150);
        }
        // The wrapped text is dropped with a collection and an empty frame is shown; the menus
        // draw their rows over it without drawing the frame again.
        System.gc();
        canvas.clearScreen();
        drawFrame();
        canvas.repaintCanvas();
    }

    /**
     * Runs a four-entry menu over the frame and returns on resume, save or a confirmed restart. It
     * sets busy false while open and true on leaving, swaps the HUD images for the menu images and
     * back, and ends by loading track 1.
     */
    public final void runSettings() {
        playMusic(3);
        canvas.playSound(3, 1, canvas.soundLevel, 100);
        busy = false;
        // max is the entry count; the marker starts at half of centerX and may slide right as far
        // as screenW.
        int max = 4, selind = 0, maxOffset = canvas.screenW, returnOffset = canvas.centerX >> 1, offset = returnOffset;
        boolean end = false, isLeft = true;
        canvas.unloadHudImages();
        loadImages(true);
        int[] ypos = new int[4];
        // These are indices into canvas.texts for the four entries.
        int[] entryTexts = {20, 26, 24, 25};
        int rowHeight = (canvas.screenH - 3 * canvas.imageHeight(20)) / max;
        for (int s = 0; s < 4; s++) {
            // Rows share the height left after three corner heights. With height 300 and a corner
            // 20 high, rowHeight is 60 and the rows start at 32, 94, 156 and 218.
            ypos[s] = 12 + canvas.imageHeight(20) + s * (rowHeight + 2);
        }
        canvas.clearScreen();
        // The frame is drawn on the first pass and again only after a declined restart; the help
        // screen already ends by drawing an empty frame.
        boolean redraw = true;
        canvas.startTimer();
        while (!end) {
            canvas.resumeGame();
            if (redraw) {
                drawFrame();
                redraw = false;
            }
            for (int s = 0; s < 4; s++) {
                canvas.drawBitmapText(canvas.bufGraphics, canvas.centerX, ypos[s], canvas.texts[entryTexts[s]], 1, 0, 0);
            }
            drawSeparator(offset, ypos[selind]);
            canvas.repaintCanvas();
            canvas.frameDelay(100);
            if (canvas.isKeyHeld(Canvas.KEY_NUM5) || canvas.isKeyHeld(canvas.keyFire)) {
                canvas.clearAllKeys();
                switch (selind) {
                    case 0: {
                        // Resume sets both canvas timestamps to the current time before leaving.
                        canvas.lastBobTime = canvas.lastSlotTime = System.currentTimeMillis();
                        end = true;
                        break;
                    }
                    case 1: {
                        // Save also closes the menu, so play goes on right after saving.
                        saveGame();
                        end = true;
                        break;
                    }
                    case 2: {
                        showTextScreen(1);
                        break;
                    }
                    case 3: {
                        // A confirmed restart sets gameOver and closes the menu; a refusal keeps
                        // the menu open and redraws its frame.
                        canvas.gameOver = canvas.askRestart();
                        end = canvas.gameOver;
                        redraw = !end;
                        break;
                    }
                }
            } else if (canvas.isKeyHeld(Canvas.KEY_NUM8) || canvas.isKeyHeld(canvas.keyDown) || canvas.isKeyHeld(canvas.gameDown)) {
                canvas.clearKey(Canvas.KEY_NUM8);
                canvas.clearKey(canvas.keyDown);
                canvas.clearKey(canvas.gameDown);
                // Moving wraps around: down from entry 3 goes to 0 and up from 0 goes to 3,
                // because max is added before the modulo. Each move restarts the marker at
                // returnOffset moving right.
                selind = (selind + 1) % max;
                offset = returnOffset;
                isLeft = true;
            } else if (canvas.isKeyHeld(Canvas.KEY_NUM2) || canvas.isKeyHeld(canvas.keyUp) || canvas.isKeyHeld(canvas.gameUp)) {
                canvas.clearKey(Canvas.KEY_NUM2);
                canvas.clearKey(canvas.keyUp);
                canvas.clearKey(canvas.gameUp);
                selind = (selind - 1 + max) % max;
                offset = returnOffset;
                isLeft = true;
            } else if (canvas.isKeyHeld(Canvas.KEY_POUND)) {
                canvas.clearKey(Canvas.KEY_POUND);
                canvas.soundLevel = canvas.soundLevel > 0 ? 0 : 40;
                if (canvas.soundLevel == 0) {
                    canvas.stopSound(3);
                } else {
                    canvas.playSound(3, 1, canvas.soundLevel, 100);
                }
            }
            // The marker bounces: while isLeft is true it moves 5 pixels right per pass until past
            // screenW, then 5 left until below -90. Example with centerX 100: it goes 50, 55 and
            // on to 200, then 205 is over and becomes 195 moving left. At -90 the 100-pixel marker
            // ends at x 9, left of the clip starting at 10, so it is fully hidden before it turns.
            if (isLeft) {
                offset += 5;
                if (offset > maxOffset) {
                    offset -= 10;
                    isLeft = false;
                }
            } else {
                offset -= 5;
                if (offset < -90) {
                    offset += 10;
                    isLeft = true;
                }
            }
        }
        // Leaving restores the HUD images and asks the canvas to redraw its screen.
        unloadImages(true);
        canvas.loadHudImages();
        canvas.needRedraw = true;
        busy = true;
        canvas.stopSound(3);
        playMusic(1);
    }

    /**
     * Little-endian helpers for the save record.
     */
    public final int readInt(byte[] in) {
        // Builds the int from the highest byte down, adding 256 to a negative byte so each counts
        // as 0 to 255. Example: bytes 44, 1, 0, 0 give 1 * 256 + 44 = 300, and four bytes of -1
        // give 0xFFFFFFFF, which is -1, so negative values written by writeInt read back
        // unchanged.
        int data = 0;
        if (in[readPos + 3] < 0) {
            data += in[readPos + 3] + 256;
        } else {
            data += in[readPos + 3];
        }
        data <<= 8;
        if (in[readPos + 2] < 0) {
            data += in[readPos + 2] + 256;
        } else {
            data += in[readPos + 2];
        }
        data <<= 8;
        if (in[readPos + 1] < 0) {
            data += in[readPos + 1] + 256;
        } else {
            data += in[readPos + 1];
        }
        data <<= 8;
        if (in[readPos] < 0) {
            data += in[readPos] + 256;
        } else {
            data += in[readPos];
        }
        // Moves the shared cursor past the four bytes, so successive calls read consecutive
        // fields.
        readPos += 4;
        return data;
    }
    /**
     * Writes the low byte first, matching readInt, and returns the position after the four bytes
     * so calls can be chained. Example: 300 is stored as 44, 1, 0, 0.
     */
    public final int writeInt(int data, byte[] out, int pos) {
        out[pos] = (byte)(data);
        out[pos + 1] = (byte)(data >> 8);
        out[pos + 2] = (byte)(data >> 16);
        out[pos + 3] = (byte)(data >> 24);
        return pos + 4;
    }
    /**
     * One byte, 1 for true and 0 for false; returns the next position.
     */
    private int writeBoolean(boolean in, byte[] out, int pos) {
        out[pos] = (byte)(in ? 1 : 0);
        return pos + 1;
    }
    /**
     * Any nonzero byte reads as true.
     */
    private boolean readBoolean(byte[] in) {
        readPos += 1;
        if (in[readPos - 1] == 0) {
            return false;
        }
        return true;
    }
    /**
     * Writes the progress as one fixed-size record. The layout is level, lives and barCur as ints,
     * then per slot two booleans and two ints, then carrying, the suitcase column and row, the
     * spawn column and row, and one boolean per level; loadGame must read the same fields in the
     * same order. With 5 slots and 4 levels it uses 29 + 50 + 4 = 83 of the 2048 bytes, the rest
     * staying zero.
     */
    public final void saveGame() {
        try {
            // The old store is deleted first, so the record added below becomes the newest one,
            // which is the one loadGame reads.
            if (hasSave()) {
                RecordStore.deleteRecordStore(recordStoreName);
            }
        } catch (Exception e) {
        }
        RecordStore recordStore = null;
        byte[] data = new byte[recordSize];
        try {
            // true creates the store again after the delete.
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
        } catch (Exception e) {
        }
        int pos = 0;
        pos = writeInt(canvas.level, data, pos);
        pos = writeInt(canvas.lives, data, pos);
        pos = writeInt(canvas.barCur, data, pos);
        // Each slot takes 10 bytes: two flag bytes and two ints.
        for (int s = 0; s < canvas.slotCount; s++) {
            pos = writeBoolean(canvas.slotActive[s], data, pos);
            pos = writeBoolean(canvas.slotPicked[s], data, pos);
            pos = writeInt(canvas.slotCols[s], data, pos);
            pos = writeInt(canvas.slotRows[s], data, pos);
        }
        pos = writeBoolean(canvas.carrying, data, pos);
        pos = writeInt(canvas.suitcaseCol, data, pos);
        pos = writeInt(canvas.suitcaseRow, data, pos);
        // The hero's current screen position is converted to tile coordinates and stored in the
        // canvas spawn fields before they are written, so the saved spawn is where the hero
        // stands.
        canvas.spawnCol = canvas.tileMap.screenToRow(canvas.hero.posX, canvas.hero.posY);
        canvas.spawnRow = canvas.tileMap.screenToCol(canvas.hero.posX, canvas.hero.posY);
        pos = writeInt(canvas.spawnCol, data, pos);
        pos = writeInt(canvas.spawnRow, data, pos);
        for (int s = 0; s < canvas.levelCount; s++) {
            pos = writeBoolean(canvas.levelSolved[s], data, pos);
        }
        // Any failure here, including a store that did not open and is still null, is caught and
        // no record is written.
        try {
            recordId = recordStore.addRecord(data, 0, recordSize);
            recordStore.setRecord(recordId, data, 0, recordSize);
        } catch (Exception e) {
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }
    /**
     * Reads the newest record into the canvas in the order saveGame wrote it, then starts the
     * saved level with continuing set.
     */
    public final void loadGame() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
        } catch (Exception e) {
        }
        byte[] record = null;
        // Any exception stops reading; fields read before it keep their new values and the rest
        // keep whatever the canvas held.
        try {
            // getNextRecordID() - 1 is the id of the last record added; readPos must be 0 before
            // the first field is read.
            recordId = recordStore.getNextRecordID() - 1;
            record = recordStore.getRecord(recordId);
            readPos = 0;
            canvas.level = readInt(record);
            canvas.lives = readInt(record);
            canvas.barCur = readInt(record);
            for (int s = 0; s < canvas.slotCount; s++) {
                canvas.slotActive[s] = readBoolean(record);
                canvas.slotPicked[s] = readBoolean(record);
                canvas.slotCols[s] = readInt(record);
                canvas.slotRows[s] = readInt(record);
            }
            canvas.carrying = readBoolean(record);
            canvas.suitcaseCol = readInt(record);
            canvas.suitcaseRow = readInt(record);
            canvas.spawnCol = readInt(record);
            canvas.spawnRow = readInt(record);
            for (int s = 0; s < canvas.levelCount; s++) {
                canvas.levelSolved[s] = readBoolean(record);
            }
        } catch (Exception e) {
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        // Shows the level title, drops the menu images including image 22, and plays the saved
        // level as a continued game.
        canvas.showLevelTitle(0);
        unloadImages(true);
        playGame(canvas.level, true);
    }
    /**
     * Reports whether the store exists and holds at least one record; opening with false throws
     * for a missing store, which leaves nrec at 0 and gives false.
     */
    public final boolean hasSave() {
        RecordStore store = null;
        int nrec = 0;
        try {
            store = RecordStore.openRecordStore(recordStoreName, false);
            nrec = store.getNumRecords();
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        if (nrec > 0) {
            return true;
        }
        return false;
    }

    /**
     * Five-entry main menu over the frame, with entries new game, load, credits, help and exit
     * taken from canvas.texts[21] to canvas.texts[25]. It returns after Exit or after a game,
     * since playGame always leaves gameOver true.
     */
    public final void runMainMenu() {
        playMusic(3);
        canvas.playSound(3, 1, canvas.soundLevel, 100);
        int max = 5, selind = 0, maxOffset = canvas.screenW, returnOffset = canvas.centerX >> 1, offset = returnOffset;
        boolean isEnd = false, isLeft = true;
        // Checked once per menu visit, so a save made during a game is seen on the next visit.
        saveAvailable = hasSave();
        canvas.startTimer();
        loadImages(true);
        // Prints the used heap once per menu visit.
        drawHeapInfo(canvas.bufGraphics);
        int[] ypos = new int[5];
        int rowHeight = (canvas.screenH - 2 * canvas.imageHeight(20)) / max;
        for (int s = 0; s < 5; s++) {
            // With height 300 and corners 20 high, rowHeight is 52 and the rows start at 22, 76, 130,
            // 184 and 238.
            ypos[s] = 2 + canvas.imageHeight(20) + s * (rowHeight + 2);
        }
        canvas.clearScreen();
        drawFrame();
        canvas.repaintCanvas();
        while (!isEnd) {
            canvas.resumeGame();
            // Rows and the marker are drawn on every pass; the frame itself is drawn once before
            // the loop, and the text screens end by drawing it again.
            for (int s = 0; s < 5; s++) {
                canvas.drawBitmapText(canvas.bufGraphics, canvas.centerX, ypos[s], canvas.texts[21 + s], 1, 0, 0);
            }
            drawSeparator(offset, ypos[selind]);
            canvas.repaintCanvas();
            canvas.frameDelay(100);
            if (canvas.isKeyHeld(Canvas.KEY_NUM5) || canvas.isKeyHeld(canvas.keyFire)) {
                canvas.clearAllKeys();
                switch (selind) {
                    case 0: {
                        canvas.stopSound(3);
                        playMusic(1);
                        canvas.showLevelTitle(0);
                        unloadImages(true);
                        // New game: slot positions are set to -1 before playGame(0, false), so
                        // none carry over from an earlier game.
                        for (int s = 0; s < canvas.slotCount; s++) {
                            canvas.slotCols[s] = -1;
                            canvas.slotRows[s] = -1;
                        }
                        playGame(0, false);
                        playMusic(3);
                        canvas.playSound(3, 1, canvas.soundLevel, 100);
                        // playGame sets gameOver, so the menu ends after the game and mainLoop
                        // shows the title.
                        isEnd = canvas.gameOver;
                        break;
                    }
                    case 1: {
                        canvas.stopSound(3);
                        playMusic(1);
                        // loadGame plays the saved game itself before returning here.
                        loadGame();
                        playMusic(3);
                        canvas.playSound(3, 1, canvas.soundLevel, 100);
                        isEnd = canvas.gameOver;
                        break;
                    }
                    case 2: {
                        showTextScreen(0);
                        break;
                    }
                    case 3: {
                        showTextScreen(1);
                        break;
                    }
                    case 4: {
                        // Exit sets both flags, so mainLoop leaves its loop without showing the
                        // title.
                        isEnd = true;
                        exitRequested = true;
                        break;
                    }
                }
            } else if (canvas.isKeyHeld(Canvas.KEY_NUM8) || canvas.isKeyHeld(canvas.keyDown) || canvas.isKeyHeld(canvas.gameDown)) {
                canvas.clearKey(Canvas.KEY_NUM8);
                canvas.clearKey(canvas.keyDown);
                canvas.clearKey(canvas.gameDown);
                // Example: down from entry 0 lands on 1 and, with no save, moves on to 2.
                selind = (selind + 1) % max;
                // Skip the load entry if there is no saved game.
                if (selind == 1) {
                    if (!saveAvailable) {
                        selind = (selind + 1) % max;
                    }
                }
                offset = returnOffset;
                isLeft = true;
            } else if (canvas.isKeyHeld(Canvas.KEY_NUM2) || canvas.isKeyHeld(canvas.keyUp) || canvas.isKeyHeld(canvas.gameUp)) {
                canvas.clearKey(Canvas.KEY_NUM2);
                canvas.clearKey(canvas.keyUp);
                canvas.clearKey(canvas.gameUp);
                // Up skips the load entry too: from 2 it goes to 1 and then on to 0 when there is
                // no save.
                selind = (selind - 1 + max) % max;
                if (selind == 1) {
                    if (!saveAvailable) {
                        selind = (selind - 1 + max) % max;
                    }
                }
                offset = returnOffset;
                isLeft = true;
            } else if (canvas.isKeyHeld(Canvas.KEY_POUND)) {
                canvas.clearKey(Canvas.KEY_POUND);
                canvas.soundLevel = canvas.soundLevel > 0 ? 0 : 40;
                if (canvas.soundLevel == 0) {
                    canvas.stopSound(3);
                } else {
                    canvas.playSound(3, 1, canvas.soundLevel, 100);
                }
            }
            if (isLeft) {
                offset += 5;
                if (offset > maxOffset) {
                    offset -= 10;
                    isLeft = false;
                }
            } else {
                offset -= 5;
                if (offset < -90) {
                    offset += 10;
                    isLeft = true;
                }
            }
        }
        // Track 3 is stopped whenever the menu is left.
        canvas.stopSound(3);
    }

    /**
     * Image 20 is the frame corner and 21 sets the marker height and title spacing; 22, the top
     * and bottom image of the text screens, is loaded only for menus.
     */
    public final void loadImages(boolean menu) {
        canvas.loadBobImage(20, "c1");
        canvas.loadBobImage(21, "f");
        if (menu) {
            canvas.loadBobImage(22, "a");
        }
    }
    /**
     * Clears the same slots that loadImages fills for the same flag and requests a collection.
     */
    public final void unloadImages(boolean menu) {
        canvas.images[20] = null;
        canvas.images[21] = null;
        if (menu) {
            canvas.images[22] = null;
        }
        System.gc();
    }

    /**
     * Pauses the canvas before telling the platform the MIDlet is paused.
     */
    public final void pauseApp() {
        canvas.pauseGame();
        notifyPaused();
    }

    /**
     * Blocks the calling thread until '*' is held, checking every 100 ms. repaint followed by
     * serviceRepaints shows the pending screen first. If sound slot 3 was playing it is stopped
     * and restarted afterwards at the current soundLevel.
     */
    public final void waitForKey() {
        canvas.repaint();
        canvas.serviceRepaints();
        boolean continueKeyPressed = false, soundPlaying = false;
        // The assignment inside the condition both records and tests whether slot 3 was playing.
        if (soundPlaying = canvas.isPlaying(3)) {
            canvas.stopSound(3);
        }
        while (!continueKeyPressed) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            continueKeyPressed |= canvas.isKeyHeld(Canvas.KEY_STAR);
        }
        canvas.clearAllKeys();
        // Clears the canvas pause flag; the game screen is redrawn only while busy is set.
        canvas.paused = false;
        if (busy) {
            canvas.refreshScreen(true);
        }
        if (soundPlaying) {
            canvas.playSound(3, 1, canvas.soundLevel, 100);
        }
    }

    /**
     * Computes the used heap as total minus free memory after a collection and prints it in
     * thousands of bytes. Example: 1,500,000 total and 600,000 free print "Heap: 900". The font
     * and colour set here stay on the graphics passed in.
     */
    public final void drawHeapInfo(Graphics backbuffer) {
        backbuffer.setClip(0, 0, canvas.screenW, canvas.screenH);
        backbuffer.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        backbuffer.setColor(0xFFCC00);
        System.gc();
        int total = (int)Runtime.getRuntime().totalMemory(), free = (int)Runtime.getRuntime().freeMemory(), usedBytes = total - free;
        String used = "" + (usedBytes / 1000);
        System.out.println("Heap: " + used);
    }

    // Mandatory methods.
    public void startApp() {
        // Makes the canvas the visible screen; an exception from setCurrent is ignored.
        try {
            display.setCurrent(canvas);
        } catch (Exception e) {
        }
        started = true;
        // Keys held before startApp ran are dropped.
        canvas.clearAllKeys();
    }
    /**
     * Only notifies the platform and ignores unconditional; mainLoop calls it itself after Exit.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Lets the user pick a language on a rotating wheel.
     * @return The number of the chosen language, 1 to 6 (E, I, F, D, S, P).
     */
    public final int selectLanguage() {
        // chosen stays 0 until fire is pressed on an enabled language while the wheel is still,
        // which is the only way out of the loop, so the result is always 1 to 6.
        int chosen = 0, currentCntLan = 0;
        // initTrig is called before the loop reads sinTable and cosTable for the icon positions.
        canvas.initTrig();
        canvas.clearAllKeys();
        boolean isDone = false;
        int[] posx = new int[6], posy = new int[6];
        // Six languages 60 degrees apart; the wheel starts at 90 degrees, which selects language
        // 1.
        int wheelAngle = 90, turnSpeed = 0, requiredAngle = 90, step = 60;
        while (!isDone) {
            // Rotate the wheel and stop once it has turned by one step.
            wheelAngle = (wheelAngle + 360 + turnSpeed) % 360;
            // The wheel stops once it has turned a whole multiple of step away from requiredAngle,
            // the angle where the turn began; adding 360 above keeps the angle within 0 to 359
            // when turning left. Example: from 90 turning right by 6 per pass, 96 gives (96 + 60 -
            // 90) % 60 = 6 and goes on, while 150 gives 0 and stops after ten passes.
            if ((turnSpeed != 0) && ((wheelAngle + step - requiredAngle) % step == 0)) {
                turnSpeed = 0;
            }
            // Maps the angle to a language number: 90 gives (9 - 2) % 6 = 1, 150 gives 0, which
            // becomes 6, and 30 gives 2. While turning it follows the intermediate angle.
            currentCntLan = (9 - ((wheelAngle / step) + 1)) % 6;
            // fit calculated index into array of languages in languageCodes[]
            if (currentCntLan == 0) {
                currentCntLan = 6;
            }

            // Input handling.
            if (canvas.isKeyHeld(canvas.keyLeft) || canvas.isKeyHeld(canvas.keyUp)) {
                // A new turn starts only while the wheel is still, and remembers the current angle
                // as its start.
                if (turnSpeed == 0) {
                    turnSpeed = -rotationSpeed;
                    requiredAngle = wheelAngle;
                }
                canvas.clearKey(canvas.keyLeft);
                canvas.clearKey(canvas.keyUp);
            } else if (canvas.isKeyHeld(canvas.keyRight) || canvas.isKeyHeld(canvas.keyDown)) {
                if (turnSpeed == 0) {
                    turnSpeed = rotationSpeed;
                    requiredAngle = wheelAngle;
                }
                canvas.clearKey(canvas.keyRight);
                canvas.clearKey(canvas.keyDown);
            } else if (canvas.isKeyHeld(canvas.keyFire)) {
                canvas.clearKey(canvas.keyFire);
                // Fire is ignored while the wheel turns and on a disabled language.
                if (turnSpeed == 0) {
                    if (languageEnabled[currentCntLan - 1]) {
                        // Only quit if not rotating anymore and chosen language is enabled.
                        chosen = currentCntLan;
                        isDone = true;
                    }
                }
            }

            // Draw frame each frame!
            canvas.bufGraphics.setColor(207, 132, 171);
            // The whole screen is filled with the background each pass before the icons, erasing
            // the previous wheel.
            canvas.bufGraphics.drawRect(0, 0, canvas.screenW, canvas.screenH);
            canvas.bufGraphics.fillRect(0, 0, canvas.screenW, canvas.screenH);
            for (int i = 0; i < 6; i++) {
                // Calculate position of available languages.
                posx[i] = (wheelAngle + i * step) % 360;
                posy[i] = (wheelAngle + i * step) % 360;
                posx[i] = canvas.centerX - 10 + (canvas.sinTable[posx[i]] >> 2);
                posy[i] = canvas.centerY - 5 + (canvas.cosTable[posy[i]] >> 2);
                // Draw the icons of all languages.
                if (languageEnabled[i]) {
                    // drawIcon gets i + 1, so icon numbers match the 1-based language numbers.
                    canvas.drawIcon((i + 1), posx[i], posy[i], 1);
                } else {
                    canvas.bufGraphics.setColor(0xffffff);
                    canvas.bufGraphics.drawRect(posx[i], posy[i], 15, 10);
                }
            }
            // A fixed 15 by 10 outline in colors[colorIndex], the size of an icon box, is drawn 32
            // pixels below the centre icon origin.
            canvas.bufGraphics.setColor(colors[colorIndex]);
            canvas.bufGraphics.drawRect(canvas.centerX - 10, canvas.centerY - 5 + 32, 15, 10);
            canvas.bufGraphics.setColor(0xffffff);
            // The current language's name is written above that outline only when the language is
            // enabled.
            if (languageEnabled[currentCntLan - 1]) {
                canvas.bufGraphics.drawString(languageNames[currentCntLan - 1], canvas.centerX, canvas.centerY - 5, Graphics.TOP | Graphics.HCENTER);
            }
            canvas.repaintCanvas();
            canvas.frameDelay(100);
        }
        return chosen;
    }
}
