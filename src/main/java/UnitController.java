import javax.microedition.lcdui.Image;

/**
 * Drives one actor (`self`) each frame. Positions are fixed point with 8 fractional bits, so `(pos
 * + 128) >> 8` gives the nearest whole pixel.
 */
final class UnitController implements ScreenMetrics {
    private int lastTileX;
    private int lastTileZ;
    private int lastTileY;
    private boolean resetPending;
    int drawOffset;
    int comboCount = 0;
    final byte[] state = new byte[23];
    final short[] speeds = new short[4];
    public Actor target;
    public Actor target2;
    public Actor currentTarget;
    public Actor facing;
    public int moveAttempts;
    public int owner;
    public int hitCount;
    private int dirX;
    private int dirY;
    private int destX;
    private int destY;
    public int pathIndex;
    private short savedPower = -1;
    private int pauseTimer;
    public int alertLevel;
    public Actor self;
    public int stunTimer;
    private static int maxAccel = 6656;
    private static int maxSpeed = 5632;
    private static int baseSpeed = 7680;
    private static int turnSpeed = 5120;
    public int currentTile;
    public boolean brakeHeld = false;
    public static Actor pendingTarget = null;
    public static Actor aimPoint = null;
    public Actor blocker;
    private static Actor pendingTarget2 = null;
    private static int mainLockTimer = 10;
    private static Actor altLock = null;
    private static int altLockTimer = 10;
    public static int ticks = 0;
    private static boolean debugFlag = false;
    static boolean autoMode;
    private static int drawOffsetY;
    private static int drawOffsetX;
    private static int holdTimer = -1;
    private static int forcedAction = -1;
    private Actor[] slots2;
    private static byte[] slotOrder = {0, 2, 1, 3};
    private int idleCount;
    public static boolean aimFlag = false;
    private static int[] scratch = new int[3];
    private static int[] sampleHeight = new int[3];
    private static int[] sampleLevel = new int[3];
    private static int[] counters = new int[3];
    private static int[] sampleY = new int[3];
    private static boolean inRange = false;
    private static boolean flagZ = false;
    static Actor focusCar = null;
    static int frameCount;
    static int frameStep;
    static Actor farTarget;
    public static short[][] speedTable2 = new short[15][7];
    private static short[][] frameTable = new short[15][7];
    public static short[] movementRanges;
    int carState = 3;
    int accel = 0;
    private static boolean stateFlag;
    int cooldownTimer = 0;
    boolean skipMove;
    private boolean initialised;
    int lastSector;
    int lastCheckpoint;
    private short animFrame = 0;
    private static int[] dirDelta = {0, 0, 0, 1, 1, 1, 0, 0, 0, -1, -1, -1};
    private static int[] angleTable = {0, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2, 2};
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
    private boolean braking;
    private int turnDir;
    public boolean attacking;
    private int fearTimer;
    public int animTick;
    public int dashY;
    public boolean dashing;
    public int attackCooldown;
    public int lockedBy = -1;
    private int moveBudget;
    private int deadline;
    public boolean canFlee = false;
    public int actionPhase = 0;
    private int queuedAction;
    private Actor followTarget;
    private byte lastBearing = -1;
    private byte lastSide;
    private int offsetX;
    private int offsetY;
    private int offsetZ;
    public int targetX;
    public int targetY;
    int idleTicks = 0;
    int chaseTicks = 0;
    private int stepCount = 1;
    private int destX2;
    private int destY2;
    static int[] turnOrder;
    static Sprite spriteB = new Sprite();
    private int damageLevel;
    private int savedState;
    private int dropTimer;
    private int anchorX2;
    private int anchorY2;
    private int targetX2;
    private int targetY2;
    private int blockedDir;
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
    private int slideDir = -1;
    static int aiLevel;
    static boolean canAttackFlag = false;
    private static boolean noInteraction = false;
    static boolean enabled = true;
    static int spawnCount;
    private static Sprite spriteD = new Sprite();
    private static Sprite bufB = new Sprite();
    private static int bandWidth = Game.bandWidth;
    private static int bandHeight = Game.bandHeight;
    private static int bandDepth = Game.bandDepth;
    /**
     * Half of `bandWidth`. The three offsets below each add this same half width, e.g. a
     * `bandWidth` of 64 gives 32 here and 96 for `bandOffsetA`.
     */
    private static int bandHalf = Game.bandWidth >> 1;
    private static int bandOffsetA = bandWidth + bandHalf;
    private static int bandOffsetB = bandHeight + bandHalf;
    private static int bandOffsetC = bandDepth + bandHalf;
    static int attackStage = -1;
    static int raceTime = 0;
    private static boolean lockedFlag = false;
    static Actor leader;
    static int boost;
    private static int lastLane = -1;
    private static int laneMode = -1;
    private static int rangeX = 24576;
    private static int rangeY = 24576;
    private boolean actionPending = false;
    private static Actor[] cars = null;
    private static int bufferCount = 0;
    static Sprite[] slots = new Sprite[32];
    private static int activeMissileMask;
    boolean blocked2;
    private int[] pathDeltas = new int[8];
    int maxDelta;
    public int shakeTicks;
    int hasLeft;
    private int rangeMinX;
    private int rangeMinY;
    private int rangeMaxX;
    private int rangeMaxY;
    private int segmentStartX;
    int segmentOffset;
    int hasRight;
    boolean airborne;
    private short tileStamp;
    private int lookAhead = 8;
    private int anchorY4;
    private int knockX;
    private int anchorX3;
    private int pathBaseX;
    private int pathLeft;
    private int pathTop;
    private int pathRight;
    private int pathBottom;
    private int pathW;
    private int pathH;
    private int pathDepth;
    private int elapsed;
    private int fallSpeed;
    private int landingDir;
    private int jumpKind;
    private static int maxSteer = 342;
    private static int rangeLimit = 400;
    private int turnDir2 = 0;
    int cooldown;
    private int lastAction;
    Actor nextTarget;
    Actor prevTarget;
    private int prevSegment = -1;
    private int prevStep = -1;
    private int actionPriority;
    static UnitController instance;
    private int accumulatedThrust;
    int actionSteps;
    private static int lineDx;
    private static int lineDy;
    private static int lineStepX;
    private static int lineStepY;
    private static int bestAngle;
    private static int lineError;
    private static int lineCount;
    private static int lineMidY;
    private static int mapRows = ScreenMetrics.gridSpan;
    private static int mapCols = ScreenMetrics.gridSpan;
    private static PathFinder pathFinder;
    private static byte[] gridFlags;
    private static int originX2;
    private static int originY;
    private static int[] pathXs = new int[5];
    private static int[] pathYs = new int[5];
    private static int pathLength;
    private static int maxDist;
    private int[] waypoints;
    private int waypointCount;
    private int lastWaypoint = -1;
    private int tier;
    private int aimX = 0;
    private int aimY = 0;
    private static int speedLevelA = 107520;
    private static int speedLevelB = 97280;
    private static int speedLevelC = 87040;
    private static int minSpeed = 46080;
    private static int accelLevelA = 20480;
    private static int accelLevelB = 20480;
    private boolean attackQueued;
    private static int cooldown2;
    private static int timeout;
    private static int stride = 3;
    private Actor trailTarget;
    private static int repeatLimit = 2;
    public static int idleTicks2;
    private static byte[] buffer = new byte[6];
    public static int dodgeCount;
    private static byte[] header = new byte[6];
    public static int hitCount2;
    private int mode2;
    private boolean hasMeleeBonus;
    private static int attackCostLow = 5120;
    private static int attackCostMid = 10240;
    private static int attackCostHigh = 15360;
    private static int attackProgress;
    Actor carriedItem;
    int altitude;
    private int headingDelta;
    private int bounceX;
    private int bounceY;
    private static int camDistanceA = 1024;
    private static int camHeightA = 128;
    private static int camDistanceB = 512;
    private static int camHeightB = 85;
    public int boostTime;
    public int ghostTime;
    private int baseSpeed2;
    private static int flashAlpha;
    private static int flashColor;
    private static int facingBase;
    private static int facingTarget;
    private static int lastTrack;
    private static int spinTime;
    private static int moveDir;
    private int surfaceColour;
    private static int resetFlag;
    static boolean debugDraw;
    private int swayAmpX;
    private int swayAmpY;
    private int recoveryTime;
    private int swayPeriod;
    private int swayPhase;
    int swayOffsetX;
    int swayOffsetY;
    public static int mode = 0;
    public static int energy;
    private static int lungeStage;
    public static boolean hideFlag = false;
    public static boolean showFlag = false;
    private int animId;
    private int animDir;
    private int retreatCount;
    private int lastFrame;
    public static int lastCommand = -1;
    private int baseTick;
    private int altBaseTick;
    private int currentTick;
    private int idleCounter;
    static int cooldownTicks;
    private static boolean busy = false;
    private static Image[] icons = new Image[3];
    int iconWidth;
    int iconHalfHeight;
    private static int counter;
    private static int[][] grid;
    private int lastAnimFrame;
    public int controlType;
    public int lastSpeed;
    public int lastTurn;
    public Actor anchor;
    public static short[] speedTable;
    static short[][] aimTable = new short[15][9];
    public static byte[] dirTable;
    public static int[] surfaceTable;
    public static int[] accelTable;

