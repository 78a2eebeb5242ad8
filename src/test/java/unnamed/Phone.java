package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// boots the real GameMIDlet in MicroEmulator and plays it through its canvas;
// the game's classes come from MicroEmulator's class loader, so they are reached by reflection
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int FIVE = '5';

    public static MIDlet midlet;
    public static Object canvas;

    // boots the game and answers the sound question; ends on the menu
    public static void boot(boolean sound) throws Exception {
        Headless.main(new String[] { "--appclasspath", "target/classes", "com.raldadex.davinci.GameMIDlet" });
        waitFor("the game's canvas", 10000, () -> (midlet = MIDletBridge.getCurrentMIDlet()) != null
                && (canvas = Display.getDisplay(midlet).getCurrent()) != null);
        waitState(15, 10000);
        key(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitState(1, 2000);
        key(SELECT);
        waitState(2, 2000);
    }

    public static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static int num(String name) throws Exception {
        return ((Number) get(canvas, name)).intValue();
    }

    public static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    public static Object call(Object o, String name, Object... args) throws Exception {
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

    public static void waitFor(String what, long ms, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    public static void waitState(int state, long ms) throws Exception {
        waitFor("state " + state, ms, () -> {
            try {
                return num("state") == state;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
