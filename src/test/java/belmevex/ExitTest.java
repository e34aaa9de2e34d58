package belmevex;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void quitInTheMainMenuEndsTheMidlet() {
        Phone phone = Phone.start();
        toMainMenu(phone);
        assertSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        // up from the first entry wraps to the last, Quit
        tap(phone, Phone.UP);
        tap(phone, Phone.FIRE);
        phone.waitFor("the game thread to end", () -> !phone.midlet.thread.isAlive());
        assertTrue(phone.midlet.exitRequested);
        // notifyDestroyed: the emulator has dropped the MIDlet and started its launcher
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    /** Past the splash, English on the wheel, to the main menu. */
    private static void toMainMenu(Phone phone) {
        phone.waitIn("waitForKeyCode");
        tap(phone, Canvas.KEY_NUM0);
        phone.waitIn("selectLanguage");
        tap(phone, Phone.FIRE);
        phone.waitIn("runMainMenu");
    }

    /**
     * Holds a key until the game has taken it: every loop clears the keys it acts on, and a loop
     * that is slow under load could miss a short press.
     */
    private static void tap(Phone phone, int key) {
        phone.pressUntil(key, "the game to take key " + key, () -> !phone.canvas.isKeyHeld(key));
    }
}
