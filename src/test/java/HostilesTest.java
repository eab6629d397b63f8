import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class HostilesTest {
    /**
     * Sends the death event to the hostiles already in play, then spawns a fresh copy of the
     * level's hostile record (order 27, flag 0x800; weapon 1 = armed, 0 = unarmed) through the
     * loader, so each test starts its hostiles as the level does.
     */
    private static Actor spawnHostile(int weapon, int x, int y, boolean clear) throws Exception {
        if (clear) {
            for (Actor a = Actor.headObject; a != null; a = a.next) {
                if (a.kind == 4 && (a.flags & 0x800) != 0) {
                    a.ctrl.dispatchAction(7, Game.player);
                }
            }
        }
        return spawn(new int[]{4, 27, x, y, 6, 0, 256, 0x800, -1, weapon, 0, 1024});
    }

    private static Actor spawn(int[] record) throws Exception {
        Method spawn = Game.class.getDeclaredMethod("spawnRecord", int[].class, int.class);
        spawn.setAccessible(true);
        spawn.invoke(null, record, 0);
        return Actor.headObject;
    }

    private static void place(Actor a, int x, int y) {
        a.posX = x << 8;
        a.posY = y << 8;
        a.homeX = a.posX;
        a.homeY = a.posY;
    }

    private static int distance(Actor a, Actor b) {
        return Actor.approxMagnitude(a.posX - b.posX, a.posY - b.posY) >> 8;
    }

    @Test
    public void idleHostileWithNoTargetEngagesThePlayerInRange() throws Exception {
        Play.start();
        Game.pause();
        Thread.sleep(150);
        Actor hostile = spawnHostile(1, 600, 450, true);
        try {
            // Without flag 0x800 the player is not forced on it as its target.
            hostile.flags &= ~0x800;
            hostile.ctrl.target = null;
            place(Game.player, 700, 450);
            Method run = UnitController.class.getDeclaredMethod("runState");
            run.setAccessible(true);
            run.invoke(hostile.ctrl);
            assertTrue(hostile.ctrl.target == Game.player);
            assertEquals(28, hostile.ctrl.state[3]);
        } finally {
            hostile.ctrl.dispatchAction(7, Game.player);
            Play.game.resume();
        }
    }

    @Test
    public void hostileBehindAWallGoesRoundItByAPathToThePlayer() throws Exception {
        Play.start();
        Actor player = Game.player;
        // The building of block D (level 31, rows 35-39, cols 35-49) stands between them.
        place(player, 648, 536);
        Actor armed = spawnHostile(1, 648, 664, true);
        boolean path = false;
        int nearest = 9999;
        for (int i = 0; i < 200 && nearest > 32; i++) {
            Play.frames(4);
            path |= armed.ctrl.state[3] == 32;
            int tile = Game.tileAt(Game.tileIndex(armed.posX + 128 >> 8, armed.posY + 128 >> 8));
            assertTrue((tile & 31) < 31);
            if (armed.posY < 35 * 16 << 8) {
                nearest = Math.min(nearest, distance(armed, player));
            }
        }
        assertTrue(path);
        assertTrue("nearest " + nearest, nearest <= 32);
    }

    @Test
    public void armedHostileShootsABurstThenTakesCoverAwayFromThePlayer() throws Exception {
        Play.start();
        Actor player = Game.player;
        // The block of rows 24-26, cols 36-42 (walls under a level-2 top) stands east of the
        // hostile: the cells behind it are out of the player's sight.
        place(player, 456, 424);
        Actor armed = spawnHostile(1, 552, 424, true);
        int health = player.health;
        int shotFrom = -1;
        for (int i = 0; i < 100 && armed.ctrl.state[3] != 32; i++) {
            Play.frames(2);
            if (shotFrom < 0 && player.health < health) {
                shotFrom = distance(armed, player);
            }
        }
        assertTrue("shot", shotFrom > 0);
        assertEquals(32, armed.ctrl.state[3]);
        for (int i = 0; i < 150 && armed.ctrl.state[3] == 32; i++) {
            Play.frames(2);
        }
        // The walk ends in cover (order 33) that the player can't see, further from the player
        // than where it shot from.
        assertEquals(33, armed.ctrl.state[3]);
        Method sees = UnitController.class.getDeclaredMethod("canStepTo", int.class, int.class, boolean.class);
        sees.setAccessible(true);
        assertEquals(false, sees.invoke(player.ctrl, armed.posX + 128 >> 8, armed.posY + 128 >> 8, true));
        assertTrue(distance(armed, player) > shotFrom + 32);
    }

    @Test
    public void unarmedHostilesRingThePlayerAndTheLeaderPunches() throws Exception {
        Play.start();
        Actor player = Game.player;
        place(player, 700, 784);
        Actor west = spawnHostile(0, 600, 790, true);
        Actor east = spawnHostile(0, 808, 808, false);
        int health = player.health;
        boolean punched = false;
        for (int i = 0; i < 300 && !(punched && player.health < health && west.posX < player.posX); i++) {
            Play.frames(2);
            punched |= Actor.actionOf(east) == 118;
        }
        // The first to claim a place (east, first in the actor list) leads: it stands 24 px to the
        // player's +X side at the player's y and punches; the other keeps the -X place.
        assertTrue(punched);
        assertTrue(player.health < health);
        assertEquals(24, east.posX - player.posX >> 8);
        assertTrue(west.posX < player.posX);
        assertEquals(41, west.ctrl.state[3]);
        assertTrue(Actor.actionOf(west) != 118);
    }

    @Test
    public void unarmedHostileShotBesideAWeaponTakesItThenShoots() throws Exception {
        Play.start();
        Actor player = Game.player;
        place(player, 600, 450);
        Actor unarmed = spawnHostile(0, 600, 350, true);
        // An item of weapon 1 (type 1, as the level's records) 20 px from the hostile.
        Actor item = spawn(new int[]{7, 0, 600, 330, 0, 0, 0, 0, -1, 1, 0, 2});
        unarmed.ctrl.dispatchAction(6 | 1 << 8, player);
        int health = player.health;
        for (int i = 0; i < 400 && player.health >= health; i++) {
            Play.frames(2);
        }
        assertEquals(2, unarmed.ctrl.state[0]);
        assertTrue(!Play.inWorld(item));
        assertTrue(player.health < health);
    }

    @Test
    public void anAttackerOffScreenBelowWithinTheScreensAreaCounts() throws Exception {
        Play.start();
        Actor player = Game.player;
        place(player, 472, 456);
        Actor armed = spawnHostile(1, 472, 456, true);
        Play.frames(2);
        GloftGRIO.instance.pauseApp();
        Thread.sleep(60);
        // 270 px below: off the view, beyond the screen's width but within 240 * 320 squared px.
        place(armed, player.posX >> 8, (player.posY >> 8) + 270);
        armed.ctrl.target = player;
        armed.ctrl.state[3] = 27;
        armed.ctrl.state[0] = 1;
        Method mark = UnitController.class.getDeclaredMethod("checkCover", Actor.class);
        mark.setAccessible(true);
        mark.invoke(player.ctrl, player);
        java.lang.reflect.Field count = UnitController.class.getDeclaredField("attackerCount");
        count.setAccessible(true);
        int counted = count.getInt(null);
        GloftGRIO.instance.startApp();
        assertTrue(!Game.isOnScreen(armed));
        assertEquals(1, counted);
    }
}
