import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 1: the MIDlet starts, loads the boot data, asks "Sound?" on the first start (answered with
 * fire), shows the logos, loads the front end and reaches the main menu.
 */
public class StartTest {
    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        assertNotNull(EmulatorHarness.start());
        // boot load (2), sound question (3), logos (1), front-end load (4), main menu (5)
        String phases = EmulatorHarness.bootPhases.toString();
        assertTrue(phases, phases.endsWith("2, 3, 1, 4, 5]"));
        assertTrue("no sound question", EmulatorHarness.askedSound);
        // fire means yes; the answer and the language are kept in the 9-byte settings record
        assertTrue(EmulatorHarness.soundAfterBoot);
        byte[] settings = EmulatorHarness.settingsAfterBoot;
        assertNotNull(settings);
        assertEquals(9, settings.length);
        assertArrayEquals(new byte[] {0, 1}, new byte[] {settings[0], settings[1]});

        EmulatorHarness.toMenu();
        assertEquals(Integer.valueOf(2), EmulatorHarness.get("gameState"));
        assertEquals(1, GameLogic.gameType);
        int[] entries = (int[]) EmulatorHarness.logic("entries");
        int count = ((Integer) EmulatorHarness.logic("entryCount")).intValue();
        assertEquals("New game first", 0, entries[0]);
        assertEquals("Exit last", 7, entries[count - 1]);
    }
}
