/*
 * Tests car traffic on the shared headless game: where a route ends, how a spawned car keeps its
 * lane and turns at a node, where cars are kept and spawned around the player, and how a unit
 * picks a heading. Private UnitController methods are reached through reflection on controllers
 * built by hand. The other tests move the player and wait frame by frame on the live Actor list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class TrafficTest {
    @Test
    public void unitOnTheLastEntryOfItsRouteStopsWithoutReadingPastIt() throws Exception {
        Play.start();
        UnitController c = new UnitController();
        c.self = new Actor();
        c.self.ctrl = c;
        c.self.scriptSlot = 0;
        // The route index points at the last entry of script 0, so shouldStop must answer true
        // there.
        c.state[10] = (byte) (Game.scripts[0].length - 1);
        java.lang.reflect.Method stop = UnitController.class.getDeclaredMethod("shouldStop");
        stop.setAccessible(true);
        assertTrue((Boolean) stop.invoke(c));
    }

    @Test
    public void spawnedCarDrivesInItsLaneToTheNextNodeAndTurnsOntoALinkedRoad() throws Exception {
        Play.start();
        Game.player.posX = 472 << 8;
        Game.player.posY = 456 << 8;
        Game.snapCameraTo(Game.player.posX, Game.player.posY);
        // Up to 64 listed actors are recorded, so any car missing from this snapshot was spawned
        // later.
        Actor[] before = new Actor[64];
        int n = 0;
        for (Actor a = Actor.headObject; a != null && n < before.length; a = a.next) {
            before[n++] = a;
        }
        Actor gone = firstCar();
        // The first car is moved to 4000,4000 px again every two frames until the game drops it
        // from the list, at most 10 times.
        for (int i = 0; i < 10 && listed(gone); i++) {
            gone.posX = gone.posY = 4000 << 8;
            Play.frames(2);
        }
        assertFalse(listed(gone));
        Actor car = null;
        for (int i = 0; i < 100 && (car = newCar(before)) == null; i++) {
            Play.frames(1);
        }
        assertNotNull(car);
        assertFalse(Game.isInsideView(car, -16));
        UnitController c = car.ctrl;
        // direction >> 2 gives a quarter heading. dirVectors holds eight entries per quarter, the
        // first two being its x and y step, and >> 8 takes them out of fixed point.
        int dir = car.direction >> 2, sector = c.state[2], node = c.state[1];
        int dx = Game.dirVectors[dir << 3] >> 8, dy = Game.dirVectors[(dir << 3) + 1] >> 8;
        // Its lane runs through its target, half a lane to the right of the road's middle.
        int lane = dx != 0 ? c.targetY : c.targetX;
        int middle = dx != 0 ? Game.roadGraph[sector][(node << 3) + 1] : Game.roadGraph[sector][node << 3];
        assertEquals((dx != 0 ? dx : -dy) * Game.laneWidth / 2, (lane >> 8) - middle);
        int drift = 0;
        // Until the car holds another node or sector, for up to 600 frames, its cross-lane
        // position must stay within 2 px (2 << 8) of the lane.
        for (int i = 0; i < 600 && c.state[1] == node && c.state[2] == sector; i++) {
            drift = Math.max(drift, Math.abs((dx != 0 ? car.posY : car.posX) - lane));
            Play.frames(1);
        }
        assertTrue("drift " + drift, drift <= 2 << 8);
        // The chosen heading state[9] in quarters must not be dir ^ 2. The node the car now holds
        // must be the one nodeLink gives for that exit, packed as sector << 8 | node.
        int turn = c.state[9] >> 2;
        assertTrue(turn != (dir ^ 2));
        assertEquals(UnitController.nodeLink(sector, node, turn), c.state[2] << 8 | c.state[1]);
        assertTrue(listed(car));
    }

    @Test
    public void carsFarFromThePlayerLeaveAndNewOnesComeOutOfViewWithinRange() throws Exception {
        Play.start();
        int limit = Game.trafficLimit;
        // Traffic starts full: trafficCount equals trafficLimit.
        assertEquals(limit, Game.trafficCount);
        Game.player.posX = Game.player.posY = 120 << 8;
        Game.snapCameraTo(Game.player.posX, Game.player.posY);
        // Walkers who flee out of sight and leave make no room for cars.
        Actor walker = null;
        // Each walker without flag 0x800 is sent 4000 px off and set to state 7 against the
        // player; the last one is kept so the test can check it has left.
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            if (a.kind == 4 && (a.flags & 0x800) == 0) {
                a.posX = a.posY = 4000 << 8;
                a.ctrl.setState(7, Game.player);
                walker = a;
            }
        }
        Actor[] seen = new Actor[16];
        int count = 0;
        for (int i = 0; i < 150; i++) {
            Play.frames(1);
            for (Actor a = Actor.headObject; a != null; a = a.next) {
                // Each new car with spawnId -1 must be out of view in the first frame it is
                // listed; up to 16 are recorded.
                if (a.kind == 3 && a.spawnId == -1 && indexOf(seen, a) < 0 && count < seen.length) {
                    assertFalse(Game.isInsideView(a, -16));
                    seen[count++] = a;
                }
            }
        }
        assertTrue(count >= 2);
        assertFalse(listed(walker));
        int cars = 0;
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            if (a.kind == 3) {
                cars++;
                // Subtraction binds before >> 8, so the offsets are in px; each car must be within
                // activeRange + 8 of the player.
                assertTrue(Actor.approxMagnitude(a.posX - Game.player.posX >> 8, a.posY - Game.player.posY >> 8)
                        <= Game.activeRange + 8);
            }
        }
        assertEquals(limit, cars);
        assertEquals(limit, Game.trafficCount);
    }

    @Test
    public void aimsAtFarTargetsOffTheAxesAndTurnsTheShortWay() throws Exception {
        // Far above, and far left and below: no snap to the horizontal or vertical heading.
        assertEquals(3, aim(0, 300, -3000).state[9]);
        assertEquals(8, aim(0, -3000, 300).state[9]);
        // From heading 1 to 15 the short way is down through 0.
        UnitController c = aim(1, 1200, 1000);
        assertEquals(15, c.state[9]);
        assertEquals(-1, c.state[0]);
    }

    /** aimAtTarget for a still unit with the heading, aiming at the offset (px); no snap tolerance at speed 0. */
    private static UnitController aim(int direction, int dx, int dy) throws Exception {
        // Only the position, heading and target are set on a fresh controller; speed is left at
        // its default 0.
        Actor a = new Actor();
        a.ctrl = new UnitController();
        a.ctrl.self = a;
        a.posX = a.posY = 2000 << 8;
        a.direction = (byte) direction;
        a.ctrl.targetX = a.posX + (dx << 8);
        a.ctrl.targetY = a.posY + (dy << 8);
        Method aim = UnitController.class.getDeclaredMethod("aimAtTarget");
        aim.setAccessible(true);
        aim.invoke(a.ctrl);
        return a.ctrl;
    }

    /**
     * Returns the first kind-3 actor in the list, or null.
     */
    private static Actor firstCar() {
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            if (a.kind == 3) {
                return a;
            }
        }
        return null;
    }

    /**
     * Returns the first kind-3 actor that is not in the snapshot, or null.
     */
    private static Actor newCar(Actor[] before) {
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            if (a.kind == 3 && indexOf(before, a) < 0) {
                return a;
            }
        }
        return null;
    }

    private static int indexOf(Actor[] list, Actor actor) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == actor) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether the actor is still in the Actor list, matched by identity.
     */
    private static boolean listed(Actor car) {
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            if (a == car) {
                return true;
            }
        }
        return false;
    }
}
