package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class ExitsTest {
    @Test
    public void exitsLeadThroughFourLevelsToTheEndingAndBackToTheMenu() {
        Phone phone = Phone.start();
        GameCanvas c = phone.canvas;
        phone.toMainMenu().newGame();
        // Level 0: left along row 11 over item, suitcase, item and both switch candidates to
        // (11,14), in front of the 127.
        phone.playTo(11, 14);
        assertEquals(1, c.level);
        assertArrayEquals(new int[] {15, 11}, phone.settle());
        phone.playTo(7, 11); // up over item and switch candidates to the lid's hole
        assertEquals(2, c.level);
        assertArrayEquals(new int[] {9, 13}, phone.settle());
        phone.playTo(1, 13); // up over item and switch candidates to a door
        assertEquals(3, c.level);
        assertArrayEquals(new int[] {27, 12}, phone.settle());
        phone.playTo(27, 22);
        phone.playTo(11, 22);
        phone.walk(Phone.LEFT); // only turns: facing the 127 runs the ending
        phone.waitIn("playEnding");
        phone.waitFor("the end title", () -> phone.in("drawTitle") && phone.in("waitForKeyCode"));
        assertEquals("end title 33: THE END in yellow glyphs", 976, phone.count(0xFFFF00));
        phone.pressUntil(Phone.FIRE, "the main menu", () -> phone.in("runMainMenu"));

        phone.pressUntil(Phone.FIRE, "a second new game", () -> phone.in("runLoop"));
        assertEquals(0, c.level);
        assertEquals(3, c.lives);
        assertFalse("the ending's flag is cleared for the new game", c.endingReached);
        assertArrayEquals(new int[] {11, 26}, phone.settle());
        phone.playTo(11, 22);
        assertTrue("boarded the suitcase", c.carrying);
    }
}
