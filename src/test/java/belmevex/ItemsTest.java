package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.GameCanvas;

public class ItemsTest {
    static final int ITEM_15 = 0x00A000; // t.png, drawn on the map or on the hero

    Phone phone;
    GameCanvas game;

    @Test
    public void wornItemsShowOnTheHeroAndSlowTheClockSevenDropsThemAndAllFourRefillIt() throws Exception {
        phone = Phone.start();
        game = phone.canvas;
        phone.toMainMenu();
        phone.newGame();
        phone.walkTo(11, 24); // item 15
        phone.answer(true);
        assertTrue(game.slotActive[0] && game.slotPicked[0]);
        assertArrayEquals("off the map", new int[] {-1, -1}, cell(0));
        assertEquals("a segment lasts 5 s + 10 s", 15000, game.fallDelay());

        // 7 without the suitcase puts it on a free neighbouring cell: he takes it again
        phone.pressUntil('7', "7 to drop it", () -> !game.slotActive[0]);
        assertFalse(game.slotPicked[0]);
        int[] at = cell(0);
        assertEquals("next to (11,24)", 1, Math.abs(at[0] - 11) + Math.abs(at[1] - 24));
        phone.walkTo(at[0], at[1]);
        phone.answer(true);
        phone.walkTo(11, 22); // the suitcase
        phone.answer(true);
        assertTrue("worn, it shows on the hero", phone.shown(ITEM_15) > 0);

        phone.walkTo(11, 20); // item 16
        phone.answer(false);
        assertTrue("stored in the suitcase", game.slotPicked[1] && !game.slotActive[1]);
        assertArrayEquals("off the map", new int[] {-1, -1}, cell(1));
        // 7 with the suitcase puts worn items into it
        phone.pressUntil('7', "7 to put it in the suitcase", () -> !game.slotActive[0]);
        assertTrue(game.slotPicked[0]);
        assertEquals(5000, game.fallDelay());
        assertEquals("in the suitcase, it shows nowhere", 0, phone.shown(ITEM_15));

        // A game saved on level 2 wearing items 15 to 17: the fourth turns the drain into a refill.
        saveOnLevel2WearingThreeItems(5);
        phone.quitGame();
        phone.press(Phone.DOWN); // "load game"
        phone.press(Phone.FIRE);
        phone.waitIn("loadGame");
        phone.waitIn("runLoop");
        assertEquals(2, game.level);
        assertEquals("5 s + 10 s + 10 s + 20 s", 45000, game.fallDelay());
        phone.walkTo(7, 13); // item 18
        phone.answer(true);
        assertArrayEquals(new boolean[] {true, true, true, true}, game.slotActive);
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

}
