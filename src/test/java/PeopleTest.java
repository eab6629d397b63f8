import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** People on foot (kind 4): the per-frame update of the game as it starts. */
public class PeopleTest {
    /**
     * Live walkers of the level's records (not police, hostile or scripted; gone ones come back),
     * one for each (dx, dy) pair, set back to order 0 at (dx, dy) px from the player.
     */
    private static Actor[] walkers(int... xy) throws InterruptedException {
        Actor[] people = new Actor[xy.length / 2];
        for (int i = 0, k = 0; k < people.length && i < 400; i++) {
            Play.frames(1);
            // The frame loop stands while they are picked and placed: none can leave meanwhile.
            Game.pause();
            Thread.sleep(100);
            k = 0;
            for (Actor a = Actor.headObject; a != null && k < people.length; a = a.next) {
                if (a.kind == 4 && a.spawnId >= 0 && (a.flags & 0x80000820) == 0 && a.scriptSlot < 0 && a.health > 0) {
                    people[k++] = a;
                }
            }
            if (k < people.length) {
                Play.game.resume();
            }
        }
        for (int k = 0; k < people.length; k++) {
            people[k].posX = Game.player.posX + (xy[k * 2] << 8);
            people[k].posY = Game.player.posY + (xy[k * 2 + 1] << 8);
            people[k].ctrl.setState(0, null);
        }
        Play.game.resume();
        return people;
    }

    private static int startX, startY;

    /**
     * Starts the game once; each test puts the player, on foot with bare fists, east of its start
     * on open ground away from the parked car.
     */
    private static void start() throws Exception {
        Play.start();
        if (startX == 0) {
            startX = Game.player.posX + (128 << 8);
            startY = Game.player.posY + (40 << 8);
        }
        Game.player.posX = startX;
        Game.player.posY = startY;
        Game.player.direction = 0;
        Game.player.ctrl.state[0] = 0;
        Game.snapCameraTo(startX, startY);
        Play.frames(2);
    }

    /** The player stands (mode 0) facing right with that weapon, aimed at the target. */
    private static void aim(int weapon, Actor target) throws InterruptedException {
        Game.player.ctrl.state[0] = 0;
        Play.frames(2);
        Game.player.ctrl.state[0] = (byte) weapon;
        Game.player.direction = 0;
        Game.player.ctrl.aimTarget = target;
    }

    /**
     * Takes away every other person and the police (whom the gun prefers once the alarm is up):
     * the gun can pick only these two, and no other pair duels.
     */
    private static void onlyThese(Actor[] people) {
        Actor next;
        for (Actor a = Actor.headObject; a != null; a = next) {
            next = a.next;
            if ((a.kind == 4 || (a.flags & 0x20) != 0) && a != people[0] && a != people[1]) {
                a.ctrl.setState(0, null);
                a.recycle();
            }
        }
        UnitController.setAmmo(1, 3);
    }

    /** Fires the gun (key 5), aimed at the first of the two people, until one of them is hit. */
    private static void shoot(Actor[] people) throws InterruptedException {
        int health = people[0].health + people[1].health;
        int[] xy = {people[0].posX, people[0].posY, people[1].posX, people[1].posY};
        for (int i = 0; i < 20 && people[0].health + people[1].health == health; i++) {
            onlyThese(people);
            for (int k = 0; k < 2; k++) {
                people[k].posX = xy[k * 2];
                people[k].posY = xy[k * 2 + 1];
            }
            aim(1, people[0]);
            Play.hold(Canvas.KEY_NUM5, 6);
        }
        assertTrue(people[0].health + people[1].health < health);
    }

    private static int order(Actor a) {
        return a.ctrl.state[3];
    }

