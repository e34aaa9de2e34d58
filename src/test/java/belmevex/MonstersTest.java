package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

import unnamed.Actor;
import unnamed.GameCanvas;

public class MonstersTest {
    @Test
    public void aWatcherGrabsAHeroWearingAnItemChasesAndBlastsHimAndSevenLetsGo() {
        Phone phone = Phone.start().toMainMenu();
        GameCanvas game = phone.canvas;
        phone.newGame();
        phone.walkTo(11, 24); // item 15
        phone.answer(true);
        assertTrue("wearing item 15", game.slotActive[0]);
        // Level 0's watcher stands at (19,22) and turns between Up and Right every 3 s. (17,22)
        // lies in its sight while it faces Up, and on the line its blasts fly along.
        phone.walkTo(16, 24);
        phone.walkTo(16, 22);
        phone.walkTo(17, 22);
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

        // Round the item he put down, farther left: level 0's walker comes out at (19,6) and is
        // listed too. Whatever order the draw list holds the three figures in, a frame's sort puts
        // them back to front, by map cell and then posY: held between frames, the list is given
        // the front one first (keys 3, 1, 2) and sorted again.
        int r = game.slotCols[0] == 17 ? 18 : 17;
        phone.walkTo(r, 16);
        phone.waitFor("the walker to be listed", () -> game.drawCount == 3);
        phone.frozen(() -> {
            Actor[] backToFront = Arrays.copyOf(game.drawList, game.drawCount);
            Arrays.sort(backToFront, Comparator.comparingInt((Actor a) -> cellOf(game, a)[0])
                    .thenComparingInt(a -> cellOf(game, a)[1]).thenComparingInt(a -> a.posY));
            game.drawList[0] = backToFront[2];
            System.arraycopy(backToFront, 0, game.drawList, 1, 2);
            game.sortBobs();
            assertArrayEquals("drawn back to front", backToFront, Arrays.copyOf(game.drawList, game.drawCount));
            return null;
        });

        // The walker walks Up to the turn marker at (13,5) (103, turn Down). Its own walk ends each
        // step too far from the centre to stay near it a second step, so it is put right on the
        // centre between two frames: its first step Down keeps it near.
        phone.walkTo(r, 12);
        phone.waitFor("the walker", () -> walker(game) != null);
        Actor walker = walker(game);
        int x = game.tileMap.isoXNext(game.tileMap.viewWidth, 13, 5);
        phone.frozen(() -> {
            walker.setPosition(x, game.tileMap.isoYNext(13, 5));
            return null;
        });
        phone.waitFor("two steps Down", () -> walker.posX <= x - 6);
        int[] seen = phone.frozen(() -> new int[] {(x - walker.posX) / 3, walker.frameIndices[2]});
        assertEquals("turned Down", 2, walker.direction);
        // Turned once, its Down walk frame has moved on at every step since: turned again near the
        // centre, it would have restarted a step later.
        assertEquals("walk frame after " + seen[0] + " steps Down",
                (walker.startFrames[0] + seen[0]) % Actor.frameLimits[0], seen[1]);
    }

    private static Actor walker(GameCanvas game) {
        for (int i = 0; i < GameCanvas.maxActors; i++) {
            if (game.actorActive[i] && game.actors[i].kind == 0) {
                return game.actors[i];
            }
        }
        return null;
    }

    private static int[] cellOf(GameCanvas game, Actor a) {
        return new int[] {game.tileMap.screenToRow(a.posX, a.posY), game.tileMap.screenToCol(a.posX, a.posY)};
    }

    private static int distance2(Actor a, Actor b) {
        return (a.posX - b.posX) * (a.posX - b.posX) + (a.posY - b.posY) * (a.posY - b.posY);
    }
}
