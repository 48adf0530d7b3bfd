import javax.microedition.lcdui.Graphics;

/**
 * Front end, in-game screens, messages and text of the game (work in progress: signatures only).
 */
final class GameLogic {
    static Graphics graphics;
    static int[] vars;
    static int inputMode;
    static int gameType;
    static int currentMusic = -1;
    static int refreshFrames;
    static int progress;
    static int[] itemCounts = new int[8];
    static int bonusCount;
    static int[] statValues = new int[20];
    static char[] numberChars = new char[11];

    GameLogic() {
        vars = new int[128];
        vars[0] = -1;
    }

    static void reset() {
    }

    static void loadStep(int kind, int part, int first) {
        gameType = kind;
    }

    static int update(int keys) {
        return keys;
    }

    static void draw(Graphics g) {
    }

    static void drawBackground(Graphics g) {
    }

    static void drawLoading(Graphics g, int tick, int total) {
    }

    static void drawFade(int a, int b, int c, int d) {
    }

    static void showMessage(int id) {
        currentMusic = id;
    }

    static void setSoftKeys(int left, int right) {
    }

    static void resetStats() {
    }

    static void saveProgress(int level) {
    }

    static void addItem(int item) {
    }

    static boolean isUnlocked(int mode) {
        return false;
    }

    static void startEntry(int entry) {
    }

    static void handleCommand(int arg) {
    }

    static void cheatPrimary() {
    }

    static void cheatSecondary() {
    }

    static int glyphSpacing() {
        return 0;
    }

    static void drawChars(int x, int y, int font, char[] s, int start, int len, int zero, int anchor) {
    }

    static void drawText(Graphics g, int y, int a, int b) {
    }

    static int formatNumber(int value, int digits, int pad) {
        return 0;
    }

    static int writeText(char[] dst, int offset, int a, int b) {
        return offset;
    }
}
