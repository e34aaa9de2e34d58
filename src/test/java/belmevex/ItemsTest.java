package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.ui.EventDispatcher;

import unnamed.GameCanvas;

public class ItemsTest {
    static final int ITEM_15 = 0x00A000; // t.png, drawn on the map or on the hero

    Phone phone;
    GameCanvas game;
    Object dispatcher;

    @Test
    public void wornItemsShowOnTheHeroAndSlowTheClockSevenDropsThemAndAllFourRefillIt() throws Exception {
        phone = Phone.start();
        game = phone.canvas;
        dispatcher = dispatcher(phone);
        // Keys are held until the game takes them: a busy machine may not look within a press.
        phone.waitIn("waitForKeyCode");
        phone.pressUntil('0', "the language wheel", () -> phone.in("selectLanguage"));
        phone.pressUntil(Phone.FIRE, "the main menu", () -> phone.in("runMainMenu"));
        phone.pressUntil(Phone.FIRE, "a new game", () -> phone.in("runLoop"));
        walkTo(11, 24); // item 15
        reply(true);
        assertTrue(game.slotActive[0] && game.slotPicked[0]);
        assertArrayEquals("off the map", new int[] {-1, -1}, cell(0));
        assertEquals("a segment lasts 5 s + 10 s", 15000, game.fallDelay());

        // 7 without the suitcase puts it on a free neighbouring cell
        phone.pressUntil('7', "7 to drop it", () -> !game.slotActive[0]);
        assertFalse(game.slotPicked[0]);
        int[] at = cell(0);
        assertEquals("next to (11,24)", 1, Math.abs(at[0] - 11) + Math.abs(at[1] - 24));
        walkTo(at[0], at[1]);
        reply(true);
        walkTo(11, 22); // the suitcase
        reply(true);
        assertTrue("worn, it shows on the hero", shown(ITEM_15) > 0);

        walkTo(11, 20); // item 16
        reply(false);
        assertTrue("stored in the suitcase", game.slotPicked[1] && !game.slotActive[1]);
        assertArrayEquals("off the map", new int[] {-1, -1}, cell(1));
        // 7 with the suitcase puts worn items into it
        phone.pressUntil('7', "7 to drop it", () -> !game.slotActive[0]);
        assertTrue(game.slotPicked[0]);
        assertEquals(5000, game.fallDelay());
        assertEquals("nothing worn, no hero drawn", 0, shown(ITEM_15));

        // A game saved on level 2 wearing items 15 to 17: the fourth turns the drain into a refill.
        saveOnLevel2WearingThreeItems(5);
        tap(Phone.SOFT_RIGHT);
        phone.waitIn("runSettings");
        tap(Phone.UP); // "quit"
        tap(Phone.FIRE);
        phone.waitIn("askRestart");
        tap(Phone.SOFT_LEFT);
        phone.waitIn("drawTitle");
        tap(Phone.FIRE);
        phone.waitIn("runMainMenu");
        tap(Phone.DOWN); // "load game"
        tap(Phone.FIRE);
        phone.waitIn("loadGame");
        phone.waitIn("runLoop");
        assertEquals(2, game.level);
        assertEquals("5 s + 10 s + 10 s + 20 s", 45000, game.fallDelay());
        walkTo(7, 13); // item 18
        reply(true);
        assertTrue(game.allSlotsActive());
        phone.waitFor("the bar to grow", () -> game.barCur > 5);
    }

    /**
     * A record in the layout of BelmeVex.saveGame: level 2, 3 lives, the bar at the given
     * segments; items 15-17 worn, item 18 not yet found; carrying the suitcase; the hero on level
     * 2's spawn (9,13); levels 0 and 1 solved (levelSolved is read in reverse).
     */
    private void saveOnLevel2WearingThreeItems(int bar) throws Exception {
        BelmeVex m = phone.midlet;
        byte[] r = new byte[m.recordSize];
        int pos = m.writeInt(2, r, 0);
        pos = m.writeInt(3, r, pos);
        pos = m.writeInt(bar, r, pos);
        for (int i = 0; i < 4; i++) {
            r[pos] = r[pos + 1] = (byte) (i < 3 ? 1 : 0); // worn, picked
            pos = m.writeInt(-1, r, pos + 2);
            pos = m.writeInt(-1, r, pos);
        }
        r[pos++] = 1; // carrying
        pos = m.writeInt(-1, r, pos);
        pos = m.writeInt(-1, r, pos);
        pos = m.writeInt(9, r, pos);
        pos = m.writeInt(13, r, pos);
        r[pos + 2] = r[pos + 3] = 1;
        RecordStore store = RecordStore.openRecordStore(m.recordStoreName, true);
        store.addRecord(r, 0, r.length);
        store.closeRecordStore();
    }

    private int[] cell(int item) {
        return new int[] {game.slotCols[item], game.slotRows[item]};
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

    /** Holds a key until the game has taken it (it clears a key it acts on), then lets it go. */
    private void tap(int key) {
        phone.pressUntil(key, "the game to take key " + key, () -> !game.isKeyHeld(key));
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
