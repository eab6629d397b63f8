/**
 * One thing in the world: the player, a car, a pedestrian, an object, a body or a pick-up. Its
 * UnitController (`ctrl`) drives it and its Sprite draws it. Positions are 8.8 fixed point
 * (`(pos + 128) >> 8` is the pixel), except before the controller's initializer has run.
 */
final class Actor {
    /** Head of the list of all actors, walked with `next`. */
    static Actor headObject;
    /** Obstacle buckets by zone (Game.cellIndexOf), chained by `next`; null when there are none. */
    static Actor[] obstacleBuckets;
    /** The zones computeTileSlots found, indexes into `obstacleBuckets`. */
    static final int[] nearbyCells = new int[4];
    /** Output of Model.getFrameBounds: {left, top, right, bottom}. */
    static final int[] clipBounds = new int[4];
    /** Last frame's car heading (8.8 angle), the start of the skid marks. */
    static int skidStartAngle;
    static int renderedBase;
    /** Camera point in px, and the junction lights' timer (ms); Game writes them. */
    static int cameraX, cameraY, lightTimer;
    static boolean lightPhase;
    private static final int[] points = new int[20];

    Actor next;
    UnitController ctrl;
    Sprite sprite = new Sprite();
    /** 1 player on foot, 2 car in use, 3 car with a driver, 4 on foot, 5 object, 6 body or wreck, 7 pick-up. */
    int kind;
    int flags;
    int posX, posY;
    /** Tile level under the position (tile & ~0xE0). */
    int baseLevel;
    /** Position and level before the last translate, for rolling a blocked move back. */
    int homeX, homeY, homeLevel;
    int velX, velY;
    /** Speed, 8.8. */
    int speed;
    /** 4 ways (0 +x, 1 -y, 2 -x, 3 +y); 16 ways for cars. */
    byte direction;
    int angle;
    int health;
    /** Full health. */
    short maxHealth;
    /** Pixel quad TL, TR, BR, BL (x, y pairs), for the map and actor tests. */
    final int[] corners = new int[8];
    /** 8.8 box {left, top, right, bottom, width, height}, for overlaps. */
    final int[] bounds = new int[8];
    /** 8.8 hit boxes, boundCount of them. */
    final int[] boundX = new int[3], boundY = new int[3], boundW = new int[3], boundH = new int[3];
    int boundCount;
    /** 8.8 offset from the position to the box's top left, and the box's size. */
    int boxOffsetX, boxOffsetY;
    short boxWidth, boxHeight;
    /** Skid-mark side offset of a car. */
    short skidSide;
    int skidStartX = -1, skidStartY = -1;
    /** Script index, -1 none. */
    short scriptSlot;
    int modelId;
    int frame;
    int palette;
    /** Item a pick-up carries. */
    short item;
    int aimDirection;
    boolean thrown, dirty, dirty2, dead;
    int drawState;
    /** What blocked the last move (flag 0x200000); null = the map. */
    Actor blocker;
    /** Car fuel and condition. */
    int fuel = GameView.randomFuel(), condition = GameView.randomCondition();
    /** Spawn record, -1 none. */
    int spawnId = -1;
    int action;
    /** Action playing, -1 none. */
    int actionId = -1;
    int imageId, zone, cachedDamage, hitEntry, drag, motionX, motionY;

    /** Max plus 3/8 of min: about the length of (dx, dy), in their units. */
    static int approxMagnitude(int dx, int dy) {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        return dx > dy ? dx + (dy >> 1) - (dy >> 3) : dy + (dx >> 1) - (dx >> 3);
    }

    int approxDistance(Actor o) {
        return approxMagnitude(o.posX - posX, o.posY - posY);
    }

    int approxDistanceToPoint(int x, int y) {
        return approxMagnitude(x - posX, y - posY);
    }

    /** Square of the distance in px. */
    int distanceSqTo(Actor o) {
        return distanceSqToPoint(o.posX, o.posY);
    }

    int distanceSqToPoint(int x, int y) {
        int dx = x - posX + 128 >> 8;
        int dy = y - posY + 128 >> 8;
        return dx * dx + dy * dy;
    }

    int getX() {
        return posX;
    }

    int getY() {
        return posY;
    }

    /** Heading of (dx, dy) in 8.8 of a 256-step turn: 0 is +x, 64 is +y. Linear inside each octant. */
    static int angleOf(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int a = ax >= ay ? (int) (((long) ay << 13) / ax) : (64 << 8) - (int) (((long) ax << 13) / ay);
        if (dx < 0) {
            a = (128 << 8) - a;
        }
        if (dy < 0) {
            a = (256 << 8) - a;
        }
        return a & 0xFFFF;
    }

