import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Small shared helpers: random numbers, the sine table and angles, square root, vibration, and
 * drawing sprite frames out of image sheets.
 *
 * Angles are in 256ths of a turn: 0 up, 64 right, 128 down, 192 left, with screen y pointing down.
 *
 * Frame formats (all our own):
 * - .mbn: u8 image count, u8 frame count, then 7 bytes per frame {u8 image, u8 srcX, u8 srcY,
 *   u8 w, u8 h, s8 offX, s8 offY}; the frame's top-left goes to (x + offX, y + offY).
 * - 6-byte tables (.bin): [w, srcX, srcY, s8 offX, s8 offY, h] per frame, top-left at
 *   (x + offX, y + offY).
 * - 4-byte tables (atvhud.bin): [w, h, srcX, srcY] per frame, top-left at (x, y).
 * - atv.bin as shorts: [w, h, srcX, srcY, offX, offY] per frame, top-left at (x + offX, y + offY).
 */
final class RandomSource {
    private static final int SCREEN_WIDTH = 176;
    private static final int SCREEN_HEIGHT = 220;
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    static Tomb8_2D midlet;
    private static Random random = new Random();
    /**
     * sineTable[a] = 65536 * sin(2 * pi * a / 256): the x part of angle a; the y part (y down) is
     * sineTable[(a - 64) & 255].
     */
    static int[] sineTable = new int[256];
    /**
     * CRC-32 table for PNG chunks, built on first use.
     */
    private static int[] crcTable;

    static {
        for (int a = 0; a < 256; a++) {
            double s = Math.sin(a * Math.PI / 128.0) * 65536.0;
            sineTable[a] = (int) Math.floor(s + 0.5);
        }
    }

    RandomSource(Tomb8_2D app) {
        midlet = app;
    }

    /**
     * A random int over the full 32 bits.
     */
    static int next() {
        return random.nextInt();
    }

    static void setSeed(long seed) {
        random.setSeed(seed);
    }

