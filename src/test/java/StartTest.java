import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet starts in the emulator and its game thread gets through the one-time setup.
 */
public class StartTest {
    @Test
    public void gameThreadLeavesSetup() throws Exception {
        GameCanvas canvas = EmulatorHarness.start();
        assertNotNull(canvas);
        // setState(1) in the constructor; the thread's setup pass ends with setState(2)
        assertTrue("gameState never became 2", EmulatorHarness.waitFor("gameState", Integer.valueOf(2), 10000));
        EmulatorHarness.waitFrames(3);
        assertEquals(Integer.valueOf(2), EmulatorHarness.get("gameState"));
    }
}
