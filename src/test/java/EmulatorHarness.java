import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Starts the game's MIDlet once per JVM inside MicroEmulator's headless host (no window, records
 * kept in memory, application properties from examples/operator.jad) and lets tests press keys,
 * read or write static fields of GameCanvas and GameLogic, call GameCanvas's private static
 * methods, and stop or restart the game thread.
 *
 * The MIDlet is loaded by the system class loader (--appclassloader system), so the tests see the
 * very GameCanvas class the game runs.
 */
final class EmulatorHarness {
    /** One game frame is 50 ms; waits give up after this many ms. */
    static final long TIMEOUT = 20000;

    private static boolean started;
    /** The phases (gamePhase) seen while the MIDlet booted, in order, without repeats. */
    static final List<Integer> bootPhases = new ArrayList<Integer>();
    /** Whether the first start put the sound question (boot screen, gameType 2) up. */
    static boolean askedSound;
    /** Sound.enabled and the settings record as they stood when the main menu first came up. */
    static boolean soundAfterBoot;
    static byte[] settingsAfterBoot;

    private EmulatorHarness() {
    }

    /**
     * Starts the MIDlet unless this JVM already did and it still runs, answers the first start's
     * sound question with fire, and waits for the main menu. Returns the canvas. A MIDlet that has
     * ended is started again as on a new phone: each start has empty records in memory.
     */
    static synchronized GameCanvas start() throws Exception {
        if (!started || canvas() == null) {
            started = true;
            bootPhases.clear();
            set("gamePhase", Integer.valueOf(0));
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--propertiesjad", "examples/operator.jad", "Tomb8_2D"});
            long end = System.currentTimeMillis() + TIMEOUT;
            while (canvas() == null || !Integer.valueOf(5).equals(get("gamePhase"))) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the MIDlet never reached the main menu; phases " + bootPhases);
                }
                if (canvas() != null) {
                    Integer phase = (Integer) get("gamePhase");
                    if (bootPhases.isEmpty() || !bootPhases.get(bootPhases.size() - 1).equals(phase)) {
                        bootPhases.add(phase);
                    }
                    if (phase.intValue() == 3 && Integer.valueOf(2).equals(logic("gameType"))) {
                        askedSound = true;
                        press(-5, 1);
                        end = System.currentTimeMillis() + TIMEOUT;
                    }
                }
                Thread.sleep(2);
            }
            bootPhases.add(Integer.valueOf(5));
            soundAfterBoot = Sound.enabled;
            settingsAfterBoot = ResourceLoader.loadRecord("settings");
        }
        return canvas();
    }

    /** The GameCanvas on the MIDlet's display, or null before it is shown or after it ended. */
    static GameCanvas canvas() {
        if (GameCanvas.midlet == null
                || MIDletBridge.getMIDletContext(GameCanvas.midlet) == null) {
            return null;
        }
        Object current = Display.getDisplay(GameCanvas.midlet).getCurrent();
        return current instanceof GameCanvas ? (GameCanvas) current : null;
    }

    /**
     * Presses a key (a Canvas key code), holds it for the given number of frames and releases
     * it. Both happen while the game thread sleeps between frames: a key that lands while a
     * menu frame is being handled is cleared with it and never reaches the key history.
     */
    static void press(int keyCode, int frames) throws Exception {
        GameCanvas canvas = canvas();
        idle();
        canvas.keyPressed(keyCode);
        for (int n = 0; n < frames; n++) {
            idle();
        }
        canvas.keyReleased(keyCode);
        idle();
    }

    /** Waits until the game thread has run one more frame and is sleeping after it. */
    private static void idle() throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        long last = ((Long) get("frameStartTime")).longValue();
        while (true) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game thread ran no frame for " + TIMEOUT + " ms");
            }
            Thread.sleep(1);
            long now = ((Long) get("frameStartTime")).longValue();
            Thread thread = (Thread) get("thread");
            if (now != last && (thread == null || thread.getState() == Thread.State.TIMED_WAITING)) {
                return;
            }
        }
    }

    /** Presses each key in turn for one frame. */
    static void type(int... keyCodes) throws Exception {
        for (int key : keyCodes) {
            press(key, 1);
        }
    }

    /**
     * Waits until the game thread has started n more frames (it stamps frameStartTime at the
     * start of each pass of the running state).
     */
    static void waitFrames(int n) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        long last = ((Long) get("frameStartTime")).longValue();
        while (n > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game thread ran no frame for " + TIMEOUT + " ms");
            }
            Thread.sleep(2);
            long now = ((Long) get("frameStartTime")).longValue();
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

    /** Waits until the MIDlet has ended (its context is gone), failing the test on timeout. */
    static void awaitEnd() throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (MIDletBridge.getMIDletContext(GameCanvas.midlet) != null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not end");
            }
            Thread.sleep(5);
        }
    }

    /** Waits for the phase (gamePhase), failing the test on timeout. */
    static void awaitPhase(int phase) throws Exception {
        if (!waitFor("gamePhase", Integer.valueOf(phase), TIMEOUT)) {
            throw new AssertionError("phase " + phase + " never came; phase is " + get("gamePhase"));
        }
    }

    /** The value of GameCanvas's static field (primitives boxed). */
    static Object get(String field) throws Exception {
        return field(GameCanvas.class, field).get(null);
    }

    /** An int element of GameCanvas's static int[] field. */
    static int at(String field, int index) throws Exception {
        return ((int[]) get(field))[index];
    }

    /** Sets GameCanvas's static field (primitives boxed). */
    static void set(String field, Object value) throws Exception {
        field(GameCanvas.class, field).set(null, value);
    }

    /** The value of GameLogic's static field (primitives boxed). */
    static Object logic(String field) throws Exception {
        return field(GameLogic.class, field).get(null);
    }

    /**
     * Calls GameCanvas's static method of that name and argument count (ints, booleans, arrays
     * and Strings as given) and returns its result, rethrowing what it throws.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Stops the game thread and waits until its last pass is over, so a test can call the game's
     * methods without a race. resume() starts a new thread.
     */
    static void pause() throws Exception {
        Thread thread = (Thread) get("thread");
        GameCanvas.stopThread();
        if (thread != null) {
            thread.join(TIMEOUT);
        }
    }

    /** Starts a new game thread after pause(). */
    static void resume() throws Exception {
        canvas().startThread();
        waitFrames(1);
    }

    /**
     * Brings the game to the main menu from wherever it is: running (not hidden), no screen open,
     * no key-sequence request pending, then the front-end load (enterPhase(4)).
     */
    static void toMenu() throws Exception {
        start();
        pause();
        if (((Integer) get("gameState")).intValue() != 2) {
            GameCanvas.setState(2);
        }
        set("pausedByHide", Boolean.FALSE);
        java.util.Arrays.fill((byte[]) get("sequenceFlags"), (byte) 0);
        java.util.Arrays.fill((int[]) get("keyHistory"), 0);
        GameCanvas.playMode = 0;
        GameCanvas.enterPhase(4);
        resume();
        awaitPhase(5);
    }

    /**
     * Moves the open menu's cursor down to the entry with that label id (main menu 0 New game ...
     * 7 Exit; in-game screens 8 Resume, 9 Items, 10 Restart, 11 Give up, 12 Quit, 13 Play again).
     */
    static void menuTo(int label) throws Exception {
        for (int n = 0; n < 9; n++) {
            int[] entries = (int[]) logic("entries");
            if (entries[((Integer) logic("cursor")).intValue()] == label) {
                return;
            }
            press(-2, 1);
        }
        throw new AssertionError("no menu entry " + label);
    }

    /**
     * Moves the cursor to the main menu entry with that label id and steps right until it offers
     * that choice (a level from 0, or a puzzle kind from 0).
     */
    static void menuTo(int label, int choice) throws Exception {
        menuTo(label);
        for (int n = 0; n < 8 && !Integer.valueOf(choice).equals(logic("choice")); n++) {
            press(-4, 1);
        }
    }

    /**
     * Holds the key (a walk) until a message screen opens (playMode 1), failing the test when
     * none has opened after 60 frames.
     */
    static void walkUntilMessage(int keyCode) throws Exception {
        GameCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        for (int n = 0; n < 60 && GameCanvas.playMode != 1; n++) {
            waitFrames(1);
        }
        canvas.keyReleased(keyCode);
        if (GameCanvas.playMode != 1) {
            throw new AssertionError("no message on the trigger");
        }
    }

    /** From the main menu, starts a new game and waits for play (phase 8) on level 0. */
    static void newGame() throws Exception {
        toMenu();
        menuTo(0);
        press(-5, 1);
        awaitPhase(8);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