    /** Calls the private method of the controller (no arguments). */
    private static Object call(Object target, String name) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    @Test
    public void peopleWalkFromNodeToNodeOfTheWalkGraph() throws Exception {
        start();
        Actor[] people = walkers(-60, 0, 60, 0);
        for (Actor a : people) {
            a.ctrl.orderTimer = 8000; // as after a duel: no new duel or staring for a while
        }
        int[] nodes = {people[0].ctrl.state[1], people[1].ctrl.state[1]};
        int[] xs = {people[0].posX, people[1].posX};
        int[] ys = {people[0].posY, people[1].posY};
        boolean walked = false;
        for (int i = 0; i < 400 && !walked; i++) {
            Play.frames(1);
            for (int k = 0; k < 2; k++) {
                Actor a = people[k];
                walked |= order(a) == 0 && a.ctrl.state[1] != nodes[k]
                    && Math.abs(a.posX - xs[k]) + Math.abs(a.posY - ys[k]) > 16 << 8;
                assertTrue((Game.tileAt(Game.tileIndex(a.posX + 128 >> 8, a.posY + 128 >> 8)) & 31) < 31);
            }
        }
        assertTrue(walked);
    }

    @Test
    public void aBumpedWalkerTurnsToThePlayerAndWalksOn() throws Exception {
        start();
        Actor a = walkers(14, 0)[0];
        a.ctrl.orderTimer = 8000; // as after a duel: no new duel or staring for a while
        Play.game.keyPressed(Canvas.KEY_NUM6);
        for (int i = 0; i < 10 && order(a) != 46; i++) {
            Play.frames(1);
        }
        Play.game.keyReleased(Canvas.KEY_NUM6);
        assertEquals(46, order(a));
        assertEquals(Game.player, a.ctrl.target);
        Play.frames(6);
        assertEquals(2, a.direction);
        for (int i = 0; i < 100 && order(a) == 46; i++) {
            Play.frames(1);
        }
        assertTrue(order(a) != 46);
    }

    @Test
    public void aWalkerOnTheRoadJumpsAsideFromAFastCar() throws Exception {
        start();
        Actor car = Game.findActor(2, 1);
        UnitController.focusCar = car;
        Actor a = walkers(0, 0)[0];
        int x = car.posX, y = car.posY;
        try {
            // The fast car stays 110 px west of the walker, who stands 4 px off its line, until the
            // walker reacts: it looks every few frames, at random, and can't leave a car it touches.
            // Walkers who come back are taken away again.
            for (int i = 0; i < 400 && order(a) != 24; i++) {
                onlyThese(new Actor[] {a, a});
                car.posX = x;
                car.posY = y;
                a.posX = x + (110 << 8);
                a.posY = y - (4 << 8);
                car.direction = 0;
                car.speed = 2000;
                Play.frames(1);
            }
            assertEquals(24, order(a));
            int anim = UnitController.currentActionOf(a);
            assertTrue(anim == 13 || anim == 14);
            Play.frames(4);
            assertTrue(Math.abs(a.posY - car.posY) > 8 << 8);
        } finally {
            UnitController.focusCar = null;
            car.speed = 0;
        }
    }

    @Test
    public void twoWalkersFightAPunchingDuel() throws Exception {
        start();
        Actor[] people = walkers(-15, -100, 15, -100);
        int x = people[0].posX, y = people[0].posY;
        Actor duelist = null;
        for (int i = 0; i < 750 && duelist == null; i++) {
            // The two stand 30 px apart, with nobody else about, until one challenges the other
            // (a quarrel, order 9, is the other way two walkers can meet: it is called off here).
            onlyThese(people);
            for (int k = 0; k < 2; k++) {
                people[k].posX = x + (k * 30 << 8);
                people[k].posY = y;
                people[k].ctrl.orderTimer = 0;
                if (order(people[k]) != 0 && order(people[k]) != 23) {
                    people[k].ctrl.setState(0, null);
                }
            }
            Play.frames(1);
            for (Actor a : people) {
                if (order(a) == 23) {
                    duelist = a;
                }
            }
        }
        assertNotNull(duelist);
        Actor partner = duelist.ctrl.target;
        assertEquals(23, order(partner));
        assertEquals(duelist, partner.ctrl.target);
        int health = duelist.health + partner.health;
        boolean punch = false, flinch = false;
        for (int i = 0; i < 150 && !(punch && flinch); i++) {
            Play.frames(1);
            punch |= UnitController.currentActionOf(duelist) == 117 || UnitController.currentActionOf(partner) == 117;
            flinch |= UnitController.currentActionOf(duelist) == 140 || UnitController.currentActionOf(partner) == 140;
        }
        assertTrue(punch);
        assertTrue(flinch);
        assertEquals(health, duelist.health + partner.health);
    }

