import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 10 (key sequences in play: the unlock #,0,4,6 and the jump code #,*,d,d,d) and the input
 * rules: the sequence matcher with its typed number, the jump code's checks, and isKeyDebounced.
 */
public class KeysTest {
    private static final int POUND = 35;
    private static final int STAR = 42;

    /** The Canvas key code of a digit. */
    private static int d(int digit) {
        return '0' + digit;
    }

    private static byte[] flags() throws Exception {
        return (byte[]) EmulatorHarness.get("sequenceFlags");
    }

    @Test
    public void unlockThenJumpCodeMovesToTheCodedMap() throws Exception {
        EmulatorHarness.newGame();
        EmulatorHarness.type(POUND, d(0), d(4), d(6));
        assertEquals("unlock", 1, flags()[0]);
        // level 0, map 1, zone digit 0
        EmulatorHarness.type(POUND, STAR, d(0), d(1), d(0));
        EmulatorHarness.awaitPhase(8);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(Integer.valueOf(1), EmulatorHarness.get("mapIndex"));
        assertEquals(Integer.valueOf(0), EmulatorHarness.get("currentZone"));
        // marker 0 of map 1
        assertEquals(640, EmulatorHarness.at("playerRecord", 0));
        assertEquals(1792, EmulatorHarness.at("playerRecord", 1));
    }

    /** Typed on the main menu, where no request is acted on, so the flags can be read back. */
    @Test
    public void matcherTogglesSetsAndReadsTheTypedNumber() throws Exception {
        EmulatorHarness.toMenu();
        // locked: only the unlock sequence is tried
        EmulatorHarness.type(POUND, STAR, d(3), d(1), d(2));
        assertArrayEquals(new byte[16], flags());
        // a wrong last step matches nothing
        EmulatorHarness.type(POUND, d(0), d(4), d(7));
        assertEquals(0, flags()[0]);
        // seven keys first wrap the six-press history; the sequence still matches at its end
        EmulatorHarness.type(d(1), d(3), d(7), d(9), d(1), d(3), d(7), POUND, d(0), d(4), d(6));
        assertEquals(1, flags()[0]);

        // #,9,9 has three steps; its unused steps take no presses
        EmulatorHarness.type(POUND, d(9), d(9));
        assertEquals(1, flags()[1]);

        // mode 0 sets and keeps the digits typed, the newest as units; 0 counts as a digit
        EmulatorHarness.type(POUND, d(8), d(4), d(0));
        assertEquals(1, flags()[15]);
        assertEquals(Integer.valueOf(40), EmulatorHarness.get("typedNumber"));
        EmulatorHarness.type(POUND, STAR, d(3), d(1), d(2));
        assertEquals(1, flags()[14]);
        assertEquals(Integer.valueOf(312), EmulatorHarness.get("typedNumber"));

        // mode 1 toggles: the unlock again turns it off
        EmulatorHarness.type(POUND, d(0), d(4), d(6));
        assertEquals(0, flags()[0]);
    }

    /** Serves a jump code the way update() reads it; true when it was taken (a load follows). */
    private static boolean jump(int code) throws Exception {
        flags()[14] = 1;
        EmulatorHarness.set("typedNumber", Integer.valueOf(code));
        EmulatorHarness.set("gamePhase", Integer.valueOf(8));
        EmulatorHarness.call("update");
        assertEquals("the request is always cleared", 0, flags()[14]);
        return Integer.valueOf(6).equals(EmulatorHarness.get("gamePhase"));
    }

    private static int flag(int index) throws Exception {
        return ((Integer) EmulatorHarness.call("testFlag", index)).intValue();
    }

    @Test
    public void jumpCodeMapsZonesChecksMapsAndWipesFlagsOnALevelChange() throws Exception {
        EmulatorHarness.newGame();
        EmulatorHarness.pause();
        try {
            // zone digit: 0 stays 0, 1-4 are zones 23-26, 5 and up fall back to 0
            int[][] zones = {{0, 0}, {4, 26}, {5, 0}};
            for (int[] zone : zones) {
                assertEquals(Boolean.TRUE, jump(zone[0]));
                assertEquals("digit " + zone[0], Integer.valueOf(zone[1]), EmulatorHarness.get("currentZone"));
                assertEquals(1, GameCanvas.levelStartMode);
            }

            // the map must be below the level's map count, except on an ATV level
            assertEquals("level 0 has maps 0 and 1", Boolean.FALSE, jump(21));
            assertEquals(Integer.valueOf(0), EmulatorHarness.get("mapIndex"));
            assertEquals("level 7 has one map", Boolean.FALSE, jump(711));
            assertEquals(0, GameCanvas.currentLevel);
            assertEquals(Boolean.TRUE, jump(11));
            assertEquals(Integer.valueOf(1), EmulatorHarness.get("mapIndex"));
            assertEquals(Boolean.TRUE, jump(0));

            // outside modes 0 and 2 the level digits are ignored
            EmulatorHarness.call("setFlag", 1, true);
            GameCanvas.gameMode = 4;
            assertEquals(Boolean.TRUE, jump(700));
            GameCanvas.gameMode = 0;
            assertEquals(0, GameCanvas.currentLevel);
            assertEquals(2, flag(1));

            // a level change clears the flags and the level flags, but not those of bytes 16-23
            // (flags 128-191, where the item flags live); items are given or taken by level range
            EmulatorHarness.call("setFlag", 160, true);
            EmulatorHarness.call("setFlag", 200, true);
            EmulatorHarness.call("addCounter", 6);
            GameLogic.progress = 5;
            assertEquals(1, GameCanvas.itemAmounts[7]);
            assertEquals(Boolean.TRUE, jump(700));
            assertEquals(7, GameCanvas.currentLevel);
            assertEquals(0, flag(1));
            assertEquals(1, flag(160));
            assertArrayEquals(new byte[64], (byte[]) EmulatorHarness.get("mapFlagBits"));
            assertEquals("item 6 is out of its range", 0, GameCanvas.itemAmounts[6]);
            assertEquals(0, flag(128 + 6));
            assertEquals("item 7 is given on levels 0-7", 1, GameCanvas.itemAmounts[7]);
            assertEquals(128, flag(128 + 7));
            assertEquals(0, GameLogic.progress);
        } finally {
            EmulatorHarness.toMenu();
        }
    }

    private static boolean debounced(int keys) throws Exception {
        EmulatorHarness.set("keyState", Integer.valueOf(keys));
        return ((Boolean) EmulatorHarness.call("isKeyDebounced")).booleanValue();
    }

    @Test
    public void isKeyDebouncedFiresActionKeysOnceAndRepeatsOthersEveryFourth() throws Exception {
        EmulatorHarness.toMenu();
        EmulatorHarness.pause();
        try {
            EmulatorHarness.set("lastDebounceKeys", Integer.valueOf(0));
            for (int action : new int[] {0x10, 0x40}) {
                assertEquals(true, debounced(action));
                assertEquals("held", false, debounced(action));
                assertEquals("held", false, debounced(action));
                debounced(0);
                assertEquals("pressed again", true, debounced(action));
                debounced(0);
            }
            boolean[] held = new boolean[9];
            for (int n = 0; n < 9; n++) {
                held[n] = debounced(2);
            }
            assertEquals("[true, false, false, false, true, false, false, false, true]",
                    java.util.Arrays.toString(held));
            assertEquals("another key counts at once", true, debounced(8));
        } finally {
            EmulatorHarness.set("keyState", Integer.valueOf(0));
            EmulatorHarness.resume();
        }
    }
}
