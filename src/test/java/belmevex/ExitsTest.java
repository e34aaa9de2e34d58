package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Actor;
import unnamed.GameCanvas;

public class ExitsTest {
    @Test
    public void exitsLeadThroughFourLevelsToTheEndingAndBackToTheMenu() {
        Phone phone = Phone.start();
        GameCanvas c = phone.canvas;
        // Keys are held until the game reads them: a busy machine may not look within a press.
        phone.waitIn("waitForKeyCode");
        phone.pressUntil(Canvas.KEY_NUM0, "the language wheel", () -> phone.in("selectLanguage"));
        phone.pressUntil(Phone.FIRE, "the main menu", () -> phone.in("runMainMenu"));
        phone.pressUntil(Phone.FIRE, "a new game", () -> phone.in("runLoop"));
        // Level 0: left along row 11 over item, suitcase, item and both switch candidates to
        // (11,14), in front of the 127.
        walkTo(phone, 11, 14);
        assertEquals(1, c.level);
        assertArrayEquals(new int[] {15, 11}, settle(phone));
        walkTo(phone, 7, 11); // up over item and switch candidates to the lid's hole
        assertEquals(2, c.level);
        assertArrayEquals(new int[] {9, 13}, settle(phone));
        walkTo(phone, 1, 13); // up over item and switch candidates to a door
        assertEquals(3, c.level);
        assertArrayEquals(new int[] {27, 12}, settle(phone));
        walkTo(phone, 27, 22);
        walkTo(phone, 11, 22);
        press(phone, Phone.LEFT); // only turns: facing the 127 runs the ending
        phone.waitIn("loseLife");
        phone.waitFor("the end title", () -> phone.in("drawTitle") && phone.in("waitForKeyCode"));
        assertEquals("end title 33: THE END in yellow glyphs", 976, phone.count(0xFFFF00));
        phone.pressUntil(Phone.FIRE, "the main menu", () -> phone.in("runMainMenu"));

        phone.pressUntil(Phone.FIRE, "a second new game", () -> phone.in("runLoop"));
        assertEquals(0, c.level);
        assertEquals(3, c.lives);
        assertFalse("the ending's flag is cleared for the new game", c.lostLevel);
        assertArrayEquals(new int[] {11, 26}, settle(phone));
        walkTo(phone, 11, 22);
        assertTrue("boarded the suitcase", c.carrying);
    }

    /**
     * Walks in a straight line to (r,c), saying yes to every question, and stops early when the
     * level or the lives change. A busy machine may let a press take two steps: the walk then
     * turns back.
     */
    private static void walkTo(Phone phone, int r, int c) {
        int level = phone.canvas.level, lives = phone.canvas.lives;
        for (int n = 0;; n++) {
            int[] at = settle(phone);
            if (phone.canvas.level != level || phone.canvas.lives != lives || at[0] == r && at[1] == c) {
                return;
            }
            if (n == 40) {
                throw new AssertionError("no way to " + r + "," + c + " from " + at[0] + "," + at[1]);
            }
            press(phone, at[0] != r ? (at[0] > r ? Phone.UP : Phone.DOWN) : (at[1] > c ? Phone.LEFT : Phone.RIGHT));
        }
    }

    /** Holds a walking key until the hero turns or steps, watching closely so it is let go at once. */
    private static void press(Phone phone, int key) {
        Actor h = phone.canvas.hero;
        int x = h.posX, y = h.posY, d = h.direction;
        long end = System.currentTimeMillis() + 20000;
        phone.canvas.keyPressed(key);
        try {
            while (h.posX == x && h.posY == y && h.direction == d) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the hero neither turned nor stepped");
                }
                Phone.sleep(2);
            }
        } finally {
            phone.canvas.keyReleased(key);
        }
    }

    /**
     * Waits for the next frame of play to end (or a question, answered yes, or an end title): a
     * step is drawn at the end of one frame and acted on (question, prompt, exit, hole) by the
     * next. Returns the hero's cell.
     */
    private static int[] settle(Phone phone) {
        long t = System.currentTimeMillis();
        phone.waitFor("the next frame", () -> phone.in("askChoice") || phone.in("drawTitle")
                || phone.canvas.now > t && phone.in("frameDelay") && !phone.in("slideBob"));
        if (phone.in("askChoice")) {
            phone.pressUntil(Phone.SOFT_LEFT, "a yes", () -> !phone.in("askChoice"));
            return settle(phone);
        }
        return phone.cell();
    }
}