    /**
     * The angle of the vector (dx, up) with up positive upwards: (0,+) 0, (+,0) 64, (0,-) 128,
     * (-,0) 192. Accurate to half a unit; (0,0) gives 0.
     */
    static int atan2(int dx, int up) {
        long ax = dx < 0 ? -(long) dx : dx;
        long ay = up < 0 ? -(long) up : up;
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // a is the angle from the nearer of the two axes, 0..32: the largest step whose tangent
        // does not pass the smaller/larger ratio, moved up one step when that one is nearer.
        long small = ax <= ay ? ax : ay;
        long large = ax <= ay ? ay : ax;
        int low = 0;
        int high = 32;
        while (low < high) {
            int mid = (low + high + 1) >> 1;
            if ((long) sineTable[mid] * large <= small * sineTable[mid + 64]) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        int a = low;
        if (a < 32) {
            // compare small/large with the tangent halfway between a and a + 1
            double half = (a + 0.5) * Math.PI / 128.0;
            if (small * Math.cos(half) > large * Math.sin(half)) {
                a++;
            }
        }
        if (ax > ay) {
            a = 64 - a;
        }
        if (up < 0) {
            a = 128 - a;
        }
        if (dx < 0) {
            a = 256 - a;
        }
        return a & 255;
    }

    /**
     * The floor of the square root of n; 0 for n <= 0.
     */
    static int isqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        int root = 0;
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * Vibrates the phone for ms milliseconds where it can; never throws.
     */
    static void vibrate(int ms) {
        try {
            if (midlet != null) {
                Display.getDisplay(midlet).vibrate(ms);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * The bytes of an .mbn file; throws when it is missing, so the caller flags the load as
     * failed.
     */
    static byte[] loadMbn(String name) throws IOException {
        byte[] data = ResourceLoader.loadBytes(name);
        if (data == null) {
            throw new IOException(name);
        }
        return data;
    }

    /**
     * The number of image files an .mbn sprite uses (its first byte); 0 for no data.
     */
    static int imageCount(byte[] mbn) {
        return mbn == null || mbn.length < 1 ? 0 : mbn[0] & 0xff;
    }

    /**
     * Draws the w x h rectangle at (srcX, srcY) of img with its top-left at (dx, dy), through
     * the caller's clip narrowed to that rectangle. The caller's clip is put back afterwards.
     */
    private static void drawPart(Graphics g, Image img, int srcX, int srcY, int w, int h, int dx, int dy) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(dx, dy, w, h);
        g.drawImage(img, dx - srcX, dy - srcY, TOP_LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws .mbn frame number frame from imgs[base + its image]. It ignores the caller's clip
     * (callers draw long runs of frames without resetting it): only the screen bounds it.
     */
    static void drawFrame(Graphics g, Image[] imgs, int base, byte[] mbn, int frame, int x, int y) {
        if (g == null || imgs == null || mbn == null || mbn.length < 2 || frame < 0 || frame >= (mbn[1] & 0xff)) {
            return;
        }
        int p = 2 + frame * 7;
        if (p + 7 > mbn.length) {
            return;
        }
        int index = base + (mbn[p] & 0xff);
        if (index < 0 || index >= imgs.length || imgs[index] == null) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawPart(g, imgs[index], mbn[p + 1] & 0xff, mbn[p + 2] & 0xff, mbn[p + 3] & 0xff, mbn[p + 4] & 0xff,
                x + mbn[p + 5], y + mbn[p + 6]);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws frame number frame of a .bin table with k bytes per record: 6 for
     * [w, srcX, srcY, offX, offY, h] drawn at (x + offX, y + offY), 4 for [w, h, srcX, srcY]
     * drawn at (x, y). It draws within the caller's clip (gauges narrow it first).
     */
    static void drawFrame(Graphics g, Image img, byte[] table, int frame, int x, int y, int k) {
        if (g == null || img == null || table == null || frame < 0 || (k != 6 && k != 4)) {
            return;
        }
        int p = frame * k;
        if (p + k > table.length) {
            return;
        }
        if (k == 6) {
            drawPart(g, img, table[p + 1] & 0xff, table[p + 2] & 0xff, table[p] & 0xff, table[p + 5] & 0xff,
                    x + table[p + 3], y + table[p + 4]);
        } else {
            drawPart(g, img, table[p + 2] & 0xff, table[p + 3] & 0xff, table[p] & 0xff, table[p + 1] & 0xff, x, y);
        }
    }

    /**
     * Draws a bar of nx by ny slices from a 4-byte table, starting at frame f and going row by
     * row, into the w x h box at (x, y); w or h of -1 is the slices' own size. Along each axis
     * with 3 slices the first and last are drawn once at the ends and the middle one is repeated
     * between them; an axis with 1 slice repeats it over the whole length.
     */
    static void drawFrameTiled(Graphics g, Image img, byte[] table, int f, int x, int y, int w, int h, int nx, int ny) {
        if (g == null || img == null || table == null || f < 0 || nx < 1 || ny < 1) {
            return;
        }
        if (nx > 3) {
            nx = 3;
        }
        if (ny > 3) {
            ny = 3;
        }
        if ((f + nx * ny) * 4 > table.length) {
            return;
        }
        // slice widths come from the first row, heights from the first column
        int[] widths = new int[nx];
        int[] heights = new int[ny];
        int naturalW = 0;
        int naturalH = 0;
        for (int c = 0; c < nx; c++) {
            widths[c] = table[(f + c) * 4] & 0xff;
            naturalW += widths[c];
        }
        for (int r = 0; r < ny; r++) {
            heights[r] = table[(f + r * nx) * 4 + 1] & 0xff;
            naturalH += heights[r];
        }
        if (w < 0) {
            w = naturalW;
        }
        if (h < 0) {
            h = naturalH;
        }
        int[] colStart = new int[nx + 1];
        int[] rowStart = new int[ny + 1];
        slices(widths, x, w, colStart);
        slices(heights, y, h, rowStart);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        for (int r = 0; r < ny; r++) {
            for (int c = 0; c < nx; c++) {
                int p = (f + r * nx + c) * 4;
                int fw = table[p] & 0xff;
                int fh = table[p + 1] & 0xff;
                if (fw == 0 || fh == 0) {
                    continue;
                }
                int srcX = table[p + 2] & 0xff;
                int srcY = table[p + 3] & 0xff;
                for (int ty = rowStart[r]; ty < rowStart[r + 1]; ty += fh) {
                    for (int tx = colStart[c]; tx < colStart[c + 1]; tx += fw) {
                        g.setClip(cx, cy, cw, ch);
                        g.clipRect(colStart[c], rowStart[r], colStart[c + 1] - colStart[c], rowStart[r + 1] - rowStart[r]);
                        drawPart(g, img, srcX, srcY, fw, fh, tx, ty);
                    }
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Splits the length from start among the slices: start[i]..start[i + 1] for slice i. The
     * first and last slices keep their size (shrunk if the length is too short) and the middle
     * one takes the rest; a single slice takes it all.
     */
    private static void slices(int[] sizes, int start, int length, int[] starts) {
        int n = sizes.length;
        starts[0] = start;
        starts[n] = start + length;
        if (n == 1) {
            return;
        }
        int first = sizes[0] < length ? sizes[0] : length;
        int last = sizes[n - 1] < length - first ? sizes[n - 1] : length - first;
        starts[1] = start + first;
        starts[n - 1] = start + length - last;
    }

    /**
     * Draws frame number frame of the atv.bin short table [w, h, srcX, srcY, offX, offY] at
     * (x + offX, y + offY), within the caller's clip.
     */
    static void drawClip(Graphics g, Image img, short[] table, int frame, int x, int y) {
        if (g == null || img == null || table == null || frame < 0) {
            return;
        }
        int p = frame * 6;
        if (p + 6 > table.length) {
            return;
        }
        drawPart(g, img, table[p + 2], table[p + 3], table[p], table[p + 1], x + table[p + 4], y + table[p + 5]);
    }

    /**
     * Shows img, placed with its top-left at (imgX, imgY), through the 60 x 60 cell at
     * (cellX, cellY). The clip is set to the cell whatever the caller had.
     */
    static void drawTile(Graphics g, Image img, int imgX, int imgY, int cellX, int cellY) {
        if (g == null || img == null) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(cellX, cellY, 60, 60);
        g.drawImage(img, imgX, imgY, TOP_LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * An image of the indexed PNG png drawn with palette k of pal instead of its own. pal holds
     * raw palettes back to back, each as long as the PNG's PLTE data. When pal has no palette k
     * the PNG keeps its own colours. n (a per-file constant of the callers) is not needed.
     */
    static Image paletteImage(byte[] png, byte[] pal, int n, int k) {
        byte[] copy = new byte[png.length];
        System.arraycopy(png, 0, copy, 0, png.length);
        // chunks follow the 8-byte signature: u32 length, 4-byte type, data, u32 CRC
        int p = 8;
        while (p + 12 <= copy.length) {
            int length = readInt(copy, p);
            if (length < 0 || p + 12 + length > copy.length) {
                break;
            }
            if (copy[p + 4] == 'P' && copy[p + 5] == 'L' && copy[p + 6] == 'T' && copy[p + 7] == 'E') {
                if (pal != null && k >= 0 && length > 0 && (k + 1) * length <= pal.length) {
                    System.arraycopy(pal, k * length, copy, p + 8, length);
                    writeInt(copy, p + 8 + length, crc(copy, p + 4, length + 4));
                }
                break;
            }
            p += 12 + length;
        }
        return Image.createImage(copy, 0, copy.length);
    }

    private static int readInt(byte[] b, int p) {
        return (b[p] << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
    }

    private static void writeInt(byte[] b, int p, int v) {
        b[p] = (byte) (v >> 24);
        b[p + 1] = (byte) (v >> 16);
        b[p + 2] = (byte) (v >> 8);
        b[p + 3] = (byte) v;
    }

    /**
     * CRC-32 (the PNG and zip one) of length bytes of b from offset.
     */
    static int crc(byte[] b, int offset, int length) {
        if (crcTable == null) {
            int[] table = new int[256];
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int j = 0; j < 8; j++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                table[i] = c;
            }
            crcTable = table;
        }
        int c = 0xffffffff;
        for (int i = offset; i < offset + length; i++) {
            c = crcTable[(c ^ b[i]) & 0xff] ^ (c >>> 8);
        }
        return c ^ 0xffffffff;
    }
}
