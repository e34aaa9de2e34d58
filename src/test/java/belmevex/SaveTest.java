package belmevex;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SaveTest {
    @Test
    public void saveGameReturnsToTheLevelAndTheMainMenuThenOffersLoadGame() {
        Phone phone = toMainMenu(Phone.start());
        assertFalse("a save before saving", phone.midlet.saveAvailable);
        tap(phone, Phone.FIRE); // "new game"
        phone.waitIn("runLoop");
        tap(phone, Phone.SOFT_RIGHT);
        looping(phone, "runSettings");
        tap(phone, Phone.DOWN); // "save game"
        tap(phone, Phone.FIRE);
        looping(phone, "runLoop");

        // quit to the main menu, where down now stops at "load game"
        tap(phone, Phone.SOFT_RIGHT);
        looping(phone, "runSettings");
        tap(phone, Phone.UP);
        tap(phone, Phone.FIRE);
        phone.waitIn("askRestart");
        tap(phone, Phone.SOFT_LEFT);
        phone.waitIn("drawTitle");
        tap(phone, Phone.FIRE);
        looping(phone, "runMainMenu");
        tap(phone, Phone.DOWN);
        tap(phone, Phone.FIRE);
        phone.waitIn("loadGame");
    }

    /**
     * Past the splash and the language wheel (English) into the main menu's loop. Each key is held
     * until the game takes it, as a slow frame can miss a fixed-length press.
     */
    private static Phone toMainMenu(Phone phone) {
        phone.waitIn("waitForKeyCode");
        tap(phone, '0');
        looping(phone, "selectLanguage");
        tap(phone, Phone.FIRE);
        looping(phone, "runMainMenu");
        return phone;
    }

    /** Holds a key until the game has taken it (it clears a key it acts on), then lets it go. */
    private static void tap(Phone phone, int key) {
        phone.pressUntil(key, "the game to take key " + key, () -> !phone.canvas.isKeyHeld(key));
    }

    /** Waits until the game thread runs the loop of this method (it waits out a frame there). */
    private static void looping(Phone phone, String method) {
        phone.waitFor(method + "'s loop", () -> {
            StackTraceElement[] s = phone.midlet.thread.getStackTrace();
            for (int i = 0; i < s.length - 1; i++) {
                if (s[i].getClassName().startsWith("unnamed.") || s[i].getClassName().startsWith("belmevex.")) {
                    return s[i].getMethodName().equals("frameDelay") && s[i + 1].getMethodName().equals(method);
                }
            }
            return false;
        });
    }
}
