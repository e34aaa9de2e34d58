package belmevex;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void quitInTheMainMenuEndsTheMidlet() {
        Phone phone = Phone.start();
        phone.toMainMenu();
        assertSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        // up from the first entry wraps to the last, Quit
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitFor("the game thread to end", () -> !phone.midlet.thread.isAlive());
        assertTrue(phone.midlet.exitRequested);
        // notifyDestroyed: the emulator has dropped the MIDlet and started its launcher
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

}
