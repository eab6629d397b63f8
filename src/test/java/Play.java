import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/** Test helper: starts GloftGRIO once in the headless phone and presses its keys. */
final class Play {
    static Game game;

    static Game start() throws Exception {
        if (GloftGRIO.instance == null) {
            org.microemu.app.Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml",
                "--rms", "memory", "--appclassloader", "system", "GloftGRIO"});
        }
        for (int i = 0; i < 400 && !(current() instanceof Game); i++) {
            Thread.sleep(25);
        }
        game = (Game) current();
        return game;
    }

    static Object current() {
        return GloftGRIO.instance == null ? null : Display.getDisplay(GloftGRIO.instance).getCurrent();
    }

    /** Lets the frame loop run for about the given frames. */
    static void frames(int count) throws InterruptedException {
        int end = Game.tick + count;
        for (int i = 0; i < count * 20 && Game.tick < end; i++) {
            Thread.sleep(10);
        }
    }

    /** Holds a phone key (e.g. Canvas.KEY_NUM6) for some frames, then lets it go. */
    static void hold(int keyCode, int count) throws InterruptedException {
        game.keyPressed(keyCode);
        frames(count);
        game.keyReleased(keyCode);
        frames(1);
    }

    /** Whether the actor is in the list of all actors. */
    static boolean inWorld(Actor actor) {
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            if (a == actor) {
                return true;
            }
        }
        return false;
    }

    /** Sets a field, private ones too, of the object's own class (a static one through any instance). */
    static void set(Object on, String name, Object value) throws Exception {
        Field field = on.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(on, value);
    }
}
