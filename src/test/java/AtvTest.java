import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 7 (an ATV ride, level 1, started from the main menu's "Level" entry) and the rules of the
 * ride's tick, updateRide: fuel running out, knocks and crashes. rideStep is the ride's step:
 * 0 start wait, 1 riding, 2 finish, 3 intro message, 5 level complete, 7 failure message, 8
 * restart. riderState[9] is fuel, [10] health, [6] speed, [11] the rider's stage.
 */
public class AtvTest {
    private static int step() throws Exception {
        return ((Integer) EmulatorHarness.get("rideStep")).intValue();
    }

    private static int[] rider() throws Exception {
        return (int[]) EmulatorHarness.get("riderState");
    }

    private static void awaitStep(int step) throws Exception {
        if (!EmulatorHarness.waitFor("rideStep", Integer.valueOf(step), 10000)) {
            throw new AssertionError("ride step " + step + " never came; it is " + step());
        }
    }

    /** From the main menu to the intro message of the ride on level 1. */
    private static void startRide() throws Exception {
        EmulatorHarness.start();
        GameLogic.saveProgress(1);
        EmulatorHarness.toMenu();
        EmulatorHarness.menuTo(2, 1);
        EmulatorHarness.press(-5, 1);
        EmulatorHarness.awaitPhase(10);
        assertEquals("the story mode switches to its ATV mode", 2, GameCanvas.gameMode);
        assertEquals(1, GameCanvas.currentLevel);
    }

    @Test
    public void rideShowsItsIntroFailsRestartsAndFinishes() throws Exception {
        startRide();
        assertEquals("intro", 31, GameLogic.vars[100]);
        EmulatorHarness.press(-5, 1);
        awaitStep(1);

        // out of fuel and standing: failure message, then the ride starts over with its intro
        rider()[9] = 0;
        rider()[6] = 0;
        EmulatorHarness.awaitPhase(10);
        assertEquals(45, GameLogic.vars[100]);
        assertTrue("fuel is reason 0 or 1", GameLogic.vars[101] == 0 || GameLogic.vars[101] == 1);
        EmulatorHarness.press(-5, 1);
        EmulatorHarness.awaitPhase(10);
        assertEquals("intro again", 31, GameLogic.vars[100]);
        assertEquals(1000, rider()[9]);

        // a short course (courseLength) ends in "Level complete", then the next level loads
        EmulatorHarness.press(-5, 1);
        awaitStep(1);
        EmulatorHarness.set("courseLength", Integer.valueOf(1024));
        EmulatorHarness.awaitPhase(10);
        assertEquals("level complete", 3, GameLogic.openScreen);
        EmulatorHarness.press(-5, 1);
        assertTrue(EmulatorHarness.waitFor("currentLevel", Integer.valueOf(2), 5000));
        EmulatorHarness.awaitPhase(10);
        assertEquals(2, GameCanvas.gameMode);
    }

    /** Clears the course, gives the rider its stage and health, and stops the course generator. */
    private static void prepare(int health) throws Exception {
        Arrays.fill((int[]) EmulatorHarness.get("courseEntities"), 0);
        EmulatorHarness.set("generatedUpTo", Integer.valueOf(Integer.MAX_VALUE / 2));
        EmulatorHarness.call("setRiderStage", 0);
        EmulatorHarness.set("rideStep", Integer.valueOf(1));
        rider()[10] = health;
    }

    /** Puts an obstacle of that type right in front of the rider, in its lane. */
    private static void obstacle(int type) throws Exception {
        EmulatorHarness.call("addEntity", type, rider()[0] + 64, rider()[1], 0);
    }

    @Test
    public void fuelAndCollisionsEndTheRideWithTheirReason() throws Exception {
        startRide();
        EmulatorHarness.press(-5, 1);
        awaitStep(1);
        EmulatorHarness.pause();
        try {
            // a hit that health outlasts only knocks the rider (stage 2)
            prepare(1000);
            obstacle(1);
            EmulatorHarness.call("updateRide");
            assertEquals(2, rider()[11]);
            assertEquals(900, rider()[10]);
            assertEquals(1, step());

            // a hit that takes all health crashes (stage 3): failure reason 2 or 3
            prepare(100);
            obstacle(1);
            EmulatorHarness.call("updateRide");
            assertEquals(3, rider()[11]);
            assertEquals(0, rider()[10]);
            for (int n = 0; n < 60 && step() == 1; n++) {
                EmulatorHarness.call("updateRide");
            }
            assertEquals(7, step());
            int reason = ((Integer) EmulatorHarness.get("failReason")).intValue();
            assertTrue("crash reason " + reason, reason == 2 || reason == 3);

            // empty fuel: the rider coasts to a stop, then the ride fails with reason 0 or 1
            EmulatorHarness.call("resetRide");
            prepare(1000);
            rider()[9] = 0;
            rider()[6] = 40;
            EmulatorHarness.call("updateRide");
            assertEquals("still coasting", 0, rider()[11]);
            assertEquals(38, rider()[6]);
            for (int n = 0; n < 100 && step() == 1; n++) {
                EmulatorHarness.call("updateRide");
            }
            assertEquals(7, step());
            reason = ((Integer) EmulatorHarness.get("failReason")).intValue();
            assertTrue("fuel reason " + reason, reason == 0 || reason == 1);
        } finally {
            EmulatorHarness.resume();
        }
    }
}
