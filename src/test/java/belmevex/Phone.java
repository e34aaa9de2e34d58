package belmevex;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import unnamed.Actor;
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

    /** Holds a key until the game has taken it (it clears a key it acts on), then lets it go. */
    void press(int key) {
        pressUntil(key, "the game to take key " + key, () -> !canvas.isKeyHeld(key));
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

    /**
     * One walking press, read by exactly one frame, so that it cannot move the hero again after a
     * question the next frame asks: the hero turns to the key's direction or, facing it, steps one
     * cell. The emulator's event dispatcher is held during the press: the frame that reads the key
     * (pendingAction 1 up, 6 down, 2 left, 5 right) makes its move and then waits to queue its
     * repaint, and the key is let go before that frame can end. A press that no frame read before
     * the game thread came to wait is made again.
     */
    void walk(int key) {
        int action = key == UP ? 1 : key == DOWN ? 6 : key == LEFT ? 2 : 5;
        waitFor("a frame without a move", () -> canvas.pendingAction == GameCanvas.noAction);
        long end = System.currentTimeMillis() + 20000;
        while (canvas.pendingAction != action) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game to read key " + key);
            }
            synchronized (dispatcher()) {
                canvas.keyPressed(key);
                while (!waitsOnTheDispatcher()) {
                    Thread.yield();
                }
                canvas.keyReleased(key);
            }
        }
    }

    /** Walks one cell at a time, along the first index and then the second, to (r,c). */
    void walkTo(int r, int c) {
        while (cell()[0] != r) {
            walk(cell()[0] > r ? UP : DOWN);
        }
        while (cell()[1] != c) {
            walk(cell()[1] > c ? LEFT : RIGHT);
        }
    }

    /**
     * Walks in a straight line to (r,c), saying yes to every question, and stops early when the
     * level or the lives change. A busy machine may let a press take two steps: the walk then
     * turns back.
     */
    void playTo(int r, int c) {
        int level = canvas.level, lives = canvas.lives;
        for (int n = 0;; n++) {
            int[] at = settle();
            if (canvas.level != level || canvas.lives != lives || at[0] == r && at[1] == c) {
                return;
            }
            if (n == 40) {
                throw new AssertionError("no way to " + r + "," + c + " from " + at[0] + "," + at[1]);
            }
            stride(at[0] != r ? (at[0] > r ? UP : DOWN) : (at[1] > c ? LEFT : RIGHT));
        }
    }

    /** Holds a walking key until the hero turns or steps, watching closely so it is let go at once. */
    private void stride(int key) {
        Actor h = canvas.hero;
        int x = h.posX, y = h.posY, d = h.direction;
        long end = System.currentTimeMillis() + 20000;
        canvas.keyPressed(key);
        try {
            while (h.posX == x && h.posY == y && h.direction == d) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the hero neither turned nor stepped");
                }
                sleep(2);
            }
        } finally {
            canvas.keyReleased(key);
        }
    }

    /**
     * Waits for the next frame of play to end (or a question, answered yes, or an end title): a
     * step is drawn at the end of one frame and acted on (question, prompt, exit, hole) by the
     * next. Returns the hero's cell.
     */
    int[] settle() {
        long t = System.currentTimeMillis();
        waitFor("the next frame", () -> in("askChoice") || in("drawTitle")
                || canvas.now > t && in("frameDelay") && !in("slideBob"));
        if (in("askChoice")) {
            answer(true);
            return settle();
        }
        return cell();
    }

    /**
     * How many pixels of this colour the canvas paints (the buffer, the figures and the HUD) while
     * the game thread waits between frames.
     */
    int shown(int rgb) {
        Image screen = Image.createImage(canvas.screenW, canvas.screenH);
        frozen(() -> {
            canvas.paint(screen.getGraphics());
            return null;
        });
        return count(screen, rgb);
    }

    /** Runs this between two frames: the game thread waits on the dispatcher meanwhile. */
    <T> T frozen(Supplier<T> action) {
        synchronized (dispatcher()) {
            while (!waitsOnTheDispatcher()) {
                Thread.yield();
            }
            return action.get();
        }
    }

    /** The emulator's event dispatcher, whose lock every repaint takes. */
    private Object dispatcher() {
        try {
            Field f = Display.class.getDeclaredField("eventDispatcher");
            f.setAccessible(true);
            return f.get(Display.getDisplay(midlet));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private boolean waitsOnTheDispatcher() {
        Thread.State state = midlet.thread.getState();
        if (state == Thread.State.BLOCKED || state == Thread.State.WAITING) {
            for (StackTraceElement e : midlet.thread.getStackTrace()) {
                if (e.getClassName().equals(EventDispatcher.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The hero's cell: the map's first index (GameCanvas's col), then the second. */
    int[] cell() {
        return new int[] {canvas.tileMap.screenToRow(canvas.hero.posX, canvas.hero.posY),
                canvas.tileMap.screenToCol(canvas.hero.posX, canvas.hero.posY)};
    }

    /** Waits for a yes/no question and holds the answer's soft key until the question has closed. */
    void answer(boolean yes) {
        waitIn("askChoice");
        pressUntil(yes ? SOFT_LEFT : SOFT_RIGHT, "the answer", () -> !in("askChoice"));
    }

    /** From the main menu (entry 0 selected): a new game, until level 0 is played. */
    Phone newGame() {
        pressUntil(FIRE, "a new game", () -> in("runLoop"));
        return this;
    }

    /** From play: the settings menu's "quit", yes, past the end title into the main menu's loop. */
    void quitGame() {
        press(SOFT_RIGHT);
        looping("runSettings");
        press(UP); // "quit"
        press(FIRE);
        waitIn("askRestart");
        press(SOFT_LEFT);
        waitIn("drawTitle");
        press(FIRE);
        looping("runMainMenu");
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

    /** Waits until the game thread runs the loop of this method (it waits out a frame there). */
    void looping(String method) {
        waitFor(method + "'s loop", () -> {
            StackTraceElement[] st = midlet.thread.getStackTrace();
            for (int i = 0; i < st.length - 1; i++) {
                if (st[i].getClassName().startsWith("unnamed.") || st[i].getClassName().startsWith("belmevex.")) {
                    return st[i].getMethodName().equals("frameDelay") && st[i + 1].getMethodName().equals(method);
                }
            }
            return false;
        });
    }

    /** The colour of a pixel of the screen buffer. */
    int rgb(int x, int y) {
        int[] px = new int[1];
        canvas.buffer.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    /** How many pixels of the screen buffer have this colour. */
    int count(int rgb) {
        return count(canvas.buffer, rgb);
    }

    private static int count(Image b, int rgb) {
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

    /** From the start: past the splash and the language wheel (English) into the main menu's loop. */
    Phone toMainMenu() {
        waitIn("waitForKeyCode");
        press(Canvas.KEY_NUM0);
        looping("selectLanguage");
        press(FIRE);
        looping("runMainMenu");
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
