import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    static int ticksAfter(int millis) throws InterruptedException {
        int before = Game.tick;
        Thread.sleep(millis);
        return Game.tick - before;
    }

    @Test
    public void startsShowsCanvasAndPausesTheLoop() throws Exception {
        Game game = Play.start();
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