    /**
     * Buckets `lastTileY` into four tiers: below 200 is 0, below 500 is 1, below 800 is 2, and
     * anything else stays 3. For example, 650 gives tier 2.
     */
    private void updateTier() {
        tier = 3;

        if (lastTileY < 200) {
            tier = 0;
        } else if (lastTileY < 500) {
            tier = 1;
        } else if (lastTileY < 800) {
            tier = 2;
        }
    }

    /* 开始执行下一个行动 */
    private void decideAction() {
        if (tier == 3 && target != null) {
            clearAction();
            setAction(target, 27, 1);
            return;
        }

        if (hasRoute()) {
            setMode(32);
        } else {
            setMode(39);
        }
    }

    public static int computeAngle(int dx, int dy) {
        return Actor.approxMagnitude(dx, dy);
    }

    private int costTo(Actor target) {
        return self.approxDistance(target);
    }

    private int distanceTo(Actor target) {
        return self.distanceSqTo(target);
    }

    private int getCellValue(int x, int y) {
        return self.distanceSqToPoint(x, y);
    }

    private int getCellFlag(int x, int y) {
        return self.approxDistanceToPoint(x, y);
    }

    /**
     * Both target fields are set together, so code reading either one sees the same actor until
     * one of them is changed separately.
     */
    public final void setTarget(Actor target) {
        target2 = target;
        this.target = target;
    }

