/*
 * Checks the splash: it waits for a key in initScreen with one fixed colour at pixel (1,1). A key
 * then leads to selectLanguage, where that pixel has another colour.
 */
package belmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashWaitsForAKeyThenTheLanguageWheel() {
        Phone phone = Phone.start();
        phone.waitIn("waitForKeyCode");
        Phone.sleep(500);
        assertTrue(phone.in("initScreen"));
        assertEquals(0xCC88AA, phone.rgb(1, 1));
        phone.press(Phone.FIRE);
        phone.waitIn("selectLanguage");
        Phone.sleep(300);
        assertEquals(0xCF84AB, phone.rgb(1, 1));
    }
}
