/*
 * Plays level 0 into its hole three times: each fall costs one life and puts the hero back on
 * spawn, and the fall that leaves none brings the end title, then the menu.
 */
package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameCanvas;

public class LivesTest {
    @Test
    public void aHoleCostsALifeAndTheLastLifeEndsTheGame() {
        Phone phone = Phone.start();
        GameCanvas c = phone.canvas;
        phone.toMainMenu().newGame();
        // lives is what each fall should leave: 2, 1, then 0 from the starting 3.
        for (int lives = 2; lives >= 0; lives--) {
            phone.playTo(15, 26);
            phone.playTo(15, 18); // level 0's hole
            assertEquals(lives, c.lives);
            if (lives > 0) {
                assertArrayEquals("back on the spawn cell", new int[] {11, 26}, phone.settle());
            }
        }
        phone.waitFor("the end title", () -> phone.in("drawTitle") && phone.in("waitForKeyCode"));
        assertEquals("end title 28: GAME OVER in yellow glyphs", 1376, phone.count(0xFFFF00));
        phone.pressUntil(Phone.FIRE, "the main menu", () -> phone.in("runMainMenu"));
    }
}
