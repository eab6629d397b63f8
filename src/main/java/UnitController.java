import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

/**
 * Drives one actor, `self`, each frame: the player on foot, cars, pedestrians and hostiles. It
 * holds their movement over the tile map, steering and crash handling, weapons and combat, the AI
 * state machine (state[3] picks the case in runState), the input-driven combo, dash, grab and
 * follow behaviour (tickBehavior), and the per-frame drawing, with the loading of the car tables.
 *
 * Positions are 8.8 fixed point: `(pos + 128) >> 8` is the nearest whole pixel. Tiles are 16
 * pixels, and in a tile value the 0xE0 bits give the type and the other bits the level.
 *
 * Instance fields belong to the actor in `self`. Static fields (mode, focusCar, leader,
 * pendingTarget, the tuning tables, the path-search results and the line stepper) are shared by
 * every controller, so two searches must never interleave.
 */
final class UnitController implements ScreenMetrics {
    private int waitTimer;
    private int lastTileZ;
    private int morale;
    private boolean resetPending;
    int carLength;
    int comboCount = 0;
    /**
     * Per-unit state bytes. state[3] is the current state (the runState case, or order) and
     * state[4] the previous one, which states 40 and 42 and order 16 return to. state[10] is the
     * script position. state[16] selects the behaviour case, state[17] is the combo step, and
     * state[18] counts hits since the last hold. On road units state[2] and state[1] are the road
     * and node being followed, and state[0] decides between fleeing and orders 41 and 27 (on the
     * player state[0] is the weapon). Other units' controllers read state[3] as their own state.
     */
    final byte[] state = new byte[23];
    final short[] speeds = new short[4];
    public Actor target;
    public Actor aimTarget; // Current aim target
    public Actor currentTarget;
    public Actor secondaryTarget;
    public int moveAttempts;
    public int owner;
    public int contactCount;
    private int dirX;
    private int dirY;
    private int destX;
    private int destY;
    public int pathIndex;
    private short savedSlot = -1;
    private int pauseTimer;
    public int alertLevel;
    /** The actor this controller drives. */
    public Actor self;
    public int stunTimer; // counts down while the actor carries flag 0x200000
    private static int walkSpeedX = 6656;
    private static int walkSpeedY = 5632;
    private static int baseSpeed = 7680;
    private static int turnSpeed = 5120;
    public int currentTile;
    public boolean shotFired = false;
    public static Actor pendingTarget = null;
    /**
     * The aim point moved by the player
     */
    public static Actor aimPoint = null;
    public Actor blocker;
    private static Actor mainLock = null;
    private static int mainLockTimer = 10;
    private static Actor altLock = null;
    private static int altLockTimer = 10;
    public static int ticks = 0;
    private static boolean wasWalking = false;
    static boolean drawPlayerOverlay;
    private static int overlayFrame;
    private static int overlayAnim;
    private static int holdTimer = -1;
    private static int forcedDirection = -1;
    private Actor[] followerSlots;
    private static byte[] slotOrder = {0, 2, 1, 3};
    /** Followers beyond the first four (followState 3); its value % 4 picks their quadrant. */
    private int extraFollowers;
    public static boolean hiddenFrameSkipped = false;
    private static int[] sampleIndex = new int[3];
    private static int[] sampleTile = new int[3];
    private static int[] sampleLevel = new int[3];
    private static int[] sampleX = new int[3];
    private static int[] sampleY = new int[3];
    private static boolean inRange = false;
    private static boolean flagZ = false;
    static Actor focusCar = null;
    static int brakeTime;
    static int frameStep;
    static Actor farTarget;
    /**
     * Rows 0 to 14 are filled by loadAttributeTables and looked up by carType.
     * Tables with 15 rows are indexed by carType, which must therefore stay 0..14.
     */
    public static short[][] stepSpeeds = new short[15][7];
    private static short[][] frameTable = new short[15][7];
    public static short[] movementRanges;
    int carType = 3;
    int yawSpeed = 0;
    private static boolean stateFlag;
    int cooldownTimer = 0;
    boolean skipMove;
    private boolean initialised;
    int lastSector;
    int lastCheckpoint;
    private short shakeFrame = 0;
    private static int[] slowShake = {0, 0, 0, 1, 1, 1, 0, 0, 0, -1, -1, -1};
    private static int[] fastShake = {0, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2, 2};
    boolean collided;
    private static int sideA;
    private static int anchorY;
    public int actionDelay;
    public static boolean autoMoveFlag = true;
    boolean engaged;
    private static int maxGap = 1000;
    static Actor pendingHit = null;
    private static Sprite ghostSprite = new Sprite();
    private static int ghostMode = 0;
    private boolean detouring;
    private int turnDir;
    public boolean attacking;
    private int fearTimer;
    public int orderTimer;
    public int strikeCount;
    public boolean punchPending;
    public int attackCooldown;
    /**
     * -1 means no locked state; setState clears it on every real state change.
     */
    public int lockedState = -1;
    private int dodgeRange;
    private int deadline;
    public boolean canFlee = false;
    public int hitStun = 0;
    private int queuedAction;
    private Actor followTarget;
    private byte lastBearing = -1;
    private byte lastSide;
    private int offsetX;
    private int offsetY;
    private int offsetZ;
    public int targetX;
    public int targetY;
    int timer = 0;
    int chaseTicks = 0;
    private int stepCount = 1;
    private int destX2;
    private int destY2;
    static int[] turnOrder;
    static Sprite spriteB = new Sprite();
    private int damageLevel;
    private int savedState;
    private int landingLevel;
    private int anchorX2;
    private int anchorY2;
    private int targetX2;
    private int targetY2;
    private static boolean snapFlag;
    private static boolean lockFlag;
    private int originX;
    private int anchorY3;
    private int halfDx;
    private int halfDy;
    private int arcHeight;
    private int deltaX;
    private int deltaY;
    private int progress;
    private int stepSpeed;
    private int dropWait = -1;
    static int exitState;
    static boolean canAttackFlag = false;
    private static boolean forcePlacement = false;
    static boolean enabled = true;
    static int spawnCount;
    private static Sprite spriteD = new Sprite();
    private static Sprite bufB = new Sprite();
    private static int bandWidth = Game.quarterTurn;
    private static int bandHeight = Game.halfTurn;
    private static int bandDepth = Game.threeQuarterTurn;
    /**
     * Half of `bandWidth`. The three offsets below each add this same half width, e.g. a
     * `bandWidth` of 64 gives 32 here and 96 for `bandOffsetA`.
     */
    private static int bandHalf = Game.quarterTurn >> 1;
    private static int bandOffsetA = bandWidth + bandHalf;
    private static int bandOffsetB = bandHeight + bandHalf;
    private static int bandOffsetC = bandDepth + bandHalf;
    // crash animation stage, -1 when inactive
    static int attackStage = -1;
    static int attackWaitTime = 0;
    private static boolean lockedFlag = false;
    static Actor leader;
    static int boost;
    private static int lastLane = -1;
    private static int laneMode = -1;
    private static int rangeX = 24576;
    private static int rangeY = 24576;
    private boolean inCombat = false;
    private static Actor[] attackers = null;
    private static int attackerCount = 0;
    static Sprite[] missileSprites = new Sprite[32];
    private static int activeMissileMask;
    boolean inFlight;
    private int[] polygonOffsets = new int[8];
    int maxDelta;
    public int shakeTicks;
    int onSegment;
    private int rangeMinX;
    private int rangeMinY;
    private int rangeMaxX;
    private int rangeMaxY;
    private int segmentStartX;
    int segmentOffset;
    int segmentSlope;
    boolean airborne;
    private short tileStamp;
    // look-ahead depth in tiles for obstacle detection
    private int lookAhead = 8;
    private int launchRowY;
    private int launchHeight;
    private int flightStartX;
    private int flightStartY;
    private int flightMidX;
    private int flightMidY;
    private int flightMidZ;
    private int flightEndX;
    private int flightEndY;
    private int flightEndZ;
    private int pathDepth;
    private int flightProgress;
    private int flightSpeed;
    private int landingDir;
    private int jumpKind;
    private static int maxSteer = 342;
    private static int rangeLimit = 400;
    private int speedStep = 0;
    /**
     * countdown before the unit is recycled
     */
    int cooldown;
    private int lastAction;
    Actor pickupTarget;
    Actor prevTarget;
    private int prevSegment = -1;
    private int prevStep = -1;
    private int actionPriority;
    static UnitController instance;
    private int damageDealt;
    private static int lineMinorSpan;
    private static int lineMajorSpan;
    private static int lineMajorStep;
    private static int lineMinorStep;
    private static int lineCell;
    private static int lineError;
    private static int lineCount;
    private static int lineMidY;
    private static int gridRows = ScreenMetrics.gridSpan;
    private static int gridCols = ScreenMetrics.gridSpan;
    private static PathFinder pathFinder;
    /**
     * The grid and path buffers are static, so all controllers share one grid. updateGrid rebuilds
     * it around whichever unit calls it.
     */
    private static byte[] gridFlags;
    private static int gridOriginX;
    private static int gridOriginY;
    private static int[] pathXs = new int[5];
    private static int[] pathYs = new int[5];
    private static int pathLength;
    private static int bestRouteDist;
    private int[] waypoints;
    private int waypointCount;
    private int lastWaypoint = -1;
    private int tier;
    /**
     * follow position X near the player
     */
    private int aimX = 0;
    /**
     * follow position Y near the player
     */
    private int aimY = 0;
    private static int speedLevelA = 107520;
    private static int speedLevelB = 97280;
    private static int speedLevelC = 87040;
    private static int minSpeed = 46080;
    private static int accelLevelA = 20480;
    private static int accelLevelB = 20480;
    private boolean attackQueued;
    /**
     * Static, so one cooldown is shared by all controllers.
     */
    private static int comboCooldown;
    private static int grabTimeout;
    /**
     * Scales the row index into comboTable.
     */
    private static int stride = 3;
    private Actor trailTarget;
    /**
     * The number of hits before the target is held; it is re-rolled with randomRange(2, 6).
     */
    private static int repeatLimit = 2;
    // Match stats
    public static int alertIdleTime;
    // Encounters counted per alert stage
    private static byte[] stageEncounters = new byte[6];
    public static int encounterCount;
    // Hits counted per alert stage
    private static byte[] stageHits = new byte[6];
    public static int hitEncounters;
    private int mode2;
    private boolean wasCaptured;
    private static int captureRateLow = 5120;
    private static int captureRateMid = 10240;
    private static int captureRateHigh = 15360;
    private static int captureProgress;
    Actor captureTarget;
    // smoothed heading
    int driftAngle;
    private int headingDelta;
    private int slideX;
    private int slideY;
    private static int swayStrengthA = 1024;
    private static int swaySideA = 128;
    private static int swayStrengthB = 512;
    private static int swaySideB = 85;
    public int boostTime;
    public int steering;
    private int baseSpeed2;
    private static int blockedInputs;
    private static int inputBlockTime;
    private static int autoTurnDir;
    private static int autoTurnTarget;
    private static int lastSurface;
    private static int spinTime;
    private static int steerDir;
    private int surfaceColour;
    private static int coastSpeed;
    static boolean skidding;
    // Sway amplitudes and phase (recoveryTime and swayPeriod are never written)
    private int swayAmpX;
    private int swayAmpY;
    private int recoveryTime;
    private int swayPeriod;
    private int swayPhase;
    int swayOffsetX;
    int swayOffsetY;
    // AI modes
    public static int mode = 0;
    public static int energy;
    private static int lungeStage;
    public static boolean hideFlag = false;
    public static boolean showFlag = false;
    private int animId;
    private int animDir;
    private int retreatCount;
    private int lastFrame;
    public static int previousMode = -1;
    private int aimTime;
    private int altAimTime;
    private int targetDistance;
    private int idleCounter;
    static int cooldownTicks;
    // True while a diagonal direction is held
    private static boolean diagonalHeld = false;
    private static Image[] shadows = new Image[3];
    int shadowWidth;
    int shadowHalfHeight;
    private static int nextParticle;
    // each entry is a particle: x, y, velocity x, velocity y, offset x, offset y, floor y
    private static int[][] particles;
    private int lastAnimFrame;
    public int rampStage;
    public int lastSpeed;
    public int lastTurn;
    public Actor anchor;
    /**
     * Three entries per combo step, starting at step × stride (step 2 reads 6, 7, 8): [0] is the
     * wait before the hit, [1] is the hold after it, also added to the target's fearTimer, and [2]
     * is the lunge distance in unscaled units.
     */
    public static short[] comboTable;
    static short[][] aimTable = new short[15][9];
    public static byte[] dirTable;
    public static int[] surfaceTable;
    public static int[] accelTable;

    /**
     * Buckets `morale` into four tiers: below 200 is 0, below 500 is 1, below 800 is 2, and
     * anything else stays 3. For example, 650 gives tier 2.
     */
    private void updateTier() {
        tier = 3;

        if (morale < 200) {
            tier = 0;
        } else if (morale < 500) {
            tier = 1;
        } else if (morale < 800) {
            tier = 2;
        }
    }

    /* Starts the next action. */
    private void decideAction() {
        if (tier == 3 && target != null) {
            clearAction();
            setAction(target, 27, 1);
            return;
        }

        if (findCoverRoute()) {
            setMode(32);
        } else {
            setMode(39);
        }
    }

    public static int approxMagnitude(int dx, int dy) {
        return Actor.approxMagnitude(dx, dy);
    }

    private int approxDistanceTo(Actor target) {
        return self.approxDistance(target);
    }

    private int distanceSqTo(Actor target) {
        return self.distanceSqTo(target);
    }

    private int distanceSqToPoint(int x, int y) {
        return self.distanceSqToPoint(x, y);
    }

    private int approxDistanceToPoint(int x, int y) {
        return self.approxDistanceToPoint(x, y);
    }

    /**
     * Both target fields are set together, so code reading either one sees the same actor until
     * one of them is changed separately.
     */
    public final void setTarget(Actor target) {
        aimTarget = target;
        this.target = target;
    }

    private void unlinkSelf() {
        self.recycle();
    }

    public static void findZonesNearCamera() {
        Actor.updateVisibleTiles();
    }

    public static void findZonesNear(int x, int y) {
        Actor.collectNearbyTiles(x, y);
    }

    public static void findZonesUnderBox(int x, int y, int width, int height) {
        Actor.computeTileSlots(x, y, width, height);
    }

    private void resetBounds() {
        self.refreshBounds();
    }

    public static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Actor.drawTriangle(x1, y1, x2, y2, x3, y3);
    }

    private boolean canTurnTo(int dir) {
        return self.isOpenToward(dir);
    }

    static void clearZoneBucket(int zone) {
        Actor.releaseBucket(zone);
    }

    private static void playAction(UnitController ctrl, int type, byte dir, int loops) {
        Actor.playAction(ctrl.self, type, dir, loops);
    }

    public static void playActionOf(Actor actor, int type, byte dir, int loops) {
        Actor.playAction(actor, type, dir, loops);
    }

    private void setModelAt(Model model, int x, int y) {
        self.setModelAt(model, x, y);
    }

    private static int currentAction(UnitController ctrl) {
        return Actor.actionOf(ctrl.self);
    }

    public static int currentActionOf(Actor actor) {
        return Actor.actionOf(actor);
    }

    private static void updateCorners(UnitController ctrl) {
        Actor.updateCorners(ctrl.self);
    }

    public static void updateCornersOf(Actor actor) {
        Actor.updateCorners(actor);
    }

    public static boolean boxesOverlap(Actor a, Actor b, boolean strict) {
        return Actor.overlaps(a, b, strict);
    }

    private static boolean blockedByMap(Actor actor, boolean strict) {
        return Actor.isBlocked(actor, strict);
    }

    private boolean collidesWithTarget() {
        return self.collidesWithTarget();
    }

    private static Actor findCollisionOf(Actor a, Actor list) {
        return Actor.findCollision(a, list, false, false);
    }

    private static Actor findCollision(UnitController ctrl, Actor list, boolean solidOnly) {
        return Actor.findCollision(ctrl.self, list, solidOnly, false);
    }

    private boolean overlapsRect(int left, int top, int right, int bottom) {
        return self.intersects(left, top, right, bottom);
    }

    /**
     * Clears per-life state. Actors of kind 0 return before the last step, so their `carType`
     * survives the reset; every other kind drops back to 0.
     */
    public final void resetState() {
        speeds[3] = 0;
        state[15] = 0;
        state[3] = 0;
        state[0] = 0;
        aimTarget = null;
        resetPending = true;
        canFlee = false;
        engaged = false;
        lastSector = -1;
        jumpKind = 0;
        captureTarget = null;
        timer = 0;
        detouring = false;
        lastSector = -1;
        dropWait = -1;
        stunTimer = 0;
        attackCooldown = 0;
        animDir = -1;
        actionDelay = 0;
        rampStage = 0;
        anchor = null;
        inFlight = false;
        airborne = false;
        tileStamp = 0;
        mode2 = -1;
        if (self.kind == 0) {
            return;
        }
        carType = 0;
    }

    /**
     * Zeroes `yawSpeed` and recomputes velocity at once, so the new speed takes effect this frame
     * rather than on the next turn.
     */
    public final void setSpeed(int speed) {
        self.speed = speed;
        yawSpeed = 0;
        updateVelocity();
    }

    /**
     * `&&` binds tighter than `||`, so this branch runs unless both low flag bits are set, and
     * always runs for the player in steer mode.
     */
    final void updateVelocity() {
        if ((self.flags & 3) != 3 || self == Game.player && Game.playerSteerMode) {
            if (self.direction >= 4) {
                // The speed is divided by `speedDivisor` before it is multiplied, so it truncates
                // first. With `speed` 100 and a divisor of 64 the factor is 1, and any speed
                // below the divisor gives zero velocity.
                self.velX = Game.dirVectors[self.direction << 1] * (self.speed / Game.speedDivisor);
                self.velY = Game.dirVectors[(self.direction << 1) + 1] * (self.speed / Game.speedDivisor);
            } else {
                // Directions 0 to 3 are multiplied by 4 before indexing, so they pick every fourth
                // vector pair. Each pair stores x at the even index and y at the odd one.
                self.velX = Game.dirVectors[(self.direction << 2) << 1] * (self.speed / Game.speedDivisor);
                self.velY = Game.dirVectors[((self.direction << 2) << 1) + 1] * (self.speed / Game.speedDivisor);
            }
            // While the current action in `state[10]` is one of the listed codes, the heading
            // comes from the angle toward `targetX`/`targetY` instead of from `self.direction`.
            if (isValidIndex(self.scriptSlot, state[10])) {
                if (Game.scripts[self.scriptSlot][state[10]] == 806 || Game.scripts[self.scriptSlot][state[10]] == 804 || Game.scripts[self.scriptSlot][state[10]] == 807 || Game.scripts[self.scriptSlot][state[10]] == 819 || Game.scripts[self.scriptSlot][state[10]] == 805) {
                    int newDirection = headingTo(targetX, targetY);
                    self.velX = Game.dirVectors[newDirection << 1] * (self.speed / Game.speedDivisor);
                    self.velY = Game.dirVectors[(newDirection << 1) + 1] * (self.speed / Game.speedDivisor);
                }
            }
        } else {
            self.velX = Game.dirVectors[self.direction << 1] * (self.speed / Game.speedDivisor);
            self.velY = Game.dirVectors[(self.direction << 1) + 1] * (self.speed / Game.speedDivisor);
        }
    }

    private void applyMovement() {
        // Rounds velocity times frame time back from 8.8 fixed point, then scales by 24/16. For
        // example, `velX` 512 with `frameTime` 64 gives 32768, which becomes 128 and then 192.
        int dx = (self.velX * Game.frameTime + 128 >> 8) * 24 / 16;
        int dy = (self.velY * Game.frameTime + 128 >> 8) * 24 / 16;
        Actor.translate(self, dx, dy);
        if (focusCar == self && (self.velX != 0 || self.velY != 0)) {
            // In car states 11 and 13 the focused car cannot go above row `50 + energy`. `homeY`
            // is moved too, so a collision rollback cannot restore a position beyond the clamp.
            if ((carType == 11 || carType == 13) && self.posY < (50 + energy << 8)) {
                self.posY = 50 + energy << 8;
                self.homeY = self.posY;
            }
            Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
        }
    }

    final void update() {
        updatePosition(true);
    }

    /**
     * Bounds are refreshed both before and after the move, so the collision checks below see the
     * new position and not the old one.
     */
    private void updatePosition(boolean useDrop) {
        self.updateBoundsSize();
        self.updateBoundsPosition();
        applyMovement();
        self.updateBoundsSize();
        self.updateBoundsPosition();
        Actor.updateCorners(self);
        if (!inFlight && self == focusCar) {
            // Shows the warning for 2500 ms if any corner hits. The text is cleared only when
            // corner 3 is reached without a hit and a warning is still shown.
            for (int i = 0; i < 4; i++) {
                if (hitTest(self.corners[i << 1] << 8, self.corners[(i << 1) + 1] << 8)) {
                    Game.hintVisible = true;
                    Game.hintText = Game.getText(5754);
                    Game.showMessage(Game.fonts[2], Game.fonts[2].wrapText(Game.hintText, 230), -1);
                    Game.hintStart = Game.currentTime;
                    Game.hintDuration = 2500;
                    break;
                } else if (i == 3 && Game.hintVisible) {
                    Game.hintVisible = false;
                    Game.hintText = "";
                }
            }
        }
        if (!inFlight && (!isFalling() || self != Game.player) && (!isJumping() || self != Game.player)) {
            int oldX = self.posX;
            int oldY = self.posY;
            // 0x200000 marks the move as blocked
            self.flags &= -2097153;
            if (self == Game.player && captureTarget != null) {
                if (Actor.overlaps(self, captureTarget, false)) {
                    self.flags |= 0x200000;
                    self.blocker = captureTarget;
                    return;
                }
            }
            if (self.kind == 4 && (self.flags & 2048) == 2048 && target != null && Actor.overlaps(self, target, false)) {
                Actor.isBlocked(self, true);
                self.flags |= 0x200000;
                self.blocker = target;
                return;
            }
            // A level rise of more than 1 blocks every kind, while a drop of more than 1 blocks
            // only kind 4. Otherwise, the move is blocked when `Actor.isBlocked` reports a hit or
            // the actor overlaps its target.
            if (((self.kind == 4) && self.baseLevel - self.homeLevel < -1 || self.baseLevel - self.homeLevel > 1 ||
                    Actor.isBlocked(self, true)) || self.collidesWithTarget()) {
                // Slides along obstacles. It first keeps the new Y with the old X, then the new X
                // with the old Y, and only when both fail does it restore X and the level as well.
                if (useDrop && self.kind != 2 && self.kind != 3) {
                    self.posX = self.homeX;
                    self.posY = oldY;
                    Actor.updateTerrainState(self);
                    Actor.updateCorners(self);
                    if (((self.kind == 4) && self.baseLevel - self.homeLevel < -1 ||
                            self.baseLevel - self.homeLevel > 1 || Actor.isBlocked(self, true)) ||
                            self.collidesWithTarget()) {
                        self.posX = oldX;
                        self.posY = self.homeY;
                        Actor.updateTerrainState(self);
                        Actor.updateCorners(self);
                        if (((self.kind == 4) && self.baseLevel - self.homeLevel < -1 ||
                                self.baseLevel - self.homeLevel > 1 || Actor.isBlocked(self, true)) ||
                                self.collidesWithTarget()) {
                            self.posX = self.homeX;
                            self.baseLevel = self.homeLevel;
                            self.flags |= 0x200000;
                        }
                    }
                } else {
                    // Kinds 2 and 3, or calls without `useDrop`, do not slide. They snap fully
                    // back when the level is out of range, or when the tile attribute bits 224
                    // equal 64 while `carType` is below 11. The blocked bit is set in every case
                    // on this path.
                    if ((self.kind != 4 || self.baseLevel - self.homeLevel >= -1) && self.baseLevel - self.homeLevel <= 1) {
                        if (((Game.tileAt(Game.tileIndex((self.posX + 128 >> 8), (self.posY + 128 >> 8))) & 224) == 64) && carType < 11) {
                            self.posX = self.homeX;
                            self.posY = self.homeY;
                            self.baseLevel = self.homeLevel;
                        }
                    } else {
                        self.posX = self.homeX;
                        self.posY = self.homeY;
                        self.baseLevel = self.homeLevel;
                    }
                    self.flags |= 0x200000;
                    coastSpeed = 0;
                }
            }
        }

        if (anchor != null) {
            UnitController anchorCtrl = anchor.ctrl;

            switch (self.ctrl.rampStage) {
                case 1:
                    anchorCtrl.fillBounds(anchorCtrl.self.corners);
                    // The side opposite the anchor's facing. `cornerIndex` indexes the x of that
                    // corner pair in `corners`.
                    int backSide = anchorCtrl.self.direction + 2 & 3;
                    int pixelX = self.posX + 128 >> 8;
                    int pixelY = self.posY + 128 >> 8;
                    int cornerIndex = backSide << 1;

                    // Sides 0 and 2 compare pixel X against the corner, and sides 1 and 3 compare
                    // pixel Y. Crossing the corner switches `rampStage` from 1 to 2.
                    if (backSide == 0 || backSide == 2) {
                        if (backSide == 0) {
                            if (pixelX > anchorCtrl.self.corners[cornerIndex]) {
                                self.ctrl.rampStage = 2;
                                anchorCtrl.self.boxWidth = (short) (anchorCtrl.self.corners[cornerIndex] - anchorCtrl.self.corners[cornerIndex + 4]);
                            }
                        } else if (pixelX < anchorCtrl.self.corners[cornerIndex]) {
                            self.ctrl.rampStage = 2;
                            anchorCtrl.self.boxWidth = (short) (anchorCtrl.self.corners[cornerIndex - 2] - anchorCtrl.self.corners[cornerIndex]);
                        }

                        if (self.ctrl.rampStage == 2) {
                            self.angle = snapAngle(self.direction) << 8;
                        }
                    } else if (backSide == 1) {
                        if (pixelY < anchorCtrl.self.corners[cornerIndex + 1]) {
                            self.ctrl.rampStage = 2;
                            anchorCtrl.self.boxWidth = (short) (anchorCtrl.self.corners[cornerIndex - 1] - anchorCtrl.self.corners[cornerIndex + 1]);
                        }
                    } else if (pixelY > anchorCtrl.self.corners[cornerIndex + 1]) {
                        self.ctrl.rampStage = 2;
                        anchorCtrl.self.boxWidth = (short) (anchorCtrl.self.corners[cornerIndex + 1] - anchorCtrl.self.corners[cornerIndex - 1]);
                    }

                    if (self.ctrl.rampStage == 2) {
                        UnitController wo = self.ctrl;
                        // Launch distance scales with speed relative to `stepSpeeds[12][6]`, with
                        // a floor of 64. At exactly that reference speed, `launchDist` is 320 and
                        // `peakHeight` is 96.
                        int launchDist = 320 * wo.self.speed / wo.stepSpeeds[12][6];
                        if (launchDist < 64) {
                            launchDist = 64;
                        }
                        // Speed is raised to at least `frameTable[carType][2]` before
                        // `peakHeight` is computed, so the arc height never uses a speed below
                        // that floor.
                        if (wo.self.speed < wo.frameTable[wo.carType][2]) {
                            wo.self.speed = wo.frameTable[wo.carType][2];
                        }
                        int peakHeight = 96 * wo.self.speed / wo.stepSpeeds[12][6];
                        if (peakHeight < 64) {
                            peakHeight = 64;
                        }
                        int launchAngle = snapAngle((wo.anchor.direction + 2 & 3) << 2);
                        int launchX = launchDist * Game.cos(launchAngle) + 128 >> 8;
                        int launchY = launchDist * Game.cos(Game.quarterTurn - launchAngle) + 128 >> 8;
                        wo.flightStartX = wo.self.posX;
                        wo.flightStartY = wo.self.posY;
                        wo.flightEndX = launchX;
                        wo.flightEndY = launchY;
                        wo.flightEndZ = -32 - wo.launchHeight;
                        wo.flightMidX = launchX - launchX / 3;
                        wo.flightMidY = launchY - launchY / 3;
                        wo.flightMidZ = peakHeight;
                        wo.flightProgress = 0;
                        wo.flightSpeed = 70 * 256;
                        // `landingDir` follows the sign of the x component first and falls back to
                        // the y component only when x is zero.
                        if (launchX > 0) {
                            wo.landingDir = 0;
                        } else if (launchX < 0) {
                            wo.landingDir = 8;
                        } else if (launchY > 0) {
                            wo.landingDir = 12;
                        } else {
                            wo.landingDir = 4;
                        }
                        // `inFlight` stays set from here on, so the move and collision block above
                        // is skipped in later frames while this launch runs.
                        wo.inFlight = true;
                        Game.shakeScreen();
                    }
                    // Bounds are rebuilt again because the branch above may have changed the
                    // anchor's `boxWidth`.
                    anchorCtrl.fillBounds(anchorCtrl.self.corners);
            }
        } else if (rampStage == 3) {
            // Ramp stage 3 ends once pixel X passes twice `boxWidth`.
            if ((self.posX + 128 >> 8) > (self.boxWidth << 1)) {
                rampStage = 0;
            }
        }
    }

    /**
     * Does nothing while speed is zero. Style bits 1, 2 and 3 wrap the direction to 4, 8 or 16
     * steps and set `angle` to `256 - direction * (256 / steps)` in 8.8. For example, style 2 with
     * direction 3 gives 160 << 8. Style 0 neither wraps the direction nor touches `angle`.
     */
    private void turn(int step, int style) {
        if (self.speed == 0) {
            return;
        }

        self.direction += step;
        switch (style & 3) {
            case 1:
                self.direction &= 3;
                self.angle = (256 - (self.direction << 6)) << 8;
                break;
            case 2:
                self.direction &= 7;
                self.angle = (256 - (self.direction << 5)) << 8;
                break;
            case 3:
                self.direction &= 15;
                self.angle = (256 - (self.direction << 4)) << 8;
                break;
            default:
                break;
        }

        updateVelocity();
        // The animation is refreshed for the 8 and 16 step styles and for style 0, but not for
        // 4-way turns.
        if ((style & 3) != 1) {
            self.updateAnimation();
        }
    }

    private void aimAtTarget() {
        int dx = this.targetX - self.posX;
        int dy = this.targetY - self.posY;
        // The tolerance is ten frames of travel at `speeds[1]`. Inside it the heading snaps to a
        // pure axis, 0 or 8 horizontally and 12 or 4 vertically.
        int tolerance = (speeds[1] * Game.frameTime + 128 >> 8 << 4) / 16;
        tolerance *= 10;

        if (Math.abs(dy) <= tolerance) {
            if (dx > 0) {
                state[9] = 0;
            } else {
                state[9] = 8;
            }
            return;
        }

        if (Math.abs(dx) <= tolerance) {
            if (dy > 0) {
                state[9] = 12;
            } else {
                state[9] = 4;
            }
            return;
        }

        byte direction;
        // Ratio of `|dx| / |dy|` in 8.8. Below 0.5 gives 3, below 1 gives 2, below 1.5 gives 1,
        // and otherwise 0. For example, `dx` 100 and `dy` 300 give 85, so 3.
        int ratio = Math.abs((dx << 8) / dy);
        if (ratio < 128) {
            direction = 3;
        } else if (ratio < 256) {
            direction = 2;
        } else if (ratio < 384) {
            direction = 1;
        } else {
            direction = 0;
        }

        // Maps the offset into the quadrant on a 16-step circle. For example, `dx` 100 and `dy`
        // 300 end at 13.
        if (dx > 0) {
            if (dy > 0) {
                direction = (byte) (16 - direction);
            }
        } else if (dy > 0) {
            direction += 8;
        } else {
            direction = (byte) (8 - direction);
        }

        // The `& 0xF` wraps a value of 16 back to 0.
        state[9] = (byte) (direction & 0xF);

        // `state[0]` holds the turn sign, -1, 0 or 1. It is flipped when the wrapped difference is
        // smaller, so the unit turns the shorter way round.
        state[0] = (byte) ((direction - self.direction > 0) ? 1 : direction - self.direction == 0 ? 0 : -1);
        if (Math.abs(direction - self.direction) > Math.abs(direction + 16 - self.direction)
                || Math.abs(direction - self.direction) > Math.abs(direction - 16 - self.direction)) {
            state[0] = (byte) -state[0];
        }
    }

    /**
     * With no target, `targetX` and `targetY` keep their last values.
     */
    public final void syncTarget() {
        if (target == null) {
            return;
        }

        targetX = target.getX();
        targetY = target.getY();
    }

    public final void decelerate(int amount) {
        // A unit already at speed zero is left alone. Each call removes at most 700 and the
        // speed never goes below 0.
        if (self.speed <= 0) {
            return;
        }
        self.speed -= (amount > 700) ? 700 : amount;
        if (self.speed <= 0) {
            self.speed = 0;
            // At zero, kinds 2 and 3 only refresh their animation, while every other kind plays
            // action 0 facing its current direction.
            if (self.kind == 3 || self.kind == 2) {
                self.updateAnimation();
            } else if ((Game.tick & 1) == 0) {
                playAction(this, 0, self.direction, -1);
            } else {
                playAction(this, 0, self.direction, -1);
            }
        }
        // Braking lowers the same `speed` that `updateVelocity` scales by, so velocity is
        // recomputed here except for kind 4 and actors with `dirty2` set.
        if (!self.dirty2 && self.kind != 4) {
            updateVelocity();
        }
    }
    private static boolean accelHeld = false;
    private static boolean clampedDrop;
    private static boolean pounceHit;
    private short heading;
    private static PathFinder resource;
    private Actor partner;
    private boolean dropLock;
    static boolean closeupFlag;

    public final void accelerate(int amount) {
        if ((self.flags & 0x18) != 0)
            return;

        int oldSpeed = self.speed;

        // In state 3 the cap is raised to the full 1792.
        if (state[3] == 3)
            speeds[1] = 1792;

        if (self.kind == 1) {
            if ((self.speed == 1792) && (timer < 1200))
                return;

            // Each call adds at most speeds[0]. With speeds[0] = 300 and 1600 stored, one call
            // takes it to 1900 before the snap below.
            self.speed += amount > speeds[0] ? (int) speeds[0] : amount;
            // For kind 1, crossing 1792 snaps to exactly 1792 and restarts this controller's own
            // idle count. At 1792 it then stays put (see above) until that count passes 1200.
            if (oldSpeed < 1792 && self.speed >= 1792) {
                self.speed = 1792;
                timer = 0;
            } else if (self.speed > speeds[1])
                self.speed = speeds[1];
        } else {
            self.speed += amount > speeds[0] ? (int) speeds[0] : amount;
            if (self.speed > speeds[1])
                self.speed = speeds[1];
        }

        // With no change there is no animation or velocity update.
        if (self.speed == oldSpeed) {
            return;
        }

        if ((self.flags & 0x18) != 0) {
            self.flags &= ~0x18;
            if (self.kind == 4 || self.kind == 1)
                playAction(this, 0, self.direction, animDir);
            else
                self.updateAnimation();
        } else if (oldSpeed == 0 && self.speed > 0) {
            if (self.kind == 4 || self.kind == 1)
                playAction(this, 39, self.direction, -1);
            else
                self.updateAnimation();
        }
        if (self.dirty2 || self.kind == 4)
            return;

        updateVelocity();
    }

    public final void setDirection(int direction) {
        if (self.direction == direction) {
            return;
        }
        self.direction = (byte) direction;
        // The shift binds looser than the minus, so this is (256 - direction * 16) << 8. Direction
        // 2 gives 224 << 8 = 57344.
        self.angle = 256 - (self.direction << 4) << 8;
        // Velocity is recomputed only while moving.
        if (self.speed > 0) {
            updateVelocity();
        }
        self.updateAnimation();
    }

    public final void reset() {
        this.drawPlayerOverlay = false;
        // These fields are static, so resetting one controller clears them for every controller.
        this.overlayAnim = this.overlayFrame = -1;
        this.exitState = 0;

        Game.effectOn = false;
        Game.mapReady = true;
        self.maxHealth = getMaxHealth();
        setModelAt(Game.fonts[self.modelId], self.posX, self.posY);
        resetStats();

        // Positions become 8-bit fixed point only here, after setModelAt has used the plain
        // values, so this step must stay after that call.
        self.posX = self.posX << 8;
        self.posY = self.posY << 8;
        self.boundCount = 1;

        this.mode = 0;
        setState(0);
        state[0] = 0;

        Game.spawnDone = true;

        self.item = 0;
        self.scriptSlot = -1;
        speeds[1] = 1792;

        self.boxOffsetX = 0;
        self.boxOffsetY = 0;
        self.boxWidth = 0;
        this.self.boxHeight = 0;
        followerSlots = new Actor[4];
    }

    public final void clearSlots() {
        for (byte i = 0; i < 4; i++)
            followerSlots[i] = null;
    }

    private void toggleSlot(Actor unit) {
        boolean placed = false;
        for (byte i = 0; i < 4; i++) {
            // A unit already held is cleared from its slot. It is then put in the first slot, in
            // slotOrder order, that was empty when checked, so it moves rather than leaves if such
            // a slot exists.
            if (followerSlots[slotOrder[i]] == unit) {
                followerSlots[slotOrder[i]] = null;
            } else if (followerSlots[slotOrder[i]] == null && !placed) {
                followerSlots[slotOrder[i]] = unit;
                unit.ctrl.followSlot = slotOrder[i];
                placed = true;
            }
        }
        // Offsets are recomputed only when the unit was placed.
        if (placed)
            unit.ctrl.computeOffsets();
    }

    private int countSlots() {
        int count = 0;
        // Before reset allocates the slots, the count is 0.
        if (followerSlots == null)
            return 0;

        for (int i = 0; i < 4; i++) {
            if (followerSlots[i] != null)
                count++;
        }
        return count;
    }

    private boolean isUnderCover(Actor unit) {
        if (inFlight) {
            return false;
        }
        Model model;
        Sprite sprite;
        if ((model = (sprite = self.sprite).model) == null) {
            return false;
        }

        short frameId = model.animStart[sprite.animIndex];
        int frameIdx = model.frameIndex(sprite.animIndex, 0) & 0xFF;
        int pointCount = Game.pointCount = model.pointCount(frameIdx);
        int[] pts = pointCount <= 0 ? null : model.getPoints(frameIdx, Game.pointBuf);
        pointCount = Game.pointCount;
        // Points 2 to 5 (pts[4] to pts[11]) are read below, so fewer than 6 points means no test.
        if (pointCount < 6)
            return false;

        for (int p = 0; p < pointCount; p++) {
            // Points are scaled by 10/9 with integer division, so 18 becomes 20 and 9 becomes 10.
            pts[p << 1] = pts[p << 1] * 10 / 9;
            pts[(p << 1) + 1] = pts[(p << 1) + 1] * 10 / 9;
        }
        // Frame flag bit 1 mirrors the points in x, and bit 2 mirrors them in y.
        if ((model.flipFlags[frameId] & 1) == 1) {
            for (int p = 0; p < pointCount; p++)
                pts[p << 1] = -pts[p << 1];
        }
        if ((model.flipFlags[frameId] & 2) == 2) {
            for (int p = 0; p < pointCount; p++)
                pts[(p << 1) + 1] = -pts[(p << 1) + 1];
        }
        int cornerTile;
        // Adding 128 before shifting rounds the fixed-point position to the nearest whole unit, so
        // 0x1280 gives 0x13. Each sampled tile must stand more than one level above the unit, and
        // its top three bits must be 224 or 32.
        int height0 = (cornerTile = Game.tileAt(Game.tileIndex((self.posX + 128 >> 8) + pts[4],
                (self.posY + 128 >> 8) + pts[5]))) & ~224;
        if (height0 <= unit.baseLevel + 1)
            return false;
        int tile;
        if (!((tile = cornerTile & 224) == 224 || tile == 32))
            return false;
        int height1 = (tile = Game.tileAt(Game.tileIndex((self.posX + 128 >> 8) + pts[6],
                (self.posY + 128 >> 8) + pts[7]))) & ~224;
        if (height1 <= unit.baseLevel + 1)
            return false;
        if (!((tile &= 224) == 224 || tile == 32))
            return false;
        int height2 = (tile = Game.tileAt(Game.tileIndex((self.posX + 128 >> 8) + pts[8],
                (self.posY + 128 >> 8) + pts[9]))) & ~224;
        if (height2 <= unit.baseLevel + 1)
            return false;
        if (!((tile &= 224) == 224 || tile == 32))
            return false;
        int height3 = (tile = Game.tileAt(Game.tileIndex((self.posX + 128 >> 8) + pts[10],
                (self.posY + 128 >> 8) + pts[11]))) & ~224;
        if (height3 <= unit.baseLevel + 1)
            return false;
        if (!((tile &= 224) == 224 || tile == 32))
            return false;

        // Midpoints are sampled only when the four corner heights differ. The centre tile is
        // always checked last.
        if (!(height0 == height1 && height0 == height2 && height0 == height3)) {
            int height4 = (tile = Game.tileAt(Game.tileIndex(
                    (self.posX + 128 >> 8) + (pts[4] >> 1), (self.posY + 128 >> 8) + (pts[5] >> 1))))
                    & ~0xE0;
            if (height4 <= unit.baseLevel + 1)
                return false;
            if (!((tile &= 0xE0) == 224 || tile == 32))
                return false;

            int height5 = (tile = Game.tileAt(Game.tileIndex(
                    (self.posX + 128 >> 8) + (pts[6] >> 1), (self.posY + 128 >> 8) + (pts[7] >> 1))))
                    & ~0xE0;
            if (height5 <= unit.baseLevel + 1)
                return false;
            if (!((tile &= 0xE0) == 224 || tile == 32))
                return false;

            int height6 = (tile = Game.tileAt(Game.tileIndex(
                    (self.posX + 128 >> 8) + (pts[8] >> 1), (self.posY + 128 >> 8) + (pts[9] >> 1))))
                    & ~0xE0;
            if (height6 <= unit.baseLevel + 1)
                return false;
            if (!((tile &= 0xE0) == 224 || tile == 32))
                return false;

            int height7 = (tile = Game.tileAt(Game.tileIndex(
                    (self.posX + 128 >> 8) + (pts[10] >> 1), (self.posY + 128 >> 8) + (pts[11] >> 1))))
                    & ~0xE0;
            if (height7 <= unit.baseLevel + 1)
                return false;
            if (!((tile &= 0xE0) == 224 || tile == 32))
                return false;
        }
        int heightC = (tile = Game.tileAt(Game.tileIndex((self.posX + 128 >> 8),
                (self.posY + 128 >> 8)))) & ~224;
        if (heightC <= unit.baseLevel + 1)
            return false;
        if (!((tile &= 224) == 224 || tile == 32))
            return false;
        return true;
    }

    public final void renderFrame() {
        Model model = self.sprite.model;
        // The frame and tag are reset before the pause check, so a paused frame still shows frame
        // 0.
        model.setPalette(0);
        model.setVariant(-1);
        if (Game.paused) {
            return;
        }

        if (mode == 6) {
            return;
        }
        if (Game.chasing && Game.mapType != 10) {
            // Tiles whose top three bits equal 64 (water) stop drawing for this frame while
            // chasing.
            if ((Game.tileAt(Game.tileIndex((self.posX + 128 >> 8), (self.posY + 128 >> 8))) & 0xE0) == 64) {
                return;
            }
            playAction(this, 17, self.direction, -1);
        }

        Sprite sprite = self.sprite;
        sprite.screenX = (this.self.posX + 128 >> 8) - Sprite.mapInfo[0][13];
        sprite.screenY = (self.posY + 128 >> 8) - Sprite.scrollY();
        model = self.sprite.model;
        model.setPalette(0);
        if (Game.effectOn && Game.effectActive && Game.stage != 30) {
            model = Game.iconModels[17];
            int effectId = Game.effectId;
            int frame = Game.tick % model.frameCountOf(effectId);
            model.drawFrame(Game.graphics, effectId, frame, self.sprite.screenX,
                    self.sprite.screenY, 0);
            if (Game.effectId == 0xC) {
                model = Game.fonts[2];
                model.setPalette(1);
                Game.drawText(Game.fonts[2], Game.getText(0x114A),
                        self.sprite.screenX, self.sprite.screenY - 85, 3);
            }
        }
        if (self == null || Game.missionIndex != -1
                && Game.missionType == 382
                && (Game.menuState == 0 || Game.menuState == 1)) {
            model = Game.iconModels[16];
            model.drawFrame(Game.graphics, 1, 0x03,
                    self.sprite.screenX, self.sprite.screenY, 0);
        }
        boolean hidden = Actor.isHidden(this.self);
        if (hidden && self.baseLevel != -1 && mode != 3) {
            model = self.sprite.model;
            int frame = model.paletteCount - 1;

            model.setPalette(frame);
            // The first hidden frame only sets hiddenFrameSkipped and returns, so nothing below is
            // drawn that frame.
            if (!hiddenFrameSkipped) {
                hiddenFrameSkipped = true;
                return;
            }
        }

        if ((this.self.flags & 0x400) == 1024 && !self.thrown) {
            if (timer > 1000) {
                self.flags &= ~0x400;
                Game.lastHitResult = 1;
            } else
                playAction(this, 17, self.direction, 1);
        }

        if ((mode != 2 && !hidden)
                || Actor.actionOf(self) == 5) {
            int offsetX = 0;
            if (mode == 7 && state[17] == 3) {
                if (target.posX < self.posX)
                    offsetX = -comboTable[(state[17] + 1) * stride + 2];
                else
                    offsetX = comboTable[(state[17] + 1) * stride + 2];
            }
            if (mode == 3) {
                int drop;
                // Below half progress the whole drop is used; from half on it is scaled by
                // progress / 65536. With progress 49152 and a drop of 8, that gives 6.
                if (progress < 32768)
                    drop = self.baseLevel - this.landingLevel;
                else
                    drop = progress * (self.baseLevel - landingLevel) / 65536;

                int iconSize;
                // A drop of 6 or more gives the large icon, 1 to 5 the medium one, and 0 or less
                // the small one.
                if (drop >= 6)
                    iconSize = 2;
                else if (drop > 0)
                    iconSize = 1;
                else
                    iconSize = 0;
                if (this.clampedDrop) {
                    drawShadow((self.posX + 128 >> 8)
                            - Sprite.mapInfo[0][13] + offsetX,
                            anchorY3 + deltaY - Sprite.scrollY(), this,
                            iconSize);
                } else if (this.pounceHit) {
                    int tile = Game.tileIndex(
                            (self.posX + 128 >> 8), (self.posY + 128 >> 8));
                    int ground;
                    // Ground is kept no higher than the unit's own level, so fall is never
                    // negative.
                    if ((ground = Game.tileAt(tile) & ~0xE0) > self.baseLevel) {
                        ground = self.baseLevel;
                    }
                    int fall;
                    if ((fall = this.self.baseLevel - ground) > 6) {
                        fall = 6;
                    }
                    // Each level of fall lowers the icon 8 pixels, so the capped fall of 6 puts it
                    // 48 pixels below the unit.
                    drop = (self.posY + 128 >> 8) + (fall << 4) / 2;
                    if (fall >= 6) {
                        iconSize = 2;
                    } else if (fall > 0) {
                        iconSize = 1;
                    } else {
                        iconSize = 0;
                    }
                    drawShadow((self.posX + 128 >> 8)
                            - Sprite.mapInfo[0][13] + offsetX,
                            drop - Sprite.scrollY(), this, iconSize);
                } else {
                    drawShadow((self.posX + 128 >> 8)
                            - Sprite.mapInfo[0][13] + offsetX,
                            (self.posY + 128 >> 8)
                                    - Sprite.scrollY(), this, iconSize);
                }
            } else if (mode != 12
                    && mode != 13
                    && Actor.actionOf(self) != 192) {
                drawShadow((self.posX + 128 >> 8)
                        - Sprite.mapInfo[0][13] + offsetX, (self.posY + 128 >> 8)
                        - Sprite.scrollY(), this, 0);
            }
        }
        if (hidden && self.baseLevel != -1) {
            int x = (self.posX + 128 >> 8) - Sprite.mapInfo[0][13];
            // tick & 3 bobs the marker by 0 to 3 pixels.
            int y = (self.posY + 128 >> 8)
                    - Sprite.scrollY()
                    + (Game.tick & 3);
            Game.graphics.setColor(0xFFFFFF);
            int[] xPoints = {x - 8, x + 8, x};
            int[] yPoints = {y, y, y + 8};
            Game.fillTriangle(Game.graphics, xPoints[0], yPoints[0], xPoints[1], yPoints[1], xPoints[2], yPoints[2]);
            Game.graphics.setColor(0x3C1359);
            Actor.drawTriangle(xPoints[0], yPoints[0],
                    xPoints[1], yPoints[1],
                    xPoints[2], yPoints[2]);
        }
        self.sprite.update();
        // In mode 11, captureTarget must be set.
        if (mode == 11 && captureTarget.kind == 3
                && captureProgress >= 12800) {
            showMessage(Game.getText(0x10A9));
        }
        if (Actor.actionOf(self) == 0xBE
                || Actor.actionOf(self) == 0xBF) {
            model = Game.iconModels[17];
            int frame = Game.tick % model.frameCountOf(0x14);
            if (Actor.actionOf(self) == 0xBE) {
                model.drawFrame(Game.graphics, 0x14, frame, self.sprite.screenX,
                        self.sprite.screenY, 0x0);
            } else {
                model.drawFrame(Game.graphics, 0x14, frame, self.sprite.screenX,
                        self.sprite.screenY, 0x1);
            }
        }
        self.fillHitBoxes();
        if (mode != 3 && mode != 12 && !hidden) {
            model = self.sprite.model;
            if (self.sprite.animIndex != -1) {
                int frame = model.frameIndex(self.sprite.animIndex, self.sprite.animFrame);
                self.draw(model);
                self.computeBounds(model, frame,
                        model.flipFlagsAt(self.sprite.animIndex,
                                self.sprite.animFrame));
            }
        }

        UnitController ctrl = this;
        switch (ctrl.mode) {
            case 4:
            case 5:
                model = ctrl.self.sprite.model;
                int frame = model.frameIndex(ctrl.self.sprite.animIndex,
                        ctrl.self.sprite.animFrame);
                int subPtCount = Game.pointCount = model.pointCount(frame);
                int[] subPts = subPtCount <= 0 ? null : model.getPoints(frame,
                        Game.pointBuf);
                subPtCount = Game.pointCount;
                if (subPtCount < 2) {
                    ctrl.lastAnimFrame = -1;
                } else {
                    // Particles spawn only when the animation frame changes, not on every call.
                    if (frame != ctrl.lastAnimFrame) {
                        ctrl.lastAnimFrame = frame;

                        for (int p = 0; p < subPtCount; p++) {
                            subPts[p << 1] += (ctrl.self.posX + 128 >> 8);
                            subPts[(p << 1) + 1] += (ctrl.self.posY + 128 >> 8);
                        }

                        int spawnX = subPts[2];
                        int spawnY = subPts[3];
                        int floorY = subPts[1];
                        byte direction = ctrl.self.direction;
                        if (particles != null) {
                            // particles is a ring buffer. Once full, new particles overwrite the
                            // oldest.
                            if (nextParticle >= particles.length) {
                                nextParticle %= particles.length;
                            }

                            if (particles[nextParticle] == null) {
                                particles[nextParticle] = new int[7];
                            }

                            particles[nextParticle][0] = spawnX;
                            particles[nextParticle][1] = spawnY;
                            // Both speeds are negated so particles start up and to the left, in
                            // 1/256-pixel units.
                            particles[nextParticle][2] = Game.randomRange(256, 512);
                            particles[nextParticle][3] = Game.randomRange(512, 700);
                            particles[nextParticle][2] = -particles[nextParticle][2];
                            particles[nextParticle][3] = -particles[nextParticle][3];
                            particles[nextParticle][4] = spawnX
                                    - (ctrl.self.posX + 128 >> 8);
                            particles[nextParticle][5] = spawnY
                                    - (ctrl.self.posY + 128 >> 8);
                            particles[nextParticle][6] = floorY;
                            // Direction 2 mirrors the particle about the unit. A unit at 100 with
                            // spawn 110 puts it at 90 and flips its x speed.
                            if (direction == 2) {
                                particles[nextParticle][0] -= 2 * particles[nextParticle][4];
                                particles[nextParticle][2] = -particles[nextParticle][2];
                            }
                            nextParticle++;
                        }
                    }
                }
        }

        for (int p = 0; p < particles.length; p++) {
            if (particles[p] != null) {
                int velX = particles[p][2];
                int velY = particles[p][3];
                // Speeds are rounded from 1/256 pixels. Adding 256 below is a pull of one pixel
                // per tick downward.
                particles[p][0] += velX + 128 >> 8;
                particles[p][1] += velY + 128 >> 8;
                particles[p][3] += 256;
                if (particles[p][1] >= particles[p][6]) {
                    particles[p][1] = particles[p][6];
                    // On landing the vertical speed is reversed and cut to a third, and the
                    // particle is dropped once that leaves 512 or less. For example, 1200 becomes
                    // -400 and the particle goes.
                    particles[p][3] = -particles[p][3] / 3;
                    if (Math.abs(particles[p][3]) <= 512) {
                        if (particles != null && particles[p] != null) {
                            particles[p] = null;
                        }
                    }
                }
            }
        }

        Game.graphics.setColor(0xFEB121);

        for (int p = 0; p < particles.length; p++) {
            if (particles[p] != null) {
                int x = particles[p][0] - 1
                        - Sprite.mapInfo[0][13];
                int y = particles[p][1] - 1 - Sprite.scrollY();
                // Alternating 2x1 and 1x2 dots each tick makes the particles flicker.
                if ((Game.tick & 1) == 0) {
                    Game.graphics.fillRect(x, y, 2, 1);
                } else {
                    Game.graphics.fillRect(x, y, 1, 2);
                }
            }
        }
    }

    public static void releaseUnit(Actor unit) {
        boolean flagged = (unit.flags & 0x800) != 0;
        Game.playSound(1, 21, false);
        // The unit is read for the effect and the camera before recycle, which must stay after
        // these reads.
        Game.collectItem(unit.sprite.animIndex, unit.ctrl.speeds[2], flagged);

        Game.stats.add(14, 1);
        Game.lastPickupX = (unit.posX + 128 >> 8);
        Game.lastPickupY = (unit.posY + 128 >> 8);

        // Only units with a spawnId of 0 or more are removed from the game.
        if (unit.spawnId >= 0) {
            Game.removeSpawn(unit);
        }
        unit.recycle();

        if (Game.missionType == 348
                && Game.missionTarget == unit) {
            Game.missionTarget = null;
            Game.clearSelection();
        }
    }
   private int stateTimer;
   private int stateCounter;
   private static PathFinder renderer;

   /**
    * Moves self one step along dx and dy, testing tiles, other actors and zone obstacles; a
    * blocked step may retry in a new direction.
    */
   private void walkTowards(int dx, int dy) {
      int zone;
      retry:
      while(true) {
         // Three failed tries end the walk and reset the counter for the next call.
         if(this.moveAttempts >= 3) {
            this.moveAttempts = 0;
            return;
         }

         // Positions are fixed point with 8 fractional bits; adding 128 before >> 8 rounds to the
         // nearest tile, e.g. posX 640 (2.5 tiles) gives tile 3.
         int startTile = Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
         int startInfo = Game.tileAt(startTile);
         // A blocked step puts the actor back at its home position, not where this call started.
         int restoreX = this.self.homeX;
         int restoreY = this.self.homeY;
         // The start tile is kept for the ramp test, which asks whether the actor began on a ramp
         // at its own level.
         this.currentTile = startInfo;
         int stepX;
         int stepY;
         if(dx != 0 && dy != 0) {
            // diagonal moves scale each axis by its own angle factor
            stepX = (int)((long)walkSpeedX * Game.cos(EIGHTH_TURN) + 128L >> 8) * Game.frameTime + 128 >> 8;
            stepY = (int)((long)walkSpeedY * Game.cos(Game.quarterTurn - EIGHTH_TURN) + 128L >> 8) * Game.frameTime + 128 >> 8;
         } else {
            // The base speed is scaled by frameTime/256 with rounding, e.g. 6656 * 128 + 128 >> 8
            // = 3328; at frameTime 256 it stays 6656.
            stepX = walkSpeedX * Game.frameTime + 128 >> 8;
            stepY = walkSpeedY * Game.frameTime + 128 >> 8;
         }

         // Fast movement doubles the step and also skips the tile blocking tests below.
         if(Game.fastMove) {
            stepX <<= 1;
            stepY <<= 1;
         }

         this.followSlope();
         this.self.posX += dx * stepX;
         this.self.posY += dy * stepY;
         this.self.updateBoundsSize();
         this.self.updateBoundsPosition();
         // keep the actor inside the map
         if(this.self.bounds[0] < 0) {
            this.self.posX -= this.self.bounds[0];
         }

         if(this.self.bounds[1] < 0) {
            this.self.posY -= this.self.bounds[1];
         }

         int mapWidth = Sprite.mapInfo[0][5] << 8;
         int mapHeight = Sprite.mapInfo[0][6] << 8;
         // The clamp pushes back by exactly the overshoot, e.g. a box edge 300 past mapWidth moves
         // posX back 300.
         if(this.self.bounds[2] > mapWidth) {
            this.self.posX -= this.self.bounds[2] - mapWidth;
         }

         if(this.self.bounds[3] > mapHeight) {
            this.self.posY -= this.self.bounds[3] - mapHeight;
         }

         this.self.updateBoundsSize();
         this.self.updateBoundsPosition();
         this.self.fillHitBoxes();
         // The front point sits half the actor's width or height ahead of its position in the
         // direction of travel.
         int frontX = this.self.posX + (dx * this.self.boundW[0] >> 1);
         int frontY = this.self.posY + (dy * this.self.boundH[0] >> 1);
         // The front tile row must be 32 or more, not just 0 or more, to count as inside the map.
         boolean outOfMap = !(frontX + 128 >> 8 >= 0 && (frontY + 128 >> 8) - 32 >= 0 && frontX + 128 >> 8 < Sprite.mapInfo[0][5] && frontY + 128 >> 8 < Sprite.mapInfo[0][6]);
         // three sample points along the leading edge
         if(dx != 0 && dy == 0) {
            sampleX[0] = sampleX[1] = sampleX[2] = this.self.posX + (dx * this.self.boundW[0] >> 1);
            sampleY[0] = this.self.posY;
            sampleY[1] = this.self.boundY[0];
            sampleY[2] = this.self.boundY[0] + this.self.boundH[0];
         } else if(dx == 0 && dy != 0) {
            sampleY[0] = sampleY[1] = sampleY[2] = this.self.posY + (dy * this.self.boundH[0] >> 1);
            sampleX[0] = this.self.posX;
            sampleX[1] = this.self.boundX[0];
            sampleX[2] = this.self.boundX[0] + this.self.boundW[0];
         } else {
            sampleX[0] = this.self.posX + (dx * this.self.boundW[0] >> 1);
            sampleY[0] = this.self.posY + (dy * this.self.boundH[0] >> 1);
            sampleX[1] = this.self.posX;
            sampleY[1] = sampleY[0];
            sampleX[2] = sampleX[0];
            sampleY[2] = this.self.posY;
         }

         sampleIndex[0] = Game.tileIndex(sampleX[0] + 128 >> 8, sampleY[0] + 128 >> 8);
         sampleIndex[1] = Game.tileIndex(sampleX[1] + 128 >> 8, sampleY[1] + 128 >> 8);
         sampleIndex[2] = Game.tileIndex(sampleX[2] + 128 >> 8, sampleY[2] + 128 >> 8);
         sampleTile[0] = Game.tileAt(sampleIndex[0]);
         sampleTile[1] = Game.tileAt(sampleIndex[1]);
         sampleTile[2] = Game.tileAt(sampleIndex[2]);
         // -225 equals ~224, so this strips bits 5 to 7 of the tile info and keeps the level; the
         // tests below read those same bits with & 224 as a tile kind (64, 128 or 192).
         sampleLevel[0] = sampleTile[0] & -225;
         sampleLevel[1] = sampleTile[1] & -225;
         sampleLevel[2] = sampleTile[2] & -225;
         // The hint shows for 2500 ms and is cleared on the first step that no longer hits.
         if(this.hitTest(this.self.posX, this.self.posY)) {
            Game.hintVisible = true;
            Game.hintText = Game.getText(5754);
            Game.showMessage(Game.fonts[2], Game.fonts[2].wrapText(Game.hintText, 230), -1);
            Game.hintStart = Game.currentTime;
            Game.hintDuration = 2500;
         } else if(Game.hintVisible) {
            Game.hintVisible = false;
            Game.hintText = "";
         }

         int tileHere = Game.tileAt(Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8));
         boolean blocked0;
         boolean blocked1;
         boolean blocked2;
         // On a ramp but below its level, a sample passes if it is at the actor's level, or is a
         // ramp when the start tile was not a ramp at the actor's own level; elsewhere on a ramp
         // any level change blocks. Off a ramp, ramp samples never block.
         if(Game.isRamp(tileHere)) {
            if(this.self.baseLevel < (tileHere & -225)) {
               boolean sameLevelStart = Game.isRamp(this.currentTile) && (this.currentTile & -225) == this.self.baseLevel;
               blocked0 = !(Game.isRamp(sampleTile[0]) && !sameLevelStart || this.self.baseLevel == sampleLevel[0]);
               blocked1 = !(Game.isRamp(sampleTile[1]) && !sameLevelStart || this.self.baseLevel == sampleLevel[1]);
               blocked2 = !(Game.isRamp(sampleTile[2]) && !sameLevelStart || this.self.baseLevel == sampleLevel[2]);
            } else {
               blocked0 = sampleLevel[0] != this.self.baseLevel;
               blocked1 = sampleLevel[1] != this.self.baseLevel;
               blocked2 = sampleLevel[2] != this.self.baseLevel;
            }
         } else {
            blocked0 = !Game.isRamp(sampleTile[0]) && this.self.baseLevel != sampleLevel[0];
            blocked1 = !Game.isRamp(sampleTile[1]) && this.self.baseLevel != sampleLevel[1];
            blocked2 = !Game.isRamp(sampleTile[2]) && this.self.baseLevel != sampleLevel[2];
         }

         if(!Game.fastMove && (blocked0 || blocked1 || blocked2 || outOfMap || (tileHere & 224) == 128 || (sampleTile[0] & 224) == 64 || (sampleTile[1] & 224) == 64 || (sampleTile[2] & 224) == 64 || (tileHere & 224) == 192)) {
            // Only hard blocks enter here: a rise of more than one level at any sample, a drop of
            // more than one at sample 0 (ignored while baseLevel is -1), leaving the map, or the
            // listed tile kinds. A one-level change falls through and adopts sample 0's level.
            if((sampleLevel[0] > this.self.baseLevel + 1 || sampleLevel[1] > this.self.baseLevel + 1 || sampleLevel[2] > this.self.baseLevel + 1 || sampleLevel[0] < this.self.baseLevel - 1) && this.self.baseLevel != -1 || outOfMap || (tileHere & 224) == 128 || (sampleTile[0] & 224) == 64 || (sampleTile[1] & 224) == 64 || (sampleTile[2] & 224) == 64 || (tileHere & 224) == 192) {
               if(mode != 5 && Game.missionIndex >= 0 && (Game.missionType == 356 || Game.missionType == 355) && !Game.scriptBusy) {
                  this.aimTarget = pickTarget(this.self, false, false);
                  this.aimTime = 0;
                  if(this.aimTarget != null && (this.state[0] == 3 || this.state[0] == 5)) {
                     pendingTarget = pickTarget(this.self, true, false);
                     this.altAimTime = 0;
                  }
               }

               if(this.snapToPath(this.self.posX, this.self.posY)) {
                  Game.triggerEvent((byte)5, (byte)1);
                  return;
               }

               if(this.redirectOnWall(startTile, dy)) {
                  return;
               }

               if(Math.abs(dx) != Math.abs(dy) && this.tryJump(startTile, dx, dy)) {
                  if(this.dropWait == -1) {
                     return;
                  }
               } else {
                  this.dropWait = -1;
               }

               // In mode 19 a blocked unit never slides or turns; it just goes home.
               if(mode == 19) {
                  this.climbWait = -1;
                  this.self.posX = restoreX;
                  this.self.posY = restoreY;
                  return;
               }

               // Only the first try may hand over to mode 2 with the current direction; while the
               // climb is still being counted the unit just goes home.
               if(this.tryClimb(startTile, dx, dy) && this.moveAttempts == 0) {
                  if(this.climbWait == -1) {
                     this.dirX = dx;
                     this.dirY = dy;
                     this.setState(2);
                     return;
                  }

                  this.self.posX = restoreX;
                  this.self.posY = restoreY;
                  return;
               }

               this.climbWait = -1;
               int movedX = this.self.posX;
               int movedY = this.self.posY;
               this.self.posX = restoreX;
               this.self.posY = restoreY;
               // Retries from home toward a sample point, at most three tries, and only while no
               // slide is active.
               if(this.moveAttempts < 3 && this.dropWait == -1) {
                  ++this.moveAttempts;
                  // steer towards the sample point that was free
                  int sample = blocked1?2:1;
                  // dx and dy become the sign of the offset from the moved position to that point,
                  // so each is -1, 0 or 1.
                  dx = sampleX[sample] - movedX > 0?1:(sampleX[sample] - movedX == 0?0:-1);
                  dy = sampleY[sample] - movedY > 0?1:(sampleY[sample] - movedY == 0?0:-1);
                  continue;
               }

               return;
            }

            this.self.baseLevel = sampleLevel[0];
         }

         this.climbWait = -1;
         Actor other = Actor.headObject;

         while(other != null) {
            // Next is read before other is handled, because other may be recycled below and the
            // walk must still go on.
            Actor next = other.next;
            // 110 << 8 puts the radius in the same fixed point as positions; units two or more
            // levels apart are ignored.
            if(other != Game.player && this.self.approxDistance(other) <= 110 << 8 && Math.abs(this.self.baseLevel - other.baseLevel) < 2) {
               if(other.kind == 7) {
                  this.self.refreshBounds();
                  other.refreshBounds();
                  if(Actor.overlaps(this.self, other, false)) {
                     boolean flagged = (other.flags & 2048) != 0;
                     Game.playSound(2, 44, false);
                     Game.collectItem(other.sprite.animIndex, other.ctrl.speeds[2], flagged);
                     Game.stats.add(14, 1);
                     Game.lastPickupX = other.posX + 128 >> 8;
                     Game.lastPickupY = other.posY + 128 >> 8;
                     // A spawn record is removed only when spawnId is 0 or more; if the item was
                     // the mission target, the mission moves on.
                     if(other.spawnId >= 0) {
                        Game.removeSpawn(other);
                     }

                     other.recycle();
                     if(Game.missionType == 348 && Game.missionTarget == other) {
                        Game.missionTarget = null;
                        Game.advanceMission();
                     }
                  }
               } else if(other.kind != 5 && other.kind != 4) {
                  if((other.kind == 2 || other.kind == 3) && Math.abs(other.baseLevel - this.self.baseLevel) < 2) {
                     if(other.kind == 6 && (other.flags & 3) == 3) {
                        if(other.ctrl.carType == 11 || other.ctrl.carType == 13) {
                           other = other.next;
                           continue;
                        }

                        other.updateBoundsSize();
                        other.updateBoundsPosition();
                     }

                     this.self.refreshBounds();
                     if(Actor.overlaps(this.self, other, true)) {
                        other.ctrl.contactCount++;
                        this.self.posX = restoreX;
                        this.self.posY = restoreY;
                        // The push test runs only once repeated contact has brought the other
                        // unit's contactCount to 7; a pass without contact resets it to 0 below.
                        if(other.ctrl.contactCount >= 7) {
                           this.dirX = dx;
                           this.dirY = dy;
                           if(mode != 19) {
                              // check whether the other unit can be pushed out of the way
                              boolean canPush;
                              if(other.ctrl.carType != 11 && other.ctrl.carType != 13) {
                                 int savedX = this.self.posX;
                                 int savedY = this.self.posY;
                                 int savedLevel = this.self.baseLevel;
                                 int originInfo = Game.tileAt(Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8));
                                 int step = 0;

                                 // Probes forward in steps of 1 << 11 (8 tiles) for up to 25 steps
                                 // until clear of the other unit. The first clear spot becomes
                                 // destX/destY. The push is refused if that spot or the one a step
                                 // beyond climbs a step, is blocked (Actor.isBlocked) or touches an actor
                                 // (findCollision).
                                 while(true) {
                                    if(step >= 25) {
                                       this.self.posX = savedX;
                                       this.self.posY = savedY;
                                       this.self.baseLevel = savedLevel;
                                       canPush = false;
                                       break;
                                    }

                                    this.self.posX += this.dirX << 11;
                                    this.self.posY += this.dirY << 11;
                                    // The corners too: isBlocked and findCollision below test them.
                                    this.self.refresh();
                                    if(!Actor.overlaps(this.self, other, false)) {
                                       int probeInfo = Game.tileAt(Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8));
                                       if(Game.isStep(probeInfo) && Game.isStep(originInfo) && (probeInfo & -225) > (originInfo & -225) || Actor.isBlocked(this.self, false)) {
                                          canPush = false;
                                          break;
                                       }

                                       if(findCollision(this, Actor.headObject, false) != null) {
                                          canPush = false;
                                          break;
                                       }

                                       this.destX = this.self.posX;
                                       this.destY = this.self.posY;
                                       this.self.posX += this.dirX << 11;
                                       this.self.posY += this.dirY << 11;
                                       probeInfo = Game.tileAt(Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8));
                                       if(Game.isStep(probeInfo) && Game.isStep(originInfo) && (probeInfo & -225) > (originInfo & -225) || Actor.isBlocked(this.self, false)) {
                                          canPush = false;
                                          break;
                                       }

                                       if(findCollision(this, Actor.headObject, false) != null) {
                                          canPush = false;
                                          break;
                                       }

                                       // Acceptance undoes the probe's changes to position and
                                       // level.
                                       this.self.posX = savedX;
                                       this.self.posY = savedY;
                                       this.self.baseLevel = savedLevel;
                                       canPush = true;
                                       break;
                                    }

                                    ++step;
                                 }
                              } else {
                                 canPush = false;
                              }

                              if(canPush) {
                                 this.setState(1);
                                 other.ctrl.contactCount = 0;
                                 Game.playSound(2, 46, false);
                                 return;
                              }
                           }

                           this.self.posX = restoreX;
                           this.self.posY = restoreY;
                        }

                        return;
                     }

                     other.ctrl.contactCount = 0;
                  }
               } else if(frontX <= other.boundX[0] + other.boundW[0] && frontX >= other.boundX[0] && frontY <= other.boundY[0] + other.boundH[0] && frontY >= other.boundY[0] && other.ctrl.state[3] != 2 && other.ctrl.state[3] != 44) {
                  this.self.posX = restoreX;
                  this.self.posY = restoreY;
                  // An idle kind-4 unit without flag 32 is switched to state 46 by this contact
                  // and counted in the alarm stats.
                  if(other.kind == 4 && other.ctrl.state[3] == 0 && (other.flags & 32) != 32) {
                     other.ctrl.setState(46, this.self);
                     Game.alarmStats.add(3, 1);
                     other.ctrl.orderTimer = 0;
                  }

                  if(Game.missionIndex != -1 && Game.missionType == 345 && !Game.messageShown && other == Game.missionTarget) {
                     Game.messageId = 5713;
                     Game.showMessage();
                  }

                  // turn and try another direction
                  if(this.moveAttempts < 2) {
                     ++this.moveAttempts;
                     if(dx != 0 && dy != 0) {
                        dy = 0;
                        continue retry;
                     }

                     if(dx != 0) {
                        dy = dx;
                        dx = 0;
                        continue retry;
                     }

                     if(dy != 0) {
                        dx = -dy;
                        dy = 0;
                     }

                     continue retry;
                  }

                  return;
               }

               other = next;
               continue;
            }

            other = other.next;
         }

         // With no zone here or no obstacleBuckets table, the obstacle pass is skipped.
         if((zone = Game.cellIndexOf(this.self.posX, this.self.posY)) < 0 || Actor.obstacleBuckets == null) {
            break;
         }

         this.self.refreshBounds();
         Actor obstacle = Actor.obstacleBuckets[zone];

         while(obstacle != null) {
            // Flag-256 obstacles below level 0 or owned by another team are ignored, unless
            // everything is unlocked or no team is active.
            if((obstacle.flags & 256) == 256 && (obstacle.baseLevel < 0 || obstacle.ctrl.owner != -1 && obstacle.ctrl.owner != Game.missionIndex) && !Game.unlockAll && Game.missionIndex != -1) {
               obstacle = obstacle.next;
               continue;
            }

            // Overlapping a same-level flag-256 obstacle ends the move without putting the actor
            // back.
            if(this.self.baseLevel == obstacle.baseLevel && (obstacle.flags & 256) == 256 && Actor.overlaps(this.self, obstacle, true)) {
               return;
            }

            // A front point inside the obstacle's corner box, within two levels, blocks only when
            // letsPass returns false.
            if(frontX >= obstacle.corners[0] << 8 && frontX <= obstacle.corners[4] << 8 && frontY >= obstacle.corners[1] << 8 && frontY <= obstacle.corners[5] << 8 && Math.abs(this.self.baseLevel - obstacle.baseLevel) <= 2 && !obstacle.letsPass(this.self)) {
               this.self.posX = restoreX;
               this.self.posY = restoreY;
               if(this.moveAttempts < 2) {
                  ++this.moveAttempts;
                  // Unlike the actor case, a diagonal with dx == dy is not flattened here but
                  // turned by the next branch, e.g. (1,1) becomes (0,1).
                  if(dx != 0 && dy != 0 && dx != dy) {
                     dy = 0;
                     continue retry;
                  }

                  if(dx != 0) {
                     dy = dx;
                     dx = 0;
                     continue retry;
                  }

                  if(dy != 0) {
                     dx = -dy;
                     dy = 0;
                  }

                  continue retry;
               }

               return;
            }

            obstacle = obstacle.next;
         }

         break;
      }

      if(zone >= 0 && Game.zoneItemCounts != null) {
         for(int item = 0; item < Game.zoneItemCounts[zone]; ++item) {
            if(Game.isZoneItemActive(zone, item) && this.self.approxDistanceToPoint(Game.zoneItemX(zone, item) << 8, Game.zoneItemY(zone, item) << 8) <= 110 << 8) {
               Game.collectZoneItem(zone, item);
            }
         }
      }

      Game.markTile(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
      this.self.speed = walkSpeedX;
   }
    private static boolean pendingInRange = false;
    private static short[][] valueGrid = new short[15][7];
    /**
     * Starts at -1, until set; 0 means not following. The values 1, 2 and 3 are written during the
     * follow sequence. It is set to 4 while a grab holds the unit and to 1 when the grab times out.
     */
    private byte followState = -1;
    private static Actor[] actorSlots = null;
    static Sprite[] sprites = new Sprite[32];
    private static PathFinder resources;
    private static byte[] slotBytes = new byte[6];
    public static boolean optionEnabled = false;
    public static boolean optionLocked = false;
    private static boolean pendingReset = false;

    private static Actor pickTarget(Actor actor, boolean secondary, boolean alternate) {
        if (actor.ctrl.state[0] == 0)
            actor.ctrl.aimTarget = null;
        Actor best = actor.ctrl.aimTarget;
        if (secondary)
            best = pendingTarget;
        if (alternate)
            best = pendingTarget;
        // A stored target is dropped if it is kind 6, dead, small, in state 2 or following in
        // state 4. A dropped pendingTarget is cleared only on the secondary path; every other path
        // clears aimTarget, including the alternate one.
        if (best != null && (best.kind == 6 || best.health <= 0 || best.thrown || best.ctrl.state[3] == 2 || best.ctrl.followState == 4)) {
            best = null;
            if (secondary)
                pendingTarget = null;
            else
                actor.ctrl.aimTarget = null;
        }
        int x = actor.posX;
        int y = actor.posY;
        int dir = actor.direction;
        // Kind 2 stores direction four times larger, so it is scaled back to 0..3 here.
        if (actor.kind == 2)
            dir = actor.direction / 4;
        int bestDist;
        if (best != null)
            bestDist = actor.approxDistance(best);
        else
            bestDist = ScreenMetrics.halfScreenHeight << 8;
        if (mode == 9 && bestDist < 7360 << 2) {
            bestDist = Game.viewH << 8;
            actor.ctrl.aimTarget = null;
            best = null;
        }
        for (Actor candidate = Actor.headObject; candidate != null; candidate = candidate.next)
        {
            // These are recomputed on every pass because best can change inside the loop.
            boolean bestSpecial = best != null && (best.ctrl.state[3] >= 27 && best.ctrl.state[3] <= 47 && best.ctrl.state[3] != 36);
            boolean bestPriority = best != null && (bestSpecial || (best.flags & 0x20) != 0 && Game.alertLevel > 0);
            if (candidate.ctrl == null || candidate == Game.player || candidate == Game.escort || candidate.kind == 6 || candidate.kind == 5 || candidate.kind == 7 || (secondary && candidate == Game.player.ctrl.aimTarget) || (alternate && candidate == Game.player.ctrl.aimTarget) || (alternate && candidate == pendingTarget) || candidate.ctrl.state[3] == 3 || candidate.ctrl.state[3] == 2 || candidate.ctrl.state[3] == 44 || candidate.ctrl.state[3] == 43 || candidate.thrown || (candidate.flags & 0x20) == 32 && candidate.ctrl.state[3] == 7 || (candidate.flags & 0x800000) == 0x800000 || (candidate.flags & 0x1000) == 4096 || (candidate.ctrl != null && candidate.ctrl.followState == 4) || (candidate.flags & 0x40000000) == 0x40000000)
                continue;
            // An unarmed actor only considers candidates within one baseLevel of it that it can
            // move to.
            if (actor.ctrl.state[0] == 0 && (Math.abs(actor.baseLevel - candidate.baseLevel) > 1 || !actor.ctrl.canStepTo(candidate.posX + 128 >> 8, candidate.posY + 128 >> 8, false)))
                continue;
            // The candidate must lie on the side the actor faces (0 = larger x, 2 = smaller x, 1 =
            // smaller y, 3 = larger y). Modes 5, 6, 7 and 9 drop this facing test.
            if ((dir == 2 && candidate.posX < x) || (dir == 1 && candidate.posY < y) || (dir == 0 && candidate.posX > x) || (dir == 3 && candidate.posY > y) || mode == 7 || mode == 5 || mode == 9 || mode == 6)
            {
                // Distance is measured from the player, not from the searching actor. In mode 9
                // anything closer than 7360 << 2 = 29440 is skipped, matching the reset of the
                // starting target above.
                int dist = candidate.approxDistance(Game.player);
                if (mode == 9 && dist < 7360 << 2)
                    continue;
                boolean bestIsVehicle = false;
                boolean candidateHigherRank = false;
                boolean candidateAlerted = false;
                boolean candidateSpecial = false;
                boolean candidateHostile = false;
                boolean candidatePriority = (candidate.ctrl.state[3] >= 27 && candidate.ctrl.state[3] <= 47 && candidate.ctrl.state[3] != 36);
                candidatePriority = candidatePriority || ((candidate.flags & 0x20) != 0 && Game.alertLevel > 0);
                if (best != null && !bestPriority)
                {
                    bestIsVehicle = ((best.kind == 2 || best.kind == 3) && (candidate.kind != 2 && candidate.kind != 3));
                    candidateHigherRank = best.ctrl.state[0] < candidate.ctrl.state[0];
                    candidateHostile = (best.flags & 0x800) == 0 && (candidate.flags & 0x800) != 0;
                    candidateAlerted = (best.flags & 0x20) == 0 && (candidate.flags & 0x20) != 0 && Game.alertLevel > 0;
                    candidateSpecial = !(best.ctrl.state[3] >= 27 && best.ctrl.state[3] <= 34) && (candidate.ctrl.state[3] >= 27 && candidate.ctrl.state[3] <= 34);
                }
                // For an armed actor (state[0] != 0), a candidate it can see is taken on rank
                // alone, ignoring distance. The order is priority state, then the 0x800 flag, then
                // states 27..34, then the 0x20 alert, then a higher state[0], and last a
                // non-vehicle over a vehicle. Each later test only applies when the earlier flags
                // match.
                if (actor.ctrl.state[0] != 0 && (Game.isOnScreen(candidate.posX, candidate.posY) || Game.hasLineOfSight(actor.posX, actor.posY, candidate.posX, candidate.posY)) && best != null && ((candidatePriority && !bestPriority) || candidateHostile || (candidateSpecial && (best.flags & 0x800) == (candidate.flags & 0x800)) || (candidateAlerted && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20)) || (candidateHigherRank && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20) && (best.ctrl.state[3] < 27 || best.ctrl.state[3] > 34) && (candidate.ctrl.state[3] < 27 || candidate.ctrl.state[3] > 34)) || (bestIsVehicle && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20) && (best.ctrl.state[3] < 27 || best.ctrl.state[3] > 34) && (candidate.ctrl.state[3] < 27 || candidate.ctrl.state[3] > 34) && best.ctrl.state[0] == candidate.ctrl.state[0])))
                {
                    best = candidate;
                    bestDist = dist;
                } else
                {
                    if (best != null && !candidatePriority)
                    {
                        boolean bestHostileOnly = (candidate.flags & 0x800) == 0 && (best.flags & 0x800) != 0;
                        boolean bestAlertedOnly = (candidate.flags & 0x20) == 0 && (best.flags & 0x20) != 0 && Game.alertLevel > 0;
                        boolean bestHigherRank = candidate.ctrl.state[0] < best.ctrl.state[0];
                        boolean candidateIsVehicle = (candidate.kind == 2 || candidate.kind == 3) && best.kind != 2 && best.kind != 3;
                        boolean bestSpecialOnly = !(candidate.ctrl.state[3] >= 27 && candidate.ctrl.state[3] <= 34) && best.ctrl.state[3] >= 27 && best.ctrl.state[3] <= 34;
                        // the current target still outranks this candidate
                        if (bestHostileOnly || (bestSpecialOnly && (best.flags & 0x800) == (candidate.flags & 0x800)) || (bestAlertedOnly && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20)) || (bestHigherRank && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20) && (best.ctrl.state[3] < 27 || best.ctrl.state[3] > 34) && (candidate.ctrl.state[3] < 27 || candidate.ctrl.state[3] > 33)) || (candidateIsVehicle && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20) && (best.ctrl.state[3] < 27 || best.ctrl.state[3] > 34) && (candidate.ctrl.state[3] < 27 || candidate.ctrl.state[3] > 34) && best.ctrl.state[0] == candidate.ctrl.state[0]))
                            continue;
                    }
                    // A candidate exactly on the player (dist 0) is never picked on distance.
                    // Visibility here is checked from the player's position, not the actor's.
                    if (dist > 0 && dist < bestDist && (Game.isOnScreen(candidate.posX, candidate.posY) || Game.hasLineOfSight(Game.player.posX, Game.player.posY, candidate.posX, candidate.posY)))
                    {
                        // A priority target can only be replaced on distance by another priority
                        // candidate.
                        if (!bestPriority || candidatePriority)
                        {
                            best = candidate;
                            bestDist = dist;
                        }
                    }
                }
            }
        }

        // Secondary search falls back to the player's target. It also prefers that target when it
        // is attackable and the found one is not.
        if (secondary)
        {
            if (best == null)
                best = Game.player.ctrl.aimTarget;
            else
            if (!isAttackable(best) && isAttackable(Game.player.ctrl.aimTarget))
                best = Game.player.ctrl.aimTarget;
        } else
        if (alternate)
        {
            // Alternate search keeps its result if that result is attackable or pendingTarget is
            // not. Otherwise it uses pendingTarget, or the player's target when pendingTarget is
            // null.
            if (best != null && (isAttackable(best) || !isAttackable(pendingTarget)))
                ;
            else
            if (pendingTarget != null)
                best = pendingTarget;
            else
                best = Game.player.ctrl.aimTarget;
        } else
        if (best != null && Game.player.kind == 1 && mode == 5 && (!wasWalking || (Game.player.flags & 0x18) == 24))
            Game.player.ctrl.aimAt(best);
        return best;
    }

    /**
     * Null is not attackable, and kinds 2 and 3 never are, whatever their flags.
     */
    private static boolean isAttackable(Actor actor) {
        return actor != null && actor.kind != 2 && actor.kind != 3 && (actor.flags & 0x800) != 0;
    }

    /**
     * Runs only while alertLevel is 0. The first alerted (0x20) actor that is not kind 2, not the
     * player and not casting advances the stage exactly once. Every such actor must have a ctrl.
     */
    private static void checkAlerts() {
        if (Game.alertLevel != 0)
            return;
        Actor actor = Actor.headObject;
        do
        {
            if (actor == null)
                break;
            if ((actor.flags & 0x20) == 32 && actor.kind != 2 && actor != Game.player && !actor.ctrl.isCasting())
            {
                advanceStage();
                break;
            }
            actor = actor.next;
        } while (true);
    }

    private void scatterEffect(int index, boolean isSpell)
    {
        // index is row-major over mapWidth, e.g. index = 3 * mapWidth + 5 gives row 3, column 5.
        int row = index / Game.mapWidth;
        int column = index - row * Game.mapWidth;
        int x;
        int y;
        if (isSpell)
        {
            // + binds tighter than << so the whole sum becomes fixed-point. Spell effects spread
            // around the tile corner with an offset of -32 plus randomRange(0, 64). Other effects
            // fall within randomRange(0, 16) of the corner.
            y = ((row << 4) + Game.randomRange(0, 64)) - 32 << 8;
            x = (column << 4) + Game.randomRange(0, 64) - 32 << 8;
        } else
        {
            y = (row << 4) + Game.randomRange(0, 16) << 8;
            x = (column << 4) + Game.randomRange(0, 16) << 8;
        }
        // Adding 128 before >> 8 rounds to the nearest whole unit rather than truncating.
        int tile = Game.tileIndex(x + 128 >> 8, y + 128 >> 8);
        Game.overLedge = false;
        // overLedge is shared game state. It is reset here so a stale value from an earlier shot
        // cannot pick the marker.
        if(!isSpell && (Game.tileAt(tile) & ~0xe0) == 31)
        {
            Game.overLedge = true;
        }

        boolean water = false;
        if((Game.tileAt(tile) & 0xe0) == 64)
        {
            water = true;
        }
        if(state[0] == 8 || state[0] == 9)
        {
            int radius = Game.weaponStat(state[0], 3);
            int damage;
            if((damage = Game.weaponStat(state[0], 1)) > 0)
                Game.applyAreaDamage(x, y, radius, damage, self);
            Game.placeMarker(x, y, 8);
            if(Game.isOnScreen(this))
                Game.playSound(1, 28, false);
        }
        else
        {
            // The ledge marker wins over the water marker.
            if(Game.overLedge)
            {
                Game.placeMarker(x, y, 320);
            }
            else if(water)
            {
                Game.placeMarker(x, y, 4097);
            }
            else
            {
                Game.placeMarker(x, y, 1);
            }
        }
    }
    private void shootAlongDirection()
    {
        if (state[0] <= 0)
            return;
        int x = -1;
        int y = -1;
        // direction << 2 only yields 0, 4, 8, 12..., so the diagonal cases 2, 6, 10 and 14 are
        // reached only through forcedDirection. Any other value leaves x and y at -1.
        int dir = self.direction << 2;
        boolean counting = true;
        if (forcedDirection != -1)
            dir = forcedDirection;
        Game.overLedge = false;
        switch (dir)
        {
        case 4:
            // Walks up one tile (4096 = 16 << 8) at a time to 2560 (10 << 8) inside the top of the
            // view. blockCount counts tiles before the first one of value 31, and stepCount counts
            // the value-31 tiles.
            for (int step = 1; self.posY - (step << 12) >= Game.viewOriginY + 2560; step++)
            {
                if ((Game.tileAt(Game.tileIndex(self.posX + 128 >> 8, self.posY - (step << 12) + 128 >> 8)) & ~0xe0) == 31)
                {
                    Game.stepCount++;
                    counting = false;
                }
                if (counting)
                    Game.blockCount++;
            }

            // At most three value-31 tiles are added to the distance.
            if (Game.stepCount > 3)
                Game.stepCount = 3;
            x = self.posX;
            y = self.posY - 4096 * (Game.stepCount + Game.blockCount);
            int tileKind = Game.tileKindAt(x + 128 >> 8, y + 128 >> 8);
            // A ledge jump needs more than three clear tiles before it. Tile kinds 5..7 map to
            // jumpDir 0..2. Any other kind cancels the jump and pulls the target back by stepCount
            // tiles.
            if (Game.blockCount > 3 && Game.stepCount != 0)
            {
                Game.overLedge = true;
                if (tileKind >= 5 && tileKind <= 7)
                    Game.jumpDir = tileKind - 5;
                else
                {
                    Game.jumpDir = 0;
                    Game.overLedge = false;
                    y += 4096 * Game.stepCount;
                }
            }
            // stepCount and blockCount are shared counters, so every scanning case must zero them
            // before leaving.
            Game.stepCount = 0;
            Game.blockCount = 0;
            break;

        case 8:
            x = Game.viewOriginX + 2560;
            y = self.posY;
            int leftLevel = self.baseLevel;
            // A tile more than 2 above the actor's baseLevel stops the scan and marks it blocked.
            for (int step = 1; self.posX - (step << 12) >= x; step++)
                if ((Game.tileAt(Game.tileIndex(self.posX - (step << 12) + 128 >> 8, self.posY + 128 >> 8)) & ~0xe0) - leftLevel > 2)
                {
                    Game.blockCount = 1;
                    break;
                } else
                {
                    Game.stepCount++;
                }

            if (Game.stepCount != 0)
            {
                Game.overLedge = true;
                Game.jumpDir = 7;
            }
            // overLedge needs both at least one clear step and a blocking tile. Without a ledge, x
            // stays at the left view margin.
            if (Game.blockCount == 0)
                Game.overLedge = false;
            int leftProbe = 1;
            do
            {
                if (leftProbe >= 10 || !Game.overLedge)
                    break;
                // Probes past the last clear tile in tenths of a tile (4096 / 10 = 409), at most
                // nine times, stopping where the height rises by 2 or more.
                x = self.posX - 4096 * Game.stepCount - ((leftProbe << 12) / 10);
                int leftHeight = Game.tileAt(Game.tileIndex(x + 128 >> 8, self.posY + 128 >> 8)) & ~0xe0;
                if (leftHeight - leftLevel >= 2)
                    break;
                leftProbe++;
            } while (true);
            Game.blockCount = 0;
            Game.stepCount = 0;
            break;

        case 6:
            x = Game.viewOriginX + 2560;
            y = Game.viewOriginY + 2560;
            break;

        case 2:
            x = Game.viewOriginX + (Game.viewW << 8) - 2560;
            y = Game.viewOriginY + 2560;
            break;

        case 0:
            x = Game.viewOriginX + (Game.viewW << 8) - 2560;
            y = self.posY;
            int rightLevel = self.baseLevel;
            for (int step = 1; self.posX + (step << 12) <= x; step++)
            {
                if ((Game.tileAt(Game.tileIndex(self.posX + (step << 12) + 128 >> 8, self.posY + 128 >> 8)) & ~0xe0) - rightLevel > 2)
                {
                    Game.blockCount = 1;
                    break;
                }
                Game.stepCount++;
            }

            if (Game.stepCount != 0)
            {
                Game.overLedge = true;
                Game.jumpDir = 8;
            }
            if (Game.blockCount == 0)
                Game.overLedge = false;
            x = self.posX + 4096 * Game.stepCount;
            int rightProbe = 1;
            do
            {
                if (rightProbe >= 10 || !Game.overLedge)
                    break;
                x = self.posX + 4096 * Game.stepCount + ((rightProbe++ << 12) / 10);
                int rightHeight = Game.tileAt(Game.tileIndex(x + 128 >> 8, self.posY + 128 >> 8)) & ~0xe0;
                if (rightHeight - rightLevel >= 2)
                    break;
            } while (true);
            Game.blockCount = 0;
            Game.stepCount = 0;
            break;

        case 10:
            x = Game.viewOriginX + 2560;
            y = Game.viewOriginY + (Game.viewH << 8) - 2560;
            break;

        case 12:
            x = self.posX;
            y = Game.viewOriginY + (Game.viewH << 8) - 2560;
            int downStep = 1;
            do
            {
                if (self.posY + (downStep << 12) > y)
                    break;
                int downTile = Game.tileIndex(self.posX + 128 >> 8, self.posY + (downStep << 12) + 128 >> 8);
                // Steps down while tiles read 4 or less, stopping at the first taller tile or the
                // view's bottom margin.
                if ((Game.tileAt(downTile) & ~0xe0) <= 4)
                    Game.stepCount++;
                else
                    break;
                downStep++;
            } while (true);
            y = self.posY + 4096 * Game.stepCount;
            Game.stepCount = 0;
            break;

        case 14:
            x = Game.viewOriginX + (Game.viewW << 8) - 2560;
            y = Game.viewOriginY + (Game.viewH << 8) - 2560;
            break;
        }
        // Weapons 8 and 9 deal area damage at the aim point, with radius from stat 3 and damage
        // from stat 1. Zero damage still places the marker.
        if (state[0] == 8 || state[0] == 9)
        {
            int radius = Game.weaponStat(state[0], 3);
            int damage;
            if ((damage = Game.weaponStat(state[0], 1)) > 0)
                Game.applyAreaDamage(x, y, radius, damage, self);
            Game.placeMarker(x, y, 8);
            if (Game.isOnScreen(this))
                Game.playSound(1, 28, false);
        } else
        {
            if (Game.overLedge)
                Game.placeMarker(x, y, 320);
            else
                Game.placeMarker(x, y, 1);
        }
        Game.onWeaponFired(state[0]);
    }

    private void updateFiring()
    {
        // While reloading, every kind except 2 has its 0x18 firing bits cleared and does nothing
        // else.
        if(Game.charging && self.kind != 2)
        {
            self.flags &= 0xffffffe7;
            return;
        }
        
        Game.prepareWeapon(state[0]);
        // A shot fires only after timer passes weapon stat 4.
        if (timer > Game.weaponStat(state[0], 4))
        {
            if (self.kind == 1)
                playAction(this, animId, self.direction, animDir);
            // inRange and pendingInRange are static, so they carry the last shot of any controller
            // into the code below.
            inRange = false;
            pendingInRange = false;
            timer = 0;
            // Ammo is skipped for weapon 0, for kind 2 and for the scripted weapon.
            int ammoLeft = Game.ammo[ammoIndex(state[0])];
            if(state[0] != 0)
            if (self.kind != 2 && (Game.missionIndex < 0 || Game.missionWeapon == 0 || (state[0] != Game.missionWeapon - 1)))
            {
                if (Game.missionIndex < 0 || Game.missionType != 389 && Game.missionType != 388)
                {
                    // With no ammo left the shot is abandoned before the 0x18 bits are set.
                    if (ammoLeft <= 0)
                    {
                        return;
                    } else
                    {
                        // Weapons 3 and 5 use two rounds per shot. With one left the count becomes
                        // -1, which is stored, and the method returns below.
                        if (state[0] == 3 || state[0] == 5)
                            ammoLeft -= 2;
                        else
                            ammoLeft--;
                        Game.ammo[ammoIndex(state[0])] = ammoLeft;
                    }
                    if (ammoLeft <= 0 && state[0] != 8 && state[0] != 9)
                    {
                        if (Game.missionIndex != -1 && (Game.missionType == 389 || Game.missionType == 388 || Game.missionType == 361))
                            Game.advanceScript();
                        if (state[0] > 0)
                        {
                            // Weapons 1..3 share mask bits 0..2 and weapons 4..5 share bits 3..4,
                            // so emptying one removes the whole group. Others drop bit state[0] -
                            // 1, e.g. weapon 6 clears 0x20.
                            if (state[0] == 1 || state[0] == 2 || state[0] == 3)
                                Game.unlockedBits &= ~(1 | 2 | 4);
                            else
                            if (state[0] == 4 || state[0] == 5)
                                Game.unlockedBits &= ~(8 | 0x10);
                            else
                                Game.unlockedBits &= ~(1 << (state[0] - 1));
                        }

                        // The second call covers landing on weapon 0. If that still gives 0,
                        // setState(0) is applied.
                        nextWeapon();
                        if (state[0] == 0)
                            nextWeapon();
                        if (state[0] == 0)
                            setState(0);
                    }
                    if (ammoLeft < 0)
                        return;
                    // low half spent while the high half still holds more
                    if ((ammoLeft & 0xffff) == 0 && (ammoLeft & ~0xffff) != 0)
                    {
                        Game.charging = true;
                        setAnimation(true);
                        playAction(this, animId, self.direction, 1);
                        if (state[0] == 9)
                        {
                            // Weapon 9 after a reload waits one tick beyond stat 5 before it can
                            // fire again.
                            timer = 1 + Game.weaponStat(state[0], 5);
                            decayCharge();
                        }
                    }
                }
            }

            if ((self.flags & 0x18) != 24)
                self.flags |= 0x18;
            // The player firing at a target without the 0x800 flag can raise the alert stage.
            if (self == Game.player && aimTarget != null && (aimTarget.flags & 0x800) != 2048)
                checkAlerts();
            if (Game.splitView)
            {
                if (Game.escortActor != null && Game.escortActor.kind == 4)
                    Game.placeMarker(Sprite.mapInfo[0][13] + Game.subViewX + Game.subViewW / 2 << 8, Sprite.scrollY() + Game.subViewY + Game.subViewH / 2 << 8, 2);
                else
                    Game.placeMarker(Sprite.mapInfo[0][13] + Game.subViewX + Game.subViewW / 2 << 8, Sprite.scrollY() + Game.subViewY + Game.subViewH / 2 << 8, 1);
                if (Game.escortActor != null)
                {
                    Game.escortActor.ctrl.setSpeed(0);
                    Game.escortActor.ctrl.dispatchAction(7, null);
                    Game.clearSelection();
                    Game.selectActor(Game.escortActor, true);
                }
                Game.onWeaponFired(state[0]);
                return;
            }
            if (aimTarget != null)
            {
                Game.onWeaponFired(state[0]);
                // Reach is tested at a point 32 units above the target.
                boolean reachable = canStepTo(aimTarget.posX + 128 >> 8, (aimTarget.posY + 128 >> 8) - 32, false);
                boolean inReach = (reachable || approxDistanceTo(aimTarget) < 8192) && (!Actor.isHidden(aimTarget) || aimTarget.baseLevel >= self.baseLevel) && (!Actor.isHidden(self) || aimTarget.baseLevel <= self.baseLevel);
                // Weapons 8 and above are always treated as in reach.
                if (state[0] >= 8)
                    inReach = true;
                inRange = inReach;
                if (!inRange)
                    shootAlongDirection();
                else
                    shootAt(aimTarget);
                // Weapons 3 and 5 fire a second time at pendingTarget when one exists.
                if (state[0] == 3 || state[0] == 5)
                {
                    if (pendingTarget != null)
                    {
                        reachable = canStepTo(pendingTarget.posX + 128 >> 8, (pendingTarget.posY + 128 >> 8) - 32, false);
                        inReach = (reachable || approxDistanceTo(pendingTarget) < 8192) && (!Actor.isHidden(pendingTarget) || pendingTarget.baseLevel >= self.baseLevel) && (!Actor.isHidden(self) || pendingTarget.baseLevel <= self.baseLevel);
                        pendingInRange = inReach;
                        if (!inReach)
                            shootAlongDirection();
                        else
                            shootAt(pendingTarget);
                    } else
                    if (!inRange)
                        shootAlongDirection();
                    else
                        shootAt(aimTarget);
                    Game.onWeaponFired(state[0]);
                    return;
                }
            } else
            {
                shootAlongDirection();
            }
        } else
        if (aimTarget != null && aimTarget.health > 0 && aimTarget.kind == 4)
        {
            self.flags &= 0xffffffe7;
            // Between shots, a target hit while in range is stopped, and a non-small kind 4 target
            // also plays action 6 when the shooter is kind 1.
            if (inRange)
            {
                if (!aimTarget.thrown && aimTarget.kind == 4 && self.kind == 1)
                {
                    animDir = -1;
                    Actor.playAction(aimTarget, 6, aimTarget.direction, -1);
                }
                if (aimTarget.kind == 4)
                    aimTarget.ctrl.setSpeed(0);
            }
            if ((state[0] == 3 || state[0] == 5) && pendingTarget != null && pendingTarget != aimTarget)
                if (pendingInRange)
                {
                    if (!pendingTarget.thrown && pendingTarget.kind == 4 && self.kind == 1)
                    {
                        animDir = -1;
                        Actor.playAction(pendingTarget, 6, pendingTarget.direction, -1);
                    }
                    if (pendingTarget.kind == 4)
                        pendingTarget.ctrl.setSpeed(0);
                }
        }
    }
    public Actor trackedObject;
    static boolean sequenceActive = false;
    static boolean controlEnabled = true;
    static int sequenceId = -1;
    private static Actor[] trackedObjects = null;
    private static int stepCounter;
    private static boolean actionLocked = false;
    private static int[][] lookupTable;

    // ── Constants ──
    private static final int EIGHTH_TURN = 32;

    private static final int CLOSE_RANGE_SQ = 4900;     // ~70px range

    private static final int FAST_SPEED = 800;

    // State flags
    private static final int ST_TACTICAL = 4;
    public static boolean specialActive = false;
    public static final int MODE_LOCATE = 0;

    private void shootAt(Actor target) {
        while (true) {
            int dist = distanceSqTo(target);
            if (dist <= 0) return;

            boolean altTarget = (target == pendingTarget) && (target != aimTarget);
            int rawSpread;
            if (altTarget) {
                rawSpread = targetDistance - altAimTime;
            } else {
                rawSpread = targetDistance - aimTime;
            }

            // Misses grow likelier with targetDistance and less likely the longer the target has
            // been aimed at: rawSpread is targetDistance less aimTime (altAimTime for the alternate
            // target), and spread is that reduced by weapon stat 2 and floored at 0. The roll below
            // then ranges from 100 - spread up to 100.
            int spread = rawSpread - Game.weaponStat(state[0], 2);
            if (spread < 0) spread = 0;

            int roll = Game.randomRange(100 - spread, 100);

            // Hit chance for kinds 2, 3 and 4: 10 when the target has no controller or is in
            // combat, 70 when it is at or beyond CLOSE_RANGE_SQ and its speed is FAST_SPEED or more,
            // and 90 otherwise.
            int hitChance = 0;
            if (target.ctrl == null) {
                hitChance = 10;
            } else {
                int targetDist = distanceSqTo(target);
                if (target.ctrl.inCombat) {
                    hitChance = 10;
                } else if (target.ctrl.inCombat || targetDist >= CLOSE_RANGE_SQ) {
                    if (target.ctrl.inCombat || target.speed >= FAST_SPEED) {
                        hitChance = 70;
                    } else {
                        hitChance = 90;
                    }
                } else {
                    hitChance = 90;
                }
            }

            int hitRoll = Game.randomRange(0, 100);

            // Kinds other than 2, 3 and 4 only miss at a distance above 900 (30 squared), with a
            // nonzero spread, weapon below 8, and a roll under weapon stat 10.
            if (target.kind != 4
                    && target.kind != 2
                    && target.kind != 3) {
                if (spread != 0 && state[0] < 8 && dist > 900
                        && roll < Game.weaponStat(state[0], 10)) {
                    if (state[0] > 0) {
                        Game.placeMarker(
                                target.getX() + (Game.randomRange(-EIGHTH_TURN, EIGHTH_TURN + 1) << 8),
                                target.getY() + (Game.randomRange(-EIGHTH_TURN, EIGHTH_TURN + 1) << 8),
                                1
                        );
                    }
                    return;
                }
            } else if (state[0] < 8 && hitChance < hitRoll) {
                // A target in combat can pass the shot to the object findCoveringCar returns. The
                // loop then starts again against that object; this is the only path that repeats.
                if (target.ctrl.inCombat) {
                    Actor obstacle = findCoveringCar(self, target);
                    if (obstacle != null) {
                        target = obstacle;
                        continue;
                    }
                }
                if (state[0] > 0) {
                    Game.placeMarker(
                            target.getX() + (Game.randomRange(-EIGHTH_TURN, EIGHTH_TURN + 1) << 8),
                            target.getY() + (Game.randomRange(-EIGHTH_TURN, EIGHTH_TURN + 1) << 8),
                            1
                    );
                }
                // A miss drops the lock for whichever slot this target used, so the next lock
                // restarts at 10.
                if (target == aimTarget) {
                    mainLock = null;
                    mainLockTimer = 10;
                } else {
                    altLock = null;
                    altLockTimer = 10;
                }
                return;
            }

            int dx = self.posX - target.posX;
            int dy = self.posY - target.posY;
            int damage = Game.weaponStat(state[0], 3);

            if (target.kind == 4) {
                if (dist < 900) {
                    damage += 15;
                }

                // Repeated high-chance hits on the same locked target add 10 to that slot's timer
                // each time; hitting anything else resets both timers.
                if (hitChance >= 90) {
                    if (target == aimTarget && mainLock == target) {
                        mainLockTimer += 10;
                    } else if (target == pendingTarget && altLock == target) {
                        altLockTimer += 10;
                    } else {
                        mainLockTimer = 10;
                        altLockTimer = 10;
                    }

                    if (target == aimTarget) {
                        mainLock = target;
                    } else {
                        altLock = target;
                    }

                    // dist is compared against squared ranges, so for example 4096 is 64 squared.
                    // Beyond 50176 the threshold stays 0, so no instant kill can happen.
                    int threshold = 0;
                    if (dist < 4096) {
                        threshold = 45; // 0-64
                    } else if (dist < 9216) {
                        threshold = 30; // 64-96
                    } else if (dist < 25600) {
                        threshold = 25; // 96-160
                    } else if (dist < 50176) {
                        threshold = 20; // 160-224
                    }

                    // Setting damage to the target's full health makes the instant kill go through
                    // the ordinary kill check just below.
                    if (hitRoll < threshold) {
                        target.ctrl.state[15] = 1;
                        damage = target.health;
                    }
                }

                if (damage >= target.health) {
                    if (target == aimTarget) {
                        mainLock = null;
                        mainLockTimer = 10;
                    } else {
                        altLock = null;
                        altLockTimer = 10;
                    }
                }
            } else if (target.kind == 2
                    || target.kind == 3) {
                target.ctrl.markImpactFrom(self);
            }

            if (state[0] == 8) {
                int hitsLeft = Game.weaponStat(state[0], 1);
                Game.placeMarker(target.getX(), target.getY(), 8);
                if (Game.isOnScreen(target)) {
                    Game.playSound(1, 28, false);
                }

                // The scatter is the product of two rolls shifted into 8.8 fixed point, for
                // example 2 * 3 = 6, which gives 1536. The sign comes from dx and dy, so the
                // offset points back toward the shooter.
                int shotX = target.posX + (dx < 0 ? -1 : 1) * (Game.randomRange(1, 4) * Game.randomRange(1, 4) << 8);
                int shotY = target.posY + (dy < 0 ? -1 : 1) * (Game.randomRange(1, 4) * Game.randomRange(1, 4) << 8);
                Game.applyAreaDamage(shotX, shotY, damage, hitsLeft, aimPoint);
            } else if (state[0] == 9) {
                Game.throwToward(target.getX() - self.posX, target.getY() - self.posY, self);
            } else {
                // The damage goes in bits 8-15 and the action id in the low byte. Only the low 8
                // bits of the damage survive, so for example 20 is sent as 0x1406.
                target.ctrl.dispatchAction(
                        (damage & 0xFF) << 8 | ACT_ATTACK,
                        self
                );
                // Visible kind 4 units within 150 tiles of the hit target are switched to state
                // 0x22 against the player, unless they are flagged 0x20 or already in state 0x12.
                Actor other = Actor.headObject;
                while (other != null) {
                    if (!Game.secondaryMode && other.ctrl != null && other.kind == 4
                            && (other.flags & 0x20) != 32
                            && other.ctrl.state[3] != 0x12 && target != other
                            && Game.isOnScreen(other)) {
                        int otherDist = Actor.approxMagnitude(
                                target.posX - other.posX,
                                target.posY - other.posY
                        );
                        if (otherDist > 0 && otherDist < 150 * 256 && state[3] != 0x22) {
                            other.ctrl.setAction(Game.player, 0x22, 2);
                        }
                    }
                    other = other.next;
                }
            }

            // Kills are only counted here for direct attacks. Weapons 8 and 9 deal their damage
            // later, through a projectile or a throw.
            if (target != null && target.health <= 0
                    && state[0] != 8 && state[0] != 9) {
                if ((target.flags & 0x20) == 32) {
                    Game.recordKill(2);
                } else {
                    Game.recordKill(0);
                }
            }
            return;
        }
    }

    public final void dispatchAction(int action, Actor source) {
        switch (self.kind) {
            case 1:
                executeAction(action, source);
                return;

            case 2:
                if (self == focusCar) {
                    switch (action & 0xFF) {
                        case 2: {
                            self.flags &= ~8;
                            self.flags &= ~4;

                            // The player is placed next to the vehicle with the first option, then
                            // the second. If both fail, the first is retried with forcePlacement
                            // set.
                            boolean result = Game.lastDriver.ctrl.moveTo(Game.player, true);
                            if (!result) {
                                result = Game.lastDriver.ctrl.moveTo(Game.player, false);
                            }

                            if (!result) {
                                forcePlacement = true;
                                Game.lastDriver.ctrl.moveTo(Game.player, true);
                                forcePlacement = false;
                            }
                            return;
                        }
                        case 7: { // death
                            if (self == Game.player) {
                                drawPlayerOverlay = false;
                                overlayFrame = -1;
                                overlayAnim = -1;
                                ejectPlayer(self.posX, self.posY);
                                Game.player.direction = (byte) (Game.player.direction & 3);
                                if (Game.playerBusy) {
                                    Game.player.ctrl.setState(0);
                                    Game.playerBusy = false;
                                }
                                Game.player.ctrl.dispatchAction(7, source);
                            }
                            die();
                            Game.playSound(0, 15, false);
                            return;
                        }
                        case 10: {
                            drawPlayerOverlay = false;
                            overlayFrame = -1;
                            overlayAnim = -1;

                            // A vehicle in state[0xB] of 3 or more skips the hold-to-exit logic
                            // and only shows prompt 1.
                            if (state[0xB] < 3) {
                                if ((self.flags & ST_TACTICAL) != ST_TACTICAL) {
                                    self.flags |= ST_TACTICAL;
                                    Game.holdTimer = 0;
                                } else if (Game.holdTimer >= 1500) {
                                    dispatchAction(2, source);
                                    Game.player.ctrl.dispatchAction(ACT_REMOVE, source);
                                    Game.promptState = 0;
                                    return;
                                }
                            }
                            Game.promptState = 1;
                        } return;
                        case 6: { // damage
                            applyDamage((action >> 8) & 0xFF, false);
                            return;
                        }
                        case 3: {
                            source.flags |= 0x100000;
                            if (state[3] != 0x0B) {
                                setState(0x0B, source);
                            }
                        } return;
                        case 9: {
                            if (!Game.vehicleInvulnerable) {
                                applyDamage((action >> 8) & 0xFF, false);
                            }
                            return;
                        }
                        default:
                            return;
                    }
                }
                handleCommand(action, source);
                return;

            case 3:
                handleCommand(action, source);
                return;

            case 4:
                performAction(action, source);
                return;
        }
    }

    /**
     * Execute an action on this unit — by action ID.
     */
    public final void executeAction(int action, Actor source) {
        switch (action & 0xFF) {
            case ACT_ATTACK:
            case ACT_DEATH: {
                // Action 13 resets the state to 0 except in modes 0, 2, 3 and 11.
                if (mode != MODE_LOCATE && mode != 3 && mode != 2 && (action & 0xFF) == ACT_DEATH && mode != 11) {
                    setState(0);
                }
                // The amount comes from bits 8-15. ACT_ATTACK scales it by 140/256 with rounding:
                // 20 becomes (2800 + 128) >> 8 = 11.
                int amount = (action >> 8) & 0xFF;
                if ((action & 0xFF) == ACT_ATTACK) {
                    amount = (amount * 140 + 128) >> 8;
                }
                // Armor absorbs only ACT_ATTACK. With armor 5 and an amount of 11, armor becomes
                // -6 and 6 gets through; with armor 20, armor becomes 9 and nothing gets through.
                if ((action & 0xFF) == ACT_ATTACK && Game.armor > 0) {
                    Game.armor -= amount;
                    if (Game.armor < 0) amount = -Game.armor;
                    else amount = 0;
                }
                self.health -= amount;

                Game.playSound(2, 30, false);

                if ((action & 0xFF) == ACT_DEATH) {
                    playAction(this, 15, self.direction, 1);
                    timer = 0;
                }

                // A unit carrying the tracked item drops it through ACT_CLEANUP before any death
                // is handled.
                if (Game.trackedItem == state[5]) dispatchAction(ACT_CLEANUP, source);

                if (self.health <= 0) {
                    // Invincibility refills health to getMaxHealth() and skips the death dispatch.
                    if (Game.invincible) {
                        self.health = getMaxHealth();
                    } else {
                        self.health = 0;
                        playAction(this, 17, self.direction, -1);
                        dispatchAction(7, source);
                    }
                    return;
                }

                if ((action & 0xFF) == ACT_DEATH) {
                    playAction(this, 15, self.direction, 1);
                }

                // In MODE_LOCATE, an armed unit (not weapon 8 or 9) turns on a visible attacker,
                // unless its sequence index is 39.
                if (mode == MODE_LOCATE && state[0] > 0 && state[0] != 9 && state[0] != 8) {
                    if (Game.isOnScreen(source) && (Actor.actionOf(self) != 39)) {
                        aimTarget = source;
                        aimAt(aimTarget);
                        setState(5);
                    }
                }

                Game.spawnEffect(self.posX, self.posY, 2, 0, 0, -1);
                updateTargets();
            } return;

            case 7: {
                // playerDead blocks repeat death handling until it is cleared elsewhere.
                if (Game.playerDead) {
                    return;
                }
                Game.markerY = -1;
                Game.markerX = -1;
                if (mode == 11) {
                    cancelCapture();
                }
                if (sequenceId != -1) {
                    sequenceActive = false;
                    Game.stopSequence();
                    setState(0);
                    specialActive = false;
                    leaveScript();
                }
                Game.playerDead = true;
                Game.pendingAction = -1;
                Game.setStatus(-1, -2);
                Game.message = "";
                Game.messageTimer = -1;
                self.speed = 0;
                self.flags = 1;
                self.health = 0;
                Game.bonusCounter = 0;
                clearSlots();
                // The 1200 penalty only applies when money is above 1200, so money never drops to
                // 0 or below here.
                if (Game.money > 1200) {
                    Game.moneyDisplay = Game.money -= 1200;
                }
                // This samples the tile 16 rows below. When that tile is not solid and lies on a
                // higher level than the unit, the unit is lifted by 4096, which is 16 tiles.
                int tile = Game.tileAt(Game.tileIndex(self.posX + 128 >> 8, (self.posY + 128 >> 8) + 16));
                if (!Game.isSolid(tile) && self.baseLevel < (tile & ~0xe0)) {
                    self.posY -= 4096;
                }
                playAction(this, 17, self.direction, -1);
                Game.cameraSpeed = 0;
                Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                Game.respawnState = 1;
                Game.playSound(0, 15, false);
            } return;

            case ACT_DAMAGE: {
                self.health -= (action >>> 8) & 0xFF;

                if (mode == MODE_LOCATE || mode == 6) {
                } else {
                    setState(0);
                    playAction(this, 17, self.direction, -1);
                }
                if (self.health <= 0) {
                    if (Game.invincible) {
                        self.health = getMaxHealth();
                        return;
                    } else {
                        self.health = 0;
                        self.direction = (byte) (self.direction / 4);
                        playAction(this, 17, self.direction, -1);
                        dispatchAction(0x07, source);
                    }
                }
            } return;

            case ACT_REMOVE: {
                drawPlayerOverlay = false;
                overlayFrame = -1;
                overlayAnim = -1;
                Game.resetHud();
                Game.markerY = -1;
                Game.markerX = -1;
                Game.playerArrested = true;
                Game.setStatus(-1, -2);
                Game.message = "";
                Game.messageTimer = -1;
                self.speed = 0;
                self.flags = 1;
                self.flags |= 1024;
                Game.cameraSpeed = 0;
                // Adding 128 before the shift rounds to the nearest pixel: 0x1280 becomes 0x13.
                Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                Game.respawnState = 1;
                Game.useOwnPosition = true;
                stepCounter = 0;
                playAction(this, 17, self.direction, -1);
                Game.playSound(0, 14, false);
            } return;

            case ACT_RUN_OVER: {
                if (mode == 11) {
                    cancelCapture();
                }
                faceAndPush(source);
                self.direction = (byte) (self.direction / 4);
                executeAction(2 << 8 | ACT_DAMAGE, source);

                // Flag 1024 is only set after this check, so the impact particles appear only on
                // the first run-over.
                if ((self.flags & 1024) == 0) {
                    // Integer precedence gives (2000 / speedDivisor) << 8, so speedDivisor must be
                    // nonzero. With speedDivisor 20 the limit is 25600.
                    if (Math.abs(source.velX) + Math.abs(source.velY) > 2000 / Game.speedDivisor << 8) {
                        int impactDx = (self.posX - source.posX < 0 ? -1 : 1) << 11;
                        int impactDy = (self.posY - source.posY < 0 ? -1 : 1) << 11;
                        Game.spawnEffect(self.getX() + impactDx, self.getY() + impactDy, 2, 0, 0, self.direction);
                    }
                }
                self.speed = 0;
                // Every flag except 256 is cleared before 1024 is set.
                self.flags = 2 | self.flags & 256;
                self.flags |= 1024;
                Game.linkedObject = null;
                Game.linkedTarget = null;
                Game.linked = false;
                playAction(this, 17, (byte) (self.direction & 3), -1);
            } return;

            case ACT_CLEANUP: {
                // Nothing is dropped when the unit holds no item (state[5] < 0) and no weapon
                // (state[0] <= 0).
                if (state[5] < 0 && state[0] <= 0) {
                    return;
                }

                Game.spawnData[0xB] = 0x00;
                Game.spawnData[0x0] = (byte) 0x07;
                Game.spawnData[0x2] = self.posX + 128 >> 8;
                Game.spawnData[0x3] = self.posY + 128 >> 8;
                Game.spawnData[0xA] = (byte) 0xFF;
                Game.spawnData[0x4] = (byte) 0x00;
                Game.spawnData[0x5] = (byte) 0x00;
                Actor drop = Actor.createFromData(Game.spawnData);
                drop.flags = 0;
                drop.ctrl.speeds[2] = 1;

                // The dropped object shows the weapon if there is one, otherwise the held item.
                drop.item = (state[0] > 0) ? (short)state[0] : (short)state[5];
                // The drop is raised by 5 << 10 = 5120, and this is undone when the tile level
                // differs from the unit's base level.
                drop.posY += (5 << 10);
                if ((Game.tileAt(Game.tileIndex(self.posX + 128 >> 8, self.posY + 128 >> 8)) & ~0xe0) != self.baseLevel) {
                    drop.posY -= (5 << 10);
                }
                drop.velX = 0;
                drop.velY = 0;
                drop.speed = 0;
                drop.direction = 0;
                drop.updateAnimation();
                if (Game.trackedItem == state[5]) {
                    drop.flags |= 0x800;
                    Game.trackItem(drop);
                }
                // -1 marks the unit as holding no item, which is the condition the early return
                // above checks.
                state[5] = -1;
            } return;

            case ACT_STOMP: {
                if (Game.secondaryMode) {
                    if (Game.holdTimer >= 1500) {
                        dispatchAction(7, source);
                        Game.promptState = 0;
                        return;
                    }
                } else {
                    // The first dispatch only starts the hold timer. A later dispatch after 1500
                    // ticks completes the action, as 7 in secondary mode or ACT_REMOVE otherwise.
                    if ((self.flags & ST_TACTICAL) != ST_TACTICAL) {
                        self.flags |= ST_TACTICAL;
                        Game.holdTimer = 0;
                        extraFollowers = 0;
                        releaseGrabs(7);

                    } else if (Game.holdTimer >= 1500) {
                        dispatchAction(ACT_REMOVE, source);
                        Game.promptState = 0;
                        return;
                    }
                }
                if (Game.secondaryMode) {
                    Game.promptState = 3;
                } else {
                    Game.promptState = 1;
                }
                return;
            }

            case 4: {
                updateFiring();

                // Having ammo, having weapon 0, or running a script that uses this weapon or event
                // 388/389 keeps the current weapon. Any other case moves to the next weapon.
                if (Game.ammo[ammoIndex(state[0])] > 0 || state[0] == 0) {
                } else if (Game.missionIndex >= 0 && Game.missionWeapon != 0 && state[0] == Game.missionWeapon - 1
                        || Game.missionIndex >= 0 && (Game.missionType == 389 || Game.missionType == 388)) {
                } else {
                    nextWeapon();

                    switch (state[0]) {
                        case 8: case 9:
                            resetAim();
                            return;
                    }
                }
            } return;

            default:
                return;
        }
    }

    // Performed action IDs
    public static final int ACT_ATTACK = 0x06;
    public static final int ACT_DAMAGE = 0x09;
    public static final int ACT_REMOVE = 0x0A;
    public static final int ACT_RUN_OVER = 0x0B;
    public static final int ACT_CLEANUP = 0x0C;
    public static final int ACT_DEATH = 0x0D;
    public static final int ACT_STOMP = 0x0F;

    private boolean hitTest(int x, int y) {
        // Zones are only tested when zone data is loaded and no script is running.
        if (Game.zoneData != null && Game.missionIndex == -1) {

            // A boat can only hit zones on water tiles (top three info bits 0x40).
            if (isBoat()) {
                int tileid = Game.tileAt(Game.tileIndex(x + 128 >> 8, y + 128 >> 8)) & 0xE0;
                if (tileid == 0x40) {
                } else {
                    return false;
                }
            }

            int col = x + 128 >> 8;
            int row = y + 128 >> 8;
            col /= 1024;
            row /= 1024;
            if (col >= Game.sectorCols) {
                col = Game.sectorCols - 1;
            }
            if (row >= Game.sectorRows) {
                row = Game.sectorRows - 1;
            }
            // Zone lookups work on a coarser grid: positions are 8.8 fixed point, so rounding to a
            // tile and then dividing by 1024 gives the zone cell. Only the upper edge is clamped;
            // a negative index is rejected just below.
            int sector = row * Game.sectorCols + col;
            if (sector < 0 || sector >= Game.sectorTypes.length) {
                return false;
            }
            // Each tile is tested against its own zone cell and its left, upper and upper-left
            // neighbours (offsets 0, -1, -sectorCols, -sectorCols-1), so a box that starts in a
            // neighbouring cell and reaches into this one is still found.
            for (int neighbour = 0; neighbour < 4; neighbour++) {
                int cell = sector - neighbour % 2;
                cell -= neighbour / 2 * Game.sectorCols;
                if (cell < 0) {
                    continue;
                }
                int tileid = Game.sectorTypes[cell] & 0x3F;
                if (Game.zoneData[tileid] == null) {
                    continue;
                }
                // Each zone record is eight shorts: x, y at 0 and 1, id at 3, width and height at
                // 4 and 5, type at 6. Bounds are inclusive, and the first match wins and is stored
                // in Game.hitZoneType and Game.hitZoneId.
                for (int i = 0; i < Game.zoneData[tileid].length / 8; i++) {
                    int zoneX = Game.zoneData[tileid][i << 3] << 8;
                    int zoneY = Game.zoneData[tileid][(i << 3) + 1] << 8;
                    int zoneW = Game.zoneData[tileid][(i << 3) + 4] << 8;
                    int zoneH = Game.zoneData[tileid][(i << 3) + 5] << 8;
                    zoneX += cell % Game.sectorCols * Game.sectorW << 8;
                    zoneY += cell / Game.sectorCols * Game.sectorH << 8;
                    short zoneId = Game.zoneData[tileid][(i << 3) + 3];
                    short zoneType = Game.zoneData[tileid][(i << 3) + 6];
                    if (!Game.isZoneDisabled(zoneId)) {
                        // While useOwnPosition is set, the unit's own position is tested and the
                        // x, y arguments are ignored.
                        if (!Game.useOwnPosition) {
                            if (x <= zoneX + zoneW && x >= zoneX) {
                                if (y <= zoneY + zoneH && y >= zoneY) {
                                    Game.hitZoneType = zoneType;
                                    Game.hitZoneId = zoneId;
                                    return true;
                                }
                            }
                        } else {
                            if (self.posX <= zoneX + zoneW && self.posX >= zoneX) {
                                if (self.posY <= zoneY + zoneH && self.posY >= zoneY) {
                                    Game.hitZoneType = zoneType;
                                    Game.hitZoneId = zoneId;
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;

        }
        return false;
    }

    public final boolean checkHit(int x, int y) {
        return hitTest(x, y);
    }
    int holdTicks = 0;

    private boolean snapToPath(int px, int py) {
        if (Game.doorData == null) {
            return false;
        }

        // Rounds 8-bit fixed point to whole pixels, then divides by 1024 per cell. px 300000 gives
        // 1172 pixels, which is column 1.
        int col = ((px + (1 << 7)) >> 8) / 1024;
        int row = ((py + (1 << 7)) >> 8) / 1024;
        // Only the upper edge is clamped here. The index check below rejects indices past the
        // array.
        if (col >= Game.sectorCols) {
            col = Game.sectorCols - 1;
        }
        if (row >= Game.sectorRows) {
            row = Game.sectorRows - 1;
        }
        int baseIndex = row * Game.sectorCols + col;
        if (baseIndex < 0 || baseIndex >= Game.sectorTypes.length) {
            return false;
        }
        for (int cellIter = 0; cellIter < 4; cellIter++) {
            // Check the cell and its left, upper and upper-left neighbours
            int tIndex = baseIndex - cellIter % 2 - cellIter / 2 * Game.sectorCols;
            if (tIndex < 0) continue;
            int cellIndex = Game.sectorTypes[tIndex] & 0x3f;
            if (Game.doorData[cellIndex] == null) {
                continue;
            }
            // Each obstacle record is 10 shorts: 0/1 origin, 2 orientation, 3 linked cell, 4
            // linked record, 5 link flag, 6/7 size, 8 altitude. A trailing partial record is
            // ignored.
            for (int obsIndex = 0; obsIndex < Game.doorData[cellIndex].length / 10; obsIndex++) {
                int startX = (Game.doorData[cellIndex][obsIndex * 10]) << 8;
                int startY = (Game.doorData[cellIndex][obsIndex * 10 + 1]) << 8;
                startX += (tIndex % Game.sectorCols) * (Game.sectorW) << 8;
                startY += (tIndex / Game.sectorCols) * (Game.sectorH) << 8;
                int width = Game.doorData[cellIndex][obsIndex * 10 + 6] << 8;
                int height = Game.doorData[cellIndex][obsIndex * 10 + 7] << 8;
                int altitude = Game.doorData[cellIndex][obsIndex * 10 + 8] << 8;
                short orientation = Game.doorData[cellIndex][obsIndex * 10 + 2];
                // Obstacles with zero altitude only count in aligned mode.
                if ((altitude == 0) && (!Game.alignedMode)) {
                    continue;
                }
                if ((px <= startX + width) && (px >= startX)
                        && (py <= startY + height) && (py >= startY)) {
                    // orientation << 2 puts a 0..3 quadrant on the 16-step direction scale.
                    // Orientation 1 counts as facing for directions 3, 4 and 5, and as reversed
                    // for 11, 12 and 13.
                    boolean facing = ((orientation << 2) == self.direction)
                            || ((orientation << 2) == (((self.direction) + 15) & 0xF))
                            || ((orientation << 2) == (((self.direction) + 1) & 0xF));
                    boolean reversed = ((orientation << 2) == (((self.direction) + 8) & 0xF))
                            || ((orientation << 2) == (((self.direction) + 8 + 15) & 0xF))
                            || ((orientation << 2) == (((self.direction) + 1 + 8) & 0xF));
                    boolean level = (orientation == self.direction)
                            || ((self.kind == 2) && (orientation - self.direction <= 3));
                    // Outside aligned mode the unit must face the obstacle or face away from it.
                    // In aligned mode it must be level with it.
                    if (!((facing || reversed) && !Game.alignedMode) && !(level && Game.alignedMode)) {
                        continue;
                    }

                    // A zero low byte in field 5 means the record has no link to follow.
                    if ((Game.doorData[cellIndex][obsIndex * 10 + 5] & 0xFF) == 0) {
                        continue;
                    }

                    short linkedRecord = Game.doorData[cellIndex][obsIndex * 10 + 4];
                    short linkedCell =  Game.doorData[cellIndex][obsIndex * 10 + 3];
                    // cellIndex now names the linked cell's door records. Reusing it inside the
                    // outer loop only works because this branch always returns.
                    cellIndex = Game.sectorTypes[linkedCell] & 0x3f;
                    targetX = ((Game.doorData[cellIndex][linkedRecord * 10]
                            + Game.doorData[cellIndex][linkedRecord * 10 + 6] / 2) << 8);
                    targetX += (linkedCell % Game.sectorCols) * (Game.sectorW) << 8;
                    targetY = ((Game.doorData[cellIndex][linkedRecord * 10 + 1]
                            + Game.doorData[cellIndex][linkedRecord * 10 + 7] / 2) << 8);
                    targetY += (linkedCell / Game.sectorCols) * (Game.sectorH) << 8;
                    // Turns the linked record's orientation into the opposite quadrant, so
                    // orientation 1 gives 3. commitPosition copies state[9] into self.direction.
                    state[9] = (byte) ((Game.doorData[cellIndex][linkedRecord * 10 + 2] + 2) & 3);
                    state[11] = 0;
                    if (!Game.alignedMode) {
                        switch (state[9]) {
                            case 0:
                                targetX += (Game.doorData[cellIndex][linkedRecord * 10 + 6] << 1) << 8;
                                break;
                            case 1:
                                targetY -= (Game.doorData[cellIndex][linkedRecord * 10 + 7] << 1) << 8;
                                break;
                            case 2:
                                targetX -= (Game.doorData[cellIndex][linkedRecord * 10 + 6] << 1) << 8;
                                break;
                            case 3:
                                targetY += (Game.doorData[cellIndex][linkedRecord * 10 + 7] << 1) << 8;
                                break;
                        }
                        // Moves the quadrant onto the 16-step scale used outside aligned mode, so
                        // 1 becomes 4.
                        state[9] <<= 2;
                    } else {
                        switch (state[9]) {
                            case 0:
                                targetX += (Game.doorData[cellIndex][linkedRecord * 10 + 6] / 2) << 8;
                                break;
                            case 1:
                                targetY -= (Game.doorData[cellIndex][linkedRecord * 10 + 7] / 2) << 8;
                                break;
                            case 2:
                                targetX -= (Game.doorData[cellIndex][linkedRecord * 10 + 6] / 2) << 8;
                                break;
                            case 3:
                                targetY += (Game.doorData[cellIndex][linkedRecord * 10 + 7] / 2) << 8;
                                break;
                        }
                    }
                    // Approaching from the reversed side clears the speed before the velocity is
                    // rebuilt.
                    if (((orientation << 2) == ((self.direction + 8) & 0xF))
                            || (orientation << 2) == (((self.direction + 8) + 15) & 0xF)
                            || ((orientation << 2) == (((self.direction + 1) + 8) & 0xF))) {
                        if (!Game.alignedMode) {
                            self.speed = 0;
                            updateVelocity();
                        }
                    }
                    // targetX, targetY and state[9] stay set after this return. commitPosition
                    // reads them and then clears them to -1.
                    resetMovement();
                    return true;
                }
            }
        }
        return false;
    }

    public final int getSpeed() {
        return self.speed;
    }

    public static short getMaxHealth() {
        int max = 100;
        if (Game.fastMode)
            max = 300;
        return (short) max;
    }

    public static int getInputDirection() {
        int dx = 0, dy = 0;
        if (Game.isKeyDown(3) || Game.isKeyDown(10))
            dx = -1;
        if (Game.isKeyDown(4) || Game.isKeyDown(12))
            dx = 1;
        if (Game.isKeyDown(1) || Game.isKeyDown(8))
            dy = -1;
        if (Game.isKeyDown(2) || Game.isKeyDown(14))
            dy = 1;

        // Results are even steps of a 16-step circle: 0 right, 4 up, 8 left, 12 down, diagonals
        // between, and -1 for no input. Right beats left and down beats up when both are held.
        if (dx < 0) {
            if (dy > 0)
                return 10;
            else if (dy < 0)
                return 6;
            return 8;
        } else if (dx > 0) {
            if (dy > 0)
                return 14;
            else if (dy < 0)
                return 2;
            return 0;
        } else {
            if (dy > 0)
                return 12;
            else if (dy < 0)
                return 4;
            return -1;
        }
    }

    private void updateAim() {
        if (shotFired) {
            // After 900 hold ticks the unit detaches. It then falls back to weapon 0 if the
            // current ammo slot is empty.
            if (holdTicks >= 900) {
                aimTarget = null;
                setState(0);
                Game.detach(self);
                shotFired = false;
                // Fall back to the default weapon when out of ammo
                if (((Game.missionIndex < 0) || (Game.missionWeapon == 0)
                        || (state[0] != Game.missionWeapon - 1))
                        && (Game.ammo[ammoIndex(state[0])] <= 0)) {
                    state[0] = 0;
                }
            }
            Game.cameraDirty = false;
            Game.centerOn((self.posX + (1 << 7)) >> 8,
                    (self.posY + (1 << 7)) >> 8);
            return;
        }

        int dir = getInputDirection();
        if (dir >= 0) {
            // dirVectors stores an x,y pair per direction, so the pair index is doubled.
            dir <<= 1;
            // Scales the unit vector by aimSpeed and time, then rounds from fixed point. With vector
            // 256, aimSpeed 2 and a time ratio of 1, the result is 2.
            int stepX = (((Game.dirVectors[dir] * Game.aimSpeed * Game.frameTime
                    / Game.speedDivisor) + (1 << 7)) >> 8);
            int stepY = (((Game.dirVectors[dir + 1] * Game.aimSpeed * Game.frameTime
                    / Game.speedDivisor) + (1 << 7)) >> 8);
            aimPoint.posX += stepX;
            aimPoint.posY += stepY;
            // Each axis is reverted separately, so the aim slides along the weapon's range limit
            // from stat 0 instead of stopping.
            if (Math.abs((aimPoint.posX - Game.player.posX + (1 << 7)) >> 8) > Game
                    .weaponStat(Game.player.ctrl.state[0],0))
                aimPoint.posX -= stepX;
            if (Math.abs((aimPoint.posY - Game.player.posY + (1 << 7)) >> 8) > Game
                    .weaponStat(Game.player.ctrl.state[0],0))
                aimPoint.posY -= stepY;
            // Keeps the aim at least 16 pixels (1 << 12 fixed) inside the map bounds.
            if (aimPoint.posX < (1 << 12))
                aimPoint.posX = (1 << 12);
            if (aimPoint.posX > ((Sprite.mapInfo[0][5] - 16) << 8))
                aimPoint.posX = ((Sprite.mapInfo[0][5] - 16) << 8);
            if (aimPoint.posY < (1 << 12))
                aimPoint.posY = (1 << 12);
            if (aimPoint.posY > ((Sprite.mapInfo[0][6] - 16) << 8))
                aimPoint.posY = ((Sprite.mapInfo[0][6] - 16) << 8);
            Game.centerOn(
                    (aimPoint.posX + (1 << 7)) >> 8,
                    (aimPoint.posY + (1 << 7)) >> 8);
            // Rotate to face the aim point
            if (!self.thrown) {
                faceToward(aimPoint.posX, aimPoint.posY);
                setAnimation(false);
                playAction(this, animId, self.direction, animDir);
            }
        }

        Game.player.flags &= ~0x18;
        Game.player.flags |= 8;
        if (Game.isKeyPressed(11)
                || Game.isKeyPressed(5)
                || ((Game.isKeyPressed(16)) && (9 == mode))) {
            if (state[0] != 9) {
                aimTarget = aimPoint;
            }
            dispatchAction(4, aimPoint);
            // Set again after dispatchAction, so on return the aim point is the target unless
            // state[0] is 9.
            if (state[0] != 9) {
                aimTarget = aimPoint;
            }
            // Weapon 9 or 0 ends control at once without entering the hold state.
            if ((state[0] == 9) || (state[0] == 0)) {
                aimTarget = null;
                setState(0);
                Game.detach(self);
                return;
            }
            holdTicks = 0;
            shotFired = true;
            if (!self.thrown && (9 != mode) && !Game.inTransition) {
                faceToward(aimPoint.posX, aimPoint.posY);
                setAnimation(false);
                animId = 96;
                animDir = 1;
                playAction(this, animId, self.direction, animDir);
            }
            return;
        } else if (Game.isKeyPressed(6)) {
            // Disengage
            self.flags &= ~0x18;
            aimTarget = null;
            setState(0);
            Game.detach(self);
            return;
        }
        return;
    }

    private static void resetAim() {
        aimPoint.posX = Game.player.posX;
        aimPoint.posY = Game.player.posY;
        aimPoint.posX += Game.dirVectors[Game.player.direction << 3] * 92;
        aimPoint.posY += Game.dirVectors[(Game.player.direction << 3) + 1] * 92;
        Game.player.ctrl.aimTarget = aimPoint;
        Game.player.ctrl.setTarget(aimPoint);
    }

    public static void resetTicks() {
        ticks = 0;
    }

    public static void advanceTicks() {
        // The counter saturates at 255. Bits 24 and up latch, one per levelThresholds entry, once
        // the counter reaches that threshold, and stay set until resetTicks. More than 8
        // thresholds would run past bit 31.
        if ((ticks & 0xFFFF) < 255)
            ++ticks;
        for (int bit = 0; bit < Game.levelThresholds.length; ++bit) {
            if (((ticks & 0xFF) >= Game.levelThresholds[bit]) && ((ticks & 1 << (bit + 24)) == 0)) {
                ticks |= (1 << (bit + 24));
            }
        }
    }

    private static boolean isUnlocked(int weaponId) {
        // Weapon 0 is always available. Any other weapon needs bit (id - 1) set in both unlockBits
        // and unlockedBits.
        if (weaponId == 0 || ((Game.unlockBits >> (weaponId - 1) & 1) == 1) && ((Game.unlockedBits >> (weaponId - 1) & 1) == 1))
            return true;
        return false;
    }

    /**
     * Sets a weapon's ammo, and unlocks the weapon when count is above 0.
     * @param ordinal
     *            the weapon's index; 2 and 3 share ammo slot 1, and 5 shares slot 4
     * @param count
     *            the number of rounds, capped at weapon stat 6
     */
    public static void setAmmo(int ordinal, int count) {
        if ((count > 0) && (ordinal > 0))
            Game.unlockedBits |= 1 << (ordinal - 1);
        // Ordinals 2 and 3 share ammo slot 1, and 5 shares slot 4.
        if ((ordinal == 2) || (ordinal == 3))
            ordinal = 1;
        if (ordinal == 5)
            ordinal = 4;
        count = Math.min(Game.weaponStat(ordinal,6), count);
        // Stores count - 1 in the high 16 bits and stat 7 in the low bits. Count 3 with stat 20
        // gives 131092, and count 0 gives a negative entry that reads as empty.
        Game.ammo[ordinal] = ((count - 1) << 16) | Game.weaponStat(ordinal,7);
    }

    /**
     * Switch to next weapon
     */
    public final void nextWeapon() {
        pendingTarget = null;
        // Cycling is refused while an active weapon set exists. pendingTarget is still cleared.
        if (Game.missionIndex != -1 && Game.missionWeapon != 0)
            return;

        byte oldWeapon = state[0];
        // Slots 0..10 are visited in order, skipping empty, locked or 9. The loop ends because
        // weapon 0 is never skipped.
        do {
            state[0] = (byte) ((state[0] + 1) % 11);
        } while ((Game.ammo[ammoIndex(state[0])] <= 0)
                && (state[0] != 0) || !isUnlocked(state[0]) || (state[0] == 9));
        if ((oldWeapon != state[0]) && (oldWeapon != 9))
            Game.playSound(1, 25, false);
    }

    final void commitPosition() {
        self.posX = targetX;
        self.posY = targetY;
        self.direction = state[9];
        if (self.kind != 1) {
            self.angle = (snapAngle(self.direction) << 8);
            state[11] = 1;

            // Steps the speed down at most twice, stopping once speed reaches 0.
            if (self.speed > 0) {
                stepSpeed(-1);
                if (self.speed > 0) {
                    stepSpeed(-1);
                }
            }
            yawSpeed = 0;
            cooldownTimer = 0;
            driftAngle = self.angle;
            updateVelocity();
            self.updateAnimation();
        }
        state[9] = -1;
        targetY = -1;
        targetX = -1;
        // The mask clears bits 5 to 7 of the tile flags.
        self.baseLevel = Game.tileAt(Game.tileIndex((self.posX + (1 << 7)) >> 8, (self.posY + (1 << 7)) >> 8)) & 0xffffff1f;
        // In mode 6 the current state is kept after landing.
        if (mode != 6) {
            setState(0);
        }
        Game.snapCameraTo(self.posX, self.posY);
        Game.turnPhase = !Game.turnPhase;
        Game.dirtyFrames = 3;
        Game.refreshView();
        self.flags &= ~0x200000;
    }

    public final boolean isOnTile() {
        if (Game.roadGraph == null)
            return false;
        int cell = Game.cellIndexOf(self.posX, self.posY);
        if (Game.roadGraph[cell] == null)
            return false;
        for (int tile = 0; tile < Game.roadGraph[cell].length / 8; tile++) {
            int centerX = roadNodeX(cell, tile);
            int centerY = roadNodeY(cell, tile);
            int width = Game.laneCount(cell, tile, 3, 2) + Game.laneCount(cell, tile, 2, 2);
            int width2 = Game.laneCount(cell, tile, 3, 0) + Game.laneCount(cell, tile, 2, 0);
            if (width2 > width)
                width = width2;
            int height = Game.laneCount(cell, tile, 3, 1) + Game.laneCount(cell, tile, 2, 1);
            int height2 = Game.laneCount(cell, tile, 3, 3) + Game.laneCount(cell, tile, 2, 3);
            if (height2 > height)
                height = height2;
            // Half the larger extent, scaled and turned into fixed point. Scale 4 with width 6
            // gives 3072.
            int left = centerX - (Game.laneWidth * width >> 1 << 8);
            int right = centerX + (Game.laneWidth * width >> 1 << 8);
            int top = centerY - (Game.laneWidth * height >> 1 << 8);
            int bottom = centerY + (Game.laneWidth * height >> 1 << 8);
            // The comparisons are strict, so a point exactly on the edge is not on the tile.
            if ((left < self.posX) && (right > self.posX)
                    && (top < self.posY) && (bottom > self.posY)) {
                return true;
            }
        }
        return false;
    }
    private int tickCount;
    private static Actor lastActor = null;
    static boolean sharedFlag;
    private static byte[] directionOrder = {0, 2, 1, 3};
    private static int[] primaryBuffer = new int[3];
    private static int[] secondaryBuffer = new int[3];
    static Actor sharedActor;
    private static boolean staticFlag;
    static Actor defaultActor = null;
    private boolean instanceFlag;
    private static boolean globalToggle;
    static Actor trackedActor;
    private static Actor[] actorCache = null;
    static Sprite[] spritePool = new Sprite[32];
    Actor linkedActor;
    Actor secondaryActor;
    private static PathFinder context;
    private static boolean holdFlag = false;
    static short[][] carStats = new short[15][9];

    /**
     * Per-tick update for the player's unit. Early exits run first: frozen or blocked game, range
     * 15, range 5, running script, then dialog or cutscene. After those, key handling, then the
     * per-mode branch, then the camera step at the end. Positions are fixed point with 8
     * fractional bits, and "pos + 128 >> 8" rounds to the nearest whole unit: 1408 gives 6, 1407
     * gives 5.
     */
    public final void updatePlayerUnit() {
        inCombat = false;
        if (Game.frozen || Game.blocked) {
            Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
            return;
        }
        // 0x400 and 1024 are the same bit. Range 15 leads here only outside mode 3.
        if ((self.flags & 0x400) == 1024 || self.thrown || currentAction(this) == 15 && mode != 3) {
            // After timer reaches 500 in range 15, the timer restarts and animation 0 is relaunched
            // once.
            if (currentAction(this) == 15 && timer >= 500) {
                timer = 0;
                playAction(this, 0, self.direction, -1);
            }
            Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
            Game.refreshView();
            return;
        }
        if (currentAction(this) == 5) {
            if (self.sprite.isAnimDone()) {
                // These four commands are not restored when the sprite finishes; state 0 is used
                // in their place.
                if (previousMode == 2 || previousMode == 3 || previousMode == 12 || previousMode == 13) {
                    previousMode = 0;
                }
                setState(previousMode);
                updateSegmentState();
            }
            Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
            Game.refreshView();
            Sprite sprite = self.sprite;
            // The draw position is the rounded position minus the frame origin. The script branch
            // below uses the same formula.
            sprite.screenX = (self.posX + 128 >> 8) - Sprite.mapInfo[0][13];
            sprite.screenY = (self.posY + 128 >> 8) - Sprite.scrollY();
            return;
        }
        // Both flags survive only while mode 5 is active; every other mode clears them each tick.
        if (mode != 5) {
            diagonalHeld = false;
            flagZ = false;
        }
        // While a script runs, player input is ignored. The unit is forced back to state 0 unless
        // it is in mode 0, 6 or 19.
        if (Game.scriptRunning) {
            if (mode != 0 && mode != 6 && mode != 19) {
                setState(0);
                playAction(this, 0, self.direction, -1);
            }
            if (self.scriptSlot >= 0) {
                // Script values are read at the row self.scriptSlot and the column state[10]. The
                // index is checked first.
                if (isValidIndex(self.scriptSlot, state[10])) {
                    if (Game.scripts[self.scriptSlot][state[10]] == 806) {
                        int i = headingTo(targetX, targetY);
                        // speed / speedDivisor is an integer division done before the multiply, so a
                        // speed below speedDivisor gives zero velocity.
                        self.velX = Game.dirVectors[i << 1] * (self.speed / Game.speedDivisor);
                        self.velY = Game.dirVectors[(i << 1) + 1] * (self.speed / Game.speedDivisor);
                        playAction(this, 39, self.direction, -1);
                    }
                    if (Game.scripts[self.scriptSlot][state[10]] == 804) {
                        playAction(this, 25, self.direction, -1);
                    } else if (Game.scripts[self.scriptSlot][state[10]] == 805) {
                        playAction(this, 25, self.direction, -1);
                    }
                    if (Game.scripts[self.scriptSlot][state[10]] == 803) {
                        // For value 803 the next table entry is divided by 4 to give the
                        // direction, so an entry of 12 sets direction 3.
                        self.direction = (byte) (Game.scripts[self.scriptSlot][state[10] + 1] / 4);
                        playAction(this, 0, self.direction, -1);
                        stepPathIndex();
                    }
                }
                updateScript();
            } else if (currentAction(this) != 188 && currentAction(this) != 189 && currentAction(this) != 190 && currentAction(this) != 191
                    && currentAction(this) != 18 && currentAction(this) != 154 && currentAction(this) != 155) {
                playAction(this, 0, self.direction, -1);
            }
            Sprite sprite = self.sprite;
            sprite.screenX = (self.posX + 128 >> 8) - Sprite.mapInfo[0][13];
            sprite.screenY = (self.posY + 128 >> 8) - Sprite.scrollY();
            return;
        }
        // This runs before the dialog and cutscene exit, so the charge still decays during those.
        decayCharge();
        if (Game.activeDialog != -1 || Game.cutscene || Game.missionIndex >= 0 && (Game.missionType == 382 || Game.missionType == 381)) {
            updateCamera();
            return;
        }
        // Game.player is rebound to this unit every tick except in mode 6, and the state drops to
        // 0 when it changes.
        if (mode != 6 && Game.player != self) {
            setState(0);
            Game.player = self;
        }
        // Key 17 cycles weapons. It is ignored in modes 2, 3, 12, 13 and 19, past attack stage 1,
        // and in the three listed levels.
        if (Game.isKeyPressed(17) && mode != 3 && mode != 12 && mode != 13 && mode != 2 && mode != 19 && attackStage <= 1
                && (Game.missionIndex == -1 || Game.missionType != 389 && Game.missionType != 388 && Game.missionType != 361)) {
            if (mode != 6) {
                nextWeapon();
            }
            // Modes 4, 5 and 6 keep their mode across the weapon change. Mode 8 cancels its aim
            // before falling back to state 0.
            if (mode != 6 && mode != 5 && mode != 4) {
                if (mode == 8) {
                    Game.detach(self);
                }
                setState(0);
            }
            return;
        }
        // Movement is reset before the menu opens. Screen 34 is opened with a selection, screen 35
        // without one.
        if (Game.menuAllowed && Game.isKeyPressed(6) && mode != 1 && attackStage <= 1) {
            resetMovement();
            if (Game.selection != -1) {
                Game.screenId = 34;
                Game.openScreen(34);
                return;
            }
            Game.screenId = 35;
            Game.openScreen(35);
            return;
        }
        // Only states 1 to 7 pick targets. States 3 and 5 also pick a second target with
        // pickTarget(self, true, false).
        if (state[0] > 0 && state[0] < 8 && mode != 12 && mode != 19) {
            // In levels 355 and 356 the unlocked pick is also stored in aimTarget and pendingTarget,
            // so a later lock can keep it.
            if (Game.missionIndex >= 0 && (Game.missionType == 356 || Game.missionType == 355)) {
                if (!Game.targetLock) {
                    this.aimTarget = this.currentTarget = pickTarget(self, false, false);
                    if (this.aimTarget != null && (state[0] == 3 || state[0] == 5)) {
                        this.pendingTarget = this.secondaryTarget = pickTarget(self, true, false);
                    }
                } else {
                    this.currentTarget = this.aimTarget;
                    if (this.aimTarget != null && (state[0] == 3 || state[0] == 5)) {
                        this.secondaryTarget = this.pendingTarget;
                    }
                    // A locked target is dropped and repicked once it is null, off screen or no
                    // longer attackable.
                    if (this.aimTarget == null || !Game.isOnScreen(this.aimTarget.posX, this.aimTarget.posY) || !isAttackable(this.aimTarget)) {
                        this.aimTarget = this.currentTarget = pickTarget(self, false, false);
                        if (this.aimTarget != null && (state[0] == 3 || state[0] == 5)) {
                            this.pendingTarget = this.secondaryTarget = pickTarget(self, true, false);
                        }
                    }
                }
            } else if (!Game.targetLock) {
                this.currentTarget = pickTarget(self, false, false);
                if (this.currentTarget != null && (state[0] == 3 || state[0] == 5)) {
                    this.secondaryTarget = pickTarget(self, true, false);
                }
            } else {
                this.currentTarget = this.aimTarget;
                if (this.aimTarget != null && (state[0] == 3 || state[0] == 5)) {
                    this.secondaryTarget = this.pendingTarget;
                }
                if (this.aimTarget == null || !Game.isOnScreen(this.aimTarget.posX, this.aimTarget.posY) || !isAttackable(this.aimTarget)) {
                    this.aimTarget = this.currentTarget = pickTarget(self, false, false);
                    if (this.aimTarget != null && (state[0] == 3 || state[0] == 5)) {
                        this.pendingTarget = this.secondaryTarget = pickTarget(self, true, false);
                    }
                }
            }
        } else {
            // Any other state, or mode 12 or 19, has no current target.
            this.currentTarget = null;
        }
        // scriptSlot and speed are cleared before input is polled, so they hold only what this
        // tick's input sets.
        self.scriptSlot = -1;
        self.speed = 0;
        Game.pollControls();
        if (Game.missionIndex != -1 && Game.zoneIndex != -1 && Game.zoneGroup != -1) {
            Game.playerInZone = false;
            int playerX = Game.player.posX;
            int playerY = Game.player.posY;
            int zoneX = Game.worldX(Game.zoneGroup, Game.zoneIndex);
            int zoneY = Game.worldY(Game.zoneGroup, Game.zoneIndex);
            // Zone width and height are shifted into the same 8-bit fixed point as the position. A
            // width of 10 becomes 2560. All four bounds are inclusive.
            int zoneW = Game.sizeX(Game.zoneGroup, Game.zoneIndex) << 8;
            int zoneH = Game.sizeY(Game.zoneGroup, Game.zoneIndex) << 8;
            if (playerX >= zoneX && playerX <= zoneX + zoneW && playerY >= zoneY && playerY <= zoneY + zoneH) {
                Game.playerInZone = true;
            }
        }
        // Weapon 9 is used at once while the selected weapon is kept.
        boolean handled;
        // Weapon 9 fires only in modes 0, 4, 5 and 7. Either key 16 is pressed with weapon 9 ammo
        // left and missionWeapon 0 or 10, or, in level 355 with state 9, key 16, 11 or 5 is
        // pressed.
        if (mode != 0 && mode != 4 && mode != 7 && mode != 5 || (!Game.isKeyPressed(16) || Game.ammo[ammoIndex(9)] <= 0
                || Game.missionWeapon != 0 && Game.missionWeapon != 10)
                && (!Game.isKeyPressed(16) && !Game.isKeyPressed(11) && !Game.isKeyPressed(5) || Game.missionType != 355 || state[0] != 9)) {
            handled = false;
        } else {
            // state[0] is saved here and restored after updateAim, so the weapon choice is left
            // untouched.
            byte savedWeapon = state[0];
            state[0] = 9;
            setState(9);
            if (!Game.targetLock) {
                aimTarget = pickTarget(self, false, false);
            }
            playAction(this, 0, self.direction, -1);
            if (aimTarget == null) {
                // With no target, the shot goes at aimPoint.
                aimTarget = aimPoint;
            }
            updateAim();
            state[0] = savedWeapon;
            handled = true;
        }
        if (handled) {
            return;
        }
        // "break modes" skips the rest of the mode branch but still reaches the camera step at the
        // end. A "return" skips that step too.
        modes: {
            if (mode == 0) {
                int walkInput[] = {0, 0};
                moveAttempts = 0;
                forcedDirection = -1;
                // Bits 0x08 and 0x10 are cleared each tick in mode 0.
                self.flags &= ~0x18;
                handleInput(walkInput);
                if (Game.isKeyPressed(6) && !Game.menuBlocked) {
                    setState(11);
                    // Any exception from the hint display is swallowed, so a failed hint never
                    // stops the tick.
                    try {
                        if (Sprite.isReady(0) && Game.hintStep >= 5 && Game.hintStep <= 10) {
                            Game.showHint(0);
                        }
                    } catch (Exception exception) {}
                } else {
                    // Look for a nearby actor standing in the player's way.
                    label0:
                    {
                        if (state[0] == 0) {
                            if (Actor.obstacleBuckets != null) {
                                // The loop below reads Actor.nearbyCells after this 48 by 48
                                // region is set. Cells outside Actor.obstacleBuckets are skipped.
                                findZonesUnderBox(self.posX + 128 >> 8, self.posY + 128 >> 8, 48, 48);
                                for (int i2 = 0; i2 < 4; i2++) {
                                    if (Actor.nearbyCells[i2] < 0 || Actor.nearbyCells[i2] >= Actor.obstacleBuckets.length) {
                                        continue;
                                    }
                                    for (Actor actor1 = Actor.obstacleBuckets[Actor.nearbyCells[i2]]; actor1 != null;) {
                                        // Only actors with action 2, 3, 4, 5, 7 or 8 can block.
                                        if (actor1.action != 2 && actor1.action != 5 && actor1.action != 3 && actor1.action != 4 && actor1.action != 7 && actor1.action != 8) {
                                            actor1 = actor1.next;
                                            continue;
                                        }
                                        // Offsets are rounded to whole units before the test. The
                                        // first actor under 30 that is not an excluded image
                                        // becomes the blocker, and the search ends.
                                        if (approxMagnitude(actor1.posX - Game.player.posX + 128 >> 8, actor1.posY - Game.player.posY + 128 >> 8) < 30 && !Game.isExcludedImage(actor1.imageId)) {
                                            blocker = actor1;
                                            break label0;
                                        }
                                        actor1 = actor1.next;
                                    }
                                }
                            }
                            // Reached when no actor matched, so the blocker is cleared.
                            blocker = null;
                        } else {
                            blocker = null;
                        }
                    }
                    // The else branch runs only when key 11 or 5 is pressed in state 0 outside
                    // levels 389, 388 and 361.
                    if (!Game.isKeyPressed(11) && !Game.isKeyPressed(5) || state[0] != 0
                            || Game.missionIndex != -1 && (Game.missionType == 389 || Game.missionType == 388 || Game.missionType == 361)) {
                        // This is the fire key pressed while standing still. States 8 and 10 have
                        // their own handling and skip target picking.
                        if ((Game.isKeyPressed(11) || Game.isKeyPressed(5)) && walkInput[0] == 0 && walkInput[1] == 0) {
                            if (state[0] == 8) {
                                setState(8);
                                refreshAnimation();
                                playAction(this, animId, self.direction, -1);
                                break modes;
                            }
                            if (state[0] == 10) {
                                setState(10);
                                playAction(this, 0, self.direction, -1);
                                break modes;
                            }
                            if (!Game.targetLock) {
                                aimTarget = pickTarget(self, false, false);
                            }
                            if (aimTarget != null && (state[0] == 3 || state[0] == 5) && !Game.targetLock) {
                                pendingTarget = pickTarget(self, true, false);
                            }
                            if (aimTarget != null) {
                                aimTarget.resetBarHeight();
                            }
                            if (pendingTarget != null) {
                                pendingTarget.resetBarHeight();
                            }
                            if (state[0] != 0) {
                                // Without a target, state 4 is used, except in levels 355 and 356,
                                // which always get state 5.
                                if (aimTarget == null && (Game.missionIndex < 0 || Game.missionType != 356 && Game.missionType != 355)) {
                                    setState(4);
                                } else {
                                    setState(5);
                                }
                            }
                        }
                        if (mode == 0 && focusCar == null) {
                            checkCover(Game.player);
                        }
                        if (walkInput[0] == 0 && walkInput[1] == 0) {
                            // animId always ends at 0 here. animDir becomes 1 on even frames and
                            // -1 on odd frames.
                            if (animId != 0 && animId != 155) {
                                animDir = -1;
                                animId = 0;
                                if ((Game.tick & 1) == 0) {
                                    animId = 0;
                                    animDir = 1;
                                }
                            }
                            if ((animId == 0) && (self.sprite.isAnimDone())) {
                                animDir = -1;
                                animId = 0;
                            }
                            if ((Game.player.ctrl.inCombat) && (animId == 0)) {
                                animId = getSpriteBase(Game.player);
                            }
                            climbWait = -1;
                            self.speed = 0;
                        } else {
                            animId = getAnimIndex(self);
                            animDir = -1;
                            walkTowards(walkInput[0], walkInput[1]);
                            Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                        }
                        drawAndTick();
                    } else {
                        // When the target's followState is 2 or 3, the first slot with followState
                        // 1 takes over. Setting slot to 4 ends the loop. If no slot matches, the
                        // target becomes null.
                        if (target != null && target.ctrl != null && (target.ctrl.followState == 2 || target.ctrl.followState == 3)) {
                            Actor follower = null;
                            for (int slot = 0; slot < 4; slot++) {
                                if (followerSlots[slot] != null && followerSlots[slot].ctrl.followState == 1) {
                                    follower = followerSlots[slot];
                                    slot = 4;
                                }
                            }

                            target = follower;
                        }
                        setState(7);
                        tickBehavior();
                    }
                }
            } else if (mode == 1) {
                int startX = self.posX;
                int startY = self.posY;
                // The step is scaled by timeScale and then by 24/16. At timeScale 256, X moves
                // 6656 * 24 / 16 = 9984 per tick.
                int stepX = (walkSpeedX * Game.frameTime + 128 >> 8) * 24 / 16;
                int stepY = (walkSpeedY * Game.frameTime + 128 >> 8) * 24 / 16;
                // Each axis moves only while it has not reached its destination. The test comes
                // before the step, so the last step can pass the destination by up to one step.
                if (dirX > 0 && self.posX < destX || dirX < 0 && self.posX > destX) {
                    self.posX += dirX * stepX;
                }
                if (dirY > 0 && self.posY < destY || dirY < 0 && self.posY > destY) {
                    self.posY += dirY * stepY;
                }
                Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                // Once neither axis moved, the move is over and the unit returns to previousMode.
                if (startX == self.posX && startY == self.posY) {
                    playAction(this, 0, self.direction, -1);
                    setState(previousMode);
                }
                animId = 1;
                animDir = -1;
                drawAndTick();
            } else if (mode == 2) {
                updateClimb();
                Game.refreshView();
            } else if (mode == 3) {
                advanceJump();
                Game.refreshView();
            } else if (mode == 4) {
                // Modes 4 and 5 need a state from 1 to 7. Any other state drops to state 0.
                if (state[0] == 0 || state[0] >= 8) {
                    setState(0);
                } else {
                    if (Game.isKeyReleased(11) || Game.isKeyReleased(5)) {
                        self.flags &= ~0x18;
                    }
                    if (Game.targetLock && Game.isKeyDown(16)) {
                        updateTargets();
                    }
                    if (Game.isKeyDown(11) || Game.isKeyDown(5)) {
                        if (!Game.targetLock) {
                            aimTarget = pickTarget(self, false, false);
                        }
                        if (aimTarget != null) {
                            aimTarget.resetBarHeight();
                        }
                        if (aimTarget != null && (state[0] == 3 || state[0] == 5)) {
                            if (!Game.targetLock) {
                                pendingTarget = pickTarget(self, true, false);
                            }
                            if (pendingTarget != null) {
                                pendingTarget.resetBarHeight();
                            }
                        }
                        if (aimTarget != null && aimTarget.kind != 6 && aimTarget.health > 0) {
                            setState(5);
                        }
                    }
                    if (Game.isKeyPressed(6)) {
                        aimTarget = null;
                        setState(11);
                    } else {
                        if (Game.isKeyDown(3) || Game.isKeyDown(10)) {
                            // Squads are notified only when the slot for that direction is filled
                            // and the unit faces another way.
                            if (followerSlots[2] != null && self.direction != 2) {
                                notifySquads(2);
                            }
                            setState(0);
                        }
                        if (Game.isKeyDown(4) || Game.isKeyDown(12)) {
                            if (followerSlots[0] != null && self.direction != 0) {
                                notifySquads(0);
                            }
                            setState(0);
                        }
                        // Keys 8 and 14 count only when the unit is not already facing direction 1
                        // or 3. Keys 1 and 2 always count.
                        if (Game.isKeyDown(1) || Game.isKeyDown(8) && self.direction != 1 || Game.isKeyDown(2) || Game.isKeyDown(14) && self.direction != 3) {
                            setState(0);
                        }
                        int forcedMove = 0;
                        // holdTimer is set to 30 while the fire key is held. After release it
                        // counts down, and the fire animation is kept for those 30 ticks.
                        if (!Game.isKeyDown(11) && !Game.isKeyDown(5)) {
                            if (Game.quickFire) {
                                holdTimer--;
                            } else if (holdTimer > 0) {
                                playAction(this, animId, self.direction, animDir);
                                holdTimer--;
                            } else {
                                animDir = -1;
                                playAction(this, 0, self.direction, animDir);
                            }
                            Game.cursorDx = 0;
                            Game.cursorDy = 0;
                            if (aimTarget != null && aimTarget.health > 0) {
                                moveCameraAhead(headingTo(aimTarget.posX, aimTarget.posY));
                            } else {
                                Game.cameraFollow = false;
                                Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                            }
                        } else {
                            holdTimer = 30;
                            if (forcedDirection != -1) {
                                refreshAnimation();
                                updateFiring();
                                // forcedDirection takes self.aimDirection, and the unit then moves
                                // along that direction instead of toward the target.
                                forcedDirection = self.aimDirection;
                                playAction(this, animId, self.direction, animDir);
                                forcedMove = 1;
                            } else {
                                refreshAnimation();
                                updateFiring();
                            }
                            updateCamera();
                            if (forcedMove != 0) {
                                moveCameraAhead(forcedDirection);
                            } else if (aimTarget != null && aimTarget.health > 0) {
                                moveCameraAhead(headingTo(aimTarget.posX, aimTarget.posY));
                            } else {
                                Game.cameraFollow = false;
                                Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                            }
                        }
                    }
                }
            } else if (mode == 5) {
                if (state[0] == 0 || state[0] >= 8) {
                    setState(0);
                } else {
                    moveAttempts = 0;
                    Game.autoAim = false;
                    int aimWalkInput[] = {0, 0};
                    if (Game.isKeyPressed(6)) {
                        aimTarget = null;
                        setState(11);
                    } else {
                        if (Game.targetLock && Game.isKeyPressed(16)) {
                            updateTargets();
                        }
                        if (Game.isKeyReleased(11) || Game.isKeyReleased(5)) {
                            self.flags &= ~0x18;
                        }
                        refreshAnimation();
                        animDir = 1;
                        if ((Game.isKeyDown(11) || Game.isKeyDown(5)) && !Game.quickFire) {
                            holdTimer = 30;
                            // aimTime and altAimTime count ticks on the same target. They
                            // restart at 0 when the pick changes and are set to -1 while idle.
                            aimTime++;
                            altAimTime++;
                            if (!Game.targetLock) {
                                Actor oldTarget = aimTarget;
                                aimTarget = pickTarget(self, false, false);
                                if (oldTarget != aimTarget) {
                                    aimTime = 0;
                                    if (aimTarget != null) {
                                        aimTarget.resetBarHeight();
                                    }
                                }
                                if (aimTarget != null && (state[0] == 3 || state[0] == 5)) {
                                    Actor oldPending = pendingTarget;
                                    pendingTarget = pickTarget(self, true, false);
                                    if (oldPending != pendingTarget) {
                                        altAimTime = 0;
                                        if (pendingTarget != null) {
                                            pendingTarget.resetBarHeight();
                                        }
                                    }
                                }
                            }
                            // Losing the target while firing drops to state 4 and skips the rest
                            // of the branch.
                            if (aimTarget == null || aimTarget.health <= 0) {
                                setState(4);
                                break modes;
                            }
                            updateFiring();
                            updateCamera();
                        } else {
                            handleInput(aimWalkInput);
                            if (focusCar == null) {
                                checkCover(self);
                            }
                            if (aimWalkInput[0] != 0 || aimWalkInput[1] != 0) {
                                holdTimer = -1;
                                animId = getAnimIndex(self);
                                animDir = -1;
                                walkTowards(aimWalkInput[0], aimWalkInput[1]);
                                Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                                // wasWalking marks that the unit walked last tick. When the unit
                                // stops, targets are repicked once and the camera speed is reset.
                                if (!wasWalking) {
                                    wasWalking = true;
                                }
                            } else {
                                Game.autoAim = false;
                                if (wasWalking) {
                                    if (!Game.targetLock) {
                                        aimTarget = pickTarget(self, false, false);
                                    }
                                    aimTime = 0;
                                    if (aimTarget != null && (state[0] == 3 || state[0] == 5)) {
                                        if (!Game.targetLock) {
                                            pendingTarget = pickTarget(self, true, false);
                                        }
                                        altAimTime = 0;
                                    }
                                    Game.cameraSpeed = 8;
                                }
                                if (Game.quickFire) {
                                    holdTimer--;
                                } else if (holdTimer > 0) {
                                    boolean savedQuickFire = Game.quickFire;
                                    Game.quickFire = true;
                                    refreshAnimation();
                                    animDir = -1;
                                    Game.quickFire = savedQuickFire;
                                    holdTimer--;
                                } else if (Game.player.ctrl.inCombat) {
                                    animId = getSpriteBase(Game.player);
                                } else {
                                    animId = 0;
                                }
                                aimTime = -1;
                                altAimTime = -1;
                                forcedDirection = -1;
                                wasWalking = false;
                                climbWait = -1;
                            }
                            if ((Game.isKeyDown(11) || Game.isKeyDown(5)) && !Game.quickFire) {
                                if (aimTarget == null) {
                                    if (!Game.targetLock) {
                                        aimTarget = pickTarget(self, false, false);
                                    }
                                    aimTime = 0;
                                    if (aimTarget != null && (state[0] == 3 || state[0] == 5)) {
                                        if (!Game.targetLock) {
                                            pendingTarget = pickTarget(self, true, false);
                                        }
                                        altAimTime = 0;
                                    }
                                } else if (pendingTarget == null && (state[0] == 3 || state[0] == 5)) {
                                    if (!Game.targetLock) {
                                        pendingTarget = pickTarget(self, true, false);
                                    }
                                    altAimTime = 0;
                                }
                                if (aimTarget != null) {
                                    updateFiring();
                                }
                            } else {
                                drawAndTick();
                            }
                        }
                        if (aimTarget != null && aimTarget.health > 0) {
                            moveCameraAhead(headingTo(aimTarget.posX, aimTarget.posY));
                        } else {
                            Game.cameraFollow = false;
                            Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                        }
                        // Outside levels 355 and 356, a target whose cost is beyond maxRange << 8
                        // is dropped. For example, maxRange 10 gives 2560.
                        if (Game.missionIndex == -1 || Game.missionType != 356 && Game.missionType != 355) {
                            if (aimTarget == null) {
                                setState(4);
                                aimTarget = null;
                                targetDistance = 0;
                            } else {
                                targetDistance = approxDistanceTo(aimTarget);
                                if (targetDistance > Game.maxRange << 8) {
                                    Game.cameraSpeed = 8;
                                    Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                                    updateCamera();
                                    setState(4);
                                    aimTarget = null;
                                } else {
                                    Game.outOfRangeTicks = 0;
                                }
                            }
                        }
                    }
                }
            } else if (mode == 11) {
                // Pending events cancel the capture. A kind 3 item is given order 0.
                if (Game.pendingEvents() > 0) {
                    setState(0);
                    captureProgress = 0;
                    if (captureTarget != null && captureTarget.kind == 3) {
                        captureTarget.ctrl.setState(0, null);
                    }
                    return;
                }
                if (captureTarget != null && captureTarget.kind == 6) {
                    captureTarget = null;
                    cancelCapture();
                    return;
                }
                if (captureTarget == null) {
                    cancelCapture();
                    return;
                }
                int itemDist = approxMagnitude(captureTarget.posX - self.posX, captureTarget.posY - self.posY);
                if (captureTarget.speed > 0) {
                    // A moving item is released at 65536 or more. Any item is released above
                    // 32768.
                    if ((itemDist >= 65536)) {
                        cancelCapture();
                        return;
                    }
                    if (captureTarget.ctrl.state[3] == 7 && (Game.missionType != 352 || captureTarget != Game.missionTarget)) {
                        cancelCapture();
                        return;
                    }
                }
                if (itemDist > 32768) {
                    cancelCapture();
                    return;
                }
                // The approach threshold is 3 << 4 << 8 = 12288, or 16384 for a boat. Beyond it,
                // and when unreachable, the unit walks toward the item and progress restarts.
                if (itemDist >= (((isBoat()) ? 4 : 3) << 4) << 8 && !boxesOverlap(self, captureTarget, false)) {
                    captureProgress = 0;
                    self.speed = speeds[1];
                    // The angle is rounded from 8 fractional bits. The Y velocity uses the cosine of
                    // quarterTurn minus the angle.
                    self.angle = Actor.angleOf((captureTarget.posX - self.posX), (captureTarget.posY - self.posY)) + 128 >> 8;
                    self.velX = (Game.cos(self.angle) * (self.speed / Game.speedDivisor));
                    self.velY = (Game.cos(Game.quarterTurn - self.angle) * (self.speed / Game.speedDivisor));
                    self.direction = (byte) (angleToDirection(self.angle) / 4);
                    update();
                    playAction(this, 39, self.direction, -1);
                    updateCamera();
                    Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                    return;
                }
                if (captureTarget.kind == 3) {
                    if ((captureTarget.flags & 0x20) == 32 && captureTarget.kind != 2 && Game.alertLevel == 0) {
                        advanceStage();
                    }
                    if (captureTarget.ctrl.state[3] != 17 && captureTarget.ctrl.state[3] != 9 && captureTarget.ctrl.state[3] != 7) {
                        // These orders are given only when the item is not already in state 17, 9
                        // or 7. Cooldown 95 or more gives order 9, 2 to 94 gives order 17, and
                        // below 2 gives order 7 with the cooldown rerolled between its value and
                        // 95.
                        if (captureTarget.ctrl.attackCooldown >= 95) {
                            captureTarget.ctrl.setState(9, Game.player);
                        } else if (captureTarget.ctrl.attackCooldown >= 2) {
                            captureTarget.ctrl.setState(17, null);
                        } else {
                            captureTarget.ctrl.setState(7, Game.player);
                            captureTarget.ctrl.attackCooldown = Game.randomRange(captureTarget.ctrl.attackCooldown, 95);
                        }
                    }
                }
                playAction(this, 0, self.direction, -1);
                // Capture progress grows faster against attacking or defending targets.
                if (captureTarget.kind == 3) {
                    if (!captureTarget.ctrl.isAttacking() && !captureTarget.ctrl.isDefending()) {
                        // At timeScale 256, the low rate reaches the 25600 cap in 5 ticks, the mid
                        // rate in 3, and the high rate in 2. The high rate with melee bonus is
                        // 23040 per tick and also needs 2.
                        captureProgress += (captureRateLow * Game.frameTime + 128) >> 8;
                    } else {
                        captureProgress += (captureRateMid * Game.frameTime + 128) >> 8;
                    }
                } else {
                    if (captureTarget.ctrl.wasCaptured) {
                        captureProgress += (captureRateHigh * (Game.frameTime + Game.frameTime / 2) + 128) >> 8;
                    } else {
                        captureProgress += (captureRateHigh * Game.frameTime + 128) >> 8;
                    }
                }
                // Progress is capped at 25600 before releaseGrabs and cleared afterward.
                if (captureProgress >= 25600) {
                    captureProgress = 25600;
                    releaseGrabs(0);
                    captureProgress = 0;
                    captureTarget.ctrl.setSpeed(0);
                    captureTarget.ctrl.state[11] = 0;
                    captureTarget.ctrl.updateVelocity();
                    Game.onCaptured(captureTarget.ctrl.carType);
                    if (captureTarget.kind == 3) {
                        checkAlerts();
                        Game.onCapturedHostile(captureTarget.ctrl.carType);
                    }
                    if (captureTarget.ctrl.isMoving()) {
                        Game.playSound(1, 22, false);
                    }
                    // A captured kind 3 item becomes kind 2 and is dropped at the unit's position.
                    // The hostile count never goes below 0.
                    if (captureTarget.kind == 3) {
                        captureTarget.kind = 2;
                        if (--Game.trafficCount < 0) {
                            Game.trafficCount = 0;
                        }
                        captureTarget.ctrl.ejectDriver(self.posX, self.posY);
                    } else if (captureTarget.ctrl.isAttacking() || captureTarget.ctrl.isDefending() || captureTarget.ctrl.isBoat()) {
                        captureTarget.ctrl.actionDelay = 0;
                        captureTarget.updateAnimation();
                    }
                    // The bonus roll happens only the first time an item gets the melee bonus.
                    if (!captureTarget.ctrl.wasCaptured) {
                        Game.bonusRoll = Game.randomRange(0, 6);
                    }
                    captureTarget.ctrl.wasCaptured = true;
                    captureTarget.flags &= ~0x600000;
                    captureTarget.ctrl.actionDelay = 0;
                    captureTarget.scriptSlot = -1;
                    setState(6);
                    captureTarget.ctrl.updateSegmentState();
                    captureTarget = null;
                }
                return;
            } else if (mode == 12) {
                updateWalking();
                Game.refreshView();
            } else if (mode == 13) {
                int oldX = self.posX;
                int oldY = self.posY;
                int oldTile = Game.tileIndex(self.posX + 128 >> 8, self.posY + 128 >> 8);
                int moveInput[] = {0, 0};
                handleInput(moveInput);
                int inputX = moveInput[0];
                int inputY = moveInput[1];
                self.speed = inputX;
                // At timeScale 256, each axis moves by 5120 times the input per tick. The move is
                // tentative and can be undone below.
                int stepX = turnSpeed * Game.frameTime + 128 >> 8;
                int stepY = turnSpeed * Game.frameTime + 128 >> 8;
                self.posX += inputX * stepX;
                self.posY += inputY * stepY;
                // baseLevel keeps the low five flag bits of the tile the unit stood on before
                // moving.
                self.baseLevel = Game.tileAt(oldTile) & ~0xe0;
                // flag6 is set when the top three flag bits of the new tile equal 192.
                boolean flag6 = (Game.tileAt(Game.tileIndex(self.posX + 128 >> 8, self.posY + 128 >> 8)) & 0xe0) == 192;
                if (inputX > 0 && flag6) {
                    animId = 185;
                    animDir = -1;
                    playAction(this, animId, self.direction, animDir);
                } else if (inputX < 0 && flag6) {
                    animId = 184;
                    animDir = -1;
                    playAction(this, animId, self.direction, animDir);
                } else if (inputY > 0 && dropWait >= 2) {
                    animId = 187;
                    animDir = 1;
                    retreatCount = 0;
                    playAction(this, animId, self.direction, animDir);
                } else if (animId != 187 || retreatCount >= 4 && inputY <= 0) {
                    animId = 186;
                    animDir = -1;
                    retreatCount = 0;
                    playAction(this, animId, self.direction, animDir);
                }
                if (animId == 187) {
                    retreatCount++;
                }
                // Horizontal input cancels vertical input. This comes after the animation choice,
                // so the choice still sees both.
                if (inputX != 0) {
                    inputY = 0;
                }
                moved: {
                    // When the path is rejected, dropWait is cleared. X is reverted unless the
                    // tile has flag6, and Y is always reverted.
                    if (inputY != 1 && (inputX == 0 || flag6) || !tryJump(oldTile, inputX, inputY)) {
                        dropWait = -1;
                        if (!flag6) {
                            self.posX = oldX;
                        }
                    } else {
                        // An accepted path with dropWait at -1 keeps the new position and
                        // skips the snap below.
                        if (dropWait == -1) {
                            break moved;
                        }
                        self.posX = oldX;
                    }
                    self.posY = oldY;
                    Sprite sprite = self.sprite;
                    // The draw position here is the rounded position with no frame origin
                    // subtracted.
                    sprite.screenX = self.posX + 128 >> 8;
                    sprite.screenY = self.posY + 128 >> 8;
                    Game.cameraSpeed = 8;
                    Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                }
                Game.refreshView();
            } else if (mode == 7) {
                tickBehavior();
                Game.cameraFollow = false;
                Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
                updateCamera();
            } else if (mode == 8 || mode == 9) {
                updateAim();
                if (!self.thrown) {
                    // aimPoint must be non-null here unless the unit is small.
                    faceToward(aimPoint.posX, aimPoint.posY);
                    if (mode == 9) {
                        playAction(this, 0, self.direction, -1);
                    } else {
                        refreshAnimation();
                    }
                }
                updateCamera();
            } else if (mode == 10) {
                // While an action is busy, nothing else runs this tick. In level 388 the action is
                // also reset.
                if (Game.actionBusy) {
                    if (Game.missionIndex != -1 && Game.missionType == 388) {
                        Game.resetAction();
                    }
                    return;
                }
                Game.resetAction();
                if (Game.isKeyPressed(11) || Game.isKeyPressed(5)) {
                    if (Game.missionIndex == -1 || Game.missionType != 361) {
                        // Each fire spends one charge. In level 361 the mission ends instead.
                        Game.charges--;
                        dispatchAction(4, Game.chargeTarget);
                        Game.refreshHud();
                    } else {
                        Game.finishMission();
                        Game.playSound(1, 40, false);
                        return;
                    }
                }
                if (Game.missionIndex != -1 && (Game.missionType == 389 || Game.missionType == 388 || Game.missionType == 361)) {
                    return;
                }
                if (state[0] != 10 || Game.ammo[ammoIndex(state[0])] <= 0 || Game.isKeyPressed(6)) {
                    // The weapon is switched only when its ammo is empty and it is not the weapon
                    // the level allows.
                    if ((Game.missionIndex == -1 || Game.missionWeapon == 0 || state[0] != Game.missionWeapon - 1) && Game.ammo[ammoIndex(state[0])] <= 0) {
                        nextWeapon();
                    }
                    setState(0);
                }
            } else if (mode == 19) {
                resolveTerrain();
            }
        }
        // focusCar must be non-null in mode 6. Mode 19 moves no camera here.
        if (mode == 6) {
            // NUM0 leaves the car. A rolling car is not left (moveTo sets exitState 2): it brakes
            // at twice the rate until it stands, and is left then.
            if (Game.isKeyPressed(6) || exitState == 2) {
                focusCar.ctrl.dispatchAction(2, self);
                if (focusCar == null) {
                    return;
                }
            }
            UnitController car = focusCar.ctrl;
            boolean brake = Game.isKeyDown(2) || Game.isKeyDown(14);
            // Braking while still rolling forward leaves skid marks after 400 ms.
            brakeTime = brake && focusCar.speed > 0 ? brakeTime + Game.frameTime : 0;
            // stepSpeed shifts up while the key that speeds the car up is held.
            accelHeld = Game.isKeyDown(1) || Game.isKeyDown(8);
            if (brake || exitState == 2) {
                car.stepSpeed(-1);
            } else if (accelHeld) {
                car.stepSpeed(1);
            }
            car.applyTurnInput(Game.isKeyDown(4) || Game.isKeyDown(12) ? 1 : Game.isKeyDown(3) || Game.isKeyDown(10) ? -1 : 0);
            // The view leads the car by its velocity: tryLedgeJump looks for drops ahead of the car
            // from the view's centre.
            Game.snapCameraTo(focusCar.posX + (focusCar.velX << 2), focusCar.posY + (focusCar.velY << 2));
            return;
        }
        if (mode != 6 && mode != 19) {
            Game.centerOn(self.posX + 128 >> 8, self.posY + 128 >> 8);
        }
    }
    private int auxCounter;
    private int auxLimit;
    private static Actor altTarget = null;
    private static int[] scratchCoords = new int[3];
    private static boolean chainActive = false;
    private static Sprite driverSprite = new Sprite();
    static Sprite[] buffers = new Sprite[32];
    static UnitController current;
    private static PathFinder sharedData;
    private int turnLimit;
    public static boolean attackPending = false;
    public static boolean chainPending = false;

    private void resolveTerrain() {
        this.moveAttempts = 0;
        UnitController.forcedDirection = -1;
        // -25 clears flag bits 0x8 and 0x10 and leaves the others as they are.
        this.self.flags &= -25;
        int[] array = {0, 0};
        this.applyDirection(array, false);
        if (array[0] == 0 && array[1] == 0) {
            playAction(this, 28, this.self.direction, -1);
        } else {
            playAction(this, 27, this.self.direction, -1);
        }
        this.blocker = null;
        if (array[0] != 0 || array[1] != 0) {
            this.animId = getAnimIndex(this.self);
            this.animDir = -1;
            this.walkTowards(array[0], array[1]);
            // Adding 128 before the shift by 8 rounds a position to the nearest 256-unit tile: 383
            // gives tile 1, 384 gives tile 2.
            Game.centerOn(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
        } else {
            if (this.animId != 0 && this.animId != 0) {
                this.animDir = -1;
                this.animId = 0;
                if ((Game.tick & 0x1) == 0x0) {
                    this.animId = 0;
                    this.animDir = 1;
                }
            }
            if (this.animId == 0 && this.self.sprite.isAnimDone()) {
                this.animDir = -1;
                this.animId = 0;
            }
            this.climbWait = -1;
            this.self.speed = 0;
        }
        Game.refreshView();
        // leader is dereferenced without a check, so it must be set whenever this runs.
        leader.posX = this.self.posX;
        leader.posY = this.self.posY - 2048;
        leader.baseLevel = this.self.baseLevel;
        if (Game.isKeyDown(11) || Game.isKeyDown(5)) {
            // The leader becomes the item handed to setState(6), which refuses it unless its kind
            // is 2 or 3.
            this.captureTarget = leader;
            this.setState(6);
        }
        if (Game.isKeyDown(6) && UnitController.enabled && !Game.inputLocked) {
            this.setState(0);
        }
    }
    public final void setState(final int newMode) {
        if (newMode == UnitController.mode) {
            return;
        }
        // Leaving mode 11 clears captureProgress, except when the move is into mode 6.
        if (UnitController.mode == 11 && newMode != 11 && newMode != 6) {
            UnitController.captureProgress = 0;
        }
        // Leaving the detached camera modes 4, 5 and 7 puts the camera back on this actor and
        // stops any scrolling.
        if (UnitController.mode == 5 || UnitController.mode == 4 || UnitController.mode == 7) {
            Game.cameraFollow = false;
            Game.snapCameraTo(this.self.posX, this.self.posY);
            Game.scrollX = 0;
            Game.scrollY = 0;
            Game.scrollSpeedX = 0;
            Game.scrollSpeedY = 0;
        }
        this.self.sprite.setFlip(0);
        // previousMode takes the mode being left before the switch runs, so every case that tests
        // previousMode is asking which mode it came from. Everything up to the switch runs even
        // when a case later returns, so a refused change still resets the sprite animation, the
        // fade and previousMode.
        UnitController.previousMode = UnitController.mode;
        Game.overlayShown = false;
        Game.hudVisible = true;
        Game.fadeTime = 500;
        Game.fadeDir = -1;
        if (UnitController.mode == 19) {
            UnitController.leader.posX = this.self.posX;
            UnitController.leader.posY = this.self.posY - 2048;
            // The leader is tried 2048 units above, then level with this actor, then 2048 below,
            // keeping the first spot whose masked tile height matches baseLevel. The last spot is
            // kept whether it matches or not.
            if ((Game.tileAt(Game.tileIndex(UnitController.leader.posX + 128 >> 8, UnitController.leader.posY + 128 >> 8)) & 0xFFFFFF1F) != this.self.baseLevel) {
                UnitController.leader.posY = this.self.posY;
                if ((Game.tileAt(Game.tileIndex(UnitController.leader.posX + 128 >> 8, UnitController.leader.posY + 128 >> 8)) & 0xFFFFFF1F) != this.self.baseLevel) {
                    UnitController.leader.posY = this.self.posY + 2048;
                    Game.tileAt(Game.tileIndex(UnitController.leader.posX + 128 >> 8, UnitController.leader.posY + 128 >> 8));
                }
            }
            UnitController.attackStage = -1;
            UnitController.previousMode = 0;
        }
        switch (newMode) {
            case 9: {
                resetAim();
                this.shotFired = false;
                break;
            }
            case 7: {
                this.state[16] = 0;
                this.state[17] = 0;
                this.state[18] = 0;
                if (this.self.direction == 2) {
                    this.self.sprite.setFlip(2);
                    break;
                }
                break;
            }
            case 3: {
                Game.centerOn(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
                break;
            }
            case 0: {
                leader = null;
                resetSharedTarget();
                if (this.countSlots() == 0) {
                    this.target = null;
                }
                if (UnitController.previousMode == 4 || UnitController.previousMode == 5) {
                    Game.cameraFollow = false;
                    Game.centerOn(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
                    Game.snapCameraTo(this.self.posX, this.self.posY);
                    Game.refreshView();
                } else if (UnitController.previousMode == 6) {
                    // Turns the 4-step direction into the opposite 16-step heading: direction 1
                    // gives 4 + 8 = 12, and direction 2 gives 16 & 0xF = 0.
                    final int backHeading = (this.self.direction << 2) + 8 & 0xF;
                    if (this.aimTarget != null && this.aimTarget.health > 0) {
                        Game.cameraSpeed = 8;
                        if (!Game.cutsceneActive && !this.self.thrown) {
                            this.moveCameraAhead(backHeading);
                        }
                        this.aimTarget.flags &= -5;
                        Game.lockIndex = 0;
                    } else {
                        Game.cameraSpeed = 8;
                        Game.centerOn(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
                        Game.cameraSnap = 1;
                    }
                    this.self.direction &= 0x3;
                    this.aimTarget = null;
                }
                if (Game.previousPlayer == this.self) {
                    Game.player = this.self;
                    // Control is back on foot, so a 16-step heading is cut back to the 4-step
                    // range.
                    if (this.self.direction >= 4) {
                        this.self.direction /= 4;
                    }
                    if (this.self.direction < 0) {
                        this.self.direction = 0;
                    }
                }
                this.animId = 0;
                this.self.direction &= 0x3;
                this.animDir = -1;
                break;
            }
            case 13: {}
            case 12: {}
            case 1: {
                break;
            }
            case 5: {
                if (this.state[0] == 0) {
                    return;
                }
                if (UnitController.previousMode == 4) {
                    Game.cameraFollow = false;
                    Game.centerOn(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
                    break;
                }
                break;
            }
            case 4: {
                Game.cameraFollow = false;
                Game.centerOn(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
                Game.cameraSpeed = 8;
                break;
            }
            case 8: {
                resetAim();
                this.shotFired = false;
                break;
            }
            case 2: {
                // If a drop is already running, a horizontal-only push gets a vertical part of the
                // same size, so the launch is always diagonal.
                if (this.landingLevel != -1 && this.dirX != 0 && this.dirY == 0) {
                    this.dirY = Math.abs(this.dirX);
                }
                if (this.dirX == 0 || this.dirY == 0) {
                    this.self.velX = UnitController.walkSpeedX >> 1;
                    this.self.velY = 3 * UnitController.walkSpeedY;
                } else {
                    this.self.velX = (int)((long)(UnitController.walkSpeedX >> 1) * Game.cos(EIGHTH_TURN) + 128L >> 8) << 1;
                    this.self.velY = (int)((long)UnitController.walkSpeedY * Game.cos(Game.quarterTurn - EIGHTH_TURN) + 128L >> 8) << 1;
                }
                if (this.landingLevel == -1) {
                    this.anchorX2 = this.self.posX;
                    this.anchorY2 = this.self.posY;
                }
                // The magnitudes above are positive; multiplying by dirX and dirY supplies the
                // sign, and a zero axis stops that axis.
                this.self.velX *= this.dirX;
                this.self.velY *= this.dirY;
                this.animId = this.savedState;
                this.animDir = 1;
                Game.playSound(2, 46, false);
                break;
            }
            case 6: {
                coastSpeed = 0;
                this.aimTarget = this.captureTarget;
                // Only kinds 2 and 3 can be taken over; anything else leaves mode unchanged.
                if (this.aimTarget == null || (this.aimTarget.kind != 2 && this.aimTarget.kind != 3)) {
                    return;
                }
                resetSharedTarget();
                // mode is set to 6 before the rest of the case runs, so the calls below already
                // see mode 6.
                UnitController.mode = 6;
                // The shared buffers, angle, attack frame and position are set up only for a
                // target of carType 13. With a leader, the attack starts at stage 2, and without
                // one at stage 0.
                if (this.aimTarget.ctrl.carType == 13) {
                    driverSprite.setModel(Game.models[15]);
                    bufB.setModel(Game.models[15]);
                    // The player's 4-step direction is scaled to the 16-step heading, so direction
                    // 3 becomes 12.
                    this.aimTarget.direction = (byte)(Game.player.direction << 2);
                    this.aimTarget.angle = snapAngle(this.aimTarget.direction) << 8;
                    if (UnitController.leader == null) {
                        UnitController.attackStage = 0;
                        setFrame(this.aimTarget, 112, -1, true);
                    } else {
                        UnitController.attackPending = true;
                        setFrame(this.aimTarget, 116, 1, true);
                        UnitController.attackStage = 2;
                    }
                    UnitController.leader = null;
                    UnitController.chainPending = false;
                    this.aimTarget.posX = Game.player.posX;
                    this.aimTarget.posY = Game.player.posY;
                }
                UnitController.focusCar = this.aimTarget;
                // previousPlayer remembers who had control; case 0 hands control back only when
                // this actor is that previous player.
                Game.previousPlayer = Game.player;
                // The on-foot player is kept aside for leaving the car (moveTo) and for being
                // thrown out of it (ejectPlayer, die).
                Game.driver = Game.lastDriver = Game.thrownDriver = Game.player;
                Game.player = UnitController.focusCar;
                // Clears flag bit 0x2000 on this actor.
                this.self.flags &= 0xFFFFDFFF;
                UnitController.farTarget = UnitController.focusCar;
                Game.cameraSpeed = 1;
                Game.snapCameraTo(UnitController.focusCar.posX, UnitController.focusCar.posY);
                Game.refreshView();
                Game.clearInput();
                Game.hudVisible = false;
                Game.cameraLocked = true;
                Game.fadeTime = 500;
                Game.fadeDir = 1;
                Game.selectTheme(Game.themeId);
                Game.refreshHud();
                Game.refreshMap();
                if (Game.missionIndex != -1) {
                    for (Actor next = Actor.headObject; next != null; next = next.next) {
                        // During a mission, every actor whose state[3] is 3 is pointed at the new
                        // focus car.
                        if (next.ctrl != null && next.ctrl.state[3] == 3) {
                            next.ctrl.setState(2, this.aimTarget);
                        }
                    }
                } else if (Game.tutorialStage == 1 && (Game.player.ctrl.carType == 10 || Game.player.ctrl.carType == 0 || Game.player.ctrl.carType == 9)) {
                    Game.showMessage(5766, 10, 60, -1);
                }
                UnitController.focusCar.ctrl.yawSpeed = 0;
                UnitController.focusCar.ctrl.steering = 0;
                if (!UnitController.focusCar.ctrl.isAttacking() && !UnitController.focusCar.ctrl.isDefending() && !UnitController.focusCar.ctrl.isBoat() && Game.ammo[4] > 0 && isUnlocked(4) && (Game.missionIndex == -1 || Game.missionPhase == 0 || this.state[0] == 4)) {
                    UnitController.focusCar.ctrl.state[0] = 4;
                }
                break;
            }
            case 19: {
                this.state[0] = 0;
                Game.centerOn(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
                Game.snapCameraTo(this.self.posX, this.self.posY);
                Game.refreshView();
                Game.refreshMap();
                break;
            }
            case 10: {
                Game.pauseMenu = true;
                // Centres a 48-pixel square on screen.
                final int windowX = (Game.screenWidth - 48) / 2;
                final int windowY = (Game.screenHeight - 48) / 2;
                Game.loadIcon(this.state[0], 5);
                Game.loadIcon(this.state[0], 4);
                Game.openWindow(windowX, windowY, 100, 100);
                break;
            }
            case 11: {
                if (UnitController.previousMode == 4 || UnitController.previousMode == 5) {
                    Game.cameraSpeed = 8;
                    Game.cameraFollow = false;
                    Game.centerOn(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
                }
                this.captureTarget = this.findNearestTarget();
                if (this.captureTarget != null) {
                    UnitController.mode = 11;
                    UnitController.captureProgress = 0;
                    Game.clearInput();
                }
                return;
            }
            // Unknown modes, and cases 5, 6 and 11 when they return early, skip both the closing
            // of the mode 10 window and the final mode assignment, so mode keeps its old value.
            default: {
                return;
            }
        }
        // mode still holds the old value here, so this closes the window only when leaving mode
        // 10.
        if (UnitController.mode == 10 && UnitController.mode != newMode) {
            Game.closeWindow();
        }
        // No start animation is launched on a return from mode 4 or 5 to 0, on the step from 6 to
        // 9, or while animations are frozen.
        if ((newMode != 0 || (UnitController.previousMode != 4 && UnitController.previousMode != 5)) && (newMode != 9 || UnitController.previousMode != 6) && !Game.animationsFrozen) {
            playAction(this, this.animId, this.self.direction, this.animDir);
        }
        UnitController.mode = newMode;
    }
    private void updateTargets() {
        final Actor oldTarget = this.aimTarget;
        this.aimTarget = pickTarget(this.self, false, false);
        if (this.aimTarget == null) {
            return;
        }
        // A new pick resets the bar timer. Picking the same actor again tries the other pick mode,
        // so repeated calls can move to the next candidate.
        if (oldTarget != this.aimTarget) {
            this.aimTime = 0;
            if (this.aimTarget != null) {
                this.aimTarget.resetBarHeight();
            }
        } else {
            final Actor nextTarget;
            if ((nextTarget = pickTarget(this.self, true, false)) != null) {
                this.aimTarget = nextTarget;
                this.aimTime = 0;
                this.aimTarget.resetBarHeight();
            }
        }
        if (this.aimTarget == null) {
            return;
        }
        if (this.state[0] != 3 && this.state[0] != 5) {
            return;
        }
        final Actor oldPending;
        oldPending = UnitController.pendingTarget;
        // pendingTarget is static and is overwritten, with null too, before the check, so a failed
        // pick clears it for every controller.
        if ((UnitController.pendingTarget = pickTarget(this.self, true, false)) == null) {
            return;
        }
        if (oldPending != UnitController.pendingTarget) {
            this.altAimTime = 0;
            if (UnitController.pendingTarget != null) {
                UnitController.pendingTarget.resetBarHeight();
            }
        } else {
            final Actor nextPending;
            if ((nextPending = pickTarget(this.self, false, true)) != null) {
                UnitController.pendingTarget = nextPending;
                this.altAimTime = 0;
                UnitController.pendingTarget.resetBarHeight();
            }
        }
    }
    /**
     * Releases every kind-4 follower that is not already released and does not have flag 0x20,
     * giving it the given command, then empties all four slots. followerSlots must hold at least
     * four entries.
     */
    private void releaseGrabs(final int command) {
        for (Actor actor = Actor.headObject; actor != null; actor = actor.next) {
            if (actor.ctrl == null) {}
            else if (actor.kind != 4) {}
            else if (actor.ctrl.followState == 0) {}
            else if ((actor.flags & 0x20) != 0x0) {}
            else {
                actor.ctrl.followState = 0;
                actor.ctrl.followSlot = -1;
                actor.ctrl.target = null;
                actor.ctrl.setState(command, null);
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (this.followerSlots[i] != null) {
                (this.followerSlots[i]).ctrl.followState = 0;
                (this.followerSlots[i]).ctrl.target = null;
                this.followerSlots[i] = null;
            }
        }
    }
    private void stepSpeed(int step) {
        if (step > 0) {
            if (this.self == UnitController.focusCar && UnitController.focusCar.speed < 500) {
                if (UnitController.focusCar.ctrl.isBoat() || UnitController.focusCar.ctrl.isFalling() || UnitController.focusCar.ctrl.isCasting() || UnitController.focusCar.ctrl.isJumping()) {
                    if (UnitController.focusCar.ctrl.isBoat() || UnitController.focusCar.ctrl.isJumping()) {
                        Game.playSound(1, 48, false);
                    } else if (UnitController.focusCar.ctrl.isCasting()) {
                        Game.playSound(1, 49, false);
                    }
                } else {
                    Game.playSound(1, 50, false);
                }
            }
            // blockedInputs bits block input: 0x4 blocks speeding up, 0x8 slowing down, 0x1 turning
            // with a negative turn and 0x2 turning with a positive turn.
            if ((UnitController.blockedInputs & 0x4) != 0x4) {
                if (this.state[11] == 0) {
                    this.state[11] = 1;
                }
                // state[11] is the step index into stepSpeeds[carType]: -1 below neutral, 0
                // neutral, 1 to 5 upward. upColumn reads one column ahead. Step 5 gives upColumn 6,
                // the last of the 7 columns.
                int upColumn = this.state[11] + 1;
                int climbRate = 0;
                int upRate = 0;
                if (upColumn > 1) {
                    // The rate is the speed gap to the next column spread over frameTable frames,
                    // so frameTable must be non-zero for every column used. For example, with
                    // accelRate 10, columns 100 and 300 and 50 frames, the rate is 10 * 200 / 50 =
                    // 40.
                    upRate = Game.accelRate * (UnitController.stepSpeeds[this.carType][upColumn] - UnitController.stepSpeeds[this.carType][upColumn - 1]) / UnitController.frameTable[this.carType][upColumn];
                } else {
                    climbRate = Game.accelRate * (0 - UnitController.stepSpeeds[this.carType][upColumn]) / -UnitController.frameTable[this.carType][upColumn];
                }
                // Climbing out of step -1 runs toward column 1 and settles in neutral once it gets
                // there.
                if (this.state[11] == -1) {
                    this.self.speed += climbRate * Game.frameTime + 128 >> 8;
                    if (this.self.speed >= UnitController.stepSpeeds[this.carType][upColumn + 1]) {
                        this.self.speed = UnitController.stepSpeeds[this.carType][upColumn + 1];
                        this.state[11] = 0;
                    }
                    coastSpeed = 0;
                    return;
                }
                // Adding 128 before the shift rounds to the nearest unit. A rate of 40 with a
                // factor of 64 gives (2560 + 128) >> 8 = 10.
                this.self.speed += upRate * GameView.accelFactor(this) + 128 >> 8;
                if (this.self.speed >= UnitController.stepSpeeds[this.carType][upColumn]) {
                    // The step rises only while accelHeld is set and the step is below 5;
                    // otherwise speed is held at the current column.
                    if (this.state[11] >= 5 || !UnitController.accelHeld) {
                        this.self.speed = UnitController.stepSpeeds[this.carType][upColumn];
                        return;
                    }
                    ++this.state[11];
                }
                return;
            }
        } else if ((UnitController.blockedInputs & 0x8) != 0x8) {
            if (this.state[11] == 0) {
                this.state[11] = -1;
            }
            int downColumn = this.state[11] + 1;
            int downRate = 0;
            int reverseRate = 0;
            if (downColumn > 1) {
                downRate = Game.accelRate * (UnitController.stepSpeeds[this.carType][downColumn] - UnitController.stepSpeeds[this.carType][downColumn - 1]) / UnitController.frameTable[this.carType][downColumn];
            } else {
                reverseRate = Game.accelRate * (0 - UnitController.stepSpeeds[this.carType][downColumn]) / UnitController.frameTable[this.carType][downColumn];
            }
            if (UnitController.focusCar != null && UnitController.focusCar.ctrl.isJumping() && UnitController.focusCar == this.self) {
                // While the focus car is jumping, the slowdown rate comes from frameTable alone
                // rather than from the gap between columns.
                downRate = Game.accelRate * UnitController.frameTable[this.carType][downColumn] / 1000;
            }
            if (this.state[11] == -1 || (this.state[11] == 0 && this.self.speed == 0)) {
                this.self.speed += reverseRate * GameView.accelFactor(this) + 128 >> 8;
                if (this.self.speed <= UnitController.stepSpeeds[this.carType][0]) {
                    this.self.speed = UnitController.stepSpeeds[this.carType][0];
                }
                this.state[11] = -1;
                return;
            }
            if (UnitController.exitState == 2 && UnitController.focusCar == this.self) {
                // At exitState 2 the focus car slows at twice the normal rate.
                this.self.speed -= 2 * (downRate * Game.frameTime + 128 >> 8);
            } else {
                this.self.speed -= downRate * Game.frameTime + 128 >> 8;
            }
            if (this.self.speed < 0) {
                this.self.speed = 0;
            }
            // Reaching the lower column drops one step, so repeated calls walk the speed down
            // through the table to neutral.
            if (downColumn > 0 && this.self.speed <= UnitController.stepSpeeds[this.carType][downColumn - 1]) {
                this.self.speed = UnitController.stepSpeeds[this.carType][downColumn - 1];
                --this.state[11];
                return;
            }
            return;
        }
    }
    private void applyTurnInput(final int turn) {
        UnitController.steerDir = turn;
        // Releasing the turn input clears steering and yawSpeed. actionDelay is cleared only for
        // car type 2 and boats.
        if (turn == 0) {
            if (this.isAttacking() || this.isBoat()) {
                this.actionDelay = 0;
            }
            if (this.steering == 0) {
                return;
            }
            this.steering = 0;
            this.yawSpeed = 0;
            return;
        } else {
            // Steering against the current sign drops the built-up turn at once and takes the
            // facing from the sprite.
            if (this.steering != 0 && this.steering > 0 != turn > 0) {
                this.steering = 0;
                // Re-derive the facing from the sprite heading
                int heading = this.self.sprite.animIndex & 0xF;
                if (this.onSegment != 0 && this.segmentSlope != 0) {
                    heading = heading - 1 & 0xF;
                }
                this.self.direction = (byte)heading;
                this.self.angle = snapAngle(this.self.direction) << 8;
            }
            if (this.rampStage != 1) {
                // The speed check also keeps the yawSpeed division below from dividing by zero; a
                // stopped actor does not turn.
                if (turn < 0 && this.self.speed != 0 && (UnitController.blockedInputs & 0x1) != 0x1) {
                    if (this.isAttacking()) {
                        this.actionDelay = 16;
                    }
                    this.steering -= this.computeTurnRate();
                    this.turnLimit = this.computeTurnLimit();
                    // steering stays within plus or minus turnLimit, which is recomputed on every
                    // call.
                    if (this.steering <= -this.turnLimit) {
                        this.steering = -this.turnLimit;
                    }
                    // For example, steering 10 at speed 512 gives 4 * 2560 / 512 = 20.
                    this.yawSpeed = 4 * (this.steering << 8) / this.self.speed;
                }
                if (turn > 0 && this.self.speed != 0 && (UnitController.blockedInputs & 0x2) != 0x2) {
                    if (this.isAttacking()) {
                        this.actionDelay = 32;
                    }
                    this.steering += this.computeTurnRate();
                    this.turnLimit = this.computeTurnLimit();
                    if (this.steering >= this.turnLimit) {
                        this.steering = this.turnLimit;
                    }
                    this.yawSpeed = 4 * (this.steering << 8) / this.self.speed;
                }
            }
        }
        // The turn branch reaches this point, so focusCar must be non-null whenever turn is non-zero.
        if (UnitController.focusCar.ctrl.isBoat()) {
            Game.playSound(1, 48, false);
            return;
        }
        if (UnitController.focusCar.ctrl.isCasting()) {
            Game.playSound(1, 49, false);
            return;
        }
        if (UnitController.focusCar.ctrl.isJumping()) {
            Game.playSound(1, 32, false);
        }
    }
    private int spareA;
    private int spareB;
    private static Sprite auxTimer = new Sprite();
    private byte autoState = -1;
    private static boolean attackReady = false;
    private static int laneMode2 = -1;
    public static int gaugeValue;
    public static boolean blocked = false;
    public static byte[] bumpTable;

    /**
     * Advances this vehicle by one frame: crash animation of the focused car, steering, physics and skid marks.
     */
    final void updateRace() {
        if (focusCar == self) {
            if (carType == 13 && isJumping()) {
                Actor focused = this.self;
                driverSprite.advance(Game.frameTime);
                bufB.advance(Game.frameTime);
                // Stage 1 has no case here. Stages 2, 3, 5 and 6 advance only when driverSprite finishes.
                switch (attackStage) {
                    case 0: {
                        focusCar.ctrl.comboCount = 0;
                        focusCar.velX = 0;
                        focusCar.velY = 0;
                        focusCar.speed = 0;
                        focused.ctrl.applyTurnInput(0);
                        attackStage = 1;
                        // Read before dropHeldActor. The director ends at the lower of its own level
                        // and this value.
                        int heldLevel = Game.driver.baseLevel;
                        Game.driver.ctrl.dropHeldActor();
                        Game.player.ctrl.setState(19);
                        if (heldLevel <= Game.player.baseLevel) {
                            Game.player.baseLevel = heldLevel;
                        }
                        leader = focused;
                        break;
                    }
                    case 2:
                        if (driverSprite.isAnimDone()) {
                            setFrame(focused, 120, 1, true);
                            attackStage = 3;
                            attackWaitTime = 0;
                            laneMode2 = -1;
                            lastLane = -1;
                            attackReady = false;
                            Game.driver.baseLevel = 39;
                        }
                        break;
                    case 3: {
                        int jumpDur = driverSprite.duration();
                        // The gauge rises linearly over the timer: elapsed 250 of 1000 with hit
                        // chance 80 gives 20. The duration must not be zero.
                        gaugeValue = (driverSprite.elapsed * getHitChance()) / jumpDur;
                        if (driverSprite.isAnimDone()) {
                            setFrame(focused, 757, -1, false);
                            attackStage = 4;
                            gaugeValue = getHitChance();
                            blocked = false;
                        }
                        Game.playSound(1, 32, false);
                        break;
                    }
                    case 4: {
                        attackWaitTime += Game.frameTime;
                        if (focused.ctrl.state[11] <= 2) {
                            setFrame(focused, 757, -1, false);
                        } else {
                            setFrame(focused, 124, -1, true);
                        }
                        if (Game.isKeyDown(11) || attackPending || Game.isKeyDown(6) || Game.isKeyDown(5)) {
                            attackPending = true;
                            focusCar.ctrl.comboCount = 0;
                            focusCar.velX = 0;
                            focusCar.velY = 0;
                            focusCar.speed = 0;
                        }
                        // Waiting is capped at 6000. A timeout forces the attack and sets
                        // attackReady, which is the only way stage 6 applies crashDamage.
                        if (attackWaitTime >= 6000) {
                            attackWaitTime = 6000;
                            focusCar.ctrl.comboCount = 0;
                            focusCar.velX = 0;
                            focusCar.velY = 0;
                            focusCar.speed = 0;
                            attackPending = true;
                            attackReady = true;
                        }
                        gaugeValue = getHitChance();
                        if (attackPending) {
                            setFrame(focused, 128, 1, true);
                            attackStage = 5;
                            if (!findClearSpot(true)) {
                                findClearSpot(false);
                            }
                            focused.posY += boost;
                            // (boost + 128) >> 8 rounds boost to whole units: a boost of 512 adds
                            // 2.
                            gaugeValue = getHitChance() + ((boost + 128) >> 8);
                        }
                        break;
                    }
                    case 5: {
                        int jumpDur = driverSprite.duration();
                        int elapsed = driverSprite.elapsed;
                        // The gauge falls linearly from its stage 4 peak to zero over driverSprite.
                        gaugeValue = getHitChance() + ((boost + 128) >> 8)
                                - elapsed * (getHitChance() + ((boost + 128) >> 8)) / jumpDur;
                        if (driverSprite.isAnimDone()) {
                            setFrame(focused, 132, 1, true);
                            attackStage = 6;
                            gaugeValue = 0;
                            Game.playSound(1, 26, false);
                        }
                        break;
                    }
                    case 6:
                        if (driverSprite.isAnimDone()) {
                            int cell = Game.tileIndex(
                                    (focusCar.posX + 128) >> 8,
                                    (focusCar.posY + 128) >> 8);
                            // Tile flag bits equal to 64 end the sequence the same way zero health
                            // does. Otherwise the sequence loops back to stage 0.
                            if ((Game.tileAt(cell) & 0xE0) == 64) {
                                Game.player.ctrl.dispatchAction(7, null);
                                attackStage = -1;
                            } else {
                                if (attackReady) {
                                    Game.driver.health -= Game.crashDamage;
                                }
                                if (Game.driver.health <= 0) {
                                    Game.player.ctrl.dispatchAction(7, null);
                                    attackStage = -1;
                                } else {
                                    setFrame(focused, 112, -1, true);
                                    attackStage = 0;
                                }
                            }
                            attackPending = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if (focusCar == self) {
            if (!inFlight && !airborne
                    && carType != 11 && carType != 13
                    && self.baseLevel > 13) {
                // Falling: with frameTime 16 this adds (16800 * 16 + 128) >> 8 = 1050, about four
                // cells. The level is then reread, and steering is skipped for this frame.
                self.posY += (16800 * Game.frameTime + 128) >> 8;
                // Clearing bits 0xE0 leaves the tile's level. The same mask is applied before
                // every level comparison, including in setup.
                self.baseLevel = Game.tileAt(
                        Game.tileIndex(
                                (self.posX + 128) >> 8,
                                (self.posY + 128) >> 8))
                        & 0xFFFFFF1F;
                Game.markTile(
                        (self.posX + 128) >> 8,
                        (self.posY + 128) >> 8);
                if (self.baseLevel < 30) {
                    Actor.isBlocked(self, true);
                }
                return;
            }

            self.skidStartX = self.posX;
            self.skidStartY = self.posY;

            // The car turns every frame until it faces autoTurnTarget. The frame it arrives, it
            // returns before any movement.
            if (autoTurnDir != 0) {
                if ((self.flags & 0x400000) == 0x400000
                        && autoTurnTarget == 0) {
                    autoTurnDir = 0;
                    return;
                }
                if (self.direction == autoTurnTarget) {
                    autoTurnDir = 0;
                    return;
                }
                applyTurnInput(autoTurnDir);
            }

            self.syncView();
            yawSpeed = computeTurnLimit() * steerDir;

            // A state[11] of -1 means the speed thresholds are used up. Turning input is then
            // reversed and four times stronger, and yawDiff is flipped further down to match.
            if (state[11] == -1) yawSpeed = -yawSpeed * 4;

            // yaw rate: (yawSpeed * frameTime) / speedDivisor
            int yawRate = (yawSpeed * Game.frameTime) / Game.speedDivisor;

            if (spinTime > 0) {
                spinTime -= Game.frameTime;
                yawRate = 0;
            }

            int speedUnits = (self.speed * Game.cos((yawRate / 2 + 128) >> 8) + 128) >> 8;
            int half = (stepSpeeds[carType][2] / 2);

            if (focusCar != self || carType != 13 || !isJumping()) {
                if (self.speed > half) {
                    // While above half of column 2, speed decays toward speedUnits but never
                    // reaches half or below on this path. Once below, steering is halved instead.
                    self.speed = speedUnits > half + 1 ? speedUnits : half + 1;

                    // state[11] steps down one column of stepSpeeds each time speed falls to that
                    // threshold, and speed is clamped to it. It must start below 7, the row
                    // length.
                    if (state[11] >= 0
                            && self.speed <= stepSpeeds[carType][state[11]]) {
                        self.speed = stepSpeeds[carType][state[11]];
                        state[11]--;
                    }
                } else {
                    yawSpeed /= 2;
                    yawRate = (yawSpeed * Game.frameTime) / Game.speedDivisor;
                }
            }

            if (rampStage != 1) {
                self.angle += yawRate;
                self.angle &= 0xFFFF;
            }

            if (!isAttacking() || spinTime <= 0) {
                self.direction = (byte) (angleToDirection((self.angle + 128) >> 8) & 0xF);
            }

            yawSpeed = 0;
            int moveSpeed;
            // A boat with no speed still moves by coastSpeed. It shrinks by 20 per call,
            // regardless of frameTime, and is ignored once it is zero or below.
            if ((moveSpeed = self.speed) == 0 && isBoat()
                    && coastSpeed > 0) {
                moveSpeed = coastSpeed;
                coastSpeed -= 20;
            }

            // With no movement input the heading snaps to its exact direction, unless dirty2 is
            // set.
            if (steerDir == 0 && !self.dirty2) {
                self.angle = snapAngle(angleToDirection((self.angle + 128) >> 8)) << 8;
            }

            int yawDiff = self.angle - driftAngle;
            // normalise to [-32768, 32767]
            if (Math.abs(yawDiff) >= 0x8000) {
                // Example: angle 0x0100 and driftAngle 0xFF00 give -0xFE00, which becomes (0xFE00 -
                // 0x10000) * -1 = 0x200. That is the 512-unit short way round instead of almost a
                // full turn.
                yawDiff = (Math.abs(yawDiff) - 0x10000)
                        * (yawDiff > 0 ? 1 : (yawDiff == 0 ? 0 : -1));
            }
            if (state[11] == -1) yawDiff = -yawDiff;

            // accelTable holds three entries per car type: [0] scales the smoothing time and [1]
            // divides the slide.
            int baseIdx = carType * 3;
            headingDelta = yawDiff;

            int timeScale = (moveSpeed * accelTable[baseIdx] + 128) >> 8;
            int altVel;
            // The smoothing time grows with speed. At timeScale 0 the division below would fail,
            // so driftAngle snaps to the angle and the slide is zeroed instead.
            if (timeScale == 0) {
                altVel = 0;
                yawDiff = 0;
                driftAngle = self.angle;
            } else {
                altVel = (Game.frameTime * (yawDiff << 8)) / timeScale;
            }

            driftAngle += altVel;
            driftAngle &= 0xFFFF;

            // world velocity from heading vector
            int heading = self.angle;
            self.velX = (moveSpeed * Game.cos((heading + 128) >> 8)) / Game.speedDivisor;
            self.velY = (moveSpeed * Game.cos(Game.quarterTurn - ((heading + 128) >> 8))) / Game.speedDivisor;

            // Sideways slide grows with both the heading gap and speed. accelTable[baseIdx + 1]
            // divides it, so it must be nonzero for every car type.
            int bounceTime = (Math.abs(yawDiff) * moveSpeed / 2 + 128) >> 8;
            slideX = (bounceTime * Game.cos((driftAngle + 128) >> 8)) / accelTable[baseIdx + 1] + 128 >> 8;
            slideY = (bounceTime * Game.cos(Game.quarterTurn - ((driftAngle + 128) >> 8))) / accelTable[baseIdx + 1] + 128 >> 8;
            self.velX += slideX;
            self.velY += slideY;
            self.updateAnimation();
            Actor.updateCorners(self);

            if (recoveryTime <= 0) {
                int cellX = (self.posX + 128) >> 8;
                int cellY = (self.posY + 128) >> 8;
                if (lastSurface == -1) {
                    lastSurface = Game.surfaceAt(cellX, cellY);
                } else {
                    int surface = Game.surfaceAt(cellX, cellY);
                    // Out-of-range surfaces fall back to entry 0, so the surfaceTable lookup stays
                    // in bounds.
                    if (surface < 0 || surface >= surfaceTable.length) {
                        surface = 0;
                    }
                    surfaceColour = surfaceTable[surface];
                    if (lastSurface != surface) {
                        // Keys are built as new * 5 + previous, so surface indices above 4 would
                        // collide. A key past bumpTable leaves lastSurface unchanged, and the same
                        // transition is checked again next frame.
                        int trackKey = surface * 5 + lastSurface;
                        if (trackKey < bumpTable.length) {
                            switch (bumpTable[trackKey]) {
                                case 1:
                                    startSway(swayStrengthA, swaySideA);
                                    blockInputs(100);
                                    break;
                                case 2:
                                    startSway(swayStrengthB, swaySideB);
                                    blockInputs(80);
                                    break;
                                default:
                                    break;
                            }
                            lastSurface = surface;
                        }
                    }
                }
            }

            followSlope();
            updatePosition(true);
            self.updateCarBox();

            if (!isBoat() && carType != 11 && carType != 13) {
                int moveAngle = self.angle;
                // 1 << 13 is an eighth of the 65536 turn, so the marks are offset 45 degrees
                // toward the direction of movement.
                moveAngle += (steerDir > 0 ? 1 : (steerDir == 0 ? 0 : -1)) << 13;
                // skidStartAngle still holds last frame's heading, so each mark joins last frame's
                // wheel position to this frame's.
                int trailAngle = Actor.skidStartAngle;
                trailAngle += (steerDir > 0 ? 1 : (steerDir == 0 ? 0 : -1)) << 13;

                // Marks need a known skid start plus one of these: a heading gap above 10240
                // (about 56 degrees), 400 or more frames, the last 1000 of a boost, or exitState 2.
                if (self.skidStartX == -1 || self.skidStartY == -1
                        || (Math.abs(headingDelta) <= 10240 && brakeTime < 400
                                && (Game.reducedEffects || boostTime <= 0
                                        || boostTime > 1000)
                                && exitState != 2)) {
                    skidding = false;
                } else {
                    // skidding latches so the skid sound plays once when a skid starts, not every
                    // frame.
                    if (!skidding) {
                        if (exitState != 2 && focusCar != null && focusCar.speed > 80) {
                            Game.playSound(1, 34, false);
                            if (Game.missionType == 373) Game.hitBonus += 4;
                        }
                        skidding = true;
                    }

                    // offsets of the two skid marks at the previous and the current heading
                    int tL = Game.cos((trailAngle + 128) >> 8);
                    int tR = Game.cos(Game.quarterTurn - ((trailAngle + 128) >> 8));
                    int mL = Game.cos((moveAngle + 128) >> 8);
                    int mR = Game.cos(Game.quarterTurn - ((moveAngle + 128) >> 8));

                    int prevLeftX = (carLength * tL - self.skidSide * tR) / 3 + 128 >> 8;
                    int prevLeftY = (self.skidSide * tL + carLength * tR) / 3 + 128 >> 8;
                    int curLeftX = (carLength * mL - self.skidSide * mR) / 3 + 128 >> 8;
                    int curLeftY = (self.skidSide * mL + carLength * mR) / 3 + 128 >> 8;
                    int prevRightX = (carLength * tL + self.skidSide * tR) / 3 + 128 >> 8;
                    int prevRightY = (-self.skidSide * tL + carLength * tR) / 3 + 128 >> 8;
                    int curRightX = (carLength * mL + self.skidSide * mR) / 3 + 128 >> 8;
                    int curRightY = (-self.skidSide * mL + carLength * mR) / 3 + 128 >> 8;

                    int lineColour = surfaceColour;
                    if (!Game.reducedEffects && boostTime > 0) {
                        lineColour = 14423556;
                        boostTime -= Game.frameTime;
                    }

                    if (brakeTime >= 400) {
                        Game.markerX = ((self.skidStartX - prevRightX + 128) >> 8) - Sprite.mapInfo[0][13];
                        Game.markerY = ((self.skidStartY - prevRightY + 128) >> 8) - Sprite.scrollY();
                    }

                    int fwdNx = self.skidStartX - prevRightX;
                    int fwdNy = self.skidStartY - prevRightY;
                    int fwdMx = self.posX - curRightX;
                    int fwdMy = self.posY - curRightY;
                    // A segment is drawn only when both of its ends lie on tiles no higher than
                    // the car's level.
                    boolean fwdL = (Game.tileAt(Game.tileIndex((fwdNx + 128) >> 8, (fwdNy + 128) >> 8)) & 0xFFFFFF1F) <= self.baseLevel;
                    boolean fwdR = (Game.tileAt(Game.tileIndex((fwdMx + 128) >> 8, (fwdMy + 128) >> 8)) & 0xFFFFFF1F) <= self.baseLevel;
                    if (fwdL && fwdR) {
                        Game.drawSkidLine(fwdNx, fwdNy, fwdMx, fwdMy, lineColour);
                    }

                    int bkNx = self.skidStartX - prevLeftX;
                    int bkNy = self.skidStartY - prevLeftY;
                    int bkMx = self.posX - curLeftX;
                    int bkMy = self.posY - curLeftY;
                    boolean bkL = (Game.tileAt(Game.tileIndex((bkNx + 128) >> 8, (bkNy + 128) >> 8)) & 0xFFFFFF1F) <= self.baseLevel;
                    boolean bkR = (Game.tileAt(Game.tileIndex((bkMx + 128) >> 8, (bkMy + 128) >> 8)) & 0xFFFFFF1F) <= self.baseLevel;
                    if (bkL && bkR) {
                        Game.drawSkidLine(bkNx, bkNy, bkMx, bkMy, lineColour);
                    }
                }

                if (boostTime > 0 && boostTime > 1000) boostTime -= Game.frameTime;
                Actor.skidStartAngle = self.angle;
            }

            // inputBlockTime counts down by frameTime, and blockedInputs is cleared only on the frame
            // the count runs out.
            if (inputBlockTime > 0 && (inputBlockTime -= Game.frameTime) <= 0) {
                blockedInputs = 0;
            }
            // Set again here so the next frame's trail starts from this heading even when no marks
            // were handled.
            Actor.skidStartAngle = self.angle;
            return;
        }

        // not the focused car: stand still facing the current direction
        self.speed = 0;
        updateVelocity();
        // Cars that are not focused move along their snapped direction, with no smoothing or
        // slide.
        self.velX = self.speed * Game.cos(snapAngle(self.direction)) / Game.speedDivisor;
        self.velY = self.speed * Game.cos(Game.quarterTurn - snapAngle(self.direction)) / Game.speedDivisor;
        updatePosition(true);
    }

    /**
     * Initialises the controller for its actor from spawn data.
     */
    public final void setup(int[] packet) {
        resetMovement();
        this.initialised = true;
        this.lastCheckpoint = -1;
        this.lastSector = -1;
        this.wasCaptured = false;
        lastSurface = -1;
        // Car types index the 15-row tables carStats and stepSpeeds, so modelId must be below
        // 15 here.
        carType = self.modelId;

        // Types 1 and 5 are folded into 4 before the model lookup.
        if (carType == 1 || carType == 5) {
            self.modelId = 4;
            carType = 4;
        }

        self.modelId = Game.carModelOf(carType);
        this.baseSpeed2 = carStats[carType][0];
        this.steering = 0;
        self.scriptSlot = -1;
        state[12] = -1;

        self.flags |= 0x3;

        if (carType == 0) {
            self.modelId = 23;
            self.palette = 1;
            self.flags |= 0x20;
        }
        if (carType == 9) {
            self.modelId = 23;
            self.palette = 1;
        }
        if (carType == 10) {
            self.modelId = 24;
            self.palette = 2;
        }

        // setModelAt receives cell coordinates, so the fixed-point shift must come after it.
        this.setModelAt(Game.models[self.modelId], self.posX, self.posY);

        self.posX <<= 8;
        self.posY <<= 8;

        if (carType == 0 || carType == 10 || carType == 9) {
        } else if (self.kind == 3 && self.sprite.model.paletteCount > 2) {
            self.palette = Game.randomRange(0, self.sprite.model.paletteCount - 1);
        } else {
            self.palette = 0;
        }

        self.baseLevel = Game.tileAt(
                Game.tileIndex(
                        (self.posX + 128) >> 8,
                        (self.posY + 128) >> 8))
                & ~0xE0;
        self.direction = 0;
        self.sprite.setAnim(self.direction, -1);
        self.boundCount = 3;
        self.updateBoundsPosition();
        self.updateCarBox();

        this.carLength = self.boxWidth;
        // skidSide is 30% of boxHeight: 40 gives 12. It and carLength set how far the skid marks sit
        // from the car's position.
        self.skidSide = (short) ((self.boxHeight * 3) / 10);

        speeds[1] = 3300;
        speeds[0] = 500;

        self.speed = 0;
        self.direction = (byte) packet[6];
        // There are 16 directions, each 16 index units apart. Direction 4 gives (256 - 64) << 8 =
        // 49152.
        self.angle = (256 - (self.direction << 4)) << 8;

        if (focusCar == this.self || carType != 13) {
            this.self.sprite.setAnim(self.direction, -1);
        } else {
            this.self.sprite.setAnim(16, -1);
            carLength = 0;
        }

        self.updateBoundsSize();
        this.restoreHealth();

        if (self.kind == 3 && Game.gameMode == 4) {
            this.setState(17, null);
        }

        this.attackCooldown = Game.randomRange(0, 100);

        // Starting driftAngle at the angle keeps the first frame free of slide.
        this.driftAngle = self.angle;
        this.headingDelta = 0;
        this.slideY = 0;
        this.slideX = 0;
    }
    private int moveTimer;
    private int moveStep;
    private int moveCount;
    int routeIndex;
    private static int anchorX;
    static Actor focus = null;

    /* Draws the player's car and the AI's cars. */
    public final void drawCars() {
        if (attackStage == 1 && mode == 19 && isJumping()) {
            return;
        }

        self.sprite.model.setVariant(-1);
        self.prepareDraw();

        boolean focusCarActionState = false;
        collided = false;

        // Only the focus car goes on drawing when isUnderCover holds; any other unit that is not
        // jumping stops here. A jumping non-focus unit skips the isUnderCover call, so collided stays
        // false.
        if (focusCar == self) {
            focusCarActionState = isUnderCover(self);
            collided = focusCarActionState;
        } else if (!isJumping() && (collided = isUnderCover(self)))
            return;

        // hiddenFrameSkipped is static and shared by every unit; while it is false, the first frame
        // the focus car is under cover sets it and skips the rest of the draw.
        if (focusCar == self && collided && hiddenFrameSkipped == false && !isBoat() && !isJumping()) {
            hiddenFrameSkipped = true;
            return;
        }

        if (focusCar != self || !focusCarActionState || self.actionId == -1) {

            // Polygon of the unit relative to its fixed-point position
            if (!inFlight) {
                // The polygon is shifted left by 8 into the same 1/256-pixel units as posX/posY
                // before subtracting, so each pair becomes an offset from the unit: a vertex at x
                // 10 with posX 2304 gives 256, one pixel. While inFlight is set the previous
                // offsets are kept.
                Actor.computePolygon(self, self.sprite.animIndex, polygonOffsets);
                for (int i = 0; i < polygonOffsets.length; i += 2) {
                    polygonOffsets[i] = (polygonOffsets[i] << 8) - self.posX;
                    polygonOffsets[i + 1] = (polygonOffsets[i + 1] << 8) - self.posY;
                }
            }

            if (!isJumping() || leader == null || leader == self) {

                if (carType == 13) {
                    if (attackStage != 4) {
                        if (Game.splitView) {
                            // + binds tighter than >>, so adding 128 rounds the 8.8 position to
                            // the nearest pixel: posX 2431 gives 9, 2432 gives 10. The viewport
                            // origin, and the camera offset when the camera is active, turn that
                            // into a screen coordinate.
                            drawShadow(((self.posX + 128 >> 8) - Sprite.mapInfo[0][13] - Game.subViewX),
                                    ((self.posY + 128 >> 8) - Sprite.scrollY() - Game.subViewY), this, 0);
                            drawStatusBar(((self.posX + 128 >> 8) - Sprite.mapInfo[0][13] - Game.subViewX),
                                    ((self.posY + 128 >> 8) - Sprite.scrollY() - Game.subViewY), this);
                        } else {
                            drawShadow(((self.posX + 128 >> 8) - Sprite.mapInfo[0][13]),
                                    ((self.posY + 128 >> 8) - Sprite.scrollY()), this, 0);
                        }
                    } else {
                        Game.models[51].drawFrame(Game.graphics, self.sprite.animIndex, 0, self.sprite.screenX, self.sprite.screenY, 0);
                    }
                } else {
                    if (carType == 12 && inFlight) {
                        int x = ((self.posX + 128 >> 8) - Sprite.mapInfo[0][13]) - 2;
                        int y = ((launchRowY + 128 >> 8) - Sprite.scrollY()) - 2;
                        Game.models[52].drawFrame(Game.graphics, 0, 0, x, (y), 0);

                    } else {
                        if (carType != 12) {
                            if (carType != 2 && carType != 6) {
                                int x, y;
                                if (Game.splitView) {
                                    x = (((self.posX + 128 >> 8) - Sprite.mapInfo[0][13] - Game.subViewX) - 2);
                                    y = (((self.posY + 128 >> 8) - Sprite.scrollY() - Game.subViewY) - 2);
                                } else {
                                    x = (((self.posX + 128 >> 8) - Sprite.mapInfo[0][13]) - 2);
                                    y = (((self.posY + 128 >> 8) - Sprite.scrollY()) - 2);
                                }
                                Game.models[53].drawFrame(Game.graphics, (self.sprite.animIndex % 16), 0, x, y, 0);
                            } else {
                                int x, y;
                                if (Game.splitView) {
                                    x = (((self.posX + 128 >> 8) - Sprite.mapInfo[0][13] - Game.subViewX) - 2);
                                    y = (((self.posY + 128 >> 8) - Sprite.scrollY() - Game.subViewY) - 2);

                                } else {
                                    x = (((self.posX + 128 >> 8) - Sprite.mapInfo[0][13]) - 2);
                                    y = (((self.posY + 128 >> 8) - Sprite.scrollY()) - 2);
                                }
                                Game.models[54].drawFrame(Game.graphics, self.sprite.animIndex, 0, x, y, 0);
                            }
                        }
                    }
                }
            }
        }

        // The selected unit is visible inside the camera area
        if (Game.missionIndex != -1 && Game.missionType == 388 && Game.splitView && Game.escortActor == self
                && overlapsRect((Sprite.mapInfo[0][13] + Game.subViewX) << 8,
                        (Sprite.scrollY() + Game.subViewY) << 8, (Sprite.mapInfo[0][13] + Game.subViewX + Game.subViewW) << 8,
                        (Sprite.scrollY() + Game.subViewY + Game.subViewH) << 8)) {
            Game.escortInView = true;
        }

        // With an action under way the focus car shows the model's last frame; a single-frame
        // model keeps self.frame.
        self.sprite.model.setPalette(self.frame);
        int lastFrame;
        if (focusCar == self && focusCarActionState && self.actionId != -1
                && (lastFrame = self.sprite.model.paletteCount - 1) > 0) {
            self.sprite.model.setPalette(lastFrame);
        }

        // The focus car is lifted by energy pixels in types 11 and 13; overlays meant to stay at
        // the ground position add energy back.
        if (focusCar == self && (carType == 11 || carType == 13)) {
            self.sprite.screenY -= energy;
        }

        if (carType == 11 && self == Game.player && energy <= 70) {
            Model model = self.sprite.model;
            int frame = Game.tick % model.frameCountOf(19);
            model.drawFrame(Game.graphics, 19, frame, self.sprite.screenX, self.sprite.screenY + energy, 0);
        }

        if (!focusCarActionState && isBoat() && (!inFlight || heading > 0) && rampStage != 1) {
            Model wakeModel = Game.models[68];
            // Model 68 holds two wake animations per unit animation: the even one, and the odd one
            // for the focus car while its speed is above 0.
            int anim = (self.sprite.animIndex << 1) + (self.speed > 0 && self == focusCar ? 1 : 0);
            // Shifting tick right by 2 advances the wake animation once every four ticks.
            wakeModel.drawFrame(Game.graphics, anim, (Game.tick >> 2) % wakeModel.frameCountOf(anim),
                    self.sprite.screenX, self.sprite.screenY, 0);
        }

        if (focusCar != self || carType != 13) {
            if (carType == 12) {
                // Shake the sprite of a type-12 car
                if (self.speed >= frameTable[carType][2] / 2 && rampStage != 1) {
                    self.sprite.screenX -= fastShake[shakeFrame];
                    self.sprite.screenY -= fastShake[shakeFrame];
                } else if (self.speed < frameTable[carType][2] / 2 && rampStage != 1) {
                    self.sprite.screenX -= slowShake[shakeFrame];
                    self.sprite.screenY -= slowShake[shakeFrame];
                }
                shakeFrame++;
                // shakeFrame wraps on slowShake's length but also indexes fastShake, so both arrays
                // must keep the same length of 12.
                if (shakeFrame >= slowShake.length) {
                    shakeFrame = 0;
                }
                self.sprite.render();
            } else {
                self.sprite.render();
            }
        }

        if (carType == 11) {
            Model model = self.sprite.model;
            int anim = self != Game.player ? 16 : lungeStage < 20 ? 17 : 18;
            // The lunge animation advances every tick from lungeStage 10 and every other tick
            // before; the player switches from animation 17 to 18 at lungeStage 20, other units
            // always use 16.
            int frame = Game.tick / (lungeStage >= 10 ? 1 : 2) % model.frameCountOf(anim);
            model.drawFrame(Game.graphics, anim, frame, self.sprite.screenX, self.sprite.screenY, 0);
        }

        if (!focusCarActionState && isBoat() && !inFlight && self.speed > 0 && rampStage != 1) {
            Model wakeModel = Game.models[68];
            int anim = self.sprite.animIndex + 32;
            wakeModel.drawFrame(Game.graphics, anim, (Game.tick >> 2) % wakeModel.frameCountOf(anim),
                    self.sprite.screenX, self.sprite.screenY, 0);
        }

        if (carType == 10) {
            Model stateModel = Game.models[65];
            stateModel.drawFrame(Game.graphics, self.sprite.animIndex, 0, self.sprite.screenX, self.sprite.screenY, 0);
        }

        if (carType == 9) {
            Model stateModel = Game.models[66];
            int last;
            if ((last = stateModel.paletteCount - 1) > 0 && isUnderCover(self)) {
                stateModel.setPalette(last);
            } else {
                stateModel.setPalette(0);
            }
            stateModel.drawFrame(Game.graphics, self.sprite.animIndex, 0, self.sprite.screenX, self.sprite.screenY, 0);
        }

        if ((self.flags & 0x20) == 32) {
            Model flagModel = Game.models[64];
            int last;
            if ((last = flagModel.paletteCount - 1) > 0 && isUnderCover(self)) {
                flagModel.setPalette(last);
            } else {
                flagModel.setPalette(0);
            }
            int anim;
            int frame;
            if (state[3] != 9 && state[3] != 20 && state[3] != 14) {
                anim = self.sprite.animIndex + 16;
                frame = 0;
            } else {
                anim = self.sprite.animIndex;
                frame = Game.tick % flagModel.frameCountOf(self.sprite.animIndex);
            }
            flagModel.drawFrame(Game.graphics, anim, frame, self.sprite.screenX, self.sprite.screenY, 0);
        }

        if (focusCar == self && carType == 13 && isJumping()) {
            driverSprite.model.setVariant(Game.driver.direction);
            if (focusCarActionState) {
                driverSprite.model.setPalette(driverSprite.model.paletteCount - 1);
            } else {
                driverSprite.model.setPalette(Game.driver.frame);
            }
            driverSprite.screenX = self.sprite.screenX;
            driverSprite.screenY = self.sprite.screenY;
            driverSprite.render();

            if (attackStage >= 2) {
                if (attackStage != 3 && attackStage != 5) {
                    bufB.screenX = self.sprite.screenX;
                    bufB.screenY = self.sprite.screenY;
                } else {
                    bufB.screenX = self.sprite.screenX;
                    bufB.screenY = self.sprite.screenY + energy;
                }
                bufB.render();
            }
            if (attackStage == 4) {
                // << binds looser than * and /, so the share of 6000 ticks is computed as a
                // percentage first and then scaled to 8.8: attackWaitTime 3000 gives 50, passed as
                // 12800; integer division keeps attackWaitTime below 60 at 0.
                Game.drawProgress(100 * attackWaitTime / 6000 << 8, self.sprite.screenX,
                        self.sprite.screenY + energy, 255, -1);
            }
        } else if (focusCar == self && carType == 14 && isCasting() && ghostMode == 1) {
            ghostSprite.screenX = self.sprite.screenX;
            ghostSprite.screenY = self.sprite.screenY;
            ghostSprite.render();
        }

        if (!isAttacking() && !isDefending() && !isBoat()) {
            // Low health warning
            if (self.health <= 10 * self.maxHealth / 100 && self.health != -1) {
                Model warningModel = Game.models[58];
                int frame = Game.tick % warningModel.frameCountOf(self.direction);
                if (focusCar != self && carType == 13 && isJumping()) {
                    warningModel.drawFrame(Game.graphics, 28, frame, self.sprite.screenX, self.sprite.screenY, 0);
                } else {
                    warningModel.drawFrame(Game.graphics, self.direction, frame, self.sprite.screenX, self.sprite.screenY, 0);
                }
            }
        } else {
            Model overlay = Game.models[15];
            if (self.kind == 2) {
                if (focusCar == self || Game.player == self) {
                    overlay.setVariant(self.direction);
                    Sprite cursorSprite = Game.driver.sprite;
                    cursorSprite.screenX = self.sprite.screenX;
                    cursorSprite.screenY = self.sprite.screenY;
                    overlay.setPalette(0);
                    if (focusCarActionState) {
                        overlay.setPalette(overlay.paletteCount - 1);
                    }
                    // Model 15 banks added to the unit's animation: 648 normal, 696 boat, 712
                    // car type 6.
                    int overlayFrame = self.sprite.animIndex;
                    if (isBoat()) {
                        overlayFrame += 696;
                    } else if (isDefending()) {
                        overlayFrame += 712;
                    } else {
                        overlayFrame += 648;
                    }
                    overlay.drawFrame(Game.graphics, overlayFrame, 0, self.sprite.screenX, self.sprite.screenY, 0);
                }
            } else {
                if (isDefending()) {
                    overlay.setVariant(state[21]);
                    overlay.setPalette(state[22]);
                    overlay.drawFrame(Game.graphics, self.sprite.animIndex + 712, 0, self.sprite.screenX, self.sprite.screenY, 0);
                } else {
                    overlay.setVariant(state[21]);
                    overlay.setPalette(state[22]);
                    overlay.drawFrame(Game.graphics, self.sprite.animIndex + 648, 0, self.sprite.screenX, self.sprite.screenY, 0);
                }
            }
        }

        // Java uses only the low five bits of a shift count, so only state[12] values 0 to 31 map
        // to distinct bits of activeMissileMask. The missile fires once health is at most a
        // quarter of maxHealth (maxHealth 200 gives 50), and state[12] takes launchMissile's
        // result, so a negative result stops further launches from this unit.
        if (state[12] >= 0
                && (activeMissileMask & (1 << state[12])) == 0
                && (self.health <= (self.maxHealth * 25) / 100)) {
            state[12] = launchMissile(self);
        }

        // && binds tighter than ||, so this is three alternatives: the unit is the escort under
        // mission type 352 or 347; a kind-2 unit under type 313, 420 or 391 with missionFlags bit 2,
        // effects on, flag 0x800 and, in stealth mode, flag 0x4000; or both bits of 0x180000 set
        // with speed 0 and effects on.
        if ((Game.missionIndex != -1) && (Game.missionType == 352 || Game.missionType == 347)
                && Game.escortActor == self
                || (self.kind == 2)
                && (Game.missionType == 313
                || Game.missionType == 420
                || Game.missionType == 391)
                && (Game.missionFlags & 2) == 2
                && Game.effectsEnabled
                && ((self.flags & 0x800) == 2048)
                && (!Game.stealthMode || (Game.stealthMode
                && (self.flags & 0x4000) == 16384))
                || (self.flags & 0x180000) == 1572864
                && self.speed == 0
                && Game.effectsEnabled) {
            Model effectModel = Game.iconModels[17];
            int i = Game.tick % effectModel.frameCountOf(0);
            effectModel.drawFrame(Game.graphics
                    ,
                    0, i, self.sprite.screenX, self.sprite.screenY, 0);
        } else {
            // The 0x180000 bits are cleared only once speed is nonzero, so a unit that fails
            // the test at zero speed keeps them.
            if (self.speed != 0)
                self.flags &= ~0x180000;
        }

        Model carModel = self.sprite.model;
        int frameIdx = carModel.frameIndex(self.sprite.animIndex, self.sprite.animFrame);

        // Both bits of 0x18 together are kept only on the player actor; any other unit has them
        // cleared every frame.
        if (self != Game.player && (self.flags & 0x18) == 24) {
            self.flags &= ~0x18;
        }

        if (self == Game.player) {
            int data[] = (Game.pointCount = carModel.pointCount(frameIdx)) <= 0 ? null : carModel.getPoints(frameIdx, Game.pointBuf);
            // The even-tick test draws this marker on every other frame, so it blinks.
            if ((self.flags & 0x18) == 24 && aimTarget != null && (Game.tick & 1) == 0) {
                short renderFlags = carModel.animStart[self.sprite.animIndex];
                byte offsetX = carModel.offsetsX[renderFlags];
                byte offsetY = carModel.offsetsY[renderFlags];
                int anchorIndex = 2;
                // Each direction step lowers the angle by 16 from 256; both components are scaled
                // so a value of speedDivisor becomes 256 before the side test.
                int angle = 256 - 16 * self.direction;
                int dirX = (Game.cos(angle) << 8) / Game.speedDivisor;
                int dirY = (Game.cos(Game.quarterTurn - angle) << 8) / Game.speedDivisor;

                // Pick the anchor on the side facing the target
                if (zoneSide(self.posX, self.posY, dirX, dirY, 256, aimTarget.posX, aimTarget.posY, 1) > 0) {
                    if ((carModel.flipFlags[renderFlags] & 1) == 1) {
                        anchorIndex = 0;
                    }
                } else if ((carModel.flipFlags[renderFlags] & 1) != 1) {
                    anchorIndex = 0;
                }
                if (carType == 11 || carType == 13) {
                    anchorIndex = 12;
                }

                int pointX, pointY;
                // Flip bit 1 mirrors the anchor horizontally and bit 2 vertically, so the anchor
                // offset is subtracted instead of added.
                if ((carModel.flipFlags[renderFlags] & 1) != 1) {
                    pointX = self.sprite.screenX + data[anchorIndex] + offsetX;
                } else {
                    pointX = self.sprite.screenX - data[anchorIndex] + offsetX;
                }
                if ((carModel.flipFlags[renderFlags] & 2) != 2) {
                    pointY = self.sprite.screenY + data[anchorIndex + 1] + offsetY;
                } else {
                    pointY = self.sprite.screenY - data[anchorIndex + 1] + offsetY;
                }

                // facingIndex halves a 0–15 value to 0–7; anything from 8 up falls back to 0
                // instead of wrapping.
                int facingIndex = self.direction / 2;
                if (aimTarget != null) {
                    facingIndex = headingTo(aimTarget.posX, aimTarget.posY) / 2;
                }
                if (facingIndex >= 8) {
                    facingIndex = 0;
                }
                Game.models[15].setPalette(0);
                Game.models[15].drawFrameAt(Game.graphics, facingIndex + 551, pointX, pointY, 0, 0, 0);
            }
        }

        // Trails behind the focused car on some terrains
        if (focusCar == self && carType < 11) {
            Actor car = focusCar;

            int tileTerrain = Game.surfaceAt(car.posX + 128 >> 8, car.posY + 128 >> 8);
            if (!isAttacking() && !isDefending() && (tileTerrain == 2 || tileTerrain == 3
                    || Game.showTrails) && car.speed > stepSpeeds[car.ctrl.carType][2]) {
                Model model = car.sprite.model;
                // Masking with 0xff keeps the tile index in 0 to 255.
                int trailFrame = model.frameIndex(car.direction, 0) & 0xff;

                // data[16] to data[19] are the two anchor pairs used as the trail points.
                int data[] = (Game.pointCount = model.pointCount(trailFrame)) <= 0 ? null : model.getPoints(trailFrame, Game.pointBuf);

                short renderFlags = model.animStart[self.sprite.animIndex];
                byte offsetX = model.offsetsX[renderFlags];
                byte offsetY = model.offsetsY[renderFlags];

                int pointX, pointY;
                int pointX2, pointY2;

                if ((model.flipFlags[renderFlags] & 1) != 1) {
                    pointX = self.sprite.screenX + data[16] + offsetX;
                    pointX2 = self.sprite.screenX + data[18] + offsetX;
                } else {
                    pointX = self.sprite.screenX - data[16] + offsetX;
                    pointX2 = self.sprite.screenX - data[18] + offsetX;
                }
                if ((model.flipFlags[renderFlags] & 2) != 2) {
                    pointY = self.sprite.screenY + data[17] + offsetY;
                    pointY2 = self.sprite.screenY + data[19] + offsetY;
                } else {
                    pointY = self.sprite.screenY - data[17] + offsetY;
                    pointY2 = self.sprite.screenY - data[19] + offsetY;
                }

                // Directions 4 and 12 leave no trail; terrain 2 uses trail frame 1, every other
                // terrain frame 0.
                if (car.direction != 4 && car.direction != 12) {
                    if (tileTerrain == 2) {
                        Game.models[63].setPalette(1);
                    } else {
                        Game.models[63].setPalette(0);
                    }
                    Sprite trail = Game.trailSprite;
                    trail.setAnim(car.direction + 15, 1);
                    trail.screenX = pointX;
                    trail.screenY = pointY;
                    trail.render();
                    trail.screenX = pointX2;
                    trail.screenY = pointY2;
                    trail.render();
                    trail.advance(Game.trailLength);
                }
            }
        }

        if (focusCar != self && Game.showMarkers && ((self.flags & 0x800) == 2048)) {
            Game.iconModels[17].drawFrame(Game.graphics, 14, 0, self.sprite.screenX, self.sprite.screenY - 20, 0);
        }

        // While the focus car acts it is neither drawn nor given new bounds.
        if (!focusCarActionState) {
            self.draw(carModel);
            self.computeBounds(carModel, frameIdx, carModel.flipFlagsAt(
                    self.sprite.animIndex, self.sprite.animFrame));
        }
    }

    /**
     * Stores the chosen anchor of the actor's current frame in the shared anchorX/anchorY and
     * returns true; with no anchors it returns false and leaves them unchanged. Offsets are added
     * to the returned entries in place.
     */
    private static boolean computeAnchor(Actor actor, boolean useSecondAnchor) {
        int frame;
        int data[] = null;
        Sprite sprite = actor.sprite;
        Model model = sprite.model;

        frame = model.frameIndex(sprite.animIndex, sprite.animFrame);

        if ((Game.pointCount = model.pointCount(frame)) > 0) {
            data = model.getPoints(frame, Game.pointBuf);
        }
        if (data == null) {
            return false;
        }

        short renderFlags = model.animStart[sprite.animIndex];
        byte offsetX = model.offsetsX[renderFlags];
        byte offsetY = model.offsetsY[renderFlags];

        // Left
        data[0] += offsetX;
        data[1] += offsetY;
        // Right
        data[2] += offsetX;
        data[3] += offsetY;

        // Mirrored frame: swap sides
        if ((model.flipFlags[renderFlags] & 1) == 1) {
            data[0] = -data[0];
            data[2] = -data[2];
            useSecondAnchor = !useSecondAnchor;
        }

        if (useSecondAnchor) {
            anchorX = data[2];
            anchorY = data[3];
        } else {
            anchorX = data[0];
            anchorY = data[1];
        }
        return true;
    }

    /**
     * Fills movementRanges with column 5 of the consecutive rows from firstRow whose column 0
     * matches the first row's; unknown ids use the default bases.
     */
    public static void loadTrackData(int trackId) {
        int firstRow, endRow;
        int trackNumber;
        switch (trackId) {
            case 0:
                firstRow = 528;
                endRow = 3354;
                trackNumber = 0;
                break;
            case 1:
                firstRow = 2544;
                endRow = 3204;
                trackNumber = 1;
                break;
            case 2:
                firstRow = 780;
                endRow = 3555;
                trackNumber = 2;
                break;
            case 3:
                firstRow = 715;
                endRow = 4364;
                trackNumber = 3;
                break;
            case 4:
                firstRow = 413;
                endRow = 531;
                trackNumber = 4;
                break;
            case 5:
                firstRow = 80;
                endRow = 85;
                trackNumber = 5;
                break;
            default:
                firstRow = 80;
                endRow = 3354;
                trackNumber = 0;
                break;
        }

        short key = Game.readTable(trackId, firstRow, 0);
        short prevKey = key;
        int runLength = 1;

        // Search for the length of the run of equal values
        while (prevKey == key &&
                firstRow + runLength < endRow) {
            prevKey = key;
            key = Game.readTable(trackNumber,
                    firstRow + runLength, 0);

            if (prevKey == key) {
                runLength++;
            }
        }

        movementRanges = new short[firstRow + runLength - (firstRow)];
        for (int row = firstRow; row < firstRow + runLength; row++) {
            movementRanges[row - (firstRow)] = Game.readTable(trackId, row, 5);
        }
    }

    /**
     * Loads the attribute tables of the 15 car types (ids 192 to 206) from table 7.
     */
    public static void loadAttributeTables() {
        // Each of the 15 rows (id minus 192) takes columns 5–13 into carStats, 14–20 into
        // frameTable and 21–27 into stepSpeeds; columns 28 and 29 are not stored.
        for (int id = 192; id < 207; id++) {
            for (int j = 5; j < 30; j++) {
                switch (j) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13: {
                        carStats[id - 192][j - 5] = Game.readTable(7, id, j);
                        break;
                    }

                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20: {
                        frameTable[id - 192][j - 14] = Game.readTable(7, id, j);
                        break;
                    }
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27: {
                        stepSpeeds[id - 192][j - 21] = Game.readTable(7, id, j);
                        break;
                    }

                    case 28:
                    case 29:
                        break;
                    default:
                        try {
                            throw new Exception("Undefinied attribute id in car loading");
                        } catch (Exception e) {
                            break;
                        }
                }
            }
        }
    }

    /**
     * Advances the launch arc that a ramp, a ledge or an evade set up: from (flightStartX,
     * flightStartY) through the control point (flightMidX, flightMidY, flightMidZ) to (flightEndX,
     * flightEndY, flightEndZ) px, at flightSpeed (8.8 curve steps a millisecond). The landing takes
     * the level under the car and the landing direction and clears inFlight.
     */
    final void updateMovement() {
        flightProgress += flightSpeed * Game.frameTime >> 8;
        if (flightProgress > 65536) {
            flightProgress = 65536;
        }
        Game.computeCurve(flightMidX, flightMidY, flightMidZ, flightEndX, flightEndY, flightEndZ, flightProgress >> 8);
        self.posX = flightStartX + (Game.probeDx << 8);
        self.posY = flightStartY + (Game.probeDy - Game.probeDz << 8);
        if (flightProgress == 65536) {
            Actor.updateTerrainState(self);
            self.direction = (byte) landingDir;
            inFlight = false;
            airborne = false;
            jumpKind = 0;
            rampStage = 0;
        }
    }

    /**
     * Runs once per tick. The checks are ordered: launch flight, script stop, stun, active
     * range, then the state machine. Each branch returns early, so moving a check changes which
     * ones a unit ever reaches.
     */
    public final void updateAi() {
        if (inFlight) {
            updateMovement();
            // Action 7 fires only on the tick that updateMovement clears inFlight, and only when
            // flag 0x20 is clear.
            if (!inFlight && ((self.flags & 0x20) != 32)) {
                dispatchAction(7, self);
            }
            return;
        }
        // By precedence the scriptSlot test groups as (scriptSlot >= 0 && route nearly done
        // && shouldStop()) || scriptSlot < 0, and both need a running script and engaged. The
        // route counts as done once state[10] is within two entries of its end.
        if (Game.missionIndex != -1 && engaged
                && (self.scriptSlot >= 0 && state[10] + 2 >= Game.scripts[self.scriptSlot].length && shouldStop()
                || self.scriptSlot < 0)) {
            Game.messageId = 5714;
            Game.raiseEvent();
            return;
        }
        // stunned: count the timer down and only drift
        if ((self.flags & 0x200000) != 0 && self.health > 0) {
            if (stunTimer > 0) stunTimer--;
            // Reset to zero as well as clearing the flag, so a timer that went negative does not
            // carry into the next stun.
            if (stunTimer <= 0) {
                self.flags &= ~0x200000;
                stunTimer = 0;
            }
            // A stunned unit only drifts and animates; it makes no AI decisions until the flag
            // clears.
            updatePosition(true);
            self.updateAnimation();
            return;
        }
        UnitController unit = this;
        boolean active;
        if (unit.mode2 != -1 && Game.alertLevel == 5) {
            // Positions are fixed point with 8 fractional bits, so sizes are shifted to match: a
            // width of 100 allows posX up to 25599.
            active = unit.self.posX >= 0 && unit.self.posY >= 0
                    && unit.self.posX < Sprite.mapInfo[0][5] << 8
                    && unit.self.posY < Sprite.mapInfo[0][6] << 8;
        } else if ((unit.self.flags & 0x800) != 0
                || Game.isOnScreen(unit)) {
            active = true;
        } else {
            // stay active only within range of the player
            int limit = Game.activeRange;
            // Adding 128 before the shift rounds each offset to the nearest whole unit: 384
            // becomes 2, 383 becomes 1.
            int dx = Actor.approxMagnitude(
                    unit.self.posX - Game.player.posX + 128 >> 8,
                    unit.self.posY - Game.player.posY + 128 >> 8);
            active = dx <= limit;
        }
        if (!active) {
            if (mode2 == -1) {
                // Clamped so a unit recycled with mode2 == -1 never drives the spawn counter below
                // zero.
                if (--Game.trafficCount < 0) Game.trafficCount = 0;
            }
            self.recycle();
            return;
        }
        if (self.health > 0) {
            if (state[3] != 0
                    && (state[3] == 12
                    || self.scriptSlot < 0)) {
                UnitController unit1 = this;
                if (self.dirty
                        && unit1.state[3] != 9
                        && unit1.state[3] != 7
                        && !(Game.protectFlagged && (unit1.self.flags
                        & 0x800) == 2048)) {
                    unit1.decelerate(61439);
                    unit1.updateVelocity();
                    if (unit1.self.speed == 0) unit1.self.collidesWithTarget();
                }
                if (unit1.state[3] == 12)
                    unit1.updateRace();
                else
                    unit1.updatePosition(true);
                // This is the controller's timer, not self.speed. Until it reaches 100,
                // and while self is dirty outside state 7, the state handlers do not run.
                if (unit1.timer < 100
                        || (unit1.self.dirty
                        && unit1.state[3] != 7))
                    return;
                if ((Game.passiveMode || Game.stealthMode)
                        && unit1.target == Game.player) {
                    unit1.setState(0, null);
                    return;
                }
                switch (unit1.state[3]) {
                    case 7:
                        if (unit1.target == null) {
                            unit1.setState(13, null);
                            return;
                        }
                        if (unit1.self.speed == 0) {
                            // carType selects one of the 15 rows of stepSpeeds and defaults to
                            // 3; column 4 is the moving rate.
                            unit1.self.speed = stepSpeeds[unit1.carType][4];
                            unit1.updateVelocity();
                            unit1.self.updateAnimation();
                        }
                        unit1.updateDriving();
                        break;
                    case 9: {
                        if ((unit1.self.flags & 0x20) == 32 && Game.alertLevel <= 0) {
                            unit1.setState(13, null);
                            return;
                        }
                        unit1.target = Game.player;
                        if (Game.alertLevel == 0
                                && (unit1.self.flags & 0x20) == 32) {
                            unit1.setState(13, null);
                            return;
                        }
                        int rate = unit1.self.speed;
                        int vx = unit1.self.velX, vy = unit1.self.velY;
                        if (vx == 0 && vy == 0) {
                            // standing still or too slow for a velocity: derive the heading vector
                            // from the facing
                            rate = 256;
                            vx = (Game.cos(256 - 16 * unit1.self.direction) << 8) / Game.speedDivisor;
                            vy = (Game.cos(Game.quarterTurn - (256 - 16 * unit1.self.direction)) << 8) / Game.speedDivisor;
                        } else if (unit1.self.speed < 0) {
                            vx = -vx;
                            vy = -vy;
                        }
                        int dist = unit1.approxDistanceTo(unit1.target);
                        // By integer division, dist / 10 <= 3600 holds for dist up to 36009.
                        if ((unit1.target.speed == 0
                                || unit1.target.velX == 0 && unit1.target.velY == 0
                                || Game.forceLock)
                                && dist / 10 <= 60
                                * 60
                                && (unit1.self.flags & 0x20) == 32) {
                            unit1.self.speed = 0;
                            unit1.updateVelocity();
                            unit1.self.updateAnimation();
                            // The stop-and-switch to state 17 happens only while initialised is
                            // set, and it clears the flag.
                            if (unit1.initialised) {
                                unit1.emptyCar();
                                unit1.self.kind = 3;
                                unit1.setSpeed(0);
                                unit1.setState(17, null);
                                unit1.initialised = false;
                            }
                        }
                        // Re-aims only after more than 250 chaseTicks, then resets the count, so
                        // facing changes are rate-limited.
                        if (unit1.chaseTicks > 250) {
                            int delta;
                            // When crossSignOffset is not positive, the aim point leads the target by
                            // velocity << 8, otherwise by velocity << 2. A velX of 3 leads by 768
                            // or by 12.
                            if (crossSignOffset(unit1.self.posX, unit1.self.posY,
                                    vx, vy, unit1.target.posX,
                                    unit1.target.posY) <= 0) {
                                unit1.targetX = unit1.target.posX
                                        + (unit1.target.velX << 8);
                                unit1.targetY = unit1.target.posY
                                        + (unit1.target.velY << 8);
                                if (unit1.state[11] != -1
                                        && unit1.self.speed >= rangeLimit)
                                    delta = -zoneSide(unit1.self.posX,
                                            unit1.self.posY, vx, vy,
                                            rate, unit1.targetX,
                                            unit1.targetY, 8192);
                                else
                                    delta = zoneSide(unit1.self.posX,
                                            unit1.self.posY, vx, vy,
                                            rate, unit1.targetX,
                                            unit1.targetY, 8192);
                                unit1.speedStep = -1;
                            } else {
                                unit1.targetX = unit1.target.posX
                                        + (unit1.target.velX << 2);
                                unit1.targetY = unit1.target.posY
                                        + (unit1.target.velY << 2);
                                delta = -zoneSide(unit1.self.posX,
                                        unit1.self.posY, vx, vy,
                                        rate, unit1.targetX,
                                        unit1.targetY, 8192);
                                unit1.speedStep = 1;
                            }
                            unit1.self.direction += delta;
                            // Wraps facing into 0..15: 15 + 2 gives 1.
                            unit1.self.direction &= 0xf;
                            // Subtraction binds before the shift, so this is (256 - 16 * facing)
                            // << 8. Facing 4 gives 49152.
                            unit1.self.angle = 256 - (unit1.self.direction << 4) << 8;
                            unit1.chaseTicks = 0;
                        }
                        unit1.stepSpeed(unit1.speedStep);
                        unit1.updateVelocity();
                        unit1.self.updateAnimation();
                        break;
                    }
                    case 11:
                        // chaseTicks must lie in [500, 500 + frameTime), so the random exit gets
                        // one chance per window, and only on a roll of 95 or more.
                        if ((unit1.self.flags & 0x800) == 0
                                && unit1.chaseTicks >= 500
                                && unit1.chaseTicks - Game.frameTime < 500
                                && Game.randomRange(0, 100) >= 95) {
                            unit1.self.speed = 2050;
                            unit1.updateVelocity();
                            unit1.setState(13, null);
                            return;
                        }
                        unit1.decelerate(unit1.self.speed);
                        break;
                    case 12:
                        // 512 is 2 whole units per tick in 8-bit fixed point. state[4] holds the
                        // state to resume.
                        if (Math.abs(unit1.self.velX) <= 512 && Math.abs(unit1.self.velY) <= 512
                                && unit1.timer >= 500) {
                            if (unit1.self.scriptSlot == -1) {
                                if (unit1.state[4] == 9 && unit1.target == null) {
                                    unit1.target = Game.player;
                                }
                                if (unit1.state[4] == 9 && unit1.target != null && unit1.target.kind == 2) {
                                    // 6400 is 80 squared, so the action fires within 80 units.
                                    if (unit1.distanceSqTo(unit1.target) < 6400) {
                                        unit1.dispatchAction(2, unit1.target);
                                        return;
                                    }
                                    unit1.setState(unit1.state[4], unit1.target);
                                    return;
                                }
                                unit1.setState(13, null);
                                return;
                            }
                            unit1.setState(unit1.state[4], null);
                            // Only resumed states 9 and 7 go on to dispatch action 2.
                            if (unit1.state[4] != 9 && unit1.state[4] != 7) {
                                break;
                            }
                            unit1.dispatchAction(2, unit1.target);
                            return;
                        }
                        break;
                    case 13:
                        if ((unit1.self.flags & 0x200000) != 0) {
                            unit1.decelerate(256);
                            unit1.self.flags &= ~0x200000;
                            return;
                        }
                        if (unit1.chaseTicks > 125) {
                            unit1.aimAtTarget();
                            // state[0]'s sign picks the turn direction here; state 26 uses the
                            // opposite sign.
                            if (unit1.state[9] != unit1.self.direction) {
                                if (unit1.state[0] > 0)
                                    unit1.turn(1, unit1.self.flags);
                                else
                                    unit1.turn(-1, unit1.self.flags);
                                unit1.adjustSpeed(true);
                            } else {
                                unit1.adjustSpeed(false);
                                unit1.steerToward();
                            }
                            unit1.chaseTicks = 0;
                        }
                        // waypoint reached on a quarter facing
                        if (unit1.distanceSqToPoint(unit1.targetX, unit1.targetY) < (unit1.carLength + 128 >> 8) * (unit1.carLength + 128 >> 8) && (unit1.self.direction & 3) == 0) {
                            unit1.setState(0, null);
                            return;
                        }
                        break;
                    case 17:
                        unit1.self.speed = 0;
                        unit1.updateVelocity();
                        unit1.self.updateAnimation();
                        // State 17 holds the unit stopped until Game.alertLevel reaches 3 with flag
                        // 0x20 set.
                        if (Game.alertLevel >= 3
                                && (unit1.self.flags & 0x20) != 0) {
                            if (Game.missionIndex != -1) unit1.self.flags |= 0x800;
                            unit1.setState(9, Game.player);
                        }
                        break;
                    case 26:
                        if (unit1.shouldStop()) {
                            unit1.self.speed = 0;
                            unit1.updateVelocity();
                            unit1.emptyCar();
                            unit1.self.kind = 3;
                            // Unlike a recycled unit, finishing state 26 raises Game.trafficCount, and
                            // the cleared target stops later waypoint checks from using the old
                            // point.
                            Game.trafficCount++;
                            unit1.targetX = 0;
                            unit1.targetY = 0;
                            unit1.setState(0, null);
                            return;
                        }
                        // Moving rate is forced every tick until shouldStop() succeeds.
                        unit1.self.speed = 2050;
                        unit1.updateVelocity();
                        if (unit1.state[9] == unit1.self.direction) {
                            unit1.steerToward();
                            return;
                        }
                        if (unit1.chaseTicks > 250) {
                            unit1.aimAtTarget();
                            if (unit1.state[0] < 0)
                                unit1.turn(1, unit1.self.flags);
                            else
                                unit1.turn(-1, unit1.self.flags);
                            unit1.chaseTicks = 0;
                            return;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if (Game.alertLevel > 0
                        && (self.flags & 0x20) == 32
                        && !cannotEngage()) {
                    setState(9, Game.player);
                    return;
                }
                if (state[9] != -1
                        && state[1] != -1) {
                    updateDriving();
                    return;
                }
                setState(13, null);
            }
        } else {
            updateRace();
            // state[12] is reset to -1 right after release, so a later tick does not release the
            // same missile again.
            releaseMissile(state[12]);
            state[12] = -1;
            state[7] = -1;
            dispatchAction(7, null);
        }
    }

    /**
     * Zeroes path-following values and resyncs driftAngle to the current angle. It does not touch
     * velocity; resetMovement does that first.
     */
    private void clearPathState() {
        slideX = slideY = headingDelta = 0;
        driftAngle = self.angle;
        yawSpeed = baseSpeed2 = 0;
        steering = 0;
        steerDir = autoTurnDir = 0;
        self.motionX = 0;
        self.motionY = 0;
    }

    public final void resetMovement() {
        self.speed = 0;
        self.velX = self.velY = 0;
        clearPathState();
    }
    private int prevX;

    private static int sharedTimer = 1000;

    private byte followSlot;

    private Actor grabbedTarget;

    public final void applyHit(int amount) {
        applyDamage(amount, false);
    }

    public final void applyDamage(int amount, boolean fatal) {
        // Damage in this state is scaled to a tenth and kept in 8.8 fixed point, and the
        // rounded-off remainder carries to the next hit. Example: from 0, a hit of 25 adds 640,
        // deals (640+128)>>8 = 3, and leaves -128.
        if (carType == 14) {
            speeds[3] += (amount << 8) / 10;
            amount = speeds[3] + 128 >> 8;
            speeds[3] -= amount << 8;
        }
        if (Game.frozen) return;
        if (Game.missionIndex != -1 && Game.missionType == 356 && self == Game.escortActor) {
            // The scale is in 1/256 steps, so 256 leaves the damage unchanged. Example: scale 128
            // turns 10 into (1280+128)>>8 = 5.
            amount = amount * Game.damageScale + 128 >> 8;
        }
        // Column 7 of the attack table is a percentage applied to the incoming amount.
        int dmg = amount * carStats[carType][7] / 100;
        // Kind 2 at or below a tenth of maxHealth takes only 30% of the damage. Example: 10
        // becomes 3.
        if ((self.health <= 10 * self.maxHealth / 100) && (self.kind == 2)) {
            dmg = dmg * 30 / 100;
        }
        // This runs only on the hit that takes health from positive to zero or below, not on later
        // hits to an already dead unit.
        if ((self.health > 0) && (self.health - dmg <= 0)) timer = 0;
        if ((dmg > 0) && (Game.missionType == 373) && (focusCar == self)) Game.hitBonus += 4;
        self.health -= dmg;
        if ((Game.missionIndex != -1) && (Game.missionType == 420) && (focusCar == self) && (Game.scoringActive)) {
            Game.score -= dmg * 100;
        }
        if (self.health <= 0) {
            if (self == focusCar) Game.releaseFocus();
            self.health = 0;
            // A negative state[7] means this is the first lethal hit. Any further overkill keeps
            // adding dmg*50 to chaseTicks, so a 3-point hit adds 150.
            if (state[7] < 0) {
                state[7] = 0;
                chaseTicks = 0;
            } else {
                chaseTicks += dmg * 50;
            }
        } else if (state[12] < 0 && ((self.health <= (25 * self.maxHealth) / 100))) {
            state[12] = launchMissile(self);
        }
        if ((self.flags & 0x800) != 0 && (self.scriptSlot != 0) && (state[3] == 7) && (self.health < 20)) {
            // The body runs twice, and each pass forces kind 3 and dispatches action 2.
            for (int it = 0; it < 2; ++it) {
                self.kind = 3;
                dispatchAction(2, null);
            }
        }
        if (fatal && self.health <= 0) {
            // The handle is released before it is cleared, and the order matters because the
            // release needs the old value.
            releaseMissile(state[12]);
            state[12] = -1;
            state[7] = -1;
            dispatchAction(7, null);
            self.velY = 0;
            self.velX = 0;
            comboCount = 0;
            self.speed = 0;
        }
    }

    public final void ejectPlayer(int x, int y) {
        // y is in 8.8 fixed point, so this ignores anything in the top 32 px of the map (y <= 8192).
        if (y <= 8192) return;
        if (Game.frozen) return;
        if (self != focusCar) return;
        Game.focusLost = true;
        Game.releaseFocus();
        Game.resetView();
        Actor driver = Game.thrownDriver;
        // thrownDriver is cleared before use, so only one pickup can take it.
        Game.thrownDriver = null;
        if (driver != null) {
            Game.player = driver;
            focusCar = null;
            driver.homeX = driver.posX = self.posX;
            driver.homeY = driver.posY = self.posY;
            driver.homeLevel = driver.baseLevel = self.baseLevel;
            driver.ctrl.setState(0);
            driver.sprite.screenX = self.posX + 128 >> 8;
            driver.sprite.screenY = self.posY + 128 >> 8;
            self.kind = 2;
            // mirror the aim point around the unit's own position
            driver.ctrl.fling(self.posX - (x - self.posX), self.posY - (y - self.posY));
        }
        if (isAttacking()) actionDelay = 48;
        state[11] = 1;
        farTarget = self;
    }

    public final void ejectPlayerAt(Actor other) {
        ejectPlayer((other.posX), (other.posY));
    }

    public final void ejectDriver(int x, int y) {
        // The comparison against 2048 is just a test of bit 0x800.
        if ((Game.frozen) && ((self.flags & 0x800) == 2048)) return;
        Actor driver = null;
        Actor cursor = Actor.headObject;
        while (cursor != null) {
            // An existing kind-4 actor in state 2 that targets this unit is reused before any new
            // one is spawned.
            if (cursor.kind == 4 && cursor.ctrl.state[3] == 2) {
                if (cursor.ctrl.target == self) {
                    driver = cursor;
                    cursor.ctrl.setState(0, null);
                    break;
                }
            }
            cursor = cursor.next;
        }
        if (driver == null) {
            driver = Game.spawnActor(self.posX, self.posY, (self.flags & 0x20) != 0, !isAttacking() && !isDefending() ? Game.randomRange(0, 2) == 0 : false);
            driver.ctrl.canFlee = true;
            if (isAttacking() || isDefending()) {
                driver.direction = state[21];
                driver.palette = state[22];
            }
            if ((self.flags & 0x20) == 32) {
                driver.ctrl.setState(9, Game.player);
            }
            ++Game.spawnCount;
        }
        driver.sprite.screenX = self.posX + 128 >> 8;
        driver.sprite.screenY = self.posY + 128 >> 8;
        driver.baseLevel = self.baseLevel;
        // The count is clamped so that a drop without a matching pickup cannot make it negative.
        if ((--Game.trafficCount) < 0) {
            Game.trafficCount = 0;
        }
        self.kind = 2;
        driver.ctrl.fling(self.posX - (x - self.posX), self.posY - (y - self.posY));
        if (isAttacking()) actionDelay = 48;
        state[11] = 1;
    }

    public final void ejectDriverAt(Actor other) {
        ejectDriver((other.posX), (other.posY));
    }

    public final void die() {
        if (isJumping() && leader == self) {
            Game.player.health = -1;
        }
        if (self == Game.player) Game.thrownDriver.ctrl.setState(0);
        // This reads the 0x800000 and 0x4000 flags before the lines below clear 0x800000 and
        // 0x800.
        if (Game.missionIndex != -1 && ((self.flags & 0x800000) == 8388608 || (self.flags & 0x4000) == 16384)) {
            Game.messageId = 5712;
            Game.raiseEvent();
        }
        self.flags &= 0xff7fffff;
        if (Game.missionType == 0x13b) Game.deathCount++;
        self.flags &= 0xfffff7ff;
        // This is evaluated once, before kind and flags are overwritten below, and reused for the
        // animation choice.
        boolean attacking = isAttacking() || isDefending();
        if (!attacking) {
            // An odd direction is rounded down to even, so the death animation index
            // (direction>>1)+16 falls in 16 to 23. Example: direction 7 becomes 6 and plays 19.
            if ((self.direction & 1) == 1) --self.direction;
            if (self.kind == 3) {
                for (Actor obj = Actor.headObject; obj != null; obj = obj.next) {
                    // Every object locked onto this unit is moved to it and returned to the state
                    // saved in its state[4].
                    if ((obj.ctrl != null) && obj.ctrl.state[3] == 2) {
                        if (obj.ctrl.target == self) {
                            obj.ctrl.moveTo(self, false);
                            obj.ctrl.setState(obj.ctrl.state[4], Game.player);
                        }
                    }
                }
            }
        } else {
            // ejectDriver sets kind to 2, and the next line overrides that.
            if (self.kind == 3) ejectDriver(self.posX, self.posY);
            self.kind = 6;
            // Clearing all flags here is partly undone by the 0x400 set further down.
            self.flags = 0;
            self.boundCount = 0;
        }
        state[7] = 0;
        self.sprite.resetAnim();
        if (isFalling()) {
            self.sprite.setModel(Game.models[59]);
            self.sprite.setAnim(1, 1);
        } else if (!isJumping() && !isBoat()) {
            self.sprite.setModel(Game.models[58]);
            if (attacking) {
                self.sprite.setAnim(26, 1);
            } else {
                self.sprite.setAnim((self.direction >> 1) + 16, 1);
            }
        } else {
            self.sprite.setModel(Game.models[58]);
            self.sprite.setAnim(29, 1);
        }
        timer = 0;
        chaseTicks = 0;
        self.kind = 6;
        cooldown = 0;
        self.health = 0;
        self.velX = 0;
        self.velY = 0;
        self.speed = 0;
        self.flags |= 0x400;
        self.baseLevel = -129;
        if (Game.isOnScreen(this)) Game.playSound(1, 28, false);
        self.speed = 0;
        chaseTicks = 0;
        Game.placeMarker((self.posX), (self.posY), 576);
        Game.applyAreaDamage((self.posX), (self.posY), 75, 22000, self);
    }

    // steps away from the threat along the axis it is mostly on
    private void markImpactFrom(Actor shooter) {
        int offX = 0;
        int offY = 0;
        int dx = shooter.posX - self.posX;
        int dy = shooter.posY - self.posY;
        if (Math.abs(dx) > Math.abs(dy)) {
            // When |dx| equals |dy| the offset goes on Y. A zero delta counts as positive, so the
            // offset is -2048, which is 8 units.
            offX = -(dx < 0 ? -1 : 1) << 11;
        } else {
            offY = -(dy < 0 ? -1 : 1) << 11;
        }
        Game.placeMarker(self.getX() + offX, self.getY() + offY, 1);
    }

    private static boolean isValidTarget(Actor attacker, Actor target) {
        int posX = attacker.posX;
        int posY = attacker.posY;
        byte dir;
        int side;
        // map the 16-step direction to four sides and four diagonals
        if ((dir = attacker.direction) == 2) {
            side = 4;
        } else if (dir == 6) {
            side = 5;
        } else if (dir == 10) {
            side = 6;
        } else if (dir == 14) {
            side = 7;
        } else if (dir < 3 || dir > 5) {
            if (dir >= 7 && dir <= 9) {
                side = 2;
            } else if (dir >= 11 && dir <= 13) {
                side = 3;
            } else {
                side = 0;
            }
        } else {
            side = 1;
        }
        if (target == Game.player || target == Game.thrownDriver) return false;
        if (target.kind == 1 || target.kind == 4) return false;
        if (target.kind == 6 || target.kind == 7) return false;
        if (Game.isProtected(target)) return false;
        if (target.thrown) return false;
        if (!attacker.ctrl.canStepTo((target.posX + 128 >> 8), (target.posY + 128 >> 8), false)) return false;
        if (target.kind == 5) {
            boolean busyAction = ((target.action == 2) || (target.action == 5) || (target.action == 3) || (target.action == 4) || (target.action == 6) || (target.action == 7) || (target.action == 8));
            boolean isValidObjectTarget = (((((target.kind == 5) && (target.modelId != 0x26)) &&
                    (busyAction)) && (!Game.isExcludedImage(target.imageId))));
            if (!isValidObjectTarget) return false;
        }

        // The straight sides need the target strictly ahead on one axis. The diagonals reject only
        // the strictly opposite quadrant, so a target level on either axis passes.
        if (side == 2 && target.posX <= posX) return false;
        if (side == 1 && target.posY <= posY) return false;
        if (side == 0 && target.posX >= posX) return false;
        if (side == 3 && target.posY >= posY) return false;
        if (side == 4 && target.posY > posY && target.posX < posX) return false;
        if (side == 5 && target.posY > posY && target.posX > posX) return false;
        if (side == 6 && target.posY < posY && target.posX > posX) return false;
        if (side == 7 && target.posY < posY && target.posX < posX) return false;
        return true;
    }

    private static void resetSharedTarget() {
        focus = null;
        sharedTimer = 1000;
        ghostMode = 0;
    }

    public final void initialize(int[] data) {
        lockedState = -1;
        actionPriority = 0;
        lastAction = -1;
        attackCooldown = 0;
        aimTime = 0;
        dodgeRange = Game.randomRange(124, 165);
        attacking = false;
        self.boundCount = 1;
        self.modelId += 15;
        // Positions become 8.8 fixed point here, and (pos+128)>>8 rounds them back elsewhere.
        // Calling this a second time would shift them again.
        self.posX = self.posX << 8;
        self.posY = self.posY << 8;
        // Health and maxHealth both start at 40, so the 25% missile threshold is 10 and the 10%
        // damage cut starts at 4.
        self.health = 40;
        self.maxHealth = 40;
        self.flags &= 0xfffffffc;
        if (data[5] != -1) {
            setModelAt(Game.models[self.modelId], ((self.posX + 128) >> 8), ((self.posY + 128) >> 8));
            self.sprite.setAnim(data[5], -1);
            playAction(this, 0, self.direction, animDir);
            self.applyFrame(self.sprite.animIndex, self.sprite.animFrame);
        } else {
            self.frame = data[6];
            self.setFrame(self.frame);
        }
        // The box top is 1792 (7 units) above the position and the box is 4096 (16 units) tall.
        // The bottom is always top plus height.
        self.bounds[1] = self.posY - 1792;
        self.bounds[5] = 4096;
        self.bounds[3] = self.bounds[1] + self.bounds[5];
        self.item = 0;
        state[3] = 0;
        self.fillHitBoxes();
        attacking = false;
        self.scriptSlot = -1;
        followState = 0;
        followSlot = -1;
    }

    public final void render() {
        if (drawPlayerOverlay && Game.player.ctrl.target == self) Game.player.ctrl.renderFrame();

        if (Actor.isHidden(self)) return;

        if (state[3] == 2 || state[3] == 44) return;

        if ((self == null) || (Game.missionIndex != -1 && Game.missionType == 382 && Game.waveIndex > 0 && Game.waveTargets != null && Game.waveIndex < Game.waveTargets.length && (Game.waveTargets[Game.waveIndex] == pathIndex))) {
            Game.iconModels[16].drawFrame(Game.graphics, 1, 3, ((self.sprite.screenX)), ((self.sprite.screenY)), 0);
        }

        if ((state[3] == 18 || state[3] == 19 || lockedState != -1) && playerInSight() == 1) {
            Game.iconModels[16].drawFrame(Game.graphics, 3, 1, ((self.sprite.screenX)), ((self.sprite.screenY)), 0);
        }

        if (self.kind == 4) {
            if ((Game.missionIndex != -1 && Game.missionType == 388) && (Game.splitView) && Game.escortActor == self && overlapsRect(Sprite.mapInfo[0][13] + Game.subViewX << 8, Sprite.scrollY() + Game.subViewY << 8, Sprite.mapInfo[0][13] + Game.subViewX + Game.subViewW << 8, Sprite.scrollY() + Game.subViewY + Game.subViewH << 8)) {
                Game.escortInView = true;
            }
            // tile types 816 and 817 hide the markers unless the sequence index is 5
            if (self.scriptSlot == -1 || (isValidIndex(self.scriptSlot, state[10]) && Game.scripts[self.scriptSlot][state[10]] != 816 && Game.scripts[self.scriptSlot][state[10]] != 817) || Actor.actionOf(self) == 5) {
                if (Game.splitView) {
                    drawShadow(((self.posX + 128) >> 8) - (Sprite.mapInfo[0][13] + Game.subViewX), ((self.posY + 128) >> 8) - (Sprite.scrollY() + Game.subViewY), this, 0);
                    drawStatusBar(((self.posX + 128) >> 8) - (Sprite.mapInfo[0][13] + Game.subViewX), ((self.posY + 128) >> 8) - (Sprite.scrollY() + Game.subViewY), this);
                } else {
                    drawShadow(((self.posX + 128) >> 8) - Sprite.mapInfo[0][13], ((self.posY + 128) >> 8) - Sprite.scrollY(), this, 0);
                    drawStatusBar(((self.posX + 128) >> 8) - Sprite.mapInfo[0][13], ((self.posY + 128) >> 8) - Sprite.scrollY(), this);
                }
            }
        }
        self.placeSprite();

        Model model = self.sprite.model;
        if (self.sprite.animIndex != -1) {
            int frameIndex = model.frameIndex(self.sprite.animIndex, self.sprite.animFrame);
            self.draw(model);
            self.computeBounds(model, frameIndex, model.flipFlagsAt(self.sprite.animIndex, self.sprite.animFrame));
        }

        // This draws a downward marker: the tip is 47 units above the unit and the base is 8 units
        // higher and 8 wide.
        if ((Game.splitView == false) && (attacking) && Game.selectedIndex != -1) {
            Game.graphics.setColor(0xffff00);
            int x1 = ((self.posX + 128) >> 8) - Sprite.mapInfo[0][13];
            int y1 = ((self.posY + 128) >> 8) - 8 - Sprite.scrollY() - 39;
            int x2 = ((self.posX + 128) >> 8) - Sprite.mapInfo[0][13] + 4;
            int y2 = ((self.posY + 128) >> 8) - 8 - Sprite.scrollY() - 8 - 39;
            int x3 = ((self.posX + 128) >> 8) - Sprite.mapInfo[0][13] - 4;
            int y3 = ((self.posY + 128) >> 8) - 8 - Sprite.scrollY() - 8 - 39;
            Game.fillTriangle(Game.graphics, x1, y1, x2, y2, x3, y3);
            Game.graphics.setColor(0);
            drawTriangle(((self.posX + 128) >> 8) - Sprite.mapInfo[0][13], ((self.posY + 128) >> 8) - 8 - Sprite.scrollY() - 39, ((self.posX + 128) >> 8) - Sprite.mapInfo[0][13] + 4, ((self.posY + 128) >> 8) - 8 - Sprite.scrollY() - 8 - 39, ((self.posX + 128) >> 8) - Sprite.mapInfo[0][13] - 4, ((self.posY + 128) >> 8) - 8 - Sprite.scrollY() - 8 - 39);
        }

        if (self.kind == 4 && ((state[3] == 23 && orderTimer > 0) || state[3] == 46)) {
            Game.effectSprite.screenX = self.sprite.screenX;
            Game.effectSprite.screenY = self.sprite.screenY;
            Game.effectSprite.update();
            // State 46 keeps the effect drawing even after it finishes. Other states move on to a
            // new behavior once it ends.
            if (Game.effectSprite.isAnimDone() && state[3] != 46) {
                playRandomSound();
            } else {
                Game.effectSprite.render(Game.effectLayer);
            }
        }

        if ((self.flags & 0x20) == 32 && Game.hintsDisabled == false && Game.hintLevel > 0) {
            if (state[3] == 29 && Game.hintLevel > 3) {
                showMessage(Game.getText(5755));
            } else if (state[3] == 9 && Game.alarmState != 0 && Game.alarmTimer <= 750) {
                showMessage(Game.getText(5756));
            }
        }

        // An overlayFrame of -1 means no overlay frame is set and nothing is drawn.
        if (drawPlayerOverlay && Game.player.ctrl.target == self && overlayFrame != -1) {
            self.sprite.model.setPalette(Game.player.palette);
            self.sprite.model.setVariant(Game.player.direction);
            int flip = 0;
            if ((Game.player.sprite.getFlags() & 0x2) != 0) {
                flip = 1;
            }
            Game.models[Game.player.modelId].drawFrame(Game.graphics, overlayAnim, overlayFrame, Game.player.sprite.screenX, Game.player.sprite.screenY, flip);
        }

    }
    private int fireTimer;
    private boolean pathQueued;

    /**
     * Game.walkGraph holds 7 shorts per entry: x, y, then five values at offsets 2 to 6. Positions are
     * shifted left 8 into the fixed-point space used by posX and posY.
     */
    public static int tileXOffset(int shape, int entry) {
        return Game.walkGraph[shape][entry * 7] << 8;
    }

    public static int tileYOffset(int shape, int entry) {
        return Game.walkGraph[shape][entry * 7 + 1] << 8;
    }

    /**
     * slot must be 0 to 4 to stay inside the entry's 7 shorts.
     */
    public static short tileValue(int shape, int entry, int slot) {
        return Game.walkGraph[shape][entry * 7 + 2 + slot];
    }

    public final void moveToTile(int shape, int entry) {
        this.targetX = UnitController.tileXOffset(shape, entry) + this.sectorOriginX();
        this.targetY = UnitController.tileYOffset(shape, entry) + this.sectorOriginY();
        // Jitter of up to 4096, that is 16 whole units, on each axis so units sent to the same
        // entry do not stack.
        this.targetX += Game.randomRange(-4096, 4096);
        this.targetY += Game.randomRange(-4096, 4096);
        // Entry and shape are stored as bytes, so both must fit in a byte.
        this.state[1] = (byte)entry;
        this.state[2] = (byte)shape;
        this.faceToward(this.targetX, this.targetY);
        UnitController.playAction(this, 25, this.self.direction, -1);
    }

    public final void moveToCell(int cell, int shape, int entry) {
        // Operator precedence gives ((cell % sectorCols) * sectorW) << 8. With sectorCols 10, sectorW 16 and
        // cell 23: column 3, so 48 << 8 = 12288.
        this.targetX = UnitController.tileXOffset(shape, entry) + (cell % Game.sectorCols * Game.sectorW << 8);
        this.targetY = UnitController.tileYOffset(shape, entry) + (cell / Game.sectorCols * Game.sectorH << 8);
        this.targetX += Game.randomRange(-4096, 4096);
        this.targetY += Game.randomRange(-4096, 4096);
        this.state[1] = (byte)entry;
        this.state[2] = (byte)shape;
        this.faceToward(this.targetX, this.targetY);
        UnitController.playAction(this, 25, this.self.direction, -1);
    }

    private void seekNearestNode() {
        int i;
        if (Game.walkGraph == null) {
            return;
        }
        // Position relative to the tile origin in whole units, rounded to nearest by the +128. It
        // is in the same units as the entry coordinates in Game.walkGraph.
        int tx = this.self.posX - this.sectorOriginX() + 128 >> 8;
        int ty = this.self.posY - this.sectorOriginY() + 128 >> 8;
        if (Game.cellIndexOf(this.self.posX, this.self.posY) < 0 || Game.cellIndexOf(this.self.posX, this.self.posY) >= Game.sectorTypes.length) {
            return;
        }
        int shape = Game.cellShape(this.self.posX, this.self.posY);
        int cell = Game.cellIndexOf(this.self.posX, this.self.posY);
        int bestIdx = -1;
        int bestDist = 0xFFFFFFF;
        if (Game.walkGraph[shape] == null) {
            // fall back to the first neighbouring cell that has tile data
            int[] nbr = new int[]{1, -Game.sectorCols, -1, Game.sectorCols};
            i = 0;
            while (i < 4) {
                int neighbour;
                if ((neighbour = cell + nbr[i]) >= 0 && neighbour < Game.sectorCount) {
                    // The low 6 bits of a tileIndex entry select the shape.
                    int neighbourShape = Game.sectorTypes[neighbour] & 0x3F;
                    // Horizontal neighbours (i = 0, 2) must stay in the same row so the index does
                    // not wrap to the next row. Vertical ones only need the range check.
                    if (((i & 1) == 1 || cell / Game.sectorCols == neighbour / Game.sectorCols) && neighbour >= 0 && neighbour < Game.sectorCount && Game.walkGraph[neighbourShape] != null) {
                        shape = neighbourShape;
                        break;
                    }
                }
                ++i;
            }
            if (Game.walkGraph[shape] == null) {
                return;
            }
        }
        short[] shapeData = Game.walkGraph[shape];
        i = 0;
        while (i < shapeData.length / 7) {
            int dist;
            int dx = shapeData[i * 7] - tx;
            int dy = shapeData[i * 7 + 1] - ty;
            // Nearest entry by Manhattan distance. A tie keeps the earlier entry.
            if ((dist = Math.abs(dx) + Math.abs(dy)) < bestDist) {
                bestDist = dist;
                bestIdx = i;
            }
            ++i;
        }
        this.moveToTile(shape, bestIdx);
    }

    private int sectorOriginX() {
        // Rounds to whole units, snaps down to a multiple of tileW and returns to fixed point.
        // With posX 10000 and tileW 16: 10128 >> 8 = 39, 39 / 16 * 16 = 32, 32 << 8 = 8192.
        return (this.self.posX + 0x80 >> 8) / Game.sectorW * Game.sectorW << 8;
    }

    private int sectorOriginY() {
        return (this.self.posY + 0x80 >> 8) / Game.sectorH * Game.sectorH << 8;
    }

    public final void leaveScript() {
        this.self.scriptSlot = -1;
        this.state[10] = 0;
    }

    private boolean isInRange() {
        // In states 3 and 4 only the axis of travel counts, and the test is one-sided. The unit is
        // in range once it is within 4096 of the target along its heading or past it. A direction
        // outside 0 to 3 never counts as in range.
        if (this.state[3] == 3 || this.state[3] == 4) {
            switch (this.self.direction) {
                case 1: {
                    if (this.self.posY < this.targetY + 4096) {
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.self.posY > this.targetY - 4096) {
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.self.posX < this.targetX + 4096) {
                        return true;
                    }
                    break;
                }
                case 0: {
                    if (this.self.posX > this.targetX - 4096) {
                        return true;
                    }
                    break;
                }
            }
        } else if (this.self.posX > this.targetX - 4096 && this.self.posX < this.targetX + 4096 && this.self.posY > this.targetY - 4096 && this.self.posY < this.targetY + 4096) {
            return true;
        }
        return false;
    }

    public final void faceTarget() {
        this.faceToward(this.target.posX, this.target.posY);
    }

    private void aimAt(Actor other) {
        this.faceToward(other.posX, other.posY);
    }

    /** Order 36: holds the post facing the target, without starting a fight. */
    private void holdFacingTarget() {
        if (target != null) {
            aimAt(target);
        }
    }

    /**
     * The duel's blow (order 23): a punch and the partner's flinch. No damage, so the partner
     * stays in the duel for its three strikes.
     */
    private void throwPunch() {
        playAction(this, 117, self.direction, 1);
        if (target != null) {
            playActionOf(target, 140, target.direction, 1);
        }
    }

    private void faceToward(int x, int y) {
        this.self.direction = this.directionTo(x, y);
    }

    private byte directionTo(int x, int y) {
        int dy = y - this.self.posY;
        int dx = x - this.self.posX;
        // A tie between the axes picks a vertical direction. A zero offset keeps the current
        // direction.
        if (Math.abs(dy) < Math.abs(dx)) {
            if (dx < 0) {
                return (byte)2;
            }
            if (dx > 0) {
                return 0;
            }
        } else {
            if (dy < 0) {
                return 1;
            }
            if (dy > 0) {
                return 3;
            }
        }
        return this.self.direction;
    }

    // The low byte selects the action; the bits above it carry its argument.
    private void performAction(int action, Actor other) {
        switch (action & 0xFF) {
            case 1: {
                this.setState(2, other);
                break;
            }
            case 2: {
                // Only acts in state 2; after the move it switches to the state encoded in bits 8
                // and up.
                if (this.state[3] != 2) break;
                if (this.moveTo(other, Game.moveMode == 1)) {
                    this.setState((byte)(action >> 8), other);
                    break;
                }
                break;
            }
            case ACT_ATTACK: {
                if (this.self.thrown) break;
                this.morale -= 300;
                if (this.state[3] < 48 && this.state[3] != 45) {
                    if (this.state[3] == 18) {
                        if (Game.player.ctrl.state[0] != 2) {
                            this.self.scriptSlot = -1;
                            this.chasePlayer();
                        } else {
                            this.self.speed = 0;
                            this.updateVelocity();
                        }
                    } else if ((this.self.flags & 0x20) == 32) {
                        this.setState(9, Game.player);
                    } else {
                        this.setAction(other, 34, 2);
                    }
                }
                if (this.self.health > 0 && (this.self.flags & 0x40000000) != 0x40000000) {
                    // Damage is bits 8 to 15 of the action word; flag 0x40000000 makes the unit
                    // immune.
                    int dmg = action >> 8 & 0xFF;
                    this.hitStun = 2;
                    this.self.health -= dmg;
                    if (Game.activeState != -1 && Game.activeState == this.state[5] && this.state[3] != 45) {
                        this.dispatchAction(ACT_CLEANUP, other);
                        this.attacking = false;
                        if (this.state[3] != 15 && (this.self.flags & 0x80000000) != Integer.MIN_VALUE) {
                            if ((this.self.flags & 0x20) == 32) {
                                this.setAction(other, 27, 1);
                            } else {
                                this.setState(9, other);
                                if (other == Game.player && Game.missionIndex >= 0) {
                                    this.setAction(other, 34, 2);
                                }
                            }
                        }
                    }
                    // Health is clamped to 0 on death and 0x400 is set; the animation sent depends
                    // on state[15] and altMode.
                    if (this.self.health <= 0) {
                        Game.setActorDead(this.self, true);
                        if (other != null) {
                            Game.notifyHit();
                        }
                        this.self.health = 0;
                        this.self.flags |= 0x400;
                        if (this.state[15] == 1) {
                            if (!Game.altMode) {
                                UnitController.playAction(this, 19, this.self.direction, 1);
                            } else {
                                UnitController.playAction(this, 78, this.self.direction, 1);
                            }
                        } else {
                            UnitController.playAction(this, 17, this.self.direction, -1);
                        }
                        this.timer = 0;
                        break;
                    }
                    Game.spawnEffect(this.self.posX, this.self.posY, 2, 0, -1, -1);
                    break;
                }
                break;
            }
            case 7: {
                this.self.health = 0;
                break;
            }
            case ACT_DAMAGE: {
                // Immune with flag 0x40000000 or in states 2, 43 and 44.
                if ((this.self.flags & 0x40000000) == 0x40000000 || this.state[3] == 44 || this.state[3] == 2 || this.state[3] == 43) break;
                this.self.health -= action >> 8 & 0xFF;
                if (this.self.health <= 0) {
                    this.self.health = 0;
                    if (other != null) {
                        Game.notifyHit();
                    }
                }
                if (this.state[3] == 18) {
                    this.chasePlayer();
                    this.self.scriptSlot = -1;
                }
                if (Game.cutscene && this.state[3] == 0) {
                    this.setState(7, null);
                } else if ((this.self.flags & 0x20) == 0 && this.state[3] == 0 && this.state[0] == 0) {
                    this.setState(7, other);
                }
                if (other == null) {
                    this.targetX = this.self.posX;
                    this.targetY = this.self.posY;
                    break;
                }
                this.targetX = other.posX;
                this.targetY = other.posY;
                break;
            }
            case ACT_RUN_OVER: {
                if (Game.missionIndex != -1 && ((this.self.flags & 0x800000) == 0x800000 || (this.self.flags & 0x1000) == 4096)) {
                    Game.messageId = 5712;
                    Game.raiseEvent();
                }
                if ((other.flags & 0x40000000) == 0x40000000) break;
                this.faceAndPush(other);
                if (other == Game.player) {
                    UnitController.checkAlerts();
                }
                if (Game.fastMode && this.state[3] != 45) {
                    this.performAction(ACT_DAMAGE, other);
                } else {
                    // Precedence makes this (2000 / scale) << 8, compared against the Manhattan
                    // speed of the other actor.
                    if (Math.abs(other.velX) + Math.abs(other.velY) > 2000 / Game.speedDivisor << 8) {
                        // A fast impact passes the unit's own health as the damage byte, so it is
                        // lethal whenever health is 1 to 255. Only the low 8 bits survive the
                        // decode in case 9.
                        this.performAction(ACT_DAMAGE | this.self.health << 8, other);
                    } else {
                        // A slow impact does 10.
                        this.performAction(ACT_DAMAGE | 10 << 8, other);
                    }
                }
                if (this.self.health <= 0) {
                    Game.setActorDead(this.self, false);
                }
                if ((this.self.flags & 0x400) == 0) {
                    // Clears bits 0x08 and 0x10 and marks the unit with 0x400, the same bit set on
                    // death.
                    this.self.flags &= 0xFFFFFFE7;
                    this.self.flags |= 0x400;
                    this.timer = 0;
                    if (this.self.scriptSlot >= 0) {
                        this.self.scriptSlot = -1;
                        if (this.state[3] == 0) {
                            this.setState(this.state[0] == 0 || this.self.item >= 2 ? 7 : 8, other);
                        }
                    }
                }
                // For a direction of 0 to 3 this resets it to 0.
                this.self.direction /= 4;
                break;
            }
            case ACT_CLEANUP: {
                if (Game.paused || (Game.flags & 0x2000) != 0) break;
                int maxX = (Sprite.mapInfo[0][5] << 4) - 64;
                int maxY = (Sprite.mapInfo[0][6] << 4) - 64;
                int tileX = this.self.posX + 128 >> 8;
                int tileY = this.self.posY + 128 >> 8;
                if (this.state[0] == 2 || this.state[5] == 3) {
                    this.state[0] = 1;
                }
                if (this.state[0] == 5) {
                    this.state[0] = 4;
                }
                if ((this.self.flags & 0x80000000) == Integer.MIN_VALUE) {
                    this.state[0] = 0;
                }
                // Spawning is skipped while state[13] is set, when there is nothing to drop, or
                // within 64 units of the map edge. maxX and maxY come from the first frame's size
                // values shifted left 4.
                if (this.state[13] != 0 || this.state[5] < 0 && this.state[0] <= 0 || tileX < 64 || tileX > maxX || tileY < 64 || tileY > maxY) break;
                if (this.state[5] == 13) {
                    this.state[5] = 11;
                }
                Game.spawnData[11] = 0;
                Game.spawnData[0] = 7;
                Game.spawnData[2] = tileX;
                Game.spawnData[3] = tileY;
                Game.spawnData[10] = -1;
                Game.spawnData[4] = 0;
                Game.spawnData[5] = 0;
                Actor spawned = Actor.createFromData(Game.spawnData);
                spawned.flags = 0;
                spawned.ctrl.speeds[2] = 1;
                spawned.item = Game.missionType != 366 || (short)this.state[5] != 11 ? (this.state[0] > 0 ? (byte)(this.state[0] - 1) : (short)this.state[5]) : (short)this.state[5];
                spawned.baseLevel = this.self.baseLevel;
                spawned.ctrl.state[3] = 0;
                spawned.ctrl.lockedState = -1;
                spawned.flags = 0;
                spawned.velX = 0;
                spawned.velY = 0;
                spawned.speed = 0;
                spawned.direction = 0;
                if (this.state[5] == 1 || this.state[5] == 13) {
                    this.state[5] = 11;
                }
                if (this.state[5] == 11) {
                    spawned.ctrl.speeds[2] = (short)Game.randomRange(5, 30);
                } else {
                    spawned.ctrl.speeds[2] = (short)Game.randomRange(1, 5);
                }
                spawned.updateAnimation();
                if (Game.activeState == this.state[5] && Game.activeState != -1) {
                    spawned.flags |= 0x800;
                    Game.trackItem(spawned);
                }
                spawned.ctrl.state[3] = 0;
                // Clearing state[5] makes this a one-time spawn until state[5] is set again.
                this.state[5] = -1;
                break;
            }
            case 13: {
                if (this.self.scriptSlot != -1 || this.state[1] != -1) {
                    this.setSpeed(0);
                    if (this.self.scriptSlot >= 0) {
                        this.self.scriptSlot = -1;
                    }
                }
                if (this.self.health <= 0 || (this.self.flags & 0x40000000) == 0x40000000) break;
                if ((this.self.flags & 0x20) == 32 && Game.alertLevel == 0 && other == Game.player) {
                    UnitController.advanceStage();
                }
                this.hitStun = 2;
                this.self.health -= action >> 8 & 0xFF;
                if (Game.activeState != -1 && Game.activeState == this.state[5]) {
                    this.dispatchAction(ACT_CLEANUP, other);
                    this.attacking = false;
                    if (this.state[3] != 15 && (this.self.flags & 0x80000000) != Integer.MIN_VALUE) {
                        this.setState(9, other);
                    }
                } else if (this.state[3] < 48) {
                    if (this.state[3] == 18) {
                        this.self.scriptSlot = -1;
                        this.chasePlayer();
                    }
                    // A lock forces the locked state and sets a cooldown of 100.
                    if (this.lockedState != -1) {
                        this.setState((byte)this.lockedState, other);
                        this.attackCooldown = 100;
                    } else if (this.attackCooldown < Game.randomRange(0, 100) && (this.self.flags & 0x800) != 2048 && this.actionPriority != 1 && (this.state[3] < 27 || this.state[3] > 42) || (this.self.flags & 0x80000000) == Integer.MIN_VALUE || (this.self.flags & 0x8000) == 32768) {
                        this.setState(7, other);
                    } else {
                        this.setState(9, other);
                    }
                }
                if (this.self.health <= 0) {
                    Game.setActorDead(this.self, true);
                    Game.clearSelection();
                    this.self.health = 0;
                    this.hitStun = 4;
                    this.self.flags |= 0x400;
                    if (this.state[15] == 1) {
                        if (Game.altMode) {
                            UnitController.playAction(this, 78, this.self.direction, 1);
                        } else {
                            UnitController.playAction(this, 19, this.self.direction, 1);
                        }
                    } else {
                        UnitController.playAction(this, 17, this.self.direction, -1);
                    }
                    this.timer = 0;
                } else if ((this.self.flags & 0x400) == 1024 && (this.self.flags & 0x80000000) != Integer.MIN_VALUE) {
                    UnitController.playAction(this, 24, this.self.direction, 1);
                }
                // Knockback away from the player along the sign of the player's x heading: one
                // unit at push levels below 3.
                if (other == Game.player && other.ctrl.state[17] < 3) {
                    this.self.posX += 256 * (Game.dirVectors[other.direction << 2 << 1] > 0 ? 1 : (Game.dirVectors[other.direction << 2 << 1] == 0 ? 0 : -1));
                }
                if (other == Game.player && other.ctrl.state[17] >= 2) {
                    int pushSign = Game.dirVectors[other.direction << 2 << 1] > 0 ? 1 : (Game.dirVectors[other.direction << 2 << 1] == 0 ? 0 : -1);
                    if (pushSign > 0) {
                        this.self.sprite.setFlip(0);
                    } else {
                        this.self.sprite.setFlip(2);
                    }
                }
                // At push level 3 the unit is pushed a further half of the comboTable value for
                // that level, in whole units.
                if (other == Game.player && other.ctrl.state[17] == 3) {
                    int half = comboTable[(other.ctrl.state[17] + 1) * UnitController.stride + 2] / 2;
                    this.self.posX += (half << 8) * (Game.dirVectors[other.direction << 2 << 1] > 0 ? 1 : (Game.dirVectors[other.direction << 2 << 1] == 0 ? 0 : -1));
                }
                Actor.updateCorners(this.self);
                // After a successful move, the player is set 6144 (24 units) away on its own side
                // of the unit.
                if (Actor.isBlocked(this.self, true)) {
                    // other is dereferenced without a check, so case 13 needs a non-null other, as
                    // does case 11.
                    if (other.posX >= this.self.posX) {
                        other.posX = this.self.posX + 6144;
                    } else {
                        other.posX = this.self.posX - 6144;
                    }
                }
                if (this.target == null) break;
                this.target.collidesWithTarget();
                break;
            }
            case 14: {
                this.setAction(other, 34, 2);
                break;
            }
            case 16: 
            case 17: 
            case 18: 
            case 19: 
            case 20: 
            case 21: 
            case 22: 
            case 23: 
            // Stores the whole word, argument included, for later handling.
            case 24: {
                this.queuedAction = action;
            }
        }
    }

    private void detachFollower() {
        if (this.followState != 0) {
            if (Game.player.ctrl.extraFollowers > 0) {
                // extraFollowers is never decremented below 0.
                Game.player.ctrl.extraFollowers--;
            }
            int hasTarget = this.followTarget != null ? 1 : 0;
            boolean removedFlag = false;
            byte idx = 0;
            while (idx < 4) {
                if (Game.player.ctrl.followerSlots[idx] == this.self) {
                    Game.player.ctrl.followerSlots[idx] = null;
                    removedFlag = true;
                    break;
                }
                ++idx;
            }
            // Counted after this unit was removed, so the count covers the remaining followers
            // only.
            int count = Game.player.ctrl.countSlots();
            if (count > 0) {
                if (removedFlag) {
                    if (this.followState == 1 || this.followState == 4) {
                        if (hasTarget == 0) {
                            // The follower opposite this unit's slot takes the lead: with followSlot
                            // at 3 that is slot 1. The player is turned to face it.
                            byte oppositeDir = (byte)((this.followSlot + 2) % 4);
                            if (Game.player.ctrl.followerSlots[oppositeDir] != null) {
                                Game.player.ctrl.followerSlots[oppositeDir].ctrl.followState = 1;
                                Game.player.ctrl.followerSlots[oppositeDir].ctrl.computeOffsets();
                                Game.player.direction = oppositeDir;
                            }
                        }
                    }
                    if (count > 1) {
                        if (Game.player.ctrl.followerSlots[3] != null) {
                            Game.player.ctrl.toggleSlot(Game.player.ctrl.followerSlots[3]);
                        } else if (Game.player.ctrl.followerSlots[1] != null) {
                            Game.player.ctrl.toggleSlot(Game.player.ctrl.followerSlots[1]);
                        }
                    }
                    int found = 0;
                    // Only the first free actor waiting in follow state 3 is promoted to state 2.
                    for (Actor r = Actor.headObject; r != null && found == 0; r = r.next) {
                        if (r.ctrl == null || r.ctrl.followState != 3) continue;
                        found = 1;
                        Game.player.ctrl.toggleSlot(r);
                        r.ctrl.followState = 2;
                        r.ctrl.computeOffsets();
                    }
                } else {
                    for (Actor r = Actor.headObject; r != null; r = r.next) {
                        if (r.ctrl == null || r.ctrl.followState != 3) continue;
                        r.ctrl.computeOffsets();
                    }
                }
            }
        }
        // These states end following whatever happened above.
        if (this.state[3] == 41 || this.state[3] == 9 || this.state[3] == 16) {
            this.followState = 0;
        }
    }

    private void dieOnFoot() {
        if (Game.player.ctrl.target == this.self && (this.self.flags & 0x800) != 2048) {
            UnitController.checkAlerts();
        }
        // Detach from follow slots before the flags and state below are overwritten.
        this.detachFollower();
        // With forceKill, a unit with flag 0x20 is put back to 100 health and state 7, and the
        // rest is skipped.
        if (Game.forceKill && (this.self.flags & 0x20) == 32) {
            this.self.health = 100;
            this.setState(7, Game.player);
            return;
        }
        if ((this.self.flags & 0x80000000) == Integer.MIN_VALUE && Game.isOnScreen(this) && !Game.cutscene) {
            Game.playSound(2, 42, false);
        } else if (Game.isOnScreen(this) && !Game.cutscene) {
            Game.playSound(2, 41, false);
        }
        if (this.self.health <= 0 && (this.self == Game.player.ctrl.aimTarget || this.self == pendingTarget) && (this.self.flags & 0x800) != 2048 && Game.killsRaiseAlert) {
            UnitController.recordHit((this.self.flags & 0x20) == 32);
        }
        if (Game.missionIndex != -1 && (this.state[3] == 3 || this.state[3] == 43 || this.state[3] == 44 || (this.self.flags & 0x800000) == 0x800000 || (this.self.flags & 0x1000) == 4096)) {
            Game.messageId = 5712;
            Game.raiseEvent();
        }
        this.self.homeLevel = this.self.baseLevel;
        this.dispatchAction(ACT_CLEANUP, null);
        // Lifted by 3 whole units (768 in fixed point).
        this.self.posY -= 768;
        Game.setAnimSet(this.self, 7);
        this.self.kind = 6;
        this.timer = 0;
        this.cooldown = 3000;
        // Keeps only flags 0x20 and 0x80000000 from before and sets 0x400 and 0x01.
        this.self.flags = 1025 | this.self.flags & 0x20 | this.self.flags & 0x80000000;
        this.self.health = 0;
        this.state[14] = -1;
        this.self.velX = 0;
        this.self.velY = 0;
        this.self.speed = 0;
        this.updateVelocity();
        int seq;
        // Sequences 165, 170 and 174 get no death animation.
        if ((seq = Actor.actionOf(this.self)) != 165 && seq != 170 && seq != 174) {
            if (this.state[15] == 1) {
                if (!Game.altMode) {
                    UnitController.playAction(this, 19, this.self.direction, 1);
                } else {
                    UnitController.playAction(this, 78, this.self.direction, 1);
                }
            } else {
                UnitController.playAction(this, 17, this.self.direction, -1);
            }
        }
        ++Game.killCount;
        Game.endTurn();
    }

    public final void setState(int state, Actor other) {
        // Leaving state 41 for any state other than 9, 52 or 16 first detaches the unit from the
        // player's follow slots.
        if (this.state[3] == 41 && state != 41 && state != 9 && state != 52 && state != 16) {
            this.detachFollower();
        }
        if (state == 7 && this.state[3] == 3) {
            return;
        }
        // State 45 is terminal here: no transition out of it is accepted.
        if (this.state[3] == 45) {
            return;
        }
        if ((this.self.flags & 0x80000000) == Integer.MIN_VALUE && state == 9) {
            state = 7;
        }
        // Bookkeeping runs only on a real change, so re-entering the current state keeps its
        // timers, target and lock.
        if (this.state[3] != state) {
            if (this.self.sprite != null) {
                this.self.sprite.setFlip(0);
            }
            if (state == 19) {
                this.pauseTimer = 1000;
            }
            this.actionPriority = 0;
            this.state[4] = this.state[3];
            this.state[3] = (byte)state;
            this.target = other;
            this.timer = 0;
            this.chaseTicks = 0;
            this.lockedState = -1;
        }
        // Runs even when the state did not change, so setting state 0 again re-seeks a tile each
        // time. It is skipped when both flag bits 0 and 1 are set.
        if (this.state[3] == 0 && (this.self.flags & 3) != 3) {
            this.pathQueued = true;
            this.seekNearestNode();
        }
    }

    private void fleePlayer() {
        this.followState = 0;
        // With the 0x200 draw bit clear, a cell value above 204800 always stops the unit. A value
        // above 102400 stops it too, except on level 362 when flag 0x800 is set.
        if ((this.self.drawState & 0x200) == 0 && (this.distanceSqToPoint(this.targetX, this.targetY) > 102400 && (Game.missionType == 362 && (this.self.flags & 0x800) == 2048 ? 1 : 0) == 0 || this.distanceSqToPoint(this.targetX, this.targetY) > 204800)) {
            this.setState(0, null);
            this.self.speed = 768;
            this.updateVelocity();
            UnitController.playAction(this, 39, this.self.direction, -1);
            this.clearAction();
            return;
        }
        int dx = Game.player.posX - this.self.posX;
        int dy = Game.player.posY - this.self.posY;
        if (Game.player.posX != Game.player.homeX || Game.player.posY != Game.player.homeY) {
            // The heading chosen is opposite the player on the dominant axis, since direction 0 is
            // what directionTo gives for positive dx. Each choice needs canTurnTo to allow it;
            // otherwise the next fallback is tried.
            if (Math.abs(dx) > Math.abs(dy)) {
                if (dx < 0 && this.canTurnTo(0)) {
                    this.self.direction = 0;
                } else if (dx > 0 && this.canTurnTo(2)) {
                    this.self.direction = 2;
                } else if (dy < 0 && this.canTurnTo(3)) {
                    this.self.direction = 3;
                } else if (this.canTurnTo(1)) {
                    this.self.direction = 1;
                }
            } else if (dy < 0 && this.canTurnTo(3)) {
                this.self.direction = 3;
            } else if (dy > 0 && this.canTurnTo(1)) {
                this.self.direction = 1;
            } else if (dx < 0 && this.canTurnTo(0)) {
                this.self.direction = 0;
            } else if (this.canTurnTo(2)) {
                this.self.direction = 2;
            }
        }
        // At its home position with a nonzero speed, the unit turns to the next direction
        // in order 0 to 3.
        if (this.self.posX == this.self.homeX && this.self.posY == this.self.homeY && this.self.speed != 0) {
            this.self.direction = (byte)(++this.self.direction % 4);
        }
        if (this.self.speed != 1280) {
            this.self.speed = 1280;
        }
        this.updateVelocity();
        UnitController.playAction(this, 39, this.self.direction, -1);
    }
    private void claimSlot() {
        int rank = 0;
        // This runs only while followState is 0 and always moves it to 1, 2 or 3, so the rank is read
        // once. Rank 0 gets followState 1 with a shortened X offset. Ranks below 4, including negative
        // ones, get jitter. The rest are counted in the target's extraFollowers, which picks their
        // quadrant.
        if (this.followState == 0) {
            if ((rank = target.ctrl.countSlots()) == 0) {
                this.followState = 1;
            } else if (rank < 4) {
                this.followState = 2;
            } else {
                this.followState = 3;
                target.ctrl.extraFollowers++;
            }
            // take the first free slot around the player
            if (self.ctrl.followSlot == -1) {
                for (byte i = 0; i < 4; i++) {
                    // slotOrder fills the +X side, then -X, then -Y, then +Y, as laid out in computeOffsets.
                    // If all four are held, followSlot stays -1 and computeOffsets falls to its scattered
                    // default.
                    if (target.ctrl.followerSlots[slotOrder[i]] == null) {
                        target.ctrl.followerSlots[slotOrder[i]] = self;
                        self.ctrl.followSlot = slotOrder[i];
                        break;
                    }
                }
            }
            this.computeOffsets();
        }
    }
    private void computeOffsets() {
        switch (followSlot) {
            case 0:
                offsetX = 1 << 14;
                offsetY = 0;
                // Units with followState 2 get up to 2048 of X jitter, and on vertical slots also up to
                // 4096 of Y jitter.
                if (followState == 2) {
                    offsetX += Game.randomRange(-1 << 11, 1 << 11);
                }
                aimX = Game.player.posX + offsetX;
                aimY = Game.player.posY;
                break;
            case 1:
                offsetY = - (1 << 14);
                offsetX = 0;
                if (followState == 2) {
                    offsetX += Game.randomRange(-1 << 11, 1 << 11);
                    offsetY += Game.randomRange(-1 << 12, 1 << 12);
                }
                aimX = Game.player.posX;
                aimY = Game.player.posY + offsetY;
                break;
            case 2:
                offsetX = - (1 << 14);
                offsetY = 0;
                if (followState == 2) {
                    offsetX += Game.randomRange(-1 << 11, 1 << 11);
                }
                aimX = Game.player.posX + offsetX;
                aimY = Game.player.posY;
                break;
            case 3:
                offsetY = 1 << 14;
                offsetX = 0;
                if (followState == 2) {
                    offsetX += Game.randomRange(-1 << 11, 1 << 11);
                    offsetY += Game.randomRange(-1 << 12, 1 << 12);
                }
                aimX = Game.player.posX;
                aimY = Game.player.posY + offsetY;
                break;
            default:
                // Integer division makes both bounds plus or minus 3840 (7681 / 2 = 3840). The 8192 bounds
                // below likewise come to plus or minus 8192.
                aimX = Game.player.posX + Game.randomRange(- (2 * 3840 + 1)/2, (2 * 3840 + 1)/2);
                aimY = Game.player.posY + Game.randomRange(- (2 * 3840 + 1)/2, (2 * 3840 + 1)/2);
                // extraFollowers % 4 rotates later followers through the four diagonal quadrants. For example,
                // case 1 gives offsetX between -24576 and -8192.
                switch (Game.player.ctrl.extraFollowers % 4) {
                    case 0:
                        offsetX = 1 << 14;
                        offsetX += Game.randomRange(- (2 * 8192 + 1)/2, (2 * 8192 + 1)/2);
                        offsetY = 1 << 14;
                        offsetY += Game.randomRange(- (2 * 8192 + 1)/2, (2 * 8192 + 1)/2);
                        break;
                    case 1:
                        offsetX = - (1 << 14);
                        offsetX -= Game.randomRange(- (2 * 8192 + 1)/2, (2 * 8192 + 1)/2);
                        offsetY = 1 << 14;
                        offsetY += Game.randomRange(- (2 * 8192 + 1)/2, (2 * 8192 + 1)/2);
                        break;
                    case 2:
                        offsetX = - (1 << 14);
                        offsetX -= Game.randomRange(- (2 * 8192 + 1)/2, (2 * 8192 + 1)/2);
                        offsetY = - (1 << 14);
                        offsetY -= Game.randomRange(- (2 * 8192 + 1)/2, (2 * 8192 + 1)/2);
                        break;
                    case 3:
                        offsetX = 1 << 14;
                        offsetX += Game.randomRange(- (2 * 8192 + 1)/2, (2 * 8192 + 1)/2);
                        offsetY = - (1 << 14);
                        offsetY -= Game.randomRange(- (2 * 8192 + 1)/2, (2 * 8192 + 1)/2);
                        break;
                }
                break;
        }
        if (followState == 1) {
            // Shifting first and multiplying after keeps 3/8 of the offset, so 16384 becomes 2048 * 3 =
            // 6144. Only aimX is rewritten and aimY keeps its value. For slots 1 and 3 offsetX is 0, so
            // the unit aims at the player's own X.
            offsetX >>= 3;
            offsetX *= 3;
            aimX = Game.player.posX + offsetX;
        }
    }
    public final void fling(final int targetX, final int targetY) {
        // thrown makes this one-shot: a second call returns at once.
        if (this.self.thrown) {
            return;
        }
        this.self.flags |= 1024;
        this.self.thrown = true;
        this.self.direction = (byte) headingTo(targetX, targetY);
        // Addition binds before &, so this turns the 16-step direction half round: 3 becomes 11 and 12
        // becomes 4.
        this.self.direction = (byte) (this.self.direction + 8 & 15);
        if (this.self.sprite != null) {
            playAction(this, 17, this.self.direction, -1);
        }
        this.self.speed = 5376;
        if (this.self.baseLevel == -1) {
            // Adding 128 before the shift rounds the 8.8 fixed-point position to the nearest tile, so
            // 384 gives tile 2.
            this.self.baseLevel = Game.tileAt(Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8)) & ~0xe0;
        }
        this.self.drag = 8;
    }
    private void attack() {
        this.attackTarget(false);
    }
    
    private void attackTarget(final boolean isPlayer) {
        if (Game.inMenu || Game.inDialog || Game.gameOver || (Game.missionIndex != -1 && ((Game.missionType == 382) || (Game.missionType == 381) || (Game.lastState == 400)))) {
            return;
        }
        // A unit chasing the player in mode 0 makes the player target it back once within hpRadius
        // tiles. This needs the player's state[0] to be positive and not 8, 9 or 10.
        if (this.target == Game.player && mode == 0) {
            if (Actor.actionOf(Game.player) == 0 && Game.player.ctrl.state[0] > 0 && Game.player.ctrl.state[0] != 9 && Game.player.ctrl.state[0] != 8 && Game.player.ctrl.state[0] != 10) {
                this.targetDistance = approxDistanceTo(this.target);
                // The comparison is in 8.8 units, so hpRadius counts tiles.
                if (this.targetDistance <= Game.hpRadius << 8) {
                    Game.player.ctrl.aimTarget = this.self;
                    Game.player.ctrl.setTarget(Game.player.ctrl.aimTarget);
                    Game.player.ctrl.setState(5);
                }
            }
        }
        // A unit that is still moving does not act, and its engagement time starts over.
        if (this.self.speed > 0) {
            this.aimTime = 0;
            return;
        }
        // Non-player units act only once chaseTicks reaches a biased roll; chaseTicks is reset below
        // after each action.
        if (!isPlayer && this.chaseTicks < Game.weaponStat(this.state[0], 4)) {
            return;
        }
        // This is a byte, so the action count wraps from 127 to -128.
        ++this.state[20];
        this.chaseTicks = 0;
        this.setTarget(this.target);
        this.aimTarget = this.target;
        this.setAnimation(false);
        playAction(this, animId, this.self.direction, 1);
        if (this.target != null) {
            boolean nearPlayer = false;
            if (isPlayer) {
                nearPlayer = this.approxDistanceTo(Game.player) < 16384;
            }
            if (isPlayer && !nearPlayer && (this.target.speed != 0 || this.target.speed == 0 && 98 >= Game.randomRange(0, 100))) {
                int aimTile = Game.tileIndex(this.target.posX + 128 >> 8, this.target.posY + 128 >> 8);
                // The lead is 6 tiles if the target is attacking, else 2. Tile indices run row by row, so
                // Y steps by mapWidth. Directions other than 0 to 3 get no lead.
                final int lead = 2 * (this.target.ctrl.isAttacking() ? 3 : 1);
                // a moving target is led by a few tiles in its direction
                if (this.target.speed != 0) {
                    switch (this.target.direction) {
                        case 0:
                            aimTile -= lead;
                            break;
                        case 1:
                            aimTile += Game.mapWidth * lead;
                            break;
                        case 2:
                            aimTile += lead;
                            break;
                        case 3:
                            aimTile -= Game.mapWidth * lead;
                            break;
                        default:
                            break;
                    }
                }
                this.scatterEffect(aimTile, true);
                Game.playSound(1, 36, false);
                return;
            }
            this.aimTime += Game.frameTime;
            final int dx = this.target.posX - this.self.posX;
            final int dy = this.target.posY - this.self.posY;
            this.targetDistance = Actor.approxMagnitude(dx, dy);
            Actor blocker;
            if (this.target.ctrl.inCombat && (blocker = findCoveringCar(this.self, this.target)) != null) {
                this.hitTarget(blocker, false, false, false);
                return;
            }
            final boolean occupied = canReachUnit(this.target);
            // Short-circuit order matters here. placeSprite() is called only when the target is occupied and
            // either unreachable or not below this unit. If any part fails, a non-player wanders toward
            // lineCell instead of engaging.
            if (!isPlayer && !(occupied && (!Actor.isHidden(this.target) || this.target.baseLevel >= this.self.baseLevel) && this.self.placeSprite())) {
                this.idleCounter += Game.frameTime;
                if (!Game.isOnScreen(this)) {
                    return;
                }
                this.scatterEffect(lineCell, false);
                return;
            }
            this.hitTarget(this.target, isPlayer, nearPlayer, true);
        }
    }
    
    private void hitTarget(final Actor target, boolean isPlayer, final boolean nearPlayer, final boolean arrivedThisTick) {
        if (target == Game.player) {
            final int dx = target.posX - this.self.posX;
            final int dy = target.posY - this.self.posY;
            // Ties go to the vertical axis, and a zero offset plays no sound.
            if (Math.abs(dx) <= Math.abs(dy)) {
                if (dy > 0) {
                    Game.playSound(2);
                }
                if (dy < 0) {
                    Game.playSound(3);
                }
            } else {
                if (dx > 0) {
                    Game.playSound(0);
                }
                if (dx < 0) {
                    Game.playSound(1);
                }
            }
        } else if (target.kind == 2 || target.kind == 3) {
            target.ctrl.markImpactFrom(this.self);
        }
        int damage = 1;
        if (isPlayer) {
            if (target.ctrl.isAttacking()) {
                damage = 4;
            } else if (nearPlayer) {
                damage = 2;
            }
        } else {
            int roll = Game.weaponStat(this.state[0], 3) & 255;
            // The left operand reads the old weapon roll before the assignment replaces it, so damage = roll
            // - max(0, tiles - aimTime/100 - bias)/16. For example, roll 40, targetDistance 16000 (63
            // tiles), aimTime 500 and bias 2 give 40 - 56/16 = 37.
            damage = roll - ((roll = (this.targetDistance + 128 >> 8) - this.aimTime / 100 - Game.weaponStat(this.state[0], 2)) < 0 ? 0 : roll) / 16;
            if (damage < 0) {
                damage = 0;
            }
        }
        // Against a player with an action pending in mode 5, about three hits in four do nothing.
        if ((target == Game.player && target.ctrl.inCombat) && mode == 5 && Game.randomRange(0, 100) <= 75) {
            damage = 0;
        }
        // Only the blocker path passes false, so a hit on a kind 2 blocker is halved.
        if (!arrivedThisTick && target.kind == 2 && damage > 1) {
            damage >>= 1;
        }
        this.damageDealt += damage;
        // Shift binds tighter than |, so action code 6 sits in the low byte and damage goes from bit 8 up;
        // damage = 4 sends 1030.
        target.ctrl.dispatchAction(ACT_ATTACK | damage << 8, this.self);
        if (target == Game.player) {
            if (target.health <= 0) {
                Game.onDeath(0);
            }
        } else {
            target.ctrl.state[13] = 1;
        }
        // Hits on a blocker are not counted here.
        if (target == this.target) {
            this.morale += 100;
        }
        Game.checkState(this.state[0]);
    }
    
    private boolean isInPlayerRange() {
        if (this.mode2 != -1 && Game.alertLevel == 5) {
            // In mode 5 with mode2 set, being inside the map bounds is enough.
            if (this.self.posX >= 0 && this.self.posY >= 0 && this.self.posX < Sprite.mapInfo[0][5] << 8 && this.self.posY < Sprite.mapInfo[0][6] << 8) {
                return true;
            }
            return false;
        }
        // These two units always count as seen, as do units with flag 2048 or units able to act.
        if (this.self != Game.allyUnit && this.self != Game.escortUnit) {
            if ((this.self.flags & 2048) == 0 && !Game.isOnScreen(this)) {
                if (this.self.posX >= 0 && this.self.posY >= 0 && this.self.posX < Sprite.mapInfo[0][5] << 8 && this.self.posY < Sprite.mapInfo[0][6] << 8) {
                    // Distances here are in tiles. On one side of the player's facing line a unit is seen
                    // within hpRadius, on the other within half of viewRange.
                    final int dist = Actor.approxMagnitude(this.self.posX - Game.player.posX + 128 >> 8, this.self.posY - Game.player.posY + 128 >> 8);
                    final int facingX = (Game.cos(256 - (16 * Game.player.direction << 2)) << 8) / Game.speedDivisor;
                    final int facingAngle = 256 - (16 * Game.player.direction << 2);
                    final int facingY = (Game.cos(Game.quarterTurn - facingAngle) << 8) / Game.speedDivisor;
                    // the range depends on which side of the player's facing line the unit is
                    if (crossSignOffset(Game.player.posX, Game.player.posY, facingX, facingY, this.self.posX, this.self.posY) < 0) {
                        if (dist <= Game.hpRadius) {
                            return true;
                        }
                    } else if (dist <= Game.viewRange / 2) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return true;
        }
        return true;
    }
    
    private boolean tryDuelOrDodge() {
        int duelCount = 0;
        for (Actor other = Actor.headObject; other != null; other = other.next) {
            if ((other.ctrl != null) && (other.ctrl.state[3] == 23)) {
                duelCount++;
            }
        }
        // The loop stops as soon as this unit has flag 32.
        for (Actor other = Actor.headObject; (other != null) && (
                this.self.flags & 32) == 0;
                  other = other.next) {
        
            if (other.kind == 4 || other.kind == 3 || other == focusCar) {
    
                if (other != this.self) {
                    final boolean playerOnFoot = focusCar == null && other == Game.player;
                    if (!(playerOnFoot) && (this.self.baseLevel == other.baseLevel)) {
                        if ((other.flags & 32) != ((1 << 5))) {
    
                            // pair up with a free unit of kind 4 nearby
                            if (other.kind == 4 && other.ctrl.state[3] == 0 && other.ctrl.orderTimer <= 0 && this.state[3] == 0 && this.orderTimer <= 0 && this.approxDistanceToPoint(other.posX, other.posY) < 20480 && other.scriptSlot < 0 && other.ctrl.canFlee && (Game.randomRange(0, 100) << 1) < 15 && duelCount == 0) {
                                this.setState(23, other);
                                other.ctrl.setState(23, this.self);
                                this.self.speed = 0;
                                other.speed = 0;
                                this.updateVelocity();
                                other.ctrl.updateVelocity();
                                this.orderTimer = 0;
                                this.strikeCount = 0;
                                this.punchPending = false;
                                other.ctrl.orderTimer = -500;
                                other.ctrl.strikeCount = 0;
                                other.ctrl.punchPending = true;
                                // Units this close are each pushed 2048 (8 px) apart along this unit's facing.
                                if (this.approxDistanceToPoint(other.posX, other.posY) < 4096) {
                                    switch (this.self.direction) {
                                        case 0:
                                            this.self.posX += 2048;
                                            other.posX -= 2048;
                                            break;
                                        case 1:
                                            this.self.posY += 2048;
                                            other.posY -= 2048;
                                            break;
                                        case 2:
                                            this.self.posX -= 2048;
                                            other.posX += 2048;
                                            break;
                                        case 3:
                                            this.self.posY -= 2048;
                                            other.posY += 2048;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                other.ctrl.faceTarget();
                                this.faceTarget();
                                Actor.playAction(other, 0, this.self.direction, -1);
                                playAction(this, 0, this.self.direction, -1);
                                Game.soundPlayer.play(1, 1);
                                return true;
                            }
                            // step aside from the focused car
                            if (other != focusCar || this.state[3] == 24 || (this.self.flags & -2147483648) == -2147483648) {
                                continue;
                            }
                            // This needs a roll above 3 out of 0 to 10 and a car moving with a speed of at
                            // least 1000 in either sign. Levels must be within 2, and dodgeRange must be at
                            // least the distance in tiles.
                            if (!(Game.randomRange(0, 10) > 3 && (other.speed > 1000 || other.speed <= -1000) && (Math.abs(other.baseLevel - this.self.baseLevel) <= 2) && this.self.ctrl.dodgeRange >= this.self.approxDistance(other) + 128 >> 8)) {
                                continue;
                            }
                            this.self.ctrl.faceToward(other.posX, other.posY);
                            final int headingSin = Game.cos(256 - 16 * other.direction);
                            final int headingCos = Game.cos(Game.quarterTurn - (256 - 16 * other.direction));
                            final int pathSide = zoneSide(other.posX, other.posY, (headingSin << 8) / Game.speedDivisor, (headingCos << 8) / Game.speedDivisor, 256, this.self.posX, this.self.posY, 256 << 5);
                            int dodgeDir = -1;
                            if (pathSide == 0) {
                                final int side = zoneSide(other.posX, other.posY, (headingSin << 8) / Game.speedDivisor, (headingCos << 8) / Game.speedDivisor, 256, this.self.posX, this.self.posY, 256);
                                if (side > 0) {
                                    // Modulo 16 keeps dodgeDir within 0..15 for the dirTable pairs; direction 3 gives 15
                                    // here and 7 in the other branch.
                                    dodgeDir = (other.direction + 12) % 16;
                                } else if (side == 0) {
                                    // A unit exactly on the car's line takes state 7 instead of stepping aside.
                                    this.self.ctrl.setState(7, other);
                                    dodgeDir = -1;
                                } else {
                                    dodgeDir = (other.direction + 4) % 16;
                                }
                            }
                            if (dodgeDir != -1) {
                                this.self.ctrl.targetX2 = (this.self.posX + 128 >> 8) + ((Game.dirVectors[dodgeDir << 1] * Game.moveScale + 128 >> 8) * 24 / 16 + 128 >> 8) * 5;
                                this.self.ctrl.targetY2 = (this.self.posY + 128 >> 8) + ((Game.dirVectors[(dodgeDir << 1) + 1] * Game.moveScale + 128 >> 8) * 24 / 16 + 128 >> 8) * 5;
                                // A blocked step cancels the sidestep.
                                if (!this.self.ctrl.canStepTo(this.self.ctrl.targetX2, this.self.ctrl.targetY2, false)) {
                                    dodgeDir = -1;
                                }
                            }
                            if (dodgeDir != -1) {
                                this.faceToward(other.posX, other.posY);
                                this.self.speed = this.speeds[1] * 3;
                                // speed / scale is an integer division taken before the multiply.
                                this.self.velX = Game.dirVectors[dodgeDir << 1] * (this.self.speed / Game.speedDivisor);
                                this.self.velY = Game.dirVectors[(dodgeDir << 1) + 1] * (this.self.speed / Game.speedDivisor);
                                this.animId = 13;
                                if (this.self.direction == 3 && this.self.velX > 0 || this.self.direction == 1 && this.self.velX < 0 || this.self.direction == 2 && this.self.velY > 0 || this.self.direction == 0 && this.self.velY < 0) {
                                    this.animId = 14;
                                }
                                playAction(this, this.animId, this.self.direction, 1);
                                this.setState(24, other);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    private void showMessage(final String message) {
        Game.fonts[2].setPalette(1);
        Game.drawText(Game.fonts[2], message, this.self.sprite.screenX, this.self.sprite.screenY - 80, 3);
    }
    
    private void playRandomSound() {
        final byte[] weights = { 70, 0, 30 };
        if ((this.self.flags & -2147483648) == -2147483648) {
            weights[0] = 60;
            weights[1] = 25;
            weights[2] = 15;
        }
        int cumulative = 0;
        final int roll = Game.randomRange(0, 100 + 1);
        int selected = -1;
        for (int i = 0; i < weights.length; ++i) {
            // The weights sum to 100. With the default weights index 1 is never chosen. A roll above 100
            // leaves selected at -1, which plays sound 0.
            if (roll <= (cumulative += weights[i])) {
                selected = i;
                break;
            }
        }
        Game.soundPlayer.play(selected + 1, 1);
    }
    
    private boolean isActiveState(boolean armedOnly) {
        // This is true only for state[3] 8 or 27..34; with armedOnly set, state[0] must also be positive.
        if (this.state[3] < 27 && this.state[3] != 8) {
            return false;
        }
        if (this.state[3] > 34) {
            return false;
        }
        if (armedOnly) {
            if (this.state[0] > 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    public final void tickRecycle() {
        if (this.cooldown > 0) {
            this.cooldown -= Game.frameTime;
        }
        // Units with flag 2048 are recycled without touching a counter. Otherwise low bits 1 or 2
        // count against crCounter, and 0 or 3 against csCounter; both are floored at 0. An early
        // return leaves cooldown at or below 0, so the check repeats next tick.
        if (this.cooldown <= 0) {
            if ((this.self.flags & 2048) != 2048) {
                if ((this.self.flags & 3) != 3 && (this.self.flags & 3) != 0) {
                    if (Game.isOnScreen(this) || Game.isProtected(this.self)) {
                        return;
                    }
                    --Game.crCounter;
                    if (Game.crCounter < 0) {
                        Game.crCounter = 0;
                    }
                } else {
                    if (Game.isOnScreen(this)) {
                        return;
                    }
                    --Game.csCounter;
                    if (Game.csCounter < 0) {
                        Game.csCounter = 0;
                    }
                }
            }
            this.self.recycle();
        }
    }
    
    private void updateClimb() {
        if (this.self.sprite.isAnimDone()) {
            if (this.landingLevel == -1) {
                this.finishClimb();
                if (this.self == Game.player) {
                    Game.cameraSpeed = 8;
                    Game.centerOn(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
                    Game.refreshView();
                }
                this.self.sprite.screenX = (this.self.posX + 128 >> 8) - Sprite.mapInfo[0][13];
                this.self.sprite.screenY = (this.self.posY + 128 >> 8) - Sprite.scrollY();
                return;
            }
            this.finishClimb();
            if (this.self == Game.player) {
                Game.cameraSpeed = 8;
                Game.centerOn(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
                Game.refreshView();
            }
            this.self.sprite.screenX = (this.self.posX + 128 >> 8) - Sprite.mapInfo[0][13];
            this.self.sprite.screenY = (this.self.posY + 128 >> 8) - Sprite.scrollY();
            return;
        }
        if (this.landingLevel == -1) {
            // Integer division by the sprite's frame count comes first, so the remainder of the distance is dropped
            // from each step.
            this.anchorX2 = this.self.posX + this.self.sprite.animFrame * ((this.targetX2 - this.self.posX) / this.self.sprite.frameCount());
            this.anchorY2 = this.self.posY + this.self.sprite.animFrame * ((this.targetY2 - this.self.posY) / this.self.sprite.frameCount());
            if (this.self == Game.player) {
                Game.cameraSpeed = 8;
                Game.centerOn(this.anchorX2 + 128 >> 8, this.anchorY2 + 128 >> 8);
                Game.refreshView();
            }
            this.self.sprite.screenX = (this.self.posX + 128 >> 8) - Sprite.mapInfo[0][13];
            this.self.sprite.screenY = (this.self.posY + 128 >> 8) - Sprite.scrollY();
        }
        this.self.sprite.screenX = (this.self.posX + 128 >> 8) - Sprite.mapInfo[0][13];
        this.self.sprite.screenY = (this.self.posY + 128 >> 8) - Sprite.scrollY();
    }
    private void finishClimb() {
        if (this.landingLevel != -1) {
            // A landingLevel of -1 means the level does not change.
            this.self.baseLevel = this.landingLevel;
        }
        this.self.posX = this.targetX2;
        this.self.posY = this.targetY2;
        if (this.self == Game.player) {
            // These commands are reset to 0 before being re-entered on arrival, so they do not repeat.
            if (previousMode == 2 || previousMode == 3 || previousMode == 12 || previousMode == 13 || previousMode == 5) {
                previousMode = 0;
            }
            this.setState(previousMode);
        }
        // -1 marks an unset level. It is taken from the tile flags with bits 5 to 7 cleared.
        if (this.self.baseLevel == -1) {
            this.self.baseLevel = Game.tileAt(Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8)) & ~0xe0;
        }
    }
    private int fallDamage;
    private int climbWait;
    /**
     * Static, so shared by every UnitController, as are mode, previousMode and parabolicJump.
     */
    private static boolean sameLevelJump;
    private static Actor[] actors = null;
    private static PathFinder config;
    private static int[][] valueTable;

    private boolean tryClimb(int tile, int stepX, int stepY) {
        if (UnitController.mode == 7) return false;
        if (Game.armor != -1) if (!Game.armorReady) return false;
        if (Actor.isLocked(this.self)) return false;

        int nearTile = -1;
        if (stepX != 0 && stepY != 0) return false; // No diagonal move

        this.targetX2 = this.self.posX;
        this.targetY2 = this.self.posY;
        this.savedState = 2;
        int destTile;
        // Case horizontal move
        if (stepX != 0 && stepY == 0) {
            // A horizontal step must stay on its row. With mapWidth 20, tile 39 stepping +1 gives
            // 40, which is row 2 against row 1, so the step is refused.
            if (tile / Game.mapWidth != (tile + stepX) / Game.mapWidth) return false;
            // A cell two levels higher is read two rows up, so the climb target is the next
            // column, two rows higher.
            destTile = tile + stepX - (Game.mapWidth << 1);
            if ((Game.tileAt(tile) & ~0xe0) != this.self.baseLevel) return false;
        }

        // Case move up
        else if (stepY < 0) {
            // Moving up looks three rows up first and falls back to the cell two rows up.
            destTile = tile - Game.mapWidth * 3;
            nearTile = tile - (Game.mapWidth << 1);
        }

        // Case move down
        else {
            if (Game.isFreeCell(Game.tileAt(tile - Game.mapWidth))) {
                destTile = tile - Game.mapWidth;
            } else if (((Game.tileAt(tile + Game.mapWidth) & 0xe0) == 64) == !this.isBoat()) {
                destTile = tile + (Game.mapWidth << 1);
            } else {
                destTile = tile;
            }
        }

        // Climb onto a cell two levels higher
        int levelMapSize = Game.mapWidth * Game.mapHeight;
        if (destTile >= 0 && destTile < levelMapSize) {
            if ((Game.tileAt(destTile) & 0xe0) == 128) {
                ;
            } else {
                int level = Game.tileAt(destTile) & ~0xe0;
                int tileY = destTile / Game.mapWidth;
                int tileX = destTile - tileY * Game.mapWidth;
                this.targetX2 = (tileX * 16 + 8) << 8;
                this.targetY2 = (tileY * 16 + 8) << 8;
                // Only a cell exactly two levels above can be climbed, and only while moveAttempts
                // is 0. Otherwise the targets just set remain for the step-down check.
                if (level - 2 != this.self.baseLevel || this.moveAttempts != 0) {
                }
                else {
                    // The player climbs only after climbWait has counted up to 4 (8 for the nearer
                    // cell). From -1 that takes five held calls. Other actors climb at once.
                    if (this.self == Game.player && 4 > this.climbWait) {
                        this.climbWait++;
                        return true;
                    } else {
                        this.climbWait = -1;
                        int tileY2 = tile / Game.mapWidth;
                        int tileX2 = tile - tileY2 * Game.mapWidth;
                        if (stepX != 0 && stepY == 0) {
                            // The actor is placed at the edge of its tile opposite the move before
                            // the climb.
                            this.self.posX = (tileX2 * 16 + (stepX < 0 ? 16 : 0)) << 8;
                            this.self.posY = (tileY2 * 16 + 7) << 8;
                        } else if (stepY < 0) {
                            this.self.posX = (tileX2 * 16 + 7) << 8;
                            this.self.posY = (tileY2 * 16 + 5) << 8;
                        } else {
                            this.self.posX = (tileX2 * 16 + 7) << 8;
                            if (Game.isFreeCell(Game.tileAt(tile - Game.mapWidth))) {
                                this.self.posY = (tileY2 * 16 + 11) << 8;
                            } else {
                                this.self.posY = (tileY2 * 16 + 16 + 11) << 8;
                            }
                        }

                        this.self.baseLevel = level;
                        // -1 marks a climb, while a step-down stores the target level here.
                        this.landingLevel = -1;

                        this.dirX = stepX;
                        this.dirY = stepY;
                        return true;
                    }
                }
            }
        }

        // Moving up: try the nearer cell above
        if (stepY >= 0) {

        } else if (nearTile < 0 || nearTile >= levelMapSize) {

        } else {
            if ((Game.tileAt(nearTile) & 0xe0) == 128) {

            } else {
                int level = Game.tileAt(nearTile) & ~0xe0;
                int tileY = nearTile / Game.mapWidth;
                int tileX = nearTile - tileY * Game.mapWidth;
                this.targetX2 = (tileX * 16 + 8) << 8;
                this.targetY2 = (tileY * 16 + 8) << 8;
                if (level - 2 != this.self.baseLevel || this.moveAttempts != 0) {
                    ;
                } else {
                    if (this.self == Game.player && 8 > this.climbWait) {
                        this.climbWait++;
                        return true;
                    } else {
                        this.climbWait = -1;
                        int tileY4 = tile / Game.mapWidth;
                        int tileX4 = tile - tileY4 * Game.mapWidth;
                        this.self.posX = (tileX4 * 16 + 7) << 8;
                        this.self.posY = (tileY4 * 16 + 5) << 8;
                        this.self.baseLevel = level;
                        this.landingLevel = -1;
                        this.dirX = stepX;
                        this.dirY = stepY;
                        return true;
                    }
                }
            }
        }

        // Default case: step down two levels
        this.savedState = 3;
        this.targetX2 = this.self.posX;
        int tileY;
        if (stepX != 0 && stepY == 0) {
            if (stepX < 0 && ((this.self.posX + 128 >> 8) / 16 == 0)) {
                return false;
            }
            if (stepX > 0 && (Game.mapWidth == (this.self.posX + 128 >> 8) / 16)) {
                return false;
            }
            destTile = tile + stepX + (Game.mapWidth << 1);
            tileY = destTile / Game.mapWidth;
            // 40 * 64 = 2560 units, which is 10 pixels sideways.
            this.targetX2 = this.self.posX + stepX * 40 * 64;
            this.targetY2 = (tileY * 16 + 8) << 8;
        } else if (stepY > 0) {
            destTile = tile + Game.mapWidth * 3;
            tileY = destTile / Game.mapWidth;
            this.targetY2 = (tileY * 16 + 8) << 8;
        } else {
            destTile = tile - Game.mapWidth;
            this.targetY2 = this.self.posY;
        }
        if (destTile < 0 || destTile >= levelMapSize) return false;
        if ((Game.tileAt(destTile) & 0xe0) == 128
                || (Game.tileAt(destTile) & 0xe0) == 64) {
            return false;
        }
        int level = Game.tileAt(destTile) & ~0xe0;
        // The target must be exactly two levels lower, and landingLevel keeps that level for the
        // landing.
        if (level + 2 != this.self.baseLevel || this.moveAttempts != 0) return false;
        this.landingLevel = level;
        this.climbWait = -1;
        return true;
    }
    /**
     * Looks ahead along the input for a gap to jump over, a drop, or a parabolic jump down.
     * Returns true when one of these takes the input.
     */
    private boolean tryJump(int tile, int dx, int dy) {
        if (UnitController.mode == 7 || this.isBoat()) return false;
        if (this.moveAttempts > 0) return false;
        if (UnitController.mode == 19) return false;

        // Diagonal input: keep one axis depending on the direction faced
        if (dx != 0 && dy != 0) {
            if (this.self.direction != 2 && this.self.direction != 0) {
                dx = 0;
            } else {
                dy = 0;
            }
        }
        UnitController.parabolicJump = false;
        UnitController.sameLevelJump = false;
        int tileW = Game.mapWidth;
        int tileX = (this.self.posX + 128 >> 8) / 16;
        int tileY = (this.self.posY + 128 >> 8) / 16;
        int mapH = Game.mapHeight;
        int signX = dx > 0 ? +1 : (dx == 0 ? 0 : -1); // 0 or +1 or -1
        int signY = dy > 0 ? +1 : (dy == 0 ? 0 : -1); // 0 or +1 or -1
        int begin = Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
        int pathWidthMax = 5;
        if (signX != 0 && signY != 0) {
            pathWidthMax = 3;
        }
        if (UnitController.mode == 13) {
            pathWidthMax = this.self.baseLevel;
        }

        // tryClimb can move the actor and change climbWait. For vertical input it gets the
        // first chance before the scan, and every input gets another chance after it.
        if (dx == 0 && this.tryClimb(tile, dx, dy)) {
            return false;
        }

        // Scan the cells ahead for a jump target or a drop
        int dropStep = -1, dropLevel = -1;
        boolean gapSeen = false;
        // Scans 1 to pathWidthMax+1 cells ahead. Off-map cells are skipped, not treated as walls.
        for (int step = 1; step <= pathWidthMax + 1; step++) {
            int frontPos = begin + step * signX + step * signY * tileW;
            if (tileX + step * signX < 0
                    || tileX + step * signX >= tileW) continue;
            if (tileY + step * signY < 0
                    || tileY + step * signY >= mapH) continue;

            int level = Game.tileAt(frontPos);
            int level2 = level & ~0xe0;

            // A type-224 cell in range cancels the whole search.
            if ((level & 0xe0) == 224) {
                return false;
            }

            if (level2 < this.self.baseLevel) {
                gapSeen = true;
            }

            // Same level again after a lower cell: jump over the gap
            if (level2 == this.self.baseLevel && gapSeen) {
                setupJump(step * signX, step * signY, step);
                // The landing keeps the current level.
                this.landingLevel = this.self.baseLevel;
                UnitController.sameLevelJump = true;
                return true;
            }

            // Blocked: no jump or fall further on
            if (level2 >= this.self.baseLevel && !(level2 == 31 && signY != 0)
                    || (level & 0xe0) == 192 || (level & 0xe0) == 128) {
                break;
            }

            // Possible fall; remember the highest one
            if (level2 < this.self.baseLevel && level2 > dropLevel && signX == 0 && level2 < 31
                    && ((Game.tileAt(frontPos) & 0xe0) == 64) == this.isBoat()) {
                dropStep = step;
                dropLevel = level2;
            }
        }

        if (this.tryClimb(tile, dx, dy)) return false;
        if (dropStep != -1 && dropLevel != -1) {
            if (signY > 0) {
                // For downward input, a free cell just before the chosen one moves the landing two
                // cells further.
                int frontPos = begin + (dropStep - 1) * signX + (dropStep - 1) * signY * tileW;
                if (Game.isFreeCell(Game.tileAt(frontPos))) {
                    dropStep += 2;
                }
            }
            if (dropReady(this.self.baseLevel, dropLevel, false)) {
                setupJump(dropStep * signX, dropStep * signY, dropStep);
                if (this.self.baseLevel - dropLevel >= 6) setFallDamage(this.self.baseLevel - dropLevel);
                if (signY < 0) this.self.baseLevel = dropLevel;
                // This doubles the speed setupJump chose. Upward falls take the new level at once.
                this.jumpSpeed <<= 1;
                this.landingLevel = dropLevel;
            }

            // This returns true even while dropReady is still counting, so a pending drop
            // keeps claiming the input.
            return true;
        }

        // Horizontal input only: look for a parabolic jump down
        {
            if (signY != 0) return false;

            int tileX2 = (this.self.posX + 128 >> 8) / 16;
            int tileY2 = (this.self.posY + 128 >> 8) / 16;

            // drop is the drop in levels. The landing is drop-1 columns out and
            // drop+1 rows down, and it must be exactly drop levels lower. For example,
            // baseLevel 10 with drop 4 needs a level-6 cell 3 columns out and 5 rows down.
            for (int drop = 2; drop < 31; drop++) {
                int maxDrop = 6;
                int destTileX = tileX2 + signX * (drop - 1);
                int destTileY = tileY2 + (drop + 1);
                boolean freePath = true;

                // Outside of map ?
                if (tileX + signX * (drop - 1) < 0
                        || tileX + signX * (drop - 1) >= tileW) continue;
                if (tileY + (drop + 1) < 0 || tileY + (drop + 1) >= mapH) continue;

                int frontPos = begin + (drop + 1) * tileW + signX * (drop - 1);
                if (drop > maxDrop) { // deeper drops all land on the same cell
                    destTileX = tileX2 + signX * (maxDrop - 1);
                    destTileY = tileY2 + (maxDrop + 1);
                    frontPos = begin + tileW * (maxDrop + 1) + signX * (maxDrop - 1);
                }
                int level = Game.tileAt(frontPos) & ~0xe0;

                if (level + drop != this.self.baseLevel) continue;

                // Keeps the actor's pixel offset inside its tile at the landing too.
                int inTileX = (this.self.posX + 128 >> 8) - (tileX2 * 16);
                int inTileY = (this.self.posY + 128 >> 8) - (tileY2 * 16);
                int destX = destTileX * 16 + inTileX;
                int destY = destTileY * 16 + inTileY;
                int dx2 = destX - (this.self.posX + 128 >> 8);
                int dy2 = destY - (this.self.posY + 128 >> 8);
                int halfDx = dx2 / 2;
                int halfDy = dy2 / 2;
                // The arc is 16 pixels high per level dropped, and half that in mode 13.
                int arc = drop * 16;
                if (UnitController.mode == 13) arc /= 2;
                if ((Game.tileAt(frontPos) & 0xe0) == 64) continue;

                // Check obstacles at seven points along the arc (t = 32 to 224 of 256)
                for (int t = (32); t < 256; t += (32)) {
                    Game.computeCurve(halfDx,
                            halfDy, arc, dx2, dy2, 0, t);
                    int level2 = Game.tileAt(Game.tileIndex(this.self.posX + (Game.probeDx << 8) + 128 >> 8, this.self.posY + (Game.probeDy - Game.probeDz << 8) + 128 >> 8));
                    int probeLevel = level2 & ~0xe0;
                    if ((level2 & 0xe0) != 160 && (level2 & 0xe0) != 128
                            && (probeLevel >= this.self.baseLevel || probeLevel == 31)
                            || (level2 & 0xe0) == 64) {
                        freePath = false;
                        break;
                    }
                }
                if (!freePath) continue;

                // Modes 12 and 13 jump without the waiting in dropReady.
                if (dropReady(this.self.baseLevel, level,
                        (UnitController.mode == 12) || (UnitController.mode == 13))) {
                    this.originX = this.self.posX + 128 >> 8;
                    this.anchorY3 = this.self.posY + 128 >> 8;
                    this.deltaX = dx2;
                    this.deltaY = dy2;
                    this.halfDx = halfDx;
                    this.halfDy = halfDy;
                    this.arcHeight = arc;

                    if (UnitController.mode == 13) {
                        this.anchorY3 += 32;
                        this.deltaY -= 32;
                    }

                    this.jumpSpeed = 64;
                    startJump();

                    if (this.self.baseLevel - level >= 6) setFallDamage(this.self.baseLevel - level);

                    this.landingLevel = level;
                    UnitController.parabolicJump = true;
                }
                // This returns after the first landing that passes, even when the drop is still
                // waiting.
                return true;
            }
        }

        return false;
    }
    /**
     * Follows the arc set by setupJump. Progress runs from 0 to 65536, and (progress+128) >> 8
     * maps it to the curve parameter 0 to 256.
     */
    private void advanceJump() {
        boolean stopped = false;
        int startTile = Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
        Game.computeCurve(this.halfDx, this.halfDy, this.arcHeight, this.deltaX, this.deltaY, 0, (this.progress + 128) >> 8);
        this.self.posX = (this.originX + Game.probeDx) << 8;
        this.self.posY = (this.anchorY3 + Game.probeDy - Game.probeDz) << 8;
        // On the call whose step would reach 65536, jumpSpeed is halved first, so a parabolic jump
        // slows into its landing. Each later call halves it again.
        if (UnitController.parabolicJump
                && progress < 65536
                && progress + jumpSpeed * Game.frameTime >= 65536) {
            jumpSpeed /= 2;
        }
        Game.centerOn(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
        int endTile = Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
        // Entering a type-128 cell mid-jump hands over to redirectOnWall.
        if (redirectOnWall(startTile, 0)) return;
        if (previousMode != 13) {
            // A type-192 cell two rows above stops the jump there with state 13, unless
            // previousMode is already 13.
            int tile = endTile - (Game.mapWidth << 1);
            if ((Game.tileAt(tile) & 0xe0) == 192) {
                int tileX = tile % Game.mapWidth;
                int tileY = tile / Game.mapWidth;
                this.self.posX = (tileX * 16 + 8) << 8;
                this.self.posY = (tileY * 16 + 8) << 8;
                this.animId = 184;
                this.animDir = -1;
                stopped = true;
                setState(13);
            }
        }
        if (stopped) return;
        if (progress > 65536) return;
        progress += jumpSpeed * Game.frameTime;
        // Repeated halving can bring jumpSpeed to 0. The jump then ends at once instead of never
        // reaching 65536.
        if (jumpSpeed == 0) progress = 65536;
        // Progress is clamped to exactly 65536, not above. The check before it therefore lets this
        // landing block run again on later calls, which is how the animation-5 case waits for its
        // sprite to finish.
        if (progress >= 65536) {
            // Landing
            progress = 65536;
            this.self.posX = (originX + deltaX) << 8;
            this.self.posY = (anchorY3 + deltaY) << 8;
            this.self.baseLevel = landingLevel;
            if (Actor.actionOf(this.self) == 3) {
                // Landing does not reissue a movement command: 2, 3, 12 and 13 become 0.
                if (previousMode == 2 || previousMode == 3 || previousMode == 12
                        || previousMode == 13) {
                    previousMode = 0;
                }
                setState(previousMode);
            }
            else if (Actor.actionOf(this.self) == 5) {
                if (self.sprite.isAnimDone()) {
                    if (previousMode == 2 || previousMode == 3 || previousMode == 12
                            || previousMode == 13) {
                        previousMode = 0;
                    }
                    setState(previousMode);
                }
            }
            else {
                if (this.fallDamage > 0) {
                    this.self.flags |= 0x400;
                    playAction(this, 17, self.direction, 1);
                    this.self.health -= this.fallDamage * 15;
                    Game.shakeScreen();
                    this.self.baseLevel = this.landingLevel;
                    Game.hitTimer = 30;
                    if (this.self.health <= 0) {
                        this.self.health = 0;
                        // Any kind but the player (1) dies as a person (dieOnFoot: body and loot);
                        // the player dies his own death and the game state switches to 2.
                        if (this.self.kind != 1) {
                            dieOnFoot();
                        } else {
                            playAction(this, 17, self.direction, -1);
                            dispatchAction(7, this.self);
                            Game.setGameState(2);
                        }
                    }
                    this.timer = -500 * this.fallDamage;
                    this.fallDamage = 0;
                    Game.playSound(1, 26, false);
                }
                else {
                    // A landing without damage returns here and skips the player's setState below.
                    playAction(this, 5, self.direction, 1);
                    Game.playSound(1, 26, false);
                    return;
                }
                if (this.self == Game.player) {
                    if (previousMode == 2 || previousMode == 3 || previousMode == 12
                            || previousMode == 13) {
                        previousMode = 0;
                    }
                    setState(previousMode);
                }
            }
        }
    }
    private static boolean parabolicJump;
    private boolean dropReady(int currentLevel, int futureLevel, boolean forceJump) {
        // High drops are delayed for a few calls unless forced
        if (currentLevel - futureLevel >= 4) {
            if (!forceJump) {
                if (currentLevel - futureLevel > this.dropWait) {
                    this.dropWait++;
                    return false;
                }
                this.dropWait = -1;
            }
        }
        return true;
    }
    /**
     * Deltas are whole cells of 16 pixels from the tile centre. Vertical jumps start at speed 96,
     * or 64 when going down. Horizontal jumps use 64 with half the arc, so a length of 3 gives
     * (3/2)*16/2 = 8.
     */
    private void setupJump(int dx, int dy, int length) {
        int tileX = (this.self.posX + 128 >> 8) / 16;
        int tileY = (this.self.posY + 128 >> 8) / 16;
        this.originX = tileX * 16 + 8;
        this.anchorY3 = tileY * 16 + 8;
        this.deltaX = dx * 16;
        this.deltaY = dy * 16;
        if ((dx > 0 ? +1 : (dx == 0 ? 0 : -1)) == 0) {
            this.deltaX = 0;
            this.jumpSpeed = 64 + 32;
        }
        if ((dy > 0 ? +1 : (dy == 0 ? 0 : -1)) == 0) {
            this.deltaY = 0;
            this.jumpSpeed = 64;
        }
        this.halfDx = this.deltaX / 2;
        this.halfDy = this.deltaY / 2;
        this.arcHeight = (length / 2) * 16;
        if ((dy > 0 ? +1 : (dy == 0 ? 0 : -1)) == 0) {
            this.arcHeight /= 2;
        }
        else if ((dy > 0 ? +1 : (dy == 0 ? 0 : -1)) > 0) {
            this.jumpSpeed = 64;
        }
        if (UnitController.mode == 13) {
            // The start moves 32 pixels lower and deltaY shrinks by 32, so the end point stays the
            // same.
            this.anchorY3 += 32;
            this.deltaY -= 32;
        }

        startJump();
    }

    private void startJump() {
        this.progress = 0;
        // fallDamage is cleared here, so setFallDamage must run after this, as both callers do.
        this.fallDamage = 0;
        this.animId = 4;
        this.animDir = 1;
        Game.playSound(1, 46, false);
        setState(3);
    }
    private void setFallDamage(int diffLevel) {
        // A drop of 6 levels gives 1 and a drop of 8 gives 3. On landing, health falls by 15 per
        // point (45 for a drop of 8) and timer becomes -1500.
        this.fallDamage = diffLevel - 6 + 1;
    }

    /**
     * Acts only when the actor has gone from a cell that is not type 128 into one that is. dir > 0
     * starts animation 183 toward the cell three rows below. Otherwise the actor is snapped to the
     * cell centre and plays 181.
     */
    private boolean redirectOnWall(int tile, int dir) {
        int current = Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
        if ((Game.tileAt(tile) & 0xe0) != 128
                && (Game.tileAt(current) & 0xe0) == 128) {
            int tileX = current % Game.mapWidth;
            int tileY = current / Game.mapWidth;
            if (dir > 0) {
                this.targetX2 = (tileX * 16 + 8) << 8;
                this.targetY2 = ((tileY + 3) * 16 + 8) << 8;
                this.animId = 183;
                this.animDir = 1;
                this.lastFrame = -1;
                setState(12);
            } else {
                this.self.posX = (tileX * 16 + 8) << 8;
                this.self.posY = (tileY * 16 + 8) << 8;
                this.animId = 181;
                this.animDir = -1;
                this.lastFrame = -1;
                setState(12);
            }
            return true;
        }
        return false;
    }
    private int jumpSpeed;
    private void updateWalking() {
        this.moveAttempts = 0;
        int prevX = this.self.posX;
        int prevY = this.self.posY;
        // During animation 183 only the anchor moves, frame by frame, and the actor takes it when
        // the sprite finishes. For example, 48 pixels (12288) over 8 frames gives 1536 per frame.
        if (Actor.actionOf(this.self) == 183) {
            if (!this.self.sprite.isAnimDone()) {
                this.anchorX2 = this.self.posX
                        + this.self.sprite.animFrame
                        * ((this.targetX2 - this.self.posX) / this.self.sprite.frameCount());
                this.anchorY2 = this.self.posY
                        + this.self.sprite.animFrame
                        * ((this.targetY2 - this.self.posY) / this.self.sprite.frameCount());
                // Set display
                Game.cameraSpeed = 8;
                int x = this.anchorX2 + 128 >> 8;
                int y = this.anchorY2 + 128 >> 8;
                Game.centerOn(x, y);
                Game.refreshView();
                this.self.sprite.advance(Game.frameTime);
                return;
            } else {
                this.self.posX = this.anchorX2;
                this.self.posY = this.anchorY2;
                prevX = this.self.posX;
                prevY = this.self.posY;
                this.animId = 182;
                this.animDir = -1;
                playAction(this, this.animId, this.self.direction, this.animDir);
            }
        }
        int tile = Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8);
        int[] input = new int[2];
        applyDirection(input, true);
        int moveX = input[0];
        int moveY = input[1];
        this.self.speed = moveY;
        // With frameTime 16, this is 7680*16+128 >> 8 = 480, just under 2 pixels. It is applied
        // only once per new sprite frame of animations 181 and 182.
        int deltaX = baseSpeed * Game.frameTime + 128 >> 8;
        int deltaY = baseSpeed * Game.frameTime + 128 >> 8;
        int frame = this.self.sprite.animFrame;
        if (((Actor.actionOf(this.self) == 181) || (Actor.actionOf(this.self) == 182))
                && frame != this.lastFrame) {
            this.self.posX += moveX * deltaX;
            this.self.posY += moveY * deltaY;
            this.lastFrame = frame;
        }
        this.self.baseLevel = Game.tileAt(tile) & ~0xe0;
        if ((moveX != 0 && tryJump(tile, moveX, moveY))) {
            // A started move leaves dropWait at -1 and ends the update here. Any other value means
            // a high drop is still being counted, so the position is restored.
            if (this.dropWait == -1) {
                return;
            }
            this.self.posX = prevX;
            this.self.posY = prevY;
        } else {
            this.dropWait = -1;
            // Only X is restored, so vertical input goes on to the checks below.
            this.self.posX = prevX;
        }

        if (moveY >= 0) {
            if (moveY > 0 && (Game.tileAt(Game.tileIndex(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8)) & 0xe0) != 128) {
                this.animId = 0;
                this.animDir = -1;
                setState(0);
            }
        } else if ((Game.tileAt(tile - Game.mapWidth * 3) & 0xe0) == 128) {
        } else {

            if (tryClimb(tile, moveX, moveY)) {
                // A climbWait other than -1 means the climb is still being counted, so the actor
                // stays put.
                if (this.climbWait != -1) {
                    this.self.posX = prevX;
                    this.self.posY = prevY;
                } else {
                    this.dirX = moveX;
                    this.dirY = moveY;
                    setState(2);
                }
            } else if (tryClimb(tile - Game.mapWidth, moveX, moveY)) {
                // Ok null mode
            } else {
                this.self.posX = prevX;
                this.self.posY = prevY;
            }
        }
        this.dirX = moveX;
        this.dirY = moveY;
        Sprite sprite = this.self.sprite;
        int x = this.self.posX + 128 >> 8;
        int y = this.self.posY + 128 >> 8;
        sprite.screenX = x;
        sprite.screenY = y;
        if (moveY != 0) {
            Game.cameraSpeed = 8;
            x = this.self.posX + 128 >> 8;
            y = this.self.posY + 128 >> 8;
            Game.centerOn(x, y);
        }
    }
    /**
     * Pushes this actor away from other. The extra 16 pixels per axis keeps distance at 33 or
     * more. Actors at the same spot get dx = dy = 4096, distance 33 and velX = velY = 32*124 =
     * 3968.
     */
    private void faceAndPush(Actor other) {
        // Face away from the other actor
        int dx = this.self.posX - other.posX;
        int dy = this.self.posY - other.posY;
        dx += 16 * (dx < 0 ? -1 : +1) << 8;
        dy += 16 * (dy < 0 ? -1 : +1) << 8;
        int distance = (Math.abs(dx) + Math.abs(dy) + 128 >> 8) + 1;
        this.self.velX = 32 * (dx / distance);
        this.self.velY = 32 * (dy / distance);
        // Add push
        this.self.velX += Math.abs(other.velY) * ((dx + 128 >> 8) + (dx < 0 ? -1 : +1)) / (distance << 1);
        this.self.velY += Math.abs(other.velX) * ((dy + 128 >> 8) + (dy < 0 ? -1 : +1)) / (distance << 1);
        // Direction uses 16 steps: negative velY gives 4, positive velY 12, positive velX 0 and
        // negative velX 8, with velY taking precedence.
        this.self.direction = 0;
        if (this.self.velY > 0) this.self.direction = -4;
        else if (this.self.velY < 0) this.self.direction = +4;
        else if (this.self.velX > 0) this.self.direction /= 2;
        else if (this.self.velX < 0) this.self.direction = (byte) (8 - this.self.direction / 2);
        if (this.self.direction < 0) this.self.direction += 16;
        // The other actor keeps 8/10 of its velocity, so 100 becomes 80.
        other.velX = (other.velX << 3) / 10;
        other.velY = (other.velY << 3) / 10;
    }
    Actor pendingUnit;

    final boolean moveTo(Actor actor, boolean flip) {
        // A kind-1 controller releases the held car here when actor is in state 11 with energy
        // left, or in state 13.
        if (self.kind == 1 && (actor.ctrl.carType == 11 && energy > 0 || actor.ctrl.carType == 13)) {
            // State 13 at attack stage 0 drops the driver where it is, using dropHeldActor's
            // free-spot search instead of the anchor.
            if (actor.ctrl.carType == 13 && attackStage == 0) {
                Game.driver.ctrl.dropHeldActor();
                attackPending = false;
                attackStage = -1;
                return true;
            }
            if (!canAttackFlag && !forcePlacement) {
                return false;
            }
            // The chained assignment zeroes velX, velY and comboCount together.
            focusCar.ctrl.comboCount = (focusCar.velY = (focusCar.velX = 0));
            focusCar.speed = 0;
            attackPending = true;
            if (self.kind == 1 && focusCar != null && focusCar.ctrl.isMoving()) {
                Game.playSound(1, 22, false);
            }
            return true;
        }
        canAttackFlag = false;
        if (Game.inputLocked) {
            return false;
        }
        // A kind-1 controller cannot move onto an actor whose speed is above 0, and it reports
        // exitState 2 for this.
        if (self.kind == 1 && actor.speed > 0) {
            exitState = 2;
            return false;
        }
        exitState = 0;
        if (actor == Game.player && self.kind == 1) {
            if (Game.driver == null) {
                skidding = false;
                return true;
            }
            Game.driver.homeX = focusCar.posX;
            Game.driver.homeY = focusCar.posY;
            Game.driver.homeLevel = focusCar.homeLevel;
            Game.driver.baseLevel = focusCar.baseLevel;
            Game.driver.ctrl.currentTile = focusCar.ctrl.currentTile;
            if (!computeAnchor(focusCar, flip)) {
                return false;
            }
            // Anchor offsets are whole units, so << 8 turns them into 8.8 fixed-point positions.
            Game.driver.posX = focusCar.posX + (anchorX << 8);
            Game.driver.posY = focusCar.posY + (anchorY << 8);
            mode = 0;
            Actor.updateCorners(Game.driver);
            Game.driver.baseLevel = Game.player.baseLevel;
            final Actor blocker = Actor.findCollision(Game.driver, Actor.headObject, true, true);
            // Adding 128 before >> 8 rounds the fixed-point position to the nearest whole unit.
            final int destTile = Game.tileAt(Game.tileIndex((Game.driver.posX + 128) >> 8, (Game.driver.posY + 128) >> 8));
            final int sourceTile = Game.tileAt(Game.tileIndex((focusCar.posX + 128) >> 8, (focusCar.posY + 128) >> 8));
            // A boat's drop needs a class-0 destination, a class-0x40 (water) source, a rise of at most 2
            // levels and a reachable cell. Otherwise the release fails with mode 6.
            if (actor.ctrl.isBoat() && !forcePlacement && ((destTile & 0xE0) != 0 || (sourceTile & 0xE0) != 64
                    || (destTile & ~0xE0) - focusCar.baseLevel > 2
                    || !actor.ctrl.isClearTo((Game.driver.posX + 128) >> 8, (Game.driver.posY + 128) >> 8))) {
                mode = 6;
                return false;
            }
            // Only a normal drop tries the mirrored side when the spot is blocked, and it fails if
            // both sides are blocked.
            if (!actor.ctrl.isBoat() && actor.ctrl.carType != 11 && actor.ctrl.carType != 13 && !forcePlacement && (Actor.isBlocked(Game.driver, true) || (blocker != null && blocker != Game.player))) {
                // retry on the other side
                computeAnchor(focusCar, !flip);
                Game.driver.posX = focusCar.posX + (anchorX << 8);
                Game.driver.posY = focusCar.posY + (anchorY << 8);
                Actor.updateCorners(Game.driver);
                final Actor retryBlocker = Actor.findCollision(Game.driver, Actor.headObject, true, true);
                if (Actor.isBlocked(Game.driver, true) || (retryBlocker != null && retryBlocker != Game.player)) {
                    mode = 6;
                    return false;
                }
            }
            mode = 6;
            Game.driver.ctrl.setState(0);
            if (actor.ctrl.carType != 11 && actor.ctrl.carType != 13 && !actor.ctrl.isBoat()) {
                Game.player.baseLevel = focusCar.baseLevel;
            }
            else {
                // In states 11 and 13, or from a boat, the player takes the destination tile's
                // level instead of the car's.
                Game.player.baseLevel = destTile & ~0xE0;
            }
            Game.player.sprite.screenX = (Game.player.posX + 128 >> 8) - Sprite.mapInfo[0][13];
            Game.player.sprite.screenY = (Game.player.posY + 128 >> 8) - Sprite.scrollY();
            if (Game.missionIndex != -1) {
                // Followers in state[3] == 2 that are bound to this car and carry flag 0x1000 are
                // placed beside it first, and then sent after the player with order 3.
                for (Actor headObject = Actor.headObject; headObject != null; headObject = headObject.next) {
                    if (headObject.ctrl != null && headObject.ctrl.state[3] == 2) {
                        if (headObject.ctrl.target == focusCar && (headObject.flags & 0x1000) == 0x1000) {
                            headObject.ctrl.moveTo(focusCar, false);
                            headObject.ctrl.setState(3, Game.player);
                        }
                    }
                }
            }
            focusCar.flags &= -6291457;
            focusCar.ctrl.comboCount = (focusCar.velY = (focusCar.velX = 0));
            focusCar.speed = 0;
            focusCar.ctrl.updateVelocity();
            if (focusCar.ctrl.isMoving()) {
                Game.playSound(1, 22, false);
            }
            // The car and driver are cleared only after their last use above.
            focusCar = null;
            Game.driver = null;
            this.aimTarget = null;
            Game.hudVisible = true;
            Game.fadeTime = 500;
            Game.fadeDir = -1;
            // Scripts of type 4 or 5 end as soon as the car is released.
            if (Game.missionIndex >= 0 && (Game.scriptType(Game.missionIndex) == 5 || Game.scriptType(Game.missionIndex) == 4)) {
                Game.endScript();
                Game.missionIndex = -1;
            }
            Game.refreshHud();
            skidding = false;
            return true;
        }
        else {
            if (!computeAnchor(actor, flip)) {
                return false;
            }
            this.self.posX = actor.posX + (anchorX << 8);
            this.self.posY = actor.posY + (anchorY << 8);
            int tile = Game.tileAt(Game.tileIndex((this.self.posX + 128) >> 8, (this.self.posY + 128) >> 8));
            int level = tile & ~0xE0;
            // Tiles that ignore height take the actor's level, so they never force the mirrored
            // retry.
            if (Game.isWalkable(tile)) {
                level = actor.baseLevel;
            }
            // A spot higher than the actor is rejected, then the mirrored side is tried, and if
            // that is higher as well the move fails.
            if (level > actor.baseLevel) {
                // retry on the other side
                computeAnchor(actor, !flip);
                this.self.posX = actor.posX + (anchorX << 8);
                this.self.posY = actor.posY + (anchorY << 8);
                level = (tile = Game.tileAt(Game.tileIndex((this.self.posX + 128) >> 8, (this.self.posY + 128) >> 8))) & ~0xE0;
                if (Game.isWalkable(tile)) {
                    level = actor.baseLevel;
                }
                if (level > actor.baseLevel) {
                    return false;
                }
            }
            final Sprite selfSprite = this.self.sprite;
            selfSprite.screenX = (this.self.posX + 128) >> 8;
            selfSprite.screenY = (this.self.posY + 128) >> 8;
            if (actor.ctrl.carType != 11 && actor.ctrl.carType != 13 && !actor.ctrl.isBoat()) {
                this.self.baseLevel = actor.baseLevel;
            }
            else {
                this.self.baseLevel = level;
            }
            this.aimTarget = null;
            // The moved unit waits speeds[1] ticks before acting.
            this.self.speed = this.speeds[1];
            skidding = false;
            return true;
        }
    }
    
    private boolean canMoveTo(Actor actor, boolean flip) {
        if ((this.self.kind == 1 && actor.speed > 0) || !enabled) {
            return false;
        }
        if (this.inFlight) {
            return false;
        }
        // Stage 4 of state 13 skips the energy, input-lock and position checks.
        if (this.carType == 13 && attackStage == 4) {
            return true;
        }
        // Acting on an actor in state 11 or 13 needs an energy of at least 140.
        if (energy < 140 && (actor.ctrl.carType == 11 || actor.ctrl.carType == 13)) {
            return false;
        }
        if (Game.inputLocked) {
            return false;
        }
        // Only the player can yield true, and only from a boat on a water (0x40) tile, to a class-0
        // tile less than 3 levels above the car.
        if (actor == Game.player) {
            final int sourceTile = Game.tileAt(Game.tileIndex((focusCar.posX + 128) >> 8, (focusCar.posY + 128) >> 8));
            if (this.isBoat() && (sourceTile & 0xE0) != 0x40) {
                return false;
            }
            if (!computeAnchor(focusCar, flip)) {
                return false;
            }
            final int destX = focusCar.posX + (anchorX << 8);
            final int destY = focusCar.posY + (anchorY << 8);
            if (this.isBoat() && !this.isClearTo((destX + 128) >> 8, (destY + 128) >> 8)) {
                return false;
            }
            final int destTile = Game.tileAt(Game.tileIndex((destX + 128) >> 8, (destY + 128) >> 8));
            if (this.isBoat() && (destTile & 0xE0) == 0x0 && (destTile & ~0xE0) - focusCar.baseLevel < 3) {
                return true;
            }
        }
        return false;
    }
    
    final void emptyCar() {
        Actor follower = null;
        for (Actor headObject = Actor.headObject; headObject != null; headObject = headObject.next) {
            // Followers bound to this unit are placed beside it and resume their stored order in
            // state[4].
            if (headObject.ctrl != null && headObject.ctrl.state[3] == 2 && headObject.ctrl.target == this.self) {
                headObject.ctrl.moveTo(this.self, false);
                follower = headObject;
                headObject.ctrl.setState(headObject.ctrl.state[4], Game.player);
            }
        }
        // A driver spawns only when no follower took the spot. Units with flag 0x20 leave a special
        // driver with order 9, and the others leave a driver with order 7.
        if (follower == null) {
            Actor driver;
            if ((this.self.flags & 0x20) != 0x0) {
                driver = Game.spawnActor(this.self.posX, this.self.posY, true, false);
                driver.ctrl.setState(9, Game.player);
            }
            else {
                // The random roll applies only when the unit was neither attacking nor defending.
                // In those cases the facing and palette come from state[21] and state[22].
                driver = Game.spawnActor(this.self.posX, this.self.posY, false, !this.isAttacking() && !this.isDefending() ? Game.randomRange(0, 2) == 0 : false);
                if (this.isAttacking() || this.isDefending()) {
                    driver.direction = this.state[21];
                    driver.palette = this.state[22];
                }
                driver.ctrl.setState(7, Game.player);
            }
            driver.ctrl.canFlee = true;
            ++Game.spawnCount;
            driver.ctrl.moveTo(this.self, false);
            driver.speed = 0;
            driver.ctrl.updateVelocity();
            driver.baseLevel = this.self.baseLevel;
        }
        this.self.kind = 2;
        // trafficCount is clamped at 0 so repeated deaths cannot drive it negative.
        if (--Game.trafficCount < 0) {
            Game.trafficCount = 0;
        }
    }
    
    private void handleCommand(final int command, final Actor source) {
        switch (command & 0xFF) {
            case 6: {
                // The low byte is the command code 6. For example, command 0x0A06 gives
                // (2566*728+128)>>16 = 28 damage.
                this.applyDamage((command * 728 + 128 >> 8 >> 8) & 0xFF, false);
                this.hitStun = 2;
                if (Game.missionIndex != -1 && Game.missionType == 345 && !Game.messageShown && source == Game.player && this.self == Game.missionTarget) {
                    Game.messageId = 5713;
                    Game.advanceScript();
                }
                // A kind-3 unit that is idle, unflagged and slotless ends its turn here and skips
                // the hit notice.
                if (this.self.kind == 3 && this.state[3] == 0 && (this.self.flags & 0x800) == 0x0 && this.self.scriptSlot == -1) {
                    this.emptyCar();
                    return;
                }
                if ((this.self.flags & 0x800) != 0x0) {
                    Game.notifyHit(this.self, command);
                }
                return;
            }
            case 7: {
                if ((this.self.flags & 0x800) != 0x0 && Game.missionType != 371) {
                    if (Game.missionIndex != -1 && Game.missionType == 347) {
                        Game.advanceScript();
                    }
                    Game.notifyHit(this.self, command);
                }
                this.die();
                return;
            }
            case 9: {
                if (Game.damageDisabled) {
                    return;
                }
                // The damage sits in bits 8-15. For example, 0x1409 deals 20.
                this.applyDamage(command >> 8 & 0xFF, false);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * attackStage -1 means no attack is under way.
     */
    public static void resetAttackState() {
        attackStage = -1;
        attackWaitTime = 0;
        attackReady = false;
        leader = null;
    }
    
    private static int getHitChance() {
        if (attackStage >= 4) {
            // Past stage 4 the chance falls with attackWaitTime. For example, 3000 gives 85 and 6000
            // gives 70.
            return 100 - 30 * attackWaitTime / 6000;
        }
        return 100;
    }
    
    private static boolean findClearSpot(final boolean forward) {
        final int posX = focusCar.posX;
        final int posY = focusCar.posY;
        boolean shifted = false;
        int tile = Game.tileAt(Game.tileIndex((posX + 128) >> 8, (posY + 128) >> 8));
        boost = 0;
        // 4096 is 16 whole units in 8.8 fixed point, and the sign picks the search direction.
        int step = 4096;
        if (!forward) {
            step = -4096;
        }
        // step along y until the tile is no longer a wall
        for (; (tile & ~0xE0) >= 31; tile = Game.tileAt(Game.tileIndex((posX + 128) >> 8, (posY + boost + 128) >> 8))) {
            shifted = true;
            boost += step;
            if (Game.tileIndex((posX + 128) >> 8, (posY + boost + 128) >> 8) < 0) {
                return false;
            }
        }
        if (shifted) {
            // After leaving a wall, the result goes half a step (8 units) further so the position
            // is not left on the wall's edge. boost keeps the fixed-point offset for the caller.
            boost += step >> 1;
        }
        return true;
    }
    
    private boolean dropHeldActor() {
        if (Game.driver == null) {
            skidding = false;
            return true;
        }
        Game.driver.homeX = focusCar.posX;
        Game.driver.homeY = focusCar.posY;
        Game.driver.homeLevel = focusCar.homeLevel;
        Game.driver.baseLevel = focusCar.baseLevel;
        Game.driver.ctrl.currentTile = focusCar.ctrl.currentTile;
        Game.driver.posX = focusCar.posX;
        Game.driver.posY = focusCar.posY;
        final Sprite sprite = focusCar.sprite;
        final Model model = sprite.model;
        final int frame = model.frameIndex(sprite.animIndex, sprite.animFrame);
        final int[] hitbox = (Game.pointCount = model.pointCount(frame)) <= 0 ? null : model.getPoints(frame, Game.pointBuf);
        boolean foundFreeSpot;
        if (hitbox != null) {
            final short spriteIndex = model.animStart[sprite.animIndex];
            final byte offsetX = model.offsetsX[spriteIndex];
            final byte offsetY = model.offsetsY[spriteIndex];
            // Only entries 0-3 and 14-17 are shifted and mirrored, because isOffsetBlocked reads
            // exactly these for indices 0, 1, 7 and 8.
            hitbox[0] += offsetX;
            hitbox[1] += offsetY;
            hitbox[2] += offsetX;
            hitbox[3] += offsetY;
            hitbox[14] += offsetX;
            hitbox[15] += offsetY;
            hitbox[16] += offsetX;
            hitbox[17] += offsetY;
            if ((model.flipFlags[spriteIndex] & 0x1) == 0x1) {
                hitbox[0] = -hitbox[0];
                hitbox[2] = -hitbox[2];
                hitbox[14] = -hitbox[14];
                hitbox[16] = -hitbox[16];
            }
            // the first unblocked offset is left in anchorX/anchorY
            foundFreeSpot = !isOffsetBlocked(-1, hitbox) || !isOffsetBlocked(0, hitbox) || !isOffsetBlocked(1, hitbox)
                    || !isOffsetBlocked(7, hitbox) || !isOffsetBlocked(8, hitbox);
        }
        else {
            foundFreeSpot = false;
        }
        if (foundFreeSpot) {
            Game.driver.posX += anchorX << 8;
            Game.driver.posY += anchorY << 8;
        }
        mode = 0;
        Game.driver.baseLevel = Game.player.baseLevel;
        final int tile = Game.tileAt(Game.tileIndex((Game.driver.posX + 128) >> 8, (Game.driver.posY + 128) >> 8));
        mode = 6;
        Game.driver.ctrl.setState(0);
        Game.player.baseLevel = (tile & ~0xE0);
        Game.player.sprite.screenX = (Game.player.posX + 128 >> 8) - Sprite.mapInfo[0][13];
        Game.player.sprite.screenY = (Game.player.posY + 128 >> 8) - Sprite.scrollY();
        // -6291457 is ~0x600000, so this clears bits 21 and 22 of the flags and leaves the rest.
        focusCar.flags &= -6291457;
        focusCar.ctrl.comboCount = (focusCar.velY = (focusCar.velX = 0));
        focusCar.speed = 0;
        focusCar.ctrl.updateVelocity();
        focusCar = null;
        Game.driver = null;
        this.aimTarget = null;
        Game.hudVisible = true;
        Game.fadeTime = 500;
        Game.fadeDir = -1;
        Game.refreshHud();
        skidding = false;
        // Dropping onto a tile of class 0x40 immediately makes the player run action 7.
        if ((tile & 0xE0) == 0x40) {
            Game.player.ctrl.dispatchAction(7, null);
        }
        return true;
    }
    
    /**
     * Moves the driver by the chosen offset, tests it and then puts posX/posY back. The offset
     * it tried stays in anchorX/anchorY so the caller can apply it. Index -1 tests the current
     * spot with a zero offset, and index i reads offsets[2i] and offsets[2i+1].
     */
    private static boolean isOffsetBlocked(final int offsetIndex, final int[] offsets) {
        final int posX = Game.driver.posX;
        final int posY = Game.driver.posY;
        if (offsetIndex >= 0) {
            anchorX = offsets[offsetIndex << 1];
            anchorY = offsets[(offsetIndex << 1) + 1];
        }
        else {
            anchorX = 0;
            anchorY = 0;
        }
        Game.driver.posX += anchorX << 8;
        Game.driver.posY += anchorY << 8;
        final int level = Game.tileAt(Game.tileIndex((Game.driver.posX + 128) >> 8, (Game.driver.posY + 128) >> 8)) & ~0xE0;
        Actor.updateCorners(Game.driver);
        // A spot counts as blocked only when it is a wall (level 31 or more) or overlaps an actor,
        // and its level also equals the driver's base level.
        final boolean blocked = (level >= 31 || Actor.findCollision(Game.driver, Actor.headObject, true, true) != null) && level == Game.driver.baseLevel;
        Game.driver.posX = posX;
        Game.driver.posY = posY;
        return blocked;
    }
    
    private static void setFrame(final Actor actor, final int base, final int frame, final boolean withShadow) {
        // This folds 16 directions into 4 quadrants, with +2 centring each quadrant. For example,
        // direction 14 gives 0 and direction 2 gives 1.
        final int dir = (actor.direction + 2) % 16 >> 2;
        driverSprite.setAnim(base + dir, frame);
        if (withShadow) {
            bufB.setAnim(base + 20 + dir, frame);
            return;
        }
        // Without a shadow the second sprite always shows animation 136, whatever the direction.
        bufB.setAnim(136, frame);
    }
    
    static int approxAngle(final int dx, final int dy) {
        // Adding 1 to |dy| keeps both divisors positive, so dx = dy = 0 cannot divide by zero.
        final int yExtent = 1 + Math.abs(dy);
        int angle;
        if (dx >= 0) {
            angle = 201 - 201 * (dx - yExtent) / (dx + yExtent);
        }
        else {
            angle = 603 - 201 * (dx + yExtent) / (yExtent - dx);
        }
        if (dy < 0) {
            angle = -angle;
        }
        // angle runs from -804 to 804 with 804 meaning a half turn, so this scales it to a 16-bit
        // angle (804 becomes 32768) and the mask wraps negatives. For example, dx = 1 and dy = 0
        // give angle = 201, which becomes 8192, an eighth of a turn.
        return (angle << 15) / 804 & 0xFFFF;
    }
    
    static void clearCache() {
    }
    
    private static int getSpriteBase(final Actor actor) {
        int base = 8;
        if (actor.ctrl.state[0] == 3) {
            base = 43;
        }
        else if (actor.ctrl.state[0] == 4) {
            base = 48;
        }
        else if (actor.ctrl.state[0] == 5) {
            base = 53;
        }
        else if (actor.ctrl.state[0] == 6) {
            base = 58;
        }
        else if (actor.ctrl.state[0] == 7) {
            base = 63;
        }
        else if (actor.ctrl.state[0] == 8) {
            base = 68;
        }
        else if (actor.ctrl.state[0] == 0 || actor.ctrl.state[0] == 9) {
            base = 73;
        }
        return base;
    }
    
    /**
     * The bases here are one above those in getSpriteBase for the same state[0]. Adding the
     * direction to the target picks the frame, and 39 means no aim.
     */
    private static int getAnimIndex(final Actor actor) {
        if (!actor.ctrl.inCombat) {
            return 39;
        }
        Actor aimTarget = actor.ctrl.target;
        // The player aims at aimTarget, while other units aim at target.
        if (actor == Game.player) {
            aimTarget = actor.ctrl.aimTarget;
        }
        if (aimTarget == null) {
            return 39;
        }
        int base = 9;
        if (actor.ctrl.state[0] == 3) {
            base = 44;
        }
        else if (actor.ctrl.state[0] == 4) {
            base = 49;
        }
        else if (actor.ctrl.state[0] == 5) {
            base = 54;
        }
        else if (actor.ctrl.state[0] == 6) {
            base = 59;
        }
        else if (actor.ctrl.state[0] == 7) {
            base = 64;
        }
        else if (actor.ctrl.state[0] == 8) {
            base = 69;
        }
        else if (actor.ctrl.state[0] == 0 || actor.ctrl.state[0] == 9) {
            base = 74;
        }
        return base + actor.ctrl.directionTo(aimTarget.posX, aimTarget.posY);
    }
    
    /**
     * This sets inCombat when an attacker aiming at actor has high cover within 3 cells of
     * its target. Failing that, it also sets it when a kind-2 or kind-3 unit within range sees
     * actor.
     */
    private void checkCover(final Actor actor) {
        this.inCombat = false;
        clearShooters();
        for (Actor shooter = Actor.headObject; shooter != null; shooter = shooter.next) {
            if (shooter.kind != 4) {
                continue;
            }
            // Off-screen attackers still count when their squared distance in whole units is
            // within screenArea.
            if (!Game.isOnScreen(shooter.posX, shooter.posY)) {
                final int dx = (shooter.posX + 128 >> 8) - (actor.posX + 128 >> 8);
                final int dy = (shooter.posY + 128 >> 8) - (actor.posY + 128 >> 8);
                if (Math.abs(dx) * Math.abs(dx) + Math.abs(dy) * Math.abs(dy) > ScreenMetrics.screenArea) {
                    continue;
                }
            }
            if (shooter.ctrl.target != actor) {
                continue;
            }
            if (shooter.ctrl.isActiveState(true)) {
                addShooter(shooter);
            }
        }
        if (attackerCount <= 0) {
            return;
        }
        for (int i = 0; i < attackerCount; ++i) {
            final UnitController ctrl = attackers[i].ctrl;
            final int targetX = ctrl.target.posX + 128 >> 8;
            final int targetY = ctrl.target.posY + 128 >> 8;
            final int width = Game.mapWidth;
            // Columns are clamped to [0, width-1] so the line stepper starts and ends inside the
            // map.
            int selfColumn = (ctrl.self.posX + 128 >> 8) >> Sprite.tileShift[3];
            if (selfColumn < 0) {
                selfColumn = 0;
            }
            else if (selfColumn > width - 1) {
                selfColumn = width - 1;
            }
            final int selfRow = Game.clampRow((ctrl.self.posY + 128 >> 8) - 32);
            int targetColumn = targetX >> Sprite.tileShift[3];
            if (targetColumn < 0) {
                targetColumn = 0;
            }
            else if (targetColumn > width - 1) {
                targetColumn = width - 1;
            }
            initLineStepper(selfColumn, selfRow, targetColumn, Game.clampRow(targetY), width);
            // walk the line of sight and look for a high tile close to the target
            boolean coverNearTarget;
            while (true) {
                if (!stepLine()) {
                    coverNearTarget = false;
                    break;
                }
                // lineCell holds the cell index stepLine has just reached.
                final int level = Game.tileAt(lineCell) & ~0xE0;
                // Only tiles at least 2 levels above the shooter and below 32 count as cover.
                if (level - ctrl.self.baseLevel <= 1 || level >= 32) {
                    continue;
                }
                final int row = lineCell / Game.mapWidth;
                final int column = lineCell - lineCell / Game.mapWidth * Game.mapWidth;
                final int targetRow = Game.clampRow(targetY);
                // A squared distance of 9 or less means the cover is within 3 cells of the target.
                if (Math.abs(column - targetColumn) * Math.abs(column - targetColumn) + Math.abs(row - targetRow) * Math.abs(row - targetRow) <= 9) {
                    coverNearTarget = true;
                    break;
                }
            }
            if (coverNearTarget) {
                this.inCombat = true;
                break;
            }
        }
        if (!this.inCombat) {
            // rangeX/rangeY of 24576 is 96 whole units each way in 8.8 fixed point.
            final int left = actor.posX - rangeX;
            final int top = actor.posY - rangeY;
            final int right = actor.posX + rangeX;
            final int bottom = actor.posY + rangeY;
            for (Actor car = Actor.headObject; car != null; car = car.next) {
                if ((car.kind == 3 || car.kind == 2) && overlaps(car, left, top, right, bottom) && car.ctrl.shieldsTarget(actor, attackers, attackerCount)) {
                    this.inCombat = true;
                    return;
                }
            }
        }
    }
    
    /**
     * attackers holds only shooter, so shieldsTarget is checked against that single shooter.
     */
    private static Actor findCoveringCar(final Actor shooter, final Actor victim) {
        clearShooters();
        addShooter(shooter);
        final int left = victim.posX - rangeX;
        final int top = victim.posY - rangeY;
        final int right = victim.posX + rangeX;
        final int bottom = victim.posY + rangeY;
        for (Actor car = Actor.headObject; car != null; car = car.next) {
            if ((car.kind == 3 || car.kind == 2) && overlaps(car, left, top, right, bottom) && car.ctrl.shieldsTarget(victim, attackers, attackerCount)) {
                return car;
            }
        }
        return null;
    }
    
    /**
     * attackers may still be null, and in that case only the count is reset.
     */
    private static void clearShooters() {
        attackerCount = 0;
        if (attackers != null) {
            for (int i = 0; i < attackers.length; ++i) {
                attackers[i] = null;
            }
        }
    }

    private static void addShooter(Actor unit)
    {
        if (attackers == null)
        {
            attackers = new Actor[5];
        }
        else if (attackerCount == attackers.length)
        {
            Actor[] old = attackers;
            // attackers starts at five entries and grows by five when full, copying the old entries.
            attackers = new Actor[attackerCount + 5];
            int i = old.length;
            while (--i >= 0)
                attackers[i] = old[i];
        }
        attackers[attackerCount] = unit;
        attackerCount += 1;
    }

    private boolean shieldsTarget(Actor target, Actor[] shooters, int count)
    {
        int posX = target.posX;
        int posY = target.posY;
        // Corners are whole pixels. Shifting by 8 brings them to the same 8.8 fixed point as posX.
        int p0x = self.corners[0] << 8;
        int p0y = self.corners[1] << 8;
        int p1x = self.corners[2] << 8;
        int p1y = self.corners[3] << 8;
        int p2x = self.corners[4] << 8;
        int p2y = self.corners[5] << 8;
        int p3x = self.corners[6] << 8;
        int p3y = self.corners[7] << 8;
        for (int k = 0; k < count; k += 1)
        {
            int otherX = shooters[k].posX;
            int otherY = shooters[k].posY;
            // True when the line from target to another actor crosses any edge of this unit's quad and
            // the target's rounded pixel distance squared is under 2000, about 44 pixels. A count of
            // zero gives false.
            if (Game.segmentCross(p0x, p0y, p1x, p1y, posX, posY, otherX, otherY) == 1)
                if (Math.abs((posX + 128 >> 8) - (self.posX + 128 >> 8)) * Math.abs((posX + 128 >> 8) - (self.posX + 128 >> 8)) + Math.abs((posY + 128 >> 8) - (self.posY + 128 >> 8)) * Math.abs((posY + 128 >> 8) - (self.posY + 128 >> 8)) < 2000)
                    return true;
            if (Game.segmentCross(p1x, p1y, p2x, p2y, posX, posY, otherX, otherY) == 1)
                if (Math.abs((posX + 128 >> 8) - (self.posX + 128 >> 8)) * Math.abs((posX + 128 >> 8) - (self.posX + 128 >> 8)) + Math.abs((posY + 128 >> 8) - (self.posY + 128 >> 8)) * Math.abs((posY + 128 >> 8) - (self.posY + 128 >> 8)) < 2000)
                    return true;
            if (Game.segmentCross(p2x, p2y, p3x, p3y, posX, posY, otherX, otherY) == 1)
                if (Math.abs((posX + 128 >> 8) - (self.posX + 128 >> 8)) * Math.abs((posX + 128 >> 8) - (self.posX + 128 >> 8)) + Math.abs((posY + 128 >> 8) - (self.posY + 128 >> 8)) * Math.abs((posY + 128 >> 8) - (self.posY + 128 >> 8)) < 2000)
                    return true;
            if (Game.segmentCross(p3x, p3y, p0x, p0y, posX, posY, otherX, otherY) == 1)
                if (Math.abs((posX + 128 >> 8) - (self.posX + 128 >> 8)) * Math.abs((posX + 128 >> 8) - (self.posX + 128 >> 8)) + Math.abs((posY + 128 >> 8) - (self.posY + 128 >> 8)) * Math.abs((posY + 128 >> 8) - (self.posY + 128 >> 8)) < 2000)
                    return true;
        }
        return false;
    }

    // Marks three cells along a line shifted sideways from the segment with the direction bits of its normal.
    private static void markLine(int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int len = Game.vectorLength(-dy, dx);
        // A zero-length segment has no normal and would divide by zero.
        if (len == 0)
            return;
        int nx = -dy;
        int ny = dx;
        // Scales the normal (-dy, dx) to length 256 with rounding. A horizontal segment with dx=512
        // gives uy=(512*512/512+1)>>1=256.
        int ux = (int)(((long)nx << 8 << 1) / len + 1L) >> 1;
        int uy = (int)(((long)ny << 8 << 1) / len + 1L) >> 1;
        // Shifts the start 14 pixels (3584 = 14<<8) along the normal.
        int px = x1 + (int)((ux * 3584L + 128L) >> 8);
        int py = y1 + (int)((uy * 3584L + 128L) >> 8);
        int dirBits = ux > 0 ? 4 : 1;
        dirBits |= uy > 0 ? 2 : 8;
        // The three marks sit at a quarter, a half and three quarters along the shifted line.
        markCell(px + dx / 4, py + dy / 4, dirBits);
        markCell(px + dx / 2, py + dy / 2, dirBits);
        markCell(px + dx * 3 / 4, py + dy * 3 / 4, dirBits);
    }

    private static void markCell(int x, int y, int flags)
    {
        int cell = Game.tileIndex(x + 128 >> 8, y + 128 >> 8);
        int row = cell / Game.mapWidth;
        int col = cell - row * Game.mapWidth - gridOriginX;
        row -= gridOriginY;
        // Points outside the local map window are ignored.
        if (col < 0 || col >= gridCols || row < 0 || row >= gridRows)
            return;
        int idx = row * gridCols + col;
        // Cells with any bit above the low five set are never changed. Otherwise the direction bits
        // are ORed in, so repeated marks are harmless.
        if ((gridFlags[idx] & ~0x1f) != 0) return;
        gridFlags[idx] = (byte)(gridFlags[idx] | flags);
    }

    static void initMissiles()
    {
        for (int slot = 0; slot < 32; slot += 1)
        {
            missileSprites[slot] = new Sprite();
            missileSprites[slot].setModel(Game.models[58]);
            missileSprites[slot].setAnim(24, 1);
        }
        activeMissileMask = 0;
    }

    static void clearMissiles()
    {
        for (int slot = 0; slot < 32; slot += 1)
            missileSprites[slot] = null;
        activeMissileMask = 0;
    }

    static void drawMissiles()
    {
        for (int slot = 0; slot < 32; slot += 1)
        {
            if ((activeMissileMask & 1 << slot) != 0)
            {
                // Missile positions are kept in 8.8 fixed point. They are turned into screen pixels only
                // for applyTransform and then restored, so the stored position keeps its precision.
                int savedX = missileSprites[slot].x;
                int savedY = missileSprites[slot].y;
                missileSprites[slot].x = (savedX + 128 >> 8) - Sprite.mapInfo[0][13];
                missileSprites[slot].y = (savedY + 128 >> 8) - Sprite.scrollY();
                if (Game.scrolled)
                {
                    missileSprites[slot].x -= Game.offsetX;
                    missileSprites[slot].y -= Game.offsetY;
                }
                missileSprites[slot].applyTransform();
                missileSprites[slot].x = savedX;
                missileSprites[slot].y = savedY;
                missileSprites[slot].render(Game.graphics);
            }
        }
    }

    public static byte launchMissile(Actor unit)
    {
        // The 32 slots match the 32 bits of activeMissileMask. The result is the first free slot, or
        // -1 when all are in use. The slots must have been filled by initMissiles, since clearMissiles
        // leaves them null.
        for (byte slot = 0; slot < 32; slot = (byte)(slot + 1))
        {
            final int mask = 1 << slot;
            if ((activeMissileMask & mask) == 0)
            {
                missileSprites[slot].x = unit.getX() + (unit.ctrl.carLength / 3 + 128 >> 8) * Game.cos(unit.angle + 128 >> 8);
                missileSprites[slot].y = unit.getY() + (unit.ctrl.carLength / 3 + 128 >> 8) * Game.cos(Game.quarterTurn - (unit.angle + 128 >> 8));
                activeMissileMask |= mask;
                return slot;
            }
        }
        return -1;
    }

    public static void releaseMissile(int slot)
    {
        // Java masks the shift distance to five bits, so slot must be 0..31 to clear its own bit.
        activeMissileMask &= ~(1 << slot);
    }

    final void updateShake()
    {
        if (shakeTicks > 0)
        {
            int ampX = 0 * (shakeTicks + 10);
            int ampY = 0 * (shakeTicks + 10);
            int offX = Game.randomRange(-ampX, ampX);
            int offY = Game.randomRange(-ampY, ampY);
            self.posX += offX >> 8;
            self.posY += offY >> 8;
            shakeTicks -= 1;
        }
    }

    private short[] getTileShapes()
    {
        int tw = Game.sectorW;
        short[] shape = null;
        int cell;
        if ((cell = (self.posX + 128 >> 8) / tw 
            + ((self.posY + 128 >> 8) / Game.sectorH * Game.sectorCols)) < 0 || cell >= Game.sectorTypes.length) return null;
        if (Game.slopeData != null)
        {
            int shapeIndex;
            if ((shapeIndex = (Game.sectorTypes[cell] & 63)) < 0 || shapeIndex >= Game.slopeData.length) return null;
            shape = Game.slopeData[shapeIndex];
        }
        return shape;
    }

    private void startSegment(int startX, int startY, int w1, int h1, int endX, int endY, int w2, int h2)
    {
        segmentStartX = startX;
        segmentOffset = 0;
        if (endX - startX == 0)
            segmentSlope = 0;
        else
            segmentSlope = (endY - startY << 8) / (endX - startX);
        int startCell = Game.tileIndex(startX + w1 / 2, startY + h1 / 2);
        int endCell = Game.tileIndex(endX + w2 / 2, endY + h2 / 2);
        int startLevel = Game.tileAt(startCell) & ~0xe0;
        int endLevel = Game.tileAt(endCell) & ~0xe0;
        // Levels ignore the top three flag bits. Going to a lower level raises the speed by a third
        // and otherwise lowers it, e.g. 30 becomes 40 or 20.
        if (startLevel > endLevel)
            self.speed += self.speed / 3;
        else
            self.speed -= self.speed / 3;
        // Vertical offset, in 8.8 fixed point, from the segment start to the unit's current X. It is
        // later subtracted and re-added as X changes.
        segmentOffset = (self.posX - (segmentStartX << 8)) * segmentSlope + 128 >> 8;
    }

    // State 0 looks for a tile segment under the unit; state 1 keeps the unit's Y on that segment's slope.
    private void followSlope()
    {
        if (inFlight || airborne)
            return;
        if (Game.slopeData == null)
            return;
        switch (onSegment)
        {
            case 0:
            {
            UnitController unit = this;
            segmentSlope = 0;
            short[] shape;
            if ((shape = unit.getTileShapes()) == null) return;
            int pixelX = unit.self.posX + 128 >> 8;
            int pixelY = unit.self.posY + 128 >> 8;
            int tw = Game.sectorW;
            int th = Game.sectorH;
            int bx = pixelX / tw * tw;
            int by = pixelY / th * th;
            // Shape records are five shorts each: x, y, width, height and the index of the paired
            // record. The pair spans the range the unit may stay in.
            for (int k = 0; k < shape.length; k += 5)
            {
                int rx = shape[k] + bx;
                int ry = shape[k + 1] + by;
                short rw = shape[k + 2];
                short rh = shape[k + 3];
                int rx2 = rw + rx;
                int ry2 = rh + ry;
                if (pixelX < rx || pixelX >= rx2)
                    continue;
                if (pixelY < ry || pixelY >= ry2)
                    continue;
                unit.onSegment = 1;
                int pairIndex = shape[k + 4] * 5;
                int ox = shape[pairIndex] + bx;
                int oy = shape[pairIndex + 1] + by;
                short ow = shape[pairIndex + 2];
                short oh = shape[pairIndex + 3];
                int ox2 = ow + ox;
                int oy2 = oh + oy;
                if (rx > ox)
                {
                    unit.rangeMinX = ox;
                    unit.rangeMaxX = rx2;
                }
                else
                {
                    unit.rangeMinX = rx;
                    unit.rangeMaxX = ox2;
                }
                if (ry > oy)
                {
                    unit.rangeMinY = oy;
                    unit.rangeMaxY = ry2;
                }
                else
                {
                    unit.rangeMinY = ry;
                    unit.rangeMaxY = oy2;
                }
                unit.startSegment(rx, ry, rw, rh, ox, oy, ow, oh);
                return;
            }
            }
                break;
            case 1: {
            UnitController unit = this;
            int pixelX = unit.self.posX + 128 >> 8;
            int pixelY = unit.self.posY + 128 >> 8;
            if (pixelX < unit.rangeMinX || pixelX >= unit.rangeMaxX)
            {
                // Leaving the pair's range drops back to state 0, which searches for a new segment on the
                // next update.
                unit.onSegment = 0;
                return;
            }
            if (pixelY < unit.rangeMinY || pixelY >= unit.rangeMaxY)
            {
                unit.onSegment = 0;
                return;
            }
            // The previous offset is removed before the new one is added, so posY follows the slope
            // instead of accumulating every offset applied so far.
            unit.self.posY -= unit.segmentOffset;
            unit.segmentOffset = (unit.self.posX - (unit.segmentStartX << 8)) * unit.segmentSlope + 128 >> 8;
            unit.self.posY += unit.segmentOffset;
            }  break;
        }
    }

    private void updateSegmentState()
    {
        short[] shape;
        if ((shape = getTileShapes()) == null) return;
        int pixelX = self.posX + 128 >> 8;
        int pixelY = self.posY + 128 >> 8;
        int tw = Game.sectorW;
        int th = Game.sectorH;
        int bx = pixelX / tw * tw;
        int by = pixelY / th * th;
        for (int k = 0; k < shape.length; k += 5)
        {
            int rx = shape[k] + bx;
            int ry = shape[k + 1] + by;
            short rw = shape[k + 2];
            short rh = shape[k + 3];
            int rx2 = rw + rx;
            int ry2 = rh + ry;
            int pairIndex = shape[k + 4] * 5;
            int ox = shape[pairIndex] + bx;
            int oy = shape[pairIndex + 1] + by;
            short ow = shape[pairIndex + 2];
            short oh = shape[pairIndex + 3];
            int ox2 = ow + ox;
            int oy2 = oh + oy;
            if (rx > ox)
            {
                rangeMinX = ox;
                rangeMaxX = rx2;
            }
            else
            {
                rangeMinX = rx;
                rangeMaxX = ox2;
            }
            if (ry > oy)
            {
                rangeMinY = oy;
                rangeMaxY = ry2;
            }
            else
            {
                rangeMinY = ry;
                rangeMaxY = oy2;
            }
            // Unlike the search in followSlope, a record is accepted here when the unit lies in the
            // pair's combined range, not only in the record's own rectangle.
            if (pixelX < rangeMinX || pixelX >= rangeMaxX)
                continue;
            if (pixelY < rangeMinY || pixelY >= rangeMaxY)
                continue;
            startSegment(rx, ry, rw, rh, ox, oy, ow, oh);
            onSegment = 1;
            return;
        }
    }

    public static int roadNodeX(int sector, int node)
    {
        // Each sector row holds eight entries per node. Entries 0 and 1 are the pixel position, returned in
        // 8.8 fixed point.
        return Game.roadGraph[sector][node << 3] << 8;
    }

    public static int roadNodeY(int sector, int node)
    {
        return Game.roadGraph[sector][(node << 3) + 1] << 8;
    }

    private boolean shouldStop()
    {
        if (!Game.pathingDisabled && (self.scriptSlot == -1 || state[10] >= Game.scripts[self.scriptSlot].length))
        {
            // With no heading (-1), an exhausted path stops at once.
            if (state[9] == -1)
                return true;
            // Equals 400/zoomLevel in 8.8 units, e.g. zoom 2 gives 200, less than one pixel.
            int range = (400 / Game.zoomLevel << 4) / 16;
            // Groups state[9] into four sides of four values each: 3..6 map to 4, 7..10 to 8, and so on.
            // The unit stops once it is within range of the target on that axis.
            switch (state[9] + 1 & 0xF & -4)
            {
                case 0:
                    if (self.posX > targetX - range)
                        return true;
                    break;
                case 4:
                    if (self.posY < targetY + range)
                        return true;
                    break;
                case 8:
                    if (self.posX < targetX + range)
                        return true;
                    break;
                case 12:
                    if (self.posY > targetY - range)
                        return true;
                    break;
                default: ;
            }
            return false;
        }
        if (self.scriptSlot != -1 && state[10] + 1 < Game.scripts[self.scriptSlot].length)
        {
            short s;
            short sector = Game.operandSector(s = Game.scripts[self.scriptSlot][state[10] + 1]);
            short node = Game.operandIndex(s);
            if (Game.operandType(s) == 10)
            {
                int wx = Game.worldX(sector, node);
                int wy = Game.worldY(sector, node);
                return overlapsRect(wx, wy, wx + (Game.sizeX(sector, node) << 8), wy + (Game.sizeY(sector, node) << 8));
            }
            // Non-type-10 entries are tested against a 200-pixel box centred on the tile (25600 =
            // 100<<8, 51200 = 200<<8).
            int left = roadNodeX(sector, node) - 25600;
            int top = roadNodeY(sector, node) - 25600;
            return overlapsRect(left, top, left + 51200, top + 51200);
        }
        return true;
    }

    private static int offsetTileX(int sector, int node, int dir, int extent, int steps, int mode)
    {
        int baseX = roadNodeX(sector, node);
        int spanA = Game.laneCount(sector, node, 3, 1) + Game.laneCount(sector, node, 2, 1);
        int spanB = Game.laneCount(sector, node, 3, 3) + Game.laneCount(sector, node, 2, 3);
        int span = spanA > spanB ? spanA : spanB;
        int offset = Game.laneCount(sector, node, 3, dir) * Game.laneWidth << 8;
        // A step count of 0 is treated as 1.
        if (steps == 0) steps = 1;
        switch (dir)
        {
            case 0:
                // Even directions move past half the extent and half the span plus 16 pixels (4096 =
                // 16<<8). Odd ones move by whole cells, e.g. laneWidth 16 and 3 steps give 40 pixels. Mode
                // 2 reverses that sign.
                baseX = baseX + (extent >> 1 << 8) + (Game.laneWidth * span / 2 << 8) + 4096;
                break;
            case 1:
                int shifted = baseX + (Game.laneWidth * span / 2 << 8) - offset;
                if (mode == 2)
                    baseX = shifted - ((steps - 1) * Game.laneWidth + Game.laneWidth / 2 << 8);
                else
                    baseX = shifted + ((steps - 1) * Game.laneWidth + Game.laneWidth / 2 << 8);
                break;
            case 2:
                baseX = baseX - (extent >> 1 << 8) - (Game.laneWidth * span / 2 << 8) - 4096;
                break;
            case 3:
                shifted = baseX - (Game.laneWidth * span / 2 << 8) + offset;
                if (mode == 2)
                    baseX = shifted + ((steps - 1) * Game.laneWidth + Game.laneWidth / 2 << 8);
                else
                    baseX = shifted - ((steps - 1) * Game.laneWidth + Game.laneWidth / 2 << 8);
                break;
        }
        return baseX;
    }

    private static int offsetTileY(int sector, int node, int dir, int extent, int steps, int mode)
    {
        int baseY = roadNodeY(sector, node);
        int spanA = Game.laneCount(sector, node, 3, 2) + Game.laneCount(sector, node, 2, 2);
        int spanB = Game.laneCount(sector, node, 3, 0) + Game.laneCount(sector, node, 2, 0);
        int span = spanA > spanB ? spanA : spanB;
        int offset = Game.laneCount(sector, node, 3, dir) * Game.laneWidth << 8;
        if (steps == 0) steps = 1;
        switch (dir)
        {
            case 0:
                int shifted = baseY + (Game.laneWidth * span / 2 << 8) - offset;
                if (mode == 2)
                    baseY = shifted - ((steps - 1) * Game.laneWidth + Game.laneWidth / 2 << 8);
                else
                    baseY = shifted + ((steps - 1) * Game.laneWidth + Game.laneWidth / 2 << 8);
                break;
            case 1:
                baseY = baseY - (extent >> 1 << 8) - (Game.laneWidth * span / 2 << 8) - 4096;
                break;
            case 2:
                shifted = baseY - (Game.laneWidth * span / 2 << 8) + offset;
                if (mode == 2)
                    baseY = shifted + ((steps - 1) * Game.laneWidth + Game.laneWidth / 2 << 8);
                else
                    baseY = shifted - ((steps - 1) * Game.laneWidth + Game.laneWidth / 2 << 8);
                break;
            case 3:
                baseY = baseY + (extent >> 1 << 8) + (Game.laneWidth * span / 2 << 8) + 4096;
        }
        return baseY;
    }

    public static short nodeLink(int sector, int node, int dir)
    {
        short s;
        if ((s = Game.roadGraph[sector][(node << 3) + 4 + dir]) == 65535)
            s = -1;
        return s;
    }

    public final void moveAlong(int code, int dir, int steps)
    {
        short sector = Game.operandSector(code);
        short node = Game.operandIndex(code);
        // Type-10 codes are passed as negated coordinates, so setDestination reads the world position
        // instead of the tile table.
        if (Game.operandType(code) == 10)
            setDestination(-sector, -node, dir, steps);
        else
            setDestination(sector, node, dir, steps);
    }

    public final void moveTo(int x, int y, int dir, int steps)
    {
        setDestination(x, y, dir, steps);
    }

    private void setDestination(int sector, int node, int dir, int steps)
    {
        // Keeps the earlier step count while the heading is unchanged and it still fits. Otherwise it
        // picks a new random count.
        if (steps > 0)
            if ((stepCount <= steps + 1) && (self.direction == state[9]))
                steps = stepCount;
            else
                steps = Game.randomRange(1, steps + 1);
        stepCount = steps;
        // With an unchanged heading there is no secondary destination, marked by -1.
        if (self.direction == state[9])
        {
            destX2 = -1;
            destY2 = -1;
            state[0] = 0;
        }
        else
        {
            int px = 0;
            int py = 0;
            if ((sector >= 0) && (node >= 0))
            {
                px = roadNodeX(sector, node);
                py = roadNodeY(sector, node);
            }
            else
            {
                px = Game.worldX(-sector, -node);
                py = Game.worldY(-sector, -node);
            }
            int side = state[9] >> 2;
            switch (self.direction >> 2)
            {
                case 0:
                    if (side == 3)
                    {
                        destX2 = px - ((steps - 1) * Game.laneWidth + Game.laneWidth / 2 << 8) - self.boxWidth / 2;
                        // state[0] is -1 when arriving from the opposite side and 1 otherwise.
                        state[0] = -1;
                    }
                    else
                    {
                        destX2 = px + ((steps - 1) * Game.laneWidth + Game.laneWidth / 2 << 8) - self.boxWidth / 2;
                        state[0] = 1;
                    }
                    destY2 = py;
                    break;
                case 1:
                    destX2 = px;
                    if (side == 0)
                    {
                        destY2 = py + ((steps - 1) * Game.laneWidth + Game.laneWidth / 2 << 8) + self.boxHeight / 2;
                        state[0] = -1;
                    }
                    else
                    {
                        destY2 = py - ((steps - 1) * Game.laneWidth + Game.laneWidth / 2 << 8) + self.boxHeight / 3;
                        state[0] = 1;
                    }
                    break;
                case 2:
                    if (side == 1)
                    {
                        destX2 = px + ((steps - 1) * Game.laneWidth + Game.laneWidth / 2 << 8) + self.boxWidth / 2;
                        state[0] = -1;
                    }
                    else
                    {
                        destX2 = px - ((steps - 1) * Game.laneWidth + Game.laneWidth / 2 << 8) + self.boxWidth / 3;
                        state[0] = 1;
                    }
                    destY2 = py;
                    break;
                case 3:
                    destX2 = px;
                    if (side == 2)
                    {
                        destY2 = py - ((steps - 1) * Game.laneWidth + Game.laneWidth / 2 << 8) - self.boxHeight / 2;
                        state[0] = -1;
                    }
                    else
                    {
                        destY2 = py + ((steps - 1) * Game.laneWidth + Game.laneWidth / 2 << 8) - self.boxHeight / 3;
                        state[0] = 1;
                    }
            }
        }
        if ((sector >= 0) && (node >= 0))
        {
            targetX = offsetTileX(sector, node, dir, self.boxWidth + 128 >> 8, steps, 2);
            targetY = offsetTileY(sector, node, dir, self.boxHeight + 128 >> 8, steps, 2);
            // Stored as bytes, so only cell coordinates within -128..127 survive.
            state[1] = (byte)node;
            state[2] = (byte)sector;
        }
        else
        {
            targetX = Game.worldX(-sector, -node);
            targetY = Game.worldY(-sector, -node);
        }
    }

    public final void placeAt(int sector, int node, int dir, int steps, int mode)
    {
        self.posX = offsetTileX(sector, node, dir, self.boxWidth + 128 >> 8, steps, mode);
        self.posY = offsetTileY(sector, node, dir, self.boxHeight + 128 >> 8, steps, mode);
        int px = roadNodeX(sector, node);
        int py = roadNodeY(sector, node);
        // The base level is read at the tile centre, with the top three flag bits masked off.
        self.baseLevel = Game.tileAt(Game.tileIndex(px + 128 >> 8, py + 128 >> 8)) & ~0xe0;
    }
    private static Actor[] cachedActors = null;

    /**
     * Returns true only after starting, or finding already started, a maneuver through
     * beginJump.
     */
    public final boolean tryLedgeJump(int baseIndex, int level) {
        if (Game.gameMode == 2)
            return false;

        if ((currentTile & 0xE0) == 64)
            return false;

        if (inFlight || airborne)
            return false;

        if (self.speed <= 0)
            return false;

        if (Game.isBlockedTile(
                Game.tileAt(Game.tileIndex((self.posX + 128) >> 8, (self.posY + 128) >> 8)))
                && self.isAnimating())
            return false;

        boolean zone = false;
        boolean bounceVert = false;

        // Directions 10 to 14: scan the tiles ahead along the row stride.
        if (self.direction > 9 && self.direction < 15) {

            int skipDelay = -1;

            for (int d = 0; d <= lookAhead + 6; d += 1) {
                int flags = Game.tileAt(baseIndex + d * Game.mapWidth);

                if ((flags & 0xE0) == 64) {
                    return false;
                }
                int blockHeight = flags & ~0xE0;

                // Masking out only bits 5 to 7 keeps the sign bit, so a negative flags value stays
                // negative and ends the scan.
                if (blockHeight < 0)
                    return false;

                // Tiles past lookAhead are examined only once a zone has begun.
                if (d > lookAhead && !zone) {
                    continue;
                }

                if (blockHeight < level) {
                    if (!zone) {
                        // The maneuver fires five tiles past the first lower tile, and only if
                        // that tile is lower too. Example: first lower tile at d=3 gives skipDelay
                        // 8, and beginJump(8) launches at speed 8 << 4 = 128. A zone starts at
                        // d <= 8, so skipDelay is at most 13, inside the d <= 14 limit.
                        skipDelay = d + 5;
                        zone = true;
                    } else if (d == skipDelay) {
                        beginJump(skipDelay);
                        return true;
                    }
                }

                // Any tile whose height is not 31 ends the scan with false, so a drop zone can
                // only start on a height-31 tile, and that counts as lower only when level exceeds
                // 31.
                if (blockHeight != 31) {
                    return false;
                }

            }

            return false;

        }

        // Other directions: step toward the camera position.
        int remaining = -1;
        int sampleX = 0;
        int sampleY = 0;

        if (self.speed < frameTable[carType][3]) {
            return false;
        }

        // Positions are fixed point with 256 units per step. Adding 128 before the shift rounds to
        // the nearest step.
        int distX = (Actor.cameraX - ((self.posX + 128) >> 8));
        int distY = (Actor.cameraY - ((self.posY + 128) >> 8));
        // Sampling starts from the full distance, so even the first sample lies 16 units past the
        // camera point along each nonzero axis.
        sampleX = distX;
        sampleY = distY;

        // remaining starts at -1, so the loop runs once unless the first sample is low. Then term
        // 48 gives remaining 4, and the maneuver needs the fifth sample, 64 units further on, to
        // be low as well.
        do {
            sampleX += 16 * (distX > 0 ? 1 : (distX == 0 ? 0 : -1));
            sampleY += 16 * (distY > 0 ? 1 : (distY == 0 ? 0 : -1));
            int flags = Game.tileAt(Game.tileIndex(((self.posX + 128) >> 8) + sampleX,
                    ((self.posY + 128) >> 8) + sampleY));

            if ((flags & 0xE0) == 64) {
                return false;
            }
            int blockHeight = flags & ~0xE0;

            if (blockHeight < level - 2 && blockHeight >= 0) {
                if (!bounceVert) {
                    // Same launch speed formula as beginJump. Its divisor must not be zero.
                    int term = (self.speed * 192) / stepSpeeds[3][6];

                    if (term < 48)
                        term = 48;

                    remaining = term / 16 + 1;

                    bounceVert = true;
                } else if (remaining == 0) {
                    beginJump(-1);
                    return true;
                }

            }
        } while (--remaining >= 0);

        return false;
    }

    private void beginJump(int forcedSpeed) {
        // A maneuver already running is left as it is.
        if (jumpKind != 0) {
            return;
        }

        if (self.speed < frameTable[carType][2]) {
            self.speed = frameTable[carType][2];
        }

        // stepSpeeds[3][6] must be nonzero. Example: speed 1000 over a divisor of 4000 gives
        // 48, which is the floor anyway.
        int speed = (self.speed * 192) / stepSpeeds[3][6];

        if (speed < 48)
            speed = 48;

        if (forcedSpeed != -1) {
            // forcedSpeed is counted in 16-unit steps, the same step tryLedgeJump samples with.
            speed = forcedSpeed << 4;
        }

        int dir = snapAngle(self.direction);

        // + binds tighter than >>, so the product is rounded and then shifted down 8 bits.
        int launchX = speed * Game.cos(dir) + 128 >> 8;
        int launchY = speed * Game.cos(Game.quarterTurn - dir) + 128 >> 8;

        if (dir > 128) {
            // Going down, Y is tripled. Any result between -maxSteer and 0 is pushed out to -342.
            if ((launchY *= 3) > -maxSteer && launchY < 0)
                launchY = -maxSteer;
        }

        for (int h = 32; h < 256; h += 32) {

            // The probe offsets are read right after each computeCurve call, so the call has to
            // stay first in the loop.
            Game.computeCurve(launchX / 3, launchY / 3, 0, launchX, launchY, -self.baseLevel << 4, h);

            // Precedence gives (probeDy - probeDz) << 8, and the rounding shift applies to the
            // whole sum.
            int nextY = self.posY + (Game.probeDy - Game.probeDz << 8) + 128 >> 8;
            int nextX = self.posX + (Game.probeDx << 8) + 128 >> 8;

            // check the tile reached at this step of the trajectory
            int flags = Game.tileAt(Game.tileIndex(nextX, nextY));
            int aux = flags & ~0xE0;

            // Only the first blocking height is used. Class 64, or a class other than 128 and 160
            // whose height is at least baseLevel or 31, shortens the launch: Y to a quarter, X to
            // a half.
            if (!((flags & 0xE0) == 160) && !((flags & 0xE0) == 128)
                    && ((aux >= self.baseLevel) || aux == 31)
                    || ((flags & 0xE0) == 64)) {
                launchY >>= 2;
                launchX >>= 1;
                break;
            }
        }

        launchRowY = self.posY;
        launchHeight = 0;
        flightStartX = self.posX;
        flightStartY = self.posY;
        flightEndX = launchX;
        flightEndY = launchY;
        flightEndZ = (-self.baseLevel << 4);
        flightMidX = launchX / 3;
        flightMidY = launchY / 3;
        flightMidZ = 0;
        flightProgress = 0;
        flightSpeed = 0xA000;
        landingDir = self.sprite.animIndex & 0xf;
        jumpKind = 1;
        inFlight = true;
    }

    private void beginEvade() {
        launchRowY = self.posY;
        launchHeight = self.baseLevel << 4;
        // This is the quarter opposite anchor.direction, scaled to the 16-step circle. Example:
        // anchor.direction 1 gives 3, then 12.
        int dir = snapAngle(((anchor.direction + 2) & 3) << 2);
        int dstX = 32 * Game.cos(dir) + 128 >> 8;
        int dstY = 32 * Game.cos(Game.quarterTurn - dir) + 128 >> 8;

        flightStartX = self.posX;
        flightStartY = self.posY;
        flightEndX = dstX;
        flightEndY = dstY;
        flightEndZ = self.baseLevel;
        flightMidX = dstX - dstX / 3;
        flightMidY = dstY - dstY / 3;
        flightMidZ = 32;
        pathDepth = 1;
        flightProgress = 0;
        flightSpeed = 0xF000;

        // landing direction follows the dominant launch axis
        if (dstX > 0) {
            landingDir = 0;
        } else if (dstX < 0) {
            landingDir = 8;
        } else if (dstY > 0) {
            landingDir = 12;
        } else {
            landingDir = 4;
        }

        airborne = true;
        inFlight = true;
        heading = 3;
    }

    private void updateDriving() {
        if (state[3] == 14 && Game.raceActive && Game.cooldownTimer > 0) {
            return;
        }
        if (state[3] == 14 && Game.raceActive) {
            int i;
            // find this unit's index in Game.racers
            for (i = 0; Game.racers[i] != self; i += 1)
                ;
            Game.racerSteps[i] = state[10];
            if (i > Game.minTile && Game.racerSteps[i] < Game.maxTile - 4) {
                Game.racerSteps[i] = (byte) (Game.maxTile - 4);
                state[10] = Game.racerSteps[i];
                short nextCommand = Game.scripts[self.scriptSlot][state[10] + 1];
                short goalSector = Game.operandSector(nextCommand);
                short goalNode = Game.operandIndex(nextCommand);

                int targetPX = 0;
                int targetPY = 0;
                // Non-negative coordinates are tile coordinates. Negative ones hold negated world
                // coordinates.
                if (goalNode >= 0 && goalSector >= 0) {
                    targetPX = roadNodeX(goalSector, goalNode);
                    targetPY = roadNodeY(goalSector, goalNode);
                } else {
                    targetPX = Game.worldX(-goalSector, -goalNode);
                    targetPY = Game.worldY(-goalSector, -goalNode);
                }

                int diffX = targetPX - self.posX;
                int diffY = targetPY - self.posY;

                // The dominant axis picks 0, 4, 8 or 12. Shifting by 2 gives the quarter, and ^2
                // gives the opposite quarter. Example: diffX -500, diffY 100 gives 8, then 2, then
                // 0.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    state[9] = diffX > 0 ? (byte) 0 : (byte) 8;
                } else {
                    state[9] = diffY > 0 ? (byte) 12 : (byte) 4;
                }
                int quarter = state[9] >> 2;

                // + binds tighter than >>, so this is the mean of the two lane counts. Zero is
                // replaced by 1 before it is passed on.
                int lanes = Game.laneCount(goalSector, goalNode, 2, quarter ^ 2) + Game.laneCount(goalSector, goalNode, 3, quarter ^ 2) >> 1;
                if (lanes == 0) {
                    lanes = 1;
                }
                placeAt(goalSector, goalNode, quarter, lanes, 2);
                moveTo(goalSector, goalNode, quarter ^ 2, lanes);

                timer = 133;
                return;
            }
        }
        if ((self.dirty) &&
                state[3] != 7 && !(Game.raceActive && ((self.flags & 2048) == 2048))) {
            decelerate(61439);
            updateVelocity();
            if (self.speed == 0) {
                self.collidesWithTarget();
            }
        }

        if (state[3] != 7) {
            updatePosition(true);
        }

        // This reads as (dirty and state[3] != 7) or (state[3] == 14 outside the tutorial).
        if ((self.dirty) &&
                state[3] != 7 ||
                (state[3] == 14 && !Game.raceActive)) {
            return;
        }

        // Unless shouldStop holds, the controller waits until its timer reaches 200.
        if (!shouldStop() && timer < 200) {
            return;
        }

        if (Game.raceActive && self.scriptSlot != -1) {
            Game.onUnitSelected(self);
        }

        if (shouldStop()) {
            if (self.scriptSlot != -1 && state[10] + 1 < Game.scripts[self.scriptSlot].length) {
                short nextCommand = Game.scripts[self.scriptSlot][state[10] + 1];

                int cmd = Game.operandType(nextCommand);

                if (cmd == 10) {
                    if (state[10] < Game.scripts[self.scriptSlot].length) {
                        state[10] += 2;
                    }
                    if (state[10] + 1 >= Game.scripts[self.scriptSlot].length) {
                        // route exhausted
                        return;
                    }

                    nextCommand = Game.scripts[self.scriptSlot][state[10] + 1];
                    int goalSector = Game.operandSector(nextCommand);
                    int goalNode = Game.operandIndex(nextCommand);

                    if (Game.operandType(nextCommand) == 10) {
                        byte heading = (byte) Actor.directionBetween(Game.worldX(goalSector, goalNode) - self.posX,
                                Game.worldY(goalSector, goalNode) - self.posY);

                        state[9] = (byte) ((heading << 2) / 4);

                        moveAlong(nextCommand, ((heading << 2) / 4), 1);
                    }

                    return;
                }
            }

            byte sector = state[2];

            if (Game.roadGraph == null) {
                return;
            }
            if (sector >= Game.roadGraph.length) {
                setState(17, null);

                return;
            }
            if (Game.roadGraph[sector] == null) {
                return;
            }
            // Each state[1] step covers eight entries of the row, so state[1] * 8 must stay below
            // its length.
            if (state[1] << 3 >= Game.roadGraph[sector].length) {
                setState(17, null);

                return;
            }
            // exits counts exits with lanes on layer 2 or layer 3, and layer2Exits counts layer-2
            // exits only.
            int exits = 0;
            if ((Game.laneCount(sector, state[1], 2, 0) > 0)
                    || Game.laneCount(sector, state[1], 3, 0) > 0) {
                exits += 1;
            }
            if ((Game.laneCount(sector, state[1], 2, 1) > 0)
                    || Game.laneCount(sector, state[1], 3, 1) > 0) {
                exits += 1;
            }
            if ((Game.laneCount(sector, state[1], 2, 2) > 0)
                    || Game.laneCount(sector, state[1], 3, 2) > 0) {
                exits += 1;
            }
            if ((Game.laneCount(sector, state[1], 2, 3) > 0)
                    || Game.laneCount(sector, state[1], 3, 3) > 0) {
                exits += 1;
            }
            int layer2Exits = 0;
            if (Game.laneCount(sector, state[1], 2, 0) > 0) {
                layer2Exits += 1;
            }
            if (Game.laneCount(sector, state[1], 2, 1) > 0) {
                layer2Exits += 1;
            }
            if (Game.laneCount(sector, state[1], 2, 2) > 0) {
                layer2Exits += 1;
            }
            if (Game.laneCount(sector, state[1], 2, 3) > 0) {
                layer2Exits += 1;
            }

            int onwardExits = 0;
            // The exit opposite the current heading is left out, so a U-turn never counts. With no
            // other layer-3 exit, the unit is flagged 0x2000 and stops here.
            for (int direction = 0; direction < 4; direction += 1) {
                if (direction != ((self.direction >> 2) ^ 2)
                        && Game.laneCount(sector, state[1], 3, direction) > 0) {
                    onwardExits += 1;
                }
            }
            if (onwardExits == 0) {
                self.flags |= 0x2000;
                return;
            }

            boolean canJunction = true;
            // A crossing with at least three exits, two of them on layer 2, may halt the unit
            // under the AI conditions below.
            if (exits >= 3 && layer2Exits >= 2) {
                canJunction = false;
            }

            if ((!canJunction) && Game.autoAttack != 0 && !Game.skipAi && state[3] != 7
                    && (self.scriptSlot < 0 || state[3] != 14 && state[3] != 9)
                    && ((self.flags & 0x800) == 0 || Game.missionType != 345)
                    && (Actor.lightPhase != ((self.direction & 4) == 0) || Actor.lightTimer > 7200)) {
                self.speed = 0;
                updateVelocity();
                return;
            }

            int direction;
            if (self.scriptSlot == -1 && Game.roadGraph != null && Game.roadGraph[sector] != null) {
                int offset = 0;
                // 40% of the time turnOrder is read from index 8 instead of 0, so turnOrder needs
                // at least 12 entries. After four misses the last candidate is used anyway.
                if (Game.randomRange(0, 100) < 40) {
                    offset = 2;
                }

                int counter = 0;
                do {
                    direction = self.direction / 4 + turnOrder[(offset << 2) + counter++];
                    // A negative sum is wrapped only once, by adding 4.
                    if (direction < 0)
                        direction += 4;
                    else
                        direction = direction & 3;
                } while (Game.laneCount(sector, state[1], 3,
                        direction) == 0 && counter < 4);

                short link = nodeLink(sector, state[1], direction);

                // The high byte is signed, and -1 means no neighbouring tile in that direction.
                // The low byte is the node.
                byte linkSector = (byte) (link >>> 8);
                short linkNode = (short) (link & 0xff);

                if (linkSector == -1) {
                    return;
                }

                state[9] = (byte) (direction << 2);

                int lanes = Game.laneCount(linkSector, linkNode, 2, direction ^ 2);
                if (lanes == 0) {
                    lanes = 1;
                }
                moveTo(linkSector, linkNode, direction ^ 2, lanes);
            } else if (self.scriptSlot >= 0) {
                // Route entries come in pairs. The command word sits at state[10] + 1.
                if (state[10] < Game.scripts[self.scriptSlot].length) {
                    state[10] += 2;
                }
                if (Game.raceActive) {
                    int i;
                    for (i = 0; Game.racers[i] != self; i += 1)
                        ;
                    Game.racerSteps[i] = state[10];
                }

                if (state[10] + 1 >= Game.scripts[self.scriptSlot].length) {
                    if (Game.raceActive) {
                        decelerate(61439);
                        if (self.speed == 0) {
                            self.kind = 2;
                            if ((self.flags & 4) == 0) {
                                self.flags |= 4;
                            }
                        }
                        return;
                    }
                    // At the end of a route outside the tutorial, the unit leaves its route and
                    // roams the tile graph with scriptSlot -1.
                    self.scriptSlot = -1;
                    decelerate(self.speed);
                    return;
                }

                short nextCommand = Game.scripts[self.scriptSlot][state[10] + 1];
                short goalSector = Game.operandSector(nextCommand);
                short goalNode = Game.operandIndex(nextCommand);

                int diffX = 0;
                int diffY = 0;
                // Opcode 10 targets are world coordinates. All others are tile coordinates.
                if (Game.operandType(nextCommand) == 10) {
                    diffX = Game.worldX(goalSector, goalNode) - self.posX;
                    diffY = Game.worldY(goalSector, goalNode) - self.posY;
                } else {
                    diffX = roadNodeX(goalSector, goalNode) - self.posX;
                    diffY = roadNodeY(goalSector, goalNode) - self.posY;
                }

                if (Math.abs(diffX) > Math.abs(diffY)) {
                    state[9] = diffX > 0 ? (byte) 0 : (byte) 8;
                } else {
                    state[9] = diffY > 0 ? (byte) 12 : (byte) 4;
                }
                int quarter = state[9] >> 2;

                int lanes = Game.laneCount(goalSector, goalNode, 2, quarter ^ 2);
                if (lanes == 0) {
                    lanes = 1;
                }
                moveTo(goalSector, goalNode, quarter ^ 2, lanes);

                timer = 133;
                return;
            }
        } else if (self.direction == state[9]) {
            // heading already matches the target angle
            int speed = 2050;

            if (((Game.missionIndex != -1 && Game.missionType == 345 && self == Game.focusUnit)) ||
                    (Game.raceActive && self.scriptSlot >= 0)) {
                if (Game.missionType == 345) {
                    // On level 345 the unit runs at three quarters of speeds[1]. Example: 2000
                    // gives 1500.
                    speed = speeds[1] - (speeds[1] >> 2);
                } else {
                    speed = speeds[1];
                }
            }

            if (self.speed < speed) {
                accelerate(speed - self.speed);
                if (self.scriptSlot >= 0) {
                    updateVelocity();
                }
            }
            steerToward();
        } else {
            // turn toward the target angle

            int maxSpeed = 1000;
            int minSpeed = 800;

            short nextCommand;
            if (self.scriptSlot != -1 && state[10] + 1 < Game.scripts[self.scriptSlot].length
                    && Game.operandType(nextCommand = Game.scripts[self.scriptSlot][state[10] + 1]) == 10) {

                int goalSector = Game.operandSector(nextCommand);
                int goalNode = Game.operandIndex(nextCommand);
                if (state[9] == self.direction) {
                    state[0] = 0;
                    chaseTicks = 0;
                } else {
                    // This picks the shorter turn on the 16-step circle. Example: direction 2
                    // toward 14 differs by 12 > 8, so state[0] = -1. Direction 14 toward 2 also
                    // differs by 12 >= 8, so state[0] = 1.
                    if (state[9] > self.direction) {
                        if (state[9] - self.direction <= 8) {
                            state[0] = 1;
                        } else {
                            state[0] = -1;
                        }
                    } else {
                        if (self.direction - state[9] >= 8) {
                            state[0] = 1;
                        } else {
                            state[0] = -1;
                        }
                    }

                    if (chaseTicks > 250) {
                        int delta = Math.abs(state[9] - self.direction);
                        // delta is folded into 0..8. A unit still two or more steps off after 250
                        // chase ticks is forced one turn step.
                        if (delta > 8)
                            delta = 16 - delta;

                        if (delta < 2) {
                            chaseTicks = 0;
                        } else {
                            if (state[0] > 0) {
                                turn(1, self.flags);
                            } else {
                                turn(-1, self.flags);
                            }
                            chaseTicks = 0;
                        }
                    }
                }
            }

            if (Game.raceActive && self.scriptSlot >= 0) {
                maxSpeed = 1800;
                minSpeed = 1000;
            }

            // Speeds between minSpeed and maxSpeed are left alone. Below minSpeed the unit
            // accelerates to maxSpeed, not to minSpeed.
            if (self.speed > maxSpeed) {
                decelerate(self.speed - maxSpeed);
            } else {
                if (self.speed < minSpeed) {
                    accelerate(maxSpeed - self.speed);
                }
            }

            // -1 marks a turn point already passed. The unit then turns one step and waits with
            // timer 66.
            if (destX2 == -1) {
                if (state[0] > 0) {
                    turn(1, self.flags);
                } else {
                    turn(-1, self.flags);
                }
                timer = 66;
                return;
            }
            // Only the four axis headings check for passing the turn point. Diagonal headings keep
            // destX2.
            switch (self.direction) {

                case 0:
                    if (self.posX >= destX2) {
                        destX2 = -1;
                    }
                    break;
                case 4:
                    if (self.posY <= destY2) {
                        destX2 = -1;
                    }
                    break;
                case 8:
                    if (self.posX <= destX2) {
                        destX2 = -1;
                    }
                    break;
                case 12:
                    if (self.posY >= destY2) {
                        destX2 = -1;
                    }
                    break;
                default:
                    break;
            }
        }

        timer = 0;
    }

    private void adjustSpeed(boolean turning) {
        if (turning) {
            if (self.speed > 1000) {
                decelerate(self.speed - 1000);
                return;
            }
            if (self.speed < 1000) {
                accelerate(1000 - self.speed);
                return;
            }
        }

        else {
            int speed = 2050;
            if (self.kind == 3) {
                speed = 3300;
            }

            if (self.speed < speed) {
                accelerate(speed - self.speed);
            }
        }
    }

    private void steerToward() {

        // Only axis headings are corrected. Moving along X (directions 0 and 8) steers Y, and
        // otherwise X is steered.
        if ((self.direction & 3) != 0) {
            return;
        }

        if ((self.direction & 4) == 0) {
            int diffY = targetY - self.posY;
            // Within two steps (512 units) of the target line the side drift is zeroed. Otherwise
            // it is a fixed 983 toward the line.
            if (Math.abs(diffY) <= 2 * 256) {
                self.velY = 0;
            } else {
                self.velY = 983 * (diffY < 0 ? -1 : 1);
            }
            return;
        }

        int diffX = targetX - self.posX;
        if (Math.abs(diffX) <= 2 * 256) {
            self.velX = 0;
        } else {
            self.velX = 983 * (diffX < 0 ? -1 : 1);
        }
    }

    /**
     * This is the fixed-point cross product of (p - end) and (q - end), with each product rounded
     * down by 8 bits. Its sign tells which side of the line through p along d the point q lies on.
     */
    private static int crossSign(int px, int py, int dx, int dy, int qx, int qy) {
        int endX = px + dx;
        int endY = py + dy;
        return ((px - endX) * (qy - endY) + 128 >> 8)
                - ((py - endY) * (qx - endX) + 128 >> 8);
    }

    static int crossSignOffset(int px, int py, int dx, int dy, int qx, int qy) {
        // The line is moved by (dy, -dx) and turned a quarter, with twice the length.
        return crossSign(px + dy, py - dx, -(dy << 1), dx << 1, qx, qy);
    }

    /**
     * Returns -1 or 1 when q lies outside a band of total width half/2 around the line, and 0
     * inside it. len must be nonzero. Example: half 64, len 256 gives nx 32.
     */
    static int zoneSide(int px, int py, int dx, int dy, int len, int qx, int qy, int half) {
        int nx = (half >> 1 << 8) / len;
        int lx = -(dy * nx + 128 >> 8);
        int ly = dx * nx + 128 >> 8;
        if (crossSign(px - lx, py - ly, dx, dy, qx, qy) >= 0)
            return -1;
        if (crossSign(px + lx, py + ly, dx, dy, qx, qy) < 0)
            return 1;
        return 0;
    }

    final void stepPathIndex() {
        if (self.scriptSlot == -1) {
            return;
        }
        // -1 marks a route not yet started, so the first call begins at entry 0.
        if (state[10] == -1) {
            state[10] = 0;
        } else {
            // A savedSlot value is used up here instead of advancing, so the same opcode runs
            // again.
            if (savedSlot == -1) {
                state[10] += Game.opcodeLength(
                        Game.scripts[self.scriptSlot][state[10]]);
            } else {
                savedSlot = -1;
            }
        }
        executeOpcode();
    }
    private int pending;
    static boolean aiActive = true;
    private short variant;

    private void updateScript() {
        // While the actor moves and timer is below 200, only movement is advanced.
        if (this.timer < 200 && this.self.speed != 0) {
            this.updatePosition(true);
            return;
        }
        this.timer = 0;
        int playerDistance;
        // In modes 7 and 8 the script stops while the player is close; in mode 36 it always stops.
        if (this.state[3] != 7 && this.state[3] != 8 && this.state[3] != 36
                || ((playerDistance = this.distanceSqTo(Game.player)) <= 0
                        || (this.state[3] != 7 || playerDistance >= 6400) && (this.state[3] != 8 || playerDistance >= 10000))
                && this.state[3] != 36) {
            if (this.state[10] < 0) {
                this.state[10] = 0;
            }

            if (this.state[10] < Game.scripts[this.self.scriptSlot].length) {
                short[] script = Game.scripts[this.self.scriptSlot];
                short opcode = script[this.state[10]];
                switch (opcode) {
                    case 803:
                        this.self.direction = (byte) (script[this.state[10] + 1] / 4);
                        playAction(this, Actor.defaultAnimationOf(this.self), this.self.direction, -1);
                        this.stepPathIndex();
                        return;
                    case 804:
                    case 805:
                    case 806:
                    case 807:
                    case 819:
                        this.updatePosition(true);
                        if (opcode == 806) {
                            playAction(this, 39, this.self.direction, -1);
                            this.setSpeed(1280);
                        } else {
                            playAction(this, 25, this.self.direction, -1);
                            this.setSpeed(768);
                        }

                        if (opcode == 807) {
                            this.self.flags |= 0x10000000;
                        }

                        if (opcode == 805) {
                            this.self.flags |= 0x10000;
                        }

                        if (this.isInRange()) {
                            this.self.flags &= 0xefffffff;
                            if (script[this.state[10]] == 819) {
                                // Opcode 819 turns the actor around on arrival: (1 + 2) & 3 = 3.
                                this.self.direction = (byte) (this.self.direction + 2 & 3);
                            }

                            playAction(this, 0, (byte) (this.self.direction % 4), -1);
                            this.stepPathIndex();
                        }
                        break;
                    case 808:
                        this.cooldown -= Game.frameTime;
                        if (this.cooldown <= 0) {
                            this.stepPathIndex();
                            return;
                        }
                        break;
                    case 809:
                        int stepCount = 0;
                        short repeats = script[this.state[10] + 1];
                        // Rewinds to -1 and steps repeats times. The do-while steps at least once even when
                        // repeats is 0 or less.
                        this.state[10] = -1;
                        do {
                            this.stepPathIndex();
                        } while (++stepCount < repeats);
                        break;
                    case 810:
                        if (Game.sceneRunning && (this.self.flags & 0x800) != 0) {
                            Game.raiseEvent();
                            return;
                        }

                        this.self.stop();
                        this.stepPathIndex();
                        return;
                    case 811:
                        if (this.target != null && this.target.health > 0) {
                            this.holdFacingTarget();
                            break;
                        }

                        this.setState(0, Game.player);
                        this.stepPathIndex();
                        return;
                    case 812:
                        this.dispatchAction(1, Game.findActor(-1, script[this.state[10] + 1]));
                        this.stepPathIndex();
                        break;
                    case 813:
                        this.stepPathIndex();
                        break;
                    case 814:
                        this.stepPathIndex();
                        return;
                    case 815:
                        if (this.self.sprite.isAnimDone()) {
                            this.stepPathIndex();
                        }
                        break;
                    case 816:
                        this.updateFiring();
                        this.stepPathIndex();
                        break;
                    case 817:
                        this.shootAlongDirection();
                        this.stepPathIndex();
                        break;
                    case 820:
                        if (this.cooldown > 0) {
                            this.cooldown -= Game.frameTime;
                        }

                        if (this.cooldown <= 0) {
                            this.target = null;
                            this.self.speed = 0;
                            this.updateVelocity();
                            this.stepPathIndex();
                            return;
                        }

                        if (this.target != null && this.target.kind != 6) {
                            this.setGoal(this.target.posX, this.target.posY);
                            // The distance is rounded by 256. The approach ends within 48 of that, or on
                            // touching the target under flag 0x200000.
                            int targetDistance = Actor.approxMagnitude(this.target.posX - this.self.posX, this.target.posY - this.self.posY) + 128 >> 8;
                            if ((this.self.flags & 0x200000) == 2097152 && this.self.blocker == this.target || targetDistance <= 48) {
                                this.target = null;
                                this.self.speed = 0;
                                this.updateVelocity();
                                this.stepPathIndex();
                            }
                            break;
                        }

                        this.target = null;
                        this.self.speed = 0;
                        this.updateVelocity();
                        this.stepPathIndex();
                        return;
                    case 821:
                        if (Game.player.sprite.isAnimDone()) {
                            this.stepPathIndex();
                        }
                        break;
                    case 823:
                        if (script[this.state[10]] == 823) {
                            this.target = Game.player;
                        }

                        if (this.target != null && this.target.health > 0) {
                            this.syncTarget();
                            int distance = this.distanceSqTo(this.target);
                            int range = 900;
                            if (script[this.state[10]] == 823) {
                                range = 10000;
                            }

                            // range << 8 is compared with the squared distance, so 10000 gives 2,560,000. A zero
                            // distance counts as out of range.
                            if (distance > 0 && distance < range << 4 << 4) {
                                if (this.self.speed >= 0) {
                                    this.decelerate(this.self.speed);
                                    this.attackTarget(script[this.state[10]] == 823);
                                }
                            } else if (script[this.state[10]] != 823) {
                                if (this.self.speed <= 1280) {
                                    this.accelerate(this.speeds[0]);
                                    playAction(this, 25, this.self.direction, -1);
                                } else {
                                    playAction(this, 39, this.self.direction, -1);
                                }

                                this.attackTimer = 0;
                            }

                            this.updateVelocity();
                            break;
                        }

                        this.setState(0, Game.player);
                        this.stepPathIndex();
                        return;
                    default:
                        break;
                }
            } else if (Game.sceneRunning) {
                // With a scene running, the script restarts at position 0 using direction >> 2 as the
                // scriptSlot. Otherwise scriptSlot -1 ends scripting.
                this.self.scriptSlot = (byte) (this.self.direction >> 2);
                this.state[10] = 0;
                Game.startScript(this.self, -1);
            } else {
                this.self.scriptSlot = -1;
            }

            if (this.state[3] == 18
                    && (this.playerInSight() != 0 || Game.player.ctrl.state[0] != 2 && (Game.player.flags & 0x18) == 24 && this.approxDistanceTo(Game.player) <= 30720)) {
                this.noticePlayer();
            }

            this.timer = 0;
            return;
        }

        // This is reached only when the mode 7, 8 or 36 halt applies, and the script is dropped.
        this.self.scriptSlot = -1;
    }

    final void chooseDirection() {
        int posX = this.self.posX;
        int posY = this.self.posY;
        int baseLevel = this.self.baseLevel;
        if (this.detouring || (self.flags & 0x200000) == 2097152) {
            if ((self.flags & 0x200000) == 2097152) {
                this.self.direction += this.turnDir;
                // Masking keeps direction in 0..3 even after it goes negative: -1 & 3 is 3.
                this.self.direction = (byte) (this.self.direction & 3);
                this.updateVelocity();
                Actor.updateCorners(this.self);
                this.updatePosition(false);
                // updatePosition is only a trial move here. Position and baseLevel are restored, so only
                // flag 0x200000 from the trial remains.
                this.self.posX = posX;
                this.self.posY = posY;
                this.self.baseLevel = baseLevel;
            }

            this.detouring = false;

            // Each blocked trial turns back by turnDir, at most four times. Any pass through this loop
            // leaves detouring set, so the method returns before re-aiming even when a later turn clears
            // the block.
            for (int index = 0; index < 4 && (this.self.flags & 0x200000) == 2097152; ++index) {
                this.detouring = true;
                this.self.direction -= this.turnDir;
                this.self.direction = (byte) (this.self.direction & 3);
                this.updateVelocity();
                Actor.updateCorners(this.self);
                this.updatePosition(false);
                this.self.posX = posX;
                this.self.posY = posY;
                this.self.baseLevel = baseLevel;
            }

            if (this.detouring) {
                return;
            }
        }

        byte direction = this.self.direction;
        int angle = this.self.angle;
        int savedVelX = this.self.velX;
        int savedVelY = this.self.velY;
        this.self.angle = Actor.angleOf(this.targetX - this.self.posX, this.targetY - this.self.posY) + 128 >> 8;
        this.self.velX = Game.cos(this.self.angle) * (this.self.speed / Game.speedDivisor);
        this.self.velY = Game.cos(Game.quarterTurn - this.self.angle) * (this.self.speed / Game.speedDivisor);
        // Direction follows the dominant velocity axis: 0 is +x, 2 is -x, 3 is +y and 1 is -y. These
        // match the probe offsets in playerInSight.
        if (Math.abs(this.self.velX) > Math.abs(this.self.velY)) {
            if (this.self.velX > 0) {
                this.self.direction = 0;
            } else {
                this.self.direction = 2;
            }
        } else if (this.self.velY > 0) {
            this.self.direction = 3;
        } else {
            this.self.direction = 1;
        }

        // When this actor and the player both sit exactly on their home positions and this one is
        // moving, the heading turns one step.
        if (this.self.posX == this.self.homeX && this.self.posY == this.self.homeY && this.self.speed != 0 && Game.player.posX == Game.player.homeX && Game.player.posY == Game.player.homeY) {
            ++this.self.direction;
            this.self.direction = (byte) (this.self.direction % 4);
        }

        this.updatePosition(false);
        this.self.posX = posX;
        this.self.posY = posY;
        this.self.baseLevel = baseLevel;
        // A blocked trial undoes the new heading and velocity and sets detouring, so the next call
        // starts by turning.
        if ((this.self.flags & 0x200000) == 2097152) {
            this.self.angle = angle;
            this.self.direction = direction;
            this.self.velX = savedVelX;
            this.self.velY = savedVelY;
            this.detouring = true;
        } else {
            // A result of 0 becomes -1, so turnDir is never 0 and a blocked actor always rotates.
            this.turnDir = Game.randomRange(0, 2);
            if (this.turnDir == 0) {
                this.turnDir = -1;
            }

        }
    }

    private int playerInSight() {
        // Positions are rounded to the nearest 256 first. A direction outside 0..3 leaves the probe on
        // this actor.
        int selfX = this.self.posX + 128 >> 8;
        int selfY = this.self.posY + 128 >> 8;
        int probeX = selfX;
        int probeY = selfY;
        int playerX = Game.player.posX + 128 >> 8;
        int playerY = Game.player.posY + 128 >> 8;
        switch (this.self.direction) {
            case 0:
                probeX = selfX + 60;
                probeY = selfY;
                break;
            case 1:
                probeX = selfX;
                probeY = selfY - 60;
                break;
            case 2:
                probeX = selfX - 60;
                probeY = selfY;
                break;
            case 3:
                probeX = selfX;
                probeY = selfY + 60;
        }

        // The player must lie within 60 of a point 60 ahead in the facing direction. The box test
        // rejects early, before the squared test against 3600 = 60 * 60.
        if (playerX >= probeX - 60 && playerX <= probeX + 60) {
            if (playerY >= probeY - 60 && playerY <= probeY + 60) {
                int dx = Math.abs(probeX - playerX);
                int dy = Math.abs(probeY - playerY);
                return 3600 > dx * dx + dy * dy ? 1 : 0;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    private void chasePlayer() {
        this.self.scriptSlot = -1;
        this.canFlee = true;
        this.attackCooldown = 100;
        // A stored lockedState mode wins over mode 9 and is cleared to -1 after use.
        if (this.lockedState != -1) {
            this.setState((byte) this.lockedState, Game.player);
        } else {
            this.setState(9, Game.player);
        }

        if (Game.missionIndex != -1 && Game.notifyScene) {
            Game.messageId = 5713;
            Game.raiseEvent();
        }

        this.lockedState = -1;
    }

    private void noticePlayer() {
        if (this.playerInSight() == 1) {
            this.chasePlayer();
        } else {
            // Half the frame time accumulates, so 1500 is reached after 3000 of frame time.
            Game.detectionTimer += Game.frameTime >> 1;
            if (Game.detectionTimer >= 1500) {
                this.chasePlayer();
            } else {
                Game.alertState = 2;
            }
        }
    }

    private static boolean isValidIndex(int scriptIndex, int position) {
        if (scriptIndex < 0) {
            return false;
        } else if (Game.scripts.length <= scriptIndex) {
            return false;
        } else {
            return Game.scripts[scriptIndex].length > position;
        }
    }

    final void executeOpcode() {
        if (this.self.scriptSlot != -1) {
            // Opcode 809's rewind leaves -1 here, and it means start from position 0.
            if (this.state[10] == -1) {
                this.state[10] = 0;
            }

            this.targetX = -1;
            this.targetY = -1;
            if (this.state[10] >= Game.scripts[this.self.scriptSlot].length) {
                this.self.speed = 0;
                this.self.velY = 0;
                this.self.velX = 0;
                // Past the end of the script the actor stops, and an engaged actor reports 5714 to the
                // active scene.
                if (Game.missionIndex != -1 && this.engaged) {
                    Game.messageId = 5714;
                    Game.raiseEvent();
                }

            } else {
                // Opcodes that return stay current and are carried on by updateScript. Those that break
                // advance at once.
                short[] script = Game.scripts[this.self.scriptSlot];
                switch (script[this.state[10]]) {
                    case 804:
                    case 805:
                    case 806:
                    case 807:
                    case 819:
                        short objectRef = script[this.state[10] + 1];
                        short group = Game.operandSector(objectRef);
                        short member = Game.operandIndex(objectRef);
                        int groupType = Game.sectorTypes[group] & 63;
                        // Without group data the move has no destination. targetX and targetY stay -1 and the
                        // script does not advance.
                        if (Game.zoneData[groupType] == null) {
                            return;
                        }

                        // Aims at the object's centre, with half its size shifted into position units. A width
                        // of 32 adds 16 << 8 = 4096.
                        this.targetX = Game.worldX(group, member) + (Game.sizeX(group, member) / 2 << 8);
                        this.targetY = Game.worldY(group, member) + (Game.sizeY(group, member) / 2 << 8);
                        this.state[1] = (byte) member;
                        this.state[2] = (byte) groupType;
                        this.faceToward(this.targetX, this.targetY);
                        if (script[this.state[10]] == 806) {
                            playAction(this, 39, this.self.direction, -1);
                        } else if (script[this.state[10]] != 804 && script[this.state[10]] != 805) {
                            if (script[this.state[10]] == 819) {
                                playAction(this, 25, (byte)(this.self.direction + 2 & 3), -1);
                            } else {
                                playAction(this, 1, this.self.direction, -1);
                            }
                        } else {
                            playAction(this, 25, this.self.direction, -1);
                        }

                        return;
                    case 808:
                        this.cooldown = script[this.state[10] + 1];
                        // The multiply runs in long. A short argument times 1000 always fits in int: 32767
                        // gives 32,767,000.
                        this.cooldown = (int)((long)this.cooldown * 1000L);
                        this.timer = 0;
                        this.setSpeed(0);
                        return;
                    case 811:
                        // The lookup falls back from kind 4, to any kind, to the player, so target is never
                        // null here.
                        this.target = Game.findActor(4, script[this.state[10] + 1]);
                        if (this.target == null) {
                            this.target = Game.findActor(-1, script[this.state[10] + 1]);
                        }

                        if (this.target == null) {
                            this.target = Game.player;
                        }

                        this.setState(8, this.target);
                        this.setAction(this.target, 27, 1);
                        this.attackCooldown = 100;
                        return;
                    case 814:
                        this.target = Game.findActor(4, script[this.state[10] + 1]);
                        if (this.target == null) {
                            this.target = Game.findActor(-1, script[this.state[10] + 1]);
                        }

                        if (this.target == null) {
                            this.target = Game.player;
                        }

                        this.setState(9, this.target);
                        break;
                    case 815:
                        short endAnimation = script[this.state[10] + 2];
                        short animationId = script[this.state[10] + 1];
                        // A 0 in the script means no end animation and is passed on as -1.
                        if (endAnimation == 0) {
                            endAnimation = -1;
                        }

                        this.setSpeed(0);
                        playAction(this, animationId, this.self.direction, endAnimation);
                        Game.noteAnimation(animationId);
                        return;
                    case 818:
                        this.setState((byte) script[this.state[10] + 1], Game.player);
                        this.canFlee = true;
                        break;
                    case 820:
                        // target may stay null. updateScript's 820 then stops the actor and moves on.
                        this.target = Game.findActor(2, script[this.state[10] + 1]);
                        if (this.target == null) {
                            this.target = Game.findActor(-1, script[this.state[10] + 1]);
                        }

                        // 10000 is the limit that updateScript counts down by frameTime for this approach.
                        this.cooldown = 10000;
                        return;
                    case 821:
                        if (Game.activeDialog == -1) {
                            short playerEndAnimation;
                            if ((playerEndAnimation = script[this.state[10] + 2]) == 0) {
                                playerEndAnimation = -1;
                            }

                            short playerAnimation = script[this.state[10] + 1];
                            Game.player.ctrl.animId = playerAnimation;
                            Actor.playAction(Game.player, playerAnimation, this.self.direction, playerEndAnimation);
                            if (playerAnimation == 190 || playerAnimation == 191) {
                                Game.playSound(1, 33, false);
                                Game.refreshEffects();
                            }

                            // With no end animation the step happens here. Otherwise updateScript waits for the
                            // player's animation to finish.
                            if (playerEndAnimation == -1) {
                                this.stepPathIndex();
                            }
                            return;
                        }
                        break;
                    case 822:
                        short otherEndAnimation;
                        if ((otherEndAnimation = script[this.state[10] + 2]) == 0) {
                            otherEndAnimation = -1;
                        }

                        short otherAnimation = script[this.state[10] + 1];
                        Actor other = Game.findActor(-1, script[this.state[10] + 3]);
                        Actor.playAction(other, otherAnimation, this.self.direction, otherEndAnimation);
                        if (otherAnimation == 190 || otherAnimation == 191) {
                            Game.playSound(1, 33, false);
                            Game.refreshEffects();
                        }
                        break;
                    case 823:
                        this.target = Game.player;
                        this.setState(8, this.target);
                        return;
                    default:
                        return;
                }

                this.stepPathIndex();
            }
        }
    }
    private int attackTimer;
    private static int[][] cellTable;

    // Sets up a Bresenham walk from (fromX, fromY) to (toX, toY) over cells indexed as x + y * rowStride.
    private static void initLineStepper(int fromX, int fromY, int toX, int toY, int rowStride) {
        int spanX = toX - fromX;
        int spanY = toY - fromY;
        // The longer axis drives every step. lineMajorStep and lineMajorSpan belong to it, and lineMinorStep and
        // lineMinorSpan to the shorter axis, whichever of x or y that is. A step along y moves by rowStride.
        if (Math.abs(spanX) > Math.abs(spanY)) {
            if (spanX < 0) {
                lineMajorSpan = -spanX;
                lineMajorStep = -1;
            } else {
                lineMajorSpan = spanX;
                lineMajorStep = 1;
            }

            if (spanY < 0) {
                lineMinorSpan = -spanY;
                lineMinorStep = -rowStride;
            } else {
                lineMinorSpan = spanY;
                lineMinorStep = rowStride;
            }
        } else {
            if (spanY < 0) {
                lineMajorSpan = -spanY;
                lineMajorStep = -rowStride;
            } else {
                lineMajorSpan = spanY;
                lineMajorStep = rowStride;
            }

            if (spanX < 0) {
                lineMinorSpan = -spanX;
                lineMinorStep = -1;
            } else {
                lineMinorSpan = spanX;
                lineMinorStep = 1;
            }
        }

        // Both spans are doubled so the error term stays an integer. From (0,0) to (4,2) with stride
        // 10, lineMinorSpan becomes 4, lineMajorSpan 8, lineError 0 and lineCount 4.
        lineMinorSpan <<= 1;
        lineError = lineMinorSpan - lineMajorSpan;
        lineCount = lineMajorSpan;
        lineMajorSpan <<= 1;
        // lineCell holds the current cell index.
        lineCell = fromX + fromY * rowStride;
    }

    // Advances the line walk by one cell; false once the walk is finished.
    private static boolean stepLine() {
        // Returns true lineCount - 1 times. The (0,0) to (4,2) walk gives cells 11, 12 and 23 after
        // start cell 0. A zero-length line gives no steps.
        if (--lineCount <= 0) {
            return false;
        } else {
            if (lineError >= 0) {
                lineError -= lineMajorSpan;
                lineCell += lineMinorStep;
            }

            lineError += lineMinorSpan;
            lineCell += lineMajorStep;
            return true;
        }
    }

    private void setAction(Actor actor, int mode, int priorityIn) {
        // While an action holds priority, further requests are ignored until clearAction resets it.
        if (this.actionPriority > 0) return;
        int priority = priorityIn;
        if ((self.flags & 0x20) == 32) priority = 1;
        // Actors with the sign-bit flag get mode 36 instead of 27 or 41, and target is left unchanged.
        if ((self.flags & 0x80000000) == Integer.MIN_VALUE && (mode == 27 || mode == 41)) {
            setMode(36);
            return;
        }
        setMode(mode);
        target = actor;
        actionPriority = priority;
        if (actor.kind == 1 && mode == 41) claimSlot();
    }

    private void clearAction() {
        actionPriority = 0;
        lastAction = -1;
    }

    private void setMode(int mode) {
        // Does nothing when the mode is unchanged or the current mode is 41. Otherwise state[4] keeps
        // the mode being replaced.
        if (state[3] == mode || state[3] == 41 && state[3] != 7) return;
        if ((self.flags & 0x80000000) == Integer.MIN_VALUE && (mode == 27 || mode == 41)) {
            mode = 36;
        }
        if (mode == 30) {
            chaseTicks = 0;
            state[20] = 0;
            // Mode 30 picks state[19] between unit stats 8 and 9 of state[0].
            state[19] = (byte) Game.randomRange(Game.weaponStat(state[0], 8), Game.weaponStat(state[0], 9) + 1);
        }
        state[4] = state[3];
        state[3] = (byte) mode;
        damageDealt = 0;
        modeTime = 0;
    }
    public Actor headTarget;
    public static Actor focusActor = null;
    public static short[] tileCoeffs;
    static Actor lockedSlot = null;
    public boolean alerted = false;
    static boolean aiFrozen = true;
    private static Sprite temp00 = new Sprite();
    private static Actor[] entities = null;
    static Sprite[] seaBuffers = new Sprite[32];
    private short frameId;
    private int pendingTurn;
    /**
     * -1 marks no route target. The fallback search needs both coordinates to be 0 or higher.
     */
    private int routeTargetX = -1;
    private int routeTargetY = -1;
    int modeTime;
    private static int nearestDist;
    /**
     * -1 means no active waypoint path. Case 32 then makes a new decision.
     */
    private int waypointIndex = -1;
    private int coverSearchMode;
    private static int engageRange = 107520;
    private static int attackRange = 97280;
    private static int healthScale = 20480;
    private static int nearRange = 20480;

    private boolean findCoverRoute() {
        UnitController me = this;
        if (target != null && me.coverSearchMode != 3) {
            // Positions carry 8 fractional bits, and + binds tighter than >>, so this rounds to
            // the nearest tile. For example, posX 4736 (18.5 tiles) gives (4736 + 128) >> 8 = 19.
            int srcCell = Game.tileIndex(me.self.posX + 128 >> 8, me.self.posY + 128 >> 8);
            int srcRow = srcCell / Game.mapWidth;
            int srcX = srcCell - srcRow * Game.mapWidth - gridOriginX;
            int srcY = srcRow - gridOriginY;
            int savedX = me.self.posX;
            int savedY = me.self.posY;
            int dstCell = Game.tileIndex(me.target.posX + 128 >> 8, me.target.posY + 128 >> 8);
            int dstRow = dstCell / Game.mapWidth;
            int dstX = dstCell - dstRow * Game.mapWidth - gridOriginX;
            int dstY = dstRow - gridOriginY;
            // The search only runs when the source tile lies inside the gridCols by gridRows
            // window. Otherwise the method returns false and nothing is changed.
            if (srcX >= 0 && srcX < gridCols && srcY >= 0 && srcY < gridRows) {
                // This box spans 6 cells either side of the source, clamped to the window, with an
                // exclusive upper bound. For example, srcX 3 scans x from 0 to 8.
                int minX = srcX - 6;
                if (minX < 0) minX = 0; else if (minX > gridCols) minX = gridCols;
                int minY = srcY - 6;
                if (minY < 0) minY = 0; else if (minY > gridRows) minY = gridRows;
                int maxX = srcX + 6;
                if (maxX < 0) maxX = 0; else if (maxX > gridCols) maxX = gridCols;
                int maxY = srcY + 6;
                if (maxY < 0) maxY = 0; else if (maxY > gridRows) maxY = gridRows;
                // These static results are reset before each search. A pathLength of -1 after both
                // passes means no route was found.
                pathLength = -1;
                bestRouteDist = 0xFFFFFF;
                // The first pass scans the cells around the source; if it finds no path,
                // a second pass scans the whole grid.
                boolean firstPass = true;
                int passYStart = minY;
                int passYEnd = maxY;
                int passXStart = minX;
                int passXEnd = maxX;
                while (true) {
                    // The head cell is one step from the source towards the destination on each
                    // axis. When the two coordinates are equal, the step is -1. The ray is scaled
                    // by 16 to match the scaled offsets in the dot product below.
                    int headX = srcX + (dstX - srcX > 0 ? 1 : -1);
                    int headY = srcY + (dstY - srcY > 0 ? 1 : -1);
                    int rayVecX = dstX - srcX << 4;
                    int rayVecY = dstY - srcY << 4;
                    if (me.coverSearchMode == 0) {
                        // Search away from the target instead of towards it.
                        headX = srcX + (srcX - headX);
                        headY = srcY + (srcY - headY);
                        rayVecX = -rayVecX;
                        rayVecY = -rayVecY;
                    }
                    for (int y = passYStart; y < passYEnd; y++) {
                        // cellIdx is the row-major index inside the window and moves forward in
                        // step with x.
                        int cellIdx = y * gridCols + passXStart;
                        int x = passXStart;
                        while (x < passXEnd) {
                            if (me.coverSearchMode == 1
                                    || (x - headX << 4) * rayVecX + (y - headY << 4) * rayVecY > 0) {
                                me.tryFindRoute(cellIdx, x, y, srcX, srcY, dstX, dstY);
                            }
                            x++;
                            cellIdx++;
                        }
                    }
                    // The loop runs at most twice: once over the box around the source, then once
                    // over the whole window if the box produced no path.
                    if (!firstPass || pathLength != -1) {
                        break;
                    }
                    firstPass = false;
                    passYEnd = gridRows;
                    passXEnd = gridCols;
                    passYStart = 0;
                    passXStart = 0;
                }
                // As a last resort, only the previous route target is tried. It has to fall inside
                // the window just like the source.
                if (pathLength == -1 && me.routeTargetX >= 0 && me.routeTargetY >= 0) {
                    int routeCell = Game.tileIndex(me.routeTargetX, me.routeTargetY);
                    int routeRow = routeCell / Game.mapWidth;
                    int routeX = routeCell - routeRow * Game.mapWidth - gridOriginX;
                    int routeY = routeRow - gridOriginY;
                    if (routeX >= 0 && routeX < gridCols
                            && routeY >= 0 && routeY < gridRows) {
                        me.tryFindRoute(routeY * gridCols + routeX,
                                routeX, routeY, srcX, srcY, dstX, dstY);
                    }
                }
                // The position saved before the search is put back, so searching never leaves the
                // actor moved.
                me.self.posX = savedX;
                me.self.posY = savedY;
                if (pathLength > 0) {
                    me.waypointCount = 0;
                    me.updateWaypoints(0, false);
                    // 0xFFFF can never equal a step between neighbouring path cells, so waypoint 1
                    // is never marked as continuing the previous direction.
                    int prevDx = 0xFFFF;
                    int prevDy = 0xFFFF;
                    for (int i = 1; i < pathLength; ++i) {
                        int dx = pathXs[i] - pathXs[i - 1];
                        int dy = pathYs[i] - pathYs[i - 1];
                        // The flag is true when this step has the same dx and dy as the step
                        // before it, meaning the path runs straight through this cell.
                        me.updateWaypoints(i, dx == prevDx && dy == prevDy);
                        prevDx = dx;
                        prevDy = dy;
                    }
                    me.waypointIndex = 0;
                    // Waypoints are stored as interleaved x,y tile pairs. Waypoint 2 is read from
                    // slots 4 and 5.
                    me.routeTargetX = me.waypoints[me.waypointIndex << 1];
                    me.routeTargetY = me.waypoints[(me.waypointIndex << 1) + 1];
                    // Tile coordinates are shifted back into 8-fractional-bit positions before
                    // being used as a goal.
                    me.setGoal(me.routeTargetX << 8, me.routeTargetY << 8);
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    final int headingTo(int x, int y) {
        return directionToDirIndex(self.posX, self.posY, x, y);
    }

    public static int directionToDirIndex(int fromX, int fromY, int toX, int toY) {
        // Only the low 4 bits are kept, giving one of 16 directions from 0 to 15.
        return Actor.directionBetween(toX - fromX, toY - fromY) & 15;
    }

    private void setGoal(int x, int y) {
        targetX = x;
        targetY = y;
        // 1792 (0x700) is the same travel magnitude that case 32 sets directly.
        self.speed = 1792;
        // Velocity is recomputed only while both cachedDamage and hitEntry are zero. The direction
        // and launch happen regardless.
        if (self.cachedDamage == 0 && self.hitEntry == 0) {
            updateVelocity();
        }
        chooseDirection();
        playAction(this, 39, self.direction, 1);
    }

    /**
     * target must be non-null here.
     */
    private boolean canReachTarget() {
        return canStepTo((target.posX + 128) >> 8, (target.posY + 128) >> 8, false);
    }

    private boolean canStepTo(int targetTileX, int targetTileY, boolean strict) {
        int gridWidth = Game.mapWidth;
        int sx = (self.posX + 128) >> 8;
        int sy = (self.posY + 128) >> 8;
        int cx = sx >> Sprite.tileShift[3];
        cx = cx < 0 ? 0 : (cx > gridWidth - 1 ? gridWidth - 1 : cx);
        // The start row is moved up 32 rows before clamping. isClearTo and canReachUnit use the
        // unshifted row.
        int cy = Game.clampRow(sy - 32);
        int goalCell = targetTileX >> Sprite.tileShift[3];
        goalCell = goalCell < 0 ? 0 : (goalCell > gridWidth - 1 ? gridWidth - 1 : goalCell);
        int goalRow = Game.clampRow(targetTileY);
        initLineStepper(cx, cy, goalCell, goalRow, gridWidth);
        // A cell blocks when it rises more than maxProgress above baseLevel and its masked height
        // is below maxCellLevel. With baseLevel 4 and the defaults, a height of 7 blocks (delta 3
        // > 2), while a height of 31 or more never does.
        int maxProgress = 2;
        int maxCellLevel = 31;
        boolean targetInCombat = target != null && target.ctrl.inCombat;
        // While the target is mid-action, or in strict mode, a rise of 2 also blocks, and so does
        // height 31.
        if (targetInCombat || strict) {
            maxProgress = 1;
            maxCellLevel = 32;
        }
        // On each step, the cell examined is the one at index lineCell.
        while (stepLine()) {
            // Clear flag bits 5-7 of the cell value.
            int cellHeight = Game.tileAt(lineCell) & ~0xe0;
            int deltaElev = cellHeight - self.baseLevel;
            if (deltaElev <= maxProgress || cellHeight >= maxCellLevel) {
                continue;
            }
            return false;
        }
        return true;
    }

    private boolean isClearTo(int targetTileX, int targetTileY) {
        int gridWidth = Game.mapWidth;
        int sx = (self.posX + 128) >> 8;
        int sy = (self.posY + 128) >> 8;
        int cx = sx >> Sprite.tileShift[3];
        cx = cx < 0 ? 0 : (cx > gridWidth - 1 ? gridWidth - 1 : cx);
        int cy = Game.clampRow(sy);
        int goalCell = targetTileX >> Sprite.tileShift[3];
        goalCell = goalCell < 0 ? 0 : (goalCell > gridWidth - 1 ? gridWidth - 1 : goalCell);
        int goalRow = Game.clampRow(targetTileY);
        initLineStepper(cx, cy, goalCell, goalRow, gridWidth);
        // Actors with flag 0x20 tolerate a rise of only 1 when skill is 3 or lower.
        int maxProgress = ((self.flags & 0x20) == 32 && Game.skill <= 3) ? 1 : 2;
        while (stepLine()) {
            int cellHeight = Game.tileAt(lineCell) & ~0xe0;
            boolean passable = Game.isWalkable(Game.tileAt(lineCell));
            int deltaElev = cellHeight - self.baseLevel;
            // A cell stops the line only if all three hold: too steep, height 31 or lower, and not
            // walkable.
            if (deltaElev > maxProgress && cellHeight <= 31 && !passable) {
                return false;
            }
        }
        return true;
    }

    private boolean canReachUnit(Actor a) {
        int gridWidth = Game.mapWidth;
        if (a == null) return false;
        int ax = (a.posX + 128) >> 8;
        int ay = (a.posY + 128) >> 8;
        int sx = (self.posX + 128) >> 8;
        int sy = (self.posY + 128) >> 8;
        int cx = sx >> Sprite.tileShift[3];
        cx = cx < 0 ? 0 : (cx > gridWidth - 1 ? gridWidth - 1 : cx);
        int cy = Game.clampRow(sy);
        int goalCell = ax >> Sprite.tileShift[3];
        goalCell = goalCell < 0 ? 0 : (goalCell > gridWidth - 1 ? gridWidth - 1 : goalCell);
        int goalRow = Game.clampRow(ay);
        initLineStepper(cx, cy, goalCell, goalRow, gridWidth);
        int maxProgress = 2;
        int maxCellLevel = 31;
        // The actor passed in must have a controller, because its inCombat is read here.
        if (a.ctrl.inCombat) {
            maxProgress = 1;
            maxCellLevel = 32;
        }
        while (stepLine()) {
            int tile = Game.tileAt(lineCell);
            // Walkable cells never block, whatever their height.
            if (Game.isWalkable(tile)) continue;
            int cellHeight = tile & ~0xe0;
            int deltaElev = cellHeight - self.baseLevel;
            if (deltaElev <= maxProgress || cellHeight >= maxCellLevel) continue;
            return false;
        }
        return true;
    }

    private void launchAndStop(int state) {
        playAction(this, state, self.direction, -1);
        self.speed = 0;
        updateVelocity();
    }

    private void runState() {
        // Flag 0x800 forces the player to be the target, but only while a player index is set.
        if (Game.missionIndex >= 0 && (self.flags & 0x800) == 2048) {
            target = Game.player;
        }
        // While the player is the target and the attack is not ready, every attack-family state
        // falls back to 28, which keeps closing in.
        if (target == Game.player && !Game.isAttackReady(this)) {
            int curState = state[3];
            boolean attackLike = (curState == 28 || curState == 29
                    || curState == 30 || curState == 31
                    || curState == 33 || curState == 34
                    || curState == 35 || curState == 38
                    || curState == 39);
            if (attackLike) {
                state[3] = 28;
            }
        }
        switch (state[3]) {
            case 27: {
                int diffX = Game.player.posX - self.posX;
                int diffY = Game.player.posY - self.posY;
                int dist = Actor.approxMagnitude(diffX, diffY);
                if (dist < engageRange) {
                    target = Game.player;
                    setMode(28);
                    aimAt(target);
                    playAction(this, animId, self.direction, -1);
                }
                break;
            }
            case 28: {
                UnitController self = this;
                int dx = self.target.posX - self.self.posX;
                int dy = self.target.posY - self.self.posY;
                int dist = Actor.approxMagnitude(dx, dy);
                // Out of range or not ready means keep approaching. Otherwise, state[0] == 0
                // commits to close combat in state 41 at the offset aim point, and anything else
                // chases.
                if (dist >= attackRange || !Game.isAttackReady(self)) {
                    self.setGoal(self.target.posX, self.target.posY);
                } else if (self.state[0] == 0) {
                    self.aimX = self.target.posX + self.offsetX;
                    self.aimY = self.target.posY + self.offsetY;
                    if (self.target.kind == 1) {
                        self.claimSlot();
                    }
                    self.setMode(41);
                } else {
                    self.chaseTarget();
                }
                break;
            }
            case 29: {
                UnitController self = this;
                int dx = self.aimX - self.self.posX;
                int dy = self.aimY - self.self.posY;
                int dist = Actor.approxMagnitude(dx, dy);
                int slack;
                if (self.alertLevel >= 2) {
                    // Slack grows as health drops. With maxHealth 100 and health 25, it is 20480 *
                    // 75 / 100 = 15360.
                    slack = ((self.self.maxHealth - self.self.health) * healthScale) / self.self.maxHealth;
                } else {
                    slack = 0;
                }
                // A negative aimTime marks the first tick in this state: the goal is set and the
                // actor aims before any distance test.
                if (self.aimTime < 0) {
                    self.aimTime = 0;
                    self.setGoal(self.aimX, self.aimY);
                    self.aimAt(self.target);
                } else {
                    self.predictTarget();
                    self.setGoal(self.aimX, self.aimY);
                    // The arrival radius is a quarter of the current speed plus the health slack.
                    int threshold = self.currentSpeed() / 4 + slack;
                    if (dist < threshold) {
                        self.launchAndStop(0);
                        self.aimTime = 0;
                        self.chaseTarget();
                    }
                }
                break;
            }
            case 30: {
                UnitController self = this;
                self.self.speed = 0;
                self.updateVelocity();
                int angle = self.headingTo(self.target.posX, self.target.posY);
                // Turns the 16-way angle into one of 4 facings. For example, angle 9 gives (9 >>
                // 2) & 3 = 2.
                self.self.direction = (byte) ((angle >> 2) & 3);
                self.attackTarget(self.alertLevel == 1);
                if (self.waitTimer <= 0 && self.state[20] >= self.state[19]) {
                    self.decideAction();
                }
                break;
            }
            case 31: {
                UnitController self = this;
                if (self.canReachUnit(target)) {
                    self.chaseTarget();
                    break;
                }
                int side;
                // Picks one of the two sides at right angles to the target's facing. & 3 wraps, so
                // facing 0 minus 1 gives 3.
                if (Game.randomRange(0, 2) > 0) {
                    side = (self.target.direction - 1) & 3;
                } else {
                    side = (self.target.direction + 1) & 3;
                }
                int dx = self.target.posX - self.self.posX;
                int dy = self.target.posY - self.self.posY;
                int dist = Actor.approxMagnitude(dx, dy);
                // The flank point sits at the current distance from the target: side 2 towards -x,
                // 0 towards +x, 1 towards -y, 3 towards +y.
                if (side == 2 || side == 0) {
                    self.routeTargetY = self.target.posY + 128 >> 8;
                    self.routeTargetX = ((side == 2)
                            ? (self.target.posX - dist)
                            : (self.target.posX + dist)) + 128 >> 8;
                } else {
                    self.routeTargetX = self.target.posX + 128 >> 8;
                    self.routeTargetY = ((side == 1)
                            ? (self.target.posY - dist)
                            : (self.target.posY + dist)) + 128 >> 8;
                }
                self.setGoal(self.routeTargetX << 8, self.routeTargetY << 8);
                break;
            }
            case 32: {
                // Follow the computed waypoint path one leg at a time.
                UnitController self = this;
                if (self.waypointIndex == -1) {
                    self.decideAction();
                    break;
                }
                // Route targets are tile coordinates, so the actor position is rounded to tiles
                // before comparing.
                int dx = self.routeTargetX - ((self.self.posX + 128) >> 8);
                int dy = self.routeTargetY - ((self.self.posY + 128) >> 8);
                int dist = Actor.approxMagnitude(dx, dy);
                // Within 16 tiles, the waypoint counts as reached.
                if (dist <= 0x10) {
                    // Snap onto the reached waypoint and move on to the next one.
                    self.pendingTurn = -1;
                    // Snaps exactly onto the waypoint tile so errors do not build up across legs.
                    self.self.posX = self.routeTargetX << 8;
                    self.self.posY = self.routeTargetY << 8;
                    self.waypointIndex++;
                    if (self.waypointIndex >= self.waypointCount) {
                        self.waypointIndex = -1;
                        self.fireTimer = 0;
                        // morale bands set how long state 33 lasts. At 800 and above, fireTimer
                        // stays 0 and state 33 ends on its first tick.
                        if (self.morale < 200) {
                            self.fireTimer = 2000;
                        } else if (self.morale < 500) {
                            self.fireTimer = 3000;
                        } else if (self.morale < 800) {
                            self.fireTimer = 1000;
                        }
                        self.inCombat = true;
                        self.setMode(33);
                        self.launchAndStop(getSpriteBase(self.self));
                        break;
                    }
                    self.routeTargetX = self.waypoints[self.waypointIndex << 1];
                    self.routeTargetY = self.waypoints[(self.waypointIndex << 1) + 1];
                    self.setGoal(self.routeTargetX << 8, self.routeTargetY << 8);
                } else {
                    // A pendingTurn of -1 means no turn is pending, so only the current goal is
                    // reissued.
                    if (self.pendingTurn == -1) {
                        self.setGoal(self.routeTargetX << 8, self.routeTargetY << 8);
                        break;
                    }
                    // The pending turn is applied only once canTurnTo accepts it. Until then the
                    // actor keeps its heading.
                    if (self.canTurnTo(self.pendingTurn)) {
                        self.self.direction = (byte) self.pendingTurn;
                        self.pendingTurn = -1;
                    }
                }

                // This is reached after moving on to a new leg or while a turn is pending. It
                // keeps the walk animation and speed going.
                playAction(self, 25, self.self.direction, -1);
                self.self.speed = 0x700;
                self.updateVelocity();
                break;
            }
            case 33: {
                UnitController self = this;
                if (Game.player.kind == 2) {
                    self.setMode(39);
                } else if (self.target == null) {
                    self.setState(13, null);
                } else {
                    self.aimAt(self.target);
                    self.launchAndStop(getSpriteBase(self.self));
                    if (self.fireTimer <= 0) {
                        self.inCombat = false;
                        // Once fireTimer runs out, the same morale bands choose the next step: below
                        // 200 a fresh decision, below 500 a hold of 1000, below 800 a hold of
                        // 2000, otherwise a fresh decision.
                        if (self.morale < 200) {
                            self.decideAction();
                        } else if (self.morale < 500) {
                            self.chaseTicks = 0;
                            self.waitTimer = 1000;
                            self.setMode(30);
                        } else if (self.morale < 800) {
                            self.chaseTicks = 0;
                            self.waitTimer = 2000;
                            self.setMode(30);
                        } else {
                            self.decideAction();
                        }
                    }
                }
                break;
            }
            case 34: {
                UnitController self = this;
                // pathQueued is used up once, and morale is re-rolled between 300 and 1000.
                if (self.pathQueued) {
                    self.pathQueued = false;
                    self.morale = Game.randomRange(300, 1000);
                    self.updateTier();
                }
                int dx = self.target.posX - self.self.posX;
                int dy = self.target.posY - self.self.posY;
                int dist = Actor.approxMagnitude(dx, dy);
                if ((self.self.flags & 0x80000000) == 0x80000000) {
                    self.setMode(36);
                } else if (dist < engageRange) {
                    if (self.state[0] == 0) {
                        Actor nearestPickup = null;
                        Actor pickup = Actor.headObject;
                        while (pickup != null) {
                            // Only kind 7 actors whose item is between 0 and 8 are candidates.
                            if (pickup.kind == 7) {
                                int itemId = pickup.item;
                                if (itemId >= 0 && itemId < 9) {
                                    int pickupDist = Actor.approxMagnitude(
                                            pickup.posX - self.self.posX,
                                            pickup.posY - self.self.posY);
                                    // nearestDist is static and may hold an old value. It is only
                                    // trusted once nearestPickup is set, so the first match always wins
                                    // its comparison.
                                    if (nearestPickup == null || pickupDist < nearestDist) {
                                        nearestDist = pickupDist;
                                        nearestPickup = pickup;
                                    }
                                }
                            }
                            pickup = pickup.next;
                        }
                        self.pickupTarget = nearestPickup;
                        // The nearest pickup is used only if it is also within nearRange. Otherwise
                        // the attack continues in state 36.
                        if (self.pickupTarget != null && nearestDist < nearRange) {
                            self.setMode(35);
                        } else {
                            self.setMode(36);
                        }
                    } else {
                        // Mode 1 turns off the direction filter, so the search considers every
                        // cell in the box and window.
                        self.coverSearchMode = 1;
                        if (self.findCoverRoute()) {
                            self.setMode(32);
                        } else {
                            self.setMode(37);
                        }
                    }
                } else {
                    self.setState(0, null);
                }
                break;
            }
            case 35: {
                UnitController self = this;
                int dx = self.pickupTarget.posX - self.self.posX;
                int dy = self.pickupTarget.posY - self.self.posY;
                int dist = Actor.approxMagnitude(dx, dy);
                if (dist < 4096 || self.state[0] != 0) {
                    if (self.state[0] == 0) {
                        // The item is taken: a dropped weapon's item is the weapon less 1.
                        self.state[0] = (byte) (self.pickupTarget.item + 1);
                        self.pickupTarget.recycle();
                    }
                    // state[3] is set to 34 before switching, so 34 is the current state when
                    // setMode(42) runs.
                    self.state[3] = 34;
                    self.setMode(42);
                    self.chaseTicks = 0;
                } else {
                    self.setGoal(self.pickupTarget.posX, self.pickupTarget.posY);
                }
                break;
            }
            case 36: {
                holdFacingTarget();
                break;
            }
            case 37: {
                UnitController self = this;
                int dx = self.target.posX - self.self.posX;
                int dy = self.target.posY - self.self.posY;
                int dist = Actor.approxMagnitude(dx, dy);
                // A kind 6 target ends the pursuit even when it is in range.
                if (dist <= engageRange && self.target.kind != 6) {
                    // A path is recomputed only when modeTime has gone negative. Until then the
                    // attack continues.
                    if (self.modeTime < 0) {
                        if (self.findCoverRoute()) {
                            self.setMode(32);
                        } else {
                            self.setMode(42);
                            self.chaseTicks = 0;
                        }
                    } else {
                        self.holdFacingTarget();
                    }
                } else {
                    self.setMode(7);
                    self.clearAction();
                }
                break;
            }
            case 38: {
                UnitController self = this;
                self.inCombat = false;
                if (Game.player.kind == 2) {
                    self.setMode(39);
                } else if (self.target == null) {
                    self.setState(13, null);
                } else {
                    self.setMode(30);
                }
                break;
            }
            case 39: {
                chaseTarget();
                break;
            }
            case 40: {
                if (((Actor) null).kind != 6 && ((Actor) null).kind != 3 && Game.player != null) {
                    setGoal(((Actor) null).posX, ((Actor) null).posY);
                    if ((self.flags & 0x200000) == 0x200000 && self.blocker == null) {
                        setState(2, null);
                        ((Actor) null).kind = 3;
                        ((Actor) null).ctrl.setState(9, target);
                    }
                    break;
                }
                setMode(state[4]);
                break;
            }
            case 41: {
                // While paused, nothing in this state advances, including the cooldown.
                if (Game.paused) break;
                UnitController self = this;
                if (self.target.kind == 2 || self.target.kind == 3) {
                    self.setState(7, self.target);
                    break;
                }
                self.self.sprite.setFlip(0);
                // The cooldown counts down by the frame step and blocks everything below until it
                // is used up.
                if (self.cooldown > 0) {
                    self.cooldown -= Game.frameTime;
                    break;
                }
                if (self.followState == 4) {
                    break;
                }
                self.aimX = self.target.posX + self.offsetX;
                self.aimY = self.target.posY + self.offsetY;
                int dx = Math.abs(self.aimX - self.self.posX);
                int dy = Math.abs(self.aimY - self.self.posY);
                // The actor must be within 3840 of the aim point on both axes, checked separately,
                // before the attack chain starts. Otherwise it walks back.
                if (dx > 3840 || dy > 3840) {
                    self.setGoal(self.aimX, self.aimY);
                    break;
                }
                if (self.self.posX > self.target.posX) {
                    self.self.sprite.setFlip(2);
                } else {
                    self.self.sprite.setFlip(0);
                }
                // The chain runs 117, then 118, then 119, then back to 0. Each step moves on only
                // once the current sequence has finished.
                switch (Actor.actionOf(self.self)) {
                    case 117: {
                        if (self.self.sprite.isAnimDone()) {
                            // The chain is held at 117 until the level difference is at most 1 and
                            // followState is 1.
                            if (Math.abs(self.target.baseLevel - self.self.baseLevel) > 1
                                    || self.followState != 1) {
                                playAction(self, 117, self.self.direction, 1);
                            } else {
                                dx = self.aimX - self.self.posX;
                                dy = self.aimY - self.self.posY;
                                int d = Actor.approxMagnitude(dx, dy);
                                if (d > 3840
                                        || Math.abs(self.self.baseLevel - self.target.baseLevel) >= 2
                                        || !self.canReachTarget()) {
                                    self.aimX = self.target.posX + self.offsetX;
                                    self.aimY = self.target.posY + self.offsetY;
                                    self.setGoal(self.aimX, self.aimY);
                                } else {
                                    playAction(self, 118, self.self.direction, 1);
                                    // The actor snaps to the offset point as the 118 sequence
                                    // starts.
                                    self.self.posX = self.target.posX + self.offsetX;
                                    self.self.posY = self.target.posY + self.offsetY;
                                }
                            }
                        }
                        break;
                    }
                    case 118: {
                        if (self.self.sprite.isAnimDone()) {
                            playAction(self, 119, self.self.direction, 1);
                            dx = self.aimX - self.self.posX;
                            dy = self.aimY - self.self.posY;
                            int d = Actor.approxMagnitude(dx, dy);
                            // The hit check allows 7680, twice the 3840 allowed for starting the
                            // chain.
                            if (d <= 7680
                                    && Math.abs(self.self.baseLevel - self.target.baseLevel) < 2
                                    && self.canReachTarget()) {
                                // The struck actor is also made to target this actor back.
                                self.target.ctrl.dispatchAction(ACT_DEATH | 2 << 8, self.self);
                                self.target.ctrl.target = self.self;
                            }
                        }
                        break;
                    }
                    case 119: {
                        if (self.self.sprite.isAnimDone()) {
                            self.aimAt(self.target);
                            self.self.sprite.setFlip(0);
                            playAction(self, 0, self.self.direction, 1);
                        }
                        break;
                    }
                    default: {
                        self.self.speed = 0;
                        self.updateVelocity();
                        playAction(self, 117, self.self.direction, 1);
                        break;
                    }
                }
                // Movement is applied every tick that gets past the early exits above.
                Actor.isBlocked(self.self, true);
                break;
            }
            case 42: {
                UnitController self = this;
                if (self.state[0] == 0) {
                    self.setMode(34);
                    break;
                }
                // Up to a modeTime of 800 the actor stands facing the target. After that it
                // returns to the mode saved in state[4].
                if (self.modeTime <= 800) {
                    self.self.speed = 0;
                    self.updateVelocity();
                    int angle = self.headingTo(self.target.posX, self.target.posY);
                    self.self.direction = (byte) ((angle >> 2) & 3);
                    self.attackTarget(false);
                    break;
                }
                self.setMode(self.state[4]);
                break;
            }
            case 52: {
                UnitController self = this;
                // && binds tighter than ||, so this reads as: neither 175 nor 118, or the sequence
                // has finished.
                if (Actor.actionOf(self.self) != 175
                        && Actor.actionOf(self.self) != 118
                        || self.self.sprite.isAnimDone()) {
                    self.setAction(self.target, 41, 1);
                }
                break;
            }
            default:
                break;
        }
    }
    private static int maxSpeed = 87040;

    private boolean tryFindRoute(int cell, int tileX, int tileY, int fromX, int fromY, int refX, int refY) {
        int deltaY = refY - tileY;
        int deltaX = refX - tileX;
        // the cell needs an exit leading towards the reference point
        boolean open = false;
        int flags = gridFlags[cell] & 0xf;
        if (flags != 0) {
            if (deltaX < 0 && (flags & 4) != 0) {
                open = true;
            } else if (deltaX > 0 && (flags & 1) != 0) {
                open = true;
            } else if (deltaY < 0 && (flags & 2) != 0) {
                open = true;
            } else if (deltaY > 0 && (flags & 8) != 0) {
                open = true;
            }
        }
        if (!open) {
            return false;
        }
        int dist = Math.abs(fromX - tileX) + Math.abs(fromY - tileY);
        if (dist >= bestRouteDist) {
            return false;
        }
        if (Math.abs(deltaX) < 3 && Math.abs(deltaY) < 3) {
            return false;
        }
        // This moves self to the centre of the candidate cell in 8.8 fixed point and does not
        // restore it, even when the route is rejected. Origin 10 and tile 3 give (13*16+8)=216 px,
        // stored as 55296.
        this.self.posX = ((gridOriginX + tileX) << 4) + 8 << 8;
        this.self.posY = ((gridOriginY + tileY) << 4) + 8 << 8;
        boolean visibleToTarget = this.target.ctrl.canStepTo(this.self.posX + 128 >> 8, this.self.posY + 128 >> 8, true);
        boolean coveredByCar = findCoveringCar(this.target, this.self) != null;
        if (visibleToTarget && !coveredByCar) {
            return false;
        }
        pathFinder.findPath(fromX, fromY, tileX, tileY);
        int steps = pathFinder.getPathLength();
        if (steps > 0) {
            // bestRouteDist only shrinks, so later calls accept only candidates strictly closer to the
            // start than the best route so far.
            bestRouteDist = dist;
            pathLength = steps;
            if (pathXs.length < steps) {
                pathXs = new int[steps];
                pathYs = new int[steps];
            }
            int out = 0;
            // This copies the finder's path in reverse, so pathXs[0] holds getPathX(steps-1).
            // Entries past pathLength are left over from older, longer routes.
            while (--steps >= 0) {
                pathXs[out] = pathFinder.getPathX(steps);
                pathYs[out] = pathFinder.getPathY(steps);
                out++;
            }
            return true;
        }
        return false;
    }

    private void updateWaypoints(int pathIndex, boolean replaceLast) {
        if (replaceLast) {
            // This overwrites the last stored pair, so it needs at least one waypoint already
            // stored.
            waypointCount--;
        } else {
            // This reads as (waypointCount+1)*2 because + binds tighter than <<. Two stored points
            // need 6 ints. The array only grows, and each pair is x then y.
            int needed = waypointCount + 1 << 1;
            if (this.waypoints == null || this.waypoints.length < needed) {
                int[] old = this.waypoints;
                this.waypoints = new int[needed];
                if (old != null) {
                    int k = old.length;
                    while (--k >= 0) {
                        this.waypoints[k] = old[k];
                    }
                }
            }
        }
        // Waypoints are cell-centre pixels, not 8.8 fixed point. Origin 10 and path cell 3 give
        // 216.
        this.waypoints[waypointCount << 1] = (gridOriginX + pathXs[pathIndex] << 4) + 8;
        this.waypoints[(waypointCount << 1) + 1] = (gridOriginY + pathYs[pathIndex] << 4) + 8;
        waypointCount++;
    }

    final void updateGrid() {
        if (focusCar != null) {
            return;
        }
        if (pathFinder == null) {
            gridFlags = new byte[gridRows * gridCols];
            pathFinder = new PathFinder();
            pathFinder.setup(gridCols, gridRows, gridFlags);
        }
        int halfWidth = (gridCols >> 1);
        int maxX = Game.mapWidth - halfWidth;
        int halfHeight = (gridRows >> 1);
        int maxY = Game.mapHeight - halfHeight;
        final int tileIndex = Game.tileIndex(self.posX + 128 >> 8, self.posY + 128 >> 8);
        int tileRow = tileIndex / Game.mapWidth;
        int tileCol = tileIndex - tileRow * Game.mapWidth;
        int centreCol;
        if (tileCol < halfWidth) {
            centreCol = halfWidth;
        } else if (tileCol > maxX) {
            centreCol = maxX;
        } else {
            centreCol = tileCol;
        }
        int centreRow;
        if (tileRow < halfHeight) {
            centreRow = halfHeight;
        } else if (tileRow > maxY) {
            centreRow = maxY;
        } else {
            centreRow = tileRow;
        }
        // The window is centred on the unit's tile but clamped to stay inside the map. With 16
        // columns and a map width of 40, column 3 gives origin 0 and column 37 gives origin 24
        // (covering columns 24 to 39).
        gridOriginX = centreCol - (gridCols >> 1);
        gridOriginY = centreRow - (gridRows >> 1);
        int tileLevel = self.baseLevel;
        int i = 0;
        // low bits: open exits (1 right, 2 up, 4 left, 8 down); 0x20: not walkable
        for (int row = 0; row < gridRows; row++) {
            int baseIdx = gridOriginX + (gridOriginY + row) * Game.mapWidth;
            for (int col = 0; col < gridCols; col++) {
                int flag = 0;
                int idx = baseIdx + col;
                int tile = Game.tileAt(idx);
                // Masking with ~0xe0 clears bits 5 to 7 and keeps the level. The -225 used
                // elsewhere is the same mask.
                int level = tile & ~0xe0;
                // A cell is walkable only when the tile is of the walkable kind (160) or sits on
                // the unit's own level. Any other tile gets 0x20 with no exits.
                if (Game.isWalkable(tile) || level == tileLevel) {
                    if (neighbourCost(idx, level, 1, 0) != -1) {
                        flag = 1;
                    }
                    if (neighbourCost(idx, level, 0, -1) != -1) {
                        flag |= 0x2;
                    }
                    if (neighbourCost(idx, level, -1, 0) != -1) {
                        flag |= 0x4;
                    }
                    if (neighbourCost(idx, level, 0, 1) != -1) {
                        flag |= 0x8;
                    }
                } else {
                    flag = 0x20;
                }
                gridFlags[i++] = (byte) flag;
            }
        }
        int gridLeft = gridOriginX << 4 << 8;
        int gridTop = gridOriginY << 4 << 8;
        int gridRight = gridLeft + ((gridCols << 4) << 8);
        int gridBottom = gridTop + ((gridRows << 4) << 8);
        // mark cells covered by the footprint of every vehicle inside the grid with 0x40
        for (Actor head = Actor.headObject; head != null; head = head.next) {
            if (head.kind != 2) {
                continue;
            }
            if (!overlaps(head, gridLeft, gridTop, gridRight, gridBottom)) {
                continue;
            }
            UnitController ctrl = head.ctrl;
            // These are the corners in 8.8 fixed point for markLine. The copies below stay in
            // pixels for the inside test.
            int ix0 = ctrl.self.corners[0] << 8;
            int iy0 = ctrl.self.corners[1] << 8;
            int ix1 = ctrl.self.corners[2] << 8;
            int iy1 = ctrl.self.corners[3] << 8;
            int ix2 = ctrl.self.corners[4] << 8;
            int iy2 = ctrl.self.corners[5] << 8;
            int ix3 = ctrl.self.corners[6] << 8;
            int iy3 = ctrl.self.corners[7] << 8;
            int edgeX0 = ctrl.self.corners[0];
            int edgeY0 = ctrl.self.corners[1];
            int edgeX1 = ctrl.self.corners[2];
            int edgeY1 = ctrl.self.corners[3];
            int edgeX2 = ctrl.self.corners[4];
            int edgeY2 = ctrl.self.corners[5];
            int edgeX3 = ctrl.self.corners[6];
            int edgeY3 = ctrl.self.corners[7];
            // Each edge's normal is (-dy, dx). The inside test needs all four products to be
            // negative, which depends on the order in which the corners wind.
            int edgeAX = -(edgeY1 - edgeY0);
            int edgeAY = edgeX1 - edgeX0;
            int edgeBX = -(edgeY2 - edgeY1);
            int edgeBY = edgeX2 - edgeX1;
            int edgeCX = -(edgeY3 - edgeY2);
            int edgeCY = edgeX3 - edgeX2;
            int edgeDX = -(edgeY0 - edgeY3);
            int edgeDY = edgeX0 - edgeX3;
            int boxMinX = edgeX0;
            int boxMaxX = edgeX0;
            int boxMinY = edgeY0;
            int boxMaxY = edgeY0;
            int k = 2;
            while (k < 8) {
                int vx = ctrl.self.corners[k];
                int vy = ctrl.self.corners[k + 1];
                if (boxMinX > vx) {
                    boxMinX = vx;
                } else if (boxMaxX < vx) {
                    boxMaxX = vx;
                }
                if (boxMinY > vy) {
                    boxMinY = vy;
                } else if (boxMaxY < vy) {
                    boxMaxY = vy;
                }
                k += 2;
            }
            int endCol;
            int firstCol;
            if (Game.toTileX(boxMinX) - gridOriginX < 0) {
                firstCol = 0;
            } else if (Game.toTileX(boxMinX) - gridOriginX > gridCols) {
                firstCol = gridCols;
            } else {
                firstCol = Game.toTileX(boxMinX) - gridOriginX;
            }
            boolean aboveGrid = Game.toTileY(boxMinY) - gridOriginY < 0;
            int firstRow = aboveGrid ? 0 : Game.toTileY(boxMinY) - gridOriginY > gridRows ? gridRows : Game.toTileY(boxMinY) - gridOriginY;
            // The right and bottom limits are exclusive (+1), and every limit is clamped to
            // 0..gridCols or 0..gridRows so the loops stay inside gridFlags.
            int gridRight1 = Game.toTileX(boxMaxX) + 1 - gridOriginX;
            if (gridRight1 < 0) {
                endCol = 0;
            } else if (gridRight1 > gridCols) {
                endCol = gridCols;
            } else {
                endCol = gridRight1;
            }
            int endRow = Game.toTileY(boxMaxY) + 1 - gridOriginY;
            if (endRow < 0) {
                endRow = 0;
            } else if (endRow > gridRows) {
                endRow = gridRows;
            }
            // This is the pixel centre of the first covered cell. Each cell steps 16 px.
            int firstCellX = (gridOriginX + firstCol << 4) + 8;
            int cellY = (gridOriginY + firstRow << 4) + 8;
            int gridRow = firstRow;
            while (gridRow < endRow) {
                int cellX = firstCellX;
                int gridCol = firstCol;
                int gridIdx = gridRow * gridCols + gridCol;
                while (gridCol < endCol) {
                    // cell centre lies on the inner side of all four edges
                    boolean inside = 0 > (edgeAX * (cellX - edgeX0)) + (edgeAY * (cellY - edgeY0))
                            && 0 > (edgeBX * (cellX - edgeX1)) + (edgeBY * (cellY - edgeY1))
                            && 0 > (edgeCX * (cellX - edgeX2)) + (edgeCY * (cellY - edgeY2))
                            && 0 > (edgeDX * (cellX - edgeX3)) + (edgeDY * (cellY - edgeY3));
                    if (inside) {
                        gridFlags[gridIdx] |= 0x40;
                    }
                    gridCol++;
                    gridIdx++;
                    cellX += 16;
                }
                cellY += 16;
                gridRow++;
            }
            markLine(ix0, iy0, ix1, iy1);
            markLine(ix1, iy1, ix2, iy2);
            markLine(ix2, iy2, ix3, iy3);
            markLine(ix3, iy3, ix0, iy0);
        }
    }

    /**
     * The result is -1 when the move is impossible, otherwise 0 or 1. Columns are one index apart,
     * and rows are mapWidth apart.
     */
    private static int neighbourCost(int cell, int level, int dx, int dy) {
        int next;
        if (dx != 0) {
            next = cell + dx;
        } else if (dy < 0) {
            // Moving up needs the tile directly above to be higher than the current level. The
            // level is then compared with the tile three rows up.
            if ((Game.tileAt(cell - Game.mapWidth) & ~0xe0) <= level) {
                return -1;
            }
            // Only upward steps can run off the top of the map, which the next < 0 test catches.
            next = cell - Game.mapWidth * 3;
        } else if (Game.isSolid(Game.tileAt(cell))) {
            next = cell;
            cell -= Game.mapWidth;
            level = Game.tileAt(cell) & ~0xe0;
        } else {
            next = cell + Game.mapWidth;
            if (Game.isSolid(Game.tileAt(next))) {
                return -1;
            }
        }
        if (next < 0) {
            return -1;
        }
        int nextTile = Game.tileAt(next);
        int nextLevel = nextTile & ~0xe0;
        // The neighbour must be at least 2 levels above the current level to be reachable.
        if (nextLevel - 2 < level) {
            return -1;
        }
        if (Game.isSolid(nextTile) && dx != 0) {
            return -1;
        }
        int cellLevel = Game.tileAt(cell) & ~0xe0;
        if (nextLevel - 2 == cellLevel) {
            return 0;
        }
        if (dx != 0) {
            if ((Game.tileAt((cell + dx) - (Game.mapWidth << 1)) & ~0xe0) - 2 == cellLevel) {
                return 0;
            }
            return 1;
        }
        return 1;
    }

    private void chaseTarget() {
        if (this.target == null) {
            this.setState(0, null);
        } else {
            byte prevMode = this.state[3];
            // A random threshold from 1000 to 5000 decides when the unit stops chasing and
            // switches to mode 31.
            int limit = Game.randomRange(1000, 5000);
            if (this.idleCounter >= limit) {
                this.setMode(31);
                this.idleCounter = 0;
            } else {
                this.setMode(30);
                // Shifting by 2 and masking with 3 leaves a direction from 0 to 3.
                this.self.direction = (byte) (this.headingTo(this.target.posX, this.target.posY) >> 2 & 3);
                this.aimAt(this.target);
                playAction(this, 81 + (this.state[0] - 1), this.self.direction, 1);
                // A higher alertLevel waits longer before predicting. Level 2 waits until aimTime
                // reaches 250.
                if (this.aimTime >= 50 + 100 * this.alertLevel) {
                    this.predictTarget();
                    this.setMode(29);
                    this.cooldown = 1000;
                    this.aimTime = -1;
                } else {
                    // aimTime restarts only when the mode was 30 before this call and differs
                    // after setMode.
                    if (prevMode == 30) {
                        if (prevMode != this.state[3]) {
                            this.aimTime = 0;
                        }
                    }
                }
            }
        }
    }

    private int currentSpeed() {
        if (this.alertLevel > 4) {
            return minSpeed;
        } else {
            // This interpolates linearly from maxSpeed at level 0 to minSpeed at level 4. Level
            // 2 gives 87040-40960*2/4 = 66560. Multiplying before dividing keeps the quarters
            // exact.
            return maxSpeed - (maxSpeed - minSpeed) * this.alertLevel / 4;
        }
    }

    private void predictTarget() {
        int speed = this.currentSpeed();
        // The range is 1.5 times the speed. With a speed of 66560, the range is 99840, so the
        // offsets span 12480..24960 or 16640..33280.
        int range = speed + (speed >> 1);
        // The offset always puts the aim point on the unit's side of the target.
        if (this.target.posX - this.self.posX < 0) {
            this.aimX = this.target.posX + Game.randomRange(range / 8, range / 4);
        } else {
            this.aimX = this.target.posX - Game.randomRange(range / 6, range / 3);
        }

        if (this.target.posY - this.self.posY < 0) {
            this.aimY = this.target.posY + Game.randomRange(range / 6, range / 3);
        } else {
            this.aimY = this.target.posY - Game.randomRange(range / 8, range / 4);
        }

        int tile = Game.tileAt(Game.tileIndex(this.aimX + 128 >> 8, this.aimY + 128 >> 8));
        // If the aim tile is more than 2 levels above the unit's level, the unit aims straight at
        // the target instead.
        if (Math.abs(tile & -225) - this.self.baseLevel > 2) {
            this.aimX = this.target.posX;
            this.aimY = this.target.posY;
        }

    }

    private void notifySquads(int leaderSlot) {
        // followerSlots must hold at least 4 entries, and empty slots are skipped. The leader gets
        // followState 1 and the others get 2.
        for (int slot = 0; slot < 4; ++slot) {
            if (this.followerSlots[slot] != null) {
                if (slot == leaderSlot) {
                    this.followerSlots[slot].ctrl.followState = 1;
                } else {
                    this.followerSlots[slot].ctrl.followState = 2;
                }

                this.followerSlots[slot].ctrl.computeOffsets();
            }
        }

    }

    private void decideMove() {
        this.self.sprite.setFlip(0);
        // Key 11 or key 5 overrides any chase, but only while inputLock is 0.
        if (((Game.isKeyDown(11) || Game.isKeyDown(5)) && Game.inputLock == 0)) {
            this.state[16] = 0;
            this.animId = 0;
            this.animDir = -1;
            playAction(this, this.animId, this.self.direction, 1);
        } else if (this.target != null && this.target.health > 0) {
            // The distance is in 8.8 fixed point, and adding 128 before the shift rounds it to
            // whole pixels. Within 70 px the attack animation 114 plays.
            if (this.approxDistanceTo(this.target) + 128 >> 8 <= 70) {
                this.state[16] = 4;
                this.animId = 114;
                this.animDir = 1;
                this.timer = 0;
                playAction(this, this.animId, this.self.direction, 1);
                if (this.target.posX < this.self.posX) {
                    this.self.sprite.setFlip(2);
                } else {
                    this.self.sprite.setFlip(0);
                }

                int tileIdx = Game.tileIndex(this.self.posX + 128 >> 8, (this.target.posY + 128 >> 8) + 1);
                if ((Game.tileAt(tileIdx) & -225) == this.self.baseLevel || Game.isWalkable(Game.tileAt(tileIdx))) {
                    // 256 is one pixel in 8.8, so this snaps the unit to one pixel below the
                    // target.
                    this.self.posY = this.target.posY + 256;
                } else {
                    this.state[16] = 0;
                    this.animId = 0;
                    this.animDir = -1;
                    playAction(this, this.animId, this.self.direction, this.animDir);
                }

                this.tickBehavior();
            } else {
                int[] step = new int[]{0, 0};
                this.animId = 39;
                this.animDir = -1;
                this.faceTarget();
                // Direction 0 is right, 1 up, 2 left and 3 down, matching the exit bits in the
                // grid.
                if (this.self.direction == 2) {
                    step[0] = -1;
                }

                if (this.self.direction == 0) {
                    step[0] = 1;
                }

                if (this.self.direction == 1) {
                    step[1] = -1;
                }

                if (this.self.direction == 3) {
                    step[1] = 1;
                }

                this.walkTowards(step[0], step[1]);
                playAction(this, this.animId, this.self.direction, this.animDir);
            }
        } else {
            this.state[16] = 0;
            this.animId = 0;
            this.animDir = -1;
            playAction(this, this.animId, this.self.direction, this.animDir);
        }
    }

    private int tileIndex;

    // Runs one frame of the behaviour state machine selected by state[16].
    private void tickBehavior() {
        int holdTotal = 0;
        // comboCooldown runs down every frame except at combo step 3. It is clamped at 0, so "<= 0"
        // means expired.
        if (this.state[17] != 3) {
            comboCooldown -= Game.frameTime;
        }
        if (comboCooldown <= 0) {
            comboCooldown = 0;
        }
        if (this.target != null) {
            this.self.direction = (byte) (this.headingTo(this.target.posX, this.target.posY) / 4);
            // Targets with bit 0x20 whose controller state[3] is 7 are dropped, and behaviour
            // returns to idle.
            if ((this.target.flags & 0x20) == 32) {
                if (this.target.ctrl.state[3] == 7) {
                    this.target = null;
                    this.state[16] = 0;
                }
            }
        }
        switch (this.state[16]) {
            case 0: {
                this.state[17] = 0;
                if (Game.isKeyPressed(3) || Game.isKeyPressed(10)) {
                    if (this.followerSlots[2] != null) {
                        // notifySquads is called only when followerSlots holds an entry for that
                        // direction and self isn't already facing it.
                        if (this.self.direction != 2) {
                            this.notifySquads(2);
                        }
                    }
                    this.self.sprite.setFlip(0);
                    this.setState(0);
                }
                if (Game.isKeyPressed(4) || Game.isKeyPressed(12)) {
                    if (this.followerSlots[0] != null) {
                        if (this.self.direction != 0) {
                            this.notifySquads(0);
                        }
                    }
                    this.self.sprite.setFlip(0);
                    this.setState(0);
                }
                if (Game.isKeyPressed(1) || Game.isKeyPressed(8) || Game.isKeyPressed(2) || Game.isKeyPressed(14)) {
                    this.self.sprite.setFlip(0);
                    this.setState(0);
                }
                if (Game.isKeyPressed(11)) {
                    if (this.target != null) {
                        if (this.state[17] == 3) {
                            if (this.target.health > 0) {
                                if ((this.target.flags & 0x400) != 1024) {
                                    this.state[16] = 6;
                                    grabTimeout = 3000;
                                    break;
                                }
                            }
                        }
                    }
                }
                // holdTotal sums the hold times of keys 11 and 5. Below 10 with neither key
                // pressed, 117 plays and no attack starts.
                holdTotal = Game.keyHoldTime[11] + Game.keyHoldTime[5];
                if (!Game.isKeyPressed(11) && !Game.isKeyPressed(5) && holdTotal < 10) {
                    this.playAction(this, 117, this.self.direction, -1);
                } else {
                    repeatLimit = Game.randomRange(2, 6);
                    // Retarget when the target is self, missing, dead or in status 6.
                    if (this.target == this.self || this.target == null || this.target.health <= 0 || this.target.kind == 6) {
                        this.target = this.pickTarget(this.self, false, false);
                    }
                    if (this.target != null && this.target.ctrl.followState == 4) {
                        break;
                    }
                    // 30 counts as out of range, so the blocker is cleared when no distance is
                    // computed.
                    int blockerDistance = 30;
                    if (this.target == null) {
                        if (this.blocker != null) {
                            // + binds tighter than >>, so this is (dx + 128) >> 8, the offset
                            // rounded from 8-bit fixed point. For example, dx = 7808 gives 31. The
                            // result is compared with 30 as a range limit.
                            blockerDistance = approxMagnitude(this.blocker.posX - Game.player.posX + 128 >> 8, this.blocker.posY - Game.player.posY + 128 >> 8);
                        }
                        if (blockerDistance >= 30) {
                            this.blocker = null;
                        }
                    } else {
                        this.blocker = null;
                    }
                    if (this.target == null && this.blocker != null) {
                        if (blockerDistance < 30) {
                            this.attachToAnchor();
                            break;
                        }
                    }
                    if (this.target == null) {
                        // With no target, a tap (holdTotal ≤ 1) while inputLock is nonzero swings
                        // at nothing unless a movement key is pressed; otherwise 117 plays.
                        if (holdTotal <= 1 && Game.inputLock != 0) {
                            if (!Game.isKeyPressed(3) && !Game.isKeyPressed(10) && !Game.isKeyPressed(4) && !Game.isKeyPressed(12) && !Game.isKeyPressed(1) && !Game.isKeyPressed(8) && !Game.isKeyPressed(2)) {
                                if (!Game.isKeyPressed(14)) {
                                    this.state[16] = 1;
                                    comboCooldown = 500;
                                    this.animId = 118;
                                    this.animDir = 1;
                                    this.playAction(this, this.animId, this.self.direction, this.animDir);
                                    this.timer = 0;
                                    // state[16] is set to 1 first, so the nested call runs case 1
                                    // in this same frame. It also decrements comboCooldown again and
                                    // repeats the closing collision checks.
                                    this.tickBehavior();
                                }
                            }
                        } else {
                            this.playAction(this, 117, this.self.direction, -1);
                        }
                    } else {
                        // Targets more than 2 above self, or in status 2 or 3, are dropped, and
                        // following the leader or an empty swing is tried instead.
                        if (this.target.baseLevel > this.self.baseLevel + 2 || this.target.kind == 2 || this.target.kind == 3) {
                            this.target = null;
                            if (this.blocker != null) {
                                if (approxMagnitude(this.blocker.posX - Game.player.posX + 128 >> 8, this.blocker.posY - Game.player.posY + 128 >> 8) < 30) {
                                    this.attachToAnchor();
                                    break;
                                }
                            }
                            if (!Game.isKeyPressed(3) && !Game.isKeyPressed(10) && !Game.isKeyPressed(4) && !Game.isKeyPressed(12) && !Game.isKeyPressed(1) && !Game.isKeyPressed(8) && !Game.isKeyPressed(2)) {
                                if (!Game.isKeyPressed(14)) {
                                    this.state[16] = 1;
                                    comboCooldown = 500;
                                    this.animId = 118;
                                    this.animDir = 1;
                                    this.playAction(this, this.animId, this.self.direction, this.animDir);
                                    this.timer = 0;
                                    this.tickBehavior();
                                }
                            }
                            break;
                        } else {
                            // The distance is rounded from 8-bit fixed point. Up to 30 starts the
                            // combo, and up to 70 starts a dash at unmarked targets. Beyond that,
                            // a short hold swings at nothing and a long hold switches to case 8.
                            int targetDistance = (this.approxDistanceTo(this.target) + 128) >> 8;
                            if (targetDistance <= 30) {
                                if (Game.isKeyDown(11) || Game.isKeyDown(5)) {
                                    if (Game.inputLock == 0) {
                                        if (this.blocker != null) {
                                            if (this.target.ctrl.state[3] != 8) {
                                                if (this.target.ctrl.state[3] != 41) {
                                                    this.target = null;
                                                    this.attachToAnchor();
                                                    break;
                                                }
                                            }
                                        }
                                        if (!Game.isKeyPressed(3) && !Game.isKeyPressed(10) && !Game.isKeyPressed(4) && !Game.isKeyPressed(12) && !Game.isKeyPressed(1) && !Game.isKeyPressed(8) && !Game.isKeyPressed(2)) {
                                            if (!Game.isKeyPressed(14)) {
                                                // The tile is read in the attacker's column, one row
                                                // below the target's. Masking with ~0xe0 clears bits
                                                // 5 to 7, and the rest is compared with z as a
                                                // height.
                                                int tile = Game.tileAt(Game.tileIndex((this.self.posX + 128) >> 8, ((this.target.posY + 128) >> 8) + 1));
                                                this.state[16] = 1;
                                                comboCooldown = 500;
                                                // 0x400-marked targets start at step 6, animation
                                                // 136.
                                                if ((this.target.flags & 0x400) == 1024) {
                                                    this.state[17] = 6;
                                                    this.animId = 136;
                                                } else {
                                                    this.animId = 118;
                                                }
                                                this.playAction(this, this.animId, this.self.direction, 1);
                                                this.timer = 0;
                                                // The attacker is placed 6144 (24 units) on its own
                                                // side of the target, and returns to prevX when that
                                                // spot is blocked at its z.
                                                if (this.target.posX < this.self.posX) {
                                                    this.self.sprite.setFlip(2);
                                                    this.self.posX = this.target.posX + 12 * 512;
                                                    if (Game.isBlocked(((this.self.posX + 128) >> 8), ((this.self.posY + 128) >> 8), this.self.baseLevel, 2)) {
                                                        this.self.posX = this.self.homeX;
                                                    }
                                                } else {
                                                    this.self.sprite.setFlip(0);
                                                    this.self.posX = this.target.posX - 12 * 512;
                                                    if (Game.isBlocked(((this.self.posX + 128) >> 8), ((this.self.posY + 128) >> 8), this.self.baseLevel, 2)) {
                                                        this.self.posX = this.self.homeX;
                                                    }
                                                }
                                                // y is snapped to 256 below the target only when the
                                                // tile height is within 1 of the attacker's z, or
                                                // the tile is passable; otherwise the attack falls
                                                // back to idle.
                                                if (((tile & ~0xe0) >= this.self.baseLevel - 1 && (tile & ~0xe0) <= this.self.baseLevel + 1) || Game.isWalkable(tile)) {
                                                    this.self.posY = this.target.posY + 8 * 32;
                                                } else {
                                                    this.state[16] = 0;
                                                    this.animId = 0;
                                                    this.animDir = -1;
                                                    this.playAction(this, this.animId, this.self.direction, this.animDir);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (targetDistance <= 70 && (this.target.flags & 0x400) != 1024) {
                                if (Game.isKeyDown(11) || Game.isKeyDown(5)) {
                                    if (Game.inputLock == 0) {
                                        if (this.blocker != null) {
                                            if (this.target.ctrl.state[3] != 8) {
                                                if (this.target.ctrl.state[3] != 41) {
                                                    this.target = null;
                                                    this.attachToAnchor();
                                                    break;
                                                }
                                            }
                                        }
                                        if (!Game.isKeyPressed(3) && !Game.isKeyPressed(10) && !Game.isKeyPressed(4) && !Game.isKeyPressed(12) && !Game.isKeyPressed(1) && !Game.isKeyPressed(8) && !Game.isKeyPressed(2)) {
                                            if (!Game.isKeyPressed(14)) {
                                                this.state[16] = 4;
                                                this.animId = 114;
                                                this.animDir = 1;
                                                this.timer = 0;
                                                this.playAction(this, 114, this.self.direction, this.animDir);
                                                if (this.target.posX < this.self.posX) {
                                                    this.self.sprite.setFlip(2);
                                                } else {
                                                    this.self.sprite.setFlip(0);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (holdTotal < 10) {
                                this.target = null;
                                if (this.blocker != null) {
                                    if (approxMagnitude(this.blocker.posX - Game.player.posX + 128 >> 8, this.blocker.posY - Game.player.posY + 128 >> 8) < 30) {
                                        this.attachToAnchor();
                                        break;
                                    }
                                }
                                if (!Game.isKeyPressed(3) && !Game.isKeyPressed(10) && !Game.isKeyPressed(4) && !Game.isKeyPressed(12) && !Game.isKeyPressed(1) && !Game.isKeyPressed(8) && !Game.isKeyPressed(2)) {
                                    if (!Game.isKeyPressed(14)) {
                                        this.state[16] = 1;
                                        comboCooldown = 500;
                                        this.animId = 118;
                                        this.animDir = 1;
                                        this.playAction(this, this.animId, this.self.direction, this.animDir);
                                        this.timer = 0;
                                        this.tickBehavior();
                                    }
                                }
                            } else {
                                this.state[16] = 8;
                                this.animId = 39;
                                this.animDir = -1;
                                this.playAction(this, 39, this.self.direction, this.animDir);
                                this.tickBehavior();
                            }
                        }
                    }
                }
                Game.centerOn((this.self.posX + 128) >> 8, (this.self.posY + 128) >> 8);
                break;
            }
            case 1: {
                // targetHeld means the target's state[3] is 52. Once the target's sequence reaches
                // 118 the attacker returns to idle.
                boolean targetHeld = false;
                if (this.target != null) {
                    if (this.target.ctrl != null) {
                        if (this.target.ctrl.state[3] == 52) {
                            targetHeld = true;
                            if (Actor.actionOf(this.target) == 118) {
                                this.state[16] = 0;
                                this.attackQueued = false;
                                this.timer = 0;
                            }
                        }
                    }
                }
                // While the attacker's animation runs, timer stays 0 so the slot 0 wait counts
                // from its end. The target is turned to face the attacker and kept in state 16.
                if (!targetHeld && !this.self.sprite.isAnimDone()) {
                    this.timer = 0;
                    if (this.target != null) {
                        if (this.target.health > 0) {
                            this.target.ctrl.faceToward(this.self.posX, this.self.posY);
                            this.target.ctrl.setState(16, this.self);
                            this.target.ctrl.canFlee = true;
                        }
                    }
                }
                if (!targetHeld) {
                    if (this.state[17] == 4) {
                        if ((this.target.flags & 0x400) != 1024) {
                            if (this.target != null) {
                                if (this.target.health > 0) {
                                    this.state[16] = 6;
                                    grabTimeout = 3000;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (this.timer >= comboTable[this.state[17] * stride]) {
                    if (this.target != null && this.target.health > 0) {
                        int startX = this.self.posX;
                        updateCorners(this);
                        int push = 0;
                        if (this.state[17] == 3) {
                            if (this.target.posX < this.self.posX) {
                                push = -comboTable[(this.state[17] + 1) * stride + 2];
                            } else {
                                push = comboTable[(this.state[17] + 1) * stride + 2];
                            }
                            // The bounds are shifted by the next step's lunge (slot 2 of step + 1)
                            // only for this collision test, and shifted back below, so the restore
                            // must stay after blockedByMap. Bounds take push unscaled while x takes
                            // push << 8: push 6 moves x by 1536.
                            this.self.corners[0] += push;
                            this.self.corners[2] += push;
                            this.self.corners[4] += push;
                            this.self.corners[6] += push;
                        }
                        // A true result from blockedByMap is handled as a collision. x returns to its
                        // value from before updateCorners, and at step 3 it also moves back by push,
                        // away from the target.
                        if (blockedByMap(this.self, true)) {
                            this.self.posX = startX;
                            if (this.state[17] == 3) {
                                this.self.posX -= push << 8;
                            }
                        }
                        if (this.state[17] == 3) {
                            this.self.corners[0] -= push;
                            this.self.corners[2] -= push;
                            this.self.corners[4] -= push;
                            this.self.corners[6] -= push;
                        }
                        this.collidesWithTarget();
                        Game.centerOn((this.self.posX + 128) >> 8, (this.self.posY + 128) >> 8);
                        // The sprite offset is the rounded position minus the layout origin.
                        int tileX = (this.self.posX + 128) >> 8;
                        int layoutX = Sprite.mapInfo[0][13];
                        int tileY = (this.self.posY + 128) >> 8;
                        int layoutY = Sprite.scrollY();
                        int shiftX = tileX - layoutX;
                        int shiftY = tileY - layoutY;
                        Sprite sprite = this.self.sprite;
                        sprite.screenX = shiftX;
                        sprite.screenY = shiftY;
                        if ((this.target.flags & 0x3) != 3) {
                            if (this.target.ctrl.state[3] == 52) {
                                // 0x80000000 is the sign bit, so the masked value equals
                                // Integer.MIN_VALUE exactly when that bit is set.
                                if ((this.target.flags & 0x80000000) != Integer.MIN_VALUE) {
                                    this.playActionOf(this.target, 118, this.self.direction, 1);
                                    // The event packs ACT_DEATH (0xd) in the low byte with the low
                                    // byte of comboHitType above it; comboHitType 5 gives 0x50D.
                                    this.dispatchAction(ACT_DEATH | (Game.comboHitType & 0xff) << 8, this.target);
                                    this.state[16] = 0;
                                    this.attackQueued = false;
                                    this.timer = 0;
                                    // The attacker is thrown back at twice speeds[1], away from
                                    // the target's side, after the finishing hit on a held target.
                                    this.self.speed = this.speeds[1] << 1;
                                    this.self.velX = (this.self.speed / Game.speedDivisor);
                                    if (this.target != null && this.self.posX < this.target.posX) {
                                        this.self.velX = -(this.self.speed / Game.speedDivisor);
                                    }
                                    this.self.posX += this.self.velX * Game.frameTime;
                                    if (this.followerSlots[2] != null) {
                                        if (this.self.direction != 2) {
                                            this.notifySquads(2);
                                            break;
                                        }
                                    }
                                    if (this.followerSlots[0] != null && this.self.direction != 0) {
                                        this.notifySquads(0);
                                    }
                                    break;
                                }
                            }
                            // state[18] counts hits since the last hold. At repeatLimit the target
                            // is put into state 52, the held state tested at the start of this
                            // case, and the combo step and count restart at 0.
                            if (this.state[18] >= repeatLimit) {
                                repeatLimit = Game.randomRange(2, 6);
                                this.target.ctrl.setState(52, this.self);
                                this.playActionOf(this.target, 175, this.target.direction, 1);
                                this.state[17] = 0;
                                this.state[18] = 0;
                                targetHeld = true;
                                if (this.target.posX > this.self.posX) {
                                    this.target.sprite.setFlip(2);
                                } else {
                                    this.target.sprite.setFlip(0);
                                }
                            } else {
                                this.state[18]++;
                                this.target.ctrl.dispatchAction(ACT_DEATH | (Game.comboHitType & 0xff) << 8, this.self);
                            }
                            if (!Game.effectsDisabled) {
                                int effectDx = 0;
                                int effectDy = 0;
                                if (this.state[17] < 5 && this.target != null) {
                                    // The effect sits 2048 (8 units) toward the attacker's side
                                    // and 8192 (32 units) up. From step 5 on both offsets stay 0.
                                    effectDx = (this.self.posX - this.target.posX < 0 ? -1 : 1) << 11;
                                    effectDy = -8192;
                                }
                                if (this.target != null) {
                                    Game.spawnEffect(this.target.posX + effectDx, this.target.posY + effectDy, 16, 0, 0, -1);
                                }
                            }
                        }
                        // fearTimer restarts on step 0 and grows by slot 1 of each later step. The
                        // addition is skipped on the frame the target becomes held.
                        if (this.state[17] == 0) {
                            this.target.ctrl.fearTimer = 0;
                        }
                        if (!targetHeld) {
                            this.target.ctrl.fearTimer += comboTable[this.state[17] * stride + 1];
                        }
                        if (this.target != null) {
                            if (this.target.health > 0) {
                                if (!targetHeld) {
                                    this.target.ctrl.setState(16, this.self);
                                    // Step 4, or step 2 and up on sign-bit targets, marks the
                                    // target with 0x400. checkAlerts runs only if 0x800 is clear
                                    // at that moment.
                                    if (this.state[17] == 4 || ((this.target.flags & 0x80000000) == Integer.MIN_VALUE && this.state[17] >= 2)) {
                                        this.target.flags |= 0x400;
                                        if ((this.target.flags & 0x800) != 2048) {
                                            checkAlerts();
                                        }
                                    }
                                    this.timer = 0;
                                    this.target.ctrl.canFlee = true;
                                }
                            }
                        }
                        Game.playSound(1, 27, false);
                    } else {
                        // With no live target the hit becomes a forward step: −1 when facing
                        // direction 2, otherwise 1.
                        this.walkTowards(this.self.direction != 2 ? 1 : -1, 0);
                    }
                    this.state[16] = 2;
                    this.attackQueued = false;
                    // +1 selects the second animation of the step's triple.
                    this.animId = this.state[17] * 3 + 118 + 1;
                    this.animDir = 1;
                    this.timer = 0;
                    this.playAction(this, this.animId, this.self.direction, this.animDir);
                    if (this.target != null && !targetHeld) {
                        // Reaction by step: 0 → 15, 1 → 139 (15 on sign-bit targets), 2 → 140, 3 →
                        // 142, 4 → 144, 5 → 146. It is not played on 0x400-marked targets or past
                        // step 5.
                        int reaction = 15;
                        if (this.state[17] < 2) {
                            if (this.state[17] == 0) {
                                reaction = 15;
                            } else if ((this.target.flags & 0x80000000) == Integer.MIN_VALUE) {
                                reaction = 15;
                            } else {
                                reaction = 139;
                            }
                        } else {
                            reaction = 140 + ((this.state[17] - 2) << 1);
                        }
                        if ((this.target.flags & 0x400) != 1024 && this.state[17] <= 5) {
                            this.playActionOf(this.target, reaction, this.target.direction, 1);
                            // The index (direction << 2) << 1 is direction × 8, so direction 3
                            // reads element 24; only its sign is used. Flip 2 applies when that
                            // sign is not negative and the reaction is not 15.
                            if ((Game.dirVectors[(this.target.direction << 2) << 1] > 0 ? 1 : (Game.dirVectors[(this.target.direction << 2) << 1] == 0 ? 0 : -1)) >= 0 && reaction != 15) {
                                this.target.sprite.setFlip(2);
                            } else {
                                this.target.sprite.setFlip(0);
                            }
                        }
                    }
                }
                switch (this.state[17]) {
                    case 2: {
                        if (Math.abs(this.target.posX - this.self.posX) > 16 * 256) {
                            this.self.speed = this.speeds[1];
                            this.self.velX = (this.self.speed / Game.speedDivisor);
                            if (this.self.posX > this.target.posX) {
                                this.self.velX = -(this.self.speed / Game.speedDivisor);
                            }
                            this.self.posX += this.self.velX * Game.frameTime;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Attack input is buffered in attackQueued and consumed by case 3.
                if (Game.isKeyDown(11) || Game.isKeyDown(5)) {
                    if (Game.inputLock == 0) {
                        this.attackQueued = true;
                    }
                }
                // At step 1 a target that isn't held is carried along at speeds[1] when findCollisionOf
                // returns null.
                if (this.target == null || this.target.ctrl == null || this.target.ctrl.state[3] != 52) {
                    switch (this.state[17]) {
                        case 1: {
                            updateCornersOf(this.target);
                            if (this.findCollisionOf(this.target, Actor.headObject) == null) {
                                this.target.speed = this.speeds[1];
                                this.target.velX = (this.target.speed / Game.speedDivisor);
                                if (this.self.posX > this.target.posX) {
                                    this.target.velX = -(this.target.speed / Game.speedDivisor);
                                }
                                this.target.posX += this.target.velX * Game.frameTime;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // When the animation ends, a held target sends the attacker to idle; otherwise it
                // moves to case 3.
                if (this.self.sprite.isAnimDone()) {
                    if (this.target != null) {
                        if (this.target.ctrl != null) {
                            if (this.target.ctrl.state[3] == 52) {
                                this.state[16] = 0;
                                this.timer = 0;
                                break;
                            }
                        }
                    }
                    this.state[16] = 3;
                    this.timer = 0;
                }
                break;
            }
            case 3: {
                // Movement keys drop the combo to idle. There is no break, so the checks below
                // still run this frame.
                if (Game.isKeyPressed(3) || Game.isKeyPressed(10)) {
                    if (this.followerSlots[2] != null) {
                        if (this.self.direction != 2) {
                            this.notifySquads(2);
                        }
                    }
                    this.timer = 0;
                    this.state[17] = 0;
                    this.state[16] = 0;
                }
                if (Game.isKeyPressed(4) || Game.isKeyPressed(12)) {
                    if (this.followerSlots[0] != null) {
                        if (this.self.direction != 0) {
                            this.notifySquads(0);
                        }
                    }
                    this.timer = 0;
                    this.state[17] = 0;
                    this.state[16] = 0;
                }
                if (Game.isKeyPressed(1) || Game.isKeyPressed(8) || Game.isKeyPressed(2) || Game.isKeyPressed(14)) {
                    this.timer = 0;
                    this.state[17] = 0;
                    this.state[16] = 0;
                }
                // Key 11 at step 3 with a live, unmarked target switches to the grab chase in case
                // 6, with 3000 on the timeout.
                if (Game.isKeyPressed(11)) {
                    if (this.target != null) {
                        if (this.state[17] == 3) {
                            if (this.target.health > 0) {
                                if ((this.target.flags & 0x400) != 1024) {
                                    this.state[16] = 6;
                                    grabTimeout = 3000;
                                    break;
                                }
                            }
                        }
                    }
                }
                if ((Game.isKeyDown(11) || Game.isKeyDown(5) || this.attackQueued) && Game.inputLock == 0) {
                    // With the target gone or dead, idle resumes only once comboCooldown has run out.
                    if (this.target == null || this.target.health <= 0) {
                        if (comboCooldown <= 0) {
                            this.state[16] = 0;
                            this.state[17] = 0;
                        }
                        break;
                    }
                    // && binds tighter than ||, so the step advances when it is below 5, or below
                    // 7 while animId is 133 to 135, the triple of step 5. The same test runs again
                    // after the increment. From step 4 the count becomes 5, and the second test
                    // fails unless the animation is already in that triple, so control drops to
                    // the animation advance below.
                    if (this.animId >= 133 && this.animId < 136 && this.state[17] < 7 || this.state[17] < 5) {
                        this.state[17]++;
                    }
                    if (this.animId >= 133 && this.animId < 136 && this.state[17] < 7 || this.state[17] < 5) {
                        // Live sign-bit targets already marked 0x400 skip straight to step 5.
                        if ((this.target.flags & 0x80000000) == Integer.MIN_VALUE && (this.target.flags & 0x400) == 1024 && this.target.health > 0
                                && this.state[17] < 5) {
                            this.state[17] = 5;
                        }
                        this.state[16] = 1;
                        comboCooldown = 500;
                        this.animId = this.state[17] * 3 + 118;
                        this.animDir = 1;
                        this.timer = 0;
                        this.playAction(this, this.animId, this.self.direction, this.animDir);
                        if (this.target.posX < this.self.posX) {
                            // The lunge uses slot 2 of the new step, in unscaled units shifted by
                            // 8.
                            this.self.posX -= comboTable[this.state[17] * stride + 2] << 8;
                            this.self.sprite.setFlip(2);
                        } else {
                            this.self.posX += comboTable[this.state[17] * stride + 2] << 8;
                            this.self.sprite.setFlip(0);
                        }
                        Game.centerOn((this.self.posX + 128) >> 8, (this.self.posY + 128) >> 8);
                        break;
                    }
                }
                // Animation ids come in triples per combo step. 118 + 3 × step starts the step, +1
                // is the hit set in case 1, and +2 is the last. The listed values 120 to 138 are
                // the third of each triple for steps 0 to 6. Any other id is stepped forward once
                // slot 1 of the step's comboTable entry has elapsed; from step 5 on it advances at
                // once.
                if (this.animId != 120 && this.animId != 123 && this.animId != 126 && this.animId != 129 && this.animId != 132 && this.animId != 135 && this.animId != 138) {
                    if (this.state[17] < 5 && this.timer < comboTable[this.state[17] * stride + 1]) {
                        break;
                    }
                    this.animId++;
                    this.playAction(this, this.animId, this.self.direction, 1);
                    if (this.target != null) {
                        if (this.target.health > 0) {
                            if (this.target.ctrl.state[3] != 52) {
                                this.target.ctrl.setState(16, this.self);
                                this.target.ctrl.canFlee = true;
                            }
                        }
                    }
                    break;
                }
                // The combo ends only when the last animation has finished and comboCooldown has run
                // out.
                if (this.self.sprite.isAnimDone() && comboCooldown <= 0) {
                    this.timer = 0;
                    this.state[17] = 0;
                    this.state[16] = 0;
                }
                break;
            }
            case 4: {
                if (this.target == null) {
                    this.state[16] = 0;
                    break;
                }
                if (currentAction(this) == 116 && this.self.sprite.isAnimDone()) {
                    this.state[16] = 0;
                    if (this.target != null && (Game.tileAt(Game.tileIndex((this.self.posX + 128) >> 8, ((this.target.posY + 128) >> 8) + 1)) & ~0xe0) == this.self.baseLevel) {
                        this.self.posY = this.target.posY + 8 * 32;
                    }
                    break;
                }
                // timer is held at 0 through the wind-up, so the 250 count starts when 115 is
                // launched.
                if (currentAction(this) == 114) {
                    this.timer = 0;
                    if (this.self.sprite.isAnimDone()) {
                        this.targetX2 = this.target.posX;
                        this.targetY2 = this.target.posY;
                        // The velocity spreads the gap over 250 frame-time units, matching the 250
                        // on timer before the hit is resolved. A gap of 25600 gives 102 per unit.
                        // Integer division gives 0 for gaps under 250.
                        this.self.velX = (this.targetX2 - this.self.posX) / 250;
                        this.self.velY = (this.targetY2 - this.self.posY) / 250;
                        this.timer = 0;
                        this.playAction(this, 115, this.self.direction, 1);
                        break;
                    }
                } else if (this.timer >= 250) {
                    // The dash hit lands only within 60 rounded units of distance.
                    if (this.target != null && this.target.health > 0 && (this.approxDistanceTo(this.target) + 128) >> 8 < 60) {
                        if ((this.target.flags & 0x3) != 3) {
                            // Same packing as the combo hit, with dashHitType in the second byte.
                            this.target.ctrl.dispatchAction(ACT_DEATH | (Game.dashHitType & 0xff) << 8, this.self);
                            if (!Game.effectsDisabled) {
                                int side = (this.self.posX - this.target.posX < 0 ? -1 : 1);
                                Game.spawnEffect(this.target.posX + (side << 11), this.target.posY - 8192, 16, 0, 0, -1);
                            }
                        }
                        this.target.ctrl.fearTimer = 500;
                        if (this.target.health > 0) {
                            int oldX = this.target.posX;
                            if (this.self.velX < 0) {
                                // The target is moved 6144 (24 units) past the attacker in the
                                // direction of travel, and put back at oldX when isBlocked reports a
                                // collision.
                                this.target.posX = this.self.posX - 12 * 512;
                            } else {
                                this.target.posX = this.self.posX + 12 * 512;
                            }
                            updateCornersOf(this.target);
                            if (Actor.isBlocked(this.target, true)) {
                                this.target.posX = oldX;
                            }
                            this.target.updateBoundsPosition();
                            this.target.ctrl.setState(16, this.self);
                            this.timer = 0;
                            this.target.ctrl.canFlee = true;
                            Game.playSound(1, 27, false);
                        }
                    }
                    this.playAction(this, 116, this.self.direction, 1);
                    break;
                }
                if (currentAction(this) == 115) {
                    this.self.posX += this.self.velX * Game.frameTime;
                    this.self.posY += this.self.velY * Game.frameTime;
                    updateCorners(this);
                    Actor hit;
                    if ((hit = this.findCollision(this, Actor.headObject, true)) != null && hit != this.target || blockedByMap(this.self, true)) {
                        this.state[16] = 0;
                    }
                }
                Game.centerOn((this.self.posX + 128) >> 8, (this.self.posY + 128) >> 8);
                break;
            }
            case 6: {
                // grabTimeout is static and shared with case 7; it is set to 3000 on entry. On expiry
                // the target is given followState 1.
                grabTimeout -= Game.frameTime;
                if (grabTimeout <= 0) {
                    grabTimeout = 0;
                    this.state[16] = 0;
                    this.target.ctrl.followState = 1;
                    break;
                }
                int grabDistance = 0;
                if (this.target != null) {
                    grabDistance = approxMagnitude(this.target.posX - Game.player.posX + 128 >> 8, this.target.posY - Game.player.posY + 128 >> 8);
                }
                // Within 15 units the target is grabbed. followState 4 on it is what the idle case
                // checks to leave an already grabbed target alone.
                if (this.target != null && grabDistance <= 15) {
                    this.grabbedTarget = this.target;
                    this.state[16] = 14;
                    this.grabbedTarget.ctrl.followState = 4;
                    this.playAction(this, 159, this.self.direction, 1);
                    if (this.grabbedTarget.posX > this.self.posX) {
                        // The attacker is placed 3840 (15 units) on its own side of the grabbed
                        // target.
                        this.self.posX = this.grabbedTarget.posX - 15 * 256;
                    } else {
                        this.self.posX = this.grabbedTarget.posX + 15 * 256;
                    }
                } else {
                    this.aimX = this.target.posX;
                    this.aimY = this.target.posY;
                    this.self.speed = this.speeds[1];
                    // The angle is rounded from 8-bit fixed point. vy takes cos(quarterTurn −
                    // angle) so both components come from the same angle, each scaled by speed /
                    // speedDivisor.
                    this.self.angle = (Actor.angleOf(this.aimX - this.self.posX, this.aimY - this.self.posY) + 128) >> 8;
                    this.self.velX = (Game.cos(this.self.angle) * (this.self.speed / Game.speedDivisor));
                    this.self.velY = Game.cos((Game.quarterTurn - this.self.angle)) * (this.self.speed / Game.speedDivisor);
                    this.self.direction = (byte) (angleToDirection(this.self.angle) / 4);
                    this.update();
                    this.playAction(this, 39, this.self.direction, -1);
                    this.updateCamera();
                }
                break;
            }
            case 7: {
                grabTimeout -= Game.frameTime;
                if (grabTimeout <= 0) {
                    grabTimeout = 0;
                    this.state[16] = 0;
                    this.grabbedTarget.ctrl.followState = 1;
                    break;
                }
                updateCornersOf(this.grabbedTarget);
                this.findCollisionOf(this.grabbedTarget, Actor.headObject);
                this.grabbedTarget.refreshBounds();
                this.grabbedTarget.ctrl.followTarget.refreshBounds();
                if (boxesOverlap(this.grabbedTarget, this.grabbedTarget.ctrl.followTarget, true)) {
                    this.grabbedTarget.posX = this.self.posX -= this.self.velX * Game.frameTime;
                    this.grabbedTarget.posY = this.self.posY -= this.self.velY * Game.frameTime;
                    if (this.grabbedTarget.ctrl.followTarget.posX > this.self.posX) {
                        this.self.sprite.setFlip(0);
                        this.grabbedTarget.sprite.setFlip(0);
                    } else {
                        this.self.sprite.setFlip(2);
                        this.grabbedTarget.sprite.setFlip(2);
                    }
                    this.playAction(this, 163, this.self.direction, 1);
                    this.state[16] = 12;
                    Actor.playAction(this.grabbedTarget, 164, this.self.direction, 1);
                    this.grabbedTarget.ctrl.dispatchAction(21, this.grabbedTarget);
                } else {
                    this.self.speed = this.speeds[1] << 3;
                    int dist = Game.vectorLength(this.grabbedTarget.ctrl.followTarget.posX - this.self.posX, this.grabbedTarget.ctrl.followTarget.posY - this.self.posY);
                    this.self.velX = (this.grabbedTarget.ctrl.followTarget.posX - this.self.posX) * this.self.speed / Game.speedDivisor / dist;
                    this.self.velY = (this.grabbedTarget.ctrl.followTarget.posY - this.self.posY) * this.self.speed / Game.speedDivisor / dist;
                    this.self.posX += this.self.velX * Game.frameTime;
                    this.target.posX = this.self.posX;
                    this.self.posY += this.self.velY * Game.frameTime;
                    this.target.posY = this.self.posY;
                }
                break;
            }
            case 8: {
                this.decideMove();
                break;
            }
            case 9: {
                if (!this.self.sprite.isAnimDone()) {
                    this.timer = 0;
                }
                // The wait is the end of the animation plus slot 0 of the current step.
                if (this.timer >= comboTable[this.state[17] * stride]) {
                    if (Game.isZoneDisabled(this.blocker.zone)) {
                        this.state[16] = 0;
                        this.blocker = null;
                        this.setState(0);
                    } else {
                        this.aimAt(this.blocker);
                        this.attackQueued = false;
                        this.state[16] = 0;
                        this.animId = 0;
                        this.animDir = -1;
                        this.playAction(this, this.animId, this.self.direction, -1);
                        this.timer = 0;
                    }
                }
                break;
            }
            case 11: {
                switch (currentAction(this)) {
                    case 171: {
                        // drawPlayerOverlay, overlayFrame and overlayAnim are set every frame while 171
                        // plays. They are reset together when it finishes, with the last two at −1.
                        drawPlayerOverlay = true;
                        overlayFrame = this.self.sprite.animFrame;
                        overlayAnim = 641;
                        if (this.self.sprite.isAnimDone()) {
                            this.state[16] = 0;
                            drawPlayerOverlay = false;
                            overlayFrame = -1;
                            overlayAnim = -1;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 12: {
                switch (currentAction(this)) {
                    case 163: {
                        if (this.self.sprite.isAnimDone()) {
                            this.state[16] = 0;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 13: {
                switch (currentAction(this)) {
                    case 166: {
                        if (this.self.sprite.isAnimDone()) {
                            this.state[16] = 0;
                            // A half turn of the four directions: 1 becomes 3, 2 becomes 0.
                            this.self.direction = (byte) ((this.self.direction + 2) % 4);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 14: {
                switch (currentAction(this)) {
                    case 159: {
                        if (this.self.sprite.isAnimDone()) {
                            Actor.playAction(this.self, 121, this.self.direction, 1);
                            // The partner comes from the slot opposite the target's followSlot:
                            // followSlot 1 reads slot 3.
                            this.grabbedTarget.ctrl.followTarget = this.followerSlots[(this.grabbedTarget.ctrl.followSlot + 2) % 4];
                            if (this.grabbedTarget.ctrl.followTarget != null) {
                                int followDistance = approxMagnitude(this.grabbedTarget.ctrl.followTarget.posX - Game.player.posX + 128 >> 8, this.grabbedTarget.ctrl.followTarget.posY - Game.player.posY + 128 >> 8);
                                // Within 112 units the hand-off goes to case 13, and the partner
                                // is frozen with followState 4 and scriptSlot −1. Otherwise, and
                                // also when the slot is empty, case 11 follows.
                                if (followDistance <= 112) {
                                    Actor.playAction(this.grabbedTarget, 167, this.grabbedTarget.direction, 1);
                                    this.grabbedTarget.ctrl.dispatchAction(17, this.grabbedTarget);
                                    this.playAction(this, 166, this.self.direction, 1);
                                    this.state[16] = 13;
                                    this.grabbedTarget.ctrl.followTarget.ctrl.followState = 4;
                                    this.grabbedTarget.ctrl.followTarget.scriptSlot = -1;
                                } else {
                                    Actor.playAction(this.grabbedTarget, 173, this.grabbedTarget.direction, 1);
                                    this.playAction(this, 171, this.self.direction, 1);
                                    this.grabbedTarget.ctrl.dispatchAction(16, this.grabbedTarget);
                                    this.state[16] = 11;
                                }
                            } else {
                                Actor.playAction(this.grabbedTarget, 173, this.grabbedTarget.direction, 1);
                                this.playAction(this, 171, this.self.direction, 1);
                                this.grabbedTarget.ctrl.dispatchAction(16, this.grabbedTarget);
                                this.state[16] = 11;
                            }
                        } else if (this.self.sprite.animFrame == 1) {
                            Actor.playAction(this.grabbedTarget, 160, this.grabbedTarget.direction, 1);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        if (this.target != null) {
            // In states 1 to 3 the attacker is kept 256 (one unit) below the target's y. A height
            // gap of 2 or more cancels to idle animation 0.
            if (this.state[16] == 1 || this.state[16] == 2 || this.state[16] == 3) {
                if (Math.abs(this.self.baseLevel - this.target.baseLevel) < 2) {
                    this.self.posY = this.target.posY + 8 * 32;
                } else {
                    this.state[16] = 0;
                    this.animId = 0;
                    this.animDir = -1;
                    this.playAction(this, this.animId, this.self.direction, -1);
                }
            }
        }
        // After all movement, a collision reported by blockedByMap restores the attacker's previous x,
        // y and z. isBlocked does the same for the target. Only the attacker re-centres the camera.
        updateCorners(this);
        if (blockedByMap(this.self, false)) {
            this.self.posX = this.self.homeX;
            this.self.posY = this.self.homeY;
            this.self.baseLevel = this.self.homeLevel;
            Game.centerOn((this.self.posX + 128) >> 8, (this.self.posY + 128) >> 8);
        }
        if (this.target != null && Actor.isBlocked(this.target, false)) {
            this.target.posX = this.target.homeX;
            this.target.posY = this.target.homeY;
            this.target.baseLevel = this.target.homeLevel;
        }
    }
    static Actor reserveActor;
    private int velX;
    private int velY;
    private int swayTime;
    private int swayDuration;
    // Current sway offsets
    int swayX;
    int swayY;

    // Places this unit beside its anchor and plays the anchor's animation
    private void attachToAnchor() {
        anchor.attach(self);
        state[16] = 9;
        animId = anchor.riderAnimId();
        animDir = 1;
        playAction(this, animId, self.direction, animDir);
        if (anchor.posX < self.posX) {
            self.sprite.setFlip(2);
            // Positions carry 8 fraction bits: 6144 puts the unit 24 whole units beside the
            // anchor, and "+ 128 >> 8" rounds to the nearest tile. If that spot is blocked, the
            // unit keeps its previous x.
            self.posX = anchor.posX + 6144;
            if (Game.isBlocked(self.posX + 128 >> 8, self.posY + 128 >> 8, self.baseLevel, 2)) {
                self.posX = self.homeX;
            }
        } else {
            self.sprite.setFlip(0);
            self.posX = anchor.posX - 6144;
            if (Game.isBlocked(self.posX + 128 >> 8, self.posY + 128 >> 8, self.baseLevel, 2)) {
                self.posX = self.homeX;
            }
        }
        int tile = Game.tileAt(Game.tileIndex(self.posX + 128 >> 8, (anchor.posY + 128 >> 8) + 1));
        // The tile info with bits 0xe0 cleared is compared with baseLevel. On that level, or on a
        // blocking tile, the unit goes one tile (256) below the anchor.
        if ((tile & ~0xe0) == self.baseLevel || Game.isWalkable(tile)) {
            self.posY = anchor.posY + 256;
        }
        timer = 0;
        resetMovement();
        Game.markTile(self.posX + 128 >> 8, self.posY + 128 >> 8);
    }

    private void connect2() {
        fleePlayer();
    }

    public static void resetStats() {
        alertIdleTime = 0;
        Game.alertLevel = 0;
        hitEncounters = 0;
        encounterCount = 0;
        Game.alertNotice = -1;
        for (int i = 0; i < stageEncounters.length; i++) {
            stageEncounters[i] = stageHits[i] = 0;
        }
    }

    public static void advanceStage() {
        if (Game.alertsDisabled) {
            return;
        }
        if (Game.alertMode == 0) {
            return;
        }
        if (Game.alertLevel == 5) {
            return;
        }
        // The stage never rises past 5 here.
        Game.playSound(2, 45, false);
        setStage(Game.alertLevel + 1);
    }

    public static void decayCounters(boolean force) {
        // At stage 5 the counters drop only when forced. Stages 0 and 1 clear a counter outright;
        // higher stages subtract a fixed step and clamp at zero.
        if (Game.alertLevel > 4 && !force) {
            return;
        }
        if (Game.alertLevel > 4) {
            encounterCount -= 6;
        } else if (Game.alertLevel > 3) {
            encounterCount -= 5;
        } else if (Game.alertLevel > 2) {
            encounterCount -= 4;
        } else if (Game.alertLevel > 1) {
            encounterCount -= 3;
        } else
            encounterCount = 0;
        if (encounterCount <= 0) {
            encounterCount = 0;
        }
        if (Game.alertLevel > 4) {
            hitEncounters -= 9;
        } else if (Game.alertLevel > 3) {
            hitEncounters -= 7;
        } else if (Game.alertLevel > 2) {
            hitEncounters -= 5;
        } else if (Game.alertLevel > 1) {
            hitEncounters -= 3;
        } else
            hitEncounters = 0;

        if (hitEncounters <= 0) {
            hitEncounters = 0;
        }
        // Lowers the stage by one. alertSource is cleared only when the stage was already 0.
        if (--Game.alertLevel < 0) {
            Game.alertLevel = 0;
            Game.alertSource = -1;
        }
        alertIdleTime = 0;
    }

    public static void setStage(int stage) {
        if (Game.alertsDisabled) {
            return;
        }
        if (Game.alertMode == 0) {
            return;
        }
        if (stage > Game.alertLevel) {
            // alertNotice is reset only when the stage rises.
            Game.alertNotice = 0;
        }
        // stage indexes the six-entry per-stage counters, so it must be 0..5.
        stageHits[stage] = 0;
        stageEncounters[stage] = 0;
        Game.alertLevel = stage;
        alertIdleTime = 0;
    }

    // Advances the idle timer and lowers the alert stage once nobody is engaged
    public static void updateTimers() {
        if (Game.alertFrozen == true) {
            return;
        }
        if (Game.alertCleared == true) {
            Game.alertLevel = 0;
            return;
        }
        // Stage 5 never decays here; only a forced decayCounters lowers it.
        if (Game.alertLevel > 4) {
            Game.enemiesEngaged = true;
            return;
        }
        alertIdleTime += Game.frameTime;
        // After 8333 idle time, fading starts. At 10000 the stage drops by one, and decayCounters
        // restarts the timer.
        if (alertIdleTime > 8333) {
            if (Game.alertFading == false) {
                Game.alertFading = true;
            }
        }
        Game.enemiesEngaged = false;
        // Any living, in-range actor with flag 0x20 that is not kind 2 counts as engaged and keeps
        // the stage up.
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            if ((a.flags & 0x20) == 32) {
                if (a.kind != 2) {
                    if (a.ctrl.isTooFar() || a.health <= 0) {
                    } else {
                        alertIdleTime = 0;
                        Game.alertFading = false;
                        Game.enemiesEngaged = true;
                        return;
                    }
                }
            }
        }
        if (alertIdleTime < 10000) {
            return;
        }
        Game.alertFading = false;
        decayCounters(false);
    }

    private boolean isTooFar() {
        int dist = Actor.approxMagnitude(Game.player.posX - self.posX, Game.player.posY - self.posY);
        switch (Game.alertLevel) {
            case 0:
            case 1:
                // Distances use the same 1/256 units: 30720, 40960, 51200 and 61440 are 120, 160,
                // 200 and 240 whole units. Being far counts only when the unit is also not
                // visible. Alert levels outside 0..5 fall to default and report false.
                if (dist > 30720 && !Game.isOnScreen(this)) {
                    return true;
                }
                if (!canReachUnit(Game.player)) {
                    return true;
                }
                break;
            case 2:
                if (dist > 40960 && !Game.isOnScreen(this)) {
                    return true;
                }
                if (!canReachUnit(Game.player)) {
                    return true;
                }
                break;
            case 3:
                if (dist > 51200 && !Game.isOnScreen(this)) {
                    return true;
                }
                if (!canReachUnit(Game.player)) {
                    return true;
                }
                break;
            case 4:
            case 5:
                if (dist > 61440 && !Game.isOnScreen(this)) {
                    return true;
                }
                if (!canReachUnit(Game.player)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Records a combat encounter and raises the alert stage once the counters
     * pass their thresholds.
     *
     * @param hit true if the encounter was a hit
     */
    public static void recordHit(boolean hit) {
        // stageEncounters and stageHits are indexed by the current stage, which must stay 0..5.
        stageEncounters[Game.alertLevel]++;
        encounterCount++;
        if (!hit) {
            // Thresholds are tested highest first, so one call can jump several stages: a 19th
            // miss at stage 1 goes straight to 5. This method only ever raises the stage. Hits
            // need fewer (3, 5, 7, 9) than misses (4, 8, 13, 19).
            if (encounterCount >= 19 && Game.alertLevel < 5) {
                setStage(5);
                return;
            } else {
                if (encounterCount >= 13 && Game.alertLevel < 4) {
                    setStage(4);
                    return;
                } else {
                    if (encounterCount >= 8 && Game.alertLevel < 3) {
                        setStage(3);
                        return;
                    } else {
                        if (encounterCount >= 4 && Game.alertLevel < 2) {
                            setStage(2);
                            return;
                        } else {
                            if (encounterCount > 0 && Game.alertLevel <= 0) {
                                setStage(1);
                            }
                        }
                    }
                }
            }
        } else {
            stageHits[Game.alertLevel]++;
            hitEncounters++;
            if (hitEncounters >= 9 && Game.alertLevel < 5) {
                setStage(5);
                return;
            } else {
                if (hitEncounters >= 7 && Game.alertLevel < 4) {
                    setStage(4);
                    return;
                } else {
                    if (hitEncounters >= 5 && Game.alertLevel < 3) {
                        setStage(3);
                        return;
                    } else {
                        if (hitEncounters >= 3 && Game.alertLevel < 2) {
                            setStage(2);
                            return;
                        } else {
                            if (hitEncounters > 0 && Game.alertLevel <= 0) {
                                setStage(1);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    // True when too many units already chase the player, or the player is too far or unreachable
    private boolean cannotEngage() {
        // Starts at 1 to count this unit. Chasers are kind 4 units with flag 0x20 in state 9. The
        // allowed counts are 2, 4, 6 and 10 by stage.
        int count = 1;
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            if (a.kind != 4 || a == self) {
                continue;
            }
            if ((a.flags & 0x20) == 32 && a.ctrl.state[3] == 9) {
                count++;
            }
        }
        int dist = Actor.approxMagnitude(Game.player.posX - self.posX, Game.player.posY - self.posY);
        switch (Game.alertLevel) {
            case 0:
            case 1:
                if (count > 2 || (dist > 30720 && !Game.isOnScreen(this))) {
                    return true;
                }
                if (!canReachUnit(Game.player)) {
                    return true;
                }
                break;
            case 2:
                if (count > 4 || (dist > 40960 && !Game.isOnScreen(this))) {
                    return true;
                }
                if (!canReachUnit(Game.player)) {
                    return true;
                }
                break;
            case 3:
                if (count > 6 || (dist > 51200 && !Game.isOnScreen(this))) {
                    return true;
                }
                if (!canReachUnit(Game.player)) {
                    return true;
                }
                break;
            case 4:
            case 5:
                if (count > 10 || (dist > 61440 && !Game.isOnScreen(this))) {
                    return true;
                }
                if (!canReachUnit(Game.player)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Does nothing at stage 0. Otherwise it switches to state 9 aimed at the player when cannotEngage
     * is false, and returns true only then.
     */
    private boolean tryEngage() {
        if (Game.alertLevel == 0) {
            return false;
        } else {
            if (cannotEngage()) {
                return false;
            } else {
                setState(9, Game.player);
                return true;
            }
        }
    }

    // Returns the closest valid target, or null
    final Actor findNearestTarget() {
        if (Game.targetingLocked) {
            return null;
        }
        // Only actors closer than 32768 (128 whole units) qualify. dist > 0 skips any actor at
        // exactly this position, including self.
        int bestDist = 32768;
        Actor best = null;
        Actor excluded = null;
        if (Game.missionType == 422) {
            excluded = Game.driver;
        }
        // When set, only actors carrying flag 0x4000 qualify
        int markedOnly = 0;
        // When set, actors carrying flag 0x20 are skipped
        int skipFlagged = 0;
        if (Game.missionIndex != -1 && (Game.missionType == 313 || Game.missionType == 420)
                && (Game.missionFlags & 2) == 2) {
            skipFlagged = 1;
        }
        if (Game.missionIndex != -1 && (Game.missionType == 313 || Game.missionType == 420 || Game.missionType == 391
                || Game.missionType == 345 || Game.missionType == 347 || Game.missionType == 312
                || Game.missionType == 314 || Game.missionType == 417 || Game.missionType == 356
                || Game.missionType == 355 || Game.missionType == 367)
                && ((Game.missionFlags & 2) == 2 || Game.missionType == 347 || Game.missionType == 367
                        || Game.missionType == 417 || Game.missionType == 314)
                && Game.aiming) {
            markedOnly = 1;
        }
        // The marked-only filter applies to the player alone.
        if (self != Game.player) {
            markedOnly = 0;
        }
        for (Actor a = Actor.headObject; a != null; a = a.next) {
            if (excluded != a && (a.kind == 2 || a.kind == 3) && (a.flags & 4) != 4 && a.health > 0
                    && (Game.missionIndex == -1 || Game.freeAim)
                    && Math.abs(a.baseLevel - self.baseLevel) < (a.ctrl.isBoat() ? 6 : 2)
                    && isClearTo(a.posX + 128 >> 8, a.posY + 128 >> 8)
                    && (skipFlagged == 0 || (a.flags & 0x20) != 32)
                    && (Game.missionIndex == -1 || Game.slotType(Game.missionIndex) != 1
                            || (Game.missionFlags & 0x200 & ~2) != 0 || !a.ctrl.isFalling())) {
                int dist = Actor.approxMagnitude(a.posX - self.posX, a.posY - self.posY);
                if (!a.ctrl.isBoat() || dist <= 12288) {
                    // With item 352, the driver wins at once if within range, even over nearer
                    // actors.
                    if (Game.missionType == 352 && dist <= 32768 && a == Game.driver) {
                        return a;
                    }
                    if (dist > 0 && dist < bestDist && (markedOnly == 0 || (a.flags & 0x4000) == 16384)) {
                        bestDist = dist;
                        best = a;
                    }
                }
            }
        }
        return best;
    }

    private void cancelCapture() {
        setState(0);
        captureProgress = 0;
        captureTarget = null;
    }

    public final void drawCaptureBar() {
        if (captureProgress <= 0) {
            return;
        }
        int x = (self.posX + 128 >> 8) - Sprite.mapInfo[0][13];
        int y = (self.posY + 128 >> 8) - Sprite.scrollY();
        int color;
        int textId;
        // captureTarget must be set whenever captureProgress is positive; cancelCapture clears both.
        // Yellow (0xFFFF00) marks kind 3, green (0x00FF00) everything else.
        if (captureTarget.kind == 3) {
            color = 16776960;
            textId = 4346;
        } else {
            color = 65280;
            textId = 4345;
        }
        Game.drawProgress(captureProgress, x, y, color, textId);
    }

    private int computeTurnLimit() {
        short base = carStats[carType][0];
        int value = base * 3 / 2 + (Math.abs(velX + velY) << 8) / 724 & 0xffff;
        // accelTable holds three entries per carType, and the third caps the result. & 0xffff
        // binds looser than +, so the mask applies to the whole sum.
        int result = accelTable[carType * 3 + 2] < value ? accelTable[carType * 3 + 2] : value;
        if (state[11] == -1) {
            // Cuts the result to two thirds, e.g. 300 to 200.
            result = (result << 1) / 3;
        }
        return result;
    }

    // Interpolates between two table values by the current speed
    private int computeTurnRate() {
        short fast = carStats[carType][2];
        short slow = carStats[carType][3];
        short limit = stepSpeeds[carType][6];
        int speed = self.speed;
        if (speed < 0) {
            limit = stepSpeeds[carType][0];
        }
        // Runs from fast at speed == limit down to slow at speed 0. Example: fast 40, slow 20,
        // limit 100, speed 50 gives (50 << 8) / 100 = 128, then (128 * 20 + 128) >> 8 = 10, so 30.
        // A zero limit would divide by zero.
        return fast - ((limit - speed << 8) / limit * (fast - slow) + 128 >> 8);
    }

    // Convert a full-circle angle (0-255) to a 16-direction index (0-15)
    public static int angleToDirection(int angle) {
        // Directions count down as the angle grows, each spanning 16 steps centred on its
        // multiple: angle 0 gives 0, 8 gives 15, 240 gives 1.
        return Math.min(16 - angle / 16, 16 - (angle + 8) / 16) & 15;
    }

    /**
     * Maps a 16-direction index back to an angle, (256 - 16 * i) & 255, the reverse of
     * angleToDirection: 0 gives 0, 1 gives 240, 4 gives 192.
     */
    public static int snapAngle(int direction) {
        int scaled = -(((direction << 4) - 256 & 255) << 8);
        int lower = scaled + 128 >> 8;
        int upper = lower + 1;
        int snapped;
        if (scaled - (lower << 8) > (upper << 8) - scaled) {
            snapped = upper;
        } else {
            snapped = lower;
        }
        return snapped & 255;
    }

    private static void blockInputs(int duration) {
        blockedInputs = 255;
        inputBlockTime = duration;
    }

    // Advances the sway offsets; they fade out as swayTime runs down
    public final void updateSway() {
        if (swayTime <= 0) {
            return;
        }
        // Both offsets shrink linearly to zero as swayTime runs down. swayDuration is set together
        // with swayTime in startSway, so it is nonzero here.
        swayX = (Game.cos(swayPhase) * swayAmpX + 128 >> 8) * swayTime / swayDuration;
        int phase = -swayPhase & 0xff;
        swayY = (Game.cos(Game.quarterTurn - phase) * swayAmpY + 128 >> 8) * swayTime / swayDuration;
        // The phase moves 81 steps per update and wraps within 0-255.
        swayPhase += 81;
        swayPhase &= 0xff;
        swayTime -= Game.frameTime;
    }

    // Splits the strength into the two sway axes by facing direction and starts swaying
    private void startSway(int strength, int sideStrength) {
        int ampX;
        switch (self.direction) {
            case 0:
            case 8:
                ampX = strength;
                strength = sideStrength;
                break;
            case 1:
            case 7:
            case 9:
            case 15:
                ampX = strength * 3 / 4;
                strength /= 4;
                break;
            case 2:
            case 6:
            case 10:
            case 14:
                // Both axes get half the strength.
                ampX = strength /= 2;
                break;
            case 3:
            case 5:
            case 11:
            case 13:
                ampX = strength / 4;
                strength = strength * 3 / 4;
                break;
            // Directions 4 and 12 land here: sideStrength goes to X and the full strength stays on
            // Y.
            default:
                ampX = sideStrength;
                break;
        }
        // The speed term is divided by the top speed before the shift, so it adds whole multiples
        // of 256. Example: speed 512 with a top speed of 512 gives 275 * 512 / 256 = 550, then 550
        // / 512 = 1, so 225 + 256 = 481. The result is never zero.
        int duration = 225 + ((275 * self.speed + 128 >> 8) / stepSpeeds[carType][6] << 8);
        swayAmpX = ampX;
        swayAmpY = strength;
        swayDuration = duration;
        swayTime = duration;
        swayPhase = Game.randomRange(0, 256);
        self.fillHitBoxes();
        Game.addEffectAt(self.boundX[0] + self.boundW[0] + 2048, self.boundY[1]);
        Game.addEffectAt(self.boundX[0] - 2048, self.boundY[1]);
    }

    public final boolean isIdle() {
        return (this.self.kind == 2 || this.self.kind == 3) && (this.carType == 0 || this.carType == 9
                || this.carType == 10);
    }

    public final boolean isBoat() {
        return (this.self.kind == 2 || this.self.kind == 3) && this.carType == 12;
    }

    public final boolean isFalling() {
        return (this.self.kind == 2 || this.self.kind == 3) && this.carType == 11;
    }

    public final boolean isJumping() {
        return (this.self.kind == 2 || this.self.kind == 3) && this.carType == 13;
    }

    public final boolean isCasting() {
        return (this.self.kind == 2 || this.self.kind == 3) && this.carType == 14;
    }

    public final boolean isAttacking() {
        return (this.self.kind == 2 || this.self.kind == 3) && this.carType == 2;
    }

    public final boolean isDefending() {
        return (this.self.kind == 2 || this.self.kind == 3) && this.carType == 6;
    }

    private boolean isMoving() {
        return (this.self.kind == 2 || this.self.kind == 3) && (this.carType == 0 || this.carType == 1
                || this.carType == 3 || this.carType == 4 ||
                this.carType == 5 || this.carType == 7 || this.carType == 8 || this.carType == 9
                || this.carType == 10);
    }

    public final void restoreHealth() {
        // health and maxHealth start equal, at 100 times column 8 of carStats for the current
        // car type.
        this.self.health = this.self.maxHealth = (short) (100 * carStats[this.carType][8]);
    }

    /**
     * Folds weapons 2 and 3 into 1, and 5 into 4, giving the Game.ammo index.
     */
    public static int ammoIndex(int weapon) {
        if (weapon == 2 || weapon == 3) {
            weapon = 1;
        }
        return weapon == 5 ? 4 : weapon;
    }

    private void drawAndTick() {
        if (Game.player != this.self || !Game.holdAnimations || this.animId < 81) {
            playAction(this, this.animId, this.self.direction, this.animDir);
        }
        // cooldownTicks is static, so it drops by frameTime once for every unit ticked in a frame.
        cooldownTicks -= Game.frameTime;
        if (this.self == Game.player) {
            updateCamera();
        }
    }

    private void updateCamera() {
        Game.refreshView();
        Sprite sprite = this.self.sprite;
        int x = (this.self.posX + 128 >> 8) - Sprite.mapInfo[0][13];
        int y = (this.self.posY + 128 >> 8) - Sprite.scrollY();
        sprite.screenX = x;
        sprite.screenY = y;
    }

    private void handleInput(int[] step) {
        this.applyDirection(step, false);
    }

    private void applyDirection(int[] step, boolean freshPress) {
        if (!freshPress && (Game.isKeyDown(3) || Game.isKeyDown(10))
                || freshPress && (Game.isKeyPressed(3) || Game.isKeyPressed(10))) {
            if (this.followerSlots[2] != null) {
                this.notifySquads(2);
            }
            step[0] = -1;
            this.self.direction = 2;
        }
        if (!freshPress && (Game.isKeyDown(4) || Game.isKeyDown(12))
                || freshPress && (Game.isKeyPressed(4) || Game.isKeyPressed(12))) {
            step[0] = 1;
            if (this.followerSlots[0] != null) {
                this.notifySquads(0);
            }
            self.direction = 0;
        }
        if (Game.isKeyDown(1) || Game.isKeyDown(8)) {
            step[1] = -1;
            self.direction = 1;
        }
        if (Game.isKeyDown(2) || Game.isKeyDown(14)) {
            step[1] = 1;
            self.direction = 3;
        }
        if (Game.isKeyDown(7)) {
            step[0] = -1;
            step[1] = -1;
            self.direction = 1;
        }
        if (Game.isKeyDown(9)) {
            step[0] = 1;
            step[1] = -1;
            self.direction = 1;
        }
        if (Game.isKeyDown(13)) {
            step[0] = -1;
            step[1] = 1;
            self.direction = 3;
        }
        if (Game.isKeyDown(15)) {
            step[0] = 1;
            step[1] = 1;
            self.direction = 3;
        }
        // Second pass over the diagonals. On the first frame both axes are set, diagonalHeld is still
        // false and the facing swings from the vertical to the side direction. On later frames
        // diagonalHeld is true and the vertical facing from the first pass stays.
        if (Game.isKeyDown(7)) {
            step[0] = -1;
            step[1] = -1;
            if (!diagonalHeld) {
                if (self.direction == 1) {
                    self.direction = 2;
                } else {
                    self.direction = 1;
                }
            }
        }
        if (Game.isKeyDown(9)) {
            step[0] = 1;
            step[1] = -1;
            if (!diagonalHeld) {
                if (self.direction == 1) {
                    self.direction = 0;
                } else {
                    self.direction = 1;
                }
            }
        }
        if (Game.isKeyDown(13)) {
            step[0] = -1;
            step[1] = 1;
            if (!diagonalHeld) {
                if (self.direction == 3) {
                    self.direction = 2;
                } else {
                    self.direction = 3;
                }
            }
        }
        if (Game.isKeyDown(15)) {
            step[0] = 1;
            step[1] = 1;
            if (!diagonalHeld) {
                if (self.direction == 3) {
                    self.direction = 0;
                } else {
                    self.direction = 3;
                }
            }
        }
        // diagonalHeld is static, so it is shared by every unit that calls this.
        if (step[0] == 0 || step[1] == 0) {
            diagonalHeld = false;
        } else {
            diagonalHeld = true;
        }
    }

    // Renders the left half of a filled ellipse into pix as a translucent shadow mask
    private static void makeShadow(Image img, Graphics g, int[] pix,
            int width, int height) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        g.fillArc(0, 0, width, height, 0, 360);
        // Reads only the left half of the ellipse, so pix must hold at least width / 2 * height
        // values. Pixels left white become fully transparent; all others become translucent black.
        img.getRGB(pix, 0, width / 2, 0, 0, width / 2, height);
        for (int i = 0; i < pix.length; i++) {
            if (pix[i] != 0xffffffff) {
                pix[i] = 0x88000000;
            } else {
                pix[i] = 0xffffff;
            }
        }
    }

    public static void loadShadows() {
        shadows[0] = null;
        shadows[1] = null;
        shadows[2] = null;

        Image offImg;
        Graphics offG;
        int width = 18;
        int height = 12;

        // 108 values fit the largest half-shadow, 9 by 12. The smaller shadows reuse the same
        // buffer and image.
        int[] pixelBuffer = new int[(width * height) >> 1];
        offImg = Image.createImage(width, height);
        offG = offImg.getGraphics();
        makeShadow(offImg, offG, pixelBuffer, width, height);
        shadows[0] = Image.createRGBImage(pixelBuffer, width / 2, height,
                true);

        makeShadow(offImg, offG, pixelBuffer, width - 2, height - 1);
        shadows[1] = Image.createRGBImage(pixelBuffer, (width - 2) / 2, height - 1,
                true);

        makeShadow(offImg, offG, pixelBuffer, width - 4, height - 2);
        shadows[2] = Image.createRGBImage(pixelBuffer, (width - 4) / 2, height - 2,
                true);
    }

    private static void drawStatusBar(int x, int y, UnitController unit) {
        if ((unit.self.flags & 0x800000) != 8388608 && (unit.self.flags & 0x1000) != 4096) {
            boolean enemyAttack = Game.missionIndex != -1 && (unit.self.flags & 0x800) == 2048
                    && (unit.self.flags & 0x800000) != 8388608
                    && (unit.self.flags & 0x1000) != 4096
                    && (Game.missionType == 356 || Game.missionType == 355 || Game.missionType == 307
                            || Game.missionType == 361);
            if (Game.player.ctrl.target == unit.self
                    || Game.player.ctrl.aimTarget == unit.self
                    || (unit.target == Game.player
                            && unit.state[3] == 9)
                    || (unit.aimTarget == Game.player
                            && unit.state[3] == 9)
                    || unit.isActiveState(false)
                    || (unit.self.flags & 0x20000000) != 0
                    || enemyAttack) {
                Model model = Game.iconModels[16];
                // maxHealth must be nonzero. restoreHealth sets health and maxHealth to the same
                // value, so this starts at 100.
                int percent = unit.self.health * 100 / unit.self.maxHealth;
                model.drawFrameAt(Game.graphics, 156, x, y, 0, 0, 0);
                model.getFrameBounds(155, 0, Actor.clipBounds, 0);
                int barWidth = Actor.clipBounds[2] - Actor.clipBounds[0];
                // Hides barWidth - barWidth * percent / 80 on the left, so from 80 percent up the
                // bar shows full. Example: barWidth 40 at 50 percent hides 40 - 25 = 15.
                int clipX = barWidth - barWidth * percent / 80 + x + Actor.clipBounds[0];
                int clipY = y + Actor.clipBounds[1];
                int clipHeight = Actor.clipBounds[3] - Actor.clipBounds[1];
                Game.setClip(Game.graphics, clipX, clipY, barWidth << 1, clipHeight);
                if (unit.hitStun > 0) {
                    model.drawFrameAt(Game.graphics, 154, x, y, 0, 0, 0);
                } else if ((unit.self.flags & 0x20000000) == 0 && !enemyAttack && (unit.self.flags & 0x20) == 0) {
                    model.drawFrameAt(Game.graphics, 187, x, y, 0, 0, 0);
                } else {
                    model.drawFrameAt(Game.graphics, 155, x, y, 0, 0, 0);
                }
                Game.setClip(Game.graphics, 0, 0, Game.screenWidth, Game.screenHeight);
            }
        }
    }

    private static void drawShadow(int x, int y, UnitController unit, int size) {
        if (unit.self.sprite.animIndex < 0) {
            return;
        }

        int left = x - shadows[size].getWidth();
        int top = y - shadows[size].getHeight() / 2;
        unit.shadowWidth = shadows[size].getWidth();
        unit.shadowHalfHeight = shadows[size].getHeight() / 2;

        Model model = unit.self.sprite.model;
        int frame = model.frameIndex(unit.self.sprite.animIndex, unit.self.sprite.animFrame);
        int attachId = -1;
        int[] pos = null;
        if (unit.self.dead) {
            Game.pointCount = model.pointCount(frame);
            pos = Game.pointCount > 0 ? model.getPoints(frame, Game.pointBuf) : null;
        }
        if (pos != null) {
            int count = Game.pointCount;
            for (int i = 0; i < count; i++) {
                // Attach points come in pairs of an id and a value. The first pair whose value is
                // 0 is drawn in place of the shadow. Only dead units look them up.
                if (pos[(i << 1) + 1] == 0) {
                    attachId = pos[i << 1];
                    break;
                }
            }
        }
        if (attachId < 0) {
            Game.drawImage(shadows[size], shadows[size].getWidth(), shadows[size].getHeight(), 0, left, top);
            Game.drawImage(shadows[size], shadows[size].getWidth(), shadows[size].getHeight(), 2, x, top);
            return;
        }
        int index = model.animStart[unit.self.sprite.animIndex] + unit.self.sprite.animFrame;
        Game.models[67].drawFrameAt(Game.graphics, attachId, x, y, model.flipFlags[index], 0, 0);
    }
    private static int gridCount;
    private int lastParticle;

    // Picks one of the 16 direction steps for a unit facing the given side, from the offset to its target.
    public static int directionFor(int side, int dx, int dy) {
        switch (side) {
            case 0:
                if (Math.abs(dy) > Math.abs(dx >> 2)) {
                    if (dy > 0) {
                        return 14;
                    }
                    return 2;
                }
                return 0;
            case 1:
                if (Math.abs(dx) > Math.abs(dy >> 2)) {
                    if (dx > 0) {
                        return 2;
                    }
                    return 6;
                }
                return 4;
            case 2:
                if (Math.abs(dy) > Math.abs(dx >> 2)) {
                    if (dy > 0) {
                        return 10;
                    }
                    return 6;
                }
                return 8;
            case 3:
                if (Math.abs(dx) > Math.abs(dy >> 2)) {
                    if (dx > 0) {
                        return 14;
                    }
                    return 10;
                }
                return 12;
            default:
                return -1;
        }
    }

    private void refreshAnimation() {
        setAnimation(false);
    }

    private void setAnimation(boolean alternate) {
        int dx = 0;
        int dy = 0;
        this.animId = 89;
        this.animDir = 1;
        if (this.aimTarget != null) {
            dx = this.aimTarget.posX - this.self.posX;
            dy = this.aimTarget.posY - this.self.posY;
            aimAt(this.aimTarget);
        }
        // With no target, dx and dy stay 0, so the unit takes the side's straight-ahead step (0,
        // 4, 8 or 12).
        this.self.aimDirection = directionFor(this.self.direction, dx, dy);
        // Slots below 9 offset the base 89 by slot - 1. Slot 3 gives 91.
        if (this.state[0] < 9) {
            this.animId += this.state[0] - 1;
        }
        int ammo = Game.ammo[ammoIndex(this.state[0])];
        // Only the player unit switches to the 81-based set, or the 97-based set when alternate is
        // set, for the current slot.
        if (this.self == Game.player
                && (Game.charging || this.timer < Game.weaponStat(this.state[0], 4) / 2 && this.state[0] != 4 && this.state[0] != 5 && this.state[0] != 3 || mode == 8 || ammo <= 0)) {
            if (alternate) {
                this.animId = 97 + (this.state[0] - 1);
                return;
            }
            this.animId = 81 + (this.state[0] - 1);
        }
    }

    /**
     * Each Game.ammo entry packs a count in the high 16 bits and a charge level in the low 16
     * bits.
     */
    private void decayCharge() {
        if (!Game.charging) {
            return;
        }
        // Nothing changes when the count is zero, but charging is still cleared below.
        if ((Game.ammo[ammoIndex(this.state[0])] & -65536) != 0) {
            Game.ammo[ammoIndex(this.state[0])] &= -65536;
            // A partial charge is scaled by the share of charge time used. With weapon stats 7 = 100
            // and 5 = 20 and timer = 10, the level is 50. This branch returns with charging and
            // timer left as they were.
            if (this.timer <= Game.weaponStat(this.state[0], 5)) {
                Game.ammo[ammoIndex(this.state[0])] |= (Game.weaponStat(this.state[0], 7) * this.timer) / Game.weaponStat(this.state[0], 5);
                return;
            } else {
                // Past the full charge time, one unit of the count is used up and the low half is
                // set to the full level, weapon stat 7.
                Game.ammo[ammoIndex(this.state[0])] = ((Game.ammo[ammoIndex(this.state[0])] >> 16) - 1) << 16;
                Game.ammo[ammoIndex(this.state[0])] |= Game.weaponStat(this.state[0], 7);
            }
        }
        Game.charging = false;
        this.timer = 0;
    }

    // Moves the camera ahead of the unit: towards its target if it has one, else along the heading.
    private void moveCameraAhead(int heading) {
        int quadrant = 0;
        // Positions are fixed point with 8 fractional bits. Adding 128 rounds to the nearest whole
        // unit, so posX = 640 (2.5) gives 3.
        int centerX = (this.self.posX + 128) >> 8;
        int centerY = (this.self.posY + 128) >> 8;
        int lookX = Game.viewW / 3;
        int lookY = Game.viewH / 4;
        Game.outOfRange = false;
        if (this.aimTarget == null) {
            // Heading / 2 gives 8 sectors of 45 degrees. The look-ahead is a third of the view
            // width and a quarter of its height.
            switch (heading / 2) {
                case 0:
                    centerX += lookX;
                    break;
                case 1:
                    centerX += lookX;
                    centerY -= lookY;
                    break;
                case 2:
                    centerY -= lookY;
                    break;
                case 3:
                    centerX -= lookX;
                    centerY -= lookY;
                    break;
                case 4:
                    centerX -= lookX;
                    break;
                case 5:
                    centerX -= lookX;
                    centerY += lookY;
                    break;
                case 6:
                    centerY += lookY;
                    break;
                case 7:
                    centerX += lookX;
                    centerY += lookY;
                    break;
            }
        } else {
            int dx = this.aimTarget.posX - this.self.posX;
            int dy = this.aimTarget.posY - this.self.posY;
            int angle = headingTo(this.aimTarget.posX, this.aimTarget.posY);
            // The shift grows with the distance to the target but is capped at a quarter of the
            // view width. The vertical shift is capped at a fifth of the view height.
            int shiftX = Game.viewW / 4 < Math.abs(((2 * ((dx + 128) >> 8)) * lookX) / Game.viewW) ? Game.viewW / 4 : Math.abs(((2 * ((dx + 128) >> 8)) * lookX) / Game.viewW);
            int shiftY = Game.viewH / 5 < Math.abs(((2 * ((dy + 128) >> 8)) * lookY) / Game.viewH) ? Game.viewH / 5 : Math.abs(((2 * ((dy + 128) >> 8)) * lookY) / Game.viewH);
            // An inactive unit, or a target more than a view height away (in fixed point), centres
            // the camera on the unit and returns without calling refresh.
            if (!Game.isOnScreen(this.aimTarget) || !Game.isOnScreen(this.self) || Actor.approxMagnitude(dx, dy) > (Game.viewH << 8)) {
                Game.outOfRange = true;
                Game.centerOn((this.self.posX + 128) >> 8, (this.self.posY + 128) >> 8);
                return;
            }
            // This is three quarters of the view width in fixed-point units.
            int limit = (Game.viewW << 8) - ((Game.viewW << 8) >> 2);
            if (!Game.isInsideView(this.self, Game.viewW >> 3) || dx > limit) {
                shiftX = 0;
                shiftY = 0;
            }
            // Angles 3 to 6, 7 to 10 and 11 to 14 map to quadrants 1 to 3. Everything else,
            // including 0 to 2 and 15, stays in quadrant 0.
            if (angle <= 6 && angle > 2) {
                quadrant = 1;
            } else if (angle <= 10 && angle > 6) {
                quadrant = 2;
            } else if (angle <= 14 && angle > 10) {
                quadrant = 3;
            }
            // forcedDirection gets the same steps as directionFor, but ties (>=) go to the diagonal
            // here.
            switch (quadrant) {
                case 0:
                    if (Math.abs(dy) >= Math.abs(dx >> 2)) {
                        if (dy >= 0) {
                            centerX += shiftX;
                            centerY += shiftY;
                            forcedDirection = 14;
                            break;
                        } else {
                            centerX += shiftX;
                            centerY -= shiftY;
                            forcedDirection = 2;
                            break;
                        }
                    } else {
                        centerX += shiftX;
                        forcedDirection = 0;
                        break;
                    }
                case 1:
                    if (Math.abs(dx) >= Math.abs(dy >> 2)) {
                        if (dx > 0) {
                            centerX += shiftX;
                            centerY -= shiftY;
                            forcedDirection = 2;
                            break;
                        } else {
                            centerX -= shiftX;
                            centerY -= shiftY;
                            forcedDirection = 6;
                            break;
                        }
                    } else {
                        centerY -= shiftY;
                        forcedDirection = 4;
                        break;
                    }
                case 2:
                    if (Math.abs(dy) >= Math.abs(dx >> 2)) {
                        if (dy >= 0) {
                            centerX -= shiftX;
                            centerY += shiftY;
                            forcedDirection = 10;
                            break;
                        } else {
                            centerX -= shiftX;
                            centerY -= shiftY;
                            forcedDirection = 6;
                            break;
                        }
                    } else {
                        centerX -= shiftX;
                        forcedDirection = 8;
                        break;
                    }
                case 3:
                    if (Math.abs(dx) >= Math.abs(dy >> 2)) {
                        if (dx > 0) {
                            centerX += shiftX;
                            centerY += shiftY;
                            forcedDirection = 14;
                            break;
                        } else {
                            centerX -= shiftX;
                            centerY += shiftY;
                            forcedDirection = 10;
                            break;
                        }
                    } else {
                        centerY += shiftY;
                        forcedDirection = 12;
                        break;
                    }
                default:
                    break;
            }
        }
        Game.centerOn(centerX, centerY);
        Game.refreshView();
    }

    public final void resetParticles() {
        lastParticle = -1;
        gridCount = 0;
        // Only the 20 rows are allocated; each row starts as null.
        particles = new int[20][];
    }

    public final void getBounds(int[] bounds) {
        fillBounds(bounds);
    }

    // Fills the four corner points (x, y pairs) of the current frame, in screen units.
    private void fillBounds(int[] bounds) {
        int[] offsets;
        Model model = Game.models[42];
        int frameCount = model.pointCount(this.self.frame);
        Game.pointCount = frameCount;
        if (frameCount <= 0 || (offsets = model.getPoints(this.self.frame, Game.pointBuf)) == null) {
            return;
        }
        bounds[0] = ((this.self.posX + 128) >> 8) + offsets[0];
        bounds[1] = ((this.self.posY + 128) >> 8) + offsets[1];
        bounds[2] = ((this.self.posX + 128) >> 8) + offsets[2];
        bounds[3] = ((this.self.posY + 128) >> 8) + offsets[3];
        bounds[4] = ((this.self.posX + 128) >> 8) + offsets[4];
        bounds[5] = ((this.self.posY + 128) >> 8) + offsets[5];
        bounds[6] = ((this.self.posX + 128) >> 8) + offsets[6];
        bounds[7] = ((this.self.posY + 128) >> 8) + offsets[7];
    }

    public final boolean tryBoardRamp(Actor car) {
        int turnDiff;
        if (car != focusCar) {
            return false;
        }
        if (exitState == 2) {
            return false;
        }
        if (car.ctrl.inFlight) {
            return false;
        }
        // A car already at rampStage 1 counts as boarded without the geometry test.
        if (car.ctrl.rampStage == 1) {
            return true;
        }
        // The car's 16-step facing must differ from this unit's side (direction * 4) by 6 to 10,
        // so it has to be roughly head-on.
        if ((turnDiff = Math.abs((car.sprite.animIndex & 15) - (this.self.direction << 2))) < 6 || turnDiff > 10) {
            return false;
        }
        // This is the opposite side on the 16-step scale. Direction 1 gives (4 + 8) & 15 = 12.
        car.direction = (byte) ((this.self.direction << 2) + 8 & 15);
        int startX = (car.posX + 128) >> 8;
        int startY = (car.posY + 128) >> 8;
        // The probe runs half of carLength ahead. The y end takes cos of the complementary
        // angle.
        int endX = startX + ((((car.ctrl.carLength / 2) + 128) >> 8) * Game.cos((car.angle + 128) >> 8) + 128 >> 8);
        int endY = startY + ((((car.ctrl.carLength / 2) + 128) >> 8) * Game.cos(Game.quarterTurn - ((car.angle + 128) >> 8)) + 128 >> 8);
        int side = this.self.direction << 1;
        fillBounds(this.self.corners);
        // Side * 2 picks this side's corner pair, and & 7 wraps past the last corner.
        if (Game.segmentCross(startX, startY, endX, endY, this.self.corners[side & 7], this.self.corners[(side + 1) & 7], this.self.corners[(side + 2) & 7], this.self.corners[(side + 3) & 7]) != 1) {
            fillBounds(this.self.corners);
            return false;
        }
        if (this.self.direction == 0 || this.self.direction == 2) {
            if (this.self.direction == 0) {
                car.direction--;
            } else {
                car.direction++;
            }
            car.direction = (byte) (car.direction & 15);
            // Within 30 units of a corner, the unit is pushed so the gap becomes 33. A gap of 10
            // moves posY by 23 << 8.
            if (endY - this.self.corners[(side + 1) & 7] < 30) {
                car.posY += (33 - (endY - this.self.corners[(side + 1) & 7])) << 8;
            } else if (this.self.corners[(side + 3) & 7] - startY < 30) {
                car.posY -= (33 - (this.self.corners[(side + 3) & 7] - startY)) << 8;
            }
        }
        car.angle = snapAngle(car.direction) << 8;
        car.updateAnimation();
        car.ctrl.rampStage = 1;
        UnitController hitCtrl = car.ctrl;
        hitCtrl.anchor = this.self;
        hitCtrl.driftAngle = car.angle;
        if (Game.missionIndex != -1 && (Game.missionType == 391 || Game.missionType == 373) && hitCtrl.self == Game.player) {
            Game.score += 5;
        }
        hitCtrl.launchRowY = hitCtrl.self.posY;
        hitCtrl.launchHeight = hitCtrl.self.baseLevel << 4;
        hitCtrl.jumpKind = 2;
        // speed is raised to at least the table floor for the hit unit's carType, never
        // lowered.
        if (hitCtrl.self.speed < stepSpeeds[hitCtrl.carType][2]) {
            hitCtrl.self.speed = stepSpeeds[hitCtrl.carType][2];
        }
        return true;
    }

    /**
     * boxOffsetX and boxOffsetY offset from the position to the top-left corner, and boxWidth and
     * boxHeight are the size. Touching edges count as overlapping.
     */
    private static boolean overlaps(Actor actor, int left, int top, int right, int bottom) {
        int minX = actor.posX - actor.boxOffsetX;
        int minY = actor.posY - actor.boxOffsetY;
        int maxX = minX + actor.boxWidth;
        int maxY = minY + actor.boxHeight;
        if (maxX < left) {
            return false;
        }
        if (minX > right) {
            return false;
        }
        if (maxY < top) {
            return false;
        }
        if (minY > bottom) {
            return false;
        }
        return true;
    }
    public static Actor sharedTarget = null;
    private static Actor cachedTarget = null;
    static boolean paused = false;
    private static int sharedCounter;

    /**
     * This is the per-frame update. Queued scripted actions run first, then chained animations and
     * timers. After that, the first matching rule returns, in priority order: death, pause,
     * escort, script, road wandering, orders, flight and guard duty.
     */
    public final void updateOnFoot() {
        switch (queuedAction) {
            case 0x10:
                switch (currentAction(this)) {
                    case 0xAD:
                        if (self.sprite.isAnimDone()) {
                            self.health = 0;
                            playAction(this, 174, self.direction, 1);
                            Game.shakeScreen();
                            dispatchAction(7, self);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 0x11:
                switch (currentAction(this)) {
                    case 0xA7:
                        if (self.sprite.isAnimDone()) {
                            target = followTarget;
                            aimX = followTarget.posX;
                            aimY = followTarget.posY;
                            self.velX = 0;
                            self.velY = 0;
                            playAction(this, 168, self.direction, 1);
                            dispatchAction(18, self);
                            deadline = 1500;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 0x12: {
                targetX2 = followTarget.posX;
                targetY2 = followTarget.posY;
                self.velX = (targetX2 - self.posX) / 250;
                self.velY = (targetY2 - self.posY) / 250;
                timer = 0;
                int distance = 0;
                if (followTarget != null) {
                    // The sum is taken before the shift, so this rounds to the nearest whole unit:
                    // 3967 + 128 gives 15 and passes the check below, while 3968 + 128 gives 16
                    // and does not.
                    distance = approxMagnitude(followTarget.posX - self.posX,
                        followTarget.posY - self.posY) + 128 >> 8;
                }

                if (followTarget != null && distance <= 15) {
                    self.posX = followTarget.posX;
                    aimX = self.posX;
                    self.posY = followTarget.posY;
                    aimY = self.posY;
                    self.velX = 0;
                    self.velY = 0;
                    playAction(this, 169, self.direction, 1);
                    dispatchAction(0x13, self);
                    followTarget.ctrl.followState = 4;
                    // The partner is held by flag 0x400 and followState 4 until the capture
                    // sequence finishes.
                    followTarget.flags = followTarget.flags | 0x400;
                    followTarget.ctrl.dispatchAction(0x14, followTarget);
                    break;
                }
                // deadline is set to 1500 when queued action 0x11 starts. The chase is abandoned
                // once it runs out.
                deadline -= Game.frameTime;
                if (deadline <= 0) {
                    // -1 clears the queued action. Returning early skips the rest of this frame's
                    // update.
                    queuedAction = 0xffffffff;
                    followState = 1;
                    followTarget.ctrl.followState = 2;
                    return;
                }
                if (self.posX < followTarget.posX) {
                    self.sprite.setFlip(2);
                }
                else {
                    self.sprite.setFlip(0);
                }
                // The approach runs at four times the walk speed, and only along X. The sign is
                // flipped when the partner is to the left.
                self.speed = speeds[1] << 2;
                self.velX = (self.speed) / Game.speedDivisor;
                if (self.posX > followTarget.posX) {
                    self.velX = (self.speed) / Game.speedDivisor;
                    self.velX = -self.velX;
                }
                self.posX = self.posX + self.velX * Game.frameTime;
                playAction(this, 168, self.direction, 1);
                break;
            }
            case 0x13:
                switch (currentAction(this)) {
                    case 0xA9:
                        if (self.sprite.isAnimDone()) {
                            playAction(this, 170, self.direction, 0xffffffff);
                            dispatchAction(7, self);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 0x14:
                // With stride 3, this reads comboTable[16]. The fear timer grows by that entry
                // plus 500.
                fearTimer = fearTimer + (comboTable[5 * stride + 1] + 500);
                playAction(this, 144, self.direction, 1);
                setState(16, Game.player);
                // Health may drop to 0 or below here. Later in the same frame, the health check
                // hands the actor to dieOnFoot().
                self.health -= Game.hitDamage;
                followState = 1;
                computeOffsets();
                queuedAction = 0xffffffff;
                break;
            case 0x15:
                switch (currentAction(this)) {
                    case 0xA4:
                        if (self.sprite.isAnimDone()) {
                            dispatchAction(7, self);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                updateCorners(this);
                if (boxesOverlap(self, followTarget, false) == false) {
                    playAction(this, 165, self.direction, 0xffffffff);
                    dispatchAction(7, self);
                    queuedAction = 0xffffffff;
                }
                else {
                    self.speed = speeds[1];
                    self.velX = self.speed / Game.speedDivisor;
                    if (self.posX < followTarget.posX) {
                        self.velX = self.speed / Game.speedDivisor;
                        self.velX = -self.velX;
                    }
                    self.posX = self.posX + self.velX * Game.frameTime;
                }
                break;
            default:
                break;
        }

        int anim;
        // Animations 140, 142 and 144 each chain into the next id once they finish. Order 16 below
        // relies on 144 turning into 145.
        switch (anim = currentAction(this)) {
            case 140:
            case 142:
            case 144:
                if (self.sprite.isAnimDone()) {
                    playAction(this, anim + 1, self.direction, 0xffffffff);
                }
                break;
            default:
                break;
        }

        // The integer division truncates, so a frame shorter than 20 frame-time units adds
        // nothing. A 40-unit frame adds 50 * 40 / 1000 = 2.
        morale = (int) (morale + 50 * Game.frameTime / 1000L);
        // Keeps morale within 0..1000 inclusive.
        morale = morale < 0 ? 0 : morale > 1000 ? 1000 : morale;
        fireTimer -= Game.frameTime;
        waitTimer -= Game.frameTime;
        updateTier();
        if (state[3] == 45) {
            canFlee = true;
        }
        // With a script slot set, animation 15 plays out fully and then resets to 0. Nothing else is
        // processed meanwhile.
        if (self.scriptSlot >= 0 && currentAction(this) == 15) {
            if (self.sprite.isAnimDone()) {
                playAction(this, 0, self.direction, 0xffffffff);
            }
            return;
        }

        if ((state[3] == 0 || state[3] == 13 || state[3] == 23) && (self.flags & 0x20) == 32) {
            alertLevel = Game.alertLevel;
            if (tryEngage()) {
                return;
            }
        }
        // Health at or below 0, including damage taken earlier in this frame, hands control to
        // dieOnFoot().
        if (self.health <= 0) {
            dieOnFoot();
            return;
        }
        // A hit stuns for hitStun frames.
        if (hitStun > 0) {
            hitStun--;
            return;
        }
        if (state[3] == 18 && playerInSight() != 0) {
            noticePlayer();
            return;
        }
        if (mode == 7 && Game.player.ctrl.state[16] == 4 && self == Game.player.ctrl.target) {
            self.speed = 0;
            updateVelocity();
            faceToward(Game.player.posX, Game.player.posY);
            playAction(this, 0, self.direction, 0xffffffff);
            return;
        }
        // Off-screen actors with no path index are removed, but only while no focus index is set.
        if (Game.isOnScreen(this) == false && pathIndex == -1 && Game.missionIndex == -1) {
            unlinkSelf();
            return;
        }

        if ((self.flags & 0x40000000) != 0x00000000) {
            playAction(this, 17, self.direction, animDir);
            if (self.scriptSlot >= 0) {
                updateScript();
            }
            return;
        }
        if ((self.flags & 0x400) != 0 && state[3] != 16) {
            // Flag 0x400 holds the actor in place. Once timer passes 1000 the flag is lifted,
            // unless the actor is dead, in which case event 7 goes out. Order 15 also frees
            // aimTarget at that point.
            if (timer > 1000 || self.health <= 0) {
                if (self.health <= 0) {
                    if (state[3] == 15) {
                        Game.freeActor(aimTarget);
                    }
                    dispatchAction(7, null);
                    return;
                }
                self.flags = self.flags & ~0x400;
            }
            return;
        }
        if (state[3] == 19) {
            if (playerInSight() == 1) {
                chasePlayer();
                pauseTimer = 0;
                return;
            }
            if (pauseTimer > 0) {
                pauseTimer = pauseTimer - Game.frameTime;
                if (isInRange() && pauseTimer <= 0) {
                    // At a waypoint, the escort waits 1000 frame-time units. It then restores its
                    // script slot from savedSlot and returns to order 18.
                    self.scriptSlot = savedSlot;
                    setState(18, Game.player);
                }
            }
            else if (isInRange()) {
                pauseTimer = 1000;
            }
            else if (self.speed != 0) {
                update();
            }
            runState();
            return;
        }
        if (self.scriptSlot >= 0) {
            updateScript();
            return;
        }
        if (canFlee) {
            if (lockedState != -1 && playerInSight() != 0) {
                // Every controller in the list has setState called with its stored lockedState cast
                // to byte, and lockedState is then set back to -1.
                for (Actor other = Actor.headObject; other != null; other = other.next) {
                    if (other.ctrl != null) {
                        other.ctrl.setState((byte) other.ctrl.lockedState, Game.player);
                        other.ctrl.lockedState = 0xffffffff;
                    }
                }
                return;
            }
            if (state[3] == 0 && ((self.flags & 0x20) != 32 || (self.flags & 0x20) == 32 && !tryEngage())) {
                if (!isInPlayerRange()) {
                    // Only actors with mode2 -1 give back their place in Game.activeCount. The
                    // count is clamped at 0 and never goes negative.
                    if (mode2 == 0xffffffff && --Game.activeCount < 0) {
                        Game.activeCount = 0;
                    }
                    unlinkSelf();
                    return;
                }
                updatePosition(false);
                if (self.thrown == false) {
                    if (self.speed > 768) {
                        playAction(this, 39, (byte) (self.direction & 3), 0xffffffff);
                    }
                    else if (self.speed > 0) {
                        playAction(this, 25, (byte) (self.direction & 3), 0xffffffff);
                    }
                    else {
                        playAction(this, 0, (byte) (self.direction & 3), 0xffffffff);
                    }
                }
                // Road wandering and target picking run only once timer reaches 200. This
                // branch resets it to 0 at the end.
                if (timer >= 200) {
                    self.flags = self.flags & ~0x40;
                    if (state[3] != 45) {
                        if (Game.walkGraph == null) {
                            return;
                        }
                        // The whole-list scan runs only for on-screen actors, and only on even
                        // frames.
                        if (Game.isOnScreen(this) && (Game.tick & 1) == 0) {
                            boolean ordered = false;
                            // 0x80000000 is the sign bit, hence the comparison with
                            // Integer.MIN_VALUE. Actors carrying it never start a fight or a duel
                            // here.
                            if ((self.flags & 0x80000000) != Integer.MIN_VALUE) {
                                Actor other = Actor.headObject;
                                while (other != null) {
                                    if (other.kind == 4 && other != self && other != Game.player
                                            && ((self.flags & 0x20) != 32 || (other.flags & 0x20) != 32)
                                            && (other.flags & 0x800) == 0) {
                                        int roll = Game.randomRange(0, 100);
                                        // Actors on order 9 or 27 and above have their roll
                                        // doubled. For them, roll < 2 needs a raw roll below 1, so
                                        // they are picked about half as often.
                                        if (other.ctrl.state[3] == 9 || other.ctrl.state[3] >= 27) {
                                            roll = roll << 1;
                                        }
                                        // 17920 is 70 << 8, i.e. 70 whole units in the same 8-bit
                                        // fixed point the positions use.
                                        if (approxDistanceToPoint(other.posX, other.posY) < 17920 && roll < 2 && (other.flags & 0x20) != 32) {
                                            setState(9, other);
                                            ordered = true;
                                            break;
                                        }
                                    }
                                    other = other.next;
                                }
                            }
                            if (ordered || tryDuelOrDodge()) {
                                return;
                            }
                            ordered = false;
                            if ((self.flags & 0x80000000) != Integer.MIN_VALUE && orderTimer <= 0) {
                                Actor other = Actor.headObject;
                                while (other != null && !(other.ctrl != null && other.ctrl.state[3] == 23)) {
                                    other = other.next;
                                }
                                // only when no actor is carrying out order 23
                                if (other == null && approxDistanceToPoint(Game.player.posX, Game.player.posY) < 17920
                                        && Game.randomRange(0, 100) < 5) {
                                    setState(21, Game.player);
                                    self.speed = 0;
                                    updateVelocity();
                                    orderTimer = 0;
                                    ordered = true;
                                }
                            }
                            if (ordered) {
                                return;
                            }
                        }
                    }
                    if (orderTimer > 0) {
                        orderTimer -= Game.frameTime;
                    }
                    if (destX2 > 0) {
                        // decelerate(), and accelerate() further down, only get to change
                        // self.speed here. The saved velocity is put back so that chooseDirection() works
                        // from the new speed and the old velocity.
                        int velX = self.velX;
                        int velY = self.velY;
                        decelerate(speeds[0]);
                        self.velX = velX;
                        self.velY = velY;
                        chooseDirection();
                        if (destX2 > 0) {
                            destX2 -= Game.frameTime;
                        }
                        playAction(this, 0, self.direction, animDir);
                        if (destX2 > 0) {
                            return;
                        }
                        destX2 = 0;
                        playAction(this, 0, self.direction, 0xffffffff);
                    }
                    else {
                        chaseTicks += Game.frameTime;
                    }
                    // Once chaseTicks passes 100000, each pass has a 15% chance of a rest of at
                    // least 400 frame-time units, held in destX2.
                    if (chaseTicks > 100000 && Game.randomRange(0, 100) < 15) {
                        destX2 = Game.randomRange(2, 60) * 200;
                        chaseTicks = 0;
                        self.speed = 0;
                        updateVelocity();
                        playAction(this, 0, self.direction, 0xffffffff);
                        return;
                    }
                    if (self.speed > 0) {
                        byte oldFacing = self.direction;
                        chooseDirection();
                        if (oldFacing != self.direction && self.speed > 0) {
                            playAction(this, 39, self.direction, 0xffffffff);
                        }
                    }
                    if (isInRange()) {
                        byte road;
                        // A road index or node outside the tables stops the actor and clears
                        // canFlee. The next update then takes the non-wandering branches instead
                        // of indexing bad data.
                        if ((road = state[2]) < 0 || road >= Game.walkGraph.length || Game.walkGraph[road] == null
                                || state[1] < 0 || state[1] * 7 >= Game.walkGraph[road].length) {
                            playAction(this, 0, self.direction, animDir);
                            canFlee = false;
                            return;
                        }
                        // bit mask of the directions that lead on from this node
                        int exits = Game.walkGraph[road][state[1] * 7 + 6] & 0xff;
                        int dir = -1;
                        int tried = 0;
                        byte nextNodeIndex = -1;
                        byte nextRoad = -1;
                        if (!Game.isOnScreen(this)) {
                            // directionTo() gives 16 steps here; dividing by 4 turns that into one
                            // of the four exit directions. Off-screen actors prefer the exit
                            // toward the player when one exists.
                            int playerDir = headingTo(Game.player.posX, Game.player.posY) / 4;
                            if ((exits >> playerDir & 1) == 1) {
                                short link;
                                // tileValue() packs its result: the low byte is the node index and
                                // the high byte is the road. A high byte different from the
                                // current road means a change of road.
                                nextNodeIndex = (byte) (link = tileValue(road, state[1], playerDir));
                                nextRoad = (byte) (link >> 8);
                            }
                        }
                        if (nextNodeIndex == -1) {
                            // Each open exit may be taken with about a 50% chance, unless it
                            // points back the way the actor came. If no roll succeeds, dir is left
                            // at the last open exit, which can be the reverse one.
                            for (; tried < 4; tried++) {
                                if ((exits >> tried & 1) == 1) {
                                    dir = tried;
                                    if (Game.randomRange(0, 100) > 50 && dir != (self.direction + 2 & 3)) {
                                        break;
                                    }
                                }
                            }
                            if (dir >= 0) {
                                short link;
                                nextNodeIndex = (byte) (link = tileValue(road, state[1], dir));
                                nextRoad = (byte) (link >> 8);
                            }
                        }
                        // With no usable exit, the actor stands still for 500..15000 frame-time
                        // units, counted down through destX2.
                        if (nextNodeIndex == -1) {
                            destX2 = Game.randomRange(1, 30) * 500;
                            self.speed = 0;
                            updateVelocity();
                            return;
                        }
                        if (nextRoad == road) {
                            moveToTile(road, nextNodeIndex);
                        } else {
                            moveToCell(nextRoad, nextRoad, nextNodeIndex);
                        }
                        // A reversal or dead end pauses the actor in the same way as a missing
                        // exit.
                        if ((dir == -1 || dir == (self.direction + 2 & 3)) && nextRoad == -1) {
                            destX2 = Game.randomRange(1, 30) * 500;
                            timer = 0;
                            self.speed = 0;
                            updateVelocity();
                        }
                    }
                    int velX = self.velX;
                    int velY = self.velY;
                    accelerate(speeds[1]);
                    self.velX = velX;
                    self.velY = velY;
                    chooseDirection();
                    timer = 0;
                }
                return;
            }
            if (state[3] != 44) {
                if (!isInPlayerRange()) {
                    unlinkSelf();
                    if (--Game.activeCount < 0) {
                        Game.activeCount = 0;
                    }
                    return;
                }
                if (state[3] == 2) {
                    if (target != null) {
                        self.posX = target.posX;
                        self.posY = target.posY;
                        self.baseLevel = target.baseLevel;
                    }
                    return;
                }
                if (state[3] == 16) {
                    self.speed = 0;
                    updateVelocity();
                    tickRecycle();

                    if (followState != 4) {
                        // While followState is 4, the fear timer does not decay. Otherwise it
                        // drains at a quarter of the frame time.
                        fearTimer -= Game.frameTime / 4;
                    }

                    if (target == Game.player && currentAction(this) == 144 && self.sprite.animFrame > 0) {
                        // 1280 / speedDivisor is divided before multiplying, so the per-unit rate
                        // truncates first. The push follows the target's facing: facing << 3
                        // indexes Game.dirVectors, and the + 128 >> 8 rounds the fixed-point
                        // product.
                        int step = 1280 / Game.speedDivisor * Game.frameTime;
                        // The home position and level are saved before the push, so they hold
                        // where the actor stood when the capture began.
                        self.homeX = self.posX;
                        self.homeY = self.posY;
                        self.homeLevel = self.baseLevel;
                        self.posX += Game.dirVectors[target.direction << 2 << 1] * step + 128 >> 8;
                        updateCorners(this);
                        blockedByMap(self, true);
                        target.refresh();
                    }
                    // 145 is the follow-on of 144 from the chaining near the top of this method.
                    // Reaching it, or finishing 144 itself, completes the capture.
                    if (currentAction(this) == 145 || (currentAction(this) == 144 && self.sprite.isAnimDone())) {
                        self.flags |= 0x400;
                        playAction(this, 17, self.direction, 0xffffffff);
                        checkAlerts();
                    }
                    else {
                        if ((self.flags & 0x400) == 1024) {
                            playAction(this, 17, self.direction, 0xffffffff);
                        }

                        if (fearTimer <= 0) {
                            self.flags = self.flags & ~0x400;
                            playAction(this, 0, self.direction, 0xffffffff);
                            sharedCounter = 0;
                            fearTimer = 0;
                            if (target == Game.player && target.ctrl.state[17] == 5) {
                                target.ctrl.state[16] = 0;
                                target.ctrl.state[17] = 0;
                            }

                            // state[4] is resumed only when it is 48 or more. Any lower value
                            // falls back to order 47.
                            if (state[4] < 48) {
                                setState(47, target);
                            }
                            else {
                                setState(state[4], target);
                            }
                            fearTimer = 0;
                        }
                    }
                    return;
                }
                // Orders 23, 21 and 46 run their own timers on orderTimer, so the general countdown
                // skips them.
                if (state[3] != 23 && state[3] != 21 && state[3] != 46) {
                    orderTimer = orderTimer - Game.frameTime;
                }
                // Orders 7, 16, 17 and any order of 48 or above may run without a target. All
                // others drop to order 0 and clear flag 0x800000.
                if (target == null && state[3] != 7 && state[3] != 16 && state[3] != 17 && state[3] < 48) {
                    setState(0, null);
                    self.flags = self.flags & ~0x800000;
                    return;
                }
                if (self.speed != 0) {
                    update();
                }
                if (state[3] != 45 && state[3] != 24 && self.thrown == false) {
                    if (self.speed > 768) {
                        if (followState != 4) {
                            playAction(this, 39, self.direction, 0xffffffff);
                        }
                    }
                    else if (self.speed > 0) {
                        playAction(this, 25, self.direction, 0xffffffff);
                    }
                }
                if (timer < 200) {
                    self.flags = self.flags & ~0x18;
                    return;
                }
                Actor.renderedBase++;
                if (target != null) {
                    if (target == Game.playerProxy) {
                        target = Game.player;
                    }
                    else if (target.kind == 2 && Game.playerDriving && Game.player.ctrl.aimTarget == target) {
                        target = Game.player;
                    }
                    syncTarget();
                }
                // destY2 accumulates timer until it reaches the wait stored in destX2. Both
                // are then cleared together with flag 0x200.
                destY2 += timer;
                if (destX2 > 0) {
                    decelerate(speeds[0]);
                    if (destY2 < destX2) {
                        return;
                    }
                    destX2 = 0;
                    destY2 = 0;
                    self.flags = self.flags & ~0x200;
                }
                orders: {
                    switch (state[3]) {
                        case 2:
                            if (target.kind != 3 && target.kind != 2) {
                                dispatchAction(2, null);
                                setState(0, null);
                                break;
                            }
                            self.posX = target.posX;
                            self.posY = target.posY;
                            break;
                        case 3: {
                            target = Game.player;
                            int distance;
                            // Squared distance below 1024 means under 32 units. 0 is excluded, so
                            // an actor exactly on the player keeps accelerating.
                            if ((distance = distanceSqTo(target)) > 0 && distance < 1024) {
                                if (self.speed >= 0) {
                                    decelerate(self.speed);
                                    playAction(this, 0, self.direction, 0xffffffff);
                                }
                            } else {
                                accelerate(speeds[0]);
                                if (self.speed <= 1280) {
                                    playAction(this, 25, self.direction, 0xffffffff);
                                } else {
                                    playAction(this, 39, self.direction, 0xffffffff);
                                }
                            }
                            targetX = target.posX;
                            targetY = target.posY;
                            chooseDirection();
                            break;
                        }
                        case 4:
                            target = null;
                            if (target == null) {
                                setState(3, Game.player);
                                return;
                            }
                            decelerate(speeds[0]);
                            aimAtTarget();
                            attackTarget(false);
                            break;
                        case 7:
                            connect2();
                            break;
                        case 8:
                            if (state[0] <= 0) {
                                setState(7, target);
                                return;
                            }
                            aimAtTarget();
                            // 10000 is 100 squared.
                            if (distanceSqTo(target) <= 10000) {
                                attack();
                                break;
                            }
                            if ((self.flags & 0x800) == 0) {
                                setState(0, null);
                                return;
                            }
                            break;
                        case 9:
                            Game.combatTime += Game.frameTime;
                            if ((self.flags & 0x20) == 0 || Game.alertLevel > 3) {
                                if (state[0] <= 0 && (self.flags & 0x20) == 0) {
                                    if ((self.flags & 0x800) != 0 && Game.alertLevel > 0) {
                                        setAction(target, 41, 1);
                                        return;
                                    }
                                    if ((Game.missionType != 356 && Game.missionType != 355 || (self.flags & 0x800) == 0)
                                            && attackCooldown < Game.randomRange(0, 100)) {
                                        setState(7, target);
                                        return;
                                    }
                                    setAction(target, 41, 1);
                                    return;
                                }
                                if ((self.flags & 0x20) == 0 || state[0] > 0) {
                                    setAction(target, 27, 1);
                                    break;
                                }
                            }
                            if (target.health > 0 && ((self.flags & 0x20) == 0
                                    || Game.alertLevel != 0 && !Game.ceasefire && !cannotEngage())) {
                                int distance = distanceSqTo(target);
                                // The distance values are squared: 900 is 30², 3600 is 60² and
                                // 6400 is 80².
                                if ((target.flags & 3) != 3 && Game.alertLevel > 3 || distance > 900 || target.health <= 0) {
                                    targetX = target.posX;
                                    targetY = target.posY;
                                    chooseDirection();
                                    if (!Game.meleeDisabled && (target.flags & 3) < 3 && (self.flags & 0x20) == 0
                                            && Game.alertLevel > 2 && distance <= 3600) {
                                        decelerate(speeds[0]);
                                        attack();
                                        return;
                                    }
                                    if (distance > 6400) {
                                        if (self.speed != 1280) {
                                            self.speed = 1280;
                                        }
                                        break;
                                    }
                                    accelerate(Game.speedDivisor);
                                    break;
                                }
                                decelerate(speeds[0]);
                                if (!Game.meleeDisabled && (self.flags & 0x20) != 0
                                        && Math.abs(self.baseLevel - target.baseLevel) < 2
                                        && isClearTo(target.posX + 128 >> 8, target.posY + 128 >> 8)
                                        && !Actor.isFiring(self)
                                        && (self.flags & 0x400) == 0 && state[3] != 16) {
                                    target = Game.player;
                                    if ((target.flags & 3) == 3) {
                                        target.ctrl.dispatchAction(ACT_REMOVE, self);
                                        return;
                                    }
                                    target.ctrl.dispatchAction(ACT_STOMP, self);
                                }
                                return;
                            }
                            if (Game.hintsEnabled) {
                                Game.messageId = 5712;
                                Game.showMessage();
                            }
                            setState(0, null);
                            clearAction();
                            return;
                        case 15:
                            if (target.health > 0 && ((self.flags & 0x20) == 0
                                    || Game.alertLevel != 0 && !Game.ceasefire)) {
                                int distance = distanceSqTo(target);
                                aimAtTarget();
                                if (distance > 6400) {
                                    if (self.speed != 1280) {
                                        self.speed = 1280;
                                        updateVelocity();
                                        playAction(this, 39, self.direction, 0xffffffff);
                                    }
                                    break;
                                }
                                accelerate(Game.speedDivisor);
                                updateVelocity();
                                playAction(this, 39, self.direction, 0xffffffff);
                                break;
                            }
                            setState(9, Game.player);
                            return;
                        case 17:
                            if ((self.flags & 0x800) == 0 && tryDuelOrDodge() || currentAction(this) == 81) {
                                return;
                            }
                            self.speed = 0;
                            updateVelocity();
                            playAction(this, 0, self.direction, 0xffffffff);
                            break;
                        case 21:
                            if (!Game.isOnScreen(this)) {
                                faceToward(targetX, targetY);
                                setState(0, null);
                                return;
                            }
                            if (!tryDuelOrDodge()) {
                                self.speed = 0;
                                updateVelocity();
                                faceToward(target.posX, target.posY);
                                orderTimer += Game.frameTime;
                                // The staring contest ends after 2500 frame-time units, or once
                                // the target is 70 units or more away.
                                if (approxDistanceToPoint(target.posX, target.posY) >= 17920 || orderTimer >= 2500) {
                                    faceToward(targetX, targetY);
                                    setState(0, null);
                                }
                                playAction(this, 0, self.direction, 0xffffffff);
                                break;
                            }
                            return;
                        case 22:
                            if ((self.drawState & 0x20) == 0) {
                                setSpeed(768);
                                target.beginTransfer(self);
                                return;
                            }
                            if (self.sprite.isAnimDone()) {
                                target.endTransfer(self);
                                setState(0, null);
                            }
                            break;
                        case 23:
                            if (!Game.isOnScreen(this) && (self.flags & 0x20) == 0) {
                                faceToward(target.ctrl.targetX, target.ctrl.targetY);
                                setState(0, null);
                                if (target != null) {
                                    target.ctrl.setState(0, null);
                                    target.ctrl.faceToward(target.ctrl.targetX, target.ctrl.targetY);
                                }
                                return;
                            }
                            if (self == Game.duelistA) {
                                target = Game.duelistB;
                            } else if (self == Game.duelistB) {
                                target = Game.duelistA;
                            }
                            if (!tryDuelOrDodge()) {
                                if (target != null && (target.health <= 0 || target.kind == 6)) {
                                    setState(7, null);
                                    return;
                                }
                                // Both duelists must hold the same order. If the partner has moved
                                // on, this side drops to order 0.
                                if (target.ctrl.state[3] != state[3]) {
                                    setState(0, null);
                                }
                                self.speed = 0;
                                updateVelocity();
                                if (target != null) {
                                    self.direction = (byte) (headingTo(target.posX, target.posY) / 4);
                                    playAction(this, 0, self.direction, 0xffffffff);
                                }
                                if (strikeCount >= 3 && (self.flags & 0x20) == 0) {
                                    if (target != null && Game.player != target) {
                                        target.ctrl.faceToward(target.ctrl.targetX, target.ctrl.targetY);
                                        target.ctrl.setState(0, null);
                                        target.ctrl.orderTimer = 8000;
                                    }
                                    faceToward(targetX, targetY);
                                    setState(0, null);
                                    // Order 0 counts orderTimer down by frame time, and a new
                                    // order-21 challenge needs orderTimer at or below 0. The 8000
                                    // therefore acts as a cooldown before either side duels again.
                                    orderTimer = 8000;
                                    return;
                                }
                                // Strikes run on a 1000-unit cycle. Reaching 500 resets orderTimer
                                // to -500, arms punchPending and counts a strike. The punch goes out on
                                // the first frame orderTimer climbs back above 0. strikeCount is
                                // checked above before this step, so the duel ends on the frame
                                // after the third count, before that swing's punch.
                                orderTimer += Game.frameTime;
                                if (orderTimer > 0) {
                                    if (punchPending) {
                                        throwPunch();
                                        punchPending = false;
                                    }
                                    if (orderTimer >= 500) {
                                        orderTimer = -500;
                                        punchPending = true;
                                        strikeCount++;
                                    }
                                }
                                break;
                            }
                            return;
                        case 24:
                            if (animId == 14 || animId == 13) {
                                int destX = targetX2;
                                int destY = targetY2;
                                boolean passed;
                                // facing & ~3 keeps the 16-step direction's quadrant. 0 moves
                                // toward larger X, 4 toward smaller Y, 8 toward smaller X and 12
                                // toward larger Y. Speed drops to 0 once the destination has been
                                // passed.
                                switch (self.direction & ~3) {
                                    case 0:
                                        passed = self.posX > destX;
                                        break;
                                    case 4:
                                        passed = self.posY < destY;
                                        break;
                                    case 8:
                                        passed = self.posX < destX;
                                        break;
                                    case 12:
                                        passed = self.posY > destY;
                                        break;
                                    default:
                                        passed = false;
                                        break;
                                }
                                if (passed) {
                                    self.speed = 0;
                                    updateVelocity();
                                }
                            }
                            if (self.sprite.isAnimDone()) {
                                if (target == Game.player) {
                                    setState(46, target);
                                    Game.stats.add(3, 1);
                                    break;
                                }
                                setState(0, null);
                            }
                            break;
                        case 25:
                            if (target != null && target.health > 0) {
                                if (target.kind != 3 && target != Game.player) {
                                    setGoal(target.posX, target.posY);
                                    if ((self.flags & 0x200000) == 2097152 && self.blocker == null) {
                                        // This rounds the fixed-point position to whole units,
                                        // divides by the cell size and indexes the cell grid row
                                        // by row.
                                        int cell = (self.posX + 128 >> 8) / Game.sectorW
                                                + (self.posY + 128 >> 8) / Game.sectorH * Game.sectorCols;
                                        if (Game.roadGraph[cell] != null) {
                                            // Each node in a cell's list takes 8 entries.
                                            int nodeCount = Game.roadGraph[cell].length / 8;
                                            int patrolDir = Game.randomRange(0, 4);
                                            // Starts above any real cost. Only positive costs can
                                            // win; with none, node 0 is kept.
                                            int bestCost = 268435455;
                                            int bestNode = 0;
                                            for (int node = 0; node < nodeCount; node++) {
                                                int cost;
                                                if ((cost = distanceSqToPoint(roadNodeX(cell, node), roadNodeY(cell, node))) < bestCost && cost > 0) {
                                                    bestCost = cost;
                                                    bestNode = node;
                                                }
                                            }
                                            int node = bestNode;
                                            target.kind = 3;
                                            setState(2, target);
                                            target.ctrl.moveTo(cell, node, patrolDir, 0);
                                            target.ctrl.state[9] = (byte) headingTo(roadNodeX(cell, node), roadNodeY(cell, node));
                                            target.ctrl.setState(13, null);
                                            target.speed = 2050;
                                            target.ctrl.updateVelocity();
                                            break;
                                        }
                                        setState(0, null);
                                    }
                                    break;
                                }
                                setState(0, null);
                                return;
                            }
                            setState(0, null);
                            return;
                        case 43:
                            // 4096 is 16 whole units in 8-bit fixed point. chaseTicks of 4000 ends the
                            // order even if the target is never reached.
                            if (approxDistanceTo(target) <= 4096 || chaseTicks >= 4000) {
                                playAction(this, 0, self.direction, 0xffffffff);
                                setState(44, null);
                            }
                            self.speed = 896;
                            chooseDirection();
                            break;
                        case 45: {
                            target = Game.player;
                            // The range test uses approxDistanceTo(), while the contact test below
                            // uses distanceSqTo(). The two are separate measures.
                            boolean close = approxDistanceTo(target) < 81920;
                            self.direction = (byte) (headingTo(target.posX, target.posY) >> 2 & 3);
                            int distance = distanceSqTo(target);
                            // Damage is progress / 10 + 1, capped at 25. Progress 50 gives 6, and
                            // any progress of 240 or more gives 25.
                            int damage = 25 < Game.progress / 10 + 1 ? 25 : Game.progress / 10 + 1;
                            int heightGap = Math.abs(self.baseLevel - target.baseLevel);
                            // Flag 0x100 in drawState turns contact into a fuse. Once pauseTimer
                            // passes 1000, the actor explodes and its health drops to 0.
                            if ((distance <= 900 && heightGap <= 2 || pauseTimer > 0) && (self.drawState & 0x100) != 0) {
                                pauseTimer += Game.frameTime;
                                if (pauseTimer > 1000) {
                                    Game.applyAreaDamage(self.posX, self.posY, 50, 10000, self);
                                    self.health = 0;
                                    return;
                                }
                                self.speed = 0;
                                playActionOf(self, 24, self.direction, 0xffffffff);
                                return;
                            }
                            if (distance <= 900 && heightGap <= 2) {
                                if (close) {
                                    // Combat time grows at an eighth of the frame time while the
                                    // actor is in contact.
                                    Game.combatTime += Game.frameTime >> 3;
                                    pauseTimer += Game.frameTime;
                                    // A hit lands once pauseTimer passes 100, and 500 is then
                                    // taken off. After the first hit, each further hit needs
                                    // roughly 500 more frame-time units of contact. The damage
                                    // rides in bits 8 and up of the event code, so damage 6 sends
                                    // 6 | 0x600 = 0x606.
                                    if (pauseTimer > 100) {
                                        target.ctrl.dispatchAction(ACT_ATTACK | damage << 8, self);
                                        pauseTimer -= 500;
                                    }
                                    target.ctrl.dispatchAction(ACT_STOMP, self);
                                    if (target.kind == 1) {
                                        Game.spawnEffect(self.posX, self.posY, 2, 0, 0, Game.randomRange(0, 4));
                                    } else {
                                        Game.placeMarker(self.posX, self.posY - 8192, 4);
                                    }
                                }
                                self.speed = 0;
                                playAction(this, 0, self.direction, 0xffffffff);
                                return;
                            }
                            pauseTimer = 0;
                            damageDealt = 0;
                            // Flag 0x80 in drawState doubles the top speed. Acceleration is always
                            // a quarter of the top speed.
                            int topSpeed = 768;
                            if ((self.drawState & 0x80) != 0) {
                                topSpeed = 1536;
                            }
                            accelerate(topSpeed / 4);
                            if (self.speed > topSpeed) {
                                self.speed = topSpeed;
                            }
                            if ((self.drawState & 0x80) != 0) {
                                playActionOf(self, 39, self.direction, 0xffffffff);
                            } else {
                                playActionOf(self, 26, self.direction, 0xffffffff);
                            }
                            updateVelocity();
                            break;
                        }
                        case 46:
                            target = Game.player;
                            self.direction = (byte) (headingTo(target.posX, target.posY) >> 2 & 3);
                            playAction(this, 0, self.direction, 0xffffffff);
                            self.speed = 0;
                            updateVelocity();
                            orderTimer = orderTimer + Game.frameTime;
                            if (orderTimer < 250 && Game.isOnScreen(this)) {
                                break;
                            }
                            setState(0, null);
                            orderTimer = 0;
                            break;
                        case 47:
                            // The check interval shrinks as the alarm rises: alertLevel 0 waits
                            // for 200, and alertLevel 3 waits for 50.
                            if (chaseTicks >= 200 / (alertLevel + 1)) {
                                chaseTicks = 0;
                                if ((self.flags & 0x20) == 32) {
                                    setState(9, Game.player);
                                    break;
                                }
                                if ((self.flags & 0x80000000) != Integer.MIN_VALUE
                                        && (attackCooldown >= Game.randomRange(10, 100) || (self.flags & 0x800) == 2048)) {
                                    if (state[0] == 0) {
                                        setAction(Game.player, 41, 1);
                                        break;
                                    }
                                    setAction(Game.player, 27, 1);
                                    break;
                                }
                                setState(7, Game.player);
                            }
                            break;
                        // The labelled break skips the dead-target check below, because order 0 is
                        // already set.
                        default:
                            if (target.kind != 6 && target.health > 0) {
                                runState();
                                break;
                            }
                            setState(0, null);
                            break orders;
                    }
                    // After any order step, a dead target or one of kind 6 is dropped.
                    if (target != null && (target.health <= 0 || target.kind == 6)) {
                        setState(0, null);
                    }
                }
                timer = 0;
            }
            return;
        }
        // Once canFlee is false, only orders 7 and 36 still move the actor. Any other order idles.
        if (state[3] == 7) {
            if (self.speed != 0) {
                update();
            }
            connect2();
            timer = 0;
            return;
        }
        if (state[3] == 36) {
            if (self.speed != 0) {
                update();
            }
            holdFacingTarget();
            timer = 0;
            return;
        }
        tickRecycle();
    }
}
