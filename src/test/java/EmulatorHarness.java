import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * Starts the game's MIDlet once per JVM inside MicroEmulator's headless host (no window, records
 * kept in memory) and lets tests press keys and read or write GameCanvas's static fields.
 *
 * The MIDlet is loaded by the system class loader (--appclassloader system), so the tests see the
 * very GameCanvas class the game runs.
 */
final class EmulatorHarness {
    /** One game frame is 50 ms; waits give up after this many ms. */
    static final long TIMEOUT = 20000;

    private static boolean started;

    private EmulatorHarness() {
    }

    /**
     * Starts the MIDlet unless this JVM already did, and waits until its canvas is shown.
     */
    static synchronized GameCanvas start() throws Exception {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Tomb8_2D"});
            started = true;
        }
        long end = System.currentTimeMillis() + TIMEOUT;
        while (canvas() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet showed no GameCanvas");
            }
            Thread.sleep(10);
        }
        return canvas();
    }

    /** The GameCanvas on the MIDlet's display, or null before it is shown. */
    static GameCanvas canvas() {
        if (GameCanvas.midlet == null) {
            return null;
        }
        Object current = Display.getDisplay(GameCanvas.midlet).getCurrent();
        return current instanceof GameCanvas ? (GameCanvas) current : null;
    }

    /** Presses and releases a key (a Canvas key code), holding it for the given frames. */
    static void press(int keyCode, int frames) throws Exception {
        GameCanvas canvas = start();
        canvas.keyPressed(keyCode);
        waitFrames(frames);
        canvas.keyReleased(keyCode);
        waitFrames(1);
    }

    /**
     * Waits until the game thread has started n more frames (it stamps soundStartTime at the
     * start of each pass of the running state).
     */
    static void waitFrames(int n) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        long last = ((Long) get("soundStartTime")).longValue();
        while (n > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game thread ran no frame for " + TIMEOUT + " ms");
            }
            Thread.sleep(2);
            long now = ((Long) get("soundStartTime")).longValue();
            if (now != last) {
                last = now;
                n--;
            }
        }
    }

    /** Waits until the static field equals the value (boxed, e.g. Integer), false on timeout. */
    static boolean waitFor(String field, Object value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!value.equals(get(field))) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }

    /** The value of GameCanvas's static field (primitives boxed). */
    static Object get(String field) throws Exception {
        return field(field).get(null);
    }

    /** Sets GameCanvas's static field (primitives boxed). */
    static void set(String field, Object value) throws Exception {
        field(field).set(null, value);
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
