/*
 * Covers the suitcase on level 0: standing on it asks a question, and "no" leaves it where it
 * stands. Stepping off and back on asks again, and "yes" carries it. While carried, its fields
 * read -1, -1. Pressing 9 sets it down under the hero.
 */
package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class SuitcaseTest {
    Phone phone;
    GameCanvas game;

    @Test
    public void steppingOnTheSuitcaseAsksYesBoardsItNoLeavesItAndNinePutsItDown() throws Exception {
        phone = Phone.start();
        game = phone.canvas;
        phone.toMainMenu();
        phone.newGame();
        assertArrayEquals("level 0's suitcase", new int[] {11, 22}, suitcase());
        phone.walk(Phone.LEFT);
        phone.walk(Phone.LEFT);
        phone.walk(Phone.LEFT);
        // The first prompt on the way comes from an item, not the suitcase, and is declined.
        phone.answer(false); // item 15 at (11,24)
        phone.walk(Phone.LEFT);
        phone.walk(Phone.LEFT); // onto the suitcase
        phone.answer(false);
        assertFalse(game.carrying);
        assertArrayEquals("left where it stands", new int[] {11, 22}, suitcase());

        phone.walk(Phone.LEFT);
        phone.walk(Phone.RIGHT);
        // Leaving its cell and coming back is what triggers the question again.
        phone.walk(Phone.RIGHT); // off and back on: asked again
        phone.answer(true);
        assertTrue(game.carrying);
        assertArrayEquals("carried, on no cell", new int[] {-1, -1}, suitcase());

        phone.walk(Phone.RIGHT); // carried along to (11,23)
        // 9 is pressed again until carrying turns false, rather than counting on a single press.
        phone.pressUntil('9', "9 to put it down", () -> !game.carrying);
        // One step right from 22 while carrying puts it down at 23, the hero's cell.
        assertArrayEquals("put down under the hero", new int[] {11, 23}, suitcase());
        phone.walk(Phone.UP);
        phone.walk(Phone.UP);
        phone.walk(Phone.DOWN);
        phone.walk(Phone.DOWN); // off and back on (11,23): it is there
        phone.answer(true);
        assertTrue(game.carrying);
    }

    /** The suitcase's cell while it stands on the map. */
    private int[] suitcase() {
        // The fields are returned in this order, col then row, to match the arrays asserted above.
        return new int[] {game.suitcaseCol, game.suitcaseRow};
    }

}
