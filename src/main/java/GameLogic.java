import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Front end, in-game screens, messages and text. GameCanvas builds one instance at start-up and
 * then calls the static members from its thread. Strings are addressed by two ints, a group and
 * an index, and come from /text.txt, one "group index text" line each; the lines after a line
 * "[messages]" are the texts of message screens, which have groups of their own.
 */
final class GameLogic {
    /**
     * Graphics of the frame being painted; drawChars and drawPlaySoftKeys draw with it.
     */
    static Graphics graphics;
    /**
     * [0] is the language, -1 until the settings are first saved. [100] and [101] address the
     * text of a message screen and [102] is its value; [105] is 1 while another page follows and
     * [114] is 1 on the later pages of an entry.
     */
    static int[] vars;
    /**
     * Set to 1 by GameCanvas before each update in phases 9 and 10, the screens over the frozen
     * game; hudVisit alone tells a visit during play apart from them.
     */
    static int endState;
    /**
     * Set to 1 by GameCanvas before each update while a screen is open during play.
     */
    static int hudVisit;
    /**
     * Kind of the last load: 2 boot, 1 front end, 3 story or ATV, 4 puzzle.
     */
    static int gameType;
    /**
     * Screen open over the game, -1 for none.
     */
    static int openScreen = -1;
    static int refreshFrames;
    /**
     * Thirty values saved with the checkpoint, as bytes; resetStats zeroes them.
     */
    static int progress;
    static int[] itemCounts = new int[8];
    static int bonusCount;
    static int[] statValues = new int[20];
    /**
     * Digits written by formatNumber.
     */
    static char[] numberChars = new char[11];

    private static final String SETTINGS = "settings";
    private static final String CHECKPOINT = "ddltomb8cp";
    /**
     * Language codes of the device locale, in the order of the operator slots (-EN ... -ES).
     */
    private static final String[] LANGUAGES = {"en", "fr", "it", "de", "es"};
    /**
     * Key bit of the message texts in the text table.
     */
    private static final int MESSAGES = 0x10000;
    private static Hashtable texts;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Entries of the open menu, as label indexes of text group 0.
     */
    private static int[] entries = new int[8];
    private static int entryCount;
    private static int cursor;
    /**
     * Level or puzzle kind picked with left and right on the entries that take one.
     */
    private static int choice;
    private static boolean itemsOpen;
    private static boolean infoOpen;
    private static boolean askSound;
    private static boolean hasSave;
    private static int softLeft;
    private static int softRight;
    /**
     * Kept in the settings record: finished levels as bits, story puzzles solved as bits by kind.
     */
    private static int levelsDone;
    private static int solvedKinds;

    GameLogic() {
        vars = new int[128];
        vars[0] = -1;
        byte[] record = ResourceLoader.loadRecord(SETTINGS);
        if (record != null && record.length == 9) {
            vars[0] = record[0];
            Sound.enabled = record[1] != 0;
            levelsDone = record[2] & 0xff;
            solvedKinds = record[3];
            for (int kind = 0; kind < 5; kind++) {
                GameCanvas.setBestLevel(kind, record[4 + kind]);
            }
        }
    }

    /**
     * Called before every load: drops the text table and closes any screen.
     */
    static void reset() {
        texts = null;
        close();
    }

