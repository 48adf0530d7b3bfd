import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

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
        assertEquals(Integer.valueOf(5), EmulatorHarness.get("gamePhase"));
        assertArrayEquals(entries, (int[]) EmulatorHarness.logic("entries"));
        assertEquals(Integer.valueOf(0), EmulatorHarness.logic("cursor"));
        assertArrayEquals(new byte[16], (byte[]) EmulatorHarness.get("sequenceFlags"));

        // the Sound entry flips the setting and keeps it in the settings record
        boolean sound = Sound.enabled;
        EmulatorHarness.menuTo(5);
        EmulatorHarness.press(-5, 1);
        assertEquals(!sound, Sound.enabled);
        assertEquals(sound ? 0 : 1, ResourceLoader.loadRecord("settings")[1]);
        EmulatorHarness.press(-5, 1);
        assertEquals(sound, Sound.enabled);
        assertEquals(Integer.valueOf(5), EmulatorHarness.get("gamePhase"));

        EmulatorHarness.menuTo(0);
        EmulatorHarness.press(-5, 1);
        EmulatorHarness.awaitPhase(8);
        assertEquals(0, GameCanvas.gameMode);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(0, GameCanvas.playMode);
        assertEquals(Integer.valueOf(0), EmulatorHarness.get("mapIndex"));
        // standing on marker 0 of level 0, map 0
        assertEquals(640, EmulatorHarness.at("playerRecord", 0));
        assertEquals(3072, EmulatorHarness.at("playerRecord", 1));
    }

    @Test
    public void operatorTextShowsFromTheExtraEntry() throws Exception {
        EmulatorHarness.toMenu();
        // examples/operator.jad: GMG-Text-Display fills every slot as text, GMG-Link-Address-FR
        // turns slot 1 (FR) into a link
        byte[] slots = GameCanvas.descriptorSlots;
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
        assertEquals(Integer.valueOf(5), EmulatorHarness.get("gamePhase"));
        EmulatorHarness.press(-5, 1);
        assertFalse((Boolean) EmulatorHarness.logic("infoOpen"));
        assertEquals(Integer.valueOf(2), EmulatorHarness.get("gameState"));

        // Exit ends the MIDlet; its next start, on a French phone, takes language 1, and Extra
        // hands the FR link to the emulator and ends the MIDlet
        EmulatorHarness.menuTo(7);
        EmulatorHarness.canvas().keyPressed(-5);
        EmulatorHarness.awaitEnd();
        final List<String> reported = new ArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                reported.add(text);
            }
        });
        System.setProperty("microedition.locale", "fr-FR");
        try {
            EmulatorHarness.toMenu();
        } finally {
            System.clearProperty("microedition.locale");
        }
        assertEquals(1, GameLogic.vars[0]);
        assertEquals(1, ResourceLoader.loadRecord("settings")[0]);
        EmulatorHarness.menuTo(6);
        EmulatorHarness.canvas().keyPressed(-5);
        EmulatorHarness.awaitEnd();
        assertEquals(Integer.valueOf(6), EmulatorHarness.get("gameState"));
        for (int n = 0; n < 100 && reported.isEmpty(); n++) {
            Thread.sleep(20);
        }
        assertTrue(reported.toString(), reported.toString().endsWith(": http://localhost/]"));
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
