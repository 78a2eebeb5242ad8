/*
 * Starts MicroEmulator headless on the compiled game and drives it for the tests. start and boot
 * bring the game to the sound question or to the menu. key, hold and holdUntil send key events
 * straight to the canvas's keyPressed and keyReleased, while waitFor and waitState poll its
 * fields. Fields and methods are reached by reflection on the object's own declared members. The
 * midlet and canvas statics are set during start and shared by every later helper and test.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// boots the real GameMIDlet in MicroEmulator and plays it through its canvas's keys;
// the game's classes come from MicroEmulator's class loader, so they are reached by reflection
public class Phone {
    /**
     * These codes are passed unchanged to the canvas's key methods; FIVE is the character code of
     * '5', 53.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int FIVE = '5';

    public static MIDlet midlet;
    public static Object canvas;

    // boots the game: the logo, then the sound question
    public static void start() throws Exception {
        Headless.main(new String[] { "--appclasspath", "target/classes", "com.raldadex.davinci.GameMIDlet" });
        // The condition sets midlet and canvas as a side effect and is retried every poll until
        // the MIDlet is current and its Display has a current displayable.
        waitFor("the game's canvas", 10000, () -> (midlet = MIDletBridge.getCurrentMIDlet()) != null
                && (canvas = Display.getDisplay(midlet).getCurrent()) != null);
        waitState(0, 1000);
        waitState(15, 10000);
    }

    // boots the game, answers the sound question and goes on to the menu
    public static void boot(boolean sound) throws Exception {
        start();
        // The left soft key answers the sound question yes, the right one no.
        key(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitState(1, 2000);
        key(SELECT);
        waitState(2, 2000);
    }

    public static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    private static Field field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones, and setAccessible lets private fields be read and written.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static int num(String name) throws Exception {
        return ((Number) get(canvas, name)).intValue();
    }

    /**
     * Wraps num's checked exceptions so that it can be used inside BooleanSupplier lambdas, which
     * cannot throw them.
     */
    public static int value(String name) {
        try {
            return num(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object call(Object o, String name, Object... args) throws Exception {
        // Takes the first declared method with that name and argument count, without checking
        // types; primitive arguments arrive boxed and invoke unboxes them.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static void press(int code) throws Exception {
        call(canvas, "keyPressed", code);
    }

    public static void release(int code) throws Exception {
        call(canvas, "keyReleased", code);
    }

    // a short press, then time for a frame or two
    public static void key(int code) throws Exception {
        press(code);
        Thread.sleep(40);
        release(code);
        Thread.sleep(150);
    }

    public static void hold(int code, long ms) throws Exception {
        press(code);
        Thread.sleep(ms);
        release(code);
        Thread.sleep(150);
    }

    public static void holdUntil(int code, String what, long ms, BooleanSupplier done) throws Exception {
        press(code);
        try {
            waitFor(what, ms, done);
        } finally {
            // The key is released in finally, so a timeout does not leave it down for the tests
            // that follow on the same game.
            release(code);
            Thread.sleep(150);
        }
    }

    public static void waitFor(String what, long ms, BooleanSupplier done) throws Exception {
        // The condition is checked before the deadline, so the wait returns as soon as it holds,
        // polling every 20 ms. It fails with an AssertionError naming what was awaited only after
        // the limit has passed.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    // waits for a state, then paints it into an image as the phone would
    public static void waitState(int state, long ms) throws Exception {
        // The state shown in the message is read once, when the wait begins, not at the timeout.
        waitFor("state " + state + " (now " + value("state") + ")", ms, () -> value("state") == state);
        paint();
    }

    public static Image paint() throws Exception {
        // Paints straight into a fresh 128 by 160 image by calling the canvas's paint, not through
        // the display.
        Image image = Image.createImage(128, 160);
        call(canvas, "paint", image.getGraphics());
        return image;
    }

    // moves the highlight to a menu item and selects it
    public static void choose(int item) throws Exception {
        while (num("menuIndex") != item) key(DOWN);
        key(SELECT);
    }

    public static boolean playing(String tune) {
        try {
            Object sound = get(canvas, "sound");
            // The tune name is a canvas field holding the SoundManager id, and that id is passed
            // to isPlaying.
            return (Boolean) call(sound, "isPlaying", num(tune));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
