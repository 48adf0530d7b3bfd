import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 2 (main menu) and job 11 (operator text and link from the descriptor), with the rule they
 * rest on: writeStringBytes and its 'XX' escapes.
 */
public class FrontEndTest {
    @Test
    public void menuIgnoresStrayKeysTogglesSoundAndStartsANewGame() throws Exception {
        EmulatorHarness.toMenu();
        int[] entries = ((int[]) EmulatorHarness.logic("entries")).clone();
        // keys the menu has no use for: '#', '9', '*', '0' ('5' is select, as fire)
        EmulatorHarness.type(35, 57, 42, 48);
        assertEquals(Integer.valueOf(5), EmulatorHarness.get("previousState"));
        assertArrayEquals(entries, (int[]) EmulatorHarness.logic("entries"));
        assertEquals(Integer.valueOf(0), EmulatorHarness.logic("cursor"));
        assertArrayEquals(new byte[16], (byte[]) EmulatorHarness.get("flags"));

        // the Sound entry flips the setting and keeps it in the settings record
        boolean sound = Sound.enabled;
        EmulatorHarness.menuTo(5);
        EmulatorHarness.press(-5, 1);
        assertEquals(!sound, Sound.enabled);
        assertEquals(sound ? 0 : 1, ResourceLoader.loadRecord("settings")[1]);
        EmulatorHarness.press(-5, 1);
        assertEquals(sound, Sound.enabled);
        assertEquals(Integer.valueOf(5), EmulatorHarness.get("previousState"));

        EmulatorHarness.menuTo(0);
        EmulatorHarness.press(-5, 1);
        EmulatorHarness.awaitPhase(8);
        assertEquals(0, GameCanvas.menuSelection);
        assertEquals(0, GameCanvas.screenHeight);
        assertEquals(0, GameCanvas.levelNumber);
        assertEquals(Integer.valueOf(0), EmulatorHarness.get("tileCount"));
        // standing on marker 0 of level 0, map 0
        assertEquals(640, EmulatorHarness.at("objectX", 0));
        assertEquals(2816, EmulatorHarness.at("objectX", 1));
    }

    @Test
    public void operatorTextShowsFromTheExtraEntry() throws Exception {
        EmulatorHarness.toMenu();
        // examples/operator.jad: GMG-Text-Display fills every slot as text, GMG-Link-Address-FR
        // turns slot 1 (FR) into a link
        byte[] slots = GameCanvas.levelMap;
        assertEquals(1, slots[0]);
        assertEquals(2, slots[256]);
        assertEquals(1, slots[4 * 256]);
        byte[] packed = new byte[260];
        GameCanvas.packLengthPrefixed(packed, 0);
        assertEquals("More to play soon.", new String(packed, 3, packed[1]));
        GameCanvas.packLengthPrefixed(packed, 256);
        assertEquals("http://localhost/", new String(packed, 3, packed[1]));

        // the Extra entry of language 0 shows the text, and a key closes it again
        EmulatorHarness.menuTo(6);
        EmulatorHarness.press(-5, 1);
        assertTrue((Boolean) EmulatorHarness.logic("infoOpen"));
        EmulatorHarness.waitFrames(2);
        assertEquals(Integer.valueOf(5), EmulatorHarness.get("previousState"));
        EmulatorHarness.press(-5, 1);
        assertFalse((Boolean) EmulatorHarness.logic("infoOpen"));
        assertEquals(Integer.valueOf(2), EmulatorHarness.get("gameState"));
    }

    @Test
    public void writeStringBytesDecodesEscapesLimitsAndTerminates() throws Exception {
        byte[] buffer = new byte[300];
        java.util.Arrays.fill(buffer, (byte) 7);
        assertEquals(0, EmulatorHarness.call("writeStringBytes", buffer, 1, 250, "A'42'c'ff'"));
        assertArrayEquals(new byte[] {7, 'A', 0x42, 'c', (byte) 0xff, 0, 7},
                java.util.Arrays.copyOf(buffer, 7));

        // 250 characters fit, followed by the zero; 251 are refused and nothing is written
        String max = new String(new char[250]).replace('\0', 'x');
        assertEquals(0, EmulatorHarness.call("writeStringBytes", buffer, 0, 250, max));
        assertEquals('x', buffer[249]);
        assertEquals(0, buffer[250]);
        java.util.Arrays.fill(buffer, (byte) 7);
        assertEquals(-1, EmulatorHarness.call("writeStringBytes", buffer, 0, 250, max + "x"));
        assertEquals(-1, EmulatorHarness.call("writeStringBytes", buffer, 0, 250, null));
        for (byte b : buffer) {
            assertEquals(7, b);
        }
    }
}
