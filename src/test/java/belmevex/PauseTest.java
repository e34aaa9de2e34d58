/*
 * Checks the pause path: during play, the MIDlet is paused and its canvas hidden, then resumed and
 * shown. The game thread must stay in waitForKey behind a white screen with texts 29 and 30 until
 * star resumes play with the hero's cell and lives unchanged. The helpers paint the canvas
 * off-screen and count black pixels, comparing them with each text's own ink.
 */
package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void hidingTheMidletStopsTheGameBehindThePauseMessageUntilStar() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        phone.waitIn("runLoop");
        phone.walk(Phone.DOWN);
        phone.walk(Phone.DOWN);
        int[] cell = phone.cell();
        int lives = phone.canvas.lives;

        // pauseApp with hideNotify, then startApp with showNotify, follows the order in which a
        // host hides and reshows a MIDlet.
        MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
        host.pauseApp();
        phone.canvas.hideNotify();
        phone.waitIn("waitForKey");
        host.startApp();
        phone.canvas.showNotify();
        // A second after it is shown again, the game must still wait: showing the canvas alone
        // does not end the pause.
        Phone.sleep(1000);
        assertTrue(phone.in("waitForKey"));
        // the display: a white screen with texts 29 and 30 in black
        int[] shown = shown(phone);
        // Every pure black pixel must come from the two texts, each measured alone in the same
        // font; over nine tenths white rules out a frame of play.
        assertEquals(ink(phone, phone.canvas.texts[29]) + ink(phone, phone.canvas.texts[30]), count(shown, 0x000000));
        assertTrue(count(shown, 0xFFFFFF) > shown.length * 9 / 10);

        phone.press(Canvas.KEY_STAR);
        phone.waitFor("the game to go on", () -> !phone.in("waitForKey"));
        assertTrue(phone.in("runLoop"));
        assertFalse(phone.canvas.paused);
        assertArrayEquals(cell, phone.cell());
        assertEquals(lives, phone.canvas.lives);
    }

    /** What the canvas paints on the display. */
    private static int[] shown(Phone phone) {
        Image screen = Image.createImage(phone.canvas.screenW, phone.canvas.screenH);
        phone.canvas.paint(screen.getGraphics());
        int[] px = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(px, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        return px;
    }

    /** How many pixels a line of text blackens in the canvas's font (the edges are grey). */
    private static int ink(Phone phone, String line) {
        Image image = Image.createImage(phone.canvas.screenW, 40);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setFont(phone.canvas.curFont);
        g.setColor(0);
        g.drawString(line, 0, 10, Graphics.TOP | Graphics.LEFT);
        int[] px = new int[image.getWidth() * image.getHeight()];
        image.getRGB(px, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return count(px, 0x000000);
    }

    private static int count(int[] px, int rgb) {
        int n = 0;
        for (int p : px) {
            if ((p & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

}
