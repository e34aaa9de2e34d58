package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class SettingsMenuTest {
    @Test
    public void menuWrapsShowsHelpTogglesSoundAndContinuesWhereItWas() {
        Phone phone = toMainMenu(Phone.start());
        tap(phone, Phone.FIRE); // "new game"
        phone.waitIn("runLoop");
        GameCanvas c = phone.canvas;
        phone.walk(Phone.DOWN);
        phone.walk(Phone.DOWN); // off the spawn cell, down a free column
        String hud = sizes(c);

        tap(phone, Phone.SOFT_RIGHT);
        looping(phone, "runSettings");
        int[] cell = phone.cell();
        int bar = c.barCur;
        tap(phone, Phone.UP); // wraps from "continue" to "quit"
        tap(phone, Phone.DOWN); // and back to "continue"
        tap(phone, Phone.DOWN);
        tap(phone, Phone.DOWN); // "help"
        tap(phone, Phone.FIRE);
        phone.waitFor("the help text", () -> phone.in("showTextScreen") && phone.count(0x481D33) > 0);
        tap(phone, Phone.FIRE);
        looping(phone, "runSettings");

        tap(phone, '#');
        assertEquals(0, c.soundLevel);
        tap(phone, '#');
        assertEquals(40, c.soundLevel);

        tap(phone, Phone.UP);
        tap(phone, Phone.UP); // "continue"
        phone.waitFor("a drain interval of the bar spent in the menu",
                () -> System.currentTimeMillis() - c.lastSlotTime > c.fallDelay());
        long chosen = System.currentTimeMillis();
        tap(phone, Phone.FIRE);
        looping(phone, "runLoop");
        assertArrayEquals(cell, phone.cell());
        assertEquals("HUD images 20-22 (l0, i0, t)", hud, sizes(c));
        assertTrue("bar timers restarted", c.lastSlotTime >= chosen && c.lastBobTime >= chosen);
        assertEquals("bar after the menu", bar, c.barCur);
    }

    /** Sizes of images 20 to 22: the HUD's during play, the menu's in the menus. */
    private static String sizes(GameCanvas c) {
        String s = "";
        for (int i = 20; i < 23; i++) {
            s += c.images[i] == null ? "none " : c.images[i].getWidth() + "x" + c.images[i].getHeight() + " ";
        }
        return s;
    }

    /**
     * Past the splash and the language wheel (English) into the main menu's loop. Each key is held
     * until the game takes it, as a slow frame can miss a fixed-length press.
     */
    private static Phone toMainMenu(Phone phone) {
        phone.waitIn("waitForKeyCode");
        tap(phone, '0');
        looping(phone, "selectLanguage");
        tap(phone, Phone.FIRE);
        looping(phone, "runMainMenu");
        return phone;
    }

    /** Holds a key until the game has taken it (it clears a key it acts on), then lets it go. */
    private static void tap(Phone phone, int key) {
        phone.pressUntil(key, "the game to take key " + key, () -> !phone.canvas.isKeyHeld(key));
    }

    /** Waits until the game thread runs the loop of this method (it waits out a frame there). */
    private static void looping(Phone phone, String method) {
        phone.waitFor(method + "'s loop", () -> {
            StackTraceElement[] s = phone.midlet.thread.getStackTrace();
            for (int i = 0; i < s.length - 1; i++) {
                if (s[i].getClassName().startsWith("unnamed.") || s[i].getClassName().startsWith("belmevex.")) {
                    return s[i].getMethodName().equals("frameDelay") && s[i + 1].getMethodName().equals(method);
                }
            }
            return false;
        });
    }
}
