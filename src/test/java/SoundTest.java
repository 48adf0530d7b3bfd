import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 12: the sound, music and vibration calls the game makes do not throw on a host without an
 * audio device, a hurt (sound 2 and a vibration) included, and the game goes on.
 */
public class SoundTest {
    @Test
    public void effectsMusicAndVibrationNeverStopTheGame() throws Exception {
        EmulatorHarness.newGame();
        EmulatorHarness.pause();
        boolean sound = Sound.enabled;
        try {
            for (boolean on : new boolean[] {true, false}) {
                Sound.enabled = on;
                // script opcode 38 passes raw bytes, so indexes outside the list come too
                for (int effect = -1; effect <= 8; effect++) {
                    Sound.play(effect);
                }
                Sound.playMusic();
                Sound.isPlaying();
                Sound.pauseAll();
                Sound.playMusic();
                Sound.reset();
                Sound.stopAll();
                RandomSource.vibrate(200);
            }
            Sound.enabled = true;
            int health = EmulatorHarness.at("playerRecord", 17);
            assertEquals(0, EmulatorHarness.call("damagePlayer", 100));
            assertEquals(health - 100, EmulatorHarness.at("playerRecord", 17));
        } finally {
            Sound.enabled = sound;
            EmulatorHarness.resume();
        }
        EmulatorHarness.waitFrames(3);
        assertEquals(Integer.valueOf(8), EmulatorHarness.get("gamePhase"));
        assertEquals(Integer.valueOf(2), EmulatorHarness.get("gameState"));
    }
}
