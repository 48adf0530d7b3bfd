/*
 * Both tests drive the shared emulated game through EmulatorHarness. The first plays up to a
 * script-made save, wipes the in-memory image and continues from the menu, proving the record
 * store alone brings the checkpoint back. The second sets marked values in each part of the state,
 * saves, clears them, loads, and checks each one returns. It then checks that saving outside mode
 * 0 leaves the record alone, and how restoreBuffer treats null, full-size and wrong-size input.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 4 (continue from the checkpoint kept in record store "ddltomb8cp") and the rules of the
 * 196-byte checkpoint image: saveState/loadState and restoreBuffer.
 */
public class CheckpointTest {
    @Test
    public void continueResumesTheCheckpointFromTheRecordStore() throws Exception {
        EmulatorHarness.newGame();
        // the floor tile at column 4 raises flag 1, whose script (message, ten of item 6,
        // opcode 42) saves the checkpoint at zone 23
        EmulatorHarness.walkUntilMessage(-4);
        // Fire closes the message so the script can go on to its save; the wait on currentZone
        // works because saveState sets that field to its argument, as the second test also shows.
        EmulatorHarness.press(-5, 1);
        assertTrue("no checkpoint", EmulatorHarness.waitFor("currentZone", Integer.valueOf(23), 5000));
        byte[] record = ResourceLoader.loadRecord("ddltomb8cp");
        assertEquals(196, record.length);
        assertArrayEquals(new byte[] {0, 0, 23}, Arrays.copyOf(record, 3));

        // as after a restart: nothing in memory, the front end reads the record back
        GameCanvas.saveData = new byte[196];
        EmulatorHarness.toMenu();
        // toMenu's front-end load must have refilled saveData from the record, since the 196 zero
        // bytes set just before would leave index 2 at 0.
        assertEquals(23, GameCanvas.saveData[2]);
        EmulatorHarness.menuTo(1);
        EmulatorHarness.press(-5, 1);
        EmulatorHarness.awaitPhase(8);
        assertEquals(0, GameCanvas.gameMode);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(Integer.valueOf(0), EmulatorHarness.get("mapIndex"));
        assertEquals(Integer.valueOf(23), EmulatorHarness.get("currentZone"));
        assertEquals(1152, EmulatorHarness.at("playerRecord", 0));
        assertEquals(10, GameCanvas.itemAmounts[6]);
    }

    @Test
    public void saveAndLoadRoundTripTheImage() throws Exception {
        EmulatorHarness.newGame();
        // With the game thread stopped, nothing can change the arrays between the writes below and
        // the checks.
        EmulatorHarness.pause();
        int[] player = (int[]) EmulatorHarness.get("playerRecord");
        byte[] globalFlags = (byte[]) EmulatorHarness.get("globalFlagBits");
        byte[] levelFlags = (byte[]) EmulatorHarness.get("mapFlagBits");
        int[] timers = (int[]) EmulatorHarness.get("flagTimers");
        player[17] = 777;
        globalFlags[3] = 0x55;
        levelFlags[63] = 0x21;
        GameCanvas.itemAmounts[26] = 100;
        timers[7] = 123456789;
        EmulatorHarness.set("shownTimerIndex", Integer.valueOf(5));
        GameLogic.statValues[19] = 9;
        EmulatorHarness.call("saveState", 24);
        assertEquals(Integer.valueOf(24), EmulatorHarness.get("currentZone"));
        byte[] image = GameCanvas.saveData.clone();
        assertEquals(196, image.length);
        // The image's last byte is shownTimerIndex, 5 here.
        assertEquals(5, image[195]);
        assertArrayEquals("mode 0 writes the record", image, ResourceLoader.loadRecord("ddltomb8cp"));

        player[17] = 1;
        globalFlags[3] = 0;
        levelFlags[63] = 0;
        GameCanvas.itemAmounts[26] = 0;
        timers[7] = 0;
        EmulatorHarness.set("shownTimerIndex", Integer.valueOf(-1));
        GameLogic.statValues[19] = 0;
        // Zeroed so that only loadState can bring the 24 back.
        EmulatorHarness.set("currentZone", Integer.valueOf(0));
        EmulatorHarness.call("loadState");
        assertEquals(777, player[17]);
        assertEquals(0x55, globalFlags[3]);
        assertEquals(0x21, levelFlags[63]);
        assertEquals(100, GameCanvas.itemAmounts[26]);
        assertEquals(123456789, timers[7]);
        assertEquals(Integer.valueOf(5), EmulatorHarness.get("shownTimerIndex"));
        assertEquals(9, GameLogic.statValues[19]);
        assertEquals(Integer.valueOf(24), EmulatorHarness.get("currentZone"));

        // outside mode 0 the image changes but the record does not
        GameCanvas.gameMode = 4;
        player[17] = 500;
        EmulatorHarness.call("saveState", 23);
        GameCanvas.gameMode = 0;
        // Only the low byte is compared: 500 is 0x1F4, so byte 4 must read 0xF4, which is 244.
        assertEquals(500 & 0xff, GameCanvas.saveData[4] & 0xff);
        assertArrayEquals(image, ResourceLoader.loadRecord("ddltomb8cp"));

        // restoreBuffer: null keeps the image, 196 bytes are copied in, any other length clears it
        byte[] kept = GameCanvas.saveData;
        GameCanvas.restoreBuffer(null);
        assertSame(kept, GameCanvas.saveData);
        assertEquals(500 & 0xff, kept[4] & 0xff);
        GameCanvas.restoreBuffer(image);
        assertSame(kept, GameCanvas.saveData);
        assertArrayEquals(image, GameCanvas.saveData);
        GameCanvas.restoreBuffer(new byte[] {1, 2, 3});
        // A wrong length replaces saveData with a new 196-byte zeroed array, so the kept one is no
        // longer in use.
        assertNotSame(kept, GameCanvas.saveData);
        assertArrayEquals(new byte[196], GameCanvas.saveData);
        EmulatorHarness.resume();
    }
}
