/*
 * Checks item pickups, the scripted walker and the mission item against the running level, using
 * Play to start the game and step frames. Each test finds its actor by walking the list from
 * Actor.headObject. It then moves the player 40 px beside an item and holds a direction key for 30
 * frames so the player walks onto it. Finally it reads the shared Game counters: the ammo entry,
 * stats.values[14] and the mission fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ItemsTest {
    @Test
    public void walkingOverAWeaponItemCollectsItAndAddsItsClips() throws Exception {
        Play.start();
        Actor item = item(1);
        // The clip count sits in the upper 16 bits of weapon 1's ammo entry, and the pickup must
        // raise it by exactly the item's speeds[2].
        int clips = Game.ammo[1] >> 16;
        int pickups = Game.stats.values[14];
        // Positions are in 1/256 px, hence the << 8: the player starts 40 px left of the item, so
        // key 6 (right) carries it across the item within 30 frames.
        Game.player.posX = item.posX - (40 << 8);
        Game.player.posY = item.posY;
        Play.hold(Canvas.KEY_NUM6, 30);
        assertFalse(Play.inWorld(item));
        assertEquals(clips + item.ctrl.speeds[2], Game.ammo[1] >> 16);
        assertEquals(pickups + 1, Game.stats.values[14]);
    }

    @Test
    public void theScriptedWalkerWalksToZoneOneAndBackAgain() throws Exception {
        Play.start();
        Actor walker = null;
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            // The walker is the actor in script slot 0; with several such actors the last in the
            // list wins, and with none the test fails on the null below.
            if (a.scriptSlot == 0) {
                walker = a;
            }
        }
        int y = walker.posY;
        // This polls every 10 frames, at most 80 times, until x reaches 760 px; the second loop
        // waits for the return to 615 px, and an unchanged y shows the whole walk stayed on one
        // row.
        for (int i = 0; i < 80 && walker.posX < 760 << 8; i++) {
            Play.frames(10);
        }
        assertTrue(walker.posX >= 760 << 8);
        for (int i = 0; i < 80 && walker.posX > 615 << 8; i++) {
            Play.frames(10);
        }
        assertTrue(walker.posX <= 615 << 8);
        assertEquals(y, walker.posY);
        assertEquals(0, walker.scriptSlot);
    }

    @Test
    public void pickUpsShowTheirItemAndHaveTheBoxOfTheirFrame() throws Exception {
        Play.start();
        // Two frames run first so each pickup has its sprite and box set before the checks.
        Play.frames(2);
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            if (a.kind == 7) {
                assertEquals(a.item, a.sprite.animIndex);
                assertTrue(a.boxWidth > 0 && a.boxHeight > 0);
            }
        }
    }

    @Test
    public void collectingTheMissionItemEndsItsStep() throws Exception {
        Play.start();
        Actor item = item(12);
        assertEquals(348, Game.missionType);
        assertSame(item, Game.missionTarget);
        // This time the player starts 40 px to the right and key 4 walks it left onto the item.
        Game.player.posX = item.posX + (40 << 8);
        Game.player.posY = item.posY;
        Play.hold(Canvas.KEY_NUM4, 30);
        assertFalse(Play.inWorld(item));
        // Collecting the target clears it, and missionIndex -1 means no mission step is running.
        assertNull(Game.missionTarget);
        assertEquals(-1, Game.missionIndex);
    }

    /**
     * Returns the first pickup (kind 7) of that item type in list order, or null when the level
     * has none.
     */
    private static Actor item(int type) {
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            if (a.kind == 7 && a.item == type) {
                return a;
            }
        }
        return null;
    }

}
