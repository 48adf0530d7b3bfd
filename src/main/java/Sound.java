import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Sound effects and the one music track, played from "/name.wav" resources.
 *
 * Sound is never allowed to stop the game: a device without audio, a missing file or a player
 * that refuses to start only means silence, so every player call swallows what it throws.
 */
final class Sound implements PlayerListener {
    /**
     * The player's sound setting (kept by the front end); while false nothing new is played.
     */
    static boolean enabled = true;
    /**
     * The file bytes of each effect and of the music, read once in init; null when missing.
     */
    private static byte[][] effectData;
    private static byte[] musicData;
    /**
     * A fresh player is made for each play from the kept bytes, since some players (the
     * emulator's among them) cannot be started again once they have stopped.
     */
    private static Player[] effects;
    private static Player music;
    /**
     * True from a successful music start until it is stopped or reported finished.
     */
    private static boolean musicOn;
    /**
     * Receives the music player's events.
     */
    private static Sound listener;

    /**
     * The MIDlet is not needed: the sounds are read through ResourceLoader.
     */
    Sound(Tomb8_2D app) {
        listener = this;
    }

    /**
     * Reads count effects named by names and the first track of musicNames.
     */
    static void init(String[] names, int count, String[] musicNames) {
        if (names == null) {
            count = 0;
        } else if (count > names.length) {
            count = names.length;
        }
        if (count < 0) {
            count = 0;
        }
        effectData = new byte[count][];
        effects = new Player[count];
        for (int i = 0; i < count; i++) {
            effectData[i] = read(names[i]);
        }
        musicData = musicNames != null && musicNames.length > 0 ? read(musicNames[0]) : null;
    }

    private static byte[] read(String name) {
        try {
            return ResourceLoader.loadBytes(new StringBuffer("/").append(name).append(".wav").toString());
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * A started player for the bytes, looped loops times (-1 forever), or null when the device
     * cannot play them.
     */
    private static Player start(byte[] data, int loops, PlayerListener events) {
        if (data == null) {
            return null;
        }
        Player player = null;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            if (player == null) {
                return null;
            }
            if (events != null) {
                player.addPlayerListener(events);
            }
            player.realize();
            player.prefetch();
            if (loops != 1) {
                player.setLoopCount(loops);
            }
            player.start();
            return player;
        } catch (Throwable e) {
            close(player);
            return null;
        }
    }

    private static void stop(Player player) {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }
        }
    }

    private static void close(Player player) {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Plays effect i once, cutting short that effect if it is still playing. An index outside the
     * list (script opcodes pass raw bytes) or sound off plays nothing.
     */
    static void play(int i) {
        if (!enabled || effects == null || i < 0 || i >= effects.length) {
            return;
        }
        close(effects[i]);
        effects[i] = start(effectData[i], 1, null);
    }

    /**
     * Starts the music track from its beginning, looped until stopped; with sound off it only
     * stops the music.
     */
    static void playMusic() {
        close(music);
        music = enabled ? start(musicData, -1, listener) : null;
        musicOn = music != null;
    }

    /**
     * Whether the music is playing.
     */
    static boolean isPlaying() {
        return musicOn;
    }

    /**
     * Stops and frees every player, music and effects.
     */
    static void stopAll() {
        reset();
        musicOn = false;
        close(music);
        music = null;
    }

    /**
     * Halts every player when the game is hidden; the game restarts the music itself on return.
     */
    static void pauseAll() {
        musicOn = false;
        stop(music);
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                stop(effects[i]);
            }
        }
    }

    /**
     * Stops and frees the effect players; the music is left alone.
     */
    static void reset() {
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                close(effects[i]);
                effects[i] = null;
            }
        }
    }

    /**
     * Clears musicOn when the music player stops, fails or ends for good. A looping player reports
     * each end of the track but stays started.
     */
    public void playerUpdate(Player player, String event, Object data) {
        if (player != music) {
            return;
        }
        if (PlayerListener.STOPPED.equals(event) || PlayerListener.CLOSED.equals(event)
                || PlayerListener.ERROR.equals(event) || PlayerListener.DEVICE_UNAVAILABLE.equals(event)) {
            musicOn = false;
        } else if (PlayerListener.END_OF_MEDIA.equals(event)) {
            try {
                if (player.getState() != Player.STARTED) {
                    musicOn = false;
                }
            } catch (Throwable e) {
                musicOn = false;
            }
        }
    }
}
