/*
 * Drives the player on foot through stairs, a gap jump, falls, the ladder, the terrace lip, doors
 * and slopes. Each test first uses place(), which pauses the frame loop, sets the position, level,
 * health and state 0, resumes, and steps 3 frames. It then holds keys with helpers that poll the
 * static UnitController.mode and the player's baseLevel frame by frame. Some tests pause the game
 * and call private controller methods by reflection instead. Those tests change shared static data
 * (tiles, sector size, slope records) and put it back in finally, so that later tests see the
 * level unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The player on foot climbs, jumps, falls, uses the ladder, hangs on the lip and goes through doors. */
public class OnFootTest {
    @Test
    public void climbsTheStairsOneTwoLevelStepAtATime() throws Exception {
        // Cell (col, row) times 16 plus 8 gives the cell's centre in px; here the player stands at
        // the foot of the stairs on level 0.
        Actor p = place(16 * 16 + 8, 50 * 16 + 8, 0);
        boolean[] seen = new boolean[8];
        // Key 2 is held for up to 150 frames until the player stands on level 6 in mode 0, and
        // each level passed is noted on the way; seeing 2, 4 and 6 shows the climb rises two
        // levels per step.
        holdUntil(Canvas.KEY_NUM2, 150, seen, 6);
        assertTrue(seen[2] && seen[4] && seen[6]);
        assertEquals(6, p.baseLevel);
        // The low five bits of the cell underfoot hold its level, and this must match the
        // player's.
        assertEquals(6, Game.tileAt(tileHere(p)) & 31);
    }

    @Test
    public void jumpsTheGapThenFallsOffTheTerraceWithDamage() throws Exception {
        // The player starts on the level-6 terrace; holding key 6 must enter mode 3 (the jump),
        // and mode 0 marks the landing.
        Actor p = place(19 * 16 + 8, 37 * 16 + 8, 6);
        assertTrue(holdUntilMode(Canvas.KEY_NUM6, 3));
        waitForMode(0);
        // The landing must be at column 22 or beyond, on the same level, with no damage taken.
        assertTrue((p.posX + 128 >> 8) / 16 >= 22);
        assertEquals(6, p.baseLevel);
        assertEquals(100, p.health);
        // The take-off pixel spot is saved so the deadly fall below starts from the same place.
        int x = p.posX >> 8, y = p.posY >> 8;
        // Key 2 walks south off the terrace. The drop lands on row 34 at level 0 and costs 15
        // health (100 to 85).
        assertTrue(holdUntilMode(Canvas.KEY_NUM2, 3));
        waitForMode(0);
        assertEquals(34, (p.posY + 128 >> 8) / 16);
        assertEquals(0, p.baseLevel);
        assertEquals(85, p.health);
        // With low health the same fall kills the player, who comes back after about 3 s and walks.
        place(x, y, 6).health = 10;
        assertTrue(holdUntilMode(Canvas.KEY_NUM2, 3));
        for (int i = 0; i < 100 && !Game.playerDead; i++) {
            Play.frames(1);
        }
        // The player keeps kind 1 while dead.
        assertEquals(1, p.kind);
        // Up to 150 frames are allowed for respawnState to return to 0, and key 6 must then move
        // the player again.
        for (int i = 0; i < 150 && Game.respawnState != 0; i++) {
            Play.frames(1);
        }
        assertEquals(0, Game.respawnState);
        x = p.posX;
        Play.hold(Canvas.KEY_NUM6, 10);
        assertTrue(p.posX > x);
    }

    @Test
    public void climbsTheLadderUpToTheTerraceAndBackDown() throws Exception {
        // The player starts at the foot of the ladder; holding key 2 must enter mode 12, and the
        // climb goes on until level 6 and mode 0.
        Actor p = place(400, 46 * 16 + 8, 0);
        assertTrue(holdUntilMode(Canvas.KEY_NUM2, 12));
        // Fresh 32-slot arrays are passed because the levels passed aren't checked here; 32 covers
        // any value of baseLevel & 31.
        holdUntil(Canvas.KEY_NUM2, 150, new boolean[32], 6);
        waitForMode(0);
        assertTrue((p.posY + 128 >> 8) / 16 <= 39);
        assertTrue(holdUntilMode(Canvas.KEY_NUM8, 12));
        // Level -1 makes the helper stop at the first mode 0, whatever the level.
        holdUntil(Canvas.KEY_NUM8, 150, new boolean[32], -1);
        assertEquals(0, UnitController.mode);
        assertEquals(0, p.baseLevel);
        assertTrue((p.posY + 128 >> 8) / 16 >= 46);
    }

