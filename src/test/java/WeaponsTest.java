/*
 * JUnit tests that drive the running game through simulated key presses and frame steps, then
 * check weapon cycling, ammo, the crosshair, throwing, punching and grab-carrying through the
 * game's static fields. Most tests call fresh first, place actors by pixel coordinates shifted
 * left 8 bits into position units, press keys on Play.game and advance with Play.frames or
 * Play.hold. Two tests pause the game and call private UnitController methods by reflection,
 * resuming in finally so the following tests find the game running. All tests share global game
 * state, so each depends on the reset done before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WeaponsTest {
    /** Starts the game once, then loads the level afresh, so each test begins as the game starts. */
    private static void fresh() throws Exception {
        Play.start();
        Game.pause();
        Thread.sleep(100);
        Game.loadLevel("/level0.txt");
        // Game.charging is static and the clip test asserts on it, so it is cleared here rather
        // than left from an earlier test.
        Game.charging = false;
        Play.game.resume();
        // Two frames let the resumed game run before the test acts.
        Play.frames(2);
    }

    /** The level's first walker (record 6), put dx, dy px from the player. */
    private static Actor walkerAt(int dx, int dy) {
        Actor ped = Game.findActor(4, 6);
        // Pixels become position units by a shift of 8, so dy = -40 moves the walker 40 * 256 =
        // 10240 units north of the player.
        ped.posX = Game.player.posX + (dx << 8);
        ped.posY = Game.player.posY + (dy << 8);
        return ped;
    }

    /** People (walkers and bodies) below full health. */
    private static int hurtPeople() {
        int count = 0;
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            // Kinds 4 and 6 are counted; health under 40 is the same "hurt" threshold the tests
            // assert on.
            if ((a.kind == 4 || a.kind == 6) && a.health < 40) {
                count++;
            }
        }
        return count;
    }

    /** A press and release within one frame. */
    private static void tap(int keyCode) throws InterruptedException {
        Play.game.keyPressed(keyCode);
        // Press and release both happen before any frame runs, so the game sees them within one
        // frame.
        Play.game.keyReleased(keyCode);
        Play.frames(2);
    }

    /** Holds FIRE until slot's ammo changes, at most 60 frames. */
    private static void fireOnce(int slot) throws InterruptedException {
        int before = Game.ammo[slot];
        Play.game.keyPressed(Canvas.KEY_NUM5);
        // The loop stops at the first ammo change, so normally one shot is fired; after 60 frames
        // it gives up and the caller's asserts report the failure.
        for (int i = 0; i < 60 && Game.ammo[slot] == before; i++) {
            Play.frames(1);
        }
        Play.game.keyReleased(Canvas.KEY_NUM5);
        Play.frames(1);
    }

    /** Puts the actor at x, y px. */
    private static void put(Actor actor, int x, int y) {
        actor.posX = x << 8;
        actor.posY = y << 8;
    }

    @Test
    public void gunFireHurtsTheNearPersonInFrontAndPicksNoOneUnseen() throws Exception {
        fresh();
        UnitController ctrl = Game.player.ctrl;
        // South of the level-31 block at rows 25-26, facing north, with the walker 40 px in front.
        put(Game.player, 616, 520);
        Game.player.direction = 1;
        // Hostiles outrank the walker where seen; they are kept off screen, one 224 px north behind
        // the block, where everyone else stands too, one 320 px west in the open.
        Actor hidden = Game.findActor(4, 11), far = Game.findActor(4, 12);
        tap(Canvas.KEY_POUND);
        // From the level start, one POUND tap selects weapon 1.
        assertEquals(1, ctrl.state[0]);
        // The camera is compared in pixels; waiting for it to reach the player means the positions
        // set below are measured against a settled view.
        for (int i = 0; i < 60 && (Actor.cameraX != 616 || Actor.cameraY != 520); i++) {
            Play.frames(1);
        }
        Actor ped = walkerAt(0, -40);
        int ammo = Game.ammo[1];
        for (int i = 0; i < 60 && ped.health >= 40; i++) {
            // The other walkers are moved back every frame, before that frame runs, so none of
            // them can move into view while FIRE is held.
            for (Actor a = Actor.headObject; a != null; a = a.next) {
                if (a.kind == 4 && a != ped && a != far) {
                    put(a, 616, 296);
                }
            }
            put(far, 296, 504);
            if (i == 0) {
                Play.game.keyPressed(Canvas.KEY_NUM5);
            }
            Play.frames(1);
            // Checked on every frame, not just at the end, so no frame may aim at the hidden or
            // distant hostile.
            assertTrue(ctrl.aimTarget != hidden && ctrl.aimTarget != far);
        }
        Play.game.keyReleased(Canvas.KEY_NUM5);
        assertTrue(ped.health < 40);
        assertTrue(Game.ammo[1] < ammo);
        assertEquals(1, ctrl.state[0]);
    }

    @Test
    public void poundCyclesWeaponsWithAmmoAndGunsUseClipsRoundsAndReload() throws Exception {
        fresh();
        UnitController ctrl = Game.player.ctrl;
        // Weapons that have ammo at the start come up in this order, and the sixth tap wraps to 0.
        int[] order = {1, 4, 5, 8, 10, 0};
        for (int i = 0; i < order.length; i++) {
            tap(Canvas.KEY_POUND);
            assertEquals(order[i], ctrl.state[0]);
        }
        tap(Canvas.KEY_POUND);
        tap(Canvas.KEY_POUND);
        tap(Canvas.KEY_POUND);
        // Three more taps from 0 step through 1 and 4 to 5.
        assertEquals(5, ctrl.state[0]);
        // Clips sit in the upper 16 bits and rounds in the lower 16: one clip and two rounds is
        // 65538.
        Game.ammo[4] = 1 << 16 | 2;
        fireOnce(4);
        // After the shot only the clip bits remain (65536) and a reload starts.
        assertEquals(1 << 16, Game.ammo[4]);
        assertTrue(Game.charging);
        Play.frames(50);
        assertFalse(Game.charging);
        // After 50 frames the reload has finished and the slot holds weaponStat(5, 7).
        assertEquals(Game.weaponStat(5, 7), Game.ammo[4]);
        Game.ammo[4] = 2;
        fireOnce(4);
        // With two rounds and no clip, firing makes the selection move on to weapon 8.
        assertEquals(8, ctrl.state[0]);
    }

    @Test
    public void crosshairMovesWithinRangeAndThrowsWhereItIs() throws Exception {
        fresh();
        UnitController ctrl = Game.player.ctrl;
        Actor player = Game.player, aim = UnitController.aimPoint;
        for (int i = 0; i < 4; i++) {
            tap(Canvas.KEY_POUND);
        }
        // Four taps reach weapon 8 by the cycle order above.
        assertEquals(8, ctrl.state[0]);
        int ammo = Game.ammo[8];
        // FIRE held for frames opens the crosshair; only a new FIRE throws.
        Play.hold(Canvas.KEY_NUM5, 10);
        // Holding FIRE opens the crosshair (mode 8) without spending ammo.
        assertEquals(8, UnitController.mode);
        assertEquals(ammo, Game.ammo[8]);
        assertEquals(92, aim.posX - player.posX >> 8);
        Play.hold(Canvas.KEY_NUM6, 30);
        // Adding 128 before the shift rounds to the nearest pixel; holding east must move the
        // crosshair past 100 px but not beyond the range weaponStat(8, 0).
        int dx = aim.posX - player.posX + 128 >> 8;
        assertTrue(dx > 100 && dx <= Game.weaponStat(8, 0));
        assertEquals(player.posY, aim.posY);
        // The walker sits at the farthest reach, where the crosshair can stop.
        Actor ped = walkerAt(Game.weaponStat(8, 0), 0);
        // This is a new press, which throws.
        Play.game.keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; i < 60 && ped.health >= 40; i++) {
            Play.frames(1);
        }
        Play.game.keyReleased(Canvas.KEY_NUM5);
        assertTrue(ped.health < 40);
        assertEquals(ammo - 1, Game.ammo[8]);
        // The crosshair closes by itself after the throw, within 100 frames.
        for (int i = 0; i < 100 && UnitController.mode != 0; i++) {
            Play.frames(1);
        }
        assertEquals(0, UnitController.mode);
        Play.hold(Canvas.KEY_NUM5, 10);
        assertEquals(8, UnitController.mode);
        // Key 0 closes the crosshair without throwing.
        Play.hold(Canvas.KEY_NUM0, 3);
        assertEquals(0, UnitController.mode);
    }

    @Test
    public void starThrowsWeaponNineAndKeepsTheWeapon() throws Exception {
        fresh();
        UnitController ctrl = Game.player.ctrl;
        walkerAt(-130, 0);
        tap(Canvas.KEY_POUND);
        int ammo = Game.ammo[9];
        Play.frames(30);
        int hurt = hurtPeople();
        // STAR spends ammo from slot 9 while weapon 1 stays selected and no mode is opened.
        Play.hold(Canvas.KEY_STAR, 3);
        assertTrue(Game.ammo[9] < ammo);
        assertTrue(hurtPeople() > hurt);
        assertEquals(1, ctrl.state[0]);
        assertEquals(0, UnitController.mode);
    }

    @Test
    public void remoteWeaponOpensItsWindowFiresAndClosesOnZero() throws Exception {
        fresh();
        for (int i = 0; i < 5; i++) {
            tap(Canvas.KEY_POUND);
        }
        assertEquals(10, Game.player.ctrl.state[0]);
        // One FIRE tap opens mode 10 and sets the pause menu.
        tap(Canvas.KEY_NUM5);
        assertEquals(10, UnitController.mode);
        assertTrue(Game.pauseMenu);
        int ammo = Game.ammo[10];
        Play.frames(20);
        // A second tap after 20 frames fires once.
        tap(Canvas.KEY_NUM5);
        assertEquals(ammo - 1, Game.ammo[10]);
        // Key 0 closes the window and clears the pause menu.
        tap(Canvas.KEY_NUM0);
        assertEquals(0, UnitController.mode);
        assertFalse(Game.pauseMenu);
    }

    @Test
    public void fistsPunchComboHurtsAndKnocksThePersonBack() throws Exception {
        fresh();
        Actor player = Game.player;
        player.direction = 2;
        // With direction 2 the player faces the walker 24 px to the west, and the knockback must
        // push it further west, to a lower posX.
        Actor ped = walkerAt(-24, 0);
        int pedX = ped.posX;
        Play.hold(Canvas.KEY_NUM5, 40);
        assertEquals(7, UnitController.mode);
        assertTrue(ped.health < 40);
        assertTrue(ped.posX < pedX);
        // The player's target gets its health bar (drawStatusBar in render).
        assertSame(ped, player.ctrl.target);
    }

    @Test
    public void meleeApproachDoesNotSnapOntoAWallRow() throws Exception {
        // The level is not reloaded here; the player and walker are placed by hand instead.
        Play.start();
        Game.pause();
        Thread.sleep(100);
        try {
            Actor player = Game.player;
            // The target is 40 px west and 20 px north, on open ground (row 26, col 35); the tile one
            // pixel below it in the player's column (row 26, col 37) is the level-31 block.
            put(player, 600, 440);
            player.homeX = player.posX;
            player.homeY = player.posY;
            Actor ped = Game.findActor(4, 6);
            put(ped, 560, 420);
            player.ctrl.target = ped;
            Method decide = UnitController.class.getDeclaredMethod("decideMove");
            decide.setAccessible(true);
            decide.invoke(player.ctrl);
            // The test name ties a state[16] of 0 after one decideMove call to not snapping onto
            // the wall row under the target.
            assertEquals(0, player.ctrl.state[16]);
        } finally {
            Play.game.resume();
        }
    }

    @Test
    public void grabCarryTakesTheHeldPersonTowardItsPartner() throws Exception {
        fresh();
        Game.pause();
        Thread.sleep(100);
        try {
            Actor player = Game.player;
            put(player, 500, 480);
            Actor held = walkerAt(15, 0);
            Actor partner = Game.findActor(4, 7);
            put(partner, 600, 480);
            player.ctrl.target = held;
            // state[16] = 7 together with grabbedTarget and a grabTimeout of 3000 sets up the
            // carry; one tickBehavior call must keep state 7, move the player east toward the
            // partner at x 600, and leave the held person at the player's x.
            player.ctrl.state[16] = 7;
            Play.set(player.ctrl, "grabbedTarget", held);
            Play.set(player.ctrl, "grabTimeout", Integer.valueOf(3000));
            Play.set(held.ctrl, "followTarget", partner);
            Method tick = UnitController.class.getDeclaredMethod("tickBehavior");
            tick.setAccessible(true);
            tick.invoke(player.ctrl);
            assertEquals(7, player.ctrl.state[16]);
            assertTrue(player.posX > 500 << 8);
            assertEquals(player.posX, held.posX);
        } finally {
            Play.game.resume();
        }
    }
}
