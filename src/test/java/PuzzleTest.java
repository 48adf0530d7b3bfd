import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6 (the four puzzle kinds from the main menu) and the rules that decide a puzzle solved.
 * Kinds: 1 pipes, 2 wires, 3 dials, 4 cogs.
 */
public class PuzzleTest {
    /** The board array of each kind. */
    private static final String[] BOARD = {null, "pipeCells", "wireSlots", "dialBoard", "cogData"};

    private static int[] board(int kind) throws Exception {
        return (int[]) EmulatorHarness.get(BOARD[kind]);
    }

    private static Object puzzlePhase() throws Exception {
        return EmulatorHarness.get("puzzlePhase");
    }

    @Test
    public void eachKindPlaysRestartsWinsAndGivesUp() throws Exception {
        for (int kind = 1; kind <= 4; kind++) {
            EmulatorHarness.toMenu();
            EmulatorHarness.menuTo(4, kind - 1);
            EmulatorHarness.press(-5, 1);
            EmulatorHarness.awaitPhase(8);
            String at = "kind " + kind;
            assertEquals(at, 1, GameCanvas.gameMode);
            assertEquals(at, kind, GameCanvas.puzzleMode);
            assertEquals(at, Integer.valueOf(1), puzzlePhase());
            int[] start = board(kind).clone();

            // request 6 shows the solution; Restart in the puzzle menu puts the start back
            ((byte[]) EmulatorHarness.get("sequenceFlags"))[6] = 1;
            EmulatorHarness.waitFrames(2);
            assertFalse(at, java.util.Arrays.equals(start, board(kind)));
            EmulatorHarness.press(-7, 1);
            assertEquals(at, Integer.valueOf(9), EmulatorHarness.get("gamePhase"));
            EmulatorHarness.menuTo(10);
            EmulatorHarness.press(-5, 1);
            EmulatorHarness.awaitPhase(8);
            assertArrayEquals(at, start, board(kind));
            assertEquals(at, Integer.valueOf(1), puzzlePhase());

            // a win (request 4) ends in screen 2 with the best level one higher
            int best = GameCanvas.getBestLevel(kind);
            ((byte[]) EmulatorHarness.get("sequenceFlags"))[4] = 1;
            EmulatorHarness.waitFrames(2);
            assertEquals(at, Integer.valueOf(2), puzzlePhase());
            EmulatorHarness.press(-5, 1);
            EmulatorHarness.awaitPhase(10);
            assertEquals(at, 2, GameLogic.openScreen);
            assertEquals(at, best + 1, GameCanvas.getBestLevel(kind));

            int[] played = board(kind);
            EmulatorHarness.menuTo(13);
            EmulatorHarness.press(-5, 1);
            EmulatorHarness.awaitPhase(8);
            assertEquals(at, Integer.valueOf(1), puzzlePhase());
            assertNotSame(at + ": Play again made no new board", played, board(kind));
        }

        // Give up loses: screen 2 comes without a better level, and Quit leaves for the menu
        int best = GameCanvas.getBestLevel(4);
        EmulatorHarness.press(-7, 1);
        EmulatorHarness.menuTo(11);
        EmulatorHarness.press(-5, 1);
        assertEquals(Integer.valueOf(3), puzzlePhase());
        EmulatorHarness.press(-5, 1);
        EmulatorHarness.awaitPhase(10);
        assertEquals(2, GameLogic.openScreen);
        assertEquals(best, GameCanvas.getBestLevel(4));
        EmulatorHarness.menuTo(12);
        EmulatorHarness.press(-5, 1);
        EmulatorHarness.awaitPhase(5);
    }

    /**
     * generate() keeps the start board in slot 0 and the solution in slot 1; each kind's check
     * must refuse the first and accept the second. (A broken check can make generate() loop for
     * ever, hence the timeout.)
     */
    @Test(timeout = 60000)
    public void solvedChecksAcceptTheSolutionOnly() throws Exception {
        EmulatorHarness.toMenu();
        EmulatorHarness.pause();
        try {
            GameCanvas.selectPuzzle(1, false);
            EmulatorHarness.call("generate");
            EmulatorHarness.call("loadBoard", 0);
            EmulatorHarness.call("propagatePower");
            assertEquals("pipes start", Boolean.FALSE, EmulatorHarness.call("allLinked"));
            EmulatorHarness.call("loadBoard", 1);
            EmulatorHarness.call("propagatePower");
            assertEquals("pipes solution", Boolean.TRUE, EmulatorHarness.call("allLinked"));

            // wires: the count of links that cross another; none when solved
            GameCanvas.selectPuzzle(2, false);
            EmulatorHarness.call("generate");
            EmulatorHarness.call("restoreCellState", 0);
            assertTrue("wires start", ((Integer) EmulatorHarness.call("countCrossings")).intValue() > 0);
            EmulatorHarness.call("restoreCellState", 1);
            assertEquals("wires solution", Integer.valueOf(0), EmulatorHarness.call("countCrossings"));

            GameCanvas.selectPuzzle(3, false);
            EmulatorHarness.call("generate");
            EmulatorHarness.call("unpackBoard", 0);
            assertEquals("dials start", Boolean.FALSE, EmulatorHarness.call("isSolved"));
            EmulatorHarness.call("unpackBoard", 1);
            assertEquals("dials solution", Boolean.TRUE, EmulatorHarness.call("isSolved"));

            GameCanvas.selectPuzzle(4, false);
            EmulatorHarness.call("generate");
            EmulatorHarness.call("restoreCogs", 0);
            assertEquals("cogs start", Boolean.FALSE, EmulatorHarness.call("reachesFirstCog"));
            EmulatorHarness.call("restoreCogs", 1);
            assertEquals("cogs solution", Boolean.TRUE, EmulatorHarness.call("reachesFirstCog"));
        } finally {
            EmulatorHarness.resume();
        }
    }
}
