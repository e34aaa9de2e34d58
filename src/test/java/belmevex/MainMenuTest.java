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
    public void upAndDownMoveOverTheEntriesAndWrapSkippingLoadGameWithoutASave() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        // no save yet: down skips "Load game" and lands on "Credits"
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTextScreen(phone, "credits_E.txt");
        phone.press(Canvas.KEY_NUM5);
        phone.waitFor("the menu", () -> !phone.in("showTextScreen"));
        // Help, Quit, wrap to New game, wrap back to Quit, Help
        phone.press(Canvas.KEY_NUM8);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.UP);
        phone.press(Canvas.KEY_NUM2);
        phone.press(Canvas.KEY_NUM5);
        assertTextScreen(phone, "help_E.txt");
        phone.press(Phone.FIRE);
        phone.waitFor("the menu", () -> !phone.in("showTextScreen"));
        // up from Credits skips "Load game" too: fire starts a new game
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitIn("runLoop");
        assertFalse(phone.in("loadGame"));
    }

    /** The text screen is on and the MIDlet's text buffer holds this resource. */
    private static void assertTextScreen(Phone phone, String resource) throws Exception {
        phone.waitIn("showTextScreen");
        byte[] text = Files.readAllBytes(Paths.get("src/main/resources", resource));
        assertEquals(resource, new String(text, StandardCharsets.ISO_8859_1),
                new String(phone.midlet.buffer, 0, text.length, StandardCharsets.ISO_8859_1));
    }
}