    @Test
    public void hangsOnTheLipShimmiesAndDrops() throws Exception {
        // The player starts at the terrace edge; walking right must enter mode 13 (hanging) and
        // still be in it 20 frames later.
        Actor p = place(27 * 16 + 8, 37 * 16 + 8, 6);
        assertTrue(holdUntilMode(Canvas.KEY_NUM6, 13));
        Play.frames(20);
        assertEquals(13, UnitController.mode);
        // Masking with 0xE0 keeps the top three bits of the cell, which must read 0xC0 under the
        // hanging player.
        assertEquals(0xC0, Game.tileAt(tileHere(p)) & 0xE0);
        Play.game.keyPressed(Canvas.KEY_NUM6);
        // Key 6 is held for at most 100 frames until column 28; 5 frames after release the player
        // must still hang, on that exact column.
        for (int i = 0; i < 100 && (p.posX + 128 >> 8) / 16 < 28; i++) {
            Play.frames(1);
        }
        Play.game.keyReleased(Canvas.KEY_NUM6);
        Play.frames(5);
        assertEquals(13, UnitController.mode);
        assertEquals(28, (p.posX + 128 >> 8) / 16);
        // From the hang, key 8 lets go: a jump (mode 3) to level 0 that costs the same 15 health
        // as the terrace fall.
        assertTrue(holdUntilMode(Canvas.KEY_NUM8, 3));
        waitForMode(0);
        assertEquals(0, p.baseLevel);
        assertEquals(85, p.health);
    }

    @Test
    public void linkedDoorsLeadToEachOther() throws Exception {
        // The player stands on the first door; holding key 2 until it moves more than 100 px must
        // put it exactly at (616, 640) px, standing in mode 0.
        Actor p = place(24 * 16 + 8, 27 * 16 + 8, 0);
        holdUntilMoved(Canvas.KEY_NUM2, p);
        assertEquals(616 << 8, p.posX);
        assertEquals(640 << 8, p.posY);
        assertEquals(0, UnitController.mode);
        place(36 * 16 + 8, 40 * 16 + 8, 0);
        holdUntilMoved(Canvas.KEY_NUM2, p);
        assertEquals(424 << 8, p.posX);
        // The second door must lead back to x 424 px and to within 24 px of y 432 px.
        assertTrue(Math.abs(p.posY - (432 << 8)) < 24 << 8);
    }

    @Test
    public void walksOnWhereNoSectorLies() throws Exception {
        Actor p = place(16 * 16 + 8, 50 * 16 + 8, 0);
        // The frame loop is paused, with 150 ms to settle, so it can't run while the static sector
        // size is changed.
        Game.pause();
        Thread.sleep(150);
        // The sectors now cover only the top-left 256 px, so the player stands in no zone.
        int w = Game.sectorW, h = Game.sectorH;
        Game.sectorW = Game.sectorH = 256;
        try {
            Method walk = UnitController.class.getDeclaredMethod("walkTowards", int.class, int.class);
            walk.setAccessible(true);
            int x = p.posX;
            // One step of direction (1, 0) must still raise x although the player is outside every
            // sector.
            walk.invoke(p.ctrl, 1, 0);
            assertTrue(p.posX > x);
        } finally {
            // The sector size is restored in finally, since every later test shares it.
            Game.sectorW = w;
            Game.sectorH = h;
            Play.game.resume();
        }
    }

    @Test
    public void aJumpDownFromTheLipLandsOnTheCellItChecked() throws Exception {
        Actor p = place(16 * 16 + 8, 50 * 16 + 8, 0);
        Game.pause();
        Thread.sleep(150);
        // These are the player's cell column and row.
        int x = (p.posX + 128 >> 8) / 16, y = (p.posY + 128 >> 8) / 16;
        // A copy of the tiles is restored with arraycopy in finally; the array itself is kept,
        // because Game.tiles is read by reference.
        byte[] saved = (byte[]) Game.tiles.clone();
        try {
            // Hanging (mode 13) on level 6 over ledges (kind 160); the cell one column right and
            // three rows down is 2 levels lower: the parabolic jump down lands there.
            for (int row = y - 2; row <= y + 3; row++) {
                for (int col = x; col <= x + 1; col++) {
                    // Rows y-2 to y+3 of columns x and x+1 become ledge cells: 0xA0 in the top
                    // bits, level 6 in the low five bits.
                    Game.tiles[row * Game.mapWidth + col] = (byte) (0xA0 | 6);
                }
            }
            // The landing cell gets level 4 and no flag bits, two levels below the ledge.
            Game.tiles[(y + 3) * Game.mapWidth + x + 1] = 4;
            p.baseLevel = 6;
            UnitController.mode = 13;
            Method jump = UnitController.class.getDeclaredMethod("tryJump", int.class, int.class, int.class);
            jump.setAccessible(true);
            // tryJump takes the current cell and the step (1, 0). It must report true and switch
            // to mode 3.
            assertTrue(((Boolean) jump.invoke(p.ctrl, tileHere(p), 1, 0)).booleanValue());
            assertEquals(3, UnitController.mode);
            // Three rows down is 48 px, so the landing y (anchorY3 plus deltaY) must be the
            // player's y plus 48.
            assertEquals((p.posY + 128 >> 8) + 48, field(p.ctrl, "anchorY3") + field(p.ctrl, "deltaY"));
        } finally {
            System.arraycopy(saved, 0, Game.tiles, 0, saved.length);
            // Level and state are reset so the player isn't left mid-jump on a level the restored
            // map doesn't match.
            p.baseLevel = 0;
            p.ctrl.setState(0);
            Play.game.resume();
        }
    }

