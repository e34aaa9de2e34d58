/*
 * Checks the in-game settings menu from a game already under way: the cursor wraps at both ends,
 * help opens and closes, and # toggles the sound. Continue must then bring back the hero's cell,
 * the bar value and the images in slots 20 to 22. The test also checks that continue restarts the
 * bar timers.
 */
package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class SettingsMenuTest {
    @Test
    public void menuWrapsShowsHelpTogglesSoundAndContinuesWhereItWas() {
        Phone phone = Phone.start().toMainMenu();
        phone.newGame();
        GameCanvas c = phone.canvas;
        phone.walk(Phone.DOWN);
        phone.walk(Phone.DOWN); // off the spawn cell, down a free column
        // Taken during play so it can be compared after continue, since the menus put their own
        // images into these slots.
        String hud = sizes(c);

        phone.press(Phone.SOFT_RIGHT);
        phone.looping("runSettings");
        int[] cell = phone.cell();
        // The bar value on entering the menu; the assertion after continue needs it unchanged.
        int bar = c.barCur;
        phone.press(Phone.UP); // wraps from "continue" to "quit"
        phone.press(Phone.DOWN); // and back to "continue"
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN); // "help"
        phone.press(Phone.FIRE);
        phone.waitFor("the help text", () -> phone.in("showTextScreen") && phone.count(0x481D33) > 0);
        phone.press(Phone.FIRE);
        phone.looping("runSettings");

        phone.press('#');
        assertEquals(0, c.soundLevel);
        phone.press('#');
        assertEquals(40, c.soundLevel);

        phone.press(Phone.UP);
        phone.press(Phone.UP); // "continue"
        // The test stays in the menu longer than one fallDelay() past lastSlotTime. If continue
        // did not restart the timers, the bar would drain at once and fail the last assertion.
        phone.waitFor("a drain interval of the bar spent in the menu",
                () -> System.currentTimeMillis() - c.lastSlotTime > c.fallDelay());
        // Read before FIRE, so any timer that continue resets must be at least this value.
        long chosen = System.currentTimeMillis();
        phone.press(Phone.FIRE);
        phone.looping("runLoop");
        assertArrayEquals(cell, phone.cell());
        assertEquals("HUD images 20-22 (l0, i0, t)", hud, sizes(c));
        assertTrue("bar timers restarted", c.lastSlotTime >= chosen && c.lastBobTime >= chosen);
        assertEquals("bar after the menu", bar, c.barCur);
    }

    /** Sizes of images 20 to 22: the HUD's during play, the menu's in the menus. */
    private static String sizes(GameCanvas c) {
        // Each image adds "WxH " or "none ", so one string comparison covers all three slots.
        String s = "";
        for (int i = 20; i < 23; i++) {
            s += c.images[i] == null ? "none " : c.images[i].getWidth() + "x" + c.images[i].getHeight() + " ";
        }
        return s;
    }

}