    @Test
    public void shotsSendTheWalkersAroundIntoTheShotReaction() throws Exception {
        start();
        Actor[] people = walkers(40, 0, 0, 40);
        shoot(people);
        Play.frames(2);
        for (Actor a : people) {
            assertTrue(order(a) >= 34 && order(a) <= 36);
            assertEquals(Game.player, a.ctrl.target);
        }
    }

    @Test
    public void aPunchedWalkerRunsAwayFromThePlayer() throws Exception {
        start();
        Actor a = walkers(14, 0)[0];
        // The blow of the player's fists (UnitController.tickBehavior), without the combo's timing.
        a.ctrl.dispatchAction(0xD | Game.comboHitType << 8, Game.player);
        for (int i = 0; i < 200 && order(a) != 7; i++) {
            Play.frames(1);
        }
        assertEquals(7, order(a));
        // Each time the player moves, the runner turns away from it on the wider axis.
        int x = a.posX, y = a.posY;
        Play.hold(Canvas.KEY_NUM8, 30);
        int dx = Game.player.posX - a.posX, dy = Game.player.posY - a.posY;
        assertEquals(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 0 : 2) : (dy < 0 ? 3 : 1), a.direction);
        assertTrue(Math.abs(a.posX - x) + Math.abs(a.posY - y) > 16 << 8);
    }

    @Test
    public void aWalkerShotDeadLeavesABodyAndWhatItHeld() throws Exception {
        start();
        Actor a = walkers(40, 0)[0];
        int id = a.spawnId;
        // The hits of the gun (UnitController.shootAt), without its aim and its misses.
        for (int i = 0; i < 12 && a.kind == 4; i++) {
            a.ctrl.dispatchAction(6 | Game.weaponStat(1, 3) << 8, Game.player);
            Play.frames(3);
        }
        assertEquals(6, a.kind);
        assertEquals(0, a.health);
        assertEquals(a, Game.findActor(6, id));
        Actor item = null;
        for (Actor o = Actor.headObject; o != null; o = o.next) {
            if (o.kind == 7 && o.spawnId == -1 && Math.abs(o.posX - a.posX) + Math.abs(o.posY - a.posY) < 16 << 8) {
                item = o;
            }
        }
        assertNotNull(item);
    }

    @Test
    public void aWalkerWhoLeftComesBackOutOfViewNearThePlayer() throws Exception {
        start();
        Actor a = walkers(0, 0)[0];
        int id = a.spawnId;
        a.recycle();
        Actor back = null;
        for (int i = 0; i < 400 && back == null; i++) {
            Play.frames(1);
            back = Game.findActor(4, id);
        }
        assertNotNull(back);
        assertTrue(back != a);
        assertFalse(Game.isOnScreen(back));
        int dx = back.posX - Game.player.posX >> 8, dy = back.posY - Game.player.posY >> 8;
        assertTrue(Actor.approxMagnitude(dx, dy) <= Game.hpRadius + 8);
        assertEquals(0, order(back));
        assertTrue(back.ctrl.canFlee);
    }

    @Test
    public void theTileOriginSnapsYToTheSectorHeight() throws Exception {
        start();
        Actor a = walkers(0, 0)[0];
        Game.pause();
        Thread.sleep(100);
        int h = Game.sectorH, y = a.posY;
        try {
            Game.sectorH = 512;
            a.posY = 700 << 8;
            assertEquals(512 << 8, call(a.ctrl, "sectorOriginY"));
        } finally {
            Game.sectorH = h;
            a.posY = y;
            Play.game.resume();
        }
    }

    @Test
    public void aWalkerStepsStraightAsideFromACarHeadingSouth() throws Exception {
        start();
        Actor car = Game.findActor(2, 1);
        Actor a = walkers(0, 0)[0];
        Game.pause();
        Thread.sleep(100);
        int x = car.posX, y = car.posY, dir = car.direction;
        try {
            // Direction 12 heads south: the walker 110 px ahead, 4 px off its line, steps east or west.
            UnitController.focusCar = car;
            car.posX = a.posX - (4 << 8);
            car.posY = a.posY - (110 << 8);
            car.direction = 12;
            car.speed = 2000;
            car.baseLevel = a.baseLevel;
            a.ctrl.orderTimer = 8000;
            for (int i = 0; i < 100 && order(a) != 24; i++) {
                call(a.ctrl, "tryDuelOrDodge");
            }
            assertEquals(24, order(a));
            assertTrue(a.velX != 0);
            assertEquals(0, a.velY);
        } finally {
            UnitController.focusCar = null;
            car.posX = x;
            car.posY = y;
            car.direction = (byte) dir;
            car.speed = 0;
            Play.game.resume();
        }
    }

    @Test
    public void aWalkerEndingAStepDownIsDrawnWhereItLands() throws Exception {
        start();
        Actor a = walkers(0, 0)[0];
        Game.pause();
        Thread.sleep(100);
        try {
            Play.set(a.sprite, "done", true);
            Play.set(a.ctrl, "landingLevel", a.baseLevel);
            Play.set(a.ctrl, "targetX2", a.posX + (40 << 8));
            Play.set(a.ctrl, "targetY2", a.posY);
            call(a.ctrl, "updateClimb");
            assertEquals((a.posX + 128 >> 8) - Sprite.mapInfo[0][13], a.sprite.screenX);
        } finally {
            Play.game.resume();
        }
    }

    @Test
    public void aWalkerLandingFromAHighDropIsHurtOnce() throws Exception {
        start();
        Actor a = walkers(0, 0)[0];
        Game.pause();
        Thread.sleep(100);
        try {
            // The landing of a jump down 6 levels, on the spot where it stands.
            a.health = 100;
            a.actionId = 0;
            Play.set(a.ctrl, "originX", a.posX + 128 >> 8);
            Play.set(a.ctrl, "anchorY3", a.posY + 128 >> 8);
            Play.set(a.ctrl, "progress", 65536);
            Play.set(a.ctrl, "jumpSpeed", 64);
            Play.set(a.ctrl, "landingLevel", a.baseLevel);
            Play.set(a.ctrl, "fallDamage", 1);
            call(a.ctrl, "advanceJump");
            call(a.ctrl, "advanceJump");
            assertEquals(85, a.health);
        } finally {
            Game.snapCameraTo(Game.player.posX, Game.player.posY);
            Play.game.resume();
        }
    }

    @Test
    public void queuedActionTwentyFourPushesAWalkerOffItsPartnerFirst() throws Exception {
        start();
        Actor[] people = walkers(40, 0, 46, 0);
        Game.pause();
        Thread.sleep(100);
        Actor a = people[0];
        try {
            Play.set(a.ctrl, "followTarget", people[1]);
            a.refreshBounds();
            people[1].refreshBounds();
            int x = a.posX;
            // Touching its partner 6 px to the east, it steps west and stays alive.
            a.ctrl.dispatchAction(24, a);
            a.ctrl.updateOnFoot();
            assertEquals(4, a.kind);
            assertTrue(a.health > 0);
            assertTrue(a.posX < x);
        } finally {
            // Apart from the partner, action 24 would end in death: the walker is needed again.
            Play.set(a.ctrl, "queuedAction", -1);
            Play.game.resume();
        }
    }

    @Test
    public void orderTwentyFiveTakesTheCarWhenTheOnlyRoadNodeIsUnderfoot() throws Exception {
        start();
        Actor a = walkers(30, 0)[0];
        Game.pause();
        Thread.sleep(100);
        // The walker stands against the car (its moves are blocked), on the sector's only road
        // node: no node is at a positive cost.
        Actor car = Game.findActor(2, 18);
        a.posX = a.homeX = car.posX;
        a.posY = a.homeY = car.posY;
        a.ctrl.setState(25, car);
        a.ctrl.canFlee = true;
        a.ctrl.timer = 200;
        short[] roads = Game.roadGraph[0];
        Game.roadGraph[0] = new short[] {(short) (a.posX + 128 >> 8), (short) (a.posY + 128 >> 8), 0x1111, 0x1111, -1, -1, -1, -1};
        try {
            a.ctrl.updateOnFoot();
            assertEquals(3, car.kind);
            assertEquals(2, order(a));
            a.ctrl.setState(0, null);
        } finally {
            Game.roadGraph[0] = roads;
            Play.game.resume();
        }
    }
}
