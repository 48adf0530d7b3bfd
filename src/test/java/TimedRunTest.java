import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 8: a timed run (mode 4) of the last level, whose exit asks for ten of item 6, ends in the
 * credits, and their key goes back to the main menu.
 */
public class TimedRunTest {
    private static int column() throws Exception {
        return EmulatorHarness.at("playerRecord", 0) >> 8;
    }

    /** Walks right to the wall, steps back onto the exit tile (column 12) and presses up. */
    private static void walkToTheExit() throws Exception {
        EmulatorHarness.press(-4, 30);
        for (int n = 0; n < 6 && column() != 12; n++) {
            EmulatorHarness.press(column() > 12 ? -3 : -4, 1);
            EmulatorHarness.waitFrames(4);
        }
        assertEquals(12, column());
        EmulatorHarness.press(-1, 1);
        EmulatorHarness.waitFrames(10);
    }

    @Test
    public void timedRunExitNeedsTenAndEndsInTheCredits() throws Exception {
        // a finished level 7 offers "Timed run" for it
        EmulatorHarness.start();
        GameLogic.saveProgress(7);
        EmulatorHarness.toMenu();
        EmulatorHarness.menuTo(3, 7);
        EmulatorHarness.press(-5, 1);
        EmulatorHarness.awaitPhase(8);
        assertEquals(4, GameCanvas.gameMode);
        assertEquals(7, GameCanvas.currentLevel);
        assertEquals(0, GameCanvas.itemAmounts[6]);

        // the run's start script holds the controls for a while
        for (int n = 0; n < 100 && (((int[]) EmulatorHarness.get("scriptRegs"))[0] != 0
                || Boolean.TRUE.equals(EmulatorHarness.get("inputLocked"))); n++) {
            EmulatorHarness.waitFrames(1);
        }
        walkToTheExit();
        assertEquals("refused: message 8 asks for ten", 1, GameCanvas.playMode);
        assertEquals(8, GameLogic.openScreen);
        assertEquals(10, GameLogic.vars[101]);
        EmulatorHarness.press(-5, 1);
        assertEquals(0, GameCanvas.playMode);

        // the floor tile by the left wall raises flag 1, whose script gives the ten
        EmulatorHarness.walkUntilMessage(-3);
        EmulatorHarness.press(-5, 1);
        EmulatorHarness.waitFrames(4);
        assertEquals(10, GameCanvas.itemAmounts[6]);

        // a standing jump in the room lands and gives back the standing body
        EmulatorHarness.press(-1, 1);
        EmulatorHarness.waitFrames(40);
        assertEquals("still in the jump body", 1008, EmulatorHarness.at("playerRecord", 3));

        walkToTheExit();
        for (int n = 0; n < 80 && GameCanvas.playMode != 5; n++) {
            EmulatorHarness.waitFrames(1);
            if (GameCanvas.playMode == 1) {
                // "Level complete"
                assertEquals(3, GameLogic.openScreen);
                EmulatorHarness.press(-5, 1);
            }
        }
        assertEquals("no credits", 5, GameCanvas.playMode);
        EmulatorHarness.press(-5, 1);
        EmulatorHarness.awaitPhase(5);
        assertEquals(1, GameLogic.gameType);
    }
}
