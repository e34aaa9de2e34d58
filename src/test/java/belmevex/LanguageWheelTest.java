package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LanguageWheelTest {
    // The colour of each flag two pixels into the marker box at the bottom of the wheel.
    static final int ITALIAN = 0x00BE00, FRENCH = 0x0000E6, GERMAN = 0x000000, WHEEL = 0xCF84AB;

    @Test
    public void theWheelTurnsOneLanguageEachWayAndFireChoosesTheOneUnderTheMarker() throws Exception {
        Phone phone = Phone.start();
        phone.midlet.languageEnabled[0] = false; // English switched off
        phone.waitIn("waitForKeyCode");
        phone.press(Canvas.KEY_NUM0);
        phone.waitIn("selectLanguage");
        // English, disabled, sits under the marker as an empty box and fire does not choose it
        phone.press(Phone.FIRE);
        assertTrue(phone.in("selectLanguage"));
        assertEquals(WHEEL, marker(phone));

        turn(phone, Phone.LEFT, ITALIAN);
        turn(phone, Phone.UP, FRENCH);
        turn(phone, Phone.UP, GERMAN);
        turn(phone, Phone.DOWN, FRENCH);
        turn(phone, Phone.RIGHT, ITALIAN);
        phone.press(Phone.FIRE);

        phone.waitIn("runMainMenu");
        assertEquals(2, phone.midlet.language);
        assertArrayEquals(Files.readAllLines(Paths.get("src/main/resources/menuTexts_I.txt"),
                StandardCharsets.ISO_8859_1).toArray(), phone.canvas.texts);
        // read as the menu texts are: an empty line keeps its own entry, so the indices after it hold
        assertArrayEquals(new String[] {"a", "", "b"},
                phone.midlet.readLines(phone.midlet.loadText("/emptyLine.txt", -1L, -1L), true, -1, null));
    }

    /** One press turns the wheel one language on, and it stays there. */
    private static void turn(Phone phone, int key, int flag) {
        phone.press(key);
        phone.waitFor("the wheel to bring " + Integer.toHexString(flag) + " under the marker", () -> marker(phone) == flag);
        Phone.sleep(400);
        assertEquals("the wheel stopped on " + Integer.toHexString(flag), flag, marker(phone));
    }

    private static int marker(Phone phone) {
        return phone.rgb(phone.canvas.centerX - 10 + 2, phone.canvas.centerY - 5 + 32 + 2);
    }
}
