package belmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void upAndDownMoveOverTheEntriesSkippingLoadGameUntilASaveExists() throws Exception {
        Phone phone = Phone.start();
        toMainMenu(phone);
        // no save yet: down skips "Load game" and lands on "Credits"
        tap(phone, Phone.DOWN);
        tap(phone, Phone.FIRE);
        assertTextScreen(phone, "credits_E.txt");
        tap(phone, Canvas.KEY_NUM5);
        phone.waitFor("the menu", () -> !phone.in("showTextScreen"));
        // Help, Quit, wrap to New game, wrap back to Quit, Help
        tap(phone, Canvas.KEY_NUM8);
        tap(phone, Phone.DOWN);
        tap(phone, Phone.DOWN);
        tap(phone, Phone.UP);
        tap(phone, Canvas.KEY_NUM2);
        tap(phone, Canvas.KEY_NUM5);
        assertTextScreen(phone, "help_E.txt");
        tap(phone, Phone.FIRE);
        phone.waitFor("the menu", () -> !phone.in("showTextScreen"));
        // up from Credits skips "Load game" too: fire starts a new game
        tap(phone, Phone.UP);
        tap(phone, Phone.UP);
        tap(phone, Phone.FIRE);
        phone.waitIn("runLoop");
        assertFalse(phone.in("loadGame"));

        // the game's own save, then quit the game: back in the menu "Load game" follows "New game"
        tap(phone, Phone.SOFT_RIGHT);
        phone.waitIn("runSettings");
        tap(phone, Phone.DOWN);
        tap(phone, Phone.FIRE);
        phone.waitFor("the save", () -> !phone.in("runSettings"));
        tap(phone, Phone.SOFT_RIGHT);
        phone.waitIn("runSettings");
        tap(phone, Phone.DOWN);
        tap(phone, Phone.DOWN);
        tap(phone, Phone.DOWN);
        tap(phone, Phone.FIRE);
        phone.waitIn("askRestart");
        tap(phone, Phone.SOFT_LEFT);
        phone.waitIn("drawTitle");
        tap(phone, Canvas.KEY_NUM0);
        phone.waitIn("runMainMenu");
        tap(phone, Phone.DOWN);
        tap(phone, Phone.FIRE);
        phone.waitIn("loadGame");
    }

    /** The text screen is on and the MIDlet's text buffer holds this resource. */
    private static void assertTextScreen(Phone phone, String resource) throws Exception {
        phone.waitIn("showTextScreen");
        byte[] text = Files.readAllBytes(Paths.get("src/main/resources", resource));
        assertEquals(resource, new String(text, StandardCharsets.ISO_8859_1),
                new String(phone.midlet.buffer, 0, text.length, StandardCharsets.ISO_8859_1));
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
