package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Actor;
import unnamed.GameCanvas;

public class MonstersTest {
    @Test
    public void aWatcherGrabsAHeroWearingAnItemChasesAndBlastsHimAndSevenLetsGo() {
        Phone phone = Phone.start().toMainMenu();
        GameCanvas game = phone.canvas;
        phone.newGame();
        walkTo(phone, 11, 24); // item 15
        phone.answer(true);
        assertTrue("wearing item 15", game.slotActive[0]);
        // Level 0's watcher stands at (19,22) and turns between Up and Right every 3 s. (17,22)
        // lies in its sight while it faces Up, and on the line its blasts fly along.
        walkTo(phone, 16, 24);
        walkTo(phone, 16, 22);
        walkTo(phone, 17, 22);
        phone.waitFor("the watcher to see him", () -> game.grabbed);
        Actor watcher = game.target;
        assertEquals(1, watcher.kind);
        assertArrayEquals(new int[] {19, 22}, cellOf(game, watcher));

        int bar = game.barCur;
        long drained = game.lastSlotTime;
        phone.waitFor("a blast to hit him", () -> game.flashing);
        if (game.lastSlotTime != drained) {
            bar--; // the bar's own slow drain ticked meanwhile
        }
        assertTrue("a hit costs a segment", game.barCur < bar);
        int far = distance2(watcher, game.hero);
        phone.waitFor("the watcher to come after him", () -> distance2(watcher, game.hero) < far);

        // Not carrying, 7 drops the item beside him: with nothing pending any more, it lets go.
        phone.pressUntil('7', "the watcher to stop under a '?'", () -> watcher.phase == 3);
        phone.waitFor("the grab to end", () -> !game.grabbed);
        assertEquals("waiting again, not chasing", 1, watcher.phase);
    }

    /** Walks one cell at a time, along the first index and then the second, to (r,c). */
    private static void walkTo(Phone phone, int r, int c) {
        while (phone.cell()[0] != r) {
            phone.walk(phone.cell()[0] > r ? Phone.UP : Phone.DOWN);
        }
        while (phone.cell()[1] != c) {
            phone.walk(phone.cell()[1] > c ? Phone.LEFT : Phone.RIGHT);
        }
    }

    private static int[] cellOf(GameCanvas game, Actor a) {
        return new int[] {game.tileMap.screenToRow(a.posX, a.posY), game.tileMap.screenToCol(a.posX, a.posY)};
    }

    private static int distance2(Actor a, Actor b) {
        return (a.posX - b.posX) * (a.posX - b.posX) + (a.posY - b.posY) * (a.posY - b.posY);
    }
}
