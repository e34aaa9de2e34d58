package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class SwitchTest {
    static final int SWITCH = 0xC0C000; // the strip of i0.png drawn over a switch

    Phone phone;
    GameCanvas game;

    @Test
    public void theSwitchSolvesTheLevelOnlyWithTheSuitcaseAndOpensLevel1sHoleAndLevel2sDoors() throws Exception {
        phone = Phone.start();
        game = phone.canvas;
        phone.toMainMenu();
        phone.newGame();
        // Level 0: along row 11 to the switch, one of (11,18) and (11,16); the items buy time.
        int c = game.levelMaps[0][11][18] == 12 ? 18 : 16;
        phone.walkTo(11, 24);
        phone.answer(true);
        phone.walkTo(11, 22);
        phone.answer(false); // the suitcase stays
        phone.walkTo(11, 20);
        phone.answer(true);
        assertTrue("the switch shows", phone.shown(SWITCH) > 0);
        phone.walkTo(11, c);
        phone.waitIn("showPrompt");
        assertArrayEquals("nothing solved", new boolean[4], game.levelSolved);
        assertEquals(12, game.levelMaps[0][11][c]);

        phone.walkTo(11, 22);
        phone.answer(true); // the suitcase
        phone.walkTo(11, c);
        phone.waitIn("showPrompt");
        assertArrayEquals("level 0 solved", new boolean[] {false, false, false, true}, game.levelSolved);
        assertEquals(0, game.levelMaps[0][11][c]);
        assertEquals("the switch is gone", 0, phone.shown(SWITCH));
        phone.walkTo(11, 14); // at the 127: level 1
        phone.waitFor("level 1", () -> game.level == 1 && phone.in("frameDelay"));

        // Level 1: up column 11 to the switch at (11,11) or (9,11); the lid (terrain 7) is at (7,11).
        int r = game.levelMaps[1][11][11] == 12 ? 11 : 9;
        assertEquals(7, game.tileMap.tiles[7][11]);
        phone.walkTo(13, 11);
        phone.answer(true);
        phone.walkTo(r, 11);
        phone.waitIn("showPrompt");
        assertTrue("level 1 solved", game.levelSolved[2]);
        phone.waitFor("the hole under the lid", () -> game.levelMaps[1][7][11] == 13);
        assertEquals("passable ground under it", 3, game.tileMap.tiles[7][11]);
        assertEquals("the lid moved aside", 7, game.tileMap.tiles[6][10]);
        phone.walkTo(7, 11); // into the hole: level 2
        phone.waitFor("level 2", () -> game.level == 2 && phone.in("frameDelay"));

        // Level 2: the doors (1,13) and (1,14) are shut (terrain 31, blocked); the switch is at
        // (5,13) or (3,13). Up column 14 to the door, then down column 13 onto the switch.
        r = game.levelMaps[2][5][13] == 12 ? 5 : 3;
        phone.walkTo(9, 14);
        phone.walkTo(2, 14);
        phone.walk(Phone.UP);
        assertArrayEquals("the shut door stops him", new int[] {2, 14}, phone.cell());
        phone.walkTo(2, 13);
        phone.walkTo(r, 13);
        phone.waitIn("showPrompt");
        assertTrue("level 2 solved", game.levelSolved[1]);
        phone.waitFor("the doors open", () -> game.tileMap.tiles[1][13] == 19);
        assertEquals(19, game.tileMap.tiles[1][14]);
        assertFalse(game.tileMap.isBlocked(1, 13) || game.tileMap.isBlocked(1, 14));
    }

}
