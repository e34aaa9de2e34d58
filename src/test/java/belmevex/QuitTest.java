/*
 * Starts a new game, opens the settings menu and picks the entry one above its first. The right
 * soft key at the confirmation returns to the menu. The left one shows the end title, and a key
 * from there reaches the main menu.
 */
package belmevex;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitAsksNoKeepsTheMenuYesEndsTheGame() {
        Phone phone = Phone.start().toMainMenu();
        phone.newGame();
        phone.press(Phone.SOFT_RIGHT);
        phone.looping("runSettings");
        phone.press(Phone.UP); // "quit"
        phone.press(Phone.FIRE);
        phone.waitIn("askRestart");
        phone.press(Phone.SOFT_RIGHT); // no
        phone.looping("runSettings");

        // The cursor is still on "quit" after the refusal, so FIRE alone asks again.
        phone.press(Phone.FIRE);
        phone.waitIn("askRestart");
        phone.press(Phone.SOFT_LEFT); // yes
        phone.waitIn("drawTitle"); // the game's end title waits for a key
        phone.press(Phone.FIRE);
        phone.looping("runMainMenu");
    }

}
