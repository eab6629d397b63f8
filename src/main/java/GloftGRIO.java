/*
 * A MIDlet entry point: startApp builds and initializes the single Game on its first call and
 * resumes it on every call, pauseApp pauses the game, and destroyApp sets Game.gameState to -1
 * once a game exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftGRIO extends MIDlet {
    private static Game game;
    public static GloftGRIO instance;

    public GloftGRIO() {
        instance = this;
    }

    public final void startApp() {
        if (game == null) {
            game = new Game(this, Display.getDisplay(this));
            game.initialize();
        }
        game.resume();
    }

    public final void pauseApp() {
        Game.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            Game.gameState = -1;
        }
    }
}
