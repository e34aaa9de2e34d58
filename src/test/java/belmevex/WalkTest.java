package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.device.ui.EventDispatcher;

import unnamed.GameCanvas;

public class WalkTest {
    Phone phone;
    GameCanvas game;
    Object dispatcher;

    @Test
    public void aNewGameLoadsLevel0AndTheHeroTurnsThenStepsOneCellUntilAWallOrTheEdge() throws Exception {
        phone = Phone.start();
        game = phone.canvas;
        dispatcher = dispatcher(phone);
        // Keys are held until the game takes them: a busy machine may not look within a press.
        phone.waitIn("waitForKeyCode");
        phone.pressUntil('0', "the language wheel", () -> phone.in("selectLanguage"));
        phone.pressUntil(Phone.FIRE, "the main menu", () -> phone.in("runMainMenu"));
        phone.waitFor("the main menu's loop", () -> phone.in("frameDelay"));
        game.keyPressed(Phone.FIRE); // "new game"
        try {
            long end = System.currentTimeMillis() + 20000;
            // The loading title (tiles of r.png) shows only while the level loads.
            while (phone.rgb(1, 1) != 0xE0E0C0) {
                assertTrue("the loading title", System.currentTimeMillis() < end);
                Thread.yield();
            }
        } finally {
            game.keyReleased(Phone.FIRE);
        }
        phone.waitIn("runLoop");
        assertEquals(0, game.level);
        assertArrayEquals("the spawn cell", new int[] {11, 26}, phone.cell());
        phone.waitFor("level 0's floor", () -> phone.count(0x70A070) > 1000);

        step(Phone.RIGHT);
        at(11, 26, 3); // a new direction only turns him
        step(Phone.RIGHT);
        at(11, 27, 3);
        step(Phone.RIGHT);
        at(11, 27, 3); // the map's edge
        step(Phone.UP);
        step(Phone.UP);
        at(10, 27, 0);
        step(Phone.LEFT);
        step(Phone.LEFT);
        step(Phone.LEFT);
        at(10, 25, 1);
        step(Phone.UP);
        at(10, 25, 1); // the wall under row 9 (7 at (9,25)): no step, not even a turn
        step(Phone.DOWN);
        step(Phone.DOWN);
        at(11, 25, 2);
    }

    /** The emulator's event dispatcher, whose lock every repaint takes. */
    private static Object dispatcher(Phone phone) throws ReflectiveOperationException {
        Field f = Display.class.getDeclaredField("eventDispatcher");
        f.setAccessible(true);
        return f.get(Display.getDisplay(phone.midlet));
    }

    private void at(int r, int c, int direction) {
        assertArrayEquals(new int[] {r, c}, phone.cell());
        assertEquals(direction, game.hero.direction);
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
