/*
 * Starts a new game and checks level 0's spawn cell and floor. Then it walks the hero: a new
 * direction only turns him, a repeated one moves him one cell, and the map edge and a wall stop
 * him. at() checks the cell and the facing together. The facing values seen are 0 up, 1 left, 2
 * down and 3 right.
 */
package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class WalkTest {
    Phone phone;
    GameCanvas game;

    @Test
    public void aNewGameLoadsLevel0AndTheHeroTurnsThenStepsOneCellUntilAWallOrTheEdge() throws Exception {
        phone = Phone.start();
        game = phone.canvas;
        phone.toMainMenu();
        // The key is held rather than pressed so the loading title can be sampled while it shows.
        game.keyPressed(Phone.FIRE); // "new game"
        try {
            long end = System.currentTimeMillis() + 20000;
            // The loading title (tiles of r.png) shows only while the level loads.
            while (phone.rgb(1, 1) != 0xE0E0C0) {
                assertTrue("the loading title", System.currentTimeMillis() < end);
                Thread.yield();
            }
        } finally {
            // Releases the key even when the assertion fails, so it is not left held down.
            game.keyReleased(Phone.FIRE);
        }
        phone.waitIn("runLoop");
        assertEquals(0, game.level);
        assertArrayEquals("the spawn cell", new int[] {11, 26}, phone.cell());
        phone.waitFor("level 0's floor", () -> phone.count(0x70A070) > 1000);

        phone.walk(Phone.RIGHT);
        at(11, 26, 3); // a new direction only turns him
        phone.walk(Phone.RIGHT);
        at(11, 27, 3);
        phone.walk(Phone.RIGHT);
        at(11, 27, 3); // the map's edge
        phone.walk(Phone.UP);
        phone.walk(Phone.UP);
        at(10, 27, 0);
        phone.walk(Phone.LEFT);
        phone.walk(Phone.LEFT);
        phone.walk(Phone.LEFT);
        at(10, 25, 1);
        phone.walk(Phone.UP);
        // Facing stays 1 here, so a blocked step does not change his direction.
        at(10, 25, 1); // the wall under row 9 (7 at (9,25)): no step, not even a turn
        phone.walk(Phone.DOWN);
        phone.walk(Phone.DOWN);
        at(11, 25, 2);
    }

    private void at(int r, int c, int direction) {
        assertArrayEquals(new int[] {r, c}, phone.cell());
        assertEquals(direction, game.hero.direction);
    }

}
