import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    /** Starts GloftGRIO in the headless phone once per test JVM and waits for its canvas. */
    static Game startGame() throws Exception {
        if (GloftGRIO.instance == null) {
            org.microemu.app.Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml",
                "--rms", "memory", "--appclassloader", "system", "GloftGRIO"});
        }
        for (int i = 0; i < 200 && !(current() instanceof Game); i++) {
            Thread.sleep(25);
        }
        return (Game) current();
    }

    static Object current() {
        return GloftGRIO.instance == null ? null : Display.getDisplay(GloftGRIO.instance).getCurrent();
    }

    static int ticksAfter(int millis) throws InterruptedException {
        int before = Game.tick;
        Thread.sleep(millis);
        return Game.tick - before;
    }

    @Test
    public void startsShowsCanvasAndPausesTheLoop() throws Exception {
        Game game = startGame();
        assertTrue(game != null);
        assertTrue(game.getWidth() == 240 && Game.screenHeight == 320);
        assertTrue(ticksAfter(300) > 0);

        GloftGRIO.instance.pauseApp();
        Thread.sleep(100);
        assertEquals(0, ticksAfter(300));

        GloftGRIO.instance.startApp();
        assertTrue(ticksAfter(300) > 0);
    }
}
