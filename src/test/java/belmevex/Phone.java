package belmevex;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import unnamed.GameCanvas;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless mode on a 200 x 300 screen and
 * plays it through the canvas's own key handlers. One phone per test class (each runs in a JVM of
 * its own).
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final BelmeVex midlet;
    final GameCanvas canvas;

    private Phone(BelmeVex midlet) {
        this.midlet = midlet;
        this.canvas = midlet.canvas;
    }

    /** Starts the MIDlet with the memory record store. */
    static Phone start() {
        return start("memory");
    }

    /** Starts the MIDlet with the given record store ("memory" or "file"). */
    static Phone start(String rms) {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "belmevex.BelmeVex",
                "--propertiesjad", new File("src/main/resources/META-INF/MANIFEST.MF").getAbsolutePath()});
        Phone phone = new Phone((BelmeVex) MIDletBridge.getCurrentMIDlet());
        // mainLoop waits one second before it asks for 200 x 300, the size the README starts with:
        // the screen is resized as the emulator's window does, once the canvas is shown.
        phone.waitFor("startApp", () -> phone.canvas.isShown());
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, 200, 300));
        display.setDisplayPaintable(new Rectangle(0, 0, 200, 300));
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().sizeChanged();
        return phone;
    }

    /** Presses and releases a key, held long enough for one pass of any game loop. */
    void press(int key) {
        hold(key, 250);
        sleep(150);
    }

    void hold(int key, long ms) {
        canvas.keyPressed(key);
        sleep(ms);
        canvas.keyReleased(key);
    }

    /**
     * Holds a key until the game has acted on it (the condition holds), then lets it go: a held
     * walking key repeats every frame, so a step or a turn is one press of this kind.
     */
    void pressUntil(int key, String what, BooleanSupplier condition) {
        canvas.keyPressed(key);
        try {
            waitFor(what, condition);
        } finally {
            canvas.keyReleased(key);
        }
        sleep(200);
    }

    /** One walking press: the hero turns to the key's direction or, facing it, steps one cell. */
    void walk(int key) {
        int[] before = cell();
        int dir = canvas.hero.direction;
        pressUntil(key, "the hero to turn or step",
                () -> canvas.hero.direction != dir || !java.util.Arrays.equals(cell(), before) || !in("runLoop"));
    }

    /** The hero's cell: the map's first index (GameCanvas's col), then the second. */
    int[] cell() {
        return new int[] {canvas.tileMap.screenToRow(canvas.hero.posX, canvas.hero.posY),
                canvas.tileMap.screenToCol(canvas.hero.posX, canvas.hero.posY)};
    }

    /** Waits for a yes/no question of the game and answers it with the soft keys. */
    void answer(boolean yes) {
        waitIn("askChoice");
        press(yes ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("the question to close", () -> !in("askChoice"));
    }

    /** From the main menu (entry 0 selected): a new game, until level 0 is played. */
    Phone newGame() {
        pressUntil(FIRE, "a new game", () -> in("runLoop"));
        return this;
    }

    /** Whether the game thread is now inside the named method of the game. */
    boolean in(String method) {
        for (StackTraceElement e : midlet.thread.getStackTrace()) {
            if (e.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    void waitIn(String method) {
        waitFor(method, () -> in(method));
    }

    /** The colour of a pixel of the screen buffer. */
    int rgb(int x, int y) {
        int[] px = new int[1];
        canvas.buffer.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    /** How many pixels of the screen buffer have this colour. */
    int count(int rgb) {
        Image b = canvas.buffer;
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getRGB(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        for (int p : px) {
            if ((p & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    /** From the start: past the splash, the language wheel (language 1 to 6), to the main menu. */
    Phone toMainMenu(int language) {
        waitIn("waitForKeyCode");
        press(Canvas.KEY_NUM0);
        waitIn("selectLanguage");
        for (int i = 1; i < language; i++) {
            // left turns the wheel on to the next language
            press(LEFT);
            sleep(1200);
        }
        press(FIRE);
        waitIn("runMainMenu");
        return this;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