    /**
     * Stage 0 of every load. Part 0 reads the text table; the boot load decides whether to ask
     * for sound, and the front end reads the saved checkpoint back and builds the main menu.
     */
    static void loadStep(int kind, int part, int settingsFound) {
        gameType = kind;
        try {
            switch (part) {
                case 0:
                    if (texts == null) {
                        texts = readTexts("/text.txt");
                    }
                    break;
                case 1:
                    if (kind == 2) {
                        askSound = settingsFound == 0;
                    } else if (kind == 1) {
                        byte[] record = ResourceLoader.loadRecord(CHECKPOINT);
                        hasSave = record != null && record.length == 196;
                        GameCanvas.restoreBuffer(record);
                    }
                    break;
                case 3:
                    if (kind == 1) {
                        openMainMenu();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            GameCanvas.loadError = 1;
        } catch (Error ex) {
            GameCanvas.loadError = 1;
        }
    }

    private static Hashtable readTexts(String path) throws java.io.IOException {
        Hashtable table = new Hashtable();
        String all = new String(ResourceLoader.loadBytes(path), "UTF-8");
        int section = 0;
        for (int start = 0, end; start < all.length(); start = end + 1) {
            if ((end = all.indexOf('\n', start)) < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            int first = line.indexOf(' ');
            int second = line.indexOf(' ', first + 1);
            if (line.startsWith("[messages]")) {
                section = MESSAGES;
            } else if (first > 0 && second > first) {
                int key = section | Integer.parseInt(line.substring(0, first)) << 8
                        | Integer.parseInt(line.substring(first + 1, second));
                table.put(new Integer(key), line.substring(second + 1));
            }
        }
        return table;
    }

    private static String text(int group, int index) {
        Object found = texts == null ? null : texts.get(new Integer(group << 8 | index & 0xff));
        return found == null ? "" : (String) found;
    }

    private static void saveSettings() {
        byte[] record = new byte[9];
        record[0] = (byte) vars[0];
        record[1] = (byte) (Sound.enabled ? 1 : 0);
        record[2] = (byte) levelsDone;
        record[3] = (byte) solvedKinds;
        for (int kind = 0; kind < 5; kind++) {
            record[4 + kind] = (byte) GameCanvas.getBestLevel(kind);
        }
        ResourceLoader.saveRecord(SETTINGS, record, 9);
    }

    private static void setEntries(int[] labels) {
        entryCount = labels.length;
        System.arraycopy(labels, 0, entries, 0, entryCount);
        cursor = 0;
    }

    /**
     * Main menu: new game, continue when a checkpoint is stored, a finished level again and the
     * timed run of one, the four puzzles, sound, the operator entry when the descriptor gave one,
     * and exit.
     */
    private static void openMainMenu() {
        entryCount = 0;
        entries[entryCount++] = 0;
        if (hasSave) {
            entries[entryCount++] = 1;
        }
        if (levelsDone != 0) {
            entries[entryCount++] = 2;
            entries[entryCount++] = 3;
        }
        entries[entryCount++] = 4;
        entries[entryCount++] = 5;
        if (GameCanvas.descriptorSlots[language() * 256] != 0) {
            entries[entryCount++] = 6;
        }
        entries[entryCount++] = 7;
        cursor = 0;
        choice = defaultChoice(entries[0]);
        infoOpen = false;
    }

    private static int language() {
        return vars[0] < 0 ? 0 : vars[0];
    }

    /**
     * Drives the open screen with the key bits and returns the keys it did not use.
     */
    static int update(int keys) {
        boolean hud = hudVisit != 0;
        hudVisit = 0;
        switch (gameType) {
            case 2:
                // The sound question is asked only until the settings are first saved.
                if (!askSound) {
                    GameCanvas.enterPhase(1);
                } else if ((keys & 0x70) != 0) {
                    Sound.enabled = (keys & 0x20) == 0;
                    // the language comes from the device's locale; any other than these is 0
                    String locale = System.getProperty("microedition.locale");
                    vars[0] = 0;
                    for (int n = 1; locale != null && n < LANGUAGES.length; n++) {
                        if (locale.startsWith(LANGUAGES[n])) {
                            vars[0] = n;
                        }
                    }
                    saveSettings();
                    GameCanvas.enterPhase(1);
                }
                return 0;
            case 1:
                if (infoOpen) {
                    infoOpen = (keys & 0x70) == 0;
                } else {
                    moveCursor(keys);
                    if ((keys & 0x50) != 0) {
                        choose(entries[cursor], hud);
                    }
                }
                return 0;
            default:
                break;
        }
        if (openScreen == -1) {
            // A visit whose screen was replaced by the pause screen goes back to play.
            if (hud) {
                GameCanvas.playMode = 2;
            }
            return keys;
        }
        if (itemsOpen) {
            int item = heldItem(choice);
            if ((keys & 5) != 0) {
                choice = previousItem(choice);
            } else if ((keys & 10) != 0) {
                choice = nextItem(choice);
            } else if ((keys & 0x50) != 0 && item >= 0) {
                GameCanvas.chosenItem = item;
                GameCanvas.useItemPending = true;
                resume(hud);
            } else if ((keys & 0x20) != 0) {
                itemsOpen = false;
            }
            return 0;
        }
        if (entryCount > 0) {
            moveCursor(keys);
            if ((keys & 0x50) != 0) {
                choose(entries[cursor], hud);
            } else if ((keys & 0x20) != 0 && openScreen != 2) {
                resume(hud);
            }
            return 0;
        }
        if ((keys & 0x70) != 0) {
            resume(hud);
        }
        return 0;
    }

    private static void moveCursor(int keys) {
        if ((keys & 12) != 0) {
            cursor = (cursor + entryCount + ((keys & 4) != 0 ? -1 : 1)) % entryCount;
            choice = defaultChoice(entries[cursor]);
        } else if ((keys & 3) != 0) {
            int step = (keys & 1) != 0 ? -1 : 1;
            switch (entries[cursor]) {
                case 2:
                case 3:
                    // Only finished levels can be picked.
                    if (levelsDone != 0) {
                        do {
                            choice = (choice + 8 + step) & 7;
                        } while ((levelsDone & 1 << choice) == 0);
                    }
                    break;
                case 4:
                    choice = (choice + 4 + step) % 4;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The level entries start on the first finished level, the puzzle entry on the first kind.
     */
    private static int defaultChoice(int label) {
        int level = 0;
        if (label == 2 || label == 3) {
            while (level < 7 && (levelsDone & 1 << level) == 0) {
                level++;
            }
        }
        return level;
    }

    private static void start(int mode, int level, int view) {
        GameCanvas.gameMode = mode;
        GameCanvas.currentLevel = level;
        GameCanvas.levelStartMode = view;
        GameCanvas.returnMode = -1;
        GameCanvas.enterPhase(6);
    }

    private static void choose(int label, boolean hud) {
        switch (label) {
            case 0:
                start(0, 0, 0);
                break;
            case 1:
                start(0, GameCanvas.saveData[0], 1);
                break;
            case 2:
                start(0, choice, 3);
                break;
            case 3:
                start(4, choice, 0);
                break;
            case 4:
                GameCanvas.selectPuzzle(choice + 1, false);
                start(1, 0, 0);
                break;
            case 5:
                Sound.enabled = !Sound.enabled;
                if (!Sound.enabled) {
                    Sound.stopAll();
                }
                saveSettings();
                break;
            case 6:
                if (GameCanvas.descriptorSlots[language() * 256] == 2) {
                    GameCanvas.openPlatformLink(language() * 256);
                } else {
                    infoOpen = true;
                }
                break;
            case 7:
                GameCanvas.setState(6);
                break;
            case 8:
                resume(hud);
                break;
            case 9:
                itemsOpen = true;
                choice = nextItem(-1);
                break;
            case 10:
                GameCanvas.restartPuzzle();
                resume(hud);
                break;
            case 11:
                GameCanvas.giveUpPuzzle();
                resume(hud);
                break;
            case 12:
                close();
                GameCanvas.enterPhase(4);
                break;
            case 13:
                close();
                GameCanvas.gameMode = 1;
                GameCanvas.returnMode = -1;
                GameCanvas.enterPhase(6);
                break;
            default:
                break;
        }
    }

    /**
     * Hands control back to the game: a screen opened during play returns through gameState 2,
     * one over the frozen game through phase 8.
     */
    private static void resume(boolean hud) {
        close();
        if (hud) {
            GameCanvas.playMode = 2;
        } else {
            GameCanvas.enterPhase(8);
        }
    }

    private static void close() {
        openScreen = -1;
        entryCount = 0;
        itemsOpen = false;
    }

    private static int heldItem(int item) {
        return item >= 0 && item < 27 && GameCanvas.itemAmounts[item] > 0 ? item : -1;
    }

    private static int nextItem(int item) {
        for (int n = 1; n <= 27; n++) {
            if (heldItem((item + n) % 27) >= 0) {
                return (item + n) % 27;
            }
        }
        return -1;
    }

    private static int previousItem(int item) {
        for (int n = 1; n <= 27; n++) {
            if (heldItem((item + 27 * 2 - n) % 27) >= 0) {
                return (item + 27 * 2 - n) % 27;
            }
        }
        return -1;
    }

    /**
     * Opens screen id over the game. 0 is the pause menu and 1 the in-game menu (the puzzle menu
     * in a puzzle); 2 ends a free puzzle and keeps a solved level; the others are messages, and
     * 8, 9 and the conversation pages show the text that vars[100] and vars[101] address.
     */
    static void showMessage(int id) {
        close();
        openScreen = id;
        switch (id) {
            case 0:
                setEntries(new int[]{8, 5, 12});
                break;
            case 1:
                if (gameType == 4) {
                    setEntries(new int[]{8, 10, 11, 12});
                } else {
                    setEntries(new int[]{8, 9, 5, 12});
                }
                break;
            case 2:
                if (GameCanvas.isPuzzleWon()) {
                    GameCanvas.setBestLevel(GameCanvas.puzzleMode, GameCanvas.getBestLevel(GameCanvas.puzzleMode) + 1);
                    saveSettings();
                }
                setEntries(new int[]{13, 12});
                break;
            default:
                break;
        }
    }

    /**
     * Soft-key labels shown during play, as indexes of text group 2.
     */
    static void setSoftKeys(int left, int right) {
        softLeft = left;
        softRight = right;
    }

    static void resetStats() {
        progress = 0;
        bonusCount = 0;
        for (int n = 0; n < 8; n++) {
            itemCounts[n] = 0;
        }
        for (int n = 0; n < 20; n++) {
            statValues[n] = 0;
        }
    }

    /**
     * Records a finished level; finished levels can be played again from the main menu.
     */
    static void saveProgress(int level) {
        levelsDone |= 1 << level;
        saveSettings();
    }

    /**
     * Nothing the screens show depends on the item given at the start of a timed run.
     */
    static void addItem(int item) {
    }

    /**
     * Notes a puzzle kind solved in the story; true the first time, when screen 6 tells so.
     */
    static boolean markSolved(int mode) {
        boolean first = (solvedKinds & 1 << mode) == 0;
        solvedKinds |= 1 << mode;
        saveSettings();
        return first;
    }

    /**
     * Nothing the screens show depends on the start of a conversation entry.
     */
    static void startEntry(int entry) {
    }

    /**
     * Nothing the screens show depends on script command 40.
     */
    static void handleCommand(int arg) {
    }

    /**
     * Nothing the screens show depends on this key sequence.
     */
    static void cheatPrimary() {
    }

    /**
     * Nothing the screens show depends on this key sequence.
     */
    static void cheatSecondary() {
    }

    /**
     * Height of one credits line.
     */
    static int glyphSpacing() {
        return font.getHeight();
    }

    static void drawChars(int x, int y, int fontId, char[] s, int start, int len, int zero, int anchor) {
        graphics.setFont(font);
        graphics.setColor(0xffffff);
        graphics.drawChars(s, start, len, x, y, anchor);
    }

    /**
     * Draws string (group, index) centred across the screen with its top at y.
     */
    static void drawText(Graphics g, int y, int group, int index) {
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(text(group, index), 88, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Writes value into numberChars, at most digits digits and zero-padded to pad, and returns
     * how many chars it wrote.
     */
    static int formatNumber(int value, int digits, int pad) {
        String s = Integer.toString(value);
        while (s.length() < pad) {
            s = "0" + s;
        }
        if (s.length() > digits) {
            s = s.substring(s.length() - digits);
        }
        s.getChars(0, s.length(), numberChars, 0);
        return s.length();
    }

    /**
     * Copies string (group, index) into dst at offset and returns the offset after it.
     */
    static int writeText(char[] dst, int offset, int group, int index) {
        String s = text(group, index);
        s.getChars(0, s.length(), dst, offset);
        return offset + s.length();
    }

    /**
     * Full-screen background of the loading and menu screens.
     */
    static void drawBackground(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0x202020);
        g.fillRect(0, 0, 176, 220);
    }

    /**
     * Progress bar of a load: tick runs from -2 to total + 1.
     */
    static void drawLoading(Graphics g, int tick, int total) {
        int done = Math.max(0, Math.min(tick + 2, total + 2));
        g.setColor(0x808080);
        g.drawRect(27, 150, 121, 7);
        g.fillRect(28, 151, 120 * done / (total + 2), 6);
    }

    /**
     * Draws the soft-key labels of play along the bottom edge, in grey level gray.
     */
    static void drawPlaySoftKeys(int x, int y, int gray, int shade) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setFont(font);
        graphics.setGrayScale(gray);
        graphics.drawString(text(2, softLeft), 2 + x, 218 - y, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(text(2, softRight), 174 - x, 218 - y, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws the open screen: the boot question, the main menu, or the screen over the game.
     */
    static void draw(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setFont(font);
        switch (gameType) {
            case 2:
                drawBackground(g);
                if (askSound) {
                    drawText(g, 90, 1, 100);
                    drawSoftKeys(g, 11, 12);
                }
                return;
            case 1:
                drawBackground(g);
                drawText(g, 20, 1, 101);
                if (infoOpen) {
                    byte[] packed = new byte[260];
                    GameCanvas.packLengthPrefixed(packed, language() * 256);
                    drawWrapped(g, new String(packed, 3, packed[1] & 0xff | (packed[2] & 0xff) << 8), 50);
                    drawSoftKeys(g, 10, 0);
                    return;
                }
                drawEntries(g, 50);
                drawSoftKeys(g, 13, 0);
                return;
            default:
                break;
        }
        if (openScreen == -1) {
            return;
        }
        g.setColor(0x303030);
        g.fillRect(8, 40, 160, 140);
        g.setColor(0xc0c0c0);
        g.drawRect(8, 40, 159, 139);
        drawText(g, 46, 1, openScreen);
        if (itemsOpen) {
            drawItems(g);
            drawSoftKeys(g, 13, 14);
        } else if (entryCount > 0) {
            drawEntries(g, 70);
            drawSoftKeys(g, 13, openScreen == 2 ? 0 : 14);
        } else {
            String body;
            if (openScreen == 6) {
                body = text(1, GameCanvas.isPuzzleWon() ? 7 : 106);
            } else if (openScreen == 8 || openScreen == 9 || openScreen >= 20) {
                body = text(MESSAGES >> 8 | vars[100], vars[101]);
            } else {
                body = text(1, 100 + openScreen);
            }
            drawWrapped(g, body, 66);
            drawSoftKeys(g, vars[105] != 0 ? 15 : 10, 0);
        }
    }

    private static void drawEntries(Graphics g, int top) {
        for (int n = 0; n < entryCount; n++) {
            String label = text(0, entries[n]);
            int shown = n == cursor ? choice : defaultChoice(entries[n]);
            switch (entries[n]) {
                case 2:
                case 3:
                    label += " " + (shown + 1);
                    break;
                case 4:
                    label += " " + (shown + 1) + ": " + (GameCanvas.getBestLevel(shown + 1) + 1);
                    break;
                case 5:
                    label += " " + text(0, Sound.enabled ? 16 : 17);
                    break;
                default:
                    break;
            }
            g.setColor(n == cursor ? 0xffff00 : 0xffffff);
            g.drawString(label, 88, top + n * (font.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawItems(Graphics g) {
        int x = 20;
        for (int item = 0; item < 27; item++) {
            if (heldItem(item) < 0) {
                continue;
            }
            if (item == choice) {
                g.setColor(0xffff00);
                g.drawRect(x - 2, 78, 24, 24);
            }
            GameCanvas.drawItemSprite(g, item, x, 80, Graphics.TOP | Graphics.LEFT);
            x += 28;
        }
    }

    private static void drawSoftKeys(Graphics g, int left, int right) {
        g.setColor(0xffffff);
        g.drawString(text(2, left), 2, 218, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(text(2, right), 174, 218, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws s centred in lines no wider than the screen's middle 150 pixels.
     */
    private static void drawWrapped(Graphics g, String s, int top) {
        g.setColor(0xffffff);
        int y = top;
        while (s.length() > 0) {
            int end = s.length();
            while (font.stringWidth(s.substring(0, end)) > 150 && s.lastIndexOf(' ', end - 1) > 0) {
                end = s.lastIndexOf(' ', end - 1);
            }
            g.drawString(s.substring(0, end), 88, y, Graphics.TOP | Graphics.HCENTER);
            s = s.substring(end).trim();
            y += font.getHeight();
        }
    }
}
