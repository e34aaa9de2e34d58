package belmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class InventoryTest {
    @Test
    public void softLeftWhileCarryingOpensTheSuitcasesItemsToChooseWearDropAndSettings() {
        Phone phone = Phone.start().toMainMenu();
        GameCanvas game = phone.canvas;
        phone.newGame();
        walkLeftTo(phone, 24); // item 15 at (11,24)
        phone.answer(true); // worn
        phone.press(Phone.SOFT_LEFT);
        assertFalse("no inventory without the suitcase", phone.in("runInventory"));
        walkLeftTo(phone, 22); // the suitcase
        phone.answer(true);
        walkLeftTo(phone, 20); // item 16
        phone.answer(false); // stored in the suitcase
        assertArrayEquals(new boolean[] {true, false, false, false}, game.slotActive);

        phone.pressUntil(Phone.SOFT_LEFT, "the inventory", () -> phone.in("runInventory"));
        phone.waitFor("box 1, the one stored item, selected", () -> selected(phone, 1));
        phone.pressUntil('7', "7 to put the worn item back", () -> !game.slotActive[0]);
        assertArrayEquals(new boolean[] {true, true, false, false}, game.slotPicked);
        phone.waitFor("box 0 selected", () -> selected(phone, 0));
        phone.pressUntil(Phone.RIGHT, "right to select box 1", () -> selected(phone, 1));
        phone.pressUntil(Phone.LEFT, "left to select box 0", () -> selected(phone, 0));
        phone.pressUntil(Phone.FIRE, "fire to wear the chosen item", () -> game.slotActive[0]);
        assertArrayEquals(new boolean[] {true, false, false, false}, game.slotActive);

        phone.pressUntil(Phone.SOFT_RIGHT, "the settings menu", () -> phone.in("runSettings"));
        phone.pressUntil(Phone.FIRE, "resume", () -> !phone.in("runSettings"));
        assertTrue("back in the inventory", phone.in("runInventory"));
        phone.pressUntil(Phone.SOFT_LEFT, "the inventory to close", () -> !phone.in("runInventory"));
        assertTrue(phone.in("runLoop"));
        assertTrue(game.carrying);
    }

    /** Whether the inventory's red selection frame is on box i alone. */
    private static boolean selected(Phone phone, int i) {
        // Box k is framed from (1 + 18k, 277) once the panel has slid up to 28 px above the bottom.
        for (int k = 0; k < 4; k++) {
            if ((phone.rgb(1 + 18 * k, 277) == 0xFF0000) != (k == i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks Left along row 11 one cell at a time until the second index is at most c (a key still
     * held when a question opens moves him one cell further once it is answered).
     */
    private static void walkLeftTo(Phone phone, int c) {
        while (phone.cell()[1] > c) {
            phone.walk(Phone.LEFT);
        }
    }
}
