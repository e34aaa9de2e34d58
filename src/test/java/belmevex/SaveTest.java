package belmevex;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SaveTest {
    @Test
    public void saveGameReturnsToTheLevelAndTheMainMenuThenOffersLoadGame() {
        Phone phone = Phone.start().toMainMenu();
        assertFalse("a save before saving", phone.midlet.saveAvailable);
        phone.newGame();
        phone.press(Phone.SOFT_RIGHT);
        phone.looping("runSettings");
        phone.press(Phone.DOWN); // "save game"
        phone.press(Phone.FIRE);
        phone.looping("runLoop");

        // quit to the main menu, where down now stops at "load game"
        phone.quitGame();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitIn("loadGame");
    }
}
