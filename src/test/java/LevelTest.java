/*
 * Checks the level itself: walls stop the walking player, the level spawns actors of kinds 1 to 4
 * and 7, the view keeps the player on screen, and the hit check finds a zone. Each test starts the
 * game through Play, drives it with key presses and frame steps, and reads the tiles and the actor
 * list through Game and Actor.headObject.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelTest {
    @Test
    public void playerWalksRightAndStopsAtTheWall() throws Exception {
        Play.start();
        Actor player = Game.player;
        // Kind 1 is the player's own kind.
        assertEquals(1, player.kind);
        // People and cars that could stand in the player's way along the street are sent out of range.
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            // Any actor of kinds 2 to 4 within 48 px of the player's row is moved to (40, 40) px
            // so that it can't block the walk.
            if (a.kind >= 2 && a.kind <= 4 && Math.abs(a.posY - player.posY) < 48 << 8) {
                a.posX = a.posY = 40 << 8;
            }
        }
        int startX = player.posX;
        Play.game.keyPressed(Canvas.KEY_NUM6);
        // After 20 frames the player must have moved; the loop below then samples x every 10
        // frames until two samples match, which means the player has stopped.
        Play.frames(20);
        assertTrue(player.posX > startX);
        int lastX = -1;
        for (int i = 0; i < 60 && player.posX != lastX; i++) {
            lastX = player.posX;
            Play.frames(10);
        }
        Play.game.keyReleased(Canvas.KEY_NUM6);
        assertEquals(lastX, player.posX);
        // Adding 128 before the shift rounds the 1/256 px position to the nearest pixel. The low
        // five bits of the tile 16 px to the right must read 31, while the player's own cell reads
        // lower.
        int px = player.posX + 128 >> 8, py = player.posY + 128 >> 8;
        assertEquals(31, Game.tileAt(Game.tileIndex(px + 16, py)) & 31);
        assertTrue((Game.tileAt(Game.tileIndex(px, py)) & 31) < 31);
    }

    @Test
    public void levelSpawnsEveryKindAndTheViewFollowsThePlayer() throws Exception {
        Play.start();
        // The array has one flag per kind value, 0 to 7.
        boolean[] kinds = new boolean[8];
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            kinds[a.kind] = true;
        }
        for (int kind = 1; kind <= 4; kind++) {
            assertTrue("kind " + kind, kinds[kind]);
        }
        assertTrue(kinds[7]);
        int[] before = positions();
        int py = Game.player.posY + 128 >> 8;
        assertTrue(Game.isOnScreen(Game.player.posX, Game.player.posY));
        // Key 8 moves the player down (y grows), and the player must still be on screen
        // afterwards.
        Play.hold(Canvas.KEY_NUM8, 30);
        assertTrue(Game.player.posY > py << 8);
        assertTrue(Game.isOnScreen(Game.player.posX, Game.player.posY));
        int[] after = positions();
        boolean[] moved = new boolean[8];
        // Each actor takes 4 ints. A slot marks its kind as moved only when the kind there is
        // unchanged and x or y differs, so a reordered list can't fake movement. Empty slots hold
        // zeros and never differ.
        for (int i = 0; i < 64; i += 4) {
            moved[after[i]] |= after[i] == before[i] && (after[i + 1] != before[i + 1] || after[i + 2] != before[i + 2]);
        }
        assertTrue(moved[3]);
        assertTrue(moved[4]);
    }

    @Test
    public void aHitCheckInsideAZoneFindsThatZone() throws Exception {
        Play.start();
        // Zones are tested only while no mission runs; the level's own mission is in slot 0.
        int mission = Game.missionIndex;
        // Resetting both hit fields to -1 ensures that a stale result from an earlier check can't
        // pass the asserts below.
        Game.missionIndex = -1;
        Game.hitZoneId = Game.hitZoneType = -1;
        try {
            // The level's second zone: (768, 208) px, 32 x 32, id 1, type 0.
            assertTrue(Game.player.ctrl.checkHit(780 << 8, 220 << 8));
        } finally {
            // The mission index is restored even when the check throws, so later tests still see
            // the level's mission.
            Game.missionIndex = mission;
        }
        assertEquals(1, Game.hitZoneId);
        assertEquals(0, Game.hitZoneType);
    }

    /** Kind, x and y of the first 16 actors of the list. */
    private static int[] positions() {
        int[] out = new int[64];
        int i = 0;
        // The loop stops at the end of the list or after 16 actors; slots left over stay zero, and
        // the fourth int of each slot is left unused.
        for (Actor a = Actor.headObject; a != null && i < 64; a = a.next, i += 4) {
            out[i] = a.kind;
            out[i + 1] = a.posX;
            out[i + 2] = a.posY;
        }
        return out;
    }
}
