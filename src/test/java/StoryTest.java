/*
 * Plays a fresh level-0 game through EmulatorHarness, pressing keys and calling the canvas's hide
 * and show callbacks, then checks the game's fields. Each test begins with newGame(), so no state
 * carries over between tests. The player's state is read from slots of playerRecord: 0 and 1 are x
 * and y, 13 is the action, and 17 is health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Story play on level 0: job 3 (walk and jump), job 5 (in-game menu and inventory), job 9 (hide
 * and show), and the damage, death and respawn rules.
 */
public class StoryTest {
    /**
     * Re-reads the slot through the harness on every call, so the value always reflects the latest
     * frame that ran.
     */
    private static int player(int index) throws Exception {
        return EmulatorHarness.at("playerRecord", index);
    }

    @Test
    public void walkingMovesAndUpJumps() throws Exception {
        EmulatorHarness.newGame();
        int x = player(0);
        EmulatorHarness.press(-4, 2);
        assertTrue("right does not move", player(0) > x);
        assertEquals(1, player(12));

        // Y is sampled after the walk settles, so it is the standing height that the jump must
        // come back to.
        EmulatorHarness.waitFrames(5);
        int y = player(1);
        EmulatorHarness.canvas().keyPressed(-1);
        int highest = y;
        boolean jumped = false;
        // The loop stops as soon as the player has risen and then returned to exactly y, and gives
        // up after 40 frames.
        for (int n = 0; n < 40 && !(highest < y && player(1) == y); n++) {
            EmulatorHarness.waitFrames(1);
            // Releasing the key after the first frame makes the jump a single tap rather than a
            // held key.
            EmulatorHarness.canvas().keyReleased(-1);
            // 27 takes off, 3 is the jump itself
            jumped |= player(13) == 27 || player(13) == 3;
            // A smaller y is higher on screen, so the minimum is the peak of the jump.
            highest = Math.min(highest, player(1));
        }
        assertTrue("up did not jump", jumped);
        // 256 units is one tile, the same scale that column() in the timed run gets by shifting x
        // right by 8.
        assertTrue("the jump did not rise", highest < y - 256);
        assertEquals("no landing", y, player(1));
    }

    @Test
    public void inGameMenuUsesAHealingItemAndQuits() throws Exception {
        EmulatorHarness.newGame();
        EmulatorHarness.press(-7, 1);
        assertEquals(1, GameCanvas.playMode);
        assertEquals(1, GameLogic.openScreen);
        assertEquals(Integer.valueOf(8), EmulatorHarness.get("gamePhase"));
        // the world is frozen while the screen is open, so health and items can be set now
        ((int[]) EmulatorHarness.get("playerRecord"))[17] = 400;
        GameCanvas.itemAmounts[1] = 1;
        EmulatorHarness.menuTo(9);
        EmulatorHarness.press(-5, 1);
        assertTrue((Boolean) EmulatorHarness.logic("itemsOpen"));
        assertEquals("the first item held comes first", Integer.valueOf(1), EmulatorHarness.logic("choice"));
        // The second select uses the highlighted item, and one frame lets its effect apply.
        EmulatorHarness.press(-5, 1);
        EmulatorHarness.waitFrames(1);
        assertEquals("item 1 heals 300", 700, player(17));
        assertEquals(0, GameCanvas.itemAmounts[1]);
        assertEquals(0, GameCanvas.playMode);

        EmulatorHarness.press(-7, 1);
        // Menu entry 12 quits, which leads back to phase 5 with gameType 1.
        EmulatorHarness.menuTo(12);
        EmulatorHarness.press(-5, 1);
        EmulatorHarness.awaitPhase(5);
        assertEquals(1, GameLogic.gameType);
    }

    @Test
    public void hideAndShowPauseThePlay() throws Exception {
        EmulatorHarness.newGame();
        GameCanvas canvas = EmulatorHarness.canvas();
        canvas.hideNotify();
        assertEquals(Integer.valueOf(3), EmulatorHarness.get("gameState"));
        assertEquals(Boolean.TRUE, EmulatorHarness.get("pausedByHide"));
        canvas.showNotify();
        // Showing the canvas again opens the pause screen (phase 9) instead of resuming play
        // directly.
        EmulatorHarness.awaitPhase(9);
        assertEquals(Integer.valueOf(2), EmulatorHarness.get("gameState"));
        assertEquals("the pause screen", 0, GameLogic.openScreen);
        EmulatorHarness.menuTo(8);
        EmulatorHarness.press(-5, 1);
        EmulatorHarness.awaitPhase(8);
        assertEquals(-1, GameLogic.openScreen);
        assertEquals(Boolean.FALSE, EmulatorHarness.get("pausedByHide"));
        // Two more frames confirm that play stays in phase 8 after the resume.
        EmulatorHarness.waitFrames(2);
        assertEquals(Integer.valueOf(8), EmulatorHarness.get("gamePhase"));
    }

    @Test
    public void damageKillsAndTheCheckpointRespawns() throws Exception {
        EmulatorHarness.newGame();
        // Frames are stopped so that the direct field edits and calls below run without the game
        // loop acting between them.
        EmulatorHarness.pause();
        int[] player = (int[]) EmulatorHarness.get("playerRecord");
        // checkpoint at zone 23 (marker 23 stands at 1152, 3072), then the player walks on
        EmulatorHarness.call("saveState", 23);
        // Moving x away after the save means the respawn can only come from the checkpoint's
        // marker position, not from where the player stood.
        player[0] = 2300;

        byte[] flags = (byte[]) EmulatorHarness.get("sequenceFlags");
        flags[2] = 1;
        assertEquals("no damage while flag 2 is set", 0, EmulatorHarness.call("damagePlayer", 300));
        assertEquals(1000, player[17]);
        flags[2] = 0;
        assertEquals(0, EmulatorHarness.call("damagePlayer", 300));
        assertEquals(700, player[17]);
        assertEquals(0, player[13]);

        // a fatal hit in the air falls dead (41), on the ground it is action 22
        player[13] = 3;
        assertEquals(1, EmulatorHarness.call("damagePlayer", 900));
        assertEquals(0, player[17]);
        assertEquals(41, player[13]);
        player[13] = 0;
        // With 50 health on the ground, the 900 hit is fatal, so damagePlayer returns 1 and sets
        // action 22.
        player[17] = 50;
        assertEquals(1, EmulatorHarness.call("damagePlayer", 900));
        assertEquals(22, player[13]);

        EmulatorHarness.resume();
        // Once frames run again, the respawn restores health to 1000 within 200 frames.
        for (int n = 0; n < 200 && player[17] == 0; n++) {
            EmulatorHarness.waitFrames(1);
        }
        assertEquals("no respawn", 1000, player[17]);
        assertEquals(0, player[13]);
        assertEquals(Arrays.toString(new int[] {1152, 3072}), Arrays.toString(new int[] {player[0], player[1]}));
        assertEquals(Integer.valueOf(23), EmulatorHarness.get("currentZone"));
        assertNotEquals(1, GameCanvas.playMode);
    }
}
