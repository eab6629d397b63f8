import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game for the class: the tests run in name order and each goes on from the last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CarsTest {
    private static Actor walker;
    private static Actor car;

    @Test
    public void t0AChargeWithNoCarEndsAtOnce() throws Exception {
        Play.start();
        Game.pause();
        Thread.sleep(100);
        UnitController.mode = 11;
        Game.player.ctrl.captureTarget = null;
        try {
            Game.player.ctrl.updatePlayerUnit();
        } finally {
            Play.game.resume();
        }
        assertEquals(0, UnitController.mode);
    }

    @Test
    public void t1TakeTheParkedCar() throws Exception {
        Play.start();
        walker = Game.player;
        car = Game.findActor(2, 1);
        // While a mission runs no car can be taken (findNearestTarget): the level's mission is ended.
        Game.finishMission();
        // NUM0 beside the empty car: the charge bar over the player fills green, then the player drives.
        Play.hold(Canvas.KEY_NUM0, 1);
        boolean greenBar = false;
        for (int i = 0; i < 100 && UnitController.mode != 6; i++) {
            Play.frames(1);
            if (UnitController.mode == 11) {
                int[] rgb = picture();
                greenBar |= rgb[screenY(walker) * 240 + screenX(walker) - 19] == 0x00FF00;
            }
        }
        assertTrue(greenBar);
        assertSame(car, UnitController.focusCar);
        assertSame(car, Game.player);
    }

    @Test
    public void t2DriveIt() throws Exception {
        int x = car.posX;
        int fuel = car.fuel;
        int still = speedMarker(picture());
        // Held up, the car climbs the gears to 5 with its speed; the gauge and the fuel bar move.
        Play.game.keyPressed(Canvas.KEY_NUM2);
        for (int i = 0; i < 200 && car.ctrl.state[11] < 5; i++) {
            Play.frames(1);
        }
        assertEquals(5, car.ctrl.state[11]);
        assertTrue(car.speed >= UnitController.stepSpeeds[car.ctrl.carType][5]);
        int[] fast = picture();
        assertTrue(speedMarker(fast) > still);
        Play.game.keyReleased(Canvas.KEY_NUM2);
        assertTrue(car.posX > x && car.posY == 512 << 8);
        assertTrue(car.fuel < fuel);
        assertTrue(Game.isOnScreen(car.posX, car.posY));
        // Braking hard at speed skids after 400 ms: marks show on the road behind the car.
        Game.markerX = -1;
        Play.game.keyPressed(Canvas.KEY_NUM8);
        for (int i = 0; i < 40 && Game.markerX < 0; i++) {
            Play.frames(1);
        }
        Play.frames(10);
        Play.game.keyReleased(Canvas.KEY_NUM8);
        assertTrue(Game.markerX >= 0 && Game.markerX < 240);
        assertTrue(skidPixels(picture()) > skidPixels(fast) + 40);
        // Back at the start, standing: east, then a right turn heads south.
        place(440, 512, 0);
        Play.game.keyPressed(Canvas.KEY_NUM2);
        for (int i = 0; i < 100 && car.speed < UnitController.stepSpeeds[car.ctrl.carType][2]; i++) {
            Play.frames(1);
        }
        Play.game.keyReleased(Canvas.KEY_NUM2);
        Play.hold(Canvas.KEY_NUM6, 12);
        assertTrue(car.velY > 0 && car.direction > 8);
        // Braking held on stops the car and then backs it up.
        Play.game.keyPressed(Canvas.KEY_NUM8);
        for (int i = 0; i < 200 && car.speed >= 0; i++) {
            Play.frames(1);
        }
        Play.game.keyReleased(Canvas.KEY_NUM8);
        assertEquals(-1, car.ctrl.state[11]);
    }

    @Test
    public void t3LeaveIt() throws Exception {
        Play.game.keyPressed(Canvas.KEY_NUM2);
        for (int i = 0; i < 200 && car.speed < 600; i++) {
            Play.frames(1);
        }
        Play.game.keyReleased(Canvas.KEY_NUM2);
        // A rolling car is not left: it brakes, and is left once it stands.
        Play.hold(Canvas.KEY_NUM0, 1);
        assertEquals(6, UnitController.mode);
        for (int i = 0; i < 100 && UnitController.mode == 6; i++) {
            Play.frames(1);
        }
        assertEquals(0, car.speed);
        assertSame(walker, Game.player);
        assertNull(UnitController.focusCar);
        assertTrue(Actor.approxMagnitude(walker.posX - car.posX, walker.posY - car.posY) <= 16 << 8);
        // Nobody in the way: the player steps out past the car and walks off.
        for (Actor a = Actor.headObject, next; a != null; a = next) {
            next = a.next;
            if (a.kind == 4 && Actor.approxMagnitude(a.posX - walker.posX, a.posY - walker.posY) < 64 << 8) {
                a.recycle();
            }
        }
        int y = walker.posY;
        Play.hold(Canvas.KEY_NUM2, 30);
        assertTrue(walker.posY < y - (16 << 8));
    }

    @Test
    public void t3bARampLaunchesTheCarAndItLands() throws Exception {
        take(car);
        // Heading north at the ramp that faces south: on it the car goes straight on, past its far
        // side it flies (inFlight) and lands further north.
        place(152, 470, 4);
        Play.game.keyPressed(Canvas.KEY_NUM2);
        for (int i = 0; i < 150 && !car.ctrl.inFlight; i++) {
            Play.frames(1);
        }
        Play.game.keyReleased(Canvas.KEY_NUM2);
        assertTrue(car.ctrl.inFlight);
        assertEquals(2, car.ctrl.rampStage);
        int y = car.posY;
        land();
        assertEquals(0, car.ctrl.rampStage);
        assertTrue(car.posY < y - (40 << 8));
    }

    @Test
    public void t3cDriveOffALedge() throws Exception {
        // Up the ramp tiles to the level-3 ledge, on east: near its edge the car jumps and lands
        // on the ground, drawn 3 levels (48 px) lower.
        place(600, 288, 0);
        Play.game.keyPressed(Canvas.KEY_NUM2);
        for (int i = 0; i < 250 && !car.ctrl.inFlight; i++) {
            // At the top speed of gear 1: faster, tryLedgeJump looks for the landing in the wall past the
            // street, and the car drops off the ledge without a jump.
            if (car.speed >= UnitController.stepSpeeds[car.ctrl.carType][2]) {
                Play.game.keyReleased(Canvas.KEY_NUM2);
            }
            Play.frames(1);
        }
        Play.game.keyReleased(Canvas.KEY_NUM2);
        assertTrue(car.ctrl.inFlight);
        assertEquals(3, car.baseLevel);
        land();
        assertEquals(0, car.baseLevel);
        assertTrue(car.posY >= 336 << 8);
        // On foot again.
        Play.hold(Canvas.KEY_NUM0, 1);
        for (int i = 0; i < 100 && UnitController.mode == 6; i++) {
            Play.frames(1);
        }
    }

    @Test
    public void t3aTheVehicleOfType13RunsItsSequence() throws Exception {
        // Before the ramp: the car lands about 700 px (activeRange) from this vehicle, where the
        // game may remove it.
        Actor vehicle = first(2);
        while (vehicle.ctrl.carType != 13) {
            vehicle = vehicle.next;
        }
        // Taken, it waits beside the player (mode 19, stage 1); FIRE starts the timed stages.
        take(vehicle);
        for (int i = 0; i < 20 && UnitController.mode != 19; i++) {
            Play.frames(1);
        }
        assertEquals(1, UnitController.attackStage);
        assertEquals(19, UnitController.mode);
        Play.hold(Canvas.KEY_NUM5, 1);
        boolean[] seen = new boolean[7];
        for (int i = 0; i < 100 && UnitController.mode != 19; i++) {
            Play.frames(1);
            seen[UnitController.attackStage] = true;
        }
        assertTrue(seen[2] && seen[3] && seen[6]);
        assertEquals(1, UnitController.attackStage);
        // NUM0 leaves it. Pressed while the loop stands: a press within a frame is held at once
        // but seen pressed only the next frame, in mode 0, where it takes a car (mode 11).
        Game.pause();
        Thread.sleep(100);
        Play.game.keyPressed(Canvas.KEY_NUM0);
        Play.game.resume();
        Play.frames(2);
        Play.game.keyReleased(Canvas.KEY_NUM0);
        Play.frames(1);
        assertEquals(0, UnitController.mode);
    }

    @Test
    public void t4WreckACar() throws Exception {
        // Hits on a car in view: smoke at a quarter of its health, at none the wreck and its blast.
        Actor other = first(3);
        other.posX = walker.posX + (100 << 8);
        other.posY = walker.posY;
        boolean smoke = false;
        for (int i = 0; i < 40 && other.kind != 6; i++) {
            other.ctrl.dispatchAction(6 | 10 << 8, walker);
            Play.frames(1);
            smoke |= other.ctrl.state[12] >= 0;
        }
        assertTrue(smoke);
        assertEquals(6, other.kind);
        assertEquals(-1, other.ctrl.state[12]);
        assertTrue(hasEffect(other, 576));
        // The wreck stays while it is in view and goes once it is not.
        Play.frames(10);
        assertTrue(Play.inWorld(other));
        other.posX += 2000 << 8;
        Play.frames(2);
        assertTrue(!Play.inWorld(other));
    }

    @Test
    public void t5TakeACarWithADriverAndWreckItDriving() throws Exception {
        // A driver who gives in (order 17) is thrown out; a car wrecked while driven throws the
        // player out.
        Actor taxi = first(3);
        taxi.ctrl.attackCooldown = 50;
        // On open ground, so that the driver thrown south has room to land.
        taxi.posX = 300 << 8;
        taxi.posY = 480 << 8;
        walker.posX = taxi.posX;
        walker.posY = taxi.posY - (20 << 8);
        Play.frames(1);
        Vector people = list(4);
        Play.hold(Canvas.KEY_NUM0, 1);
        for (int i = 0; i < 100 && UnitController.mode != 6; i++) {
            Play.frames(1);
        }
        assertSame(taxi, UnitController.focusCar);
        assertEquals(2, taxi.kind);
        // The driver is thrown out of the car: he lands some way off, lies (held), gets up and moves.
        Actor driver = null;
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            driver = a.kind == 4 && !people.contains(a) && a.approxDistance(taxi) < 64 << 8 ? a : driver;
        }
        driver.ctrl.orderTimer = 8000; // as after a duel: no staring at the player (order 21) for a while
        for (int i = 0; i < 60 && driver.thrown; i++) {
            Play.frames(1);
        }
        int x = driver.posX;
        int y = driver.posY;
        assertTrue(driver.approxDistance(taxi) > 24 << 8 && Actor.isLocked(driver));
        for (int i = 0; i < 100 && Actor.isLocked(driver); i++) {
            Play.frames(1);
        }
        assertTrue(driver.posX == x && driver.posY == y);
        for (int i = 0; i < 100 && driver.posX == x && driver.posY == y; i++) {
            Play.frames(1);
        }
        assertTrue(driver.posX != x || driver.posY != y);
        for (int i = 0; i < 60 && taxi.kind != 6; i++) {
            taxi.ctrl.dispatchAction(6 | 20 << 8, walker);
            Play.frames(1);
        }
        assertEquals(6, taxi.kind);
        assertNull(UnitController.focusCar);
        assertSame(walker, Game.player);
    }

    @Test
    public void t6NoRangeLimitWhenTheWallReachesTheMapEdge() throws Exception {
        Play.start();
        GloftGRIO.instance.pauseApp();
        Thread.sleep(60);
        Actor c = first(2);
        Actor focus = UnitController.focusCar;
        int boost = UnitController.boost;
        // A column of walls from the car down to the bottom row: none ends below it.
        int column = (c.posX + 128 >> 8) / 16;
        byte[] saved = (byte[]) Game.tiles.clone();
        try {
            for (int row = (c.posY + 128 >> 8) / 16; row < Game.mapHeight; row++) {
                Game.tiles[row * Game.mapWidth + column] = 31;
            }
            UnitController.focusCar = c;
            Method limit = UnitController.class.getDeclaredMethod("findClearSpot", boolean.class);
            limit.setAccessible(true);
            assertFalse(((Boolean) limit.invoke(null, Boolean.TRUE)).booleanValue());
        } finally {
            System.arraycopy(saved, 0, Game.tiles, 0, saved.length);
            UnitController.focusCar = focus;
            UnitController.boost = boost;
            GloftGRIO.instance.startApp();
        }
    }

    /**
     * The player walks up to the car and takes it with NUM0: he drives it, or the vehicle of type
     * 13, driven a moment only, leads (UnitController.leader) while he waits beside it.
     */
    private static void take(Actor c) throws Exception {
        // Passing traffic nearer than c would be taken instead: it is sent out of range, where
        // the game removes it.
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            if (a.kind == 3 && a != c && a.approxDistance(c) < 200 << 8) {
                a.posX = a.posY = 40 << 8;
            }
        }
        walker.posX = c.posX;
        walker.posY = c.posY - (20 << 8);
        Play.frames(1);
        Play.hold(Canvas.KEY_NUM0, 1);
        for (int i = 0; i < 100 && UnitController.focusCar != c && UnitController.leader != c; i++) {
            Play.frames(1);
        }
        assertTrue(UnitController.focusCar == c || UnitController.leader == c);
    }

    /** Puts the driven car, standing, at (x, y) px heading dir. */
    private static void place(int x, int y, int dir) throws Exception {
        GloftGRIO.instance.pauseApp();
        Thread.sleep(60);
        car.posX = x << 8;
        car.posY = y << 8;
        Actor.updateTerrainState(car);
        car.direction = (byte) dir;
        car.angle = UnitController.snapAngle(dir) << 8;
        car.speed = 0;
        GloftGRIO.instance.startApp();
    }

    /** Lets the launched car fly until it lands. */
    private static void land() throws Exception {
        for (int i = 0; i < 60 && car.ctrl.inFlight; i++) {
            Play.frames(1);
        }
        assertTrue(!car.ctrl.inFlight);
    }

    private static Actor first(int kind) {
        Actor a = Actor.headObject;
        while (a.kind != kind || (a.flags & 0x20) != 0) {
            a = a.next;
        }
        return a;
    }

    private static Vector list(int kind) {
        Vector all = new Vector();
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            if (a.kind == kind) {
                all.addElement(a);
            }
        }
        return all;
    }

    private static boolean hasEffect(Actor at, int type) {
        for (int i = 0; i < Game.effects.length; i += 3) {
            if (Game.effects[i] == at.posX && Game.effects[i + 1] == at.posY && Game.effects[i + 2] == type) {
                return true;
            }
        }
        return false;
    }

    private static int screenX(Actor a) {
        return (a.posX + 128 >> 8) - Sprite.mapInfo[0][13];
    }

    private static int screenY(Actor a) {
        return (a.posY + 128 >> 8) - Sprite.scrollY();
    }

    /** x of the speed marker line across the green part of the car HUD's gauge. */
    private static int speedMarker(int[] rgb) {
        int x = 55;
        while (x < 82 && rgb[296 * 240 + x] == 0x1EB52D) {
            x++;
        }
        return x;
    }

    /** Pixels in the colour of skid marks on the road (surface 1). */
    private static int skidPixels(int[] rgb) {
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            n += rgb[i] == UnitController.surfaceTable[1] ? 1 : 0;
        }
        return n;
    }

    /** One picture of the game (RGB), painted while the frame loop waits. */
    private static int[] picture() throws Exception {
        GloftGRIO.instance.pauseApp();
        Thread.sleep(60);
        Image image = Image.createImage(240, 320);
        Play.game.drawContent(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        GloftGRIO.instance.startApp();
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }
}