    /** 16-step direction of (dx, dy). */
    static int directionBetween(int dx, int dy) {
        return UnitController.angleToDirection((angleOf(dx, dy) + 128 >> 8) & 255);
    }

    /** Whether the box touches the 8.8 rectangle. */
    boolean intersects(int left, int top, int right, int bottom) {
        int x = posX - boxOffsetX;
        int y = posY - boxOffsetY;
        return x + boxWidth >= left && x <= right && y + boxHeight >= top && y <= bottom;
    }

    static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Game.graphics.drawLine(x1, y1, x2, y2);
        Game.graphics.drawLine(x2, y2, x3, y3);
        Game.graphics.drawLine(x3, y3, x1, y1);
    }

    /** Moves by an 8.8 step, keeping the old position and level in home*. */
    static void translate(Actor a, int dx, int dy) {
        a.homeX = a.posX;
        a.homeY = a.posY;
        a.homeLevel = a.baseLevel;
        a.posX += dx;
        a.posY += dy;
        updateTerrainState(a);
    }

    static void updateTerrainState(Actor a) {
        a.baseLevel = Game.tileAt(Game.tileIndex(a.posX + 128 >> 8, a.posY + 128 >> 8)) & ~0xE0;
    }

    /** Corners (and hit boxes) from the box; cars take the quad of their frame. */
    static void updateCorners(Actor a) {
        if ((a.kind == 2 || a.kind == 3) && a.ctrl != null) {
            a.ctrl.getBounds(a.corners);
            return;
        }
        a.fillHitBoxes();
        int left = a.posX - a.boxOffsetX + 128 >> 8;
        int top = a.posY - a.boxOffsetY + 128 >> 8;
        a.corners[0] = a.corners[6] = left;
        a.corners[1] = a.corners[3] = top;
        a.corners[2] = a.corners[4] = left + (a.boxWidth + 128 >> 8);
        a.corners[5] = a.corners[7] = top + (a.boxHeight + 128 >> 8);
    }

    void updateBoundsSize() {
        bounds[4] = boxWidth;
        bounds[5] = boxHeight;
    }

    void updateBoundsPosition() {
        bounds[0] = posX - boxOffsetX;
        bounds[1] = posY - boxOffsetY;
        bounds[2] = bounds[0] + bounds[4];
        bounds[3] = bounds[1] + bounds[5];
    }

    void refreshBounds() {
        updateBoundsSize();
        updateBoundsPosition();
    }

    /** The hit boxes from `bounds`. */
    void fillHitBoxes() {
        for (int i = 0; i < boundCount; i++) {
            boundX[i] = bounds[0];
            boundY[i] = bounds[1];
            boundW[i] = bounds[2] - bounds[0];
            boundH[i] = bounds[3] - bounds[1];
        }
    }

    /** Cars: length and width (8.8) from the frame's quad, box centred on the position. */
    void updateCarBox() {
        ctrl.getBounds(corners);
        boxWidth = (short) approxMagnitude(corners[2] - corners[0] << 8, corners[3] - corners[1] << 8);
        boxHeight = (short) approxMagnitude(corners[4] - corners[2] << 8, corners[5] - corners[3] << 8);
        boxOffsetX = boxWidth >> 1;
        boxOffsetY = boxHeight >> 1;
    }

    /**
     * True when a corner stands off the map, on a wall (level 31 or more) or on a tile of kind 128
     * or 192; strict also counts a corner more than one level off baseLevel, unless it is a ramp or
     * walkable.
     */
    static boolean isBlocked(Actor a, boolean strict) {
        for (int i = 0; i < 8; i += 2) {
            int t = Game.tileAt(Game.tileIndex(a.corners[i], a.corners[i + 1]));
            int level = t & ~0xE0;
            if (t < 0 || level >= 31 || (t & 0xE0) == 128 || (t & 0xE0) == 192
                    || strict && !Game.isRamp(t) && !Game.isWalkable(t) && Math.abs(level - a.baseLevel) > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * First actor of the list, other than a and less than two levels apart, whose corner box
     * touches a's; solidOnly skips bodies and pick-ups.
     */
    static Actor findCollision(Actor a, Actor list, boolean solidOnly, boolean unused) {
        for (Actor o = list; o != null; o = o.next) {
            if (o == a || Math.abs(o.baseLevel - a.baseLevel) >= 2 || solidOnly && (o.kind == 6 || o.kind == 7)) {
                continue;
            }
            // Corners 0 and 2 are opposite: top left and bottom right of a box, the other way
            // round for a car's quad.
            if (Math.min(a.corners[0], a.corners[4]) <= Math.max(o.corners[0], o.corners[4]) && Math.max(a.corners[0], a.corners[4]) >= Math.min(o.corners[0], o.corners[4])
                    && Math.min(a.corners[1], a.corners[5]) <= Math.max(o.corners[1], o.corners[5]) && Math.max(a.corners[1], a.corners[5]) >= Math.min(o.corners[1], o.corners[5])) {
                return o;
            }
        }
        return null;
    }

    /** True when the `bounds` boxes overlap; strict needs more than touching edges. */
    static boolean overlaps(Actor a, Actor b, boolean strict) {
        if (b == null) {
            return false;
        }
        int[] p = a.bounds;
        int[] q = b.bounds;
        return strict ? p[0] < q[2] && p[2] > q[0] && p[1] < q[3] && p[3] > q[1]
                : p[0] <= q[2] && p[2] >= q[0] && p[1] <= q[3] && p[3] >= q[1];
    }

    boolean collidesWithTarget() {
        Actor t = ctrl == null ? null : ctrl.target;
        if (t == null || t == this) {
            return false;
        }
        refreshBounds();
        t.refreshBounds();
        return overlaps(this, t, false);
    }

    /** Whether a turn to 4-way dir is open: the next tile that way is walkable or on this level. */
    boolean isOpenToward(int dir) {
        int x = (posX + 128 >> 8) + (dir == 0 ? 16 : dir == 2 ? -16 : 0);
        int y = (posY + 128 >> 8) + (dir == 3 ? 16 : dir == 1 ? -16 : 0);
        int t = Game.tileAt(Game.tileIndex(x, y));
        return t >= 0 && (Game.isWalkable(t) || (t & ~0xE0) == baseLevel);
    }

    /** Held in place (flag 0x400). */
    static boolean isLocked(Actor a) {
        return (a.flags & 0x400) != 0;
    }

    /** Hidden behind the tile below it, which stands two or more levels higher. */
    static boolean isHidden(Actor a) {
        int t = Game.tileAt(Game.tileIndex(a.posX + 128 >> 8, (a.posY + 128 >> 8) + 16));
        return t >= 0 && (t & ~0xE0) > a.baseLevel + 1;
    }

    /** Firing (flags 0x18). */
    static boolean isFiring(Actor a) {
        return (a.flags & 0x18) != 0;
    }

    /** Objects with actions 2, 3, 4, 5, 7 and 8 block the walker; others give way. */
    boolean letsPass(Actor walker) {
        return action != 2 && action != 3 && action != 4 && action != 5 && action != 7 && action != 8;
    }

    /** A walker reaching this actor stops and plays action 0 once; endTransfer ends it. */
    void beginTransfer(Actor walker) {
        refreshBounds();
        walker.refreshBounds();
        if (overlaps(this, walker, false)) {
            walker.drawState |= 0x20;
            walker.speed = walker.velX = walker.velY = 0;
            playAction(walker, 0, walker.direction, 1);
        }
    }

    void endTransfer(Actor walker) {
        walker.drawState &= ~0x20;
    }

    void refresh() {
        refreshBounds();
        updateCorners(this);
    }

    void stop() {
        speed = velX = velY = 0;
    }

    /** The rider stands on this actor's level. */
    void attach(Actor rider) {
        rider.baseLevel = baseLevel;
    }

    int riderAnimId() {
        return actionId;
    }

    /** No state of its own here: the callers' bar timer lives in their controller. */
    void resetBarHeight() {
    }

    /** Removes the actor from the list of all actors; its `next` is cleared. */
    void recycle() {
        if (headObject == this) {
            headObject = next;
        } else {
            for (Actor p = headObject; p != null; p = p.next) {
                if (p.next == this) {
                    p.next = next;
                    break;
                }
            }
        }
        next = null;
    }

    /**
     * Spawns from spawnData: [0] kind, [2], [3] position in px, [4] model, [10] spawn record. The
     * controller's initializer turns the position into 8.8.
     */
    static Actor createFromData(int[] spawnData) {
        Actor a = new Actor();
        a.kind = spawnData[0];
        a.posX = spawnData[2];
        a.posY = spawnData[3];
        a.modelId = spawnData[4];
        a.spawnId = spawnData[10];
        a.ctrl = new UnitController();
        a.ctrl.self = a;
        if (a.kind == 1) {
            a.ctrl.reset();
        } else if (a.kind == 2 || a.kind == 3) {
            // A new traffic car starts a life: its mode2 -1 gives its place in Game.trafficCount
            // back when updateAi removes it.
            if (a.kind == 3) {
                a.ctrl.resetState();
            }
            a.ctrl.setup(spawnData);
        } else {
            a.ctrl.initialize(spawnData);
        }
        a.next = headObject;
        headObject = a;
        return a;
    }

    /** Fills nearbyCells with the zones under the corners of the w x h px box centred on (x, y). */
    static void computeTileSlots(int x, int y, int w, int h) {
        for (int i = 0; i < 4; i++) {
            nearbyCells[i] = Game.cellIndexOf(x + ((i & 1) == 0 ? -w : w) / 2 << 8, y + (i < 2 ? -h : h) / 2 << 8);
        }
    }

    /** Fills nearbyCells with the zones round the point (x, y) in px. */
    static void collectNearbyTiles(int x, int y) {
        computeTileSlots(x, y, 48, 48);
    }

    /** Re-reads the zones round the camera. */
    static void updateVisibleTiles() {
        collectNearbyTiles(cameraX, cameraY);
    }

    /** Empties the obstacle bucket of a zone. */
    static void releaseBucket(int zone) {
        obstacleBuckets[zone] = null;
    }

    /** Plays action type (its animation), loops times (-1 for ever); the art has no per-direction variants. */
    static void playAction(Actor a, int type, byte dir, int loops) {
        a.actionId = type;
        a.sprite.setAnim(type, loops);
    }

    static int actionOf(Actor a) {
        return a.actionId;
    }

    static int defaultAnimationOf(Actor a) {
        return a.speed > 0 ? 39 : 0;
    }

    /** Cars show their heading as the animation and pick-ups their item; other kinds keep theirs. */
    void updateAnimation() {
        if (kind == 2 || kind == 3) {
            sprite.setAnim(direction, -1);
        } else if (kind == 7) {
            sprite.setAnim(item, -1);
        }
    }

    boolean isAnimating() {
        return !sprite.isAnimDone();
    }

    /** Binds the model and puts the sprite at the pixel position (x, y). */
    void setModelAt(Model m, int x, int y) {
        sprite.setModel(m);
        sprite.screenX = x - Sprite.mapInfo[0][13];
        sprite.screenY = y - Sprite.scrollY();
    }

    /** Frame shown by that step of the animation. */
    void applyFrame(int animId, int animFrame) {
        frame = sprite.model.frameIndex(animId, animFrame);
    }

    void setFrame(int f) {
        frame = f;
    }

    /** Puts the sprite at the position on screen; true when that point is on the screen. */
    boolean placeSprite() {
        sprite.screenX = (posX + 128 >> 8) - Sprite.mapInfo[0][13];
        sprite.screenY = (posY + 128 >> 8) - Sprite.scrollY();
        return sprite.screenX >= 0 && sprite.screenX < Game.screenWidth && sprite.screenY >= 0 && sprite.screenY < Game.screenHeight;
    }

    void prepareDraw() {
        placeSprite();
    }

    void syncView() {
        placeSprite();
    }

    void draw(Model m) {
        m.drawFrame(Game.graphics, sprite.animIndex, sprite.animFrame, sprite.screenX, sprite.screenY, (sprite.getFlags() & 2) != 0 ? 1 : 0);
    }

    /** Box of the frame (flags bit 1 mirrors it) around the position, into boxOffsetX..boxHeight. */
    void computeBounds(Model m, int frame, int flags) {
        m.getFrameBounds(frame, 0, clipBounds, 0);
        int left = (flags & 1) != 0 ? -clipBounds[2] : clipBounds[0];
        boxOffsetX = -left << 8;
        boxOffsetY = -clipBounds[1] << 8;
        boxWidth = (short) (clipBounds[2] - clipBounds[0] << 8);
        boxHeight = (short) (clipBounds[3] - clipBounds[1] << 8);
    }

    /** The frame's points of the animation's current step, in world px. */
    static void computePolygon(Actor a, int anim, int[] out) {
        Model m = a.sprite.model;
        int[] p = m.getPoints(m.frameIndex(anim, a.sprite.animFrame), points);
        for (int i = 0; i < out.length; i += 2) {
            out[i] = p[i] + (a.posX + 128 >> 8);
            out[i + 1] = p[i + 1] + (a.posY + 128 >> 8);
        }
    }
}
