package belmevex;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundToggleTest {
    @Test
    public void poundTogglesTheSoundInTheMenusAndOnTheTextScreens() {
        Phone phone = Phone.start();
        toMainMenu(phone);
        toggleTwice(phone);
        // Credits
        tap(phone, Phone.DOWN);
        tap(phone, Phone.FIRE);
        phone.waitIn("showTextScreen");
        toggleTwice(phone);
        tap(phone, Canvas.KEY_NUM5);
        phone.waitFor("the main menu", () -> !phone.in("showTextScreen"));
        // the game's own menu, from a new game
        tap(phone, Phone.UP);
        tap(phone, Phone.FIRE);
        phone.waitIn("runLoop");
        tap(phone, Phone.SOFT_RIGHT);
        phone.waitIn("runSettings");
        toggleTwice(phone);
    }

    /** # turns the sound off, # turns it back on at level 40. */
    private static void toggleTwice(Phone phone) {
        tap(phone, Canvas.KEY_POUND);
        phone.waitFor("the sound to go off", () -> phone.canvas.soundLevel == 0);
        tap(phone, Canvas.KEY_POUND);
        phone.waitFor("the sound to come back on", () -> phone.canvas.soundLevel == 40);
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
