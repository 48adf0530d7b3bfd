import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
	public static Tomb8_2D midlet;
    private static boolean finished2;
    private static Thread thread;
    private static byte[] dataBytes;
    private static int currentLevel2;
    private static byte[] collisionBits;
    private static byte[] keyB;
	public static int gameState;
	public static int[] playerState;
	public static int[] cooldowns;
    private static int[] inputData;
	private static byte[][] dialogText;
    private static boolean dirty2;
    private static int[] cooldowns2;
    private static int[] hints;
    private static int currentEntryId;
	private static int lastIndex;
    public static int currentMode = 0;
    private static int finished;
    private static int shakeAmount = 0;
	public static int levelIndex;
	private static int currentLevel;
	private static int keyState;
	public static int gameMode;
    private static boolean ready;
	private static int counterM;
	public static int viewX;
    private static int frameCounter2;
    private static int frameFlags;
    private static int frameDelay2;
    private static int nextPhase;
    private static int gameState2;
    private static int phaseCode;
    private static boolean paused2;
    private static int lastMusicId = -1;
    private static byte[] flagTable;
    private static boolean dialogOpen;
	private static Image backgroundImage;

	private static int imageIndex;
    public static byte[] appPropertyData = new byte[1280];
    public static void setState(int state) {
        // Every state change clears keyState first.
        keyState = 0;
        gameState2 = state;

        switch (gameState2) {
        case 0:
            return;

        case 1:
            finished2 = true;
            return;

        case 2:
            return;

        case 3:
            // Music ids 0 (and also 1 when gameType is 4) are never kept for resume; any other
            // current track is remembered so changeState(8) can restart it.
            if (GameLogic.gameType == 3) {
                if (GameLogic.currentMusic != -1) {
                    if (GameLogic.currentMusic != 0) {
                        lastMusicId = GameLogic.currentMusic;
                        return;
                    }
                    return;
                }
            } else if (GameLogic.gameType == 4 && GameLogic.currentMusic != -1) {
                if (GameLogic.currentMusic != 1 && GameLogic.currentMusic != 0) {
                    lastMusicId = GameLogic.currentMusic;
                    return;
                }
                return;
            }
            // Reached when gameType is neither 3 nor 4, or when no track is playing; nothing will
            // be resumed.
            lastMusicId = -1;
            return;
        default:
            break;
        }
    }
	public static void changeState(int state) {
        keyState = 0;
        phaseCode = state;
        switch (phaseCode) {

        case 1:
            imageIndex = -1;
            backgroundImage = null;
            return;

        case 2:
            frameCounter2 = -2;
            frameFlags = 2;
            frameDelay2 = 4;
            nextPhase = 3;
            return;

        case 4:
            frameCounter2 = -2;
            frameFlags = 1;
            frameDelay2 = 4;
            nextPhase = 5;
            return;

        case 5:
            // Stops the player, waits briefly, then starts it again.
            SoundPlayer.stop();
            try {
                Thread.sleep(5L);
            } catch (Exception ignored) {
            }
            SoundPlayer.start();
            return;

        // Same transition setup as cases 2 and 4, but longer (delay 16) and leading to phase 7;
        // frameFlags is 4 only in gameMode 1.
        case 6:
            SoundPlayer.stop();
            frameCounter2 = -2;
            if (gameMode != 1) {
                frameFlags = 3;
            } else {
                frameFlags = 4;
            }
            frameDelay2 = 16;
            nextPhase = 7;

            return;

        // Phase 7 builds the game for gameMode: 1 only marks finished, 2 and 5 reset, 0 and 4 load
        // by viewX, and other modes do nothing.
        case 7:
            gameState = 0;

            switch (gameMode) {
            case 1:
                finished = 1;
                break;

            case 2:
            case 5:
                resetGame2();
                return;

            default:
                break;

            case 0:
            case 4:
                currentLevel2 = -1;
                dirty2 = false;
                GameLogic.scriptVars[10] = 25;
                GameLogic.scriptVars[103] = 0;
                switch (viewX) {
                case 1:
                case 2:
                    if (viewX == 1) {
                        loadState();
                        loadLevel(currentLevel2);
                        refreshView(currentLevel);
                        hints[0] = 0;
                        currentEntryId = -1;
                        if (GameLogic.progress == 0
                                && currentLevel == 0
                                && currentLevel2 == 0) {
                            // A fresh start (no progress, level 0, area 0) runs an opening script,
                            // except for levelIndex 4 and 6, which only get hints[0] and hints[2].
                            hints[0] = 0x62;
                            hints[2] = 0x61;
                            if (levelIndex != 4
                                    && levelIndex != 6) {
                                GameLogic.resetStats();
                                switch (levelIndex) {
                                case 0:
                                    hints[1] = 0x60;
                                    break;

                                case 1:
                                    hints[1] = 196;
                                    break;

                                case 2:
                                    hints[1] = 0xf0;
                                    break;

                                case 3:
                                    hints[1] = 316;
                                    break;

                                case 5:
                                    hints[1] = 0x120;
                                    break;

                                case 7:
                                    hints[1] = 0x12e;
                                    break;
                                }
                                runScript();
                            }
                        }
                    } else {
                        // restore the saved game from inputData
                        int pos = 0;
                        levelIndex = inputData[pos++];
                        currentLevel2 = inputData[pos++];
                        currentLevel = inputData[pos++];
                        gameState = inputData[pos++];
                        for (int j = 0; j < 32; j += 4) {
                            // Each int holds four bytes, high byte first: 0x11223344 gives 0x11,
                            // 0x22, 0x33, 0x44.
                            collisionBits[j] = (byte) (inputData[pos] >> 24);
                            collisionBits[j + 1] =
                                    (byte) (inputData[pos] >> 16);
                            collisionBits[j + 2] =
                                    (byte) (inputData[pos] >> 8);
                            collisionBits[j + 3] = (byte) inputData[pos];
                            pos++;
                        }

                        for (int j = 0; j < 64; j += 4) {
                            keyB[j] = (byte) (inputData[pos] >> 24);
                            keyB[j + 1] =
                                    (byte) (inputData[pos] >> 16);
                            keyB[j + 2] = (byte) (inputData[pos] >> 8);
                            keyB[j + 3] = (byte) inputData[pos];
                            pos++;
                        }

                        for (int j = 0; j < 20; j++) {
                            playerState[j] = inputData[pos++];
                        }

                        for (int j = 0; j < 32; j++) {
                            cooldowns[j] = inputData[pos++];
                        }

                        for (int j = 0; j < 6; j++) {
                            hints[j] = inputData[pos++];
                        }

                        GameLogic.progress = inputData[pos++];
                        for (int j = 0; j < 8; j++) {
                            GameLogic.itemCounts[j] = inputData[pos++];
                        }

                        GameLogic.bonusCount = inputData[pos++];
                        for (int j = 0; j < 20; j++) {
                            GameLogic.statValues[j] = inputData[pos++];
                        }

                        for (int j = 0; j < 8; j++) {
                            cooldowns2[j] = inputData[pos++];
                        }

                        lastIndex = inputData[pos++];
                        loadLevel(currentLevel2);
                        refreshView(-1);
                        // A restored save that is already finished and unlocked goes straight to
                        // gameState 1 with music 6.
                        if (gameMode == 0
                                && isFinished()
                                && GameLogic.isUnlocked(currentMode)) {
                            keyState = 0;
                            GameLogic.playMusic(6);
                            gameState = 1;
                        }
                    }
                    break;

                case 3:
                    // Keeps collisionBits 16 to 23 and clears the rest, then resets cooldowns and
                    // flags (128 + index) for the 27 entries whose flagTable record, 6 bytes each,
                    // has bit 2 set in its first byte. It then continues into the new-game setup
                    // below.
                    loadState();
                    for (int pos = 0; pos < 32; pos++) {
                        if (pos >= 16 && pos <= 23) {
                            continue;
                        }
                        collisionBits[pos] = 0;
                    }

                    for (int pos = 0; pos < 64; pos++) {
                        keyB[pos] = 0;
                    }

                    for (int pos = 0; pos < 27; pos++) {
                        if ((flagTable[pos * 6] & 2) == 0) {
                            continue;
                        }
                        cooldowns[pos] = 0;
                        setFlag(pos + 128, false);
                    }

                    GameLogic.resetStats();
                    // fall through

                case 0:
                default:
                    loadLevel(0);
                    refreshView(0);
                    playerState[19] = 0;
                    for (int pos = 0; pos < 8; pos++) {
                        cooldowns2[pos] = 0;
                    }

                    lastIndex = -1;
                    hints[0] = 0;
                    currentEntryId = -1;
                    if (gameMode == 4) {
                        // gameMode 4 starts with flag 160 set and item 10 added.
                        setFlag(160, true);
                        GameLogic.addItem(10);
                    }
                    setFlag(97, true);
                    runScript();
                    // The new game is saved straight after its start script has run.
                    saveState(0);
                    break;
                }
                ready = true;
                shakeAmount = 0;
                setSequence(playerState, 0, 0);
                return;
            }

            return;

        case 8:
            if (gameMode == 1) {
                GameLogic.playSound(16, 1);
            } else if (gameState != 1 && gameState != 4) {
                GameLogic.playSound(4, 1);
            }

            // Resumes the track kept by setState(3) only after a pause. Playback errors are
            // ignored so paused2 is still cleared.
            if (paused2 && lastMusicId != -1) {
                try {
                    GameLogic.playMusic(lastMusicId);
                } catch (Exception ignored) {

                }
            }
            paused2 = false;
            break;

        case 9:
            lastMusicId = -1;
            // In gameType 4 the dialog uses music 0 and play otherwise uses 1. All other types use
            // 0.
            if (GameLogic.gameType == 4) {
                if (dialogOpen) {
                    GameLogic.playMusic(0);
                    return;
                }
                GameLogic.playMusic(1);
                return;
            }

            GameLogic.playMusic(0);
            return;

        default:
            return;
        }

    }
	private static void replaceText(StringBuffer buffer, String s){
	        buffer.setLength(0);
	        buffer.append(s);
	}
	
	// Writes s as a zero-terminated byte string; 'XX' stands for the hex byte XX.
	private static int writeStringBytes(byte[] buffer,int dstOffset,int maxLen,String s){
	        if(s==null)
	            return -1;
	        int len=s.length();
	        if(len>250){
	            return -1;
	        } else{
	            for(int i=0;i<len;){
	                if(s.charAt(i)=='\'')
	                {
	                    buffer[dstOffset]=(byte)Integer.parseInt(s.substring(i+1,i+3),16);
	                    i+=4;
	                }
	                else
	                {
	                    buffer[dstOffset]=(byte)s.charAt(i);
	                    i++;
	                }
	                dstOffset++;
	            }
	
	        }
	        buffer[dstOffset]=0;
	        return 0;
	}
	private static void appendLanguageSuffix(StringBuffer buffer,int index){
	      buffer.setLength(16);
	      switch(index){
	          case -1:
	          case 0:
	              buffer.append("-EN");
	             break;

	          case 1:
	              buffer.append("-FR");
	             break;

	          case 2:
	             buffer.append("-IT");
	              break;

	          case 3:
	              buffer.append("-DE");
	              break;

	          case 4:
	              buffer.append("-ES");
	             break;

	          default:
	             break;
	      }
	}
	/**
	 * Counts bytes up to the first zero. With no zero after offset the loop runs past the end of
	 * the array and throws.
	 */
	private static int nullTerminatedLength(byte[] buffer,int offset){
	        int length=0;
	        while(buffer[offset]!=0){
	            offset++;
	            length++;
	        }
	        return length;
	 }
	 public static void packLengthPrefixed(byte[] buffer,int offset){
	        // The byte at offset is skipped and the text begins at offset + 1 (the "| 0" changes
	        // nothing).
	        int length=nullTerminatedLength(appPropertyData,offset+1|0);
	        System.arraycopy(appPropertyData,offset+1|0,buffer,3,length);
	        // Output is a tag byte 1, a 16-bit length low byte first, then the text from index 3:
	        // 300 bytes gives 0x2C, 0x01.
	        buffer[0]=1;
	        buffer[1]=(byte)length;
	        buffer[2]=(byte)(length>>8);
	}
	 public static void openPlatformLink(int offset){
	     try {
	        // The byte at offset is skipped; the zero-terminated text after it is decoded with the
	        // platform default encoding. Failures are ignored and setState(6) runs either way.
	        offset++;
	        ((MIDlet) midlet).platformRequest(new String(
	                appPropertyData, offset, nullTerminatedLength(appPropertyData, offset)));
	    } catch (Exception ignored) {
	    }
	     setState(6);
	 }
}
