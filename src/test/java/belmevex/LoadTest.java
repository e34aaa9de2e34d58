package belmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;

import unnamed.Actor;
import unnamed.GameCanvas;

/**
 * A save made in one emulator run is loaded in a second one. Both use MicroEmulator's file record
 * store under user.home = target/load-test-home (the store is
 * target/load-test-home/.microemulator/suite-null/a.rs). One JVM hosts one emulator start, so the
 * first run, which plays and saves, is a JVM of its own started from this test (FirstRun).
 */
public class LoadTest {
    static final File HOME = new File("target/load-test-home").getAbsoluteFile();

    @Test
    public void aSaveOutlivesARestartAndLoadGameGoesOnFromIt() throws Exception {
        String saved = firstRun();
        System.setProperty("user.home", HOME.getPath());
        Phone phone = Phone.start("file").toMainMenu();
        phone.press(Phone.DOWN); // "load game", offered after the restart
        phone.press(Phone.FIRE);
        phone.waitIn("loadGame");
        phone.looping("runLoop");
        assertEquals(saved, state(phone));

        // play goes on: back onto the suitcase, take it, and out through the lid's old cell
        GameCanvas c = phone.canvas;
        while (phone.cell()[0] > c.suitcaseCol) {
            phone.walk(Phone.UP);
        }
        phone.answer(true);
        while (c.level == 1 && phone.cell()[0] > 8) {
            phone.walk(Phone.UP);
        }
        phone.pressUntil(Phone.UP, "level 2", () -> c.level == 2);
    }

    /** The first emulator run, in a JVM of its own; returns the state it saved. */
    private static String firstRun() throws Exception {
        try (Stream<Path> old = Files.walk(HOME.toPath().resolve(".microemulator"))) {
            old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (NoSuchFileException none) {
        }
        HOME.mkdirs();
        File log = new File(HOME, "first-run.log");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + HOME, "-cp", System.getProperty("java.class.path"), FirstRun.class.getName())
                        .redirectErrorStream(true).redirectOutput(log).start();
        try {
            assertTrue("first run ended in time", p.waitFor(300, TimeUnit.SECONDS));
        } finally {
            p.destroyForcibly();
        }
        String out = new String(Files.readAllBytes(log.toPath()));
        assertEquals("first run failed, see " + log, 0, p.exitValue());
        return out.substring(out.indexOf("saved: ") + 7).split("\n")[0];
    }

    /**
     * Plays level 0 into level 1 (item 1 worn, items 2 and 3 in the suitcase), uses level 1's
     * switch, puts the suitcase down, steps off it and saves.
     */
    public static class FirstRun {
        public static void main(String[] args) {
            Phone phone = null;
            try {
                phone = Phone.start("file").toMainMenu();
                GameCanvas c = phone.canvas;
                phone.newGame();
                while (phone.cell()[1] > 24) {
                    phone.walk(Phone.LEFT);
                }
                phone.answer(true); // item 1
                while (phone.cell()[1] > 22) {
                    phone.walk(Phone.LEFT);
                }
                phone.answer(true); // the suitcase
                while (phone.cell()[1] > 20) {
                    phone.walk(Phone.LEFT);
                }
                phone.answer(false); // item 2
                while (c.level == 0 && phone.cell()[1] > 14) {
                    lastStep(phone, Phone.LEFT); // over the switch, next to the 127
                }
                phone.waitFor("level 1", () -> c.level == 1);
                phone.looping("runLoop");
                while (phone.cell()[1] < 11) {
                    lastStep(phone, Phone.RIGHT); // had the last step's key lasted into level 1
                }
                while (phone.cell()[0] > 13) {
                    phone.walk(Phone.UP);
                }
                phone.answer(false); // item 3
                int switchRow = c.levelMaps[1][11][11] == 12 ? 11 : 9;
                while (phone.cell()[0] > switchRow) {
                    phone.walk(Phone.UP);
                }
                phone.waitFor("level 1's switch", () -> c.levelSolved[2]);
                phone.looping("runLoop");
                phone.press('9');
                phone.waitFor("the suitcase put down", () -> !c.carrying);
                phone.walk(Phone.DOWN);
                phone.walk(Phone.DOWN);
                phone.waitFor("the bar to lose a segment", () -> c.barCur < 10);
                phone.press(Phone.SOFT_RIGHT);
                phone.looping("runSettings");
                String state = state(phone);
                phone.press(Phone.DOWN); // "save game"
                phone.press(Phone.FIRE);
                phone.looping("runLoop");
                System.out.println("saved: " + state);
                System.exit(0);
            } catch (Throwable t) {
                t.printStackTrace();
                try {
                    System.out.println("state: " + state(phone));
                } finally {
                    System.exit(1);
                }
            }
        }
    }

    /** One step, its key let go as soon as the hero moves (the next frame may load a level). */
    private static void lastStep(Phone phone, int key) {
        Actor hero = phone.canvas.hero;
        int x = hero.posX;
        long end = System.currentTimeMillis() + 20000;
        phone.canvas.keyPressed(key);
        while (hero.posX == x && System.currentTimeMillis() < end) {
            Phone.sleep(1);
        }
        phone.canvas.keyReleased(key);
    }

    private static String state(Phone phone) {
        GameCanvas c = phone.canvas;
        return "level " + c.level + ", lives " + c.lives + ", bar " + c.barCur + ", items worn "
                + Arrays.toString(c.slotActive) + " picked " + Arrays.toString(c.slotPicked) + " at "
                + Arrays.toString(c.slotCols) + Arrays.toString(c.slotRows) + ", carrying " + c.carrying
                + ", suitcase at " + c.suitcaseCol + "," + c.suitcaseRow + ", hero at "
                + Arrays.toString(phone.cell()) + ", levels solved " + Arrays.toString(c.levelSolved)
                + ", lid's old cell (7,11) " + (c.levelMaps[1] == null ? "-" : "" + c.levelMaps[1][7][11]);
    }

}
