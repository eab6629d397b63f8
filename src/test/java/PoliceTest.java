/*
 * Drives the running game through police scenarios on the one shared headless instance that Play
 * starts. Tests move actors, set static Game and UnitController fields, and poll them frame by
 * frame. The @Before method undoes what earlier tests left behind (respawn, wanted stats, health,
 * money, armour), because every test sees the same world. Tests find actors by walking the
 * Actor.headObject list, raise the alert to 1 with punch(), and wait a bounded number of frames
 * for a condition with waitFor(). Two tests pause the frame loop and call controller methods
 * directly, so no frame runs between their steps, and resume the loop in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class PoliceTest {
    /** The player's record in level0.txt, px. */
    private static final int START_X = 472, START_Y = 456;

    @Before
    public void playerBackAndNotWanted() throws Exception {
        Play.start();
        // A test that ended with the player dead or arrested leaves respawnState non-zero; up to
        // 150 frames are given for the respawn to finish before the stats are reset.
        for (int i = 0; i < 150 && Game.respawnState != 0; i++) {
            Play.frames(1);
        }
        UnitController.resetStats();
        Game.player.health = Game.player.maxHealth;
        Game.money = 0;
        // With armour -1 and money 0, a test starts with no armour and no money unless it sets
        // them itself.
        Game.armor = -1;
        // Two frames let the loop pick up the reset values before the test moves anything.
        Play.frames(2);
    }

    @Test
    public void punchingAnOfficerBringsAnArrestAndThePlayerComesBack() throws Exception {
        Actor cop = officer();
        punch(cop);
        waitFor("held", new Check() { boolean ok() { return Game.promptState == 1; } }, 150);
        // state[3] 9 is the value chasing() counts and the other tests wait on as the chase; the
        // prompt state turns 1 first, then the arrest starts respawn state 1.
        assertEquals(9, cop.ctrl.state[3]);
        waitFor("arrested", new Check() { boolean ok() { return Game.playerArrested; } }, 100);
        assertEquals(1, Game.respawnState);
        waitFor("back", new Check() { boolean ok() { return Game.respawnState == 0; } }, 150);
        // The respawn puts the player back on his level record and clears both the alert and the
        // arrest flag.
        assertEquals(START_X << 8, Game.player.posX);
        assertEquals(START_Y << 8, Game.player.posY);
        assertEquals(0, Game.alertLevel);
        assertFalse(Game.playerArrested);
    }

    @Test
    public void gettingAwayFromThePoliceLetsTheLevelFallAfterTenSeconds() throws Exception {
        Actor cop = officer();
        punch(cop);
        // The level's police car is parked far off at 880,152 px in state 17, the value the
        // roadblock test waits for, and the player is moved to 250,190 px.
        Actor car = policeCar();
        car.posX = 880 << 8;
        car.posY = 152 << 8;
        car.ctrl.setState(17, null);
        Game.player.posX = 250 << 8;
        Game.player.posY = 190 << 8;
        long away = System.currentTimeMillis();
        // 125 frames in, the level must still be 1; the drop to 0 may come only once 10 s have
        // passed since the player moved.
        Play.frames(125);
        assertEquals(1, Game.alertLevel);
        waitFor("level 0", new Check() { boolean ok() { return Game.alertLevel == 0; } }, 250);
        // 10 s of frames; the first one began a little before the move.
        assertTrue(System.currentTimeMillis() - away >= 9500);
    }

    @Test
    public void theLevelCapsTheOfficersThatChase() throws Exception {
        Actor p = Game.player;
        // One level officer 70 px below the player and two fresh spawns 70 px to either side; each
        // spawn is set up like a walker and made idle (state 0).
        Actor[] cops = {officer(), Game.spawnActor(p.posX + (70 << 8), p.posY, true, false),
            Game.spawnActor(p.posX - (70 << 8), p.posY, true, false)};
        cops[0].posX = p.posX;
        cops[0].posY = p.posY + (70 << 8);
        for (int i = 1; i < 3; i++) {
            // As the level loader prepares people on foot.
            cops[i].ctrl.speeds[0] = 256;
            cops[i].ctrl.speeds[1] = 1024;
            cops[i].ctrl.canFlee = true;
            cops[i].ctrl.setState(0, null);
        }
        // At stage 2 all three chase in some frame; stage 1 allows at most two. The 15 frames let
        // the extra chaser drop out before the maximum is sampled over 25 frames.
        UnitController.setStage(2);
        int most = 0;
        for (int i = 0; i < 10; i++) {
            Play.frames(1);
            most = Math.max(most, chasing(cops));
        }
        assertEquals(3, most);
        UnitController.setStage(1);
        Play.frames(15);
        most = 0;
        for (int i = 0; i < 25; i++) {
            Play.frames(1);
            most = Math.max(most, chasing(cops));
        }
        assertEquals(2, most);
        // The two spawned officers are recycled so later tests on the shared world don't meet
        // them.
        cops[1].recycle();
        cops[2].recycle();
    }

    @Test
    public void aPoliceCarChasesBlocksTheRoadAndLeavesWhenTheLevelIsGone() throws Exception {
        final Actor car = policeCar();
        // The car starts 32 px right of and 104 px below the player, direction 4, idle; with stats
        // reset it stays in state 0 for three frames.
        car.posX = Game.player.posX + (32 << 8);
        car.posY = Game.player.posY + (104 << 8);
        car.direction = 4;
        car.ctrl.setState(0, null);
        Play.frames(3);
        assertEquals(0, car.ctrl.state[3]);
        UnitController.setStage(1);
        waitFor("chase", new Check() { boolean ok() { return car.ctrl.state[3] == 9; } }, 20);
        // The player stands still close by: the car stops across the road.
        waitFor("roadblock", new Check() { boolean ok() { return car.ctrl.state[3] == 17; } }, 20);
        Play.frames(10);
        assertEquals(17, car.ctrl.state[3]);
        // Stage 3 sends the car from the roadblock back to chasing, and resetting the stats then
        // makes it leave (state 13).
        UnitController.setStage(3);
        waitFor("chase at 3", new Check() { boolean ok() { return car.ctrl.state[3] == 9; } }, 20);
        UnitController.resetStats();
        waitFor("leave", new Check() { boolean ok() { return car.ctrl.state[3] == 13; } }, 20);
    }

    @Test
    public void aChasingPoliceCarDrivesUpToThePlayerAhead() throws Exception {
        Actor car = policeCar();
        Game.player.posX = START_X << 8;
        Game.player.posY = START_Y << 8;
        // Rolling north as traffic drives (speed without a gear step), the player 280 px ahead:
        // too far for the one roadblock (140 px) the car has.
        car.posX = 504 << 8;
        // + binds before <<, so this is (456 + 280) << 8, i.e. 736 px.
        car.posY = START_Y + 280 << 8;
        car.direction = 4;
        car.speed = 500;
        car.ctrl.state[11] = 0;
        UnitController.setStage(1);
        car.ctrl.setState(9, Game.player);
        // After 60 frames the car must still be chasing, still moving, and within 250 px of the
        // player.
        Play.frames(60);
        assertEquals(9, car.ctrl.state[3]);
        assertTrue(car.speed > 0);
        assertTrue(car.approxDistance(Game.player) < 250 << 8);
    }

    @Test
    public void killingOfficersRaisesTheLevelPastOne() throws Exception {
        Actor p = Game.player;
        Actor[] cops = new Actor[3];
        for (int i = 0; i < 3; i++) {
            cops[i] = Game.spawnActor(p.posX + (40 << 8), p.posY, true, false);
        }
        // The loop is paused and given 100 ms to finish any frame in progress, so alertLevel
        // changes only through the calls below.
        Game.pause();
        Thread.sleep(100);
        try {
            for (int i = 0; i < 3; i++) {
                // Each the player's target when he dies.
                p.ctrl.aimTarget = cops[i];
                cops[i].health = 0;
                // The first update of an idle officer at level 1 may only send him to chase.
                for (int k = 0; k < 2 && cops[i].kind == 4; k++) {
                    cops[i].ctrl.updateOnFoot();
                }
                // i < 2 ? 1 : 2 expects level 1 after the first and second kills and level 2 only
                // after the third.
                assertEquals(i < 2 ? 1 : 2, Game.alertLevel);
            }
        } finally {
            // resume() runs even when an assertion fails, so the remaining tests get a running
            // loop.
            Play.game.resume();
        }
    }

    @Test
    public void shotsHurtThePlayerWhoDiesPaysAndComesBack() throws Exception {
        Game.money = 5000;
        // With 5 health the death comes quickly; the money check expects 5000 - 3800 = 1200 taken.
        Game.player.health = 5;
        // The level's armed hostile at his post, attacking as the level starts him; the player near.
        Actor gunman = null;
        // The loop does not stop at a match, so it keeps the last matching actor in the list.
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            if (a.kind == 4 && (a.flags & 0x800) != 0 && a.ctrl.state[0] > 0) {
                gunman = a;
            }
        }
        // The gunman stands 100 px right of the player on the same row, in state 27 against him.
        gunman.posX = 800 << 8;
        gunman.posY = 784 << 8;
        Game.player.posX = 700 << 8;
        Game.player.posY = 784 << 8;
        gunman.ctrl.setState(27, Game.player);
        waitFor("dead", new Check() { boolean ok() { return Game.playerDead; } }, 300);
        assertEquals(0, Game.player.health);
        assertEquals(3800, Game.money);
        assertEquals(1, Game.respawnState);
        int x = Game.player.posX;
        // While respawn state is 1 the move key does nothing: posX is unchanged after key 6 is
        // held for 10 frames.
        Play.hold(Canvas.KEY_NUM6, 10);
        assertEquals(x, Game.player.posX);
        waitFor("back", new Check() { boolean ok() { return Game.respawnState == 0; } }, 150);
        assertEquals(START_X << 8, Game.player.posX);
        assertEquals(Game.player.maxHealth, Game.player.health);
        assertFalse(Game.playerDead);
    }

    @Test
    public void armourTakesPartOfShotsOnlyAndDeathCostsMoneyOnlyAboveTheFloor() throws Exception {
        Actor p = Game.player;
        Game.pause();
        Thread.sleep(100);
        try {
            Game.armor = 20;
            p.ctrl.dispatchAction(6 | 20 << 8, p);          // 20 * 140 / 256 = 11, all on the armour
            assertEquals(9, Game.armor);
            assertEquals(100, p.health);
            p.ctrl.dispatchAction(6 | 20 << 8, p);          // 2 of the next 11 get through
            assertEquals(98, p.health);
            p.ctrl.dispatchAction(13 | 10 << 8, p);         // punches ignore the armour
            assertEquals(88, p.health);
            // With invincible set, even 250 * 140 / 256 = 136 damage leaves health at maxHealth,
            // not 88.
            Game.invincible = true;
            p.ctrl.dispatchAction(6 | 250 << 8, p);
            assertEquals(p.maxHealth, p.health);
            Game.invincible = false;
            // A death with 1000 money keeps all 1000, unlike the 5000 case, which loses 1200.
            Game.money = 1000;
            p.ctrl.dispatchAction(6 | 250 << 8, p);
            assertTrue(Game.playerDead);
            assertEquals(1000, Game.money);
        } finally {
            Game.invincible = false;
            Play.game.resume();
        }
    }

    /** The officer back at his post, the player beside him; one punch raises the alert when it lands. */
    private static void punch(Actor cop) throws InterruptedException {
        // The officer is put back at 536,600 px and made idle; the player stands 14 px to his
        // left, facing direction 0.
        cop.posX = 536 << 8;
        cop.posY = 600 << 8;
        cop.ctrl.setState(0, null);
        Game.player.posX = cop.posX - (14 << 8);
        Game.player.posY = cop.posY;
        Game.player.direction = 0;
        Play.frames(2);
        // Key 5 held for 3 frames throws the punch, and the alert must reach 1 within 20 frames.
        Play.hold(Canvas.KEY_NUM5, 3);
        waitFor("wanted", new Check() { boolean ok() { return Game.alertLevel == 1; } }, 20);
    }

    private abstract static class Check {
        abstract boolean ok();
    }

    /**
     * Polls once per frame until the check passes or the frames run out, then asserts once more,
     * so a success on the last frame still counts and the label names what never happened.
     */
    private static void waitFor(String what, Check check, int frames) throws InterruptedException {
        for (int i = 0; i < frames && !check.ok(); i++) {
            Play.frames(1);
        }
        assertTrue(what, check.ok());
    }

    /**
     * Returns the first kind-4 actor that has flag 0x20, is alive and has spawnId >= 0, or null.
     */
    private static Actor officer() {
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            if (a.kind == 4 && (a.flags & 0x20) != 0 && a.health > 0 && a.spawnId >= 0) {
                return a;
            }
        }
        return null;
    }

    /**
     * Returns the first kind-3 actor with flag 0x20, or null.
     */
    private static Actor policeCar() {
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            if (a.kind == 3 && (a.flags & 0x20) != 0) {
                return a;
            }
        }
        return null;
    }

    /**
     * Counts the actors whose state[3] is 9, the chase value.
     */
    private static int chasing(Actor[] cops) {
        int n = 0;
        for (int i = 0; i < cops.length; i++) {
            n += cops[i].ctrl.state[3] == 9 ? 1 : 0;
        }
        return n;
    }
}
