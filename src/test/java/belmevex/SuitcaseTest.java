package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.device.ui.EventDispatcher;

import unnamed.GameCanvas;

public class SuitcaseTest {
    Phone phone;
    GameCanvas game;
    Object dispatcher;

    @Test
    public void steppingOnTheSuitcaseAsksYesBoardsItNoLeavesItAndNinePutsItDown() throws Exception {
        phone = Phone.start();
        game = phone.canvas;
        dispatcher = dispatcher(phone);
        // Keys are held until the game takes them: a busy machine may not look within a press.
        phone.waitIn("waitForKeyCode");
        phone.pressUntil('0', "the language wheel", () -> phone.in("selectLanguage"));
        phone.pressUntil(Phone.FIRE, "the main menu", () -> phone.in("runMainMenu"));
        phone.pressUntil(Phone.FIRE, "a new game", () -> phone.in("runLoop"));
        assertArrayEquals("level 0's suitcase", new int[] {11, 22}, suitcase());
        step(Phone.LEFT);
        step(Phone.LEFT);
        step(Phone.LEFT);
        reply(false); // item 15 at (11,24)
        step(Phone.LEFT);
        step(Phone.LEFT); // onto the suitcase
        reply(false);
        assertFalse(game.carrying);
        assertArrayEquals("left where it stands", new int[] {11, 22}, suitcase());

        step(Phone.LEFT);
        step(Phone.RIGHT);
        step(Phone.RIGHT); // off and back on: asked again
        reply(true);
        assertTrue(game.carrying);
        assertArrayEquals("carried, on no cell", new int[] {-1, -1}, suitcase());

        step(Phone.RIGHT); // carried along to (11,23)
        phone.pressUntil('9', "9 to put it down", () -> !game.carrying);
        assertArrayEquals("put down under the hero", new int[] {11, 23}, suitcase());
        step(Phone.UP);
        step(Phone.UP);
        step(Phone.DOWN);
        step(Phone.DOWN); // off and back on (11,23): it is there
        reply(true);
        assertTrue(game.carrying);
    }

    /** The emulator's event dispatcher, whose lock every repaint takes. */
    private static Object dispatcher(Phone phone) throws ReflectiveOperationException {
        Field f = Display.class.getDeclaredField("eventDispatcher");
        f.setAccessible(true);
        return f.get(Display.getDisplay(phone.midlet));
    }

    /** The suitcase's cell while it stands on the map. */
    private int[] suitcase() {
        return new int[] {game.heroStartCol, game.heroStartRow};
    }

    /** Waits for a question and holds the answer's soft key until the question has closed. */
    private void reply(boolean yes) {
        phone.waitIn("askChoice");
        phone.pressUntil(yes ? Phone.SOFT_LEFT : Phone.SOFT_RIGHT, "the answer", () -> !phone.in("askChoice"));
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