    @Test
    public void slopeSearchAndRecheckTakeThePairedRecordsOwnSize() throws Exception {
        // Both methods must take the pair's own width, giving 672 + 64 = 736.
        assertEquals(736, slopeRangeMaxX("followSlope"));
        assertEquals(736, slopeRangeMaxX("updateSegmentState"));
    }

    /**
     * Runs the slope method for a unit standing at (580, 710) px on the level's slope record 0,
     * whose paired record 1 (at 672, 672) is made 64 x 16 px here, and returns the pair's right
     * end: 672 + 64.
     */
    private static int slopeRangeMaxX(String method) throws Exception {
        Play.start();
        Game.pause();
        Thread.sleep(150);
        short[] slopes = Game.slopeData[0];
        try {
            // Each record has five values. Record 0 spans 576..608 by 704..736 px, which holds the
            // unit at (580, 710), and its fifth value, 1, pairs it with record 1 at (672, 672), 64
            // by 16 px.
            Game.slopeData[0] = new short[]{576, 704, 32, 32, 1, 672, 672, 64, 16, 0};
            // A new controller and actor linked both ways let the method read a position without
            // touching the player.
            UnitController c = new UnitController();
            c.self = new Actor();
            c.self.ctrl = c;
            c.self.posX = 580 << 8;
            c.self.posY = 710 << 8;
            Method m = UnitController.class.getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(c);
            return field(c, "rangeMaxX");
        } finally {
            // The level's slope record is put back in finally.
            Game.slopeData[0] = slopes;
            Play.game.resume();
        }
    }

    private static int field(Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared on the target's own class, and getInt
        // requires an int-compatible field.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(target);
    }

    /** Puts the player on foot at (x, y) px on the given level, with full health. */
    private static Actor place(int x, int y, int level) throws Exception {
        Play.start();
        // Pausing first keeps the frame loop from moving the player between the field writes;
        // setState(0) drops any climb or jump in progress.
        Game.pause();
        Thread.sleep(150);
        Actor p = Game.player;
        p.posX = x << 8;
        p.posY = y << 8;
        p.baseLevel = level;
        p.health = 100;
        p.ctrl.setState(0);
        Play.game.resume();
        Play.frames(3);
        return p;
    }

    private static int tileHere(Actor p) {
        // Adding 128 rounds each coordinate to the nearest pixel before the cell lookup.
        return Game.tileIndex(p.posX + 128 >> 8, p.posY + 128 >> 8);
    }

    /** Holds the key until the player reaches the level (-1: stops on mode 0), noting the levels passed. */
    private static void holdUntil(int key, int frames, boolean[] levels, int level) throws Exception {
        Play.game.keyPressed(key);
        for (int i = 0; i < frames; i++) {
            Play.frames(1);
            // The & 31 keeps the index within 0 to 31, but the caller's array must be large enough
            // for every level reached.
            levels[Game.player.baseLevel & 31] = true;
            // A level of 0 or more needs both that level and mode 0; -1 needs mode 0 alone.
            if (level >= 0 ? Game.player.baseLevel == level && UnitController.mode == 0 : UnitController.mode == 0) {
                break;
            }
        }
        Play.game.keyReleased(key);
        Play.frames(2);
    }

    private static boolean holdUntilMode(int key, int mode) throws Exception {
        Play.game.keyPressed(key);
        // This gives up after 100 frames and reports whether the mode was reached, so the caller
        // can assert on it.
        for (int i = 0; i < 100 && UnitController.mode != mode; i++) {
            Play.frames(1);
        }
        Play.game.keyReleased(key);
        return UnitController.mode == mode;
    }

    private static void waitForMode(int mode) throws Exception {
        // This waits up to 200 frames, then fails if the mode still differs.
        for (int i = 0; i < 200 && UnitController.mode != mode; i++) {
            Play.frames(1);
        }
        assertEquals(mode, UnitController.mode);
    }

    /** Holds the key until the player jumps more than 100 px (a door). */
    private static void holdUntilMoved(int key, Actor p) throws Exception {
        int x = p.posX, y = p.posY;
        Play.game.keyPressed(key);
        // The Manhattan distance is in 1/256 px, so a door jump shows as more than 100 << 8; the
        // helper gives up after 100 frames.
        for (int i = 0; i < 100 && Math.abs(p.posX - x) + Math.abs(p.posY - y) < 100 << 8; i++) {
            Play.frames(1);
        }
        Play.game.keyReleased(key);
        Play.frames(2);
    }
}
