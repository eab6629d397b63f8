/*
 * Starts the game through Play and checks two things: the frame loop, by counting Game.tick over
 * fixed sleeps, and the shadow images UnitController holds, by calling its private makeShadow
 * through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        // The screen is 240 by 320. 300 ms must add ticks, add none after pauseApp (which is given
        // 100 ms to settle), and add ticks again after startApp.
        assertTrue(game.getWidth() == 240 && Game.screenHeight == 320);
        assertTrue(ticksAfter(300) > 0);

        GloftGRIO.instance.pauseApp();
        Thread.sleep(100);
        assertEquals(0, ticksAfter(300));

        GloftGRIO.instance.startApp();
        assertTrue(ticksAfter(300) > 0);
    }

    @Test
    public void smallerShadowsAreTheirOwnEllipses() throws Exception {
        Play.start();
        Field field = UnitController.class.getDeclaredField("shadows");
        field.setAccessible(true);
        Image[] icons = (Image[]) field.get(null);
        Method make = UnitController.class.getDeclaredMethod("makeShadow", Image.class, Graphics.class, int[].class, int.class, int.class);
        make.setAccessible(true);
        // Each of the two smaller shadows matches one made alone on a fresh image of its own size.
        for (int i = 1; i < 3; i++) {
            // i = 1 gives a 16 by 11 shadow and i = 2 a 14 by 10 one; the pixel array is w / 2 by
            // h, so 8 * 11 = 88 and 7 * 10 = 70 pixels are compared.
            int w = 18 - 2 * i, h = 12 - i;
            Image img = Image.createImage(w, h);
            int[] pix = new int[w / 2 * h];
            make.invoke(null, img, img.getGraphics(), pix, w, h);
            int[] want = new int[w / 2 * h];
            int[] got = new int[w / 2 * h];
            // Both sides go through getRGB, so the stored icon and the fresh pixels are compared
            // in the same form.
            Image.createRGBImage(pix, w / 2, h, true).getRGB(want, 0, w / 2, 0, 0, w / 2, h);
            icons[i].getRGB(got, 0, w / 2, 0, 0, w / 2, h);
            assertTrue("shadow " + i, Arrays.equals(want, got));
        }
    }
}
