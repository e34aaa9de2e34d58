/*
 * Checks that # toggles the sound in three places: the main menu, the credits text screen and the
 * in-game settings menu reached from a new game. Each place gets two presses, which must give
 * sound level 0 and then 40.
 */
package belmevex;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundToggleTest {
    @Test
    public void poundTogglesTheSoundInTheMenusAndOnTheTextScreens() {
        Phone phone = Phone.start();
        phone.toMainMenu();
        toggleTwice(phone);
        // Credits
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitIn("showTextScreen");
        toggleTwice(phone);
        // 5 leaves the text screen; the main menu is back once it has gone.
        phone.press(Canvas.KEY_NUM5);
        phone.waitFor("the main menu", () -> !phone.in("showTextScreen"));
        // the game's own menu, from a new game
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitIn("runLoop");
        phone.press(Phone.SOFT_RIGHT);
        phone.waitIn("runSettings");
        toggleTwice(phone);
    }

    /** # turns the sound off, # turns it back on at level 40. */
    private static void toggleTwice(Phone phone) {
        phone.press(Canvas.KEY_POUND);
        phone.waitFor("the sound to go off", () -> phone.canvas.soundLevel == 0);
        phone.press(Canvas.KEY_POUND);
        phone.waitFor("the sound to come back on", () -> phone.canvas.soundLevel == 40);
    }

}