    private void clearPath() {
        self.recycle();
    }

    public static void prepareMap() {
        Actor.updateVisibleTiles();
    }

    public static void setGridPoint(int x, int y) {
        Actor.collectNearbyTiles(x, y);
    }

    public static void setRegion(int x1, int y1, int x2, int y2) {
        Actor.computeTileSlots(x1, y1, x2, y2);
    }

    private void resetBounds() {
        self.refreshBounds();
    }

    public static void applyRect(int x1, int y1, int x2, int y2, int x3, int y3) {
        Actor.drawTriangle(x1, y1, x2, y2, x3, y3);
    }

    private boolean checkFlag(int index) {
        return self.hasFlag(index);
    }

    static void applyBonus(int type) {
        Actor.releaseBucket(type);
    }

    private static void launchAt(UnitController ctrl, int type, byte dir, int extra) {
        Actor.playAction(ctrl.self, type, dir, extra);
    }

    public static void launchFrom(Actor source, int type, byte dir, int extra) {
        Actor.playAction(source, type, dir, extra);
    }

    private void handleEvent(Model model, int x, int y) {
        self.setModelAt(model, x, y);
    }

    private static int getRange(UnitController ctrl) {
        return Actor.seqToIndex(ctrl.self);
    }

    public static int getRangeOf(Actor actor) {
        return Actor.seqToIndex(actor);
    }

