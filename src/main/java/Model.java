import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Frame data of one art bank: animations made of steps ("aframes"), each showing a frame with an
 * offset and flip flags; frames with a rectangle and a list of points; colour palettes. The art is
 * missing, so every bank holds the same plain data and a frame draws as a filled rectangle of its
 * size in the colour of the bank and palette. The font banks also draw text with the MIDP font.
 */
final class Model {
    static final int ANIMS = 1024;
    /** Steps in every animation. */
    static final int STEPS = 4;
    /** Milliseconds a step shows. */
    static final int STEP_TIME = 100;
    /** Width and height of every frame, centred on the anchor. */
    static final int SIZE = 16;
    /**
     * Points of every frame (x, y around the anchor): corners top-left, top-right, bottom-right,
     * bottom-left, then left, right, top, bottom, rear-left, rear-right.
     */
    private static final int[] POINTS = {-8, -8, 8, -8, 8, 8, -8, 8, -8, 0, 8, 0, 0, -8, 0, 8, -4, 8, 4, 8};
    /**
     * Corners of bank 42's frames (the quads getBounds reads for ramps and cars), counterclockwise
     * from the bottom right: corner d and d + 1 are the side that faces direction d (0 east, 1
     * north, 2 west, 3 south), as tryBoardRamp, updatePosition and updateGrid read them.
     */
    private static final int[] QUAD = {8, 8, 8, -8, -8, -8, -8, 8};
    private static final int[] COLOURS = {0xFF0000, 0x00C000, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xFF8000, 0xFFFFFF};
    private static final short[] ANIM_START = new short[ANIMS];
    private static final byte[] ZEROS = new byte[ANIMS * STEPS];
    private static final Font FONT = Font.getDefaultFont();

    static {
        for (int a = 0; a < ANIMS; a++) {
            ANIM_START[a] = (short) (a * STEPS);
        }
    }

    /** First aframe of each animation; aframe = animStart[anim] + step. */
    final short[] animStart = ANIM_START;
    /** Per aframe: offset in px and flip flags (1 mirrors x, 2 mirrors y). */
    final byte[] offsetsX = ZEROS;
    final byte[] offsetsY = ZEROS;
    final byte[] flipFlags = ZEROS;
    int paletteCount = 4;
    private final int id;
    private int palette;

    Model(int id) {
        this.id = id;
    }

    int frameCountOf(int anim) {
        return STEPS;
    }

    /** Frame shown at that step of anim. */
    int frameIndex(int anim, int step) {
        return animStart[anim] + step;
    }

    int flipFlagsAt(int anim, int step) {
        return flipFlags[animStart[anim] + step];
    }

    int pointCount(int frame) {
        return POINTS.length / 2;
    }

    /** Copies the frame's points into out (at least 20 ints) and returns it. */
    int[] getPoints(int frame, int[] out) {
        System.arraycopy(POINTS, 0, out, 0, POINTS.length);
        if (id == 42) {
            System.arraycopy(QUAD, 0, out, 0, QUAD.length);
        }
        return out;
    }

    /** out = {left, top, right, bottom} of the frame around the anchor; a and b are 0 at every caller. */
    void getFrameBounds(int frame, int a, int[] out, int b) {
        out[0] = -SIZE / 2;
        out[1] = -SIZE / 2;
        out[2] = SIZE / 2;
        out[3] = SIZE / 2;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    /** The placeholder art has no variants to choose from. */
    void setVariant(int variant) {
    }

    /** Draws the given step of anim at (x, y); flags 1 and 2 mirror x and y on top of the step's own. */
    void drawFrame(Graphics g, int anim, int step, int x, int y, int flags) {
        int aframe = animStart[anim] + step;
        drawFrameAt(g, frameIndex(anim, step), x + offsetsX[aframe], y + offsetsY[aframe], flags ^ flipFlags[aframe], 0, 0);
    }

    /** Draws frame at (x, y); the last two arguments are 0 at every caller. */
    void drawFrameAt(Graphics g, int frame, int x, int y, int flags, int a, int b) {
        g.setColor(colour());
        g.fillRect(x - SIZE / 2, y - SIZE / 2, SIZE, SIZE);
    }

    /** Breaks text at spaces into lines, joined by '\n', no wider than width px. */
    String wrapText(String text, int width) {
        StringBuffer out = new StringBuffer();
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            if (line.length() > 0 && FONT.stringWidth(line + " " + word) > width) {
                out.append(line).append('\n');
                line = word;
            } else {
                line = line.length() > 0 ? line + " " + word : word;
            }
            start = end + 1;
        }
        return out.append(line).toString();
    }

    /**
     * Draws text, one line per '\n', in the palette's colour. Anchor bit 1 centres the lines on x,
     * bit 2 centres the block on y; otherwise (x, y) is the top left.
     */
    void drawText(Graphics g, String text, int x, int y, int anchor) {
        int lines = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            lines++;
        }
        if ((anchor & 2) != 0) {
            y -= lines * FONT.getHeight() / 2;
        }
        g.setFont(FONT);
        g.setColor(colour());
        int start = 0;
        for (int i = 0; i < lines; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            g.drawString(text.substring(start, end), x, y, ((anchor & 1) != 0 ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
            start = end + 1;
            y += FONT.getHeight();
        }
    }

    private int colour() {
        return COLOURS[(id + palette) & 7];
    }
}
