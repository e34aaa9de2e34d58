package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.ui.EventDispatcher;

import unnamed.GameCanvas;

public class SwitchTest {
    static final int SWITCH = 0xC0C000; // the strip of i0.png drawn over a switch

    Phone phone;
    GameCanvas game;
    Object dispatcher;

    @Test
    public void theSwitchSolvesTheLevelOnlyWithTheSuitcaseAndOpensLevel1sHoleAndLevel2sDoors() throws Exception {
        phone = Phone.start();
        game = phone.canvas;
        dispatcher = dispatcher(phone);
        // Keys are held until the game takes them: a busy machine may not look within a press.
        phone.waitIn("waitForKeyCode");
        phone.pressUntil('0', "the language wheel", () -> phone.in("selectLanguage"));
        phone.pressUntil(Phone.FIRE, "the main menu", () -> phone.in("runMainMenu"));
        phone.pressUntil(Phone.FIRE, "a new game", () -> phone.in("runLoop"));
        // Level 0: along row 11 to the switch, one of (11,18) and (11,16); the items buy time.
        int c = game.levelMaps[0][11][18] == 12 ? 18 : 16;
        walkTo(11, 24);
        reply(true);
        walkTo(11, 22);
        reply(false); // the suitcase stays
        walkTo(11, 20);
        reply(true);
        assertTrue("the switch shows", shown(SWITCH) > 0);
        walkTo(11, c);
        phone.waitIn("showPrompt");
        assertArrayEquals("nothing solved", new boolean[4], game.levelSolved);
        assertEquals(12, game.levelMaps[0][11][c]);

        walkTo(11, 22);
        reply(true); // the suitcase
        walkTo(11, c);
        phone.waitIn("showPrompt");
        assertArrayEquals("level 0 solved", new boolean[] {false, false, false, true}, game.levelSolved);
        assertEquals(0, game.levelMaps[0][11][c]);
        assertEquals("the switch is gone", 0, shown(SWITCH));
        walkTo(11, 14); // at the 127: level 1
        phone.waitFor("level 1", () -> game.level == 1 && phone.in("frameDelay"));

        // Level 1: up column 11 to the switch at (11,11) or (9,11); the lid (terrain 7) is at (7,11).
        int r = game.levelMaps[1][11][11] == 12 ? 11 : 9;
        assertEquals(7, game.tileMap.tiles[7][11]);
        walkTo(13, 11);
        reply(true);
        walkTo(r, 11);
        phone.waitIn("showPrompt");
        assertTrue("level 1 solved", game.levelSolved[2]);
        phone.waitFor("the hole under the lid", () -> game.levelMaps[1][7][11] == 13);
        assertEquals("passable ground under it", 3, game.tileMap.tiles[7][11]);
        assertEquals("the lid moved aside", 7, game.tileMap.tiles[6][10]);
        walkTo(7, 11); // into the hole: level 2
        phone.waitFor("level 2", () -> game.level == 2 && phone.in("frameDelay"));

        // Level 2: the doors (1,13) and (1,14) are shut (terrain 31, blocked); the switch is at
        // (5,13) or (3,13). Up column 14 to the door, then down column 13 onto the switch.
        r = game.levelMaps[2][5][13] == 12 ? 5 : 3;
        walkTo(9, 14);
        walkTo(2, 14);
        step(Phone.UP);
        assertArrayEquals("the shut door stops him", new int[] {2, 14}, phone.cell());
        walkTo(2, 13);
        walkTo(r, 13);
        phone.waitIn("showPrompt");
        assertTrue("level 2 solved", game.levelSolved[1]);
        phone.waitFor("the doors open", () -> game.tileMap.tiles[1][13] == 19);
        assertEquals(19, game.tileMap.tiles[1][14]);
        assertFalse(game.tileMap.isBlocked(1, 13) || game.tileMap.isBlocked(1, 14));
    }

    /**
     * How many pixels of this colour the canvas paints (the buffer, the figures and the HUD) while
     * the game thread waits between frames.
     */
    private int shown(int rgb) throws Exception {
        Image screen = Image.createImage(game.screenW, game.screenH);
        synchronized (dispatcher) {
            while (!waitsOnTheDispatcher()) {
                Thread.yield();
            }
            game.paint(screen.getGraphics());
        }
        int[] px = new int[game.screenW * game.screenH];
        screen.getRGB(px, 0, game.screenW, 0, 0, game.screenW, game.screenH);
        int n = 0;
        for (int p : px) {
            if ((p & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    /** The emulator's event dispatcher, whose lock every repaint takes. */
    private static Object dispatcher(Phone phone) throws ReflectiveOperationException {
        Field f = Display.class.getDeclaredField("eventDispatcher");
        f.setAccessible(true);
        return f.get(Display.getDisplay(phone.midlet));
    }

    /** Waits for a question and holds the answer's soft key until the question has closed. */
    private void reply(boolean yes) {
        phone.waitIn("askChoice");
        phone.pressUntil(yes ? Phone.SOFT_LEFT : Phone.SOFT_RIGHT, "the answer", () -> !phone.in("askChoice"));
    }

    /** Walks one cell at a time, along the first index and then the second, to (r,c). */
    private void walkTo(int r, int c) {
        while (phone.cell()[0] != r) {
            step(phone.cell()[0] > r ? Phone.UP : Phone.DOWN);
        }
        while (phone.cell()[1] != c) {
            step(phone.cell()[1] > c ? Phone.LEFT : Phone.RIGHT);
        }
    }

    /**
     * One walking press, read by exactly one frame, so that it cannot move him again after a
     * question the next frame asks. The emulator's event dispatcher is held during the press: the
     * frame that reads the key (pendingAction 1 up, 6 down, 2 left, 5 right) makes its move and then
     * waits to queue its repaint, and the key is let go before that frame can end. A press that no
     * frame read before the game thread came to wait is made again.
     */
    private void step(int key) {
        int action = key == Phone.UP ? 1 : key == Phone.DOWN ? 6 : key == Phone.LEFT ? 2 : 5;
        phone.waitFor("a frame without a move", () -> game.pendingAction == GameCanvas.noAction);
        long end = System.currentTimeMillis() + 20000;
        while (game.pendingAction != action) {
            assertTrue("the game to read key " + key, System.currentTimeMillis() < end);
            synchronized (dispatcher) {
                game.keyPressed(key);
                while (!waitsOnTheDispatcher()) {
                    Thread.yield();
                }
                game.keyReleased(key);
            }
        }
    }

    private boolean waitsOnTheDispatcher() {
        Thread.State state = phone.midlet.thread.getState();
        if (state == Thread.State.BLOCKED || state == Thread.State.WAITING) {
            for (StackTraceElement e : phone.midlet.thread.getStackTrace()) {
                if (e.getClassName().equals(EventDispatcher.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