    private static void stopUnit(UnitController ctrl) {
        Actor.updateBounds(ctrl.self);
    }

    public static void stopHandle(Actor actor) {
        Actor.updateBounds(actor);
    }

    public static boolean canReach(Actor a, Actor b, boolean strict) {
        return Actor.separate(a, b, strict);
    }

    private static boolean canMove(Actor actor, boolean strict) {
        return Actor.tryMove(actor, strict);
    }

    private boolean isMoving2() {
        return self.collidesWithTarget();
    }

    private static Actor findPath(Actor a, Actor b) {
        return Actor.findCollision(a, b, false, false);
    }

    private static Actor findPathFor(UnitController ctrl, Actor target, boolean flag) {
        return Actor.findCollision(ctrl.self, target, flag, false);
    }

    private boolean isBlocked(int x1, int y1, int x2, int y2) {
        return self.intersects(x1, y1, x2, y2);
    }

    /**
     * Clears per-life state. Actors of kind 0 return before the last step, so their `carState`
     * survives the reset; every other kind drops back to 0.
     */
    public final void resetState() {
        speeds[3] = 0;
        state[15] = 0;
        state[3] = 0;
        state[0] = 0;
        target2 = null;
        resetPending = true;
        canFlee = false;
        engaged = false;
        lastSector = -1;
        jumpKind = 0;
        carriedItem = null;
        idleTicks = 0;
        braking = false;
        lastSector = -1;
        slideDir = -1;
        stunTimer = 0;
        attackCooldown = 0;
        animDir = -1;
        actionDelay = 0;
        controlType = 0;
        anchor = null;
        blocked2 = false;
        airborne = false;
        tileStamp = 0;
        mode2 = -1;
        if (self.kind == 0) {
            return;
        }
        carState = 0;
    }

