import javax.microedition.lcdui.Graphics;

/**
 * Animation player: plays one animation of a {@link Model} and draws its current step at
 * (screenX, screenY). The static part holds the map size and the scroll the controllers read.
 */
final class Sprite {
    /** Only row 0 is used: [5] map width and [6] map height in px, [13] scroll x, [14] scroll y. Game writes them. */
    static int[][] mapInfo = new int[1][16];
    /** [3] turns a pixel x into a column of the 16-px tile grid. */
    static int[] tileShift = {0, 0, 0, 4};

    /** The model played; null draws nothing. */
    Model model;
    /** Current animation of the model, -1 for none. */
    int animIndex = -1;
    /** Step inside the current animation. */
    int animFrame;
    /** Milliseconds since the current pass of the animation started. */
    int elapsed;
    /** Where render draws, in pixels. */
    int screenX;
    int screenY;
    /** Position that applyTransform turns into the draw position (missiles). */
    int x;
    int y;
    /** Passes still to play; -1 plays for ever. */
    private int loops;
    private int flags;
    private boolean done;

    /** Scroll y in px, the partner of mapInfo[0][13]. */
    static int scrollY() {
        return mapInfo[0][14];
    }

    /** True once the layer has a map size. */
    static boolean isReady(int layer) {
        return mapInfo[layer][5] > 0;
    }

    void setModel(Model model) {
        this.model = model;
        resetAnim();
    }

    void resetAnim() {
        animIndex = -1;
        animFrame = 0;
        elapsed = 0;
        done = false;
    }

    /**
     * Plays anim loops times (-1 for ever). Setting the animation that is already running keeps it
     * going; a different one, or the same one after it has ended, starts from its first step.
     */
    void setAnim(int anim, int loops) {
        if (anim != animIndex || done) {
            animIndex = anim;
            animFrame = 0;
            elapsed = 0;
            done = false;
        }
        this.loops = loops;
    }

    /** 0 draws normally, 2 mirrors left-right. */
    void setFlip(int flags) {
        this.flags = flags;
    }

    int getFlags() {
        return flags;
    }

    int frameCount() {
        return model == null || animIndex < 0 ? 1 : model.frameCountOf(animIndex);
    }

    /** Milliseconds of one pass of the current animation. */
    int duration() {
        return frameCount() * Model.STEP_TIME;
    }

    boolean isAnimDone() {
        return done;
    }

    void advance(int ms) {
        if (model == null || animIndex < 0 || done) {
            return;
        }
        elapsed += ms;
        int length = duration();
        while (elapsed >= length) {
            if (loops >= 0 && loops <= 1) {
                done = true;
                elapsed = length;
                animFrame = frameCount() - 1;
                return;
            }
            if (loops > 1) {
                loops--;
            }
            elapsed -= length;
        }
        animFrame = elapsed / Model.STEP_TIME;
    }

    void update() {
        advance(Game.frameTime);
    }

    /** Takes x, y as the draw position. */
    void applyTransform() {
        screenX = x;
        screenY = y;
    }

    void render() {
        render(Game.graphics);
    }

    void render(Graphics g) {
        if (model != null && animIndex >= 0) {
            model.drawFrame(g, animIndex, animFrame, screenX, screenY, (flags & 2) != 0 ? 1 : 0);
        }
    }
}
