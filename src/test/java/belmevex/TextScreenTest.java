/*
 * Checks how the help and credits text screens scroll. The text rises 2 pixels a frame; holding 8
 * makes it 5, and holding 2 reverses it. 5 leaves the screen, and the credits close on their own
 * after the last line. step() measures the motion by comparing the first text-coloured row of the
 * back buffer across frames. shows() draws the expected lines off-screen and compares them pixel
 * by pixel, shifted to match the current scroll position.
 */
package belmevex;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextScreenTest {
    static final int TEXT = 0x481D33;

    @Test
    public void theTextScrollsUpFasterOn8BackOn2LeavesOn5AndEndsAfterItsLastLine() {
        Phone phone = Phone.start();
        phone.toMainMenu();
        // Help
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitIn("showTextScreen");
        phone.waitFor("the text to scroll up 2 pixels a frame", () -> step(phone) == -2);
        // keyPressed without keyReleased holds the key down, unlike a press.
        phone.canvas.keyPressed(Canvas.KEY_NUM8);
        phone.waitFor("8 to speed it up to 5 pixels a frame", () -> step(phone) == -5);
        phone.canvas.keyReleased(Canvas.KEY_NUM8);
        phone.waitFor("the text to scroll up 2 pixels a frame again", () -> step(phone) == -2);
        phone.canvas.keyPressed(Canvas.KEY_NUM2);
        phone.waitFor("2 to slow it down and turn it back", () -> step(phone) > 0);
        phone.canvas.keyReleased(Canvas.KEY_NUM2);
        phone.press(Canvas.KEY_NUM5);
        phone.waitFor("5 to leave it", () -> !phone.in("showTextScreen"));

        // Credits: the version from the MIDlet attributes on the third line
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitIn("showTextScreen");
        phone.waitFor("the third line to read Version 1.0.0", () -> shows(phone, "Credits", " ", "Version 1.0.0"));
        // held on 8 to its end, the screen closes by itself after the last line
        phone.canvas.keyPressed(Canvas.KEY_NUM8);
        // A 60-second limit, so a screen that never closes fails the test instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (phone.in("showTextScreen")) {
            assertTrue("the credits to end by themselves", System.currentTimeMillis() < end);
            Phone.sleep(100);
        }
        phone.canvas.keyReleased(Canvas.KEY_NUM8);
        assertTrue(phone.in("runMainMenu"));
    }

    /** How far the text moves in one frame (negative: up), read from the top row of its first line. */
    private static int step(Phone phone) {
        // The buffer is polled every 10 ms for up to 2 s until the top text row changes. For
        // example, a move from row 120 to row 118 returns -2.
        int before = top(phone.canvas.buffer), after;
        long end = System.currentTimeMillis() + 2000;
        do {
            Phone.sleep(10);
            after = top(phone.canvas.buffer);
        } while (after == before && System.currentTimeMillis() < end);
        // The result is 0 if there is no text at either moment, or if nothing moved before the
        // deadline.
        return before < 0 || after < 0 ? 0 : after - before;
    }

    /** Whether the screen shows these lines, 20 pixels apart, the first at the top of the text. */
    private static boolean shows(Phone phone, String... lines) {
        // The expected lines are drawn with the canvas font and text colour, starting at y 100 and
        // 20 pixels apart.
        Image expected = Image.createImage(phone.canvas.screenW, phone.canvas.screenH);
        Graphics g = expected.getGraphics();
        g.setFont(phone.canvas.textFont);
        g.setColor(TEXT);
        for (int s = 0; s < lines.length; s++) {
            g.drawString(lines[s], phone.canvas.centerX, 100 + s * 20, Graphics.TOP | Graphics.HCENTER);
        }
        int[] want = pixels(expected), got = pixels(phone.canvas.buffer);
        // shift lines the expected text up with the scrolled text, so the comparison holds at any
        // scroll position.
        int w = phone.canvas.screenW, shift = top(phone.canvas.buffer) - top(expected);
        for (int y = top(expected); y < 100 + lines.length * 20; y++) {
            for (int x = 0; x < w; x++) {
                // Only whether each pixel has the text colour is compared. A row pushed off the
                // screen by the shift counts as a mismatch.
                if (y + shift < 0 || y + shift >= phone.canvas.screenH
                        || ((want[y * w + x] & 0xFFFFFF) == TEXT) != ((got[(y + shift) * w + x] & 0xFFFFFF) == TEXT)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The top row with text colour, or -1. */
    private static int top(Image image) {
        int[] px = pixels(image);
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == TEXT) {
                // Pixels run row by row, so the index of the first match divided by the width
                // gives its row.
                return i / image.getWidth();
            }
        }
        return -1;
    }

    private static int[] pixels(Image image) {
        int[] px = new int[image.getWidth() * image.getHeight()];
        // The alpha byte is masked off by the callers, which compare only the RGB part.
        image.getRGB(px, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return px;
    }

}
