import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** The game canvas: owns the frame loop, the keys and the state every controller reads. */
final class Game extends Canvas implements Runnable {
    static int canvasState;
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int gameState;
    /** Milliseconds of the last frame. */
    static int frameTime;
    /** Frames since the start. */
    static int tick;
    /** Frames each game key has been held, 0 when up. */
    static int[] keyHoldTime = new int[20];

    private static Thread loop;
    private static boolean paused;
    private static int keysHeld;
    private static int keysHit;
    private static int keysLifted;
    private static int keysPressed;
    private static int keysReleased;

    private final Display display;

    Game(MIDlet midlet, Display display) {
        this.display = display;
        setFullScreenMode(true);
    }

    void initialize() {
    }

    void resume() {
        display.setCurrent(this);
        paused = false;
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    static void pause() {
        paused = true;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (gameState != -1) {
            long now = System.currentTimeMillis();
            frameTime = (int) Math.min(now - last, 100);
            last = now;
            if (!paused) {
                pollControls();
                tick++;
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** Latches the key edges of this frame and counts the hold times; called once a frame. */
    static synchronized void pollControls() {
        keysPressed = keysHit;
        keysReleased = keysLifted;
        keysHit = 0;
        keysLifted = 0;
        for (int i = 0; i < keyHoldTime.length; i++) {
            keyHoldTime[i] = (keysHeld & (1 << i)) != 0 ? keyHoldTime[i] + 1 : 0;
        }
    }

    static boolean isKeyPressed(int key) {
        return (keysPressed & (1 << key)) != 0;
    }

    static boolean isKeyDown(int key) {
        return (keysHeld & (1 << key)) != 0;
    }

    static boolean isKeyReleased(int key) {
        return (keysReleased & (1 << key)) != 0;
    }

    /** Game key of a phone key: 1-4 arrows, 5 fire, 6-15 NUM0-NUM9, 16 star, 17 pound; 0 none. */
    private int gameKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0 + 6;
        }
        if (keyCode == KEY_STAR) {
            return 16;
        }
        if (keyCode == KEY_POUND) {
            return 17;
        }
        switch (getGameAction(keyCode)) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 5;
            default: return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int key = gameKey(keyCode);
        synchronized (Game.class) {
            keysHeld |= 1 << key;
            keysHit |= 1 << key;
        }
    }

    protected void keyReleased(int keyCode) {
        int key = gameKey(keyCode);
        synchronized (Game.class) {
            keysHeld &= ~(1 << key);
            keysLifted |= 1 << key;
        }
    }
}