    /**
     * Zeroes `accel` and recomputes velocity at once, so the new speed takes effect this frame
     * rather than on the next turn.
     */
    public final void setSpeed(int speed) {
        self.idleTicks = speed;
        accel = 0;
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
                // first. With `idleTicks` 100 and a divisor of 64 the factor is 1, and any speed
                // below the divisor gives zero velocity.
                self.velX = Game.directionVectors[self.direction << 1] * (self.idleTicks / Game.speedDivisor);
                self.velY = Game.directionVectors[(self.direction << 1) + 1] * (self.idleTicks / Game.speedDivisor);
            } else {
                // Directions 0 to 3 are multiplied by 4 before indexing, so they pick every fourth
                // vector pair. Each pair stores x at the even index and y at the odd one.
                self.velX = Game.directionVectors[(self.direction << 2) << 1] * (self.idleTicks / Game.speedDivisor);
                self.velY = Game.directionVectors[((self.direction << 2) << 1) + 1] * (self.idleTicks / Game.speedDivisor);
            }
            // While the current action in `state[10]` is one of the listed codes, the heading
            // comes from the angle toward `targetX`/`targetY` instead of from `self.direction`.
            if (isValidIndex(self.slot, state[10])) {
                if (Game.actionTable[self.slot][state[10]] == 806 || Game.actionTable[self.slot][state[10]] == 804 || Game.actionTable[self.slot][state[10]] == 807 || Game.actionTable[self.slot][state[10]] == 819 || Game.actionTable[self.slot][state[10]] == 805) {
                    int newDirection = angleIndex(targetX, targetY);
                    self.velX = Game.directionVectors[newDirection << 1] * (self.idleTicks / Game.speedDivisor);
                    self.velY = Game.directionVectors[(newDirection << 1) + 1] * (self.idleTicks / Game.speedDivisor);
                }
            }
        } else {
            self.velX = Game.directionVectors[self.direction << 1] * (self.idleTicks / Game.speedDivisor);
            self.velY = Game.directionVectors[(self.direction << 1) + 1] * (self.idleTicks / Game.speedDivisor);
        }
    }

    private void applyMovement() {
        int vx = self.velX;
        int vy = self.velY;
        // Rounds velocity times frame time back from 8.8 fixed point, then scales by 24/16. For
        // example, `vx` 512 with `frameTime` 64 gives 32768, which becomes 128 and then 192.
        int dx = (vx * Game.frameTime + 128 >> 8) * 24 / 16;
        int dy = (vy * Game.frameTime + 128 >> 8) * 24 / 16;
        Actor.translate(self, dx, dy);
        if (focusCar == self && (self.velX != 0 || self.velY != 0)) {
            // In car states 11 and 13 the focused car cannot go above row `50 + energy`. `homeY`
            // is moved too, so a collision rollback cannot restore a position beyond the clamp.
            if ((carState == 11 || carState == 13) && self.posY < (50 + energy << 8)) {
                self.posY = 50 + energy << 8;
                self.homeY = self.posY;
            }
            Game.scrollTo(self.posX + 128 >> 8, self.posY + 128 >> 8);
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
        self.updateBounds2();
        self.resetBounds();
        applyMovement();
        self.updateBounds2();
        self.resetBounds();
        Actor.updateBounds(self);
        if (!blocked2 && self == focusCar) {
            // Shows the warning for 2500 ms if any corner hits. The text is cleared only when
            // corner 3 is reached without a hit and a warning is still shown.
            for (int i = 0; i < 4; i++) {
                if (hitTest(self.corners[i << 1] << 8, self.corners[(i << 1) + 1] << 8)) {
                    Game.warningShown = true;
                    Game.warningText = Game.getText(5754);
                    Game.showMessage(Game.fonts[2], Game.fonts[2].wrapText(Game.warningText, 230), -1);
                    Game.messageStart = Game.currentTime;
                    Game.messageDuration = 2500;
                    break;
                } else if (i == 3 && Game.warningShown) {
                    Game.warningShown = false;
                    Game.warningText = "";
                }
            }
        }
        if (!blocked2 && (!isFalling() || self != Game.player) && (!isJumping() || self != Game.player)) {
            int oldX = self.posX;
            int oldY = self.posY;
            // 0x200000 marks the move as blocked
            self.flags &= -2097153;
            if (self == Game.player && carriedItem != null) {
                if (Actor.separate(self, carriedItem, false)) {
                    self.flags |= 0x200000;
                    self.blocker = carriedItem;
                    return;
                }
            }
            if (self.kind == 4 && (self.flags & 2048) == 2048 && target != null && Actor.separate(self, target, false)) {
                Actor.tryMove(self, true);
                self.flags |= 0x200000;
                self.blocker = target;
                return;
            }
            // A level rise of more than 1 blocks every kind, while a drop of more than 1 blocks
            // only kind 4. Otherwise, the move is blocked when `tryMove` reports a hit or the
            // actor overlaps its target.
            if (((self.kind == 4) && self.baseLevel - self.homeThreat < -1 || self.baseLevel - self.homeThreat > 1 ||
                    Actor.tryMove(self, true)) || self.collidesWithTarget()) {
                // Slides along obstacles. It first keeps the new Y with the old X, then the new X
                // with the old Y, and only when both fail does it restore X and the level as well.
                if (useDrop && self.kind != 2 && self.kind != 3) {
                    self.posX = self.homeX;
                    self.posY = oldY;
                    Actor.updateTerrainState(self);
                    Actor.updateBounds(self);
                    if (((self.kind == 4) && self.baseLevel - self.homeThreat < -1 ||
                            self.baseLevel - self.homeThreat > 1 || Actor.tryMove(self, true)) ||
                            self.collidesWithTarget()) {
                        self.posX = oldX;
                        self.posY = self.homeY;
                        Actor.updateTerrainState(self);
                        Actor.updateBounds(self);
                        if (((self.kind == 4) && self.baseLevel - self.homeThreat < -1 ||
                                self.baseLevel - self.homeThreat > 1 || Actor.tryMove(self, true)) ||
                                self.collidesWithTarget()) {
                            self.posX = self.homeX;
                            self.baseLevel = self.homeThreat;
                            self.flags |= 0x200000;
                        }
                    }
                } else {
                    // Kinds 2 and 3, or calls without `useDrop`, do not slide. They snap fully
                    // back when the level is out of range, or when the tile attribute bits 224
                    // equal 64 while `carState` is below 11. The blocked bit is set in every case
                    // on this path.
                    if ((self.kind != 4 || self.baseLevel - self.homeThreat >= -1) && self.baseLevel - self.homeThreat <= 1) {
                        if (((Game.tileAttributes(Game.tileAt((self.posX + 128 >> 8), (self.posY + 128 >> 8))) & 224) == 64) && carState < 11) {
                            self.posX = self.homeX;
                            self.posY = self.homeY;
                            self.baseLevel = self.homeThreat;
                        }
                    } else {
                        self.posX = self.homeX;
                        self.posY = self.homeY;
                        self.baseLevel = self.homeThreat;
                    }
                    self.flags |= 0x200000;
                    resetFlag = 0;
                }
            }
        }

        if (anchor != null) {
            UnitController anchorCtrl = anchor.ctrl;
            Actor a = self;
            UnitController ctrla = anchorCtrl;

            switch (a.ctrl.controlType) {
                case 1:
                    Actor k = a;
                    UnitController l = ctrla;
                    ctrla.fillBounds(ctrla.self.corners);
                    // The side opposite the anchor's facing. `j2` indexes the x of that corner
                    // pair in `corners`.
                    int i1 = l.self.direction + 2 & 3;
                    int k1 = k.posX + 128 >> 8;
                    int i2 = k.posY + 128 >> 8;
                    int j2 = (l.self.direction + 2 & 3) << 1;

                    // Sides 0 and 2 compare pixel X against the corner, and sides 1 and 3 compare
                    // pixel Y. Crossing the corner switches `controlType` from 1 to 2.
                    if (i1 == 0 || i1 == 2) {
                        if (i1 == 0) {
                            if (k1 > l.self.corners[j2]) {
                                k.ctrl.controlType = 2;
                                l.self.boundX2 = (short) (l.self.corners[j2] - l.self.corners[j2 + 4]);
                            }
                        } else if (k1 < l.self.corners[j2]) {
                            k.ctrl.controlType = 2;
                            l.self.boundX2 = (short) (l.self.corners[j2 - 2] - l.self.corners[j2]);
                        }

                        if (k.ctrl.controlType == 2) {
                            k.angle = snapAngle(k.direction) << 8;
                        }
                    } else if (i1 == 1) {
                        if (i2 < l.self.corners[j2 + 1]) {
                            k.ctrl.controlType = 2;
                            l.self.boundX2 = (short) (l.self.corners[j2 - 1] - l.self.corners[j2 + 1]);
                        }
                    } else if (i2 > l.self.corners[j2 + 1]) {
                        k.ctrl.controlType = 2;
                        l.self.boundX2 = (short) (l.self.corners[j2 + 1] - l.self.corners[j2 - 1]);
                    }

                    if (k.ctrl.controlType == 2) {
                        UnitController wo = k.ctrl;
                        // Launch distance scales with speed relative to `speedTable2[12][6]`, with
                        // a floor of 64. At exactly that reference speed, `j` is 320 and `h` is
                        // 96.
                        int j = 320 * wo.self.idleTicks / wo.speedTable2[12][6];
                        if (j < 64) {
                            j = 64;
                        }
                        // Speed is raised to at least `frameTable[carState][2]` before `h` is
                        // computed, so the arc height never uses a speed below that floor.
                        if (wo.self.idleTicks < wo.frameTable[wo.carState][2]) {
                            wo.self.idleTicks = wo.frameTable[wo.carState][2];
                        }
                        int h = 96 * wo.self.idleTicks / wo.speedTable2[12][6];
                        if (h < 64) {
                            h = 64;
                        }
                        int h1 = snapAngle((wo.anchor.direction + 2 & 3) << 2);
                        int j3 = j * Game.cosine(h1) + 128 >> 8;
                        int k2 = j * Game.cosine(Game.bandWidth - h1) + 128 >> 8;
                        wo.anchorX3 = wo.self.posX;
                        wo.pathBaseX = wo.self.posY;
                        wo.pathBottom = j3;
                        wo.pathW = k2;
                        wo.pathH = -32 - wo.knockX;
                        wo.pathLeft = j3 - j3 / 3;
                        wo.pathTop = k2 - k2 / 3;
                        wo.pathRight = h;
                        wo.elapsed = 0;
                        wo.fallSpeed = 70 * 256;
                        // `landingDir` follows the sign of the x component first and falls back to
                        // the y component only when x is zero.
                        if (j3 > 0) {
                            wo.landingDir = 0;
                        } else if (j3 < 0) {
                            wo.landingDir = 8;
                        } else if (k2 > 0) {
                            wo.landingDir = 12;
                        } else {
                            wo.landingDir = 4;
                        }
                        // `blocked2` stays set from here on, so the move and collision block above
                        // is skipped in later frames while this launch runs.
                        wo.blocked2 = true;
                        k.ctrl.blocked2 = true;
                        Game.onCollision();
                    }
                    // Bounds are rebuilt again because the branch above may have changed the
                    // anchor's `boundX2`.
                    ctrla.fillBounds(ctrla.self.corners);
            }
        } else if (controlType == 3) {
            UnitController ctrl3 = this;
            // Control type 3 ends once pixel X passes twice `boundX2`.
            if ((ctrl3.self.posX + 128 >> 8) > (ctrl3.self.boundX2 << 1)) {
                ctrl3.controlType = 0;
            }
        }
    }

    /**
     * Does nothing while speed is zero. Style bits 1, 2 and 3 wrap the direction to 4, 8 or 16
     * steps and set `angle` to `256 - direction * step` in 8.8. For example, style 2 with
     * direction 3 gives 160 << 8. Style 0 neither wraps the direction nor touches `angle`.
     */
    private void turn(int direction, int style) {
        if (self.idleTicks == 0) {
            return;
        }

        self.direction += direction;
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
        int distance = (speeds[1] * Game.frameTime + 128 >> 8 << 4) / 16;
        distance *= 10;

        if (dy <= distance) {
            if (dx > 0) {
                state[9] = 0;
            } else {
                state[9] = 8;
            }
            return;
        }

        if (dx <= distance) {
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
        int abs = Math.abs((dx << 8) / dy);
        if (abs < 128) {
            direction = 3;
        } else if (abs < 256) {
            direction = 2;
        } else if (abs < 384) {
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
        if (Math.abs(direction - self.direction) > Math.abs(direction + 16 - self.direction)) {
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

    /* 设置血量 */
    public final void takeDamage(int damage) {
        // A unit already at zero takes no further damage. Each hit removes at most 700 and the
        // result never goes below 0.
        if (self.idleTicks <= 0) {
            return;
        }
        self.idleTicks -= (damage > 700) ? 700 : damage;
        if (self.idleTicks <= 0) {
            self.idleTicks = 0;
            // At zero, kinds 2 and 3 only refresh their animation, while every other kind plays
            // action 0 facing its current direction.
            if (self.kind == 3 || self.kind == 2) {
                self.updateAnimation();
            } else if ((Game.frameCounter & 1) == 0) {
                launchAt(this, 0, self.direction, -1);
            } else {
                launchAt(this, 0, self.direction, -1);
            }
        }
        // Damage lowers the same `idleTicks` that `updateVelocity` scales by, so velocity is
        // recomputed here except for kind 4 and actors with `dirty2` set.
        if (!self.dirty2 && self.kind != 4) {
            updateVelocity();
        }
    }

}
